package fiber.data;

import flex.messaging.LocalizedException;
import flex.messaging.util.PropertyStringResourceLoader;

/**
 * The base class for LCM exceptions.
 */
public class FiberException extends LocalizedException
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------

    static final long serialVersionUID = 1L;

    /**
     * The bundle that holds messages for this exception
     */
    public static final String MODEL_BUNDLE = "fiber/data/errors";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Constructs an instance of FiberException that reads its messages from the model bundle.
     */
    public FiberException()
    {
        // Each instance gets its own loader over the fiber/data/errors bundle, so message numbers
        // passed to setMessage resolve against entries in that bundle.
        super(new PropertyStringResourceLoader(MODEL_BUNDLE));
    }
}
