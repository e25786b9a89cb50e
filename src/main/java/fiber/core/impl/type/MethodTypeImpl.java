/*
 * Holds a filter's parameter names in order; the arity is their count, and toString shows them in
 * list form.
 */
package fiber.core.impl.type;

import fiber.core.api.type.MethodType;

import java.util.Collections;
import java.util.List;

/**
 * The signature of a filter: its parameter names in order.
 */
public class MethodTypeImpl implements MethodType
{
    private final List<String> parameterNames;

    public MethodTypeImpl(List<String> parameterNames)
    {
        // Wraps the given list read-only without copying it, so callers cannot change the names
        // through this object, but later changes to the caller's list still show through.
        this.parameterNames = Collections.unmodifiableList(parameterNames);
    }

    public List<String> getParameterNames()
    {
        return parameterNames;
    }

    public int getArity()
    {
        return parameterNames.size();
    }

    @Override
    public String toString()
    {
        return parameterNames.toString();
    }
}
