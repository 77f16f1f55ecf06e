/*
 * Process-wide cache of attribute classification definitions grouped by entity id and entity
 * element id. The map is loaded from the AttributeClassification repository on first use and kept
 * until clearCache drops it; the next query then reloads it. The query and clear methods are
 * synchronized on the single instance, so a load and a clear do not interleave.
 */
package mobile.touch.domain.entity;

import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeClassificationDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeClassificationRepository;

public class AttributeClassificationCache
{
    /**
     * Key pairs entity id with entity element id; null means not loaded yet.
     */
    private HashMap<Pair<Integer, Integer>, List<AttributeClassificationDefinition>> _classificationList;

    /**
     * volatile so the unlocked check in getInstance sees a fully constructed instance created by
     * another thread.
     */
    private static volatile AttributeClassificationCache _instance;

    public static AttributeClassificationCache getInstance()
    {
        if (_instance == null)
        {
            synchronized (AttributeClassificationCache.class)
            {
                if (_instance == null) _instance = new AttributeClassificationCache();
            }
        }
        return _instance;
    }

    public synchronized void clearCache()
    {
        // The next query reloads from the repository.
        _classificationList = null;
    }

    @NonNull
    public synchronized HashMap<AttributeClassificationDefinition, List<Integer>> getAttributeClassificationList(int entityId, int entityElementId
            , Boolean managedManually) throws Exception
    {
        // LinkedHashMap keeps definitions in the order the repository listed them; an unknown key
        // pair gives an empty map, never null.
        HashMap<AttributeClassificationDefinition, List<Integer>> result = new LinkedHashMap<>();

        loadClassifications();

        List<AttributeClassificationDefinition> attributeClassificationDefinitionList = _classificationList
                .get(Pair.create(entityId, entityElementId));

        if (attributeClassificationDefinitionList != null)
        {
            for (AttributeClassificationDefinition classificationDefinition : attributeClassificationDefinitionList)
            {
                // managedManually null keeps every definition; true keeps only manually managed
                // ones; false keeps only the others. For example, with false, a definition whose
                // getManagedManually() is true fails all three tests and is skipped.
                if (managedManually == null
                        || (managedManually && classificationDefinition.getManagedManually())
                        || (!managedManually && !classificationDefinition.getManagedManually()))
                {
                    result.put(classificationDefinition, classificationDefinition.getAttributeList());
                }
            }
        }

        return result;
    }

    @NonNull
    public List<Integer> getAttributeListContainedInClassification(int entityId, int entityElementId
            , Boolean managedManually) throws Exception
    {
        HashMap<AttributeClassificationDefinition, List<Integer>> classificationList = getAttributeClassificationList(entityId, entityElementId, managedManually);
        List<Integer> result = new ArrayList<>();

        // Flattens in classification order; an attribute found in two classifications appears
        // twice.
        for (List<Integer> attributeList : classificationList.values())
        {
            result.addAll(attributeList);
        }

        return result;
    }

    private void loadClassifications() throws Exception
    {
        if (_classificationList == null)
        {
            AttributeClassificationRepository _attributeClassificationRepository
                    = (AttributeClassificationRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AttributeClassification.getValue());

            Object rulesContext = null;
            _classificationList = _attributeClassificationRepository.loadAttributeClassifications(rulesContext);
        }
    }
}
