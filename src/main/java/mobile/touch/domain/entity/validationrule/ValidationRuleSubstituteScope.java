/*
 * Maps the integer substitute scope codes to constants for start of text, end of text and whole
 * text. _lookup is filled from every constant at class load, and getType returns null for an
 * unknown code, which makes replaceText leave the text unchanged.
 */
package mobile.touch.domain.entity.validationrule;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Zakres w ktorym dokonywana jest zmiana. */
public enum ValidationRuleSubstituteScope
{
    START_TEXT(1),
    END_TEXT(2),
    ALL_TEXT(3);

    private static final Map<Integer, ValidationRuleSubstituteScope> _lookup = new HashMap<Integer, ValidationRuleSubstituteScope>();

    static
    {
        for (ValidationRuleSubstituteScope attr : EnumSet.allOf(ValidationRuleSubstituteScope.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ValidationRuleSubstituteScope(int value)
    {
        this._value = value;
    }

    public static ValidationRuleSubstituteScope getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
