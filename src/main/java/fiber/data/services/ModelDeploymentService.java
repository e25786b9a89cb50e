package fiber.data.services;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.data.assemblers.EntityBeanGenerator;
import fiber.tools.annotations.ServerAnnotationValidator;

import flex.data.DataService;
import flex.data.assemblers.HibernateAssembler;
import flex.data.assemblers.HibernateManager;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.AbstractBootstrapService;
import flex.messaging.util.ClassUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

public class ModelDeploymentService extends AbstractBootstrapService  {
    public static final String SERVICE_NAME = "model-deploy-service";
    public static final String DATA_SERVICE = "data-service";
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    public enum DBUpdateMode {NONE, RECREATE, UPDATE}
    public enum DDLStyle { CREATE, DROP, ALL }

    // Error codes
    private static int MODEL_EXISTS_ERROR               = 50300;
    private static int MODEL_LOAD_ERROR                 = 50301;
    private static int MODEL_READ_ERROR                 = 50302;
    private static int MODEL_VALIDATE_ERROR             = 50303;
    private static int CREATE_DESTINATION_ERROR         = 50304;
    private static int UNDEPLOY_MODEL_NOT_DEPLOYED_ERROR = 50305;
    private static int DDL_MODEL_NOT_DEPLOYED_ERROR      = 50306;
    private static int DDL_ERROR                         = 50307;
    private static int UNABLE_TO_GET_MANAGER             = 50308;
    private static int BAD_MODEL_NAME                    = 50309;
    private static int UNDEPLOY_DESTINATION_EXCEPTION    = 50310;
    private static int UNDEPLOY_DELETE_FAILED            = 50311;
    private static int BAD_SERVICE_ID                    = 50312;
    private static int NO_DIALECT_ERROR                  = 50313;

    private static final String MODEL_PERSISTENCE_DIRECTORY = "model-persistence-directory";
    private static final String MODEL_PERSISTENCE_CLASS = "model-persistence-class";

    private HashMap<String, Model> deployedModels = new HashMap<String, Model>();
    private Persistence modelStore;
    private FiberDestinationManager destinationManager;
    private EntityBeanGenerator entityBeanGenerator;
    private String persistenceClass;
    private String persistenceDirectory;

    private Logger log;

    /**
     * Get the persistence class.
     */
    public String getPersistenceClass() { return persistenceClass; }

    /**
     * Get the persistence directory.
     */
    public String getPersistenceDirectory() { return persistenceDirectory; }

    /**
     * Get the model store
     * @return the configured Persistence instance
     */
    public Persistence getModelStore() { return modelStore; }

    /**
     * Get the service destination manager.
     */
    public FiberDestinationManager getDestinationManager() { return destinationManager; }

    /**
     * Get the entity generator
     */
    public EntityBeanGenerator getEntityGenerator() { return entityBeanGenerator; }

    /**
     * Returns null for unknown names. The name is not trimmed or filtered here, unlike in the
     * other synchronized operations.
     */
    public synchronized Model getModel( String modelName )
    {
        return deployedModels.get( modelName );
    }

    @Override
    public void initialize( String id, ConfigMap properties )
    {
        log = Log.getLogger("Model.Deployment");
        log.info("ModelDeploymentService: initializing...");
        // The id must equal SERVICE_NAME exactly or the service refuses to start.
        if( !id.equals(SERVICE_NAME) )
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage( BAD_SERVICE_ID, new Object[]{id,SERVICE_NAME} );
            throw ex;
        }
        // Both properties are optional; null selects the defaults in createPersistentStore.
        this.persistenceClass = properties.getPropertyAsString(MODEL_PERSISTENCE_CLASS, null);
        this.persistenceDirectory = properties.getPropertyAsString(MODEL_PERSISTENCE_DIRECTORY, null);

        // Creates default persistence or if 'model-persistence-class' is defined: if implements Persistence instantiates
        // and assigns that one plugin.
        modelStore = createPersistentStore();
        entityBeanGenerator = new EntityBeanGenerator();
        // The data service must already be registered with the broker under DATA_SERVICE.
        destinationManager = new FiberDestinationManager((DataService)broker.getService(DATA_SERVICE), entityBeanGenerator);
        // The store, generator and destination manager above must exist before stored models are
        // deployed.
        deployModels();
        log.info("ModelDeploymentService: initialization completed.");
    }

    @Override
    public void start()
    {
        // nothing yet
    }

    @Override
    public void stop()
    {
        // nothing yet
    }

    /**
     * Deploy all models in the model store.
     */
    protected void deployModels()
    {
        // Runs during initialize. A model that fails to read or deploy is logged and skipped, so
        // one bad model never stops the others.
        List<String> fmlList = modelStore.getModels();
        for (String modelName: fmlList)
        {
            log.info("ModelDeploymentService: Deploying model " + modelName);
            String fml;
            try
            {
                fml = modelStore.load(modelName);
            } catch (PersistenceException e)
            {
                log.error("ModelDeploymentService: Error reading model " + modelName + ": " + e.getMessage());
                continue;
            }
            // Pass this in so we can construct a Location object in loadModel()...
            String locationHint = modelStore.getLocationHint(modelName);

            // Deploy it. Note that we do not call deploy(), due to the persistence aspect 
            // getting invoked.
            try 
            {
                // deploy() is avoided here because it would save the FML back into the store it
                // was just read from.
                startup_deploy(modelName, fml, locationHint);
            } catch (FiberDeployException e)
            {
                log.error("ModelDeploymentService: Error deploying model " + modelName + ": "
                        + e.getMessage());
            } catch (Exception e) // Treat other exceptions as bad, but not fatal... just move on to the next model.
            {
                log.error("ModelDeploymentService: Error deploying model " + modelName + ": "
                        + e.getMessage());
            }
        }
    }

    /**
     * Deploy a model from an FML file
     *
     * @param name of model.
     * @param fml of the fmlDocument
     * @param redeploy true if this is a replacement of a current model
     * @param dbMode is NONE, RECREATE, UPDATE
     *
     * @throws FiberDeployException with error
     */
    public synchronized void deploy(String name, String fml, boolean redeploy, DBUpdateMode dbMode) throws FiberDeployException
    {
        // Public operations are synchronized on the service, so deploys, undeploys and queries run
        // one at a time.
        checkEmptyName(name);
        name = name.trim();
        if (Log.isDebug())
            log.debug("ModelDeploymentService - deploying model " + name + " - redeploy:" + redeploy + " dbMode:" + dbMode);

        // Without redeploy a second deploy of a deployed name fails; with redeploy it replaces the
        // model in place.
        if (!redeploy && deployedModels.containsKey(filterModelName(name)))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_EXISTS_ERROR, new Object[]{name});
            throw ex;
        }
        // Load and validation happen before any destination changes, so a bad FML leaves the
        // current deployment untouched.
        Model model = loadModel(name, fml, null); // throw FiberDeployException or ModelValidationException
        deploy_internal(model, redeploy, dbMode); // may throw FiberDeployException
        try
        {
            // Replace any stored copy of the model with the new FML.
            if (deployedModels.containsKey(model.getName()))
                modelStore.remove(name);

            // Saved only after destinations exist. If saving fails, the destinations and the map
            // entry are rolled back so memory and store do not disagree.
            modelStore.save(name, fml, redeploy);
        } catch (PersistenceException e)
        {
            log.info("Unable to persist model, removing destinations");
            destinationManager.removeDataManagementDestinations(model.getName());
            deployedModels.remove(model.getName());
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(e.getMessage());
            ex.setRootCause(e.getCause());
            throw ex;
        }
    }

    /**
     * Undeploy a model and remove it from the model store
     *
     * @param name of model.
     *
     * @throws FiberDeployException with error
     */
    public synchronized void undeploy(String name) throws FiberDeployException
    {
        checkEmptyName(name);
        name = name.trim();
        if (Log.isDebug())
            log.debug("Undeploying model " + name);
        // The deployed models and their destinations go by the filtered name, the store by the name given.
        String modelName = filterModelName(name);

        if (!deployedModels.containsKey(modelName))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_MODEL_NOT_DEPLOYED_ERROR, new Object[] {name});
            throw ex;
        }
        // Go ahead and try to cleanup, remove().  destination creation and persistent storage
        // are somewhat independent of one another - we might be successful with one and yet not
        // the other...
        Exception removeEx = null;
        // Each cleanup step runs even if an earlier one fails, so as much as possible is removed.
        try
        {
            // At a future point, implement an exclusion list of unneeded components of an
            // undeploy - for example the removeDataManagementProducer.
            destinationManager.removeDataManagementDestinations(modelName);
	        } catch (Exception e)
            {
            log.warn("Exception removing destinations for model " + name + ": " + e.toString());
            // Continue on with other cleanup operations...
            removeEx = e;
        }
        // The model is dropped from memory whatever happened to its destinations, so a later
        // deploy of the same name is not refused.
        deployedModels.remove(modelName);
        boolean removeFailed = false;
        // Per Persistence, false means the store could not remove it; an absent entry counts as
        // success.
        if (!modelStore.remove(name))
        {
            // For the present, just log this...  we will throw an exception at the end... but
            // rather than doing this we might offer up a return value so that an undeploy could
            // verify by calling isDeployed against the model...
            log.warn("Unable to remove mode '" + name + "' from persistent storage on undeploy");
            removeFailed = true;
        }
        // If from the steps above, at least one exception was thrown / error occurred
        // change this over to a fatal error so that the caller will be aware.
        if (removeEx != null)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_DESTINATION_EXCEPTION, new Object[] {name, removeEx.toString()});
            throw ex;
        }
        if (removeFailed)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(UNDEPLOY_DELETE_FAILED, new Object[] {name});
            throw ex;
        }
    }

    /**
     * Get the DDL for a model
     *
     * @param name of model.
     * @param style ALL includes drop schema ddl followed by create schema ddl, CREATE just does create schema ddl, DROP just drop schema ddl
     *
     * @return String[] array of DDL
     *
     * @throws FiberDeployException with error
     */
    public synchronized String[] getDDL(String name, DDLStyle style) throws FiberDeployException
    {
        checkEmptyName(name);
        name = name.trim();
        if (Log.isDebug())
            log.debug("Retrieving DDL for model " + name);

        if (!deployedModels.containsKey(filterModelName(name)))
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(DDL_MODEL_NOT_DEPLOYED_ERROR, new Object[]{name});
            throw ex;
        }
        try
        {
            // The Hibernate manager is looked up by model name; null means no assembler holds one
            // for it.
            HibernateManager mgr = HibernateAssembler.getHibernateManager(filterModelName(name));
            if (mgr == null)
            {
                FiberDeployException ex = new FiberDeployException();
                ex.setMessage(UNABLE_TO_GET_MANAGER, new Object[]{name});
                throw ex;
            }
            Configuration cfg = mgr.getConfiguration();
            Dialect dialect = Dialect.getDialect( cfg.getProperties() );
            // style must not be null; anything other than ALL or DROP yields the create script.
            if (style.equals(DDLStyle.ALL))
            {
                String[] dropSQL = cfg.generateDropSchemaScript(dialect);
                String[] createSQL = cfg.generateSchemaCreationScript(dialect);
                // ALL puts drop statements before create statements. With 3 drop and 5 create
                // lines the result has 8 entries, and creates start at index 3.
                String[] res = new String[dropSQL.length + createSQL.length];
                System.arraycopy(dropSQL, 0, res, 0, dropSQL.length);
                System.arraycopy(createSQL, 0, res, dropSQL.length, createSQL.length);
                return res;
            }
            else if (style.equals(DDLStyle.DROP))
            {
                return cfg.generateDropSchemaScript(dialect);
            } else
            {
                return cfg.generateSchemaCreationScript(dialect);
            }
        } catch (HibernateException e)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(DDL_ERROR, new Object[] {name, e.toString()});
            ex.setRootCause(e);
            throw ex;
        }
    }

    /**
     * List the models we know about
     */
    public synchronized List<String> list()
    {
        if (Log.isDebug())
            log.debug("Retrieving list of models");
        // Returns a copy, so callers can neither modify the map nor see later changes.
        return new ArrayList<String>(deployedModels.keySet());
    }

    /**
     * Return true if model is deployed
     * @param name of the model to check
     */
    public synchronized boolean isDeployed(String name)
    {
        checkEmptyName(name);
        name = name.trim();
        if (Log.isDebug())
            log.debug("Checking isDeployed for model " + name);
        return deployedModels.containsKey(filterModelName(name));
    }

    /**
     * deploy_internal
     * @param model the model to deploy
     * @param redeploy true if this is a redeploy
     * @param dbMode how the database schema is to be updated
     * @throws FiberDeployException if error
     *
     * Note: This method is called from deploy()
     * and from startup - it does no error checking,
     * persistence. It is for internal use only.
     */
    private void deploy_internal(Model model,
                                  boolean redeploy,
                                  DBUpdateMode dbMode) throws FiberDeployException
    {
        // This is the filtered name set by loadModel, e.g. "sales/orders" becomes "sales.orders".
        // It keys deployedModels and the destinations.
        String name = model.getName();

        // Remove the existing destinations of the model being redeployed.
        if (redeploy)
            destinationManager.removeDataManagementDestinations(name);

        try
        {
            // NONE passes false for both schema flags; RECREATE and UPDATE each set exactly one.
            destinationManager.createDataManagementDestinations(model, true,
                    dbMode.equals(DBUpdateMode.RECREATE), 
                    dbMode.equals(DBUpdateMode.UPDATE));
            // add model - it should be deployed
            deployedModels.put(name, model);
        } catch (Exception e)
        {
            // If an exception occurs while adding a data management service destination,
            // we must perform rollback. Some steps may succeed, others may fail. Our
            // rollback step also processes a few more messages, some will fail harmlessly.
            destinationManager.removeDataManagementDestinations(name);
            FiberDeployException ex = new FiberDeployException();
            // String.valueOf keeps a null message as the text "null" instead of failing.
            StringBuffer details = new StringBuffer(String.valueOf(e.getMessage()));
            Throwable cause = e.getCause();

            // Only the immediate cause is checked. A Hibernate failure on a model with no DMS
            // "hibernate.dialect" annotation gets its own error code.
            if (cause instanceof HibernateException &&
                model.getAnnotationItem("DMS", "hibernate.dialect") == null)
            {
                ex.setMessage(NO_DIALECT_ERROR, new Object[] {name, cause.getMessage()});
                ex.setRootCause(e);
                throw ex;
            }
            // This next block collects messages from nested exceptions into the FiberDeployException
            // that is thrown to the end-user.  It is a bit verbose...just cheap for a first pass...
            // Should be revisited to come up with single error messages that are more specific...
            while (cause != null)
            {
                details.append(" Caused by: ");
                String causeClass = cause.getClass().getName();
                // For java. and javax. exceptions toString adds the class name, e.g.
                // "java.net.ConnectException: refused"; others contribute only their message.
                details.append( causeClass.startsWith("java.")||causeClass.startsWith("javax.") ? cause.toString() : cause.getMessage() );
                cause = cause.getCause();
            }
            ex.setMessage(CREATE_DESTINATION_ERROR, new Object[] {name, details});
            ex.setRootCause(e);
            throw ex;
        }
    }

    /**
     * Called at service startup in order to deploy any previously deployed models.
     * @param name of model
     * @param fml the FML model
     * @param path location hint of the model
     * @throws FiberDeployException if there is a problem
     */
    private void startup_deploy(String name, String fml, String path) throws FiberDeployException
    {
        Model model = loadModel(name, fml, path);   // throws FiberDeployException or ModelValidationException
        // Startup never touches the schema and never counts as a redeploy.
        deploy_internal(model, false, DBUpdateMode.NONE);
    }

    /*
     * Loads the model from raw FML text, updates the name, and validates it against the specified annotation
     * validator.
     *
     * @param name the name of the model to be loaded
     * @param fml the raw FML text for the model
     * @param path used for error reporting and location hint of model. if null, name is used for hint
     *
     * @return the loaded model
     *
     * @throws FiberDeployException if there was any issue deserializing the model
     * @throws ModelValidationException if there was an error validating the model
     */
    private static Model loadModel(String name, String fml, String path) throws FiberDeployException, ModelValidationException
    {
        Model model;
        Writer messages = new StringWriter();
        BuildContext buildContext;
        try
        {
            // Without a location hint the model name is used, so error messages still identify the
            // model.
            Location location = new LocationImpl(path != null ? path : name);
            ModelLoader loader = new FmlModelPersistenceFactory().newModelLoader();
            buildContext = new BuildContextImpl(messages, 2);
            // The buffer is sized to the whole text. Empty FML gives a size of 0, which
            // BufferedReader rejects, and null FML throws too. Both are reported as
            // MODEL_LOAD_ERROR.
            BufferedReader reader = new BufferedReader(new StringReader(fml), fml.length());

            model = loader.loadModel(reader, location, buildContext);
        } catch (Exception e)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_LOAD_ERROR, new Object[]{name, e.toString()});
            ex.setRootCause(e);
            throw ex;
        }
        // A null model means the loader recorded its errors in messages instead of throwing.
        if (model == null)
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(MODEL_READ_ERROR,
                          new Object[]{buildContext.getErrorCount(), name, messages.toString()} );
            throw ex;
        }
        // The server validator must be registered before resolve so server annotations are
        // checked.
        model.registerAnnotationValidator(new ServerAnnotationValidator());
        if (!model.resolve(buildContext)){
            ModelValidationException ex = new ModelValidationException();
            ex.setMessage(MODEL_VALIDATE_ERROR, new Object[] {name, messages.toString()});
            throw ex;
        }
        // The model name is changed only after a successful resolve; "a\b/c" becomes "a.b.c".
        name = filterModelName(name);
        model.setName(name);
        return model;
    }

    private static String filterModelName(String name)
    {
        return name.replace('\\','.').replace('/','.');
    }

    private void checkEmptyName(String name)
    {
        // Null, empty and whitespace-only names are rejected; callers trim afterwards.
        if( name == null || name.trim().length() == 0 )
        {
            FiberDeployException ex = new FiberDeployException();
            ex.setMessage(BAD_MODEL_NAME );
            throw ex;
        }
    }   //checkEmptyName

    // Creates default persistence by default...or if 'model-persistence-class' is defined: if implements Persistence
    // instantiates and assigns that one plugin.
    private Persistence createPersistentStore()
    {
        Persistence p;
        log.debug("ModelDeploymentService: Getting persistence class");
        // Naming FilePersistence explicitly takes the same path as leaving the property unset,
        // including the directory default.
        if (persistenceClass == null || "fiber.data.services.FilePersistence".equals(persistenceClass))
        {
            log.debug("ModelDeploymentService: Using default persistence class.");
            if (persistenceDirectory == null)
            {
                ServletContext ctx = FlexContext.getServletConfig().getServletContext();
                // getRealPath gives null when the web application has no file-system path, and
                // startup then fails.
                persistenceDirectory = ctx.getRealPath("/WEB-INF/datamodel");
                if (persistenceDirectory == null)
                    throw new RuntimeException("Error: Unable to resolve default model persistence directory: " +
                            persistenceDirectory);
            }
            log.info("ModelDeploymentService: Using model deploy directory: " + persistenceDirectory);

            p = new FilePersistence(persistenceDirectory);  
        }
        else
        {
            log.info("ModelDeploymentService: Using custom persistence class " + persistenceClass);
            try 
            {
				// use the broker's classloader to create the plugin class
                Class<?> c = ClassUtil.createClass(persistenceClass, broker.getClassLoader());
                Object o = ClassUtil.createDefaultInstance(c, null);
                if (!(o instanceof Persistence))
                    throw new RuntimeException("Error Persistence class " + persistenceClass + 
                            " does not implement fiber.data.services.Persistence");
                p = (Persistence) o;
            } catch (Exception e)
            {
                // Every creation failure, including a wrong type, becomes a RuntimeException that
                // aborts initialize.
                throw new RuntimeException("Error: Unable to create persistence class '" + persistenceClass + "': " + e.toString(), e);
            }
        }

        return p;
    }
}   //class ModelDeploymentService
