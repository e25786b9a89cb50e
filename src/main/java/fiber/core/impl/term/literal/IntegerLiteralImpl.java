/*
 * Holds an int produced for a number with neither fraction nor suffix, possibly with a leading
 * minus; toString prints it without a suffix.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.IntegerLiteral;

/**
 * An integer literal, such as 12.
 */
public class IntegerLiteralImpl implements IntegerLiteral
{
    private final int value;

    public IntegerLiteralImpl(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
