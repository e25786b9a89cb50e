package fiber.core.api;

/**
 * Checks the annotations of the model's elements when the model is resolved.
 */
public interface AnnotationValidator
{
    /**
     * Reports each invalid annotation item of the target to the context.
     *
     * @param target the model, an entity, a property or a filter
     * @param location where the model was read from
     * @param context the context that counts the errors
     */
    void validate(Annotated target, Location location, BuildContext context);
}
