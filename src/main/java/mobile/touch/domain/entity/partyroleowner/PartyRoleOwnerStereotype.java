/*
 * Owner stereotypes with their stored integer values: ATTENDANT is 1 and PAYER is 2.
 * getPartyRoleOwnerStereotype maps a stored value back to a constant and falls back to ATTENDANT.
 */
package mobile.touch.domain.entity.partyroleowner;

public enum PartyRoleOwnerStereotype
{
    ATTENDANT(1),
    PAYER(2)
    ;

    private int _value;

    PartyRoleOwnerStereotype(int value)
    {
        _value = value;
    }

    /**
     * Null or unmatched values give ATTENDANT rather than null. For example, 2 gives PAYER, 1
     * gives ATTENDANT, and 7 or null gives ATTENDANT. The loop stops at the first constant whose
     * value matches.
     */
    public static PartyRoleOwnerStereotype getPartyRoleOwnerStereotype(Integer partyRoleOwnerStereotypeValue)
    {
        PartyRoleOwnerStereotype stereotype = null;

        if(partyRoleOwnerStereotypeValue == null)
        {
            stereotype = PartyRoleOwnerStereotype.ATTENDANT;
        }
        else
        {
            PartyRoleOwnerStereotype[] stereotypes = PartyRoleOwnerStereotype.values();
            int count = stereotypes.length;

            for(int i = 0; stereotype == null && i < count; i++)
            {
                if(stereotypes[i].getValue() == partyRoleOwnerStereotypeValue)
                {
                    stereotype = stereotypes[i];
                }
            }

            if(stereotype == null)
            {
                stereotype = PartyRoleOwnerStereotype.ATTENDANT;
            }
        }

        return stereotype;
    }

    public int getValue()
    {
        return _value;
    }
}
