/*
 * Connects survey section entries to a table view, drawing header and body cells from entry state
 * and writing table edits back into those entries. While rendering, the table calls
 * onFillHeaderCell and onFillTableCell; each one turns the column's field mapping into an entry
 * definition id and an audit flag through SurveyViewHelper. A row edit arrives through changed and
 * goes to handleDataRowChanged, which finds the entry mapped to the edited property, stores the
 * value, requests section validation, re-evaluates column visibility and then refreshes the
 * adapter. synchronizeRowWithEntry works in the other direction, copying an entry's value into its
 * row while the row's change listener is detached, so the copy does not come back as an edit.
 * setCurrentSurveyPage supplies the page used for header required flags and column data.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import zallatia.common.ColumnsData;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.service.ColorFormulaService;
import zallatia.common.service.ColorFormulaService.ColorType;
import zallatia.controls.table.TableHeaderItem;
import zallatia.controls.table.TableView;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.cell.BaseTableHeaderItem;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.controls.table.cell.TableCell;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mobile.touch.core.R;
import mobile.touch.core.staticcontainers.survey.SurveyBasePageView;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.OnSurveySectionNeedsValidation;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntryRules;

/**
 * Acts as both the row-change listener and the cell-fill callback of a survey table, so it holds
 * the table, its adapter and the current page.
 */
public class TableViewDataBinder implements IDataRowChanged, OnFillTableCell
{
    /**
     * Tag key under which every header item and body cell keeps its IColumnInfo; both fill
     * callbacks read the field mapping from it.
     */
    private static final int ColumnInfoTagKey = R.id.columnInfo;
    private static final int AuditHeaderIconId = R.drawable.ico_chmurka_naglowek_kolumny;
    /**
     * Appended to a value column's mapping to find its companion color column, so a column mapped
     * as "Q" has its color in "Q_Color".
     */
    private static final String ValueColorColumnMappingSufix = "_Color";
    /**
     * match accepts a pixel only when each channel differs from FROM_COLOR by strictly less than
     * this value.
     */
    private static final int THRESHOLD = 5;
    private static final int[] FROM_COLOR = new int[] { 239, 241, 241 };
    /**
     * Static cache of tinted read-only patterns keyed by color, shared by every binder; one entry
     * is added for each distinct non-null color.
     */
    private static Map<Integer, BitmapDrawable> _bitmapDrawableMap = new HashMap<Integer, BitmapDrawable>();

    private DataSource _dataSource;
    private TableView _tableView;
    /**
     * Provides the context used to load the audit header icon, and is notified after every row
     * change.
     */
    private TableViewAdapter _tableAdapter;

    private SurveyPage _currentSurveyPage;
    /**
     * Optional listener; while it is null, row edits trigger no section validation.
     */
    private OnSurveySectionNeedsValidation _onSurveyNeedsValidation;

    /**
     * DataRow calls this after one of its values changes; all handling happens in
     * handleDataRowChanged.
     */
    @Override
    public void changed(DataRow sender, String propertyName)
            throws Exception
    {
        handleDataRowChanged(sender, propertyName);
    }

    @Override
    public void beforeFillDataView(int rowIndex, int columnIndex, TableCell tableCell, Object... params)
    {
        // Nothing to do before fill
    }

    @Override
    public void onFillHeaderCell(int columnIndex, BaseTableHeaderItem headerItem) throws Exception
    {
        // Column index -1 is ignored; only indexes from 0 up are decoded.
        if (columnIndex > -1)
        {
            IColumnInfo columnInfo = (IColumnInfo) headerItem.getTag(ColumnInfoTagKey);
            // The pair holds the entry definition id in first and, in second, true when the column
            // is an audit column rather than an entry value column.
            Pair<Integer, Boolean> surveySectionEntryInfo = SurveyViewHelper.getSurveySectionEntryDefinitionIdFromColumnMapping(columnInfo.getFieldMapping());
            Integer surveySectionEntryDefinitionId = surveySectionEntryInfo.first;
            Boolean isAuditColumn = surveySectionEntryInfo.second;

            TableHeaderItem cell = (TableHeaderItem) headerItem;
            // On a value column the required marker comes from the definition, and the icon is
            // cleared so a reused header item does not keep an audit icon.
            if (!isAuditColumn)
            {
                SurveySectionEntryDefinition entryDefinition = null;
                // With no current page, both definition and survey stay null, and
                // isEntryDefinitionRequired then returns false, so no header is marked required.
                if (this._currentSurveyPage != null)
                {
                    entryDefinition = this._currentSurveyPage.getSurveySectionEntryDefinition(surveySectionEntryDefinitionId);
                }

                Survey survey = null;
                if (this._currentSurveyPage != null)
                {
                    survey = this._currentSurveyPage.getSurvey();
                }

                boolean entryDefinitionIsRequired = isEntryDefinitionRequired(surveySectionEntryDefinitionId, entryDefinition, survey);
                cell.setIsRequired(entryDefinitionIsRequired);
                cell.setHeaderIcon(null, false);
            }
            else
            {
                cell.setIsRequired(false);

                // The drawable is loaded from the context carried by the adapter parameters, so
                // the adapter must be set before headers are filled.
                Context context = this._tableAdapter.getParameters().context;
                Drawable icon = context.getResources().getDrawable(AuditHeaderIconId);

                cell.setHeaderIcon(icon, false);
            }

            // Forces a redraw so the new required marker and icon appear.
            cell.invalidate();
        }
    }

    /**
     * params[0] must be the row's DataRow and params[1] its selection flag; the row's
     * "SectionColumn" value holds the SurveySection the cell belongs to.
     */
    @Override
    public void onFillTableCell(int rowIndex, int columnIndex, TableCell tableCell, Object ... params) throws Exception
    {
        DataRow dataRow = (DataRow) params[0];
        Boolean isRowSelected = (Boolean) params[1];
        IColumnInfo columnInfo = (IColumnInfo) tableCell.getTag(ColumnInfoTagKey);

        SurveySection surveySection = (SurveySection) dataRow.getValueAsObject("SectionColumn");
        Pair<Integer, Boolean> surveySectionEntryInfo = SurveyViewHelper.getSurveySectionEntryDefinitionIdFromColumnMapping(columnInfo.getFieldMapping());
        Integer surveySectionEntryDefinitionId = surveySectionEntryInfo.first;
        Boolean isAuditColumn = surveySectionEntryInfo.second;

        tableCell.setUseSmallIcons(isAuditColumn);

        // Audit cells are always read-only, valid and not required, whatever the entry state.
        if (isAuditColumn)
        {
            tableCell.setReadOnly(true);
            tableCell.setIsValid(true, isRowSelected);
            tableCell.setRequired(false);
        }
        else
        {
            SurveySectionEntry surveySectionEntry = surveySection.getSurveySectionEntry(surveySectionEntryDefinitionId);
            SurveySection section = surveySectionEntry.getSurveySection();
            Survey survey = section.getSurvey();
            boolean isDoneSurvey = survey.isDoneSurvey();
            boolean isVisible = surveySectionEntry.isVisible();
            // A cell is editable only when the survey is not done and the entry is both enabled
            // and visible; a hidden entry is therefore also read-only.
            boolean isReadOnly = isDoneSurvey || !surveySectionEntry.isEnabled() || !isVisible;

            tableCell.setReadOnly(isReadOnly);
            tableCell.setVisible(isVisible);

            //calculate isRequired property
            boolean rule_Required = surveySectionEntry.isEnabled() && surveySectionEntry.isVisible() && surveySectionEntry.isRequired();
            // An entry computed from a formula that is required and checked counts as required
            // even when it is disabled or hidden.
            boolean formulaCalculateRequired = surveySectionEntry.isRequired() && surveySectionEntry.isCheckValidation() && surveySectionEntry.isCalculateFromFormula();
            boolean isRequired = !isDoneSurvey && (rule_Required || formulaCalculateRequired);
            // The cell is marked only when the column-level check is false, so when the header
            // already carries the marker the cells do not. Example: an enabled, visible, required
            // entry in an open survey whose definition is required gives rule_Required true, yet
            // isRequired ends false.
            isRequired = isRequired && !isEntryDefinitionRequired(surveySectionEntryDefinitionId, surveySectionEntry.getSurveySectionEntryDefinition(), survey);

            tableCell.setRequired(isRequired);

            boolean isValid = surveySectionEntry.isValid();
            tableCell.setIsValid(isValid, isRowSelected);
            // Colors are applied after validity because an invalid cell keeps its default
            // background and text color.
            setCellColors(tableCell, isRowSelected, surveySectionEntry, isValid);
        }

        tableCell.invalidate();
    }

    public TableViewDataBinder(DataSource dataSource, TableView tableView, TableViewAdapter tableAdapter)
    {
        this._dataSource = dataSource;
        this._tableView = tableView;
        this._tableAdapter = tableAdapter;
    }

    public void setCurrentSurveyPage(SurveyPage currentPage)
    {
        this._currentSurveyPage = currentPage;
    }

    public void setOnSurveyNeedsValidation(OnSurveySectionNeedsValidation onSurveyNeedsValidation)
    {
        this._onSurveyNeedsValidation = onSurveyNeedsValidation;
    }

    /**
     * Swaps the data source and adapter but leaves the table view, current page and validation
     * listener as they were.
     */
    public void setupBinder(DataSource dataSource, TableViewAdapter tableAdapter)
    {
        this._dataSource = dataSource;
        this._tableAdapter = tableAdapter;
    }

    /**
     * Uses the entry's background color only when the cell is valid; selection picks the
     * SelectColor variant over BackgroundColor. Otherwise initializeBackground resets the cell,
     * which clears colors left by a reused cell.
     */
    private void setCellColors(TableCell cell, Boolean isRowSelected, SurveySectionEntry surveySectionEntry, boolean isValid) throws Exception
    {
        Integer colorRgb = surveySectionEntry.getBackgroundColor();
        if (isValid && colorRgb != null)
        {
            ColorType type;
            if (isRowSelected)
            {
                type = ColorType.SelectColor;
            }
            else
            {
                type = ColorType.BackgroundColor;
            }
            // A done survey always gets a plain color fill, even for a read-only entry; the
            // hatched pattern is used only while the survey is still open.
            boolean isReadOnly = !surveySectionEntry.getSurvey().isDoneSurvey() && surveySectionEntry.isReadOnly();
            if (isReadOnly)
            {
                cell.setBackground(createReadOnlyDrawable(ColorFormulaService.getColor(colorRgb, type)));
            }
            else
            {
                cell.setBackgroundColor(ColorFormulaService.getColor(colorRgb, type));
            }
        }
        else
        {
            cell.initializeBackground();
        }

        // Text color is applied by copying the shown value into a spannable and coloring the whole
        // span, then setting it back on the cell.
        if (isValid)
        {
            CharSequence displayName = cell.getDisplayValue();
            if (displayName != null)
            {
                // The entry's text color is passed through CustomColor.addAlpha before it is
                // applied to the span.
                Integer textColor = CustomColor.addAlpha(surveySectionEntry.getTextColor());

                SpannableStringBuilder spannableDisplayNameBrowser = new SpannableStringBuilder();
                spannableDisplayNameBrowser.append(displayName);
                SpannableTextUtils.setupTextColor(spannableDisplayNameBrowser, textColor);

                cell.setDisplayValue(spannableDisplayNameBrowser);
            }
        }
    }

    /**
     * Builds a tiled read-only background from the pattern resource. A null color gives an
     * untinted copy that is rebuilt on every call and never cached. Any other color is cached, so
     * every cell with that color gets the same drawable instance.
     */
    private static BitmapDrawable createReadOnlyDrawable(Integer color)
    {
        Bitmap pattern;
        BitmapDrawable drawable;
        if (color == null)
        {
            pattern = BitmapManager.getInstance().getResourceBitmap(R.drawable.rao_pattern);
            // The resource bitmap is copied as a mutable ARGB_8888 bitmap because Android's
            // setPixel works only on mutable bitmaps.
            Bitmap mutableBitmap = pattern.copy(Bitmap.Config.ARGB_8888, true);
            drawable = new BitmapDrawable(mutableBitmap);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        else
        {
            if(!_bitmapDrawableMap.containsKey(color))
            {
                pattern = BitmapManager.getInstance().getResourceBitmap(R.drawable.rao_pattern);
                Bitmap mutableBitmap = pattern.copy(Bitmap.Config.ARGB_8888, true);
                // Every pixel close to FROM_COLOR is replaced by the requested color, so only the
                // pattern's light background takes the tint and the other pixels keep their color.
                for (int x = 0 ; x < mutableBitmap.getWidth() ; x++)
                {
                    for (int y = 0 ; y < mutableBitmap.getHeight() ; y++)
                    {
                        if (match(mutableBitmap.getPixel(x, y)))
                        {
                            mutableBitmap.setPixel(x, y, color);
                        }
                    }
                }
                drawable = new BitmapDrawable(mutableBitmap);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                _bitmapDrawableMap.put(color, drawable);
            }
            else
            {
                drawable = _bitmapDrawableMap.get(color);
            }
        }
        return drawable;
    }

    /**
     * Example: pixel (241, 240, 238) differs by 2, 1 and 3, all below 5, so it matches; a red of
     * 244 differs by 5 and fails.
     */
    private static boolean match(int destination)
    {
        return (Math.abs(Color.red(destination) - FROM_COLOR[0])) < THRESHOLD &&
               (Math.abs(Color.green(destination) - FROM_COLOR[1])) < THRESHOLD &&
               (Math.abs(Color.blue(destination) - FROM_COLOR[2])) < THRESHOLD;
    }

    /**
     * Scans the section's entries in order and returns the first one whose non-audit column
     * mapping equals the property name, or null when no entry maps to it.
     */
    private SurveySectionEntry getChangedEntry(String propertyName, SurveySection surveySection)
    {
        SurveySectionEntry changedEntry = null;
        Iterator<SurveySectionEntry> entryIterator = surveySection.getSurveySectionEntry().iterator();
        while(entryIterator.hasNext() && changedEntry == null)
        {
            SurveySectionEntry entry = entryIterator.next();
            String mappingKey = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(entry.getSurveySectionEntryDefinition(),
                    false);

            if (mappingKey.equals(propertyName))
            {
                changedEntry = entry;
            }
        }
        return changedEntry;
    }

    /**
     * A null sender skips all entry and column work, but the adapter is still notified.
     */
    private void handleDataRowChanged(DataRow sender, String propertyName) throws Exception
    {
        if (sender != null)
        {
            SurveySection surveySection = (SurveySection) sender.getValueAsObject("SectionColumn");
            // When no entry maps to the property, nothing is stored and no validation is
            // requested, yet column visibility is still re-evaluated below.
            SurveySectionEntry changedEntry = getChangedEntry(propertyName, surveySection);
            if (changedEntry != null)
            {
                Object newValue = sender.getValueAsObject(propertyName);
                switch(changedEntry.getValueType())
                {
                    // Media entries are not updated from the row; synchronizeRowWithEntry writes
                    // the entry object itself into those columns.
                    case Photo:
                    case PhotoCollection:
                    case Binary:
                    case BinaryCollection:
                        // media entries are not updated from the row
                        break;
                    case ManyOfMany:
                    case OneOfMany:
                        // Choice entries accept only a list; any other value is ignored. The list
                        // is copied so the entry and the row do not share the same list object.
                        if (newValue instanceof List<?>)
                        {
                            List<Integer> newValueIntegerList = (List<Integer>)newValue;
                            List<Integer> newValueIntegerListCopy = new ArrayList<Integer>(newValueIntegerList);
                            changedEntry.setEntityElementList(newValueIntegerListCopy);
                        }
                        break;
                    default:
                        changedEntry.setValue(newValue);
                }
                // Validation is requested only after an entry value has actually been routed.
                notifyOnSurveyNeedsValidation(surveySection, sender);
            }
            // Any row edit can change which entries are visible, so the page's column visibility
            // is re-evaluated each time the section belongs to a page.
            SurveyPage surveyPage = surveySection.getSurveyPage();
            if (surveyPage != null)
            {
                ColumnsData tableViewColumnCollection = this._currentSurveyPage.getColumnsData();
                boolean isChanged = SurveyBasePageView.updateColumnsVisibility(tableViewColumnCollection, surveyPage);

                // Only when visibility changed are the columns replaced and the recycler rebuilt;
                // resetTableSettings receives the same flag in both cases.
                if (isChanged)
                {
                    this._tableView.clearColumnCollection();
                    this._tableView.addColumnCollection(tableViewColumnCollection);
                    this._tableView.initializeRecycler();
                }

                this._tableView.resetTableSettings(isChanged);
            }
        }

        this._tableAdapter.notifyDataSetChanged();
    }

    /**
     * Copies one entry's value into its section's DataRow and returns true only when the section,
     * the row and the mapped column all exist. Value types not listed in the switch write null.
     */
    public static boolean synchronizeRowWithEntry(SurveySectionEntry surveySectionEntry) throws Exception
    {
        boolean valueSetInRow = false;
        Object value = null;

        SurveySection surveySection = surveySectionEntry.getSurveySection();
        if (surveySection != null)
        {
            DataRow matchingRow = surveySection.getDataRow();
            if (matchingRow != null)
            {
                AttributeValueType type = surveySectionEntry.getValueType();
                switch(type)
                {
                    case Photo:
                    case PhotoCollection:
                    case Binary:
                    case BinaryCollection:
                        value = surveySectionEntry;
                        break;
                    case Text:
                        value = surveySectionEntry.getValue();
                        break;
                    case Integer:
                    case Decimal:
                        // Integer and Decimal both go into the row as a double.
                        value = surveySectionEntry.getDoubleValue();
                        break;
                    case Boolean:
                        Boolean booleanValue = surveySectionEntry.getBooleanValue();
                        // Booleans are stored as 1 or 0, and an unset value stays null, so true
                        // becomes 1.
                        value = booleanValue == null ? null : booleanValue ? 1 : 0;
                        break;
                    case OneOfMany:
                    case ManyOfMany:
                        value = surveySectionEntry.getEntityElementList();
                        break;
                    case DateTime:
                    case ShortDate:
                    case Time:
                        value = surveySectionEntry.getDateValue();
                        break;
                }

                // false selects the value column mapping, the same one getChangedEntry matches
                // against.
                String propertyName = SurveyViewHelper.getSurveySectionEntryDataSourceColumnMapping(surveySectionEntry.getSurveySectionEntryDefinition(),
                        false);
                if (matchingRow.containsColumn(propertyName))
                {
                    IDataRowChanged dataRowChangedEvent = matchingRow.getDataRowChanged();

                    //temporarily nullify the event so setting the value does not trigger the changed handler
                    matchingRow.setDataRowChanged(null);
                    matchingRow.setValue(propertyName, value);

                    // The color column is optional; when the row has it, it receives the entry's
                    // RGB color next to the value.
                    String valueColorProperty = new StringBuilder(propertyName).append(ValueColorColumnMappingSufix).toString();
                    if (matchingRow.containsColumn(valueColorProperty))
                    {
                        matchingRow.setValue(valueColorProperty, surveySectionEntry.getColorRGB());
                    }

                    // The saved listener is put back so later user edits reach changed again.
                    matchingRow.setDataRowChanged(dataRowChangedEvent);
                    valueSetInRow = true;
                }
            }
        }
        return valueSetInRow;
    }

    /**
     * Decides whether a definition's required state depends on rules and caches the answer on the
     * definition. Any survey rule keyed by this definition id with a required rule set or formula
     * makes it rule-driven. Otherwise only the first entry of the definition is checked: a dynamic
     * section makes it rule-driven, and if not, that entry's isRequired becomes the definition's
     * fixed required value.
     */
    private boolean calculateHasRequiredProperties(Integer surveySectionEntryDefinitionId, Survey survey,
            SurveySectionEntryDefinition surveySectionEntryDefinition) throws Exception
    {
        Map<Pair<Integer, Integer>, SurveySectionEntryRules> entryPropertyCollection = survey.getSurveySectionEntryProperties();
        List<SurveySectionEntry> surveySectionEntryeCollection = survey.getEntryCollection().get(surveySectionEntryDefinitionId, null);

        boolean hasRequiredProperties = false;
        Boolean required = null;

        Iterator<Entry<Pair<Integer, Integer>, SurveySectionEntryRules>> propertyIterator = entryPropertyCollection.entrySet().iterator();

        while (!hasRequiredProperties && propertyIterator.hasNext())
        {
            Entry<Pair<Integer, Integer>, SurveySectionEntryRules> propertySurveySectionEntry = propertyIterator.next();
            Pair<Integer, Integer> surveySectionEntryKey = propertySurveySectionEntry.getKey();

            // Rule keys are pairs, and only the first element is compared with the definition id.
            if (surveySectionEntryKey.first.equals(surveySectionEntryDefinitionId))
            {
                SurveySectionEntryRules rules = propertySurveySectionEntry.getValue();
                hasRequiredProperties = rules.getRequiredRuleSetId() != null || rules.getRequiredTransformedFormula() != null;
            }
        }

        Iterator<SurveySectionEntry> surveySectionEntryIterator = surveySectionEntryeCollection.iterator();

        if (!hasRequiredProperties && surveySectionEntryIterator.hasNext())
        {
            SurveySectionEntry surveySectionEntry = surveySectionEntryIterator.next();
            hasRequiredProperties = surveySectionEntry.isSectionDynamic();
            if (!hasRequiredProperties)
            {
                required = surveySectionEntry.isRequired();
            }
        }

        surveySectionEntryDefinition.setHasRequiredProperties(hasRequiredProperties);

        // Only a definition that is not rule-driven gets a fixed required value; a rule-driven one
        // keeps whatever value it already had.
        if (!hasRequiredProperties)
        {
            surveySectionEntryDefinition.setRequired(required);
        }

        return hasRequiredProperties;
    }

    /**
     * Returns true only when the definition's stored required value is TRUE; a null survey or
     * definition gives false. The rule check runs once while the cached flag is null; while the
     * flag is false, required is refreshed from the first entry on each call; while it is true,
     * the stored value is read unchanged.
     */
    private boolean isEntryDefinitionRequired(Integer surveySectionEntryDefinitionId, SurveySectionEntryDefinition surveySectionEntryDefinition, Survey survey) throws Exception
    {
        boolean result = false;

        if (survey != null)
        {
            if (surveySectionEntryDefinition != null)
            {
                Boolean hasRequiredProperties = surveySectionEntryDefinition.getHasRequiredProperties();

                if (hasRequiredProperties == null)
                {
                    calculateHasRequiredProperties(surveySectionEntryDefinitionId, survey, surveySectionEntryDefinition);
                }
                else if (hasRequiredProperties == false)
                {
                    List<SurveySectionEntry> surveySectionEntryeCollection = survey.getEntryCollection().get(surveySectionEntryDefinitionId, null);
                    Iterator<SurveySectionEntry> surveySectionEntryIterator = surveySectionEntryeCollection.iterator();

                    if (surveySectionEntryIterator.hasNext())
                    {
                        SurveySectionEntry surveySectionEntry = surveySectionEntryIterator.next();
                        surveySectionEntryDefinition.setRequired(surveySectionEntry.isRequired());
                    }
                }

                Boolean required = surveySectionEntryDefinition.getRequired();

                if (required != null && required == true)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Forwards the section and its row to the validation listener if one is set; otherwise it does
     * nothing.
     */
    private void notifyOnSurveyNeedsValidation(SurveySection surveySection, DataRow dataRow)
    {
        if (this._onSurveyNeedsValidation != null)
        {
            this._onSurveyNeedsValidation.notifySectionNeedValidation(surveySection, dataRow);
        }
    }
}
