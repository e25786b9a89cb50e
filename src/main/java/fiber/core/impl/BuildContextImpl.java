package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * A build context that counts errors and writes each one as a line to an optional writer.
 */
public class BuildContextImpl implements BuildContext
{
    private final Writer messages;

    private final int messageLevel;

    private int errorCount;

    public BuildContextImpl()
    {
        this(null, 0);
    }

    /**
     * @param messages where the errors are written, or null
     * @param messageLevel the message level, kept as given; errors are written at every level
     */
    public BuildContextImpl(Writer messages, int messageLevel)
    {
        this.messages = messages;
        this.messageLevel = messageLevel;
    }

    public void reportError(Location location, String message)
    {
        errorCount++;
        if (messages != null)
        {
            try
            {
                messages.write((location != null ? location.getHint() : null) + ": " + message + "\n");
                messages.flush();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    public int getErrorCount()
    {
        return errorCount;
    }
}
