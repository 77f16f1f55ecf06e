/*
 * Holds a process-wide cache of action definition availabilities keyed by integer id, plus a
 * separate id-to-type table. Callers reach the shared object through getInstance. initialize must
 * run before any add, get, set or clear call, because only initialize creates the two containers;
 * until then those calls throw NullPointerException. Calling initialize again empties both
 * containers but keeps the same container objects.
 */
package mobile.touch.domain;

import android.util.SparseArray;

import zallatia.common.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.domain.entity.actiondefinitionavailability.ActionDefinitionAvailability;

import neon.core.IAddressationCollectionCache;

public class AddressationCollectionCache implements IAddressationCollectionCache
{
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile AddressationCollectionCache _instance;
    private Map<Integer, ActionDefinitionAvailability> _actionDefinitionAvailabilityCollection;
    private SparseArray<Integer> _actionDefinitionAvailabilityTypeCollection;

    public static AddressationCollectionCache getInstance()
    {
        if (_instance == null)
        {
            synchronized (AddressationCollectionCache.class)
            {
                if (_instance == null)
                {
                    _instance = new AddressationCollectionCache();
                }
            }
        }

        return _instance;
    }

    public void addElement(Integer key, ActionDefinitionAvailability value)
    {
        // A repeated key replaces the stored value, and LinkedHashMap keeps the key at its first
        // insertion position.
        _actionDefinitionAvailabilityCollection.put(key, value);
    }

    @Override
    public void clearCache()
    {
        _actionDefinitionAvailabilityCollection.clear();
        _actionDefinitionAvailabilityTypeCollection.clear();
        Logger.logMessage(Logger.LogType.Debug, "Cache definicji adresacji wyczyszczony");
    }

    public Integer getType(int actionDefinitionAvailabilityId)
    {
        // Returns null when no type was ever set for this id.
        return _actionDefinitionAvailabilityTypeCollection.get(actionDefinitionAvailabilityId);
    }

    public ActionDefinitionAvailability getValue(Integer key)
    {
        return _actionDefinitionAvailabilityCollection.get(key);
    }

    @Override
    public void initialize()
    {
        if (_actionDefinitionAvailabilityCollection == null)
        {
            _actionDefinitionAvailabilityCollection = new LinkedHashMap<>();
        }
        _actionDefinitionAvailabilityCollection.clear();

        if (_actionDefinitionAvailabilityTypeCollection == null)
        {
            _actionDefinitionAvailabilityTypeCollection = new SparseArray<>();
        }
        _actionDefinitionAvailabilityTypeCollection.clear();
    }

    public void setType(int actionDefinitionAvailabilityId, Integer actionDefinitionAvailabilityType)
    {
        // A null type is stored as 0, so getType then returns 0 rather than null.
        _actionDefinitionAvailabilityTypeCollection.append(actionDefinitionAvailabilityId, (actionDefinitionAvailabilityType == null ? 0 : actionDefinitionAvailabilityType));
    }
}
