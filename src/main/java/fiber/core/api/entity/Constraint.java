package fiber.core.api.entity;

import fiber.core.api.term.Term;

/**
 * A named condition that every item of an entity must meet.
 */
public interface Constraint
{
    String getName();

    Term getTerm();
}
