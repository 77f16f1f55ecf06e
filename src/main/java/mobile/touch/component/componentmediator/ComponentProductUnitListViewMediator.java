/*
 * Connects a framework component to a ProductUnitListView control: actions and attribute values
 * arrive as ids, go to the base class's shared handling first, and only if that declines are they
 * mapped onto the control's own refresh and sort setting. Ids neither layer handles raise a
 * translated error.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.product.ProductUnitListView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentProductUnitListViewMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(
			Action action, 
			EntityData actionArguments) throws Exception
	{
		ProductUnitListView productUnitListView = this.getControl();

		// The base class gets first claim on every action; only a false return falls through to
		// the control-specific switch.
		if(this.doCommonAction(action, actionArguments) == false)
		{		
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			
			switch(actionType)
			{
				case Refresh:
				{
					productUnitListView.refresh(actionArguments);
				}
				break;
		
				// Any action type other than Refresh that the base class declined ends here with a
				// translated error.
				default: throw new Exception(Dictionary.getInstance().translate("5699fed6-f854-4a82-b114-fa59d51b07a2", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void setObject(
			Object object)
	{
		// The cast makes a non-ProductUnitListView object fail right here with ClassCastException.
		_control = (ProductUnitListView) object;
	}

	@Override
	public void initialize(
			IControlContainer controlContainer, 
			LayoutData layoutData) throws Exception
	{
		// The no-argument initialize runs before layout properties are applied, so the control is
		// set up before it is placed in the container.
		this.initialize();
		this.setLayoutProperties(controlContainer, layoutData);
	}	
	
	@Override
	public void setObjectProperty(
			int attributeId,
			String value) throws LibraryException
	{		
		Attribute attributeType = Attribute.getType(attributeId);
		
		if(this.setControlProperty(attributeType, value) == false)  
		{
			boolean isAttributeSupported = true;

			ProductUnitListView productUnitListView = this.getControl();
			
			// A null value skips the switch while isAttributeSupported stays true, so null is
			// accepted silently for any attribute, even unknown ones.
			if(value != null)
			{
				switch(attributeType)
				{
					case DefaultSortEnabled:
					{
						// The string is turned into a boolean by BooleanTools before it reaches
						// the control.
						productUnitListView.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
					}
					break;
					
					default:
					
						isAttributeSupported = false;
						break;
				}
			}

			// Only a non-null value for an attribute that neither the base class nor this switch
			// handles throws.
			if(isAttributeSupported == false)
			{
				throw new LibraryException(Dictionary.getInstance().translate("2c0f6c58-206b-4394-93ed-3091eca518ab", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}	
	
	private ProductUnitListView getControl()
	{
		return ((ProductUnitListView) _control);
	}
}
