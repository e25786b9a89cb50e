/*
 * Deploys the CRM model before each test and drives the Customer and Order assemblers through
 * create, read, update and delete, fills and counts by each kind of filter, refresh checks,
 * constraint checks and collection updates, comparing results with rows the test just wrote.
 * Helpers store customers, build identity and parameter maps, and pull names out of results so
 * ordering can be asserted. Some tests deploy further models under other names on the same host to
 * cover many-to-many collections, composite ids and case-insensitive like.
 */
package fiber.data.assemblers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fiber.data.DeployTestBase;
import fiber.data.FiberException;
import fiber.data.services.ModelDeploymentService.DBUpdateMode;

import flex.data.UpdateCollectionChanges;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Data operations through the destinations of a deployed model.
 */
public class FiberAssemblerTest extends DeployTestBase
{
    /**
     * Refetched in deploy before each test, since the base class starts a new broker and therefore
     * new destinations for every test.
     */
    private FiberAssembler customers;

    @Before
    public void deploy() throws Exception
    {
        // CRM reuses one in-memory database name in every test, so the tests rely on RECREATE
        // starting from empty tables; constraintsGuardCreateAndUpdate asserts a count of 0 after a
        // failed create.
        service.deploy("crm", CRM, false, DBUpdateMode.RECREATE);
        customers = assembler("crm.Customer");
    }

    private Object create(String name, double credit) throws Exception
    {
        Object item = newItem("crm.Customer", "name", name, "credit", credit);
        customers.createItem(item);
        return item;
    }

    /**
     * Same alternating name and value pairs as newItem; a repeated name keeps its last value.
     */
    private static Map<String, Object> map(Object... namesAndValues)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    /**
     * Names are kept in result order, so the assertions check both which rows a filter returns and
     * how its order clause sorts them.
     */
    private static List<Object> names(Collection<?> items) throws Exception
    {
        List<Object> names = new ArrayList<Object>();
        for (Object item : items)
            names.add(get(item, "name"));
        return names;
    }

    @Test
    public void itemsAreCreatedReadUpdatedAndDeleted() throws Exception
    {
        Object ann = create("Ann", 50.0);
        // The id generated on create is already set on the bean, and the identity map is keyed by
        // the id property's name.
        Map<String, Object> identity = map("id", get(ann, "id"));
        Object read = customers.getItem(identity, null);
        assertEquals("Ann", get(read, "name"));
        assertEquals(1, customers.getItems(Arrays.asList(identity)).size());

        set(read, "credit", 70.0);
        // updateItem receives the changed bean, a fresh read of the stored state and the list of
        // changed properties.
        customers.updateItem(read, customers.getItem(identity, null), Arrays.asList("credit"));
        assertEquals(70.0, get(customers.getItem(identity, null), "credit"));

        FiberAssembler orders = assembler("crm.Order");
        // The order points at the customer; the customer's orders collection is mappedBy, so its
        // size counts rows on the Order side.
        Object order = newItem("crm.Order", "item", "pen", "customer", read);
        orders.createItem(order);
        assertEquals(1, customers.getPagedCollectionSize(identity, "orders"));
        assertEquals(1, customers.getPagedCollectionProperty(identity, "orders", 0, 10, null).size());

        orders.deleteItem(order);
        customers.deleteItem(read);
        // Reading a deleted item yields null rather than an exception.
        assertNull(customers.getItem(identity, null));
    }

    @Test
    public void fillsAndCountsByEachKindOfFilter() throws Exception
    {
        create("Ann", 50.0);
        create("Bob", 150.0);
        create("Cid", 250.0);

        assertEquals(3, customers.fill(null, null).size());
        // byName takes its parameters as a map; "B%" matches only Bob.
        assertEquals(Arrays.asList("Bob"), names(customers.fill(Arrays.asList("byName", map("pattern", "B%")), null)));
        // richerThan accepts its one argument as a list or as a bare value; with min 100, Ann at
        // 50 drops out and the order "credit desc, name" puts Cid at 250 before Bob at 150.
        assertEquals(Arrays.asList("Cid", "Bob"), names(customers.fill(Arrays.asList("richerThan", Arrays.asList(100.0)), null)));
        assertEquals(Arrays.asList("Cid", "Bob"), names(customers.fill(Arrays.asList("richerThan", 100.0), null)));
        assertEquals(Arrays.asList("Bob"), names(customers.fill(Arrays.asList("withCredit", 150.0), null)));
        // With all three names in name order (Ann, Bob, Cid), the page starting at index 1 with
        // one item holds Bob.
        assertEquals(Arrays.asList("Bob"), names(customers.fill(Arrays.asList("byName", map("pattern", "%")), null, 1, 1)));
        assertEquals("Ann", get(customers.findItem(Arrays.asList("byName", map("pattern", "A%")), null), "name"));

        assertEquals(3, customers.count(null));
        // richerThan also accepts a map keyed by parameter name; min 100 leaves Bob and Cid.
        assertEquals(2, customers.count(Arrays.asList("richerThan", map("min", 100.0))));
        // Order has dynamic-sizing set, so its count gives -1 instead of a row count.
        assertEquals("dynamic-sizing", -1, assembler("crm.Order").count(null));
    }

    @Test
    public void wrongFillArgumentsAreRefused()
    {
        expect(50502, "Parameter pattern of filter byName is missing", Arrays.asList("byName", map("other", 1)));
        expect(50503, "2 argument(s) given to filter richerThan, which takes 1.",
                Arrays.asList("richerThan", Arrays.asList(1.0, 2.0)));
        expect(50505, "Wrong fill arguments for entity Customer", Arrays.asList(42));
        expect(50505, "Wrong fill arguments for entity Customer", Arrays.asList("getAll", "extra"));
        // A null in place of the parameter map for a filter that takes pattern has its own error.
        expect(50506, "Filter byName takes the arguments [pattern], none were given.", Arrays.asList("byName", null));
    }

    private void expect(int number, String text, List<Object> parameters)
    {
        // Only FiberException is caught; any other exception propagates and fails the test, and
        // fail's AssertionError is not a FiberException, so it also escapes.
        try
        {
            customers.fill(parameters, null);
            fail("expected " + number);
        }
        catch (FiberException e)
        {
            assertEquals(number, e.getNumber());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void constraintsGuardCreateAndUpdate() throws Exception
    {
        try
        {
            // Credit -1 breaks creditNotNegative, and the refused item is not stored, as the count
            // of 0 below confirms.
            create("Neg", -1.0);
            fail();
        }
        catch (FiberException e)
        {
            assertEquals("Item of Customer breaks the constraints [creditNotNegative].", e.getMessage());
        }
        assertEquals(0, customers.count(null));

        Object ann = create("Ann", 50.0);
        Map<String, Object> identity = map("id", get(ann, "id"));
        Object item = customers.getItem(identity, null);
        set(item, "credit", -5.0);
        // The test expects no error here although the bean holds credit -5, with only name listed
        // as changed.
        customers.updateItem(item, customers.getItem(identity, null), Arrays.asList("name"));

        item = customers.getItem(identity, null);
        set(item, "name", "x");
        try
        {
            // Renaming to "x" breaks nameNotX; the refused update leaves the stored name Ann.
            customers.updateItem(item, customers.getItem(identity, null), Arrays.asList("name"));
            fail();
        }
        catch (FiberException e)
        {
            assertEquals("Update of Customer breaks the constraints [nameNotX].", e.getMessage());
        }
        assertEquals("Ann", get(customers.getItem(identity, null), "name"));
    }

    @Test
    public void refreshFillFollowsTheFilters() throws Exception
    {
        Object ann = newItem("crm.Customer", "name", "Ann", "credit", 50.0);
        // Across these cases an item that the fill matches returns 1 when the boolean is false and
        // 2 when it is true, and an item it does not match returns 3; with no filter the item
        // matches.
        assertEquals(2, customers.refreshFill(null, ann, true, null, null));
        assertEquals(1, customers.refreshFill(null, ann, false, null, null));
        assertEquals(1, customers.refreshFill(Arrays.asList("richerThan", map("min", 10.0)), ann, false, null, null));
        assertEquals(3, customers.refreshFill(Arrays.asList("richerThan", Arrays.asList(100.0)), ann, false, null, null));
        assertEquals(2, customers.refreshFill(Arrays.asList("between", 10.0, 60.0), ann, true, null, null));
        // "a%" does not match "Ann" under the default case-sensitive like, giving 3; the crm2
        // model below sets LikeOperatorCaseSensitive false and the same check gives 1.
        assertEquals(3, customers.refreshFill(Arrays.asList("byName", map("pattern", "a%")), ann, false, null, null));

        service.deploy("crm2", model("<item name=\"LikeOperatorCaseSensitive\">false</item>", CUSTOMER, ORDER),
                false, DBUpdateMode.RECREATE);
        assertEquals(1, assembler("crm2.Customer").refreshFill(Arrays.asList("byName", map("pattern", "a%")),
                ann, false, null, null));
    }

    @Test
    public void filterItemsDecideAutoRefreshAndPaging()
    {
        // byName turns off auto-refresh-fill and page-queries-from-database through its DMS items;
        // an empty argument list and richerThan, which has no such items, give true.
        assertFalse(customers.autoRefreshFill(Arrays.asList("byName")));
        assertTrue(customers.autoRefreshFill(Collections.emptyList()));
        assertFalse(customers.useFillPage(Arrays.asList("byName")));
        assertTrue(customers.useFillPage(Arrays.asList("richerThan")));
    }

    @Test
    public void collectionUpdatesReachOnlyOwnedCollections() throws Exception
    {
        // Post owns its many-to-many tags collection, so a tag added through
        // updateCollectionProperty is stored and counted.
        service.deploy("tags", model("", entity("Tag", "<id name=\"id\" type=\"integer\" generated=\"true\"/>"),
                entity("Post", "<id name=\"id\" type=\"integer\" generated=\"true\"/>"
                        + "<property name=\"tags\" type=\"Tag[]\" cardinality=\"many-to-many\"/>")),
                false, DBUpdateMode.RECREATE);
        Object tag = newItem("tags.Tag");
        assembler("tags.Tag").createItem(tag);
        Object post = newItem("tags.Post");
        FiberAssembler posts = assembler("tags.Post");
        posts.createItem(post);
        Map<String, Object> identity = map("id", get(post, "id"));
        // The tag goes in the first list, with the second list empty.
        UpdateCollectionChanges added = new UpdateCollectionChanges(Arrays.asList(tag), Collections.emptyList());
        posts.updateCollectionProperty(identity, "tags", added);
        assertEquals(1, posts.getPagedCollectionSize(identity, "tags"));

        Object ann = create("Ann", 50.0);
        Map<String, Object> owner = map("id", get(ann, "id"));
        Object order = newItem("crm.Order", "item", "pen", "customer", ann);
        // orders is mappedBy, so the update is accepted without an error yet stores nothing and
        // the size stays 0.
        customers.updateCollectionProperty(owner, "orders",
                new UpdateCollectionChanges(Arrays.asList(order), Collections.emptyList()));
        assertEquals("mappedBy collections are read-only", 0, customers.getPagedCollectionSize(owner, "orders"));
    }

    @Test
    public void manyToOneToACompositeIdKeepsItsTarget() throws Exception
    {
        // Shelf's id has two parts, room and slot, and Book's shelf property refers to it.
        service.deploy("shop", model("", entity("Shelf", "<id name=\"room\" type=\"string\"/><id name=\"slot\" type=\"integer\"/>"
                        + "<property name=\"books\" type=\"Book[]\" mappedBy=\"shelf\"/>"),
                entity("Book", "<id name=\"id\" type=\"integer\" generated=\"true\"/>"
                        + "<property name=\"shelf\" type=\"Shelf\"/>")),
                false, DBUpdateMode.RECREATE);
        FiberAssembler shelves = assembler("shop.Shelf");
        shelves.createItem(newItem("shop.Shelf", "room", "A", "slot", 1));
        Map<String, Object> shelf = map("room", "A", "slot", 1);
        Object book = newItem("shop.Book", "shelf", shelves.getItem(shelf, null));
        assembler("shop.Book").createItem(book);

        Object read = assembler("shop.Book").getItem(map("id", get(book, "id")), null);
        // The book read back still reaches its shelf, and the shelf's mappedBy books collection
        // counts it.
        assertEquals("A", get(get(read, "shelf"), "room"));
        assertEquals(1, shelves.getPagedCollectionSize(shelf, "books"));
    }
}
