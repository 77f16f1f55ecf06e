package mobile.touch.domain.entity.communication;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.controls.calendar.items.ICalendarEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.communication.CommunicationLackRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.party.PartyAddressRepository;

/**
 * Communication entity.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
    //region Fields

    private static final String EntityIdText;

    /**
     * Repository.
     */
    private CommunicationRepository _communicationRepository;

    /**
     * PartyRole.
     */
    private PartyRole _partyRole;

    /**
     * Communication identifier.
     */
    private int _communicationId;

    /**
     * Communication definition identifier.
     */
    private Integer _communicationDefinitionId;

    /**
     * Last communication status identifier.
     */
    private Integer _lastCommunicationStatusId;

    /**
     * Party role identifier of the communication creator.
     */
    private Integer _creatorPartyRoleId;

    /**
     * Owner of the activity.
     */
    private Integer _ownerPartyRoleId;

    /**
     * Customer identifier.
     */
    private Integer _customerPartyRoleId;

    /**
     * Communication planned start date.
     */
    private Date _datePlannedStart;

    /**
     * Communication planned end date.
     */
    private Date _datePlannedEnd;

    /**
     * Communication initiated date.
     */
    private Date _dateInitiated;

    /**
     * Communication completed date.
     */
    private Date _dateCompleted;

    /**
     * Initiated date saved before planned dates were copied to realization.
     */
    private Date _beforeCopyDateInitiated;

    /**
     * Completed date saved before planned dates were copied to realization.
     */
    private Date _beforeCopyDateCompleted;

    /**
     * Direction.
     */
    private Integer _direction;

    /**
     * To address identifier.
     */
    private Integer _toAddressId;

    /**
     * Describes if the communication is an additional activity.
     */
    private boolean _isAdditionalActivity;

    /**
     * Audited communication identifier.
     */
    private Integer _auditedCommunicationId;

    /**
     * Audited user identifier.
     */
    private Integer _auditedUserId;

    /**
     * Behavior for executed communications with changed status owned by the current user.
     */
    private List<Behavior> _closedAndChangedUserOwnerBehavior;

    /**
     * Behavior for new or accepted communications owned or created by the current user.
     */
    private List<Behavior> _newPosAcceptedAndChangedUserOwnerAuthor;

    /**
     * Behavior used for bi-directional communication.
     */
    private List<Behavior> _biDirectionalBehavior;

    /**
     * Context proxy.
     */
    private TaskContext _contextProxy;

    /**
     * Behavior for closed communications.
     */
    private List<Behavior> _closedBehavior;

    /**
     * Behavior for communications created by the current user.
     */
    private List<Behavior> _newAndUserCreatorBehavior;

    /**
     * Behavior for new or accepted communications created by the current user.
     */
    private List<Behavior> _newOrAcceptedAndUserCreatorBehavior;

    /**
     * Behavior for executed or not realized communications.
     */
    private ArrayList<Behavior> _executedOrNotExecutedBehavior;

    /**
     * Gps support.
     */
    private GpsSupport _gpsSupport;

    /**
     * Describes if the day was already approved.
     */
    private boolean _dayApproved;

    /**
     * RAO based flag.
     */
    private Integer _isRAOBased;

    /**
     * Id of the used RAO indicator definition.
     */
    private Integer _usedRAOIndicatorDefinitionId;

    private ActionContext _actionContext;

    private CommunicationGoalDefaultMode _goalDefaultMode;

    //#endregion

    //#region Private

    /**
     * Clears RAO references when an existing communication is moved to another day.
     *
     * @param date New date.
     * @param secondDate Date to compare with.
     */
    private void clearRAOReferences(Date date, Date secondDate)
    {
        // New entities and null dates keep their RAO references. An existing communication moved
        // to a different day loses both the RAO flag and the indicator definition id.
        if (this.getState() != EntityState.New && date != null && !DateCalculator.isTheSameDay(date, secondDate))
        {
            this._isRAOBased = null;
            this._usedRAOIndicatorDefinitionId = null;
        }
    }

    /**
     * Copies planned dates to realization dates when the status was changed and no realization dates are set.
     *
     * @exception Exception Cannot set realization dates.
     */
    private void copyPlannedDatesToRealization() throws Exception
    {
        boolean changed = this._lastCommunicationStatusId != null;

        // A non-null last status id counts as a status change. The copy happens only when both
        // realization dates are still empty, so a realization date the user set is never
        // overwritten.
        if (this._dateInitiated == null && this._dateCompleted == null && changed)
        {
            // The pre-copy realization dates are saved only once. If the planned dates are null,
            // the realization dates stay null and this method runs again, but it won't overwrite
            // the first saved values.
            if (this._beforeCopyDateInitiated == null && this._beforeCopyDateCompleted == null)
            {
                this._beforeCopyDateInitiated = this.getDateInitiated();
                this._beforeCopyDateCompleted = this.getDateCompleted();
            }

            this.setDateInitiated(this._datePlannedStart);
            this.setDateCompleted(this._datePlannedEnd);
        }
    }

    /**
     * Creates activity type text.
     *
     * @return Activity type.
     */
    private String createActivityType()
    {
        // The definition id is appended as text, so id 15 gives EntityIdText followed by "15". A
        // null id appends "null".
        StringBuilder builder = new StringBuilder(EntityIdText);
        builder.append(this._communicationDefinitionId);
        String activityType = builder.toString();
        return activityType;
    }

    /**
     * Creates blank target for the specified template.
     *
     * @param template Target template.
     * @return Blank target.
     * @exception Exception Cannot create target.
     */
    private Target createBlankTarget(TargetTemplate template) throws Exception
    {
        // The blank target belongs to this communication. It starts with zero time and
        // accomplished percentages and target id 0.
        Target result = new Target();
        result.setEntityId(EntityType.Communication.getValue());
        result.setEntityElementId(this._communicationId);
        result.setTimePercentage(BigDecimal.ZERO);
        result.setAccomplishedPercentage(BigDecimal.ZERO);
        result.setTargetId(0);
        result.setTargetTemplateId(template.getTargetTemplateId());
        result.setTargetTemplate(template);
        result.setTargetTemplateName(template.getName());
        // The target's parent is the logged-in app user, not the customer.
        result.setParentEntityId(EntityType.AppUser.getValue());
        result.setParentEntityElementId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
        result.setTargetTypeName(template.getTargetTypeName());
        result.setTargetGroupSetName(template.getTargetGroupSetName());
        result.setTargetTemplateStructureLevelId(template.getTargetTemplateStructureLevelId());

        return result;
    }

    /**
     * Creates new action context.
     *
     * @exception Exception Cannot create action context.
     */
    private void createNewActionContext() throws Exception
    {
        this._actionContext = new ActionContext(0, EntityType.Communication.getValue(), EntityType.PartyRole.getValue());

        // An id of zero or less leaves the action context without an element id.
        if (this._communicationId > 0)
        {
            this._actionContext.setEntityElementId(this._communicationId);
        }
    }

    /**
     * Creates new communication context.
     *
     * @exception Exception Cannot create communication context.
     */
    private void createNewCommunicationContext() throws Exception
    {
        this._contextProxy = new TaskContext(EntityType.Communication.getValue(), this._communicationId, EntityType.PartyRole.getValue());
        // This passes the cached list instance itself. getNewAndUserCreatorBehavior changes the
        // first element of that list in place, so the context sees later re-evaluations without
        // being rebuilt.
        this._contextProxy.setPartyRoleContextBehavior(this._newAndUserCreatorBehavior);

        // The same rule as the action context: an element id is set on the selection only for a
        // positive communication id.
        if (this._communicationId > 0)
        {
            this._contextProxy.getEntityElementSelection().setEntityElementId(this._communicationId);
        }
    }

    /**
     * Checks if date in the communication is equal to the other specified date.
     *
     * @param receivedDate Current communication date.
     * @param dateToCompare Date to compare with the communication date.
     * @return Returns true if the received date is equal to the date to compare, otherwise - returns false.
     */
    private boolean dateEquals(Date receivedDate, Date dateToCompare)
    {
        boolean dateIsEqual = false;

        // The dates are compared by year, month and day only. If either date is null the result is
        // false, even when both are null.
        if (receivedDate != null && dateToCompare != null)
        {
            int year = receivedDate.getYear();
            int month = receivedDate.getMonth();
            int day = receivedDate.getDate();

            int compareYear = dateToCompare.getYear();
            int compareMonth = dateToCompare.getMonth();
            int compareDay = dateToCompare.getDate();

            if (year == compareYear && month == compareMonth && day == compareDay)
            {
                dateIsEqual = true;
            }
            else
            {
                dateIsEqual = false;
            }
        }

        return dateIsEqual;
    }

    /**
     * Evaluates if the communication is an additional activity.
     *
     * @exception Exception Cannot evaluate is communication an additional activity.
     */
    private void evaluateAdditionalActivity() throws Exception
    {
        // The status marker is initialized only for new entities, after the additional activity
        // flag has been set.
        this._isAdditionalActivity = this._communicationRepository.evaluateAdditionalActivity(this);

        if (this.getState().equals(EntityState.New))
        {
            this.initializeNewStatusMarker();
        }
    }

    /**
     * Executes geolocalization.
     *
     * @exception Exception Cannot load geo id for the current address.
     */
    private void executeGeolocalization() throws Exception
    {
        // Geolocation runs only for direction 1 with both a customer and a target address set.
        if (this._direction.equals(1) && this._customerPartyRoleId != null && this._toAddressId != null)
        {
            PartyAddressRepository partyAddressRepository = new PartyAddressRepository();
            Integer addressGeoId = partyAddressRepository.findAddressGeoId(this._toAddressId);

            // An address without a geo id is skipped. GPS support that already exists is kept, so
            // the manager is asked at most once per instance.
            if (addressGeoId != null && this._gpsSupport == null)
            {
                Date currentDate = new Date();

                // An already loaded party role is reused, and only otherwise is it looked up by
                // the customer id.
                PartyRole partyRole = this._partyRole == null ? PartyRole.find(this._customerPartyRoleId.intValue()) : this._partyRole;

                this._gpsSupport = GpsSupportManager
                    .getInstance(partyRole)
                    .getGpsSupport(currentDate, this._customerPartyRoleId, addressGeoId,
                        EntityType.CommunicationDefinition.getValue(), this._communicationDefinitionId,
                        this, GeolocationExecutionPoint.StartOfCommunication);

                // Whatever the manager returned is pointed at this communication afterwards.
                this._gpsSupport.setEntityId(EntityType.Communication.getValue());
                this._gpsSupport.setEntityElementId(this._communicationId);
            }
        }
    }

    //region Status Markers definition

    /**
     * Creates status marker behavior for auditedCommunicationId depending on entity state.
     *
     * @param markerDefinitions List of the status markers of the task.
     */
    private List<Behavior> getAuditedCommunicationIdBehaviour(List<StatusMarkerDefinition> markerDefinitions)
    {
        List<Behavior> auditedAuditedUserBehaviors = new ArrayList<Behavior>();

        // Both this rule and the audited user rule use the InProgress marker from the same
        // definitions list.
        final boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.InProgress);
        final boolean isNew = this.getState().equals(EntityState.New);

        // Precedence is (isNew && audited communication set) || isInProgress. An in-progress
        // communication is read-only even when no audited communication is chosen.
        if (isNew && this._auditedCommunicationId != null || isInProgress)
        {
            Behavior behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);
            behavior.setValue(true);
            auditedAuditedUserBehaviors.add(behavior);
        }

        return auditedAuditedUserBehaviors;
    }

    /**
     * Creates status marker behavior for auditedUserId depending on entity state.
     *
     * @param markerDefinitions List of the status markers of the task.
     */
    private List<Behavior> getAuditedUserIdBehaviour(List<StatusMarkerDefinition> markerDefinitions)
    {
        List<Behavior> auditedAuditedUserIdBehaviors = new ArrayList<Behavior>();

        final boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.InProgress);
        final boolean isNew = this.getState().equals(EntityState.New);

        // Same grouping as the audited communication rule: (isNew && audited user set) ||
        // isInProgress.
        if (isNew && this._auditedUserId != null || isInProgress)
        {
            final Behavior behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);
            behavior.setValue(true);
            auditedAuditedUserIdBehaviors.add(behavior);
        }

        // Audited user is required for audit visits.
        if(this.isAuditVisit())
        {
            final Behavior behavior = new Behavior(BehaviorType.Required, true);
            auditedAuditedUserIdBehaviors.add(behavior);
        }

        return auditedAuditedUserIdBehaviors;
    }

    /**
     * Creates behavior for bi-directional communication.
     */
    private List<Behavior> getBiDirectionalBehavior()
    {
        Behavior behavior;

        // The behavior list is created once and reused. Later calls change the value of its only
        // element in place, so anyone holding the list sees the current state.
        if(this._biDirectionalBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._biDirectionalBehavior = new ArrayList<Behavior>();
            this._biDirectionalBehavior.add(behavior);
        }
        else
        {
            // The cached single behavior is reused, so its type stays ReadOnly and only its value
            // is recalculated.
            behavior = (Behavior) this._biDirectionalBehavior.get(0);
        }

        // The field is read-only unless the definition's bi-directional flag equals 1.
        boolean value = this.getCommunicationDefinition().getIsBiDirectional().intValue() == 1;

        behavior.setValue(!value);

        return this._biDirectionalBehavior;
    }

    /**
     * Creates status markers behavior for closed and changed user owner communications.
     *
     * @param markerDefinitions List of the status markers of the task.
     */
    private List<Behavior> getClosedAndChangedUserOwnerBehavior(List<StatusMarkerDefinition> markerDefinitions)
    {
        Behavior behavior;

        if(this._closedAndChangedUserOwnerBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._closedAndChangedUserOwnerBehavior = new ArrayList<Behavior>();
            this._closedAndChangedUserOwnerBehavior.add(behavior);
        }
        else
        {
            behavior = (Behavior) this._closedAndChangedUserOwnerBehavior.get(0);
        }

        // The owner party role id is compared directly with the app user id.
        int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        boolean changed = this._lastCommunicationStatusId != null;

        boolean userAsChanged = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.Executed);

        boolean currentUserAsOwner = this._ownerPartyRoleId != null && this._ownerPartyRoleId.intValue() == currentUser;

        // The field is editable only when all three hold: Executed marker present, current user is
        // the owner, and the status was changed.
        boolean value = (userAsChanged && currentUserAsOwner && changed);

        behavior.setValue(!value);

        return this._closedAndChangedUserOwnerBehavior;
    }

    /**
     * Creates status markers behavior for closed communications.
     *
     * @param markerDefinitions List of the status markers of the task.
     */
    private List<Behavior> getClosedBehavior(List<StatusMarkerDefinition> markerDefinitions)
    {
        Behavior behavior;

        if(this._closedBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._closedBehavior = new ArrayList<Behavior>();
            this._closedBehavior.add(behavior);
        }
        else
        {
            behavior = (Behavior) this._closedBehavior.get(0);
        }

        // The field is read-only unless the Executed marker is present.
        boolean value = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.Executed);

        behavior.setValue(!value);

        return this._closedBehavior;
    }

    /**
     * Gets communication execution lack count.
     *
     * @return Communication execution lack count.
     * @throws Exception Cannot execute communication lack count procedure.
     */
    private int getCommunicationExecutionLacksCount() throws Exception
    {
        CommunicationLackRepository repository = new CommunicationLackRepository(null);
        int missingCommunicationCount = 0;

        // Unsaved ids (zero or less) are not queried. A null count from the repository also gives
        // 0.
        if (this._communicationId > 0)
        {
            Integer value = repository.getLackCountForCommunication(this._communicationId);
            missingCommunicationCount = value != null ? value : 0;
        }

        return missingCommunicationCount;
    }

    /**
     * Creates status marker behavior for communication lacks.
     */
    private List<Behavior> getCommunicationLackBehavior(List<StatusMarkerDefinition> markerDefinitions)
    {
        // The order of the list is fixed as visible, required, read-only.
        List<Behavior> listWithBehavior = new ArrayList<Behavior>(3);

        Behavior visibleBehavior = new Behavior(BehaviorType.Visible);
        Behavior requiredBehavior = new Behavior(BehaviorType.Required);
        Behavior readonlyBehavior = new Behavior(BehaviorType.ReadOnly);

        boolean containsNotRelizedMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.NotRelized);

        // With the NotRelized marker the field is shown. After a status change it is required and
        // editable; before one it is read-only.
        if(containsNotRelizedMarker)
        {
            visibleBehavior.setValue(true);

            boolean changed = this._lastCommunicationStatusId != null;

            requiredBehavior.setValue(changed);
            readonlyBehavior.setValue(!changed);
        }
        else
        {
            // Without the marker the field is hidden, and all three flags are false.
            visibleBehavior.setValue(false);
            requiredBehavior.setValue(false);
            readonlyBehavior.setValue(false);
        }

        listWithBehavior.add(visibleBehavior);
        listWithBehavior.add(requiredBehavior);
        listWithBehavior.add(readonlyBehavior);

        return listWithBehavior;
    }

    /**
     * Gets display communication restriction.
     *
     * @return Display communication restriction.
     * @throws Exception Cannot determine display restriction.
     */
    private Integer getDisplayCommunicationRestriction() throws Exception
    {
        boolean result = false;
        boolean isSimultaneousExecutionEnabled = this.isSimultaneousCommunicationExecutionEnabled();

        // Short-circuit evaluation means the repository is asked only when all three checks pass.
        // Result 1 means a previous communication is in progress, and 0 covers every other case.
        if (isSimultaneousExecutionEnabled && this.isPossibleContentDefinition() && this.isValidStatusForExecution())
        {
            result = this._communicationRepository.isPreviousCommunicationInProgress(this);
        }

        return result ? 1 : 0;
    }

    /**
     * Creates status marker behavior for executed or not executed communications.
     */
    private List<Behavior> getExecutedOrNotExecutedBehavior(List<StatusMarkerDefinition> markerDefinitions)
    {
        Behavior behavior;

        if (this._executedOrNotExecutedBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._executedOrNotExecutedBehavior = new ArrayList<Behavior>();
            this._executedOrNotExecutedBehavior.add(behavior);
        }
        else
        {
            behavior = this._executedOrNotExecutedBehavior.get(0);
        }

        boolean containsExecutedMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.Executed);
        boolean containsNotRelizedMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.NotRelized);

        final boolean value = containsExecutedMarker || containsNotRelizedMarker;

        // Unlike the other status marker behaviors, this value is not negated. The field becomes
        // read-only when an Executed or NotRelized marker is present.
        behavior.setValue(value);
        return this._executedOrNotExecutedBehavior;
    }

    /**
     * Gets goal default mode from the app parameter value.
     *
     * @return Goal default mode.
     * @throws Exception Cannot get app parameter value.
     */
    private CommunicationGoalDefaultMode getGoalDefaultValueModeAppParameterValue() throws Exception
    {
        // Undefined means the parameter hasn't been read yet. After the first call the resolved
        // mode is kept for the life of this object, so later parameter changes aren't picked up.
        if (this._goalDefaultMode.equals(CommunicationGoalDefaultMode.CommunicationGoalDefaultModeUndefined))
        {
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

            IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
                Integer.valueOf(220),
                this._communicationDefinitionId);

            if (appParameterValue.hasValue())
            {
                Integer valueId = appParameterValue.getValueAsInt();

                switch (valueId)
                {
                    case -3375:
                        _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeNo;
                        break;
                    case -3374:
                        _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeYes;
                        break;
                    // Any other value, like a missing value, resolves to None rather than staying
                    // Undefined. This stops the parameter from being read again.
                    default:
                        _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeNone;
                        break;
                }
            }
            else
            {
                _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeNone;
            }
        }

        return this._goalDefaultMode;
    }

    /**
     * Creates status markers behavior for users which are creators of the communication.
     *
     * @param markerDefinitions List of the status markers of the task.
     * @param shouldApplyDefaultBehavior Indicates if the customer behavior should be applied for a new communication.
     */
    private List<Behavior> getNewAndUserCreatorBehavior(List<StatusMarkerDefinition> markerDefinitions, boolean shouldApplyDefaultBehavior)
    {
        Behavior behavior;

        if(this._newAndUserCreatorBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._newAndUserCreatorBehavior = new ArrayList<Behavior>();
            this._newAndUserCreatorBehavior.add(behavior);
        }
        else
        {
            behavior = this._newAndUserCreatorBehavior.get(0);
        }

        boolean value = false;

        // A saved communication is editable only for its creator, and only while the New marker is
        // present and no marker other than New or CanDelete is.
        if (!this.getState().equals(EntityState.New))
        {
            int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            boolean containsNewMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.New);

            // A null marker list counts as containing the New marker, so it depends only on the
            // other-marker and creator checks.
            if(markerDefinitions == null)
            {
                containsNewMarker = true;
            }

            boolean containsOtherMarker = StatusMarkerDefinition.containsOtherMarkerDefinition(markerDefinitions, StatusMarkerDefinition.New, StatusMarkerDefinition.CanDelete);

            boolean userAsCreator = this._creatorPartyRoleId != null && this._creatorPartyRoleId.intValue() == currentUser;

            // Creator can modify value only if communication is new.
            value = !(containsNewMarker && !containsOtherMarker && userAsCreator);
        }
        else if (shouldApplyDefaultBehavior)
        {
            // Read only when both customer and audited user are set.
            value = this._customerPartyRoleId != null && this._auditedUserId != null;
        }

        behavior.setValue(value);

        return this._newAndUserCreatorBehavior;
    }

    /**
     * Creates status markers behavior for users which are creators of the communication.
     *
     * @param markerDefinitions List of the status markers of the task.
     */
    private List<Behavior> getNewOrAcceptedAndUserCreatorBehavior(List<StatusMarkerDefinition> markerDefinitions)
    {
        Behavior behavior;

        if (this._newOrAcceptedAndUserCreatorBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._newOrAcceptedAndUserCreatorBehavior = new ArrayList<Behavior>();
            this._newOrAcceptedAndUserCreatorBehavior.add(behavior);
        }
        else
        {
            behavior = this._newOrAcceptedAndUserCreatorBehavior.get(0);
        }

        boolean value = false;

        if (!this.getState().equals(EntityState.New))
        {
            int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            boolean containsNewMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions,StatusMarkerDefinition.New);

            if (markerDefinitions == null)
            {
                containsNewMarker = true;
            }

            // These markers are tolerated. Any marker outside this list makes the field read-only
            // for a saved communication.
            List<StatusMarkerDefinition> markersList = new ArrayList<StatusMarkerDefinition>();
            markersList.add(StatusMarkerDefinition.New);
            markersList.add(StatusMarkerDefinition.Accepted);
            markersList.add(StatusMarkerDefinition.CanDelete);
            markersList.add(StatusMarkerDefinition.Default);
            markersList.add(StatusMarkerDefinition.DefaultWhileCopy);
            markersList.add(StatusMarkerDefinition.Reminder);

            boolean containsOtherMarker = StatusMarkerDefinition.containsOtherMarkerDefinition(markerDefinitions, markersList);

            boolean userAsCreator = this._creatorPartyRoleId != null && this._creatorPartyRoleId.intValue() == currentUser;

            value = !(containsNewMarker && !containsOtherMarker && userAsCreator);
        }

        behavior.setValue(value);

        return this._newOrAcceptedAndUserCreatorBehavior;
    }

    /**
     * Creates status marker behavior for communication depending on list of StatusMarkerDefinition.
     *
     * @param markerDefinitions List of the status markers of the task.
     * @exception Exception Cannot get value from app parameter.
     */
    private List<Behavior> getNewPosAcceptedAndChangedUserOwnerAuthor(List<StatusMarkerDefinition> markerDefinitions) throws Exception
    {
        Behavior behavior;

        if (this._newPosAcceptedAndChangedUserOwnerAuthor == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._newPosAcceptedAndChangedUserOwnerAuthor = new ArrayList<Behavior>();
            this._newPosAcceptedAndChangedUserOwnerAuthor.add(behavior);
        }
        else
        {
            behavior = this._newPosAcceptedAndChangedUserOwnerAuthor.get(0);
        }

        boolean value = false;

        final boolean isNew = this.getState().equals(EntityState.New);

        if (!isNew)
        {
            int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            List<StatusMarkerDefinition> markerConstants = new ArrayList<StatusMarkerDefinition>();
            markerConstants.add(StatusMarkerDefinition.Accepted);
            markerConstants.add(StatusMarkerDefinition.New);
            markerConstants.add(StatusMarkerDefinition.CanDelete);
            markerConstants.add(StatusMarkerDefinition.Default);
            markerConstants.add(StatusMarkerDefinition.DefaultWhileCopy);
            markerConstants.add(StatusMarkerDefinition.Reminder);

            boolean containsOtherMarker = StatusMarkerDefinition.containsOtherMarkerDefinition(markerDefinitions, markerConstants);

            boolean containsNewMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.New);

            if (markerDefinitions == null)
            {
                containsNewMarker = true;
            }

            boolean userAsOwner = this._ownerPartyRoleId != null && this._ownerPartyRoleId.intValue() == currentUser;

            boolean userAsCreator = this._creatorPartyRoleId != null && this._creatorPartyRoleId.intValue() == currentUser;

            // Either the owner or the creator may edit. Both are compared with the current app
            // user id.
            value = !(containsNewMarker && !containsOtherMarker && (userAsOwner || userAsCreator));
        }

        // The parameter is read for new communications too, even though the result matters only
        // for saved ones.
        Integer datePlannedEditParameterValue = getDatePlannedEditParameterValue();

        // For a saved communication on an approved day with this parameter value, the field is
        // forced read-only whatever the marker and user checks gave. New communications are never
        // forced here.
        if(this._dayApproved && datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3328) && !isNew)
        {
            // The type is set again because this cached behavior is shared across calls. It then
            // stays ReadOnly for the later branch as well.
            behavior.setBehaviorType(BehaviorType.ReadOnly);
            behavior.setValue(true);
        }
        else
        {
            behavior.setValue(value);
        }

        return this._newPosAcceptedAndChangedUserOwnerAuthor;
    }
}
