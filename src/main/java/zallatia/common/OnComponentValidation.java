/*
 * Callbacks that check a property value of a component, by component id, either directly or by
 * rule, returning PropertyValidation, plus evaluation of a rule text identified by rule id.
 */
package zallatia.common;

import zallatia.common.validation.PropertyValidation;

public interface OnComponentValidation {

    public PropertyValidation validateComponent(Integer componentId, String property, Object propertyValue) throws Exception;
    public PropertyValidation validateComponentRule(Integer componentId, String property, Object propertyValue) throws Exception;

    public String evaluateRule(Integer ruleId, String rule) throws Exception;
}
