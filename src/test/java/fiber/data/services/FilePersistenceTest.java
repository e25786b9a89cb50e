/*
 * Tests FilePersistence on its own, without a broker: saving, loading, listing and removing
 * models, the rule that a save without overwrite keeps an existing model, and refusal of names
 * that resolve outside the store directory. Each test builds a store on a path inside a temporary
 * folder.
 */
package fiber.data.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the file model store.
 */
public class FilePersistenceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesLoadsListsAndRemovesModels() throws Exception
    {
        // The models subdirectory is not created beforehand, yet the saves below succeed.
        FilePersistence store = new FilePersistence(new File(folder.getRoot(), "models").getPath());
        store.save("crm", "<model/>", false);
        store.save("hr", "<model></model>", false);

        assertEquals("<model/>", store.load("crm"));
        // The listing order is not relied on, so it is sorted before comparing.
        assertEquals(Arrays.asList("crm", "hr"), store.getModels().stream().sorted().toList());

        assertTrue(store.remove("crm"));
        assertFalse(store.modelExists("crm"));
        // Removing a model that is already gone still returns true.
        assertTrue("an absent model counts as removed", store.remove("crm"));
        try
        {
            store.load("crm");
            fail();
        }
        catch (PersistenceException expected)
        {
        }
    }

    @Test
    public void saveWithoutOverwriteKeepsTheStoredModel() throws Exception
    {
        FilePersistence store = new FilePersistence(folder.getRoot().getPath());
        store.save("crm", "<model/>", false);
        try
        {
            // Saving over an existing model without overwrite throws and leaves the stored text as
            // it was.
            store.save("crm", "<model>2</model>", false);
            fail();
        }
        catch (PersistenceException e)
        {
            assertEquals("Model already exists: crm", e.getMessage());
        }
        assertEquals("<model/>", store.load("crm"));

        store.save("crm", "<model>2</model>", true);
        assertEquals("<model>2</model>", store.load("crm"));
    }

    @Test
    public void namesOutsideTheDirectoryAreRefused() throws Exception
    {
        new File(folder.getRoot(), "models2").mkdir();
        FilePersistence store = new FilePersistence(new File(folder.getRoot(), "models").getPath());
        // Both names climb out with "..", and the second points into an existing sibling
        // directory, so refusal does not depend on the target being missing.
        for (String name : new String[] {"../secret", "../models2/x"})
        {
            try
            {
                store.save(name, "<model/>", true);
                fail(name);
            }
            catch (IllegalArgumentException e)
            {
                assertEquals("Invalid model name: " + name, e.getMessage());
            }
        }
        // Confirms nothing was written beside the store where "../secret" with the model file
        // extension would have landed.
        assertFalse(new File(folder.getRoot(), "secret.fml").exists());
    }
}
