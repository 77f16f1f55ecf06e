/*
 * Lists a party role's registered identifiers as name-value rows. getData takes the first
 * PartyRole from the request entity data and fails with a translated error when there is none. It
 * then lets the base class set up the columns and adds one row per registered identifier, ignoring
 * the sort and filter managers.
 */
package mobile.touch.repository.partyrole;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.BaseNameValueRepository;

public class PartyRoleIdentifiersRepository extends BaseNameValueRepository
{
	//region Constructor
	
	public PartyRoleIdentifiersRepository(RepositoryIdentity identity)
	{
		super(identity);
	}
	
	//endregion
	
	//region Overrided Methods

	@Override
	public IData getData(ClientRequestInfo clientInformation,
		EntityData dataEntity, SortManager sortManager, FilterManager filterManager) throws Exception 
	{
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		PartyRole partyRole = (PartyRole)dataEntity.getFirstElement(partyRoleEntity);
		
		if (partyRole == null)
		{			
			throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
				"Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));
		}
		
		DataTable dT = new DataTable();
		// Column setup comes from the base class and must happen before any createRow call adds
		// rows to this table.
		createColumns(dT, false);
		
		for(RegisteredIdentifier registeredIdentifier : partyRole.getRegisteredIdentifiers())
		{
			// Each row passes the identifier itself, the fixed label "Identifier", the
			// identifier's name and its value, with null as the final argument; a role with no
			// identifiers yields a table with columns only.
			createRow(dT, registeredIdentifier, "Identifier", 
					  registeredIdentifier.getName(), registeredIdentifier.getIdentifier(), null);
		}
		
		Data result = new Data(dT);
		
		return result;
	}
	
	//endregion
}
