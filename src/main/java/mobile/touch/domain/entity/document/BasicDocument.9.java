package mobile.touch.domain.entity.document;

import android.util.Pair;
import zallatia.common.RoundUtils;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.document.DocumentRepository;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    private static final String DOCUMENT_REALIZATION_ERROR_MESSAGE;

    private static final String MAXIMUM_DISCOUNT_ERROR_MESSAGE;

    private static final String SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE;

    private boolean _refreshProductsForSetPromotion = true;
    private Integer _salesPromotionDefinitionId;
    private SalesPromotion _salesPromotion;
    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;

    private boolean _allProductsUsedInPromotionalDocument;
    private boolean _isClearing;
    private Boolean _shouldValidatePromotions;

    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
    private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
    private boolean _supplierIsRequired;
    private boolean _supplierIsRequiredForStep;
    private boolean _isDiscountOnlyDown;
    private boolean _isDocumentClearedBeforeBackToFirstStep;
    private boolean _finalizingShoppingCart;
    private boolean _interim;
    private OnValueChanged _onInventoryEntryChanged;

    SalesPromotionPriceBenefit _headerDiscountBenefit;

    @Override
    public PropertyValidation getValidateInfo(String propertyName) throws Exception
    {
        PropertyValidation validation;

        if(propertyName.equals("SupplierPartySummaryId"))
        {
            // The supplier is required when either the general flag or the step flag is set.
            validation = EntityValidationHelper.validateId(this,
                    propertyName,
                    getSupplierPartySummaryId(),
                    RequiredErrorMessage,
                    _supplierIsRequired || _supplierIsRequiredForStep);
        }
        else if (propertyName.equals("HeaderDiscountPercent") && _isDiscountOnlyDown)
        {
            // This runs before _headerDiscountBenefit is read below, which supplies the promotion
            // part of the ceiling.
            loadMaxHeaderDiscount();

            BigDecimal maxHeaderDiscount = null;

            if (_headerDiscountBenefit != null)
            {
                maxHeaderDiscount = _headerDiscountBenefit.getDiscount();
            }

            if (getDefaultHeaderDiscountPercent() != null)
            {
                if (maxHeaderDiscount != null)
                {
                    // The ceiling is the promotion benefit's discount plus the default header
                    // discount. For example, a benefit of 5 and a default of 10 give a maximum of
                    // 15. If only one of them is present, that one is the ceiling.
                    maxHeaderDiscount = maxHeaderDiscount.add(getDefaultHeaderDiscountPercent(), MathContext.DECIMAL128);
                }
                else
                {
                    maxHeaderDiscount = getDefaultHeaderDiscountPercent();
                }
            }

            validation =
                    EntityValidationHelper.validateBigDecimal(this, propertyName,
                            getHeaderDiscountPercent(), null, false, null, null,
                            maxHeaderDiscount, MAXIMUM_DISCOUNT_ERROR_MESSAGE, null);
        }
        else if (propertyName.equals("SalesPromotionDefinitionId"))
        {
            // Sprawdzana jest realizacja PS oraz spełnienie pozostałych parametrów PDK
            if (this.getClientPartySummaryId() != null && _salesPromotionDefinitionId != null &&
               (this.getState().equals(EntityState.New) || _shouldValidatePromotions))
            {
                // Both checks always run, with no short-circuit, so a failed promotion and a
                // failed document can each add their own error message.
                boolean promotionResult = checkPromotion();
                boolean documentResult = checkDocument();

                validation = new PropertyValidation();
                validation.setPropertyName(propertyName);

                List<ValidationInfo> validationInfoList = validation.getValidationInfoCollection();

                if (!promotionResult)
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setMessage(SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE);
                    validationInfo.setValidationType(ValidationType.Error);
                    validationInfoList.add(validationInfo);
                }

                if (!documentResult)
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setMessage(DOCUMENT_REALIZATION_ERROR_MESSAGE);
                    validationInfo.setValidationType(ValidationType.Error);
                    validationInfoList.add(validationInfo);
                }
                else//wyświetlenie komunikatu tylko w przypadku, gdy sprawdzenie PDK zakończy się sukcesem
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setValidationType(ValidationType.Ok);
                    validationInfoList.add(validationInfo);
                }
            }
            else
            {
                validation = EntityValidationHelper.getCorrectValidation(propertyName);
            }
        }
        else
        {
            validation = super.getValidateInfo(propertyName);
        }

        return validation;
    }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType budgetOperationValueType,
                                                         boolean isSalesPromotionsDimension, BudgetDimensionElementType salesPromotionsBudgetDimensionElementType,
                                                         Integer salesPromotionsEntityElementId, Budget budget, Integer timeEntityElementId)
    {
        BigDecimal result;

        if(isSalesPromotionsDimension)
        {
            // With no sales promotion attached, every operation type on the promotions dimension
            // yields zero.
            if(_salesPromotion != null)
            {
                switch (budgetOperationValueType)
                {
                    case NetValue:
                        BigDecimal netValue = _salesPromotion.getNetValue();

                        // A missing promotion net value is reported as zero instead of null.
                        if(netValue == null)
                        {
                            result = BigDecimal.ZERO;
                        }
                        else
                        {
                            result = netValue;
                        }

                        break;
                    case GrossValue:
                        BigDecimal grossValue = _salesPromotion.getGrossValue();

                        // A missing promotion gross value is reported as zero instead of null.
                        if(grossValue == null)
                        {
                            result = BigDecimal.ZERO;
                        }
                        else
                        {
                            result = grossValue;
                        }

                        break;
                    case NetValueAfterDiscount:
                        // Unlike net and gross value, the after-discount values are passed through
                        // from the promotion without replacing null with zero.
                        result = _salesPromotion.getNetDiscountValue();
                        break;
                    case GrossValueAfterDiscount:
                        result = _salesPromotion.getGrossDiscountValue();
                        break;
                    case NumberOfProducts:
                        result = getAllPromotionalLinesPseudoquantity();
                        break;
                    // At whole-document level, gift and freebie counts are always zero. Only the
                    // per-line overload counts them.
                    case NumberOfGifts:
                        result = BigDecimal.ZERO;
                        break;
                    case NumberOfFreebies:
                        result = BigDecimal.ZERO;
                        break;
                    case NumberOfDocuments:
                        result = getNumberOfDocuments();
                        break;
                    case POSPDTradeBenefitSettlementValue:
                        result = getTradeBenefitSettlementValue();
                        break;
                    case POSPDNonTradeBenefitSettlementValue:
                        result = getNonTradeBenefitSettlementValue();
                        break;
                    case BidValueAfterUncertainDiscount:
                        // The bid value is the non-trade settlement plus the trade settlement,
                        // added with the rounding context.
                        result = getNonTradeBenefitSettlementValue().add(getTradeBenefitSettlementValue(), RoundUtils.RoundMathContext);
                        break;
                    default:
                        result = BigDecimal.ZERO;
                        break;
                }
            }
            else
            {
                result = BigDecimal.ZERO;
            }
        }
        else
        {
            // The flag is false here because this branch runs only when isSalesPromotionsDimension
            // is false.
            result = super.getValueByBudgetOperationValueType(
                    budgetOperationValueType,
                    false,
                    salesPromotionsBudgetDimensionElementType,
                    salesPromotionsEntityElementId,
                    budget,
                    timeEntityElementId);
        }

        return result;
    }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
            BudgetOperationValueType budgetOperationValueType,
            BudgetDimensionElementType budgetDimensionElementType,
            Integer entityElementId,
            boolean isSalesPromotionsDimension,
            BudgetDimensionElementType salesPromotionsBudgetDimensionElementType,
            Integer salesPromotionsEntityElementId)
    {
        BigDecimal result;

        if(isSalesPromotionsDimension)
        {
            switch (budgetOperationValueType)
            {
                case NetValue:
                    result = getLinesNetValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;                    
                case GrossValue:
                    result = getLinesGrossValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case NetValueAfterDiscount:
                    result = getLinesNetDiscountValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case GrossValueAfterDiscount:
                    result = getLinesGrossDiscountValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case NumberOfProducts:
                    result = getLinesPseudoquantity(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case NumberOfGifts:
                case NumberOfFreebies:
                    result = getGiftBenefitsPseudoquantity(budgetType,  budgetDimensionElementType, entityElementId,
                            budgetOperationValueType == BudgetOperationValueType.NumberOfFreebies ? SalesPromotionGiftType.Freebie : SalesPromotionGiftType.FreeGift);
                    break;
                case NumberOfDocuments:
                    result = getNumberOfDocuments();
                    break;
                case POSPDTradeBenefitSettlementValue:
                    result = getLinesTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case POSPDNonTradeBenefitSettlementValue:
                    result = getLinesNonTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case BidValueAfterUncertainDiscount:

                    // For the gifts dimension only the non-trade settlement counts, and for the
                    // freebies dimension only the trade settlement counts. Any other dimension
                    // sums both. budgetDimensionElementType must be non-null for this case.
                    if(budgetDimensionElementType.equals(BudgetDimensionElementType.SalesPromotionGifts))
                    {
                        result = getLinesNonTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    }
                    else if(budgetDimensionElementType.equals(BudgetDimensionElementType.SalesPromotionFreebies))
                    {
                        result =getLinesTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    }
                    else
                    {
                        BigDecimal valueDiscountGift = getLinesNonTradeBenefitSettlementValue(
                                budgetType, budgetDimensionElementType, entityElementId);
                        BigDecimal valueDiscountFreebie = getLinesTradeBenefitSettlementValue(
                                budgetType, budgetDimensionElementType, entityElementId);

                        result = valueDiscountGift.add(valueDiscountFreebie, RoundUtils.RoundMathContext);
                    }

                    break;
                default:
                    result = BigDecimal.ZERO;
                    break;
            }
        }
        else
        {
            result = super.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, budgetDimensionElementType, entityElementId, isSalesPromotionsDimension, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
        }

        return result;
    }

    /**
     * Wskazuje czy którakolwiek z pozycji dokumentu jest zainicjalizowana.
     */
    public boolean hasInitializedLines()
    {
        boolean result = false;
        Iterator<BasicDocumentLine> iterator = _lines.iterator();

        // The scan stops at the first initialized line. Only _lines is checked, not the gratis
        // map, and an empty list yields false.
        while (iterator.hasNext() && !result)
        {
            BasicDocumentLine line = iterator.next();
            result = line.getIsInitialized();
        }

        return result;
    }

    @Override
    public boolean hasInventoryErrors()
    {
        boolean result = false;
        boolean shouldControlQuantityInInventory = shouldControlQuantityInInventory();
        InventoryStateVerificationMode verificationMode = getDocumentDefinition().getInventoryStateVerificationMode();
        // A null verification mode counts as not Lock, so no inventory errors are reported.
        boolean isLockMode = verificationMode != null && verificationMode.equals(InventoryStateVerificationMode.Lock);

        // Inventory state errors are reported only when quantity control is on and the
        // verification mode is Lock. Otherwise the result is always false.
        if (shouldControlQuantityInInventory && isLockMode)
        {
            result = hasInventoryStateErrors();
        }

        return result;
    }

    public boolean hasProductsRefreshForSetPromotion()
    {
        return _refreshProductsForSetPromotion;
    }

    @Override
    public boolean hasSelectedLines() throws Exception
    {
        return getLinesCount(false, true) > 0;
    }

    public boolean hasSelectedLinesWithRelatedDocument() throws Exception
    {
        boolean result = this.hasSelectedLines();

        // The related availability check document is consulted only when this document has no
        // selected lines and the related document exists.
        if ((!result) && (_relatedAvailabilityCheckDocument != null))
        {
            result = _relatedAvailabilityCheckDocument.hasSelectedLines();
        }

        return result;
    }

    /**
     * Inicjalizuje powiązany dokument sprawdzenia dostępności i przypisuje jego identyfikator do pozycji.
     */
    public void initializeNewAvailabilityCheckDocument() throws Exception
    {
        // _relatedAvailabilityCheckDocument must be non-null. It is initialized and its scopes are
        // saved only if it has no id yet, so a second call does not create it again.
        if (_relatedAvailabilityCheckDocument.getDocumentId() == null)
        {
            _relatedAvailabilityCheckDocument.initializeNewDocument();
            setRelatedAvailabilityDocumentId();

            // Scopes are saved only when the scope list was calculated, and the saved flag is set
            // after the save succeeds.
            if (_relatedAvailabilityCheckDocument.didCalculatedScopeList())
            {
                DocumentRepository repository = getDocumentRepository();
                repository.saveDocumentScopes(_relatedAvailabilityCheckDocument);
                _relatedAvailabilityCheckDocument.setDidSavedDocumentProductScope(true);
            }
        }

        // afterCreation runs on every call, whether or not the related document was initialized
        // just now.
        _relatedAvailabilityCheckDocument.afterCreation();

        List<AvailabilityCheckDocumentLine> collection = _relatedAvailabilityCheckDocument.getLines();
        // The id is read after initialization, so a newly created related document passes its
        // fresh id to this document and to its lines.
        Integer availabilityCheckDocumentId = _relatedAvailabilityCheckDocument.getDocumentId();
        super.setRelatedAvailabilityDocumentId(availabilityCheckDocumentId);

        for (AvailabilityCheckDocumentLine line : collection)
        {
            // Lines that already carry a document id keep it. Only lines without one are attached
            // to the related document.
            if (line.getDocumentId() == null)
            {
                line.setDocumentId(availabilityCheckDocumentId);
            }
        }
    }

    public void invokeInventoryEntryChanged() throws Exception
    {
        // Without a registered listener, the change notification is silently skipped.
        if (_onInventoryEntryChanged != null)
        {
            _onInventoryEntryChanged.changed();
        }
    }

    public boolean isAllProductsUsedInPromotionalDocument()
    {
        return _allProductsUsedInPromotionalDocument;
    }

    @Override
    public boolean isAnyValidLine(Integer contentTypeId, Integer valueTypeId,
                                  DocumentDefinition derivedDocumentDefinition) throws Exception
    {
        boolean result = false;

        // contentTypeId is switched on as an Integer, so it must be non-null. Unknown content
        // types leave the result false.
        switch (contentTypeId)
        {
            case 1: // Pozycje
                BigDecimal netValue = null;
                BigDecimal grossValue = null;

                switch (valueTypeId)
                {
                    case 2: // Wartość
                        // Values are read only for the listed measure kinds. For any other
                        // measure, or for an unknown value type, both stay null and the case
                        // yields false.
                        if(isQuantityValueMeasure() || isValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetValue();
                            grossValue = getGrossValue();
                        }
                        break;
                    case 3: // Wartość po rabacie
                        if(isQuantityValueMeasure() || isValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetValueAfterDiscount();
                            grossValue = getGrossValueAfterDiscount();
                        }
                        break;
                    // The discount value is not considered for a pure value measure. The
                    // promotional discount is considered only for a quantity-value measure.
                    case 4: // Wartość rabatu
                        if(isQuantityValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetDiscountValue();
                            grossValue = getGrossDiscountValue();
                        }
                        break;
                    case 6: // Wartość rabatu promocyjnego
                        if(isQuantityValueMeasure())
                        {
                            netValue = getNetPromotionDiscountValue();
                            grossValue = getGrossPromotionDiscountValue();
                        }
                        break;
                }

                // The document counts as valid when either the net or the gross value is strictly
                // positive. Zero and negative values do not count.
                if((netValue != null && netValue.compareTo(BigDecimal.ZERO) > 0)||
                   (grossValue != null && grossValue.compareTo(BigDecimal.ZERO) > 0))
                {
                    result = true;
                }

                break;
            case 2: //Wszystkie, 3: Gratisy
            case 3:
                    // Content type 3 scans only the gratis lines, while content type 2 scans all
                    // lines. The loop stops at the first valid line.
                    Iterator<BasicDocumentLine> iterator = contentTypeId.equals(3) ?
                            _gratises.values().iterator() :
                            getAllLines().iterator();

                    while(iterator.hasNext() && !result)
                    {
                        BasicDocumentLine line = iterator.next();
                        result = line.isLineValid(valueTypeId, contentTypeId, derivedDocumentDefinition.getDocumentDefinitionId());
                    }
                break;
            case 4: // Gadżet
                 Iterator<BasicDocumentLine> iteratorForGift = null;

                // A failure while building gift lines is handled here and treated as having no
                // gift lines, so the case yields false instead of throwing.
                try
                {
                    DocumentRepository documentRepository = this.getDocumentRepository();

                    Integer productCatalogEntryId = documentRepository.getProductCatalogId(
                            derivedDocumentDefinition.getDocumentDefinitionId());

                    // Gift lines are generated only when the derived definition has a product
                    // catalog entry. Otherwise the result stays false.
                    if(productCatalogEntryId != null)
                    {
                        List<BasicDocumentLine> gift = generateBasicDocumentLineForGift(productCatalogEntryId);
                        iteratorForGift = gift.iterator();
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                if (iteratorForGift != null)
                {
                    while(iteratorForGift.hasNext() && !result)
                    {
                        BasicDocumentLine line = iteratorForGift.next();

                        result = line.isLineValid(valueTypeId, contentTypeId, derivedDocumentDefinition.getDocumentDefinitionId());
                    }
                }

                break;
        }

        return result;
    }

    public boolean isClearing()
    {
        return _isClearing;
    }
    
    public boolean isDocumentClearedBeforeBackToFirstStep()
    {
        return _isDocumentClearedBeforeBackToFirstStep;
    }

    @Override
    public boolean isEveryLineDeleted() throws Exception
    {
        boolean result = true;
        Iterator<BasicDocumentLine> iterator = getAllLines().iterator();

        while (iterator.hasNext())
        {
            BasicDocumentLine line = iterator.next();
            EntityState state = line.getState();

            // A line counts as deleted if its state is Deleted or it has no save line. All lines
            // are scanned, and an empty document yields true.
            result &= (state == EntityState.Deleted) || !line.hasSaveLine();
        }

        return result;
    }

    /**
     * Wskazuje czy dokument finalizuje koszyk.
     *
     * @return Wartość wskazująca czy dokument finalizuje koszyk.
     */
    public boolean isFinalizingShoppingCart()
    {
        return _finalizingShoppingCart;
    }

    /**
     * Ustawia wartość wskazującą czy dokument finalizuje koszyk.
     *
     * @param finalizingShoppingCart Wartość wskazująca czy dokument finalizuje koszyk.
     */
    public void setFinalizingShoppingCart(boolean finalizingShoppingCart)
    {
        _finalizingShoppingCart = finalizingShoppingCart;
    }

    /**
     * Wskazuje czy jest to dokument tymczasowy.
     *
     * @return Wartość wskazująca czy jest to dokument tymczasowy.
     */
    public boolean isInterim()
    {
        return _interim;
    }

    /**
     * Ustawia wartość wskazującą czy jest to dokument tymczasowy.
     *
     * @param interim Wartość wskazująca czy jest to dokument tymczasowy.
     */
    public void setInterim(boolean interim)
    {
        _interim = interim;
    }

    /**
     * Wskazuje czy pozycja dokumentu pasuje do danych podanych jako kryteria.
     *
     * @param productCatalogEntryId Identyfikator produktu.
     * @param batchId Identyfikator partii towaru.
     * @param serialNumber Numer seryjny.
     * @param productInstanceId Identyfikator instancji produktu.
     * @param basicDocumentLineId Identyfikator pozycji dokumentu podstawowego.
     * @param inventoryEntryId Identyfikator pozycji stanów magazynowych.
     * @param line Pozycja dokumentu podstawowego.
     * @return Wartość wskazująca czy pozycja dokumentu pasuje do danych podanych jako kryteria.
     */
    public boolean isLineMatched(int productCatalogEntryId, Integer batchId, String serialNumber,
                                 Integer productInstanceId, Integer basicDocumentLineId, Integer inventoryEntryId,
                                 BasicDocumentLine line)
    {
        Integer productCatalogEntryIdFromDocument = line.getProductCatalogEntryId();

        Integer batchIdFromDocument = line.getBatchId();
        // Each optional criterion matches only when both sides are null or both are equal. A null
        // on one side only is a mismatch. For example, a line with no batch does not match a
        // batchId of 5.
        boolean batchIdMatch = (batchIdFromDocument == null && batchId == null) ||
                (batchIdFromDocument != null && batchIdFromDocument.equals(batchId));

        String serialNumberFromDocument = line.getSerialNumber();
        boolean serialNumberMatch = (serialNumberFromDocument == null && serialNumber == null) ||
                (serialNumberFromDocument != null && serialNumberFromDocument.equals(serialNumber));

        Integer productInstanceIdFromDocument = line.getProductInstanceId();
        boolean productInstanceIdMatch = (productInstanceIdFromDocument == null && productInstanceId == null) ||
                (productInstanceIdFromDocument != null && productInstanceIdFromDocument.equals(productInstanceId));

        boolean inventoryEntryIdMatch = true;

        // The inventory entry id is compared only at the ProductAndSerialNumber and
        // ProductInstance detail levels. At other levels it is ignored.
        if (getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
                || getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
        {
            Integer inventoryEntryIdFromDocument = line.getInventoryEntryId();
            inventoryEntryIdMatch = (inventoryEntryIdFromDocument == null && inventoryEntryId == null) ||
                    (inventoryEntryIdFromDocument != null && inventoryEntryIdFromDocument.equals(inventoryEntryId));
        }

        Integer basicDocumentLineIdFromDocument = line.getBasicDocumentLineId();
        boolean basicDocumentLineIdMatch = (basicDocumentLineIdFromDocument == null && basicDocumentLineId == null) ||
                (basicDocumentLineIdFromDocument != null && basicDocumentLineIdFromDocument.equals(basicDocumentLineId));

        // The line's product catalog entry id must be non-null, because equals is called on it.
        // The int argument is boxed before the comparison.
        return productCatalogEntryIdFromDocument.equals(productCatalogEntryId) && batchIdMatch &&
                serialNumberMatch && productInstanceIdMatch && basicDocumentLineIdMatch &&
                inventoryEntryIdMatch;
    }
}
