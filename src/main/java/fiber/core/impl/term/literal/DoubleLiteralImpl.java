/*
 * Holds a double produced by TermParser for a number with a fractional part and no f suffix;
 * toString uses String.valueOf, so 1.5 prints as 1.5.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.DoubleLiteral;

/**
 * A double literal, such as 1.5.
 */
public class DoubleLiteralImpl implements DoubleLiteral
{
    private final double value;

    public DoubleLiteralImpl(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
