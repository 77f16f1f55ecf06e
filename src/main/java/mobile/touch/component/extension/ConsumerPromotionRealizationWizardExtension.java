/*
 * Drives a multi-step wizard that edits a consumer promotion taken from the container's static
 * data. The constructor links the promotion to the current communication step. For a promotion
 * that is already stored, it opens a database transaction and loads the promotion's activities and
 * objects. afterInitialization swaps in this class's save, next and end handlers. Leaving the
 * first step persists the header on a background task and then re-runs the wizard's next handling
 * with the stored result. The details step and save validate activities, objects, mandatory
 * categories, roles and budgets. _promotionPersisted marks an open transaction, which the end
 * click or a finishing pause commits or rolls back.
 */
package mobile.touch.component.extension;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TabHost;

import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.wizard.OnCustomValdation;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.Wizard;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.service.BudgetManager;

import neon.core.R;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentComboBoxMediator;
import neon.core.rules.RulesManager;

/**
 * Extension for consumer promotion wizard.
 */
public class ConsumerPromotionRealizationWizardExtension extends BaseComponentCustomExtension
{
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	/**
	 * Key that findPromotionEntity uses to take the first promotion element from the container's
	 * static data.
	 */
	private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
	/**
	 * Step whose custom validation is _onCustomValidation; moving next from it and switching tabs
	 * to it trigger details validation and the refresh.
	 */
	private static final int DetailsStepIdentifier = 52864;
	/**
	 * Title for every dialog opened by showMessage.
	 */
	private static final String DescriptionTitle =
			Dictionary.getInstance().translate("31698eae-202d-4bbc-934a-8fc28fedd06b", "Uwaga!",
					ContextType.UserMessage);
	/**
	 * Step from which moving next starts the background header persist in
	 * handleSwitchToNextClicked.
	 */
	private static final int FirstStepIdentifier = 52846;
	/**
	 * Progress text shown while the promotion has not been persisted yet;
	 * PreGeneratePositionWaitnigMsg is shown once it has.
	 */
	private static final String GeneratePositionWaitnigMsg =
			Dictionary.getInstance().translate("febb4b73-815c-4881-9ef2-6f9805a449fc",
					"Proszę czekać, trwa generowanie pozycji...", ContextType.UserMessage);
	private static final String OkText = Dictionary.getInstance().translate("30242e18-af62-40d2-ad96-1cae5bd20335", "OK",
			ContextType.UserMessage);
	private static final String PreGeneratePositionWaitnigMsg =
			Dictionary.getInstance().translate("febb4b73-815c-4881-9ef2-6f9805a449fc",
					"Proszę czekać, trwa przegenerowanie pozycji...", ContextType.UserMessage);
	/**
	 * Component whose combo box mediator gets its refresh manager disabled in the constructor.
	 */
	private static final int TemplateConsumerPromotionComboBoxIdentifier = 108511;
	/**
	 * Running persist task, non-null while it runs so saveConsumerPromotionAsync starts no second
	 * one; onPostExecute clears it.
	 */
	private AsyncTask<Boolean, Void, Void> _asyncTask;
	/**
	 * Created lazily by validateBlockingBudgetsForActivitiesAndObjects and kept, so a verification
	 * still in progress resumes through validateBudgets(null) on the next attempt.
	 */
	private BudgetManager _blockingBudgetValidationService;
	/**
	 * Same lifecycle as the blocking manager, but used by the save handler for the promotion's own
	 * budgets.
	 */
	private BudgetManager _budgetValidationService;
	/**
	 * Connector whose transaction wraps every edit made while the wizard is open.
	 */
	private IDbConnector _connector;
	private ConsumerPromotion _consumerPromotion;
	private Wizard _control;
	private Step _detailsStep;
	/**
	 * Makes afterInitialization install listeners only once.
	 */
	private boolean _didInitialized;
	/**
	 * Mandatory category ids, computed once from rules against the promotion's state at the first
	 * check and reused afterwards.
	 */
	private List<Integer> _mandatoryCategoryIds;
	/**
	 * End handler the wizard had before replacement; handleEndClicked calls it before committing
	 * or rolling back.
	 */
	private OnEndClicked _originalEndListener;
	/**
	 * Hand-off from the background task: null means no result is pending, so the next click from
	 * the first step starts the task; otherwise it holds the task's validation outcome.
	 */
	private Boolean _resultFromAsyncTask;
	/**
	 * True while a transaction is open for a stored promotion; set by the constructor or after a
	 * successful header persist, cleared on commit or rollback.
	 */
	private boolean _promotionPersisted;
	private OnCustomValdation _onCustomValidation = new OnCustomValdation()
	{
		public int validateStep()
		{
			// If validatePromotionDetails throws, the exception goes to ExceptionHandler and 0 is
			// returned.
			int errorCount = 0;

			try
			{
				errorCount = validatePromotionDetails();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			return errorCount;
		}
	};
	private OnEndClicked _endClicked = new OnEndClicked()
	{
		public void endClicked(boolean canExit) throws Exception
		{
			handleEndClicked(canExit);
		}
	};
	private final OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
	{
		public void onCreate(Bundle savedInstanceState)
		{
		}

		// A window that finishes without the wizard ending (back with no field focused never
		// reaches the wizard) discards the edits as a cancel does, so the transaction is not left
		// open for later saves.
		public void onPause()
		{
			// The flag is cleared before rolling back so a later end click neither commits nor
			// rolls back a second time.
			if (_promotionPersisted && ((TouchActivity) _control.getContext()).isFinishing())
			{
				_promotionPersisted = false;
				_connector.rollbackTransaction();
			}
		}

		public void onDestroy()
		{
		}

		public void onLowMemory()
		{
		}

		public void onResume()
		{
		}

		public void onStart()
		{
		}

		public void onStop()
		{
		}
	};
	private OnSwitchClicked _switchToNextClicked = new OnSwitchClicked()
	{
		public boolean clicked() throws Exception
		{
			return handleSwitchToNextClicked();
		}
	};
	private final OnSwitchClicked _switchToSaveClicked = new OnSwitchClicked()
	{
		public boolean clicked() throws Exception
		{
			boolean canDoNextAction = true;

			// Turning this on makes the validation that follows also require objects in mandatory
			// categories.
			_consumerPromotion.setShouldValidateMandatoryCategoryObjects(true);
			int errorCount = validatePromotionDetails();

			if (errorCount == 0)
			{
				canDoNextAction = true;
			}
			else
			{
				canDoNextAction = false;
			}

			// Budgets are checked only when the details are valid and the promotion allows budget
			// loading; doActionAfterDateChanged runs first so budgets reflect current dates.
			if (canDoNextAction && _consumerPromotion.canBeLoadBudget())
			{
				_consumerPromotion.doActionAfterDateChanged();

				// A verification already in progress is resumed rather than restarted.
				if (_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
				{
					canDoNextAction = _budgetValidationService.validateBudgets(null);
				}
				else
				{
					List<Budget> budgetsList = _consumerPromotion.getBudgetsList();

					if (budgetsList != null && !budgetsList.isEmpty())
					{
						// The wizard's own step validation runs before budgets; on failure only
						// the header is refreshed and budgets are skipped.
						canDoNextAction = _control.validateCurrentStep();

						if (!canDoNextAction)
						{
							_control.updateCurrentHeader();
						}
						else
						{
							canDoNextAction = validateBudgets();
						}
					}
					else
					{
						// With no budgets, success depends on the user having structure permission
						// on every budget type.
						canDoNextAction = validateBudgetTypes(canDoNextAction);
					}
				}
			}

			// On failure the object/activity validation flag is switched on, and ApplyClick is
			// passed to the component's onActionsDone.
			if (canDoNextAction == false)
			{
				if (!_consumerPromotion.shouldValidateObjectsOrActivities())
				{
					_consumerPromotion.setShouldValidateObjectsOrActivities(true);
				}

				List<Integer> actions = new ArrayList<Integer>();
				actions.add(ObservableActionType.ApplyClick.getValue());
				_component.onActionsDone(actions);
			}

			return canDoNextAction;
		}
	};

	public ConsumerPromotionRealizationWizardExtension(IComponent component) throws Exception
	{
		// findPromotionEntity must run first; everything below depends on _consumerPromotion.
		super(component);
		findPromotionEntity();

		if (_consumerPromotion != null)
		{
			CommunicationExecution communicationExecution = findCommunicationExecutionEntity();

			if (communicationExecution != null)
			{
				CommunicationStep currentCommunicationStep = communicationExecution.getCurrentStep();

				if (currentCommunicationStep != null)
				{
					// Communication id and communication are copied from the execution only when
					// missing, so values already on the promotion are kept.
					if (_consumerPromotion.getCommunicationId() == null)
					{
						_consumerPromotion.setCommunicationId(communicationExecution.getCommunicationId());
					}

					if (_consumerPromotion.getCommunication() == null)
					{
						_consumerPromotion.setCommunication(communicationExecution.getCommunication());
					}

					// The current step is attached only once a communication id is known.
					if (_consumerPromotion.getCommunicationId() != null)
					{
						_consumerPromotion.setCurrentCommunicationStep(currentCommunicationStep);
					}
				}

			}
		}

		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

		// A stored promotion gets its transaction and child data here. A New one gets its
		// transaction later, in the background task that persists its header.
		if (_consumerPromotion != null && !_consumerPromotion.getState().equals(EntityState.New))
		{
			this._connector.beginTransaction();
			_consumerPromotion.loadActivities();
			_consumerPromotion.loadObjects();
			_promotionPersisted = true;
		}

		// Turns off refresh for the template combo box. The cast assumes that component's mediator
		// is a ComponentComboBoxMediator.
		IComponent originalComponent = this._component.getContainer().getOriginalComponent(TemplateConsumerPromotionComboBoxIdentifier);

		if (originalComponent != null)
		{
			ComponentComboBoxMediator mediator = (ComponentComboBoxMediator) originalComponent.getComponentObjectMediator();

			if (mediator != null)
			{
				mediator.setDisableRefreshManager(true);
			}
		}
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{
		// Retries finding the details step after entities are set to persist; setupDetailsStep
		// does nothing once the step is found.
		if (actionId == ActionType.SetEntitiesToPerist.getValue())
		{
			setupDetailsStep();			
		}
	}

	@Override
	public void afterInitialization() throws Exception
	{
		if (!_didInitialized)
		{
			ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
			_control = (Wizard) mediator.getObject();
			// The existing end listener is captured before it is replaced, so handleEndClicked can
			// still call it.
			_originalEndListener = _control.getOnEndClicked();
			_control.setSwitchToSaveClicked(_switchToSaveClicked);
			_control.setOnSwitchToNextClicked(_switchToNextClicked);
			_control.setOnEndClicked(_endClicked);
			((TouchActivity) _control.getContext()).addOnActivityStateChanged(_activityStateChanged);
			_control.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					try
					{
						updateConsumerPromotionOnTabChange();
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			});
			setupDetailsStep();
			_didInitialized = true;
		}
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		setupDetailsStep();
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{	

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{


	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{

	}

	/**
	 * Counts activities that fail validation, one per activity however many properties fail.
	 * Example: 3 activities with 2 invalid gives 2.
	 */
	private int areAllActivitiesValid() throws Exception
	{
		int errorCount = 0;
		SparseArray<ConsumerPromotionActivity> activities = _consumerPromotion.getActivities();
		int numberOfActivities = activities.size();

		for (int index = 0; index < numberOfActivities; index++)
		{
			ConsumerPromotionActivity activity = activities.valueAt(index);
			List<PropertyValidation> activityValidations = activity.validateWithAttributes();

			if (!ValidationChecker.isValid(activityValidations))
			{
				errorCount++;
			}
		}

		return errorCount;
	}

	/**
	 * Objects are grouped per category in nested sparse arrays; each invalid object adds one.
	 */
	private int areAllObjectsValid() throws Exception
	{
		int errorCount = 0;

		SparseArray<SparseArray<ConsumerPromotionObject>> objects = _consumerPromotion.getObjects();
		int numberOfCategories = objects.size();

		for (int categoryIndex = 0; categoryIndex < numberOfCategories; categoryIndex++)
		{
			SparseArray<ConsumerPromotionObject> objectsWithinCategory = objects.valueAt(categoryIndex);
			int numberOfObjects = objectsWithinCategory.size();

			for (int objectIndex = 0; objectIndex < numberOfObjects; objectIndex++)
			{
				ConsumerPromotionObject consumerPromotionObject = objectsWithinCategory.valueAt(objectIndex);
				List<PropertyValidation> objectValidations = consumerPromotionObject.validateWithAttributes();

				if (!ValidationChecker.isValid(objectValidations))
				{
					errorCount++;
				}
			}
		}

		// The mandatory category check runs only when every object is valid, and its count
		// replaces the zero.
		if (errorCount == 0)
		{
			errorCount = areMandatoryCategoryObjectsExists();
		}

		return errorCount;
	}

	/**
	 * Counts invalid roles across all role definitions, plus one for each mandatory definition
	 * with no roles. Example: one invalid role, plus an empty mandatory definition, gives 2.
	 */
	private int areAllRolesValid() throws Exception
	{
		int errorCount = 0;

		Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> roles = _consumerPromotion
				.getMultipleConsumerPromotionRoles();

		if (roles != null)
		{
			Iterator<Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>>> allRolesIterator = roles
					.entrySet().iterator();

			while (allRolesIterator.hasNext())
			{
				Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> entry = allRolesIterator.next();
				ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = entry.getKey();
				List<ConsumerPromotionRole> listOfConsumerPromotionRoles = entry.getValue();

				for (ConsumerPromotionRole consumerPromotionRole : listOfConsumerPromotionRoles)
				{
					List<PropertyValidation> roleValidations = consumerPromotionRole.validateWithAttributes();

					if (!ValidationChecker.isValid(roleValidations))
					{
						errorCount++;
					}
				}

				if (listOfConsumerPromotionRoles.isEmpty()
						&& consumerPromotionRoleDefinition.isMandatory(_consumerPromotion))
				{
					errorCount++;
				}
			}
		}

		return errorCount;
	}

	private int areMandatoryCategoryObjectsExists() throws Exception
	{
		int result = 0;

		// The id list is built once: each mandatory category of the promotion type is kept only if
		// its rule set evaluates true, with false as the default.
		if (_mandatoryCategoryIds == null)
		{
			_mandatoryCategoryIds = new ArrayList<Integer>();

			ConsumerPromotionType consumerPromotionType = _consumerPromotion.getConsumerPromotionType();
			int consumerPromotionTypeId = consumerPromotionType.getConsumerPromotionTypeId();
			ConsumerPromotionTypeObjectCategoryRepository consumerPromotionTypeObjectCategoryRepository = (ConsumerPromotionTypeObjectCategoryRepository)
					RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());
			List<ConsumerPromotionTypeObjectCategory> mandatoryCategories = consumerPromotionTypeObjectCategoryRepository
					.getMandatoryConsumerPromotionTypeObjectCategories(consumerPromotionTypeId);

			for (ConsumerPromotionTypeObjectCategory typeObjectCategory : mandatoryCategories)
			{
				Integer mandatoryRuleSetId = typeObjectCategory.getMandatoryRuleSetId();

				boolean isMandatory = RulesManager.getInstance()
						.calculateFromRule(mandatoryRuleSetId, false, _consumerPromotion);

				if (isMandatory)
				{
					_mandatoryCategoryIds.add(typeObjectCategory.getConsumerPromotionObjectCategoryId());
				}
			}
		}

		SparseArray<SparseArray<ConsumerPromotionObject>> objects = _consumerPromotion.getObjects();
		int mandatoryCategoiesSize = _mandatoryCategoryIds.size();

		for (int index = 0; index < mandatoryCategoiesSize; index++)
		{
			Integer categoryId = _mandatoryCategoryIds.get(index);
			// Counts mandatory categories with no entry or an empty entry. Example: ids [5, 7],
			// category 5 with 2 objects, 7 absent gives 1.
			SparseArray<ConsumerPromotionObject> objectsForSpecifiedCategory = objects.get(categoryId);

			if (objectsForSpecifiedCategory == null || objectsForSpecifiedCategory.size() <= 0)
			{
				result++;
			}
		}

		return result;
	}

	private CommunicationExecution findCommunicationExecutionEntity() throws LibraryException
	{
		// Returns the first CommunicationExecution in the container's static data, or whatever
		// getFirstElement returns when there is none.
		EntityData staticContainerData = this._component.getContainer().getContainerComponent().getStaticComponentData();

		return (CommunicationExecution) staticContainerData.getFirstElement(EntityType.CommunicationExecution
				.getEntity());
	}

	private void findPromotionEntity() throws LibraryException
	{
		EntityData staticContainerData = this._component.getContainer().getContainerComponent().getStaticComponentData();
		_consumerPromotion = (ConsumerPromotion) staticContainerData.getFirstElement(ConsumerPromotionEntity);

		if (_consumerPromotion != null)
		{
			// Marks the promotion as edited for as long as this wizard holds it.
			_consumerPromotion.setIsEditMode(1);
		}
	}

	// <editor-fold desc="WizardAsync">

	private void handleEndClicked(boolean canExit) throws Exception
	{
		// The original listener runs first; afterwards a stored promotion's transaction is
		// committed if the wizard can exit, or rolled back otherwise.
		if (this._originalEndListener != null)
		{
			_originalEndListener.endClicked(canExit);
		}

		if (_promotionPersisted)
		{
			if (!canExit)
			{
				_connector.rollbackTransaction();
			}
			else
			{
				_connector.commitTransaction();
			}

			_promotionPersisted = false;
		}
	}

	private boolean handleSwitchToNextClicked() throws Exception
	{
		// The first step needs two passes. The first click starts the task and returns false,
		// keeping the wizard in place. onPostExecute then stores the outcome and calls
		// handleNextClicked, which comes back here and returns and clears it. Other steps return
		// true.
		int currentIdentifier = _control.getCurrentStepIdentifier();
		boolean result = true;

		if (currentIdentifier == FirstStepIdentifier)
		{
			if (_resultFromAsyncTask == null)
			{
				saveConsumerPromotionAsync();
				result = false;
			}
			else
			{
				result = _resultFromAsyncTask;
				_resultFromAsyncTask = null;
			}
		}
		else if (currentIdentifier == DetailsStepIdentifier)
		{
			int invalidCount = validatePromotionDetails();

			if (invalidCount == 0)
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

	private void saveConsumerPromotionAsync() throws Exception
	{
		// Nothing starts unless the current step validates, and only one task may run at a time.
		boolean currentValidation = _control.validateCurrentStep(true);

		if (currentValidation)
		{
			if (_asyncTask == null)
			{
				final TouchActivity activity = (TouchActivity) getComponent().getContext();
				String progressTitle = null;
				String waitingMsg = (!this._promotionPersisted)
						? GeneratePositionWaitnigMsg
						: PreGeneratePositionWaitnigMsg;
				activity.showProgress(progressTitle, waitingMsg);
				_asyncTask = new AsyncTask<Boolean, Void, Void>()
				{
					private Exception _exception;
					
					boolean newContinue;
					boolean changedContinue;

					@Override
					protected Void doInBackground(Boolean... params)
					{
						try
						{
							// A New promotion opens the transaction and persists its header. A
							// stored one reloads budget data for the first change found, checking
							// dates, then structure dimension, then time dimension.
							if (!_promotionPersisted)
							{
								if (_consumerPromotion.getState().equals(EntityState.New))
								{
									_connector.beginTransaction();
									// These flags tell onPostExecute which kind of work ran, and
									// so which verification to do.
									newContinue = true;
									_consumerPromotion.headerPersist();									
								}
							}
							else
							{
								if (_consumerPromotion.dateChanged())
								{
									changedContinue = true;
									_consumerPromotion.updateContractActivities();
									_consumerPromotion.loadOtherBudgetData();
								}
								else if (_consumerPromotion.isBudgetStructureDimensionAttributeChanged())
								{
									changedContinue = true;
									_consumerPromotion.loadOtherBudgetData();
								}
								else if(_consumerPromotion.isBudgetTimeDimensionAttributeChanged())
								{
									changedContinue = true;
									_consumerPromotion.loadBudgetsForObjects();
								}
							}
						}
						catch (Exception e)
						{
							_exception = e;
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						try
						{
							super.onPostExecute(result);
							activity.dismissProgress();

							// The transaction is rolled back only if this task opened it; the
							// rethrown exception reaches the catch below and ExceptionHandler.
							if (_exception != null)
							{
								if (newContinue)
								{
									_connector.rollbackTransaction();
									_asyncTask = null;									
								}

								throw _exception;
							}
							
							boolean valid = true;
								
							// After a fresh persist, failed blocking budget verification resets
							// the promotion to New with id 0 and rolls back, so the next attempt
							// persists it again.
							if(newContinue)
							{
								valid =	verifyBlockingBudgetForActivitiesAndObjects();

								if (!valid)
								{
									_consumerPromotion.setState(EntityState.New);
									_consumerPromotion.setConsumerPromotionId(0);
									_connector.rollbackTransaction();									
								}
								else
								{
									// On success, children are loaded and the promotion is marked
									// persisted, and choosing a user budget is turned off.
									_consumerPromotion.loadActivities();
									_consumerPromotion.loadObjects();
									_promotionPersisted = true;
									_consumerPromotion.disableChoiceOfUserBudget();
								}
							}
							else if(changedContinue)
							{
								valid = verifyBlockingBudgetForActivitiesAndObjects();
							}
						
							// Stored before handleNextClicked, which re-enters
							// handleSwitchToNextClicked and consumes this value.
							_resultFromAsyncTask = valid;
							_control.handleNextClicked();
						}
						catch (Exception e)
						{
							ExceptionHandler.handleException(e);
						}
						finally
						{
							// Clearing both in finally lets the next click start a new task
							// whether or not this one failed.
							_asyncTask = null;
							_resultFromAsyncTask = null;
						}
					}
				};

				_asyncTask.execute();
			}
		}
	}

	private boolean verifyBlockingBudgetForActivitiesAndObjects() throws Exception
	{
		// Returns true when budgets can't be loaded or no blocking budgets exist; otherwise it
		// resumes a running verification or starts one on the list.
		boolean blockingValidation = true;

		if (_consumerPromotion.canBeLoadBudget())
		{
			if (_blockingBudgetValidationService != null && _blockingBudgetValidationService.isProccessingVerification())
			{
				blockingValidation = _blockingBudgetValidationService.validateBudgets(null);
			}
			else
			{
				List<Budget> budgetsList = _consumerPromotion.getBlockingBudgetsForActivitiesAndObjects();

				if (!budgetsList.isEmpty())
				{
					blockingValidation = validateBlockingBudgetsForActivitiesAndObjects(budgetsList);
				}
			}
		}

		return blockingValidation;
	}

	// </editor-fold>

	private void setupDetailsStep()
	{
		// Looked up lazily, since the step may not exist at the first call; once found, the custom
		// validation is attached only once.
		if (_detailsStep == null)
		{
			_detailsStep = _control.getStep(DetailsStepIdentifier);

			if (_detailsStep != null)
			{
				_detailsStep.setOnCustomValdation(_onCustomValidation);
				_detailsStep.setUpdateOnlyErrorCountInActionBar(true);
			}
		}
	}

	private void showMessage(CharSequence text) throws Exception
	{
		// Warning dialog whose only button is the cancel button, labelled OK.
		MessageDialog confirmationDialog = new MessageDialog();
		confirmationDialog.createDialog(_control.getContext(), DescriptionTitle, text,
				R.drawable.budget_warning_dialog);
		confirmationDialog.setCancelButtonText(OkText);
		confirmationDialog.showDialog();
	}

	private void updateConsumerPromotionOnTabChange() throws Exception
	{
		// On entering the details step, a changed date persists the header first; then the
		// mediator refreshes static data.
		if (_control.getCurrentStepIdentifier() == DetailsStepIdentifier)
		{
			if(_consumerPromotion.dateChanged())
			{
				_consumerPromotion.headerPersist();
			}

			ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
			mediator.passRefreshStaticDataAction();
		}
	}

	// <editor-fold desc="BudgetValidation">
	private boolean validateBlockingBudgetsForActivitiesAndObjects(List<Budget> budgetsList) throws Exception
	{
		// The verification list is passed in only when no verification is running.
		// validateBudgets(null) runs only while verification continues. The result comes from
		// isValidationOk.
		if (_blockingBudgetValidationService == null)
		{
			_blockingBudgetValidationService = new BudgetManager(_consumerPromotion, _control);
		}

		if (!_blockingBudgetValidationService.isProccessingVerification())
		{
			_blockingBudgetValidationService.initializeValidation(budgetsList);
		}

		if (_blockingBudgetValidationService.isProccessingVerification())
		{
			_blockingBudgetValidationService.validateBudgets(null);
		}

		return _blockingBudgetValidationService.isValidationOk();
	}

	private boolean validateBudgetTypes(boolean canDoNextAction) throws Exception
	{
		// Stops at the first budget type without structure permission and shows that type's error
		// text. Example: A allowed, B not, C allowed stops at B. A null or empty list leaves the
		// input unchanged.
		if (canDoNextAction)
		{
			List<BudgetType> budgetTypesList = _consumerPromotion.getBudgetTypesList();

			if (budgetTypesList != null && !budgetTypesList.isEmpty())
			{
				int budgetTypesListSize = budgetTypesList.size();
				BudgetType budgetType = null;

				for (int budgetTypeIndex = 0; canDoNextAction && budgetTypeIndex < budgetTypesListSize; budgetTypeIndex++)
				{
					budgetType = budgetTypesList.get(budgetTypeIndex);
					canDoNextAction = budgetType.getHasPermissionForStructure();
				}

				if (!canDoNextAction)
				{
					String noPermissionForStructureErrorText = budgetType.getNoPermissionForStructureErrorText();
					showMessage(noPermissionForStructureErrorText);
				}
			}
		}

		return canDoNextAction;
	}

	private boolean validateBudgets() throws Exception
	{
		// Same flow as the blocking variant, but initialized without a list.
		if (_budgetValidationService == null)
		{
			_budgetValidationService = new BudgetManager(_consumerPromotion, _control);
		}

		if (!_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.initializeValidation();
		}

		if (_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.validateBudgets(null);
		}

		return _budgetValidationService.isValidationOk();
	}

	// </editor-fold>

	private int validatePromotionDetails() throws Exception
	{
		int errorCount = 0;

		// Stages short-circuit: objects are checked only if every activity passed, and roles only
		// if every object passed. Example: 2 invalid activities returns 2 without checking
		// objects.
		errorCount = areAllActivitiesValid();

		if (errorCount == 0)
		{
			errorCount = areAllObjectsValid();
		}

		if (errorCount == 0)
		{
			errorCount = areAllRolesValid();
		}

		return errorCount;
	}
}
