/*
 * Checks three runtime uses of a model parsed from the inline FML text: turning its filters into
 * HQL, evaluating filter criteria against plain beans, and validating constraints. Before each
 * test the model is loaded and resolved, and its Customer entity is kept in a field that every
 * test reads. The term test feeds each filter's criteria term a parameter map through the evaluate
 * helper, and the constraint test collects the names of failing constraints in a set.
 */
package fiber.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.runtime.entity.EntityUtilityFactory;
import fiber.runtime.entity.TermEvaluator;
import fiber.runtime.filter.FilterService;
import fiber.runtime.filter.FilterServiceFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The HQL of filters, the evaluation of terms against items and constraint validation.
 */
public class RuntimeRulesTest
{
    /**
     * Attribute values are XML-escaped, so richerThan's criteria reads credit > :min and not (name
     * == "it's"). No getAll filter is declared here, yet filtersBecomeHql expects one.
     */
    private static final String FML = "<model><entity name=\"Customer\" persistent=\"true\">"
            + "<id name=\"id\" type=\"integer\"/><property name=\"name\" type=\"string\"/>"
            + "<property name=\"credit\" type=\"double\"/><property name=\"since\" type=\"date\"/>"
            + "<filter name=\"byName\" criteria=\"name like :pattern\" order=\"name\"/>"
            + "<filter name=\"richerThan\" criteria=\"credit &gt; :min and not (name == &quot;it's&quot;)\" order=\"credit desc, name\"/>"
            + "<filter name=\"either\" criteria=\"(credit &lt; :low or credit &gt;= :high) and since &lt; :day\"/>"
            + "<filter name=\"withCredit\" query=\"from Customer c where c.credit = ?\"/>"
            + "<constraint name=\"creditNotNegative\" expression=\"credit &gt;= 0\"/>"
            + "<constraint name=\"named\" expression=\"name != &quot;&quot;\"/>"
            + "</entity></model>";

    private Entity customer;

    /** An item as the generated beans hold it. */
    public static class Customer
    {
        /**
         * The fields are boxed so that a test can pass a null credit or date.
         */
        private String name;
        private Double credit;
        private Date since;

        public Customer(String name, Double credit, Date since)
        {
            this.name = name;
            this.credit = credit;
            this.since = since;
        }

        public String getName() { return name; }
        public Double getCredit() { return credit; }
        public Date getSince() { return since; }
    }

    /**
     * Runs before each test, so every test gets a freshly loaded entity; the setup fails when
     * resolve reports false.
     */
    @Before
    public void load()
    {
        Model model = new FmlModelPersistenceFactory().newModelLoader()
                .loadModel(new BufferedReader(new StringReader(FML)), new LocationImpl("test"), new BuildContextImpl());
        assertTrue(model.resolve(new BuildContextImpl()));
        customer = model.getEntity("Customer");
    }

    @Test
    public void filtersBecomeHql()
    {
        FilterService filters = new FilterServiceFactory().newFilterService(customer);
        assertEquals("from Customer", filters.getQueryString("getAll"));
        assertEquals("select count(*) from Customer", filters.getCountQueryString("getAll"));
        // Criteria filters name the entity with alias e and prefix each property with it. An order
        // entry with no direction gets asc, and the count query drops the order by clause.
        assertEquals("from Customer as e where e.name like :pattern order by e.name asc", filters.getQueryString("byName"));
        assertEquals("select count(*) from Customer as e where e.name like :pattern", filters.getCountQueryString("byName"));
        // == becomes =, and the double-quoted literal becomes a single-quoted one with its
        // apostrophe doubled.
        assertEquals("from Customer as e where e.credit > :min and not (e.name = 'it''s') order by e.credit desc, e.name asc",
                filters.getQueryString("richerThan"));
        assertEquals("from Customer as e where (e.credit < :low or e.credit >= :high) and e.since < :day",
                filters.getQueryString("either"));
        // A query filter is passed through unchanged, and its count form only prefixes select
        // count(*).
        assertEquals("from Customer c where c.credit = ?", filters.getQueryString("withCredit"));
        assertEquals("select count(*) from Customer c where c.credit = ?", filters.getCountQueryString("withCredit"));
        try
        {
            filters.getQueryString("nothing");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    /**
     * namesAndValues alternates parameter name and value, so an odd count fails with an index
     * error. The cast means only criteria filters, not withCredit, can be evaluated here.
     */
    private Object evaluate(TermEvaluator evaluator, Object item, String filter, Object... namesAndValues)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return evaluator.evaluate(item, ((CriteriaFilter) customer.getFilter(filter)).getCriteriaTerm(), params);
    }

    @Test
    public void termsAreEvaluatedAgainstItems()
    {
        TermEvaluator evaluator = new TermEvaluator();
        Customer ann = new Customer("Ann", 50.0, new Date(1000));
        // Ann's credit of 50.0 exceeds the Integer 10 but not the Long 50, because > is strict, so
        // numbers of different classes are compared by value.
        assertEquals(true, evaluate(evaluator, ann, "richerThan", "min", 10));
        assertEquals(false, evaluate(evaluator, ann, "richerThan", "min", 50L));
        assertEquals(false, evaluate(evaluator, new Customer("it's", 50.0, null), "richerThan", "min", 10));
        assertEquals("a null side is false", false, evaluate(evaluator, new Customer("Bo", null, null), "richerThan", "min", 10));

        // (50 < 60 or 50 >= 100) and 1000 < 2000 is true. The next line makes both sides of the or
        // false, and the one after makes the date test 1000 < 500 false.
        assertEquals(true, evaluate(evaluator, ann, "either", "low", 60, "high", 100.0f, "day", new Date(2000)));
        assertEquals(false, evaluate(evaluator, ann, "either", "low", 10, "high", 100.0f, "day", new Date(2000)));
        assertEquals(false, evaluate(evaluator, ann, "either", "low", 60, "high", 100.0f, "day", new Date(500)));

        // _ matches one character and % any run. Matching is case sensitive until
        // setCaseSensitive(false), so a% fails against Ann only before that call.
        assertEquals(true, evaluate(evaluator, ann, "byName", "pattern", "A_n"));
        assertEquals(true, evaluate(evaluator, ann, "byName", "pattern", "%n"));
        assertEquals(false, evaluate(evaluator, ann, "byName", "pattern", "a%"));
        evaluator.setCaseSensitive(false);
        assertEquals(true, evaluate(evaluator, ann, "byName", "pattern", "a%"));
    }

    @Test
    public void constraintsNameWhatFails()
    {
        EntityUtilityFactory factory = new EntityUtilityFactory(null, new BuildContextImpl());
        Set<String> failed = new HashSet<String>();
        // Credit 0.0 passes credit >= 0 at its bound. validate returns whether all constraints
        // hold and adds the name of each failing constraint to the set.
        assertTrue(factory.getEntityUtility(customer).validate(new Customer("Ann", 0.0, null), failed, false));
        assertFalse(factory.getEntityUtility(customer).validate(new Customer("", -1.0, null), failed, false));
        assertEquals(new HashSet<String>(Arrays.asList("creditNotNegative", "named")), failed);

        failed.clear();
        // Only constraints whose expression uses a listed property are checked, so credit selects
        // creditNotNegative and leaves named out.
        assertFalse(factory.getEntityUtility(customer).validateRelevantToProperties(
                new Customer("", -1.0, null), Arrays.asList("credit"), failed, false));
        assertEquals(new HashSet<String>(Arrays.asList("creditNotNegative")), failed);
        // No constraint uses since, so the same invalid item passes. The set is not cleared first,
        // so only the return value is asserted.
        assertTrue(factory.getEntityUtility(customer).validateRelevantToProperties(
                new Customer("", -1.0, null), Arrays.asList("since"), failed, false));
    }
}
