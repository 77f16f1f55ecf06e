/*
 * Ties an entity list's data to its container's static data at two points in the action cycle.
 * Before a Refresh, beforeAction swaps the component's entity collection for the first element of
 * the entity whose id sits in the static data. After a Click, afterProcessComponentData merges the
 * static data into the processed data in place. The remaining hooks are empty, and isReplaceAction
 * returns false for every action type.
 */
package mobile.touch.component;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class HTMLListForEntityExtension extends BaseComponentCustomExtension
{	
	public HTMLListForEntityExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData componentData, int actionId)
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
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData) throws Exception
	{
		// Applies only to Click actions with non-null data. The merge changes componentData
		// itself, and the method returns null in every case.
		if (action.getActionTypeId() == ActionType.Click.getValue() && componentData != null)
		{
			EntityData staticComponentData = this.getComponent().getContainerComponentStaticData();
			componentData.merge(staticComponentData);
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
			throws Exception
	{
		int actionTypeId = action.getActionTypeId();
		// Only Refresh is handled; for any other action type componentData is left as passed in.
		if (actionTypeId == ActionType.Refresh.getValue())
		{
			EntityData staticComponentData = this.getComponent().getContainerComponentStaticData();
			
			// The cast requires the stored EntityId to be an Integer; any other type throws
			// ClassCastException.
			Integer entityId = (Integer)staticComponentData.getValue(EntityType.AttributeValueHTMLPresentation.getEntity(), "EntityId");
			// A missing EntityId, or a missing element below, leaves componentData unchanged. For
			// example, EntityId 42 leads to new Entity(42), and the collection ends up holding
			// only that entity's first element.
			if (entityId != null)
			{
				EntityElement firstElement = (EntityElement) staticComponentData.getFirstElement(new Entity(entityId));
				
				if (firstElement != null)
				{
					// Cleared first so the refreshed data holds exactly one element, not the old
					// entries plus the new one.
					componentData.clearEntityCollection();
					componentData.addEntityElement(firstElement);
				}
			}
		}
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
			throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionTypeId)
	{
	}
}
