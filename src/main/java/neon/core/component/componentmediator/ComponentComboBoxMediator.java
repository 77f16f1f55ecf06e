/*
 * Connects a framework component to an IComboBox control. It configures the control from string
 * attributes and forwards the control's events to the component as observable actions. It also
 * runs component actions such as refresh, click and data source replacement. initialize needs the
 * control to be set first through setObject, since it dereferences the control at once; it
 * registers the listeners, loads the column layout and formula columns, builds the data source
 * with the layout's sort and filter rules, and applies auto binding. Each data load then passes
 * through afterControlDataSourceLoaded, which applies rules, formula columns and permission
 * checks.
 */
package neon.core.component.componentmediator;

import android.util.Pair;
import android.view.Gravity;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.ElementDescription;
import zallatia.common.FilterSpecification;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.IControlProperties;
import zallatia.common.OnControlValidation;
import zallatia.common.RefreshManager;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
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
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxStyle;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.combobox.OnFillComboBoxListItem;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.FormulaColumnManager;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

public class ComponentComboBoxMediator extends NeoNComponentObjectMediator 
{
	/**
	 * Supplies the minimum item count at which quick search is shown, passed to the manager in
	 * initialize.
	 */
	private final IControlProperties _controlProperties;
	/**
	 * Data from the most recent Refresh action, kept so the OnRefresh listener can hand it to the
	 * custom extension's afterAction.
	 */
	private EntityData _refreshData;
	/**
	 * Holds the columns whose attributes carry a formula; created lazily in initialize or after
	 * the first data load, whichever comes first.
	 */
	private FormulaColumnManager formulaColumnManager;
	/**
	 * When true, checkRefreshManager does nothing, so a window becoming visible never triggers a
	 * reload.
	 */
	private boolean _disableRefreshManager;
	
	/**
     * Konstruktor.
     */
    public ComponentComboBoxMediator(IControlProperties controlProperties)
    {
    	// The properties are kept for initialize, which reads the quick search threshold from
    	// them.
    	_controlProperties = controlProperties;
    }
    
	@Override
	public void doAction(final Action action, final EntityData data)
			throws Exception 
	{
		IComboBox control = getControl();
		
		// Actions shared by all mediators are tried first; the switch runs only when
		// doCommonAction reports it did not handle the action.
		if (!doCommonAction(action, data))
		{
			switch (ActionType.getType(action.getActionTypeId()))
            {
                case Refresh:
                    refresh(data, control);
                    break;
                case SetContextEntity:
                	setComponentContextEntity(data);
                	break;
                case Click:
                	control.click();
                	break;
                case SetDataSource:
                	setDataSource(data);
                	break;
                case ActionTypeSetAlgorithmDefaultValue:
                	calculateDefaultValue();
                	break;              	
                default:
                	// Any action type outside the five cases ends here, so callers get an
                	// exception with a translated message rather than a silent no-op.
                	throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
		}
	}
	
	@Override
	public void doAutoBinding(IEntityElement entityElement, String property, String indexOfSelected) throws Exception {
		// The control must implement IBindingSupport as well as IComboBox, or this cast throws
		// ClassCastException.
		final IBindingSupport bindingSupport = (IBindingSupport)_control; 
		final ComboBoxManager manager = getControl().getManager(); 
		
		// A null property adds no value binding; the same holds for indexOfSelected, so both,
		// either or neither binding may be added.
		if (property != null)
		{
			String mapping;
			
			// The value property is bound to the selected object list in multi-choice mode and to
			// the single selected value otherwise; refresh reads the bindings back by these same
			// two names.
			if (manager.isMultiChoice())
				mapping = "SelectedObjectList";
			else
				mapping = "SelectedValue";
			
			final Binding binding = new Binding(entityElement, _control, property, mapping);
			
			bindingSupport.addBinding(binding);
		}
		
		if (indexOfSelected != null)
		{
			// The second binding ties the selected row object itself, not its value, to the
			// indexOfSelected property.
			final Binding binding = new Binding(entityElement, _control, indexOfSelected, "SelectedObject");
			
			bindingSupport.addBinding(binding);
		}
	}

	@Override
	public EntityData getComponentData() throws LibraryException
	{
		// When the control is null, the result is returned empty, with no fields set.
		EntityData result = new EntityData();
		
		//ListProperties
		Entity entity = EntityType.ListProperties.getEntity();		
		final EntityField field = new EntityField(entity, "DataSource");		

		IComboBox control = getControl();
		
		if (control != null)
		{
			ComboBoxManager manager = control.getManager();
			IDataSource dataSource = manager.getDataSource();
			
			// The data source, the selected rows and the selected object list go under the same
			// field names that setDataSource reads back.
			result.setValue(field, dataSource);
			
			final EntityField selectedRowsField = new EntityField(entity, "SelectedRows");
			List<DataRow> selectedItems = manager.getSelectedItems();
			result.setValue(selectedRowsField, selectedItems);
			
			EntityField selectedObjectListEntityField = new EntityField(EntityType.ElementSelection.getEntity(), "SelectedList");
			result.setValue(selectedObjectListEntityField, manager.getSelectedObjectList());
		}
		
		return result;
	}
	
    @Override
    public Object getObject()
    {
    	// Returns the control field itself; setObject is the only place here that assigns it.
    	return _control;
    }
	
	@Override
    public void setObject(Object object)
    {
    	// Passing anything that is not an IComboBox throws ClassCastException.
    	_control = (IComboBox)object;
    }
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception 
	{
		IComboBox control = getControl();
		ComboBoxManager manager = control.getManager();

		// The base initialization runs before any listener is registered.
		initialize();
		
		//subskrybujemy

		control.setOnRefresh(new OnRefresh() {
			
			@Override
			public void refresh() throws Exception {
				// A control refresh is forwarded to the component first. The custom extension then
				// gets afterAction with the data saved by the last refresh action, which is null
				// if no Refresh action has run yet.
				passActionToComponent(ObservableActionType.Refresh); 
				
				IComponentCustomExtension componentCustomExtension = getComponent().getComponentCustomExtension();
				if(componentCustomExtension != null)
					componentCustomExtension.afterAction(_refreshData, ObservableActionType.Refresh.getValue());
			}
		});
		control.addOnSelectedChanged(new OnSelectedChanged() {
			
			@Override
			public void selectedChanged() throws Exception {				
				// One selection change is reported as two actions, ValueChanged then Selected, in
				// that order.
				passActionToComponent(ObservableActionType.ValueChanged); 
				passActionToComponent(ObservableActionType.Selected);
			}
		});				
		
		control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
			
			@Override
			public void afterDataSourceLoaded() throws Exception {
				afterControlDataSourceLoaded();
			}
		});
		
		control.setOnApplyFilter(new OnApplyFilter() {

			@Override
			public void applyFilter() throws Exception {
				passActionToComponent(ObservableActionType.ApplyClick);
			}
		});
		
		// The quick search threshold comes from the properties passed to the constructor.
		manager.setMinItemsCount(_controlProperties.getMinItemCountForQuickSearchDisplay());
		manager.setActionButtonItemClicked(new OnItemClicked() {
			
			@Override
			public void itemClicked(int position) throws Exception {
				passActionToComponent(ObservableActionType.ActionButtonClick);				
			}
		});
		
		control.setOnControlValidation(new OnControlValidation() {
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithmId, String propertyName, Object propertyValue) throws Exception
			{
				// Both validation overloads pass the call to the base component validation; the
				// overload taking an id runs the given validation algorithm.
				PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName, propertyValue);
				return controlPropertyValidation;
			}
			
			@Override
			public PropertyValidation validateControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception
			{
				PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, propertyValue);
				return controlPropertyValidation;
			}
			
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception
			{
				// Rule validation gives no result here: both overloads return null, and
				// evaluateRule also returns null.
				PropertyValidation controlPropertyValidation = null;
				return controlPropertyValidation;
			}
			
			@Override
			public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue) throws Exception
			{
				PropertyValidation controlPropertyValidation = null;
				return controlPropertyValidation;
			}

			@Override
			public String evaluateRule(String propertyValue) throws Exception
			{
				return null;
			}
			
		});

		control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
			
			@Override
			public void windowVisibilityChanged(boolean value) throws Exception
			{
				// Only the change to visible triggers a check; hiding the window does nothing.
				if (value)
					checkRefreshManager();
			}
		});
		
		// Stays -1 when there is no component or no container, and is then passed as is to
		// getColumnsData.
		int containerBaseViewId = -1;
		
		final IComponent component = getComponent();
		
		if (component != null)
		{
	        final IContainer container = component.getContainer();
	        if(container != null)
	        	containerBaseViewId = container.getContainerBaseViewId();
		}
        
        ColumnsData columnsData = null;
        
        // Column layouts are loaded only when the properties are of the column-aware type;
        // otherwise columnsData stays null and no layout id, sort or filter is used.
        if (_properties instanceof ComponentColumnProperties)
        {
        	final ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties)_properties;
        	columnsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);
        	if (columnsData != null)
        	{
        		if (_onAddComponentColumnCollection != null)
        		{
        			// Columns the user has no permission to see are removed before the collection
        			// reaches the manager, so the control never shows them.
        			_onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
        		}
        		
        		manager.addColumnCollection(columnsData);
        		
        		if (formulaColumnManager == null)
        			formulaColumnManager = new FormulaColumnManager();
        		
        		Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();
        		// The formula list is cleared before it is refilled, so a second initialize does
        		// not add the same formula columns twice.
        		formulaColumnManager.clearFormulaColumnList();
        		
        		for (IColumnInfo columnData : columnInfoList)
        		{
        			ColumnAttributes columnAttributes = columnData.getColumnAttributes();
        			if (columnAttributes != null)
        			{
        				// Only columns whose attributes include a formula entry are registered;
        				// columns with null attributes are skipped.
        				if(columnAttributes.getAttribute(ColumnAttributeType.ColumnFormula.getValue()) != null)
        					formulaColumnManager.addFormulaColumns(columnData);
        			}
        		}
        	}
        }
        
        Integer componentColumnLayoutDefinitionId = null;
        List<SortSpecification> sortSpecification = null;
        List<FilterSpecification> filterSpecification = null;
        
        if (columnsData != null)
        {
        	componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();
        	sortSpecification = columnsData.getSortSpecification();
        	filterSpecification = columnsData.getFilterSpecification();
        }
        
        if (sortSpecification == null)
        	sortSpecification = new ArrayList<SortSpecification>();
        
        // The default sort is ascending on the display value column and is appended after any
        // layout sort, so the layout's own sort comes first in the list.
        if(control.isDefaultSortEnabled())
		{
			String defaultSortColumnMapping = control.getManager().getDisplayValueMapping();
			if(defaultSortColumnMapping != null)
			{
				ElementDescription elementDescription = new ElementDescription(defaultSortColumnMapping);
				SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
				sortSpecification.add(defaultSortSpecification);
			}
		}
        
        // A null data source leaves the manager's current data source as it is.
        IDataSource dataSource = createDataSource(componentColumnLayoutDefinitionId, sortSpecification, filterSpecification);
        
        if (dataSource != null)
        	manager.setDataSource(dataSource);
        
        setLayoutProperties(controlContainer, layoutData);
        
        if (component != null)
        {
        	final IEntityElement entityToAutoBind = component.getEntityToAutoBind();
        	
        	// Auto binding runs last, after the data source and layout are in place, and only when
        	// the component names an entity to bind to.
        	if (entityToAutoBind != null)
    			ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);

        }
	}
	
	@Override
	public boolean isInvokingAfterActionExtensionDisabled(int actionId) 
	{
		final boolean result;
		// For Refresh, the base afterAction extension is skipped exactly when the manager
		// refreshes in the background; every other action falls back to the base rule.
		if (actionId == ObservableActionType.Refresh.getValue())
			result = ((IComboBox)_control).getManager().isRefreshInBackground();  
		else
			result = super.isInvokingAfterActionExtensionDisabled(actionId);
		return result;
	}
	
	/**
     * Zwraca kontrolkę obsługiwaną przez mediator.
     * @return Obiekt typu {@link IComboBox}
     */
    protected IComboBox getControl()
    {
    	return (IComboBox)_control;
    }
    
	private void afterControlDataSourceLoaded() throws Exception
	{
		// Rules run before formula columns, which run before the permission check, so formulas see
		// rule-adjusted data and the check sees the final rows.
		IComboBox control = getControl();
		ComboBoxManager manager = control.getManager();
		
		IDataSource dataSource = manager.getDataSource();
		
		RuleApplier.ApplyRuleOnDataSourceWithContextEntity(dataSource, this);

		// Created here too, for the case where initialize found no column data and so never built
		// the manager.
		if(formulaColumnManager == null)
			formulaColumnManager = new FormulaColumnManager();
		
		formulaColumnManager.evaluateRule(dataSource);
		
		// Setting the IgnoreDataSourceExtension attribute to true turns off the permission check
		// on loaded data.
		if(!manager.isDatasourceExtensionIgnored())
			EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(dataSource);
	}
	
	
	@Override
	public void setObjectProperty(int nodeType, String propertyValue) throws Exception
	{
		final Attribute attribute = Attribute.getType(nodeType);
		
		// Attributes common to all controls are tried first; only the ones that call leaves
		// unhandled reach the combo box switch.
		if (!setControlProperty(attribute, propertyValue))
		{
			boolean handled = true;

			IComboBox control = getControl();
			ComboBoxManager manager = control.getManager();
			
			// A null value skips the switch but leaves handled true, so a null value for any
			// attribute is silently ignored instead of raising the unsupported-attribute
			// exception.
			if (propertyValue != null)
			{
				switch (attribute)
				{
					case ValueMember: 					manager.setValueMapping(propertyValue);
														break;
					case DisplayMember: 				manager.setColumnMapping(propertyValue);
														break;
					// Prompt falls through to LabelText, so both attributes set the same label.
					case Prompt: 						
					case LabelText: 					control.setLabelText(propertyValue);
														break;
					case IsRequired: 					control.setRequired(BooleanTools.getBooleanValue(propertyValue));
														break;
					case IsDialogMode: 					control.setDialogMode(BooleanTools.getBooleanValue(propertyValue));
														break;
					case ExtraItems: 					manager.setExtraItems(propertyValue);
														break;
					// Numeric attributes go through Integer.parseInt, so a non-numeric value
					// throws NumberFormatException.
					case SelectedValue: 				manager.setSelectedValue(Integer.parseInt(propertyValue));
														break;
					case HideValidation: 				control.setHideValidation(BooleanTools.getBooleanValue(propertyValue));
														break;
					case AddContextText: 				manager.setAddContextText(BooleanTools.getBooleanValue(propertyValue));
														break;
					case ContextText: 					manager.setContextText(propertyValue);
														break;
					case SelectFirstIfOnlyOne:			manager.setSelectFirstItemIfOnlyOne(BooleanTools.getBooleanValue(propertyValue));
														break;
					case SelectFirstAlways:				manager.setSelectedFirstAlways(BooleanTools.getBooleanValue(propertyValue));
														break;
					case ComboBoxBackgroundStyle:		ComboBoxStyle backgroundStyle = ComboBoxStyle.getType(Integer.parseInt(propertyValue));
														control.setBackgroundStyle(backgroundStyle);
														break;
					case HorizontalGravity: 
					{
						// The vertical bits of the current gravity are kept and OR-ed with the new
						// value. For example, TOP|LEFT is 0x33 and masks to 0x30, and setting 1
						// (CENTER_HORIZONTAL) gives 0x31, which is TOP|CENTER_HORIZONTAL.
						int verticalGravity = (control.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
						
						control.setGravity(Integer.parseInt(propertyValue) | verticalGravity);
						
						break;
					}
					case VerticalGravity:
					{
						// The mirror case keeps the horizontal bits: TOP|LEFT (0x33) masked with
						// 0x07 keeps 0x03, and setting 0x50 (BOTTOM) gives 0x53, which is
						// BOTTOM|LEFT.
						int horizontalGravity = (control.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
						
						control.setGravity(Integer.parseInt(propertyValue) | horizontalGravity);

                        break;
					} 
					case ViewGone: control.setVisible(BooleanTools.getBooleanValue(propertyValue));
								   break;
					case Preview:						
						manager.setReadOnly(BooleanTools.getBooleanValue(propertyValue));
						break;
					case MultiChoiceMode:
						 manager.setMultiChoiceMode(BooleanTools.getBooleanValue(propertyValue));
						 break;
					case ShowChoiceInDialog:
						manager.setChoiceInDialog(BooleanTools.getBooleanValue(propertyValue));
						break;
					case BacklightSelector: manager.setBacklightSelector(BooleanTools.getBooleanValue(propertyValue));
											break;
					case EnableClear: control.setEnableClear(BooleanTools.getBooleanValue(propertyValue));
									  break;
					case DisableControlExtensionPadding: 
						IControlExtension extension = control.getControlExtension();
						// Does nothing when the control has no extension.
						if(extension != null)
							extension.setDisableControlExtensionPadding(BooleanTools.getBooleanValue(propertyValue));
					break;
					case DefaultSortEnabled: control.setDefaultSortEnabled(BooleanTools.getBooleanValue(propertyValue));
											 break;
					case ListStyle: final Integer listStyle = Integer.parseInt(propertyValue);
									manager.setListStyle(listStyle);
									break;						
					case IgnoreDataSourceExtension:
						final boolean ignoreDataSourceExtension = BooleanTools.getBooleanValue(propertyValue);
						
						manager.setDatasourceExtensionIgnored(ignoreDataSourceExtension);
						
						break;
					case HideBottomDivider:
						control.setHideBottomDivider(BooleanTools.getBooleanValue(propertyValue));
						break;
					case HideSortFilterMenu:
						manager.hideSortFilterOptions(BooleanTools.getBooleanValue(propertyValue));
						break;
					case RightSideRowDrawableMapping:
						// This attribute sets both the right-side drawable mapping and the row
						// style mapping to the same value; a later RowStyleMapping attribute
						// overrides the second.
						manager.setRightSideRowDrawableMapping(propertyValue);
						manager.setRowStyleMapping(propertyValue);
						break;
					case RowStyleMapping:
						manager.setRowStyleMapping(propertyValue);
						break;
					case ShowAlwaysLabelTextInComboBox:
						final boolean showAlwaysLabelTextInComboBox = BooleanTools.getBooleanValue(propertyValue);
						manager.setShowAlwaysLabelTextInComboBox(showAlwaysLabelTextInComboBox);
						break;
					case SelectRowAfterRefresh:
						final boolean selectRowAfterRefresh = BooleanTools.getBooleanValue(propertyValue);
						manager.setSelectRowAfterRefresh(selectRowAfterRefresh);
						break;
					case ColumnLayoutColumnMapping:
						manager.setColumnLayoutColumnMapping(propertyValue);
						break;
					case MultirowListButtonEnabled:
						manager.showActionButton(BooleanTools.getBooleanValue(propertyValue));
						break;
					case MultirowListButtonIcon:
						manager.setActionButtonBinaryDataId(Integer.parseInt(propertyValue));
						break;
					case MethodOfSelection:
						manager.setMethodOfSelection(Integer.parseInt(propertyValue));
						break;
					case GroupingLevelMapping:
						manager.setGroupingLevelMapping(propertyValue);
						break;
					case AutomaticFocusOnWindowWithQuickSearch:
						final boolean isAutomaticFocusDisabled = BooleanTools.getBooleanValue(propertyValue);
						// The parsed value is passed to setAutomaticFocusDisabled unchanged, so
						// true disables the automatic focus.
						manager.setAutomaticFocusDisabled(isAutomaticFocusDisabled);
						break;
					case MultichoiceGroupingMapping:
						manager.setMultichoiceGroupingMapping(propertyValue);
						break;
					default: handled = false;
				}
			}
			
			// An attribute that neither setControlProperty nor the switch handles raises an
			// exception with a translated message.
			if (!handled)
				throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
		}
	}
	
	/**
	 * Sprawdza czy należy zaktualizować komponent w RefreshManagerze.
	 * @throws Exception 
	 */
	private void checkRefreshManager() throws Exception
	{
		if (!_disableRefreshManager)
		{
			final IComponent component = getComponent();
			IComboBox control = getControl();
			ComboBoxManager manager = control.getManager();
			
	        // The RefreshManager decides whether this component is stale. If it is, the manager
	        // reloads with its previous context data rather than new input.
	        if (RefreshManager.getInstance().componentNeedsReload(component))
	        {
	            manager.refreshWithOldContextData();
	            
	            IComponentCustomExtension componentCustomExtension = component.getComponentCustomExtension();
				if(componentCustomExtension != null)
	            	componentCustomExtension.afterAction(null, ActionType.Refresh.getValue());
	            
	            // The component's mediator is told that the refresh came from the RefreshManager,
	            // after the reload and the extension call.
	            component.getComponentObjectMediator().passRefreshManagerRefreshAction();
	        }
		}
	}
	
	private void refresh(EntityData entityData, IComboBox control) throws Exception
	{
		ComboBoxManager manager = control.getManager();
		
		// Saved before the refresh starts, so the OnRefresh listener sees this call's data.
		_refreshData = entityData;
		
		Entity elementSelectionEntity = EntityType.ElementSelection.getEntity();
		final EntityField elementSelectionEntityField = new EntityField(elementSelectionEntity, "SelectedList");
		List<Integer> valueCollection = new ArrayList<Integer>(); 
		
		
		// Values currently bound to the selection are collected so the refresh can keep them. A
		// single SelectedValue adds one id, and a SelectedObjectList adds each item; for example,
		// bindings of 5 and [7, 9] give [5, 7, 9].
		for(Binding item : manager.getBindingCollection())
		{
			String name = item.getTargetPropertyName();
			
			if(name.equals("SelectedValue"))
			{
				// Bound values must be Integers or Integer lists; any other type throws
				// ClassCastException here.
				Integer idValue = (Integer)item.getSourceBindedValue();	
				
				if(idValue != null)
					valueCollection.add(idValue);
			}
			else if(name.equals("SelectedObjectList")){
			
				ArrayList<Object> idValueList = (ArrayList<Object>)item.getSourceBindedValue();
				if(idValueList != null)
				{
					for(Object listItem : idValueList)
						valueCollection.add((Integer)listItem);
				}
			}
		}
		
		IEntityElement entity = entityData.getFirstEntity();
		
		
		// The first entity becomes the list item fill listener only when it implements
		// OnFillComboBoxListItem and the data has no collection entries.
		if(entity instanceof OnFillComboBoxListItem)
		{
			if(!entityData.getDataCollectionIterator().hasNext())
				manager.setOnFillComboBoxListItem((OnFillComboBoxListItem)entity);
		}
		
		// The collected ids are written under ElementSelection.SelectedList before the data is
		// handed to the manager's refresh.
		entityData.setValue(elementSelectionEntityField, valueCollection);
		
		manager.refresh(entityData);
	}
	
	private void setComponentContextEntity(EntityData data)
	{
		IEntityElement entityElement = data.getFirstEntity();
		
		IComponent component = getComponent();
		// The first entity of the data becomes the component's context entity.
		component.setComponentContextEntity(entityElement);
		
		EntityData contextData = component.getComponentContextData();
		
		// The first call stores this data as the context data; later calls merge into it, so
		// context values build up over calls.
		if (contextData == null)
			component.setComponentContextData(data);
		else
			contextData.merge(data);
	}
	
	private void setDataSource(final EntityData entityData) throws Exception
	{
		Entity entity = EntityType.ListProperties.getEntity();

		final EntityField dataSourceField = new EntityField(entity, "DataSource");
		final EntityField selectedRowsField = new EntityField(entity, "SelectedRows");

		Object selectedRows = entityData.getValue(selectedRowsField);
		Iterator<DataRow> dataRowIterator = null;
		
		// Selected rows take priority over the DataSource field; the full data source is used only
		// when the SelectedRows field is null.
		if (selectedRows != null)
		{
			dataRowIterator = ((List<DataRow>)selectedRows).iterator();
		}
		else
		{
			// If neither field yields rows, the iterator stays null and the method changes
			// nothing.
			IDataSource dataSource = (IDataSource)entityData.getValue(dataSourceField);
			
			if (dataSource != null)
			{
				DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
				
				if (dataRowCollection != null)
				{
					dataRowIterator = dataRowCollection.fullIterator();
				}				
			}
		}
		
		if (dataRowIterator != null)
		{
			ComboBoxManager manager = getControl().getManager();
			// The manager must already hold a data source, since its items are read without a null
			// check.
			IDataSource dataSource = manager.getDataSource();
			IData items = dataSource.getItems();
			
			if (items == null)
			{
				DataTable table = new DataTable();
				
				items = new Data(table);
				
				dataSource.setItems(items);
			}
			else
			{
				// Existing rows are cleared, but columns are kept until the first incoming row
				// replaces them.
				items.getData().getRows().clear();
			}
			
			DataTable data = items.getData();
			
			boolean columnsLoaded = false;
			
			while(dataRowIterator.hasNext())
			{
				DataRow dataRow = dataRowIterator.next();
				
				// Columns are reloaded once, from the table of the first row, so every row is
				// assumed to share that layout; with no rows, the old columns stay and the table
				// is left empty.
				if(!columnsLoaded)
				{
					columnsLoaded = true;
					data.getColumns().clear();
					data.loadColumns(dataRow.getTable().getColumns());
				}
				
				// Each row is loaded as a content copy, not as the source row object.
				data.loadDataRow(dataRow.getContentCopy());
			}
			
			ArrayList<Object> initialSelectedValue = manager.getInitialSelectedValue();
			
			// Any initial selection held by the manager is applied again to the newly loaded rows.
			if(initialSelectedValue != null && !initialSelectedValue.isEmpty())
				manager.setSelectedObjectList(initialSelectedValue);
			
			if(getControl().isDefaultSortEnabled())
			{
				String defaultSortColumnMapping = getControl().getManager().getDisplayValueMapping();
				if(defaultSortColumnMapping != null)
				{
					LinkedHashMap<String, Pair<ColumnType,SortDirection>> sortMap = new LinkedHashMap<String, Pair<ColumnType,SortDirection>>();
					// The sort uses ColumnType.Unknown and ascending order on the display value
					// column, the same default that initialize adds to the sort specification.
					sortMap.put(defaultSortColumnMapping, Pair.create(ColumnType.Unknown, SortDirection.Ascending));
					data.sortData(sortMap);
				}
			}
			
			// The data source is told its content changed before the after-load and refresh
			// notifications are raised on the control.
			dataSource.contentChanged();
			
			getControl().invokeAfterDataSourceLoaded();
			//refresh
			getControl().invokeRefresh();
		}
	}
	
	public void setDisableRefreshManager(boolean disableRefreshManager)
	{
		// Takes effect at the next visibility change, when checkRefreshManager reads the flag.
		_disableRefreshManager = disableRefreshManager; 
	}
}
