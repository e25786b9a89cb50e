package fiber.core.api.type;

/**
 * The type of a property: a base type, an entity, a collection of entities or an opaque type.
 */
public interface Type
{
    /**
     * @return the type as written in FML
     */
    String getExpression();

    /**
     * @return the element type of a collection, else this type
     */
    Type getLeafType();

    boolean isPersistentEntity();

    boolean isCollectionType();
}
