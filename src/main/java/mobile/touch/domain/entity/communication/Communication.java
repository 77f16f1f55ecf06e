/*
 * Models one communication activity with a customer: its planned and realization dates, status,
 * direction, addresses, goals, lack reason, targets and time log. Most UI rules come from the
 * status markers of the current status and of the status before the last change, looked up in
 * `_statusMarkerMap`, which is filled lazily per status workflow. `setCommunicationStatusId` is
 * the main path: it records the previous status, refreshes goals, behaviours and realization
 * dates, then clears values left over from the old status. `persist` sets approval flags, folds
 * replaced communications into this one, saves, posts a `CommunicationEvent` and updates targets.
 * Each lifecycle method runs through AspectJ before, around and after calls.
 */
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
import mobile.touch.domain.entity.ActivityStereotype;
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
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import neon.core.entityoperation.EntityOperationManager;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.PropertyValidation;
import java.util.HashMap;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.ActivityRestrictionManager;
import android.content.Context;
import zallatia.common.GpsJobComplete;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import java.util.Iterator;
import mobile.touch.repository.message.UserActivityTimeLogRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import java.util.Calendar;
import java.util.GregorianCalendar;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import neon.core.entity.EntityElementSelection;
import neon.core.entity.IDynamicField;
import neon.core.rules.RulesManager;
import zallatia.common.ApplicationContext;
import java.util.Collection;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.reminder.ReminderMethod;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import neon.core.rules.RuleSet;
import zallatia.common.BooleanTools;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import java.math.BigDecimal;
import mobile.touch.domain.entity.EntityValidationHelper;
import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.rules.RuleApplier;
import zallatia.common.entity.PersistException;
import java.util.Set;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.target.TargetCalculationRange;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.domain.events.CommunicationEvent;
import mobile.touch.repository.communication.CommunicationGoalRepository;
import org.greenrobot.eventbus.EventBus;
import android.util.Pair;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.repository.communication.CommunicationLackRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.domain.entity.carevent.CarEventStereotype;
import mobile.touch.repository.task.ActionContextRepository;
import mobile.touch.repository.task.TaskContextRepository;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;

/**
 * Combines attribute support from the base class with signature, address collection and calendar
 * event contracts, so one instance serves the editor, the signature and address controls, and the
 * calendar view.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
    private static final String DateCompletedPropertyName = "DateCompleted";
	private static final String DateInitiatedPropertyName = "DateInitiated";
	private static final String DatePlannedEndPropertyName = "DatePlannedEnd";
    private static final String DatePlannedStartPropertyName = "DatePlannedStart";
    /**
     * Each message constant below is assigned once in the static initializer from a `Dictionary`
     * lookup, which takes a key, a fallback text and a context type.
     */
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
    /**
     * Numeric id of the communication entity type, read in the static initializer and used to
     * build the shared `_entity` descriptor.
     */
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

    /**
     * One enclosing join point static part per advised method, numbered in the order
     * `ajc$preClinit` creates them; each public wrapper passes its own part to the before, around
     * and after calls.
     */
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

    static
    {
        // Runs before any message is translated, so every join point part exists before an advised
        // method can be reached.
        ajc$preClinit();
        ActivityOverlapErrorMessage = Dictionary.getInstance().translate("ba536ea4-eeca-4630-ab44-a542cc7344eb", "Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);
        AddressesAndSignaturesText = Dictionary.getInstance().translate("e6494bad-0f92-4d57-8931-46d411cb9ac6", "Adresy i podpisy", ContextType.UserMessage);
        AddressesText = Dictionary.getInstance().translate("efdbbe1c-913a-42b7-816a-ac15543497ca", "Adresy", ContextType.UserMessage);
        AuditedUserIdRequiredErrorMessage = Dictionary.getInstance().translate("de4a75a5-3606-4dc4-960b-595d0972dfa0", "Pole Pracownik jest wymagane.", ContextType.UserMessage);
        BeginExecution = Dictionary.getInstance().translate("d1d5d0f2-bacd-4754-a9da-483aa0ea59fd", "Rozpocznij", ContextType.UserMessage);
        CloseDayButtonText = Dictionary.getInstance().translate("52b66a49-27a5-4d11-9b82-639261120593", "Zakończ poprzedni dzień", ContextType.UserMessage);
        CloseDayMessage = Dictionary.getInstance().translate("5d1d79c5-5932-42be-b17f-089f6cafe920", "Zakończ poprzedni dzień w celu realizacji aktywności", ContextType.UserMessage);
        // Must be assigned before `_entity`, because the `Entity` built at the end of this block
        // is constructed from this id.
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
        // Holds the id of the communication definition entity type as digits; `createActivityType`
        // appends the definition id to it, so the activity type text is the entity type digits
        // followed by, for example, 12 for definition 12.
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
        // Built last so that `CommunicationEntityId` already holds its value; every instance and
        // both constructors share this one descriptor.
        _entity = new Entity(CommunicationEntityId);
    }
    /**
     * Title of the warning dialogs raised by `beforeSaveExtraValidation`, translated once per
     * instance.
     */
    private final String WarningMessage = Dictionary.getInstance().translate("97308263-e11c-4a55-bbb5-300e18e078fa", "Uwaga", ContextType.UserMessage);
    /**
     * Matches the maximum length of 500 passed as a literal when the Outcome text is validated in
     * `getValidateInfo`.
     */
    private final int _outcomeLength = 500;
    /**
     * Maps a status id to its status markers for the current definition's workflow. It is filled
     * by `loadStatusMarkerMap` on the first lookup while empty and cleared whenever
     * `loadCommunicationDefinition` runs, so a definition change forces a reload.
     */
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
    /**
     * Matches the maximum length of 100 passed as a literal when the Subject text is validated in
     * `getValidateInfo`.
     */
    private final int _subjectLength = 100;
    /**
     * When false, `refreshDateEnd` leaves the planned end alone after a customer change instead of
     * recomputing it from the planned start plus the configured duration.
     */
    private boolean _autoCompletePlannedEndDate = true;
	/**
	 * Lista z komunikacjami, które będą skasowane po operacji persist (zmiana komunikacji, która już istnieje).
	 */
    private List<Communication> _communicationsToDelete;
	/* Kolekcja celów komunikacji. */
	/*Lista celów komunikacji*/
    private List<CommunicationGoal> _communicationGoal = new ArrayList<CommunicationGoal>();
    /**
     * Chooses what `initializeUserCommunicationTimeLog` does: true creates a fresh time log; false
     * loads the last stored log and then switches the flag back to true for the next call.
     */
    private boolean _createUserCommunicationLog = true;
    /**
     * Undefined means the goal default parameter has not been read yet;
     * `getGoalDefaultValueModeAppParameterValue` replaces it once with Yes, No or None and keeps
     * that value.
     */
    private CommunicationGoalDefaultMode _goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeUndefined;
    private Integer _previousUnfinishedCommunicationId;
    private Integer _previousUnfinishedCommunicationActivityEntityId;
    private String _previousUnfinishedCommunicationActivityType;
    private Integer _previousUnfinishedCommunicationDefinitionId;
    /**
     * Cache for `getUICanModifyGoalOutsideCommunicationExecution`; null means application
     * parameter 270 has not been read for this instance.
     */
    private Boolean _canModifyGoalOutsideCommunicationExecution;
    /**
     * Cache for `getUIShowVisitTargets`; once set, later calls return it without looking at
     * `_targets` again.
     */
    private Boolean _existTargetForCommunication;
	/*Lista powiązanych targetów*/
    private ArrayList<Target> _targets;
    /**
     * Behavior for executed or not realized communications.
     */
    private ArrayList<Behavior> _executedOrNotExecutedBehavior;
    /**
     * Holds a single Required behaviour that `getRequiredBehavior` sets to true and
     * `getReadOnlyAndNotRequiredBehavior` rebuilds with false.
     */
    private List<Behavior> _requiredBehavior;
    /**
     * Holds the ReadOnly behaviour used for fields that are locked whatever the status, such as
     * Direction on a one-way definition.
     */
    private List<Behavior> _readOnlyBehavior;
    /**
     * Behavior used for bi-directional communication.
     */
    private List<Behavior> _biDirectionalBehavior;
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
     * Cached single-entry list behind `getNotClosedOrClosedAndChangedUserOwnerAuthor`, reused and
     * updated in place on each call.
     */
    private List<Behavior> _notClosedOrClosedAndChangedUserOwnerAuthor;
    /**
     * Cached single-entry list behind `getNotClosedOrClosedAndChangedUserAuthor`, reused and
     * updated in place on each call.
     */
    private List<Behavior> _notClosedOrClosedAndChangedUserAuthor;
    /**
     * Behavior for executed communications with changed status owned by the current user.
     */
    private List<Behavior> _closedAndChangedUserOwnerBehavior;
    /**
     * Behavior for new or accepted communications owned or created by the current user.
     */
    private List<Behavior> _newPosAcceptedAndChangedUserOwnerAuthor;
    /**
     * Target repositories are created on first use by their getters and kept for the life of the
     * instance.
     */
    private TargetRepository _targetRepository;
    private TargetTemplateRepository _targetTemplateRepository;
    private TargetProfileRepository _targetProfileRepository;
    /**
     * Notified at the end of `setCustomerPartyRoleId`, after addresses and default goals have been
     * reloaded.
     */
    private OnValueChange _partyRoleChangeObserver;
    /**
     * Notified at the end of the `updateGoalsByStatus` body, after goal flags and approval have
     * been adjusted for the new status.
     */
    private OnValueChange _statusChangeObserver;
    /**
     * Notified by `persist` only when `isGoalChanged` reports at least one goal that is not
     * Unchanged.
     */
    private OnValueChange _onCommunicationGoalChanged;
    /**
     * Set by `setCommunicationStatusId` to whether the previous status carried the Executed
     * marker; `getIsReview` returns 1 only when this is true and the current status also counts as
     * read-only viewing.
     */
    private boolean _wasReviewOnStart = true;
	/** Kontekst akcji. */
    private ActionContext _actionContext;
    /**
     * Cache of application parameter 213 read without a target kind; null until
     * `ifShowTargetsForVisits` first runs.
     */
    private Boolean _showTargetsForVisits;
    /**
     * Set from outside through `setTargetWasCalculated`; when true, `getUIShowVisitTargets`
     * reports targets without scanning the list.
     */
    private boolean _targetWasCalculated;
    /**
     * Guards `loadTargets` so repositories are queried once unless a refresh is requested.
     */
    private boolean _didLoadTargets;
    private CarEventTypeListRepository _carEventTypeListRepository;
    /**
     * Turned on by both planned date setters through `setTruePlannedDateModified`; nothing in this
     * class turns it off again.
     */
    private boolean _plannedDateModified;
    /**
     * Set by the `setDates` body when no definition could be loaded yet;
     * `setCommunicationDefinitionId` then replays both planned date setters once the definition is
     * present and clears the flag.
     */
    private boolean _reloadDates;
    /**
     * DateInitiated as it was loaded from storage, null for a communication created in memory;
     * `setDates` and `getUIShowTimeChangeDialog` use it to tell whether realization had started
     * before this editing session.
     */
    private final Date _originalDateInitiated;
    /**
     * Describes if the communication is an additional activity.
     */
    private boolean _isAdditionalActivity;
	/* Identyfikator encji definicji aktywności. */
	/*definicja aktywności*/
    private Integer _activityDefinitionEntityId;
    /**
     * Notified by `setIsApproved` after the flag is stored and the entity is marked modified.
     */
    private OnValueChange _isApprovedChangeObserver;
    private Boolean _isApproved = Boolean.FALSE;
    /**
     * Set by the execution screen; when true, `getStatusReadOnlyBehavior` makes the status field
     * read-only.
     */
    private boolean _calledFromCommunicationExecution;
    private PartyRoleOwnerRepository _partyRoleOwnerRepository;
    /**
     * Describes if the day was already approved.
     */
    private boolean _dayApproved;
    /**
     * When true, `isExecutionAvailable` rejects execution before any other check, except the
     * read-only viewing case.
     */
    private boolean _disableRealization;
	/* Identyfikator typu aktywności. */
    private String _activityType;
    /**
     * Lazily read value of application parameter 254, kept for the life of the instance.
     */
    private IAppParameterValue _additionalActivityAfterModificationParameterValue;
    /**
     * PartyRole.
     */
    private PartyRole _partyRole;
	/* Flaga oznaczająca czy data zamknięcia komunikacji została zmieniona. */
    private boolean _closedDateChanged;
	/* Flaga oznaczająca czy data in progress została zmieniona. */
    private boolean _inProgressDateChanged;
	/* Serwis kolekcji adresów. */
    private AddressCollectionService _addressService;
	/* Kolekcja kolekcji adresów. */
    private List<AddressCollection> _addressCollections;
	/* Flaga oznaczająca zmianę pól wymaganych do odwzorowania komunikacji na sugestie kalendarza. */
    private boolean _didChangeFulfillConditions;
	/* Repozytorium zakresów produktowych. */
    private ProductScopeRepository _productScopeRepository;
	/* Flaga oznaczająca wyliczenie zakresu produktowego. */
    protected boolean _didCalculatedScopeList;
    /**
     * Cache for `getCommunicationGoalIsMandatory`; null means application parameter 221 has not
     * been read yet.
     */
    private Boolean _communicationGoalIsMandatory;
    /**
     * Cache for `isPossibleContentDefinition`; stays null while no repository is available, so the
     * check is repeated on the next call.
     */
    private Boolean _possibleContentDefinition;
    private boolean _calledFromCommunicationEditDialog;
    /**
     * Cached id returned by `getCommunicationPossibleContentDefinitionId`; it also serves as the
     * element id for address and signature collections.
     */
    private Integer _communicationPossibleContentDefinitionId;
    private DateFormatter _dateFormatter;
    /**
     * Set to true by the `remove` body before deleting; set or read from outside through its
     * accessors.
     */
    private boolean _splitCommunicationTargets;
    private boolean _calculateTargets;
    /**
     * Both constructors leave this false as their last step.
     */
    private boolean _canRefreshAttributesBehaviors;
    /**
     * Cached value of application parameter 197. `isHistoricalVisit` overwrites it with -1 when
     * the planned start is not in the past, and `isExecutionAvailableForAppParameterValue` treats
     * null and -1 the same way.
     */
    private Integer _daysBeforeRealisationVisit;
    /**
     * Cached value of application parameter 198; `isManualSetOfVisitRealisticHour` stores 0 when
     * the parameter has no value.
     */
    private Integer _manualSetOfVisitRealisationHours;
    /**
     * While true, `loadDefaultCommunicationGoals` leaves the goal list untouched, so a copied
     * communication keeps the goals it was given.
     */
    private boolean _isCopyMode;
    /**
     * Initiated date saved before planned dates were copied to realization.
     */
    private Date _beforeCopyDateInitiated;
    /**
     * Completed date saved before planned dates were copied to realization.
     */
    private Date _beforeCopyDateCompleted;
    /**
     * Address row resolved by `loadCommunicationAddress` from the from or to address id, depending
     * on direction.
     */
    private Address _partyRoleAddress;
	/* Lista zakresów produktowych. */
    private List<ProductScope> _productScopeList;
    /**
     * Shared by `setToAddressId` and `setFromAddressId`: a null id passed to the To setter is
     * ignored while the flag is up, and a null id passed to the From setter is applied only while
     * it is up; both setters lower it on exit.
     */
    private boolean fromAddressSetter;
    /**
     * Records that `getRealizationDatesBehaviour` copied planned dates into the realization
     * fields, so it can put the saved values back when the fields become read-only again.
     */
    private boolean datesCopied;
    /**
     * With `_previousDateInitiated`, a snapshot taken after creation or load;
     * `getPreviousCommunicationDate` uses it to report the date the communication had before this
     * editing session.
     */
    private Date _previousDatePlannedStart;
    private Date _previousDateInitiated;
    private Map<Integer, RAOIndicatorCommunication> _RAOIndicators;
    /**
     * Created on first use by `setupActivityModificationRepository` and then reused with new
     * target dates for copy, move and single copy operations.
     */
    private ActivityModification _activityModification;
	/* Nazwa audytowanego użytkownika. */
    private String _auditedUser;
	/* Sformatowana data rozpoczęcia audytowanej komunikacji. */
    private String _auditedVisitInitatedDate;
	/* Konfigurator komunikacji. */
    private CommunicationDefinition _communicationDefinition;
    private CommunicationDefinitionRepository _communicationDefinitionRepository;
    private CommunicationExecutionRepository _communicationExecutionRepository;
	/* powod "nie zrealizowania" komunikacji. */
	/**
	 * Informacja o braku towarów na komunikacji.
	 */
    private CommunicationLack _communicationLack;
    /**
     * Repository.
     */
    private CommunicationRepository _communicationRepository;
	/**
	 * Proxy komunikacji.
	 */
    /**
     * Context proxy.
     */
    private TaskContext _contextProxy;
    /**
     * Default goals added by the last `loadDefaultCommunicationGoals` run, kept so the next run
     * can remove exactly them before adding the set for the new definition or customer.
     */
    private List<CommunicationGoal> _defaultCommunicationGoal;
    private String _directionName;
	/* klasa serwisu GPS. */
    /**
     * Gps support.
     */
    private GpsSupport _gpsSupport;
	/* Flaga oznaczająca start obsługi GPS. */
    private boolean _gpsSupportStarted;
	/*Przechowuje poprzedni status komunikacji*/
    /**
     * Last communication status identifier.
     */
    private Integer _lastCommunicationStatusId;
	/* Kolekcja podpisów należących do niniejszej komunikacji. */
    private List<SignatureCollection> _signatureCollections;
	/* Serwis podpisów. */
    private SignatureService _signatureService;
    /**
     * Display name of the current status, refreshed by `loadStatusName` whenever the status id
     * changes.
     */
    private String _statusName;
    private StatusRepository _statusRepository;
    private StatusWorkflowRepository _statusWorkflowRepository;
    /**
     * Loaded by `loadTaskPriority` from `_taskPriorityId`; null when no priority id is set.
     */
    private TaskPriority _taskPriority;
	/* Log czasu wykonywania aktywności. */
    private UserActivityTimeLog _userCommunicationTimeLog;
    /**
     * Party role of the logged-in user, loaded with the customer in `loadCustomerInfo`;
     * `setAddresses` takes the destination address from it for incoming communications.
     */
    private PartyRole _userPartyRole;
	/** Id komunikacji. */
    /**
     * Communication identifier.
     */
    private int _communicationId;
	/* Id definicji komunikacji. */
    /**
     * Communication definition identifier.
     */
    private Integer _communicationDefinitionId;
    private Integer _communicationContentDefinitionId;
    /**
     * Party role identifier of the communication creator.
     */
    private Integer _creatorPartyRoleId;
    /**
     * Last fallback of `getCommunicationDate` and `getPreviousCommunicationDate` when neither a
     * realization start nor a planned start exists.
     */
    private Date _dateCreated;
    /**
     * Owner of the activity.
     */
    private Integer _ownerPartyRoleId;
	/* Id partnera klienta. */
    /**
     * Customer identifier.
     */
    private Integer _customerPartyRoleId;
    private Integer _customerAgentPartyRoleId;
	/** Id statusu komunikacji. */
    private Integer _communicationStatusId;
    private Integer _taskPriorityId;
	/** Data planowanego rozpoczęcia. */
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
	/** Kierunek komunikacji. */
    /**
     * Direction.
     */
    private Integer _direction;
    /**
     * To address identifier.
     */
    private Integer _toAddressId;
    /**
     * Origin address, editable only for incoming communications according to `getBehaviors`.
     */
    private Integer _fromAddressId;
    private String _subject;
    private String _content;
	/** Opis wyniku komunikacji. */
    private String _outcome;
    private Boolean _isEffective;
    /**
     * With `_dateSystemEnd`, filled by the `setDates` body with the current time, including
     * milliseconds, when the status reaches InProgress or Executed.
     */
    private Date _dateSystemStart;
    private Date _dateSystemEnd;
    /**
     * Grows by the measured time of each finished time log through `updateTotalTimeSpent`;
     * `persist` puts it back to `_databaseTotalTimeSpent` after saving.
     */
    private Integer _totalTimeSpent;
    /**
     * Total time as loaded by the full constructor; it stays null for a communication created with
     * the default constructor.
     */
    private Integer _databaseTotalTimeSpent;
	/* Identyfikator audytowanej komunikacji. */
    /**
     * Audited communication identifier.
     */
    private Integer _auditedCommunicationId;
	/* Identyfikator audytowanego użytkownika. */
    /**
     * Audited user identifier.
     */
    private Integer _auditedUserId;
    private Boolean _allDay;
    /**
     * Planned start as loaded, or as first set on a stored communication; date checks on an
     * approved day compare the new planned start with it.
     */
    private Date _datePlannedStartInitiated;
    /**
     * Planned end as loaded, or as first set on a stored communication; used like
     * `_datePlannedStartInitiated` for the end date.
     */
    private Date _datePlannedEndInitiated;
    private Integer _systemReminderTimeId;
    /**
     * RAO based flag.
     */
    private Integer _isRAOBased;
    /**
     * Id of the used RAO indicator definition.
     */
    private Integer _usedRAOIndicatorDefinitionId;
    /**
     * Activity log created by both constructors; `setCommunicationStatusId` records each new
     * status as its final status.
     */
    private ActivityLog _communicationLog;

    // Builds the join point static parts of the advised methods.
    private static void ajc$preClinit() {
        // One factory bound to this class creates a static part for each advised method,
        // describing it as a public method execution with no parameters that declares
        // `java.lang.Exception` and returns void.
        Factory factory = new Factory("Communication.java", Communication.class);
        ajc$tjp_0 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1142);
        ajc$tjp_1 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "afterLoad", "mobile.touch.domain.entity.communication.Communication", "",
                "", "java.lang.Exception", "void"), 1153);
        ajc$tjp_10 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4330);
        ajc$tjp_11 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setAddresses", "mobile.touch.domain.entity.communication.Communication", "",
                "", "java.lang.Exception", "void"), 4358);
        ajc$tjp_12 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setDates", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4445);
        ajc$tjp_13 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateGoalsByStatus",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4600);
        ajc$tjp_14 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4664);
        ajc$tjp_2 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearCommunicationGoal",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 1341);
        ajc$tjp_3 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearControls", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1350);
        ajc$tjp_4 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1405);
        ajc$tjp_5 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "deleteUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 1420);
        ajc$tjp_6 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "initCommunicationDefinitionRepository",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 3743);
        ajc$tjp_7 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "initializeUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 3749);
        ajc$tjp_8 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "loadCommunicationGoal",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4091);
        ajc$tjp_9 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4184);
    }

    //<editor-fold desc="Around advices methods">
    // Each advice lets the entity operation manager handle the call first and runs the
    // original method body only when the manager did not handle it.
    private static final void afterCreation_aroundBody1$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Around advice for `afterCreation`: `EntityOperationManager.around` receives the entity,
        // its mapping name and the method name, and the base body runs only when that call returns
        // false.
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            // The manager is given the current application object on every call, before it decides
            // whether it handles the method.
            mgr.setApplication(Application.getInstance().getApplication());
            // The method name comes from the enclosing static part, so it is the advised method,
            // here `afterCreation`.
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            // The mapping key is the simple name of the declaring type, the same for every advised
            // method of this class.
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName)) {
                afterCreation_aroundBody0(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            // `rethrow$` throws the original throwable unchanged, so a checked exception from the
            // body reaches the caller without being wrapped.
            throw rethrow$(undeclared$);
        }
    }

    private static final void afterLoad_aroundBody3$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Same dispatch as for `afterCreation`: the stored-date snapshot in the `afterLoad`
            // body is skipped whenever the manager reports that it handled the call.
            if (!mgr.around(entity, entityMapping, methodName)) {
                afterLoad_aroundBody2(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearCommunicationGoal_aroundBody5$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the goal list is left as it is; otherwise the
            // body empties it.
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearCommunicationGoal_aroundBody4(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearControls_aroundBody7$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, none of the status clean-up in the
            // `clearControls` body takes place.
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearControls_aroundBody6(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearSignatures_aroundBody9$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, loaded signature collections are neither cleared
            // nor dropped.
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearSignatures_aroundBody8(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void deleteUserCommunicationTimeLog_aroundBody11$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the time log is neither looked up nor deleted.
            if (!mgr.around(entity, entityMapping, methodName)) {
                deleteUserCommunicationTimeLog_aroundBody10(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void initCommunicationDefinitionRepository_aroundBody13$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, no definition repository is created and
            // `_communicationDefinitionRepository` may stay null.
            if (!mgr.around(entity, entityMapping, methodName)) {
                initCommunicationDefinitionRepository_aroundBody12(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void initializeUserCommunicationTimeLog_aroundBody15$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, `_userCommunicationTimeLog` and
            // `_createUserCommunicationLog` stay as they were.
            if (!mgr.around(entity, entityMapping, methodName)) {
                initializeUserCommunicationTimeLog_aroundBody14(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void loadCommunicationGoal_aroundBody17$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the goal list is not reloaded from the
            // repository.
            if (!mgr.around(entity, entityMapping, methodName)) {
                loadCommunicationGoal_aroundBody16(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void persist_aroundBody19$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, none of the save logic in the `persist` body
            // runs, including deletion of replaced communications and target updates.
            if (!mgr.around(entity, entityMapping, methodName)) {
                persist_aroundBody18(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void remove_aroundBody21$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the time log is not deleted and the entity is not
            // marked Deleted or saved.
            if (!mgr.around(entity, entityMapping, methodName)) {
                remove_aroundBody20(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void setAddresses_aroundBody23$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the addresses derived from customer, user and
            // direction are not assigned.
            if (!mgr.around(entity, entityMapping, methodName)) {
                setAddresses_aroundBody22(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void setDates_aroundBody25$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the system and realization dates for the current
            // status are not filled in.
            if (!mgr.around(entity, entityMapping, methodName)) {
                setDates_aroundBody24(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void updateGoalsByStatus_aroundBody27$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, goals and approval are not adjusted and the
            // status observer is not notified.
            if (!mgr.around(entity, entityMapping, methodName)) {
                updateGoalsByStatus_aroundBody26(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void updateUserCommunicationTimeLog_aroundBody29$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles the call, the time log is not closed and the total time is
            // not increased.
            if (!mgr.around(entity, entityMapping, methodName)) {
                updateUserCommunicationTimeLog_aroundBody28(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    //</editor-fold>

    public Communication() throws Exception
    {
        // A new communication shares the static `_entity` descriptor; the second argument is
        // passed as null.
        super(_entity,null);
        // `initialize` creates the repositories first, so the defaults set by `initializeNew` and
        // the status lookups that follow have them available.
        initialize();
        initializeNew();
        // A null original start marks the communication as never started in storage; `setDates`
        // and `getUIShowTimeChangeDialog` depend on that.
        this._originalDateInitiated = null;
        _canRefreshAttributesBehaviors = false;
    }

    public Communication(Integer communicationId, Integer communicationDefinitionId, Integer communicationContentDefinitionId, Integer creatorPartyRoleId, Date dateCreated, Integer ownerPartyRoleId, Integer customerPartyRoleId, Integer customerAgentPartyRoleId, Integer communicationStatusId, Integer taskPriorityId, Date datePlannedStart, Date datePlannedEnd, Date dateInitiated, Date dateCompleted, Integer direction, Integer toAddressId, Integer fromAddressId, String subject, String content, String outcome, Boolean isEffective, Date dateSystemStart, Date dateSystemEnd, Boolean isApproved, boolean isAdditionalActivity, Integer totalTimeSpent, Integer auditedCommunicationId, Integer auditedUserId, Boolean allDay, Integer systemReminderTimeId, Integer isRAOBased, Integer usedRAOIndicatorDefinitionId) throws Exception {
        super(_entity,null);

        // The state is set to Unchanged before any loading, so the loaders that check for New do
        // not overwrite the subject, status or goals of a stored communication.
        this.setState(EntityState.Unchanged);

        // Creates the date formatter and the repositories that the load calls below need.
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
        // Kept apart from `_dateInitiated` so later edits of the realization start do not change
        // what was read from storage.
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
        // The total time from storage is kept twice: `_totalTimeSpent` grows during the session
        // and `persist` resets it to this copy after saving.
        _databaseTotalTimeSpent = totalTimeSpent;
        _auditedCommunicationId = auditedCommunicationId;
        _auditedUserId = auditedUserId;
        _allDay = allDay;
        // The planned dates as loaded are kept so that moves and edits on an approved day can be
        // checked against the original day.
        this._datePlannedStartInitiated = this._datePlannedStart;
        this._datePlannedEndInitiated = this._datePlannedEnd;
        _systemReminderTimeId = systemReminderTimeId;
        _isRAOBased = isRAOBased;
        _usedRAOIndicatorDefinitionId = usedRAOIndicatorDefinitionId;

        // The log starts with the creator, the current status, the owner in both owner positions,
        // and the communication entity id.
        this._communicationLog = new ActivityLog(this._creatorPartyRoleId, this._communicationStatusId, this._ownerPartyRoleId, this._ownerPartyRoleId, _entity.getId());

        // The definition is loaded first because address loading, status markers and lack
        // behaviours read it; loading also empties the status marker cache.
        loadCommunicationDefinition();
        // Needs the direction and the definition loaded above to choose between the from and to
        // address and the address type.
        loadCommunicationAddress();
        loadDirectionName();
        loadStatusName();
        // Reads status markers, so it has to follow the definition load; it builds the lack reason
        // behaviours for the current status.
        loadCommunicationLack();
        loadTaskPriority();
        // Loads the customer and the current user's party roles, which `setAddresses` and
        // geolocation use later.
        loadCustomerInfo();
        // Loads the stored party role context or creates an empty one tied to this communication.
        loadCommunicationContext();
        // Runs through the advised wrapper, so the entity operation manager can take over goal
        // loading.
        loadCommunicationGoal();
        loadActionContext();
        // Uses the loaded planned range to tell whether the day is already approved, which later
        // limits moving and editing planned dates.
        updateDayApproved();
        _canRefreshAttributesBehaviors = false;
    }

    public static Communication find(int id) throws Exception {
        // The lookup key is the CommunicationId column with the given id; `EntityElementFinder`
        // returns the element for the shared descriptor, cast to this class.
        EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", id);

        return (Communication)EntityElementFinder.find(entityIdentity,_entity);
    }

    /**
     * Resolves the status workflow from the communication definition, then asks for the first
     * status carrying the New marker together with the Default marker value as its parameter.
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

    /**
     * Uses the definition's status workflow to list the markers attached to one status id.
     */
    public static List<StatusMarkerDefinition> getCommunicationStatusMarkerList(int statusId, int communicationDefinitionId) throws Exception
    {
        StatusMarkerRepository repository = new StatusMarkerRepository();
        CommunicationDefinitionRepository communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
        Integer statusWorkfowDefinitionId = communicationDefinitionRepository.getStatusWorkflowDefinitionId(communicationDefinitionId);
        return repository.getStatusMarkerList(statusId, statusWorkfowDefinitionId);
    }

    /**
     * Returns the integer value of application parameter 176, or null when it has no integer
     * value; moving and editing planned dates compare it with -3329 and -3328.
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
        // Goes through `getAddressCollections`, so the collections are loaded before the new one
        // is added.
        this.getAddressCollections().add(addressCollection);
    }

    /**
     * Replaces the content definition id, notifies listeners and marks the entity modified.
     */
    public void addAllCommunicationContentDefinitionId(Integer communicationContentDefinitionId) throws Exception
    {
        _communicationContentDefinitionId = communicationContentDefinitionId;
        onPropertyChange("CommunicationContentDefinitionId", _communicationContentDefinitionId);
        modified();
    }

    /**
     * Clears and refills one list the instance keeps, so the caller's list is not held; `persist`
     * later folds the first entry into this communication and deletes the rest.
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

    /**
     * Appends without any duplicate check and marks the entity modified.
     */
    public void addCommunicationGoal(CommunicationGoal goal) throws Exception
    {
        _communicationGoal.add(goal);
        modified();
    }

    @Override
    public void afterCreation() throws Exception
    {
        // Each advised public method follows the same pattern: a join point for this call, the
        // before advice, the around advice, and the after advice in a finally block so it also
        // runs when the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            afterCreation_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    private static final void afterCreation_aroundBody0(Communication communication, JoinPoint point)
    {
        try
        {
            // The base behaviour runs first; afterwards the realization and planned starts are
            // snapshotted as new `Date` objects built from their time values.
            communication.super$afterCreation();
            if (communication._dateInitiated != null)
                communication._previousDateInitiated = new Date(communication._dateInitiated.getTime());
            if (communication._datePlannedStart != null)
                communication._previousDatePlannedStart = new Date(communication._datePlannedStart.getTime());
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterLoad() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterLoad_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    private static final void afterLoad_aroundBody2(Communication communication, JoinPoint point)
    {
        try
        {
            // After loading, the snapshot shares the loaded `Date` references instead of building
            // new ones.
            communication.super$afterLoad();
            communication._previousDateInitiated = communication._dateInitiated;
            communication._previousDatePlannedStart = communication._datePlannedStart;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
    {
        // Addresses may come from the executor, the customer, parties related to either, or be
        // independent; FeatureParty and any constant not listed leave the result false.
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
        // Signatures may come from the executor, the client or parties related to either;
        // SignatureOriginExecutionLevel and any constant not listed leave the result false.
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
        // The communication's own id is excluded from the overlap check, so a stored communication
        // does not collide with itself.
        List<Integer> skippedActivity = new ArrayList<Integer>();

        if(_communicationId > 0){
            skippedActivity.add(_communicationId);
        }

        ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();

        List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
        boolean result = false;
        // A NotRelized or Deleted status skips the overlap check, since such an activity no longer
        // takes up time in the schedule.
        if(statusMarkers != null && (statusMarkers.contains(StatusMarkerDefinition.NotRelized) || statusMarkers.contains(StatusMarkerDefinition.Deleted))){
            result = true;
        }
        if(!result){
            // Checks whether another activity of the same owner overlaps the planned range; a
            // false result shows the overlap warning and stops further checks.
            result = arm.isNotOverlappedCommunication(this._communicationDefinitionId, this._ownerPartyRoleId, this._datePlannedStart, this._datePlannedEnd, skippedActivity);
        }
        if(!result){
            showErrorMessage(WarningMessage, ActivityOverlapErrorMessage);
        }
        else if(this._communicationPossibleContentDefinitionId == null){
            List<StatusMarkerDefinition> statusMarker = null;
            if(this._lastCommunicationStatusId != null){
                statusMarker = this.getStatusMarker(_lastCommunicationStatusId);
            }
            // starting a task, or completing one that was not in progress before, requires the start check
            if (statusMarkers != null && (statusMarkers.contains(StatusMarkerDefinition.InProgress) ||
                                    ( (statusMarkers.contains(StatusMarkerDefinition.Realized) || statusMarkers.contains(StatusMarkerDefinition.Executed)) &&
                                            ( statusMarker == null || !statusMarker.contains(StatusMarkerDefinition.InProgress)))))
            {
                // Required when the status is InProgress, or when it is Realized or Executed after
                // a status that was not InProgress. Example: moving New to Executed directly
                // checks here, while InProgress to Executed does not.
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
        // Operation id 1 is the same id `makeCopy` uses; the modification helper decides whether a
        // copy into the new range is allowed.
        this.setupActivityModificationRepository(newStartDate, newEndDate);
        _activityModification.setOperationId(1);
        return _activityModification.canBeCopied();
    }

    @Override
    public boolean canBeDeleted() throws Exception {
        return getDeleteEnabled().intValue() == 1;
    }

    @Override
    public boolean canBeMoved(Date newStartDate, Date newEndDate) throws Exception {
        // A communication whose realization has started cannot be moved.
        boolean result = true;
        if(_dateInitiated != null){
            result = false;
        }
        else{
            Integer parameterValue = Communication.getDatePlannedEditParameterValue();
            // Parameter 176 restricts moves only on an approved day: -3329 allows moving within
            // the same calendar day, -3328 blocks moving. Example: with -3329, originally planned
            // at 09:00, a move to 14:00 the same day passes and a move to the next day fails.
            if(parameterValue != null && _dayApproved){
                if(parameterValue.equals(-3329)){
                    Date newDateWithoutTime = DateCalculator.getDateWithoutTime(newStartDate);
                    Date oldDateWithoutTime = DateCalculator.getDateWithoutTime(_datePlannedStartInitiated);
                    result = newDateWithoutTime.equals(oldDateWithoutTime);
                }
                else if(parameterValue.equals(-3328)){
                    result = false;
                }
            }
            if(result){
                // Operation id 2 marks a move for the modification helper, which checks it before
                // the date validations run.
                this.setupActivityModificationRepository(newStartDate, newEndDate);
                this._activityModification.setOperationId(2);
                result = this._activityModification.canBeCopied();
                if(result){
                    PropertyValidation propertyValidation = new PropertyValidation();
                    // Both validations run on one `PropertyValidation`; the new range counts as
                    // valid only when the end check, which replaces the shared result, reports it
                    // correct.
                    propertyValidation = this.validateDatePlannedStart(newStartDate, newEndDate,"DatePlannedStart", propertyValidation, parameterValue);
                    propertyValidation = this.validateDatePlannedEnd(newStartDate, newEndDate,"DatePlannedEnd", propertyValidation, parameterValue);
                    result = propertyValidation.isCorrect();
                }
            }
        }
        return result;
    }


	/* Wywołanie opakowane przez aspekt TouchEntityElementAspect. */
	public void clearCommunicationGoal() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
			clearCommunicationGoal_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_2);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
		}
	}	

	public void clearControls() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
			clearControls_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
		}
	}

	public void determineProductScope(boolean isNew) throws Exception
	{
		// Runs once until `recalculateProductScope` resets the flag, and only when a customer is
		// chosen, because scopes are determined per customer.
		if(!_didCalculatedScopeList && _customerPartyRoleId != null)
		{
			if(_productScopeRepository == null)
			{
				_productScopeRepository = new ProductScopeRepository(null);
			}

			Map<EntityType, List<ProductScope>> scopesMap = _productScopeRepository.determineProductScope(this, isNew);
			// Before the new product scopes are stored, the previously held scopes missing from
			// the new product list are deleted through the repository.
			removeUnnecesseryProductScope(scopesMap.get(EntityType.Product));

			_productScopeList = scopesMap.get(EntityType.Product);
			_didCalculatedScopeList = true;
		}
	}	

	@Override
	public void clearSignatures() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
			clearSignatures_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
		}
	}

	/**
	 * Usuwa log czasu wykonywania aktywności.
	 */
	public void deleteUserCommunicationTimeLog() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
			deleteUserCommunicationTimeLog_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null,
					point, ajc$tjp_5);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
		}
	}	


	/** Zwraca listę zrealizowanych celów komunikacji. */
	public List<Integer> getAccomplishedCommunicationGoalIdCollection()
	{
		// Collects ids of goals marked accomplished, skipping goals already marked Deleted; the
		// result may hold null ids for goals not yet saved.
		List<Integer> result = new ArrayList<>( _communicationGoal.size());

		for(CommunicationGoal communicationGoal : _communicationGoal)
		{
			EntityState entityState = communicationGoal.getState();
			if(communicationGoal.isAccomplished() && entityState != EntityState.Deleted)
			{
				Integer id = communicationGoal.getCommunicationGoalId();
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Id komunikacji.
	 */
	@Override
	public Integer getActivityId()
	{
		return _communicationId;
	}

	/** Kontekst akcji. */
	public ActionContext getActionContext()
	{
		return _actionContext;
	}

	/** Ustawia kontekst akcji. */
	public void setActionContext(ActionContext actionContext)
	{
		_actionContext = actionContext;
	}

	public Date getActivityDate()
	{
		// Drops the time of day by rebuilding the date from year, month and day; with no planned
		// start the same is done for the current moment.
		if(_datePlannedStart != null)
		{
			return new Date(_datePlannedStart.getYear(), _datePlannedStart.getMonth(), _datePlannedStart.getDate());
		}
		Date now = new Date();
		return new Date(now.getYear(), now.getMonth(), now.getDate());
	}

	public Integer getActivityDefinitionEntityId()
	{
		return _activityDefinitionEntityId;
	}
	
	public void setActivityDefinitionEntityId(Long activityDefinitionEntityId)
	{
		// The Long overload narrows to an int and forwards; a null argument fails when it is
		// unboxed.
		setActivityDefinitionEntityId(activityDefinitionEntityId.intValue());
	}
	
	public boolean didGpsSupportStarted()
	{
		return _gpsSupportStarted;
	}

	public String getActivityTypeId()
	{
		// Falls back to the definition-based activity type without storing it, so `_activityType`
		// stays null until it is set explicitly.
		String activityTypeId = getActivityType();
		if(activityTypeId == null)
		{
			activityTypeId = createActivityType();
		}
		return activityTypeId;
	}

	public String getActivityType()
	{
		return _activityType;
	}

	public void setActivityType(String value) throws Exception
	{
		_activityType = value;

		onPropertyChange("ActivityType", _activityType);
		modified();
	}

	public IAppParameterValue getAdditionalActivityAfterModificationParameterValue() throws Exception
	{
		// Application parameter 254 is read on the first call and reused for the life of the
		// instance.
		if(_additionalActivityAfterModificationParameterValue == null)
		{
			_additionalActivityAfterModificationParameterValue = AppParameterValueManager.getInstance()
					.getAppParameterValue(Integer.valueOf(254));
		}
		return _additionalActivityAfterModificationParameterValue;
	}

	@Override
	public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId) throws Exception
	{
		// Returns the first collection whose definition id equals the argument, or null when none
		// matches; the loop stops as soon as one is found.
		AddressCollection result = null;
		List<AddressCollection> addressCollections = getAddressCollections();
		Iterator<AddressCollection> iterator = addressCollections.iterator();

		while(iterator.hasNext() && result == null)
		{
			AddressCollection addressCollection = iterator.next();
			if(addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
			{
				result = addressCollection;
			}
		}

		return result;
	}

	@Override
	public Integer getAddressCollectionClientPartyRoleId()
	{
		return _customerPartyRoleId;
	}

	@Override
	public Integer getAddressCollectionConcernsPartyRoleId()
	{
		// Communications do not name a concerned party for address collections.
		return null;
	}

	@Override
	public Integer getAddressCollectionEntityElementId()
	{
		// Address collections are attached to the possible content definition assignment rather
		// than to the communication definition itself.
		return getCommunicationPossibleContentDefinitionId();
	}

	@Override
	public Integer getAddressCollectionEntityId()
	{
		return EntityType.CommunicationContentAssignment.getValue();
	}

	@Override
	public Integer getAddressCollectionObjectEntityElementId()
	{
		return _communicationId;
	}

	@Override
	public Integer getAddressCollectionObjectEntityId()
	{
		return EntityType.Communication.getValue();
	}

	/** Zwraca kolekcję kolekcji adresów. */
	@Override
	public List<AddressCollection> getAddressCollections() throws Exception
	{
		// Service and collections are created on first use and kept; later calls return the same
		// list, which `addAddressCollection` extends.
		if(_addressService == null)
		{
			_addressService = new AddressCollectionService(this);
		}

		if(_addressCollections == null)
		{
			_addressCollections = _addressService.getAddressCollections();
		}
		return _addressCollections;
	}

	/**
	 * Zwraca kolekcję kolekcji adresów.
	 * 
	 * @param isIncludeRelatedObject	parametr nie jest uwzględniany
	 */
	@Override
	public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
	{
		return getAddressCollections();
	}

	/**
	 * Flaga oznaczająca aktywność przez cały dzień
	 */
	public Boolean getAllDay()
	{
		return _allDay;
	}

	public void setAllDay(Boolean allDay)
	{
		_allDay = allDay;
	}
	
	public Boolean getAllowSystemReminders()
	{
		// Delegates to the loaded definition, so the definition must be present; the matching
		// setter writes into that shared definition object.
		return _communicationDefinition.getAllowSystemReminders();
	}
	
	public void setAllowSystemReminders(Boolean allowSystemReminders)
	{
		_communicationDefinition.setAllowSystemReminders(allowSystemReminders);
	}

	/**
	 * Zwraca identyfikator elementu definicji komunikacji do którego podpięty jest atrybut.
	 */
	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		return _communicationDefinitionId;
	}

	/**
	 * Zwraca identyfikator encji definicji komunikacji.
	 */
	@Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.CommunicationDefinition.getValue();
	}	

	/**
	 * Zwraca identyfikator elementu komunikacji do którego podpinane są wartości parametrów.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _communicationId;
	}

	/**
	 * Zwraca identyfikator encji komunikacji.
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		return getEntity().getId();
	}

	/** Zwraca id audytowanej komunikacji. */
	public Integer getAuditedCommunicationId()
	{
		return _auditedCommunicationId;
	}

	/** Ustawia id audytowanej komunikacji. */
	public void setAuditedCommunicationId(Integer auditedCommunicationId) throws Exception
	{
		_auditedCommunicationId = auditedCommunicationId;

		onPropertyChange("AuditedCommunicationId", _auditedCommunicationId);
		modified();
	}

	/**
	 * Zwraca sformatowaną datę rozpoczęcia audytowanej komunikacji.
	 */
	public String getAuditedInitiatedDate() throws Exception
	{
		if(_auditedCommunicationId != null && _auditedVisitInitatedDate == null)
		{
			_auditedVisitInitatedDate = ValueFormatter.getStringValue(find(_auditedCommunicationId.intValue())
					.getDateInitiated(), "DS");
		}
		return _auditedVisitInitatedDate;
	}

	/** Zwraca nazwę audytowanego użytkownika. */
	public String getAuditedUser() throws Exception
	{
		if(_auditedUserId != null && _auditedUser == null)
		{
			PartyRoleRepository repository = new PartyRoleRepository(null);
			_auditedUser = repository.getPartyRoleName(_auditedUserId);
		}
		return _auditedUser;
	}

	/** Zwraca id audytowanego użytkownika. */
	public Integer getAuditedUserId()
	{
		return _auditedUserId;
	}

	/** Ustawia id audytowanego użytkownika. */
	public void setAuditedUserId(Integer auditedUserId) throws Exception
	{
		_auditedUserId = auditedUserId;

		onPropertyChange("AuditedUserId", _auditedUserId);
		modified();
	}

	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		// Markers are looked up only when a status is set; the behaviour builders then receive
		// null and treat it as a New status.
		List<Behavior> behavior = null;
		List<StatusMarkerDefinition> markers = null;

		if(_communicationStatusId != null)
		{
			markers = getStatusMarker();
		}

		// Each known property name gets its own read-only rule; a name not listed falls through to
		// the base class behaviours.
		if(propertyName.equals("CustomerPartyRoleId"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, true);
		}
		else if(propertyName.equals("TaskPriorityId"))
		{
			behavior = getNewOrAcceptedAndUserCreatorBehavior(markers);
		}
		else if(propertyName.equals("Subject"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, false);
		}
		else if(propertyName.equals("Content"))
		{
			behavior = getNotClosedOrClosedAndChangedUserAuthor(markers);
		}
		else if(propertyName.equals("Outcome"))
		{
			behavior = getExecutedOrNotExecutedBehavior(markers);
		}
		else if(propertyName.equals("Direction"))
		{
			// Direction can be edited only on a bi-directional definition and only under the
			// creator rule; otherwise it is read-only.
			if (getCommunicationDefinition().getIsBiDirectional().intValue() == 1) {
				behavior = getNewAndUserCreatorBehavior(markers, false);
			} else {
				behavior = getReadOnlyBehavior();
			}
		}
		else if(propertyName.equals("ToAddressId"))
		{
			behavior = getNotClosedOrClosedAndChangedUserOwnerAuthor(markers);
		}
		else if(propertyName.equals("FromAddressId"))
		{
			// The origin address matters only for incoming communications; for other directions it
			// is read-only and not required.
			if(_direction.intValue() == CommunicationDirection.Incoming.getValue())
				behavior = getNotClosedOrClosedAndChangedUserOwnerAuthor(markers);
			else
				behavior = getReadOnlyAndNotRequiredBehavior();
		}
		else if(propertyName.equals("DatePlannedStart"))
		{
			// Planned dates combine the owner or creator read-only rule with a Required entry.
			behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
			behavior.addAll(getRequiredBehavior());
		}
		else if(propertyName.equals("DatePlannedEnd"))
		{
			behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
			behavior.addAll(getRequiredBehavior());
		}
		else if(propertyName.equals("Context"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, false);
		}
		else if(propertyName.equals("CommunicationStatusId"))
		{
			// Status is read-only only when the editor was opened from communication execution.
			behavior = getStatusReadOnlyBehavior();
		}
		else if(propertyName.equals("DateInitiated"))
		{
			// Realization start and end share one behaviour that depends on whether the
			// communication is in progress or has just been closed.
			behavior = getRealizationDatesBehaviour();
		}
		else if(propertyName.equals("DateCompleted"))
		{
			behavior = getRealizationDatesBehaviour();
		}
		else if(propertyName.equals("AuditedUserId"))
		{
			behavior = getAuditedUserIdBehaviour(markers);
		}
		else if(propertyName.equals("AuditedCommunicationId"))
		{
			behavior = getAuditedCommunicationIdBehaviour(markers);
		}

		// A null behaviour means the property is not handled here, so the base class answers for
		// it.
		return behavior == null ? super.getBehaviors(propertyName) : new PropertyBehavior(propertyName, behavior);
	}

	public Integer getBigIconId() throws LibraryException
	{
		Integer result = null;

		// Icons come from the definition, so a missing definition raises a translated error
		// instead of returning null.
		if(_communicationDefinition == null)
		{
			Dictionary dictionary = Dictionary.getInstance();
			String message = dictionary.translate("b27bb963-d7b5-49e0-9047-d52eacdd13f6", "Brak definicji komunikacji.",
					ContextType.Error);
			throw new LibraryException(message);
		}
		
		// Direction 0 takes the incoming calendar icon and 1 the regular one; any other value, or
		// null, yields null.
		if(_direction != null && _direction.equals(0))
		{
			result = _communicationDefinition.getIncomingCalendarIconId();
		}
		else if(_direction != null && _direction.equals(1))
		{
			result = _communicationDefinition.getCalendarIconId();
		}

		return result;
	}
	
	public boolean didLoadedBinaryAttributes()
	{
		return _didLoadedBinaryAttributes;
	}
	
	public boolean didLoadedAttributes() 
 	{
 		return _didLoadedAttributes;
 	}
	
	public boolean canChangePlannedDates() throws Exception
	{
		boolean result = true;
		// Uses the same planned-date rule as `getBehaviors`; the loop stops at a ReadOnly
		// behaviour with value true, so planned dates can change only when none is set.
		List<StatusMarkerDefinition> markers = getStatusMarker();
		List<Behavior> behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
		if(behavior != null)
		{
			Iterator<Behavior> iterator = behavior.iterator();

			while(iterator.hasNext() && result)
			{
				Behavior item = iterator.next();

				if(item.getBehaviorType().equals(BehaviorType.ReadOnly))
				{
					if(item.isValue())
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
		}

		return result;
	}
	
	public boolean canFulFillSugestion(EntityState entityState, Boolean isGoalChanged) throws Exception
	{
		boolean result = false;
		// Calendar suggestions apply only to definitions whose address type is a geographic
		// address; for other address types the result is false.
		Integer addressTypeEntityId = _communicationDefinition.getAddressTypeEntityId();

		if( (addressTypeEntityId!=null) &&  (addressTypeEntityId.equals(EntityType.GeographicAddress.getValue())) )
		{
			// A new communication qualifies once it has a planned start and its status is not
			// NotRelized.
			if(entityState.equals(EntityState.New))
			{
				if(_datePlannedStart != null)
				{
					List<StatusMarkerDefinition> markers = getStatusMarker();
					boolean isNotRelized = markers.contains(StatusMarkerDefinition.NotRelized);

					if(!isNotRelized)
					{
						result = true;	
					}					
				}
			}
			else if(entityState.equals(EntityState.Deleted))
			{
				// A deletion always has to be reflected in the suggestions.
				result = true;
			}
			else if(entityState.equals(EntityState.Changed))
			{
				// A null `isGoalChanged` argument means the goal state is computed here from the
				// goal list.
				Boolean isChanged = (isGoalChanged == null) ? isGoalChanged() : isGoalChanged;

				if(_didChangeFulfillConditions || isChanged)
				{
					result = true;
				}			
			}
		}
		return result;
	}

	public boolean executeGeolocalize(Context context, GpsJobComplete gpsJobComplete) throws Exception
	{
		boolean gpsEndTask = false;
		
		// May create the GPS support object first; the job is processed only when that object
		// reports a blocking task.
		executeGeolocalization();
		
		if (_gpsSupport != null
				&& _gpsSupport.existsBlockingTask())
		{
			gpsEndTask = processGpsSupportJob(context, gpsJobComplete);
		}
		
		return gpsEndTask;
	}

	private static final void clearCommunicationGoal_aroundBody4(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		// Removes every goal from the list in memory without marking any of them Deleted.
		ajc$this._communicationGoal.clear();
	}

	private static final void clearControls_aroundBody6(Communication ajc$this, JoinPoint ajc$thisJoinPoint) {
		try {
			// Read once because three of the clean-ups below keep user-entered realization dates
			// when the definition allows manual execution.
			boolean canManuallyModifyExecutionDates = ajc$this._communicationDefinition.manualExecuteEnabled();
			// czyszczenie dat systemowych przy zmianie ze statusu Executed
			if (!StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._closedDateChanged) {
				// Equal system start and end mean both were stamped together on a direct jump to
				// Executed, so the start goes too; a start stamped earlier by InProgress is kept.
				if (ajc$this.getDateSystemStart().equals(ajc$this.getDateSystemEnd())) {
					ajc$this.setDateSystemStart(null);
				}
				// An equal realization start and end come from one Executed pass, so the start is
				// cleared as well unless realization dates are entered manually.
				if (ajc$this.getDateInitiated() != null && ajc$this.getDateInitiated().equals(ajc$this.getDateCompleted()) && !canManuallyModifyExecutionDates) {
					ajc$this.setDateInitiated(null);
				}
				ajc$this.setDateSystemEnd(null);
				if (!canManuallyModifyExecutionDates) {
					ajc$this.setDateCompleted(null);
				}
				// Lowered so the clean-up runs once per departure from Executed, until `setDates`
				// raises the flag again.
				ajc$this._closedDateChanged = false;
			}
			// czyszcze date Start przy zmianie ze statusu InProgress
			if (!StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.InProgress) && !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._inProgressDateChanged) {
				// Runs when the status is neither InProgress nor Executed after InProgress dates
				// were stamped; the manual-execution setting again keeps user-entered realization
				// dates.
				ajc$this.setDateSystemStart(null);
				if (!canManuallyModifyExecutionDates) {
					ajc$this.setDateInitiated(null);
				}
				ajc$this._inProgressDateChanged = false;
			}
			/* Czyszcze powod "nie zrealizowania" komunikacji przy przejsciu ze status marker NotRealized na inny */
			if (ajc$this._communicationLack != null
					&& StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getLastStatusMarker(), StatusMarkerDefinition.NotRelized)
					&& !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.NotRelized)) {
				// Leaving NotRelized for another status drops the reason id and the reason text,
				// so a stale reason is not saved with a status that needs none.
				if (ajc$this._communicationLack.getCommunicationLackReasonId() != null) {
					ajc$this._communicationLack.setCommunicationLackReasonId(null);
				}
				if (ajc$this._communicationLack.getLackReason() != null) {
					ajc$this._communicationLack.setLackReason(null);
				}
			}
			// czyszczenie wyniku przy wyjściu ze statusu Executed
			if (StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getLastStatusMarker(), StatusMarkerDefinition.Executed) && !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._outcome != null) {
				// Leaving Executed clears an entered outcome, since the outcome describes a
				// finished communication.
				ajc$this.setOutcome(null);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private static final void clearSignatures_aroundBody8(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		// Only a loaded signature list is cleared; dropping the reference makes the next
		// `getSignatureCollections` call load it again from the service.
		if (ajc$this._signatureCollections != null) {
			if (ajc$this._signatureService == null) {
				ajc$this._signatureService = new SignatureService(ajc$this);
			}
			ajc$this._signatureService.clearSignatures(ajc$this._signatureCollections);
			ajc$this._signatureCollections = null;
		}
	}

	private static final void deleteUserCommunicationTimeLog_aroundBody10(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		try {
			// When no log is held, the last stored log for this communication is looked up by
			// entity id and communication id; nothing is deleted when none exists.
			if (ajc$this._userCommunicationTimeLog == null) {
				UserActivityTimeLogRepository repository = new UserActivityTimeLogRepository(null);
				Integer userLogId = repository.getLastLogId(_entity.getId(), ajc$this._communicationId);
				if (userLogId != null) {
					ajc$this._userCommunicationTimeLog = UserActivityTimeLog.find(userLogId);
				}
			}
			if (ajc$this._userCommunicationTimeLog != null) {
				ajc$this._userCommunicationTimeLog.delete();
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	public Integer getCalendarIconId()
	{
		Integer result = null;
		
		// Direction 0 is incoming, 1 is outgoing
		if((this._direction != null) && (this._direction.equals(0)))
		{
			// Same icon choice as `getBigIconId`, but without the missing-definition check.
			result = this._communicationDefinition.getIncomingCalendarIconId();
		}
		else if((this._direction != null) && (this._direction.equals(1)))
		{
			result = this._communicationDefinition.getCalendarIconId();
		}
		
		return result;
	}

	public boolean getCalledFromCommunicationEditDialog()
	{
		return this._calledFromCommunicationEditDialog;
	}

	public void setCalledFromCommunicationEditDialog(boolean calledFromCommunicationEditDialog)
	{
		this._calledFromCommunicationEditDialog = calledFromCommunicationEditDialog;
	}

	public boolean getCanRealizeHistoricalVisit()
	{
		// Historical visits can be realized for every communication; the getter does not depend on
		// any field.
		return true;
	}

	public Address getCommunicationAddress() throws Exception
	{
		// Loads the address on first use; it stays null when neither address id matches the
		// direction or the lookup finds no row.
		if (this._partyRoleAddress == null)
		{
			this.loadCommunicationAddress();
		}
		
		return this._partyRoleAddress;
	}

	public Integer getCommunicationAddressId()
	{
		return this._partyRoleAddress == null ? null : this._partyRoleAddress.getId();
	}

	public Integer getCommunicationId()
	{
		return this._communicationId;
	}
	              
	public void setCommunicationId(Integer communicationId) throws Exception
	{
		this._communicationId = communicationId;
		
		// The new id is passed on to the lack record and to the context selection, so both point
		// to the same communication before they are saved.
		if (this._communicationLack != null)
			this._communicationLack.setCommunicationId(this._communicationId);
		
		if (this._contextProxy != null)
		{
			EntityElementSelection entityElementSelection = this._contextProxy.getEntityElementSelection();
			if (entityElementSelection != null)
				entityElementSelection.setEntityElementId(this._communicationId);
		}
		
		this.onPropertyChange("CommunicationId", this._communicationId);
		this.modified();
	}
	
	public CommunicationLack getCommunicationLack() throws Exception
	{
		if (this._communicationLack == null)
		{
			this.loadCommunicationLack();
		}
		
		return this._communicationLack;
	}
	
	public void setCommunicationLack(CommunicationLack communicationLack) throws Exception 
	{
		this._communicationLack = communicationLack;
		this.onPropertyChange("CommunicationLack", this._communicationLack);
		
		this.modified();
	}

	public Date getCommunicationDate()
	{
		// Prefers the realization start, then the planned start, then the creation date.
		return this._dateInitiated != null ? this._dateInitiated : this._datePlannedStart != null ? this._datePlannedStart : this._dateCreated;
	}

	public CommunicationDefinition getCommunicationDefinition()
	{
		return this._communicationDefinition;
	}
	
	public Integer getCommunicationDefinitionId()
	{
		return this._communicationDefinitionId;
	}
	
	public void setCommunicationDefinitionId(Integer communicationDefinitionId) throws Exception
	{
		// Nothing is reloaded when the same id is set again; `Binding.objectsEqual` compares the
		// two ids, null included.
		if(!Binding.objectsEqual(this._communicationDefinitionId, communicationDefinitionId))
		{
			this._communicationDefinitionId = communicationDefinitionId;

			if(communicationDefinitionId != null)
			{
				// The activity type is rebuilt from the new definition id, for example the
				// definition entity digits followed by 12.
				String activityType = this.createActivityType();
				this.setActivityType(activityType);
			}
			
			// Attributes depend on the definition, so lists that were already loaded are reloaded;
			// lists not yet loaded stay unloaded.
			if (this._didLoadedAttributes)
			{
				this.reloadAttributes();
			}
			
			if (this._didLoadedBinaryAttributes)
			{
				this.reloadBinaryAttributes();
			}
			
			// Loading the definition empties the status marker cache and, for a new communication,
			// sets the subject and the first New status.
			this.loadCommunicationDefinition();
			
			// Addresses are derived only when no destination address has been chosen, so a user's
			// pick is kept.
			if (this._toAddressId == null)
			{
				this.setAddresses();
			}
			
			this.loadCommunicationAddress();
	
			// A new communication swaps the previous definition's default goals for those of the
			// new definition.
			this.loadDefaultCommunicationGoals();
			
			// Replays planned dates that `setDates` had deferred while the definition was missing,
			// so realization and system dates get filled now.
			if(this._reloadDates == true)
			{
				this.setDatePlannedStart(this._datePlannedStart);
				this.setDatePlannedEnd(this._datePlannedEnd);
				this._reloadDates = false;
			}
		}
	}

	public List<CommunicationGoal> getCommunicationGoalCollection()
	{
		return this._communicationGoal;
	}

	public List<CommunicationGoal> getCommunicationGoalCollection(boolean isPlanned)
	{
		List<CommunicationGoal> result = new ArrayList<CommunicationGoal>();
		for (CommunicationGoal goal : this._communicationGoal)
		{
			// Keeps goals of the requested kind, planned or additional, leaving out those marked
			// Deleted.
			boolean isState = (goal.getState() != EntityState.Deleted);
			boolean isKind = ((isPlanned == goal.isPlanned()));
			
			if (isKind && isState)
				result.add(goal);
		}
		
		return result;
	}
	
	public List<Integer> getCommunicationGoalIdCollection()
	{
		// Ids of all goals not marked Deleted, in list order; new goals may add null ids.
		List<Integer> result = new ArrayList<Integer>(this._communicationGoal.size());
		EntityState state;
		
		for (CommunicationGoal goal : this._communicationGoal)
		{
			state = goal.getState();
			if(state != EntityState.Deleted)
			{
				Integer goalId = goal.getCommunicationGoalId();
				result.add(goalId);
			}
		}
		
		return result;
	}
	
	public boolean getCommunicationGoalIsMandatory()
	{
		// Parameter 221 is read per definition on the first call: a value other than 0 makes goals
		// mandatory and a missing value makes them optional. Errors are passed to
		// `ExceptionHandler` instead of being thrown.
		if(this._communicationGoalIsMandatory == null)
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			
			try
			{
				IAppParameterValue isCommunicationGoalMandatoryParameter = appParameterValueManager.getAppParameterValue(Integer.valueOf(221), 
				                                                                                                         this._communicationDefinitionId);
				if(isCommunicationGoalMandatoryParameter.hasValue())
				{
					Integer value = isCommunicationGoalMandatoryParameter.getValueAsInt();
					this._communicationGoalIsMandatory = (value.equals(Integer.valueOf(0)) == false);
				}
				else
				{
					this._communicationGoalIsMandatory = false;
				}
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
		
		return this._communicationGoalIsMandatory;
	}
	
	public final Map<Integer, AttributeHTMLValue> getCommunicationHTMLAttributes() throws Exception 
	{
		return this.getHTMLAttributes();
	}
	
	public Integer getCommunicationContentDefinitionId() 
	{
		return this._communicationContentDefinitionId;
	}

	public void setCommunicationContentDefinitionId(Integer communicationContentDefinitionId)
	{
		this._communicationContentDefinitionId = communicationContentDefinitionId;
	}

	public Integer getCommunicationPossibleContentDefinitionId()
	{
		try
		{
			if (this._communicationPossibleContentDefinitionId == null)
			{
				// Resolved once from the definition and content definition ids; on failure the
				// error is handled and null is returned, so the next call tries again.
				this._communicationPossibleContentDefinitionId = this._communicationRepository.getCommunicationPossibleContentDefinitionId(this._communicationDefinitionId,
						this._communicationContentDefinitionId);
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		
		return this._communicationPossibleContentDefinitionId;
	}

	public CommunicationRepository getCommunicationRepository() throws Exception 
	{
		// Created lazily; `initialize` calls this getter so the repository exists before any
		// loading.
		if (this._communicationRepository == null)
		{
			this._communicationRepository = new CommunicationRepository(null);
		}
		
		return this._communicationRepository;
	}

	public Integer getCommunicationStatusId()
	{
		return this._communicationStatusId;
	}

	public void setCommunicationStatusId(Integer communicationStatusId) throws Exception
	{
		// The old id is kept before it is replaced, so only the status from just before this call
		// is remembered. Example: after A to B and then B to C, the previous status is B.
		this._lastCommunicationStatusId = this._communicationStatusId;
		this._communicationStatusId = communicationStatusId;
		
		// Read-only viewing on start depends on whether the previous status carried the Executed
		// marker.
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker(this._lastCommunicationStatusId);
		this._wasReviewOnStart = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		// The activity log records every new status as its final status.
		this._communicationLog.setFinalTaskStatusId(communicationStatusId);
		
		// A status change can add or remove the communication from calendar suggestions, so
		// `canFulFillSugestion` sees it as a relevant change.
		this._didChangeFulfillConditions = true;
		
		this.loadStatusName();
		
		// Goals and approval follow the new status before behaviours are recalculated below.
		this.updateGoalsByStatus();
		
		// Entering InProgress on a definition with content prepares GPS support for the start of
		// the communication.
		if(isInProgress() && isPossibleContentDefinition())
		{
			executeGeolocalization();
		}
		
		// Realization date behaviour depends on the status, and computing it may also copy or
		// restore realization dates.
		PropertyBehavior behaviors = this.getBehaviors("DateInitiated");
		this.onPropertyBehaviorChange(behaviors);
		
		// Pushes the read-only and required rules for the new status to the editor fields and the
		// lack reason.
		validateControlActivity();
		
		this.refreshAttributesBehaviors();
		// `setDates` stamps dates and raises flags for the new status before `clearControls`
		// removes values that the old status left behind.
		this.setDates();
		this.clearControls();
		
		this.modified();
	}
	
	public List<Communication> getCommunicationsToDelete() 
	{
		// Created empty on first use, so callers can add to the list before `persist` consumes it.
		if (this._communicationsToDelete == null)
		{
			this._communicationsToDelete = new ArrayList<Communication>();
		}
		
		return this._communicationsToDelete;
	}

	@Override
	public Integer getConcernsPartyRoleId()
	{
		return null;
	}
	
	public String getContent()
	{
		return this._content;
	}
	
	public void setContent(String content) throws Exception 
	{
		this._content = content;
		this.onPropertyChange("Content", this._content);
		this.modified();
	}

	public List<Object> getContext()
	{
		List<Object> result = null;
		
		// Returns null when there is no context proxy.
		if (this._contextProxy != null) 
		{
			result = this._contextProxy.getPartyRoleContext();
		}
		
		return result;
	}
	
	public void setContext(ArrayList<Object> context) throws Exception 
	{
		// Without a context proxy the call does nothing and the entity is not marked modified.
		if (this._contextProxy != null)
		{
			this._contextProxy.setPartyRoleContext(context);
			this.onPropertyChange("Context", context);
		}
	}
	
	public TaskContext getContextProxy()
	{
		return this._contextProxy;
	}
	
	public void setContextProxy(TaskContext contextProxy) throws Exception 
	{
		this._contextProxy = contextProxy;
		this.onPropertyChange("ContextProxy", this._contextProxy);
		this.modified();
		
		// The proxy is dereferenced here, so passing null fails after it has been stored; the
		// context shares the creator behaviour list.
		this._contextProxy.setPartyRoleContextBehavior(this._newAndUserCreatorBehavior);
	}

	public Integer getCreatorPartyRoleId()
	{
		return this._creatorPartyRoleId;
	}
	
	public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
	{
		this._creatorPartyRoleId = creatorPartyRoleId;
		this.onPropertyChange("CreatorPartyRoleId", this._creatorPartyRoleId);
		
		this.modified();
	}

	public Integer getCustomerPartyRoleId()
	{
		return this._customerPartyRoleId;
	}

	public void setCustomerPartyRoleId(Integer customerPartyRoleId) throws Exception
	{
		this._customerPartyRoleId = customerPartyRoleId;
		
		// The customer is loaded first because `setAddresses` reads the customer and user party
		// roles and the planned end may depend on a customer attribute.
		this.loadCustomerInfo();
		this.refreshAttributesBehaviors();
		// With auto-complete on, the planned end is recomputed from the planned start and the
		// duration for the new customer.
		this.refreshDateEnd();
		this.setAddresses();
		// Default goals can depend on the customer, so they are swapped for a new communication.
		this.loadDefaultCommunicationGoals();

		this.onPropertyChange("CustomerPartyRoleId", this._customerPartyRoleId);
		
		this.modified();
		
		if (this._partyRoleChangeObserver != null) 
		{
			this._partyRoleChangeObserver.changed();
		}
	}
	
	public Integer getCustomerAgentPartyRoleId()
	{
		return this._customerAgentPartyRoleId;
	}
	
	public void setCustomerAgentPartyRoleId(Integer customerAgentPartyRoleId) throws Exception
	{
		this._customerAgentPartyRoleId = customerAgentPartyRoleId;
		this.onPropertyChange("CustomerAgentPartyRoleId", this._customerAgentPartyRoleId);
		
		this.modified();
	}
	
	public String getDateCommunication()
	{
		Date startDate = this.getDateCommunicationStart();
		Date endDate = this.getDateCommunicationEnd();
		StringBuilder result = new StringBuilder();
		
		// The start is shown as date and time; the end adds only its time when it falls on the
		// same day as the start. Example: 09:00 to 10:30 on one day gives the date, 09:00, a dash
		// and 10:30.
		if(startDate != null)
		{
			String date = this._dateFormatter.formatDate(startDate);
			String time = this._dateFormatter.formatTime(startDate);
			result.append(date);
			result.append(" ");
			result.append(time);
		}
		
		if(endDate != null)
		{
			String date = this._dateFormatter.formatDate(endDate);
			String time = this._dateFormatter.formatTime(endDate);
			
			if(startDate == null)
			{
				result.append(date);
				result.append(" ");
				result.append(time);
			}
			else
			{
				result.append(" - ");
				// A different end day is written in full before its time.
				if(dateEquals(startDate, endDate) == false)
				{
					result.append(date);
					result.append(" ");
				}
				
				result.append(time);
			}
		}

		return result.toString();
	}

	public Date getDateCommunicationEnd()
	{
		Date result = null;
		
		// Once realization has started, the realization end is reported even while it is still
		// null.
		if (this._dateInitiated != null)
		{
			result = this._dateCompleted;
		}
		else
		{
			result = this._datePlannedEnd;
		}
		
		return result;
	}

	public Date getDateCommunicationStart()
	{
		Date result = null;
		
		// Once realization has started, the realization start wins over the planned start.
		if (this._dateInitiated != null)
		{
			result = this._dateInitiated;
		}
		else
		{
			result = this._datePlannedStart;
		}
		
		return result;
	}

	public Date getDateCompleted()
	{
		return this._dateCompleted;
	}

	public void setDateCompleted(Date dateComplited) throws Exception
	{
		this._dateCompleted = dateComplited;
		// A realization date change can change calendar suggestions, so it counts as a relevant
		// change.
		this._didChangeFulfillConditions = true;
		this.onPropertyChange("DateCompleted", this._dateCompleted);
		
		this.modified();
	}

	public Date getDateCreated()
	{
		return this._dateCreated;
	}

	public void setDateCreated(Date dateCreated) throws Exception
	{
		this._dateCreated = dateCreated;
		this.onPropertyChange("DateCreated", this._dateCreated);
		
		this.modified();
	}

	public Date getDateInitiated()
	{
		return this._dateInitiated;
	}

	public void setDateInitiated(Date dateInitiated) throws Exception 
	{
		this._dateInitiated = dateInitiated;
		this._didChangeFulfillConditions = true;
		this.onPropertyChange("DateInitiated", this._dateInitiated);
		
		this.modified();
	}

	public Date getDatePlannedEnd()
	{
		return this._datePlannedEnd;
	}

	public void setDatePlannedEnd(Date datePlannedEnd) throws Exception 
	{
		// Moving a stored communication's end to another day drops the RAO references, as they
		// belong to the old day.
		this.clearRAOReferences(this._datePlannedEnd, datePlannedEnd);
		this._datePlannedEnd = datePlannedEnd;
		this.onPropertyChange("DatePlannedEnd", this._datePlannedEnd);
		
		// System and realization dates for the current status are filled in again after the
		// planned end changes.
		this.setDates();
		this.modifyRealizationEndDate();
		this.setTruePlannedDateModified();
		
		// With both planned dates known, the additional activity flag is recomputed, and for a new
		// communication the day approval is refreshed as well.
		if(this._datePlannedEnd != null && this._datePlannedStart != null)
		{
			this.evaluateAdditionalActivity();
			if(this.getState() == EntityState.New)
			{
				this.updateDayApproved();
			}
		}

		// A stored communication without an original planned end takes the first end set on it.
		if(this.getState() != EntityState.New && this._datePlannedEndInitiated == null)
		{
			this._datePlannedEndInitiated = this._datePlannedEnd;
		}
		
		this.modified();
	}

	public Date getDatePlannedEndInitiated()
	{
		return this._datePlannedEndInitiated;
	}
	
	public Date getDatePlannedStart()
	{
		return this._datePlannedStart;
	}

	public void setDatePlannedStart(Date datePlannedStart) throws Exception
	{
		// When neither planned date is set, the end is first set to start plus the configured
		// duration in minutes. Example: start 09:00 with 30 minutes gives an end of 09:30; the end
		// setter runs while the start is still null.
		if(this._datePlannedStart == null && this._datePlannedEnd == null)
		{
			Calendar end = new GregorianCalendar();
			end.setTime(datePlannedStart);
			end.add(Calendar.MINUTE, this.calculateDatePlannedEnd());
			this.setDatePlannedEnd(new Date(end.getTime()));
		}
		
		// RAO references are dropped when a stored communication is moved to another day.
		this.clearRAOReferences(this._datePlannedStart, datePlannedStart);
		this._datePlannedStart = datePlannedStart;
		this.onPropertyChange("DatePlannedStart", this._datePlannedStart);
		this._didChangeFulfillConditions = true;
		
		this.setDates();
		this.modifyRealizationStartDate();
		this.setTruePlannedDateModified();
		
		// A stored communication without an original planned start takes the first start set on
		// it.
		if (this.getState() != EntityState.New && this._datePlannedStartInitiated == null)
		{
			this._datePlannedStartInitiated = this._datePlannedStart;
		}
		
		// Approval and the additional activity check need both dates and a loaded definition,
		// since `evaluateAdditionalActivity` may pick the first New status from the definition.
		if(this._datePlannedEnd != null && this._datePlannedStart != null && this._communicationDefinition != null)
		{
			if(this.getState() == EntityState.New)
			{
				this.updateDayApproved();
			}
			
			this.evaluateAdditionalActivity();
		}

		this.modified();
	}

	public Date getDatePlannedStartInitiated()
	{
		return this._datePlannedStartInitiated;
	}
	
	public Date getDateSystemEnd()
	{
		return this._dateSystemEnd;
	}

	public void setDateSystemEnd(Date dateSystemEnd) throws Exception 
	{
		this._dateSystemEnd = dateSystemEnd;
		this.onPropertyChange("DateSystemEnd", this._dateSystemEnd);
		
		this.modified();
	}

	public Date getDateSystemStart()
	{
		return this._dateSystemStart;
	}

	public void setDateSystemStart(Date dateSystemStart) throws Exception 
	{
		this._dateSystemStart = dateSystemStart;
		this.onPropertyChange("DateSystemStart", this._dateSystemStart);
		
		this.modified();
	}

	public boolean getDayApproved()
	{
		return this._dayApproved;
	}
	
	public Integer getDefaultSystemReminderTimeId()
	{
		return this._communicationDefinition.getDefaultSystemReminderTimeId();
	}
	
	public void setDefaultSystemReminderTimeId(Integer defaultSystemReminderTimeId)
	{
		this._communicationDefinition.setDefaultSystemReminderTimeId(defaultSystemReminderTimeId);
	}
	
	@Override
	public Integer getDefinitionId() 
	{
		return this._communicationDefinitionId;
	}
	
	public Integer getDeleteEnabled() throws Exception
	{
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
		// Deletion is allowed only for the creator and only in a status carrying the CanDelete
		// marker; the result is 1 or 0 for binding.
		Boolean result = this.isUserAutor() && StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.CanDelete);
		return result == false ? 0 : 1;
	}
	
	public Integer getDirection()
	{
		return this._direction;
	}

	public void setDirection(Integer direction) throws Exception 
	{
		this._direction = direction;
		
		// Reset addresses
		this.setToAddressId(null);
		// With the destination cleared, `setAddresses` then assigns addresses from the customer
		// and user for the new direction.
		this.setFromAddressId(null);		
		this.setAddresses();

		// The direction label and the displayed address are refreshed for the new direction before
		// listeners are told.
		this.loadDirectionName();
		this.loadCommunicationAddress();
		
		this.onPropertyChange("Direction", this._direction);
		
		// Direction changes which origin address rule applies, so all field behaviours are pushed
		// again.
		this.validateControlActivity();
		this.modified();
	}

	public String getDirectionName()
	{
		return this._directionName;
	}
	
	public boolean getDisableRealization()
	{
		return this.isDisableRealization();
	}
	
	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
	{
		IDynamicField value = null;
		
		// The attribute maps are searched in a fixed order and the first map containing the id
		// supplies the field; null means no map has it.
		if (getSimpleAttributes().containsKey(attributeId))
		{
			value = this._simpleAttributes.get(attributeId);
		}
		else if (getManyOfManyAttributes().containsKey(attributeId))	
		{
			value = this._manyOfManyAttributes.get(attributeId);
		}
		else if (getOneOfManyAttributes().containsKey(attributeId))
		{
			value = this._oneOfManyAttributes.get(attributeId);
		}
		else if (getBinaryAttributes().containsKey(attributeId))
		{
			value = this._binaryAttributes.get(attributeId);
		}
		else if (getBinaryCollectionAttributes().containsKey(attributeId))
		{
			value = this._binaryCollectionAttributes.get(attributeId);
		}
		
		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception 
	{
		// The field found is cast to `AttributeValue`; a missing field gives a null value.
		AttributeValue value = (AttributeValue) this.getDynamicField(attributeId);
		Object result = null;
		
		if (value != null)
		{
			result = value.getValue();
		}
		
		return result;
	}
	
	public Integer getEditEnabled() throws Exception
	{
		boolean result = true;
		// Editing is allowed unless the definition names a modification rule set that evaluates to
		// false for this communication.
		Integer rule = this._communicationDefinition.getModificationRuleSetId();
		if(rule != null)
		{
		    RulesManager rulesManager = RulesManager.getInstance();
		    result = rulesManager.calculateFromRule(rule, true, this);
		    
		}
		
		return result == false ? 0 : 1;
	}
	
	@Override
	public Date getEndDate()
	{
		// The realization end counts only when both realization dates are set; otherwise the
		// planned end is used.
		return this.getDateInitiated() != null && this.getDateCompleted() != null ? this.getDateCompleted() : this.getDatePlannedEnd();
	}
	
	public int getExecutionAvailable() throws Exception
	{
		return this.isExecutionAvailable() ? 1 : 0;
	}
	
	public boolean getExecutionAvailableForAppParameterValue() throws Exception 
	{
		return this.isExecutionAvailableForAppParameterValue();
	}
	
	public String getExecutionButtonText() throws Exception 
	{
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
		// The button opens a read-only view once the status carries the Executed marker and starts
		// execution otherwise.
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		
		return isExecuted ? Review : BeginExecution;
	}
	
	public Integer getFromAddressId() 
	{
		return this._fromAddressId;
	}
	
	public void setFromAddressId(Integer fromAddressId) throws Exception
	{
		// A null id is applied only while `fromAddressSetter` is already up; otherwise null is
		// ignored. A non-null id is always applied and the address reloaded.
		if (fromAddressId != null || this.fromAddressSetter == true)
		{
			this.fromAddressSetter = true;
			this._fromAddressId = fromAddressId;
			this.loadCommunicationAddress();
			this.onPropertyChange("FromAddressId", this._fromAddressId);
			
			this.modified();
		}
		// Lowered on every exit, so the null-accepting window lasts for one call only.
		this.fromAddressSetter = false;
	}

	public GpsSupport getGpsSupport() 
	{
		return this._gpsSupport;
	}
	
	public void setGpsSupport(GpsSupport gpsSupport) 
	{
		this._gpsSupport = gpsSupport;
	}

	public boolean getHasContext()
	{
		List<Object> context = this.getContext();
		// True only when a context proxy exists and its party role context has at least one entry.
		return (context != null) && (context.isEmpty() == false);
	}
	
	public boolean getIsAdditionalActivity()
	{
		return this._isAdditionalActivity;
	}

	public void setIsAdditionalActivity(boolean isAdditionalActivity)
	{
		this._isAdditionalActivity = isAdditionalActivity;
	}	

	//<editor-fold desc="Fields">

	private PartyRelationshipRepository _partyRelationshipRepository;
	//</editor-fold>
	
	//<editor-fold desc="Getters & Setters">
	public boolean getIsAllManadatoryAttributesSet() throws Exception
	{
		boolean result = true;

		Map<Integer, AttributeValue> attributes = new HashMap<Integer, AttributeValue>();

		// Attributes and binary attributes are loaded first so the maps merged below are filled; a
		// later map replaces an earlier one for the same attribute id.
		loadAttributes();
		loadBinaryAttributes();

		attributes.putAll(this._simpleAttributes);
		attributes.putAll(this._oneOfManyAttributes);
		attributes.putAll(this._manyOfManyAttributes);
		attributes.putAll(this._binaryAttributes);
		attributes.putAll(this._binaryCollectionAttributes);

		if (!attributes.isEmpty())
		{
			// Each rule set is evaluated at most once per call, since several attributes can share
			// one required rule.
			Map<RuleSet, Boolean> ruleSetCheckCache = new HashMap<RuleSet, Boolean>();

			Collection<AttributeValue> collection = attributes.values();

			Iterator<AttributeValue> iterator = collection.iterator();

			// Stops at the first required attribute without a value. Example: a rule that
			// evaluates true for attribute 5 whose value is null makes the result false, and the
			// remaining attributes are not checked.
			while (result && iterator.hasNext())
			{
				AttributeValue attributeValue = iterator.next();

				Integer requiredRuleId = attributeValue.getRequiredRuleId();

				boolean isRequired = false;

				// An attribute with no rule, or rule id 0, never counts as required.
				if (requiredRuleId != null && requiredRuleId != 0)
				{
					RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(requiredRuleId);

					if (logicRuleSet != null)
					{
						if (ruleSetCheckCache.containsKey(logicRuleSet))
						{
							isRequired = ruleSetCheckCache.get(logicRuleSet);
						}
						else
						{
							isRequired = logicRuleSet.evaluate(this);

							ruleSetCheckCache.put(logicRuleSet, isRequired);
						}
					}
				}

				if (isRequired)
				{
					if (attributeValue.getValue() != null)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	public Integer getIsRAOBased()
	{
		return _isRAOBased;
	}
	public void setIsRAOBased(Integer isRAOBased) throws Exception
	{
		this._isRAOBased = isRAOBased;
		this.onPropertyChange("IsRAOBased", _isRAOBased);
		modified();
	}

	public int getIsReview() throws Exception
	{
		int result = 0;

		// Returns 1 only when the previous status was Executed and the current status also counts
		// as read-only viewing.
		if (_wasReviewOnStart && this.isReview())
		{
			result = 1;
		}

		return result;
	}

	public List<StatusMarkerDefinition> getLastStatusMarker() throws Exception
	{
		// Uses the same lazily filled marker map as `getStatusMarker`; null when no status change
		// has been recorded.
		if (this._statusMarkerMap.isEmpty())
		{
			this.loadStatusMarkerMap();
		}

		List<StatusMarkerDefinition> statusMarkerDefinition = null;

		if (this._lastCommunicationStatusId != null)
		{
			statusMarkerDefinition = this._statusMarkerMap.get(this._lastCommunicationStatusId);
		}

		return statusMarkerDefinition;
	}

	@Override
	public Integer getObjectEntityElementId()
	{
		return this._communicationId;
	}

	@Override
	public Integer getObjectEntityId()
	{
		return Communication._entity.getId();
	}
	
	public String getOutcome()
	{
		return _outcome;
	}
	public void setOutcome(String outcome) throws Exception
	{
		this._outcome = outcome;
		this.onPropertyChange("Outcome", _outcome);
		modified();
	}

	public Integer getOwnerPartyRoleId()
	{
		return _ownerPartyRoleId;
	}
	public void setOwnerPartyRoleId(Integer ownerPartyRoleId) throws Exception
	{
		this._ownerPartyRoleId = ownerPartyRoleId;
		this.onPropertyChange("OwnerPartyRoleId", _ownerPartyRoleId);
		modified();
	}

	public PartyRelationshipRepository getPartyRelationshipRepository() throws Exception
	{
		if (this._partyRelationshipRepository == null)
		{
			this._partyRelationshipRepository = new PartyRelationshipRepository(null);
		}

		return this._partyRelationshipRepository;
	}

	public PartyRole getPartyRole()
	{
		return this._partyRole;
	}

	public String getPartyRoleName()
	{
		String partyRoleName = null;

		if (this._partyRole != null)
		{
			partyRoleName = this._partyRole.getNameText();
		}

		return partyRoleName;
	}
	
	public String getPartyRoleTypeName() throws Exception
	{
		String partyRoleTypeName = null;
		
		if (this._partyRole != null)
		{
			PartyRoleType roleType = this._partyRole.getPartyRoleType();

			if (roleType != null)
			{
				partyRoleTypeName = roleType.getName();
			}
		}

		return partyRoleTypeName;
	}

	public String getPlannedTimeInterval()
	{
		String text = null;

		if (_datePlannedStart != null && _datePlannedEnd != null)
		{
			// Time between planned end and start in milliseconds, formatted as hours. Example:
			// 09:00 to 10:30 gives 5,400,000 ms.
			long start = _datePlannedStart.getTime();
			long end = _datePlannedEnd.getTime();

			text = DateCalculator.milisecondsToDisplayHour(end - start, false);
		}

		return text;
	}

	public boolean getPossibleContentDefinition() throws Exception
	{
		return this.isPossibleContentDefinition();
	}

	public Date getPreviousCommunicationDate()
	{
		// Prefers the realization start snapshot, then the planned start snapshot, then the
		// creation date.
		return _previousDateInitiated != null ? _previousDateInitiated : (_previousDatePlannedStart != null ? _previousDatePlannedStart : _dateCreated);
	}

	public boolean getPreviousUnfinishedCommunication() throws Exception
	{
		return this.isPreviousUnfinishedCommunication();
	}

	public Integer getPreviousUnfinishedCommunicationActivityEntityId()
	{
		return _previousUnfinishedCommunicationActivityEntityId;
	}
	public void setPreviousUnfinishedCommunicationActivityEntityId(Integer previousUnfinishedCommunicationActivityEntityId)
	{
		this._previousUnfinishedCommunicationActivityEntityId = previousUnfinishedCommunicationActivityEntityId;
	}

	public String getPreviousUnfinishedCommunicationActivityType()
	{
		return _previousUnfinishedCommunicationActivityType;
	}
	public void setPreviousUnfinishedCommunicationActivityType(String previousUnfinishedCommunicationActivityType)
	{
		this._previousUnfinishedCommunicationActivityType = previousUnfinishedCommunicationActivityType;
	}
	
	public Integer getPreviousUnfinishedCommunicationDefinitionId()
	{
		return _previousUnfinishedCommunicationDefinitionId;
	}
	public void setPreviousUnfinishedCommunicationDefinitionId(Integer previousUnfinishedCommunicationDefinitionId)
	{
		this._previousUnfinishedCommunicationDefinitionId = previousUnfinishedCommunicationDefinitionId;
	}
	
	public Integer getPreviousUnfinishedCommunicationId()
	{
		return _previousUnfinishedCommunicationId;
	}
	public void setPreviousUnfinishedCommunicationId(Integer previousUnfinishedCommunicationId)
	{
		this._previousUnfinishedCommunicationId = previousUnfinishedCommunicationId;
	}

	public List<ProductScope> getProductScopeList()
	{
		return _productScopeList;
	}
	
	public Map<Integer, RAOIndicatorCommunication> getRAOIndicators()
	{
		return this._RAOIndicators;
	}
	public void setRAOIndicators(Map<Integer, RAOIndicatorCommunication> RAOIndicators)
	{
		this._RAOIndicators = RAOIndicators;
	}

	public String getRealizedTimeInterval()
	{
		String text = null;

		// Needs both realization dates; the millisecond difference is narrowed to an int before
		// formatting, which holds intervals up to about 24.8 days.
		if (_dateInitiated != null && _dateCompleted != null)
		{
			long start = _dateInitiated.getTime();
			long end = _dateCompleted.getTime();

			int interval = (int)(end - start);

			text = DateCalculator.milisecondsToDisplayHour(interval, false);
		}

		return text;
	}

	@Override
	public Integer getSignatureClientPartyRoleId()
	{
		return this._customerPartyRoleId;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		// The signature service and collections are created on first use; `clearSignatures` drops
		// the collections so the next call loads them again.
		if (this._signatureService == null)
		{
			this._signatureService = new SignatureService(this);
		}
		
		if (this._signatureCollections == null)
		{
			this._signatureCollections = this._signatureService.getSignaturesCollections();
		}

		return this._signatureCollections;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
	{
		return this.getSignatureCollections();
	}

	@Override
	public Integer getSignatureEntityElementId()
	{
		// Signatures hang on the possible content definition assignment, the same element used for
		// address collections.
		return this.getCommunicationPossibleContentDefinitionId();
	}

	@Override
	public Integer getSignatureEntityId()
	{
		return EntityType.CommunicationContentAssignment.getValue();
	}

	public Integer getSmallIconId() throws LibraryException
	{
		Integer result = null;

		// Same direction rule as the calendar icons: 0 takes the incoming small icon and 1 the
		// regular one, and a missing definition raises an error.
		if (this._communicationDefinition == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("b27bb963-d7b5-49e0-9047-d52eacdd13f6", "Brak definicji komunikacji.", ContextType.Error));
		}
		else if (this._direction != null && this._direction == 0)
		{
			result = this._communicationDefinition.getIncomingSmallIconId();
		}
		else if (this._direction != null && this._direction == 1)
		{
			result = this._communicationDefinition.getSmallIconId();
		}

		return result;
	}

	@Override
	public Date getStartDate()
	{
		// Realization dates are used only as a complete pair; otherwise the planned start is
		// shown.
		return _dateInitiated != null && _dateCompleted != null ? _dateInitiated : _datePlannedStart;
	}

	public List<StatusMarkerDefinition> getStatusMarker() throws Exception
	{
		return this.getStatusMarker(this._communicationStatusId);
	}
	public List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
	{
		// The marker map is filled on first use; a null status id, or one missing from the
		// workflow, gives null instead of an empty list.
		if (this._statusMarkerMap.isEmpty())
		{
			this.loadStatusMarkerMap();
		}

		List<StatusMarkerDefinition> statusMarkerDefinition = null;

		if (statusId != null)
		{
			statusMarkerDefinition = this._statusMarkerMap.get(statusId);
		}

		return statusMarkerDefinition;
	}

	public String getStatusName()
	{
		return this._statusName;
	}

	public StatusRepository getStatusRepository() throws Exception
	{
		if (this._statusRepository == null)
		{
			this._statusRepository = new StatusRepository();
		}

		return this._statusRepository;
	}

	public StatusWorkflowRepository getStatusWorkflowRepository() throws Exception
	{
		if (this._statusWorkflowRepository == null)
		{
			this._statusWorkflowRepository = new StatusWorkflowRepository();
		}

		return this._statusWorkflowRepository;
	}

	public String getSubject()
	{
		return _subject;
	}
	public void setSubject(String subject) throws Exception
	{
		this._subject = subject;
		this.onPropertyChange("Subject", _subject);
		modified();
	}

	public Integer getSystemReminderTimeId()
	{
		return _systemReminderTimeId;
	}
	public void setSystemReminderTimeId(Integer systemReminderTimeId)
	{
		this._systemReminderTimeId = systemReminderTimeId;
	}

	public TargetProfileRepository getTargetProfileRepository() throws Exception
	{
		if (this._targetProfileRepository == null)
		{
			this._targetProfileRepository = new TargetProfileRepository();
		}

		return this._targetProfileRepository;
	}

	public TargetRepository getTargetRepository() throws Exception
	{
		if (this._targetRepository == null)
		{
			this._targetRepository = new TargetRepository(null);
		}

		return this._targetRepository;
	}

	public TargetTemplateRepository getTargetTemplateRepository() throws Exception
	{
		if (this._targetTemplateRepository == null)
		{
			this._targetTemplateRepository = new TargetTemplateRepository(null);
		}

		return this._targetTemplateRepository;
	}

	public ActivityLog getTaskLog()
	{
		return this._communicationLog;
	}

	public TaskPriority getTaskPriority()
	{
		return this._taskPriority;
	}
	public Integer getTaskPriorityId()
	{
		return this._taskPriorityId;
	}
	public void setTaskPriorityId(Integer taskPriorityId) throws Exception
	{
		// The priority object is reloaded so `getTaskPriority` matches the new id before listeners
		// are told.
		this._taskPriorityId = taskPriorityId;

		this.loadTaskPriority();
		this.refreshAttributesBehaviors();

		this.onPropertyChange("TaskPriorityId", _taskPriorityId);

		modified();
	}

	public Integer getToAddressId()
	{
		return this._toAddressId;
	}
	public void setToAddressId(Integer toAddressId) throws Exception
	{
		// A null address set again while this setter is still running is ignored
		if (!(toAddressId == null && fromAddressSetter))
		{
			// A non-null id, or null while the flag is down, is stored; the flag is raised while
			// the address is reloaded and listeners are notified.
			fromAddressSetter = true;

			this._toAddressId = toAddressId;

			this.loadCommunicationAddress();

			this.onPropertyChange("ToAddressId", _toAddressId);

			modified();
		}
		// Cleared on every exit, whichever branch was taken.
		fromAddressSetter = false;
	}

	public Integer getTotalTimeSpent()
	{
		return _totalTimeSpent;
	}

	@Override
	public int getTypeEntityId()
	{
		return Communication._entity.getId();
	}

	public boolean getUIAuditedCommunicationAvailable() throws Exception
	{
		boolean result = true;

		if (this._auditedCommunicationId != null)
		{
			// A referenced audited communication is asked about availability; with none referenced
			// the answer is true.
			result = this._communicationRepository.isAuditedCommunicationAvailable(this._auditedCommunicationId);
		}

		return result;
	}

	public boolean getUICanModifyGoalOutsideCommunicationExecution() throws Exception
	{
		boolean result = true;

		// Parameter 270 is read once per instance for this definition: value 1 or a missing value
		// allows editing goals outside execution, and any other value forbids it.
		if (this._canModifyGoalOutsideCommunicationExecution == null)
		{
			IAppParameterValue parameterValue =
					AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(270), this._communicationDefinitionId);

			if (parameterValue != null && parameterValue.hasValue())
			{
				if (parameterValue.getValueAsInt().intValue() == 1)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}

			this._canModifyGoalOutsideCommunicationExecution = result;
		}
		else
		{
			result = this._canModifyGoalOutsideCommunicationExecution;
		}

		return result;
	}

	public String getUICarEventButtonText() throws Exception
	{
		// A closed previous car event means the day has to be started; otherwise the previous day
		// has to be closed first.
		boolean previousEventClosed = this.isPreviousCarEventClosed();

		return previousEventClosed ? StartDayButtonText : CloseDayButtonText;
	}

	public String getUICarEventHeaderText() throws Exception
	{
		boolean previousEventClosed = this.isPreviousCarEventClosed();

		return previousEventClosed ? StartDayMessage : CloseDayMessage;
	}

	public String getUICommunicationExecutionLacksText() throws Exception
	{
		StringBuilder builder = new StringBuilder(UnrealizedTasks);

		// Builds a label such as the translated unrealized-tasks text, a colon and 3, with 0 for a
		// communication not yet saved.
		int count = this.getCommunicationExecutionLacksCount();

		builder.append(": ");
		builder.append(count);

		return builder.toString();
	}

	public boolean getUICommunicationInProgress()
	{
		return CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
	}

	public boolean getUICurrentUser()
	{
		// Compares the logged user id with the owner id; a null owner fails when it is unboxed.
		return ApplicationContext.getInstance().getApplicationInfo().getUserId() == this._ownerPartyRoleId.intValue();
	}

	public boolean getUIDayShouldBeStart() throws Exception
	{
		boolean result = false;

		boolean isForceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
		boolean isGeographicAddress = this.isGeographicAddress();

		// Historical visits never require starting the day; otherwise the day must be started only
		// when forced day begin and end applies to a geographic-address definition and the
		// communication is not in progress.
		if (this.isHistoricalVisit())
		{
			result = false;
		}
		else if (isForceBeginningAndEndOfTheDayEnabled && isGeographicAddress)
		{
			if (!this.isInProgress())
			{
				if (this._carEventTypeListRepository == null)
				{
					this._carEventTypeListRepository = new CarEventTypeListRepository(null);
				}

				if (this._carEventTypeListRepository.isDayStarted())
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}

		return result;
	}

	public int getUIDisplayCarEvent() throws Exception
	{
		boolean result;

		if (this._carEventTypeListRepository == null)
		{
			this._carEventTypeListRepository = new CarEventTypeListRepository(null);
		}

		boolean dayStarted = this._carEventTypeListRepository.isDayStarted();
		boolean possibleContentDefinition = this.isPossibleContentDefinition();
		boolean isGeographicAddress = this.isGeographicAddress();
		boolean forceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
		boolean validStatusForExecution = this.isValidStatusForExecution();
		boolean isSimultaneousCommunications = this.isSimultaneousCommunicationExecutionEnabled();

		// The car event prompt is shown only when execution could start, day start is forced, the
		// day is not started, content exists, the address is geographic, the communication is not
		// in progress, and it is not held back by an unfinished previous communication.
		if (validStatusForExecution && forceBeginningAndEndOfTheDayEnabled
				&& !dayStarted && possibleContentDefinition
				&& isGeographicAddress && !this.isInProgress()
				&& !(this.isPreviousUnfinishedCommunication() && isSimultaneousCommunications))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result ? 1 : 0;
	}

	public Integer getUIDisplayCommunicationRestriction() throws Exception
	{
		boolean result = false;

		// A Lock reminder hides the restriction message, since the lock itself already blocks
		// execution.
		ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(null);

		if (reminderMethod != null && reminderMethod.equals(ReminderMethod.Lock))
		{
			result = true;
		}

		return (getDisplayCommunicationRestriction().intValue() == 1 && !result ? 1 : 0);
	}

	public int getUIHasAuditedCommunicationAvailable() throws Exception
	{
		int result = 1;

		// Only audit visits with an audited user but no audited communication are checked; 0 means
		// no communication of that user can be audited for this customer.
		if (this._communicationDefinition.getActivityStereotypeId() == ActivityStereotype.AuditVisit)
		{
			if (this._auditedUserId != null && this._auditedCommunicationId == null)
			{
				if (this._communicationExecutionRepository == null)
				{
					this._communicationExecutionRepository = new CommunicationExecutionRepository(null);
				}

				Integer auditCommunicationId = this._communicationExecutionRepository.getAuditCommunicationId(this._communicationDefinitionId, this._auditedUserId, this._customerPartyRoleId);

				if (auditCommunicationId == null)
				{
					result = 0;
				}
				else
				{
					result = 1;
				}
			}
		}

		return result;
	}

	public Integer getUIHasCommunicationExecutionLacksInReview() throws Exception
	{
		int count = this.getCommunicationExecutionLacksCount();

		int isReview = this.getIsReview();

		// 1 only when the communication has stored lacks and is opened in the read-only view after
		// execution.
		return count > 0 && isReview == 1 ? 1 : 0;
	}

	public boolean getUIMultipleExecution() throws Exception
	{
		return this.checkMultipleExecution();
	}

	public String getUIReplicationReminderHeaderText()
	{
		String result = null;

		ReminderManager reminderManager = ReminderManager.getInstance();

		ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

		if (reminderMethod != null)
		{
			// Other methods give no header.
			switch (reminderMethod)
			{
				// Reminder suggests replication and Lock requires it; other methods give null.
				case Reminder:
					result = ReminderManager.ReplicationIsSuggested;
					break;
				case Lock:
					result = ReminderManager.ReplicationIsRequired;
					break;
				default:
					break;
			}
		}

		return result;
	}

	public boolean getUIReview() throws Exception
	{
		return this.isReview();
	}

	public boolean getUIShouldShowRemainder() throws Exception
	{
		boolean result;

		ReminderManager reminderManager = ReminderManager.getInstance();

		ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

		// Without a Lock reminder the reminder is shown; under Lock it is shown only while the
		// communication is in progress.
		if (reminderMethod == null || reminderMethod != ReminderMethod.Lock)
		{
			result = true;
		}
		else
		{
			result = this.isInProgress();
		}

		return result;
	}

	@Override
	public Integer getUIShowAddressCollectionControl()
	{
		boolean show = false;

		try
		{
			// Errors are handled by `ExceptionHandler` and leave the control hidden.
			show = this.hasAnyAddressesToShow();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		return show ? 1 : 0;
	}

	public Integer getUIShowAuditCommunicationControls()
	{
		return this.isAuditVisit() ? 1 : 0;
	}

	public Integer getUIShowAuditedCommunications()
	{
		return 0;
	}
	//</editor-fold>

	
	/**
	 * Zwraca obecnie uzywana definicje oceny komunikacji.
	 */
	public Integer getUsedRAOIndicatorDefinitionId() 
	{
		return _usedRAOIndicatorDefinitionId;
	}

	public void setUsedRAOIndicatorDefinitionId(Integer usedRAOIndicatorDefinitionId) throws Exception 
	{
		_usedRAOIndicatorDefinitionId = usedRAOIndicatorDefinitionId;
		this.onPropertyChange("UsedRAOIndicatorDefinitionId", _usedRAOIndicatorDefinitionId);
		this.modified();
	}

    /**
     * Pokazuje, czy RAO/ocena merytoryczna wizyty jest dostepna dla aktualnego uzytkownika.
     *
     * @return 0 - false, 1 - true
     * @throws Exception Jezeli wystapi blad.
     */
    public Integer getUIShowPlanAuditButton() throws Exception
    {
        boolean result = false;

        int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        // The plan audit button is considered only for communications owned by another user; for
        // the owner the result is 0.
        if(_ownerPartyRoleId != null && _ownerPartyRoleId != currrentUserId)
        {
            RepositoryIdentity repositoryId = new RepositoryIdentity(Repository.TaskTypeRepository.getValue());
            // Loads the task type data with the communication id and the audit flag as context,
            // applies rules against this communication, and shows the button when any element
            // remains.
            IDataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
            EntityData contextData = new EntityData();

            Entity context = EntityType.Communication.getEntity();
            contextData.setValue(context, "CommunicationId", _communicationId);
            contextData.setValue(context, "UIShowAuditCommunications", true);

            dataSource.setContextData(contextData);
            dataSource.load();

            RuleApplier.ApplyRulesOnDataSource(dataSource, this);

            result = dataSource.hasElements();
        }

        return result ? 1 : 0;
    }

    /**
     * Sprawdza czy przypomnienie o konieczności wykonania przywrócenia jest widoczne.
     * 
     * @return Wartość 0 - false, 1 - true.
     */
    public int getUIShowReplicationReminder()
    {
    	ReminderManager reminderManager = ReminderManager.getInstance();
    	ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

        // 1 whenever the reminder manager returns any reminder method for this communication.
        return reminderMethod == null ? 0 : 1;
    }

    /**
     * Metoda pokazuje, czy kontrolka podpisu klienta jest widoczna.
     * 
     * @return 0 - false, 1 - true.
     */
	@Override
	public Integer getUIShowSignatureControl() 
	{
		boolean isVisible = false;
		try
		{
			// The control is shown only for definitions with content and only when signatures or
			// addresses are to be collected; errors are handled and hide it.
			if (this.isPossibleContentDefinition())
			{
				try 
				{
					isVisible = this.hasAnySignaturesToShow() || this.hasAnyAddressesToShow();
				} 
				catch (Exception e) 
				{
					ExceptionHandler.handleException(e);
				}
			}
		}
		catch (LibraryException e)
		{
			ExceptionHandler.handleException(e);	
		}
		
		return isVisible ? 1: 0;
	}
	
	
	/**
	 * Zwraca flage UIShowTimeChangeDialog
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getUIShowTimeChangeDialog() throws Exception
	{
		int showTimeDialog = 0;
		
		final boolean isHistoricalVisit        = this.isHistoricalVisit();
		final boolean isManualSetOfVisitTime   = this.isManualSetOfVisitRealisticHour(); 
		final boolean isReview                 = this.isReview();
		final boolean isOryginalDateInitiatedNull =  (_originalDateInitiated == null);
		
		
		// The time change dialog appears for a historical visit with manual realization hours, not
		// opened for read-only viewing, whose stored realization start was empty.
		if (isHistoricalVisit && isManualSetOfVisitTime && (!isReview && isOryginalDateInitiatedNull))
		{
			
			showTimeDialog = 1;
		}
		
		return showTimeDialog;
	}

	/**
	 * UIShowVisitTargets
	 */
	public boolean getUIShowVisitTargets()
		throws Exception
	{ 
		boolean result = false;
		// Computed on the first call: true when targets were marked calculated or a loaded
		// communication target has a value above zero; later calls return the cached answer.
		if(_existTargetForCommunication == null)
            {
        	result = _targetWasCalculated;
        
        	if(!result && _targets != null && !_targets.isEmpty())
        	{
        		Iterator<Target> iterator = _targets.iterator();
      
        		while(!result && iterator.hasNext())
        		{
        			Target element = iterator.next();
        			// A target counts only when it belongs to the communication entity and its
        			// value is greater than zero.
        			result = element.getEntityId() == EntityType.Communication.getValue()&& element.getTargetValue() != null && (element.getTargetValue().compareTo(BigDecimal.ZERO)> 0);
        		}
        	}
            _existTargetForCommunication = result; 
            }
       
		return _existTargetForCommunication;
	}

	/**
	 * Zwraca tekst tytułu kontrolki podpisu klienta.
	 * @return Tytuł kontrolki podpisu klienta na "Podpisów/adresów".
	 */
	@Override
	public String getUISignatureControlTitle() 
	{
		String result = null;
		
		try
		{
			final boolean showAddresses = this.hasAnyAddressesToShow();
			final boolean showSignatures = this.hasAnySignaturesToShow();
			
			if (showAddresses && showSignatures)
			{
				result = AddressesAndSignaturesText;
			}
			else if (showAddresses)
			{
				result = AddressesText;
			}
			else
			{
				result = SignaturesText;
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		
		return result;
	}
	
	/**
	 * Zwraca wartosc mowiaca o tym czy status komunikacji jest poprawny pod wzgledem uruchomienia komunikacji.
	 * @return - zwraca true jesli status komunikacji pozwala na jej uruchomienie.
	 */
	public boolean getUIValidStatusForExecution() throws Exception
	{
		return this.isValidStatusForExecution();
	}

	/**
	 * Pobiera identyfikatory celow ktore nie zostaly usuniete.
	 */
	public List<Integer> getUndeletedCommunicationGoalIdCollection()
	{
	    int count = _communicationGoal.size();
	    List<Integer> collection = new ArrayList<Integer>(count);
	    
	    for (CommunicationGoal goal : _communicationGoal)
	    {
	        EntityState state = goal.getState();
	        
	        if (state != EntityState.Deleted)
	        {
	            Integer communicationGoalId = goal.getCommunicationGoalId();
	            collection.add(communicationGoalId);
	        }
	    }
	    
	    return collection;
	}
	
	public UserActivityTimeLog getUserCommunicationTimeLog()
    {
        return _userCommunicationTimeLog;
    }

    public void setUserCommunicationTimeLog(UserActivityTimeLog userCommunicationTimeLog)
    {
        this._userCommunicationTimeLog = userCommunicationTimeLog;
    }

	/**
	 * Zwraca informacje o danej właściwości.
	 * @param propertyName Nazwa właściwości.
	 */
	@Override
	public PropertyValidation getValidateInfo(String propertyName) 
		throws Exception
	{
		PropertyValidation validationInfo = null;

		// Properties the connection does not cover return null without any validation.
		if(!this.isConnectionAvailable(propertyName))
		{
			validationInfo = null;
		}
		else
		{
			boolean isCommunicationGoalRequired = false;
			boolean isReadOnly = false;
			
			// Both status behaviours are built on demand because the read-only decision below
			// reads their first entries.
			if(_closedAndChangedUserOwnerBehavior== null || _closedBehavior == null)
			{
				List<StatusMarkerDefinition> statusMarkerDefinition = this.getStatusMarker();
	 			this.getClosedBehavior(statusMarkerDefinition);
	 			this.getClosedAndChangedUserOwnerBehavior(statusMarkerDefinition);
			}
	 		
	 		// A stored communication uses the owner rule for a just-executed status, while a new
	 		// one uses the plain closed rule.
	 		if(_communicationId >0)
	 		{
	 			isReadOnly = _closedAndChangedUserOwnerBehavior.get(0).isValue();
	 		}
	 		else
			{
	 			isReadOnly = _closedBehavior.get(0).isValue();
	 		}
			
			// A reason for not realizing the communication is required exactly when the lack
			// behaviour marks its reason as required.
			if(_communicationLack != null)
			{
				List<Behavior> communicationLackBehaviorList = _communicationLack.getCommunicationLackReasonIdBehavior();
				
				if(communicationLackBehaviorList != null)
					isCommunicationGoalRequired = Behavior.getBehaviorValue(BehaviorType.Required, communicationLackBehaviorList, false);
			}
			
			// Parameter 176 is read once here and handed to both planned date validations.
			final Integer datePlannedEditPropertyValue = this.getDatePlannedEditParameterValue();
			
			if (propertyName.equals("CommunicationStatusId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _communicationStatusId, StatusRequiredErrorMessage, true);
			}
			else if (propertyName.equals("TaskPriorityId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _taskPriorityId, PriorityRequiredErrorMessage, true);
			}
			else if (propertyName.equals("Subject"))
			{
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _subject, SubjectRequiredErrorMessage, SubjectLengthErrorMessage, 100, true);
			}
			else if (propertyName.equals("DatePlannedStart"))
			{	
				validationInfo = this.validateDatePlannedStart(_datePlannedStart, _datePlannedEnd, propertyName, validationInfo, datePlannedEditPropertyValue);
			}
			else if (propertyName.equals("DatePlannedEnd"))
			{	
				validationInfo = this.validateDatePlannedEnd(_datePlannedStart, _datePlannedEnd, propertyName, validationInfo, datePlannedEditPropertyValue);
			}
			else if (propertyName.equals("Outcome"))
			{
				// When not already read-only, Outcome becomes read-only if its own behaviour list
				// says so, and a read-only outcome is not required.
				if(!isReadOnly)
					{
        				List<Behavior> outcomeBehaviorList = this.getBehaviors("Outcome").getBehaviorsList();
            
        				if(outcomeBehaviorList != null)
        				{
        					for(Behavior myOutcomeBehavior : outcomeBehaviorList)
        					{
        						if(myOutcomeBehavior.getBehaviorType() == BehaviorType.ReadOnly)
        						{
        							isReadOnly = myOutcomeBehavior.isValue();
        							break;
        						}
        					}
        				}
					}
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _outcome, OutcomeRequiredErrorMessage, OutcomeLengthErrorMessage, 500, !isReadOnly);
			}
			else if (propertyName.equals("CustomerPartyRoleId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _customerPartyRoleId, CustomerPartyRoleIdRequiredErrorMessage, true);
			}
			else if (propertyName.equals("CommunicationLackReasonId")||propertyName.equals("LackReason"))
			{
				// Reason id and reason text are validated as one display value against the
				// required flag computed above.
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _communicationLack.getDisplayValue(), CommunicationLackReasonIdRequiredErrorMessage, isCommunicationGoalRequired); 
			}
			else if ((propertyName.equals("Context")) && (_contextProxy != null))
			{
				validationInfo = _contextProxy.getValidateInfo(propertyName);
			}
			else if(propertyName.equals("Direction"))
			{
				validationInfo = EntityValidationHelper.validateInteger(this, propertyName, _direction, DirectionRequiredErrorMessage, true, null, null, null, null, null);
			}
			else if(propertyName.equals("DateInitiated"))
			{					
				// Realization dates are required only when the communication has just been closed;
				// the end date is compared with the start.
				validationInfo = EntityValidationHelper.validateDate(this, propertyName, _dateInitiated, _dateCompleted, false, DateReqErrorMessageStart, DateFormatErrorMessage, this.isCommunicationNowClosed());	
			}
			else if(propertyName.equals("DateCompleted"))
			{					
				validationInfo = EntityValidationHelper.validateDate(this, propertyName, _dateCompleted, _dateInitiated, true, DateReqErrorMessageEnd, DateFormatErrorMessage, this.isCommunicationNowClosed());	
			}
			else if (propertyName.equals("AuditedUserId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _auditedUserId, AuditedUserIdRequiredErrorMessage, this.isAuditVisit());
			}
			else if (propertyName.equals("CommunicationGoalList"))
			{
				
				// Goals are required only when `getCommunicationGoalIsMandatory` reports that
				// parameter 221 demands them.
				validationInfo = EntityValidationHelper.validateCollection(this, propertyName, _communicationGoal, CommunicationGoalErrorMessage, 
	        			this.getCommunicationGoalIsMandatory());
			}
			else
			{
				validationInfo = super.getValidateInfo(propertyName);
			}
			
			// A planned start that passes normal validation is still checked against the activity
			// restrictions; a failure adds the multiple activity error, creating the validation
			// object when none exists.
			if(validationInfo == null || validationInfo.isCorrect())
			{
				if (propertyName.equals("DatePlannedStart"))
				{
					ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
					if(!arm.canCreateCommunication(this, true))
					{
						 if(validationInfo == null)
						   {
							   validationInfo = new PropertyValidation();
							   validationInfo.setPropertyName(propertyName);
						   }
						   List<ValidationInfo> validationInfoCollection = validationInfo.getValidationInfoCollection();
						   ValidationInfo validationInfoResult = new ValidationInfo();
						   validationInfoResult.setValidationType(ValidationType.Error);
						   validationInfoResult.setMessage(MultipleActivityErrorMessage);
			               validationInfoCollection.add(validationInfoResult);
					}
				}
			}
		}
		return validationInfo;		
	}

	/**
	 * Czy istnieje choć jeden cel komunikacji.
	 * 
	 * @return Wartość bool, True/False.
	 */
	public boolean hasAnyCommunicationGoal()
	{
		boolean hasAny = false;
		
		// True as soon as one goal is not marked Deleted; an empty list gives false.
		for (CommunicationGoal communicationGoal : _communicationGoal)
		{
			EntityState entityState = communicationGoal.getState();
			
			if (!entityState.equals(EntityState.Deleted))
			{
				hasAny = true;
				break;
			}
		}
		
		return hasAny;
	}
	
	/**
	 * Czy dla komunikacji liczone są targety.
	 * 
	 * @return Wartość bool, True/False.
	 */
	public boolean hasCalculateTargets()
	{
	    return _calculateTargets;
	}
  
    /**
     * Metoda zwraca info czy parametr ShowTargetsForVisits aplikacji
     * jest ustawiony czy nie
     * @return Czy ustawione zeby pokazywać targety dla wizyt
     */
	public boolean ifShowTargetsForVisits() throws Exception 
    {
		
		if(_showTargetsForVisits == null)
		{
			// Parameter 213 is read once per instance; an absent value hides targets for visits.
			final int showTargetForVisits = 213;
			IAppParameterValue appParameterValueShowTargetsForVisit = 
	    		AppParameterValueManager.getInstance().getAppParameterValue(showTargetForVisits);
		
			if(appParameterValueShowTargetsForVisit != null && appParameterValueShowTargetsForVisit.hasValue())
			{
				final String value = appParameterValueShowTargetsForVisit.getValue();
				
				_showTargetsForVisits = BooleanTools.getBooleanValue(value);
			}
			else
			{
				_showTargetsForVisits = false;
			}
		}
		
		return _showTargetsForVisits;
		
    }
    
    /**
     * Metoda sprawdza, czy status komunikacji oznacza, ze została ona rozpoczęta lub zakończona.
     * 
     * @return Wartość bool, metoda zwraca true jęśli rozpoczęta lub zakończona false w p.p.
     */
    public boolean inProgressOrNowClosed() throws Exception 
	{
		// True when the current status carries InProgress, or when it has just changed into
		// Executed.
		boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(this.getStatusMarker(), StatusMarkerDefinition.InProgress);
		boolean nowExecuted = this.isCommunicationNowClosed(); 
		return isInProgress || nowExecuted;
	}

	public void initCommunicationDefinitionRepository() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
			initCommunicationDefinitionRepository_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_6);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
		}
	}

	private static final void initCommunicationDefinitionRepository_aroundBody12(Communication communication, JoinPoint point)
	{
		try
		{
			// The repository is created only once; `initialize` calls the advised wrapper for it.
			if (communication._communicationDefinitionRepository == null)
			{
				communication._communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	/**
	 * Tworzy nowy log czasu komunikacji albo wczytuje ostatni zapisany.
	 */
	public void initializeUserCommunicationTimeLog() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_7);
			initializeUserCommunicationTimeLog_aroundBody15$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_7);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_7);
		}
	}

	private static final void initializeUserCommunicationTimeLog_aroundBody14(Communication communication, JoinPoint point)
	{
		try
		{
			// A new log is started for the logged user and this communication; otherwise the last
			// stored log is resumed and the flag is switched back to true.
			if (communication._createUserCommunicationLog)
			{
				Integer loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
				communication._userCommunicationTimeLog = new UserActivityTimeLog(_entity.getId(), communication._communicationId, loggedUserId, communication._communicationId);
			}
			else
			{
				UserActivityTimeLogRepository userActivityTimeLogRepository = new UserActivityTimeLogRepository(null);
				Integer userActivityTimeLogId = userActivityTimeLogRepository.getLastLogId(_entity.getId(), communication._communicationId);
				communication._userCommunicationTimeLog = UserActivityTimeLog.find(userActivityTimeLogId);
				communication._createUserCommunicationLog = true;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	public boolean isAdditionalActivity()
	{
		return _isAdditionalActivity;
	}

	/**
	 * Czy istnieje choć jeden cel, który nie był zaplanowany.
	 */
	public boolean isAnyAddtionalGoal()
	{
		boolean result = false;
		Iterator<CommunicationGoal> iterator = _communicationGoal.iterator();
		
		// Stops at the first goal that was not planned; an empty list gives false.
		while (iterator.hasNext() && !result)
		{
			CommunicationGoal goal = iterator.next();
			Boolean isPlanned = goal.isPlanned();
			
			if (!isPlanned)
			{
				result = true;
			}
		}
		
		return result;
	}

	public Boolean isApproved()
	{
		return _isApproved;
	}

	public boolean isCalledFromCommunicationExecution()
	{
		return _calledFromCommunicationExecution;
	}

	public void setCalledFromCommunicationExecution(boolean calledFromCommunicationExecution)
	{
		_calledFromCommunicationExecution = calledFromCommunicationExecution;
	}

	public boolean isDisableRealization()
	{
		return _disableRealization;
	}

	public void setDisableRealization(boolean disableRealization)
	{
		_disableRealization = disableRealization;
	}

	public Boolean isEffective()
	{
		return _isEffective;
	}

	@Override
	public boolean isEndDateEnbled() throws Exception
	{
		boolean result = false;
		
		// Follows whichever end date is shown: the realization end when set, otherwise the planned
		// end, each judged by its read-only behaviour.
		if (_dateCompleted != null)
		{
			result = this.isPropertyEnabled("DateCompleted");
		}
		else if (_datePlannedEnd != null)
		{
			result = this.isPropertyEnabled("DatePlannedEnd");
		}
		
		return result;
	}

	/**
	 * Sprawdza, czy komunikacje mozna uruchomic. Przeglad pomija pozostale warunki.
	 */
	public boolean isExecutionAvailable() throws Exception
	{
		// The read-only view after execution is always reachable; the other conditions are checked
		// only when it does not apply.
		boolean result = this.isReview();
		
		if (!result)
		{
			// Execution needs realization enabled, the logged user as owner, a status that can
			// move to InProgress, the date parameter allowing it, content on the definition, and
			// no unfinished earlier communication.
			result = !_disableRealization
					&& ApplicationContext.getInstance().getApplicationInfo().getUserId() == _ownerPartyRoleId.intValue()
					&& this.isValidStatusForExecution()
					&& this.isExecutionAvailableForAppParameterValue()
					&& this.isPossibleContentDefinition()
					&& !this.isPreviousUnfinishedCommunication();
			
			if (result)
			{
				final boolean isForceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
				final boolean isGeographicAddress = this.isGeographicAddress();
				
				// With forced day begin and end on a geographic-address definition, a
				// communication not in progress can start only after the day has been started.
				if (isForceBeginningAndEndOfTheDayEnabled && isGeographicAddress && !this.isInProgress())
				{
					if (_carEventTypeListRepository == null)
					{
						_carEventTypeListRepository = new CarEventTypeListRepository(null);
					}
					result = _carEventTypeListRepository.isDayStarted();
				}
				
				if (result)
				{
					// The remaining checks run in order and each needs the previous one to pass:
					// activity restrictions, availability of the audited communication, and no
					// Lock reminder unless already in progress.
					result = this.checkMultipleExecution();
					
					if (result && _auditedCommunicationId != null)
					{
						result = _communicationRepository.isAuditedCommunicationAvailable(_auditedCommunicationId);
					}
					
					if (result)
					{
						ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(this);
						result = !(reminderMethod == ReminderMethod.Lock && !this.isInProgress());
					}
				}
			}
		}
		
		// Even the read-only view is refused while any communication is in progress.
		boolean isAnyCommInProgress = CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
		return result && !isAnyCommInProgress;
	}

	
	public boolean isPossibleContentDefinition() throws LibraryException
	{
		if(_possibleContentDefinition == null)
		{
			if(_communicationRepository != null)
			{
				// The repository answer is cached; while no repository exists the value stays null
				// and the method returns false.
				_possibleContentDefinition = _communicationRepository.isPossibleContentDefinition(_communicationDefinitionId);
				
				if(!_possibleContentDefinition)
				{
					// An audit visit without its own content counts as having content when no
					// audited communication is set, or when the audited one has content.
					if(_communicationDefinition.getActivityStereotypeId() == ActivityStereotype.AuditVisit)
					{
						_possibleContentDefinition = (_auditedCommunicationId == null || _communicationRepository.isAuditedCommunicationWithContentAvailable(_auditedCommunicationId));
					}
				}
			}
		}
		
		return ((_possibleContentDefinition != null) && _possibleContentDefinition);
	}
	
	public boolean isReview() throws Exception
	{
		boolean isReview = false;
		List<StatusMarkerDefinition> markers = this.getStatusMarker();
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Executed);
		
		// Read-only viewing applies only to Executed communications that have content.
		if(isExecuted)
			isReview = this.isPossibleContentDefinition();
		
		return isReview;
	}
	
	/**
	 * Sprawdza, czy restrykcja wyświetlania komunikacji ma wartość 1.
	 * @return {@link true} - jeśli określone warunki zostały spełnione {@link false} - jeśli warunki nie są spełnione.
	 * @throws Exception
	 */
	public boolean isPreviousUnfinishedCommunication() throws Exception
	{
		// True only when `getDisplayCommunicationRestriction` reports an earlier communication
		// still in progress.
		int value = getDisplayCommunicationRestriction();
		return value == 1;
	}
	
	/**
	 * Procedura sprawdza czy właściwość visitRealisticHour jest włączone.
	 * @return {@link true} - jeśli określone warunki zostały spełnione {@link false} - jeśli warunki nie są spełnione.
	 * @throws Exception
	 */
	public boolean isManualSetOfVisitRealisticHour() throws Exception
	{		
		if(_manualSetOfVisitRealisationHours == null)
		{
			IAppParameterValue appParameterValue = 
					AppParameterValueManager.getInstance().getAppParameterValue(
					198,
					_communicationDefinitionId,
					this);
			
			// Parameter 198 is parsed as an integer once; a missing value counts as 0, and only 1
			// enables manual realization hours.
			if(appParameterValue.getValue() != null)
			{
				String parameterValue = appParameterValue.getValue();
				_manualSetOfVisitRealisationHours = Integer.parseInt(parameterValue);
			}
			else
			{
				_manualSetOfVisitRealisationHours = 0;
			}
		}		
		
		return _manualSetOfVisitRealisationHours.intValue() == 1;
	}
	
	public boolean isHistoricalVisit() throws Exception
	{
		/*Obsługa komunikacji przeszłych w stosunku do bieżącej daty*/
		boolean isHistoricalVisit = false;
		
		// Parameter 197 gives how many past days still count as historical; it is read once and
		// null stays null when the value is empty.
		if(_daysBeforeRealisationVisit == null)
		{
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					197, _communicationDefinitionId, this);
		
			if(appParameterValue != null)
			{
				String parameterValue = appParameterValue.getValue();
		
				if(parameterValue != null)
					_daysBeforeRealisationVisit = Integer.parseInt(parameterValue);
			}
			else
			{
				_daysBeforeRealisationVisit = 0;
			}
		}
		
		if (_daysBeforeRealisationVisit != null)
		{
			// Needs a planned start; the difference from now to the planned start is converted to
			// whole days further down.
			long timeDiffrentBetweenCurrentDayAndDatePlannedStart = DateCalculator.getCurrentDate().getTime() 
					- _datePlannedStart.getTime();
						
			int daysFromDatePlannedStartToCurrnetDay = 0;
			// A planned start now or in the future is never historical and stores -1, so later
			// calls and the date parameter check treat it as outside the historical window.
			if(timeDiffrentBetweenCurrentDayAndDatePlannedStart <= 0)
			{
				/*gdy data rozpoczęcia jest równa bieżącej dacie lub większa*/
				daysFromDatePlannedStartToCurrnetDay = 0;
				_daysBeforeRealisationVisit = -1;
			}
			else
			{
				//Dzielenie całkowite wyznacza pełną liczbę dni.
				daysFromDatePlannedStartToCurrnetDay = Math.round(timeDiffrentBetweenCurrentDayAndDatePlannedStart / (1000 * 60 * 60 * 24)) + 1;
			}
			
			/*
			 * daysFromDatePlannedStartToCurrnetDay > 0 - sprawdza te komunikacje, których dniem realizacji
			 * NIE jest bieżąca data, tylko wcześniejsza
			 * */
			if (_daysBeforeRealisationVisit >= daysFromDatePlannedStartToCurrnetDay && daysFromDatePlannedStartToCurrnetDay > 0)
			{
				// The planned day counts as day 1. Example: with 3 days allowed, a start 2 days
				// and a few hours ago gives 2 full days plus 1, which is 3, so it is historical; a
				// start earlier today gives 1.
				isHistoricalVisit = true;
			}
			
		}
		
		return isHistoricalVisit;
	}
	
	public boolean isInProgress() throws Exception
	{
		List<StatusMarkerDefinition> marker = getStatusMarker();
		// A status without markers counts as not in progress.
		return (marker != null) && marker.contains(StatusMarkerDefinition.InProgress);
	}
	
	/**
	 * Metoda informuje, czy równoczesna realizacja komunikacji jest włączona.
	 * @return True - jeśli równoczesna realizacja komunikacji jest włączona, false - jeśli nie.
	 * @throws Exception Wyjątek metody
	 */
	public boolean isSimultaneousCommunicationExecutionEnabled() throws Exception
	{
		AppParameterValueManager manager = AppParameterValueManager.getInstance();
		IAppParameterValue appParameterValue = manager.getAppParameterValue(129);
		// Simultaneous execution is on only when parameter 129 has the value 1.
		return appParameterValue.hasValue() && appParameterValue.getValueAsInt().equals(1);
	}
	
	public boolean isPlannedDateModified()
	{
		return _plannedDateModified;
	}

	public boolean isGoalChanged()
	{
		boolean retValue = false;
		
		// True as soon as one goal is in a state other than Unchanged; an empty list gives false.
		for(CommunicationGoal goal : _communicationGoal)
		{	
			if(goal.getState().equals(EntityState.Unchanged))
			{
				retValue = false;
			}
			else
			{
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}
	@Override
	public boolean isStartDateEnbled() throws Exception
	{
		boolean isStartDateEnabled = false;
		// Follows whichever start date is shown: the realization start when set, otherwise the
		// planned start.
		if(_dateInitiated != null)
			isStartDateEnabled = this.isPropertyEnabled("DateInitiated");
		else if(_datePlannedStart != null)
			isStartDateEnabled = this.isPropertyEnabled("DatePlannedStart");
		return isStartDateEnabled;
	}
	
	public boolean isSplitCommunicationTargets()
	{
		return _splitCommunicationTargets;
	}
	
	public void setSplitCommunicationTargets(boolean value)
	{
		_splitCommunicationTargets = value;
	}
	
	public void loadCommunicationGoal() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_8);
			loadCommunicationGoal_aroundBody17$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_8);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_8);
		}
	}

	private static final void loadCommunicationGoal_aroundBody16(Communication communication, JoinPoint point)
	{
		try
		{
			// The list is emptied and refilled in place, so references held by callers see the
			// reloaded goals.
			communication._communicationGoal.clear();

			CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
			List<CommunicationGoal> collection = repository.getCommunicationGoalCollection(communication, communication._communicationId);
			communication._communicationGoal.addAll(collection);
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public ArrayList<Target> loadTargets(boolean needRefresh) throws Exception
	{
		// Repositories are queried only on the first call or when a refresh is requested;
		// otherwise the cached list is returned.
		if (!_didLoadTargets || needRefresh)
		{
			if (_targets == null)
				_targets = new ArrayList<Target>();
			else
				_targets.clear();
			
			TargetProfileRepository targetProfileRepository = this.getTargetProfileRepository();
			TargetTemplateRepository targetTemplateRepository = this.getTargetTemplateRepository();
			TargetRepository targetRepository = this.getTargetRepository();
			
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
			// Templates are those linked to this communication's definition; each is kept only
			// when parameter 213 for its target kind is set to true.
			ArrayList<TargetTemplate> targetTemplates = targetTemplateRepository.findTemplatesForCommunication(this._communicationDefinitionId);
	
			Boolean isOwner = null;
			Map<Integer, Boolean> isOwnerForDefinition = new HashMap<Integer, Boolean>();
			
			for (TargetTemplate targetTemplate : targetTemplates)
			{
				boolean addTarget = false;
				
				IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(213, targetTemplate.getTargetKindId());
				
				if (appParamValue != null && appParamValue.hasValue())
				{
					String strValue = appParamValue.getValue();
					addTarget = BooleanTools.getBooleanValue(strValue);
				}
				
				if (addTarget)
				{
					// Owner-based templates ask the owner repository once per owner definition,
					// with -1 standing for a template without one; other templates share one
					// relationship check between user and customer.
					if (targetTemplate.getCalculationRangeId() != null && targetTemplate.getCalculationRangeId().intValue() == TargetCalculationRange.PartyRoleOwner.getValue())
					{
						Integer partyRoleOwnerDefinitionId = targetTemplate.getPartyRoleOwnerDefinitionId();
						
						Integer id = (partyRoleOwnerDefinitionId == null) ? -1 : partyRoleOwnerDefinitionId;
						
						Boolean temp = isOwnerForDefinition.get(id);
						
						if (temp == null)
						{
							PartyRoleOwnerRepository partyRoleOwnerRepository = this.getPartyRoleOwnerRepository();
							temp = partyRoleOwnerRepository.isOwner(userId, _customerPartyRoleId, null, partyRoleOwnerDefinitionId);
							
							isOwnerForDefinition.put(id, temp);
						}
						
						addTarget = temp;
					}
					else
					{
						if (isOwner == null)
						{
							PartyRelationshipRepository partyRelationshipRepository = this.getPartyRelationshipRepository();
							isOwner = partyRelationshipRepository.existsRelation(userId, _customerPartyRoleId, null);
						}
						
						addTarget = isOwner;
					}
				}
				
				if (addTarget)
				{
					// A template produces a target only when one of its target profiles contains
					// the customer; a stored target is reused, otherwise a blank one is created.
					Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetTemplate.getTargetGroupSetId(), true, null);
					
					/* Jeśli istnieje choć jeden targetProfile przypisany do szablonu oraz zawierający dany customerPartyRole. */
					if (targetProfileElements != null && targetProfileElements.contains(_customerPartyRoleId))
					{
						Target target = targetRepository.find(targetTemplate.getTargetTemplateId(), this.getObjectEntityId(), _communicationId);
						
						if (target == null)
						{
							target = this.createBlankTarget(targetTemplate);
						}
						
						_targets.add(target);
					}
				}
			}
			
			// Marked loaded even when nothing matched, so an empty list is not recomputed until a
			// refresh is requested.
			_didLoadTargets = true;
		}
		
		return _targets;
	}
	
	public void replaceLoadedTarget(Target target)
	{
		if (_didLoadTargets)
		{
			// Uses `equals` to find the slot; nothing happens when targets were never loaded or
			// the target is not in the list.
			int index = _targets.indexOf(target);
			
			if (index > -1)
			{
				_targets.set(index, target);
			}
		}
	}
	
	public void setActivityDefinitionEntityId(Integer activityDefinitionEntityId)
	{
		_activityDefinitionEntityId = activityDefinitionEntityId;
	}

	@Override
	public ICalendarEvent makeCopy(Date newPlannedStart) throws Exception
	{
		// Copies into a range with the given start and no end, using operation id 1, and returns
		// the created copy.
		this.setupActivityModificationRepository(newPlannedStart, null);
		
		_activityModification.setOperationId(1);
		
		return _activityModification.copySingleActivity();
	}
	
	@Override
	public void persist() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_9);
			persist_aroundBody19$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_9);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_9);
		}
	}

	private static final void persist_aroundBody18(Communication ajc$this, JoinPoint point)
	{
		try
		{
			try
			{
				List<StatusMarkerDefinition> markers = ajc$this.getStatusMarker();

				// Markers are read once up front; the same flags decide approval before saving and
				// target handling after saving.
				boolean statusInProgress = markers.contains(StatusMarkerDefinition.InProgress);
				boolean statusExecuted = markers.contains(StatusMarkerDefinition.Executed);
				boolean statusAccepted = markers.contains(StatusMarkerDefinition.Accepted);
				boolean statusNotRealized = markers.contains(StatusMarkerDefinition.NotRelized);
				boolean statusRejected = markers.contains(StatusMarkerDefinition.Rejected);

				// InProgress, Executed and Accepted statuses all mark the communication approved;
				// other statuses keep the current value.
				if(statusInProgress || statusExecuted)
				{
					ajc$this.setIsApproved(true);
				}
				else if(statusAccepted)
				{
					ajc$this.setIsApproved(true);
				}

				// Compares the previous and current status to decide whether the additional
				// activity flag should be turned on.
				ajc$this.updateIsAdditionalActivityFlag(ajc$this._lastCommunicationStatusId, ajc$this._communicationStatusId);

				// Observers hear about goal changes before saving, while goal states still show
				// what changed.
				if (ajc$this._onCommunicationGoalChanged != null)
				{
					if (ajc$this.isGoalChanged())
					{
						ajc$this._onCommunicationGoalChanged.changed();
					}
				}

				// Replaced communications are handled before the base save, so this communication
				// can take over the id of the first one.
				if(ajc$this._communicationsToDelete != null && !ajc$this._communicationsToDelete.isEmpty())
				{
					boolean isNew = ajc$this.getState() == EntityState.New;
					boolean isModified = false;

					//Dla każdej komunikacji, która ma zostać usunięta.
					for(Communication communication : ajc$this._communicationsToDelete)
					{
						// A new communication takes the id and status of the first replaced one
						// and becomes Changed, so the base save updates that row instead of
						// inserting a new one.
						if(isNew && !isModified)
						{
							//jeśli aktualna komunikacja może zostac zmodyfikowana (czyli jest jeszcze nowa).
							ajc$this._communicationId = communication._communicationId;
							// Recording the replaced status as the previous status makes the
							// change look like a status transition for the logic that follows.
							ajc$this._lastCommunicationStatusId = communication._communicationStatusId;
							ajc$this.setState(EntityState.Changed);

							// The replaced communication's attributes are deleted, so the
							// attributes saved next are the only ones.
							ajc$this._communicationRepository.deleteAllAttributes(communication);

							//Gdy usuwana komunikacja ma proxy kontekstu.
							if(communication._contextProxy != null)
							{
								//tu usunięcie obiektu _contextProxy
								communication._contextProxy.setState(EntityState.Deleted);
								// The replaced communication's context is marked Deleted and saved
								// before the new context is written.
								communication._contextProxy.persist();
							}

							if((communication._communicationGoal != null) && !communication._communicationGoal.isEmpty())
							{
								//usuniecie celow:
								CommunicationGoalRepository cgRepository = new CommunicationGoalRepository(null);

								// Each goal of the replaced communication is marked Deleted and
								// passed to the repository.
								for(CommunicationGoal goal : communication._communicationGoal)
								{
									goal.setState(EntityState.Deleted);
									cgRepository.modify(goal);
								}
							}

							//Usunięcie informacji o braku towarów dla komunikacji.
							if(communication._communicationLack != null)
							{
								// Its lack record is deleted as well, so no reason stays attached
								// to the reused id.
								communication._communicationLack.setState(EntityState.Deleted);
								communication._communicationLack.persist();
							}

							// Only the first entry is folded in; every later entry goes to the
							// delete branch.
							isModified = true;
						}
						else
						{
							//Pozostałe komunikacje są usuwane.
							communication.setState(EntityState.Deleted);
							// Other entries are marked Deleted and passed to the communication
							// repository.
							ajc$this._communicationRepository.modify(communication);
						}
					}
				}

				// The base save runs only after the replaced communications are handled and the
				// approval flag is set.
				ajc$this.super$persist();

				// Posted on the default EventBus after every successful save, whatever the status.
				CommunicationEvent productEvent = new CommunicationEvent(ajc$this);
				EventBus.getDefault().post(productEvent);

				if (statusNotRealized)
				{
					// A NotRelized status goes to the rejection handling of the target manager and
					// skips the target updates below.
					TargetCalculationManager.getInstance().handleCommunicationRejected(ajc$this);
				}
				else
				{
					boolean changed = false;

					// The first save into Executed of a communication without content recalculates
					// targets for the user and customer and forces targets to reload.
					if (statusExecuted && !ajc$this.isPossibleContentDefinition() && ajc$this._lastCommunicationStatusId != null && !ajc$this._lastCommunicationStatusId.equals(ajc$this._communicationStatusId))
					{
						Integer entityId = ajc$this.getEntity().getId();
						Integer entityElementId = ajc$this.getCommunicationId();
						Integer relationUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
						Integer clientPartyRoleId = ajc$this.getCustomerPartyRoleId();

						TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, relationUserId, clientPartyRoleId, ajc$this);

						changed = true;
					}

					Communication communication = ajc$this;

					ajc$this.loadTargets(changed);

					if (ajc$this._targets != null)
					{
						// Loops over a copy, since saving a target could change the list while it
						// is being walked.
						for (Target target : new ArrayList<Target>(ajc$this._targets))
						{
							// Blank targets created before the communication had an id carry
							// element id 0 and receive the saved id here.
							if (target.getEntityElementId().equals(0))
							{
								target.setEntityElementId(communication._communicationId);
							}

							BigDecimal timePercentage = BigDecimal.ZERO;
							BigDecimal accomplishedValue = target.getBaseAccomplishedValue();
							BigDecimal accomplishedValuePercentage = target.getBaseAccomplishedPercentage();
							BigDecimal accomplishedValuePercentageInTime = target.getAccomplishedPercentageInTime();

							// Executed and rejected communications count as fully elapsed, with
							// time at 1, and missing accomplishment values become 0; other
							// statuses keep time at 0.
							if (statusExecuted || statusRejected)
							{
								timePercentage = BigDecimal.ONE;

								if (accomplishedValue == null)
									accomplishedValue = BigDecimal.ZERO;

								if (accomplishedValuePercentageInTime == null)
									accomplishedValuePercentageInTime = BigDecimal.ZERO;
							}

							target.setTimePercentage(timePercentage);

							target.setAccomplishedValue(accomplishedValue);

							target.setAccomplishedPercentage(accomplishedValuePercentage);

							target.setAccomplishedPercentageInTime(accomplishedValuePercentageInTime);

							target.persist();
						}
					}
				}

				// After saving, the total time goes back to the value loaded from storage.
				ajc$this._totalTimeSpent = ajc$this._databaseTotalTimeSpent;
			}
			catch (Exception ex)
			{
				// Any failure inside the save is wrapped in a `PersistException` that keeps the
				// original cause.
				throw new PersistException("Nie udało się zapisać encji komunikacji.", ex);
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void recalculateProductScope(boolean forHeader) throws Exception
	{
		// Product scopes are recalculated only outside read-only viewing; the guard flag is reset
		// to force it.
		if(!isReview())
		{
			_didCalculatedScopeList = false;
			determineProductScope(forHeader);
		}
	}
	
	@Override
	public void remove() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_10);
			remove_aroundBody21$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_10);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_10);
		}
	}

	private static final void remove_aroundBody20(Communication communication, JoinPoint point)
	{
		try
		{
			// The time log is deleted before the entity is saved as Deleted.
			communication.deleteUserCommunicationTimeLog();

			// Marked before saving; the flag is read through `isSplitCommunicationTargets`.
			communication._splitCommunicationTargets = true;

			communication.setState(EntityState.Deleted);
			communication.persist();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

    //endregion Fields declaration
    
    public void setAddresses() throws Exception 
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_11);
            setAddresses_aroundBody23$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_11);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_11);
        }
    }

    private static final void setAddresses_aroundBody22(Communication communication, JoinPoint point)
    {
        try
        {
            // Addresses are derived only when a customer is loaded and the definition is known;
            // the address type of the definition picks the address kind.
            if (communication._partyRole != null)
            {
                CommunicationDefinition communicationDefinition = communication.getCommunicationDefinition();
                if (communicationDefinition != null)
                {
                    int typeId = communicationDefinition.getAddressTypeEntityId();
                    EntityType type = EntityType.getType(typeId);
                    Integer direction = communication.getDirection();
                    switch (type)
                    {
                        case GeographicAddress:
                        {
                            // An incoming communication goes from the customer's address to the
                            // user's; an outgoing one only sets the destination to the customer's
                            // address, leaving the origin as it is.
                            if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                            {
                                communication.setFromAddressId(communication._partyRole.getGeographicPartyAddressId());
                                communication.setToAddressId(communication._userPartyRole.getGeographicPartyAddressId());
                            }
                            else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()))
                            {
                                communication.setToAddressId(communication._partyRole.getGeographicPartyAddressId());
                            }
                            break;
                        }
                        case TelecomAddress:
                        {
                            if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                            {
                                communication.setFromAddressId(communication._partyRole.getTelecomPartyAddressId());
                                communication.setToAddressId(communication._userPartyRole.getTelecomPartyAddressId());
                            }
                            else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()) )
                            {
                                communication.setToAddressId(communication._partyRole.getTelecomPartyAddressId());
                            }
                            break;
                        }
                        case EmailAddress:
                        {
                            if (direction != null && direction.equals(CommunicationDirection.Incoming.getValue()))
                            {
                                communication.setFromAddressId(communication._partyRole.getEmailPartyAddressId());
                                communication.setToAddressId(communication._userPartyRole.getEmailPartyAddressId());
                            }
                            else if (direction != null && direction.equals(CommunicationDirection.Outgoing.getValue()) )
                            {
                                communication.setToAddressId(communication._partyRole.getEmailPartyAddressId());
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    public void setCurrentPlannedDate(Integer typ) throws Exception
    {
        Date date = this.getDatePlannedStart();

        // Only type 1 is handled: the current hour and minute are placed on the planned day, or on
        // today when no planned day exists.
        if (typ != null && typ.equals(1))
        {           
            if (date == null)
            {
                date = new Date();
            }

            Calendar calendar = new GregorianCalendar();
            // Hour and minute are taken from now before the calendar is moved to the planned day.
            // Example: at 14:25 a planned day becomes that day at 14:25:00.000.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            // Both planned dates are cleared so the start setter computes a fresh end from the
            // configured duration.
            this._datePlannedEnd = null;
            this._datePlannedStart = null;
            this.setDatePlannedStart(new Date(calendar.getTime()));
        }        
    }

    @Override
    public boolean updateDates(Date start, Date end) throws Exception 
    {
        boolean changeDates = false;
        // The realization pair is moved when both are set, otherwise the planned pair; fields are
        // assigned directly, so no listener or recalculation runs.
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
        // The entity is marked modified only when the new range differs from the old one.
        if (changeDates)
        {
            this.modified();
        }
        return changeDates;
    }

    public void setDates() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_12);
            setDates_aroundBody25$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_12);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_12);
        }
    }

    private static final void setDates_aroundBody24(Communication communication, JoinPoint point)
    {
        try
        {
            // The definition is loaded on demand, since which dates to fill depends on whether
            // manual execution is enabled.
            if (communication._communicationDefinition == null && communication._communicationDefinitionId != null)
            {
                communication.loadCommunicationDefinition();
            }
            if (communication._communicationDefinition != null)
            {
                boolean communicationDefinitionWithManualExecuteEnabled = communication._communicationDefinition.manualExecuteEnabled();
                Calendar calendar = new GregorianCalendar();
                final Date nowDate = new Date(calendar.getTime());
                // System dates use the current time with milliseconds, while realization dates use
                // the same moment truncated to whole seconds.
                calendar.set(Calendar.MILLISECOND, 0);

                Date now = new Date(calendar.getTime());

                boolean isCommunicationExecuted = StatusMarkerDefinition.containsMarkerDefinition(communication.getStatusMarker(), StatusMarkerDefinition.Executed);
                if (isCommunicationExecuted)
                {
                    // Entering Executed stamps any missing system start and end with the current
                    // time.
                    if (communication.getDateSystemStart() == null)
                    {
                        communication.setDateSystemStart(nowDate);
                    }
                    if (communication.getDateSystemEnd() == null)
                    {
                        communication.setDateSystemEnd(nowDate);
                    }

                    Date dateInitiated = now;
                    Date dateCompleted = now;

                    boolean hasContent = (communication.getCommunicationContentDefinitionId() != null);
                    // Without content and without a stored realization start, the planned dates
                    // stand in for realization; otherwise the current time is used.
                    if (!hasContent && communication._originalDateInitiated == null)
                    {
                        dateInitiated = communication.getDatePlannedStart();
                        dateCompleted = communication.getDatePlannedEnd();
                    }
                    // Without manual execution, the realization start is filled when there is none
                    // yet, or when a communication without content never had one stored.
                    if (((communication._originalDateInitiated == null && !hasContent) || communication.getDateInitiated() == null) && (!communicationDefinitionWithManualExecuteEnabled))
                    {
                        communication.setDateInitiated(dateInitiated);
                    }
                    // Without manual execution, the realization end is set except for historical
                    // visits, whose end date stays as entered.
                    if (!communicationDefinitionWithManualExecuteEnabled && !communication.isHistoricalVisit())
                    {
                        communication.setDateCompleted(dateCompleted);
                    }
                    // Raised so the `clearControls` body can remove these dates when the status
                    // later leaves Executed.
                    communication._closedDateChanged = true;

                }
                // Entering InProgress stamps a missing system start and, without manual execution,
                // a missing realization start.
                boolean isCommunicationInProgress = StatusMarkerDefinition.containsMarkerDefinition(communication.getStatusMarker(), StatusMarkerDefinition.InProgress);
                if (isCommunicationInProgress)
                {
                    if (communication.getDateSystemStart() == null)
                    {
                        communication.setDateSystemStart(nowDate);
                    }
                    if (communication.getDateInitiated() == null && !communicationDefinitionWithManualExecuteEnabled)
                    {
                        communication.setDateInitiated(now);
                    }
                    communication._inProgressDateChanged = true;
                }
            }
            else
            {
                // Without a definition the dates are left alone, and
                // `setCommunicationDefinitionId` replays the planned dates once one is set.
                communication._reloadDates = true;
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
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
    
    public void setCommunicationGolas(List<CommunicationGoal> communicationGoals)
    {
        // Appends to the existing goals instead of replacing them.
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
    
    public void setIsApproved(Boolean value) throws Exception
    {
        // Stored without property change notification; only the entity and the approval observer
        // are informed.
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
    
    public void setStatusWithMarker(StatusMarkerDefinition statusMarker) throws Exception
    {
        if (this._communicationRepository != null)
        {
            // Asks the repository for the status reachable from this communication with the given
            // marker; nothing changes when there is no repository or no such status.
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
        JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_13);
            updateGoalsByStatus_aroundBody27$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_13);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_13);
        }
    }

    private static final void updateGoalsByStatus_aroundBody26(Communication communication, JoinPoint point)
    {
        try
        {
            // Markers of the new status decide how goals and approval change.
            List<StatusMarkerDefinition> statusMarkerDefinition = communication.getStatusMarker();

            boolean inProgressMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.InProgress);
            boolean executedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Executed);
            boolean rejectedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Rejected);
            boolean notRealizedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.NotRelized);
            boolean newMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.New);
            boolean acceptaedMarkerIncluded = statusMarkerDefinition.contains(StatusMarkerDefinition.Accepted);

            // InProgress and Executed fill goals that have no value yet with the configured
            // default; the parameter is read only once per instance.
            if (inProgressMarkerIncluded || executedMarkerIncluded)
            {
                for (CommunicationGoal item : communication._communicationGoal)
                {
                    Boolean isAccomplished = item.isAccomplished();

                    if (isAccomplished == null)
                    {
                        communication.getGoalDefaultValueModeAppParameterValue();

                        // Goals without a value get the default of the configured mode; other modes leave them unset.
                        switch (communication._goalDefaultMode)
                        {
                            // Yes marks goals accomplished and No marks them not accomplished;
                            // None leaves them without a value.
                            case CommunicationGoalDefaultModeYes:
                                item.setIsAccomplished(true);
                                break;
                            case CommunicationGoalDefaultModeNo:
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
                // Within a New status, approval follows the Accepted marker.
                if(acceptaedMarkerIncluded)
                    communication.setIsApproved(Boolean.TRUE);
                else
                    communication.setIsApproved(Boolean.FALSE);
            }
            else if (notRealizedMarkerIncluded || rejectedMarkerIncluded)
            {
                // NotRelized or Rejected marks every goal as not accomplished.
                for (CommunicationGoal item : communication._communicationGoal)
                {
                    item.setIsAccomplished(false);
                }
            }

            // The observer is told after every status-driven update, even when nothing changed.
            if (communication._statusChangeObserver != null)
            {
                communication._statusChangeObserver.changed();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    public void updateUserCommunicationTimeLog() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_14);
            updateUserCommunicationTimeLog_aroundBody29$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_14);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_14);
        }
    }

    private static final void updateUserCommunicationTimeLog_aroundBody28(Communication communication, JoinPoint point)
    {
        try
        {
            // Does nothing without a running log; otherwise it closes the log at the current time
            // without milliseconds, saves the measured time and adds it to the total.
            if (communication._userCommunicationTimeLog != null)
            {
                communication._userCommunicationTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

                Integer communicationTimeSpent = communication._userCommunicationTimeLog.calculateActivityTime();

                communication._userCommunicationTimeLog.setActivityTime(communicationTimeSpent);

                communication._userCommunicationTimeLog.persist();

                communication.updateTotalTimeSpent(communicationTimeSpent);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    } 

    @Override
    public List<PropertyValidation> validate() throws Exception
    {
        // The base class results come first, then the results for a fixed set of property names;
        // names not handled by `getValidateInfo` go to the base class, and null results are
        // skipped.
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

    public boolean wasStatusChange()
    {
        // True once any status change was recorded on this instance or a replaced status was taken
        // over in `persist`.
        return this._lastCommunicationStatusId != null;
    }
    
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        // Attribute support uses the lazily created communication repository.
        return this.getCommunicationRepository();
    }

    @Override
    protected RefreshElement getRefreshElement()
    {
        // Describes the refreshed task activity row; every call also queues entity and party role
        // refresh elements for this communication.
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
        // Refresh element for the generic entity row, keyed by the communication id, with a change
        // type derived from the entity state.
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
        // Refresh element keyed by party role, with the communication id as key and change value.
        RefreshElement refreshElement = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        
        refreshElement.setEntityId(EntityType.PartyRole.getValue());
        refreshElement.setEntityKey(_communicationId);
        refreshElement.setEntityKeyMapping("PartyRoleId");
        
        changes.put("PartyRoleId", this._communicationId);
        refreshElement.setChanges(changes);
        
        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        
        refreshElement.setChangeType(changeType);
        
        RefreshManager.getInstance().addRefreshElement(refreshElement);
    }
    
    private Integer calculateDatePlannedEnd() throws Exception
    {
        // Duration in minutes for the planned end: a customer attribute named by parameter 59
        // first, then parameter 58 for the definition, then 30.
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
                // Only the first attribute id listed in parameter 59 is used.
                List<Integer> attributesIds =  new ArrayList<Integer>(attributesForMaxDurationAppParameterValue.getIntValues());
                
                AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
                
                if (attributesIds.get(0) != null)
                {
                    List<Pair<String, Integer>> attributeIdAndValue = attributeValueRepository.findAttribute(attributesIds.get(0), this._customerPartyRoleId);
                    
                    // A direct attribute value is parsed as the number of minutes.
                    if (!attributeIdAndValue.isEmpty() && attributeIdAndValue.get(0).first != null)
                    {
                        value = Integer.valueOf(attributeIdAndValue.get(0).first);
                    }
                    else if (!attributeIdAndValue.isEmpty() && attributeIdAndValue.get(0).second != null)
                    {
                        // The attribute points to a value whose field holds the duration
                        IAppParameterValue reportTypeFieldId = appParameterValueManager.getAppParameterValue(Integer.valueOf(60), this._communicationDefinitionId, this._customerPartyRoleId);
                        
                        // Otherwise the referenced value is looked up through the field id from
                        // parameter 60 and parsed as minutes.
                        Object attributeValue = attributeValueRepository.findAttributeValue(reportTypeFieldId.getValueAsInt(), 17, attributeIdAndValue.get(0).second);
                        
                        if (attributeValue != null)
                        {            
                            value = Integer.valueOf((String)attributeValue);
                        }
                    }
                }
            }
        }
        
        // Parameter 58 for the definition is the common duration when no customer-specific value
        // was found.
        if (value == null && this._communicationDefinitionId != null)
        {
            IAppParameterValue commonValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(58), this._communicationDefinitionId);
            value = commonValue.getValueAsInt();
        }

        if (value == null)
        {
            // Example: with no customer attribute and no parameter 58 value, a start at 09:00
            // gives a planned end at 09:30.
            value = commonValueMaxDuration;
        }

        return value;
    }

    private boolean checkMultipleExecution() throws Exception
    {
        ActivityRestrictionManager manager = ActivityRestrictionManager.getInstance();
                
        // Delegates to the activity restriction manager's start check, the same one
        // `beforeSaveExtraValidation` uses.
        return manager.canStartCommunication(this);
    }
    //endregion Others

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
        // Only stored communications moved to another calendar day lose their RAO flag and
        // indicator definition; new ones and moves within the day keep them.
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

        // Planned dates are copied only after a status change and only when neither realization
        // date is set.
        if (this._dateInitiated == null && this._dateCompleted == null && changed)
        {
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
        // Example: definition id 12 gives the definition entity digits followed by 12.
        StringBuilder builder = new StringBuilder(EntityIdText);
        builder.append(this._communicationDefinitionId);
        return builder.toString();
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
        // The blank target starts at zero percent with target id 0 and the current user as parent;
        // an unsaved communication gives element id 0, which `persist` replaces later.
        Target result = new Target();
        result.setEntityId(EntityType.Communication.getValue());
        result.setEntityElementId(this._communicationId);
        result.setTimePercentage(BigDecimal.ZERO);
        result.setAccomplishedPercentage(BigDecimal.ZERO);
        result.setTargetId(0);
        result.setTargetTemplateId(template.getTargetTemplateId());
        result.setTargetTemplate(template);
        result.setTargetTemplateName(template.getName());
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
        // A new action context for this communication and party roles; it is tied to the id only
        // once the communication has one.
        this._actionContext = new ActionContext(0, EntityType.Communication.getValue(), EntityType.PartyRole.getValue());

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
        // Shares the creator behaviour list, so the context follows the same read-only rule as
        // customer and subject.
        this._contextProxy = new TaskContext(EntityType.Communication.getValue(), this._communicationId, EntityType.PartyRole.getValue());
        this._contextProxy.setPartyRoleContextBehavior(this._newAndUserCreatorBehavior);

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

        // Compares year, month and day only; any null date gives false.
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
        // The repository decides the flag; a new communication also gets the first New status of
        // its definition.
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
        // GPS support is created only for outgoing communications with a customer and a
        // destination address, and at most once per instance.
        if (this._direction.equals(1) && this._customerPartyRoleId != null && this._toAddressId != null)
        {
            PartyAddressRepository partyAddressRepository = new PartyAddressRepository();
            Integer addressGeoId = partyAddressRepository.findAddressGeoId(this._toAddressId);

            // Needs a geo id for the destination address; the customer party role is loaded when
            // not yet held.
            if (addressGeoId != null && this._gpsSupport == null)
            {
                Date currentDate = new Date();

                PartyRole partyRole = this._partyRole == null ? PartyRole.find(this._customerPartyRoleId.intValue()) : this._partyRole;

                // The support is built for the start of communication and then tied to this
                // communication's entity and id.
                this._gpsSupport = GpsSupportManager
                    .getInstance(partyRole)
                    .getGpsSupport(currentDate, this._customerPartyRoleId, addressGeoId,
                        EntityType.CommunicationDefinition.getValue(), this._communicationDefinitionId,
                        this, GeolocationExecutionPoint.StartOfCommunication);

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

        final boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.InProgress);
        final boolean isNew = this.getState().equals(EntityState.New);

        // Audited communication is read-only when a new communication already has one, or at any
        // time while in progress.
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

        // Audited user is read-only on a new communication that already has one, and at any time
        // while in progress.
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

        // The single behaviour is created once and updated in place on each call, so a caller
        // holding the list sees the latest value.
        if(this._biDirectionalBehavior == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            this._biDirectionalBehavior = new ArrayList<Behavior>();
            this._biDirectionalBehavior.add(behavior);
        }
        else
        {
            behavior = this._biDirectionalBehavior.get(0);
        }

        // Direction is read-only unless the definition is bi-directional.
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
            behavior = this._closedAndChangedUserOwnerBehavior.get(0);
        }

        // Editable only for the owner after the status has just changed to one carrying the
        // Executed marker; read-only in every other case.
        int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        boolean changed = this._lastCommunicationStatusId != null;

        boolean userAsChanged = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.Executed);

        boolean currentUserAsOwner = this._ownerPartyRoleId != null && this._ownerPartyRoleId.intValue() == currentUser;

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
            behavior = this._closedBehavior.get(0);
        }

        // Read-only unless the status carries the Executed marker.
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

        // Unsaved communications have no lacks; a null count from the repository is treated as 0.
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
        // Returns visible, required and read-only behaviours in that order; all are false outside
        // NotRelized.
        List<Behavior> listWithBehavior = new ArrayList<Behavior>(3);

        Behavior visibleBehavior = new Behavior(BehaviorType.Visible);
        Behavior requiredBehavior = new Behavior(BehaviorType.Required);
        Behavior readonlyBehavior = new Behavior(BehaviorType.ReadOnly);

        boolean containsNotRelizedMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.NotRelized);

        if(containsNotRelizedMarker)
        {
            visibleBehavior.setValue(true);

            // In NotRelized the reason is required right after a status change and read-only for a
            // loaded NotRelized communication.
            boolean changed = this._lastCommunicationStatusId != null;

            requiredBehavior.setValue(changed);
            readonlyBehavior.setValue(!changed);
        }
        else
        {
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

        // The restriction applies only with simultaneous execution on, content on the definition
        // and a status that could start; then the repository looks for an earlier communication in
        // progress.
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

        // Like the other status marker behaviors, this value is negated. The field is read-only
        // unless an Executed or NotRelized marker is present.
        behavior.setValue(!value);
        // The negated value follows the pattern shared by the status behaviour builders above.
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
        // Resolved once per instance from parameter 220 for the definition: -3375 gives No, -3374
        // gives Yes, and any other or missing value gives None.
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

        // A stored communication is editable by its creator only while its status carries New and
        // no marker other than New or CanDelete; null markers count as New.
        if (!this.getState().equals(EntityState.New))
        {
            int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            boolean containsNewMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions, StatusMarkerDefinition.New);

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

        // For a new communication with default behaviour applied, the customer is read-only once
        // both customer and audited user are set.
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

        // Like the creator rule, but Accepted, Default, DefaultWhileCopy and Reminder markers are
        // also allowed besides New and CanDelete.
        if (!this.getState().equals(EntityState.New))
        {
            int currentUser = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            boolean containsNewMarker = StatusMarkerDefinition.containsMarkerDefinition(markerDefinitions,StatusMarkerDefinition.New);

            if (markerDefinitions == null)
            {
                containsNewMarker = true;
            }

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

        // Stored communications allow planned date edits by owner or creator only while the status
        // carries New and no marker outside the allowed set.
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

            value = !(containsNewMarker && !containsOtherMarker && (userAsOwner || userAsCreator));
        }

        Integer datePlannedEditParameterValue = getDatePlannedEditParameterValue();

        // On an approved day, parameter 176 value -3328 forces planned dates of stored
        // communications to read-only whatever the status.
        if(this._dayApproved && datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3328) && !isNew)
        {
            behavior.setBehaviorType(BehaviorType.ReadOnly);
            behavior.setValue(true);
        }
        else
        {
            behavior.setValue(value);
        }

        return this._newPosAcceptedAndChangedUserOwnerAuthor;
    }

	
	//#endregion
	
	private boolean isExecutionAvailableForAppParameterValue() throws Exception
	{
		boolean isExecutionAvailable = true;
		
		// Outside the historical window, parameter 23 for the definition may limit execution to
		// the planned day: with -2915 only today's plan or an already started communication may
		// run.
		if (_daysBeforeRealisationVisit == null || _daysBeforeRealisationVisit == -1)
		{
			AppParameterValueManager instance = AppParameterValueManager.getInstance();
			
			IAppParameterValue paramValue = instance.getAppParameterValue(23, _communicationDefinitionId);
			
			if (paramValue != null && paramValue.hasValue())
			{
				String strValue = paramValue.getValue();
				
				if (strValue != null)
				{
					Integer value = Integer.valueOf(strValue);
					
					if (value == -2915)
					{
						boolean isPlannedStartDateCurrent = DateCalculator.isCurrentDate(_datePlannedStart);
						if(!isPlannedStartDateCurrent && _dateInitiated == null)
						{
							isExecutionAvailable = false;
						}
						else
						{
							isExecutionAvailable = true;
						}
					}
				}
			}
		}
		else
		{
			// Inside the historical window, execution depends on the visit still counting as
			// historical.
			isExecutionAvailable = isHistoricalVisit();
		}
		
		return isExecutionAvailable;
	}
	
	private boolean isPreviousCarEventClosed() throws Exception 
	{
		boolean result = true;

		if (_carEventTypeListRepository == null)
		{
			_carEventTypeListRepository = new CarEventTypeListRepository(null);
		}

		// The first possible car event decides: the fifth column holds its stereotype, and
		// DayBegin means the previous day was closed; an empty list also gives true.
		List<List<Object>> availableCarEventType = _carEventTypeListRepository.getPossibleEvents();

		if (!availableCarEventType.isEmpty())
		{
			final int DayBeginIndex = 4;
			Integer carEventStereotypeId = (Integer)availableCarEventType.get(0).get(DayBeginIndex);
			result = carEventStereotypeId.equals(CarEventStereotype.DayBegin.getValue());
		}

		return result;
	}
		
	private Boolean isUserAutor()
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		Boolean isAutor = false;
		
		// Compares the logged user with the creator; a null creator is never the author.
		if (_creatorPartyRoleId != null && _creatorPartyRoleId == userId)
		{
			isAutor = true;
		}
		
		return isAutor;
	}
	
	private Boolean isUserOwner()
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();		
		Boolean isOwner = false;
		
		if (_ownerPartyRoleId != null && _ownerPartyRoleId == userId)
		{
			isOwner = true;
		}
		
		return isOwner;
	}
	
	private boolean isAuditVisit()
	{
		boolean result = false;
		
		if (_communicationDefinition != null)
		{
			// A missing definition gives false.
			if (_communicationDefinition.getActivityStereotypeId() == ActivityStereotype.AuditVisit)
			{ 
				result = true;
			}
			else
			{ 
				result = false;
			}
		}
		
		return result;
	}
	
	private boolean isValidStatusForExecution() throws Exception
	{
		List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Executed);
		boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.InProgress);
		boolean isNotRelized = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.NotRelized);
		boolean result = false;
		boolean statsuWorkfloHasNextStatusToInitiated = false;
		
		// An in-progress status that is neither NotRelized nor Executed can be executed.
		if (isInProgress && !isNotRelized && !isExecuted)
		{
			result = true;
		}
		
		// Other open statuses can be executed when the workflow has a next status carrying
		// InProgress.
		if(!result && !isInProgress() && !isNotRelized && !isExecuted)
		{
			StatusWorkflowRepository repository = getStatusWorkflowRepository();
			
			Integer nextStatusId = repository.getNextStatusId(this, _communicationStatusId, StatusMarkerDefinition.InProgress.getValue(), true);
			
			if(nextStatusId != null)
			{
				statsuWorkfloHasNextStatusToInitiated = true;
			}
		}
		
		if(statsuWorkfloHasNextStatusToInitiated)
		{
			result = true;
		}
		return result;
	}

	private boolean isCommunicationNowClosed() throws Exception
	{
		List<StatusMarkerDefinition> lastStatusMarker = null;
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean lastContainCloseMarker = false;
		
		// The previous markers come from the same lazily filled map as the current ones.
		if(statusChanged)
		{
			if (_statusMarkerMap.isEmpty())
			{
				loadStatusMarkerMap();
			}
			
			lastStatusMarker = _statusMarkerMap.get(_lastCommunicationStatusId);
			lastContainCloseMarker = StatusMarkerDefinition.containsMarkerDefinition(lastStatusMarker, StatusMarkerDefinition.Executed);
		}
		
		List<StatusMarkerDefinition> actualStatusMarker = getStatusMarker();
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(actualStatusMarker, StatusMarkerDefinition.Executed);
		
		boolean result = true;
		
		// True only when a status change was recorded, the previous status was not Executed and
		// the current one is. Example: InProgress to Executed gives true; Executed to Executed
		// gives false.
		if (!statusChanged || lastContainCloseMarker || !isClosed)
		{
			result = false;
		}
		else if (statusChanged && isClosed)
		{
			result = true;
		}

		return result;
	}
	
	private boolean isGeographicAddress() 
	{
		boolean isGeographicAddress;
		// Compares the definition's address type with the geographic address entity type; the
		// definition must be loaded.
		isGeographicAddress = _communicationDefinition.getAddressTypeEntityId().equals(EntityType.GeographicAddress.getValue());
		return isGeographicAddress;
	}
	
	private boolean isForceBeginningAndEndOfTheDayEnabled() throws Exception
	{
		boolean result = false;
		
		// Historical visits are never forced; otherwise parameter 34 for the customer party role
		// must hold -2941.
		if (!isHistoricalVisit())
		{
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(34, _partyRole);
		
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				result = (appParameterValue.getValueAsInt() == -2941);
			}
		}
		
		return result;
	}
	
	//#region Methods
	
	private void initialize() throws Exception
	{	
		// Sets up the formatter and repositories, the activity entity id and an unresolved goal
		// default mode; both constructors call it before anything else.
		_dateFormatter = DateFormatter.getInstance();
		
		getCommunicationRepository();
		initCommunicationDefinitionRepository();
		
		setActivityDefinitionEntityId(EntityType.Communication.getValue());
		
		_goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeUndefined;
		
	}
	
	private void initializeNew() throws Exception
	{
		// A new communication is owned and created by the logged user, dated now, outgoing, with
		// priority id 2.
		int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		
		this.setOwnerPartyRoleId(currrentUserId);
		this.setCreatorPartyRoleId(currrentUserId);
		this.setDateCreated(new Date());

		_direction = CommunicationDirection.Outgoing.getValue();

		_taskPriorityId = 2;
		
		// The context is created before the activity log so it is tied to this communication from
		// the start.
		createNewCommunicationContext();
		
		_communicationLog = new ActivityLog(
				currrentUserId, 
				_communicationStatusId, 
				null, 
				currrentUserId, 
				_entity.getId());
		
	}
	
	private void initializeNewStatusMarker() throws Exception
	{
		// The first status carrying New, with Default as parameter, in the definition's workflow
		// becomes the status through the full status setter; nothing changes when the workflow has
		// none.
		StatusWorkflowRepository repository = getStatusWorkflowRepository();
		
		int statusWorkflowDefinitionId = _communicationDefinition.getStatusWorkflowDefinitionId();
		int statusMarkerDefinitionId = StatusMarkerDefinition.New.getValue();
		int parameterId = StatusMarkerDefinition.Default.getValue();
		
		Integer statusId = repository.getFirstStatusId(this, statusWorkflowDefinitionId, statusMarkerDefinitionId, parameterId);
		
		if(statusId != null)
		{
			setCommunicationStatusId(statusId);
		}
	}

	private boolean hasAnyAddressesToShow() throws Exception
	{
		if (_addressService == null)
		{
			_addressService = new AddressCollectionService(this);
		}

		// Creates the address service on first use and asks whether any address can be collected.
		return _addressService.hasAnyAddressesToCollect();
	}

	private PartyRoleOwnerRepository getPartyRoleOwnerRepository() throws Exception
	{
		// Created on first use by `loadTargets` for owner-based templates.
		if (_partyRoleOwnerRepository == null)
		{
			_partyRoleOwnerRepository = new PartyRoleOwnerRepository(null);
		}

		return _partyRoleOwnerRepository;
	}
	
	private List<Behavior> getNotClosedOrClosedAndChangedUserAuthor(List<StatusMarkerDefinition> statusMarkerDefinitions)
	{
		Behavior behavior;
		
		if (_notClosedOrClosedAndChangedUserAuthor == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_notClosedOrClosedAndChangedUserAuthor = new ArrayList<Behavior>();
			_notClosedOrClosedAndChangedUserAuthor.add(behavior);
		}
		else
		{
			behavior = _notClosedOrClosedAndChangedUserAuthor.get(0);
		}
		
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions,
																		   StatusMarkerDefinition.Executed);
		boolean isUserCreator = _creatorPartyRoleId != null && _creatorPartyRoleId == userId;
		// Content is editable by the creator unless the communication was already Executed when
		// loaded, with no status change recorded. Example: a loaded Executed communication is
		// read-only; after switching to Executed in this session it stays editable.
		boolean value = isClosed && !statusChanged || !isUserCreator ? false : true;
		
		behavior.setValue(!value);
		
		return _notClosedOrClosedAndChangedUserAuthor;
	}
	
	private List<Behavior> getNotClosedOrClosedAndChangedUserOwnerAuthor(List<StatusMarkerDefinition> statusMarkerDefinitions)
	{
		Behavior behavior;
		
		if (_notClosedOrClosedAndChangedUserOwnerAuthor == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_notClosedOrClosedAndChangedUserOwnerAuthor = new ArrayList<Behavior>();
			_notClosedOrClosedAndChangedUserOwnerAuthor.add(behavior);
		}
		else
		{
			behavior = _notClosedOrClosedAndChangedUserOwnerAuthor.get(0);
		}
		
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions,
																		   StatusMarkerDefinition.Executed);
		boolean isUserOwner = _ownerPartyRoleId != null && _ownerPartyRoleId == userId;
		boolean isUserCreator = _creatorPartyRoleId != null && _creatorPartyRoleId == userId;
		// Same rule as for the creator, but the owner may edit as well.
		boolean value = isClosed && !statusChanged || !isUserOwner && !isUserCreator ? false : true;
		
		behavior.setValue(!value);
		
		return _notClosedOrClosedAndChangedUserOwnerAuthor;
	}
	
	private List<Behavior> getReadOnlyAndNotRequiredBehavior()
	{
		Behavior behavior;
		Behavior requiredBehavior = new Behavior();
		requiredBehavior.setBehaviorType(BehaviorType.Required);
		
		_requiredBehavior = new ArrayList<Behavior>();
		_requiredBehavior.add(requiredBehavior);
		
		if (_readOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_readOnlyBehavior = new ArrayList<Behavior>();
			_readOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = _readOnlyBehavior.get(0);
			requiredBehavior = _requiredBehavior.get(0);
		}
		
		// Sets the origin address to read-only and not required.
		behavior.setValue(true); // ReadOnly = true
		requiredBehavior.setValue(false); // Required = false
		
		_readOnlyBehavior.addAll(_requiredBehavior);
		
		return _readOnlyBehavior;
	}
	
	private List<Behavior> getRequiredBehavior()
	{
		Behavior behavior;

		if (_requiredBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Required);
			_requiredBehavior = new ArrayList<Behavior>();
			_requiredBehavior.add(behavior);
		}
		else
		{
			behavior = _requiredBehavior.get(0);
		}

		// The cached Required behaviour is switched back to true on every call.
		behavior.setValue(true);
		
		return _requiredBehavior;
	}
	
	private List<Behavior> getReadOnlyBehavior()
	{
		Behavior behavior;
		
		if (_readOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_readOnlyBehavior = new ArrayList<Behavior>();
			_readOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = _readOnlyBehavior.get(0);
		}
		
		// The cached ReadOnly behaviour is set to true on every call.
		behavior.setValue(true);
		
		return _readOnlyBehavior;
	}
	
	/**
	 * Getting behaviour for the realization date fields, which depends on the status.
	 * The first behaviour is read-only unless the communication is in progress or now closed,
	 * the second one makes the fields required when the communication is now closed.
	 * Also copies planned dates to realization dates and restores them when no longer needed.
	 * @return list of read-only and required behaviours
	 * @throws Exception
	 */
	private List<Behavior> getRealizationDatesBehaviour() throws Exception
	{
		List<Behavior> result = new ArrayList<Behavior>();

		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.ReadOnly);
		
		// Realization dates can be edited only while in progress or right after closing.
		boolean readOnly = !inProgressOrNowClosed();
		behavior.setValue(readOnly);
		result.add(behavior);
				
		// Copy planned dates to realization dates when the communication is in progress or now closed.
		if(!readOnly && inProgressOrNowClosed() && realizationDatesVisible())
		{
			// Copies planned dates into empty realization dates when the definition allows manual
			// date changes, and remembers that it did.
			copyPlannedDatesToRealization();
			datesCopied = true;
		}
									
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(getStatusMarker(), 
																		   StatusMarkerDefinition.Executed);
		// When the fields turn read-only and the status is not Executed, the saved realization
		// values are put back and the copy flag is cleared.
		if(datesCopied && readOnly && !isClosed)
		{
			setDateInitiated(_beforeCopyDateInitiated);
			setDateCompleted(_beforeCopyDateCompleted);
			
			_beforeCopyDateInitiated = null;
			_beforeCopyDateCompleted = null;
			
			datesCopied = false;
		}
		
		Behavior reqBehavior = new Behavior();
		reqBehavior.setBehaviorType(BehaviorType.Required);
		// Realization dates become required only when the communication has just been closed.
		reqBehavior.setValue(isCommunicationNowClosed());
		result.add(reqBehavior);
								
		return result;
	}
	
	private List<Behavior> getStatusReadOnlyBehavior()
	{
		List<Behavior> result = new ArrayList<Behavior>();
		
		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.ReadOnly);
		// The status field is locked only when the editor was opened from communication execution.
		boolean readOnly = isCalledFromCommunicationExecution();
		behavior.setValue(readOnly); 
		result.add(behavior);

		return result;
	}
	
	private void loadStatusName() throws Exception
	{
		// Status names come from the status repository by id; a null status id is passed on as it
		// is.
		_statusName = getStatusRepository().getStatusName(_communicationStatusId);
	}
	
	private void loadCommunicationDefinition() throws Exception
	{
		// The definition comes from the definition repository; the marker cache is emptied because
		// markers depend on the definition's workflow.
		_communicationDefinition = _communicationDefinitionRepository.getCommunicationDefinition(_communicationDefinitionId);
		_statusMarkerMap.clear();
		
		if(this.getState() == EntityState.New)
			{
			// A new communication gets the definition name plus a space as subject, for example
			// the name followed by one trailing space; an empty name stays empty.
			String name = _communicationDefinition.getName();
			
			if (!name.isEmpty())
			{
				name = name + " ";
			}
			
			this.setSubject(name);
			
			initializeNewStatusMarker();
		}
	}
	
	private void loadDirectionName()
	{
		// 0 is labelled incoming and 1 outgoing; other values keep the previous label.
		if(_direction != null && _direction.equals(0))
		{
			_directionName = DirectionIncomingMessage;
		}
		else if(_direction != null && _direction.equals(1))
		{
			_directionName = DirectionOutcomingMessage;
		}
	}
	
	private void loadStatusMarkerMap() throws Exception
	{
		// Without a definition the map stays empty and the next lookup tries again.
		if (_communicationDefinition != null)
		{
			StatusMarkerRepository repository = new StatusMarkerRepository();
	
			// Match status marker definition with appropriate status.
			Integer statusWorkflowDefinitionId = _communicationDefinition.getStatusWorkflowDefinitionId();
			// Every status of the workflow is stored with its markers in one repository call.
			Map<Integer, List<StatusMarkerDefinition>> map = repository.load(statusWorkflowDefinitionId);
			_statusMarkerMap.putAll(map);
		}
	}
	
	private void loadDefaultCommunicationGoals() throws Exception
	{
		// Only new communications outside copy mode get default goals, and the previous defaults
		// are removed before the new set is added.
		if (this.getState() == EntityState.New && !_isCopyMode )
		{
			CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
			
			if (_defaultCommunicationGoal != null)
			{
				_communicationGoal.removeAll(_defaultCommunicationGoal);
			}
			
			_defaultCommunicationGoal = repository.getDefaultCommunicationGoalCollection(this, _communicationDefinitionId);
			
			_communicationGoal.addAll(_defaultCommunicationGoal);
		}
	}

	private void loadCommunicationContext() throws Exception
	{
		TaskContextRepository repository = new TaskContextRepository(null);
		
		// The stored context is reused; when none exists a new one is created for this
		// communication.
		_contextProxy = repository.findList(EntityType.Communication.getValue(), _communicationId);
		
		if(_contextProxy == null)
		{
			createNewCommunicationContext();
		}
		_contextProxy.setPartyRoleContextBehavior(_newAndUserCreatorBehavior);

	}
	
	private void loadActionContext() throws Exception
	{
		ActionContextRepository repository = new ActionContextRepository(null);
		
		List<ActionContext> list = 
				repository.findList(EntityType.Communication.getValue(), _communicationId, EntityType.PartyRole.getValue());
		
		// The first stored action context is used; when none exists a new one is created.
		if(!list.isEmpty())
		{
			_actionContext = list.get(0);
		}
		
		if (_actionContext == null)
		{
			createNewActionContext();
		}
		
		if (_actionContext != null)
		{
			// Listeners are told about the context after loading.
			onPropertyChange("Context", getContext());
		}
	}
	
	private void loadCommunicationLack() throws Exception
	{
		CommunicationLackRepository repository = new CommunicationLackRepository(null);
		List<CommunicationLack> list;
		
		// Stored lacks are loaded only for saved communications; otherwise, or when none exists,
		// an empty lack record is created with 1 as its last argument.
		if (_communicationId > 0)
		{
			list = repository.findList(_communicationId);
		
			if (!list.isEmpty())
			{
				_communicationLack = list.get(0);
			}
		}
		
		if (_communicationLack == null)
		{
			_communicationLack = new CommunicationLack(0, _communicationId, null, null, null, null, 1);
		}

		// The lack reason behaviours follow the current status right away.
		List<Behavior> behaviour = getCommunicationLackBehavior(this.getStatusMarker());
		_communicationLack.setCommunicationLackReasonIdBehavior(behaviour);
	}

	private void loadCommunicationAddress() throws Exception
	{
		Integer addressId = null;

		// Direction 0 shows the origin address and direction 1 the destination; the address type
		// comes from the definition.
		if (_direction != null && _direction.equals(0))
		{
			addressId = _fromAddressId;
		}
		else if (_direction != null && _direction.equals(1))
		{
			addressId = _toAddressId;
		}

		if (_communicationDefinition != null && addressId != null) 
		{
			int addressTypeEntityId = _communicationDefinition.getAddressTypeEntityId();

			Address address = _communicationRepository.loadCommunicationAddress(addressTypeEntityId, addressId);

			// A lookup that finds nothing keeps the previous address instead of clearing it.
			if (address != null)
			{
				_partyRoleAddress = address;
			}
		}
	}

	private void loadCustomerInfo() throws Exception
	{
		if (_customerPartyRoleId != null)
		{
			// Loads the customer together with the logged user's party role; without a customer
			// only the customer reference is cleared.
			_partyRole = PartyRole.find(_customerPartyRoleId);
			
			int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			_userPartyRole = PartyRole.find(currrentUserId);	
		}
		else
		{
			_partyRole = null;
		}
	}
	
	private boolean isPropertyEnabled(String propertyName) throws Exception
	{
		PropertyBehavior behaviors = getBehaviors(propertyName);
		// A property is enabled when it has no ReadOnly behaviour or that behaviour's value is
		// false.
		Behavior behavior = behaviors.getBehavior(BehaviorType.ReadOnly);

		return behavior == null || !behavior.isValue();
	}
	
	private boolean hasAnySignaturesToShow() throws Exception
	{
		// Service and collections are created on first use and shared with
		// `getSignatureCollections`.
		if (_signatureService == null)
		{
			_signatureService = new SignatureService(this);
		}
		if (_signatureCollections == null)
		{
			_signatureCollections = _signatureService.getSignaturesCollections();
		}
		return _signatureService.hasAnySignatures(_signatureCollections);
	}
	//#endregion

    
    /**
     * Retrieve task priority.
     * @throws Exception Exception.
     */
    private void loadTaskPriority() 
    	throws Exception
    {
        // Reloads the priority from its id, or clears it when there is no id.
        _taskPriority = _taskPriorityId == null
            ? null
            : TaskPriority.find(_taskPriorityId.intValue());
    }

    private void modifyRealizationEndDate()
        throws Exception
    {
    	// With manual date changes allowed, the realization end follows the planned end while in
    	// progress or right after closing.
    	if (inProgressOrNowClosed() == true && realizationDatesVisible() == true)
    	{
    		setDateCompleted(_datePlannedEnd);
    	}
    }
    
    private void modifyRealizationStartDate()
    	throws Exception
    {
    	// With manual date changes allowed, the realization start follows the planned start while
    	// in progress or right after closing.
    	if (inProgressOrNowClosed() == true && realizationDatesVisible() == true)
    	{
    		setDateInitiated(_datePlannedStart);
    	}
    }
    
    private boolean processGpsSupportJob(Context context, final GpsJobComplete gpsJobComplete) throws Exception
    {
        boolean result = false;
        GpsSupport gpsSupport = this.getGpsSupport();
        
        // Runs at most once at a time: no support object, or a job already started, returns false
        // without processing.
        if (gpsSupport == null || this.didGpsSupportStarted() == true)
        {
            return false; 
        }
        
        gpsSupport.setContext(context);
        
        // sprawdzenie czy istnieje zadanie blokujące
        result = gpsSupport.existsBlockingTask();
        // Marked started before processing, so a second call during the job returns false at once.
        this.setDidGpsSupportStarted(true);
        
        GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);
        
        // Only a blocking task gets the completion callback, which lowers the started flag on
        // termination and forwards terminate and complete to the caller.
        if (result == true)
        {
        	gpsProcessor.setGpsJobComplete(new GpsJobComplete()
            {
				@Override
				public void terminate() throws Exception
				{
					Communication.this.setDidGpsSupportStarted(false);
					if (gpsJobComplete != null)
					{
						gpsJobComplete.terminate();
					}
				}
				
				@Override
				public void continueInBackground() throws Exception
				{
				}
				
				@Override
				public void complete() throws Exception
				{
					if (gpsJobComplete != null)
					{
						gpsJobComplete.complete();
					}
				}
			});
        }
        // Processing starts in every case, blocking or not, and a touch activity context keeps the
        // processor.
        gpsProcessor.process();
        
        if (context instanceof TouchActivity)
        {
        	TouchActivity activity = (TouchActivity)context; 
        	activity.addGpsSupport(gpsProcessor);
        }
        
        return result;
    }
    
    private boolean realizationDatesVisible()
    {
    	// Manual date changes are allowed when the definition's value equals 1.
    	return _communicationDefinition.getUICanManuallyModifyDates() == 1; 
    }

    private void refreshAttributesBehaviors()
    {
    }

    private void refreshDateEnd()
    	throws Exception
    {
        // Recomputes the planned end from the planned start and the configured duration while
        // auto-complete is on; without a planned start nothing changes.
        if (_datePlannedStart != null && this._autoCompletePlannedEndDate)
        {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(_datePlannedStart);
            calendar.add(Calendar.MINUTE, calculateDatePlannedEnd());
            
            setDatePlannedEnd(new Date(calendar.getTime()));
        }
    }
    
    private void removeUnnecesseryProductScope(List<ProductScope> contracts) 
			throws Exception 
	{
		// Nothing is deleted when no scopes were held before.
		if(this._productScopeList == null || this._productScopeList.isEmpty()) return;
		
		List<Integer> productScopeToDelete = new ArrayList<Integer>();
		List<Integer> productScopeList = new ArrayList<Integer>();
		for(ProductScope productScope : this._productScopeList)
		{
			productScopeList.add(productScope.getProductScopeId());
		}
		List<Integer> newProductScopeList = new ArrayList<Integer>();
		for(ProductScope contract : contracts)
		{
			newProductScopeList.add(contract.getProductScopeId());
		}
		
		// Held scope ids missing from the new list are deleted through the repository. Example:
		// held 1, 2 and 3 with new 2 and 3 deletes 1.
		for(Integer productScopeId : productScopeList)
		{
			if(!newProductScopeList.contains(productScopeId)) productScopeToDelete.add(productScopeId);
		}
		if(this._productScopeRepository == null) this._productScopeRepository = new ProductScopeRepository(null);
		_productScopeRepository.deleteScopes(productScopeToDelete);
	}
    
    private void setTruePlannedDateModified()
    {
    	// Once set, the flag stays true for this instance.
    	if(_plannedDateModified == false)
			_plannedDateModified = true;
    }
    
    private void setupActivityModificationRepository(Date newStartDate, Date newEndDate)
    {
    	// The modification helper is created once and later only receives new target dates.
    	if(_activityModification == null)
    	{
    		_activityModification = new ActivityModification(this, newStartDate, newEndDate);
    	}
    	else
    	{
    		_activityModification.setTargetStartDate(newStartDate);
    		_activityModification.setTargetEndDate(newEndDate);
    	}
    }
    
	private void updateDayApproved() 
			throws Exception{
		// The repository decides approval for the planned range.
		_dayApproved = _communicationRepository.isDayApproved(_datePlannedStart, _datePlannedEnd);
	}
	
	private void updateIsAdditionalActivityFlag( Integer sourceCommunicationStatusId, 
												 Integer targetCommunicationStatusId )
			throws Exception
	{
		// Only real status changes with both planned dates set are checked, and only while the
		// current moment lies inside the planned range.
		if ( sourceCommunicationStatusId != null &&
				targetCommunicationStatusId != null &&
			 sourceCommunicationStatusId.compareTo( targetCommunicationStatusId ) != 0 &&
			 _datePlannedStart != null &&
			 _datePlannedEnd != null )
		{
			Date currentDate = new Date();
			
			if ( _datePlannedStart.compareTo( currentDate ) < 0 &&
				 _datePlannedEnd.compareTo( currentDate ) > 0 )
			{
				boolean isTargetStatusAccepted;
				boolean isTargetStatusInProgress;
				boolean isTargetStatusExecuted;
				boolean isCurrentDayApproved;
				boolean isCurrentStatusOnlyNew;
				
				List<StatusMarkerDefinition> currentStatusMarkers;				
				List<StatusMarkerDefinition> targetStatusMarkers;

				currentStatusMarkers = getStatusMarker( sourceCommunicationStatusId );
				targetStatusMarkers = getStatusMarker( targetCommunicationStatusId );

				List<StatusMarkerDefinition> validMarkers = new ArrayList<StatusMarkerDefinition>( 2 );

				validMarkers.add( StatusMarkerDefinition.New );
				validMarkers.add( StatusMarkerDefinition.CanDelete );

				// The source status must carry New with no marker besides New or CanDelete.
				isCurrentStatusOnlyNew =
					StatusMarkerDefinition.containsMarkerDefinition(currentStatusMarkers, StatusMarkerDefinition.New) &&
						!StatusMarkerDefinition.containsOtherMarkerDefinition(currentStatusMarkers, validMarkers);
				
				isTargetStatusAccepted = StatusMarkerDefinition.containsMarkerDefinition( 
					targetStatusMarkers,
					StatusMarkerDefinition.Accepted );

				isTargetStatusInProgress = StatusMarkerDefinition.containsMarkerDefinition( 
						targetStatusMarkers,
						StatusMarkerDefinition.InProgress );

				isTargetStatusExecuted = StatusMarkerDefinition.containsMarkerDefinition( 
						targetStatusMarkers,
						StatusMarkerDefinition.Executed );

			    // The current day must be approved, which is asked as a range from now to now.
			    isCurrentDayApproved = _communicationRepository.isDayApproved(currentDate, currentDate);
			    
			    // A communication on an approved day that moves from plain New to Accepted,
			    // InProgress or Executed becomes an additional activity; the flag is never turned
			    // off here.
			    if (_isAdditionalActivity == false && 
			    	 isCurrentDayApproved == true && 
			    	 isCurrentStatusOnlyNew == true && 
			    	 (isTargetStatusAccepted == true || isTargetStatusInProgress == true || isTargetStatusExecuted == true))
			    {	
					_isAdditionalActivity = true;
			    }
			}
		}
	}
	
	private void updateTotalTimeSpent(Integer communicationReadingTime) 
	{
		// A missing total starts from 0 before the measured time is added.
		if  (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}
		_totalTimeSpent += communicationReadingTime;
	}

    private void validateControlActivity() throws Exception 
    {
    	List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
    	List<Behavior> communicationLackBehavior = getCommunicationLackBehavior(statusMarkerDefinitions);
    	
    	// Stored communications push the full set of field behaviours; new ones only update
    	// Outcome, Direction and the lack reason.
    	if(_communicationId > 0)
    	{
			PropertyBehavior contextBehavior = new PropertyBehavior("PartyRoleContext",
					getNewAndUserCreatorBehavior(statusMarkerDefinitions, false));  
			if (_contextProxy != null)
			{
				_contextProxy.setPartyRoleContextBehavior(contextBehavior);
			}
			
			this.onPropertyBehaviorChange(new PropertyBehavior("CustomerPartyRoleId",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, true)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Context",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			this.onPropertyBehaviorChange(new PropertyBehavior("TaskPriorityId",
																			getNewOrAcceptedAndUserCreatorBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Subject",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Content",
																			getNotClosedOrClosedAndChangedUserAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Outcome",
																			getExecutedOrNotExecutedBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("ToAddressId",
																			getNotClosedOrClosedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("DatePlannedStart",
																			getNewPosAcceptedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("DatePlannedEnd",
																			getNewPosAcceptedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
																			
			// Direction follows the creator rule on bi-directional definitions and is read-only
			// otherwise.
			if(getCommunicationDefinition().getIsBiDirectional() == 1)
			{
				this.onPropertyBehaviorChange(new PropertyBehavior("Direction", 
																				getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			}
			else
			{
				this.onPropertyBehaviorChange(new PropertyBehavior("Direction",
																				getReadOnlyBehavior()));
			}
			if(_communicationLack != null)
			{
				_communicationLack.setCommunicationLackReasonIdBehavior(communicationLackBehavior);
            }
        }
		else
		{  					
			this.onPropertyBehaviorChange(new PropertyBehavior("Outcome", 
																			getExecutedOrNotExecutedBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Direction", getBiDirectionalBehavior()));
			if(_communicationLack != null)
			{
				_communicationLack.setCommunicationLackReasonIdBehavior(communicationLackBehavior);
            } 
		}
        // The origin address is editable under the owner rule only for incoming communications.
        if (_direction != null && _direction.equals(CommunicationDirection.Incoming.getValue()))
		{
			this.onPropertyBehaviorChange(new PropertyBehavior("FromAddressId", 
					getNotClosedOrClosedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
		}
		else
		{
			this.onPropertyBehaviorChange(new PropertyBehavior("FromAddressId",
					getReadOnlyAndNotRequiredBehavior()));
		}
    }
    
    private PropertyValidation validateDatePlannedEnd(Date datePlannedStart, Date datePlannedEnd,
			String propertyName, PropertyValidation result, Integer datePlannedEditParameterValue) 
			throws Exception {
    	
		// On an approved day with parameter value -3329, the new end must stay on the original
		// planned end's day.
		if(_dayApproved && 
				(datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3329)))
		{
			result = EntityValidationHelper.validateDateDay(this, propertyName,
					WaringApprovedDayMessage, datePlannedEnd,
					_datePlannedEndInitiated, true);
		}
		
		// The general date check runs only when the day check passed or did not apply; its result
		// replaces the earlier one.
		if(result == null || result.isCorrect())
		{
			result = EntityValidationHelper.validateDate(this, propertyName, datePlannedEnd, 
					datePlannedStart, true, DateReqErrorMessageEnd, DateFormatErrorMessage, 
					true, DateEndMinError, DateEndMaxError, EndDateRangeValueErrorMessage);
		}
		
		return result;
    }
    
	private PropertyValidation validateDatePlannedStart(Date datePlannedStart, Date datePlannedEnd,
			String propertyName, PropertyValidation result, Integer datePlannedEditParameterValue)
			throws Exception {
    	
		// On an approved day with parameter value -3329, the new start must stay on the original
		// planned start's day.
		if(_dayApproved && 
				(datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3329)))
		{
			result = EntityValidationHelper.validateDateDay(this, propertyName,
					WaringApprovedDayMessage, datePlannedStart,
					_datePlannedStartInitiated, true);
		}
    	
		// The general date check covers a required value, format, limits and range against the end
		// date.
		if(result == null || result.isCorrect())
		{
			result = EntityValidationHelper.validateDate(this, propertyName, datePlannedStart, 
					datePlannedEnd, false, DateReqErrorMessageStart, DateFormatErrorMessage, 
					true, DateStartMinError, DateStartMaxError, StartDateRangeValueErrorMessage); 
		}
		
		return result;
    }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		// Casting to the type parameter lets a checked throwable leave methods that do not declare
		// it, so advice and bodies pass exceptions on unchanged.
		throw (T) thrown;
	}

	/**
	 * Let the static body methods reach the base class versions of `afterCreation`, `afterLoad`
	 * and `persist`.
	 */
	private void super$afterCreation() throws Exception
	{
		super.afterCreation();
	}

	private void super$afterLoad() throws Exception
	{
		super.afterLoad();
	}

	private void super$persist() throws Exception
	{
		super.persist();
	}
}
