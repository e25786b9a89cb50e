/*
 * A string literal of an expression, its text read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A string literal.
 */
public interface StringLiteral extends Term
{
    String getValue();
}
