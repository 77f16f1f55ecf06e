/*
 * Party role for an application user. It adds a login, an organisation structure entry, a
 * dictionary and user role ids. Both constructors register PartyRole and AppUserDef, in that
 * order, as parent entities. find loads a user through EntityElementFinder by the identity "Id".
 * AppUserInfo is loaded on first use and cached, and the organisation structure entry ids are read
 * from it.
 */
package mobile.touch.domain.entity;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.Collection;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;

public class AppUser extends PartyRole
{
	private static final Entity _entity = EntityType.AppUser.getEntity();
	private String _login;
	private int _orgStructureEntryId;
	private int _dictionaryId;
	private String _dictionaryName;
	private AppUserInfo _appUserInfo;
	private List<Integer> _userRoleIds;
  
	public AppUser()
	{
		super(_entity);
		
		// The parent entities are added in the same order in both constructors.
		_parentEntities.add(EntityType.PartyRole.getEntity());
		_parentEntities.add(EntityType.AppUserDef.getEntity());
	}
	
	public AppUser(int partyRoleId,
				   PartyRoleType partyRoleType,
				   int partyId,
				   Integer supervisorPartyRoleId,
				   int partyRoleStatusId,
				   String appUserName,
				   String shortName,
				   String note,
				   String appUserLogin,
				   int orgStructureEntryId,
				   int dictionaryId,
				   String dictionaryName,
				   List<Integer> userRoleIds) throws Exception
	{
		super(_entity, partyRoleId, partyRoleType, partyId, supervisorPartyRoleId, partyRoleStatusId, appUserName, shortName, note);
		
		this._login = appUserLogin;
		this._orgStructureEntryId = orgStructureEntryId;
		this._dictionaryId = dictionaryId;
		
		this._parentEntities.add(EntityType.PartyRole.getEntity());
		this._parentEntities.add(EntityType.AppUserDef.getEntity());
		
		this._dictionaryName = dictionaryName;
		// Stores the caller's list reference, which may be null.
		this._userRoleIds = userRoleIds;
	}
	
	public static AppUser find(int appUserPartyRoleId) throws Exception
 	{
		EntityIdentity appUserIdentity = new EntityIdentity("Id", appUserPartyRoleId);
		// The cast throws ClassCastException if the finder returns another element type; a null
		// result passes through unchanged.
		return (AppUser)EntityElementFinder.find(appUserIdentity, _entity);
 	}
	
	public AppUserInfo getAppUserInfo() throws Exception
	{
		// The cache is filled only by a non-null result, so a missing info is looked up again on
		// every call.
		if (_appUserInfo == null)
		{
			_appUserInfo = AppUserInfo.find(getId());
		}
		
		return _appUserInfo;
	}
	
	public int getDictionaryId()
	{
		return this._dictionaryId;
	}
	@Nullable
	public String getDictionaryName()
	{
		return this._dictionaryName;
	}
	
	@Nullable
	public String getLogin()
	{
		return this._login;
	}
	
	public int getOrgStructureEntryId()
	{
		return this._orgStructureEntryId;
	}
	
	public Collection<Integer> getOrgStructureEntryIds() throws Exception
	{
		AppUserInfo appUserInfo = getAppUserInfo();
		
		// Returns null when no AppUserInfo exists for this user.
		return appUserInfo != null 
		? appUserInfo.getOrgStructureEntryIds()
		: null;
	}
	
	public List<Integer> getUserRoleIds()
	{
		return this._userRoleIds;
	}
}
