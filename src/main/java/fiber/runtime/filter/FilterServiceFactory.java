package fiber.runtime.filter;

import fiber.core.api.entity.Entity;

/**
 * Makes the FilterService of an entity.
 */
public class FilterServiceFactory
{
    public FilterServiceFactory()
    {
    }

    public FilterService newFilterService(Entity entity)
    {
        return new FilterService(entity);
    }
}
