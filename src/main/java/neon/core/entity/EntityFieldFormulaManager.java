/*
 * Loads all field formulas once, files them in three lookup maps by the kind of element they
 * target, and later gives each element the formulas that apply to it. It answers enabled,
 * required, visible, min and max questions for a field by evaluating the matching rule, and pushes
 * recalculated values and behaviours back into elements. Value recalculation can set off further
 * recalculations through reflective setters; a shared list of in-progress hash codes detects when
 * that chain returns to a formula already running. The maps stay empty and the data provider null
 * until initializeManager runs.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.IGlobalDataProvider;
import neon.core.component.providers.DocumentSaveActionDialogProvider;
import neon.core.expressions.ExpressionType;
import neon.core.repository.EntityFieldFormulaRepository;
import neon.core.rules.Rule;
import neon.core.rules.RulesChecker;

public class EntityFieldFormulaManager {

	private final static Entity AttributeAssignmentEntity = EntityType.AttributeAssignment.getEntity();

	private final static Entity EntityFieldEntity = EntityType.EntityField.getEntity();

	private final static Entity ProductScopeObjectEntity = EntityType.ProductScopeObject.getEntity();

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile EntityFieldFormulaManager _instance;

	private IGlobalDataProvider _globalDataProvider;

	/**
	 * Hash codes of value recalculations now running, added before evaluation and removed after;
	 * finding one already present means the chain has looped.
	 */
	private final List<Integer> _formulaHashCodeCollection = new ArrayList<Integer>();

	/**
	 * Attribute assignment id, then field mapping, then candidate formulas in configuration order.
	 */
	private Map<Integer, Map<String, List<EntityFieldFormula>>> _attributesFormulasCache = new HashMap<Integer, Map<String, List<EntityFieldFormula>>>();

	/**
	 * Target entity, then field mapping, then candidates; an ordinary element merges the maps of
	 * all its parent entities.
	 */
	private Map<Entity, Map<String, List<EntityFieldFormula>>> _fieldFormulasCache = new HashMap<Entity, Map<String, List<EntityFieldFormula>>>();

	/**
	 * Product scope object id, then field mapping, then candidates; each formula filed here
	 * propagates loop errors.
	 */
	private Map<Integer, Map<String, List<EntityFieldFormula>>> _scopeObjectsFormulasCache = new HashMap<Integer, Map<String, List<EntityFieldFormula>>>();

	
	/**
	 * Returns a compareTo-style result with null ranked below any value, or null when the classes
	 * differ or are not Comparable. Example: Integer 5 against Long 5 gives null, so callers keep
	 * their current value.
	 */
	public static Integer compareValues(Object obj_1, Object obj_2) {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Integer result = null;

		if ((obj_1 == null) && (obj_2 == null)) {
			result = 0;

		} else if (obj_1 == null) {
			result = -1;

		} else if (obj_2 == null) {
			result = 1;

		} else {
			
			@SuppressWarnings("unchecked")
			Class<Comparable> obj_1_class = (Class<Comparable>) obj_1.getClass();
			
			@SuppressWarnings("unchecked")
			Class<Comparable> obj_2_class = (Class<Comparable>) obj_2.getClass();

			if (obj_1_class.equals(obj_2_class)) {
				if (obj_1 instanceof Comparable) {

					@SuppressWarnings("unchecked")
					Comparable<Object> first = (Comparable<Object>) obj_1;

					@SuppressWarnings("unchecked")
					Comparable<Object> second = (Comparable<Object>) obj_2;

					result = first.compareTo(second);
				}
			}
		}

		return result;
	}
	
	/**
	 * The second null check inside the lock stops two threads from both building an instance.
	 */
	public static EntityFieldFormulaManager getInstance() {
	
		if (_instance == null) {
			synchronized (EntityFieldFormulaManager.class) {
				if (_instance == null) {
					_instance = new EntityFieldFormulaManager();
				}
			}
		}
	
		return _instance;
	}

	/**
	 * Empties the three lookup maps but leaves the in-progress list and the data provider as they
	 * are.
	 */
	public void clear() {
	
		this._fieldFormulasCache.clear();
		this._attributesFormulasCache.clear();
		this._scopeObjectsFormulasCache.clear();
	}

	/**
	 * The formula value replaces the code value only when it compares lower, so the tighter limit
	 * wins. Example: code max 100 and formula 80 give 80; formula 120 gives 100. An uncomparable
	 * pair or a null formula value keeps the code value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getMaxValue(NeonEntityElement element, String propertyName, Object maxValueFromCode, Class<T> targetType) throws Exception {

		Object result = maxValueFromCode;

		EntityFieldFormula formula = element.getFormulaForField(propertyName);

		if (formula != null) {
			Rule maxValueTransformedFormula = formula.getMaxValueTransformedFormula();

			if (maxValueTransformedFormula != null) {
				Object formulaValue = maxValueTransformedFormula.evaluateWithResult(element);
				formulaValue = Binding.convertValue(formulaValue, targetType);

				// With no limit from code, the formula value is taken as is, even when it converts
				// to null.
				if (result == null) {
					result = formulaValue;
				} else {
					Integer compareResult = compareValues(formulaValue, result);
					// compareValues ranks null lowest, so without the null check a null formula
					// value would replace the code limit.
					if (compareResult != null && formulaValue != null) {
						if (compareResult < 0) {
							result = formulaValue;
						}
					}
				}
			}
		}

		return (T) result;

	}

	/**
	 * Mirror of getMaxValue: the formula wins only when it compares higher. Example: code min 10 and
	 * formula 15 give 15.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getMinValue(NeonEntityElement element, String propertyName, Object minValueFromCode, Class<T> targetType) throws Exception {
		Object result = minValueFromCode;

		EntityFieldFormula formula = element.getFormulaForField(propertyName);

		if (formula != null) {
			Rule minValueTransformedFormula = formula.getMinValueTransformedFormula();

			if (minValueTransformedFormula != null) {
				Object formulaValue = minValueTransformedFormula.evaluateWithResult(element);
				formulaValue = Binding.convertValue(formulaValue, targetType);

				if (result == null) {
					result = formulaValue;
				} else {
					Integer compareResult = compareValues(formulaValue, result);
					// A null formula value compares as -1 here and so never replaces a code limit.
					if (compareResult != null) {
						if (compareResult > 0) {
							result = formulaValue;
						}
					}
				}
			}
		}

		return (T) result;

	}
	
	/**
	 * Chooses the candidate map by element kind: dynamic fields and product collection elements by
	 * their assignment id, any other element by merging the maps of its parent entities. The
	 * candidates are then narrowed to one formula per mapping and given to the element.
	 */
	public void initializeFormulesForEntity(NeonEntityElement neonEntity) throws Exception {

		Map<String, List<EntityFieldFormula>> allFormules = null;

		if (neonEntity instanceof IDynamicField) {
		
			IDynamicField field = (IDynamicField) neonEntity;
	
			allFormules = this._attributesFormulasCache.get(field.getDynamicFieldAssignmentId());
	
		} else if (neonEntity instanceof IProductCollectionElement) {
		
			IProductCollectionElement element = (IProductCollectionElement) neonEntity;
	
			allFormules = this._scopeObjectsFormulasCache.get(element.getElementAssignmentId());
	
		} else {
	
			List<Entity> entities = neonEntity.getParentEntities();
	
			Iterator<Entity> entitiesIterator = entities.iterator();
	
			while (entitiesIterator.hasNext()) {
	
				Entity entity = entitiesIterator.next();
	
				Map<String, List<EntityFieldFormula>> formulas = this._fieldFormulasCache.get(entity);
	
				if (formulas != null) {
	
					if (allFormules == null) {
						allFormules = new HashMap<String, List<EntityFieldFormula>>();
					}
	
					// putAll replaces whole lists, so when two parents define the same mapping the
					// parent that comes later in the list wins.
					allFormules.putAll(formulas);
	
				}
			}
		}
	
		if (allFormules != null) {
	
			Map<String, EntityFieldFormula> validFormulas = getValidFormulas(neonEntity, allFormules);
	
			if (validFormulas != null) {
	
				try {
	
					// A loop raised here is rethrown if its formula propagates loop errors, and
					// otherwise only raises the dialog flag.
					neonEntity.setFieldFormulas(validFormulas);
	
				} catch (EntityFieldFormulaLoopException ex) {
					handleLoopException(ex);
	
				}
			}
		}
	}

	/**
	 * The maps are not cleared first, but a formula whose id is already filed under the same key
	 * is not added again.
	 */
	public void initializeManager(IGlobalDataProvider globalDataProvider) throws Exception {
	
		this._globalDataProvider = globalDataProvider;
	
		EntityFieldFormulaRepository repository = new EntityFieldFormulaRepository();
	
		List<EntityFieldFormula> configuration = repository.loadConfiguration();
	
		prepareConfiguration(configuration);
	
	}

	/**
	 * Defaults to true, so a missing formula or a missing enabled rule leaves the field enabled.
	 */
	public boolean isEnabled(EntityFieldFormula formula, EntityElement entity) throws Exception {
	boolean result = true;
	
	if (formula != null) {
	
		Rule enabledRule = formula.getEnabledTransformedFormula();
	
		if (enabledRule != null) {
	
			result = enabledRule.evaluate(entity, this._globalDataProvider);
		}
	}
	
	return result;
	}

	/**
	 * A requirement from code always wins. Otherwise the required rule is checked only when the
	 * enabled rule, if there is one, gives true, so a formula never makes a disabled field
	 * required.
	 */
	public boolean isFieldRequired(NeonEntityElement entity, String propertyName, boolean isRequiredFromCode) throws Exception {
		
		boolean result = isRequiredFromCode;

		if (!result) {

			EntityFieldFormula formula = entity.getFormulaForField(propertyName);

			boolean isEnabled = true;

			if (formula != null) {

				if (formula.getEnabledTransformedFormula() != null) {
					isEnabled = isEnabled(formula, entity);
				}
			}

			if (isEnabled) {

				if (formula != null) {

					if (formula.getRequiredTransformedFormula() != null) {
						result = isRequired(formula, entity);
					}
				}
			}
		}

		return result;

	}
	
	/**
	 * Defaults to false when there is no formula or no required rule; isVisible below defaults to
	 * true instead.
	 */
	public boolean isRequired(EntityFieldFormula formula, EntityElement entity) throws Exception {
	
		boolean result = false;
	
		if (formula != null) {
	
			Rule requiredRule = formula.getRequiredTransformedFormula();
	
			if (requiredRule != null) {
	
				result = requiredRule.evaluate(entity, this._globalDataProvider);
			}
		}
	
		return result;
	
	}

	public boolean isVisible(EntityFieldFormula formula, EntityElement entity) throws Exception {
	
		boolean result = true;
	
		if (formula != null) {
	
			Rule visibleRule = formula.getVisibleTransformedFormula();
	
			if (visibleRule != null) {
	
				result = visibleRule.evaluate(entity, this._globalDataProvider);
			}
		}
	
		return result;
	
	}

	/**
	 * Entries are processed in list order, and a null list does nothing.
	 */
	public void processEntityFieldFormulaInfo(List<EntityFieldFormulaInfo> infoCollection) throws Exception {
	
		if (infoCollection != null) {
	
			for (EntityFieldFormulaInfo info : infoCollection) {
				processEntityFieldFormulaInfo(info);
			}
		}
	}

	public void processEntityFieldFormulaInfo(EntityFieldFormulaInfo info) throws Exception {
	
		EntityFieldFormula fieldFormula = info._formula;
		EntityElement targetElement = info._targetElement;
	
		ExpressionType expressionType = info._expressionType;
	
		// Only these four types are dispatched; any other ExpressionType value does nothing.
		switch (expressionType) {
	
		case Value:
			recalculateFieldValue(fieldFormula, targetElement);
			break;
	
		case Enabled:
			recalculateEnabled(fieldFormula, targetElement);
			break;
	
		case Required:
			recalculateRequired(fieldFormula, targetElement);
			break;
	
		case Visibility:
			recalculateVisibility(fieldFormula, targetElement);
			break;
		}
	}

	public void recalculateEnabled(EntityFieldFormula formula, EntityElement entity) throws Exception {
	
		boolean isEnabled = isEnabled(formula, entity);
		String targerProperty = formula.getTargetEntityFieldMapping();
	
		// Disabled means read-only, hence the inverted flag.
		PropertyBehavior behavior = new PropertyBehavior(targerProperty, new Behavior(BehaviorType.ReadOnly, !isEnabled));
	
		entity.onPropertyBehaviorChange(behavior);
	
	}

	/**
	 * Evaluates the value rule and writes the result into the target property through its setter.
	 * A formula without a value rule, or an element whose purpose id is not 1, is skipped.
	 */
	public void recalculateFieldValue(EntityFieldFormula formula, EntityElement element) throws Exception {

		Rule valueTransformedFormula = formula.getValueTransformedFormula();

		if (valueTransformedFormula != null) {
			
			if (element.getEntityPurposeId().equals(1)) {

				EntityFieldFormulaInfo currentElement = new EntityFieldFormulaInfo(ExpressionType.Value, formula, element);

				// The key combines expression type and formula only, so the same formula running
				// for another element in the same chain also counts as a loop.
				int hashCode = currentElement.hashCode();

				if (this._formulaHashCodeCollection.contains(hashCode)) {

					// Emptying the list before handling leaves no stale entries if the loop
					// exception is thrown.
					this._formulaHashCodeCollection.clear();

					handleFormulaLoop(formula);

				} else {

					this._formulaHashCodeCollection.add(hashCode);

					try {

						Object resultValue;

						// With extra context the rule receives a two-item collection, the element
						// first and then the context.
						if (element.getAdditionalFormulaContext() != null) {

							Collection<Object> context = new ArrayList<Object>();
							context.add(element);
							context.add(element.getAdditionalFormulaContext());

							resultValue = valueTransformedFormula.evaluateWithResult(context);

						} else {
							resultValue = valueTransformedFormula.evaluateWithResult(element);
						}

						String fieldMapping = formula.getTargetEntityFieldMapping();

						Method getter = Binding.findGetMethod(element, fieldMapping);

						Class<?> valueClass = getter.getReturnType();

						// The result is converted toward the getter's return type, and the setter
						// is then looked up for that same type.
						resultValue = Binding.convertValue(resultValue, valueClass);

						Method setter = Binding.findSetMethod(element, fieldMapping, valueClass);

						// Any exception thrown inside the setter, a loop exception included,
						// arrives wrapped in InvocationTargetException.
						setter.invoke(element, resultValue);

					} catch (EntityFieldFormulaLoopException ex) {
						this._formulaHashCodeCollection.clear();
						handleLoopException(ex);

					} catch (LibraryException ex) {
						// other library errors are ignored

					} catch (InvocationTargetException ex) {
						this._formulaHashCodeCollection.clear();

						Throwable cause = ex.getCause();

						if (cause instanceof EntityFieldFormulaLoopException) {
							EntityFieldFormulaLoopException entityFieldFormulaLoopException = (EntityFieldFormulaLoopException) cause;

							// With propagation turned off, handleLoopException falls back to the
							// dialog flag instead of rethrowing, and the flag stays off for later
							// runs of that formula.
							entityFieldFormulaLoopException.getCausedFormula().setPropagateLoopError(false);

							handleLoopException((EntityFieldFormulaLoopException) cause);
						}

					} catch (Exception ex) {
						this._formulaHashCodeCollection.clear();
						throw ex;
					}

					// Removes this run's entry so other recalculations can use the formula again.
					// index is an int, so remove works by position; after a catch that cleared the
					// list, indexOf gives -1 and nothing is removed.
					int index = this._formulaHashCodeCollection.indexOf(hashCode);

					if (index > -1) {
						this._formulaHashCodeCollection.remove(index);
					}
				}
			}
		}

	}

	/**
	 * The required rule is evaluated when the property is validated, or else when the formula is
	 * enabled; otherwise the field is marked not required.
	 */
	public void recalculateRequired(EntityFieldFormula formula, EntityElement entity) throws Exception {
	
		boolean isRequired = false;
		String targerProperty = formula.getTargetEntityFieldMapping();
	
		boolean calculate = entity.isPropertyValidated(targerProperty);
	
		if (!calculate) {
			calculate = isEnabled(formula, entity);
		}
	
		if (calculate) {
			isRequired = isRequired(formula, entity);
		}
	
		PropertyBehavior behavior = new PropertyBehavior(targerProperty, new Behavior(BehaviorType.Required, isRequired));
	
		entity.onPropertyBehaviorChange(behavior);
	
	}

	public void recalculateVisibility(EntityFieldFormula formula, EntityElement entity) throws Exception {
	
		boolean isVisible = isVisible(formula, entity);
		String targerProperty = formula.getTargetEntityFieldMapping();
	
		PropertyBehavior behavior = new PropertyBehavior(targerProperty, new Behavior(BehaviorType.Visible, isVisible));
	
		entity.onPropertyBehaviorChange(behavior);
	
	}

	/**
	 * For each mapping keeps the first formula in list order whose enabled rule set passes;
	 * mappings with no passing formula are left out, so the result can be empty but never null.
	 * The checker's cached rule results are cleared afterwards.
	 */
	private Map<String, EntityFieldFormula> getValidFormulas(EntityElement entity, Map<String, List<EntityFieldFormula>> formulas) throws Exception {
		Map<String, EntityFieldFormula> result = new HashMap<String, EntityFieldFormula>();
	
		RulesChecker rulesChecker = new RulesChecker(entity);
	
		for (Map.Entry<String, List<EntityFieldFormula>> element : formulas.entrySet()) {
	
			String mapping = element.getKey();
	
			List<EntityFieldFormula> fieldFormulas = element.getValue();
	
			EntityFieldFormula validFormula = null;
	
			Iterator<EntityFieldFormula> iterator = fieldFormulas.iterator();
	
			while ((validFormula == null) && iterator.hasNext()) {
	
				EntityFieldFormula formula = iterator.next();
	
				boolean isFormulaValid = rulesChecker.getRulesResult(formula.getEnabledFormulaRuleSetId());
	
				if (isFormulaValid) {
					validFormula = formula;
				}
			}
	
			if (validFormula != null) {
				result.put(mapping, validFormula);
			}
		}
	
		rulesChecker.clearRulesResultCache();
	
		return result;
	}
	
	/**
	 * Throws a loop exception when the formula propagates loop errors, and otherwise only raises
	 * the dialog flag.
	 */
	private void handleFormulaLoop(EntityFieldFormula formula) throws Exception {

		if (formula.isPropagateLoopError()) {
			throw new EntityFieldFormulaLoopException(formula);
		} else {
			handleLoopError();
		}

	}

	private void handleLoopError() {
	
		// Loops that are not propagated show up only through this flag on the save dialog
		// provider.
		DocumentSaveActionDialogProvider.getInstance().setShowKPIDialog(true);		
	}	

	/**
	 * A loop exception with no causing formula, or whose formula does not propagate, ends in the
	 * dialog flag instead of being rethrown.
	 */
	private void handleLoopException(EntityFieldFormulaLoopException ex) throws Exception {
	
		EntityFieldFormula causedFormula = ex.getCausedFormula();
	
		if (causedFormula != null && causedFormula.isPropagateLoopError()) {
			throw ex;
		} else {
			handleLoopError();
		}
	
	}	

	/**
	 * Files each formula under one of three maps by its own entity kind; formulas of any other
	 * kind are not filed. List order becomes priority order for getValidFormulas, and the contains
	 * check, which compares ids, skips duplicates.
	 */
	private void prepareConfiguration(List<EntityFieldFormula> configuration) {
	
		if (configuration != null) {
	
			for (EntityFieldFormula formula : configuration) {
	
				Entity formulaEntity = formula.getEntity();
				Entity targetEntity = formula.getTargetEntity();
				String targetMapping = formula.getTargetEntityFieldMapping();
	
				// EntityFields ...
				if (formulaEntity.equals(EntityFieldEntity)) {
	
					Map<String, List<EntityFieldFormula>> formulasForEntity = this._fieldFormulasCache.get(targetEntity);
	
					if (formulasForEntity == null) {
						formulasForEntity = new HashMap<String, List<EntityFieldFormula>>();
						this._fieldFormulasCache.put(targetEntity, formulasForEntity);
					}
	
					List<EntityFieldFormula> formulas = formulasForEntity.get(targetMapping);
	
					if (formulas == null) {
						formulas = new ArrayList<EntityFieldFormula>();
						formulasForEntity.put(targetMapping, formulas);
					}
	
					if (!formulas.contains(formula)) {
						formulas.add(formula);
					}
	
					continue;
				}
	
				// Dynamic field ...
				if (formulaEntity.equals(AttributeAssignmentEntity)) {
	
					Integer attributeAssignmentId = formula.getEntityElementId();
	
					Map<String, List<EntityFieldFormula>> formulasForEntity = this._attributesFormulasCache.get(attributeAssignmentId);
	
					if (formulasForEntity == null) {
						formulasForEntity = new HashMap<String, List<EntityFieldFormula>>();
						this._attributesFormulasCache.put(attributeAssignmentId, formulasForEntity);
					}
	
					List<EntityFieldFormula> formulas = formulasForEntity.get(targetMapping);
	
					if (formulas == null) {
						formulas = new ArrayList<EntityFieldFormula>();
						formulasForEntity.put(targetMapping, formulas);
					}
	
					if (!formulas.contains(formula)) {
						formulas.add(formula);
					}
	
					continue;
				}
	
				// Product scope object
				if (formulaEntity.equals(ProductScopeObjectEntity)) {
	
					// These formulas rethrow loops unless a loop through a setter later turns the
					// flag off.
					formula.setPropagateLoopError(true);
	
					Integer productScopeObjectId = formula.getEntityElementId();
	
					Map<String, List<EntityFieldFormula>> formulasForEntity = this._scopeObjectsFormulasCache.get(productScopeObjectId);
	
					if (formulasForEntity == null) {
						formulasForEntity = new HashMap<String, List<EntityFieldFormula>>();
						this._scopeObjectsFormulasCache.put(productScopeObjectId, formulasForEntity);
					}
	
					List<EntityFieldFormula> formulas = formulasForEntity.get(targetMapping);
	
					if (formulas == null) {
						formulas = new ArrayList<EntityFieldFormula>();
						formulasForEntity.put(targetMapping, formulas);
					}
	
					if (!formulas.contains(formula)) {
						formulas.add(formula);
					}
				}
			}
		}
	}

}
