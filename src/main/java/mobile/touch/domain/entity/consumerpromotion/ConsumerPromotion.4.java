package mobile.touch.domain.entity.consumerpromotion;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetByTypeAndVerificationModeComparator;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.BudgetVerificationMode;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.budget.UseBudgetByContractActivityConcerns;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.CommandMultiplicationProvider;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Contract entity.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{

    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;

    private String _partyRoleShortName;

	private Integer _communicationTaskId;
	private Communication _communication;

	private SparseArray<List<Budget>> _activitiesBudgets = new SparseArray<List<Budget>>();
	private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();

    private List<Budget> _budgets;
    private List<Budget> _activityBudgets;
    private List<Budget> _allBudgetsForObjects = new ArrayList<Budget>();
    private SparseArray<List<Budget>> _budgetsForObjectByObject = new SparseArray<List<Budget>>();
    private List<Budget> _originalBudgets = new ArrayList<Budget>();
    private boolean _needReloadAllBudgetTypes;
    private List<BudgetType> _originalBudgetTypes;
    private PartyRole _partyRole;

    private ConsumerPromotion _templateConsumerPromotion;

	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	private ConsumerPromotionActivity _currentEditedActivity;
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
    private boolean _wasLoadedFromDatabase;
    private Integer _initialStatusId;
    private Integer _selectedBudgetUseDefinitionId;
    private boolean _blockActions;
    private Integer _useBudgetByContractActivityConcerns;
    private boolean _isLocal;
    private boolean _isNew;

    /* Section of fields used for mapping an entity to UI. */

	private int _consumerPromotionId;

    private Integer _clientPartyRoleId;
    private Integer _consumerPromotionTypeId;
    private Date _dateStart;
    private Date _dateEnd;
    private Integer _statusId;
    private boolean _dateStartChanged;
    private boolean _dateEndChanged;
    private String _comments;
	private Integer _communicationId;

    // Body of afterLoad, run through the entity aspect advice.
    private static final void afterLoad_aroundBody2(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // _wasLoadedFromDatabase is set only after the base afterLoad returns. If that call
            // throws, the flag stays false.
            promotion.super$afterLoad();
            promotion._wasLoadedFromDatabase = true;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterLoad() throws Exception
    {
        // The before advice runs first, then the body through the around advice. The after advice
        // sits in finally, so it runs even when the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterLoad_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    @Override
    public boolean budgetFactStatusIsReady() throws Exception
    {
        // The budget fact is ready only in a status that carries the end marker.
        return isInStatusWithEndMarker();
    }

    /**
     * <summary>
     * Ustala czy nale¿y wczytaæ bud¿ety dla kontraktu.
     * </summary>
     *
     * @return czy wczytaæ bud¿ety
     */
    public boolean canBeLoadBudget() throws Exception
    {
        boolean canBeLoadBudgets = false;
        // Budgets load when the setting is AllContract. Otherwise a local contract needs
        // LocalContract, and a central contract needs CentralContract and must not be detailed.
        boolean isProfileSingleContract = (getUseBudgetByContractActivityConcerns() == UseBudgetByContractActivityConcerns.AllContract.getValue());

        if (!isProfileSingleContract)
        {
            if (_isLocal)
            {
                isProfileSingleContract = (_useBudgetByContractActivityConcerns.intValue() == UseBudgetByContractActivityConcerns.LocalContract.getValue());
            }
            else
            {
                boolean isCentralContractDetailed = (getIsCentralContractDetailed());

                isProfileSingleContract = !isCentralContractDetailed && (_useBudgetByContractActivityConcerns.intValue() == UseBudgetByContractActivityConcerns.CentralContract.getValue());
            }
        }

        if (isProfileSingleContract)
        {
            canBeLoadBudgets = true;
        }

        return canBeLoadBudgets;
    }

    public boolean dateChanged()
    {
        // A change to either date counts.
        return _dateStartChanged || _dateEndChanged;
    }

    public boolean didStatusChanged()
    {
        // True when no initial status was recorded, or when the current status differs from it.
        return (_initialStatusId == null || _initialStatusId.compareTo(_statusId) != 0);
    }

    // Body of disableChoiceOfUserBudget, run through the entity aspect advice.
    private static final void disableChoiceOfUserBudget_aroundBody4(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // The behaviour change is raised only when a budget must be chosen by the user;
            // otherwise nothing is signalled.
            if (promotion.userMustSelectBudget())
            {
                PropertyBehavior behavior = promotion.getBehaviors("SelectedBudgetUseDefinitionId");
                promotion.onPropertyBehaviorChange(behavior);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void disableChoiceOfUserBudget() throws Exception
    {
        // Same advice order as afterLoad: before, body, then after in finally.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            disableChoiceOfUserBudget_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    // Body of doActionAfterDateChanged, run through the entity aspect advice.
    private static final void doActionAfterDateChanged_aroundBody6(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // Runs only for a promotion that is not new and whose start or end date changed. A
            // missing date passes the range check; with both dates set, a start after the end
            // skips the update. Activities are updated before their budgets are reloaded.
            if (!promotion._isNew && promotion.dateChanged() && (promotion._dateStart == null || promotion._dateEnd == null || !promotion._dateStart.after(promotion._dateEnd)))
            {
                promotion.updateContractActivities();

                promotion.loadActivitiesBudget();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void doActionAfterDateChanged() throws Exception
    {
        // Same advice order as afterLoad: before, body, then after in finally.
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            doActionAfterDateChanged_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    @Override
    public boolean equals(Object testedObject)
    {
        boolean isEqual = false;

        if (testedObject instanceof ConsumerPromotion)
        {
            // Equality rests on _consumerPromotionId alone, so two separate instances with the
            // same id compare equal.
            isEqual = this == testedObject ||
                    this._consumerPromotionId == ((ConsumerPromotion) testedObject)._consumerPromotionId;
        }

        return isEqual;
    }

	public SparseArray<ConsumerPromotionActivity> getActivities() throws Exception
	{
		// Activities load on the first call; later calls return the same array while the field
		// stays set.
		if (_consumerPromotionActivities == null)
		{
			this.loadActivities();
		}

		return _consumerPromotionActivities;
	}

    public Map<BudgetType, Map<Integer, List<Integer>>> getActivityCategorisationByBudgetType()
    {
        return _activityCategorisationByBudgetType;
    }

	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
        return _consumerPromotionTypeId;
    }

    @Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.ConsumerPromotionAttribute.getValue();
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return this._consumerPromotionId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return this.getEntity().getId();
	}

    @Override
    public PropertyBehavior getBehaviors(String propertyName) throws Exception
    {
        List<Behavior> behaviors = null;

        if (propertyName.equals("ClientPartyRoleId"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getNewBehavior());
            behaviors.addAll(this.getRequiredBehavior());
        }
        else if (propertyName.equals("StatusId"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
        }
        else if (propertyName.equals("DateStart"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            behaviors.addAll(this.getCentralContractDetailHiddenBehavior(true));
            behaviors.addAll(this.getReadOnlyBehavior());
        }
        else if (propertyName.equals("DateEnd"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            behaviors.addAll(this.getCentralContractDetailHiddenBehavior(true));
            behaviors.addAll(this.getReadOnlyBehavior());
        }
        else if (propertyName.equals("Name"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            behaviors.addAll(this.getCentralContractsDetailedReadOnlyBehavior());
        }
        else if (propertyName.equals("Cost"))
        {
            boolean showCost = this.getUIShowCost();

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getContractCostVisibleBehavior(showCost));
        }
        else if (propertyName.equals("PlanedCost"))
        {
            boolean showPlanedCost = this.getUIShowPlannedCost();

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getContractCostVisibleBehavior(showPlanedCost));
            behaviors.addAll(this.getAutoCalculateCostReadOnlyBehavior());
        }
        else if (propertyName.equals("Description"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getCentralContractsDetailedReadOnlyBehavior());
        }
        else if (propertyName.equals("SelectedBudgetUseDefinitionId"))
        {
            // The budget choice is shown and required only for a new promotion whose budget must
            // be picked by the user.
            boolean userSelectedBudget = (userMustSelectBudget() && isNew());

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getBudgetVisibleBehavior(userSelectedBudget));
            behaviors.addAll(this.getNewBehavior());

            if (userSelectedBudget)
            {
                behaviors.addAll(this.getRequiredBehavior());
            }
        }

        // Property names not listed above fall back to the base class behaviours.
        if (behaviors == null)
        {
            return super.getBehaviors(propertyName);
        }
        else
        {
            return new PropertyBehavior(propertyName, behaviors);
        }
    }

    public Map<Integer, AttributeBinaryCollectionValue> getBinaryListAttributes() throws Exception
    {
        return getBinaryCollectionAttributes();
    }

    public boolean getBlockActions()
    {
        return _blockActions;
    }

    public void setBlockActions(boolean blockActions)
    {
        _blockActions = blockActions;

        // Keeps the definition's realization block in step with this flag. Without a definition
        // only the flag changes.
        if (_consumerPromotionDefinition != null)
        {
            _consumerPromotionDefinition.setBlockRealization(_blockActions);
        }
    }

    @NonNull
    public List<Budget> getBlockingBudgetsForActivitiesAndObjects() throws Exception
    {
        List<Budget> blockingBudgets = new ArrayList<Budget>();

        // Bud¿ety od aktywnoœci

        List<Budget> tmpBudgets = new ArrayList<Budget>();

        if (_activityBudgets != null)
        {
            tmpBudgets.addAll(_activityBudgets);
        }

        tmpBudgets.addAll(_allBudgetsForObjects);


        if(!tmpBudgets.isEmpty())
        {
            for (Budget budget : tmpBudgets)
            {
                BudgetType budgetType = budget.getBudgetType();

                // A budget blocks at the header only when its type verifies in Lock mode and its
                // type also flags blocking at the contract header. The returned list is always new
                // and never null, though it may be empty.
                if (budgetType.getBudgetVerificationMode().compareTo(BudgetVerificationMode.Lock) == 0
                        && budgetType.ifVerificationBlockingBudgetsAtContractHeader())
                {
                    blockingBudgets.add(budget);
                }
            }
        }

        return blockingBudgets;

    }

    public Integer getBudgetTypeId() throws Exception
    {
        Integer budgetTypeId = null;

        // Uses the chosen budget definition only for a saved promotion that must have a
        // user-selected budget. Otherwise a type id is returned only when exactly one budget
        // exists; none or several give null.
        if (!isNew() && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudget = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetTypeId = selectedBudget.getBudgetTypeId();
        }
        else
        {
            List<Budget> budgets = getBudgetsList();

            if (!budgets.isEmpty() && budgets.size() == 1)
            {
                budgetTypeId = budgets.get(0).getBudgetTypeId();
            }
        }

        return budgetTypeId;
    }

    public String getBudgetTypeIdList() throws Exception
    {
        String budgetTypeIdList = "-2";
        List<Integer> budgetTypeIds = new ArrayList<Integer>();

        if (!_isNew && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudgetType = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetTypeIds.add(selectedBudgetType.getBudgetTypeId());
        }
        else
        {
            List<Budget> budgets;

            // When the user must choose a budget and the original types and budgets are present,
            // ids come from the original budgets rather than the current list. This keeps the
            // result in step with getBudgetsListSize.
            if (userMustSelectBudget() && _originalBudgetTypes != null && !_originalBudgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                budgets = _originalBudgets;
            }
            else
            {
                budgets = getBudgetsList();
            }

            for (Budget budget : budgets)
            {
                Integer budgetTypeId = budget.getBudgetTypeId();

                // Each type id is added once, so three budgets of types 5, 5 and 7 give the list
                // of 5 and 7.
                if (!budgetTypeIds.contains(budgetTypeId))
                {
                    budgetTypeIds.add(budgetTypeId);
                }
            }
        }

        budgetTypeIdList = CSVUtil.arrayListToString(budgetTypeIds, false);

        // An empty id list yields "-2" instead of an empty string, so the result is never empty.
        if (budgetTypeIdList.isEmpty())
        {
            budgetTypeIdList = "-2";
        }

        return budgetTypeIdList;
    }

    @Override
    public List<BudgetType> getBudgetTypesList()
    {
        // While a reload of all budget types is pending, null is returned instead of the cached
        // _budgetTypes.
        return (_needReloadAllBudgetTypes) ? null : _budgetTypes;
    }

    public List<Budget> getBudgetsForActivity(Integer consumerPromotionActivityId)
    {
    	// Returns null for an activity id with no budgets. A null id fails on unboxing to int.
    	return _activitiesBudgets.get(consumerPromotionActivityId);
    }

    public List<Budget> getBudgetsForObject(Integer consumerPromotionObjectId)
    {
        // Returns null for an object id with no budgets. A null id fails on unboxing to int.
        return _budgetsForObjectByObject.get(consumerPromotionObjectId);
    }

    @Override
    public List<Budget> getBudgetsList()
    {
	    // A new list is built on every call from the header, activity and object budgets, then
	    // sorted, so changing it leaves the fields untouched.
	    List<Budget> budgets = new ArrayList<Budget>();

        if (_budgets != null)
        {
        	budgets.addAll(_budgets);
        }

        if (_activityBudgets != null)
        {
        	budgets.addAll(_activityBudgets);
        }

        budgets.addAll(_allBudgetsForObjects);

		BudgetByTypeAndVerificationModeComparator budgetComparator = new BudgetByTypeAndVerificationModeComparator();

		Collections.sort(budgets, budgetComparator);

		return budgets;
    }

    public List<Budget> getBudgetsListForActivities()
    {
		List<Budget> budgets = new ArrayList<Budget>();

        if (_budgets != null)
        {
            for (Budget budget : _budgets)
            {
                BudgetType budgetType = budget.getBudgetType();
                BudgetOperationValueType operationType = budgetType.getBudgetOperationValueType();

                // Case numbers are positions in the operation value type switch table.
                switch ($SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType()[operationType.ordinal()])
                {
                    case 8:
                    case 9:
                        budgets.add(budget);
                        break;
                    default:
                        break;
                }
            }
        }

        if (_activityBudgets != null)
        {
            for (Budget budget : _activityBudgets)
            {
                BudgetType budgetType = budget.getBudgetType();
                BudgetOperationValueType operationType = budgetType.getBudgetOperationValueType();

                switch ($SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType()[operationType.ordinal()])
                {
                    case 19:
                        // Budgets that reach this case require _currentEditedActivity to be set,
                        // because it is dereferenced here.
                        Integer activityId = _currentEditedActivity.getConsumerPromotionActivityId();

                        // A budget with no time entity element always applies. Otherwise it is
                        // kept only when its activity dimension matches the edited activity.
                        if (budget.getTimeEntityElementId() == null || this.isActivityDimensionMatched(budget.getBudgetType(), budget.getTimeEntityElementId(), activityId))
                        {
                            budgets.add(budget);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

		return budgets;
    }

    public int getBudgetsListSize() throws Exception
    {
        int budgetSize;

        if (!_isNew && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudget = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetSize = (selectedBudget == null) ? 0 : 1;
        }
        else
        {
            int budgetCount;

            // Must keep the same condition as getBudgetTypeIdList: while a budget has to be picked
            // and the original types and budgets are loaded, the original budgets are counted
            // instead of the combined current list.
            if (userMustSelectBudget() && _originalBudgetTypes != null && !_originalBudgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                budgetCount = _originalBudgets.size();
            }
            else
            {
                budgetCount = getBudgetsList().size();
            }

            // Collapses the count to three levels: no budgets gives 0, one gives 1, any larger
            // count gives 2 (five budgets also give 2). Callers can tell none, one and many apart,
            // not the exact count.
            budgetSize = budgetCount > 0 ? (budgetCount > 1 ? 2 : 1) : 0;
        }

        return budgetSize;
    }

    public Integer getCanBeEdited() throws Exception
    {
        // While actions are blocked, editing is refused before the status and party role are
        // checked.
        if (_blockActions)
        {
            return 0;
        }

        boolean canBeEdited = !this.isInStatusWithDeletedMarker();

        return (this.getPartyRole().isReadOnly() || !canBeEdited) ? 0 : 1;
    }

	public int getCanBeRemoved() throws Exception
	{
        // While actions are blocked, removal is refused before the type, definition and status are
        // checked.
        if (_blockActions)
        {
            return 0;
        }

        ConsumerPromotionType type = getConsumerPromotionType();

        boolean detailedCentralContract = false;

        if (type != null)
        {
            Integer initMethod = type.getInitializationMethod();

            if (initMethod != null && initMethod == 4)
            {
                detailedCentralContract = true;
            }
        }

        boolean automaticRegistration = false;

        ConsumerPromotionDefinition definition = this.getConsumerPromotionDefinition();

        if (definition != null)
        {
            ConsumerPromotionRegistrationMode registrationMode = definition.getPromotionTypeRegistrationMode();

            if (registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication) ||
                registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticForAllPartyRoleInProfile))
            {
                automaticRegistration = true;
            }
        }

        // The remove button is withheld only when both conditions hold; either one alone leaves
        // the decision to the status check.
        boolean avoidRemoveButton = detailedCentralContract && automaticRegistration;

        // Removal also requires the promotion to be in a status carrying the new marker, and the
        // party role must not be read-only.
        boolean canBeRemoved = this.isInStatusWithNewMarker() && !avoidRemoveButton;

        return (this.getPartyRole().isReadOnly() || !canBeRemoved) ? 0 : 1;
    }

    public Integer getClientPartyRoleId()
	{
		return _clientPartyRoleId;
	}

    public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
    {
        if (!Binding.objectsEqual(clientPartyRoleId, _clientPartyRoleId))
        {
            // The cached party role and its short name are cleared only on a real change, so they
            // are looked up again for the new id.
            this._partyRole = null;
            this._partyRoleShortName = null;

            _clientPartyRoleId = clientPartyRoleId;

            // Template roles are copied again only when the client actually changed and a template
            // is attached.
            if (_templateConsumerPromotion != null)
            {
                this.copySingleConsumerPromotionRolesFromTemplate();
            }
        }

        // Budgets are reloaded and defaults recomputed even when the id did not change, provided a
        // type is set and ifDateStart holds.
        if (_consumerPromotionTypeId != null && this.ifDateStart())
        {
            loadBudgets();
        }


        determineDefaultFieldValue();

        this.onPropertyChange("ClientPartyRoleId", clientPartyRoleId);
        this.modified();
    }

    public String getComments()
    {
        return _comments;
    }

    public void setComments(String comments) throws Exception
    {
        _comments = comments;

        this.onPropertyChange("Comments", comments);
        this.modified();
    }

	public Communication getCommunication()
	{
		return _communication;
	}

	public void setCommunication(Communication communication)
	{
		_communication = communication;
	}

	public Integer getCommunicationId()
	{
		return _communicationId;
	}

	public void setCommunicationId(Integer communicationId) throws Exception
	{
		this._communicationId = communicationId;
        this.onPropertyChange("CommunicationId", communicationId);
        this.modified();
	}

    public CommunicationRepository getCommunicationRepository() throws Exception
    {
        return (CommunicationRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Communication.getValue());
    }

    @Override
	public Integer getCommunicationTaskId()
	{
		return _communicationTaskId;
	}

	public void setCommunicationTaskId(Integer communicationTaskId)
	{
		_communicationTaskId = communicationTaskId;
	}

	public ConsumerPromotionDefinition getConsumerPromotionDefinition()
	{
		return _consumerPromotionDefinition;
	}
}
