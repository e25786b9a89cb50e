/*
 * An immutable node of a term tree that joins two operand terms with one operator.
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Operator;
import fiber.core.api.term.Term;

/**
 * A comparison, like, and, or or of two terms.
 */
public class BinaryTermImpl implements BinaryTerm
{
    private final Operator operator;

    private final Term left;

    private final Term right;

    public BinaryTermImpl(Operator operator, Term left, Term right)
    {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public Term getLeft()
    {
        return left;
    }

    public Term getRight()
    {
        return right;
    }

    @Override
    public String toString()
    {
        // Wraps every binary term in parentheses, so nesting shows in the text whatever the
        // operators' precedence.
        return "(" + left + " " + operator.getSymbol() + " " + right + ")";
    }
}
