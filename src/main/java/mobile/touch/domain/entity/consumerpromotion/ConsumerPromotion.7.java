package mobile.touch.domain.entity.consumerpromotion;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;

import neon.core.component.CommandMultiplicationProvider;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Promotion realization entity.
 */
public class ConsumerPromotion
        extends BudgetAttributeSupport
        implements
        IActivityExecution,
        IBudgetFactSupport,
        DerivedDocumentSupport,
        CommandMultiplicationProvider
{
    /* Fields. */
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;

    private int _consumerPromotionId;
    private boolean _isLocal;
    private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
    /**
     * Activity budgets keyed by activity, rebuilt by loadActivitiesBudget.
     */
    private SparseArray<List<Budget>> _activitiesBudgets = new SparseArray<>();
    /**
     * Budget types mapped to activity categorisation, emptied and rebuilt together with the
     * activity budgets.
     */
    private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<>();
    private Integer _statusId;
    /**
     * Objects grouped by object category id, then by object.
     */
    private SparseArray<SparseArray<ConsumerPromotionObject>> _consumerPromotionObjects;
    private Integer _consumerPromotionTypeId;
    private Integer _selectedBudgetUseDefinitionId;

    private List<Budget> _activityBudgets;
    /**
     * Flags set when a budget structure or time dimension attribute changes.
     */
    private boolean _budgetStructureDimensionAttributeChanged;
    private boolean _budgetTimeDimensionAttributeChanged;
    private List<Budget> _budgets;

    /**
     * Each object budget at most once, across all included categories.
     */
    private List<Budget> _allBudgetsForObjects = new ArrayList<>();
    /**
     * Budgets per consumer promotion object id.
     */
    private SparseArray<List<Budget>> _budgetsForObjectByObject = new SparseArray<>();
    /**
     * Budget types mapped to product categorisation, filled only from product objects.
     */
    private Map<BudgetType, Map<Integer, List<Integer>>> _objectCategorisationByBudgetType = new HashMap<>();
    /**
     * Snapshot of the loaded budget types, kept only when the user must select a budget.
     */
    private List<BudgetType> _originalBudgetTypes;

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
                                                         BudgetOperationValueType operationValueType,
                                                         BudgetDimensionElementType budgetDimensionElementType,
                                                         Integer entityElementId,
                                                         boolean isSalesPromotionDimension,
                                                         BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                         Integer salesPromotionEntityElementId)
    {
        BigDecimal result;

        try
        {
            // 20: quantity of objects in category, 21: cost of objects in category.
            switch ($SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType()[operationValueType.ordinal()])
            {
                case 20:
                    result = this.getQuantityOfObjectsOfCategory(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case 21:
                    result = this.getCostOfObjectsOfCategory(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                // Operation value types other than the two category cases always yield zero for a
                // promotion.
                default:
                    result = BigDecimal.ZERO;
                    break;
            }

            // A null from either helper becomes zero, so callers always receive a non-null value.
            if (result == null)
            {
                result = BigDecimal.ZERO;
            }
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);

            result = BigDecimal.ZERO;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // The hash is only the id. Every unsaved promotion has id 0 and shares that hash, and the
        // hash changes once an id is assigned. Do not keep a new promotion in a hash-based
        // collection across its first save.
        return this._consumerPromotionId;
    }

    public boolean isAutomaticGeneratedCentralContactDetaited() throws Exception
    {
        ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();
        boolean isCentralContractsDetailed = false;
        if (consumerPromotionType != null)
        {
            Integer initializationMethod = consumerPromotionType.getInitializationMethod();
            // Only this initialization method counts as detailed central contracts.
            if (initializationMethod != null && initializationMethod.intValue() == 4)
            {
                isCentralContractsDetailed = true;
            }
            else
            {
                isCentralContractsDetailed = false;
            }
        }

        boolean isAutomaticRegistration = false;
        ConsumerPromotionDefinition consumerPromotionDefinition = getConsumerPromotionDefinition();
        if (consumerPromotionDefinition != null)
        {
            ConsumerPromotionRegistrationMode registrationMode = consumerPromotionDefinition.getPromotionTypeRegistrationMode();
            // Only the two automatic registration modes count as automatic registration.
            if (!registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication)
                    && !registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticForAllPartyRoleInProfile))
            {
                isAutomaticRegistration = false;
            }
            else
            {
                isAutomaticRegistration = true;
            }
        }

        // Both conditions must hold. A missing promotion type or definition leaves its flag false,
        // so the result is false.
        return isCentralContractsDetailed && isAutomaticRegistration;
    }

    public boolean isBudgetStructureDimensionAttributeChanged()
    {
        return _budgetStructureDimensionAttributeChanged;
    }

    public boolean isBudgetTimeDimensionAttributeChanged()
    {
        return _budgetTimeDimensionAttributeChanged;
    }

    public boolean isDeleted()
    {
        EntityState state = getState();
        // A null state counts as not deleted.
        return state != null && state.equals(EntityState.Deleted);
    }

    @Override
    public boolean isInStatus(@Nullable Integer statusId) throws Exception
    {
        // A null status means "any status carrying the executed marker"; otherwise the ids must
        // match exactly, and an unset status never matches.
        return statusId == null ? isInStatusWithMarkerExecuted() : _statusId != null && _statusId.equals(statusId);
    }

    public boolean isInStatusWithDeletedMarker() throws Exception
    {
        boolean result = false;
        List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
        // Without status markers the promotion is not in a status with that marker.
        if (statusMarkers != null)
        {
            result = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Deleted);
        }

        return result;
    }

    public boolean isInStatusWithMarkerExecuted()
    {
        return isStatusHasMarkerExecuted(_statusId);
    }

    public boolean isInStatusWithNewMarker() throws Exception
    {
        boolean result = false;
        List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
        if (statusMarkers != null)
        {
            result = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.New);
        }

        return result;
    }

    public boolean isLocalPromotion()
    {
        return _isLocal;
    }

    public boolean isNew()
    {
        // An id of 0 marks a promotion that has not been persisted yet.
        return _consumerPromotionId == 0;
    }

    @Override
    public boolean isProductLineUndeleted(Integer productEntityElementId)
    {
        // No product line is ever treated as deleted for a promotion.
        return true;
    }

    @Override
    public boolean isStatusChangedToStatus(@Nullable Integer statusId) throws Exception
    {
        // The result is true only if the status changed in this edit and the new status matches;
        // null again means any status with the executed marker.
        boolean result = true;
        if (statusId == null)
        {
            if (!didStatusChanged() || !isInStatusWithMarkerExecuted())
            {
                result = false;
            }
        }
        else if (!didStatusChanged() || _statusId == null || !_statusId.equals(statusId))
        {
            result = false;
        }

        return result;
    }

    /* Woven code. */

    private static final void headerPersist_aroundBody8(ConsumerPromotion ajc$this, JoinPoint point)
    {
        // Every Throwable leaves through rethrow$, so checked exceptions reach the caller of
        // headerPersist.
        try
        {
            ajc$this.persistBody();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void headerPersist() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            // The before advice runs first, then the around advice wraps the body. The after
            // advice sits in finally, so it runs even when persisting throws.
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            headerPersist_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    private static final void loadActivities_aroundBody10(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // The activity set is replaced, not merged, on each load.
            ConsumerPromotionActivityRepository activitiesRepository = ajc$this.getConsumerPromotionActivityRepository();

            ajc$this._consumerPromotionActivities = activitiesRepository.findActivitiesForPromotionRealization(ajc$this);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadActivities() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
            loadActivities_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
        }
    }

    private static final void loadActivitiesBudget_aroundBody12(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // Activities are reloaded first so the budgets below match the current set. The three
            // caches are then emptied, so activities that no longer qualify leave no stale budgets
            // behind.
            ajc$this.reloadActivities();

            SparseArray<ConsumerPromotionActivity> activities = ajc$this.getActivities();
            ajc$this._activityCategorisationByBudgetType.clear();
            // The flat activity budget list is dropped, not cleared; anything reading it must cope
            // with null until it is rebuilt.
            ajc$this._activityBudgets = null;
            ajc$this._activitiesBudgets.clear();
            int activitiesSize = activities.size();
            for (int i = 0; i < activitiesSize; i++)
            {
                ConsumerPromotionActivity activity = activities.valueAt(i);
                ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType =
                        activity.getConsumerPromotionTypeAvailableActivityType(ajc$this._consumerPromotionTypeId);

                // Activities whose type is unavailable for this promotion type, or is not flagged
                // for budget inclusion, get no budget.
                if (consumerPromotionTypeAvailableActivityType != null && consumerPromotionTypeAvailableActivityType.isIncludeInBudget())
                {
                    ajc$this.loadActivityBudget(activity);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadActivitiesBudget() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
            loadActivitiesBudget_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
        }
    }

    private static final void loadBudgetData_aroundBody14(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // The parameterless load always skips the source fact log, and loads all header and
            // position budgets only when the user must pick a budget.
            ajc$this.loadBudgetData(true, ajc$this.userMustSelectBudget());
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadBudgetData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_7);
            loadBudgetData_aroundBody15$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_7);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_7);
        }
    }

    @Override
    public void loadBudgetData(boolean exceptSourceFactLog) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();

        // This overload replaces the whole budget list on each call.
        this._budgets = budgetRepository.loadBudgets(this, exceptSourceFactLog);
    }

    public void loadBudgetData(boolean exceptSourceFactLog, boolean loadAllHeaderAndPositionBudget) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();

        this._budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, loadAllHeaderAndPositionBudget);
    }

    private static final void loadBudgetTypeData_aroundBody16(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            BudgetTypeRepository budgetTypeRepository = (BudgetTypeRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.BudgetType.getValue());

            // Budget types depend on the selected budget use definition, so reload them after that
            // selection changes.
            ajc$this._budgetTypes = budgetTypeRepository.findDefinitionsForFact(ajc$this,
                    ajc$this._selectedBudgetUseDefinitionId);

            // A copy of the loaded types is kept only when the user must choose a budget. Later
            // edits to _budgetTypes leave it untouched, and the list is reused and refilled on
            // each load.
            if (ajc$this.userMustSelectBudget())
            {
                if (ajc$this._originalBudgetTypes == null)
                {
                    ajc$this._originalBudgetTypes = new ArrayList<>();
                }

                ajc$this._originalBudgetTypes.clear();
                ajc$this._originalBudgetTypes.addAll(ajc$this._budgetTypes);
            }

            // Relations are loaded after _budgetTypes is set because they are derived from it.
            ajc$this.loadBudgetTypeDataRelation();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadBudgetTypeData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_8);
            loadBudgetTypeData_aroundBody17$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_8);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_8);
        }
    }

    private static final void loadBudgetsForObjects_aroundBody18(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            BudgetRepository budgetRepository = ajc$this.getBudgetRepository();

            // Objects are reloaded before the caches are rebuilt. All three object budget caches
            // are emptied first, so removed objects leave nothing behind.
            ajc$this.reloadObjects();
            SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = ajc$this.getObjects();
            ajc$this._objectCategorisationByBudgetType.clear();
            ajc$this._allBudgetsForObjects.clear();
            ajc$this._budgetsForObjectByObject.clear();

            int categoriesCount = objectsByCategory.size();
            for (int categoryIndex = 0; categoryIndex < categoriesCount; categoryIndex++)
            {
                int consumerPromotionObjectCategoryId = objectsByCategory.keyAt(categoryIndex);
                ConsumerPromotionTypeObjectCategoryRepository consPromTypeObjCatRepository = ajc$this.getConsumerPromotionTypeObjectCategoryRepository();
                ConsumerPromotionTypeObjectCategory consPromTypeObjCat = consPromTypeObjCatRepository.getType(
                        consumerPromotionObjectCategoryId, ajc$this.getConsumerPromotionTypeId());
                // Categories without a type configuration for this promotion type, or not flagged
                // for budget inclusion, contribute no budgets.
                if (consPromTypeObjCat != null && consPromTypeObjCat.isIncludeInBudget())
                {
                    SparseArray<ConsumerPromotionObject> objects = objectsByCategory.valueAt(categoryIndex);
                    int objectsCount = objects.size();

                    for (int objectIndex = 0; objectIndex < objectsCount; objectIndex++)
                    {
                        ConsumerPromotionObject consumerPromotionObject = objects.valueAt(objectIndex);
                        // Budgets are loaded per object and per object entity element, skipping
                        // the source fact log.
                        List<Budget> budgetsForObject = budgetRepository.loadBudgets(consumerPromotionObject, consumerPromotionObject.getObjectEntityElementId(), null, true);

                        // Keyed by object id; a repeated id overwrites the earlier entry.
                        ajc$this._budgetsForObjectByObject.put(consumerPromotionObject.getConsumerPromotionObjectId(), budgetsForObject);

                        for (Budget budget : budgetsForObject)
                        {
                            // Only product objects feed the category breakdown, but budgets of
                            // every object type still go into the combined list below.
                            if (consumerPromotionObject.getObjectEntityId().intValue() == EntityType.Product.getValue())
                            {
                                ajc$this.addObjectCategorisation(consumerPromotionObject.getObjectEntityElementId(), budget);
                            }

                            // The combined list holds each budget once, compared by equals. The
                            // lookup is linear, so large budget sets grow quadratically.
                            if (!ajc$this._allBudgetsForObjects.contains(budget))
                            {
                                ajc$this._allBudgetsForObjects.add(budget);
                            }
                        }
                    }
                }
            }

        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadBudgetsForObjects() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_9);
            loadBudgetsForObjects_aroundBody19$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_9);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_9);
        }
    }

    private static final void loadObjects_aroundBody20(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            ConsumerPromotionObjectRepository objectRepository = (ConsumerPromotionObjectRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

            ajc$this._consumerPromotionObjects = objectRepository.findObjectsForPromotionRealization(ajc$this);

            // Cost is recalculated from positions after each load so it always matches the objects
            // just read.
            ajc$this.calculateCostFromPositions();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadObjects() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_10);
            loadObjects_aroundBody21$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_10);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_10);
        }
    }

    private static final void loadOtherBudgetData_aroundBody22(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // Activity budgets load before object budgets. Each step reloads its own source and
            // rebuilds its own caches, so the order does not share state.
            ajc$this.loadActivitiesBudget();
            ajc$this.loadBudgetsForObjects();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadOtherBudgetData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_11);
            loadOtherBudgetData_aroundBody23$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_11);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_11);
        }
    }

    private static final void lockBudgetAttributes_aroundBody24(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            ajc$this.lockAttributesFromBudgets();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void lockBudgetAttributes() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_12);
            lockBudgetAttributes_aroundBody25$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_12);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_12);
        }
    }
}
