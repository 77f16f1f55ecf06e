package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import mobile.touch.service.SignatureService;
import mobile.touch.service.printing.PrintManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
																		 IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
	protected final static String DocumentText;
	protected final static String RequiredErrorMessage;
	private final static String AvailabilityCheckText;
	private final static String SignaturesText;

	private final static String DocumentExecutionLevelRequiredErrorMessage;
	private final static String InventoryInstanceRequiredErrorMessage;
	private final static String InventoryInstanceError;
	private final static String PlannedDispatchDateErrorMessage;
	private final static String PlannedDispatchDateMinError;
	private final static String PlannedDispatchDateMaxError;
	private final static String ClientPartySummaryErrorMessage;
	private final static String PlannedDispatchDateRangeValueErrorMessage;

	private Integer _concernsEntityElementId;
	protected DocumentDefinition _documentDefinition;
	/**
	 * Null is treated the same as false.
	 */
	private Boolean _forceEditableDocument;
	private boolean _hasDefaultValues;
	private Boolean _hasInventoryLogs;
	private boolean _hasProductScopeDetermineError;
	private Boolean _hasSupplierScope;
	private Integer _inventoryEntityElementId;
	private List<ProductScope> _productScopeWithCategoryList;
	private Integer _relatedInventoryEntityElementId;
	private Integer _relatedValueInventoryEntityElementId;
	private boolean _showSettleAll;
	private List<SignatureCollection> _signatureCollections;
	private SignatureService _signatureService;
	private Integer _splitFromDocumentId;
	private boolean _uiMovedToHeader;
	protected Map<Integer, Map<Integer, ProductUnit>> _unitCache;
	private Integer _valueInventoryEntityElementId;
	private Integer _valueInventoryEntityId;
	private Integer _valueInventoryLogState;
	private BigDecimal _valueInventoryState;
	private InventoryType _valueInventoryType;
	private Integer _varianceStatusId;
	/**
	 * When false, properties are validated even without an available connection.
	 */
	private boolean _checkBinding = true;
	private Integer _documentId;
	protected Integer _documentDefinitionId;
	private Integer _statusId;
	private Integer _productCatalogId;

	//******************************************************************************************************************
    // UI
    //******************************************************************************************************************
	public Integer getUIShowPreHeader() throws Exception
	{
		return shouldShowPreHeader() ? 1 : 0;
	}

	/**
	 * Both captions use the same dictionary key and differ only in the fallback text.
	 */
	public String getUISupplierChoiceMenuButtonText()
	{
		String result;
		if(isSupplierSelected())
		{
			result = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Zmiana dostawcy", ContextType.UserMessage);
		}
		else
		{
			result = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Wybór dostawcy", ContextType.UserMessage);
		}

		return result;
	}

	public int getUISupplierCardButtonVisibility()
	{
		return isSupplierSelected() ? 1 : 0;
	}

	/**
	 * Print is offered only when printing is enabled, the document is done and blocked, and the
	 * print manager has an action for this definition. The print manager is not consulted when
	 * printing is disabled.
	 */
	public Integer getUIShowPrintAction() throws Exception
	{
		boolean result = false;

		boolean isPrintEnableParam = this.isPrintEnableParam();
		if (isPrintEnableParam)
		{
			int entityId = EntityType.DocumentDefinition.getValue();
			boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 1,
					entityId, _documentDefinitionId);
			result = isDone() && isDocumentBlock() && hasPrint;
		}
		return !result ? 0 : 1;
	}

	public int getUIUseConcernsEntityIdToFilter()
	{
		return 0;
	}

	/**
	 * Hidden whenever a sales promotion is set, and when the scope action is missing or NoAction.
	 */
	public boolean getUIShowProductScopeSummary() throws Exception
	{
		return this.getProductScopeSummaryHasBusinessCommand() && (this.getProductScopeAction() != null)
				&& (this.getProductScopeActionId() != ProductScopeAction.NoAction.getValue())
				&& (this.getSalesPromotion() == null);
	}

	public Integer getUIShowSettleAllValues() throws Exception
	{
		return 0;
	}

	public Integer getUIShowSettleAll()
	{
		return this._showSettleAll ? 1 : 0;
	}

	/**
	 * Offered only for a realized document whose definition has both a split key and a split
	 * target, whose status has not changed, and which was not itself split from another document.
	 */
	public Integer getUIShowSplittedDocuments() throws Exception
	{
		Integer result;

		if (_documentDefinition != null && _documentDefinition.getSplitKeyId() != null
				&& _documentDefinition.getSplitTargetDocumentDefinitionId() != null
	            && this.getIsRealized()
	            && !didStatusChanged()
	            && _splitFromDocumentId == null)
		{
			result = 1;
		}
		else
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Returns 1 when the document works with serial numbers or with product instances.
	 */
	public int getUIShowSerialNumberEdit()
	{
		return (!isProductAndSerialNumber() && !isProductInstance()) ? 0 : 1;
	}

	/**
	 * Show signature control
	 */
	@Override
	public Integer getUIShowSignatureControl()
	{
		boolean showControl = false;

		if(this.isDone() && (this._forceEditableDocument == null || !this._forceEditableDocument))
		{
			try
			{
				if(_signatureService == null)
				{
					_signatureService = new SignatureService(this);
				}

				if(_signatureCollections == null)
				{
					_signatureCollections = _signatureService.getSignaturesCollections();
				}
				showControl = _signatureService.hasAnySignatures(_signatureCollections);
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		return showControl ? 1 : 0;
	}

	/**
	 * Signature control title
	 */
	@Override
	public String getUISignatureControlTitle()
	{
		return this.SignaturesText;
	}

	/**
	 * Builds "definitionId,text" pairs joined by ";" for the switch control. With a document
	 * definition of 5 and a related check definition of 7, the result is "5," + DocumentText +
	 * ";7," + AvailabilityCheckText. It is empty when neither part applies.
	 */
	public String getUISwitchControlContent() throws Exception
    {
        StringBuilder builder = new StringBuilder();

        if (!this.isPositionsRequired() || this.hasSelectedLines())
	    {
		    builder.append(this._documentDefinitionId);
		    builder.append(",");
		    builder.append(this.DocumentText);
	    }

        if (this instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) this;
            AvailabilityCheckDocument availabilityCheckDocument = basicDocument.getRelatedAvailabilityCheckDocument();

            if (availabilityCheckDocument != null)
            {
                // The separator is written only when both the document part and the check part
                // will be present, so the string never starts or ends with ";".
                if ((!this.isPositionsRequired() || basicDocument.hasSelectedLines()) && availabilityCheckDocument.hasSelectedLines())
                {
                    builder.append(";");
                }
                if (availabilityCheckDocument.hasSelectedLines())
                {
	                builder.append(availabilityCheckDocument.getDocumentDefinitionId());
                    builder.append(",");
                    builder.append(AvailabilityCheckText);
                }
            }
        }
        return builder.toString();
    }

	public String getUIValueInventoryState() throws Exception {
		String result = ValueFormatter.getStringValue(getValueInventoryState(), "C");

		return result;
	}

	//******************************************************************************************************************
    // UI - Attributes
    //******************************************************************************************************************
	public boolean getUiMovedToHeader()
	{
		return _uiMovedToHeader;
	}

	public void setUiMovedToHeader(boolean uiMovedToHeader)
	{
		_uiMovedToHeader = uiMovedToHeader;
	}

    //******************************************************************************************************************
    // Methods
    //******************************************************************************************************************
    public Map<Integer, Map<Integer, ProductUnit>> getUnitCache()
    {
        return _unitCache;
    }

    /**
     * Looks up a unit through the per-document cache, loading one catalog entry's units on first
     * use. Returns null when the cache map itself is null, when no units are known for the entry,
     * or when the unit id is absent. The cache is never created here, so lookups return null until
     * it is set.
     */
    public ProductUnit getUnitFromCache(Integer productCatalogEntryId, Integer productUnitId) throws Exception
    {
        ProductUnit productUnit = null;

        if (_unitCache != null)
        {
            // An entry the repository returns nothing for is never stored, so it is queried again
            // on every later call for that id.
            if(!_unitCache.containsKey(productCatalogEntryId))
            {
                ProductUnitRepository productUnitRepository = this.getProductUnitRepository();

                List<Integer> productCatalogEntryIdCollection= new ArrayList<>(1);
                productCatalogEntryIdCollection.add(productCatalogEntryId);

                Map<Integer, Map<Integer, ProductUnit>> productsFromCatalogUnitCollection =
                    productUnitRepository.getProductsFromCatalogUnitCollection(this.getProductCatalogId(),
	                productCatalogEntryIdCollection);

                // putAll merges the loaded entry into the shared cache; any keys already cached
                // that the repository returns again are replaced.
                _unitCache.putAll(productsFromCatalogUnitCollection);
            }

            Map<Integer, ProductUnit> unitList = _unitCache.get(productCatalogEntryId);
            if (unitList != null)
            {
	            productUnit = unitList.get(productUnitId);
            }
        }

        return productUnit;
    }

	//******************************************************************************************************************
    // Methods - PropertyValidation
    //******************************************************************************************************************
    @Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{
    	PropertyValidation validation = null;

		if (this.isConnectionAvailable(propertyName) || !this._checkBinding)
        {
    		if (propertyName.equals("StatusId"))
    		{
    			validation = EntityValidationHelper.validateId(this, propertyName, this._statusId,
						RequiredErrorMessage, true);
    		}
			else if (propertyName.equals("ProductCatalogId"))
            {
                if (this.hasProductCatalog())
                {
                    // A catalog id of 0 counts as missing, the same as null. Multiplicity is
                    // checked only once a catalog is set.
                    if(_productCatalogId == null || _productCatalogId == 0)
                    {
	                    validation = EntityValidationHelper.validateId(this, propertyName, this._productCatalogId, RequiredErrorMessage, true);
                    }
                    else
                    {
                    	if(this.shouldChceckMultiplicityInCommunication())
						{
							validation = this.validateMultiplicity();
						}
                    }
                }
            }
			else if (propertyName.equals("ClientPartySummaryId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this.getClientPartySummaryId(), ClientPartySummaryErrorMessage, this.getIsClientRequired());
			}
			else if(propertyName.equals("PlannedDispatchDate"))
			{
				// The lower bound is today at midnight, so any time earlier today still passes.
				// With the current time 14:37, the bound becomes 00:00 of the same day.
				Date dateFrom = DateCalculator.getCurrentTimeWithoutSeconds();
				dateFrom.setHours(0);
				dateFrom.setMinutes(0);
				validation = EntityValidationHelper.validateDate(this, propertyName, this.getPlannedDispatchDate(), dateFrom, true,
							RequiredErrorMessage, PlannedDispatchDateErrorMessage, true,PlannedDispatchDateMinError, PlannedDispatchDateMaxError,
						PlannedDispatchDateRangeValueErrorMessage);
			}
		    else if (propertyName.equals("InventoryEntityElementId"))
		    {
			    validation = EntityValidationHelper.validateId(this, propertyName, this._inventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

			    // The instance check runs only when the id check passed, so a missing id reports
			    // the required message, not the instance error.
			    if(validation.isCorrect())
		        {
			        boolean isCorrectInstance = !this.inventoryInstanceInCorrect();
			        if(isCorrectInstance)
			        {
				        validation = EntityValidationHelper.getCorrectValidation(propertyName);
			        }
			        else
			        {
				        validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
			        }
		        }
		    }
			else if (propertyName.equals("ValueInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._valueInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !(this.valueInventoryInstanceInCorrect());
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
			else if (propertyName.equals("RelatedInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._relatedInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				// The related id uses the same instance check as InventoryEntityElementId, not a
				// check of its own.
				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !this.inventoryInstanceInCorrect();
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
			else if (propertyName.equals("RelatedValueInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._relatedValueInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				// The related value id uses the same value-instance check as
				// ValueInventoryEntityElementId.
				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !(this.valueInventoryInstanceInCorrect());
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
		    else if (propertyName.equals("ConcernsEntityElementId"))
		    {
			    validation = EntityValidationHelper.validateId(this, propertyName, this._concernsEntityElementId, DocumentExecutionLevelRequiredErrorMessage,
					            this.isDocumentExecutionLevelEnabled());
		    }
		    else if (propertyName.equals("LinkedDetailEntityElementId"))
		    {
			    validation = this.validateLinkedDetailEntityElement(propertyName);
		    }
			// Default
    		else
    		{
    			validation = super.getValidateInfo(propertyName);
    		}
        }

        return validation;
	}

	//******************************************************************************************************************
	// Budgets
	//******************************************************************************************************************
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType budgetValueType, boolean isSalesPromotionDimension,
														 BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
														 Integer salesPromotionEntityElementId, Budget budget, Integer periodOfTime)
	{
		BigDecimal result;

		switch (budgetValueType)
		{
			case NetValue:
				BigDecimal netValue = this.getNetValue();
				// Only net and gross values have null replaced by zero here. Discount and
				// pseudoquantity values are returned as the getters give them.
				result = (netValue != null) ? netValue : BigDecimal.ZERO;
				break;
			case GrossValue:
				BigDecimal grossValue = this.getGrossValue();
				result = (grossValue != null) ? grossValue : BigDecimal.ZERO;
				break;
			case NetDiscountValue:
				result = this.getNetDiscountValue();
				break;
			case GrossDiscountValue:
				result = this.getGrossDiscountValue();
				break;
			case Pseudoquantity:
				result = this.getAllLinesPseudoquantity();
				break;
			case NumberOfDocuments:
				result = this.getNumberOfDocuments();
				break;
			// Value types not handled here count as zero.
			default:
				result = BigDecimal.ZERO;
				break;
		}

		return result;
	}

	/**
	 * Both overloads map the same value types. This one sums lines for the given dimension, and
	 * every line getter receives false for the sales-promotion-dimension flag whatever the
	 * argument is.
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
														 BudgetOperationValueType budgetValueType, BudgetDimensionElementType budgetDimensionElementType,
														 Integer entityElementId, boolean isSalesPromotionDimension,
														 BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
														 Integer salesPromotionEntityElementId)
	{
		BigDecimal result;

		switch (budgetValueType)
		{
			case NetValue:
				result = this.getLinesNetValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case GrossValue:
				result = this.getLinesGrossValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case NetDiscountValue:
				result = this.getLinesNetDiscountValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case GrossDiscountValue:
				result = this.getLinesGrossDiscountValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case Pseudoquantity:
				result = this.getLinesPseudoquantity(budgetType, budgetDimensionElementType, entityElementId);
				break;
			case NumberOfDocuments:
				result = this.getNumberOfDocuments();
				break;
			default:
				result = BigDecimal.ZERO;
				break;
		}

		return result;
	}

	//******************************************************************************************************************
    // Properties
    //******************************************************************************************************************
	public Integer getValueInventoryEntityElementId()
	{
		return this._valueInventoryEntityElementId;
	}

	/**
	 * Unlike the other value inventory setters, this one raises a property change, so validation
	 * and bindings see the new id.
	 */
	public void setValueInventoryEntityElementId(Integer inventoryEntityElementId) throws Exception
	{
		this._valueInventoryEntityElementId = inventoryEntityElementId;

		this.onPropertyChange("ValueInventoryEntityElementId", this._valueInventoryEntityElementId);
	}

	public Integer getValueInventoryEntityId()
	{
		return this._valueInventoryEntityId;
	}

	public void setValueInventoryEntityId(Integer inventoryEntityId)
	{
		this._valueInventoryEntityId = inventoryEntityId;
	}

	public Integer getValueInventoryLogState()
	{
		return this._valueInventoryLogState;
	}

	public void setValueInventoryLogState(Integer inventoryLogState)
	{
		this._valueInventoryLogState = inventoryLogState;
	}

	public BigDecimal getValueInventoryState()
	{
		return this._valueInventoryState;
	}

	public InventoryType getValueInventoryType()
	{
		return _valueInventoryType;
	}

	public void setValueInventoryType(InventoryType valueInventoryType)
	{
		this._valueInventoryType = valueInventoryType;
	}

	public Integer getValueInventoryTypeId()
	{
		return this._valueInventoryType == null ? null : this._valueInventoryType.getInventoryTypeId();
	}

	/**
	 * A null id clears the type. Otherwise the type is looked up through InventoryType.find.
	 */
	public void setValueInventoryTypeId(Integer inventoryTypeId) throws Exception
	{
		this._valueInventoryType = inventoryTypeId == null ? null : InventoryType.find(inventoryTypeId);
	}

	public Integer getVarianceStatusId()
	{
		return this._varianceStatusId;
	}

	public void setVarianceStatusId(Integer varianceStatusId)
	{
		this._varianceStatusId = varianceStatusId;
	}

	//******************************************************************************************************************
    // Others
    //******************************************************************************************************************
    public boolean hasAnyScopeWithCategory()
    {
        return _productScopeWithCategoryList != null && !_productScopeWithCategoryList.isEmpty();
    }

	/**
	 * The budget attribute check runs only when the dimension attribute check found no change. An
	 * empty attribute map always yields false.
	 */
	public boolean hasAttributeConcernsBudgetChanged() throws Exception
	{
		boolean attributeChanged = false;

		Map<Integer, AttributeValue> attributes = getAllAttributes();

		if (!attributes.isEmpty())
		{
			attributeChanged = hasAttributesForDimensionChanged(attributes);

			if (!attributeChanged)
			{
				attributeChanged = hasAttributesFromBudgetChanged(attributes);
			}
		}

		return attributeChanged;
	}

	public boolean hasDefaultValues()
	{
		return _hasDefaultValues;
	}

	public boolean hasInventoryErrors()
	{
		return false;
	}

	/**
	 * Null means not yet queried. The repository is asked once per instance, and the answer is
	 * kept even if logs are added later.
	 */
	public boolean hasInventoryLogs() throws Exception
	{
		if (_hasInventoryLogs == null)
		{
			DocumentRepository documentRepository = this.getDocumentRepository();
			_hasInventoryLogs = documentRepository.hasInventoryLogs(_documentId);
		}

		return _hasInventoryLogs;
	}

	/**
	 * A missing definition or missing mode counts as no verification.
	 */
	public boolean hasInventoryStateVerification()
	{
		boolean hasInventoryStateVerification = false;

		if (_documentDefinition != null)
		{
			InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getInventoryStateVerificationMode();

			if (inventoryStateVerificationMode != null)
			{
				hasInventoryStateVerification = !inventoryStateVerificationMode.equals(InventoryStateVerificationMode.NoVerification);
			}
		}

		return hasInventoryStateVerification;
	}

	public boolean hasProductScopeDetermineError()
	{
		return _hasProductScopeDetermineError;
	}

	public boolean hasSelectedLines() throws Exception
	{
		return false;
	}

	/**
	 * Cached after the first query. A null or empty scope-type list for the supplier role means no
	 * supplier scope.
	 */
	public boolean hasSupplierScope() throws Exception
	{
        if(_hasSupplierScope == null)
		{
			ProductScopeTypeRepository scopeTypeRepository = this.getProductScopeTypeRepository();
			List<ProductScopeType> productScopeTypeList = scopeTypeRepository.findProductScopeType(this,
							DocumentRoleType.Supplier, null);

			_hasSupplierScope = (productScopeTypeList != null && !productScopeTypeList.isEmpty());
        }

		return _hasSupplierScope;
	}

	/**
	 * Reports an error only when value control is on and the value verification mode is Lock.
	 * Unlike the sibling checks, this reads the document definition without a null check, so the
	 * definition must be set.
	 */
	public boolean hasValueInventoryError()
	{
		boolean hasValueInventoryError = false;

		boolean shouldControlValueInInventory = shouldControlValueInInventory();
		InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();
		boolean shouldUseLockVerification  = (inventoryStateVerificationMode != null && inventoryStateVerificationMode.equals(InventoryStateVerificationMode.Lock)) ? true : false;

		if(shouldControlValueInInventory && shouldUseLockVerification)
		{
			boolean isCorrect = isInventoryValueCorrect();
			if(isCorrect)
			{
				hasValueInventoryError = false;
			}
			else
			{
				hasValueInventoryError = true;
			}
		}

		return hasValueInventoryError;
	}

	public boolean hasValueInventoryStateVerification()
	{
		boolean hasValueInventoryStateVerification = false;

		if (_documentDefinition != null)
		{
			InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();

			if (inventoryStateVerificationMode != null)
			{
				hasValueInventoryStateVerification = !inventoryStateVerificationMode.equals(InventoryStateVerificationMode.NoVerification);
			}
		}

		return hasValueInventoryStateVerification;
	}

	//******************************************************************************************************************
    // Others
    //******************************************************************************************************************
	public boolean ifCheckCreditLimit() throws Exception
	{
		//A - isCheckingCreditLimit()
		//B - getCheckingCreditLimitAttributeStoresLimit()
		//C - getCheckingCreditLimitMagazineReceivables()
		//D - getCheckingCreditLimitControlMethod()
		//Result := AND(A,B,C,D);
		boolean result = false;

		result = isCheckingCreditLimit();

		if (result == true)
		{
			result = getCheckingCreditLimitAttributeStoresLimit() != null;

			if (result == true)
			{
				result = getCheckingCreditLimitMagazineReceivables() != null;

				if (result == true)
				{
					result = getCheckingCreditLimitControlMethod() != null;
				}
			}
		}

		return result;
	}
}
