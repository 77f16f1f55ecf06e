package mobile.touch.domain.entity.document;

import android.util.Pair;
import zallatia.common.RoundUtils;
import zallatia.common.SpannableTextUtils;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_1;
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_2;
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_3;
    private Integer _actionDefinitionAvailabilityId;
    private Integer _definitionAvailabilityRuleSetId;
    private Boolean _documentInClientContext;
    private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;
    private boolean _isAnySuggestedPromotion;
    private boolean _isDiscountOnlyDown;
    private boolean _isDocumentClearedBeforeBackToFirstStep;
    private Boolean _parameterCanModifiedHeaderDiscountWithPromotion;
    private SalesPromotion _salesPromotion;
    private Integer _salesPromotionDefAvailRuleSetId;
    private Integer _salesPromotionDefAvailabilityId;
    private SalesPromotionDefinition _salesPromotionDefinition;
    private Integer _salesPromotionDefinitionId;
    private Integer _salesPromotionDocumentDefRuleId;
    private final List<Object[]> _closeToBeRealizedPromotion = new ArrayList<>();
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<>();
    private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<>();
    /**
     * Maps a benefit id to the source benefits that were merged into its single entry in
     * _giftBenefitsCopy.
     */
    private final Map<Integer, List<SalesPromotionGiftBenefit>> _gitfBenefitConnections = new HashMap<>();
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<>();
    private final List<BasicDocumentLine> _lines = new ArrayList<>();
    private final List<Object[]> _suggestedPromotion = new ArrayList<>();

    /**
     * Detaches the sales promotion and restores the document to its promotion-free state. It
     * returns false on both paths.
     */
    private boolean abandonSalesPromotion() throws Exception
    {
        SalesPromotion salesPromotion = getSalesPromotion();

        if (salesPromotion != null)
        {
            _salesPromotionDefinition = null;
            _salesPromotionDefinitionId = null;
            _salesPromotionDefAvailabilityId = null;
            _salesPromotionDefAvailRuleSetId = null;
            _isDocumentClearedBeforeBackToFirstStep = true;

            EntityState state = salesPromotion.getState();
            
            // A promotion that is not New stays referenced and goes through deleteSalesPromotion.
            // Only a New one is dropped by nulling the field.
            if (state != EntityState.New)
            {
                salesPromotion.deleteSalesPromotion();
            }
            else
            {
                _salesPromotion = null;
            }
            
            _giftBenefits.clear();

            // For a stored document, gratis lines stay in the map flagged as deleted. For a new
            // document they are simply removed.
            if (!this.isNew())
            {
                for (BasicDocumentLine line : _gratises.values())
                {
                    line.setIsDeleted(true);
                    line.setState(EntityState.Deleted);
                }
            }
            else
            {
                _gratises.clear();
            }

            this.reloadAttributes();

            // Budgets are reloaded only when some budget type has the sales promotion dimension.
            // An empty budget list leaves budget data untouched.
            boolean containSdBudget = false;

            for (Budget budget : this.getBudgetsList())
            {
                if (!containSdBudget)
                {
                    containSdBudget = budget.getBudgetType().isSalesPromotionDimension();
                }
                else
                {
                    break;
                }
            }

            if (containSdBudget)
            {
                this.clearBudgetData();
                this.clearProductBudgets();
                this.loadAllBudgetData();
            }

            // Lines are stripped of the promotion and recalculated before the header discount and
            // totals, so both are computed from promotion-free line values.
            for (BasicDocumentLine line : _lines)
            {
                line.clearPromotion();
                line.recalculatePriceAndDiscount(true);
            }

            this.calculateDefaultHeaderDiscount();
            this.calculateValues();

            // The value sent is null, since the definition id was cleared above.
            this.onPropertyChange("SalesPromotionDefinitionId", _salesPromotionDefinitionId);
            return false;
        }
        return false;
    }

    /**
     * Sums whole quantities of gift benefits that match the restriction group's elements. An
     * element's first value is the entity type: Gratis maps to Freebie and any other type maps to
     * FreeGift. Its second value is the product id. A benefit that matches two elements is counted
     * twice.
     */
    private int benefitAmountForRestrictionGroup(List<SalesPromotionGiftBenefit> giftBenefits,
            SalesPromotionBenefitRestrictionDefinition restrictionDefinition, boolean checkCanceled)
    {
        int sum = 0;

        List<Pair<Integer, Integer>> restrictionDefinitionElements = restrictionDefinition.getElementDefinition();

        SalesPromotionGiftType restrictionElementDefinitionGiftType;

        for (Pair<Integer, Integer> element : restrictionDefinitionElements)
        {
            if (element.first.intValue() == EntityType.Gratis.getValue())
            {
                restrictionElementDefinitionGiftType = SalesPromotionGiftType.Freebie;
            }
            else
            {
                restrictionElementDefinitionGiftType = SalesPromotionGiftType.FreeGift;
            }

            int productId = element.second.intValue();
            boolean processElement;
            int productAmount = 0;

            for (SalesPromotionGiftBenefit benefit : giftBenefits)
            {
                processElement = true;

                if (benefit.getSalesPromotionGiftType().equals(restrictionElementDefinitionGiftType))
                {
                    if (benefit.getEntityElementId() == productId)
                    {
                        // With checkCanceled set, canceled benefits are left out of the sum.
                        if (checkCanceled)
                        {
                            if (benefit.getIsCanceled())
                            {
                                processElement = false;
                            }
                        }

                        if (processElement)
                        {
                            BigDecimal quantity;

                            // A user-modified quantity replaces the calculated one. A null
                            // quantity adds nothing, and intValue drops fractions, so 2.7 counts
                            // as 2.
                            if (benefit.getUserModifiedQuantity() == null)
                            {
                                quantity = benefit.getQuantity();
                            }
                            else
                            {
                                quantity = benefit.getUserModifiedQuantity();
                            }

                            if (quantity != null)
                            {
                                productAmount += quantity.intValue();
                            }
                        }
                    }
                }
            }

            sum += productAmount;
        }

        return sum;
    }

    /**
     * A null rule id, or an id with no rule set, passes as true.
     */
    private boolean calculateFromRule(Integer ruleId) throws Exception
    {
        boolean conditionExecutionResult = true;

        if (ruleId != null)
        {
            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleId);

            if (ruleSet != null)
            {
                conditionExecutionResult = ruleSet.evaluate(this);
            }
        }

        return conditionExecutionResult;
    }

    /**
     * Totals settlement values per promotion: Freebie benefits go into the trade totals and all
     * other gift types into the non-trade totals. Deleted benefits are skipped. A total with no
     * contributing value stays null rather than zero. Example: freebie net values 10.00 and 5.50
     * give a trade net of 15.50.
     */
    private void calculateSalesPromotionSettlementValues(SalesPromotion salesPromotion, List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection)
        throws Exception
    {
        BigDecimal tradeBenefitSettlementNetValue = null;
        BigDecimal tradeBenefitSettlementGrossValue = null;

        BigDecimal nonTradeBenefitSettlementNetValue = null;
        BigDecimal nonTradeBenefitSettlementGrossValue = null;

        for (SalesPromotionGiftBenefit salesPromotionGiftBenefit : calculatedGiftBenefitCollection)
        {
            if (salesPromotionGiftBenefit.getState() == EntityState.Deleted)
            {
                continue;
            }

            // The settlement value is calculated before it is read, so the totals reflect current
            // quantities.
            salesPromotionGiftBenefit.calculateSettlementValue();

            if (salesPromotionGiftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.Freebie)
            {
                BigDecimal netValue = salesPromotionGiftBenefit.getSettlementNetValue();
                BigDecimal grossValue = salesPromotionGiftBenefit.getSettlementGrossValue();

                if ((netValue != null))
                {
                    if (tradeBenefitSettlementNetValue == null)
                    {
                        tradeBenefitSettlementNetValue = netValue;
                    }
                    else
                    {
                        tradeBenefitSettlementNetValue = tradeBenefitSettlementNetValue.add(netValue, RoundUtils.RoundMathContext);
                    }
                }

                if (grossValue != null)
                {
                    if (tradeBenefitSettlementGrossValue == null)
                    {
                        tradeBenefitSettlementGrossValue = grossValue;
                    }
                    else
                    {
                        tradeBenefitSettlementGrossValue = tradeBenefitSettlementGrossValue.add(grossValue, RoundUtils.RoundMathContext);
                    }
                }
            }
            else
            {
                BigDecimal netValue = salesPromotionGiftBenefit.getSettlementNetValue();
                BigDecimal grossValue = salesPromotionGiftBenefit.getSettlementGrossValue();

                if (netValue != null)
                {
                    if (nonTradeBenefitSettlementNetValue == null)
                    {
                        nonTradeBenefitSettlementNetValue = netValue;
                    }
                    else
                    {
                        nonTradeBenefitSettlementNetValue = nonTradeBenefitSettlementNetValue.add(netValue, RoundUtils.RoundMathContext);
                    }
                }

                if (grossValue != null)
                {
                    if (nonTradeBenefitSettlementGrossValue == null)
                    {
                        nonTradeBenefitSettlementGrossValue = grossValue;
                    }
                    else
                    {
                        nonTradeBenefitSettlementGrossValue = nonTradeBenefitSettlementGrossValue.add(grossValue, RoundUtils.RoundMathContext);
                    }
                }
            }
        }

        salesPromotion.setTradeBenefitSettlementNetValue(tradeBenefitSettlementNetValue);
        salesPromotion.setTradeBenefitSettlementGrossValue(tradeBenefitSettlementGrossValue);

        salesPromotion.setNonTradeBenefitSettlementNetValue(nonTradeBenefitSettlementNetValue);
        salesPromotion.setNonTradeBenefitSettlementGrossValue(nonTradeBenefitSettlementGrossValue);
    }

    /**
     * The result is cached in _parameterCanModifiedHeaderDiscountWithPromotion on the first call,
     * including a false result. _isDiscountOnlyDown is set only during that call. The first call
     * needs a sales promotion on the document.
     */
    private boolean canEditDiscountHeaderDocumentWithPromotion()
            throws Exception
    {
        boolean parameterValue = false;

        if (_parameterCanModifiedHeaderDiscountWithPromotion == null)
        {
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

            SalesPromotionDefinition salesPromotionDefinition = this.getSalesPromotion().getSalesPromotionDefinition();

            if (salesPromotionDefinition != null)
            {
                IAppParameterValue allowAppParameter = appParameterValueManager.getAppParameterValue(
                        286,
                        salesPromotionDefinition.getSalesPromotionTypeId(), this);

                if (allowAppParameter != null && allowAppParameter.hasValue())
                {
                    // A value of -3422 yields false. Any other value yields true, and -3423 also
                    // sets _isDiscountOnlyDown.
                    parameterValue = allowAppParameter.getValueAsInt().intValue() != -3422;

                    if (parameterValue)
                    {
                        _isDiscountOnlyDown =
                            allowAppParameter.getValueAsInt().intValue() == -3423;
                    }
                }
            }
            _parameterCanModifiedHeaderDiscountWithPromotion = parameterValue;
        }
        else
        {
            parameterValue = _parameterCanModifiedHeaderDiscountWithPromotion;
        }

        return parameterValue;
    }

    private boolean canRealizeAvailabiltityCheckDocumentInCurrentCommunication()
            throws Exception
    {
        DocumentDefinitionRepository documentDefinitionRepository = this.getDocumentDefinitionRepository();
        DocumentDefinition documentDefinition = this.getDocumentDefinition();

        return documentDefinitionRepository.allowMultipleExecutionInCommunication(
                documentDefinition.getAvailabilityDocumentDefinitionId());
    }

    /**
     * Returns false when no availability document definition is found, or when the client party or
     * its action availability id is missing.
     */
    private boolean checkAvailabilityDocumentAddresation()
            throws Exception
    {
        boolean addressationCheckResult = false;

        Integer availabilityDocumentDefinitionId = this.getDocumentDefinition().getAvailabilityDocumentDefinitionId();

        DocumentDefinition availabilityDocumentDefinition = DocumentDefinition.find(
                availabilityDocumentDefinitionId);

        if (availabilityDocumentDefinition != null)
        {
            Integer actionDefinitionAvailabilityId = availabilityDocumentDefinition.getActionDefinitionAvailabilityId();

            if ((this.getClientPartySummaryId() != null) && (actionDefinitionAvailabilityId != null))
            {
                TaskPartyList partyList = new TaskPartyList(null);
                addressationCheckResult = partyList.checkAddressation(actionDefinitionAvailabilityId,
                        this.getClientPartySummaryId());
            }
        }

        return addressationCheckResult;
    }

    /**
     * The addressation check runs only when the availability rule passes.
     */
    private boolean checkDocument() throws Exception
    {
        boolean availabilityRuleSetIdResult = this.calculateFromRule(_definitionAvailabilityRuleSetId);
        boolean addressationCheckResult = availabilityRuleSetIdResult && this.checkDocumentAddressation();

        return ((availabilityRuleSetIdResult && addressationCheckResult));
    }

    /**
     * Both the client party and _actionDefinitionAvailabilityId are required.
     * _documentInClientContext is unboxed here, so it must be set whenever both are present. In
     * client context, the party list lookup is skipped.
     */
    private boolean checkDocumentAddressation()
            throws Exception
    {
        boolean addressationCheckResult = false;

        if ((this.getClientPartySummaryId() != null) && (_actionDefinitionAvailabilityId != null))
        {
            if (!_documentInClientContext)
            {
                TaskPartyList partyList = new TaskPartyList(null);
                addressationCheckResult = partyList.checkAddressation(_actionDefinitionAvailabilityId,
                        this.getClientPartySummaryId());
            }
            else
            {
                addressationCheckResult = true;
            }
        }

        return addressationCheckResult;
    }

    /**
     * Unused price benefits that are already stored are kept and marked Deleted, while New ones
     * are removed. The list must be modifiable. After a removal, i-- makes the loop revisit the
     * index that now holds the next element.
     */
    private void checkPriceBenefits(List<SalesPromotionPriceBenefit> priceBenefitList) throws Exception
    {
        for (int i = 0; i < priceBenefitList.size(); i++)
        {
            SalesPromotionPriceBenefit benefit = priceBenefitList.get(i);
            boolean isBenefitUsed = this.isBenefitUsed(benefit);

            if (!isBenefitUsed)
            {
                if (benefit.getState() != EntityState.New)
                {
                    benefit.setState(EntityState.Deleted);
                }
                else
                {
                    priceBenefitList.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * The availability rule set id is required and must pass. The document definition rule may be
     * null. Addressation is checked last, only when both rules pass.
     */
    private boolean checkPromotion() throws Exception
    {

        return (_salesPromotionDefAvailRuleSetId != null) && this.calculateFromRule(_salesPromotionDefAvailRuleSetId) &&
               this.calculateFromRule(_salesPromotionDocumentDefRuleId) ? this.checkPromotionAddressation() : false;
    }

    /**
     * Returns false when either the availability id or the client party is missing.
     */
    private boolean checkPromotionAddressation() throws Exception
    {
        boolean addressationCheckResult = false;

        if ((_salesPromotionDefAvailabilityId != null) && (this.getClientPartySummaryId() != null))
        {
            TaskPartyList partyList = new TaskPartyList(null);

            addressationCheckResult =
                partyList.checkAddressation(_salesPromotionDefAvailabilityId, this.getClientPartySummaryId());
        }

        return addressationCheckResult;
    }

    /**
     * This also resets _isAnySuggestedPromotion, the same as clearing the suggested list.
     */
    private void clearCloseToBeRealizedPromotionCollection()
    {
        _closeToBeRealizedPromotion.clear();
        _isAnySuggestedPromotion = false;
    }

    private void clearSuggestedPromotionCollection()
    {
        _suggestedPromotion.clear();
        _isAnySuggestedPromotion = false;
    }
    
    /**
     * Merges _giftBenefits into _giftBenefitsCopy, one entry per getDefinition().getBenefitId().
     * The first benefit with an id is copied field by field; later ones add their pseudo, max
     * pseudo, min pseudo and user-modified pseudo quantities onto that entry. Both
     * _giftBenefitsCopy and _gitfBenefitConnections are appended to, and their earlier content is
     * kept.
     */
    private void createGiftBenefitsCopy() throws Exception
    {
        Map<Integer, SalesPromotionGiftBenefit> tmpMap = new HashMap<Integer, SalesPromotionGiftBenefit>();

        boolean processElement;

        // The restriction type is read here, before the loop, so
        // _invalidBenefitRestrictionDefinition has to be set when this method runs.
        SalesPromotionBenefitRestrictionType restrictionType =
            _invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType();

        for (SalesPromotionGiftBenefit benefit : _giftBenefits)
        {
            // A benefit counts as processed when it matches any element of the restriction by gift
            // type and product id. Without a restriction, every benefit is processed. The flag
            // only affects how AllowModification is merged below.
            if (_invalidBenefitRestrictionDefinition != null)
            {
                processElement = false;

                List<Pair<Integer, Integer>> restrictionDefinitionElements =
                    _invalidBenefitRestrictionDefinition.getElementDefinition();
                SalesPromotionGiftType type;

                for (Pair<Integer, Integer> element : restrictionDefinitionElements)
                {
                    if (element.first.intValue() == EntityType.Gratis.getValue())
                    {
                        type = SalesPromotionGiftType.Freebie;
                    }
                    else
                    {
                        type = SalesPromotionGiftType.FreeGift;
                    }

                    int productId = element.second.intValue();

                    if (benefit.getSalesPromotionGiftType().equals(type))
                    {
                        if (benefit.getEntityElementId() == productId)
                        {
                            processElement = true;
                        }
                    }
                }
            }
            else
            {
                processElement = true;
            }

            Integer productId = benefit.getDefinition().getBenefitId();
            SalesPromotionGiftBenefit existingBenefit = tmpMap.get(productId);

            if (existingBenefit == null)
            {
                existingBenefit = new SalesPromotionGiftBenefit(benefit.getDefinition());
                existingBenefit.setIdentity(benefit.getIdentity());
                existingBenefit.setDocumentId(benefit.getDocumentId());
                existingBenefit.setQuantity(benefit.getQuantity());
                existingBenefit.setSalesPromotionConditionThresholdId(benefit.getSalesPromotionConditionThresholdId());
                existingBenefit.setSalesPromotionGiftBenefitDefinitionId(benefit.getSalesPromotionGiftBenefitDefinitionId());
                existingBenefit.setSalesPromotionGiftBenefitId(benefit.getSalesPromotionGiftBenefitId());
                existingBenefit.setSalesPromotionId(benefit.getSalesPromotionId());
                existingBenefit.setState(benefit.getState());
                existingBenefit.setSettlementBaseNetPrice(benefit.getSettlementBaseNetPrice());
                existingBenefit.setSettlementBaseGrossPrice(benefit.getSettlementBaseGrossPrice());
                existingBenefit.setUserModifiedPseudoQuantity(benefit.getUserModifiedPseudoQuantity());
                existingBenefit.setUserModifiedQuantity(benefit.getUserModifiedQuantity());
                existingBenefit.setMaxPseudoQuantity(benefit.getMaxPseudoQuantity());

                // On the first occurrence, the minimum is set only when the benefit forbids
                // modification.
                if (benefit.getDefinition().getAllowModification().equals(0))
                {
                    existingBenefit.setMinPseudoQuantity(benefit.getPseudoQuantity());
                }

                _giftBenefitsCopy.add(existingBenefit);
                tmpMap.put(productId, existingBenefit);
            }
            else
            {
                Integer existingUnitId = existingBenefit.getUnitId();
                Integer currentUnitId = benefit.getUnitId();

                // All benefits merged under one id must share a unit id. Otherwise the three
                // message lines are joined with newlines and thrown.
                if (Binding.objectsEqual(existingUnitId, currentUnitId) == false)
                {
                    String message = SpannableTextUtils.joinAsTextWithSeparator("\n", DIFFERENT_BENEFIT_UNIT_MESSAGE_1,
                                            DIFFERENT_BENEFIT_UNIT_MESSAGE_2, DIFFERENT_BENEFIT_UNIT_MESSAGE_3);

                    throw new LibraryException(message);
                }

                BigDecimal pseudoQuantity = existingBenefit.getPseudoQuantity();
                BigDecimal benefitPseudoQuantity = benefit.getPseudoQuantity();
                // Both pseudo quantities must be non-null here. Example: 2 + 3 stores 5.
                BigDecimal newPseudoQuantity = pseudoQuantity.add(benefitPseudoQuantity);

                existingBenefit.setPseudoQuantity(newPseudoQuantity);

                Integer currentAllowModification = benefit.getDefinition().getAllowModification();

                // The table maps the restriction type to the first (1) or second (2) restriction kind
                switch ($SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType()[restrictionType.ordinal()])
                {
                    // Case 1 turns the merged entry modifiable once a processed benefit allows
                    // modification. Case 2 turns it non-modifiable once a processed benefit
                    // forbids it. Any other kind leaves the flag unchanged.
                    case 1:
                        if (currentAllowModification.equals(1))
                        {
                            if (processElement)
                            {
                                existingBenefit.setAllowModification(1);
                            }
                        }

                        break;
                    case 2:
                        if (currentAllowModification.equals(0))
                        {
                            if (processElement)
                            {
                                existingBenefit.setAllowModification(0);
                            }
                        }

                        break;
                    default:
                        break;
                }

                BigDecimal existingMaxPseudo = existingBenefit.getMaxPseudoQuantity();
                BigDecimal currentMaxPseudo = benefit.getMaxPseudoQuantity();
                // The maximums add up the same way. Example: 4 + 6 gives a max pseudo quantity of
                // 10.
                BigDecimal restrictionPseudo = existingMaxPseudo.add(currentMaxPseudo);

                existingBenefit.setMaxPseudoQuantity(restrictionPseudo);

                // Only benefits that forbid modification add to the minimum, so it totals the
                // fixed quantities.
                if (currentAllowModification.equals(0))
                {
                    BigDecimal minPseudoQuantity = benefit.getPseudoQuantity();

                    minPseudoQuantity = minPseudoQuantity.add(existingBenefit.getMinPseudoQuantity());

                    existingBenefit.setMinPseudoQuantity(minPseudoQuantity);
                }

                // Each side falls back to its plain pseudo quantity when it has no user-modified
                // quantity. A null side counts as zero, and when both sides are null the stored
                // value is left as it was. Example: existing pseudo 2 with no user change, plus a
                // current user-modified pseudo 1, gives 3.
                BigDecimal existingUserModifedPseudoQuantity;

                if (existingBenefit.getUserModifiedQuantity() == null)
                {
                    // This uses the pseudo quantity read before the sum stored at line 557, so the
                    // existing side contributes only its own amount.
                    existingUserModifedPseudoQuantity = pseudoQuantity;
                }
                else
                {
                    existingUserModifedPseudoQuantity = existingBenefit.getUserModifiedPseudoQuantity();
                }

                BigDecimal currentUserModifedPseudoQuantity;

                if (benefit.getUserModifiedQuantity() == null)
                {
                    currentUserModifedPseudoQuantity = benefitPseudoQuantity;
                }
                else
                {
                    currentUserModifedPseudoQuantity = benefit.getUserModifiedPseudoQuantity();
                }

                if ((existingUserModifedPseudoQuantity != null) || (currentUserModifedPseudoQuantity != null))
                {
                    if (existingUserModifedPseudoQuantity == null)
                    {
                        existingUserModifedPseudoQuantity = BigDecimal.ZERO;
                    }

                    if (currentUserModifedPseudoQuantity == null)
                    {
                        currentUserModifedPseudoQuantity = BigDecimal.ZERO;
                    }

                    BigDecimal userModifiedPseudoQuantity =
                        existingUserModifedPseudoQuantity.add(currentUserModifedPseudoQuantity);

                    existingBenefit.setUserModifiedPseudoQuantity(userModifiedPseudoQuantity);
                }
            }

            // Every source benefit is listed under its benefit id, including the first one, in
            // _giftBenefits order.
            List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(productId);

            if (connectionInfo == null)
            {
                connectionInfo = new ArrayList<SalesPromotionGiftBenefit>();
                _gitfBenefitConnections.put(productId, connectionInfo);
            }

            connectionInfo.add(benefit);
        }
    }

}
