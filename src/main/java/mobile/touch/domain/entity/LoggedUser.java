package mobile.touch.domain.entity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.sqlclient.DataBaseManager;

import java.math.BigDecimal;
import java.util.Locale;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.gps.CoordinatesRepository;

import neon.core.component.ContainerWindowManager;
import neon.core.service.ExternalDataSourceManager;

/**
 * Klasa zawierająca informacje o aktualnie zalogowanym użytkowniku.
 */
public class LoggedUser extends TouchEntityElement
{

	private static final Entity _entity;
	
    public static final Integer UserPartyRoleTypeId;
    
    static
    {
    	// Every instance reports this same role type through getPartyRoleTypeId.
    	UserPartyRoleTypeId = 11;
    	
		_entity = EntityType.LoggedUser.getEntity();
    }
	
    /**
     * Identyfikator rekordu UserPartyRole. 
     */
	private final int _id;
	/**
     * Identyfikator kontrahenta.
     */
    private final Integer _partyId;
	/**
	 * Nazwa użytkownika(login).
	 */
	private final String _login;
	/**
	 * Hasło użytkownika.
	 */
	private final String _password;
	/**
	 * Identyfikator identyfikatora orgnizacji w strukturze organizacyjnej.
	 */
	private int _orgStructureEntryId;
	/**
	 * Właściwość informująca o tym czy użytwkownik ma w systemie uprawnienia do otwarcia aplikacji.
	 */
	private boolean _isAllowed = false;
	/**
	 * Właściwość informująca o tym czy użytkownik jest aktualnie zalogowany
	 */
	private boolean _isCurrentUser = false;
	/**
	 * Identyfikator słownika ustawionego w ramach zalogowanego użytkownika
	 */
	private final int _dictionaryId;

    /**
     * Informacja czy zalogowany użytkownik ma uprawnienia super usera
     */
    private final boolean _isSuperUser;
    
	/**
	 * Stores the values as given and does no checks.
	 */
	public LoggedUser(int id, Integer partyId, String login, String password, int orgStructureEntryId, boolean isAllowed, boolean isCurrentUser, int dictionaryId,
            boolean isSuperUser)
	{
		super(_entity);
		
		_id = id;
		_partyId = partyId;
		_login = login;
		_password = password;
		_orgStructureEntryId = orgStructureEntryId;
		_isAllowed = isAllowed;
		_isCurrentUser = isCurrentUser;
		_dictionaryId = dictionaryId;
        _isSuperUser = isSuperUser;
	}
	
	public static LoggedUser find(int id)
			throws Exception
	{
		// The key is the same id that getId and getPartyRoleId return.
		EntityIdentity entityIdentity = new EntityIdentity("PartyRoleId", id);
		return (LoggedUser) EntityElementFinder.find(entityIdentity, LoggedUser._entity);
	}
	
	public static LoggedUser find(String login, String password)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity();
		// Both login and password go into one identity, so a match needs both of them.
		entityIdentity.addValue("login", login);
		entityIdentity.addValue("password", password);
		return (LoggedUser) EntityElementFinder.find(entityIdentity, LoggedUser._entity);
	}
	
	public static LoggedUser find()
			throws Exception
	{
		return (LoggedUser) EntityElementFinder.find(null, LoggedUser._entity);
	}
	
	/**
	 * Sprawdza czy można zmieniać ręcznie hasło na zalogowanym koncie
	 * @return True - zmiana hasła jest dozwolona, False - nie jest dozwolona.
	 */
	public boolean getChangePasswordManualyAllowed()
	{
		// Stays false when the parameter has no value, holds any value other than 1, or its lookup
		// throws. The exception is handled here and is not passed on.
		boolean result = false;
		
		try
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(193, null);
			
			if (appParameterValue.hasValue() == true 
					&& appParameterValue.getValueAsInt() == 1)
			{
				result = true;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		return result;
	}
	
	/**
	 * Pobiera identyfikator słownika ustawionego w ramach zalogowanego użytkownika
	 * @return Identyfikator słownika ustawionego w ramach zalogowanego użytkownika
	 */
	public int getDictionaryId()
	{
		return _dictionaryId;
	}

	/**
	 * Always returns a new Location. When no coordinates are stored, its latitude and longitude
	 * stay null, and reading them later starts a device position refresh.
	 */
	public Location getHomeLocation()
	 		throws Exception
	{
		Location location = new Location();
		
		CoordinatesRepository coordinateRepository = new CoordinatesRepository();
		Pair<BigDecimal, BigDecimal> coordinates = coordinateRepository.loadUserLocation(_partyId);
		
		if (coordinates != null) 
		{
			BigDecimal latitude = coordinates.first;
			BigDecimal longitude = coordinates.second;
			
			// Latitude is set first, so the longitude degree length is computed from it.
			location.setLatitude(latitude.doubleValue());
	    	location.setLongitude(longitude.doubleValue());
		}

		return location;
	}

	public int getId()
	{
		return _id;
	}

	public String getLogin()
	{
		return _login;
	}

    public int getOrgStructureEntryId()
    {
        return _orgStructureEntryId;
    }

	/**
	 * Pobiera identyfikator kontrahenta.
	 * @return Identyfikator kontrahenta.
	 */
	public Integer getPartyId()
	{
		return _partyId;
	}

	/**
	 * Pobiera identyfikator użytkownika.
	 * @return Identyfikator użytkownika.
	 */
	public Integer getPartyRoleId()
	{
		// The party role id is the same value as the record id.
		return this.getId();
	}
	
	public Integer getPartyRoleTypeId()
	{
		return UserPartyRoleTypeId;
	}

	public String getPassword()
	{
		return _password;
	}

	/**
	 * Właściwość informująca o tym czy zalogowany użytkownik ma uprawnienia do otwarcia aplikacji.
	 * @return True - użytkownik ima uprawnienia, False - użytkownik nie ma uprawnień.
	 */
	public boolean isAuthorizeForApplication()
	{
		return _isAllowed;
	}

	/**
	 * Właściwość informująca o tym czy użytkownik jest aktualnie zalogowany
	 * @return True - jest aktualnie zalogowany.
	 */
	public boolean isCurrentUser()
	{
		return _isCurrentUser;
	}

    /**
     * Czy zalogowany użytkownik posiada uprawnienia super usera
     * @return True - ma uprawnienia, False - nie ma uprawnien
     */
    public boolean isSuperUser()
    {
        return _isSuperUser;
    }

    /**
	 * Wyloguj użytkownika.
	 */
 	@TouchEntityElementConstraint
	public void logout()
			throws Exception
	{
 		// The session log is ended and persisted while the database connector still exists. The
 		// connector is destroyed only further down.
 		SessionLog sessionLog = SessionLog.getCurrentSessionLog();
 		sessionLog.endSession();
 		sessionLog.persist();
		ContainerWindowManager windowManager = ContainerWindowManager.getInstance();
		windowManager.logout();
		ExternalDataSourceManager externalDataSourceManager = ExternalDataSourceManager.getInstance();
		externalDataSourceManager.detachExternalDataBases();

		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		dataBaseManager.getDbManager().destroyDbConnector();
		
		Context context = ApplicationContext.getInstance().getApplicationContext();
		Configuration configuration = context.getResources().getConfiguration();
		Locale locale = configuration.locale;
		// The comparison is exact and case-sensitive with "PL". Under any other device country the
		// dictionary keeps its entries after logout.
		boolean isPolandLanguage = locale.getCountry().equals("PL");
		
		if (isPolandLanguage == true)
		{
			Dictionary dictionary = Dictionary.getInstance();
			dictionary.clear();
		}
	}
}
