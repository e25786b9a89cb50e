package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import flex.data.assemblers.Assembler;

/**
 * An Assembler bound to one fiber Entity and the Model holding it, each exposed through a setter
 * and getter pair.
 */
public interface DataModelAssembler extends Assembler
{
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    /**
     * Sets the Entity that will be used by this assembler instance to interact
     * with data in a data store. Entity is fiber metadata representing the JPA
     * @Entity annotated class that is the actual persistent data type.
     *
     * @param entity The Entity for the type that is used by this assembler.
     */
    void setEntity(Entity entity);
    Entity getEntity();

    /**
     * Sets the Model that will be used by this assembler to interact with data.
     *
     * @param model Model instance that is used by this assembler.
     */
    void setModel(Model model);
    Model getModel();
}
