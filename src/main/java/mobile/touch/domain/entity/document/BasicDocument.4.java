package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
	private OnAfterClear _afterClear;
	private BasicDocument _createdPromotionalDocument;
	private Integer _invalidBenefitRestrictionCount;
	private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;
	private boolean _isAnyCloseToBeRealizedPromotion;
	private boolean _isAnySuggestedPromotion;
	private boolean _isClearing;
	private OnCalculatePromotion _onCalculateSuggestedPromotion;
	private boolean _processingSuggestedPromotionRealization;
	private SalesPromotion _salesPromotion;
	private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<>();
	private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<>();
	private final Map<Integer, List<SalesPromotionGiftBenefit>> _gitfBenefitConnections = new HashMap<>();
	private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<>();
	private final List<BasicDocumentLine> _lines = new ArrayList<>();
	private Map<Integer, BigDecimal> _userModifiedGrantedBenefitsQuantities = new HashMap<>();

	@Override
	public void calculateValues() throws Exception
	{
		BigDecimal netValue = BigDecimal.ZERO;
		BigDecimal grossValue = BigDecimal.ZERO;
		BigDecimal netValueAfterDiscount = BigDecimal.ZERO;
		BigDecimal grossValueAfterDiscount = BigDecimal.ZERO;
		BigDecimal netDiscountValue = BigDecimal.ZERO;
		BigDecimal grossDiscountValue = BigDecimal.ZERO;
		BigDecimal netPromotionDiscountValue = BigDecimal.ZERO;
		BigDecimal grossPromotionDiscountValue = BigDecimal.ZERO;
		BigDecimal netPromotionValue = BigDecimal.ZERO;
		BigDecimal grossPromotionValue = BigDecimal.ZERO;

		for (BasicDocumentLine line : this.getAllLines())
		{
			if (line.isLineUndeleted())
			{
				// Net and gross treat a null on a line as zero. The after-discount and discount
				// values are added directly, so they must not be null.
				BigDecimal netVal = line.getNetValue() == null ? BigDecimal.ZERO : line.getNetValue();
				
				netValue = netValue.add(netVal);
				grossValue = grossValue.add(line.getGrossValue() == null ? BigDecimal.ZERO : line.getGrossValue());
				netValueAfterDiscount = netValueAfterDiscount.add(line.getNetValueAfterDiscount());
				grossValueAfterDiscount = grossValueAfterDiscount.add(line.getGrossValueAfterDiscount());
				netDiscountValue = netDiscountValue.add(line.getNetDiscountValue());
				grossDiscountValue = grossDiscountValue.add(line.getGrossDiscountValue());
				
				// Promotion totals take only promoted lines that are not gift benefits. Gift lines
				// raise the document totals but not the promotion's own values.
				if (line.getIsInPromotion() == 1)
				{
					if (line.getSalesPromotionGiftBenefit() == null)
					{
						netPromotionDiscountValue = netPromotionDiscountValue.add(line.getNetDiscountValue());
						grossPromotionDiscountValue = grossPromotionDiscountValue.add(line.getGrossDiscountValue());
						netPromotionValue = netPromotionValue.add(line.getNetValueAfterDiscount());
						grossPromotionValue = grossPromotionValue.add(line.getGrossValueAfterDiscount());
					}
				}
			}
		}

		super.setNetValue(netValue);
		super.setGrossValue(grossValue);
		super.setNetValueAfterDiscount(netValueAfterDiscount);
		super.setGrossValueAfterDiscount(grossValueAfterDiscount);
		super.setNetDiscountValue(netDiscountValue);
		super.setGrossDiscountValue(grossDiscountValue);

		super.setNetPromotionDiscountValue(netPromotionDiscountValue);
		super.setGrossPromotionDiscountValue(grossPromotionDiscountValue);

		BigDecimal tax = BigDecimal.ZERO;

		// Tax is the difference after discount, e.g. gross 123.00 minus net 100.00 gives 23.00.
		// Both sums start at zero, so this check always holds.
		if (grossValueAfterDiscount != null && netValueAfterDiscount != null)
		{
			tax = grossValueAfterDiscount.subtract(netValueAfterDiscount);
		}

		super.setTax(tax);

		// Document totals are always set; promotion totals are written only when a sales promotion
		// is attached.
		if (_salesPromotion != null)
		{
			_salesPromotion.setNetValue(netPromotionValue);
			_salesPromotion.setGrossValue(grossPromotionValue);
			_salesPromotion.setNetDiscountValue(netPromotionDiscountValue);
			_salesPromotion.setGrossDiscountValue(grossPromotionDiscountValue);
		}
	
		this.notifyDocumentValueChanged();
	}
	
	@Override
	public boolean canChooseSupplierOnPosition()
		throws Exception
	{
		boolean canChooseSupplierOnPosition = false;
	
		// A document with a sales promotion never allows choosing a supplier per position.
		if (this.getSalesPromotion() == null)
		{
			canChooseSupplierOnPosition = super.canChooseSupplierOnPosition();
		}
		
		return canChooseSupplierOnPosition;
	}
	
	public int checkBenefitRestriction()
		throws Exception
	{
		// Checks the document's own gift benefits with checkCanceled off.
		return this.checkBenefitRestriction(_giftBenefits, false);
	}
	
	// Returns 0 when all restrictions hold, 1 when a restriction's quantity is exceeded, 2 on a unit mismatch.
	public int checkBenefitRestriction(List<SalesPromotionGiftBenefit> giftBenefits, boolean checkCanceled)
		throws Exception
	{
		int result = 0;

		if (_salesPromotion != null)
		{
			List<SalesPromotionBenefitRestrictionDefinition> restrictionDefinitions = _salesPromotion.getContent()
					.getSalesPromotionBenefitRestrictionConfiguration();

			for(SalesPromotionBenefitRestrictionDefinition restrictionDefinition : restrictionDefinitions)
			{
				if (restrictionDefinition.isActive())
				{
					int productsInGroup = 0;

					if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.BenefitsCount))
					{
						productsInGroup = this.benefitAmountForRestrictionGroup(giftBenefits, restrictionDefinition, checkCanceled);
					}
					else if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
					{
						productsInGroup = this.differentBenefitAmountForRestrictionGroup(giftBenefits, restrictionDefinition, checkCanceled);
					}
					
					if (restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId()!= null)
					{
						// Multiplicity is taken from the threshold the restriction points to. An
						// id with no threshold leaves the restriction's earlier multiplicity in
						// place.
						SalesPromotionConditionThreshold threshold= _salesPromotion.getConditionTresholdCollection().
								get(restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId());
						
						if (threshold != null)
						{
							Integer multiplicity = threshold.getMultiplicity();
							restrictionDefinition.setMultiplicity(multiplicity);
						}
					}
					
					List<Pair<Integer, Integer>> restrictionElements = restrictionDefinition.getElementDefinition();
					Iterator<Pair<Integer, Integer>> re = restrictionElements.iterator();
					Iterator<SalesPromotionGiftBenefit> giftIterator = giftBenefits.iterator();

					if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.DifferentBenefitsCount) == false)
					{
						while (giftIterator.hasNext())
						{
							SalesPromotionGiftBenefit benefit = giftIterator.next();
							
							BigDecimal benefitPseudoQuantity = benefit.getUserModifiedPseudoQuantity();
							
							// Only benefits the user gave a positive quantity are checked for unit
							// agreement.
							if ((benefitPseudoQuantity != null) && (benefitPseudoQuantity.compareTo(BigDecimal.ZERO) > 0))
							{
								while (re.hasNext())
								{
									Pair<Integer, Integer> element = re.next();
									if (element.second.equals(benefit.getEntityElementId()))
									{
										if ((benefit.getUnitId() != null) && (restrictionDefinition.getUnitId() != null))
										{
											if (benefit.getUnitId().equals(restrictionDefinition.getUnitId()) == false)
											{
												result = 2;
												// Leaves only the element loop. The gift loop goes
												// on, and result stays 2 unless a later return
												// replaces it.
												break;
											}
										}
									}
								}
							}
						}

						if (restrictionDefinition.getUnitId() == null)
						{
							// Any restriction other than DifferentBenefitsCount that has no unit
							// ends the whole check with 2. This happens before its quantity is
							// compared and before later restrictions are seen.
							return 2;
						}
					}
					
					BigDecimal restrictionQuantity = restrictionDefinition.getQuantity();
					BigDecimal productsCount = new BigDecimal(productsInGroup);

					// Stops at the first active restriction whose count exceeds its quantity and
					// records it for the caller. This 1 also wins over a 2 already set by a unit
					// mismatch. Example: 5 benefits in the group against a quantity of 4 gives 1
					// and a stored count of 5.
					if (productsCount.compareTo(restrictionQuantity) > 0)
					{
						_invalidBenefitRestrictionDefinition = restrictionDefinition;
						_invalidBenefitRestrictionCount = productsInGroup;
						return 1;
					}
				}
			}
		}
		return result;
	}

	public void checkSalesPromotionConsistency()
			throws Exception
	{
		SalesPromotion promotion = this.getSalesPromotion();

		if (promotion != null)
		{
			Collection<SalesPromotionConditionThreshold> tresholdCollection = promotion.getConditionTresholdCollection().values();
			
			List<SalesPromotionPriceBenefit> priceBenefitList;
			
			for (SalesPromotionConditionThreshold conditionTreshold : tresholdCollection)
			{
				priceBenefitList = conditionTreshold.getPriceBenefitList();
				checkPriceBenefits(priceBenefitList);
			}
		}
	}
	
	public void clearAllSuggestedPromotionCollection() throws Exception
	{
		this.clearSuggestedPromotionCollection();
		this.clearCloseToBeRealizedPromotionCollection();
	}
	
	/**
	 * The copy and its connections are cleared together so neither keeps entries for the other.
	 */
	public void clearBenefitsCopy()
		throws Exception
	{
		_giftBenefitsCopy.clear();
		_gitfBenefitConnections.clear();
	}
	
	public void clearCreatedPromotionalDocument()
		throws Exception
	{
		_createdPromotionalDocument = null;
	}
	
	public void clearSelectedLines()
		throws Exception
	{
		// Marks the clear as in progress. It is reset only at the end, so an exception on the way
		// leaves it set.
		_isClearing = true;

		this.setNumberOfPackages(null);
		_isAnySuggestedPromotion = false;
		_isAnyCloseToBeRealizedPromotion = false;
		_processingSuggestedPromotionRealization = false;

		boolean isPriceAndQuantityMesure = this.isPriceAndQuantityMeasure();

		for(BasicDocumentLine item :_lines)
		{
			BigDecimal quantity = item.getQuantity();

			if (quantity == null)
			{
				quantity = BigDecimal.ZERO;
			}

			BigDecimal price = item.getPrice();

			// Lines without a positive quantity are skipped. The exception is a document that
			// measures price and quantity, where a line with a price is still cleared.
			if (quantity.compareTo(BigDecimal.ZERO) != 1
					&&	(!isPriceAndQuantityMesure
							||	price == null))
			{
				continue;
			}

			this.setSelectedLine(item);
			BasicDocumentLineEx lineEx = this.getSelectedLine();

			lineEx.setQuantity(null);

			if (isPriceAndQuantityMesure)
			{
				lineEx.setPrice(null);
			}

			lineEx.persist();
		}

		// Emptied only after every line was persisted. Totals are then recalculated on the emptied
		// state before the thresholds are cleared and the listener is told.
		_gratises.clear();
		_giftBenefits.clear();
		_lines.clear();

		this.calculateValues();

		SalesPromotion promotion = this.getSalesPromotion();

		if (promotion != null)
		{
			promotion.getConditionTresholdCollection().clear();
		}

		if (_afterClear != null)
		{
			_afterClear.cleared();
		}

		_isClearing = false;
	}
	
	public void clearUserDefinedGiftBenefitsQuantities()
		throws Exception
	{
		_userModifiedGrantedBenefitsQuantities.clear();
	}
	
	public void clearUserDefinedGiftBenefitsQuantity(Integer salesPromotionGiftBenefitId)
	{
		_userModifiedGrantedBenefitsQuantities.remove(salesPromotionGiftBenefitId);
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// The copy drops all listeners so changes on it do not call back into whoever listens to
		// the original.
		BasicDocument bd = (BasicDocument)super.clone();

		bd.setOnPriceBenefitsChanged(null);
		bd.setOnCalculatePromotion(null);
		
		try
		{
			bd.setOnInventoryEntryChanged(null);
			bd.setOnSupplierChanged(null);
			bd.setAfterClear(null);
			
			bd.getSelectedLine().setOnLineChanged(null);
		}
		catch (Exception exp)
		{
			// A failure while detaching is handled here instead of thrown, and the copy is still
			// returned.
			ExceptionHandler.handleException(exp);
		}
		
		return bd;		
	}
	
	public void continueStandardDocument()
		throws Exception
	{
		if (_onCalculateSuggestedPromotion != null)
		{
			_onCalculateSuggestedPromotion.beforeCalculating();
		}
	}
	
	@Override
	public Document createDocumentForSupplier(Integer supplierPartyRoleId)
			throws Exception
	{
		BasicDocument document = (BasicDocument) super.createDocumentForSupplier(supplierPartyRoleId);
		
		if (document != null)
		{
			AvailabilityCheckDocument availabilityCheckDocument = this.getRelatedAvailabilityCheckDocument();
			
			if (availabilityCheckDocument != null)
			{
				DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
				
				Boolean allowMultipleExecutionInCommunication = documentDefinition.isAllowMultipleExecutionInCommunication();
				
				// Unboxes the Boolean, so a definition returning null throws here. The check
				// document is carried over only when multiple execution in a communication is not
				// allowed.
				if (allowMultipleExecutionInCommunication == false)
				{
					document.setRelatedAvailabilityCheckDocument(availabilityCheckDocument);
				}
			}

			document.setRelatedCommunicationTaskId(this.getRelatedCommunicationTaskId());
			document.setCommunicationTaskId(this.getCommunicationTaskId());
			
			for(BasicDocumentLine line :_lines)
			{
				if (line.isLineUndeleted())
				{
					Integer currentSupplierPartyRoleId = line.getSupplierPartyRoleId();
					
					// A line moves only when its supplier matches the requested one, with null
					// matching only null. Moved lines are marked to delete in this document.
					if ((supplierPartyRoleId == null) && (currentSupplierPartyRoleId == null))
					{
						document.createNewDocumentLine(line);
						line.setMarkedToDelete(true);
					}
					else if ((supplierPartyRoleId != null) && (currentSupplierPartyRoleId != null))
					{
						if (supplierPartyRoleId.compareTo(currentSupplierPartyRoleId) == 0)
						{
							document.createNewDocumentLine(line);
							line.setMarkedToDelete(true);					
						}
					}
				}
			}
			
			// Budget data is loaded after all lines are copied and before the new document's
			// totals are calculated.
			if (document.usesBudgets())
			{
				document.loadBudgetTypeData();
				document.loadBudgetData(false);
				document.loadBudgetsForProducts();
			}
		
			document.calculateValues();
			document.initializeUserDocumentTimeLog();
		}
		
		return document;
	}
}
