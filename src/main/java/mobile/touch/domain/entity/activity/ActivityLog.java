/*
 * Holds one record of a change to a task: who made it, the status and owner before and after, a
 * comment, a change date and which entity kind is logged. Every constructor except the first binds
 * the record to the shared TaskLog entity descriptor through the superclass. Constructors without
 * an id argument generate a random UUID, while the full constructor takes the id and every value
 * as given. Getters and setters expose each value without checks.
 */
package mobile.touch.domain.entity.activity;

import zallatia.common.Date;
import zallatia.common.entity.Entity;

import java.util.UUID;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class ActivityLog extends TouchPersistanceEntityElement
{
	//region Fields
	private static final Entity _entity = EntityType.TaskLog.getEntity();

	private Date _changeDate;
	private String _comment;
	/**
	 * Starts as the Task type value; only the five-argument constructor, the full constructor and
	 * setEntityId replace it.
	 */
	private int _entityId = EntityType.Task.getValue();
	/**
	 * The Integer fields are boxed, so null means the value was never set; _entityId is a
	 * primitive and is never null.
	 */
	private Integer _finalOwnerId;
	private Integer _finalTaskStatusId;
	private UUID _id;
	private Integer _initialOwnerId;
	private Integer _initialTaskStatusId;
	private Integer _modifierPartyRoleId;
	private Integer _taskId;
	//endregion

	//region Constructor

	public ActivityLog(Entity entity)
	{
		super(entity, null);
		// Only the id is set here; every other field keeps its default, so _entityId stays the
		// Task value.
		_id = UUID.randomUUID();
	}

	/**
	 * Captures the state before a change; final status, final owner, task id, date and comment
	 * stay null until set.
	 */
	public ActivityLog(Integer modifierPartyRoleId, Integer initialTaskStatusId, Integer initialOwnerId)
	{
		super(_entity, null);
		_modifierPartyRoleId = modifierPartyRoleId;
		_initialTaskStatusId = initialTaskStatusId;
		_initialOwnerId = initialOwnerId;
		_id = UUID.randomUUID();

	}

	public ActivityLog(Integer modifierPartyRoleId, Integer initialTaskStatusId, Integer initialOwnerId,
					   Integer finalOwnerId, int entityId)
	{
		super(_entity, null);
		_modifierPartyRoleId = modifierPartyRoleId;
		_initialTaskStatusId = initialTaskStatusId;
		_initialOwnerId = initialOwnerId;
		_finalOwnerId = finalOwnerId;
		_id = UUID.randomUUID();
		_entityId = entityId;
	}

	/**
	 * Keeps the supplied id instead of generating one, and the primitive taskId is boxed, so
	 * _taskId is never null after this constructor.
	 */
	public ActivityLog(UUID id, int taskId, Date changeDate, Integer modifierPartyRoleId, Integer initialTaskStatusId,
					   Integer finalTaskStatusId, Integer initialOwnerId, Integer finalOwnerId, String comment, int entityId)
	{
		super(_entity, null);
		_id = id;
		_taskId = taskId;
		_changeDate = changeDate;
		_modifierPartyRoleId = modifierPartyRoleId;
		_initialTaskStatusId = initialTaskStatusId;
		_finalTaskStatusId = finalTaskStatusId;
		_initialOwnerId = initialOwnerId;
		_finalOwnerId = finalOwnerId;
		_comment = comment;
		_entityId = entityId;
	}
	//endregion

	//region Properties
	public Date getChangeDate()
	{
		return _changeDate;
	}

	public void setChangeDate(Date changeDate)
	{
		_changeDate = changeDate;
	}

	public String getComment()
	{
		return _comment;
	}

	public void setComment(String comment)
	{
		_comment = comment;
	}

	public int getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(int entityId)
	{
		_entityId = entityId;
	}

	public Integer getFinalOwnerId()
	{
		return _finalOwnerId;
	}

	public void setFinalOwnerId(Integer finalOwnerId)
	{
		_finalOwnerId = finalOwnerId;
	}

	public Integer getFinalTaskStatusId()
	{
		return _finalTaskStatusId;
	}

	public void setFinalTaskStatusId(Integer finalTaskStatusId)
	{
		_finalTaskStatusId = finalTaskStatusId;
	}

	public UUID getId()
	{
		return _id;
	}

	public void setId(UUID id)
	{
		_id = id;
	}

	public Integer getInitialOwnerId()
	{
		return _initialOwnerId;
	}

	public void setInitialOwnerId(Integer initialOwnerId)
	{
		_initialOwnerId = initialOwnerId;
	}

	public Integer getInitialTaskStatusId()
	{
		return _initialTaskStatusId;
	}

	public void setInitialTaskStatusId(Integer initialTaskStatusId)
	{
		_initialTaskStatusId = initialTaskStatusId;
	}

	public Integer getModifierPartyRoleId()
	{
		return _modifierPartyRoleId;
	}

	public void setModifierPartyRoleId(Integer modifierPartyRoleId)
	{
		_modifierPartyRoleId = modifierPartyRoleId;
	}

	public Integer getTaskId()
	{
		return _taskId;
	}

	public void setTaskId(Integer taskId)
	{
		_taskId = taskId;
	}
	//endregion
}
