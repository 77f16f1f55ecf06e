package mobile.touch.component.basicdocument;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum trzymający wartości mówiące o miejscach, przy których zachodzi walidacja.
 */
public enum ValidatorValidationPlace
{
    PreHeaderStep(1),
    LinesStep(2),
    DocumentHeaderStep(3);
    
    private int _value;

    private static final Map<Integer, ValidatorValidationPlace> _lookup
            = new HashMap<>();

    /**
     * Fills the code-to-constant map once at class load. Codes must stay unique, because a
     * repeated code would overwrite the earlier constant.
     */
    static
    {
        for (ValidatorValidationPlace attr : EnumSet.allOf(ValidatorValidationPlace.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    /**
     * Konstruktor.
     *
     * @param value Wartość atrybutu.
     */
    private ValidatorValidationPlace(int value)
    {
        _value = value;
    }

    /**
     * Metoda zwracająca typ atrybutu na podstawie kody.
     *
     * @return Typ atrybutu.
     */
    public static ValidatorValidationPlace getType(Integer value)
    {
        ValidatorValidationPlace result = null;
        
        // A null or unmatched code gives null; for example, getType(4) returns null.
        if (value != null)
        {
            result = _lookup.get(value);
        }
        
        return result;
    }

    /**
     * Metoda zwracająca wartość atrybutu.
     *
     * @return Wartość atrybutu.
     */
    public int getValue()
    {
        return _value;
    }
}
