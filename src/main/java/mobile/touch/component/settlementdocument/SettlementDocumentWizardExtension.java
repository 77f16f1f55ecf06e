/*
 * Customises a settlement-document wizard by swapping in its own next, back, end and save handlers
 * and checking each step switch before it happens. The document is found in the container's static
 * data during construction, and the wizard control is only taken in afterInitialization. Both are
 * used by every handler. Moving forward runs the document's validator definitions first. It then
 * loads inventories after the pre-header step, checks the document lines on the positions step,
 * and can pause on a budget-type choice or on budget validation. Closing and saving pass through
 * wrappers that tidy GPS data and time logs and control autosave before the original wizard
 * listeners run.
 */
package mobile.touch.component.settlementdocument;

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
import zallatia.common.entity.EntityState;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.component.basicdocument.ValidatorValidationPlace;
import mobile.touch.component.basicdocument.ValueInventoryStateErrorDialog;
import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.document.OnChooseBudgetType;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.service.BudgetManager;

import neon.core.R;
import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentStepMediator;

/**
 * Holds state for one wizard instance: the document, the control, the cached dialogs and the
 * original wizard listeners that it wraps.
 */
public class SettlementDocumentWizardExtension extends BaseComponentCustomExtension
{
	/**
	 * Each handler compares these values with the wizard's current step identifier. The product
	 * list value is instead looked up as a component inside the container that the positions step
	 * has opened.
	 */
	private static final int DetailsStepIdentifier = 46767;
	private static final int PreHeaderStepIdentifier = 46765;
	private static final int PositionStepIdentifier = 46766;
	private static final int DocumentProductListIdentifier = 46920;

	/**
	 * Messages are translated once, when the class loads, through the shared Dictionary instance;
	 * the GUID argument is the lookup key.
	 */
	protected static final String NoOrderedLinesText = Dictionary.getInstance().translate("172ba50e-39c7-4fbe-b875-dd9b815ccd2d", "Nie można przejść dalej bez wypełnienia przynajmniej jednej pozycji.", ContextType.UserMessage);
	private static final String BackText = Dictionary.getInstance().translate("c38c75d7-32ab-4e24-9780-9ddae6180a3d", "Wróć", ContextType.UserMessage);
	private static final String BackToFirstStepMessage = Dictionary.getInstance().translate("7a714258-12ba-4a87-9ed8-1405072bf9a3", "Czy na pewno chcesz powrócić do pierwszego kroku kreatora? Wszystkie wprowadzone dane zostaną usunięte!", ContextType.UserMessage);
	private static final String BackToFirstStepTitle = Dictionary.getInstance().translate("a3126be4-d94f-4ee2-b1ac-e3f938cfcf19", "Ostrzeżenie", ContextType.UserMessage);
	/**
	 * Entity descriptors serve as keys for taking the first matching element from the container's
	 * static component data.
	 */
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private static final String DescriptionTitle = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final String ErrorMessageTitle = Dictionary.getInstance().translate("0346a355-6575-46d5-96ed-facdf33992c6", "Błąd", ContextType.UserMessage);
	private static final String FinishText = Dictionary.getInstance().translate("0b627c7d-6590-4641-8009-6d6f645a5125", "Zakończ", ContextType.UserMessage);
	private static final String InventoryStateMismatchHeader = Dictionary.getInstance().translate("e686f581-99b9-474c-bcba-1c21047cfe59", "Niezgodność", ContextType.UserMessage);
	private static final String InventoryStateQuantityMismatchMessage = Dictionary.getInstance().translate("dfe01a5b-c077-44b0-9904-fd5cf34d491e", "Przekroczono dozwolone ilości. Należy skorygować pozycje w dokumencie.", ContextType.UserMessage);
	private static final String InventoryStateValueMismatchMessage = Dictionary.getInstance().translate("dfe01a5b-c077-44b0-9904-fd5cf34d491e", "Przekroczono dozwolone wartości. Należy skorygować pozycje w dokumencie.", ContextType.UserMessage);
	private static final String LockFullSettlementhMessage = Dictionary.getInstance().translate("47d25f6b-a308-438b-a04c-871e8130b554", "Próbujesz rozliczyć w całości zobowiązanie dla którego zablokowano pełne rozliczenie. Zmniejsz rozliczenie lub anuluj część zobowiązania.", ContextType.UserMessage);
	private static final String NoInventoryAssignmentMessage = Dictionary.getInstance().translate("536d37ad-3c0c-43b7-9284-12126bbd87b0", "Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.", ContextType.UserMessage);
	private static final String NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);
	private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);
	private static final Entity SettlementDocumentDocumentEntity = EntityType.SettlementDocument.getEntity();
	private static final String YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);

	/**
	 * Button labels used only by the dialog that confirms going back to the first step.
	 */
	private final String StepWizardCancelText = Dictionary.getInstance().translate("ef5ee370-e975-4f88-badc-9a5862c39409", "Wróć do edycji", ContextType.UserMessage);
	private final String StepWizardConfirmText = Dictionary.getInstance().translate("9adac455-589e-4a36-b262-e83992f92951", "Tak, usuń", ContextType.UserMessage);

	/**
	 * Set by the Yes and No buttons of the validation warning dialog.
	 */
	private boolean _allowWarring;
	/**
	 * Null until validateBudgets first takes it from the document. The next-switch handler checks
	 * it to see whether a budget verification is still in progress.
	 */
	private BudgetManager _budgetValidationService;
	private CommunicationExecution _communicationExecution;
	/**
	 * Assigned in afterInitialization; handlers dereference it, so none may run before
	 * initialization.
	 */
	private Wizard _control;
	private SettlementDocument _document;
	/**
	 * Ensures the listeners are installed and the originals captured only once, even if
	 * afterInitialization runs again.
	 */
	private boolean _extensionInitialized;
	/**
	 * Created the first time it is needed, then reused each time the inventory assignment error is
	 * shown.
	 */
	private MessageDialog _inventoryErrorDialog;
	/**
	 * Captured from the wizard before it is replaced, so the wrapping handlers can still delegate
	 * to the original behaviour.
	 */
	private OnEndClicked _originalEndListener;
	private OnSaveClicked _originalSaveListener;

	private final OnClickListener _closeListener;
	private final OnClickListener _backToFirstStepYesListener;
	private final OnSwitchClicked _switchToBackClicked;
	private OnChooseBudgetType _onChooseBudgetType;
	private final OnSwitchClicked _switchToNextClicked;
	private OnClickListener _onWarringNoClicked;
	private OnClickListener _onWarringYesClicked;
	private final OnEndClicked _endClickedListener;
	private OnSaveClicked _onSaveClicked;


	/**
	 * Builds every handler first and looks up the document last; _control is still null here, so
	 * the handlers only work once initialization has assigned it.
	 */
	public SettlementDocumentWizardExtension(IComponent component)
			throws LibraryException
	{
		super(component);

		// Action of the inventory error dialog: ends the wizard with successful set to false, so
		// the end handler runs its cancellation cleanup.
		_closeListener = new OnClickListener()
		{
			@Override
			public boolean onClick(View arg0)
			{
				try
				{
					_control.endClicked(false);
				}
				catch (Exception exception)
				{
					ExceptionHandler.handleException(exception);
				}
				return true;
			}
		};
		// Confirms going back from positions: detaches the quick unit combo, drops the selected
		// lines, re-enables the budget type dialog and then moves back itself, because the back
		// handler returned false.
		_backToFirstStepYesListener = new OnClickListener()
		{
			public boolean onClick(View arg0)
			{
				try
				{
					clearQuickUnitChangeCombo();
					_document.clearSelectedLines();

					_document._canShowBudgetTypeDialog = true;
					_control.backClicked();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				return true;
			}
		};

		// Back-switch check. Only the positions step is special; from any other step the result
		// stays true and the wizard moves back unchanged.
		_switchToBackClicked = new OnSwitchClicked()
		{
			@Override
			public boolean clicked()
					throws Exception
			{
				boolean result = true;
				if ((_control.getCurrentStepIdentifier() == PositionStepIdentifier))
				{
					// A new document with a pre-header and selected lines would lose data, so a
					// confirmation is shown and false stops the move; the Yes listener performs it
					// later.
					if (_document.isNew() && _document.shouldShowPreHeader() &&
							_document.hasSelectedLines())
					{
						showDialog(_control.getContext(), BackToFirstStepTitle, BackToFirstStepMessage,_backToFirstStepYesListener,null, StepWizardConfirmText, StepWizardCancelText);
						result = false;
					}
					else
					{
						if (_document.isNew())
						{
							_document._canShowBudgetTypeDialog = true;
							clearQuickUnitChangeCombo();
						} else
						{
							clearQuickUnitChangeCombo();
						}					
					}

					// Runs even when the move was blocked by the confirmation dialog, together
					// with the party summary refresh below.
					_document.setUiMovedToHeader(true);

					List<DocumentPartySummary> documentPartySummaryList = _document.getDocumentPartySummaryList();

					if (documentPartySummaryList != null)
					{
						for (DocumentPartySummary documentPartySummary: documentPartySummaryList)
						{
							// Re-applies each party summary's PartyRoleId behaviours so the header
							// reflects the return from the lines.
							documentPartySummary.onPropertyBehaviorChange(documentPartySummary.getBehaviors("PartyRoleId"));
						}						
					}
				}
				return result;
			}
		};

		// Callbacks from the document's budget type choice. On the pre-header step, choosing a
		// type triggers budget validation, and if it passes, advances with nextClicked(false) and
		// clears the flag so the dialog does not reappear. Closing the dialog on the positions
		// step ends the wizard as unsuccessful.
		_onChooseBudgetType = new OnChooseBudgetType()
		{

			@Override
			public void afterChoose() throws Exception
			{
				Step currentStep = _control.getCurrentStep();
				if (currentStep.identifierEquals(PreHeaderStepIdentifier))
				{
					boolean isValid = validateBudgetsForStep();

					if (isValid)
					{
						_document._canShowBudgetTypeDialog = false;
						_control.nextClicked(false);
					}
				}
				else if (currentStep.identifierEquals(PositionStepIdentifier))
				{
					_document._canShowBudgetTypeDialog = false;
				}
			}

			@Override
			public void afterCloseDialog() throws Exception
			{
				Step currentStep = _control.getCurrentStep();
				if (currentStep.identifierEquals(PositionStepIdentifier))
				{
					_control.endClicked(false);
				}
			}

		};

		// Warning declined: focuses the product list and filters it using the manager's next
		// definition, so the user can correct the flagged lines.
		_onWarringNoClicked = new OnClickListener()
		{
			public boolean onClick(View arg0) throws Exception
			{
				try
				{
					MultiRowList productList = getProductList();
					productList.requestFocus();

					DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
					ValidatorDefinition definition = documentValidationManager.getNextDefinition();

					documentValidationManager.filterList(productList, definition);
					_allowWarring = false;

				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
				return true;
			}
		};

		// Warning accepted: runs the whole next-switch logic again. The earlier call returned
		// false while the dialog was open.
		_onWarringYesClicked = new OnClickListener()
		{
			public boolean onClick(View arg0)
					throws Exception
			{
				try
				{
					_allowWarring = true;
					_switchToNextClicked.clicked();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				return true;
			}
		};

		// Next-switch check. If a budget verification is still in progress, budgets are validated
		// first and the step logic is called with budgetValidated true, so they are not validated
		// a second time.
		_switchToNextClicked = new OnSwitchClicked()
		{
			@Override
			public boolean clicked()
					throws Exception
			{
				boolean result;

				if (_budgetValidationService != null &&
						_budgetValidationService.isProccessingVerification())
				{
					result = validateBudgetsForStep();

					if (result)
					{
						// Sets the validation manager position to this fixed value before the step
						// logic runs again.
						_document.getDocumentValidationManager().setPosition(1000);
						result = switchToNextClicked(true, true);
					}

				}
				else
				{
					result = switchToNextClicked(true, false);
				}

				return result;
			}
		};

		// Wraps the wizard's end listener. Cancelling a new document deletes its geolocation log
		// entries, aborts GPS processing and deletes the user time log. Cancelling an in-progress
		// document stores the total time spent instead.
		_endClickedListener = new OnEndClicked()
		{
			@Override
			public void endClicked(boolean successful)
					throws Exception
			{
				GpsSupport gpsSupport = _document.getGpsSupport();
				if (!successful && _document.isNew())
				{
					GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
					geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), _document.getDocumentId());
					if (gpsSupport != null)
					{
						gpsSupport.abortProcessing();
					}
					_document.deleteUserDocumentTimeLog();
				}
				else if (!successful && _document.isInProgressDocument()) 
				{
					_document.persistTotalTimeSpent();
				}

				// When the end is successful and the signature-control value is non-zero, the
				// original end listener is skipped. With 0, or on cancel, it always runs.
				int disableAutosave = _document.getUIShowSignatureControl();

				if((successful) && (disableAutosave != 0))
					return;

				if (_originalEndListener != null)
				{
					_originalEndListener.endClicked(successful);
				}
			}
		};

		// Copies the signature-control value into the component's DisableAutosave attribute before
		// saving. The save button stays enabled after saving only when that value is exactly 1.
		_onSaveClicked = new OnSaveClicked()
		{
			@Override
			public void saveClicked()
					throws Exception
			{
				int disableAutosave = _document.getUIShowSignatureControl();
				_component.getComponentObjectMediator().setObjectProperty(Attribute.DisableAutosave.getValue(), String.valueOf(disableAutosave));
				_control.setSaveButtonEnabledAfterSave(disableAutosave == 1);

				if (_originalSaveListener != null)
					_originalSaveListener.saveClicked();
			}
		};

		// Runs last so the handlers already exist. If the data holds no suitable element,
		// _document stays null.
		findDocumentEntity();
	}

	/**
	 * Returns null for the processed component data.
	 */
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	/**
	 * Installs the handlers once, then sets the dialog state on every call: Review for a
	 * non-editable document, otherwise New.
	 */
	@Override
	public void afterInitialization()
			throws Exception
	{
		if (_component != null)
		{
			if (!_extensionInitialized)
			{
				ComponentObjectMediator mediator = _component.getComponentObjectMediator();
				_control = (Wizard) mediator.getObject();
				_control.setOnSwitchToNextClicked(_switchToNextClicked);
				_control.setOnSwitchToBackClicked(_switchToBackClicked);

				_originalEndListener = _control.getOnEndClicked();
				_originalSaveListener = _control.getOnSaveClicked();
				_control.setOnEndClicked(_endClickedListener);
				_control.setOnSaveClicked(_onSaveClicked);

				_extensionInitialized = true;
			}

			if (_document != null)
			{
				boolean isEditable = _document.isEditableDocument();
				Wizard.DialogState dialogState;
 
				if (!isEditable)
				{
					dialogState = Wizard.DialogState.Review;
				}
				else
				{
					dialogState = Wizard.DialogState.New;					
				}

				_control.setDialogState(dialogState);

				// Without a pre-header step, the inventory loading that normally happens when
				// leaving it must run now. The budget type callback is registered and budgets
				// loaded only when the choice flag equals 1.
				if (!_document.shouldShowPreHeader())
				{
					doDocumentActionForSwitchToPositions();

					if (_document.getUIShouldShowBudgetTypeChoice() == 1)
					{
						_document.setOnChooseBudgetType(_onChooseBudgetType);
						loadBudgetData();
					}
				}
			}
		}
	}

	/**
	 * After the SetEntitiesToPerist action, the communication execution is looked up lazily once
	 * and handed to the document, but only when both are present.
	 */
	@Override
	public void afterAction(EntityData entityData, int shortIdentifier)
			throws Exception
	{
		if (shortIdentifier == ActionType.SetEntitiesToPerist.getValue())
		{
			if (_communicationExecution == null)
			{
				findCommunicationExecutionEntity();
			}
			if ((_communicationExecution != null) && (_document != null))
			{
				_document.setupCommunicationContext(_communicationExecution);
			}
		}
	}

	@Override
	public void afterInitializeChildren()
			throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{
	}

	@Override
	public void beforeAction(EntityData entityData, Action action)
			throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionsId)
			throws Exception
	{
	}

	/**
	 * Reports NextStep as replaced on every step except the pre-header; any other action returns
	 * false. As a side effect, when the document uses budgets, an existing budget manager is
	 * attached to the product list and a filter column is added.
	 */
	@Override
	public boolean isReplaceAction(int shortActionId)
	{
		boolean result = false;

		switch (ActionType.getType(shortActionId))
		{
			case NextStep:
			{
				Step currentStep = _control.getCurrentStep();
				if (!currentStep.identifierEquals(PreHeaderStepIdentifier))
				{
					result = true;
				}

				// Failures in the budget filter setup are handled here so the replace decision is
				// still returned.
				try
				{
					if (_document.usesBudgets())
					{
						MultiRowList list = this.getProductList();
						if (list != null)
						{
							if (_budgetValidationService != null)
							{
								_budgetValidationService.setProductList(list);
								_budgetValidationService.addFilterColumn();
								list.updateAvailableFilters();
							}
						}
					}
				}
				catch (Exception exception)
				{
					ExceptionHandler.handleException(exception);
				}

				break;
			}
			default:
				result = false;
				break;
		}

		return result;
	}

	@Override
	public void replacedDoAction(EntityData entityData, int shortIdentifier)
	{
	}

	/**
	 * Does nothing when the position list extension cannot be found.
	 */
	protected void clearQuickUnitChangeCombo()
			throws Exception
	{
		SettlementDocumentPositionListExtension productListExtension = getProductListExtension();

		if (productListExtension != null)
		{
			productListExtension.disconnectQuickUnitChangeComboWithSelectedLine();
		}
	}

	/**
	 * Two-level lookup: the positions step component, then its opened container, then the product
	 * list component inside it. Any missing level yields null.
	 */
	protected MultiRowList getProductList()
	{
		MultiRowList list = null;
		IComponent componentProcess = null;

		if (_component != null)
		{
			componentProcess = _component.getContainer().getOriginalComponent(PositionStepIdentifier);

			if (componentProcess != null)
			{
				ComponentStepMediator componentStepMediator = (ComponentStepMediator) componentProcess.getComponentObjectMediator();
				IContainer container = componentStepMediator.getOpenedContainer();

				if (container != null)
				{
					componentProcess = container.getOriginalComponent(DocumentProductListIdentifier);
					if (componentProcess != null)
					{
						ComponentObjectMediator mediator = componentProcess.getComponentObjectMediator();
						list = (MultiRowList) mediator.getObject();
					}
				}
			}
		}

		return list;
	}

	/**
	 * Searches the wizard's own container for the product list component and returns its extension
	 * only if it has this exact type; otherwise null.
	 */
	protected SettlementDocumentPositionListExtension getProductListExtension()
	{
		SettlementDocumentPositionListExtension result = null;

		if (_component != null)
		{
			IComponent componentPositionList = _component.getContainer().getOriginalComponent(DocumentProductListIdentifier);

			if (componentPositionList != null)
			{
				IComponentCustomExtension componentCustomExtension = componentPositionList.getComponentCustomExtension();

				if (componentCustomExtension instanceof SettlementDocumentPositionListExtension)
					result = (SettlementDocumentPositionListExtension) componentCustomExtension;
			}
		}

		return result;
	}

	/**
	 * Validator definitions run first. The && short-circuits, so inventory loading or the position
	 * checks happen only when validation passed. For example, a failing error definition means
	 * loadInventory is never called.
	 */
	private boolean beforeSwitchToNextClicked(int step)
			throws Exception
	{
		boolean result = executeValidation();

		if ((_document.shouldShowPreHeader()) && (step == PreHeaderStepIdentifier))
		{
			result = result && doDocumentActionForSwitchToPositions();
		}
		else if (step == PositionStepIdentifier)
		{
			result = result && checkPositions();
		}

		return result;
	}

	private void blockLinkedDetailActivityCombo() throws Exception
	{
		_document.onPropertyBehaviorChange(_document.getBehaviors("LinkedDetailEntityElementId"));
	}

	/**
	 * Checks run in a fixed order, and only the first failure shows a dialog: no selected lines,
	 * wrong settled quantities, value inventory errors, then the full-settlement lock.
	 */
	private boolean checkPositions()
			throws Exception
	{
		boolean result = true;

		if (!_document.hasSelectedLines())
		{
			result = false;
			showMessage(NoOrderedLinesText);
		}
		else if (this.hasInventoryStateErrors())
		{
			result = false;
			MessageDialog errorDialog = new MessageDialog();

			String errorDialogText = InventoryStateQuantityMismatchMessage;

			// Value-measured documents get the value wording instead of the quantity wording.
			if (_document.isValueMeasure())
				errorDialogText = InventoryStateValueMismatchMessage;

			errorDialog.createDialog(_control.getContext(), InventoryStateMismatchHeader, errorDialogText, R.drawable.error_white);
			errorDialog.setCancelButtonText(BackText);
			errorDialog.setCancelButtonStyle(ButtonStyle.Blue);
			errorDialog.showDialog();
		}
		else if (_document.hasValueInventoryError())
		{
			MessageDialog valueErrorDialog = ValueInventoryStateErrorDialog.createDialog(_control.getContext(), _document);
			valueErrorDialog.showDialog();
			result = false;
		}
		else if (this.checkSettlementRestrictions())
		{
			result = false;
			MessageDialog errorDialog = new MessageDialog();
			errorDialog.createDialog(_control.getContext(), InventoryStateMismatchHeader, LockFullSettlementhMessage, R.drawable.error_white);
			errorDialog.setCancelButtonText(BackText);
			errorDialog.setCancelButtonStyle(ButtonStyle.Blue);
			errorDialog.showDialog();
		}

		return result;
	}

	/**
	 * Returns true when a restriction is broken. Only documents with document-and-product detail
	 * level that are not value-measured are checked, and the loop stops at the first line that
	 * locks full settlement.
	 */
	private boolean checkSettlementRestrictions()
	{
		boolean errorExist = false;

		if (_document.isDocumentAndProductDetailLevel() && !_document.isValueMeasure())
		{
			List<SettlementDocumentLine> documentLines  = _document.getLines();

			for (Iterator<SettlementDocumentLine> iterator = documentLines.iterator(); iterator.hasNext() && !errorExist;)
			{
				SettlementDocumentLine line = iterator.next();
				errorExist = line.isLockFullSettlement();
			}
		}

		return errorExist;
	}

	/**
	 * Matches a definition's validation place to the current step: PreHeaderStep, LinesStep and
	 * DocumentHeaderStep map to the pre-header, positions and details steps. Any other combination
	 * gives false.
	 */
	private boolean checkValidationPlace(ValidatorDefinition definition)
	{
		boolean result = false;
		int step = _control.getCurrentStepIdentifier();

		if ((definition.getValidationPlace() == ValidatorValidationPlace.PreHeaderStep) && (step == PreHeaderStepIdentifier))
		{
			result = true;
		}
		if ((definition.getValidationPlace() == ValidatorValidationPlace.LinesStep) && (step == PositionStepIdentifier))
		{
			result = true;
		}
		if ((definition.getValidationPlace() == ValidatorValidationPlace.DocumentHeaderStep) && (step == DetailsStepIdentifier))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Both inventories must load; the || means the value inventory is not loaded when the first
	 * load fails. A failure shows the error dialog, whose Finish button ends the wizard. On
	 * success, a set client party role makes the client read-only.
	 */
	private boolean doDocumentActionForSwitchToPositions()
			throws Exception
	{
		boolean result = true;

		if (!_document.loadInventory() || !_document.loadValueInventory())
		{
			result = false;
		}

		if (!result)
		{
			showInventoryErrorMessage();
		}
		else
		{
			if (_document.getClientPartyRoleId() != null)
			{
				_document.setClientReadOnly();
			}
		}
		return result;
	}

	/**
	 * Signals the NextStep observable action to the component. In this file it is raised only
	 * after the budget type callback is registered.
	 */
	private void executeCommandToShowDialog() throws Exception
	{
		List<Integer> actionIdList = new ArrayList<Integer>();
		actionIdList.add(ObservableActionType.NextStep.getValue());

		this.getComponent().onActionsDone(actionIdList);
	}

	/**
	 * Each call evaluates at most one definition. Definitions meant for other steps are skipped by
	 * advancing the counter. For example, on the pre-header step with definitions for LinesStep
	 * then PreHeaderStep, the first is skipped and the second validated. When none remain, the
	 * counter is reset and true returned.
	 */
	private boolean executeValidation()
			throws Exception
	{
		boolean result = false;
		DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
		MultiRowList productList = getProductList();
		ValidatorDefinition definition = documentValidationManager.getNextDefinition();
		while ((definition != null) && (!checkValidationPlace(definition)))
		{
			documentValidationManager.addCounter();
			definition = documentValidationManager.getNextDefinition();
		}
		if (definition == null)
		{
			result = true;
			documentValidationManager.resetCounter();
		}
		else
		{
			if (productList != null)
			{
				documentValidationManager.refreshFilter(productList);
			}

			// A definition without a message passes. An error shows the message and can filter the
			// list. A warning shows Yes/No and returns false until the user answers. Any other
			// type passes.
			documentValidationManager.validateDefinition(definition);
			if (definition.getMessage() != null)
			{
				if (definition.getType() == ValidationType.Error)
				{
					showMessage(definition.getMessage());
					if ((productList != null) && (definition.isFilterList()))
					{
						productList.requestFocus();
						documentValidationManager.filterList(productList, definition);
					}
				}
				else if (definition.getType() == ValidationType.Warning)
				{
					showDialog(_control.getContext(), definition.getFilterName(), definition.getMessage(), _onWarringYesClicked, _onWarringNoClicked);
				}
				else
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Takes the first communication execution from the container's static data; it stays null if
	 * there is none.
	 */
	private void findCommunicationExecutionEntity()
			throws LibraryException
	{
		EntityData data = this._component.getContainer().getContainerComponent().getStaticComponentData();
		this._communicationExecution = ((CommunicationExecution) data.getFirstElement(CommunicationExecutionEntity));
	}

	/**
	 * Prefers a settlement-document element and falls back to the first generic document element;
	 * either is cast to SettlementDocument. A found document is marked as being inside the wizard.
	 */
	private void findDocumentEntity() throws LibraryException
	{
		EntityData data = _component.getContainer().getContainerComponent().getStaticComponentData();
		_document = ((SettlementDocument) data.getFirstElement(SettlementDocumentDocumentEntity));

		if (_document == null)
			_document = ((SettlementDocument) data.getFirstElement(DocumentEntity));

		if (_document != null)
			_document.setIsInsideWizard(true);
	}

	/**
	 * Lines in the Deleted state are ignored; the scan stops at the first line whose settled
	 * quantity is incorrect.
	 */
	private boolean hasInventoryStateErrors()
			throws Exception
	{
		boolean hasErrors = false;

		List<SettlementDocumentLine> documentLines  = _document.getLines();

		for (Iterator<SettlementDocumentLine> iterator = documentLines.iterator(); iterator.hasNext() && !hasErrors;)
		{
			SettlementDocumentLine line = iterator.next();

			if (!line.getState().equals(EntityState.Deleted))
			{
				if (!line.isSettledQuantityCorrect())
					hasErrors = true;
			}
		}

		return hasErrors;
	}

	/**
	 * The budget type, budget and other budget data are loaded only while the budget list is
	 * empty, so calls from repeated step switches do not reload it. Documents that do not use
	 * budgets are skipped.
	 */
	private void loadBudgetData() throws Exception
	{
		if (_document != null)
		{
			if (_document.usesBudgets())
			{
				List<Budget> budgetsList = _document.getBudgetsList();

				boolean isLoaded = !budgetsList.isEmpty();

				if (isLoaded == false)
				{
					_document.loadBudgetTypeData();
					_document.loadBudgetData();
					_document.loadOtherBudgetData();
				}
			}
		}
	}

	/**
	 * Builds a warning-icon question dialog: the action button is blue and uses the yes listener,
	 * and the cancel button is grey and uses the no listener. Either listener may be null.
	 */
	private void showDialog(Context context, String title, String description, OnClickListener yesClicked, OnClickListener noClicked, String successButtonTitle, String cancelButtonTitle)
			throws Exception
	{
		MessageDialog questionDialog = new MessageDialog();
		questionDialog.createDialog(context, title, description, zallatia.data.R.drawable.warning);
		questionDialog.setActionButtonText(successButtonTitle);
		questionDialog.setActionButtonStyle(ButtonStyle.Blue);
		questionDialog.setActionButtonListener(yesClicked);
		questionDialog.setCancelButtonText(cancelButtonTitle);
		questionDialog.setCancelButtonStyle(ButtonStyle.Grey);
		questionDialog.setCancelButtonListener(noClicked);
		questionDialog.showDialog();
	}

	/**
	 * Same question dialog, labelled with the translated Yes and No texts.
	 */
	private void showDialog(Context context, String title, String description, OnClickListener yesClicked, OnClickListener noClicked)
			throws Exception
	{
		showDialog(context, title, description, yesClicked, noClicked, YesText, NoText);
	}

	/**
	 * The dialog is built with the context of the first call; later calls only show it again.
	 */
	private void showInventoryErrorMessage()
			throws Exception
	{
		Context context = _control.getContext();
		if (_inventoryErrorDialog == null)
		{
			_inventoryErrorDialog = new MessageDialog();
			_inventoryErrorDialog.createDialog(context, ErrorMessageTitle, NoInventoryAssignmentMessage);
			_inventoryErrorDialog.setActionButtonListener(_closeListener);
			_inventoryErrorDialog.setActionButtonStyle(ButtonStyle.Blue);
			_inventoryErrorDialog.setActionButtonText(FinishText);
		}
		_inventoryErrorDialog.showDialog();
	}

	/**
	 * Informational dialog with only a cancel button, labelled OK.
	 */
	private void showMessage(String message)
			throws Exception
	{
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.createDialog(this._control.getContext(), DescriptionTitle, message);
		messageDialog.setCancelButtonText(OkText);
		messageDialog.showDialog();
	}

	/**
	 * The incoming result only decides whether budgets load on the pre-header step; it is then
	 * overwritten by the step checks. Example: on the pre-header with the budget choice flag 1,
	 * validation passes, the dialog is raised and false is returned, so the wizard waits until
	 * afterChoose calls nextClicked.
	 */
	private boolean switchToNextClicked(boolean result, boolean budgetValidated)
			throws Exception
	{
		int step = _control.getCurrentStepIdentifier();

		if ((result) && (step == PreHeaderStepIdentifier))
		{
			// Odczytanie listy budżetów dla dokumentu
			this.loadBudgetData();
		}

		if (step == PositionStepIdentifier)
		{
			// The product list is cleared of any selection before the position checks.
			MultiRowList list = this.getProductList();
			list.clearSelection();

			// Odczytanie listy budżetów
			this.loadBudgetData();
		}

		result = beforeSwitchToNextClicked(step);

		// validateCurrentStep is called only when the earlier checks passed and the wizard is on
		// the pre-header step.
		if (result && (step == PreHeaderStepIdentifier) && _control.validateCurrentStep())
		{
			blockLinkedDetailActivityCombo();

			// Pokazanie okna wyboru typu budżetu
			if ((_document.getUIShouldShowBudgetTypeChoice() == 1))
			{
				_document.setOnChooseBudgetType(_onChooseBudgetType);
				this.executeCommandToShowDialog();

				result = false;
			}
		}

		// Walidacja budżetów dla bieżącego kroku
		if (result)
		{
			// Skipped when the caller has already validated budgets for this switch.
			if (!budgetValidated)
			{
				result = validateBudgetsForStep();
			}
		}

		if (result)
		{
			// Leaving positions successfully detaches the quick unit combo and marks the UI as
			// moved to the header, as going back does.
			if (step == PositionStepIdentifier)
			{
				clearQuickUnitChangeCombo();
				_document.setUiMovedToHeader(true);
			}
		}

		return result;
	}

	/**
	 * The budget manager is fetched from the document and linked to the wizard on first use.
	 * Validation is started if none is in progress, and values are checked only if the manager
	 * then reports one in progress. The answer always comes from isValidationOk.
	 */
	private boolean validateBudgets(BudgetOperationValueType valueType, boolean validateNewPositions) throws Exception
	{
		if (_budgetValidationService == null)
		{
			_budgetValidationService = _document.getBudgetManager();
			_budgetValidationService.setWizard(_control);
		}

		if (!_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.initializeValidation();
		}

		if (_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.validateBudgets(valueType, validateNewPositions);
		}

		return _budgetValidationService.isValidationOk();
	}

	/**
	 * Steps are mapped to budget checks; every case uses NumberOfDocuments, and only the positions
	 * step passes true as the second flag. For example, the details step of a new document with a
	 * pre-header skips validation and returns true. Unknown steps, or documents without budgets,
	 * also return true.
	 */
	private boolean validateBudgetsForStep() throws Exception
	{
		boolean result = true;
		if (_document.usesBudgets())
		{
			boolean validatePosition = false;
			boolean excludeBugdetOperationValueType = false;
			BudgetOperationValueType valueType = null;
			
			Step currentStep = _control.getCurrentStep();
			int stepId = currentStep.getIdentifier();

			switch(stepId)
			{
				case DetailsStepIdentifier:
					validatePosition = !_document.isNew() || !_document.shouldShowPreHeader();
					valueType = BudgetOperationValueType.NumberOfDocuments; 
					excludeBugdetOperationValueType = false;
					break;
				case PreHeaderStepIdentifier:
					validatePosition = _document.isNew() && _document.shouldShowPreHeader();
					valueType = BudgetOperationValueType.NumberOfDocuments;
					excludeBugdetOperationValueType = false;
					break;
				case PositionStepIdentifier:
					validatePosition = true;
					valueType = BudgetOperationValueType.NumberOfDocuments;
					excludeBugdetOperationValueType = true;
					break;
				default:
					break;
			}

			if (validatePosition)
			{
				result = validateBudgets(valueType, excludeBugdetOperationValueType);	
			}
		}
		return result;
	}


}
