/*
 * Models a task or activity entity for a mobile client. It holds planned, activity and resolved
 * date ranges, status, owner, customer and attributes that depend on the task definition. From
 * these it works out which fields are read-only, required or visible, and whether a save may go
 * ahead. Status markers for the definition's status workflow are cached per instance; they drive
 * the automatic resolved dates, the owner hand-back on rejection and the behavior lists sent to
 * the UI through onPropertyBehaviorChange. The public operations afterCreation, persist, reject,
 * remove, the two auto-outcome setters, the two first-status setters and updateAllDayValue each
 * run as an AspectJ join point: a before hook, then advice that asks EntityOperationManager
 * whether to skip the body, then the body, with an after hook in finally. The task definition must
 * be loaded before anything that reads status markers or the stereotype.
 */
package mobile.touch.domain.entity.task;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.Application;
import zallatia.controls.calendar.items.ICalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ActivityStereotype;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.events.TaskEvent;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.ActionContextRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.repository.task.TaskContextRepository;
import mobile.touch.repository.task.TaskDefinitionRepository;
import mobile.touch.repository.task.TaskRepository;
import mobile.touch.service.ActivityRestrictionManager;

import neon.core.entity.IDynamicField;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.rules.RulesManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * Implements IActivityExecution and ICalendarEvent on top of the attribute support base class.
 * Attribute maps, the base persist and validate, and property notification come from that base
 * class. This class adds the task-specific dates, status transitions and UI behavior rules.
 */
public class Task extends AttributeSupportBaseEntityElement implements IActivityExecution, ICalendarEvent
{

	/**
	 * Added to a planned interval whose all-day flag is set. An all-day range is stored as 00:00
	 * to 23:59, so without this minute the displayed length would be one minute short of whole
	 * days.
	 */
	public static final int OneMinuteIntervalMilis = 60 * 1000;
	/**
	 * Used in two places: shown by beforeSaveExtraValidation when canStartTask refuses the task,
	 * and added as a validation error on DatePlannedStart when canCreateTask fails. It is
	 * translated once per instance, not once per class.
	 */
	private final String MultipleActivityErrorMessage = Dictionary.getInstance().translate("316969f5-525a-4750-800e-b18b1b69343b", "Aktywność nie może być realizowana wielokrotnie u tego samego klienta.", ContextType.UserMessage);
	/**
	 * Maximum lengths passed to EntityValidationHelper.validateText: 4000 for Content, 500 for
	 * Outcome and 100 for Title.
	 */
	private final int _contentLength = 4000;
	private final DateFormatter _dateFormatter = DateFormatter.getInstance();
	private final int _outcomeLength = 500;
	private final int _titleLength = 100;
	/**
	 * When true, setupTitle prefills a new task's title from the definition name. The constructor
	 * chain for loaded tasks passes true, but setupTitle ignores it for tasks that are not new.
	 */
	private boolean _forceDefinitionTitle = true;

	/**
	 * Zero means the task has not been stored yet. The contexts are bound to the task only when
	 * the id is positive, beforeSaveExtraValidation excludes the task from its own overlap check
	 * only when positive, and the behavior rules let an Executed status stay editable while the id
	 * is still 0.
	 */
	private int _id = 0;
	/**
	 * Cache mapping each status id to its markers, for the workflow of the current definition.
	 * getStatusMarker fills it lazily while it is empty, and it is cleared whenever the definition
	 * changes, because the status ids belong to one workflow.
	 */
	private Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<>();
	private Date _systemCreateDate = new Date();
	private StatusMarkerDefinition _taskWithSurveyStatusFlag = StatusMarkerDefinition.Unknown;
	/**
	 * Controls four steps: afterCreation sets business hours only when true,
	 * initValuesForStereotype applies stereotype defaults and the initial status only when true,
	 * setupTitle prefills the title only when true, and updateAllDay normalizes loaded date ranges
	 * only when false.
	 */
	private boolean _isNew = true;
	/**
	 * Records the final owner and status chosen during editing. setStatusId and setOwnerId both
	 * write the current owner and status into it after every change.
	 */
	private ActivityLog _taskLog;
	private Integer _ownerId;
	private Integer _priorityId;
	private boolean _canRefreshAttributesBehaviors;
	private Date _dateCreated;
	private Integer _statusId;

	/**
	 * Status held before the most recent setStatusId call. It is compared with _statusId to detect
	 * a status that has just changed, for example into Executed, which unlocks the resolved dates
	 * and makes the outcome visible and required.
	 */
	private Integer _lastStatusId;
	private String _title;
	private String _content;
	private Date _dateActivityStart;
	private Date _dateActivityEnd;
	private Date _datePlannedStart;
	private Date _datePlannedEnd;

	private Date _dateResolvedStart;
	private Date _dateResolvedEnd;
	private int _creatorId;
	private String _outcome;
	private Integer _customerPartyRoleId;
	private Integer _parentCommunicationId;
	private Integer _communicationId;

	private Boolean _inBusinessHours;
	private Boolean _visibleInCalendar;
	private Boolean _allDay;
	private Integer _sourceEntityId;

	private Integer _sourceEntityElementId;
	private Integer _activityTriggerDefinitionId;
	/**
	 * Activity dates as first known: the loaded values in the full constructor, or otherwise the
	 * first non-null value passed to the activity date setters. Later changes never overwrite
	 * them.
	 */
	private Date _initialDateActivityStart;
	private Date _initialDateActivityEnd;

	private Integer _featureEntityId;
	private Integer _featureEntityElementId;
	private Boolean _activityAllDay;
	private Boolean _plannedAllDay;
	private Boolean _resolvedAllDay;
	private Integer _systemReminderTimeId;

	/**
	 * One Entity descriptor shared by all tasks, built in the static block. Its id also feeds
	 * EntityIdText, which becomes the prefix of the activity type string.
	 */
	private static final Entity _entity;
	private static final Integer TaskEntityId;
	private final static String EntityIdText;
	private final static Integer UnknownPriority;
	/**
	 * Shown by beforeSaveExtraValidation when ActivityRestrictionManager reports that the planned
	 * range overlaps another task, checked for this definition and owner.
	 */
	public static final String ActivityOverlapErrorMessage = Dictionary.getInstance().translate("ba536ea4-eeca-4630-ab44-a542cc7344eb", "Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);

	/**
	 * Text assigned to the outcome by setAutoClosedOutcomeBody; the next constant plays the same
	 * role for setAutoRejectedOutcomeBody.
	 */
	public static final String AutoClosedOutcomeMessage = Dictionary.getInstance().translate("619fdd21-e5ae-4545-9b5f-1657567397bc", "Automatyczne wykonanie - zadanie nie jest już aktualne, bo sytuacja, z którą było związane, już nie zachodzi.", ContextType.UserMessage);
	public static final String AutoRejectedOutcomeMessage = Dictionary.getInstance().translate("aeae1a93-741b-43e9-b77d-e0b9f81c28f6", "Automatyczne odrzucenie - zadanie nie jest już aktualne, bo powstało nowe zadanie związane z tą samą sytuacją.", ContextType.UserMessage);
	/**
	 * Passed to validateDate for DateActivityEnd together with EndDateRangeValueErrorMessage; no
	 * minimum or maximum bound is supplied alongside them.
	 */
	private static final String DateEndMaxError = Dictionary.getInstance().translate("d3d8d41e-178b-4e1a-ae93-2061a97c2e51", "Data zakończenia nie może być większa niż", ContextType.UserMessage);
	private static final String DateEndMinError = Dictionary.getInstance().translate("646d83ef-9fb5-4e7f-a3db-be4525fd1201", "Data zakończenia nie może być mniejsza niż", ContextType.UserMessage);
	private static final String EndDateRangeValueErrorMessage = Dictionary.getInstance().translate("94f55930-0b45-4da2-9349-c3fe4e383c4c", "Data Do musi się zawierać w przedziale", ContextType.UserMessage);

	private static final String ContentLengthErrorMessage = Dictionary.getInstance().translate("69c110d3-6e4d-4b46-8bb2-3df6cade983e", "Pole Treść jest za długie.", ContextType.UserMessage);
	private static final String ContentRequiredErrorMessage = Dictionary.getInstance().translate("bf415bd2-8639-4889-82ec-ba7dcdac7d0f", "Pole Treść jest wymagane.", ContextType.UserMessage);
	private static final String DateFormatErrorMessage = Dictionary.getInstance().translate("8c45790e-d324-4b4c-a4a3-5a46ec562f85", "Wprowadzona data jest błędna.", ContextType.UserMessage);
	private static final String DateReqErrorMessageEnd = Dictionary.getInstance().translate("2a539f54-ee09-4da5-9108-580796b62d51", "Pole Do jest wymagane.", ContextType.UserMessage);
	private static final String DateReqErrorMessageStart = Dictionary.getInstance().translate("2d7061ed-99b4-412f-96f7-66a7c880463a", "Pole Od jest wymagane.", ContextType.UserMessage);

	private static final String OutcomeLengthErrorMessage = Dictionary.getInstance().translate("9518023c-5e9d-4a77-bca5-cf69fbb427ad", "Pole Efekt jest za długie.", ContextType.UserMessage);
	private static final String OutcomeRequiredErrorMessage = Dictionary.getInstance().translate("9b4384cb-7214-49ea-9d08-0da8dc28f8fe", "Pole Efekt jest wymagane.", ContextType.UserMessage);
	private static final String DateStartMaxError = Dictionary.getInstance().translate("80190f30-4d04-4b7b-9af6-af513ef50bf6", "Data rozpoczęcia nie może być większa niż", ContextType.UserMessage);
	private static final String DateStartMinError = Dictionary.getInstance().translate("aadfe012-7e91-4cc5-a650-1ac2bb44fbaf", "Data rozpoczęcia nie może być mniejsza niż", ContextType.UserMessage);

	public static final String WarningMessage = Dictionary.getInstance().translate("97308263-e11c-4a55-bbb5-300e18e078fa", "Uwaga", ContextType.UserMessage);

	private static final String PriorityRequiredErrorMessage = Dictionary.getInstance().translate("d4f16ecf-a7c6-4864-a76d-f00b7e20def5", "Priorytet zadania jest wymagany.", ContextType.UserMessage);

	private static final String StartDateRangeValueErrorMessage = Dictionary.getInstance().translate("a3331795-c74d-4854-93cf-6714d8e3b5bb", "Data Od musi się zawierać w przedziale", ContextType.UserMessage);
	private static final String StatusRequiredErrorMessage = Dictionary.getInstance().translate("c3d04a39-def3-44dd-ac19-f84c130e1ce0", "Status zadania jest wymagany.", ContextType.UserMessage);

	private static final String TitleLengthErrorMessage = Dictionary.getInstance().translate("5fc2c948-ecad-4f63-addb-ddc32cede295", "Pole Tytuł jest za długie.", ContextType.UserMessage);
	private static final String TitleRequiredErrorMessage = Dictionary.getInstance().translate("218902f9-d291-4bdd-bc09-91a001a1fa5a", "Pole Tytuł jest wymagane.", ContextType.UserMessage);
	/**
	 * The loaded definition. Its stereotype id, workflow id, calendar and business-hours modes and
	 * modification rule set steer most of the logic, so the methods that read them expect it to be
	 * set.
	 */
	private TaskDefinition _taskDefinition;
	/**
	 * Kept alongside the definition object for repository and parameter lookups. setDefinitionId
	 * and setTaskDefinition update both values together.
	 */
	private Integer _taskDefinitionId;

	private Integer _communicationTaskId;

	/**
	 * Calendar visibility chosen explicitly in the UI. While it is null,
	 * getUIActionCalendarVisible derives the value from the definition's calendar visibility mode.
	 */
	private Integer _UIActionCalendarVisible;

	/**
	 * Context records that link the task to party roles. Both are loaded or created in the
	 * constructors and receive the shared read-only behavior list, so their editability follows
	 * the task's status and creator.
	 */
	private TaskContext _contextProxy;
	private ActionContext _context;

	private Integer _activityDefinitionEntityId;
	/**
	 * Created on the first copy or move request, then reused with new target dates by
	 * setupActivityModificationRepository.
	 */
	private ActivityModification _activityModification;
	private String _activityType;
	/**
	 * Duration in minutes last computed by refreshDateEnd. When setStatusId backdates the resolved
	 * start, it prefers this value over a fresh calculateDuration call.
	 */
	private Integer _taskDuration;
	private TaskRepository _taskRepository;
	private StatusRepository _statusRepository;
	private String _statusName;
	/**
	 * Owner held before an automatic hand-back on rejection. restoreOwnerId puts it back once the
	 * status no longer carries the Rejected marker.
	 */
	private Integer _ownerIdBeforeRejection;
	/**
	 * Cached result of getPersonnelResponsibleContent, including its fallback value, so the app
	 * parameter is read only once.
	 */
	private Integer _personnelResponsibleContent;
	private TaskPriority _taskPriority;
	/**
	 * This list and the behavior lists below are created once and then changed in place.
	 * PropertyBehavior objects and contexts that hold the same list object therefore see later
	 * recalculations.
	 */
	private List<Behavior> _requiredBehavior;
	/**
	 * True when setStatusId filled the resolved dates itself on entering Executed. If the status
	 * later leaves Executed, those dates are cleared again.
	 */
	private boolean _automaticResolvedDate;
	private PartyRole _partyRole;
	private ArrayList<Behavior> _otherThanNewOrNotLoggedUser;
	private ArrayList<Behavior> _ownerIdBehavior;

	private ArrayList<Behavior> _closedOrOtherUser;
	private ArrayList<Behavior> _closedAndChangedOrNull;
	private List<Task> _tasksToDelete; // Local property used for storing tasks to delete.
	/**
	 * Other tasks that persistBody saves, each through its own persist, just before this task is
	 * saved.
	 */
	private List<Task> _historicalTask;
	/**
	 * Set by callers. When true and a planned end already exists, refreshDateEnd keeps that end
	 * instead of recomputing it from the duration.
	 */
	private boolean _isTaskWithSurvey;
	/**
	 * Static join point parts, one per wrapped public method. initJoinPoints creates them,
	 * numbered in this order: afterCreation, persist, reject, remove, setAutoClosedOutcome,
	 * setAutoRejectedOutcome, setFirstClosedStatus, setFirstRejectedStatus, updateAllDayValue.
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

	static
	{
		// Must run before any wrapped method executes, because the wrappers pass these static
		// parts to the aspect and to the advice methods.
		initJoinPoints();
		// Priority that initAbsenceValues assigns to new tasks of stereotype 3 or 4.
		UnknownPriority = 0;
		TaskEntityId = EntityType.Task.getValue();
		_entity = new Entity(TaskEntityId);
		// Text form of the entity id. setupActivityType uses it as the prefix of the activity
		// type.
		EntityIdText = Integer.toString(_entity.getId());
	}


	/**
	 * Lets EntityOperationManager intercept afterCreation. The manager receives the application,
	 * the target entity, the declaring type's simple name and the method name taken from the
	 * static part. When around returns false, afterCreationBody runs; when it returns true, the
	 * body is skipped. The other advice methods below follow the same pattern for their own
	 * bodies.
	 */
	private static final void afterCreationAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			// A true result means the manager has taken over the operation, so the task's own body
			// must not run as well.
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.afterCreationBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			// Checked exceptions from the manager or from the body leave unwrapped through
			// rethrow, which is why this method needs no throws clause.
			throw rethrow(throwable);
		}
	}

	/**
	 * Same interception, guarding persistBody. When around returns true, none of the merge,
	 * history, save or event steps in persistBody take place.
	 */
	private static final void persistAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.persistBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private static final void rejectAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.rejectBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same interception for removeBody. If the manager takes over, the task is not marked Deleted
	 * here.
	 */
	private static final void removeAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.removeBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private static final void setAutoClosedOutcomeAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.setAutoClosedOutcomeBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private static final void setAutoRejectedOutcomeAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.setAutoRejectedOutcomeBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Same interception for setFirstClosedStatusBody. The status lookup and setStatusId happen
	 * only when the manager does not handle the call.
	 */
	private static final void setFirstClosedStatusAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.setFirstClosedStatusBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private static final void setFirstRejectedStatusAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.setFirstRejectedStatusBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private static final void updateAllDayValueAdvice(Task task, JoinPoint thisJoinPoint, TouchEntityElementAspect aspectOf, AroundClosure aroundClosure, JoinPoint joinPoint, JoinPoint.StaticPart staticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = staticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) joinPoint.getTarget();
			String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
			{
				task.updateAllDayValueBody(thisJoinPoint);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Builds a new, unsaved task for the logged-in user, who becomes both creator and owner. The
	 * priority starts at 2, and the task log records the user with no status or owner yet. No
	 * definition is set here, so setDefinitionId must follow before anything that reads status
	 * markers, the title or the stereotype.
	 */
	public Task() throws Exception
	{
		super(_entity, null);
		// Creates the repository that persistBody and getAttributeSupportBaseRepository later use
		// directly.
		getTaskRepository();
		_isNew = true;
		// Runs before validateControlActivity, so the creator rule already sees the logged-in user
		// as the creator and leaves the fields editable.
		setNewEntityCreatorId();
		// Runs before the contexts are created, so the shared read-only behavior list already
		// exists when the contexts receive it. With a null status the marker list is null, and the
		// rules treat the task as New.
		validateControlActivity(_statusId);
		createNewActionContext();
		createNewTaskContext();

		int id = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		_taskLog = new ActivityLog(id, null, null);
		_ownerId = id;
		_priorityId = 2;

		loadTaskPriority();

		_canRefreshAttributesBehaviors = false;
	}

	/**
	 * Rebuilds a task from stored values. The definition is loaded before anything that reads
	 * status markers, the title or the stereotype. Then the contexts, priority, status name and
	 * customer are loaded and the all-day ranges are normalized. Finally afterCreation runs
	 * through its join point.
	 */
	public Task(int id, int definitionId, Date dateCreated, Integer statusId, int priorityId, String title, String content, Date dateActivityStart, Date dateActivityEnd, Date datePlannedStart,
			Date datePlannedEnd, Date dateResolvedStart, Date dateResolvedEnd, int creatorId, Integer ownerId, String outcome, Integer customerPartyRoleId, Integer parentCommunicationId,
			Integer communicationId, Date systemCreateDate, Boolean inBusinessHours, Boolean visibleInCalendar, Boolean allDay, Integer sourceEntityId, Integer sourceEntityElementId,
			Integer activityTriggerDefinitionId, boolean isNew, boolean forceDefinitionTitle,
			Integer featureEntityId, Integer featureEntityElementId, Boolean activityAllDay,
			Boolean plannedAllDay, Boolean resolvedAllDay, Integer systemReminderTimeId) throws Exception
	{
		super(_entity, null);
		getTaskRepository();
		_id = id;
		_dateCreated = dateCreated;
		_statusId = statusId;
		// Starting with equal status ids means no status change is seen until setStatusId is
		// called. A loaded Executed task therefore keeps its resolved dates read-only and its
		// outcome hidden.
		_lastStatusId = _statusId;
		_priorityId = priorityId;
		_title = title;
		_content = content;
		_dateActivityStart = dateActivityStart;
		_dateActivityEnd = dateActivityEnd;
		_datePlannedStart = datePlannedStart;
		_datePlannedEnd = datePlannedEnd;
		_dateResolvedStart = dateResolvedStart;
		_dateResolvedEnd = dateResolvedEnd;
		_creatorId = creatorId;
		_ownerId = ownerId;
		_outcome = outcome;
		_customerPartyRoleId = customerPartyRoleId;
		_parentCommunicationId = parentCommunicationId;
		_communicationId = communicationId;
		_systemCreateDate = systemCreateDate;
		_inBusinessHours = inBusinessHours;
		_visibleInCalendar = visibleInCalendar;
		_allDay = allDay;
		_sourceEntityId = sourceEntityId;
		_sourceEntityElementId = sourceEntityElementId;
		_activityTriggerDefinitionId = activityTriggerDefinitionId;
		_isNew = isNew;
		_forceDefinitionTitle = forceDefinitionTitle;
		// Snapshot of the activity dates as loaded. The activity date setters leave these fields
		// alone once they are non-null.
		_initialDateActivityStart = dateActivityStart;
		_initialDateActivityEnd = dateActivityEnd;

		_featureEntityId = featureEntityId;
		_featureEntityElementId = featureEntityElementId;
		_activityAllDay = activityAllDay;
		_plannedAllDay = plannedAllDay;
		_resolvedAllDay = resolvedAllDay;
		_systemReminderTimeId = systemReminderTimeId;

		setActivityDefinitionEntityId(EntityType.TaskDefinition.getValue());

		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		// The log starts from the loaded status and owner, so later setters record the final
		// values against them.
		_taskLog = new ActivityLog(userId, getStatusId(), getOwnerId());

		// Must be set before setupTitle and validateControlActivity: setupTitle reads the
		// definition's name, and the marker lookups read its workflow id.
		_taskDefinition = TaskDefinition.find(definitionId);
		_taskDefinitionId = definitionId;
		setupTitle();
		setupActivityType();
		// Computes the shared behavior lists before loadActionContext and loadTaskContext hand
		// them to the contexts.
		validateControlActivity(_statusId);
		loadActionContext();
		loadTaskContext();
		loadTaskPriority();
		loadStatusName();
		loadCustomerInfo();
		// Acts only on stored tasks. A loaded all-day activity or planned range forces the later
		// ranges onto whole days.
		updateAllDay();
		_canRefreshAttributesBehaviors = false;

		// Unlike the no-argument constructor, this path runs afterCreation, so the definition's
		// business-hours mode is applied to new tasks built this way.
		afterCreation();
	}

	/**
	 * Shorter form for tasks read from storage: isNew is passed as false and forceDefinitionTitle
	 * as true. Because setupTitle acts only on new tasks, the forced title has no effect here.
	 */
	public Task(int id, int definitionId, Date dateCreated, Integer statusId, int priorityId, String title, String content, Date dateActivityStart, Date dateActivityEnd, Date datePlannedStart,
			Date datePlannedEnd, Date dateResolvedStart, Date dateResolvedEnd, int creatorId, Integer ownerId, String outcome, Integer customerPartyRoleId, Integer parentCommunicationId,
			Integer communicationId, Date systemCreateDate,
			Boolean inBusinessHours, Boolean visibleInCalendar, Boolean allDay, Integer sourceEntityId, Integer sourceEntityElementId, Integer activityTriggerDefinitionId, Integer featureEntityId, Integer featureEntityElementId,
			Boolean activityAllDay, Boolean plannedAllDay, Boolean resolvedAllDay, Integer systemReminderTimeId) throws Exception
	{
		this(id, definitionId, dateCreated, statusId, priorityId, title, content, dateActivityStart, dateActivityEnd, datePlannedStart, datePlannedEnd, dateResolvedStart, dateResolvedEnd, creatorId, ownerId,
				outcome, customerPartyRoleId, parentCommunicationId, communicationId, systemCreateDate, inBusinessHours, visibleInCalendar, allDay, sourceEntityId, sourceEntityElementId,
				activityTriggerDefinitionId, false, true, featureEntityId, featureEntityElementId, activityAllDay, plannedAllDay, resolvedAllDay, systemReminderTimeId);
	}

	/**
	 * Builds the static part for each wrapped method: public, declared on Task, no parameters,
	 * throws Exception and returns void. The advice reads the method name from these parts and
	 * passes it to EntityOperationManager.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("Task.java", Task.class);
		ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 740);
		ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2432);
		ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "reject", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2477);
		ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2487);
		ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "setAutoClosedOutcome", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2496);
		ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "setAutoRejectedOutcome", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2504);
		ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "setFirstClosedStatus", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2541);
		ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "setFirstRejectedStatus", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2556);
		ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "updateAllDayValue", "mobile.touch.domain.entity.task.Task", "", "", "java.lang.Exception", "void"), 2592);
	}

	/**
	 * Looks the task up through the generic finder by its TaskId key, and casts the result to
	 * Task.
	 */
	public static Task find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("TaskId", id);
		return (Task) EntityElementFinder.find(entityIdentity, _entity);
	}

	/**
	 * Resolves the definition's workflow id, then asks the workflow repository for its first
	 * status that carries the New and Default markers. The task argument is forwarded to that
	 * lookup.
	 */
	public static Integer getTaskStatusId(Task task, int definitionId) throws Exception
	{
		TaskDefinitionRepository repo = new TaskDefinitionRepository(null);
		Integer statusWorkflowDefinitionId = repo.getStatusWorkflowDefinitionId(definitionId);

		StatusWorkflowRepository repo2 = new StatusWorkflowRepository();
		return repo2.getFirstStatusId(task, statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());
	}

	/**
	 * Reads the marker list for one status of the definition's workflow straight from the
	 * repository. It bypasses the per-instance cache used by getStatusMarker.
	 */
	public static List<StatusMarkerDefinition> getTaskStatusMarkerList(int statusId, int definitionId) throws Exception
	{
		StatusMarkerRepository taskStatusRepository = new StatusMarkerRepository();
		TaskDefinitionRepository taskDefinitionRepository = new TaskDefinitionRepository(null);
		Integer statusWorkflowDefId = taskDefinitionRepository.getStatusWorkflowDefinitionId(definitionId);
		return taskStatusRepository.getStatusMarkerList(statusId, statusWorkflowDefId);
	}


	/**
	 * Runs the base class's afterCreation first. Then, for new tasks only, it sets business hours
	 * from the definition's mode: 2 gives false, 4 gives null, and any other value gives true.
	 */
	private void afterCreationBody(JoinPoint thisJoinPoint)
	{
		try
		{
			super.afterCreation();
			if (isNew())
			{
				Integer actionBusinessHoursModeId = _taskDefinition.getActionBusinessHoursModeId();

				switch (actionBusinessHoursModeId)
				{
					case 2:
						_inBusinessHours = false;
						break;

					case 4:
						_inBusinessHours = null;
						break;

					default:
						_inBusinessHours = true;
						break;
				}
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Wrapped entry point. It runs the aspect's before hook, then afterCreationAdvice, with the
	 * after hook in finally so it runs even when the body throws. persist, reject, remove and the
	 * other wrapped methods below follow the same shape with their own static part.
	 */
	public void afterCreation() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_0, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_0);
			afterCreationAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_0);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_0);
		}
	}

	/**
	 * Runs extra checks before saving and returns false, after showing a warning, when the planned
	 * range overlaps another task or the task may not be started. The overlap test runs unless the
	 * status carries Rejected or Deleted, and it skips this task's own id so a stored task is not
	 * compared with itself.
	 */
	public boolean beforeSaveExtraValidation() throws Exception
	{
		boolean result = true;

		List<Integer> skippedActivity = new ArrayList<Integer>();
		if (_id > 0)
		{
			skippedActivity.add(_id);
		}
		ActivityRestrictionManager rm = ActivityRestrictionManager.getInstance();

		List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
		// A null marker list, for example when no status is set, still gets the overlap check.
		if ((statusMarkers == null) || ((!statusMarkers.contains(StatusMarkerDefinition.Rejected) && (!statusMarkers.contains(StatusMarkerDefinition.Deleted)))))
		{
			result = rm.isNotOverlappedTask(_taskDefinitionId, _ownerId, _datePlannedStart, _datePlannedEnd, skippedActivity);
		}

		if (!result)
		{
			showErrorMessage(WarningMessage, ActivityOverlapErrorMessage);
		}
		else
		{
			// Markers of the status held before the latest setStatusId call, or null when there
			// was none.
			List<StatusMarkerDefinition> lastStatusMarkers = null;
			if (_lastStatusId != null)
			{
				lastStatusMarkers = getStatusMarker(_lastStatusId);
			}

			// canStartTask is consulted when the status is InProgress, or when it is Realized or
			// Executed and the previous status was neither InProgress nor Executed. For example,
			// New to Executed is checked and InProgress to Executed is not, while a task that
			// stays InProgress is checked on every save.
			if (((statusMarkers != null) && ((statusMarkers.contains(StatusMarkerDefinition.InProgress)) || ((statusMarkers.contains(StatusMarkerDefinition.Realized) || (statusMarkers
					.contains(StatusMarkerDefinition.Executed))) && ((lastStatusMarkers == null) || ((!lastStatusMarkers.contains(StatusMarkerDefinition.InProgress)) && (!lastStatusMarkers.contains(StatusMarkerDefinition.Executed))))))))
			{
				result = rm.canStartTask(this);
			}

			if (!result)
			{
				showErrorMessage(WarningMessage, MultipleActivityErrorMessage);
			}
		}

		return result;
	}

	/**
	 * @return true jeśli zadanie może zostać skopiowane z nową datą (na podanym
	 *         przedziale czasowym)
	 */
	public boolean canBeCopied(Date newStartDate, Date newEndDate) throws Exception
	{
		boolean canBeCopied = false;
		// Retargets the shared modification helper to the new range. Operation id 1 is also used
		// by makeCopy; canBeMoved sets 2 before calling the same canBeCopied check.
		setupActivityModificationRepository(newStartDate, newEndDate);

		_activityModification.setOperationId(1);
		canBeCopied = _activityModification.canBeCopied();
		return canBeCopied;
	}

	public boolean canBeDeleted() throws Exception
	{
		// Converts the 0/1 flag from getDeleteEnabled into a boolean.
		return (getDeleteEnabled() == 1);
	}

	/**
	 * @return true jeśli aktywność może zostać przesunięta na nową datę
	 *         początku i końca (newStartDate oraz newEndDate)
	 */
	public boolean canBeMoved(Date newStartDate, Date newEndDate) throws Exception
	{
		setupActivityModificationRepository(newStartDate, newEndDate);

		_activityModification.setOperationId(2);
		return _activityModification.canBeCopied();
	}


	public Boolean getActivityAllDay()
	{
		return _activityAllDay;
	}

	/**
	 * Recomputes the combined _allDay. This flag is picked only when no resolved or planned range
	 * with its own flag takes precedence, and no property change is fired.
	 */
	public void setActivityAllDay(Boolean activityAllDay) throws Exception
	{
		_activityAllDay = activityAllDay;
		calculateAllDay();
		modified();
	}

	public Integer getActivityDefinitionEntityId()
	{
		return _activityDefinitionEntityId;
	}

	public void setActivityDefinitionEntityId(Integer activityDefinitionEntityId)
	{
		_activityDefinitionEntityId = activityDefinitionEntityId;
	}

	public Integer getActivityId()
	{
		return _id;
	}

	public Integer getActivityTriggerDefinitionId()
	{
		return _activityTriggerDefinitionId;
	}

	/**
	 * Ustawienie Id definicji wyzwalacza aktywnosci
	 *
	 * @param activityTriggerDefinitionId
	 *        Id definicji wyzwalacza aktywnosci
	 */
	public void setActivityTriggerDefinitionId(Integer activityTriggerDefinitionId) throws Exception
	{
		_activityTriggerDefinitionId = activityTriggerDefinitionId;
		onPropertyChange("ActivityTriggerDefinitionId", _activityTriggerDefinitionId);
		modified();
	}

	public String getActivityType()
	{
		return _activityType;
	}

	public void setActivityType(String activityType) throws Exception
	{
		_activityType = activityType;
		onPropertyChange("ActivityType", _activityType);
		modified();
	}

	public Boolean getAllDay()
	{
		return _allDay;
	}

	public void setAllDay(Boolean allDay) throws Exception
	{
		_allDay = allDay;
		modified();
	}

	/**
	 * Flaga Pozwól na przypomnienia należąca do definicji
	 *
	 * @return wartość of pola Pozwól na przypomnienia
	 */
	public Boolean getAllowSystemReminders()
	{
		return getTaskDefinition().getAllowSystemReminders();
	}

	public void setAllowSystemReminders(Boolean allowSystemReminders)
	{
		getTaskDefinition().setAllowSystemReminders(allowSystemReminders);
	}

	/**
	 * Attributes are defined per task definition, so the attribute owner is the definition entity
	 * with _taskDefinitionId. Attribute values are stored against the task entity and the task id
	 * instead.
	 */
	public Integer getAttributeEntityElementId() throws Exception
	{
		return _taskDefinitionId;
	}

	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.TaskDefinition.getValue();
	}

	public Integer getAttributeValueEntityElementId()
	{
		return _id;
	}

	public Integer getAttributeValueEntityId()
	{
		return getEntity().getId();
	}

	/**
	 * Returns the read-only, required or visible rules for one property, recomputed from the
	 * current status's markers. The known property names each map to a helper; any other name
	 * falls back to the base class. Several helpers return shared lists that they update in place,
	 * so a returned PropertyBehavior also reflects later recalculations.
	 */
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		List<Behavior> behaviors = null;

		List<StatusMarkerDefinition> statusMarkers = null;
		if (_statusId != null)
		{
			statusMarkers = getStatusMarker(_statusId);
		}

		if (propertyName.equals("CustomerPartyRoleId"))
		{
			behaviors = getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers);
		}
		else if (propertyName.equals("OwnerId"))
		{
			behaviors = getOwnerIdBehavior(statusMarkers);
		}
		else if (propertyName.equals("PriorityId"))
		{
			behaviors = getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers);
		}
		else if (propertyName.equals("Title"))
		{
			behaviors = getBehaviorTitle(statusMarkers);
		}
		else if (propertyName.equals("Content"))
		{
			behaviors = getBehaviorContent(statusMarkers);
		}
		else if (propertyName.equals("Outcome"))
		{
			behaviors = getBehaviorOutcome(statusMarkers);
			// Appends the shared Required behavior, forced to true, after the computed Visible and
			// Required entries. getBehaviorOutcome builds a fresh list on each call, so this
			// append never grows a shared list.
			behaviors.addAll(getRequiredBehavior());
		}
		else if (propertyName.equals("DateActivityStart"))
		{
			behaviors = getBehaviorDateActivity(statusMarkers);
		}
		else if (propertyName.equals("DateActivityEnd"))
		{
			behaviors = getBehaviorDateActivity(statusMarkers);
		}
		else if (propertyName.equals("DatePlannedStart"))
		{
			// Planned dates are read-only for a closed status or for anyone other than the owner.
			behaviors = getClosedOrOtherUserBehavior(statusMarkers);
		}
		else if (propertyName.equals("DatePlannedEnd"))
		{
			behaviors = getClosedOrOtherUserBehavior(statusMarkers);
		}
		else if (propertyName.equals("DateResolvedStart"))
		{
			// Resolved dates become editable only right after the status changed into Executed.
			behaviors = getClosedAndChangedOrNull(statusMarkers);
		}
		else if (propertyName.equals("DateResolvedEnd"))
		{
			behaviors = getClosedAndChangedOrNull(statusMarkers);
		}

		PropertyBehavior propertyBehavior;

		if (behaviors == null)
		{
			propertyBehavior = super.getBehaviors(propertyName);
		}
		else
		{
			propertyBehavior = new PropertyBehavior(propertyName, behaviors);
		}

		return propertyBehavior;
	}
	
	public Integer getCommunicationId()
	{
		return _communicationId;
	}

	public void setCommunicationId(Integer communicationId)
	{
		_communicationId = communicationId;
	}

	public Integer getCommunicationTaskId()
	{
		return _communicationTaskId;
	}

	public void setCommunicationTaskId(Integer communicationTaskId)
	{
		_communicationTaskId = communicationTaskId;
	}

	/**
	 * Zawartość
	 *
	 * @return wartość of pola Zawartość
	 */
	public String getContent()
	{
		return _content;
	}

	public void setContent(String content) throws Exception
	{
		_content = content;
		onPropertyChange("Content", _content);
		modified();

	}

	/**
	 * Kontekst
	 *
	 * @return wartość of pola Kontekst
	 */
	public ActionContext getContext()
	{
		return _context;
	}

	/**
	 * The context receives the shared creator-rule list, so its concerned-element field becomes
	 * read-only together with the task's own fields.
	 */
	public void setContext(ActionContext context) throws Exception
	{
		_context = context;
		onPropertyChange("Context", _context);
		modified();
		_context.setConcernsElementIdBehavior(_otherThanNewOrNotLoggedUser);
	}

	/**
	 * Kontekst zadania
	 *
	 * @return wartość of pola Kontekst zadania
	 */
	public TaskContext getContextProxy()
	{
		return _contextProxy;
	}

	/**
	 * As in setContext, the new context receives the shared creator-rule list for its party-role
	 * field.
	 */
	public void setContextProxy(TaskContext contextProxy) throws Exception
	{
		_contextProxy = contextProxy;
		onPropertyChange("ContextProxy", _contextProxy);
		modified();
		_contextProxy.setPartyRoleContextBehavior(_otherThanNewOrNotLoggedUser);
	}

	public int getCreatorId()
	{
		return _creatorId;
	}

	public void setCreatorId(Integer creatorId) throws Exception
	{
		_creatorId = creatorId;
		onPropertyChange("CreatorId", _creatorId);
		modified();
	}

	/**
	 * Klient
	 *
	 * @return wartość of pola Klient
	 */
	public PartyRole getCustomerPartyRole() throws Exception
	{
		// Loads the party role lazily when an id exists but no object has been fetched yet.
		if ((_partyRole == null) && (_customerPartyRoleId != null))
		{
			loadCustomerInfo();
		}

		return _partyRole;
	}

	/**
	 * Id klienta
	 * ID Klienta dla którego realizowane jest zadanie
	 *
	 * @return wartość of pola Id klienta
	 */
	public Integer getCustomerPartyRoleId()
	{
		return _customerPartyRoleId;
	}

	/**
	 * Changing the customer recomputes the planned end, because calculateDuration can take a
	 * duration specific to that customer.
	 */
	public void setCustomerPartyRoleId(Integer customerPartyRoleId) throws Exception
	{
		_customerPartyRoleId = customerPartyRoleId;
		refreshAttributesBehaviors();
		refreshDateEnd();
		onPropertyChange("CustomerPartyRoleId", _customerPartyRoleId);
		modified();
	}

	public int getCustomerPartyRoleSpecified()
	{
		// Gives 1 when an id other than null or 0 is set, otherwise 0.
		return ((_customerPartyRoleId != null) && (_customerPartyRoleId != 0)) ? 1 : 0;
	}

	/**
	 * Data zakończenia aktywności
	 *
	 * @return wartość of pola Data zakończenia aktywności
	 */
	public Date getDateActivityEnd()
	{
		return _dateActivityEnd;
	}

	/**
	 * Updates _activityAllDay from the new range and records the first non-null value as the
	 * initial end.
	 */
	public void setDateActivityEnd(Date dateActivityEnd) throws Exception
	{
		_dateActivityEnd = dateActivityEnd;

		if (_initialDateActivityEnd == null)
		{
			_initialDateActivityEnd = dateActivityEnd;
		}

		updateActivityAllDay();
		onPropertyChange("DateActivityEnd", _dateActivityEnd);
		modified();
	}

	/**
	 * Data rozpoczęcia aktywności
	 *
	 * @return wartość of pola Data rozpoczęcia aktywności
	 */
	public Date getDateActivityStart()
	{
		return _dateActivityStart;
	}

	/**
	 * Mirrors setDateActivityEnd for the start: the first non-null value becomes the initial start
	 * and the activity all-day flag is re-evaluated.
	 */
	public void setDateActivityStart(Date dateActivityStart) throws Exception
	{
		_dateActivityStart = dateActivityStart;

		if (_initialDateActivityStart == null)
		{
			_initialDateActivityStart = dateActivityStart;
		}

		updateActivityAllDay();
		onPropertyChange("DateActivityStart", _dateActivityStart);
		modified();
	}

	/**
	 * Data utworzenia
	 *
	 * @return wartość of pola Data utworzenia
	 */
	public Date getDateCreated()
	{
		return _dateCreated;
	}

	public void setDateCreated(Date dateCreated) throws Exception
	{
		_dateCreated = dateCreated;
		onPropertyChange("DateCreated", _dateCreated);
		modified();
	}


	/**
	 * Planowana data zakończenia
	 *
	 * @return wartość of pola Planowana data zakończenia
	 */
	public Date getDatePlannedEnd()
	{
		return _datePlannedEnd;
	}

	/**
	 * Re-evaluates _plannedAllDay from the two planned dates, but not the combined _allDay flag.
	 */
	public void setDatePlannedEnd(Date datePlannedEnd) throws Exception
	{
		_datePlannedEnd = datePlannedEnd;
		updatePlannedAllDay();
		onPropertyChange("DatePlannedEnd", _datePlannedEnd);
		modified();
	}

	/**
	 * Planowana data rozpoczęcia
	 *
	 * @return wartość of pola Planowana data rozpoczęcia
	 */
	public Date getDatePlannedStart()
	{
		return _datePlannedStart;
	}

	/**
	 * When the task has no planned range yet and a start is given, the end is derived by adding
	 * calculateDuration minutes; for example, 09:00 with a 30 minute duration gives 09:30. For
	 * stereotype 3, which isAbsence tests for, the start and the derived end go into the activity
	 * dates instead, and the planned start itself is never stored.
	 */
	public void setDatePlannedStart(Date datePlannedStart) throws Exception
	{
		// Read first because it dereferences the definition, which therefore must be set before
		// this setter is called.
		boolean isAbsence = isAbsence();

		if (_datePlannedStart == null && _datePlannedEnd == null && datePlannedStart != null)
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(datePlannedStart);
			calendar.add(Calendar.MINUTE, calculateDuration());

			if (isAbsence)
			{
				setDateActivityStart(datePlannedStart);
				setDateActivityEnd(new Date(calendar.getTime()));
			}
			else
			{
				setDatePlannedEnd(new Date(calendar.getTime()));
			}
		}

		// For absence tasks the planned start stays unset; only its all-day flag is refreshed
		// below.
		if (!isAbsence)
		{
			_datePlannedStart = datePlannedStart;
			onPropertyChange("DatePlannedStart", _datePlannedStart);
			modified();
		}

		updatePlannedAllDay();
	}

	/**
	 * Data zakończenia
	 *
	 * @return wartość of pola Data zakończenia
	 */
	public Date getDateResolvedEnd()
	{
		return _dateResolvedEnd;
	}

	/**
	 * Ustawia datę zakończenia zadania
	 */
	public void setDateResolvedEnd(Date dateResolvedEnd) throws Exception
	{
		_dateResolvedEnd = dateResolvedEnd;
		updateResolvedAllDay();
		onPropertyChange("DateResolvedEnd", _dateResolvedEnd);
		modified();
	}

	/**
	 * Data rozpoczęcia
	 *
	 * @return wartość of pola Data rozpoczęcia
	 */
	public Date getDateResolvedStart()
	{
		return _dateResolvedStart;
	}

	/**
	 * Ustawia datę rozpoczęcia zadania
	 */
	public void setDateResolvedStart(Date dateResolvedStart) throws Exception
	{
		_dateResolvedStart = dateResolvedStart;
		updateResolvedAllDay();
		onPropertyChange("DateResolvedStart", _dateResolvedStart);
		modified();
	}

	/**
	 * Data realizacji zadania : Data rozpoczęcia - Data zakończenia
	 *
	 * @return wartość of pola Data realizacji zadania
	 */
	public String getDateTask()
	{
		// Builds a display string from getDateTaskStart and getDateTaskEnd. The end's date part is
		// left out when both fall on the same local day, so 09:00 and 10:30 on one day give
		// "<date> 09:00 - 10:30", while a range across days prints both dates. With only one side
		// set, just that side is printed; with neither, the result is empty.
		Date startDate = getDateTaskStart();
		Date endDate = getDateTaskEnd();
		StringBuilder builder = new StringBuilder();

		if (startDate != null)
		{
			String date = _dateFormatter.formatDate(startDate);
			String time = _dateFormatter.formatTime(startDate);

			builder.append(date);
			builder.append(" ");
			builder.append(time);
		}

		if (endDate != null)
		{
			String date = _dateFormatter.formatDate(endDate);
			String time = _dateFormatter.formatTime(endDate);

			if (startDate == null)
			{
				builder.append(date);
				builder.append(" ");
				builder.append(time);
			}
			else
			{
				builder.append(" - ");

				if (!dateEquals(startDate, endDate))
				{
					builder.append(date);
					builder.append(" ");
				}

				builder.append(time);
			}
		}

		return builder.toString();
	}

	/**
	 * Data zakończenia zadania ( Data zakończenia)
	 *
	 * @return Date
	 */
	public Date getDateTaskEnd()
	{
		// Uses the end of the range whose start getDateTaskStart picks: resolved when a resolved
		// start exists, otherwise planned when a planned start exists, otherwise activity. Because
		// the choice follows the start field, a resolved start without a resolved end yields null
		// even when a planned end is set.
		Date date;

		if (_dateResolvedStart != null)
		{
			date = _dateResolvedEnd;
		}
		else if (_datePlannedStart != null)
		{
			date = _datePlannedEnd;
		}
		else
		{
			date = _dateActivityEnd;
		}

		return date;
	}

	/**
	 * Data rozpoczęcia zadania ( Data rozpoczęcia)
	 *
	 * @return Date
	 */
	public Date getDateTaskStart()
	{
		// Priority is resolved, then planned, then activity start. Unlike getStartDate, there is
		// no fallback to the creation date.
		Date date;

		if (_dateResolvedStart != null)
		{
			date = _dateResolvedStart;
		}
		else if (_datePlannedStart != null)
		{
			date = _datePlannedStart;
		}
		else
		{
			date = _dateActivityStart;
		}

		return date;
	}

	/**
	 * ponizsze własnoski są przypisywane w definicji zadania stąd metoda
	 * get/set jest delegowana do tej definicji
	 */
	public Integer getDefaultSystemReminderTimeId()
	{
		return getTaskDefinition().getDefaultSystemReminderTimeId();
	}

	public void setDefaultSystemReminderTimeId(Integer defaultSystemReminderTimeId)
	{
		getTaskDefinition().setDefaultSystemReminderTimeId(defaultSystemReminderTimeId);
	}

	/**
	 * Definicja
	 *
	 * @return wartość of pola Definicja
	 */
	public int getDefinitionId()
	{
		// Returns 0 when no definition is loaded.
		int id = 0;
		if (_taskDefinition != null)
		{
			id = _taskDefinition.getId();
		}

		return id;
	}

	/**
	 * Ustawienie Id definicji zadania
	 *
	 * @param definitionId
	 *        Id definicji zadania
	 * @throws Exception
	 */
	public void setDefinitionId(Integer definitionId) throws Exception
	{
		// Null is ignored. The marker cache is cleared because the old status ids belong to the
		// previous workflow. Attributes are reloaded for the new definition, then the title,
		// activity type, stereotype defaults with the initial status, and calendar visibility are
		// derived in that order.
		if (definitionId != null)
		{
			_taskDefinition = TaskDefinition.find(definitionId);
			_taskDefinitionId = definitionId;
			_statusMarkerMap.clear();

			reloadAttributes();
			reloadBinaryAttributes();
			setupTitle();
			setupActivityType();
			initValuesForStereotype();
			calculateVisibleInCalendar();
		}
	}

	/**
	 * Stereotype 4 can always be deleted. Any other stereotype can be deleted only when the
	 * logged-in user created the task and its status carries the CanDelete marker. The result is
	 * returned as 1 or 0.
	 */
	public Integer getDeleteEnabled() throws Exception
	{
		boolean result;

		Integer stereotypeId = _taskDefinition.getActivityStereotypeId();

		switch (stereotypeId)
		{
			case 4:
				result = true;
				break;

			default:
				result = getIsCreator() && statusInDeleteMarker();
				break;
		}

		return (!result) ? 0 : 1;
	}

	/**
	 * Searches the attribute maps in a fixed order: simple, one-of-many, many-of-many, binary,
	 * binary collection, photo, photo collection. It returns the first match, or null. Each check
	 * goes through the map's getter before the field is read; getTaskSimpleAttributes calls
	 * loadAttributes first.
	 */
	public IDynamicField getDynamicField(Integer attributeDefinitionId) throws Exception
	{
		IDynamicField dynamicField = null;

		if (getTaskSimpleAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _simpleAttributes.get(attributeDefinitionId);
		}
		else if (getOneOfManyAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _oneOfManyAttributes.get(attributeDefinitionId);
		}
		else if (getManyOfManyAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _manyOfManyAttributes.get(attributeDefinitionId);
		}
		else if (getBinaryAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _binaryAttributes.get(attributeDefinitionId);
		}
		else if (getBinaryCollectionAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _binaryCollectionAttributes.get(attributeDefinitionId);
		}
		else if (getPhotoAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _photoAttributes.get(attributeDefinitionId);
		}
		else if (getPhotoCollectionAttributes().containsKey(attributeDefinitionId))
		{
			dynamicField = _photoCollectionAttributes.get(attributeDefinitionId);
		}

		return dynamicField;
	}

	@Override
	public Object getDynamicFieldValue(Integer dynamicFieldId) throws Exception
	{
		// A missing id gives null; otherwise the field's current value is returned.
		AttributeValue dynamicField = (AttributeValue) getDynamicField(dynamicFieldId);
		return (dynamicField != null) ? dynamicField.getValue() : null;
	}

	/**
	 * metoda zwraca 1 jezeli wartości zadania mogą być edytowane w przeciwnym
	 * wypadku 0
	 *
	 * @return int
	 */
	public int getEditable() throws Exception
	{
		// The base rule depends on the stereotype. Stereotype 3 requires the logged-in user to be
		// the creator, 4 is always editable, and the others need the user to be the owner or the
		// creator, or the task to have no owner. A positive result can then be overridden by the
		// definition's modification rule set, evaluated against this task with true passed as its
		// second argument. A negative result is final.
		boolean result;

		Integer stereotypeId = _taskDefinition.getActivityStereotypeId();

		switch (stereotypeId)
		{
			case 3:
				result = absenceEditableEnabled();
				break;

			case 4:
				result = true;
				break;

			default:
				result = defaultEditableEnabled();
				break;
		}

		if (result)
		{
			Integer calculateActionDeleteRuleSetId = _taskDefinition.getModificationRuleSetId();

			if (calculateActionDeleteRuleSetId != null)
			{
				RulesManager rulesManager = RulesManager.getInstance();
				result = rulesManager.calculateFromRule(calculateActionDeleteRuleSetId, true, this);
			}
		}

		return (!result) ? 0 : 1;
	}

	public Date getEndDate()
	{
		Date endDate;

		if (_dateResolvedEnd != null)
		{
			endDate = _dateResolvedEnd;
		}
		else if (_datePlannedEnd != null)
		{
			endDate = _datePlannedEnd;
		}
		else if (_dateActivityEnd != null)
		{
			endDate = _dateActivityEnd;
		}
		else
		{
			endDate = _dateCreated;
		}

		return endDate;
	}

	public int getEntityElementId()
	{
		return getId();
	}

	public int getEntityId()
	{
		return TaskEntityId;
	}

	@Nullable
	public Integer getFeatureEntityElementId()
	{
		return _featureEntityElementId;
	}

	public void setFeatureEntityElementId(Integer featureEntityElementId)
	{
		_featureEntityElementId = featureEntityElementId;
	}

	@Nullable
	public Integer getFeatureEntityId()
	{
		return _featureEntityId;
	}

	public void setFeatureEntityId(Integer featureEntityId)
	{
		_featureEntityId = featureEntityId;
	}

	public List<Task> getHistoricalTask()
	{
		return _historicalTask;
	}

	public void setHistoricalTask(List<Task> historicalTask)
	{
		_historicalTask = historicalTask;
	}

	/**
	 * Id
	 *
	 * @return wartość of pola Id
	 */
	public int getId()
	{
		return _id;
	}

	/**
	 * Pushes the new id into both contexts so they are stored against this task. setTaskId skips
	 * both this step and the change notification.
	 */
	public void setId(Integer id) throws Exception
	{
		_id = id;

		if (_context != null)
		{
			_context.setEntityElementId(_id);
		}

		if (_contextProxy != null)
		{
			_contextProxy.getEntityElementSelection().setEntityElementId(_id);
		}

		onPropertyChange("Id", _id);
		modified();
	}

	/**
	 * Loading the task sets again the key it was found by (EntityDataProcessor.setupEntityElementFields).
	 */
	public void setTaskId(Integer taskId)
	{
		_id = taskId;
	}

	public Boolean getInBusinessHours()
	{
		return _inBusinessHours;
	}

	/**
	 * Primitive overload. The Boolean overload further down also accepts null.
	 */
	public void setInBusinessHours(boolean inBusinessHours) throws Exception
	{
		_inBusinessHours = inBusinessHours;
		onPropertyChange("InBusinessHours", _inBusinessHours);
		modified();
	}

	public Date getInitialDateActivityEnd()
	{
		return _initialDateActivityEnd;
	}

	public Date getInitialDateActivityStart()
	{
		return _initialDateActivityStart;
	}

	public boolean getIsNewOrRejected() throws Exception
	{
		// The marker list stays null when no status is set, and isNewOrRejected then decides on
		// that null list.
		List<StatusMarkerDefinition> statusMarkers = null;

		if (_statusId != null)
		{
			statusMarkers = getStatusMarker(_statusId);
		}

		return isNewOrRejected(statusMarkers);
	}

	public boolean getIsTaskWithSurvey()
	{
		return _isTaskWithSurvey;
	}

	public void setIsTaskWithSurvey(boolean isTaskWithSurvey)
	{
		_isTaskWithSurvey = isTaskWithSurvey;
	}

	/**
	 * Efekt
	 *
	 * @return wartość of pola Efekt
	 */
	public String getOutcome()
	{
		return _outcome;
	}

	public void setOutcome(String outcome) throws Exception
	{
		_outcome = outcome;
		onPropertyChange("Outcome", _outcome);
		modified();
	}

	/**
	 * Id właściciela sytuacji
	 *
	 * @return wartość of pola Id właściciela sytuacji
	 */
	public Integer getOwnerId()
	{
		return _ownerId;
	}

	/**
	 * Moving a task from one owner to a different owner clears both planned dates; giving a first
	 * owner, or the same owner again, keeps them. The log and the shared behavior lists are then
	 * refreshed for the new owner.
	 */
	public void setOwnerId(Integer ownerId) throws Exception
	{
		if ((_ownerId != null) && (!_ownerId.equals(ownerId)))
		{
			setDatePlannedEnd(null);
			setDatePlannedStart(null);
		}

		_ownerId = ownerId;

		onPropertyChange("OwnerId", _ownerId);
		modified();
		_taskLog.setFinalOwnerId(_ownerId);
		_taskLog.setFinalTaskStatusId(_statusId);
		// Recomputes the read-only rules, because owner and planned-date editability depend on
		// whether the logged-in user owns the task.
		validateControlActivity(_statusId);
		refreshAttributesBehaviors();
	}

	public Integer getParentCommunicationId()
	{
		return _parentCommunicationId;
	}

	public void setParentCommunicationId(Integer parentCommunicationId)
	{
		_parentCommunicationId = parentCommunicationId;
	}

	/**
	 * Merytorycznie odpowiedzialny
	 *
	 * @return wartość of pola Merytorycznie odpowiedzialny
	 */
	public int getPersonnelResponsibleContent() throws Exception
	{
		// Reads app parameter 194 for this definition once and caches the result. When the
		// parameter is missing or has no value, -3339 is returned and cached as well, so later
		// calls do not consult the parameter again.
		int personnelResponsibleContent = -3339;

		if (_personnelResponsibleContent == null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = manager.getAppParameterValue(Integer.valueOf(194), _taskDefinitionId, this);

			if ((appParameterValue != null) && (appParameterValue.hasValue()))
			{
				Object val = appParameterValue.getValueAsInt();
				personnelResponsibleContent = (Integer) val;
			}
			_personnelResponsibleContent = personnelResponsibleContent;
		}
		else
		{
			personnelResponsibleContent = _personnelResponsibleContent;
		}

		return personnelResponsibleContent;
	}

	public Boolean getPlannedAllDay()
	{
		return _plannedAllDay;
	}

	public void setPlannedAllDay(Boolean plannedAllDay) throws Exception
	{
		// Only changes the combined _allDay when no resolved range with its own flag takes
		// precedence.
		_plannedAllDay = plannedAllDay;
		calculateAllDay();
		modified();
	}

	/**
	 * Planowany czas realizacji : Planowana data zakończenia - Planowana data
	 * rozpoczęcia
	 */
	public String getPlannedTimeInterval()
	{
		// Returns null unless both planned dates are set. For all-day ranges one minute is added:
		// 00:00 to 23:59 on one day is 23h59m, and the extra minute makes a full 24 hours for
		// display.
		String interval = null;

		if ((_datePlannedStart != null) && (_datePlannedEnd != null))
		{
			long start = _datePlannedStart.getTime();
			long end = _datePlannedEnd.getTime();
			long diff = end - start;

			if ((_plannedAllDay != null) && (_plannedAllDay == true))
			{
				diff += OneMinuteIntervalMilis;
			}

			interval = DateCalculator.milisecondsToDisplayHour(diff, false);
		}

		return interval;
	}

	/**
	 * Priorytet
	 *
	 * @return wartość of pola Priorytet
	 */
	public Integer getPriorityId()
	{
		return _priorityId;
	}

	public void setPriorityId(Integer priorityId) throws Exception
	{
		// Reloads the TaskPriority object so that getTaskPriority matches the new id.
		_priorityId = priorityId;

		loadTaskPriority();
		refreshAttributesBehaviors();

		onPropertyChange("PriorityId", _priorityId);
		modified();
	}

	public Boolean getResolvedAllDay()
	{
		return _resolvedAllDay;
	}

	public void setResolvedAllDay(Boolean resolvedAllDay) throws Exception
	{
		_resolvedAllDay = resolvedAllDay;
		calculateAllDay();
		modified();
	}

	/**
	 * Czas realizacji : Data zakończenia - Data rozpoczęcia
	 */
	public String getResolvedTimeInterval()
	{
		// Unlike the planned interval, no minute is added for all-day resolved ranges.
		String interval = null;

		if ((_dateResolvedStart != null) && (_dateResolvedEnd != null))
		{
			long start = _dateResolvedStart.getTime();
			long end = _dateResolvedEnd.getTime();
			long diff = end - start;

			interval = DateCalculator.milisecondsToDisplayHour(diff, false);
		}

		return interval;
	}

	public Integer getSourceEntityElementId()
	{
		return _sourceEntityElementId;
	}

	public void setSourceEntityElementId(Integer sourceEntityElementId) throws Exception
	{
		_sourceEntityElementId = sourceEntityElementId;
		onPropertyChange("SourceEntityElementId", _sourceEntityElementId);
		modified();
	}

	public Integer getSourceEntityId()
	{
		return _sourceEntityId;
	}

	public void setSourceEntityId(Integer sourceEntityId) throws Exception
	{
		_sourceEntityId = sourceEntityId;
		onPropertyChange("SourceEntityId", _sourceEntityId);
		modified();
	}

	/**
	 * Returns the first non-null start among the resolved, planned and activity dates, falling
	 * back to the creation date.
	 */
	public Date getStartDate()
	{
		Date startDate;

		if (_dateResolvedStart != null)
		{
			startDate = _dateResolvedStart;
		}
		else if (_datePlannedStart != null)
		{
			startDate = _datePlannedStart;
		}
		else if (_dateActivityStart != null)
		{
			startDate = _dateActivityStart;
		}
		else
		{
			startDate = _dateCreated;
		}

		return startDate;
	}

	/**
	 * Status zadania
	 *
	 * @return wartość of pola Status zdania
	 */
	public Integer getStatusId()
	{
		return _statusId;
	}

	/**
	 * Central status transition. It remembers the previous status, then, for stereotypes other
	 * than 3, it clears automatic resolved dates when leaving Executed, restores an owner saved on
	 * rejection, fills resolved dates on entering Executed and applies the reject rule on entering
	 * Rejected. Finally it refreshes the status name, notifications, task log and behavior lists.
	 * The marker lookups need the definition to be set.
	 */
	public void setStatusId(Integer statusId) throws Exception
	{
		//wykorzystywane do znalezienia starego markera i sprawdzenia czy byl nim Executed
		_lastStatusId = _statusId;
		_statusId = statusId;

		List<StatusMarkerDefinition> lastStatusMarkerList = getStatusMarker(_lastStatusId);
		List<StatusMarkerDefinition> statusMarkerList = getStatusMarker(_statusId);

		Integer activityStereotypeId = _taskDefinition.getActivityStereotypeId();

		if (activityStereotypeId.intValue() != 3)
		{
			// Leaving the Executed status clears a resolved date that was set automatically
			if ((_automaticResolvedDate) && (StatusMarkerDefinition.containsMarkerDefinition(lastStatusMarkerList, StatusMarkerDefinition.Executed)))
			{
				setDateResolvedStart(null);
				setDateResolvedEnd(null);
				_automaticResolvedDate = false;
			}

			// Runs before the branches for the new status, so an owner handed back earlier returns
			// as soon as a status without the Rejected marker is chosen.
			restoreOwnerId(statusMarkerList);

			if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkerList, StatusMarkerDefinition.Executed))
			{
				// Parameter 73 for the definition decides whether Executed fills the resolved
				// dates: a value of 1, or no value at all, enables it, and any other value
				// disables it.
				boolean hasAuotSetResolvedDate = true;
				AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
				IAppParameterValue paramValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(73), Integer.valueOf(getDefinitionId()), this);

				if ((paramValue != null) && (paramValue.hasValue()))
				{
					if (paramValue.getValueAsInt() == 1)
					{
						hasAuotSetResolvedDate = true;
					}
					else
					{
						hasAuotSetResolvedDate = false;
					}
				}

				// Fills the dates only when both resolved dates are empty. One Calendar is set to
				// now for the end and then shifted back by the duration for the start; for
				// example, with 30 minutes at 14:00 the range becomes 13:30 to 14:00. The cached
				// _taskDuration from refreshDateEnd wins over a fresh calculation.
				if ((hasAuotSetResolvedDate) && (_dateResolvedStart == null) && (_dateResolvedEnd == null))
				{
					Calendar calendar = new GregorianCalendar();
					setDateResolvedEnd(new Date(calendar.getTime()));

					Integer duration = _taskDuration;

					if (_taskDuration == null)
					{
						duration = calculateDuration();
					}

					calendar.add(Calendar.MINUTE, duration * -1);
					setDateResolvedStart(new Date(calendar.getTime()));
					_automaticResolvedDate = true;
				}
			}
			else if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkerList, StatusMarkerDefinition.Rejected))
			{
				AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
				// Parameter 299 selects the rejection rule when the task has an owner. With no
				// parameter, or a value of -3439, the owner is saved in _ownerIdBeforeRejection
				// and the task goes back to its creator, or becomes unassigned when the creator is
				// the owner. A value of -3440 re-applies the current owner, which refreshes the
				// log and behaviors without changing it. Any other value, and a null value, leave
				// the owner as it is.
				IAppParameterValue onRejectBehaviourParam = appParameterValueManager.getAppParameterValue(Integer.valueOf(299), Integer.valueOf(getDefinitionId()), this);
				if ((_ownerId != null))
				{
					if ((onRejectBehaviourParam != null) && ((onRejectBehaviourParam.getValue() == null) || (onRejectBehaviourParam.getValueAsInt().intValue() != -3439)))
					{
						if ((onRejectBehaviourParam.getValue() != null) && (onRejectBehaviourParam.getValueAsInt().intValue() == -3440))
						{
							if (_ownerId != null)
							{
								setOwnerId(_ownerId);
							}
						}
					}
					else
					{
						_ownerIdBeforeRejection = _ownerId;
						// The outer null check guarantees that the owner can be unboxed for this
						// comparison with the int creator id.
						if (_creatorId == _ownerId)
						{
							setOwnerId(null);
						}
						else
						{
							setOwnerId(_creatorId);
						}
					}
				}
				// Whatever the owner rule, rejection clears the planned range.
				setDatePlannedEnd(null);
				setDatePlannedStart(null);
			}
		}

		loadStatusName();
		onPropertyChange("StatusId", _statusId);
		modified();

		// The log keeps the latest status and owner, including any owner change made above.
		_taskLog.setFinalTaskStatusId(_statusId);
		_taskLog.setFinalOwnerId(_ownerId);

		validateControlActivity(_statusId);
		refreshAttributesBehaviors();
	}

	/**
	 * Returns the markers of the current status, or null when no status is set or the status is
	 * not in the cached workflow map.
	 */
	public List<StatusMarkerDefinition> getStatusMarker() throws Exception
	{
		return getStatusMarker(_statusId);
	}

	/**
	 * Nazwa statusu
	 *
	 * @return wartość of pola Nazwa statusu
	 */
	public String getStatusName()
	{
		return _statusName;
	}

	/**
	 * Data utworzenia przez system
	 *
	 * @return wartość of pola Data utworzenia przez system
	 */
	public Date getSystemCreateDate()
	{
		return _systemCreateDate;
	}

	public void setSystemCreateDate(Date systemCreateDate) throws Exception
	{
		_systemCreateDate = systemCreateDate;
		onPropertyChange("SystemCreateDate", _systemCreateDate);
		modified();
	}

	/**
	 * Id czasu przypomnienia
	 *
	 * @return wartość of pola Id czasu przypomnienia
	 */
	public Integer getSystemReminderTimeId()
	{
		return _systemReminderTimeId;
	}

	public void setSystemReminderTimeId(Integer systemReminderTimeId)
	{
		_systemReminderTimeId = systemReminderTimeId;
	}

	/**
	 * Atrybuty typu AttributeBinary
	 */
	public Map<Integer, AttributeBinaryValue> getTaskBinaryAttributes() throws Exception
	{
		return getBinaryAttributes();
	}

	/**
	 * Atrybuty typu AttributeBinaryCollection
	 */
	public Map<Integer, AttributeBinaryCollectionValue> getTaskBinaryCollectionAttributes() throws Exception
	{
		return getBinaryCollectionAttributes();
	}

	/**
	 * Definicja zadania
	 *
	 * @return wartość of pola Definicja zadania
	 */
	public TaskDefinition getTaskDefinition()
	{
		return _taskDefinition;
	}

	/**
	 * Unlike setDefinitionId, this replaces only the definition object and its id; attributes,
	 * title, activity type, stereotype defaults and calendar visibility are not recomputed. The
	 * marker cache is cleared only for a non-null definition.
	 */
	public void setTaskDefinition(TaskDefinition taskDefinition) throws Exception
	{
		_taskDefinition = taskDefinition;

		if (taskDefinition != null)
		{
			_taskDefinitionId = taskDefinition.getId();
			_statusMarkerMap.clear();
		}

		onPropertyChange("TaskDefinition", _taskDefinition);
		modified();

		validateControlActivity(_statusId);
	}

	/**
	 * Id definicji zadania
	 *
	 * @return wartość of pola Id definicji zadania
	 */
	public Integer getTaskDefinitionId()
	{
		return _taskDefinitionId;
	}

	/**
	 * Atrybuty typu AttributeHTML
	 */
	public final Map<Integer, AttributeHTMLValue> getTaskHTMLAttributes() throws Exception
	{
		return getHTMLAttributes();
	}

	public ActivityLog getTaskLog()
	{
		return _taskLog;
	}

	public void setTaskLog(ActivityLog taskLog)
	{
		_taskLog = taskLog;
	}

	/**
	 * Atrybuty typu AttributeManyOfMany
	 */
	public Map<Integer, AttributeManyOfManyValue> getTaskManyOfManyAttributes() throws Exception
	{
		return getManyOfManyAttributes();
	}

	/**
	 * Atrybuty typu AttributeOneOfMany
	 */
	public Map<Integer, AttributeOneOfManyValue> getTaskOneOfManyAttributes() throws Exception
	{
		return getOneOfManyAttributes();
	}

	/**
	 * Atrybuty typu AttributePhoto
	 */
	public Map<Integer, AttributePhotoValue> getTaskPhotoAttributes() throws Exception
	{
		return getPhotoAttributes();
	}

	/**
	 * Atrybuty typu AttributePhotoCollection
	 */
	public Map<Integer, AttributePhotoCollectionValue> getTaskPhotoCollectionAttributes() throws Exception
	{
		return getPhotoCollectionAttributes();
	}

	/**
	 * Priorytet zadania
	 */
	public TaskPriority getTaskPriority()
	{
		return _taskPriority;
	}

	/**
	 * Creates the repository on first use. Both instance-building paths call this, so persistBody
	 * can use the field directly.
	 */
	public TaskRepository getTaskRepository() throws Exception
	{
		if (_taskRepository == null)
		{
			_taskRepository = new TaskRepository(null);
		}

		return _taskRepository;
	}

	/**
	 * Loads the attribute values before returning the simple map.
	 */
	public Map<Integer, AttributeValue> getTaskSimpleAttributes() throws Exception
	{
		loadAttributes();
		return _simpleAttributes;
	}

	public StatusMarkerDefinition getTaskWithSurveyStatusFlag()
	{
		return _taskWithSurveyStatusFlag;
	}

	public void setTaskWithSurveyStatusFlag(StatusMarkerDefinition flag)
	{
		_taskWithSurveyStatusFlag = flag;
	}

	/**
	 * Local property used for storing tasks to delete.
	 *
	 * @return List<Task> object.
	 */
	public List<Task> getTasksToDelete()
	{
		// Created on first access, so callers can add tasks for persistBody to merge or delete.
		if (_tasksToDelete == null)
		{
			_tasksToDelete = new ArrayList<>();
		}
		return _tasksToDelete;
	}

	/**
	 * Tytuł
	 *
	 * @return wartość of pola Tytuł
	 */
	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title) throws Exception
	{
		_title = title;
		onPropertyChange("Title", _title);
		modified();
	}

	public int getTypeEntityId()
	{
		return _entity.getId();
	}

	/**
	 * Zwraca ustawioną widoczność kalendarza, a gdy jej nie ustawiono 1 dla
	 * trybu widoczności w kalendarzu definicji równego 3, w przeciwnym wypadku 0
	 */
	public int getUIActionCalendarVisible()
	{
		int visibility;
		if (_UIActionCalendarVisible == null)
		{

			// With no explicit choice, only calendar visibility mode 3 yields 1.
			boolean isDisabledVisibleChecked = (_taskDefinition.getActionCalendarVisibilityModeId().intValue() == 3);
			visibility = (isDisabledVisibleChecked) ? 1 : 0;
		}
		else
		{
			visibility = _UIActionCalendarVisible;
		}

		return visibility;
	}

	public void setUIActionCalendarVisible(int actionCalendarVisibility)
	{
		_UIActionCalendarVisible = actionCalendarVisibility;
	}

	/**
	 * Metoda sprawdza czy można zrealizować akcję odrzucenia zadania
	 *
	 * @return true jeżeli można, false jeżeli nie
	 */
	public boolean getUICanRejectTask()
	{
		return false;
	}

	/**
	 * Zwracana wartość na podstawie ustawienia
	 * ActionBusinessHoursModeId definicji zadania
	 */
	public int getUIShowInBusinessHoursVisible()
	{
		boolean isDisabledVisibleChecked = (_taskDefinition.getActionBusinessHoursModeId().intValue() == 3);
		return (isDisabledVisibleChecked) ? 1 : 0;
	}

	/**
	 * Validates one property, but only when isConnectionAvailable allows it; otherwise null is
	 * returned. Whether a field is required depends on the current state. Resolved dates are
	 * required when the shared resolved-date ReadOnly entry is false. Activity and planned dates
	 * are required for ActivityStereotype.Absence, content for ActivityStereotype.Note, and the
	 * outcome when getBehaviorOutcome marks it required.
	 */
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{
		PropertyValidation propertyValidation = null;

		boolean canValidate = isConnectionAvailable(propertyName);

		if (canValidate)
		{
			boolean isPlannedStartDateInputRequired = false;
			if (_closedAndChangedOrNull != null)
			{
				// Reads the list as last computed by getClosedAndChangedOrNull rather than
				// recomputing it. For example, just after switching into Executed its ReadOnly
				// entry is false, so the resolved dates become required.
				isPlannedStartDateInputRequired = _closedAndChangedOrNull.get(0).isValue() ? false : true;
			}
			boolean isPlannedEndDateInputRequired = (_taskDefinition.getActivityStereotypeId().intValue() == ActivityStereotype.Absence);
			boolean isContentInputRequired = (_taskDefinition.getActivityStereotypeId().intValue() == ActivityStereotype.Note);

			if (propertyName.equals("StatusId"))
			{
				propertyValidation = EntityValidationHelper.validateId(this, propertyName, _statusId, StatusRequiredErrorMessage, true);
			}
			else if (propertyName.equals("PriorityId"))
			{
				propertyValidation = EntityValidationHelper.validateId(this, propertyName, _priorityId, PriorityRequiredErrorMessage, true);
			}
			else if (propertyName.equals("Title"))
			{
				propertyValidation = EntityValidationHelper.validateText(this, propertyName, _title, TitleRequiredErrorMessage, TitleLengthErrorMessage, _titleLength, true);
			}
			else if (propertyName.equals("Outcome"))
			{
				List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
				List<Behavior> behaviors = getBehaviorOutcome(statusMarkers);
				boolean isOutcomeInputRequired = Behavior.getBehaviorValue(BehaviorType.Required, behaviors, false);
				propertyValidation = EntityValidationHelper.validateText(this, propertyName, _outcome, OutcomeRequiredErrorMessage, OutcomeLengthErrorMessage, _outcomeLength, isOutcomeInputRequired);
			}
			else if (propertyName.equals("Content"))
			{
				propertyValidation = EntityValidationHelper
						.validateText(this, propertyName, _content, ContentRequiredErrorMessage, ContentLengthErrorMessage, _contentLength, isContentInputRequired);
			}
			else if (propertyName.equals("DateResolvedStart"))
			{
				propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateResolvedStart, _dateResolvedEnd, false, DateReqErrorMessageStart, DateFormatErrorMessage,
						isPlannedStartDateInputRequired);
			}
			else if (propertyName.equals("DateResolvedEnd"))
			{
				propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateResolvedEnd, _dateResolvedStart, true, DateReqErrorMessageEnd, DateFormatErrorMessage,
						isPlannedStartDateInputRequired);
			}
			else if (propertyName.equals("DateActivityStart"))
			{
				propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateActivityStart, _dateActivityEnd, false, DateReqErrorMessageStart, DateFormatErrorMessage,
						isPlannedEndDateInputRequired);
			}
			else if (propertyName.equals("DateActivityEnd"))
			{
				propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateActivityEnd, DateReqErrorMessageEnd, isPlannedEndDateInputRequired, null, DateEndMinError,
						null, DateEndMaxError, EndDateRangeValueErrorMessage);
			}
			else if (propertyName.equals("DatePlannedStart") && !isAbsence())
			{
				propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _datePlannedStart, _datePlannedEnd, false, DateReqErrorMessageStart, DateFormatErrorMessage,
						isPlannedEndDateInputRequired);
			}
			else
			{
				propertyValidation = super.getValidateInfo(propertyName);
			}

			// After a passing or absent planned-start result, a failed canCreateTask check adds an
			// error entry. A new PropertyValidation is created when the branches above returned
			// none.
			if ((propertyValidation == null || propertyValidation.isCorrect()) && propertyName.equals("DatePlannedStart"))
			{
				ActivityRestrictionManager rm = ActivityRestrictionManager.getInstance();

				if (!rm.canCreateTask(this, true))
				{
					if (propertyValidation == null)
					{
						propertyValidation = new PropertyValidation();
						propertyValidation.setPropertyName(propertyName);
					}

					List<ValidationInfo> validationInfoList = propertyValidation.getValidationInfoCollection();
					ValidationInfo validationInfo = new ValidationInfo();
					validationInfo.setValidationType(ValidationType.Error);
					validationInfo.setMessage(MultipleActivityErrorMessage);
					validationInfoList.add(validationInfo);
				}
			}

		}

		return propertyValidation;
	}

	/**
	 * Widoczny w kalendarzu
	 *
	 * @return wartość of pola Widoczny w kalendarzu
	 */
	public Boolean getVisibleInCalendar()
	{
		return _visibleInCalendar;
	}

	public void setVisibleInCalendar(Boolean visibleInCalendar) throws Exception
	{
		_visibleInCalendar = visibleInCalendar;
		onPropertyChange("VisibleInCalendar", _visibleInCalendar);
		modified();
	}

	/**
	 * Metoda zwaraca informację czy istnieje możliwość modyfikacji daty
	 * zakończenia
	 *
	 * @return wartość true jeżeli istnieje możliwość modyfikacji w przeciwnym
	 *         wypadku false
	 */
	public boolean isEndDateEnbled() throws Exception
	{
		// Checks the end field of the first filled range, in the order resolved, planned,
		// activity. With no end set at all, the date counts as editable.
		boolean result;

		if (_dateResolvedEnd != null)
		{
			result = isPropertyEnabled("DateResolvedEnd");
		}
		else if (_datePlannedEnd != null)
		{
			result = isPropertyEnabled("DatePlannedEnd");
		}
		else if (_dateActivityEnd != null)
		{
			result = isPropertyEnabled("DateActivityEnd");
		}
		else
		{
			result = true;
		}

		return result;
	}

	public boolean isNew()
	{
		return _isNew;
	}

	public boolean isNewOrRejected(List<StatusMarkerDefinition> statusMarkers)
	{
		boolean isNew = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.New);
		boolean isRejected = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Rejected);

		return (isNew || isRejected);
	}

	/**
	 * True when the current status carries a Realized or Executed marker.
	 */
	public boolean isRealized() throws Exception
	{
		return (StatusMarkerDefinition.containsMarkerDefinition(getStatusMarker(_statusId), StatusMarkerDefinition.Realized) || (StatusMarkerDefinition.containsMarkerDefinition(getStatusMarker(_statusId),
				StatusMarkerDefinition.Executed)));
	}

	public boolean isRejected() throws Exception
	{
		return (StatusMarkerDefinition.containsMarkerDefinition(getStatusMarker(_statusId), StatusMarkerDefinition.Rejected));
	}

	/**
	 * Metoda zwaraca informację czy istnieje możliwość modyfikacji daty
	 * rozpoczęcia
	 *
	 * @return wartość true jeżeli istnieje możliwość modyfikacji w przeciwnym
	 *         wypadku false
	 */
	public boolean isStartDateEnbled() throws Exception
	{
		// Chooses the range by its end field, like isEndDateEnbled, then asks whether that range's
		// start field is enabled. A resolved start without a resolved end is therefore judged by
		// the planned or activity range.
		boolean result;

		if (_dateResolvedEnd != null)
		{
			result = isPropertyEnabled("DateResolvedStart");
		}
		else if (_datePlannedEnd != null)
		{
			result = isPropertyEnabled("DatePlannedStart");
		}
		else if (_dateActivityEnd != null)
		{
			result = isPropertyEnabled("DateActivityStart");
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Copies the activity to a new start with no target end, using operation id 1. The result
	 * comes from ActivityModification.copySingleActivity.
	 */
	public ICalendarEvent makeCopy(Date startDate) throws Exception
	{
		setupActivityModificationRepository(startDate, null);
		_activityModification.setOperationId(1);
		return _activityModification.copySingleActivity();
	}

	/**
	 * Saves the task after dealing with the merged and historical tasks, then posts a TaskEvent on
	 * the default EventBus. When this task is new and tasks to delete are listed, the first one is
	 * absorbed: this task takes its id, records its status as the previous status and switches its
	 * own state to Changed, and the absorbed task's attributes and context are deleted. Every
	 * other listed task, or all of them when this task is not new, is marked Deleted and written
	 * through the repository.
	 */
	private void persistBody(JoinPoint thisJoinPoint)
	{
		try
		{
			if ((_tasksToDelete != null) && (!_tasksToDelete.isEmpty()))
			{
				boolean mergedAdded = false;
				boolean isNew = (getState() == EntityState.New) ? true : false;

				for (Task task : _tasksToDelete)
				{
					if ((isNew) && (!mergedAdded))
					{
						_id = task._id;
						// The absorbed task's status becomes the previous status, so the
						// transition checks treat an unchanged status as no change.
						_lastStatusId = task._statusId;

						setState(EntityState.Changed);

						// The absorbed task's attribute values are deleted through the repository;
						// its context, when present, is marked Deleted and saved as well.
						_taskRepository.deleteAllAttributes(task);

						if (task._contextProxy != null)
						{
							task._contextProxy.setState(EntityState.Deleted);
							task._contextProxy.persist();
						}

						mergedAdded = true;
					}
					else
					{
						task.setState(EntityState.Deleted);
						_taskRepository.modify(task);
					}
				}
			}

			if ((_historicalTask != null) && (!_historicalTask.isEmpty()))
			{
				for (Task task : _historicalTask)
				{
					// Historical tasks go through their own wrapped persist, so the operation
					// manager can intercept each one.
					task.persist();
				}
			}

			super.persist();

			EventBus bus = EventBus.getDefault();
			// Posted only after the base save has returned without throwing.
			bus.post(new TaskEvent(this));
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}

	}

	/**
	 * Wrapped save with the same hook order as afterCreation.
	 */
	public void persist() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_1, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_1);
			persistAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_1);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_1);
		}
	}


	/**
	 * Metoda nie realizuje nic w tym miejscu.
	 */
	private void rejectBody(JoinPoint thisJoinPoint)
	{
	}

	/**
	 * Metoda nie realizuje nic w tym miejscu.
	 */
	public void reject() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_2, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_2);
			rejectAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_2);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_2);
		}
	}


	private void removeBody(JoinPoint thisJoinPoint)
	{
		try
		{
			// Goes through the wrapped persist and its interception, so a removal also runs
			// persistBody's merge, history and event steps.
			setState(EntityState.Deleted);
			persist();
		}

		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Oznacza zadanie jako usunięte i zapisuje je.
	 */
	public void remove() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_3, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_3);
			removeAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_3);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_3);
		}
	}

	/**
	 * Wpisuje do efektu zadania komunikat automatycznego wykonania.
	 */
	private void setAutoClosedOutcomeBody(JoinPoint thisJoinPoint)
	{
		// Assigns the field directly, without onPropertyChange or modified, so listeners are not
		// told of the new outcome.
		_outcome = AutoClosedOutcomeMessage;
	}

	/**
	 * Wpisuje do efektu zadania komunikat automatycznego wykonania.
	 */
	public void setAutoClosedOutcome() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_4, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_4);
			setAutoClosedOutcomeAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_4);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_4);
		}
	}

	/**
	 * Wpisuje do efektu zadania komunikat automatycznego odrzucenia.
	 */
	private void setAutoRejectedOutcomeBody(JoinPoint thisJoinPoint)
	{
		// Like the auto-closed variant, this sets the field without notification or marking the
		// entity modified.
		_outcome = AutoRejectedOutcomeMessage;
	}


	/**
	 * Wpisuje do efektu zadania komunikat automatycznego odrzucenia.
	 */
	public void setAutoRejectedOutcome() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_5, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_5);
			setAutoRejectedOutcomeAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_5);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_5);
		}
	}

	public void setCanRefreshAttributesBehaviors(boolean value)
	{
		_canRefreshAttributesBehaviors = value;
	}

	/**
	 * Jeśli currentPlannedDate = 1, to resetujemy plannedEnd, plannedStart i
	 * ustawiamy plannedStart na dzień dotychczasowej daty plannedStart z
	 * bieżącą godziną
	 */
	public void setCurrentPlannedDate(Integer currentPlannedDate) throws Exception
	{
		Date plannedStartDate = getDatePlannedStart();
		boolean moveToCurrentPlanned = (currentPlannedDate != null) && (currentPlannedDate.equals(1));

		if (moveToCurrentPlanned && (plannedStartDate != null))
		{
			Calendar calendar = new GregorianCalendar();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			calendar.setTime(plannedStartDate);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// Both planned dates are cleared first so that setDatePlannedStart derives a fresh
			// end. For example, a planned start at 08:00 with the clock at 15:42 gives a start of
			// 15:42:00 that same day and, with a 30 minute duration, an end of 16:12.
			_datePlannedEnd = null;
			_datePlannedStart = null;

			setDatePlannedStart(new Date(calendar.getTime()));
		}
	}
	

	/**
	 * Ustawia pierwszy status z markerem Executed z przepływu statusów
	 * definicji zadania.
	*/
	public void setFirstClosedStatus() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_6, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_6);
			setFirstClosedStatusAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_6);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_6);
		}
	}

	/**
	 * Asks the workflow for its first status carrying the Executed marker, with no second marker,
	 * and applies it through setStatusId so the resolved-date and owner rules run. Nothing changes
	 * when no such status is found.
	 */
	private void setFirstClosedStatusBody(JoinPoint thisJoinPoint)
	{
		try
		{
			int workflowId = _taskDefinition.getStatusWorkflowDefinitionId();

			StatusWorkflowRepository repo = new StatusWorkflowRepository();
			int toClosedStatusMarker = StatusMarkerDefinition.Executed.getValue();
			Integer newState = repo.getFirstStatusId(this, workflowId, toClosedStatusMarker, null);

			if (newState != null)
			{
				setStatusId(newState);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Ustawia pierwszy status z markerem Rejected z przepływu statusów
	 * definicji zadania.
	 */
	public void setFirstRejectedStatus() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_7, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_7);
			setFirstRejectedStatusAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_7);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_7);
		}
	}

	/**
	 * Same lookup with the Rejected marker. setStatusId then applies the rejection owner rule and
	 * clears the planned dates.
	 */
	private void setFirstRejectedStatusBody(JoinPoint thisJoinPoint)
	{
		try
		{
			int workflowId = _taskDefinition.getStatusWorkflowDefinitionId();

			StatusWorkflowRepository repo = new StatusWorkflowRepository();
			int toClosedStatusMarker = StatusMarkerDefinition.Rejected.getValue();
			Integer newState = repo.getFirstStatusId(this, workflowId, toClosedStatusMarker, null);

			if (newState != null)
			{
				setStatusId(newState);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Boxed overload that accepts null, the value afterCreationBody assigns for business-hours
	 * mode 4.
	 */
	public void setInBusinessHours(Boolean inBusinessHours) throws Exception
	{
		_inBusinessHours = inBusinessHours;
		onPropertyChange("InBusinessHours", _inBusinessHours);
		modified();
	}

	/**
	 * Ustawia status, jeżeli przekazana wartość jest typu Integer.
	 */
	public void setStatusId(Object statusId) throws Exception
	{
		// Values of any other type, including null, are ignored without an error.
		if (statusId instanceof Integer)
		{
			setStatusId((Integer) statusId);
		}
	}

	/**
	 * Ustawia wartosci wlasnosci AllDay
	 */
	private void updateAllDayValueBody(JoinPoint thisJoinPoint)
	{
		// Each range's flag is refreshed from its own dates before calculateAllDay picks the
		// combined flag; in the reverse order the combined flag would read stale values.
		updateResolvedAllDay();
		updatePlannedAllDay();
		updateActivityAllDay();
		calculateAllDay();
	}

	/**
	 * Ustawia wartosci wlasnosci AllDay
	 */
	public void updateAllDayValue() throws Exception
	{
		JoinPoint localJoinPoint = Factory.makeJP(ajc$tjp_8, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(localJoinPoint, ajc$tjp_8);
			updateAllDayValueAdvice(this, localJoinPoint, TouchEntityElementAspect.aspectOf(), null, localJoinPoint, ajc$tjp_8);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(localJoinPoint, ajc$tjp_8);
		}
	}

	/**
	 * Replaces the first range that has both dates set, in the order resolved, planned, activity,
	 * and reports whether either date differed; moving planned 09:00-10:00 to 11:00-12:00 returns
	 * true. When no range is fully set, nothing changes and false is returned. The fields are
	 * assigned directly, so all-day flags and property notifications are not updated; only
	 * modified() runs when something changed.
	 */
	public boolean updateDates(Date newStartDate, Date newEndDate) throws Exception
	{
		boolean isModifed = false;

		if ((_dateResolvedStart != null) && (_dateResolvedEnd != null))
		{
			// equals is called on the stored dates, so a null new value counts as a change.
			if (_dateResolvedStart.equals(newStartDate) && _dateResolvedEnd.equals(newEndDate))
			{
				isModifed = false;
			}
			else
			{
				isModifed = true;
			}

			_dateResolvedStart = newStartDate;
			_dateResolvedEnd = newEndDate;
		}
		else if ((_datePlannedStart != null) && (_datePlannedEnd != null))
		{
			if (_datePlannedStart.equals(newStartDate) && _datePlannedEnd.equals(newEndDate))
			{
				isModifed = false;
			}
			else
			{
				isModifed = true;
			}

			_datePlannedStart = newStartDate;
			_datePlannedEnd = newEndDate;
		}
		else if ((_dateActivityStart != null) && (_dateActivityEnd != null))
		{
			if (_dateActivityStart.equals(newStartDate) && _dateActivityEnd.equals(newEndDate))
			{
				isModifed = false;
			}
			else
			{
				isModifed = true;
			}

			_dateActivityStart = newStartDate;
			_dateActivityEnd = newEndDate;
		}

		if (isModifed)
		{
			modified();
		}

		return isModifed;
	}

	/**
	 * Adds property checks for PriorityId, StatusId, Outcome, both resolved dates and Content to
	 * the base validations. Null results are skipped.
	 */
	public List<PropertyValidation> validate() throws Exception
	{
		List<PropertyValidation> propertyValidations = new ArrayList<>();

		List<PropertyValidation> validations = super.validate();
		propertyValidations.addAll(validations);

		PropertyValidation validation = getValidateInfo("PriorityId");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		validation = getValidateInfo("StatusId");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		validation = getValidateInfo("Outcome");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		validation = getValidateInfo("DateResolvedStart");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		validation = getValidateInfo("DateResolvedEnd");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		validation = getValidateInfo("Content");
		if (validation != null)
		{
			propertyValidations.add(validation);
		}

		return propertyValidations;
	}


	/**
	 * The base class's attribute persistence goes through the task repository.
	 */
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
	{
		return getTaskRepository();
	}

	/**
	 * Describes this task for the refresh mechanism: keyed by id under TaskActivity, with the
	 * definition id and an activity definition entity of CommunicationTask as changes. As a side
	 * effect, a second element for the generic entity is registered directly with RefreshManager.
	 */
	protected RefreshElement getRefreshElement()
	{
		RefreshElement element = new RefreshElement();
		element.setEntityId(EntityType.TaskActivity.getValue());
		element.setEntityKey(_id);
		element.setEntityKeyMapping("Id");

		Map<String, Integer> changes = new HashMap<>();

		changes.put("ActivityDefinitionEntityId", EntityType.CommunicationTask.getValue());

		Integer taskDefintionId = null;

		if (_taskDefinition != null)
		{
			taskDefintionId = _taskDefinition.getId();
		}

		// Stays null when no definition is loaded.
		changes.put("DefinitionId", taskDefintionId);

		element.setChanges(changes);

		appendSecondRefreshElement();
		return element;
	}

	/**
	 * @return wartość true jeżeli zalogowany użytkownik jest twórcą
	 *         nieobecności
	 */
	private boolean absenceEditableEnabled()
	{
		boolean result;

		result = getIsCreator();

		return result;
	}

	/**
	 * The change type here comes from the entity state, and this element goes straight to
	 * RefreshManager instead of being returned.
	 */
	private void appendSecondRefreshElement()
	{
		RefreshElement element = new RefreshElement();
		Map<String, Integer> changes = new HashMap<>();

		element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
		element.setEntityKey(_id);
		element.setEntityKeyMapping("EntityId");
		changes.put("EntityId", _id);
		element.setChanges(changes);
		RefreshElement.ChangeType changeType = entityStateToChangeType();
		element.setChangeType(changeType);

		RefreshManager.getInstance().addRefreshElement(element);
	}

	/**
	 * Sets _allDay from the highest-priority range that has at least one date and its own flag:
	 * resolved, then planned, then activity. For example, with empty resolved dates and a planned
	 * 00:00-23:59 range whose flag is true, the result is true even if the activity flag is false.
	 * When no range qualifies, _allDay keeps its previous value.
	 */
	private void calculateAllDay()
	{
		boolean fullDate;

		// Sprawdzanie czy zakres Od - Do jest cały dzień
		if ((_dateResolvedStart != null || _dateResolvedEnd != null) && _resolvedAllDay != null)
		{
			fullDate = true;
		}
		else
		{
			fullDate = false;
		}
		if (fullDate)
		{
			_allDay = _resolvedAllDay;
		}
		else
		{
			// Sprawdzanie czy zakres Zaplanowano Od - Do jest cały dzień
			if ((_datePlannedStart != null || _datePlannedEnd != null) && _plannedAllDay != null)
			{
				fullDate = true;
			}
			else
			{
				fullDate = false;
			}
			if (fullDate)
			{
				_allDay = _plannedAllDay;
			}
			else
			{
				// Sprawdzanie czy zakres Aktywność Od - Do jest cały dzień
				if ((_dateActivityStart != null || _dateActivityEnd != null) && _activityAllDay != null)
				{
					fullDate = true;
				}
				else
				{
					fullDate = false;
				}
				if (fullDate)
				{
					_allDay = _activityAllDay;
				}
			}
		}
	}

	/**
	 * Returns a duration in minutes and never null. With a definition and a customer, parameter 62
	 * lists attribute ids; the first one is looked up for the customer. A first string value is
	 * parsed as the duration; otherwise a second id is resolved through parameter 63 and the
	 * attribute value repository. Without a result, parameter 61 of the definition applies, and 30
	 * is the last fallback. A non-numeric string makes Integer.valueOf throw.
	 */
	private Integer calculateDuration() throws Exception
	{
		Integer result = null;

		AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

		if ((_taskDefinition != null) && (_customerPartyRoleId != null))
		{
			int taskDefinitionId = _taskDefinition.getId();

			//pobranie listy atrybutów powiązanych z definicja zadania (rodzaj zadania)
			IAppParameterValue attrIntValues = appParameterValueManager.getAppParameterValue(Integer.valueOf(62), Integer.valueOf(taskDefinitionId));

			if (attrIntValues.hasValue())
			{
				List<Integer> attributes = new ArrayList<>(attrIntValues.getIntValues());
				//powiazanie partyrole (klient) z atrybutem z czynnosci
				AttributeValueRepository avrepo = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

				if (attributes.get(0) != null)
				{
					List<Pair<String, Integer>> attribute = avrepo.findAttribute(attributes.get(0), _customerPartyRoleId);

					if (!(attribute.isEmpty()) && attribute.get(0).first != null)
					{
						String str = attribute.get(0).first;
						result = Integer.valueOf(str);
					}
					else if (!(attribute.isEmpty()) && attribute.get(0).second != null)
					{
						IAppParameterValue attrGroupParam = appParameterValueManager.getAppParameterValue(Integer.valueOf(63), Integer.valueOf(taskDefinitionId), _customerPartyRoleId);
						//Pobranie odpowiedniej definicji do zastosowania jej w repozytorium wartości  atrybutów
						Object durationDefinitionObject = avrepo.findAttributeValue(attrGroupParam.getValueAsInt(), 17, attribute.get(0).second);

						if (durationDefinitionObject != null)
						{
							String duration = (String) durationDefinitionObject;
							result = Integer.valueOf(duration);
						}
						else
						{
							result = null;
						}
					}
				}
			}
		}

		if ((result == null) && (_taskDefinition != null))
		{
			int taskDefinitionId = _taskDefinition.getId();
			IAppParameterValue defaultDuration = appParameterValueManager.getAppParameterValue(Integer.valueOf(61), Integer.valueOf(taskDefinitionId));
			result = defaultDuration.getValueAsInt();
		}

		if (result == null)
		{
			result = 30;
		}

		return result;
	}

	/*
	 * Metoda ustawia IsVisibleInCalendar
	 */
	private void calculateVisibleInCalendar()
	{
		// Calendar visibility mode 2 hides the task; mode 1, mode 3 and any other value show it.
		Integer callendarVisibilityMode = _taskDefinition.getActionCalendarVisibilityModeId();

		switch (callendarVisibilityMode)
		{
			case 1:
			case 3:
				_visibleInCalendar = true;
				break;

			case 2:
				_visibleInCalendar = false;
				break;

			default:
				_visibleInCalendar = true;
				break;
		}
	}

	/**
	 * Builds a fresh party-role context that receives the shared read-only list. The task id is
	 * attached only once it is positive.
	 */
	private void createNewActionContext() throws Exception
	{
		_context = new ActionContext(0, TaskEntityId, EntityType.PartyRole.getValue());
		_context.setConcernsElementIdBehavior(_otherThanNewOrNotLoggedUser);

		if (_id > 0)
		{
			_context.setEntityElementId(_id);
		}

	}

	/**
	 * Builds a task context for this entity and id, with the same shared list for its party-role
	 * field.
	 */
	private void createNewTaskContext() throws Exception
	{
		_contextProxy = new TaskContext(TaskEntityId, _id, EntityType.PartyRole.getValue());
		_contextProxy.setPartyRoleContextBehavior(_otherThanNewOrNotLoggedUser);

		if (_id > 0)
		{
			_contextProxy.getEntityElementSelection().setEntityElementId(_id);
		}
	}

	/**
	 * Compares year, month and day in local time and ignores the time of day. A null on either
	 * side counts as different.
	 */
	private boolean dateEquals(Date firstDate, Date secondDate)
	{
		boolean isEquals = false;

		if ((firstDate != null) && (secondDate != null))
		{
			int firstYear = firstDate.getYear();
			int firstMonth = firstDate.getMonth();
			int firstDay = firstDate.getDate();

			int secondYear = secondDate.getYear();
			int secondMonth = secondDate.getMonth();
			int secondDay = secondDate.getDate();

			isEquals = (firstYear == secondYear) && (firstMonth == secondMonth) && (firstDay == secondDay);
		}

		return isEquals;
	}

	/**
	 * Domyślny warunek modyfikowalności
	 */
	private boolean defaultEditableEnabled()
	{
		boolean result;

		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		result = (getOwnerId() == null) || (getOwnerId() == userId) || (getCreatorId() == userId);

		return result;
	}

	/**
	 * Stereotype 3 gets a single Required behavior left at its default value. Stereotype 4 is
	 * editable and required. Other stereotypes copy the shared creator rule into a new list. A
	 * missing definition is treated as stereotype 0.
	 */
	private List<Behavior> getBehaviorContent(List<StatusMarkerDefinition> statusMarkers)
	{
		Integer stereotypeId;

		if (_taskDefinition == null)
		{
			stereotypeId = 0;
		}
		else
		{
			stereotypeId = _taskDefinition.getActivityStereotypeId();
		}

		List<Behavior> behaviors = new ArrayList<>();

		switch (stereotypeId)
		{
			case 3:
				behaviors.addAll(getBehaviorEditableAndNotRequiredForCreatorAndNewOrRejected(statusMarkers));
				break;

			case 4:
				behaviors.add(new Behavior(BehaviorType.ReadOnly, false));
				behaviors.addAll(getRequiredBehavior());
				break;

			default:
				behaviors.addAll(getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers));
				break;
		}

		return behaviors;
	}

	/**
	 * Stereotype 3 makes the activity dates required; every other stereotype uses the creator
	 * rule.
	 */
	private List<Behavior> getBehaviorDateActivity(List<StatusMarkerDefinition> statusMarkers)
	{
		Integer stereotypeId;

		if (_taskDefinition == null)
		{
			stereotypeId = 0;
		}
		else
		{
			stereotypeId = _taskDefinition.getActivityStereotypeId();
		}

		List<Behavior> behaviors = new ArrayList<>();

		switch (stereotypeId)
		{
			case 3:
				behaviors.addAll(getBehaviorEditableAndRequiredForCreatorAndNewOrRejected(statusMarkers));
				break;


			default:
				behaviors.addAll(getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers));
				break;
		}

		return behaviors;
	}

	/**
	 * Builds a one-element list holding a Required behavior whose value is not set here.
	 */
	private List<Behavior> getBehaviorEditableAndNotRequiredForCreatorAndNewOrRejected(List<StatusMarkerDefinition> statusMarkers)
	{
		List<Behavior> behaviors = new ArrayList<>(2);
		Behavior required = new Behavior();
		required.setBehaviorType(BehaviorType.Required);
		behaviors.add(required);
		boolean isCreator = getIsCreator();
		boolean isNewOrRejected = isNewOrRejected(statusMarkers);
		return behaviors;
	}

	/**
	 * Reuses the list above and switches its Required entry to true.
	 */
	private List<Behavior> getBehaviorEditableAndRequiredForCreatorAndNewOrRejected(List<StatusMarkerDefinition> statusMarkers)
	{
		List<Behavior> behaviors = getBehaviorEditableAndNotRequiredForCreatorAndNewOrRejected(statusMarkers);

		if (!behaviors.isEmpty())
		{
			behaviors.get(0).setValue(true);
		}

		return behaviors;
	}

	/**
	 * The outcome becomes visible and required only when the current status carries Executed and
	 * differs from the previous status, or when there is no previous status. A loaded Executed
	 * task keeps the outcome hidden, while switching New to Executed shows it and requires it.
	 */
	private List<Behavior> getBehaviorOutcome(List<StatusMarkerDefinition> statusMarkers)
	{
		List<Behavior> behaviors = new ArrayList<>();
		boolean isClosedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);

		if (_statusId == null)
		{
			isClosedStatus = false;
		}

		boolean isStatusChange;

		if (_lastStatusId == null)
		{
			isStatusChange = true;
		}
		else
		{
			isStatusChange = !_statusId.equals(_lastStatusId);
		}

		boolean isClosedAndChanged = (isClosedStatus && isStatusChange);

		Behavior visibleBehavior = new Behavior(BehaviorType.Visible, isClosedAndChanged);
		Behavior requiredBehavior = new Behavior(BehaviorType.Required, isClosedAndChanged);
		behaviors.add(visibleBehavior);
		behaviors.add(requiredBehavior);

		return behaviors;
	}

	/**
	 * Stereotype 3 makes the title required; stereotype 4 keeps it editable; others follow the
	 * creator rule.
	 */
	private List<Behavior> getBehaviorTitle(List<StatusMarkerDefinition> statusMarkers)
	{
		Integer stereotypeId;
		if (_taskDefinition == null)
		{
			stereotypeId = 0;
		}
		else
		{
			stereotypeId = _taskDefinition.getActivityStereotypeId();
		}

		List<Behavior> behaviors = new ArrayList<>();

		switch (stereotypeId)
		{
			case 3:
				behaviors.addAll(getBehaviorEditableAndRequiredForCreatorAndNewOrRejected(statusMarkers));
				break;

			case 4:
				behaviors.add(new Behavior(BehaviorType.ReadOnly, false));
				break;

			default:
				behaviors.addAll(getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers));
				break;
		}

		return behaviors;
	}

	/**
	 * Keeps one shared two-entry list, ReadOnly then Required, for the resolved dates. They become
	 * editable and required only when the status has just changed into Executed; in every other
	 * state they are read-only and optional. The Required entry is appended on the first call and
	 * updated in place afterwards.
	 */
	private List<Behavior> getClosedAndChangedOrNull(List<StatusMarkerDefinition> statusMarkers)
	{
		Behavior readOnlyBehavior;

		if (_closedAndChangedOrNull == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			_closedAndChangedOrNull = new ArrayList<>();
			_closedAndChangedOrNull.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = _closedAndChangedOrNull.get(0);
		}

		boolean isClosedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);

		if (_statusId == null)
		{
			isClosedStatus = false;
		}

		boolean isStatusChanged;

		if (_lastStatusId == null)
		{
			isStatusChanged = true;
		}
		else
		{
			isStatusChanged = !_statusId.equals(_lastStatusId);
		}

		boolean isClosedStatusChanged = isClosedStatus && isStatusChanged;
		readOnlyBehavior.setValue(!isClosedStatusChanged);

		if (_closedAndChangedOrNull.size() > 1)
		{
			Behavior requiredBehavior = _closedAndChangedOrNull.get(1);
			requiredBehavior.setValue(isClosedStatusChanged);
		}
		else
		{
			Behavior requiredBehavior = new Behavior(BehaviorType.Required, isClosedStatusChanged);
			_closedAndChangedOrNull.add(requiredBehavior);
		}

		return _closedAndChangedOrNull;
	}

	/**
	 * Planned dates are read-only when the status carries Executed or the logged-in user is not
	 * the owner. An unassigned task counts as not owned.
	 */
	private List<Behavior> getClosedOrOtherUserBehavior(List<StatusMarkerDefinition> statusMarkers)
	{
		Behavior readOnlyBehavior;

		if (_closedOrOtherUser == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			_closedOrOtherUser = new ArrayList<>();
			_closedOrOtherUser.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = _closedOrOtherUser.get(0);
		}

		int id = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean isClosedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		boolean isOwner = (_ownerId != null) && (_ownerId == id);
		boolean isReadOnly = false;

		if (isClosedStatus == true || isOwner == false)
		{
			isReadOnly = true;
		}

		readOnlyBehavior.setValue(isReadOnly);
		return _closedOrOtherUser;
	}

	private boolean getIsCreator()
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

		return _creatorId == userId;
	}

	/**
	 * A field is editable only when the status is New, or unknown as a null list; is not Executed
	 * unless the task is still unsaved; and was created by the logged-in user. For example, with
	 * creator and user both 5 and a New status, ReadOnly is false, while user 6 sees the same task
	 * read-only. The same list object is updated and returned on every call.
	 */
	private List<Behavior> getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(List<StatusMarkerDefinition> statusMarkers)
	{
		Behavior readOnlyBehavior;

		if (_otherThanNewOrNotLoggedUser == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			_otherThanNewOrNotLoggedUser = new ArrayList<>();
			_otherThanNewOrNotLoggedUser.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = _otherThanNewOrNotLoggedUser.get(0);
		}

		int id = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean isNewStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.New);

		if (statusMarkers == null)
		{
			isNewStatus = true;
		}

		boolean isClosedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);

		boolean isReadOnly = true;

		if (isNewStatus && ((!isClosedStatus) || (isClosedStatus && (_id == 0))) && (_creatorId == id))
		{
			isReadOnly = false;
		}

		readOnlyBehavior.setValue(isReadOnly);
		return _otherThanNewOrNotLoggedUser;
	}

	/**
	 * Same conditions as the creator rule, except that the owner, or anyone viewing an unassigned
	 * task, may also change the owner.
	 */
	private List<Behavior> getOwnerIdBehavior(List<StatusMarkerDefinition> statusMarkers)
	{
		Behavior readOnlyBehavior;

		if (_ownerIdBehavior == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			_ownerIdBehavior = new ArrayList<>();
			_ownerIdBehavior.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = _ownerIdBehavior.get(0);
		}

		int id = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean isNewStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.New);

		if (statusMarkers == null)
		{
			isNewStatus = true;
		}

		boolean isClosedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		boolean isOwner = (_ownerId != null) && (_ownerId == id);

		boolean isReadOnly = true;

		if (isNewStatus && ((!isClosedStatus) || (isClosedStatus && (_id == 0))) && ((_creatorId == id) || (isOwner || (_ownerId == null))))
		{
			isReadOnly = false;
		}

		readOnlyBehavior.setValue(isReadOnly);
		return _ownerIdBehavior;
	}

	/**
	 * Shared single Required behavior, forced to true on each call.
	 */
	private List<Behavior> getRequiredBehavior()
	{
		Behavior requiredBehavior;

		if (_requiredBehavior == null)
		{
			requiredBehavior = new Behavior();
			requiredBehavior.setBehaviorType(BehaviorType.Required);
			_requiredBehavior = new ArrayList<>();
			_requiredBehavior.add(requiredBehavior);
		}
		else
		{
			requiredBehavior = _requiredBehavior.get(0);
		}

		requiredBehavior.setValue(true);

		return _requiredBehavior;
	}

	/**
	 * Fills the cache on first use, and again whenever the map is still empty. A null or unknown
	 * status id gives null.
	 */
	private List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
	{
		if (_statusMarkerMap.isEmpty())
		{
			loadStatusMarkerMap();
		}

		List<StatusMarkerDefinition> markers = null;

		if (statusId != null)
		{
			markers = _statusMarkerMap.get(statusId);
		}

		return markers;
	}

	private void initAbsenceValues()
	{
		_priorityId = UnknownPriority;
	}

	/**
	 * Ustawia wartości zależne od stereotypu definicji oraz początkowy status.
	 * Ta metoda działa wyłącznie dla nowych obiektów!
	 *
	 * @throws Exception
	 */
	private void initValuesForStereotype() throws Exception
	{
		// The stereotype defaults run before the initial status is chosen, so the status update
		// sees the adjusted priority.
		if (isNew())
		{
			int stereotypeId = _taskDefinition.getActivityStereotypeId();

			switch (stereotypeId)
			{
				case 3:
					initAbsenceValues();
					break;

				case 4:
					initAbsenceValues();
					break;

				default:
					break;
			}

			// Sets the workflow's first New/Default status through setStatusId, which also loads
			// the status name and recomputes the behaviors.
			initializeNewStatusMarker();
		}
	}

	private void initializeNewStatusMarker() throws Exception
	{
		StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();
		int workflowId = _taskDefinition.getStatusWorkflowDefinitionId();
		int markerValue = StatusMarkerDefinition.New.getValue();
		int isDefaultStatus = StatusMarkerDefinition.Default.getValue();
		Integer initialStatusId = statusWorkflowRepository.getFirstStatusId(this, workflowId, markerValue, isDefaultStatus);

		if (initialStatusId != null)
		{
			setStatusId(initialStatusId);
		}
	}

	/**
	 * True for stereotype id 3. The definition must be loaded.
	 */
	private boolean isAbsence()
	{
		Integer stereotype = _taskDefinition.getActivityStereotypeId();
		boolean result;

		result = (stereotype.intValue() == 3);

		return result;
	}

	/**
	 * Metoda zwaraca informację czy istenieje możliwość modyfikacji
	 * atrybutu
	 *
	 * @return wartość true jeżeli istnieje możliwość modyfikacji w przeciwnym
	 *         wypadku false
	 */
	private boolean isPropertyEnabled(String propertyName) throws Exception
	{
		// A property is enabled unless its behaviors contain a ReadOnly entry set to true.
		boolean result;
		PropertyBehavior propertyBehavior = getBehaviors(propertyName);
		Behavior behavior = propertyBehavior.getBehavior(BehaviorType.ReadOnly);

		if ((behavior == null) || (!behavior.isValue()))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Takes the first stored context for this task and the party-role entity, or creates a new one
	 * when none is found.
	 */
	private void loadActionContext() throws Exception
	{
		ActionContextRepository actionContextRepository = new ActionContextRepository(null);
		List<ActionContext> contextList = actionContextRepository.findList(TaskEntityId, _id, EntityType.PartyRole.getValue());

		if (!contextList.isEmpty())
		{
			_context = contextList.get(0);
		}

		if (_context == null)
		{
			createNewActionContext();
		}

		_context.setConcernsElementIdBehavior(_otherThanNewOrNotLoggedUser);
	}

	/**
	 * Clears the cached party role when no customer id is set.
	 */
	private void loadCustomerInfo() throws Exception
	{
		if (_customerPartyRoleId != null)
		{
			_partyRole = PartyRole.find(_customerPartyRoleId);
		}
		else
		{
			_partyRole = null;
		}
	}

	/**
	 * Adds the markers of the definition's workflow to the cache. getStatusMarker calls this only
	 * while the cache is empty.
	 */
	private void loadStatusMarkerMap() throws Exception
	{
		StatusMarkerRepository statusMarkerRepository = new StatusMarkerRepository();
		int statusWorkflowDefinitionId = _taskDefinition.getStatusWorkflowDefinitionId();
		Map<Integer, List<StatusMarkerDefinition>> markerMap = statusMarkerRepository.load(statusWorkflowDefinitionId);

		_statusMarkerMap.putAll(markerMap);
	}

	/**
	 * Creates the status repository on first use; the name follows _statusId, including null.
	 */
	private void loadStatusName() throws Exception
	{
		if (_statusRepository == null)
		{
			_statusRepository = new StatusRepository();
		}

		_statusName = _statusRepository.getStatusName(_statusId);
	}

	/**
	 * Uses the stored task context when one is found; otherwise it creates one bound to this task.
	 */
	private void loadTaskContext() throws Exception
	{
		TaskContextRepository contextRepository = new TaskContextRepository(null);
		TaskContext taskContext = contextRepository.findList(TaskEntityId, _id);
		_contextProxy = taskContext;

		if (_contextProxy == null)
		{
			createNewTaskContext();
		}

		_contextProxy.setPartyRoleContextBehavior(_otherThanNewOrNotLoggedUser);
	}

	/**
	 * Skipped for a null priority, which leaves the previous TaskPriority in place.
	 */
	private void loadTaskPriority() throws Exception
	{
		if (_priorityId != null)
		{
			_taskPriority = TaskPriority.find(_priorityId);
		}
	}

	private void refreshAttributesBehaviors()
	{

	}

	/**
	 * Recomputes the planned end as the start plus the current duration and caches that duration
	 * in _taskDuration; for example, 10:00 with a 45 minute customer duration gives 10:45. Survey
	 * tasks keep an existing end, and without a planned start nothing happens.
	 */
	private void refreshDateEnd() throws Exception
	{
		if (!_isTaskWithSurvey || _datePlannedEnd == null)
		{
			if (_datePlannedStart != null)
			{
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(_datePlannedStart);
				Integer duration = calculateDuration();
				_taskDuration = duration;
				calendar.add(Calendar.MINUTE, duration);

				setDatePlannedEnd(new Date(calendar.getTime()));
			}
		}
	}

	/**
	 * Gives the owner back, and forgets the saved value, once the new status has no Rejected
	 * marker. setOwnerId clears the planned dates if the restored owner differs from the current
	 * one.
	 */
	private void restoreOwnerId(List<StatusMarkerDefinition> statusMarkerList) throws Exception
	{
		if (_ownerIdBeforeRejection != null)
		{
			boolean isRejectedStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerList, StatusMarkerDefinition.Rejected);

			if (!isRejectedStatus)
			{
				setOwnerId(_ownerIdBeforeRejection);
				_ownerIdBeforeRejection = null;
			}
		}
	}

	/**
	 * Metoda ustawia godzine koncowa kazdego dnia
	 *
	 * @param endDate
	 *        data
	 */
	private Date setEndDate(Date endDate)
	{
		// Returns the same day at 23:59:00.000 in the default time zone, or null for null. The
		// all-day checks look for exactly this 23:59 shape.
		Calendar calendar;
		Date result = null;

		if (endDate != null)
		{
			calendar = new GregorianCalendar();
			calendar.setTime(endDate);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			result = new Date(calendar.getTime());

		}

		return result;
	}

	/**
	 * Runs in the no-argument constructor before validateControlActivity, so the creator rule
	 * already knows the creator.
	 */
	private void setNewEntityCreatorId()
	{
		_creatorId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
	}

	/**
	 * Metoda ustawia godzine poczatkowa kazdego dnia
	 *
	 * @param startDate
	 *        data
	 */
	private Date setStartDate(Date startDate)
	{
		// Returns the same day at 00:00:00.000, or null for null.
		Calendar calendar;
		Date result = null;

		if (startDate != null)
		{
			calendar = new GregorianCalendar();
			calendar.setTime(startDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0); //Set start time.
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			result = new Date(calendar.getTime());
		}

		return result;
	}

	/**
	 * Keeps one ActivityModification per task and retargets it on later calls.
	 */
	private void setupActivityModificationRepository(Date newStartDate, Date newEndDate)
	{
		if (_activityModification == null)
		{
			_activityModification = new ActivityModification(this, newStartDate, newEndDate);
		}
		else
		{
			_activityModification.setTargetStartDate(newStartDate);
			_activityModification.setTargetEndDate(newEndDate);
		}
	}

	/**
	 * The activity type is the entity id text followed directly by the definition id, with no
	 * separator; for definition 12 the string ends in "12".
	 */
	private void setupActivityType() throws Exception
	{
		if (_taskDefinition != null)
		{
			int actualDefinitionId = getDefinitionId();

			StringBuilder builder = new StringBuilder(EntityIdText);
			builder.append(actualDefinitionId);
			String activityType = builder.toString();
			setActivityType(activityType);
		}
	}

	/**
	 * Acts only for new tasks with forced titles. The title becomes the definition name plus a
	 * trailing space, so "Visit" becomes "Visit "; an empty name stays empty.
	 */
	private void setupTitle() throws Exception
	{
		if (isNew())
		{
			if (_forceDefinitionTitle)
			{
				String definitionName = _taskDefinition.getName();
				if (!definitionName.isEmpty())
				{
					definitionName = definitionName + " ";
				}
				setTitle(definitionName);
			}
		}
	}

	/**
	 * True when the current status carries the CanDelete marker.
	 */
	private boolean statusInDeleteMarker() throws Exception
	{
		boolean result;

		List<StatusMarkerDefinition> statusMarkers = getStatusMarker(_statusId);
		result = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.CanDelete);

		return result;
	}

	/**
	 * Metoda ustawia wartosc wlasnosci allDay
	 */
	private void updateActivityAllDay()
	{
		// With both dates set, the flag is true exactly when the start is 00:00 and the end is
		// 23:59 in local time; for example 00:00-23:59 gives true and 00:00-23:58 gives false.
		// With both dates empty, a set flag is cleared; with only one date set, the flag is left
		// unchanged.
		if ((_dateActivityStart == null) && (_dateActivityEnd == null) && (_activityAllDay != null))
		{
			_activityAllDay = null;
		}
		else if ((_dateActivityStart != null) && (_dateActivityEnd != null))
		{
			boolean isFullDateInterval = (_dateActivityStart.getHours() == 0) && (_dateActivityStart.getMinutes() == 0)
					&& (_dateActivityEnd.getHours() == 23) && (_dateActivityEnd.getMinutes() == 59);

			_activityAllDay = isFullDateInterval;
		}
	}

	/**
	 * For stored tasks, an all-day activity forces the planned and resolved flags to true and
	 * stretches those ranges to 00:00 and 23:59. Otherwise an all-day planned range does the same
	 * for the resolved range. Null dates stay null.
	 */
	private void updateAllDay()
	{
		if (!_isNew)
		{
			if ((_activityAllDay != null) && (_activityAllDay))
			{
				_plannedAllDay = _resolvedAllDay = true;
				_datePlannedStart = setStartDate(_datePlannedStart);
				_datePlannedEnd = setEndDate(_datePlannedEnd);
				_dateResolvedStart = setStartDate(_dateResolvedStart);
				_dateResolvedEnd = setEndDate(_dateResolvedEnd);
			}
			else if ((_plannedAllDay != null) && (_plannedAllDay))
			{
				_resolvedAllDay = true;
				_dateResolvedStart = setStartDate(_dateResolvedStart);
				_dateResolvedEnd = setEndDate(_dateResolvedEnd);
			}
		}
	}

	/**
	 * Metoda ustawia wartosc wlasnosci allDay
	 */
	private void updatePlannedAllDay()
	{
		// Same rule as updateActivityAllDay, applied to the planned pair.
		if ((_datePlannedStart == null) && (_datePlannedEnd == null) && (_plannedAllDay != null))
		{
			_plannedAllDay = null;
		}
		else if ((_datePlannedStart != null) && (_datePlannedEnd != null))
		{
			boolean isFullDateInterval = (_datePlannedStart.getHours() == 0) && (_datePlannedStart.getMinutes() == 0)
					&& (_datePlannedEnd.getHours() == 23) && (_datePlannedEnd.getMinutes() == 59);

			_plannedAllDay = isFullDateInterval;

		}
	}

	/**
	 * Metoda ustawia wartosc wlasnosci allDay
	 */
	private void updateResolvedAllDay()
	{
		// Same rule, applied to the resolved pair.
		if ((_dateResolvedStart == null) && (_dateResolvedEnd == null) && (_resolvedAllDay != null))
		{
			_resolvedAllDay = null;
		}
		else if ((_dateResolvedStart != null) && (_dateResolvedEnd != null))
		{
			boolean isFullDateInterval = (_dateResolvedStart.getHours() == 0) && (_dateResolvedStart.getMinutes() == 0)
					&& (_dateResolvedEnd.getHours() == 23) && (_dateResolvedEnd.getMinutes() == 59);

			_resolvedAllDay = isFullDateInterval;
		}
	}

	/**
	 * Recomputes the shared behavior lists for the given status and sends them as PropertyBehavior
	 * notifications for customer, owner, priority, title, content, outcome and the three date
	 * pairs, and to the task context's party-role field. Called from the constructors,
	 * setStatusId, setOwnerId and setTaskDefinition, so the UI reflects each new state.
	 */
	private void validateControlActivity(Integer statusId) throws Exception
	{
		List<StatusMarkerDefinition> statusMarkers = null;

		if (statusId != null)
		{
			statusMarkers = getStatusMarker(statusId);
		}

		List<Behavior> otherThanNewOrCreatorOtherThenLoggedUserList = getOtherThanNewOrCreatorOtherThenLoggedUserBehavior(statusMarkers);
		List<Behavior> closedOrOtherUserList = getClosedOrOtherUserBehavior(statusMarkers);
		List<Behavior> ownerIdBehaviorList = getOwnerIdBehavior(statusMarkers);
		List<Behavior> closedAndChangedOrNullList = getClosedAndChangedOrNull(statusMarkers);

		PropertyBehavior customerPartyRoleIdBehavior = new PropertyBehavior("CustomerPartyRoleId", otherThanNewOrCreatorOtherThenLoggedUserList);
		onPropertyBehaviorChange(customerPartyRoleIdBehavior);

		// The context receives a PropertyBehavior that wraps the same list object, so its
		// party-role field follows later recalculations of the creator rule.
		PropertyBehavior partyRoleContextBehavior = new PropertyBehavior("PartyRoleContext", otherThanNewOrCreatorOtherThenLoggedUserList);
		if (_contextProxy != null)
		{
			_contextProxy.setPartyRoleContextBehavior(partyRoleContextBehavior);
		}

		PropertyBehavior ownerIdBehavior = new PropertyBehavior("OwnerId", ownerIdBehaviorList);
		onPropertyBehaviorChange(ownerIdBehavior);

		PropertyBehavior priorityIdBehavior = new PropertyBehavior("PriorityId", otherThanNewOrCreatorOtherThenLoggedUserList);
		onPropertyBehaviorChange(priorityIdBehavior);

		List<Behavior> titleBahaivor = getBehaviorTitle(statusMarkers);
		PropertyBehavior titleBehavior = new PropertyBehavior("Title", titleBahaivor);
		onPropertyBehaviorChange(titleBehavior);

		List<Behavior> contentBehavior = getBehaviorContent(statusMarkers);
		PropertyBehavior behavior = new PropertyBehavior("Content", contentBehavior);
		onPropertyBehaviorChange(behavior);

		PropertyBehavior outcomeBehavior = new PropertyBehavior("Outcome", getBehaviorOutcome(statusMarkers));
		onPropertyBehaviorChange(outcomeBehavior);

		List<Behavior> dateActivityBehaviorList = getBehaviorDateActivity(statusMarkers);


		PropertyBehavior dateActivityStartBehavior = new PropertyBehavior("DateActivityStart", dateActivityBehaviorList);
		onPropertyBehaviorChange(dateActivityStartBehavior);

		PropertyBehavior dateActivityEndBehavior = new PropertyBehavior("DateActivityEnd", dateActivityBehaviorList);
		onPropertyBehaviorChange(dateActivityEndBehavior);

		PropertyBehavior datePlannedBehavior = new PropertyBehavior("DatePlannedStart", closedOrOtherUserList);
		onPropertyBehaviorChange(datePlannedBehavior);

		datePlannedBehavior = new PropertyBehavior("DatePlannedEnd", closedOrOtherUserList);
		onPropertyBehaviorChange(datePlannedBehavior);

		datePlannedBehavior = new PropertyBehavior("DateResolvedStart", closedAndChangedOrNullList);
		onPropertyBehaviorChange(datePlannedBehavior);

		datePlannedBehavior = new PropertyBehavior("DateResolvedEnd", closedAndChangedOrNullList);
		onPropertyBehaviorChange(datePlannedBehavior);
	}

	/**
	 * Rzuca dowolny wyjątek bez deklarowania go w sygnaturze metody.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Throws any Throwable, checked or not, without wrapping it. The unchecked cast lets T be
		// inferred as an unchecked type at the call site, and the RuntimeException return type
		// lets callers write throw rethrow(x) so the statement ends the path.
		throw (T) thrown;
	}

}
