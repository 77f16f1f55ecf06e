package mobile.touch.component.extension;

import android.support.annotation.NonNull;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.component.ObservationRelation;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for component custom extensions.
 */
public abstract class BaseComponentCustomExtension
	implements IComponentCustomExtension
{
	/**
	 * Component.
	 */
	protected final IComponent _component;
	
	/**
	 * Constructor.
	 * @param component Component.
	 */
	public BaseComponentCustomExtension(@NonNull IComponent component)
	{
		// getComponent returns this same instance; it is declared non-null.
		_component = component;
	}

	@NonNull
	@Override
	public final IComponent getComponent()
	{
		return _component;
	}
	
	/**
	 * Method for add collected, static entity data to ComponentData.
	 * @param componentData Component data to merge with static ones.
	 * @throws LibraryException
	 */
	protected void appendStaticContainerData(EntityData componentData)
		throws LibraryException
	{
		// Null componentData is ignored. Otherwise the container's static data is merged into the
		// passed object.
		if (componentData != null)
		{
			IComponent containerComponent = this.getComponent().getContainer().getContainerComponent();				
			EntityData staticComponentData = containerComponent.getStaticComponentData();
			componentData.merge(staticComponentData);
		}
	}
	
	/**
	 * Execute observation.
	 * @param componentOriginalId Component original id.
	 * @param observationActionTypeId Observation action type id.
	 * @param actionTypeId Action type id.
	 * @return Value indicating whether observation execute did correctly.
	 * @throws Exception Exception.
	 */
	protected boolean executeObservation(int componentOriginalId, int observationActionTypeId, int actionTypeId)
		throws Exception
	{
		boolean call = false;
		
		// Returns false when the container has no component with this original id.
		IComponent component = getComponentByOriginalId(componentOriginalId);
		
		if (component != null)
		{
			call = executeObservation(component, observationActionTypeId, actionTypeId);
		}
		
		return call;
	}
	
	/**
	 * Execute observation.
	 * @param component Component on which observation will be done.
	 * @param observationActionTypeId Observation action type id.
	 * @param actionTypeId Action type id.
	 * @return Value indicating whether observation execute did correctly.
	 * @throws Exception Exception.
	 */
	protected boolean executeObservation(@NonNull IComponent component, int observationActionTypeId, int actionTypeId)
		throws Exception
	{
		boolean call = false;
		
		// A component without a control object is skipped and false is returned.
		if (component.getComponentObjectMediator().getObject() != null)
		{
			ObservationRelation targetObservationRelation = getObservationRelation(component, observationActionTypeId, actionTypeId);
			
			if (targetObservationRelation != null)
			{
				// true means a matching relation was found and doAction was invoked, not that the
				// action succeeded.
				call = true;

				Action action = targetObservationRelation.getAction();

				CollectingDataRelation collectingDataRelation = targetObservationRelation.getCollectingDataRelation();

				EntityData entityData;

				// appendEntityField runs before container.getData, which then collects with the
				// same relation and action. The cast requires the concrete Component class.
				if (collectingDataRelation != null)
				{
					IContainer container = component.getContainer();
					
					((Component)component).appendEntityField(targetObservationRelation, collectingDataRelation, action);
					
					entityData = container.getData(collectingDataRelation, action);
				}
				else
				{
					// Without a collecting-data relation, the component collects its own data into
					// a fresh EntityData.
					entityData = component.collectDataForAction(actionTypeId, new EntityData());
				}
				
				component.doAction(action, entityData);
			}
		}
		
		return call;
	}
	
	/**
	 * Getter for target component.
	 * @param originalId Component original id.
	 * @return Component.
	 */
	protected IComponent getComponentByOriginalId(int originalId)
	{
		// Null when this component has no container or the container has no match.
		IComponent component = null;
		
		IContainer container = _component.getContainer();
		
		if (container != null)
		{
			component = container.getOriginalComponent(originalId);
		}
		
		return component;
	}
	
	/**
	 * Getter for observation relation.
	 * @param component Component whose observation relations are searched.
	 * @param observationActionTypeId Observation action type id.
	 * @param actionTypeId Action type id.
	 * @return Observation relation.
	 */
	protected ObservationRelation getObservationRelation(@NonNull IComponent component, int observationActionTypeId, int actionTypeId)
	{
		ObservationRelation targetObservation = null;
		
		List<ObservationRelation> observationRelations = component.getObservationRelations();
		Iterator<ObservationRelation> observationIterator = observationRelations.iterator();

		// Returns the first relation whose action type equals actionTypeId and whose observation
		// types contain observationActionTypeId. Returns null if there is none.
		while (targetObservation == null && observationIterator.hasNext())
		{
			ObservationRelation relation = observationIterator.next();
			
			List<Integer> observationActionTypes = relation.getObservationActionTypes();
			
			Action action = relation.getAction();

			Integer relationActionTypeId = action.getActionTypeId();

			if (relationActionTypeId.equals(actionTypeId) && observationActionTypes.contains(observationActionTypeId))
			{
				targetObservation = relation;
			}
		}
		
		return targetObservation;
	}
}
