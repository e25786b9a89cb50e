package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type blob.
 */
public interface BlobType extends Type
{
}
