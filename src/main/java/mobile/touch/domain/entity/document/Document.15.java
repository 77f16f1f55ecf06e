package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Binding;
import zallatia.common.validation.ValidationType;
import zallatia.data.DataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.component.basicdocument.ValidatorValidationPlace;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.service.BudgetTypeService;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import mobile.touch.service.SignatureService;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Abstract base for documents, combining budget, signature, address, print and derived-document
 * support. Integer-keyed maps are kept as HashMap, so the sparse array lint warning is suppressed.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport,
		IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
	//region Fields

	private static final String SettlementFilterText;

	protected Integer _documentDefinitionId;
	protected Integer _selectedBudgetUseDefinitionId;
	private Integer _clientPartySummaryId;
	private Integer _salesTaxPolicyId;

	private List<ProductScope> _productScopeList;
	private ProductUnitRepository _productUnitRepository;
	private Integer _selectedBudgetValueEditionVisibilityParamValue;
	private Map<Integer, Pair<Boolean, BigDecimal>> _productWithDefaultValueCollection;
	private BudgetTypeService _budgetTypeService = new BudgetTypeService();
	private List<SignatureCollection> _signatureCollections;
	private SignatureService _signatureService;

	protected Integer _selectedBudgetId;

	private Map<Integer, BigDecimal> _selectedBudgetStateInPseudoValues;
	private Map<Integer, BigDecimal> _attributeEntryWithBudget;
	private String _selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping;
	private BudgetDimensionElementType _selectedBudgetStateDimensionElementType;
	private boolean _needReloadAllBudgetTypes;
	private Integer _selectedLineId;
	private List<Object> _selectedOutsideProducts = new ArrayList<Object>();
	private BigDecimal _settledNetValue;
	private BigDecimal _settledGrossValue;
	private Integer _settlementLimitationTypeId;
	private ValidatorDefinition _settlementValidatorDefinition;
	private boolean _showSettleAll;

	/**
	 * Keys pair two integer ids. The map is created once and exposed by reference, so callers
	 * mutate it directly.
	 */
	private Map<android.util.Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<android.util.Pair<Integer, Integer>, Boolean>();
	private List<ProductScope> _scopesToDelete = new ArrayList<ProductScope>();
	private DerivedDocumentCollection _derivedDocumentCollection;

	//endregion

	//region Properties

	public ProductUnitRepository getProductUnitRepository()
	{
		// The repository is created lazily on first access and reused afterwards.
		if (_productUnitRepository == null)
		{
			_productUnitRepository = new ProductUnitRepository();
		}

		return _productUnitRepository;
	}

	public Map<Integer, Pair<Boolean, BigDecimal>> getProductWithDefaultValueCollection()
	{
		return _productWithDefaultValueCollection;
	}

	public ProductScope getProductscope(Integer productScopeTypeId)
	{
		boolean isFound = false;
		ProductScope productScope = null;

		if (_productScopeList != null)
		{
			// The first scope whose type id matches wins. Later matches are skipped by isFound,
			// though the loop still visits every element. Each scope must have a non-null type id,
			// and the result is null when the list is null or nothing matches.
			for (ProductScope searchProductScope : _productScopeList)
			{
				if (!isFound)
				{
					Integer tmpProductScopeTypeId = searchProductScope.getProductScopeTypeId();

					if (tmpProductScopeTypeId.equals(productScopeTypeId))
					{
						productScope = searchProductScope;
						isFound = true;
					}
				}
			}
		}
		return productScope;
	}

	public BigDecimal getPseudoQuantity()
	{
		return getAllLinesPseudoquantity();
	}

	public String getQrCodePattern()
	{
		return _qrCodePattern;
	}

	public void setQrCodePattern(String qrCodePattern)
	{
		_qrCodePattern = qrCodePattern;
	}

	private String _qrCodePattern;

	public Integer getRelatedAvailabilityDocumentId()
	{
		return _relatedAvailabilityDocumentId;
	}

	public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId) throws Exception
	{
		_relatedAvailabilityDocumentId = relatedAvailabilityDocumentId;
		onPropertyChange("RelatedAvailabilityDocumentId", _relatedAvailabilityDocumentId);
		modified();
	}
	private Integer _relatedAvailabilityDocumentId;

	public DocumentDefinition getRelatedBasicDocumentDefinition() throws Exception
	{
		// The definition is loaded lazily on first access and only when an id is set. Without an
		// id, null is returned.
		if (_relatedBasicDocumentDefinition == null && _relatedBasicDocumentDefinitionId != null)
		{
			_relatedBasicDocumentDefinition = DocumentDefinition.find(_relatedBasicDocumentDefinitionId);
		}

		return _relatedBasicDocumentDefinition;
	}

	public Integer getRelatedBasicDocumentDefinitionId()
	{
		return _relatedBasicDocumentDefinitionId;
	}

	public void setRelatedBasicDocumentDefinitionId(Integer relatedBasicDocumentDefinitionId)
	{
		// Only the id is stored. A definition already loaded by the getter is kept until the field
		// is reset elsewhere.
		_relatedBasicDocumentDefinitionId = relatedBasicDocumentDefinitionId;
	}

	private DocumentDefinition _relatedBasicDocumentDefinition;
	private Integer _relatedBasicDocumentDefinitionId;

	public Integer getRelatedBasicDocumentId()
	{
		return _relatedBasicDocumentId;
	}

	public void setRelatedBasicDocumentId(Integer relatedBasicDocumentId)
	{
		_relatedBasicDocumentId = relatedBasicDocumentId;
	}

	private Integer _relatedBasicDocumentId;

	public InventoryDocumentActionType getRelatedInventoryDocumentActionType()
	{
		return _relatedInventoryDocumentActionType;
	}

	public void setRelatedInventoryDocumentActionType(InventoryDocumentActionType relatedInventoryDocumentActionType)
	{
		_relatedInventoryDocumentActionType = relatedInventoryDocumentActionType;
	}

	private InventoryDocumentActionType _relatedInventoryDocumentActionType;

	public Integer getRelatedInventoryDocumentCommunicationTaskId()
	{
		return _relatedInventoryDocumentCommunicationTaskId;
	}

	public void setRelatedInventoryDocumentCommunicationTaskId(Integer relatedInventoryDocumentCommunicationTaskId)
	{
		_relatedInventoryDocumentCommunicationTaskId = relatedInventoryDocumentCommunicationTaskId;
	}

	private Integer _relatedInventoryDocumentCommunicationTaskId;

	public Integer getRelatedInventoryDocumentId()
	{
		return _relatedInventoryDocumentId;
	}

	public void setRelatedInventoryDocumentId(Integer relatedInventoryDocumentId) throws Exception
	{
		_relatedInventoryDocumentId = relatedInventoryDocumentId;
		modified();
	}

	private Integer _relatedInventoryDocumentId;

	public Integer getRelatedInventoryEntityElementId()
	{
		return _relatedInventoryEntityElementId;
	}

	public void setRelatedInventoryEntityElementId(Integer relatedInventoryEntityElementId) throws Exception
	{
		// This setter raises a property change but does not mark the document modified.
		// setRelatedInventoryDocumentId does the reverse.
		_relatedInventoryEntityElementId = relatedInventoryEntityElementId;
		onPropertyChange("RelatedInventoryEntityElementId", _relatedInventoryEntityElementId);
	}

	private Integer _relatedInventoryEntityElementId;

	public Integer getRelatedInventoryEntityId()
	{
		return _relatedInventoryEntityId;
	}

	public void setRelatedInventoryEntityId(Integer relatedInventoryEntityId)
	{
		_relatedInventoryEntityId = relatedInventoryEntityId;
	}

	private Integer _relatedInventoryEntityId;

	public InventoryType getRelatedInventoryType()
	{
		return _relatedInventoryType;
	}

	public void setRelatedInventoryType(InventoryType relatedInventoryType)
	{
		_relatedInventoryType = relatedInventoryType;
	}

	private InventoryType _relatedInventoryType;

	public InventoryDocumentActionType getRelatedValueInventoryDocumentActionType()
	{
		return _relatedValueInventoryDocumentActionType;
	}

	public void setRelatedValueInventoryDocumentActionType(InventoryDocumentActionType relatedValueInventoryDocumentActionType)
	{
		_relatedValueInventoryDocumentActionType = relatedValueInventoryDocumentActionType;
	}

	private InventoryDocumentActionType _relatedValueInventoryDocumentActionType;

	public Integer getRelatedValueInventoryDocumentCommunicationTaskId()
	{
		return _relatedValueInventoryDocumentCommunicationTaskId;
	}

	public void setRelatedValueInventoryDocumentCommunicationTaskId(Integer relatedValueInventoryDocumentCommunicationTaskId)
	{
		_relatedValueInventoryDocumentCommunicationTaskId = relatedValueInventoryDocumentCommunicationTaskId;
	}

	private Integer _relatedValueInventoryDocumentCommunicationTaskId;

	public Integer getRelatedValueInventoryDocumentId()
	{
		return _relatedValueInventoryDocumentId;
	}

	public void setRelatedValueInventoryDocumentId(Integer relatedValueInventoryDocumentId) throws Exception
	{
		_relatedValueInventoryDocumentId = relatedValueInventoryDocumentId;
		modified();
	}

	private Integer _relatedValueInventoryDocumentId;

	public Integer getRelatedValueInventoryEntityElementId()
	{
		return _relatedValueInventoryEntityElementId;
	}

	public void setRelatedValueInventoryEntityElementId(Integer relatedValueInventoryEntityElementId) throws Exception
	{
		_relatedValueInventoryEntityElementId = relatedValueInventoryEntityElementId;
		onPropertyChange("RelatedValueInventoryEntityElementId", _relatedValueInventoryEntityElementId);
	}

	private Integer _relatedValueInventoryEntityElementId;

	public Integer getRelatedValueInventoryEntityId()
	{
		return _relatedValueInventoryEntityId;
	}

	public void setRelatedValueInventoryEntityId(Integer relatedValueInventoryEntityId)
	{
		_relatedValueInventoryEntityId = relatedValueInventoryEntityId;
	}

	private Integer _relatedValueInventoryEntityId;

	public InventoryType getRelatedValueInventoryType()
	{
		return _relatedValueInventoryType;
	}

	public void setRelatedValueInventoryType(InventoryType relatedValueInventoryType)
	{
		_relatedValueInventoryType = relatedValueInventoryType;
	}

	private InventoryType _relatedValueInventoryType;

	/**
	 * Pobiera dokument powiązany dokumentem bazowym
	 */
	public Document getReleatedDocument()
	{
		// Returns null at this level.
		return null;
	}

	public String getRemarks()
	{
		return _remarks;
	}

	public void setRemarks(String remarks) throws Exception
	{
		_remarks = remarks;
		onPropertyChange("Remarks", _remarks);
		modified();
	}

	private String _remarks;

	public Integer getReturnFocusAftertextFilterClear() throws Exception
	{
		AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

		// Parametr 296: powrót fokusu po wyczyszczeniu filtra tekstowego
		IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
				296, _documentDefinitionId, null);

		if (appParameterValue != null && appParameterValue.hasValue())
		{
			return appParameterValue.getValueAsInt();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pobiera instancje rabatu, na podstawie którego naliczony został rabat
	 */
	public SalesPromotion getSalesPromotion() throws Exception
	{
		// Returns null at this level.
		return null;
	}

	/**
	 * Pobiera instancje definicji rabatu, na podstawie którego naliczony został rabat
	 */
	public SalesPromotionDefinition getSalesPromotionDefinition() throws Exception
	{
		return null;
	}

	/**
	 * Pobiera nazwę elementu rejestru powiązanego z danym rabatem, na który naliczony jest rabat
	 * @param salesPromotionBudgetDimensionElementType Typ rejestru
	 * @param salesPromotionEntityElementId Id elementu rejestru
	 * @return Nazwa elementu rejestru
	 */
	@Override
	public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId) throws Exception
	{
		return null;
	}

	public SalesPromotionRepository getSalesPromotionRepository() throws Exception
	{
		if (_salesPromotionRepository == null)
		{
			// The repository is created lazily with a null argument and reused for the life of
			// this document.
			_salesPromotionRepository = new SalesPromotionRepository(null);
		}

		return _salesPromotionRepository;
	}

	private SalesPromotionRepository _salesPromotionRepository;

	public Integer getSalesTaxPolicyId()
	{
		return _salesTaxPolicyId;
	}

	public void setSalesTaxPolicyId(Integer salesTaxPolicyId) throws Exception
	{
		_salesTaxPolicyId = salesTaxPolicyId;
		onPropertyChange("SalesTaxPolicyId", _salesTaxPolicyId);
		modified();
	}

	public Map<android.util.Pair<Integer, Integer>, Boolean> getScopeTypeForPromotionTypeList()
	{
		return _scopeTypeForPromotionTypeList;
	}

	public List<ProductScope> getScopesByRoleType(Integer roleTypeId)
	{
		List<ProductScope> productScopesByRoleType = new ArrayList<ProductScope>();

		// A new list is always returned, empty when there are no scopes or no match. Each scope
		// must have a type with a non-null role type id.
		if (_productScopeList != null && !_productScopeList.isEmpty())
		{
			for (ProductScope productScope : _productScopeList)
			{
				ProductScopeType productScopeType = productScope.getProductScopeType();
				Integer productScopeTypeRoleId = productScopeType.getDocumentRoleTypeId();

				if (productScopeTypeRoleId.equals(roleTypeId))
				{
					productScopesByRoleType.add(productScope);
				}
			}
		}
		else
		{
			return productScopesByRoleType;
		}

		return productScopesByRoleType;
	}

	public List<ProductScope> getScopesToDelete()
	{
		return _scopesToDelete;
	}

	public void setScopesToDelete(List<ProductScope> scopesToDelete)
	{
		// Scopes are appended, never replaced, so repeated calls accumulate entries and duplicates
		// are kept. A null argument is ignored.
		if (scopesToDelete != null)
		{
			_scopesToDelete.addAll(scopesToDelete);
		}
	}

	public Integer getSelectedBudgetId()
	{
		return _selectedBudgetId;
	}

	public void setSelectedBudgetId(Integer selectedBudgetId) throws Exception
	{
		_selectedBudgetId = selectedBudgetId;
		onPropertyChange("SelectedBudgetId", _selectedBudgetId);
		modified();
	}

	/*
	Zwraca, ustawiona wartosc stanu z budzetu (informacja zarzadcza)
	 */
	public BigDecimal getSelectedBudgetStateInPseudoValuesForProduct(Integer productId, DataRow productsDataRow) throws Exception
	{
		// The state is recalculated on every call, once per product row. Callers iterating many
		// rows pay this cost for each row.
		calculateSelectedBudgetStateInPseudoValues();
		BigDecimal selectedBudgetStateInPseudoValuesForProduct = null;

		// For ProductTypeCategory budgets the state is keyed by an attribute id read from the row
		// column named by the mapping, not by productId. A missing mapping, column value or map
		// entry yields null.
		if (_selectedBudgetStateDimensionElementType != null && _selectedBudgetStateDimensionElementType.equals(BudgetDimensionElementType.ProductTypeCategory))
		{
			if (_selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping != null)
			{
				Integer attributeId = productsDataRow.getValueAsInt(_selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping);

				if (_attributeEntryWithBudget != null && attributeId != null)
				{
					selectedBudgetStateInPseudoValuesForProduct = _attributeEntryWithBudget.get(attributeId);
				}
			}
		}
		else
		{
			if (_selectedBudgetStateInPseudoValues != null)
			{
				selectedBudgetStateInPseudoValuesForProduct = _selectedBudgetStateInPseudoValues.get(productId);
			}
		}

		return selectedBudgetStateInPseudoValuesForProduct;
	}

	public Integer getSelectedBudgetUseDefinitionId()
	{
		return _selectedBudgetUseDefinitionId;
	}

	public void setSelectedBudgetUseDefinitionId(Integer budgetUseDefinitionId) throws Exception
	{
		// The change must be computed before the field is overwritten. Setting the same id again
		// skips loadOriginalBudget but still clears the cached state and reloads the selected
		// budget.
		boolean isBudgetTypeChanged = !Binding.objectsEqual(_selectedBudgetUseDefinitionId, budgetUseDefinitionId);

		_selectedBudgetUseDefinitionId = budgetUseDefinitionId;

		if (isBudgetTypeChanged)
		{
			loadOriginalBudget();
		}

		// The cached per-product state is dropped before the reload, so the next state lookup
		// works from the newly selected budget use definition.
		_selectedBudgetStateInPseudoValues = null;

		reloadSelectedBudget(_selectedBudgetUseDefinitionId);
		onPropertyChange("SelectedBudgetUseDefinitionId", _selectedBudgetUseDefinitionId);
		modified();
	}

	public String getSelectedBudgetUseDefinitionName() throws Exception
	{
		// The flag is true only for the duration of this lookup. This document is passed to the
		// service, which can observe it while the call runs.
		_needReloadAllBudgetTypes = true;
		String selectedBudgetTypeName = _budgetTypeService.getBudgetTypeName(_selectedBudgetUseDefinitionId, this);
		_needReloadAllBudgetTypes = false;

		return selectedBudgetTypeName;
	}

	public Integer getSelectedBudgetValueEditionVisibilityParamValue() throws Exception
	{
		// The parameter is cached only when it has a value. An unset parameter is queried again on
		// every call.
		if (_selectedBudgetValueEditionVisibilityParamValue == null)
		{
			// Parametr 183: widoczność edycji wartości budżetu
			IAppParameterValue appParameter = AppParameterValueManager.getInstance().getAppParameterValue(
					183, _documentDefinitionId, this);

			if (appParameter != null && appParameter.hasValue())
			{
				_selectedBudgetValueEditionVisibilityParamValue = appParameter.getValueAsInt();
			}
		}

		return _selectedBudgetValueEditionVisibilityParamValue;
	}

	public Integer getSelectedLineId()
	{
		return _selectedLineId;
	}

	public void setSelectedLineId(Integer selectedLineId) throws Exception
	{
		_selectedLineId = selectedLineId;
		onPropertyChange("SelectedLineId", _selectedLineId);
		modified();
	}

	/**
	 * Pobiera identyfikator pozycji katalogu produktów dla zaznaczonej pozycji dokumentu
	 */
	public Integer getSelectedLineProductCatalogEntryId() throws Exception
	{
		Integer selectedLineProductId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductId = selectedDocumentLine.getProductCatalogEntryId();
		}

		return selectedLineProductId;
	}

	public Integer getSelectedLineProductId() throws Exception
	{
		Integer selectedLineProductId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductId = selectedDocumentLine.getProductId();
		}

		return selectedLineProductId;
	}

	public String getSelectedLineProductName() throws Exception
	{
		String selectedLineProductName = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductName = selectedDocumentLine.getProductName();
		}

		return selectedLineProductName;
	}

	public Integer getSelectedLineUnitId() throws Exception
	{
		Integer unitId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			unitId = selectedDocumentLine.getUnitId();
		}

		return unitId;
	}

	public List<Object> getSelectedOutsideProducts()
	{
		return _selectedOutsideProducts;
	}

	public void setSelectedOutsideProducts(ArrayList<Object> selectedOutsideProducts) throws Exception
	{
		// The same list instance is refilled in place, so references obtained from the getter stay
		// current. A null argument throws on addAll after the list has already been cleared.
		_selectedOutsideProducts.clear();
		_selectedOutsideProducts.addAll(selectedOutsideProducts);

		onPropertyChange("SelectedOutsideProducts", selectedOutsideProducts);
		modified();
	}

	public BigDecimal getSettledGrossValue()
	{
		return _settledGrossValue;
	}

	public void setSettledGrossValue(BigDecimal settledGrossValue)
	{
		_settledGrossValue = settledGrossValue;
	}

	public BigDecimal getSettledNetValue()
	{
		return _settledNetValue;
	}

	public void setSettledNetValue(BigDecimal settledNetValue)
	{
		this._settledNetValue = settledNetValue;
	}

	public Integer getSettlementLimitationTypeId()
	{
		return _settlementLimitationTypeId;
	}

	public void setSettlementLimitationTypeId(Integer limitationTypeId)
	{
		_settlementLimitationTypeId = limitationTypeId;
	}

	public ValidatorDefinition getSettlementValidatorDefinition() throws Exception
	{
		// The result is cached only once a definition has been built. With no settlement, no link
		// definition or no verification mode it stays null, and the lookup runs again on the next
		// call.
		if (_settlementValidatorDefinition == null)
		{
			ConsumerPromotionSettlement consumerPromotionSettlement = getConsumerPromotionSettlement();
			ConsumerPromotionDocumentLinkDefinition linkDefinition = consumerPromotionSettlement != null
					? consumerPromotionSettlement.getLinkDefinition()
					: null;

			if (linkDefinition != null && consumerPromotionSettlement != null)
			{
				ConsumerPromotionDocumentVerificationMode verificationMode = linkDefinition.getConsumerPromotionDocumentVerificationMode();

				if (verificationMode != null)
				{
					// Each verification mode maps to a validation severity. The placeholder text
					// is replaced when validation runs.
					switch (verificationMode)
					{
						case NoVerification:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Ok, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						case InformationAfterPromotionisExceeded:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Warning, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						case BlockaAfterPromotionisExceeded:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						// Any verification mode not listed behaves like NoVerification and yields
						// an Ok validator, so adding a mode without a case here makes it pass
						// silently.
						default:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Ok, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
					}
				}
			}

			// These flags are applied only on first build, right after creation. A cached
			// definition is returned as left by later callers.
			if (linkDefinition != null && _settlementValidatorDefinition != null)
			{
				_settlementValidatorDefinition.setFilterList(false);
				_settlementValidatorDefinition.setCheckValidationPlace(true);

				Integer validationTiming = linkDefinition.getDocumentVerificationMomentId();

				// The moment id is unboxed by this switch, so a link definition must supply a
				// non-null value. Moments 0 and 2 validate on the header step, and every other
				// value validates on the lines step.
				switch (validationTiming)
				{
					// Momenty weryfikacji sprawdzane na kroku nagłówka dokumentu
					case 0:
					case 2:
						_settlementValidatorDefinition.setValidationPlace(ValidatorValidationPlace.DocumentHeaderStep);
						break;
					default:
						_settlementValidatorDefinition.setValidationPlace(ValidatorValidationPlace.LinesStep);
						break;
				}

			}
		}

		return _settlementValidatorDefinition;
	}

	public int getShowDerivedDocumentsPreview()
	{
		// An int flag rather than a boolean is returned: 1 when derived documents exist to
		// preview, otherwise 0. A missing collection counts as 0.
		return _derivedDocumentCollection != null && _derivedDocumentCollection.hasDocumentsToPreview()
				? 1
				: 0;
	}

	public boolean getShowSettleAll()
	{
		return _showSettleAll;
	}

	public void setShowSettleAll(boolean showSettleAll)
	{
		_showSettleAll = showSettleAll;
	}

	@Override
	public Integer getSignatureClientPartyRoleId()
	{
		// The client party summary id is what is exposed as the signature client party role id.
		return _clientPartySummaryId;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		if (_signatureService == null)
		{
			_signatureService = new SignatureService(this);
		}

		// The collections are built once by the service and then reused. Later signature changes
		// are visible only through the returned list itself.
		if (_signatureCollections == null)
		{
			_signatureCollections = _signatureService.getSignaturesCollections();
		}

		return _signatureCollections;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections(boolean includeRelatedObject)
	{
		// The includeRelatedObject flag does not change the result. Both overloads return the same
		// cached collections.
		return this.getSignatureCollections();
	}

	@Override
	public Integer getSignatureEntityElementId()
	{
		// The document definition id, not a document id, is exposed as the signature entity
		// element id.
		return _documentDefinitionId;
	}

	//endregion Properties
}
