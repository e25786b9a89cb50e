/*
 * Fills the "server" section of a destination's configuration with the settings a Hibernate
 * delegate assembler reads. It adds the generated bean classes, the entity's qualified name, every
 * trimmed "hibernate." key from the model's DMS annotation group, an optional datasource and an
 * optional schema mode. Then it adds fill settings, including one page-query entry per filter. The
 * schema mode comes from the dbmode field, so setDBMode has to run before configureDelegate for
 * the mode to take effect.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.data.services.AnnotationsUtil;
import fiber.runtime.filter.FilterService;
import fiber.runtime.filter.FilterServiceFactory;
import fiber.tools.annotations.ServerAnnotationConstants;

import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Configures the Hibernate delegate of a data management destination.
 */
public class HibernateConfigurator implements DelegateConfigurator,
        ServerAnnotationConstants
{
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    public static final int DB_UPDATE = 1;

    public static final int DB_CREATE = 2;

    private Logger log;
    
    /**
     * Only DB_UPDATE and DB_CREATE produce an hbm2ddl setting; any other nonzero value falls
     * through both branches and adds nothing.
     */
    private int dbmode = 0; // 0 leaves hibernate.hbm2ddl.auto unset
   
    EntityBeanGenerator generator;
    
    public HibernateConfigurator(EntityBeanGenerator generator)
    {
        log = Log.getLogger("Model.Configuration");
        this.generator = generator;
    }

    public int getDBMode()
    {
        return dbmode;
    }

    public void setDBMode(int mode)
    {
        dbmode = mode;
    }

    /**
     * Configure the delegate on the given hibernate DMS destination configuration (server section).
     */
    public void configureDelegate(Model model, Entity entity, ConfigMap config)
    {
        // The configuration must already hold a "server" map. Otherwise this is null and the first
        // addProperty call throws a NullPointerException.
        ConfigMap serverSettings = config.getPropertyAsMap("server", null);
        String qualifiedName = generator.getQualifiedName(model, entity);
        if (Log.isDebug())
            log.debug("Configuring delegate assembler for Entity: "
                    + qualifiedName);

        // The classes are looked up by model name, so every entity of one model lists the same
        // classes, each added as a repeated "annotated-class" property.
        List<String> beanClasses = generator.getGeneratedClasses(model.getName());
        if (beanClasses != null)
        {
	        for (String c : beanClasses)
	            serverSettings.addProperty("annotated-class", c);
        }

	serverSettings.addProperty("hibernate-entity", qualifiedName);
        
        // Now find all DMS.hibernate.X annotations and add them as parameters 
        // for the delegate:
        ConfigMap hibernateConfig = new ConfigMap();
        
        Map<String, String> annotations = model.getAnnotationGroup("DMS");
        if (annotations != null && !annotations.isEmpty())
        {
            for (String key : annotations.keySet())
            {
                // The key is stored trimmed but its value is looked up with the untrimmed key. For
                // example, " hibernate.dialect" is stored as "hibernate.dialect".
                if (key != null && key.trim().startsWith("hibernate."))
                    hibernateConfig.addProperty(key.trim(),
                            AnnotationsUtil.getAnnotation(model, "DMS", key));
            }
        }

	    // the datasource annotation provides hibernate.connection.datasource
        if (model.getAnnotationItem("DMS", "datasource") != null)
        {
            // Removing first lets the datasource annotation take the place of any
            // hibernate.connection.datasource value copied by the loop above.
            hibernateConfig.remove("hibernate.connection.datasource");
            String datasource = model.getAnnotationItem("DMS", "datasource");
            hibernateConfig.addProperty("hibernate.connection.datasource",  datasource);
        }
        
        // Add database configuration mode, but only if the user has not
        // explicitly set an Hibernate configuration option:
        if (this.dbmode != 0
                && (hibernateConfig.getProperty("hibernate.hbm2ddl.auto") == null))
        {
            // For example, dbmode 2 with no hibernate.hbm2ddl.auto annotation yields "create". If
            // the DMS group already set that key, the check above keeps the user's value.
            if (dbmode == DB_CREATE)
            {
                hibernateConfig.addProperty("hibernate.hbm2ddl.auto", "create");
            }
            else if (dbmode == DB_UPDATE)
            {
                hibernateConfig.addProperty("hibernate.hbm2ddl.auto", "update");
            }
        }

        // The model name is passed along as the name of this Hibernate configuration.
        hibernateConfig.addProperty("internal-hibernate-config-name",
                model.getName());

        serverSettings.addProperty("internal-hibernate-config", hibernateConfig);
        String hibernateConfigFile = AnnotationsUtil.getAnnotation(entity, "DMS", "hibernate-config-file");
        if (hibernateConfigFile != null) serverSettings.addProperty("hibernate-config-file", hibernateConfigFile);
        
        // Setup other client options for the delegate:
        ConfigMap fillConfig = new ConfigMap();
        serverSettings.addProperty("fill-configuration", fillConfig);

        /* allow queries using hql spec: */
        fillConfig.addProperty("allow-hql-queries", "true");
        String useQueryCache = AnnotationsUtil.getAnnotation(entity, "DMS", "use-query-cache");
        if (useQueryCache != null)
        {
            fillConfig.addProperty("use-query-cache", useQueryCache);
        }
        // also add page-queries as a config property for HibernateAssembler, per filter
        this.configureFilters(entity, fillConfig);
    }

    /**
     * Used to enable page-queries-from-database for each of the queries
     */
    public void configureFilters( Entity entity, ConfigMap fillConfig)
    {
        // add a subelement for each query where paging queries from database is enabled:
        FilterServiceFactory filterFactory = new FilterServiceFactory();
        // A fresh filter service is built on each call to produce the count query strings.
        FilterService filterService = filterFactory.newFilterService(entity);
    
        Collection<Filter> filters = entity.getFilters();
        for (Filter filter: filters)
        {
            ConfigMap pageQueryConfig = new ConfigMap();
            // Each filter gets its own sub-map, added under the same "page-queries-from-database"
            // key, holding the filter's count query and an enabled flag.
            pageQueryConfig.addProperty("query", filterService.getCountQueryString(filter.getName()));
            String pageQueriesFromDatabase = AnnotationsUtil.getAnnotation(filter, "DMS", "page-queries-from-database");
            
            // A missing annotation counts as enabled, which is the same default that
            // FiberAssembler.useFillPage applies.
            if( pageQueriesFromDatabase == null )
            {
                pageQueryConfig.addProperty("enabled", "true");
            }
            else
            {
                pageQueryConfig.addProperty("enabled", pageQueriesFromDatabase);
            }
            fillConfig.addProperty("page-queries-from-database", pageQueryConfig);
        }
    }
}
