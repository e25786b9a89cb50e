/*
 * Holds the entities of one model and drives their resolution, reporting problems to the
 * BuildContext instead of throwing. Entities are added in FML order. resolve then reports
 * duplicate entity names and resolves each entity, which resolves its properties, filters and
 * constraints. After that it runs every registered annotation validator over the model, each
 * entity, its data properties and its filters. resolveType turns a type name written in FML into a
 * type object while properties resolve, and reportDuplicates is shared with entities. resolve
 * reports success by comparing the context's error count before and after.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.type.Type;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.base.BlobTypeImpl;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.DoubleTypeImpl;
import fiber.core.impl.type.base.FloatTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;
import fiber.core.impl.type.base.LongTypeImpl;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A model read from FML: its entities in FML order, its annotations and the location it was read
 * from.
 */
public class ModelImpl extends AnnotatedImpl implements Model
{
    /**
     * One shared instance per base type name, so every property naming "string" gets the same type
     * object. Names match exactly, so "String" is not a base type here and goes on to the entity
     * lookup.
     */
    private static final Map<String, Type> BASE_TYPES = Map.of(
        "string", new StringTypeImpl(), "boolean", new BooleanTypeImpl(), "integer", new IntegerTypeImpl(),
        "long", new LongTypeImpl(), "float", new FloatTypeImpl(), "double", new DoubleTypeImpl(),
        "date", new DateTypeImpl(), "blob", new BlobTypeImpl());

    private final Location location;

    /**
     * Null until setName is called; toString then prints just "Model".
     */
    private String name;

    /**
     * Repeated names are accepted here and only reported by resolve.
     */
    private final List<EntityImpl> entities = new ArrayList<EntityImpl>();

    /**
     * Run by resolve in registration order, after all entities are resolved.
     */
    private final List<AnnotationValidator> validators = new ArrayList<AnnotationValidator>();

    public ModelImpl(Location location)
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void addEntity(EntityImpl entity)
    {
        entities.add(entity);
    }

    /**
     * Linear search in FML order: with duplicate names the first entity added wins, and an unknown
     * name gives null.
     */
    public Entity getEntity(String entityName)
    {
        for (EntityImpl entity : entities)
        {
            if (entity.getName().equals(entityName))
            {
                return entity;
            }
        }
        return null;
    }

    public Collection<Entity> getPersistentEntities()
    {
        // A fresh list, so callers that change it do not change the model.
        List<Entity> persistent = new ArrayList<Entity>();
        for (EntityImpl entity : entities)
        {
            if (entity.isPersistentEntity())
            {
                persistent.add(entity);
            }
        }
        return persistent;
    }

    public void registerAnnotationValidator(AnnotationValidator validator)
    {
        validators.add(validator);
    }

    public boolean resolve(BuildContext context)
    {
        // Only errors added during this call count: with 2 errors in the context before and 2
        // after, resolve returns true.
        int errors = context.getErrorCount();
        reportDuplicates(this, "entity",
            entities.stream().map(EntityImpl::getName).collect(Collectors.toList()), location, context);
        // Entities are resolved before any validator runs, so validators see resolved types,
        // cardinalities and terms.
        for (EntityImpl entity : entities)
        {
            entity.resolve(this, location, context);
        }
        for (AnnotationValidator validator : validators)
        {
            validator.validate(this, location, context);
            // For each validator the model comes first, then each entity with its data properties
            // and filters. Constraints are never passed to validators. getFilters includes the
            // implicit getAll filter, so validators see it too.
            for (EntityImpl entity : entities)
            {
                validator.validate(entity, location, context);
                for (DataProperty property : entity.getDataProperties())
                {
                    validator.validate(property, location, context);
                }
                for (Filter filter : entity.getFilters())
                {
                    validator.validate(filter, location, context);
                }
            }
        }
        return context.getErrorCount() == errors;
    }

    /**
     * @return the base type, the entity or the entity collection of that FML name, else an opaque
     *         type
     */
    public Type resolveType(String expression)
    {
        // Worked case: "Order[]" with an entity Order is not a base type and not an entity name,
        // so the suffix is stripped and Order is wrapped in a collection type.
        Type type = BASE_TYPES.get(expression);
        if (type == null)
        {
            type = getEntity(expression);
        }
        // Only one level is stripped. "Order[][]" looks up an entity named "Order[]", finds none
        // and becomes opaque. "string[]" also becomes opaque, because only entities are looked up
        // after stripping.
        if (type == null && expression.endsWith("[]"))
        {
            Entity element = getEntity(expression.substring(0, expression.length() - 2));
            type = element == null ? null : new CollectionTypeImpl(element);
        }
        // Never returns null; an unknown name becomes an opaque type and no error is reported
        // here, so callers can call type methods without a null check.
        return type != null ? type : new OpaqueTypeImpl(expression);
    }

    /**
     * Reports each name that occurs more than once, naming the owner and the kind of element.
     */
    public static void reportDuplicates(Object owner, String kind, List<String> names, Location location,
                                        BuildContext context)
    {
        Set<String> seen = new HashSet<String>();
        // The LinkedHashSet reports each repeated name once, in the order of its first repeat.
        // Names a, b, a, a, b give one error for 'a' and then one for 'b'.
        Set<String> duplicates = new LinkedHashSet<String>();
        for (String name : names)
        {
            if (!seen.add(name))
            {
                duplicates.add(name);
            }
        }
        for (String name : duplicates)
        {
            // The owner's toString starts the message, e.g. "Model shop: duplicate entity
            // 'Order'".
            context.reportError(location, owner + ": duplicate " + kind + " '" + name + "'");
        }
    }

    @Override
    public String toString()
    {
        // toString is the prefix of every model-level error message.
        return name == null ? "Model" : "Model " + name;
    }
}
