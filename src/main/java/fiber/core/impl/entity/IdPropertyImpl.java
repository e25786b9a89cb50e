package fiber.core.impl.entity;

import fiber.core.api.entity.IdProperty;

/**
 * An id property of an entity read from FML; never optional.
 */
public class IdPropertyImpl extends DataPropertyImpl implements IdProperty
{
    public IdPropertyImpl(String name, String typeName)
    {
        super(name, typeName);
        setOptional(false);
    }

    @Override
    public boolean isId()
    {
        return true;
    }
}
