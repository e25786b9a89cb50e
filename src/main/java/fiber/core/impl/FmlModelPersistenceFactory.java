package fiber.core.impl;

import fiber.core.api.ModelLoader;

/**
 * Makes the objects that read models from FML.
 */
public class FmlModelPersistenceFactory
{
    public ModelLoader newModelLoader()
    {
        return new FmlModelLoaderImpl();
    }
}
