package fiber.core.api;

import java.util.Map;

/**
 * An element of a model that carries annotation groups of named items: the model itself, an
 * entity, a property or a filter.
 */
public interface Annotated
{
    /**
     * @return the value of the item in the group, or null when the group or the item is absent
     */
    String getAnnotationItem(String group, String item);

    /**
     * @return the items of the group, item name to value, or null when the group is absent
     */
    Map<String, String> getAnnotationGroup(String group);
}
