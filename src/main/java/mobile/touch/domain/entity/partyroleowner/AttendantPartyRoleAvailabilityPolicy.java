/*
 * Availability policy for attendant owners: isUserTypeOnly always returns true.
 */
package mobile.touch.domain.entity.partyroleowner;

public class AttendantPartyRoleAvailabilityPolicy
    implements PartyRoleAvailabilityPolicy
{
    @Override
    public boolean isUserTypeOnly()
    {
        return true;
    }
}
