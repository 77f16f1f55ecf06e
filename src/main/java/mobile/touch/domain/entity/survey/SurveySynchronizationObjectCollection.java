/*
 * Keeps pending survey synchronization objects to add and to remove, each wrapping a SurveySection
 * and keyed first by entity id and then by entity element id. Queuing an add for a key empties any
 * pending removal for that key, and queuing a removal empties the pending add list, so the latest
 * call for an element wins. Remove lists hold at most one object per key, while add lists can grow
 * when addMany is true. The parameterless getters return the inner map of whichever entity the
 * HashMap iteration reaches first.
 */
package mobile.touch.domain.entity.survey;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SurveySynchronizationObjectCollection
{
    /**
     * Lists are created lazily and later emptied with clear rather than removed, so a key that was
     * cancelled stays present with an empty list.
     */
    private Map<Integer, Map<Integer, List<SurveySynchronizationObject>>> _objectsToAddByEntity
        = new HashMap<Integer, Map<Integer, List<SurveySynchronizationObject>>>();
    
    private Map<Integer, Map<Integer, List<SurveySynchronizationObject>>> _objectsToRemoveByEntity
        = new HashMap<Integer, Map<Integer, List<SurveySynchronizationObject>>>();    
    
    /**
     * With addMany false, at most one object is kept per element: a second call finds a one-item
     * list, isEmpty is false, and nothing is added. After a removal has cleared that list, the
     * next add puts exactly one object back.
     */
    public void addSurveySynchronizeObject(Integer entityId, Integer entityElementId, boolean addMany,
        SurveySection surveySection)
    {
        Map<Integer, List<SurveySynchronizationObject>> objectsToAdd = _objectsToAddByEntity.get(entityId);
        
        if (objectsToAdd == null)
        {
            objectsToAdd = new HashMap<Integer, List<SurveySynchronizationObject>>();
            _objectsToAddByEntity.put(entityId, objectsToAdd);
        }
        
        List<SurveySynchronizationObject> surveySynchronizationObjects = objectsToAdd.get(entityElementId);
        
        boolean addToList = addMany;        
        
        if (surveySynchronizationObjects == null)
        {
            surveySynchronizationObjects = new ArrayList<SurveySynchronizationObject>();
            objectsToAdd.put(entityElementId, surveySynchronizationObjects);
            // A freshly created list always receives the object, whatever addMany says.
            addToList = true;
        }
        else
        {
            if (addMany == false)
            {
                addToList = surveySynchronizationObjects.isEmpty();
            }
        }
        
        if (addToList)
        {
            SurveySynchronizationObject surveySynchronizationObject = new SurveySynchronizationObject(surveySection);
            surveySynchronizationObjects.add(surveySynchronizationObject);
        }
        
        // remove object to remove if it is present
        
        Map<Integer, List<SurveySynchronizationObject>> objectsToRemove = _objectsToRemoveByEntity.get(entityId);
        
        // A pending add cancels an earlier pending removal for the same entity element, leaving
        // its list empty.
        if (objectsToRemove != null)
        {
            List<SurveySynchronizationObject> objects = objectsToRemove.get(entityElementId);
            
            if (objects != null)
            {
                objects.clear();
            }
        }
    }

    /**
     * Returns the inner map for the first key the HashMap iterator yields, or null when no add was
     * ever recorded. With several entity ids recorded, which map comes back depends on HashMap
     * order.
     */
    @Nullable
    public Map<Integer, List<SurveySynchronizationObject>> getObjectsToAdd()
    {
        Set<Integer> keySet = _objectsToAddByEntity.keySet();

        for (Integer keyOfObjectsToAdd : keySet)
        {
            return _objectsToAddByEntity.get(keyOfObjectsToAdd);
        }
        
        return null;
    }
    
    /**
     * Null when nothing was ever queued for this entity id. A present map may still hold empty
     * lists after cancellations.
     */
    @Nullable
    public Map<Integer, List<SurveySynchronizationObject>> getObjectsToAdd(Integer entityId)
    {
        return _objectsToAddByEntity.get(entityId);
    }    
    
    /**
     * Works like the parameterless getObjectsToAdd but over the removal map. It is null until a
     * removal has been queued for some entity.
     */
    @Nullable
    public Map<Integer, List<SurveySynchronizationObject>> getObjectsToRemove()
    {
        // returns correct object to remove only when removeSurveySynchronizeObject was triggered at least once
        Set<Integer> keySet = _objectsToRemoveByEntity.keySet();

        for (Integer keyOfObjectsToRemove : keySet)
        {
            return _objectsToRemoveByEntity.get(keyOfObjectsToRemove);
        }
        
        return null;
    }
    
    @Nullable
    public Map<Integer, List<SurveySynchronizationObject>> getObjectsToRemove(Integer entityId)    
    {
        return _objectsToRemoveByEntity.get(entityId);
    }
    
    /**
     * Queues at most one removal per element, however many calls are made. It also empties the
     * pending add list for the same element, so removing after adding leaves only the removal.
     */
    public void removeSurveySynchronizeObject(Integer entityId, Integer entityElementId, SurveySection surveySection)
    {
        Map<Integer, List<SurveySynchronizationObject>> objectsToRemove = _objectsToRemoveByEntity.get(entityId);
        
        if (objectsToRemove == null)
        {
            objectsToRemove = new HashMap<Integer, List<SurveySynchronizationObject>>();
            _objectsToRemoveByEntity.put(entityId, objectsToRemove);
        }
        
        List<SurveySynchronizationObject> surveySynchronizationObjects = objectsToRemove.get(entityElementId);
        boolean addToList = false;        
        
        if (surveySynchronizationObjects == null)
        {
            surveySynchronizationObjects = new ArrayList<SurveySynchronizationObject>();
            objectsToRemove.put(entityElementId, surveySynchronizationObjects);
            addToList = true;
        }
        else
        {
            // An existing non-empty list already holds the single removal, so nothing more is
            // added.
            addToList = surveySynchronizationObjects.isEmpty();
        }
        
        if (addToList)
        {
            SurveySynchronizationObject surveySynchronizationObject = new SurveySynchronizationObject(surveySection);
            surveySynchronizationObjects.add(surveySynchronizationObject);
        }
        
        // remove object to add if it is present
        
        Map<Integer, List<SurveySynchronizationObject>> objectsToAdd = _objectsToAddByEntity.get(entityId);
        
        if (objectsToAdd != null)
        {
            List<SurveySynchronizationObject> objects = objectsToAdd.get(entityElementId);
            
            if (objects != null)
            {
                objects.clear();
            }
        }        
    }
}
