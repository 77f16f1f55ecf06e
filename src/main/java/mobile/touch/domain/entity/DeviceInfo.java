/*
 * Persistable record of one device's state: battery level, memory sizes, model, OS version,
 * network and connection details, a jailbreak flag, a creation date, and the entity and element
 * ids it refers to. Instances are filled through the setters or loaded by find, which asks
 * EntityElementFinder for the row whose DeviceInformationLogId matches. The fields are plain
 * storage with no checks between them.
 */
package mobile.touch.domain.entity;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class DeviceInfo extends TouchPersistanceEntityElement
{
	/**
	 * One Entity shared by every instance and by find, so new and loaded records report the same
	 * DeviceInformationLog entity.
	 */
	private static final Entity _entity = EntityType.DeviceInformationLog.getEntity();
	
	/**
	 * Boxed types let each value stay null when it was never set or loaded, which is distinct from
	 * zero or false.
	 */
	private Float _batteryLevel;
	private String _connectionModules;
	private Date _createDate;
	private String _deviceIds;
	private String _deviceNumber;
	private Integer _entityElementId;
	private Integer _entityId;
	private Boolean _jailbreak;
	private Float _memoryCard;
	private Float _memoryFreeCard;
	private Float _memoryFreeRAM;
	private Float _memoryFreeROM;
	private Float _memoryRAM;
	private Float _memoryROM;
	private String _model;
	private String _networkNames;
	private String _oSVersion;
	
	public DeviceInfo()
	{
		super(_entity, null);
	}
	
	/**
	 * Builds a single-key identity from the id and casts the finder's result. A result of another
	 * type throws ClassCastException, while a null result is returned as null.
	 */
	public static DeviceInfo find(int id) throws Exception
    {
		EntityIdentity entityIdentity = new EntityIdentity("DeviceInformationLogId", id);
		
    	return (DeviceInfo)EntityElementFinder.find(entityIdentity, _entity);
    }
	
	public Float getBatteryLevel()
	{
		return _batteryLevel;
	}
	
	public void setBatteryLevel(Float value)
	{
		_batteryLevel = value;
	}
	
	public String getConnectionModules()
	{
		return _connectionModules;
	}
	
	public void setConnectionModules(String value)
	{
		_connectionModules = value;
	}
	
	public Date getCreateDate()
	{
		return _createDate;
	}
	
	public void setCreateDate(Date value)
	{
		_createDate = value;
	}
	
	public String getDeviceIds()
	{
		return _deviceIds;
	}
	
	public void setDeviceIds(String value)
	{
		_deviceIds = value;
	}
	
	public String getDeviceNumber()
	{
		return _deviceNumber;
	}
	
	public void setDeviceNumber(String value)
	{
		_deviceNumber = value;
	}
	
	public Integer getEntityElementId()
	{
		return _entityElementId;
	}
	
	public void setEntityElementId(Integer value)
	{
		_entityElementId = value;
	}
	
	public Integer getEntityId()
	{
		return _entityId;
	}
	
	public void setEntityId(Integer value)
	{
		_entityId = value;
	}
	
	/**
	 * Returns null, not false, when the flag was never set.
	 */
	public Boolean getJailbreak()
	{
		return _jailbreak;
	}
	
	public void setJailbreak(Boolean value)
	{
		_jailbreak = value;
	}
	
	public Float getMemoryCard()
	{
		return _memoryCard;
	}
	
	public void setMemoryCard(Float value)
	{
		_memoryCard = value;
	}
	
	public Float getMemoryFreeCard()
	{
		return _memoryFreeCard;
	}
	
	public void setMemoryFreeCard(Float value)
	{
		_memoryFreeCard = value;
	}
	
	public Float getMemoryFreeRAM()
	{
		return _memoryFreeRAM;
	}
	
	public void setMemoryFreeRAM(Float value)
	{
		_memoryFreeRAM = value;
	}
	
	public Float getMemoryFreeROM()
	{
		return _memoryFreeROM;
	}
	
	public void setMemoryFreeROM(Float value)
	{
		_memoryFreeROM = value;
	}
	
	public Float getMemoryRAM()
	{
		return _memoryRAM;
	}
	
	public void setMemoryRAM(Float value)
	{
		_memoryRAM = value;
	}
	
	public Float getMemoryROM()
	{
		return _memoryROM;
	}
	
	public void setMemoryROM(Float value)
	{
		_memoryROM = value;
	}
	
	public String getModel()
	{
		return _model;
	}
	
	public void setModel(String value)
	{
		_model = value;
	}
	
	public String getNetworkNames()
	{
		return _networkNames;
	}
	
	public void setNetworkNames(String value)
	{
		_networkNames = value;
	}
	
	public String getOSVersion()
	{
		return _oSVersion;
	}
	
	public void setOSVersion(String value)
	{
		_oSVersion = value;
	}
}
