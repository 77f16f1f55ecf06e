/*
 * Maps stored int codes to multiplicity constants; getType scans values() in declaration order and
 * returns the matching constant, or Unknown for a code that no constant has, so 5 gives Unknown
 * while 2 gives Proportionately.
 */
package mobile.touch.domain.entity.salespromotion;

public enum SalesPromotionGiftMultiplicity
{
    Unknown(0),
    Single(1),
    Proportionately(2);

    private int _value;

    SalesPromotionGiftMultiplicity(int value)
    {
        _value = value;
    }

    public static SalesPromotionGiftMultiplicity getType(int value)
    {
        SalesPromotionGiftMultiplicity result = Unknown;
        int size = values().length;

        for (int i = 0; i < size && result == Unknown; i++)
        {
            SalesPromotionGiftMultiplicity tmp = values()[i];

            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
