package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes, and keeps per entity name, the EntityUtility of each entity of a model.
 */
public class EntityUtilityFactory
{
    private final Model model;

    private final BuildContext context;

    private final Map<String, EntityUtility> utilities = new ConcurrentHashMap<String, EntityUtility>();

    public EntityUtilityFactory(Model model, BuildContext context)
    {
        this.model = model;
        this.context = context;
    }

    public EntityUtility getEntityUtility(Entity entity)
    {
        return utilities.computeIfAbsent(entity.getName(), name -> new EntityUtility(entity));
    }

    /**
     * Drops the utilities made so far.
     */
    public void destroy()
    {
        utilities.clear();
    }
}
