/*
 * Connects a segmented control to its component: it forwards the control's refresh and selection
 * events to the component as observable actions, applies string attributes to the control, and
 * builds entity bindings onto the control's selected value. The attributes need to be set before
 * initialize, because initialize reads the value-column mapping set by the ValueMember attribute
 * to decide whether to attach a data source. Refresh is the only action handled beyond the shared
 * doCommonAction path, and it reloads the control from the given entity data. Any other action
 * type raises a translated error.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.ActionBindValue;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.datasource.IDataSource;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentSegmentedControlMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		// doCommonAction returns true when the base mediator has already handled the action, so
		// only the remaining actions reach this switch.
		if (!doCommonAction(action, entityData))
		{
			SegmentedControl control = getControl();
			ActionType type = ActionType.getType(action.getActionTypeId());
			switch (type)
			{
				case Refresh:
					control.refresh(entityData);
					break;
				default:
					// Any action type other than Refresh that the common path did not handle ends
					// here, with an error message looked up by key in the dictionary.
					throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
	{
		SegmentedControl control = getControl();
		initialize();

		// Both listeners turn control events into observable actions on the component, so commands
		// set up for Refresh or ValueChanged run when the control refreshes or its selection
		// changes.
		control.setOnRefresh(new OnRefresh()
		{
			@Override
			public void refresh() throws Exception
			{
				passActionToComponent(ObservableActionType.Refresh);
			}
		});

		control.addOnSelectedChanged(new OnSelectedChanged()
		{
			@Override
			public void selectedChanged() throws Exception
			{
				passActionToComponent(ObservableActionType.ValueChanged);
			}
		});

		setLayoutProperties(container, layoutData);

		IComponent component = getComponent();
		IEntityElement entity = component.getEntityToAutoBind();
		// Auto-binding is skipped when the component names no entity to bind.
		if (entity != null)
		{
			ComponentAutoBinding.doAutoBinding(this, component, entity);
		}

		// A data source is built only when ValueMember has already set the value column. If
		// createDataSource returns null, no data source is set.
		if (control.getColumnValueMapping() != null)
		{
			IDataSource dataSource = createDataSource();
			if (dataSource != null)
			{
				control.setDataSource(dataSource);
			}
		}
	}

	@Override
	public void setObjectProperty(int id, String value) throws LibraryException
	{
		Attribute type = Attribute.getType(id);
		// setControlProperty handles the attributes shared by all controls. The segmented-control
		// attributes below are tried only when it returns false.
		if (!setControlProperty(type, value))
		{
			boolean handled = true;
			SegmentedControl control = getControl();

			// A null value is ignored without error, even for an attribute this control does not
			// support.
			if (value != null)
			{
				switch (type)
				{
					case ExtraItems:
						control.setExtraItems(value);
						break;
					case SelectedValue:
						// SelectedValue must be a decimal integer: "2" sets the selected value to
						// 2, and any other text makes parseInt throw NumberFormatException.
						control.setSelectedValue(Integer.parseInt(value));
						break;
					case SelectFirstAlways:
						boolean selectFirst = BooleanTools.getBooleanValue(value);
						control.setSelectFirst(selectFirst);
						break;
					case Weight:
						float tempWeight = Float.parseFloat(value);
						control.setWeight(tempWeight);
						break;
					case ValueMember:
						control.setColumnValueMapping(value);
						break;
					case DisplayMember:
						control.setColumnDisplayValueMapping(value);
						break;
					default:
						handled = false;
						break;
				}

				// This is reached only for a non-null value whose attribute is recognised by
				// neither setControlProperty nor the switch.
				if (!handled)
				{
					throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobs\u0142ugiwany atrybut kontrolki.", ContextType.Error));
				}
			}
		}
	}

	@Override
	protected void bindValue(ActionBindValue bindValue, EntityData entityData) throws Exception
	{
		EntityField entityField = bindValue.getEntityField();
		Entity entity = entityField.getEntity();
		// Only the first element of the field's entity in the data is bound. If there is no such
		// element, no binding is added.
		IEntityElement element = entityData.getFirstElement(entity);
		String property = entityField.getEntityFieldMapping();
		if (element != null)
		{
			IBindingSupport control = (IBindingSupport) _control;
			Attribute attributeType = Attribute.getType(bindValue.getElementId());
			// The Visibility attribute maps to the control property named "Visible". Every other
			// attribute uses its enum name as the property name, so SelectedValue binds to
			// "SelectedValue".
			String orgControlProperty = attributeType == Attribute.Visibility ? "Visible" : attributeType.toString();
			Binding binding = new Binding(element, control, property, orgControlProperty);

			control.addBinding(binding);
		}
	}

	@Override
	protected void doAutoBinding(IEntityElement element, String property, String autoBindProperty) throws Exception
	{
		IBindingSupport control = (IBindingSupport) _control;
		// The entity property is always bound to the control's SelectedValue. A null property adds
		// no binding.
		if (property != null)
		{
			Binding binding = new Binding(element, _control, property, "SelectedValue");
			control.addBinding(binding);
		}
	}

	/**
	 * This casts the shared _control field, so it throws ClassCastException if the mediator holds
	 * some other control type.
	 */
	private SegmentedControl getControl()
	{
		return (SegmentedControl) _control;
	}
}
