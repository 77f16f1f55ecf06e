package mobile.touch.domain.entity.communication;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.OnValueChange;
import zallatia.common.validation.Behavior;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.rao.RAOIndicatorCommunication;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetProfileRepository;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.domain.entity.task.TaskPriority;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.carevent.CarEventTypeListRepository;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.service.SignatureService;

import org.aspectj.lang.JoinPoint;

/**
 * Communication is an attribute-supporting entity that also serves as a signature holder, an
 * address collection holder and a calendar event.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
    /**
     * These are plain strings, so nothing checks that they match the properties they name.
     * Renaming a property without updating its string here leaves the two out of step.
     */
    private static final String DateCompletedPropertyName = "DateCompleted";
	private static final String DateInitiatedPropertyName = "DateInitiated";
	private static final String DatePlannedEndPropertyName = "DatePlannedEnd";
    private static final String DatePlannedStartPropertyName = "DatePlannedStart";
    private static final String StatusRequiredErrorMessage;
	private static final String SubjectRequiredErrorMessage;
	private static final String SubjectLengthErrorMessage;
    private static final String DateReqErrorMessageStart;
    private static final String DateReqErrorMessageEnd;
    private static final String PriorityRequiredErrorMessage;
	private static final String DirectionRequiredErrorMessage;
	private static final String CommunicationLackReasonIdRequiredErrorMessage;
    private static final String OutcomeRequiredErrorMessage;
	private static final String OutcomeLengthErrorMessage;
	private static final String AuditedUserIdRequiredErrorMessage;
    private static final String MultipleActivityErrorMessage;
    private static final String ActivityOverlapErrorMessage;
    private static final String CommunicationGoalErrorMessage;
    private static final String DateFormatErrorMessage;
    private static final String StartDayButtonText;
    private static final String CloseDayButtonText;
    private static final String StartDayMessage;
    private static final String CloseDayMessage;
    private static final String SignaturesText;
    private static final String AddressesText;
    private static final String AddressesAndSignaturesText;
    private static final String EntityIdText;
    private static final Integer CommunicationEntityId;
    private static final Entity _entity;
    private static final String CustomerPartyRoleIdRequiredErrorMessage;
    private static final String DirectionIncomingMessage;
    private static final String DirectionOutcomingMessage;
    private static final String WaringApprovedDayMessage;
    private static final String DateStartMinError;
    private static final String DateStartMaxError;
    private static final String DateEndMinError;
    private static final String DateEndMaxError;
    private static final String StartDateRangeValueErrorMessage;
    private static final String EndDateRangeValueErrorMessage;
    private static final String Review;
    private static final String BeginExecution;
    private static final String UnrealizedTasks;

    private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_9;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_10;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_11;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_12;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_13;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_14;

    /**
     * Every message here is translated once, when the class loads. A dictionary language chosen
     * later does not reach these static fields.
     */
    static
    {
        // This call has to stay first in the static block. It sets up the join point static parts
        // declared above before any of the translations below run.
        ajc$preClinit();
        ActivityOverlapErrorMessage = Dictionary.getInstance().translate("ba536ea4-eeca-4630-ab44-a542cc7344eb", "Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);
        AddressesAndSignaturesText = Dictionary.getInstance().translate("e6494bad-0f92-4d57-8931-46d411cb9ac6", "Adresy i podpisy", ContextType.UserMessage);
        AddressesText = Dictionary.getInstance().translate("efdbbe1c-913a-42b7-816a-ac15543497ca", "Adresy", ContextType.UserMessage);
        AuditedUserIdRequiredErrorMessage = Dictionary.getInstance().translate("de4a75a5-3606-4dc4-960b-595d0972dfa0", "Pole Pracownik jest wymagane.", ContextType.UserMessage);
        BeginExecution = Dictionary.getInstance().translate("d1d5d0f2-bacd-4754-a9da-483aa0ea59fd", "Rozpocznij", ContextType.UserMessage);
        CloseDayButtonText = Dictionary.getInstance().translate("52b66a49-27a5-4d11-9b82-639261120593", "Zakończ poprzedni dzień", ContextType.UserMessage);
        CloseDayMessage = Dictionary.getInstance().translate("5d1d79c5-5932-42be-b17f-089f6cafe920", "Zakończ poprzedni dzień w celu realizacji aktywności", ContextType.UserMessage);
        CommunicationEntityId = EntityType.Communication.getValue();
        CommunicationGoalErrorMessage = Dictionary.getInstance().translate("06fec690-d849-11e4-8830-0800200c9a66", "Pole jest wymagane", ContextType.UserMessage);
        CommunicationLackReasonIdRequiredErrorMessage = Dictionary.getInstance().translate("3ee30301-ea4f-47ce-91c0-7aaa19c419a6", "Powód niewykonania komunikacji jest wymagany.", ContextType.UserMessage);
        CustomerPartyRoleIdRequiredErrorMessage = Dictionary.getInstance().translate("bad24f6f-bbff-4b97-9dc8-c0fd1ba1edbf", "Pole Dotyczy jest wymagane.", ContextType.UserMessage);
        DateEndMaxError = Dictionary.getInstance().translate("c94fe1e4-1881-4b94-ad0f-cc690fe89eca", "Data zakończenia nie może być większa niż", ContextType.UserMessage);
        DateEndMinError = Dictionary.getInstance().translate("987f8c91-a6ab-42d0-8651-16ef38a171ba", "Data zakończenia nie może być mniejsza niż", ContextType.UserMessage);
        DateFormatErrorMessage = Dictionary.getInstance().translate("abc0b708-96c0-49fb-beab-58225bd89b7b", "Wprowadzona data jest błędna.", ContextType.UserMessage);
        DateReqErrorMessageEnd = Dictionary.getInstance().translate("6d68f2cd-629a-42c5-95eb-fa4d84ac3789", "Pole Do jest wymagane.", ContextType.UserMessage);
        DateReqErrorMessageStart = Dictionary.getInstance().translate("5d3c4421-aeaa-419e-b62b-a1aba33a232f", "Pole Od jest wymagane.", ContextType.UserMessage);
        DateStartMaxError = Dictionary.getInstance().translate("02d13b5e-c394-4d9a-8e9a-461930e67cb6", "Data rozpoczęcia nie może być większa niż", ContextType.UserMessage);
        DateStartMinError = Dictionary.getInstance().translate("7e4e5964-b1ad-4898-ae65-dcf38f9a08bb", "Data rozpoczęcia nie może być mniejsza niż", ContextType.UserMessage);
        DirectionIncomingMessage = Dictionary.getInstance().translate("de5c2d40-3f82-49ac-8008-8b43047fb5fe", "Przychodząca", ContextType.UserMessage);
        DirectionOutcomingMessage = Dictionary.getInstance().translate("72e0c5ae-a846-4526-a02c-20f12599df0e", "Wychodząca", ContextType.UserMessage);
        DirectionRequiredErrorMessage = Dictionary.getInstance().translate("43a813d3-6a06-474e-9139-931b3f83d7cb", "Pole Kierunek jest wymagane.", ContextType.UserMessage);
        EndDateRangeValueErrorMessage = Dictionary.getInstance().translate("1c9623f2-d7b2-4f94-bc3c-b27357c89faf", "Data Do musi się zawierać w przedziale", ContextType.UserMessage);
        // This text is built from the CommunicationDefinition entity type, not from Communication.
        // It therefore differs from CommunicationEntityId, and the two are not interchangeable.
        EntityIdText = Integer.toString(EntityType.CommunicationDefinition.getValue());
        MultipleActivityErrorMessage = Dictionary.getInstance().translate("316969f5-525a-4750-800e-b18b1b69343b", "Aktywność nie może być realizowana wielokrotnie u tego samego klienta.", ContextType.UserMessage);
        OutcomeLengthErrorMessage = Dictionary.getInstance().translate("dd1cece0-8378-44dd-88a7-399c60caaefb", "Pole Efekt jest za długie.", ContextType.UserMessage);
        OutcomeRequiredErrorMessage = Dictionary.getInstance().translate("596b8251-06a4-4794-9758-4ce347100392", "Pole Efekt jest wymagane.", ContextType.UserMessage);
        PriorityRequiredErrorMessage = Dictionary.getInstance().translate("eac27516-7d0f-4771-8fe2-64cdec5c5749", "Priorytet zadania jest wymagany.", ContextType.UserMessage);
        Review = Dictionary.getInstance().translate("c94534ab-c71a-488b-a306-62aa78cded76", "Podgląd", ContextType.UserMessage);
        SignaturesText = Dictionary.getInstance().translate("a379caf8-08e0-4e9b-8054-f1a04a3b6cd7", "Podpisy", ContextType.UserMessage);
        StartDateRangeValueErrorMessage = Dictionary.getInstance().translate("744d5546-90b1-436b-9581-f13efeb4c16e", "Data Od musi się zawierać w przedziale", ContextType.UserMessage);
        StartDayButtonText = Dictionary.getInstance().translate("d1bdef06-655f-4964-bda2-5b2972989caa", "Rozpocznij dzień", ContextType.UserMessage);
        StartDayMessage = Dictionary.getInstance().translate("b04b76b0-b455-4560-b585-8f6faad0ddd1", "Rozpocznij dzień w celu realizacji aktywności", ContextType.UserMessage);
        StatusRequiredErrorMessage = Dictionary.getInstance().translate("ba14a974-aaf0-456a-af29-7a198b0879af", "Status zadania jest wymagany.", ContextType.UserMessage);
        SubjectLengthErrorMessage = Dictionary.getInstance().translate("fd2b2939-b315-4197-bca9-e1f44989b7bd", "Pole Temat jest za długie.", ContextType.UserMessage);
        SubjectRequiredErrorMessage = Dictionary.getInstance().translate("b082b129-61ae-421f-8041-6783878449f2", "Pole Temat jest wymagane.", ContextType.UserMessage);
        UnrealizedTasks = Dictionary.getInstance().translate("c23edd0d-7ac1-4997-9969-61a3313a2d63", "Niewykonane zadania", ContextType.UserMessage);
        WaringApprovedDayMessage = Dictionary.getInstance().translate("25fcbfdf-ecf1-4191-8b35-68dfd464a5e3", "Nie można zmienić dnia, który jest zatwierdzony.", ContextType.UserMessage);
        // This comes after CommunicationEntityId is assigned. A blank static final cannot be read
        // before its assignment, so moving this line above that one fails to compile.
        _entity = new Entity(CommunicationEntityId);
    }
    /**
     * This one is an instance field, not a static. It is translated again for each new
     * Communication, so it follows the dictionary state at construction time rather than at class
     * load.
     */
    private final String WarningMessage = Dictionary.getInstance().translate("97308263-e11c-4a55-bbb5-300e18e078fa", "Uwaga", ContextType.UserMessage);
    /**
     * This limit is final and fixed for each instance once construction finishes.
     */
    private final int _outcomeLength;
    /**
     * The reference cannot be reassigned after construction. The map's contents are not protected
     * by final and can still change.
     */
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap;
    /**
     * This limit is also final and fixed per instance after construction.
     */
    private final int _subjectLength;
    private boolean _autoCompletePlannedEndDate;
    private List<Communication> _communicationsToDelete;
    private List<CommunicationGoal> _communicationGoal;
    private boolean _createUserCommunicationLog;
    private CommunicationGoalDefaultMode _goalDefaultMode;
    private Integer _previousUnfinishedCommunicationId;
    private Integer _previousUnfinishedCommunicationActivityEntityId;
    private String _previousUnfinishedCommunicationActivityType;
    private Integer _previousUnfinishedCommunicationDefinitionId;
    /**
     * Boxed flags like this one can hold null as a third state alongside true and false. Unboxing
     * one while it is null throws a NullPointerException, so read them with a null check.
     */
    private Boolean _canModifyGoalOutsideCommunicationExecution;
    private Boolean _existTargetForCommunication;
    private ArrayList<Target> _targets;
    private ArrayList<Behavior> _executedOrNotExecutedBehavior;
    private List<Behavior> _requiredBehavior;
    private List<Behavior> _readOnlyBehavior;
    private List<Behavior> _biDirectionalBehavior;
    private List<Behavior> _closedBehavior;
    private List<Behavior> _newAndUserCreatorBehavior;
    private List<Behavior> _newOrAcceptedAndUserCreatorBehavior;
    private List<Behavior> _notClosedOrClosedAndChangedUserOwnerAuthor;
    private List<Behavior> _notClosedOrClosedAndChangedUserAuthor;
    private List<Behavior> _closedAndChangedUserOwnerBehavior;
    private List<Behavior> _newPosAcceptedAndChangedUserOwnerAuthor;
    private TargetRepository _targetRepository;
    private TargetTemplateRepository _targetTemplateRepository;
    private TargetProfileRepository _targetProfileRepository;
    private OnValueChange _partyRoleChangeObserver;
    private OnValueChange _statusChangeObserver;
    private OnValueChange _onCommunicationGoalChanged;
    private boolean _wasReviewOnStart;
    private ActionContext _actionContext;
    private Boolean _showTargetsForVisits;
    private boolean _targetWasCalculated;
    private boolean _didLoadTargets;
    private CarEventTypeListRepository _carEventTypeListRepository;
    private boolean _plannedDateModified;
    private boolean _reloadDates;
    /**
     * Being final, this keeps the initiated date fixed at construction. _dateInitiated is not
     * final and may move away from it afterwards.
     */
    private final Date _originalDateInitiated;
    private boolean _isAdditionalActivity;
    private Integer _activityDefinitionEntityId;
    private OnValueChange _isApprovedChangeObserver;
    /**
     * This is boxed, like the other Boolean flags, so it may be null and must be checked before
     * unboxing.
     */
    private Boolean _isApproved;
    private boolean _calledFromCommunicationExecution;
    private PartyRoleOwnerRepository _partyRoleOwnerRepository;
    private boolean _dayApproved;
    private boolean _disableRealization;
    private String _activityType;
    private IAppParameterValue _additionalActivityAfterModificationParameterValue;
    private PartyRole _partyRole;
    private boolean _closedDateChanged;
    private boolean _inProgressDateChanged;
    private AddressCollectionService _addressService;
    private List<AddressCollection> _addressCollections;
    private boolean _didChangeFulfillConditions;
    private ProductScopeRepository _productScopeRepository;
    protected boolean _didCalculatedScopeList;
    /**
     * Both of these are boxed as well. Null here is a state distinct from false.
     */
    private Boolean _communicationGoalIsMandatory;
    private Boolean _possibleContentDefinition;
    private boolean _calledFromCommunicationEditDialog;
    private Integer _communicationPossibleContentDefinitionId;
    private DateFormatter _dateFormatter;
    private boolean _splitCommunicationTargets;
    private boolean _calculateTargets;
    private boolean _canRefreshAttributesBehaviors;
    private Integer _daysBeforeRealisationVisit;
    private Integer _manualSetOfVisitRealisationHours;
    private boolean _isCopyMode;
    /**
     * These two hold the dates as they were before a copy. They sit alongside _isCopyMode and
     * datesCopied.
     */
    private Date _beforeCopyDateInitiated;
    private Date _beforeCopyDateCompleted;
    private Address _partyRoleAddress;
    private List<ProductScope> _productScopeList;
    private boolean fromAddressSetter;
    private boolean datesCopied;
    /**
     * Earlier values are kept here so they can be compared with the current _datePlannedStart and
     * _dateInitiated.
     */
    private Date _previousDatePlannedStart;
    private Date _previousDateInitiated;
    private Map<Integer, RAOIndicatorCommunication> _RAOIndicators;
    private ActivityModification _activityModification;
    private String _auditedUser;
    private String _auditedVisitInitatedDate;
    private CommunicationDefinition _communicationDefinition;
    private CommunicationDefinitionRepository _communicationDefinitionRepository;
    private CommunicationExecutionRepository _communicationExecutionRepository;
    private CommunicationLack _communicationLack;
    private CommunicationRepository _communicationRepository;
    private TaskContext _contextProxy;
    private List<CommunicationGoal> _defaultCommunicationGoal;
    private String _directionName;
    private GpsSupport _gpsSupport;
    private boolean _gpsSupportStarted;
    private Integer _lastCommunicationStatusId;
    private List<SignatureCollection> _signatureCollections;
    private SignatureService _signatureService;
    private String _statusName;
    private StatusRepository _statusRepository;
    private StatusWorkflowRepository _statusWorkflowRepository;
    private TaskPriority _taskPriority;
    private UserActivityTimeLog _userCommunicationTimeLog;
    private PartyRole _userPartyRole;
    /**
     * This is a primitive int, so it defaults to 0 and can never be null. The other id fields are
     * boxed Integers and default to null.
     */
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
    private Integer _totalTimeSpent;
    /**
     * This is a separate field from _totalTimeSpent, so the two values can differ.
     */
    private Integer _databaseTotalTimeSpent;
    private Integer _auditedCommunicationId;
    private Integer _auditedUserId;
    private Boolean _allDay;
    /**
     * These fields are separate from _datePlannedStart and _datePlannedEnd, so each pair can hold
     * different values.
     */
    private Date _datePlannedStartInitiated;
    private Date _datePlannedEndInitiated;
    private Integer _systemReminderTimeId;
    private Integer _isRAOBased;
    private Integer _usedRAOIndicatorDefinitionId;
    private ActivityLog _communicationLog;
}
