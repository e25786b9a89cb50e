/*
 * Removes, in place, every entity whose ServerProperties ServerType is not exactly LCDS or whose
 * CustomDestinationFlag is set, returning the same collection.
 */
package fiber.data.services;

import fiber.core.api.entity.Entity;
import fiber.tools.annotations.ServerAnnotationConstants;

import java.util.Collection;
import java.util.Iterator;

public class ModelUtil implements ServerAnnotationConstants
{

	public static Collection<Entity> removeNonLCDSEntities( Collection<Entity> collection )
	{
		Iterator<Entity> entityIterator = collection.iterator();

		while ( entityIterator.hasNext() )
		{
			Entity entity = entityIterator.next();
			
			String serverType = entity.getAnnotationItem( "ServerProperties", "ServerType" );
			if ( !"LCDS".equals(serverType) )
			{
				entityIterator.remove();
				continue;
			}
			
			String customDest = entity.getAnnotationItem( "ServerProperties", "CustomDestinationFlag" );
			// parseBoolean is true only for "true" in any case, so a missing flag keeps the
			// entity.
			if (Boolean.parseBoolean(customDest))
			{
				entityIterator.remove();
			}
		}

		return collection;
	}

}
