/*
 * Builds a display table of a party role's geographic addresses. getData takes the PartyRole from
 * the request entity data and uses isPossible to check whether its role type allows the Geo
 * address type. It then reloads the role's geographic addresses and emits one row per address. The
 * thirteen columns are declared first, and each row's values are appended in the same order, so
 * the two sequences must stay aligned. If the role type does not allow Geo addresses, the result
 * still has every column but no rows.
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

import mobile.touch.core.UserLocationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;

import neon.core.repository.GenericDataDbRepository;

public class PartyRoleGeographicalAddressRepository extends GenericDataDbRepository
{
    //region Constructors

    public PartyRoleGeographicalAddressRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    //endregion Constructors

    //region Public Methods

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData dataEntity) throws Exception
    {
        // Delegates to the four-argument overload with no sort or filter manager; that overload
        // does not consult either one.
        return this.getData(clientInformation, dataEntity, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData dataEntity,
            SortManager sortManager, FilterManager filterManager) throws Exception
    {
        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        // Only the first PartyRole element is used; any further ones in the entity data are
        // ignored.
        PartyRole partyRole = (PartyRole)dataEntity.getFirstElement(partyRoleEntity);

        // A request without a PartyRole fails with a translated error rather than returning an
        // empty table.
        if (partyRole == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
                "Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));
        }

        boolean isPossible = isPossible(partyRole.getPartyRoleType());
        // The reload must come before getGeographicAddresses is read below, and it runs even when
        // isPossible is false and no rows are emitted.
        partyRole.reloadGeoAddresses();


        DataTable dataTable = new DataTable();
        DataColumnCollection columns = new DataColumnCollection();
        // One list is reused for every row; clearing it per address is safe because toArray gives
        // loadDataRow a fresh array each time.
        List<Object> rowData = new ArrayList();

        DataColumn columnUseName = new DataColumn("UseName");
        columns.add(columnUseName);

        DataColumn columnStreet = new DataColumn("Street");
        columns.add(columnStreet);

        DataColumn columnHouseNumber = new DataColumn("HouseNumber");
        columns.add(columnHouseNumber);

        DataColumn columnPostalCode = new DataColumn("PostalCode");
        columns.add(columnPostalCode);

        DataColumn columnCity = new DataColumn("City");
        columns.add(columnCity);

        DataColumn columnLatitude = new DataColumn("Latitude");
        columns.add(columnLatitude);

        DataColumn columnLongitude = new DataColumn("Longitude");
        columns.add(columnLongitude);

        DataColumn columnAddressGeoId = new DataColumn("AddressGeoId");
        columns.add(columnAddressGeoId);

        DataColumn columnBinaryDataId = new DataColumn("BinaryDataId");
        columns.add(columnBinaryDataId);

        DataColumn columnGeoBinaryDataId = new DataColumn("GeoBinaryDataId");
        columns.add(columnGeoBinaryDataId);

        DataColumn columnHasCoordinates = new DataColumn("HasCoordinates");
        columns.add(columnHasCoordinates);

        DataColumn columnAddress = new DataColumn("Address");
        columns.add(columnAddress);

        DataColumn columnActionButtonActivity = new DataColumn("ActionButtonActivity");
        columns.add(columnActionButtonActivity);

        // Column order fixes the position of each value added to rowData below: the eighth value
        // (the address id) lands in AddressGeoId, the ninth in BinaryDataId, and so on.
        dataTable.loadColumns(columns);

        if (isPossible)
        {
            ArrayList<GeographicAddress> listGeographicAddress = partyRole.getGeographicAddresses();

            for (GeographicAddress item : listGeographicAddress)
            {
                rowData.clear();

                rowData.add(item.getUseName());
                rowData.add(item.getStreet());
                rowData.add(item.getHouseNumber());
                rowData.add(item.getPostalCode());
                rowData.add(item.getCity());
                rowData.add(item.getLatitude());
                rowData.add(item.getLongitude());

                rowData.add(item.getId());
                // binary data id of the address icon
                rowData.add(78);

				// Both coordinates must be present; an address with a latitude but no longitude
				// counts as having none, so GeoBinaryDataId gets null and HasCoordinates gets
				// false.
				boolean hasCoordinates = item.getLatitude() != null && item.getLongitude() != null;

				if (hasCoordinates)
				{
					// binary data id of the location icon
					rowData.add(1394);
				}
				else
				{
					rowData.add(null);
				}

                rowData.add(hasCoordinates);
                rowData.add(item.getFormatedAddress());

                UserLocationManager locationManager = UserLocationManager.getInstance();

                // ActionButtonActivity is the inverse of the location manager's state: true while
                // it is not running, false while it runs.
                rowData.add(!locationManager.isRunning());

                dataTable.loadDataRow(rowData.toArray());
            }
        }

        Data result = new Data(dataTable);
        return result;
    }

    /**
     * Returns true as soon as one of the role type's allowed address type codes equals the Geo
     * code; a null role type or an empty code list gives false.
     */
    public boolean isPossible(PartyRoleType partyRoleType)
    {
        boolean result = false;

        if (partyRoleType != null)
        {
            List<Integer> intList = partyRoleType.getPossibleAddressTypes();

            for (Integer addresType : intList)
            {
                if (addresType.intValue() == TypeAddress.getValue())
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    //endregion Public Methods


    //region Private Fields

    private final AddressType TypeAddress = AddressType.Geo;

    //endregion Private Fields
}
