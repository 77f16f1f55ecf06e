package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.entity.EntityIdentity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.basicdocument.BasicDocumentInWizardManager;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;

import neon.core.entity.IDynamicEntitySupport;

/**
 * Regular lines live in _lines and promotion lines (those carrying a threshold definition id) live
 * in _gratises, so a line is held in one collection or the other.
 */
public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    /**
     * Keyed by (threshold definition id, product id). Adding a second line with the same pair
     * replaces the earlier entry, so there is at most one promotion line per product per
     * threshold.
     */
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<>();
    private final List<BasicDocumentLine> _lines = new ArrayList<>();
    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;
    private Integer _relatedCommunicationTaskId;
    private Map<Integer, Tax> _taxCache;

    /**
     * Builds a line and stores it in _gratises when a threshold definition id is given, otherwise
     * in _lines. It is the only overload that raises the document's "Quantity" property change.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(int productCatalogEntryId,
            int productId, Integer salesPromotionConditionThresholdDefinitionId,
            int isInPromotion, Integer unitId, Integer showAvailabilityButton,
            String productScopeIds, Integer productInstanceId, String serialNumber, Integer inventoryEntryId)
            throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        DocumentDefinition documentDefinition = this.getDocumentDefinition();
        boolean isMultiPart;


        if (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.setIsInPromotion(isInPromotion);

        // Unit, product and threshold are written after initialize, so the values passed in here
        // are the last ones applied to the line.
        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, productScopeIds, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);

        // A null unitId leaves whatever unit the line already has after initialize.
        if (unitId != null)
        {
            newDocumentLine.setUnitId(unitId);
        }

        newDocumentLine.setProductInstanceId(productInstanceId);
        newDocumentLine.setSerialNumber(serialNumber);
        newDocumentLine.setInventoryEntryId(inventoryEntryId);


        newDocumentLine.setUIShowAvailabilityButton(showAvailabilityButton);
        setPositionDiscountFromConsumerPromotion(newDocumentLine);

        boolean allowMultiplication = documentDefinition.allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        // The line becomes the selected line only when the caller names a unit.
        if (unitId != null)
        {
            setSelectedLine(newDocumentLine);
        }

        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            _lines.add(newDocumentLine);
        }
        else
        {
            // An existing gratis line for the same threshold and product is overwritten, not added
            // alongside.
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            _gratises.put(key, newDocumentLine);
        }

        newDocumentLine.setOwnerEntity(this);
        // Raised after the line is stored, so listeners see a quantity that includes the new line.
        this.onPropertyChange("Quantity", this.getQuantity());

        return newDocumentLine;
    }

    /**
     * Unlike the first overload, this one always adds to _lines, whatever the line's promotion
     * state, and sends no quantity change.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(Integer productCatalogEntryId,
            Integer productId, Integer batchId, String serialNumber, Integer productInstanceId,
            Integer basicDocumentLineId, Integer unitId, boolean showAvailabilityButton, boolean isMasterLine, boolean setUnitWithMultiplyOne, Integer inventoryEntryId)
            throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        DocumentDefinition documentDefinition = this.getDocumentDefinition();
        boolean isMultiPart;

        if (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        // Set before initialize so the master flag is already in place when the line initializes.
        newDocumentLine.setMasterLine(isMasterLine);

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);

        newDocumentLine.setBatchId(batchId);

        newDocumentLine.setSerialNumber(serialNumber);
        newDocumentLine.setProductInstanceId(productInstanceId);

        Integer unitIdToSet = unitId;
        // setUnitWithMultiplyOne takes precedence and the unitId argument is then ignored.
        if (setUnitWithMultiplyOne)
        {
            newDocumentLine.setUnitWithMultiplyOne();
        }
        else
        {
            // With no unitId, the unit chosen during initialize is set again explicitly.
            if (unitIdToSet == null)
            {
                unitIdToSet = newDocumentLine.getUnitId();
            }
            newDocumentLine.setUnitId(unitIdToSet);
        }

        newDocumentLine.setUIShowAvailabilityButton((showAvailabilityButton) ? 1 : 0);
        newDocumentLine.setInventoryEntryId(inventoryEntryId);

        boolean allowMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        // This tests the original unitId, not unitIdToSet, so a line whose unit came from the
        // fallback above is not selected.
        if (unitId != null)
        {
            setSelectedLine(newDocumentLine);
        }
        _lines.add(newDocumentLine);

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    /**
     * Gift benefit lines are always marked in promotion, always selected, never multipliable, and
     * always stored in _gratises under (threshold definition id, benefit id).
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(SalesPromotionGiftBenefit item) throws Exception
    {
        SalesPromotionGiftBenefitDefinition definition = item.getDefinition();
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        Integer salesPromotionConditionThresholdDefinitionId = definition.getSalesPromotionConditionThresholdDefinitionId();
        int productId = definition.getBenefitId();

        boolean isMultiPart = this.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.Product;
        newDocumentLine.setIsInPromotion(1);

        newDocumentLine.initialize(this.getDocumentDefinitionId(), definition.getProductCatalogEntryId(),
                this.getDocumentId(), definition, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);
        newDocumentLine.setSalesPromotionGiftBenefit(item);

        setSelectedLine(newDocumentLine);

        newDocumentLine.setAllowMultiplication(false);
        Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
        _gratises.put(key, newDocumentLine);

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    /**
     * Same as the first overload but builds the line from cached unit and tax data. It does not
     * set product instance, serial number or inventory entry, and does not fire a quantity change.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLineWithCache(int productCatalogEntryId,
            int productId, Integer salesPromotionConditionThresholdDefinitionId,
            int isInPromotion, Integer unitId, Integer showAvailabilityButton)
        throws Exception
    {
        Integer productCatalogId = getProductCatalogId();

        // The tax map is loaded once, for the product catalog in effect on the first call, and
        // reused for every later line.
        if (_taxCache == null)
        {
            TaxRepository taxRepository = this.getTaxRepository();
            _taxCache = taxRepository.getTaxCollection(productCatalogId);
        }

        // A catalog entry missing from either cache passes null into the constructor.
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this, _unitCache.get(productCatalogEntryId), _taxCache.get(productCatalogEntryId));

        boolean allowMultiplication;
        boolean isMultiPart;

        if (this.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.setIsInPromotion(isInPromotion);

        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);

        if (unitId != null)
        {
            newDocumentLine.setUnitId(unitId);
        }


        newDocumentLine.setUIShowAvailabilityButton(showAvailabilityButton);

        allowMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            _lines.add(newDocumentLine);
        }
        else
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            _gratises.put(key, newDocumentLine);
        }

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    private List<Integer> _possibleSalesPromotionProductsIds;
    private SalesPromotion _salesPromotion;

    //POINTCUT
    @NotInEntityEditor
    public void createRelatedAvailabilityCheckDocument() throws Exception
    {
        _relatedAvailabilityCheckDocument = new AvailabilityCheckDocument();
        _relatedAvailabilityCheckDocument.setIsNew(true);
        _relatedAvailabilityCheckDocument.setIsRelatedToBasicDocument(true);
        _relatedAvailabilityCheckDocument.setCommunicationId(getCommunicationId());
        _relatedAvailabilityCheckDocument.setCommunication(getCommunication());
        _relatedAvailabilityCheckDocument.setCommunicationTaskId(_relatedCommunicationTaskId);
        _relatedAvailabilityCheckDocument.setClientPartySummaryId(getClientPartySummaryId());
        _relatedAvailabilityCheckDocument.setProductCatalogId(getProductCatalogId());
        _relatedAvailabilityCheckDocument.setDocumentDefinitionId(this.getDocumentDefinition().getAvailabilityDocumentDefinitionId());
        _relatedAvailabilityCheckDocument.setOpenInBasicDocument(true);
        _relatedAvailabilityCheckDocument.setRelatedBasicDocumentId(getDocumentId());
        _relatedAvailabilityCheckDocument.setRelatedBasicDocumentDefinitionId(this.getDocumentDefinitionId());
        _relatedAvailabilityCheckDocument.setCreatorPartySummaryId(this.getCreatorPartySummaryId());
        _relatedAvailabilityCheckDocument.setOwnerPartySummaryId(this.getOwnerPartySummaryId());
        _relatedAvailabilityCheckDocument.setConcernsEntityId(getConcernsEntityId());
        _relatedAvailabilityCheckDocument.setConcernsEntityElementId(getConcernsEntityElementId());

        setAvailableUnitMarkerDefinitionIdInRelatedDoc();

        // Scopes are copied only when this document has already calculated them. Otherwise the
        // related document calculates its own.
        if (_didCalculatedScopeList)
        {
            List<ProductScope> scopes = this.getProductScopeList();
            _relatedAvailabilityCheckDocument.setProductScopeList(scopes);
            List<ProductScope> scopesWithCategory = this.getProductScopeWithCategoryList();
            _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategory);
            _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            _relatedAvailabilityCheckDocument.setProductScopeCategoryManager(_productScopeCategoryManager);
        }

        if (_relatedAvailabilityCheckDocument.getIsNew() == true)
        {
            // Only a document without an id is initialized and its id linked back here. Scopes are
            // saved only in that case and only if they were copied above.
            if (_relatedAvailabilityCheckDocument.getDocumentId() == null)
            {
                _relatedAvailabilityCheckDocument.initializeNewDocument();
                setRelatedAvailabilityDocumentId();

                if (_relatedAvailabilityCheckDocument.didCalculatedScopeList())
                {
                    DocumentRepository repository = this.getDocumentRepository();
                    repository.saveDocumentScopes(_relatedAvailabilityCheckDocument);

                    _relatedAvailabilityCheckDocument.setDidSavedDocumentProductScope(true);
                }
            }

            _relatedAvailabilityCheckDocument.executeGeolocalization();
        }
    }

    @Override
    @OriginalEntityElement
    public void deleteDocument() throws Exception
    {
        // The base delete runs first. The promotion, the scopes and the wizard registration are
        // cleaned up only if it does not throw.
        super.deleteDocument();
        if (_salesPromotion != null)
        {
            _salesPromotion.deleteSalesPromotion();
            _salesPromotion.persist();
        }

        DocumentRepository documentRepository = this.getDocumentRepository();
        documentRepository.deleteScopes(this);

        BasicDocumentInWizardManager.getInstance().remove(this);
    }

    @Override
    @OriginalEntityElement
    public void determineProductScope() throws Exception
    {
        // Scopes are calculated at most once per document. The result is also handed to an
        // already-loaded related availability document.
        if (_didCalculatedScopeList != true)
        {
            super.determineProductScope();

            if (_relatedAvailabilityCheckDocument != null)
            {
                List<ProductScope> scopesList = this.getProductScopeList();
                _relatedAvailabilityCheckDocument.setProductScopeList(scopesList);
                List<ProductScope> scopesWithCategoryList = this.getProductScopeWithCategoryList();
                _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategoryList);
                _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            }
        }
    }

    @NotInEntityEditor
    @OriginalEntityElement
    public void determineSalesPromotionsProducts() throws Exception
    {
        SalesPromotionRepository salesPromotionRepository = this.getSalesPromotionRepository();
        _possibleSalesPromotionProductsIds = salesPromotionRepository.getSalesPromotionProducts(this);
    }



    
    /**
     * The repository result may be null. In that case the related document is left null and none
     * of the setup below runs.
     */
    public void findRelatedAvailabilityDocument(boolean loadDetails) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("Id", this.getRelatedAvailabilityDocumentId());

        // Without details only the header is loaded, so the related document's lines are not
        // available.
        if (loadDetails == false)
        {
            entityIdentity.addValue("OnlyHeader", true);
            entityIdentity.addValue("LoadDetails", false);
        }

        AvailabilityCheckDocumentRepository availabilityCheckDocumentRepository = this.getAvailabilityCheckDocumentRepository();
        _relatedAvailabilityCheckDocument = (AvailabilityCheckDocument)availabilityCheckDocumentRepository.find(entityIdentity);

        if (_relatedAvailabilityCheckDocument != null)
        {
            _relatedAvailabilityCheckDocument.setOpenInBasicDocument(true);
            _relatedAvailabilityCheckDocument.setBlockTargetCalculation(isBlockTargetCalculation());

            if (_didCalculatedScopeList == true)
            {
                List<ProductScope> scopes = this.getProductScopeList();
                _relatedAvailabilityCheckDocument.setProductScopeList(scopes);
                List<ProductScope> scopesWithCategory = this.getProductScopeWithCategoryList();
                _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategory);
                _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            }

            // A document not yet marked as related is claimed only when it is editable. A
            // non-editable one keeps its null or false flag.
            if ((_relatedAvailabilityCheckDocument.getIsRelatedToBasicDocument() == null) || (_relatedAvailabilityCheckDocument.getIsRelatedToBasicDocument().equals(Boolean.FALSE)))
            {
                if (_relatedAvailabilityCheckDocument.isEditableDocument())
                {
                    _relatedAvailabilityCheckDocument.setIsRelatedToBasicDocument(Boolean.TRUE);
                }
            }

            setAvailableUnitMarkerDefinitionIdInRelatedDoc();
        }
    }

    /**
     * documentDerivationContentTypeId must be non-null, since equals is called on it directly.
     */
    @Override
    public void generateLinesForDerivedDocument(Document derivedDocument,
    Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId)
        throws Exception
    {
        boolean onlyFreebies = documentDerivationContentTypeId.equals(3);
        boolean onlyGifts = documentDerivationContentTypeId.equals(4);
        DocumentStereotype sourceDocumentStereotype = this.getDocumentDefinition().getDocumentStereotype();
        Iterable<? extends BasicDocumentLine> lines;

        // With content type 3 only the gratis lines are copied. With 4, gift lines are generated
        // for the derived document's catalog. Any other value copies all lines.
        if (onlyFreebies)
        {
            lines = _gratises.values();
        }
        else if(onlyGifts)
        {
            Integer productCatalogId = derivedDocument.getProductCatalogId();
            lines = generateBasicDocumentLineForGift(productCatalogId);
        }
        else
        {
            lines = getAllLines();
        }

        for (BasicDocumentLine sourceLine : lines)
        {
            // Deleted lines are never copied into the derived document.
            if (sourceLine.isLineUndeleted())
            {
                derivedDocument.generateNewDocumentLine(sourceLine, documentDerivationValueTypeId,
                sourceDocumentStereotype, documentDerivationContentTypeId,
                derivedDocument.getDocumentDefinitionId());
            }
        }

        // Totals are recalculated only when the derived document is itself a BasicDocument. Other
        // document types are left to compute their own values.
        if (derivedDocument instanceof BasicDocument)
        {
            BasicDocument basicDerivedDocument = (BasicDocument)derivedDocument;
            basicDerivedDocument.calculateValues();
        }
    }
}
