/*
 * Runs a host for each test: a message broker holding a DataService and a ModelDeploymentService,
 * with the deploy service storing models in a new temporary directory, and every broker started is
 * stopped after the test. Subclasses build model XML with model and entity, deploy it through
 * service, then reach the assembler behind a destination and make beans of the generated entity
 * classes by reflection. Calling startService again mid-test acts as a restart: earlier brokers
 * stop, and the new service reads models from the same directory. The fields dataService and
 * service always refer to the most recent broker's services.
 */
package fiber.data;

import fiber.data.assemblers.FiberAssembler;
import fiber.data.services.ModelDeploymentService;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.security.LoginManager;
import flex.messaging.util.RedeployManager;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Joins the plug-in as a host does: a MessageBroker with the stand-in DataService and the
 * ModelDeploymentService, with a model store in a temporary folder.
 */
public abstract class DeployTestBase
{
    /**
     * Shared by every test in the run; each model call increments it first, so successive models
     * get database names db1, db2 and so on and never share an in-memory database.
     */
    private static int databases;

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so stored models never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File modelDirectory;
    /**
     * Holds every broker started during the test, including ones a later startService replaced, so
     * stopHost can reach each of them.
     */
    protected List<MessageBroker> brokers = new ArrayList<MessageBroker>();
    protected DataService dataService;
    protected ModelDeploymentService service;

    @Before
    public void startHost() throws Exception
    {
        // The directory is created before startService so it already exists when the deploy
        // service is initialized with its path.
        modelDirectory = folder.newFolder("models");
        service = startService();
    }

    @After
    public void stopHost()
    {
        // Stops each listed broker, including those startService already stopped when it started a
        // replacement.
        for (MessageBroker broker : brokers)
            broker.stop();
    }

    /**
     * Starts a new broker and services over the model directory; stored models deploy.
     */
    protected ModelDeploymentService startService()
    {
        // Stopping the earlier brokers first leaves only the new broker running.
        for (MessageBroker broker : brokers)
            broker.stop();
        MessageBroker broker = new MessageBroker(false);
        brokers.add(broker);
        broker.setLoginManager(new LoginManager());
        broker.setRedeployManager(new RedeployManager());
        // The data service takes the id ModelDeploymentService.DATA_SERVICE; the destinations a
        // deploy creates are then found on this instance, which assembler and the tests query.
        dataService = new DataService();
        dataService.setId(ModelDeploymentService.DATA_SERVICE);
        broker.addService(dataService);
        ModelDeploymentService deployService = new ModelDeploymentService();
        deployService.setId(ModelDeploymentService.SERVICE_NAME);
        broker.addService(deployService);
        broker.start();
        // Initialization comes after broker.start and receives the model directory; per this
        // method's doc comment, models already stored there deploy at this point, which is what a
        // second call relies on to restore them.
        ConfigMap properties = new ConfigMap();
        properties.addProperty("model-persistence-directory", modelDirectory.getPath());
        deployService.initialize(ModelDeploymentService.SERVICE_NAME, properties);
        return deployService;
    }

    /**
     * A model over a new in-memory H2 database.
     */
    protected static String model(String modelItems, String... entities)
    {
        // Builds one DMS annotation with the H2 dialect, driver and a URL ending in the next
        // counter value, then the caller's items inside it, then the entities after it; on the
        // third call, for example, the URL is jdbc:h2:mem:db3;DB_CLOSE_DELAY=-1, and that H2
        // option keeps the in-memory database alive after its last connection closes.
        StringBuilder fml = new StringBuilder("<model><annotation name=\"DMS\">")
            .append("<item name=\"hibernate.dialect\">org.hibernate.dialect.H2Dialect</item>")
            .append("<item name=\"hibernate.connection.driver_class\">org.h2.Driver</item>")
            .append("<item name=\"hibernate.connection.url\">jdbc:h2:mem:db").append(++databases)
            .append(";DB_CLOSE_DELAY=-1</item>").append(modelItems).append("</annotation>");
        for (String entity : entities)
            fml.append(entity);
        return fml.append("</model>").toString();
    }

    /**
     * A persistent entity that ModelUtil keeps.
     */
    protected static String entity(String name, String body)
    {
        // The body is inserted unchanged after the persistent flag and the ServerProperties
        // annotation.
        return "<entity name=\"" + name + "\" persistent=\"true\"><annotation name=\"ServerProperties\">"
            + "<item name=\"ServerType\">LCDS</item></annotation>" + body + "</entity>";
    }

    /**
     * Customer covers the mapping features the tests check: a generated id, a length-limited
     * unique required name, a credit default, a date, a version, a mappedBy collection, filters
     * with named, positional and HQL parameters, and two constraints; &gt;, &lt; and &quot; encode
     * operators inside XML attributes.
     */
    protected static final String CUSTOMER = entity("Customer",
            "<id name=\"id\" type=\"integer\" generated=\"true\"/>"
            + "<property name=\"name\" type=\"string\" length=\"40\" required=\"true\" unique=\"true\"/>"
            + "<property name=\"credit\" type=\"double\" default=\"100.0\"/>"
            + "<property name=\"since\" type=\"date\"/>"
            + "<property name=\"version\" type=\"integer\" version=\"true\"/>"
            + "<property name=\"orders\" type=\"Order[]\" mappedBy=\"customer\"/>"
            + "<filter name=\"byName\" criteria=\"name like :pattern\" order=\"name\">"
            + "<annotation name=\"DMS\"><item name=\"auto-refresh-fill\">false</item>"
            + "<item name=\"page-queries-from-database\">false</item></annotation></filter>"
            + "<filter name=\"richerThan\" criteria=\"credit &gt; :min and not (name == &quot;x&quot;)\" order=\"credit desc, name\"/>"
            + "<filter name=\"between\" criteria=\"credit &gt;= :low and credit &lt;= :high\"/>"
            + "<filter name=\"withCredit\" query=\"from Customer c where c.credit = ?\"/>"
            + "<constraint name=\"creditNotNegative\" expression=\"credit &gt;= 0\"/>"
            + "<constraint name=\"nameNotX\" expression=\"name != &quot;x&quot;\"/>");

    /**
     * Order maps to table CRM_ORDER with dynamic sizing, and its required customer property is the
     * side that Customer.orders names in mappedBy.
     */
    protected static final String ORDER = entity("Order",
            "<annotation name=\"DMS\"><item name=\"Table\">CRM_ORDER</item><item name=\"dynamic-sizing\">true</item></annotation>"
            + "<id name=\"id\" type=\"integer\" generated=\"true\"/>"
            + "<property name=\"item\" type=\"string\" required=\"true\"/>"
            + "<property name=\"customer\" type=\"Customer\" required=\"true\"/>");

    /**
     * Built once when the class is initialized, so every deploy of CRM during the run uses the
     * same database name, unlike model calls made inside a test.
     */
    protected static final String CRM = model("", CUSTOMER, ORDER);

    protected FiberAssembler assembler(String destination)
    {
        // A destination that does not exist gives a NullPointerException here rather than null,
        // and a factory instance of another type fails the cast.
        return (FiberAssembler) ((DataDestination) dataService.getDestination(destination)).getFactoryInstance().lookup();
    }

    /**
     * A new bean of the destination's entity with the given property values.
     */
    protected Object newItem(String destination, Object... namesAndValues) throws Exception
    {
        FiberAssembler assembler = assembler(destination);
        // The class name comes from the deploy service's entity generator for the assembler's
        // model and entity; it is loaded through the context class loader and built with its
        // no-argument constructor.
        Object item = Thread.currentThread().getContextClassLoader().loadClass(service.getEntityGenerator()
                .getQualifiedName(assembler.getModel(), assembler.getEntity())).getDeclaredConstructor().newInstance();
        // Arguments alternate name and value, so newItem(d, "name", "Ann", "credit", 50.0) sets
        // two properties; an odd count runs past the end of the array on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2)
            set(item, (String) namesAndValues[i], namesAndValues[i + 1]);
        return item;
    }

    protected static void set(Object item, String name, Object value) throws Exception
    {
        // A property without a setter has a null write method, which fails here with a
        // NullPointerException.
        descriptor(item, name).getWriteMethod().invoke(item, value);
    }

    protected static Object get(Object item, String name) throws Exception
    {
        return descriptor(item, name).getReadMethod().invoke(item);
    }

    private static PropertyDescriptor descriptor(Object item, String name) throws Exception
    {
        // Searches the JavaBeans descriptors by exact name; an unknown name ends in an
        // IllegalArgumentException carrying that name.
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(item.getClass()).getPropertyDescriptors())
            if (descriptor.getName().equals(name))
                return descriptor;
        throw new IllegalArgumentException(name);
    }
}
