/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.assemblers;

import flex.data.PropertySpecifier;
import flex.messaging.config.ConfigMap;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.persistence.IdClass;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.query.spi.ParameterMetadata;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.internal.AbstractQueryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

/**
 * An assembler that keeps the items of one annotated entity class with Hibernate. Its settings
 * are the {@code server} map of the destination: {@code annotated-class} (all classes of the
 * model), {@code hibernate-entity} (the class of this destination) and
 * {@code internal-hibernate-config} (the {@code hibernate.*} settings and, as
 * {@code internal-hibernate-config-name}, the model name). The destinations of one model share
 * one {@link HibernateManager}. Every operation runs in its own session and transaction;
 * Hibernate failures reach the caller as a RuntimeException caused by the HibernateException.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HibernateAssembler extends AbstractAssembler
{
    /** The first fill parameter of an HQL fill: {@code ["flex:hql", query, arguments]}. */
    public static final String HQL_FILL = "flex:hql";

    private static final Map<String, HibernateManager> MANAGERS = new HashMap<String, HibernateManager>();

    /** The manager of this assembler's model. */
    protected HibernateManager manager;

    /** The entity class of this destination. */
    protected Class<?> entityClass;

    private boolean acquired;

    /**
     * The manager of a deployed model, or null.
     */
    public static HibernateManager getHibernateManager(String modelName)
    {
        synchronized (MANAGERS)
        {
            return MANAGERS.get(modelName);
        }
    }

    /**
     * Reads the {@code server} settings and finds or makes the model's manager: a registered
     * manager is reused when its annotated classes are the same, otherwise replaced and closed.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        ConfigMap server = properties != null ? properties.getPropertyAsMap("server", null) : null;
        if (server == null)
        {
            throw new IllegalArgumentException("Destination " + id + " has no server settings");
        }
        List<String> classes = new ArrayList<String>();
        for (Object name : server.getPropertyAsList("annotated-class", Collections.emptyList()))
        {
            classes.add(String.valueOf(name).trim());
        }
        String entityName = server.getPropertyAsString("hibernate-entity", null);
        ConfigMap config = server.getPropertyAsMap("internal-hibernate-config", new ConfigMap());
        String modelName = config.getPropertyAsString("internal-hibernate-config-name", id);
        Properties settings = new Properties();
        for (Object key : config.propertyNames())
        {
            String name = String.valueOf(key);
            String value = config.getPropertyAsString(name, null);
            if (name.startsWith("hibernate.") && value != null)
            {
                settings.setProperty(name, value);
            }
        }
        if (entityName == null)
        {
            throw new IllegalArgumentException("Destination " + id + " names no hibernate-entity");
        }
        if (!classes.contains(entityName))
        {
            classes.add(entityName);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            entityClass = Class.forName(entityName, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Entity class not found: " + entityName, e);
        }
        synchronized (MANAGERS)
        {
            HibernateManager found = MANAGERS.get(modelName);
            if (found != null && found.getAnnotatedClasses().equals(classes))
            {
                manager = found;
                return;
            }
            try
            {
                manager = new HibernateManager(modelName, classes, settings, loader);
            }
            catch (HibernateException e)
            {
                throw new RuntimeException("Hibernate cannot map model " + modelName, e);
            }
            MANAGERS.put(modelName, manager);
            if (found != null)
            {
                found.close();
            }
        }
    }

    /**
     * Starts the model's SessionFactory (built, and the schema mode applied, by the first start).
     */
    @Override
    public void start()
    {
        if (isStarted())
        {
            return;
        }
        if (manager == null)
        {
            throw new IllegalStateException("HibernateAssembler " + id + " is not initialized");
        }
        synchronized (MANAGERS)
        {
            try
            {
                manager.acquire();
            }
            catch (RuntimeException e)
            {
                MANAGERS.remove(manager.getName(), manager);
                throw new RuntimeException("Hibernate could not start model " + manager.getName(), e);
            }
            MANAGERS.putIfAbsent(manager.getName(), manager);
        }
        acquired = true;
        super.start();
    }

    /**
     * Stops; the last started assembler of a model closes its SessionFactory and unregisters its
     * manager.
     */
    @Override
    public void stop()
    {
        if (acquired)
        {
            acquired = false;
            synchronized (MANAGERS)
            {
                if (manager.release())
                {
                    MANAGERS.remove(manager.getName(), manager);
                }
            }
        }
        super.stop();
    }

    @Override
    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        return execute("fill", s ->
        {
            Query query = createQuery(s, fillParameters);
            if (startIndex > 0)
            {
                query.setFirstResult(startIndex);
            }
            if (numItems > 0)
            {
                query.setMaxResults(numItems);
            }
            return prepareAll(s, query.list());
        });
    }

    @Override
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        return fill(fillParameters, ps, 0, 0);
    }

    @Override
    public Object findItem(List parameters, PropertySpecifier ps)
    {
        List found = (List)fill(parameters, ps, 0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public int count(List countParameters)
    {
        return execute("count", s ->
        {
            Object result = createQuery(s, countParameters).uniqueResult();
            return result instanceof Number ? ((Number)result).intValue() : 0;
        });
    }

    @Override
    public Object getItem(Map identity, PropertySpecifier ps)
    {
        return execute("getItem", s -> prepare(s, s.get(entityClass, toIdentifier(identity))));
    }

    /** The items with the given identities, in order; null for each one not found. */
    @Override
    public List getItems(List identityList)
    {
        return execute("getItems", s ->
        {
            List items = new ArrayList();
            for (Object identity : identityList)
            {
                items.add(prepare(s, s.get(entityClass, toIdentifier((Map)identity))));
            }
            return items;
        });
    }

    /** Saves a new item; a generated identity is set in the item. */
    @Override
    public void createItem(Object item)
    {
        execute("createItem", s -> s.save(item));
    }

    /** Merges the new version; its version property, if any, takes the stored value. */
    @Override
    public void updateItem(Object newVersion, Object previousVersion, List updatedProperties)
    {
        execute("updateItem", s ->
        {
            Object merged = s.merge(newVersion);
            s.flush();
            ClassMetadata metadata = metadata(s);
            if (metadata.isVersioned())
            {
                String version = metadata.getPropertyNames()[metadata.getVersionProperty()];
                metadata.setPropertyValue(newVersion, version, metadata.getPropertyValue(merged, version));
            }
            return null;
        });
    }

    /** Deletes the stored item with the identity of the given one, if there is one. */
    @Override
    public void deleteItem(Object previousVersion)
    {
        execute("deleteItem", s ->
        {
            Serializable key = metadata(s).getIdentifier(previousVersion, (SessionImplementor)s);
            Object stored = key != null ? s.get(entityClass, key) : null;
            if (stored != null)
            {
                s.delete(stored);
            }
            return null;
        });
    }

    @Override
    public Collection getPagedCollectionProperty(Map collectionOwner, String propName, int pageOffset, int pageSize,
            PropertySpecifier properties)
    {
        return execute("getPagedCollectionProperty", s ->
        {
            List items = new ArrayList(ownerCollection(s, collectionOwner, propName));
            int from = Math.min(Math.max(pageOffset, 0), items.size());
            int to = pageSize > 0 ? Math.min(from + pageSize, items.size()) : items.size();
            return prepareAll(s, new ArrayList(items.subList(from, to)));
        });
    }

    @Override
    public int getPagedCollectionSize(Map collectionOwner, String propName)
    {
        return execute("getPagedCollectionSize", s -> ownerCollection(s, collectionOwner, propName).size());
    }

    /**
     * Runs work in a new session and transaction; a HibernateException is rolled back and
     * thrown as the cause of a RuntimeException.
     */
    protected <T> T execute(String operation, Function<Session, T> work)
    {
        if (!isStarted())
        {
            throw new IllegalStateException("HibernateAssembler " + id + " is not started");
        }
        Session session = manager.openSession();
        Transaction tx = null;
        try
        {
            tx = session.beginTransaction();
            T result = work.apply(session);
            tx.commit();
            return result;
        }
        catch (RuntimeException e)
        {
            if (tx != null && tx.isActive())
            {
                try
                {
                    tx.rollback();
                }
                catch (HibernateException ignored)
                {
                    // the first failure is the one reported
                }
            }
            if (e instanceof HibernateException)
            {
                throw new RuntimeException(operation + " failed in " + id + ": " + describe(e), e);
            }
            throw e;
        }
        finally
        {
            try
            {
                session.close();
            }
            catch (HibernateException ignored)
            {
                // nothing left to do
            }
        }
    }

    /**
     * The HQL query of {@code ["flex:hql", query, arguments]} with its parameters bound: a Map
     * binds the named parameters the query has, a List (or array) binds the named
     * parameters, or else the positional parameters, in order. Values are converted to the parameter's expected type where Hibernate knows it.
     */
    protected Query createQuery(Session s, List parameters)
    {
        if (parameters == null || parameters.size() < 2 || !HQL_FILL.equals(parameters.get(0)))
        {
            throw new IllegalArgumentException("Fill parameters must be [\"" + HQL_FILL + "\", query, arguments]");
        }
        Query query = s.createQuery(String.valueOf(parameters.get(1)));
        ParameterMetadata metadata = query instanceof AbstractQueryImpl
                ? ((AbstractQueryImpl)query).getParameterMetadata() : null;
        Object args = parameters.size() > 2 ? parameters.get(2) : null;
        if (args instanceof Object[])
        {
            args = Arrays.asList((Object[])args);
        }
        String[] names = query.getNamedParameters();
        if (args instanceof List && names.length > 0 && metadata != null)
        {
            // A list for named parameters binds them in order of first appearance in the query.
            Arrays.sort(names, Comparator.comparingInt(
                    name -> metadata.getNamedParameterDescriptor(name).getSourceLocations()[0]));
            Map<String, Object> byName = new HashMap<String, Object>();
            for (int i = 0; i < names.length && i < ((List)args).size(); i++)
            {
                byName.put(names[i], ((List)args).get(i));
            }
            args = byName;
        }
        if (args instanceof Map)
        {
            Map named = (Map)args;
            for (String name : query.getNamedParameters())
            {
                if (!named.containsKey(name))
                {
                    continue;
                }
                Object value = named.get(name);
                if (value instanceof Collection)
                {
                    query.setParameterList(name, (Collection)value);
                    continue;
                }
                Type type = metadata != null ? metadata.getNamedParameterDescriptor(name).getExpectedType() : null;
                if (type != null && value != null)
                {
                    query.setParameter(name, convert(value, type.getReturnedClass()), type);
                }
                else
                {
                    query.setParameter(name, value);
                }
            }
        }
        else if (args instanceof List)
        {
            List positional = (List)args;
            for (int i = 0; i < positional.size(); i++)
            {
                Object value = positional.get(i);
                Type type = metadata != null && i < metadata.getOrdinalParameterCount()
                        ? metadata.getOrdinalParameterDescriptor(i + 1).getExpectedType() : null;
                if (type != null && value != null)
                {
                    query.setParameter(i, convert(value, type.getReturnedClass()), type);
                }
                else
                {
                    query.setParameter(i, value);
                }
            }
        }
        else if (args != null)
        {
            query.setParameter(0, args);
        }
        return query;
    }

    /**
     * The identifier of the entity for an identity map: the converted value of a single id, or
     * an instance of the id class (the {@code @IdClass}, else Hibernate's identifier class) with
     * each identity property set.
     */
    protected Serializable toIdentifier(Map identity)
    {
        ClassMetadata metadata = manager.getSessionFactory().getClassMetadata(entityClass);
        Type type = metadata.getIdentifierType();
        if (identity == null || identity.isEmpty())
        {
            throw new IllegalArgumentException("No identity given for " + entityClass.getName());
        }
        if (!type.isComponentType())
        {
            String name = metadata.getIdentifierPropertyName();
            Object value = identity.containsKey(name) || identity.size() > 1
                    ? identity.get(name) : identity.values().iterator().next();
            if (value == null)
            {
                throw new IllegalArgumentException("No value for identity property " + name);
            }
            return (Serializable)convert(value, type.getReturnedClass());
        }
        IdClass idClass = entityClass.getAnnotation(IdClass.class);
        Class<?> keyClass = idClass != null ? idClass.value() : type.getReturnedClass();
        Object key;
        try
        {
            key = keyClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make an identity of " + keyClass.getName(), e);
        }
        for (Object entry : identity.entrySet())
        {
            Map.Entry e = (Map.Entry)entry;
            setProperty(key, String.valueOf(e.getKey()), e.getValue());
        }
        return (Serializable)key;
    }

    /**
     * Converts a value (a number, a String, ...) to a class: numbers by value, Strings parsed,
     * dates as yyyy-MM-dd or yyyy-MM-dd hh:mm:ss; a value that does not fit is returned as is.
     */
    protected static Object convert(Object value, Class<?> target)
    {
        if (value == null || target == null)
        {
            return value;
        }
        Class<?> boxed = box(target);
        if (boxed.isInstance(value))
        {
            return value;
        }
        String text = value.toString().trim();
        try
        {
            if (Number.class.isAssignableFrom(boxed) && value instanceof Number && !(value instanceof java.math.BigDecimal))
            {
                Number n = (Number)value;
                if (boxed == Integer.class) return n.intValue();
                if (boxed == Long.class) return n.longValue();
                if (boxed == Short.class) return n.shortValue();
                if (boxed == Byte.class) return n.byteValue();
                if (boxed == Double.class) return n.doubleValue();
                if (boxed == Float.class) return n.floatValue();
            }
            if (boxed == Character.class && text.length() == 1)
            {
                return text.charAt(0);
            }
            if (java.util.Date.class.isAssignableFrom(boxed) && value instanceof String)
            {
                return text.length() > 10 ? java.sql.Timestamp.valueOf(text) : java.sql.Date.valueOf(text);
            }
            if (boxed == String.class)
            {
                return value.toString();
            }
            try
            {
                return boxed.getMethod("valueOf", String.class).invoke(null, text);
            }
            catch (NoSuchMethodException e)
            {
                return boxed.getConstructor(String.class).newInstance(text);
            }
        }
        catch (ReflectiveOperationException | IllegalArgumentException e)
        {
            return value;
        }
    }

    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive())
        {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type == char.class ? Character.class : type;
    }

    private static void setProperty(Object bean, String property, Object value)
    {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : bean.getClass().getMethods())
        {
            if (m.getName().equals(setter) && m.getParameterCount() == 1)
            {
                invoke(bean, "set", property, convert(value, m.getParameterTypes()[0]));
                return;
            }
        }
        throw new IllegalArgumentException("No identity property " + property + " on " + bean.getClass().getName());
    }

    private ClassMetadata metadata(Session s)
    {
        return s.getSessionFactory().getClassMetadata(entityClass);
    }

    private Collection ownerCollection(Session s, Map collectionOwner, String propName)
    {
        Object owner = s.get(entityClass, toIdentifier(collectionOwner));
        if (owner == null)
        {
            throw new IllegalArgumentException("No item with identity " + collectionOwner + " in " + id);
        }
        Collection items = (Collection)metadata(s).getPropertyValue(owner, propName);
        return items != null ? items : Collections.emptyList();
    }

    private List prepareAll(Session s, List items)
    {
        for (Object item : items)
        {
            prepare(s, item);
        }
        return items;
    }

    /**
     * Loads the associations of an item (one level) so that it can be read after the session
     * closes.
     */
    private Object prepare(Session s, Object item)
    {
        ClassMetadata metadata = item != null ? s.getSessionFactory().getClassMetadata(Hibernate.getClass(item)) : null;
        if (metadata != null)
        {
            Type[] types = metadata.getPropertyTypes();
            String[] names = metadata.getPropertyNames();
            for (int i = 0; i < names.length; i++)
            {
                if (types[i].isAssociationType())
                {
                    Hibernate.initialize(metadata.getPropertyValue(item, names[i]));
                }
            }
        }
        return item;
    }

    private static String describe(Throwable e)
    {
        String text = e.getMessage();
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root)
        {
            root = root.getCause();
        }
        if (root != e && root.getMessage() != null && (text == null || !text.contains(root.getMessage())))
        {
            text = text + " (" + root.getMessage() + ")";
        }
        return text;
    }
}
