package mobile.touch.domain.entity.consumerpromotion;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import zallatia.common.RefreshElement;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.CommandMultiplicationProvider;

public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
		DerivedDocumentSupport, CommandMultiplicationProvider
{

	private boolean _isNew;
	private boolean _isLocal;
	private boolean _isEditMode;
	private boolean _shouldValidateObjectsOrActivities;
	private int _consumerPromotionId;
	private Integer _clientPartyRoleId;
	private Integer _consumerPromotionTypeId;
	private Integer _initialStatusId;
	private Integer _statusWorkflowDefinitionId;
	private Integer _selectedBudgetUseDefinitionId;
	private List<Integer> _restrictionAttributeIds;
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	private ConsumerPromotionActivity _currentEditedActivity;

	private List<Budget> _budgets;
	private Boolean _usesBudgets;
	private Boolean _userMustSelectBudget;
	
	private List<ConsumerPromotionRole> _consumerPromotionRoles;
	
	private Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> _multipleConsumerPromotionRoles;
	private Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> _singleConsumerPromotionRoles;
	
	private DerivedDocumentCollection _derivedDocumentCollection;
	private boolean _budgetTimeDimensionAttributeChanged;
	private boolean _budgetStructureDimensionAttributeChanged;
	private ConsumerPromotion _templateConsumerPromotion;
	
	public void setRestrictionAttributeId(List<Integer> restrictionAttributeIds)
	{
		_restrictionAttributeIds = restrictionAttributeIds;
	}
	
	public void lockRestrictionAttributes() throws Exception
	{
		// A null or empty list locks nothing, and ids without an attribute value are skipped.
		if ((_restrictionAttributeIds == null) || (_restrictionAttributeIds.isEmpty()))
		{
			return;
		}

		AttributeValue restrictionAttributeValue;

		for (Integer attributeId : _restrictionAttributeIds)
		{
			restrictionAttributeValue = this.getAttributeValue(attributeId);

			if (restrictionAttributeValue != null)
			{
				restrictionAttributeValue.setIsReadOnly(true);
			}
		}
	}

	@Override
	public void modifyField(int entityFieldId, Object value) throws Exception
	{
		// Unknown field ids are ignored. A value of the wrong type throws ClassCastException.
		switch (entityFieldId)
		{
			case 1320:
				setStatusId(value);
				break;
			case 1321:
				setName((String)value);
				break;
			case 1322:
				setDescription((String)value);
				break;
			case 1323:
				setComments((String)value);
				break;
			case 1324:
				setPlanedCost((BigDecimal)value);
				break;
			case 1325:
				setCost((BigDecimal)value);
				break;
		}
	}

	@Override
	public void persist() throws Exception
	{
		persistBody();
	}

	@Override
	public void reloadBudgetBeforePersist() throws Exception
	{
		// Only new promotions refresh budgets before saving. The selected budget id is reloaded
		// after the budget load.
		if(_isNew)
		{
			// Load budget.
			this.loadBudgetData(true, false);
	
			// Reload selected budget id.
			reloadSelectedBudgetId();
		}
	}

	/**
	 * All three role caches are emptied and set to null so loadConsumerPromotionRoles() rebuilds
	 * them. clear() also empties any list or map a caller still holds.
	 */
	public void reloadConsumerPromotionRoles() throws Exception
	{
		if (_multipleConsumerPromotionRoles != null)
		{
			_multipleConsumerPromotionRoles.clear();
		}

		_multipleConsumerPromotionRoles = null;

		if (_singleConsumerPromotionRoles != null)
		{
			_singleConsumerPromotionRoles.clear();
		}

		_singleConsumerPromotionRoles = null;

		if (_consumerPromotionRoles != null)
		{
			_consumerPromotionRoles.clear();
		}

		_consumerPromotionRoles = null;

		loadConsumerPromotionRoles();
	}

	/**
	 * Deletion goes through the same persist path, with the state set to Deleted first.
	 */
	public void remove() throws Exception
	{
		this.setState(EntityState.Deleted);

		persist();
	}
	
	public void setCurrentEditedActivity(ConsumerPromotionActivity activity)
	{
		_currentEditedActivity = activity;
	}

	@Override
	public void setDerivedDocumentCollection(@NonNull DerivedDocumentCollection derivedDocumentCollection)
	{
		_derivedDocumentCollection = derivedDocumentCollection;
	}

	/**
	 * Sets the first status id of the workflow that matches the given status markers.
	 * 
	 * @param statusMarkerId
	 *            First status marker.
	 * @param statusMarkerIdToExclude
	 *            Second status marker, may be null.
	 * @throws Exception
	 */
	public void setFirstStatusWithMarkers(StatusMarkerDefinition statusMarkerId, StatusMarkerDefinition statusMarkerIdToExclude) throws Exception
	{
		// The marker to exclude is optional, but statusMarkerId is dereferenced and must not be
		// null.
		Integer statusMarkerIdToExclude1 = statusMarkerIdToExclude == null ? null : statusMarkerIdToExclude.getValue();
		
		final StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();
		Integer statusId = statusWorkflowRepository.getFirstStatusId(this, _statusWorkflowDefinitionId, statusMarkerId.getValue(), statusMarkerIdToExclude1);
		// If no status matches, the current status stays unchanged.
		if (statusId != null)
		{
			this.setStatusId(statusId);
		}
	}
	
	public void setShouldValidateObjectsOrActivities(boolean shouldValidateObjectsOrActivities)
	{
		_shouldValidateObjectsOrActivities = shouldValidateObjectsOrActivities;
	}

	/**
	 * Sets status id.
	 * @param statusId Status id.
	 * @throws Exception
	 */
	public void setStatusId(Object statusId) throws Exception
	{
		// Non-null values that are not Integer are ignored.
		if(statusId == null)
		{
			setStatusId((Integer)null);
		}
		else if(statusId instanceof Integer)
		{
			setStatusId((Integer)statusId);
		}
	}
	
	/**
	 * Checks if contract should validate objects or activities.
	 * @return True - if contract should validate objects or activities. False - otherwise.
	 */
	public boolean shouldValidateObjectsOrActivities()
	{
		return _shouldValidateObjectsOrActivities;
	}
	
	public void tmpPersist() throws Exception
	{
		persistBody();
	}

	public void updateContractActivities() throws Exception
	{
		// The last flag is true only for a new promotion not created from a template.
		getConsumerPromotionActivityRepository().updateContractActivities(_consumerPromotionId, this, _isNew && (_templateConsumerPromotion == null));
		reloadActivities();
	}


	/**
	 * States if promotion requires selecting budget fact by user.
	 * 
	 */
	@Override
	public boolean userMustSelectBudget() throws Exception
	{
		// Computed once and cached in _userMustSelectBudget; the shown code never clears it. Only
		// the value -3309 of parameter 160 turns it on, and a missing or empty parameter leaves it
		// false.
		if (_userMustSelectBudget == null)
		{
			boolean userMustSelectBudget = false;
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(160), _consumerPromotionTypeId, this);

			if(appParameterValue != null && appParameterValue.hasValue())
			{
				Integer appParamValue = appParameterValue.getValueAsInt();
				if(appParamValue == -3309)
				{
					userMustSelectBudget = true;
				}
				else
				{
					userMustSelectBudget = false;
				}
			}

			// Even when the parameter asks for it, selection is switched off if no budget can be
			// loaded.
			if(userMustSelectBudget && !canBeLoadBudget())
			{
				userMustSelectBudget = false;
			}

			_userMustSelectBudget = userMustSelectBudget;
		}
		return _userMustSelectBudget;
	}

	/**
	 * @return indicate if it will be the tracking of budget fact use.
	 */
	public boolean usesBudgets() throws Exception
	{
		// Cached on first call and keyed by the client party role at that moment. Budgets are
		// tracked only when parameter 17 holds exactly 1.
		if(_usesBudgets == null)
		{
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(17), null, _clientPartyRoleId);

			_usesBudgets = (appParameterValue.hasValue() && (Integer.valueOf(appParameterValue.getValue()) == 1));
		}
		return _usesBudgets;
	}


	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		// Only these four properties are checked, and errors come back in this order. An empty
		// list means valid.
		List<PropertyValidation> errors = new ArrayList<PropertyValidation>();

		PropertyValidation val = getValidateInfo("ClientPartyRoleId");
		if (val != null)
			errors.add(val);

		val = getValidateInfo("DateStart");
		if (val != null)
			errors.add(val);

		val = getValidateInfo("DateEnd");
		if (val != null)
			errors.add(val);
		
		val = getValidateInfo("Name");
		if (val != null)
			errors.add(val);

		return errors;
	}

	public boolean wasInStatusWithMarkerExecuted(){
		return isStatusHasMarkerExecuted(_initialStatusId);
	}
	
	@Override
	protected void afterLoadAttributes() throws Exception
	{
		// Definition attributes are copied only for new, non-local promotions. Locking runs after
		// that copy so it covers those values too, and the budget listener is attached last.
		if (!_isLocal && this.isNew())
		{
			this.getConsumerPromotionRepository().loadAttributesFromDefinition(this);

		}

		lockRestrictionAttributes();

		initializeBudgetAttributeValueListener();
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
	{
		return getConsumerPromotionRepository();
	}
	
	@Override
	protected RefreshElement getRefreshElement()
	{
		RefreshElement refreshElement = new RefreshElement();

		refreshElement.setEntityId(EntityType.ConsumerPromotion.getValue());
		refreshElement.setEntityKey(_consumerPromotionId);
		refreshElement.setEntityKeyMapping("Id");

		Map<String, Integer> changes = new HashMap<String, Integer>();
		changes.put("Id", _consumerPromotionId);

		refreshElement.setChanges(changes);

		// Every time the refresh element is built, a second refresh element is appended as a side
		// effect.
		this.appendSecondRefreshElement();
		
		return refreshElement;
	}

	@Override
	protected void reloadBudgetData(Integer attributeId) throws Exception
	{
		if(!usesBudgets())
		{
			return;
		}
		// With nothing loaded yet there is nothing to reload per attribute, so a full load runs
		// instead.
		if(_budgets == null || _budgets.isEmpty())
		{
			loadBudgetData();
			return;
		}

		BudgetRepository budgetRepository = getBudgetRepository();
		boolean reloadedBudgets = false;

		// Reload lock budgets.
		List<Budget> budgetList = new ArrayList<Budget>();
		Budget reloadedBudget;
		// Budgets whose type locks on the changed attribute are reloaded, and the others are kept
		// as they are. A reload that returns null drops that budget from the list.
		for(Budget budget : _budgets)
		{
			reloadedBudget = budget;

			BudgetType budgetType = budget.getBudgetType();
			List<Integer> budgetTypeAttributes = budgetType.getAttributesToLock();
			if((budgetTypeAttributes != null) && budgetTypeAttributes.contains(attributeId))
			{
				reloadedBudgets = true;
				reloadedBudget = budgetRepository.loadBudgetForType(this, budgetType, null, null, true, false);
			}

			if(reloadedBudget != null)
			{
				budgetList.add(reloadedBudget);
			}
		}

		// If lock budgets were found -> update budget data list.
		if(reloadedBudgets)
		{
			_budgets = budgetList;
		}
		// If no lock budgets were found -> reload budget by attribute id data.
		else
		{
			// Get budget type by attribute id.
			BudgetType budgetType = getTypeByAttributeId(attributeId);

			if(budgetType != null)
			{
				// Load budget for budget type.
				reloadedBudget = budgetRepository
						.loadBudgetForType(this, budgetType, null, null, true, false);

				// If budget type was found.
				if (reloadedBudget != null)
				{
					// Update budget data list.
					_budgets.add(reloadedBudget);
				}
			}
		}
	}

	@Override
	protected void reloadBudgetTypeWithAttributeForDimension(Integer attributeId) throws Exception
	{
		if(!usesBudgets())
		{
			return;
		}

		// The dimension is looked up before branching because the two flags at the end are set
		// from it on every path past usesBudgets(). A null dimension clears both flags.
		BudgetDimensionType dimension = _attributesForDimensions.get(attributeId);

		// A new promotion gets a full load. An existing one with user selection reloads only the
		// selected budget, and only if its period is open. Otherwise budgets load only when both
		// type and client are set.
		if(_budgets == null || _budgets.isEmpty())
		{
			if(_isNew)
			{
				loadBudgetData();
			}
			else if(userMustSelectBudget() && !isNew())
			{
				// Load selected budget - if has opened period.
				if(canReloadPeriodSelectedBudget())
				{
					reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
				}
			}
			else if(_consumerPromotionTypeId != null && _clientPartyRoleId != null && !userMustSelectBudget()) 
			{
				loadBudgets();
			}
		}

		else
		{
			if(_budgets == null)
			{
				_budgets = new ArrayList<Budget>();
			}

			BudgetManager.reloadBudgetsWithAttributeForDimension(this, _budgets, 
					attributeId, dimension);
		}

		// Both flags are reset on every call, and at most one of them is true.
		_budgetTimeDimensionAttributeChanged = (dimension == BudgetDimensionType.Time);
		_budgetStructureDimensionAttributeChanged = (dimension == BudgetDimensionType.Structure);
	}

	/**
	 * Checks if an activity can be added to the contract.
	 * @return True if contract is edited, not deleted, not central detailed and its party role is not read only.
	 */
	boolean canAddActivity() throws Exception
	{
		ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();
		boolean isCentralContractsDetailed = false;
		if (consumerPromotionType != null)
		{
			Integer initializationMethod = consumerPromotionType.getInitializationMethod();
			// Initialization method 4 blocks adding activities.
			isCentralContractsDetailed = initializationMethod != null && initializationMethod.equals(4);
		}

		boolean canAddActivity = _isEditMode && !isInStatusWithDeletedMarker() && !isCentralContractsDetailed;

		PartyRole partyRole = getPartyRole();
		// getPartyRole() is dereferenced, so a party role must be present.
		return !partyRole.isReadOnly() && canAddActivity;
	}

	/**
	 * Check is any lock budget exists with number of activities in contract.
	 */
	boolean existsLockBudget()
	{
		if(_budgets != null)
		{
			for(Budget budget : _budgets)
			{
				// Only locked budgets counting activities qualify.
				if(budget.getBudgetType().getBudgetOperationValueType().equals(BudgetOperationValueType.NumberOfActivity) && 
						budget.isLocked())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets activity count in specified activity category.
	 * @param activityCategoryId Activity category id.
	 * @return Activity count in specified activity category.
	 * @throws Exception 
	 */
	int getActivityCountInCategory(Integer activityCategoryId) throws Exception
	{
		int activityCount = 0;
		// Activities are reloaded first, so the count reflects the reloaded set rather than
		// earlier in-memory state.
		reloadActivities();

		ConsumerPromotionActivity activity;
		for (int i = 0, count =  _consumerPromotionActivities.size(); i < count; i++)
		{
			activity = _consumerPromotionActivities.valueAt(i);
			if(Binding.objectsEqual(activity.getConsumerPromotionActivityCategoryId(), activityCategoryId))
			{
				activityCount++;
			}
		}

		return activityCount;
	}
	
	ConsumerPromotionTypeObjectCategoryRepository getConsumerPromotionTypeObjectCategoryRepository() throws Exception
	{
    	return (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance().
    			getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());        
    }

	
	boolean getIsCentralContractDetailed()
	{
		boolean isContractCentralDetailed = false;
		if (_consumerPromotionDefinition != null)
		{
			// Same initialization-method check as canAddActivity(), but read from the definition.
			// Without a definition the result is false.
			Integer contractTypeInitializationMethod = _consumerPromotionDefinition.getConsumerPromotionTypeInitializationMethod();
			isContractCentralDetailed = contractTypeInitializationMethod != null && 
					contractTypeInitializationMethod == 4;
		}
		
		return isContractCentralDetailed;
	}
}
