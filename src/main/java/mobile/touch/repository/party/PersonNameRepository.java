/*
 * Stores person names for parties in dbo_PersonName. It reads one name by identity or all names of
 * a party, and it inserts, updates or deletes a name according to the entity's state. find and
 * findList share createIndexTable, which resolves column ordinals once, and createEntity, which
 * maps the current row into a PersonName marked Unchanged. modify dispatches on state to
 * insertEntity, updateEntity or deleteEntity, all on the inherited _connector. Insert and update
 * each run in their own transaction and bind the same nine parameters through createParams.
 * modifyList and deleteList run modify over a list after first stamping each element with the
 * party id or the Deleted state.
 */
package mobile.touch.repository.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.party.PersonName;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class PersonNameRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Also used as the key passed to TablePoolRepository when a new id is allocated.
     */
    private static final String TableName = "dbo_PersonName";

    /**
     * Has no WHERE clause; find relies on bindParameters to add the identity filter.
     */
    private static final String SelectQuery =
            "select " +
            "PersonNameId, " +
            "PartyId, " +
            "FamilyName, " +
            "GivenName, " +
            "MiddleName, " +
            "Prefix, " +
            "Sufix, " +
            "ValidFrom, " +
            "ValidTo " +
            "from " +
            TableName;

    private static final String SelectListQuery =
            "select " +
            "PersonNameId, " +
            "PartyId, " +
            "FamilyName, " +
            "GivenName, " +
            "MiddleName, " +
            "Prefix, " +
            "Sufix, " +
            "ValidFrom, " +
            "ValidTo " +
            "from " +
            TableName +
            " where PartyId = @PartyId";

    /**
     * Deletes by primary key only, so deleteEntity needs nothing but the id.
     */
    private static final String DeleteQuery =
            "delete from " +
            TableName +
            " where PersonNameId = @PersonNameId";

    private static final String InsertQuery =
            "insert into " +
            TableName +
            " (" +
            "PersonNameId, " +
            "PartyId, " +
            "FamilyName, " +
            "GivenName, " +
            "MiddleName, " +
            "Prefix, " +
            "Sufix, " +
            "ValidFrom, " +
            "ValidTo" +
            ")" +
            " values " +
            "(" +
            "@PersonNameId, " +
            "@PartyId, " +
            "@FamilyName, " +
            "@GivenName, " +
            "@MiddleName, " +
            "@Prefix, " +
            "@Sufix, " +
            "@ValidFrom, " +
            "@ValidTo" +
            ")";

    /**
     * PersonNameId appears only in the WHERE clause, so an update can never change a row's id.
     */
    private static final String UpdateQuery =
            "update " +
                    TableName +
                    " set " +
                    "PartyId = @PartyId, " +
                    "FamilyName = @FamilyName, " +
                    "GivenName = @GivenName, " +
                    "MiddleName = @MiddleName, " +
                    "Prefix = @Prefix, " +
                    "Sufix = @Sufix, " +
                    "ValidFrom = @ValidFrom, " +
                    "ValidTo = @ValidTo" +
                    " where " +
                    "PersonNameId = @PersonNameId";

    public PersonNameRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Marking each element Deleted forces modify to route it to deleteEntity. The value modify
     * returns is discarded, and the list itself is left in place. An empty list runs no queries.
     */
    public void deleteList(List<PersonName> list)
            throws Exception
    {
        for (PersonName personName : list)
        {
            personName.setState(EntityState.Deleted);
            modify(personName);
        }
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();
        String query = bindParameters(SelectQuery, entityIdentity, dbParameterList);
        int[] indexTable;

        dbExecuteSingleQuery.setQueryTemplate(query);
        dbExecuteSingleQuery.setParameterList(dbParameterList);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        PersonName entity = null;

        try
        {
            // Only the first row is mapped; with no row the result is null. The finally block
            // closes the reader even when mapping throws.
            if (reader.nextResult())
            {
                indexTable = createIndexTable(reader);
                entity = createEntity(reader, indexTable);
            }
        }
        finally
        {
            reader.close();
        }
        return entity;
    }

    /**
     * Returns the party's names keyed by PersonNameId. If no rows match, the map is empty; if two
     * rows shared an id, the one read last would win.
     */
    public Map<Integer, PersonName> findList(int partyId)
            throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();
        int[] indexTable;

        DbParameterSingleValue partyIdParam = createParameter("@PartyId", DbType.Integer, partyId);
        dbParameterList.add(partyIdParam);

        dbExecuteSingleQuery.setQueryTemplate(SelectListQuery);
        dbExecuteSingleQuery.setParameterList(dbParameterList);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        Map<Integer, PersonName> map = new HashMap<>();
        PersonName entity;

        try
        {
            // Ordinals depend on the result's columns, not on any row, so they are resolved once
            // before the loop and reused for every row.
            indexTable = createIndexTable(reader);
            while (reader.nextResult())
            {
                entity = createEntity(reader, indexTable);
                entity.setState(EntityState.Unchanged);
                map.put(entity.getId(), entity);
            }
        }
        finally
        {
            reader.close();
        }
        return map;
    }

    @Override
    public EntityElement modify(EntityElement entity)
            throws Exception
    {
        // An entity with no pending change returns immediately, without any database call.
        switch (entity.getState())
        {
            case Unchanged:
                return entity;

            case New:
                entity = insertEntity((PersonName) entity);
                break;

            case Changed:
                entity = updateEntity((PersonName) entity);
                break;

            case Deleted:
                // deleteEntity returns null, so modify returns null for a deleted entity rather
                // than the instance passed in.
                entity = deleteEntity((PersonName)entity);
                break;

            // Any state other than the four handled ones throws the translated "unsupported entity
            // state" error.
            default:
                throw new LibraryException(Dictionary.getInstance()
                        .translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error));
        }

        return entity;
    }

    /**
     * Every element gets partyId before modify. New names are therefore inserted under this party
     * and Changed names are updated to it. For Unchanged names the new party id exists only in
     * memory, because modify writes nothing for them.
     */
    public void modifyList(List<PersonName> list, int partyId)
            throws Exception
    {
        for (PersonName pn : list)
        {
            pn.setPartyId(partyId);
            modify(pn);
        }
    }

    /**
     * indexTable must come from createIndexTable, whose positions run from 0 for PersonNameId up
     * to 8 for ValidTo.
     */
    private PersonName createEntity(IDataReader reader, int[] indexTable)
            throws Exception
    {
        int id;
        int partyId;
        String familyName;
        String givenName;
        String middleName;
        String prefix;
        String sufix;
        Date validFrom;
        Date validTo;
        PersonName entity;

        // id, partyId and validFrom are read without an isDBNull check. The name parts and validTo
        // turn a database NULL into a Java null.
        id = reader.getInt32(indexTable[0]);
        partyId = reader.getInt32(indexTable[1]);
        familyName = reader.isDBNull(indexTable[2]) ? null : reader.getString(indexTable[2]);
        givenName = reader.isDBNull(indexTable[3]) ? null : reader.getString(indexTable[3]);
        middleName = reader.isDBNull(indexTable[4]) ? null : reader.getString(indexTable[4]);
        prefix = reader.isDBNull(indexTable[5]) ? null : reader.getString(indexTable[5]);
        sufix = reader.isDBNull(indexTable[6]) ? null : reader.getString(indexTable[6]);
        validFrom = reader.getDateTime(indexTable[7]);
        validTo = reader.isDBNull(indexTable[8]) ? null : reader.getDateTime(indexTable[8]);

        // Argument order differs from the column order: id, the two dates and the party id come
        // before the five name parts.
        entity = new PersonName(id, validFrom, validTo, partyId, familyName, givenName, middleName, prefix, sufix);
        // Rows read from the database are marked Unchanged, so a later modify does nothing unless
        // the caller changes the state.
        entity.setState(EntityState.Unchanged);
        return entity;
    }

    /**
     * The position of each ordinal in this array is the index createEntity uses, so both must
     * change together.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] tab;

        tab =  new int[] {reader.getOrdinal("PersonNameId"),
                          reader.getOrdinal("PartyId"),
                          reader.getOrdinal("FamilyName"),
                          reader.getOrdinal("GivenName"),
                          reader.getOrdinal("MiddleName"),
                          reader.getOrdinal("Prefix"),
                          reader.getOrdinal("Sufix"),
                          reader.getOrdinal("ValidFrom"),
                          reader.getOrdinal("ValidTo")};

        return tab;
    }

    /**
     * id is passed separately from the entity so that insertEntity can bind a freshly allocated id
     * before it stores that id on the entity. The same list serves insert and update because both
     * statements use the same nine parameter names.
     */
    private List<DbParameter> createParams(PersonName entity, int id)
    {
        List<DbParameter> dbParameterList = new ArrayList<>();

        DbParameterSingleValue idParam = createParameter("@PersonNameId", DbType.Integer, id);
        dbParameterList.add(idParam);

        DbParameterSingleValue validFromParam = createParameter("@ValidFrom", DbType.DateTime, entity.getValidFrom());
        dbParameterList.add(validFromParam);

        DbParameterSingleValue validToParam = createParameter("@ValidTo", DbType.DateTime, entity.getValidTo());
        dbParameterList.add(validToParam);

        DbParameterSingleValue partyIdParam = createParameter("@PartyId", DbType.Integer, entity.getPartyId());
        dbParameterList.add(partyIdParam);

        DbParameterSingleValue familyNameParam = createParameter("@FamilyName", DbType.Text, entity.getFamilyName());
        dbParameterList.add(familyNameParam);

        DbParameterSingleValue givenNameParam = createParameter("@GivenName", DbType.Text, entity.getGivenName());
        dbParameterList.add(givenNameParam);

        DbParameterSingleValue middleNameParam = createParameter("@MiddleName", DbType.Text, entity.getMiddleName());
        dbParameterList.add(middleNameParam);

        DbParameterSingleValue prefixParam = createParameter("@Prefix", DbType.Text, entity.getPrefix());
        dbParameterList.add(prefixParam);

        DbParameterSingleValue sufixParam = createParameter("@Sufix", DbType.Text, entity.getSuffix());
        dbParameterList.add(sufixParam);

        return dbParameterList;
    }

    /**
     * Runs outside any transaction, unlike insert and update, and always returns null.
     */
    private PersonName deleteEntity(PersonName entity)
        throws LibraryException
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();

        DbParameterSingleValue idParam = createParameter("@PersonNameId", DbType.Integer, entity.getId());
        dbParameterList.add(idParam);

        dbExecuteSingleQuery.setParameterList(dbParameterList);
        dbExecuteSingleQuery.setQueryTemplate(DeleteQuery);
        _connector.executeNonQuery(dbExecuteSingleQuery);
        return null;
    }

    private PersonName insertEntity(PersonName entity)
            throws Exception
    {
        try
        {
            DbExecuteSingleQuery dbExecuteSingleQuery;
            TablePool tablePool;
            int id;

            // The transaction covers both the id allocation and the insert. Any exception before
            // the commit lands in the catch block, which rolls back and rethrows.
            _connector.beginTransaction();

            id = entity.getId();
            // An id of 0 means none has been assigned yet. For example, a new PersonName with id 0
            // takes the next unique id that the table pool issues for dbo_PersonName, while a
            // nonzero id such as 17 is inserted as given.
            if (id == 0)
            {
                tablePool = new TablePoolRepository(null).getNextUniqueId(TableName);
                id = tablePool.getTableUniqueId();
            }

            dbExecuteSingleQuery = new DbExecuteSingleQuery();
            dbExecuteSingleQuery.setQueryTemplate(InsertQuery);

            List<DbParameter> dbParameterList = createParams(entity, id);

            dbExecuteSingleQuery.setParameterList(dbParameterList);
            _connector.executeNonQuery(dbExecuteSingleQuery);

            // The id and state are written back only after the insert has run, so an insert that
            // fails leaves the entity's id and state as they were.
            entity.setId(id);
            entity.setState(EntityState.Unchanged);
            _connector.commitTransaction();
            return entity;
        }
        catch (Exception e)
        {
            _connector.rollbackTransaction();
            // Rethrowing the caught exception after the rollback lets the caller see the original
            // failure.
            throw e;
        }
    }

    private PersonName updateEntity(PersonName entity)
        throws Exception
    {
        try
        {
            DbExecuteSingleQuery dbExecuteSingleQuery;
            int id;

            _connector.beginTransaction();

            // The entity's own id selects the row to update; a row with that id must already exist
            // for the update to change anything.
            id = entity.getId();
            dbExecuteSingleQuery = new DbExecuteSingleQuery();
            dbExecuteSingleQuery.setQueryTemplate(UpdateQuery);

            List<DbParameter> dbParameterList = createParams(entity, id);

            dbExecuteSingleQuery.setParameterList(dbParameterList);
            _connector.executeNonQuery(dbExecuteSingleQuery);

            entity.setId(id);
            // Marking the entity Unchanged after the write means a repeated modify on it does
            // nothing.
            entity.setState(EntityState.Unchanged);
            _connector.commitTransaction();
            return entity;
        }
        catch (Exception e)
        {
            _connector.rollbackTransaction();
            throw e;
        }
    }
}
