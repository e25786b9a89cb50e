/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.config;

/**
 * One association of a destination, as its metadata declares it.
 */
public class AssociationSetting
{
    private final boolean readOnly;

    /**
     * @param readOnly true when changes of the property are not written
     */
    public AssociationSetting(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /** True when changes of the property are not written. */
    public boolean getReadOnly()
    {
        return readOnly;
    }
}
