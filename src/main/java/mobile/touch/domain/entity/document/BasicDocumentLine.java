/*
 * Models one line of a document and keeps its figures consistent as any of them changes: quantity,
 * unit, net and gross prices, discounts, values, tax and promotion links. Pricing starts from a
 * price list lookup in recalculatePriceAndDiscount. calculatePrice converts that price to the
 * chosen unit, calculatePriceAfterDiscount reduces it by the combined header and line discount,
 * the calculateValue methods multiply by quantity, and tax is computed last. Internal
 * recalculation runs in copy mode, which stops the inner setters from bumping the edit date and
 * stops the Ex setters from recalculating again, while _callOnPropertyChange silences
 * notifications during the Ex setters. Units and tax come either from the caller or from the
 * document's repositories, and app parameters read through AppParameterValueManager decide
 * editability, discount limits and visibility flags.
 */
package mobile.touch.domain.entity.document;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import mobile.touch.service.UnitCalculator;

public class BasicDocumentLine extends DocumentLine
{
    /**
     * The three labels are translated once, when the class loads, through the shared Dictionary,
     * so a language change afterwards does not reach them. getUIQuantityOrValueSectionName chooses
     * between the first two, and getUnitName returns the third for value-measure documents.
     */
    private static final String QUANTITY_NAME = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Ilość", ContextType.UserMessage);
    private static final String VALUE_NAME = Dictionary.getInstance().translate("43c025f6-445d-42a2-a362-d03402995852", "Wartość", ContextType.UserMessage);
    private static final String VALUE_DOCUMENT_UNIT_NAME = Dictionary.getInstance().translate("72ff05e4-4c72-4c86-b269-64cb2fa43546", "wartość", ContextType.UserMessage);

    /**
     * Read only by getUICanDeleteLine, where it is one of the conditions that let a non-master
     * line be deleted; rewriteValues copies it from the source line.
     */
    private boolean _allowMultiplication;

    /**
     * Set through setBasicDocumentLineRepository and used once by persist when invokeEmptyPersist
     * has armed the short path. persist then sets it back to null, so each armed persist needs the
     * repository to be set again.
     */
    private BasicDocumentLineRepository _basicDocumentLineRepository;
    /**
     * Promotion override of the base gross price. calculatePrice uses the promotion pair only when
     * both this field and _baseNetPriceFromPromotion are non-null, and otherwise falls back to the
     * list base prices. clearPriceAndDiscount and recalculatePriceAndDiscount set it to null.
     */
    private BigDecimal _baseGrossPriceFromPromotion = BigDecimal.ZERO;
    private Integer _basicDocumentLineId;
    private String _confirmationStatus;
    private Integer _confirmationStatusId;
    private BigDecimal _confirmedGrossDiscountValue;
    private BigDecimal _confirmedGrossValue;
    private BigDecimal _confirmedGrossValueAfterDiscount;
    private BigDecimal _confirmedNetDiscountValue;
    private BigDecimal _confirmedNetValue;
    private BigDecimal _confirmedNetValueAfterDiscount;
    private BigDecimal _confirmedQuantity;
    private BigDecimal _confirmedTax;
    /**
     * Cache for canModifiedPositionDiscount that is filled on first use; null means app parameter
     * 67 has not been read yet. Nothing in this class resets it, so a changed parameter value is
     * seen only by newly created lines.
     */
    private Boolean _canModifiedPositionDiscount;
    private BigDecimal _baseNetPriceFromPromotion = BigDecimal.ZERO;
    private Boolean _isOutsideInventory;
    private Date _editDate;
    /**
     * Override of _priceElementId, set by setPriceElementId when an id different from the list
     * element arrives; getPriceElementId returns it while it is non-null.
     */
    private Integer _priceElementIdFromPromotion;
    /**
     * Snapshot of the pseudo quantity taken by markAsUsedInSuggestedPromotion; later quantity
     * changes do not update it.
     */
    protected BigDecimal _pseudoQuantityUsedInPromotion;
    /**
     * Upper limit checked by isDiscountPercentValid, where null means no limit.
     * recalculatePriceAndDiscount derives it from determineMaxDiscount and the default discount.
     */
    private BigDecimal _maxDiscountPercent;
    private Integer _salesPromotionConditionThresholdDefinitionId;
    private Integer _salesPromotionId;
    private Integer _salesPromotionGiftBenefitId;
    private SalesPromotionGiftBenefit _salesPromotionGiftBenefit;
    private Integer _salesPromotionPriceBenefitId;
    private SalesPromotionPriceBenefit _salesPromotionPriceBenefit;
    private Integer _salesTaxPolicyId;
    private BigDecimal _settledGrossValue;
    private BigDecimal _settledNetValue;
    private BigDecimal _settledQuantity;
    private Integer _sourceBasicDocumentLineId;
    /**
     * List base price converted to the current unit, ignoring any promotion or gift price;
     * calculatePrice writes it. recalculatePriceAndDiscount seeds the pair with the raw base price
     * only while the fields are still null.
     */
    private BigDecimal _systemGrossPrice;
    private BigDecimal _systemNetPrice;

    /**
     * Set to true at the end of initialize and exposed through getIsInitialized; nothing in this
     * class sets it back to false.
     */
    private boolean _isInitialized;
    /**
     * Set by initialize. When true, reloadUnits(int) leaves the default unit alone unless the line
     * is the master line.
     */
    private boolean _isMultiPart;
    /**
     * Plain flag set by setPersisted and read by wasPersisted; persist itself does not touch it.
     */
    private boolean _persisted;

    /**
     * Cache for getUIShowPriceListPrice: null until the first call, then the computed 0 or 1 for
     * the rest of the line's life.
     */
    private Integer iShowPriceListPrice = null;

    private BigDecimal _initialNetValueAfterDiscount;
    private BigDecimal _initialGrossValueAfterDiscount;
    private Integer _UIshowAvailabilityButton;
    private boolean _isCompliant;
    /**
     * Single listener, created on first use by listenForAttributeValueChanged and attached to the
     * line's attributes. Whenever an attribute value changes, it stamps the edit date through
     * resetEditDate.
     */
    private OnAttributeValueChanged _onAttributeValueChanged;
    /**
     * True when reloadUnits(int) must read units from the document's ProductUnitRepository. It is
     * false only when a caller hands a non-empty unit map to the four-argument constructor, and
     * that map is then kept across reloads.
     */
    private final boolean _unitsFromDatabase;
    /**
     * True unless the caller supplied a Tax. Even when a Tax was supplied, reloadTax still queries
     * the TaxRepository if _taxInfo is null.
     */
    private final boolean _taxFromDatabase;

    /**
     * Gate for resetEditDate. setCopyMode sets it to the inverse of copy mode, and
     * recalculatePriceAndDiscount switches it off while it works.
     */
    public boolean _modifyEditDate;
    /**
     * Price entered for the line. The code treats a non-null value here as an entered price: it
     * feeds _hasEnterdValue, getShownPrice returns it, and getPrice re-syncs it from the net or
     * gross price on every read.
     */
    private BigDecimal _price;
    /**
     * Gift benefit definition given to initialize. In recalculatePriceAndDiscount its own net or
     * gross price replaces the price list amount and sets _priceElementId to 0.
     */
    private SalesPromotionGiftBenefitDefinition _salesPromotionGiftBenefitDefinition;
    /**
     * While false, onPropertyChange drops every notification; the Ex setters switch it off for the
     * duration of their work and back on at the end.
     */
    private boolean _callOnPropertyChange = true;
    private BigDecimal _discountPercent = BigDecimal.ZERO;
    /**
     * Starts at 1, and setDiscountType maps null to the same value.
     */
    private int _discountType = 1;
    private BigDecimal _grossDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossPrice = BigDecimal.ZERO;
    private BigDecimal _grossPriceAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _grossPriceBeforePromotion = BigDecimal.ZERO;
    private BigDecimal _grossValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _grossValueBeforePromotion = BigDecimal.ZERO;
    private BigDecimal _headerDiscountPercent = BigDecimal.ZERO;
    /**
     * One-shot flag set by invokeEmptyPersist; persist consumes it only when a repository has also
     * been set.
     */
    private Boolean _invokeEmptyPersist = false;
    /**
     * Int flag that starts at 1. getIsQuantityEditable ANDs it bitwise with the other flags, and
     * getIsPriceEditable returns it as is once its other checks pass.
     */
    private int _isEditFromRestriction = 1;
    /**
     * When true the net price drives the calculations and the gross side is derived through
     * DocumentMath with the taxation rate; when false it is the other way round. setIsNetto maps
     * null to true.
     */
    private boolean _isNetto = true;
    private int _isQuantityEditable = 1;
    private BigDecimal _netDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netPrice = BigDecimal.ZERO;
    private BigDecimal _netPriceAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _netPriceBeforePromotion = BigDecimal.ZERO;
    private BigDecimal _netValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _netValueBeforePromotion = BigDecimal.ZERO;
    private BigDecimal _quantityInPackage = BigDecimal.ZERO;
    private BigDecimal _tax = BigDecimal.ZERO;
    private BigDecimal _taxationRate = BigDecimal.ZERO;
    private BigDecimal _netValue;
    private BigDecimal _grossValue;
    /**
     * Price element taken from the found price; getPriceElementId returns the promotion override
     * instead while one is set.
     */
    private int _priceElementId;
    /**
     * 1 when the line is in a promotion, 0 otherwise. Being in a promotion disables price editing,
     * skips the maximum discount lookup, makes any discount valid, and makes calculatePrice
     * refresh the before-promotion prices.
     */
    private int _isInPromotion;
    /**
     * Discount that comes with the found price. Every reset starts the line from this discount,
     * and setDiscountPercentEx adds it on top of the discount it is given.
     */
    private BigDecimal _defaultDiscountPercent;
    /**
     * Tax record that supplies the sales tax policy and taxation rate; the four-argument
     * constructor sets it, or reloadTax loads it.
     */
    private Tax _taxInfo;

    /**
     * The inherited attributes load first because both following steps work on them. Inventory
     * defaults are merged into the line's attributes at most once, and then the edit-date listener
     * is attached to the attributes.
     */
    @Override
    public void loadAttributes() throws Exception
    {
        super.loadAttributes();

        // loadInventoryDefaultValues checks the same flag itself; testing it here only skips the
        // call once the defaults have been applied.
        if (!this._didLoadInventoryAttributes)
        {
            this.loadInventoryDefaultValues();
        }

        /* Nasłuch zmiany atrybutów ustawianych z magazynu aby ustawić aktualizację daty modyfikacji pozycji. */
        this.listenForAttributeValueChanged();
    }

    @Override
    public Integer getPositionEntityElementId()
    {
        return super.getPositionEntityElementId();
    }

    /**
     * Builds a line from stored column values. Every price, value, discount and tax figure is
     * taken as given with no recalculation. Units start empty and, like tax, are marked to be read
     * from the repositories. _hasEnterdValue is computed last because hasSaveLine reads the
     * quantity just assigned and, on value-measure documents, the net or gross value.
     */
    public BasicDocumentLine(Integer basicDocumentLineId, Integer documentId, Integer productCatalogEntryId, String comment, BigDecimal quantity, Integer unitId,
            BigDecimal netPrice, BigDecimal grossPrice, Integer salesTaxPolicyId, BigDecimal taxationRate, BigDecimal discountPercent,
            BigDecimal netValue, BigDecimal grossValue, BigDecimal netPriceAfterDiscount, BigDecimal grossPriceAfterDiscount,
            BigDecimal netValueAfterDiscount, BigDecimal grossValueAfterDiscount, BigDecimal netDiscountValue, BigDecimal grossDiscountValue,
            BigDecimal tax, Integer discountType, int priceElementId, PriceListCollection priceListCollection, @NonNull BasicDocument document)
            throws Exception
    {
        super(EntityType.BasicDocumentLine.getEntity(), document);

        this._basicDocumentLineId = basicDocumentLineId;
        this._documentId = documentId;
        this._productCatalogEntryId = productCatalogEntryId;
        this._comment = comment;
        this._quantity = quantity;
        this._unitId = unitId;
        this._netPrice = netPrice;
        this._grossPrice = grossPrice;
        this._salesTaxPolicyId = salesTaxPolicyId;
        this._taxationRate = taxationRate;
        this._discountPercent = discountPercent;
        this._netValue = netValue;
        this._grossValue = grossValue;
        this._netPriceAfterDiscount = netPriceAfterDiscount;
        this._grossPriceAfterDiscount = grossPriceAfterDiscount;
        this._netValueAfterDiscount = netValueAfterDiscount;
        this._grossValueAfterDiscount = grossValueAfterDiscount;
        this._netDiscountValue = netDiscountValue;
        this._grossDiscountValue = grossDiscountValue;
        this._tax = tax;
        this._discountType = discountType;
        this._priceElementId = priceElementId;
        this._units = new HashMap<>();
        this._unitsFromDatabase = true;
        this._taxFromDatabase = true;
        this._priceListCollection = priceListCollection;
        this._hasEnterdValue = this.hasSaveLine() || this._price != null;
    }

    /**
     * Creates a line for another document from an existing line. rewriteValues copies all values
     * together with the unit and tax cache. The line is then bound to the new document, marked as
     * in promotion, and priced again from the new document definition's price list. Finally its
     * prices and discounts are reset to that price.
     */
    public BasicDocumentLine(@NonNull BasicDocumentLine sourceLine, @NonNull BasicDocument document) throws Exception
    {
        super(EntityType.BasicDocumentLine.getEntity(), document);

        this._units = new HashMap<>();
        this._unitsFromDatabase = true;
        this._taxFromDatabase = true;
        this._priceListCollection = sourceLine._priceListCollection;

        // rewriteValues needs _units and _priceListCollection to be set already, because it copies
        // units into the map. The copied document id and definition id are overwritten right after
        // it.
        this.rewriteValues(sourceLine, true);

        this._documentId = document.getDocumentId();
        this._documentDefinitionId = document.getDocumentDefinitionId();
        // The field is set directly rather than through setIsInPromotion, so no IsInPromotion or
        // IsPriceEditable notification is sent.
        this._isInPromotion = 1;

        BigDecimal netto = BigDecimal.ZERO;
        BigDecimal gross = BigDecimal.ZERO;

        Integer documentDefinitionId = document.getDocumentDefinitionId();
        // When no price is found both base prices stay zero, and only the net or gross mode is
        // taken from the document definition.
        Price price = this.findPrice(documentDefinitionId, this._productCatalogEntryId, true);

        if (price != null)
        {
            this.setIsNetto(price.isNetto());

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

            this._priceElementId = price.getPriceElementId();
            this._defaultDiscountPercent = price.getDiscount();
        }
        else
        {
            DocumentDefinition documentDefinition = document.getDocumentDefinition();

            if (documentDefinition != null)
            {
                this.setIsNetto(documentDefinition.isNetPrice());
            }
        }

        // These assignments prepare the base prices that clearPriceAndDiscount copies into the
        // current, before-promotion and after-discount prices before recalculating them for the
        // unit.
        this._discountPercent = this._defaultDiscountPercent != null ? this._defaultDiscountPercent : BigDecimal.ZERO;
        this._netDiscountValue = BigDecimal.ZERO;
        this._grossDiscountValue = BigDecimal.ZERO;
        this._baseNetPrice = netto;
        this._baseGrossPrice = gross;
        this.clearPriceAndDiscount();
    }

    /**
     * Creates an empty line with no preset units and no tax, so both are loaded from the
     * document's repositories later.
     */
    public BasicDocumentLine(PriceListCollection priceListCollection, @NonNull BasicDocument document)
    {
        this(priceListCollection, document, new HashMap<Integer, ProductUnit>(), null);
    }

    /**
     * A null or empty units map, or a null tax, means that data is loaded from the repositories
     * later. A non-empty map is stored as the same map object and kept by reloadUnits(int).
     */
    public BasicDocumentLine(PriceListCollection priceListCollection, @NonNull BasicDocument document,
            Map<Integer, ProductUnit> units, Tax tax)
    {
        super(EntityType.BasicDocumentLine.getEntity(), document);

        this._priceListCollection = priceListCollection;
        this._units = units != null ? units : new HashMap<Integer, ProductUnit>();
        this._unitsFromDatabase = (units == null) || (units.isEmpty());
        this._taxInfo = tax;
        this._taxFromDatabase = tax == null;
    }

    /**
     * After invokeEmptyPersist, the next persist with a repository set calls modify on that
     * repository directly instead of the inherited persist. It then clears both the repository and
     * the flag, so later persists take the normal path. Without a repository the flag stays set
     * and the normal path runs.
     */
    @Override
    public void persist() throws Exception
    {
        if(this._invokeEmptyPersist && this._basicDocumentLineRepository != null)
        {
            this._basicDocumentLineRepository.modify(this);
            this._basicDocumentLineRepository = null;
            this._invokeEmptyPersist = false;
        }
        else
        {
            super.persist();
        }
    }

    /**
     * Drops any promotion price and puts the line back on its base prices with the default
     * discount. The current prices are first set to the raw base prices. calculatePrice then
     * replaces them with the unit-converted base prices, since the promotion fields are now null,
     * and calculatePriceBeforePromotion does the same for the before-promotion pair. Last,
     * setDiscountPercentEx(null) applies the default discount and recomputes discounted prices,
     * values, discount amounts and tax.
     */
    public void clearPriceAndDiscount() throws Exception
    {
        this._baseNetPriceFromPromotion = null;
        this._baseGrossPriceFromPromotion = null;
        this._netPrice = this._baseNetPrice;
        this._grossPrice = this._baseGrossPrice;
        this._netPriceBeforePromotion = this._netPrice;
        this._grossPriceBeforePromotion = this._grossPrice;
        this._netPriceAfterDiscount = this._netPrice;
        this._grossPriceAfterDiscount = this._grossPrice;
        this._discountPercent = this._defaultDiscountPercent != null ? this._defaultDiscountPercent : BigDecimal.ZERO;
        this._netDiscountValue = BigDecimal.ZERO;
        this._grossDiscountValue = BigDecimal.ZERO;

        this.calculatePrice();
        this.calculatePriceBeforePromotion();
        this.setDiscountPercentEx(null);
    }
    
    /**
     * Arms the repository shortcut in persist; it only has an effect together with
     * setBasicDocumentLineRepository.
     */
    public void invokeEmptyPersist() throws Exception
    {
        this._invokeEmptyPersist = true;
    }

    public void markAsUsedInSuggestedPromotion() throws Exception
    {
        this._pseudoQuantityUsedInPromotion = this._pseudoQuantity;
    }

    /**
     * The before-promotion price for the current unit is recomputed first, because the
     * before-promotion value multiplies that price by the quantity.
     */
    public void recalculateForSalePromotion() throws Exception
    {
        this.calculatePriceBeforePromotion();
        this.calculateValueBeforePromotion();
    }
    
    /**
     * Marks the line deleted and stores it. The pseudo quantity is set to zero first, which needs
     * a unit because setPseudoQuantity throws LibraryException when _unitId is null. Then the
     * state becomes Deleted and persist writes it.
     */
    public void remove() throws Exception
    {
        this._isDeleted = true;
        this.setPseudoQuantity(BigDecimal.ZERO);
        this.setState(EntityState.Deleted);
        this.persist();
    }
    
    /**
     * Stamps the current date only while edit-date tracking is on, which is not the case in copy
     * mode or during recalculatePriceAndDiscount. It also requires hasSaveLine to see a storable
     * quantity, so a line without one keeps its old date.
     */
    public void resetEditDate() throws Exception
    {
        if(this._modifyEditDate && this.hasSaveLine())
        {
            this.setEditDate(new Date());
        }
    }
    
    /**
     * Switches to the first unit, in the map's iteration order, whose multiplier compares equal to
     * one, so a multiplier written as 1.000 also counts. If no such unit exists the unit stays
     * unchanged. Each unit needs a non-null multiplier.
     */
    public void setUnitWithMultiplyOne() throws Exception
    {
        ProductUnit productUnit = null;
        
        for (Iterator<ProductUnit> iterator = this._units.values().iterator(); iterator.hasNext() && productUnit == null;)
        {
            ProductUnit tmpUnit = iterator.next();
            BigDecimal multiplier = tmpUnit.getMultiplier();
            
            if(multiplier.compareTo(BigDecimal.ONE) == 0)
            {
                productUnit = tmpUnit;
            }
        }
        
        if(productUnit != null)
        {
            this.setUnitId(productUnit.getUnitId());
        }
    }

    /**
     * Copies only the two discount amounts as raw fields, with no notification, no modified() call
     * and no recalculation.
     */
    public void fillDiscountValuesFromLine(BasicDocumentLine line)
    {
        this._grossDiscountValue = line._grossDiscountValue;
        this._netDiscountValue = line._netDiscountValue;
    }

    /**
     * Copies every price field of another line straight into this one, bypassing the setters: the
     * entered price, current, discounted, before-promotion and system prices. No notification is
     * sent, the edit date is kept and nothing is recalculated. Values and discounts are left as
     * they were.
     */
    public void fillPricesFromLine(BasicDocumentLine line)
    {
        this._baseGrossPrice = line._baseGrossPrice;
        this._baseNetPrice = line._baseNetPrice;
        this._price = line._price;
        this._grossPrice = line._grossPrice;
        this._grossPriceAfterDiscount = line._grossPriceAfterDiscount;
        this._grossPriceBeforePromotion = line._grossPriceBeforePromotion;
        this._netPrice = line._netPrice;
        this._netPriceAfterDiscount = line._netPriceAfterDiscount;
        this._netPriceBeforePromotion = line._netPriceBeforePromotion;
        this._systemGrossPrice = line._systemGrossPrice;
        this._systemNetPrice = line._systemNetPrice;
    }

    public boolean getAllowMultiplication()
    {
        return _allowMultiplication;
    }

    public void setAllowMultiplication(boolean allowMultiplication)
    {
        this._allowMultiplication = allowMultiplication;
    }

    /**
     * Looks the attribute up in the simple, then the one-of-many, then the many-of-many attribute
     * map and returns the first hit, or null when none holds it. An id present in more than one
     * map therefore resolves to the earliest map in that order.
     */
    public AttributeValue getAttributeValue(int attributeId) throws Exception
    {
        AttributeValue value = null;

        value = this.getSimpleAttributes().get(attributeId);

        if (value == null)
        {
            value = this.getOneOfManyAttributes().get(attributeId);

            if (value == null)
            {
                value = this.getManyOfManyAttributes().get(attributeId);
            }
        }

        return value;
    }

    public BigDecimal getBaseGrossPrice()
    {
        return _baseGrossPrice;
    }

    public BigDecimal getBaseGrossPriceFromPromotion()
    {
        return _baseGrossPriceFromPromotion;
    }

    public void setBaseGrossPriceFromPromotion(BigDecimal baseGrossPriceFromPromotion) throws Exception
    {
        this._baseGrossPriceFromPromotion = baseGrossPriceFromPromotion;
    }

    public BigDecimal getBaseNetPrice()
    {
        return _baseNetPrice;
    }

    public BigDecimal getBaseNetPriceFromPromotion()
    {
        return _baseNetPriceFromPromotion;
    }

    public void setBaseNetPriceFromPromotion(BigDecimal baseNetPriceFromPromotion) throws Exception
    {
        this._baseNetPriceFromPromotion = baseNetPriceFromPromotion;
    }

    /**
     * Casts the inherited document; the cast fails with ClassCastException if the stored document
     * is not a BasicDocument.
     */
    public BasicDocument getBasicDocument()
    {
        return (BasicDocument)this._document;
    }

    public Integer getBasicDocumentLineId()
    {
        return _basicDocumentLineId;
    }

    public void setBasicDocumentLineId(Integer basicDocumentLineId) throws Exception
    {
        this._basicDocumentLineId = basicDocumentLineId;
        this.onPropertyChange("BasicDocumentLineId", this._basicDocumentLineId);
        this.modified();
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment) throws Exception
    {
        this._comment = comment;
        this.resetEditDate();
        this.onPropertyChange("Comment", this._comment);
        this.modified();
    }

    public String getConfirmationStatus()
    {
        return _confirmationStatus;
    }

    public void setConfirmationStatus(String confirmationStatus)
    {
        this._confirmationStatus = confirmationStatus;
    }

    public Integer getConfirmationStatusId()
    {
        return _confirmationStatusId;
    }

    public void setConfirmationStatusId(Integer confirmationStatusId)
    {
        this._confirmationStatusId = confirmationStatusId;
    }

    public BigDecimal getConfirmedGrossDiscountValue()
    {
        return _confirmedGrossDiscountValue;
    }

    public void setConfirmedGrossDiscountValue(BigDecimal confirmedGrossDiscountValue)
    {
        this._confirmedGrossDiscountValue = confirmedGrossDiscountValue;
    }

    @Override
    public BigDecimal getConfirmedGrossValue()
    {
        return _confirmedGrossValue;
    }

    public void setConfirmedGrossValue(BigDecimal confirmedGrossValue)
    {
        this._confirmedGrossValue = confirmedGrossValue;
    }

    @Override
    public BigDecimal getConfirmedGrossValueAfterDiscount()
    {
        return _confirmedGrossValueAfterDiscount;
    }

    public void setConfirmedGrossValueAfterDiscount(BigDecimal confirmedGrossValueAfterDiscount)
    {
        this._confirmedGrossValueAfterDiscount = confirmedGrossValueAfterDiscount;
    }

    public BigDecimal getConfirmedNetDiscountValue()
    {
        return _confirmedNetDiscountValue;
    }

    public void setConfirmedNetDiscountValue(BigDecimal confirmedNetDiscountValue)
    {
        this._confirmedNetDiscountValue = confirmedNetDiscountValue;
    }

    @Override
    public BigDecimal getConfirmedNetValue()
    {
        return _confirmedNetValue;
    }

    public void setConfirmedNetValue(BigDecimal confirmedNetValue)
    {
        this._confirmedNetValue = confirmedNetValue;
    }

    @Override
    public BigDecimal getConfirmedNetValueAfterDiscount()
    {
        return _confirmedNetValueAfterDiscount;
    }

    public void setConfirmedNetValueAfterDiscount(BigDecimal confirmedNetValueAfterDiscount)
    {
        this._confirmedNetValueAfterDiscount = confirmedNetValueAfterDiscount;
    }

    @Override
    public BigDecimal getConfirmedQuantity()
    {
        return this._confirmedQuantity;
    }

    public void setConfirmedQuantity(@Nullable BigDecimal confirmedQuantity)
    {
        this._confirmedQuantity = confirmedQuantity;
    }

    public BigDecimal getConfirmedTax()
    {
        return _confirmedTax;
    }

    public void setConfirmedTax(BigDecimal confirmedTax)
    {
        this._confirmedTax = confirmedTax;
    }

    public BigDecimal getDefaultDiscountPercent()
    {
        return _defaultDiscountPercent;
    }

    public void setDefaultDiscountPercent(BigDecimal defaultDiscountPercent)
    {
        this._defaultDiscountPercent = defaultDiscountPercent;
    }

    public ProductUnit getDefaultUnit()
    {
        return _defaultUnit;
    }

    public BigDecimal getDiscountPercent()
    {
        return _discountPercent;
    }

    /**
     * Normalizes the percent: null becomes zero and anything above DocumentMath.Hundred is clamped
     * to it, while negative values are stored unchanged. Example: 120 is stored as Hundred and
     * 12.5 stays 12.5. The method only stores and notifies; setDiscountPercentEx also recalculates
     * prices and values.
     */
    public void setDiscountPercent(BigDecimal discountPercent) throws Exception
    {
        if (discountPercent == null)
        {
            this._discountPercent = BigDecimal.ZERO;
        }
        else if (discountPercent.compareTo(DocumentMath.Hundred) > 0)
        {
            this._discountPercent = DocumentMath.Hundred;
        }
        else
        {
            this._discountPercent = discountPercent;
        }
        this.resetEditDate();
        this.onPropertyChange("DiscountPercent", this._discountPercent);
        this.modified();
    }

    public Integer getDiscountType()
    {
        return _discountType;
    }

    public void setDiscountType(Integer discountType) throws Exception
    {
        // A null type falls back to 1, the field's initial value.
        this._discountType = discountType == null ? 1 : discountType;
        this.onPropertyChange("DiscountType", this._discountType);
        this.modified();
    }

    public Integer getDocumentId()
    {
        return _documentId;
    }

    public void setDocumentId(Integer documentId) throws Exception
    {
        this._documentId = documentId;
        this.onPropertyChange("DocumentId", this._documentId);
        this.modified();
    }

    @Override
    public Integer getDocumentLineId()
    {
        // Returns the same id as getBasicDocumentLineId and getId.
        return this.getBasicDocumentLineId();
    }

    public Date getEditDate()
    {
        return _editDate;
    }

    /**
     * Writes the date directly, with no notification and no modified() call. resetEditDate uses it
     * to stamp the line, and rewriteValues uses it to keep the source line's date.
     */
    public void setEditDate(Date editDate)
    {
        this._editDate = editDate;
    }

    public BigDecimal getGrossDiscountValue()
    {
        return _grossDiscountValue;
    }

    public void setGrossDiscountValue(BigDecimal grossDiscountValue) throws Exception
    {
        // Null is stored as zero, so later subtractions and comparisons see a number.
        this._grossDiscountValue = grossDiscountValue == null ? BigDecimal.ZERO : grossDiscountValue;
        this.onPropertyChange("GrossDiscountValue", this._grossDiscountValue);
        this.modified();
    }

    public BigDecimal getGrossPrice()
    {
        return _grossPrice;
    }

    /**
     * Also announces ShownPrice, because getShownPrice falls back to the gross price when the line
     * is not net. The edit date is bumped unless copy mode is on.
     */
    public void setGrossPrice(BigDecimal grossPrice) throws Exception
    {
        this._grossPrice = grossPrice == null ? BigDecimal.ZERO : grossPrice;
        this.resetEditDate();
        this.onPropertyChange("GrossPrice", this._grossPrice);
        this.onPropertyChange("ShownPrice", this.getShownPrice());
        this.modified();
    }

    public BigDecimal getGrossPriceAfterDiscount()
    {
        return _grossPriceAfterDiscount;
    }

    public void setGrossPriceAfterDiscount(BigDecimal grossPriceAfterDiscount) throws Exception
    {
        this._grossPriceAfterDiscount = grossPriceAfterDiscount == null ? BigDecimal.ZERO : grossPriceAfterDiscount;
        this.onPropertyChange("GrossPriceAfterDiscount", this._grossPriceAfterDiscount);
        this.modified();
    }

    public BigDecimal getGrossPriceBeforePromotion()
    {
        return this._grossPriceBeforePromotion;
    }

    /**
     * Plain store with no notification; the calculate methods call it inside copy mode.
     */
    public void setGrossPriceBeforePromotion(BigDecimal grossPriceBeforePromotion) throws Exception
    {
        this._grossPriceBeforePromotion = grossPriceBeforePromotion;
    }

    @Override
    public BigDecimal getGrossValue()
    {
        return _grossValue;
    }

    /**
     * Null becomes zero here, while setNetValue stores null as given.
     */
    public void setGrossValue(BigDecimal grossValue) throws Exception
    {
        this._grossValue = grossValue == null ? BigDecimal.ZERO : grossValue;
        this.resetEditDate();
        this.onPropertyChange("GrossValue", this._grossValue);
        this.modified();
    }

    @Override
    public BigDecimal getGrossValueAfterDiscount()
    {
        return _grossValueAfterDiscount;
    }

    public void setGrossValueAfterDiscount(BigDecimal grossValueAfterDiscount) throws Exception
    {
        this._grossValueAfterDiscount = grossValueAfterDiscount == null ? BigDecimal.ZERO : grossValueAfterDiscount;
        this.onPropertyChange("GrossValueAfterDiscount", this._grossValueAfterDiscount);
        this.modified();
    }

    @Override
    public BigDecimal getGrossValueBeforePromotion()
    {
        return _grossValueBeforePromotion;
    }

    public void setGrossValueBeforePromotion(BigDecimal grossValueBeforePromotion)
    {
        this._grossValueBeforePromotion = grossValueBeforePromotion;
    }

    public BigDecimal getHeaderDiscountPercent()
    {
        return _headerDiscountPercent;
    }

    /**
     * Stores the document-level discount, with null as zero, and recalculates nothing. The new
     * value takes effect at the next calculatePriceAfterDiscount or calculateDiscountPercent.
     */
    public void setHeaderDiscountPercent(BigDecimal headerDiscountPercent) throws Exception
    {
        this._headerDiscountPercent = headerDiscountPercent == null ? BigDecimal.ZERO : headerDiscountPercent;
    }

    public Integer getId()
    {
        return _basicDocumentLineId;
    }

    public BigDecimal getInitialGrossValueAfterDiscount() {
        return _initialGrossValueAfterDiscount;
    }

    public void setInitialGrossValueAfterDiscount(BigDecimal initialGrossValueAfterDiscount) {
        this._initialGrossValueAfterDiscount = initialGrossValueAfterDiscount;
    }

    public BigDecimal getInitialNetValueAfterDiscount() {
        return _initialNetValueAfterDiscount;
    }

    public void setInitialNetValueAfterDiscount(BigDecimal initialNetValueAfterDiscount) {
        this._initialNetValueAfterDiscount = initialNetValueAfterDiscount;
    }

    public int getIsEditFromRestriction()
    {
        return _isEditFromRestriction;
    }

    /**
     * Only IsEditFromRestriction is announced, although getIsPriceEditable and
     * getIsQuantityEditable both depend on this value.
     */
    public void setIsEditFromRestriction(int isEditFromRestriction) throws Exception
    {
        this._isEditFromRestriction = isEditFromRestriction;
        this.onPropertyChange("IsEditFromRestriction", this._isEditFromRestriction);
    }

    public int getIsInPromotion()
    {
        return _isInPromotion;
    }

    /**
     * Besides the flag, announces IsPriceEditable as its inverse. That announced value reflects
     * only the promotion flag, not the other conditions getIsPriceEditable checks.
     */
    public void setIsInPromotion(int isInPromotion) throws Exception
    {
        this._isInPromotion = isInPromotion;
        this.onPropertyChange("IsInPromotion", this._isInPromotion);
        this.onPropertyChange("IsPriceEditable", this._isInPromotion == 0 ? 1 : 0);
    }

    public boolean getIsInitialized()
    {
        return this._isInitialized;
    }

    /**
     * Metoda zwraca informację (1/0) czy pole cena może być edytowalne.
     */
    public int getIsPriceEditable() throws Exception
    {
        // The price is editable only when the line is not in a promotion and app parameter 67
        // allows changing the line discount; then _isEditFromRestriction is returned as is.
        // Example: a line outside promotions, with the parameter absent (treated as allowed) and
        // restriction 1, gives 1. The same line in a promotion gives 0 without the parameter being
        // read.
        int isEditable = _isInPromotion == 0 ? 1 : 0;

        if (isEditable == 1)
        {
            isEditable = this.canModifiedPositionDiscount() ? 1 : 0;

            if (isEditable == 1)
            {
                isEditable = this._isEditFromRestriction;
            }
        }

        return isEditable;
    }

    @Override
    public int getIsQuantityEditable() throws LibraryException
    {
        // The three int flags are combined with bitwise AND: the line's own flag, the restriction
        // flag, and the document's rule-set permission to change line quantities. With 0 or 1
        // values, any 0 makes the result 0.
        int isQuantityEditable = this._isQuantityEditable & this._isEditFromRestriction;

        isQuantityEditable = isQuantityEditable
                & (this._document.canModificationLineQuantityRuleSetValue() ? 1 : 0);

        return isQuantityEditable;
    }

    public void setIsQuantityEditable(int isQuantityEditable) throws Exception
    {
        this._isQuantityEditable = isQuantityEditable;
        this.onPropertyChange("IsQuantityEditable", this._isQuantityEditable);
    }

    public BigDecimal getMaxDiscountPercent()
    {
        return this._maxDiscountPercent;
    }
    
    public void setMaxDiscountPercent(BigDecimal value)
    {
        this._maxDiscountPercent = value;
    }

    /**
     * True for quantity-value, price-and-quantity and value-measure documents, as reported by the
     * document's own checks.
     */
    public boolean getMayHaveValue()
    {
        return this._document.isQuantityValueMeasure() ||
               this._document.isPriceAndQuantityMeasure() ||
               this._document.isValueMeasure();
    }

    public BigDecimal getNetDiscountValue()
    {
        return _netDiscountValue;
    }

    public void setNetDiscountValue(BigDecimal netDiscountValue) throws Exception
    {
        this._netDiscountValue = netDiscountValue == null ? BigDecimal.ZERO : netDiscountValue;
        this.onPropertyChange("NetDiscountValue", this._netDiscountValue);
        this.modified();
    }

    public BigDecimal getNetPrice()
    {
        return _netPrice;
    }

    /**
     * ShownPrice is announced too, because getShownPrice returns the net price for net lines that
     * have no entered price.
     */
    public void setNetPrice(BigDecimal netPrice) throws Exception
    {
        this._netPrice = netPrice == null ? BigDecimal.ZERO : netPrice;
        this.resetEditDate();
        this.onPropertyChange("NetPrice", this._netPrice);
        this.onPropertyChange("ShownPrice", this.getShownPrice());
        this.modified();
    }

    public BigDecimal getNetPriceAfterDiscount()
    {
        return _netPriceAfterDiscount;
    }

    public void setNetPriceAfterDiscount(BigDecimal netPriceAfterDiscount) throws Exception
    {
        this._netPriceAfterDiscount = netPriceAfterDiscount == null ? BigDecimal.ZERO : netPriceAfterDiscount;
        this.onPropertyChange("NetPriceAfterDiscount", this._netPriceAfterDiscount);
        this.modified();
    }

    public BigDecimal getNetPriceBeforePromotion()
    {
        return this._netPriceBeforePromotion;
    }

    public void setNetPriceBeforePromotion(BigDecimal netPriceBeforePromotion) throws Exception
    {
        this._netPriceBeforePromotion = netPriceBeforePromotion;
    }

    @Override
    public BigDecimal getNetValue()
    {
        return _netValue;
    }

    public void setNetValue(BigDecimal netValue) throws Exception
    {
        // Unlike the other amount setters, a null net value is stored as null. On a value-measure
        // line with a net price type, getQuantity then reads the line as having no quantity.
        this._netValue = netValue;
        this.resetEditDate();
        this.onPropertyChange("NetValue", this._netValue);
        this.modified();
    }

    @Override
    public BigDecimal getNetValueAfterDiscount()
    {
        return _netValueAfterDiscount;
    }

    public void setNetValueAfterDiscount(BigDecimal netValueAfterDiscount) throws Exception
    {
        this._netValueAfterDiscount = netValueAfterDiscount == null ? BigDecimal.ZERO : netValueAfterDiscount;
        this.onPropertyChange("NetValueAfterDiscount", this._netValueAfterDiscount);
        this.modified();
    }

    @Override
    public BigDecimal getNetValueBeforePromotion()
    {
        return _netValueBeforePromotion;
    }

    public void setNetValueBeforePromotion(BigDecimal netValueBeforePromotion)
    {
        this._netValueBeforePromotion = netValueBeforePromotion;
    }

    /**
     * The price a line window shows and takes: the price entered for the line (getPrice), or before one is entered the
     * line's own net or gross price (by its price's kind), which the price list and the unit gave it. Setting it sets
     * the price (setPrice).
     */
    public BigDecimal getShownPrice() throws Exception {
        BigDecimal price = this._price != null ? this.getPrice() : null;
        if (price == null) {
            price = Boolean.FALSE.equals(this.isNetto()) ? this.getGrossPrice() : this.getNetPrice();
        }
        return price;
    }

    /**
     * Input from the line window goes through setPrice, so entering a price also fills the net and
     * gross prices when the document has a price type.
     */
    public void setShownPrice(BigDecimal price) throws Exception {
        this.setPrice(price);
    }

    public BigDecimal getPrice() throws Exception {
        // Once a price has been entered, every read re-syncs it from the net or gross price,
        // chosen by whether the definition's price type is net, so later price changes show
        // through. The price type is looked up only when _price is non-null and a price type id
        // exists; otherwise the stored value, possibly null, is returned.
        if (this._price != null && _document.getDocumentDefinition().getPriceTypeId() != null) {
            PriceListRepository priceListRepository = _document.getPriceListRepository();
            boolean isNetPrice = priceListRepository.getPriceType(_document.getDocumentDefinition().getPriceTypeId());
            this._price = isNetPrice ? this.getNetPrice() : this.getGrossPrice();
        }
        return this._price;
    }

    /**
     * Stores the entered price. When the definition has a price type, the price is written as both
     * the price and the price after discount on the matching side, and the other side is derived
     * with the taxation rate. Copy mode stays on throughout, so the inner setters do not bump the
     * edit date. A null price stays null in _price while the net and gross setters turn it into
     * zero. Without a price type only _price changes.
     */
    public void setPrice(BigDecimal price) throws Exception {
        this._price = price;

        this.setCopyMode(true);

        Integer priceTypeId = this._document.getDocumentDefinition().getPriceTypeId();
        if (priceTypeId != null) {
            PriceListRepository priceListRepository = _document.getPriceListRepository();
            boolean isNetPrice = priceListRepository.getPriceType(priceTypeId);
            BigDecimal brutto;
            BigDecimal netto;
            if (isNetPrice) {
                this.setNetPrice(price);
                this.setNetPriceAfterDiscount(price);
                brutto = price;
                if (price != null) {
                    brutto = DocumentMath.calculateGross(price, this.getTaxationRate());
                }
                this.setGrossPrice(brutto);
                this.setGrossPriceAfterDiscount(brutto);
            } else {
                this.setGrossPrice(price);
                this.setGrossPriceAfterDiscount(price);
                netto = price;
                if (price != null) {
                    netto = DocumentMath.calculateNetto(price, this.getTaxationRate());
                }

                this.setNetPrice(netto);
                this.setNetPriceAfterDiscount(netto);
            }
        }

        this.setCopyMode(false);
        // _hasEnterdValue is true when the quantity is storable or a price has been entered, so
        // clearing the price clears it only when there is no storable quantity.
        this._hasEnterdValue = this.hasSaveLine() || this._price != null;
    }

    public int getPriceElementId()
    {
        // The promotion override wins while it is set; otherwise the price list element is
        // returned.
        return this._priceElementIdFromPromotion == null ? this._priceElementId : this._priceElementIdFromPromotion;
    }

    /**
     * Keeps the list price element and records a different incoming id as a promotion override.
     * Null clears the override, an id different from _priceElementId becomes the override, and the
     * same id clears it. Example with _priceElementId 7: passing 9 makes getPriceElementId return
     * 9, and passing 7 or null brings it back to 7. The notification always carries
     * _priceElementId, not the override.
     */
    public void setPriceElementId(Integer priceElementId) throws Exception
    {
        if(priceElementId == null)
        {
            _priceElementIdFromPromotion = null;
        }
        else if (this._priceElementId != priceElementId)
        {
            _priceElementIdFromPromotion = priceElementId;
        }
        else
        {
            this._priceElementId = priceElementId;
            _priceElementIdFromPromotion = null;
        }

        this.onPropertyChange("PriceElementId", this._priceElementId);
        this.modified();
    }

    @Override
    public BigDecimal getPseudoQuantityForInventoryAction()
    {
        BigDecimal pseudoQuantity = null;

        // 2 - stan magazynowy liczony z ilości potwierdzonej
        if(this._document.getInventoryQuantityTypeId() == 2)
        {
            pseudoQuantity = this.getConfirmedQuantity();
        }
        else
        {
            // Any other inventory quantity type uses the line's pseudo quantity. The confirmed
            // quantity used in the other branch may be null.
            pseudoQuantity = this.getPseudoQuantity();
        }

        return pseudoQuantity;
    }

    public BigDecimal getPseudoQuantityUsedInPromotion()
    {
        return _pseudoQuantityUsedInPromotion;
    }

    public void setPseudoQuantityUsedInPromotion(BigDecimal pseudoQuantityUsedInPromotion)
    {
        this._pseudoQuantityUsedInPromotion = pseudoQuantityUsedInPromotion;
    }

    /**
     * On value-measure documents the line's quantity is its money value: the net value when the
     * document's price type is net, otherwise the gross value. A zero or null value reads as null,
     * so hasSaveLine treats it as empty. Example: a net-type value line with net value 0 returns
     * null whatever the inherited quantity is.
     */
    @Override
    public BigDecimal getQuantity() throws Exception
    {
        BigDecimal quantityValue = super.getQuantity();

        if (this.isValueMeasure())
        {
            PriceListRepository priceListRepository = this._document.getPriceListRepository();
            boolean isNetPrice = priceListRepository.getPriceType(
                    _document.getDocumentDefinition().getPriceTypeId());

            if (isNetPrice)
            {
                BigDecimal netValue = this.getNetValue();
                quantityValue = (netValue != null) && (netValue.compareTo(BigDecimal.ZERO) != 0)
                        ? netValue : null;
            }
            else
            {
                BigDecimal grossValue = this.getGrossValue();
                quantityValue = (grossValue != null) && (grossValue.compareTo(BigDecimal.ZERO) != 0)
                        ? grossValue : null;
            }
        }

        return quantityValue;
    }

    /**
     * On quantity documents the quantity is stored through getQuantityOrNull, and the pseudo
     * quantity is recomputed for the current unit. On value-measure documents the number is a
     * money value. It becomes the value and the value after discount on the price type's side, the
     * other side is derived with the reloaded taxation rate, and tax is recalculated. Null counts
     * as zero for the values while _quantity keeps null.
     */
    public void setQuantity(@Nullable BigDecimal quantity) throws Exception
    {
        if (!this.isValueMeasure())
        {
            this._quantity = this.getQuantityOrNull(quantity);

            this.calculatePseudoQuantity();

            this.onPropertyChange("Quantity", this._quantity);
        }
        else
        {
            this._quantity = quantity;

            PriceListRepository priceListRepository = _document.getPriceListRepository();
            boolean isNetPrice = priceListRepository.getPriceType(
                    _document.getDocumentDefinition().getPriceTypeId());

            // Tax is reloaded before the other side is derived, so the conversion uses the
            // product's current rate. reloadTax takes an int, so _productCatalogEntryId must be
            // non-null here.
            this.reloadTax(this._productCatalogEntryId);

            BigDecimal tmpQuantity = quantity == null ? BigDecimal.ZERO : quantity;

            if (isNetPrice)
            {
                this.setNetValue(tmpQuantity);
                this.setNetValueAfterDiscount(tmpQuantity);

                BigDecimal grossValue = DocumentMath.calculateGross(this.getNetValue(), this.getTaxationRate());

                this.setGrossValue(grossValue);
                this.setGrossValueAfterDiscount(grossValue);
            }
            else
            {
                this.setGrossValue(tmpQuantity);
                this.setGrossValueAfterDiscount(tmpQuantity);

                BigDecimal netValue = DocumentMath.calculateNetto(this.getGrossValue(), this.getTaxationRate());
                this.setNetValue(netValue);
                this.setNetValueAfterDiscount(netValue);
            }

            this.calculateTax();
        }

        // The entity state then follows the quantity. A line with nothing storable and no gift
        // benefit becomes Deleted unless it is still New. A Deleted line that gets a storable
        // quantity again returns to Changed, and any other line is just marked modified.
        if(!this.hasSaveLine() && this.getSalesPromotionGiftBenefit() == null)
        {
            if(!this.getState().equals(EntityState.New))
            {
                this.setState(EntityState.Deleted);
            }
        }
        else if(this.getState().equals(EntityState.Deleted))
        {
            this.setState(EntityState.Changed);
        }
        else
        {
            this.modified();
        }

        this.resetEditDate();
        this._hasEnterdValue = this.hasSaveLine() || this._price != null;
    }

    /**
     * Expresses the current pseudo quantity in the given unit, falling back to the base unit when
     * the id is null or not among the line's units. Returns null when there is no pseudo quantity
     * or no unit to use, and never changes the line.
     */
    public BigDecimal getQuantity(@Nullable Integer unitId)
    {
        ProductUnit productUnit = null;

        if(unitId != null)
        {
            productUnit = this._units.get(unitId);
        }

        if(productUnit == null)
        {
            productUnit = this._baseUnit;
        }

        BigDecimal quantity = null;

        if(productUnit != null && this._pseudoQuantity != null)
        {
            quantity = this.getQuantityFromNormalizedPseudoQuantity(this._pseudoQuantity, productUnit, BigDecimal.ZERO);
        }

        return quantity;
    }

    public Boolean getQuantityAsBoolean() throws Exception
    {
        // Maps the quantity to three states: null stays null, any non-zero value (negatives
        // included) is true, and zero is false.
        Boolean result = null;

        if(this._quantity == null)
        {
            result = null;
        }
        else if(this._quantity.compareTo(BigDecimal.ZERO) != 0)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public void setQuantityAsBoolean(Boolean value) throws Exception
    {
        // The reverse mapping: true sets quantity 1, false sets 0 and null clears it. All three go
        // through setQuantity, so the state and edit date follow as usual.
        BigDecimal newQuantity = null;

        if(value != null)
        {
            if(value)
            {
                newQuantity = BigDecimal.ONE;
            }
            else
            {
                newQuantity = BigDecimal.ZERO;
            }
        }

        this.setQuantity(newQuantity);
    }

    public BigDecimal getQuantityInInventory()
    {
        return _quantityInInventory;
    }

    public void setQuantityInInventory(BigDecimal quantity)
    {
        this._quantityInInventory = quantity;
    }

    public Float getQuantityInInventoryAsFloat()
    {
        return _quantityInInventory.floatValue();
    }

    public BigDecimal getQuantityInPackage()
    {
        return _quantityInPackage;
    }

    public void setQuantityInPackage(BigDecimal quantityInPackage)
    {
        this._quantityInPackage = quantityInPackage;
    }

    /**
     * Lines tied to a gift benefit keep the given value unchanged; other lines use the inherited
     * rule.
     */
    @Override
    public BigDecimal getQuantityOrNull(@Nullable BigDecimal quantityValue) throws Exception
    {
        return this.getSalesPromotionGiftBenefit() == null ?
                super.getQuantityOrNull(quantityValue) : quantityValue;
    }
    
    public Integer getSalesPromotionConditionThresholdDefinitionId()
    {
        return _salesPromotionConditionThresholdDefinitionId;
    }
    
    public void setSalesPromotionConditionThresholdDefinitionId(Integer salesPromotionConditionThresholdDefinitionId)
    {
        this._salesPromotionConditionThresholdDefinitionId = salesPromotionConditionThresholdDefinitionId;
    }
    
    public SalesPromotionGiftBenefit getSalesPromotionGiftBenefit()
    {
        return _salesPromotionGiftBenefit;
    }
    
    public void setSalesPromotionGiftBenefit(SalesPromotionGiftBenefit salesPromotionGiftBenefit)
    {
        this._salesPromotionGiftBenefit = salesPromotionGiftBenefit;
    }
    
    /**
     * A linked gift benefit object wins over the stored id, so the id is right after
     * setSalesPromotionGiftBenefit even when the id setter is never called.
     */
    public Integer getSalesPromotionGiftBenefitId()
    {
        Integer salesPromotionGiftBenefitId = _salesPromotionGiftBenefitId;
        
        if (this._salesPromotionGiftBenefit != null)
        {
        	salesPromotionGiftBenefitId = this._salesPromotionGiftBenefit.getSalesPromotionGiftBenefitId();
        }
        
        return salesPromotionGiftBenefitId;
    }
    
    public void setSalesPromotionGiftBenefitId(Integer salesPromotionGiftBenefitId)
    {
        this._salesPromotionGiftBenefitId = salesPromotionGiftBenefitId;
    }
    
    public Integer getSalesPromotionId()
    {
        return _salesPromotionId;
    }
    
    public void setSalesPromotionId(Integer salesPromotionId)
    {
        this._salesPromotionId = salesPromotionId;
    }
    
    public SalesPromotionPriceBenefit getSalesPromotionPriceBenefit()
    {
        return _salesPromotionPriceBenefit;
    }
    
    public void setSalesPromotionPriceBenefit(SalesPromotionPriceBenefit priceBenefit)
    {
        this._salesPromotionPriceBenefit = priceBenefit;
    }
    
    /**
     * As with the gift benefit, a linked price benefit object wins over the stored id.
     */
    public Integer getSalesPromotionPriceBenefitId()
    {
        Integer salesPromotionPriceBenefitId = _salesPromotionPriceBenefitId;
        
        if(this._salesPromotionPriceBenefit != null)
        {
            salesPromotionPriceBenefitId = this._salesPromotionPriceBenefit.getSalesPromotionPriceBenefitId();
        }
        
        return salesPromotionPriceBenefitId;
    }
    
    public void setSalesPromotionPriceBenefitId(Integer salesPromotionPriceBenefitId)
    {
        this._salesPromotionPriceBenefitId = salesPromotionPriceBenefitId;
    }

    public Integer getSalesTaxPolicyId()
    {
        return _salesTaxPolicyId;
    }

    public void setSalesTaxPolicyId(Integer salesTaxPolicyId) throws Exception
    {
        this._salesTaxPolicyId = salesTaxPolicyId;
        this.onPropertyChange("SalesTaxPolicyId", this._salesTaxPolicyId);
        this.modified();
    }

    public String getSalesTaxPolicyName()
    {
        // Null until a Tax is supplied to the constructor or loaded by reloadTax.
        return this._taxInfo != null
                ? this._taxInfo.getName() : null;
    }

    /**
     * Product-instance documents count whole pieces, so 0 decimals. Value-measure documents hold
     * amounts, so 2 decimals. All other documents use the inherited unit precision.
     */
    @Override
    public Integer getSelectedUnitPrecision()
    {
        Integer selectedUnitPrecision = null;

        if(this._document.getDocumentDefinition().getDocumentDetailLevel() == DocumentDetailLevel.ProductInstance)
        {
            selectedUnitPrecision = 0;
        }
        else if(this.isValueMeasure())
        {
            selectedUnitPrecision = 2;
        }
        else
        {
            selectedUnitPrecision = super.getSelectedUnitPrecision();
        }

        return selectedUnitPrecision;
    }

    public BigDecimal getSettledGrossValue() {
        return _settledGrossValue;
    }

    public void setSettledGrossValue(BigDecimal settledGrossValue) {
        this._settledGrossValue = settledGrossValue;
    }

    public BigDecimal getSettledNetValue() {
        return _settledNetValue;
    }

    public void setSettledNetValue(BigDecimal settledNetValue) {
        this._settledNetValue = settledNetValue;
    }

    public BigDecimal getSettledQuantity() {
        return _settledQuantity;
    }

    public void setSettledQuantity(@Nullable BigDecimal settledQuantity) {
        this._settledQuantity = settledQuantity;
    }

    public Integer getSourceBasicDocumentLineId()
    {
        return _sourceBasicDocumentLineId;
    }

    public void setSourceBasicDocumentLineId(Integer sourceBasicDocumentLineId)
    {
        this._sourceBasicDocumentLineId = sourceBasicDocumentLineId;
    }

    public BigDecimal getSystemGrossPrice()
    {
        return _systemGrossPrice;
    }

    public void setSystemGrossPrice(BigDecimal systemGrossPrice) throws Exception
    {
        this._systemGrossPrice = systemGrossPrice;
        this.onPropertyChange("SystemGrossPrice", this._systemGrossPrice);
        this.modified();
    }

    public BigDecimal getSystemNetPrice()
    {
        return _systemNetPrice;
    }

    public void setSystemNetPrice(BigDecimal systemNetPrice) throws Exception
    {
        this._systemNetPrice = systemNetPrice;
        this.onPropertyChange("SystemNetPrice", this._systemNetPrice);
        this.modified();
    }

    public BigDecimal getTax()
    {
        return _tax;
    }

    public void setTax(BigDecimal tax) throws Exception
    {
        this._tax = tax == null ? BigDecimal.ZERO : tax;
        this.onPropertyChange("Tax", this._tax);
        this.modified();
    }

    public BigDecimal getTaxationRate()
    {
        return _taxationRate;
    }

    public void setTaxationRate(BigDecimal taxationRate) throws Exception
    {
        this._taxationRate = taxationRate == null ? BigDecimal.ZERO : taxationRate;
        this.onPropertyChange("TaxationRate", this._taxationRate);
        this.modified();
    }

    /**
     * Returns 0 on product-instance documents. Otherwise && binds tighter than || and the ternary
     * applies last, so there are two ways to get 1. Either the line is a non-master line with
     * multiplication allowed and no NarrowToState or NarrowToStateWithAdding mode at serial-number
     * or batch level. Or the document allows adding outside the scope and the line is not from a
     * listing. Example: a master line in a document allowing outside-scope adding, not in a
     * listing, still gets 1.
     */
    public int getUICanDeleteLine() throws Exception
    {
        int canDelete = 0;
        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel(); 

        if (this._document.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.ProductInstance)
        {
            DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
            InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

            boolean isNarrowToStateForSerialNumber = ((inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
                    && ((inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState)
                    || (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)));

            boolean isNarrowToStateForBatch = ((inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch)
                    && ((inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState)
                    || (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)));

            canDelete = !this._isMasterLine && this._allowMultiplication
                    && !isNarrowToStateForSerialNumber && !isNarrowToStateForBatch
                    || this._document.isAddingOutsideScopeAvailable()
                    && !this._inListing ? 1 : 0;
        }

        return canDelete;
    }

    /**
     * Converts the confirmed quantity into the current unit. With no confirmed quantity the result
     * is zero, but a missing unit throws LibraryException with the same translated message as
     * setPseudoQuantity.
     */
    public BigDecimal getUIConfirmedQuantity() throws LibraryException
    {
        BigDecimal confirmedQuantity = null;

        if ((this._confirmedQuantity != null) && (this._unitId != null))
        {
            confirmedQuantity = this.getQuantityFromNormalizedPseudoQuantity(
                    this._confirmedQuantity, this._unitId, BigDecimal.ZERO);
        }
        else
        {
            if (this._unitId == null)
            {
                String exceptionMessage =
                        Dictionary.getInstance().translate("8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c",
                                "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
                                ContextType.Error);

                throw new LibraryException(exceptionMessage);
            }
            else
            {
                confirmedQuantity = BigDecimal.ZERO;
            }
        }

        return confirmedQuantity;
    }

    public void setUIConfirmedQuantity(BigDecimal confirmedQuantity)
    {
    }

    /**
     * Compares the pseudo quantity, with null taken as zero, against the confirmed quantity. The
     * color is enough when the pseudo quantity does not exceed the confirmed one, and low
     * otherwise or when nothing is confirmed. Example: pseudo quantity 4 against 5 confirmed is
     * enough; 6 against 5 is low.
     */
    public Integer getUIConfirmedQuantityColor()
    {
        Integer color = CustomColor.DOCUMENT_LOW_CONFIRMED_COLOR;

        if (this._confirmedQuantity != null)
        {
            BigDecimal quantity = this.getPseudoQuantity() != null ? this.getPseudoQuantity() : BigDecimal.ZERO;

            if (quantity.compareTo(this._confirmedQuantity)
                    <= 0)
            {
                color = CustomColor.DOCUMENT_ENOUGHT_CONFIRMED_COLOR;
            }
            else
            {
                color = CustomColor.DOCUMENT_LOW_CONFIRMED_COLOR;
            }
        }

        return color;
    }

    public void setUIConfirmedQuantityColor(Integer color)
    {
    }

    public int getUIIsDocumentInstanceOrSerialNb()
    {
        return this._document.isProductInstance()
                || this._document.isNarrowToStateForSerialNumberOrProductInstance()
                        ? 1 : 0;
    }

    public String getUIQuantityOrValueSectionName()
    {
        return this.isValueMeasure() ? VALUE_NAME : QUANTITY_NAME;
    }

    public Integer getUIShowAvailabilityButton()
    {
        return _UIshowAvailabilityButton;
    }

    public void setUIShowAvailabilityButton(Integer UIshowAvailabilityButton)
    {
        this._UIshowAvailabilityButton = UIshowAvailabilityButton;
    }

    /**
     * Hides the converters section (returns 0) on value-measure documents, and when product
     * multiplication is on (definition value 1) at serial-number or product-instance detail level.
     * Otherwise it is shown (returns 1). The ternary applies to the whole || expression.
     */
    public int getUIShowConvertersSection()
    {
        boolean allowProductMultiplication
                = this._document.getDocumentDefinition().getAllowProductMultiplication()
                        == 1;
        DocumentDetailLevel documentDetailLevel =
                this._document.getDocumentDefinition().getDocumentDetailLevel();

        return (allowProductMultiplication
                && ((documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
                || (documentDetailLevel == DocumentDetailLevel.ProductInstance)))
                || this.isValueMeasure() ? 0 : 1;
    }

    public Integer getUIShowPrice()
    {
        // Returns 1 only on price-and-quantity documents.
        return this.isPriceAndQuantityMeasure() ? 1 : 0;
    }

    /**
     * Computed on the first call and cached. The result is 1 only when the definition is a
     * price-and-quantity measure and app parameter 64 for this definition equals appParameterYes.
     * A missing document, definition or parameter value gives 0, and that 0 is cached as well.
     */
    public Integer getUIShowPriceListPrice() throws Exception {

        Integer showPriceListPrice = 0;

        if(this.iShowPriceListPrice == null) {
            if (this._document != null && this._document.getDocumentDefinition() != null &&
                    this._document.getDocumentDefinition().isPriceAndQuantityMeasure()) {
                AppParameterValueManager appParameterValueManager =
                        AppParameterValueManager.getInstance();

                // 64 - parametr wyświetlania ceny cennikowej na pozycji
                IAppParameterValue parameterValue =
                        appParameterValueManager.getAppParameterValue
                                (64,
                                        this._document.getDocumentDefinitionId());

                if (parameterValue != null && parameterValue.hasValue()) {
                    final int appParameterYes = -2963;
                    showPriceListPrice = parameterValue.getValueAsInt() == appParameterYes ? 1 : 0;
                }
            }

            this.iShowPriceListPrice = showPriceListPrice;
        }
        else {
            showPriceListPrice = this.iShowPriceListPrice;
        }

        return showPriceListPrice;
    }

    /**
     * Hides the unit chooser on value-measure lines, on product-instance documents, and on
     * documents narrowed to serial-number or product-instance state.
     */
    public int getUIShowUnitsChooser()
    {
        return this.isValueMeasure() || this._document.isProductInstance()
                || this._document.isNarrowToStateForSerialNumberOrProductInstance()
                        ? 0 : 1;
    }

    /**
     * Falls back to the default unit's id while no unit has been chosen, and returns null when
     * neither exists. getUnitMultiplier and getUnitName read _unitId directly, without this
     * fallback.
     */
    @Override
    public Integer getUnitId()
    {
        Integer unitId = null;
        if (this._unitId != null)
        {
            unitId = this._unitId;
        }
        else if(this._defaultUnit != null)
        {
            unitId = this._defaultUnit.getUnitId();
        }

        return unitId;
    }

    /**
     * After the inherited unit change, the entered quantity keeps its number and its pseudo
     * quantity is recomputed for the new unit. The suggested quantity goes the other way: it is
     * recomputed from the stored suggested pseudo quantity, so the suggestion keeps its amount in
     * pseudo units. UnitName is announced too because the name depends on the unit.
     */
    @Override
    public void setUnitId(Integer unitId) throws Exception
    {
        super.setUnitId(unitId);

        this.calculatePseudoQuantity();

        this._suggestedQuantity = this.calculateQuantityFromPsuedo(
                this._suggestedPseudoQuantity,
                this._unitId,
                null);

        this.resetEditDate();
        this.onPropertyChange("UnitId", this._unitId);
        this.onPropertyChange("UnitName", this.getUnitName());
        this.onPropertyChange("SuggestedQuantity", this._suggestedQuantity);
        this.modified();
    }

    /**
     * Multiplier of the explicitly chosen unit, or null when _unitId is unset or not among the
     * line's units.
     */
    public BigDecimal getUnitMultiplier()
    {
        BigDecimal multiplier = null;
        ProductUnit currentUnit = this._units.get(this._unitId);

        if(currentUnit != null)
        {
            multiplier = currentUnit.getMultiplier();
        }

        return multiplier;
    }

    /**
     * Value-measure lines show the translated value label instead of a unit name. Other lines show
     * the chosen unit's name, or null when no unit is chosen.
     */
    public String getUnitName()
    {
        String unitName = null;

        if (this.isValueMeasure())
        {
            unitName = VALUE_DOCUMENT_UNIT_NAME;
        }
        else
        {
            ProductUnit currentUnit = this._units.get(this._unitId);
            if (currentUnit != null)
            {
                unitName = currentUnit.getName();
            }
        }

        return unitName;
    }

    public void setUnitName(String value)
    {
    }

    /**
     * Runs the same search as setUnitWithMultiplyOne but only returns the id, without changing the
     * line. When no unit has multiplier one it falls back to the default unit's id, which needs a
     * default unit to exist.
     */
    public Integer getUnitWithOneMultiplier()
    {
        Integer unitId = null;

        Collection<ProductUnit> productUnitsCollection = this.getUnits().values();

        for (ProductUnit productUnit : productUnitsCollection)
        {
            if (productUnit.getMultiplier().compareTo(BigDecimal.ONE) == 0)
            {
                unitId = productUnit.getUnitId();

                break;
            }
        }

        if (unitId == null)
        {
            unitId = this.getDefaultUnit().getUnitId();
        }

        return unitId;
    }

    /**
     * Decides whether the line holds a storable quantity, read through getQuantity so that
     * value-measure lines test their value. When the document saves items with zero amount, any
     * non-null quantity counts; otherwise the quantity must also differ from zero. Example:
     * quantity 0 is storable only in the first case, and null never is.
     */
    @Override
    public boolean hasSaveLine() throws Exception
    {
        BigDecimal quantity = this.getQuantity();
        boolean result = true;

        if (this._document.isSaveItemWithAmountZero())
        {
            result = quantity != null;
        }
        else
        {
            result = (quantity != null) && (quantity.compareTo(BigDecimal.ZERO) != 0);
        }
        
        return result;
    }

    /**
     * Prepares a new line for a product, and each step reads what the one before it set. Scope ids
     * come before the product data, because reloadUnits passes them to the unit repository. The
     * product comes before pricing. The document ids come before recalculatePriceAndDiscount,
     * which looks up the price by definition. The gift benefit definition comes before pricing
     * because it can replace the list price. Budgets follow, and _isInitialized marks completion.
     */
    public void initialize(int documentDefinitionId, int productCatalogEntryID, Integer documentId,
            SalesPromotionGiftBenefitDefinition promotionGiftBenefitDefinition,
            boolean isMultiPart, String productScopeIds, boolean refreshPrice) throws Exception
    {
        this._isMultiPart = isMultiPart;
        this.setProductScopeIds(productScopeIds);
        this.setProductCatalogEntryId(productCatalogEntryID);
        this.loadProductCatalogEntryData();
        this.setDocumentId(documentId);
        this.setDocumentDefinitionId(documentDefinitionId);
        this._salesPromotionGiftBenefitDefinition = promotionGiftBenefitDefinition;
        this.recalculatePriceAndDiscount(refreshPrice);

        this.initializeBudgets(_document);

        this._isInitialized = true;
    }

    /**
     * A definition without a price type counts as an amount document; getPrice and setPrice skip
     * their net and gross handling in that case.
     */
    public boolean isAmountDocument()
    {
        return this._document.getDocumentDefinition().getPriceTypeId() == null;
    }

    public boolean isCompliant()
    {
        return this._isCompliant;
    }

    public void setCompliant(boolean compliant)
    {
        this._isCompliant = compliant;
    }

    /**
     * A discount is invalid only when all of these hold: a limit exists, line discounts may be
     * changed, the line is not in a promotion, a discount is set, and that discount exceeds the
     * limit. Example: limit 10 and discount 12, with the parameter allowing changes, is invalid;
     * the same discount on a promotion line is valid.
     */
    public boolean isDiscountPercentValid() throws Exception
    {
        boolean result = this._maxDiscountPercent == null
                || !this.canModifiedPositionDiscount()
                || this._isInPromotion == 1
                || this._discountPercent == null
                || this._maxDiscountPercent.compareTo(this._discountPercent) >= 0;

        return result;
    }

    public boolean isInListing() {
        return this._inListing;
    }

    public void setInListing(boolean inListing) {
        this._inListing = inListing;
    }

    public boolean isLineUndeleted()
    {
        return this.isLineUndeleted(true);
    }

    /**
     * A line counts as present when it is not a master line and neither its flag nor its state
     * marks it deleted. If asked, its pseudo quantity must also pass a threshold. The threshold is
     * the compareTo result needed: 0 when zero-amount items are saved (so zero or more passes), 1
     * otherwise (strictly positive). If reading the document setting throws, the exception is
     * handled and the strict threshold stays.
     */
    @Override
    public boolean isLineUndeleted(boolean checkPseudoQuantity)
    {
        int unvalidatedValue = 1;
        try
        {
            unvalidatedValue = this._document.isSaveItemWithAmountZero() ? 0 : 1;
        }
        catch(Exception exc)
        {
            ExceptionHandler.handleException(exc);
        }

        boolean isPseudoQuantityCorrect = true;

        if(checkPseudoQuantity)
        {
            isPseudoQuantityCorrect = this._pseudoQuantity != null
                    && this._pseudoQuantity.compareTo(BigDecimal.ZERO) >= unvalidatedValue;
        }

        return !this.isMasterLine() && !this.isDeleted() && isPseudoQuantityCorrect
                && this.getState() != EntityState.Deleted;
    }

    /**
     * Starts from the undeleted check, but each known value type replaces that result entirely.
     * Type 1 needs a quantity, which must be positive unless parameter 80 holds the value the code
     * names saveItemWithAmountZero. Types 2, 3 and 4 need a positive net or gross value, value
     * after discount or discount value. Type 6 needs a positive discount on a promotion line. Any
     * other type keeps the undeleted result.
     */
    @Override
    public boolean isLineValid(Integer lineValueType, Integer documentContentType, Integer documentDefinitionId)
            throws Exception
    {
        boolean isValid = this.isLineUndeleted();

        switch (lineValueType) {
            // ilość
            case 1:
                IAppParameterValue appParameterValue =
                        AppParameterValueManager.getInstance().getAppParameterValue
                                (80, documentDefinitionId, this);
                // Unlike isLineUndeleted, which asks the document, this case reads the app
                // parameter for this line and definition directly.
                boolean saveItemWithAmountZero = appParameterValue != null
                        && appParameterValue.hasValue() && appParameterValue.getValueAsInt().intValue() == -2993;
                isValid = this._quantity != null
                        && (saveItemWithAmountZero || this._quantity.compareTo(BigDecimal.ZERO) > 0);
                break;
            // wartość
            case 2:
                isValid = (this._netValue != null && this._netValue.compareTo(BigDecimal.ZERO) > 0)
                        || (this._grossValue != null && this._grossValue.compareTo(BigDecimal.ZERO) > 0);
                break;
            // wartość po rabacie
            case 3:
                isValid = (this._netValueAfterDiscount != null && this._netValueAfterDiscount.compareTo(BigDecimal.ZERO) > 0)
                        || (this._grossValueAfterDiscount != null && this._grossValueAfterDiscount.compareTo(BigDecimal.ZERO) > 0);
                break;
            // rabat
            case 4:
                isValid = (this._netDiscountValue != null && this._netDiscountValue.compareTo(BigDecimal.ZERO) > 0)
                        || (this._grossDiscountValue != null && this._grossDiscountValue.compareTo(BigDecimal.ZERO) > 0);
                break;
            // rabat z promocji
            case 6:
                isValid = (
                        (this._netDiscountValue != null && this._netDiscountValue.compareTo(BigDecimal.ZERO) > 0)
                                || (this._grossDiscountValue != null && this._grossDiscountValue.compareTo(BigDecimal.ZERO) > 0))
                        && this._isInPromotion == 1;
                break;
        }

        return isValid;
    }

    public Boolean isNetto()
    {
        return _isNetto;
    }

    public void setIsNetto(Boolean isNetto) throws Exception
    {
        // Null means net.
        this._isNetto = isNetto == null ? true : isNetto;
        this.onPropertyChange("IsNetto", this._isNetto);
        this.modified();
    }

    @Override
    public Boolean isOutsideInventory()
    {
        return this._isOutsideInventory;
    }

    public void setIsOutsideInventory(Boolean isOutsideInventory) throws Exception
    {
        this._isOutsideInventory = isOutsideInventory;
        this.onPropertyChange("IsOutsideInventory", this._isOutsideInventory);
        this.modified();
    }

    public boolean isPriceAndQuantityMeasure()
    {
        return this._document.isPriceAndQuantityMeasure();
    }

    @Override
    public boolean isProductLineUndeleted(Integer productCatalogEntryId)
    {
        return this.isLineUndeleted();
    }

    /**
     * True only for a positive pseudo quantity; null, zero or negative values give false.
     */
    public boolean isPseudoQuantitySet()
    {
        boolean result = false;

        if (this._pseudoQuantity != null)
        {
            result = this._pseudoQuantity.compareTo(BigDecimal.ZERO) > 0;
        }

        return result;
    }

    /**
     * The quantity fits the inventory when the pseudo quantity used for inventory actions does not
     * exceed the inventory pseudo quantity, and a null on either side passes. Example: 5 against 5
     * passes, 6 against 5 fails.
     */
    public boolean isQuantityCorrect()
    {
        BigDecimal pseudoQuantity = this.getPseudoQuantityForInventoryAction();

        return this._inventoryPseudoQuantity == null || pseudoQuantity == null ||
                pseudoQuantity.compareTo(this._inventoryPseudoQuantity) <= 0;
    }

    /**
     * True only for a positive quantity; null, zero or negative values give false.
     */
    public boolean isQuantitySet()
    {
        boolean result = false;

        if(this._quantity != null)
        {
            result = this._quantity.compareTo(BigDecimal.ZERO) > 0;
        }

        return result;
    }

    public boolean isValueMeasure()
    {
        return this._document.getDocumentDefinition().isValueMeasure();
    }

    /**
     * Copies the inventory entry's attribute values onto the line as defaults, at most once per
     * line. Only a New line in a document whose detail levels match qualifies, and only when the
     * document has an inventory type and the line an inventory entry. Non-new lines and mismatched
     * documents mark the work as done at once. A new line still lacking the inventory type or
     * entry leaves the flag false, so a later call can try again.
     */
    public void loadInventoryDefaultValues() throws Exception
    {
        if (!this._didLoadInventoryAttributes)
        {
            EntityState state = this.getState();

            if (state.equals(EntityState.New) && ((BasicDocument) this._document).areDocumentAndInventoryDetailLevelsCorrect()) {
                Integer inventoryTypeId = this._document.getInventoryTypeId();

                if ((inventoryTypeId != null) && (this._inventoryEntryId != null)) {
                    AttributeSupportBaseRepository attributeSupportBaseRepository =
                            this.getAttributeSupportBaseRepository();

                    AttributeValueRepository attributeValueRepository =
                            attributeSupportBaseRepository.getAttributeValueRepository();

                    Map<Integer, AttributeValue> inventoryAttributes =
                            attributeValueRepository.findList(
                                    null, EntityType.AttributesForInventoryState.getValue(),
                                    inventoryTypeId,
                                    EntityType.InventoryEntry.getValue(),
                                    this._inventoryEntryId, false);

                    // The flag is set before the merge, so an exception from useAsDefaultValues
                    // does not lead to a second merge attempt.
                    this._didLoadInventoryAttributes = true;

                    Map<Integer, AttributeValue> lineAttributes = this.getAllAttributes();
                    attributeSupportBaseRepository.useAsDefaultValues(lineAttributes, inventoryAttributes, false, true);
                }
            }
            else
            {
                this._didLoadInventoryAttributes = true;
            }
        }
    }

    /**
     * Drops notifications while an Ex setter has switched _callOnPropertyChange off; otherwise
     * passes them to the inherited handler.
     */
    @Override
    public void onPropertyChange(String propertyName, Object value) throws Exception
    {
        if(this._callOnPropertyChange)
        {
            super.onPropertyChange(propertyName, value);
        }
    }

    /**
     * Refreshes the unit set from the repository only when the units were not supplied by the
     * caller. Available, base and default units are then derived from whatever the map holds, and
     * setBaseUnit throws LibraryException when no unit is flagged as base. On multi-part lines
     * only the master line picks a default unit, which also sets its unit id.
     */
    public void reloadUnits(int productCatalogEntryID) throws Exception
    {
        if (this._unitsFromDatabase)
        {
            this._units.clear();

            ProductUnitRepository productUnitRepository = this._document.getProductUnitRepository();

            Map<Integer, ProductUnit> units =
                    productUnitRepository.getProductUnitCollection(
                            productCatalogEntryID, this._productScopeIds);

            this._units.putAll(units);

            this.setAvailableUnits();
        }

        this.setBaseUnit();

        if(!this._isMultiPart || this._isMasterLine)
        {
            this.setDefaultUnit();
        }
    }

    /**
     * Replaces the units through the inherited method and always derives available, base and
     * default units again, whatever the multi-part status.
     */
    @Override
    public void reloadUnits(Map<Integer, ProductUnit> units) throws Exception
    {
        super.reloadUnits(units);
        this.setAvailableUnits();
        this.setBaseUnit();
        this.setDefaultUnit();
    }

    public void setBasicDocumentLineRepository(BasicDocumentLineRepository
            basicDocumentLineRepository)
    {
        this._basicDocumentLineRepository = basicDocumentLineRepository;
    }

    /**
     * Sets the promotion gross base price without notifications and, outside copy mode, recomputes
     * the current prices for the unit. calculatePrice uses promotion prices only when both the net
     * and the gross one are non-null; while only one is set it prices from the list base price.
     */
    public void setBaseGrossPriceFromPromotionEx(BigDecimal baseGrossPriceFromPromotion) throws Exception
    {
        this._callOnPropertyChange = false;
        this.setBaseGrossPriceFromPromotion(baseGrossPriceFromPromotion);

        if(!this._copyMode)
        {
            this.calculatePrice();
        }

        this._callOnPropertyChange = true;
    }

    /**
     * Net counterpart of setBaseGrossPriceFromPromotionEx, with the same silencing and the same
     * copy-mode guard.
     */
    public void setBaseNetPriceFromPromotionEx(BigDecimal baseNetPriceFromPromotion) throws Exception
    {
        this._callOnPropertyChange = false;
        this.setBaseNetPriceFromPromotion(baseNetPriceFromPromotion);

        if(!this._copyMode)
        {
            this.calculatePrice();
        }

        this._callOnPropertyChange = true;
    }

    /**
     * Applies a discount on top of the default discount and recalculates, with notifications
     * switched off. Null counts as zero and a non-zero default is added: with default 5, passing
     * 10 gives 15 and passing null gives 5. Outside copy mode the steps run in dependency order:
     * discounted prices from the percent, values from prices and quantity, discounted values from
     * discounted prices, discount amounts as the difference of the two values, and tax from the
     * values.
     */
    public void setDiscountPercentEx(BigDecimal discountPercent)
            throws Exception {
        this._callOnPropertyChange = false;

        discountPercent = discountPercent != null ? discountPercent : BigDecimal.ZERO;

        this.setDiscountPercent(
                (this._defaultDiscountPercent != null)
                        && (this._defaultDiscountPercent.compareTo(BigDecimal.ZERO) != 0)
                        ? discountPercent.add(this._defaultDiscountPercent)
                        : discountPercent);

        if (!this._copyMode) {
            this.calculatePriceAfterDiscount();
            this.calculateValue();
            this.calculateValueAfterDiscount();
            this.calculateDiscountValue();
            this.calculateTax();
        }

        this._callOnPropertyChange = true;
    }

    public void setIsInPromotion(boolean isInPromotion)
    {
        // Sets the flag without the notifications the int overload sends.
        this._isInPromotion = isInPromotion ? 1 : 0;
    }

    public void setPersisted(boolean persisted)
    {
        this._persisted = persisted;
    }

    /**
     * Takes a quantity in normalized pseudo units and derives the displayed quantity for the
     * current unit, which must be set; without a unit it throws LibraryException. The value goes
     * through getQuantityOrNull first, and when that yields null both quantities are cleared.
     * Unlike setQuantity, it changes the entity state only through modified() and does not bump
     * the edit date.
     */
    public void setPseudoQuantity(@Nullable BigDecimal pseudoQuantity) throws Exception
    {
        if (this._unitId == null)
        {
            String exceptionMessage =
                    Dictionary.getInstance().translate("8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c",
                            "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
                            ContextType.Error);

            throw new LibraryException(exceptionMessage);
        }
        else
        {
            BigDecimal pseudoQuantityBuffor = getQuantityOrNull(pseudoQuantity);

            if (pseudoQuantityBuffor != null)
            {
                this._pseudoQuantity = pseudoQuantityBuffor;
                this._quantity = this.getQuantityFromNormalizedPseudoQuantity(this._pseudoQuantity, this._unitId, BigDecimal.ZERO);
            }
            else
            {
                this._pseudoQuantity = null;
                this._quantity = null;
            }

            this._hasEnterdValue = this.hasSaveLine() || this._price != null;
            this.onPropertyChange("Quantity", this._quantity);
            this.modified();
        }
    }

    /**
     * Switches the unit only when the id matches one of the available units; for an unknown id or
     * null nothing changes.
     */
    public void setUnitIdIfAvailable(Integer unitId) throws Exception
    {
        if(unitId != null)
        {
            boolean isUnitIdCorrect = false;

            for(Iterator<ProductUnit> i = this._availableUnits.iterator(); i.hasNext() && isUnitIdCorrect == false; )
            {
                ProductUnit unit = i.next();
                isUnitIdCorrect = unit.getUnitId() == unitId;
            }

            if(isUnitIdCorrect)
            {
                this.setUnitId(unitId);
            }
        }
    }

    /**
     * Reads the parameter for the line's definition on every call, without caching. When the
     * parameter is missing or empty, no budget selection is forced.
     */
    @Override
    public boolean userMustSelectBudget() throws Exception
    {
        boolean result = false;

        // 158 - parametr wymuszający wybór budżetu, -3305 - wartość "tak"
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance()
                .getAppParameterValue(158, this._documentDefinitionId, this);

        if (parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();
            result = value == -3305;
        }

        return result;
    }

    public boolean wasPersisted()
    {
        return this._persisted;
    }

    /**
     * Works back from the price before and after discount, on the net or gross side chosen by
     * isNetto, to the line discount that explains them. The result is stored in copy mode and
     * triggers no recalculation of prices or values.
     */
    protected void calculateDiscountPercent() throws Exception
    {
        BigDecimal percent;

        if(this.isNetto())
        {
            BigDecimal netto = this.getNetPrice();
            BigDecimal nettoAfterDiscount = this.getNetPriceAfterDiscount();

            percent = this.calculateLineDiscountPercent(netto, nettoAfterDiscount);
        }
        else
        {
            BigDecimal gross = this.getGrossPrice();
            BigDecimal grossAfterDiscount = this.getGrossPriceAfterDiscount();

            percent = this.calculateLineDiscountPercent(gross, grossAfterDiscount);
        }

        this.setCopyMode(true);
        this.setDiscountPercent(percent);
        this.setCopyMode(false);
    }

    /**
     * Skipped on value-measure documents. The discount amount is the value minus the value after
     * discount on the driving side, and the other side is derived with the taxation rate. Example
     * for a net line: net value 100.00 and 80.00 after discount give a net discount of 20.00, and
     * the gross discount is computed from it.
     */
    protected void calculateDiscountValue() throws Exception
    {
        boolean isValueMeasure = this.isValueMeasure();
        if (!isValueMeasure)
        {
            BigDecimal netto;
            BigDecimal gross;

            if (this.isNetto())
            {
                BigDecimal totalNetto = this.getNetValue();
                BigDecimal totalNettoAfterDiscount = this.getNetValueAfterDiscount();

                // Both values must be non-null for the subtraction.
                netto = totalNetto.subtract(totalNettoAfterDiscount);
                gross = DocumentMath.calculateGross(netto, this.getTaxationRate());
            }
            else
            {
                BigDecimal totalGross = this.getGrossValue();
                BigDecimal totalGrossAfterDiscount = this.getGrossValueAfterDiscount();

                gross = totalGross.subtract(totalGrossAfterDiscount);
                netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());
            }

            this.setCopyMode(true);
            this.setGrossDiscountValue(gross);
            this.setNetDiscountValue(netto);
            this.setCopyMode(false);
        }
    }

    /**
     * Sets the current net and gross prices and the system prices for the chosen unit, and skips
     * value-measure documents. The driving side, chosen by isNetto, takes the gift benefit's own
     * price when it has one. Otherwise it takes the promotion base price when both promotion
     * prices are set, else the list base price, converted by UnitCalculator from the base unit to
     * the current unit. The other side follows from the taxation rate. System prices always come
     * from the list base price, and with no known unit everything is set to zero.
     */
    protected void calculatePrice() throws Exception
    {
        boolean isValueMeasure = this.isValueMeasure();
        if (!isValueMeasure)
        {
            ProductUnit currentUnit = this._units.get(this.getUnitId());
            ProductUnit baseUnit = this.getBaseUnit();

            BigDecimal netto = BigDecimal.ZERO;
            BigDecimal gross = BigDecimal.ZERO;
            BigDecimal systemGross = BigDecimal.ZERO;
            BigDecimal systemNetto = BigDecimal.ZERO;

            if (currentUnit != null)
            {
                SalesPromotionGiftBenefit giftBenefit = this.getSalesPromotionGiftBenefit();

                boolean isPriceFromPromotion = this.getBaseNetPriceFromPromotion() != null
                        && this.getBaseGrossPriceFromPromotion() != null;

                if (this.isNetto())
                {
                    BigDecimal basePriceFromPromotion = isPriceFromPromotion
                            ? this.getBaseNetPriceFromPromotion() : this.getBaseNetPrice();

                    netto = giftBenefit != null && giftBenefit.getNetPrice() != null
                            ? giftBenefit.getNetPrice()
                            : giftBenefit != null && giftBenefit.getNetPrice() != null
                                    ? basePriceFromPromotion
                                    : UnitCalculator.calculatePrice(basePriceFromPromotion, baseUnit, currentUnit);

                    gross = DocumentMath.calculateGross(netto, this.getTaxationRate());

                    systemNetto = UnitCalculator.calculatePrice(this._baseNetPrice, baseUnit, currentUnit);
                    systemGross = DocumentMath.calculateGross(systemNetto, this.getTaxationRate());
                }
                else
                {
                    BigDecimal basePriceFromPromotion = isPriceFromPromotion
                            ? this.getBaseGrossPriceFromPromotion() : this.getBaseGrossPrice();

                    gross = giftBenefit != null && giftBenefit.getGrossPrice() != null
                            ? giftBenefit.getGrossPrice()
                            : giftBenefit != null && giftBenefit.getGrossPrice() != null
                                    ? basePriceFromPromotion
                                    : UnitCalculator.calculatePrice(basePriceFromPromotion, baseUnit, currentUnit);

                    netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());

                    systemGross = UnitCalculator.calculatePrice(this._baseGrossPrice, baseUnit, currentUnit);
                    systemNetto = DocumentMath.calculateNetto(systemGross, this.getTaxationRate());
                }

                // A promotion price or the promotion flag also refreshes the before-promotion
                // prices, so the list price for the unit is kept next to the promotional one.
                if(isPriceFromPromotion || this._isInPromotion == 1)
                {
                    this.calculatePriceBeforePromotion();
                }
            }

            // The results are stored in copy mode, so these setters do not bump the edit date.
            this.setCopyMode(true);
            this.setGrossPrice(gross);
            this.setNetPrice(netto);
            this.setSystemNetPrice(systemNetto);
            this.setSystemGrossPrice(systemGross);
            this.setCopyMode(false);
        }
    }

    /**
     * Turns the combined discount percent into a price factor, applies it to the driving price and
     * rounds to 2 decimals. The percent is capped at Hundred, multiplied by OneHundredth and
     * subtracted from one. Taking those constants as 100 and 0.01, a 20 percent discount gives
     * factor 0.8, so a net price of 12.50 becomes 10.00 and the gross is derived from it.
     */
    protected void calculatePriceAfterDiscount() throws Exception
    {
        boolean isValueMeasure = this.isValueMeasure();
        if (!isValueMeasure)
        {
            BigDecimal netto;
            BigDecimal gross;

            BigDecimal discountPercent = this.calculateTotalDiscountPercent();

            if (discountPercent.compareTo(DocumentMath.Hundred) > 0)
            {
                discountPercent = DocumentMath.Hundred;
            }

            discountPercent = discountPercent.multiply(DocumentMath.OneHundredth,
                    MathContext.DECIMAL128);

            discountPercent = BigDecimal.ONE.subtract(discountPercent, MathContext.DECIMAL128);

            if (this.isNetto())
            {
                BigDecimal basePrice = this.getNetPrice();

                netto = basePrice.multiply(discountPercent).setScale(2, RoundUtils.Round);
                gross = DocumentMath.calculateGross(netto, this.getTaxationRate());
            }
            else
            {
                BigDecimal basePrice = this.getGrossPrice();

                gross = basePrice.multiply(discountPercent).setScale(2, RoundUtils.Round);
                netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());
            }

            this.setCopyMode(true);
            this.setGrossPriceAfterDiscount(gross);
            this.setNetPriceAfterDiscount(netto);
            this.setCopyMode(false);
        }
    }

    /**
     * Before-promotion prices are always the list base price converted to the current unit,
     * ignoring promotion and gift prices. Unlike calculatePrice this also runs on value-measure
     * documents, and an unknown unit yields zero.
     */
    protected void calculatePriceBeforePromotion() throws Exception
    {
        ProductUnit currentUnit = this._units.get(this.getUnitId());
        ProductUnit baseUnit = this.getBaseUnit();

        BigDecimal netto = BigDecimal.ZERO;
        BigDecimal gross = BigDecimal.ZERO;

        if (currentUnit != null)
        {
            if (this.isNetto())
            {
                BigDecimal basePrice = this.getBaseNetPrice();

                netto = UnitCalculator.calculatePrice(basePrice, baseUnit, currentUnit);
                gross = DocumentMath.calculateGross(netto, this.getTaxationRate());
            }
            else
            {
                BigDecimal basePrice = this.getBaseGrossPrice();

                gross = UnitCalculator.calculatePrice(basePrice, baseUnit, currentUnit);
                netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());
            }
        }

        this.setCopyMode(true);
        this.setGrossPriceBeforePromotion(gross);
        this.setNetPriceBeforePromotion(netto);
        this.setCopyMode(false);
    }

    /**
     * Tax is gross minus net. Price-and-quantity documents use the values before discount and the
     * others the values after discount. Example: gross 123.00 and net 100.00 give 23.00.
     */
    protected void calculateTax()
            throws Exception {
        BigDecimal tax;

        if (this.isPriceAndQuantityMeasure())
        {
            tax = this.getGrossValue().subtract(this.getNetValue());
        } else {
            tax = this.getGrossValueAfterDiscount().subtract(this.getNetValueAfterDiscount());
        }

        this.setTax(tax);
    }

    /**
     * The value is the driving price times the quantity, with null quantity as zero, rounded to 2
     * decimals; the other side is derived by rate. The before-promotion value is refreshed in the
     * same step. Example: net price 2.50 and quantity 3 give a net value of 7.50.
     */
    protected void calculateValue() throws Exception {
        boolean isValueMeasure = this.isValueMeasure();
        if (!isValueMeasure)
        {
            BigDecimal gross;
            BigDecimal netto;
            BigDecimal basePrice;
            BigDecimal taxationRate = this.getTaxationRate();
            BigDecimal quantity = this._quantity == null ? BigDecimal.ZERO : this._quantity;

            if (this.isNetto())
            {
                basePrice = this.getNetPrice();
                netto = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
                gross = DocumentMath.calculateGross(netto, taxationRate);
            }
            else
            {
                basePrice = this.getGrossPrice();
                gross = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
                netto = DocumentMath.calculateNetto(gross, taxationRate);
            }

            this.setCopyMode(true);
            this.setGrossValue(gross);
            this.setNetValue(netto);
            this.calculateValueBeforePromotion();
            this.setCopyMode(false);
        }
    }

    /**
     * Same as calculateValue but from the discounted price. Example: net price after discount
     * 10.00 and quantity 4 give 40.00.
     */
    protected void calculateValueAfterDiscount() throws Exception
    {
        boolean isValueMeasure = this.isValueMeasure();
        if (!isValueMeasure)
        {
            BigDecimal gross;
            BigDecimal netto;
            BigDecimal basePrice;
            BigDecimal quantity = this._quantity == null ? BigDecimal.ZERO : this._quantity;

            if (this.isNetto())
            {
                basePrice = this.getNetPriceAfterDiscount();
                netto = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
                gross = DocumentMath.calculateGross(netto, this.getTaxationRate());
            }
            else
            {
                basePrice = this.getGrossPriceAfterDiscount();
                gross = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
                netto = DocumentMath.calculateNetto(gross, this.getTaxationRate());
            }

            this.setCopyMode(true);
            this.setGrossValueAfterDiscount(gross);
            this.setNetValueAfterDiscount(netto);
            this.setCopyMode(false);
        }
    }

    /**
     * Runs on every document kind and sets only the before-promotion pair, whose setters neither
     * notify nor mark the line modified.
     */
    protected void calculateValueBeforePromotion()
    {
        BigDecimal gross;
        BigDecimal netto;
        BigDecimal basePrice;
        BigDecimal taxationRate = this.getTaxationRate();
        BigDecimal quantity = this._quantity == null ? BigDecimal.ZERO : this._quantity;

        if (this.isNetto())
        {
            basePrice = this.getNetPriceBeforePromotion();
            netto = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
            gross = DocumentMath.calculateGross(netto, taxationRate);
        }
        else
        {
            basePrice = this.getGrossPriceBeforePromotion();
            gross = basePrice.multiply(quantity).setScale(2, RoundUtils.Round);
            netto = DocumentMath.calculateNetto(gross, taxationRate);
        }

        this.setCopyMode(true);
        this.setGrossValueBeforePromotion(gross);
        this.setNetValueBeforePromotion(netto);
        this.setCopyMode(false);
    }

    /**
     * The repository is looked up in the shared factory by this entity type's value and cast, so
     * the cast fails if a repository of another kind is registered.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        int entityId = EntityType.BasicDocumentLine.getValue();

        return (AttributeSupportBaseRepository)repositoryFactory.getEntityRepository(entityId);
    }

    @Override
    protected Document getDocumentFromLine()
    {
        return this._document;
    }

    @Override
    protected boolean isInPromotion()
    {
        return this._isInPromotion == 1;
    }

    /**
     * Resets the line to its list price and default discount. Base prices are zeroed when missing
     * or when a refresh is asked for. On refresh the price is looked up again and, when found,
     * sets the net or gross mode and the base price on that side; a gift benefit definition's own
     * price wins over the list amount. The other side is derived by rate. Edit-date tracking is
     * switched off at the start and switched back on at the end only if it was on before.
     */
    @Override
    protected void recalculatePriceAndDiscount(boolean recalculate) throws Exception
    {
        if (this._baseNetPrice == null || recalculate)
        {
            this._baseNetPrice = BigDecimal.ZERO;
            this._baseGrossPrice = BigDecimal.ZERO;
        }

        boolean wasModifiedEditDateDisableBefore = !this._modifyEditDate;
        this._modifyEditDate = false;

        if (recalculate)
        {
            Price price = this.findPrice(this._documentDefinitionId, this._productCatalogEntryId, true);

            if (price != null)
            {
                this.setIsNetto(price.isNetto());

                if (price.isNetto())
                {
                    if (this._salesPromotionGiftBenefitDefinition != null
                            && this._salesPromotionGiftBenefitDefinition.getNetPrice() != null)
                    {
                        this._baseNetPrice = this._salesPromotionGiftBenefitDefinition.getNetPrice();
                    }
                    else
                    {
                        this._baseNetPrice = price.getAmount();
                    }

                    this._baseGrossPrice = DocumentMath.calculateGross(this._baseNetPrice, this.getTaxationRate());
                }
                else
                {
                    if (this._salesPromotionGiftBenefitDefinition != null
                            && this._salesPromotionGiftBenefitDefinition.getGrossPrice() != null)
                    {
                        this._baseGrossPrice = this._salesPromotionGiftBenefitDefinition.getGrossPrice();
                    }
                    else
                    {
                        this._baseGrossPrice = price.getAmount();
                    }

                    this._baseNetPrice = DocumentMath.calculateNetto(this._baseGrossPrice, this.getTaxationRate());
                }

                // With a gift price the line is not tied to a price element: the id becomes 0 and
                // the default discount is left as it was. Otherwise both come from the price.
                if (this._salesPromotionGiftBenefitDefinition != null
                        && (this._salesPromotionGiftBenefitDefinition.getGrossPrice() != null
                        || this._salesPromotionGiftBenefitDefinition.getNetPrice() != null))
                {
                    this._priceElementId = 0;
                }
                else
                {
                    this._priceElementId = price.getPriceElementId();
                    this._defaultDiscountPercent = price.getDiscount();
                }
            }
            else if (this._document != null)
            {
                DocumentDefinition documentDefinition = this._document.getDocumentDefinition();

                if (documentDefinition != null)
                {
                    this.setIsNetto(documentDefinition.isNetPrice());
                }
            }

            // Promotion lines get no limit. Otherwise the limit is the scope maximum, raised to
            // the default discount when that is higher, so the default discount passes
            // isDiscountPercentValid. Example: scope maximum 10 with default 15 gives 15, with
            // default 5 it stays 10, and with no scope maximum it is null.
            BigDecimal maxDiscount = this._isInPromotion == 1 ? null : this.determineMaxDiscount();

            this._maxDiscountPercent = maxDiscount != null && this._defaultDiscountPercent != null
                    && this._defaultDiscountPercent.compareTo(maxDiscount) > 0
                    ? this._defaultDiscountPercent : maxDiscount;
        }

        this._discountPercent = this._defaultDiscountPercent != null ? this._defaultDiscountPercent : BigDecimal.ZERO;
        this._netDiscountValue = BigDecimal.ZERO;
        this._grossDiscountValue = BigDecimal.ZERO;
        this._baseNetPriceFromPromotion = null;
        this._baseGrossPriceFromPromotion = null;

        // Price-and-quantity documents keep their current net and gross prices and skip the unit
        // recalculation below. Other documents take the base prices and recompute them for the
        // unit and discount.
        if (!this.isPriceAndQuantityMeasure())
        {
            this._netPrice = this._baseNetPrice;
            this._grossPrice = this._baseGrossPrice;
        }

        // System prices are seeded only while they are null, so a later refresh leaves them to
        // calculatePrice.
        if (this._systemNetPrice == null)
        {
            this._systemNetPrice = this._baseNetPrice;
        }

        if (this._systemGrossPrice == null)
        {
            this._systemGrossPrice = this._baseGrossPrice;
        }

        this._netPriceBeforePromotion = this._netPrice;
        this._grossPriceBeforePromotion = this._grossPrice;
        this._netPriceAfterDiscount = this._netPrice;
        this._grossPriceAfterDiscount = this._grossPrice;

        boolean isPriceAndQuantityMeasure = this.isPriceAndQuantityMeasure();

        if (!isPriceAndQuantityMeasure)
        {
            this.calculatePrice();
            this.calculatePriceAfterDiscount();
        }

        if (!wasModifiedEditDateDisableBefore)
        {
            this._modifyEditDate = true;
        }
    }

    /**
     * Units are reloaded before tax and product data, and the entry id must be non-null because it
     * is unboxed.
     */
    @Override
    protected void reloadProductCatalogEntryData() throws Exception
    {
        this.reloadUnits(this._productCatalogEntryId.intValue());
        this.reloadTax(this._productCatalogEntryId);
        this.reloadProductData(this._productCatalogEntryId);
    }

    /**
     * Copies everything, attributes included.
     */
    protected void rewriteValues(BasicDocumentLine basicDocumentLine, boolean copyCache)
            throws Exception
    {
        this.rewriteValues(basicDocumentLine, copyCache, true);
    }

    /**
     * Copies the state of another line into this one inside copy mode, so the setters do not bump
     * the edit date and the Ex recalculations are skipped, though notifications still fire. Base
     * prices come first, then prices, values and discounts as stored. With copyCache the unit set,
     * tax and product info are copied too, and the available, base and default units are rebuilt.
     */
    protected void rewriteValues(BasicDocumentLine basicDocumentLine, boolean copyCache,
            boolean copyAttributes)
            throws Exception
    {
        this.setCopyMode(true);
        this._didLoadInventoryAttributes = basicDocumentLine._didLoadInventoryAttributes;
        this._baseGrossPrice = basicDocumentLine.getBaseGrossPrice();
        this._baseNetPrice = basicDocumentLine.getBaseNetPrice();
        this.setBaseGrossPriceFromPromotion(basicDocumentLine.getBaseGrossPriceFromPromotion());
        this.setBaseNetPriceFromPromotion(basicDocumentLine.getBaseNetPriceFromPromotion());
        this.setBasicDocumentLineId(basicDocumentLine.getBasicDocumentLineId());
        this.setComment(basicDocumentLine.getComment());
        this.setSupplierPartyRoleId(basicDocumentLine.getSupplierPartyRoleId());
        this.setDefaultDiscountPercent(basicDocumentLine.getDefaultDiscountPercent());
        this.setDiscountPercent(basicDocumentLine.getDiscountPercent());
        this.setMaxDiscountPercent(basicDocumentLine.getMaxDiscountPercent());
        this.setDiscountType(basicDocumentLine.getDiscountType());
        this.setDocumentId(basicDocumentLine.getDocumentId());
        this.setGrossDiscountValue(basicDocumentLine.getGrossDiscountValue());
        this.setGrossPrice(basicDocumentLine.getGrossPrice());
        this.setGrossPriceAfterDiscount(basicDocumentLine.getGrossPriceAfterDiscount());
        this.setGrossPriceBeforePromotion(basicDocumentLine.getGrossPriceBeforePromotion());
        this.setGrossValue(basicDocumentLine.getGrossValue());
        this.setGrossValueAfterDiscount(basicDocumentLine.getGrossValueAfterDiscount());
        this.setGrossValueBeforePromotion(basicDocumentLine.getGrossValueBeforePromotion());
        this.setIsNetto(basicDocumentLine.isNetto());
        this.setNetDiscountValue(basicDocumentLine.getNetDiscountValue());
        this.setNetPrice(basicDocumentLine.getNetPrice());
        this.setNetPriceAfterDiscount(basicDocumentLine.getNetPriceAfterDiscount());
        this.setNetPriceBeforePromotion(basicDocumentLine.getNetPriceBeforePromotion());
        this.setNetValue(basicDocumentLine.getNetValue());
        this.setNetValueAfterDiscount(basicDocumentLine.getNetValueAfterDiscount());
        this.setNetValueBeforePromotion(basicDocumentLine.getNetValueBeforePromotion());
        this.setUIShowAvailabilityButton(basicDocumentLine.getUIShowAvailabilityButton());
        this.setMasterLine(basicDocumentLine.isMasterLine());
        this.setProductCatalogEntryId(basicDocumentLine.getProductCatalogEntryId());

        // _defaultUnit is cleared first so that setDefaultUnit chooses afresh; its
        // smallest-multiplier fallback only runs while the field is null.
        if (copyCache)
        {
            this._units.clear();
            this._units.putAll(basicDocumentLine._units);

            this._availableUnits.clear();
            this._defaultUnit = null;
            this.setAvailableUnits();
            this.setBaseUnit();
            this.setDefaultUnit();
            this.setSalesTaxPolicyId(basicDocumentLine._salesTaxPolicyId);
            this.setTaxationRate(basicDocumentLine._taxationRate);
            this._productInfo = basicDocumentLine._productInfo;
            this.setProductId(this._productInfo.getProductId());
        }

        BigDecimal quantity;

        // A master line does not take the source quantity. It gets 1 when the definition narrows
        // to state with adding at serial-number level, and null otherwise.
        if(this.isMasterLine())
        {
            DocumentDefinition documentDefinition = this.getBasicDocument()
                    .getDocumentDefinition();
            InventoryNarrowingMode inventoryNarrowingMode =
                    documentDefinition.getInventoryNarrowingMode();

            quantity = inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding
                    && documentDefinition.getDocumentDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
                    ? BigDecimal.ONE : null;
        }
        else
        {
            quantity = basicDocumentLine.getQuantity();
        }

        // When this line's document measures value but the source's does not, the source's net or
        // gross value, chosen by the price type, becomes this line's quantity, so the copied
        // amount is kept.
        if (this.isValueMeasure() && !basicDocumentLine.isValueMeasure())
        {
            PriceListRepository priceListRepository = this._document.getPriceListRepository();
            boolean isNetPrice =
                    priceListRepository.getPriceType(
                            _document.getDocumentDefinition().getPriceTypeId());

            if (isNetPrice)
            {
                this.setQuantity(basicDocumentLine.getNetValue());
            }
            else
            {
                this.setQuantity(basicDocumentLine.getGrossValue());
            }
        }
        else
        {
            this.setQuantity(quantity);
        }


        this.setQuantityInInventory(basicDocumentLine.getQuantityInInventory());
        this.setInventoryPseudoQuantity(basicDocumentLine.getInventoryPseudoQuantity());
        this.setConfirmedQuantity(basicDocumentLine.getConfirmedQuantity());
        this.setSalesTaxPolicyId(basicDocumentLine.getSalesTaxPolicyId());
        this.setTax(basicDocumentLine.getTax());
        this.setTaxationRate(basicDocumentLine.getTaxationRate());
        // The unit is set after the quantity so the pseudo quantity is recomputed for the copied
        // unit. The price element goes through setPriceElementId, so it becomes a promotion
        // override when it differs from this line's own element.
        this.setUnitId(basicDocumentLine.getUnitId());
        this.setPriceElementId(basicDocumentLine.getPriceElementId());
        this.setIsInPromotion(basicDocumentLine.getIsInPromotion());
        this.setIsQuantityEditable(basicDocumentLine.getIsQuantityEditable());
        this.setIsEditFromRestriction(basicDocumentLine.getIsEditFromRestriction());
        this.setSalesPromotionConditionThresholdDefinitionId(basicDocumentLine.getSalesPromotionConditionThresholdDefinitionId());
        this.setSalesPromotionId(basicDocumentLine.getSalesPromotionId());
        this.setSalesPromotionPriceBenefit(basicDocumentLine.getSalesPromotionPriceBenefit());
        this.setSalesPromotionGiftBenefit(basicDocumentLine.getSalesPromotionGiftBenefit());
        this.setSalesPromotionPriceBenefitId(basicDocumentLine.getSalesPromotionPriceBenefitId());
        this.setSalesPromotionGiftBenefitId(basicDocumentLine.getSalesPromotionGiftBenefitId());
        this.setHeaderDiscountPercent(basicDocumentLine.getHeaderDiscountPercent());
        this.setBatchId(basicDocumentLine.getBatchId());
        this.setBatchNumber(basicDocumentLine.getBatchNumber());
        this.setBatch(basicDocumentLine.getBatch());
        this.setSerialNumber(basicDocumentLine.getSerialNumber());
        this.setProductInstanceId(basicDocumentLine.getProductInstanceId());
        this.setBasicDocumentLineId(basicDocumentLine.getBasicDocumentLineId());
        this.setUIBatchCondition(basicDocumentLine.getUIBatchCondition());
        this.setInstanceExternalNumber(basicDocumentLine.getInstanceExternalNumber());
        this.setIsDeleted(basicDocumentLine.isDeleted());
        this._documentDefinitionId = basicDocumentLine.getDocumentDefinitionId();

        if(copyAttributes)
        {
            this.copyAttributes(basicDocumentLine);
        }

        this.setAllowMultiplication(basicDocumentLine.getAllowMultiplication());
        this.setQuantityInPackage(basicDocumentLine.getQuantityInPackage());
        // The source state is applied after setQuantity and overrides whatever state setQuantity
        // derived from the quantity.
        this.setState(basicDocumentLine.getState());
        this.setInventoryEntryId(basicDocumentLine.getInventoryEntryId());

        this.setIsOutsideInventory(basicDocumentLine.isOutsideInventory());
        this.setInListing(basicDocumentLine.isInListing());
        this.setSystemNetPrice(basicDocumentLine.getSystemNetPrice());
        this.setSystemGrossPrice(basicDocumentLine.getSystemGrossPrice());
        this.setSuggestedPseudoQuantity(basicDocumentLine._suggestedPseudoQuantity);
        this.setSelectedBudgetUseDefinitionId(basicDocumentLine.getSelectedBudgetUseDefinitionId());
        this.setSelectedBudgetId(basicDocumentLine.getSelectedBudgetId());

        // The source's edit date is restored after all setters have run. The entered price is read
        // through getPrice, which may re-sync it on the source first.
        this.setEditDate(basicDocumentLine.getEditDate());
        this.resetFormulas();
        this.setOwnerEntity(basicDocumentLine.getOwnerEntity());
        this._price = basicDocumentLine.getPrice();
        this._hasEnterdValue = this.hasSaveLine() || this._price != null;

        this.setCopyMode(false);
    }

    /**
     * Net value of the difference between the line quantity and the inventory quantity expressed
     * in the current unit, at the current price and rounded to 2 decimals; zero on value-measure
     * documents. Example with net price 2.00: quantity 5 against an inventory of 3 gives 4.00, and
     * 2 against 3 gives -2.00. On gross lines the gross difference is converted to net by rate.
     */
    BigDecimal calculateDifferenceValue()
    {
        boolean isValueMeasure = this.isValueMeasure();

        BigDecimal differenceValue = BigDecimal.ZERO;

        if (!isValueMeasure)
        {
            BigDecimal netto;
            BigDecimal gross;
            BigDecimal basePrice;
            BigDecimal taxationRate = this.getTaxationRate();

            BigDecimal quantity =
                    this.calculateQuantityFromPsuedo(this._inventoryPseudoQuantity, this._unitId, BigDecimal.ZERO);
            BigDecimal quantityDifference = (this._quantity == null ? BigDecimal.ZERO : this._quantity).subtract(quantity);

            if (this.isNetto())
            {
                basePrice = this.getNetPrice();
                netto = basePrice.multiply(quantityDifference).setScale(2, RoundUtils.Round);
            }
            else
            {
                basePrice = this.getGrossPrice();
                gross = basePrice.multiply(quantityDifference).setScale(2, RoundUtils.Round);
                netto = DocumentMath.calculateNetto(gross, taxationRate);
            }

            differenceValue = netto;
        }

        return differenceValue;
    }

    /**
     * Detaches the line from its promotion: the flag, the promotion id, both benefit objects and
     * the price benefit id. Prices are not recalculated here, and the notifications of
     * setIsInPromotion are not sent.
     */
    void clearPromotion()
    {
        this._isInPromotion = 0;
        this._salesPromotionId = null;
        this._salesPromotionGiftBenefit = null;
        this._salesPromotionPriceBenefit = null;
        this._salesPromotionPriceBenefitId = null;
    }

    /**
     * Derives the line's own discount from a base price and a discounted price, removing the
     * header discount's share according to the document's combine mode. A null price or a zero
     * base price yields zero.
     */
    private BigDecimal calculateLineDiscountPercent(BigDecimal basePrice, BigDecimal priceAfterDiscount)
            throws Exception
    {
        BigDecimal percent;

        boolean isCorrectData =
                basePrice != null && priceAfterDiscount != null && basePrice.signum() != 0;

        if(isCorrectData)
        {
            int discountCombineMode = this._document.getDocumentDiscountCombineModeAppParameterValue();

            switch (discountCombineMode)
            {
                // rabaty nagłówka i pozycji łączone przez mnożenie
                case -3425:

                    // Multiplicative mode: the discounted price is first grossed up by the header
                    // discount, then compared with the base. Taking Hundred as 100, header 10 and
                    // prices 100 and 72: 72 x 100 / 90 = 80, then 80 / 100 x 100 = 80, so the line
                    // discount is 100 - 80 = 20.
                    if(this._headerDiscountPercent != null && this._headerDiscountPercent.signum() > 0)
                    {
                        BigDecimal priceWithoutHeaderDiscount = priceAfterDiscount
                                .multiply(DocumentMath.Hundred, MathContext.DECIMAL128)
                                .divide(DocumentMath.Hundred.subtract(this._headerDiscountPercent,
                                        MathContext.DECIMAL128), MathContext.DECIMAL128);

                        BigDecimal pricePercent = priceWithoutHeaderDiscount.divide(basePrice,
                                MathContext.DECIMAL128).multiply(DocumentMath.Hundred,
                                MathContext.DECIMAL128);

                        percent = DocumentMath.Hundred.subtract(pricePercent, MathContext.DECIMAL128)
                                .setScale(2, RoundUtils.Round);
                    }
                    else
                    {
                        // With no positive header discount this is the plain percentage drop: 100
                        // to 80 gives 20.00.
                        percent = basePrice
                                .subtract(priceAfterDiscount)
                                .multiply(DocumentMath.Hundred, MathContext.DECIMAL128)
                                .divide(basePrice, 2, RoundUtils.Round);
                    }

                    break;

                default:

                    // Additive mode: the total drop minus the header discount. Example: 100 to 75
                    // with header 5 gives 25.00 - 5 = 20.00.
                    percent = basePrice.subtract(priceAfterDiscount)
                            .multiply(DocumentMath.Hundred)
                            .divide(basePrice, 2, RoundUtils.Round);

                    percent = percent.subtract(this._headerDiscountPercent);

                    break;
            }
        }
        else
        {
            percent = BigDecimal.ZERO;
        }

        return percent;
    }

    private BigDecimal calculateTotalDiscountPercent() throws Exception
    {
        BigDecimal discountPercent = this._headerDiscountPercent;

        if (discountPercent == null || discountPercent.signum() == 0)
        {
            discountPercent = this._discountPercent;
        }
        else
        {
            BigDecimal elementDiscountPercent = this._discountPercent;

            if (elementDiscountPercent != null && elementDiscountPercent.signum() != 0)
            {
                int discountCombineMode =
                        this._document.getDocumentDiscountCombineModeAppParameterValue();

                switch (discountCombineMode)
                {
                default:

                    discountPercent = discountPercent.add(elementDiscountPercent,
                            MathContext.DECIMAL128);

                    break;
                // rabaty nagłówka i pozycji łączone przez mnożenie
                case -3425:

                    discountPercent =
                            DocumentMath.Hundred.subtract(discountPercent, MathContext.DECIMAL128)
                                    .multiply(DocumentMath.Hundred.subtract(elementDiscountPercent,
                                            MathContext.DECIMAL128), MathContext.DECIMAL128)
                                    .multiply(DocumentMath.OneHundredth, MathContext.DECIMAL128);

                    discountPercent = DocumentMath.Hundred.subtract(discountPercent,
                            MathContext.DECIMAL128);

                    break;
                }
            }
        }

        return discountPercent;
    }

    /**
     * The pseudo quantity follows the quantity in the chosen unit, and it is cleared when either
     * of them is missing.
     */
    private void calculatePseudoQuantity() throws Exception
    {
        if (this._quantity != null && this._unitId != null)
        {
            this._pseudoQuantity =
                    this.getNormalizedPseudoQuantityFromQuantity(this._quantity, this._unitId, null);
        }
        else
        {
            this._pseudoQuantity = null;
        }
    }

    /**
     * Reads app parameter 67 for the definition once and caches it. When the parameter is absent
     * or empty, discount changes are allowed; when it is set, only the value in
     * appParameterYesValue allows them.
     */
    private boolean canModifiedPositionDiscount() throws Exception
    {
        boolean result = true;

        if(this._canModifiedPositionDiscount == null)
        {
            AppParameterValueManager appParameterValueManager =
                    AppParameterValueManager.getInstance();

            int appParameterId = 67;
            int appParameterYesValue = -2966;

            IAppParameterValue paramValue =
                    appParameterValueManager.getAppParameterValue(appParameterId,
                            this.getDocumentDefinitionId());

            if(paramValue != null && paramValue.hasValue())
            {
                Integer value = paramValue.getValueAsInt();
                result = value == appParameterYesValue;
            }

            this._canModifiedPositionDiscount = result;
        }
        else
        {
            result = this._canModifiedPositionDiscount.booleanValue();
        }

        return result;
    }
    
    /**
     * Finds the largest discount the document's product scopes allow for the product. A scope
     * counts when it applies to the promotion type (or there is none) and its type loads pricing.
     * If its type's prices include suppliers, the document must also define a supplier role. For
     * each scope object of the product that passes the supplier check, the max-discount attribute
     * is parsed and the highest value per pricing priority kept. The value at the smallest
     * priority number is returned, or null when no scope gives one.
     */
    private BigDecimal determineMaxDiscount() throws Exception
    {
        BigDecimal result = null;
        List<ProductScope> productScopes = this._document.getProductScopeList();
        
        if (productScopes != null)
        {
            int maxPriority = 0;
            SparseArray<BigDecimal> discountPerPriority = new SparseArray<>();

            AttributeSupportBaseRepository attributeSupportBaseRepository =
                    this.getAttributeSupportBaseRepository();

            AttributeValueRepository attributeValueRepository =
                    attributeSupportBaseRepository.getAttributeValueRepository();
            
            ProductScopeTypeRepository productScopeTypeRepository = this._document.getProductScopeTypeRepository();
            ProductScopeRepository productScopeRepository = this._document.getProductScopeRepository();
            SalesPromotionDefinition salesPromotionDefinition = this._document.getSalesPromotionDefinition();
            Integer typeId = salesPromotionDefinition != null ? salesPromotionDefinition.getTypeId() : null;
            boolean isDefined = this._document.isDocumentRoleTypeDefined(DocumentRoleType.Supplier);
            // Cache owned by the document: each (scope type, promotion type) answer is stored, so
            // the repository is asked once per pair.
            Map<Pair<Integer,Integer>,Boolean> scopes = this._document.getScopeTypeForPromotionTypeList();
            
            for (ProductScope scope : productScopes)
            {
                ProductScopeType scopeType = scope.getProductScopeType();
                Integer scopeTypeId = scopeType.getProductScopeTypeId();
                boolean forPro = typeId == null;
                
                if (!forPro)
                {
                    Pair<Integer,Integer> key = new Pair<>(scopeTypeId, typeId);
                    
                    if (scopes.containsKey(key))
                    {
                        forPro = scopes.get(key);
                    }
                    else
                    {
                        forPro = productScopeTypeRepository.isScopeForPromotionType(scopeTypeId, typeId);
                        scopes.put(key, forPro);
                    }
                }
                
                boolean isPricing = scopeType.getLoadPricing();
                boolean isPriceValid = true;
                boolean anyPricingSupported = scopeType.isPricesIncludeSuppliers();
                
                if (anyPricingSupported && !isDefined)
                {
                    isPriceValid = false;
                }
                
                if (forPro && isPricing && isPriceValid)
                {
                    int pricingPriority = scopeType.getPricingPriority();
                    Integer attributeId = scopeType.getMaxDiscountAttributeId();
                    Integer scopeId = scope.isProductInScope(this._productId) ? scope.getProductScopeId() : null;                    
        
                    if (scopeId != null)
                    {
                        List<Pair<Integer,Integer>> scopeObjectIds = productScopeRepository.getProductScopeObjectIdsForPricing
                                (this._document, scope, this._productId);
                        
                        for (Pair<Integer,Integer> objectItem : scopeObjectIds)
                        {
                            if (anyPricingSupported)
                            {
                                Integer scopeDefinitionId = objectItem.second;
                                Integer supplierPartyRoleId = this._document.getPartyRoleId(DocumentRoleType.Supplier);
                                boolean isValid = false;
                                
                                if (supplierPartyRoleId == null)
                                {
                                    // Without a supplier on the document, a scope definition
                                    // qualifies only when it names no supplier at all.
                                    isValid = !scope.isAnySupplierDefined(scopeDefinitionId) ? true : false;
                                }
                                else
                                {
                                    isValid = scope.isValidForSupplier(scopeDefinitionId, supplierPartyRoleId);
                                }
                                
                                if (!isValid)
                                {
                                    continue;
                                }
                            }
                            
                            Integer scopeObjectId = objectItem.first;

                            if(attributeId != null)
                            {
                                String attributeValue = (String)attributeValueRepository.findAttributeValue(attributeId,
                                        EntityType.ProductScopeObject.getValue(), scopeObjectId);

                                if (attributeValue != null)
                                {
                                    if (maxPriority < pricingPriority)
                                    {
                                        maxPriority = pricingPriority;
                                    }
                                    
                                    // The attribute text is parsed with new BigDecimal, which
                                    // throws NumberFormatException for text that is not a plain
                                    // decimal.
                                    BigDecimal maxDiscount = new BigDecimal(attributeValue);
                                    BigDecimal priorityDiscount = discountPerPriority.get(pricingPriority);

                                    // Keeps the highest discount per priority: if priority 2 holds
                                    // 10, a value of 15 replaces it and a value of 8 does not.
                                    if(priorityDiscount == null || priorityDiscount.compareTo(maxDiscount) <= 0)
                                    {
                                        discountPerPriority.append(pricingPriority, maxDiscount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            int priority = 0;
            int size = discountPerPriority.size();
 
            // SparseArray keeps its keys in ascending order, so index 0 holds the smallest
            // priority number. Every stored value is non-null, so the loop stops after the first
            // entry. Example: priority 1 with 15 and priority 2 with 30 give 15.
            while((result == null) && (priority < size))
            {
                int index = discountPerPriority.keyAt(priority);
                result = discountPerPriority.get(index);
                priority++;
            }
        }
        
        return result;
    }

    /**
     * Attaches the one shared listener to every attribute the line currently has, creating it on
     * first use.
     */
    private void listenForAttributeValueChanged() throws Exception
    {
        Map<Integer, AttributeValue> attributes = getAllAttributes();

        if (this._onAttributeValueChanged == null)
        {
            this._onAttributeValueChanged = new OnAttributeValueChanged() {
                @Override
                public void valueChanged(AttributeValue attributeValue) throws Exception
                {
                    BasicDocumentLine.this.resetEditDate();
                }
            };
        }

        for (AttributeValue attribute : attributes.values())
        {
            attribute.addOnAttributeValueChanged(_onAttributeValueChanged);
        }
    }

    /**
     * Tax comes from the TaxRepository unless the caller supplied one. A null result clears the
     * policy and, through setTaxationRate, sets the rate to zero. Both setters notify and mark the
     * line modified.
     */
    private void reloadTax(int productCatalogEntryID) throws Exception
    {
        if(this._taxFromDatabase || this._taxInfo == null)
        {
            TaxRepository taxRepository = _document.getTaxRepository();
            this._taxInfo = taxRepository.getTax(productCatalogEntryID);
        }

        Integer salesTaxPolicyId = this._taxInfo == null ? null
                : this._taxInfo.getSalesTaxPolicyId();
        BigDecimal taxationRate = this._taxInfo == null ? null
                : this._taxInfo.getTaxationRate();

        this.setSalesTaxPolicyId(salesTaxPolicyId);
        this.setTaxationRate(taxationRate);
    }

    /**
     * All units are available when the definition has no available-unit marker or the document's
     * promotion is a set promotion. Otherwise only units whose marker list contains the marker id
     * are available, which needs each unit's marker list to be non-null.
     */
    private void setAvailableUnits() throws Exception
    {
        this._availableUnits.clear();
        Integer unitId = this._document.getDocumentDefinition().getAvailableUnitMarkerDefinitionId();

        boolean isSetPromotion = false;
        SalesPromotion promotion = this._document.getSalesPromotion();
        if(promotion != null)
        {
            SalesPromotionContent content = promotion.getContent();
            if(content != null)
            {
                isSetPromotion = content.isSetPromotion();
            }
        }

        if (unitId == null || isSetPromotion)
        {
            this._availableUnits.addAll(this._units.values());
        }
        else
        {
            for (Iterator<ProductUnit> i = this._units.values().iterator(); i.hasNext();)
            {
                ProductUnit productUnit = i.next();
                List<Integer> unitDefinitions = productUnit.getUnitMarkers();

                if (unitDefinitions.contains(unitId))
                {
                    this._availableUnits.add(productUnit);
                }
            }
        }
    }

    /**
     * Takes the first unit flagged as base. Without such a unit it throws LibraryException with a
     * translated data-error message, and the previous base unit stays.
     */
    private void setBaseUnit() throws Exception
    {
        ProductUnit baseUnit = null;

        for (Iterator<ProductUnit> i = this._units.values().iterator(); i.hasNext() && baseUnit == null;)
        {
            ProductUnit unit = i.next();

            if (unit.isBaseUnit())
            {
                baseUnit = unit;
            }
        }

        if (baseUnit == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("c39bfe85-f99f-4166-998c-16238e96d660",
                    "Błąd w danych: brak jednostki podstawowej dla produktu.", ContextType.Error));
        }

        this._baseUnit = baseUnit;
        this.resetEditDate();
    }

    /**
     * After this call copy mode and edit-date tracking are always opposites, so leaving copy mode
     * turns tracking back on even if it was off before.
     */
    private void setCopyMode(boolean value)
    {
        this._copyMode = value;
        this._modifyEditDate = !this._copyMode;
    }

    /**
     * Picks the default unit among the available units. A unit carrying the definition's default
     * marker wins. Otherwise a unit flagged as default is used, namely the last flagged one in
     * iteration order. Failing both, the unit with the smallest multiplier is taken. The chosen
     * unit is applied through setUnitId, which recomputes the pseudo and suggested quantities.
     */
    private void setDefaultUnit() throws Exception
    {
        ProductUnit defaultUnitFromDocument = null;

        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        Integer unitId = documentDefinition.getDefaultUnitMarkerDefinitionId();

        for (Iterator<ProductUnit> i = this._availableUnits.iterator(); i.hasNext() && defaultUnitFromDocument == null;)
        {
            ProductUnit productUnit = i.next();
            List<Integer> unitDefinitions = productUnit.getUnitMarkers();

            if(unitId != null && unitDefinitions.contains(unitId))
            {
                defaultUnitFromDocument = productUnit;
            }

            if (productUnit.isDefaultUnit())
            {
                this._defaultUnit = productUnit;
            }
        }

        if(defaultUnitFromDocument != null)
        {
            this._defaultUnit = defaultUnitFromDocument;
        }

        // This fallback runs only while _defaultUnit is null, so a default chosen by an earlier
        // call is kept when no unit is flagged or marked.
        if (this._defaultUnit == null)
        {
            Iterator<ProductUnit> i = this._availableUnits.iterator();

            if (i.hasNext())
            {
                this._defaultUnit = i.next();
            }

            while (i.hasNext())
            {
                ProductUnit unit = i.next();

                // Only a strictly smaller multiplier replaces the current pick, so the first of
                // equal multipliers is kept. Example: multipliers 12, 1 and 6 pick the unit with
                // 1.
                if(unit.getMultiplier().compareTo(this._defaultUnit.getMultiplier()) == -1)
                {
                    this._defaultUnit = unit;
                }
            }
        }

        if(this._defaultUnit != null)
        {
            int newUnitId = this._defaultUnit.getUnitId();
            this.setUnitId(newUnitId);
        }

        this.resetEditDate();
    }
}
