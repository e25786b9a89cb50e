/*
 * Holds a float produced for a number with an f or F suffix; toString appends f, so the value 2
 * prints as 2.0f.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.FloatLiteral;

/**
 * A float literal, such as 1.5f.
 */
public class FloatLiteralImpl implements FloatLiteral
{
    private final float value;

    public FloatLiteralImpl(float value)
    {
        this.value = value;
    }

    public float getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value + "f";
    }
}
