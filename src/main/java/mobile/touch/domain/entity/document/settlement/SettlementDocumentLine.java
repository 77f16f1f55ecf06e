/*
 * Represents one line of a settlement document. The line settles a position of an earlier
 * (settled) document either by an amount or by a quantity, and a quantity may carry a price. Most
 * setters store a field, raise onPropertyChange and call modified. Several setters set off chains
 * of recalculation: setSettledQuantity recomputes the pseudo-quantity, then the price, value and
 * tax, then whether cancelling is enabled; setUnitId re-derives every quantity from its
 * pseudo-quantity. The settled document, the netto flag, the tax info and the sales promotion of
 * the derived-from document are loaded lazily and cached on the line. The checks compare settled
 * plus cancelled against the remaining value and, when the document works on inventory, the
 * product's total quantity against stock.
 */
package mobile.touch.domain.entity.document.settlement;

import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.Tax;
import mobile.touch.domain.entity.promotion.PromotionalCampaign;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.service.UnitCalculator;

public class SettlementDocumentLine
	extends DocumentLine
{
	/**
	 * Translated once, when the class loads; getUIDocumentValueLabel chooses between this and
	 * VALUE_MEASURE_NAME, and getUnitName shows VALUE_DOCUMENT_UNIT_NAME for value-measure lines.
	 */
	private final static String QUANTITY_MEASURE_NAME = Dictionary.getInstance().translate(
		"6191bebc-4ae7-46e5-8646-024c2b5c31c9", "Ilość", ContextType.UserMessage);
	private final static String VALUE_DOCUMENT_UNIT_NAME = Dictionary.getInstance().translate(
		"bbb305f2-e528-4b21-b063-d2b0b05c741a", "wartość", ContextType.UserMessage);
	private final static String VALUE_MEASURE_NAME = Dictionary.getInstance().translate(
		"82056ede-7097-43df-9f80-652b11609d63", "Wartość", ContextType.UserMessage);

	/**
	 * Key that getSettledDocument uses to load _settledDocument on its first call.
	 */
	private Integer                        _settledDocumentId;
	private Integer                        _settledDocumentStereotypeId;
	/**
	 * Cache filled by getSettledDocument or setSettledDocument; whichever load flags are used
	 * first decide what the cached instance contains.
	 */
	private Document                       _settledDocument;
	private String                         _settledDocumentTypeName;
	private Date                           _documentCreateDate;
	/**
	 * Settled amounts in net and gross; in a value measure the side matching isNetto is entered
	 * and calculateValue derives the other.
	 */
	private BigDecimal                     _settledNetValue;
	private BigDecimal                     _settledGrossValue;
	private BigDecimal                     _positionSettledNetValue;
	private BigDecimal                     _positionSettledGrossValue;
	/**
	 * Paired with _remainingValue as a ratio when no taxation rate is known: the other side of an
	 * amount is entered / remaining × reverted.
	 */
	private BigDecimal						_remainingRevertedValue;
	private BigDecimal                     _settledNetPrice;
	private BigDecimal                     _settledGrossPrice;
	private BigDecimal                     _tax;
	private BigDecimal						_taxationRate;
	private Integer                        _salesTaxPolicy;
	private String                         _documentRemarks;
	private BigDecimal                     _positionValue;
	private BigDecimal                     _positionNetValue;
	private BigDecimal                     _positionGrossValue;
	private BigDecimal                     _positionSettledValue;
	private BigDecimal                     _positionSettledQuantity;
	private BigDecimal                     _positionSettledPseudoQuantity;
	private BigDecimal					  _remainingNetValue;
	private BigDecimal					  _remainingGrossValue;
	/**
	 * Upper bound for settled plus cancelled; for quantity lines calculatePositionRemainingQuanity
	 * overwrites it with the remaining quantity in the selected unit.
	 */
	private BigDecimal					  _remainingValue;
	private BigDecimal                     _positionQuantity;
	private BigDecimal                     _positionPseudoQuantity;
	private BigDecimal					  _positionRemainingQuantity;
	private BigDecimal					  _positionRemainingPseudoQuantity;
	
	private String                         _clientName;
	private String                         _documentNumber;
	private String                         _employeeName;
	/**
	 * Defaults to 1; its setter notifies listeners but, unlike most setters, does not mark the
	 * line modified.
	 */
	private int                            _isEditFromRestriction = 1;
	private Boolean                        _isIncluded            = false;
	private BigDecimal                     _cancelledGrossValue;
	private BigDecimal                     _cancelledNetValue;
	/**
	 * Recomputed by evaluateEnableCancel whenever a settled value or quantity changes;
	 * getUIEnableCancel exposes it as 1 or 0.
	 */
	private boolean                        _uiEnableCancel        = true;

	private Integer                        _settledDocumentDefinitionId;
	private Integer                        _settledEntityId;
	private Integer                        _settledEntityElementId;
	/**
	 * Quantity in the selected unit and its pseudo-quantity counterpart;
	 * calculatePseudoCancelledQuantity keeps them in step.
	 */
	private BigDecimal                     _cancelledQuantity;
	private BigDecimal                     _pseudoCancelledQuantity;
	/**
	 * Copied from the document definition in initialize; drives which texts and fields the UI
	 * getters show.
	 */
	private DocumentDetailLevel            _detailLevel;
	private Integer                        _settlementDocumentLineId;
	/**
	 * Lazily filled by isNetto and then reused for the line's lifetime.
	 */
	private Boolean                        _isNetto;
	/**
	 * Together with _settlementDocumentLineId decides getUICanDeleteLine.
	 */
	private boolean						  _isPersisted;
	private boolean						  _isLockFullSettlement;
	/**
	 * Guard for loadSalesPromotion; once true, no further lookup of the derived-from document is
	 * done.
	 */
	private boolean                        _isInPromotionChecked;
	private boolean                        _didBudgetsLoaded;
	private SalesPromotion                 _derivedFromDocumentSalesPromotion;
	/**
	 * Fetched once by reloadTax and reused for later product changes.
	 */
	private Tax							  _taxInfo;
	private SalesPromotionDefinition       _derivedFromDocumentSalesPromotionDefinition;
	private Integer						  _salesPromotionEntityElementId;
	private boolean						  _isPromotionChecked;

	public SettlementDocumentLine(SettlementDocument document)
		throws Exception
	{
		// initialize runs after the base constructor so that _document is already set; it reads
		// the document id and definition, so the document must have a definition.
		super(EntityType.SettlementDocumentLine.getEntity(), document);

		this.initialize();
	}

	public static SettlementDocumentLine find(int id)
		throws Exception
	{
		// Lookup uses the settlement line's own key name, not the base document line id.
		EntityIdentity entityIdentity = new EntityIdentity("SettlementDocumentLineId", id);

		SettlementDocumentLine result;
		result = (SettlementDocumentLine)EntityElementFinder.find(
			entityIdentity, EntityType.SettlementDocumentLine.getEntity());

		return result;
	}

	/**
	 * Converts the inventory amount held in pseudo-units into the selected unit; with no unit the
	 * result is zero, and with no pseudo-amount the inventory quantity is left untouched and no
	 * event is raised.
	 */
	public void calculateInventoryQuantity()
		throws Exception
	{
		if (_inventoryPseudoQuantity != null)
		{
			BigDecimal result = BigDecimal.ZERO;

			if (_unitId != null)
			{
				ProductUnit productUnit = _units.get(_unitId);
				result = UnitCalculator.quanityFromPseudoQuantity(_inventoryPseudoQuantity, productUnit);
			}

			_quantityInInventory = result;
		}
	}

	/**
	 * Only for quantity-with-price definitions: converts the base-unit price into the selected
	 * unit and derives the other side from the taxation rate. The entered side follows isNetto,
	 * net prices first deriving gross and gross prices first deriving net. With no unit resolved,
	 * both prices become zero.
	 */
	public void calculatePrice()
		throws Exception
	{
		boolean isQuantityAndPrice = this.isQuantityMeasureWithPrice();

		if (isQuantityAndPrice)
		{
			ProductUnit unit = _units.get(this.getUnitId());
			ProductUnit baseUnit = this.getBaseUnit();

			BigDecimal netto = BigDecimal.ZERO;
			BigDecimal brutto = BigDecimal.ZERO;

			if (unit != null)
			{
				if (this.isNetto())
				{
					netto = UnitCalculator.calculatePrice(_baseNetPrice, baseUnit, unit);
					brutto = DocumentMath.calculateGross(netto, this.getTaxationRate());
				}
				else
				{
					brutto = UnitCalculator.calculatePrice(_baseGrossPrice, baseUnit, unit);
					netto = DocumentMath.calculateNetto(brutto, this.getTaxationRate());
				}
			}

			// _copyMode is raised around the setters and the value and tax recalculation and
			// lowered afterwards; it is an inherited flag read outside this method.
			_copyMode = true;
			this.setSettledGrossPrice(brutto);
			this.setSettledNetPrice(netto);
			// Value must be recalculated before tax, because calculateTax subtracts the settled
			// net value from the settled gross value that calculateValue has just set.
			this.calculateValue();
			this.calculateTax();
			_copyMode = false;
		}
	}

	/**
	 * Falls back to zero rather than null when either the cancelled quantity or the unit is
	 * missing.
	 */
	public void calculatePseudoCancelledQuantity()
		throws Exception
	{
		if (_cancelledQuantity != null && _unitId != null)
		{
			_pseudoCancelledQuantity = this.getNormalizedPseudoQuantityFromQuantity(_cancelledQuantity, _unitId,
				BigDecimal.ZERO);
		}
		else
		{
			_pseudoCancelledQuantity = BigDecimal.ZERO;
		}
	}

	/**
	 * Same rule for the settled quantity: missing quantity or unit gives a pseudo-quantity of
	 * zero.
	 */
	public void calculatePseudoQuantity()
		throws Exception
	{
		if (_quantity != null && _unitId != null)
		{
			_pseudoQuantity = this.getNormalizedPseudoQuantityFromQuantity(_quantity, _unitId, BigDecimal.ZERO);
		}
		else
		{
			_pseudoQuantity = BigDecimal.ZERO;
		}
	}

	/**
	 * Sets the cancelled part to whatever remains unsettled. Reads _remainingValue
	 * unconditionally, so the remaining value must be set before the call.
	 */
	public void cancelSettleValue()
		throws Exception
	{
		if (this.isValueMeasure())
		{
			double lineRemainingValue = _remainingValue.doubleValue();
			double lineSettled;

			if (this.isNetto())
			{
				lineSettled = _settledNetValue == null ? 0.0 : _settledNetValue.doubleValue();
			}
			else
			{
				lineSettled = _settledGrossValue == null ? 0.0 : _settledGrossValue.doubleValue();
			}

			// Clamped at zero and rounded to two places; e.g. remaining 100, settled net 30.25
			// gives 69.75, while settled 120 gives 0.00.
			double valueToSave = Math.max(0.0, lineRemainingValue - lineSettled);

			if (this.isNetto())
			{
				this.setCancelledNetValue(new BigDecimal(valueToSave).setScale(2, RoundUtils.Round));
			}
			else
			{
				this.setCancelledGrossValue(new BigDecimal(valueToSave).setScale(2, RoundUtils.Round));
			}
		}
		else
		{
			// Quantity branch: remaining minus the settled quantity, without clamping, because
			// only positive differences are stored.
			double lineRemainingValue = _remainingValue.doubleValue();
			double lineSettled = _quantity == null ? 0.0 : _quantity.doubleValue();
			double valueToSave = lineRemainingValue - lineSettled;

			// Differences below the threshold are treated as nothing left to cancel.
			boolean saveValue = valueToSave > 0.0005;

			if (saveValue)
			{
				// Stored from the double without rounding, e.g. remaining 10 and quantity 7.5 give
				// 2.5; remaining 12 and quantity 12 give 0, which clears the value to null.
				this.setCancelledQuantity(new BigDecimal(valueToSave));
			}
			else
			{
				this.setCancelledQuantity(null);
			}
		}
	}

	/**
	 * Lines are equal when they point at the same settled entity and element, have the same state,
	 * and have either the same line id or no ids at all. A missing settled entity or element id on
	 * either side makes them unequal unless both are the same object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = true;

		if (this != obj)
		{
			if (!(obj instanceof SettlementDocumentLine))
			{
				isEqual = false;
			}
			else
			{
				SettlementDocumentLine settlementDocumentLine = (SettlementDocumentLine)obj;

				// Both identifying pairs must be non-null; two lines lacking settled ids compare
				// unequal even if everything else matches.
				isEqual =
					_settledEntityId != null
					&& _settledEntityElementId != null
					&& settlementDocumentLine._settledEntityId != null
					&& settlementDocumentLine._settledEntityElementId != null
					?
					(_settledEntityId.equals(settlementDocumentLine._settledEntityId)
					&& _settledEntityElementId.equals(settlementDocumentLine._settledEntityElementId))
					:
					false;
				isEqual = isEqual && this.getState().equals(settlementDocumentLine.getState());

				if (isEqual == true)
				{
					// Two unsaved lines (both ids null) for the same settled element and state
					// count as equal; one saved and one unsaved do not.
					isEqual =
						(_settlementDocumentLineId == null && settlementDocumentLine._settlementDocumentLineId == null)
						|| (_settlementDocumentLineId != null && settlementDocumentLine._settlementDocumentLineId != null
						&& _settlementDocumentLineId.equals(settlementDocumentLine._settlementDocumentLineId));
				}
			}
		}

		return isEqual;
	}

	/**
	 * Wyszukuje cechę o podanym id
	 *
	 * @param attributeId Id cechy
	 * @return wyszukana wartość cechy
	 * @throws Exception
	 */
	public AttributeValue getAttributeValue(int attributeId)
		throws Exception
	{
		// Searched in order: simple, then one-of-many, then many-of-many attributes; the first hit
		// wins and null means none has the id.
		AttributeValue attributeValue = this.getSimpleAttributes().get(attributeId);
		attributeValue = attributeValue != null ? attributeValue : this.getOneOfManyAttributes().get(attributeId);
		attributeValue = attributeValue != null ? attributeValue : this.getManyOfManyAttributes().get(attributeId);

		return attributeValue;
	}

	/**
	 * The settled quantity, the settled amounts and the unit share one read-only behaviour, whose
	 * value is the document's auto-complete flag; all other properties defer to the base class.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName)
		throws Exception
	{
		PropertyBehavior result;

		if (propertyName.equals("SettledQuantity"))
		{
			result = this.getReadOnlyBehavior(propertyName);
		}
		else
			if (propertyName.equals("SettledGrossValue"))
			{
				result = this.getReadOnlyBehavior(propertyName);
			}
			else
				if (propertyName.equals("SettledNetValue"))
				{
					result = this.getReadOnlyBehavior(propertyName);
				}
				else
					if (propertyName.equals("UnitId"))
					{
						result = this.getReadOnlyBehavior(propertyName);
					}
					else
					{
						result = super.getBehaviors(propertyName);
					}

		return result;
	}

	public BigDecimal getCancelledGrossValue()
	{
		return _cancelledGrossValue;
	}

	public void setCancelledGrossValue(BigDecimal cancelledGrossValue)
		throws Exception
	{
		_cancelledGrossValue = cancelledGrossValue;
		this.onPropertyChange("CancelledGrossValue", _cancelledGrossValue);
		this.modified();
	}

	public BigDecimal getCancelledNetValue()
	{
		return _cancelledNetValue;
	}

	public void setCancelledNetValue(BigDecimal cancelledNetValue)
		throws Exception
	{
		_cancelledNetValue = cancelledNetValue;
		this.onPropertyChange("CancelledNetValue", _cancelledNetValue);
		this.modified();
	}

	public BigDecimal getCancelledQuantity()
	{
		return _cancelledQuantity;
	}

	/**
	 * Recomputes the pseudo-cancelled quantity before notifying, so listeners see both fields
	 * consistent.
	 */
	public void setCancelledQuantity(BigDecimal cancelledQuantity)
		throws Exception
	{
		if (cancelledQuantity != null)
		{
			_cancelledQuantity = cancelledQuantity;
		}
		else
		{
			_cancelledQuantity = null;
		}
		this.calculatePseudoCancelledQuantity();
		this.onPropertyChange("CancelledQuantity", _cancelledQuantity);
		this.modified();
	}

	public String getClientName()
	{
		return _clientName;
	}

	public void setClientName(String clientName)
		throws Exception
	{
		_clientName = clientName;
		this.onPropertyChange("ClientName", _clientName);
		this.modified();
	}

	public String getComment()
	{
		return _comment;
	}

	public void setComment(String comment)
		throws Exception
	{
		_comment = comment;
		this.onPropertyChange("Comment", _comment);
		this.modified();
	}

	public boolean getDidBudgetsLoaded()
	{
		return _didBudgetsLoaded;
	}

	/**
	 * Also marks the promotion as checked, so a true value stops loadSalesPromotion from loading
	 * the settled document.
	 */
	public void setDidBudgetsLoaded(boolean doesSettledDocumentSalesPromotionDefinitionExist)
	{
		_didBudgetsLoaded = doesSettledDocumentSalesPromotionDefinitionExist;
		_isInPromotionChecked = _didBudgetsLoaded;
	}

	@Override
	public SettlementDocument getDocument()
	{
		// Cast is valid because the only constructor takes a SettlementDocument.
		return (SettlementDocument)_document;
	}

	public Date getDocumentCreateDate()
	{
		return _documentCreateDate;
	}

	public void setDocumentCreateDate(Date documentCreateDate)
		throws Exception
	{
		_documentCreateDate = documentCreateDate;
		this.onPropertyChange("DocumentCreateDate", documentCreateDate);
		this.modified();
	}

	public Integer getDocumentId()
	{
		return _documentId;
	}

	public void setDocumentId(Integer documentId)
		throws Exception
	{
		_documentId = documentId;
		this.onPropertyChange("DocumentId", _documentId);
		this.modified();
	}

	@Override
	public Integer getDocumentLineId()
	{
		// Returns the settlement line's own id, so base-class code sees that id as the line id.
		return _settlementDocumentLineId;
	}

	public String getDocumentNumber()
	{
		return _documentNumber;
	}

	public void setDocumentNumber(String documentNumber)
		throws Exception
	{
		_documentNumber = documentNumber;
		this.onPropertyChange("DocumentNumber", _documentNumber);
		this.modified();
	}

	public String getDocumentRemarks()
	{
		return _documentRemarks;
	}

	public void setDocumentRemarks(String documentRemarks)
		throws Exception
	{
		_documentRemarks = documentRemarks;
		this.onPropertyChange("DocumentRemarks", _documentRemarks);
		this.modified();
	}

	public String getEmployeeName()
	{
		return _employeeName;
	}

	public void setEmployeeName(String employeeName)
		throws Exception
	{
		_employeeName = employeeName;
		this.onPropertyChange("EmployeeName", _employeeName);
		this.modified();
	}

	public BigDecimal getInventoryQuantity()
	{
		return _quantityInInventory;
	}

	public void setInventoryQuantity(BigDecimal inventoryQuantity)
		throws Exception
	{
		_quantityInInventory = inventoryQuantity;
		this.onPropertyChange("InventoryQuantity", _quantityInInventory);
		this.modified();
	}

	public BigDecimal getInventoryQuantityInPseudoUnit()
	{
		return _inventoryPseudoQuantity;
	}

	/**
	 * Re-derives the inventory quantity in the selected unit before notifying.
	 */
	public void setInventoryQuantityInPseudoUnit(BigDecimal inventoryQuantityInPseudoUnit)
		throws Exception
	{
		_inventoryPseudoQuantity = inventoryQuantityInPseudoUnit;
		this.calculateInventoryQuantity();
		this.onPropertyChange("InventoryQuantityInPseudoUnit", _inventoryPseudoQuantity);
		this.modified();
	}

	public int getIsEditFromRestriction()
	{
		return _isEditFromRestriction;
	}

	public void setIsEditFromRestriction(int isEditFromRestriction)
		throws Exception
	{
		_isEditFromRestriction = isEditFromRestriction;
		this.onPropertyChange("IsEditFromRestriction", _isEditFromRestriction);
	}

	public Boolean getIsIncluded()
	{
		return _isIncluded;
	}

	public void setIsIncluded(Boolean isIncluded)
		throws Exception
	{
		_isIncluded = isIncluded;
		this.onPropertyChange("IsIncluded", _isIncluded);
		this.modified();
	}

	public BigDecimal getPositionGrossValue()
	{
		return _positionGrossValue;
	}

	public void setPositionGrossValue(BigDecimal positionGrossValue)
		throws Exception
	{
		_positionGrossValue = positionGrossValue;
		this.onPropertyChange("PositionGrossValue", _positionGrossValue);
		this.modified();
	}

	public BigDecimal getPositionNetValue()
	{
		return _positionNetValue;
	}

	public void setPositionNetValue(BigDecimal positionNetValue)
		throws Exception
	{
		_positionNetValue = positionNetValue;
		this.onPropertyChange("PositionNetValue", _positionNetValue);
		this.modified();
	}

	@Nullable
	public BigDecimal getPositionPseudoQuantity()
	{
		return _positionPseudoQuantity;
	}

	public void setPositionPseudoQuantity(@Nullable BigDecimal positionPseudoQuantity)
		throws Exception
	{
		_positionPseudoQuantity = positionPseudoQuantity;
		this.onPropertyChange("PositionPseudoQuantity", _positionPseudoQuantity);
		this.modified();
	}

	@Nullable
	public BigDecimal getPositionQuantity()
	{
		return _positionQuantity;
	}

	public void setPositionQuantity(@Nullable BigDecimal positionQuantity)
		throws Exception
	{
		if (positionQuantity != null)
		{
			_positionQuantity = positionQuantity;
		}
		else
		{
			_positionQuantity = null;
		}
		this.onPropertyChange("PositionQuantity", _positionQuantity);
		this.modified();
	}
	
	@Nullable
	public BigDecimal getPositionRemainingPseudoQuantity()
	{
		return _positionRemainingPseudoQuantity;
	}

	public void setPositionRemainingPseudoQuantity(@Nullable BigDecimal positionRemainingPseudoQuantity)
		throws Exception
	{
		if (positionRemainingPseudoQuantity != null)
		{
			_positionRemainingPseudoQuantity = positionRemainingPseudoQuantity;
		}
		else
		{
			_positionRemainingPseudoQuantity = null;
		}
		this.onPropertyChange("PositionRemainingPseudoQuantity", _positionRemainingPseudoQuantity);
		this.modified();
	}
	
	@Nullable
	public BigDecimal getPositionRemainingQuantity()
	{
		return _positionRemainingQuantity;
	}

	public void setPositionRemainingQuantity(@Nullable BigDecimal positionRemainingQuantity)
		throws Exception
	{
		if (positionRemainingQuantity != null)
		{
			_positionRemainingQuantity = positionRemainingQuantity;
		}
		else
		{
			_positionRemainingQuantity = null;
		}
		this.onPropertyChange("PositionRemainingQuantity", _positionRemainingQuantity);
		this.modified();
	}

	public BigDecimal getPositionSettledGrossValue()
	{
		return _positionSettledGrossValue;
	}

	public void setPositionSettledGrossValue(BigDecimal positionSettledGrossValue)
		throws Exception
	{
		_positionSettledGrossValue = positionSettledGrossValue;
		this.onPropertyChange("PositionSettledGrossValue", _positionSettledGrossValue);
		this.modified();
	}

	public BigDecimal getPositionSettledNetValue()
	{
		return _positionSettledNetValue;
	}

	public void setPositionSettledNetValue(BigDecimal positionSettledNetValue)
		throws Exception
	{
		_positionSettledNetValue = positionSettledNetValue;
		this.onPropertyChange("PositionSettledNetValue", _positionSettledNetValue);
		this.modified();
	}

	@Nullable
	public BigDecimal getPositionSettledPseudoQuantity()
	{
		return _positionSettledPseudoQuantity;
	}

	public void setPositionSettledPseudoQuantity(@Nullable BigDecimal positionSettledPseudoQuantity)
		throws Exception
	{
		_positionSettledPseudoQuantity = positionSettledPseudoQuantity;
		this.onPropertyChange("PositionSettledPseudoQuantity", _positionSettledPseudoQuantity);
		this.modified();
	}
	
	@Nullable
	public BigDecimal getPositionSettledQuantity()
	{
		return _positionSettledQuantity;
	}

	public void setPositionSettledQuantity(@Nullable BigDecimal positionSettledQuantity)
		throws Exception
	{
		if (positionSettledQuantity != null)
		{
			_positionSettledQuantity = positionSettledQuantity;
		}
		else
		{
			_positionSettledQuantity = null;
		}
		this.onPropertyChange("PositionSettledQuantity", _positionSettledQuantity);
		this.modified();
	}

	public BigDecimal getPositionSettledValue()
	{
		return _positionSettledValue;
	}

	public void setPositionSettledValue(BigDecimal positionSettledValue)
		throws Exception
	{
		_positionSettledValue = positionSettledValue;
		this.onPropertyChange("PositionSettledValue", _positionSettledValue);
		this.modified();
	}

	public BigDecimal getPositionValue()
	{
		return _positionValue;
	}

	public void setPositionValue(BigDecimal positionValue)
		throws Exception
	{
		_positionValue = positionValue;
		this.onPropertyChange("PositionValue", _positionValue);
		this.modified();
	}

	@Nullable
	public BigDecimal getPseudoCancelledQuantity()
	{
		return _pseudoCancelledQuantity;
	}

	/**
	 * Requires a unit: throws a LibraryException carrying a translated message otherwise. The
	 * quantity is then derived from the pseudo-amount, and null clears both fields.
	 */
	public void setPseudoCancelledQuantity(@Nullable BigDecimal pseudoCancelledQuantity)
		throws Exception
	{
		if (_unitId == null)
		{
			String message = Dictionary.getInstance().translate(
				"8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c", "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
				ContextType.Error);
			throw new LibraryException(message);
		}

		if (pseudoCancelledQuantity != null)
		{
			_pseudoCancelledQuantity = pseudoCancelledQuantity;
			_cancelledQuantity = this.getQuantityFromNormalizedPseudoQuantity(
				_pseudoCancelledQuantity, _unitId, BigDecimal.ZERO);
		}
		else
		{
			_pseudoCancelledQuantity = null;
			_cancelledQuantity = null;
		}
		// Only the CancelledQuantity event is raised; no separate event is raised for the
		// pseudo-amount.
		this.onPropertyChange("CancelledQuantity", _cancelledQuantity);
		this.modified();
	}

	/**
	 * Returns the pseudo-cancelled amount only when the document's warehouse-state flag is 1,
	 * otherwise zero. When the flag is 1 and no amount is set, the result is null. Exceptions are
	 * handed to ExceptionHandler and zero is returned.
	 */
	public BigDecimal getPseudoCancelledQuantityWithCase()
	{
		BigDecimal result = BigDecimal.ZERO;

		try
		{
			if (this.getDocument().canCancelSettlementDocumentChangeProductWarehouseState() == 1)
			{
				result = _pseudoCancelledQuantity;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}

	@Override
	public BigDecimal getPseudoQuantityForInventoryAction()
	{
		// Inventory actions use the settled pseudo-quantity rather than the cancelled one.
		return this.getPseudoQuantity();
	}

	/**
	 * Reverse of getValueForQuantity: divides an amount by the base price, choosing net or gross
	 * by isNetto, and returns null for definitions without a price. Example: a value of 25 with a
	 * base net price of 4 gives 6.2500.
	 */
	public BigDecimal getQuantityForValue(BigDecimal inventoryValue)
		throws Exception
	{
		BigDecimal quantity = null;

		if (this.isQuantityMeasureWithPrice())
		{
			// A zero value, or a zero price below, yields zero without dividing.
			if (inventoryValue.compareTo(BigDecimal.ZERO) == 0)
			{
				quantity = BigDecimal.ZERO;
			}
			else
			{
				if (this.isNetto())
				{
					if (_baseNetPrice.compareTo(BigDecimal.ZERO) == 0)
					{
						quantity = BigDecimal.ZERO;
					}
					else
					{
						quantity = inventoryValue.divide(_baseNetPrice, RoundUtils.RoundMathContext).setScale(
							4, RoundUtils.Round);
					}
				}
				else
				{
					if (_baseGrossPrice.compareTo(BigDecimal.ZERO) == 0)
					{
						quantity = BigDecimal.ZERO;
					}
					else
					{
						quantity = inventoryValue.divide(_baseGrossPrice, RoundUtils.RoundMathContext)
							.setScale(4, RoundUtils.Round);
					}
				}
			}
		}

		return quantity;
	}

	public BigDecimal getRemainingGrossValue()
	{
		return _remainingGrossValue;
	}

	public void setRemainingGrossValue(BigDecimal remainingGrossValue)
		throws Exception
	{
		_remainingGrossValue = remainingGrossValue;
		this.onPropertyChange("RemainingGrossValue", _remainingGrossValue);
		this.modified();
	}

	public BigDecimal getRemainingNetValue()
	{
		return _remainingNetValue;
	}

	public void setRemainingNetValue(BigDecimal remainingNetValue)
		throws Exception
	{
		_remainingNetValue = remainingNetValue;
		this.onPropertyChange("RemainingNetValue", _remainingNetValue);
		this.modified();
	}

	public BigDecimal getRemainingRevertedValue()
	{
		return _remainingRevertedValue;
	}

	public void setRemainingRevertedValue(BigDecimal remainingRevertedValue)
		throws Exception
	{
		_remainingRevertedValue = remainingRevertedValue;
		this.onPropertyChange("RemainingRevertedValue", _remainingRevertedValue);
		this.modified();
	}
	
	public BigDecimal getRemainingValue()
	{
		return _remainingValue;
	}

	public void setRemainingValue(BigDecimal remainingValue)
		throws Exception
	{
		_remainingValue = remainingValue;
		this.onPropertyChange("RemainingValue", _remainingValue);
		this.modified();
	}

	/**
	 * Triggers the one-time lazy load; the promotion comes from the document the settled document
	 * was derived from.
	 */
	@Override
	public SalesPromotion getSalesPromotion()
		throws Exception
	{
		this.loadSalesPromotion();
		return _derivedFromDocumentSalesPromotion;
	}

	/**
	 * Resolves a display name for a promotion dimension element, or null if it does not match this
	 * line's promotion.
	 */
	@Override
	public String getSalesPromotionDimensionElementName(
		BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
		Integer salesPromotionEntityElementId)
		throws Exception
	{
		String result = null;

		this.loadSalesPromotion();

		if (_derivedFromDocumentSalesPromotion != null)
		{
			switch (salesPromotionBudgetDimensionElementType)
			{
				case SalesPromotionType:
					// For a promotion-type dimension, the element id is compared with the
					// promotion's definition id, and the definition's name is returned on a match.
					if (_derivedFromDocumentSalesPromotion.getSalesPromotionDefinitionId() == salesPromotionEntityElementId.intValue())
					{
						result = _derivedFromDocumentSalesPromotionDefinition.getName();
					}
					break;
				case SalesPromotionCampaign:
					// For a campaign dimension, the campaign is looked up by id only when it
					// matches, and its name is used only if the lookup finds it.
					Integer promotionalCampaignId = _derivedFromDocumentSalesPromotion.getContent().getPromotionalCampaignId();
					if(promotionalCampaignId != null && promotionalCampaignId.intValue() == salesPromotionEntityElementId.intValue())
					{
						PromotionalCampaign camp = PromotionalCampaign.find(promotionalCampaignId);
						if(camp != null)
						{
							result = camp.getName();
						}
					}
					break;
				default:
					break;
			}
		}
		return result;
	}

	public Integer getSalesPromotionEntityElementId()
	{
		return _salesPromotionEntityElementId;
	}

	public void setSalesPromotionEntityElementId(Integer salesPromotionEntityElementId)
	{
		_salesPromotionEntityElementId = salesPromotionEntityElementId;
	}

	public Integer getSalesTaxPolicy()
	{
		return _salesTaxPolicy;
	}

	public void setSalesTaxPolicy(Integer salesTaxPolicy)
		throws Exception
	{
		_salesTaxPolicy = salesTaxPolicy;
		this.onPropertyChange("SalesTaxPolicy", _salesTaxPolicy);
		this.modified();
	}
	
	/**
	 * Returns 4 decimal places when the document definition names a divisibility marker and the
	 * selected unit carries it; otherwise 0, including when no unit or document is set.
	 */
	@Override
	public Integer getSelectedUnitPrecision()
	{
		Integer result = 0;

		if (_unitId != null)
		{
			Document document = this.getDocumentFromLine();

			if (document != null)
			{
				DocumentDefinition documentDefinition = document.getDocumentDefinition();
				Integer divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();

				if (divisibilityUnitMarkerDefinitionId != null)
				{
					ProductUnit selectedUnit = this.getSelectedUnit();
					if (selectedUnit.containsMarkerDefinition(divisibilityUnitMarkerDefinitionId))
					{
						result = 4;
					}
				}
			}
		}

		return result;
	}

	public Document getSettledDocument()
		throws Exception
	{
		// Default load is the full document with details.
		return this.getSettledDocument(false, true);
	}

	public void setSettledDocument(Document document)
	{
		_settledDocument = document;
	}
	
	/**
	 * Loads the settled document once by _settledDocumentId and caches it. The flags apply only to
	 * the first load: after loadSalesPromotion asks for a header without details, later calls,
	 * including the no-argument one, return that same header-only instance.
	 */
	public Document getSettledDocument(boolean onlyHeader, boolean loadDetails)
		throws Exception
	{
		if (_settledDocument == null)
		{
			EntityIdentity entityIdentity = new EntityIdentity("Id", _settledDocumentId);
			if(onlyHeader)
			{
				entityIdentity.addValue("OnlyHeader", true);

				// LoadDetails=false is added only for header-only loads; otherwise the
				// repository's default applies.
				if(loadDetails == false)
				{
					entityIdentity.addValue("LoadDetails", false);
				}
			}

			DocumentRepository documentRepository = _document.getDocumentRepository();
			_settledDocument = (Document)documentRepository.find(entityIdentity);
		}

		return _settledDocument;
	}

	public Integer getSettledDocumentDefinitionId()
	{
		return _settledDocumentDefinitionId;
	}

	/**
	 * The price-list collection is fetched for the settled definition only while none is held;
	 * later changes of the id keep the earlier collection.
	 */
	public void setSettledDocumentDefinitionId(Integer settledDocumentDefinitionId)
		throws Exception
	{
		_settledDocumentDefinitionId = settledDocumentDefinitionId;

		if (_priceListCollection == null)
		{
			_priceListCollection = _document.getPriceListCollection(_settledDocumentDefinitionId);
		}

		this.onPropertyChange("SettledDocumentDefinitionId", _settledDocumentDefinitionId);
		this.modified();
	}

	public Integer getSettledDocumentId()
	{
		return _settledDocumentId;
	}

	public void setSettledDocumentId(Integer settledDocumentId)
		throws Exception
	{
		_settledDocumentId = settledDocumentId;
		this.onPropertyChange("SettledDocumentId", _settledDocumentId);
		this.modified();
	}

	public Integer getSettledDocumentStereotypeId()
	{
		return _settledDocumentStereotypeId;
	}

	public void setSettledDocumentStereotypeId(Integer settledDocumentStereotypeId)
		throws Exception
	{
		_settledDocumentStereotypeId = settledDocumentStereotypeId;
		this.onPropertyChange("SettledDocumentStereotypeId", _settledDocumentStereotypeId);
		this.modified();
	}

	public String getSettledDocumentTypeName()
	{
		return _settledDocumentTypeName;
	}

	public void setSettledDocumentTypeName(String settledDocumentTypeName)
		throws Exception
	{
		_settledDocumentTypeName = settledDocumentTypeName;
		this.onPropertyChange("SettledDocumentTypeName", _settledDocumentTypeName);
		this.modified();
	}

	public Integer getSettledEntityElementId()
	{
		return _settledEntityElementId;
	}

	public void setSettledEntityElementId(Integer settledEntityElementId)
		throws Exception
	{
		_settledEntityElementId = settledEntityElementId;
		this.onPropertyChange("SettledEntityElementId", _settledEntityElementId);
		this.modified();
	}

	public Integer getSettledEntityId()
	{
		return _settledEntityId;
	}

	public void setSettledEntityId(Integer settledEntityId)
		throws Exception
	{
		_settledEntityId = settledEntityId;
		this.onPropertyChange("SettledEntityId", _settledEntityId);
		this.modified();
	}

	public BigDecimal getSettledGrossPrice()
	{
		return _settledGrossPrice;
	}

	public void setSettledGrossPrice(BigDecimal settledGrossPrice)
		throws Exception
	{
		_settledGrossPrice = settledGrossPrice;
		this.onPropertyChange("SettledGrossPrice", _settledGrossPrice);
		this.modified();
	}

	public BigDecimal getSettledGrossValue()
	{
		return _settledGrossValue;
	}

	/**
	 * Re-evaluates cancel availability before notifying; this may clear the cancelled amount when
	 * nothing remains to cancel.
	 */
	public void setSettledGrossValue(BigDecimal settledGrossValue)
		throws Exception
	{
		_settledGrossValue = settledGrossValue;
		this.evaluateEnableCancel();

		this.onPropertyChange("SettledGrossValue", _settledGrossValue);
		this.modified();
	}

	public BigDecimal getSettledNetPrice()
	{
		return _settledNetPrice;
	}

	public void setSettledNetPrice(BigDecimal settledNetPrice)
		throws Exception
	{
		_settledNetPrice = settledNetPrice;
		this.onPropertyChange("SettledNetPrice", _settledNetPrice);
		this.modified();
	}

	public BigDecimal getSettledNetValue()
	{
		return _settledNetValue;
	}

	public void setSettledNetValue(BigDecimal settledNetValue)
		throws Exception
	{
		_settledNetValue = settledNetValue;
		this.evaluateEnableCancel();

		this.onPropertyChange("SettledNetValue", _settledNetValue);
		this.modified();
	}
	
	/**
	 * Shows the remaining value, with the "C" format for value measures and "UA4" otherwise;
	 * without a document the format stays null. A null remaining value is shown as zero.
	 */
	public String getSettledPositionDisplayValue()
	{
		BigDecimal value = this.getRemainingValue();
		String format = null;
				
		if (_document != null)
		{
			format = this.isValueMeasure() ? "C" : "UA4";
		}
	
		if(value == null)
		{
			value = BigDecimal.ZERO;
		}
		
		return ValueFormatter.formatBigDecimalValue(value, format);
	}
	
	/**
	 * Settled quantity is stored in the base-class _quantity field; for value measures the same
	 * field holds the entered amount.
	 */
	public BigDecimal getSettledQuantity()
	{
		return _quantity;
	}

	/**
	 * Main entry point for the amount a user settles. Quantity lines recompute the
	 * pseudo-quantity, the price (and through it value and tax) and cancel availability, then
	 * raise both the Quantity and the SettledQuantity events. Value lines treat the argument as an
	 * amount.
	 */
	public void setSettledQuantity(BigDecimal quantity)
		throws Exception
	{
		_quantity = quantity;

		if (!this.isValueMeasure())
		{
			this.calculatePseudoQuantity();
			this.calculatePrice();

			this.evaluateEnableCancel();

			this.onPropertyChange("Quantity", _quantity);
			this.onPropertyChange("SettledQuantity", _quantity);
		}
		else
		{
			// Net or gross is chosen here by asking the price-list repository on each call rather
			// than using the cached isNetto; a null amount is stored as zero in the chosen settled
			// value.
			PriceListRepository priceListRepository = _document.getPriceListRepository();
			boolean isNetPrice = priceListRepository.getPriceType(_document.getDocumentDefinition()
				.getPriceTypeId());

			BigDecimal tmpQuantity = quantity == null ? BigDecimal.ZERO : quantity;

			if (isNetPrice)
			{
				this.setSettledNetValue(tmpQuantity);
			}
			else
			{
				this.setSettledGrossValue(tmpQuantity);
			}
		}

		this.modified();
	}

	public Integer getSettlementDocumentLineId()
	{
		return _settlementDocumentLineId;
	}

	public void setSettlementDocumentLineId(Integer settlementDocumentLineId)
		throws Exception
	{
		_settlementDocumentLineId = settlementDocumentLineId;
		this.onPropertyChange("SettlementDocumentLineId", _settlementDocumentLineId);
		this.modified();
	}

	public BigDecimal getTax()
	{
		return _tax;
	}

	public void setTax(BigDecimal tax)
		throws Exception
	{
		_tax = tax;
		this.onPropertyChange("Tax", _tax);
		this.modified();
	}

	public BigDecimal getTaxationRate()
	{
		return _taxationRate;
	}

	public void setTaxationRate(BigDecimal taxationRate)
		throws Exception
	{
		_taxationRate = taxationRate;
		this.onPropertyChange("TaxationRate", _taxationRate);
		this.modified();
	}

	public int getUIAllowCancelGrossValue()
		throws Exception
	{
		// The cancel field is allowed only when the field is shown (1) and the document also
		// allows cancelling; 0 passes straight through.
		int result = this.getUIShowGrossValue();
		return this.canCancelSettlementDocument(result);
	}

	public int getUIAllowCancelNetValue()
		throws Exception
	{
		int result = this.getUIShowNetValue();
		return this.canCancelSettlementDocument(result);
	}

	public int getUIAllowCancelQuantity()
		throws Exception
	{
		int result = this.getUIShowQuantity();
		return this.canCancelSettlementDocument(result);
	}

	public int getUICanDeleteLine()
	{
		// Returns 0 only for a line with no id that was never marked persisted.
		return _settlementDocumentLineId == null && _isPersisted == false ? 0 : 1;
	}

	public String getUIDetailsText()
	{
		// At document detail level the details show the settled document type and the name shows
		// the document number; otherwise the document number and the product name.
		return _detailLevel == DocumentDetailLevel.Document ? this.getSettledDocumentTypeName()
			: this.getDocumentNumber();
	}

	public String getUIDocumentValueLabel()
	{
		return this.isValueMeasure() ? VALUE_MEASURE_NAME : QUANTITY_MEASURE_NAME;
	}

	public int getUIEnableCancel()
	{
		return _uiEnableCancel ? 1 : 0;
	}

	public Integer getUIIsDocumentAndProductDetail()
	{
		return this.isDocumentAndProductDetail() ? 1 : 0;
	}

	public Integer getUIIsDocumentDetailLevel()
	{
		boolean result = false;

		if (_document != null)
		{
			result = _detailLevel != null && _detailLevel.equals(DocumentDetailLevel.Document)
				? true : false;
		}

		return result ? 1 : 0;
	}

	public String getUINameText()
	{
		return _detailLevel == DocumentDetailLevel.Document ? this.getDocumentNumber()
			: this.getProductName();
	}

	public int getUIQuantityMeasure()
	{
		return this.isValueMeasure() ? 0 : 1;
	}

	public Integer getUIShowGrossValue()
		throws Exception
	{
		// Gross is shown only for value-measure lines priced gross, net only for those priced net;
		// quantity lines show neither.
		return this.isValueMeasure() && !this.isNetto() ? 1 : 0;
	}

	public Integer getUIShowNetValue()
		throws Exception
	{
		return this.isValueMeasure() && this.isNetto() ? 1 : 0;
	}

	/**
	 * Quantity and unit fields share one rule: a non-value-measure definition at
	 * DocumentAndProduct detail level.
	 */
	public Integer getUIShowQuantity()
	{
		Integer result = 0;

		if (_document != null)
		{
			DocumentDefinition definition = _document.getDocumentDefinition();

			result = !definition.isValueMeasure()
				&& _detailLevel != null
				&& _detailLevel.equals(DocumentDetailLevel.DocumentAndProduct)
				? 1 : 0;
		}

		return result;
	}

	public Integer getUIShowUnit()
	{
		Integer result = 0;

		if (_document != null)
		{
			DocumentDefinition definition = _document.getDocumentDefinition();

			result = !definition.isValueMeasure()
				&& _detailLevel != null
				&& _detailLevel.equals(DocumentDetailLevel.DocumentAndProduct)
				? 1 : 0;
		}

		return result;
	}

	/**
	 * Value-measure lines show the fixed translated unit word; quantity lines show the selected
	 * unit's name, or null when none is selected.
	 */
	public String getUnitName()
	{
		String unitName;

		if (this.isValueMeasure())
		{
			unitName = VALUE_DOCUMENT_UNIT_NAME;
		}
		else
		{
			ProductUnit selectedUnit = this.getSelectedUnit();
			unitName = selectedUnit == null ? null : selectedUnit.getName();
		}

		return unitName;
	}

	/**
	 * Feeds budget calculations: deleted, master or zero-quantity lines contribute zero. Discount
	 * variants return the same settled amounts as the plain ones. With a promotion dimension, the
	 * amount counts only when isInPromotion matches.
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(
		BudgetOperationValueType operationValueType, boolean isSalesPromotionDimension,
		BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
		Integer salesPromotionEntityElementId, Budget budget, Integer timeEntityElementId)
	{
		BigDecimal result;

		if (this.isLineUndeleted())
		{
			switch (operationValueType)
			{
				case NetValue:
				case DiscountNetValue:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getSettledNetValue()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getSettledNetValue();
					}
					break;
				case GrossValue:
				case DiscountGrossValue:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getSettledGrossValue()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getSettledGrossValue();
					}
					break;
				// Product, gift and freebie counts all use the settled pseudo-quantity, so they do
				// not depend on the selected unit.
				case NumberOfProducts:
				case NumberOfGifts:
				case NumberOfFreebies:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getPseudoQuantity()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getPseudoQuantity();
					}
					break;
				default:
					result = BigDecimal.ZERO;
					break;
			}
		}
		else
		{
			result = BigDecimal.ZERO;
		}

		return result;
	}

	/**
	 * Same mapping as the other overload, but the document must also confirm that this line's
	 * product matches the budget dimension. NumberOfDocuments is always zero for a line.
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
		BudgetOperationValueType operationValueType,
		BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
		boolean isSalesPromotionDimension,
		BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
		Integer salesPromotionEntityElementId)
	{
		Integer productId = this.getProductId();
		boolean dimensionMatched = _document.isProductDimensionMatched(budgetType,
			budgetDimensionElementType, entityElementId, productId);

		BigDecimal result;

		if (this.isLineUndeleted() && dimensionMatched)
		{
			switch (operationValueType)
			{
				case NetValue:
				case DiscountNetValue:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getSettledNetValue()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getSettledNetValue();
					}
					break;
				case GrossValue:
				case DiscountGrossValue:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getSettledGrossValue()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getSettledGrossValue();
					}
					break;
				case NumberOfProducts:
				case NumberOfGifts:
				case NumberOfFreebies:
					if (isSalesPromotionDimension)
					{
						result = this.isInPromotion(salesPromotionBudgetDimensionElementType,
							salesPromotionEntityElementId)
							? this.getPseudoQuantity()
							: BigDecimal.ZERO;
					}
					else
					{
						result = this.getPseudoQuantity();
					}
					break;
				case NumberOfDocuments:
					result = BigDecimal.ZERO;
					break;
				default:
					result = BigDecimal.ZERO;
					break;
			}
		}
		else
		{
			result = BigDecimal.ZERO;
		}

		return result;
	}

	/**
	 * Price times quantity rounded to two places, with the side chosen by isNetto; e.g. 3.5 × 2.40
	 * = 8.40. Returns null for definitions without a price.
	 */
	public BigDecimal getValueForQuantity(BigDecimal quantity)
		throws Exception
	{
		BigDecimal value = null;

		if (this.isQuantityMeasureWithPrice())
		{
			if (this.isNetto())
			{
				BigDecimal netPrice = this.getSettledNetPrice();
				value = (netPrice.multiply(quantity)).setScale(2, RoundUtils.Round);
			}
			else
			{
				BigDecimal grossPrice = this.getSettledGrossPrice();
				value = (grossPrice.multiply(quantity)).setScale(2, RoundUtils.Round);
			}
		}

		return value;
	}

	/**
	 * Counts a cancelled part only when the document allows cancelling and the cancelled amount
	 * for the active measure is strictly positive.
	 */
	public boolean hasCancelledValue()
		throws Exception
	{
		BigDecimal value = null;

		if (this.getDocument().canCancelSettlementDocument() == 1)
		{
			if (this.isValueMeasure())
			{
				value = this.isNetto() ? this.getCancelledNetValue() : this.getCancelledGrossValue();
			}
			else
			{
				value = _cancelledQuantity;
			}
		}

		return value == null || value.compareTo(BigDecimal.ZERO) != 1 ? false : true;
	}

	/**
	 * Quantity lines are kept if a quantity exists and, unless the document saves zero-amount
	 * items, it is non-zero. Value lines need a non-null, non-zero settled amount on the side
	 * given by the price type.
	 */
	@Override
	public boolean hasSaveLine()
		throws Exception
	{
		boolean result = true;

		if (!this.isValueMeasure())
		{
			BigDecimal quantity = this.getQuantity();

			if (_document.isSaveItemWithAmountZero())
			{
				if (quantity == null)
				{
					result = false;
				}
			}
			else if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0)
			{
				result = false;
			}
		}
		else
		{
			PriceListRepository priceListRepository = _document.getPriceListRepository();
			boolean isNetPrice = priceListRepository.getPriceType(_document.getDocumentDefinition()
				.getPriceTypeId());

			BigDecimal value;

			if (isNetPrice)
			{
				value = this.getSettledNetValue();
			}
			else
			{
				value = this.getSettledGrossValue();
			}

			if (value == null || value.compareTo(BigDecimal.ZERO) == 0)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * True when either the settled amount (or quantity) is positive or a positive cancelled part
	 * exists; zero, negative and null settled values alone are not enough.
	 */
	public boolean hasValue()
		throws Exception
	{
		BigDecimal value = null;

		if (this.isValueMeasure())
		{
			value = this.isNetto() ? this.getSettledNetValue() : this.getSettledGrossValue();
		}
		else
		{
			value = _quantity;
		}

		return (value == null || value.compareTo(BigDecimal.ZERO) != 1) && !this.hasCancelledValue()
			? false : true;
	}

	/**
	 * Loads the base-unit price for the settled definition and catalog entry and fills both base
	 * prices, deriving the missing side with the taxation rate. With no price found, both become
	 * zero. calculatePrice and getQuantityForValue read these base prices.
	 */
	public void initializeBasePrice()
		throws Exception
	{
		if (!this.isValueMeasure())
		{
			BigDecimal netto = BigDecimal.ZERO;
			BigDecimal gross = BigDecimal.ZERO;

			Price price = this.findPrice(_settledDocumentDefinitionId, _productCatalogEntryId, false);

			if (price != null)
			{
				if (price.isNetto())
				{
					netto = price.getAmount();
					gross = DocumentMath.calculateGross(netto, this.getTaxationRate());
				}
				else
				{
					gross = price.getAmount();
					netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());
				}
			}

			_baseNetPrice = netto;
			_baseGrossPrice = gross;
		}
	}

	/**
	 * Matches the derived-from promotion by definition id or by campaign id; a missing promotion
	 * or campaign gives false. Exceptions go to ExceptionHandler and also give false.
	 */
	public boolean isInPromotion(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
		Integer salesPromotionEntityElementId)
	{
		boolean result = false;

		try
		{
			this.loadSalesPromotion();

			if (_derivedFromDocumentSalesPromotion != null)
			{
				switch (salesPromotionBudgetDimensionElementType)
				{
					case SalesPromotionType:
						result = _derivedFromDocumentSalesPromotion.getSalesPromotionDefinitionId() == salesPromotionEntityElementId.intValue();
						break;
					case SalesPromotionCampaign:
						Integer promotionalCampaignId = _derivedFromDocumentSalesPromotion.getContent().getPromotionalCampaignId();
						if (promotionalCampaignId != null)
						{
							result = promotionalCampaignId.intValue() == salesPromotionEntityElementId.intValue();
						}
						break;
					default:
						break;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}

	public boolean isLineDeleted()
	{
		return this.getState().equals(EntityState.Deleted);
	}

	public boolean isLineUndeleted()
	{
		return this.isLineUndeleted(true);
	}

	/**
	 * A line counts when it is not a master line, not deleted, and, if checkQuantity is set, has a
	 * quantity at or above the threshold.
	 */
	@Override
	public boolean isLineUndeleted(boolean checkQuantity)
	{
		int valueToCompare = 1;

		try
		{
			// Threshold trick: compareTo >= 1 means quantity > 0, while >= 0 allows zero when the
			// document saves zero-amount items. If the lookup throws, the stricter 1 stays.
			valueToCompare = _document.isSaveItemWithAmountZero() ? 0 : 1;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		boolean isPseudoQuantitySet;

		if (checkQuantity)
		{
			isPseudoQuantitySet = _quantity != null && _quantity.compareTo(BigDecimal.ZERO) >= valueToCompare;
		}
		else
		{
			isPseudoQuantitySet = true;
		}

		return !this.isMasterLine() && !this.isDeleted() && isPseudoQuantitySet
			&& this.getState() != EntityState.Deleted;
	}

	public boolean isLockFullSettlement()
	{
		return _isLockFullSettlement;
	}

	public void setLockFullSettlement(boolean isLockFullSettlement)
	{
		_isLockFullSettlement = isLockFullSettlement;
	}

	/**
	 * Cached on first call. A definition without a price type counts as gross (false); otherwise
	 * the repository's price type is used.
	 */
	public boolean isNetto()
		throws Exception
	{
		if (_isNetto == null)
		{
			DocumentDefinition definition = _document.getDocumentDefinition();
			Integer priceTypeId = definition.getPriceTypeId();

			if (priceTypeId == null)
			{
				_isNetto = Boolean.FALSE;
			}
			else
			{
				PriceListRepository priceListRepository = _document.getPriceListRepository();
				_isNetto = priceListRepository.getPriceType(_document.getDocumentDefinition().getPriceTypeId());
			}
		}

		return _isNetto;
	}

	public boolean isPersisted()
	{
		return _isPersisted;
	}

	public void setPersisted(boolean isPersisted)
	{
		_isPersisted = isPersisted;
	}

	/**
	 * Exact match: settled plus the active cancelled part, scaled to 4, must equal the remaining
	 * value scaled to 4. E.g. remaining 10, settled 7, cancelled 3 gives 10.0000 and the position
	 * is settled.
	 */
	public boolean isPositionSettled()
		throws Exception
	{
		BigDecimal quantity;

		if (this.isValueMeasure())
		{
			quantity = this.isNetto() ? _settledNetValue : _settledGrossValue;
		}
		else
		{
			quantity = _quantity;
		}

		if (quantity == null)
		{
			quantity = BigDecimal.ZERO;
		}

		BigDecimal maxCorrect = this.getMaxCorrectQuantity();
		BigDecimal cancelledAndSettledValue = this.getCancelledAndSettledValue(quantity);

		return cancelledAndSettledValue.compareTo(maxCorrect) == 0;
	}

	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		// The product id is ignored; the general undeleted check is used.
		return this.isLineUndeleted();
	}

	public boolean isPromotionChecked()
	{
		return _isPromotionChecked;
	}

	public boolean isQuantityMeasureWithPrice()
	{
		boolean result = false;

		if (_document != null)
		{
			result = _document.getDocumentDefinition().isQuantityValueMeasure();
		}

		return result;
	}

	/**
	 * Valid when settled plus cancelled does not exceed the remaining value and the inventory
	 * check passes; e.g. remaining 10, settled 8, cancelled 3 gives 11 and fails.
	 */
	public boolean isSettledQuantityCorrect()
		throws Exception
	{
		BigDecimal quantity;

		if (this.isValueMeasure())
		{
			quantity = this.isNetto() ? _settledNetValue : _settledGrossValue;
		}
		else
		{
			quantity = _quantity;
		}

		if (quantity == null)
		{
			quantity = BigDecimal.ZERO;
		}
		else
		{
			quantity = quantity.setScale(4, RoundUtils.Round);
		}

		BigDecimal maxCorrect = this.getMaxCorrectQuantity();
		BigDecimal cancelledAndSettledValue = this.getCancelledAndSettledValue(quantity);

		boolean isSettledQuantityCorrect = cancelledAndSettledValue.compareTo(maxCorrect) <= 0;
		boolean isInventoryQuantityCorrect = this.isInventoryQuantityCorrect();

		return isSettledQuantityCorrect && isInventoryQuantityCorrect;
	}

	public boolean isValueMeasure()
	{
		boolean result = false;

		if (_document != null)
		{
			result = _document.getDocumentDefinition().isValueMeasure();
		}

		return result;
	}

	/**
	 * Clears every settled and cancelled amount and marks the line Deleted before persisting, so
	 * persist sees the deletion. Afterwards the document recalculates its totals without this
	 * line's amounts.
	 */
	public void remove()
		throws Exception
	{
		_pseudoQuantity = null;
		_quantity = null;
		_settledNetValue = null;
		_settledGrossValue = null;
		_pseudoCancelledQuantity = null;
		_cancelledQuantity = null;
		_cancelledNetValue = null;
		_cancelledGrossValue = null;
		this.setState(EntityState.Deleted);

		this.persist();

		if (_document != null)
		{
			this.getDocument().calculateValues();
		}
	}

	/**
	 * Copies field values from another line, assigning object references, so collections such as
	 * _units and _availableUnits become shared with the source: clearing them in one line clears
	 * them in the other. The settled definition id, the netto cache, the tax info and the
	 * promotion cache are not copied. Attributes and then the state are copied last.
	 */
	public void rewriteValues(SettlementDocumentLine sourceLine)
		throws Exception
	{
		_availableUnits = sourceLine._availableUnits;
		_units = sourceLine._units;
		_defaultUnit = sourceLine._defaultUnit;
		_baseUnit = sourceLine._baseUnit;
		_settledDocumentId = sourceLine._settledDocumentId;
		_settledDocument = sourceLine._settledDocument;
		_documentId = sourceLine._documentId;
		_documentRemarks = sourceLine._documentRemarks;
		_isIncluded = sourceLine._isIncluded;
		_salesTaxPolicy = sourceLine._salesTaxPolicy;
		_settledEntityElementId = sourceLine._settledEntityElementId;
		_settledEntityId = sourceLine._settledEntityId;
		_settledGrossValue = sourceLine._settledGrossValue;
		_settledNetValue = sourceLine._settledNetValue;
		_settlementDocumentLineId = sourceLine._settlementDocumentLineId;
		_tax = sourceLine._tax;
		_taxationRate = sourceLine._taxationRate;
		_comment = sourceLine._comment;
		_clientName = sourceLine._clientName;
		_employeeName = sourceLine._employeeName;
		_documentNumber = sourceLine._documentNumber;
		_settledDocumentTypeName = sourceLine._settledDocumentTypeName;
		_documentCreateDate = sourceLine._documentCreateDate;
		_detailLevel = sourceLine._detailLevel;
		_positionValue = sourceLine._positionValue;
		_positionNetValue = sourceLine._positionNetValue;
		_positionGrossValue = sourceLine._positionGrossValue;
		_positionSettledValue = sourceLine._positionSettledValue;
		_positionSettledNetValue = sourceLine._positionSettledNetValue;
		_positionSettledGrossValue = sourceLine._positionSettledGrossValue;
		_remainingValue = sourceLine._remainingValue;
		_remainingNetValue = sourceLine._remainingNetValue;
		_remainingGrossValue = sourceLine._remainingGrossValue;
		_remainingRevertedValue = sourceLine._remainingRevertedValue;
		_positionQuantity = sourceLine._positionQuantity;
		_positionPseudoQuantity = sourceLine._positionPseudoQuantity;
		_positionSettledQuantity = sourceLine._positionSettledQuantity;
		_positionSettledPseudoQuantity = sourceLine._positionSettledPseudoQuantity;
		_positionRemainingQuantity = sourceLine._positionRemainingQuantity;
		_positionRemainingPseudoQuantity = sourceLine._positionRemainingPseudoQuantity;
		_settledDocumentStereotypeId = sourceLine._settledDocumentStereotypeId;
		_documentDefinitionId = sourceLine._documentDefinitionId;
		_unitId = sourceLine._unitId;
		_quantity = sourceLine._quantity;
		_pseudoQuantity = sourceLine._pseudoQuantity;
		_productCatalogEntryId = sourceLine._productCatalogEntryId;
		_quantityInInventory = sourceLine._quantityInInventory;
		_inventoryPseudoQuantity = sourceLine._inventoryPseudoQuantity;
		_isPersisted = sourceLine._isPersisted;
		_productInfo = sourceLine._productInfo;
		_productId = sourceLine._productId;
		_cancelledQuantity = sourceLine._cancelledQuantity;
		_cancelledGrossValue = sourceLine._cancelledGrossValue;
		_cancelledNetValue = sourceLine._cancelledNetValue;
		_pseudoCancelledQuantity = sourceLine._pseudoCancelledQuantity;
		_uiEnableCancel = sourceLine._uiEnableCancel;
		_isEditFromRestriction = sourceLine._isEditFromRestriction;
		_selectedBudgetUseDefinitionId = sourceLine._selectedBudgetUseDefinitionId;
		_selectedBudgetId = sourceLine._selectedBudgetId;
		_settledNetPrice = sourceLine._settledNetPrice;
		_settledGrossPrice = sourceLine._settledGrossPrice;
		_baseNetPrice = sourceLine._baseNetPrice;
		_baseGrossPrice = sourceLine._baseGrossPrice;
		_priceListCollection = sourceLine._priceListCollection;

		this.copyAttributes(sourceLine);
		this.setState(sourceLine.getState());
	}

	public void setCopyMode(boolean copyMode)
	{
		_copyMode = copyMode;
	}

	public void setIsPromotionChecked(boolean checked)
	{
		_isPromotionChecked = checked;
	}

	@Override
	public void setProductCatalogEntryId(Integer productCatalogEntryId)
		throws Exception
	{
		// Product data is reloaded only for a non-null entry; setting null leaves units, tax and
		// prices as they were.
		super.setProductCatalogEntryId(productCatalogEntryId);

		if (productCatalogEntryId != null)
		{
			this.loadProductCatalogEntryData();
		}
	}

	@Override
	public void setProductName(String productName)
	{
		// Intentionally ignored.
	}

	/**
	 * Requires a unit, as setPseudoQuantity does for cancelled amounts. The pseudo-amount is
	 * converted to a quantity and routed through setSettledQuantity, so all dependent
	 * recalculation happens. A null pseudo-amount sets the quantity to zero while the
	 * pseudo-quantity stays null.
	 */
	public void setPseudoQuantity(BigDecimal pseudoQuantity)
		throws Exception
	{
		if (_unitId == null)
		{
			String message = Dictionary.getInstance().translate(
				"8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c", "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
				ContextType.Error);
			throw new LibraryException(message);
		}

		BigDecimal newQuantity;

		if (pseudoQuantity != null)
		{
			_pseudoQuantity = pseudoQuantity;
			newQuantity = this.getQuantityFromNormalizedPseudoQuantity(_pseudoQuantity, _unitId, BigDecimal.ZERO);
		}
		else
		{
			_pseudoQuantity = null;
			newQuantity = BigDecimal.ZERO;
		}

		this.setSettledQuantity(newQuantity);
		this.onPropertyChange("Quantity", _quantity);
		this.modified();
	}

	/**
	 * After the base class stores the unit, every stored quantity is re-derived in the new unit
	 * from the pseudo-quantities, which are kept. The price is recomputed last, because it depends
	 * on the selected unit.
	 */
	@Override
	public void setUnitId(Integer unitId)
		throws Exception
	{
		super.setUnitId(unitId);

		this.calculatePseudoQuantity();
		this.calculatePositionQuantity();
		this.calculatePositionRemainingQuanity();
		this.calculateSettledQuantity();
		this.calculateInventoryQuantity();
		this.calculatePseudoCancelledQuantity();
		this.calculatePrice();

		this.onPropertyChange("UnitId", _unitId);
		this.onPropertyChange("UnitName", this.getUnitName());
		this.modified();
	}

	/**
	 * Settles the whole remaining value in one step; for quantity lines this is the remaining
	 * quantity in the selected unit.
	 */
	public void settlePosition()
		throws Exception
	{
		this.setSettledQuantity(_remainingValue);
	}

	@Override
	public boolean userMustSelectBudget()
		throws Exception
	{
		boolean result = false;

		// Reads app parameter 158 for this line's document definition; the result is true only
		// when the parameter has a value equal to -3305.
		IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
			158, _documentDefinitionId, this);

		if (parameterValue != null && parameterValue.hasValue())
		{
			Integer value = parameterValue.getValueAsInt();
			result = value.intValue() == -3305;
		}

		return result;
	}

	/**
	 * Mirrors calculateValue for cancelled amounts. With a taxation rate, the other side comes
	 * from DocumentMath and a missing entry counts as zero. Without one, it is scaled by
	 * reverted/remaining; e.g. net 50 cancelled of remaining 200 with reverted gross 246 gives
	 * 61.5000 gross.
	 */
	protected void calculateCancelledValue()
		throws Exception
	{
		boolean isValueMeasure = this.isValueMeasure();
		if (isValueMeasure)
		{
			BigDecimal taxationRate = this.getTaxationRate();
			_copyMode = true;
			if (taxationRate != null)
			{
				if (this.isNetto())
				{
					BigDecimal cancelledNetValue = this.getCancelledNetValue();
					cancelledNetValue = cancelledNetValue == null ? BigDecimal.ZERO : cancelledNetValue;
					BigDecimal cancelledGross = DocumentMath.calculateGross(cancelledNetValue, taxationRate);

					this.setCancelledGrossValue(cancelledGross);
				}
				else
				{
					BigDecimal cancelledGrossValue = this.getCancelledGrossValue();
					cancelledGrossValue = cancelledGrossValue == null ? BigDecimal.ZERO
						: cancelledGrossValue;
					BigDecimal cancelledNet = DocumentMath.calculateNetto(cancelledGrossValue, taxationRate);

					this.setCancelledNetValue(cancelledNet);
				}
			}
			else
			{
				if (this.isNetto())
				{
					BigDecimal cancelledNetValue = this.getCancelledNetValue();
					BigDecimal cancelledGross = null;

					if (cancelledNetValue != null)
					{
						cancelledGross = cancelledNetValue.divide(_remainingValue, RoundUtils.RoundMathContext);
						cancelledGross = cancelledGross.multiply(_remainingRevertedValue).setScale(4, RoundUtils.Round);
					}
					
					this.setCancelledGrossValue(cancelledGross);
				}
				else
				{
					BigDecimal cancelledGrossValue = this.getCancelledGrossValue();
					BigDecimal cancelledNet = null;

					if (cancelledGrossValue != null)
					{
						cancelledNet = cancelledGrossValue.divide(_remainingValue, RoundUtils.RoundMathContext);
						cancelledNet = cancelledNet.multiply(_remainingRevertedValue).setScale(4, RoundUtils.Round);
					}

					this.setCancelledNetValue(cancelledNet);
				}
			}
			_copyMode = false;
		}
	}

	/**
	 * Tax is the gross minus net settled difference, for quantity lines only; if either side is
	 * missing, tax is set to null.
	 */
	protected void calculateTax()
		throws Exception
	{
		boolean isValueMeasure = this.isValueMeasure();
				
		if (isValueMeasure == false)
		{
			BigDecimal grossValue = this.getSettledGrossValue();
			BigDecimal netValue = this.getSettledNetValue();
			BigDecimal tax = null;
			if (grossValue != null && netValue != null)
			{
				tax = grossValue.subtract(netValue);
			}
			this.setTax(tax);
		}
	}

	/**
	 * Value measures: the side not entered is derived from the rate or, without a rate, by
	 * proportion; e.g. net 100 of remaining 200 with reverted 246 gives gross 123.0000.
	 * Quantity-with-price lines: settled price × quantity rounded to two places, then the other
	 * side from the rate; e.g. 2.50 × 4 = 10.00.
	 */
	protected void calculateValue()
		throws Exception
	{
		boolean isValueMeasure = this.isValueMeasure();
		if (isValueMeasure)
		{
			BigDecimal taxationRate = this.getTaxationRate();
			_copyMode = true;
			if (taxationRate != null)
			{
				if (this.isNetto())
				{
					BigDecimal netValue = this.getSettledNetValue();
					BigDecimal brutto = DocumentMath.calculateGross(netValue, taxationRate);
					
					this.setSettledGrossValue(brutto);
				}
				else
				{
					BigDecimal grossValue = this.getSettledGrossValue();
					// The gross branch treats a missing amount as zero before deriving net, so net
					// is always set.
					grossValue = grossValue == null ? BigDecimal.ZERO : grossValue;
					BigDecimal netto = DocumentMath.calculateNetto(grossValue, taxationRate);
					
					this.setSettledNetValue(netto);
				}
			}
			else
			{
				if (this.isNetto())
				{
					BigDecimal netValue = this.getSettledNetValue();
					BigDecimal brutto = null;

					if (netValue != null)
					{
						brutto = netValue.divide(_remainingValue, RoundUtils.RoundMathContext);
						brutto = brutto.multiply(_remainingRevertedValue).setScale(4, RoundUtils.Round);
					}
					
					this.setSettledGrossValue(brutto);
				}
				else
				{
					BigDecimal grossValue = this.getSettledGrossValue();
					BigDecimal netto = null;

					if (grossValue != null)
					{
						netto = grossValue.divide(_remainingValue, RoundUtils.RoundMathContext);
						netto = netto.multiply(_remainingRevertedValue).setScale(4, RoundUtils.Round);
					}
					
					this.setSettledNetValue(netto);
				}
			}
			_copyMode = false;
		}
		else if (this.isQuantityMeasureWithPrice())
		{
			BigDecimal taxationRate = this.getTaxationRate();
			// A missing quantity counts as zero, giving zero amounts rather than nulls.
			BigDecimal quantity = _quantity == null ? BigDecimal.ZERO : _quantity;

			BigDecimal netto;
			BigDecimal brutto;

			if (this.isNetto())
			{
				BigDecimal netPrice = this.getSettledNetPrice();
				netto = (netPrice.multiply(quantity)).setScale(2, RoundUtils.Round);
				brutto = DocumentMath.calculateGross(netto, taxationRate);
			}
			else
			{
				BigDecimal grossPrice = this.getSettledGrossPrice();
				brutto = (grossPrice.multiply(quantity)).setScale(2, RoundUtils.Round);
				netto = DocumentMath.calculateNetto(brutto, taxationRate);
			}

			_copyMode = true;
			this.setSettledGrossValue(brutto);
			this.setSettledNetValue(netto);
			_copyMode = false;
		}
	}

	/**
	 * Cancelling is enabled while remaining minus the entered amount exceeds 0.0001 and the
	 * document does not require auto-complete; if either side is null, only the auto-complete rule
	 * applies. When disabled, the cancelled field of the active measure is cleared; e.g. remaining
	 * 10 with quantity 10 clears the cancelled quantity.
	 */
	protected void evaluateEnableCancel()
		throws Exception
	{
		boolean result = true;

		BigDecimal remaining = _remainingValue;
		BigDecimal value;
		if (this.isValueMeasure())
		{
			value = this.isNetto() ? _settledNetValue : _settledGrossValue;
		}
		else
		{
			value = _quantity;
		}

		if(remaining != null && value != null)
		{
			result = remaining.doubleValue() - value.doubleValue() > 0.0001;
		}

		_uiEnableCancel = result && !((SettlementDocument)_document).isAutoCompleteRequired();

		if(_uiEnableCancel == false)
		{
			if (this.isValueMeasure())
			{
				if (this.isNetto())
				{
					this.setCancelledNetValue(null);
				}
				else
				{
					this.setCancelledGrossValue(null);
				}
			}
			else
			{
				this.setCancelledQuantity(null);
			}
		}
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
		throws Exception
	{
		return (AttributeSupportBaseRepository)RepositoryFactory.getInstance().getEntityRepository(
			EntityType.SettlementDocumentLine.getValue());
	}

	@Override
	protected Document getDocumentFromLine()
	{
		return _document;
	}

	/**
	 * Remaining value scaled to 4 places so comparisons with settled-plus-cancelled are made on
	 * equal precision; a null remaining value is returned as null.
	 */
	protected BigDecimal getMaxCorrectQuantity()
	{
		BigDecimal result = _remainingValue;

		if(result != null)
		{
			result = result.setScale(4, RoundUtils.Round);
		}

		return result;
	}
	
	/**
	 * Sums the quantities of all non-deleted lines of the same product, including this one, plus
	 * their cancelled quantities when cancelling changes warehouse state. Returns null when this
	 * line has no product.
	 */
	protected BigDecimal getSummaryQuantityForProduct()
		throws Exception
	{
		BigDecimal result = null;
		Integer productId = this.getProductId();

		if (productId != null)
		{
			result = BigDecimal.ZERO;

			List<SettlementDocumentLine> lines = this.getDocument().getLines();

			for (SettlementDocumentLine line : lines)
			{
				if (productId.equals(line.getProductId()) && !line.getState().equals(EntityState.Deleted))
				{
					BigDecimal quantity = line.getQuantity();
					if (quantity != null)
					{
						result = result.add(quantity);
					}

					if(this.getDocument().canCancelSettlementDocumentChangeProductWarehouseState() == 1)
					{
						BigDecimal cancelledQuantity = line.getCancelledQuantity();
						if (cancelledQuantity != null)
						{
							result = result.add(cancelledQuantity);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * The flag is ignored: base prices are always reloaded first, then converted to the selected
	 * unit.
	 */
	@Override
	protected void recalculatePriceAndDiscount(boolean recalculate)
		throws Exception
	{
		this.initializeBasePrice();
		this.calculatePrice();
	}

	/**
	 * Tax is loaded before units because reloadUnits ends in setUnitId, which recalculates prices
	 * from the taxation rate.
	 */
	@Override
	protected void reloadProductCatalogEntryData()
		throws Exception
	{
		this.reloadTax(_productCatalogEntryId);
		this.reloadUnits(_productCatalogEntryId);
		this.reloadProductData(_productCatalogEntryId);
	}

	/**
	 * Recomputes quantities in the selected unit from the position, remaining and settled
	 * pseudo-quantities; each does nothing without a unit or pseudo-amount.
	 */
	private void calculatePositionQuantity()
		throws Exception
	{
		if (_unitId != null && _positionPseudoQuantity != null)
		{
			BigDecimal newQuantity = this.getQuantityFromNormalizedPseudoQuantity(_positionPseudoQuantity, _unitId,
				BigDecimal.ZERO);
			this.setPositionQuantity(newQuantity);
		}
	}

	private void calculatePositionRemainingQuanity()
		throws Exception
	{
		if (_unitId != null && _positionRemainingPseudoQuantity != null)
		{
			BigDecimal newQuantity = this.getQuantityFromNormalizedPseudoQuantity(_positionRemainingPseudoQuantity, _unitId,
				BigDecimal.ZERO);
			this.setPositionRemainingQuantity(newQuantity);
			// The remaining value is also replaced by the remaining quantity in the new unit, and
			// the display text is refreshed, since both depend on the unit.
			this.setRemainingValue(newQuantity);
			
			String value = this.getSettledPositionDisplayValue();
			this.onPropertyChange("SettledPositionDisplayValue", value);
		}
	}
	
	private void calculateSettledQuantity()
		throws Exception
	{
		if (_unitId != null && _positionSettledPseudoQuantity != null)
		{
			BigDecimal newQuantity = this.getQuantityFromNormalizedPseudoQuantity(_positionSettledPseudoQuantity, _unitId,
				BigDecimal.ZERO);
			this.setPositionSettledQuantity(newQuantity);
		}
	}

	private int canCancelSettlementDocument(int result)
		throws Exception
	{
		return result == 1 ? this.getDocument().canCancelSettlementDocument() : result;
	}

	/**
	 * Adds the active measure's cancelled part to the settled value and scales the sum to 4, only
	 * when the document allows cancelling. Otherwise, or on an exception passed to
	 * ExceptionHandler, the settled value (zero if null) is returned.
	 */
	private BigDecimal getCancelledAndSettledValue(BigDecimal settledValue)
	{
		BigDecimal result = settledValue == null ? BigDecimal.ZERO : settledValue;
		BigDecimal value = null;

		try
		{
			if (this.getDocument().canCancelSettlementDocument() == 1)
			{
				if (this.isValueMeasure())
				{
					value = this.isNetto() ? this.getCancelledNetValue() : this.getCancelledGrossValue();
				}
				else
				{
					value = this.getCancelledQuantity();
				}
	
				if (value != null)
				{
					result = settledValue != null
						? settledValue.add(value).setScale(4, RoundUtils.Round)
						: value;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}

	/**
	 * The behaviour's value carries the auto-complete flag, so the fields are read-only only when
	 * the document requires auto-complete.
	 */
	private PropertyBehavior getReadOnlyBehavior(String propertyName)
		throws Exception
	{
		Behavior readOnlyBehavior = new Behavior();
		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
		readOnlyBehavior.setValue(((SettlementDocument)_document).isAutoCompleteRequired());

		return new PropertyBehavior(propertyName, readOnlyBehavior);
	}

	private void initialize()
		throws Exception
	{
		Integer documentId = _document.getDocumentId();
		this.setDocumentId(documentId);

		DocumentDefinition definition = _document.getDocumentDefinition();
		this.setDocumentDefinitionId(definition.getDocumentDefinitionId());

		_detailLevel = definition.getDocumentDetailLevel();
	}

	private boolean isDocumentAndProductDetail()
	{
		boolean result = false;

		if (_document != null)
		{
			result = _detailLevel != null
				&& _detailLevel.equals(DocumentDetailLevel.DocumentAndProduct) ? true : false;
		}

		return result;
	}

	private boolean isInventoryQuantityCorrect()
		throws Exception
	{
		boolean isInventoryQuantityCorrect = true;

		if (_document.isWorkingOnInventory())
		{
			BigDecimal inventoryQuantity = _quantityInInventory == null ? BigDecimal.ZERO
				: _quantityInInventory;
			BigDecimal summaryQuantityForProduct = this.getSummaryQuantityForProduct();

			if (summaryQuantityForProduct != null)
			{
				isInventoryQuantityCorrect = summaryQuantityForProduct.compareTo(inventoryQuantity) <= 0
					? true : false;
			}
		}

		return isInventoryQuantityCorrect;
	}

	/**
	 * Runs at most once: loads the settled document header without details, then the document it
	 * was derived from, taking its promotion and definition. The line is marked checked even when
	 * nothing was found, so later calls do no lookups.
	 */
	private void loadSalesPromotion()
		throws Exception
	{
		if (_isInPromotionChecked == false && _derivedFromDocumentSalesPromotion == null)
		{
			this.getSettledDocument(true, false);
			if (_settledDocument != null && _settledDocument.getDerivedFromDocumentId() != null)
			{
				Document document = _settledDocument.getDerivedFromDocument(true, true, false);
				if (document != null)
				{
					_derivedFromDocumentSalesPromotion = document.getSalesPromotion();
					_derivedFromDocumentSalesPromotionDefinition = document.getSalesPromotionDefinition();
				}
			}
			_isInPromotionChecked = true;
		}
	}

	/**
	 * Sets the tax policy and taxation rate from the cached tax info, or null when none exists for
	 * the entry.
	 */
	private void reloadTax(int productCatalogEntryId)
		throws Exception
	{
		if (_taxInfo == null)
		{
			TaxRepository taxRepository = _document.getTaxRepository();
			_taxInfo = taxRepository.getTax(productCatalogEntryId);
		}

		Integer salesTaxPolicyId = null;
		BigDecimal taxationRate = null;

		if (_taxInfo != null)
		{
			salesTaxPolicyId = _taxInfo.getSalesTaxPolicyId();
			taxationRate = _taxInfo.getTaxationRate();
		}
		this.setSalesTaxPolicy(salesTaxPolicyId);
		this.setTaxationRate(taxationRate);
	}

	/**
	 * Value-measure lines keep an empty unit map. Otherwise the units are filled and then
	 * available, base and default units are resolved, in that order, since the default is chosen
	 * among the available units.
	 */
	private void reloadUnits(int productCatalogEntryId)
		throws Exception
	{
		_units.clear();

		if (!this.isValueMeasure())
		{
			Map<Integer, ProductUnit> collection = _document.getProductUnitRepository().getProductUnitCollection(
				productCatalogEntryId,
				null);
			_units.putAll(collection);

			this.setAvailableUnits();
			this.setBaseUnit();
			this.setDefaultUnit();
		}
	}

	/**
	 * With an availability marker only units carrying it are kept; without one every unit is
	 * available.
	 */
	private void setAvailableUnits()
	{
		_availableUnits.clear();

		Iterator<ProductUnit> iterator = _units.values().iterator();
		Integer availableUnitMarkerDefinitionId = _document.getDocumentDefinition()
			.getAvailableUnitMarkerDefinitionId();

		if (availableUnitMarkerDefinitionId != null)
		{
			while (iterator.hasNext())
			{
				ProductUnit item = iterator.next();
				List<Integer> unitMarkerDefinitions = item.getUnitMarkers();
				if (unitMarkerDefinitions.contains(availableUnitMarkerDefinitionId))
				{
					_availableUnits.add(item);
				}
			}
		}
		else
		{
			_availableUnits.addAll(_units.values());
		}
	}

	/**
	 * Takes the first unit flagged as base and throws a LibraryException when none is flagged.
	 */
	private void setBaseUnit()
		throws LibraryException
	{
		ProductUnit baseUnit = null;

		Iterator<ProductUnit> iterator = _units.values().iterator();
		while (iterator.hasNext() && baseUnit == null)
		{
			ProductUnit item = iterator.next();
			if (item.isBaseUnit())
			{
				baseUnit = item;
			}
		}

		if (baseUnit == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
				"c39bfe85-f99f-4166-998c-16238e96d660",
				"Błąd w danych: brak jednostki podstawowej dla produktu.", ContextType.Error));
		}

		_baseUnit = baseUnit;
	}

	/**
	 * A unit carrying the definition's default marker wins over any unit flagged default; among
	 * flagged units the last one seen is kept. On equal multipliers in the fallback the earlier
	 * unit stays, and an empty available list throws. Selecting the unit through setUnitId
	 * recalculates all quantities and the price.
	 */
	private void setDefaultUnit()
		throws Exception
	{
		ProductUnit defaultUnitFromDocument = null;
		DocumentDefinition documentDefinition = _document.getDocumentDefinition();
		Integer defaultUnitMarkerDefinitionId = documentDefinition.getDefaultUnitMarkerDefinitionId();
		Iterator<ProductUnit> iterator = _availableUnits.iterator();

		while (iterator.hasNext() && defaultUnitFromDocument == null)
		{
			ProductUnit item = iterator.next();
			List<Integer> unitMarkerDefinitions = item.getUnitMarkers();
			if (defaultUnitMarkerDefinitionId != null)
			{
				if (unitMarkerDefinitions.contains(defaultUnitMarkerDefinitionId))
				{
					defaultUnitFromDocument = item;
				}
			}

			if (item.isDefaultUnit())
			{
				_defaultUnit = item;
			}
		}

		if (defaultUnitFromDocument != null)
		{
			_defaultUnit = defaultUnitFromDocument;
		}

		if (_defaultUnit == null)
		{
			// Fall back to the available unit with the smallest multiplier.
			Iterator<ProductUnit> iteratorMinMulti = _availableUnits.iterator();
			if (iteratorMinMulti.hasNext())
			{
				_defaultUnit = iteratorMinMulti.next();
			}

			while (iteratorMinMulti.hasNext())
			{
				ProductUnit unit = iteratorMinMulti.next();
				if (unit.getMultiplier().compareTo(_defaultUnit.getMultiplier()) == -1)
				{
					_defaultUnit = unit;
				}
			}

			if (_defaultUnit == null)
			{
				throw new LibraryException(Dictionary.getInstance().translate(
					"64136291-d2fe-4e42-8ce0-fc1d36ebca29",
					"Błąd w danych: brak jednostki domyślnej dla produktu.", ContextType.Error));
			}
		}
		int unitId = _defaultUnit.getUnitId();
		this.setUnitId(unitId);
	}
}
