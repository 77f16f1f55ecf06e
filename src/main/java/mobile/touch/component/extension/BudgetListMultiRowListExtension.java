/*
 * Stops the multi-row list from updating the window title when the component's activity is a
 * ContainerActivity whose container id is one of the two promotion containers. The check runs once
 * the component's object properties have been set. Every other hook is empty, and isReplaceAction
 * always returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.core.activity.ContainerActivity;

import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class BudgetListMultiRowListExtension
		extends BaseComponentCustomExtension
{
	/**
	 * Id kontenera promocji konsumenckich.
	 */
	private static final int ConsumerPromotionContainerId = 452;
	
	/**
	 * Id kontenera promocji sprzedażowych.
	 */
	private static final int SalesPromotionContainerId = 1219;
	
	/**
	 * Konstruktor.
	 *
	 * @param component
	 * 			Komponent.
	 */
	public BudgetListMultiRowListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterObjectPropertiesSet()
		throws Exception
	{
		// Dla kontenerów promocji lista nie aktualizuje tytułu okna.
		if (_component.getActivity() instanceof ContainerActivity)
		{
			// The id is taken from the activity, not from the component's own container.
			// Activities of any other type keep the default title behaviour.
			int rootContainerId = ((ContainerActivity)_component.getActivity()).getContainerId();
			
			if (rootContainerId == SalesPromotionContainerId || rootContainerId == ConsumerPromotionContainerId)
			{
				// The cast assumes that this extension is attached to a list component whose
				// mediator is a ComponentMultiRowListMediator.
				ComponentMultiRowListMediator componentObjectMediator = (ComponentMultiRowListMediator)_component.getComponentObjectMediator();
				componentObjectMediator.getControl().setUpdateWindowTitle(false);
			}
		}		
	}
	
	@Override
	public void afterAction(EntityData data, int actionId)
		throws Exception
	{

	}

	@Override
	public void afterInitialization()
		throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
		throws Exception
	{
		return null;
	}

	@Override
	public void afterInitializeChildren()
		throws Exception
	{

	}

	@Override
	public void beforeAction(EntityData data, Action action)
		throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
		throws Exception
	{

	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{

	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

}
