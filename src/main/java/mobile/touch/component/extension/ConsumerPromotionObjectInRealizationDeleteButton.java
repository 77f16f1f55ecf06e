/*
 * Guards the delete menu item of a consumer promotion object with a confirmation when the object
 * already has a settled cost. On a Click, beforeOnActionsDone reads the object from the
 * container's static data. If its settled cost is set, it shows a Yes/No warning and empties the
 * action list, so the click does not go on. The _wasHere flag links the two passes: Yes re-fires
 * the Click through the component, which now skips the check because the flag is set, while No
 * clears the flag so the next click is checked again. afterInitialization must run first, because
 * both dialogs take their context from the captured menu item.
 */
package mobile.touch.component.extension;

import android.support.annotation.NonNull;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.data.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;

import neon.core.component.ActionType;

public class ConsumerPromotionObjectInRealizationDeleteButton extends BaseComponentCustomExtension
{
    /**
     * These are static finals, so each text is translated once when the class is initialized, not
     * each time a dialog is shown.
     */
    protected static final String InformationText = Dictionary.getInstance().translate("12215f90-22fb-1eaf-257b-12abba543b9d", "Informacja", ContextType.UserMessage);
    protected static final String YesText = Dictionary.getInstance().translate("147f634a-f1f5-4a33-a857-7d4d70357d41", "Tak", ContextType.UserMessage);
    protected static final String NoText = Dictionary.getInstance().translate("19650a74-1b9b-4807-8966-edd252bc1448", "Nie", ContextType.UserMessage);
    protected static final String OkText = Dictionary.getInstance().translate("127f634a-2eaf-4233-a857-2d4d70357d41", "Ok", ContextType.UserMessage);

    protected static final String SettlementValueLockText = Dictionary.getInstance().translate("1c825f90-12f2-1eaf-257b-12abba543b9d", "Usunięcie obiektu nie jest możliwe, ponieważ zostało wprowadzone dla niego rozliczenie kosztu.", ContextType.UserMessage);
    protected static final String SettlementValueWarningText = Dictionary.getInstance().translate("2c815f90-12fb-1eaf-957b-16abba543b9d", "Uwaga, usuwasz obiekt, dla którego zostało już wprowadzone rozliczenie kosztu.", ContextType.UserMessage);
    protected static final String SaveQuestionText = Dictionary.getInstance().translate("247f634a-2eaf-4a33-a857-3d4d70357d41", "Czy chcesz kontynuować?", ContextType.UserMessage);


    // Set once the settled-cost check has run, so the repeated click passes through
    private boolean _wasHere;
    /**
     * Captured on the checked pass and reused by the Yes listener to turn off the object's delete
     * question.
     */
    private ConsumerPromotionObject _consumerPromotionObject;
    /**
     * Menu item behind this component, set in afterInitialization, whose context anchors both
     * dialogs.
     */
    private MenuItem _control;

    public ConsumerPromotionObjectInRealizationDeleteButton(@NonNull IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
        // The mediator's object is cast to MenuItem, so the component must be backed by a menu
        // item or this throws ClassCastException.
        this._control = (MenuItem)mediator.getObject();
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        if (actionTypeIds.contains(ActionType.Click.getValue()))
        {
            // The check runs only on the first pass, and on a later pass, such as the one Yes
            // triggers, the Click stays in the list and goes ahead.
            if (!this._wasHere)
            {
                boolean result = true;
                EntityData staticComponentData = this._component.getContainer().getContainerComponent().getStaticComponentData();
                this._consumerPromotionObject = (ConsumerPromotionObject) staticComponentData.getFirstElement(EntityType.ConsumerPromotionObject.getEntity());

                BigDecimal settledCost = this._consumerPromotionObject.getSettledCost();

                // Only null counts as no settlement, so a settled cost of BigDecimal.ZERO still
                // raises the warning.
                if(settledCost != null)
                {
                    StringBuilder sb = new StringBuilder();
                    // The mode is fixed to Warning here, so a set settled cost leads to the Yes/No
                    // dialog rather than the Ok-only error.
                    ConsumerPromotionDocumentVerificationMode validationMethodId = ConsumerPromotionDocumentVerificationMode.Warning;

                    switch (validationMethodId)
                    {
                        case Warning:
                            sb
                                    .append(SettlementValueWarningText)
                                    .append("\n")
                                    .append(SaveQuestionText);

                            this.showWarningDialog(sb.toString());
                            result = false;
                            break;

                        case Lock:
                            this.showErrorDialog(SettlementValueLockText);
                            result = false;
                            break;

                        default:
                            break;
                    }
                }
                // The flag is set whether or not a dialog was shown, so with no settled cost later
                // clicks skip the check too, and only the No button resets it.
                this._wasHere = true;
                if (!result)
                {
                    // Emptying the caller's list removes the Click, so this pass performs no
                    // action while the dialog is open.
                    actionTypeIds.clear();
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {

    }

    private OnClickListener _onWarringYesClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(View v)
            throws Exception
        {
            try
            {
                // The object's delete question is switched off before the click is replayed, and
                // the replay passes the guard because _wasHere is still true.
                ConsumerPromotionObjectInRealizationDeleteButton.this._consumerPromotionObject.setShowDeleteQuestion(false);
                List<Integer> list =  new ArrayList<>();
                list.add(ActionType.Click.getValue());
                // A new list is built because the original one was cleared on the first pass.
                ConsumerPromotionObjectInRealizationDeleteButton.this._component.onActionsDone(list);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
            return true;
        }
    };

    private OnClickListener _onWarringNoClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            try
            {
                // Resetting the flag makes the next click run the settled-cost check again.
                ConsumerPromotionObjectInRealizationDeleteButton.this._wasHere = false;
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };

    private void showErrorDialog(String message) throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        // Both dialogs use the menu item's context, so _control must be set by afterInitialization
        // before either is shown.
        dialog.createDialog(this._control.getContext(), InformationText, message, R.drawable.warning);
        dialog.setActionButtonText(OkText);
        // With no listener and no cancel button, Ok only closes the dialog, leaving the click
        // cancelled and the flag unchanged.
        dialog.setCancelButtonVisible(false);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void showWarningDialog(String message) throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(this._control.getContext(), InformationText, message, R.drawable.warning);
        // Yes replays the click, while No only resets the guard flag.
        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(this._onWarringYesClicked);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.setCancelButtonListener(this._onWarringNoClicked);
        dialog.showDialog();
    }
}
