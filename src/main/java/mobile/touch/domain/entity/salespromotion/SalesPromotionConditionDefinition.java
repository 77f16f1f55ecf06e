/*
 * Holds the definition of one sales-promotion condition: its scalar settings, the products it
 * covers keyed by product id, its list of threshold definitions and a map from threshold
 * definitions to condition definitions used for compound conditions. The collections are only ever
 * added to, through the addAll methods and addDependentCondition, and the getters hand out the
 * live collections, so callers see and can change the same instances.
 * getLastAchievedThresholdDefinitionId and hasThreshold answer questions by scanning the threshold
 * list, and isProductInCondition by a lookup in the product map.
 */
package mobile.touch.domain.entity.salespromotion;

import android.util.Pair;

import zallatia.common.entity.Entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Definicja warunku promocji: typ, jednostka, produkty objęte warunkiem, progi oraz progi innych
 * warunków, od których zależy warunek złożony.
 */
public class SalesPromotionConditionDefinition extends TouchEntityElement
{
    /**
     * One entity descriptor shared by all instances and passed to the superclass constructor.
     */
    private static final Entity _entity = EntityType.SalesPromotionConditionDefinition.getEntity();

    private int _conditionDefinitionId;
    private int _salesPromotionDefinitionId;
    private SalesPromotionConditionType _conditionType;
    private String _name;
    private Integer _unitId;
    private String _unitName;
    private boolean _isActionForAllProducts;
    private boolean _isCompoundCondition;
    private MultiplicityCalculationMode _multiplicityCalculationMode;

    /**
     * Produkty warunku: klucz to identyfikator produktu, wartość to ilość w opakowaniu i jednostka.
     */
    private final Map<Integer, Pair<Integer, Integer>> _products = new HashMap<Integer, Pair<Integer, Integer>>();
    /**
     * Kept in insertion order; nothing here sorts it or removes duplicates, so threshold lookups
     * below must scan the whole list.
     */
    private final List<SalesPromotionConditionThresholdDefinition> _conditionThresholdDefinitionList = new ArrayList<SalesPromotionConditionThresholdDefinition>();
    /**
     * LinkedHashMap keeps insertion order when callers iterate it; putting an equal key again
     * replaces its condition but keeps its original position.
     */
    private final Map<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> _dependentConditionThresholdDefinitions =
            new LinkedHashMap<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition>();

    public SalesPromotionConditionDefinition()
    {
        super(_entity);
    }

    /**
     * Appends to the existing list, so calling it twice with the same thresholds leaves
     * duplicates; a null argument throws NullPointerException.
     */
    public void addAllConditionThresholdDefinitionList(List<SalesPromotionConditionThresholdDefinition> conditionThresholdDefinitionList)
    {
        _conditionThresholdDefinitionList.addAll(conditionThresholdDefinitionList);
    }

    /**
     * putAll overwrites the package quantity and unit of any product id already present.
     */
    public void addAllProduct(Map<Integer, Pair<Integer, Integer>> products)
    {
        _products.putAll(products);
    }

    public void addDependentCondition(SalesPromotionConditionThresholdDefinition thresholdDefinition, SalesPromotionConditionDefinition conditionDefinition)
    {
        _dependentConditionThresholdDefinitions.put(thresholdDefinition, conditionDefinition);
    }

    public int getConditionDefinitionId()
    {
        return _conditionDefinitionId;
    }

    public void setConditionDefinitionId(int conditionDefinitionId)
    {
        _conditionDefinitionId = conditionDefinitionId;
    }

    public List<SalesPromotionConditionThresholdDefinition> getConditionThresholdDefinitionList()
    {
        return _conditionThresholdDefinitionList;
    }

    public SalesPromotionConditionType getConditionType()
    {
        return _conditionType;
    }

    public void setConditionType(SalesPromotionConditionType conditionType)
    {
        _conditionType = conditionType;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> getDependentConditionThresholdDefinitions()
    {
        return _dependentConditionThresholdDefinitions;
    }

    /**
     * Zwraca identyfikator najwyższego progu osiągniętego przez podaną wartość albo 0, gdy żaden
     * próg nie został osiągnięty. Podany próg ogranicza poszukiwania do progów nie wyższych od niego.
     */
    public int getLastAchievedThresholdDefinitionId(BigDecimal determinedValue, SalesPromotionConditionThresholdDefinition upToThresholdDefinition)
    {
        // 0 means no threshold was reached; it stays 0 when the list is empty.
        int result = 0;
        BigDecimal resultValue = null;
        // A null upper threshold, or one whose value is null, means no upper limit.
        BigDecimal limitValue = upToThresholdDefinition != null ? upToThresholdDefinition.getThresholdValue() : null;

        for (SalesPromotionConditionThresholdDefinition thresholdDefinition : _conditionThresholdDefinitionList)
        {
            BigDecimal thresholdValue = thresholdDefinition.getThresholdValue();

            // determinedValue must be non-null. A threshold qualifies if it has a value, is
            // reached, is within the limit and is strictly above the best so far. Example:
            // thresholds 10, 20, 30, value 25, limit 20 gives 10 then 20, and 30 is not reached,
            // so the id of 20 is returned. Without a limit the result is the same. A value of 5
            // gives 0. With equal threshold values the first in the list wins.
            if (thresholdValue != null && determinedValue.compareTo(thresholdValue) >= 0
                    && (limitValue == null || thresholdValue.compareTo(limitValue) <= 0)
                    && (resultValue == null || thresholdValue.compareTo(resultValue) > 0))
            {
                result = thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId();
                resultValue = thresholdValue;
            }
        }

        return result;
    }

    public MultiplicityCalculationMode getMultiplicityCalculationMode()
    {
        return _multiplicityCalculationMode;
    }

    public void setMultiplicityCalculationMode(MultiplicityCalculationMode multiplicityCalculationMode)
    {
        _multiplicityCalculationMode = multiplicityCalculationMode;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Map<Integer, Pair<Integer, Integer>> getProducts()
    {
        return _products;
    }

    public int getSalesPromotionDefinitionId()
    {
        return _salesPromotionDefinitionId;
    }

    public void setSalesPromotionDefinitionId(int salesPromotionDefinitionId)
    {
        _salesPromotionDefinitionId = salesPromotionDefinitionId;
    }

    public Integer getUnitId()
    {
        return _unitId;
    }

    public void setUnitId(Integer unitId)
    {
        _unitId = unitId;
    }

    public String getUnitName()
    {
        return _unitName;
    }

    public void setUnitName(String unitName)
    {
        _unitName = unitName;
    }

    public boolean hasThreshold(int salesPromotionConditionThresholdDefinitionId)
    {
        boolean result = false;

        for (SalesPromotionConditionThresholdDefinition thresholdDefinition : _conditionThresholdDefinitionList)
        {
            // The |= keeps scanning after a match with no early exit. The result is true if any
            // threshold in the list has the id.
            result |= thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId() == salesPromotionConditionThresholdDefinitionId;
        }

        return result;
    }

    public boolean isActionForAllProducts()
    {
        return _isActionForAllProducts;
    }

    public void setActionForAllProducts(boolean isActionForAllProducts)
    {
        _isActionForAllProducts = isActionForAllProducts;
    }

    public boolean isCompoundCondition()
    {
        return _isCompoundCondition;
    }

    public void setCompoundCondition(boolean isCompoundCondition)
    {
        _isCompoundCondition = isCompoundCondition;
    }

    public boolean isProductInCondition(Integer productId)
    {
        // A plain key lookup; the package quantity and unit stored as the value play no part.
        return _products.containsKey(productId);
    }
}
