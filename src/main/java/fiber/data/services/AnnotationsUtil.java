package fiber.data.services;

import fiber.core.api.Annotated;

/**
 * Reads annotation items of a model, entity, property or filter.
 */
public class AnnotationsUtil
{
    /**
     * @param target the annotated element, may be null
     * @param group the annotation group, such as "DMS"
     * @param item the item of the group
     * @return the item's value trimmed, or null when the target is null or has no such item
     */
    public static String getAnnotation(Annotated target, String group, String item)
    {
        if (target == null)
            return null;
        String value = target.getAnnotationItem(group, item);
        return (value != null) ? value.trim() : null;
    }
}
