/*
 * Wraps a price-reduction document line as an editable copy that holds its own prices, quantity
 * and unit, and writes them back to the wrapped base line on persist. setLine or rewriteValues
 * copies values in from the base line. The overridden setters then recompute unit prices and
 * start, end and reduction values as the user edits. Per-product edit restrictions decide whether
 * the editable fields are read-only and whether persist does anything. Callbacks registered
 * through the setOn… methods let the owning document react after values change or a hand-added
 * line is saved.
 */
package mobile.touch.domain.entity.document.pricereduction;

import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.PersistException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.service.UnitCalculator;

public class PriceReductionDocumentLineEx extends PriceReductionDocumentLine
{
    /**
     * Messages are translated once, when the class loads, and reused by the validation methods
     * below.
     */
    private static final String QUANTITY_DIVISIBILITY_ERROR_MESSAGE = 
					Dictionary.getInstance().translate("26cdbf76-1465-4479-90c9-180ace23bd9b" ,"Wartość w polu musi być całkowita.", ContextType.UserMessage);

	private static final String QUANTITY_REQUIREMENT_ERROR  =
			Dictionary.getInstance().translate("efeabf0c-ac79-4bcf-832d-b4fe41f5bc3f","Ilość jest wymagana.", ContextType.UserMessage);
	private static final String QUANTITY_MIN_VALUE_ERROR  =
			Dictionary.getInstance().translate("578701ee-bd34-4785-a81c-4fb7df31b1b5","Ilość powinna być większa niż 0", ContextType.UserMessage);


	private static final String UNIT_REQUIREMENT_ERROR  =
			Dictionary.getInstance().translate("32374006-f2d1-48c3-8324-fceb736580d6","Jednostka miary jest wymagana." ,ContextType.UserMessage);

	private static final String START_PRICE_REQUIREMENT_ERROR  =
			Dictionary.getInstance().translate("7f3d39eb-1f2d-470f-965d-896878965731","Cena początkowa jest wymagana." ,ContextType.UserMessage);
	private static final String START_PRICE_MIN_VALUE_ERROR  =
			Dictionary.getInstance().translate("2ba9ac49-45c7-4776-8cce-b309c49a94f7","Cena początkowa musi by\u0107 większa niż", ContextType.UserMessage);

	private static final String END_PRICE_REQUIREMENT_ERROR  =
			Dictionary.getInstance().translate("3ea1839d-74ae-43b1-a186-a78ebdb1dcbc","Cena końcowa jest wymagana." ,ContextType.UserMessage);
	private static final String END_PRICE_MIN_VALUE_ERROR  =
			Dictionary.getInstance().translate("0609f8d5-bfda-4390-a87b-10c5087f7403","Cena końcowa nie może by\u0107 mniejsza niż", ContextType.UserMessage);
	private static final String END_PRICE_MAX_VALUE_ERROR  =
			Dictionary.getInstance().translate("5a6d1789-a543-448f-98dd-02e8a11d8b64","Cena końcowa nie może by\u0107 większa niż", ContextType.UserMessage);
	private static final String END_PRICE_OUT_OF_RANGE_VALUE_ERROR  =
			Dictionary.getInstance().translate("5a6d1789-a543-448f-98dd-02e8a11d8b64","Cena końcowa musi się zawierać w przedziale", ContextType.UserMessage);

	private static final String REDUCTION_PERCENT_REQUIREMENT_ERROR  =
			Dictionary.getInstance().translate("68d0ab77-67a1-4605-bed0-71b77e0df570","Procent przeceny jest wymagany." ,ContextType.UserMessage);
	private static final String REDUCTION_PERCENT_MIN_VALUE_ERROR  =
			Dictionary.getInstance().translate("524452a8-3f47-425f-831b-33d5eaea3910","Procent przeceny nie może by\u0107 mniejszy niż", ContextType.UserMessage);
	private static final String REDUCTION_PERCENT_MAX_VALUE_ERROR  =
			Dictionary.getInstance().translate("2da683f1-9f15-4975-84ad-b7349166b052","Procent przeceny nie może by\u0107 większy niż", ContextType.UserMessage);
	private static final String REDUCTION_PERCENT_OUT_OF_RANGE_VALUE_ERROR  =
			Dictionary.getInstance().translate("f54b9896-4940-4932-a3ef-3842b9b96ca1","Procent przeceny musi się zawierać w przedziale", ContextType.UserMessage);
	private static final String COMMENT_REQUIRED_ERROR_MESSAGE = 
			Dictionary.getInstance().translate("395798fd-cb70-4823-92bf-e790f5e85f19" ,"Uwagi są wymagane." ,ContextType.UserMessage);

	private static final String COMMENT_LENGTH_ERROR_MESSAGE = 
			Dictionary.getInstance().translate("0f3e8bb5-4a19-4da0-9d1a-50591281ee7a" ,"Uwagi nie mogą być dłuższe niż" ,ContextType.UserMessage);

	/**
	 * Fixed at construction; hand-added lines may take a new product catalog entry, and on persist
	 * they go to the hand-added callback instead of copying back into the base line.
	 */
	private final boolean _handAdded;

	/**
	 * Base line this editor copies from and writes back to; null until setLine or
	 * setBasicLineWithoutRewritingValues is called, and persistBaseEntityValues needs it to be
	 * set.
	 */
	private PriceReductionDocumentLine _priceReductionDocumentLine;

	/**
	 * Set to false by setLine and by an effective persist, and set to true only through
	 * setShouldRewriteValuesFromLine; callers read it through shouldRewriteValuesFromLine.
	 */
	private boolean _shouldRewriteValuesFromLine;
	
	/**
	 * Receives this line on persist, but only when the line is hand-added.
	 */
	private OnPersistHandAddedLine _onPersistHandAddedLine;
	
	/**
	 * Fired at the end of each persist that passes the edit restriction.
	 */
	private OnValueChanged _lineChanged;
	
	/**
	 * Fired by calculateDocumentValues and after values are copied back in
	 * persistBaseEntityValues.
	 */
	private OnValueChanged _onValueChanged;

    public PriceReductionDocumentLineEx(PriceReductionDocument document)
            throws Exception
    {
        // Only this one-argument constructor sets the owner entity; the two-argument constructor
        // leaves it to the caller.
        this(document, false);

        this.setOwnerEntity(document);
    }

    public PriceReductionDocumentLineEx(PriceReductionDocument document, boolean handAdded)
    		throws Exception
    {
        super(document);
        
        _handAdded = handAdded;
    }

    /**
     * Does no computing of its own; it only notifies the registered value-changed callback, if
     * there is one.
     */
    public void calculateDocumentValues()
            throws Exception
    {
        if (_onValueChanged != null)
        {
        	_onValueChanged.changed();
        }
    }
    
	@Override   
	public PropertyBehavior getBehaviors (String propertyName)
			throws Exception
	{
		PropertyBehavior result;
		
		// Five editable properties share one read-only rule driven by the edit restriction; every
		// other property falls through to the base class.
		if (propertyName.equals("Quantity"))
		{
			result = this.getQuantityBehavior(propertyName);
		}
		else if (propertyName.equals("UnitId"))
		{
			result = this.getUnitIdBehavior(propertyName);
		}
		else if (propertyName.equals("StartPrice"))
		{
			result = this.getStartPriceBehavior(propertyName);
		}
		else if (propertyName.equals("EndPrice"))
		{
			result = this.getEndPriceBehavior(propertyName);
		}
		else if (propertyName.equals("ReductionPercent"))
		{
			result = this.getReductionPercentBehavior(propertyName);
		}
		else
		{
			result = super.getBehaviors(propertyName);
		}
		
		return result;
	}
    
    public PriceReductionDocumentLine getLine()
    {
    	return _priceReductionDocumentLine;
    }
    
    /**
     * The copy runs between resetFormulas and initializeEntityFieldFormulas; keep that bracket if
     * the steps are reordered. The true argument is the same flag rewriteValues() passes.
     */
    public void setLine(PriceReductionDocumentLine priceReductionDocumentLine)
    		throws Exception
    {
    	_shouldRewriteValuesFromLine = false;
    	
    	this.resetFormulas();
    	
    	_priceReductionDocumentLine = priceReductionDocumentLine;
    	
    	this.rewriteValues(_priceReductionDocumentLine, true);
    	
    	this.initializeEntityFieldFormulas();
    }

    /**
     * Returns 1 once a product catalog entry is chosen and 0 before that; getUIAddingModeOn is its
     * exact inverse.
     */
    public int getUIAddingModeOff()
    {
        return (this.getProductCatalogEntryId() == null) ? 0 : 1;
    }

    public int getUIAddingModeOn()
    {
        return (this.getProductCatalogEntryId() == null) ? 1 : 0;
    }

    /**
     * Returns 1 in either of two cases: a non-master line whose product may be multiplied, or a
     * line outside the listing when the document allows adding outside its scope.
     */
    public int getUICanDeleteLine()
    		throws Exception
    {
        return (! this.isMasterLine() && this.isAllowProductMultiplication())
                    || (_document.isAddingOutsideScopeAvailable() && ! _inListing) 
        			? 1 : 0;
    }
    
    /**
     * Returns null when isConnectionAvailable is false, so callers must handle a missing result.
     */
    @Override
    public PropertyValidation getValidateInfo(String propertyName)
            throws Exception
    {
        PropertyValidation result = null;

        if (this.isConnectionAvailable(propertyName))
        {
            if (propertyName.equals("Quantity"))
            {
                result = this.validateQuantity(propertyName); 
            }
            else if (propertyName.equals("StartPrice"))
            {
                // Start price is required and bounded below by zero, with no upper bound.
                result = EntityValidationHelper
                		.validateBigDecimal(this, propertyName, this.getStartPrice(), START_PRICE_REQUIREMENT_ERROR, true, 
                				BigDecimal.ZERO, START_PRICE_MIN_VALUE_ERROR, 
                				true, null, null, null);
            }
            else if (propertyName.equals("EndPrice"))
            {
                // End price must lie between zero and the current start price. For example, with a
                // start price of 20, an end price of 25 fails the upper bound.
                result = EntityValidationHelper
                		.validateBigDecimal(this, propertyName, this.getEndPrice(), END_PRICE_REQUIREMENT_ERROR, true,
                				BigDecimal.ZERO, END_PRICE_MIN_VALUE_ERROR, 
                				this.getStartPrice(), END_PRICE_MAX_VALUE_ERROR, END_PRICE_OUT_OF_RANGE_VALUE_ERROR);
            } 
            else if (propertyName.equals("ReductionPercent"))
            {
                // Reduction percent is bounded from 0 to 100.
                result = EntityValidationHelper
                		.validateBigDecimal(this, propertyName, this.getReductionPercent(), REDUCTION_PERCENT_REQUIREMENT_ERROR, true,
                				BigDecimal.ZERO, REDUCTION_PERCENT_MIN_VALUE_ERROR, 
                				new BigDecimal(100d), REDUCTION_PERCENT_MAX_VALUE_ERROR, REDUCTION_PERCENT_OUT_OF_RANGE_VALUE_ERROR);
            } 
            else if (propertyName.equals("Comment"))
            {
                // Comment length is capped at 500 characters.
                result = EntityValidationHelper
                		.validateText(this,  propertyName, this.getComment(), COMMENT_REQUIRED_ERROR_MESSAGE, COMMENT_LENGTH_ERROR_MESSAGE, 500, false);
            }
            else if (propertyName.equals("UnitId"))
            {
            	result = EntityValidationHelper
                		.validateId(this, propertyName, this.getUnitId(), UNIT_REQUIREMENT_ERROR, true);
            }	
            else
            {
                result = super.getValidateInfo(propertyName);
            }
        }

        return result;
    }
    
	/**
	 * Does nothing when the edit restriction is 0, so a read-only line is never written back or
	 * announced. Any failure is rethrown as PersistException, which wraps the PersistException
	 * already thrown by persistBaseEntityValues.
	 */
	@Override
	public void persist()
			throws Exception
	{
		try
		{			
			if (this.getIsEditFromRestriction() != 0)
			{
				// Lines that are not hand-added copy their values into the base line; hand-added
				// lines are passed to the hand-added callback below instead.
				if (! _handAdded)
				{
					this.persistBaseEntityValues();
				}
				
				_shouldRewriteValuesFromLine = false;
				
				if (_handAdded && _onPersistHandAddedLine != null)
				{
					_onPersistHandAddedLine.persistHandAddedLine(this);
				}
				
				if (_lineChanged != null)
				{
					_lineChanged.changed();
				}
			}
		}
		catch (Exception ex)
		{
			throw new PersistException("Nie udało się zapisać encji.", ex);
		}
	}
	
	/**
	 * Copies this editor's values into the base line, passing the hand-added flag, then notifies
	 * _onValueChanged. Throws if no base line has been set.
	 */
	public void persistBaseEntityValues()
			throws Exception
	{
		try
		{
			_priceReductionDocumentLine.rewriteValues(this, _handAdded);
			
			if (_onValueChanged != null)
			{
				_onValueChanged.changed();
			}
		}
		catch (Exception ex)
		{
			throw new PersistException("Nie udało się zapisać encji.", ex);
		}
	}
	
	/**
	 * Marks the line deleted, clears its quantity and sets the Deleted state before persisting, so
	 * the cleared values reach the base line. If the edit restriction is 0, persist does nothing
	 * and the base line keeps its values.
	 */
	public void remove()
			throws Exception
	{
        this.setDeleted(true);

		this.setQuantity(null);
		
		this.setState(EntityState.Deleted);
		this.persist();
	}
	
	public void rewriteValues()
			throws Exception
	{
		this.rewriteValues(_priceReductionDocumentLine, true);
	}
    
    /**
     * Stores the base line without copying its values or touching formulas, unlike setLine.
     */
    public void setBasicLineWithoutRewritingValues(PriceReductionDocumentLine item)
    {
        _priceReductionDocumentLine = item;
    }
    
    public void setOnLineChanged(OnValueChanged onLineChanged)
    {
    	_lineChanged = onLineChanged;
    }
    
    public void setOnPersistHandAddedLine(OnPersistHandAddedLine onPersistHandAddedLine)
    {
    	_onPersistHandAddedLine = onPersistHandAddedLine;
    }

    public void setOnValueChanged(OnValueChanged onValueChanged)
	{
		_onValueChanged = onValueChanged;
	}
	
	/**
	 * The old id is read before the super call so that a real change can be detected. A null id is
	 * ignored for lines that are not hand-added, which keeps their product.
	 */
	@Override
    public void setProductCatalogEntryId(Integer productCatalogEntryId)
            throws Exception
    {
        Integer oldProductCatalogEntryId = this.getProductCatalogEntryId();
        
        if (productCatalogEntryId != null || _handAdded)
        {
            super.setProductCatalogEntryId(productCatalogEntryId);
        }
        
        // Only a hand-added line that gets a new, non-null product is re-initialised. It takes the
        // document definition's net-price flag, then the product's default unit, or its base unit
        // if there is no default, and then re-reads the edit restriction.
        if (_handAdded && productCatalogEntryId != null
            && ! productCatalogEntryId.equals(oldProductCatalogEntryId))
        {
            DocumentDefinition documentDefinition;
            documentDefinition = _document.getDocumentDefinition();

            this.initialize(productCatalogEntryId, documentDefinition.isNetPrice(), null);
            
            ProductUnit defaultUnit;
            defaultUnit = this.getDefaultUnit();
            
            Integer unitId;
            
            if (defaultUnit != null)
            {
                unitId = defaultUnit.getUnitId();
            }
            else
            {
                ProductUnit baseUnit = this.getBaseUnit();
                unitId = baseUnit.getUnitId();
            }
            
            // setUnitId recomputes the unit prices and values for the chosen unit.
            this.setUnitId(unitId);
            
            this.refreshBehavior(productCatalogEntryId);
        }
    }

	@Override   
	public void setQuantity(BigDecimal quantity)
			throws Exception
	{
		// In copy mode the setter only stores the quantity; otherwise start, end and reduction
		// values are recomputed from it.
		super.setQuantity(quantity);
    	
    	if (! _copyMode)
    	{
            this.calculateValues();
    	}
	}
	
    public void setShouldRewriteValuesFromLine(boolean shouldRewriteValuesFromLine)
    {
    	_shouldRewriteValuesFromLine = shouldRewriteValuesFromLine;
    }

    /**
     * The value entered is a price in the selected unit. It is converted to the base unit and
     * stored as base net and gross prices, and the unit-level net and gross prices are stored
     * beside them. Nothing is stored when the selected unit is not in _units or when in copy mode.
     */
    public void setStartPrice(BigDecimal startPrice)
            throws Exception
    {
    	if (! _copyMode)
    	{
	        BigDecimal startNetto;
	        BigDecimal startBrutto;
	        
	        ProductUnit unit;
	        unit = _units.get(this.getUnitId());
	        
	        if (unit != null)
	        {
	            // In net mode the entry is the net price and gross is derived from the taxation
	            // rate; the else branch mirrors this for gross entry. The conversion passes the
	            // selected unit first and the base unit second, the reverse order of
	            // calculatePrice.
	            if (this.isNetto())
	            {
	                startNetto = UnitCalculator.calculatePrice(startPrice, unit, this.getBaseUnit());
	                super.setBaseStartNetPrice(startNetto);
	                
	                startBrutto = DocumentMath.calculateGross(startNetto, this.getTaxationRate());
	                super.setBaseStartGrossPrice(startBrutto);
	
	                // Gross is computed a second time, from the unit-level price, because the base
	                // and unit prices differ whenever the units differ.
	                startBrutto = DocumentMath.calculateGross(startPrice, this.getTaxationRate());
	                
	                super.setStartNetPrice(startPrice);
	                super.setStartGrossPrice(startBrutto);
	            }
	            else
	            {
	                startBrutto = UnitCalculator.calculatePrice(startPrice, unit, this.getBaseUnit());
	                super.setBaseStartGrossPrice(startBrutto);
	                
	                startNetto = DocumentMath.calculateNetto(startBrutto, this.getTaxationRate());
	                super.setBaseStartNetPrice(startNetto);
	
	                startNetto = DocumentMath.calculateNetto(startPrice, this.getTaxationRate());
	                
	                super.setStartNetPrice(startNetto);
	                super.setStartGrossPrice(startPrice);
	            }
	
	            // Start value must be recomputed before the reduction value and percent that are
	            // derived after it.
	            this.calculateStartValue();
	            this.calculateReductionValue();
	            this.calculateReductionPercent();
	        }
    	}
    }

	/**
	 * Prices are recalculated for the new unit before values, because calculateValues multiplies
	 * those prices by the quantity.
	 */
	@Override   
	public void setUnitId(Integer unitId)
			throws Exception
	{
		super.setUnitId(unitId);
    	
    	if (! _copyMode)
    	{
    		this.calculatePrice();
            this.calculateValues();
    	}
	}

    public boolean shouldRewriteValuesFromLine()
    {
    	return _shouldRewriteValuesFromLine;
    }

    /**
     * With no quantity, both start values are zero. Otherwise the start price for the active mode
     * is multiplied by the quantity and the other value is derived from the tax rate. For example,
     * a net start price of 10 with quantity 3 gives a net value of 30, and gross follows from 30
     * and the rate.
     */
    protected void calculateStartValue() 
    		throws Exception
    {
        BigDecimal netto;
        BigDecimal brutto;

        BigDecimal quantity = this.getQuantity();
        BigDecimal taxationRate = this.getTaxationRate();
        
        if (quantity != null)
        {
            if (this.isNetto())
            {
                BigDecimal netPrice = this.getStartNetPrice();
                netto = netPrice.multiply(quantity);
                brutto = DocumentMath.calculateGross(netto, taxationRate);
            }
            else
            {
                BigDecimal grossPrice = this.getStartGrossPrice();
                brutto = grossPrice.multiply(quantity);
                netto = DocumentMath.calculateNetto(brutto, taxationRate);
            }
        }
        else
        {
            netto = BigDecimal.ZERO;
            brutto = BigDecimal.ZERO;
        }

        super.setStartGrossValue(brutto);
        super.setStartNetValue(netto);
    }
    
    /**
     * Converts the stored base-unit start, end and system prices into the selected unit, in
     * whichever of net or gross is active, and derives the other side from the tax rate. If the
     * selected unit is not in _units, all six prices are set to zero.
     */
    private void calculatePrice()
            throws Exception
    {
        ProductUnit unit = _units.get(this.getUnitId());
        ProductUnit baseUnit = this.getBaseUnit();

        BigDecimal startNetto = BigDecimal.ZERO;
        BigDecimal startBrutto = BigDecimal.ZERO;
        BigDecimal systemNetto = BigDecimal.ZERO;
        BigDecimal systemBrutto = BigDecimal.ZERO;
        BigDecimal endNetto = BigDecimal.ZERO;
        BigDecimal endBrutto = BigDecimal.ZERO;

        if (unit != null)
        {
            if (this.isNetto())
            {
                BigDecimal baseStartNetPrice = this.getBaseStartNetPrice();
                startNetto = UnitCalculator.calculatePrice(baseStartNetPrice, baseUnit, unit);

                startBrutto = DocumentMath.calculateGross(startNetto, this.getTaxationRate());

                BigDecimal baseEndNetPrice = this.getBaseEndNetPrice();
                endNetto = UnitCalculator.calculatePrice(baseEndNetPrice, baseUnit, unit);

                endBrutto = DocumentMath.calculateGross(endNetto, this.getTaxationRate());
                
                BigDecimal baseSystemNetPrice = this.getBaseNetPrice();
                systemNetto = UnitCalculator.calculatePrice(baseSystemNetPrice, baseUnit, unit);
                
                systemBrutto = DocumentMath.calculateGross(systemNetto, this.getTaxationRate());
            }
            else
            {
                BigDecimal baseStartGrossPrice = this.getBaseStartGrossPrice();
                
                startBrutto = UnitCalculator.calculatePrice(baseStartGrossPrice, baseUnit, unit);
                startNetto = DocumentMath.calculateNetto(startBrutto, this.getTaxationRate());

                BigDecimal baseEndGrossPrice = this.getBaseEndGrossPrice();
                
                endBrutto = UnitCalculator.calculatePrice(baseEndGrossPrice, baseUnit, unit);
                endNetto = DocumentMath.calculateNetto(endBrutto, this.getTaxationRate());
                
                BigDecimal baseSystemGrossPrice = this.getBaseGrossPrice();
                systemBrutto = UnitCalculator.calculatePrice(baseSystemGrossPrice, baseUnit, unit);

                systemNetto = DocumentMath.calculateNetto(systemBrutto, this.getTaxationRate());
            }
        }

        super.setStartGrossPrice(startBrutto);
        super.setStartNetPrice(startNetto);
        super.setEndGrossPrice(endBrutto);
        super.setEndNetPrice(endNetto);
        super.setSystemNetPrice(systemNetto);
        super.setSystemGrossPrice(systemBrutto);
        
        // Passes the current reduction percent back through its own setter after the prices
        // change, so that setter runs against the new prices.
        this.setReductionPercent(this.getReductionPercent());
    }

    /**
     * Start value is computed first, then end value, and the reduction value last.
     */
    private void calculateValues()
            throws Exception
    {
        this.calculateStartValue();
        this.calculateEndValue();
        this.calculateReductionValue();
    }

    /**
     * Defaults to 1, meaning editable. Only an entry for this exact product id in the document's
     * restriction map overrides it; a null or empty map, or a missing entry, keeps 1.
     */
    private int checkRestriction(int productId)
    		throws Exception
    {
        Map<Integer, Integer> restrictionValues;
        Integer value;
        int result;

        result = 1;

        restrictionValues = _document.evaluateEditRestrictionAttribute(productId);

        if (restrictionValues != null && ! restrictionValues.isEmpty())
        {
            value = restrictionValues.get(productId);

            if (value != null)
            {
                result = value;
            }
        }

        return result;
    }

	private PropertyBehavior getEndPriceBehavior(String propertyName)
    {
    	return this.isEditableBehavior(propertyName);
    }

	private PropertyBehavior getQuantityBehavior (String propertyName)
	{
		return this.isEditableBehavior(propertyName);
	}
	
	private PropertyBehavior getReductionPercentBehavior(String propertyName)
    {
    	return this.isEditableBehavior(propertyName);
    }

	private PropertyBehavior getStartPriceBehavior(String propertyName)
    {
    	return this.isEditableBehavior(propertyName);
    }

	private PropertyBehavior getUnitIdBehavior(String propertyName)
    {
    	return this.isEditableBehavior(propertyName);
    }

	/**
	 * Builds a single ReadOnly behavior that is true exactly when the edit restriction is 0. All
	 * five editable properties use this rule.
	 */
	private PropertyBehavior isEditableBehavior(String propertyName)
    {
		List<Behavior> behaviorList;
    	
		behaviorList = new ArrayList<Behavior>();
		
    	Behavior readOnlyBehavior;
    	
    	readOnlyBehavior = new Behavior();
    	readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
    	readOnlyBehavior.setValue(this.getIsEditFromRestriction() == 0);
    	behaviorList.add(readOnlyBehavior);
    	
    	PropertyBehavior result;
    	
    	result = new PropertyBehavior(propertyName, behaviorList);
    	
    	return result;
    }

    /**
     * Reads the product's edit restriction, clears the quantity when editing is blocked, and then
     * pushes fresh behaviors for all five editable properties so the UI can update their read-only
     * state.
     */
    private void refreshBehavior(Integer productCatalogEntryId)
            throws Exception
    {
		ProductCatalogEntry productCatalogEntry;
		
		productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
		
        this.setIsEditFromRestriction(this.checkRestriction(productCatalogEntry.getProductId()));
        
        if (this.getIsEditFromRestriction() == 0)
        {
            this.setQuantity(null);
        }
        
        this.onPropertyBehaviorChange(this.getBehaviors("Quantity"));
        this.onPropertyBehaviorChange(this.getBehaviors("UnitId"));
        this.onPropertyBehaviorChange(this.getBehaviors("StartPrice"));
        this.onPropertyBehaviorChange(this.getBehaviors("EndPrice"));
        this.onPropertyBehaviorChange(this.getBehaviors("ReductionPercent"));
    }
    
    private PropertyValidation validateQuantity (String propertyName)
    		throws Exception
    {
    	PropertyValidation result;
    	
    	// Quantity is required and must reach the small positive minimum passed here, so zero
    	// fails the check.
    	result = EntityValidationHelper
    			.validateBigDecimal(this, propertyName, this.getQuantity(), QUANTITY_REQUIREMENT_ERROR, true, 
    					BigDecimal.valueOf(9.999999747378752e-05), QUANTITY_MIN_VALUE_ERROR, null, null, null);

    	List<ValidationInfo> validationInfo;
    	
    	validationInfo = result.getValidationInfoCollection();
    	
    	// Every entry whose validation type has value 0 is given the min-value message, replacing
    	// whatever text the helper produced.
    	for (ValidationInfo info : validationInfo)
    	{
    		if (info.getValidationType().getValue() == 0)
    		{
    			info.setMessage(QUANTITY_MIN_VALUE_ERROR);
    		}
    	}
    	
    	// The whole-number check runs only after the basic check has passed and a quantity is
    	// present.
    	if (result.isCorrect() && _quantity != null)
    	{
	        boolean canBeDecimal;
	        
	        ProductUnit selectedUnit;
	        selectedUnit = this.getSelectedUnit();
	        
	        canBeDecimal = false;
	        
	        Integer divisibilityUnitMarkerDefinitionId;
	        DocumentDefinition documentDefinition;
	        documentDefinition = _document.getDocumentDefinition();
	        divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
	        
	        // Decimals are allowed only when the document definition names a divisibility marker
	        // and the selected unit carries that marker; with no marker defined, quantities must
	        // be whole.
	        if (divisibilityUnitMarkerDefinitionId != null)
	        {
	            canBeDecimal = selectedUnit.containsMarkerDefinition(divisibilityUnitMarkerDefinitionId);
	        }
	
	        BigDecimal quantity;
	        if (_quantity == null)
	        {
	            quantity = BigDecimal.ZERO;
	        }
	        else
	        {
	            quantity = _quantity;
	        }
	
	        // When decimals are not allowed, zero or any value that isValueDecimal does not report
	        // as fractional passes. For example, 3 passes and 2.5 fails. The result then replaces
	        // the earlier validation outright.
	        if (! canBeDecimal)
	        {
	        	boolean isDecimalCorrect;
	        	
	            isDecimalCorrect = (quantity.compareTo(BigDecimal.ZERO) == 0 || ! RoundUtils.isValueDecimal(quantity));
	            
	            if (isDecimalCorrect)
	            {
	                result = PropertyValidation.getCorrectValidation(propertyName);
	            }
	            else
	            {
	                result = PropertyValidation.getErrorValidation(propertyName, QUANTITY_DIVISIBILITY_ERROR_MESSAGE);
	            }
	        }
    	}
    	
        return result;
    }
}
