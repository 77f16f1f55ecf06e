/*
 * Runs the step navigation of a wizard that edits an availability check document. The constructor
 * finds the document in the container's static data. afterInitialization then swaps the wizard's
 * next, back, end and save listeners for its own, keeping the original end and save listeners so
 * they can still be called. Each step is checked before moving on: inventory, product scope,
 * budgets and the budget type dialog on the pre-header step; selected lines, validators, scope
 * rules, document multiplicity and unit divisibility on the lines step; marking stocked positions
 * on the details step. The document, the wizard and a few one-shot flags are shared by the
 * listeners, and afterInitialization must run first because every listener uses the wizard it
 * stores.
 */
package mobile.touch.component.availabilitydocument;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.ValidationType;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.OnSingleSwitchClicked;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.Wizard;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.R;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ProductScopeCompliant;
import mobile.touch.component.basicdocument.UnitDivisibilityChecker;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.document.InventoryStateUpdateOperationRange;
import mobile.touch.domain.entity.document.OnChooseBudgetType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;
import mobile.touch.service.AvailabilityDocumentProductListWithMultiplicationService;
import mobile.touch.service.BudgetManager;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.repository.ContainerRepository;
import neon.core.repository.component.ComponentActionCommandRepository;

/**
 * Wizard extension that checks step changes; the numeric step and component identifiers below are
 * compared with the wizard's current step or used to look up sibling components in the same
 * container.
 */
public class AvailabilityDocumentWizardExtension extends BaseComponentCustomExtension
{
    /**
     * Column names handed to the product list services so that they read and write quantity, unit
     * and inventory values in the product list data source.
     */
    protected static final String InventoryQuantityDataSourceName = "InventoryQuantity";
    /**
     * Column whose value decides in markAllPositionWithInventory whether a row counts as having
     * stock.
     */
    private static final String InventoryQuantityInPseudoUnitDataSourceName = "InventoryQuantityInPseudoUnit";
    protected static final String QuantityDataSourceName = "Quantity";
    protected static final String UnitDataSourceName = "Unit";
    /**
     * Shown as a short toast when the lines step is left while the document has no selected line.
     */
    protected static final String NoOrderedLinesText = Dictionary.getInstance().translate("d8e6ce74-9a61-41c5-9ec2-1f7f9cb17071", "Nie można przejść dalej bez zbadania przynajmniej jednego produktu.", ContextType.UserMessage);

    /**
     * Lines, pre-header and details step identifiers; switchToNextClicked, isReplaceAction and
     * validateBudgetsForStep branch on these.
     */
    protected static final int LinesStepIdentifier = 28746;
    protected static final int PreHeaderStepIdentifier = 28745;
    protected static final int DetailsStepIdentifier = 28747;
    /**
     * Passed with the products card component id to ComponentActionCommandRepository to get the
     * command that opens the summarizing dialog.
     */
    private static final int OpenSummarizingDialogCommandIdentifier = 1066;
    private static final int ProductsCardComponentIdentifier = 28746;
    /**
     * Boolean column; rows where it is true are skipped when marking positions with inventory.
     */
    private static final String AvailabilityColumn = "Availability";
    /**
     * Fallback entity for findDocumentEntity when no AvailabilityCheckDocument element exists in
     * the static data.
     */
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    /**
     * Container identifier of the product list component, used by getProductList and
     * getProductListExtension.
     */
    private static final int DocumentProductListIdentifier = 4826;

    private static final Entity AvailabilityDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
    /**
     * Shown when the document reports that no further document may be added, which stops the lines
     * step.
     */
    private static final String MultiplicityCheckError = Dictionary.getInstance().translate("30f4d758-43f6-4d85-b4cb-ee9817eb8a00", "Nie można dodać kolejnego dokumentu na ten sam katalog w ramach jednej komunikacji.", ContextType.UserMessage);
    /**
     * Shown when the document cannot load its inventory or value inventory on the pre-header step.
     */
    private static final String NoInventoryAssignmentMessage = Dictionary.getInstance().translate("7ca5b813-316a-4b43-aab8-b3fb61b67440",
            "Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.", ContextType.UserMessage);
    private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);
    private static final String DescriptionTitle = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);
    private static final String NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);
    private static final String YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);

    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();

    /**
     * Wraps the original end listener. For a non-modal end, a new document that was never
     * persisted has its scopes, geolocation log, GPS processing and time log removed, an
     * in-progress document has its total time saved, and temporary scope lines are cleared either
     * way. The original listener then runs unless the end is modal and the signature control value
     * is non-zero.
     */
    private final OnEndClicked _endClickedListener = new OnEndClicked()
    {
        @Override
        public void endClicked(boolean isModalResult) throws Exception
        {
            // GPS support is read before cleanup so that processing can be aborted for a discarded
            // document.
            GpsSupport gpsSupport = _document.getGpsSupport();

            if (!isModalResult)
            {
                // A new document that was never saved leaves no record, so the data tied to its id
                // is removed here.
                if (_document.isNew() && !_document.isPersisted())
                {
                    _document.clearScopes();
                    GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
                    // Geolocation entries are keyed by the Document entity type value and the
                    // document id.
                    geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), _document.getDocumentId());

                    if (gpsSupport != null)
                    {
                        gpsSupport.abortProcessing();
                    }

                    _document.deleteUserDocumentTimeLog();
                }
                else if (_document.isInProgressDocument())
                {
                    _document.persistTotalTimeSpent();
                }

                _document.clearTempScopeLines();
            }

            // The same value is published as DisableAutosave by the save listener, so the end and
            // save paths agree on it.
            int disableAutosave = _document.getUIShowSignatureControl();

            // Example: a modal end with the value 1 skips the original listener; a modal end with
            // 0, or any non-modal end, calls it.
            if (!isModalResult || disableAutosave == 0)
            {
                if (_originalEndListener != null)
                {
                    _originalEndListener.endClicked(isModalResult);
                }
            }
        }
    };

    /**
     * Back listener. Going back is never blocked, since every branch returns true. Only when
     * leaving the lines step does it first prepare the document for the header step.
     */
    private final OnSwitchClicked _switchToBackClicked = new OnSwitchClicked()
    {
        @Override
        public boolean clicked() throws Exception
        {
            if (_control.getCurrentStepIdentifier() == LinesStepIdentifier)
            {
                if (_document.isNew())
                {
                    // Lets the budget type dialog show again on the next pass through the
                    // pre-header step; _onChooseBudgetType sets this back to false once budgets
                    // pass.
                    _document._canShowBudgetTypeDialog = true;
                }

                // Detaches the quick unit combo from the selected line before the lines step is
                // left.
                clearQuickUnitChangeCombo();

                _document.setUiMovedToHeader(true);

                List<DocumentPartySummary> documentPartySummaryList = _document.getDocumentPartySummaryList();

                if (documentPartySummaryList != null)
                {
                    for (DocumentPartySummary documentParty : documentPartySummaryList)
                    {
                        // Re-applies each party summary's PartyRoleId behaviors after the document
                        // is marked as moved to the header.
                        documentParty.onPropertyBehaviorChange(documentParty.getBehaviors("PartyRoleId"));
                    }
                }

                return true;
            }
            else
            {
                return true;
            }
        }
    };

    /**
     * Set once by findDocumentEntity in the constructor; afterAction and the dialog-state block of
     * afterInitialization skip document work when it is null.
     */
    private AvailabilityCheckDocument _document;
    /**
     * Set in afterInitialization from the component mediator; every listener and step check reads
     * it, so they need that call to have run.
     */
    private Wizard _control;
    /**
     * Listeners the wizard had before this extension replaced them; the wrapping end and save
     * listeners forward to them when they are non-null.
     */
    private OnEndClicked _originalEndListener;
    private OnSaveClicked _originalSaveListener;
    /**
     * Written by loadBudgetData: true once a non-empty budget list exists or budget data has been
     * loaded.
     */
    private boolean _didLoadedBudgets;
    /**
     * Found lazily on the first SetEntitiesToPerist action and reused after that.
     */
    private CommunicationExecution _communicationExecution;
    /**
     * Taken from the document the first time validateBudgets runs. Its verification state picks
     * the path of the next listener, and isReplaceAction hands it the product list.
     */
    private BudgetManager _budgetValidationService;
    private AvailabilityDocumentProductListService _availabilityDocumentProductListService;
    /**
     * Set by the Yes button of the warning dialog so that the next validateLines call accepts
     * warnings; validateLines clears it on every call, so consent covers a single pass.
     */
    private boolean _allowWarring;
    /**
     * Stops a repeated afterInitialization from wrapping the listeners a second time, which would
     * store this extension's own listeners as the originals.
     */
    private boolean _endListenerInitialized;
    /**
     * Set when the summarizing dialog command is looked up. isReplaceAction reads and clears it on
     * the lines step; switchToNextClicked clears it at the start of each pass.
     */
    private boolean _wasOpenedSummarizingDialog;
    private UnitDivisibilityChecker _unitChecker;

    /**
     * Callback given to the document before the budget type dialog runs. After a choice on the
     * pre-header step, budgets are validated again, and when they pass the dialog is turned off
     * and the wizard is moved on with nextClicked(false).
     */
    private OnChooseBudgetType _onChooseBudgetType = new OnChooseBudgetType()
    {
        @Override
        public void afterChoose() throws Exception
        {
            Step currentStep = _control.getCurrentStep();
            if (currentStep.identifierEquals(PreHeaderStepIdentifier))
            {
                boolean validateBudgets = validateBudgetsForStep();

                if (validateBudgets)
                {
                    // Turning the dialog off first stops the next pass through the pre-header step
                    // from opening it again.
                    _document._canShowBudgetTypeDialog = false;
                    _control.nextClicked(false);
                }
            }
        }

        @Override
        public void afterCloseDialog() throws Exception
        {

        }
    };

    /**
     * No on the warning dialog: focuses the product list, filters it by the validator definition
     * that manageer returns next so the lines behind the warning are shown, and drops any consent
     * to warnings.
     */
    private OnClickListener _onWarringNoClicked = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            try
            {
                MultiRowList productList = getProductList();
                productList.requestFocus();

                DocumentValidationManager validationManager = _document.getDocumentValidationManager();
                ValidatorDefinition definition = validationManager.getNextDefinition();

                validationManager.filterList(productList, definition);
                _allowWarring = false;
            }
            catch(Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };

    /**
     * Yes on the warning dialog: records consent, then starts the next listener again so that the
     * lines step is checked once more with warnings accepted. Exceptions are passed to
     * ExceptionHandler, and the click always returns true.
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
            catch(Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };

    /**
     * Wraps the original save listener. Before forwarding, it publishes the signature control
     * value to the component mediator as DisableAutosave and re-enables the save button after
     * saving only when that value is 1.
     */
    private OnSaveClicked _onSaveClicked = new OnSaveClicked()
    {
        @Override
        public void saveClicked() throws Exception
        {
            int disableAutosave = _document.getUIShowSignatureControl();

            // Przekazuje informację o tym, czy zapisać dokument z akcji.
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            mediator.setObjectProperty(Attribute.DisableAutosave.getValue(), String.valueOf(disableAutosave));
            _control.setSaveButtonEnabledAfterSave(disableAutosave == 1);

            if (_originalSaveListener != null)
            {
                _originalSaveListener.saveClicked();
            }
        }
    };

    /**
     * Next listener. While the budget manager is partway through a verification, budgets are
     * checked first. On success, the validation manager position is set to 1000 and the step
     * checks run with budgetValidated true, so budgets are not checked twice. Otherwise the full
     * checks run and budgets are checked at the end.
     */
    private final OnSwitchClicked _switchToNextClicked = new OnSingleSwitchClicked()
    {
        @Override
        public boolean singleClicked() throws Exception
        {
            boolean validateOk;

            if (_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
            {
                validateOk = validateBudgetsForStep();

                if (validateOk)
                {
                    _document.getDocumentValidationManager().setPosition(1000);
                    validateOk = switchToNextClicked(true, true);
                }
            }
            else
            {
                validateOk = switchToNextClicked(true, false);
            }

            return validateOk;
        }
    };

    /**
     * The document must be found before any callback runs, since every listener reads it.
     */
    public AvailabilityDocumentWizardExtension(IComponent component) throws LibraryException
    {
        super(component);

        findDocumentEntity();
    }

    /**
     * On SetEntitiesToPerist, binds the document to the communication's current step. The
     * communication id and communication are copied only when the document has none, so values
     * already set are kept. Without a communication execution or a document, nothing happens.
     */
    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {
        if (actionTypeId == ActionType.SetEntitiesToPerist.getValue())
        {
            if (_communicationExecution == null)
            {
                findCommunicationExecutionEntity();
            }

            if (_communicationExecution != null && _document != null)
            {
                CommunicationStep communicationStep = _communicationExecution.getCurrentStep();
                _document.setCurrentStep(communicationStep);

                if(_document.getCommunicationId() == null)
                {
                    _document.setCommunicationId(_communicationExecution.getCommunicationId());
                }
                if(_document.getCommunication() == null)
                {
                    _document.setCommunication(_communicationExecution.getCommunication());
                }
            }
        }
    }

    /**
     * Takes the wizard from the mediator and installs the next and back listeners on every call.
     * Non-editable documents open in Review state, others in New. The end and save listeners are
     * wrapped once, and the business command check result is stored on the document at that time.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        if (_component != null)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            _control = (Wizard) componentObjectMediator.getObject();

            _control.setOnSwitchToNextClicked(_switchToNextClicked);
            _control.setOnSwitchToBackClicked(_switchToBackClicked);

            if (_document != null)
            {
                boolean isEditable = _document.isEditableDocument();
                Wizard.DialogState dialogState;

                if (!isEditable)
                {
                    dialogState = Wizard.DialogState.Review;
                }
                else
                {
                    dialogState = Wizard.DialogState.New;
                }

                _control.setDialogState(dialogState);
            }

            if (!_endListenerInitialized)
            {
                // The originals must be read before the replacements are set, or the wrappers
                // would forward to themselves.
                _originalEndListener = _control.getOnEndClicked();
                _originalSaveListener = _control.getOnSaveClicked();

                _control.setOnEndClicked(_endClickedListener);
                _control.setOnSaveClicked(_onSaveClicked);

                boolean hasContainerCommandBusinessDefinition = hasComponentCommandBusinessDefinition();
                _document.setProductScopeSummaryHasBusinessCommand(hasContainerCommandBusinessDefinition);

                _endListenerInitialized = true;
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

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action actionTypeId)
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
    {

    }

    /**
     * Only NextStep is considered; every other action type returns false. NextStep is replaced on
     * every step except the pre-header one. On the lines step it is not replaced when the
     * summarizing dialog has just been opened, and the flag is cleared so that only one NextStep
     * is let through.
     */
    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        boolean isReplaceAction = false;

        switch (ActionType.getType(actionTypeId))
        {
            case NextStep:
                {
                    Step currentStep = _control.getCurrentStep();
                    isReplaceAction = !currentStep.identifierEquals(PreHeaderStepIdentifier);

                    if (currentStep.identifierEquals(LinesStepIdentifier) && _wasOpenedSummarizingDialog)
                    {
                        isReplaceAction = false;
                        _wasOpenedSummarizingDialog = false;
                    }

                    // This method declares no checked exceptions, so errors while wiring the
                    // budget filter are handled here.
                    try
                    {
                        if (currentStep.identifierEquals(LinesStepIdentifier))
                        {
                            if (_document.usesBudgets())
                            {
                                MultiRowList productList = getProductList();

                                if (productList != null && _budgetValidationService != null)
                                {
                                    // On the lines step of a budget document, the budget manager
                                    // gets the product list and adds its filter column, and the
                                    // list refreshes its filters.
                                    _budgetValidationService.setProductList(productList);
                                    _budgetValidationService.addFilterColumn();
                                    productList.updateAvailableFilters();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
                break;
        }

        return isReplaceAction;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    protected void clearQuickUnitChangeCombo() throws Exception
    {
        AvailabilityDocumentProductListService availabilityDocumentProductListService = getAvailabilityDocumentProductListService();

        if (availabilityDocumentProductListService != null)
        {
            availabilityDocumentProductListService.disconnectQuickUnitChangeComboWithSelectedLine();
        }
    }

    /**
     * Resolves the service once and caches it. The service owned by the product list extension is
     * preferred, so both share one instance. Only when that gives none is a new service built: the
     * multiplication variant when the document definition allows product multiplication, otherwise
     * the plain one.
     */
    protected AvailabilityDocumentProductListService getAvailabilityDocumentProductListService() throws Exception
    {
        if (_availabilityDocumentProductListService == null)
        {
            MultiRowList productList = getProductList();
            DocumentDefinition documentDefinition = _document.getDocumentDefinition();
            boolean isCaseProductListService = documentDefinition.allowProductMultiplication();

            IComponentCustomExtension customExtension = getProductListExtension();

            if (customExtension != null)
            {
                // The product list's extension is cast to AvailabilityDocumentProductListExtension
                // to reach its service.
                _availabilityDocumentProductListService = ((AvailabilityDocumentProductListExtension)customExtension)
                        .getAvailabilityDocumentProductListService();
            }

            if (_availabilityDocumentProductListService == null)
            {
                if (isCaseProductListService)
                {
                    _availabilityDocumentProductListService = new AvailabilityDocumentProductListWithMultiplicationService(
                            _component,
                            productList,
                            _document,
                            QuantityDataSourceName,
                            UnitDataSourceName,
                            productList.getGroupingLevelMapping(),
                            productList.getGroupingParentMapping(),
                            null,
                            documentDefinition.getDocumentDetailLevel(),
                            InventoryQuantityDataSourceName,
                            false,
                            null);
                }
                else
                {
                    _availabilityDocumentProductListService = new AvailabilityDocumentProductListService(
                            _component,
                            productList,
                            _document,
                            QuantityDataSourceName,
                            UnitDataSourceName,
                            InventoryQuantityDataSourceName);
                }
            }
        }

        return _availabilityDocumentProductListService;
    }

    /**
     * Returns null when this component or the product list component in the container is missing.
     */
    protected MultiRowList getProductList() throws Exception
    {
        MultiRowList productList = null;

        if (_component != null)
        {
            IComponent component = _component.getContainer().getOriginalComponent((DocumentProductListIdentifier));

            if (component != null)
            {
                ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
                productList = (MultiRowList) componentObjectMediator.getObject();
            }
        }

        return productList;
    }

    /**
     * Same lookup as getProductList, but returns the product list component's custom extension.
     */
    protected IComponentCustomExtension getProductListExtension()
    {
        IComponentCustomExtension customExtension = null;

        if (_component != null)
        {
            IComponent component = _component.getContainer().getOriginalComponent((DocumentProductListIdentifier));

            if (component != null)
            {
                customExtension = component.getComponentCustomExtension();
            }
        }

        return customExtension;
    }

    /**
     * Walks every row from fullIterator and passes rows that have stock to the product list
     * service. Rows already marked available are skipped. allowNagative false means only positive
     * inventory counts, true means any non-zero value counts. Example: inventory -2 is skipped
     * when allowNagative is false and handled when it is true; 0 is never handled.
     */
    protected void markAllPositionWithInventory(boolean allowNagative) throws Exception
    {
        AvailabilityDocumentProductListService availabilityDocumentProductListService = getAvailabilityDocumentProductListService();

        if (availabilityDocumentProductListService != null)
        {
            MultiRowList productList = getProductList();
            IDataSource productDataSource = productList.getDataSource();
            DocumentDefinition documentDefinition = _document.getDocumentDefinition();
            boolean productInstanceLevel = documentDefinition.isUsingProductInstance();
            boolean isCaseProductListService = documentDefinition.allowProductMultiplication();
            boolean onlyWithInventoryState = !allowNagative;

            DataRowCollection productCollection = productDataSource.getDataRowCollection();

            if (productCollection != null)
            {
                Iterator<DataRow> productListIterator = productCollection.fullIterator();

                Integer productCatalogEntryId;
                Integer batchId;
                String serialNumber;
                Integer productInstanceId;
                Integer inventoryEntryId;
                Integer availabilityCheckDocumentLineId;
                Integer levelId;
                DataRow row;

                // Column indexes are looked up once before the loop and reused for every row.
                int productCatalogEntryIdIndex = productCollection.getColumnIndex("ProductCatalogEntryId");

                int levelIdIndex = productCollection.getColumnIndex("LevelId");
                int availabilityCheckDocumentLineIdIndex = productCollection.getColumnIndex("AvailabilityCheckDocumentLineId");

                int batchIdIndex = productCollection.getColumnIndex("BatchId");
                int serialNumberIndex = productCollection.getColumnIndex("SerialNumber");
                int productInstanceIdIndex = productCollection.getColumnIndex("ProductInstanceId");
                int inventoryEntryIdIndex = productCollection.getColumnIndex("InventoryEntryId");
                int availabilityColumnIndex = productCollection.getColumnIndex(AvailabilityColumn);
                int inventoryQuantityInPseudoUnitColumnIndex = productCollection.getColumnIndex(InventoryQuantityInPseudoUnitDataSourceName);

                while (productListIterator.hasNext())
                {
                    row = productListIterator.next();

                    Boolean availability = row.getValueAsBoolean(availabilityColumnIndex);
                    if (availability != null && availability)
                    {
                        continue;
                    }

                    BigDecimal inventoryState = row.getValueAsReal(inventoryQuantityInPseudoUnitColumnIndex);
                    // Rows with no inventory value are never handled.
                    if (inventoryState != null)
                    {
                        boolean willBeProcessed;

                        if (onlyWithInventoryState)
                        {
                            // compareTo returns 1 only when the value is greater than zero.
                            willBeProcessed = inventoryState.compareTo(BigDecimal.ZERO) == 1;
                        }
                        else
                        {
                            willBeProcessed = inventoryState.compareTo(BigDecimal.ZERO) != 0;
                        }

                        if (willBeProcessed)
                        {
                            // With multiplication and no product instance level, only rows with a
                            // LevelId above zero are handled, and the call goes to the
                            // multiplication service together with batch and line ids.
                            if (isCaseProductListService && !productInstanceLevel)
                            {
                                levelId = row.getValueAsInt(levelIdIndex);

                                if (levelId != null && levelId > 0)
                                {
                                    productCatalogEntryId = row.getValueAsInt(productCatalogEntryIdIndex);
                                    batchId = row.getValueAsInt(batchIdIndex);
                                    serialNumber = row.getValueAsString(serialNumberIndex);
                                    productInstanceId = row.getValueAsInt(productInstanceIdIndex);
                                    availabilityCheckDocumentLineId = row.getValueAsInt(availabilityCheckDocumentLineIdIndex);
                                    inventoryEntryId = row.getValueAsInt(inventoryEntryIdIndex);

                                    ((AvailabilityDocumentProductListWithMultiplicationService) availabilityDocumentProductListService)
                                            .handleProduct(row, productCatalogEntryId, batchId, serialNumber, productInstanceId,
                                                    availabilityCheckDocumentLineId, inventoryEntryId, onlyWithInventoryState);
                                }
                            }
                            else
                            {
                                // Otherwise every row that qualifies goes to the plain
                                // handleProduct with its catalog entry, serial number, instance
                                // and inventory entry.
                                productCatalogEntryId = row.getValueAsInt(productCatalogEntryIdIndex);
                                serialNumber = row.getValueAsString(serialNumberIndex);
                                productInstanceId = row.getValueAsInt(productInstanceIdIndex);
                                inventoryEntryId = row.getValueAsInt(inventoryEntryIdIndex);

                                availabilityDocumentProductListService.handleProduct(
                                        productCatalogEntryId, serialNumber, productInstanceId,
                                        inventoryEntryId,  row, onlyWithInventoryState);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-applies the behaviors of LinkedDetailEntityElementId once the header step has passed
     * validation.
     */
    private void blockLinkedDetailActivityCombo() throws Exception
    {
        _document.onPropertyBehaviorChange(_document.getBehaviors("LinkedDetailEntityElementId"));
    }

    /**
     * Reports NextStep as done on this component; the pre-header path uses it to bring up the
     * budget type choice after it has set the OnChooseBudgetType callback.
     */
    private void executeCommandToShowDialog() throws Exception
    {
        List<Integer> actionTypeIds = new ArrayList<Integer>();
        actionTypeIds.add(ObservableActionType.NextStep.getValue());

        getComponent().onActionsDone(actionTypeIds);
    }

    /**
     * Takes the first CommunicationExecution element from the container's static data; it stays
     * null when there is none.
     */
    private void findCommunicationExecutionEntity() throws LibraryException
    {
        EntityData staticEntityData = _component.getContainer().getContainerComponent().getStaticComponentData();

        _communicationExecution = (CommunicationExecution) staticEntityData.getFirstElement(CommunicationExecutionEntity);
    }

    /**
     * Looks for an AvailabilityCheckDocument element first and falls back to a Document element,
     * casting either one; a document that is found is marked as being inside a wizard.
     */
    private void findDocumentEntity() throws LibraryException
    {
        EntityData staticEntityData = _component.getContainer().getContainerComponent().getStaticComponentData();

        _document = (AvailabilityCheckDocument) staticEntityData.getFirstElement(AvailabilityDocumentEntity);

        if (_document == null)
        {
            _document = (AvailabilityCheckDocument) staticEntityData.getFirstElement(DocumentEntity);
        }

        if (_document != null)
        {
            _document.setIsInsideWizard(true);
        }
    }

    /**
     * Besides returning the command id, sets the flag that lets isReplaceAction pass the next
     * NextStep on the lines step through unreplaced.
     */
    private int getCommandActionIdForOpenSummaraizingDialog(int productCardComponent) throws Exception
    {
        ComponentActionCommandRepository repository = new ComponentActionCommandRepository();
        int componentActionCommandId = repository.getComponentActionCommandId(OpenSummarizingDialogCommandIdentifier,
                productCardComponent, ObservableActionType.TechnicalAction.getValue());

        _wasOpenedSummarizingDialog = true;
        return componentActionCommandId;
    }

    /**
     * Built lazily with the product list and document the first time the lines step runs its unit
     * checks.
     */
    private UnitDivisibilityChecker getUnitChecker() throws Exception
    {
        if (_unitChecker == null)
        {
            _unitChecker = new UnitDivisibilityChecker(getProductList(), _document);
        }
        return _unitChecker;
    }

    /**
     * Reads DocumentDefinitionId from the component's static data and asks ContainerRepository
     * whether a business command is defined for that definition.
     */
    private boolean hasComponentCommandBusinessDefinition() throws Exception
    {
        Entity docDefEntity = EntityType.DocumentDefinition.getEntity();
        EntityField docDefEntityField = new EntityField(docDefEntity, "DocumentDefinitionId");
        Integer documentDefinitionId = (Integer)_component.getStaticComponentData().getValue(docDefEntityField);
        ContainerRepository containerRepository = new ContainerRepository(null);
        boolean hasDefinition = containerRepository.findCommandForContainerBussinessDefinition(
                125, -103, 109, "DocumentDefinitionId", documentDefinitionId, 918);

        return hasDefinition;
    }

    /**
     * For budget documents, loads budget type and budget data only while the budget list is empty,
     * so repeated pre-header passes do not load it again.
     */
    private void loadBudgetData() throws Exception
    {
        if (_document != null)
        {
            if (_document.usesBudgets())
            {
            List<Budget> budgets = _document.getBudgetsList();
            _didLoadedBudgets = !budgets.isEmpty();
            if (!_didLoadedBudgets)
            {
                _document.loadBudgetTypeData();
                _document.loadBudgetData();
                _didLoadedBudgets = true;
            }
        }
    }
    }

    private void processGpsSupport() throws Exception
    {
        if (_document != null)
        {
            GpsSupport gpsSupport = _document.getGpsSupport();

            if (gpsSupport != null)
            {
                Context context = _component.getContext();

                gpsSupport.setContext(context);

                GpsSupportProcessor gpsSupportProcessor = new GpsSupportProcessor(gpsSupport);
                gpsSupportProcessor.process();

                if (context instanceof TouchActivity)
                {
                    TouchActivity touchActivity = (TouchActivity)context;
                    touchActivity.addGpsSupport(gpsSupportProcessor);
                }
            }
        }
    }

    /**
     * Yes/No warning dialog with the warning icon; Yes is blue and No is grey, and each button
     * runs its given listener.
     */
    private void showDialog(Context context, String headerText, String descriptionText,
                            OnClickListener yesClickListener, OnClickListener noClickListener) throws Exception
    {
        MessageDialog dialog = new MessageDialog();

        dialog.createDialog(context, headerText, descriptionText, R.drawable.warning);

        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(yesClickListener);

        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.setCancelButtonListener(noClickListener);
        dialog.showDialog();
    }

    /**
     * Information dialog whose only button is a cancel button labelled OK.
     */
    private void showMessage(String text) throws Exception
    {
        MessageDialog dialog = new MessageDialog();

        dialog.createDialog(_control.getContext(), DescriptionTitle, text);

        dialog.setCancelButtonText(OkText);
        dialog.showDialog();
    }

    /**
     * Decides whether the current step may be left, and the checks depend on the step. allowNext
     * is the starting result, and each check can only turn it false. budgetValidated skips the
     * budget check at the end when the caller has already run it.
     */
    private boolean switchToNextClicked(boolean allowNext, boolean budgetValidated) throws Exception
    {
        boolean isAllowNext = allowNext;
        // Cleared so that a summarizing dialog opened on an earlier pass does not affect this one.
        _wasOpenedSummarizingDialog = false;

        int stepIdentifier = _control.getCurrentStepIdentifier();

        if (stepIdentifier == LinesStepIdentifier)
        {
            // On the lines step the result starts from whether any line is selected, so a document
            // with no selected line is stopped here.
            isAllowNext = _document.hasSelectedLines();
            _document.setUiMovedToHeader(true);
        }
        else if (stepIdentifier == PreHeaderStepIdentifier)
        {
            // Both loads are tried in order; if the first fails, the second is not attempted, and
            // the same message is shown either way.
            if (!_document.loadInventory() || !_document.loadValueInventory())
            {
                _component.showMessage(NoInventoryAssignmentMessage);
                isAllowNext = false;
            }

            if (isAllowNext)
            {
                // Product scope is worked out only once per document; later passes reuse the
                // result.
                if (!_document.didCalculatedScopeList())
                {
                    _document.determineProductScope();
                }

                // A scope error blocks the step and shows the repository's configuration error
                // message.
                if (_document.hasProductScopeDetermineError())
                {
                    String message = ProductScopeRepository.getConfigurationErrorMessage();
                    _component.showMessage(message);
                    isAllowNext = false;
                }
            }

            if (isAllowNext)
            {
                loadBudgetData();
            }

            // Step validation runs only when the checks above allow moving on. The budget type
            // dialog is only offered when the header fields themselves are valid.
            if (isAllowNext && _control.validateCurrentStep())
            {
                // The budget type choice is needed only when the document asks for it (value 1).
                // Setting the result to false keeps the wizard on this step; afterChoose moves it
                // on later.
                blockLinkedDetailActivityCombo();

                int uiShouldShowBudgetTypeChoice = _document.getUIShouldShowBudgetTypeChoice();

                if (uiShouldShowBudgetTypeChoice == 1)
                {
                    _document.setOnChooseBudgetType(_onChooseBudgetType);
                    executeCommandToShowDialog();
                    isAllowNext = false;
                }
            }
        }
        else if (stepIdentifier == DetailsStepIdentifier)
        {
            // On the details step, positions are marked with inventory only when a lines step
            // exists, the document changes inventory state and its inventory definition matches
            // the document.
            boolean hasProductStep = _control.stepExists(LinesStepIdentifier);
            boolean isChangeInventoryState = _document.isChangeInventoryStateStatus();

            if (hasProductStep && isChangeInventoryState && _document.isInventoryDefinitionConsistentWithDocument())
            {
                DocumentDefinition documentDefinition = _document.getDocumentDefinition();
                Boolean isLogTotalInventory = documentDefinition.getIsLogTotalInventory();
                Integer varianceStatusWorkflowDefinitionId = documentDefinition.getVarianceStatusWorkflowDefinitionId();

                boolean isFullInventory = documentDefinition.getInventoryDocumentActionType() == InventoryDocumentActionType.InventoryUpdate;
                boolean inventoryRangeIsOnDocument = _document.getInventoryStateUpdateOperatingRange() == InventoryStateUpdateOperationRange.ProductsAvailableOnTheDocuments;

                // Example: a definition that logs total inventory with a variance workflow set
                // marks positions, allowing negatives only for InventoryUpdate; an InventoryUpdate
                // definition whose range is products on the document marks positions with
                // negatives allowed.
                if ((isLogTotalInventory != null && isLogTotalInventory && varianceStatusWorkflowDefinitionId != null) ||
                        (isFullInventory && inventoryRangeIsOnDocument))
                {
                    markAllPositionWithInventory(isFullInventory);
                }
            }
        }

        // The toast is only for the lines step with nothing selected; the validators below run
        // only when selection passed.
        if (stepIdentifier == LinesStepIdentifier && !isAllowNext)
        {
            Toast.makeText(_control.getContext().getApplicationContext(), NoOrderedLinesText, Toast.LENGTH_SHORT).show();
        }
        else if (isAllowNext && stepIdentifier == LinesStepIdentifier)
        {
            // Validator definitions run first; scope, multiplicity and unit checks follow only
            // while the result is still true.
            isAllowNext = validateLines();

            // Scope rules are checked only when the document has a product scope action other than
            // NoAction.
            if (_document.getProductScopeActionId() != null &&
                    _document.getProductScopeActionId() != ProductScopeAction.NoAction.getValue() && isAllowNext)
            {
                //Sprawdzamy, czy ilości są zgodne z parametrem zakresu produktów
                MultiRowList productList = getProductList();

                ProductScopeCompliant scopeCompiance = new ProductScopeCompliant(productList, _document);
                isAllowNext = scopeCompiance.checkDocumentPositions();
                // The mandatory filter is turned off after the check, whatever the outcome.
                scopeCompiance.disableMandatoryFilter();

                boolean hasContainerCommandBusinessDefinition = hasComponentCommandBusinessDefinition();
                // When a business command is defined for the container, a passing scope check is
                // still turned to false so that the summarizing dialog below opens instead of
                // moving on.
                if(hasContainerCommandBusinessDefinition && isAllowNext)
                {
                    isAllowNext = false;
                }

                // A failed or forced stop opens the summarizing dialog on the products card by
                // registering its command as a technical action and reporting that action as done.
                if (!isAllowNext)
                {
                    IComponent productsCardComponent = _component.getContainer().getOriginalComponent(ProductsCardComponentIdentifier);
                    int productCardComponentId = productsCardComponent.getComponentId();
                    int conditionalActionType = getCommandActionIdForOpenSummaraizingDialog(productCardComponentId);

                    // Symulujemy odpalenie podmiany commenda.
                    ComponentActionCommandInfo componentActionCommandInfo = new ComponentActionCommandInfo(
                            ObservableActionType.TechnicalAction.getValue(),
                            productsCardComponent.getComponentId());

                    // The looked-up command id is the only command attached to this technical
                    // action.
                    componentActionCommandInfo.addCommandId(BigInteger.valueOf(conditionalActionType));

                    productsCardComponent.addActionCommand(ObservableActionType.TechnicalAction.getValue(), componentActionCommandInfo);

                    List<Integer> actionTypeIds = Arrays.asList(ObservableActionType.TechnicalAction.getValue());

                    //Wołam zdarzenie na zmianę aktywnej akcji.
                    productsCardComponent.onActionsDone(actionTypeIds);
                }
            }

            // Even with valid lines, moving on stops when the document reports that no further
            // document may be added.
            if (isAllowNext && !_document.canAddOtherDocument())
            {
                _component.showMessage(MultiplicityCheckError);
                isAllowNext = false;
            }

            if(isAllowNext)
            {
                isAllowNext = getUnitChecker().checkDocumentPositions();
            }
        }


        // Budgets are checked last, and only when nothing else has stopped the step and the caller
        // has not already checked them.
        if (isAllowNext && !budgetValidated)
        {
            isAllowNext = validateBudgetsForStep();
        }

        // Leaving the lines step detaches the quick unit combo and clears the product list
        // selection.
        if (isAllowNext && stepIdentifier == LinesStepIdentifier)
        {
            clearQuickUnitChangeCombo();
            MultiRowList productList = getProductList();
            productList.clearSelection();
        }

        return isAllowNext;
    }

    /**
     * Takes the budget manager from the document once and attaches the wizard. Verification is
     * started if it is not running, and the NumberOfDocuments check runs while verification is in
     * progress. The result comes from the manager's isValidationOk.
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
            _budgetValidationService.validateBudgets(BudgetOperationValueType.NumberOfDocuments);
        }

        return _budgetValidationService.isValidationOk();
    }

    /**
     * Budgets are checked only for documents that use them, and only on the step that fits the
     * document: details for existing documents, pre-header for new ones. Example: a new document
     * on the details step returns true without checking; a document without budgets always returns
     * true.
     */
    private boolean validateBudgetsForStep() throws Exception
    {
        boolean validateBudgets = true;
        boolean canValidate = false;

        if (_document.usesBudgets())
        {
            Step step = _control.getCurrentStep();
            int stepIdentifier = step.getIdentifier();

            switch (stepIdentifier)
            {
                case DetailsStepIdentifier:
                    canValidate = !_document.isNew();
                    break;

                case PreHeaderStepIdentifier:
                    canValidate = _document.isNew();
                    break;

                default:
                    canValidate = false;
                    break;
            }

            if (canValidate)
            {
                validateBudgets = validateBudgets();
            }
            else
            {
                validateBudgets = true;
            }
        }

        return validateBudgets;
    }

    /**
     * Handles one validator definition per call. No definition passes. An error shows its message,
     * filters the product list and fails. A warning fails and opens the Yes/No dialog unless
     * consent is already set. A warning with consent, or any other type, passes.
     */
    private boolean validateLines() throws Exception
    {
        boolean isValidateOk = true;
        DocumentValidationManager validationManager = _document.getDocumentValidationManager();
        ValidatorDefinition definition = validationManager.getNextDefinition();

        if (definition == null)
        {
            isValidateOk = true;
        }
        else if(definition.getType() == ValidationType.Error)
        {
            showMessage(definition.getMessage());

            MultiRowList productList = getProductList();
            productList.requestFocus();

            DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
            documentValidationManager.filterList(productList, definition);
            isValidateOk = false;
        }
        else if (definition.getType() == ValidationType.Warning && !_allowWarring)
        {
            showDialog(_control.getContext(), definition.getFilterName(), definition.getMessage(),
                    _onWarringYesClicked, _onWarringNoClicked);
            isValidateOk = false;
        }

        // Consent is cleared after every call, so a Yes answer lets only one pass through.
        _allowWarring = false;

        return isValidateOk;
    }
}
