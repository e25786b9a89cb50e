package fiber.gen.api;

/**
 * Decides how generated code names a type: imported, or fully qualified.
 */
public interface ImportManager
{
    /**
     * @return the package of the generated code
     */
    String getHomePackage();

    /**
     * Registers a type the generated code refers to.
     *
     * @param qualifiedName the fully qualified type name
     * @param isModelType true when the type is generated from the model
     * @return the name the generated code must write
     */
    String addImport(String qualifiedName, boolean isModelType);
}
