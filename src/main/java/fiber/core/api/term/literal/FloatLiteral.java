/*
 * A single-precision float literal of an expression, read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A float literal.
 */
public interface FloatLiteral extends Term
{
    float getValue();
}
