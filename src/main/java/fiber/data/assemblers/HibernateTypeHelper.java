package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.gen.java.JavaTypeHelper;

/**
 * The Java type helper used for FIBER-generated JPA objects.
 */
public class HibernateTypeHelper extends JavaTypeHelper
{
    public HibernateTypeHelper(Model model)
    {
        super(model);
        typeFormatter = new HibernateTypeFormatter(this, model);
    }
}
