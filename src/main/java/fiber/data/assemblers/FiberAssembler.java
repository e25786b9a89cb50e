package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.term.Term;
import fiber.core.api.type.MethodType;
import fiber.core.impl.BuildContextImpl;
import fiber.data.FiberException;
import fiber.data.services.AnnotationsUtil;
import fiber.data.services.ModelValidationException;
import fiber.runtime.entity.EntityUtility;
import fiber.runtime.entity.EntityUtilityFactory;
import fiber.runtime.entity.TermEvaluator;
import fiber.runtime.filter.FilterService;
import fiber.runtime.filter.FilterServiceFactory;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.HibernateAssembler;
import flex.data.config.AssociationSetting;
import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The FiberAssembler is a {@link AbstractAssembler} implementation that contains
 * a reference to a delegate Assembler. It performs model validation and query generation
 * before forwarding calls to the delegate to actually perform database operations.
 * 
 */
public class FiberAssembler extends AbstractAssembler implements DataModelAssembler
{
    public static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";

    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";
    
    public AbstractAssembler delegate;

    public static final String DELEGATE_ASSEMBLER_CLASS = "delegate-assembler-class";

    public static final String DEFAULT_DELEGATE_ASSEMBLER_CLASS = "flex.data.assemblers.HibernateAnnotationsAssembler";
    
    public static final String DEFAULT_FILL_FILTER = "getAll";

    public static final String JPQL_QUERY_NAME = "flex:hql";

    protected Entity entity;

    protected Model model;
    
    protected EntityUtilityFactory validatorFactory;
    
    protected BuildContext buildContext;
    
    /**
     * Logger for Fiber.
     */
    protected Logger log;

    protected FilterServiceFactory filterFactory;
    
    protected FilterService filterService;
    
    protected boolean casesensitive = true;
    
    /**
     * {@inheritDoc}
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);

        log = Log.getLogger("Service.Data.Fiber");

        String typeName = properties.getPropertyAsString(DELEGATE_ASSEMBLER_CLASS, DEFAULT_DELEGATE_ASSEMBLER_CLASS);

        // get the delegate class:
        Class<?> delegateClass = ClassUtil
                .createClass(typeName,
                 (FlexContext.getMessageBroker() == null) ? Thread.currentThread().getContextClassLoader()
                         : FlexContext.getMessageBroker().getClassLoader());
        delegate = (AbstractAssembler)ClassUtil.createDefaultInstance(delegateClass, null);

        // now initialize the delegate:
        delegate.initialize(id, properties);
        
        casesensitive = properties.getPropertyAsBoolean("LikeOperatorCaseSensitive", casesensitive);
    }

    /**
     * Validates and creates a new item through the delegate.
     */
    public void createItem(Object item)
    {
        validateCreateItem(item);
        
        // delegate to the hibernateAssemblerimpl:
        delegate.createItem(item);
    }
    
    public void validateCreateItem(Object item) throws ModelValidationException
    {
        EntityUtility validator = validatorFactory.getEntityUtility(entity);
        
        // serialize the model violations into ModelValidationException map:
        HashSet<String> failedConstraints = new HashSet<String>();
        boolean ok = validator.validate(
                item,
                failedConstraints,
                false);
        if (!ok)
        {
            // throw a ModelValidationException:
            ModelValidationException ex = new ModelValidationException();
            ex.setMessage(50500, new Object [] {entity.getName(), failedConstraints.toString()});
            throw ex;
        }
    }

    /**
     * Persists the new version of an Item where one or more properties have
     * changed after a fill operation.
     * 
     * @param newVersion Item after modification.
     * @param previousVersion Item prior to modification.
     * @param updatedProperties Subset of properties to update.
     */
    public void updateItem(Object newVersion, Object previousVersion, List updatedProperties)
    {
        validateUpdateItem(newVersion, previousVersion, updatedProperties);
        
        // Perform update() using the delegate
        delegate.updateItem(newVersion, previousVersion, updatedProperties);
    }
    
    public void validateUpdateItem(
            Object newVersion,
            Object previousVersion,
            List updatedProperties)
                    throws ModelValidationException
    {
        EntityUtility validator = validatorFactory.getEntityUtility(entity);
        
        // serialize the model violations into ModelValidationException map:
        HashSet<String> failedConstraints = new HashSet<String>();
        boolean ok = validator.validateRelevantToProperties(
                newVersion,
                updatedProperties,
                failedConstraints,
                false);
        
        if (!ok)
        {
            // throw a ModelValidationException:
            ModelValidationException ex = new ModelValidationException();
            ex.setMessage(50501, new Object [] {entity.getName(), failedConstraints.toString()});
            throw ex;
        }
    }
    
    /**
     * Removes the item that was part of a fill operation.
     * 
     * @param previousVersion Item to remove.
     */
    public void deleteItem(Object previousVersion)
    {
        validateDeleteItem(previousVersion);
        // Perform delete() using the delegate
        delegate.deleteItem(previousVersion);
    }
    
    public void validateDeleteItem(Object previousVersion) throws ModelValidationException
    {
        // no validation is performed for deletes
    }
    
    /**
     * Fills a collection of data.
     * 
     * @param fillParameters Null for no parameters or List of method parameters defined by a filter method.
     * @param ps Properties to include.
     * @param startIndex Starting offset of the fill.
     * @param numItems Number of items to fill.
     * @return Collection of items that match the search criteria.
     */
    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        // Re-write fill parameters as an array: flex:hql, <query>, [args]*
        List newFillParameters = updateFillParameters(fillParameters, false);
        return delegate.fill(newFillParameters, ps, startIndex, numItems);
    }

    /**
     * Fills a collection of data.
     * 
     * @param fillParameters Null for no parameters or List of method parameters defined by a filter method.
     * @param ps Properties to include.
     * @return Collection of items that match the search criteria.
     */
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        // Re-write fill parameters as an array: flex:hql, <query>, [args]*
        List newFillParameters = updateFillParameters(fillParameters, false);
        return delegate.fill(newFillParameters, ps);
    }

    /**
     * Finds a single item matching the given filter parameters.
     * 
     * @param parameters Null for no parameters or List of method parameters defined by a filter method.
     * @param ps Properties to include.
     * @return The matching item, or null if no items matched the given filter parameters.
     */
    public Object findItem(List parameters, PropertySpecifier ps)
    {
        List newFillParameters = updateFillParameters(parameters, false);
        return delegate.findItem(newFillParameters, ps);
    }

    /**
     * Returns a single item based on its identity.
     * 
     * @param identity Map with identity property names as keys and identity values.
     * @return Instance represented by the identity.
     */
    public Object getItem(Map identity, PropertySpecifier ps)
    {
        return delegate.getItem(identity, ps);
    }

    /**
     * Returns a collection of instances based on a collection of
     * identity values.
     * 
     * @param identityList List of identity properties.
     * @return Collection of items that match the identity values.
     */
    public List getItems(List identityList)
    {
        return delegate.getItems(identityList);
    }

    /**
     * Returns the size of the data fill.
     * 
     * @param countParameters Null for no parameters or List of method parameters defined by a filter method.
     * @return Number of entities returned by the fill.
     */
    public int count(List countParameters)
    {
        // If dynamicSizing is set to true, return -1.
        String dynamicSizing = AnnotationsUtil.getAnnotation(entity, "DMS", "dynamic-sizing");
        if (dynamicSizing != null && "true".equalsIgnoreCase(dynamicSizing))
            return -1;
        
        List newParams = updateFillParameters(countParameters, true);
        return delegate.count(newParams);
    }

    public boolean useFillPage(List fillParameters)
    {
        String namedQuery;
        
        if( fillParameters == null || fillParameters.isEmpty() )
        {
            namedQuery = DEFAULT_FILL_FILTER;
        }
        else
        { 
            namedQuery = (String)fillParameters.get(0);
        }
        
        Filter filter = entity.getFilter(namedQuery);
        String pageQueriesFromDatabase = AnnotationsUtil.getAnnotation(filter, "DMS", "page-queries-from-database");

        // if page-queries-from-database is not set, the default is true
        return (pageQueriesFromDatabase == null || "true".equalsIgnoreCase(pageQueriesFromDatabase));
    }

    /**
     * Refresh a filled collection.
     * @param fillParameters Null for no parameters or List of method parameters defined by a filter method.
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List updatedProperties)
    {
        String namedQuery = getQueryName(fillParameters);
        
        if (namedQuery == null || namedQuery.equals(DEFAULT_FILL_FILTER))
        {
            if (isCreate)
                return 2;
            else
                return 1;
        }
        
        Filter filter = entity.getFilter(namedQuery);
        if (filter != null && filter.isCriteriaBased())
        {
            CriteriaFilter cf = (CriteriaFilter)filter;
            Term criteria = cf.getCriteriaTerm();
            if (criteria != null)
            {
                boolean ordered = (cf.getOrderTerms() != null && cf.getOrderTerms().size() > 0);
                
                Map<String, Object> paramMap = getFilterParameterMap(fillParameters, filter);
                TermEvaluator tev = new TermEvaluator();

                tev.setCaseSensitive(casesensitive);

                Object result = tev.evaluate(item, criteria, paramMap);
                if (result != null && result instanceof Boolean)
                {
                    boolean inQuery = ((Boolean)result).booleanValue();
                    if (!inQuery)
                    {
                        return 3;
                    }
                    else if (ordered)
                    {
                        return 1;
                    }
                    else
                    {
                        return 2;
                    }
                }
            }
        }
        
        return delegate.refreshFill(fillParameters, item, isCreate, prevItem, updatedProperties);
    }

    /**
     * Adds the specified item to a filled collection.
     * 
     * @param fillParameters Null for no parameters or List of method parameters defined by a filter method.
     * @param index The index to add the item at. This may be ignored if the filled
     * collection is not ordered.
     * @param item The item to add to the filled collection.
     */
    public void addItemToFill(List fillParameters, int index, Map item)
    {
        delegate.addItemToFill(fillParameters, index, item);
    }

    /**
     * Removes the item at the specified index part of a filled collection.
     * 
     * @param fillParameters Null for no parameters or List of method parameters defined by a filter method.
     * @param index The index to remove the item from.
     * @param item The item to remove.
     */
    public void removeItemFromFill(List fillParameters, int index, Map item)
    {
        delegate.removeItemFromFill(fillParameters, index, item);
    }

    /**
     * Defines whether a fill has been changed by any create, update or delete
     * operation. This allows clients' data management services to synchronize.
     */
    public boolean autoRefreshFill(List fillParameters)
    {
        String namedQuery;
        
        if( fillParameters == null || fillParameters.isEmpty() )
        {
            namedQuery = DEFAULT_FILL_FILTER;
        }
        else
        { 
            namedQuery = (String)fillParameters.get(0);
        }
                   
	Filter filter = entity.getFilter(namedQuery);
	String autoRefreshFill = AnnotationsUtil.getAnnotation(filter, "DMS", "auto-refresh-fill");
	
	// if auto-refresh-fill is not set, then default is to automatically refresh
	return (autoRefreshFill == null || "true".equalsIgnoreCase(autoRefreshFill));
    }
    
    @Override
    public void updateCollectionProperty(Map collectionOwner, String propName, UpdateCollectionChanges changes)
    {
        if (!(delegate instanceof HibernateAssembler))
        {
            delegate.updateCollectionProperty(collectionOwner, propName, changes);
            return;
        }

        // read-only associations are not updated
        AssociationSetting assoc = this.destination.getAssociation(propName);
        if (assoc.getReadOnly())
        {
            return;
        }
        super.updateCollectionProperty(collectionOwner, propName, changes);
    }
    
    /*
     * Proxy to delegate assembler.
     */
    @Override
    public Collection getPagedCollectionProperty(Map collectionOwner,
            String propName,
            int pageOffset,
            int pageSize,
            PropertySpecifier properties)
    {
        return delegate.getPagedCollectionProperty(collectionOwner, propName, pageOffset, pageSize, properties);
    }

    @Override
    public int getPagedCollectionSize(Map collectionOwner, String propName)
    {
        return delegate.getPagedCollectionSize(collectionOwner, propName);
    }

    /**
     * @return true if both this Assembler and the delegate are started.
     */
    @Override
    public boolean isStarted()
    {
        return super.isStarted() && delegate.isStarted();
    }
    
    @Override
    public void start()
    {
        if (isStarted())
        {
            return;
        }
        
        log.info("Starting FiberAssembler for entity " + entity.getName());
        
        delegate.start();
        
        this.buildContext = new BuildContextImpl();
        validatorFactory = new EntityUtilityFactory(model, buildContext);
        filterFactory = new FilterServiceFactory();
        filterService = filterFactory.newFilterService(entity);
        
        super.start();
    }
    
    @Override
    public void stop()
    {
        if (delegate != null)
        {
            delegate.stop();
        }

        // clean up data structures:
        if (validatorFactory != null)
        {
            validatorFactory.destroy();
        }
        buildContext = null;
        validatorFactory = null;
        filterFactory = null;
        filterService = null;
        model = null;
        entity = null;    
        
        super.stop();
    }

    public void setEntity(Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return this.entity;
    }

    public void setModel(Model model)
    {
        this.model = model;
    }

    public Model getModel()
    {
        return model;
    }

    /**
     * Get query or filter name from fill parameters
     */
    protected String getQueryName(List fillParameters)
    {
        Object parameter;
        if( fillParameters == null || fillParameters.isEmpty() )
        {
            parameter = DEFAULT_FILL_FILTER;
        }
        else
        {
            parameter = fillParameters.get(0);
            if (!(parameter instanceof String))
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage(50505,
                    new Object [] { entity.getName()} );
                throw e;
            }
        }
        
        return (String)parameter;
    }

    /**
     * Get a filter's parameter map from the fill parameters.
     * A map given as second fill parameter is returned as is; a list or array is
     * mapped onto the filter's parameter names in order.
     */
    protected Map<String, Object> getFilterParameterMap(List fillParameters, Filter filter)
    {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        
        if (fillParameters.size() < 2)
            return paramMap;
        
        Object param = fillParameters.get(1);
        if (param instanceof Map)
        {
            return (Map)param;
        }
        else if (param instanceof Object[])
        {
            param = Arrays.asList((Object[])param);
        }
        
        if (param instanceof List)
        {
            List paramList = (List)param;
            MethodType method = filter.getSignature();
            Collection<String> names = method.getParameterNames();
            int i = 0;
            for(String name: names)
            {
                paramMap.put(name, paramList.get(i++));
            }
        }
        else if (param != null)
        {
            MethodType method = filter.getSignature();
            return convertParamsToMap("refreshFill", fillParameters, method);
        }
        
        return paramMap;
    }

    /**
     * Re-writes the fill parameters as: flex:hql, query, arguments.
     */
    protected List updateFillParameters( List fillParameters, boolean countQuery)
    {
        String namedQuery = getQueryName(fillParameters);
        
        String query;
        if( countQuery )
            query = filterService.getCountQueryString(namedQuery);
        else 
            query = filterService.getQueryString(namedQuery);

        if( Log.isDebug() )
            log.debug("FiberAssembler: query '" + namedQuery + "' -> hql=" + query);
        
        // If the 2nd parameter is a map or collection, use it. Otherwise, build a
        // Map with the names of the parameters as keys.
        Object nextParam;
        if ( fillParameters != null && fillParameters.size() > 1)
        {
            nextParam = fillParameters.get(1); 
        }
        else
        {
            nextParam = new HashMap();
        }
        
        // Validate that the arguments list is correct:
        Filter filter = entity.getFilter(namedQuery);
        MethodType method = filter.getSignature();
        if (nextParam instanceof Map)
        {
            validateMapParam(namedQuery, (Map)nextParam, method);
        }
        else if (nextParam  instanceof Object[])
        {
            validateListParam(namedQuery, Arrays.asList((Object[])nextParam), method);
        }
        else if (nextParam instanceof List )
        {
            validateListParam(namedQuery, (List)nextParam, method);
        }
        else if (method.getArity() > 0)
        {
            if (nextParam == null)
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage( 50506, new Object [] { namedQuery, method.getParameterNames().toString()});
                throw e;
            }
            else
            {
                nextParam = convertParamsToMap(namedQuery, fillParameters, method);
            }
        }
        else // we are looking at a JPQL query:
        {
            if (nextParam != null)
            {
                if (!query.contains("?"))
                {
                    BadFillArgumentsException e = new BadFillArgumentsException();
                    e.setMessage(50505,
                            new Object [] { entity.getName()} );
                    throw e;
                }
                // Assume that all positional parameters are intended to be JPQL, not Fiber, parameters.
                ArrayList<Object> args = new ArrayList<Object>(fillParameters.size() - 1);
                for (int i=1; i<fillParameters.size(); i++)
                {
                    args.add(fillParameters.get(i));
                }
                nextParam = args;
            }
        }
       
        List<Object> updatedParameters = new ArrayList<Object>(3);
        
        updatedParameters.add(JPQL_QUERY_NAME);
        updatedParameters.add(query);
        updatedParameters.add(nextParam);
        
        return updatedParameters;
    }

    /**
     * Maps the positional fill parameters onto the method's parameter names.
     */
    protected Map<String, Object> convertParamsToMap(String namedQuery, List fillParameters, MethodType method)
    {
        // convert to map:
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        int i = 1; // first parameter is named query string
        for (String key : method.getParameterNames())
        {
            if( i == fillParameters.size() )
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage( 50503, new Object [] { i-1, namedQuery, method.getArity()});
                throw e;
            }
            Object value = fillParameters.get(i);
            paramMap.put(key, value);
            ++i;
        }
        return paramMap;
    }

    /**
     * Checks that the number of list arguments matches the method's arity.
     * @param namedQuery
     * @param parameterList
     * @param method
     */
    protected void validateListParam(String namedQuery, List parameterList, MethodType method)
    {
        int numArgs = parameterList.size();
        int arity = method.getArity();
        if (arity > 0 && arity != numArgs)
        {
            BadFillArgumentsException e = new BadFillArgumentsException();
            e.setMessage( 50503, new Object [] { numArgs, namedQuery, arity});
            throw e;
        }
    }
    
    /**
     * Checks that the map contains every parameter name of the method.
     * @param namedQuery
     * @param mapParam
     * @param method
     */
    protected void validateMapParam(String namedQuery, Map mapParam, MethodType method)
    {
        Collection<String> paramNames = method.getParameterNames();
        for (String name: paramNames)
        {
            if (!mapParam.containsKey(name))
            {
                BadFillArgumentsException e = new BadFillArgumentsException();
                e.setMessage( 50502, new Object [] { name, namedQuery, paramNames.toString()} );
                throw e;
            }
        }
    }

    public static class BadFillArgumentsException extends FiberException
    {
        static final long serialVersionUID = 1L;
    }
}
