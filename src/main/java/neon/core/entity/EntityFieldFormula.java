/*
 * Holds one configured formula for a single target field: the entity kind and element id that own
 * it, the property it drives, a rule set that decides whether it applies, and separate rules for
 * value, default, min, max, required, enabled and visibility. Every field is fixed at construction
 * except the loop-propagation flag, which the formula manager changes. initialize passes each rule
 * to the rules manager together with the element and the expression type the rule serves. Identity
 * rests on the numeric formula id alone.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;

import neon.core.expressions.ExpressionType;
import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

public class EntityFieldFormula {

	/**
	 * The only identity key, since equals and hashCode read nothing else. The constructor unboxes
	 * an Integer into it, so a null id fails with a NullPointerException.
	 */
	private final int _entityFieldFormulaId;

	private final Entity _entity;

	private final Integer _entityElementId;

	private final Entity _featureEntity;

	private final Integer _featureEntityElementId;

	/**
	 * Rule set the manager checks to choose, among several formulas for one mapping, the first
	 * that applies.
	 */
	private final Integer _enabledFormulaRuleSetId;

	private final String _name;

	private final Rule _valueTransformedFormula;

	private final Rule _defaultValueTransformedFormula;

	private final Rule _maxValueTransformedFormula;

	private final Rule _minValueTransformedFormula;

	private final Rule _requiredTransformedFormula;

	private final Rule _enabledTransformedFormula;

	private final Rule _visibleTransformedFormula;

	private final boolean _checkValidation;

	/**
	 * Property name the manager resolves to a getter and setter by reflection; it is also the key
	 * in the manager's per-mapping maps.
	 */
	private final String _targetEntityFieldMapping;

	private final Entity _targetEntity;

	/**
	 * The only mutable field, false unless set. When true a detected loop is rethrown; when false
	 * the manager only raises its dialog flag.
	 */
	private boolean _propagateLoopError;

	public EntityFieldFormula(Integer entityFieldFormulaId, Integer entityId, Integer entityElementId, Integer featureEntityId, Integer featureEntityElementId,
			Integer enabledFormulaRuleSetId, String name, Rule valueTransformedFormula, Rule defaultValueTransformedFormula, Rule maxValueTransformedFormula,
			Rule minValueTransformedFormula, Rule requiredTransformedFormula, Rule enabledTransformedFormula, Rule visibleTransformedFormula, boolean checkValidation,
			String targetEntityFieldMapping, Integer targetEntityId) {
		this._entityFieldFormulaId = entityFieldFormulaId;
		// Ids arrive nullable and are wrapped in a new Entity only when present; otherwise the
		// field stays null.
		this._entity = (entityId == null ? null : new Entity(entityId.intValue()));
		this._entityElementId = entityElementId;
		this._featureEntity = (featureEntityId == null ? null : new Entity(featureEntityId.intValue()));
		this._featureEntityElementId = featureEntityElementId;
		this._enabledFormulaRuleSetId = enabledFormulaRuleSetId;
		this._name = name;
		this._valueTransformedFormula = valueTransformedFormula;
		this._defaultValueTransformedFormula = defaultValueTransformedFormula;
		this._maxValueTransformedFormula = maxValueTransformedFormula;
		this._minValueTransformedFormula = minValueTransformedFormula;
		this._requiredTransformedFormula = requiredTransformedFormula;
		this._enabledTransformedFormula = enabledTransformedFormula;
		this._visibleTransformedFormula = visibleTransformedFormula;
		this._checkValidation = checkValidation;

		this._targetEntityFieldMapping = targetEntityFieldMapping;
		this._targetEntity = (targetEntityId == null ? null : new Entity(targetEntityId.intValue()));

	}

	/**
	 * Instances with the same id are equal even when their rules differ, which is what the
	 * manager's duplicate check relies on when it fills its maps.
	 */
	@Override
	public boolean equals(Object obj) {

		boolean equal = true;

		if (this != obj) {
			if (obj == null) {
				equal = false;
			} else if (!(obj instanceof EntityFieldFormula)) {
				equal = false;
			} else {
				EntityFieldFormula other = (EntityFieldFormula) obj;
				if (this._entityFieldFormulaId != other._entityFieldFormulaId) {
					equal = false;
				}
			}
		}
		return equal;

	}

	public Rule getDefaultValueTransformedFormula() {
		return this._defaultValueTransformedFormula;
	}

	public Integer getEnabledFormulaRuleSetId() {
		return this._enabledFormulaRuleSetId;
	}

	public Rule getEnabledTransformedFormula() {
		return this._enabledTransformedFormula;
	}

	public Entity getEntity() {
		return this._entity;
	}

	public Integer getEntityElementId() {
		return this._entityElementId;
	}

	public int getEntityFieldFormulaId() {
		return this._entityFieldFormulaId;
	}

	public Entity getFeatureEntity() {
		return this._featureEntity;
	}

	public Integer getFeatureEntityElementId() {
		return this._featureEntityElementId;
	}

	public Rule getMaxValueTransformedFormula() {
		return this._maxValueTransformedFormula;
	}

	public Rule getMinValueTransformedFormula() {
		return this._minValueTransformedFormula;
	}

	public String getName() {
		return this._name;
	}

	public Rule getRequiredTransformedFormula() {
		return this._requiredTransformedFormula;
	}

	public Entity getTargetEntity() {
		return this._targetEntity;
	}

	public String getTargetEntityFieldMapping() {
		return this._targetEntityFieldMapping;
	}

	public Rule getValueTransformedFormula() {
		return this._valueTransformedFormula;
	}

	public Rule getVisibleTransformedFormula() {
		return this._visibleTransformedFormula;
	}

	/**
	 * Depends only on the id, matching equals; for example id 7 gives 38.
	 */
	@Override
	public int hashCode() {
		return this._entityFieldFormulaId + 31;
	}

	/**
	 * Value, required, visibility and enabled rules get their matching ExpressionType, while min
	 * and max get null. An exception from the rules manager stops the registrations that follow
	 * it.
	 */
	public void initialize(final NeonEntityElement entity) throws Exception {

		RulesManager.getInstance().initializeRule(this._valueTransformedFormula, entity, this, ExpressionType.Value);

		RulesManager.getInstance().initializeRule(this._requiredTransformedFormula, entity, this, ExpressionType.Required);

		RulesManager.getInstance().initializeRule(this._visibleTransformedFormula, entity, this, ExpressionType.Visibility);

		RulesManager.getInstance().initializeRule(this._enabledTransformedFormula, entity, this, ExpressionType.Enabled);

		RulesManager.getInstance().initializeRule(this._minValueTransformedFormula, entity, this, null);

		RulesManager.getInstance().initializeRule(this._maxValueTransformedFormula, entity, this, null);
	}

	public boolean isCheckValidation() {
		return _checkValidation;
	}

	public boolean isPropagateLoopError() {
		return _propagateLoopError;
	}

	/**
	 * The manager sets this to true for product scope object formulas and back to false when a
	 * loop arrives through a reflective setter call.
	 */
	public void setPropagateLoopError(boolean propagateLoopError) {
		this._propagateLoopError = propagateLoopError;
	}

}
