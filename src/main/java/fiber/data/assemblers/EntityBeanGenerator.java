package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.Type;

import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates Java classes for all entities of a model in two passes and records, per model, the
 * names of the complete types produced.
 */
public class EntityBeanGenerator
{
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";
    
    /**
     * Keyed by model name. An entry exists from generate until clearGeneration.
     */
    private Map<String, List<String>> generatedModels = new HashMap<String, List<String>>();

    /**
     * Static and shared across instances. It counts generate calls per model name and is never
     * reset, not even by clearGeneration.
     */
    private static final Map<String, Integer> packageCounter = new HashMap<String, Integer>();
    
    private Logger log = Log.getLogger("Model.Configuration");

    public EntityBeanGenerator()
    {
    }

    /**
     * Remove the list of generated classes. This method should only be called when the Model
     * has been unregistered from the MessageBroker so that no assemblers from other models
     * depend on the classes.
     *
     * @param modelName The Model name that should be cleared of generated classes.
     */
    public void clearGeneration(String modelName)
    {
        generatedModels.remove(modelName);
    }

    /**
     * Bulk generate a collection of Entities representing persistent types in the fiber model.
     * This step prepares the classloader so that the Entities can refer to each other.
     *
     * @param model The Model
     * @param entityCollection the Entity's to generate classes from
     */
    public void generate(Model model, Collection<Entity> entityCollection)
    {
        String modelName = model.getName();
        // A model must be cleared before it is generated again. Only assertions enforce this.
        assert generatedModels.get(modelName) == null;

        // Bumped before any name is built, so every class from this run shares a fresh package.
        // For example, a second run for "hr" yields hr.package2.Employee.
        updatePackageCount(modelName);

        // First pass: quick types for every entity, so the complete types built next can refer to
        // any other entity of the model.
        for (Entity item : entityCollection)
        {
            String qualifiedClassName = getQualifiedName(model, item);

            if (Log.isDebug())
                log.debug("Generating quick type for Entity: " + qualifiedClassName);

            QuickHibernateTypeGenerator quickGen = new QuickHibernateTypeGenerator();
            quickGen.setModel(model);
            quickGen.setEntity(item);
            quickGen.setQualifiedClassName(qualifiedClassName);
            quickGen.generate(null);  //Attribute name is currently NULL for the quick type

            String alias = getAliasQualifiedName(model, item);
            // Registered in both directions, e.g. "hr.Employee" to "hr.package2.Employee" and
            // back.
            ClassAliasRegistry.getRegistry().registerAlias(alias, qualifiedClassName);
            ClassAliasRegistry.getRegistry().registerAlias(qualifiedClassName, alias);
        }

        List<String> classesGenerated = new ArrayList<String>(entityCollection.size());
        for (Entity item : entityCollection)
        {
            String qualifiedClassName = getQualifiedName(model, item);
             //Generate the Id class for the entity if it has a composite id
            String idClassName = null;
            // The "PK" id class is built before the complete type, because the complete type is
            // given its name through setIdClass.
            if (generateIdClass(item))
            {
                idClassName = qualifiedClassName +"PK";

                if (Log.isDebug())
                    log.debug("Generating IdClass for Entity: "+ idClassName);

                IdClassGenerator idGen = new IdClassGenerator();
                idGen.setModel(model);
                idGen.setEntity(item);
                idGen.setPackageName (getPackageName(model));
                idGen.setQualifiedClassName(idClassName);
                idGen.generate(null);
                idGen.getHibernateType();
            }

            if (Log.isDebug())
                log.debug("Generating complete type for Entity: " + qualifiedClassName);

            AnnotatedHibernateTypeGenerator typeGen = new AnnotatedHibernateTypeGenerator();
            typeGen.setModel(model);
            typeGen.setEntity(item);
            typeGen.setPackageName (getPackageName(model));
            typeGen.setQualifiedClassName(qualifiedClassName);
            typeGen.setIdClass(idClassName);
            typeGen.generate(null);  //Attribute name is currently NULL for the complete Type!
            typeGen.getHibernateType();

            // Only complete type names are recorded. PK and BeanInfo classes are not listed.
            classesGenerated.add(qualifiedClassName);
            
            if (generateBeanInfoClass(item))
            {
                // JavaBeans introspection finds bean info by the class name plus the "BeanInfo"
                // suffix.
                String beanInfoClassName = qualifiedClassName+"BeanInfo";

                if (Log.isDebug())
                    log.debug("Generating BeanInfo class for Entity: "+ beanInfoClassName);

                BeanInfoClassGenerator beanInfoGen = new BeanInfoClassGenerator();
                beanInfoGen.setModel(model);
                beanInfoGen.setEntity(item);
                beanInfoGen.setPackageName (getPackageName(model));
                beanInfoGen.setQualifiedClassName(beanInfoClassName);
                beanInfoGen.setBeanClass(qualifiedClassName);
                beanInfoGen.generate(null);
                beanInfoGen.getHibernateType();
            }
        }

        generatedModels.put(modelName, classesGenerated);
    }

    /**
     * Get the fully qualified name of the java class that is the complete persistent type for the fiber entity.
     *
     * @param model The model lcm.
     * @param entity The fiber entity.
     * @return the fully qualified class name.
     */
    public String getQualifiedName(Model model, Entity entity)
    {
        return getPackageName(model) + "." + entity.getName();
    }

    /**
     * Get the list of classes generated for a given model.
     * @param modelName name of the model.
     * @return List of the classes generated for a given model.
     */
    public List<String> getGeneratedClasses(String modelName)
    {
        // Null for a model that was never generated or has been cleared.
        return generatedModels.get(modelName);
    }

    private void updatePackageCount(String modelName)
    {
            Integer count = packageCounter.get(modelName);
            packageCounter.put(modelName, (count != null) ? count + 1 : 1);
    }

    /**
     * True for more than one id property, or for a single id whose leaf type is an entity with a
     * composite id. An entity with no id properties throws from next().
     */
    protected boolean generateIdClass(Entity item)
    {
        if (item.getIdProperties().size() > 1)
            return true;
        
        Type idType = item.getIdProperties().iterator().next().getType().getLeafType();
        if (idType.isPersistentEntity() && ((Entity )idType).getIdProperties().size() > 1)
            return true;

        return false;
    }

    protected boolean generateBeanInfoClass(Entity item)
    {
        Collection<DataProperty> propertyCollection = item.getDataProperties();
        for (DataProperty dataProperty: propertyCollection)
        {
            if (BeanInfoClassGenerator.requiresBeanInfo(dataProperty.getName()))
                return true;
        }

        return false;
    }

    protected String getAliasQualifiedName(Model model, Entity entity)
    {
        return model.getName()+ "." +entity.getName();
    }

    protected String getPackageName(Model model)
    {
        String modelName = model.getName();
        // With no count yet, the name falls back to package1, matching what the first generate run
        // uses.
        Integer count = packageCounter.get(modelName);
        if (count == null)
            count = 1;

        return modelName+".package"+count;
    }
}
