/*
 * A single-character literal of an expression, read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A character literal.
 */
public interface CharacterLiteral extends Term
{
    char getValue();
}
