/*
 * Decides whether a communication or task may be created or started, and whether an activity would
 * overlap others, through one shared instance. initialize() must run first: it loads the overlap
 * restriction map, the repositories, the status id lists, the current user and a rules checker,
 * and clear() releases them again. The create and start checks query the repository only when the
 * definition's rule set forbids multiple registration. Create checks look for existing activities
 * with the same definition, owner, customer and planned period, and start checks look for those
 * existing today. Overlap checks find which definitions conflict with the given one and ask the
 * repositories whether any such activity exists in the date range.
 */
package mobile.touch.service;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.entity.task.TaskDefinition;
import mobile.touch.repository.activity.ActivityDefinitionOverlapRestrictionRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.task.TaskRepository;

import neon.core.rules.RulesChecker;

/**
 * Apart from the two entity id constants, every field stays null until initialize() runs.
 */
public class ActivityRestrictionManager
{
	/** Instance. */
	private static volatile ActivityRestrictionManager _instance;
	
	/**
	 * Compared with entity type ids in isNotOverlappedActivity to route definition ids and skipped
	 * ids into the communication or the task lists.
	 */
	private static final int CommunicationDefinitionEntityId = 
			EntityType.CommunicationDefinition.getValue();
	
	private static final int TaskDefinitionEntityId = EntityType.TaskDefinition.getValue();
	
	/**
	 * Keyed as entity type id, then definition id of that type, then the other entity type id,
	 * giving the definition ids of that other type the activity may not overlap.
	 */
	private Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> _overlapRestrictionsMap;
	
	/**
	 * Loaded in initialize() for the current application user and passed to the rules checker.
	 */
	private AppUser _appUser;
	
	/**
	 * An existing communication in one of these statuses blocks both creating and starting a
	 * matching communication.
	 */
	private List<Integer> _communicationBlockingStatusList;
	
	/**
	 * Existing communications in these statuses may be replaced when recreating.
	 */
	private List<Integer> _communicationDeletedStatusList;

	private List<Integer> _taskBlockingStatusList;
	
	private List<Integer> _taskDeletedStatusList;
	
	private CommunicationRepository _communicationRepository;
	
	private TaskRepository _taskRepository;
	
	private RulesChecker _rulesChecker;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance; the volatile field lets other threads see the fully built instance.
	 */
	public static ActivityRestrictionManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (ActivityRestrictionManager.class)
			{
				if (_instance == null)
				{
					_instance = new ActivityRestrictionManager();
				}
			}
		}
		
		return _instance;
	}	
	
	/**
	 * Passes the communication's own id as the only excluded id, so it never finds itself, and
	 * fills the communication's own communicationsToDelete list in place.
	 */
	public boolean canCreateCommunication(Communication communication, boolean recreate) 
		throws Exception
	{
		Integer communicationId = communication.getCommunicationId();
		List<Integer> communicationIds = new ArrayList<Integer>();
		communicationIds.add(communicationId);
		
		Integer communicationDefinitionId = communication.getCommunicationDefinitionId();
		Integer ownerPartyRoleId = communication.getOwnerPartyRoleId();
		Integer customerPartyRoleId = communication.getCustomerPartyRoleId();
		Date datePlannedStart = communication.getDatePlannedStart();
		Date datePlannedEnd = communication.getDatePlannedEnd();
		CommunicationDefinition communicationDefinition = communication.getCommunicationDefinition();
		Integer multipleRegistrationRuleSetId = communicationDefinition.getMultipleRegistrationRuleSetId();
		Integer communicationContentDefinitionId = communication.getCommunicationContentDefinitionId();
		List<Communication> communicationsToDelete = communication.getCommunicationsToDelete();
		
		return canCreateCommunication(communicationIds, communicationDefinitionId, ownerPartyRoleId,
			customerPartyRoleId, datePlannedStart, datePlannedEnd, multipleRegistrationRuleSetId,
			communicationContentDefinitionId, communicationsToDelete, recreate);	
	}

	/**
	 * Returns true unless the rule set forbids multiple registration and a matching communication
	 * cannot be replaced. For example, with recreate true, an existing communication in a deleted
	 * status with no content goes into communicationsToDelete and the result stays true. One in a
	 * blocking status gives false. One in neither list is ignored. With recreate false, any match
	 * gives false.
	 */
	public boolean canCreateCommunication(List<Integer> communicationIds,
		Integer communicationDefinitionId, Integer ownerPartyRoleId, Integer customerPartyRoleId,
		Date datePlannedStart, Date datePlannedEnd, Integer multipleRegistrationRuleSetId,
		Integer communicationContentDefinitionId, List<Communication> communicationsToDelete,
		boolean recreate)
			throws Exception
	{
		boolean result = true;
			
		boolean canMultipleRegistration;
			
		// A null rule set means multiple registrations are allowed, so no repository query is made
		// and the delete list is left untouched.
		if (multipleRegistrationRuleSetId != null)
		{
			canMultipleRegistration = _rulesChecker.getSingleRuleResult(multipleRegistrationRuleSetId);
		}
		else
		{
			canMultipleRegistration = true;
		}
		
		if (!canMultipleRegistration)
		{
			List<Communication> communications = _communicationRepository
				.findExistedCommunications(communicationDefinitionId,
					ownerPartyRoleId, customerPartyRoleId, datePlannedStart,
					datePlannedEnd, communicationIds);
			
			// Emptied before filling, so entries left from an earlier call are never carried into
			// this result.
			communicationsToDelete.clear();
			
			Iterator<Communication> communicationsIterator = communications.iterator();
			
			// Stops at the first communication that refuses creation.
			while (result && communicationsIterator.hasNext())
			{
				Communication communication = communicationsIterator.next();
				
				Integer communicationStatusId = communication.getCommunicationStatusId();
				Integer existedCommunicationContentDefinitionId = communication
					.getCommunicationContentDefinitionId();
				
				// Falls through to false when recreate is off or the existing communication has a
				// blocking status.
				if (recreate && !_communicationBlockingStatusList.contains(communicationStatusId))
				{
					// Only communications in a deleted status and without content are collected for deletion.
					if (_communicationDeletedStatusList.contains(communicationStatusId))
					{
						if (existedCommunicationContentDefinitionId == null)
						{
							communicationsToDelete.add(communication);
						}
					}
				}
				else
				{
					result = false;
				}
			}
			
			// On refusal nothing collected so far is reported for deletion.
			if (!result)
			{
				communicationsToDelete.clear();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the same inputs as the communication overload. The owner comes from getOwnerId, and
	 * the task's own id is excluded from the search.
	 */
	public boolean canCreateTask(Task task, boolean recreate) throws Exception
	{
		Integer taskId = task.getId();
		List<Integer> taskIds = new ArrayList<Integer>();
		taskIds.add(taskId);
		
		Integer taskDefinitionId = task.getTaskDefinitionId();
		Integer ownerPartyRoleId = task.getOwnerId();
		Integer customerPartyRoleId = task.getCustomerPartyRoleId();
		Date datePlannedStart = task.getDatePlannedStart();
		Date datePlannedEnd = task.getDatePlannedEnd();
		TaskDefinition taskDefinition = task.getTaskDefinition();
		Integer multipleRegistrationRuleSetId = taskDefinition.getMultipleRegistrationRuleSetId();
		List<Task> tasksToDelete = task.getTasksToDelete();
		
		return canCreateTask(taskIds, taskDefinitionId, ownerPartyRoleId, customerPartyRoleId,
			datePlannedStart, datePlannedEnd, multipleRegistrationRuleSetId, tasksToDelete, recreate);
	}
	
	/**
	 * Follows the communication version, except that every task in a deleted status is collected,
	 * with no content condition.
	 */
	public boolean canCreateTask(List<Integer> taskIds, Integer taskDefinitionId,
		Integer ownerPartyRoleId, Integer customerPartyRoleId, Date datePlannedStart,
		Date datePlannedEnd, Integer multipleRegistrationRuleSetId, List<Task> tasksToDelete, boolean recreate)
			throws Exception
	{
		boolean result = true;
		
		boolean canMultipleRegistration;
			
		if (multipleRegistrationRuleSetId != null)
		{
			canMultipleRegistration = _rulesChecker.getSingleRuleResult(multipleRegistrationRuleSetId);
		}
		else
		{
			canMultipleRegistration = true;
		}
		
		if (!canMultipleRegistration)
		{
			List<Task> tasks = _taskRepository
				.findExistedTasks(taskDefinitionId, ownerPartyRoleId, customerPartyRoleId,
					datePlannedStart, datePlannedEnd, taskIds);
			
			tasksToDelete.clear();
			
			Iterator<Task> tasksIterator = tasks.iterator();

			while (result && tasksIterator.hasNext())
			{
				Task task = tasksIterator.next();
				Integer taskStatusId = task.getStatusId();

				if (recreate && !_taskBlockingStatusList.contains(taskStatusId))
				{
					// Tasks that are neither blocking nor deleted are ignored and do not affect
					// the result.
					if (_taskDeletedStatusList.contains(taskStatusId))
					{
						tasksToDelete.add(task);
					}
				}
				else
				{
					result = false;
				}
			}
			
			if (!result)
			{
				tasksToDelete.clear();
			}
		}

		return result;
	}
	
	/**
	 * Checks only when the rule set forbids multiple registration. All dates are truncated to
	 * midnight, and the communication counts as for today when its planned start is on or before
	 * today and its end on or after. For example, planned 2nd to 4th with today the 3rd gives
	 * true. Existing communications planned for today are then checked: for a today activity, a
	 * started or finished marker blocks; otherwise a blocking status blocks.
	 */
	public boolean canStartCommunication(Communication communication) throws Exception
	{
		boolean result = true;
		CommunicationDefinition communicationDefinition = communication.getCommunicationDefinition();
		Integer multipleRegistrationRuleSetId = communicationDefinition.getMultipleRegistrationRuleSetId();
		
		boolean canMultipleRegistration;
			
		if (multipleRegistrationRuleSetId != null)
		{
			canMultipleRegistration = _rulesChecker.getSingleRuleResult(multipleRegistrationRuleSetId);
		}
		else
		{
			canMultipleRegistration = true;
		}
		
		if (!canMultipleRegistration)
		{
			Integer communicationId = communication.getCommunicationId();
			List<Integer> communicationIds = new ArrayList<Integer>();
			communicationIds.add(communicationId);
			
			Integer communicationDefinitionId = communication.getCommunicationDefinitionId();
			Integer ownerPartyRoleId = communication.getOwnerPartyRoleId();
			Integer customerPartyRoleId = communication.getCustomerPartyRoleId();
			
			Calendar today = Calendar.getInstance();
			clearTime(today);
			
			Calendar dateStart = Calendar.getInstance();
			dateStart.setTime(communication.getDatePlannedStart());
			clearTime(dateStart);
			
			Calendar dateEnd = Calendar.getInstance();
			dateEnd.setTime(communication.getDatePlannedEnd());
			clearTime(dateEnd);
			
			boolean activityForToday;
			
			if (dateStart.compareTo(today) <= 0 && dateEnd.compareTo(today) >= 0)
			{
				activityForToday = true;
			}
			else
			{
				activityForToday = false;
			}
			
			// Both bounds are today, not the communication's own planned dates, so only activities
			// touching today are compared.
			List<Communication> communications = _communicationRepository.findExistedCommunications(
				communicationDefinitionId, ownerPartyRoleId, customerPartyRoleId, new Date(today.getTime()),
					new Date(today.getTime()), communicationIds);
			
			Iterator<Communication> communicationIterator = communications.iterator();
			
			// The result is reassigned each pass, but the loop stops at the first false, so any
			// blocking match decides.
			while (result && communicationIterator.hasNext())
			{
				Communication existedCommunication = communicationIterator.next();
				
				if (activityForToday)
				{
					// Another communication that is already started or finished blocks this one.
					List<StatusMarkerDefinition> statusMarkers = existedCommunication.getStatusMarker();
					
					if (statusMarkers.contains(StatusMarkerDefinition.InProgress)
						|| statusMarkers.contains(StatusMarkerDefinition.Realized)
						|| statusMarkers.contains(StatusMarkerDefinition.Executed))
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
				else
				{
					Integer communicationStatusId = existedCommunication.getCommunicationStatusId();
					
					if (_communicationBlockingStatusList.contains(communicationStatusId))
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
	
	/**
	 * Uses the resolved dates when either is set, otherwise the planned dates, and fills a single
	 * missing side with today. For example, no resolved dates, planned start on the 5th and no
	 * planned end gives an end of today. When all four dates are null, no query is made and the
	 * task may start.
	 */
	public boolean canStartTask(Task task) throws Exception
	{
		boolean result = true;
		TaskDefinition taskDefinition = task.getTaskDefinition();
		Integer multipleRegistrationRuleSetId = taskDefinition.getMultipleRegistrationRuleSetId();
		
		boolean canMultipleRegistration;
			
		if (multipleRegistrationRuleSetId != null)
		{
			canMultipleRegistration = _rulesChecker.getSingleRuleResult(multipleRegistrationRuleSetId);
		}
		else
		{
			canMultipleRegistration = true;
		}
		
		if (!canMultipleRegistration)
		{
			Integer taskId = task.getId();
			List<Integer> taskIds = new ArrayList<Integer>();
			taskIds.add(taskId);
			
			Integer taskDefinitionId = task.getTaskDefinitionId();
			Integer ownerPartyRoleId = task.getOwnerId();
			Integer customerPartyRoleId = task.getCustomerPartyRoleId();
			
			Calendar today = Calendar.getInstance();
			clearTime(today);
			
			Date taskDateStart = task.getDateResolvedStart();
			Date taskDateEnd = task.getDateResolvedEnd();
			
			// Planned dates are used only when neither resolved date exists.
			if (taskDateStart == null && taskDateEnd == null)
			{
				taskDateStart = task.getDatePlannedStart();
				taskDateEnd = task.getDatePlannedEnd();
				
				if (taskDateStart != null || taskDateEnd != null)
				{
					if (taskDateStart == null)
					{
						taskDateStart = new Date(today.getTime());
					}
					if (taskDateEnd == null)
					{
						taskDateEnd = new Date(today.getTime());
					}
				}
			}
			else
			{
				// At least one resolved date is set here, so the missing one becomes today.
				if (taskDateStart == null)
				{
					taskDateStart = new Date(today.getTime());
				}
				if (taskDateEnd == null)
				{
					taskDateEnd = new Date(today.getTime());
				}
			}
			
			// Both dates are null only when all four source dates were null.
			if (taskDateStart != null && taskDateEnd != null)
			{
				Calendar dateStart = Calendar.getInstance();
				dateStart.setTime(taskDateStart);
				clearTime(dateStart);
				
				Calendar dateEnd = Calendar.getInstance();
				dateEnd.setTime(taskDateEnd);
				clearTime(dateEnd);
				
				boolean activityForToday;
				
				if (dateStart.compareTo(today) <= 0 && dateEnd.compareTo(today) >= 0)
				{
					activityForToday = true;
				}
				else
				{
					activityForToday = false;
				}
				
				// As for communications, existing tasks are searched for today only.
				List<Task> tasks = _taskRepository.findExistedTasks(
					taskDefinitionId, ownerPartyRoleId, customerPartyRoleId,
					new Date(today.getTime()), new Date(today.getTime()), taskIds);

				Iterator<Task> taskIterator = tasks.iterator();
				
				while (result && taskIterator.hasNext())
				{
					Task existedTask = taskIterator.next();
					
					if (activityForToday)
					{
						List<StatusMarkerDefinition> statusMarkers = existedTask.getStatusMarker();
						
						if (statusMarkers.contains(StatusMarkerDefinition.InProgress)
							|| statusMarkers.contains(StatusMarkerDefinition.Realized)
							|| statusMarkers.contains(StatusMarkerDefinition.Executed))
						{
							result = false;
						}
						else
						{
							result = true;
						}
					}
					else
					{
						Integer taskStatusId = existedTask.getStatusId();
						
						if (_taskBlockingStatusList.contains(taskStatusId))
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
		}
		
		return result;
	}
	
	/**
	 * Empties and drops the status lists and repositories. The overlap map is emptied in place,
	 * and the rules checker is kept with only its result cache cleared. initialize() must run
	 * again before further checks.
	 */
	public void clear()
	{
		if (_overlapRestrictionsMap != null)
		{
			_overlapRestrictionsMap.clear();
		}
		
		if (_rulesChecker != null)
		{
			_rulesChecker.clearRulesResultCache();
		}
		
		if (_communicationBlockingStatusList != null)
		{
			_communicationBlockingStatusList.clear();
			_communicationBlockingStatusList = null;
		}
		if (_communicationDeletedStatusList != null)
		{
			_communicationDeletedStatusList.clear();
			_communicationDeletedStatusList = null;
		}
		if (_taskBlockingStatusList != null)
		{
			_taskBlockingStatusList.clear();
			_taskBlockingStatusList = null;
		}
		if (_taskDeletedStatusList != null)
		{
			_taskDeletedStatusList.clear();
			_taskDeletedStatusList = null;
		}
		
		_communicationRepository = null;
		_taskRepository = null;
		
		_appUser = null;
	}
	
	/**
	 * _appUser is loaded before the RulesChecker because the checker is built from it. Calling
	 * this again replaces every loaded value.
	 */
	public void initialize() throws Exception
	{
		ActivityDefinitionOverlapRestrictionRepository overlapRestrictionRepository = 
			new ActivityDefinitionOverlapRestrictionRepository(null);
		_overlapRestrictionsMap = overlapRestrictionRepository.getAllDefinitions();
		
		_communicationRepository = new CommunicationRepository(null);
		_taskRepository = new TaskRepository(null);
		
		StatusRepository statusRepository = new StatusRepository();
		_communicationBlockingStatusList = statusRepository.getStatusIds(true, false);
		_communicationDeletedStatusList = statusRepository.getStatusIds(true, true);
		
		_taskBlockingStatusList = statusRepository.getStatusIds(false, false);
		_taskDeletedStatusList = statusRepository.getStatusIds(false, true);
		
		Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		_appUser = AppUser.find(userId);
		
		_rulesChecker = new RulesChecker(_appUser);
	}
	
	/**
	 * Returns true when no activity of a conflicting definition exists for the user in the range.
	 * For example, entity1Id set to the communication definition type with element 7 mapped to
	 * communication definitions [3, 4] and task definitions [9] first checks communications of 3
	 * and 4, excluding the skipped ids, and then, only if none exist, tasks of 9. No map entry, or
	 * empty lists, gives true.
	 */
	public boolean isNotOverlappedActivity (Integer entity1Id, Integer entity1ElementId, Integer userId,
		Date dateStart, Date dateEnd, List<Integer> skippedActivityIds) throws Exception
	{
		boolean result = true;
		
		List<Integer> communicationDefinitionsList = new ArrayList<Integer>();
		List<Integer> taskDefinitionsList = new ArrayList<Integer>();
		List<Integer> skippedCommunications = new ArrayList<Integer>();
		List<Integer> skippedTasks = new ArrayList<Integer>();
		
		// Skipped ids apply only to the activity kind named by entity1Id; for any other type they
		// are dropped.
		if (entity1Id == CommunicationDefinitionEntityId)
		{
			skippedCommunications.addAll(skippedActivityIds);
		}
		else if (entity1Id == TaskDefinitionEntityId)
		{
			skippedTasks.addAll(skippedActivityIds);
		}
		
		Map<Integer, Map<Integer, List<Integer>>> entity1Map = _overlapRestrictionsMap.get(entity1Id);
		
		if (entity1Map != null)
		{
			Map<Integer, List<Integer>> entity1ElementMap = entity1Map.get(entity1ElementId);
			
			if (entity1ElementMap != null)
			{
				Iterator<Map.Entry<Integer, List<Integer>>> it = entity1ElementMap.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Integer, List<Integer>> entity2Map = it.next();
					Integer entity2Id = entity2Map.getKey();
					List<Integer> entity2List = entity2Map.getValue();
					
					if (entity2Id == CommunicationDefinitionEntityId)
					{
						communicationDefinitionsList.addAll(entity2List);
					}
					else if (entity2Id == TaskDefinitionEntityId)
					{
						taskDefinitionsList.addAll(entity2List);
					}
				}
			}
		}
		
		if (!communicationDefinitionsList.isEmpty())
		{
			if (_communicationRepository.isActivityExists(userId, dateStart, dateEnd,
				communicationDefinitionsList, skippedCommunications))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		
		if (result && !taskDefinitionsList.isEmpty())
		{
			if (_taskRepository.isTaskExists(userId, dateStart, dateEnd, taskDefinitionsList,
				skippedTasks))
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
	 * The owner party role id is passed as the userId argument.
	 */
	public boolean isNotOverlappedCommunication(Integer communicationDefinitionId, Integer ownerPartyRoleId,
		Date dateStart, Date dateEnd, List<Integer> skippedActivityIds) throws Exception
	{
		return isNotOverlappedActivity(CommunicationDefinitionEntityId, communicationDefinitionId,
			ownerPartyRoleId, dateStart, dateEnd, skippedActivityIds);
	}
	
	public boolean isNotOverlappedTask(Integer taskDefinitionId, Integer ownerPartyRoleId,
		Date dateStart, Date dateEnd, List<Integer> skippedActivityIds) throws Exception
	{
		return isNotOverlappedActivity(TaskDefinitionEntityId, taskDefinitionId,
			ownerPartyRoleId, dateStart, dateEnd, skippedActivityIds);
	}
	
	/**
	 * Both hour fields are set, along with AM, so the calendar resolves to midnight whichever hour
	 * field it uses; comparisons of truncated calendars then compare only the day.
	 */
	private void clearTime(Calendar cal)
	{
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    cal.set(Calendar.AM_PM, Calendar.AM);
	}
}
