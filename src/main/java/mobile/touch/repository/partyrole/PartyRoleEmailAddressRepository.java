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
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;

import neon.core.repository.GenericDataDbRepository;

/**
 * Lists a party role's e-mail addresses, one row each. Rows are produced only when the party
 * role's type allows e-mail addresses.
 */
public class PartyRoleEmailAddressRepository 
	extends GenericDataDbRepository
{
	private final AddressType TypeAddress = AddressType.Email;
	
	/**
	 * Initializes a new instance of the PartyRoleEmailAddressRepository class.
	 * 
	 * @param repositoryIdentity
	 * Object return a repository identity;
	 */
	public PartyRoleEmailAddressRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);   
	}
	
    /**
     * Returns data from a server environment.
     *
     * @param clientRequestInfo
     * The information about user and his mobile device.
     * @param sDataRequestInfo
     * Objects containing information about the requested data.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData sDataRequestInfo)
		throws Exception
    {
        // Delegates with no sorting or filtering; the four-argument overload uses neither.
        return this.getData(clientRequestInfo, sDataRequestInfo, null, null);
    }

    /**
     * Returns data from a client context environment.
     *
     * @param clientRequestInfo
     * The information about user and his mobile device.
     * @param entityData
     * Objects containing information about the requested data.
     * @param sortManager
     * Objects containing information about a sort.
     * @param filterManager
     * Objects containing information about a filters.
     * @return Returns an IData type object.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) 
    	throws Exception
    {
    	Entity entity = EntityType.PartyRole.getEntity();
    	PartyRole partyRole = (PartyRole)entityData.getFirstElement(entity);
    	
    	if(partyRole == null)
    		throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b", "Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));

    	boolean isPossible = this.isPossible(partyRole.getPartyRoleType());
    	
        DataTable dataTable = new DataTable();

        // Column order must match the order in which each row's values are added below.
        DataColumnCollection columns = new DataColumnCollection();
		List<Object> entityValues = new ArrayList<Object>();
        
		DataColumn column = new DataColumn("AddressEmailId");
		columns.add(column);

		column = new DataColumn("UseName");
		columns.add(column);
		
		column = new DataColumn("Email");
		columns.add(column);

		column = new DataColumn("BinaryDataId");
		columns.add(column);
        
        dataTable.loadColumns(columns);

        // When e-mail is not an allowed address type, the table still has its four columns but no
        // rows.
        if(isPossible == true)
        {    
        	ArrayList<EmailAddress> adresses = partyRole.getEmailAddresses();
        	
        	for(EmailAddress address : adresses )
        	{
        		// The list is reused for every row. toArray returns a new array, so clearing the
        		// list does not change rows already loaded.
        		entityValues.clear();
        		entityValues.add(address.getId());
        		entityValues.add(address.getUseName());
        		entityValues.add(address.getEmail());
        		// Every row gets the same fixed BinaryDataId, whatever the address.
        		entityValues.add(77);
        		dataTable.loadDataRow(entityValues.toArray());
        	}
        }
        
        return new Data(dataTable);
    }

    /**
     * Returns true only when the type is non-null and its possible address types include the
     * e-mail type's value. A null type or an empty list gives false.
     */
    public boolean isPossible(PartyRoleType partyRoleType)
    {
    	boolean result = false;
    	
    	if(partyRoleType != null)
    	{
	    	List<Integer> posibleTypes = partyRoleType.getPossibleAddressTypes();
    	
	    	for(Integer addresType : posibleTypes)
	    	{
	    		if(addresType.intValue() == this.TypeAddress.getValue())
    			{
	    			result = true;
	    			break;
    			}
	    	}
    	}
    	
    	return result;
    }
}
