/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data;

/**
 * Names the properties a client asked for; passed through unread.
 */
public class PropertySpecifier
{
}
