/*
 * Each time component data is processed, loads the party role named by the data's Id and writes
 * three 0/1 flags telling whether it has a default telecom, email and geographic address. For each
 * address that exists it also writes one value: the email, the geographic address id or the phone
 * number. Every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;

public class PartyRoleAdditionalActionMenuItemExtension
	extends BaseComponentCustomExtension
{

	public PartyRoleAdditionalActionMenuItemExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypes)
			throws Exception
	{
		// Nothing to do
	}

	/**
	 * Runs for every action, with no filter on action type. The party role Id must already be in
	 * componentData. The method always returns null because all changes are made in place.
	 */
	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData) throws Exception
	{
		final Entity partyRole = 
				EntityType.PartyRole.getEntity();
		// Flag fields on the PartyRole entity. Each is set to 1 when the matching default address
		// exists and to 0 when it does not.
		EntityField telcomField = new EntityField(partyRole,"HasDefaultTelecomAddress");
		EntityField emailField = new EntityField(partyRole,"HasDefaultEmailAddress");
		EntityField geographicField = new EntityField(partyRole,"HasPrimaryGeoAddress");
		
		Integer partyRoleId = (Integer)componentData.getValue(partyRole, "Id");
		PartyRole pr = PartyRole.find(partyRoleId);
		EmailAddress emailAddress = pr.getDefaultEmailAddress();
		GeographicAddress geographicAddress = pr.getDefaultGeographicAddress();
		TelecomAddress telecomAddress = pr.getDefaultTelecomAddress();
		
		// Example: a role with a default email but no phone and no geographic address gets
		// HasDefaultTelecomAddress 0, HasPrimaryGeoAddress 0 and HasDefaultEmailAddress 1. Below,
		// only EmailAddress.Email is then written.
		componentData.setValue(telcomField, telecomAddress==null?0:1);
		componentData.setValue(geographicField, geographicAddress==null?0:1);
		componentData.setValue(emailField, emailAddress==null?0:1);
		
		// Value fields are written only for addresses that exist. A missing address leaves any
		// earlier value in componentData untouched.
		if(emailAddress != null)
		{
			final Entity emailAddressEntity = 
					EntityType.EmailAddress.getEntity();
			EntityField email = new EntityField(emailAddressEntity,"Email");
			componentData.setValue(email, emailAddress.getEmail());
		}
		
		if(geographicAddress != null)
		{
			// For the geographic address, the address's own id is stored in AddressGeoId rather
			// than any text of the address.
			final Entity emailAddressEntity = 
					EntityType.GeographicAddress.getEntity();
			EntityField email = new EntityField(emailAddressEntity,"AddressGeoId");
			componentData.setValue(email, geographicAddress.getId());
		}
		
		if(telecomAddress != null)
		{
			final Entity emailAddressEntity = 
					EntityType.TelecomAddress.getEntity();
			EntityField email = new EntityField(emailAddressEntity,"Number");
			componentData.setValue(email, telecomAddress.getNumber());
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
			throws Exception
	{
		// Nothing to do
	}

	@Override
	public void afterAction(EntityData componentData, int actionInvoked)
			throws Exception
	{
		// Nothing to do
	}

	@Override
	public void replacedDoAction(EntityData componentData,
			int actionToReplace)
	{
		// Nothing to do
	}

	@Override
	public void afterInitialization() throws Exception
	{
		// Nothing to do
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		// Nothing to do
	}

	@Override
	public boolean isReplaceAction(int actionToReplace)
	{
		return false;
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		// Nothing to do
	}

}
