/*
 * Connects a TouchToday control to the component framework. Actions arriving from the component
 * are routed to the control, clicks on the control are passed back to the component, and string
 * attribute values are applied to the control. setObject has to store the control first, since
 * every other method reads it through a cast of the inherited _control field.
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

import mobile.touch.controls.TouchToday;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

/**
 * Mediator komponentu do kontrolki TouchToday.
 */
public class ComponentTouchTodayMediator extends NeoNComponentObjectMediator
{
	@Override
	public void doAction(Action action, EntityData actionParameters) throws Exception
	{
		TouchToday control = this.getControl();
		// Common actions handled by the base mediator take priority. Only when it reports false is
		// the action type switched on here, and any type other than Click or Refresh raises a
		// translated error.
		if (!this.doCommonAction(action, actionParameters))
		{
			switch (ActionType.getType(action.getActionTypeId()))
			{
				case Click:
					control.performClick();
					break;
				case Refresh:
					control.refresh();
					break;
				default:
					throw new Exception(Dictionary.getInstance()
						.translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}
	
	@Override
	public void initialize(IControlContainer container, LayoutData layout) throws Exception
	{
		TouchToday control = this.getControl();
		
		this.initialize();
		
		// Clicks on the control are reported to the component as an observable Click. Failures go
		// to the exception handler instead of being thrown out of the listener.
		control.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				try
				{
					ComponentTouchTodayMediator.this.passActionToComponent(ObservableActionType.Click);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
		});
		
		this.setLayoutProperties(container, layout);
	}
	
	@Override
	public void setObject(Object object)
	{
		this._control = (TouchToday)object;
	}
	
	@Override
	public void setObjectProperty(int attributeId, String value) throws LibraryException
	{
		Attribute attribute = Attribute.getType(attributeId);
		
		if (this.setControlProperty(attribute, value) == true)
		{
			return;
		}
		else
		{
			boolean propertySet = true;
			TouchToday control = this.getControl();
			
			// A null value leaves propertySet true, so it is accepted without any change. A
			// non-numeric Weight string makes Float.parseFloat throw NumberFormatException.
			if (value != null)
			{
				switch (attribute)
				{
					case Weight:
						float weight = Float.parseFloat(value);
						control.setWeight(weight);
						break;
					default:
						propertySet = false;
						break;
				}
			}
			
			if (propertySet == false)
			{
				throw new LibraryException(Dictionary.getInstance()
					.translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}
	
	/**
	 * Pobiera kontrolkę.
	 */
	private TouchToday getControl()
	{
		return (TouchToday)this._control;
	}
}
