/*
 * Fixes the type expression to integer, rendered as Java int or java.lang.Integer.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.IntegerType;

/**
 * The base type integer.
 */
public class IntegerTypeImpl extends BaseTypeImpl implements IntegerType
{
    public IntegerTypeImpl()
    {
        super("integer");
    }
}
