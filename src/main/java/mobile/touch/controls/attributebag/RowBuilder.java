/*
 * Builds one Android input control per attribute value, with the control picked by the value's
 * type, and returns it for the caller to place in a row. Before dispatch, enabled and required
 * flags are evaluated from rule sets against a shared rules context. Each control is then tied to
 * its attribute value through Binding objects. List controls get a data source over the attribute
 * repository, a sort order, and rules applied after each load. Every list control is recorded in
 * _comboBoxList, and any with a parent attribute is also recorded in _attrsDependencies. Once all
 * rows are built, setOnSelChangedAtParentAttributesCombos must be called to make each parent's
 * selection reload its child's list.
 */
package mobile.touch.controls.attributebag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import zallatia.common.ElementDescription;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.ValueFormatter;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.binaryedit.BinaryEditView;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimePicker;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.TextBox;
import zallatia.controls.timepicker.TimePickerView;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.SortMode;
import mobile.touch.controls.TouchManyOfMany;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.component.DataSourceProvider;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.rules.RuleApplier;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * One instance is meant to serve many build calls, because the two maps collect list controls
 * across all rows so that parent and child links can be resolved later.
 */
public class RowBuilder
{
	/**
	 * Passed to TextBox.setMaxLength in createTextControl, so text attributes accept at most 500
	 * characters.
	 */
	private static final int MaxTextValueLength = 500;
	/**
	 * Identyfikator repozytorium implementującego wczytywanie atrybutów.
	 */
	private static final Integer AttributeRepositoryId = 70;
	
	/**
	 * Evaluated once at class load from DisplayMeasure's scaling of 1. It is used as the left,
	 * right and bottom padding of binary edit views; their top padding is 0.
	 */
	private final static int FramePadding = DisplayMeasure.getInstance().scalePixelLength(1);
	private Context _context;
	/**
	 * When true, every control made by build gets setCanBeEnabled(false) and setEnabled(false),
	 * whatever the enabled rule says. Controls made by buildControlOnly ignore it.
	 */
	private boolean _isDone;
	/**
	 * Passed to every RuleSet.evaluate call and to RuleApplier after each list data source loads.
	 */
	private EntityElement _rulesContext;
	/**
	 * Keyed by child attribute id. A second put for the same id replaces the earlier parameters.
	 */
	private Map<Integer, ChildAttrComboParams> _attrsDependencies = new HashMap<Integer, ChildAttrComboParams>();	//atrybut, jego atrybut nadrzedny
	/**
	 * Holds every one-of-many, many-of-many and buildControlOnly list control, keyed by attribute
	 * id, whether or not it has a parent. Parents and children are both looked up here, and a
	 * repeated id keeps only the last control.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, IComboBox> _comboBoxList = new HashMap<Integer, IComboBox>();		//atrybut, ktory jest comboboxem
	
	//---------------------------------------------------------------------------------
	
	public RowBuilder(Context context, boolean isDone, EntityElement rulesContext)
	{
		_context = context;
		_isDone = isDone;
		_rulesContext = rulesContext;
	}
	
	//---------------------------------------------------------------------------------

	/**
	 * Sety początkowe sortowanie na podstawie id sortModeId. 
	 */
	public static void setSortBySortModeId(Integer sortModeId, IDataSource dataSource) throws LibraryException
	{
		// A null sortModeId leaves the data source's existing sort untouched.
		if (sortModeId != null)
		{
			ElementDescription elementDescription = null;
			List<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();
			
			// Only SortByName and SortBySequence produce a sort key. Any other mode leaves
			// elementDescription null, so nothing is changed. For example, SortBySequence yields
			// one ascending key on "Sequence".
			switch (SortMode.getMode(sortModeId))
			{
			case SortByName:
				elementDescription = new ElementDescription("Name");
				break;
			case SortBySequence:
				elementDescription = new ElementDescription("Sequence");
				break;
			default:
				break;
			}
			if (elementDescription != null)
			{
				// The new list replaces the data source's whole sort specification. The cast
				// requires the IDataSource to be a DataSource instance.
				SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
				sortSpecification.add(defaultSortSpecification);
				((DataSource)dataSource).setSortSpecification(sortSpecification);
			}
		}
	}
	
	/**
	 * Returns null for any value type without a case. Enabled and required are computed before
	 * dispatch, and calculateFromRule yields true when no rule applies, so a value with no rules
	 * gives an enabled, required control (unless _isDone).
	 */
	public IControl build(AttributeValue attributeValue, Integer sortModeId, Boolean defaultSorEnabled, BackgroundStyle backgroundStyle, 
			Integer titleTextColor, File directory) throws Exception
	{
		IControl result = null;
		
		boolean isEnabled = this.calculateFromRule(attributeValue.getEnabledRuleId());
		boolean isRequired = this.calculateFromRule(attributeValue.getRequiredRuleId());
		
		AttributeValueType type = attributeValue.getAttributeType();
		switch (type)
		{
			case Text:
				result = this.createTextControl(attributeValue, isEnabled, isRequired);
				break;
			case Integer:
				result = this.createIntegerControl(attributeValue, isEnabled, isRequired);
				break;
			case Decimal:
				result = this.createDecimalControl(attributeValue, isEnabled, isRequired);
				break;
			case Boolean:
				result = this.createBooleanControl(attributeValue, isEnabled, isRequired);
				break;
			// These two cases also register the control in _comboBoxList, and in
			// _attrsDependencies when the attribute has a parent.
			case OneOfMany:
				result = this.createOneOfManyControl(attributeValue, isEnabled, isRequired, defaultSorEnabled, sortModeId);
				break;
			case ManyOfMany:
				result = this.createManyOfManyControl(attributeValue, isEnabled, isRequired, defaultSorEnabled, sortModeId);
				break;
			case DateTime:
				result = this.createDateTimeControl(attributeValue, isEnabled, isRequired);
				break;
			// Binary and BinaryCollection pass canAddFile true. The photo cases below pass false,
			// so both kinds share one view that differs only in that flag.
			case Binary:
			case BinaryCollection:
				result = this.createBinaryEditView(attributeValue, isEnabled, isRequired, backgroundStyle, titleTextColor, directory, true);
				break;
			case Photo:
			case PhotoCollection:
				result = this.createBinaryEditView(attributeValue, isEnabled, isRequired, backgroundStyle, titleTextColor, directory, false);
				break;
			case ShortDate:
				result = this.createDateControl(attributeValue, isEnabled, isRequired);
				break;
			case Time:
				result = this.createTimeControl(attributeValue, isEnabled, isRequired);
				break;
		}
		
		return result;
	}
	
	/**
	 * Builds only list controls that are always enabled and not required, with no AttributeValue
	 * binding and no preselection. Every other type returns null.
	 */
	public IControl buildControlOnly(Integer attributeId, String name, AttributeValueType valueType, boolean defaultSortEnabled)
			throws Exception
	{
		IControl result = null;

		switch (valueType)
		{
		case OneOfMany:
			result = createChoiceFromListControl(attributeId, name, defaultSortEnabled, false);
			break;
		case ManyOfMany:
			result = createChoiceFromListControl(attributeId, name, defaultSortEnabled, true);
			break;
		default:
			break;
		}

		return result;
	}
	
	/**
	 * Builds the load parameters for an entry list: the attribute id, its sort mode id, and the
	 * currently selected entry ids under ElementSelection.SelectedList.
	 */
	public EntityData createEntityData(AttributeValue value)
	{
		EntityData entityData = new EntityData();
		
		Entity entity = EntityType.Attribute.getEntity();		
		EntityField entityField = new EntityField(entity, "AttributeId");
		Integer attributeId = value.getAttributeId();
		entityData.setValue(entityField, attributeId);
		
		EntityField entityFieldSortModeId = new EntityField(entity, "SortModeId");
		Integer sortModeId = value.getSortModeId(); 
		entityData.setValue(entityFieldSortModeId, sortModeId);
			
		Entity elementSelectionEntity = EntityType.ElementSelection.getEntity();		
		EntityField elementSelectionEntityField = new EntityField(elementSelectionEntity, "SelectedList");
		List<Integer> valueCollection;
		// The ManyOfMany branch requires value to be an AttributeManyOfManyValue, or the cast
		// throws. Example: ManyOfMany with [3, 7] gives SelectedList [3, 7]; OneOfMany with entry
		// 5 gives [5], and with no entry gives a one-element list holding null.
		if (value.getAttributeType() == AttributeValueType.ManyOfMany)
		{
			AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)value;
			valueCollection = manyOfManyValue.getValue(); 
		}
		else	//OneOfMany
		{
			valueCollection = new ArrayList<Integer>();
			valueCollection.add(value.getAttributeEntryId());
		}
		entityData.setValue(elementSelectionEntityField, valueCollection);
		
		return entityData;
	}
	
	/**
	 * Carries only the attribute id, with no sort mode and no selection. It is used for controls
	 * that are not tied to an AttributeValue.
	 */
	public EntityData createEntityData(Integer attributeId)
	{
		EntityData entityData = new EntityData();
		
		Entity entity = EntityType.Attribute.getEntity();		
		EntityField entityField = new EntityField(entity, "AttributeId");
		entityData.setValue(entityField, attributeId);
	
		return entityData;
	}
	
	/**Ustawia on selection changed na comboboxach, ktore maja parenta.
	 */
	void setOnSelChangedAtParentAttributesCombos()
	{
		// Parents may be built after their children, so this must run after every row has been
		// built. Entries whose parent id has no control in _comboBoxList are skipped. Each call
		// adds another listener to each matched parent.
		for (Map.Entry<Integer, ChildAttrComboParams> integerChildAttrComboParamsEntry : _attrsDependencies.entrySet())
		{
			ChildAttrComboParams childCompoParams = integerChildAttrComboParamsEntry.getValue();
			Integer parentAttrId = childCompoParams.getParentAttrId();
			IComboBox parentAttrCombo = this._comboBoxList.get(parentAttrId);
			
			if (parentAttrCombo != null)
			{
				Integer childAttributeId = integerChildAttrComboParamsEntry.getKey();
				IComboBox childAttrCombo = this._comboBoxList.get(childAttributeId);
				
				// The helper keeps the child's AttributeValue so that its current selection goes
				// into every reload of the child list.
				ComboAttrHelper comboAttrHelper = new ComboAttrHelper(parentAttrCombo, childAttrCombo, childAttributeId, childCompoParams.getValue());
				parentAttrCombo.addOnSelectedChanged(comboAttrHelper);
				// The child list is first reloaded for the parent's current selection, then the
				// stored entry is selected in that filtered list. A failure is handed to
				// ExceptionHandler for this pair only, so the loop goes on to the remaining
				// dependencies.
				try
				{
					comboAttrHelper.refreshDataInChildAttrCombo();
					// For controls from buildControlOnly the stored entry id is null.
					childAttrCombo.setSelectedValue(childCompoParams.getSelectedEntryId());
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		}
	}
	
	/**
	 * Registered as the after-load handler of every list control. It applies the rules to whatever
	 * data source the control's manager holds at that moment.
	 */
	private void afterControlDataSourceLoaded(IComboBox control) throws Exception
	{
		ComboBoxManager manager = control.getManager();
		IDataSource dataSource = manager.getDataSource();
		
		RuleApplier.ApplyRulesOnDataSource(dataSource, _rulesContext); 
	}
	
	/**
	 * Returns true when ruleId is null or no rule set exists for it. Otherwise it returns the rule
	 * set's evaluation against _rulesContext.
	 */
	private boolean calculateFromRule(Integer ruleId) throws Exception
	{
		boolean result = true;
		
		if (ruleId != null)
		{
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleId);
			
			if (ruleSet != null)
			{
				result = ruleSet.evaluate(_rulesContext);
			}
		}
		
		return result;		
	}
	
	/**
	 * Builds a DataSource over the attribute repository, using the primary keys loaded for it.
	 * Returns null only when no repository info is obtained, and callers then leave the control
	 * without a data source.
	 */
	private IDataSource createAttributeDataSource() throws Exception
	{
		DataSource result = null;
		
		RepositoryInfo repositoryInfo = this.getRepositoryInfo(AttributeRepositoryId);
        
        if (repositoryInfo != null)
        {
        	int repositoryId = repositoryInfo.getRepositoryId();
        	List<String> primaryKeys = repositoryInfo.getPrimaryKeys();
        	
        	RepositoryIdentity identity = new RepositoryIdentity(repositoryId);
        	result = new DataSource(identity, 0, DataSourceProvider.getInstance(), primaryKeys);
        }
        
        return result;
	}
	
	/**
	 * Shared by the binary and photo attribute types. Only canAddFile differs between them.
	 */
	private IControl createBinaryEditView(AttributeValue value, boolean isEnabled, boolean isRequired, 
			BackgroundStyle backgroundStyle, int titleTextColor, File directory, boolean canAddFile) throws Exception
	{
		String name = value.getAttributeName();
		
		BinaryEditView result = new BinaryEditView(_context, canAddFile);
		
		result.setDirectory(directory);
		// setCanBeEnabled blocks any later enabling once done. setEnabled also needs the enabled
		// rule to be true. The other control builders repeat this same pair.
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setLabelText(name);
		result.setShowTitle(false);
		
		// The background drawable comes from the given style with a transparent color.
		Drawable drawable = BackgroundFactory.createBackgroundDrawable(_context, backgroundStyle, Color.TRANSPARENT);
		result.setMainPanelBackgroundDrawable(drawable);
		result.setTitleTextColor(titleTextColor);
		result.setDialogMode(true);
		// The attribute value itself serves as the file collection, so it must implement
		// IBinaryFileCollection or the cast throws.
		result.setDataSource((IBinaryFileCollection) value);
		
		result.setPadding(FramePadding, 0, FramePadding, FramePadding);
		result.setLimitHour(value.getLimitHour());
		
		// Binds the value's Value property to the view's ValueCollection.
		this.createBinding(value, result, "Value", "ValueCollection");
		
		return result;
	}
	
	/**
	 * Links the named property of the attribute value to the named property of the view, and
	 * registers the link on the view itself.
	 */
	private void createBinding(AttributeValue value, IBindingSupport view, String sourcePropertyName, String destinyPropertyName) throws Exception
	{		
		Binding binding = new Binding(value, view, sourcePropertyName, destinyPropertyName);
		view.addBinding(binding);
	}
	
	/**
	 * A tri-state button whose IsChecked is bound to the value's Value.
	 */
	private IControl createBooleanControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		TriStateButton result = new TriStateButton(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.createBinding(value, result, "Value", "IsChecked");
		
		return result;
	}
	
	/**
	 * Unlike the bound list controls, this ignores _isDone and the rules, and loads with only the
	 * attribute id, so nothing is preselected.
	 */
	private IControl createChoiceFromListControl(Integer attributeId, String name, boolean defaultSortEnabled, boolean isMultiChoice)
			throws Exception
	{
		final ComboBox result = new ComboBox(_context);
		ComboBoxManager manager = result.getManager();

		result.setCanBeEnabled(true);
		result.setEnabled(true);
		result.setRequired(false);
		result.setDialogMode(true);
		result.setLabelText(name);

		// true for ManyOfMany and false for OneOfMany, as chosen in buildControlOnly.
		manager.setMultiChoice(isMultiChoice);
		
		// Entries are identified by AttributeEntryId and shown by Name.
		manager.setValueMapping("AttributeEntryId");
		manager.setColumnMapping("Name");

		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		IDataSource dataSource = createAttributeDataSource();
		if (dataSource != null)
		{
			// Sorts ascending by Name only when defaultSortEnabled is true. Otherwise the data
			// source keeps its own order.
			setDefaultSort(defaultSortEnabled, dataSource);

			manager.setDataSource(dataSource);
		}
		// The anonymous handler captures result, which is why it is final, so rules run on this
		// combo's own data source.
		result.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
		{
			@Override
			public void afterDataSourceLoaded() throws Exception
			{
				afterControlDataSourceLoaded(result);
			}
		});
		
		EntityData entityData = createEntityData(attributeId);
		
		manager.refresh(entityData);
		
		// The attribute definition is looked up only to learn whether it has a parent attribute.
		Attribute attribute = Attribute.find(attributeId);
		
		Integer parentAttrId = attribute.getParentAttributeId();
		// A child registered here has a null selection and a null value, so its reloads send no
		// SelectedList.
		if (parentAttrId != null)
				_attrsDependencies.put(attributeId, new RowBuilder.ChildAttrComboParams(parentAttrId, null, null));
		// Registered even without a parent, so other attributes can find it as their parent.
		_comboBoxList.put(attributeId, result);
		
		return result;
	}
	
	/**
	 * A date-only picker bound to Date. Week-number display follows ControlPropertiesProvider.
	 */
	private IControl createDateControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		DatePickerView result = new DatePickerView(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		IControlProperties controlProperties = new ControlPropertiesProvider();		
		result.setDisplayWeekNumbers(controlProperties.isDisplayWeeksNumbersEnabled());
		
		this.createBinding(value, result, "Value", "Date");
		
		return result;
	}
	
	/**
	 * Same setup as the date control, but with a picker that also edits the time.
	 */
	private IControl createDateTimeControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		DateTimePicker result = new DateTimePicker(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		IControlProperties controlProperties = new ControlPropertiesProvider();		
		result.setDisplayWeekNumbers(controlProperties.isDisplayWeeksNumbersEnabled());
		
		this.createBinding(value, result, "Value", "Date");
		
		return result;
	}
	
	/**
	 * A decimal NumericTextBox bound to BigDecimalValue. It starts with empty text.
	 */
	private IControl createDecimalControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		String format = value.getFormat();
		
		NumericTextBox result = new NumericTextBox(_context, true);
		
		result.setText("");
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		
		// Without a format, precision, custom format and percent display keep the text box's own
		// settings.
		if (format != null)
		{
			// Precision is the count of fraction digits that ValueFormatter reads from the format
			// string.
			result.setDigitPrecision(ValueFormatter.getFormatFractionDigits(format));
			result.setCustomFormat(format);
			result.setHasPercentFormat(value.isHasPercentFormat());
		}
		
		result.setIsDecimal(true);
		
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.createBinding(value, result, "Value", "BigDecimalValue");
		
		return result;
	}
	
	/**
	 * A non-decimal NumericTextBox bound to IntegerValue.
	 */
	private IControl createIntegerControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		NumericTextBox result = new NumericTextBox(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		result.setIsDecimal(false);
		result.setEmptyDefaultValue(true);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.createBinding(value, result, "Value", "IntegerValue");
		
		return result;
	}
	
	/**
	 * A multi-select list bound twice: Value to SelectedItems, and DisplayValue to SelectedText.
	 */
	private IControl createManyOfManyControl(AttributeValue value, boolean isEnabled, boolean isRequired,
			Boolean defaultSortEnabled, Integer sortModeId) throws Exception
	{
		String name = value.getAttributeName();
		// The single entry id is kept only for the child registration below.
		Integer selectedId = value.getAttributeEntryId();

		final TouchManyOfMany result = new TouchManyOfMany(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setLabelText(name);
		
		result.setValueMapping("AttributeEntryId");
		result.setColumnMapping("Name");
		
		result.setDialogMode(true);
		
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Sort precedence: if the attribute takes its values from entity 15 and the referenced
		// attribute has a sort mode, that mode wins and default sort is turned off. Otherwise
		// default sort by Name applies when defaultSortEnabled is true, and sortModeId applies
		// when it is not. Example: defaultSortEnabled true with a parent mode of SortBySequence
		// gives an ascending Sequence sort.
		Integer parentSortModeId = null;
		Attribute attribute = mobile.touch.domain.entity.attribute.Attribute.find(value.getAttributeId());
		Integer parentEntityElementId = attribute.getValuesFromEntityElementId();	//id listy atrybutów rodzica (np. dla atrybutu "osoba kontaktowa z" = list klientów <> null, kontroler). Z tego id znajdzmy rownież kolejnosć sortowania value'sów
		Integer parentEntityId = attribute.getValuesFromEntityId();					//wartoscią moze byc null lub np. Controller(15). 
		//interesuje nas tylko Controller, bo bierzemy sortowanie po sortModeId z atributa o ID = parentEntityElementId
		if (parentEntityElementId != null && parentEntityId != null && parentEntityId.intValue() == 15)
		{
			Attribute parentAttribute = mobile.touch.domain.entity.attribute.Attribute.find(parentEntityElementId);
			if (parentAttribute != null)
				parentSortModeId = parentAttribute.getSortModeId();
		}
		
		if (parentSortModeId != null)
		{
			defaultSortEnabled = false;
			sortModeId = parentSortModeId;
		}
		
		IDataSource dataSource = createAttributeDataSource();
		if (dataSource != null)
		{
			// A null defaultSortEnabled counts as false, so sortModeId is applied.
			if (defaultSortEnabled != null && defaultSortEnabled)
				setDefaultSort(true, dataSource);
			else
				setSortBySortModeId(sortModeId, dataSource);
			result.setDataSource(dataSource);
		}
		result.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
		{
			@Override
			public void afterDataSourceLoaded() throws Exception
			{
				afterControlDataSourceLoaded(result);
			}
		});
		
		EntityData entityData = this.createEntityData(value);
		
        // The AttributeValue itself is added as an element alongside the ids, giving the control
        // access to the value.
        Entity valueEntity = EntityType.AttributeValue.getEntity();
		entityData.addEntityElement(valueEntity, value);
		
		// The entity data goes to setAttribute here. There is no manager.refresh call as in the
		// one-of-many builder.
		result.setAttribute(entityData);
		this.createBinding(value, result, "Value", "SelectedItems");
		this.createBinding(value, result, "DisplayValue", "SelectedText");
		
		Integer parentAttrId = attribute.getParentAttributeId();
		// The child registration keeps both the entry id and the value, for later reloads against
		// the parent.
		if (parentAttrId != null)
				_attrsDependencies.put(value.getAttributeId(), new RowBuilder.ChildAttrComboParams(parentAttrId, selectedId, value));
		_comboBoxList.put(value.getAttributeId(), result);
		
		return result;
	}
	
	/**
	 * A single-choice combo bound twice: Value to SelectedValue, and DisplayValue to SelectedText.
	 * Its sort follows the same precedence as the many-of-many builder.
	 */
	private IControl createOneOfManyControl(AttributeValue value, boolean isEnabled, boolean isRequired,
			Boolean defaultSortEnabled, Integer sortModeId) throws Exception
	{
		String name = value.getAttributeName();
		Integer selectedId = value.getAttributeEntryId();
		
		final ComboBox result = new ComboBox(_context);
		ComboBoxManager manager = result.getManager();
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		
		manager.setValueMapping("AttributeEntryId");
		manager.setColumnMapping("Name");
		
		IControlProperties controlProperties = new ControlPropertiesProvider();
		// Passes the configured item count threshold for quick search to the combo manager.
		manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
					
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		Integer parentSortModeId = null;
		Attribute attribute = mobile.touch.domain.entity.attribute.Attribute.find(value.getAttributeId());
		Integer parentEntityElementId = attribute.getValuesFromEntityElementId();	//id listy atrybutów rodzica (np. dla atrybutu "osoba kontaktowa z" = list klientów <> null, kontroler). Z tego id znajdzmy rownież kolejnosć sortowania value'sów
		Integer parentEntityId = attribute.getValuesFromEntityId();					//wartoscią moze byc null lub np. Controller(15). 
		//interesuje nas tylko Controller, bo bierzemy sortowanie po sortModeId z atributa o ID = parentEntityElementId
		if (parentEntityElementId != null && parentEntityId != null && parentEntityId.intValue() == 15)
		{
			Attribute parentAttribute = mobile.touch.domain.entity.attribute.Attribute.find(parentEntityElementId);
			if (parentAttribute != null)
				parentSortModeId = parentAttribute.getSortModeId();
		}
		
		if (parentSortModeId != null)
		{
			defaultSortEnabled = false;
			sortModeId = parentSortModeId;
		}
		
		IDataSource dataSource = createAttributeDataSource();
		if (dataSource != null)
		{
			if (defaultSortEnabled != null && defaultSortEnabled)
				setDefaultSort(true, dataSource);
			else
				setSortBySortModeId(sortModeId, dataSource);
			manager.setDataSource(dataSource);
		}
		result.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
		{
			@Override
			public void afterDataSourceLoaded() throws Exception
			{
				afterControlDataSourceLoaded(result);
			}
		});
		
		EntityData entityData = this.createEntityData(value);
		
		// Loads the entries for this attribute and its current selection before the selected value
		// is set below, so the selection is made against the loaded list.
		manager.refresh(entityData);
					
		result.setSelectedValue(selectedId);
		
		this.createBinding(value, result, "Value", "SelectedValue");
		this.createBinding(value, result, "DisplayValue", "SelectedText");
		
		Integer parentAttributeId = attribute.getParentAttributeId();
		
		// The child registration keeps the selected entry so that
		// setOnSelChangedAtParentAttributesCombos can reselect it after filtering.
		if (parentAttributeId != null)
			_attrsDependencies.put(value.getAttributeId(), new ChildAttrComboParams(parentAttributeId, selectedId, value));
		_comboBoxList.put(value.getAttributeId(), result);
		return result;
	}
	
	/**
	 * A text box bound to TextValue and limited to MaxTextValueLength characters.
	 */
	private IControl createTextControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		TextBox result = new TextBox(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);
		result.setMaxLength(RowBuilder.MaxTextValueLength);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.createBinding(value, result, "Value", "TextValue");
		
		return result;
	}
	
	/**
	 * A time picker bound to the value's Date property.
	 */
	private IControl createTimeControl(AttributeValue value, boolean isEnabled, boolean isRequired) throws Exception
	{
		String name = value.getAttributeName();
		
		TimePickerView result = new TimePickerView(_context);
		
		result.setCanBeEnabled(! _isDone);
		result.setEnabled(isEnabled && ! _isDone);
		result.setRequired(isRequired);
		result.setDialogMode(true);
		result.setLabelText(name);		
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.createBinding(value, result, "Value", "Date");
		
		return result;
	}
	
	/**
     * Metoda zwraca informacje o repozytorium na podstawie id repozytorium.
     * @param repositoryId  Id repozytorium.
     * @return Informacje o repozytorium
     */
    private RepositoryInfo getRepositoryInfo(Integer repositoryId) throws Exception
    {
    	// For a null id no keys are loaded and primaryKeys stays null. A RepositoryInfo is still
    	// returned in that case.
    	List<String> primaryKeys = null;
    	
    	if (repositoryId != null)
    	{
    		RepositoryKeyLoadRepository repositoryKeyLoadRepository = new RepositoryKeyLoadRepository();
    		RepositoryKeyLoadParameter repositoryKeyLoadParameter = new RepositoryKeyLoadParameter(repositoryId);
    		primaryKeys = repositoryKeyLoadRepository.load(repositoryKeyLoadParameter);
    	}
    	
    	return new RepositoryInfo(repositoryId, false, primaryKeys);
    }
    
    /**
     * Sets the same ascending Name sort as SortByName, but only when the flag is true. A null or
     * false flag leaves the sort unchanged.
     */
    private void setDefaultSort(Boolean defaultSortEnabled, IDataSource dataSource) throws LibraryException
    {
    	if (defaultSortEnabled != null && defaultSortEnabled)
		{
    		List<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();
			ElementDescription elementDescription = new ElementDescription("Name");
			SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
			sortSpecification.add(defaultSortSpecification);
			((DataSource)dataSource).setSortSpecification(sortSpecification);
		}
    }
    
	/**
	 * Holds one child attribute's parent id, its selected entry and its attribute value. Both the
	 * entry and the value are null for controls from buildControlOnly.
	 */
	private static class ChildAttrComboParams
	{
		private Integer _parentAttrId;
		private AttributeValue _value;
		private Integer _selectedEntryId;

		ChildAttrComboParams(Integer parentAttrId, Integer selectedEntryId, AttributeValue value)
		{
			_parentAttrId = parentAttrId;
			_selectedEntryId = selectedEntryId;
			_value = value;
		}
		
		public AttributeValue getValue()
		{
			return _value;
		}

		Integer getParentAttrId()
		{
			return _parentAttrId;
		}

		Integer getSelectedEntryId()
		{
			return _selectedEntryId;
		}
	}
	
	//--------------------------------------------------------------------------
 	
	
	private static class ComboAttrHelper implements OnSelectedChanged
	{
		/**
		 * Registered as a selection listener on the parent combo. It reloads the child combo it
		 * holds.
		 */
		private final IComboBox _parentCombo;
		private final IComboBox _childCombo;
		private final Integer _childAttrId;
		private final AttributeValue _attributeValue;
		
		ComboAttrHelper(IComboBox parentCombo, IComboBox childCombo, Integer childAttrId, AttributeValue value)
		{
			_parentCombo = parentCombo;
			_childCombo = childCombo;
			_childAttrId = childAttrId;
			_attributeValue = value;
		}
		
		/**
		 * Every selection change on the parent reloads the child's entry list.
		 */
		@Override
		public void selectedChanged() throws Exception
		{
			refreshDataInChildAttrCombo();
		}
		
		//-----------------------------------------------------------------
		
		void refreshDataInChildAttrCombo() throws Exception
		{			
			// The query holds the child attribute id and the parent's selected value as a string,
			// or null when nothing is selected. Example: parent selection 12 gives
			// AttributeValue.Value "12".
			EntityData data = new EntityData();
			
			Object selectedObject = _parentCombo.getSelectedValue();
			String selectedValue = selectedObject == null ? null : selectedObject.toString();
						
			Entity attributeEntity = EntityType.Attribute.getEntity();		
			EntityField attributeEntityField = new EntityField(attributeEntity, "AttributeId");
			data.setValue(attributeEntityField, _childAttrId);

			Entity attributeValueEntity = EntityType.AttributeValue.getEntity();
			EntityField attributeValueEntityField = new EntityField(attributeValueEntity, "Value");
			data.setValue(attributeValueEntityField, selectedValue);
			
			if (_attributeValue != null)	//lista wybranych wartosci dla kontrolki podrzednej
			{
				// The selection is read from the stored attribute value at each refresh, so it
				// reflects that value's current state.
				Entity elementSelectionEntity = EntityType.ElementSelection.getEntity();		
				EntityField elementSelectionEntityField = new EntityField(elementSelectionEntity, "SelectedList");
				List<Integer> valueCollection;
				if (_attributeValue.getAttributeType() == AttributeValueType.ManyOfMany)
				{
					AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)_attributeValue;
					valueCollection = manyOfManyValue.getValue(); 
				}
				else	//OneOfMany
				{
					valueCollection = new ArrayList<Integer>();
					valueCollection.add(_attributeValue.getAttributeEntryId());
				}
				data.setValue(elementSelectionEntityField, valueCollection);
			}
			
			ComboBoxManager manager = _childCombo.getManager();
			// Reloads the child's entries through its manager with the query built above.
			manager.refresh(data);
		}
	}
}
