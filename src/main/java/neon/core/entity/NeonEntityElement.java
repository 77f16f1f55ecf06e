/*
 * Base class for entity elements whose fields are driven by formulas. Formulas are kept per
 * property, and properties that have a value formula are recorded as calculated and forced
 * read-only. A dependency map lists the formulas to re-run when a given source property changes.
 * After creation or load, the formula manager initializes the formulas once. onPropertyChange
 * hands dependent formulas to the manager, and onPropertyBehaviorChange rewrites the read-only,
 * visible and required behaviors from formula results before the superclass sees them. The maps
 * are created lazily, and resetFormulas clears the derived state.
 */
package neon.core.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.expressions.ExpressionType;

public abstract class NeonEntityElement extends EntityElement
{
	/**
	 * Names of properties whose formula has a value formula. It is null until the first one is
	 * found, and setFieldFormulas adds each name at most once.
	 */
	@Nullable
	private List<String> _calculatedFields;
	
	/**
	 * Keyed by source property; each list holds the formula targets to re-evaluate when that
	 * property changes. It is null until the first dependency is added.
	 */
	@Nullable
    private Map<String, List<EntityFieldFormulaInfo>> _dependencies;
	
	/**
	 * Set only after the manager's initialization succeeds, so a failed attempt is retried on the
	 * next call. resetFormulas clears it.
	 */
	private boolean _didInitializedFormulas;
	
	/**
	 * Property name to formula. Entries come only from setFieldFormulas, and a later formula for
	 * the same key replaces the earlier one. resetFormulas does not clear this map.
	 */
	@Nullable
    private Map<String, EntityFieldFormula> _formulas;
    
    public NeonEntityElement(EntityState entityState, Entity entity)
    {
        super(entityState, entity);
    }
    
    /**
     * Creates the map and the list for the source property on first use.
     */
    public final void addFieldDependency(String sourcePropertyName, ExpressionType targetExpression, EntityFieldFormula targetFormula, EntityElement targetElement)
    {
        List<EntityFieldFormulaInfo> formulaInfoList = _dependencies == null ? null : _dependencies.get(sourcePropertyName);
        if (formulaInfoList == null)
        {
        	formulaInfoList = new ArrayList<EntityFieldFormulaInfo>();
        	if (_dependencies == null)
        		_dependencies = new HashMap<>();
        	_dependencies.put(sourcePropertyName, formulaInfoList);
        }
        
        EntityFieldFormulaInfo formulaInfo = new EntityFieldFormulaInfo(targetExpression, targetFormula, targetElement);
        // Removing an equal entry before adding keeps one copy of each equal target and moves it
        // to the end, so registering the same target twice does not queue it twice.
        if (formulaInfoList.contains(formulaInfo))
        {
        	formulaInfoList.remove(formulaInfo);
        }
        
        formulaInfoList.add(formulaInfo);
    }
    
    /**
     * The superclass hook runs first; formula setup then runs at most once successfully, because
     * initializeEntityFieldFormulas checks the flag.
     */
    public void afterCreation() throws Exception
    {
		super.afterCreation();
		
        initializeEntityFieldFormulas();
    }
    
    public void afterLoad() throws Exception
    {
		super.afterLoad();
		
        initializeEntityFieldFormulas();
    }
    
    public final EntityFieldFormula getFormulaForField(String proppertyName)
    {
        return _formulas == null ? null : _formulas.get(proppertyName);
    }
    
    /**
     * Same guard as inside initializeEntityFieldFormulas, so calling this is equivalent to calling
     * that method directly.
     */
    public void initializeEntityFieldFormulasAfterCreate() throws Exception
    {
        if (!_didInitializedFormulas)
        {
            initializeEntityFieldFormulas();
        }
    }
    
    /**
     * A null name counts as visible. The static Visible behavior, which defaults to true, is
     * checked first, and the formula is consulted only when that is true. So a formula can hide a
     * field but cannot reveal one its behavior hides. On an exception the result keeps its last
     * value, for example true if getBehaviors throws.
     */
    public final boolean isFieldVisible(String propertyName)
    {
        boolean result = true;
        if (propertyName != null)
        {
            try
            {
                PropertyBehavior behaviors = getBehaviors(propertyName);
                result = PropertyBehavior.getBehaviorValue(BehaviorType.Visible, behaviors, true);
                
                if (result)
                {
                    EntityFieldFormula formula = getFormulaForField(propertyName);
                    if (formula != null)
                    {
                    	EntityFieldFormulaManager manager = EntityFieldFormulaManager.getInstance();
                        result = manager.isVisible(formula, this);
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
        
        return result;
    }
    
    /**
     * True only when the field has a value formula whose check-validation flag is set; a field
     * without a formula gives false.
     */
    public boolean isPropertyValidated(String propertyName)
    {
        boolean result = false;
        
        EntityFieldFormula formula = getFormulaForField(propertyName);
        if (formula != null && formula.getValueTransformedFormula() != null)
        {
        	result = formula.isCheckValidation();
        }    
        
        return result;
    }

    /**
     * Acts only when the property has a formula and the behavior list is not null. It edits
     * behaviors in place, then appends any missing ReadOnly, Visible or Required behavior that the
     * formula can decide.
     */
    public final void modifyPropertyBehaviorIfNeeded(PropertyBehavior propertyBehavior)
    {
        if ((propertyBehavior != null) && (_formulas != null) && (!_formulas.isEmpty()))
        {
            String property = propertyBehavior.getPropertyName();
            EntityFieldFormula formula = _formulas.get(property);
            if (formula != null)
            {
                List<Behavior> behaviorsList = propertyBehavior.getBehaviorsList();
                if (behaviorsList != null)
                {
                	// Records the types found in the list, so missing ones can be added after the
                	// loop.
                	List<BehaviorType> containedBehaviorTypes = new ArrayList<>();
                    // Holds the ReadOnly behavior, existing or added, so the Required step can
                    // tell whether the field is editable.
                    Behavior tmpReadOnlyBehavior = null;
                    EntityFieldFormulaManager manager = EntityFieldFormulaManager.getInstance();

                    try
                    {
                        for (Behavior behavior : behaviorsList)
                        {
                        	BehaviorType behaviorType = behavior.getBehaviorType();
                            switch (behaviorType)
                            {
                                // A calculated field is always read-only. Otherwise a field that
                                // is already read-only stays so, and an editable one becomes
                                // read-only when the formula says it is not enabled: value false
                                // with isEnabled false gives true.
                                case ReadOnly:
                                {
                                    
                                    tmpReadOnlyBehavior = behavior;
                                    if ((_calculatedFields != null) && (_calculatedFields.contains(property)))
                                    {
                                        behavior.setValue(true);
                                    }
                                    else
                                    {
                                        if (!behavior.isValue())
                                        {
                                        	boolean isEnabled = manager.isEnabled(formula, this);
                                            behavior.setValue(!isEnabled);
                                        }
                                    }
                                    break;
                                }
                                
                                // Only a currently visible behavior is re-evaluated, so a formula
                                // can hide but never unhide here.
                                case Visible:
                                {
                                	if (behavior.isValue())
                                    {
										boolean isVisible = manager.isVisible(formula, this);
										behavior.setValue(isVisible);
                                    }
                                    break;    
                                }
                                
                                // Only a not-yet-required behavior is evaluated, and only when the
                                // property is validated or the formula is enabled. A validated
                                // property therefore takes isRequired even if the field is
                                // disabled.
                                case Required:
                                {
                                	if (!behavior.isValue())
                                    {
                                		boolean calculate = isPropertyValidated(property);
                                		if (!calculate)
                                			calculate = manager.isEnabled(formula, this);
                                		
                                		if (calculate)
                                		{
											boolean isRequired = manager.isRequired(formula, this);
											behavior.setValue(isRequired);
                                		}
                                    }
                                    
                                    break;    
                                }
                            }
                            // Every type is recorded, including types the switch leaves untouched.
                            containedBehaviorTypes.add(behaviorType);
                        }

                        // With no ReadOnly in the list, a calculated field gets ReadOnly true.
                        // Otherwise ReadOnly is added as the negation of isEnabled, but only when
                        // an enabled formula or rule set exists. Failing both, nothing is added
                        // and tmpReadOnlyBehavior stays null.
                        if (!containedBehaviorTypes.contains(BehaviorType.ReadOnly))
                        {
                        	if (_calculatedFields != null && _calculatedFields.contains(property))
                            {
                    			Behavior readonlyBehavior = new Behavior(BehaviorType.ReadOnly, true);
                                behaviorsList.add(readonlyBehavior);
                                tmpReadOnlyBehavior = readonlyBehavior;
                            }
                            else if ((formula.getEnabledTransformedFormula() != null) ||
                        
                                     (formula.getEnabledFormulaRuleSetId() != null))
                            {
                                Behavior readonlyBehavior = new Behavior(BehaviorType.ReadOnly);
								boolean isEnabled = manager.isEnabled(formula, this);
                                readonlyBehavior.setValue(!isEnabled);
                                behaviorsList.add(readonlyBehavior);
                                tmpReadOnlyBehavior = readonlyBehavior;
                            }
                        }
                        
                        if (!containedBehaviorTypes.contains(BehaviorType.Visible))
                        {
                            if (formula.getVisibleTransformedFormula() != null)
                            {
                                Behavior visibleBehavior = new Behavior(BehaviorType.Visible);
								boolean isVisible = manager.isVisible(formula, this);
                                visibleBehavior.setValue(isVisible);
                                behaviorsList.add(visibleBehavior);
                            }
                        }
                        
                        // Required is added only when a required formula exists. It is computed
                        // when the property is validated, or when a ReadOnly behavior exists with
                        // value false and the formula is enabled. Any other case, including no
                        // ReadOnly behavior at all, gives false.
                        if (!containedBehaviorTypes.contains(BehaviorType.Required))
                        {
                            if (formula.getRequiredTransformedFormula() != null)
                            {
                            	boolean calculate = isPropertyValidated(property);
                            	
                            	if (!calculate)
                            	{
                            		if (tmpReadOnlyBehavior != null)
                            		{
                            			if (!tmpReadOnlyBehavior.isValue())
                            				calculate = manager.isEnabled(formula, this);
                            		}
                            	}
                            	
                                Behavior requiredBehavior = new Behavior(BehaviorType.Required);
                            	if (calculate)
                            	{
                            		boolean isRequired = manager.isRequired(formula, this);
                                    requiredBehavior.setValue(isRequired);
                            	}
                            	else
                            	{
                            		requiredBehavior.setValue(false);
                            	}
                                
                                behaviorsList.add(requiredBehavior);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Behaviors changed before the failure stay changed, and the remaining
                        // steps are skipped.
                        ExceptionHandler.logException(ex);
                    }
                }
            }
        }
    }

    @Override
    public void onPropertyBehaviorChange(PropertyBehavior propertyBehavior)
    {
        // Runs before the superclass call, so the superclass receives the formula-adjusted
        // behaviors.
        modifyPropertyBehaviorIfNeeded(propertyBehavior);
        super.onPropertyBehaviorChange(propertyBehavior);
    }
    
    @Override
    public void onPropertyChange(String property, Object valueNew) throws Exception
    {
        // The superclass handles the change first. Then any formulas registered for this property
        // go to the manager, and a property without dependents does nothing more.
        super.onPropertyChange(property, valueNew);
        
        if (_dependencies != null && !_dependencies.isEmpty())
        {
        	List<EntityFieldFormulaInfo> fieldFormulaInfoList = _dependencies.get(property);
            if (fieldFormulaInfoList != null)
            	EntityFieldFormulaManager.getInstance().processEntityFieldFormulaInfo(fieldFormulaInfoList);
        }
    }
    
    /**
     * Clears the calculated names, the dependencies and the init flag but keeps the formulas, so
     * the next initialization asks the manager again. Behaviors already set are not reverted.
     */
    public void resetFormulas()
    {
        if (_calculatedFields != null)
            _calculatedFields.clear();
        
        if (_dependencies != null)
			_dependencies.clear();
        
        _didInitializedFormulas = false;            
    }
    
    @Override
    public void setEntityPurposeId(@NonNull Integer entityPurposeId) 
    {
    	// The previous purpose id must be read before the superclass overwrites it.
    	boolean wasView = _entityPurposeId.equals(2);
    	
    	super.setEntityPurposeId(entityPurposeId);
    	
    	// Only a change from 2 to 1 recalculates every stored formula. Each failure is logged on
    	// its own, so the other formulas still recalculate.
    	if (entityPurposeId.equals(1) && wasView)
    	{
    		if (_formulas != null && !_formulas.isEmpty())
    		{
    			Collection<EntityFieldFormula> values = _formulas.values();
    			if (!values.isEmpty())
    			{
            		Iterator<EntityFieldFormula> formulaIterator = values.iterator();
    				while (formulaIterator.hasNext())
    				{
    					EntityFieldFormula formula = formulaIterator.next();
        				try 
        				{
        					EntityFieldFormulaManager.getInstance().recalculateFieldValue(formula, this);
						} 
        				catch (Exception e) 
        				{
							ExceptionHandler.logException(e);
						}
    				}
    			}
    		}
    	}
    }
    
    /**
     * A null map is ignored, and the new formulas are merged over existing ones. putAll runs
     * before the loop because onPropertyBehaviorChange looks the formula up in _formulas. Every
     * passed formula is initialized against this element, even one already present.
     */
    public final void setFieldFormulas(Map<String, EntityFieldFormula> formulas) throws Exception
    {
        if (formulas != null)
    	{
    		if (_formulas == null)
    			_formulas = new HashMap<>();
    		
    		_formulas.putAll(formulas);
    		Iterator<Map.Entry<String, EntityFieldFormula>> iterator = formulas.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, EntityFieldFormula> element = iterator.next();
                
                String propertyMapping = element.getKey();
                EntityFieldFormula formula = element.getValue();
                formula.initialize(this);
                if (formula.getValueTransformedFormula() != null)
                {
                    // Only the first time a property is seen with a value formula is it recorded,
                    // made read-only and recalculated. It is added to _calculatedFields before the
                    // behavior change, so the ReadOnly case keeps it forced to true.
                    if (_calculatedFields == null || !_calculatedFields.contains(propertyMapping))
                    {
                        if (_calculatedFields == null)
                        	_calculatedFields = new ArrayList<>();
                        
                        _calculatedFields.add(propertyMapping);
        				PropertyBehavior readonlyBehavior = new PropertyBehavior(propertyMapping, new Behavior(BehaviorType.ReadOnly, true));
                    	onPropertyBehaviorChange(readonlyBehavior);
                    	
                    	EntityFieldFormulaManager.getInstance().recalculateFieldValue(formula, this);
                    }
                }
            }
    	}
    }

    /**
     * The flag is set only after the manager succeeds.
     */
    protected void initializeEntityFieldFormulas() throws Exception
    {
        if (!_didInitializedFormulas)
        {
            try
            {
            	EntityFieldFormulaManager.getInstance().initializeFormulesForEntity(this);
                _didInitializedFormulas = true;
            }
            catch (EntityFieldFormulaLoopException ex)
            {
                // A loop error is rethrown only when its causing formula asks to propagate it.
                // Otherwise it is handled like any other exception: not thrown, with the flag left
                // false so a later call retries.
                EntityFieldFormula causedFormula = ex.getCausedFormula();
                if (causedFormula != null && causedFormula.isPropagateLoopError())
                	throw ex;          
                else
                	ExceptionHandler.handleException(ex);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }
}
