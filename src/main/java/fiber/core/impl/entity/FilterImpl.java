/*
 * The shared part of criteria and query filters: the name, the owning entity set by EntityImpl and
 * a signature. A subclass's resolve, called by EntityImpl.resolve, may replace the signature.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Filter;
import fiber.core.api.type.MethodType;
import fiber.core.impl.AnnotatedImpl;
import fiber.core.impl.type.MethodTypeImpl;

import java.util.ArrayList;

/**
 * The common part of criteria and query filters: the name, the entity and the signature.
 */
public abstract class FilterImpl extends AnnotatedImpl implements Filter
{
    private final String name;

    private EntityImpl entity;

    /**
     * Starts empty so getSignature never returns null, even for filters whose resolve never sets
     * it.
     */
    private MethodType signature = new MethodTypeImpl(new ArrayList<String>());

    protected FilterImpl(String name)
    {
        this.name = name;
    }

    void setEntity(EntityImpl entity)
    {
        this.entity = entity;
    }

    protected EntityImpl getEntity()
    {
        // Null until EntityImpl sets it; a subclass's resolve relies on it being set.
        return entity;
    }

    public String getName()
    {
        return name;
    }

    public MethodType getSignature()
    {
        return signature;
    }

    protected void setSignature(MethodType signature)
    {
        this.signature = signature;
    }

    abstract void resolve(Location location, BuildContext context);

    @Override
    public String toString()
    {
        // The prefix of this filter's error messages, e.g. "Entity Order, filter byDate".
        return entity + ", filter " + name;
    }
}
