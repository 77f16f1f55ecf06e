/*
 * Adds price reduction document rules to a wizard component. The constructor finds the document in
 * the container's static data. Once the wizard is initialized, the extension installs its own next
 * and back handlers and wraps the wizard's existing end and save listeners. Moving forward runs
 * checks for the step being left: product scope and inventory on the pre-header step, selected
 * lines and validators on the lines step, and validators on the details step. Budget validation
 * runs after those checks. Validator warnings and the budget-type choice open dialogs whose
 * callbacks resume or stop the move through the shared document and wizard.
 */
package mobile.touch.component.basicdocument;

import android.content.Context;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.ValidationType;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.Wizard;
import zallatia.data.R;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.component.pricereductiondocument.PriceReductionDocumentProductListExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.document.OnChooseBudgetType;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.BudgetManager;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentStepMediator;

public class PriceReductionDocumentWizardExtension extends BaseComponentCustomExtension
{	
	/**
	 * These step identifiers must be compile-time constants because validateBudgetsForStep uses
	 * them as switch case labels. They are compared against the wizard's current step identifier.
	 */
	protected static final int PreHeaderStepIdentifier = 34857; //Identyfikator dla kroku pre naglowka
	protected static final int LinesStepIdentifier = 34858; //Identyfikator dla kroku z pozycjami
	protected static final int DetailsStepIdentifier = 34859; //Identyfikator dla kroku ze szczegolami
	//Staly identyfikator listy pozycji w kroku pozycji
	private static final int ListWithMultiplicationIdentifier = 35176;
	/**
	 * Both list lookups try this identifier first and fall back to
	 * ListWithMultiplicationIdentifier only when no component has this identifier.
	 */
	private static final int ListIdentifier = 35178;
	
	/**
	 * Translated once, when the class loads, through the shared Dictionary. switchToNextClick
	 * shows it when the lines step has no selected line.
	 */
	protected static final String NoOrderedLinesText = Dictionary.getInstance().translate("e2169a84-42f3-4a7c-98d5-8218c5786834" , "Nie można przejść dalej bez zamówienia przynajmniej jednego produktu." , ContextType.UserMessage);
	
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private static final String DescriptionTitle = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);;
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final String NoInventoryAssignmentMessage = Dictionary.getInstance().translate("be9b5360-d01a-45f7-88bc-726c51ec60d6" , "Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.", ContextType.UserMessage);
	private static final String NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);
	private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);
	private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
	private static final String YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);
	
	private boolean _allowWarring;
	
	/**
	 * Filled lazily by afterAction and looked up again on each persist action while it stays null.
	 */
	private CommunicationExecution _communicationExecution;
	/**
	 * Set in afterInitialization. Every handler and helper that reads the current step needs it,
	 * so none may run before initialization.
	 */
	private Wizard _control;
	/**
	 * Prevents double wrapping on a second afterInitialization. Without it, the saved original end
	 * listener would become _endClickedListener itself, and it would call itself without end.
	 */
	private boolean _extensionInitialized;
	/**
	 * The listeners the wizard had before wrapping. They are chained after this extension's own
	 * handling.
	 */
	private OnEndClicked _originalEndListener;
	private OnSaveClicked _originalSaveListener;
	
	//	Budzety
	private BudgetManager _budgetValidationService = null;
	/**
	 * Resolved once in the constructor. It is null if the static data holds neither a price
	 * reduction document nor a generic document.
	 */
	private PriceReductionDocument _document;
		
	/**
	 * Always returns true, so going back is never blocked. Leaving the lines step backwards on a
	 * new document re-allows the budget type dialog, so the next forward move from the pre-header
	 * asks again.
	 */
	private final OnSwitchClicked _switchToBackClicked = new OnSwitchClicked()
	{
		@Override
		public boolean clicked() throws Exception
		{
			boolean result = true;  //wynik funkcji
			
			int identifier = _control.getCurrentStepIdentifier();
			
			if (identifier == LinesStepIdentifier)
			{
				//pokazanie opcjonalnego pytania tylko jesli jest to nowy dokument
				if (_document.isNew())
					_document._canShowBudgetTypeDialog = true;
				
				clearQuickUnitChangeCombo();
			}
			
			return result;
		}
	};
	
	/**
	 * Registered on the document just before the budget type dialog is opened from the pre-header
	 * step. The wizard was held back there by returning false, so this callback advances it
	 * itself.
	 */
	private OnChooseBudgetType _onChooseBudgetType = new OnChooseBudgetType()
	{	
		@Override
		public void afterChoose() throws Exception
		{
			//Pobranie identyfikatora akutalnego step
			Step currentStep = _control.getCurrentStep();
			
			// Acts only if the wizard is still on the pre-header step. If the budgets pass, it
			// clears the flag so the dialog is not shown again, and then moves to the next step.
			if (currentStep.identifierEquals(PreHeaderStepIdentifier))
			{
				boolean isValid = validateBudgetsForStep();
				
				if (isValid)
				{
					_document._canShowBudgetTypeDialog = false;
					_control.nextClicked(false);
				}
			}
		}

		@Override
		public void afterCloseDialog() throws Exception
		{

		}
	};
	
	/**
	 * Handles "No" on a validator warning. executeValidation leaves the counter on the validator
	 * that raised the warning, so getNextDefinition returns that same validator here. The list is
	 * filtered to it when the validator asks for that.
	 */
	private OnClickListener _onWarringNoClicked = new OnClickListener()
	{

		@Override
		public boolean onClick(View view) throws Exception
		{
			try {
				DocumentValidationManager validationManager = _document.getDocumentValidationManager();

				ValidatorDefinition validator = validationManager.getNextDefinition();

				MultiRowList productList = getProductList();

				if (productList != null && validator.isFilterList()) {
					productList.requestFocus();
					validationManager.filterList(productList, validator);
				}

				// Resetting the counter means the next forward attempt re-runs the validators from
				// the first one.
				validationManager.resetCounter();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			return true;
		}
	};
	
	/**
	 * Handles "Yes" on a validator warning. addCounter moves past the accepted warning, and
	 * handleNextClicked repeats the forward move. Validation then resumes with the following
	 * validator. For example, with validators A (passed) and B (warning), the counter moves past B
	 * and the retry continues with the validator after B.
	 */
	private OnClickListener _onWarringYesClicked = new OnClickListener()
	{

		@Override
		public boolean onClick(View view) throws Exception
		{
			try {
				DocumentValidationManager validationManager = _document.getDocumentValidationManager();

				validationManager.addCounter();;

				_control.handleNextClicked();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			return true;
		}
	};
	
	/**
	 * A false result means the wizard ended without success. For a new document that was never
	 * persisted, this discards the scopes, the geolocation log entries for this document id, any
	 * running GPS processing and the time log. An in-progress document only stores its total spent
	 * time.
	 */
	private final OnEndClicked _endClickedListener = new OnEndClicked()
	{
		@Override
		public void endClicked(boolean result) throws Exception
		{
			GpsSupport support = _document.getGpsSupport();

			if (! result)
			{
				if (_document.isNew() && ! _document.isPersisted() ) {
					_document.clearScopes();

					GeolocationLogRepository repository = new GeolocationLogRepository(null);
					repository.deleteCollection(EntityType.Document.getValue(), _document.getDocumentId());

					if (support != null)
						support.abortProcessing();

					_document.deleteUserDocumentTimeLog();
				}
				else if (_document.isInProgressDocument())
					_document.persistTotalTimeSpent();
			}
			
			// Temporary scope lines are dropped on every unsuccessful end, whether or not the
			// document is new.
			if (result == false)
				_document.clearTempScopeLines();

			// The signature-control flag doubles as the disable-autosave value. On a successful
			// end, any non-zero value keeps the original end listener from running.
			int disableAutosave = _document.getUIShowSignatureControl();
			
			boolean executeFurtherLoading = true;
			if (result == true && disableAutosave != 0)
			{
				executeFurtherLoading = false;
			}
			
			if (executeFurtherLoading && _originalEndListener != null)
			{
				_originalEndListener.endClicked(result);
			}
		}
	};
	
	/**
	 * Pushes the signature-control flag into the component's DisableAutosave attribute as text,
	 * for example 1 becomes "1". Only the value 1 keeps the save button enabled after saving. The
	 * original save listener runs last.
	 */
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		@Override
		public void saveClicked() throws Exception
		{	
			int disableAutosave = _document.getUIShowSignatureControl();
			_component.getComponentObjectMediator().setObjectProperty(Attribute.DisableAutosave.getValue(), String.valueOf(disableAutosave));
			
			_control.setSaveButtonEnabledAfterSave(disableAutosave == 1);
			
			if (_originalSaveListener != null)
			{
				_originalSaveListener.saveClicked();
			}
		}
	};
	
	/**
	 * If the budget manager is still in the middle of a verification, budgets are validated first.
	 * The step checks then run with validatedBudget true, so budgets are not validated a second
	 * time. Otherwise the step checks run first and validate budgets at their end.
	 */
	private OnSwitchClicked _switchToNextClicked = new OnSwitchClicked()
	{
		@Override
		public boolean clicked() throws Exception
		{	
			boolean result = true; //wynik funkcji
			
			if (_budgetValidationService != null && _budgetValidationService.isProccessingVerification())
			{
				result = validateBudgetsForStep(); //wykonanie walidacji budzetow po wybraniu operacji
				if (result)
					result = switchToNextClick(result, true); //zmiana kroku
			}
			else
				result =	switchToNextClick(result, false);
						
			int identifier = _control.getCurrentStepIdentifier();
			// After a successful check while the wizard reports the lines step, the quick unit
			// change combo is detached from the selected line.
			if (result == true && identifier == LinesStepIdentifier)
			{
				clearQuickUnitChangeCombo();
			}
			
			return result;
		}
		
		// Runs the checks for the current step and returns whether the wizard may advance. A false
		// result keeps the wizard on the current step. In that case a message or dialog has
		// usually been shown.
		private boolean switchToNextClick(boolean result, boolean validatedBudget) throws Exception
		{
			//Pobranie identyfikatora akutalnego step
			int identifier = _control.getCurrentStepIdentifier();
			
			if (identifier == LinesStepIdentifier)
			{
				result = _document.hasSelectedLines();
				if (result == false)
				{
					showMessage(NoOrderedLinesText);
				}
				else
					result = executeValidation();
			}
			else
				if (identifier == PreHeaderStepIdentifier)
				{
					// The product scope is determined only once per document. Later passes reuse
					// the scope already computed.
					if (!_document.didCalculatedScopeList())
					{
						_document.determineProductScope();
					}
					
					if (_document.hasProductScopeDetermineError())
					{
						//wyswietl komunikat z blednym skonfigurowaniem perspektywy
						String errorMessage = ProductScopeRepository.getConfigurationErrorMessage();
						
						//Wykonanie metody pokazujacej informacje
						_component.showMessage(errorMessage);
						result = false;
					}
					else
					{
						// If loading the document's inventory fails, a message is shown and the
						// step is blocked. Budget data is loaded only when the inventory loads.
						if (!_document.loadValueInventory())
						{	
							//Wyswietlenie komunikatu o braku magazynu podmiotu
							_component.showMessage(NoInventoryAssignmentMessage);
							result = false;
						}
						else
							loadBudgetData();
						
						// The wizard's own field validation runs only if every earlier pre-header
						// check passed, because of the short-circuit on result.
						if (result && _control.validateCurrentStep())
						{
							//Blokowanie elementu linkdetailentitycombo
							blockLinkedDetailActivityCombo();
							
							//Tak - otwarcie dialogu wyboru typu budzetu dokumentu, Nie - przejscie do nastepnego kroku
							if (_document.getUIShouldShowBudgetTypeChoice() == 1)
							{
								//Ustawienie eventu
								_document.setOnChooseBudgetType(_onChooseBudgetType);
								
								//Wykonanie komendy do pokazania dialogu
								executeCommandToShowDialog();
								result = false;
							}
						}
					}
				}
				else
					if (identifier == DetailsStepIdentifier)
						result = executeValidation();
			
			// Skipped when clicked has already validated budgets for an ongoing verification.
			if (result && !validatedBudget)
				result = validateBudgetsForStep();
			
			// The inventory state check before the details step runs only after the lines step has
			// passed all earlier checks, budgets included.
			if (result == true && identifier == LinesStepIdentifier)
			{
				result = beforeSwitchToDetailsStep(result);
			}
			
			return result;
		}
	};
	
	/**
	 * Resolves the document immediately, so the component's container and its static data must
	 * already exist when the extension is built.
	 */
	public PriceReductionDocumentWizardExtension(IComponent component) throws LibraryException
	{
		super(component);
		findDocumentEntity();
	}
	
	@Override
	public void afterAction(EntityData componentData, int actionId) throws Exception
	{	
		// Before entities are persisted, the document receives the communication execution found
		// in the container's static data, when one exists.
		if (actionId == ActionType.SetEntitiesToPerist.getValue())
		{
			if (_communicationExecution == null)
				findCommunicationExecutionEntity();
				
			if (_communicationExecution != null && _document != null)
				_document.setupCommunicationContext(_communicationExecution);
		}
	}

	@Override
	public void afterInitialization() throws Exception
	{
		if (_component != null)
		{
			ComponentObjectMediator objectMediator = _component.getComponentObjectMediator();
			// Assumes the object behind the mediator is a Wizard. The cast fails for any other
			// control.
			_control = (Wizard)objectMediator.getObject();

			_control.setOnSwitchToNextClicked(_switchToNextClicked);
			_control.setOnSwitchToBackClicked(_switchToBackClicked);
			
			if (_document != null)
			{
				boolean isEditableDocument = _document.isEditableDocument();
				// A document that cannot be edited opens the wizard in review state. An editable
				// one opens it in new state.
				_control.setDialogState(!isEditableDocument ? Wizard.DialogState.Review : Wizard.DialogState.New);
			}
			
			if (!_extensionInitialized)
			{
				//Nadpisanie metod obslugujacych eventy onEnd i onSave
				_originalEndListener = _control.getOnEndClicked();
				_originalSaveListener = _control.getOnSaveClicked();
				_control.setOnEndClicked(_endClickedListener);
				_control.setOnSaveClicked(_onSaveClicked);
				_extensionInitialized = true;
			}
		}
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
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
	public void beforeAction(EntityData componentData, Action actionType) throws Exception
	{	
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionsTypeIdentifiers) throws Exception
	{
	}

	/**
	 * Returns true only for NextStep, and only when the current step is not the pre-header step.
	 * Every other action type is never replaced. replacedDoAction is empty, so a replaced NextStep
	 * has no effect of its own on those steps.
	 */
	@Override
	public boolean isReplaceAction(int actionType)
	{	
		ActionType typeOfAction = ActionType.getType(actionType);
		boolean isReplace = false;
		
		switch (typeOfAction)
		{
			case NextStep:
				Step currentStep = _control.getCurrentStep();
				
				if (currentStep.identifierEquals(PreHeaderStepIdentifier))
					isReplace = false;
				else
					isReplace = true;
			
				break;
		}
		
		return isReplace;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionType)
	{
	}
	
	/**
	 * Does nothing when the product list extension cannot be found, for example before the lines
	 * step has opened its container.
	 */
	protected void clearQuickUnitChangeCombo() throws Exception
	{
		//Pobranie rozszerzenia do listy
		PriceReductionDocumentProductListExtension control =  getProductListExtension();
		
		if (control != null)
			control.disconnectQuickUnitChangeComboWithSelectedLine();
	}
	
	/**
	 * Walks from the lines step component to its opened container, then to the list component, and
	 * returns that list's control. The result is null if any link is missing, such as a lines step
	 * whose container is not yet open.
	 */
	protected MultiRowList getProductList()
	{
		MultiRowList productList = null;
		
		if (_component != null)
		{
			//Pobranie komponentu z listy pozycji
			IComponent productPositionsComponent = _component.getContainer().getOriginalComponent(LinesStepIdentifier);
			
			if (productPositionsComponent != null)
			{
				ComponentStepMediator componentStepMediator = (ComponentStepMediator)productPositionsComponent.getComponentObjectMediator();
				
				IContainer positionsListContainer = componentStepMediator.getOpenedContainer();
				
				if (positionsListContainer != null)
				{
					//Pobranie komponentu z listy produktow
					IComponent productListComponent = positionsListContainer.getOriginalComponent(ListIdentifier);
					
					if (productListComponent == null)
						productListComponent = positionsListContainer.getOriginalComponent(ListWithMultiplicationIdentifier);
					
					if (productListComponent != null)
					{
						if (productListComponent != null)
						{
							ComponentObjectMediator listMediator = productListComponent.getComponentObjectMediator();
							productList = (MultiRowList)listMediator.getObject();
						}
					}
				}
			}
		}
		
		return productList;
	}
	
	/**
	 * Follows the same path as getProductList. It returns the list's custom extension only if that
	 * extension is a PriceReductionDocumentProductListExtension, and null otherwise.
	 */
	protected PriceReductionDocumentProductListExtension getProductListExtension()
	{
		PriceReductionDocumentProductListExtension productListExtension = null;
		
		if (_component != null)
		{
			//Pobranie komponentu z listy pozycji
			IComponent productPositionsComponent = _component.getContainer().getOriginalComponent(LinesStepIdentifier);
			IComponent productListComponent = null;
			
			if (productPositionsComponent != null)
			{
				ComponentStepMediator componentStepMediator = (ComponentStepMediator)productPositionsComponent.getComponentObjectMediator();
				
				IContainer positionsListContainer = componentStepMediator.getOpenedContainer();
				
				if (positionsListContainer != null)
				{
					//Pobranie komponentu z listy produktow
					productListComponent = positionsListContainer.getOriginalComponent(ListIdentifier);
				
					if (productListComponent == null)
						productListComponent = positionsListContainer.getOriginalComponent(ListWithMultiplicationIdentifier);
				}
			}
			
			if (productListComponent != null)
			{
				IComponentCustomExtension extension = productListComponent.getComponentCustomExtension();
				
				if (extension instanceof PriceReductionDocumentProductListExtension)
					productListExtension = (PriceReductionDocumentProductListExtension)extension;
			}
		}
		
		return productListExtension;
	}
	
	/**
	 * Blocks the move to the details step when the document reports a value inventory error. The
	 * error dialog built for the document is shown first.
	 */
	private boolean beforeSwitchToDetailsStep(boolean result) throws Exception
	{
		if (_document.hasValueInventoryError())
		{
			//Wyswietlenie informacji o bledzie potrzebnych danych dla tworzenia stanow zawiqzkowych
			MessageDialog notificationDialog = ValueInventoryStateErrorDialog.createDialog(_control.getContext(), _document);
			notificationDialog.showDialog();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Applies the document's configured behaviours for the LinkedDetailEntityElementId property
	 * through onPropertyBehaviorChange.
	 */
	private void blockLinkedDetailActivityCombo() throws Exception
	{
		_document.onPropertyBehaviorChange(_document.getBehaviors("LinkedDetailEntityElementId"));
	}

	/**
	 * Matches a validator's place to a step: PreHeaderStep to the pre-header step, LinesStep to
	 * the lines step, DocumentHeaderStep to the details step. Any other place, or a mismatch,
	 * gives false.
	 */
	private boolean checkValidationPlaceAndDocumentStatus(ValidatorDefinition validatorDefinition) throws Exception
	{	
		//Sprawdzenie czy miejsce walidacji odpowiada aktualnemu krokowi
		boolean result = false;
		
		int identifier = _control.getCurrentStepIdentifier();
		
		if (validatorDefinition.getValidationPlace() == ValidatorValidationPlace.PreHeaderStep && identifier == PreHeaderStepIdentifier)
			result = true;
		
		if (validatorDefinition.getValidationPlace() == ValidatorValidationPlace.LinesStep && identifier == LinesStepIdentifier)
			result = true;
		
		if (validatorDefinition.getValidationPlace() == ValidatorValidationPlace.DocumentHeaderStep && identifier == DetailsStepIdentifier)
			result = true;
		
		return result;
	}
	
	/**
	 * Sends a single NextStep observable action through the component's onActionsDone. On the
	 * pre-header step, the budget type dialog is opened this way.
	 */
	private void executeCommandToShowDialog() throws Exception
	{
		//Wstawienie identyfikatora do listy
		List<Integer> identifierList = new ArrayList<Integer>();
		identifierList.add(ObservableActionType.NextStep.getValue());
		
		//Wykonanie komendy
		getComponent().onActionsDone(identifierList);
	}
	
	/**
	 * Runs the first validator that applies to the current step and reports whether the step may
	 * be left. For example, on the details step with validators [lines warning, details error],
	 * the first is skipped with the counter at 1. The second is then validated, and its error is
	 * shown.
	 */
	private boolean executeValidation() throws Exception
	{	
		boolean result = false;
		
		DocumentValidationManager validationManager = _document.getDocumentValidationManager();
		MultiRowList productList = getProductList();
		
		ValidatorDefinition validator = validationManager.getNextDefinition();
		
		// Validators meant for other steps are passed over by advancing the shared counter. The
		// counter then points at the validator being checked.
		while (validator != null && checkValidationPlaceAndDocumentStatus(validator) == false)
		{
			validationManager.addCounter();
			validator = validationManager.getNextDefinition();
		}
		
		// When no applicable validator is left, validation passes and the counter goes back to the
		// start for the next run.
		if (validator == null)
		{
			result = true;
			validationManager.resetCounter();
		}
		else
		{			
			if (productList != null)
			{
				// The list filter is refreshed before validation, so a filter left over from an
				// earlier validator does not carry into this one.
				validationManager.refreshFilter(productList);
			}
			
			validationManager.validateDefinition(validator);
			
			if (validator.getMessage() != null)
			{
				// An error blocks the step and may filter the list to the offending lines. A
				// warning also blocks for now, and its Yes handler retries the move. Any other
				// type, or no message at all, passes.
				if (validator.getType() == ValidationType.Error)
				{
					showMessage(validator.getMessage());
					
					if (productList != null && validator.isFilterList())
					{
						productList.requestFocus();
						validationManager.filterList(productList, validator);
					}
					
					result = false;
				}
				else
					if (validator.getType() == ValidationType.Warning)
					{
						// The warning dialog uses the validator's filter name as its title.
						showDialog(_control.getContext(), validator.getFilterName(), validator.getMessage(), _onWarringYesClicked, _onWarringNoClicked);
						result = false;
					}
					else
						result = true;
			}
			else
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Takes the first communication execution from the container's static data. The result may be
	 * null.
	 */
	private void findCommunicationExecutionEntity() throws LibraryException
	{
		EntityData data = _component.getContainer().getContainerComponent().getStaticComponentData();
		
		_communicationExecution = (CommunicationExecution)data.getFirstElement(CommunicationExecutionEntity);
	}

	/**
	 * A price reduction document entity is preferred, with the generic document entity as the
	 * fallback. Either way the element is cast to PriceReductionDocument and marked as running
	 * inside a wizard.
	 */
	private void findDocumentEntity() throws LibraryException
	{
		EntityData data = _component.getContainer().getContainerComponent().getStaticComponentData();

		_document = (PriceReductionDocument)data.getFirstElement(PriceReductionDocumentEntity);

		if (_document == null)
			_document = (PriceReductionDocument)data.getFirstElement(DocumentEntity);

		if (_document != null)
			_document.setIsInsideWizard(true);
	}
	
	/**
	 * Loads nothing unless the document uses budgets. Budget type data is loaded before the budget
	 * data itself.
	 */
	private void loadBudgetData() throws Exception
	{
		if (_document != null && _document.usesBudgets())
		{
			_document.loadBudgetTypeData();
			_document.loadBudgetData();
		}
	}

	private void processGpsSupport() throws Exception
	{
		if (_document != null)
		{
			//Pobranie obiektu GpsSupport
			GpsSupport gpsSupport = _document.getGpsSupport();

			//Sprawdzenie czy przetwarzanie moze zostac wykonane
			if (gpsSupport != null)
			{
				//Pobranie kontekstu
				Context context = _component.getContext();

				//Ustawienie kontekstu
				gpsSupport.setContext(context);

				//Utworzenie i ustawienie obiektu GpsSupportProcessor
				GpsSupportProcessor processor = new GpsSupportProcessor(gpsSupport);

				processor.process();

				if (context instanceof TouchActivity)
				{
					TouchActivity activity = (TouchActivity)context;

					activity.addGpsSupport(processor);
				}
			}
		}
	}
	
	/**
	 * Builds a yes/no warning dialog. Yes is the blue action button and No is the grey cancel
	 * button, each wired to the given listener.
	 */
	private void showDialog(Context context, String title, String message, OnClickListener yesClick, OnClickListener noClick) throws Exception
	{
		MessageDialog dialog = new MessageDialog();
		dialog.createDialog(context, title, message, R.drawable.warning);
		
		dialog.setActionButtonText(YesText);
		dialog.setActionButtonStyle(ButtonStyle.Blue);
		dialog.setActionButtonListener(yesClick);
		
		dialog.setCancelButtonText(NoText);
		dialog.setCancelButtonStyle(ButtonStyle.Grey);
		dialog.setCancelButtonListener(noClick);
		
		dialog.showDialog();
	}
	
	/**
	 * Shows an information dialog whose only button is the OK cancel button.
	 */
	private void showMessage(String message) throws Exception
	{
		MessageDialog dialog = new MessageDialog();
		
		dialog.createDialog(_control.getContext(), DescriptionTitle, message);
		
		dialog.setCancelButtonText(OkText);
		
		dialog.showDialog();
	}
	
	/**
	 * Fetches the budget manager once and attaches the wizard to it. A verification starts if none
	 * is running, and budgets are validated only while a verification is in progress. The result
	 * is the manager's overall validation outcome.
	 */
	private boolean validateBudgets(BudgetOperationValueType operationValueType, boolean isNewDialogOnValidation) throws Exception
	{
		if (_budgetValidationService == null)
		{
			_budgetValidationService = _document.getBudgetManager();
			_budgetValidationService.setWizard(_control);
		}
		
		//Rozpoczecie procesu validacji
		if (!_budgetValidationService.isProccessingVerification())
			_budgetValidationService.initializeValidation();
		
		if (_budgetValidationService.isProccessingVerification())
			_budgetValidationService.validateBudgets(operationValueType, isNewDialogOnValidation);
			
		//przetestowanie wynikow
		return _budgetValidationService.isValidationOk();
	}
	
	/**
	 * Every checked step uses the document-count operation type. For a new document, budgets are
	 * checked on the pre-header and lines steps. For an existing document, they are checked on the
	 * lines and details steps. Documents without budgets, and other steps, always pass.
	 */
	private boolean validateBudgetsForStep() throws Exception
	{
		boolean result = true;
		
		if (_document.usesBudgets())
		{
			boolean validateBudget = false;
			BudgetOperationValueType budgetOperationValueType = null;
			boolean  suppressFurtherDialog = false;
			
			//Pobranie aktualnego step z wizarda
			Step currentStep = _control.getCurrentStep();
			Integer stepIdentifier = currentStep.getIdentifier();
			
			switch (stepIdentifier)
			{				
				case PreHeaderStepIdentifier:
					budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					if (_document.isNew())
						validateBudget = true;
					else
						suppressFurtherDialog = false;
					break;
				case LinesStepIdentifier:
					budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					validateBudget = true;
					// Only the lines step passes true as the second argument to validateBudgets.
					suppressFurtherDialog = true;
					break;
				case DetailsStepIdentifier:
					budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					if (!_document.isNew())
						validateBudget = true;
					else
						suppressFurtherDialog = false;
					break;
				default:
					break;
			}
			
			if (validateBudget)
				result = validateBudgets(budgetOperationValueType, suppressFurtherDialog);

		}
		
		return result;
	}
	
}
