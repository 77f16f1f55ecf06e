/*
 * Builds a five-column table of one party role's addresses of a chosen kind and hands it to a data
 * source for display. fillDataSource creates the columns, lets createAddressRows append one row
 * per address of the requested type, optionally appends a single manual-entry row, and then wraps
 * the table in Data and sets it as the source's items. Every row is an Object array whose
 * positions must match the column order set up in createColumns: type, use name, address,
 * action-button flag, address id.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;

/**
 * Repository fills the data sources with data.
 */
public class AddressesOfPartyListRepository
{
    //#region Columns
    public static final String AddressUseNameCol = "AddressUseName";
    /**
     * These names, together with AddressUseNameCol, are public so code reading the data source can
     * find cells by column name; the first column, Type, is named by a literal in createColumns
     * instead.
     */
    public static final String AddressCol = "Address";
    public static final String ShowActionButtonCol = "ShowActionButton";
    public static final String AddressIdCol = "AddressId";
    //#endregion

    //#region Static fields

    private static final String FillInOtherAddress = Dictionary.getInstance().translate("1e159f29-11c2-4112-9af8-ea86f7ec838a",
            "Podaj inny adres", ContextType.UserMessage);
    /**
     * Both labels are translated once, when the class is initialised, through the shared
     * Dictionary instance with a fallback text, so every instance reuses the same strings.
     */
    private static final String Others = Dictionary.getInstance().translate("1575e0d1-43ce-4f1d-bf7c-979f33fc2e51",
            "Inne", ContextType.UserMessage);

    //#endregion

    //#region Methods

    /**
     * Fills the data source with the addresses of the given type from the party role,
     * optionally followed by a row for entering another address manually.
     */
    public void fillDataSource(IDataSource dataSource, AddressType addressType, PartyRole partyRole, boolean allowManualEntry) throws Exception
    {
        // Columns are loaded before any row, because each row array is matched to the columns by
        // position.
        DataTable dataTable = new DataTable();
        DataColumnCollection dataColumnCollection = this.createColumns();
        dataTable.loadColumns(dataColumnCollection);

        this.createAddressRows(partyRole, addressType, dataTable);

        // The manual-entry row is appended after the address rows, so it comes last in the list.
        if (allowManualEntry == true)
        {
            dataTable.loadDataRow(this.createOtherAddressRow());
        }

        // The table is wrapped only after all rows are in, so the data source gets the complete
        // list in one setItems call.
        Data data = new Data(dataTable);
        dataSource.setItems(data);
    }

    /**
     * Creates address rows based on address type and party role.
     */
    private void createAddressRows(PartyRole partyRole, AddressType addressType, DataTable dataTable)
    {
        // Every address row gets this same fixed type label, whichever case below runs.
        String type = "Adresy";
        // Only the four listed cases add rows; any other enum value leaves the table with just its
        // columns and the optional manual row, and a null addressType makes the switch throw a
        // NullPointerException.
        switch (addressType)
        {
            case Geo:
            {
                // The list is iterated directly, so the getter must return a non-null list; an
                // empty list adds no rows.
                List<GeographicAddress> geographicAddresses = partyRole.getGeographicAddresses();
                Iterator<GeographicAddress> iterator1 = geographicAddresses.iterator();
                while (iterator1.hasNext())
                {
                    GeographicAddress item = iterator1.next();
                    // A null element still yields a row, with null name, address and id, rather
                    // than being skipped.
                    String addressUseName = item == null ? null : item.getName();
                    String address = item == null ? null : item.getValue();
                    Integer addressId = item == null ? null : item.getId();
                    Object[] row = this.createRow(type, addressUseName, address, addressId);
                    dataTable.loadDataRow(row);
                }
                break;
            }

            case Tele:
            {
                List<TelecomAddress> telecomAddresses = partyRole.getTelecomAddresses();

                Iterator<TelecomAddress> iterator2 = telecomAddresses.iterator();

                while (iterator2.hasNext())
                {
                    TelecomAddress item = iterator2.next();
                    String addressUseName = item == null ? null : item.getName();
                    String address = item == null ? null : item.getValue();
                    Object[] row = this.createRow(type, addressUseName, address, item == null ? null : item.getId());
                    dataTable.loadDataRow(row);
                }

                break;
            }

            case Email:
            {
                List<EmailAddress> mailAddresses = partyRole.getEmailAddresses();
                Iterator<EmailAddress> iterator3 = mailAddresses.iterator();
                while (iterator3.hasNext())
                {
                    EmailAddress item = iterator3.next();
                    String addressUseName = item == null ? null : item.getName();
                    // Email rows take their address text from getEmail, while the other three
                    // kinds use getValue.
                    String address = item == null ? null : item.getEmail();
                    Integer addressId = item == null ? null : item.getId();
                    Object[] row = this.createRow(type, addressUseName, address, addressId);
                    dataTable.loadDataRow(row);
                }
                break;
            }

            case Web:
            {
                List<WebAddress> webAddresses = partyRole.getWebAddresses();
                Iterator<WebAddress> iterator4 = webAddresses.iterator();
                while (iterator4.hasNext())
                {
                    WebAddress item = iterator4.next();
                    String addressUseName = item == null ? null : item.getName();
                    String address = item == null ? null : item.getValue();
                    Integer addressId = item == null ? null : item.getId();
                    Object[] row = this.createRow(type, addressUseName, address, addressId);
                    dataTable.loadDataRow(row);
                }
                break;
            }
        }

    }

    /**
     * Creates columns.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection dataColumnCollection = new DataColumnCollection();
        // The order in which columns are added fixes the positions used by createRow and
        // createOtherAddressRow, so adding or reordering a column means changing both arrays to
        // match.
        DataColumn typeColumn = new DataColumn("Type");
        dataColumnCollection.add(typeColumn);
        DataColumn addressUseNameColumn = new DataColumn(AddressesOfPartyListRepository.AddressUseNameCol);
        dataColumnCollection.add(addressUseNameColumn);
        DataColumn addressColumn = new DataColumn(AddressesOfPartyListRepository.AddressCol);
        dataColumnCollection.add(addressColumn);
        DataColumn showActionButtonColumn = new DataColumn(AddressesOfPartyListRepository.ShowActionButtonCol);
        dataColumnCollection.add(showActionButtonColumn);
        DataColumn addressIdColumn = new DataColumn(AddressesOfPartyListRepository.AddressIdCol);
        dataColumnCollection.add(addressIdColumn);
        return dataColumnCollection;
    }

    /**
     * The manual-entry row puts 0 in the action-button column and -1 as its id, which sets it
     * apart from address rows, where the flag is 1 and the id comes from the address.
     */
    private Object[] createOtherAddressRow()
    {
        String type = Others;
        String addressUseName = FillInOtherAddress;
        String address = null;
        int value = 0;
        int addressId = -1;
        Object[] row = new Object[] {type, addressUseName, address, value, addressId};
        return row;
    }

    /**
     * The id is a boxed Integer so a null element's missing id stays null; for example,
     * createRow(type, name, addr, 7) gives {type, name, addr, 1, 7}.
     */
    private Object[] createRow(String type, String addressUseName, String address, Integer addressId)
    {
        Object[] row = new Object[] {type, addressUseName, address, 1, addressId};
        return row;
    }

    //#endregion
}
