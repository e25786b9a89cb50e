package fiber.tools.annotations;

/**
 * The names of the annotation groups and items that the server reads and checks.
 */
public interface ServerAnnotationConstants
{
    /** The group of the data-management settings. */
    String DMS_GROUP = "DMS";

    /** The page size of an entity's destination or of an association, a whole number above 0. */
    String PAGE_SIZE_ITEM = "page-size";

    /** The group that says which server an entity is for. */
    String SERVER_PROPERTIES_GROUP = "ServerProperties";

    /** The server type of an entity. */
    String SERVER_TYPE_ITEM = "ServerType";
}
