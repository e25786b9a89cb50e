package fiber.core.impl;

import fiber.core.api.Annotated;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the model elements that carry annotation groups: group name to item name to value.
 */
public abstract class AnnotatedImpl implements Annotated
{
    private final Map<String, Map<String, String>> annotations = new LinkedHashMap<String, Map<String, String>>();

    public String getAnnotationItem(String group, String item)
    {
        Map<String, String> items = annotations.get(group);
        return items == null ? null : items.get(item);
    }

    public Map<String, String> getAnnotationGroup(String group)
    {
        Map<String, String> items = annotations.get(group);
        return items == null ? null : Collections.unmodifiableMap(items);
    }

    /**
     * Adds the group, empty, unless it is already there.
     */
    public void addAnnotationGroup(String group)
    {
        annotations.computeIfAbsent(group, g -> new LinkedHashMap<String, String>());
    }

    public void setAnnotationItem(String group, String item, String value)
    {
        addAnnotationGroup(group);
        annotations.get(group).put(item, value);
    }
}
