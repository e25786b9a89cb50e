package fiber.data.assemblers;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;

import javassist.ClassPool;

/**
 *  Creates a ClassPool that uses a class loader with a context of the current web application instance.
 */
public class WebAppClassPool extends ClassPool
{

    /**
     * One pool shared by every caller, created on the first call to getWebAppClassPool.
     */
    private static WebAppClassPool webAppClassPool = null;

    private WebAppClassPool()
    {
    }

    private WebAppClassPool(boolean useDefaultPath)
    {
        super(useDefaultPath);
    }

    private WebAppClassPool(ClassPool parent)
    {
        super(parent);
    }

    /**
     *  Returns a classloader with a context of the current web application.
     * @return The web application classloader
     */
    @Override
    public ClassLoader getClassLoader()
    {
        // The message broker's loader is preferred, so classes resolve in the web application's
        // context. Without a broker, the thread context loader is used.
        ClassLoader cl = null;
        MessageBroker mb = FlexContext.getMessageBroker();
        if (mb == null)
        {
            cl = Thread.currentThread().getContextClassLoader();
        }
        else
        {
            cl = mb.getClass().getClassLoader();
        }
        return cl;
    }

    /**
     * Factory method to get a WebAppClassPool object.
     */
    public static synchronized WebAppClassPool getWebAppClassPool()
    {
        if (webAppClassPool == null)
        {
            webAppClassPool = new WebAppClassPool();
        }
        return webAppClassPool;
    }

}
