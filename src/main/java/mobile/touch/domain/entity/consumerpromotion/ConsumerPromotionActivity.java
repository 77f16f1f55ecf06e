/*
 * Models one activity inside a consumer promotion as an entity element that carries dynamic
 * attributes and answers budget-fact queries, most of which it forwards to its parent
 * ConsumerPromotion. Values arrive through the two loading constructors or through setters. Each
 * setter stores the value, raises a property-change notice and marks the element modified, and
 * modifyField maps numeric field ids onto those setters. Choosing a definition or an available
 * activity type fills in planned values and default start and end dates, controlled by the
 * _defaultDatesSetted and _isDefaultDateEndSeted flags. getBehaviors and getValidateInfo work out
 * read-only, required and visibility rules and validation results from the activity type, its
 * definition and the parent promotion.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;

import neon.core.entity.IDynamicField;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class ConsumerPromotionActivity extends AttributeSupportBaseEntityElement implements IBudgetFactSupport
{  		
	/**
	 * Field ids matched by modifyField; each id selects the setter that receives the incoming
	 * value.
	 */
	public static final int DateStart = 1357;
	public static final int DateEnd = 1358;
	public static final int Description = 1359;
	public static final int Comment = 1360;
	public static final int PlannedQuantity = 1361;
	public static final int Quantity = 1362;
	/**
	 * Private, unlike the other ids, but still handled as a case in modifyField.
	 */
	private static final int PlannedCost = 1363;
	public static final int Cost = 1364;
	
	/**
	 * Entity descriptor shared by every instance; it is passed to the base constructor and used by
	 * find as the lookup target.
	 */
	private static final Entity _entity = EntityType.ConsumerPromotionActivity.getEntity();

	/**
	 * Parent promotion. Most budget-fact methods and several behavior builders dereference it
	 * without a null check, so it must be attached before they run.
	 */
	private ConsumerPromotion _consumerPromotion;
	/**
	 * Created lazily by getConsumerPromotionActivityRepository and also returned as this element's
	 * attribute repository.
	 */
	private ConsumerPromotionActivityRepository _consumerPromotionActivityRepository;
	
	/**
	 * Null until first read, when getCanBeEdited derives and caches it from the parent's status;
	 * setCanBeEdited overrides the cached value.
	 */
	private Integer _canBeEdited;  // 1 - can be edited, any other value means cannot be edited
	
	/**
	 * setConsumerPromotion keeps this in step with the parent object, while setConsumerPromotionId
	 * stores it and loads the parent only when none is held.
	 */
	private Integer _consumerPromotionId;
	
	/**
	 * Null for an activity that has not been stored yet; the definition and available-type setters
	 * apply new-activity defaults only while it is null.
	 */
	private Integer _consumerPromotionActivityId;
	/**
	 * The id and the loaded type are set together, both in the constructors and in
	 * setConsumerPromotionActivityType.
	 */
	private Integer _consumerPromotionActivityTypeId;
	private ConsumerPromotionActivityType _consumerPromotionActivityType;
	/**
	 * Resolved into _consumerPromotionActivityDefinition whenever a non-null id is set.
	 */
	private Integer _consumerPromotionActivityDefinitionId;
	private ConsumerPromotionActivityDefinition _consumerPromotionActivityDefinition;
	
	private Date _dateStart;
	private Date _dateEnd;
	
	private String _description;
	private String _comment;

	private Integer _plannedQuantity;
	private Integer _quantity;
	
	private BigDecimal _plannedCost;
	private BigDecimal _cost;
	
	/**
	 * Cached one-element behavior lists. Each is created on first request and reused, and the
	 * value of its single Behavior is recomputed on every call.
	 */
	private List<Behavior> _quantitiesBehavior;
	private List<Behavior> _isQuantityRequiredBehavior;
	private List<Behavior> _isFromDefinitionBehavior;
	private List<Behavior> _datesBehavior;
	
	/**
	 * Resolved to _consumerPromotionTypeAvailableActivityType eagerly in its setter or lazily in
	 * the getters and getCanBeRemoved.
	 */
	private Integer _consumerPromotionTypeActivityAvailableTypeId;
	private ConsumerPromotionTypeAvailableActivityType _consumerPromotionTypeAvailableActivityType;
	
	/**
	 * True once default dates have been derived, or when both dates came in at construction. While
	 * it is true, setDateStart stores the start without recomputing dates.
	 */
	private boolean _defaultDatesSetted;
	/**
	 * Set when setupDates writes a default end date. The next setDateEnd call then only clears it
	 * and does not overwrite that end.
	 */
	private boolean _isDefaultDateEndSeted;
	
	private Integer _consumerPromotionActivityCategoryId;
	private Integer _periodId;
	private String _name;
	
	/**
	 * Created on first use by preparePeriodDates.
	 */
	private TimePeriodRepository _timePeriodRepository;
	
	/**
	 * User messages resolved once at class load through the Dictionary by key, each with a
	 * built-in fallback text and a message context.
	 */
	private static final String CostMinValueError = Dictionary.getInstance().translate("1a329bb0-d4dd-4162-8b23-1fcd6ab91e9c", "Koszt musi być większy lub równy zeru.", ContextType.UserMessage);
	private static final String DateFormatErrorMessage = Dictionary.getInstance().translate("abc0b708-96c0-49fb-beab-58225bd89b7b", "Wprowadzona data jest błędna.", ContextType.UserMessage);
	private static final String DateReqErrorMessageStart = Dictionary.getInstance().translate("5d3c4421-aeaa-419e-b62b-a1aba33a232f", "Pole Od jest wymagane.", ContextType.UserMessage);
	private static final String DateReqErrorMessageStart2 = Dictionary.getInstance().translate("3a5eb5f3-93b8-4814-88d3-ea9639c72185", "Pole Data aktywności jest wymagane.", ContextType.UserMessage);
	private static final String MaximumValueErrorMessage = Dictionary.getInstance().translate("c18d63b3-329d-4801-9152-749ed56a4914", "Wartość nie może być większa niż", ContextType.Error);
	private static final String MinimumValueErrorMessage = Dictionary.getInstance().translate("0607b222-c70f-4caf-a7f4-401300085fe7", "Wartość nie może być mniejsza niż", ContextType.Error);
	private static final String PlannedCostMinValueError = Dictionary.getInstance().translate("d76107cd-c33f-4120-9ea5-2b051d195584", "Planowany koszt musi być większy lub równy zeru.", ContextType.UserMessage);
	private static final String PlannedQuantityMinValueError = Dictionary.getInstance().translate("77bad94c-746a-415b-929d-1e88c144dc29", "Planowana ilość musi być większa od zera.", ContextType.UserMessage);
	private static final String PlannedQuantityRequirementError = Dictionary.getInstance().translate("77bad94c-746a-415b-929d-1e88c144dc29", "Planowana ilość jest wymagana.", ContextType.UserMessage);
	private static final String QuantityMinValueError = Dictionary.getInstance().translate("04f9ad84-0766-47bc-b7c0-266cf7bad6f5", "Ilość musi być większa od zera.", ContextType.UserMessage);
	private static final String QuantityRequirementError = Dictionary.getInstance().translate("04f9ad84-0766-47bc-b7c0-266cf7bad6f5", "Ilość jest wymagana.", ContextType.UserMessage);
	private static final String RangeValueErrorMessage = Dictionary.getInstance().translate("b1a8dd30-7009-445b-8b93-1ee435689c3c", "Wartość musi się zawierać w przedziale", ContextType.UserMessage);
	private static final String NameRequiredErrorMessage = Dictionary.getInstance().translate("63d74e16-5f5f-4241-8d42-e88cdc05b9e2", "Nazwa jest wymagana.", ContextType.UserMessage);
	
	/**
	 * Creates an element with no parent; all fields stay null and both date flags false until set.
	 */
	public ConsumerPromotionActivity()
	{
		super(_entity, null);
	}
	
	/**
	 * Loads an activity by promotion id. The activity id is assigned first, so a stored activity
	 * (non-null id) skips the definition defaults in setConsumerPromotionActivityDefinitionId. For
	 * a null id, those defaults are applied and then overwritten by the arguments below. The state
	 * is reset last because the setters used on the way mark the element modified.
	 */
	public ConsumerPromotionActivity(Integer consumerPromotionActivityId, Integer consumerPromotionId, Integer consumerPromotionActivityTypeId, Integer consumerPromotionActivityDefinitionId, Date dateStart, Date dateEnd, String description, String comment, Integer plannedQuantity, Integer quantity, BigDecimal plannedCost, BigDecimal cost, Integer consumerPromotionTypeActivityAvailableTypeId, Integer consumerPromotionActivityCategoryId, Integer periodId, String name) throws Exception
	{
		super(_entity, null);
		
		_consumerPromotionActivityId = consumerPromotionActivityId;
		// _consumerPromotion is still null at this point, so this always looks the promotion up by
		// the given id.
		setConsumerPromotionId(consumerPromotionId); //zaczytuje obiekt
		
		_consumerPromotionActivityTypeId = consumerPromotionActivityTypeId;
		_consumerPromotionActivityType = ConsumerPromotionActivityType.find(_consumerPromotionActivityTypeId);
		
		// Runs before _dateStart is assigned, so any setupDates call made from here finds no start
		// and derives no dates.
		setConsumerPromotionActivityDefinitionId(consumerPromotionActivityDefinitionId);
		
		_dateStart = dateStart;
		_dateEnd = dateEnd;
		
		_description = description;
		_comment = comment;
		
		_plannedQuantity = plannedQuantity;
		_quantity = quantity;
		
		_plannedCost = plannedCost;
		_cost = cost;
		
		_consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeActivityAvailableTypeId;
		
		// Dates supplied together count as already set, so later setDateStart calls keep them
		// rather than applying default shifts.
		_defaultDatesSetted = _dateStart != null && _dateEnd != null;		
		
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
		_periodId = periodId;
		_name = name;
		
		// Overrides the modified state that setters such as setPlannedCost may have set during
		// construction.
		this.setState(EntityState.Unchanged);
	}
	
	/**
	 * Same loading sequence as the constructor above, but the parent object is supplied directly
	 * and also handed to the base class as its parent.
	 */
	public ConsumerPromotionActivity(Integer consumerPromotionActivityId, ConsumerPromotion consumerPromotion, Integer consumerPromotionActivityTypeId, Integer consumerPromotionActivityDefinitionId, Date dateStart, Date dateEnd, String description, String comment, Integer plannedQuantity, Integer quantity, BigDecimal plannedCost, BigDecimal cost, Integer consumerPromotionTypeActivityAvailableTypeId, Integer consumerPromotionActivityCategoryId, Integer periodId, String name) throws Exception
	{
		super(_entity, consumerPromotion);		
		
		_consumerPromotionActivityId = consumerPromotionActivityId;
		// Reads the id from the object at once, so a non-null promotion is required here.
		setConsumerPromotion(consumerPromotion);
		
		_consumerPromotionActivityTypeId = consumerPromotionActivityTypeId;
		_consumerPromotionActivityType = ConsumerPromotionActivityType.find(_consumerPromotionActivityTypeId);
		
		setConsumerPromotionActivityDefinitionId(consumerPromotionActivityDefinitionId);
		
		_dateStart = dateStart;
		_dateEnd = dateEnd;
		
		_description = description;
		_comment = comment;
		
		_plannedQuantity = plannedQuantity;
		_quantity = quantity;
		
		_plannedCost = plannedCost;
		_cost = cost;
		
		_consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeActivityAvailableTypeId;
		
		_defaultDatesSetted = _dateStart != null && _dateEnd != null;
		
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
		_periodId = periodId;
		_name = name;
		
		this.setState(EntityState.Unchanged);
	}
	
	/**
	 * Builds an identity on the ConsumerPromotionActivityId key and casts whatever the shared
	 * finder returns for this entity.
	 */
	public static ConsumerPromotionActivity find(int consumerPromotionActivityId) throws Exception
	{		
		EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionActivityId", consumerPromotionActivityId);
		return (ConsumerPromotionActivity) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	//<editor-fold defaultstate="collapsed" desc="IBudgetFactSupport">
	
	@Override
	public void loadBudgetData(boolean exceptSourceFactLog) throws Exception
	{
		
	}
	
	// Executions of the following methods and of remove() are advised by TouchEntityElementAspect.
	@Override
	public void loadBudgetData() throws Exception
	{
		
	}
	
	@Override
	public void loadBudgetTypeData() throws Exception
	{
		
	}
	
	@Override
	public void loadOtherBudgetData() throws Exception
	{
		
	}
	
	@Override
	public void lockBudgetAttributes() throws Exception
	{
		
	}	
	
	@Override
	public void reloadBudgetBeforePersist() throws Exception
	{
		
	}
	
	/**
	 * An activity never asks the user to pick a budget.
	 */
	@Override
	public boolean userMustSelectBudget() throws Exception
	{
		return false;
	}
	
	/**
	 * Delegates to the parent promotion, as the other non-constant fact getters below do apart
	 * from the date ones.
	 */
	@Override
	public boolean budgetFactStatusIsReady() throws Exception
	{	
		return _consumerPromotion.budgetFactStatusIsReady();
	}
	
	@Override
	public List<Budget> getBudgetsList()
	{
		return _consumerPromotion.getBudgetsList();
	}
	
	@Override
	public List<BudgetType> getBudgetTypesList()
	{
		return _consumerPromotion.getBudgetTypesList();
	}
	
	/**
	 * The product and sales-promotion lookups below return fixed answers: null names and ids, and
	 * every product line counted as not deleted.
	 */
	@Override
	public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType, Integer featureEntityElementId, Integer entityElementId) throws Exception
	{
		return null;
	}
	
	@Override
	public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId) throws Exception
	{
		return null;
	}	
	
	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		return true;
	}
	
	@Override
	public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension, boolean isSalesPromotionDimensionfinal, BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId) throws Exception
	{
		return null;
	}	
	
	@Override
	public Integer getFactConnectedEntityId() 
	{
		return _consumerPromotion.getFactConnectedEntityId();
	}
	
	@Override
	public Integer getFactConnectedEntityElementId() 
	{
		return null;
	}
	
	@Override
	public Integer getFactEntityId() 
	{
		return _consumerPromotion.getFactEntityId();
	}
	
	@Override
	public Integer getFactEntityElementId() 
	{
		return _consumerPromotion.getFactEntityElementId();
	}
	
	@Override
	public Integer getFactDefinitionEntityId()
	{
		return _consumerPromotion.getFactDefinitionEntityId();
	}
	
	@Override
	public Integer getFactDefinitionEntityElementId()
	{
		return _consumerPromotion.getFactDefinitionEntityElementId();
	}
	
	/**
	 * The fact date is this activity's start, not the promotion's.
	 */
	@Override
	public Date getFactDate() 
	{
		return _dateStart;
	}
	
	/**
	 * Looks up the attribute id among the simple attributes and returns null when it is absent. A
	 * found value is cast to Date, so that attribute must hold a date.
	 */
	@Override
	public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId) throws Exception
	{
		Date result = null;
		Map<Integer, AttributeValue> attributeValueMap = this.getSimpleAttributes();
		AttributeValue attributeValue = attributeValueMap.get(budgetTimeDimensionAttributeId);
		
		if (attributeValue != null)
		{
			result = (Date) attributeValue.getValue();
		}
		
		return result;
	}
	
	/**
	 * No creation date or product type is reported for an activity fact.
	 */
	@Override
	public Date getFactCreationDate()
	{
		return null;
	}
	
	@Override
	public Integer getSourceFactEntityElementId()
	{
		return _consumerPromotion.getSourceFactEntityElementId();
	}
	
	@Override
	public Integer getFactPartyRoleId() 
	{
		return _consumerPromotion.getFactPartyRoleId();
	}
	
	@Override
	public Integer getFactCreatorPartyRoleId()
	{
		return _consumerPromotion.getFactCreatorPartyRoleId();
	}
	
	@Override
	public Integer getFactProductTypeId() 
	{		
		return null;
	}
	
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType operationValueType, boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId, Budget budget, Integer timeEntityElementId) throws Exception
	{
		return _consumerPromotion.getValueByBudgetOperationValueType(operationValueType, isSalesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, budget, timeEntityElementId);
	}
	
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType, BudgetOperationValueType operationValueType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
	{
		return _consumerPromotion.getValueByBudgetOperationValueType(budgetType, operationValueType, budgetDimensionElementType, entityElementId, isSalesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
	}	
	
	@Override
	public Integer getStatusId()
	{
		return _consumerPromotion.getStatusId();
	}
	
	/**
	 * Fact attributes are the parent promotion's attributes, not this activity's own.
	 */
	@Override
	public Map<Integer, AttributeValue> getFactAttributes() throws Exception
	{
		return _consumerPromotion.getAllAttributes();
	}
	
	@Override
	public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId) throws Exception
	{
		return _consumerPromotion.getFactOrgStructureElementFromAttribute(budgetStructureDimensionAttributeId);
	}
	//</editor-fold>
	
	@Override
	public boolean equals(Object o)
	{
		// Compares identifiers, dates, amounts and texts field by field. Binding.objectsEquals
		// receives a third fallback argument alongside the two values. Only when every comparison
		// holds is the base-class equality consulted.
		boolean result = false;
        
        if (this == o)
        {
        	result = true;
        }
        else
        {
	        // Requires the exact runtime class, so an instance of a subclass never equals an
	        // instance of this class.
	        if (o != null && getClass() == o.getClass())
	        {
	        	ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity) o;
	        	
	        	if
	        	(
	        		Binding.objectsEquals(_consumerPromotionActivityId, consumerPromotionActivity._consumerPromotionActivityId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_consumerPromotionId, consumerPromotionActivity._consumerPromotionId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_consumerPromotionTypeActivityAvailableTypeId, consumerPromotionActivity._consumerPromotionTypeActivityAvailableTypeId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_consumerPromotionTypeActivityAvailableTypeId, consumerPromotionActivity._consumerPromotionTypeActivityAvailableTypeId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_consumerPromotionActivityTypeId, consumerPromotionActivity._consumerPromotionActivityTypeId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_consumerPromotionActivityDefinitionId, consumerPromotionActivity._consumerPromotionActivityDefinitionId, Integer.valueOf(0)) && 
	        		Binding.objectsEquals(_consumerPromotionActivityCategoryId, consumerPromotionActivity._consumerPromotionActivityCategoryId, Integer.valueOf(0)) && 
	        		Binding.objectsEqual(_dateStart, consumerPromotionActivity._dateStart) &&
	        		Binding.objectsEqual(_dateEnd, consumerPromotionActivity._dateEnd) &&
	        		Binding.objectsEquals(_periodId, consumerPromotionActivity._periodId, Integer.valueOf(0)) &&
	        		Binding.objectsEquals(_plannedQuantity, consumerPromotionActivity._plannedQuantity, BigDecimal.ZERO) &&
	        		Binding.objectsEquals(_quantity, consumerPromotionActivity._quantity, BigDecimal.ZERO) &&
	        		Binding.objectsEquals(_plannedCost, consumerPromotionActivity._plannedCost, BigDecimal.ZERO) &&
	        		Binding.objectsEquals(_cost, consumerPromotionActivity._cost, BigDecimal.ZERO) &&
	        		Binding.objectsEqual(_description, consumerPromotionActivity._description) &&
	        		Binding.objectsEqual(_comment, consumerPromotionActivity._comment) &&
	        		Binding.objectsEqual(_name, consumerPromotionActivity._name)
	        	)
	            {
	        		result = super.equals(o);
	            }
	        }
        }
        
        return result;
   	}
	
	/**
	 * Reads from the cached activity type, which must have been found for this call to succeed.
	 */
	public String getActivityTypeName()
	{
		return _consumerPromotionActivityType.getName();
	}
	
	/**
	 * Attribute definitions are selected by the activity type id.
	 */
	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		return _consumerPromotionActivityTypeId;
	}
	
	@Override 
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.ConsumerPromotionAcitvityAttribute.getValue();
	}
	
	/**
	 * Attribute values are stored against this activity's own id, which is null until the activity
	 * is saved.
	 */
	@Override
	public Integer getAttributeValueEntityElementId() 
	{
		return _consumerPromotionActivityId;
	}
	
	@Override
	public Integer getAttributeValueEntityId() 
	{
		return this.getEntity().getId();
	}
	
	/**
	 * Builds a fresh behavior list for the properties listed below and defers every other name to
	 * the base class. For example, Quantity with a type that requires quantity, on a promotion
	 * that is not central-contract detailed, gets ReadOnly false and Required true.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		List<Behavior> behaviors = null;
		
        // Both dates and the period share one read-only rule.
        if (propertyName.equals("DateStart") || propertyName.equals("DateEnd") || propertyName.equals("PeriodId"))
        {
        	behaviors = new ArrayList<Behavior>();
        	behaviors.addAll(getDatesBehavior());
        	behaviors.addAll(getCentralContractsDetailedReadOnlyBehavior());
        }
        else if (propertyName.equals("Quantity"))
		{
			behaviors = new ArrayList<Behavior>();
			behaviors.addAll(getQuantitiesBehavior());
			behaviors.addAll(getIsQuantityRequiredBehaviors());
			behaviors.addAll(getCentralContractsDetailedReadOnlyBehavior());
		}
        else if (propertyName.equals("PlannedQuantity"))
		{
			behaviors = new ArrayList<Behavior>();
			// Planned quantity gets new Behavior objects on each call rather than a cached list,
			// and its Required behavior is always false.
			behaviors.add(getPlannedQuantitiesBehavior());
			behaviors.add(getIsPlannedQuantityRequiredBehavior());
			behaviors.addAll(getCentralContractsDetailedHiddenBehavior());
		}
        else if (propertyName.equals("PlannedCost"))
		{
			behaviors = new ArrayList<Behavior>();
			behaviors.addAll(getFromDefinitionBehaviors());
			behaviors.addAll(getCentralContractsDetailedHiddenBehavior());
		}
        else if (propertyName.equals("Cost"))
		{
			behaviors = new ArrayList<Behavior>();
			behaviors.addAll(getCentralContractsDetailedHiddenBehavior());
		}
        else if (propertyName.equals("Description"))
        {
        	behaviors = new ArrayList<Behavior>();
    		behaviors.addAll(getCentralContractsDetailedReadOnlyBehavior());
        }			
		
		// A null list means the property was not one handled above.
		PropertyBehavior result = (behaviors == null)
				? (super.getBehaviors(propertyName))
				: (new PropertyBehavior(propertyName, behaviors)) ;
		
		return result;
	}	
	
	/**
	 * Caches 1 when the parent promotion is in a status carrying the new marker and 0 otherwise.
	 * The cached value is kept until setCanBeEdited replaces it.
	 */
	public int getCanBeEdited() throws Exception
	{
		if(_canBeEdited == null)
		{
			_canBeEdited = _consumerPromotion.isInStatusWithNewMarker() ? 1 : 0;
		}
		
		return _canBeEdited;
	}
	
	public void setCanBeEdited(int canBeEdited)
	{
		_canBeEdited = canBeEdited;
	}
	
	/**
	 * Starts from editability, then lets a removal rule set evaluated on the parent promotion
	 * refine it. The definition's rule set takes precedence; without a definition, the available
	 * type's default rule set is used. A rule set that is not found leaves the editability result
	 * unchanged. Example: editable (1), definition present, rule evaluates to false, result 0.
	 */
	public int getCanBeRemoved() throws Exception
	{
		int result = getCanBeEdited();	
		
		if (result == 1 && _consumerPromotionActivityDefinition != null)
		{
			// With a definition present, the available type is never consulted, even when this
			// rule set is missing.
			Integer ruleSetId = _consumerPromotionActivityDefinition.getRemovalAllowedRuleSetId();
			
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
			
			if (ruleSet != null)
			{
				result = ruleSet.evaluate(_consumerPromotion) ? 1 : 0;
			}
		}
		else if (result == 1 && _consumerPromotionTypeActivityAvailableTypeId != null)
		{
			// Loaded lazily here, because this field may still be empty when only the id was set.
			if (_consumerPromotionTypeAvailableActivityType == null)
			{
				_consumerPromotionTypeAvailableActivityType =
						ConsumerPromotionTypeAvailableActivityType.find(_consumerPromotionTypeActivityAvailableTypeId.intValue());
			}
			
			if (_consumerPromotionTypeAvailableActivityType != null)
			{
				Integer ruleSetId = _consumerPromotionTypeAvailableActivityType.getDefaultRemovalAllowedRuleSetId();
				
				RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
				
				if (ruleSet != null)
				{
					result = ruleSet.evaluate(_consumerPromotion) ? 1 : 0;
				}
			}
		}
		
		// Activities of an automatically generated central contract detailed promotion cannot be removed
		if (result == 1 && _consumerPromotion != null)
		{
			// This step can only lower the result; a 0 from the earlier steps is never raised back
			// to 1.
			result = _consumerPromotion.isAutomaticGeneratedCentralContactDetaited() ? 0 : 1;
		}		
		
		return result;
	}	

	public String getComment()
	{
		return _comment;
	}
	
	/**
	 * Like the other simple setters: store the value, announce it under the property name, then
	 * mark the element modified.
	 */
	public void setComment(String comment) throws Exception
	{
		_comment = comment;
		this.onPropertyChange("Comment", _comment);
		this.modified();
	}

	public ConsumerPromotion getConsumerPromotion()
	{
		return _consumerPromotion;
	}
	
	/**
	 * Replaces the parent and copies its id. Unlike setConsumerPromotionId, this raises no
	 * property-change notice.
	 */
	public void setConsumerPromotion(ConsumerPromotion consumerPromotion)
	{
		_consumerPromotion = consumerPromotion;
		
		_consumerPromotionId = _consumerPromotion.getConsumerPromotionId();	
	}

	public Integer getConsumerPromotionActivityCategoryId()
	{
		return _consumerPromotionActivityCategoryId;
	}

	public void setConsumerPromotionActivityCategoryId(Integer consumerPromotionActivityCategoryId) throws Exception
	{
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
		this.onPropertyChange("ConsumerPromotionActivityCategoryId", _consumerPromotionActivityCategoryId);
		this.modified();
	}	
	
	public ConsumerPromotionActivityDefinition getConsumerPromotionActivityDefinition()
	{
		return _consumerPromotionActivityDefinition;
	}
	
	public Integer getConsumerPromotionActivityDefinitionId()
	{
		return _consumerPromotionActivityDefinitionId;
	}
	
	/**
	 * For a new activity (no id yet), a found definition fills planned cost, quantity and
	 * description where they are still null, then derives default dates unless they are already
	 * set. For a stored activity, only the id and the loaded definition change.
	 */
	public void setConsumerPromotionActivityDefinitionId(Integer consumerPromotionActivityDefinitionId) throws Exception
	{
		_consumerPromotionActivityDefinitionId = consumerPromotionActivityDefinitionId;		
		
		if (_consumerPromotionActivityDefinitionId != null)
		{
			_consumerPromotionActivityDefinition = ConsumerPromotionActivityDefinition.find(_consumerPromotionActivityDefinitionId);
			
			if (_consumerPromotionActivityDefinition != null && _consumerPromotionActivityId == null)
			{
				setupNewActivityByDefinition();
				
				// Defaults are copied before the dates so that both are in place when setupDates
				// reads the definition's shift and duration.
				if (!_defaultDatesSetted)				
				{					
					setupDates();
				}
			}
		}
	}
	
	public Integer getConsumerPromotionActivityId()
	{
		return _consumerPromotionActivityId;
	}
	
	public void setConsumerPromotionActivityId(Integer consumerPromotionActivityId)
	{
		_consumerPromotionActivityId = consumerPromotionActivityId;
	}
	
	/**
	 * Created once with a null argument and reused by getAttributeSupportBaseRepository.
	 */
	public ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
	{
		if (_consumerPromotionActivityRepository == null)
		{
			_consumerPromotionActivityRepository = new ConsumerPromotionActivityRepository(null);
		}
		
		return _consumerPromotionActivityRepository;
	}
	
	public Integer getConsumerPromotionActivityType()
	{
		return _consumerPromotionActivityTypeId;
	}
	
	/**
	 * Changing the type reloads both simple and binary attributes, since attribute definitions are
	 * keyed by the type id.
	 */
	public void setConsumerPromotionActivityType(Integer consumerPromotionActivityType) throws Exception
	{
		_consumerPromotionActivityTypeId = consumerPromotionActivityType;
		_consumerPromotionActivityType = ConsumerPromotionActivityType.find(_consumerPromotionActivityTypeId);
		
		this.reloadAttributes();
		this.reloadBinaryAttributes();
	}
	
	/**
	 * Narrows the Long with intValue and delegates to the Integer overload.
	 */
	public void setConsumerPromotionActivityType(Long consumerPromotionActivityType) throws Exception
	{
		this.setConsumerPromotionActivityType(Integer.valueOf(consumerPromotionActivityType.intValue()));
	}
	
	public ConsumerPromotionActivityType getConsumerPromotionActivityTypeEntity()
	{
		return _consumerPromotionActivityType;
	}		
	
	public Integer getConsumerPromotionId()
	{
		return _consumerPromotionId;
	}
	
	/**
	 * Looks the promotion up only when none is attached yet; an already attached parent object is
	 * kept as is.
	 */
	public void setConsumerPromotionId(Integer consumerPromotionId) throws Exception
	{
		_consumerPromotionId = consumerPromotionId;
		
		if (_consumerPromotion == null)
		{
			_consumerPromotion = ConsumerPromotion.find(consumerPromotionId);
		}
	}
	
	public Integer getConsumerPromotionTypeActivityAvailableTypeId()
	{
		return _consumerPromotionTypeActivityAvailableTypeId;
	}
	
	/**
	 * For a new activity, a found available type triggers default dates unless they are already
	 * set. Unlike the definition path, it copies no planned values.
	 */
	public void setConsumerPromotionTypeActivityAvailableTypeId(Integer consumerPromotionTypeActivityAvailableTypeId) throws Exception
	{
		_consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeActivityAvailableTypeId;
		
		if (_consumerPromotionTypeActivityAvailableTypeId != null)
		{
			_consumerPromotionTypeAvailableActivityType = ConsumerPromotionTypeAvailableActivityType.find(_consumerPromotionTypeActivityAvailableTypeId.intValue());
			
			if (_consumerPromotionTypeAvailableActivityType != null && _consumerPromotionActivityId == null)
			{				
				if (!_defaultDatesSetted)
				{
					setupDates();
				}
			}
		}
	}
	
	/**
	 * Maps a null Long to a null Integer and narrows other values with intValue.
	 */
	public void setConsumerPromotionTypeActivityAvailableTypeId(Long consumerPromotionTypeActivityAvailableTypeId) throws Exception
    {
        if (consumerPromotionTypeActivityAvailableTypeId == null)
        {
            this.setConsumerPromotionTypeActivityAvailableTypeId((Integer) null);
        }
        else
        {
            this.setConsumerPromotionTypeActivityAvailableTypeId(consumerPromotionTypeActivityAvailableTypeId.intValue());
        }
    }
	
	/**
	 * Loads the available type lazily from its id and caches it; returns null when there is no id.
	 */
	public ConsumerPromotionTypeAvailableActivityType getConsumerPromotionTypeAvailableActivityType() throws Exception
	{
		if (_consumerPromotionTypeAvailableActivityType == null && _consumerPromotionTypeActivityAvailableTypeId != null)
		{
			_consumerPromotionTypeAvailableActivityType = ConsumerPromotionTypeAvailableActivityType.find(_consumerPromotionTypeActivityAvailableTypeId.intValue());
		}
		
		return _consumerPromotionTypeAvailableActivityType;
	}

	/**
	 * When no available type resolves from the id, falls back to a lookup by category, activity
	 * type and the given promotion type, and caches whatever that returns.
	 */
	public ConsumerPromotionTypeAvailableActivityType getConsumerPromotionTypeAvailableActivityType(Integer consumerPromotionTypeId) throws Exception
	{
		_consumerPromotionTypeAvailableActivityType = getConsumerPromotionTypeAvailableActivityType();
		
		if (_consumerPromotionTypeAvailableActivityType == null && consumerPromotionTypeId != null)
		{
			_consumerPromotionTypeAvailableActivityType = ConsumerPromotionTypeAvailableActivityType
					.find(_consumerPromotionActivityCategoryId, _consumerPromotionActivityTypeId, consumerPromotionTypeId);
		}
		
		return _consumerPromotionTypeAvailableActivityType;
	}
		
	public BigDecimal getCost()
	{
		return _cost;
	}
	
	public void setCost(BigDecimal cost) throws Exception
	{
		_cost = cost;
		this.onPropertyChange("Cost", _cost);
		this.modified();
	}
	
	/**
	 * For a single-day type with no end yet, derives the end as a copy of the start set to
	 * 23:59:59, stores it and returns it. Example: a start at 10:00 yields an end at 23:59:59 on
	 * the same day. This path needs a start date.
	 */
	public Date getDateEnd()
	{
		if (_dateEnd == null && isSingleDay())
		{
			_dateEnd = _dateStart.clone();
			_dateEnd.setHours(23);
			_dateEnd.setMinutes(59);
			_dateEnd.setSeconds(59);
		}
		
		return _dateEnd;
	}
	
	/**
	 * If setupDates has just computed a default end, this single call only clears the flag and
	 * ignores its argument, so the computed end is kept. Otherwise it stores, announces and marks
	 * modified as usual.
	 */
	public void setDateEnd(Date dateEnd) throws Exception
	{
		if (_isDefaultDateEndSeted)
		{
			_isDefaultDateEndSeted = false;
		}
		else
		{
			_dateEnd = dateEnd;
			
			this.onPropertyChange("DateEnd", _dateEnd);
			this.modified();
		}
	}
	
	public Date getDateStart()
	{
		return _dateStart;
	}
	
	/**
	 * While default dates are not yet set, setupDates may shift this start and compute an end from
	 * the definition or available type. The notice below therefore carries the possibly shifted
	 * start, not the argument.
	 */
	public void setDateStart(Date dateStart) throws Exception
	{
		_dateStart = dateStart;
		if (!_defaultDatesSetted)				
		{					
			setupDates();
		}
		
		this.onPropertyChange("DateStart", _dateStart);
		this.modified();
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public void setDescription(String description) throws Exception
	{
		_description = description;
		this.onPropertyChange("Description", _description);
		this.modified();
	}		
	
	/**
	 * Checks the attribute groups in a fixed order through their getters and returns the entry
	 * from the first group that contains the id, read from the matching map field. Returns null
	 * when no group contains it.
	 */
	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        IDynamicField value = null;
        if (this.getSimpleAttributes().containsKey(attributeId))
        {
            value = this._simpleAttributes.get(attributeId);
        }
        else if (this.getManyOfManyAttributes().containsKey(attributeId))
        {
            value = this._manyOfManyAttributes.get(attributeId);
        }
        else if (this.getOneOfManyAttributes().containsKey(attributeId))
        {
            value = this._oneOfManyAttributes.get(attributeId);
        }
        else if (this.getBinaryAttributes().containsKey(attributeId))
        {
            value = this._binaryAttributes.get(attributeId);
        }
        else if (this.getBinaryCollectionAttributes().containsKey(attributeId))
        {
            value = this._binaryCollectionAttributes.get(attributeId);
        }
        else if (this.getPhotoAttributes().containsKey(attributeId))
        {
            value = this._photoAttributes.get(attributeId);
        }
        else if (this.getPhotoCollectionAttributes().containsKey(attributeId))
        {
            value = this._photoCollectionAttributes.get(attributeId);
        }
        return value;
    }
	
	/**
	 * Unwraps the attribute's value and returns null when no attribute with this id exists.
	 */
	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        AttributeValue value = (AttributeValue) this.getDynamicField(attributeId);
        Object result = null;
        if(value != null)
        {
            result = value.getValue();
        }
        return result;
    }
	
	/**
	 * Periodic means the activity type names a period type; with no type loaded, the activity is
	 * never periodic.
	 */
	public boolean getIsPeriodic()
	{
		boolean result = false;
		
		if (_consumerPromotionActivityType != null)
		{
			if (_consumerPromotionActivityType.getPeriodTypeId() != null)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * On the first read with no name set, the type name is stored through setName, so this getter
	 * can raise a change notice and mark the element modified.
	 */
	public String getName() throws Exception
	{
		if (_name == null)
		{
			this.setName(this.getActivityTypeName());
		}
		return _name;		
	}

	public void setName(String name) throws Exception
	{
		_name = name;
		this.onPropertyChange("Name", _name);
		this.modified();
	}

	public Integer getPeriodId()
	{
		return _periodId;
	}

	/**
	 * Setting a period replaces both dates with the period's range, or clears both when it is
	 * null, before announcing the period itself.
	 */
	public void setPeriodId(Integer periodId) throws Exception
	{
		_periodId = periodId;
		
		preparePeriodDates(_periodId);
		
		this.onPropertyChange("PeriodId", _periodId);
		this.modified();
	}
	
	public Integer getPeriodTypeId()
	{
		// Null when no activity type is loaded.
		return (_consumerPromotionActivityType != null) ? (_consumerPromotionActivityType.getPeriodTypeId()) : (null);
	}		

	public BigDecimal getPlannedCost()
	{
		return _plannedCost;
	}

	public void setPlannedCost(BigDecimal plannedCost) throws Exception
	{
		_plannedCost = plannedCost;
		
		this.onPropertyChange("PlannedCost", _plannedCost);
		this.modified();
	}
	
	/**
	 * Returns a new ReadOnly behavior whose value is true when the parent promotion came from a
	 * definition or the type does not require quantity. A missing type counts as not requiring
	 * quantity. Example: a manual promotion with a type that requires quantity gives false, so the
	 * field is editable.
	 */
	public Behavior getPlannedQuantitiesBehavior()
	{		
		Behavior readOnlyBehavior = new Behavior();
		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
		
		boolean isPromotionFromDefinition = false;
		
        if (_consumerPromotion.getConsumerPromotionDefinitionId() != null)
        {
        	isPromotionFromDefinition = true;
        }
        else
        {
        	isPromotionFromDefinition = false;
        }
		
		boolean isQuantityNotRequired = false;
		
        if (_consumerPromotionActivityType != null)
        {
            isQuantityNotRequired = !_consumerPromotionActivityType.isRequiresQuantity();
        }
        else
        {
        	isQuantityNotRequired = true;
        }
        
		readOnlyBehavior.setValue(isPromotionFromDefinition || isQuantityNotRequired);
		
		return readOnlyBehavior;
	}
	
	public Integer getPlannedQuantity()
	{
		return _plannedQuantity;
	}
	
	public void setPlannedQuantity(Integer plannedQuantity) throws Exception
	{
		_plannedQuantity = plannedQuantity;
		
		this.onPropertyChange("PlannedQuantity", _plannedQuantity);
		this.modified();
	}
	
	/**
	 * Reuses one cached ReadOnly behavior. The field is read-only unless the activity type
	 * requires quantity, and it is also read-only when no type is loaded.
	 */
	public List<Behavior> getQuantitiesBehavior()
	{
		Behavior behavior;
		
		if (_quantitiesBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_quantitiesBehavior = new ArrayList<Behavior>();
			_quantitiesBehavior.add(behavior);
		}
		else
		{
			behavior = _quantitiesBehavior.get(0);
		}
		
		boolean isQuantityRequired = false;
		
		if (_consumerPromotionActivityType != null)
		{
			isQuantityRequired = _consumerPromotionActivityType.isRequiresQuantity();
		}
		
		behavior.setValue(!isQuantityRequired);
		
		return _quantitiesBehavior;
	}
	
	public Integer getQuantity()
	{
		return _quantity;
	}
	
	public void setQuantity(Integer quantity) throws Exception
	{
		_quantity = quantity;
		
		this.onPropertyChange("Quantity", _quantity);
		this.modified();
	}
	
	/**
	 * Both shift getters return null unless the dates are fixed. Otherwise they return the end and
	 * start of calculateActivityDates.
	 */
	public Date getShiftDateEnd()
	{
		Date result = null;
		
		if (isFixedDates())
		{
			result = calculateActivityDates()[1];
		}
		
		return result;
	}

	public Date getShiftDateStart()
	{
		Date result = null;
		
		if (isFixedDates())
		{
			result = calculateActivityDates()[0];
		}
		
		return result;
	}
	
	/**
	 * Returns a validation result per property name and defers unknown names to the base class.
	 */
	@Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{		
		PropertyValidation result = null;
		
		if (propertyName.equals("Quantity"))
		{
			boolean requiresQuantity = false;
			
			if (_consumerPromotionActivityType != null)
			{
				requiresQuantity = _consumerPromotionActivityType.isRequiresQuantity();
			}
			
			// Quantity is required, with a minimum of 1, only when the type requires it. Otherwise
			// the helper gets no requirement and no minimum.
			result = EntityValidationHelper
					.validateInteger(this, propertyName, _quantity, QuantityRequirementError, requiresQuantity, requiresQuantity ? 1 : null, QuantityMinValueError, null, null, null);				
		}
		else if (propertyName.equals("Name"))
		{			
			result = EntityValidationHelper.validateText(this, propertyName, _name, NameRequiredErrorMessage, true);
		}
		else if (propertyName.equals("PlannedQuantity"))
		{
			// Planned quantity is never required, but a value must be at least 1.
			result = EntityValidationHelper.validateInteger(this, propertyName, _plannedQuantity, PlannedQuantityRequirementError, false, 1, PlannedQuantityMinValueError, null, null, null);				
		}
		else if (propertyName.equals("PlannedCost"))
		{
			// A null planned cost is passed as zero with a null bound; a set value is passed with
			// zero as the bound, which pairs with the must-be-at-least-zero message.
			result = EntityValidationHelper
					.validateNumberValue(this, propertyName, _plannedCost == null ? BigDecimal.ZERO : _plannedCost,
						_plannedCost == null ? null : BigDecimal.ZERO, null, PlannedCostMinValueError, false);				
		}
		else if (propertyName.equals("Cost"))
		{
			result = EntityValidationHelper
					.validateNumberValue(this, propertyName, _cost == null ? BigDecimal.ZERO : _cost,
						_cost == null ? null : BigDecimal.ZERO, null, CostMinValueError, false);
		}
		else if (propertyName.equals("DateStart"))
		{
			// Single-day fixed activities are checked against the window from
			// calculateActivityDates, and other single-day activities pass their own start as both
			// ends. Multi-day activities check the start against the current end.
			if (isSingleDay())
			{
				if (isFixedDates())
				{
					Date[] dates = calculateActivityDates();
					
					Date start = dates[0];
					Date end = dates[1];
					
					result = EntityValidationHelper
							.validateDate(this, propertyName, _dateStart, DateReqErrorMessageStart2, true, start,
								MinimumValueErrorMessage, end, MaximumValueErrorMessage, RangeValueErrorMessage);
				}
				else
				{
					result = EntityValidationHelper
							.validateDate(
								this, propertyName, _dateStart, _dateStart, false, DateReqErrorMessageStart2,
								DateFormatErrorMessage, true);
				}
			}
			else
			{					
				result = EntityValidationHelper
						.validateDate(this, propertyName, _dateStart, _dateEnd, false, DateReqErrorMessageStart,
							DateFormatErrorMessage, true);
			}
		}
		else if (getIsPeriodic() && propertyName.equals("PeriodId"))
		{			
			result = EntityValidationHelper.validateInteger(this, propertyName, _periodId, null, true, null, null, null, null, null);
		}
		else
		{
			result = super.getValidateInfo(propertyName);
		}		
		
		return result;
	}
	
	/**
	 * True when the type requires quantity. Otherwise the attribute values are scanned and the
	 * loop stops at the first one marked required.
	 */
	public boolean hasAnyObligatoryField() throws Exception
	{
		boolean result = false;
		
		if (_consumerPromotionActivityType != null)
		{
			result = _consumerPromotionActivityType.isRequiresQuantity();
		}		
		
		if (!result)
		{
			Map<Integer, AttributeValue> attributes = this.getAllAttributes();
			
			Collection<AttributeValue> values = attributes.values();		
			
			Iterator<AttributeValue> iterator = values.iterator();		
			
			while (!result && iterator.hasNext())
			{
				AttributeValue value = iterator.next();
				
				result = value.isRequired();
			}
		}	
		
		return result;
	}	
	
	@Override
	public int hashCode()
	{
		// Mixes the base hash with each field using the usual multiplier of 31, with a null field
		// contributing 0.
		int result = super.hashCode();
        result = 31 * result + (_consumerPromotionActivityCategoryId != null ? _consumerPromotionActivityCategoryId.hashCode() : 0);
        result = 31 * result + (_consumerPromotionActivityDefinitionId != null ? _consumerPromotionActivityDefinitionId.hashCode() : 0);
        result = 31 * result + (_consumerPromotionActivityId != null ? _consumerPromotionActivityId.hashCode() : 0);
        result = 31 * result + (_consumerPromotionActivityTypeId != null ? _consumerPromotionActivityTypeId.hashCode() : 0);
        result = 31 * result + (_consumerPromotionId != null ? _consumerPromotionId.hashCode() : 0);
        result = 31 * result + (_consumerPromotionTypeActivityAvailableTypeId != null ? _consumerPromotionTypeActivityAvailableTypeId.hashCode() : 0);
        result = 31 * result + (_cost != null ? _cost.hashCode() : 0);
        result = 31 * result + (_dateEnd != null ? _dateEnd.hashCode() : 0);
        result = 31 * result + (_dateStart != null ? _dateStart.hashCode() : 0);
        result = 31 * result + (_description != null ? _description.hashCode() : 0);
        result = 31 * result + (_comment != null ? _comment.hashCode() : 0);
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_periodId != null ? _periodId.hashCode() : 0);
        result = 31 * result + (_plannedCost != null ? _plannedCost.hashCode() : 0);
        result = 31 * result + (_plannedQuantity != null ? _plannedQuantity.hashCode() : 0);
        result = 31 * result + (_quantity != null ? _quantity.hashCode() : 0);
        
		return result;
	}	
	
	@Override
	public void modifyField(int entityFieldId, Object value) throws Exception
	{
		// Ids not listed below are ignored without error.
		switch (entityFieldId)
		{
			case (DateStart):
			{
				this.setDateStart((Date) value);
				break;
			}
			case (DateEnd):
			{
				this.setDateEnd((Date) value);
				break;
			}
			case (Description):
			{
				this.setDescription((String) value);
				break;
			}
			case (Comment):
			{
				this.setComment((String) value);
				break;
			}
			case (PlannedQuantity):
			{
				this.setPlannedQuantity((Integer) value);
				break;
			}						
			case (Quantity):
			{
				// Quantity arrives as a BigDecimal and is truncated by intValue, so 2.9 becomes 2.
				// A null value becomes 0 rather than clearing the quantity.
				int properValue = 0;
				
				if (value != null)
				{
					properValue = ((BigDecimal) value).intValue();
				}
				
				this.setQuantity(properValue);
				
				break;
			}				
			case (PlannedCost):
			{
				this.setPlannedCost((BigDecimal) value);
				
				break;
			}
			case (Cost):
			{
				this.setCost((BigDecimal) value);
				
				break;
			}
		}
	}
	
	/**
	 * Marks the element deleted before persisting, so persist handles it as a deletion.
	 */
	public void remove() throws Exception
	{
		this.setState(EntityState.Deleted);
		
		this.persist();
	}
	
	/**
	 * Lets callers switch default date recalculation in setDateStart on or off.
	 */
	public void setDefaultDatesSetted(boolean defaultDatesSetted)
	{
		_defaultDatesSetted = defaultDatesSetted;
	}
	
	@Override
	protected RefreshElement getRefreshElement()
	{
		// Describes a change to this activity keyed by its id. As a side effect it queues a second
		// element with RefreshManager through appendSecondRefreshElement.
		RefreshElement element = new RefreshElement();

		element.setEntityId(EntityType.ConsumerPromotionActivity.getValue());
		element.setEntityKey(this._consumerPromotionActivityId);
		element.setEntityKeyMapping("ConsumerPromotionActivityId");
		
		Map<String, Integer> changes = new HashMap<String, Integer>();
		
		changes.put("ConsumerPromotionActivityId", this._consumerPromotionActivityId);
		
		element.setChanges(changes);
		
		this.appendSecondRefreshElement();

		return element;		
	}
	
	private void appendSecondRefreshElement()
	{
		// The second element targets the generic Entity type but keeps the same key and carries
		// the change type derived from the current entity state.
		RefreshElement element = new RefreshElement();
		Map<String, Integer> changes = new HashMap<String, Integer>();
		
		element.setEntityId(EntityType.Entity.getValue());
		element.setEntityKey(this._consumerPromotionActivityId);
		element.setEntityKeyMapping("ConsumerPromotionActivityId");
		
		changes.put("ConsumerPromotionActivityId", this._consumerPromotionActivityId);
		
		element.setChanges(changes);
		
		RefreshElement.ChangeType changeType = this.entityStateToChangeType();
		element.setChangeType(changeType);
		
		RefreshManager.getInstance().addRefreshElement(element);
	}
	
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
		// The activity repository doubles as the attribute repository, so both share one lazily
		// created instance.
		return this.getConsumerPromotionActivityRepository();
    }
	
	@Override
	public List<PropertyValidation> validate() throws Exception {
		// Collects the non-null results for quantity, planned quantity, cost, planned cost and
		// name, in that order. Date and period checks are reached only by calling getValidateInfo
		// directly.
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();
		PropertyValidation propertyValidation = getValidateInfo("Quantity");
		if (propertyValidation != null) {
			result.add(propertyValidation);
		}
		propertyValidation = getValidateInfo("PlannedQuantity");
		if (propertyValidation != null) {
			result.add(propertyValidation);
		}
		propertyValidation = getValidateInfo("Cost");
		if (propertyValidation != null) {
			result.add(propertyValidation);
		}
		propertyValidation = getValidateInfo("PlannedCost");
		if (propertyValidation != null) {
			result.add(propertyValidation);
		}	
		propertyValidation = getValidateInfo("Name");
		if (propertyValidation != null) {
			result.add(propertyValidation);
		}

		return result;
	}
	
	/**
	 * walidacja atrybutów
	 */
	public List<PropertyValidation> validateAttributes() throws Exception
	{
		// Validates every attribute value through the helper, which also receives this element.
		Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();
		
		return EntityValidationHelper.validateAttributesWithNames(allAttributes, this);
	}
	
	/**
	 * walidacja elementu ConsumerPromotionActivity wraz z atrybutami
	 */
	public List<PropertyValidation> validateWithAttributes() throws Exception
	{
		// Field results come first, then attribute results; a null list from either step is
		// skipped.
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();
		
		List<PropertyValidation> validationInfo = this.validate();
		if(validationInfo != null)
		{
			result.addAll(validationInfo);
		}
		
		List<PropertyValidation> validationInfoForAttributes = this.validateAttributes();
		if(validationInfoForAttributes != null)
		{
			result.addAll(validationInfoForAttributes);
		}
		
		return result;
	}
	
	/**
	 * Takes the base range from the definition when it has both dates, otherwise from the parent
	 * promotion. With a shift or duration, the start moves by the shift in days. The end is then
	 * either start plus duration minus one, or the base end moved by the same shift. Example:
	 * promotion 1st to 20th, shift 3, duration 5 gives the 4th to the 8th.
	 */
	private Date[] calculateActivityDates()
	{		
		Integer startDateShift = (_consumerPromotionActivityDefinition != null)
				? (_consumerPromotionActivityDefinition.getDefaultStartDateShift())
				: (null);
				
		Integer duration = (_consumerPromotionActivityDefinition != null)
				? (_consumerPromotionActivityDefinition.getDefaultDuration())
				: (null);				
		
		Date startDate = null;
		Date endDate = null;
		
		if (_consumerPromotionActivityDefinition != null)    
		{
			startDate = _consumerPromotionActivityDefinition.getDateStart();
			endDate = _consumerPromotionActivityDefinition.getDateEnd();
		}
		
		if (startDate == null || endDate == null)    
		{
			startDate = _consumerPromotion.getDateStart();
			endDate = _consumerPromotion.getDateEnd();
		}
		
		if (startDateShift != null || duration != null)
		{
			// The calendar uses the default time zone and locale, so day arithmetic follows local
			// calendar days.
			GregorianCalendar date = new GregorianCalendar();
			
			long startTimeInMillis = startDate.getTime();
			
			date.setTimeInMillis(startTimeInMillis);
			
			if (startDateShift != null)
			{
				date.add(Calendar.DATE, startDateShift);
			}
			
			startDate = new Date(date.getTime());
			// Seconds are zeroed on both computed dates; the base dates pass through untouched
			// when there is no shift or duration.
			startDate.setSeconds(0);
			
			if (duration != null)
			{
				// Minus one because the start day counts as the first day; a duration of 1 ends on
				// the start day.
				date.add(Calendar.DATE, duration - 1);
			}
			else
			{
				long endTimeInMillis = endDate.getTime();
				
				date.setTimeInMillis(endTimeInMillis);
				
				// Reaching this branch means duration is null, and the outer check then guarantees
				// that startDateShift is not null.
				date.add(Calendar.DATE, startDateShift);
			}
			
			endDate = new Date(date.getTime());
			endDate.setSeconds(0);			
		}
		
		Date[] dates = {startDate, endDate};
		
		return dates;
	}
	
	/**
	 * Returns a hidden (Visible false) behavior when the parent promotion's definition has
	 * initialization method 4, and an empty list otherwise.
	 */
	private List<Behavior> getCentralContractsDetailedHiddenBehavior()
	{
		List<Behavior> list = new ArrayList<Behavior>();
		
		ConsumerPromotionDefinition consumerPromotionDefinition = null;
		
		if (_consumerPromotion != null)
		{
			consumerPromotionDefinition = _consumerPromotion.getConsumerPromotionDefinition();
		}
		
		if (consumerPromotionDefinition != null)
		{
			Integer consumerPromotionTypeInitializationMethod = consumerPromotionDefinition.getConsumerPromotionTypeInitializationMethod();
			
			if (consumerPromotionTypeInitializationMethod != null && consumerPromotionTypeInitializationMethod.intValue() == 4)
			{
				list.add(new Behavior(BehaviorType.Visible, false));
			}
		}
		
		return list;
	}
	
	/**
	 * Returns a ReadOnly true behavior when the parent promotion is central-contract detailed, and
	 * an empty list otherwise or with no parent.
	 */
	private List<Behavior> getCentralContractsDetailedReadOnlyBehavior()
	{
		List<Behavior> result = new ArrayList<Behavior>();
		
		if (_consumerPromotion != null)
		{
			if (_consumerPromotion.getIsCentralContractDetailed())
			{
				result.add(new Behavior(BehaviorType.ReadOnly, true));
			}
		}
		
		return result;
	}
	
	/**
	 * Dates are read-only when they are fixed for a multi-day, non-periodic activity, or when the
	 * promotion holds a budget lock. Example: a single-day type with fixed dates stays editable
	 * unless the budget is locked.
	 */
	private List<Behavior> getDatesBehavior()
	{
		Behavior behavior;
		
		if (_datesBehavior == null )
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_datesBehavior = new ArrayList<Behavior>();
			_datesBehavior.add(behavior);					
		}
		else
		{
			behavior = _datesBehavior.get(0);
		}			
		
		boolean isFixedDates = !isSingleDay() && !getIsPeriodic() && isFixedDates();
		
		boolean isBudgetlocked = (_consumerPromotion != null) ? (_consumerPromotion.existsLockBudget()) : (false);
		
		behavior.setValue(isFixedDates || isBudgetlocked);				
		
		return _datesBehavior;
	}
	
	/**
	 * Planned cost is read-only whenever the parent promotion came from a definition.
	 */
	private List<Behavior> getFromDefinitionBehaviors()
	{
		Behavior behavior;
		
		if (_isFromDefinitionBehavior == null )
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_isFromDefinitionBehavior = new ArrayList<Behavior>();
			_isFromDefinitionBehavior.add(behavior);					
		}
		else
		{
			behavior = _isFromDefinitionBehavior.get(0);
		}		
		
		boolean isFromDefinition = false;
		
		if (_consumerPromotion.getConsumerPromotionDefinitionId() != null)
		{
			isFromDefinition = true;
		}
		
		behavior.setValue(isFromDefinition);
		
		return _isFromDefinitionBehavior;		
	}
	
	/**
	 * Planned quantity is never marked required.
	 */
	private Behavior getIsPlannedQuantityRequiredBehavior()
	{
		return new Behavior(BehaviorType.Required, false);
	}
	
	private List<Behavior> getIsQuantityRequiredBehaviors()
	{
		Behavior behavior;
		
		if (_isQuantityRequiredBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Required);
			_isQuantityRequiredBehavior = new ArrayList<Behavior>();
			_isQuantityRequiredBehavior.add(behavior);
		}
		else
		{
			behavior = _isQuantityRequiredBehavior.get(0);
		}
		
		boolean isQuantityRequired = false;
		
		// No type, or a type without the quantity requirement, leaves Required false.
		if (_consumerPromotionActivityType != null
				&& _consumerPromotionActivityType.isRequiresQuantity())
		{
			isQuantityRequired = true;
		}
		
		behavior.setValue(isQuantityRequired);
		
		return _isQuantityRequiredBehavior;
	}
	
	/**
	 * A definition takes precedence: when one is present, its flag decides even if the available
	 * type says otherwise.
	 */
	private boolean isFixedDates()
	{
		boolean result = false;
		
		if (_consumerPromotionActivityDefinition != null)
		{
			result = _consumerPromotionActivityDefinition.isFixedDate();
		}
		else if (_consumerPromotionTypeAvailableActivityType != null)
		{
			result = _consumerPromotionTypeAvailableActivityType.isFixedDate();
		}
		
		return result;
	}
	
	private boolean isSingleDay()
	{
		return _consumerPromotionActivityType != null ? (_consumerPromotionActivityType.getIsSingleDay()) : false ;
	}	
	
	/**
	 * Period dates go through the public setters. If setDateStart then computes a default end, the
	 * following setDateEnd call is absorbed by the _isDefaultDateEndSeted flag and the period's
	 * end is not applied.
	 */
	private void preparePeriodDates(Integer periodId) throws Exception
	{		
		if (periodId != null)
		{
			if (_timePeriodRepository == null)
			{
				_timePeriodRepository = new TimePeriodRepository(null);
			}
			
			Date[] dates = _timePeriodRepository.getPeriodDates(periodId);
			
			this.setDateStart(dates[0]);
			this.setDateEnd(dates[1]);
		}
		else
		{
			this.setDateStart(null);
			this.setDateEnd(null);
		}
	}
	
	/**
	 * Applies only when a definition or available type exists and a start is set, with definition
	 * values taking precedence. Once it applies, _defaultDatesSetted stays true, so later start
	 * changes are not shifted again. Only the end is announced here; setDateStart announces the
	 * start after calling this.
	 */
	private void setupDates() throws Exception
	{	
		_defaultDatesSetted = (_consumerPromotionActivityDefinition != null
				|| _consumerPromotionTypeAvailableActivityType != null)
				&& _dateStart != null;				
		
		if (_defaultDatesSetted)
		{
			Integer defaultStartDateShift;
			
			if (_consumerPromotionActivityDefinition != null)
			{
				defaultStartDateShift = _consumerPromotionActivityDefinition.getDefaultStartDateShift();
			}
			else
			{
				defaultStartDateShift = _consumerPromotionTypeAvailableActivityType.getDefaultStartDateShift();
			}
			
			Integer defaultDuration;
			
			if (_consumerPromotionActivityDefinition != null)
			{
				defaultDuration = _consumerPromotionActivityDefinition.getDefaultDuration();
			}
			else
			{
				defaultDuration = _consumerPromotionTypeAvailableActivityType.getDefaultDuration();
			}
			
			if (defaultStartDateShift != null)
			{
				_dateStart = DateCalculator.dateAddDays(_dateStart, defaultStartDateShift);
			}
			
			if (defaultDuration != null)
			{
				// The end is offset by duration minus one from the already shifted start, matching
				// the arithmetic in calculateActivityDates.
				_dateEnd = DateCalculator.dateAddDays(_dateStart, defaultDuration - 1);
				_isDefaultDateEndSeted = true;
				
				this.onPropertyChange("DateEnd", _dateEnd);
			}
		}
	}
	
	/**
	 * Copies definition defaults only into fields that are still null. The planned cost also seeds
	 * the actual cost, and the planned quantity also seeds the quantity, each through setters that
	 * notify and mark the element modified.
	 */
	private void setupNewActivityByDefinition() throws Exception
	{		
		if (_plannedCost == null)
		{
			BigDecimal plannedCost = _consumerPromotionActivityDefinition.getPlannedCost();
			
			this.setPlannedCost(plannedCost);
			this.setCost(plannedCost);
		}
		
		if (_plannedQuantity == null)
		{
			Integer plannedQuantity = _consumerPromotionActivityDefinition.getPlannedQuantity();
			
			this.setPlannedQuantity(plannedQuantity);
			this.setQuantity(plannedQuantity);
		}
		
		if (_description == null)
		{
			String description = _consumerPromotionActivityDefinition.getDescription();
			this.setDescription(description);
		}
	}	
}
