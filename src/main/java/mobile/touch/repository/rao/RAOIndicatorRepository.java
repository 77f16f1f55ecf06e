/*
 * Stores and reads RAO indicator rows in dbo_RAOIndicator, and builds summary SQL that groups
 * indicators by party role. find reads one row through createIndexTable and createEntity. modify
 * sends an item to insert, update or delete according to its EntityState, and each of these runs a
 * parameterised statement through the inherited _connector. Insert and update run inside a
 * transaction that is rolled back and rethrown on failure; delete runs without one.
 * getRAOSummarySelect executes nothing: it picks one of two summary templates and pastes the user
 * id and definition ids into the text for the caller to run.
 */
package mobile.touch.repository.rao;

import zallatia.common.CSVUtil;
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

import mobile.touch.domain.entity.rao.RAOIndicator;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The generic base works on EntityElement, but every write path here casts to RAOIndicator and
 * find builds RAOIndicator, so items passed to modify must be RAOIndicator instances.
 */
public class RAOIndicatorRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String TableName = "dbo_RAOIndicator";

    /**
     * The column names match those createIndexTable looks up. The text has no where clause, so how
     * rows are narrowed for find depends on what bindParameters returns for the identity.
     */
    private static final String SelectQuery = "select \n"
            + "ConcernsActionElementId, \n"
            + "ConcernsActionEntityId, \n"
            + "RAOIndicatorDefinitionId, \n"
            + "RAOIndicatorId \n"
            + "from \n" + TableName + "\n";

    private static final String RAOSummaryByDefinitionSelectQuery =
            "select  ri.ConcernsUserId as ConcernsUserId, MIN(ri.StartDate) as StartDate, MAX(ri.EndDate) as EndDate, CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END as Importance, MIN(ri.IsFulfilled) as IsFulfilled, ri.ConcernsPartyRoleId as ConcernsPartyRoleId, CASE\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) < 34 THEN 3  -- niski\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) BETWEEN 34 AND 66 THEN 2  -- średni\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) >= 67 THEN 1 -- wysoki\n" +
            "END as TaskPriorityId, \n" +
            "sum(ri.RAOCount) as RAOActiveCount, count(ri.RAOCount) as RAOCount, CASE WHEN MIN(ri.IsFulfilled) = 1 THEN MIN(sum(case when ri.isFulfilled and ri.RAOCount = 1 and not exists (select com.OwnerPartyRoleId from dbo_Communication com  inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38  inner join dbo_RAOIndicatorDefinition raoid on raoid.RAOIndicatorDefinitionId = ri.RAOIndicatorDefinitionId \n inner join dbo_CommunicationDatesVV cdvv on cdvv.CommunicationId = com.CommunicationId " +
            " left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 8  " +
            "left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = raoid.RAOIndicatorDefinitionId \n " +
            "left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = raoid.RAOIndicatorDefinitionId \n " +
            "left outer join dbo_CommunicationActualGoal cag on cag.CommunicationId = com.CommunicationId and adg.CommunicationGoalId = cag.CommunicationGoalId  where com.CustomerPartyRoleId = ri.ConcernsPartyRoleId and sm.StatusMarkerId is null  and date(cdvv.DateStart) between date(ri.StartDate) and date(ri.EndDate)  and com.CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, com.CommunicationDefinitionId)\n" +
            " and (adg.CommunicationGoalId is null or cag.CommunicationActualGoalId is not null) and com.OwnerPartyRoleId = @userId \n ) then 1 else 0 end),1) ELSE 0 end as FulfilledByOthers from \n " +
            "( \n" +
            "   select r.ConcernsPartyRoleId, r.ConcernsUserId, r.StartDate, r.EndDate, r.Importance, r.IsFulfilled, r.RAOIndicatorDefinitionId, 1 as RAOCount from dbo_RAOIndicator r where r.RAOIndicatorDefinitionId in (@RAOIndicatorDefinitionIds) \n" +
            "   union \n" +
            "   select r2.ConcernsPartyRoleId, r2.ConcernsUserId, r2.StartDate, r2.EndDate, 0, 1 , rd.RAOIndicatorDefinitionId, 0 as RAOCount \n" +
            "   from \n" +
            "   ( \n" +
            "         select r.ConcernsPartyRoleId, r.ConcernsUserId, MIN(r.StartDate) as StartDate, MAX(r.EndDate) as EndDate \n" +
            "         from dbo_RAOIndicator r where r.RAOIndicatorDefinitionId in (@RAOIndicatorDefinitionIds) and ifnull(r.ConcernsUserId, @userId) = @userId \n" +
            "         group by r.ConcernsPartyRoleId \n" +
            "   ) r2 \n" +
            "   join dbo_RAOIndicatorDefinition rd \n" +
            "   left outer join dbo_RAOIndicator r3  on r3.RAOIndicatorDefinitionId = rd.RAOIndicatorDefinitionId and r3.ConcernsPartyRoleId = r2.ConcernsPartyRoleId and ((r3.ConcernsUserId = r2.ConcernsUserId) or (r3.ConcernsUserId is null or r2.ConcernsUserId is null)) where r3.RAOIndicatorId is null \n" +
            "  ) ri \n" +
            "   inner join dbo_RAOIndicatorDefinition rid on rid.RAOIndicatorDefinitionId = ri.RAOIndicatorDefinitionId " +
            " where ifnull(ConcernsUserId,@userId) = @userId \n" +
            " and ri.RAOIndicatorDefinitionId in (@RAOIndicatorDefinitionIds)    group by ConcernsPartyRoleId \n ";

    /**
     * Used when no definition filter applies. Each grouped party role is left-joined to every
     * definition, taking the indicator's values where one exists and filler values (importance 0,
     * fulfilled 1) otherwise. Importance is the indicator importance averaged with the
     * definition's importance as weight. For example, 90 and 30 with weights 1 and 2 give (90 +
     * 60) / 3 = 50, which falls in 34 to 66 and yields TaskPriorityId 2. Below 34 yields 3 and 67
     * or more yields 1, which the query's own labels mark as low and high. A zero weight sum gives
     * importance 0.
     */
    private static final String RAOSummarySelectQuery =
            "select ri.ConcernsUserId as ConcernsUserId, MIN(ri.StartDate) as StartDate, MAX(ri.EndDate) as EndDate, CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END as Importance, MIN(ri.IsFulfilled) as IsFulfilled, ri.ConcernsPartyRoleId as ConcernsPartyRoleId, CASE\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) < 34 THEN 3  -- niski\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) BETWEEN 34 AND 66 THEN 2  -- średni\n" +
            "WHEN IFNULL(CASE WHEN SUM(rid.Importance) = 0 THEN 0 ELSE SUM(ri.Importance * rid.Importance) / SUM(rid.Importance) END, 0) >= 67 THEN 1 -- wysoki\n" +
            "END as TaskPriorityId, \n" +
            "sum(ri.RAOCount) as RAOActiveCount, count(ri.RAOCount) as RAOCount, CASE WHEN MIN(ri.IsFulfilled) = 1 THEN MIN(sum(case when ri.isFulfilled and ri.RAOCount = 1 and not exists (select com.OwnerPartyRoleId from dbo_Communication com  inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38  inner join dbo_RAOIndicatorDefinition raoid on raoid.RAOIndicatorDefinitionId = ri.RAOIndicatorDefinitionId \n inner join dbo_CommunicationDatesVV cdvv on cdvv.CommunicationId = com.CommunicationId " +
            " left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 8  " +
            "left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = raoid.RAOIndicatorDefinitionId \n " +
            "left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = raoid.RAOIndicatorDefinitionId \n " +
            "left outer join dbo_CommunicationActualGoal cag on cag.CommunicationId = com.CommunicationId and adg.CommunicationGoalId = cag.CommunicationGoalId  where com.CustomerPartyRoleId = ri.ConcernsPartyRoleId and sm.StatusMarkerId is null  and date(cdvv.DateStart) between date(ri.StartDate) and date(ri.EndDate)  and com.CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, com.CommunicationDefinitionId)\n" +
            " and (adg.CommunicationGoalId is null or cag.CommunicationActualGoalId is not null) and com.OwnerPartyRoleId = @userId \n ) then 1 else 0 end),1) ELSE 0 end as FulfilledByOthers from " +
            " ( \n" +
            "   select r2.ConcernsPartyRoleId, r2.ConcernsUserId, ifnull(r3.StartDate, r2.StartDate) as StartDate, ifnull(r3.EndDate, r2.EndDate) as EndDate, ifnull(r3.Importance, 0) as Importance, ifnull(r3.IsFulfilled, 1) as IsFulfilled, rd.RAOIndicatorDefinitionId, case when r3.RAOIndicatorId is not null then 1 else 0 end as RAOCount \n" +
            "   from \n" +
            "   ( \n" +
            "         select r.ConcernsPartyRoleId, r.ConcernsUserId, MIN(r.StartDate) as StartDate, MAX(r.EndDate) as EndDate \n" +
            "         from dbo_RAOIndicator r where ifnull(r.ConcernsUserId,@userId) = @userId\n" +
            "         group by r.ConcernsPartyRoleId \n" +
            "   ) r2 \n" +
            "   join dbo_RAOIndicatorDefinition rd \n" +
            "   left outer join dbo_RAOIndicator r3  on r3.RAOIndicatorDefinitionId = rd.RAOIndicatorDefinitionId and r3.ConcernsPartyRoleId = r2.ConcernsPartyRoleId and ((r3.ConcernsUserId = r2.ConcernsUserId) or (ifnull(r3.ConcernsUserId, @userId) = @userId)) \n" +
            "   ) ri \n" +
            "   inner join dbo_RAOIndicatorDefinition rid on rid.RAOIndicatorDefinitionId = ri.RAOIndicatorDefinitionId where ifnull(ConcernsUserId,@userId) = @userId \n" +
            "   group by ConcernsPartyRoleId \n ";

    /**
     * The key is also a parameter, so the caller always supplies it; insertEntity fills it from
     * the table pool when the item's id is 0.
     */
    private static final String InsertQuery = "insert into " + TableName + " ( \n"
            + "ConcernsActionElementId, \n"
            + "ConcernsActionEntityId, \n"
            + "RAOIndicatorDefinitionId, \n"
            + "RAOIndicatorId \n"
            + ") values ( \n"
            + "@ConcernsActionElementId, \n"
            + "@ConcernsActionEntityId, \n"
            + "@RAOIndicatorDefinitionId, \n"
            + "@RAOIndicatorId)";

    /**
     * The key appears only in the where clause, so an update never changes RAOIndicatorId even
     * though createParams still supplies all four parameters.
     */
    private static final String UpdateQuery = "update \n" + TableName + " \n"
            + "set \n"
            + "ConcernsActionElementId = @ConcernsActionElementId, \n"
            + "ConcernsActionEntityId = @ConcernsActionEntityId, \n"
            + "RAOIndicatorDefinitionId = @RAOIndicatorDefinitionId \n"
            + "where \n"
            + "RAOIndicatorId = @RAOIndicatorId";

    /**
     * Removes at most the one row with the given key; deleteEntity runs it outside any
     * transaction.
     */
    private static final String DeleteQuery = "delete from " + TableName + " \n"
            + "where \n"
            + "RAOIndicatorId = @RAOIndicatorId \n";

    //------------------------------------------------------------------------------------------------

    public RAOIndicatorRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        // The _connector used by every query below comes from the base class set up here.
        super(repositoryIdentity);
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        // The final query text comes from bindParameters applied to SelectQuery and the identity,
        // and the same parameterList is then attached to the query.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        RAOIndicator entity = null;

        // Only the first row is read, and null is returned when there is none. The index table is
        // looked up by column name on each call, so the column order in the select does not
        // matter.
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            // Marked Unchanged so that passing it straight to modify does nothing until its state
            // is changed.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }


    /**
     * Do gotowych querów doklejamy podzapytanie bo dane pobierane są z dwóch tabel Communication oraz RAOIndicator
     *
     * @param userId    id użytkownika dla którego wykonywane jest podzapytanie
     * @param inIndicators  lista definicji wskaźników dla których ma zostać wykonane zapytanie
     * @return zapytanie z podstawionymi parametrami
     */
    public String getRAOSummarySelect(Integer userId, List<Object> inIndicators)
    {
        String query;
        // The value -1 in the list, like a null or empty list, selects the unfiltered query over
        // all definitions. For example, [4, 9] picks the by-definition query with the CSV form of
        // the list in place of every @RAOIndicatorDefinitionIds.
        boolean inIndicatorsContent = inIndicators != null && !inIndicators.isEmpty() && !inIndicators.contains(-1);

        if (inIndicatorsContent)
        {
            String inIndicatorsString = CSVUtil.arrayListToString(inIndicators);
            query = RAOSummaryByDefinitionSelectQuery.replace("@RAOIndicatorDefinitionIds", inIndicatorsString);
        } else
        {
            query = RAOSummarySelectQuery;
        }
        // This replacement runs in both branches. userId must not be null, since toString is
        // called on it. Both values go into the SQL text itself rather than into DbParameters.
        query = query.replace("@userId", userId.toString());

        return query;
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // modify returns what the branch yields: the saved item for New and Changed, null for
        // Deleted, and the unchanged item for Unchanged.
        switch (item.getState())
        {
            case Unchanged:
                break;

            case New:
                item = insertEntity((RAOIndicator) item);
                break;

            case Changed:
                item = updateEntity((RAOIndicator) item);
                break;

            case Deleted:
                item = deleteEntity((RAOIndicator) item);
                break;
            // Any other state fails with a translated LibraryException, and nothing is written.
            default:
                throw new LibraryException(Dictionary.getInstance().translate("4EFE8688-FF8D-4A5C-938D-B8A59EB1F5A8", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    //------------------------------------------------------------------------------------------------

    private RAOIndicator createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        // The positions follow createIndexTable's order. The two action columns are read as
        // nullable, while the definition id and the key use getInt32.
        Integer concernsActionElementId = reader.getNInt32(indexTable[0]);
        Integer concernsActionEntityId = reader.getNInt32(indexTable[1]);
        Integer rAOIndicatorDefinitionId = reader.getInt32(indexTable[2]);
        Integer rAOIndicatorId = reader.getInt32(indexTable[3]);

        RAOIndicator result = new RAOIndicator();
        result.setConcernsActionElementId(concernsActionElementId);
        result.setConcernsActionEntityId(concernsActionEntityId);
        result.setRAOIndicatorDefinitionId(rAOIndicatorDefinitionId);
        result.setRAOIndicatorId(rAOIndicatorId);

        return result;
    }

    //------------------------------------------------------------------------------------------------

    private int[] createIndexTable(IDataReader reader)
    {
        // The order here gives indexTable[0] to [3] their meaning in createEntity, so both must
        // change together.
        int[] result =
                {
                        reader.getOrdinal("ConcernsActionElementId"),
                        reader.getOrdinal("ConcernsActionEntityId"),
                        reader.getOrdinal("RAOIndicatorDefinitionId"),
                        reader.getOrdinal("RAOIndicatorId")
                };

        return result;
    }

    //------------------------------------------------------------------------------------------------

    private List<DbParameter> createParams(RAOIndicator item, Integer idRAOIndicator)
    {
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue concernsActionElementIdParam = createParameter("@ConcernsActionElementId", DbType.Integer, item.getConcernsActionElementId());
        parameterList.add(concernsActionElementIdParam);

        DbParameterSingleValue concernsActionEntityIdParam = createParameter("@ConcernsActionEntityId", DbType.Integer, item.getConcernsActionEntityId());
        parameterList.add(concernsActionEntityIdParam);

        DbParameterSingleValue rAOIndicatorDefinitionIdParam = createParameter("@RAOIndicatorDefinitionId", DbType.Integer, item.getRAOIndicatorDefinitionId());
        parameterList.add(rAOIndicatorDefinitionIdParam);

        // The key is passed separately from the item, so insertEntity can bind a pool-generated id
        // before writing it back to the item.
        DbParameterSingleValue identifierParam = createParameter("@RAOIndicatorId", DbType.Integer, idRAOIndicator);
        parameterList.add(identifierParam);

        return parameterList;
    }

    //------------------------------------------------------------------------------------------------

    private RAOIndicator deleteEntity(RAOIndicator item) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(DeleteQuery);

        // Only the key is bound; the other columns of the item are ignored.
        query.addSingleParameter("@RAOIndicatorId", DbType.Integer, item.getRAOIndicatorId());

        _connector.executeNonQuery(query);

        // Returning null makes modify return null for deleted items, so callers should drop their
        // reference.
        return null;
    }

    //------------------------------------------------------------------------------------------------

    private RAOIndicator insertEntity(RAOIndicator item) throws Exception
    {
        try
        {
            // Everything up to the commit runs inside this transaction; any exception leads to a
            // rollback and a rethrow below.
            _connector.beginTransaction();
            Integer id = item.getRAOIndicatorId();

            // An id of 0 means no key has been assigned yet, and a nonzero id is inserted as
            // given. For example, a new item with id 0 gets the next unique id for
            // dbo_RAOIndicator from the table pool.
            if (id == 0)
            {
                TablePool pool = (new TablePoolRepository(null)).getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            // The id and state are written to the item only after the insert has run, and before
            // the commit.
            item.setRAOIndicatorId(id);
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();

            return item;
        } catch (Exception ex)
        {
            // The same exception is rethrown after the rollback. If the failure came before the
            // insert completed, the item keeps its old id and state.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    //------------------------------------------------------------------------------------------------

    private RAOIndicator updateEntity(RAOIndicator item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // The item's key is read into an int, passed to createParams, and matched only in the
            // where clause.
            int id = item.getRAOIndicatorId();
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            item.setRAOIndicatorId(id);
            // Marking the item Unchanged stops a later modify call from running the update again.
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();

            return item;
        } catch (Exception ex)
        {
            // Rolls back the update and rethrows the original exception; the item's state stays
            // Changed if the statement itself failed.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    //------------------------------------------------------------------------------------------------
}
