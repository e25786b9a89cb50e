package fiber.core.api.term;

/**
 * A named parameter, written :name.
 */
public interface ParameterTerm extends Term
{
    String getName();
}
