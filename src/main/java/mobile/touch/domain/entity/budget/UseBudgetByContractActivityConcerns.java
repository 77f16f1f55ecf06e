/*
 * Maps fixed integer codes to three contract scopes and back. The static block fills a shared
 * HashMap after the constants are built, so getType is a single lookup.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UseBudgetByContractActivityConcerns
{
    AllContract(-3383),
    LocalContract(-3384),
    CentralContract(-3385);

    private static final Map<Integer, UseBudgetByContractActivityConcerns> _lookup = new HashMap<Integer, UseBudgetByContractActivityConcerns>();
    private int _value;

    static
    {
        for (UseBudgetByContractActivityConcerns attr : EnumSet.allOf(UseBudgetByContractActivityConcerns.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private UseBudgetByContractActivityConcerns(int value)
    {
        _value = value;
    }

    /**
     * Returns null for any code that is not one of the three constants, for example getType(0).
     */
    public static UseBudgetByContractActivityConcerns getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
