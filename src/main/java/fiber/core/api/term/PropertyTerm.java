package fiber.core.api.term;

/**
 * A reference to a property of the entity.
 */
public interface PropertyTerm extends Term
{
    String getPropertyName();
}
