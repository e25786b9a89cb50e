/*
 * Maps model types to Java type names for generated code and acts as its own ImportManager. format
 * returns primitives for integer, long, float, double and boolean, and passes every other type to
 * formatBoxed. formatBoxed names base types by fixed strings and hands entities and opaque types
 * to a FullyQualifiedTypeFormatter built on this helper. Because addImport returns its input
 * unchanged, those names come back as given. Set the home package before formatting entities;
 * while it is null, entities get their bare names.
 */
package fiber.gen.java;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BlobType;
import fiber.core.api.type.base.BooleanType;
import fiber.core.api.type.base.DateType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.gen.api.ImportManager;

/**
 * Gives the Java type names of model types, always fully qualified.
 */
public class JavaTypeHelper implements ImportManager
{
    protected FullyQualifiedTypeFormatter typeFormatter;

    private String homePackage;

    public JavaTypeHelper(Model model)
    {
        // Passing this makes the formatter read this helper's home package and route its imports
        // through addImport below.
        typeFormatter = new FullyQualifiedTypeFormatter(this, model);
    }

    public String getHomePackage()
    {
        return homePackage;
    }

    public void setHomePackage(String homePackage)
    {
        this.homePackage = homePackage;
    }

    public String addImport(String qualifiedName, boolean isModelType)
    {
        // Ignores isModelType and records nothing, so generated code writes whatever qualified
        // name it was given.
        return qualifiedName;
    }

    /**
     * @return the Java type name, primitive for integer, long, float, double and boolean
     */
    public String format(Type type)
    {
        if (type instanceof IntegerType)
            return "int";
        if (type instanceof LongType)
            return "long";
        if (type instanceof FloatType)
            return "float";
        if (type instanceof DoubleType)
            return "double";
        if (type instanceof BooleanType)
            return "boolean";
        return formatBoxed(type);
    }

    /**
     * @return the Java type name, with wrapper classes for the primitive types
     */
    public String formatBoxed(Type type)
    {
        if (type instanceof IntegerType)
            return "java.lang.Integer";
        if (type instanceof LongType)
            return "java.lang.Long";
        if (type instanceof FloatType)
            return "java.lang.Float";
        if (type instanceof DoubleType)
            return "java.lang.Double";
        if (type instanceof BooleanType)
            return "java.lang.Boolean";
        if (type instanceof StringType)
            return "java.lang.String";
        if (type instanceof DateType)
            return "java.util.Date";
        if (type instanceof BlobType)
            return "byte[]";
        // Every collection maps to the raw java.util.List, with no element type.
        if (type.isCollectionType())
            return "java.util.List";
        if (type instanceof Entity)
            return (String) typeFormatter.visitEntity((Entity) type);
        // Any type not matched above is cast to OpaqueTypeImpl, so a type of another class
        // arriving here throws ClassCastException.
        return (String) typeFormatter.visitOpaqueType((OpaqueTypeImpl) type);
    }
}
