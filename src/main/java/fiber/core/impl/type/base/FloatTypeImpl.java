/*
 * Fixes the type expression to float, rendered as float or java.lang.Float.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.FloatType;

/**
 * The base type float.
 */
public class FloatTypeImpl extends BaseTypeImpl implements FloatType
{
    public FloatTypeImpl()
    {
        super("float");
    }
}
