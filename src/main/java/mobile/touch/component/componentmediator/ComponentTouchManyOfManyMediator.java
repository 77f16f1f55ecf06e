/*
 * Connects a TouchManyOfMany list control to the component framework, so that control events
 * become component actions and component actions and attributes reach the control. The control
 * object comes in through setObject and is kept in the inherited _control field; every other
 * method casts that field back, so setObject must run first. The initialize method attaches the
 * click, data-loaded, selection and validation listeners, then sets the data source and the
 * layout. A SetDataSource action copies rows into the control's existing data source, optionally
 * sorts them, and then notifies the control.
 */
package mobile.touch.component.componentmediator;

import android.util.Pair;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnType;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.SortDirection;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.controls.TouchManyOfMany;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

public class ComponentTouchManyOfManyMediator
        extends NeoNComponentObjectMediator {

    @Override
    public void doAction(Action action, EntityData data)
            throws Exception {

    	TouchManyOfMany control = this.getControl();
    	
        // The framework's common handler gets the first chance; the switch below runs only when it
        // reports the action as unhandled.
        if (this.doCommonAction(action, data) == false) {
            switch (ActionType.getType(action.getActionTypeId())){
	        	case Click:
	                control.performClick();
	                break;
                case Refresh:
                    control.refresh(data);
                    break;
                case SetAttribute:
                    control.setAttribute(data);
                    break;
                case SetDataSource:
                    // The control's data source object is not replaced; rows are copied into it by
                    // the private setDataSource below.
                    this.setDataSource(data);
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    this.calculateDefaultValue();
                    break;
                default:
                    // Any action type that neither the common handler nor the cases above handle
                    // ends here as a translated error.
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
         }
    }

    @Override
    public EntityData getComponentData()
            throws LibraryException{
        // The result uses the same two ListProperties field names that setDataSource reads, so
        // this data can be passed back through a SetDataSource action.
        EntityData result = new EntityData();

        Entity entity = EntityType.ListProperties.getEntity();
        EntityField field = new EntityField(entity, "DataSource");

        ComboBoxManager manager = this.getControl().getManager();
        result.setValue(field, manager.getDataSource());

        field = new EntityField(entity, "SelectedRows");
        // When this value is not null, setDataSource uses it in place of the DataSource field, so
        // passing this result back reloads only the selected items.
        result.setValue(field, manager.getSelectedItems());

        return result;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
            throws Exception {

        final TouchManyOfMany control =  this.getControl();

        // The base initialization runs before any listener is attached.
        this.initialize();
        
        control.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                try {
                    // The control is disabled while the click action runs so that repeated taps
                    // cannot start it again; the finally block re-enables it even after a failure,
                    // and the failure is reported instead of leaving the UI callback.
                    control.setEnabled(false);
                    passActionToComponent(ObservableActionType.Click);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                } finally {
                    control.setEnabled(true);
                }
            }
        });
        
        control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded(){
            @Override
            public void afterDataSourceLoaded() throws Exception{
                afterControlDataSourceLoaded();
            }
        });

        control.addOnSelectedChanged(new OnSelectedChanged() {
            @Override
            public void selectedChanged() throws Exception {
                // One selection change is reported as two actions, ValueChanged first and Selected
                // second.
                passActionToComponent(ObservableActionType.ValueChanged);
                passActionToComponent(ObservableActionType.Selected);
            }
        });

        control.setOnControlValidation(new OnControlValidation() {
            @Override
            public String evaluateRule(String propertyValue) throws Exception{
                // Each validation callback passes its arguments on to the matching inherited
                // validation method. The overloads differ by whether an algorithm id or a rule id
                // is given.
                return evaluateRules(propertyValue);
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithmId, String propertyName, Object propertyValue)
                    throws Exception {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName, propertyValue);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName, Object propertyValue)
                    throws Exception {
                PropertyValidation Result = validateComponent(control, propertyName, propertyValue);
                return Result;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception{
                PropertyValidation controlPropertyValidation = validateComponentRule(control, propertyName, propertyValue);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue) throws Exception{
                PropertyValidation controlPropertyValidation = validateComponentWithRule(control, validationRuleId, propertyName, propertyValue);
                return controlPropertyValidation;
            }
        });

        // When createDataSource returns null, the control keeps whatever data source it already
        // had.
        IDataSource dataSource = this.createDataSource();
        if (dataSource != null) {
            control.setDataSource(dataSource);
        }

        // Layout properties are applied last, after the listeners and the data source are in
        // place.
        this.setLayoutProperties(controlContainer, layoutData);
    }
    
    @Override
    public void setObject(Object value) {
        // The cast throws ClassCastException for any object that is not a TouchManyOfMany.
        this._control = (TouchManyOfMany)value;
    }
    
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception {
    	
        Attribute attribute = Attribute.getType(attributeId);

        // Attributes that every control shares are handled by setControlProperty; only when it
        // returns false does the control-specific switch run.
        if (!this.setControlProperty(attribute, value)) {

            boolean handled = true;
            TouchManyOfMany control = this.getControl();

            // A null value skips the switch with handled still true, so a null value never throws,
            // whatever the attribute.
            if (value != null) {
                switch (attribute) {

                    case TextValue:
                        control.setLabelText(value);
                        break;
                    case DisplayMember:
                        control.setColumnMapping(value);
                        break;
                    case ValueMember:
                        control.setValueMapping(value);
                        break;
                    // SelectedItemsCount is accepted and ignored, so it does not reach the
                    // unsupported-attribute error.
                    case SelectedItemsCount:
                        break;
                    case DefaultSortEnabled:
                        control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
                        break;
                    default:
                        handled = false;
                        break;
                }
            }
            if (!handled) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    @Override
    protected void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception {
        // The control must implement IBindingSupport, or this cast throws.
        IBindingSupport bindingSupport = (IBindingSupport) _control;
        ComboBoxManager manager = getControl().getManager();

        if (property != null) {
            // The main property binds to a different control property depending on mode. A
            // multi-choice control binds the entity property to SelectedObjectList, and a
            // single-choice control binds it to SelectedValue.
            String mapping = manager.isMultiChoice() ? "SelectedObjectList" : "SelectedValue";
            Binding binding = new Binding(entity, _control, property, mapping);

            bindingSupport.addBinding(binding);
        }

        if (secondProperty != null) {
            // The second property is bound to SelectedObject in both modes.
            Binding binding = new Binding(entity, _control, secondProperty, "SelectedObject");

            bindingSupport.addBinding(binding);
        }
        
        // A many-of-many attribute value entity is also given to the control directly, in addition
        // to the bindings.
        if (entity instanceof AttributeManyOfManyValue) {
        	this.getControl().setAttribute((AttributeManyOfManyValue) entity);
        }
    }
    
    private void afterControlDataSourceLoaded()
            throws Exception{
        IComboBox control = this.getControl();
        ComboBoxManager manager = control.getManager();
        IDataSource dataSource = manager.getDataSource();
        // Rules are applied to the data source that was just loaded, with this mediator passed as
        // the component context.
        RuleApplier.ApplyRuleOnDataSource(dataSource, this);
    }

    private TouchManyOfMany getControl() {
        return (TouchManyOfMany) this._control;
    }
    
	private void setDataSource(EntityData entityData)
            throws Exception{

        Entity entity = EntityType.ListProperties.getEntity();
        EntityField dataSourceField = new EntityField(entity, "DataSource");
        EntityField selectedRowsField = new EntityField(entity, "SelectedRows");

        Iterator<DataRow> dataRowIterator = null;

        // SelectedRows takes precedence. When it is non-null, the DataSource field is ignored even
        // if it is set, and the list must hold DataRow objects.
        Object selectedRows = entityData.getValue(selectedRowsField);

        if (selectedRows != null) {
            dataRowIterator = ((List<DataRow>)selectedRows).iterator();
        }
        else {
            IDataSource dataSource = (IDataSource) entityData.getValue(dataSourceField);

            if (dataSource != null) {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

                if (dataRowCollection != null) {
                    dataRowIterator = dataRowCollection.fullIterator();
                }
            }
        }

        // When neither field yields rows, nothing below runs: the items, the sort and the refresh
        // all stay as they were.
        if (dataRowIterator != null) {
            ComboBoxManager manager = this.getControl().getManager();
            // The control's manager must already hold a data source, because getItems is called on
            // it without a null check.
            IDataSource dataSource = manager.getDataSource();

            IData items = dataSource.getItems();
            // Existing items are reused with their rows cleared, so the same IData stays attached
            // to the data source; a new table is created only when there are no items yet.
            if (items == null) {
                DataTable table = new DataTable();
                items = new Data(table);

                dataSource.setItems(items);
            } else {
                items.getData().getRows().clear();
            }

            DataTable data = items.getData();
            boolean columnsLoaded = false;

            while (dataRowIterator.hasNext()) {
                DataRow dataRow = dataRowIterator.next();

                // Columns are rebuilt once, from the first row's table. For an empty iterator the
                // rows have already been cleared, but the old columns remain.
                if (!columnsLoaded) {
                    columnsLoaded = true;

                    data.getColumns().clear();
                    data.loadColumns(dataRow.getTable().getColumns());
                }
                // Each row is added as a copy of its content, so the source row is not shared with
                // the control's table.
                data.loadDataRow(dataRow.getContentCopy());
            }
            
            // Default sorting orders rows ascending by the display mapping column with
            // ColumnType.Unknown. Sorting is skipped when no display mapping is set.
            if (this.getControl().isDefaultSortEnabled()){
                String defaultSortColumnMapping = this.getControl().getManager().getDisplayValueMapping();

                if (defaultSortColumnMapping != null) {
                    LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                    sortMap.put(defaultSortColumnMapping, Pair.create(ColumnType.Unknown, SortDirection.Ascending));
                    data.sortData(sortMap);
                }
            }

            // The data source is marked changed before the after-load event and the refresh are
            // invoked, so both of them see the new rows.
            dataSource.contentChanged();

            this.getControl().invokeAfterDataSourceLoaded();
            this.getControl().invokeRefresh();
        }
    }
}
