package fiber.core.api.term;

/**
 * One item of a filter's order: a property and a direction.
 */
public interface OrderTerm extends Term
{
    String getPropertyName();

    boolean isAscending();
}
