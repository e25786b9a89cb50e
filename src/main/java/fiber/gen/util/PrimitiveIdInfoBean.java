package fiber.gen.util;

import fiber.core.api.entity.IdProperty;

/**
 * One identity column of an entity: the id property of base type that supplies its value.
 */
public class PrimitiveIdInfoBean
{
    private final IdProperty idProperty;

    public PrimitiveIdInfoBean(IdProperty idProperty)
    {
        this.idProperty = idProperty;
    }

    /**
     * @return the id property of base type, possibly one of a referenced entity
     */
    public IdProperty getIdProperty()
    {
        return idProperty;
    }
}
