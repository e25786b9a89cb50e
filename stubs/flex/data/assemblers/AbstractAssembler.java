/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.messaging.FlexComponent;
import flex.messaging.FlexConfigurable;
import flex.messaging.config.ConfigMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of assemblers: keeps the destination, id and properties; operations it cannot do throw
 * {@link UnsupportedOperationException}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractAssembler implements Assembler, FlexConfigurable, FlexComponent
{
    /** The destination this assembler serves; set when its adapter starts. */
    protected DataDestination destination;

    /** The id given to {@link #initialize}. */
    protected String id;

    /** The properties given to {@link #initialize}. */
    protected ConfigMap properties;

    private volatile boolean started;

    /** Sets the destination this assembler serves. */
    public void setDestination(DataDestination destination)
    {
        this.destination = destination;
    }

    public void initialize(String id, ConfigMap properties)
    {
        this.id = id;
        this.properties = properties;
    }

    public void start()
    {
        started = true;
    }

    public void stop()
    {
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        throw unsupported("fill");
    }

    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        throw unsupported("fill");
    }

    public Object findItem(List parameters, PropertySpecifier ps)
    {
        throw unsupported("findItem");
    }

    public Object getItem(Map identity, PropertySpecifier ps)
    {
        throw unsupported("getItem");
    }

    public List getItems(List identityList)
    {
        throw unsupported("getItems");
    }

    public int count(List countParameters)
    {
        throw unsupported("count");
    }

    public void createItem(Object item)
    {
        throw unsupported("createItem");
    }

    public void updateItem(Object newVersion, Object previousVersion, List updatedProperties)
    {
        throw unsupported("updateItem");
    }

    public void deleteItem(Object previousVersion)
    {
        throw unsupported("deleteItem");
    }

    /** Returns 1: the fill is run again. */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List updatedProperties)
    {
        return 1;
    }

    public void addItemToFill(List fillParameters, int index, Map item)
    {
        // fills are not kept
    }

    public void removeItemFromFill(List fillParameters, int index, Map item)
    {
        // fills are not kept
    }

    public boolean autoRefreshFill(List fillParameters)
    {
        return true;
    }

    public boolean useFillPage(List fillParameters)
    {
        return false;
    }

    /**
     * Loads the owner with {@link #getItem}, removes the removed items from and adds the added
     * items to its collection property, then stores it with {@link #updateItem}.
     */
    public void updateCollectionProperty(Map collectionOwner, String propName, UpdateCollectionChanges changes)
    {
        Object owner = getItem(collectionOwner, null);
        if (owner == null)
        {
            throw new IllegalArgumentException("No item with identity " + collectionOwner + " in " + id);
        }
        Collection items = (Collection)invoke(owner, "get", propName);
        if (items == null)
        {
            items = new ArrayList();
            invoke(owner, "set", propName, items);
        }
        for (Object removed : changes.getRemovedItems())
        {
            items.remove(removed);
        }
        for (Object added : changes.getAddedItems())
        {
            if (!items.contains(added))
            {
                items.add(added);
            }
        }
        updateItem(owner, null, Collections.singletonList(propName));
    }

    public Collection getPagedCollectionProperty(Map collectionOwner, String propName, int pageOffset, int pageSize,
            PropertySpecifier properties)
    {
        throw unsupported("getPagedCollectionProperty");
    }

    public int getPagedCollectionSize(Map collectionOwner, String propName)
    {
        throw unsupported("getPagedCollectionSize");
    }

    /**
     * Calls the JavaBean getter ({@code prefix} "get", also tries "is") or setter ("set") of a
     * property.
     */
    protected static Object invoke(Object bean, String prefix, String property, Object... args)
    {
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        String[] names = "get".equals(prefix) ? new String[] { "get" + suffix, "is" + suffix }
                : new String[] { prefix + suffix };
        for (Method m : bean.getClass().getMethods())
        {
            for (String name : names)
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        return m.invoke(bean, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        Throwable t = e.getCause();
                        throw t instanceof RuntimeException ? (RuntimeException)t : new RuntimeException(t);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No " + names[0] + " on " + bean.getClass().getName());
    }

    private UnsupportedOperationException unsupported(String operation)
    {
        return new UnsupportedOperationException(getClass().getName() + " does not do " + operation);
    }
}
