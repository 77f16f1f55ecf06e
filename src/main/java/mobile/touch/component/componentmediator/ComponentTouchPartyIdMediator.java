/*
 * Connects a TouchPartyId control to the component framework. setObject stores the control, and
 * initialize sets up the base mediator, forwards each single click to the component as an
 * observable Click action, and then applies layout. doAction first gives an incoming action to the
 * shared handling and dispatches only Click or Refresh itself. getControl casts the stored object,
 * so setObject must run before initialize or doAction.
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

import mobile.touch.controls.TouchPartyId;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTouchPartyIdMediator
    extends NeoNComponentObjectMediator
{
  @Override
  public void doAction(Action action, EntityData parameters)
      throws Exception
    {
      TouchPartyId control = this.getControl();
      // Control-specific dispatch runs only when doCommonAction returns false.
      if (!this.doCommonAction(action, parameters))
      {
        switch (ActionType.getType(action.getActionTypeId()))
        {
          case Click:
          {
            // A programmatic click goes through the same listener that initialize sets, so it is
            // reported to the component like a user tap.
            control.performClick();
            break;
          }
          case Refresh:
          {
            // The action's parameters are passed to the control unchanged.
            control.refresh(parameters);
            break;
          }
          default:
            // Any other action type fails with a translated Error-context message.
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
        }
      }
    }
    
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
        throws Exception
    {
      TouchPartyId control = this.getControl();
      // The base mediator is initialised before the listener is attached, and layout is applied
      // last.
      this.initialize();
      control.setOnClickListener(new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v)
        {
          try
          {
            ComponentTouchPartyIdMediator.this.passActionToComponent(ObservableActionType.Click);
          }
          catch (Exception exception)
          {
            // A failure in the component is handled here, so it is not raised out of the view's
            // click dispatch.
            ExceptionHandler.handleException(exception);
          }
        
        }

      });
      this.setLayoutProperties(controlContainer, layoutData);
    }
    
    @Override
    public void setObject(Object object)
    {
        // Any object other than a TouchPartyId makes this cast throw ClassCastException.
        _control = (TouchPartyId)object;
    }    
    
    /**
     * Every property id and value is ignored.
     */
    @Override
    public void setObjectProperty(int propertyId, String value)
        throws LibraryException
    {
    
    }
    
    private TouchPartyId getControl()
    {
      return (TouchPartyId)_control;
    }

}
