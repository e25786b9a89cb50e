package fiber.core.api;

/**
 * Where a model was read from, as used in error messages.
 */
public interface Location
{
    /**
     * @return a hint that identifies the source, such as a file path or a model name
     */
    String getHint();
}
