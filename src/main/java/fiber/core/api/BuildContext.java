package fiber.core.api;

/**
 * Collects the errors found while a model is read and resolved.
 */
public interface BuildContext
{
    /**
     * Records an error found at the given location.
     */
    void reportError(Location location, String message);

    /**
     * @return the number of errors reported so far
     */
    int getErrorCount();
}
