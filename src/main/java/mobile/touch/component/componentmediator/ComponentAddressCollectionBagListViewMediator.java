/*
 * Mediator between a component definition and an AddressCollectionBagListView control. initialize
 * validates the column properties and adds the columns chosen for the enclosing container's base
 * view. setObjectProperty handles attributes the shared control handler leaves over. doAction
 * binds an entity that supports address collection. _control is the shared field that every method
 * reads through getControl.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnsData;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.addresscollectionbag.AddressCollectionBagListView;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.componentmediator.ComponentColumnProperties;

public class ComponentAddressCollectionBagListViewMediator extends NeoNComponentObjectMediator
{
	
	@Override
	public void doAction(Action action, EntityData data)
			throws Exception
	{
		// Shared actions are tried first, and the switch runs only when doCommonAction reports it
		// did not handle the action.
		if (this.doCommonAction(action, data) == false)
		{
			switch (ActionType.getType(action.getActionTypeId()))
			{
				case SetBindEntity:
					
					// With null data nothing is bound, and no error is raised.
					this.handleBindEntity(data);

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
		_control = (AddressCollectionBagListView)value;
	}

	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData)
		throws Exception
	{
		this.initialize();
			
		AddressCollectionBagListView control = this.getControl();

		// Both checks throw before any column is added, because the cast and getColumnsData below
		// need column-type properties.
		if (_properties == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("6cdc78d7-ecd8-4412-9f34-6eab0542ba26", "Musisz podać kolumny dla kontrolki wyboru podmiotów w rolach dokumentowych.", ContextType.Error));
		}
		else if (_properties instanceof ComponentColumnProperties == false)
		{
			throw new LibraryException(Dictionary.getInstance().translate("531a42a0-4499-4b1b-963d-0b31a366ffb0", "Właściwości dla kontrolki wyboru podmiotów w rolach dokumentowych muszą być typu kolumnowego.", ContextType.Error));
		}

		// The -1 stays when there is no component or container, and it is passed unchanged to
		// getColumnsData.
		int containerBaseViewId = -1;

		IComponent component = this.getComponent();
		if (component != null)
		{
			IContainer container = component.getContainer();
			if (container != null)
			{
				containerBaseViewId = container.getContainerBaseViewId();
			}
		}

		ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties)_properties;
		ColumnsData columsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);

		control.addColumnCollection(columsData);
		
		// Layout is applied only after the columns have been added to the control.
		this.setLayoutProperties(controlContainer, layoutData);
	}
	
	@Override
	public void setObjectProperty(int attributeId, String value)
		throws LibraryException
	{
		Attribute attribute = Attribute.getType(attributeId);
		
		// The shared handler gets the first chance at the attribute, and this method acts only if
		// it returns false.
		if (this.setControlProperty(attribute, value) == false)
		{
			boolean handled = true;
	
			AddressCollectionBagListView control = this.getControl();
			
			// A null value leaves handled true, so any attribute with a null value is accepted
			// silently and nothing is set.
			if (value != null)
			{
				switch (attribute)
				{
					case DefaultSortEnabled:
						
						// The string value is turned into a boolean by BooleanTools before it
						// reaches the control.
						control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
						
						break;
						
					default:
						
						handled = false;
						
						break;
				}
			}
			
			if (handled == false)
			{
				throw new LibraryException(Dictionary.getInstance().translate("cfc8d74f-93c5-49ab-b62a-7bb9ebe5bb0e", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}
	
	// #region Private

	private AddressCollectionBagListView getControl()
	{
		return (AddressCollectionBagListView)_control;
	}

	private IAddressCollectionSupport getEntity(EntityData data)
			throws Exception
	{
		IAddressCollectionSupport result = null;
		
		if(data != null)
		{
			try
			{
				// Only the first entity is used, and a type that does not support address
				// collection becomes a translated error instead of a ClassCastException.
				result = (IAddressCollectionSupport)data.getFirstEntity();
			}
			catch (ClassCastException exception)
			{
				throw new Exception(Dictionary.getInstance().translate("a37019f7-0446-46d7-949b-80b3e10ffc04", "Podana encja nie obsługuje zbierania adresów.", ContextType.Error));
			}
		}
		
		return result;
	}

	private void handleBindEntity(EntityData data)
			throws Exception
	{
		AddressCollectionBagListView control = this.getControl();

		IAddressCollectionSupport entity = this.getEntity(data);

		// When the entity is null, whatever entity the control already has stays connected.
		if (entity != null)
		{
			control.setConnectedEntity(entity);
		}
	}

	// #endregion
}
