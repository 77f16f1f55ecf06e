package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import zallatia.common.print.IPrintSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.service.printing.PrintManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Lint's sparse-array suggestion is suppressed because HashMap is used with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document
		extends BudgetAttributeSupport
		implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport,
		IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport {

	protected DocumentDefinition _documentDefinition;

	private InventoryType _inventoryType;

	private Integer _inventoryEntityId;

	private Integer _inventoryEntityElementId;

	private Integer _statusId;

	private Integer _lastStatusId;

	protected Integer _documentDefinitionId;

	protected List<Budget> _budgets;

	protected Integer _selectedBudgetUseDefinitionId;

	private Integer _valueInventoryEntityElementId;

	private Integer _valueInventoryEntityId;

	private InventoryType _valueInventoryType;

	private boolean _isNew;

	private Boolean _isSupplierInventoryState;

	private Document _sourceDocumentForSupplierDocument;

	private boolean _isTemporary;

	private boolean _isPersisted;

	private UserActivityTimeLog _userDocumentTimeLog;

	private boolean _isOpenInBasicDocument;

	/**
	 * Maps budget type to dimension line id to product ids. Read by isProductDimensionMatched for
	 * the ProductCategory case.
	 */
	protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<>();

	/**
	 * Wskazuje czy zaznaczono zapisywanie pozycji dokumentu z pozycjami 0 w ramach parametru.
	 */
	private Boolean _documentItemsSaveWithAmount0Mode;

	private Boolean _suggestingPromotionFulfilled;

	/**
	 * Oznacza, że produkty spoza zakresu nie są obowiązkowe (parametr aplikacji ID 81).
	 */
	private Boolean _productsOutsideScopeAlwaysNotMandatory;

	/**
	 * Oznacza, ze produkty spoza zakresu sa obowiązkowe o ile zostały ręcznie dodane (parametr aplikacji ID 81).
	 */
	private Boolean _productsOutsideScopeMandatoryIfAdded;

	private List<ProductScope> _productScopeList;

	public boolean isListingFilterAvailable() throws Exception {

		// Jeżeli nie ma zakresów produktowych to nie może być filtrowanie.
		if (_productScopeList != null) {
			boolean hasAnyFilteringScopes = false;
			boolean hasAnyOnlyProductsFromTheScope = false;

			for (ProductScope productScope : _productScopeList) {
				ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();

				if (productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)) {
					hasAnyOnlyProductsFromTheScope = true;
				}

				if (productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)) {
					hasAnyFilteringScopes = true;
				}

				// The loop stops at the first filtering scope unless an "only products from the
				// scope" scope came before it. Either way, the result depends only on whether any
				// filtering scope exists.
				if (hasAnyFilteringScopes && !hasAnyOnlyProductsFromTheScope) {
					break;
				}
			}

			// When app parameter 78 has a value, filtering stays available only if that value is
			// -2987. When the parameter is missing or empty, any filtering scope is enough.
			if (hasAnyFilteringScopes) {
				IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
						78, getDocumentDefinitionId(), getClientPartyRoleId());

				if (appParameterValue != null && appParameterValue.hasValue()) {
					hasAnyFilteringScopes = appParameterValue.getValueAsInt() == -2987;
				}
			}

			return hasAnyFilteringScopes;
		}

		return false;
	}

	/**
	 * Czy dokument ma rejestrowanie stanów blokujące(sprawdzenie czy w definicji jest ustawiony odpowiedni parametr).
	 *
	 * @return True - jeśli tak.
	 */
	public boolean isLockingStateVerification() {
		boolean isLockingStateVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode stateVerificationMode = getDocumentDefinition()
					.getInventoryStateVerificationMode();

			if (stateVerificationMode != null) {
				// A missing definition or mode means no locking.
				isLockingStateVerification = stateVerificationMode.equals(InventoryStateVerificationMode.Lock);
			}
		}

		return isLockingStateVerification;
	}

	/**
	 * Czy dokument oparty o stany ma blokujący stan dla wartości.
	 *
	 * @return True - wtedy gdy dokument ma ustawioną blokującą weryfikację stanu dla wartości.
	 */
	public boolean isLockingValueInventoryStateVerification() {
		boolean isLockingValueInventoryStateVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode valueInventoryStateVerificationMode = getDocumentDefinition()
					.getValueInventoryStateVerificationMode();

			if (valueInventoryStateVerificationMode != null) {
				isLockingValueInventoryStateVerification = valueInventoryStateVerificationMode
						.equals(InventoryStateVerificationMode.Lock);
			}
		}

		return isLockingValueInventoryStateVerification;
	}

	/**
	 * Poziom stanu jest ustawiony na numer seryjny lub egzemplarz produktu oraz Tryb pracy ze stanem jest ustawiony na
	 * 'Zawężanie do stanu' lub 'Zawężanie do stanu z dodaniem spoza stanu'.
	 *
	 * @return True - wtedy gdy poziom stanu jest ustawiony na numer seryjny lub egzemplarz produktu oraz Tryb pracy ze
	 * stanem jest ustawiony na 'Zawężanie do stanu' lub 'Zawężanie do stanu z dodaniem spoza stanu'.
	 */
	public boolean isNarrowToStateForSerialNumberOrProductInstance() {
		DocumentDetailLevel inventoryDetailLevel = getInventoryDetailLevel();
		// Requires a document definition to be set.
		DocumentDefinition documentDefinition = getDocumentDefinition();
		InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

		return (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber
				|| inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
				&& (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState
				|| inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
	}

	public boolean isNew() {
		return _isNew;
	}

	public boolean isOpenInBasicDocument() {
		return _isOpenInBasicDocument;
	}

	public void setOpenInBasicDocument(boolean openInBasicDocument) throws Exception {
		_isOpenInBasicDocument = openInBasicDocument;

		// Opening in the basic document drops the user time log, if one exists. Setting the flag
		// back to false does not restore it.
		if (_isOpenInBasicDocument && _userDocumentTimeLog != null) {
			deleteUserDocumentTimeLog();
		}
	}

	public boolean isPersisted() {
		return _isPersisted;
	}

	public boolean isPositionsAvailable() throws Exception {
		return true;
	}

	public boolean isPositionsRequired() throws Exception {
		return true;
	}

	/**
	 * Czy dokument jest typu Ilość jednostki + kwota.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki + kwota.
	 */
	public boolean isPriceAndQuantityMeasure() {
		return _documentDefinition.isPriceAndQuantityMeasure();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPrintEnabled() throws Exception {
		boolean isPrintEnableParam = isPrintEnableParam();
		boolean hasPrintActionForUser;
		
		// Printing needs the print parameter, a print action for this user on the document
		// definition entity (action parameter 1), a done document and no document block.
		if (isPrintEnableParam) {
			int actionParameter = 1;
			int entityId = EntityType.DocumentDefinition.getValue();
			hasPrintActionForUser = PrintManager.getInstance().hasActionForEntity(this, actionParameter, entityId, _documentDefinitionId);
			
			if (isDone() && !isDocumentBlock() && hasPrintActionForUser) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isProductActiveOnDocument(Integer productId) {
		// Looked up at product detail level only. A deleted line counts as not active, and so does
		// a missing one.
		DocumentLine documentLine = getDocumentLine(productId, null, null, null, DocumentDetailLevel.Product);
		return documentLine != null && !documentLine.isDeleted();
	}

	/**
	 * Czy dokument ma atrybuty Produkt i partia.
	 */
	public boolean isProductAndBatch() {
		if (_documentDefinition != null) {
			DocumentDetailLevel detailLevel = _documentDefinition.getDocumentDetailLevel();
			if (detailLevel != null) {
				// The batch detail level alone is not enough. The definition must also allow
				// product multiplication.
				if (detailLevel.equals(DocumentDetailLevel.ProductAndBatch)
						&& _documentDefinition.allowProductMultiplication()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Czy dokument ma atrybuty Produkt i Numer seryjny.
	 */
	public boolean isProductAndSerialNumber() {
		if (_documentDefinition != null) {
			DocumentDetailLevel detailLevel = _documentDefinition.getDocumentDetailLevel();
			if (detailLevel != null) {
				// The serial number detail level also needs product multiplication to be allowed.
				if (detailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)
						&& _documentDefinition.allowProductMultiplication()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	public boolean isProductDimensionMatched(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer dimensionLineIdObject, Integer productId) {
		// The element type must not be null, because switching on a null enum throws
		// NullPointerException.
		switch (budgetDimensionElementType) {
			case AllProducts:
				return true;

			case ProductCategory:
				// A product matches a category only if the categorisation for this budget type
				// maps the dimension line id to a list that contains the product. A missing map or
				// list means no match.
				Map<Integer, List<Integer>> productCategorizationMap = _productCategorisationByBudgetType.get(budgetType);

				if (productCategorizationMap != null) {
					List<Integer> productIdCategoryList = productCategorizationMap.get(dimensionLineIdObject);

					if (productIdCategoryList != null && productIdCategoryList.contains(productId)) {
						return true;
					}
				}

				return false;

			// For these types the dimension line id is compared directly with the product id, so
			// productId must not be null here.
			case Product:
			case CompanyCategory:
			case CustomerListingCategory:
			case SupplierCategory:
				return productId.equals(dimensionLineIdObject);
		}

		return false;
	}

	/**
	 * Czy dokument ma atrybut Egzemplarz produktu.
	 */
	public boolean isProductInstance() {
		return getDocumentDefinition().getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance);
	}

	public boolean isProductOutsideScopeAlwaysNotMandatory() throws Exception {
		// Cached on first call and never refreshed, so a later change of _documentDefinitionId has
		// no effect. True only for parameter 81 value -2995.
		if (_productsOutsideScopeAlwaysNotMandatory == null) {
			IAppParameterValue obligatoryHandlingInFilteringScopeParameterValue = AppParameterValueManager
					.getInstance().getAppParameterValue(81,
							_documentDefinitionId, null);

			_productsOutsideScopeAlwaysNotMandatory = obligatoryHandlingInFilteringScopeParameterValue.hasValue()
					&& obligatoryHandlingInFilteringScopeParameterValue.getValueAsInt() ==
					-2995;
		}

		return _productsOutsideScopeAlwaysNotMandatory;
	}

	public boolean isProductsOutsideScopeMandatoryIfAdded() throws Exception {
		// Cached like the previous flag, from the same parameter 81. True only for value -2996, so
		// at most one of the two flags is true.
		if (_productsOutsideScopeMandatoryIfAdded == null) {
			IAppParameterValue obligatoryHandlingInFilteringScopeParameterValue = AppParameterValueManager
					.getInstance().getAppParameterValue(81,
							_documentDefinitionId, null);

			_productsOutsideScopeMandatoryIfAdded = obligatoryHandlingInFilteringScopeParameterValue.hasValue()
					&& obligatoryHandlingInFilteringScopeParameterValue.getValueAsInt() ==
					-2996;
		}

		return _productsOutsideScopeMandatoryIfAdded;
	}

	/**
	 * Czy dokument jest typu Ilość jednostki.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki.
	 */
	public boolean isQuantityMeasure() {
		return _documentDefinition.isQuantityMeasure();
	}

	/**
	 * Czy dokument jest typu Ilość jednostki + ilość rozliczeniowa.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki + ilość rozliczeniowa.
	 */
	public boolean isQuantityValueMeasure() {
		return _documentDefinition.isQuantityValueMeasure();
	}

	/**
	 * Sprawdza czy wartość parametru kontrolującego zapisywanie pozycji z wartością zero istnieje i jest odpalony.
	 */
	public boolean isSaveItemWithAmountZero() throws Exception {
		// Cached after the first call. A missing or empty parameter 80 is cached as false, and
		// only value -2993 turns the mode on.
		if (_documentItemsSaveWithAmount0Mode == null) {
			IAppParameterValue param =
					AppParameterValueManager.getInstance().getAppParameterValue(80,
							_documentDefinitionId, this);

			if (param != null && param.hasValue()) {
				_documentItemsSaveWithAmount0Mode = param.getValueAsInt() ==
						-2993;
			} else {
				_documentItemsSaveWithAmount0Mode = false;
			}
		}

		return _documentItemsSaveWithAmount0Mode;
	}

	/**
	 * Czy jest ustawiony nowy status.
	 */
	@Override
	public boolean isStatusChangedToStatus(@Nullable Integer statusId) throws Exception {
		boolean isStatusChanged = false;
		
		// With no target status, a change counts only if the status differs from the last one and
		// the document is realized. For example, last 5 and current 7 gives true only when
		// getIsRealized() is true.
		if (statusId == null) {
			isStatusChanged = (_lastStatusId == null || !_lastStatusId.equals(_statusId)) && getIsRealized();
		} else {
			// Sprawdzamy czy obecny status różni się od poprzedniego.
			boolean isStatusDifferentFromLast = _lastStatusId == null || !_lastStatusId.equals(_statusId);

			// Sprawdzamy czy aktualny status to status, który powinien być ustawiony.
			boolean isActualStatusEqualToStatus = _statusId != null && _statusId.equals(statusId);

			// A status change to a target needs both a differing status and the target as current
			// status. For example, last 5, current 7 and target 7 gives true, but target 5 gives
			// false. A null last status always counts as different.
			isStatusChanged = isStatusDifferentFromLast && isActualStatusEqualToStatus;
		}

		return isStatusChanged;
	}

	public boolean isStatusInCommunicationWorkflow() throws Exception {
		List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
		
		if (statusMarkers != null) {
			// A null marker list means the status has no communication workflow marker.
			return statusMarkers.contains(StatusMarkerDefinition.CommunicationWorkflow);
		}
		
		return false;
	}

	public boolean isSuggestingPromotionFulfilled() throws Exception {
		// Defaults to true when parameter 166 is missing or empty. Otherwise only the value 1
		// gives true. The result is cached for the life of the document.
		if (_suggestingPromotionFulfilled == null) {
			boolean isSuggestingPromotionFulfilled = true;

			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue parameterValue =
					appParameterValueManager.getAppParameterValue(166,
							_documentDefinitionId, this);

			if (parameterValue != null && parameterValue.hasValue()) {
				Integer value = parameterValue.getValueAsInt();
				isSuggestingPromotionFulfilled = value == 1;
			}

			_suggestingPromotionFulfilled = isSuggestingPromotionFulfilled;
		}

		return _suggestingPromotionFulfilled;
	}

	public boolean isSupplierDocument() {
		// A document is a supplier document exactly when it has a source document.
		return _sourceDocumentForSupplierDocument != null;
	}

	/**
	 * Czy operuje na dostawcy w magazynie.
	 *
	 * @return True - wtedy gdy operuje na dostawcy w magazynie.
	 */
	public boolean isSupplierInventoryState() {
		// Nothing is cached while the definition is null, so the check runs again on the next call
		// and returns false until then.
		if (_isSupplierInventoryState == null) {
			DocumentDefinition documentDefinition = getDocumentDefinition();

			if (documentDefinition != null) {
				Integer documentInventoryPartyRoleId = documentDefinition.getInventoryFromDocumentRoleTypeId();

				_isSupplierInventoryState = documentInventoryPartyRoleId != null
						&& documentInventoryPartyRoleId.intValue() == DocumentRoleType.Supplier.getValue();
			}
		}

		return _isSupplierInventoryState != null ? _isSupplierInventoryState : false;
	}

	/**
	 * Czy operuje na dostawcy w magazynie oraz jest ustawiona odpowiednia konfiguracja Trybu zawężania stanów i sposobu
	 * wertyfikacji.
	 *
	 * @return True - wtedy gdy operuje na dostawcy w magazynie oraz jest ustawiona odpowiednia konfiguracja Trybu
	 * zawężania stanów i sposobu wertyfikacji.
	 */
	public boolean isSupplierInventoryStateAndNarrowingOrStateVerification() {
		boolean isSupplierInventoryStateAndNarrowingOrStateVerification = false;

		if (isSupplierInventoryState()) {
			DocumentDefinition documentDefinition = getDocumentDefinition();
			InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

			// Only evaluated when the document works on the supplier inventory. Then any
			// narrowing-to-state mode or any quantity or value state verification is enough.
			if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState
					|| inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding
					|| hasInventoryStateVerification() || hasValueInventoryStateVerification()) {
				isSupplierInventoryStateAndNarrowingOrStateVerification = true;
			}
		}

		return isSupplierInventoryStateAndNarrowingOrStateVerification;
	}

	public boolean isTemporary() {
		return _isTemporary;
	}

	/**
	 * Ustawia, czy dokument jest tymczasowy.
	 */
	public void setTemporary(boolean isTemporary) {
		_isTemporary = isTemporary;
	}

	/**
	 * Czy dokument wymaga informacji o poprawności wartości produktów z definicji stanu.
	 *
	 */
	public boolean isValueInformationVerification() {
		boolean isValueInformationVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode stateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();

			if (stateVerificationMode != null) {
				// Only the Information mode counts. Lock and a null mode give false.
				isValueInformationVerification =
						stateVerificationMode.equals(InventoryStateVerificationMode.Information);
			}
		}

		return isValueInformationVerification;
	}

	/**
	 * Czy dokument jest typu Wartość.
	 *
	 * @return Wartość true gdy dokument jest typu Wartość.
	 */
	public boolean isValueMeasure() {
		return _documentDefinition.isValueMeasure();
	}

	/**
	 * Czy operuje na jakimkolwiek stanie.
	 *
	 * @return True - wtedy gdy operuje na jakimkolwiek stanie.
	 */
	public boolean isWorkingOnAnyInventory() {
		return isWorkingOnInventory() || isWorkingOnValueInventory();
	}

	/**
	 * Czy operuje już na stanie skonkretyzowanym do magazynu.
	 *
	 * @return True jeżeli operuje na stanie skonkretyzowanym do magazynu.
	 */
	public boolean isWorkingOnInventory() {
		// All three inventory identifiers must be set. Any one of them being null means the
		// document does not work on inventory yet.
		return _inventoryType != null && _inventoryEntityId != null && _inventoryEntityElementId != null;
	}

	/**
	 * Czy operuje już na stanie jako źródło wartości do dokumentu skonkretyzowanym do magazynu.
	 *
	 * @return True jeżeli operuje na stanie skonkretyzowanym do magazynu jako warość dokumentu.
	 */
	public boolean isWorkingOnValueInventory() {
		// Same rule as for quantity inventory, applied to the value inventory fields.
		return _valueInventoryType != null && _valueInventoryEntityId != null
				&& _valueInventoryEntityElementId != null;
	}

	public void loadAllBudgetData() throws Exception {
		if (usesBudgets()) {
			List<Budget> budgetsList = getBudgetsForDocument();
			boolean didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

			// Budget types are loaded before budgets, because loadBudgetData reads them. Each
			// group is loaded only when the current list is null or empty, so repeated calls do
			// not reload.
			if (!didLoadedBudgets) {
				loadBudgetTypeData();
				loadBudgetData();
			}

			budgetsList = getBudgetsForProduct();
			didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

			if (!didLoadedBudgets) {
				loadOtherBudgetData();
			}
		}
	}

	@Override public void loadBudgetData() throws Exception {
		loadBudgetData(true);
	}

	/**
	 * Ładuje budżety dla dokumentu.
	 */
	public void loadBudgetData(boolean exceptSourceFactLog, boolean loadOnlyDocumentAndPositionBudget) throws Exception {
		BudgetRepository budgetRepository = getBudgetRepository();
		_budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, loadOnlyDocumentAndPositionBudget);
		setUIShowBudgetMenu();
	}

	/**
	 * Ładuje budżety dla dokumentu.
	 */
	@Override
	public void loadBudgetData(boolean exceptSourceFactLog) throws Exception {
		BudgetRepository budgetRepository = getBudgetRepository();
		// The second flag comes from userMustSelectBudget(), not from the caller as in the
		// two-argument overload.
		_budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, userMustSelectBudget());
		setUIShowBudgetMenu();
	}

	@Override public void loadBudgetTypeData() throws Exception {
		// Find appropriate budget definitions.
		BudgetTypeRepository budgetTypeRepository = getBudgetTypeRepository();
		_budgetTypes = budgetTypeRepository.findDefinitionsForFact(this, _selectedBudgetUseDefinitionId);

		// Reload selected budget if exist first.
		if (_selectedBudgetUseDefinitionId != null) {
			reloadSelectedBudget(_selectedBudgetUseDefinitionId);
		} else {
			loadBudgetTypeDataRelation();
		}
	}

	public boolean loadInventory() throws Exception {
		boolean result = true;
		Integer inventoryTypeId = _documentDefinition.getInventoryTypeId();

		if (inventoryTypeId != null) {
			InventoryType inventoryType = InventoryType.find(inventoryTypeId);

			// Only inventory types that need no instance are loaded here. Returns true when there
			// is no inventory type or nothing to load.
			if (!inventoryType.isInventoryInstanceRequired()) {
				result = loadInventoryTypeData(inventoryType);
			}
		}

		return result;
	}

	public void loadLines() throws Exception {
		DocumentRepository documentRepository = getRepositoryForCurrentDocument();

		documentRepository.loadDocumentLine(this);
	}

}
