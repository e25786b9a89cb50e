package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type float.
 */
public interface FloatType extends Type
{
}
