package fiber.data.services;

/**
 * Exception thrown when a model cannot be stored in, read from or removed from a Persistence.
 */
public class PersistenceException extends Exception
{
    static final long serialVersionUID = 1L;

    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
