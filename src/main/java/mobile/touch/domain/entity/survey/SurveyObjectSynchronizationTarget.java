/*
 * Maps the integer codes 1 to 3 to consumer promotion synchronization targets through a lookup
 * filled once in the static block.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveyObjectSynchronizationTarget
{
	ConsumerPromotionRole(1),
	ConsumerPromotionObject(2),
	ConsumerPromotionActivity(3);
	
	private int _type;
	
	private static final Map<Integer, SurveyObjectSynchronizationTarget> _lookup = new HashMap<Integer, SurveyObjectSynchronizationTarget>();

	static 
	{
		for (SurveyObjectSynchronizationTarget type : EnumSet.allOf(SurveyObjectSynchronizationTarget.class))
		{
			_lookup.put(type.getType(), type);
		}
	}
	
	private SurveyObjectSynchronizationTarget(int type)
	{
		this._type =type;
	}
	
	/**
	 * There is no fallback value: any code outside 1 to 3, including 0, returns null, so callers
	 * must check the result.
	 */
	public static SurveyObjectSynchronizationTarget getType(int type) 
	{
	    return _lookup.get(type);
	}
	
	public int getType()
	{
		return _type;
	}
}
