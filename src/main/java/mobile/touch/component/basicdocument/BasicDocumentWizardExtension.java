/*
 * Runs a document-entry wizard by plugging into the wizard component's lifecycle and navigation
 * callbacks. The constructor finds the document in the container's static data and registers it
 * with BasicDocumentInWizardManager so the same document cannot be open in two wizards at once.
 * After afterInitialization has stored the Wizard control, the Next, Back, Cancel, Save and End
 * listeners run step-specific checks for the pre-header, lines, header and split steps:
 * validators, budgets, inventory, credit limit, product scopes and promotion thresholds. Suggested
 * promotions are worked out from the promotion list rows, with promotions, rule results and
 * addressation cached per identifier. Flags such as _isAnySuggestedPromotion,
 * _isCalculatingSuggestedPromotion, _isSupplierChoiceDialogOpen and _wasOpenedSummarizingDialog
 * carry state from one callback to the next, so the order in which the callbacks fire matters.
 */
package mobile.touch.component.basicdocument;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import zallatia.common.GpsJobComplete;
import zallatia.common.IActivity;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.ValidationType;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.OnSingleSwitchClicked;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.StepType;
import zallatia.controls.wizard.Wizard;
import zallatia.controls.wizard.WizardButtons;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;
import zallatia.data.R;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.component.extension.DocumentSplitTableExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.core.staticcontainers.survey.tools.InfoDialog;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.consumerpromotion.DocumentOperationType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.document.InventoryStateUpdateOperationRange;
import mobile.touch.domain.entity.document.OnApplySalesPromotion;
import mobile.touch.domain.entity.document.OnCalculatePromotion;
import mobile.touch.domain.entity.document.OnChooseBudgetType;
import mobile.touch.domain.entity.document.OnResignFromPromotion;
import mobile.touch.domain.entity.document.OnSupplierDocumentEnd;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionContentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.AvailabilityDocumentProductListService;
import mobile.touch.service.BudgetManager;
import mobile.touch.service.DocumentCreditLimitService;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentContainerOpenerMediator;
import neon.core.component.componentmediator.ComponentStepMediator;
import neon.core.repository.ContainerRepository;
import neon.core.repository.component.ComponentActionCommandRepository;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Each logical step has two identifiers, one for the standard wizard and one for the
 * quantity-document wizard, and identifierEquals(a, b) matches either of them. The two
 * product-card component identifiers have the same values as the two lines-step identifiers (2560
 * and 27077). Most members use _control and _document without a null check, so they depend on the
 * constructor and afterInitialization having set those fields.
 */
public class BasicDocumentWizardExtension extends BaseComponentCustomExtension
{
	/**
	 * Nazwa kolumny dostępności.
	 */
	private static final String AVAILABILITY_COLUMN = "Availability";
	/**
	 * Encja {@link EntityType#BasicDocument}.
	 */
	private static final Entity BASIC_DOCUMENT_ENTITY = EntityType.BasicDocument.getEntity();
	/**
	 * Encja dla komunikacji.
	 */
	private static final Entity COMMUNICATION_ENTITY = EntityType.Communication.getEntity();
	/**
	 * Encja dla wykonania komunikacji.
	 */
	private static final Entity COMMUNICATION_EXECUTION_ENTITY = EntityType.CommunicationExecution.getEntity();
	/**
	 * Encja {@link EntityType#Document}.
	 */
	private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();
	/**
	 * Tytuł informacyjny.
	 */
	private static final String DESCRIPTION_TITLE = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);
	/**
	 * Identyfikator kroku nagłówka dokumentu.
	 */
	private static final int DOCUMENT_HEADER_STEP_IDENTIFIER = 2654;
	/**
	 * Identyfikator kroku nagłówka dokumentu - wersja ilościowa.
	 */
	private static final int DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER = 27078;
	/**
	 * Identyfikator listy produktów.
	 */
	private static final int DOCUMENT_PRODUCT_LIST_IDENTIFIER = 2561;
	/**
	 * Identyfikator etapu podziału dokumentu.
	 */
	private static final int SPLIT_DOCUMENT_STEP_IDENTIFIER = 101813;
	/**
	 * Identyfikator etapu podziału dokumentu - wersja ilościowa.
	 */
	private static final int SPLIT_DOCUMENT_STEP_IDENTIFIER_2 = 102167;
	/**
	 * Identyfikator kontrolki ze podziałem dokumentu.
	 */
	private static final int SPLIT_DOCUMENT_TABLE_IDENTIFIER = 101296;
	/**
	 * Indeks informacji o użyciu wszystkich produktów w informacjach o promocji.
	 */
	private static final int ALL_PRODUCTS_USED_INDEX = 3;
	/**
	 * Indeks benefitów w informacjach o promocji.
	 */
	private static final int BENEFITS_INDEX = 2;
	/**
	 * Indeks nazwy promocji w informacjach o promocji.
	 */
	private static final int NAME_INDEX = 1;
	/**
	 * Identyfikator kroku przed nagłówkiem.
	 */
	private static final int PRE_HEADER_STEP_IDENTIFIER = 2544;
	/**
	 * Identyfikator kroku przed nagłówkiem - wersja ilościowa.
	 */
	private static final int PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER = 27076;
	/**
	 * Identyfikator kroku pozycji.
	 */
	private static final int LINES_STEP_IDENTIFIER = 2560;
	/**
	 * Identyfikator kroku pozycji - wersja ilościowa.
	 */
	private static final int LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER = 27077;
	/**
	 * Identyfikator komponentu kartki listy produktów.
	 */
	private static final int PRODUCTS_CARD_COMPONENT_IN_ORDER_DOCUMENT_IDENTIFIER = 2560;
	/**
	 * Identyfikator komponentu kartki listy produktów.
	 */
	private static final int PRODUCTS_CARD_COMPONENT_IN_VALUE_DOCUMENT_IDENTIFIER = 27077;
	/**
	 * Identyfikator pozycji menu "w promocji".
	 */
	private static final int IN_PROMOTION_MENU_IDENTIFIER = 6743;
	/**
	 * Identyfikator pozycji menu "w promocji" - wersja ilościowa.
	 */
	private static final int QUANTITY_DOCUMENT_IN_PROMOTION_MENU_IDENTIFIER = 60105;
	/**
	 * Identyfikator komendy otwierającej okno podsumowania.
	 */
	private static final int OPEN_SUMMARIZING_DIALOG_COMMAND_IDENTIFIER = 1066;
	/**
	 * Nazwa kolumny ilości.
	 */
	private static final String QUANTITY_DATA_SOURCE_NAME = "Quantity";
	/**
	 * Identyfikator listy promocji.
	 */
	private static final int SALES_PROMOTION_LIST_IDENTIFIER = 6643;
	/**
	 * Identyfikator listy promocji dla dokumentów ilościowych.
	 */
	private static final int SALES_PROMOTION_LIST_QUANTITY_DOCUMENT_IDENTIFIER = 59937;
	/**
	 * Indeks identyfikatora definicji promocji w informacjach o promocji.
	 */
	private static final int SALES_PROMOTION_DEFINITION_ID_INDEX = 0;
	/**
	 * Nazwa kolumny ilości magazynowej.
	 */
	private static final String INVENTORY_QUANTITY_DATA_SOURCE_NAME = "InventoryQuantity";
	/**
	 * Nazwa kolumny zawierającej ilość magazynową w pseudo jednostce.
	 */
	private static final String INVENTORY_QUANTITY_IN_PSEUDO_UNIT_DATA_SOURCE_NAME = "InventoryQuantityInPseudoUnit";
	/**
	 * Nazwa kolumny zawierającej identyfikator pozycji magazynowej.
	 */
	private static final String INVENTORY_ENTRY_ID_NAME = "InventoryEntryId";
	/**
	 * Nazwa kolumny zawierającej identyfikator partii.
	 */
	private static final String BATCH_ID_NAME = "BatchId";
	/**
	 * Nazwa kolumny zawierającej identyfikator produktu.
	 */
	private static final String PRODUCT_ID_NAME = "ProductId";
	/**
	 * Nazwa kolumny zawierającej numer seryjny.
	 */
	private static final String SERIAL_NUMBER_NAME = "SerialNumber";
	/**
	 * Nazwa kolumny zawierającej identyfikator instancji produktu.
	 */
	private static final String PRODUCT_INSTANCE_ID_NAME = "ProductInstanceId";
	/**
	 * Nazwa kolumny zawierającej identyfikator pozycji katalogu produktów.
	 */
	private static final String PRODUCT_CATALOG_ENTRY_ID_NAME = "ProductCatalogEntryId";
	/**
	 * Nazwa kolumny jednostki.
	 */
	private static final String UNIT_DATA_SOURCE_NAME = "Unit";
	/**
	 * Tekst przycisku zatwierdzającego brak realizacji promocji.
	 */
	private static final String ABANDON_PROMOTION_BUTTON_TEXT =
			Dictionary.getInstance().translate("56611e5e-5ef2-4c1e-9ebb-c4eedcbfa1ab", "Nie – zrezygnuj", ContextType.UserMessage);
	/**
	 * Komunikat o rezygnacji z realizacji promocji.
	 */
	private static final String ABANDON_PROMOTION_MESSAGE = Dictionary.getInstance()
			.translate("c080ba30-0a5a-4e1e-9bdc-8f7b923b38bc",
					"Zrezygnowałeś z realizacji promocji. Wszystkie benefity promocji zostaną usunięte, może to mieć wpływ na ceny i wartość dokumentu.\n\nZapoznaj się z nowymi warunkami oferty cenowej.",
					ContextType.UserMessage);
	/**
	 * Tekst przycisku do anulowania etapu podziału dokumentu.
	 */
	private static final String BACK_FROM_SPLIT_STEP_ACTION_BUTTON_TEXT = Dictionary.getInstance().
			translate("b01b7b48-30b5-4ffe-9aaa-45e297bc4df1", "Anuluj i nie zapisuj", ContextType.UserMessage);
	/**
	 * Komunikat w dialogu do anulowania etapu podziału dokumentu.
	 */
	private static final String BACK_FROM_SPLIT_STEP_MESSAGE = Dictionary.getInstance().
			translate("28784570-3924-4334-aefc-bf1389c328d2", "Wprowadzone zmiany nie zostaną zapisane. Czy chcesz anulować podział dokumentu?", ContextType.UserMessage);
	/**
	 * Cofnij.
	 */
	private static final String BACK_TEXT = Dictionary.getInstance().translate("9ebf7f62-494f-42f4-92e1-e6f207a2afab", "Wróć", ContextType.UserMessage);
	/**
	 * Komunikat.
	 */
	private static final String BACK_TO_FIRST_STEP_MESSAGE = Dictionary.getInstance().
			translate("7a714258-12ba-4a87-9ed8-1405072bf9a3", "Czy na pewno chcesz powrócić do pierwszego kroku kreatora? Wszystkie wprowadzone dane zostaną usunięte!", ContextType.UserMessage);
	/**
	 * Tytuł.
	 */
	private static final String BACK_TO_FIRST_STEP_TITLE = Dictionary.getInstance().
			translate("a3126be4-d94f-4ee2-b1ac-e3f938cfcf19", "Ostrzeżenie", ContextType.UserMessage);
	/**
	 * Komunikat wyświetlany podczas próby edycji dokumentu, który jest obecnie edytowany w formie wizarda.
	 */
	private static final String CANT_EDIT_EDITED_DOCUMENT_MESSAGE =
			Dictionary.getInstance().translate("b0c2aa85-5e2e-4f87-8d02-62cc1f204777", "Nie można edytować dokumentu, który jest w trakcie edycji.", ContextType.UserMessage);
	/**
	 * Tekst przycisku kontynuującego realizację promocji.
	 */
	private static final String CONTINUE_PROMOTION_BUTTON_TEXT = Dictionary.getInstance().translate("79f32276-e718-486c-80da-b9c1fc82ee47", "Tak – kontynuuj", ContextType.UserMessage);
	/**
	 * Komunikat wyświetlany użytkownikowi gdy dla dokumentu przekroczony został maksymalny dostępny stan magazynowy.
	 */
	private static final String INCORRECT_PRODUCT_INSTANCE_INVENTORY_TEXT = Dictionary.getInstance().
			translate("bf23f298-4af8-4422-8ecb-2440ca7c1fb8", "Nie można zapisać dokumentu, gdyż znajdują się na nim pozycje z przekroczonym stanem.", ContextType.UserMessage);
	/**
	 * Header komunikatu wyświetlanego użytkownikowi gdy dla dokumentu przekroczony został maksymalny dostępny stan magazynowy.
	 */
	private static final String INVENTORY_STATE_MISMATCH_HEADER = Dictionary.getInstance().
			translate("02a151a7-5b0e-4978-af55-dc56f5be8135", "Niezgodność ze stanem", ContextType.UserMessage);
	/**
	 * Komunikat wyświetlany użytkownikowi gdy dla dokumentu przekroczony został maksymalny dostępny stan magazynowy.
	 */
	private static final String INVENTORY_STATE_MISMATCH_MESSAGE = Dictionary.getInstance().
			translate("19cada5e-9821-4361-adfc-e4dfbb24fe16", "Przekroczono dostępny stan. Należy skorygować ilości w dokumencie.", ContextType.UserMessage);
	/**
	 * Komunikat wyświetlany użytkownikowi gdy próbuje dodać dwa dokumenty w ramach jednej komunikacji na ten sam katalog.
	 */
	private static final String MULTIPLICITY_CHECK_ERROR = Dictionary.getInstance().
			translate("30f4d758-43f6-4d85-b4cb-ee9817eb8a00", "Nie można dodać kolejnego dokumentu na ten sam katalog w ramach jednej komunikacji.", ContextType.UserMessage);
	/**
	 * Komunikat.
	 */
	private static final String NO_INVENTORY_ASSIGNMENT_MESSAGE = Dictionary.getInstance().
			translate("34d60a90-4052-42ff-8271-3968f155d10a",
					"Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.",
					ContextType.UserMessage);
	/**
	 * Komunikat informujący o braku zamówionych pozycji.
	 */
	private static final String NO_ORDERED_LINES_TEXT = Dictionary.getInstance().
			translate("e2169a84-42f3-4a7c-98d5-8218c5786834", "Nie można przejść dalej bez zamówienia przynajmniej jednego produktu.", ContextType.UserMessage);
	/**
	 * Przycisk negatywny.
	 */
	private static final String NO_TEXT = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);
	/**
	 * Przycisk potwierdzający.
	 */
	private static final String OK_TEXT = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);
	/**
	 * Przycisk anulujacy.
	 */
	private static final String STEP_WIZARD_CANCEL_TEXT = Dictionary.getInstance().
			translate("1dfc834e-8a66-4169-a3b9-c986f579b018", "Wróć do edycji", ContextType.UserMessage);
	/**
	 * Przycisk potwierdzający.
	 */
	private static final String STEP_WIZARD_CONFIRM_TEXT = Dictionary.getInstance().
			translate("c8420993-75c4-4b76-98c5-25ef9b1af26e", "Tak, usuń", ContextType.UserMessage);
	/**
	 * Tytuł ostrzeżenia.
	 */
	private static final String WARNING_TITLE = Dictionary.getInstance().translate("3eb3d286-4f5a-4c60-8b7f-c811aa6b4fec", "Ostrzeżenie", ContextType.UserMessage);
	/**
	 * Tekst "Tak".
	 */
	private static final String YES_TEXT = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);
	/**
	 * Tekst "Zamknij".
	 */
	private static final String CLOSE_TEXT = Dictionary.getInstance().translate("0b0e14fe-b435-4aad-a9c1-98a38537e794", "Zamknij", ContextType.UserMessage);
	/**
	 * Repozytorium sprawdzające czy dane adresatów wskazanych w definicji promocji zawierają dane przypisanego podmiotu.
	 */
	private TaskPartyList _addressationRepository;
	/**
	 * Mapa przechowywująca wyniki adresacji dla definicji dostępności promocji.
	 */
	private final HashMap<Integer, Boolean> _actionDefinitionAdresation = new LinkedHashMap<Integer, Boolean>();
	/**
	 * Serwis odpowiedzialny za walidację budżetów.
	 */
	private BudgetManager _budgetValidationService;
	/**
	 * Czy pokazywać rekordy w liście pozycji.
	 */
	private Boolean _canShowPositionsRecordsCount;
	/**
	 * Komunikacja.
	 */
	private CommunicationExecution _communicationExecution;
	/**
	 * Repozytorium do pobierania identyfikatorów akcji komponentu.
	 */
	private ComponentActionCommandRepository _componentActionCommandRepository;
	/**
	 * Kontrolka wizarda.
	 */
	private Wizard _control;
	/**
	 * Dokument.
	 */
	private BasicDocument _document;
	/**
	 * Flaga mówiąca czy rozszerzenie zostało poprawnie zainicjalizowane.
	 */
	private boolean _extensionInitialized;
	/**
	 * Rozszerzenie dla dodatkowej opcji w menu.
	 */
	private BasicDocumentInPromotionMenuItemExtension _inPromotionMenuItemComponentExtension;
	/**
	 * Czy istnieją sugerowane promocje dla dokumentu.
	 */
	private boolean _isAnySuggestedPromotion;
	/**
	 * Czy w trakcie wykonywania zapytania sprawdzającego czy są jakieś proponowane promocje dla danej listy produktów.
	 */
	private boolean _isCalculatingSuggestedPromotion;
	/**
	 * Czy otwarte jest okno dialogowe z wyborem dokumentu obcego.
	 */
	private boolean _isSupplierChoiceDialogOpen;
	/**
	 * Oryginalna obsługa zdarzenia endClicked kreatora.
	 */
	private OnEndClicked _originalEndListener;
	/**
	 * Oryginalna obsługa zdarzenia saveClicked kreatora.
	 */
	private OnSaveClicked _originalSaveListener;
	/**
	 * Klasa odpowiedzialna za sprawdzanie zgodności z grupowaniami produktów.
	 */
	private ProductScopeCompliant _productScopeCompliant;
	/**
	 * Repozytorium zawartości promocji.
	 */
	private SalesPromotionContentRepository _salesPromotionContentRepository;
	/**
	 * Czy walidować budżety na kroku nagłówka.
	 */
	private boolean _validateBudgetOnHeader;
	/**
	 * Czy otworzono okno podsumowania.
	 */
	private boolean _wasOpenedSummarizingDialog;
	/**
	 * Czy wrócono z wyliczania promocji.
	 */
	private boolean _backFromPromotion;
	/**
	 * Czy użytkownik wrócił z listy dokumentów obcych.
	 */
	private boolean _backFromSupplierDocument;
	/**
	 * Klasa sprawdzająca podzielność jednostek pozycji.
	 */
	private UnitDivisibilityChecker _unitChecker;
	/**
	 * Serwis obsługujący pozycje listy produktów dokumentu dostępności.
	 */
	private AvailabilityDocumentProductListService _availabilityDocumentProductListService;
	/**
	 * Mapa przechowywująca wyniki sprawdzenia reguł dla definicji dostępności promocji.
	 */
	private final Map<Integer, Boolean> _rulesResultsCache = new LinkedHashMap<Integer, Boolean>();
	/**
	 * Cache przechowywujący wyliczone promocje.
	 */
	private final HashMap<Integer, SalesPromotion> _salesPromotionCache = new LinkedHashMap<Integer, SalesPromotion>();

	/**
	 * Konstruktor.
	 * 
	 * @param component
	 *            UI.
	 * @throws Exception
	 *             wyjątek.
	 */
	public BasicDocumentWizardExtension(IComponent component)
			throws Exception
	{
		// The base constructor has to run first because it sets _component, and findDocumentEntity
		// reads the container's static data through that field.
		super(component);

		// The document is resolved in the constructor so that every later hook has _document
		// available. If the document is already registered as being edited in a wizard, this call
		// shows a toast and finishes the activity instead of registering it.
		findDocumentEntity();
	}

	/**
	 * Obsługa akcji po wykonaniu akcji komponentu.
	 * 
	 * @param entityData
	 *            dane.
	 * @param actionTypeId
	 *            identyfikator akcji.
	 * @throws Exception
	 *             wyjątek.
	 */
	@Override
	public void afterAction(EntityData entityData, int actionTypeId)
			throws Exception
	{
		// Validate runs the same handler as the Next button, so a framework-triggered validation
		// performs the full step checks, including budget validation and the start of GPS
		// geolocation.
		if (actionTypeId == ActionType.Validate.getValue())
		{
			validate();
		}
		else if (actionTypeId == ActionType.SetEntitiesToPerist.getValue())
		{

			// The communication execution is looked up lazily and stays null when the container
			// data holds no CommunicationExecution entity, for example when the document is not
			// opened from a communication.
			if (_communicationExecution == null)
			{
				findCommunicationExecutionEntity();
			}

			if (_communicationExecution != null && _document != null)
			{
				// The communication context is passed to the document only when both objects
				// exist; otherwise the document keeps whatever context it had.
				_document.setupCommunicationContext(_communicationExecution);
			}

			Step currentStep = _control.getCurrentStep();
			// While a suggested-promotion realization is in progress, the wizard advances past the
			// pre-header step on its own, so the user is not stopped on the first step again.
			if (currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER)
					&& _document.isProcessingSuggestedPromotionRealization())
			{
				_control.nextClicked();
			}

			// A supplier document goes straight to the header step. setCurrentStep returns false
			// when the standard-wizard step is not present, and then the quantity-document header
			// step is tried.
			if (_document.isSupplierDocument())
			{
				if (!_control.setCurrentStep(DOCUMENT_HEADER_STEP_IDENTIFIER))
				{
					_control.setCurrentStep(DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER);
				}
				
				// Product scope is determined at most once per document; the same guard appears
				// when leaving the pre-header step in switchToNextClick.
				if (!_document.didCalculatedScopeList())
				{
					_document.determineProductScope();
				}
			}
		}
		else if (actionTypeId == ActionType.NextStep.getValue() || actionTypeId == ActionType.PreviousStep.getValue())
		{
			// During a suggested-promotion realization the Back button is disabled on the lines
			// step, so the user cannot return to the pre-header step and change the header data
			// the realization started from.
			if (_document.isProcessingSuggestedPromotionRealization())
			{
				Step currentStep = _control.getCurrentStep();
				if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
				{
					_control.disableBackButton();
				}
			}

			// After every step change, a new promotion that has no communication task yet gets one
			// from the current communication step.
			updateSalesPromotionCommunicationTaskId();
		}
	}

	/**
	 * Akcja przed wykonaniem którejkolwiek z akcji komponentu.
	 * 
	 * @param entityData
	 *            dane.
	 * @param action
	 *            akcja.
	 */
	@Override
	public void beforeAction(EntityData entityData, Action action)
	{

	}

	/**
	 * Obsługuje zamknięcie okna dialogowego z wyborem dokumentu obcego.
	 */
	public void afterCloseSupplierChoiceDialog()
	{
		// Clearing the flag lets the next Next click on the lines step open the supplier choice
		// dialog again; replacedDoAction and switchToNextClick check this flag before opening it.
		_isSupplierChoiceDialogOpen = false;
	}

	/**
	 * Metoda wykonywana po zainicjalizowaniu komponentu.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	@Override
	public void afterInitialization()
			throws Exception
	{
		// Without a component there is no wizard to hook into, so the whole setup is skipped.
		if (_component != null)
		{
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();
			// _control is stored here, and most other methods use it without a null check, so
			// navigation must not start before this hook has run.
			_control = (Wizard) mediator.getObject();

			// The Next, Back and Cancel handlers are set on every call, while the End and Save
			// handlers are wrapped only once below.
			_control.setOnSwitchToNextClicked(_switchToNextClicked);
			_control.setOnSwitchToBackClicked(_switchToBackClicked);
			_control.setOnSwitchToCancelClicked(_switchToCancelClicked);

			if (_document != null)
			{
				boolean isEditable = _document.isEditableDocument();
				Wizard.DialogState dialogState;

				// A document that cannot be edited opens the wizard in Review state; any editable
				// document opens in New state, whether or not it has been saved before.
				if (!isEditable)
				{
					dialogState = Wizard.DialogState.Review;
				}
				else
				{
					dialogState = Wizard.DialogState.New;
				}

				_control.setDialogState(dialogState);
			}

			if (_communicationExecution == null)
			{
				findCommunicationExecutionEntity();
			}

			if (_communicationExecution != null && _document != null)
			{
				// The communication step is copied onto the document because
				// isAnySuggestedPromotionForDataRow later reads it to pass a communication step
				// definition id to the availability check.
				CommunicationStep step = _communicationExecution.getCurrentStep();

				if (step != null)
				{
					_document.setCurrentStep(step);
				}
			}

			if (!_extensionInitialized)
			{
				// The original End and Save listeners are kept so that _endClickedListener and
				// _onSaveClicked can delegate to them. The _extensionInitialized guard matters: on
				// a second run the saved "original" would be this class's own listener, and it
				// would then call itself without end.
				_originalEndListener = _control.getOnEndClicked();
				_originalSaveListener = _control.getOnSaveClicked();

				_control.setOnEndClicked(_endClickedListener);
				_control.setOnSaveClicked(_onSaveClicked);
				_control.setSwitchToSaveClicked(_switchToSaveClicked);

				// The wizard's context is cast to IActivity; the registered state listener only
				// reacts to onResume, through handleActivityResume.
				IActivity activity = (IActivity) _control.getContext();
				activity.addOnActivityStateChanged(_onActivityStateChanged);

				// The document is told whether a business command exists for the summary.
				// beforeSwitchToDetailsStep calls the same check again to decide whether the
				// summarizing dialog must open.
				boolean res = hasComponentCommandBusinessDefinition();
				_document.setProductScopeSummaryHasBusinessCommand(res);

				_extensionInitialized = true;
			}
		}
	}

	/**
	 * Funkcja wywoływana po inicjalizacji komponentów podrzędnych.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	@Override
	public void afterInitializeChildren()
			throws Exception
	{
		// The split step is a child component, so its visibility can only be set once the children
		// exist.
		updateSplitStepVisibility();
		// The message is shown at most once per extension instance. When the document reports an
		// unavailable-promotion message, that message is shown in preference to the generic
		// wrong-supplier message.
		if (!_supplierMsgWasShown && (_document.isWrongSupplier() || _document.getNotAvailableSalesPromotionMsg() != null))
		{
			_supplierMsgWasShown = true;
			String s = _document.getNotAvailableSalesPromotionMsg() != null ?
					_document.getNotAvailableSalesPromotionMsg() : BasicDocument.NOT_AVAILABLE_SUPPLIER_MSG;

			InfoDialog.showDialog(_component.getContext(), s, OK_TEXT);
		}
	}

	/**
	 * Wykonuje się po wszystkich akcjach, poprzedza metodę: onActionsDone().
	 * 
	 * @param actionTypeIds
	 *            akcje.
	 */
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{

	}

	/**
	 * Funkcja wywoływana po ustawieniu własności komponentów podrzędnych.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{

	}

	/**
	 * Funkcja wywoływana po przetworzeniu przez komponent pobranych danych.
	 * 
	 * @param action
	 *            akcja.
	 * @param entityData
	 *            dane.
	 */
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData entityData)
	{
		return null;
	}

	/**
	 * Sprawdza, czy istnieją sugerowane promocje dla dokumentu.
	 */
	public boolean isAnySuggestedPromotion()
			throws Exception
	{
		// The flag works as a re-entrancy guard. A nested call made while suggestions are being
		// computed returns the current value of _isAnySuggestedPromotion without computing again.
		if (!_isCalculatingSuggestedPromotion)
		{
			_isCalculatingSuggestedPromotion = true;

			// The helper chain only ever sets the shared field to true and returns it, so it has
			// to be cleared before a new evaluation.
			_isAnySuggestedPromotion = false;

			SalesPromotion salesPromotion = _document.getSalesPromotion();
			// Suggestions are computed only when the document has no active promotion: either none
			// is set or the one it has is marked Deleted.
			if (salesPromotion == null || salesPromotion.getState() == EntityState.Deleted)
			{
				_isAnySuggestedPromotion = isAnySuggestedPromotionForComponent();
			}

			// With false as the argument, the NextStep observable action fires only if a
			// suggestion was found, and that action is what opens the dialog.
			executeCommandToShowDialog(false);

			_document.setAnySuggestedPromotion(false);

			_isCalculatingSuggestedPromotion = false;
		}

		return _isAnySuggestedPromotion;
	}

	/**
	 * Określa, czy akcja ma zostać zastąpiona przez {@link #replacedDoAction(EntityData, int)}.
	 * 
	 * @param actionId
	 *            identyfikator akcji.
	 */
	@Override
	public boolean isReplaceAction(int actionId)
	{
		// Only NextStep can be replaced. For every other action type this returns false and the
		// component's own action runs.
		ActionType type = ActionType.getType(actionId);
		boolean result = false;

		switch (type)
		{
			case NextStep:
			{
				Step currentStep = _control.getCurrentStep();

				// When no calculation is running, any stale suggestion result is cleared, so the
				// decision below starts from "no suggestion".
				if (!_isCalculatingSuggestedPromotion)
				{
					_isAnySuggestedPromotion = false;
				}

				// As a starting point, NextStep is replaced everywhere except the lines step while
				// a calculation runs or a suggestion exists, and replaced everywhere otherwise.
				// The branches further down can still override this value.
				if (_isCalculatingSuggestedPromotion || _isAnySuggestedPromotion)
				{
					if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
					{
						result = false;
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

				try
				{
					// When the user leaves the lines step of a document that uses budgets, a
					// budget filter column is added to the product list and the list's available
					// filters are refreshed.
					if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER) && _document.usesBudgets())
					{
						MultiRowList list = getProductList();
						if (list != null && _budgetValidationService != null)
						{
							_budgetValidationService.setProductList(list);
							_budgetValidationService.addFilterColumn();
							list.updateAvailableFilters();
						}
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}

				// Czyszczenie utworzonego wcześniej dokumentu promocyjnego.
				boolean isDocumentPersisted = false;
				// A promotional document created by an earlier pass is discarded here. If it had
				// already been persisted, the action is replaced and all of the suggestion logic
				// below is skipped.
				BasicDocument promDocument = _document.getCreatedPromotionalDocument();
				if (promDocument != null)
				{
					isDocumentPersisted = promDocument.isPersisted();
					try
					{
						_document.clearCreatedPromotionalDocument();
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
				if (!isDocumentPersisted)
				{
					try
					{
						boolean showSuggestedPromotionsForHeader = false;

						// Suggestions for the header are allowed only when lines are selected, the
						// suggested-promotions application parameter is on, and no supplier choice
						// is pending.
						if (_document.hasSelectedLines() && showSuggestedPromotionsParamEnabled() && !canShowSupplierChoiceDialog())
						{
							showSuggestedPromotionsForHeader = true;
						}

						// This branch runs after the summarizing dialog was opened on the lines
						// step. _productScopeCompliant is assigned in beforeSwitchToDetailsStep
						// just before _wasOpenedSummarizingDialog becomes true, so it is set here.
						// If a suggestion is found, the mandatory scope filter is lifted and the
						// action is replaced; if not, the default Next runs and the flag is reset.
						if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER) && _wasOpenedSummarizingDialog &&
								showSuggestedPromotionsForHeader)
						{
							SalesPromotion salesPromotion = _document.getSalesPromotion();
							if (salesPromotion == null)
							{
								clearQuickUnitChangeCombo(false);
								isAnySuggestedPromotion();
								if (_isAnySuggestedPromotion)
								{
									_productScopeCompliant.disableMandatoryFilter();
									result = true;
								}
								else
								{
									result = false;
									_wasOpenedSummarizingDialog = false;
								}
							}
						}
						else if (!showSuggestedPromotionsForHeader && currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER) &&
								_wasOpenedSummarizingDialog)
						{
							// With a supplier choice pending, the action is replaced so that
							// replacedDoAction opens the supplier dialog instead of moving on.
							if (canShowSupplierChoiceDialog())
							{
								result = true;
							}
							else
							{
								result = false;
							}
						}
						else if (currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
						{
							// replacedDoAction does nothing outside the lines step, so replacing
							// the action here simply suppresses the component's own Next while the
							// user still has to choose a budget type.
							if (_document.getUIShouldShowBudgetTypeChoice() == 1)
							{
								result = true;
							}
						}
						else if (canShowSupplierChoiceDialog())
						{
							result = true;
						}
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
				else
				{
					// A persisted promotional document forces replacement, without any of the
					// suggestion checks being run.
					result = true;
				}
				break;
			}
			default:
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * @return Czy walidowane są grupowania.
	 */
	public boolean isValidateScopes()
	{
		return _validateScopes;

	}

	/**
	 * @param validateScopes
	 *            Czy walidowane są grupowania.
	 */
	public void setValidateScopes(boolean validateScopes)
	{
		_validateScopes = validateScopes;
	}

	/**
	 * Metoda wykonywana w miejsce akcji komponentu.
	 * 
	 * @param entityData
	 *            dane.
	 * @param actionTypeId
	 *            identyfikator akcji.
	 */
	@Override
	public void replacedDoAction(EntityData entityData, int actionTypeId)
	{
		// The replaced Next does work only on the lines step. On every other step, replacing the
		// action just skips it.
		Step currentStep = _control.getCurrentStep();

		if (ActionType.NextStep.getValue() == actionTypeId && currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
		{
			try
			{
				// The supplier choice dialog opens at most once at a time.
				// _isSupplierChoiceDialogOpen stays true until the dialog closes or the supplier
				// document ends, and the quick unit combo is detached before the dialog appears.
				if (canShowSupplierChoiceDialog() && !_isSupplierChoiceDialogOpen)
				{
					clearQuickUnitChangeCombo(false);

					_document.setOnSupplierDocumentEnd(_onSupplierDocumentEnd);
					executeCommandToShowDialog(true);

					_isSupplierChoiceDialogOpen = true;
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/**
	 * Jeśli TRUE, pozycje budżetu będą verifikowane.
	 * 
	 * @param validateBudgets
	 *            Określa, czy pozycje budżetu mają być verifikowane.
	 */
	public void setValidateBudgets(boolean validateBudgets)
	{
		// _switchToNextClicked reads this flag. When it is false, switchToNextClick is told the
		// budgets were already validated and skips its own budget check.
		_validateBudgets = validateBudgets;
	}

	/**
	 * Pobiera listę w kroku wizarda.
	 * 
	 * @return Wyliczona lista.
	 * @throws Exception
	 *             Exception.
	 */
	@Nullable
	protected MultiRowList getProductList()
			throws Exception
	{
		// Returns null when there is no component or when the container has no product-list
		// component with the fixed identifier; most callers check for null before using the list.
		MultiRowList list = null;

		if (_component != null)
		{
			IComponent productListComponent = _component.getContainer().getOriginalComponent(DOCUMENT_PRODUCT_LIST_IDENTIFIER);

			if (productListComponent != null)
			{
				ComponentObjectMediator mediator = productListComponent.getComponentObjectMediator();
				list = (MultiRowList) mediator.getObject();
			}
		}

		return list;
	}

	/**
	 * Pobiera ProductListExtension w kroku wizarda.
	 * 
	 * @return ProductListExtension.
	 * @throws Exception
	 *             Exception.
	 */
	@Nullable
	protected BasicDocumentProductListExtension getProductListExtension()
			throws Exception
	{
		// Returns null unless the product-list component exists and its custom extension is a
		// BasicDocumentProductListExtension.
		BasicDocumentProductListExtension result = null;

		if (_component != null)
		{
			IComponent productListComponent = _component.getContainer().getOriginalComponent(DOCUMENT_PRODUCT_LIST_IDENTIFIER);
			if (productListComponent != null)
			{
				IComponentCustomExtension componentCustomExtension = productListComponent.getComponentCustomExtension();
				if (componentCustomExtension instanceof BasicDocumentProductListExtension)
				{
					result = (BasicDocumentProductListExtension) componentCustomExtension;
				}
			}
		}

		return result;
	}

	/**
	 * Dodaje wszystkie promocje sugerowane.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @param promotion
	 *            promocja.
	 * @param benefits
	 *            benefity.
	 * @param promotionName
	 *            nazwa promocji.
	 * @param allProductsUsed
	 *            dotyczy wszystkich produktów.
	 * @return czy jakakolwiek promocja.
	 * @throws Exception
	 *             wyjątek.
	 */
	private boolean addAllSuggestedPromotion(Integer salesPromotionDefinitionId, SalesPromotion promotion, String benefits, String promotionName, boolean allProductsUsed)
			throws Exception
	{
		// When all mandatory thresholds are reached, the promotion becomes a suggestion only if
		// the document allows suggesting promotions that are already fulfilled. When only a prompt
		// threshold is reached, it is added as "close to being realized" once per definition id,
		// but the flag is still set for a duplicate.
		if (promotion.isAllMandatoryThresholdsReached())
		{
			if (_document.isSuggestingPromotionFulfilled())
			{
				addSuggestedPromotion(salesPromotionDefinitionId, benefits, promotionName, allProductsUsed);
				_isAnySuggestedPromotion = true;
			}
		}
		else if (promotion.isAnyPromptThresholdReached())
		{
			List<Object[]> promotionDefintions = getSuggestedPromotionCollection();
			boolean isUniquePromotion = !existsPromotionDefintion(promotionDefintions, salesPromotionDefinitionId);

			if (isUniquePromotion)
			{
				addCloseToBeRealizedPromotion(salesPromotionDefinitionId, benefits, promotionName, allProductsUsed);
			}

			_isAnySuggestedPromotion = true;
		}

		// The shared field is returned, so a true value set by an earlier promotion stays true
		// even when this one adds nothing.
		return _isAnySuggestedPromotion;
	}

	/**
	 * Dodaje promocję która jest blisko realizacji.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @param benefits
	 *            benefity.
	 * @param promotionName
	 *            nazwa promocji.
	 * @param allProductsUsed
	 *            dotyczy wszystkich produktów.
	 */
	private void addCloseToBeRealizedPromotion(Integer salesPromotionDefinitionId, String benefits, String promotionName, boolean allProductsUsed)
	{
		// The info array has the layout produced by getPromotionInfo: definition id, name,
		// benefits, then the all-products flag as 1 or 0.
		Object[] promotion = getPromotionInfo(salesPromotionDefinitionId, benefits, promotionName, allProductsUsed);

		_document.addCloseToBeRealizedPromotion(promotion);
	}

	/**
	 * Dodaje promocję sugerowaną.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @param benefits
	 *            benefity.
	 * @param promotionName
	 *            nazwa promocji.
	 * @param allProductsUsed
	 *            dotyczy wszystkich produktów.
	 */
	private void addSuggestedPromotion(Integer salesPromotionDefinitionId, String benefits, String promotionName, boolean allProductsUsed)
	{
		Object[] promotion = getPromotionInfo(salesPromotionDefinitionId, benefits, promotionName, allProductsUsed);

		_document.addSuggestedPromotion(promotion);
	}

	/**
	 * Wykonuje walidację przed przejściem z kroku pozycji do kroku nagłówka.
	 * 
	 * @param result
	 *            czy wykonać walidację.
	 * @param budgetValidated
	 *            walidacja budżetów wykonana.
	 * @return czy wykonać walidację.
	 * @throws Exception
	 *             wyjątek.
	 */
	private boolean beforeSwitchToDetailsStep(boolean result, boolean budgetValidated)
			throws Exception
	{
		// The result parameter is overwritten right away by executeValidation, which checks at
		// most one pending validator definition per call.
		_document.beforeValidatePositions();

		result = executeValidation();

		if (result)
		{
			MultiRowList list = getProductList();
			SalesPromotion promotion = _document.getSalesPromotion();

			// A promotion that is active but whose mandatory thresholds are not all reached blocks
			// the step. The non-null info text explains what is missing and is shown to the user.
			if (promotion != null && promotion.getState() != EntityState.Deleted)
			{
				CharSequence info = promotion.getAllMandatoryThresholdsReachedInfo();
				result = info == null; // Walidacja zakończona sukcesem.
				if (!result)
				{
					showMandatoryThresholdsReachedInfoMessage(info);
				}
			}

			if (result)
			{
				// Budgets are checked here only if the caller has not already validated them;
				// validateForDetails is true, so the lines-step budget rules apply.
				if (!budgetValidated)
				{
					result = validateBudgetsForStep(true);
				}

				// The document cannot go further when another document on the same catalog already
				// exists within the same communication.
				if (result && !_document.canAddOtherDocument())
				{
					_component.showMessage(MULTIPLICITY_CHECK_ERROR);
					result = false;
				}

				// An inventory mismatch blocks the step. The dialog's Back button, through
				// _onInventoryBackClicked, filters the product list down to the lines whose
				// inventory is wrong.
				if (result && _document.hasInventoryErrors())
				{
					MessageDialog dialog = new MessageDialog();

					dialog.createDialog(_control.getContext(), INVENTORY_STATE_MISMATCH_HEADER, INVENTORY_STATE_MISMATCH_MESSAGE, neon.core.R.drawable.error_white);
					dialog.setCancelButtonText(BACK_TEXT);
					dialog.setCancelButtonStyle(ButtonStyle.Blue);
					dialog.setCancelButtonListener(_onInventoryBackClicked);
					dialog.showDialog();

					result = false;
				}

				// A value-inventory error has its own dialog, and it also blocks the step.
				if (result && _document.hasValueInventoryError())
				{
					MessageDialog dialog = ValueInventoryStateErrorDialog.createDialog(_control.getContext(), _document);
					dialog.showDialog();

					result = false;
				}

				if (result)
				{
					// Unit divisibility is checked by a checker that is created once, bound to the
					// product list found on first use.
					result = getUnitChecker().checkDocumentPositions();
				}

				// Scope compliance is checked only when scope validation is on, the document has a
				// scope action other than NoAction, and no promotion is set. A new
				// ProductScopeCompliant is built on every pass.
				if (result && _validateScopes && _document.getProductScopeActionId() != null && _document.getProductScopeActionId() != ProductScopeAction.NoAction.getValue()
						&& _document.getSalesPromotion() == null)
				{
					_productScopeCompliant = new ProductScopeCompliant(list, _document);
					result = _productScopeCompliant.checkDocumentPositions();

					// When a business command for the summary exists, a passing scope check is
					// turned into a failure, so the summarizing dialog opens in every such case.
					boolean res = hasComponentCommandBusinessDefinition();
					if (res && result)
					{
						result = false;
					}

					if (!result)
					{
						// The product card is looked up first by the order-document identifier and
						// then by the value-document identifier.
						IComponent ccomp = _component.getContainer().getOriginalComponent(PRODUCTS_CARD_COMPONENT_IN_ORDER_DOCUMENT_IDENTIFIER);
						if (ccomp == null)
						{
							ccomp = _component.getContainer().getOriginalComponent(PRODUCTS_CARD_COMPONENT_IN_VALUE_DOCUMENT_IDENTIFIER);
						}
						int componentId = ccomp.getComponentId();
						// The summarizing dialog is opened by registering a TechnicalAction
						// command on the card component, carrying the command id found for that
						// component, and then firing onActionsDone for that action type.
						int componentActionCommandId = getCommandActionIdForOpenSummaraizingDialog(componentId);

						ComponentActionCommandInfo commandInfo = new ComponentActionCommandInfo(ObservableActionType.TechnicalAction.getValue(), componentId);
						commandInfo.addCommandId(BigInteger.valueOf(componentActionCommandId));
						ccomp.addActionCommand(ObservableActionType.TechnicalAction.getValue(), commandInfo);

						List<Integer> actionTypeIds = Collections.singletonList(ObservableActionType.TechnicalAction.getValue());
						ccomp.onActionsDone(actionTypeIds);

						// isReplaceAction reads this flag on the next Next click to decide whether
						// to recompute suggestions.
						_wasOpenedSummarizingDialog = true;
					}
				}

				if (result)
				{
					boolean showSuggestedPromotionsForSelectedLines = false;

					// Suggestions for the selected lines need positions to be available, lines to
					// be selected, the application parameter to be on, and no supplier choice to
					// be pending.
					if (_document.isPositionsAvailable() && _document.hasSelectedLines() && showSuggestedPromotionsParamEnabled() &&
							!canShowSupplierChoiceDialog())
					{
						showSuggestedPromotionsForSelectedLines = true;
					}

					boolean showAtLeastOnceOnQuantityDocument;

					// On a quantity document that allows product multiplication, the suggestion
					// check is skipped; every other document runs it.
					if (_document.isQuantityMeasure())
					{
						if (_document.allowProductMultiplication())
						{
							showAtLeastOnceOnQuantityDocument = false;
						}
						else
						{
							showAtLeastOnceOnQuantityDocument = true;
						}
					}
					else
					{
						showAtLeastOnceOnQuantityDocument = true;
					}

					if (showSuggestedPromotionsForSelectedLines && showAtLeastOnceOnQuantityDocument)
					{
						// Finding any suggestion blocks the step, because isAnySuggestedPromotion
						// has already fired the dialog that presents the suggestions.
						if (isAnySuggestedPromotion())
						{
							result = false;
						}
						else
						{
							result = true;
						}
					}
				}
			}
		}
		// Whatever the result, the list selection is cleared, and the first row is selected again
		// when the list has any rows.
		MultiRowList productList = getProductList();
		productList.clearSelection();
		if (productList.getItemCount() > 0)
		{
			productList.setSelection(0);
		}
		return result;
	}

	/**
	 * Odświeża zachowanie pola LinkedDetailEntityElementId dokumentu.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void blockLinkedDetailActivityCombo()
			throws Exception
	{
		// Re-evaluates the behaviours of the linked detail field, so its enabled or locked state
		// matches the current document values.
		_document.onPropertyBehaviorChange(_document.getBehaviors("LinkedDetailEntityElementId"));
	}

	/**
	 * Sprawdza czy należy wyświetlić okno wyboru dostawcy.
	 * 
	 * @return Czy wyświetlenie możliwe.
	 */
	private boolean canShowSupplierChoiceDialog()
	{
		// Any exception from the document is logged and treated as "do not show".
		boolean result = false;

		try
		{
			result = _document.shouldShowSupplierChoice(false);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}

	/**
	 * Sprawdza adresację definicji dostępności promocji dla podmiotu dokumentu.
	 * 
	 * @param actionDefinitionAvailabilityId
	 *            identyfikator definicji dostępności akcji.
	 * @return czy poprawny.
	 * @throws Exception
	 *             wyjątek.
	 */
	private boolean chceckSuggestedPromotionAddressation(Integer actionDefinitionAvailabilityId)
			throws Exception
	{
		// A null availability id means there is no addressation restriction, so the result is
		// true. Other ids are checked once against the client party and cached for the lifetime of
		// this extension.
		boolean result = actionDefinitionAvailabilityId == null;

		if (!result)
		{
			if (_actionDefinitionAdresation.containsKey(actionDefinitionAvailabilityId))
			{
				result = _actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
			}
			else
			{
				result = _addressationRepository.checkAddressation(actionDefinitionAvailabilityId, _document.getClientPartySummaryId());

				_actionDefinitionAdresation.put(actionDefinitionAvailabilityId, result);
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy definicja walidatora ma być wykonana na bieżącym kroku i przy bieżącym statusie dokumentu.
	 * 
	 * @param definition
	 *            definicja walidatora
	 * @return czy walidator ma być wykonany.
	 * @throws Exception
	 *             wyjątek.
	 */
	private boolean checkValidationPlaceAndDocumentStatus(ValidatorDefinition definition)
			throws Exception
	{
		boolean checkResult = false;
		Step currentStep = _control.getCurrentStep();
		// When a validator is not tied to a place, it always applies. Otherwise it applies only
		// when its place matches the current step's pair of identifiers.
		if (definition.getCheckValidationPlace())
		{
			if (definition.getValidationPlace() == ValidatorValidationPlace.PreHeaderStep && currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				checkResult = true;
			}
			if (definition.getValidationPlace() == ValidatorValidationPlace.LinesStep && currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				checkResult = true;
			}
			if (definition.getValidationPlace() == ValidatorValidationPlace.DocumentHeaderStep &&
					currentStep.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				checkResult = true;
			}

			ConsumerPromotionSettlement promotionSettlement = _document.getConsumerPromotionSettlement();
			if (checkResult && promotionSettlement != null)
			{
				boolean executeAction = false;

				// The checkDocumentStatus result is read only inside the condition below. It
				// counts only when the verification moment resolves to 2.
				Integer docOperationType = promotionSettlement.checkDocumentStatus(_document.getStatusId(), true);
				ConsumerPromotionDocumentLinkDefinition linkDefinition = promotionSettlement.getLinkDefinition();
				if (linkDefinition != null)
				{
					Integer documentVerificationMomentId = linkDefinition.getDocumentVerificationMomentId();
					// A verification moment of 0 is treated as 2. Because && binds tighter than
					// ||, moment 1 runs the validator unconditionally, and moment 2 runs it only
					// when the operation type equals ExecuteAction. For example, moment 0 with a
					// status giving ExecuteAction runs it, and moment 2 with any other status does
					// not.
					if (documentVerificationMomentId == 0)
					{
						documentVerificationMomentId = 2;
					}
					if (docOperationType != null && docOperationType.equals(DocumentOperationType.ExecuteAction) && documentVerificationMomentId == 2
							||
							documentVerificationMomentId == 1)
					{
						executeAction = true;
					}

					// Without a link definition, the place-based result stands as it was.
					checkResult = executeAction;
				}
			}

		}
		else
		{
			checkResult = true;
		}
		return checkResult;
	}

	/**
	 * Czysci dokument, aby móc powrócić do pierwszego kroku.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void clearDocumentBeforeBackToFirstStep()
			throws Exception
	{
		// The quick unit combo is detached, with a refresh on the adapter, before the lines it
		// points at are removed.
		clearQuickUnitChangeCombo(true);

		BasicDocumentProductListExtension productListExtension = getProductListExtension();
		if (productListExtension != null)
		{
			MultiRowList list = getProductList();
			if (list != null)
			{
				IDataSource ds = list.getDataSource();
				// The first data-source row is selected so that handleSelectedProduct works on a
				// defined row before the lines are cleared.
				ds.selectFirstRow();

				productListExtension.handleSelectedProduct();
			}
		}

		// Lines are cleared before backClicked, so the pre-header step opens with an empty
		// document.
		_document.clearSelectedLines();
		_control.backClicked();

		// The availability attributes are reset only for documents that are related to an
		// availability document.
		if (_document.getIsRelatedAvailabilityDocument() == 1)
		{
			_document.setAttributesAvailability(null);
		}

		if (_document.getIsSetPromotion() == 1)
		{
			// The promotion list is found either directly or inside the container opened by the
			// quantity-document pre-header step. Firing ValueChanged on it makes the list re-run
			// its value-change handling after the set-promotion lines were cleared.
			IComponent deliveryTypeListComponent = _component.getContainer().getOriginalComponent(SALES_PROMOTION_LIST_IDENTIFIER);

			if (deliveryTypeListComponent == null)
			{
				IComponent preHeaderStepComponent = _component.getContainer().getOriginalComponent(PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER);

				if (preHeaderStepComponent != null)
				{
					ComponentObjectMediator med = preHeaderStepComponent.getComponentObjectMediator();

					if (med instanceof ComponentContainerOpenerMediator)
					{
						ComponentContainerOpenerMediator opener = (ComponentContainerOpenerMediator) med;

						deliveryTypeListComponent =
								opener.getOpenedContainer().getOriginalComponent(SALES_PROMOTION_LIST_QUANTITY_DOCUMENT_IDENTIFIER);
					}
				}
			}

			if (deliveryTypeListComponent != null)
			{
				List<Integer> actionTypeIds = new ArrayList<Integer>(1);
				actionTypeIds.add(ObservableActionType.ValueChanged.getValue());

				deliveryTypeListComponent.onActionsDone(actionTypeIds);
			}
		}

		// The cleared flag is set before the default and suggested lines are loaded again.
		_document.setIsDocumentClearedBeforeBackToFirstStep(true);

		if (productListExtension != null)
		{
			productListExtension.loadDefaultAndSuggestedBasicValuesLines();
		}
	}

	/**
	 * Odłącza combo szybkiej zmiany jednostki od zaznaczonej pozycji.
	 * 
	 * @param refreshOnAdapter
	 *            czy ukryć combo.
	 * @throws Exception
	 *             wyjątek.
	 */
	private void clearQuickUnitChangeCombo(boolean refreshOnAdapter)
			throws Exception
	{
		BasicDocumentProductListExtension productListExtension = getProductListExtension();
		if (productListExtension != null)
		{
			// On a value document, the combo is always disabled on the adapter; on other documents
			// only when the caller asks for a refresh.
			boolean disableComboOnAdapter = _document.isValueMeasure() || refreshOnAdapter;
			productListExtension.disconnectQuickUnitChangeComboWithSelectedLine(disableComboOnAdapter);
			productListExtension.setShouldConnectQuickCombo(false);
		}
	}

	/**
	 * Tworzy repozytorium sprawdzające adresację partnerów.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void createAddresationRepository()
			throws Exception
	{
		// Created lazily on first use and then reused for the addressation checks.
		if (_addressationRepository == null)
		{
			_addressationRepository = new TaskPartyList(null);
		}
	}

	/**
	 * Tworzy repozytorium sprawdzające zawartości promocji.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void createSalesPromotionContentRepository()
			throws Exception
	{
		// Created lazily; it supplies the map of product catalogs for each promotion definition.
		if (_salesPromotionContentRepository == null)
		{
			_salesPromotionContentRepository = new SalesPromotionContentRepository(null);
		}
	}

	/**
	 * Usuwa zapisany wcześniej log geolokalizacji dla dokumentu dostępności magazynowej.
	 * 
	 * @param geolocationLogRepository
	 *            repozytorium log-u geolokalizacji.
	 */
	private void deleteAvailabilityCheckDocumentGeolocationLog(GeolocationLogRepository geolocationLogRepository)
			throws Exception
	{
		AvailabilityCheckDocument avDocument = _document.getRelatedAvailabilityCheckDocument();

		// The log is removed only for a new related availability document that is not yet in the
		// database and that fewer than two wizard documents refer to. While another open document
		// still uses it, the log is kept.
		if (avDocument != null && avDocument.getIsNew())
		{
			DocumentRepository r =
					(DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
			boolean isDocumentExistInDatabase = r.isDocumentExist(avDocument.getDocumentId());
			boolean haveNoRelatedDocument = BasicDocumentInWizardManager.getInstance().relatedCount(_document.getRelatedAvailabilityCheckDocument().getDocumentId()) < 2;

			if (haveNoRelatedDocument && !isDocumentExistInDatabase)
			{
				geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), avDocument.getDocumentId());
			}
		}
	}

	/**
	 * Wykonuje komendę wyświetlającą okno dialogowe.
	 * 
	 * @throws Exception
	 *             Wyjątek.
	 */
	private void executeCommandToShowDialog(boolean canShowAlways)
			throws Exception
	{
		// When canShowAlways is false, the action fires only if a suggestion exists. Callers use
		// this NextStep observable action to open the supplier, budget-type, restriction or
		// suggestion dialog.
		if (_isAnySuggestedPromotion || canShowAlways)
		{
			List<Integer> actionTypeIds = new ArrayList<Integer>();
			actionTypeIds.add(ObservableActionType.NextStep.getValue());

			getComponent().onActionsDone(actionTypeIds);
		}
	}

	/**
	 * Wykonuje walidację.
	 * 
	 * @return czy walidacja poprawna.
	 * @throws Exception
	 *             wyjatek.
	 */
	private boolean executeValidation()
			throws Exception
	{
		DocumentValidationManager manager = _document.getDocumentValidationManager();
		MultiRowList l = getProductList();
		boolean result = false;

		// Definitions that do not apply to the current step or status are skipped by advancing the
		// manager's counter.
		ValidatorDefinition definition = manager.getNextDefinition();
		while (definition != null && !checkValidationPlaceAndDocumentStatus(definition))
		{
			manager.addCounter();
			definition = manager.getNextDefinition();
		}

		// When no applicable definition is left, validation passes and the counter is reset, so
		// the next pass starts again from the first definition.
		if (definition == null)
		{
			result = true;

			manager.resetCounter();
		}
		else
		{
			if (l != null)
			{
				manager.refreshFilter(l);
			}

			manager.validateDefinition(definition);

			if (definition.getMessage() != null)
			{
				// An error shows the message, and may filter the product list to the offending
				// lines, and the step is blocked.
				if (definition.getType() == ValidationType.Error)
				{
					showMessage(definition.getMessage());

					if (l != null && definition.isFilterList())
					{
						l.requestFocus();
						manager.filterList(l, definition);
					}

					result = false;
				}
				else if (definition.getType() == ValidationType.Warning)
				{
					// A warning blocks the step until the user answers: Yes advances the counter
					// and retries Next, while No filters the list and resets the counter. For
					// example, with definitions A (other step), B (warning) and C: the first call
					// skips A and shows B; after Yes the retried call reaches C.
					showDialog(_control.getContext(), BACK_TO_FIRST_STEP_TITLE, definition.getMessage(), _onWarringYesClicked, _onWarringNoClicked);

					result = false;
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
	 * Sprawdza czy istnieje budżet, który można zweryfikować.
	 * 
	 * @return Boolean.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean existsBudgetThanCanBeVerified()
			throws Exception
	{
		// The budget manager is created lazily with the same steps as in validateBudgets, and
		// verification is started if it is not already running.
		boolean existsBudget = false;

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
			existsBudget = _budgetValidationService.existsBudgetThanCanBeVerifiedOnDocumentHeader();
		}

		return existsBudget;
	}

	/**
	 * Sprawdza czy istnieje definicja promocji.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @param promotionDefintion
	 *            promocja do sprawdzenia.
	 * @return czy istnieje definicja promocji.
	 */
	private boolean existsPromotionDefinition(Integer salesPromotionDefinitionId, Object[] promotionDefintion)
	{
		// Only slot 0 of the info array, the definition id, is compared, using equals.
		boolean existsDefinition = promotionDefintion[SALES_PROMOTION_DEFINITION_ID_INDEX].equals(salesPromotionDefinitionId);

		return existsDefinition;
	}

	/**
	 * Sprawdza czy istnieje definicja promocji.
	 * 
	 * @param promotionDefintions
	 *            lista promocji.
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @return czy istnieje definicja promocji.
	 */
	private boolean existsPromotionDefintion(List<Object[]> promotionDefintions, Integer salesPromotionDefinitionId)
	{
		// A linear search that stops at the first entry with the same definition id.
		boolean result = false;
		Iterator<Object[]> iterator = promotionDefintions.iterator();

		while (iterator.hasNext() && !result)
		{
			Object[] promotionDefintion = iterator.next();
			result = existsPromotionDefinition(salesPromotionDefinitionId, promotionDefintion);
		}

		return result;
	}

	/**
	 * Pobiera encję komunikacji wykonania.
	 * 
	 * @throws LibraryException
	 *             wyjątek.
	 */
	private void findCommunicationExecutionEntity()
			throws LibraryException
	{
		// Takes the first CommunicationExecution in the container's static data; the field becomes
		// null when there is none.
		EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();
		_communicationExecution = (CommunicationExecution) entityData.getFirstElement(COMMUNICATION_EXECUTION_ENTITY);
	}

	/**
	 * Pobiera encję dokumentu.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void findDocumentEntity()
			throws Exception
	{
		EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();

		// The BasicDocument entity is looked up first; if it is absent, the generic Document
		// entity is cast to BasicDocument.
		_document = (BasicDocument) entityData.getFirstElement(BASIC_DOCUMENT_ENTITY);

		if (_document == null)
		{
			_document = (BasicDocument) entityData.getFirstElement(DOCUMENT_ENTITY);
		}

		// The callbacks are registered and the document is added to the manager only when it is
		// not already open in another wizard. Otherwise the user gets a toast and the activity is
		// finished.
		if (!BasicDocumentInWizardManager.getInstance().hasDocument(_document))
		{
			_document.setOnCalculateSuggestedPromotion(_onCalculateSuggestedPromotion);
			_document.setIsInsideWizard(true);

			_document.setOnStatusChanged(_onDocumentStatusChanged);

			_document.setResignFromPromotion(_resignFromPromotion);
			_document.setApplySalesPromotion(_applySalesPromotion);

			// The document is marked as being in a communication only when CommunicationId comes
			// from the communication entity's data collection.
			if (entityData.isEntityValueFromDataCollection("CommunicationId", COMMUNICATION_ENTITY))
			{
				_document.setIsInCommunication(true);
			}

			ShoppingCart cart = (ShoppingCart) entityData.getFirstElement(EntityType.ShoppingCart.getEntity());
			// A new document opened together with a shopping cart is flagged as finalizing that
			// cart.
			if (cart != null && _document.isNew())
			{
				_document.setFinalizingShoppingCart(true);
			}

			// The registration is removed again by _endClickedListener and by _onSaveClicked.
			BasicDocumentInWizardManager.getInstance().add(_document);
		}
		else
		{
			IContainer container = _component.getContainer();
			IActivity activity = (IActivity) container.getContainerWindow();

			Toast toast = Toast.makeText(activity.getApplicationContext(), CANT_EDIT_EDITED_DOCUMENT_MESSAGE, Toast.LENGTH_LONG);
			toast.show();

			activity.finishAndUnblockTouchEvents();
		}
	}

	/**
	 * Wyszukuje promocję dla danej definicji.
	 * Na podstawie cache-u lub wyliczenia nowej promocji.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @return promocja.
	 * @throws Exception
	 *             wyjątek.
	 */
	private SalesPromotion findSalesPromotion(Integer salesPromotionDefinitionId)
			throws Exception
	{
		// Promotions are cached per definition id. When an object is reused, its threshold
		// collection and internal cache are cleared so that it is evaluated again against the
		// current lines rather than keeping earlier results.
		SalesPromotion promotion = _salesPromotionCache.get(salesPromotionDefinitionId);
		
		if (promotion == null)
		{
			promotion = new SalesPromotion(salesPromotionDefinitionId.intValue(), _document);
			
			_salesPromotionCache.put(salesPromotionDefinitionId, promotion);
		}
		else // Resetowanie obiektu.
		{
			Map<Integer, SalesPromotionConditionThreshold> threSholdColl = promotion.getConditionTresholdCollection();
			threSholdColl.clear();
			
			promotion.clearCache();
		}
		
		return promotion;
	}

	/**
	 * Pobiera identyfikator akcji komponentu dla otwarcia podsumowania.
	 * 
	 * @param componentId
	 *            identyfikator komponentu.
	 * @return identyfikator akcji komponentu.
	 * @throws Exception
	 *             wyjątek.
	 */
	private int getCommandActionIdForOpenSummaraizingDialog(int componentId)
			throws Exception
	{
		// The repository is created on first use. The lookup combines the fixed open-summary
		// command identifier with the given component and the TechnicalAction type.
		if (_componentActionCommandRepository == null)
		{
			_componentActionCommandRepository = new ComponentActionCommandRepository();
		}

		return _componentActionCommandRepository
				.getComponentActionCommandId(OPEN_SUMMARIZING_DIALOG_COMMAND_IDENTIFIER, componentId, ObservableActionType.TechnicalAction.getValue());
	}

	/**
	 * Pobiera rozszerzenie pozycji menu "w promocji".
	 * 
	 * @return rozszerzenie pozycji menu.
	 */
	private BasicDocumentInPromotionMenuItemExtension getInPromotionMenuItemComponentExtension()
	{
		// The extension is cached after it is first found. A failed lookup is not cached, so it is
		// retried on the next call.
		if (_inPromotionMenuItemComponentExtension == null)
		{
			IComponent inPromotionMenuItemComponent = _component.getContainer().getOriginalComponent(IN_PROMOTION_MENU_IDENTIFIER);

			if (inPromotionMenuItemComponent == null)
			{
				inPromotionMenuItemComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_IN_PROMOTION_MENU_IDENTIFIER);
			}

			if (inPromotionMenuItemComponent != null)
			{
				_inPromotionMenuItemComponentExtension =
						(BasicDocumentInPromotionMenuItemExtension) inPromotionMenuItemComponent.getComponentCustomExtension();
			}
		}

		return _inPromotionMenuItemComponentExtension;
	}

	/**
	 * Określa, z jakiego przechowalnika stanów mają być zdejmowane pozycje.
	 * 
	 * @return Rola przechowalnika.
	 */
	private DocumentRoleType getInventoryDocumentRoleType()
	{
		DocumentRoleType role = null;

		// Returns null when the document definition has no inventory role type id.
		Integer documentRoleTypeId = _document.getDocumentDefinition().getInventoryFromDocumentRoleTypeId();
		if (documentRoleTypeId != null)
		{
			role = DocumentRoleType.getType(documentRoleTypeId);
		}

		return role;
	}

	/**
	 * Zwraca podstawowe informacje na temat promocji.
	 * 
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @param benefits
	 *            benefity.
	 * @param promotionName
	 *            nazwa promocji.
	 * @param allProductsUsed
	 *            czy wszystkie produkty użyte.
	 * @return informacje na temat promocji.
	 */
	private Object[] getPromotionInfo(Integer salesPromotionDefinitionId, String benefits, String promotionName, boolean allProductsUsed)
	{
		// The array has five slots and only four are filled, so slot 4 stays null. The
		// all-products flag is stored as the Integer 1 or 0.
		Object[] promotion = new Object[5];
		promotion[SALES_PROMOTION_DEFINITION_ID_INDEX] = salesPromotionDefinitionId;
		promotion[NAME_INDEX] = promotionName;
		promotion[BENEFITS_INDEX] = benefits;
		promotion[ALL_PRODUCTS_USED_INDEX] = allProductsUsed ? 1 : 0;

		return promotion;
	}

	/**
	 * Pobiera wynik reguły.
	 * 
	 * @param ruleSetId
	 *            reguła.
	 * @param context
	 *            kontekst.
	 * @return Czy reguła spełniona.
	 * @throws LibraryException
	 *             Błąd ewaluacji reguły.
	 */
	private boolean getRuleResult(Integer ruleSetId, Object context)
			throws LibraryException
	{
		// Results are cached by rule set id alone, not by context. A missing rule set counts as
		// satisfied, and that result is cached too.
		boolean result = true;

		if (_rulesResultsCache.containsKey(ruleSetId))
		{
			result = _rulesResultsCache.get(ruleSetId);
		}
		else
		{
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

			if (ruleSet != null)
			{
				result = ruleSet.evaluate(context);
			}

			_rulesResultsCache.put(ruleSetId, result);
		}

		return result;
	}

	/**
	 * Pobiera tabelę podziału dokumentu.
	 * 
	 * @return Ta tabela.
	 */
	private FilteredTableView getSplitTable()
	{
		FilteredTableView splitTable = null;

		if (_component != null)
		{
			IContainer container = _component.getContainer();
			// The split table sits three levels down: the split step component (under either
			// identifier), then the container it opened, then the table component. The method
			// returns null as soon as any level is missing.
			IComponent stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER);
			
			if (stepComponent == null)
			{
				stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER_2);
			}
			
			if (stepComponent != null)
			{
				ComponentStepMediator compMediator = (ComponentStepMediator) stepComponent.getComponentObjectMediator();
				IContainer openedContainer = compMediator.getOpenedContainer();

				if (openedContainer != null)
				{
					IComponent originalComponent = openedContainer.getOriginalComponent(SPLIT_DOCUMENT_TABLE_IDENTIFIER);

					if (originalComponent != null)
					{
						ComponentObjectMediator mediator = originalComponent.getComponentObjectMediator();
						splitTable = (FilteredTableView) mediator.getObject();
					}
				}
			}
		}

		return splitTable;
	}

	/**
	 * Pobiera rozszerzenie tabeli podziału dokumentu.
	 * 
	 * @return Rozszerzenie tabeli.
	 */
	private DocumentSplitTableExtension getSplitTableExtension()
	{
		DocumentSplitTableExtension result = null;

		if (_component != null)
		{
			IContainer container = _component.getContainer();
			// Follows the same lookup path as getSplitTable, but returns the table component's
			// custom extension instead of its control.
			IComponent stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER);
			
			if (stepComponent == null)
			{
				stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER_2);
			}
			
			if (stepComponent != null)
			{
				ComponentStepMediator compMediator = (ComponentStepMediator) stepComponent.getComponentObjectMediator();
				IContainer openedContainer = compMediator.getOpenedContainer();

				if (openedContainer != null)
				{
					IComponent originalComponent = openedContainer.getOriginalComponent(SPLIT_DOCUMENT_TABLE_IDENTIFIER);

					if (originalComponent != null)
					{
						result = (DocumentSplitTableExtension) originalComponent.getComponentCustomExtension();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Pobiera krok podziału dokumentu.
	 * 
	 * @return Krok podziału.
	 */
	private Step getSplitTableStep()
	{
		Step s = null;

		if (_component != null)
		{
			IContainer container = _component.getContainer();
			// Returns the Step object of the split step component, or null when neither split step
			// identifier exists in the container.
			IComponent stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER);
			
			if (stepComponent == null)
			{
				stepComponent = container.getOriginalComponent(SPLIT_DOCUMENT_STEP_IDENTIFIER_2);
			}
			
			if (stepComponent != null)
			{
				ComponentStepMediator compMediator = (ComponentStepMediator) stepComponent.getComponentObjectMediator();
				s = (Step) compMediator.getObject();
			}
		}

		return s;
	}

	/**
	 * @return Zwraca kolekcję sugerowanych promocji.
	 */
	private List<Object[]> getSuggestedPromotionCollection()
	{
		// Reads the list kept by the document, so it reflects the suggestions added earlier in the
		// same evaluation pass.
		return _document.getSuggestedPromotionCollection();
	}

	/**
	 * Zwraca obiekt sprawdzający podzielność jednostek pozycji.
	 * 
	 * @return Obiekt sprawdzający.
	 * @throws Exception
	 *             Wyjąek.
	 */
	private UnitDivisibilityChecker getUnitChecker()
			throws Exception
	{
		// The checker is built once, with the product list that exists at the time of the first
		// call.
		if (_unitChecker == null)
		{
			_unitChecker = new UnitDivisibilityChecker(getProductList(), _document);
		}

		return _unitChecker;
	}

	/**
	 * Obsługuje rezygnację z realizacji promocji.
	 * 
	 * @return Czy kontynuować.
	 */
	private boolean handleAbandonSalesPromotion()
	{
		try
		{
			// Any exception from resigning is logged. The method returns false in every case.
			_document.resignFromPromotion();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return false;
	}

	/**
	 * Obsługuje wznowienie aktywności.
	 */
	private void handleActivityResume()
	{
		// When the activity resumes after the promotion restriction dialog had been opened, Next
		// is re-triggered straight away so the wizard continues where it stopped.
		if (_document.wasSalesPromotionRestrictionDialogOpened())
		{
			try
			{
				_control.handleNextClickedNow();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	/**
	 * Sprawdza, czy dla definicji dokumentu istnieje biznesowa definicja komendy kontenera.
	 * 
	 * @return - True: zawiera /False: nie zawiera.
	 * @throws Exception
	 *             - wyjątek.
	 */
	private boolean hasComponentCommandBusinessDefinition()
			throws Exception
	{
		// Encja definicji dokumentu
		Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

		// Definicja dla identyfikatora
		EntityField entityField = new EntityField(documentDefinitionEntity, "DocumentDefinitionId");

		// Pobranie identyfikatora
		EntityData staticComponentData = _component.getStaticComponentData();
		// The document definition id is read from the component's static data and passed, together
		// with fixed parameters, to the container command lookup.
		Integer documentDefinitionId = (Integer) staticComponentData.getValue(entityField);

		// Sprawdzenie repozytorium
		ContainerRepository containerRepository = new ContainerRepository(null);

		return containerRepository.findCommandForContainerBussinessDefinition(
				125,
				-103,
				109,
				"DocumentDefinitionId",
				documentDefinitionId,
				918);
	}

	/**
	 * Sprawdza czy promocja z danego wiersza jest sugerowana dla pozycji dokumentu.
	 * 
	 * @param row
	 *            wiersz z zapytania.
	 * @param salesPromotionDefinitionId
	 *            identyfikator definicji promocji.
	 * @return Czy zostala wskazana promocja.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean isAnySuggestedPromotion(DataRow row, Integer salesPromotionDefinitionId)
			throws Exception
	{
		// Every row that reaches this point resets and re-evaluates the cached promotion for its
		// definition id against the document lines.
		SalesPromotion promotion = findSalesPromotion(salesPromotionDefinitionId);

		SalesPromotionContent promotionContent = promotion.getContent();
		boolean isSetPromotion = promotionContent.isSetPromotion();
		Map<Integer, Pair<Integer, Integer>> productsInPackage = promotionContent.getProductsInPackage();
		int allLineCount = 0;
		int inPromotionLineCount = 0;
		int selectedLineFromPackage = 0;
		int calculatedNumberOfPackage = 0;

		if (isSetPromotion)
		{
			// For a set promotion, the number of packages is calculated from the document before
			// the loop and stored on the promotion, so the per-line comparison below uses it.
			calculatedNumberOfPackage = promotion.getCalculatedNumberOfPackage(_document);
		}
		if (isSetPromotion)
		{
			promotion.setNumberOfPackages(calculatedNumberOfPackage);
		}
		boolean restFromPackage = false;
		for (BasicDocumentLine line : _document.getLines())
		{
			BigDecimal lineQuantity = line.getQuantity();
			boolean hasQuantity = lineQuantity != null && lineQuantity.compareTo(BigDecimal.ZERO) > 0;
			// Only lines with a positive quantity that are not deleted are counted; lines with a
			// null, zero or negative quantity are skipped.
			if (!hasQuantity || line.isDeleted() || line.getState() == EntityState.Deleted)
			{
				continue;
			}
			allLineCount++;
			int productId = line.getProductId();
			// The pseudo quantity is truncated to an int, so for example 2.7 becomes 2 before it
			// is compared with the package quantity.
			Integer quantity = line.getPseudoQuantity().intValue();
			boolean isInPromotion = promotion.isInPromotion(productId);
			// Each line's in-promotion flag is set for the time of the threshold evaluation and
			// cleared for all lines at the end of the method.
			line.setIsInPromotion(isInPromotion);
			if (isInPromotion)
			{
				inPromotionLineCount++;
			}
			if (isSetPromotion)
			{
				Pair<Integer, Integer> quantityInPackageInfo = productsInPackage.get(productId);
				Integer quantityInPackage = quantityInPackageInfo == null ? null : quantityInPackageInfo.first;
				// A package product counts as selected when the line holds at least the package
				// quantity. restFromPackage records any line that is not exactly quantity in
				// package times number of packages: with 2 per package and 3 packages, 6 leaves no
				// rest and 7 does.
				if (quantityInPackage != null && quantity.compareTo(quantityInPackage) >= 0)
				{
					selectedLineFromPackage++;
					restFromPackage |= !quantity.equals(quantityInPackage * calculatedNumberOfPackage);
				}
			}
		}
		// Lines are counted, not distinct products, so the comparison with the package size
		// depends on how many qualifying lines there are.
		boolean allProductsFromPackageSelected = selectedLineFromPackage == productsInPackage.size();
		// A promotion is considered only if it is not a set promotion or every package product is
		// selected, and some line is in the promotion or the promotion has an always-true
		// condition.
		if ((!isSetPromotion || allProductsFromPackageSelected) && (inPromotionLineCount > 0 || promotion.isAnyAlwaysTrueCondition()))
		{
			if (promotion.isAllMandatoryThresholdsReached() || promotion.isAnyPromptThresholdReached())
			{
				String benefits = row.getValueAsString("Benefits");
				String promotionName = row.getValueAsString("Name");
				// allProductsUsed is true when every counted line is in the promotion and, for a
				// set promotion, no line leaves a rest; it is also true whenever the promotion
				// covers all products.
				_isAnySuggestedPromotion = addAllSuggestedPromotion(salesPromotionDefinitionId, promotion, benefits, promotionName,
						(inPromotionLineCount == allLineCount && (!isSetPromotion || !restFromPackage)) || promotionContent.isPromotionForAllProducts());
			}
		}

		// The temporary flags are cleared on every line, including lines skipped above.
		for (BasicDocumentLine line : _document.getLines())
		{
			line.setIsInPromotion(false);
		}

		return _isAnySuggestedPromotion;
	}

	/**
	 * Sprawdza czy jakikolwiek wiersz listy promocji spełnia warunki proponowanej promocji.
	 * 
	 * @return Czy zostala wskazana promocja.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean isAnySuggestedPromotionForComponent()
			throws Exception
	{
		IContainer container = _component.getContainer();
		// The promotion combo is found directly or inside the container opened by the
		// quantity-document pre-header step. When neither is found, the shared field is returned
		// unchanged.
		IComponent deliveryTypeListComponent = container.getOriginalComponent(SALES_PROMOTION_LIST_IDENTIFIER);

		if (deliveryTypeListComponent == null)
		{
			IComponent preHeaderStepComponent = container.getOriginalComponent(PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER);

			if (preHeaderStepComponent != null)
			{
				ComponentObjectMediator med = preHeaderStepComponent.getComponentObjectMediator();

				if (med instanceof ComponentContainerOpenerMediator)
				{
					ComponentContainerOpenerMediator opener = (ComponentContainerOpenerMediator) med;

					IContainer preHeaderContainer = opener.getOpenedContainer();
					if (preHeaderContainer != null)
					{
						deliveryTypeListComponent = preHeaderContainer.getOriginalComponent(SALES_PROMOTION_LIST_QUANTITY_DOCUMENT_IDENTIFIER);
					}
				}
			}
		}

		if (deliveryTypeListComponent != null)
		{
			ComponentObjectMediator componentObjectMediator = deliveryTypeListComponent.getComponentObjectMediator();
			ComboBox promotionListControl = (ComboBox) componentObjectMediator.getObject();
			_isAnySuggestedPromotion = isAnySuggestedPromotionForControl(promotionListControl);
		}

		return _isAnySuggestedPromotion;
	}

	/**
	 * Sprawdza czy jakikolwiek wiersz na zapytaniu spełnia warunki globalne proponownej promocji.
	 * 
	 * @param promotionListControl
	 *            lista promocji.
	 * @return Czy zostala wskazana promocja.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean isAnySuggestedPromotionForControl(ComboBox promotionListControl)
			throws Exception
	{		
		// The combo's own data rows are used when a control exists. Otherwise the available
		// promotion rows are loaded from the document.
		if (promotionListControl != null)
		{
			ComboBoxManager comboManager = promotionListControl.getManager();
			IDataSource dataSource = comboManager.getDataSource();
			DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
			_isAnySuggestedPromotion = isAnySuggestedPromotionForDataRowCollection(dataRowCollection);
		}
		else
		{
			DataRowCollection dataRows = _document.loadAvailableSalesPromotionRowCollection();
			_isAnySuggestedPromotion = isAnySuggestedPromotionForDataRowCollection(dataRows);
		}

		return _isAnySuggestedPromotion;
	}
	
	/**
	 * Sprawdza czy wiersz na zapytaniu spełnia warunki globalne proponownej promocji.
	 * 
	 * @param salesPromotionProductCatalogDefinition
	 *            definicja katalogi produktów dla promocji.
	 * @param row
	 *            wiersz z zapytania.
	 * @return Czy zostala wskazana promocja.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean isAnySuggestedPromotionForDataRow(Map<Integer, List<Integer>> salesPromotionProductCatalogDefinition, DataRow row)
			throws Exception
	{		
		Integer salesPromotionDefinitionId = row.getValueAsInt("SalesPromotionDefinitionId");

		CommunicationStep currentStep = _document.getCurrentStep();
		// -1 is passed as the step definition id when the document has no current communication
		// step.
		int communicationStepId = -1;
		if (currentStep != null)
		{
			communicationStepId = currentStep.getCommunicationStepDefinitionId();
		}
		
		SalesPromotionDefinitionRepository salesPromotionDefinitionRepository = new SalesPromotionDefinitionRepository(null);
		// The definition must be available for the client party, the document, the communication
		// and the step. A row without a definition id is treated as unavailable.
		boolean isAvailable = salesPromotionDefinitionId != null && salesPromotionDefinitionRepository
				.isSalesPromotionDefinitionAvailable(salesPromotionDefinitionId, _document.getClientPartySummaryId(),
						_document.getDocumentId(), _document.getCommunicationId(), communicationStepId);

		if (isAvailable)
		{
			List<Integer> productCatalogIds = salesPromotionProductCatalogDefinition.get(salesPromotionDefinitionId);

			// A definition with no catalog list is allowed for any catalog. Otherwise the
			// document's catalog must be in the list.
			isAvailable = productCatalogIds == null;
			
			if (!isAvailable)
			{
				Integer catalogid = _document.getProductCatalogId();
				isAvailable = productCatalogIds.contains(catalogid);
			}
			
			if (isAvailable)
			{
				Integer actionDefinitionAvailabilityId = row.getValueAsInt("ActionDefinitionAvailabilityId");
				
				isAvailable = chceckSuggestedPromotionAddressation(actionDefinitionAvailabilityId);
			}
			
			if (isAvailable)
			{
				// A rule set is evaluated, with the document as context, only when the row names
				// one; the result is cached by rule set id.
				Integer definitionAvailabilityRuleSetId = row.getValueAsInt("DefinitionAvailabilityRuleSetId");
				if (definitionAvailabilityRuleSetId != null)
				{
					isAvailable = getRuleResult(definitionAvailabilityRuleSetId, _document);
				}
			}
			
			if (isAvailable)
			{
				// Only rows that pass every availability check get the full line-by-line
				// evaluation.
				_isAnySuggestedPromotion = isAnySuggestedPromotion(row, salesPromotionDefinitionId);
			}
		}

		return _isAnySuggestedPromotion;
	}
	
	/**
	 * Sprawdza czy jakikolwiek wiersz na zapytaniu spełnia warunki globalne proponownej promocji.
	 * 
	 * @param dataRowCollection
	 *            kolekcja wierszy z zapytania.
	 * @return Czy zostala wskazana promocja.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean isAnySuggestedPromotionForDataRowCollection(DataRowCollection dataRowCollection)
			throws Exception
	{
		if (dataRowCollection != null)
		{
			createAddresationRepository();
			createSalesPromotionContentRepository();
			
			// The catalog map is loaded once for each pass over the collection and shared by all
			// of its rows.
			Map<Integer, List<Integer>> salesPromotionProductCatalogDefinition = _salesPromotionContentRepository.getSalesPromotionProductCatalogDefinition();

			// Przechodzenie po kolekcji.
			Iterator<DataRow> iterator = dataRowCollection.iterator();
			// Every row is processed, with no early stop, so all matching promotions are added to
			// the document's collections. The shared flag only moves from false to true within the
			// loop.
			while (iterator.hasNext())
			{
				DataRow row = iterator.next();
				_isAnySuggestedPromotion = isAnySuggestedPromotionForDataRow(salesPromotionProductCatalogDefinition, row);
			}
		}

		return _isAnySuggestedPromotion;
	}

	/**
	 * Oznacza wszystkie pozycje, których ilość jest pusta lub wynosi 0, a mają niezerową ilość magazynową.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void markAllPositionWithInventory()
			throws Exception
	{
		MultiRowList l = getProductList();

		if (l != null)
		{
			IDataSource dataSource = l.getDataSource();
			BasicDocumentProductListExtension extension = getProductListExtension();

			if (extension != null)
			{
				DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

				if (dataRowCollection != null)
				{
					// The column indexes are resolved once, before the loop, and then used for
					// every row.
					Iterator<DataRow> iterator = dataRowCollection.fullIterator();
					int quantityIndex = dataRowCollection.getColumnIndex(QUANTITY_DATA_SOURCE_NAME);
					int inventoryQuantityInPseudoUnitIndex = dataRowCollection.getColumnIndex(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_DATA_SOURCE_NAME);
					while (iterator.hasNext())
					{
						DataRow dataRow = iterator.next();
						BigDecimal quantity = dataRow.getValueAsReal(quantityIndex);
						// A row qualifies when its quantity is null or zero and its pseudo-unit
						// inventory is non-zero. For example, quantity null with inventory 5
						// qualifies, while quantity 3 or inventory 0 does not.
						if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0)
						{
							BigDecimal inventoryState = dataRow.getValueAsReal(inventoryQuantityInPseudoUnitIndex);
							if (inventoryState != null && inventoryState.compareTo(BigDecimal.ZERO) != 0)
							{
								// Each qualifying row is made the only selected item, so
								// handleSelectedProduct and rewriteEntityValues work on that row
								// and write its Quantity column back to the document line.
								dataSource.clearSelectedItems();
								dataSource.addSelectedItem(dataRow);

								extension.handleSelectedProduct();
								extension.rewriteEntityValues(QUANTITY_DATA_SOURCE_NAME);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Obsługuje pozycje dokumentu dostępności, które nie są oznaczone jako dostępne, a mają dodatni stan magazynowy.
	 * 
	 * @param availabilitydocument
	 *            dokument dostępności.
	 * @throws Exception
	 *             wyjątek.
	 */
	private void markAllPositionWithInventoryForAvailabilityDocument(AvailabilityCheckDocument availabilitydocument)
			throws Exception
	{
		MultiRowList l = getProductList();

		if (l != null)
		{
			IDataSource dataSource = l.getDataSource();

			// The service is created once, bound to the list and availability document seen on the
			// first call, and reused for every later call.
			if (_availabilityDocumentProductListService == null)
			{
				_availabilityDocumentProductListService = new AvailabilityDocumentProductListService(
						null, l, availabilitydocument, QUANTITY_DATA_SOURCE_NAME, UNIT_DATA_SOURCE_NAME, INVENTORY_QUANTITY_DATA_SOURCE_NAME);
			}
			
			DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

			if (dataRowCollection != null)
			{
				Iterator<DataRow> iterator = dataRowCollection.fullIterator();
				
				int availabilityIndex = dataRowCollection.getColumnIndex(AVAILABILITY_COLUMN);
				int inventoryQuantityInPseudoUnitIndex = dataRowCollection.getColumnIndex(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_DATA_SOURCE_NAME);
				int productCatalogEntryIndex = dataRowCollection.getColumnIndex(PRODUCT_CATALOG_ENTRY_ID_NAME);
				int serialNumberIndex = dataRowCollection.getColumnIndex(SERIAL_NUMBER_NAME);
				int productInstanceIndex = dataRowCollection.getColumnIndex(PRODUCT_INSTANCE_ID_NAME);
				int inventoryEntryIndex = dataRowCollection.getColumnIndex(INVENTORY_ENTRY_ID_NAME);
				
				while (iterator.hasNext())
				{
					DataRow dataRow = iterator.next();
					
					Boolean availability = dataRow.getValueAsBoolean(availabilityIndex);
					
					// A row is handled when it is not marked available (null counts as not
					// available) and its pseudo-unit inventory is greater than zero.
					if (availability == null || !availability) // Sprawdza czy pozycja nie jest oznaczona jako dostepna.
					{
						BigDecimal inventoryState = dataRow.getValueAsReal(inventoryQuantityInPseudoUnitIndex);
						
						if (inventoryState != null && inventoryState.compareTo(BigDecimal.ZERO) == 1)
						{
							Integer productCatalogEntryId = dataRow.getValueAsInt(productCatalogEntryIndex);
							String serialNumber = dataRow.getValueAsString(serialNumberIndex);
							Integer productInstanceId = dataRow.getValueAsInt(productInstanceIndex);
							Integer inventoryEntryId = dataRow.getValueAsInt(inventoryEntryIndex);
							
							_availabilityDocumentProductListService.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId);
						}
					}
				}
			}
		}
	}

	/**
	 * Przelicza benefity upominkowe dokumentu.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	private void recalculateGiftBenefits()
			throws Exception
	{
		// The document recalculates gift benefits and returns the updated header-budget flag,
		// which validateBudgetsForStep reads on the header step.
		_validateBudgetOnHeader = _document.recalculateGiftBenefits(_validateBudgetOnHeader);
	}

	/**
	 * Uruchamia geolokalizacje dla dokumentu dostępności produktow jeśli jest to konieczne.
	 * 
	 * @return Czy geolokalizacja została uruchomiona.
	 */
	private boolean runGeolocalizationForAvailableDocumentIfNeed()
			throws Exception
	{
		boolean result = false;

		// Geolocation is started only for documents that can realize an availability check
		// document. When it starts, Next is stopped here and _gpsJobComplete re-triggers it once
		// the location is available.
		if (_document.getCanRealizeAvailabiltityCheckDocument() == 1 && _document.runGeolocalizationAvailabilityCheckDocument(_component.getContext(), _gpsJobComplete))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Ustawia identyfikator zadania komunikacji na promocji, który jest dla niej zdefiniowany w kroku komunikacji.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void setSalesPromotionCommunicationTaskId(CommunicationStep communicationStep, SalesPromotion salesPromotion)
			throws Exception
	{
		// The task id is chosen by promotion definition id from the step's configuration and may
		// be null.
		Integer communicationTaskId = communicationStep.getCommunicationTaskIdForSalesPromotionType(salesPromotion.getSalesPromotionDefinitionId());
		salesPromotion.setCommunicationTaskId(communicationTaskId);
	}

	/**
	 * Pokazuje okno dialogowe.
	 * 
	 * @param context
	 *            Kontekst.
	 * @param title
	 *            Tytuł.
	 * @param message
	 *            Wiadomość.
	 * @param yesClick
	 *            Przycisk akcji.
	 * @param noClick
	 *            Przycisk negatywny.
	 * @param actionButtonText
	 *            Tekst akcji.
	 * @param cancelButtonText
	 *            Tekst cancel.
	 * @throws Exception
	 *             Exception.
	 */
	private void showDialog(
			Context context,
			String title,
			String message,
			OnClickListener yesClick, OnClickListener noClick,
			String actionButtonText,
			String cancelButtonText)
					throws Exception
	{
		// Either listener may be null; the product-instance check passes null for both and sets
		// only the OK text.
		MessageDialog dialog = new MessageDialog();

		dialog.createDialog(context, title, message, R.drawable.warning);
		dialog.setActionButtonText(actionButtonText);
		dialog.setActionButtonStyle(ButtonStyle.Blue);
		dialog.setActionButtonListener(yesClick);
		dialog.setCancelButtonText(cancelButtonText);
		dialog.setCancelButtonStyle(ButtonStyle.Grey);
		dialog.setCancelButtonListener(noClick);
		dialog.showDialog();
	}

	/**
	 * Pokazuje okno dialogowe.
	 * 
	 * @param context
	 *            Kontekst.
	 * @param title
	 *            Tytuł.
	 * @param message
	 *            Wiadomość.
	 * @param yesClick
	 *            Przycisk akcji.
	 * @param noClick
	 *            Przycisk negatywny.
	 * @throws Exception
	 *             Exception.
	 */
	private void showDialog(
			Context context,
			String title,
			String message,
			OnClickListener yesClick, OnClickListener noClick)
					throws Exception
	{
		// Uses the translated Yes and No texts for the two buttons.
		showDialog(context, title, message, yesClick, noClick, YES_TEXT, NO_TEXT);
	}

	/**
	 * Pokazuje informację o obowiązkowych progach promocji.
	 * 
	 * @param filterStateInfo
	 *            Komunikat.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private void showMandatoryThresholdsReachedInfoMessage(CharSequence filterStateInfo)
			throws Exception
	{
		// When resigning from the promotion is not allowed, only a warning message is shown.
		// Otherwise the dialog offers abandon as the action button and continue as the cancel
		// button, and the continue button has no listener set.
		if (_document.getUICanResignFromPromotion() == 0)
		{
			showMessage(filterStateInfo, null, R.drawable.warning, null);
		}
		else
		{
			final MessageDialog dialog = new MessageDialog();

			dialog.createDialog(_control.getContext(), DESCRIPTION_TITLE, filterStateInfo, R.drawable.warning);
			dialog.setActionButtonText(ABANDON_PROMOTION_BUTTON_TEXT);
			dialog.setCancelButtonText(CONTINUE_PROMOTION_BUTTON_TEXT);
			dialog.setActionButtonListener(new OnClickListener()
			{
				@Override
				public boolean onClick(View view)
						throws Exception
				{
					// The dialog is closed first; handleAbandonSalesPromotion then resigns, and
					// the document's resign callback, _resignFromPromotion, updates the list.
					dialog.closeDialog();

					return handleAbandonSalesPromotion();
				}
			});

			dialog.showDialog();
		}
	}

	/**
	 * Pokazuje komunikat.
	 * 
	 * @param message
	 *            Komunikat.
	 * @throws Exception
	 *             Exception.
	 */
	private void showMessage(CharSequence message)
			throws Exception
	{
		// Falls back to the defaults of the full overload: the Back text, the error icon and no
		// listener.
		showMessage(message, null, null, null);
	}

	/**
	 * Pokazuje komunikat.
	 * 
	 * @param message
	 *            Komunikat.
	 * @param buttonText
	 *            Tekst przycisku. Jeśli pusty to wstawi się ogólny tekst.
	 * @param titleIconId
	 *            Identyfikator ikony tytułu. Jeśli null wstawi się ogólna.
	 * @param cancelButtonListener
	 *            - Obsługa kliknięcia przycisku.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private void showMessage(CharSequence message, String buttonText, Integer titleIconId, @Nullable OnClickListener cancelButtonListener)
			throws Exception
	{
		MessageDialog dialog = new MessageDialog();

		// A null icon id falls back to the error icon, and a null button text falls back to the
		// Back text. The dialog cannot be dismissed other than with its button.
		dialog.createDialog(_control.getContext(), DESCRIPTION_TITLE, message, titleIconId == null ? neon.core.R.drawable.error_white : titleIconId);
		dialog.setCancelButtonText(buttonText == null ? BACK_TEXT : buttonText);
		dialog.setCancelButtonStyle(ButtonStyle.Blue);
		dialog.setCancelButtonListener(cancelButtonListener);
		dialog.setCancelable(false);
		dialog.showDialog();
	}

	/**
	 * Sprawdza czy parametr odpowiedzialny za wyliczanie proponowanych promocji jest włączony.
	 * 
	 * @return czy włączony.
	 */
	private boolean showSuggestedPromotionsParamEnabled()
	{
		Integer partyId = null;
		String value = null;
		Boolean showSuggestedPromotion = false;
		
		try
		{
			partyId = _document.getClientPartySummaryId();

			AppParameterValueManager paramManager = AppParameterValueManager.getInstance();
			// The value of the application parameter is read for the client party. Only the value
			// "1" enables suggestions; a null value counts as off, and a parse failure is logged
			// and counts as off.
			IAppParameterValue parameter = paramManager.getAppParameterValue(Integer.valueOf(10), null, partyId);
			value = parameter.getValue();

			if (value != null)
			{
				showSuggestedPromotion = Integer.parseInt(value) == 1;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return showSuggestedPromotion;
	}

	/**
	 * Pokazuje ostrzeżenie.
	 * 
	 * @param message
	 *            komunikat.
	 * @throws Exception
	 *             wyjątek.
	 */
	private void showWarning(String message)
			throws Exception
	{
		MessageDialog dialog = new MessageDialog();

		// A single blue Back button with no listener; this is used for split-step validation
		// failures.
		dialog.createDialog(_control.getContext(), WARNING_TITLE, message, neon.core.R.drawable.error_white);
		dialog.setCancelButtonText(BACK_TEXT);
		dialog.setCancelButtonStyle(ButtonStyle.Blue);
		dialog.showDialog();
	}

	/**
	 * Przeskakuje do kolejnego step-a.
	 * 
	 * @param budgetValidated
	 *            Czy wykonana została walidacja budżetów.
	 * @return Całkowity rezultat obsługi akcji.
	 */
	private boolean switchToNextClick(boolean budgetValidated)
			throws Exception
	{
		Step currentStep = _control.getCurrentStep();
		// The wizard's own step validation must pass before any of the step-specific checks run.
		// When it fails, only wasOnSecondStep is updated.
		boolean result = _control.validateCurrentStep(true);

		if (result)
		{
			// Suggestion state from the previous step is discarded on each successful step
			// validation.
			_wasOpenedSummarizingDialog = false;
			_document.clearAllSuggestedPromotionCollection();
			_isAnySuggestedPromotion = false;

			// The supplier choice dialog is allowed only when the step being left is the lines
			// step.
			_document.setCanShowSupllierChoiceDialog(currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER));

			if (currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				// Pre-header step: run the validators, determine the scope, and check that the
				// promotion is correct. An incorrect promotion shows a message whose Close button
				// ends the wizard through _closeWizardListener.
				result = executeValidation();

				if (!_document.didCalculatedScopeList())
				{
					_document.determineProductScope();
				}

				if (_document.getSalesPromotion() != null)
				{
					StringBuilder promotionErrorInfo = new StringBuilder(4096);

					result = _document.getSalesPromotion().isPromotionCorrrect(promotionErrorInfo);

					if (!result)
					{
						showMessage(promotionErrorInfo.toString(), CLOSE_TEXT, null, _closeWizardListener);
					}
				}

				if (result)
				{
					// The default header discount is calculated once, and only for a new document.
					if (!_document.didCalculateDefaultHeaderDiscount() && _document.getState().equals(EntityState.New))
					{
						_document.calculateDefaultHeaderDiscount();
					}

					// Sprawdzanie czy nie wystąpiły błędy wyznaczania grupowań produktów.
					if (_document.hasProductScopeDetermineError())
					{
						String message = ProductScopeRepository.getConfigurationErrorMessage();

						_component.showMessage(message);
						result = false;
					}
				}

				if (result)
				{
					// Czyścimy ilości podarunków ustawione przez użytkownika.
					_document.clearUserDefinedGiftBenefitsQuantities();

					MultiRowList list = getProductList();

					if (list != null)
					{
						boolean canSortFilter = list.isCanSortFilter();

						// _canShowPositionsRecordsCount starts as null, takes the list's setting
						// on first read (null becomes false), and once false turns true if the
						// list can sort and filter. The same logic is repeated on the Back path.
						if (_canShowPositionsRecordsCount == null)
						{
							_canShowPositionsRecordsCount = list.getShowListRecordsCount();

							if (_canShowPositionsRecordsCount == null)
							{
								_canShowPositionsRecordsCount = false;
							}
						}
						else if (!_canShowPositionsRecordsCount && canSortFilter)
						{
							_canShowPositionsRecordsCount = true;
						}

						list.requestFocus();
					}

					// Wczytanie stanów magazynowych.
					if (_document.loadInventory() && _document.loadValueInventory())
					{
						BasicDocumentInPromotionMenuItemExtension componentExtension = getInPromotionMenuItemComponentExtension();

						if (componentExtension != null)
						{
							componentExtension.filterList();
						}
					}
					else
					{
						_component.showMessage(NO_INVENTORY_ASSIGNMENT_MESSAGE);
						result = false;
					}

					if (_document.isNew())
					{
						// A new set-promotion document is flagged to refresh its products.
						if (_document.getIsSetPromotion() == 1)
						{
							_document.setRefreshProductsForSetPromotion(true);
						}
					}

					if (result)
					{
						_document.loadAllBudgetData();
					}
				}

				// This second step validation runs whatever the result above was. If it passes,
				// the linked detail combo's behaviour is refreshed, and then either the
				// budget-type dialog opens (blocking Next until _onChooseBudgetType continues) or
				// the budget attributes are locked.
				if (_control.validateCurrentStep())
				{
					blockLinkedDetailActivityCombo();

					if (_document.getUIShouldShowBudgetTypeChoice() == 1)
					{
						_document.setOnChooseBudgetType(_onChooseBudgetType);

						executeCommandToShowDialog(true);
						result = false;
					}
					else
					{
						_document.lockBudgetAttributes();
					}
				}

			}
			else if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				_document.setUiMovedToHeader(true);

				// A new document needs selected lines that have a related document; an existing
				// document only needs selected lines.
				if (_document.isNew())
				{
					result = _document.hasSelectedLinesWithRelatedDocument();
				}
				else
				{
					result = _document.hasSelectedLines();
				}

				AvailabilityCheckDocument avDocument = _document.getRelatedAvailabilityCheckDocument();
				if (result && _document.getIsRelatedAvailabilityDocument() == 1)
				{
					// The availability attributes become TRUE when no line is selected and null
					// when at least one is.
					_document.setAttributesAvailability(_document.getIsAnySelectedLine() == 1 ? null : Boolean.TRUE);
				}
				if (avDocument != null && result)
				{
					avDocument.onPropertyBehaviorChange(avDocument.getBehaviors("StatusId"));
					avDocument.onPropertyBehaviorChange(avDocument.getBehaviors("Remarks"));
					avDocument.setAttributesAvailability(avDocument.getIsAnySelectedLine() == 1 ? null : Boolean.TRUE);
				}

				// Having no lines blocks the step only when positions are required; otherwise the
				// result is set to true even with no lines.
				if (!result && _document.isPositionsRequired())
				{
					showMessage(NO_ORDERED_LINES_TEXT);

					result = false;
				}
				else
				{
					result = true;
				}

				if (result)
				{
					// Sprawdzenie limitu kredytowego.
					if (_document.ifCheckCreditLimit())
					{
						// The credit limit service may block the document; when it does, the step
						// is blocked.
						DocumentCreditLimitService creditLimitService = new DocumentCreditLimitService();
						creditLimitService.checkCreditLimit(_document, _control.getContext());

						if (creditLimitService.isBlockDocumentDone())
						{
							result = false;
						}
						else
						{
							result = true;
						}
					}
				}
				
				if (result)
				{
					// A restriction code of 1 opens the restriction dialog through the command and
					// code 2 shows the unit error; both block the step, and any other code lets it
					// continue.
					switch (_document.checkBenefitRestriction())
					{
						case 1:
							executeCommandToShowDialog(true);
							result = false;
							break;
						case 2:
							showMessage(_document.getRestrictionUnitError());
							result = false;
							break;
					}
				}
				
				if (result)
				{
					// Walidacja przed przejściem do kroku nagłówka.
					result = beforeSwitchToDetailsStep(result, budgetValidated);
					// The header-budget flag is reset once the lines-step checks have run, so gift
					// benefit recalculation on the header step starts from false.
					_validateBudgetOnHeader = false;
				}

				// A pending supplier choice blocks the step. The dialog is opened only if it is
				// not already open.
				if (result && canShowSupplierChoiceDialog())
				{
					if (!_isSupplierChoiceDialogOpen)
					{
						_document.setOnSupplierDocumentEnd(_onSupplierDocumentEnd);

						executeCommandToShowDialog(true);
						_isSupplierChoiceDialogOpen = true;
					}

					result = false;
				}

				if (result)
				{
					// The combo is detached from the lines, with a refresh on the adapter, only
					// when moving on to the header.
					clearQuickUnitChangeCombo(true);
				}
			}
			else if (currentStep.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				// Header step: run the validators, recalculate gift benefits, and compute values
				// directly when lines are optional and none are selected.
				result = executeValidation();
				
				if (_document instanceof BasicDocument)
				{
					recalculateGiftBenefits();
					
					if (!_document.isPositionsRequired() && !_document.hasSelectedLines())
					{
						_document.calculateValues();
					}
				}

				AvailabilityCheckDocument avDocument = _document.getRelatedAvailabilityCheckDocument();
				
				if (avDocument != null)
				{
					// For a related availability document, rows with stock are handled only when
					// it is realized, its inventory definition is consistent, its definition logs
					// total inventory and it has a variance workflow.
					if (avDocument.getIsRealized() && avDocument.isInventoryDefinitionConsistentWithDocument())
					{
						DocumentDefinition documentDefinition = avDocument.getDocumentDefinition();
						Boolean isLogTotalInventory = documentDefinition.getIsLogTotalInventory();
						Integer varianceStatusWorkflowDefinitionId = documentDefinition.getVarianceStatusWorkflowDefinitionId();
						if (isLogTotalInventory != null && isLogTotalInventory && varianceStatusWorkflowDefinitionId != null)
						{
							markAllPositionWithInventoryForAvailabilityDocument(avDocument);
						}
					}
				}
				else if (_document.isPositionsAvailable())
				{
					boolean isPositionStepExist = _control.stepExists(LINES_STEP_IDENTIFIER) || _control.stepExists(LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER);
					boolean changeInventoryStateStatus = _document.isChangeInventoryStateStatus();

					if (isPositionStepExist && changeInventoryStateStatus)
					{
						DocumentDefinition documentDefinition = _document.getDocumentDefinition();
						boolean workOnInventory = _document.isWorkingOnInventory() && _document.isInventoryDefinitionConsistentWithDocument();
						boolean isValueInventory = _document.isWorkingOnValueInventory();
						boolean isInventoryUpdateAction = documentDefinition.getInventoryDocumentActionType() == InventoryDocumentActionType.InventoryUpdate;
						boolean isProductsAvailabilityOnInventory = _document.getInventoryStateUpdateOperatingRange() ==
								InventoryStateUpdateOperationRange.ProductsAvailableOnTheDocuments;

						// Because && binds tighter than ||, marking runs for an InventoryUpdate
						// action when either the quantity inventory applies to products available
						// on the documents or the document works on value inventory.
						if ((workOnInventory && isProductsAvailabilityOnInventory || isValueInventory) && isInventoryUpdateAction)
						{
							markAllPositionWithInventory();
						}
					}
				}
				
				DocumentDefinition documentDefinition = _document.getDocumentDefinition();
				// On an instance-level document that decrements inventory, every product instance
				// id across all lines is checked against the inventory. A failed check shows an
				// OK-only warning and blocks the step.
				if (documentDefinition.getDocumentDetailLevel() == DocumentDetailLevel.ProductInstance &&
						_document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance &&
						documentDefinition.getInventoryDocumentActionType() == InventoryDocumentActionType.DecrementState &&
						_document.isChangeInventoryStateStatus())
				{
					List<BasicDocumentLine> lines = _document.getAllLines();
					List<Integer> productInstances = new ArrayList<Integer>();
					for (BasicDocumentLine line : lines)
					{
						Integer productInstance = line.getProductInstanceId();
						if (productInstance != null)
						{
							productInstances.add(productInstance);
						}
					}

					if (!productInstances.isEmpty())
					{
						InventoryEntryRepository inventoryEntryRepository =
								(InventoryEntryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

						result = inventoryEntryRepository.checkIfInventoryInstanceIsCorrect(
								_document.getInventoryEntityId(),
								_document.getInventoryEntityElementId(),
								_document.getInventoryTypeId(), productInstances);

						if (!result)
						{
							showDialog(_control.getContext(), WARNING_TITLE, INCORRECT_PRODUCT_INSTANCE_INVENTORY_TEXT, null, null, OK_TEXT, null);
						}
					}
				}
			}

			if (result)
			{
				// Budgets are validated for the step unless the caller has already validated them.
				if (!budgetValidated)
				{
					result = validateBudgetsForStep(false);
				}
			}

			if (result)
			{
				// The quick combo is connected, and the record count shown, only when moving from
				// the pre-header step into the lines step.
				boolean connectComboOnAdapter = currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER);

				BasicDocumentProductListExtension productListExtension = getProductListExtension();
				if (productListExtension != null)
				{
					productListExtension.setShouldConnectQuickCombo(connectComboOnAdapter);
				}			

				MultiRowList list = getProductList();

				if (list != null)
				{
					boolean canSortFilter = list.isCanSortFilter();

					if (_canShowPositionsRecordsCount == null)
					{
						_canShowPositionsRecordsCount = list.getShowListRecordsCount();

						if (_canShowPositionsRecordsCount == null)
						{
							_canShowPositionsRecordsCount = false;
						}
					}
					else if (!_canShowPositionsRecordsCount && canSortFilter)
					{
						_canShowPositionsRecordsCount = true;
					}

					if (_canShowPositionsRecordsCount != null)
					{
						list.setCanShowListRecordsCount(connectComboOnAdapter && _canShowPositionsRecordsCount);
					}
				}
			}
		}

		// The flag is set on every call, whether or not the step switch succeeded.
		_document.setWasOnSecondStep(true);

		return result;
	}

	/**
	 * Aktualizuje identyfikator zadania komunikacji dla promocji. Identyfikatory są dla promocji zdefiniowane w kroku połączonym z komunikacja.
	 * 
	 * @throws Exception
	 *             wyjątek.
	 */
	private void updateSalesPromotionCommunicationTaskId()
			throws Exception
	{
		SalesPromotion salesPromotion = _document.getSalesPromotion();
		// Only a new promotion that has no task id yet is updated, so a task id already assigned
		// is kept.
		if (salesPromotion != null && salesPromotion.getState().equals(EntityState.New) && salesPromotion.getCommunicationTaskId() == null)
		{
			if (_communicationExecution == null)
			{
				findCommunicationExecutionEntity();
			}

			if (_communicationExecution != null)
			{
				CommunicationStep step = _communicationExecution.getCurrentStep();
				if (step != null)
				{
					setSalesPromotionCommunicationTaskId(step, salesPromotion);
				}
			}
		}
	}

	/**
	 * Aktualizuje widoczność kroku podziału dokumentu.
	 * 
	 * @throws Exception
	 *             Wyjątek.
	 */
	private void updateSplitStepVisibility()
			throws Exception
	{
		Step splitStep = getSplitTableStep();

		if (splitStep != null && _document != null)
		{
			// The split step is shown only when CanSplitDocument equals 1.
			boolean splitizableDocument = _document.getCanSplitDocument().equals(1);
			splitStep.setVisible(splitizableDocument);

			Map<Integer, Step> stepMap = _control.getAddedStepMap();

			if (!stepMap.isEmpty())
			{
				int stepIndex = splitStep.getIndex();
				StepType type = StepType.Standard;

				// The step before the split step becomes the End step when the split step is
				// hidden and is the last step. For example, with 4 steps and the split step at
				// index 3, step 2 turns into End; in every other case it is Standard.
				if (stepMap.size() - 1 == stepIndex && !splitizableDocument)
				{
					type = StepType.End;
				}

				Step step = stepMap.get(stepIndex - 1);
				step.setStepType(type);

				WizardButtons wizardButtons = step.getWizardButtons();
				if (wizardButtons != null)
				{
					// The step's buttons are set up again so they match its new step type.
					_control.setupButtons(step, wizardButtons);
				}
			}
		}
	}

	/**
	 * Wykonuje walidację.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	private void validate()
			throws Exception
	{
		// Runs the Next handler directly, so an external Validate action goes through the same
		// budget, geolocation and step checks as a click on Next.
		_switchToNextClicked.clicked();
	}

	/**
	 * Sprawdza budżety.
	 * 
	 * @param budgetOperationValueType
	 *            typ wartości operacji budżetu.
	 * @param excludeBugdetOperationValueType
	 *            czy wykluczyć typ wartości operacji budżetu.
	 * @return Czy spełnione warunki budżetowe.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean validateBudgets(BudgetOperationValueType budgetOperationValueType, boolean excludeBugdetOperationValueType)
			throws Exception
	{
		if (_budgetValidationService == null)
		{
			_budgetValidationService = _document.getBudgetManager();
			_budgetValidationService.setWizard(_control);
		}

		// Verification is started if it is not running. validateBudgets is called only while
		// verification is running, but the stored result is returned either way.
		if (!_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.initializeValidation();
		}

		if (_budgetValidationService.isProccessingVerification())
		{
			_budgetValidationService.validateBudgets(budgetOperationValueType, excludeBugdetOperationValueType);
		}

		return _budgetValidationService.isValidationOk();
	}

	/**
	 * Sprawdza budżety dla danego stepa.
	 * 
	 * @param validateForDetails
	 *            czy walidować na kroku pozycji.
	 * @return Czy spełnione warunki budżetowe.
	 * @throws Exception
	 *             Wyjątek.
	 */
	private boolean validateBudgetsForStep(boolean validateForDetails)
			throws Exception
	{
		boolean result = true;

		if (_document.usesBudgets())
		{
			BudgetOperationValueType budgetOperationValueType = null;
			boolean excludeBugdetOperationValueType = false;
			boolean validate = false;

			Step currentStep = _control.getCurrentStep();
			Integer stepId = currentStep.getIdentifier();

			// Steps without a case here, such as the split step, are left unvalidated and the
			// method returns true.
			switch (stepId)
			{
				case PRE_HEADER_STEP_IDENTIFIER:

				case PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER:
					// On the pre-header step, only new documents are checked, against the
					// NumberOfDocuments value type.
					validate = _document.isNew();
					budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					excludeBugdetOperationValueType = false;

					break;
				case LINES_STEP_IDENTIFIER:

				case LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER:

					validate = validateForDetails;

					// After returning from a promotion calculation or a supplier document, the
					// lines-step validation runs with a null value type instead of
					// NumberOfDocuments; the exclude flag is set in both cases.
					if (_backFromPromotion || _backFromSupplierDocument)
					{
						budgetOperationValueType = null;
					}
					else
					{
						budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					}

					excludeBugdetOperationValueType = true;

					break;
				case DOCUMENT_HEADER_STEP_IDENTIFIER:

				case DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER:
					boolean existsBudgetToVerify = existsBudgetThanCanBeVerified();
					// The header check is skipped only for a new document that has neither the
					// header-budget flag nor a verifiable budget. An existing document in that
					// same situation is validated with NumberOfDocuments.
					validate = !(_document.isNew() && !_validateBudgetOnHeader && !existsBudgetToVerify);

					if (!_validateBudgetOnHeader && !existsBudgetToVerify)
					{
						budgetOperationValueType = BudgetOperationValueType.NumberOfDocuments;
					}
					else
					{
						budgetOperationValueType = null;
					}

					excludeBugdetOperationValueType = false;
					break;
			}

			if (validate)
			{
				result = validateBudgets(budgetOperationValueType, excludeBugdetOperationValueType);
			}
		}

		return result;
	}

	/**
	 * Czy walidowane są budżety.
	 */
	private boolean _validateBudgets = true;
	/**
	 * Czy walidowane są grupowania.
	 */
	private boolean _validateScopes = true;
	/**
	 * Akcja wykonywana po wybraniu typu budżetu.
	 */
	private OnChooseBudgetType _onChooseBudgetType = new OnChooseBudgetType()
	{
		/**
		 * Akcja po wybraniu typu budżetu. Na kroku przed nagłówkiem, po poprawnej walidacji budżetów, przechodzi do kolejnego kroku.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterChoose()
				throws Exception
		{
			Step currentStep = _control.getCurrentStep();

			if (currentStep.identifierEquals(PRE_HEADER_STEP_IDENTIFIER, PRE_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				// Once a budget type has been chosen on the pre-header step and the budgets
				// validate, the type dialog is disabled, the attributes are locked and the wizard
				// advances.
				boolean isValid = validateBudgetsForStep(false);

				if (isValid)
				{
					_document._canShowBudgetTypeDialog = false;
					_document.lockBudgetAttributes();

					_control.nextClicked(false);
				}
			}
		}

		/**
		 * Akcja po zamknięciu okna dialogowego.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterCloseDialog()
				throws Exception
		{
		}
	};
	/**
	 * Obsługa przejścia do poprzedniego kroku.
	 */
	private final OnSwitchClicked _switchToBackClicked = new OnSwitchClicked()
	{
		/**
		 * Obsługuje kliknięcie przycisku "Wstecz".
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean clicked()
				throws Exception
		{
			boolean result = true;

			// Going back turns scope validation on again for the next forward pass.
			_validateScopes = true;

			Step currentStep = _control.getCurrentStep();

			// Going back enables the supplier choice dialog only when the step being left is the
			// header step.
			_document.setCanShowSupllierChoiceDialog(currentStep.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER));

			// Going back from the lines step of a new document re-enables the budget-type dialog
			// and either asks for confirmation or clears the document. Where the document is
			// cleared directly, clearDocumentBeforeBackToFirstStep calls backClicked itself, so
			// returning false keeps the wizard from stepping back a second time.
			if (_document.isNew() && currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				_document._canShowBudgetTypeDialog = true;

				if (_document.hasSelectedLines())
				{
					// During a promotion realization, going back with selected lines offers to
					// close the wizard instead of clearing the lines.
					if (_document.isProcessingSuggestedPromotionRealization())
					{
						result = false;
						_control.askForClose();
					}
					else
					{
						showDialog(
								_control.getContext(),
								BACK_TO_FIRST_STEP_TITLE,
								BACK_TO_FIRST_STEP_MESSAGE,
								_backToFirstStepYesListener,
								null,
								STEP_WIZARD_CONFIRM_TEXT,
								STEP_WIZARD_CANCEL_TEXT);

						result = false;
					}
				}
				else
				{
					if (_document.getIsSetPromotion() == 1 || _document.hasInitializedLines())
					{
						clearDocumentBeforeBackToFirstStep();
						_document.onPropertyBehaviorChange(_document.getBehaviors("SalesPromotionDefinitionId"));
						result = false;
					}
					else
					{
						clearQuickUnitChangeCombo(true);
					}
				}
				
				// The promotion field's behaviour and each party summary's role behaviour are
				// refreshed, because the pre-header fields become editable again.
				_document.onPropertyBehaviorChange(_document.getBehaviors("SalesPromotionDefinitionId"));
				_document.setUiMovedToHeader(true);
				List<DocumentPartySummary> partySummaryList = _document.getDocumentPartySummaryList();
				if (partySummaryList != null)
				{
					for (DocumentPartySummary documentPartySummary : partySummaryList)
					{
						documentPartySummary.onPropertyBehaviorChange(documentPartySummary.getBehaviors("PartyRoleId"));
					}
				}
			}
			else if (currentStep.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				// Going back from the header recalculates gift benefits; a supplier document
				// offers to close the wizard instead of returning to the lines.
				recalculateGiftBenefits();

				if (_document.isSupplierDocument())
				{
					result = false;

					_control.askForClose();
				}

				BasicDocumentProductListExtension productListExtension = getProductListExtension();

				if (productListExtension != null)
				{
					// Back on the lines, the quick combo is reconnected and the document
					// validators are attached to the product list again.
					productListExtension.setShouldConnectQuickCombo(true);
					productListExtension.addDocumentValidators();

					MultiRowList list = getProductList();

					if (list != null)
					{
						list.refreshAdapterOnly();
					}
				}
			}
			else if (currentStep.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				// Going back from the lines step of an existing document detaches the combo and
				// clears the list highlight; new documents are handled by the first branch.
				clearQuickUnitChangeCombo(true);
				
				MultiRowList list = getProductList();
				if (list != null)
				{
					list.clearSelection(); // Usuwa podświetlenie pozycji na liście
				}
			}

			if (result)
			{
				MultiRowList l = getProductList();

				if (l != null)
				{
					_document.getDocumentValidationManager().removeUnusedDocumentValidationFilter(l);

					boolean canSortFilter = l.isCanSortFilter();

					if (_canShowPositionsRecordsCount == null)
					{
						_canShowPositionsRecordsCount = l.getShowListRecordsCount();

						if (_canShowPositionsRecordsCount == null)
						{
							_canShowPositionsRecordsCount = false;
						}
					}
					else if (!_canShowPositionsRecordsCount && canSortFilter)
					{
						_canShowPositionsRecordsCount = true;
					}

					// The record count is shown only when returning from the header step to the
					// lines step.
					boolean canShow = currentStep.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER);

					l.setCanShowListRecordsCount(canShow && _canShowPositionsRecordsCount);
				}
			}

			// Leaving the split step always needs confirmation. The confirmation listener clears
			// the split documents and steps back.
			if (currentStep.identifierEquals(SPLIT_DOCUMENT_STEP_IDENTIFIER, SPLIT_DOCUMENT_STEP_IDENTIFIER_2))
			{
				showDialog(_control.getContext(),
						WARNING_TITLE, BACK_FROM_SPLIT_STEP_MESSAGE,
						_backFromSplitStepYesListener, null,
						BACK_FROM_SPLIT_STEP_ACTION_BUTTON_TEXT,
						STEP_WIZARD_CANCEL_TEXT);

				result = false;
			}

			return result;
		}
	};
	/**
	 * Akcja, która jest odpalana przy kliknięciu przycisku zamknięcia w oknie błędu.
	 */
	private OnClickListener _closeWizardListener = new OnClickListener()
	{
		/**
		 * Akcja, która jest odpalana przy kliknięciu przycisku zamknięcia w oknie błędu.
		 * 
		 * @param view
		 *            kntrolka.
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean onClick(View view)
				throws Exception
		{
			// Ends the wizard as unsuccessful, which runs the cleanup in _endClickedListener.
			_control.endClicked(false);

			return true;
		}
	};
	/**
	 * Akcja wykonywana podczas rezygnacji z realizacji promocji sugerowanej.
	 */
	private final OnResignFromPromotion _resignFromPromotion = new OnResignFromPromotion()
	{
		/**
		 * Akcja wykonywana po rezygnacji z realizacji promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterResignFromPromotion()
				throws Exception
		{
			// After resigning, the product list drops the promotion and the quick combo is
			// reconnected to the line that is currently selected.
			showMessage(ABANDON_PROMOTION_MESSAGE, OK_TEXT, R.drawable.warning, null);

			BasicDocumentProductListExtension productListExtension = getProductListExtension();
			productListExtension.abandonSalesPromotion();

			BasicDocumentLineEx selectedLine = _document.getSelectedLine();
			productListExtension.connectQuickUnitChangeComboWithSelectedLine(selectedLine, false);
		}

		/**
		 * Akcja wykonywana przed rezygnacją z realizacji promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void beforeResignFromPromotion()
				throws Exception
		{
			BasicDocumentProductListExtension productListExtension = getProductListExtension();
			// The combo is detached before resigning, so it is not linked to a line while the
			// promotion's benefits are being removed.
			productListExtension.disconnectQuickUnitChangeComboWithSelectedLine();
		}
	};
	/**
	 * Akcja wykonywana podczas realizacji promocji sugerowanej.
	 */
	private final OnApplySalesPromotion _applySalesPromotion = new OnApplySalesPromotion()
	{
		/**
		 * Akcja wykonywana po realizacji promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterApplySalesPromotion()
				throws Exception
		{
			BasicDocumentProductListExtension productListExtension = getProductListExtension();
			// After the promotion has been applied, the list is updated and the combo reconnected
			// before the progress indicator is dismissed.
			productListExtension.applySalesPromotion();

			BasicDocumentLineEx selectedLine = _document.getSelectedLine();
			productListExtension.connectQuickUnitChangeComboWithSelectedLine(selectedLine, false);

			TouchActivity activity = (TouchActivity) _control.getContext();
			activity.dismissProgress();
		}

		/**
		 * Akcja wykonywana przed realizacją promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void beforeApplySalesPromotion()
				throws Exception
		{
			TouchActivity activity = (TouchActivity) _control.getContext();
			// Progress is shown before the promotion is applied; the in-promotion flags are
			// initialized and the combo detached first.
			activity.showProgress();

			BasicDocumentProductListExtension productListExtension = getProductListExtension();
			productListExtension.initializeIsInPromotionFlag();

			productListExtension.disconnectQuickUnitChangeComboWithSelectedLine();
		}
	};
	/**
	 * Obsługa potwierdzenia powrotu do pierwszego kroku.
	 */
	private final OnClickListener _backToFirstStepYesListener = new OnClickListener()
	{
		/**
		 * Czyści dokument i wraca do pierwszego kroku.
		 */
		@Override
		public boolean onClick(View arg0)
		{
			try
			{
				// The supplier dialog is disabled and the record count hidden before the document
				// is cleared and the wizard goes back.
				_document.setCanShowSupllierChoiceDialog(false);

				MultiRowList l = getProductList();

				if (l != null)
				{
					l.setCanShowListRecordsCount(false);
				}

				clearDocumentBeforeBackToFirstStep();
				_document.onPropertyBehaviorChange(_document.getBehaviors("SalesPromotionDefinitionId"));
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	/**
	 * Akcja wykonywana podczas wyjścia z kroku z podziałem dokumentu.
	 */
	private final OnClickListener _backFromSplitStepYesListener = new OnClickListener()
	{
		/**
		 * Wychodzi z kroku z podziałem dokumentu.
		 */
		@Override
		public boolean onClick(View arg0)
		{
			try
			{
				// The split documents are cleared before stepping back, so no partial split is
				// kept.
				_document.clearSplittedDocuments();
				_control.backClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	/**
	 * Akcja, która jest odpalana przy kliknięciu przycisku anulowania w kreatorze.
	 */
	private final OnSwitchClicked _switchToCancelClicked = new OnSwitchClicked()
	{

		/**
		 * Usuwa log geolokalizacji dokumentu dostępności i zwraca, czy dokument ma dokumenty promocyjne.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean clicked()
				throws Exception
		{
			// Returns true when the document has any promotional documents. The geolocation log of
			// a new related availability document is removed in either case.
			int promotionalDocumentCount = _document.getPromotionalDocumentCount();
			boolean result = promotionalDocumentCount != 0;

			// Usunięcie geolokalizacji
			GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
			deleteAvailabilityCheckDocumentGeolocationLog(geolocationLogRepository);

			return result;
		}
	};
	/**
	 * Przycisk do zapisu dokumentu.
	 */
	private OnSwitchClicked _switchToSaveClicked = new OnSwitchClicked()
	{
		/**
		 * Dzielenie dokumentu.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean clicked()
				throws Exception
		{
			boolean result = true;

			// Splitting is validated and run only when CanSplitDocument equals 1 and the split
			// table exists; otherwise saving goes ahead.
			if (_document.getCanSplitDocument().equals(1))
			{
				FilteredTableView splitTable = getSplitTable();

				if (splitTable != null)
				{
					IDataSource splittedDs = splitTable.getDataSource();
					DocumentValidationManager splitManager = _document.getSplitDocumentValidationManager();

					DataRowCollection rows = splittedDs.getDataRowCollection();
					ValidatorDefinition splitDocDf = _document.getSplitDocumentErrorValidatorDefinition();
					DocumentSplitTableExtension tableExtension = getSplitTableExtension();

					for (DataRow row : rows)
					{
						// The row's change listener is detached while its validator is registered
						// and restored right after, so registering does not trigger the row's
						// change handling.
						IDataRowChanged srcClass = row.getDataRowChanged();
						row.setDataRowChanged(null);
						splitManager.addToValidate(splitDocDf, new FullProductSplitValidator(row, tableExtension), row, splittedDs);
						row.setDataRowChanged(srcClass);
					}

					splitManager.refreshFilter(splitTable);
					// Only the first pending definition is looked at. An error shows a warning,
					// filters the table and blocks the save.
					ValidatorDefinition df = splitManager.getNextDefinition();

					if (df != null)
					{
						if (df.getType() == ValidationType.Error)
						{
							showWarning(df.getMessage());
							splitManager.filterList(splitTable, df);
							result = false;
						}
						else
						{
							result = true;
						}
					}

					if (result)
					{
						// A non-null message from the split means it failed; the message is shown
						// and the save is blocked.
						String message = tableExtension.splitDocument();

						if (message != null)
						{
							result = false;

							showWarning(message);
						}
					}
				}
			}

			return result;
		}
	};
	/**
	 * Akcja, która jest odpalana gdy kliknie się "Dalej".
	 */
	private final OnSwitchClicked _switchToNextClicked = new OnSingleSwitchClicked()
	{
		/**
		 * Akcja, która jest odpalana gdy kliknie się "Dalej". Waliduje budżety i przechodzi do kolejnego kroku.
		 * 
		 * @return Rezultat opracji.
		 * @throws Exception
		 *             wyjatek.
		 */
		@Override
		public boolean singleClicked()
				throws Exception
		{
			boolean result;

			// When budget verification is already running and enabled, the budgets are checked
			// first, then geolocation, and then the validation position is set and the step is
			// switched with the budgets marked as done.
			if (_validateBudgets && _budgetValidationService != null && _budgetValidationService.isProccessingVerification())
			{
				result = validateBudgetsForStep(true);

				if (result) // Walidacja budżetów poprawna.
				{
					if (runGeolocalizationForAvailableDocumentIfNeed())
					{
						result = false;
					}
					else
					{
						_document.getDocumentValidationManager().setPosition(1000);
						result = switchToNextClick(true);
					}
				}
			}
			else
			{
				if (runGeolocalizationForAvailableDocumentIfNeed())
				{
					result = false;
				}
				else
				{
					// When budget validation is disabled, true is passed, so switchToNextClick
					// skips its own budget check.
					result = switchToNextClick(_validateBudgets ? false : true);
				}
			}

			return result;
		}
	};
	/**
	 * Akcja, która jest odpalana, gdy zostanie zakończony proces obsługi dokumentu dostawcy.
	 */
	private OnSupplierDocumentEnd _onSupplierDocumentEnd = new OnSupplierDocumentEnd()
	{
		/**
		 * Akcja, która jest odpalana gdy zostanie anulowana obsługa dokumentu dostawcy.
		 */
		@Override
		public void afterCancel()
		{
			// Cancelling the supplier document only allows the supplier dialog to open again.
			_isSupplierChoiceDialogOpen = false;
		}

		/**
		 * Akcja, która jest odpalana gdy zostanie zapisany dokument dostawcy.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterPersist()
				throws Exception
		{
			MultiRowList l = getProductList();

			if (l != null)
			{
				IDataSource dataSource = l.getDataSource();
				DataRowCollection dataRows = dataSource.getDataRowCollection();
				int length = dataRows.fullSize();

				if (length > 0)
				{
					int productIdColumnIndex = dataRows.getColumnIndex(PRODUCT_ID_NAME);
					int batchIdColumnIndex = dataRows.getColumnIndex(BATCH_ID_NAME);
					int serialNumberColumnIndex = dataRows.getColumnIndex(SERIAL_NUMBER_NAME);
					int productInstanceIdColumnIndex = dataRows.getColumnIndex(PRODUCT_INSTANCE_ID_NAME);
					int quantityColumnIndex = dataRows.getColumnIndex(QUANTITY_DATA_SOURCE_NAME);
					int wasInspectedColumnIndex = dataRows.getColumnIndex("WasInspected");
					int wasInspectedFilterColumnIndex = dataRows.getColumnIndex("WasInspectedFilter");

					// Rows are walked from the end. Any row with no matching document line at the
					// definition's detail level has its quantity cleared and its inspected flags
					// set to "0".
					for (int i = length - 1; i >= 0; i--)
					{
						DataRow row = dataRows.get(i);
						Integer productId = row.getValueAsInt(productIdColumnIndex);
						Integer batchId = row.getValueAsInt(batchIdColumnIndex);
						String serialNumber = row.getValueAsString(serialNumberColumnIndex);
						Integer productInstanceId = row.getValueAsInt(productInstanceIdColumnIndex);
						DocumentDetailLevel documentDetailLevel = _document.getDocumentDefinition().getDocumentDetailLevel();

						if (_document.getDocumentLine(productId, batchId, serialNumber, productInstanceId, documentDetailLevel) == null)
						{
							row.setValue(quantityColumnIndex, null);
							row.setValue(wasInspectedColumnIndex, "0");
							row.setValue(wasInspectedFilterColumnIndex, "0");
						}
					}
				}

				l.refreshAdapter();
			}

			_isSupplierChoiceDialogOpen = false;
			// Marking the return from a supplier document makes the lines-step budget validation
			// run with a null value type.
			_backFromSupplierDocument = true;
		}
	};
	/**
	 * Czy komunikat o niedostępnym dostawcy lub promocji został pokazany.
	 */
	private boolean _supplierMsgWasShown;
	/**
	 * Akcja, która jest odpalana po kliknięciu przycisku powrotu w oknie niezgodności ze stanem magazynowym.
	 */
	private OnClickListener _onInventoryBackClicked = new OnClickListener()
	{
		/**
		 * Filtruje listę produktów do pozycji z niepoprawnym stanem magazynowym.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean onClick(View view)
				throws Exception
		{
			try
			{
				BasicDocumentProductListExtension productListExtension = getProductListExtension();
				// Filters the product list to the lines whose inventory is wrong. An exception is
				// logged, and the dialog still reports the click as handled.
				productListExtension.filterProductListToIncorrectInventory();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	/**
	 * Akcja, która jest odpalana po zakończeniu pobierania lokalizacji GPS.
	 */
	private GpsJobComplete _gpsJobComplete = new GpsJobComplete()
	{
		/**
		 * Akcja, która jest odpalana po zakończeniu pobierania lokalizacji GPS. Przechodzi do kolejnego kroku.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void complete()
				throws Exception
		{
			// The GPS callback may run off the UI thread, so the step change is posted to the
			// activity's UI thread.
			Runnable runOnUiThread = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The related availability document is marked as having started GPS
						// support before Next is triggered again.
						_document.getRelatedAvailabilityCheckDocument().setDidGpsSupportStarted(true);
						_control.nextClicked();
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
			};

			Activity activity = (Activity) _component.getContext();
			activity.runOnUiThread(runOnUiThread);
		}

		@Override
		public void continueInBackground()
				throws Exception
		{

		}

		@Override
		public void terminate()
				throws Exception
		{

		}
	};
	/**
	 * Akcja wykonywana przy wyliczaniu promocji sugerowanej.
	 */
	private final OnCalculatePromotion _onCalculateSuggestedPromotion = new OnCalculatePromotion()
	{
		/**
		 * Akcja wykonywana po wyliczeniu promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void afterCalculating()
				throws Exception
		{
			if (_isAnySuggestedPromotion)
			{
				_isAnySuggestedPromotion = false;
			}

			// When no lines are selected after the calculation, the wizard ends as unsuccessful,
			// and a document that is not new is marked Deleted and persisted.
			if (!_document.hasSelectedLines())
			{
				_control.endClicked(true);

				if (_document.getState() != EntityState.New)
				{
					_document.setState(EntityState.Deleted);
					_document.persist();
				}
			}

			Step step = _control.getCurrentStep();
			// From the header step, the wizard moves back to the lines step.
			if (step.identifierEquals(DOCUMENT_HEADER_STEP_IDENTIFIER, DOCUMENT_HEADER_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				_control.backClicked();
			}

			// Budget data is cleared and reloaded for the changed lines. _backFromPromotion
			// changes the lines-step budget value type.
			_document.clearBudgetData();
			_document.clearProductBudgets();
			_document.loadAllBudgetData();
			_backFromPromotion = true;
		}

		/**
		 * Akcja wykonywana przed wyliczeniem promocji sugerowanej.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void beforeCalculating()
				throws Exception
		{
			if (_isAnySuggestedPromotion)
			{
				_isAnySuggestedPromotion = false;
			}

			// Both suggestion flags are cleared before the calculation; on the lines step the
			// wizard then advances.
			if (_isCalculatingSuggestedPromotion)
			{
				_isCalculatingSuggestedPromotion = false;
			}

			Step step = _control.getCurrentStep();

			if (step.identifierEquals(LINES_STEP_IDENTIFIER, LINES_QUANTIY_DOCUMENT_STEP_IDENTIFIER))
			{
				_control.nextClicked(false);
			}

		}
	};
	/**
	 * Obsługa zmian stanu aktywności.
	 */
	private OnActivityStateChanged _onActivityStateChanged = new OnActivityStateChanged()
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{

		}

		@Override
		public void onDestroy()
		{

		}

		@Override
		public void onLowMemory()
		{

		}

		@Override
		public void onPause()
		{

		}

		/**
		 * Obsługuje wznowienie aktywności.
		 */
		@Override
		public void onResume()
		{
			// Only resume is handled; every other lifecycle event is ignored.
			handleActivityResume();
		}

		@Override
		public void onStart()
		{

		}

		@Override
		public void onStop()
		{

		}
	};
	/**
	 * Akcja, która jest odpalana, po zmianie statusu dokumentu.
	 */
	private OnValueChange _onDocumentStatusChanged = new OnValueChange()
	{
		/**
		 * Akcja, która jest odpalana, po zmianie statusu dokumentu.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public void changed()
				throws Exception
		{
			// A status change can change CanSplitDocument, so the split step's visibility and the
			// type of the step before it are updated again.
			updateSplitStepVisibility();
		}
	};
	/**
	 * Akcja, która jest odpalana po odrzuceniu ostrzeżenia walidacji.
	 */
	private OnClickListener _onWarringNoClicked = new OnClickListener()
	{
		/**
		 * Filtruje listę produktów według walidatora i resetuje licznik walidacji.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean onClick(View view)
				throws Exception
		{
			try
			{
				DocumentValidationManager manager = _document.getDocumentValidationManager();

				// The counter was not advanced after the warning, so the definition that raised
				// the warning is used to filter the list before the counter is reset.
				ValidatorDefinition definition = manager.getNextDefinition();
				MultiRowList l = getProductList();

				if (l != null && definition.isFilterList())
				{
					l.requestFocus();
					manager.filterList(l, definition);
				}

				manager.resetCounter();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	/**
	 * Akcja, która jest odpalana po zaakceptowaniu ostrzeżenia walidacji.
	 */
	private OnClickListener _onWarringYesClicked = new OnClickListener()
	{
		/**
		 * Przechodzi do kolejnego walidatora i ponawia przejście do kolejnego kroku.
		 * 
		 * @throws Exception
		 *             wyjątek.
		 */
		@Override
		public boolean onClick(View view)
				throws Exception
		{
			try
			{
				DocumentValidationManager manager = _document.getDocumentValidationManager();
				// Moves past the accepted warning and re-runs Next, so validation continues with
				// the following definition.
				manager.addCounter();
				_control.handleNextClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	/**
	 * Obsluga zakonczenia procesu tworzenia dokumentu.
	 */
	private final OnEndClicked _endClickedListener = new OnEndClicked()
	{
		/**
		 * Obsluga akcji dla przycisku zakoncz.
		 * 
		 * @param successful
		 *            czy pomyslnie zakoczone.
		 * @throws Exception
		 *             wyjatek.
		 */
		@Override
		public void endClicked(boolean successful)
				throws Exception
		{
			GpsSupport gpsSupport = _document.getGpsSupport();

			// An unsuccessful end of a new, unsaved document that is not part of a promotion
			// realization clears its scopes, geolocation logs, GPS processing and time log. An
			// unsuccessful end of an in-progress document only persists the time spent.
			if (!successful && _document.isNew() && !_document.isPersisted()
					&& !_document.isProcessingSuggestedPromotionRealization())
			{
				_document.clearScopes();

				// Usunięcie geolokalizacji
				GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
				geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), _document.getDocumentId());

				deleteAvailabilityCheckDocumentGeolocationLog(geolocationLogRepository);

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

			// On any unsuccessful end, temporary scope lines are cleared, except during a
			// promotion realization, and the source document of a supplier document is restored.
			if (!successful)
			{
				// Czyszczenie tymczasowych linii grupowań
				if (!_document.isProcessingSuggestedPromotionRealization())
				{
					_document.clearTempScopeLines();
				}

				Document supplierDocument = _document.getSourceDocumentForSupplierDocument();

				if (supplierDocument != null)
				{
					supplierDocument.restoreAfterCancelSupplierDocument();
				}
			}

			int showSignatureFromMobile = _document.getUIShowSignatureControl();
			// The original End handler runs on an unsuccessful end, or on a successful one when no
			// signature control is shown.
			if ((!successful || showSignatureFromMobile == 0) && _originalEndListener != null)
			{
				_originalEndListener.endClicked(successful);
			}
			// The document is unregistered whatever the outcome, so it can be opened in a wizard
			// again.
			BasicDocumentInWizardManager.getInstance().remove(_document);
		}
	};
	/**
	 * Wykonuje zapis.
	 */
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		/**
		 * Wykonuje zapis.
		 * 
		 * @throws Exception
		 *             Wyjątek.
		 */
		@Override
		public void saveClicked()
				throws Exception
		{
			// Autosave is disabled, and the Save button stays enabled after saving, when the
			// document shows a signature control or can be printed.
			int disableAutosave = _document.getUIShowSignatureControl() == 1 || _document.getUICanPrint() == 1 ? 1 : 0;

			_component.getComponentObjectMediator().setObjectProperty(Attribute.DisableAutosave.getValue(), String.valueOf(disableAutosave));
			_control.setSaveButtonEnabledAfterSave(disableAutosave == 1);

			if (_originalSaveListener != null)
			{
				_originalSaveListener.saveClicked();
			}

			// The original save handler runs first, and only then is the document unregistered
			// from the in-wizard manager.
			BasicDocumentInWizardManager.getInstance().remove(_document);
		}
	};
}
