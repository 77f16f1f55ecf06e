/*
 * Caches thresholds and threshold value lists in memory for one shared instance.
 * getThresholdValues looks lists up in a three-level map keyed by threshold set, entity and entity
 * element, and loads from ThresholdValueRepository on a miss. getReachedThresholdId walks such a
 * list to find which threshold a value reaches. getColorRGB caches Threshold records by id in the
 * same way. initialize creates the repository, so it must run before the first list load; clear
 * empties both caches but keeps the repository.
 */
package mobile.touch.service;

import android.util.Pair;

import zallatia.common.CustomColor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.repository.attribute.ThresholdValueRepository;

public class ThresholdService
{
	/**
	 * Threshold set id → entity id → entity element id → list of (threshold id, boundary value)
	 * pairs.
	 */
	private Map<Integer, Map<Integer, Map<Integer, List<Pair<Integer, BigDecimal>>>>> _thresholdValuesMap = new HashMap<Integer, Map<Integer, Map<Integer, List<Pair<Integer, BigDecimal>>>>>();
	private Map<Integer, Threshold> _thresholds = new HashMap<Integer, Threshold>();
	private ThresholdValueRepository _thresholdValueRepository; 
	private static volatile ThresholdService _instance = null;

	public void clear()
	{
		if (_thresholdValuesMap != null)
		{
			_thresholdValuesMap.clear();
		}

		if (_thresholds != null)
		{
			_thresholds.clear();
		}
	}

	public static ThresholdService getInstance()
	{
		if (_instance == null)
		{
			synchronized (FormulaService.class)
			{
				if (_instance == null)
				{
					_instance = new ThresholdService();
				}
			}
		}
		return _instance;
	}

	public Integer getColorRGB(Integer thresholdId) throws Exception
	{
		Integer result = null;
		
        if (thresholdId != null)
        {
        	Threshold threshold = _thresholds.get(thresholdId);
        	
        	// A missing id gets a placeholder Threshold with null fields. The placeholder is
        	// cached, so later calls skip the lookup.
        	if (threshold == null)
        	{
        		threshold = Threshold.find(thresholdId);
        		
        		if (threshold == null)
        		{
        			threshold = new Threshold(thresholdId, null, null, null);
        		}
        		
        		_thresholds.put(thresholdId, threshold);
        	}
        	
    		result = CustomColor.addAlpha(threshold.getColorRGB());
        }		
        
		return result;
	}
	
	public Integer getReachedThresholdId(Integer thresholdSetId, Integer entityId, Integer entityElementId, BigDecimal value) throws Exception
	{
		Integer result = null;
		
		if (value != null)
		{
    		BigDecimal thresholdValue;		
    		List<Pair<Integer, BigDecimal>> thresholdValuesList = getThresholdValues(thresholdSetId, entityId, entityElementId, false);
    		
    		// Stops at the first boundary above value and returns the last threshold id passed.
    		// With pairs (1, 10), (2, 20), (3, 30) and value 25, ids 1 and 2 are taken and 30 ends
    		// the loop, giving 2. Value 5 gives null.
    		for (Pair<Integer, BigDecimal> pair : thresholdValuesList)
    		{
    			thresholdValue = pair.second;
    			
    			if (value.compareTo(thresholdValue) < 0)
    			{
    				return result;
    			}
    			else
    			{
    				result = pair.first;
    			}
    		}
		}
		
		return result;
	}
	
	public List<Pair<Integer, BigDecimal>> getThresholdValues(Integer thresholdSetId, Integer entityId, Integer entityElementId, boolean loadNullValue) throws Exception
	{
		Map<Integer, Map<Integer, List<Pair<Integer, BigDecimal>>>> entityMap = _thresholdValuesMap.get(thresholdSetId);
		
		if (entityMap == null)
		{
			entityMap = new HashMap<Integer, Map<Integer, List<Pair<Integer, BigDecimal>>>>();
			_thresholdValuesMap.put(thresholdSetId, entityMap);
		}

		Map<Integer, List<Pair<Integer, BigDecimal>>> entityElementMap = entityMap.get(entityId);
		
		if (entityElementMap == null)
		{
			entityElementMap = new HashMap<Integer, List<Pair<Integer, BigDecimal>>>();
			entityMap.put(entityId, entityElementMap);
		}		

		List<Pair<Integer, BigDecimal>> thresholdValuesList = entityElementMap.get(entityElementId);

		// A cached list is returned as it is, so loadNullValue only takes effect on the first load
		// for a key.
		if (thresholdValuesList == null)
		{
			thresholdValuesList = _thresholdValueRepository.findList(thresholdSetId, entityId, entityElementId, loadNullValue);
			
			entityElementMap.put(entityElementId, thresholdValuesList);
		}

		return thresholdValuesList;		
	}

	public void initialize() throws Exception
	{
		_thresholdValueRepository = new ThresholdValueRepository(null);
	}
}
