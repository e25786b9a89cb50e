/*
 * Fixes the type expression to long, rendered as long or java.lang.Long.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.LongType;

/**
 * The base type long.
 */
public class LongTypeImpl extends BaseTypeImpl implements LongType
{
    public LongTypeImpl()
    {
        super("long");
    }
}
