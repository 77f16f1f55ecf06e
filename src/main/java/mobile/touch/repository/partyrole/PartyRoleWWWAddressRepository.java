/*
 * Builds a four-column in-memory table of a party role's web addresses from the PartyRole object
 * already present in the request data, without querying the database. Rows are added only when the
 * role's type lists the web address type among its possible address types. Otherwise the table
 * still has its columns but no rows.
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
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;

import neon.core.repository.GenericDataDbRepository;

public class PartyRoleWWWAddressRepository extends GenericDataDbRepository
{

    /**
     * The address type that isPossible looks for among a party role type's possible address types.
     */
    private final AddressType TypeAddress = AddressType.Web;
    
    public PartyRoleWWWAddressRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Delegates with null sorting and filtering, which the four-argument version does not use
        // anyway.
        return getData(clientInformation,entityData,null,null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortOrders, FilterManager filterManager)
            throws Exception
    {
        Data data = null;
        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        // Takes the first PartyRole element from the request data, and a missing one is rejected
        // with a translated error just below.
        PartyRole partyRole = (PartyRole) entityData.getFirstElement(partyRoleEntity);

        if(partyRole == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "929527c4-5a7b-4a90-ae3e-21207e373d1b",
                    "Nie odnaleziono encji PartyRole w żądanych danych",
                    ContextType.Error));
        }
        // A null party role type makes isPossible return false, which leaves the table without
        // rows.
        boolean isPossible = isPossible(partyRole.getPartyRoleType());
        DataTable dataTable;
        DataColumnCollection dataColumns;
        // One list is reused for every row. This works because toArray copies its current contents
        // into a new array before clear runs for the next address.
        List<Object> dataRow = new ArrayList<>();
        dataTable = new DataTable();
        dataColumns = new DataColumnCollection();
        DataColumn dataColumnId = new DataColumn("AddressWebPageId");
        dataColumns.add(dataColumnId);
        DataColumn dataColumnUseName = new DataColumn("UseName");
        dataColumns.add(dataColumnUseName);
        DataColumn dataColumnUrl = new DataColumn("Url");
        dataColumns.add(dataColumnUrl);
        DataColumn dataColumnBinaryData = new DataColumn("BinaryDataId");
        dataColumns.add(dataColumnBinaryData);
        // The values for each row below are added in the same order as these four columns.
        dataTable.loadColumns(dataColumns);
        if(isPossible) {
            ArrayList<WebAddress> webAddresses = partyRole.getWebAddresses();
            for (WebAddress item : webAddresses) {
                dataRow.clear();
                dataRow.add(item.getId());
                dataRow.add(item.getUseName());
                dataRow.add(item.getUrl());
                // Every row gets this same fixed BinaryDataId value, whatever the address.
                dataRow.add(1023);
                dataTable.loadDataRow(dataRow.toArray());
            }
        }
        data = new Data(dataTable);
           
        return data;
    }

    /**
     * Scans the type's possible address types and returns true at the first one equal to the web
     * address type's value. For example, a list holding a different type and then Web returns true
     * on the second item. A null type or no match returns false.
     */
    public boolean isPossible(PartyRoleType prt){
        boolean result = false;
        if(prt!=null){
          List<Integer> possibleAddressTypes=  prt.getPossibleAddressTypes();
          for (Integer addresType : possibleAddressTypes){
              if(addresType.intValue() == TypeAddress.getValue())
              {
                  return  true;
              }
          }
        }
        return result;
    }

}
