/*
 * Reads and writes rows of dbo_ActionContext, each linking an entity element (EntityId,
 * EntityElementId) to a concerned element (ConcernsEntityId, ConcernsElementId). Reads run a query
 * through a data reader. createIndexTable resolves the column ordinals once per reader, and
 * createEntity then maps each row to an ActionContext. Writes go through modify, which picks
 * insert, update or delete from the entity's state, and modifyList applies modify to a whole list.
 * New ids come from the table pool keyed by TableName. copyActionContext re-keys a list of
 * contexts to a given element id with fresh ids.
 */
package mobile.touch.repository.task;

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

import mobile.touch.domain.entity.task.ActionContext;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The generic type is EntityElement, so find and modify take and return the base type and cast to
 * ActionContext inside.
 */
public class ActionContextRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The parameter is on the left of the comparison, which matches the same single row as the
     * usual order.
     */
    private static final String DeleteQuery =
            "delete from dbo_ActionContext where @ActionContextId = ActionContextId";
    private static final String InsertQuery =
            "insert into dbo_ActionContext ( ActionContextId, EntityId, EntityElementId, ConcernsEntityId, ConcernsElementId ) "
                    + "values ( @ActionContextId, @EntityId, @EntityElementId, @ConcernsEntityId, @ConcernsElementId )";
    /**
     * Unfiltered base select. SelectListQuery appends its where clause to it, and these column
     * names are the ones createIndexTable looks up.
     */
    private static final String SelectQuery =
            "select " +
                    "	ActionContextId, " +
                    "	EntityId, " +
                    "	EntityElementId, " +
                    "	ConcernsEntityId, " +
                    "	ConcernsElementId " +
                    "from " +
                    "	dbo_ActionContext" ;
    private static final String SelectActionContextForActivityQuery =
            "select " +
            "	ac.ActionContextId, " +
            "	ac.EntityId, " +
            "	ac.EntityElementId, " +
            "	ac.ConcernsEntityId, " +
            "	ac.ConcernsElementId " +
            "from " +
            "	dbo_ActionContext ac " +
            "where " +
            "	ac.EntityElementId = @EntityElementId";
    /**
     * Joins each context row to dbo_PartyRole through ConcernsElementId and keeps only rows whose
     * ConcernsEntityId is 33. It then folds the matching role names into one comma-separated
     * string per entity element; for roles named A and B the result is "A, B".
     */
    private static final String SelectActionContextNameQuery =
            "select " +
                    "	group_concat(pr.Name, ', ') as Name " +
                    "from  " +
                    "	dbo_ActionContext ac inner join " +
                    "	dbo_PartyRole pr on pr.PartyRoleId = ac.ConcernsElementId " +
                    "where  " +
                    "	ac.ConcernsEntityId = 33 " +
                    "	and ac.EntityId = @EntityId " +
                    "	and ac.EntityElementId  = @EntityElementId " +
                    "group by " +
                    "	ac.EntityId, " +
                    "	ac.EntityElementId";
    /**
     * Filters on three of the four link columns, so every concerned element of the given kind is
     * returned.
     */
    private static final String SelectListQuery=
            SelectQuery +
            " where " +
            "	EntityId = @EntityId " +
            "	and EntityElementId = @EntityElementId " +
            "	and ConcernsEntityId = @ConcernsEntityId" ;
    /**
     * Also serves as the key under which the table pool hands out new ActionContextId values.
     */
    private static final String TableName = "dbo_ActionContext";
    private static final String UpdateQuery =
            "update " + TableName + " set " +
                    "	EntityId = @EntityId, " +
                    "	EntityElementId = @EntityElementId, " +
                    "	ConcernsEntityId = @ConcernsEntityId, " +
                    "	ConcernsElementId = @ConcernsElementId " +
                    "where " +
                    "	ActionContextId = @ActionContextId";

    public ActionContextRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    /**
     * Gives every context in the list a fresh pool id and the target element id, then persists it.
     * The list is copied, but the copy holds the same objects, so the caller's contexts are
     * changed in place.
     */
    public void copyActionContext(List<ActionContext> actionContextList, Integer activityId)
            throws Exception
    {
        List<ActionContext> newActionContextList = new ArrayList<ActionContext>(actionContextList);
        TablePool tablePool;
        // One pool repository serves the whole loop, and each pass draws one new id, so three
        // contexts consume three ids.
        TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
        int contexts = newActionContextList.size();
        for (int i = 0; i < contexts; i++)
        {
            tablePool = tablePoolRepository.getNextUniqueId(TableName);
            int actionContextId = tablePool.getTableUniqueId();
            ActionContext actionContex = newActionContextList.get(i);
            actionContex.setId(actionContextId);
            actionContex.setEntityElementId(activityId);
            actionContex.persist();
        }
    }

    /**
     * Binds the identity into the base select and builds at most one entity. It returns null when
     * the reader yields no row.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws  Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        int[] indexTable = this.createIndexTable(reader);

        ActionContext entity = null;

        // Only the first row is read, even if the bound query matches several.
        if (reader.nextResult())
        {
            entity = this.createEntity(reader, indexTable);
        }

        reader.close();

        return entity;
    }

    /**
     * Loads every context of one element id, whatever its EntityId. It marks each one New, so
     * saving them through modify inserts rows instead of updating the originals.
     */
    public List<ActionContext> findAllForActivity(Integer entityElementId)
            throws LibraryException
    {
        List<ActionContext> result = new ArrayList<ActionContext>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue entityElementIdParam =
                createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        query.setParameterList(parameterList);
        query.setQueryTemplate(SelectActionContextForActivityQuery);

        IDataReader reader = this._connector.executeReader(query);
        int[] idxTable = this.createIndexTable(reader);

        while (reader.nextResult())
        {
            ActionContext item = this.createEntity(reader, idxTable);
            result.add(item);
            // Must come after createEntity, because createEntity sets the state to Unchanged.
            item.setState(EntityState.New);
        }

        reader.close();

        return result;
    }

    /**
     * Returns all rows matching the three ids as Unchanged entities, or an empty list when none
     * match.
     */
    public List<ActionContext> findList(int entityId, int entityElementId, int concernsEntityId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entity = this.createParameter(
                "@EntityId", DbType.Integer, entityId);
        parameterList.add(entity);

        DbParameterSingleValue entityElement = this.createParameter(
                "@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElement);

        DbParameterSingleValue concernsEntity = this.createParameter(
                "@ConcernsEntityId", DbType.Integer, concernsEntityId);
        parameterList.add(concernsEntity);

        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);
        int[] indexTable = this.createIndexTable(reader);
        List<ActionContext> result = new ArrayList<ActionContext>();

        while (reader.nextResult())
        {
            ActionContext actionContext = this.createEntity(reader, indexTable);

            result.add(actionContext);
        }
        reader.close();
        return result;
    }

    /**
     * Returns the comma-joined party role names for one entity element. The value is taken from
     * the single grouped row of the name query.
     */
    public String getContext(int entityId, int entityElementId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue entityIdParam =
                createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam =
                createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        query.setQueryTemplate(SelectActionContextNameQuery);
        query.setParameterList(parameterList );

        // The cast holds because the query selects only the text column built by group_concat.
        String result = (String)_connector.executeScalar(query);
        return result;
    }

    /**
     * Dispatches on the entity state inside a transaction. Any exception, including the
     * unsupported-state one, rolls back and is rethrown. The return value is the saved entity, the
     * untouched input, or null after a delete.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            ActionContext task = (ActionContext)item;

            switch (item.getState())
            {
                case Unchanged:
                    break;

                case New:
                    // A New context without a concerned element is not inserted and is returned
                    // still in the New state.
                    if (task.getConcernsElementId() != null)
                        item = this.insertEntity(task);
                    break;

                case Changed:
                    // A cleared concerned element removes the context row
                    if (task.getConcernsElementId() == null)
                        item = this.deleteEntity(task);
                    else
                        item = this.updateEntity(task);
                    break;

                // deleteEntity returns null, so callers get null back for deleted contexts.
                case Deleted:
                    item = this.deleteEntity(task);
                    break;

                default:
                    // Reached for any state other than the four handled above. The message is
                    // looked up in the dictionary by key, with the given fallback text.
                    throw new LibraryException(Dictionary.getInstance().translate(
                            "dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobsługiwany stan encji.",
                            ContextType.Error));
            }
            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Saves each context through modify inside one enclosing transaction. The first exception
     * rolls back and stops the loop, so later items are not attempted. The values modify returns
     * are not kept, so state changes show only on the items themselves.
     */
    public void modifyList(List<ActionContext> list)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            for (ActionContext item : list)
            {
                this.modify(item);
            }

            this._connector.commitTransaction();
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }


    /**
     * Deletes by id alone and returns null. The item's own state is left as it was.
     */
    protected ActionContext deleteEntity(ActionContext item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = this.createParameter(
                "@ActionContextId", DbType.Integer, item.getId());
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        this._connector.executeNonQuery(query);

        return null;
    }

    /**
     * An id of 0 means none was assigned, so one is drawn from the table pool; any other id is
     * kept, so an item with id 57 is inserted as row 57. The id and the Unchanged state are set
     * only after the statement runs, so a failed insert leaves the item as it was.
     */
    protected ActionContext insertEntity(ActionContext item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            int id = item.getId();

            if (id == 0)
            {
                TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            // The id is passed separately because an id drawn from the pool is not on the item
            // yet.
            List<DbParameter> parameterList = this.createParams(item, id);

            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setId(id);
            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Overwrites all four non-key columns of the row matching the item's id. The item is marked
     * Unchanged only once the statement has run.
     */
    protected ActionContext updateEntity(ActionContext item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            int id = item.getId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = this.createParams(item, id);

            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Reads the five columns by the ordinals from createIndexTable, in the same order. It marks
     * the result Unchanged, so modify skips it while it stays in that state.
     */
    private ActionContext createEntity(IDataReader reader, int[] indexTable)
    {
        int id = reader.getInt32(indexTable[0]);
        int entityId = reader.getInt32(indexTable[1]);
        int entityElementId = reader.getInt32(indexTable[2]);
        int concernsEntityId = reader.getInt32(indexTable[3]);
        int concernsElementId = reader.getInt32(indexTable[4]);

        ActionContext entity = new ActionContext(
                id,
                entityId,
                entityElementId,
                concernsEntityId,
                concernsElementId);

        entity.setState(EntityState.Unchanged);

        return entity;
    }

    /**
     * Looks up each column's ordinal once per reader, so createEntity can read by position on
     * every row. The array order is the contract createEntity relies on.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[] {
                reader.getOrdinal("ActionContextId"),
                reader.getOrdinal("EntityId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("ConcernsEntityId"),
                reader.getOrdinal("ConcernsElementId")};
        return result;
    }

    /**
     * Builds the five named parameters shared by InsertQuery and UpdateQuery. Each parameter's
     * name, not its position or local variable, ties it to a placeholder in the queries.
     */
    private List<DbParameter> createParams(ActionContext item, int id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = this.createParameter(
                "@ActionContextId", DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue taskDefinitionId = this.createParameter(
                "@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(taskDefinitionId);

        DbParameterSingleValue dateCreated = this.createParameter(
                "@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(dateCreated);

        DbParameterSingleValue taskStatusId = this.createParameter(
                "@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());
        parameterList.add(taskStatusId);

        DbParameterSingleValue taskPriorityId = this.createParameter(
                "@ConcernsElementId", DbType.Integer, item.getConcernsElementId());
        parameterList.add(taskPriorityId);

        return parameterList;
    }
}
