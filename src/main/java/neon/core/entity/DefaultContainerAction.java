/*
 * Entity element that holds two parallel sets of container action settings, a main set and an
 * internal set. Each set has an action value, an action type id, a property id, a container base
 * id and an original component id. getActionInfo and getInternalActionInfo copy one set each into
 * a DefaultContainerActionInfo. Both copies share the close-container and view-did-appear flags.
 * The close flag can be set from an Integer or a Boolean, and null leaves it unchanged. The
 * activity-success flag goes into neither copy.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;

public class DefaultContainerAction extends NeonEntityElement
{
	private static final Entity _entity = EntityType.DefaultContainerAction.getEntity();
	
	private boolean _actionOnViewDidAppear;
	private String _actionValue;
	private boolean _setActivitySuccess;
	private boolean _closeContainer;
	private Integer _componentActionTypeId;
	private Integer _componentPropertyId;
	private Integer _containerBaseId;
	private Integer _originalComponentId;
	private String _internalActionValue;
	private Integer _internalComponentActionTypeId;
	private Integer _internalComponentPropertyId;
	private Integer _internalContainerBaseId;
	private Integer _internalOriginalComponentId;
		
	public DefaultContainerAction()
	{
		super(EntityState.New, _entity);		
	}
	
	/**
	 * Builds its result from the main set, but decides whether closing is allowed from the
	 * internal set.
	 */
	public DefaultContainerActionInfo getActionInfo()
	{
		// Closing is allowed unless the internal base id, original component id and action type id
		// are all set. For example, internal ids 5, 7 and null give true, while 5, 7 and 2 give
		// false.
		boolean canCloseContainer = _internalContainerBaseId == null || _internalOriginalComponentId == null || _internalComponentActionTypeId == null;
		DefaultContainerActionInfo result = new DefaultContainerActionInfo(_actionValue, _closeContainer, _componentActionTypeId, _componentPropertyId, _containerBaseId, _originalComponentId, _actionOnViewDidAppear, canCloseContainer);
		
		return result;
	}
	
	public boolean getActionOnViewDidAppear()
	{
		return _actionOnViewDidAppear;
	}
	
	/**
	 * The Boolean is unboxed into a primitive, so passing null throws a NullPointerException.
	 */
	public void setActionOnViewDidAppear(Boolean actionOnViewDidAppear)
	{
		_actionOnViewDidAppear = actionOnViewDidAppear;
	}
	
	public String getActionValue()
	{
		return _actionValue;
	}
	
	public void setActionValue(String value)
	{
		_actionValue = value;
	}
	
	public boolean getActivitySuccess()
	{
		return _setActivitySuccess;
	}
	
	public void setActivitySuccess(boolean value)
	{
		_setActivitySuccess = value;
	}
	
	public Boolean getCloseContainer()
	{
		return _closeContainer;
	}
	
	public void setCloseContainer(Integer value)
	{
		if (value != null)
		{
			// Any non-zero value means true. For example, 0 gives false, and 1 or -1 give true.
			_closeContainer = !value.equals(0) ? true : false;
		}
	}
	
	public Integer getComponentActionTypeId()
	{
		return _componentActionTypeId;
	}
	
	public void setComponentActionTypeId(Integer value)
	{
		_componentActionTypeId = value;
	}
	
	public Integer getComponentPropertyId()
	{
		return _componentPropertyId;
	}
	
	public void setComponentPropertyId(Integer value)
	{
		_componentPropertyId = value;
	}
	
	public Integer getContainerBaseId()
	{
		return _containerBaseId;
	}
	
	public void setContainerBaseId(Integer value)
	{
		_containerBaseId = value;
	}
	
	public DefaultContainerActionInfo getInternalActionInfo()
	{
		// Unlike getActionInfo, the internal copy always reports that the container may be closed.
		DefaultContainerActionInfo result = new DefaultContainerActionInfo(_internalActionValue, _closeContainer, _internalComponentActionTypeId, _internalComponentPropertyId, _internalContainerBaseId, _internalOriginalComponentId, _actionOnViewDidAppear, true);
		
		return result;
	}
	
	public String getInternalActionValue()
	{
		return _internalActionValue;
	}
	
	public void setInternalActionValue(String value)
	{
		_internalActionValue = value;
	}
	
	public Integer getInternalComponentActionTypeId()
	{
		return _internalComponentActionTypeId;
	}
	
	public void setInternalComponentActionTypeId(Integer value)
	{
		_internalComponentActionTypeId = value;
	}
	
	public Integer getInternalComponentPropertyId()
	{
		return _internalComponentPropertyId;
	}
	
	public void setInternalComponentPropertyId(Integer value)
	{
		_internalComponentPropertyId = value;
	}
	
	public Integer getInternalContainerBaseId()
	{
		return _internalContainerBaseId;
	}
	
	public void setInternalContainerBaseId(Integer value)
	{
		_internalContainerBaseId = value;
	}
	
	public Integer getInternalOriginalComponentId()
	{
		return _internalOriginalComponentId;
	}

	public void setInternalOriginalComponentId(Integer value)
	{
		_internalOriginalComponentId = value;
	}
	
	public Integer getOriginalComponentId()
	{
		return _originalComponentId;
	}
	
	public void setOriginalComponentId(Integer value)
	{
		_originalComponentId = value;
	}
	
	/**
	 * Because both overloads accept a reference, a call with a bare null literal does not compile.
	 * The null check only matters for a typed null.
	 */
	public void setCloseContainer(Boolean value)
	{
		if (value != null)
		{
			_closeContainer = value;
		}
	}
}
