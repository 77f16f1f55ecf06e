/*
 * Mediates between a TaskTypeSelectView control and the component framework. String attributes are
 * turned into control settings, actions are dispatched to the control, entity properties are bound
 * to its selected value and text, and the selected button id is exposed as component data.
 * Initialization wires the control's events to component actions, attaches a data source, and
 * auto-binds last. After each data source load, rules are applied and permissions are checked
 * unless the control ignores the data source extension.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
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
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.datasource.IDataSource;

import mobile.touch.controls.communicationgoal.TaskTypeSelectView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.ListProperties;
import neon.core.rules.RuleApplier;

public class ComponentTaskTypeSelectViewMediator extends NeoNComponentObjectMediator
{
	@Override
	public void setObjectProperty(int attributeId, String value) throws Exception
	{
		Attribute internalAttribute = Attribute.getType(attributeId);

		// Shared control properties are tried first; when the base handles the attribute, none of
		// the cases below run.
		if (this.setControlProperty(internalAttribute, value))
		{
			return;
		}

		// Only the default branch clears this flag, so a null value is accepted for any attribute,
		// while a non-null value for an unlisted attribute throws a translated LibraryException.
		boolean processed = true;

		TaskTypeSelectView control = this.getControl();

		if (value != null)
		{
			switch (internalAttribute)
			{
				case SelectedValue:
					// The value must be an integer string; "12" selects 12, while "abc" makes
					// parseInt throw NumberFormatException.
					control.setSelectedValue(Integer.parseInt(value));
					break;

				case DisplayMember:
					control.setColumnMapping(value);
					break;

				case ValueMember:
					control.setValueMapping(value);
					break;

				case LabelText:
					control.setLabelText(value);
					// The label text also becomes the mediator's title.
					this.setTitle(value);
					break;

				case IsRequired:
					control.setRequired(BooleanTools.getBooleanValue(value));
					break;

				case IsDialogMode:
					control.setDialogMode(BooleanTools.getBooleanValue(value));
					break;

				case SelectedText:
					control.setSelectedText(value);
					break;

				case ExtraItems:
					control.setExtraItems(value);
					break;

				case IgnoreDataSourceExtension:
				{
					boolean ignoreDataSourceExtension = BooleanTools.getBooleanValue(value);

					control.setDatasourceExtensionIgnored(ignoreDataSourceExtension);
					break;
				}
				default:
				{
					processed = false;
				}
			}
		}

		if (processed == false)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate(
							"e1983c2b-d609-4fa8-82e2-ba8ed5495280",
							"Nieobsługiwany atrybut kontrolki.",
							ContextType.Error));
		}
	}

	@Override
	public void doAction(Action action, EntityData data) throws Exception
	{
		// Actions handled by the common handler stop here; of the rest, only Refresh and
		// ActionTypeSetAlgorithmDefaultValue are handled, and any other type throws.
		if (!this.doCommonAction(action, data))
		{
			TaskTypeSelectView control = this.getControl();

			switch (ActionType.getType(action.getActionTypeId()))
			{
				case Refresh:
					control.refresh(data);
					break;

				case ActionTypeSetAlgorithmDefaultValue:
					this.calculateDefaultValue();
					break;

				default:
				{
					throw new Exception(
							Dictionary.getInstance().translate(
									"436f5c36-df3f-4840-8346-e2692b9214a5",
									"Podana akcja nie jest obsługiwana.",
									ContextType.Error));
				}
			}
		}
	}

	@Override
	public void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception
	{
		// The cast requires the control to implement IBindingSupport, otherwise a
		// ClassCastException is thrown. The first property binds to SelectedValue and the second
		// to SelectedText, and a null property simply adds no binding.
		IBindingSupport control = (IBindingSupport) _control;

		if (property != null)
		{
			Binding binding = new Binding(entity, _control, property, "SelectedValue");
			control.addBinding(binding);
		}

		if (secondProperty != null)
		{
			Binding binding = new Binding(entity, _control, secondProperty, "SelectedText");
			control.addBinding(binding);
		}
	}

	@Override
	public EntityData getComponentData()
	{
		EntityData result = new EntityData();
		TaskTypeSelectView control = this.getControl();
		// The selected button id becomes the item id of a single ListProperties element, which is
		// the only entity in the returned data.
		Integer selectedValue = control.getSelectedButtonId();

		ListProperties entity = new ListProperties();
		entity.setItemId(selectedValue);

		result.addEntityElement(entity.getEntity(), entity);

		return result;
	}

	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void setObject(Object value)
	{
		// Every getControl call relies on this cast, so a value of another type fails here with
		// ClassCastException.
		_control = (TaskTypeSelectView) value;
	}

	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		TaskTypeSelectView control = this.getControl();

		// Base initialization runs before handlers are attached. Auto-binding comes last, after
		// the data source and layout are set.
		this.initialize();

		// Each control event is forwarded as an observable action: refresh as Refresh, selection
		// change as Click, and value change as ValueChanged.
		control.setOnRefresh(new OnRefresh() {@Override public void refresh() throws Exception {passActionToComponent(ObservableActionType.Refresh);}});

		control.addOnSelectedChanged(new OnSelectedChanged() {@Override public void selectedChanged() throws Exception {passActionToComponent(ObservableActionType.Click);}});

		control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
			@Override
			public void afterDataSourceLoaded() throws Exception {
				afterControlDataSourceLoaded();
			}});

		control.setOnValueChanged(new OnSelectedChanged() {@Override public void selectedChanged() throws Exception {passActionToComponent(ObservableActionType.ValueChanged);}});

		IDataSource dataSource = this.createDataSource();

		// When no data source is created, the control keeps whatever data source it already had.
		if (dataSource != null)
		{
			control.setDataSource(dataSource);
		}

		this.setLayoutProperties(controlContainer, layoutData);

		IComponent component = this.getComponent();
		IEntityElement entityToAutoBind = component.getEntityToAutoBind();

		if (entityToAutoBind != null)
		{
			ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
		}
	}

	private TaskTypeSelectView getControl()
	{
		return (TaskTypeSelectView) _control;
	}

	private void afterControlDataSourceLoaded() throws Exception
	{
		TaskTypeSelectView control = this.getControl();

		IDataSource dataSource = control.getDataSource();

		// Runs after every data source load, so rules are applied again to freshly loaded data
		// before the permission check.
		RuleApplier.ApplyRuleOnDataSource(dataSource, this);

		if(!control.isDatasourceExtensionIgnored())
		{
			EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(dataSource);
		}
	}
}
