package fiber.core.api.entity;

import fiber.core.api.Annotated;
import fiber.core.api.type.Type;

/**
 * A named, typed member of an entity.
 */
public interface Property extends Annotated
{
    String getName();

    Type getType();
}
