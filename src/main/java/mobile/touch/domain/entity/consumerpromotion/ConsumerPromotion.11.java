package mobile.touch.domain.entity.consumerpromotion;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusWorkflowDefinition;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.CommandMultiplicationProvider;

//Promocja konsumencka / promotion
public class ConsumerPromotion extends BudgetAttributeSupport	
	implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
    private List<ConsumerPromotionRole> _consumerPromotionRoles;
	
	private Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> _singleConsumerPromotionRoles;
	private Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> _multipleConsumerPromotionRoles;

	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	private SparseArray<SparseArray<ConsumerPromotionObject>> _consumerPromotionObjects;

	private boolean _isLocal;
	private Integer _datesControlParameterValue;
	
	private int _consumerPromotionId;
	
	private Integer _consumerPromotionDefinitionId;
	private Integer _consumerPromotionTypeId;
	
	private Date _dateStart;
	private Date _dateEnd;
	
	private Integer _statusId;
	private String _statusName;
	
	private Integer _statusWorkflowDefinitionId;
	private StatusWorkflowDefinition _statusWorkflowDefinition;
	
	private Date _statusChangeDate;

    private Integer _selectedBudgetUseDefinitionId;
    
	private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();	
	private List<Budget> _activityBudgets;
    private SparseArray<List<Budget>> _activitiesBudgets = new SparseArray<List<Budget>>();
    private Map<BudgetType, Map<Integer, List<Integer>>> _objectCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
    private List<BudgetType> _originalBudgetTypes;
    private List<Budget> _budgets;
    private List<Budget> _originalBudgets = new ArrayList<Budget>();
    
	private boolean isObjectDimensionMatched(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId, int objectEntityId, int objectEntityElementId)
	{
		boolean result;
		
		switch (budgetDimensionElementType)
		{
			case Default:
				result = true;
				break;
			case Product:
				// A Product dimension matches only product objects with the same id; a null
				// element id never matches.
				result = entityElementId != null && objectEntityId == EntityType.Product.getValue() && objectEntityElementId == entityElementId.intValue();
				break;
			case ProductCategory:
				// both products and attribute entries are checked here
				if (entityElementId != null)
				{
					if (objectEntityId == EntityType.Product.getValue())
					{
                        // For products the match goes through the categorisation for this budget
                        // type: category id maps to the product ids in it. A budget type or
                        // category with no entry never matches.
                        Map<Integer, List<Integer>> productInCategorisationIds = _objectCategorisationByBudgetType.get(budgetType);
                        if (productInCategorisationIds != null)
                        {
                           List<Integer> objectEntityElementIds = productInCategorisationIds.get(entityElementId);
                           result = objectEntityElementIds != null && objectEntityElementIds.contains(objectEntityElementId);
                        }
                        else
                            result = false;
                    }
					else if (objectEntityId == EntityType.AttributeEntry.getValue())
					{
                        // Attribute entries are matched directly against the category element id.
                        result = objectEntityElementId == entityElementId.intValue();
                    }
                    else
                    {
                        result = false;
                    }
				}
				else 
					result = false;
				break;
			// Unknown dimension types never match; only Default matches every object.
			default:
				result = false;
		}

		return result;
	}

	private boolean isStatusHasMarkerExecuted(Integer statusId)
	{
		boolean isHasMarkerExecuted = false;
		
		if (statusId != null)
		{
			// Any failure while reading markers is logged and treated as not executed, so callers
			// always get an answer.
			try
			{
				List<StatusMarkerDefinition> statusMarkers;
			
				statusMarkers = getStatusMarker(statusId);
				
				isHasMarkerExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
			}
			catch (Exception e)
			{
				ExceptionHandler.logException(e, "Błąd podczas wczytywania informacji o tym, czy promocja jest w statusie Wykonany");
			}
		}
		
		return isHasMarkerExecuted;
	}

    private void loadActivityBudget(ConsumerPromotionActivity consumerPromotionActivity) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();
        
        Integer consumerPromotionActivityId;
        List<Budget> activityBudgets;
        
        consumerPromotionActivityId = consumerPromotionActivity.getConsumerPromotionActivityId();
        activityBudgets = budgetRepository.loadBudgets(consumerPromotionActivity, null, null, true);

        if (!activityBudgets.isEmpty())
        {
            this._activitiesBudgets.append(consumerPromotionActivityId, activityBudgets);
            
            if (this._activityBudgets == null)
            {
                // The first activity's list is copied so that later additions do not change the
                // list stored in _activitiesBudgets. Later budgets are added only if not already
                // present by equals, but categorisation is added for every one.
                this._activityBudgets = new ArrayList<Budget>(activityBudgets);
                for (Budget item : activityBudgets)
                    this.addActivityCategorisation(consumerPromotionActivityId, item);
            }
            else
            {
                for (Budget item : activityBudgets)
                {
                    this.addActivityCategorisation(consumerPromotionActivityId, item);
                    if (!this._activityBudgets.contains(item))
                        this._activityBudgets.add(item);
                }
            }
        }
    }
    
    private void loadBudgetTypeDataRelation() throws Exception
    {
        if (this._budgets != null)
        {
            // clear() empties the list object itself, so any other holder of the same list also
            // sees it empty.
            this._budgets.clear();
            this._budgets = null;
        }

        this.collectAttributesFromBudgets();

        if (this._didLoadedAttributes)
        {
            this.initializeBudgetAttributeValueListener();
        }
    }

    private void loadBudgets() throws Exception
    {
        // Budget state is only loaded when both conditions hold. The selected use definition is
        // reset after all loads have run.
        if (canBeLoadBudget() && usesBudgets())
        {
            this.initializeCreateDate();
            this.loadBudgetTypeData();
            this.loadBudgetData();
            this.loadActivitiesBudget();
            this.loadBudgetsForObjects();
            this.setSelectedBudgetUseDefinitionId(null);
        }
    }
    
	private void loadConsumerPromotionRoles() throws Exception
	{
	    // Because && binds tighter than ||, roles are reloaded when both role maps are still null,
	    // or when the role list itself is null; otherwise the cached roles are kept.
	    if (this._singleConsumerPromotionRoles == null && this._multipleConsumerPromotionRoles == null ||
	    		this._consumerPromotionRoles == null)
	    {
	    	this._consumerPromotionRoles = 
	    		loadConsumerPromotionRoles(
	    			EntityType.ConsumerPromotion.getValue(), 
	    			this._consumerPromotionId, 
	    			ConsumerPromotionDocumentLinkType.ConsumerPromotionRealization);    		
	    }
	}
	
	private List<ConsumerPromotionRole> loadConsumerPromotionRoles
	(
		Integer entityId,
		Integer entityElementId,
		ConsumerPromotionDocumentLinkType targetLinkType
	)
		throws Exception
	{
	    // Both role maps are replaced on every call, so roles of definitions no longer present do
	    // not survive a reload.
	    this._singleConsumerPromotionRoles = new HashMap<ConsumerPromotionRoleDefinition, ConsumerPromotionRole>();
	    this._multipleConsumerPromotionRoles = new HashMap<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>>();

		List<ConsumerPromotionRole> result = new ArrayList<ConsumerPromotionRole>();
		
		ConsumerPromotionType consumerPromotionType = this.getConsumerPromotionType();
		
		List<ConsumerPromotionRoleDefinition> consumerPromotionRoleDefinitions = 
			consumerPromotionType.getConsumerPromotionRoleDefinitions();
		Iterator<ConsumerPromotionRoleDefinition> consumerPromotionRoleDefinitionIterator = 
			consumerPromotionRoleDefinitions.iterator();
		ConsumerPromotionRoleRepository repository = new ConsumerPromotionRoleRepository(null);
		
		while (consumerPromotionRoleDefinitionIterator.hasNext())
		{
			ConsumerPromotionRole fakeRole;
			ConsumerPromotionRole role;
			
			List<ConsumerPromotionRole> consumerPromotionRoles;

			ConsumerPromotionDocumentLinkType consumerPromotionDocumentLinkType;
			ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition;
			ConsumerPromotionRoleMultiplicity consumerPromotionRoleMultiplicity;
			
			Integer consumerPromotionRoleDefinitionId;
			
			consumerPromotionRoleDefinition = consumerPromotionRoleDefinitionIterator.next();
			
			consumerPromotionDocumentLinkType = consumerPromotionRoleDefinition.getConsumerPromotionDocumentLinkType();			
			
			if (consumerPromotionDocumentLinkType.equals(targetLinkType))
			{
                consumerPromotionRoleDefinitionId = 
                    consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId();
                
                consumerPromotionRoleMultiplicity = 
                    consumerPromotionRoleDefinition.getConsumerPromotionRoleMultiplicity();
                
                consumerPromotionRoles = repository.getConsumerPromotionRoles
                    (entityId, entityElementId, consumerPromotionRoleDefinitionId);

                // A Single definition with no stored role gets a placeholder role, so each Single
                // definition present in the map always has a non-null role after this step.
                if (consumerPromotionRoles.isEmpty() && consumerPromotionRoleMultiplicity.equals (ConsumerPromotionRoleMultiplicity.Single))
                {
                    fakeRole = new ConsumerPromotionRole();    

                    // The placeholder always uses the ConsumerPromotion entity type, whatever
                    // entityId was passed in; only the element id is taken from the argument.
                    fakeRole.setEntityId(EntityType.ConsumerPromotion.getValue());
                    fakeRole.setEntityElementId(entityElementId);
                    fakeRole.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
                    
                    // This adds to the list the repository returned, so that list must be mutable.
                    consumerPromotionRoles.add(fakeRole);
                }
                
                if (!consumerPromotionRoles.isEmpty())
                {
                    for (ConsumerPromotionRole r : consumerPromotionRoles)
                    {
                        r.setOwnerEntity(this);
                        r.setConsumerPromotion(this);
                    }
                }
                
                switch (consumerPromotionRoleMultiplicity)
                {
                    case Single:
                        role = consumerPromotionRoles.isEmpty() ? null : consumerPromotionRoles.get(0);
                        
                        this._singleConsumerPromotionRoles.put (consumerPromotionRoleDefinition, role);
                        break;
                        
                    case Multiple:                  
                        this._multipleConsumerPromotionRoles.put (consumerPromotionRoleDefinition, consumerPromotionRoles);
                        break;

                    default:
                        break;
                }
                
                // The result holds only roles whose definition matches targetLinkType, in the
                // order the type lists its definitions.
                result.addAll (consumerPromotionRoles);
            }
		}

		return result;
	}
	
	private void loadDetailsFromDefinition() throws Exception
	{
		String name;
		String description;

		Date startDate;
		Date endDate;

		BigDecimal plannedCost;

		if (!this.isLocalPromotion())
		{
			if (this._consumerPromotionDefinition != null)
			{
				// Definition details are copied only onto a new, non-local promotion with a
				// definition. Planned cost is copied only when canCopyPlannedCost allows it.
				if (this.isNew())
				{
					name = this._consumerPromotionDefinition.getName();
					description = this._consumerPromotionDefinition.getDescription();
					
					startDate = this._consumerPromotionDefinition.getStartDate();
					endDate = this._consumerPromotionDefinition.getEndDate();
					
					this.setName(name);
					this.setDescription(description);
					
					if (this.canCopyPlannedCost())
					{
						plannedCost = this._consumerPromotionDefinition.getPlannedCost();
						
						this.setPlanedCost(plannedCost);
					}
					
					this.setDateStart(startDate);
					this.setDateEnd(endDate);				
				}
			}
		}
	}

	private void loadOriginalBudget() throws Exception
	{
	    // The original budgets are taken once and then kept; an empty result is fetched again on
	    // the next call.
	    if (this._originalBudgets.isEmpty())
	        this._originalBudgets = this.getBudgetsList();
	}
	
	private void loadSelectedBudget(Integer selectedBudgetId) throws Exception
	{
	    if (selectedBudgetId != null)
	    {
	        if (this._budgetTypes != null && !this._budgetTypes.isEmpty())
	        {
	            BudgetRepository rep;
	            BudgetType budgetType;
	            Budget budget;

	            rep = this.getBudgetRepository();
	            // Only the first budget type is used. The list is emptied before loading, so if no
	            // budget is found _budgets ends up empty rather than null.
	            budgetType = this._budgetTypes.get(0);

	            if (this._budgets != null)
	                this._budgets.clear();
	            else
	                this._budgets = new ArrayList<Budget>();
	            
	            budget = rep.loadBudget(this, selectedBudgetId, budgetType);

	            if (budget != null)
	                this._budgets.add(budget);
	        }
	    }
	}
	
	private void loadStatusMarkerMap() throws Exception
	{
		Integer statusWorkflowDefinitionId = null;
		
		// The workflow comes from the definition when there is one, else from the type. putAll
		// adds to entries already in the map and never removes them.
		if (this._consumerPromotionDefinition != null)
		{
			statusWorkflowDefinitionId = this._consumerPromotionDefinition.getStatusWorkflowDefinitionId();
		}
		else if (this._consumerPromotionTypeId != null)
		{
			ConsumerPromotionTypeRepository typeRepository = new ConsumerPromotionTypeRepository();
			
			statusWorkflowDefinitionId = typeRepository.getStatusWorkflowDefinition(this._consumerPromotionTypeId);
		}
		
		if (statusWorkflowDefinitionId != null)
		{
			StatusMarkerRepository repository = new StatusMarkerRepository();
			
			Map<Integer, List<StatusMarkerDefinition>> map = repository.load(statusWorkflowDefinitionId);
			
			this._statusMarkerMap.putAll(map);
		}
	}
	
	private void loadStatusName() throws Exception
	{
		if (this._statusId == null)
		{
			this._statusName = null;
		}
		else
		{
			this._statusName = getStatusRepository().getStatusName(this._statusId);
		}
	}
	
	private void persistBody() throws Exception
	{
		// Date-dependent actions run before saving. Flags are cleared only after a successful
		// save, so a failing persist leaves them set.
		this.doActionAfterDateChanged();

		super.persist();

		this.clearFlags();
	}
	
	private void reloadActivities() throws Exception
	{
	    if (this._consumerPromotionActivities != null)
	        this._consumerPromotionActivities.clear();
	    
	    this.loadActivities();
	}
	
	private void reloadObjects() throws Exception
	{
	    if (this._consumerPromotionObjects != null)
	        this._consumerPromotionObjects.clear();
	    
	    this.loadObjects();
	}

    private void reloadSelectedBudget(Integer selectedBudgetUseDefinitionId, Integer selectedBudgetId) throws Exception
    {
        BudgetType budgetType;

        if (selectedBudgetUseDefinitionId != null && this._originalBudgetTypes != null && !this._originalBudgetTypes.isEmpty())
        {
            budgetType = BudgetManager.getBudgetType(selectedBudgetUseDefinitionId, this._originalBudgetTypes);

            // The budget types are narrowed to the one matching the selected use definition. If
            // none matches, the list is left empty. This needs _budgetTypes to be non-null.
            this._budgetTypes.clear();
            
            if (budgetType != null)
            {
                this._budgetTypes.add(budgetType);
            }
            this.loadBudgetTypeDataRelation();

            if (selectedBudgetId == null)
            {
                // The second flag is true only for a new promotion whose user must select a
                // budget.
                this.loadBudgetData(true, (this.isNew()) && (this.userMustSelectBudget()));
                this.loadBudgetsForObjects();
                this.reloadSelectedBudgetId();
            }
            else
                this.loadSelectedBudget(selectedBudgetId); 
        }
    }
    
    private void reloadSelectedBudgetId() throws Exception
    {
        if (this._selectedBudgetUseDefinitionId != null)
        {
            // The selected budget id follows the first loaded budget, and only while a use
            // definition is selected; otherwise it is null.
            if (this._budgets == null || this._budgets.isEmpty())
                this.setSelectedBudgetId(null);
            else
            {
                Budget budget = this._budgets.get(0);
                this.setSelectedBudgetId(budget.getBudgetId());
            }
        }
        else
            this.setSelectedBudgetId(null);
    }
	
	private void reloadStatusId() throws Exception
	{
		ConsumerPromotionRepository consumerPromotionRepository = this.getConsumerPromotionRepository();
		Integer statusId = consumerPromotionRepository.getStatusId(this._consumerPromotionId);
		// A null or zero status read back from storage is ignored, and the current status is kept.
		if (statusId != null && statusId != 0)
			this.setStatusId(statusId);
	}
	
	private void setupPromotionDefinition() throws Exception
    {
    	if (this._consumerPromotionDefinitionId != null)
    	{
    		this._consumerPromotionDefinition = 
    			ConsumerPromotionDefinition.find(
    				this._consumerPromotionDefinitionId.intValue(),
    				this._dateStart,
    				this._dateEnd);
    	}
    	else
    	{
    	    this._consumerPromotionDefinition = null;
    	}
        // The promotion counts as local whenever no definition is found, even if a definition id
        // was set.
        this._isLocal = this._consumerPromotionDefinition == null;
        
        // The type is taken from the definition only for a promotion not yet saved (id 0), so a
        // stored promotion keeps its own type.
        if (this._consumerPromotionId == 0 && this._consumerPromotionDefinition != null)
        	this._consumerPromotionTypeId = this._consumerPromotionDefinition.getConsumerPromotionTypeId();
        
        ConsumerPromotionTypeObjectCategoryRepository cptocr = getConsumerPromotionTypeObjectCategoryRepository();
        List<Integer> restrictionAttributeIds = cptocr.getRestrictionAttributeIds(this._consumerPromotionDefinitionId);
        
        this.setRestrictionAttributeId(restrictionAttributeIds);
        
        this.onPropertyChange("ConsumerPromotionDefinition", this._consumerPromotionDefinition);

        IAppParameterValue datesControlParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
        		Integer.valueOf(49), this._consumerPromotionTypeId);
        
        String paramValue = datesControlParameterValue.getValue();
        // A null parameter value stays null. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        this._datesControlParameterValue = (paramValue == null ? null : Integer.valueOf(paramValue));
    }
	
	private void setupStatusWorkflowDefinition() throws Exception
	{
	    // A non-local promotion takes its workflow from the definition; a local one takes it from
	    // its type, if a type is set.
	    if (!this.isLocalPromotion())
	        this._statusWorkflowDefinitionId = 
            (this._consumerPromotionDefinition != null ?
                this._consumerPromotionDefinition.getStatusWorkflowDefinitionId() :
                    null);
	    else if (this._consumerPromotionTypeId != null)
	    {
	        this._statusWorkflowDefinitionId = this.getConsumerPromotionTypeRepository()
                .getStatusWorkflowDefinition(this._consumerPromotionTypeId);
	    }
	    else
	        this._statusWorkflowDefinitionId = null;
	    
        if (this._statusWorkflowDefinitionId != null)
            this._statusWorkflowDefinition = new StatusWorkflowDefinition(this._statusWorkflowDefinitionId);
        this.onPropertyChange("StatusWorkflowDefinitionId", this._statusWorkflowDefinitionId);
        this.onPropertyChange("StatusWorkflowDefinition", this._statusWorkflowDefinition);
        
        this.modified();
	}

	private void updateChangeDate()
	{
		// The change date is set to the current time.
		this._statusChangeDate = new Date();
	}

	// rethrows any throwable without declaring it as checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		// This never returns. The RuntimeException return type only lets callers write throw
		// rethrow$(e).
		throw (T) thrown;
	}

	private void super$afterCreation() throws Exception
	{
		super.afterCreation();
	}

	private void super$afterLoad() throws Exception
	{
		super.afterLoad();
	}
}
