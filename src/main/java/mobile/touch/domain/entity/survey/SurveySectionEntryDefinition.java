/*
 * Holds the definition of one survey section entry: its identity, value type, rule set ids,
 * transformed formulas for visibility, colours, bounds and synchronisation, and the list of
 * choices an entry can take. Visibility is cached in _isVisible and combined with audit-mode flags
 * that are set from the audit mode id. A change of visibility first hands the collected formulas
 * to the registered value-changed listener, then makes each registered SurveySectionEntry
 * recalculate its own visibility. The choice data source is created once both the id and a
 * OneOfMany or ManyOfMany value type id are known. The display lookups load that source on demand
 * and resolve its column indexes once. Bounds, associated values, the attribute value type and the
 * to-survey synchronisation result are computed on first use and cached.
 */
package mobile.touch.domain.entity.survey;

import android.util.Pair;

import zallatia.common.SqlDateFormatter;
import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.survey.SurveySectionEntryDefinitionRepository;

/**
 * Definition shared by the SurveySectionEntry objects registered through addEntry. It evaluates
 * its visibility and colour formulas against the owning survey, with itself as the element, and
 * pushes visibility changes down to those entries.
 */
public class SurveySectionEntryDefinition extends TouchEntityElement implements ISurveyElement
{
    /**
     * Entity metadata for this type, handed to the superclass constructor and used by find to look
     * the element up.
     */
    private static final Entity Entity = EntityType.SurveySectionEntryDefinition.getEntity();

    /**
     * Formulas gathered by setOnEntryValueChanged, without duplicates, and passed as one batch to
     * the listener when visibility changes. getFormulas returns this same list, so callers see and
     * can change it.
     */
    private final List<SurveyFormula> _formulaCollection = new ArrayList<SurveyFormula>();

    /**
     * Audit mode ids matched in loadAuditedModePropertiesForSectionEntryDefinition. Modes 1 and 4
     * set the same flags, all three true.
     */
    private static final int NOT_FOR_CONTROL = 4;
    private static final int VISIBLE_ONLY_FOR_CONTROLER = 2;
    private static final int INVISIBLE_DURING_CONTROL = 3;
    private static final int IS_FOR_CONTROL = 1;

    private BarcodeScannerActionMode _barcodeScannerAction = BarcodeScannerActionMode.LackAction;
    private AttributeValueType _attributeValueType;
    /**
     * Entries whose visibility is recalculated after this definition's visibility changes. It is
     * kept only through addEntry and removeEntry.
     */
    private List<SurveySectionEntry> _entrylist = new ArrayList<SurveySectionEntry>();
    /**
     * Cache for getAssociatedValues. It stays null until the first call reads it from the
     * repository.
     */
    private Map<Integer, Pair<String, Object>> associatedValues;
    /**
     * Single listener slot. Each setOnEntryValueChanged call replaces the previous listener, and
     * cleanEntryValueChangedCollection clears it.
     */
    private OnEntryValueChanged _entryValueChanged;
    private SurveyElementSaveMode _surveyElementSaveMode = SurveyElementSaveMode.Save;
    private Survey _survey;

    private Integer _attributeValueTypeId;
    private Integer _backgroundColor;
    private SurveyFormula _backgroundColorTransformedFormula;
    private Integer _defaultValueEntryId;
    /**
     * Tri-state cache: null means not evaluated yet. After the first canSynchronizeToSurvey call
     * it holds the result, including a false left by a failed evaluation.
     */
    private Boolean _canSynchronizeToSurvey;
    private Integer _entityElementId;
    private Integer _entityId;
    private Boolean _hasRequiredProperties;
    private Integer _id;
    private Integer _synchronizationFromRuleSetId;
    private Integer _synchronizationToRuleSetId;
    private Integer _scannerModeId;
    private Integer _sequence;
    private Integer _sortModeId;
    private Integer _surveySectionEntryAuditModeId;
    private Integer _synchronizationEntityElementId;
    private Integer _synchronizationFeatureEntityElementId;
    private Integer _synchronizationFeatureEntityId;
    private Integer _textColor;
    private SurveyFormula _textColorTransformedFormula;
    private Integer _thresholdSetId;
    private Integer _valuesFromEntityElementId;

    /**
     * These three ids are primitives, so they are 0 until set. Their getters box them and never
     * return null.
     */
    private int _enabledRuleId;
    private int _requiredRuleId;
    private int _visibleRuleSetId;
    /**
     * Null until visibility is first set or computed; isVisible uses null to decide whether to run
     * recalculateVisibility.
     */
    private Boolean _isVisible;
    /**
     * The three column indexes below are resolved once by createIndexes. The flag keeps the first
     * collection's column layout for every later lookup.
     */
    private boolean _isIndexesCreated;
    private int _listChoiceColorRGBColumnIndex;
    private int _listChoiceDisplaColumnIndex;
    private int _listChoiceIdColumnIndex;

    private SurveyFormula _enabledTransformedFormula;
    private SurveyFormula _requiredTransformedFormula;
    private SurveyFormula _visibleTransformedFormula;

    private SurveySectionEntrySynchronizationSource _surveySectionEntrySynchronizationSource;
    private SurveyFormula _synchronizationFromTransformedFormula;
    private SurveyFormula _synchronizationToTransformedFormula;
    private String _defaultValue;
    private String _description;
    private String _minimumValueText;
    private Object _minimumValue;
    private SurveyFormula _minimumValueTransformedFormula;
    private String _maximumValueText;
    private Object _maximumValue;
    private SurveyFormula _maximumValueTransformedFormula;
    private String _name;
    /**
     * Choice list source. Only setupPossibleValuesDataSource creates it, for OneOfMany and
     * ManyOfMany types. While it is null the display lookups return an empty list or null.
     */
    private IDataSource _possibleValuesListSource;
    private Boolean _required;
    private int _surveySectionDefinitionId;
    private String _valueFormat;

    /**
     * The audit flags below are written only by loadAuditedModePropertiesForSectionEntryDefinition
     * and stay false until an audit mode id is set. Because isVisible and recalculateVisibility
     * both test _isAuditedColumnFieldVisible, the element counts as hidden while that flag is
     * false.
     */
    public boolean _isSurveyColumnFieldVisible;
    public boolean _isAuditedColumnFieldVisible;
    public boolean _isAuditedSuggestedAnswersVisible;

    /**
     * The survey may be null. setVisible then still notifies formulas and entries, the same as for
     * an initialized survey.
     */
    public SurveySectionEntryDefinition(Survey survey)
    {
        super(Entity);

        _survey = survey;
    }

    public static SurveySectionEntryDefinition find(int surveySectionEntryDefinitionId) throws Exception
    {
        // Keys the lookup by the SurveySectionEntryDefinitionId column. The result is cast, so the
        // finder must return an instance of this class for that entity.
        EntityIdentity entityIdentity = new EntityIdentity("SurveySectionEntryDefinitionId", surveySectionEntryDefinitionId);
        return (SurveySectionEntryDefinition)EntityElementFinder.find(entityIdentity, SurveySectionEntryDefinition.Entity);
    }

    // Woven with TouchEntityElementAspect before/around/after advice
    @Override
    public void cleanEntryValueChangedCollection() throws Exception
    {
        // Only the listener is dropped. Formulas already gathered in _formulaCollection stay and
        // are handed to the next listener that is set.
        if (this._entryValueChanged != null)
            this._entryValueChanged = null;
    }

    // Woven with TouchEntityElementAspect before/around/after advice
    @Override
    public void clearOnSurveyElementStateChanged() throws Exception
    {
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality rests on _id alone and requires the exact same runtime class, so a subclass
        // instance never equals a plain one with the same id.
        boolean result;

        if (this == obj)
            result = true;
        else if (obj == null || getClass() != obj.getClass())
            result = false;
        else
            result = this._id.equals(((SurveySectionEntryDefinition)obj)._id);

        return result;
    }

    /**
     * Returns one {entryId, display name, colorRGB} array per choice row, in data source order.
     * The list is empty when there is no choice source.
     */
    public List<Object[]> getAllPossibleDisplayValues() throws Exception
    {
        List<Object[]> allPossibleDisplayNames = new ArrayList<Object[]>();

        if (this._possibleValuesListSource != null)
        {
            // The source is loaded only while its items are null, so later calls reuse the loaded
            // rows instead of reloading.
            if (this._possibleValuesListSource.getItems() == null)
                this._possibleValuesListSource.load();

            DataRowCollection dataRowCollection = this._possibleValuesListSource.getDataRowCollection();
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            // Column indexes must be resolved before the first row is read. The iterator created
            // just above is only advanced after this call.
            createIndexes(dataRowCollection);

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();

                Integer entryId = dataRow.getValueAsInt(this._listChoiceIdColumnIndex);

                // Rows without an entry id are skipped. The name and colour may still be null in a
                // returned array.
                if (entryId != null)
                {
                    String displayValue = dataRow.getValueAsString(this._listChoiceDisplaColumnIndex);
                    Integer colorRGB = dataRow.getValueAsInt(this._listChoiceColorRGBColumnIndex);

                    Object[] itemToAdd = new Object[]
                    {
                        entryId, displayValue, colorRGB
                    };
                    allPossibleDisplayNames.add(itemToAdd);
                }
            }

            return allPossibleDisplayNames;
        }

        return allPossibleDisplayNames;
    }

    /**
     * Resolves the type from its id on first use and caches it. It returns null while the id is
     * null.
     */
    public AttributeValueType getAttributeValueType()
    {
        if (this._attributeValueType == null && this._attributeValueTypeId != null)
            this._attributeValueType = AttributeValueType.getType(this._attributeValueTypeId);

        return this._attributeValueType;
    }

    public Integer getAttributeValueTypeId()
    {
        return this._attributeValueTypeId;
    }
    /**
     * Stores the id, resolves the type at once, and may create the choice source. Because the
     * source also needs _id, it does not matter whether setId or this setter runs first; whichever
     * comes second creates it.
     */
    public void setAttributeValueTypeId(Integer attributeValueTypeId)
    {
        this._attributeValueTypeId = attributeValueTypeId;
        this._attributeValueType = attributeValueTypeId == null ? null : AttributeValueType.getType(attributeValueTypeId);
        setupPossibleValuesDataSource();
    }

    public Integer getBackgroundColor()
    {
        return this._backgroundColor;
    }
    public void setBackgroundColor(Integer backgroundColor)
    {
        this._backgroundColor = backgroundColor;
    }

    @Override
    public SurveyFormula getBackgroundColorTransformedFormula()
    {
        return this._backgroundColorTransformedFormula;
    }
    /**
     * A non-null formula is initialized as soon as it is stored, and null clears it. The same
     * pattern is used by every setter that takes a SurveyFormula.
     */
    public void setBackgroundColorTransformedFormula(SurveyFormula backgroundColorTransformedFormula) throws Exception
    {
        this._backgroundColorTransformedFormula = backgroundColorTransformedFormula;

        if (this._backgroundColorTransformedFormula != null)
            this._backgroundColorTransformedFormula.initialize();
    }

    public BarcodeScannerActionMode getBarcodeScanerAction()
    {
        return this._barcodeScannerAction;
    }
    public void setBarcodeScanerAction(BarcodeScannerActionMode barcodeScanerAction)
    {
        this._barcodeScannerAction = barcodeScanerAction;
    }

    public String getDefaultValue()
    {
        return this._defaultValue;
    }
    public void setDefaultValue(String defaultValue)
    {
        this._defaultValue = defaultValue;
    }

    public String getDescription()
    {
        return this._description;
    }
    public void setDescription(String description)
    {
        this._description = description;
    }

    @Override
    public Integer getEnabledRuleSetId()
    {
        // Boxes the primitive field, so 0 is returned when no rule set was assigned.
        return this._enabledRuleId;
    }
    public void setEnabledRuleSetId(int enabledRuleSetId)
    {
        this._enabledRuleId = enabledRuleSetId;
    }

    @Override
    public SurveyFormula getEnabledTransformedFormula()
    {
        return this._enabledTransformedFormula;
    }
    /**
     * Builds the formula from its text with SurveyFormula.create. Unlike the setters that take a
     * SurveyFormula, this one does not call initialize.
     */
    public void setEnabledTransformedFormula(String enabledTransformedFormula)
    {
        this._enabledTransformedFormula = SurveyFormula.create(enabledTransformedFormula);
    }

    public Integer getEntityElementId()
    {
        return this._entityElementId;
    }
    public void setEntityElementId(Integer entityElementId)
    {
        this._entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return this._entityId;
    }
    public void setEntityId(Integer entityId)
    {
        this._entityId = entityId;
    }

    @Override
    public List<SurveyFormula> getFormulas()
    {
        // Returns the live list that setOnEntryValueChanged fills, not a copy.
        return _formulaCollection;
    }

    public Boolean getHasRequiredProperties()
    {
        return this._hasRequiredProperties;
    }
    public void setHasRequiredProperties(Boolean hasRequiredProperties)
    {
        this._hasRequiredProperties = hasRequiredProperties;
    }

    public Integer getId()
    {
        return this._id;
    }
    /**
     * Setting the id can complete the conditions for creating the choice data source, see
     * setupPossibleValuesDataSource.
     */
    public void setId(Integer id)
    {
        this._id = id;
        setupPossibleValuesDataSource();
    }

    /**
     * Parses _maximumValueText according to the attribute value type on first read and caches the
     * result. The cached value is kept even if a new text is set later. If parsing yields null,
     * for example for an unsupported type, it is parsed again on each call.
     */
    public Object getMaximumValue() throws Exception
    {
        if (this._maximumValue == null && this._maximumValueText != null)
            this._maximumValue = getValueByType(this._maximumValueText, getAttributeValueType());

        return this._maximumValue;
    }

    /**
     * Same lazy parse-and-cache rule as getMaximumValue, applied to the minimum text.
     */
    public Object getMinimumValue() throws Exception
    {
        if (this._minimumValue == null && this._minimumValueText != null)
            this._minimumValue = getValueByType(this._minimumValueText, getAttributeValueType());

        return this._minimumValue;
    }

    public String getName()
    {
        return this._name;
    }
    public void setName(String name)
    {
        this._name = name;
    }

    public Boolean getRequired()
    {
        return this._required;
    }
    public void setRequired(Boolean required)
    {
        this._required = required;
    }

    @Override
    public Integer getRequiredRuleSetId()
    {
        return this._requiredRuleId;
    }
    public void setRequiredRuleSetId(int requiredRuleSetId)
    {
        this._requiredRuleId = requiredRuleSetId;
    }

    @Override
    public SurveyFormula getRequiredTransformedFormula()
    {
        return this._requiredTransformedFormula;
    }
    public void setRequiredTransformedFormula(String requiredTransformedFormula)
    {
        this._requiredTransformedFormula = SurveyFormula.create(requiredTransformedFormula);
    }

    public Integer getScannerModeId()
    {
        return this._scannerModeId;
    }
    public void setScannerModeId(Integer scannerModeId)
    {
        this._scannerModeId = scannerModeId;
    }

    public Integer getSequence()
    {
        return this._sequence;
    }
    public void setSequence(Integer sequence)
    {
        this._sequence = sequence;
    }

    public Integer getSortModeId()
    {
        return this._sortModeId;
    }
    public void setSortModeId(Integer sortModeId)
    {
        this._sortModeId = sortModeId;
    }

    @Override
    public Survey getSurvey()
    {
        return this._survey;
    }
    public void setSurvey(Survey survey)
    {
        this._survey = survey;
    }

    /**
     * Definitions carry no survey element key. The getter returns null and the setter ignores its
     * argument.
     */
    @Override
    public SurveyElementKey getSurveyElementKey()
    {
        return null;
    }
    @Override
    public void setSurveyElementKey(SurveyElementKey key)
    {
    }

    public SurveyElementSaveMode getSurveyElementSaveMode()
    {
        return this._surveyElementSaveMode;
    }
    public void setSurveyElementSaveMode(SurveyElementSaveMode surveyElementSaveMode)
    {
        this._surveyElementSaveMode = surveyElementSaveMode;
    }

    public int getSurveySectionDefinitionId()
    {
        return this._surveySectionDefinitionId;
    }
    public void setSurveySectionDefinitionId(int surveySectionDefinitionId)
    {
        this._surveySectionDefinitionId = surveySectionDefinitionId;
    }

    public Integer getSurveySectionEntryAuditModeId()
    {
        return this._surveySectionEntryAuditModeId;
    }
    /**
     * Stores the audit mode id and applies that mode's three visibility flags immediately. Ids
     * other than 1 to 4 leave the flags as they were.
     */
    public void setSurveySectionEntryAuditModeId(Integer surveySectionEntryAuditModeId) throws Exception
    {
        this._surveySectionEntryAuditModeId = surveySectionEntryAuditModeId;

        loadAuditedModePropertiesForSectionEntryDefinition(this._surveySectionEntryAuditModeId);
    }

    public Integer getSynchronizationFromRuleSetId()
    {
        return this._synchronizationFromRuleSetId;
    }
    public void setSynchronizationFromRuleSetId(Integer synchronizationFromRuleSetId)
    {
        this._synchronizationFromRuleSetId = synchronizationFromRuleSetId;
    }

    public SurveyFormula getSynchronizationFromTransformedFormula()
    {
        return this._synchronizationFromTransformedFormula;
    }
    public void setSynchronizationFromTransformedFormula(SurveyFormula synchronizationFromTransformedFormula) throws Exception
    {
        this._synchronizationFromTransformedFormula = synchronizationFromTransformedFormula;

        if (this._synchronizationFromTransformedFormula != null)
            this._synchronizationFromTransformedFormula.initialize();
    }

    public Integer getSynchronizationToRuleSetId()
    {
        return this._synchronizationToRuleSetId;
    }
    public void setSynchronizationToRuleSetId(Integer synchronizationToRuleSetId)
    {
        this._synchronizationToRuleSetId = synchronizationToRuleSetId;
    }

    public SurveyFormula getSynchronizationToTransformedFormula()
    {
        return this._synchronizationToTransformedFormula;
    }
    public void setSynchronizationToTransformedFormula(SurveyFormula synchronizationToTransformedFormula) throws Exception
    {
        this._synchronizationToTransformedFormula = synchronizationToTransformedFormula;

        if (this._synchronizationToTransformedFormula != null)
            this._synchronizationToTransformedFormula.initialize();
    }

    public Integer getTextColor()
    {
        return this._textColor;
    }
    public void setTextColor(Integer textColor)
    {
        this._textColor = textColor;
    }

    @Override
    public SurveyFormula getTextColorTransformedFormula()
    {
        return this._textColorTransformedFormula;
    }
    public void setTextColorTransformedFormula(SurveyFormula textColorTransformedFormula) throws Exception
    {
        this._textColorTransformedFormula = textColorTransformedFormula;

        if (this._textColorTransformedFormula != null)
            this._textColorTransformedFormula.initialize();
    }

    public Integer getThresholdSetId()
    {
        return this._thresholdSetId;
    }
    public void setThresholdSetId(Integer thresholdSetId)
    {
        this._thresholdSetId = thresholdSetId;
    }

    public String getValueFormat()
    {
        return this._valueFormat;
    }
    public void setValueFormat(String valueFormat)
    {
        this._valueFormat = valueFormat;
    }

    public Integer getValuesFromEntityElementId()
    {
        return this._valuesFromEntityElementId;
    }
    public void setValuesFromEntityElementId(Integer entityElementId)
    {
        this._valuesFromEntityElementId = entityElementId;
    }

    @Override
    public Integer getVisibleRuleSetId()
    {
        return this._visibleRuleSetId;
    }
    public void setVisibleRuleSetId(int visibleRuleSetId)
    {
        this._visibleRuleSetId = visibleRuleSetId;
    }

    @Override
    public SurveyFormula getVisibleTransformedFormula()
    {
        return this._visibleTransformedFormula;
    }
    public void setVisibleTransformedFormula(String visibleTransformedFormula)
    {
        this._visibleTransformedFormula = SurveyFormula.create(visibleTransformedFormula);
    }

    /**
     * Returns the cached flag as it is, possibly null, without evaluating rules. Unlike isVisible,
     * it does not combine it with the audited column flag.
     */
    public Boolean getVisibleWithoutCalculation()
    {
        return this._isVisible;
    }

    @Override
    public int hashCode()
    {
        // Combines the superclass hash with the id hash using the usual multiplier of 31.
        int result = super.hashCode();
        result = 31 * result + this._id.hashCode();
        return result;
    }

    public boolean isAttribute()
    {
        // The Integer is unboxed for the comparison, so this is a numeric check. A null entity id
        // gives false.
        return this._entityId != null && this._entityId == EntityType.Attribute.getValue();
    }

    public boolean isEnabled()
    {
        return true;
    }

    public boolean isNumericAttribute()
    {
        // Reads the cached _attributeValueType field rather than the lazy getter, so the type must
        // already have been set through setAttributeValueTypeId.
        return isAttribute() && this._attributeValueType != null && (this._attributeValueType.equals(AttributeValueType.Decimal) || this._attributeValueType.equals(AttributeValueType.Integer));
    }

    @Override
    public boolean isVisible() throws Exception
    {
        // The first call computes visibility. recalculateVisibility stores the result through
        // setVisible, so _isVisible is no longer null afterwards.
        if (this._isVisible == null)
            recalculateVisibility();

        // Visibility needs both the cached flag and the audited column flag. For example, mode 3
        // (INVISIBLE_DURING_CONTROL) hides the element even when the rule evaluates to true.
        return this._isVisible && this._isAuditedColumnFieldVisible;
    }
    @Override
    public void setVisible(boolean isVisible) throws Exception
    {
        // Only a first assignment or a real change does work, so calling it again with the same
        // value triggers no notifications.
        if (this._isVisible == null || this._isVisible != isVisible)
        {
            this._isVisible = isVisible;

            // While an attached survey is not yet initialized the value is only stored. Once the
            // survey is initialized, formulas are notified first and entries recalculate
            // afterwards.
            if (this._survey == null || this._survey.isInitialized())
            {
                recalculateSurveyFormulas();
                recalculateEntryVisibility();
            }
        }
    }

    @Override
    public boolean recalculateBackgroundColor() throws Exception
    {
        // The formula result is cast to BigDecimal and truncated by intValue, so 255.9 becomes
        // 255. A null result clears the colour.
        BigDecimal rgbColorDecimal = (BigDecimal)SurveyUtils.calculateFormulaResult(this._backgroundColorTransformedFormula, this._survey, this);

        Integer newColor = rgbColorDecimal == null ? null : rgbColorDecimal.intValue();
        // The change is measured against the old colour before the setter overwrites it. The
        // method returns true only when the value actually differs.
        boolean bchanged = !Binding.objectsEqual(newColor, this._backgroundColor);

        setBackgroundColor(newColor);

        return bchanged;
    }

    @Override
    public boolean recalculateEnabled() throws Exception
    {
        // Enabled state is never recalculated here, so this always reports no change. isEnabled
        // always returns true.
        return false;
    }

    @Override
    public boolean recalculateRequired() throws Exception
    {
        // Required state is never recalculated here, so this always reports no change.
        return false;
    }
    @Override
    public boolean recalculateTextColor() throws Exception
    {
        // Same steps as recalculateBackgroundColor, applied to the text colour formula and field.
        BigDecimal rgbColorDecimal = (BigDecimal)SurveyUtils.calculateFormulaResult(this._textColorTransformedFormula, this._survey, this);

        Integer newColor = rgbColorDecimal == null ? null : rgbColorDecimal.intValue();
        boolean bchanged = !Binding.objectsEqual(newColor, this._textColor);

        setTextColor(newColor);

        return bchanged;
    }

    @Override
    public boolean recalculateVisibility() throws Exception
    {
        // Evaluates the visibility rule set and the transformed formula together against the
        // survey, with this definition as the element.
        boolean newIsVisible = SurveyUtils.calculateRuleAndFormula(this._visibleRuleSetId, this._visibleTransformedFormula, this._survey, this);

        // A true result is replaced by the audited column flag. For example, rule true with the
        // flag false gives false, while a false rule stays false.
        if (newIsVisible)
            newIsVisible = this._isAuditedColumnFieldVisible;

        // Compares with the previous cached value before setVisible overwrites it. If the cache
        // was true and the new value is false, this returns true.
        boolean bchanged = !Binding.objectsEqual(newIsVisible, this._isVisible);

        setVisible(newIsVisible);

        return bchanged;
    }

    @Override
    public void setOnEntryValueChanged(OnEntryValueChanged entryValueChanged, SurveyFormula formula)
    {
        // Replaces any earlier listener and adds the formula only if it is not already listed,
        // using its equals method.
        this._entryValueChanged = entryValueChanged;

        if (!this._formulaCollection.contains(formula))
            this._formulaCollection.add(formula);
    }

    /**
     * Definitions ignore state-change listeners, and clearOnSurveyElementStateChanged likewise
     * does nothing.
     */
    @Override
    public void setOnSurveyElementStateChanged(OnSurveyElementStateChanged onSurveyElementStateChanged)
    {
    }

    public void setMaximumValueText(String maximumValueText)
    {
        this._maximumValueText = maximumValueText;
    }
    public void setMinimumValueText(String minimumValueText)
    {
        this._minimumValueText = minimumValueText;
    }

    void addEntry(SurveySectionEntry surveySectionEntry)
    {
        // There is no duplicate check. An entry added twice is recalculated twice and needs two
        // removeEntry calls.
        this._entrylist.add(surveySectionEntry);
    }

    /**
     * Joins the names of the choice rows whose ids are in the collection with ", ". It returns
     * null when there is no source or the collection is null or empty, and an empty string when no
     * row matches.
     */
    String buildDisplayValue(List<Integer> entryIdCollection) throws Exception
    {
        String displayName = null;

        if (this._possibleValuesListSource != null && entryIdCollection != null && !entryIdCollection.isEmpty())
        {
            if (this._possibleValuesListSource.getItems() == null)
                this._possibleValuesListSource.load();

            StringBuilder displayNameBuilder = new StringBuilder();
            DataRowCollection dataRowCollection = this._possibleValuesListSource.getDataRowCollection();
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();
            boolean addSeparator = false;

            createIndexes(dataRowCollection);

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                Integer entryId = dataRow.getValueAsInt(this._listChoiceIdColumnIndex);

                // Output follows data source row order, not collection order. With rows 3 "A" and
                // 7 "B" and ids [7, 3], the result is "A, B". Repeated ids in the collection do
                // not repeat a name.
                if (entryIdCollection.contains(entryId))
                {
                    String currentName = dataRow.getValueAsString(this._listChoiceDisplaColumnIndex);

                    if (!addSeparator)
                        addSeparator = true;
                    else
                        displayNameBuilder.append(", ");

                    displayNameBuilder.append(currentName);
                }
            }

            displayName = displayNameBuilder.toString();
        }

        return displayName;
    }

    /**
     * Finds the first choice row with the given id and returns its name and colour. It returns
     * null when there is no source, the id is null or no row matches.
     */
    Pair<String, Integer> buildDisplayValue(Integer entryId) throws Exception
    {
        Pair<String, Integer> displayValue = null;

        if (this._possibleValuesListSource != null && entryId != null)
        {
            if (this._possibleValuesListSource.getItems() == null)
                this._possibleValuesListSource.load();

            DataRowCollection dataRowCollection = this._possibleValuesListSource.getDataRowCollection();
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            createIndexes(dataRowCollection);

            // The loop stops at the first match, so only the first of several rows with the same
            // id is used.
            while (iterator.hasNext() && displayValue == null)
            {
                DataRow dataRow = iterator.next();
                Integer currentEntryId = dataRow.getValueAsInt(this._listChoiceIdColumnIndex);

                if (currentEntryId != null && currentEntryId.equals(entryId))
                {
                    String name = dataRow.getValueAsString(this._listChoiceDisplaColumnIndex);
                    Integer colorRGB = dataRow.getValueAsInt(this._listChoiceColorRGBColumnIndex);

                    displayValue = new Pair<String, Integer>(name, colorRGB);
                }
            }
        }

        return displayValue;
    }

    /**
     * Evaluates the synchronizationTo rule set and formula on every call, with no caching. An
     * exception is logged and the method returns false.
     */
    boolean canSynchronizeFromSurvey(Survey survey, SurveySectionEntry surveySectionEntry)
    {
        boolean canSynchronize = false;

        try
        {
            canSynchronize = SurveyUtils.calculateRuleAndFormula(this._synchronizationToRuleSetId, this._synchronizationToTransformedFormula, survey, surveySectionEntry);
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(e);
        }

        return canSynchronize;
    }
    /**
     * Evaluates the synchronizationFrom rule set and formula once per definition. Later calls
     * return the cached result, whatever survey or entry they pass.
     */
    boolean canSynchronizeToSurvey(Survey survey, SurveySectionEntry surveySectionEntry)
    {
        if (this._canSynchronizeToSurvey == null)
        {
            // False is cached before evaluating, so an exception leaves false stored and the rule
            // is not tried again.
            this._canSynchronizeToSurvey = false;

            try
            {
                this._canSynchronizeToSurvey = SurveyUtils.calculateRuleAndFormula(this._synchronizationFromRuleSetId, this._synchronizationFromTransformedFormula, survey, surveySectionEntry);
            }
            catch (Exception e)
            {
                ExceptionHandler.logException(e);
            }
        }

        return this._canSynchronizeToSurvey;
    }

    /**
     * Fetches the values from the SurveySectionEntryDefinition repository by _id on first call and
     * caches the map for all later calls.
     */
    Map<Integer, Pair<String, Object>> getAssociatedValues() throws Exception
    {
        if (this.associatedValues == null)
        {
            SurveySectionEntryDefinitionRepository repository = (SurveySectionEntryDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SurveySectionEntryDefinition.getValue());

            this.associatedValues = repository.findAssociatedValues(this._id);
        }

        return this.associatedValues;
    }

    Integer getDefaultValueEntryId()
    {
        return this._defaultValueEntryId;
    }
    public void setDefaultValueEntryId(Integer defaultValueEntryId)
    {
        this._defaultValueEntryId = defaultValueEntryId;
    }

    SurveyFormula getMaximumValueTransformedFormula()
    {
        return this._maximumValueTransformedFormula;
    }
    public void setMaximumValueTransformedFormula(SurveyFormula maximumValueTransformedFormula) throws Exception
    {
        this._maximumValueTransformedFormula = maximumValueTransformedFormula;

        if (this._maximumValueTransformedFormula != null)
            this._maximumValueTransformedFormula.initialize();
    }

    SurveyFormula getMinimumValueTransformedFormula()
    {
        return this._minimumValueTransformedFormula;
    }
    public void setMinimumValueTransformedFormula(SurveyFormula minimumValueTransformedFormula) throws Exception
    {
        this._minimumValueTransformedFormula = minimumValueTransformedFormula;

        if (this._minimumValueTransformedFormula != null)
            this._minimumValueTransformedFormula.initialize();
    }

    SurveySectionEntrySynchronizationSource getSurveySectionEntrySynchronizationSource()
    {
        return this._surveySectionEntrySynchronizationSource;
    }
    public void setSurveySectionEntrySynchronizationSource(SurveySectionEntrySynchronizationSource surveySectionEntrySynchronizationSource)
    {
        this._surveySectionEntrySynchronizationSource = surveySectionEntrySynchronizationSource;
    }

    Integer getSynchronizationEntityElementId()
    {
        return this._synchronizationEntityElementId;
    }
    public void setSynchronizationEntityElementId(Integer synchronizationEntityElementId)
    {
        this._synchronizationEntityElementId = synchronizationEntityElementId;
    }

    Integer getSynchronizationFeatureEntityElementId()
    {
        return this._synchronizationFeatureEntityElementId;
    }
    public void setSynchronizationFeatureEntityElementId(Integer synchronizationFeatureEntityElementId)
    {
        this._synchronizationFeatureEntityElementId = synchronizationFeatureEntityElementId;
    }

    Integer getSynchronizationFeatureEntityId()
    {
        return this._synchronizationFeatureEntityId;
    }
    public void setSynchronizationFeatureEntityId(Integer synchronizationFeatureEntityId)
    {
        this._synchronizationFeatureEntityId = synchronizationFeatureEntityId;
    }

    /**
     * Checks the cached type for Decimal or Integer like isNumericAttribute, but without requiring
     * the entity to be an attribute.
     */
    boolean isNumeric()
    {
        return this._attributeValueType != null && (this._attributeValueType.equals(AttributeValueType.Decimal) || this._attributeValueType.equals(AttributeValueType.Integer));
    }

    void removeEntry(SurveySectionEntry surveySectionEntry)
    {
        this._entrylist.remove(surveySectionEntry);
    }

    /**
     * Resolves the id, name and colour columns by name once per definition. A null collection
     * leaves the indexes unset so a later call can try again.
     */
    private void createIndexes(DataRowCollection dataRowCollection)
    {
        if (!this._isIndexesCreated && dataRowCollection != null)
        {
            this._listChoiceIdColumnIndex = dataRowCollection.getColumnIndex("EntryId");
            this._listChoiceDisplaColumnIndex = dataRowCollection.getColumnIndex("Name");
            this._listChoiceColorRGBColumnIndex = dataRowCollection.getColumnIndex("ColorRGB");

            this._isIndexesCreated = true;
        }
    }

    /**
     * Parses text into a typed value. Date and time types use SqlDateFormatter, Integer and
     * Decimal produce BigDecimal, and every other type gives null.
     */
    private Object getValueByType(String valueAsString, AttributeValueType attributeValueType) throws Exception
    {
        Object parsedValue;

        if (valueAsString == null)
            parsedValue = null;
        else
        {
            switch (attributeValueType)
            {
                case DateTime:
                case ShortDate:
                case Time:
                    parsedValue = SqlDateFormatter.parse(valueAsString);
                    break;
                case Integer:
                    // The value is rounded to a whole number half up, so "12.5" becomes 13 and
                    // "12.4" becomes 12. Non-numeric text throws from the BigDecimal constructor.
                    parsedValue = new BigDecimal(valueAsString).setScale(0, RoundingMode.HALF_UP);
                    break;
                case Decimal:
                    // With a value format, the text is parsed by ValueFormatter and keeps its
                    // precision. Without one, it is rounded to two places half up, so "3.14159"
                    // becomes 3.14 and "2.005" becomes 2.01.
                    if (this._valueFormat != null)
                        parsedValue = new BigDecimal(ValueFormatter.parseToNumberValue(valueAsString, this._valueFormat).toString());
                    else
                        parsedValue = new BigDecimal(valueAsString).setScale(2, RoundingMode.HALF_UP);
                    break;
                default:
                    parsedValue = null;
                    break;
            }
        }

        return parsedValue;
    }

    private void loadAuditedModePropertiesForSectionEntryDefinition(Integer auditedSectionEntryModeId)
    {
        // Modes 1 and 4 show everything, mode 2 shows only the audited column, and mode 3 hides
        // the audited column and suggested answers.
        switch (auditedSectionEntryModeId)
        {
            case IS_FOR_CONTROL:
                this._isSurveyColumnFieldVisible = true;
                this._isAuditedColumnFieldVisible = true;
                this._isAuditedSuggestedAnswersVisible = true;
                break;
            case VISIBLE_ONLY_FOR_CONTROLER:
                this._isSurveyColumnFieldVisible = false;
                this._isAuditedColumnFieldVisible = true;
                this._isAuditedSuggestedAnswersVisible = false;
                break;
            case INVISIBLE_DURING_CONTROL:
                this._isSurveyColumnFieldVisible = true;
                this._isAuditedColumnFieldVisible = false;
                this._isAuditedSuggestedAnswersVisible = false;
                break;
            case NOT_FOR_CONTROL:
                this._isSurveyColumnFieldVisible = true;
                this._isAuditedColumnFieldVisible = true;
                this._isAuditedSuggestedAnswersVisible = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each registered entry recalculates in registration order. setVisible calls this after
     * recalculateSurveyFormulas.
     */
    private void recalculateEntryVisibility() throws Exception
    {
        for (SurveySectionEntry entry : this._entrylist)
            entry.recalculateVisibility();
    }

    /**
     * Passes the whole formula collection and this definition to the listener. Without a listener
     * nothing happens.
     */
    private void recalculateSurveyFormulas() throws Exception
    {
        if (this._entryValueChanged != null)
        {
            this._entryValueChanged.valueChanged(this._formulaCollection, this);
        }
    }

    /**
     * Creates the choice source at most once. It needs both _id and _attributeValueTypeId and a
     * OneOfMany or ManyOfMany type. Once created, the source is never replaced, even if the type
     * id changes later.
     */
    private void setupPossibleValuesDataSource()
    {
        if (this._possibleValuesListSource == null && this._id != null && this._attributeValueTypeId != null)
        {
            // The stored type id is compared by value with the ids of the two list types.
            if (this._attributeValueTypeId.equals(AttributeValueType.OneOfMany.getValue()) || this._attributeValueTypeId.equals(AttributeValueType.ManyOfMany.getValue()))
            {
                this._possibleValuesListSource = SurveyViewHelper.createDataSource(this._id);
            }
        }
    }
}
