/*
 * Maps address kinds to the integer values of their EntityType entries, with Unknown as 0, and
 * getType turns an integer back into its constant.
 */
package mobile.touch.domain.entity.party;

import mobile.touch.domain.EntityType;

public enum UseModeType
{
    Unknown(0),

    Geo(EntityType.GeographicAddress.getValue()),

    Email(EntityType.EmailAddress.getValue()),

    Telecom(EntityType.TelecomAddress.getValue()),

    WebPage(EntityType.WebAddress.getValue()),

    RegisteredIdentifier(EntityType.RegisteredIdentifier.getValue()),;


    private int _value;

    UseModeType(int value)
    {
        _value = value;
    }

    public static UseModeType getType(int value)
    {
        UseModeType result = Unknown;
        int size = values().length;

        UseModeType tmp;

        // Scans in declaration order and stops after the first match, so if two constants shared a
        // value the earlier one would win. An unmatched value yields Unknown; for example,
        // getType(EntityType.EmailAddress.getValue()) returns Email.
        for (int i = 0; i < size; i++)
        {
            if (result != Unknown)
            {
                break;
            }

            tmp = values()[i];

            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return  result;
    }

    public int getValue()
    {
        return _value;
    }
}
