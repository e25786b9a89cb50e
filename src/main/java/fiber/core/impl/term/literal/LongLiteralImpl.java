/*
 * Holds a long produced for a whole number with an L or l suffix; toString appends an upper-case L
 * in either case.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.LongLiteral;

/**
 * A long literal, such as 12L.
 */
public class LongLiteralImpl implements LongLiteral
{
    private final long value;

    public LongLiteralImpl(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value + "L";
    }
}
