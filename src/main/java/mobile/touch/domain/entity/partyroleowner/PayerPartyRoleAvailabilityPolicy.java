/*
 * Availability policy for payer owners: isUserTypeOnly always returns false.
 */
package mobile.touch.domain.entity.partyroleowner;

public class PayerPartyRoleAvailabilityPolicy
    implements PartyRoleAvailabilityPolicy
{
    @Override
    public boolean isUserTypeOnly()
    {
        return false;
    }
}
