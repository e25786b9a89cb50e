package fiber.core.api.entity;

import fiber.core.api.Annotated;
import fiber.core.api.type.MethodType;

/**
 * A named query over the items of an entity.
 */
public interface Filter extends Annotated
{
    String getName();

    /**
     * @return true for a filter given by criteria (getAll included), false for a query filter
     */
    boolean isCriteriaBased();

    /**
     * @return the parameters of the filter
     */
    MethodType getSignature();
}
