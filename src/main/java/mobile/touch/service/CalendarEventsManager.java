/*
 * Lets the calendar check and then copy or move a whole day of activities. Each public method sets
 * up one shared ActivityModification for a single source day and all activity types. Copy uses
 * operation id 1 and move uses operation id 2. The modifying calls apply the change only after the
 * restriction check passes.
 */
package mobile.touch.service;

import zallatia.common.Date;
import zallatia.common.ICalendarEventsManager;

import mobile.touch.domain.entity.activity.ActivityModification;

/**
 * Class responsible for activities restrictions on calendar level.
 */
public class CalendarEventsManager implements ICalendarEventsManager
{
	public static final String ActivityTypeTextForAllActivities = "-1_-1";
	/**
	 * Shared by every call, so use() in modifyActivity acts on the settings just written by
	 * checkRestriction; calls on one instance must not interleave.
	 */
	private final ActivityModification _activityModification = new ActivityModification();
	
	@Override
	public boolean canCopyDay(Date sourceDate, Date targetDate)
		throws Exception
	{
		return checkRestriction(sourceDate, targetDate, 1);
	}

	@Override
	public boolean canMoveDay(Date sourceDate, Date targetDate)
		throws Exception
	{
		return checkRestriction(sourceDate, targetDate, 2);
	}

	@Override
	public boolean copyDay(Date sourceDate, Date targetDate) throws Exception
	{
		return modifyActivity(sourceDate, targetDate, 1);
	}

	@Override
	public boolean moveDay(Date sourceDate, Date targetDate) throws Exception
	{
		return modifyActivity(sourceDate, targetDate, 2);
	}
	
	/**
	 * The source range runs from the source day to that same day, and the error text gathered by
	 * the check is discarded, so callers get only the boolean.
	 */
	private boolean checkRestriction(Date sourceDate, Date targetDate, int activityOperationId)
		throws Exception
	{
		_activityModification.setOperationId(activityOperationId);
		_activityModification.setSourceDateFrom(sourceDate);
		_activityModification.setSourceDateTo(sourceDate);
		_activityModification.setTargetDate(targetDate);
		_activityModification.setActivityTypeText(ActivityTypeTextForAllActivities);
		_activityModification.setModifyByHourId(1);	
		_activityModification.setActivityStatusId(-3);
		
		StringBuilder errorMessageBuilder = new StringBuilder();
		
		return _activityModification.checkRestriction(errorMessageBuilder);
	}
	
	/**
	 * use() runs only when the restriction check passed; otherwise nothing changes and false is
	 * returned.
	 */
	private boolean modifyActivity(Date sourceDate, Date targetDate, int activityOperationId)
		throws Exception
	{
		boolean result = checkRestriction(sourceDate, targetDate, activityOperationId);

		if (result)
		{
			_activityModification.use();
		}

		return result;
	}
}
