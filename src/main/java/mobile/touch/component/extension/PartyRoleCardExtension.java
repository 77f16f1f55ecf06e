/*
 * When the card's static data names a communication that is in progress or now closed, it turns
 * off creation of the user communication log and starts the user communication time log. It then
 * hooks the home menu button so that each press updates that time log and persists the
 * communication. Every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.OnHomeMenuItemClicked;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

public class PartyRoleCardExtension
	extends BaseComponentCustomExtension
{

	public PartyRoleCardExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypes)
			throws Exception
	{
		// Nothing to do
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData) throws Exception
	{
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
		if (_component != null)
		{
			EntityData entityData = _component.getStaticComponentData();
			// A null id means the card has no communication, and nothing is hooked.
			Integer communicationId =
					(Integer) entityData.getEntityValueFromDataCollection("CommunicationId", EntityType.Communication.getEntity());
			if (communicationId != null)
			{
				final Communication communication =
						Communication.find(communicationId);
				
				if(communication != null && communication.inProgressOrNowClosed())
				{
					// Log creation is switched off before the time log is initialized, in this
					// order.
					communication.setCreateUserCommunicationLog(false);
					communication.initializeUserCommunicationTimeLog();
					
					// The cast requires the component to be hosted in a ContainerActivity.
					ContainerActivity activity = (ContainerActivity)_component.getActivity();
					// The handler keeps the communication found at initialization. It updates the
					// time log and saves the communication on every home press, then returns
					// false.
					activity.setOnHomeMenuItemClicked(new OnHomeMenuItemClicked()
					{
						@Override
						public boolean clicked() throws Exception
						{
							communication.updateUserCommunicationTimeLog();
							communication.persist();
							
							return false;
						}
					});
				}
			}
			
		}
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
