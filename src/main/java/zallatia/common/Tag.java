/*
 * Holds one global name in a static field, null until setName is called.
 */
package zallatia.common;

public class Tag
{
    private static String _name;

    public static String getName()
    {
        return _name;
    }

    public static void setName(String name)
    {
        _name = name;
    }
}
