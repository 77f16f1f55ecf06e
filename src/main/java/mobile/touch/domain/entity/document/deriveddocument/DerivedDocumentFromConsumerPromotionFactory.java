/*
 * Builds documents from a consumer promotion according to its derivation rules, either for one
 * given rule or for every rule the promotion carries. Each public method checks that the passed
 * support object is a ConsumerPromotion and stores it in _consumerPromotion before calling the
 * private helpers, which read that field rather than taking it as a parameter, so the field must
 * be set first. generateDerivedDocuments filters each rule through the inherited checks,
 * canGenereteDerivedDocument and the inventory-type checks, then builds the document and sorts it
 * into a preview or persist group. getAvailableDocumentTypesToGenerateUponRequestCollection runs
 * the same rule checks without building anything. The status workflow repository is created lazily
 * and kept for later calls.
 */
package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;

/**
 * Factory class responsible for generating documents which are derived after consumer promotion's
 * status change or upon request.
 */
class DerivedDocumentFromConsumerPromotionFactory extends DerivedDocumentFactory
{
    //region Fields

    /**
     * Instance of consumer promotion from which document could be derived.
     */
    private ConsumerPromotion _consumerPromotion;

    /** Repository used to retrieving status workflow instances. */
    private StatusWorkflowRepository _statusWorkflowRepository;

    //endregion

    //region Overrided methods

    /**
     * {@inheritDoc}
     * In this implementation object contains consumer promotion.
     */
    @Override
    @Nullable
    public Document generateDerivedDocument(@NonNull DerivedDocumentSupport derivedDocumentSupport, @NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                            @Nullable InventoryType inventoryType, @Nullable InventoryType valueInventoryType,
                                            @Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder) throws Exception
    {
        // Stays null when the support object is not a consumer promotion, so callers get null
        // rather than an exception for other entity types.
        Document derivedDocument = null;

        if (derivedDocumentSupport instanceof ConsumerPromotion)
        {
            // The field is overwritten on every call and is read by the private
            // generateDerivedDocument overload and its helpers.
            _consumerPromotion = (ConsumerPromotion)derivedDocumentSupport;
            // This path skips checkDocumentDerivationDefinition and the private
            // canGenereteDerivedDocument filter, so a rule whose stereotype is AmountDocument can
            // still produce a document here, which generateDerivedDocuments would reject.
            derivedDocument = generateDerivedDocument(documentDerivationDefinition, inventoryType, valueInventoryType, invalidDocumentTypeNamesMessageBuilder);
        }

        return derivedDocument;
    }

    /**
     * {@inheritDoc}
     * In this implementation object contains consumer promotion.
     */
    @Override
    @NonNull
    public DerivedDocumentCollection generateDerivedDocuments(@NonNull DerivedDocumentSupport derivedDocumentSupport) throws Exception
    {
        // Created up front so every early return still hands back a non-null collection, matching
        // the @NonNull contract.
        DerivedDocumentCollection derivedDocumentCollection = new DerivedDocumentCollection();

        if (!(derivedDocumentSupport instanceof ConsumerPromotion))
        {
            return derivedDocumentCollection;
        }

        List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = derivedDocumentSupport.getDocumentDerivationDefinitionCollection();

        // With no rules there is nothing to derive, so the empty collection is returned before
        // _consumerPromotion is touched.
        if (documentDerivationDefinitionCollection.isEmpty())
        {
            return derivedDocumentCollection;
        }

        Document derivedDocument;
        _consumerPromotion = (ConsumerPromotion)derivedDocumentSupport;
        DocumentDefinition derivedDocumentDefinition;
        boolean canGenereteDerivedDocument;

        InventoryType inventoryType;
        InventoryType valueInventoryType;
        Integer inventoryTypeId;
        Integer valueInventoryTypeId;
        // One builder is shared across all loop iterations, so names of every rejected document
        // type accumulate into a single message; it is only filled here and not returned or passed
        // on by this method.
        StringBuilder invalidDocumentTypeNamesMessageBuilder = new StringBuilder();
        boolean isPreviewAvailable;

        for (DocumentDerivationDefinition documentDerivationDefinition: documentDerivationDefinitionCollection)
        {
            // Reset on each iteration so an inventory type found for one rule never leaks into the
            // next rule's document.
            inventoryType = null;
            valueInventoryType = null;
            derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();

            // Flag indicating whether document can be generated.
            canGenereteDerivedDocument = checkDocumentDerivationDefinition(_consumerPromotion, documentDerivationDefinition, false);

            if (canGenereteDerivedDocument)
            {
                // Computed once per rule and reused twice: it relaxes the budget-type check in
                // canGenereteDerivedDocument and later picks which group the document lands in.
                isPreviewAvailable = isPreviewAvailable(_consumerPromotion, documentDerivationDefinition);

                canGenereteDerivedDocument = canGenereteDerivedDocument(documentDerivationDefinition, derivedDocumentDefinition,
                                                                        invalidDocumentTypeNamesMessageBuilder, isPreviewAvailable);

                if (canGenereteDerivedDocument)
                {
                    inventoryTypeId = derivedDocumentDefinition.getInventoryTypeId();
                    valueInventoryTypeId = derivedDocumentDefinition.getValueInventoryTypeId();

                    // Inventory checks run only when the document definition names at least one
                    // inventory type; a definition with neither id skips straight to generation.
                    if (inventoryTypeId != null || valueInventoryTypeId != null)
                    {
                        if (inventoryTypeId != null)
                        {
                            // If find returns null, the flag stays true and inventoryType stays
                            // null, so generation proceeds without loading an inventory for this
                            // rule.
                            inventoryType = InventoryType.find(inventoryTypeId);

                            if (inventoryType != null)
                            {
                                // A type that needs a concrete inventory instance blocks automatic
                                // derivation, since no instance is chosen here.
                                canGenereteDerivedDocument = !inventoryType.isInventoryInstanceRequired();
                            }
                        }

                        // The value inventory type is checked only when the plain inventory type
                        // did not already block the rule.
                        if (canGenereteDerivedDocument && valueInventoryTypeId != null)
                        {
                            valueInventoryType = InventoryType.find(valueInventoryTypeId);

                            if (valueInventoryType != null)
                            {
                                canGenereteDerivedDocument = !valueInventoryType.isInventoryInstanceRequired();
                            }
                        }

                        if (!canGenereteDerivedDocument)
                        {
                            // The header text is appended only while the builder is empty, so it
                            // appears once at the top. For example, two rejected definitions named
                            // A and B give the header followed by "A\n" and "B\n".
                            if (invalidDocumentTypeNamesMessageBuilder.length() == 0)
                            {
                                invalidDocumentTypeNamesMessageBuilder.append(INVALID_CONFIGURATION_FOR_DOCUMENT_TYPES_MESSAGE);
                            }

                            invalidDocumentTypeNamesMessageBuilder.append(derivedDocumentDefinition.getName());
                            invalidDocumentTypeNamesMessageBuilder.append("\n");
                        }
                    }

                    // Re-tested because the inventory checks above may have cleared the flag.
                    if (canGenereteDerivedDocument)
                    {
                        derivedDocument = generateDerivedDocument(documentDerivationDefinition, inventoryType, valueInventoryType,
                                                                  invalidDocumentTypeNamesMessageBuilder);

                        if (derivedDocument != null)
                        {
                            // The preview flag decides the target group: true puts the document in
                            // the preview list, false in the list to be saved automatically.
                            derivedDocumentCollection.add(derivedDocument, isPreviewAvailable);
                        }
                    }
                }
            }
        }

        return derivedDocumentCollection;
    }

    /**
     * {@inheritDoc}
     * In this implementation object contains consumer promotion.
     */
    @Override
    @NonNull
    public Collection<DocumentDerivationDefinition> getAvailableDocumentTypesToGenerateUponRequestCollection(@NonNull DerivedDocumentSupport derivedDocumentSupport, boolean onlyFirst) throws Exception
    {
        // Returned as is, possibly empty, when the support object is not a consumer promotion or
        // has no rules.
        Collection<DocumentDerivationDefinition> result = new ArrayList<DocumentDerivationDefinition>();

        List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = derivedDocumentSupport.getDocumentDerivationDefinitionCollection();

        // The rule list is fetched before the type check, so
        // getDocumentDerivationDefinitionCollection runs even for non-promotion support objects.
        if (! (derivedDocumentSupport instanceof ConsumerPromotion && !documentDerivationDefinitionCollection.isEmpty()))
        {
            return result;
        }

        // Flag indicating whether document can be generated.
        boolean canGenereteDerivedDocument;

        // DocumentDerivationDefinitionEntity containing information about document generation conditions.
        DocumentDerivationDefinition documentDerivationDefinition;

        // DocumentDefinition: a definition of document to be generated.
        DocumentDefinition derivedDocumentDefinition;

        _consumerPromotion = (ConsumerPromotion)derivedDocumentSupport;

        boolean isPreviewAvailable;

        Iterator<DocumentDerivationDefinition> iterator = documentDerivationDefinitionCollection.iterator();

        // With onlyFirst set, the loop stops as soon as one rule qualifies, giving a cheap
        // any-available test; otherwise every rule is examined. For example, with three qualifying
        // rules and onlyFirst true, the result holds only the first.
        while ((!onlyFirst || result.isEmpty()) && iterator.hasNext())
        {
            documentDerivationDefinition = iterator.next();
            derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();

            isPreviewAvailable = isPreviewAvailable(_consumerPromotion, documentDerivationDefinition);

            // Passes true as the third argument, whereas generateDerivedDocuments passes false for
            // the same check.
            canGenereteDerivedDocument = checkDocumentDerivationDefinition(_consumerPromotion, documentDerivationDefinition, true);

            if (canGenereteDerivedDocument)
            {
                // A null builder is passed because this path only lists candidate rules and
                // collects no error message.
                canGenereteDerivedDocument = canGenereteDerivedDocument(documentDerivationDefinition, derivedDocumentDefinition, null, isPreviewAvailable);

                if (canGenereteDerivedDocument)
                {
                    result.add(documentDerivationDefinition);
                }
            }
        }

        return result;
    }

    //endregion

    //region Private methods

    private boolean canGenereteDerivedDocument(DocumentDerivationDefinition documentDerivationDefinition, DocumentDefinition derivedDocumentDefinition,
                                               StringBuilder invalidDocumentTypeNamesMessageBuilder, boolean isPreviewAvailable) throws Exception
    {
        boolean canGenereteDerivedDocument;
        // The first gate compares the rule's trigger attribute against all attributes of the
        // current promotion; a failure here skips the budget and stereotype checks.
        canGenereteDerivedDocument = documentDerivationDefinition.isTriggerAttributeValueValid(_consumerPromotion.getAllAttributes());

        if (canGenereteDerivedDocument)
        {
            // Without preview, document definitions having a budget type for this fact cannot be generated.
            BudgetTypeRepository budgetTypeRepository = getBudgetTypeRepository();
            canGenereteDerivedDocument = isPreviewAvailable || !budgetTypeRepository.existsBudgetTypeForFact(EntityType.DocumentDefinition.getValue(), derivedDocumentDefinition.getDocumentDefinitionId());
        }

        if (canGenereteDerivedDocument)
        {
            // Only the BasicDocument branch can leave the flag true; AmountDocument and every
            // other stereotype are rejected by this filter.
            DocumentStereotype derivedDocumentStereotype = derivedDocumentDefinition.getDocumentStereotype();

            switch (derivedDocumentStereotype)
            {
                case BasicDocument:
                    // Basic document can be generated only for content type 8 restricted to a consumer promotion object category.
                    canGenereteDerivedDocument = documentDerivationDefinition.getDocumentDerivationContentTypeId().equals(8) &&
                                                 documentDerivationDefinition.getObjectRestrictionEntityId() != null &&
                                                 documentDerivationDefinition.getObjectRestrictionEntityId().equals(EntityType.ConsumerPromotionObjectCategory.getValue()) &&
                                                 documentDerivationDefinition.getObjectRestrictionEntityElementId() != null;

                    // Object category must contain products supporting quantities and value type must be 9.
                    if (canGenereteDerivedDocument)
                    {
                        // The object restriction element id checked above is used here as the id
                        // of the consumer promotion object category.
                        ConsumerPromotionObjectCategory consumerPromotionObjectCategory =
                                ConsumerPromotionObjectCategory.find(documentDerivationDefinition.getObjectRestrictionEntityElementId());

                        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = consumerPromotionObjectCategory.getConsumerPromotionTypeObjectCategory();

                        // All four conditions must hold: a type object category exists, the
                        // category's file entity is ProductType, the value type is 9, and the type
                        // category supports quantities. Any one failing rejects the rule.
                        if ((consumerPromotionTypeObjectCategory == null) ||
                            !consumerPromotionObjectCategory.getFileEntityId().equals(EntityType.ProductType.getValue()) ||
                            !documentDerivationDefinition.getDocumentDerivationValueTypeId().equals(9) ||
                            !consumerPromotionTypeObjectCategory.getSupportsQuantities())
                        {
                            canGenereteDerivedDocument = false;
                        }
                    }

                    break;
                case AmountDocument:
                    canGenereteDerivedDocument = false;
                    break;
                default:
                    canGenereteDerivedDocument = false;
            }
        }

        if (!canGenereteDerivedDocument)
        {
            // The definition name is recorded for any rejection in this method, whichever gate
            // failed.
            createErrorMessage(invalidDocumentTypeNamesMessageBuilder, derivedDocumentDefinition);
        }

        return canGenereteDerivedDocument;
    }

    /**
     * Generates document which should be derived upon particular derivation rule.
     * If necessary data are not available, document does not have to be derived.
     * @param documentDerivationDefinition Derivation rule describing which document should be derived and which data should be copied from consumer promotion.
     * @param inventoryType Inventory type configured for derived document definition.
     * @param valueInventoryType Value inventory type configured for derived document definition.
     * @param invalidDocumentTypeNamesMessageBuilder Some generated documents do not have their types configured - message
     *                                               builder is used to collect names of these document types.
     *                                               Message builder is kept as parameter because this method is called
     *                                               in a loop and message must be the same in all its iterations.
     * @return Generated document or null.
     */
    @Nullable
    private Document generateDerivedDocument(@NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                             @Nullable InventoryType inventoryType, @Nullable InventoryType valueInventoryType,
                                             @Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder) throws Exception
    {
        Document derivedDocument = null;
        boolean canGenereteDocument;
        DocumentDefinition derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();
        Integer productCatalogId;

        // A null catalog id stops generation before any document object is created.
        productCatalogId = getProductCatalog(documentDerivationDefinition, derivedDocumentDefinition);

        canGenereteDocument = productCatalogId != null;

        if (canGenereteDocument)
        {
            DocumentStereotype derivedDocumentStereotype = derivedDocumentDefinition.getDocumentStereotype();

            // Only BasicDocument and AmountDocument stereotypes produce an instance; any other
            // stereotype leaves the document null while the flag stays true, so no error name is
            // recorded for it.
            switch (derivedDocumentStereotype)
            {
                case BasicDocument:
                {
                    derivedDocument = new BasicDocument();
                    break;
                }
                case AmountDocument:
                {
                    derivedDocument = new AmountDocument();
                    break;
                }
                default:
                {
                    derivedDocument = null;
                    break;
                }
            }

            if (derivedDocument != null)
            {
                // The document is flagged as derived and initialized before its definition is
                // attached, so the definition and its id are set on an already initialized
                // document.
                derivedDocument.setIsNewDerivedDocument(true);
                derivedDocument.initializeNewDocument();
                derivedDocument.setDocumentDefinition(derivedDocumentDefinition);
                derivedDocument.setDocumentDefinitionId(derivedDocumentDefinition.getDocumentDefinitionId());

                StatusWorkflowRepository statusWorkflowRepository = getStatusWorkflowRepository();
                // The starting status is the first status in the definition's workflow that
                // carries the Realized marker; this factory is passed as the first argument.
                Integer statusIdForDerivedDocument = statusWorkflowRepository.getFirstStatusId(this,
                        derivedDocumentDefinition.getStatusWorkflowDefinitionId(),
                        StatusMarkerDefinition.Realized.getValue());

                derivedDocument.setStatusId(statusIdForDerivedDocument);

                // The client, catalog and link fields tie the new document back to the promotion;
                // the catalog id must be set here because generateLinesForDerivedDocument reads it
                // back when looking up catalog entries.
                derivedDocument.setClientPartySummaryId(_consumerPromotion.getClientPartyRoleId());
                derivedDocument.setProductCatalogId(productCatalogId);
                derivedDocument.setLinkedConsumerPromotion(_consumerPromotion);
                derivedDocument.setLinkedEntityId(EntityType.ConsumerPromotion.getValue());
                derivedDocument.setLinkedEntityElementId(_consumerPromotion.getConsumerPromotionId());

                Integer communicationId = _consumerPromotion.getCommunicationId();

                // Communication data and the current step are copied only when the promotion
                // belongs to a communication; otherwise those fields are left as initialized.
                if (communicationId != null)
                {
                    derivedDocument.setCommunicationId(communicationId);
                    derivedDocument.setCommunication(_consumerPromotion.getCommunication());
                    derivedDocument.setCurrentStep(_consumerPromotion.getCurrentCommunicationStep());
                }

                // Inventory is loaded only for a resolved inventory type; a false result from the
                // load cancels generation.
                if (inventoryType != null)
                {
                    canGenereteDocument = derivedDocument.loadInventory();
                }

                // The value inventory is attempted only after the plain inventory load succeeded
                // or was not needed.
                if (canGenereteDocument && valueInventoryType != null)
                {
                    canGenereteDocument = derivedDocument.loadValueInventory();
                }

                Integer documentDerivationContentTypeId;
                BasicDocument basicDocument;

                if (canGenereteDocument)
                {
                    documentDerivationContentTypeId = documentDerivationDefinition.getDocumentDerivationContentTypeId();

                    // Only content type 8 builds lines from the promotion's objects; any other
                    // content type leaves the document without generated lines and still goes on
                    // to value calculation.
                    switch (documentDerivationContentTypeId)
                    {
                        case 8:
                            // The cast relies on content type 8 having been paired with the
                            // BasicDocument stereotype; the private canGenereteDerivedDocument
                            // filter accepts content type 8 only for that stereotype.
                            basicDocument = (BasicDocument)derivedDocument;
                            canGenereteDocument = generateLinesForDerivedDocument(basicDocument, documentDerivationDefinition);
                            break;
                        default:
                            break;
                    }
                }

                if (canGenereteDocument)
                {
                    // Values are calculated only after lines exist, so totals reflect the
                    // generated quantities.
                    derivedDocument.calculateValues();
                }
            }
        }

        // Any failure after the catalog step discards the partly built document and records the
        // definition's name in the shared message builder.
        if (!canGenereteDocument)
        {
            derivedDocument = null;
            createErrorMessage(invalidDocumentTypeNamesMessageBuilder, derivedDocumentDefinition);
        }

        return derivedDocument;
    }

    /**
     * Generate lines for derived document based on given derivation rule.
     * @param derivedDocument Document for which new lines will be created.
     * @param documentDerivationDefinition Rule describing which data from consumer promotion should be copied into derived document.
     * @exception Exception Default exception.
     * @return True, if some line has received a quantity. False otherwise.
     */
    private boolean generateLinesForDerivedDocument(@NonNull BasicDocument derivedDocument, @NonNull DocumentDerivationDefinition documentDerivationDefinition) throws Exception
    {
        // Starts false and becomes true only when at least one line receives a quantity, so a
        // category with no positive quantities makes the whole document fail.
        boolean result = false;
        SparseArray<SparseArray<ConsumerPromotionObject>> allObjects = _consumerPromotion.getObjects();
        // The outer array is keyed by object category id, matching the rule's restriction element
        // id; a category with no objects yields null and no lines.
        SparseArray<ConsumerPromotionObject> categoryObjects = allObjects.get(documentDerivationDefinition.getObjectRestrictionEntityElementId());

        if (categoryObjects != null)
        {
            ProductCatalogEntryRepository productCatalogEntryRepository = (ProductCatalogEntryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductCatalogEntry.getValue());

            int productId;
            BigDecimal pseudoQuantity;
            BigDecimal cost;
            int size = categoryObjects.size();

            // Determine which value should be copied to lines.
            boolean isQuantity = documentDerivationDefinition.getDocumentDerivationValueTypeId().equals(9);
            // Value type 9 selects pseudo quantities and 10 selects costs; any other value type
            // matches no object and produces no lines.
            boolean isCost = documentDerivationDefinition.getDocumentDerivationValueTypeId().equals(10);

            ConsumerPromotionObject consumerPromotionObject;
            BasicDocumentLine basicDocumentLine;
            int productCatalogEntryId;

            for (int i = 0; i < size; i++)
            {
                consumerPromotionObject = categoryObjects.valueAt(i);

                pseudoQuantity = consumerPromotionObject.getPseudoQuantity();
                cost = consumerPromotionObject.getCost();

                // Only strictly positive values qualify. For example, with value type 9 an object
                // with pseudo quantity 5 gets a line, while one with 0 or null is skipped.
                if ((isQuantity && pseudoQuantity != null && pseudoQuantity.compareTo(BigDecimal.ZERO) > 0) ||
                    (isCost && cost != null && cost.compareTo(BigDecimal.ZERO) > 0))
                {
                    productId = consumerPromotionObject.getObjectEntityElementId();
                    // The catalog entry is looked up in the catalog already set on the document,
                    // so that catalog must be assigned before lines are generated.
                    productCatalogEntryId = productCatalogEntryRepository.getProductCatalogEntryId(productId, derivedDocument.getProductCatalogId());

                    basicDocumentLine = derivedDocument.createNewDocumentLine(productCatalogEntryId, productId, null,
                            0, null, 0, null, null, null, null);

                    // The unit is applied only if available, so the following check on getUnitId
                    // decides whether the quantity can be written.
                    basicDocumentLine.setUnitIdIfAvailable(consumerPromotionObject.getUnitId());

                    // Cost-matched lines are created but never set result to true or receive a
                    // value here; only a quantity line with a unit counts toward success.
                    if (isQuantity && basicDocumentLine.getUnitId() != null)
                    {
                        basicDocumentLine.setPseudoQuantity(pseudoQuantity);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resolves the catalog for the derived document from the rule's object category, or returns
     * null when no single matching catalog exists.
     */
    private Integer getProductCatalog(@NonNull DocumentDerivationDefinition documentDerivationDefinition, @NonNull DocumentDefinition derivedDocumentDefinition) throws Exception
    {
        Integer result = null;

        ConsumerPromotionObjectCategory consumerPromotionObjectCategory =
                ConsumerPromotionObjectCategory.find(documentDerivationDefinition.getObjectRestrictionEntityElementId());

        DocumentRepository documentRepository = (DocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());

        // Lists the catalogs the derived document definition may use, which the category's catalog
        // must belong to.
        List<Integer> docProductCatalogIds = documentRepository.getAvailableProductCatalogForDocumentDefinition(derivedDocumentDefinition.getDocumentDefinitionId());

        ConsumerPromotionObjectCategoryRepository consumerPromotionObjectCategoryRepository = (ConsumerPromotionObjectCategoryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionObjectCategory.getValue());

        List<Integer> categoryProductCatalogIds =
                consumerPromotionObjectCategoryRepository.getProductCatalogList(consumerPromotionObjectCategory.getConsumerPromotionObjectCategoryId());

        // Only a single category catalog that is also available for the document definition is accepted.
        if (categoryProductCatalogIds.size() == 1 && docProductCatalogIds.contains(categoryProductCatalogIds.get(0)))
        {
            // For example, category catalogs [12] with document catalogs [3, 12] give 12; category
            // catalogs [12, 14] or [7] with the same document list give null.
            result = categoryProductCatalogIds.get(0);
        }

        return result;
    }

    /**
     * Returns repository for status workflow entity.
     * @return Repository for status workflow entity.
     * @exception Exception Default exception.
     */
    @NonNull
    private StatusWorkflowRepository getStatusWorkflowRepository() throws Exception
    {
        // Created on first use and reused for all later documents this factory builds.
        if (_statusWorkflowRepository == null)
        {
            _statusWorkflowRepository = new StatusWorkflowRepository();
        }

        return _statusWorkflowRepository;
    }

    //endregion
}
