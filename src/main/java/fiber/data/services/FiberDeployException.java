/*
 * Declares a FiberException subtype that adds nothing but a fixed serialVersionUID.
 */
package fiber.data.services;

import fiber.data.FiberException;

public class FiberDeployException extends FiberException
{
    static final long serialVersionUID = 1L;
        
}
