/*
 * Pairs a formula with the element it acts on and the kind of expression to recompute, so the
 * manager can dispatch the work and key its loop guard on it.
 */
package neon.core.entity;

import zallatia.common.entity.EntityElement;

import neon.core.expressions.ExpressionType;

public class EntityFieldFormulaInfo {

    public final ExpressionType _expressionType;

    public final EntityFieldFormula _formula;

    public final EntityElement _targetElement;

    public EntityFieldFormulaInfo(final ExpressionType expressionType, final EntityFieldFormula formula, final EntityElement targetElement) {

	this._expressionType = expressionType;
	this._formula = formula;
	this._targetElement = targetElement;
    }

    /**
     * Equal only when expression type, formula id and target element all match.
     */
    @Override
    public boolean equals(final Object o) {

	boolean result = false;

	if (this == o) {
	    result = true;
	} else if ((o != null) && (getClass() == o.getClass())) {

	    final EntityFieldFormulaInfo that = (EntityFieldFormulaInfo) o;

	    if ((this._expressionType == that._expressionType) && this._formula.equals(that._formula)) {
		result = this._targetElement.equals(that._targetElement);
	    }
	}

	return result;
    }

    @Override
    public int hashCode() {

	int result;

	// The target element is left out, so entries that differ only in element share a hash.
	result = this._expressionType.hashCode();
	result = (result * 31) + this._formula.hashCode();

	return result;
    }

}
