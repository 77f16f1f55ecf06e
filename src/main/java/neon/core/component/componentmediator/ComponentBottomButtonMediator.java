/*
 * Adapts a TextBottomButtons control, which holds an action button and a cancel button, to the
 * component framework. Component actions click, enable, disable, show, hide or toggle either
 * button. Attribute values set each button's text, style, enabled state and visibility. Clicks on
 * either button are reported back to the component as observable actions. setObject must store the
 * control before initialize or doAction read it through the inherited _control field. The "left"
 * helpers act on the action button and the "right" helpers on the cancel button.
 */
package neon.core.component.componentmediator;

import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.component.VisibilityChangeState;

public class ComponentBottomButtonMediator extends NeoNComponentObjectMediator {

    @Override
    public void doAction(Action action, EntityData parameters) throws Exception {

    	// The control is fetched before the common actions run, so every case below can use it.
    	TextBottomButtons control = getControl();
    	
        boolean isActionHandled = doCommonAction(action, parameters);
        if(!isActionHandled){
            switch (ActionType.getType(action.getActionTypeId())){
				// Click, enable, disable and visibility actions each come in an action-button
				// variant and a cancel-button variant. Show, Hide and Reverse are turned into View
				// visibility values by the helpers below.
				case ClickActionButton:
					control.performActionButtonClick();
					break;
				case OnActionButtonEnabled:
					changeActionButtonEnabledState(true);
					break;
				case OnActionButtonDisabled:
					changeActionButtonEnabledState(false);
					break;
				case ShowActionButton:
					changeLeftVisibilityState(VisibilityChangeState.Show);
					break;
				case ShowHideActionButton:
					changeLeftVisibilityState(VisibilityChangeState.Reverse);
					break;
				case HideActionButton:
					changeLeftVisibilityState(VisibilityChangeState.Hide);
					break;
				case ClickCancelButton:
					control.performCancelButtonClick();
					break;
				case OnCancelButtonEnabled:
					changeCancelButtonEnabledState(true);
					break;
				case OnCancelButtonDisabled:
					changeCancelButtonEnabledState(false);
					break;
				case ShowCancelButton:
					changeRightVisibilityState(VisibilityChangeState.Show);
					break;
				case HideCancelButton:
					changeRightVisibilityState(VisibilityChangeState.Hide);
					break;
				case ShowHideCancelButton:
					changeRightVisibilityState(VisibilityChangeState.Reverse);
					break;
				case ActionTypeSetAlgorithmDefaultValue:
                   	calculateDefaultValue();
                   	break;
                // Any action type not listed, and not handled by the base class, throws with a
                // translated error message.
                default:
                	throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object value) {
        _control = (TextBottomButtons) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {

    	TextBottomButtons control = getControl();
    	initialize();

        // onSingleClick cannot throw checked exceptions, so a failure while forwarding the click
        // goes to ExceptionHandler instead of propagating into the view's click handling.
        control.setOnActionButtonClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				try {
					passActionToComponent(ObservableActionType.ClickActionButton);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		});
        
        control.setOnCancelButtonClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				try {
					passActionToComponent(ObservableActionType.ClickCancelButton);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		});
        
        // No entity auto-binding is done for this control; only layout is applied.
        setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int itemId, String value) throws LibraryException {

    	boolean isAttributeHandled;
        Attribute attribute = Attribute.getType(itemId);

        isAttributeHandled = setControlProperty(attribute, value);

        if(!isAttributeHandled){
        	
        	TextBottomButtons control = (TextBottomButtons) _control;
        	
        	// Any attribute the base class leaves unhandled must be one of these button cases,
        	// otherwise the default branch throws at once.
        	switch (attribute) {
				case ActionButtonText:
					control.setActionButtonText(value);
					break;
				case ActionButtonStyle:
					 // Style values are integers mapped to a ButtonStyle by ButtonStyle.getType. A
					 // null or non-numeric value throws NumberFormatException before the control
					 // is touched.
					 int leftButtonStyle = Integer.parseInt(value);
					 ButtonStyle leftButtonStyleType = ButtonStyle.getType(leftButtonStyle);
					 control.setActionButtonStyle(leftButtonStyleType);
					 break;
				case ActionButtonEnabled:
					// Boolean strings are converted by BooleanTools; the same conversion is used
					// for every enabled and visible flag below.
					boolean isLeftButtonEnabled = BooleanTools.getBooleanValue(value);
					control.setActionButtonEnabled(isLeftButtonEnabled);
					break;
				case ActionButtonVisible:
					boolean isLeftButtonVisible = BooleanTools.getBooleanValue(value);
					control.setActionButtonVisible(isLeftButtonVisible);
					break;
				case CancelButtonText:
					control.setCancelButtonText(value);
					break;
				case CancelButtonStyle:
					 int rigthButtonStyle = Integer.parseInt(value);
					 ButtonStyle rightButtonStyleType = ButtonStyle.getType(rigthButtonStyle);
					 control.setCancelButtonStyle(rightButtonStyleType);
					 break;
				case CancelButtonEnabled:
					boolean isRightButtonEnabled = BooleanTools.getBooleanValue(value);
					control.setCancelButtonEnabled(isRightButtonEnabled);
					break;
				case CancelButtonVisible:
					boolean isRightButtonVisible = BooleanTools.getBooleanValue(value);
					control.setCancelButtonVisible(isRightButtonVisible);
					break;
				default:
					throw new LibraryException(Dictionary.getInstance().translate("40b643bd-21db-4b9c-b783-e90041ee925e", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
        }
    }

    /**
     * Both enabled helpers pass the flag straight to the control and back the Enabled and Disabled
     * actions.
     */
    private void changeActionButtonEnabledState(boolean isEnabled){
    	getControl().setActionButtonEnabled(isEnabled);
    }
    
    private void changeCancelButtonEnabledState(boolean isEnabled){
    	getControl().setCancelButtonEnabled(isEnabled);
    }
    
    /**
     * Show gives VISIBLE and Hide gives GONE, so the button takes no layout space. Reverse reads
     * the current state and flips it: VISIBLE becomes GONE, while GONE or INVISIBLE becomes
     * VISIBLE.
     */
    private void changeLeftVisibilityState(VisibilityChangeState changeState) {

        TextBottomButtons control = getControl();

        // VISIBLE is the fallback for any state the switch does not match.
        int visibility = View.VISIBLE;
        switch (changeState) {
            case Show:
                visibility = View.VISIBLE;
                break;
            case Hide:
                visibility = View.GONE;
                break;
            case Reverse:
            {
                visibility = control.getActionButtonVisibility();
                if (visibility == View.VISIBLE)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                break;
            }
        }

        control.setActionButtonVisibility(visibility);
    }
    
    /**
     * Applies the same mapping as changeLeftVisibilityState, but to the cancel button.
     */
    private void changeRightVisibilityState(VisibilityChangeState changeState) {

        TextBottomButtons control = getControl();

        int visibility = View.VISIBLE;
        switch (changeState) {
            case Show:
                visibility = View.VISIBLE;
                break;
            case Hide:
                visibility = View.GONE;
                break;
            case Reverse:
            {
                visibility = control.getCancelButtonVisibility();
                if (visibility == View.VISIBLE)
                    visibility = View.GONE;
                else
                    visibility = View.VISIBLE;
                break;
            }
        }

        control.setCancelButtonVisibility(visibility);
    }
    
    private TextBottomButtons getControl(){
        return (TextBottomButtons) _control;
    }
}
