/*
 * An entity that collects its properties, filters and constraints in FML order and wires each one
 * to itself when it is added. Every entity also owns an implicit getAll criteria filter with no
 * criteria and no order. Lookups return getAll unless the FML declares a filter of that name.
 * resolve reports duplicate names of each kind, then resolves the properties with the model, the
 * declared filters and the constraints in that order, and checks a declared getAll. The entity is
 * also a Type, so properties can name it: its expression is its name and its leaf type is itself.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.type.Type;
import fiber.core.impl.AnnotatedImpl;
import fiber.core.impl.ModelImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An entity read from FML, with its properties, filters and constraints in FML order.
 */
public class EntityImpl extends AnnotatedImpl implements Entity
{
    /**
     * The name of the filter that every entity has, which takes every item.
     */
    public static final String GET_ALL = "getAll";

    private final String name;

    private final boolean persistent;

    private final List<DataPropertyImpl> properties = new ArrayList<DataPropertyImpl>();

    private final List<FilterImpl> filters = new ArrayList<FilterImpl>();

    private final List<ConstraintImpl> constraints = new ArrayList<ConstraintImpl>();

    /**
     * Created in the constructor and kept out of the filters list. resolve never resolves it, so
     * its criteria term stays null and its signature stays FilterImpl's empty default.
     */
    private final CriteriaFilterImpl getAll;

    public EntityImpl(String name, boolean persistent)
    {
        this.name = name;
        this.persistent = persistent;
        getAll = new CriteriaFilterImpl(GET_ALL, null, null);
        // Wired like a declared filter so that its toString names this entity.
        getAll.setEntity(this);
    }

    public void addDataProperty(DataPropertyImpl property)
    {
        property.setEntity(this);
        properties.add(property);
    }

    public void addFilter(FilterImpl filter)
    {
        filter.setEntity(this);
        filters.add(filter);
    }

    public void addConstraint(ConstraintImpl constraint)
    {
        constraint.setEntity(this);
        constraints.add(constraint);
    }

    public String getName()
    {
        return name;
    }

    public String getExpression()
    {
        return name;
    }

    public Type getLeafType()
    {
        return this;
    }

    public boolean isPersistentEntity()
    {
        return persistent;
    }

    public boolean isCollectionType()
    {
        return false;
    }

    public Collection<DataProperty> getDataProperties()
    {
        // A copy, so callers cannot add to or reorder the entity's properties.
        return new ArrayList<DataProperty>(properties);
    }

    /**
     * @return the data property of that name, or null
     */
    public DataProperty getDataProperty(String propertyName)
    {
        // First match in FML order wins when names repeat; an unknown name gives null.
        for (DataPropertyImpl property : properties)
        {
            if (property.getName().equals(propertyName))
            {
                return property;
            }
        }
        return null;
    }

    public Collection<IdProperty> getIdProperties()
    {
        List<IdProperty> ids = new ArrayList<IdProperty>();
        for (DataPropertyImpl property : properties)
        {
            // Selected by the IdProperty interface, so id properties are returned in their FML
            // order among the properties.
            if (property instanceof IdProperty)
            {
                ids.add((IdProperty) property);
            }
        }
        return ids;
    }

    public Collection<DataProperty> getAssociationProperties()
    {
        List<DataProperty> associations = new ArrayList<DataProperty>();
        for (DataPropertyImpl property : properties)
        {
            // Types are null until the properties resolve, so before resolve this list is always
            // empty.
            if (property.getType() != null && property.getType().getLeafType() instanceof Entity)
            {
                associations.add(property);
            }
        }
        return associations;
    }

    public Filter getFilter(String filterName)
    {
        for (FilterImpl filter : filters)
        {
            if (filter.getName().equals(filterName))
            {
                return filter;
            }
        }
        // A declared filter named getAll is found by the loop above and shadows the implicit one.
        return GET_ALL.equals(filterName) ? getAll : null;
    }

    /**
     * @return the filters in FML order, preceded by getAll when the FML does not declare it
     */
    public Collection<Filter> getFilters()
    {
        List<Filter> all = new ArrayList<Filter>();
        // True only when no declared filter is named getAll, so getAll is never listed twice.
        if (getFilter(GET_ALL) == getAll)
        {
            all.add(getAll);
        }
        all.addAll(filters);
        return all;
    }

    public Collection<Constraint> getConstraints()
    {
        return new ArrayList<Constraint>(constraints);
    }

    /**
     * Resolves the properties, filters and constraints; reports duplicate names.
     */
    public void resolve(ModelImpl model, Location location, BuildContext context)
    {
        // Duplicates are checked per kind, so a property and a filter may share a name without an
        // error.
        ModelImpl.reportDuplicates(this, "property",
            properties.stream().map(DataPropertyImpl::getName).collect(Collectors.toList()), location, context);
        ModelImpl.reportDuplicates(this, "filter",
            filters.stream().map(FilterImpl::getName).collect(Collectors.toList()), location, context);
        ModelImpl.reportDuplicates(this, "constraint",
            constraints.stream().map(ConstraintImpl::getName).collect(Collectors.toList()), location, context);
        for (DataPropertyImpl property : properties)
        {
            property.resolve(model, location, context);
        }
        for (FilterImpl filter : filters)
        {
            filter.resolve(location, context);
        }
        // A declared getAll must be a criteria filter with no criteria and no order. A query
        // filter named getAll, or a criteria filter with an order, is reported here.
        Filter declaredGetAll = getFilter(GET_ALL);
        if (declaredGetAll != getAll && !(declaredGetAll instanceof CriteriaFilterImpl
            && ((CriteriaFilterImpl) declaredGetAll).takesEverything()))
        {
            context.reportError(location, declaredGetAll + ": must have no criteria, order or query");
        }
        for (ConstraintImpl constraint : constraints)
        {
            constraint.resolve(location, context);
        }
    }

    /**
     * Reports each name that is not a property of this entity.
     */
    void reportUnknownProperties(Object element, Collection<String> names, Location location, BuildContext context)
    {
        for (String propertyName : names)
        {
            // Each name is checked on its own. Callers pass LinkedHashSets, so each unknown name
            // is reported once, with the element's toString as the prefix.
            if (getDataProperty(propertyName) == null)
            {
                context.reportError(location, element + ": unknown property '" + propertyName + "'");
            }
        }
    }

    @Override
    public String toString()
    {
        // Also the prefix for the toString of this entity's properties, filters and constraints.
        return "Entity " + name;
    }
}
