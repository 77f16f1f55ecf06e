/*
 * Maps the three language constants to the fixed codes 1 to 3 and back; getType scans values() in
 * declaration order and returns null for a code that matches no constant.
 */
package neon.core.synchronize.translations;

public enum LanguageType
{
    Polish(1),
    English(2),
    Deutch(3);

    private Integer _value;

    private LanguageType(int value)
    {
        _value = value;
    }

    public static LanguageType getType(int value)
    {
        LanguageType result = null;
        LanguageType[] values = LanguageType.values();
        int size = values.length;
        for (int i = 0; (i < size) && (result == null); i++)
        {
            LanguageType tmp = values[i];
            // getValue returns an Integer, and comparing it with the int unboxes it, so the codes
            // are compared as numbers, not as references.
            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }
        return result;
    }

    public Integer getValue()
    {
        return _value;
    }
}
