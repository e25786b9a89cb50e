package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type string.
 */
public interface StringType extends Type
{
}
