/*
 * Fixes the type expression to double, rendered as double or java.lang.Double.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.DoubleType;

/**
 * The base type double.
 */
public class DoubleTypeImpl extends BaseTypeImpl implements DoubleType
{
    public DoubleTypeImpl()
    {
        super("double");
    }
}
