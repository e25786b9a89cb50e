/*
 * Holds one property name and its direction as built by TermParser.parseOrder, which sets
 * ascending unless desc is written.
 */
package fiber.core.impl.term;

import fiber.core.api.term.OrderTerm;

/**
 * One item of a filter's order: a property and a direction.
 */
public class OrderTermImpl implements OrderTerm
{
    private final String propertyName;

    private final boolean ascending;

    public OrderTermImpl(String propertyName, boolean ascending)
    {
        this.propertyName = propertyName;
        this.ascending = ascending;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    @Override
    public String toString()
    {
        // The direction is always spelled out, so a parsed "name" with no direction prints as
        // "name asc".
        return propertyName + (ascending ? " asc" : " desc");
    }
}
