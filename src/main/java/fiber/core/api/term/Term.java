package fiber.core.api.term;

/**
 * A node of an expression: a literal, a property, a parameter or an operation.
 */
public interface Term
{
}
