/*
 * Picks the availability policy for a stereotype: PAYER gets the payer policy and every other
 * stereotype gets the attendant policy. A new instance is returned on each call, and a null
 * stereotype throws NullPointerException at the switch.
 */
package mobile.touch.domain.entity.partyroleowner;

public class PartyRoleOwnerAvailabilityPolicyFactory
{
    public static PartyRoleAvailabilityPolicy getPartyRoleOwnerAvailabilityPolicy(PartyRoleOwnerStereotype partyRoleOwnerStereotype)
    {
        PartyRoleAvailabilityPolicy partyRoleAvailabilityPolicy;
        switch (partyRoleOwnerStereotype)
        {
            case PAYER:
                partyRoleAvailabilityPolicy = new PayerPartyRoleAvailabilityPolicy();
                break;
            default:
                partyRoleAvailabilityPolicy = new AttendantPartyRoleAvailabilityPolicy();
        }

        return partyRoleAvailabilityPolicy;
    }
}
