/*
 * Formats types for generated Java objects. Entities resolve to an import in the import manager's
 * home package, and opaque types are refused with an exception.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.type.base.OpaqueTypeImpl;
import fiber.gen.api.ImportManager;
import fiber.gen.java.FullyQualifiedTypeFormatter;

/**
 * The type formatter used for FIBER-generated JPA objects.
 */
public class HibernateTypeFormatter extends FullyQualifiedTypeFormatter
{
    public HibernateTypeFormatter(ImportManager importManager, Model model)
    {
        super(importManager, model);
    }

    public Object visitOpaqueType(OpaqueTypeImpl opaqueType)
    {
        throw new UnsupportedOperationException("Opaque types not supported.");
    }

    public Object visitEntity(Entity entity)
    {
        // For example, home package "a.b" and entity expression "Order" give an import of
        // "a.b.Order". The result of addImport is returned.
        String homePackage = importManager.getHomePackage();
        return importManager.addImport(homePackage + "." + entity.getExpression(), true);
    }
}
