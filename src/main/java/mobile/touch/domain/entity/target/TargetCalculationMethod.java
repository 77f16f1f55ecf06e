package mobile.touch.domain.entity.target;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeracja metod liczenia targetów
 */
public enum TargetCalculationMethod
{
    /**
     * Wartość nieznana
     */
    Unknown(0),

    /**
     * W oparciu o czas trwania zamówienia
     */
    DurationOfTheOrder(1),

    /**
     * Procesowe (w oparciu o bieżącą datę - zgodnie z Czasem trwania zamówienia)
     */
    RollingTimeConsistentWithDuration(2),

    /**
     * Procesowe (w oparciu o bieżącą datę - zgodnie z TargetTemplate.IncludeDaysBack)
     */
    RollingTimeSpecifiedInDays(3);

    //lookup
    private static final Map<Integer, TargetCalculationMethod> _lookup = new HashMap<Integer, TargetCalculationMethod>();

    /**
     * Fills the id lookup once, when the enum loads. Nothing writes to the map afterwards.
     */
    static
    {
        for (TargetCalculationMethod attr : EnumSet.allOf(TargetCalculationMethod.class))
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    TargetCalculationMethod(int value)
    {
        _value = value;
    }

    /**
     * Never returns null: an id with no constant maps to Unknown. Target.getFactDateEnd switches
     * on the raw ids 2 and 3, so those numbers must stay stable.
     */
    public static TargetCalculationMethod getMethod(int value)
    {
        TargetCalculationMethod result = _lookup.get(value);
        if (result == null)
            result = Unknown;

        return result;
    }

    public int getValue()
    {
        return _value;
    }

}
