package mobile.touch.domain.entity.party;

/**
 * Stereotyp powiązania między biznesowymi rolami partnerów.
 */
public enum PartyRelationshipStereotype
{
    /** Nieznany. **/
    Unknown(0),
    /** Usługa. **/
    Service(1),
    /** Obsługiwany dostawca. **/
    ServedSupplier(2),
    /** Płatnik. **/
    Payer(3);
    /** Wartość identyfikująca typ. **/
    private int _value;

    PartyRelationshipStereotype(int value)
    {
        _value = value;
    }

    /** Zwraca powiązanie na podstawie wartości. **/
    public static PartyRelationshipStereotype getType(int value)
    {
        PartyRelationshipStereotype result = PartyRelationshipStereotype.Unknown;
        PartyRelationshipStereotype[] values = PartyRelationshipStereotype.values();

        // The loop stops at the first match other than Unknown. A value with no match, such as 7,
        // yields Unknown, and so does 0.
        for (int i = 0, size = values.length; i < size && result == PartyRelationshipStereotype.Unknown; i++)
        {
            PartyRelationshipStereotype tmp = values[i];

            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return result;
    }

    /** Pobiera wartość identyfikująca typ. **/
    public int getValue()
    {
        return _value;
    }

}
