/*
 * Holds one task or action definition offered within a communication: attributes fixed at
 * construction, plus a few flags and attachments that callers change afterwards. Identity values
 * are read through the wrapped CommunicationTaskDefinitionInfoIdentity. The two
 * isRealizationAvailable overloads combine the availability flag, the goal flag set through
 * setGoalValid and a multiplicity check. The goal flag starts false, so neither overload returns
 * true until setGoalValid(true) has been called. The message count and the execution-level element
 * collection are not constructor arguments and stay null until their setters run;
 * getExecutionLevelElementName searches that collection by entity and element id.
 */
package mobile.touch.domain.entity.communication;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityResult;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.domain.entity.task.MethodOfCalculationDutyTasksCRMCommunication;

public class CommunicationTaskDefinitionInfo
{
    private final CommunicationTaskDefinitionInfoIdentity _identity;
    
    private final String _name;
    
    private final Integer _iconId;
    
    private final boolean _isAvailable;
    
    private final Integer _requiredRuleSetId;
    
    private final boolean _hasOwnSurvey;
    
    private final ActionMultiplicityMode _multiplicity;
    
    /**
     * Not final: starts from the constructor argument and can be replaced through
     * setMultiplicityOk. The no-argument isRealizationAvailable reads it directly, while the
     * promotion overload uses it only as a fallback.
     */
    private boolean _isMultiplicityOk;
    
    /**
     * The constructor keeps the caller's list itself, so
     * refreshLinkedConsumerPromotionRealizationCollection changes that same list in place.
     */
    private final List<Integer> _linkedConsumerPromotionRealizationCollection;
    
    private final Date _startDate;
    
    private final Date _endDate;
    
    private final String _groupingName;
    
    /**
     * Mutable through setExecutionPlaceId; a value of 4 makes the no-argument
     * isRealizationAvailable return false.
     */
    private Integer _executionPlaceId;
    
    private final Integer _surveyAvailabilityModeId;
    
    private final Integer _offerPresentationContentTypeId;
    
    private final Integer _additionalAvailabilityRuleSetId;
    
    private final Integer _additionalContextEntityElementId;
    
    private final Integer _executionLevelId;
    
    private final Integer _executionLevelElementId;
    
    private final boolean _allowMultipleExecutionInCommunication;
    
    private final Integer _actionMandatoryModeId;
    
    private final Integer _surveyCatalogId;
    
    private final Integer _offerPresentationCatalogId;
    
    private final Integer _stateToVerifyMandatory;
    
    private final String _typeName;
    
    private final Integer _startShift;
    
    private final Integer _durationDays;
    
    private final AvailabilityResult _availabilityResult;
    
    /**
     * Null until setMessageCount is called, and while null isRefreshMessageCount reports true.
     */
    private Pair<Integer, Integer> _messageCount;
    
    /**
     * Null until setExecutionLevelElementCollection is called; while null,
     * getExecutionLevelElementName returns null.
     */
    private IDataSource _executionLevelElementCollection;
    
    /**
     * Holds the goal flag that was current before the latest setGoalValid call.
     */
    private boolean _wasGoalValid;
    
    private boolean _isGoalValid;
    
    /**
     * Not set by the constructor, so it starts false.
     */
    private boolean _refreshMessageCount;
    
    /**
     * Assigns every field except the message count, the execution-level element collection and the
     * goal and refresh flags, which start null or false.
     */
    public CommunicationTaskDefinitionInfo(CommunicationTaskDefinitionInfoIdentity identity,
            String name,
            Integer iconId,
            boolean isAvailable,
            Integer requiredRuleSetId,
            boolean hasOwnSurvey,
            ActionMultiplicityMode multiplicity,
            boolean isMultiplicityOk,
            List<Integer> linkedConsumerPromotionRealizationCollection,
            Date startDate,
            Date endDate,
            String groupingName,
            Integer executionPlaceId,
            Integer surveyAvailabilityModeId,
            Integer offerPresentationContentTypeId,
            Integer additionalAvailabilityRuleSetId,
            Integer additionalContextEntityElementId,
            Integer executionLevelId,
            Integer executionLevelElementId,
            boolean allowMultipleExecutionInCommunication,
            Integer actionMandatoryModeId,
            Integer surveyCatalogId,
            Integer offerPresentationCatalogId,
            Integer stateToVerifyMandatory,
            String typeName,
            Integer startShift,
            Integer durationDays,
            AvailabilityResult availabilityResult)
    {
        _identity = identity;
        _name = name;
        _iconId = iconId;
        _isAvailable = isAvailable;
        _requiredRuleSetId = requiredRuleSetId;
        _hasOwnSurvey = hasOwnSurvey;
        _multiplicity = multiplicity;
        _isMultiplicityOk = isMultiplicityOk;
        _linkedConsumerPromotionRealizationCollection = linkedConsumerPromotionRealizationCollection;
        _startDate = startDate;
        _endDate = endDate;
        _groupingName = groupingName;
        _executionPlaceId = executionPlaceId;
        _surveyAvailabilityModeId = surveyAvailabilityModeId;
        _offerPresentationContentTypeId = offerPresentationContentTypeId;
        _additionalAvailabilityRuleSetId = additionalAvailabilityRuleSetId;
        _additionalContextEntityElementId = additionalContextEntityElementId;
        _executionLevelId = executionLevelId;
        _executionLevelElementId = executionLevelElementId;
        _allowMultipleExecutionInCommunication = allowMultipleExecutionInCommunication;
        _actionMandatoryModeId = actionMandatoryModeId;
        _surveyCatalogId = surveyCatalogId;
        _offerPresentationCatalogId = offerPresentationCatalogId;
        _stateToVerifyMandatory = stateToVerifyMandatory;
        _typeName = typeName;
        _startShift = startShift;
        _durationDays = durationDays;
        _availabilityResult = availabilityResult;
    }
    
    /**
     * True for three modes: OnceEffective, OnceEffectiveWithinTheScheduleLine and Multiple. Any
     * other mode, or a null multiplicity, gives false.
     */
    public boolean MultiplicityIsMulti()
    {
        return getMultiplicity() == ActionMultiplicityMode.OnceEffective || getMultiplicity() == ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine
                || getMultiplicity() == ActionMultiplicityMode.Multiple;
    }
    
    public Integer getActionMandatoryModeId()
    {
        return _actionMandatoryModeId;
    }
    
    public Integer getAdditionalAvailabilityRuleSetId()
    {
        return _additionalAvailabilityRuleSetId;
    }
    
    public Integer getAdditionalContextEntityElementId()
    {
        return _additionalContextEntityElementId;
    }
    
    public AvailabilityResult getAvailabilityResult()
    {
        return _availabilityResult;
    }
    
    public Integer getDurationDays()
    {
        return _durationDays;
    }
    
    public Date getEndDate()
    {
        return _endDate;
    }
    
    public Integer getEntityElementId()
    {
        return _identity.getEntityElementId();
    }
    
    public Integer getEntityId()
    {
        return _identity.getEntityId();
    }
    
    public IDataSource getExecutionLevelElementCollection()
    {
        return _executionLevelElementCollection;
    }
    
    public void setExecutionLevelElementCollection(IDataSource executionLevelElementCollection)
    {
        _executionLevelElementCollection = executionLevelElementCollection;
    }
    
    public Integer getExecutionLevelElementId()
    {
        return _executionLevelElementId;
    }
    
    /**
     * Scans the attached collection row by row and returns the Name of the first row whose
     * ConcernEntityId and ConcernEntityElementId equal the arguments. Returns null when no
     * collection is attached or no row matches.
     */
    public String getExecutionLevelElementName(Integer detailEntityId, Integer detailEntityElementId)
            throws NumberFormatException
    {
        String elementName = null;
        if (_executionLevelElementCollection != null)
        {
            DataRowCollection dataRowCollection = _executionLevelElementCollection.getDataRowCollection();
            Iterator<DataRow> dataRowCollectionIterator = dataRowCollection.fullIterator();

            // Column indexes are resolved once before the loop, so each row is read by index
            // rather than by name.
            int concernEntityIdKindColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
            int concernEntityElementIdKindColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
            int nameKindColumnIndex = dataRowCollection.getColumnIndex("Name");

            // The loop ends at the first match because elementName becomes non-null; if a matching
            // row's Name is null, scanning continues to later rows.
            while (dataRowCollectionIterator.hasNext() && elementName == null)
            {
                DataRow row = dataRowCollectionIterator.next();
                Integer concernEntityId = row.getValueAsInt(concernEntityIdKindColumnIndex);
                Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdKindColumnIndex);
    
                // equals is called on the row values, so a null argument never matches a row.
                if (concernEntityId.equals(detailEntityId) == true
                        && concernEntityElementId.equals(detailEntityElementId) == true)
                {
                    elementName = row.getValueAsString(nameKindColumnIndex);
                }
            }
        }
        
        return elementName;
    }
    
    public Integer getExecutionLevelId()
    {
        return _executionLevelId;
    }
    
    public Integer getExecutionPlaceId()
    {
        return _executionPlaceId;
    }
    
    public void setExecutionPlaceId(Integer executionPlaceId)
    {
        _executionPlaceId = executionPlaceId;
    }
    
    public String getGroupingName()
    {
        return _groupingName;
    }
    
    public Integer getIconId()
    {
        return _iconId;
    }
    
    public Integer getMasterEntityElementId()
    {
        return _identity.getMasterEntityElementId();
    }
    
    public Integer getMasterEntityId()
    {
        return _identity.getMasterEntityId();
    }
    
    public Pair<Integer, Integer> getMessageCount()
    {
        return _messageCount;
    }
    
    public void setMessageCount(Pair<Integer, Integer> messageCount)
    {
        _messageCount = messageCount;
    }
    
    public ActionMultiplicityMode getMultiplicity()
    {
        return _multiplicity;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public Integer getOfferPresentationCatalogId()
    {
        return _offerPresentationCatalogId;
    }
    
    public Integer getOfferPresentationContentTypeId()
    {
        return _offerPresentationContentTypeId;
    }
    
    public Integer getRequiredRuleSetId()
    {
        return _requiredRuleSetId;
    }
    
    public Date getStartDate()
    {
        return _startDate;
    }
    
    public Integer getStartShift()
    {
        return _startShift;
    }
    
    /**
     * Maps the stored code to a calculation method, defaulting to Realized. The code is consulted
     * only when it is non-null and this definition's entity id equals the value of
     * EntityType.TaskDefinition. For example, the code -2976 gives CurrentCommunication for a task
     * definition but Realized for any other entity type.
     */
    public MethodOfCalculationDutyTasksCRMCommunication getStateToVerifyMandatory()
    {
        MethodOfCalculationDutyTasksCRMCommunication result = MethodOfCalculationDutyTasksCRMCommunication.Realized;
        if (_stateToVerifyMandatory != null
                && (_identity.getEntityId().intValue() == EntityType.TaskDefinition.getValue()))
        {
            switch (_stateToVerifyMandatory)
            {
                case -2975:
                    result = MethodOfCalculationDutyTasksCRMCommunication.Realized;
                    break;
                case -2976:
                    result = MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication;
                    break;
                case -3338:
                    result = MethodOfCalculationDutyTasksCRMCommunication.IsObligatory;
                    break;
                // Unlisted codes keep the Realized default.
                default:
                    break;
            }
        }
    
        return result;
    }
    
    public Integer getSurveyAvailabilityModeId()
    {
        return _surveyAvailabilityModeId;
    }
    
    public Integer getSurveyCatalogId()
    {
        return _surveyCatalogId;
    }
    
    public String getTypeName()
    {
        return _typeName;
    }
    
    public boolean hasOwnSurvey()
    {
        return _hasOwnSurvey;
    }
    
    public boolean isAllowMultipleExecutionInCommunication()
    {
        return _allowMultipleExecutionInCommunication;
    }
    
    public boolean isAvailable()
    {
        return _isAvailable;
    }
    
    public boolean isGoalValid()
    {
        return _isGoalValid;
    }
    
    public void setGoalValid(boolean isGoalValid)
    {
        // Saves the outgoing value first so wasGoalValid can report what the flag was before this
        // call. For example, setGoalValid(true) then setGoalValid(false) leaves wasGoalValid true
        // and isGoalValid false.
        _wasGoalValid = _isGoalValid;
        _isGoalValid = isGoalValid;
    }
    
    public boolean isMultiplicityOk()
    {
        return _isMultiplicityOk;
    }
    
    public void setMultiplicityOk(boolean isMultiplicityOk)
    {
        _isMultiplicityOk = isMultiplicityOk;
    }
    
    /**
     * Requires all three flags to be true and the execution place to be null or anything but 4.
     * Unlike the promotion overload, it uses the stored multiplicity flag as is.
     */
    public boolean isRealizationAvailable()
    {
        return _isAvailable && _isGoalValid
                && _isMultiplicityOk
                && (_executionPlaceId == null || !_executionPlaceId.equals(4)); // Execution place 4 excludes realization
    }
    
    /**
     * Checks realization for one consumer promotion. A null or Multiple multiplicity always passes
     * the multiplicity test; otherwise the linked-realization list decides it, and the stored
     * multiplicity flag applies only when there is no list. The execution place is not checked
     * here. Example: with multiplicity OnceEffective and a list [5, 7], promotion 7 fails and
     * promotion 9 passes, provided the availability and goal flags are true.
     */
    public boolean isRealizationAvailable(int consumerPromotionId)
    {
        boolean isMultiplicityOkResult = false;
        
        if (_multiplicity == null || _multiplicity.equals(ActionMultiplicityMode.Multiple))
            isMultiplicityOkResult = true;
        
        if (isMultiplicityOkResult == false)
        {
            if (_linkedConsumerPromotionRealizationCollection == null)
                isMultiplicityOkResult = _isMultiplicityOk;
            else
                isMultiplicityOkResult = !_linkedConsumerPromotionRealizationCollection.contains(consumerPromotionId);
        }
        
        return _isAvailable && _isGoalValid
                && isMultiplicityOkResult;
    }
    
    public boolean isRefreshMessageCount()
    {
        // Also true while no count has been stored. Storing a count does not clear the flag; it
        // stays set until setRefreshMessageCount(false) is called.
        return _refreshMessageCount || _messageCount == null;
    }
    
    public void setRefreshMessageCount(boolean refreshMessageCount)
    {
        _refreshMessageCount = refreshMessageCount;
    }
    
    /**
     * Replaces the contents of the list held since construction, keeping the same list object.
     * When no list was given at construction, the call does nothing and the argument is ignored.
     * The held list must support clear and addAll.
     */
    public void refreshLinkedConsumerPromotionRealizationCollection(List<Integer> linkedConsumerPromotionRealizationCollection)
    {
        if (_linkedConsumerPromotionRealizationCollection != null)
        {
            _linkedConsumerPromotionRealizationCollection.clear();
            _linkedConsumerPromotionRealizationCollection.addAll(linkedConsumerPromotionRealizationCollection);
        }
    }
    
    public boolean wasGoalValid()
    {
        return _wasGoalValid;
    }
}
