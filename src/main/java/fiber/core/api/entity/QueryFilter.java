package fiber.core.api.entity;

/**
 * A filter given by a query text with positional parameters.
 */
public interface QueryFilter extends Filter
{
    String getQuery();
}
