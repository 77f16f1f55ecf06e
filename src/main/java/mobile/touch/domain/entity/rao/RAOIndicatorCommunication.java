/*
 * Links an indicator to a communication record through their two ids and carries its own key. It
 * is a persistable element: changing either link id calls modified() from the base class so the
 * change is recorded, while setting the key alone does not call it.
 */
package mobile.touch.domain.entity.rao;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class RAOIndicatorCommunication extends TouchPersistanceEntityElement
{
	private static final Entity _entity = new Entity(EntityType.RAOIndicatorCommunication.getValue());
	private Integer _communicationId;
	private Integer _RAOIndicatorCommunicationId;
	private Integer _RAOIndicatorId;
	
	public RAOIndicatorCommunication()
	{
		// Passes null as the second argument to the persistence base class.
		super(_entity, null);
	}
	public Integer getCommunicationId()
	{
		return _communicationId;
	}
	public void setCommunicationId(Integer communicationId) throws Exception
	{
		_communicationId = communicationId;
		modified();
	}
	public Integer getRAOIndicatorCommunicationId()
	{
		return _RAOIndicatorCommunicationId;
	}
	public void setRAOIndicatorCommunicationId(Integer RAOIndicatorCommunicationId)
	{
		_RAOIndicatorCommunicationId = RAOIndicatorCommunicationId;
	}
	public Integer getRAOIndicatorId()
	{
		return _RAOIndicatorId;
	}
	public void setRAOIndicatorId(Integer RAOIndicatorId) throws Exception
	{
		_RAOIndicatorId = RAOIndicatorId;
		modified();
	}
}
