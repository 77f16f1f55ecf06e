/*
 * Adds editing, validation and persistence behavior on top of a basic document line. Each price,
 * discount, quantity or unit setter stores its value and then, unless copy mode is on, recomputes
 * the dependent price, value, discount and tax fields in a fixed order. getBehaviors and
 * getValidateInfo pick a rule by property name. Serial number and batch rules depend on the detail
 * level and the product-multiplication flag. persist copies values back to the wrapped basic line
 * for ordinary lines, or hands hand-added lines to a callback, and then notifies the registered
 * listeners. Changing the product of a hand-added line reinitializes the line from the document
 * definition and republishes the affected UI behaviors.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.PersistException;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.service.UnitCalculator;

public class BasicDocumentLineEx extends BasicDocumentLine
{
	/**
	 * These messages and labels are looked up once in the static initializer at the end of the
	 * class, when the class is first initialized.
	 */
	private static final String AVAILABILITY_NAME;
	private static final String AVAILABILITY_SHORT_NAME;
	private static final String BATCH_ID_REQUIRED_ERROR_MESSAGE;
	private static final String COMMENT_LENGTH_ERROR_MESSAGE;
	private static final String COMMENT_REQUIRED_ERROR_MESSAGE;
	private static final String PRODUCT_REQUIRED_ERROR_MESSAGE;
	private static final String QUANTITY_DIVISIBILITY_ERROR_MESSAGE;
	private static final String QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE;
	private static final String QUANTITY_REQUIRED_ERROR_MESSAGE;
	private static final String SERIAL_NUMBER_LENGTH_ERROR_MESSAGE;
	private static final String SERIAL_NUMBER_REQUIRED_ERROR_MESSAGE;
	private static final String SERIAL_NUMBER_UNIQ_ERROR_MESSAGE;
	private static final String VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE;
	private static final String VALUE_REQUIRED_ERROR_MESSAGE;
	private static final String DISCOUNT_ERROR_MESSAGE;

	/**
	 * Fired by calculateDocumentValues and again near the end of persist; both callers skip it
	 * when it is null.
	 */
	private OnValueChanged _onValueChanged;
	/**
	 * Fired only at the end of persist, after _onValueChanged.
	 */
	private OnValueChanged _lineChanged;
	/**
	 * Stored and returned through the package-private getter; nothing in this class invokes it.
	 */
	private OnValueChanged _onModifyQuantity;
	/**
	 * Invoked by setSupplierPartyRoleId only when the supplier id really changes.
	 */
	private OnValueChanged _onSupplierChanged;

	/**
	 * Together with _allowProductMultiplication, decides whether serial number and batch are
	 * applicable; if either is null, both are treated as not applicable.
	 */
	private DocumentDetailLevel _documentDetailLevel;
	private Boolean _allowProductMultiplication;

	/**
	 * When true, the serial number stays read-only even where it is validated; see
	 * canEditBatchIdOrNumber.
	 */
	private boolean _lockSerialNumberEdit;
	/**
	 * Set from outside; cleared by setBasicLine and by every persist.
	 */
	private boolean _shouldRewriteValuesFromLine;

	/**
	 * For hand-added lines it gets the same product id on product change and is persisted together
	 * with this line.
	 */
	private DocumentLine _relatedAvailabilityCheckDocumentLine;

	/**
	 * The line this object edits. persistBaseEntityValues writes into it, and setBasicLine and
	 * rewriteValues() read from it.
	 */
	private BasicDocumentLine _basicLine;

	/**
	 * While false, setQuantity silently ignores new values. setBasicLine turns it back on.
	 */
	private boolean _canSetQuantity = true;

	/**
	 * Fixed at construction. It chooses between write-back to _basicLine and the hand-added
	 * callback in persist, and it enables the product reinitialization in
	 * setProductCatalogEntryId.
	 */
	private final boolean _handAdded;

	private OnPersistHandAddedLine _onPersistHandAddedLine;

	/**
	 * Creates an ordinary line that is not hand-added, owned by the given document.
	 */
	public BasicDocumentLineEx(PriceListCollection priceListCollection, BasicDocument basicDocument)
	{
		super(priceListCollection, basicDocument);

		_handAdded = false;

		this.setOwnerEntity(basicDocument);
	}

	/**
	 * Same as the two-argument constructor, but lets the caller mark the line as hand-added.
	 */
	public BasicDocumentLineEx(PriceListCollection priceListCollection, BasicDocument basicDocument,
			boolean handAdded)
	{
		super(priceListCollection, basicDocument);

		_handAdded = handAdded;

		this.setOwnerEntity(basicDocument);
	}

	/**
	 * Czy wiersz dokumentu dopuszcza mnożenie towarów.
	 * 
	 * @return Czy wiersz dokumentu dopuszcza mnożenie towarów.
	 */
	public Boolean allowProductMultiplication()
	{
		return _allowProductMultiplication;
	}

	/**
	 * Only forwards to the value-changed callback; it does nothing when none is registered.
	 */
	@AspectDescriptor
	public void calculateDocumentValues() throws Exception
	{
		if (_onValueChanged != null)
		{
			_onValueChanged.changed();
		}
	}

	public boolean canSetQuantity()
	{
		return _canSetQuantity;
	}

	public BasicDocumentLine getBasicLine()
	{
		return _basicLine;
	}

	/**
	 * Re-enables quantity edits, copies values from the given line through the inherited
	 * rewriteValues with flag true, and clears the pending-rewrite flag only after the copy.
	 */
	public void setBasicLine(BasicDocumentLine basicLine) throws Exception
	{				
		_basicLine = basicLine;

		_canSetQuantity = true;
		
		// Runs after _canSetQuantity is reset, so an earlier lock on this object is no longer in
		// force while the values are copied.
		rewriteValues(_basicLine, true);
		
		_shouldRewriteValuesFromLine = false;
	}

	/**
	 * Serial number and batch share one read-only rule, and the two after-discount prices share
	 * another. Any other property falls through to the base class.
	 */
	@Override
	public PropertyBehavior getBehaviors(String property) throws Exception
	{
		PropertyBehavior propertyBehavior;

		if (property.equals("ProductCatalogEntryId"))
		{
			propertyBehavior = getRequiredBehavior(property);
		}
		else if (property.equals("SerialNumber"))
		{
			propertyBehavior = getBatchIdNumberBehavior(property);
		}
		else if (property.equals("BatchId"))
		{
			propertyBehavior = getBatchIdNumberBehavior(property);
		}
		else if (property.equals("Quantity"))
		{
			propertyBehavior = getQuantityBehavior(property);
		}
		else if (property.equals("DiscountPercent"))
		{
			propertyBehavior = getDiscountPercentBehavior(property);
		}
		else if (property.equals("UnitId"))
		{
			propertyBehavior = getUnitIdBehavior(property);
		}
		else if (property.equals("NetPriceAfterDiscount") || property.equals("GrossPriceAfterDiscount"))
		{
			propertyBehavior = getPriceBehavior(property);
		}
		else
		{
			propertyBehavior = super.getBehaviors(property);
		}

		return propertyBehavior;
	}

	public DocumentDetailLevel getDocumentDetailLevel()
	{
		return _documentDetailLevel;
	}

	public void setDocumentDetailLevel(DocumentDetailLevel documentDetailLevel)
	{
		_documentDetailLevel = documentDetailLevel;
	}

	@Override
	public Integer getPositionEntityElementId()
	{
		return super.getPositionEntityElementId();
	}

	/**
	 * Returns 1 once a product is chosen, otherwise 0. getUIAddingModeOn returns the opposite, so
	 * exactly one of the pair is 1.
	 */
	public int getUIAddingModeOff()
	{
		return (getProductCatalogEntryId() == null) ? 0 : 1;
	}

	public int getUIAddingModeOn()
	{
		return (getProductCatalogEntryId() == null) ? 1 : 0;
	}

	/**
	 * Falls back to the short label when there is no document or the presentation mode is null.
	 * The full label is used only for OneListWithAvailabilityQuantity.
	 */
	public String getUIAvailabilityLabelText()
	{
		String text = AVAILABILITY_SHORT_NAME;

		BasicDocument basicDocument = this.getBasicDocument();

		if (basicDocument != null)
		{
			DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();

			Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

			if (availabilityPresentationModeId != null)
			{
				if (availabilityPresentationModeId == AvailabilityPresentationMode.OneListWithAvailabilityQuantity
						.getValue())
				{
					text = AVAILABILITY_NAME;
				}
				else
				{
					text = AVAILABILITY_SHORT_NAME;
				}
			}
		}

		return text;
	}

	/**
	 * Returns 1 only for the OneListWithAvailabilityQuantity presentation mode; no document or a
	 * null mode gives 0.
	 */
	public int getUIShowAvailabilityCheckableTextBox()
	{
		int uiShowAvailabilityCheckableTextBox = 0;

		BasicDocument basicDocument = this.getBasicDocument();

		if (basicDocument != null)
		{
			DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();

			Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

			if (availabilityPresentationModeId != null)
			{
				if (availabilityPresentationModeId == AvailabilityPresentationMode.OneListWithAvailabilityQuantity
						.getValue())
				{
					uiShowAvailabilityCheckableTextBox = 1;
				}
				else
				{
					uiShowAvailabilityCheckableTextBox = 0;
				}
			}
		}

		return uiShowAvailabilityCheckableTextBox;
	}

	/**
	 * Returns 1 only for the OneList presentation mode; no document or a null mode gives 0.
	 */
	public int getUIShowAvailabilityCheckbox()
	{
		int uiShowAvailabilityCheckbox = 0;

		BasicDocument basicDocument = this.getBasicDocument();

		if (basicDocument != null)
		{
			DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();

			Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

			if (availabilityPresentationModeId != null)
			{
				if (availabilityPresentationModeId == AvailabilityPresentationMode.OneList.getValue())
				{
					uiShowAvailabilityCheckbox = 1;
				}
				else
				{
					uiShowAvailabilityCheckbox = 0;
				}
			}
		}

		return uiShowAvailabilityCheckbox;
	}

	/**
	 * Returns null, not a correct result, when isConnectionAvailable rejects the property. Serial
	 * number and batch are reported as correct whenever they are not applicable to the line.
	 */
	@Override
	public PropertyValidation getValidateInfo(String property) throws Exception
	{
		PropertyValidation propertyValidation = null;

		if (isConnectionAvailable(property))
		{
			if (property.equals("ProductCatalogEntryId"))
			{
				propertyValidation = EntityValidationHelper.validateId(this, property,
						this.getProductCatalogEntryId(), PRODUCT_REQUIRED_ERROR_MESSAGE, true);
			}
			else if (property.equals("SerialNumber"))
			{
				if (shouldValidateSerialNumber())
				{
					propertyValidation = validateSerialNumber(property);
				}
				else
				{
					propertyValidation = EntityValidationHelper.getCorrectValidation(property);
				}
			}
			else if (property.equals("BatchId"))
			{
				if (shouldValidateBatchId())
				{
					// The batch is checked through the _batchId field directly, not through a
					// getter.
					propertyValidation = EntityValidationHelper.validateId(this, property, _batchId, BATCH_ID_REQUIRED_ERROR_MESSAGE, true);
				}
				else
				{
					propertyValidation = EntityValidationHelper.getCorrectValidation(property);
				}
			}
			else if (property.equals("Comment"))
			{
				// The comment check passes 500 together with the required and length messages.
				propertyValidation = EntityValidationHelper.validateText(this, property, this.getComment(),
						COMMENT_REQUIRED_ERROR_MESSAGE, COMMENT_LENGTH_ERROR_MESSAGE, 500, false);
			}
			else if (property.equals("Quantity"))
			{
				propertyValidation = this.validateQuantity(property);
			}
			else if (property.equals("DiscountPercent"))
			{
				propertyValidation = validateDiscountPercent(property);
			}
			else
			{
				propertyValidation = super.getValidateInfo(property);
			}
		}

		return propertyValidation;
	}

	/**
	 * Any failure in any step is rethrown wrapped in PersistException, so callers see a single
	 * exception type.
	 */
	@AspectDescriptor
	@Override
	public void persist() throws Exception
	{
		try
		{
			// Ordinary lines push their values into _basicLine first, which requires a basic line
			// to have been set beforehand.
			if(_handAdded == false)
			{
				persistBaseEntityValues();
			}
			
			_shouldRewriteValuesFromLine = false;

			// Hand-added lines persist the linked availability line before handing themselves to
			// the persistence callback.
			if (_handAdded)
			{
				if (_relatedAvailabilityCheckDocumentLine != null)
				{
					_relatedAvailabilityCheckDocumentLine.persist();
				}

				if (_onPersistHandAddedLine != null)
				{
					_onPersistHandAddedLine.persistHandAddedLine(this);
				}
			}

			// Marks the wrapped line as persisted for both kinds of line, when one is present.
			if (_basicLine != null)
			{
				_basicLine.setPersisted(true);
			}

			// Listeners are notified last, so they run only when every earlier step has succeeded.
			if (_onValueChanged != null)
			{
				_onValueChanged.changed();
			}

			if (_lineChanged != null)
			{
				_lineChanged.changed();
			}

		}
		catch (Exception ex)
		{
			throw new PersistException("Nie udało się zapisać encji.", ex);
		}
	}

	/**
	 * Copies in the opposite direction to rewriteValues(): from this line into _basicLine, passing
	 * the hand-added flag.
	 */
	@AspectDescriptor
	public void persistBaseEntityValues() throws Exception{
		_basicLine.rewriteValues(this, _handAdded);
	}
	
	/**
	 * Pulls values from _basicLine into this line with flag false, unlike setBasicLine, which
	 * passes true.
	 */
	@AspectDescriptor
	public void rewriteValues() throws Exception{

		rewriteValues(_basicLine, false);
	}

	public void setAllowProductMultiplication(Boolean allowProductMultiplication)
	{
		_allowProductMultiplication = allowProductMultiplication;
	}

	/**
	 * In copy mode the promotion price is only stored. Otherwise the price is recomputed from it.
	 */
	@Override
	public void setBaseGrossPriceFromPromotion(BigDecimal baseGrossPriceFromPromotion) throws Exception
	{
		super.setBaseGrossPriceFromPromotion(baseGrossPriceFromPromotion);

		if (!_copyMode)
		{
			this.calculatePrice();
		}
	}

	@Override
	public void setBaseNetPriceFromPromotion(BigDecimal baseNetPriceFromPromotion) throws Exception
	{
		super.setBaseNetPriceFromPromotion(baseNetPriceFromPromotion);

		if (!_copyMode)
		{
			this.calculatePrice();
		}
	}

	/**
	 * Any batch id is replaced by null unless batch tracking applies to the line.
	 */
	@Override
	public void setBatchId(Integer batchId) throws Exception
	{
		if (this.shouldValidateBatchId())
		{
			super.setBatchId(batchId);
		}
		else
		{
			super.setBatchId(null);
		}
	}

	/**
	 * The same gate applies to the batch number, so batch id and batch number are stored or nulled
	 * together.
	 */
	@Override
	public void setBatchNumber(final String batchNumber) throws Exception
	{
		if (this.shouldValidateBatchId())
		{
			super.setBatchNumber(batchNumber);
		}
		else
		{
			super.setBatchNumber(null);
		}
	}

	public void setCanSetQuantity(boolean canSetQuantity)
	{
		_canSetQuantity = canSetQuantity;
	}

	/**
	 * Works in the direction opposite to the price setters: the percentage drives the price after
	 * discount, which is recomputed first, followed by the values, the discount value and tax.
	 */
	@Override
	public void setDiscountPercent(BigDecimal discountPercent) throws Exception
	{
		super.setDiscountPercent(discountPercent);

		if (!_copyMode)
		{
			this.calculatePriceAfterDiscount();
			this.calculateValue();
			this.calculateValueAfterDiscount();
			this.calculateDiscountValue();
			this.calculateTax();
		}

	}

	/**
	 * Derives the net price after discount from the gross one at the line's taxation rate. The
	 * discount percent is then recomputed from the prices, not the other way round.
	 */
	@Override
	public void setGrossPriceAfterDiscount(BigDecimal grossPriceAfterDiscount) throws Exception
	{
		super.setGrossPriceAfterDiscount(grossPriceAfterDiscount);

		if (!_copyMode)
		{
			BigDecimal netPriceAfterDiscount = DocumentMath.calculateNetto(grossPriceAfterDiscount,
					this.getTaxationRate());
			// Calls super rather than this, so the overriding net setter is not run; that setter
			// would derive gross from net again and repeat the whole cascade.
			super.setNetPriceAfterDiscount(netPriceAfterDiscount);

			this.calculateDiscountValue();
			this.calculateValueAfterDiscount();
			this.calculateDiscountPercent();
			this.calculateTax();
		}

	}

	/**
	 * Any change to the list price triggers the full recalculate cascade unless copy mode is on.
	 */
	@Override
	public void setGrossPriceBeforePromotion(BigDecimal grossPrice) throws Exception
	{
		super.setGrossPriceBeforePromotion(grossPrice);

		if (!_copyMode)
		{
			this.recalculate();
		}
	}

	/**
	 * A header discount triggers the same cascade as a line discount.
	 */
	@Override
	public void setHeaderDiscountPercent(BigDecimal headerDiscountPercent) throws Exception
	{
		super.setHeaderDiscountPercent(headerDiscountPercent);

		if (!_copyMode)
		{
			this.calculatePriceAfterDiscount();
			this.calculateValue();
			this.calculateValueAfterDiscount();
			this.calculateDiscountValue();
			this.calculateTax();
		}
	}

	/**
	 * The new serial number behavior is published at once, so the UI lock follows the flag without
	 * waiting for a product change.
	 */
	public void setLockSerialNumberEdit(boolean lockSerialNumberEdit) throws Exception
	{
		_lockSerialNumberEdit = lockSerialNumberEdit;
		onPropertyBehaviorChange(getBehaviors("SerialNumber"));
	}

	/**
	 * The mirror of setGrossPriceAfterDiscount. It also recomputes the base price and the line
	 * value, which the gross setter does not.
	 */
	@Override
	public void setNetPriceAfterDiscount(BigDecimal netPriceAfterDiscount) throws Exception
	{
		super.setNetPriceAfterDiscount(netPriceAfterDiscount);

		if (!_copyMode)
		{
			BigDecimal grossPriceAfterDiscount = DocumentMath.calculateGross(netPriceAfterDiscount,
					this.getTaxationRate());
			// Goes through super so that the overriding gross setter does not derive net back from
			// gross.
			super.setGrossPriceAfterDiscount(grossPriceAfterDiscount);

			this.calculatePrice();
			this.calculateValue();
			this.calculateValueAfterDiscount();
			this.calculateDiscountValue();
			this.calculateDiscountPercent();
			this.calculateTax();
		}

	}

	@Override
	public void setNetPriceBeforePromotion(BigDecimal netPrice) throws Exception
	{
		super.setNetPriceBeforePromotion(netPrice);

		if (!_copyMode)
		{
			this.recalculate();
		}
	}

	/**
	 * Despite its parameter name, this stores the callback fired at the end of persist.
	 */
	public void setOnLineChanged(OnValueChanged document)
	{
		_lineChanged = document;
	}

	public void setOnSupplierChanged(OnValueChanged onSupplierChanged)
	{
		_onSupplierChanged = onSupplierChanged;
	}

	public void setOnValueChanged(OnValueChanged onValueChanged)
	{
		_onValueChanged = onValueChanged;
	}

	@Override
	public void setPrice(BigDecimal price) throws Exception
	{
		super.setPrice(price);

		if (!_copyMode)
		{
			this.recalculate();
		}

	}

	/**
	 * Ordinary lines ignore a null product id and keep the previous one, while hand-added lines
	 * accept null. The rest runs only for hand-added lines whose product actually changes to a
	 * non-null id.
	 */
	@Override
	public void setProductCatalogEntryId(Integer productCatalogEntryId) throws Exception
	{
		Integer oldProductCatalogEntryId = getProductCatalogEntryId();

		if (productCatalogEntryId != null || _handAdded)
		{
			super.setProductCatalogEntryId(productCatalogEntryId);
		}

		if (_handAdded)
		{
			if (productCatalogEntryId != null && !productCatalogEntryId.equals(oldProductCatalogEntryId))
			{
				BasicDocument basicDocument = this.getBasicDocument();

				DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();

				DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

				// Multiple is true for every detail level except Product. It is passed to
				// initialize and turns on the excluded-object lookup below.
				boolean multiple = (documentDetailLevel != DocumentDetailLevel.Product);

				Integer documentDefinitionId = basicDocument.getDocumentDefinitionId();
				Integer documentId = basicDocument.getDocumentId();

				initialize(documentDefinitionId, productCatalogEntryId, documentId, null, multiple, null, false);

				boolean isProductAndSerialNumber = (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber);
				boolean isProductInstance = (documentDetailLevel == DocumentDetailLevel.ProductInstance);

				// Serial-number and instance levels use a unit with multiplier one. Other levels
				// take the default unit, or the base unit when there is no default.
				if (!isProductAndSerialNumber && !isProductInstance)
				{
					Integer unitId;

					ProductUnit defaultUnit = this.getDefaultUnit();

					if (defaultUnit != null)
					{
						unitId = defaultUnit.getUnitId();
					}
					else
					{
						ProductUnit productUnit = this.getBaseUnit();
						unitId = productUnit.getUnitId();
					}

					setUnitId(unitId);
				}
				else
				{
					setUnitWithMultiplyOne();
				}

				if (multiple)
				{
					// The comma-separated excluded list is handed to setUIBatchCondition;
					// validateSerialNumber checks serial uniqueness against _uiBatchCondition.
					String excludedObjectList = basicDocument
							.getExcludedObjectsForProduct(productCatalogEntryId);
					
					setUIBatchCondition(excludedObjectList);
				}

				if (_relatedAvailabilityCheckDocumentLine != null)
				{
					_relatedAvailabilityCheckDocumentLine.setProductCatalogEntryId(productCatalogEntryId);
				}

				if (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
				{
					onPropertyBehaviorChange(getBehaviors("SerialNumber"));
				}

				if (documentDetailLevel == DocumentDetailLevel.ProductAndBatch)
				{
					onPropertyBehaviorChange(getBehaviors("BatchId"));
				}

				// Runs last, once unit and batch data are in place. It applies the edit
				// restriction, clears the quantity and republishes the quantity, unit, discount
				// and price behaviors.
				refreshBehavior(productCatalogEntryId);
			}
		}
	}

	/**
	 * Converts the value through UnitCalculator using the entry in _units for the currently
	 * selected unit id.
	 */
	public void setPseudoQuantityInPackage(BigDecimal value)
	{
		ProductUnit productUnit = _units.get(this.getUnitId());
		BigDecimal quanity = UnitCalculator.quanityFromPseudoQuantity(value, productUnit);
		setQuantityInPackage(quanity);
	}

	/**
	 * When quantity editing is disabled the call is dropped without an error, and nothing is
	 * recalculated.
	 */
	@Override
	public void setQuantity(BigDecimal quantity) throws Exception
	{
		if (_canSetQuantity)
		{
			super.setQuantity(quantity);

			if (!_copyMode)
			{
				this.recalculate();
			}
		}
	}

	@Override
	public void setSerialNumber(String serialNumber) throws Exception
	{
		if (shouldValidateSerialNumber())
		{
			super.setSerialNumber(serialNumber);

		}
		else
		{
			super.setSerialNumber(null);
		}
	}

	public void setShouldRewriteValuesFromLine(boolean shouldRewriteValuesFromLine)
	{
		_shouldRewriteValuesFromLine = shouldRewriteValuesFromLine;
	}

	@Override
	public void setSupplierPartyRoleId(Integer supplierPartyRoleId) throws Exception
	{
		// Setting the same supplier again neither stores the value nor fires _onSupplierChanged.
		boolean supplierHasChanged = (!Binding.objectsEqual(_supplierPartyRoleId, supplierPartyRoleId));

		if (supplierHasChanged)
		{
			super.setSupplierPartyRoleId(supplierPartyRoleId);

			if (_onSupplierChanged != null)
			{
				_onSupplierChanged.changed();
			}
		}
	}

	@Override
	public void setUnitId(Integer unitId) throws Exception
	{
		super.setUnitId(unitId);

		if (!_copyMode)
		{
			this.recalculate();
		}
	}

	public boolean shouldRewriteValuesFromLine()
	{
		return _shouldRewriteValuesFromLine;
	}

	/**
	 * True only for the ProductAndBatch level with multiplication enabled. A null level or a null
	 * flag gives false.
	 */
	public boolean shouldValidateBatchId()
	{
		boolean shouldValidate = false;

		if (_documentDetailLevel != null && _allowProductMultiplication != null)
		{
			shouldValidate = (_documentDetailLevel.equals(DocumentDetailLevel.ProductAndBatch) == true
					&& _allowProductMultiplication == true);
		}

		return shouldValidate;
	}

	OnValueChanged getOnModifyQuantity()
	{
		return _onModifyQuantity;
	}

	public void setOnModifyQuantity(OnValueChanged onDeleteLine)
	{
		_onModifyQuantity = onDeleteLine;
	}

	/**
	 * Unlike setBasicLine, it copies nothing and leaves _canSetQuantity and the rewrite flag
	 * unchanged.
	 */
	void setBasicLineWithoutRewritingValues(BasicDocumentLine basicLine)
	{
		_basicLine = basicLine;
	}

	void setOnPersistHandAddedLine(OnPersistHandAddedLine onPersistHandAddedLine)
	{
		_onPersistHandAddedLine = onPersistHandAddedLine;
	}

	void setRelatedAvailabilityCheckDocumentLine(DocumentLine relatedAvailabilityCheckDocumentLine)
	{
		_relatedAvailabilityCheckDocumentLine = relatedAvailabilityCheckDocumentLine;
	}

	/**
	 * Editable when the serial number applies and is not locked, or when the batch applies, and in
	 * either case only on a master line or a hand-added line.
	 */
	private boolean canEditBatchIdOrNumber()
	{
		boolean canEditSerialNumber = (shouldValidateSerialNumber() && !_lockSerialNumberEdit);
		boolean canEditBatchId = shouldValidateBatchId();

		return (((canEditSerialNumber || canEditBatchId)) && (isMasterLine() || _handAdded));
	}

	/**
	 * Defaults to 1. Only a non-empty map with an entry for this product overrides it; for
	 * example, {42→0} for product 42 returns 0, while a null map, an empty map or a missing key
	 * returns 1.
	 */
	private int checkRestriction(int productId) throws Exception
	{
		int editRestriction = 1;

		Map<Integer, Integer> restrictions = _document.evaluateEditRestrictionAttribute(productId);

		if (restrictions != null && restrictions.isEmpty() == false)
		{
			Integer restrictionForEdit = restrictions.get(productId);

			if (restrictionForEdit != null)
			{
				editRestriction = restrictionForEdit;
			}
		}

		return editRestriction;
	}

	private PropertyBehavior getBatchIdNumberBehavior(String property)
	{
		List<Behavior> behaviors = new ArrayList<Behavior>();

		Behavior readOnlyBehavior = new Behavior();

		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

		// The read-only value is the negation of editability, so one rule covers both serial
		// number and batch.
		boolean isEditable = canEditBatchIdOrNumber();

		readOnlyBehavior.setValue(!isEditable);

		behaviors.add(readOnlyBehavior);

		return new PropertyBehavior(property, behaviors);
	}

	private PropertyBehavior getDiscountPercentBehavior(String property) throws Exception
	{
		List<Behavior> behaviors = new ArrayList<Behavior>();

		Behavior readOnlyBehavior = new Behavior();

		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

		// The discount percent is locked whenever price editing is off (getIsPriceEditable returns
		// 0).
		readOnlyBehavior.setValue(this.getIsPriceEditable() == 0);

		behaviors.add(readOnlyBehavior);

		return new PropertyBehavior(property, behaviors);
	}

	private PropertyBehavior getPriceBehavior(String property) throws Exception
	{
		List<Behavior> behaviors = new ArrayList<Behavior>();

		Behavior readOnlyBehavior = new Behavior();

		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

		readOnlyBehavior.setValue(this.getIsPriceEditable() == 0);

		behaviors.add(readOnlyBehavior);

		return new PropertyBehavior(property, behaviors);
	}

	/**
	 * Read-only when getIsQuantityEditable returns 0. getUnitIdBehavior applies the same rule to
	 * the unit.
	 */
	private PropertyBehavior getQuantityBehavior(String property) throws LibraryException
	{
		List<Behavior> behaviors = new ArrayList<Behavior>();

		Behavior readOnlyBehavior = new Behavior();

		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

		readOnlyBehavior.setValue(this.getIsQuantityEditable() == 0);

		behaviors.add(readOnlyBehavior);

		return new PropertyBehavior(property, behaviors);
	}

	/**
	 * Marks the property as required only; it adds no read-only or visibility setting.
	 */
	private PropertyBehavior getRequiredBehavior(String property)
	{
		Behavior requiredBehavior = new Behavior();

		requiredBehavior.setBehaviorType(BehaviorType.Required);
		requiredBehavior.setValue(true);

		return new PropertyBehavior(property, requiredBehavior);
	}

	/**
	 * Metoda pobierająca dla PropertyBehavior dla UnitID
	 * 
	 * @param property
	 *            Nazwa właściwości
	 * @return Nowe PropertyBehavior
	 */
	private PropertyBehavior getUnitIdBehavior(String property) throws LibraryException
	{
		List<Behavior> behaviors = new ArrayList<Behavior>();

		Behavior readOnlyBehavior = new Behavior();

		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

		readOnlyBehavior.setValue(this.getIsQuantityEditable() == 0);

		behaviors.add(readOnlyBehavior);

		// At the ProductInstance level the unit is also hidden, on top of the read-only rule.
		if (_documentDetailLevel == DocumentDetailLevel.ProductInstance)
		{
			Behavior visibleBehavior = new Behavior();

			visibleBehavior.setBehaviorType(BehaviorType.Visible);

			visibleBehavior.setValue(false);

			behaviors.add(visibleBehavior);
		}

		return new PropertyBehavior(property, behaviors);
	}

	/**
	 * With price-and-quantity measure, the price and the price after discount are left as they
	 * are. Value, value after discount, discount value and tax are always recomputed, in that
	 * order.
	 */
	private void recalculate() throws Exception
	{
		boolean isPriceAndQuantityMeasure = this.isPriceAndQuantityMeasure();

		if (!isPriceAndQuantityMeasure)
		{
			this.calculatePrice();
			this.calculatePriceAfterDiscount();
		}

		this.calculateValue();
		this.calculateValueAfterDiscount();
		this.calculateDiscountValue();
		this.calculateTax();
	}

	/**
	 * The product's edit restriction is applied before the behaviors are rebuilt, so that the
	 * editability getters they read see the new setting.
	 */
	private void refreshBehavior(Integer productCatalogEntryId) throws Exception
	{
		ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);

		setIsEditFromRestriction(checkRestriction(productCatalogEntry.getProductId()));

		// Goes through the overriding setQuantity, so it is ignored while quantity editing is
		// disabled and triggers recalculation otherwise, unless copy mode is on.
		setQuantity(null);
		onPropertyBehaviorChange(getBehaviors("Quantity"));
		onPropertyBehaviorChange(getBehaviors("UnitId"));
		onPropertyBehaviorChange(getBehaviors("DiscountPercent"));
		onPropertyBehaviorChange(getBehaviors("NetPriceAfterDiscount"));
		onPropertyBehaviorChange(getBehaviors("GrossPriceAfterDiscount"));
	}

	/**
	 * True only for the ProductAndSerialNumber or ProductInstance levels with multiplication
	 * enabled. A null level or a null flag gives false.
	 */
	private boolean shouldValidateSerialNumber()
	{
		boolean shouldValidate = false;

		if (_documentDetailLevel != null && _allowProductMultiplication != null)
		{
			shouldValidate = (_documentDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber) == true || _documentDetailLevel
					.equals(DocumentDetailLevel.ProductInstance) == true)
					&& _allowProductMultiplication == true;
		}
		return shouldValidate;
	}

	/**
	 * Produces a correct result or the maximum-discount error, based only on
	 * isDiscountPercentValid.
	 */
	private PropertyValidation validateDiscountPercent(String property) throws Exception
	{
		return (isDiscountPercentValid() == true) ? PropertyValidation.getCorrectValidation(property)
				: PropertyValidation.getErrorValidation(property, DISCOUNT_ERROR_MESSAGE);
	}

	/**
	 * Chooses a branch in order: value-measured lines use the value messages, the ProductInstance
	 * level also passes BigDecimal.ONE, and all other lines get the whole-number check as well.
	 */
	private PropertyValidation validateQuantity(String property) throws Exception
	{
		PropertyValidation propertyValidation;

		if (this.isValueMeasure())
		{
			propertyValidation = EntityValidationHelper.validateBigDecimal(this, property, this.getQuantity(),
					VALUE_REQUIRED_ERROR_MESSAGE, true, BigDecimal.ZERO, VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE, null,
					null, null);
		}
		else if (_documentDetailLevel == DocumentDetailLevel.ProductInstance)
		{
			propertyValidation = EntityValidationHelper.validateBigDecimal(this, property, this.getQuantity(),
					QUANTITY_REQUIRED_ERROR_MESSAGE, false, BigDecimal.ZERO, null, BigDecimal.ONE, null, null);
		}
		else
		{
			propertyValidation = EntityValidationHelper.validateBigDecimal(this, property, this.getQuantity(),
					QUANTITY_REQUIRED_ERROR_MESSAGE, false, BigDecimal.ZERO,
					QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE, null, null, null);

			// The whole-number check runs only after the basic check has passed and a quantity is
			// present.
			if (propertyValidation.isCorrect() && _quantity != null)
			{
				boolean canBeDecimal = false;

				ProductUnit selectedUnit = getSelectedUnit();

				if (selectedUnit != null)
				{
					// Decimals are allowed only when the document definition names a divisibility
					// marker and the selected unit carries it. With no selected unit or no marker
					// id, whole numbers are required.
					Integer divisibilityDefinitionId = _document.getDocumentDefinition()
							.getDivisibilityUnitMarkerDefinitionId();

					if (divisibilityDefinitionId != null)
					{
						canBeDecimal = selectedUnit.containsMarkerDefinition(divisibilityDefinitionId);
					}
				}

				if (!canBeDecimal)
				{
					// Zero is accepted explicitly before the fraction test. Any other value must
					// not be fractional.
					boolean decimalCorrect = (_quantity.compareTo(BigDecimal.ZERO) == 0
							|| !RoundUtils.isValueDecimal(_quantity));

					if (decimalCorrect)
					{
						propertyValidation = PropertyValidation.getCorrectValidation(property);
					}
					else
					{
						propertyValidation = PropertyValidation.getErrorValidation(property,
								QUANTITY_DIVISIBILITY_ERROR_MESSAGE);
					}
				}
			}
		}

		return propertyValidation;
	}

	/**
	 * Checks in a fixed order: a missing or empty value, then a length over 100, then uniqueness.
	 * Only the first failure is reported.
	 */
	private PropertyValidation validateSerialNumber(String property)
	{
		PropertyValidation propertyValidation;

		if (_serialNumber == null || _serialNumber.isEmpty() == true)
		{
			propertyValidation = PropertyValidation.getErrorValidation(property,
					SERIAL_NUMBER_REQUIRED_ERROR_MESSAGE);
		}
		else
		{
			// Serial number must not already appear in the comma-separated exclusion list
			String regex = ".*(,|^)" + Pattern.quote(_serialNumber) + "(,|$).*";

			// A value of 101 characters fails on length before uniqueness is checked.
			if (_serialNumber.length() > 100)
			{
				propertyValidation = PropertyValidation.getErrorValidation(property,
						SERIAL_NUMBER_LENGTH_ERROR_MESSAGE);
			}
			else if (_uiBatchCondition != null && !_uiBatchCondition.isEmpty() && _uiBatchCondition.matches(regex))
			{
				propertyValidation = PropertyValidation.getErrorValidation(property,
						SERIAL_NUMBER_UNIQ_ERROR_MESSAGE);
			}
			else
			{
				propertyValidation = PropertyValidation.getCorrectValidation(property);
			}
		}

		return propertyValidation;
	}

	/**
	 * Each message is looked up by its key, with the given text as the fallback, in the
	 * user-message context. Both availability labels use the same key with different fallbacks.
	 */
	static
	{
		AVAILABILITY_NAME = Dictionary.getInstance().translate("5b483a4c-fff9-4827-b949-52e19d548761",
				"obecność", ContextType.UserMessage);
		AVAILABILITY_SHORT_NAME = Dictionary.getInstance().translate("5b483a4c-fff9-4827-b949-52e19d548761",
				"obecn.", ContextType.UserMessage);

		BATCH_ID_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"7ae47388-98b5-406e-9b09-a19e45231627", "Numer partii jest wymagany.", ContextType.UserMessage);

		COMMENT_LENGTH_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"e53d7c80-a19e-45ee-b667-c123b9f3b992", "Uwagi nie mogą być dłuższe niż",
				ContextType.UserMessage);

		COMMENT_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"c4df0e40-b197-4e4d-b87f-cbbe9b932408", "Uwagi są wymagane.", ContextType.UserMessage);

		PRODUCT_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"f17faacd-4560-40a5-adc0-e34ea0beb57c", "Wybór produktu jest wymagany.", ContextType.UserMessage);

		QUANTITY_DIVISIBILITY_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"492c1485-3a53-4e02-8ec6-a6d3b824b981", "Wartość w polu musi być całkowita.",
				ContextType.UserMessage);

		QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"ad75a5bc-aa30-47eb-818e-fa37086c3bf7", "Ilość nie może być mniejsza od.",
				ContextType.UserMessage);

		QUANTITY_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"d13016e0-5b12-42cf-bcba-5c4e8884f602", "Ilość jest wymagana.", ContextType.UserMessage);

		SERIAL_NUMBER_LENGTH_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"0de8c83c-380e-4b53-8790-4b189ceaeb37", "Numer seryjny nie może być dłuższy niż 100 znaków.",
				ContextType.UserMessage);

		SERIAL_NUMBER_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"27a002e8-fb02-45da-ab0e-38a492dd61c9", "Numer seryjny jest wymagany.", ContextType.UserMessage);

		SERIAL_NUMBER_UNIQ_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"be35ca57-3d4c-4585-8d88-590a8dd22a92", "Pole musi być unikalne w obrębie produktu.",
				ContextType.UserMessage);

		VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"51a0267c-f035-4d25-bd2a-efb41b50aadf", "Wartość nie może być mniejsza od.",
				ContextType.UserMessage);

		VALUE_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"b12f959c-6085-4de3-9095-39c1925b490d", "Wartość jest wymagana.", ContextType.UserMessage);

		DISCOUNT_ERROR_MESSAGE = Dictionary.getInstance().translate(
				"2059e172-45e0-11e7-a919-92ebcb67fe33", "Przekroczony maksymalny rabat", ContextType.UserMessage);
	}
}
