package fiber.core.impl;

import fiber.core.api.Location;

/**
 * A location given by a hint, such as a file path or a model name.
 */
public class LocationImpl implements Location
{
    private final String hint;

    public LocationImpl(String hint)
    {
        this.hint = hint;
    }

    public String getHint()
    {
        return hint;
    }

    @Override
    public String toString()
    {
        return hint;
    }
}
