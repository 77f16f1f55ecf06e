/*
 * Records one application session: its access time, host, login, party role, start, end and
 * activity times, and its clock-change status. Each update method changes a field and then calls
 * the base class's modified(). The no-arg constructor builds a new log. It uses a shared, lazily
 * created repository to find the last session with no clock change and to get the next ordinal,
 * then registers itself as the current session. The full constructor rebuilds a stored log without
 * touching that shared state. isProperDate compares this log's access time with the end of the
 * previous proper session, and setUserChangedSystemClock records the resulting clock-change
 * status.
 */
package mobile.touch.domain.entity;

import zallatia.common.Date;
import zallatia.common.Debug;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import java.util.UUID;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.repository.SessionLogRepository;

import neon.core.Configuration;
import neon.core.component.ContainerWindowManager;

public class SessionLog extends TouchPersistanceEntityElement
{
	/**
	 * Last log built by the no-arg constructor, shared process-wide and returned by
	 * getCurrentSessionLog; null until one is built.
	 */
	private static SessionLog _currentSessionLog;
	
	/**
	 * Most recent stored session with ClockChangeType.NoChange, refreshed by each no-arg
	 * construction; a failed lookup keeps whatever value it held before.
	 */
	private static SessionLog _lastProperSessionLog;

	/**
	 * Created on first use by getSessionLogRepository and reused after that.
	 */
	private static SessionLogRepository _sessionRepository;
	
	private Date _accessDate = null;
	
	private Date _activityDate = null;
	
	private boolean _authenticated = false;
	
	private Date _endDate = null;
	
	/**
	 * Holds a ClockChangeType value as an int; it starts at NoChange and only
	 * setUserChangedSystemClock changes it.
	 */
	private int _isClockChanged = ClockChangeType.NoChange.getValue();
	
	private int _ordinal = 0;
	
	private Integer _partyRoleId = null;
	
	private Date _startDate = null;

	private static final int _applicationId;

	private static final Entity _entity;
	
	private static final int _versionId;

	private final UUID _id;
	
	private final String _host;

	/**
	 * Id of the last proper session, set only when a clock change is recorded; new logs start with
	 * null.
	 */
	private UUID _properSessionLogId;
	
	private String _login;
	
	static
	{	
		// Read once when the class loads, so every instance reports the same application and
		// version ids.
		_applicationId = Configuration.getApplicationId();
		_entity = EntityType.SessionLog.getEntity();
		_versionId = Configuration.getApplicationVersionId();		
	}
	
	public SessionLog()
	{
		super(_entity, null);
		
		_id = UUID.randomUUID();
		_accessDate = new Date();
		
		String hostName = "";
		
		try
		{
			// get() blocks until the task returns the host name; if it fails, the exception is
			// handled and the host stays an empty string.
			hostName = new GetHostTask().execute().get();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		_host = hostName;
		_properSessionLogId = null;
		
		try
		{
			// Each repository call has its own handler, so a failure here or in getNextOrdinal
			// still lets construction finish (the ordinal then stays 0).
			_lastProperSessionLog = getSessionLogRepository().findLastSession(ClockChangeType.NoChange);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		try
		{
			_ordinal = getSessionLogRepository().getNextOrdinal();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		
		// Registered last, so the current session only ever points at a fully built log.
		_currentSessionLog = this;
	}
	
	/**
	 * Restores a stored session from its column values; it queries nothing and leaves the current
	 * and previous sessions unchanged.
	 */
	public SessionLog(
		UUID id, Date accessDate, String login, String host, boolean authenticated, Integer partyRoleId, Date startDate, Date endDate, 
		Date activityDate, int ordinal, int isClockChanged, UUID properSessionLogId)
	{
		super(_entity, null);
		
		_id = id;
		_accessDate = accessDate;
		_login = login;
		_host = host;
		_authenticated = authenticated;
		_partyRoleId = partyRoleId;
		_startDate = startDate;
		_endDate = endDate;
		_activityDate = activityDate;
		_ordinal = ordinal;
		_isClockChanged = isClockChanged;
		_properSessionLogId = properSessionLogId;
	}

	public static SessionLog find(String id)
		throws Exception
	{
		// Tworzenie identyfikatora encji.
		EntityIdentity entityIdentity = new EntityIdentity("id", id);
		
		// Pobranie obiektu zgodnie z identyfikatorem.
		return (SessionLog)EntityElementFinder.find(entityIdentity, _entity);
	}

	public static SessionLog getCurrentSessionLog()
	{
		return _currentSessionLog;
	}
	
	public static SessionLog getPreviousSessionLog()
	{
		return _lastProperSessionLog;
	}
		
	/**
	 * Not synchronized; the first call creates the repository and later calls return that same
	 * one.
	 */
	private static SessionLogRepository getSessionLogRepository()
		throws Exception
	{
		if (_sessionRepository == null)
		{			
			_sessionRepository = new SessionLogRepository(null);
		}
		
		return _sessionRepository;
	}

	public static void reportActivity(String id)
		throws Exception
	{
		// Uses its own new repository instance rather than the cached one, and reports activity
		// for the session with the given id.
		SessionLogRepository repostitory = new SessionLogRepository(null);
		EntityIdentity entityIdentity = new EntityIdentity("id", id);	
		repostitory.reportActivity(entityIdentity);
	}

	/**
	 * Start date is stamped first so that the activity date copies that same instant.
	 */
	public void beginSession()
		throws Exception
	{
		updateStartDate();
		updateAuthenticated();
		updateActivityDate(_startDate);
	}

	/**
	 * Does not call super.clone: it builds a new log through the no-arg constructor, which gives
	 * it a new id, access date and ordinal and makes it the current session. It passes that log's
	 * ids to the window manager and copies only the login and party role. The new log's
	 * proper-session id is still null when it is passed on.
	 */
	public SessionLog clone()
		throws CloneNotSupportedException
	{			
		SessionLog sessionLog = new SessionLog();
		
		ContainerWindowManager.getInstance().setCurrentSessionLogId(sessionLog.getId());
		ContainerWindowManager.getInstance().setLastProperSessionLogId(sessionLog.getProperSessionLogId());
		
		sessionLog._login = _login;
		sessionLog._partyRoleId = _partyRoleId;
		
		return sessionLog;
	}	

	/**
	 * Activity date is set to the same instant as the end date.
	 */
	public void endSession()
		throws Exception
	{
		updateEndDate();
		updateActivityDate(_endDate);
	}

	public Date getAccessDate()
	{
		return _accessDate;
	}

	public Date getActivityDate()
	{
		return _activityDate;
	}

	public int getApplicationId()
	{
		return _applicationId;
	}

	public Date getEndDate()
	{
		return _endDate;
	}

	public String getHost()
	{
		return _host;
	}

	public UUID getId()
	{
		return _id;
	}

	public int getIsClockChanged()
	{
		return _isClockChanged;
	}
	
	public String getLogin()
	{
		return _login;
	}

	public int getOrdinal()
	{
		return _ordinal;
	}
	
	public Integer getPartyRoleId()
	{
		return _partyRoleId;
	}
	
	public UUID getProperSessionLogId()
	{
		return _properSessionLogId;
	}

	public Date getStartDate()
	{
		return _startDate;
	}
	
	public int getVersionId()
	{
		return _versionId;
	}

	public boolean isAuthenticated()
	{
		return _authenticated;
	}

	/**
	 * Returns false only outside debug mode, and only when the previous proper session has an end
	 * date that is not strictly before this log's access date. For example, a previous end of
	 * 10:05 and an access time of 10:00 give false. Any missing date gives true.
	 */
	@SuppressWarnings("deprecation")
	public boolean isProperDate()
	{		
		boolean result = true;
		if (!Debug.isDebug() && (_lastProperSessionLog != null) && (_lastProperSessionLog.getEndDate() != null) && (_accessDate != null))
		{
			if (!(_lastProperSessionLog.getEndDate().before(_accessDate)))
			{
				result = false;
			}
		}
		
		return result;
	}

	public void partyRoleId(int partyRoleId)
		throws Exception
	{
		updatePartyRoleId(partyRoleId);
	}
	
	/**
	 * true stores Authorized and false stores Unauthorized; either way the log is linked to the
	 * previous proper session's id (null if there is none), and that id is passed to the window
	 * manager.
	 */
	public void setUserChangedSystemClock(boolean value)
		throws Exception
	{
		_isClockChanged = (value) ? ClockChangeType.Authorized.getValue() : ClockChangeType.Unauthorized.getValue();
		_properSessionLogId = (_lastProperSessionLog != null) ? _lastProperSessionLog.getId() : null;
		
		ContainerWindowManager.getInstance().setLastProperSessionLogId(_properSessionLogId);
		
		super.modified();
	}

	public void updateActivity()
		throws Exception
	{
		updateActivityDate(new Date());
	}

	public void userCredential(String login)
		throws Exception
	{
		updateLogin(login);
	}
	
	/**
	 * Each private update method sets one field and then calls modified() so the base class sees
	 * the change.
	 */
	private void updateActivityDate(Date activityDate)
		throws Exception
	{
		_activityDate = activityDate;
		super.modified();
	}
	
	private void updateAuthenticated()
		throws Exception
	{
		_authenticated = true;		
		super.modified();
	}
	
	private void updateEndDate()
		throws Exception
	{
		_endDate = new Date();		
		super.modified();
	}
	
	private void updateLogin(String login)
		throws Exception
	{
		_login = login;		
		super.modified();
	}
	
	private void updatePartyRoleId(int partyRoleId)
		throws Exception
	{
		_partyRoleId = partyRoleId;		
		super.modified();
	}
	
	private void updateStartDate()
		throws Exception
	{
		_startDate = new Date();		
		super.modified();
	}
}
