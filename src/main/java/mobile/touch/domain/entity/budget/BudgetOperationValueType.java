package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kinds of value a budget measures, from amounts to counts, keyed by codes 1 to 21 with no gaps.
 * getType matches the code, not the constant order, so reordering constants is harmless but
 * renumbering changes the mapping.
 */
public enum BudgetOperationValueType
{
	NetValue(1), //Wartosc netto
    GrossValue(2), //Wartosc brutto
    DiscountNetValue(3), //Wartosc netto rabatu
    DiscountGrossValue(4), //Wartosc brutto rabatu
    NumberOfProducts(5), // Liczba produktow
    PlannedPromotionCost(6), // Plan promocji
    PromotionCost(7), // Wykonanie promocji
    PlannedPromotionWithActivityCost(8), // Plan promocji z roamniem
    PromotionWithActivityCost(9), // Wykonanie promocji z rowaniem
    NumberOfDocuments(10), //Liczba dokumentów
    NumberOfGifts(11), //Liczba prezentów
    NumberOfFreebies(12), //Liczba darmowych dodatków
    PromotionActualLocalValueCost(13), // Promocji - wartosc rzeczywista lokalna
    PromotionActualCentralValueCost(14), //Promocji - wartosc rzeczywista centralna
    FreeGiftsValue(15), // wartosc prezentow
    FreebiesValue(16), // wartosc darmowych dodatkow
    FreebiesAndFreeGiftsValue(17), // wartosc przymieranych i dodatkow
    NumberOfContract(18), //Liczba kontraktow
    NumberOfActivity(19), // liczba działań
    QuantityOfObjectsOfCategoryForRealization(20),  //Wielkość obiektow ze wskazanej kategorii objętych realizacją
    CostOfObjectsOfCategoryForRealization(21); //Wartosc obiektow ze wskazanej kategorii objętych realizacją

    private int _value;

    /**
     * Insertion-ordered, so iterating it yields codes in declaration order.
     */
    private static final Map<Integer, BudgetOperationValueType> _lookup = new LinkedHashMap<Integer, BudgetOperationValueType>();

    static
    {
        for (BudgetOperationValueType attr : EnumSet.allOf(BudgetOperationValueType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetOperationValueType(int value)
    {
        _value = value;
    }

    //region Public

    public static BudgetOperationValueType getType(int value)
    {

        // Null for a code not listed, for example 0 or 22.
        return _lookup.get(value);

    }

    public int getValue()
    {

        return _value;

    }

    //endregion

}
