/*
 * Adjusts a print container list's data for two action types. On Refresh, the first element of the
 * component's static data that is not a PrintContainer becomes the component's context entity. On
 * Click, all of the static data is merged into the action's data. Other action types and hooks
 * leave everything unchanged.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.print.PrintContainer;

import neon.core.component.ActionType;

public class PrintContainerListExtension extends BaseComponentCustomExtension
{	
	public PrintContainerListExtension(IComponent component)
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
		if (action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			final EntityData componentStaticData = _component.getStaticComponentData();
					
			if (componentStaticData != null)
			{
				// Elements are scanned in the collection's iteration order and the loop stops at
				// the first match, so at most one context entity is set; if every element is a
				// PrintContainer, the context entity stays as it was.
				final Collection<IEntityElement> elements = componentStaticData.getEntityElementEntryIterator();
				final Iterator<IEntityElement> iterator = elements.iterator();
				boolean entitySet = false;
						
				while (!entitySet && iterator.hasNext())
				{
					final IEntityElement entityElement = iterator.next();
							
					if (!(entityElement instanceof PrintContainer))
					{
						_component.setComponentContextEntity(entityElement);
						entitySet = true;
					}
				}
			}
		}
		else if (action.getActionTypeId() == ActionType.Click.getValue())
		{
			final EntityData componentStaticData = _component.getStaticComponentData();
					
			if (componentStaticData != null)
			{
				// Static data is merged into componentData in place; how keys present in both are
				// resolved is left to EntityData.merge.
				componentData.merge(componentStaticData);
			}
		}
		
		// Both branches change state directly, and null is returned in every case.
		return null;
	}

	@Override
	public void beforeAction(EntityData contextData, Action action)
			throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> listActionTypeId)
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
