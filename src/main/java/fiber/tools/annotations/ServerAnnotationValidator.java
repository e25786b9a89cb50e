package fiber.tools.annotations;

import fiber.core.api.Annotated;
import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;

/**
 * Checks the server annotations of a model: a DMS page-size on an entity or a property must be a
 * whole number above 0. Other items are not checked.
 */
public class ServerAnnotationValidator implements AnnotationValidator, ServerAnnotationConstants
{
    public void validate(Annotated target, Location location, BuildContext context)
    {
        if (!(target instanceof Entity || target instanceof Property))
        {
            return;
        }
        String pageSize = target.getAnnotationItem(DMS_GROUP, PAGE_SIZE_ITEM);
        if (pageSize != null && !isPositiveWholeNumber(pageSize.trim()))
        {
            context.reportError(location, target + ": " + DMS_GROUP + " " + PAGE_SIZE_ITEM + " '" + pageSize
                + "' is not a whole number above 0");
        }
    }

    private static boolean isPositiveWholeNumber(String value)
    {
        try
        {
            return Integer.parseInt(value) > 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
