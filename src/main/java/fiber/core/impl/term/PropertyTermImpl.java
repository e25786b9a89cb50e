/*
 * Holds the bare name of an entity property as read by TermParser; toString gives the name
 * unchanged, so it reads back as the same reference.
 */
package fiber.core.impl.term;

import fiber.core.api.term.PropertyTerm;

/**
 * A reference to a property of the entity.
 */
public class PropertyTermImpl implements PropertyTerm
{
    private final String propertyName;

    public PropertyTermImpl(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public String toString()
    {
        return propertyName;
    }
}
