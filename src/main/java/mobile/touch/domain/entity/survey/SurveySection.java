/*
 * Holds one section of a survey being filled in: its ordering, colors, visibility, line linkage
 * and the entries that carry the answers, and keeps these in step with rule and formula results.
 * Visibility, text color and background color are computed from the section definition and, when
 * present, the line definition through SurveyUtils. Each change is written into the bound DataRow
 * and passed on to the entries, the state listener, the page and the survey. Setting the
 * definition id either builds fresh entries for a new section, seeded from audited and penultimate
 * answers, or loads stored entries from the repository. Several derived flags are cached in
 * nullable fields, where null means not yet computed.
 */
package mobile.touch.domain.entity.survey;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.data.DataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.core.staticcontainers.survey.SurveyPageView;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.survey.SurveySectionEntryRepository;

import neon.core.rules.RulesManager;

public class SurveySection extends TouchPersistanceEntityElement implements ISurveyElement, Comparable<SurveySection>
{
    /**
     * Formulas registered through setOnEntryValueChanged, handed to the listener as one batch by
     * recalculateSurveyFormulas; clearing the listener leaves this list as it is.
     */
    private final List<SurveyFormula> _formulaCollection = new ArrayList<>();

    /**
     * Entity descriptor shared by every instance, passed to the base constructor and used by find
     * to look sections up.
     */
    private static final Entity Entity;

    static
    {
        Entity = EntityType.SurveySection.getEntity();
    }

    private int _surveyPageDefinitionId;
    private OnSurveyElementStateChanged _stateChanged;
    private Integer _auditedSurveySectionId;
    private String _additionalInformation;
    /**
     * Row shown by the view; the colour and visibility notifiers write into it only when it has
     * the matching column.
     */
    private DataRow _dataRow;
    /**
     * Tri-state: null means visibility has not been calculated yet, which makes isVisible run
     * recalculateVisibility on first use.
     */
    private Boolean _isVisible;
    /**
     * Cached page visibility; null until isPageVisible reads it from the page or setIsPageVisible
     * sets it.
     */
    private Boolean _isPageVisible;
    private boolean _isDynamic;
    private String _name;
    private String _description;
    private Integer _orderColumn;
    private Integer _orderColumn2;
    private Integer _textColor;
    private Integer _backgroundColor;
    private SurveyPage _surveyPage;
    private SurveyPageView _surveyPageView;
    private String _periodName;
    private String _periodYear;
    private Integer _surveySectionPresentationModeId;
    private Integer _productInstanceId;
    private int _id;
    private int _surveySectionDefinitionId;
    private final List<SurveySectionEntry> _surveySectionEntry = new ArrayList<>();
    /**
     * Maps entry definition id to entry; filled only on hits in getSurveySectionEntry(Integer), so
     * a missing id is scanned for again on each call.
     */
    private Map<Integer, SurveySectionEntry> _surveySectionEntryCache = new HashMap<>();
    private SurveySectionEntryRepository _surveySectionEntryRepository = new SurveySectionEntryRepository(null);
    private SurveySectionDefinition _surveySectionDefinition;
    private SurveyElementKey _surveyElementKey;
    private Survey _survey;
    private OnEntryValueChanged _entryValueChanged;
    /**
     * Cached result of isManualFillMode; null until first asked.
     */
    private Boolean _manualFillMode;

    private Integer _entityElementId;
    private Integer _entityId;
    private Integer _lineEntityId;
    private Integer _lineEntityElementId;

    private Integer _sourceEntityId;
    private Integer _sourceEntityElementId;

    private int _surveyPageId;

    private SurveySectionLineDefinition _lineDefinition;

    /**
     * Cached rule result, null until isObjectSynchronizationRuleValid evaluates it once.
     */
    protected Boolean _objectSynchronizationRuleValid;

    /**
     * The page is passed to the base element as its parent; it is not stored in _surveyPage, which
     * only setSurveyPage assigns.
     */
    public SurveySection(SurveyPage surveyPage) throws Exception
    {
        super(Entity, surveyPage);
    }

    public SurveySection() throws Exception
    {
        // Creates a section with no parent page, so page-dependent steps such as
        // notifySurveyContentChanged do nothing until a page is set.
        this(null);
    }

    public SurveySection(SurveyPage surveyPage, int surveyPageDefinitionId) throws Exception
    {
        this(surveyPage);
        _surveyPageDefinitionId = surveyPageDefinitionId;
    }

    public static SurveySection find(int id) throws Exception
    {
        // Looks the row up by the SurveySectionId key and casts the found element, so the entity
        // descriptor must map to this class.
        EntityIdentity entityIdentity = new EntityIdentity("SurveySectionId", id);
        return (SurveySection) EntityElementFinder.find(entityIdentity, Entity);
    }

    /**
     * Elements saved only when visible, or never saved, may feed expressions only while visible;
     * any other save mode defers to the line definition's own save mode. The section definition
     * must be set before this is called.
     */
    public boolean canBeUsedInExpressions() throws Exception
    {
        SurveyElementSaveMode saveMode = _surveySectionDefinition.getSurveyElementSaveMode();
        boolean result;

        switch (saveMode)
        {
            case SaveIfVisible:
            case DontSave:
                result = isVisible();
                break;
            default:
                result = getSurveySectionLineDefinitionCanBeUsedInExpressions();
                break;
        }

        return result;
    }

    @Override
    public void cleanEntryValueChangedCollection() throws Exception
    {
        // Drops the listener only; formulas already added to _formulaCollection stay registered.
        if (_entryValueChanged != null)
        {
            _entryValueChanged = null;
        }
    }

    @Override
    public void clearOnSurveyElementStateChanged() throws Exception
    {
        _stateChanged = null;
    }

    /**
     * Orders by the first order column, then by the second only when both sections have it, then
     * by name. Example: sections (1, null, "B") and (1, 7, "A") tie on 1, skip the second column
     * because one is null, and sort "A" before "B" by name.
     */
    @Override
    public int compareTo(@NonNull SurveySection other)
    {
        // The first order column must be non-null on this section for the comparison to run.
        int order = _orderColumn.compareTo(other.getOrderColumn());

        if (order == 0)
        {
            if (_orderColumn2 != null && other.getOrderColumn2() != null)
            {
                order = _orderColumn2.compareTo(other.getOrderColumn2());
            }
            else
            {
                order = 0;
            }

            if (order == 0)
            {
                order = _name.compareTo(other.getName());
            }
        }

        return order;
    }

    /**
     * Because hashCode returns the identity hash, two sections are equal here only when their
     * identity hashes match, which ties equality to identity rather than to any field.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean result = false;

        if (other != null)
        {
            if (this == other)
            {
                result = true;
            }
            else
            {
                if (other instanceof SurveySection)
                {
                    if (this.hashCode() == other.hashCode())
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public String getAdditionalInformation()
    {
        return _additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation)
    {
        _additionalInformation = additionalInformation;
    }

    public Integer getAuditedSurveySectionId()
    {
        return _auditedSurveySectionId;
    }

    public void setAuditedSurveySectionId(Integer auditedSurveySectionId)
    {
        _auditedSurveySectionId = auditedSurveySectionId;
    }

    public Integer getBackgroundColor()
    {
        return _backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) throws Exception
    {
        // Assigns and notifies whenever the stored colour is null, even when the new value is also
        // null, and otherwise only when the value differs.
        if (_backgroundColor == null || !_backgroundColor.equals(backgroundColor))
        {
            _backgroundColor = backgroundColor;

            notifyDataRowAfterBackggroundColorChange();
        }
    }

    /**
     * A line-level formula takes precedence; the section definition's formula is used when there
     * is no line definition or the line has no formula.
     */
    @Override
    public SurveyFormula getBackgroundColorTransformedFormula()
    {
        SurveyFormula result;

        if (_lineDefinition == null || _lineDefinition.getBackgroundColorTransformedFormula() == null)
        {
            result = _surveySectionDefinition.getBackgroundColorTransformedFormula();
        }
        else
        {
            result = _lineDefinition.getBackgroundColorTransformedFormula();
        }

        return result;
    }

    public DataRow getDataRow()
    {
        return _dataRow;
    }

    public void setDataRow(DataRow dataRow)
    {
        _dataRow = dataRow;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    @Override
    public Integer getEnabledRuleSetId()
    {
        return null;
    }

    @Override
    public SurveyFormula getEnabledTransformedFormula()
    {
        return null;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    /**
     * A product instance overrides the stored element id: with _productInstanceId 5 this returns
     * 5, and with it null it returns _entityElementId.
     */
    @Nullable
    public Integer getFormulaEntityElementId()
    {
        return (_productInstanceId != null) ? _productInstanceId : _entityElementId;
    }

    /**
     * Paired with getFormulaEntityElementId so that a product instance id always comes with the
     * ProductInstance entity type value.
     */
    @Nullable
    public Integer getFormulaEntityId()
    {
        return (_productInstanceId != null) ? Integer.valueOf(EntityType.ProductInstance.getValue()) : _entityId;
    }

    @Override
    public List<SurveyFormula> getFormulas()
    {
        return _formulaCollection;
    }

    public int getId()
    {
        return _id;
    }

    /**
     * Raises a property change and marks the element modified so the new id is persisted.
     */
    public void setId(int id) throws Exception
    {
        _id = id;

        onPropertyChange("Id", _id);
        modified();
    }

    public SurveySectionLineDefinition getLineDefinition()
    {
        return _lineDefinition;
    }

    /**
     * Registers this section with the new line definition; a previous line definition is not told
     * to drop it, and the cached manual-fill flag is not reset.
     */
    public void setLineDefinition(SurveySectionLineDefinition lineDefinition)
    {
        _lineDefinition = lineDefinition;

        if (_lineDefinition != null)
        {
            _lineDefinition.addSection(this);
        }
    }

    public Integer getLineEntityElementId()
    {
        return _lineEntityElementId;
    }

    /**
     * Pushes the new line element id into every current entry before raising the property change,
     * so entries and section agree when observers run.
     */
    public void setLineEntityElementId(Integer lineEntityElementId) throws Exception
    {
        _lineEntityElementId = lineEntityElementId;

        updateLineEntityElemntId();

        onPropertyChange("LineEntityElementId", _lineEntityElementId);
        modified();
    }

    public Integer getLineEntityId()
    {
        return _lineEntityId;
    }

    public void setLineEntityId(Integer lineEntityId) throws Exception
    {
        _lineEntityId = lineEntityId;

        onPropertyChange("LineEntityId", _lineEntityId);
        modified();
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getOrderColumn()
    {
        return _orderColumn;
    }

    public void setOrderColumn(Integer orderColumn)
    {
        _orderColumn = orderColumn;
    }

    public Integer getOrderColumn2()
    {
        return _orderColumn2;
    }

    public void setOrderColumn2(Integer orderColumn2)
    {
        _orderColumn2 = orderColumn2;
    }

    public String getPeriodName()
    {
        return _periodName;
    }

    public void setPeriodName(String periodName)
    {
        _periodName = periodName;
    }

    public String getPeriodYear()
    {
        return _periodYear;
    }

    public void setPeriodYear(String periodYear)
    {
        _periodYear = periodYear;
    }

    public Integer getProductInstanceId()
    {
        return _productInstanceId;
    }

    public void setProductInstanceId(Integer productInstanceId)
    {
        _productInstanceId = productInstanceId;
    }

    @Override
    public Integer getRequiredRuleSetId()
    {
        return null;
    }

    @Override
    public SurveyFormula getRequiredTransformedFormula()
    {
        return null;
    }

    public Integer getSourceEntityElementId()
    {
        return _sourceEntityElementId;
    }

    public void setSourceEntityElementId(Integer sourceEntityElementId)
    {
        _sourceEntityElementId = sourceEntityElementId;
    }

    public Integer getSourceEntityId()
    {
        return _sourceEntityId;
    }

    public void setSourceEntityId(Integer sourceEntityId)
    {
        _sourceEntityId = sourceEntityId;
    }

    @Override
    public Survey getSurvey()
    {
        return _survey;
    }

    public void setSurvey(Survey survey)
    {
        _survey = survey;
    }

    @Override
    public SurveyElementKey getSurveyElementKey()
    {
        return _surveyElementKey;
    }

    @Override
    public void setSurveyElementKey(SurveyElementKey surveyElementKey)
    {
        _surveyElementKey = surveyElementKey;
    }

    public SurveyPage getSurveyPage()
    {
        return _surveyPage;
    }

    public void setSurveyPage(SurveyPage surveyPage)
    {
        _surveyPage = surveyPage;
    }

    public int getSurveyPageDefinitionId()
    {
        return _surveyPageDefinitionId;
    }

    public int getSurveyPageId()
    {
        return _surveyPageId;
    }

    public void setSurveyPageId(int surveyPageId) throws Exception
    {
        _surveyPageId = surveyPageId;

        onPropertyChange("SurveyPageId", _surveyPageId);
        modified();
    }

    public SurveySectionDefinition getSurveySectionDefinition()
    {
        return _surveySectionDefinition;
    }

    public void setSurveySectionDefinition(SurveySectionDefinition surveySectionDefinition)
    {
        _surveySectionDefinition = surveySectionDefinition;
    }

    public int getSurveySectionDefinitionId()
    {
        return _surveySectionDefinitionId;
    }

    public void setSurveySectionDefinitionId(int surveySectionDefinitionId) throws Exception
    {
        setSurveySectionDefinitionId(surveySectionDefinitionId, null, null);
    }

    public List<SurveySectionEntry> getSurveySectionEntry()
    {
        return _surveySectionEntry;
    }

    /**
     * Appends to the existing entries rather than replacing them, and does not touch the lookup
     * cache.
     */
    public void setSurveySectionEntry(List<SurveySectionEntry> surveySectionEntry)
    {
        _surveySectionEntry.addAll(surveySectionEntry);
    }

    /**
     * Linear scan that stops at the first entry matching both the definition id and the line
     * element id; both arguments must be non-null because equals is called on them.
     */
    public SurveySectionEntry getSurveySectionEntry(Integer surveySectionEntryDefinitionId, Integer lineEntityElement)
    {
        SurveySectionEntry result = null;

        for (int i = 0, count = _surveySectionEntry.size(); i < count && result == null; i++)
        {
            SurveySectionEntry entry = _surveySectionEntry.get(i);
            Integer entryDefinitionId = entry.getSurveySectionEntryDefinition().getId();
            Integer entryLineEntityElement = entry.getLineElementId();

            if (surveySectionEntryDefinitionId.equals(entryDefinitionId) && lineEntityElement.equals(entryLineEntityElement))
            {
                result = entry;
            }
        }

        return result;
    }

    public SurveySectionEntry getSurveySectionEntry(Integer surveySectionEntryDefinitionId)
    {
        // Cache hit returns at once; otherwise the list is scanned and only a found entry is
        // cached.
        SurveySectionEntry result = _surveySectionEntryCache.get(surveySectionEntryDefinitionId);

        if (result == null)
        {
            for (int i = 0, count = _surveySectionEntry.size(); i < count && result == null; i++)
            {
                SurveySectionEntry entry = _surveySectionEntry.get(i);
                Integer entryDefinitionId = entry.getSurveySectionEntryDefinition().getId();

                if (surveySectionEntryDefinitionId.equals(entryDefinitionId))
                {
                    result = entry;
                }
            }

            if (result != null)
            {
                _surveySectionEntryCache.put(surveySectionEntryDefinitionId, result);
            }
        }

        return result;
    }

    /**
     * Returns 0 when the section has no line definition.
     */
    public Integer getSurveySectionLineModeId()
    {
        Integer result = 0;

        if (_lineDefinition != null)
        {
            result = _lineDefinition.getSurveySectionLineModeId();
        }

        return result;
    }

    public Integer getSurveySectionPresentationModeId()
    {
        return _surveySectionPresentationModeId;
    }

    public void setSurveySectionPresentationModeId(Integer surveySectionPresentationModeId)
    {
        _surveySectionPresentationModeId = surveySectionPresentationModeId;
    }

    public Integer getTextColor()
    {
        return _textColor;
    }

    /**
     * Writes the new colour into the row's Name_Color column through the notifier, using the same
     * null-or-different test as the background colour.
     */
    public void setTextColor(Integer textColor) throws Exception
    {
        if (_textColor == null || !_textColor.equals(textColor))
        {
            _textColor = textColor;

            notifyDataRowAfterTextColorChange();
        }
    }

    @Override
    public SurveyFormula getTextColorTransformedFormula()
    {
        SurveyFormula result;

        if (_lineDefinition == null || _lineDefinition.getTextColorTransformedFormula() == null)
        {
            result = _surveySectionDefinition.getTextColorTransformedFormula();
        }
        else
        {
            result = _lineDefinition.getTextColorTransformedFormula();
        }

        return result;
    }

    /**
     * Deletable only in manual line fill mode while the survey is not done, reported as 1 or 0 for
     * the UI; the survey must be set.
     */
    public Integer getUICanBeDeleted()
    {
        boolean canDelete = !_survey.isDoneSurvey() && isManualFillMode();

        return canDelete ? 1 : 0;
    }

    @Override
    public Integer getVisibleRuleSetId()
    {
        // Tolerates a missing section definition, unlike getVisibleTransformedFormula, which
        // dereferences it directly.
        Integer visibleRuleSetId = null;

        if(_surveySectionDefinition != null)
        {
            visibleRuleSetId = _surveySectionDefinition.getVisibleRuleSetId();
        }

        return visibleRuleSetId;
    }

    @Override
    public SurveyFormula getVisibleTransformedFormula()
    {
        return _surveySectionDefinition.getVisibleTransformedFormula();
    }

    /**
     * Stops at the first entry with an answer; an empty entry list gives false.
     */
    public boolean hasAnyAnswer() throws Exception
    {
        boolean result = false;

        for (Iterator<SurveySectionEntry> iterator = _surveySectionEntry.iterator(); iterator.hasNext() && !result; )
        {
            SurveySectionEntry surveySectionEntry = iterator.next();

            result = surveySectionEntry.hasAnswer();
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Identity-based hash, so two distinct section objects with identical data still hash
        // differently.
        return System.identityHashCode(this);
    }

    /**
     * False when no entity id is set; true only for the AdditionalFactInstance entity type.
     */
    public boolean isAdditionalFact()
    {
        boolean result = false;

        if (_entityId != null)
        {
            if (_entityId.intValue() != EntityType.AdditionalFactInstance.getValue())
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isAudit()
    {
        return _auditedSurveySectionId != null;
    }

    /**
     * False when no entity id is set; true only for the ConsumerPromotion entity type.
     */
    public boolean isConsumerPromotion()
    {
        boolean result = false;

        if (_entityId != null)
        {
            if (_entityId.intValue() != EntityType.ConsumerPromotion.getValue())
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isDynamic()
    {
        return _isDynamic;
    }

    public void setDynamic(boolean dynamic)
    {
        _isDynamic = dynamic;
    }

    /**
     * Computed once from the line definition: false without a line, otherwise true only for the
     * Manual fill mode. Later line changes do not refresh the cached value.
     */
    public boolean isManualFillMode()
    {
        if(_manualFillMode == null)
        {
            if(_lineDefinition == null)
            {
                _manualFillMode = false;
            }
            else
            {
                SurveyLineFillMode lineFillMode = _lineDefinition.getSurveyLineFillMode();

                _manualFillMode = lineFillMode.equals(SurveyLineFillMode.Manual);
            }

        }

        return _manualFillMode;
    }

    /**
     * Evaluated once against the survey when the line definition carries a synchronization rule
     * set; with no line or no rule set the result is true. The cached value is kept for later
     * calls.
     */
    public boolean isObjectSynchronizationRuleValid() throws Exception
    {
        if (_objectSynchronizationRuleValid == null)
        {
            if ((_lineDefinition != null) && (_lineDefinition.getObjectSynchronizationRuleSetId() != null))
            {
                _objectSynchronizationRuleValid = RulesManager.getInstance().calculateFromRule(_lineDefinition.getObjectSynchronizationRuleSetId(), true, _survey);
            }
            else
            {
                _objectSynchronizationRuleValid = true;
            }
        }

        return _objectSynchronizationRuleValid;
    }

    public boolean isPartyRole()
    {
        boolean result = false;

        if (_entityId != null)
        {
            if (_entityId.intValue() != EntityType.PartyRole.getValue())
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * True for the ProductCatalogEntry, Product and InventoryEntry entity types, false otherwise
     * or when no entity id is set.
     */
    public boolean isProduct()
    {
        boolean result = false;

        if (_entityId != null)
        {
            if (_entityId.intValue() != EntityType.ProductCatalogEntry.getValue() && _entityId.intValue() != EntityType.Product.getValue()
                    && _entityId.intValue() != EntityType.InventoryEntry.getValue())
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isSurveyDone()
    {
        boolean result = false;

        if (_survey != null)
        {
            result = _survey.isDoneSurvey();
        }

        return result;
    }

    /**
     * A hidden page makes the section invisible without evaluating its rules; otherwise visibility
     * is computed lazily on first call and then combined with the page flag again.
     */
    @Override
    public boolean isVisible() throws Exception
    {
        boolean result = false;

        if (isPageVisible())
        {
            if (_isVisible == null)
            {
                recalculateVisibility();
            }

            result = _isVisible && isPageVisible();
        }

        return result;
    }

    @Override
    public void setVisible(boolean visible) throws Exception
    {
        // Only a real change, or the first assignment, triggers notifications.
        if (_isVisible == null || !_isVisible.equals(visible))
        {
            _isVisible = visible;

            // Before the survey is initialised only the data row is updated, so entries,
            // listeners, the page and dependent visible formulas are not touched during loading.
            if (_survey == null || _survey.isInitialized())
            {
                notifyAllObserversAfterVisibilityChange();

                if (_survey != null)
                {
                    // Lets formulas that depend on this section's visibility be recalculated after
                    // the change.
                    _survey.recalculateVisibleFormulasDependFromElement(this);
                }
            }
            else
            {
                notifyDataRowAfterVisibilityChange();
            }
        }
    }

    public Boolean isVisibleWithoutCalculation()
    {
        return _isVisible;
    }

    /**
     * Forwards to the page when one is set; without a page the notice is dropped.
     */
    public void notifySurveyContentChanged(ISurveyElement element) throws Exception
    {
        if (_surveyPage != null)
        {
            _surveyPage.notifySurveyContentChanged(element);
        }
    }

    public void notifyVisibilityChanged() throws Exception
    {
        if (_stateChanged != null)
        {
            _stateChanged.onVisibilityChanged(this.isVisible());
        }
    }

    /**
     * Evaluates the line formula first and falls back to getBackgroundColorTransformedFormula when
     * that yields null. A BigDecimal result is truncated to an int, so 255.9 becomes 255. Returns
     * whether the stored colour differs from the new one, measured before setBackgroundColor
     * stores it.
     */
    @Override
    public boolean recalculateBackgroundColor() throws Exception
    {
        BigDecimal formulaBackgroundColor = null;

        if (_lineDefinition != null)
        {
            SurveyFormula backgroundColorFormula = _lineDefinition.getBackgroundColorTransformedFormula();

            formulaBackgroundColor = (BigDecimal) SurveyUtils.calculateFormulaResult(backgroundColorFormula, _survey, this);
        }

        if (formulaBackgroundColor == null)
        {
            SurveyFormula backgroundColorFormula = getBackgroundColorTransformedFormula();

            formulaBackgroundColor = (BigDecimal) SurveyUtils.calculateFormulaResult(backgroundColorFormula, _survey, this);
        }

        Integer backgroundColor = (formulaBackgroundColor == null) ? null : formulaBackgroundColor.intValue();

        boolean wasChanged = !Binding.objectsEqual(backgroundColor, _backgroundColor);

        setBackgroundColor(backgroundColor);

        return wasChanged;
    }

    @Override
    public boolean recalculateEnabled() throws Exception
    {
        return false;
    }

    @Override
    public boolean recalculateRequired() throws Exception
    {
        return false;
    }

    /**
     * Hands every registered formula to the current listener in one call; nothing happens when no
     * listener is set.
     */
    public void recalculateSurveyFormulas() throws Exception
    {
        if (_entryValueChanged != null)
        {
            _entryValueChanged.valueChanged(_formulaCollection, this);
        }
    }

    /**
     * Same two-step evaluation as the background colour: the line formula first, then the
     * inherited one, with the BigDecimal truncated to an int and a null result clearing the
     * colour.
     */
    @Override
    public boolean recalculateTextColor() throws Exception
    {
        BigDecimal formulaTextColor = null;

        if (_lineDefinition != null)
        {
            SurveyFormula textColorFormula = _lineDefinition.getTextColorTransformedFormula();

            formulaTextColor = (BigDecimal) SurveyUtils.calculateFormulaResult(textColorFormula, _survey, this);
        }

        if (formulaTextColor == null)
        {
            SurveyFormula textColorFormula = getTextColorTransformedFormula();

            formulaTextColor = (BigDecimal) SurveyUtils.calculateFormulaResult(textColorFormula, _survey, this);
        }

        Integer textColor = (formulaTextColor == null) ? null : formulaTextColor.intValue();

        boolean wasChanged = !Binding.objectsEqual(textColor, _textColor);

        setTextColor(textColor);

        return wasChanged;
    }

    /**
     * Section and line rules combine as a logical AND: the line's rule set and formula are
     * evaluated only when the section itself is visible, and a false section result is kept as is.
     */
    @Override
    public boolean recalculateVisibility() throws Exception
    {
        Integer visibleRuleSetId = getVisibleRuleSetId();
        SurveyFormula visibleFormula = getVisibleTransformedFormula();

        boolean isSectionVisible = SurveyUtils.calculateRuleAndFormula(visibleRuleSetId, visibleFormula, _survey, this);

        if (isSectionVisible && _lineDefinition != null)
        {
            visibleRuleSetId = _lineDefinition.getVisibleRuleSetId();
            visibleFormula = _lineDefinition.getVisibleTransformedFormula();

            isSectionVisible = SurveyUtils.calculateRuleAndFormula(visibleRuleSetId, visibleFormula, _survey, this);
        }

        // The change flag is computed before setVisible stores the value; a first calculation
        // against a null cache always counts as changed.
        boolean wasChanged = !Binding.objectsEqual(isSectionVisible, _isVisible);

        setVisible(isSectionVisible);

        return wasChanged;
    }

    /**
     * Detaches the section from its page and line definition and each entry from its definition,
     * then marks it Deleted, which cascades to the entries, and finally revalidates the page view.
     * A line definition must be set, since it is dereferenced unconditionally.
     */
    public void remove() throws Exception
    {
        if (_surveyPage != null)
        {
            _surveyPage.removeSection(this);
        }

        _lineDefinition.removeSection(this);

        for (SurveySectionEntry entry : _surveySectionEntry)
        {
            SurveySectionEntryDefinition entryDefinition = entry.getSurveySectionEntryDefinition();

            entryDefinition.removeEntry(entry);
        }

        this.setState(EntityState.Deleted);

        if(_surveyPageView != null)
        {
            _surveyPageView.validatePage();
        }

    }

    public void setIsDynamic(boolean isDynamic)
    {
        setDynamic(isDynamic);
    }

    /**
     * Stores the page flag and, when it changed, recomputes the section's own visibility; formulas
     * are recalculated on every call.
     */
    public void setIsPageVisible(boolean isPageVisible) throws Exception
    {
        boolean visibilityChanged = (_isPageVisible == null) || !_isPageVisible.equals(isPageVisible);

        _isPageVisible = isPageVisible;

        if (visibilityChanged)
        {
            Boolean oldVisibility = _isVisible;

            recalculateVisibility();

            // When recomputation left the section flag unchanged, setVisible sent no notification,
            // so observers are told here that the effective visibility moved with the page.
            if (Binding.objectsEqual(oldVisibility, _isVisible))
            {
                notifyAllObserversAfterVisibilityChange();
            }
        }

        recalculateSurveyFormulas();
    }

    /**
     * Each call replaces the listener but adds the formula to the shared collection, so one
     * listener receives every formula registered so far.
     */
    @Override
    public void setOnEntryValueChanged(OnEntryValueChanged entryValueChanged, SurveyFormula formula)
    {
        _entryValueChanged = entryValueChanged;
        _formulaCollection.add(formula);
    }

    @Override
    public void setOnSurveyElementStateChanged(OnSurveyElementStateChanged onSurveyElementStateChanged)
    {
        _stateChanged = onSurveyElementStateChanged;
    }

    /**
     * On deletion every entry takes the section's resulting state, so deleting a section also
     * deletes its entries.
     */
    @Override
    public void setState(EntityState value)
    {
        super.setState(value);

        if (value == EntityState.Deleted)
        {
            for (SurveySectionEntry item : _surveySectionEntry)
            {
                item.setState(this.getState());
            }
        }
    }

    public void setSurveyPageView(SurveyPageView surveyPageView)
    {
        _surveyPageView = surveyPageView;
    }

    /**
     * A new section (id 0) with supplied metadata entries gets freshly built entries; a stored
     * section, or one without metadata, loads its entries from the repository. The result is
     * appended, and the current line element id is then pushed into all entries before the change
     * is announced.
     */
    public void setSurveySectionDefinitionId(int surveySectionDefinitionId, SparseArray<SurveySectionEntryDefinition> entryDefinitionCollection, List<SurveySectionEntry> entryCollection) throws Exception
    {
        _surveySectionDefinitionId = surveySectionDefinitionId;
        List<SurveySectionEntry> finalEntryCollection;

        if (_id == 0 && entryCollection != null)
        {
            finalEntryCollection = createEntryCollectionForNewSurvey(entryCollection, entryDefinitionCollection, this);
        }
        else
        {
            finalEntryCollection = _surveySectionEntryRepository.findAll(_id, surveySectionDefinitionId, this, entryDefinitionCollection);
        }

        setSurveySectionEntry(finalEntryCollection);

        updateLineEntityElemntId();

        onPropertyChange("SurveySectionDefinitionId", _surveySectionDefinitionId);
        modified();
    }

    /**
     * Uses the effective visibility, including the page flag, for every entry.
     */
    public void updateEntryVisibility() throws Exception
    {
        boolean isVisible = isVisible();
        int sectionEntryCount = _surveySectionEntry.size();

        for (int i = 0; i < sectionEntryCount; i++)
        {
            SurveySectionEntry entry = _surveySectionEntry.get(i);

            // First pass only sets the flag, without notifying, so no entry recalculates while
            // others still hold the old value.
            entry.setIsSectionVisibleWithoutNotification(isVisible);
        }

        // Przeliczenia i powiadomienia wywoływane są dopiero po ustawieniu flagi IsSectionVisible we wszystkich wpisach, ponieważ od niej zależą.
        for (int i = 0; i < sectionEntryCount; i++)
        {
            SurveySectionEntry entry = _surveySectionEntry.get(i);

            entry.recalculateEnabled();
            entry.recalculateRequired();
            entry.recalculateVisibility();
            entry.recalculateTextColor();
            entry.recalculateBackgroundColor();
            entry.notifyAllObserversAfterVisibilityChange();
        }
    }

    @Override
    public List<PropertyValidation> validate() throws Exception
    {
        // Section-level results come first, followed by each entry's results in list order.
        List<PropertyValidation> validationCollection = super.validate();

        for (SurveySectionEntry item : _surveySectionEntry)
        {
            List<PropertyValidation> validationResult = item.validate();

            validationCollection.addAll(validationResult);
        }

        return validationCollection;
    }

    /**
     * Any state change marks the element modified.
     */
    protected void handleStateChanged(EntityState entityState) throws Exception
    {
        modified();
    }

    /**
     * Builds unsaved entries (id 0) from the metadata list, attaching audited answers, the
     * penultimate answer as a previous value, and optionally copying the audited value as the
     * starting answer. Audited and penultimate data are loaded only when the metadata list is
     * non-empty, so the loop never runs without them.
     */
    private List<SurveySectionEntry> createEntryCollectionForNewSurvey(List<SurveySectionEntry> metadataEntryCollection,
                                                                       SparseArray<SurveySectionEntryDefinition> entryDefinitionCollection,
                                                                       SurveySection parentSection) throws Exception
    {
        SparseArray<SurveySectionEntry> auditedAnswerCollection = null;
        Map<Integer, Pair<Integer, String>> penultimateEntryValueCollection = null;

        if (!metadataEntryCollection.isEmpty())
        {
            Survey survey = parentSection.getSurvey();
            Integer surveyDefinitionId = survey.getDefinitionId();

            auditedAnswerCollection = _surveySectionEntryRepository.loadForAuditedSurvey(_auditedSurveySectionId, _surveySectionDefinitionId, surveyDefinitionId);

            penultimateEntryValueCollection = survey.getPenultimateEntries(parentSection.getSurveyPageDefinitionId(), parentSection);
        }

        // Suggestion defaults to on; an app parameter looked up for the communication's definition
        // and party role overrides it when present: 1 enables it, any other value disables it.
        final boolean defaultSuggestAuditedValue = true;
        boolean suggestAuditedValue = defaultSuggestAuditedValue;
        Communication parentCommunication = parentSection.getSurvey().getCommunication();

        if(parentCommunication != null)
        {
            Integer communicationDefinitionId = parentCommunication.getCommunicationDefinitionId();
            IAppParameterValue currentValue = AppParameterValueManager.getInstance()
                    .getAppParameterValue(Integer.valueOf(288), communicationDefinitionId, parentCommunication.getPartyRole());

            if (currentValue != null && currentValue.hasValue())
            {
                Integer paramValue = currentValue.getValueAsInt();
                if (paramValue == 1)
                {
                    suggestAuditedValue = true;
                }
                else
                {
                    suggestAuditedValue = false;
                }
            }
        }

        List<SurveySectionEntry> result = new ArrayList<>();

        for (SurveySectionEntry item : metadataEntryCollection)
        {
            SurveySectionEntry entity = new SurveySectionEntry(this);

            entity.setSurveySection(this);
            entity.setId(0);
            entity.setSurveySectionId(0);

            int surveySectionEntryDefinitionId = item.getSurveySectionEntryDefinitionId();
            // A null definition collection means every definition must be resolved through the
            // entry itself.
            SurveySectionEntryDefinition surveySectionEntryDefinition = (entryDefinitionCollection == null ? null :
                    entryDefinitionCollection.get(surveySectionEntryDefinitionId));
            SurveySectionEntry auditedSurveySectionEntry = auditedAnswerCollection.get(surveySectionEntryDefinitionId);

            if (surveySectionEntryDefinition != null)
            {
                // The audited entry is attached only when the definition shows audited suggested
                // answers.
                if (surveySectionEntryDefinition._isAuditedSuggestedAnswersVisible)
                {
                    entity.setAuditedSurveySectionEntry(auditedSurveySectionEntry);
                }
            }

            if (surveySectionEntryDefinition != null)
            {
                entity.setSurveySectionEntryDefinition(surveySectionEntryDefinition);
            }
            else if (entryDefinitionCollection != null)
            {
                entity.setSurveySectionEntryDefinitionId(surveySectionEntryDefinitionId);

                surveySectionEntryDefinition = entity.getSurveySectionEntryDefinition();

                entryDefinitionCollection.append(surveySectionEntryDefinitionId, surveySectionEntryDefinition);
            }

            if (penultimateEntryValueCollection != null)
            {
                Pair<Integer, String> lastValue = penultimateEntryValueCollection.get(surveySectionEntryDefinitionId);

                // The penultimate value becomes a detached entry with only the definition set,
                // whose default is restored as its value and then attached as the previous audited
                // answer.
                if (lastValue != null)
                {
                    SurveySectionEntry surveySectionEntry = new SurveySectionEntry();

                    surveySectionEntry.setSurveySectionEntryDefinitionOnly(entity.getSurveySectionEntryDefinition());
                    surveySectionEntry.setDefaultValue(lastValue);
                    surveySectionEntry.restoreInitialValue();

                    entity.setPrevAuditedSurveySectionEntry(surveySectionEntry);
                }
            }

            // The audited value is copied only when suggestion is on, an audited answer exists,
            // the survey enables it for audit visits, and the definition shows audited
            // suggestions; the entry is then flagged as taken from the audit.
            if(suggestAuditedValue && auditedSurveySectionEntry != null
                    && _survey.isControlEmployerVisibilityAnswerInAuditVisit()
                    && surveySectionEntryDefinition != null && surveySectionEntryDefinition._isAuditedSuggestedAnswersVisible)
            {
                entity.copyValueFrom(auditedSurveySectionEntry);
                entity.setValueFromAudited(true);
            }

            result.add(entity);
        }

        return result;
    }

    /**
     * Without a line definition the section counts as usable; with one, save-if-visible and
     * never-saved lines are usable only while the line is visible.
     */
    private boolean getSurveySectionLineDefinitionCanBeUsedInExpressions() throws Exception
    {
        boolean result = true;

        if (_lineDefinition != null)
        {
            SurveyElementSaveMode saveMode = _lineDefinition.getElementSaveMode();

            switch (saveMode)
            {
                case SaveIfVisible:
                case DontSave:
                    result = _lineDefinition.isVisible();
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Reads the page's visibility once and caches it; with no page and no cached flag the page
     * counts as visible.
     */
    private boolean isPageVisible() throws Exception
    {
        boolean result = true;

        if (_isPageVisible == null && _surveyPage != null)
        {
            _isPageVisible = _surveyPage.isVisible();

            result = _isPageVisible;
        }
        else if (_isPageVisible != null)
        {
            result = _isPageVisible;
        }

        return result;
    }

    /**
     * Order matters: the row is updated first, then entries are recalculated, then the state
     * listener and finally the page are notified, so listeners see consistent entries.
     */
    private void notifyAllObserversAfterVisibilityChange() throws Exception
    {
        notifyDataRowAfterVisibilityChange();
        updateEntryVisibility();
        notifyVisibilityChanged();
        notifySurveyContentChanged(this);
    }

    private void notifyDataRowAfterBackggroundColorChange() throws Exception
    {
        String columnName = "BackgroundColor";

        if (_dataRow != null && _dataRow.containsColumn(columnName))
        {
            _dataRow.setValue(columnName, getBackgroundColor());
        }
    }

    private void notifyDataRowAfterTextColorChange() throws Exception
    {
        String columnName = "Name_Color";

        if (_dataRow != null && _dataRow.containsColumn(columnName))
        {
            _dataRow.setValue(columnName, getTextColor());
        }
    }

    /**
     * Writes 1 or 0 using the effective visibility, including the page flag, not just the stored
     * section flag.
     */
    private void notifyDataRowAfterVisibilityChange() throws Exception
    {
        String columnName = "VisibilityColumn";

        if (_dataRow != null && _dataRow.containsColumn(columnName))
        {
            Integer visibility = isVisible() ? 1 : 0;

            _dataRow.setValue(columnName, visibility);
        }
    }

    /**
     * Copies the section's line element id, which may be null, onto every entry currently in the
     * list.
     */
    private void updateLineEntityElemntId()
    {
        for (SurveySectionEntry item : _surveySectionEntry)
        {
            item.setLineElementId(_lineEntityElementId);
        }
    }
}
