/*
 * Turns a click on a suggested-promotion row into a new promotional document built from the
 * document held by the surrounding container, and hands that document on with the component's
 * data. beforeOnActionsDone builds the document from the source: it copies header fields, applies
 * the supplier rule, sets package quantities and copies lines. It then checks number-of-documents
 * budgets. When that check fails, it empties the action list and parks the ids, and the
 * over-budget dialog's listener replays them through onActionsDone once the user continues.
 * _fromYesClick carries that replay across the two calls, and afterProcessComponentData then
 * attaches the document and any communication execution to the outgoing data.
 */
package mobile.touch.component.promotions;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.service.file.FileService;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.repository.salespromotion.SalesPromotionContentRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.ObservableActionType;

/**
 * Keeps state between hooks: the document built on the last click, the source it came from, and
 * two budget managers, one for the check and one for recording accepted budgets.
 */
public class SuggestedPromotionsListExtension
        extends BaseComponentCustomExtension
{
    //region Fields

    private MultiRowList _control;
    /**
     * Replaced on each fresh click; the previous one has its budget data cleared and is deleted
     * first, so at most one built document is held.
     */
    private BasicDocument _promotionalDocument;
    /**
     * Read from the container component's static data on each fresh click, not at construction.
     */
    private BasicDocument _sourceDocument;
    /**
     * Recreated by every validateBudgets call and read again by the continue listener, so it
     * refers to the latest check.
     */
    private BudgetManager _budgetValidationService;
    private BudgetManager _promoDocBudgetManager;
    /**
     * Copy of the action ids from a click whose budget check failed; the continue listener replays
     * them.
     */
    private List<Integer> _actionTypeIds = new ArrayList<Integer>();
    /**
     * Set by the continue listener just before it replays the actions, and reset by the next
     * beforeOnActionsDone that sees a click, which then skips rebuilding the document.
     */
    private boolean _fromYesClick;

    //endregion

    //region Constructor

    public SuggestedPromotionsListExtension(IComponent baseComponent)
    {
        super(baseComponent);
    }

    //endregion

    //region BaseComponentCustomExtension

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {

    }


    @Override
    public void afterInitialization()
            throws Exception
    {
        // This hook and afterObjectPropertiesSet both fetch the list only if it is still unset, so
        // whichever runs first does the cast and the other reuses it.
        if (_control == null)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            _control = (MultiRowList) componentObjectMediator.getObject();
        }
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {
        if (_control == null)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            _control = (MultiRowList) componentObjectMediator.getObject();
        }

        // Each row's background color is taken from its BackgroundColor column.
        _control.setRowBackgroundColorMapping("BackgroundColor");
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
        throws Exception
    {
        // Only a click carries the built document on; for other actions componentData is returned
        // unchanged.
        boolean isPromotionSelected =
                (action.getActionTypeId() == ObservableActionType.Click.getValue());

        if (isPromotionSelected)
        {
            // Links the source back to the new document; relies on beforeOnActionsDone having set
            // both fields for this click.
            _sourceDocument.setCreatedPromotionalDocument(_promotionalDocument);
            Entity entity = EntityType.BasicDocument.getEntity();
            componentData.addEntityElement(entity, _promotionalDocument);
            CommunicationStep communicationStep = _sourceDocument.getCurrentStep();

            // The execution is added only when the source has a current step and that step has an
            // execution; otherwise the data carries just the document.
            if(communicationStep != null){
                CommunicationExecution communicationExecution = communicationStep.getCommunicationExecution();
                if(communicationExecution != null)
                    componentData.addEntityElement(communicationExecution);
            }
            // Written as 0 on the BasicDocument entity whether or not the selected row used all
            // products.
            componentData.setValue(entity, "AllProductsUsedInSuggestedPromotion", 0);
        }

        return componentData;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {
        // Runs before the component's actions; emptying actionTypeIds here stops them, which is
        // how a failed budget check halts the click.
        boolean isPromotionSelected = actionTypeIds.contains(ObservableActionType.Click.getValue());

        if (isPromotionSelected)
        {
            // A replay from the over-budget dialog arrives with the flag set; the document built
            // on the first pass is then kept and only the flag is reset.
            if (!_fromYesClick)
            {
                // A previous selection's document is discarded, with its budget data cleared
                // before deletion.
                if (_promotionalDocument != null)
                {
                    _promotionalDocument.clearBudgetData();
                    _promotionalDocument.deleteDocument();
                    _promotionalDocument = null;
                }
                // get(0) fails if nothing is selected, so a click is expected to come with a
                // selected row.
                DataRow seletedRow =_control.getSelectedItems().get(0);
                boolean allProductsUsed = seletedRow.getValueAsBoolean("AllProductsUsed");

                IContainer container = _component.getContainer();
                IComponent containerComponent = container.getContainerComponent();
                EntityData entityData = containerComponent.getStaticComponentData();
                Entity entity = EntityType.BasicDocument.getEntity();
                _sourceDocument = (BasicDocument) entityData.getFirstElement(entity);
                Integer salesPromotionDefinitionId = seletedRow.getValueAsInt("SalesPromotionDefinitionId");
                _promotionalDocument = createPromotionalDocument(_sourceDocument, salesPromotionDefinitionId, allProductsUsed);
                _promotionalDocument.setAllProductsUsedInPromotion(allProductsUsed);
                // This is the promotional document's budget manager. Number-of-documents budget ids
                // accepted here or in the over-budget dialog are recorded on it.
                _promoDocBudgetManager = _promotionalDocument.getBudgetManager();

                // When the promotion uses all products, the number-of-documents budgets already
                // validated on the source are carried over to the new document's manager.
                if(allProductsUsed){
                    BudgetManager sourceBudgetManager = _sourceDocument.getBudgetManager();
                    List<Integer> numberOfDocumentValidatedBudgetIds = sourceBudgetManager.getValidatesBudgetsNOD();
                    _promoDocBudgetManager.addAllValidatedBudgetsNOD(numberOfDocumentValidatedBudgetIds);
                }
                Context activityContext = _control.getContext();
                // The third argument is the inverse of allProductsUsed: true only when some
                // products stay outside the promotion.
                boolean isBudgetValid = this.validateBudgets(_promotionalDocument, activityContext, !allProductsUsed);
                if (!isBudgetValid)
                {
                    // Keeps a copy before clearing the caller's list; that copy is what the
                    // continue listener passes back to onActionsDone.
                    _actionTypeIds.clear();
                    _actionTypeIds.addAll(actionTypeIds);
                    actionTypeIds.clear();
                }
            }
            else
            {
                _fromYesClick = false;
            }
        }
    }

    @Override
    public boolean isReplaceAction(int missingActionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int missingActionTypeId)
    {

    }

    //endregion

    //region Private methods

    private void cloneAttributePhoto(FileService fileService, Collection<AttributePhotoValue> attributesPhoto) throws Exception {
        // Photos without a value are skipped; each one with a value has its file copied by the
        // file service and is repointed to the copy's name and path.
        for (AttributePhotoValue attributePhotoValue : attributesPhoto)
        {
            if (attributePhotoValue.hasValue()){
                String filePath = attributePhotoValue.getPath();
                File newFile = fileService.cloneFile(filePath);
                attributePhotoValue.setFileName(newFile.getName());
                attributePhotoValue.setPath(newFile.getPath());
            }
        }
    }
    private List<BasicDocumentLine> copyBasicDocumentLines(BasicDocument baseDocument, BasicDocument promotionalDocument, SalesPromotion salesPromotion, Map<Integer, Pair<Integer,Integer>> productsInPackage, BasicDocumentLineEx basicDocumentLineEx, int numberOfPackage) throws Exception
    {
        FileService fileService = FileService.getInstance();
        List<BasicDocumentLine> newLinesCollection = new ArrayList<BasicDocumentLine>();
        BigDecimal decimalNumberOfPackage = new BigDecimal(numberOfPackage);
        // Walks the source lines in order and returns the copies in that order; only lines with a
        // positive quantity that are neither flagged deleted nor in the Deleted state are
        // considered.
        for (BasicDocumentLine basicDocumentLine : baseDocument.getLines())
        {
            // A null quantity counts as no quantity, so such a line is skipped.
            boolean hasQuantity = basicDocumentLine.getQuantity() != null ? (basicDocumentLine.getQuantity().compareTo(BigDecimal.ZERO) > 0) : false;
            if(hasQuantity && !basicDocumentLine.isDeleted()  && basicDocumentLine.getState() != EntityState.Deleted){
                int productId = basicDocumentLine.getProductId();
                BasicDocumentLine newBasicDocumentLine;
                boolean isInPromotion = salesPromotion.isInPromotion(productId);
                Pair<Integer, Integer> productInPackageInfo = productsInPackage.get(productId);
                // A line is copied when its product is in the promotion or appears in the package
                // map; any other line has its pseudo quantity used in promotion cleared and is
                // left out.
                if (isInPromotion || productInPackageInfo != null)
                {
                    newBasicDocumentLine = new BasicDocumentLine(basicDocumentLine, promotionalDocument);
                    // A source line that is already stored loses its id on the copy and is
                    // recorded as the copy's source line; for a New source line these ids stay as
                    // the constructor set them.
                    if(basicDocumentLine.getState() != EntityState.New) {
                        newBasicDocumentLine.setBasicDocumentLineId(null);
                        newBasicDocumentLine.setSourceBasicDocumentLineId(basicDocumentLine.getBasicDocumentLineId());
                    }
                }
                else
                {
                    basicDocumentLine.setPseudoQuantityUsedInPromotion(null);
                    continue;
                }

                // The one helper passed in is repointed at each new line in turn, so its setters
                // below act on that line.
                basicDocumentLineEx.setBasicLine(newBasicDocumentLine);
                // Set-promotion path: pseudo quantity is units per package times package count.
                // For example, a pair (2, unit 4) with 3 packages gives unit 4 and pseudo quantity
                // 6, which is also recorded on the source line as used.
                if( (promotionalDocument.getIsSetPromotion()==1) && (productInPackageInfo != null ) ){
                    Integer quantityInPackage = productInPackageInfo.first;
                    BigDecimal bigDecimalQuantityInPackage = new BigDecimal(quantityInPackage);
                    Integer unitId = productInPackageInfo.second;
                    basicDocumentLineEx.setUnitId(unitId);
                    BigDecimal usedPseudoquantity = bigDecimalQuantityInPackage.multiply(decimalNumberOfPackage);
                    basicDocumentLineEx.setPseudoQuantity(usedPseudoquantity);
                    BigDecimal quantity = basicDocumentLineEx.getQuantity();
                    basicDocumentLineEx.setQuantity(quantity);
                    basicDocumentLineEx.setPseudoQuantityInPackage(bigDecimalQuantityInPackage);
                    basicDocumentLine.setPseudoQuantityUsedInPromotion(usedPseudoquantity);
                }
                else {
                    // Otherwise the copy takes the full source quantity and the source line is
                    // marked as used in the suggested promotion.
                    basicDocumentLineEx.setQuantity(basicDocumentLine.getQuantity());
                    basicDocumentLine.markAsUsedInSuggestedPromotion();
                }
                // Writes the helper's values onto the new line before it is collected.
                basicDocumentLineEx.persistBaseEntityValues();

                // Photo files are cloned only for products in the package map and only when the
                // new line has loaded its binary attributes; single photos and every photo
                // collection are both handled.
                if(productInPackageInfo != null) {
                    if (newBasicDocumentLine.getDidLoadedBinaryAttributes()){
                        Collection<AttributePhotoValue> attributePhotoValues = newBasicDocumentLine.getPhotoAttributes().values();
                        cloneAttributePhoto(fileService, attributePhotoValues);
                        Collection<AttributePhotoCollectionValue> attributePhotoCollectionValues = newBasicDocumentLine.getPhotoCollectionAttributes().values();
                        for (AttributePhotoCollectionValue value : attributePhotoCollectionValues) {
                            cloneAttributePhoto(fileService, value.getValue());
                        }
                    }
                }
                newLinesCollection.add(newBasicDocumentLine);
            }
        }

        return newLinesCollection;
    }

    private BasicDocument createPromotionalDocument(
            BasicDocument baseDocument, Integer salesPromotionDefinitionId, boolean usesAllProductsInPromotion)
            throws Exception
    {
        // The source is set before initializeNewDocument, and the header fields are copied from
        // the source after it.
        BasicDocument promotionalDocument = new BasicDocument();
        promotionalDocument.setSourceDocument(baseDocument);
        promotionalDocument.initializeNewDocument();

        promotionalDocument.setDocumentDefinitionId(baseDocument.getDocumentDefinitionId());
        promotionalDocument.setProductCatalogId(baseDocument.getProductCatalogId());
        promotionalDocument.setClientPartySummaryId(baseDocument.getClientPartySummaryId());
        promotionalDocument.setSalesPromotionDefinitionId(salesPromotionDefinitionId);
        promotionalDocument.setCurrentStep(baseDocument.getCurrentStep());
        promotionalDocument.setLinkedEntityId(baseDocument.getLinkedEntityId());
        promotionalDocument.setLinkedEntityElementId(baseDocument.getLinkedEntityElementId());
        promotionalDocument.setProcessingSuggestedPromotionRealization(true);

        //Keep the source document supplier only when the promotion allows it
        setupSupplier(salesPromotionDefinitionId, baseDocument, promotionalDocument);

        // The promotion is read only after its definition id and the supplier have been set above.
        SalesPromotion salesPromotion = promotionalDocument.getSalesPromotion();
        // The default header discount is calculated once, and only for a document still in the New
        // state.
        if(!promotionalDocument.didCalculateDefaultHeaderDiscount() && promotionalDocument.getState().equals(EntityState.New)){
            promotionalDocument.calculateDefaultHeaderDiscount();
        }
        SalesPromotionContent salesPromotionContent = salesPromotion.getContentWithoutConditions();
        boolean isSetPromotion = salesPromotionContent.isSetPromotion();

        // Set promotions keep the product scope as it is; other promotions determine it here,
        // before conditions are loaded.
        if(!isSetPromotion)
            promotionalDocument.determineProductScope();

        salesPromotion.loadConditions();

        // Product id mapped to a pair of quantity per package and unit id, as read in
        // copyBasicDocumentLines.
        Map<Integer, Pair<Integer,Integer>> productsInPackage = salesPromotionContent.getProductsInPackage();
        BasicDocumentLineEx basicDocumentLineEx = new BasicDocumentLineEx(
                promotionalDocument.getPriceListCollection(), promotionalDocument);
        // Stays 0 for non-set promotions; for set promotions it is computed from the source
        // document and stored on the new document.
        int numberOfPackage = 0;
        if(isSetPromotion){
            numberOfPackage = salesPromotion.getCalculatedNumberOfPackage(baseDocument);
        }
        if(isSetPromotion)
            promotionalDocument.setNumberOfPackages(numberOfPackage);

        Integer communicationId = baseDocument.getCommunicationId();
        // Communication id, communication and task id are copied only when the source is in a
        // communication; the related task id is copied in every case.
        if (baseDocument.isInCommunication())
        {
            promotionalDocument.setCommunicationId(communicationId);
            promotionalDocument.setCommunication(baseDocument.getCommunication());
        }

        AvailabilityCheckDocument availabilityCheckDocument = baseDocument.getRelatedAvailabilityCheckDocument();

        // The availability check document is linked only for non-set promotions, and only when its
        // definition does not allow multiple executions in a communication.
        if(!isSetPromotion && availabilityCheckDocument != null){
            DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
            Boolean existetCopyToCommunication = documentDefinition.isAllowMultipleExecutionInCommunication();

            if(!existetCopyToCommunication)
                promotionalDocument.setRelatedAvailabilityCheckDocument(availabilityCheckDocument);
        }

        promotionalDocument.setRelatedCommunicationTaskId(baseDocument.getRelatedCommunicationTaskId());


        if (baseDocument.isInCommunication())
        {
            promotionalDocument.setCommunicationTaskId(baseDocument.getCommunicationTaskId());
        }

        // Budget data is loaded before the lines are copied, with the all-products flag deciding
        // how budget data is loaded.
        if(promotionalDocument.usesBudgets())
        {
            promotionalDocument.loadBudgetTypeData();
            promotionalDocument.loadBudgetData(usesAllProductsInPromotion);
            promotionalDocument.loadBudgetsForProducts();
        }

        // The copied lines are added at the end, after header, supplier, packages and budgets are
        // in place.
        List<BasicDocumentLine> newLinesCollection = copyBasicDocumentLines(
                baseDocument, promotionalDocument, salesPromotion,
                productsInPackage, basicDocumentLineEx, numberOfPackage);
        promotionalDocument.addAllLines(newLinesCollection);

        return promotionalDocument;
    }

    private void setupSupplier(Integer salesPromotionDefinitionId, BasicDocument sourceDocument, BasicDocument newDocument) throws Exception {
        Integer supplierPartySummaryId = sourceDocument.getSupplierPartySummaryId();
        // Without a supplier on the source, the new document's supplier is left as initialization
        // set it.
        if (supplierPartySummaryId == null) {
            return;
        }

        SalesPromotionContentRepository repository = new SalesPromotionContentRepository(null);
        List<Integer> availableSuppliersForPromotion = repository.getAvailableSuppliersForPromotion(salesPromotionDefinitionId);

        // An empty list places no limit. For example, with allowed suppliers [5, 7] a source
        // supplier 7 is copied, while a source supplier 9 clears the new document's supplier to
        // null.
        if (availableSuppliersForPromotion.isEmpty() || availableSuppliersForPromotion.contains(supplierPartySummaryId)) {
            // The setter is skipped when the new document already holds the same supplier.
            if (!supplierPartySummaryId.equals(newDocument.getSupplierPartySummaryId())){
                newDocument.setSupplierPartySummaryId(supplierPartySummaryId);
            }
        }
        else {
            newDocument.setSupplierPartySummaryId(null);
        }
    }

    //endregion

    //region Listeners

    private OnClickListener _continueOverBudgetListener = new OnClickListener()
    {

        // Invoked when the user continues in the over-budget dialog; the method returns true
        // whether or not the actions resume.
        @Override
        public boolean onClick(View view)
                throws Exception
        {
            boolean result = true;

            // If the manager is still verifying, number-of-documents budgets are checked again;
            // the actions resume only when that check passes or no verification is pending.
            if (_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
            {
                result = _budgetValidationService.validateBudgets(
                        BudgetOperationValueType.NumberOfDocuments);
            }

            if (result)
            {
                // The accepted budgets are recorded on the promotional document's manager, and the
                // flag is set before the parked actions are replayed, so beforeOnActionsDone does
                // not rebuild the document.
                List<Integer> numberOfDocumentValidatedBudgetIds = _budgetValidationService.getValidatesBudgetsNOD();
                _promoDocBudgetManager.addAllValidatedBudgetsNOD(numberOfDocumentValidatedBudgetIds);

                _fromYesClick = true;
                _component.onActionsDone(_actionTypeIds);
            }

            return true;
        }
    };

    private boolean validateBudgets(BasicDocument document, Context activityContext, boolean validateNumberOfDocumentsWithoutPromotion)
            throws Exception
    {

        // A new manager is created per call, wired to the continue listener, and it replaces the
        // previous one.
        _budgetValidationService = new BudgetManager(document, activityContext, _continueOverBudgetListener);

        // Validation is initialized only if verification is not already under way.
        if (!_budgetValidationService.isProccessingVerification()){
            _budgetValidationService.initializeValidation();
        }

        if (_budgetValidationService.isProccessingVerification())
        {
            // Only number-of-documents budgets are checked here; the last argument comes from the
            // caller and is true when not all products go into the promotion.
            _budgetValidationService.validateBudgets(
                    BudgetOperationValueType.NumberOfDocuments, false, validateNumberOfDocumentsWithoutPromotion);
        }


        // The result comes from the manager's own state, so a check that was never run still
        // reports through isValidationOk.
        return _budgetValidationService.isValidationOk();
    }

    //endregion

}
