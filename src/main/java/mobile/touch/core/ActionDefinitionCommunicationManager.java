/*
 * A lazily loaded, process-wide cache that maps an entity and entity element pair to the
 * communication definitions allowed for it, each with an optional list of step definition ids.
 * isValid loads the data on demand, through the repository, when the cache is absent or empty.
 * clear empties the cache so that the next isValid call loads it again. A pair with no entry is
 * treated as unrestricted.
 */
package mobile.touch.core;

import android.util.Pair;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.repository.communication.ActionDefinitionCommunicationRepository;

public class ActionDefinitionCommunicationManager
{
    //region Fields

    //<EntityId, EntityElementId>, <CommunicationDefinitionId, CommunicationStepDefinitionIds>
    private Map<Pair<Integer, Integer>, SparseArray<List<Integer>>> _actionDefinitionCommunication;

    //Singleton
    private static volatile ActionDefinitionCommunicationManager _instance;

    //End #Fields

    private ActionDefinitionCommunicationManager()
    {

    }
    //End #ActionDefinitionCommunicationManager

    //region Public methods

    public static ActionDefinitionCommunicationManager getInstance()
    {
        // Double-checked locking; together with the volatile field, this makes concurrent first
        // calls create only one instance.
        if (_instance == null)
        {
            synchronized (ActionDefinitionCommunicationManager.class)
            {
                if (_instance == null)
                {
                    _instance = new ActionDefinitionCommunicationManager();
                }
            }
        }

        return _instance;
    }

    public void clear()
    {
        // Keeps the map instance and only removes its entries, so a later isValid finds it empty
        // and reloads it.
        if (_actionDefinitionCommunication != null)
        {
            _actionDefinitionCommunication.clear();
        }
    }

    public void initialize() throws Exception
    {
        if (_actionDefinitionCommunication == null)
        {
            _actionDefinitionCommunication = new HashMap<Pair<Integer, Integer>, SparseArray<List<Integer>>>();
        }

        ActionDefinitionCommunicationRepository actionDefinitionCommunicationRepository = new ActionDefinitionCommunicationRepository();

        Map<Pair<Integer, Integer>, SparseArray<List<Integer>>> actionDefinitionCommnunication =
                actionDefinitionCommunicationRepository.load(null);

        // putAll merges the loaded data into any existing entries, replacing those with the same
        // key rather than clearing the map first.
        _actionDefinitionCommunication.putAll(actionDefinitionCommnunication);
    }

    public boolean isValid(Integer entityId, Integer entityElementId,
                           Integer communicationDefinitionId, Integer communicationStepDefinitionId) throws Exception
    {
        // Also reloads whenever the repository returned no entries, so every call then queries the
        // repository again.
        if (_actionDefinitionCommunication == null || _actionDefinitionCommunication.isEmpty())
        {
            initialize();
        }

        boolean isValid;
        boolean isNotFound;

        Pair<Integer,Integer> key = Pair.create(entityId, entityElementId);
        SparseArray<List<Integer>> actionDefinitionGroupIdCollection = _actionDefinitionCommunication.get(key);

        // If the pair has no entry, the action is valid. Otherwise, it is valid only when the
        // communication definition id is a key and its step list is null or contains the step id.
        // For example, with {7 -> [3, 4]}, definition 7 with step 4 is valid, 7 with step 5 is
        // not, and 8 is not.
        isNotFound = actionDefinitionGroupIdCollection == null;
        isValid = isNotFound;

        // communicationDefinitionId is unboxed for the SparseArray lookup, so it must not be null
        // once an entry exists for the pair.
        if (!isValid && actionDefinitionGroupIdCollection.indexOfKey(communicationDefinitionId) > -1)
        {
            List<Integer> actionDefinitionIdCollection = actionDefinitionGroupIdCollection.get(communicationDefinitionId);

            isValid = actionDefinitionIdCollection == null || actionDefinitionIdCollection.contains(communicationStepDefinitionId);
        }

        return isValid;
    }

    //endregion
}
