/*
 * Wraps a HashMap of party role owners keyed by owner type id, so each type holds at most one
 * owner. put replaces an existing owner of the same type, and putAll copies another collection's
 * entries, keeping the same owner objects. values and iterator expose live views of the map.
 */
package mobile.touch.domain.entity.partyroleowner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PartyRoleOwnerCollection
{
    private Map<Integer, PartyRoleOwner> _partyRoleOwners;

    public PartyRoleOwnerCollection()
    {
        _partyRoleOwners = new HashMap<Integer, PartyRoleOwner>();
    }

    public void clear()
    {
        _partyRoleOwners.clear();
    }

    public PartyRoleOwner get(Integer partyRoleOwnerTypeId)
    {
        return _partyRoleOwners.get(partyRoleOwnerTypeId);
    }

    public boolean isEmpty()
    {
        return _partyRoleOwners.isEmpty();
    }

    public Iterator<Map.Entry<Integer, PartyRoleOwner>> iterator()
    {
        return _partyRoleOwners.entrySet().iterator();
    }

    public void put(Integer partyRoleOwnerTypeId, PartyRoleOwner partyRoleOwner)
    {
        _partyRoleOwners.put(partyRoleOwnerTypeId, partyRoleOwner);
    }

    public void putAll(PartyRoleOwnerCollection partyRoleOwnerCollection)
    {
        _partyRoleOwners.putAll(partyRoleOwnerCollection._partyRoleOwners);
    }

    public Collection<PartyRoleOwner> values()
    {
        return _partyRoleOwners.values();
    }
}
