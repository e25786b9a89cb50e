package fiber.core.api.term;

/**
 * The negation of a term.
 */
public interface NotTerm extends Term
{
    Term getOperand();
}
