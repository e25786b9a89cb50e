/*
 * Builds, at run time with Javassist, a java.beans BeanInfo class for one entity's generated bean
 * class. generate creates the class in the web application class pool and makes it a Serializable
 * SimpleBeanInfo. It then adds a compiled getPropertyDescriptors method whose source is assembled
 * as text from the entity's data properties. Properties flagged by requiresBeanInfo get explicit
 * getter and setter names, and the rest leave the JavaBeans library to derive them.
 */
package fiber.data.assemblers;

import fiber.core.api.entity.DataProperty;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;

import flex.messaging.log.Log;

import java.util.Collection;

import javassist.CannotCompileException;
import javassist.CtMethod;
import javassist.CtNewMethod;

public class BeanInfoClassGenerator extends AnnotatedHibernateTypeGenerator implements EntityGeneratorTask
{
    public BeanInfoClassGenerator()
    {
      super();
    }

    /**
     * Fully qualified name of the bean class the descriptors describe; it is written into the
     * generated source as a string literal and resolved when getPropertyDescriptors runs.
     */
    protected String beanClassName;

    public void setBeanClass(String beanClassName)
    {
        this.beanClassName = beanClassName;
    }

    /**
     * Generate the BeanInfo class for one entity.
     */
    @Override
    public boolean generate(String attributeName) //Attribute name is unused by this generator implementation
    {
        // The class name, package name and bean class name must all be set before this call, since
        // each feeds the generated class.
        assert className != null;
        assert packageName != null;
        assert beanClassName != null;

        typeHelper.setHomePackage(packageName);
        // The class pool must be set before makeClass so the new class is created in it;
        // appendSystemPath adds the system class path to its search path.
        classPool = WebAppClassPool.getWebAppClassPool();
        classPool.appendSystemPath();

        if (Log.isDebug())
            log.debug("Processing bean info class for entity, " + entity.getName() + ", class = "+className);

        ctClass = classPool.makeClass(className);
        constPool = ctClass.getClassFile().getConstPool();

        addInterface("java.io.Serializable");
        setSuperclass("java.beans.SimpleBeanInfo");

        addGetPropertyDescriptors();

        if (Log.isDebug())
            log.debug("End processing bean info class for entity, " + entity.getName());

        //Handle dump classes request
        String dumpClassDir = model.getAnnotationItem("DMS", "JavaClassDirectory");

        // Class files are written to disk only when the model carries the DMS JavaClassDirectory
        // annotation item.
        if (dumpClassDir != null)
           dump(dumpClassDir);

        return true;
    }

    /**
     * Message number used when the generated getPropertyDescriptors source fails to compile.
     */
    public static final int GENERATE_DESCRIPTORS_CANNOT_COMPILE = 50109;

    /**
     *
     * public java.beans.PropertyDescriptor[] getPropertyDescriptors()
     * {
     *      try
     *      {
     *          Class beanClass = flex.messaging.util.ClassUtil.createClass("foo.Employee");
     *
     *          java.util.ArrayList descriptors = new java.util.ArrayList();
     *          descriptors.add(new java.beans.PropertyDescriptor("XName", beanClass));
     *          descriptors.add(new java.beans.PropertyDescriptor("YOB", beanClass, "getYOB", "setYOB"));
     *
     *          java.beans.PropertyDescriptor pd[] = new java.beans.PropertyDescriptor[descriptors.size()];
     *          descriptors.toArray(pd);
     *          return pd;
     *      }
     *      catch (java.beans.IntrospectionException e)
     *      {
     *          throw new Error(e.toString());
     *      }
     *}
     */
    protected void addGetPropertyDescriptors()
    {
        try
        {
            StringBuffer body = new StringBuffer();
            body.append("public java.beans.PropertyDescriptor[] getPropertyDescriptors(){ try {")
                .append("Class beanClass = flex.messaging.util.ClassUtil.createClass(\"")
                .append(beanClassName).append("\");");

            body.append("java.util.ArrayList descriptors = new java.util.ArrayList();");

            Collection<DataProperty> propertyCollection = entity.getDataProperties();
            for (DataProperty dataProperty: propertyCollection)
            {
                // Names flagged here get accessor names from formatGetter and formatSetter; the
                // others use the two-argument constructor, which derives the accessor names
                // itself.
                if (requiresBeanInfo(dataProperty.getName()))
                {
                    body.append("descriptors.add(new java.beans.PropertyDescriptor(\"")
                    .append(dataProperty.getName())
                    .append("\", beanClass, \"")
                    .append(formatGetter(dataProperty.getName()))
                    .append("\", \"")
                    .append(formatSetter(dataProperty.getName()))
                    .append("\"));");
                }
                else
                {
                    body.append("descriptors.add(new java.beans.PropertyDescriptor(\"")
                        .append(dataProperty.getName())
                        .append("\", beanClass));");
                }
            }

            body.append("java.beans.PropertyDescriptor pd[] = new java.beans.PropertyDescriptor[descriptors.size()];")
                .append("descriptors.toArray(pd);")
                .append("return pd;")
                .append("}catch (java.beans.IntrospectionException e){ throw new Error(e.toString());")
                .append("}}");

            CtMethod ctMethod = CtNewMethod.make(body.toString(), ctClass);
            ctClass.addMethod(ctMethod);
        }
        catch (CannotCompileException cce)
        {
            // A compile failure is rethrown as a ModelGenerationException carrying the entity
            // name, with the compiler exception as its root cause.
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_DESCRIPTORS_CANNOT_COMPILE, new Object[] {entity.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }

    /**
     * True when the first two characters differ in case: "xName" and "Xname" give true, while
     * "XName", "YOB" and "name" give false. Any name of one character or fewer, including an empty
     * one, returns false before charAt is reached.
     */
    public static boolean requiresBeanInfo(String fieldName)
    {
        if( fieldName.length() <= 1 )
        {
            return false;
        }

        if( Character.isUpperCase(fieldName.charAt(0)) != Character.isUpperCase(fieldName.charAt(1)) )
            return true;
        else
            return false;
    }
}
