/*
 * Where data is held, with each constant tied to a fixed integer value. A static map built once at
 * class load resolves integers back to constants.
 */
package zallatia.repository;

import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Miejsce przechowywania danych
 */
public enum RepositoryPlace {
    UNKNOWN(0),
    DATABASE(1),
    CODE(2),
    DATABASE_AND_CODE(3);

    private static final Map<Integer, RepositoryPlace> LOOKUP = new LinkedHashMap<>();

    static {
        for (RepositoryPlace attr : EnumSet.allOf(RepositoryPlace.class))
            LOOKUP.put(attr.getValue(), attr);
    }

    private int _value;

    RepositoryPlace(int value) {
        _value = value;
    }

    /**
     * Null and unmapped values both fall back to UNKNOWN, so this never returns null. For example,
     * 3 gives DATABASE_AND_CODE, while 7 gives UNKNOWN.
     */
    public static RepositoryPlace getType(@Nullable Integer value) {
        RepositoryPlace result = RepositoryPlace.UNKNOWN;

        if (value != null) {
            result = RepositoryPlace.LOOKUP.get(value);

            if (result == null)
                result = RepositoryPlace.UNKNOWN;
        }

        return result;
    }

    public int getValue() {
        return _value;
    }
}
