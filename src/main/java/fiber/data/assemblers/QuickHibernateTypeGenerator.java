/*
 * Registers an empty class under the name set by setQualifiedClassName in the shared web-app class
 * pool. A Javassist "frozen" failure becomes DUPLICATE_CLASS_ERROR, and any other runtime failure
 * becomes UNKNOWN_CLASS_GENERATION_ERROR. The build context, model and entity setters do nothing,
 * and the two-argument generate always throws.
 */
package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;

import java.util.Set;

import javassist.ClassPool;

public class QuickHibernateTypeGenerator implements EntityGeneratorTask
{

    /**
     * Message codes passed to ModelGenerationException.setMessage, each with the class name as its
     * only argument.
     */
    public static final int DUPLICATE_CLASS_ERROR = 50100;
    public static final int UNKNOWN_CLASS_GENERATION_ERROR = 50101;

    private String className;

    public QuickHibernateTypeGenerator()
    {
    }

    /**
     * Must be called before generate, which asserts that the name is set.
     */
    public void setQualifiedClassName(String qualifiedClassName)
    {
        className = qualifiedClassName;
    }

    @Override
    public boolean generate(String path)
    {
        assert (className != null);

        try
        {
            ClassPool classPool = WebAppClassPool.getWebAppClassPool();
            classPool.makeClass(className);
        }
        catch (RuntimeException rte)
        {
            ModelGenerationException me = new ModelGenerationException();
            // A message containing "frozen" is read as the name already being held by a frozen
            // class in the pool. Only the other case keeps the original exception as root cause.
            if (rte.getMessage().contains("frozen"))
            {
                me.setMessage(DUPLICATE_CLASS_ERROR, new Object[]
                    { className });
            }
            else
            {
                me.setMessage(UNKNOWN_CLASS_GENERATION_ERROR, new Object[]
                    { className });
                me.setRootCause(rte);
            }
            throw me;
        }
        return true;
    }

    @Override
    public BuildContext getBuildContext()
    {
        return null;
    }

    @Override
    public void setBuildContext(BuildContext context)
    {

    }

    @Override
    public void setModel(Model model)
    {

    }
    @Override
    public void setEntity(Entity entity)
    {

    }
    @Override
    public boolean generate(String path, Set<String> createdSourceFilesOutput)
    {
        throw new RuntimeException("Generation output tracking API not supported.  Use single argument generate API");
    }

}
