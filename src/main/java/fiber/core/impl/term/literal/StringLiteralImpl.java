/*
 * Holds the unescaped text of a double-quoted literal, and toString re-escapes it into source
 * form.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.StringLiteral;

/**
 * A string literal, such as "text".
 */
public class StringLiteralImpl implements StringLiteral
{
    private final String value;

    public StringLiteralImpl(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
        // added before each quote would be doubled too.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
