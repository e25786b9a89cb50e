package fiber.core.api;

import fiber.core.api.entity.Entity;

import java.util.Collection;

/**
 * A data model read from FML: its entities and the model-level annotations.
 */
public interface Model extends Annotated
{
    String getName();

    void setName(String name);

    /**
     * @return the entity of that name, or null
     */
    Entity getEntity(String name);

    /**
     * @return a new, modifiable collection of the entities marked persistent, in FML order
     */
    Collection<Entity> getPersistentEntities();

    /**
     * Adds a validator that resolve runs over the model's annotations.
     */
    void registerAnnotationValidator(AnnotationValidator validator);

    /**
     * Resolves type names, property references and expressions, and runs the registered
     * validators.
     *
     * @return false when an error was reported to the context
     */
    boolean resolve(BuildContext context);
}
