/*
 * Process-wide cache mapping an integer key to a list of integer address types. The single
 * instance is created lazily, with double-checked locking on a volatile field. The map itself is
 * created only by initialize, so initialize must run before addElement, getValue or clearCache.
 * Calling initialize again keeps the map and empties it.
 */
package mobile.touch.domain.entity.partyrole;

import zallatia.common.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PossibleAddressTypesCache
{
    private static volatile PossibleAddressTypesCache _instance;

    private Map<Integer, List<Integer>> _possibleAddressTypesCollection;

    // region Private Constructor

    private PossibleAddressTypesCache()
    {

    }

    //endregion

    //region Instance

    public static PossibleAddressTypesCache getInstance()
    {
        if (PossibleAddressTypesCache._instance == null)
        {
            synchronized (PossibleAddressTypesCache.class)
            {
                if (PossibleAddressTypesCache._instance == null)
                {
                    PossibleAddressTypesCache._instance = new PossibleAddressTypesCache();
                }
            }
        }

        return PossibleAddressTypesCache._instance;
    }

    //endregion

    //region Public Methods

    public void addElement(Integer key, List<Integer> value)
    {
        // Replaces any list already stored under the same key; the list reference is kept as
        // given.
        _possibleAddressTypesCollection.put(key, value);
    }

    public void clearCache()
    {
        _possibleAddressTypesCollection.clear();
        Logger.logMessage(Logger.LogType.Debug, "Cache możliwych typów adresów wyczyszczony");
    }

    public List<Integer> getValue(Integer key)
    {
        // Returns null for a key with no entry.
        return _possibleAddressTypesCollection.get(key);
    }

    public void initialize()
    {
        if (_possibleAddressTypesCollection == null)
        {
            _possibleAddressTypesCollection = new HashMap<Integer, List<Integer>>();
        }

        _possibleAddressTypesCollection.clear();
    }

    //endregion
}
