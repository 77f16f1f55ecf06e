package mobile.touch.domain.entity.document;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
	//#region Constants	
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetDimensionElementType;
	private static final Integer IS_BASIC_DOCUMENT;	
	private static final String IS_PRODUCTSET_MESSAGE;
	private static final String NOT_AVAILABLE_SALES_PROMOTION_MSG;
	private static final Pattern PROMOTION_NAME_COMPILE_PATTERN;		
	private static final Pattern SALES_PROMOTION_NAME_COMPILE;	
	//#endregion
	
	private final List<Object[]> _closeToBeRealizedPromotion = new ArrayList<Object[]>();
	// #region Field: _giftBenefits
	private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();
    // #endregion Field: _giftBenefits
    private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
	private final List<Object[]> _suggestedPromotion = new ArrayList<Object[]>();
    private int _parameterCanModifiedHeaderDiscountWasRead = -1;	
	private boolean _isBasicDocumentView;	
	private boolean _isDiscountOnlyDown;
	private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;
	private String _notAvailableSalesPromotionMsg;
	private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;
	private BasicDocument _sourceDocument;
	private boolean _supplierReadOnly;
	private boolean _wrongSupplier;
	
	private Boolean _shouldValidatePromotions;
	private boolean _needRecalculatePrice;
	private Integer _salesPromotionDefinitionId;
	private Integer _salesPromotionDefAvailabilityId;
	private Integer _salesPromotionDefAvailRuleSetId;
	private Integer _salesPromotionDocumentDefRuleId;

	private SalesPromotion _salesPromotion;
	@Override
	public SalesPromotion getSalesPromotion() throws Exception
	{
		// Once a promotion is marked for deletion, or a new document has no definition id, the
		// cached value is returned without any lookup. This keeps a dropped promotion from being
		// loaded again.
		if ( _salesPromotionToDelete != null || (_salesPromotionDefinitionId == null && isNew() == true))
		{
			return _salesPromotion;
		}
		
		if(_salesPromotion == null)
		{
			// New documents build an in-memory promotion from the chosen definition id; saved
			// documents look theirs up by DocumentId.
			if (isNew() == true)
			{
				_salesPromotion = new SalesPromotion(_salesPromotionDefinitionId, this);
				getSalesPromotionDefinition();
			}
			else
			{
				EntityIdentity entityIdentity = new EntityIdentity("DocumentId", getDocumentId());
				_salesPromotion = (SalesPromotion) EntityElementFinder.find(entityIdentity, EntityType.SalesPromotion.getEntity());
				if (_salesPromotion != null)
				{
					// Rebound so the promotion's document reference points at this instance.
					_salesPromotion.setDocument(this);
				}
				
				if (_salesPromotion != null)
				{	
					if(_salesPromotion.isCalculated() == false)
					{
						//UWAGA: This way will force the price recalculation.
						_needRecalculatePrice = true;	
						SalesPromotionContent salesPromotionContent = _salesPromotion.getContent();						
						// A promotion whose definition is no longer valid, or a set promotion, is
						// dropped. The message is built and the promotion moves to
						// _salesPromotionToDelete, so later calls return early at the first check
						// instead of reloading it.
						if(isValidSalesPromotion(_salesPromotion.getSalesPromotionDefinitionId()) == false || salesPromotionContent.isSetPromotion())
						{
							SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
							String promotionName;							
							if(salesPromotionDefinition != null)
							{
								promotionName = salesPromotionDefinition.getName();
							}
							else
							{
								// A missing definition falls back to an empty name so the
								// replacement still runs.
								promotionName = "";
							}							
							if(salesPromotionContent.isSetPromotion())
							{
								// quoteReplacement makes '$' and '\' in a promotion name literal
								// text. Without it, replaceAll would read them as group references
								// or escapes and could throw.
								_notAvailableSalesPromotionMsg = PROMOTION_NAME_COMPILE_PATTERN.matcher(IS_PRODUCTSET_MESSAGE).replaceAll(Matcher.quoteReplacement(promotionName));
							}
							else
							{
								_notAvailableSalesPromotionMsg = SALES_PROMOTION_NAME_COMPILE.matcher(NOT_AVAILABLE_SALES_PROMOTION_MSG).replaceAll(Matcher.quoteReplacement(promotionName));
							}
							
							_salesPromotionToDelete = _salesPromotion;
							_salesPromotionToDelete.setIsCalculated(1);
							_salesPromotion = null;
							// The cached definition is cleared too, so getSalesPromotionDefinition
							// does not hand back the dropped promotion's definition.
							_salesPromotionDefinition = null;
						}
						else if (isSetValidSupplier(_salesPromotion.getSalesPromotionDefinitionId()) == false)
						{//invalid supplier - reset supplier
							// The supplier is not allowed for this promotion. The supplier is
							// cleared and _wrongSupplier records it, while the promotion itself is
							// kept.
							setSupplierPartySummaryId(null);
							_wrongSupplier = true;
						}
					}
				}
				
				if(_salesPromotion != null)
				{
					if(_shouldValidatePromotions == null)
					{
						// Computed once per instance: validation is on when the
						// SalesPromotionDefinitionId connection is not available. Later calls keep
						// the first result.
						_shouldValidatePromotions = isConnectionAvailable("SalesPromotionDefinitionId") == false;
					}
					
						// Taken from the loaded promotion so the definition lookup below uses the
						// stored id.
						_salesPromotionDefinitionId = _salesPromotion.getSalesPromotionDefinitionId();
					
					getSalesPromotionDefinition();
				}
				else if(_salesPromotionDefinitionId != null)
				{
					_salesPromotion = new SalesPromotion(_salesPromotionDefinitionId, this);
					getSalesPromotionDefinition();					
				}
			}
		}
		
		return _salesPromotion;
	}
	
	/**
	 * Keeps _salesPromotionDefinitionId in step with the given promotion; null clears both. The
	 * cached definition is not reset here.
	 */
	public void setSalesPromotion(SalesPromotion salesPromotion)
	{
		_salesPromotion = salesPromotion;
		_salesPromotionDefinitionId = _salesPromotion != null ? _salesPromotion.getSalesPromotionDefinitionId(): null;
	}

	// #region Field: _salesPromotionDefinition
	private SalesPromotionDefinition _salesPromotionDefinition;
	@Override
	public SalesPromotionDefinition getSalesPromotionDefinition() throws Exception
	{
		// Loaded lazily and cached. The availability ids are updated only on a successful load; a
		// missing definition leaves them as they were.
		if(_salesPromotionDefinition == null && _salesPromotionDefinitionId != null)
		{
			SalesPromotionDefinitionRepository salesPromotionDefinitionRepository =
					(SalesPromotionDefinitionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotionDefinition.getValue());
			
			_salesPromotionDefinition = salesPromotionDefinitionRepository.find(_salesPromotionDefinitionId, null);

			if(_salesPromotionDefinition != null)
			{
				_salesPromotionDefAvailabilityId = _salesPromotionDefinition.getActionDefinitionAvailabilityId();
				_salesPromotionDefAvailRuleSetId = _salesPromotionDefinition.getAvailabilityRuleSetId();
			}
		}
		
		return _salesPromotionDefinition;
	}
    // #endregion Field: _salesPromotionDefinition
	
	private boolean _didLoadSalesPromotionDefinitionAttributes;
	
	/**
	 * Returns null for a promotion in Deleted state, even though getSalesPromotion still returns
	 * it.
	 */
	public Integer getSalesPromotionDefinitionId() throws Exception
	{
		Integer result = null;
		
		SalesPromotion salesPromotion = getSalesPromotion();
		
		if(salesPromotion != null && salesPromotion.getState() != EntityState.Deleted)
			result = salesPromotion.getSalesPromotionDefinitionId();
		
		return result;
	}
	/**
	 * A different id drops the cached promotion, the definition and all budget data derived from
	 * them. Passing the same id skips that reset but still reloads the availability ids and fires
	 * the change event.
	 */
	public void setSalesPromotionDefinitionId(Integer salesPromotionDefinitionId) throws Exception
	{
		{
			if(_shouldValidatePromotions == null)
			{
				_shouldValidatePromotions = isConnectionAvailable("SalesPromotionDefinitionId") == false;
			}
		}
		
		if(Binding.objectsEqual(_salesPromotionDefinitionId, salesPromotionDefinitionId) == false)
		{
			_salesPromotion = null;
			_salesPromotionDefinition = null;				
			_salesPromotionDefAvailabilityId = null;
			_salesPromotionDefAvailRuleSetId = null;				
						
			clearBudgetData();							
			clearProductBudgets();				
			clearSelectedBudgetData();					
			if (_budgetManager != null)	//When document is being loaded this object may not exist at this moment.			
			{
				_budgetManager.clearValidatedBudgetsNOD();
			}					
						
			_didCalculateDefaultHeaderDiscount = false;					
			
			// Attribute reload flags are reset only when switching away from an existing id,
			// tested before the new id is stored.
			if (_salesPromotionDefinitionId != null)
			{
				setDidLoadedAttributes(false);
				setDidLoadedBinaryAttributes(false);
				_didLoadSalesPromotionDefinitionAttributes = false;
			}
		}
		
		// Stored only after the reset block, so the comparison above sees the old value.
		_salesPromotionDefinitionId = salesPromotionDefinitionId;		
		
		if (_salesPromotionDefinitionId != null)
		{				
			SalesPromotionDefinition salesPromotionDefinition = getSalesPromotionDefinition();
			_salesPromotionDefAvailRuleSetId = salesPromotionDefinition.getAvailabilityRuleSetId();
			_salesPromotionDefAvailabilityId = salesPromotionDefinition.getActionDefinitionAvailabilityId();
			SalesPromotionDefinitionRepository repository = getSalesRepository();
			// Refreshed only for a non-null id; clearing the id leaves this rule id as it was.
			_salesPromotionDocumentDefRuleId = repository.getDocumentDefinitionAvailRuleId(_salesPromotionDefinitionId,
					getDocumentDefinitionId());
		}
		
		// Fired on every call, including when the id did not change.
		onPropertyChange("SalesPromotionDefinitionId", _salesPromotionDefinitionId);		
	}
	public Integer getSalesPromotionId() throws Exception
	{
		Integer result = null;
		
		SalesPromotion salesPromotion = getSalesPromotion();
		
		if (salesPromotion != null)
		{
			result = salesPromotion.getSalesPromotionId();
		}
		
		return result;
	}
	
	private SalesPromotion _salesPromotionToDelete;
	public SalesPromotion getSalesPromotionToDelete()
	{
		return _salesPromotionToDelete;
	}	
	
	@Override
	public DocumentLine getSelectedDocumentLine() throws Exception
		{
		return getSelectedLine();
	}
		
	// #region Field: _selectedLine
	private BasicDocumentLineEx _selectedLine;		
	public BasicDocumentLineEx getSelectedLine() throws Exception
		{
		// Built on first access, after the available price lists are loaded into this document.
		// The same instance is reused afterwards.
		if (_selectedLine == null)		
		{		
			loadAvailablePriceListCollection(this);
			
			PriceListCollection priceListCollection = getPriceListCollection();
			
			_selectedLine = new BasicDocumentLineEx(priceListCollection, this);			
		}
				
		return _selectedLine;	
	}	
	public void setSelectedLine(BasicDocumentLine line) throws Exception
	{
		// Master lines get a batch condition from the objects excluded for their product before
		// they are selected.
		if(line.isMasterLine())
		{
			Integer productCatalogEntryId = line.getProductCatalogEntryId();
			String excludedObjectsForProduct = getExcludedObjectsForProduct(productCatalogEntryId);			
			line.setUIBatchCondition(excludedObjectsForProduct);
		}
	
		BasicDocumentLineEx selectedLine = getSelectedLine();
		
		selectedLine.setBasicLine(line);
	}
    // #endregion Field: _selectedLine
	
	@Override
	public Integer getSelectedLineProductId()
	{
		// Reads the field directly, so no selected line is created; null until one exists.
		Integer result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getProductId();
		}
		
		return result;
	}
	
	@Override
	public String getSelectedLineProductName()
	{
		String result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getProductName();
		}		
		
		return result;
	}
	
	@Override
	public Integer getSelectedLineUnitId()
	{
		Integer result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getUnitId();
		}		
		
		return result;
	}	
		
	/**
	 * Gift and freebie dimensions are answered from the gift benefits alone. Every other type
	 * walks the undeleted lines, limited to promotion lines when isSalesPromotionDimension is set.
	 * Each id appears once, in first-seen order.
	 */
	@Override
	public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinition, 
			boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
					
		BudgetDimensionElementType budgetDimensionElementType = dimensionElementDefinition.getBudgetDimensionElementType();
		if(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionGifts
				|| budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionFreebies)
		{
			for(SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
			{
				// Deleted benefits are skipped, and each dimension matches only its own gift type.
				if(giftBenefit.getState() != EntityState.Deleted && 
						(
						(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionGifts && 
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.FreeGift) ||
						(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionFreebies && 
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.Freebie)
						)
					)
				{
					Integer productId = giftBenefit.getEntityElementId();
					
					if(!result.contains(productId))
					{
						result.add(productId);
					}							
				}
			}
			
			return result;
		}
		
		for (BasicDocumentLine line : _lines)
		{
			boolean lineUndeleted = line.isLineUndeleted();						
			// Only the value 1 counts as in promotion.
			boolean inPromotion = (line.getIsInPromotion() == 1) ? true : false;
			
			if (lineUndeleted && (isSalesPromotionDimension == false || inPromotion))
			{					
				// case values are the switch table entries of BudgetDimensionElementType
				switch ($SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetDimensionElementType()[budgetDimensionElementType.ordinal()])
				{					
					case 10:
					case 18:	
					{
						Integer productId = line.getProductId();
						
						if(result.contains(productId) == false)
						{
							result.add(productId);
						}
						
						break;
					}
					
					case 11:
					{
						// Only attribute features contribute; a line without a value for the
						// attribute adds nothing.
						Integer featureEntityId = dimensionElementDefinition.getFeatureEntityId();
						
						if (featureEntityId == EntityType.Attribute.getValue())
						{
							Integer attributeId = dimensionElementDefinition.getFeatureEntityElementId();
							AttributeValue attributeValue = line.getAttributeValue(attributeId);
							
							if (attributeValue != null)
							{
								Integer attributeEntryId = attributeValue.getAttributeEntryId();
								
								if (result.contains(attributeEntryId) == false)
								{
									result.add(attributeEntryId);								
								}
							}
						}						
						
						break;
					}								
				}				
			}						
		}
		
		return result;
	}
	
	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		List<SignatureCollection> signatureCollection = new ArrayList<SignatureCollection>();
	
		// Own signatures are included only when the signature control flag equals 1, otherwise the
		// list is empty. A new list is returned, so adding to it does not change the superclass
		// collection.
		if (super.getUIShowSignatureControl().equals(1) == true)			
		{
			signatureCollection.addAll(super.getSignatureCollections());
		}
		
		return signatureCollection;
	}
	
	@Override
	public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
	{	
		List<SignatureCollection> signatureCollection;
		
		if(isIncludeRelatedObject == false)
		{			
			signatureCollection = getSignatureCollections();
		}
		else 
		{			
			signatureCollection = getSignatureCollections();
						
			// Signatures of the related availability check document are appended only when its own
			// flag is 1.
			if (_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getUIShowSignatureControl().equals(1) == true)			
			{
				List<SignatureCollection> availabilitySignatureCollections = _relatedAvailabilityCheckDocument.getSignatureCollections();
				signatureCollection.addAll(availabilitySignatureCollections);
			}
		}
				
		return signatureCollection;
	}
	
	public BasicDocument getSourceDocument()
	{
		return _sourceDocument;
	}
	
	public void setSourceDocument(BasicDocument sourceDocument)
	{
		_sourceDocument = sourceDocument;
	}
	
	@Override
	public Integer getSourceFactEntityElementId()
	{			
		return (_sourceDocument != null) ? _sourceDocument.getDocumentId() : null;	
	}
	
	public List<Object[]> getSuggestedPromotionCollection()
	{
		return _suggestedPromotion;
	}
	
	
	public int getUIAdditionalPromotionListHasElements()
	{
		return !_closeToBeRealizedPromotion.isEmpty() ? 1 : 0;
	}
	
	public Integer getUIAvailabilityIsEditable()
	{		
		boolean editableDocument = false;
		Integer result = 0;
		
		AvailabilityCheckDocument availabilityCheckDocument = getRelatedAvailabilityCheckDocument();
					
		if (availabilityCheckDocument != null && availabilityCheckDocument.isEditableDocument())
		{				
			editableDocument = true;			
		}
		
		if (editableDocument)		
		{
			AvailabilityCheckDocumentLineEx selectedLine = availabilityCheckDocument.getSelectedLine();
			
			// Editable unless the selected availability line is gratis; no selected line counts as
			// editable.
			if (selectedLine == null || !selectedLine.isGratis())
			{
				result = 1;	//Document is editable	
			}
		}
		
		return result;
	}	
	
	public int getUIBasicDocumentView()
	{
		return _isBasicDocumentView ? 1 : 0;
	}
	public void setUIBasicDocumentView(boolean isBasicDocumentView)
	{
		_isBasicDocumentView = isBasicDocumentView;
	}		
	
	public int getUICanRealizePromotion() throws Exception
	{		
		// Realizing is allowed only when the promotion combo is shown and there is no active
		// promotion (none, or one in Deleted state). The field is read directly, so nothing is
		// loaded.
		return getUIShowPromotionCombo() && (_salesPromotion == null || _salesPromotion.getState() == EntityState.Deleted) ? 1 : 0;
	}
	
	public int getUICanResignFromPromotion() throws Exception 
	{			
		// Resigning needs an active promotion, no suggested realization in progress and a document
		// that is not a set promotion.
		return _salesPromotion != null && _salesPromotion.getState() != EntityState.Deleted && 
				!isProcessingSuggestedPromotionRealization() && getIsSetPromotion() == 0 ? 1 : 0;
	}		
	
	public Integer getUICanRestoreBenefitsToMax()
	{
		Integer result = 1;//Default value, that information is not available
		
		if (_invalidBenefitRestrictionDefinition != null)
		{
			SalesPromotionBenefitRestrictionType salesPromotionBenefitRestrictionType = 
					_invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType();
			
			if (salesPromotionBenefitRestrictionType.equals(SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
			{
				//Different benefits count
				result = 0;
			}
		}
		
		return result;
	}	
	
	public DocumentDefinition getUICurrentDocumentDefinition()
	{
		DocumentDefinition result;
		
		// While the availability view is shown, the related document's definition is used.
		if (_isBasicDocumentView == false && _relatedAvailabilityCheckDocument != null)
		{			
			result = _relatedAvailabilityCheckDocument.getDocumentDefinition();
		}
		else
		{
			result = getDocumentDefinition();
		}
		
		return result;
	}
	
	@Override
	public int getUICurrentDocumentDefinitionId()
	{
		int result;
		
		if (_isBasicDocumentView == false && _relatedAvailabilityCheckDocument != null)
		{			
			result = _relatedAvailabilityCheckDocument.getDocumentDefinitionId();
		}
		else
		{
			result = super.getUICurrentDocumentDefinitionId();
		}
		
		return result;
	}
		
	public int getUIDiscountHeaderDisabled() throws Exception
	{
		// Without a selected promotion, the header discount state comes from an app parameter and
		// is cached in _parameterCanModifiedHeaderDiscountWasRead, where -1 means not yet read.
		int result = getIsSalesPromotionSelected();
		if (result == 0)
		{
			if (_parameterCanModifiedHeaderDiscountWasRead == -1)
			{
				AppParameterValueManager instance = AppParameterValueManager.getInstance();
				IAppParameterValue paramValue = instance.getAppParameterValue(68, getDocumentDefinitionId());
				if (paramValue != null && paramValue.hasValue())
				{					
					result = paramValue.getValueAsInt() == -2969 ? 1 : 0;
					if(result == 0)
					{
						// Set only on the first read, and only when the header discount is not
						// disabled.
						_isDiscountOnlyDown = paramValue.getValueAsInt() == -3420 ? true : false;
					}					
				}
					
				_parameterCanModifiedHeaderDiscountWasRead = result;
			}
			else
			{
				// Cached result from the first read.
				return _parameterCanModifiedHeaderDiscountWasRead;
			}
				
		}
		else
		{			
			// With a promotion selected, the result is worked out on each call and never cached.
			if (canEditDiscountHeaderDocumentWithPromotion())
			{
				result = 0;
			}
			else
				{
					result = 1;
				}
		}
		
		return result;
	}
	
	@Override
	public Integer getUIDocumentType()
	{
		return IS_BASIC_DOCUMENT;
	}
		
	@Override
	public int getUIIsAnySelectedOrNotWorkingOnIventory() throws Exception
	{
		int result;
		
		if (_supplierReadOnly)
		{
			result = 0;
		}
		else
		{
			result = super.getUIIsAnySelectedOrNotWorkingOnIventory();
		}
		
		return result;
	}
	
	@Override
	public Integer getUIShowAddressCollectionControl()
	{
		Integer result = super.getUIShowAddressCollectionControl();
		
		// Falls back to the related availability document only when this document hides the
		// control.
		if (_relatedAvailabilityCheckDocument != null && result.equals(0))
		{
			result = _relatedAvailabilityCheckDocument.getUIShowAddressCollectionControl();
		}
		
		return result;
	}	
	
	public int getUIShowAvailabilitySwitch() throws Exception
	{		
		int result = getCanRealizeAvailabiltityCheckDocument();
	
		if (result == 1)
		{
			DocumentDefinition documentDefinition = getDocumentDefinition();
			
			if (documentDefinition != null)
			{
				Integer availabilityPresentationMode = documentDefinition.getAvailabilityPresentationModeId();
				
				if (availabilityPresentationMode != null && availabilityPresentationMode.equals(AvailabilityPresentationMode.TwoLists.getValue()) == false)
				{
					result = 0;		
				}
			}
		}
		
		return result;		
	}	
	
	@Override
	public boolean getUIShowDocumentPositions() throws Exception
	{
		// Positions show when they are available and either lines are selected here or the related
		// document has none selected.
		Boolean result = 
				isPositionsAvailable() &&
				(hasSelectedLines() || getUIShowRelatedDocumentPositions() == false);
		
		return result;
	}	
	
	public Integer getUIShowNextPopoverToCorrectBenefits()
	{
		return _invalidBenefitRestrictionDefinition == null ? 0 : 1;
	}
	
	public Boolean getUIShowPromotionCombo()
	{
		// The combo shows only when promotions are allowed and product multiplication is off.
		return _documentDefinition.getAllowSalesPromotion() && !_documentDefinition.allowProductMultiplication() ? true : false;
	}
	
	@Override
	public boolean getUIShowRelatedDocumentPositions() throws Exception
	{
		return _relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.hasSelectedLines();
	}
	
	@Override
	public Integer getUIShowSignatureControl()
	{
		Integer result = super.getUIShowSignatureControl();
		
		// Same fallback as the address control: the related document decides only when this one
		// returns 0.
		if (_relatedAvailabilityCheckDocument != null && result.equals(0))
		{
			result = _relatedAvailabilityCheckDocument.getUIShowSignatureControl();
		}
		
		return result;
	}		
	
	@Override
	public int getUISwitchButtonVisibility()
	{
		return getRelatedAvailabilityCheckDocument() != null ? 1 : 0;
	}	
}
