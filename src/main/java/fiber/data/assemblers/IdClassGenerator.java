/*
 * Builds, at run time with Javassist, a Serializable class that holds an entity's id properties,
 * under the inherited className. generate creates the class in the shared web-app class pool and
 * adds one member for each plain id property. Each entity-typed id property is flattened into
 * members named after the referenced entity's own id properties, and those names are recorded in
 * idPropertyNames. Only after that loop does generate add equals and hashCode, whose generated
 * bodies read idPropertyNames and the plain member names. Last, it dumps the class file when the
 * model names a directory.
 */
package fiber.data.assemblers;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.type.Type;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;

import flex.messaging.log.Log;

import java.util.ArrayList;
import java.util.Collection;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

public class IdClassGenerator extends AnnotatedHibernateTypeGenerator implements EntityGeneratorTask
{

    /**
     * Flattened member names for entity-typed id properties, filled by generate in the order the
     * members are added; addEquals and addHashCode emit their comparisons and hash terms in this
     * same order.
     */
    ArrayList<String> idPropertyNames = new ArrayList<String>();

    public IdClassGenerator()
    {
    }
    
    @Override
    public boolean generate(String path)
    {
        assert (className != null);
        assert (packageName != null);

        // The home package is set before any member is added, so that types the helper resolves
        // during the loop are placed relative to the entity's package.
        typeHelper.setHomePackage(packageName);

        classPool = WebAppClassPool.getWebAppClassPool();
        // Adds the JVM's own class path to the pool, so that names such as java.io.Serializable
        // and java.lang.Object, looked up later, can be found.
        classPool.appendSystemPath();

        if (Log.isDebug())
            log.debug("Processing id class for entity, " + entity.getName() + ", class = " + className);

        // Javassist refuses a name that is already frozen in the pool; QuickHibernateTypeGenerator
        // turns that same failure into a duplicate-class error.
        ctClass = classPool.makeClass(className);
        constPool = ctClass.getClassFile().getConstPool();
        addInterface("java.io.Serializable");

        Collection <IdProperty> propertyCollection = entity.getIdProperties();
        for (IdProperty idProperty : propertyCollection)
        {
            ArrayList<String> joinColumns = new ArrayList();
            // An id property that points at a persistent entity gets no member of its own; it is
            // replaced by members built from that entity's id properties. Every other id property
            // becomes a plain member.
            if (idProperty.getType().getLeafType().isPersistentEntity())
            {
                Collection<IdProperty> idProperties = ((Entity) idProperty.getType().getLeafType()).getIdProperties();
                // This is a compound id
                if (!idProperties.isEmpty())
                {
                    // Column names come from the JoinColumns annotation, or from ColumnName when
                    // JoinColumns is absent, and are split on commas. For example "A_ID,B_ID" adds
                    // "A_ID", leaves "B_ID", then adds "B_ID" and leaves "", which ends the loop.
                    // No whitespace is trimmed, so "A_ID, B_ID" yields " B_ID".
                    String joinColumn = idProperty.getAnnotationItem("DMS", "JoinColumns");
                    if (joinColumn == null)
                        joinColumn = idProperty.getAnnotationItem("DMS", "ColumnName");
                    if (joinColumn != null)
                    {
                        while (joinColumn.length() > 0)
                        {
                            if (joinColumn.indexOf(',') != -1)
                            {
                                joinColumns.add(joinColumn.substring(0, joinColumn.indexOf(',')));
                                joinColumn = joinColumn.substring(joinColumn.indexOf(',') + 1);
                            }
                            else
                            {
                                joinColumns.add(joinColumn);
                                joinColumn = "";
                            }
                            
                        }
                    }
                }
                // i counts the names emitted for this id property, across both the plain and the
                // nested branch, and picks the join column for each name. So the listed columns
                // must follow the order in which the flattened members are added.
                int i=0;
                for (IdProperty internalIdProperty : idProperties)
                {
                    String idName;
                    if (!joinColumns.isEmpty())
                        idName = formatIdNameForPersistentEntity(idProperty, internalIdProperty, joinColumns.get(i), null);
                    else 
                        idName = formatIdNameForPersistentEntity(idProperty, internalIdProperty, null, null);

                    Type idType = internalIdProperty.getType().getLeafType();
                    // A referenced id that is itself an entity with more than one id property is
                    // expanded one more level; a single-id entity falls to the else branch and
                    // becomes one member.
                    if (idType.isPersistentEntity() && (((Entity) idType.getLeafType()).getIdProperties().size() > 1))
                    {
                        Entity idEntityType = (Entity) idType.getLeafType();
                        // Without join columns, the name computed for the outer level is passed
                        // down as a base for naming each nested member.
                        String baseName = idName;
                        for (IdProperty refIdProperty : idEntityType.getIdProperties())
                        {
                            if (!joinColumns.isEmpty())
                                idName = formatIdNameForPersistentEntity(internalIdProperty, refIdProperty, joinColumns.get(i), null);
                            else
                                idName = formatIdNameForPersistentEntity(internalIdProperty, refIdProperty, null, baseName);
                            idPropertyNames.add(idName);
                            i++;
                            addIdForPersistentEntity(refIdProperty, idName, false);
                        }
                    }
                    else 
                    {
                        idPropertyNames.add(idName);
                        i++;
                        addIdForPersistentEntity(internalIdProperty, idName, false);
                    }
                }
            }
            else
            {
                addClassMemberVariable(idProperty);
            }
        }

        // These must follow the loop, because both build their bodies from idPropertyNames and
        // from the member names the loop created.
        addEquals();
        addHashCode();

        if (Log.isDebug())
            log.debug("End processing id class for entity, " + entity.getName());
        
        // The class file is written to disk only when the model carries a JavaClassDirectory
        // annotation.
        String dumpClassDir = model.getAnnotationItem("DMS", "JavaClassDirectory");
        if (dumpClassDir != null)
            dump(dumpClassDir);

        // The result is true whenever the method completes; the equals, hashCode and getter
        // helpers report failure by throwing ModelGenerationException instead.
        return true;
    }

    /**
     * Emits only a getter returning the member. A compile failure is rethrown as
     * ModelGenerationException with GENERATE_GETTER_CANNOT_COMPILE.
     */
    @Override
    protected void addPublicGetter(DataProperty dataProperty, String propertyName, CtClass propertyClass,
        String memberVariable)
    {
        if (Log.isDebug())
            log.debug("Processing getter for property, " + propertyName);

        try
        {
            CtMethod meth = new CtMethod(propertyClass, formatGetter(propertyName), NO_ARGS, ctClass);
            // Javassist compiles this source string into the method body, so memberVariable must
            // match the name of a field already added to ctClass.
            meth.setBody("{ return " + memberVariable + "; }");
            ctClass.addMethod(meth);
        }
        catch (CannotCompileException cce)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_GETTER_CANNOT_COMPILE, new Object[]{ propertyName,
                entity.getName() });
            mge.setRootCause(cce);
            throw mge;
        }

    }

    /**
     * The generated equals requires the same runtime class, then compares each member null-safely;
     * distinct instances whose members are all null are not equal, as hashCode gives their identities.
     * For every entity-typed id property, the whole idPropertyNames list is emitted.
     */
    @Override
    protected void addEquals()
    {
        try
        {
            CtMethod meth = new CtMethod(CtClass.booleanType, "equals", new CtClass[]
                { classPool.get("java.lang.Object") }, ctClass);
            StringBuffer body = new StringBuffer(255);
            body.append('{');
            // In Javassist source, $0 is this and $1 is the first argument.
            body.append("    if ($0 == $1) { return true; }");
            body.append("    if ($1 == null) { return false; }");
            // Comparing runtime classes, rather than using instanceof, means an instance of a
            // subclass never equals an instance of this class.
            body.append("if (getClass() != $1.getClass()) { return false; }");
            body.append("final " + className + " other = (" + className + ")$1;");

            Collection<IdProperty> propertyCollection = entity.getIdProperties();
            // Starting from "if (true" keeps the condition valid however many terms follow. With
            // members a and b it becomes "if (true && a == null && b == null) { return false; }",
            // and it is reached only after every member has already compared equal.
            StringBuffer allNull = new StringBuffer("if (true");
            for (IdProperty idProperty  : propertyCollection)
            {
                if (idProperty.getType().getLeafType().isPersistentEntity())
                {
                    for (String identity : idPropertyNames)
                    {
                        allNull.append(" && " + identity + " == null");
                        body.append("if (" + identity + "== null)");
                        body.append('{');
                        body.append("    if (other." + identity + " != null) { return false; }");
                        body.append("} else if (!" + identity + ".equals(other." + identity + ")) { return false; }");
                    }
                }
                else
                {
                    String identity = formatMemberVariable(idProperty.getName());
                    allNull.append(" && " + identity + " == null");
                    body.append("if (" + identity + "== null)");
                    body.append('{');
                    body.append("    if (other." + identity + " != null) { return false; }");
                    body.append("} else if (!" + identity + ".equals(other." + identity + ")) { return false; }");
                }
            }
            body.append(allNull + ") { return false; }");
            body.append("return true;");
            body.append('}');

            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (NotFoundException nfe)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[]
                { className, entity.getName() });
            mge.setRootCause(nfe);
            throw mge;
        }
        catch (CannotCompileException cce)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_EQUALS_CANNOT_COMPILE, new Object[]
                { className, entity.getName() });
            mge.setRootCause(cce);
            throw mge;
        }
    }

    @Override
    protected void addHashCode()
    {
        try
        {
            CtMethod meth = new CtMethod(CtClass.intType, "hashCode", NO_ARGS, ctClass);
            StringBuffer body = new StringBuffer(255);
            body.append('{');
            body.append("    final int PRIME = 31;");
            body.append("    int result = 1;");

            Collection<IdProperty> propertyCollection = entity.getIdProperties();
            // The first flag puts " && " only between terms. With members a and b the condition
            // becomes "if ( (a == null) &&  (b == null))".
            body.append("if (");
            boolean first = true;
            for (IdProperty idProperty  : propertyCollection)
            {
                if (idProperty.getType().getLeafType().isPersistentEntity())
                {
                    for (String identity : idPropertyNames)
                    {
                        if (!first)
                            body.append(" && ");
                        body.append(" (" + identity + " == null)");
                        first = false;
                    }
                }
                else
                {
                    String identity = formatMemberVariable(idProperty.getName());
                    if (!first)
                        body.append(" && ");
                    body.append(" (" + identity + " == null)");
                    first = false;
                }
            }
            // When every member is null, the identity hash agrees with equals, which treats such
            // distinct instances as unequal.
            body.append(") { result = System.identityHashCode($0); }");
            body.append("    else ");
            body.append("    {");

            // Terms are folded in the same order as the condition above. With hashes 3 and 5:
            // 31*1+3 = 34, then 31*34+5 = 1059; a null member adds 0.
            for (IdProperty idProperty  : propertyCollection)
            {
                if (idProperty.getType().getLeafType().isPersistentEntity())
                {
                    for (String identity : idPropertyNames)
                    {
                        body.append("        result = PRIME * result + ((" + identity + " == null) ? 0 : " + identity + ".hashCode()); ");
                    }
                }
                else
                {
                    String identity = formatMemberVariable(idProperty.getName());
                    body.append("        result = PRIME * result + ((" + identity + " == null) ? 0 : " + identity + ".hashCode()); ");
                }
            }
            body.append("    }");
            body.append("    return result;");
            body.append('}');

            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (CannotCompileException cce)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_HASHCODE_CANNOT_COMPILE, new Object[]
                { className, entity.getName() });
            mge.setRootCause(cce);
            throw mge;
        }
    }
}
