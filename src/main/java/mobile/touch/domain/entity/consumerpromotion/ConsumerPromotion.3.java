package mobile.touch.domain.entity.consumerpromotion;

import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class ConsumerPromotion extends BudgetAttributeSupport implements
				IActivityExecution,IBudgetFactSupport,DerivedDocumentSupport,CommandMultiplicationProvider
{
	//region Fields
	
	private int _consumerPromotionId;
	private Integer _clientPartyRoleId;
	private Integer _creatorPartyRoleId;
	private Integer _consumerPromotionDefinitionId;
	private Integer _consumerPromotionTypeId;
	private Date _dateStart;
	private Date _dateEnd;
	private Date _initialDateStart;
	private Date _initialDateEnd;
	private Integer _statusId;	
	private String _name;
	private String _description;
	private String _comments;
	private BigDecimal _planedCost;
	private BigDecimal _cost;
	private List<Budget> _budgets;	
	private Date _createDate;
	private Integer _communicationId;
	private Date _systemCreateDate;
	private Integer _initialStatusId;
	private Integer _selectedBudgetUseDefinitionId;
	private Integer _selectedBudgetId;
	private List<Budget> _lastSelectedBudgets;
	private BigDecimal _settledCost;
	private Integer _templateConsumerPromotionId;
	private Integer _parentCommunicationId;
	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	private boolean _entityCreated;
	private boolean _isLocal;
	/*
	това е мап с hashmap'ове с хеш ключ, id-то на consumerpromotionObjectCategoryid
	и стойностите от него - hash map с продуктови категории и списъци с ид-та
	*/
	private Map<Integer, Map<Integer, List<Integer>>> _restrictionProductIdList = new HashMap<Integer, Map<Integer, List<Integer>>>();	
	
		
	/// <summary>
    /// Creates new instance of <see cref="ConsumerPromotion"/> class.
    /// </summary>
    public ConsumerPromotion()
    {
        super(EntityType.ConsumerPromotion.getEntity(), null);
        
		this.initializeNew();
		
		// The flag is set only after initializeNew, so it stays false while initialization runs.
		this._entityCreated = true; // Indicator that entity has been created.		
    }

	/// <summary>
    /// Creates new instance of <see cref="ConsumerPromotion"/> class.
    /// </summary>
    /// <param name="id">Consumer promotion id.</param>
    /// <param name="clientPartyRoleId">Client party role id.</param>
    /// <param name="creatorPartyRoleId">Creator party role id.</param>
    /// <param name="consumerPromotionDefinitionId">Consumer promotion definition id.</param>
    /// <param name="consumerPromotionTypeId">Consumer promotion type id.</param>
    /// <param name="dateStart">Promotion start date.</param>
    /// <param name="dateEnd">Promotion end date.</param>
    /// <param name="statusId">Promotion status id.</param>
    /// <param name="name">Promotion name.</param>
    /// <param name="description">Promotion description.</param>
    /// <param name="comments">Promotion comments.</param>
    /// <param name="planedCost">Promotion planed cost.</param>
    /// <param name="cost">Promotion cost.</param>
    /// <param name="createDate">Create date.</param>
    /// <param name="communicationId">Activity id.</param>
    /// <param name="systemCreateDate">System create date.</param>
    /// <param name="selectedBudgetUseDefinitionId">Selected budget use definition id.</param>
    /// <param name="selectedBudgetId">Selected budget id.</param>
    /// <param name="settledCost">Promotion settled cost.</param>
    /// <param name="parentCommunicationId">Parent communication identifier.</param>
    public ConsumerPromotion(Integer id, Integer clientPartyRoleId, 
				Integer creatorPartyRoleId, Integer consumerPromotionDefinitionId, Integer consumerPromotionTypeId, 
				Date dateStart, Date dateEnd, Integer statusId, String name, String description, String comments, 
				BigDecimal planedCost, BigDecimal cost, Date createDate, Integer communicationId, Date systemCreateDate, 
				Integer selectedBudgetUseDefinitionId, Integer selectedBudgetId, BigDecimal settledCost, 
				Integer parentCommunicationId) throws Exception      
    {
        super(EntityType.ConsumerPromotion.getEntity(), null);
        
        this._isLocal = false;
        
        // The Integer id is unboxed into an int field, so a null id throws NullPointerException.
        this._consumerPromotionId = id;
        this._clientPartyRoleId = clientPartyRoleId;
        this._creatorPartyRoleId = creatorPartyRoleId;
        this._consumerPromotionDefinitionId = consumerPromotionDefinitionId;
        this._consumerPromotionTypeId = consumerPromotionTypeId;
        this._dateStart = dateStart;
        this._dateEnd = dateEnd;
        // Both dateStart and dateEnd must be non-null here, since clone is called on them. The
        // initial dates and the initial status are captured before any setter or afterCreation
        // runs.
        this._initialDateStart = dateStart.clone();
        this._initialDateEnd = dateEnd.clone();
        this._statusId = statusId;        
        this._name = name;
        this._description = description;
        this._comments = comments;
        this._planedCost = planedCost;
        this._cost = cost;        
        this._createDate = createDate;
        this._communicationId = communicationId;
        this._systemCreateDate = systemCreateDate;
        this._initialStatusId = statusId;        
 
        this.setupPromotionDefinition();
        this.loadStatusName();
 
        // A selected budget is used only when an id is supplied and the promotion requires a user
        // choice. Otherwise budgets are loaded generally, and _selectedBudgetUseDefinitionId,
        // _selectedBudgetId and _lastSelectedBudgets stay null.
        if ((selectedBudgetUseDefinitionId != null) && (this.userMustSelectBudget() == true))
        {
            this._selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
            this._selectedBudgetId = selectedBudgetId;            
            this.loadBudgetTypeData();
            this.reloadSelectedBudget(this._selectedBudgetUseDefinitionId, selectedBudgetId);
            
            // In this branch _lastSelectedBudgets is always a list, empty when no budgets were
            // loaded, never null.
            this._lastSelectedBudgets = new ArrayList<Budget>();
            if (this._budgets != null)
            {
                this._lastSelectedBudgets.addAll(this._budgets);
            }
        }
        else            
        {                
            this.loadBudgets();
        }
 
        // These two fields are assigned only after the budget loading, so the budget steps above
        // run while they are still null.
        this._settledCost = settledCost;
        this._parentCommunicationId = parentCommunicationId;
        
        // afterCreation runs last, once every field from the arguments has been assigned.
        this.afterCreation();
            
        // The flag is set after afterCreation, so it is still false during super, budget loading
        // and afterCreation.
        this._entityCreated = true; // Indicator that entity has been created.
    }
    
    /// <summary>
    /// Method returns instance of promotion.
    /// </summary>
    /// <param name="consumerPromotionId">Consumer promotion id.</param>
    static public ConsumerPromotion find(int consumerPromotionId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionId", Integer.valueOf(consumerPromotionId));

        // The cast assumes the finder returns a ConsumerPromotion for this entity type and
        // identity key.
        return (ConsumerPromotion)EntityElementFinder.find(entityIdentity, EntityType.ConsumerPromotion.getEntity());            
    }
	
	//endregion
	
	//region Public methods
	
    /// <summary>
    /// Method checks whether activity definition can be removed from promotion.
    /// </summary>
    /// <param name="consumerPromotionActivityDefinition">Consumer promotion activity definition.</param>
    public boolean activityDefinitionCanBeRemoved(ConsumerPromotionActivityDefinition consumerPromotionActivityDefinition) throws Exception
    {
        // The status check gives only the default. A rule set, when one is found, replaces that
        // default entirely, even when the status check returned false.
        boolean canBeRemoved = this.isInStatusWithNewMarker();
 
        Integer ruleSetId = consumerPromotionActivityDefinition.getRemovalAllowedRuleSetId();
 
        RuleSet consumerPromotionActivityDefinitionRestrictionRuleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
        if (consumerPromotionActivityDefinitionRestrictionRuleSet != null)
        {
            canBeRemoved = consumerPromotionActivityDefinitionRestrictionRuleSet.evaluate(this);
        }
 
        if (canBeRemoved)
        {	
        	// An automatically generated central contact always blocks removal, whatever the
        	// status or rule set decided. The else branch keeps true.
        	if (this.isAutomaticGeneratedCentralContactDetaited())
        	{
        		canBeRemoved = false; 
        	}
        	else
        	{
        		canBeRemoved = true;
        	}
        }
 
        return canBeRemoved;
    }
 
    /// <summary>
    /// Method checks whether consumer promotion activity type can be removed from promotion.
    /// </summary>
    /// <param name="consumerPromotionTypeAvailableActivityType">Consumer promotion available activity type.</param>
    public boolean activityTypeCanBeRemoved(ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType) throws Exception
    {
        // Same order as activityDefinitionCanBeRemoved: status default, then rule set override,
        // then the automatic-contact veto.
        boolean canBeRemoved = this.isInStatusWithNewMarker();

        Integer defaultRemovalAllowedRuleSetId = consumerPromotionTypeAvailableActivityType.getDefaultRemovalAllowedRuleSetId();
 
        RuleSet consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet = RulesManager.getInstance().getRuleSet(defaultRemovalAllowedRuleSetId);
 
        if (consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet != null)
        {
            canBeRemoved = consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet.evaluate(this);
        }

        if (canBeRemoved)
        {
        	if(this.isAutomaticGeneratedCentralContactDetaited())
        	{
        		canBeRemoved = false;
        	}
        	else
        	{
        		canBeRemoved = true;
        	}
        }
        
        return canBeRemoved;
    }
    
	// <summary>
    /// Method adds consumer promotion activity to collection.
    /// </summary>
    /// <param name="consumerPromotionActivity">Consumer promotion activity.</param>
    public void addConsumerPromotionActivity(ConsumerPromotionActivity consumerPromotionActivity)
    {
        // Activities are keyed by their activity id, so adding a second activity with the same id
        // replaces the first one.
        this._consumerPromotionActivities.put(consumerPromotionActivity.getConsumerPromotionActivityId(), consumerPromotionActivity);
    }
    
    /// <summary>
    /// Adds restriction product id list to collection.
    /// </summary>
    /// <param name="consumerPromotionTypeObjectCategoryId">Consumer promotion type object category id.</param>
    /// <param name="productCatalogId">Product catalog id.</param>
    /// <param name="productIds">Product id list.</param>
    public void addRestrictionProductIdList(Integer consumerPromotionTypeObjectCategoryId, 
    			Integer productCatalogId, List<Integer> productIds)
    {
        // The outer key is the category id and the inner key is the product catalog id, mapping to
        // that catalog's product ids. For example, category 3 with catalog 10 gives {3: {10:
        // [ids]}}.
        Map<Integer, List<Integer>> restrictionProductIdMap = this._restrictionProductIdList
                .get(consumerPromotionTypeObjectCategoryId);

        if (restrictionProductIdMap == null)
        {
            restrictionProductIdMap = new HashMap<Integer, List<Integer>>();
            this._restrictionProductIdList
            	.put(consumerPromotionTypeObjectCategoryId, restrictionProductIdMap);
        }

        // The first list registered for a catalog wins, and later calls for the same category and
        // catalog are ignored. The list is stored by reference, so later changes the caller makes
        // to productIds show up here.
        if (restrictionProductIdMap.containsKey(productCatalogId) == false)
        {
            restrictionProductIdMap.put(productCatalogId, productIds);
        }
    }
    
    // Advised by TouchEntityElementAspect.
    @Override
    public void afterCreation() throws Exception
    {
    	// Invoke method of parent entity.
		super.afterCreation();

		// A type-specific name is applied only to new local promotions that have a type id.
		if((this.isLocalPromotion()) && (this.isNew()) && (this._consumerPromotionTypeId != null))
		{
			String name = this
					.getConsumerPromotionTypeRepository().getLocalPromotionName(this._consumerPromotionTypeId);
			// When the repository gives no name, the existing name is kept.
			if(name != null)
			{
				this.setName(name);
			}    
		}
		
		// The create date is initialized before the template copy runs.
		this.initializeCreateDate();
		
		this.copyFromTemplate(this._templateConsumerPromotionId);
				
    }
	
    //endregion
}
