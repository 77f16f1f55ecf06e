/*
 * Evaluates rule sets by id against one context object and caches each boolean result per id. A
 * rule set fetched from RulesManager is therefore evaluated at most once until
 * clearRulesResultCache empties the cache.
 */
package neon.core.rules;

import android.support.annotation.Nullable;

import zallatia.common.exception.LibraryException;

import java.util.HashMap;
import java.util.Map;

public class RulesChecker
{
	private final Object _rulesContext;
	private Map<Integer, Boolean> _rulesResultsCache = new HashMap<>();

	public RulesChecker(Object rulesContext)
	{
		_rulesContext = rulesContext;
	}

	public void clearRulesResultCache()
	{
		_rulesResultsCache.clear();
	}

	/**
	 * Returns true when no ids are given; otherwise it ANDs the results in order and stops at the
	 * first false. A null id inside the array counts as true, through the default of the
	 * one-argument overload.
	 */
	public boolean getRulesResult(Integer... availabilityRules) throws LibraryException
	{
		boolean result = true;

		if ((availabilityRules != null) && (availabilityRules.length > 0))
		{
			for (int i = 0; (i < availabilityRules.length) && (result); ++i)
			{
				Integer availabilityRuleSetId = availabilityRules[i];

				result = getSingleRuleResult(availabilityRuleSetId);
			}
		}

		return result;
	}

	/**
	 * A null id returns defaultValue and does not touch the cache. An id for which RulesManager
	 * has no rule set also yields defaultValue, and that value is cached, so later calls return it
	 * without asking the manager again.
	 */
	public boolean getSingleRuleResult(@Nullable Integer availabilityRuleSetId, boolean defaultValue) throws LibraryException
	{
		boolean ruleResult = defaultValue;

		if (availabilityRuleSetId != null)
		{
			if (_rulesResultsCache.containsKey(availabilityRuleSetId))
			{
				ruleResult = _rulesResultsCache.get(availabilityRuleSetId);
			}
			else
			{
				final RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);

				if (ruleSet != null)
				{
					ruleResult = ruleSet.evaluate(_rulesContext);
				}

				_rulesResultsCache.put(availabilityRuleSetId, ruleResult);
			}
		}

		return ruleResult;
	}

	public boolean getSingleRuleResult(@Nullable Integer availabilityRuleSetId) throws LibraryException
	{
		return getSingleRuleResult(availabilityRuleSetId, true);
	}
}
