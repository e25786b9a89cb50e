/*
 * Fixes the type expression to string, which JavaTypeHelper renders as java.lang.String.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.StringType;

/**
 * The base type string.
 */
public class StringTypeImpl extends BaseTypeImpl implements StringType
{
    public StringTypeImpl()
    {
        super("string");
    }
}
