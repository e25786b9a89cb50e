/*
 * Runs one command-line command against an in-process message broker. main registers a data
 * service and a model deployment service on the broker, starts it, points the deployment service
 * at a model directory and passes the command to run. The model commands list, deploy, undeploy
 * and ddl go straight to the deployment service. The item commands fill, count, create, get,
 * update and delete first look up the assembler of the named data destination. Text arguments
 * become typed values through convert for bean properties and guess for filter parameters, and
 * format turns an item back into one line of name=value pairs.
 */
package fiber.example;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.data.assemblers.FiberAssembler;
import fiber.data.services.ModelDeploymentService;
import fiber.gen.util.EntityHelper;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.security.LoginManager;
import flex.messaging.util.RedeployManager;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The example host: does the messaging server's part for the plug-in (a broker with the data
 * service and the model deployment service), runs one command and prints its result.
 *
 * Usage: Host MODEL_DIRECTORY COMMAND [ARG...]
 */
public class Host
{
    private final ModelDeploymentService deployService;
    private final DataService dataService;

    private Host(ModelDeploymentService deployService, DataService dataService)
    {
        this.deployService = deployService;
        this.dataService = dataService;
    }

    public static void main(String[] args)
    {
        // With fewer than a model directory and a command, the usage goes to stderr and the exit
        // status is 2, before any broker is built.
        if (args.length < 2)
        {
            System.err.println("Usage: Host MODEL_DIRECTORY COMMAND [ARG...]");
            System.exit(2);
        }
        // Lowers only the JDK logger named org.hibernate to SEVERE; every other logger keeps its
        // level.
        java.util.logging.Logger.getLogger("org.hibernate").setLevel(Level.SEVERE);

        // Both services are registered under the ids the deployment service defines as constants,
        // and the broker is started before initialize is called below.
        MessageBroker broker = new MessageBroker(false);
        broker.setLoginManager(new LoginManager());
        broker.setRedeployManager(new RedeployManager());
        DataService dataService = new DataService();
        dataService.setId(ModelDeploymentService.DATA_SERVICE);
        broker.addService(dataService);
        ModelDeploymentService deployService = new ModelDeploymentService();
        deployService.setId(ModelDeploymentService.SERVICE_NAME);
        broker.addService(deployService);
        broker.start();

        int status = 0;
        try
        {
            // Stored models deploy here, as the service starts.
            ConfigMap properties = new ConfigMap();
            properties.addProperty("model-persistence-directory", args[0]);
            deployService.initialize(ModelDeploymentService.SERVICE_NAME, properties);

            Host host = new Host(deployService, dataService);
            // Everything after the command goes to run as a sublist view of args, which is empty
            // when only two arguments were given.
            System.out.println(host.run(args[1], Arrays.asList(args).subList(2, args.length)));
        }
        catch (Exception e)
        {
            // An exception from initialize or run, including an index error when run finds an
            // argument missing, prints only the exception's message (the text "null" when it has
            // none) and sets status 1.
            System.err.println(e.getMessage());
            status = 1;
        }
        finally
        {
            // The broker is stopped whether the command succeeded or failed, before the process
            // exits with status.
            broker.stop();
        }
        System.exit(status);
    }

    /**
     * Model commands are tested first; every other command takes a destination name as
     * args.get(0). An unknown command is therefore reported only after the destination lookup and,
     * unless it is fill or count, after the item lookup, so a bad destination or identity is
     * reported instead of the command.
     */
    private String run(String command, List<String> args) throws Exception
    {
        if (command.equals("list"))
        {
            StringBuilder out = new StringBuilder();
            // Writes one line per model: its name, a colon and the toString of its destinations.
            // The trim drops the last newline, and no models gives an empty string.
            for (String model : deployService.list())
                out.append(model).append(": ").append(deployService.getDestinationManager().getDestinations(model)).append('\n');
            return out.toString().trim();
        }
        if (command.equals("deploy"))
        {
            // Arguments are MODEL FILE [MODE [redeploy]]; the file is read whole as UTF-8 FML
            // text.
            String fml = new String(Files.readAllBytes(Paths.get(args.get(1))), StandardCharsets.UTF_8);
            // MODE is the name of an enum constant and defaults to NONE; an unknown name throws
            // IllegalArgumentException from valueOf.
            ModelDeploymentService.DBUpdateMode mode = args.size() > 2
                    ? ModelDeploymentService.DBUpdateMode.valueOf(args.get(2)) : ModelDeploymentService.DBUpdateMode.NONE;
            // Redeploys only when the fourth argument is exactly "redeploy"; the model name is
            // passed untrimmed, although the message trims it.
            deployService.deploy(args.get(0), fml, args.size() > 3 && args.get(3).equals("redeploy"), mode);
            return "Deployed " + args.get(0).trim();
        }
        if (command.equals("undeploy"))
        {
            deployService.undeploy(args.get(0));
            return "Undeployed " + args.get(0).trim();
        }
        if (command.equals("ddl"))
        {
            // Arguments are MODEL [STYLE], and STYLE defaults to ALL. Two statements A and B give
            // "A;\nB;", and no statements give ";".
            ModelDeploymentService.DDLStyle style = args.size() > 1
                    ? ModelDeploymentService.DDLStyle.valueOf(args.get(1)) : ModelDeploymentService.DDLStyle.ALL;
            return String.join(";\n", deployService.getDDL(args.get(0), style)) + ";";
        }

        FiberAssembler assembler = getAssembler(args.get(0));
        List<String> rest = args.subList(1, args.size());
        if (command.equals("fill"))
        {
            StringBuilder out = new StringBuilder();
            // Arguments are DESTINATION FILTER [ARG...], turned into parameters by fillParameters,
            // and each returned item is formatted on its own line.
            for (Object item : assembler.fill(fillParameters(rest), null))
                out.append(format(assembler.getEntity(), item)).append('\n');
            return out.toString().trim();
        }
        if (command.equals("count"))
            return String.valueOf(assembler.count(fillParameters(rest)));

        // create, get, update and delete take NAME=VALUE pairs; pairs throws on any argument
        // without a name before its '='.
        Map<String, String> values = pairs(rest);
        Collection<String> idNames = EntityHelper.getPrimitiveIdentityPropertiesClosure(
                assembler.getEntity(), assembler.getModel(), true).keySet();
        if (command.equals("create"))
        {
            // The item class is loaded by its generated qualified name through the context class
            // loader and built with its no-argument constructor. Every pair, id properties
            // included, is set on it because the ids have not yet been taken out of values.
            Object item = Thread.currentThread().getContextClassLoader().loadClass(
                    deployService.getEntityGenerator().getQualifiedName(assembler.getModel(), assembler.getEntity()))
                    .getDeclaredConstructor().newInstance();
            setProperties(assembler, item, values);
            assembler.createItem(item);
            return format(assembler.getEntity(), item);
        }

        // Moves the id names out of values, so values keeps only the properties to change, and a
        // missing id leaves null in identity. Example: id=7 name=Bob with id name "id" gives
        // identity {id="7"}, still text, and values {name="Bob"}.
        Map<String, Object> identity = new HashMap<String, Object>();
        for (String idName : idNames)
            identity.put(idName, values.remove(idName));
        Object item = assembler.getItem(identity, null);
        // A missing item is an error for get, update and delete alike.
        if (item == null)
            throw new IllegalArgumentException("No item of " + args.get(0) + " with identity " + identity);
        if (command.equals("get"))
            return format(assembler.getEntity(), item);
        if (command.equals("update"))
        {
            // A second lookup with the same identity is passed as the previous state, and the
            // names left in values are passed as the changed properties.
            Object previous = assembler.getItem(identity, null);
            setProperties(assembler, item, values);
            assembler.updateItem(item, previous, new ArrayList<String>(values.keySet()));
            return format(assembler.getEntity(), item);
        }
        if (command.equals("delete"))
        {
            assembler.deleteItem(item);
            return "Deleted " + identity;
        }
        throw new IllegalArgumentException("Unknown command: " + command);
    }

    private FiberAssembler getAssembler(String destinationName)
    {
        // The name is a data service destination id; setProperties builds it as the model name, a
        // dot and the entity name. A destination that is not a DataDestination, or whose factory
        // gives something other than a FiberAssembler, fails with ClassCastException.
        DataDestination destination = (DataDestination) dataService.getDestination(destinationName);
        if (destination == null)
            throw new IllegalArgumentException("Unknown destination: " + destinationName);
        return (FiberAssembler) destination.getFactoryInstance().lookup();
    }

    /**
     * FILTER ARG...: arguments that are all name=value make one map, others go one by one.
     */
    private static List<Object> fillParameters(List<String> args)
    {
        // The first argument is the filter name. Examples: byName name=Bob age=3 gives ["byName",
        // {name="Bob", age=3}]; byAge 3 x gives ["byAge", 3, "x"]; the filter alone gives
        // ["byAge"]; no arguments give an empty list.
        List<Object> parameters = new ArrayList<Object>();
        if (args.isEmpty())
            return parameters;
        parameters.add(args.get(0));
        List<String> rest = args.subList(1, args.size());
        // named starts false when only the filter is given, so no empty map is added. One argument
        // without a name before '=', such as "x" or "=x", makes all of them positional, and "a=b"
        // then stays the text "a=b".
        boolean named = !rest.isEmpty();
        for (String arg : rest)
            named &= arg.indexOf('=') > 0;
        if (named)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, String> pair : pairs(rest).entrySet())
                map.put(pair.getKey(), guess(pair.getValue()));
            parameters.add(map);
        }
        else
        {
            for (String arg : rest)
                parameters.add(guess(arg));
        }
        return parameters;
    }

    private static Map<String, String> pairs(List<String> args)
    {
        Map<String, String> pairs = new HashMap<String, String>();
        for (String arg : args)
        {
            // Splits at the first '=': "a=b=c" gives a to "b=c", "a=" gives a to the empty string,
            // and "=x" or "x" is rejected. When a name repeats, its last value is kept.
            int eq = arg.indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("Expected NAME=VALUE: " + arg);
            pairs.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return pairs;
    }

    /**
     * A filter argument has no bean property to take its type from: whole numbers, decimals,
     * booleans and yyyy-MM-dd dates are converted, anything else stays text.
     */
    private static Object guess(String value)
    {
        // The order matters. Nine digits always fit an int, so "42" becomes an Integer; longer
        // digit runs become a Long, and one beyond the long range throws NumberFormatException.
        if (value.matches("-?\\d{1,9}"))
            return Integer.valueOf(value);
        if (value.matches("-?\\d+"))
            return Long.valueOf(value);
        // Needs digits after the point: "1.25" and "-.5" become Double, while "1." stays text.
        // Only lowercase true and false become Boolean.
        if (value.matches("-?\\d*\\.\\d+"))
            return Double.valueOf(value);
        if (value.equals("true") || value.equals("false"))
            return Boolean.valueOf(value);
        // Only the digit shape is checked here; parsing with the yyyy-MM-dd pattern is left to
        // convert.
        if (value.matches("\\d{4}-\\d{2}-\\d{2}"))
            return convert(value, java.util.Date.class);
        return value;
    }

    /**
     * Converts text to a property's type, primitive or boxed. Any other type, String included,
     * gets the text unchanged. Boolean never fails and gives true only for "true" in any case.
     * Parse failures become IllegalArgumentException, for example "Not a Integer: abc".
     */
    private static Object convert(String value, Class<?> type)
    {
        try
        {
            if (type == Integer.class || type == int.class)
                return Integer.valueOf(value);
            if (type == Long.class || type == long.class)
                return Long.valueOf(value);
            if (type == Float.class || type == float.class)
                return Float.valueOf(value);
            if (type == Double.class || type == double.class)
                return Double.valueOf(value);
            if (type == Boolean.class || type == boolean.class)
                return Boolean.valueOf(value);
            if (type == java.util.Date.class)
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            if (type == byte[].class)
                return value.getBytes(StandardCharsets.UTF_8);
            return value;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + value);
        }
    }

    /**
     * Sets the item's properties from text; an entity-typed property takes the id of the target.
     */
    private void setProperties(FiberAssembler assembler, Object item, Map<String, String> values) throws Exception
    {
        Entity entity = assembler.getEntity();
        for (Map.Entry<String, String> pair : values.entrySet())
        {
            // The bean descriptor is looked up first, so a name with no bean property fails even
            // when it is an association.
            PropertyDescriptor descriptor = descriptor(item, pair.getKey());
            Object value;
            DataProperty property = findProperty(entity, pair.getKey());
            // The target is found by its first id property name with the raw text, through the
            // destination named after the model and the target entity. For example owner=3 on
            // model M with target Person whose id is pid looks up {pid="3"} in M.Person.
            if (property != null && property.getType().isPersistentEntity())
            {
                Entity target = (Entity) property.getType();
                FiberAssembler targetAssembler = getAssembler(assembler.getModel().getName() + "." + target.getName());
                Map<String, Object> identity = new HashMap<String, Object>();
                identity.put(target.getIdProperties().iterator().next().getName(), pair.getValue());
                value = targetAssembler.getItem(identity, null);
                if (value == null)
                    throw new IllegalArgumentException("No item of " + target.getName() + " with identity " + identity);
            }
            else
            {
                value = convert(pair.getValue(), descriptor.getPropertyType());
            }
            descriptor.getWriteMethod().invoke(item, value);
        }
    }

    private static DataProperty findProperty(Entity entity, String name)
    {
        for (DataProperty property : entity.getDataProperties())
            if (property.getName().equals(name))
                return property;
        return null;
    }

    /**
     * Searches the bean properties that Introspector finds on the item's runtime class and throws
     * when none has the name.
     */
    private static PropertyDescriptor descriptor(Object item, String name) throws Exception
    {
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(item.getClass()).getPropertyDescriptors())
            if (descriptor.getName().equals(name))
                return descriptor;
        throw new IllegalArgumentException("No property " + name + " in " + item.getClass().getName());
    }

    /**
     * The item's base-typed properties as name=value.
     */
    private static String format(Entity entity, Object item) throws Exception
    {
        // Example output: "id=7 name=Bob". Properties whose leaf type is a persistent entity, both
        // single references and collections, are skipped, and the order follows getDataProperties.
        // A null value prints as "null".
        StringBuilder out = new StringBuilder();
        for (DataProperty property : entity.getDataProperties())
        {
            if (property.getType().getLeafType().isPersistentEntity())
                continue;
            Object value = descriptor(item, property.getName()).getReadMethod().invoke(item);
            out.append(out.length() > 0 ? " " : "").append(property.getName()).append('=').append(value);
        }
        return out.toString();
    }
}
