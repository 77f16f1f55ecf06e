package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.repository.addresscollection.AddressCollectionAssignmentRepository;
import mobile.touch.repository.document.DocumentDiscountDefinitionRepository;

import neon.core.entity.IDynamicEntitySupport;

/**
 * Podstawowy dokument.
 */
public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    private static final Entity ENTITY;
    
    private final List<BasicDocumentLine> _lines;
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises;
    private OnValueChanged _onAddLine;
    
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();
    private SalesPromotion _salesPromotion;
    private OnApplySalesPromotion _applySalesPromotion;
    private OnApplyShoppingCart _onApplyShoppingCart;
    private boolean _shoppingCartApplied;
    
    private Integer _salesPromotionDefinitionId;
    private boolean _salesPromotionContext;
    
    private Boolean _autoSortAddedPosition;

    private BasicDocument _sourceDocument;
    private final List<Object[]> _suggestedPromotion;
    private OnApplySuggestedPromotion _onApplySuggestedPromotion;
    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;
    
    private boolean _isAnyCloseToBeRealizedPromotion;
    private boolean _isAnySuggestedPromotion;
    private final List<Object[]> _closeToBeRealizedPromotion;
    
    private boolean _wrongSupplier;
    
    {
        _closeToBeRealizedPromotion = new ArrayList<Object[]>();
        _suggestedPromotion = new ArrayList<Object[]>();
        _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
        _lines = new ArrayList<BasicDocumentLine>();
    }
    
    /*********************************** METHOD ***************************************/
    
    /**
     * Konstruktor.
     */
    public BasicDocument()
    {
        super(ENTITY);

        // Registers Document as a parent entity type in addition to this entity.
        this._parentEntities.add(EntityType.Document.getEntity());
    }

    public static BasicDocument find_2(int id) throws Exception {
        EntityIdentity entityIdentity = new EntityIdentity("Id", id);

        // Looks up by the "Id" key, and the result is cast to BasicDocument.
        return (BasicDocument)EntityElementFinder.find(entityIdentity, ENTITY);
    }
    
    // -------------------------------- DOMAIN ---------------------------------------
    
    /**
     * Inicjalizacja encji.
     */
    @Override
    public void afterCreation() throws Exception
    {
        super.afterCreation();

        // True only if a promotion definition id was already set when creation finished. Later
        // calls to setSalesPromotionDefinitionId do not change it.
        _salesPromotionContext = _salesPromotionDefinitionId != null;
    }
    
    /**
     * Dodaje kolekcję adresów do dokumentu lub do powiązanego polecenia obsługi dostępności.
     */
    @Override
    public void addAddressCollection(AddressCollection addressCollection) throws Exception
    {
        //Inicjalizacja kolekcji wszystkich adrsów na dokumencie
        this.getAddressCollections();
        Integer addressCollectionDefinitionDefinitionId = addressCollection.getAddressCollectionDefinitionId();
        
        //Sprawdzenie czy typ kolekcji przypisany do definicji dokumentu
        AddressCollectionAssignmentRepository repo = new AddressCollectionAssignmentRepository(null);
        Map<Integer, AddressCollectionDefinition> assignedAddressCollectionDefinition = repo.getAssignedAddressColletionDefinitions(this);
        // A collection type assigned to this document's definition is stored here. Otherwise it
        // goes to the related availability check document if that definition has the type. If
        // neither has it, the collection is not added anywhere.
        if (assignedAddressCollectionDefinition.containsKey(addressCollectionDefinitionDefinitionId))
        {
            super.addAddressCollection(addressCollection);
        }
        else
        {
            //Sprawdzanie czy zamówienie dotyczy polecenia obsługi dostępności
            if (this._relatedAvailabilityCheckDocument != null)
            {
                //Sprawdzenie czy definicja polecenia obsługi dostępności ma przypisany ten typ kolekcji adresów
                Map<Integer, AddressCollectionDefinition> availAddressCollectionDefinition = repo.getAssignedAddressColletionDefinitions(this._relatedAvailabilityCheckDocument);
                if (availAddressCollectionDefinition.containsKey(addressCollectionDefinitionDefinitionId))
                {
                    this._relatedAvailabilityCheckDocument.addAddressCollection(addressCollection);
                }
            }
        }
    }
    
    /**
     * Dodaje listę nagród dodanych w ramach warunków promocji do dokumentu.
     * 
     * @param giftBenefits
     *            lista nagród
     */
    public void addAllGiftBenefits(List<SalesPromotionGiftBenefit> giftBenefits)
    {
        // Appends without checking for duplicates.
        this._giftBenefits.addAll(giftBenefits);
    }
    
    /**
     * Dodaje pozycje dokumentu.
     * 
     * @param lines
     *            lista pozycji dokumentu
     */
    public void addAllLines(List<BasicDocumentLine> lines) throws Exception
    {
        // Lines without a gift benefit id go to _lines. Gift lines go only into _gratises, keyed
        // by (threshold definition id, product id), so a later gift line with the same pair
        // replaces the earlier one. A gift line whose benefit is not found lands in neither
        // collection, but still gets this document as owner below.
        for (BasicDocumentLine line : lines)
        {
            Integer sourceId = line.getSalesPromotionGiftBenefitId();
            
            if (sourceId == null)
            {
                this._lines.add(line);
            }
            else
            {
                SalesPromotionGiftBenefit gb = this.getGiftBenefit(sourceId);
                
                if (gb != null)
                {
                    int productCatalogEntryId = gb.getEntityElementId();
                    
                    Integer thresholdDefinitionId = gb.getSalesPromotionConditionThresholdDefinitionId();
                    
                    line.setProductId(productCatalogEntryId);
                    line.setSalesPromotionConditionThresholdDefinitionId(thresholdDefinitionId);
                    line.setSalesPromotionGiftBenefit(gb);
                    
                    Pair<Integer, Integer> thresholdProductPair = new Pair<Integer, Integer>(thresholdDefinitionId, productCatalogEntryId);
                    this._gratises.put(thresholdProductPair, line);
                }
            }
        }
        
        for (BasicDocumentLine documentLine : lines)
        {
            documentLine.setOwnerEntity(this);
        }
        
        // Runs after the owner is set and before calculateValues, so the totals are computed with
        // the header discount as updated for the new lines.
        this.updateHeaderDiscountPercent(this.getHeaderDiscountPercent());
        
        this.calculateValues();
        this.onPropertyChange("Quantity", this.getQuantity());
    }
    
    /**
     * Dodaje informację o promocji bliskiej realizacji.
     * 
     * @param closeToBeRealizedPromotion
     *            dane promocji
     */
    public void addCloseToBeRealizedPromotion(Object[] closeToBeRealizedPromotion)
    {
        // ArrayList.add always returns true, so the flag turns true on the first call and is never
        // reset here.
        this._isAnyCloseToBeRealizedPromotion = this._closeToBeRealizedPromotion.add(closeToBeRealizedPromotion);
    }
    
    /**
     * Dodaje pozycje podarunkowe dokumentu.
     * 
     * @param gratises
     *            lista pozycji dokumentu podarunkowych
     */
    public void addGratises(Map<Pair<Integer, Integer>, BasicDocumentLine> gratises)
    {
        // Entries with a key that is already present replace the existing lines.
        this._gratises.putAll(gratises);
    }
    
    @Override
    public void addNewLine(DocumentLine documentLine) throws Exception
    {
        // Callers must pass a BasicDocumentLineEx, otherwise the cast throws ClassCastException.
        BasicDocumentLineEx basicDocumentLineEx = (BasicDocumentLineEx)documentLine;

        // The line kept in _lines is this new BasicDocumentLine, built with this document. The
        // passed line only has its values copied into it and persisted.
        BasicDocumentLine basicDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        
        basicDocumentLineEx.setBasicLineWithoutRewritingValues(basicDocumentLine);
        
        Integer productId = basicDocumentLineEx.getProductCatalogEntryId();
        
        // Serial number takes precedence over batch, and only one of them is excluded for the
        // product, depending on the document detail level.
        if (this.isProductAndSerialNumber())
        {
            String serialNumber = basicDocumentLineEx.getSerialNumber();
            
            this.excludeSerialNumberForProduct(productId, serialNumber);
        }
        else if (this.isProductAndBatch())
        {
            Integer batchId = basicDocumentLineEx.getBatchId();
            
            this.excludeBatchIdForProduct(productId, batchId);
        }
        
        basicDocumentLineEx.persistBaseEntityValues();
        
        this._lines.add(basicDocumentLine);
        
        documentLine.setOwnerEntity(this);
        
        this.setSelectedLine(basicDocumentLine);
        
        // The add-line listener is optional.
        if (this._onAddLine != null) 
        {
            this._onAddLine.changed();
        }
        
        this.onPropertyChange("Quantity", this.getQuantity());
    }
    
    @Override
    public void addProductWithDefaultValue(Integer productId, Boolean availability, BigDecimal quantity)
    {
        super.addProductWithDefaultValue(productId, availability, quantity);

        if (this._relatedAvailabilityCheckDocument != null)
        {
            this._relatedAvailabilityCheckDocument.addProductWithDefaultValue(productId, availability, quantity);
        }
    }
    
    /**
     * Dodaje sugerowaną promocję.
     * 
     * @param suggestedPromotion
     *            dane promocji
     */
    public void addSuggestedPromotion(Object[] suggestedPromotion)
    {
        // ArrayList.add always returns true, so the flag turns true on the first call and is never
        // reset here.
        this._isAnySuggestedPromotion = this._suggestedPromotion.add(suggestedPromotion);
    }
    
    @Override
    public boolean afterPersistSupplierDocument() throws Exception
    {
        boolean result = super.afterPersistSupplierDocument();
        
        // Values are recalculated only when the base class reports success.
        if (result)
        {
            this.calculateValues();
        }
        
        return result;
    }
    
    /**
     * Odświeża dokument źródłowy po realizacji sugerowanych promocji.
     */
    public void afterSuggestedPromotionRealization() throws Exception
    {
        List<Integer> compliantProducts = null;
        
        // modifyDataSourceForLine returns the index the scan continues from, and the loop then
        // adds one, so that method decides whether lines are skipped or revisited. _sourceDocument
        // must be set before this is called.
        List<BasicDocumentLine> sourceLines = this._sourceDocument.getLines();
        for (int i = 0; i < sourceLines.size(); i++)
        {
            BasicDocumentLine sourceLine = sourceLines.get(i);
            i = this.modifyDataSourceForLine(sourceLines, i, sourceLine);
        }
        
        boolean hasSelectedLines = this._sourceDocument.hasSelectedLines();
        
        if (hasSelectedLines)
        {
            this._sourceDocument.invokeInventoryEntryChanged();
            this._sourceDocument.reloadBudgetsForProducts();
        }
        
        boolean isProductScopeLogModeOn = false;
        List<ProductScope> productScopeList = this.getProductScopeList();
        
        if (productScopeList != null)
        {
            Iterator<ProductScope> iterator = productScopeList.iterator();
            // Stops at the first scope whose log mode is not NoSave.
            while (iterator.hasNext() && !isProductScopeLogModeOn)
            {
                ProductScope productScope = iterator.next();
                isProductScopeLogModeOn = productScope.getProductScopeLogMode() != ProductScopeLogMode.NoSave;
            }
            
            // Compliant products are collected only for a non-editable document with logging on.
            // Otherwise null is passed to applyPromotion below.
            if (!this.isEditableDocument() && isProductScopeLogModeOn)
            {
                for (BasicDocumentLine line : this.getLines())
                {
                    if (line.isCompliant())
                    {
                        if (compliantProducts == null)
                        {
                            compliantProducts = new ArrayList<Integer>();
                        }
                        
                        compliantProducts.add(line.getProductId());
                    }
                }
            }
        }
        
        // These steps run only when the source document has selected lines. Values are
        // recalculated last, after the count increase and the back-to-standard callback.
        if (hasSelectedLines)
        {
            this._sourceDocument.incrasePromotionalDocumentCount();
            
            OnValueChanged onPositionListChanged = this._sourceDocument.getOnBackToStandardDocument();
            if (onPositionListChanged != null)
            {
                onPositionListChanged.changed();
            }
            
            this._sourceDocument.calculateValues();
        }
        
        OnCalculatePromotion onCalculateSuggestedPromotion = this._sourceDocument.getOnCalculateSuggestedPromotion();
        if (onCalculateSuggestedPromotion != null)
        {
            onCalculateSuggestedPromotion.afterCalculating();
        }
        
        if (this._onApplySuggestedPromotion != null)
        {
            this._onApplySuggestedPromotion.applyPromotion(compliantProducts);
        }
    }
    
    /**
     * Dostarcza informację czy definicja dokumentu pozwala na powielanie produktów.
     */
    public Boolean allowProductMultiplication()
    {
        // _documentDefinition must be loaded before this is called.
        return _documentDefinition.allowProductMultiplication();
    }
    
    // -------------------------------- DOMAIN ---------------------------------------
    
    /**
     * Aplikuje dane promocji do dokumentu.
     * 
     * @param params
     *            parametry
     */
    public void applySalesPromotion(Object params) throws Exception
    {
        EntityData args = (EntityData)params;

        Integer sourceDefinitionId = (Integer)args.getValue(EntityType.SalesPromotionDefinition.getEntity(), "SalesPromotionDefinitionId");

        // Without a definition id in the arguments, nothing is changed and no listener is called.
        if (sourceDefinitionId != null)
        {
            this.setSalesPromotionDefinitionId(sourceDefinitionId);
            SalesPromotion salesPromotionEntity = this.getSalesPromotion();
            
            //sprawdzenie czy ustawiony dostawca jest prawidłowy dla promocji
            if (this.getSupplierPartySummaryId() != null && salesPromotionEntity != null)
            {
                // An invalid supplier is cleared and _wrongSupplier is raised. Nothing in this
                // class lowers the flag again.
                if (!this.isSetValidSupplier(salesPromotionEntity.getSalesPromotionDefinitionId()))
                {
                    this.setSupplierPartySummaryId(null);
                    this._wrongSupplier = true; 
                }
            }

            if (_applySalesPromotion != null)
            {
                _applySalesPromotion.beforeApplySalesPromotion();
            }
            
            if (salesPromotionEntity != null)
            {
                // Promoted mode is on only while the promotion is realized and every line's price
                // and discount is recalculated.
                salesPromotionEntity.setPromotedDocumentMode(true);
                this.realizeSalesPromotion(true);
                
                for (BasicDocumentLine line : this._lines)
                {
                    line.recalculatePriceAndDiscount(true);
                }
                
                salesPromotionEntity.setPromotedDocumentMode(false);
                
                this.reloadSalesPromotionDefinitionDocumentDefaultValues();
            }
            
            // Runs even when no promotion entity was found, so the header discount is recomputed
            // for any non-null definition id.
            this.calculateDefaultHeaderDiscount();
            
            if (_applySalesPromotion != null)
            {
                _applySalesPromotion.afterApplySalesPromotion();
            }
        }
    }
    
    /**
     * Aplikuje koszyk do dokumentu promocyjnego.
     */
    public void applyShoppingCart() throws Exception
    {
        if (this._onApplyShoppingCart != null)
        {
            this._onApplyShoppingCart.applyShoppingCart();
            
            // The flag is set only when a listener exists, so without one the cart counts as not
            // applied.
            this._shoppingCartApplied = true;
        }
    }
    
    /**
     *  Sprawdza czy dla tej samej definicji dokumentu poziom atomowosci seryjny jest ustawiony dla definicji i inwentaryzacji. 
     */
    public boolean areDocumentAndInventoryDetailLevelsCorrect()
    {
        DocumentDetailLevel inventoryDetailLevel = this.getInventoryDetailLevel();
        DocumentDetailLevel definitionDetailLevel = this.getDocumentDefinition().getDocumentDetailLevel();
        
        if (inventoryDetailLevel != null && definitionDetailLevel != null)
        {
            // Returns true only when both levels are set and equal, and both are
            // ProductAndSerialNumber or both are ProductInstance. Any null level gives false.
            if ((inventoryDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber) && 
                definitionDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)) ||
                (inventoryDetailLevel.equals(DocumentDetailLevel.ProductInstance) && 
                definitionDetailLevel.equals(DocumentDetailLevel.ProductInstance)))
            {
                return true;    
            }   
        }
     
        return false;
    }
    
    /**
     * Dostarcza informacje czy nowa pozycja ma byc od razu sortowana. 
     */
    public boolean autoSortAddedPosition() throws Exception
    {
        boolean autoSortAddedPosition = false;
        
        // The result is cached on the first call. Later changes to the parameter or to
        // _relatedAvailabilityCheckDocument have no effect on this document.
        if (this._autoSortAddedPosition == null)
        {
            AppParameterValueManager appParamValueManager = AppParameterValueManager.getInstance();
            // parametr aplikacyjny 297, wartość -3438 włącza sortowanie
            IAppParameterValue appParamValue = appParamValueManager.getAppParameterValue(297, _documentDefinitionId, this);

            if (appParamValue != null && appParamValue.hasValue())
            {
                autoSortAddedPosition = (appParamValue.getValueAsInt() == -3438);
            }

            // Sorting stays off whenever the document is tied to an availability check document,
            // whatever the parameter says.
            if (autoSortAddedPosition && this._relatedAvailabilityCheckDocument == null)
            {
                autoSortAddedPosition =  true;
            }
            else
            {
                autoSortAddedPosition =  false;
            }

            this._autoSortAddedPosition = autoSortAddedPosition;
        }
        else
        {
            autoSortAddedPosition = this._autoSortAddedPosition;
        }
        
        return autoSortAddedPosition;
    }
    
    /**
     * Realizuje jeszcze nieobliczoną promocję, gdy pozycje są pokazywane w kroku 1. 
     */
    public void automaticRealizeSalesPromotion() throws Exception
    {
        // getUIShowPositionsStep must not be null here.
        if (this.getUIShowPositionsStep().intValue() == 1)
        {
            SalesPromotion salesPromotion = this.getSalesPromotion();
            
            // Skipped once the promotion is calculated, so repeated calls do not realize it again.
            if (salesPromotion != null && salesPromotion.isCalculated() == false)
            {
                salesPromotion.setPromotedDocumentMode(true);
                this.realizeSalesPromotion(true);

                salesPromotion.setPromotedDocumentMode(false);
            }
        }
    }
    
    /**
     * Metoda wykonywana przed walidacją; nie wywołuje logiki klasy bazowej.
     */
    @Override
    public void beforeValidatePositions() throws Exception
    {
    }
    
    /**
     * Wylicza domyślny rabat nagłówkowy dokumentu.
     */
    public void calculateDefaultHeaderDiscount() throws Exception
    {
        DocumentDiscountDefinitionRepository documentDiscountDefinitionRepository = new DocumentDiscountDefinitionRepository(null);

        SalesPromotionDefinition sourcePromitionDefinition = this.getSalesPromotionDefinition();
        
        Integer sourcePromotionDefinitionTypeId = null;
        
        if (sourcePromitionDefinition != null)
        {
            sourcePromotionDefinitionTypeId = sourcePromitionDefinition.getTypeId(); 
        }
            
        BigDecimal defaultDocumentDiscount = null;

        // A header discount from a consumer promotion overrides the repository default. In that
        // case no change listener is registered.
        if (this._headerDiscountFromConsumerPromotion != null)
        {
            defaultDocumentDiscount = this._headerDiscountFromConsumerPromotion;
        }
        else
        {
            Document sourceDocument = this;
            
            // Lets the repository push later attribute changes into the header discount, setting
            // the value and then applying it.
            OnAttributeValueChanged discountAttributeValueChanged = new OnAttributeValueChanged()
            {
                @Override
                public void changed(Object source, String id, Object value)
                {
                    setHeaderDiscountPercent((BigDecimal)value);
                    
                    updateHeaderDiscountPercent((BigDecimal)value);
                }
            };
            
            defaultDocumentDiscount = documentDiscountDefinitionRepository.getDefaultDiscount(sourceDocument, sourcePromotionDefinitionTypeId, discountAttributeValueChanged);
        }
        
        // The current and default header discount get the same value, which may be null.
        this.setHeaderDiscountPercent(defaultDocumentDiscount);
        this.setDefaultHeaderDiscountPercent(defaultDocumentDiscount);
        this._didCalculateDefaultHeaderDiscount = true;
    }
    
    /**
     * Przelicza wartości rozliczenia promocji.
     */
    public void calculateSalesPromotionSettlementValues() throws Exception
    {
        // Does nothing when no promotion is assigned.
        if (this._salesPromotion != null)
        {
            this.calculateSalesPromotionSettlementValues(this._salesPromotion, this._giftBenefits);
        }
    }
}
