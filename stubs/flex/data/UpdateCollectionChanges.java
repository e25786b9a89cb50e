/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The items added to and removed from a collection property; items are the associated beans.
 */
@SuppressWarnings("rawtypes")
public class UpdateCollectionChanges
{
    private final List addedItems;
    private final List removedItems;

    /**
     * @param addedItems items added to the collection, or null for none
     * @param removedItems items removed from the collection, or null for none
     */
    public UpdateCollectionChanges(List addedItems, List removedItems)
    {
        this.addedItems = addedItems != null ? addedItems : new ArrayList();
        this.removedItems = removedItems != null ? removedItems : new ArrayList();
    }

    /** The items added to the collection. */
    public List getAddedItems()
    {
        return addedItems;
    }

    /** The items removed from the collection. */
    public List getRemovedItems()
    {
        return removedItems;
    }
}
