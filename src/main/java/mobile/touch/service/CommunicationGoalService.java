/*
 * Decides whether goal-bound content applies to a communication by comparing the goal ids
 * configured for it with the communication's undeleted goal ids. Content is valid when no goals
 * are configured or when at least one configured goal is still undeleted. Action definition goals
 * are loaded once per service into a map keyed by entity id and element id. Step element goals are
 * queried afresh on every call.
 */
package mobile.touch.service;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationGoalRepository;

public class CommunicationGoalService
{
    private final Communication _communication;

    /**
     * Null until the first isActionDefinitionGoalValid call, then kept for the life of this
     * service. reloadCommunicationGoal does not touch it.
     */
    private Map<Pair<Integer, Integer>, List<Integer>> _actionDefinitionGoalCollectionCache;

    public CommunicationGoalService(Communication communication)
    {
        _communication = communication;
    }

    public List<Integer> getAccomplishedCommunicationGoalIdCollection()
    {
        return _communication.getAccomplishedCommunicationGoalIdCollection();
    }

    public List<Integer> getUndeletedCommunicationGoalIdCollection()
    {
        return _communication.getUndeletedCommunicationGoalIdCollection();
    }

    /**
     * Example: goals [3, 7] configured for the pair against undeleted ids [7] give true, while [3]
     * against [7] gives false. A pair with no entry gives true, and the loop stops at the first
     * match.
     */
    public boolean isActionDefinitionGoalValid(int entityId, int entityElementId) throws Exception
    {
        if (_actionDefinitionGoalCollectionCache == null) {
            CommunicationGoalRepository _communicationGoalRepository =
                    (CommunicationGoalRepository) RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.CommunicationActualGoal.getValue());

            _actionDefinitionGoalCollectionCache =
                        _communicationGoalRepository.getActionDefinitionGoalCollection();
        }

        List<Integer> communicationGoalIdCollection = getUndeletedCommunicationGoalIdCollection();

        List<Integer> actionDefinitionGoalCollection =
                _actionDefinitionGoalCollectionCache.get(Pair.create(entityId, entityElementId));

        boolean result = actionDefinitionGoalCollection == null || actionDefinitionGoalCollection.isEmpty();
        if (!result) {
            Iterator<Integer> iterator = actionDefinitionGoalCollection.iterator();
            while (iterator.hasNext() && !result) {
                Integer item = iterator.next();
                if (communicationGoalIdCollection.contains(item)) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isStepElementGoalValid(int stepElementDefinitionId) throws Exception
    {
        // Nothing is cached here: each call asks the repository for the goals of this step element
        // definition.
        CommunicationGoalRepository _communicationGoalRepository =
                (CommunicationGoalRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.CommunicationActualGoal.getValue());

        List<Integer> communicationContentDefinitionGoalCollection =
                _communicationGoalRepository.getCommunicationContentAvailabilityGoalCollection(
                        EntityType.CommunicationStepElementDefinition.getValue(), stepElementDefinitionId);

        boolean result = communicationContentDefinitionGoalCollection.isEmpty();
        if (!result) {
            List<Integer> communicationGoalIdCollection = getUndeletedCommunicationGoalIdCollection();

            Iterator<Integer> iterator = communicationContentDefinitionGoalCollection.iterator();
            while (iterator.hasNext() && !result) {
                Integer item = iterator.next();
                if (communicationGoalIdCollection.contains(item)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Reloads goals on the communication. Later validity checks read the undeleted ids from it
     * again, while the action definition cache held here stays unchanged.
     */
    public void reloadCommunicationGoal() throws Exception {
        _communication.loadCommunicationGoal();
    }
}
