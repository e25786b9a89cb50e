/*
 * Drives ModelDeploymentService end to end on the host from DeployTestBase: deploying models into
 * started destinations and the model store, undeploying them, replacing a deployed model,
 * restoring stored models after a restart, producing DDL, and turning each failure into a numbered
 * FiberException. The local expect helper runs a call and checks the exception's number and a
 * fragment of its message. Several tests also assert that a failed deploy leaves neither a listed
 * model nor a destination behind.
 */
package fiber.data.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fiber.data.DeployTestBase;
import fiber.data.services.ModelDeploymentService.DBUpdateMode;
import fiber.data.services.ModelDeploymentService.DDLStyle;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Deploy, list, DDL and undeploy of models, and their error texts.
 */
public class ModelDeploymentServiceTest extends DeployTestBase
{
    @Test
    public void deployCreatesStartedDestinationsThatUndeployRemoves() throws Exception
    {
        // The name is given with surrounding spaces and comes back as "crm" in list and in
        // destination names.
        service.deploy(" crm ", CRM, false, DBUpdateMode.RECREATE);

        assertEquals(Arrays.asList("crm"), service.list());
        // Each entity gets one destination named model.entity.
        assertEquals(new HashSet<String>(Arrays.asList("crm.Customer", "crm.Order")),
                service.getDestinationManager().getDestinations("crm"));
        assertTrue(dataService.getDestination("crm.Customer").isStarted());
        assertTrue(assembler("crm.Order").isStarted());
        assertTrue(service.getModelStore().modelExists("crm"));

        service.undeploy("crm");
        assertTrue(service.list().isEmpty());
        assertNull(dataService.getDestination("crm.Customer"));
        assertFalse(service.getModelStore().modelExists("crm"));
    }

    @Test
    public void storedModelsDeployAtStartAndKeepTheirData() throws Exception
    {
        // Swaps the in-memory URL for an H2 file database in the temporary folder, without
        // DB_CLOSE_DELAY, and appends the entities before the closing tag, since model("") holds
        // none; the data then outlives the first broker.
        String fml = model("").replace(";DB_CLOSE_DELAY=-1", "")
                .replace("jdbc:h2:mem:", "jdbc:h2:" + folder.getRoot().getPath() + "/")
                .replace("</model>", CUSTOMER + ORDER + "</model>");
        service.deploy("crm", fml, false, DBUpdateMode.RECREATE);
        assembler("crm.Customer").createItem(newItem("crm.Customer", "name", "Ann"));

        // The new broker works over the same model directory, so the stored crm model deploys
        // again and the row written above is still counted.
        service = startService();

        assertEquals(Arrays.asList("crm"), service.list());
        assertEquals(1, assembler("crm.Customer").count(null));
    }

    @Test
    public void ddlComesInThreeStyles() throws Exception
    {
        // NONE leaves the database alone, and getDDL still yields statements for every style.
        service.deploy("crm", CRM, false, DBUpdateMode.NONE);

        String[] create = service.getDDL("crm", DDLStyle.CREATE);
        String[] drop = service.getDDL("crm", DDLStyle.DROP);
        String[] all = service.getDDL("crm", DDLStyle.ALL);
        assertTrue(String.join(";", create).contains("create table CRM_ORDER"));
        assertTrue(String.join(";", drop).contains("drop table CRM_ORDER"));
        // ALL must equal the drop statements followed by the create statements, each in the same
        // order.
        String[] both = Arrays.copyOf(drop, drop.length + create.length);
        System.arraycopy(create, 0, both, drop.length, create.length);
        assertArrayEquals(both, all);
    }

    @Test
    public void redeployReplacesTheModel() throws Exception
    {
        service.deploy("crm", CRM, false, DBUpdateMode.RECREATE);
        // A second deploy with the replace flag false fails; with true, as below, the old model
        // gives way.
        expect(50300, "Model crm is already deployed.", () -> service.deploy("crm", CRM, false, DBUpdateMode.NONE));

        // The replacement has only Customer, so crm.Order is removed along with the old model.
        service.deploy("crm", model("", entity("Customer", "<id name=\"id\" type=\"integer\"/>")), true, DBUpdateMode.RECREATE);
        assertEquals(new HashSet<String>(Arrays.asList("crm.Customer")),
                service.getDestinationManager().getDestinations("crm"));
        assertNull(dataService.getDestination("crm.Order"));
    }

    @Test
    public void aNameWithASlashNamesOneModel() throws Exception
    {
        // The sales subdirectory is made first so "sales/orders" can be stored beneath it; its
        // destinations use dots, as in sales.orders.Customer.
        new File(modelDirectory, "sales").mkdir();
        service.deploy("sales/orders", CRM, false, DBUpdateMode.RECREATE);
        expect(50300, "Model sales/orders is already deployed.",
                () -> service.deploy("sales/orders", CRM, false, DBUpdateMode.NONE));
        assertTrue(dataService.getDestination("sales.orders.Customer").isStarted());
        assertTrue(service.getDDL("sales/orders", DDLStyle.CREATE).length > 0);

        service.undeploy("sales/orders");
        assertNull(dataService.getDestination("sales.orders.Customer"));
        assertFalse(service.getModelStore().modelExists("sales/orders"));
    }

    @Test
    public void errorsCarryTheirBundleText()
    {
        // A name of only spaces counts as empty; empty text and truncated XML fail with their own
        // numbers, and none of these failures leaves a model listed.
        expect(50309, "The model name must not be empty.", () -> service.deploy(" ", CRM, false, DBUpdateMode.NONE));
        expect(50305, "Model nothing is not deployed, so it cannot be undeployed.", () -> service.undeploy("nothing"));
        expect(50306, "Model nothing is not deployed, so it has no DDL.", () -> service.getDDL("nothing", DDLStyle.ALL));
        expect(50301, "Unable to load model empty: ", () -> service.deploy("empty", "", false, DBUpdateMode.NONE));
        expect(50302, "1 error(s) reading model broken:", () -> service.deploy("broken", "<model><entity", false, DBUpdateMode.NONE));
        assertTrue(service.list().isEmpty());
    }

    @Test
    public void invalidModelsAreRefusedWithTheirErrors()
    {
        // The filter criteria name a property the entity lacks; the error text must mention it.
        String unknownProperty = model("", entity("Customer", "<id name=\"id\" type=\"integer\"/>"
                + "<filter name=\"byName\" criteria=\"nam == :n\"/>"));
        expect(50303, "nam", () -> service.deploy("bad", unknownProperty, false, DBUpdateMode.NONE));

        String pageSize = model("", entity("Customer", "<annotation name=\"DMS\"><item name=\"page-size\">0</item>"
                + "</annotation><id name=\"id\" type=\"integer\"/>"));
        expect(50303, "page-size", () -> service.deploy("bad", pageSize, false, DBUpdateMode.NONE));

        // A Java type as property type passes model reading but fails when destinations are
        // created.
        String opaque = model("", entity("Customer", "<id name=\"id\" type=\"integer\"/>"
                + "<property name=\"place\" type=\"java.awt.Point\"/>"));
        expect(50304, "Unable to create the destinations of model bad: Opaque types not supported.",
                () -> service.deploy("bad", opaque, false, DBUpdateMode.NONE));
        assertTrue(service.list().isEmpty());
        assertNull(dataService.getDestination("bad.Customer"));
    }

    @Test
    public void failingConnectionWithoutDialectGivesNoDialectError()
    {
        // Removes the dialect item and points the URL at a scheme no driver accepts, so the deploy
        // has neither a dialect nor a working connection.
        String fml = model("", CUSTOMER, ORDER).replaceAll("<item name=\"hibernate.dialect\">[^<]*</item>", "")
                .replace("jdbc:h2:mem:", "jdbc:nothing:");
        expect(50313, "Unable to deploy model crm, which has no DMS hibernate.dialect item: ",
                () -> service.deploy("crm", fml, false, DBUpdateMode.NONE));
        assertNull(dataService.getDestination("crm.Customer"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call deploy,
     * undeploy and getDDL directly.
     */
    interface Call
    {
        void run() throws Exception;
    }

    private static void expect(int number, String text, Call call)
    {
        try
        {
            call.run();
            fail("expected error " + number);
        }
        catch (Exception e)
        {
            // The cast assumes a FiberException, so any other exception fails the test here;
            // fail's AssertionError is an Error, not an Exception, and passes this catch.
            assertEquals(number, ((fiber.data.FiberException) e).getNumber());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
