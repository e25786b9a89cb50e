/*
 * Holds the single char of a quoted literal; toString rebuilds quoted text that TermParser can
 * read back.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.term.literal.CharacterLiteral;

/**
 * A character literal, such as 'c'.
 */
public class CharacterLiteralImpl implements CharacterLiteral
{
    private final char value;

    public CharacterLiteralImpl(char value)
    {
        this.value = value;
    }

    public char getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Only a quote or a backslash gets a backslash, matching the two escapes readQuoted
        // accepts; a quote character prints as '\''.
        return "'" + (value == '\'' || value == '\\' ? "\\" : "") + value + "'";
    }
}
