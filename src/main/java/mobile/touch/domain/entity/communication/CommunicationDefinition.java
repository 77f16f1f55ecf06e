/*
 * Holds one communication definition record as a touch entity element bound to the
 * CommunicationDefinition entity type. It offers a static lookup by numeric id, plain accessors
 * for the stored fields and a few derived values. Setting the address type entity id also fills in
 * the address type icon id, which has no setter of its own. The default system reminder time reads
 * as 1 when unset. Whether dates may be changed manually is worked out by running the
 * manual-execute rule set through the rules manager against this object.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

import neon.core.rules.RulesManager;

public class CommunicationDefinition extends TouchEntityElement
{
	/**
	 * Icon ids that setAddressTypeEntityId writes into _addressTypeIconId, one for each of the
	 * four address entity types it recognises.
	 */
	private static final int TelecomAddressIconId = 75;
	private static final int WebAddressIconId = 76;
	private static final int EmailAddressIconId = 77;
	private static final int GeoAddressIconId = 78;
	
	/**
	 * Entity metadata shared by every instance, resolved once when the class loads, then passed to
	 * the base constructor and used as the entity argument of find.
	 */
	private static final Entity _entity = EntityType.CommunicationDefinition.getEntity();

	private Integer _actionDefinitionAvailabilityId;
	private Integer _activityContextFilterDefinitionId;
	private int _activityStereotypeId;
	private Integer _addressTypeEntityId;
	/**
	 * Derived value with no setter: only setAddressTypeEntityId writes it, so it keeps whatever
	 * was last written when later calls pass null or an unmapped type.
	 */
	private Integer _addressTypeIconId;
	private Boolean _allowSystemReminders;
	private Integer _automaticallyMarkAsNotDone;
	private Integer _availabilityRuleSetId;
	private Integer _bigIconId;
	private Integer _calendarIconId;
	private int _communicationDefinitionId;
	private Integer _communicationLackIsRequired;
	private Integer _creatorPartyRoleId;
	private Integer _defaultSystemReminderTimeId;
	private String _description;
	private Integer _incomingBigIconId;
	private Integer _incomingCalendarIconId;
	private Integer _incomingSmallIconId;
	private Integer _isBiDirectional;
	private Integer _manualExecuteRuleSetId;
	private Integer _modificationRuleSetId;
	private Integer _multipleRegistrationRuleSetId;
	private String _name;
	private String _shortName;
	private Integer _smallIconId;
	private Integer _statusId;
	private Integer _statusWorkflowDefinitionId;
	private Integer _systemLackId;

	public CommunicationDefinition()
	{
		// Every instance is tied to the same shared entity metadata, whichever constructor path
		// creates it.
		super(_entity);
	}

	/**
	 * Builds an identity keyed on the "CommunicationDefinitionId" name with the given id and asks
	 * the element finder for the matching element. The result is cast to this class. Any exception
	 * thrown during the lookup reaches the caller unchanged.
	 */
	public static CommunicationDefinition find(int communicationDefinitionId)
			throws Exception
	{
		// The key name here must match the identity name the finder expects for this entity.
		EntityIdentity entityIdentity = new EntityIdentity("CommunicationDefinitionId", communicationDefinitionId);

		return (CommunicationDefinition)EntityElementFinder.find(entityIdentity, _entity);
	}

	public Integer getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}

	public void setActionDefinitionAvailabilityId(Integer value)
	{
		_actionDefinitionAvailabilityId = value;
	}

	public Integer getActivityContextFilterDefinitionId()
	{
		return _activityContextFilterDefinitionId;
	}

	public void setActivityContextFilterDefinitionId(Integer value)
	{
		_activityContextFilterDefinitionId = value;
	}

	public int getActivityStereotypeId()
	{
		return _activityStereotypeId;
	}

	public void setActivityStereotypeId(int value)
	{
		_activityStereotypeId = value;
	}

	public Integer getAddressTypeEntityId()
	{
		return _addressTypeEntityId;
	}

	public void setAddressTypeEntityId(Integer value)
	{
		_addressTypeEntityId = value;
		
		// A null id stores null but leaves the icon id as it was rather than clearing it. For
		// example, setting the EmailAddress type gives icon 77, and a later null keeps 77.
		if (_addressTypeEntityId != null)
		{
			EntityType addressType = EntityType.getType(_addressTypeEntityId);

			// Maps the resolved entity type to its icon id; only these four types change the icon.
			switch (addressType)
			{
				case GeographicAddress:
					_addressTypeIconId = GeoAddressIconId;
					break;
					
				case EmailAddress:
					_addressTypeIconId = EmailAddressIconId;
					break;
					
				case TelecomAddress:
					_addressTypeIconId = TelecomAddressIconId;
					break;
					
				case WebAddress:
					_addressTypeIconId = WebAddressIconId;
					break;

				// Any other entity type leaves the previously derived icon id in place.
				default:
					break;
			}			
		}
	}

	public Integer getAddressTypeIconId()
	{
		return _addressTypeIconId;
	}

	public Boolean getAllowSystemReminders()
	{
		return _allowSystemReminders;
	}

	public void setAllowSystemReminders(Boolean value)
	{
		_allowSystemReminders = value;
	}

	public Integer getAutomaticallyMarkAsNotDone()
	{
		return _automaticallyMarkAsNotDone;
	}

	public void setAutomaticallyMarkAsNotDone(Integer value)
	{
		_automaticallyMarkAsNotDone = value;
	}

	public Integer getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	public void setAvailabilityRuleSetId(Integer value)
	{
		_availabilityRuleSetId = value;
	}

	public Integer getBigIconId()
	{
		return _bigIconId;
	}

	public void setBigIconId(Integer value)
	{
		_bigIconId = value;
	}

	public Integer getCalendarIconId()
	{
		return _calendarIconId;
	}

	public void setCalendarIconId(Integer value)
	{
		_calendarIconId = value;
	}

	public int getCommunicationDefinitionId()
	{
		return _communicationDefinitionId;
	}

	public void setCommunicationDefinitionId(int value)
	{
		_communicationDefinitionId = value;
	}

	public Integer getCommunicationLackIsRequired()
	{
		return _communicationLackIsRequired;
	}

	public void setCommunicationLackIsRequired(Integer value)
	{
		_communicationLackIsRequired = value;
	}

	public Integer getCreatorPartyRoleId()
	{
		return _creatorPartyRoleId;
	}

	public void setCreatorPartyRoleId(Integer value)
	{
		_creatorPartyRoleId = value;
	}

	public Integer getDefaultSystemReminderTimeId()
	{
		// An unset value reads as 1, so this getter never returns null even though the setter
		// accepts null. For example, after setDefaultSystemReminderTimeId(null) the getter returns
		// 1.
		return _defaultSystemReminderTimeId != null ? _defaultSystemReminderTimeId : 1;
	}

	public void setDefaultSystemReminderTimeId(Integer value)
	{
		_defaultSystemReminderTimeId = value;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String value)
	{
		_description = value;
	}

	public Integer getIncomingBigIconId()
	{
		return _incomingBigIconId;
	}

	public void setIncomingBigIconId(Integer value)
	{
		_incomingBigIconId = value;
	}

	public Integer getIncomingCalendarIconId()
	{
		return _incomingCalendarIconId;
	}

	public void setIncomingCalendarIconId(Integer value)
	{
		_incomingCalendarIconId = value;
	}

	public Integer getIncomingSmallIconId()
	{
		return _incomingSmallIconId;
	}

	public void setIncomingSmallIconId(Integer value)
	{
		_incomingSmallIconId = value;
	}

	public Integer getIsBiDirectional()
	{
		return _isBiDirectional;
	}

	public void setIsBiDirectional(Integer value)
	{
		_isBiDirectional = value;
	}

	public Integer getManualExecuteRuleSetId()
	{
		return _manualExecuteRuleSetId;
	}

	public void setManualExecuteRuleSetId(Integer value)
	{
		_manualExecuteRuleSetId = value;
	}

	public Integer getModificationRuleSetId()
	{
		return _modificationRuleSetId;
	}

	public void setModificationRuleSetId(Integer value)
	{
		_modificationRuleSetId = value;
	}

	public Integer getMultipleRegistrationRuleSetId()
	{
		return _multipleRegistrationRuleSetId;
	}

	public void setMultipleRegistrationRuleSetId(Integer value)
	{
		_multipleRegistrationRuleSetId = value;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public String getShortName()
	{
		return _shortName;
	}

	public void setShortName(String shortName)
	{
		_shortName = shortName;
	}

	public Integer getSmallIconId()
	{
		return _smallIconId;
	}

	public void setSmallIconId(Integer smallIconId)
	{
		_smallIconId = smallIconId;
	}

	public Integer getStatusId()
	{
		return _statusId;
	}

	public void setStatusId(Integer statusId)
	{
		_statusId = statusId;
	}

	public Integer getStatusWorkflowDefinitionId()
	{
		return _statusWorkflowDefinitionId;
	}

	public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
	{
		_statusWorkflowDefinitionId = statusWorkflowDefinitionId;
	}

	public Integer getSystemLackId()
	{
		return _systemLackId;
	}

	public void setSystemLackId(Integer value)
	{
		_systemLackId = value;
	}
	
	/**
	 * Turns manualExecuteEnabled into an Integer flag: a rule set evaluating to true gives 1, and
	 * anything else, including a failed evaluation, gives 0.
	 */
	public Integer getUICanManuallyModifyDates()
	{
		return this.manualExecuteEnabled() ? 1 : 0;
	}

	/**
	 * Evaluates the manual-execute rule set with this entity passed as the context object. If the
	 * rules manager throws, the exception goes to ExceptionHandler and the method still returns
	 * the initial false, so a failing rule reads as disabled rather than propagating.
	 */
	public boolean manualExecuteEnabled()
	{
		boolean result = false;

		try 
		{
			// Passes the nullable rule set id straight through, together with false and this
			// entity; the result replaces the initial false only when the call completes without
			// throwing.
			result = RulesManager.getInstance().calculateFromRule(_manualExecuteRuleSetId, false, this);
		} 
		catch (Exception ex) 
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}
}
