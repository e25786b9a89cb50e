/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;

import java.util.ArrayList;

/**
 * The data service: holds data destinations, each served by a {@link JavaAdapter} and its
 * assembler. Messages from network clients are not served.
 */
public class DataService extends AbstractService
{
    /** The id of the adapter that serves destinations through an assembler. */
    public static final String JAVA_ADAPTER = "java-dao";

    /**
     * Registers the assembler adapter and makes it the default one.
     */
    public DataService()
    {
        super(false);
        registerAdapter(JAVA_ADAPTER, JavaAdapter.class.getName());
        setDefaultAdapter(JAVA_ADAPTER);
    }

    /**
     * Creates a {@link DataDestination} with no channels and registers it with this service.
     * The service must already belong to a message broker.
     */
    @Override
    public Destination createDestination(String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException("A destination needs an id");
        }
        getMessageBroker().isDestinationRegistered(id, getId(), true);
        DataDestination destination = new DataDestination();
        destination.setId(id);
        destination.setManaged(isManaged());
        destination.setChannels(new ArrayList<String>());
        destination.setService(this);
        return destination;
    }

    /**
     * Refuses: this stand-in does not serve messages from network clients.
     */
    @Override
    public Object serviceMessage(Message message)
    {
        throw new UnsupportedOperationException(
                "Messages from network clients are not served by this stand-in of the data service");
    }

    @Override
    protected void setupServiceControl(MessageBroker broker)
    {
        // not manageable
    }
}
