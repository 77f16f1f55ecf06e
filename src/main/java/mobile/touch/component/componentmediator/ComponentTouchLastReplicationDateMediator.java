/*
 * Connects a TouchLastReplicationDate control to the component framework. The framework passes the
 * control in through setObject, and the other methods read it back through getControl, so
 * setObject has to come first. initialize attaches a click listener that reports clicks to the
 * component. doAction runs Click and Refresh on the control, and setObjectProperty applies
 * attribute values to it.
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

import mobile.touch.controls.TouchLastReplicationDate;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTouchLastReplicationDateMediator extends NeoNComponentObjectMediator
{
    //#region Methods

    //#region PUBLIC

    @Override
    public void doAction(Action action, EntityData commandParameters) throws Exception
    {
        TouchLastReplicationDate control = this.getControl();

        // The base class handles common actions first. Only when it returns false is the action
        // matched against the control-specific types below.
        if (this.doCommonAction(action, commandParameters) == false)
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
            	case Click:
            	{
            		control.performClick();
                    break;
                }
            	case Refresh:
            	{
            		control.refresh();
                    break;
                }
                default:
                {
                    // Any action other than Click or Refresh fails with a translated error
                    // message.
                    throw new Exception(
                    		Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
                }
            }
        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
    	TouchLastReplicationDate control = this.getControl();

        this.initialize();

        // onSingleClick declares no checked exceptions, so errors from forwarding the Click action
        // are caught here and passed to ExceptionHandler instead of escaping into the view's event
        // handling.
        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObject(Object object)
    {
    	// Throws ClassCastException if the object is not a TouchLastReplicationDate.
    	this._control = (TouchLastReplicationDate)object;
    }

    @Override
    public void setObjectProperty(int idAttribute, String attributeValue) throws LibraryException
    {
        Attribute attribute = Attribute.getType(idAttribute);
        // Attributes the base class recognises are applied there. Only the remaining ones reach
        // the switch below.
        if (this.setControlProperty(attribute, attributeValue) == false)
        {
            boolean attributeHandled = true;
            TouchLastReplicationDate control = this.getControl();

            // A null value skips the switch and leaves attributeHandled true, so a null value is
            // accepted without error for any attribute.
            if (attributeValue != null)
            {
                switch (attribute)
                {
                	case Weight:
                	{
                		// "1.5" becomes 1.5f. Malformed text throws NumberFormatException, not
                		// LibraryException.
                		float weight = Float.parseFloat(attributeValue);
                		
                		control.setWeight(weight);
                        break;
                    }
                    default:
                    {
                        attributeHandled = false;
                        break;
                    }
                }
            }

            // Reached only for a non-null value of an attribute that neither the base class nor
            // the Weight case handles.
            if (attributeHandled == false)
            {
                throw new LibraryException(
                		Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    //#endregion

    //#region PRIVATE

    private TouchLastReplicationDate getControl()
    {
        return (TouchLastReplicationDate)this._control;
    }

    //#endregion

    //#endregion
}
