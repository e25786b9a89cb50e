package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.QueryFilter;

/**
 * A filter given by a query text with positional parameters; its signature has no parameters.
 */
public class QueryFilterImpl extends FilterImpl implements QueryFilter
{
    private final String query;

    public QueryFilterImpl(String name, String query)
    {
        super(name);
        this.query = query;
    }

    public boolean isCriteriaBased()
    {
        return false;
    }

    public String getQuery()
    {
        return query;
    }

    @Override
    void resolve(Location location, BuildContext context)
    {
    }
}
