/*
 * Keeps reminders in a repository and mirrors them as scheduled alarms in TouchAlarmManager, using
 * the same notification id in both places. One instance, created lazily, shares a repository that
 * every method creates on first use and that clear() drops. addNotification stores or replaces a
 * reminder and schedules its alarm when notifications are on and the date has not passed. The
 * turn-on and turn-off methods rewrite the stored flag, then add or remove the alarms.
 * afterReplication removes all alarms and posts events for the communications and tasks that allow
 * reminders.
 */
package mobile.touch.domain.entity.systemreminder;

import zallatia.common.Date;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;

import java.util.List;

import mobile.touch.core.TouchAlarmManager;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.events.CommunicationEvent;
import mobile.touch.domain.events.TaskEvent;
import mobile.touch.repository.reminder.SystemReminderRepository;

import neon.core.repository.ISystemReminderManager;

import org.greenrobot.eventbus.EventBus;

public class SystemReminderManager implements ISystemReminderManager
{
	/**
	 * Marked volatile so the double-checked locking in getInstance publishes a fully built
	 * instance.
	 */
	private static volatile SystemReminderManager _instance = null;	
	private SystemReminderRepository _systemReminderRepository;
	/**
	 * Cached copy of the on/off flag; getIsActive overwrites it from the repository on each call.
	 */
	private int isActive = 1;
	
	private SystemReminderManager() { }
	
	public static SystemReminderManager getInstance()
	{
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// threads that both passed it from each creating one.
		if (_instance == null)
		{
			synchronized (SystemReminderManager.class)
			{
				if (_instance == null)
				{
					_instance = new SystemReminderManager();			
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Schedules an alarm for each reminder whose date is now or later and deletes any past
	 * reminder from both the alarm manager and the repository. It does not check the flag itself.
	 */
	public void addAllNotifications() throws Exception
	{
		List<SystemReminder> listOfSystemReminders = this.getAllReminders();
		for(SystemReminder systemReminder: listOfSystemReminders)
		{
			// The limit -1 keeps trailing empty parts, so "Call@message" gives ["Call", ""] and
			// text[1] still exists. "Call@messageClient X" gives title "Call" and message "Client
			// X".
			String[] text = systemReminder.getText().split("@message", -1);
			String title = text[0];
			String message = text[1];
			String id = systemReminder.getNotificationId();
			Date date = systemReminder.getDate();
			String address = systemReminder.getLocationTitle();
			
			Date currentDate = new Date();
			if (date.getTime() >= currentDate.getTime())
			{
				TouchAlarmManager.getInstance().addAlarmNotification(title, message, id, date, address);
			}
			else
			{
				this.deleteNotification(id);
			}
		}
	}
	
	public void addNotification(String title, String message, String type, int id, Date date, String address) throws Exception
	{
		String idMessage = type + "alarms://" + id;
		String content = title + "@message" + message;
		
		if(this.getIsActive() == 1)
		{
			// Removes any alarm already under this id first, so repeating the call leaves a single
			// alarm.
			TouchAlarmManager.getInstance().deleteAlarmNotificationIfExists(idMessage);
			Date currentDate = new Date();
			if (date.getTime() >= currentDate.getTime())
			{
				TouchAlarmManager.getInstance().addAlarmNotification(title, message, idMessage, date, address);
			}
		}
		
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		
		// Deleting before adding keeps one row per id. The row is stored even when the flag is off
		// or the date has passed.
		_systemReminderRepository.deleteSystemReminder(idMessage);
		_systemReminderRepository.addSystemReminder(idMessage, date, content, "", this.getIsActive(), address);
	}

	@Override
	public void afterReplication() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		
		// Both reminder-enabled lists are read from the repository, and only alarms are removed;
		// the stored rows stay.
		List<Communication> listOfCommunication = _systemReminderRepository.selectCommunicationAllowReminderQuery();
		
		this.deleteAllNotifications();
		
		for(Communication communication: listOfCommunication)
		{
			EventBus.getDefault().post(new CommunicationEvent(communication));
		}
		
		List<Task> listOfTasks = _systemReminderRepository.selectTaskAllowReminderQuery();
		
		for (Task task: listOfTasks)
		{
			EventBus.getDefault().post(new TaskEvent(task));
		}
	}
	
	public void clear()
	{
		this._systemReminderRepository = null;
	}
	
	public void deleteAllNotifications() throws Exception
	{
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		DbManager dbManager = dataBaseManager.getDbManager();
		
		// When the default database connection is closed, nothing is queried and no alarm is
		// removed.
		if (dbManager.isDefaultConnectorOpen() == true)
		{
			List<SystemReminder> listOfSystemReminders = this.getAllReminders();
			for(SystemReminder systemReminder: listOfSystemReminders)
			{
				String alarmName = systemReminder.getNotificationId();
				TouchAlarmManager.getInstance().deleteAlarmNotificationIfExists(alarmName);
			}
		}
	}
	
	public void deleteAllReminders() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		_systemReminderRepository.deleteAllSystemReminders();
	}

	public void deleteNotification(String id) throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		// The alarm is removed first, then the stored row.
		TouchAlarmManager.getInstance().deleteAlarmNotificationIfExists(id);
		_systemReminderRepository.deleteSystemReminder(id);
	}
	
	public List<SystemReminder> getAllReminders() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		
		return _systemReminderRepository.loadAllSystemReminders();
	}
	
	public int getIsActive() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		boolean isActiveBoolean = _systemReminderRepository.selectIsActive();
		
		// The repository value is the source of truth: true maps to 1, false to 0.
		isActive = isActiveBoolean ? 1 : 0;
		
		return isActive;
	}
	
	public void turnOffAllNotifications() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		
		// Stored rows are kept, so turnOnAllNotifications can schedule them again later.
		this.isActive = 0;
		_systemReminderRepository.setAllIsActive(0);
		this.deleteAllNotifications();
	}
	
	public void turnOnAllNotifications() throws Exception
	{
		if(_systemReminderRepository == null)
		{
			_systemReminderRepository = new SystemReminderRepository(null);
		}
		
		this.isActive = 1;
		_systemReminderRepository.setAllIsActive(1);
		// Past-dated reminders are deleted here rather than rescheduled.
		this.addAllNotifications();
	}
}
