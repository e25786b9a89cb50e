package fiber.core.api.entity;

import fiber.core.api.Annotated;
import fiber.core.api.type.Type;

import java.util.Collection;

/**
 * An entity of a model. An entity is also the type of the properties that refer to it.
 */
public interface Entity extends Type, Annotated
{
    String getName();

    boolean isPersistentEntity();

    /**
     * @return all data properties, ids included, in FML order
     */
    Collection<DataProperty> getDataProperties();

    /**
     * @return the id properties, in FML order
     */
    Collection<IdProperty> getIdProperties();

    /**
     * @return the properties whose leaf type is an entity
     */
    Collection<DataProperty> getAssociationProperties();

    /**
     * @return the filter of that name, or null; every entity has the filter "getAll"
     */
    Filter getFilter(String name);

    Collection<Filter> getFilters();

    Collection<Constraint> getConstraints();
}
