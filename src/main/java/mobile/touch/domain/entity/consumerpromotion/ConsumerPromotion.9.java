package mobile.touch.domain.entity.consumerpromotion;
import android.util.SparseArray;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.domain.service.BudgetTypeService;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.rules.RulesManager;

/**
 * Consumer promotion entity. It caches the UI behaviour lists, lazily reads app-parameter flags
 * and groups its activities and objects per budget type.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
	
	private boolean _isLocal;
	private int _consumerPromotionId;
	private Integer _consumerPromotionDefinitionId;
	private Integer _consumerPromotionTypeId;
	
	private Integer _clientPartyRoleId;
	private String _partyRoleShortName; 
	
	private Integer _templateConsumerPromotionId;
	private ConsumerPromotion _templateConsumerPromotion;
	
	private Date _dateStart;
	private Date _dateEnd;
	
	private Date _initialDateStart;
	private Date _initialDateEnd;
	
	private boolean _dateStartChanged;
	private boolean _dateEndChanged;
	
	private boolean _budgetStructureDimensionAttributeChanged; 
	private boolean _budgetTimeDimensionAttributeChanged;
	
	private List<Budget> _lastSelectedBudgets;
	private BudgetTypeService _budgetTypeService;
	
	/**
	 * Budget type, then time element id, then activity ids. Filled only for budget types that have
	 * a time dimension.
	 */
	private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer,List<Integer>>>();
	/**
	 * Budget type, then product entry id, then object ids. Filled only when the product dimension
	 * is ProductTypeCategory.
	 */
	private Map<BudgetType, Map<Integer, List<Integer>>> _objectCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer,List<Integer>>>();
	
	/**
	 * Null until app parameter 182 is first read, then fixed for the lifetime of this instance.
	 */
	private Boolean _consumerPromotionAutoCalculateCostFromPositions;
	private List<Behavior> _autoCalculateCostReadOnlyBehavior;   
	
	private List<Behavior> _centralContractsDetailedHiddenBehavior;
	private List<Behavior> _centralContractsDetailedReadOnlyBehavior;
	
	private List<Behavior> _budgetVisibleBehavior;

	private List<Integer> _restrictionAttributeIds;
		    
    /**
     * Two levels of sparse arrays. The cost total walks both levels and skips objects in the
     * Deleted state.
     */
    private SparseArray<SparseArray<ConsumerPromotionObject>> _consumerPromotionObjects;
	
	/**
	 * Returns one entry id for a single-value dictionary attribute and a CSV of ids for a
	 * multi-value one. Returns null when the attribute is absent or of any other type.
	 */
	String getRestrictionAttributeEntryId(Integer attributeId) throws Exception
	{
		AttributeValue attributeValue = this.getAttributeValue(attributeId);
		String restrictionId = null;
		
		if (attributeValue != null)
		{
			AttributeValueType attributeValueType = attributeValue.getAttributeType();
			
			switch(attributeValueType)
			{
				case SingleValueDictionaryEntry:

					restrictionId = String.valueOf(attributeValue.getValue());
					
					break;
					
				case MultiValueDictionaryEntry:  
					
					@SuppressWarnings("unchecked")
					List<Object> entryIds = (List<Object>)attributeValue.getValue();
					restrictionId = CSVUtil.arrayListToString(entryIds);						
	         		
					break;
					
	         	default:
	        		break;					
			}					
		}
		
		return restrictionId;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	String getRestrictionAttributeValue(Integer attributeId) throws Exception
	{
		AttributeValue attributeValue = this.getAttributeValue(attributeId);
		String displayValue = null;

		if (attributeValue != null)
		{
			displayValue = attributeValue.getDisplayValue(); 
		}			

		return displayValue;
	}
	
	/**
	 * Files the activity under the budget's time element. Budgets whose type has no time dimension
	 * are ignored. Adding the same activity twice stores its id twice.
	 */
	private void addActivityCategorisation(Integer consumerPromotionActivityId, Budget budget)
	{
		BudgetType budgetType = budget.getBudgetType();
		BudgetDimensionElementType timeElementType = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Time);
		
		if (timeElementType != null)
		{
			Map<Integer, List<Integer>> activityIdListByTimeElementId = this._activityCategorisationByBudgetType.get(budgetType);
			
			if (activityIdListByTimeElementId == null)
			{
				activityIdListByTimeElementId = new HashMap<Integer, List<Integer>>();
				
				this._activityCategorisationByBudgetType.put(budgetType, activityIdListByTimeElementId);
			}
			
			// A null time element id is a valid HashMap key, so activities without one are grouped
			// together under null.
			Integer timeElementId = budget.getTimeEntityElementId();
			
			List<Integer> consumerPromotionActivityIds = activityIdListByTimeElementId.get(timeElementId);
			
			if (consumerPromotionActivityIds == null)
			{
				consumerPromotionActivityIds = new ArrayList<Integer>();
				activityIdListByTimeElementId.put(timeElementId, consumerPromotionActivityIds);
			}
			
			consumerPromotionActivityIds.add(consumerPromotionActivityId);
		}
	}
	
	/**
	 * Files the object under the budget's product entry. Only budget types whose product dimension
	 * is ProductTypeCategory take part.
	 */
	private void addObjectCategorisation(Integer consumerPromotionObjectId, Budget budget)
	{
		BudgetType budgetType = budget.getBudgetType();
		BudgetDimensionElementType productElementType = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
		
		if (productElementType != null && productElementType == BudgetDimensionElementType.ProductTypeCategory)
		{
			Map<Integer, List<Integer>> objectIdListByEntryId = this._objectCategorisationByBudgetType.get(budgetType);
			
			if (objectIdListByEntryId == null)
			{
				objectIdListByEntryId = new HashMap<Integer, List<Integer>>();
				
				this._objectCategorisationByBudgetType.put(budgetType, objectIdListByEntryId);
			}
			
			Integer objectEntryId = budget.getProductEntityElementId();
			
			List<Integer> consumerPromotionObjectIds = objectIdListByEntryId.get(objectEntryId);
			
			if (consumerPromotionObjectIds == null)
			{
				consumerPromotionObjectIds = new ArrayList<Integer>();
				objectIdListByEntryId.put(objectEntryId, consumerPromotionObjectIds);
			}
			
			consumerPromotionObjectIds.add(consumerPromotionObjectId);
		}
	}
	
	/**
	 * Queues a refresh for the generic Entity type, keyed by this promotion's id under the name
	 * CommunicationId.
	 */
	private void appendSecondRefreshElement()
	{
        RefreshElement refreshElement = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        
        refreshElement.setEntityId(EntityType.Entity.getValue());
        
        refreshElement.setEntityKey(this._consumerPromotionId);
        refreshElement.setEntityKeyMapping("CommunicationId");
        changes.put("CommunicationId", this._consumerPromotionId);
        
        refreshElement.setChanges(changes);
        
        // The change type follows the entity state at the moment of the call, so the state must
        // already be final.
        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        
        refreshElement.setChangeType(changeType);
        
        RefreshManager.getInstance().addRefreshElement(refreshElement);
	}
	
	/**
	 * Runs only when auto-calculation is on. It overwrites the planned cost with the sum of the
	 * non-deleted object costs, and null costs add nothing. Example: costs 10, null and 5
	 * (Deleted) give 10. No objects at all give 0.
	 */
	private void calculateCostFromPositions() throws Exception
	{
		if (this.getAutoCalculateCostFromPositions() == true)
		{
			BigDecimal totalCost = BigDecimal.ZERO;
			
			if (this._consumerPromotionObjects != null)
			{
				int count = this._consumerPromotionObjects.size();
				
				for (int index = 0; index < count; index++)
				{
					SparseArray<ConsumerPromotionObject> consumerPromotionObjectsByObjectId = this._consumerPromotionObjects.valueAt(index);
					
					if (consumerPromotionObjectsByObjectId != null)
					{
						int objectCount = consumerPromotionObjectsByObjectId.size();
						
						for (int objIndex = 0; objIndex < objectCount; objIndex++)
						{
							ConsumerPromotionObject consumerPromotionObject = consumerPromotionObjectsByObjectId.valueAt(objIndex);
							
							if (consumerPromotionObject.getState() != EntityState.Deleted)
							{
								BigDecimal consumerPromotionObjectCost = consumerPromotionObject.getCost();
								
								if (consumerPromotionObjectCost != null)
								{
									totalCost = totalCost.add(consumerPromotionObjectCost);									
								}
							}
						}
					}
				}
			}
			
			this.setPlanedCost(totalCost);
		}
	}
	
	/**
	 * True only when parameter 163 has a value equal to -3314. A missing parameter or any other
	 * value gives false.
	 */
	private boolean canCopyPlannedCost() throws Exception
	{
		boolean canCopyPlannedCost = false;
		
		// app parameter 163 decides whether the planned cost may be copied
		IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(163), this._consumerPromotionTypeId, this);
		
		if (appParameterValue != null && appParameterValue.hasValue())
		{
			Integer value = appParameterValue.getValueAsInt();
			
			if (value.intValue() == -3314)
			{
				canCopyPlannedCost = true;
			}
			else
			{
				canCopyPlannedCost = false;
			}
		}
		
		return canCopyPlannedCost;
	}
	
	/**
	 * Reloading is allowed unless the first of the last selected budgets is locked. With no
	 * selection it is allowed, and only the first budget is checked.
	 */
	private boolean canReloadPeriodSelectedBudget()
	{
		boolean checkPeriodState = true;
		
		if ((this._lastSelectedBudgets != null) && (this._lastSelectedBudgets.isEmpty() == false))
		{
			Budget firstBudget = this._lastSelectedBudgets.get(0);

            if (firstBudget.isLocked())
            {
                checkPeriodState = false;
            }
            else
            {
                checkPeriodState = true;
            }               
		}
		
		return checkPeriodState;
	}
	
	/**
	 * False when no definition is set. Otherwise the definition's availability rule set decides.
	 */
	private boolean checkAvailability() throws Exception
	{
		boolean isAvailable = false;
		
		if(_consumerPromotionDefinition != null)
		{
			int availabilityRuleSetId = _consumerPromotionDefinition.getAvailabilityRuleSetId();
			isAvailable = RulesManager.getInstance().calculateFromRule(availabilityRuleSetId, true, this);
		}
		
	    return isAvailable;
	}
	
	/**
	 * Looks for existing executions under the definition's multiplicity mode, passing this
	 * promotion's id to the repository. Returns true when the definition id, the definition or the
	 * client is missing, and for modes not listed.
	 */
	private boolean checkMultiplicity() throws Exception
	{
		boolean valid = true;
		
		if (this._consumerPromotionDefinitionId != null && this._consumerPromotionDefinition != null && this._clientPartyRoleId != null)
		{
			ActionMultiplicityMode multiplicityMode = this._consumerPromotionDefinition.getActionMultiplicityMode();
			
			switch (multiplicityMode)
			{
				case ValidatedByPartyId:

					ConsumerPromotionRepository consumerPromotionRepository = this.getConsumerPromotionRepository();
					
					if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), null, null, null))
					{
						valid = false;
					}
					else
					{
						valid = true;
					}

					break;

				// Checks against the definition's schedule window derived from this promotion's
				// dates. Without a schedule start the result is always invalid.
				case ValidatedByPartyForDate: 						

					Date scheduleStartDate = this._consumerPromotionDefinition.getScheduleStartDate(this.getDateStart());
					Date scheduleEndDate = this._consumerPromotionDefinition.getScheduleEndDate(this.getDateEnd());

					if (scheduleStartDate != null)
					{
						consumerPromotionRepository = this.getConsumerPromotionRepository();
						
						if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), scheduleStartDate, scheduleEndDate, null))
						{
							valid = false;
						}
						else
						{
							valid = true;
						}
					}
					else
					{
						valid = false;
					}

					break;

				// Uses the promotion's own start and end dates, with no schedule window.
				case ValidatedForDate:

					consumerPromotionRepository = this.getConsumerPromotionRepository();
					
					if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), this._dateStart, this._dateEnd, null))
					{
						valid = false;
					}
					else
					{
						valid = true;
					}

					break;

				default:
					break;
			}			
		}
		
		return valid;
	}
	
	/**
	 * Resets the change tracking for both dates and both budget dimension attributes.
	 */
	private void clearFlags()
	{
		this._dateEndChanged = false;
		this._dateStartChanged = false;
		
		this._budgetTimeDimensionAttributeChanged = false;
		this._budgetStructureDimensionAttributeChanged = false;
	}
	
	/**
	 * Does its work at most once: only while the template id field is set and no template has been
	 * loaded yet.
	 */
	private void copyFromTemplate(Integer templateConsumerPromotionId) throws Exception
	{
		if (this._templateConsumerPromotionId != null && this._templateConsumerPromotion == null)
		{
			EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionId", templateConsumerPromotionId);
			
			this._templateConsumerPromotion = (ConsumerPromotion) this.getConsumerPromotionRepository().find(entityIdentity);
			
			// The type id is set before determineDefaultFieldValue, which does nothing while the
			// type id is null.
			this._consumerPromotionTypeId = this._templateConsumerPromotion.getConsumerPromotionTypeId();
	
			this.setConsumerPromotionDefinitionId(this._templateConsumerPromotion.getConsumerPromotionDefinitionId());
			
			this.setupStatusWorkflowDefinition();
			
			this.determineDefaultFieldValue();
				
			this.setCommunicationId(this._templateConsumerPromotion.getCommunicationId());			
			this.setCurrentCommunicationStep(this._templateConsumerPromotion.getCurrentCommunicationStep());
						
			if (this.getClientPartyRoleId() != null)
			{
				this.copySingleConsumerPromotionRolesFromTemplate();
			}			
			
			this.setName(this._templateConsumerPromotion.getName());
			this.setDescription(this._templateConsumerPromotion.getDescription());
			this.setComments(this._templateConsumerPromotion.getComments());

			this.setCost(this._templateConsumerPromotion.getCost());
			this.setPlanedCost(this._templateConsumerPromotion.getPlanedCost());		
			// The settled cost always starts at zero, while cost and planned cost come from the
			// template.
			this.setSettledCost(BigDecimal.ZERO);			
			
			// Template dates are used only when either date is missing, and then both are replaced
			// together.
			if (this.getDateStart() == null || this.getDateEnd() == null)
			{
				this.setDateStart(this._templateConsumerPromotion.getDateStart());
				this.setDateEnd(this._templateConsumerPromotion.getDateEnd());				
				
				// The initial dates are separate copies, so later edits to the current dates leave
				// them unchanged.
				this._initialDateStart = this._dateStart.clone();
				this._initialDateEnd = this._dateEnd.clone();
			}
			
			this.setFirstStatusWithMarkers(StatusMarkerDefinition.New, StatusMarkerDefinition.Default);
			
			this.copyAttributes(this._templateConsumerPromotion);
  			
  			this.setDidLoadedAttributes(true);    		
  			this.setDidLoadedBinaryAttributes(true);
  			
  			// This list is shared with the template, not copied, so a change to it is seen by
  			// both.
  			this._restrictionAttributeIds = this._templateConsumerPromotion._restrictionAttributeIds;  			
  			
  			// Budgets are loaded before the selected budget use definition is taken from the
  			// template.
  			this.loadBudgets();
  			this.setSelectedBudgetUseDefinitionId(this._templateConsumerPromotion.getSelectedBudgetUseDefinitionId());				  			
		}
	}
	
	private void copySingleConsumerPromotionRolesFromTemplate() throws Exception
	{	
		if (this._clientPartyRoleId != null)
		{
			ConsumerPromotionRoleRepository repository = 
				(ConsumerPromotionRoleRepository)RepositoryFactory.getInstance()
					.getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
			
			repository.copySingleConsumerPromotionRolesFromTemplate(this);
		}
	}
	
	/**
	 * Applies only to a new promotion that has both a client and a type. It fills attributes that
	 * have no value, are unsaved (id null or 0) and have a default-value algorithm. Only the
	 * GenerateCommunication and GetSlaveCommunicationTemplates algorithms are evaluated, and only
	 * text, date, date-time and time attributes receive the result.
	 */
	private void determineDefaultFieldValue() throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		if(this._clientPartyRoleId != null && this._consumerPromotionTypeId != null && this.isNew())
		{
			Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();
			
			for(AttributeValue attributeValue : allAttributes.values())
			{
				Integer id = attributeValue.getId();
				Integer algorithmId = attributeValue.getDefaultValueAlgorithmId();
				
				if(algorithmId != null && attributeValue.getValue() == null && (id == null || id.equals(0)))
				{
					Algorithm algorithm = algorithmManager.getAlgorithm(algorithmId);
					
					if(algorithm != null)
					{
						boolean canSetValue = false;
						
						switch(algorithm.getAlgorithmDefinition())
						{
							case GenerateCommunication:
							case GetSlaveCommunicationTemplates:
							
								canSetValue = true;
								
								break;
								
							default:
								
								break;
						}
						
						if(canSetValue)
						{
							// The casts below expect the algorithm result to match the attribute
							// type. A mismatch throws ClassCastException.
							Object value = algorithm.evaluate(this);						
							
							AttributeValueType attributeType = attributeValue.getAttributeType();
							
							switch(attributeType)
							{
								case SingleValueText:
									
									AttributeTextValue attributeTextValue = (AttributeTextValue)attributeValue;
									attributeTextValue.setValue((String)value);
									
									break;
	
								
								case SingleValueDate:
									
									AttributeShortDateValue attributeDateValue = (AttributeShortDateValue)attributeValue;
									attributeDateValue.setValue((Date)value);
									
									break;
	
								case SingleValueDateTime:
	
									AttributeDateTimeValue attributeDateTimeValue = (AttributeDateTimeValue)attributeValue;
									attributeDateTimeValue.setValue((Date)value);
									
									break;						
									
								case SingleValueTime:
	
									AttributeTimeValue attributeTimeValue = (AttributeTimeValue)attributeValue;
									attributeTimeValue.setValue((Date)value);
									
									break;		
									
								default:
									
									break;									
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the communication's initiate date when parameter 21 equals -2910 and a communication
	 * id is given. Otherwise returns dateTime unchanged. Parameter 21 is read with the client
	 * party role id rather than the type id.
	 */
	private Date findCreateDate(Integer communicationId, Date dateTime)throws Exception
	{			
		// app parameter 21 decides whether the related communication's date is used
		IAppParameterValue appParameterValue 
			= AppParameterValueManager.getInstance()
				.getAppParameterValue(Integer.valueOf(21),
					null, this._clientPartyRoleId);
		
		boolean communicationDate = false;
		
		String parameterValue = appParameterValue.getValue();
		
		// Integer.parseInt throws NumberFormatException for a non-numeric value.
		if (parameterValue != null && Integer.parseInt(parameterValue) == -2910)
		{
			communicationDate = true;
		}
		
		Date createDate;
		
		if (communicationDate && communicationId != null)
		{
			CommunicationRepository communicationRepository = this.getCommunicationRepository();
									
			createDate = communicationRepository.getCommunicationInitiateDate(communicationId);					
		}
		else
		{
			createDate = dateTime;
		}
		
		return createDate;		
	}
	
	/**
	 * A missing or empty parameter counts as false.
	 */
	private boolean getAutoCalculateCostFromPositions() throws Exception
	{
		if (this._consumerPromotionAutoCalculateCostFromPositions == null)
		{
			// app parameter 182: total cost is calculated from the positions when set to 1
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(182), this._consumerPromotionTypeId, this);
			
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				this._consumerPromotionAutoCalculateCostFromPositions = appParameterValue.getValueAsInt().intValue() == 1;
			}
			else
			{
				this._consumerPromotionAutoCalculateCostFromPositions = Boolean.FALSE;
			}
		}
		
		return this._consumerPromotionAutoCalculateCostFromPositions;
	}
	
	/**
	 * One ReadOnly behavior is reused. Its value is refreshed from the auto-calculation flag on
	 * every call, and callers always receive the same list object.
	 */
	private List<Behavior> getAutoCalculateCostReadOnlyBehavior() throws Exception
	{
		Behavior readOnlyBehavior;
		
		if (this._autoCalculateCostReadOnlyBehavior == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			
			this._autoCalculateCostReadOnlyBehavior = new ArrayList<Behavior>();
			this._autoCalculateCostReadOnlyBehavior.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = this._autoCalculateCostReadOnlyBehavior.get(0);
		}
		
		readOnlyBehavior.setValue(this.getAutoCalculateCostFromPositions());
		
		return this._autoCalculateCostReadOnlyBehavior;		
	}
	
	private BudgetRepository getBudgetRepository() throws Exception
	{
		return (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
	}
	
	/**
	 * Created on first use and reused afterwards.
	 */
	private BudgetTypeService getBudgetTypeService()
	{
		if (this._budgetTypeService == null)
		{
			this._budgetTypeService = new BudgetTypeService();
		}
		
		return this._budgetTypeService;
	}
	
	/**
	 * One Visible behavior is reused and its value is overwritten on each call. Holders of the
	 * list see the latest value.
	 */
	private List<Behavior> getBudgetVisibleBehavior(boolean summaryBudgetVisible)
	{
		Behavior behavior;
		
		if (this._budgetVisibleBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Visible);
			
			this._budgetVisibleBehavior = new ArrayList<Behavior>();
			this._budgetVisibleBehavior.add(behavior);
		}
		else
		{
			behavior = this._budgetVisibleBehavior.get(0);
		}
		
		behavior.setValue(summaryBudgetVisible);			
		
		return this._budgetVisibleBehavior;		
	}
	
	/**
	 * One behavior is reused. A detailed central contract always gives false. Otherwise a local
	 * promotion takes summaryBudgetVisible and any other promotion gives true.
	 */
	private List<Behavior> getCentralContractDetailHiddenBehavior(boolean summaryBudgetVisible)
	{
		Behavior hiddenBehavior;
		
		if (this._centralContractsDetailedHiddenBehavior == null)
		{
			hiddenBehavior = new Behavior();
			hiddenBehavior.setBehaviorType(BehaviorType.Visible);
			
			this._centralContractsDetailedHiddenBehavior = new ArrayList<Behavior>();
			this._centralContractsDetailedHiddenBehavior.add(hiddenBehavior);
		}
		else
		{
			hiddenBehavior = this._centralContractsDetailedHiddenBehavior.get(0);
		}
		
		// hidden for a detailed central contract
		boolean isVisible = true;
		if (getIsCentralContractDetailed())
			isVisible = false;

		// for a local promotion that is still visible, the argument decides
		if (_isLocal && isVisible)
			isVisible = summaryBudgetVisible;
		
		hiddenBehavior.setValue(isVisible);
		
		return this._centralContractsDetailedHiddenBehavior;		
	}
	
	/**
	 * Read-only exactly when the promotion is a detailed central contract.
	 */
	private List<Behavior> getCentralContractsDetailedReadOnlyBehavior()
	{
		Behavior behavior;
		
		if (this._centralContractsDetailedReadOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			
			this._centralContractsDetailedReadOnlyBehavior = new ArrayList<Behavior>();
			this._centralContractsDetailedReadOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = this._centralContractsDetailedReadOnlyBehavior.get(0);
		}
		
		behavior.setValue(this.getIsCentralContractDetailed());			
		
		return this._centralContractsDetailedReadOnlyBehavior;		
	}
	
	/**
	 * Caches the short name. A null result is not cached, so the party role is looked up again on
	 * the next call.
	 */
	private String getClientPartyRoleShortName() throws Exception
	{
		if (this._partyRoleShortName == null)
		{
			PartyRole partyRole = this.getPartyRole();
			
			this._partyRoleShortName = partyRole != null ? partyRole.getShortName() : null;			
		}
		
		return this._partyRoleShortName;
	}
	
	private ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
	{
		return (ConsumerPromotionActivityRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
	}
	
	private ConsumerPromotionRepository getConsumerPromotionRepository() throws Exception
	{
		return (ConsumerPromotionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotion.getValue());
	}
}
