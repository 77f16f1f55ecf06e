package mobile.touch.domain.entity.communication;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.entity.OnValueChange;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.service.ActivityRestrictionManager;

/**
 * Communication entity that fills its own addresses and dates from its definition, direction and
 * status markers, and keeps goals, approval and the user time log in step with status changes.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
    //region Fields declaration
    private CommunicationRepository _communicationRepository;
    private PartyRole _partyRole;
    private PartyRole _userPartyRole;
    private UserActivityTimeLog _userCommunicationTimeLog;
    private OnValueChange _onCommunicationGoalChanged;
    private OnValueChange _statusChangeObserver;
    private OnValueChange _partyRoleChangeObserver;
    private OnValueChange _isApprovedChangeObserver;
    private boolean _isCopyMode;
    
    private boolean _targetWasCalculated;
    private boolean _calculateTargets;    
    private boolean _gpsSupportStarted;

    private boolean _createUserCommunicationLog;
    private boolean _inProgressDateChanged;
    private boolean _closedDateChanged;
    private boolean _reloadDates;
    private boolean _autoCompletePlannedEndDate;

    private CommunicationDefinition _communicationDefinition;
    private Integer _lastCommunicationStatusId;
    private List<CommunicationGoal> _communicationGoal;
    private CommunicationGoalDefaultMode _goalDefaultMode;
    private Boolean _isApproved;
    /**
     * Set only at construction. When it is null and there is no content definition, setDates
     * copies the planned dates into the initiated and completed dates.
     */
    private final Date _originalDateInitiated;
    private int _communicationId;
    private Integer _communicationDefinitionId;
    private Integer _customerPartyRoleId;
    private Date _datePlannedStart;
    private Date _datePlannedEnd;
    private Date _dateInitiated;
    private Date _dateCompleted;
    private Boolean _isEffective;
    //endregion Fields declaration
    
    public void setAddresses() throws Exception 
    {
        // Does nothing without a customer party role or a loaded definition. A direction other
        // than Incoming or Outgoing, or none at all, leaves the addresses unchanged.
        if (_partyRole != null)
        {
            CommunicationDefinition communicationDefinition = this.getCommunicationDefinition();
            if (communicationDefinition != null)
            {
                int typeId = communicationDefinition.getAddressTypeEntityId();
                EntityType type = EntityType.getType(typeId);    
                Integer direction = this.getDirection();
                switch (type)
                {
                    case GeographicAddressTypeEntity:
                    {
                        // Incoming runs from the customer to the user, so it also reads the user's
                        // party role. Outgoing sets only the target address.
                        if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                        {
                            this.setFromAddressId(_partyRole.getGeographicPartyAddressId());
                            this.setToAddressId(_userPartyRole.getGeographicPartyAddressId());
                        }
                        else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()))
                        {
                            this.setToAddressId(_partyRole.getGeographicPartyAddressId());
                        }
                        break;
                    }
                    case TelecommunicationAddressTypeEntity:
                    {
                        if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                        {
                            this.setFromAddressId(_partyRole.getTelecomPartyAddressId());
                            this.setToAddressId(_userPartyRole.getTelecomPartyAddressId());                            
                        }                
                        else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()) )
                        {
                            this.setToAddressId(_partyRole.getTelecomPartyAddressId());
                        }
                        break;
                    }
                    case EmailAddressTypeEntity:
                    {
                        if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                        {
                            this.setFromAddressId(_partyRole.getEmailPartyAddressId());
                            this.setToAddressId(_userPartyRole.getEmailPartyAddressId());                            
                        }                
                        else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()) )
                        {
                            this.setToAddressId(_partyRole.getEmailPartyAddressId());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Only type 1 has an effect. It keeps the day of the planned start, or today if there is none,
     * and takes the current hour and minute with seconds zeroed. For example, a start at 09:15
     * with the clock at 14:37 becomes 14:37:00.000 on the same day.
     */
    public void setCurrentPlannedDate(Integer typ) throws Exception
    {
        Date date = this.getDatePlannedStart();

        if (typ != null && typ.equals(1))
        {           
            if (date == null)
            {
                date = new Date();
            }

            // The hour and minute are read from the fresh calendar before setTime replaces it with
            // the planned date.
            Calendar calendar = new GregorianCalendar();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            // Both fields are cleared directly, so the setter runs as if the communication had no
            // planned dates.
            this._datePlannedEnd = null;
            this._datePlannedStart = null;
            this.setDatePlannedStart(new Date(calendar.getTime()));
        }        
    }

    /**
     * Actual dates win over planned ones. The planned pair is updated only when the initiated or
     * completed date is missing. If neither pair is complete, nothing is stored and false is
     * returned. Fields are written directly, and modified() runs only when a value differs.
     */
    @Override
    public boolean updateDates(Date start, Date end) throws Exception 
    {
        boolean changeDates = false;
        if (_dateInitiated != null && _dateCompleted != null)
        {
            if (_dateInitiated.equals(start) && _dateCompleted.equals(end))
            {
                changeDates = false;
            }
            else
            {
                changeDates = true; 
            }            
            _dateInitiated = start;
            _dateCompleted = end;
        }
        else if (_datePlannedStart != null && _datePlannedEnd != null)
        {
            if (_datePlannedStart.equals(start) && _datePlannedEnd.equals(end))
            {
                changeDates = false;
            }
            else
            {
                changeDates = true;
            }            
            _datePlannedStart = start;
            _datePlannedEnd = end;
        }
        if (changeDates)
        {
            this.modified();
        }
        return changeDates;
    }

    /**
     * With no definition available, nothing is dated and _reloadDates is raised instead. The
     * Executed and InProgress branches both run if both markers are present.
     */
    public void setDates() throws Exception
    {
        if (this._communicationDefinition == null && this._communicationDefinitionId != null)
        {
            this.loadCommunicationDefinition();
        }
        if (this._communicationDefinition != null)
        {
            boolean communicationDefinitionWithManualExecuteEnabled = this._communicationDefinition.manualExecuteEnabled();
            Calendar calendar = new GregorianCalendar();
            // This is taken before the milliseconds are zeroed. System dates keep full precision,
            // while the initiated and completed dates use `now` without milliseconds.
            final Date nowDate = new Date(calendar.getTime());
            calendar.set(Calendar.MILLISECOND, 0);
            
            Date now = new Date(calendar.getTime());
            
            boolean isCommunicationExecuted = StatusMarkerDefinition.containsMarkerDefinition(this.getStatusMarker(), StatusMarkerDefinition.Executed);
            if (isCommunicationExecuted)
            {
                // System dates are filled only when empty, so repeated calls keep the first
                // timestamps.
                if (this.getDateSystemStart() == null)
                {
                    this.setDateSystemStart(nowDate);
                }
                if (this.getDateSystemEnd() == null)
                {
                    this.setDateSystemEnd(nowDate);
                }
                
                Date dateInitiated = now;
                Date dateCompleted = now;
                                    
                boolean hasContent = (this.getCommunicationContentDefinitionId() != null);
                // With no content definition and no original initiation, the planned dates are
                // copied instead of the current time.
                if (!hasContent && this._originalDateInitiated == null)
                {
                    dateInitiated = this.getDatePlannedStart();
                    dateCompleted = this.getDatePlannedEnd();
                }
                // Definitions with manual execution never get dates here, so the user keeps
                // control of them.
                if (((this._originalDateInitiated == null && !hasContent) || this.getDateInitiated() == null) && (!communicationDefinitionWithManualExecuteEnabled))
                {
                    this.setDateInitiated(dateInitiated);
                }
                // Historical visits keep their completed date. For all others it is overwritten on
                // every call.
                if (!communicationDefinitionWithManualExecuteEnabled && !this.isHistoricalVisit())
                {
                    this.setDateCompleted(dateCompleted);
                }
                // The flag is raised even when the manual-execute rule left the dates untouched.
                this._closedDateChanged = true;
                
            }
            boolean isCommunicationInProgress = StatusMarkerDefinition.containsMarkerDefinition(this.getStatusMarker(), StatusMarkerDefinition.InProgress); 
            if (isCommunicationInProgress)
            {
                if (this.getDateSystemStart() == null)
                {
                    this.setDateSystemStart(nowDate);
                }
                if (this.getDateInitiated() == null && !communicationDefinitionWithManualExecuteEnabled)
                {
                    this.setDateInitiated(now);
                }
                this._inProgressDateChanged = true;
            }
        }
        else
        {
            this._reloadDates = true;
        }
    }
    
    //region Getters and setters
    public void setAutoCompletePlannedEndDate(boolean autoCompletePlannedEndDate)
    {
        this._autoCompletePlannedEndDate = autoCompletePlannedEndDate;
    }
    
    public void setCalculateTargets(boolean value)
    {
        _calculateTargets = value;
    }
    
    /**
     * Appends to the existing goals rather than replacing them, so calling it twice duplicates
     * entries.
     */
    public void setCommunicationGolas(List<CommunicationGoal> communicationGoals)
    {
        _communicationGoal.addAll(communicationGoals);
    }
    
    public void setCreateUserCommunicationLog(boolean value)
    {
        this._createUserCommunicationLog = value;
    }    
    
    public void setDidGpsSupportStarted(boolean value)
    {
        this._gpsSupportStarted = value;
    }    
    
    /**
     * The entity is marked modified and the observer notified even when the value is unchanged.
     */
    public void setIsApproved(Boolean value) throws Exception
    {
        this._isApproved = value;

        this.modified();
        
        if (this._isApprovedChangeObserver != null)
        {
            this._isApprovedChangeObserver.changed();
        }
    }
    
    public void setIsApprovedChangeObserver(OnValueChange value)
    {
        this._isApprovedChangeObserver = value;
    }        

    public void setIsCopyMode(boolean value)
    {
        this._isCopyMode = value;
    }
   
    public void setIsEffective(Boolean value) throws Exception
    {
        this._isEffective = value;
        // Listeners are notified before the entity is marked modified.
        this.onPropertyChange("IsEffective", this._isEffective);

        this.modified();
    }
    
    public void setOnCommunicationGoalChanged(OnValueChange onChange)
    {
        _onCommunicationGoalChanged = onChange;
    }
    
    public void setPartyRoleChangeObserver(OnValueChange value)
    {
        this._partyRoleChangeObserver = value;
    }    
    
    public void setStatusChangeObserver(OnValueChange value)
    {
        this._statusChangeObserver  = value;
    }
    
    /**
     * Without a repository, or when the repository returns no next status, the status stays as it
     * is. statusMarker must not be null.
     */
    public void setStatusWithMarker(StatusMarkerDefinition statusMarker) throws Exception
    {
        if (this._communicationRepository != null)
        {
            Integer nextStatusId = this._communicationRepository.getNextStatusId(this._communicationId, statusMarker.getValue());
            
            if (nextStatusId != null)
            {
                this.setCommunicationStatusId(nextStatusId);
            }                
        }
    }
    
    public void setTargetWasCalculated(boolean value)
    {
        this._targetWasCalculated = value;
    }
    //endregion Getters and setters
    
    //region Others
    public void updateGoalsByStatus() throws Exception
    {
        List<StatusMarkerDefinition> statusMarkerDefinition = this.getStatusMarker();
        
        boolean inProgressMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.InProgress);        
        boolean executedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Executed);
        boolean rejectedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Rejected);           
        boolean notRealizedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.NotRelized);        
        boolean newMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.New);     
        boolean acceptaedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Accepted);
        
        if (inProgressMarkerIncluded || executedMarkerIncluded)
        {      
            for (CommunicationGoal item : this._communicationGoal)
            {
                Boolean isAccomplished = item.isAccomplished();
                
                if (isAccomplished == null)
                {
                    // Refreshes _goalDefaultMode before the switch reads it. This runs once for
                    // every goal that has no value.
                    this.getGoalDefaultValueModeAppParameterValue();
                    
                    // Goals without a value get the default of the configured mode; other modes leave them unset.
                    switch (this._goalDefaultMode)
                    {
                        case AccomplishedByDefault:                            
                            item.setIsAccomplished(true);
                            break;
                        case NotAccomplishedByDefault:
                            item.setIsAccomplished(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        else if (newMarkerIncluded)
        {
            // A New status sets approval from the Accepted marker, which also triggers the
            // approval observer.
            if(acceptaedMarkerIncluded)
                this.setIsApproved(Boolean.TRUE);
            else
                this.setIsApproved(Boolean.FALSE);
        }
        else if (notRealizedMarkerIncluded || rejectedMarkerIncluded)
        {
            // Rejected or not realized overrides every goal, including ones already accomplished.
            for (CommunicationGoal item : this._communicationGoal)
            {
                item.setIsAccomplished(false);
            }
        }
        
        if (this._statusChangeObserver != null)
        {
            this._statusChangeObserver.changed();
        }    
    }
    
    /**
     * The end time is set before the activity time is calculated from it. The log is persisted
     * before the total is updated, so the total never counts an unsaved log.
     */
    public void updateUserCommunicationTimeLog() throws Exception
    {
        if (this._userCommunicationTimeLog != null)
        {
            // Milliseconds are dropped to match the other stored dates.
            this._userCommunicationTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());
              
            Integer communicationTimeSpent = this._userCommunicationTimeLog.calculateActivityTime();
            
            this._userCommunicationTimeLog.setActivityTime(communicationTimeSpent);

            this._userCommunicationTimeLog.persist();

            this.updateTotalTimeSpent(communicationTimeSpent);
        }
    } 

    @Override
    public List<PropertyValidation> validate() throws Exception
    {
        // Parent results come first, followed by per-property results in this fixed order.
        // Properties with no issue add nothing.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        List<PropertyValidation> parentList = super.validate();
        result.addAll(parentList);
        
        PropertyValidation propertyValidation = this.getValidateInfo("CommunicationStatusId");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("TaskPriorityId");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("Subject");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("DateResolvedStart");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("DateResolvedEnd");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("Outcome");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("CustomerPartyRoleId");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("CommunicationLackReasonId");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        propertyValidation = this.getValidateInfo("CommunicationGoalBind");
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }
        return result;
    }

    /**
     * True whenever a previous status id has been recorded, whatever the current status is.
     */
    public boolean wasStatusChange()
    {
        return this._lastCommunicationStatusId != null;
    }
    
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return this.getCommunicationRepository();
    }

    /**
     * Side effect: each call also queues an entity refresh and a party role refresh with
     * RefreshManager. The returned element itself is not queued here.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement refreshElement = new RefreshElement();
        
        refreshElement.setEntityId(EntityType.TaskActivity.getValue());
        refreshElement.setEntityKey(_communicationId);
        refreshElement.setEntityKeyMapping("CommunicationId");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("ActivityDefinitionEntityId", EntityType.Communication.getValue());
        changes.put("CommunicationDefinitionId", _communicationDefinitionId);
        
        refreshElement.setChanges(changes);
        
        this.appendEntityRefreshElement();
        
        this.appendPartyRoleRefreshElement();
        
        return refreshElement;
    }
    
    private void appendEntityRefreshElement()
    {
        RefreshElement refreshElement = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        
        refreshElement.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        refreshElement.setEntityKey(_communicationId);
        refreshElement.setEntityKeyMapping("EntityId");
        
        changes.put("EntityId", this._communicationId);
        refreshElement.setChanges(changes);
        
        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        
        refreshElement.setChangeType(changeType);
        
        RefreshManager.getInstance().addRefreshElement(refreshElement);
    }
    
    private void appendPartyRoleRefreshElement()
    {
        RefreshElement refreshElement = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        
        refreshElement.setEntityId(EntityType.PartyRole.getValue());
        // The key is the communication id, not a party role id.
        refreshElement.setEntityKey(_communicationId);
        refreshElement.setEntityKeyMapping("PartyRoleId");
        
        changes.put("PartyRoleId", this._communicationId);
        refreshElement.setChanges(changes);
        
        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        
        refreshElement.setChangeType(changeType);
        
        RefreshManager.getInstance().addRefreshElement(refreshElement);
    }
    
    /**
     * The duration comes from the first source that yields one. First is the customer attribute
     * from parameter 59, using only its first id. Its text value is used directly, otherwise the
     * value it points to is looked up through parameter 60. Next comes the definition's parameter
     * 58, and finally 30.
     */
    private Integer calculateDatePlannedEnd() throws Exception
    {
        final int commonValueMaxDuration = 30;
        
        Integer value = null;
        
        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
        
        if (this._communicationDefinitionId != null && this._customerPartyRoleId != null)
        {
            // Attributes of the customer that may hold the duration
            IAppParameterValue attributesForMaxDurationAppParameterValue = appParameterValueManager.getAppParameterValue(
                    Integer.valueOf(59), this._communicationDefinitionId);
            
            if (attributesForMaxDurationAppParameterValue.hasValue())
            {
                // The values are copied into a new list, so reading them does not touch the
                // parameter's own collection.
                List<Integer> attributesIds =  new ArrayList<Integer>(attributesForMaxDurationAppParameterValue.getIntValues());
                
                AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
                
                if (attributesIds.get(0) != null)
                {
                    List<Pair<String, Integer>> attributeIdAndValue = attributeValueRepository.findAttribute(attributesIds.get(0), this._customerPartyRoleId);
                    
                    if (!attributeIdAndValue.isEmpty() && attributeIdAndValue.get(0).first != null)
                    {
                        // Integer.valueOf throws NumberFormatException if the stored text is not a
                        // whole number.
                        value = Integer.valueOf(attributeIdAndValue.get(0).first);
                    }
                    else if (!attributeIdAndValue.isEmpty() && attributeIdAndValue.get(0).second != null)
                    {
                        // The attribute points to a value whose field holds the duration
                        IAppParameterValue reportTypeFieldId = appParameterValueManager.getAppParameterValue(Integer.valueOf(60), this._communicationDefinitionId, this._customerPartyRoleId);
                        
                        Object attributeValue = attributeValueRepository.findAttributeValue(reportTypeFieldId.getValueAsInt(), 17, attributeIdAndValue.get(0).second);
                        
                        if (attributeValue != null)
                        {            
                            // The looked-up value must be a String that holds a whole number;
                            // otherwise the cast or the parse throws.
                            value = Integer.valueOf((String)attributeValue);
                        }
                    }
                }
            }
        }
        
        if (value == null && this._communicationDefinitionId != null)
        {
            IAppParameterValue commonValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(58), this._communicationDefinitionId);
            // This can still be null when the parameter is not set, which leads to the fixed
            // fallback below.
            value = commonValue.getValueAsInt();
        }

        if (value == null)
        {
            value = commonValueMaxDuration;
        }

        return value;
    }

    /**
     * The decision rests entirely with ActivityRestrictionManager, which receives this
     * communication.
     */
    private boolean checkMultipleExecution() throws Exception
    {
        ActivityRestrictionManager manager = ActivityRestrictionManager.getInstance();
                
        boolean canBeStarted = manager.canStartCommunication(this);
        
        return canBeStarted;
    }
    //endregion Others
}
