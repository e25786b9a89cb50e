package fiber.core.api.entity;

/**
 * A property that is part of its entity's identity.
 */
public interface IdProperty extends DataProperty
{
}
