/*
 * Maps the integer substitute type codes to constants, each selecting one replacement branch in
 * ValidationRule.substitute. _lookup is built from every constant when the class loads, and
 * getType yields null for an unknown code, in which case substitute returns its input unchanged.
 */
package mobile.touch.domain.entity.validationrule;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Typ podmienienia sekwencji znakow. */
public enum ValidationRuleSubstituteType
{
    REPLACE_ALL(1),
    REPLACE_INCH_SIGN(2),
    REPLACE_CORESPONDEND_SIGN(3);

    private static final Map<Integer, ValidationRuleSubstituteType> _lookup = new HashMap<Integer, ValidationRuleSubstituteType>();

    static
    {
        for (ValidationRuleSubstituteType attr : EnumSet.allOf(ValidationRuleSubstituteType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ValidationRuleSubstituteType(int value)
    {
        this._value = value;
    }

    public static ValidationRuleSubstituteType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
