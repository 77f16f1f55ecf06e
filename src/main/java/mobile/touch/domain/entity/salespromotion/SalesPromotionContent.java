/*
 * Holds one sales promotion definition's header data and, after loadConditionCollection, its
 * conditions with their thresholds and benefit definitions plus the products those conditions
 * cover. Lookups by benefit or threshold id walk the conditions, then their thresholds, then their
 * benefits in list order and return the first match. Product checks read the product map filled by
 * the same load, so before any load the condition list and the map are empty and isInPromotion is
 * false for every product. The benefit restriction configuration is loaded by its own method and
 * stays null until that runs.
 */
package mobile.touch.domain.entity.salespromotion;

import android.util.Pair;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.repository.salespromotion.SalesPromotionBenefitRestrictionDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionConditionDefinitionRepository;

/**
 * Zawartość definicji promocji: warunki z progami i benefitami, produkty zestawu oraz konfiguracja
 * ograniczeń benefitów.
 */
public class SalesPromotionContent extends TouchEntityElement
{
    /**
     * One entity descriptor shared by every instance and by find, so find looks up elements of the
     * same type this constructor registers.
     */
    private static final Entity _entity = EntityType.SalesPromotionContent.getEntity();

    private final int _salesPromotionDefinitionId;
    private final boolean _isSetPromotion;
    private final String _name;
    private final Integer _promotionalCampaignId;
    private final Integer _salesPromotionTypeId;

    private final List<SalesPromotionConditionDefinition> _conditionDefinitionList = new ArrayList<SalesPromotionConditionDefinition>();
    /**
     * Rebuilt from the conditions on each load; when two conditions list the same product, putAll
     * keeps the later condition's quantity and unit.
     */
    private final Map<Integer, Pair<Integer, Integer>> _productsInPackage = new HashMap<Integer, Pair<Integer, Integer>>();
    /**
     * Null until loadSalesPromotionBenefitRestrictionConfiguration runs; callers must load it
     * before reading it.
     */
    private List<SalesPromotionBenefitRestrictionDefinition> _salesPromotionBenefitRestrictionConfiguration;

    public SalesPromotionContent(int salesPromotionDefinitionId, boolean isSetPromotion, String name, Integer promotionalCampaignId,
            Integer salesPromotionTypeId)
    {
        super(_entity);

        _salesPromotionDefinitionId = salesPromotionDefinitionId;
        _isSetPromotion = isSetPromotion;
        _name = name;
        _promotionalCampaignId = promotionalCampaignId;
        _salesPromotionTypeId = salesPromotionTypeId;
    }

    public static SalesPromotionContent find(int salesPromotionDefinitionId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionDefinitionId", salesPromotionDefinitionId);

        // The cast holds only if the finder returns an element of this class for this entity type.
        return (SalesPromotionContent) EntityElementFinder.find(entityIdentity, _entity);
    }

    /**
     * Returns the first gift benefit with the id, searching conditions, thresholds and benefits in
     * list order; null when none matches or nothing is loaded yet.
     */
    public SalesPromotionGiftBenefitDefinition findGiftBenefitDefnition(int salesPromotionGiftBenefitDefinitionId)
    {
        for (SalesPromotionConditionDefinition condition : _conditionDefinitionList)
        {
            for (SalesPromotionConditionThresholdDefinition threshold : condition.getConditionThresholdDefinitionList())
            {
                for (SalesPromotionGiftBenefitDefinition definition : threshold.getGiftBenefitDefinitionCollection())
                {
                    if (definition.getSalesPromotionGiftBenefitDefinitionId() == salesPromotionGiftBenefitDefinitionId)
                        return definition;
                }
            }
        }

        return null;
    }

    /**
     * Same search as for gift benefits, over each threshold's price benefits; null when none
     * matches.
     */
    public SalesPromotionPriceBenefitDefinition findPriceBenefitDefnition(int salesPromotionPriceBenefitDefinitionId)
    {
        for (SalesPromotionConditionDefinition condition : _conditionDefinitionList)
        {
            for (SalesPromotionConditionThresholdDefinition threshold : condition.getConditionThresholdDefinitionList())
            {
                for (SalesPromotionPriceBenefitDefinition definition : threshold.getPriceBenefitDefinitionCollection())
                {
                    if (definition.getPriceBenefitDefinitionId() == salesPromotionPriceBenefitDefinitionId)
                        return definition;
                }
            }
        }

        return null;
    }

    /**
     * Stops at the first threshold with the id across all conditions; null when none matches.
     */
    public SalesPromotionConditionThresholdDefinition findThresholdDefnition(int salesPromotionConditionThresholdDefinitionId)
    {
        for (SalesPromotionConditionDefinition condition : _conditionDefinitionList)
        {
            for (SalesPromotionConditionThresholdDefinition threshold : condition.getConditionThresholdDefinitionList())
            {
                if (threshold.getSalesPromotionConditionThresholdDefinitionId() == salesPromotionConditionThresholdDefinitionId)
                    return threshold;
            }
        }

        return null;
    }

    /**
     * Returns the live list, so changes made by the caller change this content and are overwritten
     * by the next load.
     */
    public List<SalesPromotionConditionDefinition> getConditionDefinitionList()
    {
        return _conditionDefinitionList;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Produkty objęte warunkami promocji: klucz to identyfikator produktu, wartość to ilość w
     * opakowaniu zestawu i jednostka.
     */
    public Map<Integer, Pair<Integer, Integer>> getProductsInPackage()
    {
        return _productsInPackage;
    }

    public Integer getPromotionalCampaignId()
    {
        return _promotionalCampaignId;
    }

    public List<SalesPromotionBenefitRestrictionDefinition> getSalesPromotionBenefitRestrictionConfiguration()
    {
        return _salesPromotionBenefitRestrictionConfiguration;
    }

    public Integer getSalesPromotionTypeId()
    {
        return _salesPromotionTypeId;
    }

    /**
     * The |= keeps looping over every threshold even after a true; with no conditions or
     * thresholds the result is false.
     */
    public boolean hasAnyPriceBenefitDefined()
    {
        boolean result = false;

        for (SalesPromotionConditionDefinition condition : _conditionDefinitionList)
        {
            for (SalesPromotionConditionThresholdDefinition threshold : condition.getConditionThresholdDefinitionList())
            {
                result |= threshold.hasPriceBenefits();
            }
        }

        return result;
    }

    public boolean isInPromotion(int productId)
    {
        // With any condition covering all products, every product id counts as in promotion, even
        // one missing from the map.
        return isPromotionForAllProducts() || _productsInPackage.containsKey(productId);
    }

    public boolean isPromotionForAllProducts()
    {
        // True as soon as one condition covers all products; false for an empty condition list.
        boolean result = false;

        for (SalesPromotionConditionDefinition condition : _conditionDefinitionList)
        {
            result |= condition.isActionForAllProducts();
        }

        return result;
    }

    public boolean isSetPromotion()
    {
        return _isSetPromotion;
    }

    /**
     * Ilość produktu zestawu jest poprawna, gdy jest wielokrotnością jego ilości w opakowaniu.
     * Produkty spoza zestawu nie są ograniczane.
     */
    public boolean isValidQuantityForSetPromotion(int productId, Integer pseudoQuantity)
    {
        // Example: package quantity 6 accepts 12 and rejects 10. A null or zero package quantity
        // accepts any value, which also keeps the modulo from dividing by zero; a null quantity
        // for a set product is rejected.
        Pair<Integer, Integer> quantityAndUnit = _productsInPackage.get(productId);

        if (quantityAndUnit == null || quantityAndUnit.first == null || quantityAndUnit.first == 0)
        {
            return true;
        }

        return pseudoQuantity != null && pseudoQuantity % quantityAndUnit.first == 0;
    }

    /**
     * Wczytuje warunki promocji wraz z progami i benefitami oraz produkty warunków.
     */
    public void loadConditionCollection(BasicDocument document) throws Exception
    {
        // Dependent conditions are set up on the loaded list before it is stored, so the stored
        // conditions are already linked.
        SalesPromotionConditionDefinitionRepository repository = new SalesPromotionConditionDefinitionRepository(null);
        List<SalesPromotionConditionDefinition> conditions = repository.findAll(_salesPromotionDefinitionId, document);
        repository.setupDependentConditions(conditions);

        // Clearing before adding makes a repeated load replace the previous conditions instead of
        // appending to them.
        _conditionDefinitionList.clear();
        _conditionDefinitionList.addAll(conditions);

        _productsInPackage.clear();

        for (SalesPromotionConditionDefinition condition : conditions)
        {
            // The product map is rebuilt only from the freshly loaded conditions, so it always
            // matches the current condition list.
            _productsInPackage.putAll(condition.getProducts());
        }
    }

    public void loadSalesPromotionBenefitRestrictionConfiguration() throws Exception
    {
        SalesPromotionBenefitRestrictionDefinitionRepository repository = new SalesPromotionBenefitRestrictionDefinitionRepository();
        // Replaces any earlier configuration with the one loaded for this definition id.
        _salesPromotionBenefitRestrictionConfiguration = repository.loadRestrictionInfo(_salesPromotionDefinitionId);
    }
}
