package fiber.core.api;

import java.io.BufferedReader;

/**
 * Reads a model from FML text.
 */
public interface ModelLoader
{
    /**
     * @return the model, or null when the text is not well-formed FML; the errors are then
     *         reported to the context
     */
    Model loadModel(BufferedReader reader, Location location, BuildContext context);
}
