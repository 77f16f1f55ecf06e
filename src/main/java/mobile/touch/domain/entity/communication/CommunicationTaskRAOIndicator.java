/*
 * Represents the link between a communication task and an RAO indicator, loaded by its own id or
 * built from the three ids. Equality and hashing use only the task and indicator ids, so two links
 * to the same pair are equal whatever their row id. setState stops a record that has no id yet
 * from being marked Unchanged. It uses the persisted flag, set beforehand, to choose between
 * Changed and New.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class CommunicationTaskRAOIndicator extends TouchEntityElement
{

	/* Properties */
	private static final Entity _entity = EntityType.CommunicationTaskRAOIndicator.getEntity();
	/**
	 * Set through setPersisted and read only by setState, so it must be set before the state is
	 * assigned to take effect.
	 */
	private boolean _persisted;
	
	
	/* Fields */
	private Integer _communicationTaskRAOIndicatorId;
	private Integer _communicationTaskId;
	private Integer _RAOIndicatorId;
	
	
	/* Methods */
	public CommunicationTaskRAOIndicator()
	{
		super(_entity);
	}
	
	
	public CommunicationTaskRAOIndicator(Integer communicationTaskRAOIndicatorId, Integer communicationTaskId, Integer raoIndicatorId)
	{
		super(_entity);
		
		_communicationTaskRAOIndicatorId = communicationTaskRAOIndicatorId; 
		_communicationTaskId = communicationTaskId;
		_RAOIndicatorId = raoIndicatorId; 
	}
	
	
	public static CommunicationTaskRAOIndicator find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity(
				"CommunicationTaskRAOIndicatorId", id);
		
		CommunicationTaskRAOIndicator result = 
				(CommunicationTaskRAOIndicator)EntityElementFinder.find(entityIdentity, _entity);
		
		return result;
	}

	
	@Override
    public boolean equals(Object o) 
	{
        if (this == o) 
        {
            return true;
        }

        if (o == null || getClass() != o.getClass()) 
        {
            return false;
        }

        CommunicationTaskRAOIndicator that = (CommunicationTaskRAOIndicator)o;

        // Both ids are dereferenced directly, so they must be set before equals or hashCode is
        // called; the row id takes no part.
        return _RAOIndicatorId.equals(that._RAOIndicatorId) &&
                _communicationTaskId.equals(that._communicationTaskId);
    }
	
	
	public Integer getCommunicationTaskId() 
	{
		return _communicationTaskId;
	}


	public void setCommunicationTaskId(Integer communicationTaskId)
	{
		this._communicationTaskId = communicationTaskId;
	}


	public Integer getCommunicationTaskRAOIndicatorId()
	{
		return _communicationTaskRAOIndicatorId;
	}


	public void setCommunicationTaskRAOIndicatorId(Integer communicationTaskRAOIndicatorId)
	{
		this._communicationTaskRAOIndicatorId = communicationTaskRAOIndicatorId;
	}
	
	
	public Integer getRAOIndicatorId()
	{
		return _RAOIndicatorId;
	}


	public void setRAOIndicatorId(Integer rAOIndicatorId)
	{
		_RAOIndicatorId = rAOIndicatorId;
	}


	@Override
	public int hashCode() 
	{
        int result = super.hashCode();

        result = 31 * result + _RAOIndicatorId.hashCode();
        result = 31 * result + _communicationTaskId.hashCode();

        return result;
    }
	
	
	public void setPersisted(boolean persisted)
	{
		_persisted = persisted;
	}

	
	@Override
	public void setState(EntityState value)
	{
		// A record without its own id cannot stay Unchanged: it becomes Changed if marked
		// persisted, otherwise New. Records that have an id, and any other requested state, pass
		// through as given.
		if (_communicationTaskRAOIndicatorId == null && value.equals(EntityState.Unchanged))
		{
			if(_persisted)
			{
				value = EntityState.Changed;
			}
			else
			{
				value = EntityState.New;
			}
		}
		
		super.setState(value);
	}
}
