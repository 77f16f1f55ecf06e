package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.SpannableTextUtils;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPartyRoleValuation;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
	private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_1;
	private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_2;
	private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_3;

	private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;

	private Integer _salesPromotionDefinitionId;
	private SalesPromotion _salesPromotion;
	private List<Integer> _possibleSalesPromotionProductsIds;
	SalesPromotionPriceBenefit _headerDiscountBenefit;
	
	private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();
	private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<SalesPromotionGiftBenefit>();
	private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
	
	private OnValueChanged _onInventoryEntryChanged;
	private OnValueChanged _onSupplierChanged;
	private OnValueChanged _onPriceBenefitsChanged;

	private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
	private boolean _interim;

	private Integer _invalidBenefitRestrictionCount;
	private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;

	private boolean _isAnySuggestedPromotion;
	private boolean _isAnyCloseToBeRealizedPromotion;

	/**
	 * The insertion order of cached promotion definitions is kept.
	 */
	private HashMap<Integer, List<Integer>> _productFromPromotion = new LinkedHashMap<Integer, List<Integer>>();
	
	private boolean _finalizingShoppingCart;
	
	private Integer _relatedCommunicationTaskId = null;
	
	private String _notAvailableSalesPromotionMsg;
	
	private int _promotionalDocumentCount;

	/**
	 * Lines added by hand through an empty line are persisted into this document's line list.
	 */
	private final OnPersistHandAddedLine _onPersistHandAddedLine = new OnPersistHandAddedLine()
	{
		@Override
		public void persistHandAddedLine(DocumentLine documentLine) throws Exception
		{
			addNewLine(documentLine);
		}
	};
	
	/**
	 * The first line whose product id equals the argument is returned, or null if there is none.
	 * Every line must carry a non-null product id.
	 */
	public BasicDocumentLine getDocumentLineForProductId(Integer productId)
	{
		BasicDocumentLine result = null;
		for(BasicDocumentLine line:_lines)
		{
			Integer lineProductId = line.getProductId();
			if(lineProductId.equals(productId))
			{
				result = line;
				break;
			}
		}
		return result;
	}
	
	@Override
	public List<? extends DocumentLine> getDocumentLines()
	{
		return _lines;
	}
	
	/**
	 * This is only non-zero for value inventories. It sums undeleted lines and returns the
	 * after-discount net or gross total, depending on the inventory type. For example, with net
	 * pricing, lines at 10.00 and 5.50 give 15.50. Any exception is handled and yields zero, so
	 * the result is never null.
	 */
	@Override
	public BigDecimal getDocumentValueDifference()
	{
		BigDecimal bigDecimal = null;

		if (isWorkingOnValueInventory())
		{
			try
			{
				InventoryType inventoryType = this.getValueInventoryType();
				boolean isNetPrice = inventoryType.getIsNetPrice();
				BigDecimal netValue = BigDecimal.ZERO;
				BigDecimal grossValue = BigDecimal.ZERO;
				BigDecimal netValueAfterDiscount = BigDecimal.ZERO;
				BigDecimal grossValueAfterDiscount = BigDecimal.ZERO;
				
				List<BasicDocumentLine> basicDocumentLines = this.getAllLines();
				
				for (BasicDocumentLine basicDocumentLine : basicDocumentLines)
				{
					if (basicDocumentLine.isLineUndeleted(false))
					{
						BigDecimal differenceValue = basicDocumentLine.calculateDifferenceValue();
						
						netValue = netValue.add(differenceValue);
						grossValue = grossValue.add(basicDocumentLine.getGrossValue());
						netValueAfterDiscount = netValueAfterDiscount.add(basicDocumentLine.getNetValueAfterDiscount());
						grossValueAfterDiscount = grossValueAfterDiscount.add(basicDocumentLine.getGrossValueAfterDiscount());
					}
				}
				
				bigDecimal = isNetPrice ? netValueAfterDiscount : grossValueAfterDiscount; 			
			}
			catch(Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}

		if (bigDecimal == null)
		{
			bigDecimal = BigDecimal.ZERO;
		}

		return bigDecimal;
	}
	
	/**
	 * Only the party role valuation definition entity is resolved, using the current promotion
	 * definition and client party role. Every other id gives null. connectedEntityId must not be
	 * null.
	 */
	@Override
	public EntityElement getDynamicEntity(Integer connectedEntityId, Integer connectedEntityElementId, Object ruleOwner) throws Exception 
	{
		EntityElement result = null;
		
		if(connectedEntityId.equals(EntityType.SalesPromotionPartyRoleValuationDefinition.getValue()))
		{
			result = this.getSalesPromotionPartyRoleValuationForPromotion(_salesPromotionDefinitionId, getClientPartyRoleId(), connectedEntityElementId, ruleOwner);
		}
		
		return result;
	}
	
	@Override
	public EntityElement getDynamicEntity(Integer dynamicEntityId, Integer dynamicEntityFieldValue) throws Exception
	{
		return null;
	}
	
	@Override
	public Object getDynamicEntityValue(Integer dynamicEntityId, Integer dynamicEntityFieldValue, Integer dynamicFeatureEntityId, Integer dynamicFeatureEntityElementId) 
	throws Exception
	{
		return null;
	}
	
	/**
	 * The corrected valuation takes precedence, and the plain value is used only when no
	 * correction exists. The result is null for any other entity type or when no valuation is
	 * found.
	 */
	@Override
	public Object getDynamicEntityValue(Integer connectedEntityId, Integer connectedEntityElementId, Object ruleOwner) throws Exception
	{
		BigDecimal resultValue = null;
		
		if(connectedEntityId.equals(EntityType.SalesPromotionPartyRoleValuationDefinition.getValue()))
		{
			SalesPromotionPartyRoleValuation salesPromotionPartyRoleValuation = this.getSalesPromotionPartyRoleValuationForPromotion(_salesPromotionDefinitionId, getClientPartyRoleId(), connectedEntityElementId, ruleOwner);
			
			if(salesPromotionPartyRoleValuation != null)
			{
				resultValue = salesPromotionPartyRoleValuation.getCorrectedValue();
				
				if(resultValue == null)
				{
					resultValue = salesPromotionPartyRoleValuation.getValue();
				}
			}
		}
		
		return resultValue;	
	}
	
	@Override
	public BasicDocumentLineEx getEmptyLine() throws Exception
	{
		BasicDocumentLineEx newLine = new BasicDocumentLineEx(this.getPriceListCollection(), this, true);

		DocumentDefinition docDefinition = this.getDocumentDefinition();
		int canRealizeAvailDocument = this.getCanRealizeAvailabiltityCheckDocument();

		boolean canShowButton = false;
		
		if (canRealizeAvailDocument == 1)
		{
			if (docDefinition != null)
			{
				Integer availabilityDocumentPresentationMode = docDefinition.getAvailabilityPresentationModeId();

				// The availability button is shown only when realization is allowed (flag equal to
				// 1), a definition exists, and the presentation mode is set and is not TwoLists.
				if (availabilityDocumentPresentationMode != null
						&& !availabilityDocumentPresentationMode.equals(AvailabilityPresentationMode.TwoLists.getValue()))
				{
					canShowButton = true;
				}
			}

			// The anonymous listener needs a final reference. It links the availability-check line
			// created in the related document to this new line.
			final BasicDocumentLineEx result = newLine;
			
			AvailabilityCheckDocument availCheckDoc = this.getRelatedAvailabilityCheckDocument();

			if (availCheckDoc != null)
			{
				availCheckDoc.setOnCreateEmptyLine(new OnCreateEmptyLine()
				{
					@Override
					public void onCreate(DocumentLine line) throws Exception
					{
						result.setRelatedAvailabilityCheckDocumentLine(line);
					}
				});
			}
		}

		newLine.setDocumentDefinitionId(docDefinition.getDocumentDefinitionId());
		newLine.setUIShowAvailabilityButton(canShowButton ? 1 : 0);
		
		boolean allowMultiplication = docDefinition.allowProductMultiplication();

		newLine.setAllowMultiplication(allowMultiplication);
		newLine.setAllowProductMultiplication(allowMultiplication);
		newLine.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
		newLine.setOnPersistHandAddedLine(_onPersistHandAddedLine);
		newLine.setIsOutsideInventory(true);

		DocumentDetailLevel detailLevel = docDefinition.getDocumentDetailLevel();
		newLine.setDocumentDetailLevel(detailLevel);
				
		// The scanned barcode is read here, before the serial-number branch below clears it, so
		// this parameter check still sees the barcode of the current scan.
		if(null != _currentlyScannedBarCode)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();	   
			// App parameter 19 is looked up for this document definition and client party role.
			// Only the exact value -2912 presets the quantity to one. Any other value, or no
			// value, leaves the quantity unset.
			Integer onlyCountProductWhenBarcodeScanDefinitionId = 19;
	
			IAppParameterValue defaultValue = manager.getAppParameterValue(onlyCountProductWhenBarcodeScanDefinitionId, this.getDocumentDefinitionId(), this.getClientPartyRoleId());
				   
			if(defaultValue != null && defaultValue.hasValue())
			{
				String value = defaultValue.getValue();
				
				if (value != null && Integer.valueOf(value) == -2912)
				{
					newLine.setQuantity(BigDecimal.ONE);
				}
			}
		}
				
		// In serial-number detail level, each line stands for one unit. The quantity is fixed at
		// one and cannot be edited, and the serial number comes from the scanned barcode.
		boolean isPsn = detailLevel == DocumentDetailLevel.ProductAndSerialNumber;
	
		if (isPsn)
		{
			newLine.setQuantity(BigDecimal.ONE);
			newLine.setIsQuantityEditable(0);
			newLine.setSerialNumber(_currentlyScannedBarCode != null ? _currentlyScannedBarCode.getSerialNumber() : null);
			// The barcode is cleared so that the next empty line does not take the same serial
			// number.
			_currentlyScannedBarCode = null;
		}
		
		if (_onCreateEmptyLine != null)
		{
			_onCreateEmptyLine.onCreate(newLine);
		}
		
		// The owner is set after the create callback, so a listener running in onCreate cannot
		// rely on getOwnerEntity yet.
		newLine.setOwnerEntity(this);

		return newLine;
	}
	
	@Override
	public Integer getFactConnectedEntityElementId() 
	{
		Integer result = null;
		
		if(_salesPromotion != null)
		{
			result = _salesPromotion.getSalesPromotionId();
		}
		
		return result;
	}
	
	public SalesPromotionGiftBenefit getGiftBenefit(Integer salesPromotionGiftBenefitId)
	{
		SalesPromotionGiftBenefit giftBenefit = null;

		for (SalesPromotionGiftBenefit benefit : _giftBenefits)
		{
			// The argument is unboxed, so it must not be null. The first benefit with a matching
			// id wins, and null is returned when none matches.
			if (benefit.getSalesPromotionGiftBenefitId() == salesPromotionGiftBenefitId.intValue())
			{
				giftBenefit = benefit;
				break;
			}
		}

		return giftBenefit;
	}
	
	public List<SalesPromotionGiftBenefit> getGiftBenefits()
	{
		return _giftBenefits;
	}

	public List<SalesPromotionGiftBenefit> getGiftBenefitsCopy() throws Exception
	{
		// The copy is built lazily, once. After it holds entries it is not rebuilt, even if
		// _giftBenefits changes later.
		if (_giftBenefitsCopy.isEmpty() && !_giftBenefits.isEmpty())
		{
			createGiftBenefitsCopy();
		}

		return _giftBenefitsCopy;
	}

	public Map<Pair<Integer, Integer>, BasicDocumentLine> getGratises()
	{
		return _gratises;
	}
	
	public SalesPromotionPriceBenefit getHeaderDiscountBenefit()
	{
		return _headerDiscountBenefit;
	}

	public void setHeaderDiscountBenefit(SalesPromotionPriceBenefit value) throws Exception
	{
		_headerDiscountBenefit = value;

		// A missing or deleted benefit falls back to the default header discount. Otherwise the
		// benefit's discount is added to the default, so 5 plus a default of 2 gives 7. The
		// benefit's discount must not be null.
		if (_headerDiscountBenefit == null || _headerDiscountBenefit.getState() == EntityState.Deleted)
		{
			setHeaderDiscountPercent(this.getDefaultHeaderDiscountPercent());
		}
		else
		{
			BigDecimal discount = _headerDiscountBenefit.getDiscount();
			BigDecimal defaultHeaderDiscount = this.getDefaultHeaderDiscountPercent();
			
			if (defaultHeaderDiscount != null)
			{
				discount = discount.add(defaultHeaderDiscount);
			}
			
			this.setHeaderDiscountPercent(discount);
		}
	}
	
	/**
	 * Set-promotion handling is skipped while the document is interim or the shopping cart is
	 * being finalized.
	 */
	public int getIgnoreSetPromotion()
	{
		return (_interim || _finalizingShoppingCart) ? 1 : 0;
	}

	public Integer getInvalidBenefitRestrictionCount()
	{
		return _invalidBenefitRestrictionCount;
	}

	public SalesPromotionBenefitRestrictionDefinition getInvalidRestrictionDefinition()
	{
		return _invalidBenefitRestrictionDefinition;
	}
	
	/**
	 * The result is 1 whenever positions are not required, even if no line is selected.
	 */
	@Override
	public int getIsAnySelectedLine() 
	throws Exception {
		boolean isAnyLineSelected = true;		
		if (this.isPositionsRequired() && !this.hasSelectedLines())
		{
			isAnyLineSelected = false;
		}
		
		return isAnyLineSelected ? 1 : 0;
	}
	
	public int getIsAnySuggestedPromotion()
	{
		return (this._isAnySuggestedPromotion || this._isAnyCloseToBeRealizedPromotion) ? 1 : 0;
	}

	public Integer getIsNewDocument()
	{
		return getDocumentId() == 0 ? 1 : 0;
	}
	
	public int getIsRelatedAvailabilityDocument()
	{
		return this._relatedAvailabilityCheckDocument != null ? 1 : 0;
	}

	public int getIsSalesPromotionSelected() 
	throws Exception {
		return this.getSalesPromotion() != null ? 1 : 0;
	}
	
	@Override
	public Integer getIsSetPromotion() throws Exception
	{
		boolean result = false;
		
		SalesPromotion salesPromotion = this.getSalesPromotion();
		if(salesPromotion != null)
		{
			 SalesPromotionContent content = salesPromotion.getContentWithoutConditions();
			 if(content != null)
			 {
				 result = content.isSetPromotion();
			 }
		}
		
		return result ? 1 : 0;
	}

	public List<BasicDocumentLine> getLines()
	{
		return this._lines;
	}
	
	@Override
	public String getNetValueAfterDiscountLinesConcatenation()
	{
		return this.getSpecificLinesConcatenation(1);
	}	
	
	@Override
	public String getNetValuesLinesConcatenation()
	{
		return this.getSpecificLinesConcatenation(2);
	}	
	
	public String getNotAvailableSalesPromotionMsg()
	{
		return _notAvailableSalesPromotionMsg;
	}

	public Integer getNumberOfPackages() throws Exception 
	{
		Integer numberOfPackages = null;
		SalesPromotion salesPromotion = this.getSalesPromotion();
		
		if (salesPromotion != null)
		{
			numberOfPackages = salesPromotion.getNumberOfPackages();
		}
		
		return numberOfPackages;
	}
	
	/**
	 * Changing the package count realizes the promotion again so that its benefits follow the new
	 * count. Without a selected promotion, nothing happens.
	 */
	public void setNumberOfPackages(Integer value) throws Exception
	{
		SalesPromotion salesPromotion = this.getSalesPromotion();

		if (salesPromotion != null)
		{
			salesPromotion.setNumberOfPackages(value);
			this.realizeSalesPromotion(salesPromotion, false);
		}
	}
	
	public OnValueChanged getOnInventoryEntryChanged() 
	{
		return _onInventoryEntryChanged;
	}

	public void setOnInventoryEntryChanged(OnValueChanged onInventoryEntryChanged) 
	{
		this._onInventoryEntryChanged = onInventoryEntryChanged;
	}
	
	public OnValueChanged getOnPriceBenefitsChanged()
	{
		return _onPriceBenefitsChanged;
	}

	public void setOnPriceBenefitsChanged(OnValueChanged value)
	{
		_onPriceBenefitsChanged = value;
	}
	
	public OnValueChanged getOnSupplierChanged()
	{
		return _onSupplierChanged;
	}

	public void setOnSupplierChanged(OnValueChanged value)
	{
		_onSupplierChanged = value;
	}

	public List<Integer> getPossibleSalesPromotionProductsIds()
	{
		return this._possibleSalesPromotionProductsIds;
	}

	public String getProductWithPseudoQuantityLinesConcatenation()
	{
		return this.getSpecificLinesConcatenation(3);
	}
	
	public List<Integer> getProductsWithPromotion() 
	throws Exception {
		
		// A sales promotion must be selected, because its definition id is read without a null
		// check.
		SalesPromotion salesPromotion = this.getSalesPromotion();
		Integer salesPromotionDefinitionId = salesPromotion.getSalesPromotionDefinitionId();
		
		List<Integer> productsWithPromotion;
		
		// product ids are cached per sales promotion definition
		if(_productFromPromotion.containsKey(salesPromotionDefinitionId))
		{
			productsWithPromotion = _productFromPromotion.get(salesPromotionDefinitionId);
		}
		else
		{
			// Because containsKey is used, a null list returned here is also cached. Later calls
			// for the same definition then return null without querying again.
			productsWithPromotion = this.getDocumentRepository().getProductWithPromotion(salesPromotionDefinitionId, this);
			_productFromPromotion.put(salesPromotionDefinitionId, productsWithPromotion);
		}

		return productsWithPromotion;
	}

	public int getPromotionForAllProducts() throws Exception
	{
		int result = 0;

		SalesPromotion salesPromotion = this.getSalesPromotion();
		
		if (salesPromotion != null)
		{
			SalesPromotionContent content = salesPromotion.getContent();
		
			if (content != null)
			{
				result = content.isPromotionForAllProducts() ? 1 : 0;
			}
		}

		return result;
	}
	
	public int getPromotionalDocumentCount() 
	{
		return _promotionalDocumentCount;
	}

	/**
	 * Every entry in _lines is counted, whatever its state.
	 */
	public Integer getQuantity()
	{
		return this._lines.size();
	}	
	
	public AvailabilityCheckDocument getRelatedAvailabilityCheckDocument()
	{
		return _relatedAvailabilityCheckDocument;
	}

	/**
	 * Default values, the survey flag and the unit marker are pushed to the new related document.
	 * Setting null only drops the link.
	 */
	public void setRelatedAvailabilityCheckDocument(AvailabilityCheckDocument value)
	{
		_relatedAvailabilityCheckDocument = value;

		if (_relatedAvailabilityCheckDocument != null)
		{
			Map<Integer, Pair<Boolean, BigDecimal>> productDefaultValues = getProductWithDefaultValueCollection();
	
			if(productDefaultValues != null)
			{
				_relatedAvailabilityCheckDocument.addAllProductWithDefaultValueCollection(productDefaultValues);
			}
			_relatedAvailabilityCheckDocument.setHasDefaultValuesFromSurvey(isDefaultValuesFromSurvey());
			setAvailableUnitMarkerDefinitionIdInRelatedDoc();
		}
	}

	public Integer getRelatedCommunicationTaskId()
	{
		return _relatedCommunicationTaskId;
	}

	/**
	 * The related availability document only receives this task id when it has none yet. An
	 * existing id is never overwritten.
	 */
	public void setRelatedCommunicationTaskId(Integer value)
	{
		_relatedCommunicationTaskId = value;
		
		if(_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getCommunicationTaskId() == null)
		{
			_relatedAvailabilityCheckDocument.setCommunicationTaskId(value);
		}
	}

	@Override
	public Document getReleatedDocument()
	{
		return _relatedAvailabilityCheckDocument;
	}

	public String getRestrictionUnitError()
	{
		return SpannableTextUtils.joinAsTextWithSeparator("\n", DIFFERENT_BENEFIT_UNIT_MESSAGE_1, DIFFERENT_BENEFIT_UNIT_MESSAGE_2, DIFFERENT_BENEFIT_UNIT_MESSAGE_3);
	}
}
