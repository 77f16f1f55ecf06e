/*
 * Maps document role type ids to PartyRole objects, but it stores only party role ids up front and
 * loads each PartyRole through PartyRole.find on its first get. The private id map is the record
 * of which roles exist, so size and isEmpty read it. The inherited HashMap storage serves only as
 * a cache of loaded entities. Calling put(Integer, Integer) with a different id drops the cached
 * entity for that role type, so the next get loads it again.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.entity.partyrole.PartyRole;

public class PartyRoleInDocumentRoleTypeLazyLoadingMap extends HashMap<Integer, PartyRole>
{
	private static final long serialVersionUID = 3223466295660564090L;
	/**
	 * Role type id to party role id, filled only by put(Integer, Integer).
	 */
	private final Map<Integer, Integer> _partyRoleIdentifiersCollection;

	public PartyRoleInDocumentRoleTypeLazyLoadingMap()
	{
		super();
		_partyRoleIdentifiersCollection = new HashMap<Integer, Integer>();
	}
	
	@Override
	public PartyRole get(Object i_key)
	{
		PartyRole partyRole = null;

		// containsKey is inherited, so it checks the cache of loaded entities and not the id map.
		if (containsKey(i_key)) {
			partyRole = super.get(i_key);
		} else {
			try {
				// A key that is not an Integer throws ClassCastException, which is handled below,
				// and get then returns null.
				Integer documentRoleTypeId = (Integer)i_key;
				Integer partyRoleId = _partyRoleIdentifiersCollection.get(documentRoleTypeId);
				
				partyRole = PartyRole.find(partyRoleId);
				// Whatever find returns, null included, is cached here, so later gets for this key
				// skip the lookup.
				super.put(documentRoleTypeId, partyRole);
			} catch (Exception exception) {
				ExceptionHandler.handleException(exception);
			}
		}

		return partyRole;
	}
	
	@Override
	public boolean isEmpty()
	{
		return _partyRoleIdentifiersCollection.isEmpty();
	}

	public Integer put(Integer i_documentRoleTypeId, Integer i_partyRoleId)
	{
		Integer oldPartyRole = _partyRoleIdentifiersCollection.get(i_documentRoleTypeId);

		// Re-putting the same id keeps the cached entity, and a new key has nothing to evict.
		if (oldPartyRole != null && !oldPartyRole.equals(i_partyRoleId)) {
			super.remove(i_documentRoleTypeId);
		}
		
		// Returns the previous party role id, or null if the role type was new.
		return _partyRoleIdentifiersCollection.put(i_documentRoleTypeId, i_partyRoleId);
	}

	@Override
	public int size()
	{
		return _partyRoleIdentifiersCollection.size();
	}
}
