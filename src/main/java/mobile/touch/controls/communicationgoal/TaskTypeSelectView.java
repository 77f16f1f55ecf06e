/*
 * Shows a vertical list of choices from a data source, with a two-option segmented switch panel
 * beneath it, and keeps the chosen row as the data source's single selected item. setColumnMapping
 * and setValueMapping must be called before setDataSource, which builds the adapter that feeds the
 * list and sends clicks to handleChoice. refresh reloads the data source with entity context,
 * selects a lone row automatically, decides whether the switch panel shows, and restores a
 * selected value from a SelectedValue binding, the last selection or an initial value. The
 * setSelection and handleChoice paths end in updateControl, which syncs the data source selection,
 * raises SelectedValue and SelectedText property changes, notifies listeners and reruns
 * validation.
 */
package mobile.touch.controls.communicationgoal;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBoxAdapter;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.list.ListView;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.service.NeonBinaryService;

/**
 * Vertical panel holding the list and the switch panel; label, notification, dialog mode, required
 * state and shown validation are all delegated to the ControlExtension built in each constructor.
 */
public class TaskTypeSelectView
       extends Panel
       implements IValidationInfoSupport,
                  IControlExtensionSupport,
                  IColumnsComponent
{
    /**
     * Column name handed to ComboBoxAdapter as its image mapping, together with
     * _binaryDataProvider.
     */
    private static final String ImageIdMapping = "ImageId";
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * Ids of the two segmented buttons; createButtons encodes them with their translated labels as
     * id,label pairs separated by semicolons and checks OneTaskId by default.
     */
    private static final Integer MultiTaskId = 2; 
    private static final Integer OneTaskId = 1;
    private static final int SwitchPanelBackgroundColor = CustomColor.TASK_TYPE_SELECT_VIEW_SWITCH_PANEL_BACKGROUND_COLOR; 
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    
    /**
     * Shared by every instance and emptied with setLength(0) before each use in createButtons.
     */
    private static final StringBuilder _builder = new StringBuilder();    
    private static final String _cControlRequirementErrorMessage =  
            Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String _multiTask = Dictionary.getInstance().translate("ee6d0b21-d5c1-4f38-af25-1e663b7ad8ad", "Wielokrotna", ContextType.UserMessage); 
    private static final String _oneTask = Dictionary.getInstance().translate("092cd0ca-826e-478e-bf2a-e691c5326d10", "Pojedyncza", ContextType.UserMessage);
    private final IBinaryService _binaryDataProvider = new NeonBinaryService();
   
    private ComboBoxAdapter _adapter;
    private SegmentedControl _buttons;
    private Panel _buttonsPanel;
    private String _columnMapping;
    
    private boolean _contextTextEnabled;
    private IDataSource _dataSource;
    private boolean _enableConfirmation;
    private String _extraItems;      
    private boolean _forceHideSwitchButtons;
    /**
     * Value given to setSelectedValue before any data source exists; refresh applies it only when
     * neither a SelectedValue binding nor _selectedValue supplies one, and setSelection clears it
     * when a position below zero is set.
     */
    private Integer _initialSelectedValue;    
    private ListView _listView;
    /**
     * Index into the data source rows, or -1 for no choice; with context text enabled, the last
     * adapter position is the extra item and is not read as a data row.
     */
    private int _selectedItemPosition;
    private String _selectedText;
    private Object _selectedValue;    
    private String _valueMapping;
    
    private final String _controlValidationName =  
        Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
    private final DividerDrawable _dividerDrawable = new DividerDrawable();
    
    private OnAfterDataSourceLoaded _afterDataSourceLoaded = null;
    /**
     * Null until setHardRequired runs; once non-null, setRequired ignores its calls, and when true
     * getValidationInfo checks only that a row is selected.
     */
    private Boolean _hardRequired = null;
    private boolean _isDatasourceExtensionIgnored = false;
    private boolean _isRefreshed = false;
    /**
     * Set only while refresh runs; while true, getValidationInfo skips the binding branch.
     */
    private boolean _isRefreshing = false;
    private List<OnSelectedChanged> _onSelectedChangedCollection = null;
    
    private OnRefresh _refresh = null;
    private final ControlExtension _controlExtension;
    
    private final AdapterView.OnItemClickListener _itemClick = new AdapterView.OnItemClickListener()
    {
    	@Override
    	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    	{
    		try
    		{
    			// Clicks always update the selection; listeners added through addOnSelectedChanged
    			// are told afterwards.
    			handleChoice((Panel) view, position);
    		}
    		catch (Exception ex)
    		{
    			ExceptionHandler.handleException(ex);
    		}
    	}
    };
    
    
    /**
     * The extension must exist before initialize, which sets dialog mode on it.
     */
    public TaskTypeSelectView(Context context)
    {
        super(context);
        
        _controlExtension = new ControlExtension(context, this);
        
        initialize(context);
    }

    public TaskTypeSelectView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        _controlExtension = new ControlExtension(context, this);
        
        initialize(context);
    }
    
    /**
     * Null is ignored and duplicates are kept, so a listener added twice is notified twice; the
     * list is created on the first add.
     */
    public void addOnSelectedChanged(OnSelectedChanged onSelectedChanged)
    {
    	if (onSelectedChanged != null)
    	{
    		if (_onSelectedChangedCollection == null)
    		{
    			_onSelectedChangedCollection = new ArrayList<OnSelectedChanged>();
    		}
    	
    		_onSelectedChangedCollection.add(onSelectedChanged);
    	}	
    }

    @Override
    public void afterLostFocus()
    {
    }
    
    public String getColumnMapping()
    {
        return _columnMapping;
    }
    public void setColumnMapping(String value)
    {
        _columnMapping = value;
    }
    
    @Override
    public IControlExtension getControlExtension()
    {
        return _controlExtension;
    }
    
    @Override
    public String getControlIdentifier()
    {
        // The identifier lives on the inner list view; without it the getter returns an empty
        // string and the setter does nothing.
        return _listView != null? _listView.getControlIdentifier(): "";
    }
    @Override
    public void setControlIdentifier(String id)
    {
        if (_listView != null)
            _listView.setControlIdentifier(id);
    }

    public IDataSource getDataSource()
    {
        return _dataSource;
    }
    /**
     * The field is assigned before the mapping checks, so it stays set even when a
     * LibraryException is thrown for a missing name or value mapping.
     */
    public void setDataSource(IDataSource dataSource)
        throws Exception
    {
        _dataSource = dataSource;
        
        if (_columnMapping == null)
        {
            throw new LibraryException(
                Dictionary.getInstance().translate("49130eb5-7639-4d1b-8ba9-ddbf019e7ec1", "Musisz podać odzworowanie kolumny z nazwą.", ContextType.Error));
        }
        if (_valueMapping == null)
        {
            throw new LibraryException(
                Dictionary.getInstance().translate("42f0d3e8-aae6-49fd-b96b-73d2fa70561b", "Musisz podać odzworowanie kolumny z wartością.", ContextType.Error));
        }
        
        // Mappings go to the data source in value-then-name order together with the extra items
        // string.
        String[] mappings = new String[] { _valueMapping, _columnMapping };
        dataSource.setExtraItems(_extraItems, mappings);
        
        _adapter = new ComboBoxAdapter(getContext(), _dataSource, _columnMapping, _valueMapping, 
                                       ImageIdMapping, _binaryDataProvider,
                                       null, null);
        // With context text enabled the adapter gets an extra item, which updateControl treats as
        // the last position rather than a data row.
        _adapter.setHasExtraItem(_contextTextEnabled);
        _adapter.setEnableConfirmationMode(_enableConfirmation);
        _adapter.setOnItemClickListener(_itemClick);
        _listView.setAdapter(_adapter);
    }
    
    public String getExtraItems()
    {
    	return _extraItems;
    }
    public void setExtraItems(String value)
    {
    	_extraItems = value;
    }   
    
    @Override
    public String getLabelText()
    {
        return _controlExtension.getLabelText();
    }
    
    @Override
    public void setLabelText(String text)
    {
        _controlExtension.setLabelText(text);
    }
    
    @Override
    public String getNotificationInfo()
    {
    	return _controlExtension.getNotificationInfo();
    }
    
    @Override
    public void setNotificationInfo(String notification)
    {
    	_controlExtension.setNotificationInfo(notification);
    }
    
    /**
     * Returns the id of the checked segmented button: 1 or 2 as built in createButtons, or
     * whatever id setItemId last checked.
     */
    public Integer getSelectedButtonId()
    {
        Integer result = _buttons.getSelectedValue();
       
        return result;
    }
    
    /**
     * Reads the selection kept in the data source, so it needs setDataSource to have run.
     */
    @Override
    public List<DataRow> getSelectedItems()
    {
    	return _dataSource.getSelectedItems();
    }    
    
    /**
     * Builds the list in one of two modes; when either applies it is pushed to the control
     * extension and the drawable state refreshed, otherwise an empty list is returned and the
     * shown validation is left as it was.
     */
    @Override
    @NonNull
    public List<PropertyValidation> getValidationInfo()
    	throws Exception
    {
        List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
    	boolean updateValidation = false;
        
        // Hard-required mode: the only check is that at least one row is selected.
        if (_hardRequired != null && _hardRequired == true)    
        {
            PropertyValidation propertyValidation = getControlValidationInfo();
    		
    		if (propertyValidation != null)
    		{
    			propertyValidationList.add(propertyValidation);	
    		}
        	
        	updateValidation = true;
        }
        else if (_bindings != null && _bindings.isEmpty() == false && _isRefreshing == false)
        {	
        	for (Binding binding : _bindings)
        	{
        		if (binding.getValidatedObject() != null)
        		{	
        			String propertyName = binding.getTargetPropertyName();
        			//TODO: nie musi być tutaj per string.
        			boolean isCustomTextProperty = propertyName.compareTo("ContextText") == 0? true : false;
        			
        			if(isCustomTextProperty == _contextTextEnabled)
        			{        			
	        			PropertyValidation propertyValidation = binding.getValidation();
	        			
	        			if (propertyValidation != null)
	        			{
	        				propertyValidationList.add(propertyValidation);
	        			}
        			}
        			else // Dodanie walidacji - zawsze poprawna.
        			{
        				// The non-matching kind gets an entry with a default ValidationInfo, so
        				// its property is still listed and overwrites whatever was shown before.
        				PropertyValidation propertyValidation = new PropertyValidation();
    					propertyValidation.setPropertyName(propertyName);
    					            	    	
    	    	    	ValidationInfo validationInfo = new ValidationInfo();
    	    	    	propertyValidation.addValidationInfo(validationInfo);
        				
        				propertyValidationList.add(propertyValidation);
        			}
        		}
        	}
        	
        	updateValidation = true;
        }
        
        if (updateValidation)
        {
            _controlExtension.setValidationInfoCollection(propertyValidationList);
            refreshDrawableState();
        }

        return propertyValidationList;
    }
      
    @Override
    public IControl getValidationView()
    {
        return _controlExtension.getValidationView();
    }
    @Override
    public void setValidationView(IControl view)
    {
        _controlExtension.setValidationView(view);
    }

    public String getValueMapping()
    {
        return _valueMapping;
    }
    public void setValueMapping(String value)
    {
        _valueMapping = value;
    }
    
    public boolean isDatasourceExtensionIgnored()
    {
    	return _isDatasourceExtensionIgnored;
    }    
    public void setDatasourceExtensionIgnored(boolean isDatasourceExtensionIgnored)
    {
    	_isDatasourceExtensionIgnored = isDatasourceExtensionIgnored;
    }
    
    @Override
    public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }   
    @Override
    public void setDialogMode(boolean mode)
    {
        _controlExtension.setDialogMode(mode);
    }
    
    @Override
    public boolean isHideValidation()
    {
    	return _controlExtension.isHideValidation();
    }    
    @Override
    public void setHideValidation(boolean hide)
    {
    	_controlExtension.setHideValidation(hide);
    }
    
    @Override
    public boolean isRequired()
    {
        return _controlExtension.isRequired(); 
    }
    @Override
    public void setRequired(boolean value)
    {
        // Once setHardRequired has stored a value, later calls here have no effect.
        if (_hardRequired == null)
        {
        	_controlExtension.setRequired(value);
        }
    }
    
    @Override 
    public void onError(Object additionalInfo) 
    { 
    	// An error is answered by simulating a click on the whole panel.
    	performClick();
    }  
    
    /**
     * Without a data source only the refresh callback runs.
     */
    public void refresh(EntityData data)
            throws Exception
    {
        if (_dataSource != null)
        {
        	_isRefreshing = true;
        	
            _dataSource.setContextData(data);
            _dataSource.load();
            
            if (_afterDataSourceLoaded != null)
            {
                _afterDataSourceLoaded.afterDataSourceLoaded();
            }

            DataRowCollection rows = _dataSource.getDataRowCollection();
            int size = rows.size();

            // Exactly one row with nothing yet selected is selected automatically, and listeners
            // are told directly without going through updateControl.
            if (size == 1 && _dataSource.getSelectedItemCount() == 0)
            {
                DataRow row = rows.get(0);
                _dataSource.addSelectedItem(row);
                
                if (_onSelectedChangedCollection != null)
                {
                	for(OnSelectedChanged onSelectedChanged : _onSelectedChangedCollection)
                	{
                		onSelectedChanged.selectedChanged();
                	}
                }
            }
            
            // Both values are cast to Integer; when a value is missing, it does not hide the
            // panel. For example, CanAddNotes 1 and CanAddManyActivities 1 with no forced hide
            // leave the panel visible.
            Integer showNotes = (Integer) data.getEntityValueFromDataCollection("CanAddNotes",                                                                                                                                  
            		                                                                    EntityType.TaskActivity.getEntity());
            Integer canAddManyActivities = (Integer) data.getEntityValueFromDataCollection("CanAddManyActivities" 
            		                                                                                , EntityType.ActivityTypeChoiceList.getEntity());
 	
  			// The switch panel is hidden when CanAddNotes equals 2 or CanAddManyActivities equals
  			// 0, and _forceHideSwitchButtons being set makes this expression true.
  			boolean hide = _forceHideSwitchButtons ||                     
  					       (showNotes != null && showNotes.equals(2)  ||
  					       canAddManyActivities != null && canAddManyActivities.equals(0) );
            
            _buttonsPanel.setVisible(hide == false);
             
            Object value = null;
            
            // If several bindings target SelectedValue, the last one in the list wins.
            if (_bindings != null)
            {
            	for (Binding binding : _bindings)
                {
            		if (binding.getTargetPropertyName().equals("SelectedValue"))
            		{
            			value = binding.getSourceBindedValue();
            		}	
                }
            }
            
            // Fallback order: binding value, then the last value chosen through updateControl,
            // then the value stored before a data source existed.
            if (value == null && _selectedValue != null)
            {
                value = _selectedValue; 
            }
            
            if (value == null && _initialSelectedValue != null)
            {
                value = _initialSelectedValue;
            }
            
            // The value must be an Integer; setSelectedValue goes on through setSelection to
            // updateControl.
            if (value != null)            
            {
                setSelectedValue((Integer) value);
            }    
        }

        // Reset only after setSelectedValue, so validation run inside that call skips the binding
        // branch.
        _isRefreshing = false;
        
        if (_refresh != null)
        {
            _refresh.refresh();
        }
    }
    
    @Override
    public void setEnableValidation(boolean enable)
    {
        _controlExtension.setValidationEnabled(enable);
    }
    
    @Override
    public void setHardRequired(Boolean value)
    {
        _hardRequired = null;
        setRequired(value);
        _hardRequired = value;
    }
    
    /**
     * A non-null id checks that button and shows the panel; null hides it and sets
     * _forceHideSwitchButtons, which later refresh calls also honour.
     */
    public void setItemId(Integer itemId)
    {
    	if (itemId != null)
    	{
    		_buttons.check(itemId);
    	}
    	
    	_forceHideSwitchButtons = itemId == null;
        
    	_buttonsPanel.setVisible(_forceHideSwitchButtons? false: true);    	    	
    }
    
    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded)
    {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }
    
    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation)
    {
    }
    
    public void setOnRefresh(OnRefresh refresh)
    {
        _refresh = refresh;
    }
    
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }
   
    /**
     * The listener is attached to the segmented buttons, so it fires on switch changes, not on
     * list selection.
     */
    public void setOnValueChanged(OnSelectedChanged onSelectedChanged)
    {
        _buttons.addOnSelectedChanged(onSelectedChanged);
    }
    
    /**
     * Overwritten by the next updateControl, which sets the text from the selected row.
     */
    public void setSelectedText(String value)
    {
        _selectedText = value;
    }
    /**
     * With a data source, picks the first row whose value column equals value, a null value
     * matching a null cell. For example, rows with values null, 5, 7 give index 2 for 7 and index
     * 0 for null; no match gives -1. Without a data source, the value is stored for refresh and
     * announced as a SelectedValue change.
     */
    public void setSelectedValue(Integer value)
            throws Exception
    {
        if (_dataSource != null)
        {
            IData data = _dataSource.getItems();

            if (data != null)
            {
                DataRowCollection dataRows = data.getData().getRows();
                int size = dataRows.size();
                int index = -1;

                // The extra item and the data source selection are cleared before the scan, so a
                // miss leaves nothing selected.
                _adapter.setExtraItemChoosed(false);
                _dataSource.clearSelectedItems();
                
                int valueColumnIndex = dataRows.getColumnIndex(_valueMapping); 
                        
                // The loop ends at the first match because index no longer equals -1.
                for (int i = 0; i < size && index == -1; i++)
                {
                    DataRow row = dataRows.get(i);
                    Integer itemValue = row.getValueAsInt(valueColumnIndex);
                    boolean bothNull = itemValue == null && value == null; 
                    boolean isMatch = itemValue != null && value != null && itemValue.equals(value);
                    
                    if (bothNull || isMatch) 
                    {
                        index = i;
                        _dataSource.addSelectedItem(row);
                    }    
                }

                setSelection(index);

                // Validation runs again here after updateControl has already run it.
                getValidationInfo(); 
            }       
        }
        else
        { 
            _initialSelectedValue = value;
            onPropertyChange("SelectedValue", value);
        }
    }
    
    /**
     * Any negative position means no selection and also drops _initialSelectedValue, so a later
     * refresh cannot reapply it.
     */
    public void setSelection(int position)
            throws Exception
    {
        boolean isNothingSelected = position < 0;
        _adapter.setSeletedNothing(isNothingSelected);

        if (isNothingSelected)
        {
            _initialSelectedValue = null;
            _selectedItemPosition = -1;
        }
        else
        { 
            _selectedItemPosition = position;
        }
        
        _listView.setItemChecked(_selectedItemPosition, true);
      
        updateControl();
    }
    
    /**
     * updateControl runs even when the clicked position equals the current one, so a repeated
     * click still republishes properties and notifies listeners.
     */
    protected void handleChoice(Panel view, int position)
            throws Exception
    {
        if (position != _selectedItemPosition)
        {
            _selectedItemPosition = position;
        }
        
        updateControl();
    }
    
    private SegmentedControl createButtons(Context context)
    {
        SegmentedControl result = new SegmentedControl(context);
                
        _builder.setLength(0);
        _builder.append(OneTaskId).append(',').append(_oneTask).append(';').append(MultiTaskId).append(',').append(_multiTask);
        
        String extraItems = _builder.toString();
        
        result.setExtraItems(extraItems);
        result.setBackgroundColor(Color.TRANSPARENT);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        														         LayoutParams.WRAP_CONTENT);

        result.setLayoutParams(params);
        
        result.check(OneTaskId);
        
        return result;
    }  
    
    /**
     * Height 0 with weight 1 makes the list take the vertical space left above the switch panel.
     */
    private ListView createListView(Context context)
    {
        ListView result = new ListView(context);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        																 0,
        														         1);
        
        result.setLayoutParams(params);
        
        result.setDivider(_dividerDrawable);
        result.setDividerHeight(_dividerDrawable.getHeight());
        
        return result;
    }
    
    /**
     * Assigns _buttonsPanel and _buttons as side effects; setItemId, refresh and
     * getSelectedButtonId rely on both.
     */
    private Panel createSwitchPanel(Context context)
    {
        _buttonsPanel = new Panel(context);
        _buttonsPanel.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        _buttonsPanel.setBackgroundColor(SwitchPanelBackgroundColor);
        
        _buttons = createButtons(context);        
        _buttonsPanel.addView(_buttons);
        
        return _buttonsPanel;
    }    
	    
    /**
     * Gives an Error entry with the required-field message when nothing is selected, otherwise one
     * default ValidationInfo, so the returned collection always holds exactly one item.
     */
    private PropertyValidation getControlValidationInfo() 
    {
    	PropertyValidation result = new PropertyValidation();
    	result.setPropertyName(_controlValidationName);
    	
    	List<ValidationInfo> validationInfoList = result.getValidationInfoCollection(); 
    	
    	List<DataRow> propertyValue = getSelectedItems();
    	
    	if (propertyValue.isEmpty())
    	{
    		ValidationInfo info = new ValidationInfo();
    		info.setValidationType(ValidationType.Error);
    		info.setMessage(_cControlRequirementErrorMessage);
    		validationInfoList.add(info);
    	}
    	
    	if (result.getValidationInfoCollection().isEmpty())
    	{
    		ValidationInfo info = new ValidationInfo();
    		validationInfoList.add(info);
    	}    	
    	    	
    	return result;
    }    
    
    /**
     * Dialog mode is switched on at construction, and adding the list before the switch panel
     * places the list on top.
     */
    private void initialize(Context context)
    {
    	_controlExtension.setDialogMode(true);
    	    	
        setOrientation(LinearLayout.VERTICAL);
        
        LayoutParams params = new LinearLayout.LayoutParams(	
                LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT);
    	    	
        setLayoutParams(params);        
                
        _listView = createListView(context);
        Panel switchPanel = createSwitchPanel(context);
        
        addView(_listView);
        addView(switchPanel);
    }
  
    /**
     * Three outcomes: a data row at the stored position becomes the only selected item; with no
     * position, the first row whose value cell is null is selected instead; otherwise text, value
     * and selection are cleared. The context extra item falls into the last case, because its
     * position is count - 1 rather than -1.
     */
    private void updateControl()
            throws Exception
    {
        int count = _adapter.getCount();
        // For example, with context text on and 4 adapter items, position 3 is the extra item, not
        // data row 3.
        boolean contextItemSelected = _contextTextEnabled && _selectedItemPosition == count - 1;

        if (_selectedItemPosition != -1 && !contextItemSelected)
        {
            // The adapter position is used directly as an index into the data source rows.
            DataRow row = _dataSource.getItems().getData().getRows().get(_selectedItemPosition);
            _dataSource.clearSelectedItems();
            _dataSource.addSelectedItem(row);

            _selectedText = row.getValueAsString(_columnMapping);
            _selectedValue = row.getValueAsObject(_valueMapping);
        }
        else
        {
        	boolean found = false;
        	
            if (_selectedItemPosition == -1)
            {
                DataRowCollection dataRowCollection = _dataSource.getItems().getData().getRows();
                Iterator<DataRow> iterator = dataRowCollection.iterator();
                int valueColumnIndex = dataRowCollection.getColumnIndex(_valueMapping);
                int columnColumnIndex = dataRowCollection.getColumnIndex(_columnMapping);
                
                while (iterator.hasNext() && !found)
                {
                    DataRow row = iterator.next();
                    Object value = row.getValueAsObject(valueColumnIndex);
                    
                    if (value == null)
                    {
                        _selectedText = row.getValueAsString(columnColumnIndex);
                        _selectedValue = null;
                        _dataSource.clearSelectedItems();
                        _dataSource.addSelectedItem(row);
                        found = true;
                    }
                }
            }            
            
            if (!found)
            {
                _selectedText = null;
                _selectedValue = null;
                _dataSource.clearSelectedItems();
            }
        }

        // Both property changes fire in every outcome, including when both values are null.
        onPropertyChange("SelectedValue", _selectedValue);
        onPropertyChange("SelectedText", _selectedText);
        
        if (_onSelectedChangedCollection != null)
        {
        	for(OnSelectedChanged onSelectedChanged : _onSelectedChangedCollection)
        	{
        		onSelectedChanged.selectedChanged();
        	}
        }
        
        // Validation reruns after listeners are notified, so it sees their effects on the
        // selection.
        getValidationInfo(); 
    }
}
