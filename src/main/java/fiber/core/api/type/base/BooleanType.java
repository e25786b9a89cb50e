package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The base type boolean.
 */
public interface BooleanType extends Type
{
}
