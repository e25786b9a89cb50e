/*
 * Supplies the shared behaviour of types that are neither entities nor collections from one fixed
 * expression string, which serves as both the type's name and its text.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.Type;

/**
 * The common part of the types that are neither entities nor collections.
 */
public abstract class BaseTypeImpl implements Type
{
    private final String expression;

    protected BaseTypeImpl(String expression)
    {
        this.expression = expression;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * Returning itself lets callers call getLeafType() on any type without first checking for a
     * collection.
     */
    public Type getLeafType()
    {
        return this;
    }

    public boolean isPersistentEntity()
    {
        return false;
    }

    public boolean isCollectionType()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return expression;
    }
}
