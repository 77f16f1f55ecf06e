/*
 * Models one line of a price-reduction document for a product. It holds a start price, an end
 * price and the reduction between them, each as net and gross, for the selected unit and for the
 * base unit, plus values for the line's quantity and a reduction percent. The isNetto flag picks
 * the side that is entered; the other side is derived from the taxation rate through DocumentMath,
 * and unit conversions go through UnitCalculator. Editing the end price recomputes end value,
 * reduction value and percent, while editing the percent derives the end price and values, and
 * _isSettingEndPrice keeps these two paths from calling each other without end. Units, tax and the
 * list price come from the document's repositories, after which available, base and default units
 * are chosen and start and end prices are seeded; saving runs through TouchEntityElementAspect
 * before, around and after steps, and EntityOperationManager can take over the save.
 */
package mobile.touch.domain.entity.document.pricereduction;

import android.support.annotation.NonNull;

import zallatia.common.OnErrorDetected;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.Tax;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class PriceReductionDocumentLine
        extends DocumentLine
{
    /**
     * Attribute id read by getMainAttributeDisplayValue and getUIIsMainAttributeAssigned, and
     * returned unchanged by getMainAttributeId.
     */
    private static final int MAIN_ATTRIBUTE_ID = 100044;
    private Integer _priceReductionDocumentLineId;

    /**
     * True only while calculateEndPrice calls setEndPrice. setEndPrice then skips recalculating
     * value, reduction value and percent. Without this, setEndPrice, calculateReductionPercent,
     * setReductionPercent and calculateEndPrice would keep calling one another.
     */
    private boolean _isSettingEndPrice;
    /**
     * Held in percent units: it is compared with DocumentMath.Hundred and scaled by
     * DocumentMath.OneHundredth. setReductionPercent turns null into zero.
     */
    private BigDecimal _reductionPercent = BigDecimal.ZERO; //redukcja %
    private BigDecimal _endNetPrice = BigDecimal.ZERO; //cena docelowa NET
    private BigDecimal _baseEndNetPrice = BigDecimal.ZERO; //cena dodałowa NET z podstawowej jednostki miary
    private BigDecimal _startNetPrice = BigDecimal.ZERO; //cena wyjściowa NET
    private BigDecimal _baseStartNetPrice = BigDecimal.ZERO; //cena wyjściowa NET dla jednostki podstawowej
    private BigDecimal _startGrossPrice = BigDecimal.ZERO; //cena wyjściowa GROSS
    private BigDecimal _endGrossPrice = BigDecimal.ZERO; //cena docelowa GROSS
    private BigDecimal _baseEndGrossPrice = BigDecimal.ZERO; //cena dodałowa GROSS z podstawowej jednostki miary
    private BigDecimal _baseStartGrossPrice = BigDecimal.ZERO; //cena wyjściowa GROSS dla jednostki podstawowej
    private BigDecimal _startNetValue = BigDecimal.ZERO; //wartość wyjściowa NET
    private BigDecimal _endNetValue = BigDecimal.ZERO; //wartość docelowa NET
    private BigDecimal _netValue = BigDecimal.ZERO; //wartość redukcji NET (różnica między wyjściową a docelową)
    private BigDecimal _startGrossValue = BigDecimal.ZERO; //wartość wyjściowa GROSS
    private BigDecimal _endGrossValue = BigDecimal.ZERO; //wartość docelowa GROSS
    private BigDecimal _grossValue = BigDecimal.ZERO; //wartość redukcji GROSS (różnica między wyjściową a docelową)
    /**
     * Stays null until restoreBeginValues fills it with the start price. After that, later price
     * reloads keep this first value; the same applies to the gross field below.
     */
    private BigDecimal _systemNetPrice; //cena sprzedaży po systemowa NET
    private BigDecimal _systemGrossPrice; //cena sprzedaży po systemowa GROSS
    private BigDecimal _taxationRate = BigDecimal.ZERO; //stawka VAT
    /**
     * Int flag, 1 by default. Its setter fires a change event but does not call modified().
     */
    private int _isEditFromRestriction = 1;
    /**
     * When true, net prices and values are the source and gross ones are computed from the
     * taxation rate, and the generic EndPrice, EndValue, StartPrice, StartValue and ReductionValue
     * events follow the net setters. When false, the roles swap.
     */
    private boolean _isNetto = true;
    /**
     * Unit marker id taken from the document definition. setDefaultUnit prefers an available unit
     * that carries it.
     */
    private Integer _defaultUnitMarkerDefinitionId;
    private boolean _allowProductMultiplication;
    private boolean _masterLine;
    private boolean _deleted;

    /**
     * Static description of the persist execution. initJoinPoints builds it once, and persist
     * passes it to every aspect call.
     */
    private static JoinPoint.EnclosingStaticPart persistJoinPoint;

    /**
     * Uses the AspectJ runtime Factory to build the static part for the public, no-argument
     * persist method that declares Exception and returns void.
     */
    private static void initJoinPoints()
    {
        Factory factory = new Factory("PriceReductionDocumentLine.java", PriceReductionDocumentLine.class);

        persistJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist",
                "mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine", "", "", "java.lang.Exception", "void"), 1001);
    }

    /**
     * Looks the line up through EntityElementFinder by its PriceReductionDocumentLineId key and
     * casts the result. A non-null result of another class would fail the cast with
     * ClassCastException.
     */
    public static PriceReductionDocumentLine find(int priceReductionDocumentLineId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("PriceReductionDocumentLineId", priceReductionDocumentLineId);
        PriceReductionDocumentLine result =
                (PriceReductionDocumentLine)EntityElementFinder.find(entityIdentity, EntityType.PriceReductionDocumentLine.getEntity());
        return result;
    }

    /**
     * Runs when the class loads, so persistJoinPoint exists before any call to persist.
     */
    static
    {
        initJoinPoints();
    }

    /**
     * The line uses the document's own price list collection object, so its price lookups go
     * through the same collection as the document.
     */
    public PriceReductionDocumentLine(@NonNull PriceReductionDocument document) throws Exception
    {
        super(EntityType.PriceReductionDocumentLine.getEntity(), document);
        _priceListCollection = document.getPriceListCollection();
    }

    /**
     * Searches the simple attributes first, then one-of-many, then many-of-many. Returns the first
     * hit for the id, or null when none of the three maps holds it.
     */
    @SuppressWarnings("unused")
    public AttributeValue getAttributeValue(int attributeId) throws Exception
    {
        AttributeValue result = getSimpleAttributes().get(attributeId);

        if (result == null)
        {
            result = getOneOfManyAttributes().get(attributeId);

            if (result == null)
            {
                result = getManyOfManyAttributes().get(attributeId);
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public BigDecimal getBaseEndGrossPrice()
    {
        return _baseEndGrossPrice;
    }

    public void setBaseEndGrossPrice(BigDecimal value)
    {
        _baseEndGrossPrice = value;
    }

    @SuppressWarnings("unused")
    public BigDecimal getBaseEndNetPrice()
    {
        return _baseEndNetPrice;
    }

    public void setBaseEndNetPrice(BigDecimal value)
    {
        _baseEndNetPrice = value;
    }

    @SuppressWarnings("unused")
    public BigDecimal getBaseStartGrossPrice()
    {
        return _baseStartGrossPrice;
    }

    public void setBaseStartGrossPrice(BigDecimal value)
    {
        _baseStartGrossPrice = value;
    }

    @SuppressWarnings("unused")
    public BigDecimal getBaseStartNetPrice()
    {
        return _baseStartNetPrice;
    }

    public void setBaseStartNetPrice(BigDecimal value)
    {
        _baseStartNetPrice = value;
    }

    public String getComment()
    {
        return _comment;
    }

    /**
     * Fires a Comment property change with the new text, then marks the entity modified.
     */
    public void setComment(String comment) throws Exception
    {
        _comment = comment;
        onPropertyChange("Comment", _comment);
        modified();
    }

    @SuppressWarnings("unused")
    public ProductUnit getDefaultUnit()
    {
        return _defaultUnit;
    }

    public Integer getDocumentId()
    {
        return _documentId;
    }

    public void setDocumentId(Integer documentId) throws Exception
    {
        _documentId = documentId;
        onPropertyChange("DocumentId", _documentId);
        modified();
    }

    /**
     * For this entity type the line id is kept in its own field, so the base accessor is routed to
     * that field.
     */
    @Override
    public Integer getDocumentLineId()
    {
        return getPriceReductionDocumentLineId();
    }

    public BigDecimal getEndGrossPrice()
    {
        return _endGrossPrice;
    }

    /**
     * EndGrossPrice is raised on every call. The generic EndPrice event is raised only in gross
     * mode, so a view bound to EndPrice refreshes only while the gross side is the active one.
     */
    public void setEndGrossPrice(BigDecimal value) throws Exception
    {
        _endGrossPrice = value;

        onPropertyChange("EndGrossPrice", _endGrossPrice);

        if (!isNetto())
        {
            onPropertyChange("EndPrice", _endGrossPrice);
        }

        modified();
    }

    public BigDecimal getEndGrossValue()
    {
        return _endGrossValue;
    }

    /**
     * EndValue is sent as the currency-formatted string from getEndValue, not as the raw number,
     * and only in gross mode.
     */
    public void setEndGrossValue(BigDecimal endGrossValue) throws Exception
    {
        _endGrossValue = endGrossValue;

        onPropertyChange("EndGrossValue", _endGrossValue);

        if (!isNetto())
        {
            onPropertyChange("EndValue", getEndValue());
        }

        modified();
    }

    public BigDecimal getEndNetPrice()
    {
        return _endNetPrice;
    }

    /**
     * Mirror of setEndGrossPrice: the generic EndPrice event is raised only in net mode.
     */
    public void setEndNetPrice(BigDecimal value) throws Exception
    {
        _endNetPrice = value;

        onPropertyChange("EndNetPrice", _endNetPrice);

        if (isNetto())
        {
            onPropertyChange("EndPrice", _endNetPrice);
        }

        modified();
    }

    public BigDecimal getEndNetValue()
    {
        return _endNetValue;
    }

    public void setEndNetValue(BigDecimal endNetValue) throws Exception
    {
        _endNetValue = endNetValue;

        onPropertyChange("EndNetValue", _endNetValue);

        if (isNetto())
        {
            onPropertyChange("EndValue", getEndValue());
        }

        modified();
    }

    /**
     * End price of the active side chosen by isNetto.
     */
    public BigDecimal getEndPrice()
    {
        return isNetto() ? getEndNetPrice() : getEndGrossPrice();
    }

    /**
     * Takes a price for the line's current unit on the active side. It converts that price to the
     * base unit with UnitCalculator, derives the other tax side of both the base price and the
     * unit price through DocumentMath, and stores all four. Nothing happens in copy mode, or when
     * the current unit id has no entry in _units.
     */
    public void setEndPrice(BigDecimal endPrice) throws Exception
    {
        if (!_copyMode)
        {
            ProductUnit unit = _units.get(getUnitId());

            if (unit != null)
            {
                //przeliczenie ceny w netto lub gross z jednostki domyślnej na podstawową oraz wyliczenie odpowiedniej ceny
                // w temacie GROSS
                if (isNetto())
                {
                    // The entered price refers to the selected unit; the base-unit equivalent is
                    // kept apart in the base end fields.
                    BigDecimal baseEndNetPrice = UnitCalculator.calculatePrice(endPrice, unit, getBaseUnit());
                    setBaseEndNetPrice(baseEndNetPrice);

                    BigDecimal baseEndGrossPrice = DocumentMath.calculateGross(baseEndNetPrice, getTaxationRate());
                    setBaseEndGrossPrice(baseEndGrossPrice);

                    // The gross unit price is computed from the entered price itself, not from the
                    // converted base price.
                    BigDecimal grossPrice = DocumentMath.calculateGross(endPrice, getTaxationRate());

                    setEndNetPrice(endPrice);
                    setEndGrossPrice(grossPrice);
                }
                else
                {
                    BigDecimal baseEndGrossPrice = UnitCalculator.calculatePrice(endPrice, unit, getBaseUnit());
                    setBaseEndGrossPrice(baseEndGrossPrice);

                    // In gross mode the base net price is derived from the converted base gross
                    // price.
                    BigDecimal baseEndNetPrice = DocumentMath.calculateNetto(baseEndGrossPrice, getTaxationRate());
                    setBaseEndNetPrice(baseEndNetPrice);

                    BigDecimal netPrice = DocumentMath.calculateNetto(endPrice, getTaxationRate());

                    setEndNetPrice(netPrice);
                    setEndGrossPrice(endPrice);

                }

                //Wyliczenie wartości oferty oraz rabatu na podstawie wprowadzonych danych
                if (!_isSettingEndPrice)
                {
                    // Skipped while calculateEndPrice drives this call. In that case the percent
                    // is the source, and recomputing it here would call back into
                    // setReductionPercent. calculateReductionValue reads the end values that
                    // calculateEndValue has just written, so this order matters.
                    calculateEndValue();
                    calculateReductionValue();
                    // Ends in setReductionPercent, which derives the end price again from the
                    // rounded percent and repeats the value steps. Taking Hundred and OneHundredth
                    // as 100 and 0.01: start 10.00 with an entered end of 7.77 gives 22.30
                    // percent, and the derived end price is 7.77 again.
                    calculateReductionPercent();
                }
            }
        }
    }

    /**
     * Active side's end value, formatted with the C format of ValueFormatter. The EndValue events
     * carry this string.
     */
    public String getEndValue() throws Exception
    {
        return ValueFormatter.getStringValue(isNetto() ? getEndNetValue() : getEndGrossValue(), "C");
    }

    @Override
    @SuppressWarnings("unused")
    public BigDecimal getGrossValue()
    {
        return _grossValue;
    }

    /**
     * ReductionValue is raised as the formatted string from getReductionValue, and only in gross
     * mode.
     */
    public void setGrossValue(BigDecimal grossValue) throws Exception
    {
        _grossValue = grossValue;

        onPropertyChange("GrossValue", _grossValue);

        if (!isNetto())
        {
            onPropertyChange("ReductionValue", getReductionValue());
        }

        modified();
    }

    public int getIsEditFromRestriction()
    {
        return _isEditFromRestriction;
    }

    public void setIsEditFromRestriction(int isEditFromRestriction) throws Exception
    {
        _isEditFromRestriction = isEditFromRestriction;

        onPropertyChange("IsEditFromRestriction", _isEditFromRestriction);
    }

    /**
     * Null when none of the three attribute maps holds a value for MAIN_ATTRIBUTE_ID.
     */
    @SuppressWarnings("unused")
    public String getMainAttributeDisplayValue() throws Exception
    {
        AttributeValue attributeValue = getAttributeValue(MAIN_ATTRIBUTE_ID);

        return attributeValue == null ? null : attributeValue.getDisplayValue();
    }

    @SuppressWarnings("unused")
    public void setMainAttributeDisplayValue(String displayValue)
    {

    }

    public int getMainAttributeId()
    {
        return MAIN_ATTRIBUTE_ID;
    }

    @Override
    @SuppressWarnings("unused")
    public BigDecimal getNetValue()
    {
        return _netValue;
    }

    public void setNetValue(BigDecimal netValue) throws Exception
    {
        _netValue = netValue;

        onPropertyChange("NetValue", _netValue);

        if (isNetto())
        {
            onPropertyChange("ReductionValue", getReductionValue());
        }

        modified();
    }

    @SuppressWarnings("unused")
    public Integer getPriceReductionDocumentLineId()
    {
        return _priceReductionDocumentLineId;
    }

    public void setPriceReductionDocumentLineId(Integer value)
    {
        _priceReductionDocumentLineId = value;
    }

    /**
     * Inventory actions use the quantity in pseudo units, which calculatePseudoQuantity and
     * setPseudoQuantity keep up to date.
     */
    @Override
    public BigDecimal getPseudoQuantityForInventoryAction()
    {
        return getPseudoQuantity();
    }

    /**
     * Metoda zracająca wartość _quantity przeliczoną na domyślną jednostkę.
     */
    @SuppressWarnings("unused")
    public BigDecimal getQuantityInDefaultUnit()
    {
        // Converts _pseudoQuantity with _defaultUnit. After setUnitId picks another unit, this can
        // differ from the line's own _quantity.
        return UnitCalculator.quanityFromPseudoQuantity(_pseudoQuantity, _defaultUnit);
    }

    /**
     * The constructor takes a PriceReductionDocument, which is the type this cast expects.
     */
    public PriceReductionDocument getReductionDocument()
    {
        return (PriceReductionDocument)_document;
    }

    @Override
    protected Document getDocumentFromLine()
    {
        return _document;
    }

    public BigDecimal getReductionPercent()
    {
        return _reductionPercent;
    }

    /**
     * The percent is the source here. The end price is derived from it, then the end value from
     * the new price and the quantity, then the reduction value from the start and end values. The
     * ReductionPercent event is raised only after the events of those steps.
     */
    public void setReductionPercent(BigDecimal percent) throws Exception
    {
        if (percent != null)
        {
            _reductionPercent = percent;
        }
        else
        {
            _reductionPercent = BigDecimal.ZERO;
        }

        // calculateEndValue reads the end price just set, and calculateReductionValue reads the
        // end values just set, so these calls must stay in this order.
        calculateEndPrice();
        calculateEndValue();
        calculateReductionValue();

        onPropertyChange("ReductionPercent", _reductionPercent);

        modified();
    }

    public String getReductionValue() throws Exception
    {
        return ValueFormatter.getStringValue(isNetto() ? getNetValue() : getGrossValue(), "C");
    }

    public BigDecimal getStartGrossPrice()
    {
        return _startGrossPrice;
    }

    public void setStartGrossPrice(BigDecimal value) throws Exception
    {
        _startGrossPrice = value;

        onPropertyChange("StartGrossPrice", _startGrossPrice);

        if (!isNetto())
        {
            onPropertyChange("StartPrice", _startGrossPrice);
        }

        modified();
    }

    @SuppressWarnings("unused")
    public BigDecimal getStartGrossValue()
    {
        return _startGrossValue;
    }

    public void setStartGrossValue(BigDecimal startGrossValue) throws Exception
    {
        _startGrossValue = startGrossValue;

        onPropertyChange("StartGrossValue", _startGrossValue);

        if (!isNetto())
        {
            onPropertyChange("StartValue", getStartValue());
        }

        modified();
    }

    public BigDecimal getStartNetPrice()
    {
        return _startNetPrice;
    }

    public void setStartNetPrice(BigDecimal value) throws Exception
    {
        _startNetPrice = value;

        onPropertyChange("StartNetPrice", _startNetPrice);

        if (isNetto())
        {
            onPropertyChange("StartPrice", _startNetPrice);
        }

        modified();
    }

    @SuppressWarnings("unused")
    public BigDecimal getStartNetValue()
    {
        return _startNetValue;
    }

    public void setStartNetValue(BigDecimal startNetValue) throws Exception
    {
        _startNetValue = startNetValue;

        onPropertyChange("StartNetValue", _startNetValue);

        if (isNetto())
        {
            onPropertyChange("StartValue", getStartValue());
        }

        modified();
    }

    @SuppressWarnings("unused")
    public BigDecimal getStartPrice()
    {
        return isNetto() ? getStartNetPrice() : getStartGrossPrice();
    }

    public String getStartValue() throws Exception
    {
        return ValueFormatter.getStringValue(isNetto() ? getStartNetValue() : getStartGrossValue(), "C");
    }

    @SuppressWarnings("unused")
    public BigDecimal getSystemGrossPrice()
    {
        return _systemGrossPrice;
    }

    public void setSystemGrossPrice(BigDecimal systemGrossPrice) throws Exception
    {
        _systemGrossPrice = systemGrossPrice;

        onPropertyChange("SystemGrossPrice", _systemGrossPrice);

        modified();
    }

    @SuppressWarnings("unused")
    public BigDecimal getSystemNetPrice()
    {
        return _systemNetPrice;
    }

    public void setSystemNetPrice(BigDecimal systemNetPrice) throws Exception
    {
        _systemNetPrice = systemNetPrice;

        onPropertyChange("SystemNetPrice", _systemNetPrice);

        modified();
    }

    public BigDecimal getTaxationRate()
    {
        return _taxationRate;
    }

    public void setTaxationRate(BigDecimal value)
    {
        _taxationRate = value;
    }

    /**
     * 1 when any attribute map holds MAIN_ATTRIBUTE_ID, 0 otherwise.
     */
    @SuppressWarnings("unused")
    public int getUIIsMainAttributeAssigned() throws Exception
    {
        AttributeValue attributeValue = getAttributeValue(MAIN_ATTRIBUTE_ID);

        return attributeValue == null ? 0 : 1;
    }

    /**
     * Divides the percent by DocumentMath.Hundred at scale 4 before applying the P format. With
     * Hundred as 100, 22.30 becomes 0.2230.
     */
    @SuppressWarnings("unused")
    public String getUIReductionPercent() throws Exception
    {
        return ValueFormatter.getStringValue(_reductionPercent.divide(DocumentMath.Hundred, 4, RoundUtils.Round), "P");
    }

    /**
     * Returns 0 only when the definition allows product multiplication (value 1) and its detail
     * level is ProductAndSerialNumber. Every other combination gives 1.
     */
    public int getUIShowConvertersSection()
    {
        boolean withMultiplication = _document.getDocumentDefinition().getAllowProductMultiplication() == 1;
        DocumentDetailLevel documentDetailLevel = _document.getDocumentDefinition().getDocumentDetailLevel();

        //noinspection SimplifiableIfStatement
        if (withMultiplication && documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
        {
            return 0;
        }

        return 1;
    }

    @Override
    public Integer getUnitId()
    {
        return _unitId;
    }

    /**
     * Changing the unit keeps _quantity and recomputes _pseudoQuantity for the new unit, so the
     * same quantity is expressed again in pseudo units.
     */
    @Override
    public void setUnitId(Integer value) throws Exception
    {
        _unitId = value;
        calculatePseudoQuantity();
        onPropertyChange("UnitId", _unitId);
        modified();
    }

    /**
     * Null when no unit is selected or when the id is not a key of _units.
     */
    public String getUnitName()
    {
        String result = null;

        ProductUnit unit = _units.get(_unitId);

        if (unit != null)
        {
            result = unit.getName();
        }

        return result;
    }

    /**
     * Looks up the repository by this entity type's value and casts it to
     * AttributeSupportBaseRepository.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return (AttributeSupportBaseRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.PriceReductionDocumentLine
                .getValue());
    }

    protected BigDecimal getBaseGrossPrice()
    {
        return _baseGrossPrice;
    }

    protected BigDecimal getBaseNetPrice()
    {
        return _baseNetPrice;
    }

    /**
     * Metoda służąca inicjalizacji linii dokumentu wskazanym produktem.
     */
    public void initialize(Integer productCatalogEntryId, boolean isNetPrice, String productScopeIds) throws Exception
    {
        // setDefaultUnit reads the marker id whenever units are reloaded, so it is stored before
        // product data is loaded. recalculatePriceAndDiscount then needs the definition id and
        // product id set here, and restoreBeginValues needs the base and default units chosen
        // during the load.
        _documentDefinitionId = _document.getDocumentDefinitionId();
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        _defaultUnitMarkerDefinitionId = documentDefinition.getDefaultUnitMarkerDefinitionId();
        _documentId = _document.getDocumentId();
        setProductScopeIds(productScopeIds);
        setProductCatalogEntryId(productCatalogEntryId);
        loadProductCatalogEntryData();
        setIsNetto(isNetPrice);
        recalculatePriceAndDiscount(true);
        initializeBudgets(_document);
    }

    public boolean isAllowProductMultiplication()
    {
        return _allowProductMultiplication;
    }

    public void setAllowProductMultiplication(boolean value)
    {
        _allowProductMultiplication = value;
    }

    @Override
    public boolean isDeleted()
    {
        return _deleted;
    }

    public void setDeleted(boolean value)
    {
        _deleted = value;
    }

    public boolean isInListing()
    {
        return _inListing;
    }

    public void setInListing(boolean value)
    {
        _inListing = value;
    }

    /**
     * A line counts only when it is not the master line, is not flagged deleted, has a pseudo
     * quantity above zero and is not in Deleted state. The == 1 test works because
     * BigDecimal.compareTo returns exactly -1, 0 or 1.
     */
    public boolean isLineUndeleted()
    {
        //ilość po przeliczeniu na wyminowe sztuki
        boolean isPseudoQuantitySet = _pseudoQuantity.compareTo(BigDecimal.ZERO) == 1;

        return !isMasterLine() && !isDeleted() && isPseudoQuantitySet && getState() != EntityState.Deleted;
    }

    /**
     * Stwierdza, czy linia dokumentu jest prawidłowa, czyli czy wszystkie dane wymagane do derywacji są rzeczywiście podane.
     */
    @Override
    public boolean isLineValid(
            Integer documentDerivationValueTypeId,
            Integer documentDerivationContentTypeId,
            Integer derivedDocumentDefinitionId)
    {
        // The value type id must not be null, because the switch unboxes it. Type 1 also needs a
        // positive quantity, and type 5 a positive net or gross reduction value. Any other type
        // accepts every undeleted line, and the other two ids are not read.
        boolean result = isLineUndeleted();

        if (result)
        {
            switch (documentDerivationValueTypeId)
            {
                case 1:
                    result = _quantity != null && _quantity.compareTo(BigDecimal.ZERO) > 0;
                    break;
                case 5:
                    result =
                            (_netValue != null && _netValue.compareTo(BigDecimal.ZERO) > 0) || (_grossValue != null && _grossValue.compareTo(BigDecimal.ZERO) > 0);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean isMasterLine()
    {
        return _masterLine;
    }

    /**
     * Ustawia wartość pola IsMasterLine (Linia matka)
     */
    @Override
    public void setMasterLine(boolean value)
    {
        // Affects isLineUndeleted, which never counts a master line, and rewriteValues, which
        // gives a master line a null quantity.
        _masterLine = value;
    }

    public boolean isNetto()
    {
        return _isNetto;
    }

    @Override
    public boolean isProductLineUndeleted(@SuppressWarnings("unused") Integer productEntityElementId)
    {
        // The product id plays no part; the answer is that of isLineUndeleted.
        return isLineUndeleted();
    }

    /**
     * A null quantity counts as not set, and so does zero or any negative value.
     */
    public boolean isQuantitySet()
    {
        boolean result = false;

        if (_quantity != null)
        {
            result = _quantity.compareTo(BigDecimal.ZERO) > 0;
        }

        return result;
    }

    // Zapis otoczony aspektem TouchEntityElementAspect (before, around, after)
    @Override
    public void persist() throws Exception
    {
        // Runs the aspect's before step, then the around step, and runs the after step in a
        // finally block. The after step therefore runs even when saving throws.
        JoinPoint point = Factory.makeJP(persistJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, persistJoinPoint);
            // The around step receives null as its closure. The save itself is done by persistBody
            // unless EntityOperationManager handles it.
            persistAroundAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, persistJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, persistJoinPoint);
        }
    }

    /**
     * Metoda służąca do ponownego załadowania jednostek
     */
    public void reloadUnits(int productCatalogEntryId) throws Exception
    {
        // Replaces the unit map from the product unit repository for this product and the line's
        // scope ids. It then works out available, base and default units in that order, because
        // setDefaultUnit picks from the available list. setDefaultUnit ends with setUnitId, which
        // also derives the pseudo quantity again.
        _units.clear();

        ProductUnitRepository productUnitRepository = _document.getProductUnitRepository();
        Map<Integer, ProductUnit> collection = productUnitRepository.getProductUnitCollection(productCatalogEntryId, _productScopeIds);

        _units.putAll(collection);

        setAvailableUnits();
        setBaseUnit();
        setDefaultUnit();
    }

    @Override
    public void reloadUnits(Map<Integer, ProductUnit> units) throws Exception
    {
        // The base class reloads the given map first; the same three derivations follow.
        super.reloadUnits(units);

        setAvailableUnits();
        setBaseUnit();
        setDefaultUnit();
    }

    public void setDefaultUnitMarkerDefinitionId(Integer defaultUnitMarkerDefinitionId)
    {
        _defaultUnitMarkerDefinitionId = defaultUnitMarkerDefinitionId;
    }

    public void setIsNetto(Boolean value) throws Exception
    {
        // Null is treated as net mode.
        _isNetto = value == null ? true : value;

        onPropertyChange("IsNetto", _isNetto);

        modified();
    }

    /**
     * Ustawia ilość w pseudosztukach, automatycznie wyliczając ną jej podstawie ilość normalną.
     */
    public void setPseudoQuantity(BigDecimal pseudoQuantity) throws Exception
    {
        // A unit must be selected first; otherwise a translated LibraryException is thrown. The
        // quantity is derived from the pseudo quantity with the current unit, both fields are
        // stored, and only a Quantity event is raised.
        if (_unitId == null)
        {
            String message =
                    Dictionary.getInstance()
                            .translate("8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c", "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
                                    ContextType.Error);

            throw new LibraryException(message);
        }

        ProductUnit productUnit = _units.get(_unitId);
        BigDecimal newQuantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);

        _pseudoQuantity = pseudoQuantity;
        _quantity = newQuantity;

        onPropertyChange("Quantity", _quantity);

        modified();
    }

    /**
     * Ustawia ilość, ustawiając jednocześnie ilość w pseudosztukach.
     */
    public void setQuantity(BigDecimal value) throws Exception
    {
        // The pseudo quantity is recomputed from the new quantity before the event fires. Null or
        // zero marks a stored line Deleted, while a New line stays New. A non-zero value moves a
        // Deleted line back to Changed, and otherwise marks the line modified.
        _quantity = value;
        calculatePseudoQuantity();
        onPropertyChange("Quantity", _quantity);

        if (_quantity == null || _quantity.compareTo(BigDecimal.ZERO) == 0)
        {
            if (!getState().equals(EntityState.New))
            {
                setState(EntityState.Deleted);
            }
        }
        else
        {
            if (getState().equals(EntityState.Deleted))
            {
                setState(EntityState.Changed);
            }
            else
            {
                modified();
            }
        }
    }

    @Override
    public boolean userMustSelectBudget() throws Exception
    {
        boolean result = false;

        // Reads application parameter 158 for this line's document definition. Only a stored value
        // equal to -3305 makes budget selection required; a missing or empty parameter gives
        // false.
        IAppParameterValue parameterValue =
                AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(158), _documentDefinitionId, this);

        if (parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if (value.intValue() == -3305)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Multiplies the active side's end price by the quantity and derives the other side through
     * DocumentMath; a null quantity gives zero on both sides. Example in net mode: an end net
     * price of 7.50 and a quantity of 4 give 30.00 net, and gross comes from 30.00 and the
     * taxation rate. Gross is stored before net.
     */
    protected void calculateEndValue() throws Exception
    {
        BigDecimal quantity = getQuantity();
        BigDecimal taxationRate = getTaxationRate();
        BigDecimal netto;
        BigDecimal brutto;

        if (quantity != null)
        {
            if (isNetto())
            {
                BigDecimal netPrice = getEndNetPrice();
                netto = netPrice.multiply(quantity);
                brutto = DocumentMath.calculateGross(netto, taxationRate);
            }
            else
            {
                BigDecimal grossPrice = getEndGrossPrice();
                brutto = grossPrice.multiply(quantity);
                netto = DocumentMath.calculateNetto(brutto, taxationRate);
            }
        }
        else
        {
            brutto = BigDecimal.ZERO;
            netto = BigDecimal.ZERO;
        }

        setEndGrossValue(brutto);
        setEndNetValue(netto);
    }

    /**
     * Derives the percent on the active side as (start − end) × Hundred ÷ start, rounded to scale
     * 2 with RoundUtils.Round. A zero start price gives 0 instead of dividing by zero. With
     * Hundred as 100, start 12.50 and end 10.00 give 20.00; an end above start gives a negative
     * percent.
     */
    protected void calculateReductionPercent() throws Exception
    {
        BigDecimal reductionPercent;

        if (isNetto())
        {
            BigDecimal startNetPrice = getStartNetPrice();
            BigDecimal endNetPrice = getEndNetPrice();

            if (startNetPrice.compareTo(BigDecimal.ZERO) != 0)
            {
                reductionPercent =
                        startNetPrice.subtract(endNetPrice).multiply(DocumentMath.Hundred).divide(startNetPrice, 2, RoundUtils.Round);
            }
            else
            {
                reductionPercent = BigDecimal.ZERO;
            }
        }
        else
        {
            BigDecimal startGrossPrice = getStartGrossPrice();
            BigDecimal endGrossPrice = getEndGrossPrice();

            if (startGrossPrice.compareTo(BigDecimal.ZERO) != 0)
            {
                reductionPercent =
                        startGrossPrice.subtract(endGrossPrice).multiply(DocumentMath.Hundred).divide(startGrossPrice, 2, RoundUtils.Round);
            }
            else
            {
                reductionPercent = BigDecimal.ZERO;
            }
        }

        // Storing through setReductionPercent derives the end price, end value and reduction value
        // again from the rounded percent.
        setReductionPercent(reductionPercent);
    }

    /**
     * The reduction value is start value minus end value on the active side, and the other side is
     * derived from the taxation rate. For example, a start net value of 50.00 and an end net value
     * of 40.00 give 10.00 net. Gross is set before net, as in calculateEndValue.
     */
    protected void calculateReductionValue() throws Exception
    {
        BigDecimal netto;
        BigDecimal brutto;

        if (isNetto())
        {
            BigDecimal startNetValue = getStartNetValue();
            BigDecimal endNetValue = getEndNetValue();
            netto = startNetValue.subtract(endNetValue);
            brutto = DocumentMath.calculateGross(netto, getTaxationRate());
        }
        else
        {
            BigDecimal startGrossValue = getStartGrossValue();
            BigDecimal endGrossValue = getEndGrossValue();
            brutto = startGrossValue.subtract(endGrossValue);
            netto = DocumentMath.calculateNetto(brutto, getTaxationRate());
        }

        setGrossValue(brutto);
        setNetValue(netto);
    }

    @Override
    protected void recalculatePriceAndDiscount(boolean recalculate) throws Exception
    {
        // Base prices are zeroed first. A product without a price then starts from zero instead of
        // keeping earlier prices.
        _baseNetPrice = BigDecimal.ZERO;
        _baseGrossPrice = BigDecimal.ZERO;

        // The price record says whether its amount is net or gross. The other side is derived with
        // the line's taxation rate, so the rate must be loaded before this runs.
        Price price = findPrice(_documentDefinitionId, _productCatalogEntryId, false);

        if (price != null)
        {
            if (price.isNetto())
            {
                _baseNetPrice = price.getAmount();
                _baseGrossPrice = DocumentMath.calculateGross(_baseNetPrice, getTaxationRate());
            }
            else
            {
                _baseGrossPrice = price.getAmount();
                _baseNetPrice = DocumentMath.calculateNetto(_baseGrossPrice, getTaxationRate());
            }
        }

        // Passes true, so only prices are reset; quantity, values, percent and comment keep their
        // current state.
        restoreBeginValues(true);
    }

    @Override
    protected void reloadProductCatalogEntryData() throws Exception
    {
        // Reloads units (with base and default unit), then the taxation rate, then product data,
        // all for the same product id.
        reloadUnits(_productCatalogEntryId);
        reloadTax(_productCatalogEntryId);
        reloadProductData(_productCatalogEntryId);
    }

    /**
     * Copies another line's state into this one under copy mode, in which setEndPrice does
     * nothing. With copyCache, the unit map and product info are taken over and available, base
     * and default units are worked out again; otherwise this line keeps its own units.
     */
    protected void rewriteValues(PriceReductionDocumentLine documentLine, boolean copyCache) throws Exception
    {
        setCopyMode(true);
        setPriceReductionDocumentLineId(documentLine.getPriceReductionDocumentLineId());
        setComment(documentLine.getComment());
        setDocumentId(documentLine.getDocumentId());
        setProductCatalogEntryId(documentLine.getProductCatalogEntryId());
        _baseNetPrice = documentLine._baseNetPrice;
        _baseGrossPrice = documentLine._baseGrossPrice;

        if (copyCache)
        {
            _units.clear();
            _units.putAll(documentLine._units);

            _availableUnits.clear();
            _defaultUnit = null;

            setAvailableUnits();
            setBaseUnit();
            setDefaultUnit();

            // The same product info object is referenced, not a copy, and its product id is
            // applied to this line.
            _productInfo = documentLine._productInfo;
            setProductId(_productInfo.getProductId());
        }

        setMasterLine(documentLine.isMasterLine());

        // Master lines carry no quantity. setQuantity(null) may mark the line Deleted, but
        // setState at the end brings back the source line's state.
        BigDecimal quantity = isMasterLine() ? null : documentLine.getQuantity();

        setIsNetto(documentLine.isNetto());
        setTaxationRate(documentLine.getTaxationRate());
        setBaseEndNetPrice(documentLine.getBaseEndNetPrice());
        setBaseEndGrossPrice(documentLine.getBaseEndGrossPrice());
        setBaseStartNetPrice(documentLine.getBaseStartNetPrice());
        setBaseStartGrossPrice(documentLine.getBaseStartGrossPrice());

        // The quantity is set before the unit, so that setUnitId, run next, recomputes the pseudo
        // quantity from the copied quantity and the copied unit.
        setQuantity(quantity);

        setUnitId(documentLine.getUnitId());
        setStartGrossPrice(documentLine.getStartGrossPrice());
        setEndGrossPrice(documentLine.getEndGrossPrice());
        setStartGrossValue(documentLine.getStartGrossValue());
        setEndGrossValue(documentLine.getEndGrossValue());
        setGrossValue(documentLine.getGrossValue());
        setStartNetPrice(documentLine.getStartNetPrice());
        setEndNetPrice(documentLine.getEndNetPrice());
        setStartNetValue(documentLine.getStartNetValue());
        setEndNetValue(documentLine.getEndNetValue());
        setNetValue(documentLine.getNetValue());
        setSystemNetPrice(documentLine.getSystemNetPrice());
        setSystemGrossPrice(documentLine.getSystemGrossPrice());
        // setReductionPercent still runs calculateEndValue and calculateReductionValue. The end
        // and reduction values finally held are therefore recomputed from the quantity, the copied
        // end price and the copied start values; copy mode only silences the end price step.
        setReductionPercent(documentLine.getReductionPercent());
        setDeleted(documentLine.isDeleted());
        setIsEditFromRestriction(documentLine.getIsEditFromRestriction());
        setSelectedBudgetUseDefinitionId(documentLine.getSelectedBudgetUseDefinitionId());
        setSelectedBudgetId(documentLine.getSelectedBudgetId());
        setInListing(documentLine.isInListing());
        copyAttributes(documentLine);
        // State is applied after every setter above, so it overrides any state change they made,
        // such as setQuantity marking the line Deleted.
        setState(documentLine.getState());

        setCopyMode(false);
    }

    private void calculateEndPrice() throws Exception
    {
        BigDecimal reductionPercent = getReductionPercent();

        // A percent above Hundred is capped so the discount factor never drops below zero. There
        // is no lower cap, so a negative percent raises the price.
        if (reductionPercent.compareTo(DocumentMath.Hundred) > 0)
        {
            reductionPercent = DocumentMath.Hundred;
        }

        // Taking OneHundredth as 0.01: 20 percent gives a discount of 0.20 and a factor of 0.80. A
        // start price of 12.50 then gives 10.000, scaled to 10.00.
        BigDecimal discount = reductionPercent.multiply(DocumentMath.OneHundredth);
        BigDecimal one = new BigDecimal(1);
        BigDecimal discountValue = one.subtract(discount);
        BigDecimal endPrice;

        if (isNetto())
        {
            BigDecimal netPrice = getStartNetPrice();
            endPrice = netPrice.multiply(discountValue).setScale(2, RoundUtils.Round);
        }
        else
        {
            BigDecimal grossPrice = getStartGrossPrice();
            endPrice = grossPrice.multiply(discountValue).setScale(2, RoundUtils.Round);
        }

        // The flag tells setEndPrice not to derive the percent from the price it is given, since
        // that would call back into setReductionPercent.
        _isSettingEndPrice = true;
        setEndPrice(endPrice);
        _isSettingEndPrice = false;
    }

    /**
     * Wylicza wartość _pseudoQuantity na podstawie (_unitId, _quantity)
     */
    private void calculatePseudoQuantity()
    {
        // With no unit the result is zero, and a null quantity is treated as zero.
        BigDecimal result = BigDecimal.ZERO;

        if (_unitId != null)
        {
            ProductUnit unit = _units.get(_unitId);
            result = UnitCalculator.pseudoQuantityFromQuantity(_quantity == null ? BigDecimal.ZERO : _quantity, unit);
        }

        _pseudoQuantity = result;
    }

    private void reloadTax(int productCatalogEntryId) throws Exception
    {
        // The taxation rate comes from the tax repository for the product and feeds every
        // net/gross conversion on this line.
        TaxRepository taxRepository = _document.getTaxRepository();

        Tax taxInfo = taxRepository.getTax(productCatalogEntryId);

        _taxationRate = taxInfo.getTaxationRate();
    }

    /**
     * @param setPricesOnly : jeśli true: zmienia tylko ceny
     */
    private void restoreBeginValues(boolean setPricesOnly) throws Exception
    {
        // With setPricesOnly false, it first picks the default unit, zeroes the percent, all
        // values and the pseudo quantity, and clears the comment. It then seeds base start prices
        // from the base prices, discounts the base end prices by any positive percent, and sets
        // start and end unit prices, converted to the default unit, equal to each other without
        // the discount.
        if (!setPricesOnly)
        {
            setDefaultUnit();
            _reductionPercent = BigDecimal.ZERO;
            _startNetValue = BigDecimal.ZERO;
            _startGrossValue = BigDecimal.ZERO;
            _endNetValue = BigDecimal.ZERO;
            _endGrossValue = BigDecimal.ZERO;
            _netValue = BigDecimal.ZERO;
            _grossValue = BigDecimal.ZERO;
            _comment = null;
            // setPseudoQuantity needs a unit, which setDefaultUnit has just set.
            setPseudoQuantity(BigDecimal.ZERO);
        }

        BigDecimal netto = _baseNetPrice;
        BigDecimal gross = _baseGrossPrice;

        _baseStartNetPrice = netto;
        _baseStartGrossPrice = gross;

        // Both units are needed for the base end prices and for the conversion. Without them,
        // start and end prices stay in base-unit terms and the base end prices keep their earlier
        // values.
        if (_defaultUnit != null && _baseUnit != null)
        {
            int defaultUnitId = _defaultUnit.getUnitId();
            int baseUnitId = _baseUnit.getUnitId();

            if (_reductionPercent != null && _reductionPercent.compareTo(BigDecimal.ZERO) > 0)
            {
                BigDecimal discount = _reductionPercent.multiply(DocumentMath.OneHundredth);
                BigDecimal discountValue = BigDecimal.ONE.subtract(discount);

                // Taking OneHundredth as 0.01: a base net price of 20.00 with a 15 percent
                // reduction gives 20.00 × 0.85 = 17.00.
                _baseEndNetPrice = netto.multiply(discountValue).setScale(2, RoundUtils.Round);
                _baseEndGrossPrice = gross.multiply(discountValue).setScale(2, RoundUtils.Round);
            }
            else
            {
                _baseEndNetPrice = netto;
                _baseEndGrossPrice = gross;
            }

            // Converts only when the default unit differs from the base unit. The base start and
            // base end prices set above stay in base-unit terms.
            if (defaultUnitId != baseUnitId)
            {
                // Przeliczenie ceny ze względu na jednostkę miary
                netto = UnitCalculator.calculatePrice(netto, _baseUnit, _defaultUnit);
                gross = UnitCalculator.calculatePrice(gross, _baseUnit, _defaultUnit);
            }
        }

        // System prices are filled only while null, so they keep the first price they receive.
        if (_systemNetPrice == null)
        {
            _systemNetPrice = netto;
        }

        if (_systemGrossPrice == null)
        {
            _systemGrossPrice = gross;
        }

        _startNetPrice = netto;
        _startGrossPrice = gross;
        _endNetPrice = netto;
        _endGrossPrice = gross;
    }

    /**
     * With no available-unit marker on the document definition, every unit is available; otherwise
     * only units whose marker list contains that id. Either way the list is rebuilt from scratch
     * in the iteration order of _units.
     */
    private void setAvailableUnits()
    {
        Iterator<ProductUnit> iterator = _units.values().iterator();
        Integer availableUnitMarkerDefinitionId = _document.getDocumentDefinition().getAvailableUnitMarkerDefinitionId();

        if (availableUnitMarkerDefinitionId == null)
        {
            _availableUnits.clear();
            _availableUnits.addAll(_units.values());
        }
        else
        {
            _availableUnits.clear();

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
    }

    /**
     * Takes the first unit flagged as base, in the iteration order of _units. If none exists, a
     * translated error goes to the document's error handler when it has one, leaving _baseUnit
     * null; otherwise it is thrown as LibraryException.
     */
    private void setBaseUnit() throws Exception
    {
        _baseUnit = null;

        Iterator<ProductUnit> iterator = _units.values().iterator();

        while (iterator.hasNext() && _baseUnit == null)
        {
            ProductUnit item = iterator.next();

            if (item.isBaseUnit())
            {
                _baseUnit = item;
            }
        }

        if (_baseUnit == null)
        {
            String translate =
                    Dictionary.getInstance()
                            .translate("c39bfe85-f99f-4166-998c-16238e96d660", "Błąd w danych: brak jednostki podstawowej dla produktu.",
                                    ContextType.Error);

            OnErrorDetected errorDetected = _document.getErrorDetected();

            if (errorDetected == null)
            {
                throw new LibraryException(translate);
            }
            else
            {
                errorDetected.error(translate);
            }
        }
    }

    private void setCopyMode(boolean value)
    {
        _copyMode = value;
    }

    /**
     * Order of preference: a unit carrying the document definition's default marker, then a unit
     * flagged as default in the product configuration, then the available unit with the smallest
     * multiplier. The scan stops at the first marker match. A found unit becomes the line's unit
     * through setUnitId, and with no available units the error handling matches setBaseUnit.
     */
    private void setDefaultUnit() throws Exception
    {
        _defaultUnit = null;

        ProductUnit defaultUnitFromDocument = null;
        Iterator<ProductUnit> iterator = _availableUnits.iterator();

        while (iterator.hasNext() && defaultUnitFromDocument == null)
        {
            ProductUnit item = iterator.next();
            List<Integer> unitMarkerDefinitions = item.getUnitMarkers();

            //Domyślnie jako unit bierzemy wartość pobraną z parametru dokumentu
            if (_defaultUnitMarkerDefinitionId != null && unitMarkerDefinitions.contains(_defaultUnitMarkerDefinitionId))
            {
                defaultUnitFromDocument = item;
            }

            //Jednocześnie pobieramy jednostkę domyślną z konfiguracji produktu jako back up.
            if (item.isDefaultUnit())
            {
                _defaultUnit = item;
            }
        }

        // Jeżeli pobrano jednostkę domyślną z dokumentu to ustawiamy jej wartość jako default unit
        if (defaultUnitFromDocument != null)
        {
            _defaultUnit = defaultUnitFromDocument;
        }

        // W przypadku, jeżeli nie znaleziono żadnej jednostki domyślnej ani w parametrze dokumentu ani w konfiguracji produktów
        // wyszukujemy jednostkę z najmniejszym multiplierem i ustawiamy ją jako default unit
        if (_defaultUnit == null)
        {
            Iterator<ProductUnit> iteratorMinMulti = _availableUnits.iterator();

            if (iteratorMinMulti.hasNext())
            {
                _defaultUnit = iteratorMinMulti.next();
            }

            while (iteratorMinMulti.hasNext())
            {
                ProductUnit unit = iteratorMinMulti.next();

                // Only a strictly smaller multiplier replaces the current pick, so among equal
                // multipliers the earlier unit wins.
                if (unit.getMultiplier().compareTo(_defaultUnit.getMultiplier()) == -1)
                {
                    _defaultUnit = unit;
                }
            }

            //Jeżeli jednostka domyślna wciąż nie ma ustawionej wartości to prezentujemy błąd
            if (_defaultUnit == null)
            {
                String translate =
                        Dictionary.getInstance()
                                .translate("d171328a-a330-43f8-bb30-99cbdf5441aa", "Błąd w danych: brak jednostki domyślnej dla produktu.",
                                        ContextType.Error);

                OnErrorDetected errorDetected = _document.getErrorDetected();

                if (errorDetected == null)
                {
                    throw new LibraryException(translate);
                }
                else
                {
                    errorDetected.error(translate);
                }
            }
        }

        // If the error handler took the error and no unit was found, the line's unit id stays as
        // it was.
        if (_defaultUnit != null)
        {
            int unitId = _defaultUnit.getUnitId();
            setUnitId(unitId);
        }
    }

    private void callSuperPersist() throws Exception
    {
        // Gives the static persistBody a way to reach the base persist.
        super.persist();
    }

    private static final void persistBody(PriceReductionDocumentLine line, JoinPoint point)
    {
        // Any throwable from the base persist, checked exceptions included, is passed on through
        // rethrow, so this method needs no throws clause.
        try
        {
            line.callSuperPersist();
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    private static final void persistAroundAdvice(PriceReductionDocumentLine line, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            // Sets the current application on EntityOperationManager, then asks it to handle
            // persist for this entity. It passes the method name from the static part and the
            // simple name of the declaring type. The base persist runs only when around returns
            // false, and any throwable is passed on unchanged by rethrow.
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();

            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                persistBody(line, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    // Przekazuje dalej wyjątek bez opakowywania, również sprawdzany
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable leaves as it is,
        // whether checked or not. The RuntimeException return type only lets callers write throw
        // rethrow(...); the method itself never returns.
        throw (T)thrown;
    }
}
