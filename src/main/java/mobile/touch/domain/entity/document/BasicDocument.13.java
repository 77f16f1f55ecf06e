package mobile.touch.domain.entity.document;

import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPartyRoleValuation;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionPartyRoleValuationRepository;

import neon.core.entity.IDynamicEntitySupport;

/**
 * Document whose regular lines are kept apart from gratis lines, together with its gift benefits,
 * sales promotion state and a per-definition cache of party role valuations.
 */
public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    //region Fields
    /**
     * Document header discount benefit.
     */
    SalesPromotionPriceBenefit _headerDiscountBenefit;
    
    private OnValueChanged _onBackToStandardDocument;
    private OnCalculatePromotion _onCalculateSuggestedPromotion;
    private OnClearLine _onClearLine;
    private SalesPromotionDefinition _salesPromotionDefinition;
    private SalesPromotionDefinitionRepository _salesPromotionDefRepository;
    private int _promotionalDocumentCount;
    private SalesPromotion _salesPromotion;
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();
    /**
     * Gratis lines keyed by (threshold definition id, product id), so a later line with the same
     * pair replaces the earlier one.
     */
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises =
            new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
    private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();

    private BigDecimal _descriptiveConditionMultiplicity;
    /**
     * Cache of definition id, then party role id, then connected entity element id, then
     * valuation; filled on demand by getSalesPromotionPartyRoleValuationForPromotion.
     */
    private Map<Integer, Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>>> _partyRoleValuationForDefinitions = new HashMap<Integer, Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>>>();

    //endregion Fields

    //region Properties

    //region Events 

    public void setOnBackToStandardDocument(OnValueChanged onBackToStandardDocument)
    {
        this._onBackToStandardDocument = onBackToStandardDocument;
    }

    private OnValueChanged getOnBackToStandardDocument()
    {
        return this._onBackToStandardDocument;
    }

    public void setOnCalculateSuggestedPromotion(OnCalculatePromotion onCalculateSuggestedPromotion)
    {
        this._onCalculateSuggestedPromotion = onCalculateSuggestedPromotion;
    }

    private OnCalculatePromotion getOnCalculateSuggestedPromotion()
    {
        return _onCalculateSuggestedPromotion;
    }

    public void setOnClearLine(OnClearLine onClearLine)
    {
        this._onClearLine = onClearLine;
    }

    private OnClearLine getOnClearLine()
    {
        return this._onClearLine;
    }
    //endregion Events

    //endregion Properties

    //region Private Methods

    private BasicDocumentLine createNewDocumentLine(BasicDocumentLine sourceLine) throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);

        newDocumentLine.rewriteValues(sourceLine, true, false);
        newDocumentLine.setDocumentId(this.getDocumentId());
        newDocumentLine.setDocumentDefinitionId(this.getDocumentDefinitionId());

        Integer productId = sourceLine.getProductId();
        Integer salesPromotionConditionThresholdDefinitionId = sourceLine.getSalesPromotionConditionThresholdDefinitionId();

        // Add the line to one of two separate document collections
        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            this._lines.add(newDocumentLine);
        }
        else
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            this._gratises.put(key, newDocumentLine);
        }

        // inherit header discount percent from document header
        newDocumentLine.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
        
        Map<Integer, AttributeValue> sourceLineAttributes = sourceLine.getAllAttributes();
        Map<Integer, AttributeValue> newLineAttributes = newDocumentLine.getAllAttributes();
        copyAttributeValues(sourceLineAttributes, newLineAttributes);
        
        // Inventory defaults load after the attributes are copied, which puts them after the
        // copied values.
        newDocumentLine.loadInventoryDefaultValues();

        // The identifier is cleared and the state set to New after copying, so the copy does not
        // keep an identifier and is treated as a new line.
        newDocumentLine.setBasicDocumentLineId(null);
        newDocumentLine.setState(EntityState.New);
        newDocumentLine.setOwnerEntity(this);

        // Raised after the line has joined a collection, so listeners see the updated document.
        onPropertyChange("Quantity", this.getQuantity());

        return newDocumentLine;
    }

    /**
     * Gets amount of different benefit product elements in a restriction group. Function returns the amount of different
     * products in gift benefits satisfying the group restrictions. Gift type is taken from the element's EntityType.
     *
     * @param giftBenefits      Collection of gift benefits.
     * @param restriction      Definition of benefit restriction.
     * @param checkCanceled Determines if check for gift benefit cancellation should be performed.
     * @return Different product count.
     */
    private int differentBenefitAmountForRestrictionGroup(List<SalesPromotionGiftBenefit> giftBenefits, SalesPromotionBenefitRestrictionDefinition restriction,
                                                          boolean checkCanceled)
    {
        List<Integer> products = new ArrayList<Integer>();
        List<Pair<Integer, Integer>> salesPromotionBenefitRestrictionDefinitions = restriction.getElementDefinition();

        for (Pair<Integer, Integer> salesPromotionBenefitRestrictionDefinition : salesPromotionBenefitRestrictionDefinitions)
        {
            // The pair's first value is an entity type, where Gratis maps to Freebie and any other
            // type to FreeGift; the second value is the product id.
            SalesPromotionGiftType type = (salesPromotionBenefitRestrictionDefinition.first.intValue() == EntityType.Gratis.getValue())
                    ? SalesPromotionGiftType.Freebie : SalesPromotionGiftType.FreeGift;
            int productId = salesPromotionBenefitRestrictionDefinition.second;

            for (SalesPromotionGiftBenefit benefit : giftBenefits)
            {
                // Only benefits with a positive user-modified pseudo quantity count; canceled ones
                // are excluded only when checkCanceled is true.
                if (benefit.getSalesPromotionGiftType().equals(type) && benefit.getEntityElementId() == productId &&
                        benefit.getUserModifiedPseudoQuantity().compareTo(BigDecimal.ZERO) > 0 && (!checkCanceled || !benefit.getIsCanceled()))
                {
                    // Products are counted once, so two matching benefits for product 5 give 1,
                    // and the same product under both gift types also counts once.
                    if (products.contains(productId) == false)
                    {
                        products.add(productId);
                    }
                }
            }
        }

        return products.size();
    }

    /**
     * Method genrates not assigned {@link BasicDocumentLine} entities based on free gift benefit.
     *
     * @param productCatalogId Identifier of product catalog.
     * @return Generated {@link BasicDocumentLine} entities.
     * @throws Exception
     */
    private List<BasicDocumentLine> generateBasicDocumentLineForGift(Integer productCatalogId) throws Exception
    {
        List<BasicDocumentLine> list = new ArrayList<BasicDocumentLine>();
        DocumentRepository documentRepository = this.getDocumentRepository();
        BasicDocumentLine newDocumentLine;

        for (SalesPromotionGiftBenefit item : _giftBenefits)
        {
            SalesPromotionGiftType giftType = item.getSalesPromotionGiftType();

            if (giftType == SalesPromotionGiftType.FreeGift)
            {
                Integer productCatalogEntryId = documentRepository.getProductCatalogEntryId(productCatalogId, item.getEntityElementId());

                // Gifts whose product has no entry in the given catalog are skipped; the returned
                // lines are not added to either line collection.
                if (productCatalogEntryId != null)
                {
                    newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
                    newDocumentLine.setProductId(item.getEntityElementId());
                    newDocumentLine.setProductCatalogEntryId(productCatalogEntryId);
                    newDocumentLine.loadProductCatalogEntryData();
                    // The document id comes from the benefit, not from this document.
                    newDocumentLine.setDocumentId(item.getDocumentId());
                    newDocumentLine.setGrossPrice(item.getGrossPrice());
                    newDocumentLine.setNetPrice(item.getNetPrice());
                    newDocumentLine.setUnitId(item.getUnitId());
                    newDocumentLine.setBasicDocumentLineId(null);
                    // A user-modified quantity takes precedence over the benefit's quantity when
                    // it is set.
                    newDocumentLine.setQuantity(item.getUserModifiedQuantity() != null ? item.getUserModifiedQuantity() : item.getQuantity());
                    newDocumentLine.setState(EntityState.New);

                    list.add(newDocumentLine);
                }
            }
        }

        return list;
    }

    private void incrasePromotionalDocumentCount() throws Exception
    {
        this._promotionalDocumentCount += 1;
    }
    
    /**
     * Check if benefit is used.
     *
     * @return Return true if benefit used contains in document.
     */
    private boolean isBenefitUsed(SalesPromotionPriceBenefit value) throws Exception
    {
        boolean isBenefitUsed = false;
        
        // The header discount is checked first; lines are searched only when it does not match.
        if (this._headerDiscountBenefit != null && this._headerDiscountBenefit.equals(value))
        {
            isBenefitUsed = true;
        }
        
        if (isBenefitUsed == false)
        {
            Iterator<BasicDocumentLine> iterator = this._lines.iterator();
            
            while (iterator.hasNext() && isBenefitUsed == false)
            {
                BasicDocumentLine line = iterator.next();
                
                BigDecimal quantity = line.getQuantity();
                
                if (quantity == null)
                {
                    quantity = BigDecimal.ZERO;
                }
                
                // A null quantity counts as zero, and compareTo == 1 accepts only positive
                // quantities, so zero-quantity lines never use a benefit.
                boolean lineIncluded = quantity.compareTo(BigDecimal.ZERO) == 1;
                
                // Master lines and deleted lines are ignored.
                if (lineIncluded == true && line.isMasterLine() == false && line.getState() != EntityState.Deleted)
                {
                    SalesPromotionPriceBenefit salesPromotionPriceBenefit = line.getSalesPromotionPriceBenefit();
                    
                    if (salesPromotionPriceBenefit != null)
                    {
                        // The loop ends at the first line whose benefit equals value.
                        isBenefitUsed = salesPromotionPriceBenefit.equals(value);
                    }
                }
            }
        }
        
        return isBenefitUsed;
    }

    private int getLinesCount(boolean countAll, boolean withGratises) throws Exception
    {
        int linesCount = 0;
        Iterator<BasicDocumentLine> iterator;
        boolean isPriceAndQuantityMeasure = this.getDocumentDefinition().isPriceAndQuantityMeasure();
        boolean foundLineToSave = false;

        if (withGratises)
        {
            iterator = this.getAllLines().iterator();
        }
        else
        {
            iterator = this._lines.iterator();
        }
        
        // When countAll is false the loop stops after the first counted line, so the result is 0
        // or 1 and works as an existence check; with countAll true every line is counted.
        while (iterator.hasNext() && (countAll || foundLineToSave == false))
        {
            BasicDocumentLine item = iterator.next();

            if (item.hasSaveLine())
            {
                if (item.getState().equals(EntityState.Deleted) == false)
                {
                    // Under price-and-quantity measure a line counts only when it has a price;
                    // otherwise any saved, undeleted line counts.
                    if (isPriceAndQuantityMeasure == true)
                    {
                        BigDecimal price = item.getPrice();
                        
                        if (price != null)
                        {
                            linesCount += 1;
                            foundLineToSave = true;
                        }
                    }
                    else
                    {
                        linesCount += 1;
                        foundLineToSave = true;
                    }
                }
            }
        }

        return linesCount;
    }

    /**
     * Gets benefit value for specific gift.
     * @param budgetType		Budget type.
     * @param budgetDimension Budget dimension.
     * @param dimensionId     Dimension identifier.
     * @param giftType        Type of gift.
     * @param isNet           Determines if value should be gross or net.
     *
     * @return Sum of settlement values of matching gift benefits.
     */
    private BigDecimal getLinesGiftFreebieValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension, Integer dimensionId,
                                                SalesPromotionGiftType giftType, final boolean isNet)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (SalesPromotionGiftBenefit salesPromotionGiftBenefit : _giftBenefits)
        {
            boolean lineUndeleted = salesPromotionGiftBenefit.getState() != EntityState.Deleted;
            boolean typeValid = (giftType == salesPromotionGiftBenefit.getSalesPromotionGiftType());

            if (lineUndeleted == true && typeValid == true)
            {
                Integer productId = salesPromotionGiftBenefit.getEntityElementId();
                boolean dimensionMatched = (this.isProductDimensionMatched(budgetType, budgetDimension, dimensionId, productId));

                if (dimensionMatched == true)
                {
                    BigDecimal settledValue;
                    
                    if (isNet == true)
                    {
                        settledValue = salesPromotionGiftBenefit.getSettlementNetValue();
                    }
                    else
                    {
                        settledValue = salesPromotionGiftBenefit.getSettlementGrossValue();
                    }

                    // Null settlement values are skipped, so no matching benefits give ZERO.
                    if (settledValue != null)
                    {
                        result = result.add(settledValue);
                    }
                }
            }
        }

        return result;
    }

    private BigDecimal getLinesNonTradeBenefitSettlementValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension,
                                                              Integer dimensionId)
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (_salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
                // A flag of 1 selects net values; any other value selects gross.
                boolean isNetPrice = salesPromotionDefinition.getNonTradeBenefitIsNetPrice() == 1;
                result = getLinesGiftFreebieValue(budgetType, budgetDimension, dimensionId, SalesPromotionGiftType.FreeGift, isNetPrice);
            }
        }
        catch (Exception e)
        {
            // Errors are handled and swallowed, and the method then returns ZERO.
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getLinesTradeBenefitSettlementValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension,
                                                           Integer dimensionId)
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (_salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
                // Trade benefits are settled from Freebie gifts, non-trade benefits from FreeGift
                // gifts.
                boolean isNetPrice = salesPromotionDefinition.getTradeBenefitIsNetPrice() == 1;
                result = getLinesGiftFreebieValue(budgetType, budgetDimension, dimensionId, SalesPromotionGiftType.Freebie, isNetPrice);
            }
        }
        catch (Exception e)
        {
            // Errors are handled and swallowed, and the method then returns ZERO.
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getAllPromotionalLinesPseudoquantity()
    {
        BigDecimal result = BigDecimal.ZERO;
        
        for (BasicDocumentLine line : this._lines)
        {
            boolean lineUndeleted = line.isLineUndeleted();
            // Only undeleted regular lines marked in promotion with value 1 are summed; gratis
            // lines are not included.
            boolean lineInPromotion = line.getIsInPromotion() == 1;
            
            if (lineUndeleted == true && lineInPromotion == true)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();
                result = result.add(pseudoQuantity);
            }
        }
        
        return result;
    }
    
    /**
     * Sums user modified pseudo quantity of undeleted gift benefits of given type matching the budget dimension.
     *
     * @return Summed pseudo quantity.
     */
    private BigDecimal getGiftBenefitsPseudoquantity(BudgetType budgetType, BudgetDimensionElementType budgetDimension, Integer dimensionId, final SalesPromotionGiftType  giftType)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (SalesPromotionGiftBenefit giftBenefit : this._giftBenefits)
        {
            boolean lineUndeleted = giftBenefit.getState() != EntityState.Deleted;
            boolean typeValid = (giftType == giftBenefit.getSalesPromotionGiftType());

            if (lineUndeleted == true && typeValid == true)
            {
                Integer productId = giftBenefit.getEntityElementId();
                boolean dimensionMatched = this.isProductDimensionMatched(budgetType, budgetDimension, dimensionId, productId);
                
                if (dimensionMatched == true)
                {
                    // The user-modified pseudo quantity is summed, not the calculated one.
                    BigDecimal pseudoQuantity = giftBenefit.getUserModifiedPseudoQuantity();
                    result = result.add(pseudoQuantity);
                }
            }
        }

        return result;
    }
    
    private BigDecimal getNonTradeBenefitSettlementValue()
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (this._salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = this._salesPromotion.getSalesPromotionDefinition();
                
                BigDecimal settledValue;

                // Same rule as for trade benefits: 1 selects the net value, any other flag gross;
                // a null value leaves ZERO.
                if (salesPromotionDefinition.getNonTradeBenefitIsNetPrice() == 1)
                {
                    settledValue = this._salesPromotion.getNonTradeBenefitSettlementNetValue();
                }
                else
                {
                    settledValue = this._salesPromotion.getNonTradeBenefitSettlementGrossValue();
                }

                if (settledValue != null)
                {
                    result = settledValue;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are handled and swallowed, and the method then returns ZERO.
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getTradeBenefitSettlementValue()
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (this._salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = this._salesPromotion.getSalesPromotionDefinition();
                
                BigDecimal settledValue;

                if (salesPromotionDefinition.getTradeBenefitIsNetPrice() == 1)
                {
                    settledValue = this._salesPromotion.getTradeBenefitSettlementNetValue();
                }
                else
                {
                    settledValue = this._salesPromotion.getTradeBenefitSettlementGrossValue();
                }

                if (settledValue != null)
                {
                    result = settledValue;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are handled and swallowed, and the method then returns ZERO.
            ExceptionHandler.handleException(e);
        }

        return result;
    }

    /**
     * Gets party role valuation for promotion. When no definition identifier is given, it is taken from the threshold
     * rule owner or from the document's sales promotion definition.
     *
     * @return Party role valuation or null when not found.
     */
    private SalesPromotionPartyRoleValuation getSalesPromotionPartyRoleValuationForPromotion(@Nullable Integer salesPromotionDefinitionId, @Nullable Integer partyRoleId,
                                                                                            Integer connectedEntityElementId, @Nullable Object ruleOwner) throws Exception
    {
        SalesPromotionPartyRoleValuation result = null;

        // The definition id is resolved in order: the explicit argument, then the threshold
        // owner's condition definition, then the document's own definition.
        if (salesPromotionDefinitionId == null && ruleOwner instanceof SalesPromotionConditionThresholdDefinition)
        {
            SalesPromotionConditionThresholdDefinition thresholdDefinition = (SalesPromotionConditionThresholdDefinition) ruleOwner;
            SalesPromotionConditionDefinition salesPromotionConditionDefinition = thresholdDefinition.getSalesPromotionConditionDefinition();

            if (salesPromotionConditionDefinition != null)
            {
                salesPromotionDefinitionId = salesPromotionConditionDefinition.getSalesPromotionDefinitionId();
            }
        }

        if (salesPromotionDefinitionId == null && this._salesPromotionDefinition != null)
        {
            salesPromotionDefinitionId = this._salesPromotionDefinition.getSalesPromotionDefinitionId();
        }

        // Without both a definition id and a party role id the method returns null and the
        // repository is not queried.
        if (salesPromotionDefinitionId != null && partyRoleId != null)
        {
            Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>> salesPromotionPartyRoleValuationMap = this._partyRoleValuationForDefinitions.get(salesPromotionDefinitionId);

            // valuations are loaded once per definition and cached
            if (salesPromotionPartyRoleValuationMap == null)
            {
                SalesPromotionPartyRoleValuationRepository salesPromotionPartyRoleValuationRepository = new SalesPromotionPartyRoleValuationRepository(null);
                salesPromotionPartyRoleValuationMap = salesPromotionPartyRoleValuationRepository.findList(salesPromotionDefinitionId);
                // A null list is stored as well, but get then returns null, so the repository is
                // queried again on the next call.
                this._partyRoleValuationForDefinitions.put(salesPromotionDefinitionId, salesPromotionPartyRoleValuationMap);
            }

            if (salesPromotionPartyRoleValuationMap != null)
            {
                HashMap<Integer, SalesPromotionPartyRoleValuation> map = salesPromotionPartyRoleValuationMap.get(partyRoleId);

                if (map != null)
                {
                    // Returns null when no valuation exists for this connected entity element.
                    result = map.get(connectedEntityElementId);
                }
            }
        }

        return result;
    }

    private SalesPromotionDefinitionRepository getSalesRepository() throws Exception
    {
        // Created once on first use and reused afterwards.
        if (this._salesPromotionDefRepository == null)
        {
            this._salesPromotionDefRepository = new SalesPromotionDefinitionRepository(null);
        }

        return this._salesPromotionDefRepository;
    }

    /**
     * Concatenate specific lines values (NetValueAfterDiscount, PseudoQuantity, NetValue) group by product in the form of a string with special delimiter.
     * @param selectedMode 1 - net value after discount, 2 - net value, 3 - pseudo quantity.
     * @return Specific lines concatenation.
     */
    private String getSpecificLinesConcatenation(Integer selectedMode)
    {
        StringBuilder result = new StringBuilder();
        // Hash Map with DocumentLine Product as a key and BigDecimal (concatenation value) as a value
        Map<Integer, BigDecimal> existingValues = new HashMap<Integer, BigDecimal>();
        List<BasicDocumentLine> allLines = getAllLines();
        BigDecimal valueToConacatenate = null;
        
        for (BasicDocumentLine item : allLines)
        {
            if (item.isLineUndeleted())
            {
                Integer productId = item._productId;
                BigDecimal oldValue = existingValues.get(productId);
                
                // Values are summed per product, so two lines of product 5 with net values 10.00
                // and 2.50 give 12.50.
                switch (selectedMode)
                {
                    case 1:
                        valueToConacatenate = item.getNetValueAfterDiscount();
                        break;
                    case 2:
                        valueToConacatenate = item.getNetValue();
                        break;
                    case 3:
                        valueToConacatenate = item.getPseudoQuantity();
                        break;
                }
                
                existingValues.put(productId, (oldValue != null) ? (oldValue.add(valueToConacatenate)) : valueToConacatenate);
            }
        }
        
        // HashMap iteration order is not fixed, so the order of entries in the string is not
        // guaranteed.
        for (Map.Entry<Integer, BigDecimal> productId : existingValues.entrySet())
        {
            // Products whose total is null are left out; entries are joined by "#" and id and
            // value by "|", for example "5|12.50#7|3".
            if (productId.getValue() != null)
            {
                if (result.length() > 0)
                {
                    result.append("#");
                }
                
                result.append(productId.getKey());
                result.append("|");
                result.append(productId.getValue());
            }
        }
        
        return result.toString();
    }
    
    /**
     * Checks quantity correctness of undeleted document lines.
     *
     * @return True if document have inventory state errors; otherwise false.
     */
    private boolean hasInventoryStateErrors()
    {
        boolean ret = false;

        List<BasicDocumentLine> lines = this.getLines();
        Iterator<BasicDocumentLine> iterator = lines.iterator();

        // The definition's flag decides whether every line is checked, see below.
        Boolean allowProductMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        boolean isInventoryMulitpilicationEnabled;

        DocumentDetailLevel inventoryDetailLevel = this.getInventoryDetailLevel();

        // These three detail levels enable inventory multiplication; every other level disables
        // it.
        if (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch
                || inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
        {
            isInventoryMulitpilicationEnabled = true;
        }
        else
        {
            isInventoryMulitpilicationEnabled = false;
        }

        // The loop stops at the first line with an incorrect quantity.
        while (iterator.hasNext() && ret == false)
        {
            BasicDocumentLine line = iterator.next();

            // At serial number, batch or instance detail only non-master lines are checked,
            // otherwise only master lines; when product multiplication is not allowed every line
            // is checked.
            if (   (line.isMasterLine() && isInventoryMulitpilicationEnabled == false)
                || (line.isMasterLine() == false && isInventoryMulitpilicationEnabled == true )
                ||  allowProductMultiplication == false)
            {
                if(!line.isDeleted())
                {
                    boolean check = line.isQuantityCorrect();
    
                    if (!check)
                    {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }
    
    private boolean isDescriptiveConditionMultiplicityChanged() throws Exception
    {              
        boolean isChanged = false;
        
        BigDecimal current = this._descriptiveConditionMultiplicity;
        // This call overwrites the stored multiplicity, which is why the old value is read first;
        // a second call with no change in between returns false.
        this.updateDescriptiveConditionMultiplicity();

        // Both null means unchanged, exactly one null means changed, and two values are compared
        // with compareTo, so a scale difference alone (1.0 against 1.00) is not a change.
        if (current != null || this._descriptiveConditionMultiplicity != null)
        {
            if (current != null && this._descriptiveConditionMultiplicity != null)
            {
                isChanged = current.compareTo(this._descriptiveConditionMultiplicity) != 0;
            }
            else
            {
                isChanged = true;
            }
        }
        
        return isChanged;
    }
    
 
    /**
     * Checks the correctness of associated supplier.
     *
     * @return True if associated supplier is correct; otherwise false.
     * @throws Exception
     */
    private boolean isSetValidSupplier(int salesPromotionDefinitionId) throws Exception
    {
        // True only when the document's supplier is among the suppliers loaded for this
        // definition.
        if (loadAvailableSupplier(salesPromotionDefinitionId).contains(this.getSupplierPartySummaryId()))
        {
            return true;
        }
        
        return false;
    }
   
    /**
     * Check if sales promotion definition id is available for combination in document.
     *
     * @param salesPromotionDefinitionId definition.
     * @return Return true if sales promotion definition id is for combination in document.
     */
    private boolean isValidSalesPromotion(int salesPromotionDefinitionId) throws Exception {
        List<Integer> salesPromotionDefinitionIdCollection = this.loadAvailableSalesPromotion();

        // The int is boxed to Integer, so contains compares by value.
        return salesPromotionDefinitionIdCollection.contains(salesPromotionDefinitionId);
    }

    /**
     * Gets identifiers of sales promotion definitions available for the document.
     *
     * @return Sales promotion definition identifiers.
     */
    private List<Integer> loadAvailableSalesPromotion() throws Exception
    {
        List<Integer> result = new ArrayList<Integer>();
        DataRowCollection dataRows = this.loadAvailableSalesPromotionRowCollection();
        // The column index is looked up once and reused for every row.
        int salesPromotionDefinitionIdIdx = dataRows.getColumnIndex("SalesPromotionDefinitionId");
        List<DataRow> dataRowCollection = dataRows.getRealCollection();

        for (DataRow row : dataRowCollection)
        {
            Integer salesPromotionDefinitionId = row.getValueAsInt(salesPromotionDefinitionIdIdx);
            result.add(salesPromotionDefinitionId);
        }

        return result;
    }

    //endregion Private Methods
}
