/*
 * Builds derived documents from an existing Document by following its derivation definitions, and
 * lists the definitions that could be generated on request. Each public entry point first stores
 * the source document and its definition in _document and _documentDefinition, and every private
 * helper reads those fields, so a public method must run before any helper and the instance keeps
 * the source from the most recent call. A definition passes through
 * checkDocumentDerivationDefinition, then canGenereteDerivedDocument, then the inventory-type
 * checks, and only then does generateDerivedDocument create the object and fill its header, roles,
 * inventories, attributes, amounts and lines. In generateDerivedDocuments the names of rejected
 * derived definitions are collected in one StringBuilder and shown to the user as a single warning
 * toast.
 */
package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.EntityState;
import zallatia.controls.notification.NotificationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentExecutionLevel;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.NotificationManager;

class DerivedDocumentFromDocumentFactory extends mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory
{
    /**
     * Source document, set by every public method before any helper runs; all private helpers read
     * it instead of taking it as a parameter.
     */
    private Document _document;
    /**
     * Definition of _document, captured together with it; boundaryConditionsSatisfied compares it
     * with the derived definition's stereotype, role types, execution level and product
     * multiplication flag.
     */
    private DocumentDefinition _documentDefinition;

    /**
     * Runs the generation checks in order and stops at the first failure: trigger attribute values
     * of the source, boundaryConditionsSatisfied, checkSalesPromotionValues, and whether the
     * source has any line usable for this content type, value type and derived definition. Only a
     * boundary failure appends the derived definition to the message builder. Trigger, promotion
     * and line failures return false without a message. The builder is null when called from
     * getAvailableDocumentTypesToGenerateUponRequestCollection.
     */
    private boolean canGenereteDerivedDocument(DocumentDerivationDefinition item,
                                               DocumentDefinition derivedDocumentDefinition,
                                               StringBuilder invalidDocumentTypeNamesMessageBuilder,
                                               boolean isPreviewAvailable) throws Exception
    {
        boolean isValid = item.isTriggerAttributeValueValid(_document.getAllAttributes());

        if (isValid)
        {
            isValid = boundaryConditionsSatisfied(item, derivedDocumentDefinition,
                    isPreviewAvailable);

            if (isValid)
            {
                // The value type is read once here and used by both the promotion check and the
                // line check.
                Integer documentDerivationValueTypeId = item.getDocumentDerivationValueTypeId();

                isValid = checkSalesPromotionValues(documentDerivationValueTypeId);

                if (isValid)
                {
                    Integer documentDerivationContentTypeId = item.getDocumentDerivationContentTypeId();
                    // The derived definition is passed along, so the line check can depend on the
                    // target as well as the source.
                    isValid = _document.isAnyValidLine(documentDerivationContentTypeId, documentDerivationValueTypeId, derivedDocumentDefinition);
                }
            }
            else
            {
                createErrorMessage(invalidDocumentTypeNamesMessageBuilder, derivedDocumentDefinition);
            }
        }

        return isValid;
    }

    /**
     * Returns false only for value type 6 when neither the gross nor the net promotion discount of
     * the source is positive; a null type or any other type passes. Example: gross 0 and net null
     * gives false, while gross 0 and net 2.50 gives true. Value type 6 is also the case in which
     * rewriteHeaderValues copies the promotion discount amounts into the derived header.
     */
    private boolean checkSalesPromotionValues(Integer documentDerivationValueTypeId)
    {
        boolean result = true;

        if (documentDerivationValueTypeId != null)
        {
            switch (documentDerivationValueTypeId)
            {
                case 6:

                    // A null discount counts as not positive. compareTo ignores scale, so 0.00 is
                    // treated the same as 0.
                    if ((_document.getGrossPromotionDiscountValue() != null && _document.getGrossPromotionDiscountValue().compareTo(
                            BigDecimal.ZERO) > 0) || (_document.getNetPromotionDiscountValue() != null && _document.getNetPromotionDiscountValue().compareTo
                            (BigDecimal.ZERO) > 0))
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }

                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Creates and fills one derived document. It returns null when the derived stereotype is
     * neither BasicDocument nor AmountDocument, or when the catalog or inventory checks fail after
     * the object is built. setupBasicHeaderValues must run before the content type 4 check because
     * that is where the product catalog id is assigned. Inventories are loaded before attributes
     * and header amounts are copied, and lines are generated last. Callers must handle a null
     * result.
     */
    @Nullable
    private Document generateDerivedDocument(@NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                             @Nullable InventoryType inventoryType, @Nullable InventoryType valueInventoryType,
                                             @Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder) throws Exception
    {
        DocumentDefinition derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();
        DocumentStereotype derivedDocumentStereotype = derivedDocumentDefinition.getDocumentStereotype();
        Document derivedDocument = null;

        // Any other stereotype leaves derivedDocument null, so nothing below runs and no message
        // is added for it.
        switch (derivedDocumentStereotype)
        {
            case BasicDocument:
                derivedDocument = new BasicDocument();
                break;

            case AmountDocument:
                derivedDocument = new AmountDocument();
                break;
        }

        if (derivedDocument != null)
        {
            // Marks the object as a new derived document and takes over the source's
            // block-target-calculation flag before any header values are set.
            derivedDocument.setIsNewDerivedDocument(true);
            derivedDocument.setBlockTargetCalculation(_document.isBlockTargetCalculation());

            Integer documentDerivationContentTypeId = documentDerivationDefinition.getDocumentDerivationContentTypeId();

            setupBasicHeaderValues(documentDerivationDefinition, derivedDocument);

            boolean isValid = true;

            // Source roles are written into the derived document through the derivation's role
            // map, which may be null.
            _document.rewriteDocumentRole(derivedDocumentDefinition, derivedDocument,
                    documentDerivationDefinition.getDocumentDerivationRoleDefinition());

            // For this content type the product catalog must have been resolved from the derived definition
            if (documentDerivationContentTypeId.equals(4))
            {
                // For content type 4 the catalog comes from the repository lookup in
                // setupBasicHeaderValues. If no catalog is configured for the derived definition,
                // generation fails here.
                if (derivedDocument.getProductCatalogId() != null)
                {
                    isValid = true;
                }
                else
                {
                    isValid = false;
                }
            }

            // The caller passes an inventory type only after finding it and confirming that no
            // inventory instance is required. A false result from either load rejects the
            // document.
            if (isValid && inventoryType != null)
            {
                isValid = derivedDocument.loadInventory();
            }

            if (isValid && valueInventoryType != null)
            {
                isValid = derivedDocument.loadValueInventory();
            }

            // Reached only when the catalog check and both inventory loads passed. Attributes are
            // copied first, then the header amounts are rewritten for the value type, and lines
            // are generated last.
            if (isValid)
            {
                _document.copyAttributeValues(derivedDocument);
                rewriteHeaderValues(documentDerivationDefinition, derivedDocument);

                Integer documentDerivationValueTypeId = documentDerivationDefinition.getDocumentDerivationValueTypeId();

                // Content types 2 to 6 get lines generated from the source. Any other content
                // type, for example 1, gets no lines generated here.
                switch (documentDerivationContentTypeId)
                {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:

                        _document.generateLinesForDerivedDocument(derivedDocument,
                                documentDerivationValueTypeId, documentDerivationContentTypeId);

                        break;
                    default:
                        break;
                }
            }
            else
            {
                // The partly built object is dropped so the caller receives null, and the derived
                // definition is recorded in the message builder.
                derivedDocument = null;

                createErrorMessage(invalidDocumentTypeNamesMessageBuilder, derivedDocumentDefinition);
            }
        }

        return derivedDocument;
    }

    /**
     * Returns true only when the derived role list contains Customer and the source has a party
     * for the mapped master role that passes checkAddressation for the derived definition's
     * availability id. Each role is mapped through the derivation map, and falls back to itself
     * when there is no map or no entry. Non-Customer roles do not change the result, so an empty
     * list, a list without Customer, or a missing customer party gives false. Each Customer entry
     * that has a party overwrites the previous result.
     */
    private boolean partyRoleIdIsValid(DocumentDefinition derivedDocumentDefinition,
                                       Map<DocumentRoleType, DocumentRoleType> documentDerivationRoleDefinition,
                                       List<Integer> documentRoleTypeCollection) throws Exception
    {
        boolean isValid = false;

        for (Integer documentRoleTypeId : documentRoleTypeCollection)
        {
            DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);

            DocumentRoleType masterDocumentRoleType = null;

            if (documentDerivationRoleDefinition != null)
            {
                masterDocumentRoleType = documentDerivationRoleDefinition.get(documentRoleType);
            }

            // Without a mapping entry, the party is read from the same role on the source.
            if (masterDocumentRoleType == null)
            {
                masterDocumentRoleType = documentRoleType;
            }

            if (documentRoleType.equals(DocumentRoleType.Customer))
            {
                Integer clientPartySummaryId = _document.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue());

                if (clientPartySummaryId != null)
                {
                    // A new TaskPartyList with a null argument is created for each check, only to
                    // call checkAddressation.
                    TaskPartyList partyList = new TaskPartyList(null);

                    isValid = partyList.checkAddressation(derivedDocumentDefinition.getActionDefinitionAvailabilityId(), clientPartySummaryId);
                }
            }
        }

        return isValid;
    }

    /**
     * Copies the currency and seven header amounts from the source, choosing the source amounts by
     * value type. Types 2 and 5 use the plain net and gross values, type 3 the values after
     * discount, type 4 the discount amounts, and type 6 the promotion discount amounts. In each
     * case the after-discount value equals the value, and both discount amounts and the header
     * percent are zero. Any other value type leaves all seven null. Example: type 3 with source
     * net after discount 80 and gross after discount 98.40 gives derived net and net after
     * discount 80, and gross and gross after discount 98.40.
     */
    private void rewriteHeaderValues(DocumentDerivationDefinition documentDerivationDefinition,
                                     Document derivedDocument) throws Exception
    {
        // The currency is copied only when the derived definition has a price type; otherwise the
        // derived currency is set to null.
        Integer currencyId = documentDerivationDefinition.getDerivedDocumentDefinition().getPriceTypeId() == null ? null : _document.getCurrencyId();

        derivedDocument.setCurrencyId(currencyId);

        BigDecimal netValue = null;
        BigDecimal grossValue = null;
        BigDecimal netValueAfterDiscount = null;
        BigDecimal grossValueAfterDiscount = null;
        BigDecimal netDiscountValue = null;
        BigDecimal grossDiscountValue = null;
        BigDecimal headerDiscountPercent = null;

        Integer documentDerivationValueTypeId = documentDerivationDefinition.getDocumentDerivationValueTypeId();

        switch (documentDerivationValueTypeId)
        {
            case 2:
            case 5:
                netValue = _document.getNetValue();
                netValueAfterDiscount = netValue;
                grossValue = _document.getGrossValue();
                grossValueAfterDiscount = grossValue;
                headerDiscountPercent = BigDecimal.ZERO;
                // The same ZERO instance is assigned to the discount fields. BigDecimal is
                // immutable, so sharing it has no side effects.
                netDiscountValue = headerDiscountPercent;
                grossDiscountValue = headerDiscountPercent;
                break;

            case 3:
                netValue = _document.getNetValueAfterDiscount();
                netValueAfterDiscount = netValue;
                grossValue = _document.getGrossValueAfterDiscount();
                grossValueAfterDiscount = grossValue;
                headerDiscountPercent = BigDecimal.ZERO;
                netDiscountValue = headerDiscountPercent;
                grossDiscountValue = headerDiscountPercent;
                break;

            case 4:
                netValue = _document.getNetDiscountValue();
                netValueAfterDiscount = netValue;
                grossValue = _document.getGrossDiscountValue();
                grossValueAfterDiscount = grossValue;
                headerDiscountPercent = BigDecimal.ZERO;
                netDiscountValue = headerDiscountPercent;
                grossDiscountValue = headerDiscountPercent;
                break;

            case 6:
                netValue = _document.getNetPromotionDiscountValue();
                netValueAfterDiscount = netValue;
                grossValue = _document.getGrossPromotionDiscountValue();
                grossValueAfterDiscount = grossValue;
                headerDiscountPercent = BigDecimal.ZERO;
                netDiscountValue = headerDiscountPercent;
                grossDiscountValue = headerDiscountPercent;
                break;
        }

        derivedDocument.setNetValue(netValue);
        derivedDocument.setGrossValue(grossValue);
        derivedDocument.setNetValueAfterDiscount(netValueAfterDiscount);
        derivedDocument.setGrossValueAfterDiscount(grossValueAfterDiscount);
        derivedDocument.setNetDiscountValue(netDiscountValue);
        derivedDocument.setGrossDiscountValue(grossDiscountValue);
        derivedDocument.setHeaderDiscountPercent(headerDiscountPercent);

        // For amount documents the tax is gross minus net; for example, gross 123 and net 100 give
        // tax 23. If either value is null, as with an unlisted value type, the tax is left unset.
        if (documentDerivationDefinition.getDerivedDocumentDefinition().getDocumentStereotype() == DocumentStereotype.AmountDocument)
        {
            if (netValue != null && grossValue != null)
            {
                derivedDocument.setTax(grossValue.subtract(netValue));
            }
        }
    }

    /**
     * Public single-definition entry. It calls the private overload directly, so none of the
     * trigger, boundary, promotion, line or inventory-instance checks from
     * generateDerivedDocuments run here, and the caller supplies the inventory types already
     * resolved. Returns null when the support object is not a Document.
     */
    @Override
    @Nullable
    public Document generateDerivedDocument(@NonNull DerivedDocumentSupport derivedDocumentSupport,
                                            @NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                            @Nullable InventoryType inventoryType, @Nullable InventoryType valueInventoryType,
                                            @Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder) throws Exception
    {
        Document derivedDocument = null;

        if (derivedDocumentSupport instanceof Document)
        {
            // Both fields must be set before the private overload runs, because it and its helpers
            // read them.
            _document = (Document) derivedDocumentSupport;
            _documentDefinition = _document.getDocumentDefinition();

            derivedDocument = generateDerivedDocument(documentDerivationDefinition, inventoryType,
                    valueInventoryType, invalidDocumentTypeNamesMessageBuilder);
        }

        return derivedDocument;
    }

    /**
     * Tries every derivation definition of the source in list order and collects each derived
     * document that passes all checks, together with its preview flag. A definition is skipped
     * when checkDocumentDerivationDefinition or canGenereteDerivedDocument rejects it, when an
     * inventory or value inventory type requires an inventory instance, or when generation returns
     * null. Returns an empty collection, and leaves the fields unchanged, when the object is not a
     * Document or has no definitions.
     */
    @Override
    @NonNull
    public DerivedDocumentCollection generateDerivedDocuments(@NonNull DerivedDocumentSupport derivedDocumentSupport) throws Exception
    {
        DerivedDocumentCollection derivedDocumentCollection = new DerivedDocumentCollection();

        if (derivedDocumentSupport instanceof Document)
        {
            List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = derivedDocumentSupport.getDocumentDerivationDefinitionCollection();

            if (!documentDerivationDefinitionCollection.isEmpty())
            {
                _document = (Document) derivedDocumentSupport;
                _documentDefinition = _document.getDocumentDefinition();

                StringBuilder invalidDocumentTypeNamesMessageBuilder = new StringBuilder();

                for (DocumentDerivationDefinition documentDerivationDefinition : documentDerivationDefinitionCollection)
                {
                    DocumentDefinition derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();

                    // The third argument is false here, while the on-request listing passes true.
                    boolean canGenerate = checkDocumentDerivationDefinition(_document, documentDerivationDefinition, false);

                    if (canGenerate)
                    {
                        // When a preview is available, boundaryConditionsSatisfied skips the
                        // budget check and the role-type subset check. The same flag is stored
                        // with each generated document.
                        boolean isPreviewAvailable = isPreviewAvailable(_document, documentDerivationDefinition);
                        boolean isValid = canGenereteDerivedDocument(documentDerivationDefinition, derivedDocumentDefinition, invalidDocumentTypeNamesMessageBuilder, isPreviewAvailable);

                        if (isValid)
                        {
                            Integer inventoryTypeId = derivedDocumentDefinition.getInventoryTypeId();
                            InventoryType inventoryType = null;
                            InventoryType valueInventoryType = null;
                            Integer valueInventoryTypeId = derivedDocumentDefinition.getValueInventoryTypeId();

                            // An inventory type that cannot be found leaves isValid true. Only a
                            // found type that requires an inventory instance rejects the
                            // definition, and the value inventory type is checked only when the
                            // first check passed.
                            if (inventoryTypeId != null || valueInventoryTypeId != null)
                            {
                                if (inventoryTypeId != null)
                                {
                                    inventoryType = InventoryType.find(inventoryTypeId);

                                    if (inventoryType != null)
                                    {
                                        if (inventoryType.isInventoryInstanceRequired())
                                        {
                                            isValid = false;
                                        }
                                        else
                                        {
                                            isValid = true;
                                        }
                                    }
                                }

                                if (isValid && valueInventoryTypeId != null)
                                {
                                    valueInventoryType = InventoryType.find(valueInventoryTypeId);

                                    if (valueInventoryType != null)
                                    {
                                        if (valueInventoryType.isInventoryInstanceRequired())
                                        {
                                            isValid = false;
                                        }
                                        else
                                        {
                                            isValid = true;
                                        }
                                    }
                                }

                                // The inherited header text is written only when the builder is
                                // still empty, and each rejected name ends with a newline. For
                                // example, names A and B give the header followed by "A\n" and
                                // "B\n".
                                if (!isValid)
                                {
                                    if (invalidDocumentTypeNamesMessageBuilder.length() == 0)
                                    {
                                        invalidDocumentTypeNamesMessageBuilder.append(INVALID_CONFIGURATION_FOR_DOCUMENT_TYPES_MESSAGE);
                                    }

                                    invalidDocumentTypeNamesMessageBuilder.append(derivedDocumentDefinition.getName());
                                    invalidDocumentTypeNamesMessageBuilder.append("\n");
                                }
                            }

                            if (isValid)
                            {
                                Document derivedDocument = generateDerivedDocument(documentDerivationDefinition, inventoryType,
                                        valueInventoryType, invalidDocumentTypeNamesMessageBuilder);

                                if (derivedDocument != null)
                                {
                                    derivedDocumentCollection.add(derivedDocument, isPreviewAvailable);
                                }
                            }
                        }
                    }
                }

                // One warning toast after the loop shows everything in the builder, including
                // entries added by canGenereteDerivedDocument and generateDerivedDocument.
                if (invalidDocumentTypeNamesMessageBuilder.length() > 0)
                {
                    NotificationManager.notifyUserByToast("Błąd konfiguracji", invalidDocumentTypeNamesMessageBuilder.toString(),
                            NotificationType.Warning, null, 15);
                }
            }
        }

        return derivedDocumentCollection;
    }

    /**
     * Lists the derivation definitions that pass the same checks as generateDerivedDocuments,
     * without building any document. checkDocumentDerivationDefinition receives true here, and no
     * message builder is passed, so failures add no message and no toast is shown. The definition
     * list is read before the Document type check; a non-Document support object yields an empty
     * result.
     */
    @NonNull
    @Override
    public Collection<DocumentDerivationDefinition> getAvailableDocumentTypesToGenerateUponRequestCollection(
            @NonNull DerivedDocumentSupport derivedDocumentSupport, boolean onlyFirst) throws Exception
    {
        Collection<DocumentDerivationDefinition> result = new ArrayList<DocumentDerivationDefinition>();

        List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = derivedDocumentSupport
                .getDocumentDerivationDefinitionCollection();

        if (derivedDocumentSupport instanceof Document && !documentDerivationDefinitionCollection.isEmpty())
        {
            _document = (Document)derivedDocumentSupport;
            _documentDefinition = _document.getDocumentDefinition();

            Iterator<DocumentDerivationDefinition> iterator = documentDerivationDefinitionCollection.iterator();

            // With onlyFirst false the loop covers the whole list. With onlyFirst true it stops
            // once the result holds one definition, so the result has at most one entry.
            while ((!onlyFirst || result.isEmpty()) && iterator.hasNext())
            {
                DocumentDerivationDefinition documentDerivationDefinition = iterator.next();
                DocumentDefinition derivedDocumentDefinition = documentDerivationDefinition.getDerivedDocumentDefinition();

                boolean canGenerate = checkDocumentDerivationDefinition(_document, documentDerivationDefinition, true);

                if (canGenerate)
                {
                    boolean isPreviewAvailable = isPreviewAvailable(_document, documentDerivationDefinition);
                    boolean isValid = canGenereteDerivedDocument(documentDerivationDefinition, derivedDocumentDefinition, null, isPreviewAvailable);

                    if (isValid)
                    {
                        Integer inventoryTypeId = derivedDocumentDefinition.getInventoryTypeId();
                        Integer valueInventoryTypeId = derivedDocumentDefinition.getValueInventoryTypeId();

                        // Uses the same inventory-instance rule as generateDerivedDocuments, but
                        // the found types are not kept because nothing is generated here.
                        if (inventoryTypeId != null || valueInventoryTypeId != null)
                        {
                            if (inventoryTypeId != null)
                            {
                                InventoryType inventoryType = InventoryType.find(inventoryTypeId);

                                if (inventoryType != null)
                                {
                                    if (inventoryType.isInventoryInstanceRequired())
                                    {
                                        isValid = false;
                                    }
                                    else
                                    {
                                        isValid = true;
                                    }
                                }
                            }

                            if (isValid && valueInventoryTypeId != null)
                            {
                                InventoryType valueInventoryType = InventoryType.find(valueInventoryTypeId);

                                if (valueInventoryType != null)
                                {
                                    if (valueInventoryType.isInventoryInstanceRequired())
                                    {
                                        isValid = false;
                                    }
                                    else
                                    {
                                        isValid = true;
                                    }
                                }
                            }
                        }

                        if (isValid)
                        {
                            result.add(documentDerivationDefinition);
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * Applies the structural rules between the source and the derived definition; each step runs
     * only when all earlier steps passed. The rules are: the derived definition exists and has no
     * availability document definition id; an amount source derives only amount documents; without
     * a preview, no budget type is defined for the derived definition; the source catalog is
     * allowed; the source has every remapped role type; partyRoleIdIsValid accepts the customer;
     * execution levels agree; and the promotion and product multiplication rules hold.
     */
    private boolean boundaryConditionsSatisfied(@NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                                DocumentDefinition derivedDocumentDefinition, boolean isPreviewAvailable) throws Exception
    {
        boolean isValid = derivedDocumentDefinition != null;

        if (isValid)
        {
            isValid = derivedDocumentDefinition.getAvailabilityDocumentDefinitionId() == null;

            if (isValid)
            {
                DocumentStereotype derivedDocumentStereotype = derivedDocumentDefinition.getDocumentStereotype();

                // Example: an amount source with a basic derived definition fails; a basic source
                // with an amount derived definition passes this step.
                if (_documentDefinition.getDocumentStereotype().equals(DocumentStereotype.AmountDocument)
                        && !derivedDocumentStereotype.equals(DocumentStereotype.AmountDocument))
                {
                    isValid = false;
                }
                else
                {
                    isValid = true;
                }

                if (isValid)
                {
                    BudgetTypeRepository budgetTypeRepository = getBudgetTypeRepository();

                    // A preview skips the budget lookup entirely. Otherwise a budget type
                    // registered for the derived definition, looked up by entity type
                    // DocumentDefinition and its id, blocks the derivation.
                    if (isPreviewAvailable ||
                            !budgetTypeRepository.existsBudgetTypeForFact(EntityType.DocumentDefinition.getValue(),
                                    derivedDocumentDefinition.getDocumentDefinitionId()))
                    {
                        isValid = true;
                    }
                    else
                    {
                        isValid = false;
                    }

                    if (isValid)
                    {
                        // A derived definition without a product type passes, and so does content
                        // type 4, whose catalog comes from the repository in
                        // setupBasicHeaderValues. Otherwise the source catalog must be among those
                        // available to the derived definition, and a source without a catalog also
                        // passes. Example: source catalog 7 with available [3, 5] fails; with [7]
                        // it passes.
                        if (derivedDocumentDefinition.getProductTypeId() == null)
                        {
                            isValid = true;
                        }
                        else
                        {
                            if (documentDerivationDefinition.getDocumentDerivationContentTypeId().equals(4))
                            {
                                isValid = true;
                            }
                            else
                            {
                                Integer productCatalogId = _document.getProductCatalogId();

                                DocumentRepository documentRepository = getDocumentRepository();

                                List<Integer> availableProductCatalogForDocumentDefinition =
                                        documentRepository.getAvailableProductCatalogForDocumentDefinition(
                                                derivedDocumentDefinition.getDocumentDefinitionId());

                                if (productCatalogId != null && !availableProductCatalogForDocumentDefinition.contains(productCatalogId))
                                {
                                    isValid = false;
                                }
                                else
                                {
                                    isValid = true;
                                }
                            }
                        }

                        if (isValid)
                        {
                            List<Integer> derivedDocumentRoleTypeCollection = derivedDocumentDefinition.getDocumentRoleTypeCollection();

                            Map<DocumentRoleType, DocumentRoleType> documentDerivationRoleDefinition =
                                    documentDerivationDefinition.getDocumentDerivationRoleDefinition();

                            // Derived role types are translated through the derivation map so they
                            // can be compared with the source's role types, and unmapped roles
                            // keep their own id. Example: if the map sends role A to B, derived
                            // roles [A, C] become [B, C], and the source must have both B and C
                            // unless a preview is available.
                            List<Integer> derivedDocumentRoleTypeAfterRemappingCollection = new ArrayList<Integer>();

                            if (documentDerivationRoleDefinition != null)
                            {
                                for (Integer documentRoleTypeId : derivedDocumentRoleTypeCollection)
                                {
                                    DocumentRoleType type = DocumentRoleType.getType(documentRoleTypeId);

                                    DocumentRoleType documentRoleType = documentDerivationRoleDefinition.get(type);

                                    if (documentRoleType == null)
                                    {
                                        derivedDocumentRoleTypeAfterRemappingCollection.add(documentRoleTypeId);
                                    }
                                    else
                                    {
                                        derivedDocumentRoleTypeAfterRemappingCollection.add(documentRoleType.getValue());
                                    }
                                }
                            }
                            else
                            {
                                derivedDocumentRoleTypeAfterRemappingCollection.addAll(derivedDocumentRoleTypeCollection);
                            }

                            List<Integer> documentRoleTypeCollection = _documentDefinition.getDocumentRoleTypeCollection();

                            if (!isPreviewAvailable && !documentRoleTypeCollection.containsAll(derivedDocumentRoleTypeAfterRemappingCollection))
                            {
                                isValid = false;
                            }
                            else
                            {
                                isValid = true;
                            }

                            if (isValid)
                            {
                                // Receives the unmapped derived roles, because partyRoleIdIsValid
                                // does its own mapping for each role.
                                isValid = partyRoleIdIsValid(derivedDocumentDefinition, documentDerivationRoleDefinition, derivedDocumentRoleTypeCollection);

                                if (isValid)
                                {
                                    DocumentExecutionLevel documentExecutionLevel =
                                            derivedDocumentDefinition.getDocumentExecutionLevel();

                                    // A derived definition without an execution level accepts any
                                    // source; otherwise its level must equal the source's level.
                                    if (documentExecutionLevel != null && !documentExecutionLevel.equals(
                                            _documentDefinition.getDocumentExecutionLevel()))
                                    {
                                        isValid = false;
                                    }
                                    else
                                    {
                                        isValid = true;
                                    }

                                    if (isValid)
                                    {
                                        boolean deriveredIsAmount = false;
                                        DocumentStereotype deriveredStereotype = derivedDocumentDefinition.getDocumentStereotype();

                                        if (deriveredStereotype != null && deriveredStereotype.equals(DocumentStereotype.AmountDocument))
                                        {
                                            deriveredIsAmount = true;
                                        }

                                        // Applies only to a BasicDocument source. A sales
                                        // promotion that is present and not Deleted blocks any
                                        // non-amount derived document, unless the derived
                                        // definition explicitly allows product multiplication;
                                        // null counts as not allowed.
                                        if (_document instanceof BasicDocument)
                                        {
                                            BasicDocument basicDocument =
                                                    (BasicDocument)_document;

                                            if (basicDocument.getSalesPromotion() != null && basicDocument.getSalesPromotion()
                                                    .getState() != EntityState.Deleted && !deriveredIsAmount
                                                    && (basicDocument.getSalesPromotion() == null ||
                                                    derivedDocumentDefinition.allowProductMultiplication() == null ||
                                                    !derivedDocumentDefinition.allowProductMultiplication()))
                                            {
                                                isValid = false;
                                            }
                                            else
                                            {
                                                isValid = true;
                                            }
                                        }

                                        if (isValid)
                                        {
                                            // When the source definition allows product
                                            // multiplication, a non-amount derived definition must
                                            // also allow it. Example: source true, derived null,
                                            // basic target fails; the same pair with an amount
                                            // target passes.
                                            if (_documentDefinition.allowProductMultiplication() != null && _documentDefinition.allowProductMultiplication()
                                                    && !deriveredIsAmount
                                                    && (!_documentDefinition.allowProductMultiplication()
                                                    || derivedDocumentDefinition.allowProductMultiplication() == null
                                                    || !derivedDocumentDefinition.allowProductMultiplication()))
                                            {
                                                isValid = false;
                                            }
                                            else
                                            {
                                                isValid = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Fills the header of a new derived document: links to the source by id and object,
     * initialization, derived definition and id, first status, product catalog, communication, and
     * concerned entity. The source links are set before initializeNewDocument, and the definition
     * after it.
     */
    private void setupBasicHeaderValues(DocumentDerivationDefinition item, Document derivedDocument) throws Exception
    {
        DocumentDefinition derivedDocumentDefinition = item.getDerivedDocumentDefinition();
        int derivedDocumentDefinitionId = derivedDocumentDefinition.getDocumentDefinitionId();

        derivedDocument.setDerivedFromDocumentId(_document.getDocumentId());

        derivedDocument.setDerivedFromDocument(_document);

        derivedDocument.initializeNewDocument();

        derivedDocument.setDocumentDefinition(derivedDocumentDefinition);
        derivedDocument.setDocumentDefinitionId(derivedDocumentDefinitionId);

        //Set first available status
        StatusWorkflowRepository statusWorkflowRepository = _document.getStatusWorkflowRepository();
        // The first status id for the derived definition's workflow comes from the source's status
        // workflow repository. It is called with this factory and the Realized marker value.
        Integer statusIdForDerivedDocument = statusWorkflowRepository.getFirstStatusId(this,
                derivedDocumentDefinition.getStatusWorkflowDefinitionId(),
                StatusMarkerDefinition.Realized.getValue());

        derivedDocument.setStatusId(statusIdForDerivedDocument);

        // Content type 4 takes the catalog configured for the derived definition from the
        // repository; if that is null, generateDerivedDocument later rejects the document. Other
        // types copy the source catalog only when the derived definition has a product type.
        if (item.getDocumentDerivationContentTypeId().equals(4))
        {
            DocumentRepository documentRepository = getDocumentRepository();
            Integer productCatalogId = documentRepository.getProductCatalogId(derivedDocumentDefinitionId);

            derivedDocument.setProductCatalogId(productCatalogId);
        }
        else
        {
            derivedDocument.setProductCatalogId(derivedDocumentDefinition.getProductTypeId() == null ? null : _document.getProductCatalogId());
        }

        Integer communicationId = _document.getCommunicationId();

        // The communication id is copied only when the source has one. The task id is then looked
        // up only when the source also has a current step, keyed by the derived definition id.
        if (communicationId != null)
        {
            derivedDocument.setCommunicationId(communicationId);

            if (_document.getCurrentStep() != null)
            {
                Integer communicationTaskIdForDocumentType = _document.getCurrentStep()
                        .getCommunicationTaskIdForDocumentType(derivedDocumentDefinitionId, false);

                derivedDocument.setCommunicationTaskId(communicationTaskIdForDocumentType);
            }
        }

        Communication communication = _document.getCommunication();

        // The communication object is copied independently of the id, so either can be set without
        // the other.
        if (communication != null)
        {
            derivedDocument.setCommunication(communication);
        }

        DocumentExecutionLevel documentExecutionLevel = derivedDocumentDefinition.getDocumentExecutionLevel();

        // Concerned entity ids are copied only when the derived definition has an execution level,
        // which boundaryConditionsSatisfied already required to match the source's level.
        if (documentExecutionLevel != null)
        {
            derivedDocument.setConcernsEntityId(_document.getConcernsEntityId());
            derivedDocument.setConcernsEntityElementId(_document.getConcernsEntityElementId());
        }
    }
}
