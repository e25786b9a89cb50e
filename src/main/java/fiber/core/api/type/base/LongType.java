package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type long.
 */
public interface LongType extends Type
{
}
