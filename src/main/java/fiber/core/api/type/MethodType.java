package fiber.core.api.type;

import java.util.List;

/**
 * The signature of a filter.
 */
public interface MethodType
{
    /**
     * @return the parameter names in order
     */
    List<String> getParameterNames();

    int getArity();
}
