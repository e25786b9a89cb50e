/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.assemblers;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The data operations of a destination.
 */
@SuppressWarnings("rawtypes")
public interface Assembler
{
    /** The items of a fill, a page of them when numItems is above 0. */
    Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems);

    /** All items of a fill. */
    Collection fill(List fillParameters, PropertySpecifier ps);

    /** The first item of a fill, or null. */
    Object findItem(List parameters, PropertySpecifier ps);

    /** The item with an identity (identity property name to value), or null. */
    Object getItem(Map identity, PropertySpecifier ps);

    /** The items with the given identities. */
    List getItems(List identityList);

    /** The number of items of a fill. */
    int count(List countParameters);

    /** Stores a new item. */
    void createItem(Object item);

    /** Stores the changed properties of an item. */
    void updateItem(Object newVersion, Object previousVersion, List updatedProperties);

    /** Removes an item. */
    void deleteItem(Object previousVersion);

    /** How a changed item affects a fill: 1 re-run it, 2 keep the item in it, 3 remove it from it. */
    int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List updatedProperties);

    /** Adds an item to a filled collection. */
    void addItemToFill(List fillParameters, int index, Map item);

    /** Removes an item from a filled collection. */
    void removeItemFromFill(List fillParameters, int index, Map item);

    /** True when changes refresh the fill. */
    boolean autoRefreshFill(List fillParameters);

    /** True when pages of the fill are read from the data store. */
    boolean useFillPage(List fillParameters);

    /** Applies added and removed items to a collection property of an item. */
    void updateCollectionProperty(Map collectionOwner, String propName, UpdateCollectionChanges changes);

    /** A page of a collection property of an item. */
    Collection getPagedCollectionProperty(Map collectionOwner, String propName, int pageOffset, int pageSize,
            PropertySpecifier properties);

    /** The size of a collection property of an item. */
    int getPagedCollectionSize(Map collectionOwner, String propName);
}
