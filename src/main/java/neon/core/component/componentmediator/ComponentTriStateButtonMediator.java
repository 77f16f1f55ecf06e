/*
 * Connects a TriStateButton, whose state is checked, unchecked or indeterminate (null), to the
 * component framework inherited from NeoNComponentObjectMediator. setObject stores the control,
 * and the other methods cast _control back, so setObject must be called first. initialize turns
 * each state change into an observable action and sends validation to the base mediator. doAction
 * and setObjectProperty let the component set the checked state.
 */
package neon.core.component.componentmediator;

import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;
import zallatia.controls.radiobuttons.TriStateButton;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTriStateButtonMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// The control is cast before doCommonAction, so a missing or wrong control fails even for
		// shared actions.
		TriStateButton control = getControl();

		if (!doCommonAction(action, entityData))
		{
			boolean actionProcessed = true;

			switch (ActionType.getType(action.getActionTypeId()))
			{
				// Checked and Unchecked actions set the state directly. No action here sets the
				// indeterminate state.
				case Checked:
					control.setIsChecked(true);
					break;
				case Unchecked:
					control.setIsChecked(false);
					break;
				// Any action type other than these three that doCommonAction did not handle falls
				// to default and throws.
				case ActionTypeSetAlgorithmDefaultValue:
					calculateDefaultValue();
					break;
				default:
					actionProcessed = false;
					break;
			}

			if (!actionProcessed)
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
		_control = (TriStateButton)object;
	}

	@Override
	public void initialize(final IControlContainer controlContainer, final LayoutData layoutData) throws Exception
	{
		TriStateButton control = getControl();

		initialize();

		control.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(View checkBox, Boolean isChecked) throws Exception
			{
				ObservableActionType action;

				// The nullable Boolean maps to three actions: null gives Indeterminate, true gives
				// Checked and false gives Unchecked. For example, a change to null sends
				// Indeterminate to the component.
				if (isChecked == null)
					action = ObservableActionType.Indeterminate;
				else if (isChecked)
					action = ObservableActionType.Checked;
				else
					action = ObservableActionType.Unchecked;

				passActionToComponent(action);
			}
		});

		control.setOnControlValidation(new OnControlValidation()
		{
			@Override
			public String evaluateRule(String validationRule) throws Exception
			{
				// Rule-based checks return null. The two validateControlProperty overloads
				// delegate to the inherited validateComponentWithAlgorithm and validateComponent.
				return null;
			}

			@Override
			public PropertyValidation validateControlProperty(IControl control, Integer algorithmId, String propertyName, Object value) throws Exception
			{
				PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, algorithmId, propertyName, value);

				return controlPropertyValidation;
			}

			@Override
			public PropertyValidation validateControlProperty(IControl control, String propertyName, Object value) throws Exception
			{
				PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, value);

				return controlPropertyValidation;
			}

			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object value) throws Exception
			{
				return null;
			}

			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, Integer validationId, String propertyName, Object value) throws Exception
			{
				return null;
			}
		});

		// Unlike the time picker, initialize does no auto-binding, only layout.
		setLayoutProperties(controlContainer, layoutData);
	}

	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException
	{
		Attribute attribute = Attribute.getType(attributeId);

		if (!setControlProperty(attribute, value))
		{
			boolean propertySet = true;

			TriStateButton control = getControl();

			if (value != null)
			{
				// A null value skips this switch and keeps propertySet true, so the call returns
				// quietly.
				switch (attribute)
				{
					case IsChecked:
						// IsChecked goes through BooleanTools, which yields a Boolean value for
						// the control.
						control.setIsChecked(BooleanTools.getBooleanValue(value));
						break;
					// The text and gravity attributes are accepted but leave the control
					// unchanged. This keeps them out of the unsupported-attribute exception.
					case TextSize:
						break;
					case HorizontalGravity:
						break;
					case VerticalGravity:
						break;
					case TextColor:
						break;
					case TextValue:
						break;
					case TextStyle:
						break;
					default:
						propertySet = false;
						break;
				}
			}

			// Only a non-null value for an attribute handled neither by setControlProperty nor by
			// the switch reaches this exception.
			if (!propertySet)
				throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
		}
	}

	private TriStateButton getControl()
	{
		return ((TriStateButton) _control);
	}

}
