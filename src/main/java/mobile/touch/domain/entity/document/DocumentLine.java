/*
 * Represents one line of a document. It holds the product, catalog entry, quantities, unit, batch,
 * serial number, budget selection and attribute values for that line, and delegates most
 * budget-fact queries to the owning Document. Pricing goes through findPrice. It filters the
 * line's price lists by supplier and keeps the price ids whose rule sets pass for this line. When
 * asked, it also buckets product-scope prices by pricing priority so that getBestPrice can pick
 * the winner. Quantities and pseudo quantities are converted through the ProductUnit kept in the
 * units map under the chosen unit id, and attribute clearing and the budget hooks run through
 * TouchEntityElementAspect and EntityOperationManager, where the line's own body runs only when
 * the manager does not perform the operation itself.
 */
package mobile.touch.domain.entity.document;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Application;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.product.Batch;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entity.IDynamicField;
import neon.core.entity.PhotoHistoryContext;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.rules.RulesChecker;
import neon.core.rules.RulesManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Abstract base for concrete line types. Subclasses supply the line id, the pseudo quantity for
 * inventory actions, price and discount recalculation and the reload of catalog entry data, while
 * this class keeps the shared state. Implementing IBudgetFactSupport lets a line act as a budget
 * fact, with its context taken mostly from its document.
 */
public abstract class DocumentLine extends AttributeSupportBaseEntityElement implements IBudgetFactSupport
{
    /**
     * Starts as an empty list and is only handed out by getAvailableUnits here; any filling
     * happens through the returned collection.
     */
    protected Collection<ProductUnit> _availableUnits = new ArrayList<ProductUnit>();
    /**
     * Both base prices start at zero rather than null and are only written by their setters here.
     */
    protected BigDecimal _baseGrossPrice = BigDecimal.ZERO;
    protected BigDecimal _baseNetPrice = BigDecimal.ZERO;

    protected ProductUnit _baseUnit;
    protected ProductUnit _defaultUnit;
    /**
     * Backs getHasEnteredValue; nothing in this class sets it, so it stays false unless changed
     * elsewhere.
     */
    protected boolean _hasEnterdValue;
    protected boolean _inListing;
    protected Integer _inventoryEntryId;
    protected BigDecimal _inventoryPseudoQuantity;

    /**
     * Static descriptors of the wrapped methods, one per wrapper with the same name. Each wrapper
     * passes its descriptor to Factory.makeJP, so these must be built before any wrapper runs.
     */
    private static JoinPoint.EnclosingStaticPart clearAttributesJoinPoint;
    private static JoinPoint.EnclosingStaticPart clearPhotoAttributesJoinPoint;
    private static JoinPoint.EnclosingStaticPart loadBudgetDataJoinPoint;
    private static JoinPoint.EnclosingStaticPart loadBudgetTypeDataJoinPoint;
    private static JoinPoint.EnclosingStaticPart loadOtherBudgetDataJoinPoint;
    private static JoinPoint.EnclosingStaticPart lockBudgetAttributesJoinPoint;
    private static JoinPoint.EnclosingStaticPart reloadBudgetBeforePersistJoinPoint;

    /**
     * Builds one method-execution descriptor per wrapped method. Each signature names the method,
     * its declaring class, the declared exception type and the void return type, and the advice
     * methods later read the method name back from the descriptor as the operation name.
     */
    private static void initJoinPoints()
    {
        Factory factory = new Factory("DocumentLine.java", DocumentLine.class);
        clearAttributesJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearAttributes", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 310);
        clearPhotoAttributesJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearPhotoAttributes", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 318);
        loadBudgetDataJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetData", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 1375);
        loadBudgetTypeDataJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetTypeData", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 1379);
        loadOtherBudgetDataJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 1383);
        lockBudgetAttributesJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "lockBudgetAttributes", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 1387);
        reloadBudgetBeforePersistJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "reloadBudgetBeforePersist", "mobile.touch.domain.entity.document.DocumentLine", "", "", "java.lang.Exception", "void"), 1391);
    }

    /**
     * Runs once when the class is loaded, so the descriptors exist before any instance can call
     * clearAttributes or a budget hook.
     */
    static
    {
        initJoinPoints();
    }
    /**
     * Maps unit id to ProductUnit. getSelectedUnit, getSelectedUnitPrecision and both
     * pseudo-quantity conversions read it, and reloadUnits replaces its contents while keeping the
     * same map object.
     */
    protected Map<Integer, ProductUnit> _units = new HashMap<Integer, ProductUnit>();
    /**
     * Plain state flags. Apart from _markedToDelete and _isMasterLine, which have accessors below,
     * this class only declares them.
     */
    protected boolean _copyMode;
    protected boolean _didLoadInventoryAttributes;
    protected boolean _markedToDelete;
    protected boolean _isMasterLine;
    protected BigDecimal _initialPseudoQuantity;

    /**
     * Budget selection of the line. initializeBudgets sets both ids together, or clears both
     * together.
     */
    protected Integer _selectedBudgetUseDefinitionId;
    protected BigDecimal _quantityInInventory;
    protected Integer _selectedBudgetId;
    protected Integer _supplierPartyRoleId;
    protected boolean _isDeleted;
    /**
     * Plain value with a getter and setter; setting it raises no property change and does not mark
     * the line modified.
     */
    private String _instanceExternalNumber;
    /**
     * Cleared by setMasterLine(false), so only a master line keeps a batch condition.
     */
    protected String _uiBatchCondition;
    protected Integer _productCatalogEntryId;
    /**
     * Product details for the current catalog entry. reloadProductData fills it, and the product
     * name and external-number getters return null while it is unset.
     */
    protected ProductInfo _productInfo;
    protected Integer _productId;
    protected Integer _productInstanceId;
    protected String _productScopeIds;
    protected Integer _documentId;
    protected String _comment;
    protected BigDecimal _quantity;
    protected BigDecimal _suggestedQuantity;
    protected BigDecimal _suggestedPseudoQuantity;
    protected Integer _unitId;
    /**
     * Pseudo quantity of the line; the conversions below turn it into a real quantity through the
     * selected ProductUnit.
     */
    protected BigDecimal _pseudoQuantity;

    /**
     * Owning document, fixed at construction and possibly null. getAssociatedEntity and
     * getDocumentDefinitionId check for null, while the delegating methods dereference it directly
     * and so need a line created with a document.
     */
    protected final Document _document;
    protected String _serialNumber;
    /**
     * 1 while no product is chosen and 0 once setProductId receives a non-null id; the value is
     * exposed to the UI as an integer flag.
     */
    private Integer _uIIsProductNotSelected = 1;

    protected Batch _batch;
    protected Integer _batchId;
    protected String _batchNumber;

    /**
     * Price lists that findPrice filters by supplier before it loads price rule sets; findPrice
     * reads its size, so it must be set before pricing.
     */
    protected PriceListCollection _priceListCollection;
    protected Integer _documentDefinitionId;

    /**
     * Caches the document id and document definition id when a document is given. With a null
     * document both stay null, and getDocumentDefinitionId tries again lazily.
     */
    public DocumentLine(@NonNull Entity entity, @Nullable Document document)
    {
        super(entity, document);
        _document = document;

        if (_document != null)
        {
            _documentId = document.getDocumentId();
            _documentDefinitionId = _document.getDocumentDefinitionId();
        }
    }

    /**
     * Budget readiness is decided by the document, so every line of one document reports the same
     * status.
     */
    @Override
    public boolean budgetFactStatusIsReady()
            throws Exception
    {
        return _document.budgetFactStatusIsReady();
    }

    /**
     * Supplies the key under which this line's attribute values are stored (see
     * getAttributeValueEntityElementId).
     */
    public abstract Integer getDocumentLineId();

    /**
     * Converts only when both the pseudo quantity and the unit id are present, and returns
     * defaultQuantity otherwise. If the unit id is not in _units the result is null, not
     * defaultQuantity, because the inner call receives null as its own default. For example,
     * pseudo 5 with unit 7 missing from _units gives null.
     */
    public BigDecimal calculateQuantityFromPsuedo(BigDecimal pseudoQuantity,
                                                  Integer unitId,
                                                  BigDecimal defaultQuantity)
    {
        BigDecimal result;
        if (pseudoQuantity != null && unitId != null)
        {
            result = getQuantityFromNormalizedPseudoQuantity(pseudoQuantity, unitId, null);
        }
        else
        {
            result = defaultQuantity;
        }

        return result;
    }

    /**
     * Wraps the clearing in the aspect protocol. It builds a join point with this line as both
     * this and target, then runs the before hook and the advice. The after hook sits in the
     * finally block, so it runs even when the before hook or the advice throws.
     */
    public void clearAttributes()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(clearAttributesJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, clearAttributesJoinPoint);
            clearAttributesAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, clearAttributesJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, clearAttributesJoinPoint);
        }
    }

    /**
     * Same wrapper protocol as clearAttributes, applied to the binary and photo attribute maps.
     */
    public void clearPhotoAttributes()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(clearPhotoAttributesJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, clearPhotoAttributesJoinPoint);
            clearPhotoAttributesAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, clearPhotoAttributesJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, clearPhotoAttributesJoinPoint);
        }
    }

    /**
     * Stores the map produced by the repository's createDeepCopy rather than the caller's map, so
     * later edits on the source map do not go into this line through the same map object.
     */
    public void copyAllBinaryAttributes(Map<Integer, AttributeBinaryValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributeBinaryValue> copy = attributeRepository.createDeepCopy(attributes);
        putAllBinaryAttributes(copy);
    }

    /**
     * Same copy-then-put pattern as copyAllBinaryAttributes, for binary collection values.
     */
    public void copyAllBinaryCollectionAttributes(Map<Integer, AttributeBinaryCollectionValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributeBinaryCollectionValue> copy = attributeRepository
            .createDeepCopy(attributes);
        putAllBinaryCollectionAttributes(copy);
    }

    /**
     * Same copy-then-put pattern, for many-of-many values.
     */
    public void copyAllManyOfManyAttributes(Map<Integer, AttributeManyOfManyValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributeManyOfManyValue> copy = attributeRepository.createDeepCopy(attributes);
        putAllManyOfManyAttributes(copy);
    }

    /**
     * Same copy-then-put pattern, for one-of-many values.
     */
    public void copyAllOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributeOneOfManyValue> copy = attributeRepository.createDeepCopy(attributes);
        putAllOneOfManyAttributes(copy);
    }

    /**
     * Same copy-then-put pattern, for single photo values.
     */
    public void copyAllPhotoAttributes(Map<Integer, AttributePhotoValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributePhotoValue> copy = attributeRepository.createDeepCopy(attributes);
        putAllPhotoAttributes(copy);
    }

    /**
     * Same copy-then-put pattern, for photo collection values.
     */
    public void copyAllPhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributePhotoCollectionValue> copy = attributeRepository
            .createDeepCopy(attributes);
        putAllPhotoCollectionAttributes(copy);
    }

    /**
     * Same copy-then-put pattern, for simple values.
     */
    public void copyAllSimpleAttributes(Map<Integer, AttributeValue> attributes)
        throws Exception
    {
        AttributeSupportBaseRepository attributeRepository = getAttributeSupportBaseRepository();
        Map<Integer, AttributeValue> copy = attributeRepository.createDeepCopy(attributes);
        putAllSimpleAttributes(copy);
    }

    /**
     * Replaces this line's attributes with copies of another line's attributes, one group at a
     * time. Each group is cleared first and copied only if the source had loaded it. If the source
     * had not, this line keeps the group empty, and when the local clear body runs its loaded flag
     * is false.
     */
    public void copyAttributes(DocumentLine documentLine)
        throws Exception
    {
        // Simple, one-of-many and many-of-many values form one group that shares the
        // didLoadedAttributes flag.
        clearAttributes();
        if (documentLine.getDidLoadedAttributes())
        {
            copyAllManyOfManyAttributes(documentLine.getManyOfManyAttributes());
            copyAllOneOfManyAttributes(documentLine.getOneOfManyAttributes());
            copyAllSimpleAttributes(documentLine.getSimpleAttributes());
            setDidLoadedAttributes(true);
        }

        // Photo, photo collection, binary and binary collection values form the second group,
        // which shares the didLoadedBinaryAttributes flag.
        clearPhotoAttributes();
        if (documentLine.getDidLoadedBinaryAttributes())
        {
            copyAllPhotoAttributes(documentLine.getPhotoAttributes());
            copyAllPhotoCollectionAttributes(documentLine.getPhotoCollectionAttributes());
            copyAllBinaryAttributes(documentLine.getBinaryAttributes());
            copyAllBinaryCollectionAttributes(documentLine.getBinaryCollectionAttributes());
            setDidLoadedBinaryAttributes(true);
        }

        // After copying, every attribute now held by this line gets its formulas reset in a first
        // pass, and only then is ownership set to this line in a second pass.
        Map<Integer, AttributeValue> attributeMap = getAllAttributes();
        Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributeMap.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<Integer, AttributeValue> entry = iterator.next();
            AttributeValue attributeValue = entry.getValue();
            attributeValue.resetFormulas();
        }

        // Second pass over the same map. setOwnerEntity points each copied value at this line
        // instead of the source line.
        iterator = attributeMap.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<Integer, AttributeValue> entry = iterator.next();
            AttributeValue attributeValue = entry.getValue();
            attributeValue.setOwnerEntity(this);
        }

    }

    /**
     * Finds the price for one catalog entry. First it filters this line's price lists by supplier
     * and evaluates the price rule sets against this line to collect price ids. It then loads
     * those price elements for the document definition. Without product scopes it returns the
     * cheapest of them; with product scopes it ranks them together with scope prices through
     * getBestPrice.
     */
    protected Price findPrice(int documentDefinitionId, int productCatalogEntryId, boolean pricesFromProductScope)
        throws Exception
    {
        PriceListRepository priceListRepository = _document.getPriceListRepository();
        Price result;
        List<Integer> priceCollection = new ArrayList<Integer>();

        // Computed once and used by both supplier filters below: the price-list filter and the
        // product-scope filter.
        boolean supplierDocumentRoleDefined = _document.isDocumentRoleTypeDefined(DocumentRoleType.Supplier);
        List<PriceList> priceListCollection = new ArrayList<PriceList>(_priceListCollection.size());

        // A list without supplier restriction is always kept. A supplier-restricted list is
        // dropped when the document has no supplier role. With the role defined but no supplier
        // party chosen, the list is kept only if it names no supplier; with a party chosen, it
        // must be valid for that party.
        for (PriceList priceList : _priceListCollection)
        {
            boolean canAdd = false;

            if (!priceList.isPricesIncludeSuppliers())
            {
                canAdd = true;
            }
            else if (supplierDocumentRoleDefined)
            {
                Integer supplierPartyRoleId = _document.getPartyRoleId(DocumentRoleType.Supplier);
                if (supplierPartyRoleId == null)
                {
                    canAdd = !priceList.isAnySupplierDefined();
                }
                else
                {
                    canAdd = priceList.isValidForSupplier(supplierPartyRoleId);
                }
            }

            if (canAdd)
            {
                priceListCollection.add(priceList);
            }
        }

        // Maps each price rule set id to the price ids it guards, for the surviving lists and the
        // given catalog entry.
        Map<Integer, List<Integer>> priceRuleSetCollection = priceListRepository.loadPriceRuleSetCollection(priceListCollection, productCatalogEntryId);

        // One checker is evaluated against this line for every rule set, and its result cache is
        // cleared after the loop.
        RulesChecker rulesChecker = new RulesChecker(this);

        for (Map.Entry<Integer, List<Integer>> priceRuleSetEntry : priceRuleSetCollection.entrySet())
        {
            int ruleSetId = priceRuleSetEntry.getKey();
            // Rule sets unknown to RulesManager are skipped without being evaluated. Price ids of
            // each passing set are appended, so an id guarded by two passing sets appears twice.
            if (RulesManager.getInstance().getRuleSet(ruleSetId) != null)
            {
                if (rulesChecker.getRulesResult(ruleSetId))
                {
                    priceCollection.addAll(priceRuleSetEntry.getValue());
                }
            }
        }
        // Clearing here keeps rule results from this pricing pass out of later evaluations that
        // use the same checker state.
        rulesChecker.clearRulesResultCache();

        // Price elements for every collected id. This list is the whole answer without product
        // scopes, and the lowest-ranked bucket with them.
        List<Price> priceAmountCollection = priceListRepository.loadPriceElementCollection(priceCollection, documentDefinitionId);


        if (pricesFromProductScope)
        {
            AttributeValueRepository attributeValueRepository = getAttributeSupportBaseRepository().getAttributeValueRepository();

            ProductScopeTypeRepository productScopeTypeRepository = _document.getProductScopeTypeRepository();
            ProductScopeRepository productScopeRepository = _document.getProductScopeRepository();
            // Cache on the document, shared by all its lines, of whether a scope type is allowed
            // for a promotion type. It is filled lazily below so the repository is asked only once
            // per pair.
            Map<Pair<Integer, Integer>, Boolean> scopeForPromotionTypeList = _document.getScopeTypeForPromotionTypeList();
            // Buckets of candidate prices keyed by pricing priority. getBestPrice walks the keys
            // in ascending order, and the base price elements go into the key just above the
            // highest scope key.
            SparseArray<List<Price>> priceListByPriority = new SparseArray<List<Price>>();
            int maxPriority = 0;

            List<Price> priceList;
            SalesPromotionDefinition salesPromotionDefinition = _document.getSalesPromotionDefinition();
            // Null when the document has no sales promotion definition, which allows every scope
            // below.
            Integer salesPromotionTypeId = salesPromotionDefinition != null ? salesPromotionDefinition.getTypeId() : null;
            Integer documentPriceTypeId = _document.getDocumentDefinition().getPriceTypeId();
            boolean isDocumentNePrice = _document.getDocumentDefinition().isNetPrice();

            List<ProductScope> productScopeList = _document.getProductScopeList();
            if (productScopeList != null)
            {
                for (ProductScope productScope : productScopeList)
                {
                    ProductScopeType productScopeType = productScope.getProductScopeType();
                    Integer productScopeTypeId = productScopeType.getProductScopeTypeId();

                    // A scope is allowed outright when there is no promotion type or when this
                    // line is not in promotion; isInPromotion returns false in this class.
                    // Otherwise the answer for the (scope type, promotion type) pair comes from
                    // the cache or the repository.
                    boolean isScopeAllowed = salesPromotionTypeId == null || !isInPromotion();
                    if (!isScopeAllowed)
                    {
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(productScopeTypeId, salesPromotionTypeId);
                        if (scopeForPromotionTypeList.containsKey(pair))
                        {
                            isScopeAllowed = scopeForPromotionTypeList.get(pair);
                        }
                        else
                        {
                            isScopeAllowed = productScopeTypeRepository.isScopeForPromotionType(productScopeTypeId, salesPromotionTypeId);
                            scopeForPromotionTypeList.put(pair, isScopeAllowed);
                        }
                    }

                    // A scope contributes prices only if it is allowed, its type defines pricing
                    // and loads pricing, and the supplier check passes.
                    boolean isDefinesPricing = productScopeType.getDefinesPricing();
                    boolean isLoadPricing = productScopeType.getLoadPricing();

                    boolean pricesIncludeSuppliers = productScopeType.isPricesIncludeSuppliers();
                    boolean supplierValid = true;

                    // A supplier-dependent scope type is ruled out entirely when the document has
                    // no supplier role.
                    if (pricesIncludeSuppliers && !supplierDocumentRoleDefined)
                    {
                        supplierValid = false;
                    }

                    if (isScopeAllowed && isDefinesPricing && isLoadPricing && supplierValid)
                    {
                        int pricingPriority = productScopeType.getPricingPriority();
                        Integer discountAttributeId = productScopeType.getDiscountAttributeId();

                        // Scopes that do not contain this line's product are skipped.
                        Integer productScopeId = productScope.isProductInScope(_productId) ? productScope.getProductScopeId() : null;
                        if (productScopeId != null)
                        {
                            // Each pair holds a scope object id (first) and the scope definition
                            // id (second) that the supplier check uses.
                            List<Pair<Integer, Integer>> productScopeObjectList = productScopeRepository.getProductScopeObjectIdsForPricing(_document, productScope, _productId);
                            for (Pair<Integer, Integer> productScopeObjectIdentity : productScopeObjectList)
                            {
                                // The supplier check is repeated per scope object, because
                                // validity is held per scope definition. With no supplier party
                                // chosen, the definition must name no supplier.
                                if (pricesIncludeSuppliers)
                                {
                                    Integer productScopeDefinitionId = productScopeObjectIdentity.second;

                                    Integer supplierPartyRoleId = _document.getPartyRoleId(DocumentRoleType.Supplier);
                                    if (supplierPartyRoleId == null)
                                    {
                                        supplierValid = !productScope.isAnySupplierDefined(productScopeDefinitionId);
                                    }
                                    else
                                    {
                                        supplierValid = productScope.isValidForSupplier(productScopeDefinitionId, supplierPartyRoleId);
                                    }
                                }

                                if (supplierValid)
                                {
                                    Integer productScopeObjectId = productScopeObjectIdentity.first;
                                    BigDecimal discount = null;

                                    // The discount is read as a string attribute of the scope
                                    // object and parsed with new BigDecimal, so a non-numeric
                                    // value throws NumberFormatException. A missing attribute
                                    // leaves the discount null.
                                    if (discountAttributeId != null)
                                    {
                                        String value = (String)attributeValueRepository.findAttributeValue(discountAttributeId, EntityType.ProductScopeObject.getValue(), productScopeObjectId);

                                        if (value != null)
                                        {
                                            discount = new BigDecimal(value);
                                        }
                                    }

                                    // Prices for this scope object, loaded with the document's
                                    // price type and the discount just read.
                                    List<Price> priceListForScope = priceListRepository.loadPriceForProductScopeObjectCollection(productScopeObjectId, documentPriceTypeId, discount, (BasicDocument)_document);

                                    priceList = priceListByPriority.get(pricingPriority);

                                    // Only non-empty results raise maxPriority and enter a bucket.
                                    // The first list for a priority is stored as-is, and later
                                    // lists for the same priority are appended into it.
                                    if (!priceListForScope.isEmpty())
                                    {
                                        if (maxPriority < pricingPriority)
                                        {
                                            maxPriority = pricingPriority;
                                        }

                                        if (priceList == null)
                                        {
                                            priceListByPriority.put(pricingPriority, priceListForScope);
                                        }
                                        else
                                        {
                                            priceList.addAll(priceListForScope);
                                        }
                                    }
                                    else
                                    {
                                        // With no price rows but a discount, a discount-only Price
                                        // with a null amount and element id -1 is added.
                                        // getBestPrice treats such an entry as a discount without
                                        // a price.
                                        if (discount != null)
                                        {
                                            if (maxPriority < pricingPriority)
                                            {
                                                maxPriority = pricingPriority;
                                            }

                                            if (priceList == null)
                                            {
                                                priceList = new ArrayList<Price>();
                                                priceListByPriority.put(pricingPriority, priceList);
                                            }

                                            Price price = new Price(null, isDocumentNePrice, -1, discount);
                                            priceList.add(price);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // The base price elements are ranked below every scope bucket. For example, scope keys
            // 1 and 3 put them at key 4, and with no scope contributing they land at key 1.
            ++maxPriority;
            priceListByPriority.put(maxPriority, priceAmountCollection);

            // Returns null when no usable price or price-and-discount combination exists, for
            // example when only discount-only entries were found.
            Price lastPrice = getBestPrice(priceListByPriority, isDocumentNePrice);

            result = lastPrice;
        }
        else
        {
            // Without product scopes, the cheapest loaded price element wins, and the result is
            // null if none were loaded.
            result = minValue(priceAmountCollection);
        }

        return result;
    }

    /**
     * A request for the Document entity type returns this line's document when one exists; every
     * other id, a null id, or a line without a document goes to the base class.
     */
    @Override
    public EntityElement getAssociatedEntity(Integer associatedEntityId)
        throws Exception
    {
        EntityElement associatedEntity;

        if (associatedEntityId != null && associatedEntityId == EntityType.Document.getValue()
            && _document != null)
        {
            associatedEntity = _document;
        }
        else
        {
            associatedEntity = super.getAssociatedEntity(associatedEntityId);
        }

        return associatedEntity;
    }

    /**
     * Attribute definitions for lines are grouped by document definition, so lines of the same
     * definition share one attribute set.
     */
    @Override
    public Integer getAttributeEntityElementId()
        throws Exception
    {
        return getDocumentDefinitionId();
    }

    @Override
    public Integer getAttributeEntityId()
        throws Exception
    {
        return EntityType.AttributesForDocumentLineEntityId.getValue();
    }

    /**
     * Attribute values are stored per line, keyed by the subclass's line id together with the line
     * entity id.
     */
    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return getDocumentLineId();
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return getEntity().getId();
    }

    public Collection<ProductUnit> getAvailableUnits()
    {
        return _availableUnits;
    }

    public ProductUnit getBaseUnit()
    {
        return _baseUnit;
    }

    /**
     * Loads the batch once from its id and caches it. setBatch replaces the cached object
     * directly, and a null id with no cached batch gives null.
     */
    public Batch getBatch()
        throws Exception
    {
        if ((_batch == null) && (_batchId != null))
        {
            _batch = Batch.find(_batchId);
        }

        return _batch;
    }

    public void setBatch(Batch batch)
    {
        _batch = batch;
    }

    public Integer getBatchId()
    {
        return _batchId;
    }

    /**
     * Raises a property change for BatchId and then marks the line modified, the same order used
     * by the other persisted setters here.
     */
    public void setBatchId(Integer batchId)
        throws Exception
    {
        _batchId = batchId;
        onPropertyChange("BatchId", _batchId);
        modified();
    }

    public BigDecimal getInitialPseudoQuantity()
    {
        return _initialPseudoQuantity;
    }

    public void setInitialPseudoQuantity(BigDecimal initialPseudoQuantity)
    {
        _initialPseudoQuantity = initialPseudoQuantity;
    }

    public String getBatchNumber()
    {
        return _batchNumber;
    }

    public void setBatchNumber(String batchNumber)
        throws Exception
    {
        _batchNumber = batchNumber;
        onPropertyChange("BatchNumber", _batchNumber);
        modified();
    }

    @Override
    public List<BudgetType> getBudgetTypesList()
    {
        return _document.getBudgetTypesList();
    }

    @Override
    public List<Budget> getBudgetsList()
    {
        return _document.getBudgetsList();
    }

    /**
     * The value and confirmed-value getters return null in this class; concrete line types can
     * override them.
     */
    public BigDecimal getConfirmedGrossValue()
    {
        return null;
    }

    public BigDecimal getConfirmedGrossValueAfterDiscount()
    {
        return null;
    }

    public BigDecimal getConfirmedNetValue()
    {
        return null;
    }

    public BigDecimal getConfirmedNetValueAfterDiscount()
    {
        return null;
    }

    public BigDecimal getConfirmedQuantity()
    {
        return null;
    }

    public Document getDocument()
    {
        return _document;
    }

    /**
     * Lazily takes the definition id from the document when the constructor did not set it; it
     * stays null for a line without a document.
     */
    public Integer getDocumentDefinitionId()
    {
        if(_documentDefinitionId == null && _document != null)
        {
            _documentDefinitionId = _document.getDocumentDefinitionId();
        }

        return _documentDefinitionId;
    }

    /**
     * Null is ignored, so once a definition id is known it cannot be cleared through this setter.
     */
    public void setDocumentDefinitionId(Integer documentDefinitionId)
    {
        if(documentDefinitionId != null)
        {
            _documentDefinitionId = documentDefinitionId;
        }
    }

    /**
     * Looks the id up in a fixed order: simple, one-of-many, many-of-many, binary, binary
     * collection, photo, then photo collection. The first map containing it wins. containsKey goes
     * through each getter, while the value is read from the backing field, and an id found nowhere
     * gives null.
     */
    @Override
    public IDynamicField getDynamicField(Integer attributeId)
        throws Exception
    {
        IDynamicField value = null;

        if (getSimpleAttributes().containsKey(attributeId))
        {
            value = _simpleAttributes.get(attributeId);
        }
        else if (getOneOfManyAttributes().containsKey(attributeId))
        {
            value = _oneOfManyAttributes.get(attributeId);
        }
        else if (getManyOfManyAttributes().containsKey(attributeId))
        {
            value = _manyOfManyAttributes.get(attributeId);
        }
        else if (getBinaryAttributes().containsKey(attributeId))
        {
            value = _binaryAttributes.get(attributeId);
        }
        else if (getBinaryCollectionAttributes().containsKey(attributeId))
        {
            value = _binaryCollectionAttributes.get(attributeId);
        }
        else if (getPhotoAttributes().containsKey(attributeId))
        {
            value = _photoAttributes.get(attributeId);
        }
        else if (getPhotoCollectionAttributes().containsKey(attributeId))
        {
            value = _photoCollectionAttributes.get(attributeId);
        }

        return value;
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId)
        throws Exception
    {
        // The cast assumes every dynamic field is an AttributeValue; a field of another type would
        // raise ClassCastException here.
        AttributeValue value = (AttributeValue)getDynamicField(attributeId);
        Object result = null;

        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    /**
     * Budget facts use the document's attributes, not this line's own attributes.
     */
    @Override
    public Map<Integer, AttributeValue> getFactAttributes()
        throws Exception
    {
        return _document.getAllAttributes();
    }

    @Override
    public Integer getFactConnectedEntityElementId()
    {
        return _document.getFactConnectedEntityElementId();
    }

    @Override
    public Integer getFactConnectedEntityId()
    {
        return _document.getFactConnectedEntityId();
    }

    @Override
    public Date getFactCreationDate()
    {
        return _document.getFactCreationDate();
    }

    @Override
    public Integer getFactCreatorPartyRoleId()
    {
        return _document.getFactCreatorPartyRoleId();
    }

    @Override
    public Date getFactDate()
    {
        return _document.getFactDate();
    }

    /**
     * Only simple attributes are searched. The stored value is cast to the common Date type, and a
     * missing attribute gives null.
     */
    @Override
    public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId)
        throws Exception
    {
        Date result = null;

        Map<Integer, AttributeValue> attributeValueMap = getSimpleAttributes();
        AttributeValue attributeValue = attributeValueMap.get(budgetTimeDimensionAttributeId);

        if (attributeValue != null)
        {
            result = (Date)attributeValue.getValue();
        }

        return result;
    }

    @Override
    public Integer getFactDefinitionEntityElementId()
    {
        return _document.getFactDefinitionEntityElementId();
    }

    @Override
    public Integer getFactDefinitionEntityId()
    {
        return _document.getFactDefinitionEntityId();
    }

    @Override
    public Integer getFactEntityElementId()
    {
        return _document.getFactEntityElementId();
    }

    @Override
    public Integer getFactEntityId()
    {
        return _document.getFactEntityId();
    }

    @Override
    public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId)
        throws Exception
    {
        return _document.getFactOrgStructureElementFromAttribute(budgetStructureDimensionAttributeId);
    }

    @Override
    public Integer getFactPartyRoleId()
    {
        return _document.getFactPartyRoleId();
    }

    @Override
    public Integer getFactProductTypeId()
    {
        return _document.getFactProductTypeId();
    }

    /**
     * Refreshes the cached product info for the given catalog entry and returns its product id
     * without changing _productId. A null entry id with info already cached returns the cached
     * product.
     */
    public Integer getFuckingProductId(Integer productCatalogEntryId)
        throws Exception
    {
        reloadProductData(productCatalogEntryId);
        return _productInfo.getProductId();
    }

    public BigDecimal getGrossValue()
    {
        return null;
    }

    public BigDecimal getGrossValueAfterDiscount()
    {
        return null;
    }

    public BigDecimal getGrossValueBeforePromotion()
    {
        return null;
    }

    /**
     * The field name is spelled _hasEnterdValue; this getter is its only reader here.
     */
    public boolean getHasEnteredValue()
    {
        return _hasEnterdValue;
    }

    public String getInstanceExternalNumber()
    {
        return _instanceExternalNumber;
    }

    public void setInstanceExternalNumber(String instanceExternalNumber)
    {
        _instanceExternalNumber = instanceExternalNumber;
    }

    public Integer getInventoryEntryId()
    {
        return _inventoryEntryId;
    }

    public void setInventoryEntryId(Integer inventoryEntryId)
    {
        _inventoryEntryId = inventoryEntryId;
    }

    public BigDecimal getInventoryPseudoQuantity()
    {
        return _inventoryPseudoQuantity;
    }

    public void setInventoryPseudoQuantity(BigDecimal inventoryPseudoQuantity)
    {
        _inventoryPseudoQuantity = inventoryPseudoQuantity;
    }

    /**
     * Always reports the quantity as editable (1) in this class.
     */
    public int getIsQuantityEditable()
        throws LibraryException
    {
        return 1;
    }

    /**
     * Reads application parameter 203, scoped by document definition and client party role. The
     * result is null when the parameter is missing or has no value; otherwise the stored value is
     * parsed with Integer.valueOf.
     */
    @Override
    public Integer getLimitPhotoHour()
        throws Exception
    {
        Integer hour = null;

        IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(203), _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());
        if (appParamValue != null && appParamValue.hasValue())
        {
            hour = Integer.valueOf(appParamValue.getValue());
        }

        return hour;
    }

    public BigDecimal getNetValue()
    {
        return null;
    }

    public BigDecimal getNetValueAfterDiscount()
    {
        return null;
    }

    public BigDecimal getNetValueBeforePromotion()
    {
        return null;
    }

    /**
     * Builds a photo history context keyed by line entity id, catalog entry, attribute id and
     * document definition, labelled with the client's short name from the document.
     */
    @Override
    public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue)
        throws Exception
    {
        return new PhotoHistoryContext(getEntity().getId(),
                                    getProductCatalogEntryId(),
                                    attributeValue.getAttributeId(),
                                    PhotoHistoryContextType.DocumentLine.getValue(),
                                    getDocumentDefinitionId(),
                                    getFactPartyRoleId(),
                                    true,
                                    null,
                                    getDocument().getClientSummaryShortName());
    }

    /**
     * Same context as the AttributeValue overload, for callers that hold only the attribute id.
     */
    public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId)
        throws Exception
    {
        return new PhotoHistoryContext(getEntity().getId(),
            getProductCatalogEntryId(),
            attributeId,
            PhotoHistoryContextType.DocumentLine.getValue(),
            getDocumentDefinitionId(),
            getFactPartyRoleId(),
            true,
            null,
            getDocument().getClientSummaryShortName());
    }

    /**
     * A product instance, when set, identifies the position more precisely than the catalog entry,
     * so it takes precedence.
     */
    public Integer getPositionEntityElementId()
    {
        return _productInstanceId != null ? _productInstanceId : _productCatalogEntryId;
    }

    public Integer getProductCatalogEntryId()
    {
        return _productCatalogEntryId;
    }

    /**
     * Changes only the id. Cached product info is refreshed later, when reloadProductData sees a
     * different entry id.
     */
    public void setProductCatalogEntryId(Integer productCatalogEntryId)
        throws Exception
    {
        _productCatalogEntryId = productCatalogEntryId;
        onPropertyChange("ProductCatalogEntryId", _productCatalogEntryId);
        modified();
    }

    public String getProductCatalogExternalNumber()
    {
        String result = null;

        if (_productInfo != null)
        {
            result = _productInfo.getCatalogExternalNumber();
        }

        return result;
    }

    @Override
    public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType,
                                                 Integer featureEntityElementId,
                                                 Integer entityElementId)
        throws Exception
    {
        return _document.getProductDimensionElementName(budgetDimensionElementType, featureEntityElementId, entityElementId);
    }

    public String getProductExternalNumber()
    {
        String result = null;

        if (_productInfo != null)
        {
            result = _productInfo.getExternalNumber();
        }

        return result;
    }

    public Integer getProductId()
    {
        return _productId;
    }

    /**
     * Keeps the UI flag in step with the id (0 when set, 1 when null) and notifies the flag before
     * the id. Unlike the other property setters here, it does not call modified().
     */
    public void setProductId(Integer productId)
        throws Exception
    {
        _productId = productId;
        _uIIsProductNotSelected = _productId != null ? 0 : 1;

        onPropertyChange("UIIsProductNotSelected", getUIIsProductNotSelected());
        onPropertyChange("ProductId", _productId);
    }

    public Integer getProductInstanceId()
    {
        return _productInstanceId;
    }

    public void setProductInstanceId(Integer productInstanceId)
        throws Exception
    {
        _productInstanceId = productInstanceId;
        onPropertyChange("ProductInstanceId", _productInstanceId);
        modified();
    }

    public String getProductName()
    {
        String result = null;

        if (_productInfo != null)
        {
            result = _productInfo.getName();
        }

        return result;
    }

    /**
     * Accepts and discards the value; the name always comes from the product info.
     */
    public void setProductName(String value)
    {

    }

    public String getProductScopeIds()
    {
        return _productScopeIds;
    }

    public void setProductScopeIds(String productScopesIds)
    {
        _productScopeIds = productScopesIds;
    }

    public BigDecimal getPseudoQuantity()
    {
        return _pseudoQuantity;
    }

    public BigDecimal getQuantity()
        throws Exception
    {
        return _quantity;
    }

    /**
     * Null stays null. A zero quantity becomes null unless the document allows saving zero-amount
     * items, and compareTo makes 0.00 count as zero too. For example, 0.00 with saving disabled
     * gives null, while 2 is returned unchanged.
     */
    public BigDecimal getQuantityOrNull(@Nullable BigDecimal quantityValue)
        throws Exception
    {
        if (quantityValue != null)
        {
            if (!isSaveItemWithAmountZero())
            {
                if (quantityValue.compareTo(BigDecimal.ZERO) == 0)
                {
                    quantityValue = null;
                }
            }
        }
        else
        {
            quantityValue = null;
        }
        return quantityValue;
    }

    public abstract BigDecimal getPseudoQuantityForInventoryAction();

    public SalesPromotion getSalesPromotion()
        throws Exception
    {
        return _document.getSalesPromotion();
    }

    @Override
    public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                        Integer salesPromotionEntityElementId)
        throws Exception
    {
        return _document.getSalesPromotionDimensionElementName(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
    }

    public Integer getSelectedBudgetId()
    {
        return _selectedBudgetId;
    }

    public void setSelectedBudgetId(Integer selectedBudgetId)
        throws Exception
    {
        _selectedBudgetId = selectedBudgetId;
        onPropertyChange("SelectedBudgetId", _selectedBudgetId);
        modified();
    }

    public Integer getSelectedBudgetUseDefinitionId()
    {
        return _selectedBudgetUseDefinitionId;
    }

    public void setSelectedBudgetUseDefinitionId(Integer selectedBudgetUseDefinitionId)
        throws Exception
    {
        _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
        onPropertyChange("SelectedBudgetUseDefinitionId", _selectedBudgetUseDefinitionId);
        modified();
    }

    @Override
    public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension,
                                                            boolean isSalesPromotionDimension,
                                                            BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                            Integer salesPromotionEntityElementId)
        throws Exception
    {
        return null;
    }

    /**
     * Null when no unit id is set or the id is not in _units.
     */
    public ProductUnit getSelectedUnit()
    {
        return _units.get(_unitId);
    }

    /**
     * Defaults to 0 digits. A real precision is returned only when a unit id is set,
     * getDocumentFromLine yields a document (it returns null in this class), the definition has a
     * divisibility unit marker, and the selected unit exists in _units.
     */
    public Integer getSelectedUnitPrecision()
    {
        Integer result = 0;

        if (_unitId != null)
        {
            Document document = getDocumentFromLine();

            if (document != null)
            {
                DocumentDefinition documentDefinition = document.getDocumentDefinition();

                Integer divisibilityUnitMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
                if (divisibilityUnitMarkerDefinitionId != null)
                {
                    ProductUnit selectedUnit = getSelectedUnit();
                    if (selectedUnit != null)
                    {
                        result = selectedUnit.getMaxDigitPrecision(divisibilityUnitMarkerDefinitionId);
                    }
                }
            }
        }

        return result;
    }

    public String getSerialNumber()
    {
        return _serialNumber;
    }

    public void setSerialNumber(String serialNumber)
        throws Exception
    {
        _serialNumber = serialNumber;
        onPropertyChange("SerialNumber", _serialNumber);
        modified();
    }

    @Override
    public Integer getSourceFactEntityElementId()
    {
        return _document.getSourceFactEntityElementId();
    }

    @Override
    public Integer getStatusId()
    {
        return _document.getStatusId();
    }

    public BigDecimal getSuggestedQuantity()
    {
        return _suggestedQuantity;
    }

    public Integer getSupplierPartyRoleId()
    {
        return _supplierPartyRoleId;
    }

    /**
     * Stores the supplier and marks the line modified without raising a property change.
     */
    public void setSupplierPartyRoleId(Integer supplierPartyRoleId)
        throws Exception
    {
        _supplierPartyRoleId = supplierPartyRoleId;

        modified();
    }


    public String getUIBatchCondition()
    {
        return _uiBatchCondition;
    }

    public void setUIBatchCondition(String uiBatchCondition)
    {
        _uiBatchCondition = uiBatchCondition;
    }

    /**
     * Exposes hasAnyAttribute as 1 or 0 for UI bindings.
     */
    public Integer getUIHasAnyAttribute()
        throws Exception
    {
        return hasAnyAttribute() ? 1 : 0;
    }

    public Integer getUIIsProductNotSelected()
    {
        return _uIIsProductNotSelected;
    }

    public void setUIIsProductNotSelected(Integer uIIsProductNotSelected)
    {
        this._uIIsProductNotSelected = uIIsProductNotSelected;
    }

    /**
     * Same test as getUIHasAnyAttribute; shows the attribute section as 1 only when any attribute
     * exists.
     */
    public Integer getUIShowAttributesBagSection()
        throws Exception
    {
        boolean hasAnyAttr = !getAllAttributes().isEmpty();
        return !hasAnyAttr ? 0 : 1;
    }

    /**
     * Untyped entry point for bindings: only Integer values are forwarded to the typed setter, and
     * any other type or null is ignored.
     */
    public void setBatchId(Object batchId)
        throws Exception
    {
        if (batchId instanceof Integer)
        {
            setBatchId((Integer)batchId);
        }
    }

    public Integer getUnitId()
    {
        return _unitId;
    }

    /**
     * Notifies SelectedUnitPrecision because the precision depends on the unit. Quantities are not
     * recalculated here, and no modified() call is made.
     */
    public void setUnitId(Integer unitId)
        throws Exception
    {
        _unitId = unitId;
        onPropertyChange("SelectedUnitPrecision", getSelectedUnitPrecision());
    }

    public Map<Integer, ProductUnit> getUnits()
    {
        return _units;
    }

    /**
     * Budget operation values are computed by the document.
     */
    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType operationValueType,
                                                         boolean isSalesPromotionDimension,
                                                         BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                         Integer salesPromotionEntityElementId,
                                                         Budget budget,
                                                         Integer timeEntityElementId)
        throws Exception
    {
        return _document.getValueByBudgetOperationValueType(operationValueType,
                                                            isSalesPromotionDimension,
                                                            salesPromotionBudgetDimensionElementType,
                                                            salesPromotionEntityElementId,
                                                            budget,
                                                            timeEntityElementId);
    }

    /**
     * Budget-type overload, also answered by the document.
     */
    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
                                                         BudgetOperationValueType operationValueType,
                                                         BudgetDimensionElementType budgetDimensionElementType,
                                                         Integer entityElementId,
                                                         boolean isSalesPromotionDimension,
                                                         BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                         Integer salesPromotionEntityElementId)
    {
        return _document.getValueByBudgetOperationValueType(budgetType,
                                                            operationValueType,
                                                            budgetDimensionElementType,
                                                            entityElementId,
                                                            isSalesPromotionDimension,
                                                            salesPromotionBudgetDimensionElementType,
                                                            salesPromotionEntityElementId);
    }

    public boolean hasAnyAttribute()
        throws Exception
    {
        Map<Integer, AttributeValue> attributes = getAllAttributes();
        return !attributes.isEmpty();
    }

    public boolean hasSaveLine()
        throws Exception
    {
        return true;
    }

    public boolean isDeleted()
    {
        return _isDeleted;
    }

    /**
     * checkQuantity is not consulted in this class; a line counts as undeleted exactly when it is
     * not deleted.
     */
    public boolean isLineUndeleted(boolean checkQuantity)
    {
        return !isDeleted();
    }

    /**
     * In this class, validity for derivation ignores the derivation arguments and equals being
     * undeleted.
     */
    public boolean isLineValid(Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId, Integer derivedDocumentDefinitionId)
        throws Exception
    {
        return isLineUndeleted(true);
    }

    public boolean isMarkedToDelete()
    {
        return _markedToDelete;
    }

    public void setMarkedToDelete(boolean mark)
    {
        _markedToDelete = mark;
    }

    public boolean isMasterLine()
    {
        return _isMasterLine;
    }

    /**
     * Dropping master status also clears the UI batch condition.
     */
    public void setMasterLine(boolean isMasterLine)
    {
        _isMasterLine = isMasterLine;
        if (!isMasterLine)
        {
            _uiBatchCondition = null;
        }
    }

    public Boolean isOutsideInventory()
    {
        return false;
    }

    public boolean isSaveItemWithAmountZero()
        throws Exception
    {
        return _document.isSaveItemWithAmountZero();
    }

    protected abstract void recalculatePriceAndDiscount(boolean recalculateAll)
        throws Exception;

    /**
     * Runs the budget load through the aspect. The local body does nothing, so any effect comes
     * from the hooks or the operation manager.
     */
    @Override
    public void loadBudgetData()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadBudgetDataJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, loadBudgetDataJoinPoint);
            loadBudgetDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadBudgetDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, loadBudgetDataJoinPoint);
        }
    }

    /**
     * Empty in this class; the flag is not used.
     */
    @Override
    public void loadBudgetData(boolean exceptSourceFactLog)
        throws Exception
    {

    }

    /**
     * Same wrapper protocol as loadBudgetData, for budget types.
     */
    @Override
    public void loadBudgetTypeData()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadBudgetTypeDataJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, loadBudgetTypeDataJoinPoint);
            loadBudgetTypeDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadBudgetTypeDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, loadBudgetTypeDataJoinPoint);
        }
    }

    /**
     * Same wrapper protocol, for other budget data.
     */
    @Override
    public void loadOtherBudgetData()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadOtherBudgetDataJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, loadOtherBudgetDataJoinPoint);
            loadOtherBudgetDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadOtherBudgetDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, loadOtherBudgetDataJoinPoint);
        }
    }

    /**
     * Same wrapper protocol, for locking budget attributes.
     */
    @Override
    public void lockBudgetAttributes()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(lockBudgetAttributesJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, lockBudgetAttributesJoinPoint);
            lockBudgetAttributesAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, lockBudgetAttributesJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, lockBudgetAttributesJoinPoint);
        }
    }

    /**
     * Same wrapper protocol, run before persisting.
     */
    @Override
    public void reloadBudgetBeforePersist()
        throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(reloadBudgetBeforePersistJoinPoint, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, reloadBudgetBeforePersistJoinPoint);
            reloadBudgetBeforePersistAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, reloadBudgetBeforePersistJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, reloadBudgetBeforePersistJoinPoint);
        }
    }

    protected abstract void reloadProductCatalogEntryData()
        throws Exception;

    /**
     * Reloads product info when none is cached, or when a non-null entry id differs from the
     * cached one. A null id with cached info keeps the cache, while a null id with no cache is
     * passed to the repository.
     */
    protected void reloadProductData(Integer productCatalogEntryId)
        throws Exception
    {
        if ((_productInfo == null) || ((productCatalogEntryId != null) && (_productInfo.getProductCatalogEntryId().compareTo(productCatalogEntryId) != 0)))
        {
            ProductRepository productRepository = _document.getProductRepository();
            _productInfo = productRepository.getProductInfo(productCatalogEntryId);
        }
    }

    /**
     * Clears and refills the existing map so holders of getUnits() see the new contents. Passing
     * the map returned by getUnits() itself empties it, because clear runs before putAll.
     */
    public void reloadUnits(Map<Integer, ProductUnit> units)
        throws Exception
    {
        _units.clear();
        _units.putAll(units);
    }

    public void setBaseGrossPrice(BigDecimal baseGrossPrice)
    {
        _baseGrossPrice = baseGrossPrice;
    }

    public void setBaseNetPrice(BigDecimal baseNetPrice)
    {
        _baseNetPrice = baseNetPrice;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        _isDeleted = isDeleted;
    }

    /**
     * Formulas are initialized only after the base class records the owner, since
     * initializeEntityFieldFormulas does nothing without one. Failures are passed to
     * ExceptionHandler and not rethrown.
     */
    @Override
    public void setOwnerEntity(EntityElement ownerEntity)
    {
        super.setOwnerEntity(ownerEntity);

        try
        {
            initializeEntityFieldFormulas();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Derives the suggested quantity from the current _unitId, so the unit should be set first. A
     * null pseudo quantity, a null unit, or a unit missing from _units gives a null suggested
     * quantity.
     */
    public void setSuggestedPseudoQuantity(BigDecimal suggestedPseudoQuantity)
    {
        _suggestedPseudoQuantity = suggestedPseudoQuantity;
        _suggestedQuantity = calculateQuantityFromPsuedo(_suggestedPseudoQuantity,
                                                         _unitId,
                                                         null);
    }

    /**
     * Does nothing for a null or zero entry id. Otherwise it loads the inventory-state attributes
     * of the entry for the given inventory type and merges them with this line's attributes. Each
     * inventory attribute is then persisted; the line's own values are not persisted here.
     */
    public void updateInventoryEntryAttributes(int inventoryTypeId)
        throws Exception
    {
        Integer inventoryEntryId = _inventoryEntryId;

        if ((inventoryEntryId != null) && !inventoryEntryId.equals(0))
        {
            AttributeSupportBaseRepository attributeSupportBaseRepository =
                getAttributeSupportBaseRepository();

            AttributeValueRepository attributeValueRepository = attributeSupportBaseRepository.getAttributeValueRepository();
            Map<Integer, AttributeValue> attributes = attributeValueRepository.findList(null, EntityType.AttributesForInventoryState.getValue(),
                                                                                        inventoryTypeId, EntityType.InventoryEntry.getValue(),
                                                                                        inventoryEntryId, false);

            Map<Integer, AttributeValue> lineAttributes = getAllAttributes();

            attributeSupportBaseRepository.mergeAttributes(attributes, lineAttributes);

            for (AttributeValue element : attributes.values())
            {
                element.persist();
            }
        }
    }

    /**
     * The copy methods, findPrice and updateInventoryEntryAttributes get their repository from
     * this method, which returns null in this class.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
        throws Exception
    {
        return null;
    }

    /**
     * Walks priority buckets from the lowest key and tracks three kinds of entries. A kind is
     * ignored in lower-ranked buckets once it has been found, and pairs are also ignored after any
     * price-only or discount-only entry. Entries with neither amount nor discount are skipped.
     */
    protected Price getBestPrice(SparseArray<List<Price>> priceListByPriority, boolean isNetPrice)
    {
        Price result = null;
        boolean foundDiscountOnHigherPriority = false;
        boolean foundPriceOnHigherPriority = false;
        boolean foundPriceAndDiscountOnHigherPriority = false;

        boolean foundPrice = false;
        BigDecimal minPrice = null;
        BigDecimal maxDiscount = null;
        int priceElementId = -1, pricePricingPriority = -1, discountPricingPriority = -1;

        BigDecimal pairMinPrice = null;
        BigDecimal pairMaxDiscount = null;
        int pairPriceElementId = -1, pairPricingPriority = -1;

        int size = priceListByPriority.size();

        // Stops after the bucket that settles the answer. For example, a bucket with price-only
        // 100 and discount-only 10 stops the walk at once, so a pair in the next bucket is never
        // seen.
        for (int index = 0; !foundPrice && (index < size); ++index)
        {
            boolean foundPrices = false;
            boolean foundDiscount = false;
            boolean foundPricesAndDiscount = false;
            int pricingPriority = priceListByPriority.keyAt(index);

            for (Price price : priceListByPriority.get(pricingPriority))
            {
                BigDecimal amount = price.getAmount();
                BigDecimal discount = price.getDiscount();

                boolean foundPriceWithoutDiscount = amount != null && discount == null;
                boolean foundDiscountWithoutPrice = amount == null && discount != null;
                boolean foundPriceWithDiscount = amount != null && discount != null;

                if (foundPriceWithoutDiscount && !foundPriceOnHigherPriority)
                {
                    foundPrices = true;

                    // Keeps the smallest amount, and the first one wins ties. Its element id and
                    // bucket key are recorded for the result and for tie-breaking.
                    if (minPrice == null || minPrice.compareTo(amount) > 0)
                    {
                        minPrice = amount;
                        priceElementId = price.getPriceElementId();
                        pricePricingPriority = pricingPriority;
                    }
                }
                else if (foundDiscountWithoutPrice && !foundDiscountOnHigherPriority)
                {
                    foundDiscount = true;

                    // Keeps the largest discount-only value, with the first one winning ties.
                    if (maxDiscount == null || maxDiscount.compareTo(discount) < 0)
                    {
                        maxDiscount = discount;
                        discountPricingPriority = pricingPriority;
                    }
                }
                else if (foundPriceWithDiscount && !foundPriceAndDiscountOnHigherPriority && !(foundDiscountOnHigherPriority || foundPriceOnHigherPriority))
                {
                    foundPricesAndDiscount = true;

                    if (pairMinPrice == null && pairMaxDiscount == null)
                    {
                        pairMinPrice = amount;
                        pairMaxDiscount = discount;
                        pairPriceElementId = price.getPriceElementId();
                        pairPricingPriority = pricingPriority;
                    }
                    else
                    {
                        // Pairs are compared on effective price amount × (Hundred − discount) /
                        // Hundred. A later pair replaces the kept one only when strictly cheaper,
                        // so equal effective prices keep the first.
                        BigDecimal lastPrice = pairMinPrice.multiply(DocumentMath.Hundred.subtract(pairMaxDiscount)).divide(DocumentMath.Hundred, RoundUtils.RoundMathContext);
                        BigDecimal currentPrice = amount.multiply(DocumentMath.Hundred.subtract(discount)).divide(DocumentMath.Hundred, RoundUtils.RoundMathContext);

                        if (lastPrice.compareTo(currentPrice) > 0)
                        {
                            pairMinPrice = amount;
                            pairMaxDiscount = discount;
                            pairPriceElementId = price.getPriceElementId();
                            pairPricingPriority = pricingPriority;
                        }
                    }
                }
            }

            if (foundPrices)
            {
                foundPriceOnHigherPriority = true;
            }

            if (foundDiscount)
            {
                foundDiscountOnHigherPriority = true;
            }

            if (foundPricesAndDiscount)
            {
                foundPriceAndDiscountOnHigherPriority = true;
            }

            // The walk ends when all three kinds are found, when only pairs are found, or when
            // price-only and discount-only are found without pairs. Finding just one of price-only
            // or discount-only keeps the walk going.
            foundPrice = foundPriceAndDiscountOnHigherPriority && foundPriceOnHigherPriority && foundDiscountOnHigherPriority ||
                         (foundPriceAndDiscountOnHigherPriority && !foundPriceOnHigherPriority && !foundDiscountOnHigherPriority) ||
                         (!foundPriceAndDiscountOnHigherPriority && foundPriceOnHigherPriority && foundDiscountOnHigherPriority);
        }

        // The separate combination applies the best discount-only value to the cheapest price-only
        // amount, using zero when no discount was found. With no price-only amount it has no
        // value.
        BigDecimal aloneDiscount = maxDiscount != null ? maxDiscount : BigDecimal.ZERO;
        BigDecimal alonePriceAndDiscountPrice = minPrice != null ? minPrice.multiply(DocumentMath.Hundred.subtract(aloneDiscount)).divide(DocumentMath.Hundred, RoundUtils.RoundMathContext) : null;
        BigDecimal togetherPriceAndDiscountPrice = pairMinPrice != null ? pairMinPrice.multiply(DocumentMath.Hundred.subtract(pairMaxDiscount)).divide(DocumentMath.Hundred, RoundUtils.RoundMathContext) : null;

        Boolean alonePriceAndDiscount = null;

        if (alonePriceAndDiscountPrice != null && togetherPriceAndDiscountPrice != null)
        {
            if (alonePriceAndDiscountPrice.compareTo(togetherPriceAndDiscountPrice) < 0)
            {
                alonePriceAndDiscount = true;
            }
            else if (alonePriceAndDiscountPrice.compareTo(togetherPriceAndDiscountPrice) > 0)
            {
                alonePriceAndDiscount = false;
            }
            else
            {
                // On equal effective prices the pair wins only if its key is not above either
                // separate key. discountPricingPriority stays -1 when no discount-only entry was
                // seen, so a tie then goes to the separate combination unless the pair's key is -1
                // or lower.
                if (pairPricingPriority <= pricePricingPriority && pairPricingPriority <= discountPricingPriority)
                {
                    alonePriceAndDiscount = false;
                }
                else
                {
                    alonePriceAndDiscount = true;
                }
            }
        }
        else if (alonePriceAndDiscountPrice != null)
        {
            alonePriceAndDiscount = true;
        }
        else if (togetherPriceAndDiscountPrice != null)
        {
            alonePriceAndDiscount = false;
        }

        if (alonePriceAndDiscount != null)
        {
            if (alonePriceAndDiscount.booleanValue())
            {
                // The separate result carries maxDiscount as found, so it is null when only a
                // price-only amount existed.
                result = new Price(minPrice, isNetPrice, priceElementId, maxDiscount);
            }
            else
            {
                result = new Price(pairMinPrice, isNetPrice, pairPriceElementId, pairMaxDiscount);
            }
        }

        return result;
    }

    /**
     * Returns null in this class, which keeps getSelectedUnitPrecision at 0 unless a subclass
     * supplies a document.
     */
    protected Document getDocumentFromLine()
    {
        return null;
    }

    /**
     * Converts a quantity to a pseudo quantity through the unit stored under unitId, and returns
     * defaultQuantity when that unit is not in _units.
     */
    @Nullable
    protected BigDecimal getNormalizedPseudoQuantityFromQuantity(@NonNull BigDecimal quantity,
                                                                 int unitId,
                                                                 @Nullable BigDecimal defaultQuantity)
    {
        ProductUnit productUnit = _units.get(unitId);
        BigDecimal result;

        if (productUnit != null)
        {
            result = UnitCalculator.pseudoQuantityFromQuantity(quantity, productUnit);
        }
        else
        {
            result = defaultQuantity;
        }

        return result;
    }

    /**
     * Looks the unit up by id and delegates, so a missing id falls back to defaultQuantity.
     */
    @Nullable
    protected BigDecimal getQuantityFromNormalizedPseudoQuantity(@NonNull BigDecimal normalizedPseudoQuantity,
                                                                 int unitId,
                                                                 @Nullable BigDecimal defaultQuantity)
    {
        ProductUnit productUnit = _units.get(unitId);
        return getQuantityFromNormalizedPseudoQuantity(normalizedPseudoQuantity, productUnit, defaultQuantity);
    }

    /**
     * Converts with the given unit and returns defaultQuantity when the unit is null.
     */
    @Nullable
    protected BigDecimal getQuantityFromNormalizedPseudoQuantity(@NonNull BigDecimal normalizedPseudoQuantity,
                                                                 ProductUnit productUnit,
                                                                 @Nullable BigDecimal defaultQuantity)
    {
        BigDecimal result;
        if (productUnit != null)
        {
            result = UnitCalculator.quanityFromPseudoQuantity(normalizedPseudoQuantity, productUnit);
        }
        else
        {
            result = defaultQuantity;
        }

        return result;
    }

    /**
     * Asks the document to load budgets for this line's product, then reads the document's current
     * product budget. The line selects that budget only if its type has a product dimension and
     * the document has a use definition; otherwise both selections are cleared. Each setter raises
     * a property change and marks the line modified.
     */
    protected void initializeBudgets(Document document)
            throws Exception
    {
        if(document != null)
        {
            Integer productId = getProductId();
            document.loadBudgetsForProduct(productId, null);

            Budget currentProductBudget = document.getCurrentProductBudget();

            boolean anyProductDimensionForSelectedBudget =
                    currentProductBudget != null && currentProductBudget.getBudgetType().isAnyProductDimension();

            Integer selectedBudgetUseDefinitionId = document.getSelectedBudgetUseDefinitionId();

            if (anyProductDimensionForSelectedBudget && selectedBudgetUseDefinitionId != null)
            {
                setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
                setSelectedBudgetId(currentProductBudget.getBudgetId());
            }
            else
            {
                setSelectedBudgetUseDefinitionId(null);
                setSelectedBudgetId(null);
            }
        }
    }

    /**
     * Skipped until an owner exists, since the formulas are set up against the owning entity.
     */
    @Override
    protected void initializeEntityFieldFormulas()
        throws Exception
    {
        if (_ownerEntity != null)
        {
            super.initializeEntityFieldFormulas();
        }
    }

    /**
     * Returns false in this class, which lets findPrice allow every product scope regardless of
     * promotion type.
     */
    protected boolean isInPromotion()
    {
        return false;
    }

    /**
     * The subclass reload runs first. The product id is then taken from the refreshed info, which
     * also updates the UI selection flag, and it is left unchanged if no info was found.
     */
    protected void loadProductCatalogEntryData()
        throws Exception
    {
        reloadProductCatalogEntryData();

        if (_productInfo != null)
        {
            setProductId(_productInfo.getProductId());
        }
    }

    /**
     * Returns the entry with the smallest amount. Null entries are skipped, the first one wins
     * ties, and an empty list gives null.
     */
    private Price minValue(List<Price> collection)
    {
        Price result = null;

        for (Price price : collection)
        {
            if (price != null && (result == null || price.getAmount().compareTo(result.getAmount())<0))
            {
                result = price;
            }
        }

        return result;
    }

    /**
     * Shared advice shape. The operation name is the wrapped method's name from its descriptor,
     * the entity is the join point target, and the entity type is the simple name of the
     * signature's declaring class. The local body runs only when EntityOperationManager reports it
     * did not perform the operation, and any throwable is rethrown unchanged.
     */
    private static final void clearAttributesAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            // The manager is given the current application before every call, so it never works
            // without one.
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                clearAttributesBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape as clearAttributesAdvice, running clearPhotoAttributesBody when the
     * manager does not perform the operation.
     */
    private static final void clearPhotoAttributesAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                clearPhotoAttributesBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape; the local body it falls back to is empty.
     */
    private static final void loadBudgetDataAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                loadBudgetDataBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape; the local fallback is empty.
     */
    private static final void loadBudgetTypeDataAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                loadBudgetTypeDataBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape; the local fallback is empty.
     */
    private static final void loadOtherBudgetDataAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                loadOtherBudgetDataBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape; the local fallback is empty.
     */
    private static final void lockBudgetAttributesAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                lockBudgetAttributesBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice shape; the local fallback is empty.
     */
    private static final void reloadBudgetBeforePersistAdvice(DocumentLine line, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint targetJoinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager opeManager = EntityOperationManager.getInstance();
            opeManager.setApplication(Application.getInstance().getApplication());

            String operation = enclosingStaticPart.getSignature().getName();
            IEntityElement entityElement = (IEntityElement)targetJoinPoint.getTarget();
            String entityType = targetJoinPoint.getSignature().getDeclaringType().getSimpleName();

            boolean operationPerformed = opeManager.around(entityElement, entityType, operation);
            if (!operationPerformed)
            {
                reloadBudgetBeforePersistBody(line, joinPoint);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Empties the simple, one-of-many and many-of-many maps and marks them as not loaded, so a
     * later read does not treat the empty maps as loaded data.
     */
    private static final void clearAttributesBody(DocumentLine line, JoinPoint joinPoint)
    {
        line._simpleAttributes.clear();
        line._oneOfManyAttributes.clear();
        line._manyOfManyAttributes.clear();

        line.setDidLoadedAttributes(false);
    }

    /**
     * Empties all four binary and photo maps and marks them as not loaded.
     */
    private static final void clearPhotoAttributesBody(DocumentLine line, JoinPoint joinPoint)
    {
        line._binaryAttributes.clear();
        line._binaryCollectionAttributes.clear();
        line._photoAttributes.clear();
        line._photoCollectionAttributes.clear();

        line.setDidLoadedBinaryAttributes(false);
    }

    private static final void loadBudgetDataBody(DocumentLine line, JoinPoint joinPoint)
    {

    }

    private static final void loadBudgetTypeDataBody(DocumentLine line, JoinPoint joinPoint)
    {

    }

    private static final void loadOtherBudgetDataBody(DocumentLine line, JoinPoint joinPoint)
    {

    }

    private static final void lockBudgetAttributesBody(DocumentLine line, JoinPoint joinPoint)
    {

    }

    private static final void reloadBudgetBeforePersistBody(DocumentLine line, JoinPoint joinPoint)
    {

    }

    // Rethrows any throwable unchanged without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(t), which ends the calling
        // path under Java's flow rules.
        throw (T)thrown;
    }
}
