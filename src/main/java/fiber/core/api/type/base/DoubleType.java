package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type double.
 */
public interface DoubleType extends Type
{
}
