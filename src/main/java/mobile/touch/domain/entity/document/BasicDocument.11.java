package mobile.touch.domain.entity.document;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument
    extends Document
    implements Cloneable, IDynamicEntitySupport
{
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();
    /** For anulowanie promocji  */
    private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<SalesPromotionGiftBenefit>();
    /** For anulowanie promocji  */
    private final Map<Integer, List<SalesPromotionGiftBenefit>> _gitfBenefitConnections = new HashMap<Integer, List<SalesPromotionGiftBenefit>>();
    private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
    private OnValueChanged _onSupplierChanged;
    private OnResignFromPromotion _resignFromPromotion;
    private SalesPromotion _salesPromotion;
    private boolean _didLoadSalesPromotionDefinitionAttributes;
    private boolean _supplierReadOnly;
    private boolean _showModifiedMessage = true;
    private boolean _supplierIsRequiredForStep;
    private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;
    private Integer _invalidBenefitRestrictionCount;
    private boolean _reportChangeIfSetOnGiftBenefitsChanged;
    private boolean _wasSalesPromotionRestrictionDialogOpened;

    @Override
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId, boolean loadDetails)
        throws Exception
    {
        // The base setter runs first. The related document is then looked up only for a non-null
        // id.
        super.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, loadDetails);

        if (relatedAvailabilityDocumentId != null)
        {
            findRelatedAvailabilityDocument(loadDetails);
        }
    }

    @Override
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId)
        throws Exception
    {
        // Defaults to loading details.
        setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, true);
    }

    public void setReportChangeIfSetOnGiftBenefitsChanged(boolean value)
    {
        _reportChangeIfSetOnGiftBenefitsChanged = value;
    }

    public void setResignFromPromotion(OnResignFromPromotion resignFromPromotion)
    {
        _resignFromPromotion = resignFromPromotion;
    }

    /**
     * The argument is a position in _lines, not a line id. An index out of range throws.
     */
    public void setSelectedLineId(int selectedIndex)
        throws Exception
    {
        BasicDocumentLine selectedLine = _lines.get(selectedIndex);
        setSelectedLine(selectedLine);
    }

    public void setShowModifiedMessage(boolean showModifiedMessage)
    {
        _showModifiedMessage = showModifiedMessage;
    }

    public void setSupplierIsRequiredBehaviorForStep(boolean supplierIsRequiredBehavior)
        throws Exception
    {
        // The flag is stored before the behavior change is raised, so listeners reading the
        // behavior see the new value.
        _supplierIsRequiredForStep = supplierIsRequiredBehavior;

        PropertyBehavior requiredBehavior = getBehaviors("SupplierPartySummaryId");
        onPropertyBehaviorChange(requiredBehavior);
    }

    @Override
    public void setSupplierPartySummaryId(Integer supplierPartySummaryId)
        throws Exception
    {
        // The callback runs after the base setter, so it sees the new supplier. It does nothing
        // when no callback is set.
        super.setSupplierPartySummaryId(supplierPartySummaryId);

        if (_onSupplierChanged != null)
        {
            _onSupplierChanged.changed();
        }
    }

    public void setSupplierReadOnly(boolean supplierReadOnly)
        throws Exception
    {
        // The flag is stored before the behavior change is raised, so the read-only state is
        // applied to SupplierPartySummaryId.
        _supplierReadOnly = supplierReadOnly;

        PropertyBehavior behavior = getBehaviors("SupplierPartySummaryId");
        onPropertyBehaviorChange(behavior);
    }

    @Override
    public void setValueInventoryEntityElementId(Integer valueInventoryEntityElementId)
        throws Exception
    {
        // Listeners are notified only after the new value is stored.
        super.setValueInventoryEntityElementId(valueInventoryEntityElementId);

        invokeInventoryEntryChanged();
    }

    public void setWasSalesPromotionRestrictionDialogOpened(boolean wasSalesPromotionRestrictionDialogOpened)
    {
        // Setting this flag also clears the remembered invalid restriction definition and count.
        _wasSalesPromotionRestrictionDialogOpened = wasSalesPromotionRestrictionDialogOpened;
        _invalidBenefitRestrictionDefinition = null;
        _invalidBenefitRestrictionCount = null;
    }

    public boolean showModifiedMessage()
    {
        return _showModifiedMessage;
    }

    /**
     * Rebuilds _giftBenefits from _giftBenefitsCopy and _gitfBenefitConnections, then empties
     * both, so a second call finds nothing and leaves _giftBenefits empty. A copied benefit with
     * no entry, or an empty entry, in the connection map is not restored.
     */
    public void useGiftBenefitsFromCopy() throws Exception
    {
        _giftBenefits.clear();
        List<SalesPromotionGiftBenefit> benefitsToCancel = new ArrayList<SalesPromotionGiftBenefit>();

        for (SalesPromotionGiftBenefit b : _giftBenefitsCopy)
        {
            Integer index = b.getDefinition().getBenefitId();
            // A canceled benefit with one connection cancels only itself. With several
            // connections, every connected benefit is queued for cancellation.
            if (b.getIsCanceled())
            {
                List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(index);
                if (connectionInfo != null && !connectionInfo.isEmpty())
                {
                    int size = connectionInfo.size();
                    if (size == 1)
                        benefitsToCancel.add(b);
                    else
                        benefitsToCancel.addAll(connectionInfo);

                }
            }
            List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(index);
            if (connectionInfo != null && !connectionInfo.isEmpty())
            {
                int size = connectionInfo.size();
                // A single connection means the copied benefit is restored as it is, with no
                // redistribution.
                if (size == 1)
                {
                    // Tu mamy wyłącznie jedno połączenie
                    _giftBenefits.add(b);
                    continue;
                }
                //połączeń jest więcej. Ilość darmówek rozkładamy po kolei na połączone korzyści.
                //Zmienna "diff" określa, jaką ilość trzeba jeszcze pominąć.
                BigDecimal pseudoQuantityToDispose = b.getUserModifiedPseudoQuantity().subtract(b.getMinPseudoQuantity());
                // Redistribution happens only for a benefit the user changed that has a
                // user-modified quantity. Otherwise all connected benefits are restored with their
                // current quantities.
                if (b.getWasChangedByUser() && pseudoQuantityToDispose != null && b.getUserModifiedQuantity() != null)
                {
                    BigDecimal diff = b.getPseudoQuantity().subtract(pseudoQuantityToDispose);
                    // Stops once diff reaches zero. Any diff still left after the last connected
                    // benefit is dropped. Example: pseudo quantity 10, user-modified 7, minimum 2
                    // gives 5 to dispose and diff 5. A connected benefit with 3 becomes 0 and diff
                    // drops to 2. The next one, with 4, becomes 2.
                    for (Iterator<SalesPromotionGiftBenefit> it = connectionInfo.iterator(); it.hasNext() && diff.compareTo(BigDecimal.ZERO) > 0;)
                    {
                        SalesPromotionGiftBenefit benefit = it.next();
                        Integer allowModification = benefit.getDefinition().getAllowModification();
                        // Only connected benefits whose definition allows modification (value 1)
                        // absorb part of diff. The others keep their quantity.
                        if (Binding.objectsEqual(allowModification, 1))
                        {
                            BigDecimal pseudoQuantity;
                            // Starts from the user-modified pseudo quantity when one exists, so
                            // earlier user edits are reduced further rather than overwritten.
                            if (benefit.getUserModifiedQuantity() == null)
                                pseudoQuantity = benefit.getPseudoQuantity();
                            else
                                pseudoQuantity = benefit.getUserModifiedPseudoQuantity();
                            BigDecimal userModifiedPseudoQuantity;
                            if (pseudoQuantity.compareTo(diff) > 0)
                            {
                                userModifiedPseudoQuantity = pseudoQuantity.subtract(diff);
                                diff = BigDecimal.ZERO;
                            }
                            else
                            {
                                userModifiedPseudoQuantity = BigDecimal.ZERO;
                                diff = (diff.subtract(pseudoQuantity));
                            }
                            benefit.setUserModifiedPseudoQuantity(userModifiedPseudoQuantity);
                        }
                    }
                }
                _giftBenefits.addAll(connectionInfo);
            }
        }
        _giftBenefitsCopy.clear();
        _gitfBenefitConnections.clear();
        Map<Integer, SalesPromotionConditionThreshold> conditionTresholdCollection;
        // Zeroes the threshold quantity of each canceled benefit. This needs a promotion and at
        // least one benefit queued for cancellation.
        if (_salesPromotion != null && !benefitsToCancel.isEmpty())
        {
            conditionTresholdCollection = _salesPromotion.getConditionTresholdCollection();
            for (SalesPromotionGiftBenefit cancelledBenefit : benefitsToCancel)
            {
                SalesPromotionConditionThreshold threshold = conditionTresholdCollection.get(cancelledBenefit.getSalesPromotionConditionThresholdDefinitionId());
                if (threshold != null)
                {
                    List<SalesPromotionGiftBenefit> thresholdBenefits = threshold.getGiftBenefitList();
                    boolean found = false;
                    // The loop ends at the first threshold benefit with the same gift benefit
                    // definition id. Only that one is zeroed.
                    for (Iterator<SalesPromotionGiftBenefit> it = thresholdBenefits.iterator(); !found
                        && it.hasNext();)
                    {
                        SalesPromotionGiftBenefit thresholdBenefit = it.next();
                        if (thresholdBenefit.getSalesPromotionGiftBenefitDefinitionId() == cancelledBenefit.getSalesPromotionGiftBenefitDefinitionId())
                            found = true;
                        else
                            //aby usunac mozliwe false z poprzednich powtorzen
                            found = false;
                        if (found)
                        {
                            thresholdBenefit.setQuantity(BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        // Makes the promotion thresholds and the document lines refer to the restored benefit
        // objects, then recalculates settlement values from them.
        if (_salesPromotion != null)
        {
            conditionTresholdCollection = _salesPromotion.getConditionTresholdCollection();
            //Naprawiamy relacje
            for (SalesPromotionGiftBenefit benefit : _giftBenefits)
            {
                SalesPromotionConditionThreshold threshold = conditionTresholdCollection.get(benefit.getSalesPromotionConditionThresholdDefinitionId());
                if (threshold != null)
                {
                    List<SalesPromotionGiftBenefit> thresholdBenefits = threshold.getGiftBenefitList();
                    // Znalezc
                    int index = 0;
                    boolean found = false;
                    // index counts the entries before the match, so the restored benefit replaces
                    // the old one at the same position.
                    for (Iterator<SalesPromotionGiftBenefit> it = thresholdBenefits.iterator(); !found
                        && it.hasNext();)
                    {
                        SalesPromotionGiftBenefit thresholdBenefit = it.next();
                        if (thresholdBenefit.getSalesPromotionConditionThresholdId() == benefit.getSalesPromotionConditionThresholdId()
                            && thresholdBenefit.getSalesPromotionGiftBenefitDefinitionId() == benefit.getSalesPromotionGiftBenefitDefinitionId())
                            found = true;
                        else
                            //aby usunac mozliwe false z poprzednich powtorzen
                            found = false;
                        if (!found)
                            index++;
                    }
                    // Przepiac
                    if (found)
                    {
                        // Remove followed by add at the same index keeps the list order and size
                        // unchanged.
                        thresholdBenefits.remove(index);
                        thresholdBenefits.add(index, benefit);
                    }

                    BasicDocumentLine lineWithBenefit = null;
                    // Only the first line carrying a benefit with the same threshold id and
                    // definition id is relinked.
                    for (Iterator<BasicDocumentLine> it = getAllLines().iterator(); lineWithBenefit == null
                        && it.hasNext();)
                    {
                        BasicDocumentLine line = it.next();
                        SalesPromotionGiftBenefit lineBenefit = line.getSalesPromotionGiftBenefit();
                        boolean isBenefitFound = lineBenefit != null
                            && (lineBenefit.getSalesPromotionConditionThresholdId() == benefit.getSalesPromotionConditionThresholdId() && lineBenefit.getSalesPromotionGiftBenefitDefinitionId() == benefit.getSalesPromotionGiftBenefitDefinitionId());
                        if (isBenefitFound)
                            lineWithBenefit = line;
                    }
                    if (lineWithBenefit != null)
                    {
                        lineWithBenefit.setSalesPromotionGiftBenefit(benefit);
                        // A canceled benefit also sets its line quantity to zero.
                        if(benefit.getIsCanceled())
                            lineWithBenefit.setQuantity(BigDecimal.ZERO);
                    }
                }
            }
            calculateSalesPromotionSettlementValues(_salesPromotion, _giftBenefits);
        }
    }

    @Override
    public List<PropertyValidation> validateProperty()
        throws Exception
    {
        // Lists the errors for this class's own properties before those from the base class.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        PropertyValidation propertyValidation = getValidateInfo("SupplierPartySummaryId");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = getValidateInfo("HeaderDiscountPercent");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = getValidateInfo("SalesPromotionDefinitionId");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        List<PropertyValidation> validationList = super.validateProperty();

        if (!validationList.isEmpty())
        {
            result.addAll(validationList);
        }

        return result;
    }

    public boolean wasSalesPromotionRestrictionDialogOpened()
    {
        return _wasSalesPromotionRestrictionDialogOpened;
    }

    @Override
    protected void copyLines(Document relatedDocument)
        throws Exception
    {
        // The related document must be a BasicDocument or the cast throws. Only undeleted lines
        // are copied into it.
        BasicDocument relatedBasicDocument = ((BasicDocument)relatedDocument);

        for(BasicDocumentLine sourceLine : _lines)
        {
            if (sourceLine.isLineUndeleted())
            {
                relatedBasicDocument.createNewDocumentLine(sourceLine);
            }
        }
    }

    @Override
    protected String entityOperationExtenstion(String actionMapping)
        throws Exception
    {
        return super.entityOperationExtenstion(getClass().getSimpleName(), actionMapping);
    }

    @Override
    protected BigDecimal getAllLinesPseudoquantity()
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = line.isLineUndeleted();


            if (lineUndeleted)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();

                result = result.add(pseudoQuantity);
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean isQuantitySet = line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0;
            // A line counts only if it is not a master line, is not deleted, has a pseudo quantity
            // above zero, and its state is not Deleted. The other three value sums use the same
            // rule.
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted() && isQuantitySet
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            // With onlyPromotionalProducts set, only lines whose in-promotion flag is 1 are
            // summed.
            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal value = line.getGrossDiscountValue();

                    result = result.add(value);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesGrossValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal grossValue = line.getGrossValue();

                    result = result.add(grossValue);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal value = line.getNetDiscountValue();

                    result = result.add(value);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesNetValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal netValue = line.getNetValue();

                    result = result.add(netValue);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesPseudoquantity(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = line.isLineUndeleted();

            if (lineUndeleted)
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal pseudoQuantity = line.getPseudoQuantity();

                    // Lines without a pseudo quantity are skipped, so they add nothing to the sum.
                    if (pseudoQuantity != null)
                    {
                        result = result.add(pseudoQuantity);
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected String getProductName(Integer productId)
    {
        String result = null;

        // Lines are searched first. Gift benefits are matched by entity element id only when no
        // line has the product. Returns null if neither matches. productId must not be null.
        for (Iterator<BasicDocumentLine> it = _lines.iterator(); result == null && it.hasNext();)
        {
            BasicDocumentLine line = it.next();
            Integer lineProductId = line.getProductId();

            if (productId.equals(lineProductId))
            {
                result = line.getProductName();
            }
        }

        if (result == null)
        {
            for (Iterator<SalesPromotionGiftBenefit> it = _giftBenefits.iterator(); result == null
                && it.hasNext();)
            {
                SalesPromotionGiftBenefit giftBenefit = it.next();
                int entityElementId = giftBenefit.getEntityElementId();
                if (productId.equals(entityElementId))
                {
                    result = giftBenefit.getDefinition().getBenefitName();
                }
            }
        }

        return result;
    }

    @Override
    protected boolean hasSalesPromotionFreebies()
    {
        boolean result = false;

        // True as soon as one gift benefit is not in the Deleted state. False for an empty list.
        for (Iterator<SalesPromotionGiftBenefit> it = _giftBenefits.iterator(); it.hasNext() && !result;)
        {
            SalesPromotionGiftBenefit item = it.next();
            EntityState state = item.getState();

            if (state.equals(EntityState.Deleted))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void loadAttributes()
        throws Exception
    {
        super.loadAttributes();

        // Promotion definition defaults are loaded only while the flag is false.
        if (!_didLoadSalesPromotionDefinitionAttributes)
        {
            loadSalesPromotionDefinitionDocumentDefaultValues();
        }
    }

}
