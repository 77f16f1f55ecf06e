/*
 * Persists AspectDefinitionUserConfiguration rows in the dbo_AspectDefinitionUserConfiguration
 * table through the inherited connector. find reads one row into an entity marked Unchanged.
 * modify routes an entity by its state to an insert, update or delete. Inserts and updates each
 * run in their own transaction and build their parameters through a shared helper; inserts without
 * an id first draw one from the table pool. After a successful insert or update the entity is
 * marked Unchanged, so calling modify on it again writes nothing, while a deleted entity comes
 * back as null.
 */
package mobile.touch.repository;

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
import java.util.List;

import mobile.touch.domain.entity.AspectDefinitionUserConfiguration;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class AspectDefinitionUserConfigurationRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Key under which the table pool hands out new ids in insertEntity; it matches the table named
     * in every query below.
     */
    private static final String TableName =
            "dbo_AspectDefinitionUserConfiguration";
    /**
     * Column order here is not relied on, because createIndexTable looks each column up by name.
     * The text has no where clause of its own; find passes it through bindParameters together with
     * the identity.
     */
    private static final String SelectQuery =
            "select AppUserId, AspectDefinitionUserConfigurationId, EntityElementId, EntityId, IsActive " +
            "from dbo_AspectDefinitionUserConfiguration";
    /**
     * Placeholder names must match those produced by createParams. The id is used only in the
     * where clause, so the key column itself is never changed.
     */
    private static final String UpdateQuery =
            "update dbo_AspectDefinitionUserConfiguration " +
            "set AppUserId = @AppUserId, EntityElementId = @EntityElementId, EntityId = @EntityId, IsActive = @IsActive " +
            "where AspectDefinitionUserConfigurationId = @AspectDefinitionUserConfigurationId";
    /**
     * Every column, including the key, is supplied by the caller, so insertEntity must have an id
     * ready before running this.
     */
    private static final String InsertQuery =
            "insert into dbo_AspectDefinitionUserConfiguration " +
            "( AppUserId, AspectDefinitionUserConfigurationId, EntityElementId, EntityId, IsActive ) " +
            "values ( @AppUserId, @AspectDefinitionUserConfigurationId, @EntityElementId, @EntityId, @IsActive)";
    private static final String DeleteQuery =
            "delete from dbo_AspectDefinitionUserConfiguration " +
            "where AspectDefinitionUserConfigurationId = @AspectDefinitionUserConfigurationId";

    public AspectDefinitionUserConfigurationRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity identity)
        throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameters = new ArrayList<DbParameter>();

        // bindParameters from the base repository combines the select text and the identity into
        // the final query and adds its values to dbParameters.
        String query = bindParameters(SelectQuery, identity, dbParameters);

        dbQuery.setQueryTemplate(query);
        dbQuery.setParameterList(dbParameters);

        IDataReader dataReader = this._connector.executeReader(dbQuery);
        AspectDefinitionUserConfiguration item = null;

        // At most one row is turned into an entity; if the reader reports none, null is returned.
        if (dataReader.nextResult())
        {
            int[] indexTable = createIndexTable(dataReader);
            item = createEntity(dataReader, indexTable);
            // Marked Unchanged so that passing the loaded entity straight to modify performs no
            // write.
            item.setState(EntityState.Unchanged);
        }

        dataReader.close();
        return item;
    }

    @Override
    public EntityElement modify(EntityElement entity)
        throws Exception
    {
        // Unchanged entities pass through untouched; any state other than the four handled here
        // raises a translated LibraryException.
        switch (entity.getState())
        {
            case Unchanged:
                break;
            case New:
                entity = insertEntity((AspectDefinitionUserConfiguration)entity);
                break;
            case Changed:
                entity = updateEntity((AspectDefinitionUserConfiguration)entity);
                break;
            case Deleted:
                // deleteEntity returns null, so modify returns null for a deleted entity.
                entity = deleteEntity((AspectDefinitionUserConfiguration)entity);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("78787C8E-511F-4FDE-A6C4-8F02E0228931",
                        "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return entity;
    }

    /**
     * indexTable must come from createIndexTable, whose positions are 0 AppUserId, 1 the key, 2
     * EntityElementId, 3 EntityId and 4 IsActive; reordering one without the other swaps values
     * between fields.
     */
    private AspectDefinitionUserConfiguration createEntity(IDataReader dataReader, int[] indexTable)
        throws Exception
    {
        Integer appUserId = dataReader.getInt32(indexTable[0]);
        Integer aspectDefinitionUserConfigurationId = dataReader.getInt32(indexTable[1]);
        Integer entityElementId = dataReader.getInt32(indexTable[2]);
        Integer entityId = dataReader.getInt32(indexTable[3]);
        // IsActive is read and stored as an integer, not a boolean.
        Integer isActive = dataReader.getInt32(indexTable[4]);

        AspectDefinitionUserConfiguration item = new AspectDefinitionUserConfiguration();

        item.setAppUserId(appUserId);
        item.setAspectDefinitionUserConfigurationId(aspectDefinitionUserConfigurationId);
        item.setEntityElementId(entityElementId);
        item.setEntityId(entityId);
        item.setIsActive(isActive);

        return item;
    }


    private int[] createIndexTable(IDataReader dataReader)
    {
        int[] indexTable =
        {
            dataReader.getOrdinal("AppUserId"),
            dataReader.getOrdinal("AspectDefinitionUserConfigurationId"),
            dataReader.getOrdinal("EntityElementId"),
            dataReader.getOrdinal("EntityId"),
            dataReader.getOrdinal("IsActive")
        };
        return indexTable;
    }

    /***
     * @param entity {@link AspectDefinitionUserConfiguration}
     * @param uniqueId Wygenerowany wczesniej unikalny identyfikator*/
    private List<DbParameter> createParams(AspectDefinitionUserConfiguration entity, Integer uniqueId)
    {
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        // All five values are bound as integers, and the same list serves both InsertQuery and
        // UpdateQuery because their placeholder names match.
        DbParameterSingleValue appUserId = createParameter("@AppUserId",
                DbType.Integer, entity.getAppUserId());
        parameters.add(appUserId);

        // The key comes from uniqueId rather than from the entity, so insertEntity can bind a
        // freshly pooled id before writing it back to the entity.
        DbParameterSingleValue identifier = createParameter("@AspectDefinitionUserConfigurationId",
                DbType.Integer, uniqueId);
        parameters.add(identifier);

        DbParameterSingleValue entityElementId = createParameter("@EntityElementId",
                DbType.Integer, entity.getEntityElementId());
        parameters.add(entityElementId);

        DbParameterSingleValue entityId = createParameter("@EntityId",
                DbType.Integer, entity.getEntityId());
        parameters.add(entityId);

        DbParameterSingleValue isActive = createParameter("@IsActive",
                DbType.Integer, entity.getIsActive());
        parameters.add(isActive);

        return parameters;
    }

    private AspectDefinitionUserConfiguration deleteEntity(AspectDefinitionUserConfiguration entity)
        throws LibraryException
    {
        // Unlike insert and update, this runs without a transaction of its own.
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameters = new ArrayList<DbParameter>();

        DbParameterSingleValue dbParam = createParameter("@AspectDefinitionUserConfigurationId",
                DbType.Integer, entity.getAspectDefinitionUserConfigurationId());
        dbParameters.add(dbParam);

        dbQuery.setQueryTemplate(DeleteQuery);
        dbQuery.setParameterList(dbParameters);

        this._connector.executeNonQuery(dbQuery);
        return null;
    }

    private AspectDefinitionUserConfiguration insertEntity(AspectDefinitionUserConfiguration entity)
        throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            Integer uniqueId = entity.getAspectDefinitionUserConfigurationId();
            // A null or zero id means none has been assigned. For example, an entity with id 0
            // gets the next value the pool issues for TableName, say 57, which is then inserted
            // and written back. Any other id is inserted as given.
            if (uniqueId == null || uniqueId == 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
                uniqueId = tablePool.getTableUniqueId();
            }

            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
            dbQuery.setQueryTemplate(InsertQuery);

            List<DbParameter> dbParameters = createParams(entity, uniqueId);
            dbQuery.setParameterList(dbParameters);

            this._connector.executeNonQuery(dbQuery);

            // The id is stored on the entity only after the insert has executed, so a failed
            // insert leaves the entity's original id in place.
            entity.setAspectDefinitionUserConfigurationId(uniqueId);
            entity.setState(EntityState.Unchanged);

            this._connector.commitTransaction();
        }
        catch (Exception exc)
        {
            // Any failure, including one in the pool lookup, rolls the transaction back and
            // rethrows the original exception.
            this._connector.rollbackTransaction();
            throw exc;
        }

        return entity;
    }

    private AspectDefinitionUserConfiguration updateEntity(AspectDefinitionUserConfiguration entity)
        throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            // Unboxing into int means a null id throws here, and the catch below turns that into a
            // rollback and rethrow.
            int primaryKey = entity.getAspectDefinitionUserConfigurationId();

            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
            dbQuery.setQueryTemplate(UpdateQuery);

            List<DbParameter> dbParameters = createParams(entity, primaryKey);
            dbQuery.setParameterList(dbParameters);

            this._connector.executeNonQuery(dbQuery);

            // Writes back the same key it read; for the caller, only the state change matters.
            entity.setAspectDefinitionUserConfigurationId(primaryKey);
            entity.setState(EntityState.Unchanged);

            this._connector.commitTransaction();
        }
        catch (Exception exc)
        {
            this._connector.rollbackTransaction();
            throw exc;
        }

        return entity;
    }
}
