package mobile.touch.domain.entity.communication;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.ActivityRestrictionManager;

public class Communication extends AttributeSupportBaseEntityElement
        implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
    private static final String ActivityOverlapErrorMessage;
    private static final String MultipleActivityErrorMessage;
    private static final Entity _entity;

    private final String WarningMessage = Dictionary.getInstance().translate("97308263-e11c-4a55-bbb5-300e18e078fa","Uwaga", ContextType.UserMessage);
    private final int _outcomeLength = 500;
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
    private final int _subjectLength = 100;

    private boolean _autoCompletePlannedEndDate = true;
    private Date _previousDateInitiated;
    private Date _previousDatePlannedStart;
    private List<CommunicationGoal> _communicationGoal = new ArrayList<CommunicationGoal>();
    private boolean _createUserCommunicationLog = true;
    private CommunicationGoalDefaultMode _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeUndefined;
    private Boolean _isApproved = Boolean.FALSE;
    private boolean _wasReviewOnStart = true;
    private final Date _originalDateInitiated;
    private boolean _canRefreshAttributesBehaviors;
    private boolean _dayApproved;
    private Integer _lastCommunicationStatusId;
    private Integer _communicationPossibleContentDefinitionId;
    private ActivityModification _activityModification;
    private List<Communication> _communicationsToDelete;

    private int _communicationId;
    private Integer _communicationDefinitionId;
    private Integer _communicationContentDefinitionId;
    private Integer _creatorPartyRoleId;
    private Date _dateCreated;
    private Integer _ownerPartyRoleId;
    private Integer _customerPartyRoleId;
    private Integer _customerAgentPartyRoleId;
    private Integer _communicationStatusId;
    private Integer _taskPriorityId;
    private Date _datePlannedStart;
    private Date _datePlannedEnd;
    private Date _dateInitiated;
    private Date _dateCompleted;
    private Integer _direction;
    private Integer _toAddressId;
    private Integer _fromAddressId;
    private String _subject;
    private String _content;
    private String _outcome;
    private Boolean _isEffective;
    private Date _dateSystemStart;
    private Date _dateSystemEnd;
    private boolean _isAdditionalActivity;
    private Integer _totalTimeSpent;
    private Integer _databaseTotalTimeSpent;
    private Integer _auditedCommunicationId;
    private Integer _auditedUserId;
    private Boolean _allDay;
    private Date _datePlannedStartInitiated;
    private Date _datePlannedEndInitiated;
    private Integer _systemReminderTimeId;
    private Integer _isRAOBased;
    private Integer _usedRAOIndicatorDefinitionId;
    private ActivityLog _communicationLog;

    public Communication() throws Exception
    {
        super(_entity,null);
        initialize();
        initializeNew();
        this._originalDateInitiated = null;
        // A new communication has no original date initiated, and the flag starts cleared.
        _canRefreshAttributesBehaviors = false;
    }

    public Communication(Integer communicationId, Integer communicationDefinitionId, Integer communicationContentDefinitionId, Integer creatorPartyRoleId, Date dateCreated, Integer ownerPartyRoleId, Integer customerPartyRoleId, Integer customerAgentPartyRoleId, Integer communicationStatusId, Integer taskPriorityId, Date datePlannedStart, Date datePlannedEnd, Date dateInitiated, Date dateCompleted, Integer direction, Integer toAddressId, Integer fromAddressId, String subject, String content, String outcome, Boolean isEffective, Date dateSystemStart, Date dateSystemEnd, Boolean isApproved, boolean isAdditionalActivity, Integer totalTimeSpent, Integer auditedCommunicationId, Integer auditedUserId, Boolean allDay, Integer systemReminderTimeId, Integer isRAOBased, Integer usedRAOIndicatorDefinitionId) throws Exception {
        super(_entity,null);

        // The stored record is marked Unchanged, where the no-argument constructor instead calls
        // initializeNew.
        this.setState(EntityState.Unchanged);

        initialize();

        _communicationId = communicationId;
        _communicationDefinitionId = communicationDefinitionId;
        _communicationContentDefinitionId = communicationContentDefinitionId;
        _creatorPartyRoleId = creatorPartyRoleId;
        _dateCreated = dateCreated;
        _ownerPartyRoleId = ownerPartyRoleId;
        _customerPartyRoleId = customerPartyRoleId;
        _customerAgentPartyRoleId = customerAgentPartyRoleId;
        _communicationStatusId = communicationStatusId;
        _taskPriorityId = taskPriorityId;
        _datePlannedStart  = datePlannedStart;
        _datePlannedEnd = datePlannedEnd;
        // Kept final as the value loaded from storage, so later edits of the date initiated can be
        // compared against it.
        this._originalDateInitiated = dateInitiated;
        _dateInitiated = dateInitiated;
        _dateCompleted = dateCompleted;
        _direction = direction;
        _toAddressId = toAddressId;
        _fromAddressId = fromAddressId;
        _subject = subject;
        _content = content;
        _outcome = outcome;
        _isEffective = isEffective;
        _dateSystemStart = dateSystemStart;
        _dateSystemEnd = dateSystemEnd;
        _isApproved = isApproved;
        _isAdditionalActivity = isAdditionalActivity;
        _totalTimeSpent = totalTimeSpent;
        // Separate copy of the loaded time spent, kept apart from later edits of _totalTimeSpent.
        _databaseTotalTimeSpent = totalTimeSpent;
        _auditedCommunicationId = auditedCommunicationId;
        _auditedUserId = auditedUserId;
        _allDay = allDay;
        // Snapshots of the loaded planned dates; canBeMoved compares a new start against the start
        // snapshot.
        this._datePlannedStartInitiated = this._datePlannedStart;
        this._datePlannedEndInitiated = this._datePlannedEnd;
        _systemReminderTimeId = systemReminderTimeId;
        _isRAOBased = isRAOBased;
        _usedRAOIndicatorDefinitionId = usedRAOIndicatorDefinitionId;

        // Built after the fields are assigned because it takes the loaded creator, status and
        // owner ids.
        this._communicationLog = new ActivityLog(this._creatorPartyRoleId, this._communicationStatusId, this._ownerPartyRoleId, this._ownerPartyRoleId, _entity.getId());

        // Load steps follow all assignments so each one sees the stored values.
        loadCommunicationDefinition();
        loadCommunicationAddress();
        loadDirectionName();
        loadStatusName();
        loadCommunicationLack();
        loadTaskPriority();
        loadCustomerInfo();
        loadCommunicationContext();
        loadCommunicationGoal();
        loadActionContext();
        updateDayApproved();
        _canRefreshAttributesBehaviors = false;
    }

    /**
     * The found element is cast to Communication, so any other entity type under this identity
     * throws ClassCastException.
     */
    public static Communication find(int id) throws Exception {
        EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", id);

        Communication result = (Communication)EntityElementFinder.find(entityIdentity,_entity);
        return result;
    }

    /**
     * Returns the first status of the definition's workflow carrying the New and Default markers.
     */
    public static Integer getCommunicationStatusId(Communication communication, int communicationDefinitionId) throws Exception
    {
        CommunicationDefinitionRepository communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
        Integer statusWorkfowDefinitionId = communicationDefinitionRepository.getStatusWorkflowDefinitionId(communicationDefinitionId);
        StatusWorkflowRepository swr = new StatusWorkflowRepository();
        Integer statusId = swr.getFirstStatusId(communication, statusWorkfowDefinitionId,
                StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());

        return statusId;
    }

    public static List<StatusMarkerDefinition> getCommunicationStatusMarkerList(int statusId, int communicationDefinitionId) throws Exception
    {
        StatusMarkerRepository repository = new StatusMarkerRepository();
        CommunicationDefinitionRepository communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
        Integer statusWorkfowDefinitionId = communicationDefinitionRepository.getStatusWorkflowDefinitionId(communicationDefinitionId);
        List<StatusMarkerDefinition> statusMarkerDefinitionList = repository.getStatusMarkerList(statusId, statusWorkfowDefinitionId);
        return statusMarkerDefinitionList;
    }

    /**
     * Returns null when the parameter has no integer value; canBeMoved then applies no
     * planned-edit restriction.
     */
    public static Integer getDatePlannedEditParameterValue() throws Exception {
        Integer result = null;
        // application parameter controlling edits of planned dates
        IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(176));
        Integer valueAsInt = value.getValueAsInt();
        if(valueAsInt != null){
            result = valueAsInt;
        }
        return result;
    }

    @Override
    public void addAddressCollection(AddressCollection addressCollection) throws Exception
    {
        // No duplicate check, so the same collection can be added twice.
        this.getAddressCollections().add(addressCollection);
    }

    /**
     * The id is replaced, not accumulated; listeners are notified before the entity is marked
     * modified.
     */
    public void addAllCommunicationContentDefinitionId(Integer communicationContentDefinitionId) throws Exception
    {
        _communicationContentDefinitionId = communicationContentDefinitionId;
        onPropertyChange("CommunicationContentDefinitionId", _communicationContentDefinitionId);
        modified();
    }

    /**
     * The previous contents are replaced, not appended to; elements are copied into this list, and
     * a null argument throws NullPointerException from addAll.
     */
    public void addAllCommunicationsToDelete(List<Communication> communicationsToDelete)
    {
        if(_communicationsToDelete == null)
        {
            _communicationsToDelete = new ArrayList<Communication>();
        }
        else
        {
            _communicationsToDelete.clear();
        }
        _communicationsToDelete.addAll(communicationsToDelete);
    }

    public void addCommunicationGoal(CommunicationGoal goal) throws Exception
    {
        // No duplicate check; each call also marks the entity modified.
        _communicationGoal.add(goal);
        modified();
    }

    @Override
    public void afterCreation() throws Exception
    {
        super.afterCreation();
        // Copies are taken here, so later changes to the current dates do not alter the previous
        // values; afterLoad instead keeps the same references.
        if (_dateInitiated != null)
            _previousDateInitiated = new Date(_dateInitiated.getTime());
        if (_datePlannedStart != null)
            _previousDatePlannedStart = new Date(_datePlannedStart.getTime());
    }

    @Override
    public void afterLoad() throws Exception {
        super.afterLoad();
        _previousDateInitiated = _dateInitiated;
        _previousDatePlannedStart = _datePlannedStart;
    }

    @Override
    public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
    {
        // Constants not listed below also give false.
        boolean result = false;
        switch(addressOrigin)
        {
            case Executor:
            case Customer:
            case PartyInRelationWithExecutor:
            case PartyInRelationWithCustomer:
            case Independent:
                result = true;
                break;
            case FeatureParty:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean availableForSignatureOrigin(SignatureOrigin signatureOrigin)
    {
        // Constants not listed below also give false.
        boolean result = false;
        switch(signatureOrigin)
        {
            case SignatureOriginExecutor:
            case SignatureOriginClient:
            case SignatureOriginExecutorRelated:
            case SignatureOriginClientRelated:
                result = true;
                break;
            case SignatureOriginExecutionLevel:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean beforeSaveExtraValidation() throws Exception {
        List<Integer> skippedActivity = new ArrayList<Integer>();

        // A stored communication (positive id) is excluded so the overlap check does not match it
        // against itself.
        if(_communicationId > 0){
            skippedActivity.add(_communicationId);
        }

        ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();

        List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
        boolean result = false;
        // Not-realized or deleted communications skip the overlap check, since result is already
        // true.
        if(statusMarkers != null && (statusMarkers.contains(StatusMarkerDefinition.NotRelized) || statusMarkers.contains(StatusMarkerDefinition.Deleted))){
            result = true;
        }
        if(!result){
            result = arm.isNotOverlappedCommunication(this._communicationDefinitionId, this._ownerPartyRoleId, this._datePlannedStart, this._datePlannedEnd, skippedActivity);
        }
        if(!result){
            showErrorMessage(WarningMessage, ActivityOverlapErrorMessage);
        }
        else if(this._communicationPossibleContentDefinitionId == null){
            List<StatusMarkerDefinition> statusMarker = null;
            // With no previous status id, the previous markers stay null, so a Realized or
            // Executed status still triggers the start check.
            if(this._lastCommunicationStatusId != null){
                statusMarker = this.getStatusMarker(_lastCommunicationStatusId);
            }
            // starting a task, or completing one that was not in progress before, requires the start check
            if (statusMarkers != null && (statusMarkers.contains(StatusMarkerDefinition.InProgress) ||
                                    ( (statusMarkers.contains(StatusMarkerDefinition.Realized) || statusMarkers.contains(StatusMarkerDefinition.Executed)) &&
                                            ( statusMarker == null || !statusMarker.contains(StatusMarkerDefinition.InProgress)))))
            {
                result = arm.canStartCommunication(this);
            }
            if(!result) {
                showErrorMessage(WarningMessage, MultipleActivityErrorMessage);
            }
        }

        return result;
    }

    @Override
    public boolean canBeCopied(Date newStartDate, Date newEndDate) throws Exception {
        // The activity modification is set up for the new dates before its operation id is set and
        // queried.
        this.setupActivityModificationRepository(newStartDate, newEndDate);
        _activityModification.setOperationId(1);
        boolean result = _activityModification.canBeCopied();
        return result;
    }

    @Override
    public boolean canBeDeleted() throws Exception {
        // Deletable only when the flag is exactly 1; a null flag throws NullPointerException.
        return getDeleteEnabled().intValue() == 1;
    }

    /**
     * A started communication (date initiated set) can never be moved; otherwise the planned-edit
     * parameter applies only to an approved day, and the copy check and date validation run last.
     */
    @Override
    public boolean canBeMoved(Date newStartDate, Date newEndDate) throws Exception {
        boolean result = true;
        if(_dateInitiated != null){
            result = false;
        }
        else{
            Integer parameterValue = Communication.getDatePlannedEditParameterValue();
            if(parameterValue != null && _dayApproved){
                // Allowed only within the calendar day of the planned start as loaded, not as
                // edited. Example: loaded start 10 Mar 09:00, new start 10 Mar 15:30 passes; new
                // start 11 Mar 09:00 is refused.
                if(parameterValue.equals(-3329)){
                    Date newDateWithoutTime = DateCalculator.getDateWithoutTime(newStartDate);
                    Date oldDateWithoutTime = DateCalculator.getDateWithoutTime(_datePlannedStartInitiated);
                    result = newDateWithoutTime.equals(oldDateWithoutTime);
                }
                else if(parameterValue.equals(-3328)){
                    // Under this parameter value an approved day cannot be moved at all; any other
                    // value adds no restriction here.
                    result = false;
                }
            }
            if(result){
                this.setupActivityModificationRepository(newStartDate, newEndDate);
                this._activityModification.setOperationId(2);
                result = this._activityModification.canBeCopied();
                if(result){
                    PropertyValidation propertyValidation = new PropertyValidation();
                    // The parameter value is passed on, so date validation applies the same edit
                    // rule; both validations share one PropertyValidation, which fails if either
                    // property fails.
                    propertyValidation = this.validateDatePlannedStart(newStartDate, newEndDate,"DatePlannedStart", propertyValidation, parameterValue);
                    propertyValidation = this.validateDatePlannedEnd(newStartDate, newEndDate,"DatePlannedEnd", propertyValidation, parameterValue);
                    result = propertyValidation.isCorrect();
                }
            }
        }
        return result;
    }

}
