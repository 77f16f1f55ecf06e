/*
 * Maps the integer case-change codes stored with a rule to constants. The static block fills
 * _lookup from every constant, and getType returns null for a code not listed, which
 * ValidationRule.sensitive treats as no case change.
 */
package mobile.touch.domain.entity.validationrule;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Typ zmiany wielkosci liter w regule walidacji danych. */
public enum ValidationRuleSensitiveType
{
    SENSITIVE_LOWER(1),
    SENSITIVE_UPPER(2),
    SENSITIVE_FIRST_UPPER(3);

    private static final Map<Integer, ValidationRuleSensitiveType> _lookup = new HashMap<Integer, ValidationRuleSensitiveType>();

    static
    {
        for (ValidationRuleSensitiveType attr : EnumSet.allOf(ValidationRuleSensitiveType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ValidationRuleSensitiveType(int value)
    {
        this._value = value;
    }

    public static ValidationRuleSensitiveType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
