/*
 * Stores and loads the goals recorded for a communication in dbo_CommunicationActualGoal, and
 * builds candidate goals from a communication definition, keeping only those whose availability
 * rule set passes. Read methods bind parameters, run one query through the inherited _connector,
 * and map rows to CommunicationGoal objects through createIdxTable and createEntity. Stored rows
 * come back as Unchanged and definition rows as New with id 0. createEntity and the isAny methods
 * all go through checkRule, which caches each rule-set result in _rulesCache for the life of this
 * repository instance. modify picks insert, update or delete from the entity state, inside a
 * transaction that is rolled back and rethrown on failure.
 */
package mobile.touch.repository.communication;

import android.util.Pair;
import android.util.SparseBooleanArray;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationGoal;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.rules.RulesManager;

/**
 * Typed to EntityElement because the overridden find and modify use that type. Every element
 * handled here is in fact a CommunicationGoal, and modify casts to it.
 */
public class CommunicationGoalRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Used only as the key passed to TablePoolRepository.getNextUniqueId when insertEntity has to
     * allocate a new CommunicationActualGoalId.
     */
    private static String _tableName = "dbo_CommunicationActualGoal";
    /**
     * The write statements all key on CommunicationActualGoalId. deleteEntity binds only that
     * parameter. Insert and update take all five parameters from createParams, whose names must
     * match these placeholders.
     */
    private static String DeleteQuery = "delete "
                                      + "	from "
                                      + "		dbo_CommunicationActualGoal "
                                      + "	where "
                                      + "		CommunicationActualGoalId = @CommunicationActualGoalId";
    private static String InsertQuery = "insert into dbo_CommunicationActualGoal "
                                      + "	( CommunicationActualGoalId, CommunicationId, CommunicationGoalId, IsPlanned, IsAccomplished ) "
                                      + "	values "
                                      + "	( @CommunicationActualGoalId, @CommunicationId, @CommunicationGoalId, @IsPlanned, @IsAccomplished )";
    private static String UpdateQuery = "update dbo_CommunicationActualGoal "
                                      + "	set "
                                      + "		CommunicationId = @CommunicationId, CommunicationGoalId = @CommunicationGoalId, IsPlanned = @IsPlanned, IsAccomplished = @IsAccomplished "
                                      + "	where "
                                      + "		CommunicationActualGoalId = @CommunicationActualGoalId";
    /**
     * Joins one stored actual-goal row to its goal to get Name and Description.
     * AvailabilityRuleSetId is selected as null so that every column createIdxTable looks up
     * exists, and createEntity then skips the rule check for stored rows.
     */
    private static String SelectQuery = "select "
                                        + "	comag.CommunicationActualGoalId, "
                                        + "	comag.CommunicationId, "
                                        + "   comg.CommunicationGoalId, "
                                        + "   comg.Name, "
                                        + "   comg.Description, "
                                        + "	comag.IsPlanned, "
                                        + "	comag.IsAccomplished, "
                                        + "	null as AvailabilityRuleSetId "
                                        + "from "
                                        + "   dbo_CommunicationActualGoal comag "
                                        + "   inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comag.CommunicationGoalId "
                                        + "where "
                                        + "	comag.CommunicationActualGoalId = @CommunicationActualGoalId";
    private static String SelectCommunicationGoalsQuery = "select "
                                        + "	comag.CommunicationActualGoalId, "
                                        + "	comag.CommunicationId, "
                                        + "   comg.CommunicationGoalId, "
                                        + "   comg.Name, "
                                        + "   comg.Description, "
                                        + "	comag.IsPlanned, "
                                        + "	comag.IsAccomplished, "
                                        + "	null as AvailabilityRuleSetId "
                                        + "from "
                                        + "   dbo_CommunicationActualGoal comag "
                                        + "   inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comag.CommunicationGoalId "
                                        + "and comag.CommunicationId = @CommunicationId";
    /**
     * Builds goals from the definition's default entries rather than from stored rows.
     * CommunicationActualGoalId and CommunicationId come back as 0 and IsPlanned as 1, so a caller
     * must set the communication id before persisting. The id of 0 makes insertEntity allocate a
     * new one.
     */
    private static String SelectDefaultCommunicationGoalsQuery = "select "
                                                               + "	0 as CommunicationActualGoalId, "
                                                               + "	0 as CommunicationId, "
                                                               + "	comg.CommunicationGoalId, "
                                                               + "   comg.Name, "
                                                               + "   comg.Description, "
                                                               + "	1 as IsPlanned, "
                                                               + "	null as IsAccomplished,"
                                                               +"	comdg.AvailabilityRuleSetId as AvailabilityRuleSetId "
                                                               + " from "
                                                               + "	dbo_CommunicationDefinitionGoal comdg "
                                                               + "	inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comdg.CommunicationGoalId "
                                                               + "where "
                                                               + "	comdg.IsDefault = 1"
                                                               + "	and comdg.CommunicationDefinitionId = @CommunicationDefinitionId";
    /**
     * Starts from a communication and reaches its definition's goals through dbo_Communication.
     * Only the rule-set ids are read, and there is no IsDefault filter.
     */
    private static String SelectIsAnyAvailableGoalForCommunicationQuery = "select "
                                                                        + "	comdg.AvailabilityRuleSetId "
                                                                        + "from "
                                                                        + "	dbo_Communication com "
                                                                        + "	inner join dbo_CommunicationDefinitionGoal comdg on comdg.CommunicationDefinitionId = com.CommunicationDefinitionId "
                                                                        + "	inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comdg.CommunicationGoalId "
                                                                        + "where "
                                                                        + "	com.CommunicationId = @CommunicationId ";
    /**
     * Same rule-set list as the previous query, but keyed directly by a definition id, for callers
     * that have no stored communication yet.
     */
    private static String SelectIfExistsAvailableGoalQuery = "select "
                                                           + " 	comdg.AvailabilityRuleSetId "
                                                           + "from "
                                                           + "	dbo_CommunicationDefinitionGoal comdg "
                                                           + "	inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comdg.CommunicationGoalId "
                                                           + "where "
                                                           + "	comdg.CommunicationDefinitionId = @CommunicationDefinitionId ";
    private static String SelectIfAnyExistsAvailableGoalLeftQuery = "select "
                                                                  + " 	comdg.AvailabilityRuleSetId "
                                                                  + "from "
                                                                  + "	dbo_CommunicationDefinitionGoal comdg "
                                                                  + "	inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comdg.CommunicationGoalId "
                                                                  + "where "
                                                                  + "	comdg.CommunicationDefinitionId = @CommunicationDefinitionId "
                                                                  + "	and comg.CommunicationGoalId not in ( @Collection ) ";
    private static String SelectAvailableGoalsQuery = "select distinct "
                                                    + "	 0 as CommunicationActualGoalId, "
                                                    + "	 @CommunicationId as CommunicationId, "
                                                    + "    comg.CommunicationGoalId, "
                                                    + "    comg.Description, "
                                                    + "    comg.Name, "
                                                    + "	 @IsPlanned as IsPlanned, "
                                                    + "	 null as IsAccomplished, "
                                                    + "	 comdg.AvailabilityRuleSetId as AvailabilityRuleSetId"
                                                    + " from "
                                                    + "    dbo_CommunicationDefinitionGoal comdg "
                                                    + "    inner join dbo_CommunicationGoal comg on comg.CommunicationGoalId = comdg.CommunicationGoalId "
                                                    + "where "
                                                    + "    comdg.CommunicationDefinitionId = @CommunicationDefinitionId";
    /**
     * Lists the goal ids linked to one EntityId and EntityElementId pair.
     */
    private static String SelectActionDefinitionGoalsQuery = "select "
                                                           + "    CommunicationGoalId "
                                                           + "from "
                                                           + "    dbo_ActionDefinitionGoal "
                                                           + "where "
                                                           + "    EntityId = @EntityId "
                                                           + "    and EntityElementId = @EntityElementId";
    /**
     * Reads the whole link table without a filter. The parameterless
     * getActionDefinitionGoalCollection groups it in memory by pair.
     */
    private static String SelectActionDefinitionGoalsCollectionQuery = "select EntityId, EntityElementId, CommunicationGoalId from dbo_ActionDefinitionGoal ";
    private static String SelectCommunicationContentAvailabilityGoalsQuery = "select "
                                                                           + "	comca.CommunicationGoalId "
                                                                           + "from "
                                                                           + "	dbo_CommunicationContentAvailability comca "
                                                                           + "where "
                                                                           + "	comca.EntityId = @ElementId "
                                                                           + "	and comca.EntityElementId = @EntityElementId";

    /**
     * Maps each rule-set id to its last computed result. Only checkRule fills it, and nothing in
     * this class clears it. A result cached for one communication is therefore reused for every
     * later communication checked through the same instance.
     */
    private SparseBooleanArray _rulesCache = new SparseBooleanArray();

    /**
     * The base repository receives the identity and provides the _connector used by every query
     * here.
     */
    public CommunicationGoalRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    /**
     * Re-targets each given goal to communicationId as a planned, not yet accomplished New row
     * with id 0, then persists it. These are the values modify and insertEntity in this class
     * check in order to insert under a fresh id.
     */
    public void copyCommunicationGoals(List<CommunicationGoal> communicationGoals, Integer communicationId)
            throws Exception
    {
        // Only the list is copied. The goal objects are the caller's own, so the caller's goals
        // see the new id, flags and state.
        List<CommunicationGoal> newCommunicationGoals = new ArrayList<CommunicationGoal>(communicationGoals);
        for(int i = 0, size = newCommunicationGoals.size(); i < size; i++)
        {
            CommunicationGoal goal = newCommunicationGoals.get(i);
            goal.setCommunicationId(communicationId);
            goal.setIsPlanned(true);
            goal.setIsAccomplished(null);
            goal.setCommunicationActualGoalId(0);
            goal.setState(EntityState.New);
            goal.persist();
        }
    }

    /**
     * Loads one stored goal by its actual-goal id. It returns null when no row matches, or when
     * the goal's rule check fails in createEntity, although SelectQuery's null rule-set column
     * means the check is skipped.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The identity's key map must hold an Integer under "CommunicationActualGoalId". Any other
        // type throws ClassCastException, and a missing key binds null.
        Integer communicationGoalId = (Integer)entityIdentity.getKeys().get("CommunicationActualGoalId");

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@CommunicationActualGoalId", DbType.Integer, communicationGoalId);
        parameterList.add(entityIdParam);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        CommunicationGoal result = null;

        // Only the first row is read. The key is CommunicationActualGoalId, so at most one row is
        // expected. Returns null when there is no row.
        if (reader.nextResult())
        {
            int[] idxTable = createIdxTable(reader);
            // A null communication is passed on purpose. SelectQuery always yields a null rule-set
            // id, so checkRule is never reached and the communication is never needed.
            result = createEntity(reader, idxTable, null);
            if (result!= null)
            {
                result.setState(EntityState.Unchanged);
            }
        }

        reader.close();

        return result;
    }

    /**
     * Runs the available-goals query twice, first with IsPlanned true and then false, and
     * concatenates the results. Each available goal therefore appears twice, first as planned and
     * then as unplanned: three available goals give six entries. Rule results from the first pass
     * are served from _rulesCache on the second.
     */
    public List<CommunicationGoal> findAllAvailableGoalCollection(Communication communication, Integer communicationId, Integer communicationDefinitionId)
            throws Exception
    {
        List<CommunicationGoal> plannedGoals = findAvailableGoalCollection(communication, communicationId, communicationDefinitionId, true);
        List<CommunicationGoal> extraGoals = findAvailableGoalCollection(communication, communicationId, communicationDefinitionId, false);

        List<CommunicationGoal> resultGoals = new LinkedList<CommunicationGoal>();
        resultGoals.addAll(plannedGoals);
        resultGoals.addAll(extraGoals);

        return resultGoals;
    }

    /**
     * Returns the definition's goals that pass their availability rule, as New entities carrying
     * the given communication id and planned flag. A goal with a null rule-set id always passes.
     */
    public List<CommunicationGoal> findAvailableGoalCollection(Communication communication, Integer communicationId
                                                             , Integer communicationDefinitionId, Boolean isPlanned)
            throws Exception
    {
        List<CommunicationGoal> result = new ArrayList<CommunicationGoal>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue communicationDefinitionIdParam = new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);

        DbParameterSingleValue isPlannedParam = new DbParameterSingleValue("@IsPlanned", DbType.Boolean, isPlanned);
        parameterList.add(isPlannedParam);

        query.setQueryTemplate(SelectAvailableGoalsQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        // Ordinals are resolved once, before any row is read, and reused for every row inside
        // createEntity.
        int[] idxTable = createIdxTable(reader);

        while (reader.nextResult())
        {
            CommunicationGoal item = createEntity(reader, idxTable, communication);
            if (item!= null)
            {
                result.add(item);
                // Marked New with CommunicationActualGoalId 0, so persisting one through modify
                // inserts it under a newly allocated id.
                item.setState(EntityState.New);
            }
        }

        reader.close();
        return result;
    }

    /**
     * Returns the goal ids linked to one entity and element pair, in reader order. The list is
     * empty when nothing is linked.
     */
    public List<Integer> getActionDefinitionGoalCollection(Integer entityId, Integer entityElementId)
            throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        query.setQueryTemplate(SelectActionDefinitionGoalsQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int communicationGoalIdIdx = reader.getOrdinal("CommunicationGoalId");

        while (reader.nextResult())
        {
            Integer communicationGoalId = reader.getInt32(communicationGoalIdIdx);
            result.add(communicationGoalId);
        }

        reader.close();
        return result;
    }

    /**
     * Loads every action-definition link at once and groups goal ids by (EntityId,
     * EntityElementId). Pair compares both members, so rows (5,1,10), (5,1,11) and (6,2,10) give
     * {(5,1)=[10,11], (6,2)=[10]}.
     */
    public Map<Pair<Integer,Integer>,List<Integer>> getActionDefinitionGoalCollection()
            throws LibraryException
    {
        Map<Pair<Integer, Integer>, List<Integer>> result = new HashMap<Pair<Integer, Integer>, List<Integer>>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectActionDefinitionGoalsCollectionQuery);

        IDataReader reader = _connector.executeReader(query);
        int entityIdOrdinal = reader.getOrdinal("EntityId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int communicationGoalIdOrdinal = reader.getOrdinal("CommunicationGoalId");

        while (reader.nextResult())
        {
            Integer entityId = reader.getInt32(entityIdOrdinal);
            Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
            Integer communicationGoalId = reader.getInt32(communicationGoalIdOrdinal);

            Pair<Integer, Integer> key = Pair.create(entityId, entityElementId);
            // A null lookup means the pair has not been seen yet, so a new list is created and
            // stored before the id is added. Each pair's goal ids keep reader order.
            List<Integer> communicationGoalIds = result.get(key);

            if (communicationGoalIds == null)
            {
                communicationGoalIds = new ArrayList<Integer>();
                result.put(key, communicationGoalIds);
            }

            communicationGoalIds.add(communicationGoalId);
        }

        reader.close();
        return result;
    }

    public List<Integer> getCommunicationContentAvailabilityGoalCollection(Integer entityId, Integer entityElementId)
            throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue elementIdParam = new DbParameterSingleValue("@ElementId", DbType.Integer, entityId);
        parameterList.add(elementIdParam);

        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        query.setQueryTemplate(SelectCommunicationContentAvailabilityGoalsQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int communicationGoalIdIdx = reader.getOrdinal("CommunicationGoalId");

        while (reader.nextResult())
        {
            Integer communicationGoalId = reader.getInt32(communicationGoalIdIdx);
            result.add(communicationGoalId);
        }

        reader.close();
        return result;
    }

    /**
     * Loads the goals already stored for a communication as Unchanged entities, so modify leaves
     * them alone until they are changed. Their null rule-set column means none is filtered out.
     */
    public List<CommunicationGoal> getCommunicationGoalCollection(Communication communication, Integer communicationId)
            throws Exception
    {
        List<CommunicationGoal> result = new ArrayList<CommunicationGoal>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationDefinitionIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationDefinitionIdParam);

        query.setQueryTemplate(SelectCommunicationGoalsQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int[] idxTable = createIdxTable(reader);

        while (reader.nextResult())
        {
            CommunicationGoal entity = createEntity(reader, idxTable, communication);
            if (entity!= null)
            {
                result.add(entity);
                entity.setState(EntityState.Unchanged);
            }
        }

        reader.close();
        return result;
    }

    /**
     * Builds the definition's default goals as New entities with ids 0. Entries whose availability
     * rule fails for the given communication are dropped by createEntity.
     */
    public List<CommunicationGoal> getDefaultCommunicationGoalCollection(Communication communication, Integer communicationDefinitionId)
            throws Exception
    {
        List<CommunicationGoal> result = new ArrayList<CommunicationGoal>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationDefinitionIdParam = new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);

        query.setQueryTemplate(SelectDefaultCommunicationGoalsQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int[] idxTable = createIdxTable(reader);

        while (reader.nextResult())
        {
            CommunicationGoal item = createEntity(reader, idxTable, communication);
            if (item!= null)
            {
                result.add(item);
                item.setState(EntityState.New);
            }
        }

        reader.close();
        return result;
    }

    /**
     * Returns true as soon as one goal of the definition has a passing availability rule, and
     * false when the definition has no goals or none pass. Rows after the first pass are not
     * checked.
     */
    public boolean isAnyAvailableGoal(Communication communication, Integer communicationDefinitionId)
            throws Exception
    {
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationDefinitionIdParam = new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);

        query.setQueryTemplate(SelectIfExistsAvailableGoalQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");

        // nextResult runs before the result test, so once a rule passes the reader advances one
        // more row and then the loop ends. The row it moves to is never read.
        while (reader.nextResult() && !result)
        {
            Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdOrdinal);
            result = checkRule(availabilityRuleSetId, communication);
        }

        reader.close();

        return result;
    }

    /**
     * Same search as isAnyAvailableGoal, but the definition is found from the stored
     * communication. A communication with no goals returns false.
     */
    public boolean isAnyAvailableGoalForCommunication(Communication communication, Integer communicationId)
            throws Exception
    {
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        query.setQueryTemplate(SelectIsAnyAvailableGoalForCommunicationQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");

        while (reader.nextResult() && !result)
        {
            Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdOrdinal);
            result = checkRule(availabilityRuleSetId, communication);
        }

        reader.close();

        return result;
    }

    /**
     * Like isAnyAvailableGoal, but ignores the goal ids already listed in collection. It returns
     * true only when some other goal of the definition has a passing rule.
     */
    public boolean isAnyAvailableGoalLeft(Communication communication, Integer communicationDefinitionId, String collection)
            throws Exception
    {
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationDefinitionIdParam = new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);

        // String.replace substitutes every occurrence of "@Collection" literally, so the list text
        // goes straight into the SQL rather than through a parameter.
        String queryTemplate = SelectIfAnyExistsAvailableGoalLeftQuery.replace("@Collection", collection);
        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");

        while (reader.nextResult() && !result)
        {
            Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdOrdinal);
            result = checkRule(availabilityRuleSetId, communication);
        }

        reader.close();

        return result;
    }

    /**
     * Writes one goal according to its state and returns the result. Unchanged returns the item
     * untouched, yet still opens and commits a transaction. New and Changed return the same
     * object, now Unchanged. Deleted returns null. Any other state throws.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();
            EntityState state = item.getState();
            CommunicationGoal communicationGoal = (CommunicationGoal)item;

            switch (state)
            {
                case Unchanged:
                    {
                        break;
                    }
                case New:
                    {
                        item = insertEntity(communicationGoal);
                        break;
                    }
                case Changed:
                    {
                        item = updateEntity(communicationGoal);
                        break;
                    }
                case Deleted:
                    {
                        item = deleteEntity(communicationGoal);
                        break;
                    }
                default:
                    {
                        // The exception is thrown inside the try, so the catch below rolls back
                        // the transaction opened above before rethrowing.
                        throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b",
                                "Nieobsługiwany stan encji.", ContextType.Error));
                    }
            }

            _connector.commitTransaction();
            return item;
        }
        catch (Exception ex)
        {
            // Rollback comes first so the transaction opened at the start is not left open, then
            // the original exception is rethrown unchanged.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Evaluates an availability rule set for a communication, or returns its cached result.
     */
    private boolean checkRule(Integer availabilityRuleSetId, Communication communication)
        throws Exception
    {
        boolean isValid;
        // indexOfKey is needed because SparseBooleanArray.get returns false both for a cached
        // false and for a missing key. Without it a failed rule would be recalculated on every
        // call.
        if (this._rulesCache.indexOfKey(availabilityRuleSetId) >= 0)
        {
            isValid = this._rulesCache.get(availabilityRuleSetId);
        }
        else
        {
            isValid = RulesManager.getInstance().calculateFromRule(availabilityRuleSetId,
                    true, communication);
            // SparseBooleanArray.append is tuned for ascending keys but still inserts correctly
            // when a key is smaller than existing ones.
            this._rulesCache.append(availabilityRuleSetId, isValid);
        }
        return isValid;
    }

    /**
     * Maps the current row to a CommunicationGoal. It returns null when the row's rule set fails
     * for the communication, and every caller skips nulls. A null rule-set id counts as valid.
     * Positions in idxTable follow the order fixed in createIdxTable.
     */
    private CommunicationGoal createEntity(IDataReader reader, int[] idxTable, Communication communication)
            throws Exception
    {
        // The rule-set column is read with the nullable getter first, so rows without a rule are
        // never passed to checkRule.
        Integer availabilityRuleSetId = reader.getNInt32(idxTable[7]);

        boolean isValid = true;

        if (availabilityRuleSetId != null)
        {
            isValid = checkRule(availabilityRuleSetId, communication);
        }

        CommunicationGoal result = null;

        if (isValid)
        {
            result = new CommunicationGoal();

            // The ids and Name use non-nullable getters, so these columns are expected to be
            // filled. Description, IsPlanned and IsAccomplished may be null; for example, the
            // definition queries select IsAccomplished as null.
            Integer communicationActualGoalId = reader.getInt32(idxTable[0]);
            Integer communicationId = reader.getInt32(idxTable[1]);
            Integer communicationGoalId = reader.getInt32(idxTable[2]);
            String name = reader.getString(idxTable[3]);
            String description = reader.getNString(idxTable[4]);
            Boolean isPlanned = reader.getNBoolean(idxTable[5]);
            Boolean isAccomplished = reader.getNBoolean(idxTable[6]);

            result.setCommunicationActualGoalId(communicationActualGoalId);
            result.setCommunicationId(communicationId);
            result.setCommunicationGoalId(communicationGoalId);
            result.setName(name);
            result.setDescription(description);
            result.setIsPlanned(isPlanned);
            result.setIsAccomplished(isAccomplished);
        }

        return result;
    }

    /**
     * Resolves the eight column ordinals in a fixed order, and createEntity reads them back by
     * position 0 to 7. Every query whose reader reaches here must expose all eight names, which is
     * why some queries select placeholder columns.
     */
    private int[] createIdxTable(IDataReader reader)
    {
        int[] result =
                {
                    reader.getOrdinal("CommunicationActualGoalId"),
                    reader.getOrdinal("CommunicationId"),
                    reader.getOrdinal("CommunicationGoalId"),
                    reader.getOrdinal("Name"),
                    reader.getOrdinal("Description"),
                    reader.getOrdinal("IsPlanned"),
                    reader.getOrdinal("IsAccomplished"),
                    reader.getOrdinal("AvailabilityRuleSetId")
                };

        return result;
    }

    /**
     * Builds the shared insert and update parameters. The id is passed separately so that
     * insertEntity can bind a newly allocated id before storing it on the item.
     */
    private List<DbParameter> createParams(CommunicationGoal item, int id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@CommunicationActualGoalId", DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationIdParam);

        DbParameterSingleValue communicationGoalIdParam = createParameter("@CommunicationGoalId", DbType.Integer, item.getCommunicationGoalId());
        parameterList.add(communicationGoalIdParam);

        DbParameterSingleValue isPlannedParam = createParameter("@IsPlanned", DbType.Boolean, item.isPlanned());
        parameterList.add(isPlannedParam);

        DbParameterSingleValue isAccomplishedParam = createParameter("@IsAccomplished", DbType.Boolean, item.isAccomplished());
        parameterList.add(isAccomplishedParam);

        return parameterList;
    }

    /**
     * Deletes the row with the goal's actual-goal id and returns null, which modify passes back to
     * its caller.
     */
    private EntityElement deleteEntity(CommunicationGoal item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@CommunicationActualGoalId", DbType.Integer, item.getCommunicationActualGoalId());
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        _connector.executeNonQuery(query);

        return null;
    }

    /**
     * Inserts the goal, allocating an id from the table pool when the goal's id is 0 and keeping
     * any non-zero id. For example, an id of 0 becomes the pool's next unique id for
     * dbo_CommunicationActualGoal. The id and the Unchanged state are set on the item only after
     * the insert has run, so a failure leaves the item as it was.
     */
    private EntityElement insertEntity(CommunicationGoal item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();
            Integer id = item.getCommunicationActualGoalId();

            // Comparing the Integer with 0 unboxes it, so the goal's id must not be null here.
            if (id == 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool pool = tablePoolRepository.getNextUniqueId(_tableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            item.setCommunicationActualGoalId(id);
            item.setState(EntityState.Unchanged);
            
            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

    }

    /**
     * Overwrites every non-key column of the row matching the goal's actual-goal id with the
     * goal's current values, then marks it Unchanged. The item's id is not changed.
     */
    private EntityElement updateEntity(CommunicationGoal item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();
            Integer id = item.getCommunicationActualGoalId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            item.setState(EntityState.Unchanged);
            
            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
        
    }
}
