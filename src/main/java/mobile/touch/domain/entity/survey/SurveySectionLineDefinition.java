/*
 * Holds one line definition of a survey section and drives its visibility. A line in Manual mode
 * evaluates its own rule set and transformed formula through SurveyUtils and stores the result.
 * Once the survey is initialized, it then asks the survey to recompute formulas that depend on it
 * and re-evaluates every section registered through addSection. Lines in any other mode only
 * re-evaluate those sections. Formulas that watch this line are collected through
 * setOnEntryValueChanged and handed to the single registered listener when
 * recalculateSurveyFormulas runs.
 */
package mobile.touch.domain.entity.survey;

import zallatia.common.entity.Entity;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SurveySectionLineDefinition extends TouchEntityElement implements ISurveyElement
{
    /**
     * Shared entity descriptor that every instance passes to the base class.
     */
    private final static Entity Entity = EntityType.SurveySectionLineDefinition.getEntity();

    private final Integer _surveySectionLineDefinitionId;
    private final Integer _surveySectionDefinitionId;
    private final String _name;
    private final Integer _entityId;
    private final Integer _entityElementId;
    private final Integer _sequence;
    private final Integer _surveySectionLineModeId;
    private final SurveyLineFillMode _surveyLineFillMode;
    private final Integer _surveySectionLineDefinitionLayout;
    private final Integer _defaultValueModeId;
    private final Integer _defaultValuesUserModeId;
    private final SurveyProductScopeSource _surveyProductScopeSource;
    private final Integer _visibleRuleSetId;
    /**
     * Parsed once in the constructor from its string form. The text and background colour formulas
     * are built the same way, while the synchronization formula stays a raw string.
     */
    private final SurveyFormula _visibleTransformedFormula;
    private final SurveyElementSaveMode _elementSaveModeId;
    /**
     * Unlike most fields these are not final, but only the sort mode has a setter here.
     */
    private Integer _sortModeId;
    private Integer _objectSynchronizationRuleSetId;
    private String _objectSynchronizationTransformedFormula;
    private Integer _surveyObjectSynchronizationTargetId;
    private Integer _objectSynchronizationFeatureEntityId;
    private Integer _objectSynchronizationFeatureEntityElementId;
    private final SurveyFormula _textColorTransformedFormula;
    private final SurveyFormula _backgroundColorTransformedFormula;

    /**
     * Null until visibility is first computed or set, which makes the first setVisible call always
     * count as a change.
     */
    private Boolean _isVisible;
    /**
     * Formulas registered through setOnEntryValueChanged, kept without duplicates and passed whole
     * to the listener.
     */
    private final List<SurveyFormula> _formulaCollection = new ArrayList<SurveyFormula>();
    /**
     * Only one listener is held, so a later registration replaces the earlier one.
     */
    private OnEntryValueChanged _entryValueChanged;
    private Survey _survey;
    /**
     * Sections whose visibility is re-evaluated when this line's visibility changes, or on every
     * recalculation outside Manual mode.
     */
    private List<SurveySection> _surveySections = new ArrayList<SurveySection>();

    public SurveySectionLineDefinition(Survey survey, Integer surveySectionLineDefinitionId, Integer surveySectionDefinitionId, String name, Integer entityId,
                                       Integer entityElementId, Integer sequence, Integer surveySectionLineModeId, SurveyLineFillMode surveyLineFillMode,
                                       Integer surveySectionLineDefinitionLayout, Integer defaultValueModeId, Integer defaultValuesUserModeId,
                                       SurveyProductScopeSource surveyProductScopeSource, Integer surveySectionLineDefinitionVisibleRuleSetId,
                                       String surveySectionLineDefinitionVisibleTransformedFormula,
                                       SurveyElementSaveMode surveySectionLineDefinitionSurveyElementSaveModeId, Integer sortModeId,
                                       Integer objectSynchronizationRuleSetId, String objectSynchronizationTransformedFormula,
                                       Integer surveyObjectSynchronizationTargetId, Integer objectSynchronizationFeatureEntityId,
                                       Integer objectSynchronizationFeatureEntityElementId, String textColorTransformedFormula,
                                       String backgroundColorTransformedFormula)
    {
        // Every argument is stored as given except the three formula strings, which are parsed.
        // The section list starts empty and is filled by addSection.
        super(SurveySectionLineDefinition.Entity);

        this._survey = survey;
        this._surveySectionLineDefinitionId = surveySectionLineDefinitionId;
        this._surveySectionDefinitionId = surveySectionDefinitionId;
        this._name = name;
        this._entityId = entityId;
        this._entityElementId = entityElementId;
        this._sequence = sequence;
        this._surveySectionLineModeId = surveySectionLineModeId;
        this._surveyLineFillMode = surveyLineFillMode;
        this._surveySectionLineDefinitionLayout = surveySectionLineDefinitionLayout;
        this._defaultValueModeId = defaultValueModeId;
        this._defaultValuesUserModeId = defaultValuesUserModeId;
        this._surveyProductScopeSource = surveyProductScopeSource;
        this._visibleRuleSetId = surveySectionLineDefinitionVisibleRuleSetId;
        this._visibleTransformedFormula = SurveyFormula.create(surveySectionLineDefinitionVisibleTransformedFormula);
        this._elementSaveModeId = surveySectionLineDefinitionSurveyElementSaveModeId;
        this._sortModeId = sortModeId;
        this._objectSynchronizationRuleSetId = objectSynchronizationRuleSetId;
        this._objectSynchronizationTransformedFormula = objectSynchronizationTransformedFormula;
        this._surveyObjectSynchronizationTargetId = surveyObjectSynchronizationTargetId;
        this._objectSynchronizationFeatureEntityId = objectSynchronizationFeatureEntityId;
        this._objectSynchronizationFeatureEntityElementId = objectSynchronizationFeatureEntityElementId;
        this._textColorTransformedFormula = SurveyFormula.create(textColorTransformedFormula);
        this._backgroundColorTransformedFormula = SurveyFormula.create(backgroundColorTransformedFormula);
    }

    /**
     * Sections are recalculated in the order they were added, and a section added twice is
     * recalculated twice.
     */
    public void addSection(SurveySection section)
    {
        _surveySections.add(section);
    }

    @Override
    public boolean equals(Object object)
    {
        if(object == null)
            return false;
        else if(this == object)
            return true;
        else if(object instanceof SurveySectionLineDefinition)
        {
            SurveySectionLineDefinition operation = (SurveySectionLineDefinition)object;

            // Identity rests on the line definition id alone, so two instances built for the same
            // id compare equal whatever their other fields hold.
            return Binding.objectsEqual(this._surveySectionLineDefinitionId, operation._surveySectionLineDefinitionId);
        }
        else
            return false;
    }

    public SurveyFormula getBackgroundColorTransformedFormula()
    {
        return _backgroundColorTransformedFormula;
    }

    public Integer getDefaultValueModeId()
    {
        return _defaultValueModeId;
    }

    public Integer getDefaultValuesUserModeId()
    {
        return _defaultValuesUserModeId;
    }

    public SurveyElementSaveMode getElementSaveMode()
    {
        return _elementSaveModeId;
    }

    /**
     * Lines carry no enabled, required or element-key rules of their own, so these interface
     * members return null and the element-key setter ignores its argument.
     */
    public Integer getEnabledRuleSetId()
    {
        return null;
    }

    public SurveyFormula getEnabledTransformedFormula()
    {
        return null;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    @Override
    public List<SurveyFormula> getFormulas()
    {
        return this._formulaCollection;
    }

    public String getName()
    {
        return _name;
    }

    public Integer getObjectSynchronizationFeatureEntityElementId()
    {
        return _objectSynchronizationFeatureEntityElementId;
    }

    public Integer getObjectSynchronizationFeatureEntityId()
    {
        return _objectSynchronizationFeatureEntityId;
    }

    public Integer getObjectSynchronizationRuleSetId()
    {
        return _objectSynchronizationRuleSetId;
    }

    public String getObjectSynchronizationTransformedFormula()
    {
        return _objectSynchronizationTransformedFormula;
    }

    public Integer getRequiredRuleSetId()
    {
        return null;
    }

    public SurveyFormula getRequiredTransformedFormula()
    {
        return null;
    }

    public Integer getSequence()
    {
        return _sequence;
    }

    public Integer getSortModeId()
    {
        return _sortModeId;
    }

    public void setSortModeId(Integer sortModeId)
    {
        _sortModeId = sortModeId;
    }

    public Survey getSurvey()
    {
        return _survey;
    }

    public SurveyElementKey getSurveyElementKey()
    {
        return null;
    }

    public void setSurveyElementKey(SurveyElementKey surveyElementKey)
    {
    }

    public SurveyLineFillMode getSurveyLineFillMode()
    {
        return _surveyLineFillMode;
    }

    public Integer getSurveyObjectSynchronizationTargetId()
    {
        return _surveyObjectSynchronizationTargetId;
    }

    public SurveyProductScopeSource getSurveyProductScopeSource()
    {
        return _surveyProductScopeSource;
    }

    public Integer getSurveySectionDefinitionId()
    {
        return _surveySectionDefinitionId;
    }

    public Integer getSurveySectionLineDefinitionId()
    {
        return _surveySectionLineDefinitionId;
    }

    public Integer getSurveySectionLineDefinitionLayout()
    {
        return _surveySectionLineDefinitionLayout;
    }

    public Integer getSurveySectionLineModeId()
    {
        return _surveySectionLineModeId;
    }

    public SurveyFormula getTextColorTransformedFormula()
    {
        return _textColorTransformedFormula;
    }

    @Override
    public Integer getVisibleRuleSetId()
    {
        return _visibleRuleSetId;
    }

    @Override
    public SurveyFormula getVisibleTransformedFormula()
    {
        return _visibleTransformedFormula;
    }

    @Override
    public boolean isVisible() throws Exception
    {
        // Manual lines reuse the cached value after the first calculation, while lines in any
        // other mode recalculate on every call. The int constant boxes to Integer 2, so equals
        // compares by value, and the mode id must be non-null.
        if (_isVisible == null || !(_surveySectionLineModeId.equals(SurveySectionLineMode.Manual)))
        {
            recalculateVisibility();
        }

        return _isVisible;
    }

    @Override
    public void setVisible(boolean value) throws Exception
    {
        // Does nothing when the value is unchanged, which stops repeated sets from re-triggering
        // formula and section recalculation.
        if(this._isVisible == null || this._isVisible != value)
        {
            this._isVisible = value;

            // While an attached survey is still initializing, only the flag is stored and
            // dependent formulas and sections are left alone. With no survey attached, the
            // sections are still updated.
            if (_survey == null || _survey.isInitialized())
            {
                if (_survey != null)
                {
                    _survey.recalculateVisibleFormulasDependFromElement(this);
                }

                recalculateSectionVisibility();
            }
        }
    }

    /**
     * Line definitions have no colour, enabled or required state to recompute, so these always
     * report no change.
     */
    public boolean recalculateBackgroundColor()
    {
        return false;
    }

    public boolean recalculateEnabled() throws Exception
    {
        return false;
    }

    public boolean recalculateRequired() throws Exception
    {
        return false;
    }

    @Override
    public boolean recalculateTextColor()
    {
        return false;
    }

    @Override
    public boolean recalculateVisibility() throws Exception
    {
        boolean isCalculatedLogicalStateChanged;

        // Only Manual lines own a visibility rule. For other modes the result is whether any
        // section's visibility changed.
        if (_surveySectionLineModeId.equals(SurveySectionLineMode.Manual))
        {
            boolean isVisible = SurveyUtils.calculateRuleAndFormula(_visibleRuleSetId, _visibleTransformedFormula, _survey, this);
            // Compared before setVisible overwrites the cache: a cached null with a computed true
            // gives true, and a cached true with a computed true gives false.
            isCalculatedLogicalStateChanged = !(Binding.objectsEqual(isVisible, _isVisible));
            setVisible(isVisible);
        }
        else
        {
            isCalculatedLogicalStateChanged = recalculateSectionVisibility();
        }

        return isCalculatedLogicalStateChanged;
    }

    /**
     * If a section was added more than once, only its first occurrence is removed.
     */
    public void removeSection(SurveySection section)
    {
        _surveySections.remove(section);
    }

    @Override
    public void setOnEntryValueChanged(OnEntryValueChanged onEntryValueChanged, SurveyFormula formula)
    {
        this._entryValueChanged = onEntryValueChanged;

        // Registering the same formula twice keeps one entry, so the listener never receives
        // duplicates.
        if (!this._formulaCollection.contains(formula))
        {
            this._formulaCollection.add(formula);
        }
    }

    @Override
    public void setOnSurveyElementStateChanged(OnSurveyElementStateChanged onSurveyElementStateChanged)
    {

    }

    private boolean recalculateSectionVisibility() throws Exception
    {
        boolean result = false;

        for(SurveySection section : _surveySections)
        {
            // The non-short-circuit |= makes sure every section is recalculated even after one
            // reports a change. For example, section results false, true, false yield true after
            // all three calls.
            result |= section.recalculateVisibility();
        }

        return result;
    }

    @Override
    @ClearProxy
    public void cleanEntryValueChangedCollection() throws Exception
    {
        // Only the listener is dropped, and the registered formulas stay in the collection.
        if (this._entryValueChanged != null)
        {
            this._entryValueChanged = null;
        }
    }

    @Override
    @ClearProxy
    public void clearOnSurveyElementStateChanged() throws Exception
    {

    }

    @RecalculateSurveyFormulas
    public void recalculateSurveyFormulas() throws Exception
    {
        // Without a listener, the collected formulas are not evaluated at all.
        if (this._entryValueChanged != null)
        {
            this._entryValueChanged.valueChanged(_formulaCollection, this);
        }
    }
}
