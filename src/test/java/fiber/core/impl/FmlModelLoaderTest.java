/*
 * Exercises the FML loader and resolver end to end. load reads FML text into a Model with a fresh
 * BuildContextImpl whose messages go into a StringWriter. resolves applies one text replacement to
 * SAMPLE, registers ServerAnnotationValidator and resolves, so each negative case changes a single
 * spot of a sample that otherwise resolves. The tests check the resolved model, the term parser's
 * output, and the errors for bad text, bad references, defaults that do not fit and page sizes.
 */
package fiber.core.impl;

import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.QueryFilter;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.tools.annotations.ServerAnnotationValidator;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import static fiber.core.api.entity.DataProperty.AssociationCardinality.MANY_TO_ONE;
import static fiber.core.api.entity.DataProperty.AssociationCardinality.ONE_TO_MANY;
import static fiber.core.impl.term.TermParser.parseExpression;
import static fiber.core.impl.term.TermParser.parseLiteral;
import static org.junit.Assert.*;

/**
 * Tests reading FML, resolving the model and the expression language.
 */
public class FmlModelLoaderTest
{
    /** The model-level DMS page-size is not checked by the validator. */
    private static final String SAMPLE = "<model><annotation name='DMS'><item name='page-size'>x</item></annotation>"
        + "<entity name='Customer' persistent='true'>"
        + "<id name='id' type='integer' generated='true'/>"
        + "<property name='name' type='string' length='40' required='true'/>"
        + "<property name='credit' type='double' default='100.0'/>"
        + "<property name='orders' type='Order[]' mappedBy='customer'/>"
        + "<filter name='byName' criteria='name like :pattern' order='name'/>"
        + "<filter name='richerThan' criteria='credit &gt; :min and not (name == &quot;x&quot;)' order='credit desc, name'/>"
        + "<filter name='withCredit' query='from Customer c where c.credit = ?'/>"
        + "<constraint name='creditNotNegative' expression='credit &gt;= 0'/></entity>"
        + "<entity name='Order' persistent='true'><id name='id' type='long'/>"
        + "<property name='customer' type='Customer'/><property name='note' type='java.net.URL'/>"
        + "<filter name='getAll'><annotation name='DMS'><item name='paged'>no</item></annotation></filter>"
        + "</entity></model>";

    /**
     * Both fields are replaced by every load, so checks after a load or resolves see only that
     * load's context and messages.
     */
    private BuildContextImpl context;

    private StringWriter messages;

    private Model load(String fml)
    {
        messages = new StringWriter();
        context = new BuildContextImpl(messages, 2);
        return new FmlModelPersistenceFactory().newModelLoader()
            .loadModel(new BufferedReader(new StringReader(fml)), new LocationImpl("test"), context);
    }

    /** Loads the sample with one replacement and resolves it with the server validator. */
    private boolean resolves(String from, String to)
    {
        // A replacement that finds nothing would test the unchanged sample, so the test fails at
        // once instead.
        assertTrue(from, SAMPLE.contains(from));
        Model model = load(SAMPLE.replace(from, to));
        // Registered before resolve so that the page-size check runs during resolution.
        model.registerAnnotationValidator(new ServerAnnotationValidator());
        boolean resolved = model.resolve(context);
        // The boolean from resolve must agree with whether any error was reported.
        assertEquals(resolved, context.getErrorCount() == 0);
        return resolved;
    }

    private static DataProperty property(Entity entity, String name)
    {
        // get throws NoSuchElementException when the entity has no property of that name, which
        // fails the test.
        return entity.getDataProperties().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test
    public void sampleResolves()
    {
        Model model = load(SAMPLE);
        assertTrue(messages.toString(), model.resolve(context));
        // Clearing the returned collection and still finding two entities checks that the
        // collection is not the model's own set.
        model.getPersistentEntities().clear();
        assertEquals(2, model.getPersistentEntities().size());
        Entity customer = model.getEntity("Customer");
        Entity order = model.getEntity("Order");
        assertNull(model.getAnnotationGroup("none"));
        // Data properties keep declaration order, with the id first.
        assertEquals(List.of("id", "name", "credit", "orders"),
            customer.getDataProperties().stream().map(DataProperty::getName).toList());
        // orders is Customer's only association property; id, name and credit are not.
        assertEquals(List.of(property(customer, "orders")), List.copyOf(customer.getAssociationProperties()));

        DataProperty orders = property(customer, "orders");
        assertTrue(orders.getType().isCollectionType());
        assertSame(order, orders.getType().getLeafType());
        // The type keeps its written form Order[] while its leaf type resolves to the Order
        // entity.
        assertEquals("Order[]", orders.getType().getExpression());
        assertEquals(ONE_TO_MANY, orders.getAssociationCardinality());
        // mappedBy='customer' links the one-to-many side to Order's customer property, which is in
        // turn many-to-one.
        assertSame(property(order, "customer"), orders.getMappedByProperty());
        assertSame(customer, property(order, "customer").getType());
        assertEquals(MANY_TO_ONE, property(order, "customer").getAssociationCardinality());
        assertEquals(100.0, ((DoubleLiteral) property(customer, "credit").getDefaultValueTerm()).getValue(), 0);
        // A Java class name that is not a model type resolves to an opaque type that keeps the
        // name.
        assertEquals("java.net.URL", ((OpaqueTypeImpl) property(order, "note").getType()).getExpression());

        CriteriaFilter richer = (CriteriaFilter) customer.getFilter("richerThan");
        assertEquals(List.of("min"), richer.getSignature().getParameterNames());
        // Resolved criteria print with every operation in parentheses, so the string shows the
        // tree: and joins the comparison and the not.
        assertEquals("((credit > :min) and (not (name == \"x\")))", richer.getCriteriaTerm().toString());
        // An order term without a direction is ascending.
        assertEquals("[credit desc, name asc]", richer.getOrderTerms().toString());
        QueryFilter withCredit = (QueryFilter) customer.getFilter("withCredit");
        assertEquals("from Customer c where c.credit = ?", withCredit.getQuery());
        // The positional ? in a query filter adds no parameter, so the arity is 0.
        assertEquals(0, withCredit.getSignature().getArity());
        assertNull(((CriteriaFilter) customer.getFilter("getAll")).getCriteriaTerm());
        // Customer declares three filters but has four: a getAll with no criteria is added, the
        // one checked above. Order declares its own getAll, so it has one filter, which keeps its
        // annotation.
        assertEquals(4, customer.getFilters().size());
        assertEquals("no", order.getFilter("getAll").getAnnotationItem("DMS", "paged"));
        assertEquals(1, order.getFilters().size());
        assertNull(customer.getFilter("nope"));
    }

    @Test
    public void expressions() throws Exception
    {
        // Binding from tightest: comparison, not, and, or; the second case shows not taking only
        // a, not a and b.
        assertEquals("(a or (b and (not (c == 1))))", parseExpression("a or b and not c == 1").toString());
        assertEquals("((not a) and b)", parseExpression("not a and b").toString());
        assertEquals(12, ((IntegerLiteral) parseLiteral("12")).getValue());
        assertEquals(-12L, ((LongLiteral) parseLiteral("-12L")).getValue());
        assertEquals(1.5, ((DoubleLiteral) parseLiteral("1.5")).getValue(), 0);
        assertEquals(1.5f, ((FloatLiteral) parseLiteral("1.5f")).getValue(), 0);
        // The FML literal "a\"b\\" unescapes to a"b\: a backslash escapes a quote or another
        // backslash.
        assertEquals("a\"b\\", ((StringLiteral) parseLiteral("\"a\\\"b\\\\\"")).getValue());
        assertEquals('c', ((CharacterLiteral) parseLiteral("'c'")).getValue());
        assertFalse(((BooleanLiteral) parseLiteral("false")).getValue());

        // Parameters are listed by first appearance with repeats dropped, b then a, though :b
        // occurs twice; &lt; is the XML escape of <.
        Model model = load(SAMPLE.replace("name like :pattern", ":b == name or (:a &lt; id and name != :b)"));
        assertTrue(messages.toString(), model.resolve(context));
        assertEquals(List.of("b", "a"),
            model.getEntity("Customer").getFilter("byName").getSignature().getParameterNames());
    }

    @Test
    public void loaderRejectsBadText()
    {
        // Each text fails in loading itself: not XML, a root other than model, an unknown element,
        // an unknown attribute, an entity with no name, and a filter with both criteria and query.
        for (String fml : new String[] {"not xml", "<fml/>",
            "<model><entity name='A'><bogus/></entity></model>", "<model><entity name='A' size='1'/></model>",
            "<model><entity><id name='i' type='long'/></entity></model>",
            "<model><entity name='A'><filter name='f' criteria='true' query='from A'/></entity></model>"})
        {
            // load returns null on failure, and the error must also have been reported.
            assertNull(fml, load(fml));
            assertTrue(fml, context.getErrorCount() > 0);
        }
    }

    @Test
    public void resolveReportsErrors()
    {
        // Each replacement breaks one rule of resolution: an unknown property in criteria, in
        // order and in mappedBy, an unknown cardinality, unparsable criteria, a constraint that
        // does not resolve, and two filters of Customer both named byName.
        assertFalse(resolves("name like :pattern", "nam like :pattern"));
        assertTrue(messages.toString(), messages.toString().contains("Entity Customer, filter byName: unknown property 'nam'"));
        assertFalse(resolves("order='name'", "order='nam'"));
        assertFalse(resolves("mappedBy='customer'", "mappedBy='client'"));
        assertFalse(resolves("type='Customer'/>", "type='Customer' cardinality='some'/>"));
        assertFalse(resolves("name like :pattern", "name like like"));
        assertFalse(resolves("credit &gt;= 0", "credit &gt;= 0 == 1"));
        assertFalse(resolves("name='withCredit'", "name='byName'"));
    }

    @Test
    public void defaultsMustFit()
    {
        // A long default fits a double property, and a character fits a string; a string in a
        // double, an integer in a string, a long in an integer and a decimal in a long do not.
        assertTrue(resolves("default='100.0'", "default='100L'"));
        assertFalse(resolves("default='100.0'", "default='\"100\"'"));
        assertFalse(resolves("type='string' length='40'", "type='string' default='1' length='40'"));
        assertTrue(resolves("type='string' length='40'", "type='string' default=\"'c'\" length='40'"));
        assertFalse(resolves("type='double' default='100.0'", "type='integer' default='1L'"));
        assertFalse(resolves("type='double' default='100.0'", "type='long' default='1.5'"));
    }

    @Test
    public void pageSizeMustBeAWholeNumberAboveZero()
    {
        // This id element occurs only in Order, so the inserted annotation lands on the Order
        // entity.
        String plain = "<id name='id' type='long'/>";
        String sized = "<annotation name='DMS'><item name='page-size'>10</item></annotation>";
        assertTrue(resolves(plain, sized + plain));
        // A page size that is not a number fails resolution.
        assertFalse(resolves(plain, sized.replace(">10<", ">ten<") + plain));
        // 0 is not above 0; here the annotation sits on Order's customer property, which the
        // validator checks as well.
        assertFalse(resolves("type='Customer'/>", "type='Customer'>" + sized.replace(">10<", ">0<") + "</property>"));
    }
}
