package fiber.data.log;

/**
 *  Fiber Data Logging Categories.
 */
public interface LogCategories
{

    /** Model Deployment Category */
    String MODEL_DEPLOYMENT = "Model.Deployment";

    /** Model Generation Category */
    String MODEL_GENERATION = "Model.Generation";

    /** Model Configuration Category */
    String MODEL_CONFIGURATION = "Model.Configuration";

    /** Fiber Data Service Category */
    String SERVICES_DATA_FIBER = "Service.Data.Fiber";

    /** FBS Introspector Service Category */
    String FBSERVICES_INTROSPECTION = "FbServices.Introspection";
}
