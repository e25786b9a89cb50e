/*
 * One callback configuring a delegate from a model, one entity and a configuration map.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import flex.messaging.config.ConfigMap;

/**
 * @exclude
 */
public interface DelegateConfigurator
{
    public void configureDelegate(Model model, Entity entity, ConfigMap publicData);
}
