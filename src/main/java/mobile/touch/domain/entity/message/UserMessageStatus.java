/*
 * Holds one user's read flag and accumulated reading time for a message as a persistable element,
 * created with the owning Message as its parent. Setters report each change through
 * onPropertyChange and modified(). updateTotalTimeSpent adds new reading time to the stored total,
 * and getRefreshElement reports only the read flag. find reloads a record by its
 * UserMessageStatusId key.
 */
package mobile.touch.domain.entity.message;

import zallatia.common.RefreshElement;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class UserMessageStatus extends TouchPersistanceEntityElement 
{	
	private static final Entity _entity;

	private Integer _isRead;
	private Integer _totalTimeSpent;
	private Integer _userMessageStatusId;
	private Integer _targetEntityId;
	private Integer _entityElementId;
	private Integer _userPartyRoleId; 
	
	static 
	{
		_entity = EntityType.UserMessageStatus.getEntity();
	}
	
	public UserMessageStatus(Message message)
	{
		super(_entity, message);
	}
	
	/**
	 * Only fills the ids; unlike UserActivityTimeLog this constructor does not persist, and the
	 * read flag and total time start null.
	 */
	public UserMessageStatus(Message message, Integer targetEntityId, Integer entityElementId, Integer userPartyRoleId)
	{
		this(message);
		
		_targetEntityId = targetEntityId;
		_entityElementId = entityElementId; 
		_userPartyRoleId = userPartyRoleId;
	}
	
	public static UserMessageStatus find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("UserMessageStatusId", id);
		return (UserMessageStatus)EntityElementFinder.find(entityIdentity, _entity);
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
	
	public Integer getIsRead()
	{
		return _isRead;
	}
	
	public void setIsRead(Integer isRead) throws Exception
	{
		_isRead = isRead;
		
		onPropertyChange("IsRead", _isRead);
		modified();
	}
	
	public Integer getTargetEntityId()
	{
		return _targetEntityId;
	}
	
	public void setTargetEntityId(Integer targetEntityId) throws Exception
	{
		_targetEntityId = targetEntityId;
		
		onPropertyChange("EntityId", _targetEntityId);
		modified();
	}
	
	public Integer getTotalTimeSpent()
	{
		return _totalTimeSpent;
	}
	
	public void setTotalTimeSpent(Integer totalTimeSpent) throws Exception
	{
		_totalTimeSpent = totalTimeSpent;
		
		onPropertyChange("TotalTimeSpent", _totalTimeSpent);
		modified();
	}
	
	public Integer getUserMessageStatusId()
	{
		return _userMessageStatusId;
	}
	
	public void setUserMessageStatusId(Integer userMessageStatusId) throws Exception
	{
		_userMessageStatusId = userMessageStatusId;
		
		onPropertyChange("UserMessageStatusId", _userMessageStatusId);
		modified();
	}
		
	public Integer getUserPartyRoleId() 
	{
		return _userPartyRoleId;
	}
	
	public void setUserPartyRoleId(Integer userPartyRoleId) throws Exception
	{
		_userPartyRoleId = userPartyRoleId;
		
		onPropertyChange("UserPartyRoleId", _userPartyRoleId);
		modified();
	}
	
	/**
	 * Treats a missing total as 0 and saves the sum through setTotalTimeSpent so the change is
	 * reported: null plus 30 gives 30, then 30 plus 15 gives 45. A null messageReadingTime throws
	 * on unboxing.
	 */
	public void updateTotalTimeSpent(Integer messageReadingTime) throws Exception 
	{
		if (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}
		
		int resultTime = _totalTimeSpent + messageReadingTime;
		this.setTotalTimeSpent(resultTime);
	}
	
	/**
	 * Identifies this record by entity type value and UserMessageStatusId key. The changes map
	 * carries only IsRead, so total time and ids are left out.
	 */
	@Override
	protected RefreshElement getRefreshElement() 
	{
		RefreshElement element = new RefreshElement();
		element.setEntityId(EntityType.UserMessageStatus.getValue());
		element.setEntityKey(_userMessageStatusId);
		element.setEntityKeyMapping("UserMessageStatusId");
		
		Map<String, Integer> changes = new HashMap<String, Integer>();
		changes.put("IsRead", _isRead);
		
		element.setChanges(changes);
		
		return element;
	}
}
