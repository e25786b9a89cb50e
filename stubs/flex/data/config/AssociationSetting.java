/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.config;

/**
 * One association of a destination, as its metadata declares it.
 */
public class AssociationSetting
{
    private final String type;
    private final String property;
    private final String destination;
    private final boolean readOnly;

    /**
     * @param type the metadata element: one-to-one, one-to-many, many-to-one or many-to-many
     * @param property the associated property
     * @param destination the destination of the associated items
     * @param readOnly true when changes of the property are not written
     */
    public AssociationSetting(String type, String property, String destination, boolean readOnly)
    {
        this.type = type;
        this.property = property;
        this.destination = destination;
        this.readOnly = readOnly;
    }

    /** The metadata element that declared the association. */
    public String getType()
    {
        return type;
    }

    /** The associated property. */
    public String getProperty()
    {
        return property;
    }

    /** The destination of the associated items. */
    public String getDestination()
    {
        return destination;
    }

    /** True when changes of the property are not written. */
    public boolean getReadOnly()
    {
        return readOnly;
    }
}
