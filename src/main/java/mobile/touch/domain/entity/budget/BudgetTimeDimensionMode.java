/*
 * Enumerates the sources a budget's time dimension can be taken from, each with a fixed integer
 * code. The static block builds a code-to-constant map once, when the class initializes, and
 * getType reads that map.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum BudgetTimeDimensionMode
{
    DocumentCreateDate(1),
    PromotionStartDate(2),
    LocalPromotionCreateDate(3),
    CentralPromotionCreateDate(4),
    ActivityStartDate(5),
    DocumentAttributeDate(6),
    LocalPromotionAttributeDate(7),
    CentralPromotionAttributeDate(8);

    private int _value;

    private static final Map<Integer, BudgetTimeDimensionMode> _lookup = new LinkedHashMap<Integer, BudgetTimeDimensionMode>();

    static
    {
        for (BudgetTimeDimensionMode attr : EnumSet.allOf(BudgetTimeDimensionMode.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetTimeDimensionMode(int value)
    {
        _value = value;
    }

    //region Public

    public static BudgetTimeDimensionMode getType(int value)
    {

        // For example 6 gives DocumentAttributeDate, while 0 or 9 give null. BudgetType keeps this
        // mode as a nullable Integer id, which must be checked for null before it is passed here,
        // because this parameter is an int.
        return _lookup.get(value);

    }

    public int getValue()
    {

        return _value;

    }

    //endregion

}
