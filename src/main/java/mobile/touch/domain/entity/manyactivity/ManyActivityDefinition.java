/*
 * Builds a batch of tasks or communications, one for each selected party, scheduled back to back
 * from a first date and time with a fixed pause between them. Setting both the activity definition
 * entity id and the definition id loads the matching definition. That load fixes the activity
 * type, status workflow and default status, and for communications prepares per-party durations
 * through initializeTime. Setting the party list recomputes those durations and resets the pause.
 * beforeSaveExtraValidation builds the activity list, drops activities the restriction manager
 * refuses and checks for overlaps; persist then saves what is left, so that list must be built
 * before persist runs.
 */
package mobile.touch.domain.entity.manyactivity;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.PersistException;
import zallatia.common.entity.ValidationOperationException;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;
import mobile.touch.domain.entity.communication.CommunicationGoal;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.entity.task.TaskDefinition;
import mobile.touch.domain.events.CommunicationEvent;
import mobile.touch.domain.events.TaskEvent;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.TaskDefinitionRepository;
import mobile.touch.service.ActivityRestrictionManager;

import neon.core.component.componentmediator.ComponentMapMediator;

import org.greenrobot.eventbus.EventBus;

/**
 * Definicja seryjnego tworzenia aktywnosci.
 */
public class ManyActivityDefinition
		extends TouchPersistanceEntityElement
{
	//region Constructors

	public ManyActivityDefinition()
		throws Exception
	{
		// The static _entity is assigned in the static initializer at the end of the class, which
		// runs before any instance is constructed, so the base class never receives it unset.
		super(_entity, null);
	}

	//endregion
	
	//region Private fields

	/**
	 * Identyfikator definicji statusow.
	 */
	private Integer _statusWorkflowDefinitionId;
	/**
	 * Repozytorium do obslugi definicji workflow.
	 */
	private final StatusWorkflowRepository _repository = new StatusWorkflowRepository();
	/**
	 * Only stored and returned by getMapMediator and setMapMediator; no other method in this class
	 * reads it.
	 */
	private ComponentMapMediator _mapMediator;
	/**
	 * Id definicji aktywnosci encji.
	 */
	private Integer _activityDefinitionEntityId;
	/**
	 * Id definicji aktywnosci.
	 */
	private Integer _activityDefinitionId;
	/**
	 * Czas trwania aktywnosci.
	 */
	private Integer _activityDuration;
	/**
	 * Nazwa typu aktywnosci.
	 * (task or communication)
	 */
	private String _activityTypeName;
	/**
	 * Czas trwania aktwnosci dla poszczegolnego klienta.
	 * Id klienta + Czas trwania aktywnosci.
	 */
	private Map<Integer, Integer> _activityDurations;
	/**
	 * Id klientow.
	 */
	private List<Integer> _partyRoleIds;
	/**
	 * Czas przerwy
	 */
	private Integer _pause;
	/**
	 * Data pierwszej aktywnosci.
	 */
	private Date _firstActivityDate;
	/**
	 * Czas pierwszej aktywnosci.
	 */
	private Date _firstActivityTime;
	/**
	 * Id statusu.
	 */
	private Integer _statusId;
	/**
	 * Definicja komunikacji.
	 */
	private CommunicationDefinition _communicationDefinition;
	/**
	 * Komunikacja.
	 */
	private Communication _communication;
	/**
	 * Definicja zadania.
	 */
	private TaskDefinition _taskDefinition;
	/**
	 * Model repozytorium komunikacji.
	 */
	private CommunicationRepository _communicationRepository;
	/**
	 * Zatwierdzenie dnia
	 */
	private boolean _dayApproved;
	/**
	 * ID ograniczenia do typów akcji definicji
	 */
	private Integer _actionDefinitionAvailabilityId;
	/**
	 * ID ograniczenia do kontekstów aktywności
	 */
	private Integer _activityContextFilterDefinitionId;
	
	/**
	 * wyswietlanie pola czasu trwania
	 */
	private boolean _isTimeActivityDurationPickerVisible;
	/**
	 * Lista tworzonych aktywnosci (zadan lub komunikacji), po jednej dla kazdego klienta.
	 */
	private List<Object> _activityList = new ArrayList<Object>();
	/**
	 * 1-task
	 * 2-communication
	 */
	private int activityType = -1;
	/**
	 * Utworzenie ilosci zadan.
	 */
	private final static int CreateTasks = 1;
	/**
	 * Utworzenie ilosci komunikacji.
	 */
	private final static int CreateCommunications = 2;
	/**
	 * Tekst komunikatu infromującego o nachodzeniu na siebie aktywności.
	 */
	public static final String ActivityOverlapErrorMessage;
	/**
	 * Tytul okna komunikatu.
	 */
	public static final String WarningMessage;
	
	//endregion

	//region Public properties

	/**
	 * ID ograniczenia do typów akcji definicji.
	 */
	public Integer getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}
	/**
	 * ID ograniczenia do typów akcji definicji.
	 */
	public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
			throws Exception
	{
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
		// initializeActivityDefinition assigns this field directly without calling this setter, so
		// no ActionDefinitionAvailabilityId change is raised when a definition is loaded.
		onPropertyChange("ActionDefinitionAvailabilityId", _actionDefinitionAvailabilityId);
	}
	
	/**
	 * ID ograniczenia do kontekstów aktywności.
	 */
	public Integer getActivityContextFilterDefinitionId()
	{
		return _activityContextFilterDefinitionId;
	}

	/**
	 * ID ograniczenia do kontekstów aktywności.
	 */
	public void setActivityContextFilterDefinitionId(Integer activityContextFilterDefinitionId)
			throws Exception
	{
		_activityContextFilterDefinitionId = activityContextFilterDefinitionId;
		// As with the availability id, the definition loader writes this field directly and raises
		// no change for it.
		onPropertyChange("ActivityContextFilterDefinitionId", _activityContextFilterDefinitionId);
	}

	/**
	 * Data aktywnosci wyliczana
	 */
	public Date getActivityDate()
	{
		Date result = null;
		
		// Only the communication branch of initializeActivityDefinition creates _communication, so
		// this is null for tasks and before any definition is loaded.
		if (_communication != null)
		{
			result = _communication.getActivityDate();
		}
		
		return result;
	}

	/**
	 * Identyfikator definicji aktywnosci encji.
	 */
	public Integer getActivityDefinitionEntityId()
	{
		return _activityDefinitionEntityId;
	}

	/**
	 * Identyfikator definicji aktywnosci encji.
	 */
	public void setActivityDefinitionEntityId(Integer activityDefinitionEntityId)
			throws Exception
	{
		_activityDefinitionEntityId = activityDefinitionEntityId;

		// The two id setters may be called in either order; whichever completes the pair triggers
		// the load, and every later change to either id while both are set reloads the definition
		// and reassigns its derived ids and status.
		if (_activityDefinitionEntityId != null && _activityDefinitionId != null)
		{
			initializeActivityDefinition();
		}

		// Raised after loading, so listeners reacting to this change already see the loaded
		// definition and status.
		onPropertyChange("ActivityDefinitionEntityId", _activityDefinitionEntityId);
	}

	/**
	 * Id definicji aktywnosci.
	 */
	public Integer getActivityDefinitionId()
	{
		return _activityDefinitionId;
	}

	/**
	 * Id definicji aktywnosci.
	 */
	public void setActivityDefinitionId(Integer activityDefinitionId)
			throws Exception
	{
		_activityDefinitionId = activityDefinitionId;

		if (_activityDefinitionEntityId != null && _activityDefinitionId != null)
		{
			initializeActivityDefinition();
		}

		onPropertyChange("ActivityDefinitionId", _activityDefinitionId);
	}

	/**
	 * Czas trwania aktywnosci.
	 */
	public Integer getActivityDuration()
	{
		// Null while durations come per party from the attribute lookup; calculateNextStart and
		// calculateNextEndDate then read _activityDurations instead.
		return _activityDuration;
	}

	/**
	 * Czas trwania aktywnosci.
	 */
	public void setActivityDuration(Integer activityDuration)
			throws Exception
	{
		_activityDuration = activityDuration;
		onPropertyChange("ActivityDuration", _activityDuration);
	}

	/**
	 * Nazwa typu aktywnosci.
	 * (task or communication)
	 */
	public String getActivityTypeName()
	{
		return _activityTypeName;
	}

	/**
	 * Nazwa typu aktywnosci.
	 * (task or communication)
	 */
	public void setActivityTypeName(String activityTypeName)
	{
		// Unlike the other setters, this raises no property change.
		_activityTypeName = activityTypeName;
	}

	/**
	 * Czy wyswietlac wiadomosci z systemu informacyjnego
	 */
	public Boolean getAllowSystemReminders()
	{
		Boolean result = null;
		
		// When both definitions are set, the communication definition's value wins here while the
		// setter below writes to both; loading one kind of definition does not clear the other
		// field.
		if (_communicationDefinition != null)
		{
			result = _communicationDefinition.getAllowSystemReminders();
		}
		else if (_taskDefinition != null)
		{
			result = _taskDefinition.getAllowSystemReminders();
		}
		
		return result;
	}
	/**
	 * Czy wyswietlac wiadomosci z systemu informacyjnego
	 */
	public void setAllowSystemReminders(Boolean allowSystemReminders)
	{
		if (_communicationDefinition != null)
		{
			_communicationDefinition.setAllowSystemReminders(allowSystemReminders);
		}
		if (_taskDefinition != null)
		{
			_taskDefinition.setAllowSystemReminders(allowSystemReminders);
		}
	}
	
	@Override
	public PropertyBehavior getBehaviors(String propertyName)
			throws Exception
	{
		PropertyBehavior result = null;
		
		// Only ActivityDuration gets behaviors built here, Required and Visible both carrying the
		// picker flag; every other name falls through to the base class because result stays null.
		if(propertyName.equals("ActivityDuration"))
		{
			List<Behavior> behaviorsList = getActivityDurationBehaviorsList();
			result = new PropertyBehavior(propertyName, behaviorsList);
		}
		
		if (result == null)
		{
			result = super.getBehaviors(propertyName);
		}
		
		return result;
	}
	
	/**
	 * Komunikacja.
	 */
	public Communication getCommunication()
	{
		return _communication;
	}

	/**
	 * Definicja komunikacji.
	 */
	public CommunicationDefinition getCommunicationDefinition()
	{
		return _communicationDefinition;
	}

	/**
	 * Definicja komunikacji.
	 */
	public void setCommunicationDefinition(CommunicationDefinition communicationDefinition)
			throws Exception
	{
		_communicationDefinition = communicationDefinition;
		onPropertyChange("CommunicationDefinition", _communicationDefinition);
	}

	/**
	 * Zatwierdzenie dnia
	 */
	public boolean getDayApproved()
	{
		// False until setFirstActivityDate first runs updateDayApproved, then recomputed on every
		// date change.
		return _dayApproved;
	}

	/**
	 * Id domyslnego czasu przypomnienia systemu informacyjnego
	 */
	public Integer getDefaultSystemReminderTimeId()
	{
		Integer result = null;
		
		if (_communicationDefinition != null)
		{
			result = _communicationDefinition.getDefaultSystemReminderTimeId();
		}
		else if (_taskDefinition != null)
		{
			result = _taskDefinition.getDefaultSystemReminderTimeId();
		}
		
		return result;
	}

	/**
	 * Id domyslnego czasu przypomnienia systemu informacyjnego
	 */
	public void setDefaultSystemReminderTimeId(Integer defaultSystemReminderTimeId)
	{
		if (_communicationDefinition != null)
		{
			_communicationDefinition.setDefaultSystemReminderTimeId(defaultSystemReminderTimeId);
		}
		if (_taskDefinition != null)
		{
			_taskDefinition.setDefaultSystemReminderTimeId(defaultSystemReminderTimeId);
		}
	}
	
	/**
	 * Data pierwszej aktywnosci.
	 */
	public Date getFirstActivityDate()
	{
		return _firstActivityDate;
	}

	/**
	 * Data pierwszej aktywnosci.
	 */
	public void setFirstActivityDate(Date firstActivityDate)
			throws Exception
	{
		if (firstActivityDate != null)
		{
			_firstActivityDate = firstActivityDate.clone();
		}
		else
		{
			_firstActivityDate = null;
		}

		// Day approval is looked up for the new date first; the default status is then recomputed
		// with this entity passed to the repository, and a null result keeps the current status.
		updateDayApproved();
		initializeNewStatusMarker();

		onPropertyChange("FirstActivityDate", _firstActivityDate);
	}

	/**
	 * Czas pierwszej aktywnosci.
	 */
	public Date getFirstActivityTime()
	{
		return _firstActivityTime;
	}

	/**
	 * Czas pierwszej aktywnosci.
	 */
	public void setFirstActivityTime(Date firstActivityTime)
			throws Exception
	{
		if (firstActivityTime != null)
		{
			// Only hour and minute survive: the date part is pinned to day 1 of 1970 and seconds
			// and milliseconds are zeroed, so 14:37:52.500 picked on any day is stored as
			// 14:37:00.000. getFirstDateTime later reads just the hours and minutes from it.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(firstActivityTime);

			calendar.set(Calendar.YEAR, 1970);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			_firstActivityTime = new Date(calendar.getTime());
		}
		else
		{
			_firstActivityTime = null;
		}

		onPropertyChange("FirstActivityTime", _firstActivityTime);
	}

	public ComponentMapMediator getMapMediator()
	{
		return _mapMediator;
	}

	public void setMapMediator(ComponentMapMediator mapMediator)
	{
		_mapMediator = mapMediator;
	}

	/**
	 * Id klientow.
	 */
	public List<Integer> getPartyRoleIds()
	{
		return _partyRoleIds;
	}

	/**
	 * Id klientow.
	 */
	public void setPartyRoleIds(ArrayList<Integer> partyRoleIds)
			throws Exception
	{
		// Changing the party list reruns initializeTime, which rebuilds the per-party duration
		// map, may replace ActivityDuration and always sets Pause back to 15, so values entered
		// earlier are overwritten.
		_partyRoleIds = partyRoleIds;
		initializeTime();

		onPropertyChange("PartyRoleIds", _partyRoleIds);
	}

	/**
	 * Czas przerwy.
	 */
	public Integer getPause()
	{
		return _pause;
	}

	/**
	 * Czas przerwy.
	 */
	public void setPause(Integer pause)
			throws Exception
	{
		_pause = pause;
		// Reset to 15 by initializeTime whenever durations are recomputed.
		onPropertyChange("Pause", _pause);
	}

	/**
	 * Id statusu.
	 */
	public Integer getStatusId()
	{
		return _statusId;
	}

	/**
	 * Id statusu.
	 */
	public void setStatusId(Integer statusId)
			throws Exception
	{
		_statusId = statusId;
		// Also replaced, without this setter, by initializeNewStatusMarker when the first date
		// changes and by the definition loader.
		onPropertyChange("StatusId", _statusId);
	}

	/**
	 * Identyfikator definicji statusow.
	 */
	public Integer getStatusWorkflowDefinitionId()
	{
		return _statusWorkflowDefinitionId;
	}

	/**
	 * Identyfikator definicji statusow.
	 */
	public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
			throws Exception
	{
		_statusWorkflowDefinitionId = statusWorkflowDefinitionId;
		onPropertyChange("StatusWorkflowDefinitionId", _statusWorkflowDefinitionId);
	}

	/**
	 * Id czasu przypomnienia systemu informacyjnego
	 */
	public Integer getSystemReminderTimeId()
	{
		Integer result = null;
		
		// For a communication the value lives on the template communication built when the
		// definition was loaded.
		if (_communication != null)
		{
			result = _communication.getSystemReminderTimeId();
		}
		
		else if (_taskDefinition != null && !_activityList.isEmpty())
		{
			// For tasks the value is read from the built tasks of the current definition.
			// _activityList is filled only by createTasks during beforeSaveExtraValidation, so
			// before that this returns null; with several matches the last one wins because the
			// loop does not stop.
			for (Object activity : _activityList)
			{
				if (activity instanceof Task && ((Task)activity).getTaskDefinitionId().intValue() == _taskDefinition.getId())
				{
					result = ((Task)activity).getSystemReminderTimeId();
				}
			}
		}
		
		return result;
	}

	/**
	 * Id czasu przypomnienia systemu informacyjnego
	 */
	public void setSystemReminderTimeId(Integer systemReminderTimeId)
	{
		if (_communication != null)
		{
			_communication.setSystemReminderTimeId(systemReminderTimeId);
		}
		else if (_taskDefinition != null && !_activityList.isEmpty())
		{
			// Each matching task already in _activityList is updated; createTasks replaces the
			// list with new Task objects, so a value set here does not carry over to tasks built
			// later.
			for (Object activity : _activityList)
			{
				if (activity instanceof Task && ((Task)activity).getTaskDefinitionId().intValue() == _taskDefinition.getId())
				{
					((Task)activity).setSystemReminderTimeId(systemReminderTimeId);
				}
			}
		}
	}

	/**
	 * Definicja zadania.
	 */
	public TaskDefinition getTaskDefinition()
	{
		return _taskDefinition;
	}

	/**
	 * Definicja zadania.
	 */
	public void setTaskDefinition(TaskDefinition taskDefinition)
			throws Exception
	{
		_taskDefinition = taskDefinition;
		// Assigning a definition here does not change activityType; only
		// initializeActivityDefinition sets it.
		onPropertyChange("TaskDefinition", _taskDefinition);
	}

	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		PropertyValidation result = null;

		// When isConnectionAvailable reports false, the property gets no validation and null is
		// returned.
		if (isConnectionAvailable(propertyName) == true)
		{
			if (propertyName.equals("PartyRoleIds") == true)
			{
				result = EntityValidationHelper.validateIdCollection(this, propertyName, _partyRoleIds, PartyRoleIdsRequiredErrorMessage, true);
			}
			else if (propertyName.equals("StatusId") == true)
			{
				result = EntityValidationHelper.validateId(this, propertyName, _statusId, StatusIdRequiredErrorMessage, true);
			}
			else if (propertyName.equals("FirstActivityDate") == true)
			{
				// Date and time are validated separately because they are kept in separate fields
				// and only combined in getFirstDateTime.
				result = EntityValidationHelper.validateDate(this, propertyName, _firstActivityDate, null, false, FirstActivityDateRequiredErrorMessage, null, true);
			}
			else if (propertyName.equals("FirstActivityTime") == true)
			{
				result = EntityValidationHelper.validateDate(this, propertyName, _firstActivityTime, null, false, FirstActivityTimeRequiredErrorMessage, null, true);
			}
			else if (propertyName.equals("ActivityDuration") == true)
			{
				// The picker flag goes where Pause passes true, so duration is checked under the
				// same flag that getActivityDurationBehaviorsList uses for its Required behavior.
				result = EntityValidationHelper.validateInteger(this, propertyName, getActivityDuration(),
						ActivityDurationRequiredErrorMessage, isTimePickerActivityDurationrVisible(), null, null, null, null, null);
			}
			else if (propertyName.equals("Pause") == true)
			{
				result = EntityValidationHelper.validateInteger(this, propertyName, getPause(), PauseRequiredErrorMessage, true, null, null, null, null, null);
			}
			else
			{
				result = super.getValidateInfo(propertyName);
			}
		}

		return result;
	}
	
	@Override
	public boolean beforeSaveExtraValidation() throws Exception
	{
		boolean result = true;
		List<Integer> skippedActivity = new ArrayList<Integer>();
		Integer communicationDefinitionId;
		Integer ownerId;
		Date datePlannedStart;
		Date datePlannedEnd;
		Task task;
		Communication communication;
		ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
		
		// When no definition has been loaded, activityType is still -1, neither branch runs and
		// the method returns true.
		if(activityType == CreateCommunications)
		{
			// The list is rebuilt from the current inputs on every call, one activity per party,
			// so schedule and goals reflect the latest edits.
			createCommunications();
			
			// Walking from the end lets remove(activityIndex) drop a rejected activity without
			// shifting the ones not yet visited: with parties [A, B, C] the order is C, B, A, and
			// removing B at index 1 leaves A at index 0. The loop condition also stops at the
			// first overlap.
			for (int activityIndex = _activityList.size() - 1; result && activityIndex >= 0; --activityIndex)
			{
				communication = (Communication) _activityList.get(activityIndex);
				communicationDefinitionId = communication.getCommunicationDefinitionId();
				ownerId = communication.getOwnerPartyRoleId();
				datePlannedStart = communication.getDatePlannedStart();
				datePlannedEnd = communication.getDatePlannedEnd();
				
				// Activities the restriction manager refuses are dropped without failing the save;
				// only accepted ones are checked for overlap, and the same skippedActivity list
				// goes to every check.
				if (!arm.canCreateCommunication(communication, true))
				{
					_activityList.remove(activityIndex);
				}
				else
				{
					result = arm.isNotOverlappedCommunication(communicationDefinitionId, ownerId, datePlannedStart, datePlannedEnd, skippedActivity);
				}
			}
		}		
		else if(activityType == CreateTasks)
		{
			createTasks();
			
			for (int activityIndex = _activityList.size() - 1; result && activityIndex >= 0; --activityIndex)
			{
				task = (Task) _activityList.get(activityIndex);
				// In this branch the variable holds the task definition id.
				communicationDefinitionId = task.getTaskDefinitionId();
				ownerId = task.getOwnerId();
				datePlannedStart = task.getDatePlannedStart();
				datePlannedEnd = task.getDatePlannedEnd();
				
				if (!arm.canCreateTask(task, true))
				{
					_activityList.remove(activityIndex);
				}
				else
				{
					result = arm.isNotOverlappedTask(communicationDefinitionId, ownerId, datePlannedStart, datePlannedEnd, skippedActivity);
				}
			}
		}
		
		// One warning is shown for the whole batch, and returning false stops the save.
		if (!result)
		{
			showErrorMessage(WarningMessage, ActivityOverlapErrorMessage);
		}
		
		return result;
	}

	//endregion

	//region TouchPersistanceEntityElement

	@Override
	public void persist()
			throws Exception
	{
		updateRefreshState();

		try
		{
			// persist works on whatever beforeSaveExtraValidation left in _activityList and does
			// not rebuild it, so activities removed there are not saved.
			if (activityType == CreateCommunications)
			{
				List<Communication> communicationsToSpliTargets = new ArrayList<Communication>();
				for (Object communication : _activityList)
				{
					((Communication)communication).persist();
					communicationsToSpliTargets.add((Communication)communication);
					EventBus.getDefault().post(new CommunicationEvent((Communication)communication));
				}
				
				// Targets are split once for the whole batch, after every communication has been
				// persisted.
				TargetCalculationManager.getInstance().splitTargetsForCommunications(communicationsToSpliTargets);
			}
			else if (activityType == CreateTasks)
			{
				for (Object task : _activityList)
				{
					((Task)task).persist();
					EventBus.getDefault().post(new TaskEvent((Task)task));
				}
			}
		}
		catch (ValidationOperationException ex)
		{
			// Validation failures pass through unchanged; any other exception is wrapped in
			// PersistException with the original as its cause.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new PersistException("Nie udało się zapisać encji wielu aktywności.", ex);
		}
	}
	//endregion
	
	//region Private methods
	
	public void setPartyRoleIds(List<Integer> partyRoleIds) throws Exception
	{
		// An ArrayList argument binds at compile time to the ArrayList overload above; both
		// perform the same steps.
		_partyRoleIds = partyRoleIds;
		initializeTime();
		
		onPropertyChange("PartyRoleIds", _partyRoleIds);	
	}

	@Override
	public List<PropertyValidation> validate()
			throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();

		// Base-class results come first, followed by this class's six properties in a fixed order;
		// a null result, such as when the connection check fails, is skipped.
		List<PropertyValidation> parentList = super.validate();
		result.addAll(parentList);

		PropertyValidation propertyValidation = null;

		propertyValidation = getValidateInfo("PartyRoleIds");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = getValidateInfo("StatusId");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = getValidateInfo("FirstActivityDate");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = getValidateInfo("FirstActivityTime");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = getValidateInfo("ActivityDuration");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = getValidateInfo("Pause");
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		return result;
	}

	/**
	 * Wyliczenie daty zakonczenia aktywnosci danego klienta.
	 * Uwzglednia czas przerwy.
	 */
	private Date calculateNextEndDate(int partyRoleId)
	{
		// The end time is the first date-time plus the durations of every party up to and
		// including this one, plus a pause after each earlier party that has a duration. With a
		// 09:00 start, a 30-minute duration, a 15-minute pause and parties [A, B, C], B ends 30 +
		// 15 + 30 = 75 minutes later, at 10:15.
		Calendar calendar = getFirstDateTime();
		Integer duration;
		int minutes = 0;
		
		for (int partyId : _partyRoleIds)
		{
			// A non-null ActivityDuration applies to every party; otherwise each party's entry in
			// the map built by initializeTime is used.
			if (_activityDuration != null)
			{
				duration = _activityDuration;
			}
			else
			{
			 duration = _activityDurations.get(partyId);
			}
			
			// A party without a duration adds neither time nor a pause.
			if (duration == null)
			{
				continue;
			}
			
			minutes += duration;
			
			// With duplicate ids the loop stops at the first occurrence, so every copy gets the
			// first copy's slot.
			if (partyId == partyRoleId)
			{
				break;
			}
			
			minutes += _pause;
		}
		
		calendar.add(Calendar.MINUTE, minutes);
		return new Date(calendar.getTime());
	}

	/**
	 * Wyliczenie daty rozpoczecia nastepnej aktywnosci.
	 * Uwzglednia czas przerwy.
	 */
	private Date calculateNextStart(int partyRoleId)
	{
		// The start time is the first date-time plus the duration and pause of every party before
		// this one. With the inputs from the end-date example, A starts at 09:00 and B at 09:00 +
		// 30 + 15 = 09:45, so B runs 09:45 to 10:15 and consecutive activities are separated by
		// exactly the pause.
		Calendar calendar = getFirstDateTime();
		int minutes = 0;

		for (int partyId : _partyRoleIds)
		{
			if (partyId == partyRoleId)
			{
				break;
			}
			Integer current = _activityDuration != null ? _activityDuration : _activityDurations.get(partyId);
			if (current == null)
			{
				continue;
			}
			minutes += _pause + current;
		}

		calendar.add(Calendar.MINUTE, minutes);
		return new Date(calendar.getTime());
	}

	private void createCommunications()
			throws Exception
	{
		// Clearing first keeps a single activity per party when validation runs more than once.
		_activityList.clear();
		// Goals come from the template communication, which exists once a communication definition
		// is loaded; activityType is CreateCommunications only in that state, and only then is
		// this method reached.
		List<CommunicationGoal> communicationGolaCollection = getUndeletedCommunicationGoals();

		for (Integer partyRoleId : _partyRoleIds)
		{
			Communication communication = createNewCommunication(partyRoleId, communicationGolaCollection);
			_activityList.add(communication);
		}
	}

	private Communication createNewCommunication(Integer partyRoleId, List<CommunicationGoal> communicationGolaCollection)
			throws Exception
	{
		Communication communication;
		
		communication = new Communication();

		// liniowe ustawienie dat
		communication.setCommunicationDefinitionId(_activityDefinitionId);
		communication.setCustomerPartyRoleId(partyRoleId);
		// Goals are cleared before copies are added, so the new communication carries only the
		// template's undeleted goals.
		communication.clearCommunicationGoal();

		// Start and end are both derived from this party's position in _partyRoleIds.
		Date nextStart = calculateNextStart(partyRoleId);
		communication.setDatePlannedStart(nextStart);
		Date nextEnd = calculateNextEndDate(partyRoleId);
		communication.setDatePlannedEnd(nextEnd);

		for (CommunicationGoal item : communicationGolaCollection)
		{
			// Each party gets its own copies, with the communication id and actual goal id set to
			// 0 on each copy before it is attached.
			CommunicationGoal communicationGoal = item.createCopy();
			communicationGoal.setCommunicationId(0);
			communicationGoal.setCommunicationActualGoalId(0);
			communication.addCommunicationGoal(communicationGoal);
		}

		communication.setCommunicationStatusId(_statusId);

		return communication;
	}

	private Task createNewTask(Integer partyRoleId)
			throws Exception
	{				
		Task task;
		
		task = new Task();

		// liniowe ustawienie dat
		task.setDefinitionId(_activityDefinitionId);
		task.setCustomerPartyRoleId(partyRoleId);

		task.setStatusId(_statusId);
		
		// Same linear layout as for communications; the status is the one chosen by the loader,
		// the status lookup or the user.
		Date nextStart = calculateNextStart(partyRoleId);
		Date nextEnd = calculateNextEndDate(partyRoleId);
		task.setDatePlannedStart(nextStart);
		task.setDatePlannedEnd(nextEnd);

		return task;
	}

	private void createTasks()
			throws Exception
	{
		// Like createCommunications, the list is cleared and refilled with one new task per party.
		_activityList.clear();

		for (Integer partyRoleId : _partyRoleIds)
		{
			Task task = createNewTask(partyRoleId);
			_activityList.add(task);
		}
	}

	private List<Behavior> getActivityDurationBehaviorsList()
	{
		// Capacity 2 matches the two behaviors added, Required and Visible, each set to the
		// current picker flag.
		List<Behavior> behaviorsList = new ArrayList<Behavior>(2);

		Behavior behavior = new Behavior();

		behavior.setBehaviorType(BehaviorType.Required);
		behavior.setValue(_isTimeActivityDurationPickerVisible);
		behaviorsList.add(behavior);

		Behavior behavior1 = new Behavior();

		behavior1.setBehaviorType(BehaviorType.Visible);
		behavior1.setValue(_isTimeActivityDurationPickerVisible);
		behaviorsList.add(behavior1);

		return behaviorsList;
	}

	/**
	 * Wyliczenie daty rozpoczecia pierwszej aktywnosci z daty i czasu poczatkowego.
	 */
	private Calendar getFirstDateTime()
	{
		Calendar result;
		
		// The calendar day comes from _firstActivityDate and only hour and minute from
		// _firstActivityTime; both must be non-null before any schedule is computed.
		result = new GregorianCalendar();
		result.setTime(_firstActivityDate);
		result.set(Calendar.HOUR_OF_DAY, _firstActivityTime.getHours());
		result.set(Calendar.MINUTE, _firstActivityTime.getMinutes());
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		
		return result;
	}

	/**
	 * Wyliczenie nieusunietych celow komunikacji.
	 */
	private List<CommunicationGoal> getUndeletedCommunicationGoals()
	{
		List<CommunicationGoal> sourceCommunicationGolaCollection = _communication.getCommunicationGoalCollection();
		List<CommunicationGoal> communicationGolaCollection = new ArrayList<CommunicationGoal>();

		for (CommunicationGoal goal : sourceCommunicationGolaCollection)
		{
			// Goals marked Deleted in the template are skipped, so they are not copied to the new
			// communications.
			if (goal.getState() != EntityState.Deleted)
			{
				communicationGolaCollection.add(goal);
			}
		}

		return communicationGolaCollection;
	}

	/**
	 * Wczytanie definicji aktywnosci (zadania lub komunikacji).
	 */
	private void initializeActivityDefinition()
			throws Exception
	{
		if (_activityDefinitionEntityId != null)
		{
			// Only task and communication definition entity types are accepted; any other type
			// throws a LibraryException with a translated message.
			if (_activityDefinitionEntityId == EntityType.TaskDefinition.getValue())
			{
				activityType = CreateTasks;
				_taskDefinition = loadTaskDefinition(_activityDefinitionId);
				// Workflow, availability and context filter ids are copied from the loaded
				// definition straight into fields, raising no property changes.
				_statusWorkflowDefinitionId = _taskDefinition.getStatusWorkflowDefinitionId();
				_actionDefinitionAvailabilityId = _taskDefinition.getAvailabilityId();
				_activityContextFilterDefinitionId = _taskDefinition.getActivityContextFilterDefinitionId();
				// The default status is looked up with a null context and assigned even when null,
				// whereas initializeNewStatusMarker passes this entity and keeps the old status on
				// null. Task durations are not set here; they are prepared when the party list is
				// assigned.
				_statusId = _repository.getFirstStatusId(null, _statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());
			}
			else
			{
				if (_activityDefinitionEntityId == EntityType.CommunicationDefinition.getValue())
				{	
					activityType = CreateCommunications;
					_communicationDefinition = loadCommunicationDefinition(_activityDefinitionId);
					_statusWorkflowDefinitionId = _communicationDefinition.getStatusWorkflowDefinitionId();
					_actionDefinitionAvailabilityId = _communicationDefinition.getActionDefinitionAvailabilityId();
					_activityContextFilterDefinitionId = _communicationDefinition.getActivityContextFilterDefinitionId();
					// The template communication carries the definition id; its undeleted goals
					// are copied into each new communication, and its reminder time is read and
					// written through this class.
					_communication = new Communication();
					_communication.setCommunicationDefinitionId(_communicationDefinition.getCommunicationDefinitionId());
					initializeNewStatusMarker();
					// initializeTime must run after the template exists, because it reads the
					// communication definition id from it.
					initializeTime();	
				}
				else
				{
					throw new LibraryException(Dictionary.getInstance().translate("34e5c1ae-537c-42ce-bb12-64c59b77b245", "Nie określono typu aktywności", ContextType.Error));
				}
			}
		}
	}
	
	/**
	 * Inicjalizacja statusu nowego obiektu.
	 */
	private void initializeNewStatusMarker()
			throws LibraryException
	{
		// getFirstStatusId receives the New and Default marker values; a null result leaves the
		// current _statusId untouched.
		Integer statusId = _repository.getFirstStatusId(this, _statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());

		if (statusId != null)
		{
			_statusId = statusId;
		}
	}
	
	private void initializeTime()
			throws Exception
	{
		// The picker starts visible and the map is replaced, so durations from a previous party
		// list or definition are discarded.
		setTimePickerActivityDurationrVisible(true);
		_activityDurations = new HashMap<Integer, Integer>();
		Integer czas = null;
		
		if (activityType == CreateCommunications)
		{
			if (_communication != null)
			{
				Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();
				
				AppParameterValueManager instance = AppParameterValueManager.getInstance();
				// Identyfikator atrybutu klienta okreslajacego czas trwania
				IAppParameterValue typ = instance.getAppParameterValue(59, communicationDefinitionId);
				// When parameter 59 is set, each party's duration comes from a client attribute
				// and the picker is hidden, so ActivityDuration is neither shown nor required.
				// _activityDuration is cleared in this branch.
				if (typ.hasValue())
				{
					setTimePickerActivityDurationrVisible(false);
					setActivityDuration(null);
					if (_partyRoleIds != null)
					{
						for (Integer partyId : _partyRoleIds)
						{
							// Each party's duration comes from the attribute lookup. A non-null
							// first value is parsed directly. Otherwise a non-null second value
							// goes, with app parameter 60 for this party and 17, to
							// findAttributeValue, whose string result is parsed or replaced by 30.
							// With no result, the parameter 58 default or 30 is used. A
							// non-numeric string makes Integer.valueOf throw
							// NumberFormatException.
							Integer attributeId = typ.getValueAsInt();
							//Czas trawnia definiowany jest przez atrybut reprezentowany klienta (id atrybutu pobierany za pomocą parametru biznesowego)				
							AttributeValueRepository avRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
							List<Pair<String, Integer>> findAttribute = avRepository.findAttribute(attributeId, partyId);
							
							// Only the first pair of the lookup result is used.
							if (!findAttribute.isEmpty() && findAttribute.get(0).first != null)
							{
								czas = Integer.valueOf(findAttribute.get(0).first);
							}
							else if(!findAttribute.isEmpty() && findAttribute.get(0).second != null)
							{
								IAppParameterValue pozycja = instance.getAppParameterValue(60, communicationDefinitionId, partyId);
								Object value = avRepository.findAttributeValue(pozycja.getValueAsInt(), 17, findAttribute.get(0).second);
								czas = value != null ? Integer.valueOf((String) value) : Integer.valueOf(30);
							}
							else
							{
								//Czas trawnia definiowany jest przez stałą wartość czasu
								IAppParameterValue domyslny = instance.getAppParameterValue(58, communicationDefinitionId);
								czas = (domyslny.hasValue() ? domyslny.getValueAsInt() : 30);
								
							}
							_activityDurations.put(partyId, czas);
						}
					}
				}
				else
				{
					// Without a value for parameter 59, every party gets the same fixed duration,
					// and setActivityDuration raises a change so the shown value refreshes.
					setTimePickerActivityDurationrVisible(true); 
					//Czas trawnia definiowany jest przez stałą wartość czasu
					IAppParameterValue domyslny = instance.getAppParameterValue(58, communicationDefinitionId);
					czas = (domyslny.hasValue() ? domyslny.getValueAsInt() : 30);
					if (_partyRoleIds != null)
					{
						for (Integer partyId : _partyRoleIds)
						{
							_activityDurations.put(partyId, czas);
						}
					}
					setActivityDuration(czas);
				}
			}
		}
		else if (activityType == CreateTasks)
		{
			// Task durations follow the communication logic with app parameters 62, 63 and 61 in
			// place of 59, 60 and 58.
			if (_taskDefinition != null)
			{
				Integer taskDefinitionId = _taskDefinition.getId();
				AppParameterValueManager instance = AppParameterValueManager.getInstance();
				// Identyfikator atrybutu klienta okreslajacego czas trwania
				IAppParameterValue typ = instance.getAppParameterValue(62, taskDefinitionId);
				if (typ.hasValue())
				{
					setTimePickerActivityDurationrVisible(false);
					setActivityDuration(null);
					if (_partyRoleIds != null)
					{
						for (Integer partyId : _partyRoleIds)
						{
							Integer attributeId = typ.getValueAsInt();
							//Czas trawnia definiowany jest przez atrybut reprezentowany klienta (id atrybutu pobierany za pomocą parametru biznesowego)				
							AttributeValueRepository avRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
							List<Pair<String, Integer>> findAttribute = avRepository.findAttribute(attributeId, partyId);
							
							if (!findAttribute.isEmpty() && findAttribute.get(0).first != null)
							{
								czas = Integer.valueOf(findAttribute.get(0).first);
							}
							else if(!findAttribute.isEmpty() && findAttribute.get(0).second != null)
							{
								IAppParameterValue pozycja = instance.getAppParameterValue(63, taskDefinitionId, partyId);
								Object value = avRepository.findAttributeValue(pozycja.getValueAsInt(), 17, findAttribute.get(0).second);
								// Unlike the communication branch, a missing value here leaves the
								// party's duration null instead of 30, so the schedule
								// calculations add no time for that party.
								czas = value != null ? Integer.valueOf((String) value) : null;
							}
							else
							{
								//Czas trawnia definiowany jest przez stałą wartość czasu
								IAppParameterValue domyslny = instance.getAppParameterValue(61, taskDefinitionId);
								czas = (domyslny.hasValue() ? domyslny.getValueAsInt() : 30);
								
							}
							_activityDurations.put(partyId, czas);
						}
					}
				}
				else
				{
					setTimePickerActivityDurationrVisible(true);
					//Czas trawnia definiowany jest przez stałą wartość czasu
					IAppParameterValue domyslny = instance.getAppParameterValue(61, taskDefinitionId);
					czas = (domyslny.hasValue() ? domyslny.getValueAsInt() : 30);
					if (_partyRoleIds != null)
					{
						for (Integer partyId : _partyRoleIds)
						{
							_activityDurations.put(partyId, czas);
						}
					}
					setActivityDuration(czas);
				}
			}
		}
		
		// Domyslny czas przerwy
		setPause(15);
	}

	private CommunicationDefinition loadCommunicationDefinition(int communicationDefinitionId)
			throws Exception
	{
		// A new repository is created for each load.
		CommunicationDefinitionRepository repository = new CommunicationDefinitionRepository(null);
		return repository.getCommunicationDefinition(communicationDefinitionId);
	}

	/**
	 * Wczytanie definicji zadania.
	 */
	private TaskDefinition loadTaskDefinition(int taskDefinitionId)
			throws Exception
	{
		// Looked up by the TaskDefinitionId key and cast to TaskDefinition.
		EntityIdentity entityIdentity = new EntityIdentity("TaskDefinitionId", taskDefinitionId);
		TaskDefinitionRepository repository = new TaskDefinitionRepository(null);
		return (TaskDefinition)repository.find(entityIdentity);
	}

	/**
	 * Aktualizacja stanu zatwierdzenia dnia
	 */
	private void updateDayApproved()
			throws Exception
	{
		// The repository is created on first use and reused for later date changes.
		if (_communicationRepository == null)
		{
			_communicationRepository = new CommunicationRepository(null);
		}

		// The same date is passed as both ends of the range, so approval is checked for that
		// single day.
		_dayApproved = _communicationRepository.isDayApproved(_firstActivityDate, _firstActivityDate);
	}
	
	/**
	 * Czy w cechach definicji zawieralysmy, określenie 
	 * parametru czasu trwania aktywności. Jesli tak wchodzi on rowniez
	 * do walidacji.
	 */
	public boolean isTimePickerActivityDurationrVisible()
	{
		// Read by getValidateInfo and the behavior list; the field is set only through
		// setTimePickerActivityDurationrVisible.
		return _isTimeActivityDurationPickerVisible;
	}

	/**
	 * Ustawia widocznosc i wymagalnosc pola czasu trwania aktywnosci.
	 */
	public void setTimePickerActivityDurationrVisible(boolean show)
	{
		// The flag is stored before the behaviors are built because
		// getActivityDurationBehaviorsList reads it; the new Required and Visible behaviors are
		// then pushed through onPropertyBehaviorChange.
		_isTimeActivityDurationPickerVisible = show;
		List<Behavior> behaviorsList = getActivityDurationBehaviorsList();
		PropertyBehavior propertyBehavior = new PropertyBehavior("ActivityDuration", behaviorsList);
		onPropertyBehaviorChange(propertyBehavior);
	}
 
	//endregion
	
	//region Private fields
	
	private static final Entity _entity;
	/**
	 * Assigned once in the static initializer below and used as validation messages in
	 * getValidateInfo.
	 */
	private static final String PartyRoleIdsRequiredErrorMessage;
	private static final String StatusIdRequiredErrorMessage;
	private static final String FirstActivityDateRequiredErrorMessage;
	private static final String FirstActivityTimeRequiredErrorMessage;
	private static final String ActivityDurationRequiredErrorMessage;
	private static final String PauseRequiredErrorMessage;
	
	//endregion
	
	//region Static constructor

	static
	{
		// Each message is translated once at class load through Dictionary, looked up by its key
		// with the Polish text given beside it, and stays fixed in a final field afterwards.
		ActivityOverlapErrorMessage = Dictionary.getInstance().translate(
				"ba536ea4-eeca-4630-ab44-a542cc7344eb",
				"Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.",
				ContextType.UserMessage);
		
		WarningMessage = Dictionary.getInstance().translate(
				"97308263-e11c-4a55-bbb5-300e18e078fa",
				"Uwaga",
				ContextType.UserMessage);
		
		ActivityDurationRequiredErrorMessage = Dictionary.getInstance().translate(
				"9ec66f06-e23a-4550-9e61-0946137aa66a",
				"Czas trwania aktywności jest wymagany",
				ContextType.UserMessage);
		
		FirstActivityDateRequiredErrorMessage = Dictionary.getInstance().translate(
				"577a0504-c67f-4518-9bbb-d3a3bc0ed225",
				"Data jest wymagana",
				ContextType.UserMessage);
		
		FirstActivityTimeRequiredErrorMessage = Dictionary.getInstance().translate(
				"96a5f279-391b-4bba-bca6-b0d001c60ced",
				"Godzina rozpoczęcia jest wymagana",
				ContextType.UserMessage);
		
		PartyRoleIdsRequiredErrorMessage = Dictionary.getInstance().translate(
				"b6395e97-678c-4305-9d89-a8304967abec",
				"Brak jakiegokolwiek klienta",
				ContextType.UserMessage);
		
		PauseRequiredErrorMessage = Dictionary.getInstance().translate(
				"9cdb5232-acbf-4f64-8b4c-6047cc7b14d9",
				"Czas przerwy między aktywnościami jest wymagany",
				ContextType.UserMessage);
		
		StatusIdRequiredErrorMessage = Dictionary.getInstance().translate(
				"fae0e35a-cfe4-46b8-9ac6-ca325fa658b4",
				"Status jest wymagany",
				ContextType.UserMessage);
		
		// Assigned last; the constructor passes it to the base class.
		_entity = EntityType.ManyActivityDefinition.getEntity();

	}

	//endregion

}
