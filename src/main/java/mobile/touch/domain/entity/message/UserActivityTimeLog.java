/*
 * Records one timed user activity as a persistable entity element, linked by integer ids to a
 * target entity, an element, a party role and, optionally, a communication, a step, a parent log
 * and a concerned party role. Each instance stamps its start time when built, and the id-taking
 * constructors persist it at once. Callers later set the end date, derive seconds with
 * calculateActivityTime and store them with setActivityTime. find reloads a record by its
 * UserActivityTimeLogId key, and delete marks it Deleted and persists it.
 */
package mobile.touch.domain.entity.message;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class UserActivityTimeLog extends TouchPersistanceEntityElement
{
	/**
	 * Entity descriptor shared by every instance, resolved once in the static block and passed to
	 * the superclass and to EntityElementFinder.
	 */
	private static final Entity _entity;
	
	private Integer _activityTime;
	private Date _endDate;
	private Date _startDate;
	private Integer _userActivityTimeLogId;
	private Integer _targetEntityId;
	private Integer _entityElementId;
	private Integer _partyRoleId;
	private Integer _communicationId;
	private Integer _communicationStepId;
	private Integer _parentUserActivityTimeLogId;
	private Integer _concernsPartyRoleId;
	
	static 
	{
		_entity = EntityType.UserActivityTimeLog.getEntity();
	}
	
	/**
	 * Only stamps the start time and, unlike the id-taking constructors, does not call persist
	 * itself.
	 */
	public UserActivityTimeLog()
	{
		super(_entity, null);
		
		this.initialize();
	}
	
	/**
	 * The shorter overloads pass null for each id they omit, and all of them end in the
	 * seven-argument constructor.
	 */
	public UserActivityTimeLog(Integer entityId, Integer activityId, Integer partyRoleId) throws Exception
	{
		this(entityId, activityId, partyRoleId, null, null, null);
	}
	
	public UserActivityTimeLog(Integer entityId, Integer activityId, Integer partyRoleId, Integer communicationId) throws Exception
	{
		this(entityId, activityId, partyRoleId, communicationId, null, null);
	}
	
	public UserActivityTimeLog(Integer entityId, Integer activityId, Integer partyRoleId, Integer communicationId, Integer communicationStepId, Integer parentUserActivityTimeLogId) throws Exception
	{
		this(entityId, activityId, partyRoleId, communicationId, communicationStepId, parentUserActivityTimeLogId, null);
	}
	
	/**
	 * The ids are assigned before initialize and persist run, so the first persisted state already
	 * carries them; any exception from persist reaches the caller.
	 */
	public UserActivityTimeLog(Integer entityId, Integer activityId, Integer partyRoleId, Integer communicationId, Integer communicationStepId, Integer parentUserActivityTimeLogId, Integer concernsPartyRoleId) throws Exception 
	{
		super(_entity, null);
		
		_targetEntityId = entityId;
		_entityElementId = activityId;
		_partyRoleId = partyRoleId;
		_communicationId = communicationId;
		_communicationStepId = communicationStepId;
		_parentUserActivityTimeLogId = parentUserActivityTimeLogId;
		_concernsPartyRoleId = concernsPartyRoleId;
		
		this.initialize();
		
		this.persist();
	}
	
	public static UserActivityTimeLog find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("UserActivityTimeLogId", id);
		return (UserActivityTimeLog)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	@Override
	public void afterCreation() throws Exception 
	{
		super.afterCreation();
		
		this.persist();
	}
	
	/**
	 * Returns elapsed whole seconds without storing them; setEndDate must come first, since no
	 * constructor sets the end date and a null one throws. The long count goes through a string
	 * into Integer.parseInt, which throws NumberFormatException outside int range. A zero result,
	 * such as equal start and end dates, is raised to 1.
	 */
	public Integer calculateActivityTime() 
	{
		long readingTime = _endDate.getTime() - _startDate.getTime();
		
		long readingTimeInSeconds = DateCalculator.getTimeInSeconds(readingTime);
		String strTime = String.valueOf(readingTimeInSeconds);
		
		Integer activityTime = Integer.parseInt(strTime);
		
		if (activityTime == 0)
		{
			activityTime = 1;
		}
		
		return activityTime;
	}
	
	/**
	 * The state is set to Deleted before persist so that the persist call sees the deletion.
	 */
	public void delete() throws Exception
	{
		this.setState(EntityState.Deleted);
		this.persist();
	}
	
	public Integer getActivityTime() 
	{
		return _activityTime;
	}
	
	/**
	 * Each notifying setter assigns the field, reports it under a property name through
	 * onPropertyChange, then calls modified().
	 */
	public void setActivityTime(Integer activityTime) throws Exception 
	{
		_activityTime = activityTime;
		
		onPropertyChange("ActivityTime", _activityTime);
		modified();
	}
	
	public Integer getCommunicationId() 
	{
		return _communicationId;
	}
	
	public void setCommunicationId(Integer communicationId) throws Exception 
	{
		_communicationId = communicationId;
		
		onPropertyChange("CommunicationId", _communicationId);
		modified();
	}
	
	public Integer getCommunicationStepId() 
	{
		return _communicationStepId;
	}
	
	/**
	 * Only assigns the field and calls neither onPropertyChange nor modified();
	 * setConcernsPartyRoleId and setParentUserActivityTimeLogId work the same way.
	 */
	public void setCommunicationStepId(Integer communicationStepId)
	{
		_communicationStepId = communicationStepId;
	}
	
	public Integer getConcernsPartyRoleId() 
	{
		return _concernsPartyRoleId;
	}
	
	public void setConcernsPartyRoleId(Integer concernsPartyRoleId)
	{
		_concernsPartyRoleId = concernsPartyRoleId;
	}
	
	public Date getEndDate() 
	{
		return _endDate;
	}
	
	public void setEndDate(Date endDate) throws Exception 
	{
		_endDate = endDate;
		
		onPropertyChange("EndDate", _endDate);
		modified();
	}
	
	public Integer getEntityElementId() 
	{
		return _entityElementId;
	}
	
	public void setEntityElementId(Integer entityElementId) throws Exception  
	{
		_entityElementId = entityElementId;
		
		onPropertyChange("EntityElementId", _entityElementId);
		modified();
	}
	
	public Integer getParentUserActivityTimeLogId() 
	{
		return _parentUserActivityTimeLogId;
	}

	public void setParentUserActivityTimeLogId(Integer parentUserActivityTimeLogId)
	{
		_parentUserActivityTimeLogId = parentUserActivityTimeLogId;
	}
	
	public Integer getPartyRoleId() 
	{
		return _partyRoleId;
	}
	
	public void setPartyRoleId(Integer partyRoleId) throws Exception
	{
		_partyRoleId = partyRoleId;
		
		onPropertyChange("PartyRoleId", _partyRoleId);
		modified();
	}
	
	public Date getStartDate() 
	{
		return _startDate;
	}
	
	public void setStartDate(Date startDate) throws Exception  
	{
		_startDate = startDate;
		
		onPropertyChange("StartDate", _startDate);
		modified();
	}
	
	public Integer getTargetEntityId() 
	{
		return _targetEntityId;
	}
	
	public void setTargetEntityId(Integer targetEntityId) throws Exception 
	{
		_targetEntityId = targetEntityId;
		
		// Reported under the name EntityId, not TargetEntityId.
		onPropertyChange("EntityId", _targetEntityId);
		modified();
	}

	public Integer getUserActivityTimeLogId() 
	{
		return _userActivityTimeLogId;
	}
	
	public void setUserActivityTimeLogId(Integer userActivityTimeLogId) throws Exception 
	{
		_userActivityTimeLogId = userActivityTimeLogId;
		
		// Reported as ActivityTimeLogId, while find looks records up by UserActivityTimeLogId.
		onPropertyChange("ActivityTimeLogId", _userActivityTimeLogId);
		modified();
	}
	
	/**
	 * The start time is truncated to whole seconds and taken at construction, so
	 * calculateActivityTime measures from object creation unless setStartDate replaces it.
	 */
	private void initialize() 
	{
		_startDate = DateCalculator.getCurrentTimeWithoutMilliseconds();
	}
}
