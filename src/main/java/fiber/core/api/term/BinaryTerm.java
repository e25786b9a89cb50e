package fiber.core.api.term;

/**
 * A comparison, like, and, or or.
 */
public interface BinaryTerm extends Term
{
    Operator getOperator();

    Term getLeft();

    Term getRight();
}
