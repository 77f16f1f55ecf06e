/*
 * Callbacks that check a property value of an IControl source, in a direct and a rule-based
 * variant, each with and without a property id, returning PropertyValidation; evaluateRule maps a
 * rule string to a String. Every method may throw.
 */
package zallatia.common;

import zallatia.common.validation.PropertyValidation;

public interface OnControlValidation {

    public PropertyValidation validateControlProperty(IControl source, Integer propertyId, String property, Object value) throws Exception;
    public PropertyValidation validateControlProperty(IControl source, String property, Object value) throws Exception;

    public PropertyValidation validateRuleControlProperty(IControl source, Integer propertyId, String property, Object value) throws Exception;
    public PropertyValidation validateRuleControlProperty(IControl source, String property, Object value) throws Exception;

    public String evaluateRule(String rule) throws Exception;
}
