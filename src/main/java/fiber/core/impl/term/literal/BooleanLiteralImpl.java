/*
 * Holds the boolean produced for the words true and false; toString gives the same word back, so
 * the text reparses to an equal literal.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.BooleanLiteral;

/**
 * A boolean literal: true or false.
 */
public class BooleanLiteralImpl implements BooleanLiteral
{
    private final boolean value;

    public BooleanLiteralImpl(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
