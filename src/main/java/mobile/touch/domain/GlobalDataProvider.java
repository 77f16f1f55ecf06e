/*
 * Builds and caches one EntityData of values that depend on the session: the logged user and
 * related records, party role ids, the current date, the default currency code and a reminder
 * flag. getConstData builds it on first use and returns the cached object afterwards. clearData
 * drops it and the cached user records, so the next call looks them up again. The currency code,
 * the alert manager and the repository are not cleared and are reused on every rebuild.
 */
package mobile.touch.domain;

import zallatia.common.ApplicationContext;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.Location;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.UserCurrentApplication;
import mobile.touch.domain.entity.UserCurrentDictionary;
import mobile.touch.domain.entity.alert.AlertManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.currency.Currency;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;

import neon.core.IGlobalDataProvider;
import neon.core.entity.Period;

public class GlobalDataProvider implements IGlobalDataProvider
{
	/**
	 * Null means not built yet; getConstData builds only in that case.
	 */
	private EntityData _constData;
	/**
	 * Boxed so that null can mean not yet asked. clearData resets it, so the next build queries
	 * the repository again.
	 */
	private Boolean _anyAllowSystemRemindersActivityDefinition;
	private CommunicationDefinitionRepository _communicationDefinitionRepository;
	private LoggedUser _user;
	private String _defaultCurrencyCode;
	private AppUserInfo _appUserInfo;
	private AppUser _currentUser;
	private AlertManager _alertManager;
	
	/**
	 * Only flags an existing manager. Before the first successful build of getConstData the
	 * manager is null, and the call does nothing.
	 */
	public void forceRecalculateAlerts()
	{
		if(_alertManager != null)
		{
			_alertManager.setForceRecalculate(true);
		}
	}
	
	/**
	 * Leaves _defaultCurrencyCode, _alertManager and the repository in place, so a rebuild reuses
	 * the same currency code and alert manager.
	 */
	public void clearData()
	{
		_constData = null;
		_currentUser = null;
		_appUserInfo = null;
		_user = null;
		_anyAllowSystemRemindersActivityDefinition = null;
	}
	
	public EntityData getConstData() throws Exception
	{
		if (_constData == null)
		{
			try
			{
				initializeConstData();
			}
			catch (Exception e)
			{
				// Drops the partly filled EntityData, so the next call starts over instead of
				// returning a half-built object.
				_constData = null;
				throw e;
			}
		}
		
		return _constData;
	}
	
	private String getDefaultCurrencyCode() throws Exception
	{
		// If no currency is found, the result stays empty and is cached like any other code, so
		// the lookup is not retried.
		String result = "";
		
		if(_defaultCurrencyCode == null)
		{
			IAppParameterValue parameterValue;
			Integer currencyId;
			Currency currency;
			
			// 226: default application currency parameter
			parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(226);
			// Fallback currency id, used when the parameter is missing or has no value.
			currencyId = 1;
			
			if(parameterValue != null
					&& parameterValue.hasValue())
			{
				currencyId = parameterValue.getValueAsInt();
			}
			
			currency = Currency.find(currencyId);
			
			if(currency != null)
			{
				result = currency.getCode();
			}
			
			_defaultCurrencyCode = result;
		}
		else
		{
			result = _defaultCurrencyCode;
		}
		
		return result;
	}
	
	private void initializeAnyAllowSystemRemindersActivityDefinition() throws Exception
	{
		if(_anyAllowSystemRemindersActivityDefinition == null)
		{
			if(_communicationDefinitionRepository == null)
			{
				// Created once and then reused; clearData does not reset it.
				_communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
			}
			
			_anyAllowSystemRemindersActivityDefinition = _communicationDefinitionRepository
					.isAnyAllowSystemRemindersActivityDefinition();
		}
	}
	
	private void initializeConstData() throws Exception 
	{
		_constData = new EntityData();
		
		// Every lookup below uses this id. Objects cached in an earlier attempt, such as _user
		// after a failed build, are reused rather than looked up again.
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		
		if(_user == null)
		{
			this._user = LoggedUser.find(userId);
		}
		
		// LoggedUser.find's result is dereferenced here without a null check, so a user must exist
		// for userId.
		_constData.addEntityElement(this._user.getEntity(), this._user);

		if(_appUserInfo == null)
		{
			this._appUserInfo = AppUserInfo.find(userId);
			
			if(this._appUserInfo == null)
			{
				// A missing info record is replaced by a fresh object for the same user id, so an
				// AppUserInfo entry is always added.
				this._appUserInfo = new AppUserInfo(userId, null, null, null, null, null, null);
			}
			
		}
		
		
		_constData.addEntityElement(_appUserInfo.getEntity(), _appUserInfo);
		
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		
		// Fills the PartyRole entity's Id, PartyRoleTypeId and PartyId from the logged user. The
		// same key later registers _currentUser.
		_constData.setValue(EntityType.PartyRole.getEntity(), "Id", this._user.getId());
		_constData.setValue(partyRoleEntity, "PartyRoleTypeId", this._user.getPartyRoleTypeId());
		_constData.setValue(partyRoleEntity, "PartyId", this._user.getPartyId());

		Period period = new Period();
		_constData.addEntityElement(period.getEntity(), period);
		
		_constData.setValue(EntityType.Period.getEntity(), "CurrentData",
				DateCalculator.getCurrentDate());
		
		String currencyCode = getDefaultCurrencyCode();
		
		_constData.setValue(EntityType.Currency.getEntity(), "Code",
				currencyCode);
		
		UserCurrentApplication userCurrentApplication = new UserCurrentApplication();
		
		_constData.addEntityElement(userCurrentApplication.getEntity(), userCurrentApplication);
		
		UserCurrentDictionary userCurrentDictionary = new UserCurrentDictionary(this._user.getDictionaryId());
		_constData.addEntityElement(userCurrentDictionary.getEntity(), userCurrentDictionary);
		
		Location location = new Location();
		_constData.addEntityElement(location.getEntity(), location);
		
		if(_currentUser == null)
		{
			_currentUser = AppUser.find(userId);
		}
		
		// The AppUser is added under the PartyRole entity key, the same key whose values were set
		// above.
		_constData.addEntityElement(partyRoleEntity, _currentUser);
		
		// The current user is also registered as the user definition entity
		_constData.addEntityElement(EntityType.AppUserDef.getEntity(), _currentUser);
		
		if(_alertManager == null)
		{
			_alertManager = new AlertManager();
		}
		
		_constData.addEntityElement(EntityType.AlertManager.getEntity(), _alertManager);
		
		initializeAnyAllowSystemRemindersActivityDefinition();
		// Computed last and stored as an int: 1 when any definition allows system reminders, 0
		// otherwise.
		_constData.setValue(EntityType.ActionReminderTime.getEntity(), "UIHasAnyActivityReminderDefinition",
				_anyAllowSystemRemindersActivityDefinition ? 1 : 0);
	}
}
