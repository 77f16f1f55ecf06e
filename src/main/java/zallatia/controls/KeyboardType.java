/*
 * Pairs each keyboard choice with Android InputType flags and maps a flags value back to its
 * choice, falling back to Standard for any value not listed.
 */
package zallatia.controls;

import android.text.InputType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum KeyboardType {
    Standard(InputType.TYPE_CLASS_TEXT),
    Email(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    Url(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
    Phone(InputType.TYPE_CLASS_PHONE),
    Password(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),
    Numeric(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

    private static final Map<Integer, KeyboardType> _lookup = new HashMap<>();

    private int _value;

    KeyboardType(int value) {
        this._value = value;
    }

    static {
        // Runs after the constants exist, and _lookup is declared above, so it is already created.
        // Each constant has distinct flags, so no entry is overwritten.
        for (KeyboardType attr : EnumSet.allOf(KeyboardType.class))
            _lookup.put(attr.getValue(), attr);
    }

    public static KeyboardType getType(int value) {
        // For example, TYPE_CLASS_NUMBER alone, without the signed flag, is not a key and yields
        // Standard.
        KeyboardType result = _lookup.get(value);

        if (result == null){
            result = Standard;
        }

        return result; }

    public int getValue() {
        return _value;
    }
}
