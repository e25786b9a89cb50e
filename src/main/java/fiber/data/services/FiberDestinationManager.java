package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.data.assemblers.DataModelAssembler;
import fiber.data.assemblers.EntityBeanGenerator;
import fiber.data.assemblers.HibernateConfigurator;
import fiber.gen.java.JavaTypeHelper;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.PrimitiveIdInfoBean;
import fiber.tools.annotations.ServerAnnotationConstants;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.ServiceAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages DataManagement Destinations with Assemblers.
 * 
 */
public class FiberDestinationManager implements ServerAnnotationConstants {
    /**
     * This adapter id is passed to both createAdapter and the adapter's initialize.
     */
    public static final String JAVA_ADAPTER = "java-dao";
    // default assembler
    public static final String FIBER_ASSEMBLER = "fiber.data.assemblers.FiberAssembler";
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";
    /**
     * Kept as a String because it is stored directly as a config property value.
     */
    public static final String DEFAULT_DESTINATION_PAGE_SIZE = "10";
    
    private Logger log;
    /**
     * Data service for updating Destinations
     */
    private DataService dataService;

    /**
     * a bridge to generate entity bean used by Hibernate 
     */    
    private EntityBeanGenerator entityBeanGenerator;
    
    /**
     * A Map containing the Set of LCDS destinations for each model name 
     */
    private HashMap<String, Set<String>> modelDestinationsMap = new HashMap<String, Set<String>>();
    
    
    public FiberDestinationManager(DataService service, EntityBeanGenerator entityBeanGenerator)
    {
        this.log = Log.getLogger("Model.Deployment");
        this.dataService = service;
        this.entityBeanGenerator = entityBeanGenerator;
    }
    
    /**
     * Creates the Data Management Destinations for the entities in a specified
     * model.
     * 
     * @param model The Model for which to create the Destinations
     * @param start Start the destinations after creation
     */
    public void createDataManagementDestinations(Model model, boolean start, boolean recreateDB, boolean updateDB)
    {
        // Destinations are only collected here, so none is started until every entity has one. A
        // failure during creation leaves nothing started.
        HashMap<String, DataDestination> toBeStartedDestinations = new HashMap<String, DataDestination>();
        
        //Create one destination per Entity
        Collection<Entity> collection = ModelUtil.removeNonLCDSEntities(model.getPersistentEntities()); 
        // With a null collection no beans are generated and no map entry is made. Starting then
        // has nothing to start.
        if (collection != null)
        {
            //generate entity bean java classes
            entityBeanGenerator.generate(model, collection);
            
            Set<String> destinationSet = new HashSet<String>(collection.size());
            try
            {
                for (Entity entity : collection)
                {
                    String entityName = entity.getName();
                    String destinationName = getDataManagementDestinationName(model, entityName);
                    // Each destination is fully created, configured and registered before the next
                    // one. If one fails, createDataManagementDestination removes that destination
                    // itself, and the catch below removes the ones created before it.
                    DataDestination destination = (DataDestination)createDataManagementDestination(destinationName, model, entity, recreateDB, updateDB);
                    // The name is recorded only after creation succeeds, so the rollback below
                    // removes exactly the destinations this call created.
                    destinationSet.add(destinationName);
                    toBeStartedDestinations.put(destinationName, destination);
                }
            }
            catch (RuntimeException e)
            {
                log.debug("FiberDestinationManager: Error caught while creating destinations for model " + model.getName() + ": " + e.toString());
                // On any failure the whole model is undone. Every destination created so far and
                // the generated bean classes are removed, and the original exception is rethrown.
                // The model is then never put in modelDestinationsMap.
                for (String destinationName : destinationSet)
                {
                    log.debug("FiberDestinationManager: Removing Data Management Destination: " + destinationName);
                    dataService.removeDestination(destinationName);
                }
                //remove entity bean java classes
                entityBeanGenerator.clearGeneration(model.getName());
                
                throw e;
            }

            
            // This replaces any set already stored under the same model name. The destinations in
            // the replaced set are not removed here.
            modelDestinationsMap.put(model.getName(), destinationSet);
        }

        // start the destinations 
        if (start)
            startDataManagementDestinations(toBeStartedDestinations, true);
    }
    
    /**
     * Removes the Data Management Destinations for a specified model.
     * 
     * @param modelName The name of the Model for which to remove the Destinations
     */
    public void removeDataManagementDestinations(String modelName)
    {
        // Generated classes are cleared even when no destinations are recorded for the model.
        entityBeanGenerator.clearGeneration(modelName);
        // Taking the set out of the map makes a second call for the same model a no-op for
        // destinations.
        Set<String> destinationSet = modelDestinationsMap.remove(modelName);
        if (destinationSet == null)
            return;
        for (String destinationName : destinationSet)
        {	
        	log.debug("FiberDestinationManager: Removing Data Management Destination: " + destinationName);
            dataService.removeDestination(destinationName);
        }
    }
    
    /**
     * Returns a collection with the Data Management Destinations for a specified
     * model.
     * 
     * @param modelName The name of the Model for which to get the Destinations
     * @return A Collection of the Data Management Destinations in the model.
     */
    public Collection<String> getDestinations(String modelName)
    {
        // This returns null for an unknown model name, otherwise the set held in the map.
        return modelDestinationsMap.get(modelName);
    }
    
    /**
     * Creates a Data Management Destination for the specified Entity. 
     * @param destinationName An unique destination id.
     * @param model The Model containing the Entity for which to create the Destination
     * @param entity The Entity for which to create the Destination
     * @return The Destination instance.
     */
    protected Destination createDataManagementDestination(String destinationName, Model model, Entity entity, boolean recreateDB, boolean updateDB)
    {
        log.debug("FiberDestinationManager: Creating Data Management Destination: " + destinationName);
        
        // get assembler class name
    	String assemblerClass = getAssemblerClass(model, entity);

        // Appending Adaptor, Destination and other Properties to ConfigMap //
        // 1) Adapter Configuration Properties
        ConfigMap config = new ConfigMap();
        config.addProperty("source", assemblerClass);
        config.addProperty("scope", "application");
		
        // 2) Hibernate Assembler Settings.        
        config.addProperty("delegate-assembler-class", "flex.data.assemblers.HibernateAnnotationsAssembler");       
       
        // 3) Destination Network, Server Settings ...    
        ConfigMap networkSettings = new ConfigMap();
        // The network and server maps are attached now and filled by later steps. They stay in the
        // config even when no annotation adds to them.
        config.addProperty("network", networkSettings);
        ConfigMap serverSettings = new ConfigMap();
        config.addProperty("server", serverSettings);

        // 4) Get Attributes for <destination>
        //  dynamic-sizing attribute is retrieved from Annotation's value of DMS
        String dynamicSizing = AnnotationsUtil.getAnnotation(entity, "DMS", "dynamic-sizing");
        if (dynamicSizing != null)
        {    	
        	config.addProperty("dynamic-sizing", dynamicSizing);
        }
        
        // 5) Get Attributes for <properties>
        
        //  LikeOperatorCaseSensitive property is stored inside Project-level properties
        String likeOperatorCaseSensitive = AnnotationsUtil.getAnnotation(model, "DMS", "LikeOperatorCaseSensitive");
        if (likeOperatorCaseSensitive != null)
        {    	
        	config.addProperty("LikeOperatorCaseSensitive", likeOperatorCaseSensitive);
        }
        
        //  use-transactions property is retrieved from Annotation's value of DMS
        String useTransactions = AnnotationsUtil.getAnnotation(entity, "DMS", "use-transactions");
        if (useTransactions != null)
        {    	
        	config.addProperty("use-transactions", useTransactions);
        }
        
        //  auto-sync-enabled property is retrieved from Annotation's value of DMS
        String autoSyncEnabled = AnnotationsUtil.getAnnotation(entity, "DMS", "auto-sync-enabled");
        if (autoSyncEnabled != null)
        {    	
        	config.addProperty("auto-sync-enabled", autoSyncEnabled);        	
        }
        
        //  cache-items property is retrieved from Annotation's value of DMS
        String cacheItems = AnnotationsUtil.getAnnotation(entity, "DMS", "cache-items");
        if (cacheItems != null)
        {    	
        	config.addProperty("cache-items", cacheItems);
        }
        
        // 6) Get Attributes for <network>

        // <paging> in <network>
        // enabled and page-size are retrieved from Annotation's value of DMS
        String pagingEnabled = AnnotationsUtil.getAnnotation(entity, "DMS", "paging-enabled");        
        if (pagingEnabled != null)
        {        
            ConfigMap paging = new ConfigMap();
            networkSettings.addProperty("paging", paging);
            //set paging enabled
            paging.addProperty("enabled", pagingEnabled);
            
            // Boolean.valueOf is true only for "true", in any case. Any other value, such as
            // "yes", writes enabled with no page-size.
            if (Boolean.valueOf(pagingEnabled)) {            	
            	String pageSize = AnnotationsUtil.getAnnotation(entity, "DMS", "page-size");
            	// The default of "10" applies only when paging is enabled and no page-size
            	// annotation exists.
            	if (pageSize == null) pageSize = DEFAULT_DESTINATION_PAGE_SIZE;
            	paging.addProperty("page-size", pageSize);
            }
        }
        
        // <reconnect> in <network>
        // fetch is retrieved from Annotation's value of DMS
        String reconnectFetch = AnnotationsUtil.getAnnotation(entity, "DMS", "reconnect-fetch");  
        if (reconnectFetch != null)
        {        
            ConfigMap reconnect = new ConfigMap();
            networkSettings.addProperty("reconnect", reconnect);
            //set fetch
            reconnect.addProperty("fetch", reconnectFetch);
        }
        
        // <cluster> in <network>
        // ref property is retrieved from Annotation's value of DMS
        String clusterRef = AnnotationsUtil.getAnnotation(entity, "DMS", "cluster-ref");
        // shared-backend is read only when cluster-ref is present. On its own it is ignored.
        if (clusterRef != null)
        {        
            ConfigMap cluster = new ConfigMap();
            networkSettings.addProperty("cluster", cluster);
            //set ref
            cluster.addProperty("ref", clusterRef);
            
            //set shared-backend
            String sharedBackend = AnnotationsUtil.getAnnotation(entity, "DMS", "shared-backend");
            if (sharedBackend != null)
            {
            	cluster.addProperty("shared-backend", sharedBackend);
            }
        }
        
        // 7) Get Attributes for <server>

        //  <read-security-constraint> in <server>
        //  ref attribute is retrieved from Annotation's value of DMS
        String readSecurityConstraint = AnnotationsUtil.getAnnotation(entity, "DMS", "read-security-constraint-ref");
        if (readSecurityConstraint != null)
        {
            ConfigMap securityConstraint = new ConfigMap();
            serverSettings.addProperty("read-security-constraint", securityConstraint);
            //set ref
            securityConstraint.addProperty("ref", readSecurityConstraint);
        }
        
        //  <update-security-constraint> in <server>
        //  ref attribute is retrieved from Annotation's value of DMS
        String updateSecurityConstraint = AnnotationsUtil.getAnnotation(entity, "DMS", "update-security-constraint-ref");        
        if (updateSecurityConstraint != null)
        {
            ConfigMap securityConstraint = new ConfigMap();
            serverSettings.addProperty("update-security-constraint", securityConstraint);
            //set ref
            securityConstraint.addProperty("ref", updateSecurityConstraint);
        }

        //  <delete-security-constraint> in <server>
        //  ref attribute is retrieved from Annotation's value of DMS    
        String deleteSecurityConstraint = AnnotationsUtil.getAnnotation(entity, "DMS", "delete-security-constraint-ref");        
        if (deleteSecurityConstraint != null)
        {
            ConfigMap securityConstraint = new ConfigMap();
            serverSettings.addProperty("delete-security-constraint", securityConstraint);
            //set ref
            securityConstraint.addProperty("ref", deleteSecurityConstraint);
        }
        
        //  <create-security-constraint> in <server>
        //  ref attribute is retrieved from Annotation's value of DMS    
        String createSecurityConstraint = AnnotationsUtil.getAnnotation(entity, "DMS", "create-security-constraint-ref");
        if (createSecurityConstraint != null)
        {
            ConfigMap securityConstraint = new ConfigMap();
            serverSettings.addProperty("create-security-constraint", securityConstraint);
            //set ref
            securityConstraint.addProperty("ref", createSecurityConstraint);
        }

        //  <count-security-constraint> in <server>
        //  ref attribute is retrieved from Annotation's value of DMS    
        String countSecurityConstraint = AnnotationsUtil.getAnnotation(entity, "DMS", "count-security-constraint-ref");
        if (countSecurityConstraint != null)
        {
            ConfigMap securityConstraint = new ConfigMap();
            serverSettings.addProperty("count-security-constraint", securityConstraint);
            //set ref
            securityConstraint.addProperty("ref", countSecurityConstraint);
        }
    	
        // <update-conflict-mode> in <server>    
        String updateConflictMode = AnnotationsUtil.getAnnotation(entity, "DMS", "update-conflict-mode");
        if (updateConflictMode != null)
        {        	
            serverSettings.addProperty("update-conflict-mode", updateConflictMode);
        }
        
        // <delete-conflict-mode> in <server>        	
        String deleteConflictMode = AnnotationsUtil.getAnnotation(entity, "DMS", "delete-conflict-mode");
        if (deleteConflictMode != null)
        {        
            serverSettings.addProperty("delete-conflict-mode", deleteConflictMode);
        }

        
        // 8) Metadata
        ConfigMap metadata = new ConfigMap();
        config.addProperty("metadata", metadata);

        // one identity entry per primitive id property
        Map<String, PrimitiveIdInfoBean> idPropsInfo = EntityHelper.getPrimitiveIdentityPropertiesClosure(entity, model, true);            
        // A composite id adds one identity entry per id property, all under the same "identity"
        // key.
        for (Map.Entry<String, PrimitiveIdInfoBean> idPropEntry : idPropsInfo.entrySet())
        {
            ConfigMap identity = new ConfigMap();
            metadata.addProperty("identity", identity);
            identity.addProperty("property", idPropEntry.getKey());
            JavaTypeHelper typeHelper = new JavaTypeHelper(model);        
            identity.addProperty("type", typeHelper.format(idPropEntry.getValue().getIdProperty().getType()));            
        }
        
        // create the Destination
        DataDestination destination = (DataDestination) dataService.createDestination(destinationName);
        
        //  add associations to the metadata        	        	        
        try
        {
	        AssociationUtil.addAssociations(destinationName, model, entity, metadata);
	
	        // create the delegate-properties for the assembler
	        HibernateConfigurator delegateConfigurator = new HibernateConfigurator(entityBeanGenerator);
	        // recreateDB takes precedence: DB_CREATE when it is set, DB_UPDATE when only updateDB
	        // is set. When neither is set, the configurator keeps its own default.
	        if (recreateDB)
	        {
	        	delegateConfigurator.setDBMode(HibernateConfigurator.DB_CREATE);
	        }
	        else if (updateDB)
	        {
	        	delegateConfigurator.setDBMode(HibernateConfigurator.DB_UPDATE);
	        }
	        // This must run before destination.initialize, because it writes the delegate settings
	        // into the config that initialize reads.
	        delegateConfigurator.configureDelegate(model, entity, config);
	        
	        // configure the Destination
	        destination.initialize(destinationName, config);
	
	        // Initialize the adapter
	        ServiceAdapter adapter = destination.createAdapter(JAVA_ADAPTER);
	        // The adapter is initialised with the same config map as the destination.
	        adapter.initialize(JAVA_ADAPTER, config);
	
	        // The configured assembler class must be a DataModelAssembler. Otherwise this cast
	        // throws ClassCastException, and the catch removes the destination.
	        DataModelAssembler assembler = (DataModelAssembler)destination.getFactoryInstance().lookup();       
	        assembler.setEntity(entity);
	        assembler.setModel(model);

	        return destination;
        }
        catch(RuntimeException e)
        {
        	// remove the destination 
        	dataService.removeDestination(destinationName);
        	// Only this destination is removed here. Ones created earlier for the same model are
        	// removed by the caller's rollback.
        	throw e;
        }
    }

    /**
     * Returns a unique id for the Destination based on the model name and 
     * the entity for which the destination is being created.
     * 
     * @param model The Model containing the Entity for which to create the Destination
     * @param id A model unique id for the entity.
     * @return A name for the Destination.
     */
    protected String getDataManagementDestinationName(Model model, String id)
    {
        // For example, model "crm" and entity "Customer" give "crm.Customer".
        return model.getName().concat(".").concat(id);
    }
    
    /**
     * Starts the Data Management Destinations in the specified set
     */
    protected void startDataManagementDestinations(HashMap<String, DataDestination> toBeStartedDestinations, boolean throwError)
    {
        // Start the services only if the dataService has been started
        if ((dataService != null) && dataService.isStarted())
        {
            // Destinations start in HashMap order, not entity order. If the data service is null
            // or not started, nothing starts and the destinations stay created but stopped.
            Iterator<Map.Entry<String, DataDestination>> iter = toBeStartedDestinations.entrySet().iterator();
            while (iter.hasNext())
            {
            	Map.Entry<String, DataDestination> entry = iter.next();
            	// A RuntimeException stops the loop and leaves earlier destinations started. Any
            	// other Throwable is rethrown as a RuntimeException carrying its message, with it as the
            	// cause, only when throwError is set. Otherwise it is logged and the loop continues.
            	try
            	{
            		log.debug("FiberDestinationManager: Starting Data Management Destination: " + entry.getKey());
            		entry.getValue().start();
            	}
            	catch (RuntimeException rte)
            	{
            		log.debug("FiberDestinationManager: Error starting Data Management Destination: " + rte.toString());
            		throw rte;
            	}
            	catch (Throwable t)
            	{
            		log.debug("FiberDestinationManager: Error starting Data Management Destination: " + t.toString());
            		if (throwError)
            			throw new RuntimeException(t.getMessage(), t);
            	}
            }
        }
    }

    /**
     *  get the assembler class name from the DMS annotation.
     *  @return the user-defined assembler class name in AssemblerClass or the default FIBER_ASSEMBLER.
     */
    protected String getAssemblerClass(Model model, Entity entity)
    {
    	// check if assembler-class was defined inside entity
    	String clazz = entity.getAnnotationItem("DMS", "AssemblerClass");
    	// An entity-level AssemblerClass overrides the model-level one. FIBER_ASSEMBLER is used
    	// only when both are absent.
    	if (clazz == null)
    	{
    		// check if assembler-class was defined inside project
    		clazz = model.getAnnotationItem("DMS", "AssemblerClass");
    	}
    	
    	// return the assembler-class or the FIBER_ASSEMBLER by default
    	return (clazz != null) ? clazz : FIBER_ASSEMBLER;
    }
}
