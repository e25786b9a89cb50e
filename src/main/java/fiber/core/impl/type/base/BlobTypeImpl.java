/*
 * Fixes the type expression to blob, which JavaTypeHelper renders as byte[].
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.BlobType;

/**
 * The base type blob.
 */
public class BlobTypeImpl extends BaseTypeImpl implements BlobType
{
    public BlobTypeImpl()
    {
        super("blob");
    }
}
