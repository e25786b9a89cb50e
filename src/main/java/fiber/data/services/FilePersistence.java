/*
 * Stores each model as a text file named after the model plus the .fml extension inside one deploy
 * directory, which the constructor creates if needed. Every per-model operation builds its path
 * through getFilename, which refuses names whose resolved path falls outside that directory, while
 * getModels lists the directory and strips the extension to recover model names.
 */
package fiber.data.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Simple implementation of Persistence, using file system.
 * 
 */
public class FilePersistence implements Persistence
{    
    /**
     * File extension for the model files.
     */    
    public static final String FIBER_EXT = ".fml";
    public static final String DEFAULT_DEPLOY_DIRECTORY = "/WEB-INF/datamodel";

    /**
     * Directory for storing/retrieving models.
     */ 
    private String deployDir;

    /**
     * Creates an instance of the FilePersistence 
     * @param dir Directory for storing/retrieving models.
     */
    public FilePersistence(String dir)
    {
        deployDir = dir;
        
        // The trailing slash matters because getFilename joins by plain concatenation: with dir
        // "data" and model "orders" the path would otherwise become "dataorders.fml" beside the
        // directory instead of "data/orders.fml" inside it.
        if (!deployDir.endsWith("/"))
            deployDir += "/";
        File d = new File(deployDir);
        // mkdir creates only the last path element, so a missing parent directory also ends in
        // this exception.
        if (!d.exists() && !d.mkdir())
            throw new RuntimeException("Unable to create persistence directory: " + deployDir);
    }

    /**
     * @see Persistence#save(String, String, boolean)
     */
    public void save(String name, String fml, boolean overwrite)
    throws PersistenceException
    {
        String path = getFilename(name);

        // The existence check and the write are separate steps, so a file created between them is
        // still overwritten.
        if (!overwrite)
        {
            File file = new File(path);
            if (file.exists())
                throw new PersistenceException("Model already exists: " + name);
        }

        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(path);
            // getBytes uses the platform default charset, the same one load uses when decoding, so
            // text read back on the same platform matches.
            out.write(fml.getBytes());
        }
        catch (IOException e)
        {
            throw new PersistenceException("Error writing model file " + path + " to disk: " + e.toString(), e);
        }
        finally
        {
            if (out != null) try { out.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * @see Persistence#load(String)
     */
    public String load(String name) throws PersistenceException
    {
        File file = new File(getFilename(name));
        
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            long length = file.length();
            // The whole file is read into one array, whose size must fit in an int.
            if (length > Integer.MAX_VALUE)
                throw new PersistenceException("Unable to read model from file " + file.getPath() + ": file is too big (" + length + " bytes)");
            
            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so it repeats until the array is full or it
            // returns -1 at end of stream.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0)
            {
                offset += numRead;
            }

            // Fewer bytes than the earlier length means the file shrank while being read.
            if (offset < bytes.length)
                throw new PersistenceException("Could not completely read file "+ file.getName());
            
            return new String(bytes);
        }
        catch (IOException e)
        {
            throw new PersistenceException("Unable to read model from file " + file.getPath() + ": " + e.toString(), e);
        }
        finally
        {
            if (is != null) try { is.close(); } catch (IOException e) {}
        }
    }

    /**
     * @see Persistence#remove(String)
     */
    public boolean remove(String name)
    {
        File file = new File(getFilename(name));
        // A file that is already absent counts as removed, so removing an unknown model returns
        // true.
        return !file.exists() || file.delete();
    }

    /**
     * @see Persistence#getModels()
     */
    public List<String> getModels()
    {
        File fiberdir = new File(deployDir);
        String[] files = fiberdir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(FIBER_EXT);
            }
        });

        // Strips the extension from each name, for example "orders.fml" becomes "orders".
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].substring(0, files[i].length() - FIBER_EXT.length());
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(files);
    }

    /**
     * @see Persistence#modelExists(String)
     */
    public boolean modelExists(String name)
    {
        File f = new File(getFilename(name));
        return f.exists();
    }

    /**
     * @see Persistence#getLocationHint(String)
     */
    public String getLocationHint(String name)
    {
        File f = new File(getFilename(name));
        return f.getPath();
    }

    private String getFilename(String modelName)
    {
        String path = deployDir + modelName + FIBER_EXT;
        try
        {
            String basePath = new File(deployDir).getCanonicalPath();
            // The trailing separator stops a sibling such as "/x/datamodel2/a.fml" from passing as
            // a prefix match for base "/x/datamodel".
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            String filePath = new File(path).getCanonicalPath();
            // A name such as "../other" resolves outside the base directory and is rejected here,
            // before any file access.
            if (!filePath.startsWith(basePath))
                throw new IllegalArgumentException("Invalid model name: " + modelName);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Invalid model name: " + modelName, e);
        }
        return path;
    }
}
