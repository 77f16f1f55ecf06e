/*
 * Connects a TimePickerView control to the component framework inherited from
 * NeoNComponentObjectMediator. setObject stores the control in _control, and every other method
 * reads it back through a cast, so setObject has to come first. initialize wires the selection and
 * validation callbacks, applies layout and, when the component names an entity, starts
 * auto-binding. setObjectProperty turns string attributes into control settings, and doAction runs
 * component actions. doAutoBinding ties an entity property to the control's "Date" property.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.timepicker.TimePickerView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTimePickerMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// Actions already handled by doCommonAction are not looked at again. Of the remaining
		// actions only ActionTypeSetAlgorithmDefaultValue is handled here, and any other type
		// reaches default and ends in the exception below.
		if (!doCommonAction(action, entityData))
		{
			boolean actionProcessed = true;

			switch (ActionType.getType(action.getActionTypeId()))
			{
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
		// The cast throws ClassCastException for anything that is not a TimePickerView, so a wrong
		// control type fails here rather than later in getControl.
		_control = (TimePickerView) object;
	}

	@Override
	public void initialize(final IControlContainer controlContainer, final LayoutData layoutData) throws Exception
	{
		// The control is read before the no-argument base initialize() runs, so _control must
		// already be set by setObject.
		TimePickerView control = getControl();

		initialize();

		control.setOnSelectedChanged(new OnSelectedChanged()
		{
			@Override
			public void selectedChanged() throws Exception
			{
				// Every selection change is reported to the component as ValueChanged, with no
				// check of the old or new value.
				passActionToComponent(ObservableActionType.ValueChanged);
			}
		});

		control.setOnControlValidation(new OnControlValidation()
		{
			@Override
			public String evaluateRule(String validationRule) throws Exception
			{
				// Rule evaluation and both validateRuleControlProperty overloads return null here.
				// Only the two validateControlProperty overloads do real work, through the
				// inherited validateComponentWithAlgorithm and validateComponent.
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

		// Layout is applied after both listeners are registered.
		setLayoutProperties(controlContainer, layoutData);

		IComponent component = getComponent();

		IEntityElement entityToAutoBind = component.getEntityToAutoBind();

		// Auto-binding runs last and only when the component supplies an entity. With no entity,
		// the control stays unbound.
		if (entityToAutoBind != null)
			ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
	}

	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException
	{
		Attribute attribute = Attribute.getType(attributeId);

		// Shared attributes go to setControlProperty first. Only attributes it does not handle
		// reach the time-picker switch.
		if (!setControlProperty(attribute, value))
		{
			boolean propertySet = true;

			TimePickerView control = getControl();

			// A null value skips the switch while propertySet stays true. Such a call leaves the
			// control unchanged and throws nothing, even for an attribute this mediator does not
			// know.
			if (value != null)
			{
				switch (attribute)
				{
					case Date:
						// The Date attribute is a date-time string that DateFormatter parses
						// before it is set on the control.
						Date date = DateFormatter.getInstance().parseDateTime(value);
						control.setDate(date);
						break;
					case LabelText:
						control.setLabelText(value);
						break;
					case IsRequired:
						control.setRequired(BooleanTools.getBooleanValue(value));
						break;
					case IsDialogMode:
						control.setDialogMode(BooleanTools.getBooleanValue(value));
						break;
					case HideValidation:
						control.setHideValidation(BooleanTools.getBooleanValue(value));
						break;
					case ForceDisplay24Hour:
						control.setForceDisplay24Hour(BooleanTools.getBooleanValue(value));
						break;
					default:
						propertySet = false;
						break;
				}
			}

			// An attribute that is not shared and not in the switch, with a non-null value, ends
			// here.
			if (!propertySet)
				throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
		}
	}

	@Override
	protected void doAutoBinding(final IEntityElement entity, final String property, final String displayText) throws Exception
	{
		// The control must also implement IBindingSupport, or this cast throws.
		IBindingSupport bindingSupport = ((IBindingSupport) _control);

		if (property != null)
		{
			// The entity property is bound to the control's "Date" property. When property is
			// null, no binding is added.
			Binding binding = new Binding(entity, _control, property, "Date");
			bindingSupport.addBinding(binding);
		}
	}

	private TimePickerView getControl()
	{
		return ((TimePickerView) _control);
	}
}
