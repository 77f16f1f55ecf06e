/*
 * Connects a component to a RadioButton in both directions. Checked and Unchecked actions set the
 * button's state, and user changes come back to the component as the matching observable action.
 * Attributes are tried as shared control attributes, then as text attributes, and only IsChecked
 * is handled locally.
 */
package neon.core.component.componentmediator;

import android.widget.CompoundButton;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.radiobuttons.RadioButton;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentRadioButtonMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// The control is fetched before the common-action check, although only the Checked and
		// Unchecked branches use it.
		RadioButton control = getControl();
		
		if (doCommonAction(action, entityData))
			return;
		
		ActionType actionTypeEnum = ActionType.getType(action.getActionTypeId());
		
		switch (actionTypeEnum)
		{		
			case Checked:
				control.setChecked(true);		
				break;
			case Unchecked:
				control.setChecked(false);		
				break;
			case ActionTypeSetAlgorithmDefaultValue:
				// The default-value algorithm is the inherited calculateDefaultValue; this
				// mediator adds no logic of its own.
				calculateDefaultValue();
				break;
			default:
				throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
		}
	}
	
	@Override
	public Object getObject()
	{
		return _control;
	}
	
	@Override
	public void setObject(Object object)
	{
		_control = (RadioButton)object;
	}
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		RadioButton control = getControl();			
		// The shared initialize runs before the change listener is attached.
		this.initialize();	
		
		control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				try
				{
					// arg1 is the new checked state: true maps to Checked, false to Unchecked.
					ObservableActionType action = arg1 ? ObservableActionType.Checked : ObservableActionType.Unchecked;
					passActionToComponent(action);
				}
				catch (Exception ex)
				{
					// The callback cannot throw checked exceptions, so failures are routed to the
					// global handler.
					ExceptionHandler.handleException(ex);
				}
			}
		});		
		
		setLayoutProperties(controlContainer, layoutData);
	}
	

	@Override
	public void setObjectProperty(int attributeTypeId, String value) throws Exception
	{
		Attribute attributeType = Attribute.getType(attributeTypeId);
		
		// Short-circuit evaluation means text attributes are tried only when setControlProperty
		// did not handle the attribute.
		boolean isCommonAttribute = setControlProperty(attributeType, value) || setTextControlProperty(attributeType, value);
		
		if (isCommonAttribute)
			return;
		
		boolean isIncorrectAttribute = false;
		
		RadioButton control = getControl();
		
		// A null value skips the switch, so it neither changes the state nor raises an error.
		if (value != null)
		{	
			switch (attributeType)
			{
				case IsChecked:
					// The string is turned into a boolean by BooleanTools, then applied directly
					// to the button's checked state.
					control.setChecked(BooleanTools.getBooleanValue(value));
					break;
				default:
					isIncorrectAttribute = true;
					break;
			}
		}
		
		if (isIncorrectAttribute)
			throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
	}
	
	
	private RadioButton getControl()
	{
		return (RadioButton)_control;
	}
}
