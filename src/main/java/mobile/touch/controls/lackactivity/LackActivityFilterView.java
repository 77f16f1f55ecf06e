/*
 * A scrollable filter panel with four inputs: a filter type combo, a kind combo, an activity type
 * combo and a day count box. Choosing a kind reloads the activity type combo from a repository
 * picked by the kind's value. getValue packs the selections into a seven-element Integer array,
 * and getTextValue builds a styled summary of the same selections. clearValue only empties the
 * controls and sets a flag, so the next beforeShow puts back the default filter type and day
 * count. validate collects each control's validation info and shows a toast when any of it fails.
 */
package mobile.touch.controls.lackactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IControlProperties;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.filter.ICustomFilter;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.Style;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.lackactivity.ILackActivityTypeRepository;
import mobile.touch.repository.lackactivity.LackActivityActivityRepository;
import mobile.touch.repository.lackactivity.LackActivityConsumerPromotionRepository;
import mobile.touch.repository.lackactivity.LackActivityDocumentRepository;
import mobile.touch.repository.lackactivity.LackActivityFilterTypeRepository;
import mobile.touch.repository.lackactivity.LackActivityKindRepository;
import mobile.touch.repository.lackactivity.LackActivitySalesPromotionRepository;
import mobile.touch.repository.lackactivity.LackActivitySurveyRepository;

public class LackActivityFilterView extends ScrollPanel implements ICustomFilter
{

	/**
	 * Column names used to read the selected combo rows; ValueMapping and DisplayValueMapping are
	 * set on every combo manager in createComboBox as the value and display columns, while the
	 * other three name extra integer columns read in getValue.
	 */
	private static final String ActionDefinitionAvailabilityIdMapping = "ActionDefinitionAvailabilityId";

	private static final String DisplayValueMapping = "DisplayValueMapping";

	private static final String EntityIdMapping = "EntityId";

	private static final String PromotionTypeIdMapping = "PromotionTypeId";

	private static final String ValueMapping = "ValueMapping";

	/**
	 * Labels are translated once when the class loads; the key picks the dictionary entry and the
	 * second argument is the fallback text.
	 */
	private static final String ActivityTypeLabelText = Dictionary.getInstance().translate(
			"cfdc629e-e398-49ee-9883-b3bc5c50ae33", "Typ aktywno\u015bci", ContextType.UserMessage);

	private static final String AllTypeText = Dictionary.getInstance().translate("c2e1b1e6-2e04-484c-b928-e6290770c807",
			"Wszystkie", ContextType.UserMessage);

	/**
	 * Paddings are scaled to the display once, in static initialization, and reused by
	 * createContentLayout.
	 */
	private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(15);

	private static final String DayCountLabelText = Dictionary.getInstance()
			.translate("d6b1f022-f3c5-432d-8c2f-3d0e7516091e", "Ilo\u015b\u0107 dni", ContextType.UserMessage);

	private static final String ErrorMessage = Dictionary.getInstance().translate(
			"df49c9bd-12f1-4533-8ba1-57dc2c52000d", "Wype\u0142nij wszystkie wymagane pola.", ContextType.UserMessage);

	private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(5);

	private static final String KindLabelText = Dictionary.getInstance().translate("cd6b4823-6bd9-4712-b025-27140ac8730b",
			"Rodzaj", ContextType.UserMessage);

	/**
	 * Summary rows share one color and size; titles use the normal typeface and values use bold,
	 * so only the weight tells them apart.
	 */
	private static final Integer TextTitleStyle = Typeface.NORMAL;

	private static final Integer TextValueColor = CustomColor.DEFAULT_TEXT_COLOR;

	private static final Float TextValueSize = 12F;

	private static final Integer TextValueStyle = Typeface.BOLD;

	/**
	 * The four controls are assigned in createContentLayout, which every constructor reaches
	 * through initialize, so they are non-null once construction finishes.
	 */
	private ComboBox _activityTypeCombo;

	private NumericTextBox _countDayTextBox;

	private ComboBox _filtrTypeCombo;

	private ComboBox _kindCombo;

	/**
	 * Header text returned by getHeaderText; it stays null until setHeaderText is called.
	 */
	private String _text;
	
	/**
	 * Unlike the other labels this is an instance field, but instance initializers run right after
	 * super returns and before initialize, so it is already translated when createFiltrTypeCombo
	 * reads it.
	 */
	private final String FilterTypeLabelText = Dictionary.getInstance().translate("3231bf3c-4f85-4e9b-b706-4fbe20e3e94c",
			"Typ filtra", ContextType.UserMessage);
	
	/**
	 * Cached app parameter loaded lazily by setCountDayDefaultValue; if the lookup returns null,
	 * the next call looks it up again.
	 */
	IAppParameterValue _parameterPeriodType;
	
	/**
	 * Set by clearValue and consumed by beforeShow, so defaults are restored once, on the first
	 * show after a clear.
	 */
	boolean _wasClear;

	/**
	 * Created by a field initializer, so it exists before initialize runs and createKindComboBox
	 * can register it.
	 */
	private OnSelectedChanged _kindValueChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleKindValueChanged();
		}
	};

	/**
	 * All three constructors only differ in what they pass to super; each builds the same content
	 * through initialize.
	 */
	public LackActivityFilterView(Context context)
			throws Exception
	{
		super(context);
		this.initialize(context);
	}

	public LackActivityFilterView(Context context, AttributeSet attrs)
			throws Exception
	{
		super(context, attrs);
		this.initialize(context);
	}

	public LackActivityFilterView(Context context, AttributeSet attrs, int defStyle)
			throws Exception
	{
		super(context, attrs, defStyle);
		this.initialize(context);
	}

	/**
	 * Only the filter type and day count get their defaults back; kind and activity type stay
	 * cleared, so getValue returns null until a kind is picked again.
	 */
	@Override
	public void beforeShow() throws Exception
	{
		if (_wasClear)
		{
			this._filtrTypeCombo.setSelectedValue(1);
			setCountDayDefaultValue();
			_wasClear = false;
		}
	}

	/**
	 * Exceptions from the controls are passed to ExceptionHandler here rather than thrown to the
	 * caller. The empty day count makes getValue return null until beforeShow restores it.
	 */
	@Override
	public void clearValue(Object value)
	{
		try
		{
			_wasClear = true;
			this._filtrTypeCombo.getManager().clearSelection();
			this._kindCombo.getManager().clearSelection();
			this._activityTypeCombo.getManager().clearSelection();
			this._countDayTextBox.setTextValue("");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public String getHeaderText()
	{
		return this._text;
	}

	public void setHeaderText(String value)
	{
		this._text = value;
	}

	/**
	 * Builds one "Label: value" line per control in display order. An unselected combo yields an
	 * empty string, not null, so its row is still added with an empty value; only the activity
	 * type row swaps an empty value for the translated "all" text.
	 */
	@Override
	public CharSequence getTextValue()
	{
		SpannableStringBuilder linkTextBuilder = new SpannableStringBuilder();
		String filterTypeValueText = this.getComboBoxTextValue(this._filtrTypeCombo.getManager());
		this.createValueRow(linkTextBuilder, this.FilterTypeLabelText, filterTypeValueText);
		
		String kindValueText = this.getComboBoxTextValue(this._kindCombo.getManager());
		this.createValueRow(linkTextBuilder, LackActivityFilterView.KindLabelText, kindValueText);

		String activityTypeValueText = this.getComboBoxTextValue(this._activityTypeCombo.getManager());
		this.createValueRow(linkTextBuilder, LackActivityFilterView.ActivityTypeLabelText, activityTypeValueText.isEmpty()
				? LackActivityFilterView.AllTypeText
				: activityTypeValueText);

		// The day count text is added as entered; createValueRow skips it only when it is null.
		String dayCountValueText = this._countDayTextBox.getTextValue();
		this.createValueRow(linkTextBuilder, LackActivityFilterView.DayCountLabelText, dayCountValueText);

		return linkTextBuilder;
	}

	/**
	 * Returns the Integer array in a fixed order: kind value, activity type value, entity id,
	 * action definition availability id, day count, the kind row's PromotionTypeId, filter type.
	 * The array is built only when a kind is selected and the day count is non-empty. For example,
	 * kind value 2 with day count "30" and nothing else selected gives {2, null, null, null, 30,
	 * promotion type of that kind row, null}. Without a kind or a day count it returns null.
	 */
	@Override
	public Object getValue()
	{
		Integer kindId = this.getComboBoxValue(this._kindCombo.getManager(), LackActivityFilterView.ValueMapping);
		Integer activityTypeId = this.getComboBoxValue(this._activityTypeCombo.getManager(),
				LackActivityFilterView.ValueMapping);
		Integer activityTypeEntity = this.getComboBoxValue(this._activityTypeCombo.getManager(),
				LackActivityFilterView.EntityIdMapping);
		Integer activityTypeActionDefinitionAvailabilityId = this.getComboBoxValue(
				this._activityTypeCombo.getManager(), LackActivityFilterView.ActionDefinitionAvailabilityIdMapping);

		Integer countDay = null;

		if (!TextUtils.isEmpty(this._countDayTextBox.getTextValue()))
		{
			countDay = Integer.valueOf(this._countDayTextBox.getTextValue());
		}

		Integer promotionTypeId = this.getComboBoxValue(this._kindCombo.getManager(),
				LackActivityFilterView.PromotionTypeIdMapping);
		
		Integer filterType = this.getComboBoxValue(this._filtrTypeCombo.getManager(), LackActivityFilterView.ValueMapping);

		Object[] value = null;

		if (kindId != null && countDay != null)
		{
			value = new Integer[]
			{ kindId, activityTypeId, activityTypeEntity, activityTypeActionDefinitionAvailabilityId, countDay, promotionTypeId, filterType };
		}

		return value;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
	{
	}

	/**
	 * Every control adds its own validation entries; filter type, kind and day count are
	 * hard-required, while the activity type combo is made optional in createContentLayout.
	 */
	@Override
	public boolean validate() throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();
		result.addAll(this._filtrTypeCombo.getValidationInfo());
		result.addAll(this._kindCombo.getValidationInfo());
		result.addAll(this._activityTypeCombo.getValidationInfo());
		result.addAll(this._countDayTextBox.getValidationInfo());

		boolean isValid = ValidationChecker.isValid(result);

		if (isValid == false)
		{
			Toast.makeText(this.getContext(), ErrorMessage, Toast.LENGTH_SHORT).show();
		}

		return isValid;
	}

	/**
	 * The activity type combo is optional and clearable; its enabled state is then set by
	 * reloadActivityTypCombo each time the kind changes.
	 */
	private ComboBox createActivityTypeComboBox(Context context) throws Exception
	{
		ComboBox result = this.createComboBox(context, LackActivityFilterView.ActivityTypeLabelText, false);
		result.setVerticalScrollBarEnabled(true);
		result.setEnableClear(true);
		return result;
	}

	/**
	 * Shared setup for the three combos: dialog mode, validation on, ValueMapping as the value
	 * column, DisplayValueMapping as the shown column, and automatic selection when only one item
	 * is present. The quick-search threshold comes from ControlPropertiesProvider.
	 */
	private ComboBox createComboBox(Context context, String textLabel, boolean hardRequired) throws Exception
	{
		ComboBox combo = new ComboBox(context);
		combo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		combo.setLabelText(textLabel);
		combo.setHardRequired(hardRequired);
		combo.setDialogMode(true);
		combo.setEnabled(true);
		combo.setEnableValidation(true);
		ComboBoxManager cmb = combo.getManager();
		IControlProperties controlPropertiesProvider = new ControlPropertiesProvider();
		cmb.setMinItemsCount(controlPropertiesProvider.getMinItemCountForQuickSearchDisplay());
		cmb.setValueMapping(LackActivityFilterView.ValueMapping);
		cmb.setColumnMapping(LackActivityFilterView.DisplayValueMapping);
		cmb.setSelectFirstItemIfOnlyOne(true);
		cmb.setSupportValidation(true);
		// Each combo gets its own DataSource object, which the fill methods later reach through
		// getDataSource and fill through a repository.
		IDataSource source = new DataSource(null, 0, null);
		cmb.setDataSource(source);
		return combo;
	}

	/**
	 * All controls are created and added before any combo is filled, because the fill and default
	 * steps read the fields of other controls. A single ControlLayoutInfo instance is passed for
	 * all four controls.
	 */
	private LinearLayout createContentLayout(Context context) throws Exception
	{
		Panel content = new Panel(context);
		content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(LackActivityFilterView.HPadding, 0, LackActivityFilterView.HPadding,
				LackActivityFilterView.BottomPadding);

		ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(null, null);
		
		this._filtrTypeCombo = this.createFiltrTypeCombo(context);
		content.addControl(this._filtrTypeCombo, controlLayoutInfo);
		
		this._kindCombo = this.createKindComboBox(context);
		content.addControl(this._kindCombo, controlLayoutInfo);

		this._activityTypeCombo = this.createActivityTypeComboBox(context);
		content.addControl(this._activityTypeCombo, controlLayoutInfo);

		this._countDayTextBox = this.createCountDayTextBox(context);
		content.addControl(this._countDayTextBox, controlLayoutInfo);
		
		// Filling the kind combo can auto-select a lone item; if that fires the kind listener,
		// reloadActivityTypCombo uses _activityTypeCombo, so it must already exist.
		this.fillFilterTypeCombo();

		this.fillKindCombo();

		this.setCountDayDefaultValue();

		this.setActivityTypeComboIsRequired(false);

		return content;
	}

	/**
	 * The day count accepts natural numbers only, with no decimals, and is hard-required, so an
	 * empty box fails validate.
	 */
	private NumericTextBox createCountDayTextBox(Context context)
	{
		NumericTextBox countDayTextBox = new NumericTextBox(context);
		countDayTextBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		countDayTextBox.setLabelText(LackActivityFilterView.DayCountLabelText);
		countDayTextBox.setStyle(Style.Normal);
		countDayTextBox.setIsDecimal(false);
		countDayTextBox.setOnlyNatural(true);
		countDayTextBox.setEllipsize(TextUtils.TruncateAt.END);
		countDayTextBox.setHardRequired(true);
		return countDayTextBox;
	}
	
	private ComboBox createFiltrTypeCombo(Context context) throws Exception
	{
		ComboBox result = this.createComboBox(context, this.FilterTypeLabelText, true);
		result.setEnableClear(false);
		return result;
	}

	private ComboBox createKindComboBox(Context context) throws Exception
	{
		ComboBox result = this.createComboBox(context, LackActivityFilterView.KindLabelText, true);
		result.addOnSelectedChanged(this._kindValueChanged);
		result.setEnableClear(false);
		return result;
	}

	/**
	 * Appends "Title: " in the normal typeface, then the value in bold, then a newline; a null
	 * value adds nothing at all, not even the title.
	 */
	private void createValueRow(SpannableStringBuilder linkTextBuilder, String titleText, String valueText)
	{
		if (valueText != null)
		{
			//title
			StringBuilder titleBuilder = new StringBuilder(titleText);
			titleBuilder.append(": ");

			SpannableString filterTitle = SpannableTextUtils.createFormatedText(titleBuilder.toString(),
					LackActivityFilterView.TextValueColor, LackActivityFilterView.TextValueSize,
					LackActivityFilterView.TextTitleStyle);
			linkTextBuilder.append(filterTitle);

			//value
			SpannableString filterValueText = SpannableTextUtils.createFormatedText(valueText,
					LackActivityFilterView.TextValueColor, LackActivityFilterView.TextValueSize,
					LackActivityFilterView.TextValueStyle);
			linkTextBuilder.append(filterValueText);

			linkTextBuilder.append("\n");
		}
	}

	/**
	 * Clears the target selection before reloading. The filter parameter is always a one-element
	 * array holding the selected kind's PromotionTypeId, or null when none is selected. entityData
	 * is passed through unchanged and is null from the only caller.
	 */
	private void fillDataSource(ComboBoxManager combo, EntityData entityData, ILackActivityTypeRepository repository)
			throws Exception
	{
		combo.clearSelection();
		IDataSource s = combo.getDataSource();

		Integer activityKind = this.getComboBoxValue(this._kindCombo.getManager(),
				LackActivityFilterView.PromotionTypeIdMapping);
		Integer[] filterParams =
		{ null };

		if (activityKind != null)
		{
			filterParams = new Integer[]
			{ activityKind };
		}

		repository.fillDataSource(s, entityData, filterParams);
	}
	
	/**
	 * After filling, value 1 is preselected; beforeShow selects the same value after a clear, so
	 * both paths share one default.
	 */
	private void fillFilterTypeCombo() throws Exception
	{
		ComboBoxManager comboManager = this._filtrTypeCombo.getManager();
		LackActivityFilterTypeRepository repository = new LackActivityFilterTypeRepository();
		comboManager.clearSelection();
		IDataSource dataSource = comboManager.getDataSource();
		repository.fillDataSource(dataSource);
		this._filtrTypeCombo.setSelectedValue(1);
	}

	/**
	 * No value is preselected here; the kind is left to the user or to the single-item
	 * auto-selection set in createComboBox.
	 */
	private void fillKindCombo() throws Exception
	{
		ComboBoxManager comboManager = this._kindCombo.getManager();
		LackActivityKindRepository repository = new LackActivityKindRepository();
		comboManager.clearSelection();
		IDataSource dataSource = comboManager.getDataSource();
		repository.fillDataSource(dataSource);
	}

	/**
	 * Reads only the first selected row's display column and returns an empty string when nothing
	 * is selected, so callers never get null from an empty selection.
	 */
	private String getComboBoxTextValue(ComboBoxManager manager)
	{
		String result = "";
		List<DataRow> selectedValue = manager.getSelectedItems();

		if (selectedValue.isEmpty() == false)
		{
			result = selectedValue.get(0).getValueAsString(LackActivityFilterView.DisplayValueMapping);
		}

		return result;
	}

	/**
	 * Returns the named column of the first selected row as an Integer, or null when nothing is
	 * selected; getValue relies on that null to decide whether it builds its array.
	 */
	private Integer getComboBoxValue(ComboBoxManager manager, String columnName)
	{
		Integer result = null;
		List<DataRow> selectedValue = manager.getSelectedItems();

		if (selectedValue.isEmpty() == false)
		{
			DataRow dataRow = selectedValue.get(0);
			result = dataRow.getValueAsInt(columnName);
		}

		return result;
	}

	/**
	 * The null check covers a selection change that fires before _kindCombo is assigned. The
	 * kind's ValueMapping column is what picks the repository, while fillDataSource filters by the
	 * PromotionTypeId column of the same row.
	 */
	private void handleKindValueChanged() throws Exception
	{
		if (this._kindCombo != null)
		{
			Integer result = null;
			List<DataRow> selectedValue = this._kindCombo.getManager().getSelectedItems();
			int size = selectedValue.size();

			if (size > 0)
			{
				result = selectedValue.get(0).getValueAsInt(LackActivityFilterView.ValueMapping);
			}

			this.reloadActivityTypCombo(result);
		}
	}

	private void initialize(Context context) throws Exception
	{
		this.addView(this.createContentLayout(context));
		this.setBackgroundColor(CustomColor.WINDOW_BACKGROUND_COLOR);
	}

	/**
	 * With no kind, the combo is disabled and cleared. Otherwise kind values 1 to 5 each map to
	 * one repository; for example, value 2 selects the survey repository, which refills the combo
	 * filtered by the kind row's PromotionTypeId.
	 */
	private void reloadActivityTypCombo(Integer activityKind) throws Exception
	{
		if (activityKind == null)
		{
			this._activityTypeCombo.setEnabled(false);
			this._activityTypeCombo.getManager().clearSelection();
		}
		else
		{
			ILackActivityTypeRepository repository = null;

			//Type
			switch (activityKind)
			{
			case 1:
				repository = new LackActivityActivityRepository();
				break;
			case 2:
				repository = new LackActivitySurveyRepository();
				break;
			case 3:
				repository = new LackActivityDocumentRepository();
				break;
			case 4:
				repository = new LackActivitySalesPromotionRepository();
				break;
			case 5:
				repository = new LackActivityConsumerPromotionRepository();
				break;
			}

			ComboBoxManager comboManager = this._activityTypeCombo.getManager();
			fillDataSource(comboManager, null, repository);
			// The combo is enabled only when the refill produced rows, so a kind with no activity
			// types leaves it disabled.
			this._activityTypeCombo.setEnabled(comboManager.getDataSource().hasElements());
		}
	}

	/**
	 * Only toggles the hard-required flag; createContentLayout calls it with false, so activity
	 * type never blocks validation.
	 */
	private void setActivityTypeComboIsRequired(boolean isRequired)
	{
		this._activityTypeCombo.setHardRequired(isRequired);
	}

	/**
	 * App parameter 140 is read once and cached. When it holds an integer, that value is a period
	 * type id, and the box is set to its day difference minus one; for example, a difference of 7
	 * shows "6". If the parameter is missing or has no value, the box keeps its current text,
	 * which is empty after a clear.
	 */
	private void setCountDayDefaultValue() throws Exception
	{
		if (this._parameterPeriodType == null)
		{
			this._parameterPeriodType = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(140));
		}

		if (_parameterPeriodType != null && _parameterPeriodType.hasValue())
		{
			Integer periodTypeId = _parameterPeriodType.getValueAsInt();

			if (periodTypeId != null)
			{
				TimePeriodRepository timePeriodRepository = new TimePeriodRepository(null);
				Integer dayCount = timePeriodRepository.getDaysDifference(periodTypeId).intValue() - 1;
				this._countDayTextBox.setTextValue(dayCount.toString());
			}
		}
	}

}
