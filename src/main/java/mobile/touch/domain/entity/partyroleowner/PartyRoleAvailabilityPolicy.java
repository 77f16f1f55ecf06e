/*
 * Contract for stereotype-specific availability policies, each answering isUserTypeOnly.
 */
package mobile.touch.domain.entity.partyroleowner;

public interface PartyRoleAvailabilityPolicy
{
    boolean isUserTypeOnly();
}
