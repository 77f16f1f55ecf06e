/*
 * Builds a scrollable filter form for RAO route optimization with combo boxes for indicator
 * definitions ("aspects"), task priorities, a customer-suggestion option and the actual plan, plus
 * a date picker and a distance checkbox with a seek bar. The constructors read whether RAO is
 * enabled for the user before building the controls, and that flag decides which combos are shown
 * and summarized. Selections unlock one another: choosing an aspect enables priority, and choosing
 * a date enables the actual plan combo and the distance checkbox, whose check reveals the seek
 * bar. The host calls beforeShow before display, then validate, getValue or getFilterSettings, and
 * getTextValue, all of which read the live controls.
 */
package mobile.touch.controls.rao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.CSVUtil;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControlProperties;
import zallatia.common.OnClearFilter;
import zallatia.common.SpannableTextUtils;
import zallatia.common.UnitLengthMeasure;
import zallatia.common.UnitLengthType;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.SeekBar;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.filter.ICustomFilter;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.entity.rao.RAORouteOptimalization;
import mobile.touch.repository.rao.RAOFilterActualPlanRepository;

import neon.core.R;
import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

/**
 * Implements ICustomFilter so a list can host it as a filter panel; the filter state lives in the
 * child controls, and _filterSettings is only a cached object that is rewritten on every read.
 */
public class RAOFilterView extends ScrollPanel implements ICustomFilter
{
    /**
     * Column read only by autoSelectScheme to take the id of the single aspect row.
     */
    private static final String ValueMapping = "ValueMapping";
    /**
     * Each value-mapping name is the column that a combo's manager stores as its value;
     * getComboBoxValue reads the same column as an int from the first selected row.
     */
    public static final String RAODefinitionValueMapping = "RAOIndicatorDefinitionId";
    public static final String PriorityValueMapping = "TaskPriorityId";
    public static final String WithSuggestionValueMapping = "TypeId";
    public static final String ActualPlanValueMapping = "ActualPlan";

    /**
     * Display column shared by every combo and joined into the summary text by
     * getComboBoxTextValue.
     */
    private static final String DisplayValueMapping = "Name";
    /**
     * Scaled pixel padding; BottomPadding is also used on the left, top and bottom of the distance
     * checkbox row.
     */
    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(15);

    /**
     * Translated once at class load; the Label texts caption the controls, while the Title texts
     * end with a colon and prefix rows in the getTextValue summary.
     */
    private static final String AspectRAOLabelText = Dictionary.getInstance().translate("c829e711-d19b-41ab-b9ae-4a8b28f79904", "Aspekt RAO", ContextType.UserMessage);
    private static final String AspectRAOTitleText = Dictionary.getInstance().translate("69bd9d97-2ad9-4e94-a810-10950c95d6b3", "Aspekt RAO: ", ContextType.UserMessage);
    private static final String PriorityLabelText = Dictionary.getInstance().translate("8093b9a2-4061-47fe-8194-292dca25921e", "Priorytet", ContextType.UserMessage);
    private static final String PriorityTitleText = Dictionary.getInstance().translate("536e085f-aed3-4561-aaa1-e18f0e23a722", "Priorytet: ", ContextType.UserMessage);
    private static final String WithSuggestionLabelText = Dictionary.getInstance().translate("93aa7c5c-f05d-489c-8199-fd16e0e28d9b", "Pokazuj klientów", ContextType.UserMessage);
    private static final String WithSuggestionTitleText = Dictionary.getInstance().translate("4744903c-a26a-4cdc-accb-9a8e0408e707", "Pokazuj klientów: ", ContextType.UserMessage);
    private static final String DateLabelText = Dictionary.getInstance().translate("e185b0ce-5da2-4ba1-b327-dde346d456ff", "Data", ContextType.UserMessage);
    private static final String SuggestionDateTitleText = Dictionary.getInstance().translate("beea0e06-3cca-485d-ba61-4ca2093e06b6", "Data:", ContextType.UserMessage);
    private static final String DistanceCheckBoxLabel = Dictionary.getInstance().translate("68f4c19a-a73d-44fd-85fb-9e8f6cfa957e", "Filtruj wg odległości", ContextType.UserMessage);

    /**
     * Unit suffixes for the seek bar, chosen in createDistanceLayout by the unit length setting.
     */
    private static final String KmTranslate = Dictionary.getInstance().translate("8758729d-3169-403c-a4c4-c4641527766b", "km", ContextType.UserMessage);
    private static final String MiTranslate = Dictionary.getInstance().translate("b5bf6afc-1aff-40be-9d6f-24461bda2529", "mi", ContextType.UserMessage);

    private static final String ActualPlanLabelText = Dictionary.getInstance().translate("20d1acb6-81d7-4075-8821-fd94089c1817", "Aktualny plan", ContextType.UserMessage);
    private static final String ActualPlanTitleText = Dictionary.getInstance().translate("ea8566c7-bcd2-4fef-b8d8-d5a92823f5d1", "Aktualny plan: ", ContextType.UserMessage);

    private static final String DistanceTitleText = Dictionary.getInstance().translate("ff4ef2dd-06cf-439f-9bf3-981b6ac3d5a7", "Odległość:", ContextType.UserMessage);

    /**
     * Toast text shown when validate finds a combo validation problem.
     */
    private static final String ErrorMessage = Dictionary.getInstance().translate("504a2342-138f-40ff-b693-ed9439dc57af", "Wszystkie wartości muszą być wypełnione!", ContextType.UserMessage);

    /**
     * Summary styling: titles are normal weight, values bold, and both share one color and a 12f
     * size.
     */
    private static final Integer TextTitleStyle = Typeface.NORMAL;
    private static final Integer TextValueColor = CustomColor.DEFAULT_TEXT_COLOR;
    private static final Float TextValueSize = 12f;
    private static final Integer TextValueStyle = Typeface.BOLD;

    private static final int SeparatorFirstColor = Color.rgb(183, 188, 198);

    private DatePickerView _datePicker;
    private ComboBox _aspectRAOCombo;
    private ComboBox _priorityCombo;
    private ComboBox _withSuggestionRAOCombo;
    private ComboBox _actualPlanCombo;
    /**
     * Header text is only stored and returned; nothing else in the view reads it.
     */
    private String _text;
    /**
     * Public and also set through setOnClearFilter; called at the end of clearValue once the
     * controls are reset.
     */
    public OnClearFilter _onClearFilter;
    /**
     * Read once in the constructor and never changed; it gates both which combos are added to the
     * layout and which summary rows getTextValue writes.
     */
    private boolean isRAOEnabled;
    private VerticalSpacer _distanceDivider;
    private CheckBox _distanceCheckBox;
    private Label _checkBoxLabel;
    private SeekBar _seekBar;
    /**
     * Lower bound of the seek bar, also used by beforeShow to compute the default midpoint.
     */
    private final int _minDistance = 10;
    /**
     * Distance checkbox listener; it only changes visibility of the seek bar and divider.
     */
    private CompoundButton.OnCheckedChangeListener _distanceCheckedChange = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            handleDistanceCheckBoxChanged(isChecked);
        }
    };

    /**
     * Date handed over before display; beforeShow applies it once and then clears it.
     */
    private Date _initialSuggestionDate;
    /**
     * Stays null until the first beforeShow sets the default; because it is then non-null, later
     * calls keep the user's slider position.
     */
    private Integer _initialDistance;
    /**
     * Created lazily and reused, so every caller of getFilterSettings shares the same instance.
     */
    private RAORouteOptimalization _filterSettings;

    /**
     * Written only by handleAspectRAOValueChanged, keyed by RAODefinitionValueMapping with the
     * full list of selected aspect values.
     */
    private HashMap<String, Object> _selectedValues = new HashMap<String, Object>();
    /**
     * Fired by the aspect combo so priority can be enabled or cleared.
     */
    private OnSelectedChanged _aspectRAOValueChanged = new OnSelectedChanged()
    {
        public void selectedChanged() throws Exception
        {
            handleAspectRAOValueChanged();
        }
    };
    /**
     * Fired by the date picker, including when the date becomes null, to update the date-dependent
     * controls.
     */
    private OnSelectedChanged _suggestionDateChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            handleSuggestionDateChanged();
        }
    };

    /**
     * isRAOEnabled must be assigned before initialize, because createContentLayout reads it when
     * deciding which combos to add; the other two constructors keep the same order.
     */
    public RAOFilterView(Context context) throws Exception
    {
        super(context);

        this.isRAOEnabled = RAOManager.getInstance().isRAOEnabledForUser();
        this.initialize(context);
    }

    public RAOFilterView(Context context, AttributeSet attributeSet) throws Exception
    {
        super(context, attributeSet);

        this.isRAOEnabled = RAOManager.getInstance().isRAOEnabledForUser();
        this.initialize(context);
    }

    public RAOFilterView(Context context, AttributeSet attributeSet, int defaultStyle) throws Exception
    {
        super(context, attributeSet, defaultStyle);

        this.isRAOEnabled = RAOManager.getInstance().isRAOEnabledForUser();
        this.initialize(context);
    }

    /**
     * Prepares the form each time it is about to be shown: auto-selection, pending date, then
     * default distance.
     */
    public void beforeShow() throws Exception
    {
        this.autoSelectScheme();

        // The handler is called explicitly after setting the date so the actual plan combo and
        // distance checkbox are enabled as if the user had picked it; clearing the field stops
        // later calls from overwriting the user's date.
        if (_initialSuggestionDate != null)
        {
            _datePicker.setDate(_initialSuggestionDate);
            _initialSuggestionDate = null;
            this.handleSuggestionDateChanged();
        }


        // Default is the middle of the seek bar range, e.g. with a scale of 100: (100 - 10) / 2.0
        // = 45.0, cast to 45, plus 10 gives 55.
        if (_initialDistance == null)
        {
            _initialDistance = ((int) ((RAOManager.getInstance().getRAOSeekBarScale() - _minDistance ) / 2.0)) + _minDistance ;
            _seekBar.setProgress(_initialDistance);
        }

    }

    /**
     * Resets all four combos and the date; the argument is ignored. updateSelectedItems follows
     * each clearSelection so the displayed selection matches the emptied manager.
     */
    public void clearValue(Object dummy)
    {
        try
        {
            _aspectRAOCombo.getManager().clearSelection();
            _aspectRAOCombo.updateSelectedItems();
            _priorityCombo.getManager().clearSelection();
            _priorityCombo.updateSelectedItems();
            _withSuggestionRAOCombo.getManager().clearSelection();
            _withSuggestionRAOCombo.updateSelectedItems();
            _actualPlanCombo.getManager().clearSelection();
            _actualPlanCombo.updateSelectedItems();
            _datePicker.setDate(null);

            if (_onClearFilter != null)
            {
                _onClearFilter.clearFilter();
            }
        }
        catch (Exception ex)
        {
            // Failures are passed to ExceptionHandler because this method declares no checked
            // exceptions.
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Multi-choice combos supply their whole selected value lists, single-choice ones the int of
     * their first selected row; the distance is the slider value only while the checkbox is
     * checked, and the applied flag is 1 or 0 from hasSelectedValues.
     */
    public RAORouteOptimalization getFilterSettings()
    {
        if (_filterSettings == null) _filterSettings = new RAORouteOptimalization();

        _filterSettings.setRAOIndicatorDefinitionIds(this.getComboBoxValueList(_aspectRAOCombo.getManager()));
        _filterSettings.setTaskPriorityIds(this.getComboBoxValueList(_priorityCombo.getManager()));
        _filterSettings.setSuggestionDate(_datePicker.getDate());
        _filterSettings.setActualPlan(this.getComboBoxValue(_actualPlanCombo.getManager(), ActualPlanValueMapping));
        // E.g. checked with progress 40 gives 40; unchecked gives null even if the slider was
        // moved earlier.
        _filterSettings.setDistance(_distanceCheckBox.isChecked()?_seekBar.getProgress():null);
        _filterSettings.setShowWithSuggestionTypeId(this.getComboBoxValue(_withSuggestionRAOCombo.getManager(), WithSuggestionValueMapping));
        _filterSettings.setFilterWasApply(hasSelectedValues() ? 1 : 0);

        return _filterSettings;
    }

    public String getHeaderText()
    {
        return _text;
    }

    public void setHeaderText(String headerText)
    {
        _text = headerText;
    }

    /**
     * Builds the multi-line summary; a row is written only when its value is non-null. Combos give
     * "" when nothing is selected, so their rows still appear with an empty value, while the
     * distance row is dropped when the checkbox is unchecked.
     */
    public CharSequence getTextValue()
    {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        if (this.isRAOEnabled)
        {
            String aspectRAOValueText = this.getComboBoxTextValue(_aspectRAOCombo.getManager());
            this.createValueRow(spanBuilder, AspectRAOTitleText, aspectRAOValueText);
            String priorityValueText = this.getComboBoxTextValue(_priorityCombo.getManager());
            this.createValueRow(spanBuilder, PriorityTitleText, priorityValueText);
            String withSuggestionValueText = this.getComboBoxTextValue(_withSuggestionRAOCombo.getManager());
            this.createValueRow(spanBuilder, WithSuggestionTitleText, withSuggestionValueText);
        }
        Date date = _datePicker.getDate();
        this.createValueRow(spanBuilder, SuggestionDateTitleText, date==null?"":DateFormatter.getInstance().formatDate(date));

        String distanceValueText = _distanceCheckBox.isChecked()?Integer.toString(_seekBar.getProgress()):null;
        this.createValueRow(spanBuilder, DistanceTitleText, distanceValueText);

        String actualPlanValueText = this.getComboBoxTextValue(_actualPlanCombo.getManager());
        this.createValueRow(spanBuilder, ActualPlanTitleText, actualPlanValueText);

        return spanBuilder;
    }

    /**
     * Reads the device-wide unit setting; createDistanceLayout uses it to choose the km or mi
     * suffix.
     */
    public UnitLengthType getUnitLengthType() throws Exception
    {
        return  UnitLengthMeasure.getInstance().getUnitLengthMeasure();
    }

    /**
     * Returns null when nothing is selected, otherwise the refreshed settings object.
     */
    public Object getValue()
    {
        return this.hasSelectedValues() ? this.getFilterSettings() : null;
    }

    /**
     * Distance is not checked here, but the distance checkbox can only be checked while a date is
     * set, and the date alone makes this true.
     */
    public boolean hasSelectedValues()
    {
        return this.getComboBoxValue(_aspectRAOCombo.getManager(), RAODefinitionValueMapping) != null ||
               this.getComboBoxValue(_priorityCombo.getManager(), PriorityValueMapping) != null ||
               _datePicker.getDate() != null ||
               this.getComboBoxValue(_actualPlanCombo.getManager(), ActualPlanValueMapping) != null ||
               this.getComboBoxValue(_withSuggestionRAOCombo.getManager(), WithSuggestionValueMapping) != null;
    }

    public void setInitialSuggestionDate(Date date)
    {
        _initialSuggestionDate = date;
    }

    public void setOnClearFilter(OnClearFilter onClearFilter)
    {
        _onClearFilter = onClearFilter;
    }

    /**
     * Server rule checks are accepted but ignored.
     */
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
    }

    /**
     * Only the four combos are validated; on success the temporary distance table is rebuilt from
     * the current filter before returning true.
     */
    public boolean validate() throws Exception
    {
        List<PropertyValidation> problems = new ArrayList<PropertyValidation>();

        problems.addAll(_aspectRAOCombo.getValidationInfo());
        problems.addAll(_priorityCombo.getValidationInfo());
        problems.addAll(_withSuggestionRAOCombo.getValidationInfo());
        problems.addAll(_actualPlanCombo.getValidationInfo());

        boolean validationResult = ValidationChecker.isValid(problems);

        if (!validationResult)
        {
            Toast.makeText(this.getContext(), ErrorMessage, Toast.LENGTH_SHORT).show();
        }
        else
        {
            this.handleReloadPartyDistanceFromRouteTmp();
        }

        return validationResult;
    }

    /**
     * Returns an empty data source with no repository and no provider.
     */
    protected IDataSource createDataSource()
    {
        return new DataSource(null, 0, null);
    }

    /**
     * Stores the selected aspect list and enables priority only while at least one aspect is
     * selected.
     */
    protected void handleAspectRAOValueChanged() throws Exception
    {
        if (_aspectRAOCombo != null)
        {
            ComboBoxManager aspectRAOManager = _aspectRAOCombo.getManager();
            List<Object> valueList = aspectRAOManager.getSelectedObjectList();

            int objectListSize = valueList.size();

            boolean RAOIndicatorDefinitionIdSelected = objectListSize > 0;
            _selectedValues.put(RAODefinitionValueMapping, valueList);

            this.setupCombosAvailability(RAOIndicatorDefinitionIdSelected);
        }
    }

    /**
     * The null checks guard against calls made before the controls exist, since the date picker is
     * created before the distance layout and the actual plan combo.
     */
    protected void handleSuggestionDateChanged() throws Exception
    {
        if (_datePicker != null)
        {

            if (_actualPlanCombo != null)
            {
                // Without a date the actual plan selection is cleared as well as disabled, so
                // getFilterSettings cannot report a plan for no date.
                if (_datePicker.getDate() == null)
                {
                    _actualPlanCombo.getManager().clearSelection();
                    _actualPlanCombo.setEnabled(false);
                }
                else
                {
                    _actualPlanCombo.setEnabled(true);
                }
            }

            if (_seekBar != null)
            {
                // Unchecking the box here also drops the distance from getFilterSettings and
                // getTextValue, and the half-transparent label marks the row as inactive.
                if (_datePicker.getDate() == null)
                {
                    _distanceCheckBox.setEnabled(false);
                    _distanceCheckBox.setChecked(false);
                    _checkBoxLabel.setAlpha(0.5f);
                }
                else
                {
                    _distanceCheckBox.setEnabled(true);
                    _checkBoxLabel.setAlpha(1);
                }
            }
        }
    }

    /**
     * When the aspect data source holds exactly one row, its id is selected so the user need not
     * pick it; with zero or several rows nothing changes.
     */
    private void autoSelectScheme() throws Exception
    {
        ComboBoxManager aspectRAOComboBoxManager = _aspectRAOCombo.getManager();
        IDataSource dataSource = aspectRAOComboBoxManager.getDataSource();

        if (dataSource.getCount() == 1)
        {
            Integer value = dataSource.getRow(0).getValueAsInt(ValueMapping);
            aspectRAOComboBoxManager.setSelectedValue(value);
        }
    }

    /**
     * Starts disabled with an empty data source; fillActualPlanCombo later fills this same source,
     * and a chosen date enables the combo.
     */
    private ComboBox createActualPlanComboBox(Context context) throws Exception
    {
        ComboBox actualPlanCombo = this.createComboBox(context, ActualPlanLabelText, ActualPlanValueMapping);

        actualPlanCombo.setEnabled(false);

        DataSource dataSource = new DataSource(null, 0, null);
        actualPlanCombo.getManager().setDataSource(dataSource);

        return actualPlanCombo;
    }

    /**
     * Multi-choice, grouped by the GroupId column and loaded right away from the RAO definitions
     * repository with an empty context; its selection change drives priority availability.
     */
    private ComboBox createAspectRAOComboBox(Context context) throws Exception
    {
        ComboBox aspectRAOCombo = this.createComboBox(context, AspectRAOLabelText, RAODefinitionValueMapping);
        aspectRAOCombo.addOnSelectedChanged(_aspectRAOValueChanged);
        aspectRAOCombo.setHardRequired(false);
        aspectRAOCombo.setEnableClear(true);
        aspectRAOCombo.setSingleLine();
        ComboBoxManager comboManager = aspectRAOCombo.getManager();
        comboManager.setMultiChoice(true);
        comboManager.setMultichoiceGroupingMapping("GroupId");

        EntityData contextData = new EntityData();
        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.RAODefinitionsRepository.getValue());
        DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
        dataSource.setContextData(contextData);
        dataSource.load();
        comboManager.setDataSource(dataSource);

        return aspectRAOCombo;
    }

    /**
     * Shared setup for every combo: full width, dialog mode, validation, value and display
     * columns, and the item count at which quick search is offered.
     */
    private ComboBox createComboBox(Context context, String labelText, String valueMapping) throws Exception
    {
        ComboBox comboBox = new ComboBox(context);
        comboBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        comboBox.setLabelText(labelText);
        comboBox.setDialogMode(true);
        comboBox.setEnabled(true);
        comboBox.setEnableValidation(true);
        ComboBoxManager comboManager = comboBox.getManager();
        comboManager.setValueMapping(valueMapping);
        comboManager.setColumnMapping(DisplayValueMapping);
        comboManager.setSupportValidation(true);

        IControlProperties properties = new ControlPropertiesProvider();
        comboManager.setMinItemsCount(properties.getMinItemCountForQuickSearchDisplay());

        return comboBox;
    }

    /**
     * Builds the vertical form in display order: RAO combos, date, distance block, actual plan.
     */
    private LinearLayout createContentLayout(Context context) throws Exception
    {
        Panel contentLayout = new Panel(context);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(HPadding, 0, HPadding, BottomPadding);

        ControlLayoutInfo layoutParam = new ControlLayoutInfo(null, null);

        // The three RAO combos are built even when RAO is disabled, so the readers and handlers
        // can use them without null checks; they are just not added to the layout.
        _aspectRAOCombo = this.createAspectRAOComboBox(context);
        _priorityCombo = this.createPriorityComboBox(context);
        _withSuggestionRAOCombo = this.createShowWithSuggestionRAOComboBox(context);

        if (this.isRAOEnabled)
        {
            contentLayout.addControl(_aspectRAOCombo, layoutParam);
            contentLayout.addControl(_priorityCombo, layoutParam);
            contentLayout.addControl(_withSuggestionRAOCombo, layoutParam);
        }

        _datePicker = this.createDatePicker(context);
        contentLayout.addControl(_datePicker, layoutParam);

        LinearLayout distanceLayout = this.createDistanceLayout(context);
        contentLayout.addView(distanceLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        _actualPlanCombo = this.createActualPlanComboBox(context);
        contentLayout.addControl(_actualPlanCombo, layoutParam);

        // Must run after _actualPlanCombo is assigned, since it fills that combo's data source.
        this.fillActualPlanCombo();

        return contentLayout;
    }

    /**
     * The earliest selectable date is today's short date, and null changes are reported so
     * clearing the date still reaches handleSuggestionDateChanged.
     */
    private DatePickerView createDatePicker(Context context) throws Exception
    {
        DatePickerView datePicker = new DatePickerView(context);
        datePicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        datePicker.setLabelText(DateLabelText);
        datePicker.setDialogMode(true);
        datePicker.setEnabled(true);
        datePicker.setEnableValidation(true);
        datePicker.setOnSelectedChanged(_suggestionDateChanged);
        datePicker.setNotifyDateChangedToNull(true);

        IControlProperties controlProperties = new ControlPropertiesProvider();
        datePicker.setDisplayWeekNumbers(controlProperties.isDisplayWeeksNumbersEnabled());
        datePicker.setMinDate(DateFormatter.getInstance().getShortDate(new Date()));

        return datePicker;
    }

    /**
     * A checkbox row on top, then a divider and seek bar that stay hidden until the box is
     * checked; the box starts disabled with a half-transparent label until a date is chosen.
     */
    private LinearLayout createDistanceLayout(Context context) throws Exception
    {
        LinearLayout distanceLayout = new LinearLayout(context);
        distanceLayout.setBackgroundResource(R.drawable.white_bg);
        distanceLayout.setOrientation(LinearLayout.VERTICAL);
        distanceLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        distanceLayout.setGravity(Gravity.START);

        LinearLayout checkBoxLayout = new LinearLayout(context);
        checkBoxLayout.setPadding(BottomPadding ,BottomPadding, 0, BottomPadding);
        checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
        distanceLayout.addView(checkBoxLayout);

        _distanceCheckBox = new CheckBox(context);
        _distanceCheckBox.setStyle(CheckBoxStyle.Light);
        _distanceCheckBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        _distanceCheckBox.setChecked(false);
        _distanceCheckBox.setEnabled(false);
        _distanceCheckBox.setOnCheckedChangeListener(_distanceCheckedChange);
        checkBoxLayout.addView(_distanceCheckBox);

        _checkBoxLabel = new Label(context);
        _checkBoxLabel.setText(DistanceCheckBoxLabel);
        _checkBoxLabel.setTextColor(TextValueColor);
        _checkBoxLabel.setAlpha(0.5f);
        checkBoxLayout.addView(_checkBoxLabel);

        _distanceDivider = new VerticalSpacer(context);
        _distanceDivider.setTopLineColor(SeparatorFirstColor);
        _distanceDivider.setBottomLineColor(SeparatorFirstColor);
        _distanceDivider.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2));
        _distanceDivider.setVisibility(GONE);
        distanceLayout.addView(_distanceDivider);

        _seekBar = new SeekBar(context);
        boolean isKilometer = this.getUnitLengthType().equals(UnitLengthType.Km);
        _seekBar.setValuesSuffix(isKilometer ? KmTranslate : MiTranslate);
        _seekBar.setMin(_minDistance);
        // The seek bar runs from _minDistance up to the RAO scale read from RAOManager.
        _seekBar.setMax(RAOManager.getInstance().getRAOSeekBarScale());
        _seekBar.setVisibility(GONE);
        distanceLayout.addView(_seekBar);

        return distanceLayout;
    }

    /**
     * Multi-choice priority list, disabled until an aspect is selected, loaded immediately from
     * the priority repository.
     */
    private ComboBox createPriorityComboBox(Context context) throws Exception
    {
        ComboBox priorityCombo = this.createComboBox(context, PriorityLabelText, PriorityValueMapping);
        priorityCombo.setHardRequired(false);
        priorityCombo.setEnabled(false);
        priorityCombo.setEnableClear(true);
        priorityCombo.setSingleLine();
        ComboBoxManager priorityComboManager = priorityCombo.getManager();
        priorityComboManager.setMultiChoice(true);

        EntityData contextData = new EntityData();
        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.RepositoryPriorityList.getValue());
        DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
        dataSource.setContextData(contextData);
        dataSource.load();
        priorityComboManager.setDataSource(dataSource);

        return priorityCombo;
    }

    /**
     * Single-choice list of suggestion options, enabled from the start and loaded from its
     * repository.
     */
    private ComboBox createShowWithSuggestionRAOComboBox(Context context) throws Exception
    {
        ComboBox withSuggestionCombo = this.createComboBox(context, WithSuggestionLabelText, WithSuggestionValueMapping);
        withSuggestionCombo.setHardRequired(false);
        withSuggestionCombo.setEnabled(true);
        withSuggestionCombo.setEnableClear(true);
        ComboBoxManager withSuggestionComboManager = withSuggestionCombo.getManager();

        EntityData contextData = new EntityData();
        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.RAOSuggestionFilterOptionsRepository.getValue());
        DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
        dataSource.setContextData(contextData);
        dataSource.load();
        withSuggestionComboManager.setDataSource(dataSource);

        return withSuggestionCombo;
    }

    /**
     * Appends the title in normal style, the value in bold, then a newline; a null value skips the
     * whole row.
     */
    private void createValueRow(SpannableStringBuilder spanBuilder, String titleText, String valueText)
    {
        if (valueText != null)
        {
            SpannableString schemeTitle = SpannableTextUtils.createFormatedText(titleText, TextValueColor, TextValueSize, TextTitleStyle);
            spanBuilder.append(schemeTitle);

            SpannableString schemaValue = SpannableTextUtils.createFormatedText(valueText, TextValueColor, TextValueSize, TextValueStyle);
            spanBuilder.append(schemaValue);
            spanBuilder.append("\n");
        }
    }

    /**
     * Empties the selection first, then lets the repository fill the combo's existing data source
     * with no context.
     */
    private void fillActualPlanCombo() throws Exception
    {
        ComboBoxManager manager = _actualPlanCombo.getManager();
        RAOFilterActualPlanRepository raoFilterActualPlanRepository = new RAOFilterActualPlanRepository();

        manager.clearSelection();

        IDataSource dataSource = manager.getDataSource();
        raoFilterActualPlanRepository.fillDataSource(dataSource, null);
    }

    /**
     * Joins the display names of all selected rows with ", ", e.g. rows "A" and "B" give "A, B";
     * no selection gives "".
     */
    private String getComboBoxTextValue(ComboBoxManager comboBoxManager)
    {
        List<DataRow> selectedItems = comboBoxManager.getSelectedItems();

        if (!selectedItems.isEmpty())
        {
            StringBuilder result = new StringBuilder();
            boolean addComa = false;

            for(DataRow item : selectedItems)
            {
                if (addComa)
                {
                    result.append(", ");
                }
                else
                {
                    addComa = true;
                }

                result.append(item.getValueAsString(DisplayValueMapping));
            }

            return result.toString();
        }

        return "";
    }

    /**
     * Reads only the first selected row, so for multi-choice combos it tells only whether anything
     * is selected; with no selection it returns null.
     */
    private Integer getComboBoxValue(ComboBoxManager comboBoxManagerm, String mapping)
    {
        Integer result = null;
        List<DataRow> selectedItems = comboBoxManagerm.getSelectedItems();

        if (!selectedItems.isEmpty())
        {
            DataRow valueDataRow = selectedItems.get(0);
            result = valueDataRow.getValueAsInt(mapping);
        }

        return result;
    }

    /**
     * Returns the manager's list of selected values, used for the multi-choice combos.
     */
    private List<Object> getComboBoxValueList(ComboBoxManager comboBoxManager)
    {
        return comboBoxManager.getSelectedObjectList();
    }

    /**
     * The seek bar and divider are shown or hidden together.
     */
    private void handleDistanceCheckBoxChanged(boolean isChecked)
    {
        if (isChecked)
        {
            _seekBar.setVisibility(VISIBLE);
            _distanceDivider.setVisibility(VISIBLE);
        }
        else
        {
            _seekBar.setVisibility(GONE);
            _distanceDivider.setVisibility(GONE);
        }
    }

    /**
     * Runs only if getFilterSettings has been called before; the calls inside refresh the settings
     * from the controls, and the rebuild needs both a date and a distance.
     */
    private void handleReloadPartyDistanceFromRouteTmp() throws Exception
    {
        // E.g. a distance of 50 gives 50 / 3f = 16.67, floored to 16, so the reload covers 16 to
        // 50.
        if (_filterSettings != null && this.getFilterSettings().getSuggestionDate() != null && this.getFilterSettings().getDistance() != null)
        {
            // The lower bound of the distance range is a third of the selected distance
            Integer minDistanceInKm = (int)Math.floor(_filterSettings.getDistance()/3f);
            // Selected priority ids are passed as one comma-separated string, or null when none
            // are selected.
            String taskPriorityIds = _filterSettings.getTaskPriorityIds() != null && !_filterSettings.getTaskPriorityIds().isEmpty() ?
                    CSVUtil.arrayListToString(_filterSettings.getTaskPriorityIds()) : null;

            RAOManager.getInstance().reloadDBTempTable(_filterSettings.getSuggestionDate(), null, null, minDistanceInKm, _filterSettings.getDistance(), _filterSettings.getRAOIndicatorDefinitionId(), taskPriorityIds, null);
        }
    }

    /**
     * The form is built and attached as the single child of this scroll panel before the
     * background color is set.
     */
    private void initialize(Context context) throws Exception
    {
        LinearLayout contentLayout = this.createContentLayout(context);
        this.addView(contentLayout);
        this.setBackgroundColor(CustomColor.WINDOW_BACKGROUND_COLOR);
    }

    /**
     * Disabling priority also clears its selection, so priorities chosen under a removed aspect
     * are not kept in the filter.
     */
    private void setupCombosAvailability(boolean RAOIndicatorDefinitionIdSelected) throws Exception
    {
        if (RAOIndicatorDefinitionIdSelected)
        {
            _priorityCombo.setEnabled(true);
        }
        else
        {
            _priorityCombo.setEnabled(false);
            _priorityCombo.clearSelection();
        }
    }
}
