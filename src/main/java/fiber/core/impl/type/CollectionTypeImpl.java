/*
 * Describes a list of one entity type: its expression appends [] to the element's expression, and
 * its leaf type is the element entity, which is how callers reach the entity behind the
 * collection.
 */
package fiber.core.impl.type;

import fiber.core.api.entity.Entity;
import fiber.core.api.type.Type;

/**
 * A collection of entities, written Entity[] in FML.
 */
public class CollectionTypeImpl implements Type
{
    private final Entity elementType;

    public CollectionTypeImpl(Entity elementType)
    {
        this.elementType = elementType;
    }

    public String getExpression()
    {
        return elementType.getExpression() + "[]";
    }

    public Type getLeafType()
    {
        return elementType;
    }

    /**
     * Reports false even when the element is persistent; EntityHelper checks getLeafType()
     * instead.
     */
    public boolean isPersistentEntity()
    {
        return false;
    }

    public boolean isCollectionType()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return getExpression();
    }
}
