/*
 * A 32-bit integer literal of an expression, read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A integer literal.
 */
public interface IntegerLiteral extends Term
{
    int getValue();
}
