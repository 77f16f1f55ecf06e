/*
 * Shows or hides the component's panel after each Refresh, depending on whether the refreshed data
 * holds a PartyRoleId in PhotoHistoryContext. Every other hook is empty or returns a fixed value.
 */
package mobile.touch.component;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.Panel;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ActionType;
import neon.core.entity.EntityType;

public class HistoricalPhotoContextBarExtension extends BaseComponentCustomExtension
{
	public HistoricalPhotoContextBarExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterInitialization() throws Exception
	{

	}

	@Override
	public void afterInitializeChildren() throws Exception
	{

	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{

	}

	@Override
	public void afterAction(EntityData componentData, int actionId) throws Exception
	{
		// Other action ids leave the panel's visibility as it was.
		if (actionId == ActionType.Refresh.getValue()) 
		{
			Object partyRoleId = componentData.getValue(EntityType.PhotoHistoryContext.getEntity(), "PartyRoleId");
			
			// _component comes from BaseComponentCustomExtension.
			ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
			// Assumes the mediator's object is a Panel; any other object type throws
			// ClassCastException here.
			Panel panel = (Panel)componentObjectMediator.getObject();
						
			// Only null hides the panel. Any non-null value, even 0, makes it visible.
			if(partyRoleId == null)
			{
				panel.setVisible(false);
			}
			else
			{
				panel.setVisible(true);
			}
		}
	}

	@Override
	public void beforeAction(EntityData componentData, Action action) throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{

	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionTypeId)
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}
}
