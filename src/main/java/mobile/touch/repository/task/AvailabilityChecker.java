/*
 * Answers whether an availability rule admits a party role, asking TaskPartyList.checkAddressation
 * and caching each answer in a map keyed by availability id. The cache key does not include the
 * party role, so a later call with another role for the same id gets the first answer until
 * clearResultCache empties the map.
 */
package mobile.touch.repository.task;

import android.support.annotation.Nullable;

import zallatia.common.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class AvailabilityChecker
{
    private Map<Integer, Boolean> _resultsCache;
    private TaskPartyList _taskPartyList;

    public AvailabilityChecker()
    {
        this._resultsCache = new HashMap<Integer, Boolean>();

        try
        {
            this._taskPartyList = new TaskPartyList(null);

        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    public void clearResultCache()
    {
        this._resultsCache.clear();
    }

    /**
     * A null availability id means no restriction and returns true without any lookup or caching.
     */
    public boolean getResult(@Nullable Integer actionDefinitionAvailabilityId, Integer partyRoleId)
    {
        Boolean result = true;

        if (actionDefinitionAvailabilityId != null)
        {
            if (this._resultsCache.containsKey(actionDefinitionAvailabilityId))
            {
                result = this._resultsCache.get(actionDefinitionAvailabilityId);
            }
            else
            {
                // If the check throws, the exception is handled, result keeps its default of true,
                // and the finally block caches that true for this id.
                try
                {
                    result = this._taskPartyList.checkAddressation(actionDefinitionAvailabilityId, partyRoleId);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
                finally
                {
                    this._resultsCache.put(actionDefinitionAvailabilityId, result);
                }
            }
        }

        return result;
    }
}
