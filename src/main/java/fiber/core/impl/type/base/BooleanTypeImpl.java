/*
 * Fixes the type expression to boolean, rendered as boolean, or java.lang.Boolean when boxed.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.BooleanType;

/**
 * The base type boolean.
 */
public class BooleanTypeImpl extends BaseTypeImpl implements BooleanType
{
    public BooleanTypeImpl()
    {
        super("boolean");
    }
}
