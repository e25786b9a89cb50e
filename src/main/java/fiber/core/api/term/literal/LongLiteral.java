package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A long literal.
 */
public interface LongLiteral extends Term
{
    long getValue();
}
