/*
 * Puts the promotion from the container's static data into edit mode when the wizard extension is
 * constructed, and hooks the wizard's switch-to-save step to budget checks. When the promotion can
 * load budgets, a save attempt either continues a budget verification already in progress or, if
 * the promotion has budgets, first validates the current step and then runs a BudgetManager
 * verification. The manager is created on first use and kept. The remaining lifecycle hooks do
 * nothing, and afterProcessComponentData returns null.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Wizard;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.service.BudgetManager;

public class ConsumerPromotionWizardExtension extends BaseComponentCustomExtension 
{
	private Wizard _control;
	private ConsumerPromotion _consumerPromotion;
	private BudgetManager _budgetValidationService;
	
	public ConsumerPromotionWizardExtension(IComponent component) throws Exception 
	{
		super(component);
		// Runs in the constructor, so edit mode is set before initialization. The role list
		// extension checks getIsEditMode() == 1 before validating.
		findConsumerPromotionEntity();
	}

	
	@Override
	public void afterAction(EntityData currentData, int actionTypeId) throws Exception 
	{
		
	}

	@Override
	public void afterInitialization() throws Exception 
	{
		ComponentObjectMediator mediator = _component.getComponentObjectMediator();
        _control = (Wizard)mediator.getObject();
        
        // _switchToSaveClicked is a field initializer, so it already exists when this call runs.
        _control.setSwitchToSaveClicked(_switchToSaveClicked);
	}

	@Override
	public void afterInitializeChildren() throws Exception 
	{
		
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception 
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData customerData) throws Exception 
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData currentData, Action action) throws Exception 
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> additionalActionIds) throws Exception 
	{
		
	}
	
	@Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // Returns false for every action type, so no action is replaced.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData currentData, int actionTypeId)
    {
        
    }
    
    
    
    
    /***     Own Extension Methods    ***/
    
    private void findConsumerPromotionEntity() throws LibraryException
    {
    	// Static data is dereferenced without a check. A missing promotion leaves
    	// _consumerPromotion null and edit mode unset.
    	EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
    	Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
    	_consumerPromotion = (ConsumerPromotion) staticData.getFirstElement(consumerPromotionEntity);
    	
    	if(_consumerPromotion != null)
    		_consumerPromotion.setIsEditMode(1);
    }
    
    /**
     * The manager is built on the first call from the promotion and the wizard, then reused. A
     * verification that is not in progress is started, one that is in progress is validated, and
     * the result is isValidationOk.
     */
    private boolean validateBudgets() throws Exception
    {
    	if(_budgetValidationService == null)
        	_budgetValidationService = new BudgetManager(_consumerPromotion, _control);
    	
    	if(!_budgetValidationService.isProccessingVerification())
    	{
    		_budgetValidationService.initializeValidation();
    	}
    	
    	if(_budgetValidationService.isProccessingVerification())
    	{
    		_budgetValidationService.validateBudgets(null);
    	}
    	
    	return _budgetValidationService.isValidationOk();
    }
  
    private final OnSwitchClicked _switchToSaveClicked = new OnSwitchClicked() 
    {
		@Override
		public boolean clicked() throws Exception 
		{
			boolean result = true;
			
			// A promotion that cannot load budgets passes straight through with true.
			if(_consumerPromotion.canBeLoadBudget())
			{
				// A verification already in progress is continued directly, and its result decides
				// the switch.
				if(_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
				{
					result = _budgetValidationService.validateBudgets(null);
				}
				else
				{
					// With no budgets the save proceeds. Otherwise the current step must be valid
					// first, and a failing step refreshes its header instead of checking budgets.
					List<Budget> budgets = _consumerPromotion.getBudgetsList();
					if(budgets != null && budgets.isEmpty() == false)
					{
				         result = _control.validateCurrentStep();
				         
				         if (result == false)
				             _control.updateCurrentHeader();
				         else
				        	 result = validateBudgets();
					}
				}
			}
	         
	         return result;
			
		}
    };
}
