/*
 * Switches the quantity numeric field to an empty default right after the component initializes.
 * Every other hook is a no-op, so the setting is applied once per component instance.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.textbox.NumericTextBox;

import java.util.List;

/**
 * Component extension which sets NumericTextBox property default value to empty string for
 * current instance.
 */
public class PositionDetailsQuantityFieldExtension extends BaseComponentCustomExtension
{
	public PositionDetailsQuantityFieldExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId)
			throws Exception
	{

	}

	/**
	 * Runs after initialization so the mediator already holds the created control; the cast throws
	 * ClassCastException if the component's object is not a NumericTextBox.
	 */
	@Override
	public void afterInitialization()
			throws Exception
	{
		// Getting proper ComponentObjectMediator
		ComponentObjectMediator mediator = _component.getComponentObjectMediator();
		
		// Reference to our NumericTextBox 
		NumericTextBox productBasketPositionDetailsQuantity = (NumericTextBox)mediator.getObject();
		
		// Forcing empty string
		productBasketPositionDetailsQuantity.setEmptyDefaultValue(true);
	}

	@Override
	public void afterInitializeChildren()
	{

	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action)
			throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
			throws Exception
	{

	}

	/**
	 * Returns false for every action type.
	 */
	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{

	}
}
