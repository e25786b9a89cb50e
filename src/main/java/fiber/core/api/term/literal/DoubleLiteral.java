/*
 * A double-precision literal of an expression, read through getValue.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A double literal.
 */
public interface DoubleLiteral extends Term
{
    double getValue();
}
