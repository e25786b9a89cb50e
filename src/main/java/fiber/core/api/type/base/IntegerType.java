package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type integer.
 */
public interface IntegerType extends Type
{
}
