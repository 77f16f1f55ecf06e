/*
 * Marks the current consumer promotion definition during list refreshes, but only when the
 * container's static data holds a CommunicationExecution. That entity is read once, after
 * initialization. Each Refresh then sets IsCurrent to 1 for ConsumerPromotionDefinition in the
 * data being processed. All other hooks do nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;

import neon.core.component.ActionType;

public class ConsumerPromotionListExtension extends BaseComponentCustomExtension
{
    private MultiRowList _listReviewControl;
    
    private CommunicationExecution _communicationExecution;

	public ConsumerPromotionListExtension(IComponent component)
	{
		super(component);
		
        // The list control is taken from the mediator at construction, before the initialization
        // hooks run.
        this._listReviewControl = this.findControl(this._component);
	}

	@Override
	public void afterInitialization() throws Exception
	{
        EntityData staticData = this._component.getContainer().getContainerComponent().getStaticComponentData();
        
        // Without static data the execution stays null, and refreshes leave the data untouched.
        if (staticData != null)
        {
            this.findCommunicationExecutionEntity(staticData);
        }	
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData data)
	{
		// Both conditions are needed: no CommunicationExecution, or any action other than Refresh,
		// returns null without changing the data.
		if(this._communicationExecution != null && action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			// The same object as data, so setValue changes the caller's data in place.
			EntityData consumerCommunicationDefinition = data;			
			consumerCommunicationDefinition.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), "IsCurrent", 1);
		}
		
		return null;
	}

	@Override
	public void afterInitializeChildren()
	{	
	}

	@Override
	public void beforeAction(EntityData groupComponentData, Action action)
	{	
	}

	@Override
	public void afterAction(EntityData groupComponentData, int actionTypeId)
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypesExecuted)
	{
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData groupComponentData, int actionTypeId)
	{
	}
    
	// methods
	
    private void findCommunicationExecutionEntity(EntityData staticData)
    {
        // Stays null when the static data contains no CommunicationExecution, which turns off the
        // refresh marking.
        this._communicationExecution = (CommunicationExecution) staticData.getFirstElement(EntityType.CommunicationExecution.getEntity());
    }

	private MultiRowList findControl(IComponent component)
	{
		ComponentObjectMediator mediator = component.getComponentObjectMediator();
		MultiRowList control = (MultiRowList) mediator.getObject();

		return control;
	}
}
