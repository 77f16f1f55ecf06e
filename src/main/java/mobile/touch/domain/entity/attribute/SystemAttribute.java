/*
 * Lists fixed business attributes by negative id and name, with an optional parent id that links
 * the location attributes into a chain: County to Subprovince to Province to Country, whose parent
 * is null. Lookups by id or by name scan values() in order and return null when nothing matches.
 */
package mobile.touch.domain.entity.attribute;

/**
    Atrybuty biznesowe.
*/
public enum SystemAttribute
{
    Province(-101, "Province", -109),
    Subprovince(-102, "Subprovince", -101),
    Country(-109, "Country", null),
    County(-110, "Commune", -102),
    Signature(-177, "Podpis", null),
    Receiver(-550, "Odbiorca", null),
    Payer(-551, "Płatnik", null);

    private int _value;
    private String _name;
    private Integer _parentAttributeId;

    private SystemAttribute(int value, String name, Integer parentAttributeId)
    {
        _value = value;
        _name = name;
        _parentAttributeId = parentAttributeId;
    }

    public static SystemAttribute getType(int value)
    {
        SystemAttribute result = null;

        for (SystemAttribute tmp : values())
        {
            if (tmp.getValue() == value)
            {
                result = tmp;
                break;
            }
        }

        return result;
    }

    public static SystemAttribute getType(String value)
    {
        SystemAttribute result = null;

        for (SystemAttribute tmp : values())
        {
            // Matching uses the stored name, not the constant name, so getType("Commune") finds
            // County while getType("County") returns null; a null argument also returns null.
            if (tmp.getName().equals(value))
            {
                result = tmp;
                break;
            }
        }

        return result;
    }

    public String getName()
    {
        return _name;
    }

    public Integer getParentAttributeId()
    {
        return _parentAttributeId;
    }

    public int getValue()
    {
        return _value;
    }
}
