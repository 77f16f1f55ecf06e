/*
 * Models one sales promotion applied to a sales document. It loads the promotion's content and
 * condition definitions, measures how far the document's lines reach each condition, and keeps the
 * reached thresholds in a map keyed by threshold definition id. calculateBenefits drives a
 * recalculation: it clears the per-run caches, checks every condition's thresholds, caps gift
 * benefits by restriction rules, prices gifts for settlement, and then applies the lowest line
 * price or the largest header discount to the document. Most methods read _document, so it must be
 * set first, either by the document constructor or by setDocument. Separate entry points validate
 * mandatory and prompting thresholds, build user messages and detect looping compound conditions.
 */
package mobile.touch.domain.entity.salespromotion;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.salespromotion.SalesPromotionConditionThresholdRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;
import mobile.touch.repository.salespromotion.SalesPromotionGiftBenefitRepository;
import mobile.touch.repository.salespromotion.SalesPromotionPriceBenefitRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.rules.RuleSet;
import neon.core.rules.RulesChecker;
import neon.core.rules.RulesManager;

/**
 * A persisted entity element whose identity is _salesPromotionId. That id is also what
 * getEntityElementId and both refresh elements report. Through IActivityExecution it exposes the
 * communication task it belongs to.
 */
public class SalesPromotion extends TouchPersistanceEntityElement implements IActivityExecution
{
    /**
     * Key in _prodcutsPriceBenefits under which header discount definitions are collected, kept
     * apart from real product ids. calculatePriceAndDiscounts reads this key first and skips it in
     * the per-line loop.
     */
    private static final int HEADER_DISCOUNT_FAKE_ID = -3;
    /**
     * Extra key under which all-products benefit definitions are also stored.
     * calculatePriceAndDiscountsForSelectedProduct falls back to it when the selected line's
     * product has no own entry from the last calculation.
     */
    private static final int SPECIAL_ONE_PRODUCT_ID = -1;

//region IActivityExecution Members

    private Integer _communicationTaskId;

    /**
     * Id zadania komunikacji
     */
    @Override
    public Integer getCommunicationTaskId()
    {
        return _communicationTaskId;
    }

    /**
     * Id zadania komunikacji
     */
    public void setCommunicationTaskId(Integer communicationTaskId)
    {
        // Unlike the value setters, this only stores the id and does not call modified().
        _communicationTaskId = communicationTaskId;
    }

//endregion IActivityExecution Members

//region Teksty komunikatów oraz elementów listy

    private static final String ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_INFORMATION_MESSAGE = Dictionary.getInstance()
            .translate("f6aa15d5-75dc-4241-b2d1-d3ab0a5f0834",
            "Wycofanie się z edycji promocji spowoduje usunięcie benefitów promocji, przeniesienie do edycji dokumentu standardowego i ponowne przeliczenie warunków cenowych.",
                    ContextType.UserMessage);
    /**
     * Heading of the text built by getAllMandatoryThresholdsReachedInfo. A newline and one bullet
     * line per unmet threshold, added by appendMessage, follow it.
     */
    private static final String ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_MESSAGE = Dictionary.getInstance()
            .translate("4c4650ce-7439-40ad-9c70-1025bdd1fdf9",
            "Aby zrealizować promocję należy spełnić następujące warunki:",
                    ContextType.UserMessage);
    /**
     * Closing question, appended in bold at the end of the unmet-conditions text. It is followed
     * by a blank line and the information text above, which is set in italics.
     */
    private static final String ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_QUESTION_MESSAGE = Dictionary.getInstance()
            .translate("b5a5d794-e21d-4226-b6a6-704e3f00926b",
            "Czy chcesz kontynuować edycję dokumentu w celu spełnienia warunków promocji?",
                    ContextType.UserMessage);

    /**
     * Condition type labels that appendMessage puts in parentheses after a condition name, chosen
     * by a switch on the condition type.
     */
    private static final String QUANTITATIVE_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("911a6d49-65f5-4b33-b572-c11a9eae9703",
            "min. ilość produktów",
                    ContextType.UserMessage);
    private static final String VALUE_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("5edbf8df-1a5d-4b61-8b90-e8974528a3ac",
            "min. wartość",
                    ContextType.UserMessage);
    private static final String NUMBER_OF_PRODUCT_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("04dd00bd-b6e3-446b-bb23-344def37457f",
            "min. ilość różnych produktów",
                    ContextType.UserMessage);
    private static final String PRODUCT_SET_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("57a86a19-7045-4416-9442-b43bb920866f",
            "min. liczba zestawów",
                    ContextType.UserMessage);
    private static final String ALWAYS_TRUE_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("968c6b91-159f-48ac-ad2b-6daf292f96d0",
            "zawsze spełniony",
                    ContextType.UserMessage);
    private static final String ALL_THRESHOLDS_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("7a306614-5793-4233-a786-0af39d31caae",
            "wszystkie warunki zależne",
                    ContextType.UserMessage);
    private static final String AT_LEAST_ONE_THRESHOLD_CONDITION_TYPE_NAME = Dictionary.getInstance()
            .translate("7004fa41-1ba3-484f-a08f-084777d71c69",
            "co najmniej jeden warunek zależny",
                    ContextType.UserMessage);


    /**
     * Gap between the bullet and the text of each message line, passed to BulletSpan and scaled
     * through DisplayMeasure.scalePixelLength.
     */
    private static final int BULLET_GAP_WIDTH = DisplayMeasure.getInstance().scalePixelLength(6);

//endregion Teksty komunikatów

//region Id i krotka

    public static SalesPromotion find(int id) throws Exception
    {
        // Looks the promotion up through EntityElementFinder by its SalesPromotionId key. The cast
        // expects the finder to return a SalesPromotion for this entity, and the finder's result
        // is returned as it comes.
        SalesPromotion result;
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionId", id);
        result = (SalesPromotion)EntityElementFinder.find(entityIdentity, ENTITY);
        return result;
    }

    /**
     * Entity descriptor shared by every instance. The constructors pass it to the base class and
     * getEntityId returns its id. It is only read at call time, so declaring it after find does
     * not matter.
     */
    private static final Entity ENTITY = EntityType.SalesPromotion.getEntity();

//endregion Id i krotka

//region Pola i właściwości

    /***
     * Zestawy warunków do promocji
     */
    private final Map<Integer, SalesPromotionConditionThreshold> _conditionTresholdCollection = new HashMap<Integer, SalesPromotionConditionThreshold>();

    /***
     * Produkty z benefitami cenowymi
     */
    private final Map<Integer, List<SalesPromotionPriceBenefitDefinition>> _prodcutsPriceBenefits = new HashMap<Integer, List<SalesPromotionPriceBenefitDefinition>>();

    /***
     * Zawartość promocji
     */
    private SalesPromotionContent _content;

    /***
     * Informacja czy zawartość załadowała warunki
     */
    private boolean _conditionLoaded;

    /***
     * Czy aktywny tryb dokumentu promowanego
     */
    private boolean _isPromotedDocumentMode;

    /***
     * Lista obliczonych wartości dla definicji warunków zależnych
     */
    private Map<Integer, BigDecimal> _determinedValueForCondition = new HashMap<Integer, BigDecimal>();

    /***
     * Id promocji
     */
    private int _salesPromotionId;

    /***
     * Id definicji promocji
     */
    private int _salesPromotionDefinitionId;

    /***
     * Id dokumentu
     */
    private int _documentId;

    /***
     * Liczba opakowań
     */
    private Integer _numberOfPackages;

    /***
     * Wartość netto
     */
    private BigDecimal _netValue;

    /***
     * Wartość brutto
     */
    private BigDecimal _grossValue;

    /***
     * Wartość rabatu netto
     */
    private BigDecimal _netDiscountValue;

    /***
     * Wartość rabatu brutto
     */
    private BigDecimal _grossDiscountValue;

    /***
     * Wartość rozliczeniowa netto benefitów handlowych
     */
    private BigDecimal _tradeBenefitSettlementNetValue;

    /***
     * Wartość rozliczeniowa brutto benefitów handlowych
     */
    private BigDecimal _tradeBenefitSettlementGrossValue;

    /***
     * Wartość rozliczeniowa netto benefitów niehandlowych
     */
    private BigDecimal _nonTradeBenefitSettlementNetValue;

    /***
     * Wartość rozliczeniowa brutto benefitów niehandlowych
     */
    private BigDecimal _nonTradeBenefitSettlementGrossValue;

    /***
     * Czy zostały policzone benefity
     */
    private int _isCalculated;

    /***
     * Zestawy warunków do promocji
     */
    public Map<Integer, SalesPromotionConditionThreshold> getConditionTresholdCollection()
    {
        // Returns the field itself, so callers that add or remove entries change this promotion's
        // thresholds directly.
        return _conditionTresholdCollection;
    }

    /***
     * Zawartość promocji
     */
    public SalesPromotionContent getContent() throws Exception
    {
        // The first access loads the content for _salesPromotionDefinitionId and then its
        // conditions, which are evaluated against _document. _document should therefore be set
        // before this runs.
        if (_content==null)  
        {
            _content = SalesPromotionContent.find(_salesPromotionDefinitionId);
            loadConditions();
            _conditionLoaded = true;
        }

        // Content fetched by getContentWithoutConditions has no conditions yet; they are loaded
        // here before it is returned.
        if (!_conditionLoaded)
        {
            loadConditions();
        }

        return _content;
    }

    /***
     * Zawartość promocji
     */
    public SalesPromotionContent getContentWithoutConditions() throws Exception
    {
        // Loads only the content and records that its conditions are still missing, so a later
        // getContent call loads them. Content that is already present is returned unchanged,
        // whatever its condition state.
        if (_content == null)
        {
            _content = SalesPromotionContent.find(_salesPromotionDefinitionId);
            _conditionLoaded = false;
        }

        return _content;
    }

    /***
     * Dokument promocji
     */
    private BasicDocument _document;
    public BasicDocument getDocument()
    {
        return _document;
    }

    /***
     * Dokument promocji
     */
    public void setDocument(BasicDocument document) throws Exception
    {
        // Only the first document binds. Once _document is set, later calls are ignored, and this
        // includes promotions built by the document constructor.
        if (_document == null)
        {
            _document = document;

            // Only a stored promotion (non-zero id) reloads its thresholds and benefits.
            // Thresholds must be loaded first, because the gift and price loaders attach their
            // lists to thresholds looked up in _conditionTresholdCollection.
            if (_salesPromotionId != 0)
            {
                loadThresholds();
                loadGiftBenefits();
                loadPriceBenefits();
            }
        }
    }

    /**
     * One repository serves all price lookups in this class: the document's price type, per-list
     * price collections and the rule-set based prices in findPrice.
     */
    private final PriceListRepository _priceListRepository = new PriceListRepository();

    /***
     * Id dokumentu
     */
    public int getDocumentId()
    {
        return _documentId;
    }

    public void setDocumentId(int value)
    {
        _documentId = value;
    }

    /***
     * Id encji
     */
    @Override
    public int getEntityElementId()
    {
        // The promotion id doubles as the entity element id. It stays 0 for promotions built by
        // the document or Entity constructors until setSalesPromotionId assigns one.
        return getSalesPromotionId();
    }

    /***
     * Id definicji encji
     */
    @Override
    public int getEntityId()
    {
        return ENTITY.getId();
    }

    /***
     * Wartość rabatu brutto
     */
    public BigDecimal getGrossDiscountValue()
    {
        return _grossDiscountValue;
    }

    public void setGrossDiscountValue(BigDecimal value) throws Exception
    {
        // The net, gross, discount, package count and calculated-flag setters call modified(); the
        // four settlement value setters below do not.
        _grossDiscountValue = value;
        modified();
    }

    /***
     * Wartość brutto
     */
    public BigDecimal getGrossValue()
    {
        return _grossValue;
    }

    public void setGrossValue(BigDecimal value) throws Exception
    {
        _grossValue = value;
        modified();
    }

    /***
     * Rabat nagłówka
     */
    public SalesPromotionPriceBenefit getMaxHeaderDiscount()
    {
        // Returns the first header-discount price benefit found among non-deleted thresholds, in
        // HashMap iteration order, without comparing discounts. Benefits without a definition are
        // skipped, and the result is null when no threshold holds a header discount.
        for (Map.Entry<Integer, SalesPromotionConditionThreshold> item : _conditionTresholdCollection.entrySet())
        {
            SalesPromotionConditionThreshold threshold = item.getValue();

            if (threshold.getState().equals(EntityState.Deleted))
            {
                continue;
            }

            List<SalesPromotionPriceBenefit> salesPromotionPriceBenefits = threshold.getPriceBenefitList();

            for (SalesPromotionPriceBenefit salesPromotionPriceBenefit : salesPromotionPriceBenefits)
            {
                SalesPromotionPriceBenefitDefinition salesPromotionPriceBenefitDefinition = salesPromotionPriceBenefit.getSalesPromotionPriceBenefitDefinition();

                if (salesPromotionPriceBenefitDefinition == null)
                {
                    continue;
                }

                if (salesPromotionPriceBenefitDefinition.isHeaderDiscount())
                {
                    return salesPromotionPriceBenefit;
                }
            }
        }

        return null;
    }

    /***
     * Wartość rabatu netto
     */
    public BigDecimal getNetDiscountValue()
    {
        return _netDiscountValue;
    }

    public void setNetDiscountValue(BigDecimal value) throws Exception
    {
        _netDiscountValue = value;
        modified();
    }

    /***
     * Wartość netto
     */
    public BigDecimal getNetValue()
    {
        return _netValue;
    }

    public void setNetValue(BigDecimal value) throws Exception
    {
        _netValue = value;
        modified();
    }

    /**
     * Cached price type of the document definition, looked up by getProductPriceFromPriceList on
     * the first price list it loads and reused for every later list.
     */
    private Boolean _isNetPrice;

    /***
     * Wartość rozliczeniowa brutto benefitów niehandlowych
     */
    public BigDecimal getNonTradeBenefitSettlementGrossValue()
    {
        return _nonTradeBenefitSettlementGrossValue;
    }

    public void setNonTradeBenefitSettlementGrossValue(BigDecimal value)
    {
        _nonTradeBenefitSettlementGrossValue = value;
    }

    /***
     * Wartość rozliczeniowa netto benefitów niehandlowych
     */
    public BigDecimal getNonTradeBenefitSettlementNetValue()
    {
        return _nonTradeBenefitSettlementNetValue;
    }

    public void setNonTradeBenefitSettlementNetValue(BigDecimal value)
    {
        _nonTradeBenefitSettlementNetValue = value;
    }

    /***
     * Liczba opakowań
     */
    public Integer getNumberOfPackages()
    {
        return _numberOfPackages;
    }

    /**
     * Fires a NumberOfPackages property change before marking the entity modified. ProductSet
     * conditions read this stored value as their achieved value.
     */
    public void setNumberOfPackages(Integer value) throws Exception
    {
        _numberOfPackages = value;
        onPropertyChange("NumberOfPackages", _numberOfPackages);
        modified();
    }

    /***
     * Definicja promocji
     */
    private SalesPromotionDefinition _salesPromotionDefinition;

    /***
     * Definicja promocji
     */
    public SalesPromotionDefinition getSalesPromotionDefinition() throws Exception
    {
        // The definition is loaded by id on first use and cached. If the repository returns null,
        // the field stays null and the next call queries again.
        if (_salesPromotionDefinition == null)
        {
            SalesPromotionDefinitionRepository salesPromotionDefinitionRepository = 
                    new SalesPromotionDefinitionRepository(null);
            EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionDefinitionId", _salesPromotionDefinitionId);
            _salesPromotionDefinition = (SalesPromotionDefinition)salesPromotionDefinitionRepository.find(entityIdentity);
        }

        return _salesPromotionDefinition;
    }

    /***
     * Id definicji promocji
     */
    public int getSalesPromotionDefinitionId()
    {
        return _salesPromotionDefinitionId;
    }

    /***
     * Id promocji
     */
    public int getSalesPromotionId()
    {
        return _salesPromotionId;
    }

    public void setSalesPromotionId(int value)
    {
        _salesPromotionId = value;
    }

    /***
     * Wartość rozliczeniowa brutto benefitów handlowych
     */
    public BigDecimal getTradeBenefitSettlementGrossValue()
    {
        return _tradeBenefitSettlementGrossValue;
    }

    public void setTradeBenefitSettlementGrossValue(BigDecimal value)
    {
        _tradeBenefitSettlementGrossValue = value;
    }

    /***
     * Wartość rozliczeniowa netto benefitów handlowych
     */
    public BigDecimal getTradeBenefitSettlementNetValue()
    {
        return _tradeBenefitSettlementNetValue;
    }

    public void setTradeBenefitSettlementNetValue(BigDecimal value)
    {
        _tradeBenefitSettlementNetValue = value;
    }

    /***
     * Czy definicja zawiera benefit
     */
    public boolean hasAnyPriceBenefitDefined() throws Exception
    {
        // Goes through getContent, so calling it may load the content and its conditions. The
        // result is false when no content is found.
        boolean result = false;
        SalesPromotionContent content = this.getContent();

        if (content != null)
        {
            result = content.hasAnyPriceBenefitDefined();
        }

        return result;
    }
    //endregion Pola i właściwości

//region Repository

    /***
     * Zapewnia tworzenie obiektów
     */
    public SalesPromotion(int salesPromotionId, int salesPromotionDefinitionId, int documentId, 
            Integer numberOfPackages, BigDecimal netValue, BigDecimal grossValue, BigDecimal netDiscountValue, 
            BigDecimal grossDiscountValue, BigDecimal tradeBenefitSettlementNetValue, 
            BigDecimal tradeBenefitSettlementGrossValue, BigDecimal nonTradeBenefitSettlementNetValue, 
            BigDecimal nonTradeBenefitSettlementGrossValue, int isCalculated)
        throws Exception
    {
        // Restores a stored promotion from repository values. The document is not set here, so
        // setDocument must follow; that call also loads the thresholds and benefits for the
        // non-zero id.
        super(ENTITY, null);
        _salesPromotionId = salesPromotionId;
        _salesPromotionDefinitionId = salesPromotionDefinitionId;
        _documentId = documentId;
        _numberOfPackages = numberOfPackages;
        _netValue = netValue;
        _grossValue = grossValue;
        _netDiscountValue = netDiscountValue;
        _grossDiscountValue = grossDiscountValue;
        _tradeBenefitSettlementNetValue = tradeBenefitSettlementNetValue;
        _tradeBenefitSettlementGrossValue = tradeBenefitSettlementGrossValue;
        _nonTradeBenefitSettlementNetValue = nonTradeBenefitSettlementNetValue;
        _nonTradeBenefitSettlementGrossValue = nonTradeBenefitSettlementGrossValue;
        _isCalculated = isCalculated;
    }

    /***
     * Zapewnia tworzenie nowych obiektów dla dokumentu.
     */
    public SalesPromotion(int salesPromotionDefinitionId, BasicDocument document)
            throws Exception
    {
        // Creates a new promotion for a document whose id stays 0. The document must not be null,
        // because its id is read here, and since _document is already set a later setDocument does
        // nothing.
        super(ENTITY, null);
        _salesPromotionDefinitionId = salesPromotionDefinitionId;
        _document = document;
        _documentId = document.getDocumentId();
    }

    /***
     * Tworzy obiekt dla podanej encji.
     */
    public SalesPromotion(Entity entity)
            throws Exception
    {
        // Leaves every id at 0 and every value field null; callers fill the values through the
        // setters.
        super(entity, null);
    }

//endregion Repository

//region Metody publiczne

    /***
     * Wyszukaj i przypisz benefity
     * @param gratisProductCatalogId Id katalogu produktowego gratisów.
     * @param onlyForOrderedProducts Czy benefity cenowe mają być nakładane na pozycje z zamówioną ilością.
     */
    public List<SalesPromotionGiftBenefit> calculateBenefits(Integer gratisProductCatalogId, boolean onlyForOrderedProducts)
            throws Exception
    {
        // Full recalculation. It clears the candidate price benefits and achieved values, checks
        // every condition's thresholds for the current lines, applies benefit restrictions, prices
        // gifts for settlement and finally applies price benefits. The returned gift benefits are
        // those of all non-deleted thresholds.
        SalesPromotionContent salesPromotionContent = getContent();
        // Candidate price benefit definitions are rebuilt on every run; calculateDuePriceBenefits
        // refills the map while the thresholds are being checked.
        _prodcutsPriceBenefits.clear();
        // Achieved values cached by an earlier run would otherwise still reflect the lines as they
        // were then.
        clearCache();

        for (SalesPromotionConditionDefinition condition : salesPromotionContent.getConditionDefinitionList())
        {
            checkConditionThresholds(condition, onlyForOrderedProducts);
        }

        // sprawdzenie ograniczeń ilościowych dotyczących benefitów
        checkBenefitRestrictions();
        // Collected after the restrictions, so the quantities and maximum quantities they set are
        // already on the returned benefits.
        List<SalesPromotionGiftBenefit> result = getCalculatedGiftBenefitCollection();

        SalesPromotionDefinition salesPromotionDefinition =
                this.getSalesPromotionDefinition();

        // Settlement pricing runs when at least one complete pair of price list and price type
        // exists. Freebies use the trade pair and other gift types use the non-trade pair.
        Integer tradeBenefitSettlementPriceListId = salesPromotionDefinition.getTradeBenefitSettlementPriceListId();
        Integer tradeBenefitSettlementPriceTypeId = salesPromotionDefinition.getTradeBenefitSettlementPriceTypeId();

        Integer nonTradeBenefitSettlementPriceListId = salesPromotionDefinition.getNonTradeBenefitSettlementPriceListId();
        Integer nonTradeBenefitSettlementPriceTypeId = salesPromotionDefinition.getNonTradeBenefitSettlementPriceTypeId();

        if ((tradeBenefitSettlementPriceListId != null && tradeBenefitSettlementPriceTypeId != null)
                || (nonTradeBenefitSettlementPriceListId != null && nonTradeBenefitSettlementPriceTypeId != null))
        {
                
            Pair<BigDecimal, BigDecimal> netAndGrossPrice;

            for (SalesPromotionGiftBenefit salesPromotionGiftBenefit: result)
            {
                SalesPromotionGiftBenefitDefinition salesPromotionGiftBenefitDefinition = salesPromotionGiftBenefit.getDefinition();
                Integer productId = salesPromotionGiftBenefitDefinition.getBenefitId();

                // Settlement prices are cached per product in two maps chosen by gift type. A
                // product priced once is not looked up again in later runs, and a cached pair of
                // nulls counts as already priced.
                if (salesPromotionGiftBenefit.getSalesPromotionGiftType() == SalesPromotionGiftType.Freebie)
                {
                    netAndGrossPrice = _freebiePriceMap.get(productId);
                }
                else
                {
                    netAndGrossPrice = _freeGiftPriceMap.get(productId);
                }
                if (netAndGrossPrice == null)
                {
                    Price price = null;
                    
                    if (salesPromotionGiftBenefit.getSalesPromotionGiftType() == SalesPromotionGiftType.Freebie)
                    {
                        if (tradeBenefitSettlementPriceListId != null)
                        {
                        
                            // Freebies are priced from the trade list within the gratis product
                            // catalog, while other gifts below are priced from the non-trade list
                            // with no catalog id.
                            price = findPrice(productId, gratisProductCatalogId, 
                                tradeBenefitSettlementPriceListId, tradeBenefitSettlementPriceTypeId);
                        }
                    }
                    else
                    {
                        if (nonTradeBenefitSettlementPriceListId != null)
                        {
                            price = findPrice(productId, null, 
                                nonTradeBenefitSettlementPriceListId, nonTradeBenefitSettlementPriceTypeId);
                        }
                    }

                    if (price != null)
                    {
                        BigDecimal netPrice;
                        BigDecimal grossPrice;

                        // Whichever of net or gross the price list holds, the other is derived
                        // with the price's own tax rate, so both settlement prices are set
                        // whenever a price is found.
                        if (price.isNetto())
                        {
                            netPrice = price.getAmount();
                            grossPrice = DocumentMath.calculateGross(netPrice, 
                                price.getTaxationRate());
                        }
                        else
                        {
                            grossPrice = price.getAmount();
                            netPrice = DocumentMath.calculateNetto(grossPrice, 
                                price.getTaxationRate());
                        }

                        netAndGrossPrice = new Pair<>(netPrice, grossPrice);
                    }
                    else
                    {
                        // Without a price, a null pair is cached; both settlement prices on the
                        // benefit are then set to null and the lookup is not repeated.
                        netAndGrossPrice = new Pair<>(null, null);
                    }

                    if (salesPromotionGiftBenefit.getSalesPromotionGiftType() == SalesPromotionGiftType.Freebie)
                    {
                        _freebiePriceMap.put(productId, netAndGrossPrice);
                    }
                    else
                    {
                        _freeGiftPriceMap.put(productId, netAndGrossPrice);
                    }
                }

                salesPromotionGiftBenefit.setSettlementBaseNetPrice(netAndGrossPrice.first);
                salesPromotionGiftBenefit.setSettlementBaseGrossPrice(netAndGrossPrice.second);
            }
        }

        // Price benefits are applied after gift benefits. The document's change callback fires
        // only when a line or header benefit changed and a listener is registered.
        boolean isPriceBenefitChanged = calculatePriceAndDiscounts(onlyForOrderedProducts);

        if (isPriceBenefitChanged && _document.getOnPriceBenefitsChanged() != null)
        {
            _document.getOnPriceBenefitsChanged().changed();
        }

        return result;
    }

    /***
     * Wyszukaj i przypisz benefity cenowe dla aktualnie zaznaczonej pozycji w dokumencie.
     * @return Informacja czy aktualne ceny, rabaty itp. różnią się od wyliczonych.
     */
    public boolean calculatePriceAndDiscountsForSelectedProduct() throws Exception
    {
        // Reuses the candidate lists from the last calculateBenefits run and does not re-check any
        // conditions. The result is true only when a candidate was applied and differed from the
        // line's previous benefit definition.
        boolean result = false;
        BasicDocumentLineEx line = _document.getSelectedLine();

        if (line != null)
        {
            int productId = line.getProductId();
            List<SalesPromotionPriceBenefitDefinition> priceBenefitsCollection;

            // A product without its own entry falls back to the all-products list. A line added
            // after the last calculation therefore still gets all-products benefits.
            if (_prodcutsPriceBenefits.containsKey(productId))
            {
                priceBenefitsCollection = _prodcutsPriceBenefits.get(productId);
            }
            else
            {
                priceBenefitsCollection = _prodcutsPriceBenefits.get(SPECIAL_ONE_PRODUCT_ID);
            }

            if (priceBenefitsCollection != null)
            {
                result = calculateBestPriceBenefit(line, priceBenefitsCollection);
                line.persistBaseEntityValues();
            }
            else
            {
                // With no candidates, only a line whose benefit was marked deleted is reset, which
                // clears its promotion prices, discount, benefit and price element. A live benefit
                // is left as it is.
                SalesPromotionPriceBenefit priceBenefit = line.getSalesPromotionPriceBenefit();

                if (priceBenefit != null && priceBenefit.getState().equals(EntityState.Deleted))
                {
                    line.setBaseNetPriceFromPromotionEx(null);
                    line.setBaseGrossPriceFromPromotionEx(null);
                    line.setDiscountPercentEx(null);
                    line.setSalesPromotionPriceBenefit(null);
                    line.setPriceElementId(null);

                    line.persistBaseEntityValues();
                }
            }
        }

        return result;
    }

    /***
     * Kopia promocji dla dokumentu powstałego z podziału: progi z kopiami benefitów cenowych oraz
     * benefitami rzeczowymi dokumentu o tych samych definicjach.
     */
    public SalesPromotion getCopyForDocumentSplit(BasicDocument document) throws Exception
    {
        // The content object is shared with the original, not reloaded. The copy has no promotion
        // id and receives no monetary values, only the package count and calculated flag.
        SalesPromotion result = new SalesPromotion(_salesPromotionDefinitionId, document);
        result._content = _content;
        result._conditionLoaded = _conditionLoaded;
        result._numberOfPackages = _numberOfPackages;
        result._isCalculated = _isCalculated;

        List<SalesPromotionGiftBenefit> documentGiftBenefits = document.getGiftBenefits();

        for (SalesPromotionConditionThreshold threshold : _conditionTresholdCollection.values())
        {
            if (threshold.getState() != EntityState.Deleted)
            {
                // Deleted thresholds are dropped. Each kept threshold becomes a new object
                // carrying the same definition, multiplicity, mandatory and effective flags and
                // threshold value.
                SalesPromotionConditionThreshold thresholdCopy = new SalesPromotionConditionThreshold(threshold.getDefinition());
                thresholdCopy.setMultiplicity(threshold.getMultiplicity());
                thresholdCopy.setMandatory(threshold.isMandatory());
                thresholdCopy.setEffective(threshold.isEffective());
                thresholdCopy.setThresholdValue(threshold.getThresholdValue());

                List<SalesPromotionPriceBenefit> priceBenefits = new ArrayList<SalesPromotionPriceBenefit>();

                for (SalesPromotionPriceBenefit priceBenefit : threshold.getPriceBenefitList())
                {
                    if (priceBenefit.getState() != EntityState.Deleted)
                    {
                        priceBenefits.add(priceBenefit.getCopyForDocumentSplit());
                    }
                }

                List<SalesPromotionGiftBenefit> giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();

                for (SalesPromotionGiftBenefit giftBenefit : threshold.getUndeletedGiftBenefitCollection())
                {
                    // Gift benefits are not copied. The copy takes the element of the new
                    // document's gift list that equals the old one, and skips benefits that list
                    // lacks.
                    int index = documentGiftBenefits.indexOf(giftBenefit);

                    if (index > -1)
                    {
                        giftBenefits.add(documentGiftBenefits.get(index));
                    }
                }

                thresholdCopy.addAllPriceBenefit(priceBenefits);
                thresholdCopy.addAllGiftBenefit(giftBenefits);
                // Keyed by threshold definition id, which is how every lookup in this class finds
                // thresholds.
                result._conditionTresholdCollection.put(thresholdCopy.getSalesPromotionConditionThresholdDefinitionId(), thresholdCopy);
            }
        }

        return result;
    }

//endregion Metody publiczne

//region Metody techniczne

    /***
     * Oblicz cenę z benefitu cenowego
     */
    private BigDecimal calculatePriceFromBenefit(SalesPromotionPriceBenefitDefinition item, boolean isNetto, BasicDocumentLine line)
        throws Exception
    {
        // Computes a candidate unit price used only for comparison; nothing is written to the
        // line. The base price comes from the benefit's price list, falling back to the line's
        // base price when the list has no entry for the catalog entry, or else from the benefit's
        // net or gross price. It is then converted from the line's base unit to its selected unit,
        // which gives null when no unit is selected.
        BigDecimal result = null;
        BigDecimal discountFromBenefit = item.getDiscount();
        Integer priceListId = item.getPriceListId();
        BigDecimal basePriceFromBenefit;

        if (priceListId != null)
        {
            Price price = getProductPriceFromPriceList(priceListId, line.getProductCatalogEntryId());

            // nie ma ceny -> oblicz aktualną netto / brutto
            if (price == null)
            {
                if (line.isNetto())
                {
                    basePriceFromBenefit = line.getBaseNetPrice();
                }
                else
                {
                    basePriceFromBenefit = line.getBaseGrossPrice();
                }
            }
            else
            {
                basePriceFromBenefit = price.getAmount();
            }
        }
        else if (isNetto)
        {
            basePriceFromBenefit = item.getNetPrice();
        }
        else
        {
            basePriceFromBenefit = item.getGrossPrice();
        }


        //  jeżeli jest cena bierzemy ją
        if (basePriceFromBenefit != null)
        {
            // Cena w jednostce pozycji
            result = calculatePriceInSelectedUnit(basePriceFromBenefit, line);
        }
        // ceny nie ma wiec porównamy z aktualną
        else if (discountFromBenefit != null)
        {
            // A discount-only benefit has no base price of its own, so the discount is applied to
            // the line's price from before the promotion.
            if (line.isNetto())
            {
                result = line.getNetPriceBeforePromotion();
            }
            else
            {
                result = line.getGrossPriceBeforePromotion();
            }
        }

        if (discountFromBenefit != null)
        {
            // Cena z rabatem
            BigDecimal discount = discountFromBenefit.multiply(DocumentMath.OneHundredth);
            BigDecimal one = new BigDecimal(1);
            BigDecimal discountValue = one.subtract(discount);
            // The discount is treated as a percent. With a discount of 15 and a price of 40.00,
            // the result is 40.00 × (1 − 0.15) = 34.00, rounded to 2 decimals.
            result = result.multiply(discountValue).setScale(2, RoundUtils.Round);
        }

        return result;
    }

    /***
     * Kalkulacja ceny benefitu w jednostce pozycji
     */
    private BigDecimal calculatePriceInSelectedUnit(BigDecimal basePriceFromBenefit, BasicDocumentLine line)
    {
        // Returns null when the line has no selected unit. Otherwise UnitCalculator converts the
        // price from the line's base unit to the selected unit.
        BigDecimal result = null;
                
        ProductUnit unit = line.getSelectedUnit();

        if (unit != null)
        {
            ProductUnit baseUnit = line.getBaseUnit();
            result = UnitCalculator.calculatePrice(basePriceFromBenefit, baseUnit, unit);
        }

        return result;
    }

    /***
     * Oblicz liczbę pełnych opakowań na podstawie pozycji dokumentu
     */
    private int getCalculatedNumberOfPackage(BasicDocument document, Map<Integer, Pair<Integer, Integer>> productsInPackage)
            throws Exception
    {
        // Counts complete sets. For each undeleted line with a quantity whose product belongs to
        // the set, the pseudo quantity is divided by that product's amount per set (pair.first)
        // using integer division, and the smallest count wins. Set products without a line are not
        // counted.
        int result = -1;

        for (BasicDocumentLine line: document.getLines())
        {
            if (line.isQuantitySet() && !line.isDeleted() && line.getState() != EntityState.Deleted)
            {
                int productId = line.getProductId();
                Pair<Integer, Integer> productInPackageInfo = productsInPackage.get(productId);

                if (productInPackageInfo != null)
                {
                    // A fractional pseudo quantity is truncated by intValue before dividing.
                    // Example: with product A needing 2 per set and B needing 3, lines of 7 and 8
                    // give 7/2 = 3 and 8/3 = 2, so the result is 2 sets.
                    Integer pseudoQuantity = line.getPseudoQuantity().intValue();
                    int numberOfPackage = pseudoQuantity / productInPackageInfo.first;

                    // The lowest count wins. -1 marks "not set yet", so a line that fills no full
                    // set pulls the result down to 0.
                    if (result < 0 || result > numberOfPackage)
                    {
                        result = numberOfPackage;
                    }
                }
            }
        }

        // When no line matched, the result stays -1 and is reported as 0 sets.
        return result < 0 ? 0 : result;
    }

    /***
     * Czyści zapamiętane wartości osiągnięte dla warunków
     */
    public void clearCache() throws Exception
    {
        // Only the achieved values per condition are cleared. The price list, settlement price and
        // candidate price benefit maps are kept.
        _determinedValueForCondition.clear();
    }

    /***
     * Usuwa promocję wraz z jej progami i benefitami
     */
    public void deleteSalesPromotion() throws Exception
    {
        // Task executions linked to this promotion id are deleted through the repository right
        // away. The promotion, every threshold (deleted ones included) and their price and gift
        // benefits are then marked Deleted.
        CommunicationTaskExecutionRepository cter = new CommunicationTaskExecutionRepository(null);
        cter.deleteTaskExecutionForSalesPromotion(_salesPromotionId);

        setState(EntityState.Deleted);

        for (SalesPromotionConditionThreshold salesPromotionConditionThreshold: _conditionTresholdCollection.values())
        {
            // oznacz jego pozycje cennikowe jako usunięte
            salesPromotionConditionThreshold.markAllPriceBenefitsAsDeleted();

            // oznacz jego pozycje benefitowe jako usuniete
            salesPromotionConditionThreshold.markAllGiftBenefitsAsDeleted(true);

            // oznacz go jako usunięty
            salesPromotionConditionThreshold.setState(EntityState.Deleted);
        }
    }

    /***
     * Sprawdź czy wymagane warunki zostały spełnione
     */
    public boolean isAllMandatoryThresholdsReached() throws Exception
    {
        // Re-checks thresholds for ordered products without clearing the cache, so simple
        // conditions reuse the achieved values from the last calculation. Existing thresholds
        // whose mandatory rule set holds are marked mandatory as a side effect. The result is true
        // when there is no content.
        boolean result = true;
        SalesPromotionContent content = getContent();

        if (content != null)
        {
            for (SalesPromotionConditionDefinition condition: content.getConditionDefinitionList())
            {
                // sprawdzenie warunków zależnych od nich
                checkConditionThresholds(condition, true);
            }

            // Rule set results are memoized for this call, so a rule set shared by several
            // thresholds is evaluated once.
            Map<Integer, Boolean> ruleSetsValues = new HashMap<Integer, Boolean>();
            List<SalesPromotionConditionDefinition> conditionList = content.getConditionDefinitionList();

            for (SalesPromotionConditionDefinition condition: conditionList)
            {
                List<SalesPromotionConditionThresholdDefinition> thresholdList = condition.getConditionThresholdDefinitionList();
                // checkThresholds receives the running result and can only lower it, so one unmet
                // condition keeps the whole result false.
                result &= checkThresholds(result, null, condition, thresholdList, ruleSetsValues);
            }

            return result;
        }

        return result;
    }

    /***
     * Sprawdź czy wymagane warunki zostały spełnione i zwróć listę niespełnionych warunków
     */
    public CharSequence getAllMandatoryThresholdsReachedInfo() throws Exception
    {
        // Unlike isAllMandatoryThresholdsReached, this does not re-check thresholds. It reads
        // their current state, so it reflects the last calculation. It returns null when every
        // applicable mandatory threshold exists, otherwise the formatted message.
        boolean result = true;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_MESSAGE);
        stringBuilder.append("\n");
        SalesPromotionContent content = this.getContent();

        if (content != null)
        {
            Map<Integer, Boolean> ruleSetsValues = new HashMap<Integer, Boolean>();
            List<SalesPromotionConditionDefinition> conditionList = content.getConditionDefinitionList();

            for (SalesPromotionConditionDefinition condition: conditionList)
            {
                List<SalesPromotionConditionThresholdDefinition> thresholdList = condition.getConditionThresholdDefinitionList();
                result &= checkThresholds(result, stringBuilder, condition, thresholdList, ruleSetsValues);
            }

        }

        // The closing question and the italic information text are added only when something is
        // unmet and the document's getUICanResignFromPromotion returns 1.
        if (!result && _document.getUICanResignFromPromotion() == 1)
        {
            stringBuilder.append("\n");
            SpannableString spannableString = new SpannableString(ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_QUESTION_MESSAGE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
            stringBuilder.append(spannableString);
            stringBuilder.append("\n\n");

            // The start is taken before appending, so the italic span covers only the information
            // text and not the question above it.
            int start = stringBuilder.length();
            stringBuilder.append(ALL_MANDATORY_THRESHOLD_NOT_ACHIEVD_INFORMATION_MESSAGE);
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, stringBuilder.length(), 0);
        }

        // When a condition had a threshold without a value, the message here is the
        // invalid-definition text set by checkThresholds rather than the list.
        return (result ? null : stringBuilder);
    }

    /***
     * Wyszukaj i przypisz benefity cenowe
     * @return Info czy doszło do zmiany benefitów cenowych.
     */
    private boolean calculatePriceAndDiscounts(boolean onlyForOrderedProducts)
        throws Exception
    {
        // Returns true when the header's benefit or any line's benefit changed definition, or a
        // line lost a benefit that had been marked deleted.
        boolean result = false;

        // wyszukaj rabat nagłówka do nałożenia na dokument
        List<SalesPromotionPriceBenefitDefinition> headerDiscountBenefitCollection = _prodcutsPriceBenefits.get(HEADER_DISCOUNT_FAKE_ID);

        // Without header candidates in this run, an existing header discount benefit is removed
        // from the document; this removal does not set result.
        if (headerDiscountBenefitCollection != null)
        {
            result = calculateBestHeaderDiscountPriceBenefit(headerDiscountBenefitCollection);
        }
        else
        {
            SalesPromotionPriceBenefit headerDiscountBenefit = _document.getHeaderDiscountBenefit();

            if (headerDiscountBenefit != null)
            {
                _document.setHeaderDiscountBenefit(null);
            }
        }

        // wyszukaj wszystkie ceny / rabaty do nałożenia na dokument
        for (Map.Entry<Integer, List<SalesPromotionPriceBenefitDefinition>> item : _prodcutsPriceBenefits.entrySet())
        {

            int productId = item.getKey();

            if (productId != HEADER_DISCOUNT_FAKE_ID)
            {
                // Only the first matching line of each product receives the benefit. With
                // onlyForOrderedProducts it is the first such line that has a quantity set.
                BasicDocumentLine line = getDocumentLine(productId, onlyForOrderedProducts);

                if (line != null)
                {
                    // Once any line changed, the OR-assignment keeps the result true.
                    result |= calculateBestPriceBenefit(line, item.getValue());
                }
            }
        }

        // usunięcie starych cen / rabatów jeśli nie ma odpowiadających im benefitów cenowych
        for (BasicDocumentLine item: _document.getLines())
        {
            // Lines whose benefit was marked deleted by the threshold checks have their promotion
            // values reset. The reset goes to getDocumentLine's first matching line for the
            // product, which is a different object than item when a product has several lines.
            SalesPromotionPriceBenefit priceBenefit = item.getSalesPromotionPriceBenefit();

            if (priceBenefit != null && priceBenefit.getState().equals(EntityState.Deleted))
            {
                BasicDocumentLine line = getDocumentLine(item.getProductId(), onlyForOrderedProducts);

                if (line != null)
                {
                    boolean hadPriceBenefit = line.getSalesPromotionPriceBenefit() != null;
                    line.setBaseNetPriceFromPromotionEx(null);
                    line.setBaseGrossPriceFromPromotionEx(null);
                    line.setDiscountPercentEx(null);
                    line.setSalesPromotionPriceBenefit(null);
                    line.setPriceElementId(null);

                    // This counts as a change only if the reset line still held a benefit.
                    if (hadPriceBenefit)
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /***
     * Wyszukaj pozycję w dokumencie
     */
    private BasicDocumentLine getDocumentLine(int productId, boolean onlyForOrderedProducts)
    {
        // Linear scan that stops at the first match. It returns null when no line of the product
        // qualifies.
        BasicDocumentLine result = null;

        for (Iterator<BasicDocumentLine> iterator = _document.getLines().iterator(); result == null && iterator.hasNext(); )
        {
            BasicDocumentLine line = iterator.next();

            if (line.getProductId() == productId
                    && (!onlyForOrderedProducts || line.isQuantitySet()))
            {
                result = line;
            }
        }

        return result;
    }

    /***
     * Dodaj definicje benefitów cenowych do produktu
     */
    private void addProductPriceBenefitDefinition (SalesPromotionPriceBenefitDefinition priceBenefitDefinition, int productId)
    {
        // Creates the list on first use. Duplicates are not filtered, so an all-products
        // definition is added once per line when several lines share a product.
        List<SalesPromotionPriceBenefitDefinition> list = _prodcutsPriceBenefits.get(productId);

        if (list == null)
        {
            list = new ArrayList<SalesPromotionPriceBenefitDefinition>();
            _prodcutsPriceBenefits.put(productId, list);
        }

        list.add(priceBenefitDefinition);
    }

    /***
     * Dodaj zestawy warunków
     */
    private void addConditionTresholdCollection(Map<Integer, SalesPromotionConditionThreshold> collection)
    {
        // Entries with a threshold definition id that is already present replace the existing
        // thresholds.
        _conditionTresholdCollection.putAll(collection);
    }

    /***
     * Tworzy listę elementów RefreshElement dla encji
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        // Describes this promotion's change keyed by SalesPromotionId. As a side effect a second
        // element for the generic entity table is registered with RefreshManager; only that second
        // element gets a change type derived from the entity state.
        RefreshElement element = new RefreshElement();
        element.setEntityId(EntityType.SalesPromotion.getValue());
        element.setEntityKey(_salesPromotionId);
        element.setEntityKeyMapping("SalesPromotionId");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("SalesPromotionId", _salesPromotionId);
        element.setChanges(changes);
        appendEntityRefreshElement();
        return element;
    }

    /***
     * Uzupełnia listę elementów RefreshElement o element encji nadrzędnej
     */
    private void appendEntityRefreshElement()
    {
        // This element is added to RefreshManager directly instead of being returned, so each
        // getRefreshElement call registers one more.
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        element.setEntityKey(_salesPromotionId);
        element.setEntityKeyMapping("EntityId");
        changes.put("EntityId", _salesPromotionId);
        element.setChanges(changes);
        RefreshElement.ChangeType changeType = entityStateToChangeType();
        element.setChangeType(changeType);
        RefreshManager.getInstance().addRefreshElement(element);
    }

    /***
     * Wczytuje zawartość promocji
     */
    public void loadConditions() throws Exception
    {
        // Does nothing without content. Conditions are loaded against _document, and each
        // restriction's active flag is evaluated against the document as it is now; nothing else
        // in this class re-evaluates those flags.
        if (_content != null)
        {
            _content.loadConditionCollection(_document);
            _content.loadSalesPromotionBenefitRestrictionConfiguration();

            // Ograniczenie obowiązuje, gdy jego zestaw reguł jest spełniony dla dokumentu.
            for (SalesPromotionBenefitRestrictionDefinition restrictionDefinition : _content.getSalesPromotionBenefitRestrictionConfiguration())
            {
                restrictionDefinition.setActive(findRuleSetValue(restrictionDefinition.getRuleSetId()));
            }
        }
    }

    /***
     * Wczytuje wszyskie warunki wraz z ich pozycjami za pomocą repozytorium
     */
    private void loadThresholds() throws Exception
    {
        // getContent resolves the threshold definitions, loading content and conditions if needed.
        // The loaded thresholds are merged into the map by definition id.
        SalesPromotionConditionThresholdRepository repository = new SalesPromotionConditionThresholdRepository(null);
        Map<Integer, SalesPromotionConditionThreshold> conditionTresholdCollection = repository.findCollection(_salesPromotionId, getContent());
        addConditionTresholdCollection(conditionTresholdCollection);
    }

    /***
     * Wczytuje benefity gratisowe za pomocą repozytorium
     */
    private void loadGiftBenefits() throws Exception
    {
        SalesPromotionGiftBenefitRepository repository = new SalesPromotionGiftBenefitRepository(null);
        Map<Integer, List<SalesPromotionGiftBenefit>> giftBenefitCollection = repository.findCollection(_salesPromotionId, getContent());

        for (Map.Entry<Integer, List<SalesPromotionGiftBenefit>> entry :  giftBenefitCollection.entrySet())
        {
            // Gift benefit lists are keyed by threshold definition id. A list is attached to its
            // threshold only when that threshold was loaded, but it goes onto the document either
            // way.
            SalesPromotionConditionThreshold threshold = _conditionTresholdCollection.get(entry.getKey());

            if (threshold != null)
            {
                threshold.addAllGiftBenefit(entry.getValue());
            }

            // wczytaj benefity bezpośrednio na dokument
            _document.addAllGiftBenefits(entry.getValue());
        }
    }

    /***
     * Wczytuje benefity cenowe za pomocą repozytorium
     */
    private void loadPriceBenefits() throws Exception
    {
        SalesPromotionPriceBenefitRepository repository = new SalesPromotionPriceBenefitRepository(null);
        // Price benefits are attached only to thresholds already in the map. A list whose
        // threshold was not loaded is left out of this promotion.
        Map<Integer, List<SalesPromotionPriceBenefit>> priceBenefitCollection = repository.findCollection(_salesPromotionId, getContent());
        SalesPromotionConditionThreshold threshold;

        for (Map.Entry<Integer, List<SalesPromotionPriceBenefit>> entry : priceBenefitCollection.entrySet())
        {
            threshold = _conditionTresholdCollection.get(entry.getKey());

            if (threshold != null)
            {
                threshold.addAllPriceBenefit(entry.getValue());
            }
        }
    }

    /***
     * Wyszukaj i przypisz warunki
     */
    @Nullable
    private SalesPromotionConditionThreshold checkConditionThreshold(boolean onlyForOrderedProducts, 
            @NonNull BigDecimal determinedValue, int lastAchievedThresholdDefinitionId, 
            @NonNull SalesPromotionConditionThresholdDefinition thresholdDefinition,
            boolean calculateWithoutBenefits)
            throws Exception
    {
        // Decides one threshold for an achieved value. A reached threshold is created or revived,
        // gets its benefits recomputed and its multiplicity set. An unreached existing threshold
        // loses its benefits, is made ineffective and is marked Deleted. The result is null only
        // when no threshold existed and none was reached.
        int thresholdDefinitionId = thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId();
        BigDecimal thresholdValue = thresholdDefinition.getThresholdValue();
        // A threshold counts as reached when it has a value and the achieved value is at least
        // that value. A threshold of 100 with an achieved value of 100.00 gives compareTo 0, so it
        // is reached.
        SalesPromotionConditionThreshold threshold = _conditionTresholdCollection.get(thresholdDefinitionId);

        // sprawdź czy osiągnięto wymaganą wartość
        if (thresholdValue != null && determinedValue.compareTo(thresholdValue) >= 0)
        {
            // utwórz nowy threshold
            if (threshold == null)
            {
                // The new threshold is stored right away, so the benefit steps below and
                // setEffectiveThreshold can find it by definition id.
                threshold = new SalesPromotionConditionThreshold(thresholdDefinition);
                _conditionTresholdCollection.put(thresholdDefinitionId, threshold);
            }
            else if (threshold.getState() == EntityState.Deleted)
            {
                threshold.setState(EntityState.Changed);
            }

            // This only queues candidate price benefit definitions. Benefit objects are set later
            // by setPriceBenefit, when a candidate wins in calculatePriceAndDiscounts.
            if (thresholdDefinition.hasPriceBenefits())
            {
                calculateDuePriceBenefits(thresholdDefinition, threshold, onlyForOrderedProducts);
            }

            // The gift step and the no-benefit step set the effective flag that the multiplicity
            // step below reads, so they must run first. A threshold that has only price benefits
            // keeps its previous effective flag here.
            if (thresholdDefinition.hasGiftBenefits())
            {
                calculateDueGiftBenefits(determinedValue, lastAchievedThresholdDefinitionId, thresholdDefinition, threshold);
            }

            // jeżeli nie ma benefitów ustaw efektywność według ostatniego osiągniętego progu
            if (calculateWithoutBenefits && !thresholdDefinition.hasPriceBenefits() && !thresholdDefinition.hasGiftBenefits())
            {
                calculateThresholdWithoutBenefits(lastAchievedThresholdDefinitionId, thresholdDefinition, threshold);
            }

            // oblicz mnożnik dla tego warunku
            calculateThresholdMultiplicity(determinedValue, threshold, thresholdDefinition);
        }
        else if (threshold != null)
        {
            // oznacz jego pozycje benefitowe jako usuniete
            if (thresholdDefinition.hasGiftBenefits())
            {
                threshold.markAllGiftBenefitsAsDeleted(true);
            }

            // oznacz jego pozycje cennikowe jako usunięte
            if (thresholdDefinition.hasPriceBenefits())
            {
                threshold.markAllPriceBenefitsAsDeleted();
            }

            // jeżeli jest nowa to usuń go z listy
            if (threshold.getState() == EntityState.New)
            {
                _conditionTresholdCollection.remove(thresholdDefinitionId);
            }

            // ustaw, że nie efektywny
            threshold.setEffective(false);

            // oznacz go jako usunięty
            threshold.setState(EntityState.Deleted);
        }
        // A New threshold removed from the map above is still returned, marked Deleted and
        // ineffective. The compound calculation then counts it with multiplicity 0.
        return threshold;
    }

    /***
     * Sprawdź czy zestawy osiągnęły swoje progi
     */
    private void checkConditionThresholds(SalesPromotionConditionDefinition condition, boolean onlyForOrderedProducts)
            throws Exception
    {
        // Achieved values are cached by condition definition id. A simple condition reuses its
        // cached value, while a compound one is recomputed each time because its value depends on
        // thresholds re-checked in this pass.
        int conditionDefinitionId = condition.getConditionDefinitionId();
        List<Integer> enteredThresholdDefinitions = new ArrayList<Integer>();
        BigDecimal determinedValue = _determinedValueForCondition.get(conditionDefinitionId);

        if (determinedValue == null || condition.isCompoundCondition())
        {
            // For a compound condition this call returns 0 and only fills the cache for its
            // dependent conditions. The multiplicity-based value computed next replaces it.
            determinedValue = determineValueAchievedForCondition(condition, enteredThresholdDefinitions);

            if (condition.isCompoundCondition())
            {
                determinedValue = getDeterminedValueForCompoundCondtion(condition, onlyForOrderedProducts);
            }

            _determinedValueForCondition.put(conditionDefinitionId, determinedValue);
        }

        // Each threshold's gift and no-benefit steps compare this id with their own to decide
        // whether they are effective. All thresholds of the condition are checked against the same
        // achieved value.
        int lastAchievedThresholdDefinitionId = condition.getLastAchievedThresholdDefinitionId(determinedValue, null);

        for (SalesPromotionConditionThresholdDefinition thresholdDefinition: condition.getConditionThresholdDefinitionList())
        {
            checkConditionThreshold(onlyForOrderedProducts, determinedValue, lastAchievedThresholdDefinitionId, thresholdDefinition, false);
        }
    }

    /***
     * Oblicz liczbę powtórzeń warunku
     */
    private void calculateThresholdMultiplicity(
            @NonNull BigDecimal determinedValue,
            @NonNull SalesPromotionConditionThreshold threshold,
            @NonNull SalesPromotionConditionThresholdDefinition thresholdDefinition)
    {
        // Ineffective thresholds get multiplicity 0. Effective ones get the number of whole times
        // the threshold fits into the achieved value: 130 against 50 gives 2.6, truncated to 2. A
        // null or zero threshold value gives 1.
        if (threshold.isEffective())
        {
            BigDecimal thresholdDefinitionValue = thresholdDefinition.getThresholdValue();
            BigDecimal thresholdMultiplicity =
                    (thresholdDefinitionValue != null ? thresholdDefinitionValue.compareTo(BigDecimal.ZERO) : 0) == 0 ?
                            BigDecimal.ONE :
                            new BigDecimal(determinedValue.divide(thresholdDefinitionValue, RoundUtils.RoundMathContext).intValue());
            threshold.setMultiplicity(thresholdMultiplicity.intValue());
        }
        else
        {
            threshold.setMultiplicity(0);
        }
    }

    /***
     * Sprawdź czy warunek został spełniony
     */
    private boolean checkThresholds(boolean result, SpannableStringBuilder stringBuilder,
            SalesPromotionConditionDefinition condition,
            List<SalesPromotionConditionThresholdDefinition> thresholdList,
            Map<Integer, Boolean> ruleSetsValues)
            throws Exception
    {
        // Only thresholds whose mandatory rule set holds for the document are checked. A missing
        // or deleted threshold makes the result false and, when a builder is given, adds a bullet
        // line; an existing threshold is marked mandatory.
        boolean hasAnyNullThreshold = false;

        for (SalesPromotionConditionThresholdDefinition thresholdDefinition: thresholdList)
        {
            int ruleSetId = thresholdDefinition.getMandatoryRuleSetId();
            Boolean ruleSetValue = ruleSetsValues.get(ruleSetId);

            if (ruleSetValue == null)
            {
                // A rule set unknown to RulesManager evaluates as true, so its thresholds count as
                // mandatory.
                ruleSetValue = findRuleSetValue(ruleSetId);
                ruleSetsValues.put(ruleSetId, ruleSetValue);
            }

            if (ruleSetValue)
            {
                SalesPromotionConditionThreshold threshold = getSalesPromotionConditionThreshold(thresholdDefinition);

                if (notExistsThreshold(threshold))
                {
                    result = false;

                    if (stringBuilder != null)
                    {
                        boolean wasValidValue = appendMessage(stringBuilder, condition, thresholdDefinition);

                        // Once a threshold without a value is reported, the flag stays true for
                        // the rest of this condition, because the continue skips any later reset.
                        // The first valid lines before it leave the flag false.
                        if (hasAnyNullThreshold)
                        {
                            continue;
                        }
                        else if (wasValidValue)
                        {
                            hasAnyNullThreshold = false;
                        }
                        else
                        {
                            hasAnyNullThreshold = true;
                        }
                    }
                }
                else
                {
                    threshold.setMandatory(true);
                }
            }
        }

        // Any threshold without a value replaces the whole text with the invalid-definition
        // message. Because the builder is shared across conditions, clear() also removes the
        // heading and lines added for earlier conditions.
        if (stringBuilder != null && hasAnyNullThreshold)
        {
            stringBuilder.clear();
            stringBuilder.append(INVALID_PROMOTION_DEFINITION_MESSAGE);
        }

        return result;
    }

    /**
     * Declared after its use in checkThresholds. Static initializers run in textual order, but the
     * field is read only at call time, so it is set by then.
     */
    private static final String INVALID_PROMOTION_DEFINITION_MESSAGE = Dictionary.getInstance()
            .translate("ca21aecb-d62a-4e99-9592-963e33d621dc",
                    "Błędna definicja promocji. Skontaktuj się z administratorem systemu",
                    ContextType.UserMessage);

    /***
     * Pobiera obiekt SalesPromotionConditionThreshold dla danego warunku
     */
    private SalesPromotionConditionThreshold getSalesPromotionConditionThreshold(
            SalesPromotionConditionThresholdDefinition thresholdDefinition)
    {
        SalesPromotionConditionThreshold threshold = 
                _conditionTresholdCollection.get(thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId());

        return threshold;
    }

    /***
     * Sprawdza czy nie istnieje (lub jest usunięty) obiekt SalesPromotionConditionThreshold
     */
    private boolean notExistsThreshold(SalesPromotionConditionThreshold threshold)
    {
        return (threshold == null || threshold.getState().equals(EntityState.Deleted));
    }

    /***
     * Uaktualnij komunikat o nieosiągniętych progach
     */
    private boolean appendMessage(SpannableStringBuilder stringBuilder, 
            SalesPromotionConditionDefinition condition,
            SalesPromotionConditionThresholdDefinition thresholdDefinition)
            throws Exception
    {
        // Appends one bullet line: the condition name and, for the five simple types, a type label
        // and the threshold value, for example "Name (label): 100". Compound types get the name
        // only. The result is false when the threshold has no value, which checkThresholds treats
        // as a broken definition.
        stringBuilder.append("\n");
        int start = stringBuilder.length();
        stringBuilder.append(condition.getName());

        String conditionType;
        switch (condition.getConditionType())
        {
            case Quantitative:
                conditionType = QUANTITATIVE_CONDITION_TYPE_NAME;
                break;
            case Value:
                conditionType = VALUE_CONDITION_TYPE_NAME;
                break;
            case NumberOfProduct:
                conditionType = NUMBER_OF_PRODUCT_CONDITION_TYPE_NAME;
                break;
            case ProductSet:
                conditionType = PRODUCT_SET_CONDITION_TYPE_NAME;
                break;
            case AlwaysTrue:
                conditionType = ALWAYS_TRUE_CONDITION_TYPE_NAME;
                break;
            default:
                conditionType = null;
                break;
        }

        BigDecimal thresholdValue = thresholdDefinition.getThresholdValue();

        if (conditionType != null)
        {
            stringBuilder.append(" (").append(conditionType);
            if (condition.getConditionType().equals(SalesPromotionConditionType.Quantitative))
            {
                // The Java literal " \\ " writes a single backslash between two spaces, separating
                // the label from the unit name.
                stringBuilder.append(" \\ "); 
                stringBuilder.append(condition.getUnitName());
            }
            // A missing threshold value is printed as the text null.
            stringBuilder.append("): ").append(thresholdValue == null ? "null" : thresholdValue.toString());
        }

        // The span starts after the leading newline, so the bullet marks only this line's text.
        // The trailing newline ends the paragraph.
        stringBuilder.setSpan(new BulletSpan(BULLET_GAP_WIDTH), start, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append("\n");
        return (thresholdValue != null);
    }

    /***
     * Wyszukaj najlepszy benefit dla produktu
     */
    private boolean calculateBestPriceBenefit(BasicDocumentLine line, List<SalesPromotionPriceBenefitDefinition> priceBenefitDefinitionCollection)
            throws Exception
    {
        // Picks the candidate with the lowest unit price and writes its promotion price and
        // discount to the line. It then attaches the matching benefit object. The result is true
        // when the line had no benefit before or had one of a different definition.
        boolean result = false;
        BigDecimal bestPrice = BigDecimal.ZERO;
        boolean isNetto = line.isNetto();
        SalesPromotionPriceBenefitDefinition bestBenefit = null;

        for (SalesPromotionPriceBenefitDefinition item : priceBenefitDefinitionCollection)
        {
            BigDecimal priceFromBenefit = calculatePriceFromBenefit(item, isNetto, line);

            // wybierz benefit z najniższą ceną
            if (priceFromBenefit != null && (priceFromBenefit.compareTo(bestPrice) < 0 || bestPrice.compareTo(BigDecimal.ZERO) == 0))
            {
                // bestPrice starts at zero, meaning none chosen yet, so the first non-null
                // candidate is taken. Candidates of 12.00, 9.50 and 10.00 end with 9.50.
                bestBenefit = item;
                bestPrice = priceFromBenefit;
            }
        }

        // jest najlepszy benefit cenowy
        if (bestBenefit != null)
        {
            BigDecimal netPriceFromBestBenefit = bestBenefit.getNetPrice();
            // The price counts as promotional when the benefit has both a net and a gross price,
            // or a price list. A discount-only benefit clears the line's promotion base prices and
            // leaves only its discount.
            boolean isPriceFromPromotion = !(netPriceFromBestBenefit == null || bestBenefit.getGrossPrice() == null)
                    || bestBenefit.getPriceListId() != null;

            // uaktualnij cenę jeśli jest z promocji
            if (isPriceFromPromotion)
            {
                Integer priceListId = bestBenefit.getPriceListId();

                if (priceListId != null) {
                    setPriceFromPriceList(line, isNetto, priceListId);
                } else {
                    setPriceFromBenefit(line, isNetto, bestBenefit);
                }
            } else {
                // zeruj cene bazowa
                line.setBaseNetPriceFromPromotionEx(null);
                // With both promotion base prices null, the discount written next applies to the
                // line's regular price.
                line.setBaseGrossPriceFromPromotionEx(null);
            }

            // uaktualnij wartosc rabatu z benefitu cenowego na pozycji
            BigDecimal discount = bestBenefit.getDiscount();
            // The discount is written even when null, which removes an earlier promotion discount
            // from the line.
            line.setDiscountPercentEx(discount);

            // oblicz ile osiągnieto progi
            BigDecimal determinedValue = determineValueAchievedForConditionThresholdDefinitionId(bestBenefit.getSalesPromotionConditionThresholdDefinitionId());

            // The benefit's multiplicity comes from the achieved value of the condition that owns
            // the benefit's threshold. A null from setPriceBenefit means that threshold is not in
            // the map.
            SalesPromotionPriceBenefit priceBenefit = setPriceBenefit(bestBenefit, determinedValue);
            SalesPromotionPriceBenefit oldPriceBenefit = line.getSalesPromotionPriceBenefit();

            boolean existsOldPriceBenefit = oldPriceBenefit != null;
            // Benefits are compared by definition id. Finding the same definition again gives
            // false, even if its price moved.
            boolean notTheSameBenefits = existsOldPriceBenefit && 
                    oldPriceBenefit.getSalesPromotionPriceBenefitDefinitionId() != 
                    bestBenefit.getPriceBenefitDefinitionId();
            result = !existsOldPriceBenefit || notTheSameBenefits;

            // gdy istniał poprzedni benefit o innej definicji niż nowy, sprawdź efektywność jego progu
            if (existsOldPriceBenefit)
            {
                SalesPromotionPriceBenefitDefinition oldPromotionPriceBenefitDefinition = 
                        oldPriceBenefit.getSalesPromotionPriceBenefitDefinition();

                // ustaw porażkę dla poprzedniego progu jeśli:
                if (notTheSameBenefits)
                {
                    // benefit znajdował się na liście benefitów branych pod uwagę przy przeliczaniu
                    if (priceBenefitDefinitionCollection.contains(oldPromotionPriceBenefitDefinition))
                    {
                        // Only a previous benefit that competed in this same candidate list can be
                        // judged worse and have its threshold made ineffective.
                        setEffectiveForOldPriceBenefitThreshold(bestBenefit, 
                                netPriceFromBestBenefit, discount, 
                                oldPriceBenefit, 
                                oldPromotionPriceBenefitDefinition);
                    }
                }
            }

            setEffectiveThreshold(priceBenefit, result);

            // Dodaj najlepszy benefit do pozycji dokumentu
            line.setSalesPromotionPriceBenefit(priceBenefit);
        }

        return result;
    }

    /***
     * Wyszukaj najlepszy benefit dla dokumentu do nałożenia jako rabat nagłówka
     */
    private boolean calculateBestHeaderDiscountPriceBenefit (List<SalesPromotionPriceBenefitDefinition> priceBenefitDefinitionCollection)
        throws Exception
    {
        // Same flow as the line version, but it picks the largest discount: candidates of 5, 12
        // and 8 end with 12. Candidates without a discount are ignored, and the winning discount
        // and benefit are stored on the document header.
        boolean result = false;
        BigDecimal bestDiscount = BigDecimal.ZERO;
        SalesPromotionPriceBenefitDefinition bestBenefit = null;

        // wyszukanie rabatu
        for (SalesPromotionPriceBenefitDefinition item : priceBenefitDefinitionCollection)
        {
            BigDecimal discountFromBenefit = item.getDiscount();

            if (discountFromBenefit != null && (discountFromBenefit.compareTo(bestDiscount) > 0 || bestDiscount.compareTo(BigDecimal.ZERO) == 0))
            {
                bestBenefit = item;
                bestDiscount = discountFromBenefit;
            }
        }

        // jest najlepszy benefit cenowy
        if (bestBenefit != null)
        {
            // uaktualnij wartosc rabatu z benefitu cenowego na dokumencie
            BigDecimal discount = bestBenefit.getDiscount();
            _document.setHeaderDiscountPercent(discount);

            // oblicz ile osiągnieto progi
            BigDecimal determinedValue = determineValueAchievedForConditionThresholdDefinitionId(bestBenefit.getSalesPromotionConditionThresholdDefinitionId());

            SalesPromotionPriceBenefit headerDiscountBenefit = setPriceBenefit(bestBenefit, determinedValue);
            SalesPromotionPriceBenefit oldHeaderDiscountBenefit = _document.getHeaderDiscountBenefit();

            boolean existsOldPriceBenefit = oldHeaderDiscountBenefit != null;
            boolean notTheSameBenefits = existsOldPriceBenefit && 
                    oldHeaderDiscountBenefit.getSalesPromotionPriceBenefitDefinitionId() != 
                    bestBenefit.getPriceBenefitDefinitionId();
            result = !existsOldPriceBenefit || notTheSameBenefits;

            if (existsOldPriceBenefit) {
                SalesPromotionPriceBenefitDefinition oldPromotionPriceBenefitDefinition = 
                        oldHeaderDiscountBenefit.getSalesPromotionPriceBenefitDefinition();

                // ustaw porażkę dla poprzedniego progu jeśli:
                if (notTheSameBenefits) {
                    // benefit znajdował się na liście benefitów branych pod uwagę przy przeliczaniu
                    if (priceBenefitDefinitionCollection.contains(oldPromotionPriceBenefitDefinition))
                    {
                        // Header benefits carry no net price, so null is passed. The price test in
                        // setEffectiveForOldPriceBenefitThreshold then passes only when the old
                        // benefit also has no net price.
                        setEffectiveForOldPriceBenefitThreshold(bestBenefit, null, 
                                discount, oldHeaderDiscountBenefit, 
                                oldPromotionPriceBenefitDefinition);
                    }
                }
            }

            setEffectiveThreshold(headerDiscountBenefit, result);
            _document.setHeaderDiscountBenefit(headerDiscountBenefit);
        }

        return result;
    }

    /***
     * Oznacz próg poprzedniego benefitu cenowego jako nieefektywny, gdy nowy benefit jest korzystniejszy
     */
    private void setEffectiveForOldPriceBenefitThreshold(
            SalesPromotionPriceBenefitDefinition bestBenefit, 
            BigDecimal netPriceFromBestBenefit, BigDecimal discount, 
            SalesPromotionPriceBenefit oldPriceBenefit, 
            SalesPromotionPriceBenefitDefinition oldPromotionPriceBenefitDefinition) 
    {
        // Makes the old benefit's threshold ineffective only when both the discount test and the
        // price test show the new benefit is at least as good.
        BigDecimal oldDiscount = oldPromotionPriceBenefitDefinition.getDiscount();
        Set<Integer> productListFromOldBenefit = oldPromotionPriceBenefitDefinition.getProducts();
        Set<Integer> productList = bestBenefit.getProducts();
        boolean bothProductListsAreEquals = productList.equals(productListFromOldBenefit);

        // True when neither benefit has a discount (the old one null or zero, the new one null).
        // Also true when both have discounts, the new one is not smaller, and both cover the same
        // set of products.
        boolean hasBetterOrEqualsBenefitBetterDiscount = !((oldDiscount != null && oldDiscount.compareTo(BigDecimal.ZERO) != 0 || discount != null)
                && (oldDiscount == null || discount == null || discount.compareTo(oldDiscount) < 0 || !bothProductListsAreEquals));

        // The price test passes when the old benefit has no net price, or when the new net price
        // is lower. An old 10.00 against a new 9.00 passes; an old 10.00 against a new null fails.
        BigDecimal oldNetPrice = oldPriceBenefit.getNetPrice();
        boolean netPriceWorse = oldNetPrice == null || 
                (netPriceFromBestBenefit != null && 
                    oldNetPrice.compareTo(netPriceFromBestBenefit) > 0);

        // If either test fails, the old threshold keeps its current effective flag.
        if (hasBetterOrEqualsBenefitBetterDiscount && netPriceWorse)
        {
            setEffectiveThreshold(oldPriceBenefit, false);
        }
    }

    /***
     * Ustaw skutecznosc definicji progow
     */
    private void setEffectiveThreshold(SalesPromotionPriceBenefit priceBenefit, boolean effective)
    {
        // A benefit whose threshold is not in the map is ignored.
        SalesPromotionConditionThreshold threshold = 
            _conditionTresholdCollection.get(priceBenefit.getSalesPromotionConditionThresholdDefinitionId());
        if (threshold != null)
        {
            EntityState thresholdState = threshold.getState();
            // A Deleted or Unchanged threshold becomes Changed, so the new effective flag shows up
            // in its state; New and Changed states are kept.
            if (thresholdState == EntityState.Deleted || thresholdState == EntityState.Unchanged)
            {
                threshold.setState(EntityState.Changed);
            }

            // ustaw, że dla definicji warunku dokument jest efektywny
            threshold.setEffective(effective);
            
        }
    }

    /***
     * Stosuj benefit cenowy
     */
    private SalesPromotionPriceBenefit setPriceBenefit(SalesPromotionPriceBenefitDefinition priceBenefitDefinition, BigDecimal determinedValue)
    {
        SalesPromotionPriceBenefit result = null;
        // Revives a Deleted threshold to Changed and asks it for the benefit object of this
        // definition. The result is null when the benefit's threshold is not in the map.
        SalesPromotionConditionThreshold threshold = _conditionTresholdCollection.get(priceBenefitDefinition.getSalesPromotionConditionThresholdDefinitionId());

        if (threshold != null)
        {
            if (threshold.getState() == EntityState.Deleted)
            {
                threshold.setState(EntityState.Changed);
            }

            SalesPromotionConditionThresholdDefinition definition = threshold.getDefinition();
            // Multiplicity is the achieved value divided by the threshold value, truncated, or 1
            // for a zero threshold. A threshold of 20 with an achieved value of 65 gives 3.
            result = threshold.setPriceBenefit(priceBenefitDefinition, definition.getThresholdValue().compareTo(BigDecimal.ZERO) == 0 ? 1 : determinedValue.divide(definition.getThresholdValue(), RoundUtils.RoundMathContext).intValue());
        }

        return result;
    }

    /***
     * Ustaw cenę z cennika
     */
    private void setPriceFromPriceList(BasicDocumentLine line, boolean isNetto, Integer priceListId) throws Exception 
    {
        // Takes the price-list price for the line's catalog entry, or the line's current base
        // price when the list has none. The other of net and gross is derived with the line's tax
        // rate.
        BigDecimal newBaseNetPrice;
        BigDecimal newBaseGrossPrice;

        Price price = getProductPriceFromPriceList(priceListId, line.getProductCatalogEntryId());

        if (isNetto)
        {
            if (price != null)
            {
                newBaseNetPrice = price.getAmount();
            }
            else
            {
                newBaseNetPrice = line.getBaseNetPrice();
            }

            if (newBaseNetPrice != null)
            {
                newBaseGrossPrice = DocumentMath.calculateGross(newBaseNetPrice, line.getTaxationRate());
                line.setBaseNetPriceFromPromotionEx(newBaseNetPrice);
                line.setBaseGrossPriceFromPromotionEx(newBaseGrossPrice);
            }
        }
        else
        {
            if (price != null)
            {
                newBaseGrossPrice = price.getAmount();
            }
            else
            {
                newBaseGrossPrice = line.getBaseGrossPrice();
            }

            if (newBaseGrossPrice != null)
            {
                newBaseNetPrice = DocumentMath.calculateNetto(newBaseGrossPrice, line.getTaxationRate());
                line.setBaseNetPriceFromPromotionEx(newBaseNetPrice);
                line.setBaseGrossPriceFromPromotionEx(newBaseGrossPrice);
            }
        }

        // The price element id is updated only when the list had a price, so a fallback keeps the
        // line's previous element id.
        if (price != null)
        {
            line.setPriceElementId(price.getPriceElementId());
        }
    }

    /***
     * Ustaw cene
     */
    private void setPriceFromBenefit(BasicDocumentLine line, boolean isNetto, 
            SalesPromotionPriceBenefitDefinition bestBenefit)
        throws Exception
    {
        // Uses the benefit's net or gross price according to the line's netto flag and derives the
        // other with the line's tax rate. A missing price leaves the line's promotion prices
        // untouched.
        BigDecimal newBaseNetPrice;
        BigDecimal newBaseGrossPrice;

        if (isNetto)
        {
            newBaseNetPrice = bestBenefit.getNetPrice();

            if (newBaseNetPrice != null)
            {
                newBaseGrossPrice = DocumentMath.calculateGross(newBaseNetPrice, line.getTaxationRate());
                line.setBaseNetPriceFromPromotionEx(newBaseNetPrice);
                line.setBaseGrossPriceFromPromotionEx(newBaseGrossPrice);
            }
        }
        else
        {
            newBaseGrossPrice = bestBenefit.getGrossPrice();

            if (newBaseGrossPrice != null)
            {
                newBaseNetPrice = DocumentMath.calculateNetto(newBaseGrossPrice, line.getTaxationRate());
                line.setBaseNetPriceFromPromotionEx(newBaseNetPrice);
                line.setBaseGrossPriceFromPromotionEx(newBaseGrossPrice);
            }
        }
    }

    /***
     * Pobierz cenę produktu z cennika
     */
    private Price getProductPriceFromPriceList(int priceListId, int productCatalogEntryId)
            throws Exception
    {
        // Each price list is loaded once and cached by id, with its prices keyed by product
        // catalog entry id. Nothing in this class clears the cache, so it lives as long as the
        // promotion object.
        Price result;

        Map<Integer, Price> priceCollection = _priceListCollection.get(priceListId);

        if (priceCollection == null)
        {
            // The price type is needed to load any list, so it is fetched once from the document
            // definition on the first load.
            if (_isNetPrice==null)
            {
                DocumentDefinition documentDefinition = _document.getDocumentDefinition();
                _isNetPrice = _priceListRepository.getPriceType(documentDefinition.getPriceTypeId());
            }
            priceCollection = _priceListRepository.loadPriceCollection(priceListId, _isNetPrice, _document);
            _priceListCollection.put(priceListId, priceCollection);
        }

        result = priceCollection.get(productCatalogEntryId);
        return result;
    }

    /**
     * Price list id mapped to catalog entry id, mapped to price.
     */
    private final Map<Integer, Map<Integer, Price>> _priceListCollection = new HashMap<Integer, Map<Integer, Price>>();

    /***
     * Dodaj benefity gratisowe
     */
    private void calculateDueGiftBenefits (@NonNull BigDecimal determinedValue, 
            int lastAchievedThresholdDefinitionId, 
            @NonNull SalesPromotionConditionThresholdDefinition thresholdDefinition, 
            @NonNull SalesPromotionConditionThreshold threshold) 
        throws Exception 
    {
        // Existing gift benefits are marked deleted first; setGiftBenefit then sets up each
        // applicable definition again.
        threshold.markAllGiftBenefitsAsDeleted(false);
        BigDecimal benefitThresholdMultiplicity = null;
        Integer benefitMultiplicity = null;
        BigDecimal thresholdDefinitionValue = thresholdDefinition.getThresholdValue();
        // The surplus above the threshold scales proportional benefits: an achieved value of 130
        // over a threshold of 100 leaves 30. The threshold value is not null here, because
        // checkConditionThreshold only gets this far when it is set.
        BigDecimal aboveThresholdValue = determinedValue.subtract(thresholdDefinitionValue);

        for (SalesPromotionGiftBenefitDefinition giftBenefitDefinition: 
                thresholdDefinition.getGiftBenefitDefinitionCollection())
        {
            // benefit obowiązuje gdy osiągnięto aktualny próg lub jest aktywny w wyższych progach
            boolean isEffectiveThreshold =
                    lastAchievedThresholdDefinitionId ==
                            thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId()
                            || giftBenefitDefinition.isActiveInHigherThresholds();

            if (isEffectiveThreshold)
            {
                BigDecimal benefitThresholdValueToMultiply =  giftBenefitDefinition.getThresholdValueToMultiply();
                boolean isProportionately =  giftBenefitDefinition.getMultiplicity() == SalesPromotionGiftMultiplicity.Proportionately;

                if (isProportionately)
                {
                    if (benefitThresholdMultiplicity == null)
                    {
                        // Computed once and shared by all proportional benefits of this threshold.
                        // It is the achieved value divided by the threshold, truncated, or 1 for a
                        // zero threshold.
                        benefitThresholdMultiplicity =
                                (thresholdDefinitionValue != null ? thresholdDefinitionValue.compareTo(BigDecimal.ZERO) : 0) == 0 ?
                                        BigDecimal.ONE :
                                        new BigDecimal(determinedValue.divide(thresholdDefinitionValue, RoundUtils.RoundMathContext).intValue());
                    }

                    // With a step, a surplus of 30 and a step of 10 give 30/10 = 3, plus 1 = 4;
                    // the +1 counts reaching the threshold itself.
                    if (benefitThresholdValueToMultiply != null)
                    {
                        // Oblicz benefitMultiplicity (na podstawie wartości powyżej progu)
                        benefitMultiplicity = (new BigDecimal(aboveThresholdValue.divide(benefitThresholdValueToMultiply, RoundUtils.RoundMathContext).intValue())).intValue() + 1;
                    }
                    else
                    {
                        // Nie podano ThresholdValueToMultiply, więc benefitThresholdMultiplicity i benefitMultiplicity są takie same (wartość przekroczenia), a benefitThresholdValueToMultiply bedzie równe wartości progu
                        benefitMultiplicity = benefitThresholdMultiplicity.intValue();
                        // With no step, an achieved value of 250 over a threshold of 100 gives
                        // multiplicity 2, and the threshold value is passed on as the step.
                        benefitThresholdValueToMultiply = thresholdDefinitionValue;
                    }
                }

                // Dla benefitów nieproporcjonalnych krotności wynoszą 1
                threshold.setGiftBenefit(giftBenefitDefinition,
                        (benefitThresholdMultiplicity != null && isProportionately ?
                                benefitThresholdMultiplicity.intValue() : 1),
                        (isProportionately ? benefitMultiplicity.intValue() : 1),
                        (isProportionately ? benefitThresholdValueToMultiply : null),
                        this);
            }

            // Set once for each definition, so after the loop the threshold's effective flag is
            // that of the last definition in the collection.
            threshold.setEffective(isEffectiveThreshold);
        }
    }

    /**
     * True at the first threshold whose prompt rule set holds and whose threshold exists and is
     * not deleted. Thresholds without a prompt rule set are skipped. Rule set results are shared
     * with the caller through ruleSetsValues.
     */
    private boolean isAnyThresholdReachedForPromptRuleSet(List<SalesPromotionConditionThresholdDefinition> thresholdList, Map<Integer, Boolean> ruleSetsValues)
            throws Exception
    {
        boolean result = false;

        for (Iterator<SalesPromotionConditionThresholdDefinition> iterator = thresholdList.iterator(); iterator.hasNext() && !result; )
        {
            SalesPromotionConditionThresholdDefinition thresholdDefinition = iterator.next();
            Integer ruleSetId = thresholdDefinition.getPromptRuleSetId();
            Boolean ruleSetValue = ruleSetsValues.get(ruleSetId);

            // A null rule set id is never looked up or stored, so the value stays null and the
            // threshold is skipped below.
            if (ruleSetValue == null && ruleSetId != null)
            {
                ruleSetValue = findRuleSetValue(ruleSetId);
                ruleSetsValues.put(ruleSetId, ruleSetValue);
            }

            if (ruleSetValue != null && ruleSetValue)
            {
                SalesPromotionConditionThreshold threshold = getSalesPromotionConditionThreshold(thresholdDefinition);

                if (!notExistsThreshold(threshold))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Evaluates the rule set against the document. An id unknown to RulesManager yields true, so
     * thresholds and restrictions tied to it count as applicable.
     */
    private Boolean findRuleSetValue(int ruleSetId)
        throws LibraryException
    {
        Boolean ruleSetValue;
        RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

        if (ruleSet != null)
        {
            ruleSetValue = ruleSet.evaluate(_document);
        }
        else
        {
            ruleSetValue = true;
        }
        return ruleSetValue;
    }

    /***
     * Dodaj benefity cenowe
     */
    private void calculateDuePriceBenefits (SalesPromotionConditionThresholdDefinition thresholdDefinition, 
            SalesPromotionConditionThreshold threshold, boolean onlyForOrderedProducts)
    {
        // Errors are passed to ExceptionHandler and not rethrown. A failing definition stops the
        // remaining definitions of this threshold, but the overall calculation goes on.
        try
        {
            threshold.markAllPriceBenefitsAsDeleted();

            for (SalesPromotionPriceBenefitDefinition priceBenefitDefinition: thresholdDefinition.getPriceBenefitDefinitionCollection())
            {
                createPriceBenefitForProductCollection(priceBenefitDefinition, onlyForOrderedProducts);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    /***
     * Stwórz listę benefitów dla produktów
     */
    private void createPriceBenefitForProductCollection(
            SalesPromotionPriceBenefitDefinition priceBenefitDefinition,
            boolean onlyForOrderedProducts)
    {
        // Routes one definition to the candidate lists. A header discount goes only under its own
        // key and is never attached to products.
        if (priceBenefitDefinition.isHeaderDiscount())
        {
            addProductPriceBenefitDefinition(priceBenefitDefinition, HEADER_DISCOUNT_FAKE_ID);

            return;
        }

        // An all-products definition goes under each line's product, skipping lines without a
        // pseudo quantity when onlyForOrderedProducts is set, plus the all-products fallback key.
        if (priceBenefitDefinition.getActionForAllProducts() == 1)
        {
            for (BasicDocumentLine line : _document.getLines())
            {
                int productId = line.getProductId();
                if (!line.isPseudoQuantitySet() && onlyForOrderedProducts)
                {
                    continue;
                }

                addProductPriceBenefitDefinition(priceBenefitDefinition, productId);
            }

            addProductPriceBenefitDefinition(priceBenefitDefinition, SPECIAL_ONE_PRODUCT_ID);
        }
        else
        {
            // Other definitions go under each product id they list, whether or not the document
            // has a line for it.
            Set<Integer> products = priceBenefitDefinition.getProducts();

            for (int productId : products)
            {
                addProductPriceBenefitDefinition(priceBenefitDefinition, productId);
            }
        }
    }

    /***
     * Oblicz wartość osiągniętą dla warunku
     */
    @NonNull
    private BigDecimal determineValueAchievedForCondition(SalesPromotionConditionDefinition condition,
            @NonNull List<Integer> enteredThresholdDefinitions)
            throws Exception
    {
        // Returns the raw achieved value for the condition type. AlwaysTrue gives 1, ProductSet
        // gives the stored package count, Quantitative and Value give summed quantity or net
        // value, and NumberOfProduct gives the number of qualifying lines. Compound types give 0
        // and only fill the cache for their dependencies.
        BigDecimal result = BigDecimal.ZERO;
        SalesPromotionConditionType conditionType = condition.getConditionType();

        if (conditionType == SalesPromotionConditionType.AlwaysTrue)
        {
            result = BigDecimal.ONE;
        }
        else if (conditionType == SalesPromotionConditionType.ProductSet)
        {
            // Uses _numberOfPackages as stored, not getCalculatedNumberOfPackage; a null package
            // count counts as 0 sets.
            result = (new BigDecimal(_numberOfPackages == null ? 0 : _numberOfPackages)).setScale(0, RoundUtils.Round);
        }
        else
        {
            // Lines qualify when their quantity is set and they are in the promotion, or, in
            // promoted-document mode, when only their quantity is set.
            List<BasicDocumentLine> orderedProducts = getOrderedProductsFromConditionProductList(condition);

            switch (conditionType)
            {
                case Quantitative:
                case Value:
                    boolean isQuantitative = conditionType == SalesPromotionConditionType.Quantitative;
                    Integer unitId = condition.getUnitId();


                    for (BasicDocumentLine line : orderedProducts)
                    {
                        if (!isQuantitative)
                        {
                            // Value conditions recalculate each line first, so its net value
                            // before the promotion is current.
                            line.recalculateForSalePromotion();
                        }

                        // Obliczanie skumulowanej ilości w żądanej jednostce
                        // Pobierz ilość pozycji - w dobranej jednostce
                        result = result.add(isQuantitative ?
                                line.getQuantity(unitId) :
                                line.getNetValueBeforePromotion());
                    }

                    // Quantities keep 4 decimals and values 2. Quantities of 1.5 and 2.25 sum to
                    // 3.7500; values of 10.00 and 5.50 sum to 15.50.
                    result = result.setScale(isQuantitative ? 4 : 2, RoundUtils.Round);
                    break;

                case NumberOfProduct:
                    // Counts lines, not distinct product ids, so two lines of one product count as
                    // two.
                    result = (new BigDecimal(orderedProducts.size())).setScale(0, RoundUtils.Round);
                    break;

                case AllThresholds:
                case AtLeastOneThreshold:
                    for (Map.Entry<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> entry : condition.getDependentConditionThresholdDefinitions().entrySet())
                    {
                        int thresholdDefinitionId = entry.getKey().getSalesPromotionConditionThresholdDefinitionId();

                        // The visited list keeps one evaluation from entering a dependency
                        // threshold twice. Each dependent condition's value is computed once and
                        // cached for getDeterminedValueForCompoundCondtion.
                        if (!enteredThresholdDefinitions.contains(thresholdDefinitionId))
                        {
                            enteredThresholdDefinitions.add(thresholdDefinitionId);
                            SalesPromotionConditionDefinition salesPromotionConditionDefinition = entry.getValue();
                            BigDecimal dependentDeterminedValue =
                                    _determinedValueForCondition.get(salesPromotionConditionDefinition.getConditionDefinitionId());
                            if (dependentDeterminedValue == null)
                            {
                                // Recursion handles nested compound conditions; a nested compound
                                // value is cached as 0, like any compound result of this method.
                                dependentDeterminedValue = determineValueAchievedForCondition(salesPromotionConditionDefinition, enteredThresholdDefinitions);
                                _determinedValueForCondition.put(salesPromotionConditionDefinition.getConditionDefinitionId(), dependentDeterminedValue);
                            }
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /***
     * Zwraca wartość osiągniętą dla definicji warunku, do której należy próg.
     */
    private BigDecimal determineValueAchievedForConditionThresholdDefinitionId(int salesPromotionConditionThresholdDefinitionId) throws Exception
    {
        // Reads _content directly, so content must already be loaded, as it is during
        // calculateBenefits. The result is null when no condition contains the threshold id.
        SalesPromotionConditionDefinition condition = null;
        SalesPromotionConditionDefinition item;
        BigDecimal determinedValue = null;

        // najpierw wyszukaj condition do którego należy threshold
        for (Iterator<SalesPromotionConditionDefinition> iterator = _content.getConditionDefinitionList().iterator(); iterator.hasNext() && condition == null; )
        {
            item = iterator.next();

            if (item.hasThreshold(salesPromotionConditionThresholdDefinitionId))
            {
                condition = item;
            }
        }

        // The first condition containing the threshold supplies the value. A missing cache entry
        // is computed by determineValueAchievedForCondition, which yields 0 for compound
        // conditions.
        if (condition != null)
        {
            int conditionDefinitionId = condition.getConditionDefinitionId();
            List<Integer> enteredThresholdDefinitions = new ArrayList<Integer>();
            determinedValue = _determinedValueForCondition.get(conditionDefinitionId);

            if (determinedValue == null)
            {
                determinedValue = determineValueAchievedForCondition(condition, enteredThresholdDefinitions);
                _determinedValueForCondition.put(conditionDefinitionId, determinedValue);
            }
        }

        return determinedValue;
    }

    /***
     * Oblicz wartosc osiagnieta dla warunku zaleznego
     */
    private BigDecimal getDeterminedValueForCompoundCondtion(
            SalesPromotionConditionDefinition condition,
            boolean onlyForOrderedProducts)
        throws Exception
    {
        // A compound condition's achieved value is a combined multiplicity. Each dependent
        // threshold is re-checked with its own condition's cached value and counts its
        // multiplicity when effective, 0 otherwise. The value is 0 when the condition is not met
        // or has no calculation mode.
        BigDecimal determinedValue = BigDecimal.ZERO;

        MultiplicityCalculationMode multiplicityCalculationMode = condition.getMultiplicityCalculationMode();

        if (multiplicityCalculationMode != null)
        {
            int multiplicity = 0;
            SalesPromotionConditionType conditionType = condition.getConditionType();

            // isEffective starts true for AllThresholds, where one failure clears it, and false
            // for AtLeastOneThreshold, where one success sets it.
            boolean allEffective = conditionType.equals(SalesPromotionConditionType.AllThresholds);
            boolean isEffective = allEffective;

            for (Iterator<Map.Entry<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition>> depIt = condition.getDependentConditionThresholdDefinitions().entrySet().iterator(); depIt.hasNext(); )
            {
                Map.Entry<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> entry = depIt.next();

                SalesPromotionConditionThresholdDefinition dependentThresholdDefinition = entry.getKey();
                SalesPromotionConditionDefinition dependentSalesPromotionConditionDefinition = entry.getValue();
                BigDecimal dependentDeterminedValue = _determinedValueForCondition.get(dependentSalesPromotionConditionDefinition.getConditionDefinitionId());

                if (dependentDeterminedValue != null)
                {
                    int lastAchievedThresholdDefinitionId = dependentSalesPromotionConditionDefinition.getLastAchievedThresholdDefinitionId(dependentDeterminedValue, dependentThresholdDefinition);
                    SalesPromotionConditionThreshold threshold = checkConditionThreshold(onlyForOrderedProducts, dependentDeterminedValue, lastAchievedThresholdDefinitionId, dependentThresholdDefinition, true);

                    // Only a returned threshold for this exact definition counts. A null return,
                    // from a threshold that neither existed nor was reached, fails an
                    // AllThresholds condition.
                    if (threshold != null && threshold.getSalesPromotionConditionThresholdDefinitionId() == dependentThresholdDefinition.getSalesPromotionConditionThresholdDefinitionId())
                    {
                        int thresholdMultiplicity;

                        if (threshold.isEffective())
                        {
                            thresholdMultiplicity = threshold.getMultiplicity();
                        }
                        else
                        {
                            thresholdMultiplicity = 0;
                        }

                        if (allEffective)
                        {
                            // With AllThresholds and dependency multiplicities of 3, 2 and 4,
                            // MINIMUM gives 2, MAXIMUM gives 4 and SUM gives 9. One multiplicity
                            // of 0 makes the whole value 0.
                            isEffective &= thresholdMultiplicity > 0;
                        }
                        else
                        {
                            isEffective |= thresholdMultiplicity > 0;
                        }

                        if (isEffective)
                        {
                            switch (condition.getMultiplicityCalculationMode())
                            {
                                case MINIMUM:
                                    // A multiplicity of 0 doubles as "not set yet", so the first
                                    // effective value is taken as the starting minimum.
                                    if (multiplicity == 0 || thresholdMultiplicity < multiplicity)
                                    {
                                        multiplicity = thresholdMultiplicity;
                                    }
                                    break;

                                case MAXIMUM:
                                    if (thresholdMultiplicity > multiplicity)
                                    {
                                        multiplicity = thresholdMultiplicity;
                                    }
                                    break;

                                case SUM:
                                    multiplicity += thresholdMultiplicity;
                                    break;
                            }
                        }
                    }
                    else if (allEffective)
                    {
                        isEffective = false;
                    }
                }
                else if (allEffective)
                {
                    // A dependency whose condition has no cached achieved value fails an
                    // AllThresholds condition; for AtLeastOneThreshold it is just skipped.
                    isEffective = false;
                }
            }

            // An unmet condition keeps the zero set at the start, so none of its thresholds with a
            // positive value is reached.
            if (isEffective)
            {
                determinedValue = BigDecimal.valueOf(multiplicity);
            }
        }


        return determinedValue;
    }

    /***
     * Zwraca nazwę warunku, który tworzy zapętlenie warunków zależnych
     */
    private String getNameOfLoopCondition(@NonNull SalesPromotionConditionDefinition compoundConditionDefinition,
            @NonNull List<Integer> enteredThresholdDefinitions)
            throws Exception
    {
        // Depth-first walk over dependency thresholds that records visited threshold ids. It
        // returns the name of the condition owning the first threshold met a second time, or null
        // when there is none.
        String conditionName = null;

        Map<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> map = compoundConditionDefinition.getDependentConditionThresholdDefinitions();
        for (Iterator<Map.Entry<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition>> it = map.entrySet().iterator();
             conditionName == null && it.hasNext(); )
        {
            Map.Entry<SalesPromotionConditionThresholdDefinition, SalesPromotionConditionDefinition> entry = it.next();

            SalesPromotionConditionThresholdDefinition salesPromotionConditionThresholdDefinition = entry.getKey();
            SalesPromotionConditionDefinition salesPromotionConditionDefinition = entry.getValue();
            int thresholdDefinitionId = salesPromotionConditionThresholdDefinition.getSalesPromotionConditionThresholdDefinitionId();

            // The visited list is shared by every branch of one walk, so reaching a threshold
            // again by a second path is reported as well.
            if (enteredThresholdDefinitions.contains(thresholdDefinitionId))
            {
                conditionName = salesPromotionConditionDefinition.getName();
            }
            else
            {
                enteredThresholdDefinitions.add(thresholdDefinitionId);

                // Only compound dependencies are descended into; simple conditions end their
                // branch.
                if (salesPromotionConditionDefinition.isCompoundCondition())
                {
                    conditionName = getNameOfLoopCondition(salesPromotionConditionDefinition, enteredThresholdDefinitions);
                }
            }
        }

        return conditionName;
    }

    /***
     * Lista zamówionych pozycji dla definicji warunku
     */
    private List<BasicDocumentLine> getOrderedProductsFromConditionProductList (
            SalesPromotionConditionDefinition condition) throws Exception
    {
        // Returns the document lines that count toward the condition, in document order.
        List<BasicDocumentLine> result = new ArrayList<BasicDocumentLine>();
        boolean actionForAllProducts = condition.isActionForAllProducts();

        for (BasicDocumentLine line : _document.getLines())
        {
            if (line.isQuantitySet() && (line.getIsInPromotion() == 1 || _isPromotedDocumentMode))
            {
                /* Sprawdzenie czy produkt z pozycji należy do warunku */
                boolean productForCondition = actionForAllProducts || condition.isProductInCondition(line.getProductId());

                if (productForCondition)
                {
                    result.add(line);

                    if (_isPromotedDocumentMode)
                    {
                        // In promoted-document mode, qualifying lines are flagged as in the
                        // promotion, so later calls include them even after the mode is switched
                        // off.
                        line.setIsInPromotion(1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Pobranie ceny z cennika
     */

    private Price findPrice(Integer productId, Integer productCatalogId, Integer priceListId, Integer priceTypeId)
            throws Exception
    {
        // Gathers price element ids from every rule set of the price list whose rules hold, then
        // lets the repository pick the element with the wanted price type and tax. Rules are
        // checked with this promotion as context.
        List<Integer> priceCollection = new ArrayList<Integer>();

        Map<Integer, List<Integer>> priceRuleSetCollection = 
                _priceListRepository.loadPriceRuleSetCollectionOnePriceList(priceListId, productId, productCatalogId);

        RulesChecker rulesChecker = new RulesChecker(this);

        for (Map.Entry<Integer, List<Integer>> priceRuleSetEntry : priceRuleSetCollection.entrySet()) {

            int ruleSetId = priceRuleSetEntry.getKey();
            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

            // Rule sets unknown to RulesManager are skipped here, unlike findRuleSetValue, which
            // counts them as true.
            if (ruleSet != null && rulesChecker.getRulesResult(ruleSetId)) {
                priceCollection.addAll(priceRuleSetEntry.getValue());
            }
        }

        // Clears the checker's cached rule results once all rule sets of this list are evaluated.
        rulesChecker.clearRulesResultCache();

        Price lastPrice = _priceListRepository.getPriceElementWithPriceTypeAndTax(priceCollection, 
                priceTypeId, productId, productCatalogId);

        return lastPrice;
    }

    /***
     * Stwórz benefity gratisowe zawsze ze wszystkich progów
     */
    private List<SalesPromotionGiftBenefit> getCalculatedGiftBenefitCollection()
    {
        // Combined in HashMap order of the thresholds. Deleted thresholds and deleted gift
        // benefits are left out.
        List<SalesPromotionGiftBenefit> result = new ArrayList<SalesPromotionGiftBenefit>();

        for (Map.Entry<Integer, SalesPromotionConditionThreshold> item : _conditionTresholdCollection.entrySet())
        {
            SalesPromotionConditionThreshold threshold = item.getValue();

            if (!threshold.getState().equals(EntityState.Deleted))
            {
                List<SalesPromotionGiftBenefit> thresholdGiftBenefitCollection = threshold.getUndeletedGiftBenefitCollection();
                result.addAll(thresholdGiftBenefitCollection);
            }
        }

        return result;
    }

    /**
     * Settlement price caches keyed by product id, holding net first and gross second. Freebies
     * and other gift types use separate maps because they are priced from different lists, and
     * nothing in this class clears either map.
     */
    private Map<Integer, Pair<BigDecimal, BigDecimal>> _freeGiftPriceMap = new HashMap<Integer, Pair<BigDecimal, BigDecimal>>();
    private Map<Integer, Pair<BigDecimal, BigDecimal>> _freebiePriceMap = new HashMap<Integer, Pair<BigDecimal, BigDecimal>>();

    /***
     * Ustaw efektywność progu bez benefitów
     */
    private void calculateThresholdWithoutBenefits(int lastAchievedThresholdDefinitionId, 
            @NonNull SalesPromotionConditionThresholdDefinition thresholdDefinition, 
            @NonNull SalesPromotionConditionThreshold threshold)
        throws Exception
    {
        // Without benefits, a reached threshold is effective only when it is the condition's last
        // achieved threshold.
        threshold.setEffective(
                lastAchievedThresholdDefinitionId ==
                        thresholdDefinition.getSalesPromotionConditionThresholdDefinitionId());
    }

    /***
     * Oblicza liczbę opakowań
     */
    public int getCalculatedNumberOfPackage(BasicDocument document)
        throws Exception
    {
        // Reads each set product's amount per set from content, which may load it. The count is
        // returned only; this method does not store it in _numberOfPackages.
        Map<Integer, Pair<Integer, Integer>> productsInPackage = getContent().getProductsInPackage();
        return getCalculatedNumberOfPackage(document, productsInPackage);
    }

    /**
     * Ograniczenie liczbowe dla benefitów - sprawdz i zmodyfikuj wszystkie benefity
     * zgodnie z informacjami o ograiczeniach liczbowych.
     */
    private void checkBenefitRestrictions()
        throws Exception
    {
        // Applies the active restriction definitions to every gift benefit of every threshold,
        // deleted ones included. Modifiable benefits get their quantity or maximum quantity
        // capped.
        for(Iterator<Map.Entry<Integer, SalesPromotionConditionThreshold>> thresholdIterator = getConditionTresholdCollection().entrySet().iterator(); thresholdIterator.hasNext(); )
        {
            Map.Entry<Integer, SalesPromotionConditionThreshold> entry = thresholdIterator.next();
            SalesPromotionConditionThreshold threshold = entry.getValue();

            List<SalesPromotionGiftBenefit> gifts = threshold.getGiftBenefitList();

            for(Iterator<SalesPromotionGiftBenefit> giftIterator = gifts.iterator(); giftIterator.hasNext(); )
            {
                SalesPromotionGiftBenefit benefit = giftIterator.next();

                SalesPromotionContent content = getContent();
                List<SalesPromotionBenefitRestrictionDefinition> restrictionConfiguration = content.getSalesPromotionBenefitRestrictionConfiguration();

                if(restrictionConfiguration != null && !restrictionConfiguration.isEmpty())
                {
                    boolean handled = false;

                    for(Iterator<SalesPromotionBenefitRestrictionDefinition> restrictionIterator = restrictionConfiguration.iterator(); restrictionIterator.hasNext(); )
                    {
                        SalesPromotionBenefitRestrictionDefinition restrictionDefinition = restrictionIterator.next();

                        if(restrictionDefinition.isActive())
                        {
                            List<Pair<Integer, Integer>> restrictionElements = restrictionDefinition.getElementDefinition();

                            // A restriction tied to a threshold takes that threshold's current
                            // multiplicity. Thresholds must therefore be calculated before this
                            // runs, as calculateBenefits does.
                            if(restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId() != null)
                            {
                                SalesPromotionConditionThreshold threshold2 = getConditionTresholdCollection().get(restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId());

                                if(threshold2 != null)
                                {
                                    Integer multiplicity = threshold2.getMultiplicity();
                                    restrictionDefinition.setMultiplicity(multiplicity);
                                }
                            }

                            BigDecimal restrictionQuantity = restrictionDefinition.getQuantity();

                            if(!handled &&
                                    restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(SalesPromotionBenefitRestrictionType.BenefitsCount))
                            {
                                if(restrictionElements.size() == 1)
                                {
                                    Pair<Integer, Integer> element = restrictionElements.get(0);
                                    Integer entityId = element.first;
                                    Integer entityElementId = element.second;
                                    SalesPromotionGiftType restrictionGiftType;

                                    // A restriction element of the Gratis entity matches freebies;
                                    // any other entity id is matched against free gifts.
                                    if(entityId.equals(EntityType.Gratis.getValue()))
                                    {
                                        restrictionGiftType = SalesPromotionGiftType.Freebie;
                                    }
                                    else
                                    {
                                        restrictionGiftType = SalesPromotionGiftType.FreeGift;
                                    }

                                    // Caps a modifiable benefit of the matching type and element
                                    // only when its quantity exceeds the limit. With a limit of 5
                                    // and a quantity of 8, a user-changed benefit gets a maximum
                                    // of 5 and any other gets quantity 5; a quantity of 5 is left
                                    // alone.
                                    if(restrictionGiftType.equals(benefit.getSalesPromotionGiftType()) &&
                                        entityElementId.equals(benefit.getEntityElementId()) &&
                                            benefit.getDefinition().getAllowModification().equals(1) &&
                                                benefit.getQuantity().compareTo(restrictionQuantity) > 0 &&
                                                    restrictionDefinition.getUnitId() != null)
                                    {
                                        if (benefit.getWasChangedByUser())
                                        {
                                            benefit.setMaxQuantity(restrictionQuantity);
                                        }
                                        else
                                        {
                                            benefit.setQuantity(restrictionQuantity);
                                        }
                                        // handled stops later single-element restrictions from
                                        // capping the same benefit again, so the first active
                                        // matching restriction wins.
                                        handled = true;
                                    }
                                }
                            }

                            if(benefit.getDefinition().getAllowModification().equals(1) &&
                                    restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(SalesPromotionBenefitRestrictionType.BenefitsCount) &&
                                            restrictionDefinition.getUnitId() != null)
                            {
                                for(Iterator<Pair<Integer, Integer>> elementIterator = restrictionElements.iterator(); elementIterator.hasNext(); )
                                {
                                    Pair<Integer, Integer> element = elementIterator.next();

                                    // Matches by element id only, without the gift type check used
                                    // above, and sets just the maximum quantity.
                                    if(element.second.equals(benefit.getEntityElementId()))
                                    {
                                        benefit.setMaxQuantity(restrictionQuantity);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * Sprawdź czy promocja zawiera warunek zawsze spełniony
     */
    public boolean isAnyAlwaysTrueCondition()
            throws Exception
    {
        // Stops at the first AlwaysTrue condition; the else branch only resets false while
        // searching. The result is false when there is no content.
        boolean result = false;
        SalesPromotionContent content = getContent();

        if (content != null)
        {
            for (Iterator<SalesPromotionConditionDefinition> iterator = content.getConditionDefinitionList().iterator(); !result && iterator.hasNext();)
            {
                SalesPromotionConditionDefinition condition = iterator.next();

                if (condition.getConditionType() == SalesPromotionConditionType.AlwaysTrue)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /***
     * Sprawdź czy spełniono warunki promptujace
     */
    public boolean isAnyPromptThresholdReached()
            throws Exception
    {
        // Re-checks thresholds for ordered products first, reusing cached values for simple
        // conditions. It then returns true as soon as one condition has an existing threshold
        // whose prompt rule set holds.
        boolean result = false;
        SalesPromotionContent content = getContent();

        if (content != null)
        {
            for (SalesPromotionConditionDefinition condition: content.getConditionDefinitionList())
            {   // sprawdzenie warunków zależnych od nich
                checkConditionThresholds(condition, true);
            }

            Map<Integer, Boolean> ruleSetsValues = new HashMap<Integer, Boolean>();
            List<SalesPromotionConditionDefinition> conditionList = content.getConditionDefinitionList();

            for (Iterator<SalesPromotionConditionDefinition> iterator = conditionList.iterator(); iterator.hasNext() && !result; )
            {
                SalesPromotionConditionDefinition condition = iterator.next();
                List<SalesPromotionConditionThresholdDefinition> thresholdList = condition.getConditionThresholdDefinitionList();

                result = isAnyThresholdReachedForPromptRuleSet(thresholdList, ruleSetsValues);
            }
        }

        return result;
    }

//endregion Metody techniczne

    public void setPromotedDocumentMode(boolean isPromotedDocumentMode)
    {
        // In this mode, lines with a quantity count for their condition whatever their
        // in-promotion flag, and qualifying lines get flagged as in the promotion.
        this._isPromotedDocumentMode = isPromotedDocumentMode;
    }


    public boolean isCalculated()
    {
        // Stored as an int; only the value 1 counts as calculated.
        return (_isCalculated == 1);
    }

    public void setIsCalculated(int isCalculated)
            throws Exception
    {
        _isCalculated = isCalculated;
        modified();
    }




    //region Metody walidujace poprawnosc definicji promocji

    private static final String SALES_PROMOTION_NOT_POSSIBLE_TEXT = Dictionary.getInstance()
            .translate("624d24dd-4ef5-4084-8995-108c65ff018f",
                    "Realizacja promocji nie jest możliwa.",
                    ContextType.UserMessage);
    /**
     * The %s placeholder receives the looping condition's name through String.format in
     * isPromotionCorrrect.
     */
    private static final String SALES_PROMOTION_LOOP_EXCEPTION_TEXT = Dictionary.getInstance()
            .translate("db56ce50-78f0-4394-b00e-cf52656d6a34",
                    "Zapętlił się warunek promocji - [%s].",
                    ContextType.UserMessage);
    private static final String CONTACT_WITH_ADMINISTRATOR_TEXT = Dictionary.getInstance()
            .translate("1d61586a-25ac-4eb8-9aa0-62050b639c18",
                    "Skontaktuj się z Administratorem.",
                    ContextType.UserMessage);


    /***
     * Sprawdź czy definicja promocji nie zawiera zapętlonych warunków
     * @param errorMessage Opis wykrytych błędów
     * @return Czy definicja promocji jest poprawna
     */
    public boolean isPromotionCorrrect(@NonNull StringBuilder errorMessage)
            throws Exception
    {
        // Checks only compound conditions and stops at the first loop. On failure it appends three
        // lines to errorMessage: not possible, the loop with the condition's name, and contact the
        // administrator.
        boolean result = true;
        SalesPromotionContent salesPromotionContent = this.getContent();
        SalesPromotionConditionType conditionType;
        String conditionName = null;
        List<Integer> enteredThresholdDefinitions = new ArrayList<Integer>();

        for (Iterator<SalesPromotionConditionDefinition> iterator = salesPromotionContent.getConditionDefinitionList().iterator();
             result && iterator.hasNext(); )
        {
            SalesPromotionConditionDefinition condition = iterator.next();

            if (!condition.isCompoundCondition())
            {
                continue;
            }

            conditionType = condition.getConditionType();

            switch (conditionType)
            {
                case AllThresholds:
                case AtLeastOneThreshold:
                    // The visited list is reset for each compound condition, so a threshold shared
                    // by two separate compound conditions is not taken for a loop.
                    enteredThresholdDefinitions.clear();
                    conditionName = getNameOfLoopCondition(condition, enteredThresholdDefinitions);

                    result = (conditionName == null);
                    break;
            }
        }

        if (!result)
        {
            errorMessage.append(SALES_PROMOTION_NOT_POSSIBLE_TEXT).append("\n")
                    .append(String.format(SALES_PROMOTION_LOOP_EXCEPTION_TEXT, conditionName)).append("\n")
                    .append(CONTACT_WITH_ADMINISTRATOR_TEXT);
        }

        return result;
    }

    /***
     * Sprawdź czy ilość jest poprawna dla promocji zestawowej
     */
    public boolean isValidQuantityForSetPromotion(int productId, Integer pseudoQuantity)
            throws Exception
    {
        // Any quantity is valid for a promotion that is not a set promotion. Set promotions
        // delegate the check to content, and getContent may load content and conditions first.
        boolean result = !getContent().isSetPromotion();

        if (!result)
        {
            result = getContent().isValidQuantityForSetPromotion(productId, pseudoQuantity);
        }

        return result;
    }

    /***
     * Sprawdź, czy produkt należy do promocji
     */
    public boolean isInPromotion(int productId)
        throws Exception
    {
        boolean result;

        // Delegates to content; getContent may load the content and its conditions on first use.
        result = getContent().isInPromotion(productId);

        return result;
    }

//endregion
}
