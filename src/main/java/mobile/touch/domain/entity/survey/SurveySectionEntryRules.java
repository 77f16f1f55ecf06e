package mobile.touch.domain.entity.survey;

import zallatia.common.SqlDateFormatter;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;

import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.domain.entity.attribute.AttributeValueType;

/**
 * Survey section entry value with additional rules like:
 * synchronization rule (going to and from survey).
 * Entity could be customized for specific survey section entries.
 */
public class SurveySectionEntryRules
{
    private final Integer _surveySectionEntryPropertyId;

    private final Integer _enabledRuleSetId;

    private final Integer _requiredRuleSetId;

    private final Integer _visibleRuleSetId;
    
    private final SurveySectionEntrySynchronizationSource _surveySectionEntrySynchronizationSource;
  
    private final Integer _synchronizationEntityElementId;
    
    private final Integer _synchronizationFeatureEntityId;
    
    private Integer _thresholdSetId;
    
    private final Integer _synchronizationFeatureEntityElementId;
    
    private final SurveySectionEntrySynchronizationDirection _surveySectionEntrySynchronizationDirection;

    private final SurveyFormula _visibleTransformedFormula;

    private final SurveyFormula _enabledTransformedFormula;

    private final SurveyFormula _requiredTransformedFormula;
    
    private final SurveyElementSaveMode _surveyElementSaveMode;

    private String _defaultValue;

    private Integer _defaultValueEntryId;
    
    private final String _minimumValueText;
    
    /**
     * Parsed from _minimumValueText on first read; null until then.
     */
    private Object _minimumValue;
    
    private final String _maximumValueText;
    
    private Object _maximumValue;
    
    private SurveyFormula _maximumValueTransformedFormula;
    
    private SurveyFormula _minimumValueTransformedFormula;

    private final Integer _synchronizationFromRuleSetId;

    private final SurveyFormula _synchronizationFromTransformedFormula;

    private final Integer _synchronizationToRuleSetId;

    private final SurveyFormula _synchronizationToTransformedFormula;

    private final SurveyFormula _textColorTransformedFormula;

    private final SurveyFormula _backgroundColorTransformedFormula;
    
    private AttributeValueType _attributeValueType;
    
    /**
     * Null until canSynchronizeToSurvey first runs; afterwards it holds that call's answer.
     */
    private Boolean _canSynchronizeToSurvey;
    
    /**
     * Constructor.
     * 
     * @param surveySectionEntryPropertyId
     *            Survey section entry property ID.
     * @param enabledRuleSetId
     *            Entity rule tree definition id after which section entry is enabled.
     * @param requiredRuleSetId
     *            Entity rule tree definition id after which section entry is required.
     * @param visibleRuleSetId
     *            Entity rule tree definition id after which section entry is visible.
     * @param surveySectionEntrySynchronizationSource
     *            Synchronization source.
     * @param synchronizationEntityElementId
     *            Synchronization entity element ID.
     * @param synchronizationFeatureEntityId
     *            Synchronization feature entity ID, connected with survey section entry.
     * @param synchronizationFeatureEntityElementId
     *            Synchronization feature entity element ID, connected with survey section entry.
     * @param synchronizationDirection
     *            Synchronization direction.
     * @param visibleTransformedFormula
     *            Visible transformed formula.
     * @param enabledTransformedFormula
     *            Enabled transformed formula.
     * @param requiredTransformedFormula
     *            Required transformed formula.
     * @param surveyElementSaveMode
     *            Tells what value will be chosen to save.
     * @param thresholdSetId
     *            Identifier of threshold set bound to this survey section entry.
     * @param synchronizationFromRuleSetId
     *            Entity rule tree definition id after which entity value is synchronized from survey.
     * @param synchronizationFromTransformedFormula
     *            Synchronization transformed formula.
     * @param synchronizationToRuleSetId
     *            Entity rule tree definition id after which entity value is synchronized to survey.
     * @param synchronizationToTransformedFormula
     *            Synchronization transformed formula.
     * @param defaultValue
     *            Default value.
     * @param defaultValueEntryId
     *            Default value entry identifier.
     * @param minimumValueText
     *            Minimum value.
     * @param minimumValueTransformedFormula
     *            Minimum value transformed formula.
     * @param maximumValueText
     *            Maximum value.
     * @param maximumValueTransformedFormula
     *            Maximum value transformed formula.
     * @param textColorTransformedFormula
     *            Text color transformed formula.
     * @param backgroundColorTransformedFormula
     *            Background color transformed formula.
     * @throws Exception 
     * 			  Exception during formula initialization.
     */
    public SurveySectionEntryRules(Integer surveySectionEntryPropertyId, Integer enabledRuleSetId,
        Integer requiredRuleSetId, Integer visibleRuleSetId, SurveySectionEntrySynchronizationSource surveySectionEntrySynchronizationSource,
        Integer synchronizationEntityElementId, Integer synchronizationFeatureEntityId, 
        Integer synchronizationFeatureEntityElementId, SurveySectionEntrySynchronizationDirection synchronizationDirection, 
        String visibleTransformedFormula, String enabledTransformedFormula, String requiredTransformedFormula, SurveyElementSaveMode surveyElementSaveMode, 
        Integer thresholdSetId, Integer synchronizationFromRuleSetId, String synchronizationFromTransformedFormula, 
        Integer synchronizationToRuleSetId, String synchronizationToTransformedFormula, String defaultValue, Integer defaultValueEntryId,
        String minimumValueText, String minimumValueTransformedFormula, String maximumValueText, String maximumValueTransformedFormula, String textColorTransformedFormula,
        String backgroundColorTransformedFormula)
        throws Exception
    {
        _surveySectionEntryPropertyId = surveySectionEntryPropertyId;
        _enabledRuleSetId = enabledRuleSetId;
        _requiredRuleSetId = requiredRuleSetId;
        _visibleRuleSetId = visibleRuleSetId;
        _surveySectionEntrySynchronizationSource = surveySectionEntrySynchronizationSource;
        _synchronizationEntityElementId = synchronizationEntityElementId;
        _synchronizationFeatureEntityId = synchronizationFeatureEntityId;
        _synchronizationFeatureEntityElementId = synchronizationFeatureEntityElementId;
        _surveySectionEntrySynchronizationDirection = synchronizationDirection;
        // These formulas are only created, not initialized. Only the two synchronization formulas
        // below get initialize().
        _visibleTransformedFormula = SurveyFormula.create(visibleTransformedFormula);
        _enabledTransformedFormula = SurveyFormula.create(enabledTransformedFormula);
        _requiredTransformedFormula = SurveyFormula.create(requiredTransformedFormula);
        _surveyElementSaveMode = surveyElementSaveMode;
        _thresholdSetId = thresholdSetId;
        _synchronizationFromRuleSetId = synchronizationFromRuleSetId;
        // SurveyFormula.create may yield null, which the check below allows for. A failing
        // initialize makes the whole constructor throw.
        _synchronizationFromTransformedFormula = SurveyFormula.create(synchronizationFromTransformedFormula);
        
        if(_synchronizationFromTransformedFormula != null)
        {
        	_synchronizationFromTransformedFormula.initialize();
        }
        
        _synchronizationToRuleSetId = synchronizationToRuleSetId;
        // Same pattern as the from-formula: created, then initialized only when not null.
        _synchronizationToTransformedFormula = SurveyFormula.create(synchronizationToTransformedFormula);
        
        if(_synchronizationToTransformedFormula != null)
        {
        	_synchronizationToTransformedFormula.initialize();
        }
        
        _defaultValue = defaultValue;
        _defaultValueEntryId = defaultValueEntryId;
        _minimumValueText = minimumValueText;
        // Minimum and maximum keep their raw text. It is parsed into values only on first read,
        // once the attribute value type is known.
        _minimumValueTransformedFormula = SurveyFormula.create(minimumValueTransformedFormula);
        _maximumValueText = maximumValueText;
        _maximumValueTransformedFormula = SurveyFormula.create(maximumValueTransformedFormula);
        _textColorTransformedFormula = SurveyFormula.create(textColorTransformedFormula);
        _backgroundColorTransformedFormula = SurveyFormula.create(backgroundColorTransformedFormula);
    }
    
    
    

    
    /*************************************************************************************************
     * Private static methods.
     ************************************************************************************************/
    
    private static Object getValueByType(String value, AttributeValueType attributeValueType)
        throws Exception
    {
        Object result = null;
        
        // Null text yields null before the type is examined.
        if(value == null)
        {
            return null;
        }
        
        // attributeValueType must be set before this runs, because switching on a null enum throws
        // NullPointerException.
        switch(attributeValueType)
        {
            case Decimal:
            case Integer:
                // Both numeric types parse into BigDecimal, e.g. "12" gives 12 and "1.50" gives
                // 1.50 with scale 2. Text that is not a number throws NumberFormatException.
                result = new BigDecimal(value);
                break;
                
            case DateTime:
            case ShortDate:
            case Time:
                // All three date and time types share the same SQL date parser.
                result = SqlDateFormatter.parse(value);
                break;
                
            default:
                // Any other type gives no limit value, so the limit reads as null.
                result = null;
                break;
        }
        
        return result;
    }
    

    /*************************************************************************************************
     * Methods.
     ************************************************************************************************/
    
    /**
     * Checks if entry can synchronize from survey.
     * 
     * @param survey
     *          Undergoing survey.
     * @param surveySectionEntry
     *          Undergoing survey section entry.
     * @return
     *          True if survey can be synchronized to entity, false otherwise.
     */
    public boolean canSynchronizeFromSurvey(Survey survey, SurveySectionEntry surveySectionEntry)
    {
        boolean canSynchronize = false;
        
        try
        {
            // Evaluated afresh on every call, unlike canSynchronizeToSurvey. An exception is
            // logged and read as false.
            canSynchronize = SurveyUtils.calculateRuleAndFormula(_synchronizationToRuleSetId, _synchronizationToTransformedFormula, survey, surveySectionEntry);
        }
        catch (Exception exception)
        {
            ExceptionHandler.logException(exception);
        }
        
        return canSynchronize;
    }
    
    /**
     * Checks if entry can synchronize to survey and caches the result.
     * 
     * @param survey
     *          Undergoing survey.
     * @param surveySectionEntry
     *          Undergoing survey section entry.
     * @return
     *          True if entity can be synchronized to survey, false otherwise.
     */
    public boolean canSynchronizeToSurvey(Survey survey, SurveySectionEntry surveySectionEntry)
    {
        // The first call's survey and entry decide the answer for the life of this object; later
        // arguments are ignored.
        if(_canSynchronizeToSurvey == null)
        {
            // Set to false before evaluating, so a failed evaluation is cached as false and never
            // retried.
            _canSynchronizeToSurvey = false;

            try
            {
                _canSynchronizeToSurvey = SurveyUtils.calculateRuleAndFormula(_synchronizationFromRuleSetId, _synchronizationFromTransformedFormula, survey, surveySectionEntry);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception);
            }
        }

        return _canSynchronizeToSurvey;
    }

    /**
     * Gets value of background color transformed formula.
     * 
     * @return Value of background color transformed formula.
     */
    public SurveyFormula getBackgroundColorTransformedFormula()
    {
        return _backgroundColorTransformedFormula;
    }
 
 	/**
     * Gets value of default value.
     * 
     * @return Value of default value.
     */
    public String getDefaultValue()
    {
        return _defaultValue;
    }
 
    /**
     * Gets value of default value entry identifier.
     * 
     * @return Value of default value entry identifier.
     */
    public Integer getDefaultValueEntryId()
    {
        return _defaultValueEntryId;
    }

    /**
     * Gets rule set ID which calculates section entry state.
     * 
     * @return Rule set ID which calculates section entry state.
     */
    public Integer getEnabledRuleSetId()
    {
        return _enabledRuleSetId;
    }
    
    /**
     * Gets transformed formula which calculates section entry state.
     * 
     * @return Transformed formula which calculates section entry state.
     */
    public SurveyFormula getEnabledTransformedFormula()
    {
    	return _enabledTransformedFormula;
    }
    
    /**
     * Gets maximum value.
     * 
     * @return Maximum value.
     * @throws Exception
     *          Value parsing exception.
     */
    public Object getMaximumValue()
        throws Exception
    {
        // Parsed once and cached. A null parse result, as for an unsupported type, is parsed again
        // on each call. A cached value is kept even if setAttributeValueTypeId later changes the
        // type.
        if(_maximumValue == null && _maximumValueText != null)
        {
            _maximumValue = getValueByType(_maximumValueText, _attributeValueType);
        }

        return _maximumValue;
    }
    
    /**
     * Gets value of maximum value transformed formula.
     * 
     * @return Value of maximum value transformed formula.
     */
    public SurveyFormula getMaximumValueTransformedFormula()
    {
        return _maximumValueTransformedFormula;
    }
    
    /**
     * Gets minimum value.
     * 
     * @return Minimum value.
     * @throws Exception
     *          Value parsing exception.
     */
    public Object getMinimumValue()
        throws Exception
    {
        
        // Same caching as getMaximumValue: parsed on first read, kept after a type change, and
        // retried only while the result is null.
        if(_minimumValue == null && _minimumValueText != null)
        {
            _minimumValue = getValueByType(_minimumValueText, _attributeValueType);
        }

        return _minimumValue;
    }
    
    /**
     * Gets value of minimum value transformed formula.
     * 
     * @return Value of minimum value transformed formula.
     */
    public SurveyFormula getMinimumValueTransformedFormula()
    {
        return _minimumValueTransformedFormula;
    }
    
    /**
     * Gets rule set ID which calculates section entry state.
     * 
     * @return Rule set ID which calculates section entry state.
     */
    public Integer getRequiredRuleSetId()
    {
        return _requiredRuleSetId;
    }
    
    /**
     * Gets transformed formula which calculates section entry state.
     * 
     * @return Transformed formula which calculates section entry state.
     */
    public SurveyFormula getRequiredTransformedFormula()
    {
    	return _requiredTransformedFormula;
    }
 
    /**
     * Gets value of survey element save mode. 
     * 
     * @return Value of survey element save mode.
     */
    public SurveyElementSaveMode getSurveyElementSaveMode()
    {
        return _surveyElementSaveMode;
    }

    /**
     * Gets survey section entry property ID.
     * 
     * @return Survey section entry property ID.
     */
    public Integer getSurveySectionEntryPropertyId()
    {
        return _surveySectionEntryPropertyId;
    }

    /**
     * Gets entry synchronization direction.
     * 
     * @return Entry synchronization direction.
     */
    public SurveySectionEntrySynchronizationDirection getSurveySectionEntrySynchronizationDirection()
    {
        return _surveySectionEntrySynchronizationDirection;
    }
    
    /**
     * Gets synchronization source.
     * 
     * @return Synchronization source.
     */
    public SurveySectionEntrySynchronizationSource getSurveySectionEntrySynchronizationSource()
    {
        return _surveySectionEntrySynchronizationSource;
    }

    /**
     * Gets synchronization entity element id.
     * 
     * @return Synchronization entity element id.
     */
    public Integer getSynchronizationEntityElementId()
    {
        return _synchronizationEntityElementId;
    }
 
    /**
     * Gets synchronization feature entity element id.
     * 
     * @return Synchronization feature entity element id.
     */
    public Integer getSynchronizationFeatureEntityElementId()
    {
        return _synchronizationFeatureEntityElementId;
    }
    
    /**
     * Gets synchronization feature entity id.
     * 
     * @return Synchronization feature entity id.
     */
    public Integer getSynchronizationFeatureEntityId()
    {
        return _synchronizationFeatureEntityId;
    }
    
    /**
     * Gets from synchronization rule set ID.
     * 
     * @return From synchronization rule set ID.
     */
    public Integer getSynchronizationFromRuleSetId()
    {
        return _synchronizationFromRuleSetId;
    }

    /**
     * Gets from synchronization transformed formula.
     * 
     * @return From synchronization transformed formula.
     */
    public SurveyFormula getSynchronizationFromTransformedFormula()
    {
        return _synchronizationFromTransformedFormula;
    }

    /**
     * Gets to synchronization rule set ID.
     * 
     * @return To synchronization rule set ID.
     */
    public Integer getSynchronizationToRuleSetId()
    {
        return _synchronizationToRuleSetId;
    }

    /**
     * Gets to synchronization transformed formula.
     * 
     * @return To synchronization transformed formula.
     */
    public SurveyFormula getSynchronizationToTransformedFormula()
    {
        return _synchronizationToTransformedFormula;
    }
    
    /**
     * Gets value of text color transformed formula.
     * 
     * @return Value of text color transformed formula.
     */
    public SurveyFormula getTextColorTransformedFormula()
    {
        return _textColorTransformedFormula;
    }

    /**
     * Gets thershold set id.
     * 
     * @return Value of threshold set id.
     */
    public Integer getThresholdSetId()
    {
        return _thresholdSetId;
    }

    /**
     * Gets rule set ID which calculates section entry state.
     * 
     * @return Rule set ID which calculates section entry state.
     */
    public Integer getVisibleRuleSetId()
    {
        return _visibleRuleSetId;
    }
    
    /**
     * Gets transformed formula which calculates section entry state.
     * 
     * @return Transformed formula which calculates section entry state.
     */
    public SurveyFormula getVisibleTransformedFormula()
    {
    	return _visibleTransformedFormula;
    }
 
    /**
     * Sets value of attribute value type id.
     * 
     * @param attributeValueType
     *          Value of attribute value type id.
     */
    public void setAttributeValueTypeId(AttributeValueType attributeValueType)
    {
        // Must be called before getMinimumValue or getMaximumValue whenever limit text is present.
        // Limits already parsed are not re-parsed after a change.
        _attributeValueType = attributeValueType;
    }
}
