/*
 * Loads the mapping from each entity element to its communication definitions and their step
 * definitions. load runs one unparameterised select over dbo_ActionDefinitionCommunication through
 * the shared connector and hands the reader to createResult, which groups rows by the pair
 * (EntityId, EntityElementId) and then by CommunicationDefinitionId. The reader is closed once the
 * map is built.
 */
package mobile.touch.repository.communication;

import android.util.Pair;
import android.util.SparseArray;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDefinitionCommunicationRepository
        implements ILoadRepository<Map<Pair<Integer,Integer>, SparseArray<List<Integer>>>>
{
    private static final String EntityIdColumnName = "EntityId";
    private static final String EntityElementIdColumnName = "EntityElementId";
    private static final String CommunicationDefinitionIdColumnName = "CommunicationDefinitionId";
    private static final String CommunicationStepDefinitionIdColumnName = "CommunicationStepDefinitionId";

    private static final String SelectQuery =
            "select EntityId, EntityElementId, CommunicationDefinitionId," +
                "CommunicationStepDefinitionId " +
            "from dbo_ActionDefinitionCommunication";

    /**
     * Taken once in the constructor from the DataBaseManager singleton and reused by every load
     * call.
     */
    private IDbConnector _dbConnector;

    public ActionDefinitionCommunicationRepository() throws Exception
    {
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        this._dbConnector = dbManager.getDbConnector();
    }

    @Override
    public Map<Pair<Integer,Integer>, SparseArray<List<Integer>>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        dbQuery.setQueryTemplate(SelectQuery);

        // Every row of the table is read, since the query has no filter; the parameter passed to
        // load is not used by this query.
        IDataReader reader = _dbConnector.executeReader(dbQuery);
        Map<Pair<Integer,Integer>, SparseArray<List<Integer>>> result = createResult(reader);
        reader.close();

        return result;
    }

    /**
     * Tworzy mapę: Pair: {EntityId, EntityElementId} -> SparseArray.<br>
     * <br>
     * SparseArray.<br>
     * Klucz - CommunicationDefinitionId.<br>
     * Wartość - Kolekcja typu <b>List</b> typu <b>int</b> (przechowuje Ids komunikatów).<br>
     */
    private Map<Pair<Integer,Integer>, SparseArray<List<Integer>>> createResult(IDataReader reader)
    {
        Map<Pair<Integer,Integer>, SparseArray<List<Integer>>> result = new HashMap<Pair<Integer, Integer>, SparseArray<List<Integer>>>();

        // Column ordinals are looked up once before the loop instead of by name for each row.
        int entityIdOrdinal = reader.getOrdinal(EntityIdColumnName);
        int entityElementIdOrdinal = reader.getOrdinal(EntityElementIdColumnName);
        int communicationDefinitionIdOrdinal = reader.getOrdinal(CommunicationDefinitionIdColumnName);
        int communicationStepDefinitionIdOrdinal = reader.getOrdinal(CommunicationStepDefinitionIdColumnName);

        while (reader.read())
        {
            //EntityId
            Integer entityId = reader.getInt32(entityIdOrdinal);

            //EntityElementId
            Integer entityElementId = reader.getInt32(entityElementIdOrdinal);

            //CommunicationDefinitionId
            Integer communicationDefinitionId = reader.getInt32(communicationDefinitionIdOrdinal);

            //CommunicationStepDefinitionId
            Integer communicationStepDefinitionId = reader.getNInt32(communicationStepDefinitionIdOrdinal);


            // android.util.Pair defines equals and hashCode from its two members, so rows with the
            // same entity and element land on the same map entry.
            Pair<Integer,Integer> key = Pair.create(entityId, entityElementId);


            SparseArray<List<Integer>> array = result.get(key);

            if(array == null)
            {
                array = new SparseArray<List<Integer>>();
                result.put(key,array);
            }


            // SparseArray.get returns null for a definition id not seen yet for this key.
            List<Integer> stepDefinitionIdCollection = array.get(communicationDefinitionId);

            // For a first row with a null step id the definition is still registered, but with a
            // null list rather than an empty one. Example: rows (5,10,3,7), (5,10,3,8) and
            // (5,10,4,null) give key (5,10) mapped to {3: [7, 8], 4: null}.
            if(stepDefinitionIdCollection == null)
            {
                if(communicationStepDefinitionId != null)
                {
                    stepDefinitionIdCollection = new ArrayList<Integer>();
                }

                // append behaves like put, running fastest when keys arrive in increasing order.
                array.append(communicationDefinitionId, stepDefinitionIdCollection);
            }

            // A null step id adds nothing, so a definition can exist in the map without any step
            // ids.
            if(communicationStepDefinitionId != null)
            {
                stepDefinitionIdCollection.add(communicationStepDefinitionId);
            }
        }

        return result;
    }
}
