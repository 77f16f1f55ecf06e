/*
 * Enables or disables an activity type filter control from the UIIsTypeFilterEnabled value of the
 * activity entity in the container's static data, once object properties are set. Only an Integer
 * 1 enables the control, and any other integer disables it. A missing or non-Integer value, or a
 * missing mediator, leaves the control's state unchanged.
 */
package mobile.touch.component.extension;

import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;

/// <summary>
/// Extension for component that contains a ComboBox with a activity type filter.
/// </summary>
public class ActivityTypeFilterExtension
	extends BaseComponentCustomExtension
{
	/// <summary>
	/// Activity entity.
	/// </summary>
	private Entity ActivityEntity;
	
	/// <summary>
	/// Param for enable or disable activity tyoe filter. 
	/// </summary>
	private static final String ActivityFieldMapping = "UIIsTypeFilterEnabled";
	
	/// <summary>
	/// Constructor.
	/// </summary>
	/// <param name="component"></param>
	public ActivityTypeFilterExtension(IComponent component)
	{
		super(component);

		// Used as the entity key for the UIIsTypeFilterEnabled lookup.
		this.ActivityEntity = EntityType.TaskActivity.getEntity();
	}

	/// <inheritdoc cref="IComponentCustomExtension.IsReplaceAction"/>
	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	/// <inheritdoc cref="IComponentCustomExtension.ReplacedDoAction"/>
	@Override
	public void replacedDoAction(EntityData entityData, int actionTypeId)
	{

	}

	/// <inheritdoc cref="IComponentCustomExtension.AfterAction"/>
	@Override
	public void afterAction(EntityData entityData, int actionTypeId)
			throws Exception
	{

	}

	/// <inheritdoc cref="IComponentCustomExtension.AfterInitialization"/>
	@Override
	public void afterInitialization()
			throws  Exception
	{
		
	}
	
	/// <inheritdoc cref="IComponentCustomExtension.AfterInitializeChildren"/>
	@Override
	public void afterInitializeChildren()
			throws Exception
	{

	}

	/// <inheritdoc cref="IComponentCustomExtension.AfterObjectPropertiesSet"/>
	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{
		// Runs each time object properties are set, so the enabled state follows the container's
		// current data.
		this.enableTypeFilter();
	}

	/// <inheritdoc cref="IComponentCustomExtension.AfterProcessComponentData"/>
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData entityData)
			throws Exception
	{
		return null;
	}

	/// <inheritdoc cref="IComponentCustomExtension.BeforeAction"/>
	@Override
	public void beforeAction(EntityData entityData, Action action)
			throws Exception
	{

	}

	/// <inheritdoc cref="IComponentCustomExtension.BeforeOnActionsDone"/>
	@Override
	public void beforeOnActionsDone(List<Integer> actions)
			throws Exception
	{

	}
	
	
	/**
	 * Enables or dsiables filter
	 */
	private void enableTypeFilter()
		throws  Exception
	{
		// This default is never applied; the control changes only when an Integer value is found.
		boolean isEnable = true;

		if (this._component != null)
			{
			IComponent container = this._component.getContainer().getContainerComponent();
		
			EntityData data = container.getStaticComponentData();

			if (data != null)
				{
				Object value = data.getValue(this.ActivityEntity, ActivityFieldMapping);
				if (value instanceof Integer)
				{
					Integer modelValue = (Integer)value;
					
					// Example: 1 enables the filter; 0 or 2 disables it.
					isEnable = modelValue.compareTo(1)== 0;
					
					ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
					if(mediator !=null)
					{
						// The object is cast to IControl without a null check, unlike the mediator
						// above.
						IControl control = (IControl)mediator.getObject();

						control.setEnabled(isEnable);
					}
				}
			}
		}
	}
}
