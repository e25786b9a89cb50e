/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.adapters;

import flex.data.DataDestination;
import flex.data.assemblers.AbstractAssembler;
import flex.messaging.FlexComponent;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;

/**
 * Serves a data destination through its assembler: starts the assembler with the adapter and
 * stops it with the adapter. Messages from network clients are not served.
 */
public class JavaAdapter extends ServiceAdapter
{
    private Object assembler;

    /**
     * Refuses: this stand-in does not serve messages from network clients.
     */
    @Override
    public Object invoke(Message message)
    {
        throw new UnsupportedOperationException(
                "Messages from network clients are not served by this stand-in of the data service");
    }

    /**
     * Starts the adapter, then the destination's assembler; a failing assembler leaves the
     * adapter stopped.
     */
    @Override
    public void start()
    {
        if (isStarted())
        {
            return;
        }
        super.start();
        if (!isStarted())
        {
            return;
        }
        try
        {
            Object found = ((DataDestination)getDestination()).getFactoryInstance().lookup();
            if (found instanceof AbstractAssembler)
            {
                ((AbstractAssembler)found).setDestination((DataDestination)getDestination());
            }
            if (found instanceof FlexComponent)
            {
                ((FlexComponent)found).start();
            }
            assembler = found;
        }
        catch (RuntimeException e)
        {
            super.stop();
            throw e;
        }
    }

    /**
     * Stops the assembler that {@link #start()} started, then the adapter.
     */
    @Override
    public void stop()
    {
        Object started = assembler;
        assembler = null;
        if (started instanceof FlexComponent)
        {
            ((FlexComponent)started).stop();
        }
        super.stop();
    }
}
