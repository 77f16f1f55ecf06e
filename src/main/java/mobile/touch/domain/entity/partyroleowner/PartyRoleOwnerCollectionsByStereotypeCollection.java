/*
 * Groups owner collections by stereotype, as a HashMap from stereotype to a
 * PartyRoleOwnerCollection keyed by owner type id. putPartyRoleOwner creates the inner collection
 * on first use for a stereotype. getPartyRoleOwnerByType searches across all stereotypes. putAll
 * and put store references to inner collections, so later changes to those collections show up
 * here too.
 */
package mobile.touch.domain.entity.partyroleowner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PartyRoleOwnerCollectionsByStereotypeCollection
{
    private Map<PartyRoleOwnerStereotype, PartyRoleOwnerCollection> _partyRoleOwnerByStereotypeCollection;

    public PartyRoleOwnerCollectionsByStereotypeCollection()
    {
        _partyRoleOwnerByStereotypeCollection = new HashMap<PartyRoleOwnerStereotype, PartyRoleOwnerCollection>();
    }

    public void clear()
    {
        _partyRoleOwnerByStereotypeCollection.clear();
    }

    public PartyRoleOwnerCollection get(PartyRoleOwnerStereotype stereotype)
    {
        return _partyRoleOwnerByStereotypeCollection.get(stereotype);
    }

    /**
     * Scans each stereotype's collection in HashMap iteration order and stops at the first match.
     * If the same type id were stored under two stereotypes, which owner is returned depends on
     * that order. Returns null when the map is empty or no collection has the id.
     */
    public PartyRoleOwner getPartyRoleOwnerByType(Integer partyRoleOwnerTypeId)
    {
        PartyRoleOwner partyRoleOwner = null;

        if(!_partyRoleOwnerByStereotypeCollection.isEmpty())
        {
            Iterator<PartyRoleOwnerCollection> iterator = _partyRoleOwnerByStereotypeCollection.values().iterator();

            while(partyRoleOwner == null && iterator.hasNext())
            {
                partyRoleOwner = iterator.next().get(partyRoleOwnerTypeId);
            }
        }

        return partyRoleOwner;
    }

    public boolean isEmpty()
    {
        return _partyRoleOwnerByStereotypeCollection.isEmpty();
    }

    public Iterator<Map.Entry<PartyRoleOwnerStereotype, PartyRoleOwnerCollection>> iterator()
    {
        return _partyRoleOwnerByStereotypeCollection.entrySet().iterator();
    }

    public void put(PartyRoleOwnerStereotype stereotype, PartyRoleOwnerCollection partyRoleOwners)
    {
        _partyRoleOwnerByStereotypeCollection.put(stereotype, partyRoleOwners);
    }

    public void putAll(PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwnersCollections)
    {
        _partyRoleOwnerByStereotypeCollection.putAll(partyRoleOwnersCollections._partyRoleOwnerByStereotypeCollection);
    }

    /**
     * Creates and registers the stereotype's inner collection when it is missing, so callers need
     * not call put first. An existing owner with the same type id in that stereotype is replaced.
     */
    public void putPartyRoleOwner(PartyRoleOwnerStereotype stereotype, Integer partyRoleOwnerTypeId, PartyRoleOwner partyRoleOwner)
    {
        PartyRoleOwnerCollection partyRoleOwnerCollection = _partyRoleOwnerByStereotypeCollection.get(stereotype);

        if(partyRoleOwnerCollection == null)
        {
            partyRoleOwnerCollection = new PartyRoleOwnerCollection();
            _partyRoleOwnerByStereotypeCollection.put(stereotype, partyRoleOwnerCollection);
        }

        partyRoleOwnerCollection.put(partyRoleOwnerTypeId, partyRoleOwner);
    }

    public Collection<PartyRoleOwnerCollection> values()
    {
        return _partyRoleOwnerByStereotypeCollection.values();
    }
}
