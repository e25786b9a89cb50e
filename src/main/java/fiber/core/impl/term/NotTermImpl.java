/*
 * Wraps one operand term as its negation. TermParser builds one for each leading not, and toString
 * renders it in prefix form, such as (not a).
 */
package fiber.core.impl.term;

import fiber.core.api.term.NotTerm;
import fiber.core.api.term.Term;

/**
 * The negation of a term.
 */
public class NotTermImpl implements NotTerm
{
    private final Term operand;

    public NotTermImpl(Term operand)
    {
        this.operand = operand;
    }

    public Term getOperand()
    {
        return operand;
    }

    @Override
    public String toString()
    {
        return "(not " + operand + ")";
    }
}
