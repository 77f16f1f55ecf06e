package mobile.touch.domain.entity.target;

import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeracja zakresów danych w procesie realizacji targetów
 */
public enum TargetCalculationRange
{
    /**
     * Wartość nieznana (nieobsługiwana)
     */
    Unknown(0),

    /**
     * Dokumenty wystawione dla akcji, do których użytkownik jest przypisany
     */
    AssignedPartyRole(-2964),

    /**
     * Dokumenty w ramach wykonanych akcji, niezależnie do których użytkownik jest przypisany
     */
    ExecutedAspects(-2965),

    /**
     * Dokumenty wystawione przez użytkownika (do akcji i poza jego akcjami)
     */
    PartyRoleOwner(-3386);

    //lookup
    private static final Map<Integer, TargetCalculationRange> _lookup = new HashMap<>();

    /**
     * Maps stored ids, negative ones included, to constants. Ids must be unique, or a later
     * constant replaces an earlier one in the map.
     */
    static
    {
        for (TargetCalculationRange attr : EnumSet.allOf(TargetCalculationRange.class))
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    TargetCalculationRange(int value)
    {
        _value = value;
    }

    /**
     * Never returns null: unmatched ids give Unknown, the unsupported range.
     */
    public static @NonNull TargetCalculationRange getType(int value)
    {
        TargetCalculationRange result = _lookup.get(value);
        if (result == null)
            result = Unknown;

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
