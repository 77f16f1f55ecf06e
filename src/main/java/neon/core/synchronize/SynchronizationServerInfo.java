/*
 * Mutable bean describing one synchronization server: id, name, language, host list, web service
 * password, version and two user flags. Setters store values as given, with no validation or
 * copying of the host list. toString returns the name, so string-based displays show the name, or
 * null if it was never set.
 */
package neon.core.synchronize;

import java.util.List;

import neon.core.synchronize.translations.LanguageType;

public class SynchronizationServerInfo 
{
	private List<SynchronizationServerHost> _hostsList;
	
	/**
	 * Used by SynchronizationConfigDialog as the row id and as the lookup key when a row is
	 * chosen.
	 */
	private int _id;
	
	private LanguageType _languageType;
	
	/**
	 * Used by SynchronizationConfigDialog to preselect the current server and to pin the TouchDev
	 * row.
	 */
	private String _name;
	
	private String _passwordWebService;
	
	private String _version;
	
	private boolean _isSuperUser;
	
	private boolean _isTrainingUser;
	
	public List<SynchronizationServerHost> getHostsList() 
	{
		return _hostsList;
	}

	public void setHostsList(List<SynchronizationServerHost> hostsList) 
	{
		// The caller's list is kept by reference, so later changes to it are visible here.
		this._hostsList = hostsList;
	}

	public int getId() 
	{
		return _id;
	}

	public void setId(int id) 
	{
		this._id = id;
	}

	public LanguageType getLanguageType() 
	{
		return _languageType;
	}

	public void setLanguageType(LanguageType languageType)
	{
		this._languageType = languageType;
	}

	public String getName() 
	{
		return _name;
	}

	public void setName(String name) 
	{
		this._name = name;
	}

	public String getPasswordWebService()
	{
		return _passwordWebService;
	}

	public void setPasswordWebService(String passwordWebService) 
	{
		this._passwordWebService = passwordWebService;
	}

	public String getVersion() 
	{
		return _version;
	}

	public void setVersion(String version)
	{
		this._version = version;
	}
	
	public boolean isSuperUser()
	{
		return _isSuperUser;
	}
	
	public boolean isTrainingUser()
	{
		return _isTrainingUser;
	}
	
	public void setIsSuperUser(boolean isSuperuser)
	{
		_isSuperUser = isSuperuser;
	}
	
	public void setIsTrainingUser(boolean isTraining)
	{
		_isTrainingUser = isTraining;
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
}
