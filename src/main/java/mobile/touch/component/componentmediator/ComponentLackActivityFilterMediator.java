/*
 * Bridges a component framework and a LackActivityFilterView control. initialize applies base
 * setup and layout, and wires the control's click to raise an observable Click action on the
 * component. doAction runs incoming actions on the control, and setObjectProperty applies
 * attribute values to it. Every method reaches the control through getControl, so the inherited
 * _control must hold a LackActivityFilterView.
 */
package mobile.touch.component.componentmediator;

import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.lackactivity.LackActivityFilterView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentLackActivityFilterMediator extends NeoNComponentObjectMediator
{
	/**
	 * Wykonanie akcji.
	 * @param action Akcja.
	 * @param entityData Dane encji.
	 */
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception 
	{
		LackActivityFilterView control = this.getControl();
		// Actions the base class handles as common actions stop here; only the rest reach the
		// switch below.
		if(this.doCommonAction(action, entityData) == true)
		{
			return;
		}
		
		switch (ActionType.getType(action.getActionTypeId()))
		{
			case Click :
				// This runs the click listener set in initialize, which passes Click on to the
				// component.
				control.performClick();
	            break;
	        
			case Refresh :
	            // Refresh is accepted and does nothing, so it does not fall into the error branch.
	            break;
	            
			default :            
				throw new Exception(
						Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", 
								"Podana akcja nie jest obsługiwana.", 
								ContextType.Error));	                
		}	
	}
	
	/**
	 * Inicjowanie kontrolki.
	 * @param controlContainer Kontrolka kontener dla kontrolki.
	 * @param layoutData Dane layoutu.
	 */
	@Override
	public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
	{
		LackActivityFilterView control = this.getControl();
		
		this.initialize();
		
		control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
            	try
            	{
            		passActionToComponent(ObservableActionType.Click);
            	}
            	catch(Exception e)
            	{
            		// Failures are reported through the handler instead of escaping the UI click
            		// callback.
            		ExceptionHandler.handleException(e);
            	}
            }
        });
		
		this.setLayoutProperties(controlContainer, layoutData);
	}

	/**
	 * Ustawia wlasciwosc kontrolki.
	 * @param attributeId Identyfikator atrybutu.
	 * @param attributeValue Wartość atrybutu.
	 */
	@Override
	public void setObjectProperty(int attributeId, String attributeValue) throws Exception
	{
		Attribute attributeType = Attribute.getType(attributeId);
    	
    	// Base-class properties are tried first; only attributes it does not apply reach the
    	// control-specific switch.
    	if (!this.setControlProperty(attributeType, attributeValue))
    	{
    		boolean attributeNotSupported = false; 
    		
    		LackActivityFilterView control = this.getControl();
    			
			// A null value is skipped for every attribute, so it never raises the
			// unsupported-attribute error.
			if (attributeValue != null)
			{
				switch (attributeType)
				{		
					case TextValue :
						control.setHeaderText(attributeValue);
						break;
						
					default :
						attributeNotSupported = true;
						break;	
				}
			}
			
			if (attributeNotSupported)
			{
				throw new LibraryException(
						Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c",
								"Nieobsługiwany atrybut kontrolki.", 
								ContextType.Error));
			}
    	}
	}
	
	/**
	 * Pobiera kontrolkę jako LackActivityFilterView.
	 * @return Kontrolka.
	 */
	private LackActivityFilterView getControl()
	{
		// The cast throws ClassCastException if _control holds any other control type.
		return (LackActivityFilterView) this._control;
	}

}
