package fiber.data.services;

import fiber.data.FiberException;

/**
 * Exception thrown when there is an error validating a model
 */
public class ModelValidationException extends FiberException
{
	/**
	 * Extends FiberException directly, so catching ModelException does not catch it.
	 */
	static final long serialVersionUID = 1L;
}
