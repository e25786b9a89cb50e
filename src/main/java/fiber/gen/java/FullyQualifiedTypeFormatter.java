package fiber.gen.java;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.gen.api.ImportManager;

/**
 * Names the model's entities and opaque types by their fully qualified Java names.
 */
public class FullyQualifiedTypeFormatter
{
    protected ImportManager importManager;

    public FullyQualifiedTypeFormatter(ImportManager importManager, Model model)
    {
        this.importManager = importManager;
    }

    /**
     * @return the Java name of the entity's class in the home package
     */
    public Object visitEntity(Entity entity)
    {
        String homePackage = importManager.getHomePackage();
        String name = (homePackage != null) ? homePackage + "." + entity.getName() : entity.getName();
        return importManager.addImport(name, true);
    }

    /**
     * @return the outside class name that the opaque type stands for
     */
    public Object visitOpaqueType(OpaqueTypeImpl opaqueType)
    {
        return importManager.addImport(opaqueType.getExpression(), false);
    }
}
