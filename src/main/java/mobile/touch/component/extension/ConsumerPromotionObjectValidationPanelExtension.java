/*
 * Guards the save step of a wizard that edits one promotion object taken from the container
 * component's static data. After the properties are set, the object's quantity is reduced to a
 * whole number when the object supports quantities. A switch to save first checks the object's
 * settlement and then its quantity settlement. Depending on the verification mode, a Yes/No
 * warning dialog or an OK-only lock dialog is shown and the switch is blocked. Yes on the warning
 * dialog calls the wizard's save handler directly. The remaining lifecycle hooks do nothing.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.RoundUtils;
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
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Wizard;
import zallatia.data.R;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;

public class ConsumerPromotionObjectValidationPanelExtension extends BaseComponentCustomExtension
{
    /**
     * Dialog texts used by showErrorDialog and showWarningDialog, translated by dictionary key
     * with the given default text.
     */
    protected static final String InformationText = Dictionary.getInstance().translate("22215f90-22fb-1eaf-257b-12abba543b9d", "Informacja", ContextType.UserMessage);
    protected static final String OkText = Dictionary.getInstance().translate("227f634a-2eaf-4233-a857-2d4d70357d41", "Ok", ContextType.UserMessage);
    protected static final String YesText = Dictionary.getInstance().translate("d47f634a-f1f5-4a33-a857-7d4d70357d41", "Tak", ContextType.UserMessage);
    protected static final String NoText = Dictionary.getInstance().translate("49650a74-1b9b-4807-8966-edd252bc1448", "Nie", ContextType.UserMessage);

    /**
     * Wizard taken from the mediator; afterInitialization must run before a dialog is shown, since
     * both dialogs take their context from it.
     */
    private Wizard _control;

    public ConsumerPromotionObjectValidationPanelExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionTypeId) throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
        final ComponentObjectMediator mediator = this._component.getComponentObjectMediator();

        _control = (Wizard) mediator.getObject();

        // From here on, every switch to save goes first through _switchToSaveClicked, which can
        // block it.
        this._control.setSwitchToSaveClicked(_switchToSaveClicked);
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        // The object comes from the container component's static data, not from this component's
        // own data.
        final EntityData staticComponentData = this._component.getContainer().getContainerComponent()
            .getStaticComponentData();

        final ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject) staticComponentData
            .getFirstElement(EntityType.ConsumerPromotionObject.getEntity());

        // Only for objects that support quantities, the quantity is set to scale 0 with
        // RoundUtils.Round; for example, 5.00 becomes 5. A null quantity is written back as null.
        if ((consumerPromotionObject != null) && consumerPromotionObject.isSupportsQuantities())
        {
            BigDecimal intQuantity = consumerPromotionObject.getQuantity();

            if (intQuantity != null)
            {
                intQuantity = intQuantity.setScale(0, RoundUtils.Round);
            }
            consumerPromotionObject.setQuantity(intQuantity);
        }
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        // Returns null: this extension adds no processing of component data.
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // No action type is replaced by this extension.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionTypeId)
    {
    }

    /**
     * Yes on the warning dialog calls the wizard's own save handler directly instead of going
     * through _switchToSaveClicked again. Any exception is passed to ExceptionHandler rather than
     * leaving the click listener.
     */
    private OnClickListener _onWarringYesClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(final View view) throws Exception
        {
            try
            {
                ConsumerPromotionObjectValidationPanelExtension.this._control.getOnSaveClicked().saveClicked();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };

    private final OnSwitchClicked _switchToSaveClicked = new OnSwitchClicked()
    {
        @Override
        public boolean clicked() throws Exception
        {
            // True lets the switch to save go ahead; false stops it while a dialog is shown.
            boolean result = true;
            
            final EntityData staticComponentData = ConsumerPromotionObjectValidationPanelExtension.this._component
                    .getContainer().getContainerComponent().getStaticComponentData();

            final ConsumerPromotionObject object = (ConsumerPromotionObject) staticComponentData
                    .getFirstElement(EntityType.ConsumerPromotionObject.getEntity());
            
            // Both checks run, but the quantity message is only used when the settlement check
            // returns null. Example: settlement passes and quantity fails with mode Warning, so
            // the warning dialog shows and false is returned.
            String validationErrorText = object.validateObjectSettlement();

            String validationErrorQuantityText = null;
            
            if (object.isSupportsQuantities())
            {
                validationErrorQuantityText = object.validateQuantityObjectSettlement();
            }

            if (validationErrorText != null)
            {
                final ConsumerPromotionDocumentVerificationMode validationMethodId = object.getObjectSettlementValidationMethod();
                
                // Warning shows a Yes/No dialog whose Yes saves anyway; Lock shows an OK-only
                // dialog; any other mode lets the save go ahead despite the message.
                switch (validationMethodId)
                {
                    case Warning:
                        showWarningDialog(validationErrorText);
                        result = false;
                        break;
                        
                    case Lock:
                        showErrorDialog(validationErrorText);
                        result = false;
                        break;
                        
                    default:
                        break;
                }
            }
            else if (validationErrorQuantityText != null)
            {
                // The same mapping, driven by the quantity-specific verification mode.
                final ConsumerPromotionDocumentVerificationMode validationMethodId = object.getObjectQuantitySettlementValidationMethod();
                
                switch (validationMethodId)
                {
                    case Warning:
                        showWarningDialog(validationErrorQuantityText);
                        result = false;
                        break;
                        
                    case Lock:
                        showErrorDialog(validationErrorQuantityText);
                        result = false;
                        break;
                        
                    default:
                        break;
                }
            }

            return result;
        }
    };

    private void showErrorDialog(final String errorMessage) throws Exception
    {
        final MessageDialog dialog = new MessageDialog();
        dialog.createDialog(this._control.getContext(), InformationText, errorMessage, Integer.valueOf(R.drawable.warning));
        dialog.setActionButtonText(OkText);
        // Only OK is offered, and setCancelable(false) keeps the dialog from being cancelled; OK
        // has no listener, so nothing is saved.
        dialog.setCancelButtonVisible(false);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void showWarningDialog(final String warringMessage) throws Exception
    {
        final MessageDialog dialog = new MessageDialog();
        dialog.createDialog(this._control.getContext(), InformationText, warringMessage, Integer.valueOf(R.drawable.warning));
        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        // Only Yes has a listener; choosing No does not save.
        dialog.setActionButtonListener(_onWarringYesClicked);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.showDialog();
    }
}
