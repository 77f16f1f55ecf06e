/*
 * Maps fixed container ids, some of them negative, to enum constants. A static block fills a
 * lookup map from each value to its constant, and getType returns Unknown for any id not listed.
 * For example, getType(-140) gives About and getType(1) gives Unknown.
 */
package neon.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Definicje kontenerów, które zawsze otwierają dokładnie to samo.
 */
public enum StaticContainer {
    Unknown(0),

    Publication(-245),
    About(-140),
    Replication(-114),
    Dashboard(34),
    Survey(346),
    SurveyPage(350),
    HeaderDiscount(537),
    Password(1339),
    HTMLPreview(1582);

    private int _value;


    /**
     * Filled after all constants are constructed; each listed value is distinct, so no entry
     * overwrites another.
     */
    private static final Map<Integer, StaticContainer> _lookup = new HashMap<>();

    static {
        for (StaticContainer attr : EnumSet.allOf(StaticContainer.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }


    /**
     * Zwraca ENUMa z dostępnych na podstawie ID.
     */
    public static StaticContainer getType(int value) {
        StaticContainer result = _lookup.get(value);

        if (result == null) {
            result = Unknown;
        }

        return result;
    }


    StaticContainer(int value) {
        _value = value;
    }


    public int getValue() {
        return _value;
    }
}
