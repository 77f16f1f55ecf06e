/*
 * Holds one threshold of a condition: its id, value, rule set ids, value mode, an optional Rule, a
 * back-reference to the owning condition definition, and the gift and price benefit definitions
 * granted when the threshold is reached. Every field is fixed at construction except the threshold
 * value. recalculateThresholdValueIfNeeded can replace it by evaluating the rule against a
 * document when the mode is Formula or EvaluativeFeature. SalesPromotionConditionThreshold copies
 * this value when it is built, and SalesPromotionConditionDefinition compares it when picking the
 * highest threshold reached, so a recalculation must come before those steps to affect them.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.entity.Entity;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.BasicDocument;

import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

/**
 * Definicja progu warunku promocji wraz z definicjami benefitów przyznawanych po jego osiągnięciu.
 */
public class SalesPromotionConditionThresholdDefinition extends TouchEntityElement
{
    private static final Entity _entity = EntityType.SalesPromotionConditionThresholdDefinition.getEntity();

    private final int _salesPromotionConditionThresholdDefinitionId;
    private final int _mandatoryRuleSetId;
    /**
     * Not final, because a formula or evaluative-feature threshold is overwritten by
     * recalculation.
     */
    private BigDecimal _thresholdValue;
    /**
     * Boxed, so it may be null, unlike the mandatory rule set id.
     */
    private final Integer _promptRuleSetId;
    private final SalesPromotionValueMode _thresholdType;
    private final Rule _rule;
    private final SalesPromotionConditionDefinition _salesPromotionConditionDefinition;

    private final List<SalesPromotionGiftBenefitDefinition> _giftBenefitDefinitionCollection = new ArrayList<SalesPromotionGiftBenefitDefinition>();
    private final List<SalesPromotionPriceBenefitDefinition> _priceBenefitDefinitionCollection = new ArrayList<SalesPromotionPriceBenefitDefinition>();

    public SalesPromotionConditionThresholdDefinition(int salesPromotionConditionThresholdDefinitionId, int mandatoryRuleSetId,
            BigDecimal thresholdValue, Integer promptRuleSetId, SalesPromotionValueMode thresholdType, Rule rule,
            SalesPromotionConditionDefinition salesPromotionConditionDefinition)
    {
        super(_entity);

        _salesPromotionConditionThresholdDefinitionId = salesPromotionConditionThresholdDefinitionId;
        _mandatoryRuleSetId = mandatoryRuleSetId;
        _thresholdValue = thresholdValue;
        _promptRuleSetId = promptRuleSetId;
        _thresholdType = thresholdType;
        _rule = rule;
        _salesPromotionConditionDefinition = salesPromotionConditionDefinition;
    }

    /**
     * Appends; repeated calls accumulate definitions, including duplicates.
     */
    public void addAllGiftBenefitDefinitionCollection(List<SalesPromotionGiftBenefitDefinition> giftBenefitDefinitionCollection)
    {
        _giftBenefitDefinitionCollection.addAll(giftBenefitDefinitionCollection);
    }

    public void addAllPriceBenefitDefinitionCollection(List<SalesPromotionPriceBenefitDefinition> priceBenefitDefinitionCollection)
    {
        _priceBenefitDefinitionCollection.addAll(priceBenefitDefinitionCollection);
    }

    public List<SalesPromotionGiftBenefitDefinition> getGiftBenefitDefinitionCollection()
    {
        return _giftBenefitDefinitionCollection;
    }

    public List<SalesPromotionPriceBenefitDefinition> getPriceBenefitDefinitionCollection()
    {
        return _priceBenefitDefinitionCollection;
    }

    public int getMandatoryRuleSetId()
    {
        return _mandatoryRuleSetId;
    }

    public Integer getPromptRuleSetId()
    {
        return _promptRuleSetId;
    }

    public SalesPromotionConditionDefinition getSalesPromotionConditionDefinition()
    {
        return _salesPromotionConditionDefinition;
    }

    public int getSalesPromotionConditionThresholdDefinitionId()
    {
        return _salesPromotionConditionThresholdDefinitionId;
    }

    public BigDecimal getThresholdValue()
    {
        return _thresholdValue;
    }

    public boolean hasGiftBenefits()
    {
        // True when at least one gift benefit definition has been added.
        return !_giftBenefitDefinitionCollection.isEmpty();
    }

    public boolean hasPriceBenefits()
    {
        return !_priceBenefitDefinitionCollection.isEmpty();
    }

    /**
     * Dla progu wyznaczanego formułą lub cechą oceniającą oblicza jego wartość dla dokumentu.
     * Błędy obliczenia są tylko logowane, a wartość progu pozostaje bez zmian.
     *
     * @return Informacja czy wartość progu została przeliczona.
     */
    public boolean recalculateThresholdValueIfNeeded(BasicDocument document)
    {
        boolean result = false;

        // _thresholdType must be non-null, since a switch on a null enum throws
        // NullPointerException.
        switch (_thresholdType)
        {
            case Formula:
            case EvaluativeFeature:
            {
                // Without a document or a rule, nothing is calculated and false is returned.
                if (document != null && _rule != null)
                {
                    try
                    {
                        // The rule is evaluated only while its expression reports itself
                        // uninitialized; otherwise the current value is kept and false is
                        // returned. The result is cast to BigDecimal.
                        if (!_rule.getExpression().isInitialized())
                        {
                            _thresholdValue = (BigDecimal) RulesManager.getInstance().calculateRuleWithResult(_rule,
                                    document, this, BigDecimal.class, true);
                            // True only when a new value was actually assigned.
                            result = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failure in the calculation or the cast is only logged. The assignment
                        // did not happen, so the old value remains and false is returned.
                        ExceptionHandler.logException(ex);
                    }
                }
                break;
            }
            // Any other mode keeps the fixed value given to the constructor.
            default:
                break;
        }

        return result;
    }
}
