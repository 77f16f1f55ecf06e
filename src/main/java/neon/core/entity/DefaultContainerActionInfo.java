package neon.core.entity;

/**
 * Read-only snapshot of one container action, built by DefaultContainerAction. Every value is
 * fixed in the constructor, and the class has only getters, so nothing changes after construction.
 */
public class DefaultContainerActionInfo
{
	private final String _actionValue;
	private final boolean _closeContainer;
	private final Integer _componentActionTypeId;
	private final Integer _componentPropertyId;
	private final Integer _containerBaseId;
	private final Integer _originalComponentId;
	private final boolean _canCloseContainer;
	private boolean _actionOnViewDidAppear;
	
	/**
	 * The two trailing booleans come in the order actionOnViewDidAppear then canCloseContainer,
	 * which is not the field order. Because both are booleans, swapped arguments still compile.
	 */
	public DefaultContainerActionInfo(String actionValue, boolean closeContainer, Integer componentActionTypeId, Integer componentPropertyId, Integer containerBaseId, Integer originalComponentId, boolean actionOnViewDidAppear, boolean canCloseContainer)
	{
		_actionValue = actionValue;
		_closeContainer = closeContainer;
		_componentActionTypeId = componentActionTypeId;
		_componentPropertyId = componentPropertyId;
		_containerBaseId = containerBaseId;
		_originalComponentId = originalComponentId;
		_canCloseContainer = canCloseContainer;
		_actionOnViewDidAppear = actionOnViewDidAppear;
	}
	
	/**
	 * The creator computes this value. For example, DefaultContainerAction passes true for its
	 * internal copy and derives it from the internal ids for its main copy.
	 */
	public boolean canCloseContainer()
	{
		return _canCloseContainer;
	}
	
	public boolean getActionOnViewDidAppear()
	{
		return _actionOnViewDidAppear;
	}
	
	public String getActionValue()
	{
		return _actionValue;
	}
	
	public boolean getCloseContainer()
	{
		return _closeContainer;
	}
	
	public Integer getComponentActionTypeId()
	{
		return _componentActionTypeId;
	}
	
	public Integer getComponentPropertyId()
	{
		return _componentPropertyId;
	}
	
	public Integer getContainerBaseId()
	{
		return _containerBaseId;
	}
	
	public Integer getOriginalComponentId()
	{
		return _originalComponentId;
	}
}
