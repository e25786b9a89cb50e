/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data;

import flex.data.config.AssociationSetting;
import flex.messaging.FactoryDestination;
import flex.messaging.FactoryInstance;
import flex.messaging.FlexConfigurable;
import flex.messaging.FlexContext;
import flex.messaging.FlexFactory;
import flex.messaging.config.ConfigMap;
import flex.messaging.util.ClassUtil;

import java.util.List;

/**
 * A data destination: its assembler comes from the {@code source} class and its associations
 * from its {@code metadata}.
 */
@SuppressWarnings("serial")
public class DataDestination extends FactoryDestination
{
    private static final String[] ASSOCIATION_TYPES =
        { "one-to-one", "one-to-many", "many-to-one", "many-to-many" };

    private ConfigMap properties = new ConfigMap();
    private FactoryInstance assemblerInstance;

    /**
     * Initializes the destination and keeps its properties.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        if (properties != null)
        {
            this.properties = properties;
        }
    }

    /**
     * The properties the destination was initialized with.
     */
    public ConfigMap getProperties()
    {
        return properties;
    }

    /**
     * The association that the metadata declares for a property, or null.
     */
    public AssociationSetting getAssociation(String property)
    {
        ConfigMap metadata = properties.getPropertyAsMap("metadata", null);
        if (metadata == null || property == null)
        {
            return null;
        }
        for (String type : ASSOCIATION_TYPES)
        {
            List<?> entries = metadata.getPropertyAsList(type, null);
            if (entries == null)
            {
                continue;
            }
            for (Object entry : entries)
            {
                if (entry instanceof ConfigMap
                        && property.equals(((ConfigMap)entry).getPropertyAsString("property", null)))
                {
                    return new AssociationSetting(((ConfigMap)entry).getPropertyAsBoolean("read-only", false));
                }
            }
        }
        return null;
    }

    /**
     * The source of the assembler: one instance per destination, made and initialized with
     * the destination's properties on the first lookup (what an application scope gives).
     */
    @Override
    public synchronized FactoryInstance getFactoryInstance()
    {
        if (assemblerInstance == null)
        {
            assemblerInstance = new SingleInstance(getId(), properties,
                    getSource() != null ? getSource() : getId());
        }
        return assemblerInstance;
    }

    /**
     * Holds the one assembler of a destination.
     */
    private static class SingleInstance extends FactoryInstance
    {
        private Object instance;

        SingleInstance(String id, ConfigMap properties, String source)
        {
            super(null, id, properties);
            setSource(source);
            setScope(FlexFactory.SCOPE_APPLICATION);
        }

        @Override
        public synchronized Object lookup()
        {
            if (instance == null)
            {
                ClassLoader loader = FlexContext.getMessageBroker() != null
                        ? FlexContext.getMessageBroker().getClassLoader()
                        : Thread.currentThread().getContextClassLoader();
                Object created = ClassUtil.createDefaultInstance(ClassUtil.createClass(getSource(), loader), null);
                if (created instanceof FlexConfigurable)
                {
                    ((FlexConfigurable)created).initialize(getId(), getProperties());
                }
                instance = created;
            }
            return instance;
        }

        @Override
        public synchronized Class<?> getInstanceClass()
        {
            return instance != null ? instance.getClass() : null;
        }
    }
}
