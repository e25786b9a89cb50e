/*
 * A true or false literal of an expression, read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A boolean literal.
 */
public interface BooleanLiteral extends Term
{
    boolean getValue();
}
