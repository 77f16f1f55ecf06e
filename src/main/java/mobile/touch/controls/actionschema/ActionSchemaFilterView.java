/*
 * Builds a scrollable filter panel with four required dialog combo boxes for scheme, period, party
 * and presentation, and exposes their selections through the ICustomFilter contract. Construction
 * creates the combos in that order, then fills the party and presentation lists from their
 * repositories with fixed default selections. The scheme list is filled only when refresh receives
 * entity data carrying a party role type id. Selecting a scheme passes that row's time period type
 * id into a reload of the period combo, which stays disabled until a scheme row supplies such an
 * id. getValue yields the four selected integers only when all four combos have a selection, and
 * getTextValue renders the chosen display texts as styled title and value lines.
 */
package mobile.touch.controls.actionschema;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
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
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.actionschema.ISchemaRepository;
import mobile.touch.repository.actionschema.PartyListRepository;
import mobile.touch.repository.actionschema.PeriodListRepository;
import mobile.touch.repository.actionschema.PresentationListRepository;
import mobile.touch.repository.actionschema.SchemaListRepository;

public class ActionSchemaFilterView
        extends ScrollPanel
        implements ICustomFilter
{
    //region Constants and fields
    private static final Entity PartyRoleTypeEntity = EntityType.PartyRoleType.getEntity();
    /**
     * Used only to build TimePeriodTypeField, the key under which the chosen scheme's period type
     * is passed to the period repository.
     */
    private static final Entity TimePeriodTypeEntity = EntityType.TimePeriodType.getEntity();
    /**
     * Both paddings are scaled through DisplayMeasure so they follow the device's display metrics;
     * HPadding is applied left and right, BottomPadding only below the combo column.
     */
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(5);
    /**
     * Titles and values share this size; only the typeface style differs, normal for titles and
     * bold for values.
     */
    private static final Float TextValueSize = 12f;
    private static final Integer TextTitleStyle = Typeface.NORMAL;
    private static final Integer TextValueStyle = Typeface.BOLD;

    /**
     * Column holding each row's integer value; getComboBoxValue reads it, autoSelectScheme reads
     * it, and every combo manager uses it as its value mapping.
     */
    private static final String ValueMapping = "ValueMapping";
    /**
     * Scheme rows carry the period type id in this column; handleSchemeValueChanged reads it from
     * the selected scheme.
     */
    private static final String TimePeriodTypeMapping = "TimePeriodTypeId";
    /**
     * Column shown in each combo and read by getComboBoxTextValue for the summary text.
     */
    private static final String DisplayValueMapping = "DisplayValueMapping";
    /**
     * Column read from the PartyRoleType entity in refresh to filter the scheme list.
     */
    private static final String PartyRoleTypeIdMapping = "Id";

    private static final EntityField TimePeriodTypeField = new EntityField(TimePeriodTypeEntity, TimePeriodTypeMapping);

    private static final String PeriodLabelText =
            Dictionary.getInstance().translate("c0241034-ef71-406f-b608-693f2a76af96","Period", ContextType.UserMessage);
    private static final String PartyLabelText =
            Dictionary.getInstance().translate("174f912f-b7ef-44eb-a964-90f2c9266d84","Pokazuj podmioty", ContextType.UserMessage);
    private static final String PresentationLabelText =
            Dictionary.getInstance().translate("457262a5-360b-4498-a78c-9c8193435d27","Sposób prezentacji", ContextType.UserMessage);

    /**
     * These titles prefix each line built by getTextValue, in the order scheme, period, party,
     * presentation.
     */
    private static final String SchemaTitleText =
            Dictionary.getInstance().translate("f24ef406-3733-43e9-bda4-03af0ee6f00d","Schemat: ", ContextType.UserMessage);
    private static final String PeriodTitleText =
            Dictionary.getInstance().translate("ca5085fd-989a-4972-8c87-c0aefa7591f9","Period: ", ContextType.UserMessage);
    private static final String PartyTitleText =
            Dictionary.getInstance().translate("15dfb5d6-b223-4134-b951-0a8d65582650","Podmioty: ", ContextType.UserMessage);
    private static final String PresentationTitleText =
            Dictionary.getInstance().translate("76afe642-1b9e-4376-aef2-6754ed3eacb1","Prezentacja: ", ContextType.UserMessage);

    /**
     * Shown once as a short toast whenever validate finds any failing combo.
     */
    private static final String ErrorMessage =
            Dictionary.getInstance().translate("504a2342-138f-40ff-b693-ed9439dc57af","Wszystkie wartości muszą być wypełnione!", ContextType.UserMessage);

    /**
     * All four are assigned in createContentLayout during construction and are not replaced
     * afterwards.
     */
    private ComboBox _schemeCombo, _periodCombo, _partyCombo, _presentationCombo;
    /**
     * Header text returned by getHeaderText; null until setHeaderText is called.
     */
    private String _text;

    /**
     * Instance initializers run after super(...) returns and before initialize, so this label and
     * the listener below are ready when the scheme combo is built.
     */
    private final String SchemaLabelText =
            Dictionary.getInstance().translate("1b2cd67d-bfd2-4054-b890-49c46c2416c7", "Schemat", ContextType.UserMessage);
    /**
     * Registered on the scheme combo only; exceptions from the period reload propagate to the
     * caller of selectedChanged.
     */
    private OnSelectedChanged _schemeValueChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged()
                throws Exception
        {
            ActionSchemaFilterView.this.handleSchemeValueChanged();
        }
    };
    //endregion

    //region Constructors
    public ActionSchemaFilterView(Context context)
            throws Exception
    {
        // Each constructor calls initialize right after super, so all four combos exist and are
        // filled once construction returns.
        super(context);
        this.initialize(context);
    }

    public ActionSchemaFilterView(Context context, AttributeSet attrs)
            throws Exception
    {
        super(context, attrs);
        this.initialize(context);
    }

    public ActionSchemaFilterView(Context context, AttributeSet attrs, int defStyle)
            throws Exception
    {
        super(context, attrs, defStyle);
        this.initialize(context);
    }
    //endregion

    //region Override members

    @Override
    public void beforeShow()
            throws Exception
    {
        // Preselects the scheme when the refreshed scheme list has exactly one row.
        this.autoSelectScheme();
    }
    @Override
    public void clearValue(Object object)
    {
        // clearValue declares no checked exceptions, so any failure while resetting is routed to
        // ExceptionHandler instead of propagating.
        try
        {
            this._schemeCombo.getManager().clearSelection();
            this._periodCombo.getManager().clearSelection();
            // Party and presentation go back to the same defaults that fillPartyCombo and
            // fillPresentationCombo set after filling, 2 and 1.
            this._partyCombo.setSelectedValue(2);
            this._presentationCombo.setSelectedValue(1);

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

    @Override
    public CharSequence getTextValue()
    {
        // An unselected combo still yields a line, because getComboBoxTextValue returns "" rather
        // than null; e.g. with only scheme "A" chosen, the result holds the scheme title plus A,
        // followed by three titles with empty values.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String schemaValueText = this.getComboBoxTextValue(_schemeCombo.getManager());
        this.createValueRow(ssb, SchemaTitleText, schemaValueText);

        String periodValueText = this.getComboBoxTextValue(_periodCombo.getManager());
        this.createValueRow(ssb, PeriodTitleText, periodValueText);

        String partyValueText = this.getComboBoxTextValue(_partyCombo.getManager());
        this.createValueRow(ssb, PartyTitleText, partyValueText);

        String presentationValueText = this.getComboBoxTextValue(_presentationCombo.getManager());
        this.createValueRow(ssb, PresentationTitleText, presentationValueText);

        return ssb;
    }

    @Override
    public Object getValue()
    {
        // The array order is fixed: e.g. scheme 5, period 12, party 2, presentation 1 gives {5,
        // 12, 2, 1}; if any one is missing the result is null.
        Object value = null;
        Integer schemeValue = this.getComboBoxValue(_schemeCombo.getManager());
        Integer periodValue = this.getComboBoxValue(_periodCombo.getManager());
        Integer partyValue = this.getComboBoxValue(_partyCombo.getManager());
        Integer presentationValue = this.getComboBoxValue(_presentationCombo.getManager());

        if (schemeValue != null && periodValue != null && partyValue != null && presentationValue != null)
        {
            value = new Integer[]{schemeValue, periodValue, partyValue, presentationValue};
        }

        return value;
    }

    public void refresh(EntityData entityData)
            throws Exception
    {
        // The cast assumes the stored value is an Integer; a null id is passed on unchanged and
        // ends up as a null filter value for the scheme repository.
        Integer partyRoleTypeId = (Integer) entityData.getEntityValueFromDataCollection(PartyRoleTypeIdMapping, PartyRoleTypeEntity);
        this.refreshSchemeDataSource(partyRoleTypeId);
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck checkValue)
    {
        // Bez implementacji.
    }

    @Override
    public boolean validate()
            throws Exception
    {
        // Every combo was created hard-required with validation enabled, so an empty selection in
        // any of them contributes a failing entry here.
        List<PropertyValidation> results = new ArrayList<PropertyValidation>();
        results.addAll(_schemeCombo.getValidationInfo());
        results.addAll(_periodCombo.getValidationInfo());
        results.addAll(_partyCombo.getValidationInfo());
        results.addAll(_presentationCombo.getValidationInfo());

        boolean isValid = ValidationChecker.isValid(results);

        if (!isValid)
        {
            Toast.makeText(this.getContext(), ActionSchemaFilterView.ErrorMessage, Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }
    //endregion

    //region Protected methods
    protected IDataSource createDataSource()
    {
        // Each combo gets its own empty data source; createComboBox attaches nothing when this
        // returns null, so an override may opt out.
        IDataSource result = new DataSource(null, 0, null);

        return result;
    }
    //endregion

    //region Private methods
    protected void handleSchemeValueChanged()
            throws Exception
    {
        // The guard skips the reload while _schemeCombo is unassigned; the listener is registered
        // before createSchemeComboBox returns the combo to the field.
        if (this._schemeCombo != null)
        {
            List<DataRow> dataRows = this._schemeCombo.getManager().getSelectedItems();

            Integer timePeriodTypeId = null;
            int count = dataRows.size();

            // Only the first selected scheme row counts; with no selection the id stays null,
            // which disables and clears the period combo.
            if (count > 0)
            {
                timePeriodTypeId = dataRows.get(0).getValueAsInt(TimePeriodTypeMapping);
            }

            this.reloadPeriodCombo(timePeriodTypeId);
        }
    }

    private void autoSelectScheme()
            throws Exception
    {
        ComboBoxManager manager = this._schemeCombo.getManager();
        IDataSource dataSource = manager.getDataSource();
        int count = dataSource.getCount();
        // Zero rows or more than one row leave the current scheme selection untouched.
        if (count == 1)
        {
            DataRow dataRow = dataSource.getRow(0);
            Integer value = dataRow.getValueAsInt(ValueMapping);
            manager.setSelectedValue(value);
        }
    }

    /**
     * Tworzy comboBox dla listy.
     * @param context Kontekst.
     * @param labelText Tekst etykiety.
     * @return ComboBox.
     */
    private ComboBox createComboBox(Context context, String labelText)
            throws Exception
    {
        // Shared setup: every combo is full width, required, validated, opened as a dialog and
        // cannot be cleared by the user.
        ComboBox result = new ComboBox(context);
        result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        result.setLabelText(labelText);
        result.setHardRequired(true);
        result.setDialogMode(true);
        result.setEnabled(true);
        result.setEnableValidation(true);
        result.setEnableClear(false);

        ComboBoxManager manager = result.getManager();
        IControlProperties controlProperties = new ControlPropertiesProvider();
        // The minimum item count for quick search comes from ControlPropertiesProvider.
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
        manager.setValueMapping(ActionSchemaFilterView.ValueMapping);
        manager.setColumnMapping(DisplayValueMapping);
        manager.setSelectFirstItemIfOnlyOne(true);
        manager.setSupportValidation(true);

        // createDataSource is called once per combo, so no data source instance is shared between
        // combos.
        IDataSource dataSource = this.createDataSource();
        if (dataSource != null)
        {
            manager.setDataSource(dataSource);
        }

        return result;
    }

    /**
     * Tworzy kontener na tresc filtra.
     * @param context Kontekst.
     * @return Kontener.
     */
    private LinearLayout createContentLayout(Context context)
            throws Exception
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.VERTICAL);
        result.setPadding(HPadding, 0, HPadding, BottomPadding);

        // One layout info object is reused for all four controls, which are stacked vertically in
        // creation order.
        ControlLayoutInfo layoutInfo = new ControlLayoutInfo(null, null);
        this._schemeCombo = this.createSchemeComboBox(context);
        result.addControl(this._schemeCombo, layoutInfo);

        this._periodCombo = this.createPeriodComboBox(context);
        result.addControl(this._periodCombo, layoutInfo);

        this._partyCombo = this.createPartyComboBox(context);
        result.addControl(this._partyCombo, layoutInfo);

        this._presentationCombo = this.createPresentationComboBox(context);
        result.addControl(this._presentationCombo, layoutInfo);

        // Filling happens only after all four combos exist, because the fill methods reach the
        // party and presentation combos through their fields.
        this.fillPresentationCombo();
        this.fillPartyCombo();

        return result;
    }

    /**
     * Tworzy comboBox dla listy podmiotów.
     * @param context Kontekst.
     * @return ComboBox.
     */
    private ComboBox createPartyComboBox(Context context)
            throws Exception
    {
        ComboBox result = this.createComboBox(context, ActionSchemaFilterView.PartyLabelText);
        return result;
    }

    /**
     * Tworzy comboBox dla listy peroidow
     * @param context Kontekst.
     * @return ComboBox.
     */
    private ComboBox createPeriodComboBox(Context context)
            throws Exception
    {
        ComboBox result = this.createComboBox(context, ActionSchemaFilterView.PeriodLabelText);
        // Stays disabled until reloadPeriodCombo receives a non-null period type id.
        result.setEnabled(false);

        return result;
    }

    /**
     * Tworzy comboBox dla listy sposobów prezentacji
     * @param context Kontekst.
     * @return ComboBox.
     */
    private ComboBox createPresentationComboBox(Context context)
            throws Exception
    {
        ComboBox result = this.createComboBox(context, ActionSchemaFilterView.PresentationLabelText);

        return result;
    }

    /**
     * Tworzy comboBox z listą schematów.
     * @param context Kontekst.
     * @return ComboBox.
     */
    private ComboBox createSchemeComboBox(Context context)
            throws Exception
    {
        ComboBox result = this.createComboBox(context, this.SchemaLabelText);
        // Changes to the scheme drive the period reload through _schemeValueChanged.
        result.addOnSelectedChanged(this._schemeValueChanged);

        return result;
    }

    /**
     * Tworzy dane dla lity schematów.
     * @param partyRoleTypeId Id typu podmiotu.
     * @return Dane o rodzaju podmiotu.
     */
    private EntityData createSchemeEntityData(Integer partyRoleTypeId)
    {
        EntityData result = new EntityData();
        // The scheme repository receives the party role type id under its PartyRoleTypeField key;
        // a null id is stored as null.
        result.setValue(SchemaListRepository.PartyRoleTypeField, partyRoleTypeId);

        return result;
    }

    /**
     * Dodaje nowy wiersz do filtra ze zdefiniowanymi stylami.
     * @param builder Buider wiersza.
     * @param titleText Tytuł.
     * @param valueText Wartosć.
     */
    private void createValueRow(SpannableStringBuilder builder, String titleText, String valueText)
    {
        // Only a null value suppresses the row; an empty string still writes the title with an
        // empty bold value.
        if (valueText != null)
        {
            SpannableString title = SpannableTextUtils.createFormatedText(titleText, CustomColor.DEFAULT_TEXT_COLOR, ActionSchemaFilterView.TextValueSize, ActionSchemaFilterView.TextTitleStyle);
            builder.append(title);

            SpannableString value = SpannableTextUtils.createFormatedText(valueText, CustomColor.DEFAULT_TEXT_COLOR, ActionSchemaFilterView.TextValueSize, ActionSchemaFilterView.TextValueStyle);
            builder.append(value);
            // Every written row ends with a newline, including the last one.
            builder.append("\n");
        }
    }

    /**
     * Wypełnia ComboBoxManager przekazanymi danymi.
     * @param comboBoxManager Obiekt do wypełnienia.
     * @param eventData Dane.
     * @param listRepository Repozytorium.
     */
    private void fillDataSource(ComboBoxManager comboBoxManager, EntityData eventData, ISchemaRepository listRepository)
            throws Exception
    {
        // The selection is cleared before refilling so no stale row stays selected; the repository
        // fills the manager's existing data source instance.
        comboBoxManager.clearSelection();
        IDataSource dataSource = comboBoxManager.getDataSource();
        listRepository.fillDataSource(dataSource, eventData);
    }

    /**
     * Wypełnia ComboBox podmiotów.
     */
    private void fillPartyCombo()
            throws Exception
    {
        ComboBoxManager manager = this._partyCombo.getManager();

        PartyListRepository listRepository = new PartyListRepository();
        this.fillDataSource(manager, null, listRepository);
        // Default party value applied after each fill; clearValue restores the same value.
        this._partyCombo.setSelectedValue(2);
    }

    /**
     * Wypełnia ComboBox sposobów prezentacji.
     */
    private void fillPresentationCombo()
            throws Exception
    {
        ComboBoxManager manager = this._presentationCombo.getManager();

        PresentationListRepository listRepository = new PresentationListRepository();
        this.fillDataSource(manager, null, listRepository);
        this._presentationCombo.setSelectedValue(1);
    }

    /**
     * Pobiera aktualna wartość wyboru jako tekst.
     * @param comboBoxManager Obiekt zawierający wartość 'text'.
     * @return Tekst.
     */
    private String getComboBoxTextValue(ComboBoxManager comboBoxManager)
    {
        // Returns "" when nothing is selected; with several selections only the first row's
        // display text is used.
        String result = "";
        List<DataRow> selectedItem = comboBoxManager.getSelectedItems();
        if (!selectedItem.isEmpty())
        {
            DataRow selected = selectedItem.get(0);
            result = selected.getValueAsString(DisplayValueMapping);
        }

        return result;
    }

    /**
     * Pobiera aktualną wartość wyboru jako Integer.
     * @param comboBoxManager Obiekt zawierający wartość.
     * @return Wartość.
     */
    private Integer getComboBoxValue(ComboBoxManager comboBoxManager)
    {
        // Returns null when nothing is selected, which getValue treats as an incomplete filter.
        Integer result = null;
        List<DataRow> selectedItem = comboBoxManager.getSelectedItems();
        if (!selectedItem.isEmpty())
        {
            DataRow selected = selectedItem.get(0);
            result = selected.getValueAsInt(ValueMapping);
        }

        return result;
    }

    /**
     * Inicjalizuje komponent.
     * @param context Kontekst.
     */
    private void initialize(Context context)
            throws Exception
    {
        // The vertical panel becomes the single child of this scroll panel.
        LinearLayout content = this.createContentLayout(context);
        this.addView(content);
    }

    /**
     * Wczytuje źrodło danych o dostępnych schematach.
     * @param partyRoleTypeId Id typu podmiotu.
     */
    private void refreshSchemeDataSource(Integer partyRoleTypeId)
            throws Exception
    {
        ComboBoxManager manager = this._schemeCombo.getManager();

        EntityData eventData = this.createSchemeEntityData(partyRoleTypeId);
        SchemaListRepository listRepository = new SchemaListRepository();
        this.fillDataSource(manager, eventData, listRepository);
    }

    /**
     * Przeładowuje zawartość comboBoxa z listą okresów.
     * @param timePeriodTypeId Wybrany aktualnie typ okresu.
     */
    private void reloadPeriodCombo(Integer timePeriodTypeId)
            throws Exception
    {
        // A null type id disables the period combo and drops its selection without touching its
        // rows.
        if (timePeriodTypeId == null)
        {
            this._periodCombo.setEnabled(false);
            this._periodCombo.getManager().clearSelection();
        }
        else
        {
            EntityData eventData = new EntityData();
            eventData.setValue(TimePeriodTypeField, timePeriodTypeId);

            ComboBoxManager manager = this._periodCombo.getManager();

            PeriodListRepository listRepository = new PeriodListRepository();
            IDataSource dataSource = manager.getDataSource();
            // The previous selection is captured before fillDataSource clears it, so it can be
            // restored after the refill.
            List<DataRow> lastSelectedRow = dataSource.getSelectedItems();
            // With no previous selection this stays 0, so the first row is selected whenever the
            // refilled list is not empty.
            Integer lastSelectedIndex = 0;
            if (!lastSelectedRow.isEmpty())
            {
                DataRow row = lastSelectedRow.get(0);
                lastSelectedIndex = row.getItemId();
            }
            this.fillDataSource(manager, eventData, listRepository);

            if (dataSource.hasElements())
            {
                // The previous row's item id is used as the position in the refilled list; e.g. a
                // previous item id of 3 selects the row getRow(3) returns, and a null result
                // leaves nothing selected.
                DataRow row = dataSource.getRow(lastSelectedIndex);
                if (row!=null)
                {
                    dataSource.addSelectedItem(row);
                    // The row was added straight to the data source, so the manager is told to
                    // pick up the new selection.
                    manager.updateSelectedValues();
                }
            }
            // The combo is enabled for any non-null type id, even when the refilled list has no
            // rows.
            this._periodCombo.setEnabled(true);
        }
    }
    //endregion
}
