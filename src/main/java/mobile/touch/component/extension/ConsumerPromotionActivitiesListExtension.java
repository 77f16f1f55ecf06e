/*
 * Takes the multi-row list from the component's mediator at construction and refreshes its adapter
 * once the children are initialized; every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

public class ConsumerPromotionActivitiesListExtension
	extends BaseComponentCustomExtension
{
	private MultiRowList _listControl;
	
	public ConsumerPromotionActivitiesListExtension(IComponent component)
	{		
		super(component);
		this._listControl = this.findControl(component);
	}

	@Override
	public void afterAction(EntityData groupComponentData, int actionTypeId)
			throws Exception
	{
		
	}

	@Override
	public void afterInitialization() throws Exception
	{
		
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
	    // Skips the refresh if the mediator returned no control.
	    if (this._listControl != null)
	    {
	        this._listControl.refreshAdapter();
	    }
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData data)
			throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData groupComponentData, Action action)
			throws Exception
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypesExecuted)
			throws Exception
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
	
	private MultiRowList findControl(IComponent component)
	{
		ComponentObjectMediator mediator = component.getComponentObjectMediator();
		// A mediator object that is not a MultiRowList throws ClassCastException here, during
		// construction.
		MultiRowList control = (MultiRowList) mediator.getObject();

	    return control;
	}
}
