/*
 * Reads and writes address collection items in the dbo_AddressCollectionItem table through the
 * inherited connector. fillAddressCollectionWithItems loads the displayable items of one
 * collection and adds them to it; find reads a single row. Both read paths go through
 * createIndexTable and createEntity, which map columns by name and choose the party role name from
 * an application parameter. modify dispatches on the entity state to insert, update or delete, and
 * insert and update each run inside their own transaction.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The generic type is EntityElement, but modify casts its argument to AddressCollectionItem for
 * the New, Changed and Deleted states, so only that type may be passed in those states.
 */
public class AddressCollectionItemRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Codes compared with the value of application parameter 26 in createEntity to decide whether
     * the party role name comes from the PartyName or the PartyShortName column.
     */
    private static class NameType
    {
        public static final int Name = -2923;
        public static final int ShortName = -2924;
    }

    /**
     * Used in every statement here and as the key under which TablePoolRepository hands out new
     * item identifiers.
     */
    private static final String TableName = "dbo_AddressCollectionItem";

    /**
     * Used by find, which appends whatever bindParameters produces for the given identity.
     */
    private static final String SelectQuery =
            "select " +
                    "Address, " +
                    "AddressCollectionId, " +
                    "AddressCollectionItemDefinitionId, " +
                    "AddressCollectionItemId, " +
                    "AddressOfPartyRoleId, " +
                    "IsManual, " +
                    "IsRequired, " +
                    "PartyAddressId " +
                    "from " +
                    TableName;

    private static final String SelectItemsFromCollectionQuery =
            "select \n" +
                    " distinct aci.AddressCollectionId, " +
                    "aci.AddressCollectionItemDefinitionId, " +
                    "aci.AddressCollectionItemId, " +
                    "aci.AddressOfPartyRoleId, " +
                    "aci.IsManual, " +
                    "aci.IsRequired, " +
                    "aci.PartyAddressId, " +
                    "pr.Name as PartyName, " +
                    "pr.ShortName as PartyShortName, " +
                    "pa.UseName as AddressUseName, \n" +
                    "case \n" +
                    "when aci.IsManual = 1 then aci.Address " +
                    "when 38 = at.EntityId then addrgeo.Address " +
                    "when 41 = at.EntityId then addrtele.Number " +
                    "when 40 = at.EntityId then addremail.Email " +
                    "when 42 = at.EntityId then addrweb.Url end as Address \n" +
                    "from \n" +
                    "dbo_AddressCollectionItem aci \n" +
                    "join dbo_AddressCollectionItemDefinition acid on acid.AddressCollectionItemDefinitionId = aci.AddressCollectionItemDefinitionId \n" +
                    "join dbo_AddressCollectionDefinition acd on acd.AddressCollectionDefinitionId = acid.AddressCollectionDefinitionId \n" +
                    "join dbo_AddressType at on at.AddressTypeId = acd.AddressTypeId \n" +
                    "left outer join dbo_PartyRole pr on pr.PartyRoleId = aci.AddressOfPartyRoleId \n" +
                    "left outer join dbo_PartyAddress pa on pa.PartyId = pr.PartyId and at.EntityId = pa.EntityId and pa.AddressId = aci.PartyAddressId \n" +
                    "left outer join dbo_AddressGeo addrgeo on addrgeo.AddressGeoId = aci.PartyAddressId \n" +
                    "left outer join dbo_AddressTelecom addrtele on addrtele.AddressTelecomId = aci.PartyAddressId \n" +
                    "left outer join dbo_AddressEmail addremail on addremail.AddressEmailId = aci.PartyAddressId \n" +
                    "left outer join dbo_AddressWebPage addrweb on addrweb.AddressWebPageId = aci.PartyAddressId \n" +
                    "where \n" +
                    "AddressCollectionId = @addressCollectionId \n" +
                    "and (aci.IsManual = 1 or addrgeo.Address is not null or addrtele.Number is not null or addremail.Email is not null or addrweb.Url is not null)";

    /**
     * Writes all eight columns, including the identifier, which insertEntity settles before the
     * statement runs.
     */
    private static final String InsertQuery =
            "insert into " +
                    TableName +
                    " ( " +
                    "Address, " +
                    "AddressCollectionId, " +
                    "AddressCollectionItemDefinitionId, " +
                    "AddressCollectionItemId, " +
                    "AddressOfPartyRoleId, " +
                    "IsManual, " +
                    "IsRequired, " +
                    "PartyAddressId " +
                    ") " +
                    "values " +
                    "( " +
                    "@Address, " +
                    "@AddressCollectionId, " +
                    "@AddressCollectionItemDefinitionId, " +
                    "@AddressCollectionItemId, " +
                    "@AddressOfPartyRoleId, " +
                    "@IsManual, " +
                    "@IsRequired, " +
                    "@PartyAddressId" +
                    ")";

    /**
     * Rewrites every column except the identifier, which selects the row.
     */
    private static final String UpdateQuery =
            "update " +
                    TableName +
                    " set " +
                    "Address = @Address, " +
                    "AddressCollectionId = @AddressCollectionId, " +
                    "AddressCollectionItemDefinitionId = @AddressCollectionItemDefinitionId, " +
                    "AddressOfPartyRoleId = @AddressOfPartyRoleId, " +
                    "IsManual = @IsManual, " +
                    "IsRequired = @IsRequired, " +
                    "PartyAddressId = @PartyAddressId " +
                    "where " +
                    "AddressCollectionItemId = @AddressCollectionItemId";

    private static final String DeleteQuery =
            "delete from " +
                    TableName +
                    " where " +
                    "AddressCollectionItemId = @AddressCollectionItemId";

    public AddressCollectionItemRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    /**
     * Loads each item of the given collection and registers it under its item definition
     * identifier, so the collection's AddressCollectionId must be set before the call.
     */
    public void fillAddressCollectionWithItems(AddressCollection addressCollection) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        // The identifier is rendered with toString and spliced into the text in place of the
        // placeholder, so no parameter list is attached to this query.
        String queryText = SelectItemsFromCollectionQuery.replace(
                "@addressCollectionId", addressCollection.getAddressCollectionId().toString());

        query.setQueryTemplate(queryText);

        IDataReader reader = _connector.executeReader(query);
        try
        {
        AddressCollectionItem entity;

        // nextResult advances to the next row here; an empty result leaves the collection as it
        // was.
        while (reader.nextResult())
        {
            // Ordinals are looked up again for every row, and their order must match the positions
            // createEntity reads.
            int[] indexTable = createIndexTable(reader);

            entity = createEntity(reader, indexTable);
            // Marked Unchanged so that a later modify leaves freshly loaded items alone until they
            // are edited.
            entity.setState(EntityState.Unchanged);

            addressCollection.addAddressItem(entity.getAddressCollectionItemDefinitionId(), entity);
        }
        }
        finally
        {
            // Closed in finally so the reader is released even when mapping a row throws.
            reader.close();
        }
    }

    /**
     * Returns the first matching row as an Unchanged entity, or null when the query yields no
     * rows.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString;

        // bindParameters, from the base class, turns the identity into the final query text and
        // fills parameterList.
        queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        AddressCollectionItem entity = null;
        try
        {
        while (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);

            entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);

            // Only the first row is mapped; any further rows are ignored.
            break;
        }
        }
        finally
        {
            reader.close();
        }

        return entity;
    }

    /**
     * Returns the same item for Unchanged, the item marked Unchanged after an insert or update,
     * and null after a delete. Any other state throws a LibraryException whose message is the
     * dictionary translation for the GUID key.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        switch (item.getState())
        {
        case Unchanged:
            break;
        case New:
            item = insertEntity((AddressCollectionItem)item);
            break;
        case Changed:
            item = updateEntity((AddressCollectionItem)item);
            break;
        case Deleted:
            item = deleteEntity((AddressCollectionItem)item);
            break;
        default:
            throw new LibraryException(Dictionary.getInstance().translate("88A4DE76-7C87-490A-918C-4F80356E78BD", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    //region Private Methods

    private AddressCollectionItem createEntity(IDataReader reader, int[] indexTable)
    {
        // Positions follow createIndexTable: 0 to 7 are the stored columns, 8 to 10 the use name
        // and the two party names. Nullable columns use getNString or getNInt32, so a missing
        // party role or party address comes through as null.
        String address = reader.getNString(indexTable[0]);
        int addressCollectionId = reader.getInt32(indexTable[1]);
        int addressCollectionItemDefinitionId = reader.getInt32(indexTable[2]);
        int addressCollectionItemId = reader.getInt32(indexTable[3]);
        Integer addressOfPartyRoleId = reader.getNInt32(indexTable[4]);
        int isManual = reader.getInt32(indexTable[5]);
        int isRequired = reader.getInt32(indexTable[6]);
        Integer partyAddressId = reader.getNInt32(indexTable[7]);
        String addressUseName = reader.getNString(indexTable[8]);
        String partyShortName = reader.getNString(indexTable[9]);
        String partyName = reader.getNString(indexTable[10]);

        AddressCollectionItem result = new AddressCollectionItem();

        result.setAddressCollectionId(addressCollectionId);
        result.setAddressCollectionItemDefinitionId(addressCollectionItemDefinitionId);
        result.setAddressCollectionItemId(addressCollectionItemId);
        result.setAddressOfPartyRoleId(addressOfPartyRoleId);
        result.setIsManual(isManual);
        result.setIsRequired(isRequired);
        result.setPartyAddressId(partyAddressId);

        // SelectedAddress always receives the Address column, which in the collection query is the
        // resolved text for manual and linked items alike.
        result.setSelectedAddress(address);

        // The parameter is read once per row, so filling a collection of N items reads it N times.
        Integer nameType = getNameTypeParameterValue();

        // Example: value -2924 selects the short name, and a missing value falls back to the full
        // name. A value matching neither constant leaves the party role name unset.
        if (nameType != null)
        {
            switch (nameType)
            {
            case NameType.Name:
                result.setPartyRoleName(partyName);
                break;
            case NameType.ShortName:
                result.setPartyRoleName(partyShortName);
                break;
            }
        }
        else
        {
            result.setPartyRoleName(partyName);
        }

        // Manual items keep their typed text as ManualAddress, which createParams later writes
        // back to the Address column; linked items get the use name of their party address
        // instead.
        if (isManual == 1)
        {
            result.setManualAddress(address);
        }
        else
        {
            result.setAddressUseName(addressUseName);
        }

        return result;
    }

    /**
     * Resolves ordinals by name, so column order in the query does not matter, but the result set
     * must contain all eleven names.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result =
        {
            reader.getOrdinal("Address"),
            reader.getOrdinal("AddressCollectionId"),
            reader.getOrdinal("AddressCollectionItemDefinitionId"),
            reader.getOrdinal("AddressCollectionItemId"),
            reader.getOrdinal("AddressOfPartyRoleId"),
            reader.getOrdinal("IsManual"),
            reader.getOrdinal("IsRequired"),
            reader.getOrdinal("PartyAddressId"),

            reader.getOrdinal("AddressUseName"),
            reader.getOrdinal("PartyShortName"),
            reader.getOrdinal("PartyName")
        };

        return result;
    }

    /**
     * Builds the parameters shared by the insert and update statements. The identifier is passed
     * in separately because insertEntity may have just drawn it from the table pool. Address comes
     * from ManualAddress, so only manual text is persisted and SelectedAddress is never written.
     */
    private List<DbParameter> createParams(AddressCollectionItem item, Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue addressParam =
            createParameter("@Address", DbType.Text, item.getManualAddress());
        parameterList.add(addressParam);

        DbParameterSingleValue addressCollectionIdParam =
            createParameter("@AddressCollectionId", DbType.Integer, item.getAddressCollectionId());
        parameterList.add(addressCollectionIdParam);

        DbParameterSingleValue addressCollectionItemDefinitionIdParam =
            createParameter("@AddressCollectionItemDefinitionId", DbType.Integer, item.getAddressCollectionItemDefinitionId());
        parameterList.add(addressCollectionItemDefinitionIdParam);

        DbParameterSingleValue identifierParam =
            createParameter("@AddressCollectionItemId", DbType.Integer, id);
        parameterList.add(identifierParam);

        DbParameterSingleValue addressOfPartyRoleIdParam =
            createParameter("@AddressOfPartyRoleId", DbType.Integer, item.getAddressOfPartyRoleId());
        parameterList.add(addressOfPartyRoleIdParam);

        DbParameterSingleValue isManualParam =
            createParameter("@IsManual", DbType.Integer, item.getIsManual());
        parameterList.add(isManualParam);

        DbParameterSingleValue isRequiredParam =
            createParameter("@IsRequired", DbType.Integer, item.getIsRequired());
        parameterList.add(isRequiredParam);

        DbParameterSingleValue partyAddressIdParam =
            createParameter("@PartyAddressId", DbType.Integer, item.getPartyAddressId());
        parameterList.add(partyAddressIdParam);

        return parameterList;
    }

    /**
     * Deletes by identifier without opening a transaction of its own and returns null, which
     * modify passes back to its caller.
     */
    private AddressCollectionItem deleteEntity(AddressCollectionItem item) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                createParameter("@AddressCollectionItemId", DbType.Integer, item.getAddressCollectionItemId());

        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        return null;
    }

    /**
     * Returns the integer value of application parameter 26, or null when the parameter or its
     * value is absent. Exceptions from the manager go to ExceptionHandler and are swallowed,
     * leaving null. A value that is not an integer makes Integer.parseInt throw
     * NumberFormatException out of this method.
     */
    private Integer getNameTypeParameterValue()
    {
        Integer result = null;

        IAppParameterValue appParamValue = null;

        try
        {
            appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(26);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        if (appParamValue != null)
        {
            String value = appParamValue.getValue();

            if(value != null)
                result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * Inserts the item inside a transaction that covers choosing the identifier and running the
     * insert.
     */
    private AddressCollectionItem insertEntity(AddressCollectionItem item) throws Exception
    {
        Integer id;

        try
        {
            _connector.beginTransaction();

            id = item.getAddressCollectionItemId();

            // An identifier above zero is kept as supplied. Zero or a negative value draws the
            // next unique id for the table, so an item with id 0 is stored under whatever
            // getNextUniqueId returns.
            if (id <= 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);

                id = tablePool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The identifier is written back and the state set only after the insert succeeds, so
            // a failure leaves the item's id and state as they were.
            item.setAddressCollectionItemId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Rolls back the transaction begun above before rethrowing, so a failed insert leaves
            // no partial work open.
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    /**
     * Uses the same transaction pattern as insertEntity but keeps the existing identifier, which
     * selects the row to update.
     */
    private AddressCollectionItem updateEntity(AddressCollectionItem item) throws Exception
    {
        int id;

        try
        {
            _connector.beginTransaction();

            id = item.getAddressCollectionItemId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            item.setAddressCollectionItemId(id);
            // Setting Unchanged is what lets a later modify skip this item until it is edited
            // again.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Rolls back before rethrowing, so the item keeps its Changed state and can be saved
            // again.
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    //endregion
}
