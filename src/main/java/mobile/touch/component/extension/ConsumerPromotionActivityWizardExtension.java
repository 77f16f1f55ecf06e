/*
 * Ties the activity wizard's switch-to-save event to budget validation. The constructor resolves
 * the promotion from the container's static data, either through the activity or directly, and
 * marks the activity as the one being edited. When save is requested and the promotion can load a
 * budget, an ongoing BudgetManager verification is continued. Otherwise the current step is
 * validated first, then the activity budgets are checked. The BudgetManager is created on first
 * use and kept, so a verification that spans several clicks can resume. Save proceeds (true)
 * whenever no budget check applies.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Wizard;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.service.BudgetManager;

/**
 * Rozszerzenie komponentu z kreatorem akcji promocyjnej
 */
public class ConsumerPromotionActivityWizardExtension extends BaseComponentCustomExtension
{
	private static final Entity ConsumerPromotionActivityEntity = EntityType.ConsumerPromotionActivity.getEntity();
	private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
	
	private ConsumerPromotion _consumerPromotion;
	private Wizard _control;
	
	private BudgetManager _budgetValidationService = null;

	public ConsumerPromotionActivityWizardExtension(IComponent component) throws Exception
	{
		super(component);
		
		this.findConsumerPromotionAndConsumerPromotionActivityEntities();
	}
	
	/** Przypisanie 'switchToSaveClicked' eventu do kontrolki */
	@Override
	public void afterInitialization() throws Exception
	{
		// The Wizard is taken here, not in the constructor, and later used both by the switch
		// handler and by the BudgetManager.
		ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
		this._control = (Wizard)mediator.getObject();
		this._control.setSwitchToSaveClicked(this._switchToSaveClicked);
	}
	
    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

	/** Wyszukanie promocji i akcji promocyjnej w danych komponentu */
	private void findConsumerPromotionAndConsumerPromotionActivityEntities() throws Exception
	{
		EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

		ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)componentData.getFirstElement(ConsumerPromotionActivityEntity);
		if (consumerPromotionActivity != null)
		{
			this._consumerPromotion = consumerPromotionActivity.getConsumerPromotion();
		}
		
		// Fallbacks in order: promotion from the static data, then lookup by the activity's
		// ConsumerPromotionId. The lookup by id needs an activity.
		if (this._consumerPromotion == null)
		{
			this._consumerPromotion = (ConsumerPromotion) componentData.getFirstElement(ConsumerPromotionEntity);
			// Lookup by id happens only when the static data holds no promotion and an activity
			// exists with a non-null ConsumerPromotionId.
			if (this._consumerPromotion == null && consumerPromotionActivity != null)
			{
				Integer consumerPromotionId = consumerPromotionActivity.getConsumerPromotionId();
				if (consumerPromotionId != null)
				{
					this._consumerPromotion = ConsumerPromotion.find(consumerPromotionId);
				}
			}
			
			if (consumerPromotionActivity != null)
			{
				// Links the activity to whatever was found, which may still be null.
				consumerPromotionActivity.setConsumerPromotion(this._consumerPromotion);
			}
		}
		
		if (this._consumerPromotion != null)
		{
			// The activity passed here may be null when the static data holds none.
			this._consumerPromotion.setCurrentEditedActivity(consumerPromotionActivity);
		}
	}
	
	/** Event przejścia do zapisu formularza */
	private final OnSwitchClicked _switchToSaveClicked = new OnSwitchClicked()
	{
		@Override
		public boolean clicked() throws Exception
		{	
			// Defaults to true, so without a promotion or without a loadable budget, saving is not
			// blocked.
			boolean result = true;
			
			if (ConsumerPromotionActivityWizardExtension.this._consumerPromotion != null
					&& ConsumerPromotionActivityWizardExtension.this._consumerPromotion.canBeLoadBudget())
			{
                // Kontynuacja trwającej walidacji budżetów
				if (ConsumerPromotionActivityWizardExtension.this._budgetValidationService != null 
						&& ConsumerPromotionActivityWizardExtension.this._budgetValidationService.isProccessingVerification())
				{
					// A verification already in progress is resumed, and its return value decides
					// the click without validating the step again.
					result = ConsumerPromotionActivityWizardExtension.this._budgetValidationService.validateBudgets(null);
				}
				else 
				{
					List<Budget> budgetsList = ConsumerPromotionActivityWizardExtension.this._consumerPromotion.getBudgetsListForActivities();
					
					// An empty or null budget list leaves the result true.
					if(budgetsList != null && !budgetsList.isEmpty())
					{
						// walidacja bieżącego kroku
						result = ConsumerPromotionActivityWizardExtension.this._control.validateCurrentStep();
						
						// walidacja budzetow
						if (!result)
						{
							// If the step is invalid, the header is refreshed and false is
							// returned before any budget work.
							ConsumerPromotionActivityWizardExtension.this._control.updateCurrentHeader();
						}
						else
						{
							result = ConsumerPromotionActivityWizardExtension.this.validateBudgets(budgetsList);
						}
					}
				}
			}
			
			return result;
		}
	};
	
	private boolean validateBudgets(List<Budget> budgetsList) throws Exception 
	{
		if (this._budgetValidationService == null)
		{
			// Bound to the promotion and wizard present at first creation.
			this._budgetValidationService = new BudgetManager(this._consumerPromotion, this._control);
		}
		
		// A new verification is initialized only when none is running, so a pending one is not
		// restarted.
		if (!this._budgetValidationService.isProccessingVerification())
		{
			this._budgetValidationService.initializeValidation(budgetsList);
		}
		
		if (this._budgetValidationService.isProccessingVerification())
		{
			this._budgetValidationService.validateBudgets(null);
		}
		
		// The outcome comes from the manager's state, not from the return value of
		// validateBudgets.
		return this._budgetValidationService.isValidationOk();
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData data)
			throws Exception { return null; }

	@Override
	public void afterInitializeChildren() throws Exception
	{
	}

	@Override
	public void beforeAction(EntityData groupComponentData, Action action)
			throws Exception
	{
	}

	@Override
	public void afterAction(EntityData groupComponentData, int actionTypeId)
			throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypesExecuted)
			throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData groupComponentData, int actionTypeId)
	{
	}
}
