/*
 * Decides whether a reminder should be shown, using reminder mechanisms loaded for the current
 * user and either the hours since the last replication or counts of activities recorded since
 * then. initialize loads the mechanisms, keyed by activity-type entity, and seeds per-type lists
 * of activity identifiers from the repository. Persisted communications and car events then pass
 * through handleEntity or handleEntityPersist, which add their identifiers to those shared lists.
 * shouldShowReminder checks the mechanisms against the counts or the replication date and returns
 * the reminder method of the first one whose threshold is reached; until mechanisms are loaded,
 * the handlers and the check do nothing.
 */
package mobile.touch.domain.entity.reminder;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.BenchmarkManager;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.reminder.ReminderDefinitionRepository;

import neon.core.repository.SynchInfoRepository;

public class ReminderManager
{
	/**
	 * User-facing texts, resolved through the dictionary once, when the class is loaded.
	 */
	public static final String LastReplication = Dictionary.getInstance().translate("6ed107d0-1e08-47c7-9dc9-2a9619df5cee", "Ostatnia replikacja", ContextType.UserMessage);
	public static final String ReplicationIsRequired = Dictionary.getInstance().translate("6ed107d0-1e08-47c7-9dc9-2a9619df5cee", "Replikacja jest wymagana", ContextType.UserMessage);
	public static final String ReplicationIsSuggested =  Dictionary.getInstance().translate("ac84c059-d90f-4686-b2c0-053964c3419b", "Replikacja jest sugerowana", ContextType.UserMessage);
	
	/* Communication entity, skipped on persist */
	private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
	
	/* Singleton instance */
	private static volatile ReminderManager _instance = null;
	
	/**
	 * Set by loadLastReplicationDate; the Time condition is skipped while it is null, and
	 * initialize loads no count statistics without it.
	 */
	private Date _lastReplicationDate;
	/**
	 * Mechanisms grouped by activity-type entity (communication definition or car event type);
	 * null means not initialized, which makes handleEntity and shouldShowReminder return early.
	 */
	private Map<Entity, List<ReminderMechanism>> _reminderMechanismCollection;
	/**
	 * Identifiers of counted activities per (entity, activity type) key; a key with a null type
	 * holds the identifiers across all types of that entity.
	 */
	private Map<ReminderCountInfo, List<Integer>> _reminderCountInfo = new HashMap<ReminderCountInfo, List<Integer>>();
	
	/**
	 * Double-checked locking: the volatile field plus the second null check inside the lock ensure
	 * only one instance is created when threads race here.
	 */
	public static ReminderManager getInstance ()
	{
		if ( _instance == null )
		{
        	synchronized ( BenchmarkManager.class )
        	{
        		if ( _instance == null )
        		{
        			_instance = new ReminderManager();
        		}
        	}
        }

		return _instance;
	}
	
	/**
	 * Resets the replication date and mechanisms but keeps the count statistics, which only
	 * clearStatistics empties; initialize must run again before reminders work.
	 */
	public void clear()
	{
		_lastReplicationDate = null;
		
		if (_reminderMechanismCollection != null)
		{
			_reminderMechanismCollection.clear();
		}
		
		_reminderMechanismCollection = null;
	}
	
	public void clearStatistics()
	{
		_reminderCountInfo.clear();
	}
	
	public Date getLastReplicationDate()
	{
		return _lastReplicationDate;
	}
	
	/**
	 * Resolves the activity type of the element and lets every mechanism registered for that
	 * type's entity record it in the count statistics.
	 */
	public void handleEntity(TouchPersistanceEntityElement persistedEntity)
	{
		if (_reminderMechanismCollection == null)
		{
			return;
		}

		Object[] typeInfo = getActivityTypeInfo(persistedEntity);
		
		if (typeInfo == null)
		{
			return;
		}
		
		Entity activityEntity = (Entity)typeInfo[0];
		Integer activityType  = (Integer)typeInfo[1];
		Integer persistanceEntityIdentifier = (Integer)typeInfo[2];
		
		List<ReminderMechanism> mechanismCollection = _reminderMechanismCollection.get(activityEntity);
		
		if (mechanismCollection == null)
		{
			return;
		}
		
		for (ReminderMechanism mechanism : mechanismCollection)
		{
			processReminderMechanism(mechanism, activityEntity, persistanceEntityIdentifier, activityType);
		}
	}
		
	/**
	 * Communications are not counted on persist, so on this path only car events reach the
	 * statistics; handleEntity can still be called directly for a communication.
	 */
	public void handleEntityPersist(TouchPersistanceEntityElement persistedEntity)
	{
		if(_reminderMechanismCollection == null)
		{
			return;
		}

		Entity entity = persistedEntity.getEntity();
		if(!entity.equals(CommunicationEntity))
		{
			this.handleEntity(persistedEntity);
		}
	}
	
	/**
	 * Mechanisms load only when the user's application parameter has a value; the repository fills
	 * usedActivityTypes as a side effect, and that map then limits which counts are loaded.
	 */
	public void initialize() throws Exception
	{
		/* Retrieve the user's application parameter */
		ApplicationInfo appInfo = ApplicationContext.getInstance().getApplicationInfo();
		int userId = appInfo.getUserId();
		
		IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(147), null, Integer.valueOf(userId));

		Map<Entity, List<Integer>> usedActivityTypes = null;   
		
		if ((parameterValue != null) && parameterValue.hasValue())
		{
			Integer reminderDefinitionId = parameterValue.getValueAsInt();

			usedActivityTypes = new HashMap<Entity, List<Integer>>();
			
			ReminderDefinitionRepository repository = new ReminderDefinitionRepository();
			_reminderMechanismCollection = repository.loadRemidnerMechanismCollection(reminderDefinitionId, usedActivityTypes);
		}
		
		loadLastReplicationDate();
		
		// Counts are only loaded from the repository when mechanisms exist and a replication date
		// is known, since the counts cover activities after that date; loading replaces the
		// current statistics map.
		if ((_reminderMechanismCollection != null) && !_reminderMechanismCollection.isEmpty() && (usedActivityTypes != null) && (_lastReplicationDate != null))
		{
			ReminderDefinitionRepository repository = new ReminderDefinitionRepository();
			_reminderCountInfo = repository.loadCountInfo(usedActivityTypes, _lastReplicationDate);
		}
	}
	
	public void loadLastReplicationDate()
	{
		try
		{		
			// A failure is logged and swallowed; the assignment is then skipped, so the previous
			// date stays.
			SynchInfoRepository synchInfoRepository = new SynchInfoRepository(null);
			_lastReplicationDate = synchInfoRepository.getLastReplicationDate();
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex);
		}
	}
	
	/**
	 * Returns the method of the first mechanism that fires, or null; the element being persisted
	 * may be null or of another type, in which case counts are checked without excluding any
	 * activity.
	 */
	public ReminderMethod shouldShowReminder(TouchPersistanceEntityElement persistanceEntity)
	{
		ReminderMethod result = null;
		
		Object[] typeInfo = getActivityTypeInfo(persistanceEntity);
		
		Entity activityEntity = null;
		Integer activityType = null;
		Integer persistanceEntityIdentifier = null;
		
		if(typeInfo != null)
		{
			activityEntity = (Entity)typeInfo[0];
			activityType  = (Integer)typeInfo[1];
			persistanceEntityIdentifier = (Integer)typeInfo[2];
		}
		
		if ((_reminderMechanismCollection == null) || _reminderMechanismCollection.isEmpty())
		{
			return result;
		}				
		
		/* Check all collections */
		for (List<ReminderMechanism> mechanismCollection : _reminderMechanismCollection.values())
		{
			/* Check if some of the collection reminders should be shown */
			Iterator<ReminderMechanism> iterator = mechanismCollection.iterator();	
					
			// Stopping on a non-null result also keeps later collections from entering their
			// loops, so the first match wins.
			while ((result == null) && iterator.hasNext())
			{
				ReminderMechanism mechanism = iterator.next();
				
				result = shouldShowReminder(mechanism, activityEntity
						, persistanceEntityIdentifier, activityType);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns {activity-type entity, activity type id, element identifier} for communications and
	 * car events, and null for any other entity.
	 */
	private Object[] getActivityTypeInfo(TouchPersistanceEntityElement persistedEntity)
	{
		Object[] result = null;
		
		if(persistedEntity != null)
		{
			Entity activityTypeEntity = null;
			Integer activityType = null;
			Integer identifier = null;

			/* Retrieve the entity of the element that is persisted */
			Entity entity = persistedEntity.getEntity();
			EntityType entityType = EntityType.getType(entity.getId());

			switch (entityType) 
			{
				case Communication:
					{
						Communication communication = (Communication)persistedEntity;
						activityType = communication.getCommunicationDefinitionId();
						
						activityTypeEntity = EntityType.CommunicationDefinition.getEntity();
						identifier = communication.getCommunicationId();
						
						break;
					}
				case CarEvent:
					{
						CarEvent event = (CarEvent)persistedEntity;
						activityType = event.getCarEventTypeId();
						activityTypeEntity = EntityType.CarEventType.getEntity();
						identifier = event.getCarEventId();
						
						break;
					}
				default:
					break;
			}
			
			if(activityTypeEntity != null)
			{
				result = new Object[]{activityTypeEntity, activityType, identifier};
			}
		}
		
		return result;
	}

	private void processReminderMechanism(ReminderMechanism mechanism, Entity activityEntity, Integer persistedEntityIdentifier, Integer activityType)
	{
		/* Check if reminder mechanism should be checked */
		List<Integer> activityTypeList = mechanism.getActivityTypeList();

		// A mechanism with no activity-type list applies to every type; otherwise the element's
		// type must be listed.
		boolean processMechanism = ((activityTypeList == null) || activityTypeList.isEmpty());
		
		if (!processMechanism)
		{
			processMechanism = ((activityType != null) && activityTypeList.contains(activityType));
		}
		
		if (!processMechanism)
		{
			return;
		}
		
		ReminderConditionType conditionType = mechanism.getReminderConditionType();
		
		switch (conditionType) 
		{
			case Count:
				// The specific-type list is only updated when the type is known, while the
				// all-types list below is always updated, so one activity can appear under two
				// keys.
				if(activityType != null)
				{
					ReminderCountInfo info = new ReminderCountInfo(activityEntity, activityType);
					List<Integer> identifiers = _reminderCountInfo.get(info);
					
					if(identifiers == null)
					{
						identifiers = new ArrayList<Integer>();
					}

					// Keeps each identifier once per key, so persisting the same activity again
					// does not raise the count.
					if(identifiers.isEmpty() || !identifiers.contains(persistedEntityIdentifier))
					{
						identifiers.add(persistedEntityIdentifier);
					}
					
					// Put back because the list may have been created above and is not yet in the
					// map.
					_reminderCountInfo.put(info, identifiers);
				}

				/* Increase statistic for all activity types */
				ReminderCountInfo allTypesInfo = new ReminderCountInfo(activityEntity, null);
				
				List<Integer> allTypesIdentifiers = _reminderCountInfo.get(allTypesInfo);
				
				if(allTypesIdentifiers == null)
				{
					allTypesIdentifiers = new ArrayList<Integer>();
				}

				if(allTypesIdentifiers.isEmpty() || !allTypesIdentifiers.contains(persistedEntityIdentifier))
				{
					allTypesIdentifiers.add(persistedEntityIdentifier);
				}
				
				_reminderCountInfo.put(allTypesInfo, allTypesIdentifiers);
				
				break;
			default:
				break;
		}		
	}	
			
	/**
	 * For Count, scans the statistics for entries of the mechanism's reminder entity with a
	 * relevant type; for Time, uses the hours since the last replication; returns the mechanism's
	 * reminder method when the threshold is reached.
	 */
	private ReminderMethod shouldShowReminder(ReminderMechanism mechanism
			, Entity activityEntity
			, Integer activityIdentifier
			, Integer activityType)
	{
		ReminderMethod result = null;
		
		boolean showReminder = false;
		
		ReminderConditionType conditionType = mechanism.getReminderConditionType();
		// For Count mechanisms this list is used without a null check, so it must be non-null
		// here.
		List<Integer> activityTypeList = mechanism.getActivityTypeList();
		
		switch (conditionType) 
		{
		    case Count:
		    {
				Integer conditionValue = mechanism.getConditionValue();
				Entity reminderEntity = mechanism.getReminderEntity();
				
				for (Map.Entry<ReminderCountInfo, List<Integer>> element : _reminderCountInfo.entrySet())
				{
					if (!showReminder)
					{
						ReminderCountInfo info = element.getKey();
						Entity infoEntity = info.getEnity();
						Integer infoActivityType = info.getActivityType();
						List<Integer> identifiers = element.getValue();
						
						/* Check if statistics for a particular activity or for all should be check */
						boolean isValidType = (((activityTypeList.isEmpty() || (activityTypeList.size() > 1)) && infoActivityType == null) ||
											   ((infoActivityType != null) && activityTypeList.contains(infoActivityType)));
										
						/* Count only the statistics for the reminder entity and a valid activity type */
						if (infoEntity.equals(reminderEntity) && isValidType)
						{
							/* Calculate current number */
							int count = identifiers == null ? 0 : identifiers.size();
							
							/* Decrease value to use all inforamtion from database except the one that activity process and will change */
							if(activityEntity != null 
									&& activityType != null 
									&& activityIdentifier != null
									&& infoEntity.equals(activityEntity)
									&& (infoActivityType == null || activityType.equals(infoActivityType))
									&& identifiers != null
									&& identifiers.contains(activityIdentifier))
							{
								// The activity being processed is already in the list, so it is
								// not counted; e.g. identifiers [10, 11, 12] with activity 12 give
								// a count of 2.
								count--;
							}
							
							// Integer.compareTo returns 1 only when the condition value is
							// greater, so this fires when count >= value; e.g. value 5 fires at
							// count 5 but not at 4.
							if (conditionValue.compareTo(count) != 1)
							{
								showReminder = true;
							}
						}
					}
				}
				
		    	break;
		    }
		    
		    case Time:
		    {
				/* Check when last replication was performed */
				if (_lastReplicationDate != null)
				{
					/* Get current date with time */
					Date currentDate = new Date();
					
					/* Get difference between the dates */
					int diffInHours = DateCalculator.getDiffBetweenDates(_lastReplicationDate, currentDate, DateCalculator.DiffType.Hours);
					
					/* Decrement by one */
					if (diffInHours > 0)
					{
						// With a condition of 24, a difference of 25 hours becomes 24 and fires,
						// while 24 hours becomes 23 and does not.
						diffInHours--;
					}
					
					if (mechanism.getConditionValue().compareTo(diffInHours) != 1)
					{
						showReminder = true;
					}
					else
					{
						showReminder = false;
					}
				}
		    
		    	break;
		    }
		    
		    default:
		    	break;
		}
		
		if (showReminder)
		{
			result = mechanism.getReminderMethod();
		}
		
		return result;
	}
	
}
