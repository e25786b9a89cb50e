/*
 * Fixes the type expression to date, which JavaTypeHelper renders as java.util.Date.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.DateType;

/**
 * The base type date.
 */
public class DateTypeImpl extends BaseTypeImpl implements DateType
{
    public DateTypeImpl()
    {
        super("date");
    }
}
