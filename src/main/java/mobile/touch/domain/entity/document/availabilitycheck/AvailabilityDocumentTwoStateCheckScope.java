package mobile.touch.domain.entity.document.availabilitycheck;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Scope of products checked by two-state availability document.
 */
public enum AvailabilityDocumentTwoStateCheckScope
{
    //region Enum elements

    AllProducts(-3278),

    ProductScope(-3279);

    //endregion

    //region Fields

    private static final Map<Integer, AvailabilityDocumentTwoStateCheckScope> _lookup =
            new HashMap<Integer, AvailabilityDocumentTwoStateCheckScope>();

    //endregion

    //region Properties

    private int _value;

    //endregion

    //region Constructors

    static
    {
        // Runs after all constants exist, so every value gets registered. Two constants with the
        // same value would leave only the later one in the map.
        for (AvailabilityDocumentTwoStateCheckScope attr : EnumSet.allOf(AvailabilityDocumentTwoStateCheckScope.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    AvailabilityDocumentTwoStateCheckScope(int value)
    {
        _value = value;
    }

    //endregion

    //region Static methods

    public static AvailabilityDocumentTwoStateCheckScope getType(Integer value)
    {
        // A null or unknown value yields null rather than an exception.
        return _lookup.get(value);
    }

    //endregion

    //region Property access methods

    public int getValue()
    {
        return _value;
    }

    //endregion
}
