/*
 * Holds the name of a parameter reference without its colon; toString puts the colon back, so :min
 * prints as :min.
 */
package fiber.core.impl.term;

import fiber.core.api.term.ParameterTerm;

/**
 * A named parameter, written :name.
 */
public class ParameterTermImpl implements ParameterTerm
{
    private final String name;

    public ParameterTermImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return ":" + name;
    }
}
