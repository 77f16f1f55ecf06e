/*
 * Connects a CommunicationGoalView control to the component framework by routing actions,
 * attribute values and layout setup from the mediator to the control. doAction first offers each
 * action to the shared handling, then handles refresh and default-value actions itself. A refresh
 * takes the first Communication from the supplied entity data and passes it to the control,
 * together with the id of the owning component's container. The control lives in the inherited
 * _control field, is set through setObject, and is cast back on each use.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.communicationgoal.CommunicationGoalView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentCommunicationGoalViewMediator extends NeoNComponentObjectMediator
{
	@Override
    public void doAction(Action action, EntityData entityData) throws Exception
	{	
		// Shared actions are handled by the base class, and only those it reports as unhandled
		// reach the switch, where any type other than the two listed throws.
		if (this.doCommonAction(action, entityData) == false)
		{
			switch (ActionType.getType(action.getActionTypeId()))
			{
				case Refresh:
					this.refreshEntity(entityData);
					break;
				case ActionTypeSetAlgorithmDefaultValue:
					this.calculateDefaultValue();
					break;
				default:
					throw new Exception(Dictionary.getInstance().translate("436f5c36-df3f-4840-8346-e2692b9214a5", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}
	
	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void setObject(Object value)
	{
		_control = (CommunicationGoalView)value;
	}	
	
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		// Base initialization runs before the layout properties are applied.
		this.initialize();
		this.setLayoutProperties(controlContainer, layoutData);
	}

	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException
	{
		boolean handled;
		Attribute attribute;

		attribute = Attribute.getType(attributeId);

		// Generic control attributes are tried first, and only DefaultSortEnabled is mapped here;
		// a null value or any other attribute leaves the control unchanged without throwing.
		if (this.setControlProperty(attribute, value) == false)
		{
			handled = true;

			CommunicationGoalView control = (CommunicationGoalView)_control;

			if (value != null)
			{
				switch (attribute)
				{
					case DefaultSortEnabled:
						// The string is converted to the sort flag by
						// BooleanTools.getBooleanValue.
						control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
						break;

					default:
						break;
				}
			}

			if (handled == false)
			{
				throw new LibraryException(Dictionary.getInstance()
						.translate("cfc8d74f-93c5-49ab-b62a-7bb9ebe5bb0e", "Nieobsługiwany atrybut kontrolki.",
								ContextType.Error));
			}
		}
	}
	
	private CommunicationGoalView getControl()
	{
		return ((CommunicationGoalView) _control);
	}
	
	private void refreshEntity(EntityData entityData) throws Exception
    {
		if (entityData != null)
		{
			// Null entity data or a missing Communication element leaves the control untouched.
			Entity communicationEntity = EntityType.Communication.getEntity();
			Communication communication = (Communication) entityData.getFirstElement(communicationEntity);
			
			if (communication != null)
			{
				CommunicationGoalView control = this.getControl();
				
				// The container id is passed before the communication entity is assigned.
				int containerId = this.getComponent().getContainer().getContainerId();
				control.setContainerId(containerId);

				control.setCommunicationEntity(communication);
			}
		}
    }

}
