/*
 * Guards a wizard that edits an amount document, blocking the step switch until inventory,
 * validator, budget and credit-limit checks pass. The constructor pulls the document out of the
 * container's static component data and marks it as being inside a wizard. afterInitialization
 * takes the Wizard control, installs the next-step guard and wraps the wizard's existing end and
 * save listeners once. Dialog buttons re-enter the guard: accepting a warning calls it again
 * directly, and accepting the inventory information dialog sets a suppression flag and triggers
 * nextClicked. State is shared between callbacks through instance fields, so the control must be
 * set before any listener fires.
 */
package mobile.touch.component.amountdocument;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;

import zallatia.common.SpannableTextUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.ValidationType;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Wizard;
import zallatia.data.R;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.component.basicdocument.ValueInventoryStateErrorDialog;
import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.consumerpromotion.DocumentOperationType;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.service.BudgetManager;
import mobile.touch.service.DocumentCreditLimitService;

import neon.core.component.ActionType;
import neon.core.component.Attribute;

public class AmountDocumentWizardExtension extends BaseComponentCustomExtension
{
    /**
     * Compared with the wizard's current step identifier; the inventory, validator, budget and
     * credit-limit checks in the next-step guard run only on this step.
     */
    private static final int PositionStepIdentifier = 36647;
    /**
     * Entity keys for looking up records in static component data; DocumentEntity below is the
     * fallback when no amount-document record is found.
     */
    private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
    private static final String ContinueQuestionMessage = Dictionary.getInstance().translate("faa948d1-9033-4808-97fc-4c625d858a1d", "Czy chcesz kontynuować?", ContextType.UserMessage);
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    private static final String DocumentOverflowsErrorMessage = Dictionary.getInstance().translate("6689c304-9449-4291-a04a-720d13f9affb", "Dokument przekracza", ContextType.UserMessage);
    private static final String DocumentValueMessage = Dictionary.getInstance().translate("3683151e-64fc-4a44-8bd8-710010cc2ea9", "Wartość dokumentu", ContextType.UserMessage);
    private static final String InventorStateIncorrectTitle = Dictionary.getInstance().translate("8624b59b-8602-409c-82fc-79ddd2d1ee04", "Przekroczenie stanu", ContextType.UserMessage);
    private static final String NoInventoryAssignmentMessage = Dictionary.getInstance().translate("145fe497-65a1-49b4-91cd-b45daf17c3eb", "Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.", ContextType.UserMessage);
    private static final String NoText = Dictionary.getInstance().translate("7707eed6-447e-4964-b579-b0b3b31bb03d", "Nie", ContextType.UserMessage);
    private static final String YesText = Dictionary.getInstance().translate("8624b59b-8602-409c-82fc-79ddd2d1ee04", "Tak", ContextType.UserMessage);
    private static final String DescriptionTitle =  Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);
    private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);

    private final String ValueDifferenceMessage = Dictionary.getInstance().translate("f7d227dc-6c1c-4345-9113-e39055de6de6", "Różnica", ContextType.UserMessage);

    /**
     * Set to true by the Yes button of a validator warning dialog and to false by its No button.
     */
    private boolean _allowWarring;
    private BudgetManager _budgetValidationService;
    /**
     * Found lazily in afterAction and passed to the document as its communication context; stays
     * null until a matching record exists.
     */
    private CommunicationExecution _communicationExecution;
    /**
     * Assigned in afterInitialization; every listener below dereferences it, so they rely on
     * initialization having run first.
     */
    private Wizard _control;
    private AmountDocument _document;
    /**
     * Ensures the end and save listeners are wrapped only once; a second wrap would read back this
     * class's own listeners as the originals and make them delegate to themselves.
     */
    private boolean _extensionInitialized;
    /**
     * Set when the user accepts the inventory information dialog so the re-run switch skips that
     * dialog; cleared once the guard reaches the full validation branch.
     */
    private boolean _hideValueStateInformationDialog;
    /**
     * Listeners the wizard had before wrapping; the wrappers below delegate to them and tolerate
     * null.
     */
    private OnEndClicked _originalEndListener;
    private OnSaveClicked _originalSaveListener;

    /**
     * No button of a validator warning dialog: records the refusal and returns true so the dialog
     * closes without re-running the switch.
     */
    private OnClickListener _onWarringNoClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            try
            {
                _allowWarring = false;
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    /**
     * Wraps the wizard's end action. When ending without the default service call on a new,
     * never-persisted document, it discards the document's GPS log entries, aborts GPS processing
     * and deletes the user time log. When ending without that call on an in-progress document, it
     * persists total time spent instead.
     */
    private final OnEndClicked _endClickedListener = new OnEndClicked()
    {

        @Override
        public void endClicked(boolean continueDefaultServiceCall) throws Exception
        {
            GpsSupport gpsSupport = _document.getGpsSupport();

            if ((continueDefaultServiceCall == false) &&
                (_document.isNew() &&
                 !_document.isPersisted()))
            {
                GeolocationLogRepository gpsLogRepository = new GeolocationLogRepository(null);
                gpsLogRepository.deleteCollection(EntityType.Document.getValue(), _document.getDocumentId());

                if (gpsSupport != null)
                {
                    gpsSupport.abortProcessing();
                }
                _document.deleteUserDocumentTimeLog();

            }
            else if ((!continueDefaultServiceCall) && _document.isInProgressDocument())
            {
                _document.persistTotalTimeSpent();
            }

            // The signature-control value doubles as an autosave switch: for example, with value 1
            // and continueDefaultServiceCall true, the original end listener is skipped; with
            // value 0, or when not continuing, it is called.
            int disableAutosave = _document.getUIShowSignatureControl();

            if (!continueDefaultServiceCall || disableAutosave == 0)
            {
                if (_originalEndListener != null)
                {
                    _originalEndListener.endClicked(continueDefaultServiceCall);
                }
            }
        }
    };

    /**
     * Wraps save: publishes the signature-control value as the DisableAutosave property string and
     * keeps the save button enabled after saving only when that value equals 1, then calls the
     * original save listener.
     */
    private OnSaveClicked _onSaveClicked = new OnSaveClicked()
    {
        @Override
        public void saveClicked() throws Exception
        {
            int disableAutosave = _document.getUIShowSignatureControl();
            _component.getComponentObjectMediator().setObjectProperty(Attribute.DisableAutosave.getValue(),
                    String.valueOf(disableAutosave));

            _control.setSaveButtonEnabledAfterSave(disableAutosave == 1);

            if (_originalSaveListener != null)
            {
                _originalSaveListener.saveClicked();
            }
        }
    };

    /**
     * Yes button of the inventory information dialog: sets the suppression flag and asks the
     * wizard to move next, so the guard runs again and falls through to the following checks.
     */
    private OnClickListener _yesDialogClickListener = new OnClickListener()
    {
        @Override
        public boolean onClick(View view) throws Exception
        {
            _hideValueStateInformationDialog = true;
            _control.nextClicked();

            return true;
        }
    };

    /**
     * Yes button of a validator warning dialog: runs the next-step guard again directly; the
     * guard's boolean result is not used here, and exceptions are routed to the exception handler.
     */
    private OnClickListener _onWarringYesClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            try
            {
                _allowWarring = true;
                _switchToNextClicked.clicked();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };
    /**
     * Next-step guard; returning false keeps the wizard on its current step. While a budget
     * verification is in progress, only that verification is continued, on any step. Otherwise the
     * document checks run only on the position step, and every other step passes.
     */
    private final OnSwitchClicked _switchToNextClicked = new OnSwitchClicked()
    {

        @Override
        public boolean clicked() throws Exception
        {
            boolean result = true;

            if (_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
            {
                result = _budgetValidationService.validateBudgets(null);
            }
            else if (_control.getCurrentStepIdentifier() == PositionStepIdentifier)
            {
                // Checks run in order and the first failing one shows its own dialog and blocks:
                // missing inventory assignment, then the value information dialog, then the value
                // inventory error dialog.
                if (_document.isValueInventoryAssignmentError())
                {
                    _component.showMessage(NoInventoryAssignmentMessage);
                    result = false;
                }
                else if (!_hideValueStateInformationDialog && _document.isValueInformationVerification() && !_document.isInventoryValueCorrect())
                {
                    showValueInventoryInformationDialog();
                    result = false;
                }
                else if (_document.hasValueInventoryError())
                {
                    MessageDialog dialog = ValueInventoryStateErrorDialog.createDialog(_control.getContext(), _document);
                    dialog.showDialog();

                    result = false;
                }
                else
                {
                    // Resetting here means the information dialog can appear again on a later
                    // switch after this one gets through.
                    _hideValueStateInformationDialog = false;

                    // Runs validator definitions first; the wizard's own step validation runs only
                    // if they pass.
                    result = executeValidation();

                    if (result)
                    {
                        result = _control.validateCurrentStep();
                    }

                    // Runs whatever the validation outcome, reapplying the behaviours of the
                    // linked detail element property.
                    blockLinkedDetailActivityCombo();

                    // On failure the header is refreshed; budgets are validated only after all
                    // other checks have passed and the document uses budgets.
                    if (!result)
                    {
                        _control.updateCurrentHeader();
                    }
                    else if (_document.usesBudgets())
                    {
                        result = validateBudgets();
                    }
                }

                // Reached after any of the branches above; if an earlier check already returned
                // false, the credit limit is not checked. When it is checked, the result depends
                // only on whether the service blocked the document.
                if (result && _document.ifCheckCreditLimit())
                {
                    DocumentCreditLimitService documentCreditLimit = new DocumentCreditLimitService();
                    documentCreditLimit.checkCreditLimit(_document, getComponent().getContext());
                    if (documentCreditLimit.isBlockDocumentDone())
                        result = false;
                    else
                        result = true;
                }
            }

            return result;
        }
    };

    /**
     * Looks up the document immediately; _document stays null when neither entity is present, and
     * later callbacks other than afterAction and afterInitialization do not check for that.
     */
    public AmountDocumentWizardExtension(IComponent component) throws LibraryException
    {
        super(component);

        findDocumentEntity();
    }

    /**
     * Only the SetEntitiesToPerist action is handled; the communication execution is looked up at
     * most until found and then handed to the document, if there is one.
     */
    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
        if (actionId == ActionType.SetEntitiesToPerist.getValue())
        {
            if (_communicationExecution == null)
            {
                findCommunicationExecutionEntity();
            }

            if (_communicationExecution != null)
            {
                if(_document != null)
                {
                    _document.setupCommunicationContext(_communicationExecution);
                }
            }
        }
    }

    /**
     * Wires the control each time it is called, but captures and replaces the end and save
     * listeners only on the first call.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        if (_component != null)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            _control = (Wizard) componentObjectMediator.getObject();

            _control.setOnSwitchToNextClicked(_switchToNextClicked);

            if (_document != null)
            {
                // A non-editable document opens the wizard in Review state and an editable one in
                // New state.
                boolean isEditableDocument = _document.isEditableDocument();

                Wizard.DialogState dialogState;

                if (!isEditableDocument)
                {
                    dialogState = Wizard.DialogState.Review;
                }
                else
                {
                    dialogState = Wizard.DialogState.New;
                }

                _control.setDialogState(dialogState);
            }

            if (!_extensionInitialized)
            {
                _originalEndListener = _control.getOnEndClicked();
                _originalSaveListener = _control.getOnSaveClicked();

                _control.setOnEndClicked(_endClickedListener);
                _control.setOnSaveClicked(_onSaveClicked);

                _extensionInitialized = true;
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    /**
     * Returns null for every action, leaving the component data unchanged by this extension.
     */
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypes) throws Exception
    {
    }

    /**
     * Re-evaluates the behaviours attached to the LinkedDetailEntityElementId property so the
     * linked detail combo reflects the current document state.
     */
    public void blockLinkedDetailActivityCombo() throws Exception
    {
        _document.onPropertyBehaviorChange(_document.getBehaviors("LinkedDetailEntityElementId"));
    }

    /**
     * Returns false for every action type, so replacedDoAction below is never chosen in place of
     * the default action.
     */
    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    /**
     * Builds the inventory information message: overflow text with the inventory type name, the
     * document value, the difference and a bold continue question, one per line, with both amounts
     * formatted as currency ("C").
     */
    private SpannableStringBuilder buildInventoryStateInformationMessage() throws Exception
    {
        InventoryType valueInventoryType = _document.getValueInventoryType();
        BigDecimal valueInventoryState = _document.getValueInventoryState();
        BigDecimal documentValue = _document.getDocumentValue();

        // Inventory state minus document value. For example, a state of 1000 and a document value
        // of 1200 give -200, shown as a negative currency amount.
        BigDecimal differenceValue = valueInventoryState.subtract(documentValue);

        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();

        messageBuilder.append(DocumentOverflowsErrorMessage);
        messageBuilder.append(" ");
        messageBuilder.append(valueInventoryType.getName());
        messageBuilder.append("\n");

        messageBuilder.append(DocumentValueMessage);
        messageBuilder.append(": ");

        String documentStringValue = ValueFormatter.getStringValue(documentValue, "C");
        messageBuilder.append(documentStringValue);
        messageBuilder.append("\n");

        messageBuilder.append(ValueDifferenceMessage);
        messageBuilder.append(": ");

        String differenceStringValue = ValueFormatter.getStringValue(differenceValue, "C");
        messageBuilder.append(differenceStringValue);
        messageBuilder.append("\n");

        SpannableString question = SpannableString.valueOf(ContinueQuestionMessage);
        SpannableTextUtils.setupTextStyle(question, Typeface.BOLD);

        messageBuilder.append(question);

        return messageBuilder;
    }

    /**
     * Funkcja sprawdza statusy dokumentu rozrachunku promocyjnego
     */
    private boolean checkValidationStatus(ValidatorDefinition definition) throws Exception
    {
        boolean result = true;

        ConsumerPromotionSettlement settlement = _document.getConsumerPromotionSettlement();

        if(settlement != null)
        {
            Integer documentOperationType = settlement.checkDocumentStatus(_document.getStatusId(), false);
            ConsumerPromotionDocumentLinkDefinition linkDefinition = settlement.getLinkDefinition();

            if(linkDefinition != null)
            {
                Integer verificationMomentId = linkDefinition.getDocumentVerificationMomentId();

                if(verificationMomentId == 0)
                    verificationMomentId = 2;

                result = (((documentOperationType != null && documentOperationType.equals(DocumentOperationType.ExecuteAction)) && verificationMomentId == 2)
                        || verificationMomentId == 1);
            }
        }

        return result;
    }

    /**
     * Skips definitions whose status check fails, advancing the manager's counter for each skipped
     * one. When none remain, the counter is reset and validation passes. Otherwise the first
     * remaining definition is validated: no message passes, an Error shows an information box and
     * blocks, a Warning shows a yes/no dialog and blocks, and any other type passes.
     */
    private boolean executeValidation() throws Exception
    {
        boolean result;
        boolean continueValidation = true;
        DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
        ValidatorDefinition nextDefinition = documentValidationManager.getNextDefinition();

        while (nextDefinition != null && !checkValidationStatus(nextDefinition))
        {
            documentValidationManager.addCounter();
            nextDefinition = documentValidationManager.getNextDefinition();
        }

        if (nextDefinition == null)
        {
            continueValidation = true;
            documentValidationManager.resetCounter();
        }
        else
        {
            documentValidationManager.validateDefinition(nextDefinition);

            if (nextDefinition.getMessage() != null)
            {
                continueValidation = false;
                if (nextDefinition.getType() == ValidationType.Error)
                {
                    showMessage(nextDefinition.getMessage());
                }
                else if (nextDefinition.getType() == ValidationType.Warning)
                {
                    continueValidation = false;
                    showDialog(_control.getContext(), nextDefinition.getFilterName(), nextDefinition.getMessage(), _onWarringYesClicked, _onWarringNoClicked);
                }
                else
                {
                    continueValidation = true;
                }
            }
            else
            {
                continueValidation = true;
            }
        }
        result = continueValidation;

        return result;
    }

    /**
     * Takes the first communication execution record from the container's static component data;
     * the result may be null.
     */
    private void findCommunicationExecutionEntity() throws LibraryException
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        _communicationExecution = (CommunicationExecution) staticComponentData.getFirstElement(CommunicationExecutionEntity);
    }

    /**
     * Prefers an amount-document record and falls back to a generic document record cast to
     * AmountDocument; whichever is found is flagged as being inside a wizard.
     */
    private void findDocumentEntity() throws LibraryException
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        _document = (AmountDocument) staticComponentData.getFirstElement(AmountDocumentEntity);

        if (_document == null)
        {
            _document = (AmountDocument) staticComponentData.getFirstElement(DocumentEntity);
        }

        if (_document != null)
        {
            _document.setIsInsideWizard(true);
        }
    }

    /**
     * Gives the document's GPS support the component context, runs a processor over it and, when
     * the context is a TouchActivity, registers the processor with that activity.
     */
    private void processGpsSupport() throws Exception
    {
        if( _document != null)
        {
            GpsSupport gpsSupport = _document.getGpsSupport();

            if (gpsSupport != null)
            {
                Context context =_component.getContext();
                gpsSupport.setContext(context);
                GpsSupportProcessor gpsSupportProcessor = new GpsSupportProcessor(gpsSupport);

                gpsSupportProcessor.process();

                if (context instanceof TouchActivity)
                {
                    TouchActivity touchActivity = (TouchActivity) context;
                    touchActivity.addGpsSupport(gpsSupportProcessor);
                }
            }
        }
    }

    /**
     * Yes/No variant of the dialog below, using the translated Yes and No labels.
     */
    private void showDialog(Context context, String title, String message, OnClickListener actionOnClickListener, OnClickListener cancelOnClickListener) throws Exception
    {
        showDialog(context, title, message, actionOnClickListener, cancelOnClickListener, YesText, NoText);
    }

    /**
     * Shows a warning-icon dialog with a blue action button and a grey cancel button, each bound
     * to the given listener.
     */
    private void showDialog(Context context, String title, String message, OnClickListener actionOnClickListener, OnClickListener cancelOnClickListener,
            String actionText, String cancelText) throws Exception
    {

        MessageDialog dialog = new MessageDialog();

        dialog.createDialog(context, title, message, Integer.valueOf(R.drawable.warning));
        dialog.setActionButtonText(actionText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(actionOnClickListener);
        dialog.setCancelButtonText(cancelText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.setCancelButtonListener(cancelOnClickListener);
        dialog.showDialog();
    }

    /**
     * Shows an information box with a single OK button and no listener, used for blocking
     * validator errors.
     */
    private void showMessage(String message) throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(_control.getContext(), DescriptionTitle, message);
        dialog.setCancelButtonText(OkText);
        dialog.showDialog();
    }

    /**
     * Same layout as the warning dialog, but only the Yes button gets a listener; No has none
     * attached here.
     */
    private void showValueInventoryInformationDialog() throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        SpannableStringBuilder message = buildInventoryStateInformationMessage();

        dialog.createDialog(_control.getContext(), InventorStateIncorrectTitle, message, Integer.valueOf(R.drawable.warning));
        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(_yesDialogClickListener);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.showDialog();
    }

    /**
     * Lazily takes the budget manager from the document and binds it to the wizard. Starts a
     * verification if none is running, then validates if one is now in progress, and returns the
     * manager's overall result. Later switches during that verification go through the guard's
     * first branch.
     */
    private boolean validateBudgets() throws Exception
    {
        if (_budgetValidationService == null)
        {
            _budgetValidationService = _document.getBudgetManager();
            _budgetValidationService.setWizard(_control);
        }

        if (!_budgetValidationService.isProccessingVerification())
        {
            _budgetValidationService.initializeValidation();
        }

        if (_budgetValidationService.isProccessingVerification())
        {
            _budgetValidationService.validateBudgets(null);
        }

        return _budgetValidationService.isValidationOk();
    }
}
