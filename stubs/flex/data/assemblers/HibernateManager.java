/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.assemblers;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * The Hibernate Configuration and SessionFactory of one model. The SessionFactory is built by
 * the first {@link #acquire()} and closed by the {@link #release()} that balances the last one.
 */
public class HibernateManager
{
    private static final String HBM2DDL = "hibernate.hbm2ddl.auto";

    private final String name;
    private final List<String> annotatedClasses;
    private final Configuration configuration = new Configuration();
    private StandardServiceRegistry registry;
    private SessionFactory sessionFactory;
    private int users;

    /**
     * Makes the Configuration of a model from its Hibernate settings and annotated classes.
     *
     * @param name the model name
     * @param annotatedClasses names of the annotated classes, found with {@code loader}
     * @param settings Hibernate settings ({@code hibernate.*})
     * @param loader the class loader of the annotated classes
     */
    public HibernateManager(String name, List<String> annotatedClasses, Properties settings, ClassLoader loader)
    {
        this.name = name;
        this.annotatedClasses = new ArrayList<String>(annotatedClasses);
        configuration.addProperties(settings);
        for (String className : annotatedClasses)
        {
            try
            {
                configuration.addAnnotatedClass(Class.forName(className, true, loader));
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("Annotated class not found: " + className, e);
            }
        }
    }

    /** The model name. */
    public String getName()
    {
        return name;
    }

    /** The names of the annotated classes. */
    public List<String> getAnnotatedClasses()
    {
        return annotatedClasses;
    }

    /** The Hibernate Configuration of the model. */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /** The SessionFactory, or null when no user holds the manager. */
    public synchronized SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    /** Opens a session; the manager must be acquired. */
    public Session openSession()
    {
        SessionFactory factory = getSessionFactory();
        if (factory == null)
        {
            throw new IllegalStateException("Hibernate is not started for model " + name);
        }
        return factory.openSession();
    }

    /**
     * Counts a user; the first one builds the SessionFactory. The schema mode
     * ({@code hibernate.hbm2ddl.auto}) is applied by the first build only.
     */
    public synchronized void acquire() throws HibernateException
    {
        if (sessionFactory == null)
        {
            StandardServiceRegistry services = new StandardServiceRegistryBuilder()
                    .applySettings(configuration.getProperties()).build();
            try
            {
                sessionFactory = configuration.buildSessionFactory(services);
            }
            catch (RuntimeException e)
            {
                StandardServiceRegistryBuilder.destroy(services);
                throw e;
            }
            registry = services;
            configuration.getProperties().remove(HBM2DDL);
        }
        users++;
    }

    /**
     * Releases a user; the last one closes the SessionFactory.
     *
     * @return true when the SessionFactory was closed
     */
    public synchronized boolean release()
    {
        if (users > 0 && --users == 0)
        {
            close();
            return true;
        }
        return false;
    }

    /** Closes the SessionFactory, whatever the users. */
    public synchronized void close()
    {
        users = 0;
        try
        {
            if (sessionFactory != null)
            {
                sessionFactory.close();
            }
        }
        finally
        {
            if (registry != null)
            {
                StandardServiceRegistryBuilder.destroy(registry);
            }
            sessionFactory = null;
            registry = null;
        }
    }
}
