/*
 * Builds a table of a party role's telecom addresses. getData pulls the first PartyRole from the
 * request entity data and uses isPossible to check whether its role type allows the Tele address
 * type. It emits one row per telecom address holding its number, use name, id and an icon id. The
 * four columns are declared first, and each row's values are appended in the same order. If Tele
 * is not allowed, the table keeps its columns but has no rows.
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
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;

import neon.core.repository.GenericDataDbRepository;

public class PartyRoleTelecomAddressRepository extends GenericDataDbRepository
{
	//region Constructor

	public PartyRoleTelecomAddressRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	//endregion

	//region Public Methods

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData dataEntity) throws Exception
	{
		// Delegates with no sort or filter manager, which the full overload does not consult.
		return this.getData(clientInformation, dataEntity, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData dataEntity,
			SortManager sortManager, FilterManager filterManager) throws Exception
	{
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		PartyRole partyRole = (PartyRole)dataEntity.getFirstElement(partyRoleEntity);

		// Missing PartyRole data is reported as a translated error, not as an empty result.
		if (partyRole == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
					"Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));
		}

		// No reload is made before reading; getTelecomAddresses is used as the role currently
		// holds it.
		boolean isPossible = isPossible(partyRole.getPartyRoleType());

		DataTable dataTable = new DataTable();
		DataColumnCollection columns = new DataColumnCollection();
		// Shared across rows; clearing it per address is safe because toArray passes a fresh array
		// to loadDataRow.
		List<Object> rowData = new ArrayList();

		DataColumn columnNumber = new DataColumn("Number");
		columns.add(columnNumber);

		DataColumn columnUseName = new DataColumn("UseName");
		columns.add(columnUseName);

		DataColumn columnAddressTelecomId = new DataColumn("AddressTelecomId");
		columns.add(columnAddressTelecomId);

		DataColumn columnBinaryDataId = new DataColumn("BinaryDataId");
		columns.add(columnBinaryDataId);

		// The column order Number, UseName, AddressTelecomId, BinaryDataId must match the order in
		// which values are added to rowData below.
		dataTable.loadColumns(columns);

		if (isPossible)
		{
			ArrayList<TelecomAddress> listTelecomAddress = partyRole.getTelecomAddresses();

			for (TelecomAddress item : listTelecomAddress)
			{
				rowData.clear();
				
				rowData.add(item.getNumber());
				rowData.add(item.getUseName());
				rowData.add(item.getId());
				// binary data id of the address icon
				rowData.add(75);		

				dataTable.loadDataRow(rowData.toArray());
			}
		}

		Data result = new Data(dataTable);
		return result;
	}

	/**
	 * True once any allowed address type code on the role type equals the Tele code; a null role
	 * type or an empty code list returns false, which leaves getData with a row-less table.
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

	private final AddressType TypeAddress = AddressType.Tele;

	//endregion Private Fields
}
