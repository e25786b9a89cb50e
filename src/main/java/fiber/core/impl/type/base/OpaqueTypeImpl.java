package fiber.core.impl.type.base;

/**
 * A type named in FML that is neither a base type nor an entity of the model: an outside class
 * name.
 */
public class OpaqueTypeImpl extends BaseTypeImpl
{
    public OpaqueTypeImpl(String expression)
    {
        super(expression);
    }
}
