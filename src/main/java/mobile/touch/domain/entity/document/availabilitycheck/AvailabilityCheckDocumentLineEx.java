/*
 * Presents an availability check document line as an editable line bound to a base line, copying
 * values in from it and writing them back on persist. Hand-added lines skip the write-back and
 * pass themselves to a persist callback instead. Per-property UI behaviors (required, read-only)
 * and validation depend on the document detail level, the product multiplication flag, the line's
 * edit-restriction value and document editability. Assigning a product to a hand-added line
 * re-initializes it and then republishes behaviors. Set the detail level and multiplication flag
 * before the serial and batch setters, because until both are set those setters store null.
 */
package mobile.touch.domain.entity.document.availabilitycheck;

import android.util.Pair;

import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.OperationAspect;
import zallatia.common.entity.PersistException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.product.ProductCatalogEntry;

public class AvailabilityCheckDocumentLineEx extends AvailabilityCheckDocumentLine
{
	/**
	 * Every message constant is translated once, when the class initializes, and reused by the
	 * validation methods below.
	 */
	private final static String PRODUCT_REQUIRED_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"ce650ada-e88d-4a4d-9f2f-0d4c9c17bdbc", "Wybór produktu jest wymagany.", ContextType.UserMessage);
	
	private final static String QUANTITY_DIVISIBILITY_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"ce651b35-2e02-4362-9d97-7b6f98342ab4", "Wartość w polu musi być całkowita.", ContextType.UserMessage);
	
	private final static String QUANTITY_REQUIRED_ERROR_MESSAGE =  Dictionary.getInstance().translate(
					"828362f0-390a-4917-baff-3d1000f729a3", "Ilość/obecność jest wymagana.", ContextType.UserMessage);
	
	/**
	 * Passed to validateBigDecimal together with BigDecimal.ZERO as the lower bound for Quantity.
	 */
	private final static String QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"d05982d1-572c-4e90-b442-159e71510cc2", "Ilość nie może być mniejsza od.", ContextType.UserMessage);
	
	private final static String COMMENT_REQUIRED_ERROR_MESSAGE =  Dictionary.getInstance().translate(
					"aff75713-cccc-4932-965e-f4364cfc1c59", "Uwagi są wymagane.", ContextType.UserMessage);
	
	/**
	 * Used with the 500-character limit applied to Comment in getValidateInfo.
	 */
	private final static String COMMENT_LENGTH_ERROR_MESSAGE =  Dictionary.getInstance().translate(
					"2c8d2d7c-19af-46c9-8738-0b9a3924d935", "Uwagi nie mogą być dłuższe niż", ContextType.UserMessage);
	
	private final static String SERIAL_NUMBER_REQUIRED_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"67a9a882-dddd-44b4-a90e-fbbc8f198d7b", "Numer seryjny jest wymagany.", ContextType.UserMessage);
	
	private final static String BATCH_ID_REQUIRED_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"10f1ca9b-a8a9-49c4-8fc7-1d7ff1606fa0", "Numer partii jest wymagany.", ContextType.UserMessage);
	
	private final static String SERIAL_NUMBER_UNIQ_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"e86485dc-3689-4580-b680-d4dc67b7f784", "Pole musi być unikalne w obrębie produktu.", ContextType.UserMessage);
	
	/**
	 * The text states the same 100-character limit that validateSerialNumber checks, so change
	 * both together.
	 */
	private final static String SERIAL_NUMBER_LENGTH_ERROR_MESSAGE =  Dictionary.getInstance().translate(
			"930c25a9-672c-48d8-8e0d-392a57eda847", "Numer seryjny musi nie może być dłuższ" + 
					"y niż 100 znaków.", ContextType.UserMessage);
		
	private final static String PRODUCT_NOT_IS_EDIT_FROM_RESTRICTION =  Dictionary.getInstance().translate(
			"33332557-b4cb-4375-8346-994e70fba548", "Produktu nieedytowalnego nie można zapisać.", ContextType.UserMessage);
	
	/**
	 * Both this and _allowProductMultiplication must be non-null before shouldValidateSerialNumber
	 * or shouldValidateBatchId can return true.
	 */
	private DocumentDetailLevel _documentDetailLevel;
	
	private Boolean _allowProductMultiplication;
	
	/**
	 * Source of copied values in setBasicLine and rewriteValues, and target of
	 * persistBaseEntityValues; a non-hand-added line needs it set before persist.
	 */
	private AvailabilityCheckDocumentLine _basicLine;
	
	/**
	 * Fired at the end of every successful persist, on both the hand-added and the base-line path.
	 */
	private OnValueChanged _lineChanged;
	
	/**
	 * Fixed at construction; it selects the persist path and whether a product change
	 * re-initializes the line.
	 */
	private final boolean _handAdded;
	
	/**
	 * Fired only after values have been written back to the base line.
	 */
	private OnValueChanged _onValueChanged;
	
	private OnPersistHandAddedLine _onPersistHandAddedLine;
	
	/**
	 * Blocks only the serial-number branch of canEditBatchIdOrNumber; batch editing still follows
	 * shouldValidateBatchId.
	 */
	private boolean _lockSerialNumberEdit;

	/**
	 * When false, both setAvailability overloads turn a true value into false; null and false pass
	 * through unchanged.
	 */
	private boolean _canSetAvailable = true;

	public AvailabilityCheckDocumentLineEx(AvailabilityCheckDocument availabilityCheckDocument)
	{
		// A line built this way is never hand-added, so persist always writes back to the base
		// line.
		this(availabilityCheckDocument, false);
	}
	
	public AvailabilityCheckDocumentLineEx(AvailabilityCheckDocument availabilityCheckDocument, boolean handAdded)
	{
		super(availabilityCheckDocument);
		_handAdded = handAdded;
	}
	
	@Override
	public BigDecimal getAuditedQuantity()
	{
		return super.getAuditedQuantity();
	}
	
	@Override
	public String getAuditedUnitName()
	{
		return super.getAuditedUnitName();
	}
	
	public AvailabilityCheckDocumentLine getBasicLine()
	{
		return _basicLine;
	}
	
	/**
	 * Copies the base line's values between resetting and re-initializing the entity field
	 * formulas, passing true as the second argument where rewriteValues() passes false.
	 */
	public void setBasicLine(AvailabilityCheckDocumentLine basicLine) throws Exception
	{
		_basicLine = basicLine;
		
		this.resetFormulas();
		this.rewriteValues(_basicLine, true);	
		this.initializeEntityFieldFormulas();
	}

	/**
	 * Any failure, including one thrown by the _onValueChanged callback, is rethrown as a
	 * PersistException that keeps the cause.
	 */
	@OperationAspect
	public void persistBaseEntityValues() throws Exception
	{
		try
		{
			_basicLine.rewriteValues(this, _handAdded);
			
			if (_onValueChanged != null)
			{
				_onValueChanged.changed();
			}
		}
		catch (Exception ex)
		{
			throw new PersistException("Nie udało się zapisać encji prezentacji pozycji "
					+ "dokumentu badania.", ex);
		}
	}
	
	/**
	 * A non-hand-added line writes back to its base line; a hand-added line is handed to
	 * _onPersistHandAddedLine, and if none is set this method stores nothing. A PersistException
	 * from persistBaseEntityValues is wrapped again here.
	 */
	@Override
	@OperationAspect
	public void persist() throws Exception
	{
		try
		{
			if (!_handAdded)
			{
				this.persistBaseEntityValues();
			}
			
			if (_handAdded && _onPersistHandAddedLine != null)
			{
				_onPersistHandAddedLine.persistHandAddedLine(this);
			}
						
			if (_lineChanged != null)
			{
				_lineChanged.changed();
			}
		}
		catch (Exception e)
		{
			throw new PersistException("Nie udało się zapisać encji prezentacji pozycji "
					+ "dokumentu badania.", e);
		}		
	}
	
	/**
	 * Re-copies from the current base line without touching formulas, unlike setBasicLine.
	 */
	@OperationAspect
	public void rewriteValues() throws Exception
	{
		this.rewriteValues(_basicLine, false);
	}
	
	public boolean isCanSetAvailable() {
		return _canSetAvailable;
	}

	public void setCanSetAvailable(boolean canSetAvailable) {
		this._canSetAvailable = canSetAvailable;
	}

	/**
	 * ProductCatalogEntryId is always required, SerialNumber and BatchId share a single read-only
	 * rule, and unlisted names fall through to the superclass; a null name throws on equals.
	 */
	@Override
	public PropertyBehavior getBehaviors(String behaviorName) throws Exception
	{
		PropertyBehavior behavior = null;
		
		if (behaviorName.equals("ProductCatalogEntryId"))
		{
			behavior = this.getRequiredBehavior(behaviorName);
		}
		else if (behaviorName.equals("SerialNumber"))
		{
			behavior = this.getBatchIdNumberBehavior(behaviorName);
		}
		else if (behaviorName.equals("BatchId"))
		{
			behavior = this.getBatchIdNumberBehavior(behaviorName);
		}
		else if (behaviorName.equals("Availability"))
		{
			behavior = this.getAvailabilityBehavior(behaviorName);
		}
		else if (behaviorName.equals("Quantity"))
		{
			behavior = this.getQuantityBehavior(behaviorName);
		}
		else if (behaviorName.equals("UnitId"))
		{
			behavior = this.getUnitIdBehavior(behaviorName);
		}
		else
		{
			behavior = super.getBehaviors(behaviorName);
		}
		
		return behavior;
	}
	
	/**
	 * Returns null when isConnectionAvailable is false for the property, so callers must handle a
	 * missing result.
	 */
	@Override
	public PropertyValidation getValidateInfo(String properytName) throws Exception
	{
		PropertyValidation validation = null;
		
		if (this.isConnectionAvailable(properytName))
		{
			if (properytName.equals("ProductCatalogEntryId"))
			{
				validation = EntityValidationHelper.validateId(
						this, properytName, this.getProductCatalogEntryId(), 
						PRODUCT_REQUIRED_ERROR_MESSAGE, true);			
				
				// A product with an edit-restriction value of 0 fails even when its id is present
				// and valid.
				if (validation.isCorrect() && this.getIsEditFromRestriction() == 0)
				{
					validation = EntityValidationHelper.getErrorValidation(properytName, 
							PRODUCT_NOT_IS_EDIT_FROM_RESTRICTION);
				}
			}
			else if (properytName.equals("SerialNumber"))
			{
				// When the detail level does not call for serial numbers, the field always counts
				// as valid.
				if (shouldValidateSerialNumber())
				{
					validation = this.validateSerialNumber(properytName);								
				}
				else
				{
					validation = EntityValidationHelper.getCorrectValidation(properytName);
				}
			}
			else if (properytName.equals("BatchId"))
			{
				if (shouldValidateBatchId())
				{
					validation = EntityValidationHelper.validateId(
							this, properytName, _batchId, BATCH_ID_REQUIRED_ERROR_MESSAGE, true);		
				}
				else
				{
					validation = EntityValidationHelper.getCorrectValidation(properytName);
				}				
			}
			else if (properytName.equals("Comment"))
			{				
				// Comment text is checked against a 500-character limit.
				validation = EntityValidationHelper.validateText(
						this, properytName, this.getComment(), COMMENT_REQUIRED_ERROR_MESSAGE, 
						COMMENT_LENGTH_ERROR_MESSAGE,500, false);	
			}
			else if (properytName.equals("Quantity"))
			{
				validation = this.validateQuantity(properytName);							
			}
			else
			{
				validation = super.getValidateInfo(properytName);
			}
		}
		
		return validation;
	}
	
	/**
	 * Only links the base line; values and formulas stay as they are until rewriteValues or
	 * persist uses it.
	 */
	public void setBasicLineWithoutRewritingValues(AvailabilityCheckDocumentLine availabilityCheckDocumentLine)
	{
		_basicLine = availabilityCheckDocumentLine;
	}
	
	@Override
	public boolean getUIInAudition()
	{
		// A line counts as under audition exactly when it references an audited line.
		return this.getAuditedAvailabilityCheckDocumentLineId() != null;
	}
	
	public Integer getUIAuditedAvailabilityIconId()
	{
		return super.getAuditedAvailabilityIconId();
	}
	
	@Override
	public void setAvailability(Boolean availability) throws Exception
	{		
		// Example: with _canSetAvailable false, true is stored as FALSE; with it true, the value
		// passes unchanged. This overload always correlates.
		super.setAvailability(!(_canSetAvailable) && availability != null && availability ? Boolean.FALSE : availability, true);
	}
	
	@Override
	public void setAvailability(Boolean availability, Boolean correlate) throws Exception
	{		
		super.setAvailability(!(_canSetAvailable) && availability != null && availability ? Boolean.FALSE : availability, correlate);
	}
	
	public void setAllowProductMultiplication(Boolean allowProductMultiplication)
	{
		_allowProductMultiplication = allowProductMultiplication;
	}
	
	/**
	 * Republishes the SerialNumber behavior at once so the UI picks up the new read-only state;
	 * the BatchId behavior is not republished here.
	 */
	public void setLockSerialNumberEdit(boolean lockSerialNumberEdit) throws Exception
	{
		_lockSerialNumberEdit = lockSerialNumberEdit;
		PropertyBehavior serialNumberBehavior = this.getBehaviors("SerialNumber");
		onPropertyBehaviorChange(serialNumberBehavior);
	}	
	
	public void setOnLineChanged(OnValueChanged valueChanged)
	{
		_lineChanged = valueChanged;
	}
	
	public void setOnPersistHandAddedLine(OnPersistHandAddedLine onPersistHandAddedLine)
	{
		_onPersistHandAddedLine = onPersistHandAddedLine;
	}
	
	public void setOnValueChanged(OnValueChanged valueChanged)
	{
		_onValueChanged = valueChanged;
	}

	public void setDocumentDetailLevel(DocumentDetailLevel documentDetailLevel)
	{
		_documentDetailLevel = documentDetailLevel;		
	}
	
	/**
	 * True only when the detail level is ProductAndSerialNumber or ProductInstance and
	 * multiplication is allowed; for example, ProductInstance with multiplication false gives
	 * false.
	 */
	public boolean shouldValidateSerialNumber()
	{
		boolean result = false;
		
		if (_documentDetailLevel != null && _allowProductMultiplication != null)
		{
			result = 
					(_documentDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)
							|| _documentDetailLevel.equals(DocumentDetailLevel.ProductInstance))
					&& _allowProductMultiplication;
		}
		
		return result;
	}
	
	/**
	 * True only for ProductAndBatch with multiplication allowed.
	 */
	public boolean shouldValidateBatchId()
	{
		boolean result = false;
		
		if (_documentDetailLevel != null && _allowProductMultiplication != null)
		{
			result = 
					_documentDetailLevel.equals(DocumentDetailLevel.ProductAndBatch) 
					&& _allowProductMultiplication;
		}
		
		return result;
	}
	
	/**
	 * Input is discarded and null stored whenever batch data does not apply, the same rule
	 * setBatchId follows.
	 */
	@Override
	public void setBatchNumber(String batchNumber) throws Exception
	{
		if (shouldValidateBatchId())
		{
			super.setBatchNumber(batchNumber);
		}
		else
		{
			super.setBatchNumber(null);
		}
	}

	/**
	 * Stores null unless serial numbers apply, so a serial set before the detail level and
	 * multiplication flag is lost.
	 */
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
	
	@Override
	public void setBatchId(Integer batchId) throws Exception
	{
		if (shouldValidateBatchId())
		{
			super.setBatchId(batchId);
		}
		else
		{
			super.setBatchId(null);
		}
	}
	
	/**
	 * Re-initialization runs only for a hand-added line whose product actually changes to a
	 * non-null id; setting the same id again does nothing extra.
	 */
	@Override
	public void setProductCatalogEntryId(Integer productCatalogEntryId) throws Exception
	{
		Integer oldProductCatalogEntryId = this.getProductCatalogEntryId();
		super.setProductCatalogEntryId(productCatalogEntryId);
		
		if (_handAdded && productCatalogEntryId != null && !productCatalogEntryId.equals(oldProductCatalogEntryId))
		{
			AvailabilityCheckDocument availabilityCheckDocument = this.getAvailabilityCheckDocument();
			DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
			DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
			// Any detail level other than Product counts as multi-part.
			boolean isMultiPart = (documentDetailLevel != DocumentDetailLevel.Product);	
			Integer documentDefinitionId = availabilityCheckDocument.getDocumentDefinitionId();
			Integer documentId = availabilityCheckDocument.getDocumentId();
			this.initialize(documentDefinitionId, productCatalogEntryId, documentId, isMultiPart, 
					availabilityCheckDocument, _productScopeIds);
			
			// Serial-number and instance levels force the unit with multiplier one. Other levels
			// use the default unit, or the base unit when no default exists.
			boolean singleUnit = 
					(documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || documentDetailLevel == DocumentDetailLevel.ProductInstance);
			
			if (singleUnit)
			{
				this.setUnitWithMultiplyOne();			
			}
			else
			{
				ProductUnit defaultUnit = this.getDefaultUnit();
				
				Integer defaultUnitId = null;
				
				if (defaultUnit != null)
				{
					defaultUnitId = defaultUnit.getUnitId();
				}
				else
				{
					ProductUnit baseUnit = this.getBaseUnit();
					defaultUnitId = baseUnit.getUnitId();
				}
				
				this.setUnitId(defaultUnitId);						
			}
			
			// Optional per-product defaults: first is availability, second is quantity. They go
			// through the overridden setAvailability, so _canSetAvailable still applies.
			Map<Integer, Pair<Boolean, BigDecimal>> productWithDefaultValueCollection = 
					availabilityCheckDocument.getProductWithDefaultValueCollection();
			
			Pair<Boolean, BigDecimal> productWithDefaultValue = productWithDefaultValueCollection == null
				? null
				: productWithDefaultValueCollection.get(productCatalogEntryId);
				
			if (productWithDefaultValue != null)
			{
				this.setAvailability(productWithDefaultValue.first);
				this.setQuantity(productWithDefaultValue.second);
			}
				
			// The excluded-object string becomes the UI batch condition that validateSerialNumber
			// later searches for duplicates.
			if (isMultiPart)
			{
				String excludedObjects = availabilityCheckDocument.getExcludedObjectsForProduct(productCatalogEntryId);
				this.setUIBatchCondition(excludedObjects);
			}
			
			boolean serialNumberAndBatchWarranty = 
					documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber;
			
			// Republished here only for ProductAndSerialNumber; refreshBehavior below republishes
			// SerialNumber again for every level.
			if (serialNumberAndBatchWarranty)
			{
				PropertyBehavior serialNumberBehavior = this.getBehaviors("SerialNumber");
				onPropertyBehaviorChange(serialNumberBehavior);
			}
			
			boolean productAndBatchWarranty = 
					documentDetailLevel == DocumentDetailLevel.ProductAndBatch;
			
			if (productAndBatchWarranty)
			{
				PropertyBehavior batchIdBehaviorc = this.getBehaviors("BatchId");
				onPropertyBehaviorChange(batchIdBehaviorc);
			}
			
			// Runs last, so a restriction value of 0 clears the default quantity and availability
			// applied above.
			this.refreshBehavior(productCatalogEntryId);	
		}	
	}
	
	/**
	 * Returns 1 while no product is chosen; getUIAddingModeOff always returns the complement.
	 */
	public int getUIAddingModeOn()
	{
		return getProductCatalogEntryId() == null ? 1 : 0;
	}
	
	public int getUIAddingModeOff()
	{
		return getProductCatalogEntryId() == null ? 0 : 1;
	}
	
	@Override
	public int getUICanDeleteLine()
	{
		return super.getUICanDeleteLine();
	}
	
	// region private
	
	private boolean availabilityIsEditable()
	{
		boolean availabilityIsEditable = false;
		// Availability counts as editable only when the document is editable and the line is not
		// gratis.
		boolean isEditableDocument = _document.isEditableDocument();
		
		boolean isInsertMode = (isEditableDocument && !this.isGratis());
		
		if (isInsertMode)
		{
			availabilityIsEditable  = true;
		}	
		
		
		return availabilityIsEditable;
	}
	
	private boolean canEditBatchIdOrNumber()
	{
		// Requires serial or batch data to apply, a master or hand-added line, and a restriction
		// value of exactly 1; for example, a restriction value of 0 always gives false.
		boolean isSerialNumberCorrect = this.shouldValidateSerialNumber() && !_lockSerialNumberEdit;
		
		boolean isBatchIdCorrect = this.shouldValidateBatchId();
		
		return ((isSerialNumberCorrect || isBatchIdCorrect) && (this.isMasterLine() || _handAdded)) 
				&& this.getIsEditFromRestriction() == 1;
	}
	
	private int checkRestriction(int productCatalogEntryId) throws Exception
	{
		// Defaults to 1 (editable) when the map is null, empty or has no entry for the key;
		// refreshBehavior passes the entry's product id here.
		int isEditFromRestriction = 1;		
		Map<Integer, Integer> restrictionsDetails = _document.evaluateEditRestrictionAttribute(productCatalogEntryId);
		
		if (restrictionsDetails != null && !restrictionsDetails.isEmpty())
		{
			Integer restrictionValue = restrictionsDetails.get(productCatalogEntryId);
			
			if (restrictionValue != null)
			{
				isEditFromRestriction = restrictionValue;
			}
		}
		
		return isEditFromRestriction;
	}	
	
	private PropertyBehavior getAvailabilityBehavior(String availabilityPropertyName)
	{
		// Starts from the restriction-based ReadOnly flag, which isEditableBehavior always puts at
		// index 0.
		PropertyBehavior behavior = this.isEditableBehavior(availabilityPropertyName);
		
		Behavior availabilityBehavior = behavior.getBehaviorsList().get(0);
		
		// If not already read-only, the field becomes read-only when presence is not editable on
		// the document. Otherwise it becomes read-only unless availabilityIsEditable holds; for
		// example, a gratis line on an editable document is read-only.
		if (!availabilityBehavior.isValue() && !this.getAvailabilityCheckDocument().isPresenceEditable())
		{
			availabilityBehavior.setValue(true);			
		}
		else if (!availabilityBehavior.isValue())
		{		
			boolean availabilityIsEditable = this.availabilityIsEditable();
			availabilityBehavior.setValue(availabilityIsEditable ? false : true);
		}
		
		return behavior;
	}
	
	private PropertyBehavior getBatchIdNumberBehavior(String batchIdSerialNumberPropertyName)
	{
		List<Behavior> behaviorList = new ArrayList<>();
		
		Behavior readOnlyBehavior = new Behavior();
		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
		boolean canEditBatchIdOrNumber = this.canEditBatchIdOrNumber();
		// Read-only is the negation of canEditBatchIdOrNumber, so SerialNumber and BatchId always
		// lock and unlock together.
		readOnlyBehavior.setValue(!canEditBatchIdOrNumber);
		behaviorList.add(readOnlyBehavior);
		
		return new PropertyBehavior(batchIdSerialNumberPropertyName, behaviorList);
	}
	
	private PropertyBehavior getQuantityBehavior(String propertyName)
	{
		// Follows the same rule as availability, except that it checks the document's state
		// editability instead of presence.
		PropertyBehavior behavior = this.isEditableBehavior(propertyName);
		Behavior quantityBehavior = behavior.getBehaviorsList().get(0);
		
		if (!quantityBehavior.isValue() && !this.getAvailabilityCheckDocument().isStateEditable())
		{
			quantityBehavior.setValue(true);
		}
		else if (!quantityBehavior.isValue())
		{
			boolean availabilityIsEditable = this.availabilityIsEditable();
			quantityBehavior.setValue(availabilityIsEditable ? false : true);
		}
		
		return behavior;
	}
	
	private PropertyBehavior getRequiredBehavior(String requiredPropertyName)
	{
		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.Required);
		behavior.setValue(true);
		
		return new PropertyBehavior(requiredPropertyName, behavior);
	}
	
	private PropertyBehavior getUnitIdBehavior(String propertyName)
	{
		// Only the document's state editability is checked, not availabilityIsEditable, so a
		// gratis line's unit can stay editable.
		PropertyBehavior behavior = this.isEditableBehavior(propertyName);
		Behavior unitIdBehavior = behavior.getBehaviorsList().get(0);
		
		if (!unitIdBehavior.isValue() && !this.getAvailabilityCheckDocument().isStateEditable())
		{
			unitIdBehavior.setValue(true);
		}

		return behavior;
	}
	
	private PropertyBehavior isEditableBehavior(String editableProperyName)
	{
		// A new list is built on each call, so callers may change the returned behavior without
		// affecting the others.
		List<Behavior> behaviorList = new ArrayList<>();
		
		Behavior readOnlyBehavior = new Behavior();
		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
		
		readOnlyBehavior.setValue(this.getIsEditFromRestriction() == 0);
		
		behaviorList.add(readOnlyBehavior);	
		return new PropertyBehavior(editableProperyName, behaviorList);
	}
	
	private void refreshBehavior(Integer productCatalogEntryId) throws Exception
	{
		// The restriction is looked up by the catalog entry's product id, not by the catalog entry
		// id itself.
		ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
		
		this.setIsEditFromRestriction(this.checkRestriction(productCatalogEntry.getProductId()));
		
		// A restricted line has its quantity and availability cleared before the behaviors are
		// republished.
		if (this.getIsEditFromRestriction() == 0)
		{
			this.setQuantity(null);
			this.setAvailability(null);
		}
		
		// Publishes Quantity, UnitId, Availability and SerialNumber; BatchId is not refreshed
		// here.
		PropertyBehavior quantityBehavior = this.getBehaviors("Quantity");
		onPropertyBehaviorChange(quantityBehavior);
		
		PropertyBehavior unitBehavior = this.getBehaviors("UnitId");
		onPropertyBehaviorChange(unitBehavior);
		
		PropertyBehavior availability = this.getBehaviors("Availability");
		onPropertyBehaviorChange(availability);
		
		PropertyBehavior serialNumber = this.getBehaviors("SerialNumber");
		onPropertyBehaviorChange(serialNumber);
	}		
	
	private PropertyValidation validateQuantity(String quantityPropertyName) throws Exception
	{
		// The general check comes first, with BigDecimal.ZERO as the lower bound; the integer rule
		// below applies only when that check passes and a quantity is set.
		PropertyValidation validation = EntityValidationHelper.validateBigDecimal(
				this, quantityPropertyName, this.getQuantity(), 
				QUANTITY_REQUIRED_ERROR_MESSAGE, false, BigDecimal.ZERO, 
				QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE, null, null, null);
		
		if (validation.isCorrect() && _quantity != null)
		{
			ProductUnit selectedUnit = this.getSelectedUnit();
			DocumentDefinition documentDefinition = _document.getDocumentDefinition();
			Integer divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
			
			boolean canBeDecimal = false;
			
			// Fractions are allowed only when the definition names a divisibility marker and the
			// selected unit carries it. With no marker id, canBeDecimal stays false.
			if (divisibilityUnitMarkerDefinitionId != null)
			{
				canBeDecimal = selectedUnit.containsMarkerDefinition(divisibilityUnitMarkerDefinitionId);
			}
			
			if (!canBeDecimal)
			{
				// Zero always passes this step; a nonzero quantity that RoundUtils.isValueDecimal
				// reports as decimal fails with the divisibility message.
				boolean isQuantityCorected = _quantity.compareTo(BigDecimal.ZERO) != 0 && 
						RoundUtils.isValueDecimal(_quantity) 
						? false : true;
				
				if (isQuantityCorected)
				{
					validation = PropertyValidation.getCorrectValidation(quantityPropertyName);
				}
				else
				{
					validation = PropertyValidation.getErrorValidation(
							quantityPropertyName, QUANTITY_DIVISIBILITY_ERROR_MESSAGE);
				}
			}			
		}
		
		return validation;
	}
	
	private PropertyValidation validateSerialNumber(String serialNumberPropertyName)
	{
		PropertyValidation validation;
		
		// A null or empty serial number fails as required before any other check runs.
		if (_serialNumber == null || _serialNumber.isEmpty())
		{
			validation = PropertyValidation.getErrorValidation(
					serialNumberPropertyName, SERIAL_NUMBER_REQUIRED_ERROR_MESSAGE);				
		}
		else
		{
			// the serial number is matched literally as one entry of the comma-separated list
			String pattern = ".*(,|^)" + Pattern.quote(_serialNumber) + "(,|$).*";
		
			// Length is checked before uniqueness, so a serial longer than 100 characters gets the
			// length message even if it is also a duplicate.
			if (_serialNumber.length() > 100)
			{
				validation = PropertyValidation.getErrorValidation(
						serialNumberPropertyName, SERIAL_NUMBER_LENGTH_ERROR_MESSAGE);
			}
			else if (_uiBatchCondition != null && !_uiBatchCondition.isEmpty() && 
					_uiBatchCondition.matches(pattern))
			{
				// Example: with condition "A1,B2", serial "B2" matches a whole entry and fails,
				// while "B" matches no entry and passes.
				validation = PropertyValidation.getErrorValidation(
						serialNumberPropertyName, SERIAL_NUMBER_UNIQ_ERROR_MESSAGE);
			}
			else
			{
				validation = PropertyValidation.getCorrectValidation(serialNumberPropertyName);
			}
		}
		
		return validation;
	}

	// endregion
}
