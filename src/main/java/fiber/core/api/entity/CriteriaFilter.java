package fiber.core.api.entity;

import fiber.core.api.term.OrderTerm;
import fiber.core.api.term.Term;

import java.util.List;

/**
 * A filter given by an expression over the entity's properties.
 */
public interface CriteriaFilter extends Filter
{
    /**
     * @return the criteria, or null when the filter takes every item
     */
    Term getCriteriaTerm();

    /**
     * @return the order items, empty when unordered
     */
    List<OrderTerm> getOrderTerms();
}
