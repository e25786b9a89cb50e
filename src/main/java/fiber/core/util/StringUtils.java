package fiber.core.util;

/**
 * String helpers used by the code generators.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * @return the string with its first character upper-cased; null and empty as given
     */
    public static String capitalize(String str)
    {
        if (str == null || str.isEmpty())
        {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * @return the text after the last separator, or the whole string when the separator is absent
     */
    public static String substringAfterLast(String str, String separator)
    {
        int index = str.lastIndexOf(separator);
        return index < 0 ? str : str.substring(index + separator.length());
    }
}
