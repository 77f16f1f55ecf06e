/*
 * Builds a six-column address table for an address collection and hands it to a data source.
 * fillDataSource picks one party role (the logged-in user, the client, or the concerned party) and
 * reads its default address through getAddress. For parties related to the user or client it calls
 * loadForRelatedParties instead, which asks an activity-context filter repository for related role
 * ids and then queries the database for their primary address of the requested type. Every row is
 * built by createRow, so its positions must stay in step with createColumns; convertRowToItem
 * later reads those columns back by name.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;
import zallatia.repository.IDataRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.repository.Repository;

/**
 * Repository that fills address lists of party roles.
 */
public class PartyAddressListRepository
{
    private static final String SelectPartyInRelationFeatures =
                                                                "SELECT pr.PartyRoleId, pr.Name, pa.UseName, p.PrimaryGeoAddressId, pr.Address, p.PrimaryWebAddressId, pr.PrimaryAddressWebPage, p.PrimaryTelecomAddressId, pr.PrimaryAddressTelecom, p.PrimaryEmailAddressId, pr.PrimaryAddressEmail "
                                                                        + "FROM dbo_Party p " + "JOIN dbo_PartyRole pr ON pr.PartyId = p.PartyId "
                                                                        + "#joins# " + "WHERE pr.PartyRoleId IN (@partyRoleId)";
    /**
     * Column names shared by createColumns, convertRowToItem and the query readers; PartyRoleIdCol
     * and AddressCol also match columns of the SQL result and of the related-party repository
     * rows.
     */
    private static final String PartyRoleNameCol = "Name";
    private static final String AddressUseNameCol = "AddressUseName";
    private static final String PartyRoleIdCol = "PartyRoleId";
    public static final String AddressCol = "Address";
    private static final String AddressIdCol = "AddressId";
    /**
     * Holds 0 when a row has address text and 1 when it has none, as set in createRow.
     */
    public static final String DisableHandleSelectedCol = "DisableSelected";

    /**
     * Values compared with pa.EntityId in the PartyAddress join, one per AddressType; no entity id
     * is defined for Executor-style single lookups because getAddress does not use SQL.
     */
    private static final int GeoAddressEntityId = 38;
    private static final int EmailEntityId = 40;
    private static final int TelecomEntityId = 41;
    private static final int WebEntityId = 42;

    /**
     * Created lazily on the first related-party lookup and then reused by later calls on the same
     * instance.
     */
    private PartyRoleRepository _partyRoleRepository;

    /**
     * Used when manual entry is allowed: the outer join keeps related parties even when no
     * PartyAddress row matches their primary address, so UseName comes back null for them.
     */
    private static final String LeftOuterAddressJoin = "LEFT OUTER JOIN dbo_PartyAddress pa ON pa.PartyId = p.PartyId AND"
                                                               + " pa.AddressId = @addressId AND pa.EntityId = @addressTypeEntityId ";
    /**
     * Used when manual entry is not allowed: the inner join drops related parties that have no
     * PartyAddress row for their primary address of the requested kind.
     */
    private static final String InnerAddressJoin = "JOIN dbo_PartyAddress pa ON pa.PartyId = p.PartyId AND"
                                                           + " pa.AddressId = @addressId AND pa.EntityId = @addressTypeEntityId ";

    /**
     * Convert DataRow to AddressCollectionItem.
     * @param row DataRow.
     * @param itemDefinition Address collection item definition.
     * @param isRequired Value indicating whether this item is required.
     * @return AddressCollectionItem created.
     */
    public static AddressCollectionItem convertRowToItem(DataRow row, AddressCollectionItemDefinition itemDefinition, Integer isRequired)
    {
        AddressCollectionItem item = new AddressCollectionItem();
        // Values are read by column name, so the row must come from a table built with
        // createColumns; missing values stay null.
        String partyRoleName = row.getValueAsString(PartyRoleNameCol);
        String addressUseName = row.getValueAsString(AddressUseNameCol);
        String address = row.getValueAsString(AddressCol);
        Integer partyRoleId = row.getValueAsInt(PartyRoleIdCol);
        Integer addressId = row.getValueAsInt(AddressIdCol);
        Integer itemDefinitionId = itemDefinition.getAddressCollectionItemDefinitionId();
        item.setSelectedAddress(address);
        item.setAddressOfPartyRoleId(partyRoleId);
        item.setPartyRoleName(partyRoleName);
        item.setAddressUseName(addressUseName);
        item.setPartyAddressId(addressId);
        item.setAddressCollectionItemDefinitionId(itemDefinitionId);
        // Items built from table rows are never marked manual here, even when the row carried no
        // address.
        item.setIsManual(0);
        item.setIsRequired(isRequired);
        return item;
    }

    /**
     * Method responsible for fill data source collection.
     * @param dataSource Data source.
     * @param addressOrigin Address Origin.
     * @param addressType Address type.
     * @param entity Address collection support entity.
     * @param activityContextFilterDefinitionId Task context filter definition.
     * @param allowManualEntry Value indicating whether entry is allowed when party doesn't have specified address.
     * @throws Exception When data cannot be read.
     */
    public void fillDataSource(IDataSource dataSource, AddressOrigin addressOrigin, AddressType addressType, IAddressCollectionSupport entity, Integer activityContextFilterDefinitionId, boolean allowManualEntry) throws Exception
    {
        Integer clientPartyRoleId = entity.getAddressCollectionClientPartyRoleId();
        // The logged-in user's role is always looked up, even for origins that do not use it.
        Integer loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        PartyRole user = PartyRole.find(loggedUserId);
        PartyRole customer = null;
        if (clientPartyRoleId != null)
        {
            customer = PartyRole.find(clientPartyRoleId);
        }
        // The table always gets the six columns, so the data source receives an empty but
        // well-formed table when no branch adds a row.
        DataTable table = new DataTable();
        DataColumnCollection columns = createColumns();
        table.loadColumns(columns);
        switch(addressOrigin)
        {
            case Executor :
                    Object[] row = getAddress(user, addressType);
                    table.loadDataRow(row);
                break;
            case Customer :
                    // Without a client party role there is no customer, and the table is left
                    // empty for both customer-based origins.
                    if (customer != null)
                    {
                        row = getAddress(customer, addressType);
                        table.loadDataRow(row);
                    }
                break;
            case PartyInRelationWithExecutor :
                    loadForRelatedParties(user.getId(), activityContextFilterDefinitionId, addressType, table, allowManualEntry);
                break;
            case PartyInRelationWithCustomer :
                    if (customer != null)
                    {
                        loadForRelatedParties(customer.getId(), activityContextFilterDefinitionId, addressType, table, allowManualEntry);
                    }
                break;
            case FeatureParty:
                    // Only FeatureParty reads the concerned party role from the entity; when it is
                    // null no row is added.
                    Integer featurePartyRoleId = entity.getAddressCollectionConcernsPartyRoleId();
                    if (featurePartyRoleId != null)
                    {
                        PartyRole featurePartyRole = PartyRole.find(featurePartyRoleId);
                        row = getAddress(featurePartyRole, addressType);
                        table.loadDataRow(row);
                    }
                break;
            default:
                    break;
        }
        
        // Setting the items replaces whatever the data source held, including with an empty table.
        Data result = new Data(table);
        dataSource.setItems(result);
    }

    private DataColumnCollection createColumns()
    {
        // Column order here fixes the array positions used by createRow: name 0, use name 1,
        // address 2, party role id 3, address id 4, disable flag 5.
        DataColumnCollection columns = new DataColumnCollection();
        DataColumn column = new DataColumn(PartyRoleNameCol); //0
        columns.add(column);
        DataColumn column1 = new DataColumn(AddressUseNameCol); //1
        columns.add(column1);
        DataColumn column2 = new DataColumn(AddressCol); //2
        columns.add(column2);
        DataColumn column3 = new DataColumn(PartyRoleIdCol); //3
        columns.add(column3);
        DataColumn column4 = new DataColumn(AddressIdCol); //4
        columns.add(column4);
        DataColumn column5 = new DataColumn(DisableHandleSelectedCol); //5
        columns.add(column5);
        return columns;
    }

    private int[] createIndexTableForPartyInRelation(IDataReader reader)
    {
        // Positions in this array are fixed: 0 id, 1 name, 2 use name, then id and text pairs at
        // 3-4 geo, 5-6 web, 7-8 telecom, 9-10 email. loadForRelatedParties indexes it by these
        // numbers.
        int[] result = new int[]
        {
            reader.getOrdinal(PartyRoleIdCol), reader.getOrdinal(PartyRoleNameCol), 
            reader.getOrdinal("UseName"),
            reader.getOrdinal("PrimaryGeoAddressId"), reader.getOrdinal(AddressCol), 
            reader.getOrdinal("PrimaryWebAddressId"), reader.getOrdinal("PrimaryAddressWebPage"), 
            reader.getOrdinal("PrimaryTelecomAddressId"), reader.getOrdinal("PrimaryAddressTelecom"), 
            reader.getOrdinal("PrimaryEmailAddressId"), reader.getOrdinal("PrimaryAddressEmail")
        };
        return result;
    }

    private Object[] createRow(String name, String addressUseName, String address, Integer partyRoleId, Integer addressId)
    {
        Object[] result = new Object[6];
        result[0] = name;
        result[1] = addressUseName;
        result[2] = address;
        result[3] = partyRoleId;
        result[4] = addressId;
        // The flag follows only the address text: for example address "Main St 1" gives 0, and
        // null gives 1 even when an address id is present.
        result[5] = address != null ? 0 : 1;
        return result;
    }

    private Object[] getAddress(PartyRole partyRole, AddressType addressType)
    {
        String name = partyRole.getNameText();
        Integer partyRoleId = partyRole.getId();
        // Despite its name, emailAddress carries the display text of whichever address kind is
        // chosen: formatted geo address, phone number, email or web value.
        String addressUseName = null;
        String emailAddress = null;
        Integer addressId = null;
        
        // Each branch takes the party's default address of that kind; when the party has none, use
        // name, text and id stay null, and createRow then sets the disable flag to 1.
        switch(addressType)
        {
            case Geo :
                    GeographicAddress geo = partyRole.getDefaultGeographicAddress();
                    addressUseName = geo == null ? null : geo.getName();
                    emailAddress = geo == null ? null : geo.getFormatedAddress();
                    addressId = geo == null ? null : geo.getId();
                break;
            case Tele :
                    TelecomAddress tele = partyRole.getDefaultTelecomAddress();
                    addressUseName = tele == null ? null : tele.getName();
                    emailAddress = tele == null ? null : tele.getNumber();
                    addressId = tele == null ? null : tele.getId();
                break;
            case Email :
                    EmailAddress email = partyRole.getDefaultEmailAddress();
                    addressUseName = email == null ? null : email.getName();
                    emailAddress = email == null ? null : email.getEmail();
                    addressId = email == null ? null : email.getId();
                break;
            case Web :
                    WebAddress web = partyRole.getDefaultWebAddress();
                    addressUseName = web == null ? null : web.getName();
                    emailAddress = web == null ? null : web.getValue();
                    addressId = web == null ? null : web.getId();
                break;
            // Any other address type yields a row with only the name and party role id filled.
            default :
                break;
        }
        
        Object[] row = this.createRow(name, addressUseName, emailAddress, partyRoleId, addressId);
        return row;
    }

    private void loadForRelatedParties(Integer partyRoleId, Integer activityContextFilterDefinitionId, AddressType addressType, DataTable dataTable, boolean allowManualEntry) throws Exception
    {
        // The repository is built with a null argument and kept in the field for reuse across
        // calls.
        if (_partyRoleRepository == null)
        {
            _partyRoleRepository = new PartyRoleRepository(null);
        }

        //Get PartyRole IDs
        Integer partyRoleTypeId = _partyRoleRepository.getPartyRoleType(partyRoleId);
        // The related roles come from the repository keyed by TaskPartyList, filtered by the
        // starting role, its role type, the given filter definition and an availability id of 1,
        // all passed through EntityData.
        IDataRepository repo = new ActivityContextFilterPartyRoleRepository(null);
        RequestContext requestContext = new RequestContext(0, 0);
        ClientRequestInfo clientRequestInfo = new ClientRequestInfo(Repository.TaskPartyList.getValue(), requestContext);

        EntityData entityData = new EntityData();

        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        entityData.setValue(partyRoleEntity, "Id", partyRoleId);
        Entity partyRoleTypeEntity = EntityType.PartyRoleType.getEntity();
        entityData.setValue(partyRoleTypeEntity, "Id", partyRoleTypeId);
        Entity communicationDefinitionEntity = EntityType.CommunicationDefinition.getEntity();
        entityData.setValue(communicationDefinitionEntity, "ActivityContextFilterDefinitionId", activityContextFilterDefinitionId);
        entityData.setValue(communicationDefinitionEntity, "ActionDefinitionAvailabilityId", Integer.valueOf(1));

        // Only the PartyRoleId column of the returned rows is used; duplicates, if any, pass
        // through into the IN list.
        Data data = (Data) repo.getData(clientRequestInfo, entityData);
        List<Integer> selectedPartyRoleIds = new ArrayList<Integer>();
        Iterator<DataRow> iterator = data.getData().getRows().iterator();

        while (iterator.hasNext())
        {
            DataRow row = iterator.next();
            selectedPartyRoleIds.add(row.getValueAsInt(PartyRoleIdCol));
        }

        // The ids are inserted into the SQL as text rather than as a bound parameter.
        String partyIds = CSVUtil.arrayListToString(selectedPartyRoleIds);
        String queryText = SelectPartyInRelationFeatures.replace("@partyRoleId", partyIds);
        
        // The join is inserted before the address placeholders are replaced because @addressId and
        // @addressTypeEntityId exist only inside the join text.
        if (allowManualEntry)
        {
            queryText = queryText.replace("#joins#", LeftOuterAddressJoin);
        }
        else
        {
            queryText = queryText.replace("#joins#", InnerAddressJoin);
        }
        
        // Example: Tele with manual entry off produces an inner join on pa.AddressId =
        // p.PrimaryTelecomAddressId AND pa.EntityId = 41. Any other address type leaves the
        // placeholders unreplaced in the SQL.
        switch (addressType)
        {
            case Geo:
                queryText = queryText.replace("@addressTypeEntityId", String.valueOf(GeoAddressEntityId));
                queryText = queryText.replace("@addressId", "p.PrimaryGeoAddressId");
                break;
            case Tele:
                queryText = queryText.replace("@addressTypeEntityId", String.valueOf(TelecomEntityId));
                queryText = queryText.replace("@addressId", "p.PrimaryTelecomAddressId");
                break;
            case Email:
                queryText = queryText.replace("@addressTypeEntityId", String.valueOf(EmailEntityId));
                queryText = queryText.replace("@addressId", "p.PrimaryEmailAddressId");
                break;
            case Web:
                queryText = queryText.replace("@addressTypeEntityId", String.valueOf(WebEntityId));
                queryText = queryText.replace("@addressId", "p.PrimaryWebAddressId");
                break;
        }
        
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(queryText);

        // The ordinals are resolved once from the reader, before the loop, and reused for every
        // row.
        IDataReader reader = connector.executeReader(query);
        int[] indexTable = createIndexTableForPartyInRelation(reader);
        // Each call to nextResult moves to the next result row; every row read adds one row to the
        // table.
        while (reader.nextResult())
        {
            Integer relatedPartyRoleId = reader.getInt32(indexTable[0]);
            String partyRoleName = reader.getString(indexTable[1]);
            String addresUseName = reader.getString(indexTable[2]);
            String address = null;
            Integer addressId = null;
            
            // Only the id and text pair for the requested kind is read: geo uses positions 3 and
            // 4, telecom 7 and 8, email 9 and 10, and web 5 and 6. For any other type both stay
            // null.
            switch (addressType)
            {
                case Geo:
                    addressId = reader.getInt32(indexTable[3]);
                    address = reader.getString(indexTable[4]);
                    break;
                case Tele:
                    addressId = reader.getInt32(indexTable[7]);
                    address = reader.getString(indexTable[8]);
                    break;
                case Email:
                    addressId = reader.getInt32(indexTable[9]);
                    address = reader.getString(indexTable[10]);
                    break;
                case Web:
                    addressId = reader.getInt32(indexTable[5]);
                    address = reader.getString(indexTable[6]);
                    break;
            }

            // With the outer join, a party without a matching PartyAddress row still gets a row
            // with a null use name; its disable flag depends only on the primary address text.
            Object[] roObjects = createRow(partyRoleName, addresUseName, address, relatedPartyRoleId, addressId);
            dataTable.loadDataRow(roObjects);
        }
        // The reader is closed only when the loop finishes without throwing.
        reader.close();
    }
}
