package mobile.touch.domain.entity.consumerpromotion;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.budget.UseBudgetByContractActivityConcerns;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.CommandMultiplicationProvider;

/**
 * Consumer promotion entity: supplies cost, quantity and activity counts for budget checks, and
 * keeps cached validation behaviours for its fields.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport,
		CommandMultiplicationProvider {
	private static final String DATE_START_REQUIRED_ERROR;
	private static final String DATE_START_MIN_ERROR;
	private static final String DATE_START_MAX_ERROR;
	private static final String RANGE_VALUE_ERROR_MESSAGE;

	private ConsumerPromotionTypeRepository getConsumerPromotionTypeRepository()
			throws Exception {
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionTypeRepository) repositoryFactory.getEntityRepository(EntityType.ConsumerPromotionType.getValue());
	}

	/**
	 * The list and its single Behavior are created once and reused. Every call overwrites the same
	 * value, so all holders of the list see the latest setting.
	 */
	private List<Behavior> getContractCostVisibleBehavior(boolean isVisible) {
		Behavior currentBehavior;

		if (this._centralContractsDetailedHiddenBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.Visible);

			this._centralContractsDetailedHiddenBehavior = new ArrayList<Behavior>();
			this._centralContractsDetailedHiddenBehavior.add(currentBehavior);
		}
		else {
			currentBehavior = this._centralContractsDetailedHiddenBehavior.get(0);
		}

		currentBehavior.setValue(isVisible);

		return this._centralContractsDetailedHiddenBehavior;
	}

	private BigDecimal getCostOfAllObjectsOfCategory()
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, false, null, null, null);
		return getCostOfObjects(consumerPromotionObjects);
	}

	/**
	 * Null costs are skipped, so an empty list or all-null costs sum to zero. Adding with
	 * RoundUtils.RoundMathContext rounds each partial sum.
	 */
	private BigDecimal getCostOfObjects(List<ConsumerPromotionObject> objects) {
		BigDecimal cost = BigDecimal.ZERO;
		for (ConsumerPromotionObject object : objects) {
			BigDecimal objectCost = object.getCost();
			if (objectCost != null) {
				cost = cost.add(objectCost, RoundUtils.RoundMathContext);
			}
		}

		return cost;
	}

	private BigDecimal getCostOfObjectsOfCategory(BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, true, budgetType, budgetProductDimensionElementType, productEntityElementId);
		return getCostOfObjects(consumerPromotionObjects);
	}

	/**
	 * Read once and cached. No parameter or no value gives false, and any non-zero integer gives
	 * true.
	 */
	private boolean getCreateConsumerPromotionFromTemplate()
			throws Exception {

		if (this._createConsumerPromotionFromTemplate == null) {
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

			// 258: application parameter for creating the promotion from a template
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(258, this._consumerPromotionTypeId, this);
			this._createConsumerPromotionFromTemplate = (appParameterValue == null ? false : (appParameterValue.hasValue() ? (appParameterValue.getValueAsInt() != 0) : false));

			return this._createConsumerPromotionFromTemplate;
		}

		return this._createConsumerPromotionFromTemplate;
	}

	private Bitmap getFirstThumbnailFromCollection(AttributePhotoCollectionValue photoCollection) {
		AttributePhotoValue value = (AttributePhotoValue) photoCollection.getValue().get(0);
		return value.getThumbnail();
	}

	/**
	 * Same reuse pattern as getContractCostVisibleBehavior.
	 */
	private List<Behavior> getNewBehavior() {
		Behavior currentBehavior;

		if (this._newBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.ReadOnly);

			this._newBehavior = new ArrayList<Behavior>();
			this._newBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._newBehavior.get(0);
		}

		// Read-only as soon as the promotion id is non-zero; id 0 is the state in which the
		// stored-data queries are skipped.
		currentBehavior.setValue(!(this._consumerPromotionId == 0));

		return this._newBehavior;
	}

	private BigDecimal getNumberOfActivity(Budget budget, Integer activityEntityElementId) throws Exception {
		BudgetType budgetDimensionElementType = budget.getBudgetType();
		SparseArray<ConsumerPromotionActivity> activities = getActivities();
		BudgetDimensionElementType timeDimensionElementType = budgetDimensionElementType.getDimensionElementTypeFor(BudgetDimensionType.Time);
		Integer budgetEntityElementId = budget.getTimeEntityElementId();

		int activitiesCount = activities.size();
		List<Integer> activityIds = new ArrayList<Integer>();
		BudgetManager budgetManager = new BudgetManager(this);

		for (int index = 0; index < activitiesCount; index++) {
			ConsumerPromotionActivity currentActivity = activities.valueAt(index);

			Integer currentActivityTimeEntityElementId = null;
			// The activity's time element is worked out only when the budget has a time element
			// definition. Otherwise it stays null and only the -2 case can match it.
			if (budget.getBudgetTimeDimensionElementDefinitionId() != null) {
				currentActivityTimeEntityElementId = budgetManager.determineTimeEntityElementId(currentActivity, budgetDimensionElementType, budget.getBudgetTimeDimensionElementDefinitionId());
			}

			if (timeDimensionElementType != null) {
				// A value of -2 counts an activity for every time element, even one whose time
				// element stays null; any other value must equal that activity's time element.
				// activityEntityElementId must not be null, since equals is called on it.
				if (isActivityDimensionMatched(budgetDimensionElementType, budgetEntityElementId, currentActivity.getConsumerPromotionActivityId()) && (activityEntityElementId.equals(currentActivityTimeEntityElementId) || (activityEntityElementId == -2))) {
					activityIds.add(currentActivity.getConsumerPromotionActivityId());
				}
			}
			else {
				activityIds.add(currentActivity.getConsumerPromotionActivityId());
			}
		}

		return getNumberOfActivity(activityIds);
	}

	/**
	 * Count = stored quantity of the listed activities, without the one being edited, plus the
	 * edited activity's own quantity. Example: 3 stored and an edited activity with no quantity
	 * gives 4. The stored lookup is skipped when the list is empty or the promotion id is 0.
	 */
	private BigDecimal getNumberOfActivity(List<Integer> budgetAndConditions)
			throws Exception {
		BigDecimal numberOfActivity = BigDecimal.ZERO;

		if (!budgetAndConditions.isEmpty() && this._consumerPromotionId != 0) {
			Integer editedActivityId = null;
			if (this._currentEditedActivity != null) {
				Integer currentEditedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
				if (currentEditedActivityId != null) {
					editedActivityId = currentEditedActivityId;
				}
			}

			if (editedActivityId != null) {
				// editedActivityId is an Integer, so this calls remove(Object) and removes by
				// value, not by index. It also changes the caller's list.
				budgetAndConditions.remove(editedActivityId);
			}

			BigDecimal numberOfActivitiesInPromotion = getConsumerPromotionActivityRepository().getActivitiesQuantityForPromotion(this._consumerPromotionId, this._consumerPromotionTypeId, budgetAndConditions);

			numberOfActivity = numberOfActivity.add(numberOfActivitiesInPromotion);
		}

		if (this._currentEditedActivity != null) {
			// An edited activity with no quantity counts as 1.
			BigDecimal quantity = BigDecimal.valueOf(this._currentEditedActivity.getQuantity() != null ? this._currentEditedActivity.getQuantity() : 1);

			if (quantity != null) {
				numberOfActivity = numberOfActivity.add(quantity);
			}
		}

		return numberOfActivity;
	}

	/**
	 * A promotion always counts as exactly one contract.
	 */
	private BigDecimal getNumberOfContract() {
		return BigDecimal.ONE;
	}

	/**
	 * Collects objects only from categories marked for the budget and supporting the asked feature
	 * (quantities or values). Objects with a null quantity or cost are skipped. When
	 * isBudgetToProduct is false, the dimension arguments are never read, which is why callers
	 * pass null.
	 */
	private List<ConsumerPromotionObject> getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature objectFeature, boolean isBudgetToProduct, BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		List<ConsumerPromotionObject> objects = new ArrayList<ConsumerPromotionObject>();
		ConsumerPromotionTypeObjectCategoryRepository typeRepository = getConsumerPromotionTypeObjectCategoryRepository();

		SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = getObjects();
		int currentCategoryNumer = objectsByCategory.size();
		for (int categoryIndex = 0; categoryIndex < currentCategoryNumer; categoryIndex++) {
			int objectCategoryId = objectsByCategory.keyAt(categoryIndex);
			// The category type found here is dereferenced without a null check.
			ConsumerPromotionTypeObjectCategory objectCategoryType = typeRepository.getType(objectCategoryId, getConsumerPromotionTypeId());

			if (objectCategoryType.isIncludeInBudget()) {
				boolean isObjectFeatureActive =
						((objectFeature.equals(ConsumerPromotionObject.ObjectFeature.Quantity) && objectCategoryType.getSupportsQuantities())
								|| (objectFeature.equals(ConsumerPromotionObject.ObjectFeature.Cost) && objectCategoryType.getSupportsValues()));

				if (isObjectFeatureActive) {
					SparseArray<ConsumerPromotionObject> objectsOfCategory = objectsByCategory.valueAt(categoryIndex);

					int currentObjectsOfCategoryNumer = objectsOfCategory.size();
					for (int objectIndex = 0; objectIndex < currentObjectsOfCategoryNumer; objectIndex++) {
						ConsumerPromotionObject currentObjectOfCategory = objectsOfCategory.valueAt(objectIndex);

						switch (objectFeature) {
							case Quantity:
								BigDecimal objectQuantity = currentObjectOfCategory.getPseudoQuantity();

								if (objectQuantity != null) {
									if (!isBudgetToProduct ||
											isObjectDimensionMatched(budgetType, budgetProductDimensionElementType, productEntityElementId, currentObjectOfCategory.getObjectEntityId(), currentObjectOfCategory.getObjectEntityElementId())) {
										objects.add(currentObjectOfCategory);
									}
								}
								break;
							case Cost:
								BigDecimal objectValue = currentObjectOfCategory.getCost();

								if (objectValue != null) {
									if (!isBudgetToProduct ||
											isObjectDimensionMatched(budgetType, budgetProductDimensionElementType, productEntityElementId, currentObjectOfCategory.getObjectEntityId(), currentObjectOfCategory.getObjectEntityElementId())) {
										objects.add(currentObjectOfCategory);
									}
								}

								break;
							default:
								break;
						}
					}
				}
			}
		}

		return objects;
	}

	/**
	 * Same sum as getPromotionWithActivityCost but over planned costs. Only the planned cost is
	 * used here, with no fallback to the actual cost.
	 */
	private BigDecimal getPlannedPromotionWithActivityCost()
			throws Exception {
		BigDecimal cost = BigDecimal.ZERO;
		if (this._planedCost != null) {
			cost = cost.add(this._planedCost);
		}
		Integer editedActivityId = null;

		if (this._consumerPromotionId != 0) {
			if (this._currentEditedActivity != null) {
				editedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
			}
			BigDecimal plannedCostOfActivities = getConsumerPromotionActivityRepository().getActivitiesPlannedCostForPromotion(this._consumerPromotionId, editedActivityId, this._consumerPromotionTypeId);

			cost = cost.add(plannedCostOfActivities);
		}

		if (this._currentEditedActivity != null) {
			BigDecimal currentActivityPlannedCost = this._currentEditedActivity.getPlannedCost();
			if (currentActivityPlannedCost != null) {
				cost = cost.add(currentActivityPlannedCost);
			}
		}

		return cost;
	}

	/**
	 * The actual cost wins once set; until then the planned cost stands in, which may also be
	 * null.
	 */
	private BigDecimal getPromotionCost() {
		return (this._cost != null ? this._cost : this._planedCost);
	}

	/**
	 * Total = own cost + stored cost of the other activities + cost of the edited activity. The
	 * edited one is passed to the query to be left out, so it is not counted twice. Example: cost
	 * 100, others 50, edited 20 gives 170. Null parts add nothing.
	 */
	private BigDecimal getPromotionWithActivityCost()
			throws Exception {
		BigDecimal cost = BigDecimal.ZERO;
		if (this._cost != null) {
			cost = cost.add(this._cost);
		}

		Integer editedActivityId = null;

		if (this._consumerPromotionId != 0) {
			if (this._currentEditedActivity != null) {
				editedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
			}
			BigDecimal realiseCostOfActivities = getConsumerPromotionActivityRepository().getActivitiesCostForPromotion(this._consumerPromotionId, editedActivityId, this._consumerPromotionTypeId);

			cost = cost.add(realiseCostOfActivities);
		}

		if (this._currentEditedActivity != null) {
			BigDecimal currentActivityCost = this._currentEditedActivity.getCost();
			if (currentActivityCost != null) {
				cost = cost.add(currentActivityCost);
			}
		}

		return cost;
	}

	private BigDecimal getQuantityOfAllObjectsOfCategory()
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, false, null, null, null);
		return getQuantityOfObjects(consumerPromotionObjects);
	}

	/**
	 * Null quantities are skipped, and the sum is rounded at each step as in getCostOfObjects.
	 */
	private BigDecimal getQuantityOfObjects(List<ConsumerPromotionObject> objects) {
		BigDecimal quantity = BigDecimal.ZERO;

		for (ConsumerPromotionObject object : objects) {
			BigDecimal objectQuantity = object.getPseudoQuantity();
			if (objectQuantity != null) {
				quantity = quantity.add(objectQuantity, RoundUtils.RoundMathContext);
			}
		}

		return quantity;
	}

	private BigDecimal getQuantityOfObjectsOfCategory(BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, true, budgetType, budgetProductDimensionElementType, productEntityElementId);
		return getQuantityOfObjects(consumerPromotionObjects);
	}

	/**
	 * Same reuse pattern; read-only follows existsLockBudget() on each call.
	 */
	private List<Behavior> getReadOnlyBehavior() {
		Behavior currentBehavior;

		if (this._readOnlyBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.ReadOnly);

			this._readOnlyBehavior = new ArrayList<Behavior>();
			this._readOnlyBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._readOnlyBehavior.get(0);
		}

		currentBehavior.setValue(existsLockBudget());

		return this._readOnlyBehavior;
	}

	/**
	 * Same reuse pattern; the value is always true.
	 */
	private List<Behavior> getRequiredBehavior() {
		Behavior currentBehavior;

		if (this._requiredBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.Required);

			this._requiredBehavior = new ArrayList<Behavior>();
			this._requiredBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._requiredBehavior.get(0);
		}

		currentBehavior.setValue(true);

		return this._requiredBehavior;
	}

	private StatusRepository getStatusRepository()
			throws Exception {
		if (this._statusRepository == null) {

			RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
			this._statusRepository = (StatusRepository) repositoryFactory.getEntityRepository(EntityType.Status.getValue());

		}

		return this._statusRepository;
	}

	/**
	 * Returns the first budget type, in list order, whose attributes to lock include the id.
	 * Returns null when none does or no budget types are loaded.
	 */
	private BudgetType getTypeByAttributeId(Integer attributeId) {
		BudgetType budgetType = null;

		if (_budgetTypes != null) {
			boolean found = false;
			Iterator<BudgetType> iterationData = _budgetTypes.iterator();

			while (iterationData.hasNext() && !found) {
				BudgetType currentBudgetType = iterationData.next();

				List<Integer> attributesToLock = currentBudgetType.getAttributesToLock();

				if (attributesToLock != null) {
					if (attributesToLock.contains(attributeId)) {
						found = true;
						budgetType = currentBudgetType;
					}
				}
			}
		}

		return budgetType;
	}

	/**
	 * Read once and cached. No parameter or no value falls back to AllContract.
	 */
	private int getUseBudgetByContractActivityConcerns()
			throws Exception {
		int useBudgetByContractActivityConcerns = UseBudgetByContractActivityConcerns.AllContract.getValue();

		if (this._useBudgetByContractActivityConcerns == null) {
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			// 225: application parameter for how the budget is used by contract activities
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(225, this._consumerPromotionTypeId);

			if (appParameterValue != null) {
				if (appParameterValue.hasValue()) {
					useBudgetByContractActivityConcerns = appParameterValue.getValueAsInt();
				}
			}

			this._useBudgetByContractActivityConcerns = useBudgetByContractActivityConcerns;
		}
		else {
			useBudgetByContractActivityConcerns = this._useBudgetByContractActivityConcerns;
		}

		return useBudgetByContractActivityConcerns;
	}

	/**
	 * True whenever the user must select a budget. Otherwise true only when a start date is set.
	 */
	private boolean ifDateStart()
			throws Exception {
		boolean result = true;

		if (!userMustSelectBudget()) {
			if (this._dateStart != null) {
				result = true;
			}
			else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Computed only once; a create date that is already set is kept.
	 */
	private void initializeCreateDate()
			throws Exception {
		if (this._createDate == null) {
			this._createDate = findCreateDate(this._communicationId, this._systemCreateDate);
		}
	}

	private void initializeNew() {
		this._creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

		// Seconds and milliseconds are cleared, so the create date holds only up to minutes.
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.set(Calendar.MILLISECOND, 0);
		calendarDate.set(Calendar.SECOND, 0);

		this._systemCreateDate = new Date(calendarDate.getTime());
		this._isLocal = true;

		// entity will be created - prepare
		this._isEditMode = true;
		this._isNew = true;
	}

	/**
	 * The map goes from budget type to time element to activity ids. Any missing level means no
	 * match.
	 */
	private boolean isActivityDimensionMatched(BudgetType budgetType, Integer activityEntityElementId, Integer activityId) {
		boolean matched = false;

		Map<Integer, List<Integer>> dimensionMap = this._activityCategorisationByBudgetType.get(budgetType);

		if (dimensionMap != null) {
			List<Integer> activities = dimensionMap.get(activityEntityElementId);
			if (activities != null) {
				matched = activities.contains(activityId);
			}
		}

		return matched;
	}

	/**
	 * Returns the validation of the first schedule, in list order, whose range holds the start
	 * date. If none holds it, returns the first schedule in list order that starts after the start
	 * date, which may not be the earliest. Returns null with no definition, no start date or no
	 * schedules. Sets _validSchedule as a side effect, to null when nothing fits.
	 */
	@Nullable
	private PropertyValidation isInAnyShedule()
			throws Exception {
		final PropertyValidation returnValidation;

		final ConsumerPromotionDefinition temporaryConsumerPromotionDefinition = getConsumerPromotionDefinition();

		if (temporaryConsumerPromotionDefinition != null && _dateStart != null) {
			final List<ActionDefinitionSchedule> actionDefinitionSchedules =
					temporaryConsumerPromotionDefinition.getAllSchedules();
			if (actionDefinitionSchedules != null && !actionDefinitionSchedules.isEmpty()) {
				Iterator<ActionDefinitionSchedule> iterator = actionDefinitionSchedules.iterator();

				ActionDefinitionSchedule firstFutureScheduleFound = null;
				PropertyValidation firstFutureScheduleFoundValidation = null;
				PropertyValidation validation = null;
				while (validation == null && iterator.hasNext()) {
					final ActionDefinitionSchedule currentSchedule = iterator.next();
					final Date scheduleStartDate = currentSchedule.getDateStart();
					final PropertyValidation currentScheduleValidation = EntityValidationHelper.validateDate(this,
							"DateStart",
							this._dateStart,
							ConsumerPromotion.DATE_START_REQUIRED_ERROR,
							true,
							scheduleStartDate,
							ConsumerPromotion.DATE_START_MIN_ERROR,
							currentSchedule.getDateEnd(),
							ConsumerPromotion.DATE_START_MAX_ERROR,
							ConsumerPromotion.RANGE_VALUE_ERROR_MESSAGE);
					if (currentScheduleValidation.isCorrect()) {
						validation = currentScheduleValidation;
						_validSchedule = currentSchedule;
					}
					else if (firstFutureScheduleFound == null && scheduleStartDate.after(this._dateStart)) {
						firstFutureScheduleFound = currentSchedule;
						firstFutureScheduleFoundValidation = currentScheduleValidation;
					}
				}

				if (validation == null) {
					validation = firstFutureScheduleFoundValidation;
					_validSchedule = firstFutureScheduleFound;
				}

				returnValidation = validation;
			}
			else {
				returnValidation = null;
			}
		}
		else {
			returnValidation = null;
		}

		return returnValidation;
	}

	/**
	 * True when the status has any of the Executed, Realized or Accepted markers. A null marker
	 * list gives false.
	 */
	private boolean isInStatusWithEndMarker()
			throws Exception {
		boolean returnValue = false;

		List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
		if (statusMarkerDefinitions != null) {
			if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Executed)
					|| StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Realized)
					|| StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Accepted)) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	private boolean _isEditMode;
	private boolean _isNew;
	private int _consumerPromotionId;
	private Integer _communicationId;
	private Integer _consumerPromotionTypeId;
	private Integer _creatorPartyRoleId;
	private Date _systemCreateDate;
	private ActionDefinitionSchedule _validSchedule;
	private Boolean _createConsumerPromotionFromTemplate;
	private ConsumerPromotionActivity _currentEditedActivity;

	private List<Behavior> _centralContractsDetailedHiddenBehavior;
	private List<Behavior> _requiredBehavior;
	private List<Behavior> _readOnlyBehavior;
	private List<Behavior> _newBehavior;
	private boolean _isLocal;
	private Integer _useBudgetByContractActivityConcerns;
	private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
	private StatusRepository _statusRepository;
	private Date _dateStart;
	private BigDecimal _planedCost;
	private BigDecimal _cost;
	private Date _createDate;
}
