/*
 * On Refresh, copies the CommunicationExecution element from the enclosing container component's
 * static data into the action's data, so the refreshed component can work with the current
 * communication execution; every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;

public class PartyRoleInformationContainerBoxExtension extends BaseComponentCustomExtension
{
	/**
	 * Resolved once when the class loads and used both to look up the element and to add it, so
	 * the same entity key is used on both sides.
	 */
	private static final Entity CommunicationExecutionEntity;
	
	static
	{
		CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	}
	
	public PartyRoleInformationContainerBoxExtension(IComponent component)
	{
		super(component);
	}
	
	@Override
	public void afterAction(EntityData contextData, int actionType)
			throws Exception
	{

	}

	@Override
	public void afterInitialization() 
			throws Exception
	{

	}

	@Override
	public void afterInitializeChildren() 
			throws Exception
	{

	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) 
			throws Exception
	{
		// Only Refresh is handled; data for other action types is left unchanged.
		int actionType = action.getActionTypeId();
		
		if (actionType == ObservableActionType.Refresh.getValue())
		{
			// The element is taken from the container component's static data, not from this
			// component's own data.
			IContainer container = this._component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData componentStaticData = containerComponent.getStaticComponentData();
			
			EntityElement communicationExecution = (EntityElement)componentStaticData.getFirstElement(CommunicationExecutionEntity);
			
			// If the static data has no such element, the refresh data is left as it is.
			if(communicationExecution != null)
			{
				componentData.addEntityElement(CommunicationExecutionEntity, communicationExecution);
			}
		}
			
		// componentData is changed in place; this method returns null for every action type.
		return null;
	}

	@Override
	public void beforeAction(EntityData contextData, Action action) 
			throws Exception 
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypes)
			throws Exception 
	{

	}

	@Override
	public boolean isReplaceAction(int actionType) 
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData contextData, int actionType)
	{
		
	}


}
