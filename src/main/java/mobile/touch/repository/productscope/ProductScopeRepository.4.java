package mobile.touch.repository.productscope;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRoleType;
import neon.core.repository.GenericBaseDbEntityRepository;

//Zawiera metody pobierania zakresu produktów
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Cleared at the start of every determination and before product resolution in the list
     * methods.
     */
    private final HashMap<Pair<Integer, Boolean>, HashMap<Integer, Boolean>> _actionDefinitionAvailabilityAdresationCache =
            new HashMap<Pair<Integer, Boolean>, HashMap<Integer, Boolean>>();

    //Cache
    private final Map<Integer, Boolean> _rulesResultCache = new HashMap<Integer, Boolean>();

    private Date _dateForCalculations;
    private ProductScopeDefinitionRepository _definitionRepository;
    private EntityElement _entityElement;
    private ProductScopeTypeRepository _scopeTypeRepository;

    private int _documentDefinitionId;

    /**
     * Once set, it stops the type loops in determineProductScope and empties their result.
     */
    private boolean _hasCategoryError;
    /**
     * Null until the first obligatory type with definitions is seen. It then acts as the reference
     * for later obligatory types.
     */
    private Boolean _lastObligatoryHadGroupAttributeId;
    private Integer _lastProductGroupAttributeId;

    public ProductScopeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);

        _scopeTypeRepository = (ProductScopeTypeRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ProductScopeType.getValue());
        _definitionRepository = (ProductScopeDefinitionRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ProductScopeDefinition.getValue());
    }

    /**
     * Three translated lines joined with newlines.
     */
    public static String getConfigurationErrorMessage()
    {
        String firstErrorMessage = Dictionary.getInstance()
                .translate("c5e531ff-13f6-4d1d-956d-5d96f84b8b5c", "B\u0142\u0119dna konfiguracja kategorii zakres\u00f3w produkt\u00f3w.",
                        ContextType.UserMessage);
        String secondErrorMessage = Dictionary.getInstance()
                .translate("041cf69e-40b0-4f04-96e1-42d7cefae52e", "Realizacja zadania nie jest mo\u017cliwa.",
                        ContextType.UserMessage);
        String thirdErrorMessage = Dictionary.getInstance()
                .translate("c3699b13-7eed-42d7-93d3-8299106bdef6", "Skontaktuj si\u0119 z administratorem.",
                        ContextType.UserMessage);

        return firstErrorMessage + "\n" + secondErrorMessage + "\n" + thirdErrorMessage;
    }

    //Usuwa wszystkie wskazane zakresy produktów
    public void deleteScopes(List<Integer> scopeIdsList)
            throws Exception
    {
        // A null list does nothing. Each id is deleted separately, in list order.
        if (scopeIdsList != null)
        {
            for (Integer productSopeId : scopeIdsList)
            {
                deleteProductScope(productSopeId);
            }
        }
    }

    //Określa zakresy produktów dla danego dokumentu z uwzględnieniem roli dokumentu
    public Map<EntityType, List<ProductScope>> determineProductScope(Document document, boolean createNewScope,
                                                                     DocumentRoleType documentRole)
            throws Exception
    {
        // Both caches hold results for one document only, so they are emptied before any scope
        // type is evaluated.
        _rulesResultCache.clear();
        _actionDefinitionAvailabilityAdresationCache.clear();

        // These fields are instance state for the whole run and are assigned before any scope is
        // loaded, created or calculated.
        _entityElement = document;
        _documentDefinitionId = getDocumentDefinitionId();
        setupDateForCalculations();

        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository
                .findProductScopeType(document, null, _documentDefinitionId);
        List<ProductScope> productScopeList = new ArrayList<ProductScope>();
        List<ProductScope> attrProductScopeList = new ArrayList<ProductScope>();

        Iterator<ProductScopeType> productScopeTypeIterator = productScopeTypeList.iterator();

        // Insertion order is kept. It holds what each obligatory scope needs to be finished after
        // validation.
        Map<ProductScope, LoggedScopeConstarintElemet> hashMap =
                new LinkedHashMap<ProductScope, LoggedScopeConstarintElemet>();
        // Stays null until a type that includes suppliers in prices needs it.
        SparseArray<Collection<Integer>> supplierDefitionDictionary = null;
        // The document flags are read once and used in the validation loop.
        boolean allProductsAlwaysNotObligatory = document.isProductOutsideScopeAlwaysNotMandatory();
        boolean OnlyVisibleProductsAdded =  document.isProductsOutsideScopeMandatoryIfAdded();
        // The loop stops at the first category error, so the remaining scope types are not
        // processed and the method returns an empty map.
        while (!_hasCategoryError && productScopeTypeIterator.hasNext())
        {
            ProductScopeType productScopeType = productScopeTypeIterator.next();

            boolean proceedWithScopeCalculation = true;

            // When a role is given, only scope types of that role are calculated. Types of other
            // roles are skipped entirely.
            if (documentRole != null && !productScopeType.getDocumentRoleTypeId().equals(documentRole.getValue()))
            {
                proceedWithScopeCalculation = false;
            }

            if (proceedWithScopeCalculation)
            {
                ProductScope productProductScope = loadCalculatedScope(productScopeType, EntityType.Product, document);

                ProductScopeAction productScopeAction = productScopeType.getProductScopeAction();
                // A null action counts as not obligatory, the same as NoAction.
                boolean isObligatory = productScopeAction != null
                        && !productScopeAction.equals(ProductScopeAction.NoAction);

                ProductScope productCategoryScope = loadCalculatedScope(productScopeType, EntityType.Attribute, document);

                boolean hasStoredProductScope = productProductScope != null;
                // A stored scope goes into the list as loaded. A newly created one is added only
                // after calculation, through addScopeToList.
                if (hasStoredProductScope)
                {
                    productScopeList.add(productProductScope);
                }
                //zakres produktu nie zostal wczesniej zdefiniowany dla  tego dokumentu
                if (productProductScope == null && createNewScope)
                {
                    productProductScope = createScopeForType(productScopeType, EntityType.Product, document);
                }

                boolean hasStoredProductCategoryScope = productCategoryScope != null;
                if (hasStoredProductCategoryScope)
                {
                    attrProductScopeList.add(productCategoryScope);
                }
                if (productCategoryScope == null && createNewScope)
                {
                    productCategoryScope = createScopeForType(productScopeType, EntityType.Attribute, document);
                }

                if (productProductScope != null)
                {
                    ProductScopeLogMode scopeLogMode = productProductScope.getProductScopeLogMode();
                    ProductScopeNarrowingMode scopeNarrowingMode = productProductScope.getProductScopeNarrowingMode();

                    List<ProductScopeDefinition> definitions =
                            getDefinitions(productProductScope, documentRole != null);

                    // A type without definitions is skipped before the obligatory consistency
                    // check. A scope created for it just above is neither persisted nor returned.
                    if (definitions.isEmpty())
                    {
                        continue;
                    }
                    // All obligatory types in one run must agree. Either none has a product group
                    // attribute, or all have the same one. The first obligatory type sets the
                    // reference. For example, 5 then 5 is accepted, while 5 then 7, or 5 then
                    // none, sets the category error.
                    if (isObligatory)
                    {
                        Integer productCategoryAttributeId = productScopeType.getProductGroupAttributeId();
                        // True exactly when the type names a product group attribute.
                        Boolean hasProductGroupAttributeId = productCategoryAttributeId != null ? true : false;
                        if (_lastObligatoryHadGroupAttributeId == null)
                        {
                            _lastObligatoryHadGroupAttributeId = hasProductGroupAttributeId;
                            _lastProductGroupAttributeId = productCategoryAttributeId;
                        }
                        else
                        {
                            _hasCategoryError = !_lastObligatoryHadGroupAttributeId.equals(hasProductGroupAttributeId);

                            if (_hasCategoryError == false && _lastObligatoryHadGroupAttributeId == true)
                            {
                                _hasCategoryError =
                                        !_lastProductGroupAttributeId.equals(productCategoryAttributeId);
                            }
                        }
                    }
                    if (!_hasCategoryError)
                    {
                        if (productScopeType.isPricesIncludeSuppliers())
                        {
                            // Supplier definitions are loaded lazily at most once per run, and
                            // only if some type includes suppliers in prices. The loaded map is
                            // shared by later types.
                            if (supplierDefitionDictionary == null)
                            {
                                supplierDefitionDictionary =
                                        _definitionRepository.loadProductScopeSupplierDefinition();
                            }

                            for (ProductScopeDefinition definition : definitions)
                            {
                                int definitionId = definition.getProductScopeDefinitionId();

                                // SparseArray.get returns null for a definition without suppliers,
                                // and that null is passed on as is.
                                productProductScope.addAllSupplierPartyRoleId(definitionId,
                                        supplierDefitionDictionary.get(definitionId));
                            }
                        }

                        // A scope is recalculated when it is new, or when its log mode is NoSave.
                        // Only a new scope is persisted and has its definitions stored, and
                        // persisting comes first.
                        if ((createNewScope && !hasStoredProductScope) || scopeLogMode
                                .equals(ProductScopeLogMode.NoSave))
                        {
                            if (createNewScope && !hasStoredProductScope)
                            {
                                productProductScope.persist();
                                storeProductScopeDefinitions(productProductScope, definitions);
                            }

                            calculateAndStoreScopeList(productProductScope, definitions, false);

                            //jeśli obowiązkowy to dodanie do listy
                            if (isObligatory)
                            {
                                // The last flag is kept in the entry and later given to saveLines
                                // as isOnlyPlanned. New or NoSave scopes pass false, and scheduled
                                // stored scopes pass true.
                                addLoggedScopeToList(hashMap, productProductScope,
                                        productCategoryScope, hasStoredProductCategoryScope, definitions, false);
                            }
                            addScopeToList(productScopeList, productProductScope);
                        }
                        else if (hasStoredProductScope && productScopeType.getIsScheduled())
                        {
                            // A scheduled stored scope in OnlyProductsFromTheScope mode is not
                            // recalculated and not added again.
                            if (!scopeNarrowingMode
                                    .equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                            {
                                calculateAndStoreScopeList(productProductScope, definitions, true);

                                //jeśli obowiązkowy to dodanie do listy
                                if (isObligatory)
                                {
                                    addLoggedScopeToList(hashMap, productProductScope,
                                            productCategoryScope, hasStoredProductCategoryScope, definitions,
                                            true);
                                }
                                addScopeToList(productScopeList, productProductScope);
                            }
                        }
                        //jesli zakres zostal dodany bo obowiazkowy to nie sa rozwazane zakresy kategorii produktow
                        if (!isObligatory)
                        {
                            determineProductCategoryScope(createNewScope, attrProductScopeList, productProductScope,
                                    productCategoryScope, hasStoredProductCategoryScope, definitions);
                        }
                    }
                }
            }
        }

        //jeżeli określono rolę dokumentu
        List<ProductScope> filteredProductScopeList = null;
        // With a role, the returned list is a copy taken before the document's scopes of other
        // roles are appended. Those scopes only take part in the validation below and are not
        // returned.
        if (documentRole != null)
        {
            filteredProductScopeList = new ArrayList<ProductScope>();
            filteredProductScopeList.addAll(productScopeList);

            List<ProductScope> docuemtProductScopeList = document.getProductScopeList();
            if (docuemtProductScopeList != null && !docuemtProductScopeList.isEmpty())
            {
                for (ProductScope ps : docuemtProductScopeList)
                {
                    ProductScopeType pst = ps.getProductScopeType();
                    if (!pst.getDocumentRoleTypeId().equals(documentRole.getValue()))
                    {
                        productScopeList.add(ps);
                    }
                }
            }
        }

        for (ProductScope calculatedProductScope : productScopeList)
        {
            List<ProductScopeLineElement> productScopeLineList =
                    calculatedProductScope.getProductsInScopeList();

            // Only scopes with an action are validated. Their lines are checked against every
            // other scope in the list.
            if (!calculatedProductScope.getProductScopeAction().equals(ProductScopeAction.NoAction))
            {
                ListIterator<ProductScopeLineElement> productScopeLineIterator =
                        productScopeLineList.listIterator();

                //Walidacja obowiazkowych
                while (productScopeLineIterator.hasNext())
                {
                    ProductScopeLineElement productScopeLineElement = productScopeLineIterator.next();
                    boolean removeProduct = false;
                    boolean isValidDocumentRole = false;

                    for (ProductScope productScope : productScopeList)
                    {
                        if (productScope.getProductScopeId() == calculatedProductScope.getProductScopeId())
                        {
                            continue;
                        }
                        DocumentRoleType productScopeDocumentRole = DocumentRoleType.getType(
                                productScope.getProductScopeType().getDocumentRoleTypeId());

                        isValidDocumentRole = productScopeDocumentRole.equals(DocumentRoleType.Customer)
                                || productScopeDocumentRole.equals(DocumentRoleType.User);

                        // A line is removed when another scope lacks its product and that scope is
                        // either a Customer or User role scope in OnlyProductsFromTheScope mode,
                        // or, when the document flag allows it, any scope in
                        // FilterProductsFromTheScope mode. The role test applies only to the first
                        // case.
                        if (((isValidDocumentRole
                                && productScope.getProductScopeNarrowingMode()
                                .equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                                || (allProductsAlwaysNotObligatory
                                && productScope.getProductScopeNarrowingMode()
                                .equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)))
                                && (productScope
                                .getElementByProductId(productScopeLineElement.getProductId()) == null)
                                )
                        {
                            removeProduct = true;
                            // After a removal, the remaining scopes are not checked, so no later
                            // deactivation is applied to this line.
                            break;
                        }
                        // In this case the line is kept but marked inactive on the document.
                        if (OnlyVisibleProductsAdded && productScope.getProductScopeNarrowingMode() 
                                .equals(ProductScopeNarrowingMode.FilterProductsFromTheScope))
                        {    
                            if (productScope.getElementByProductId(productScopeLineElement.getProductId()) == null)
                            {
                                productScopeLineElement.setActiveOnDocument(false);
                            }
                        }
                    }

                    if (removeProduct)
                    {
                        // Removing through the iterator keeps the walk over the list valid.
                        productScopeLineIterator.remove();
                    }
                }

                // Only obligatory scopes calculated in this run have an entry. Their lines are
                // saved after validation, so removed products are not saved, and only then is the
                // category scope determined.
                LoggedScopeConstarintElemet value = hashMap.get(calculatedProductScope);
                if (value != null)
                {
                    saveLines(calculatedProductScope, productScopeLineList, value.isOnlyPlanned());
                    determineProductCategoryScope(createNewScope, attrProductScopeList, calculatedProductScope,
                            value.getCalculatedCategoryScope(), value.isHasStoredScopeWithCategory(),
                            value.getDefinitions());
                }
            }
        }

        Map<EntityType, List<ProductScope>> result = new HashMap<EntityType, List<ProductScope>>();
        // On a category error, neither key is put. Callers get an empty map, and
        // getConfigurationErrorMessage provides the matching text.
        if (!_hasCategoryError)
        {
            if (filteredProductScopeList != null)
            {
                result.put(EntityType.Product, filteredProductScopeList);
            }
            else
            {
                result.put(EntityType.Product, productScopeList);
            }

            result.put(EntityType.Attribute, attrProductScopeList);
        }

        return result;
    }

    //Określa zakresy produktow dla danej kampanii/akcji promocyjnej
    public Map<EntityType, List<ProductScope>> determineProductScope(Communication communication,
                                                                     boolean createNewScope)
            throws Exception
    {
        // The caches are per run, as in the document variant.
        _rulesResultCache.clear();
        _actionDefinitionAvailabilityAdresationCache.clear();

        _entityElement = communication;
        setupDateForCalculations();

        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository
                .findKPIScopeType(communication.getCommunicationDefinitionId(), communication.getCommunicationId());
        List<ProductScope> productScopeList = new ArrayList<ProductScope>();

        Iterator<ProductScopeType> productScopeTypeIterator = productScopeTypeList.iterator();

        // A category error stops this loop as well.
        while (!_hasCategoryError && productScopeTypeIterator.hasNext())
        {
            ProductScopeType productScopeType = productScopeTypeIterator.next();

            ProductScope productScope = loadCalculatedScope(productScopeType, EntityType.Product, communication);

            boolean hasStoredProductScope = (productScope != null);
            if (hasStoredProductScope)
            {
                productScopeList.add(productScope);
            }

            //zakres produktu nie zostal wczesniej zdefiniowany dla  tego dokumentu
            if (productScope == null && createNewScope)
            {
                productScope = createScopeForType(productScopeType, EntityType.Product, communication);
            }

            if (productScope != null)
            {
                List<ProductScopeDefinition> definitions = getDefinitions(productScope, false);

                // A type without definitions is skipped, and a scope created for it is not
                // persisted.
                if (definitions.isEmpty())
                {
                    continue;
                }

                // Unlike the document variant, there is no NoSave branch. A stored scope that is
                // not scheduled is returned as loaded.
                if (createNewScope && !hasStoredProductScope)
                {
                    productScope.persist();

                    storeProductScopeDefinitions(productScope, definitions);

                    calculateAndStoreScopeList(productScope, definitions, false);

                    addScopeToList(productScopeList, productScope);
                }
                else if (hasStoredProductScope && productScopeType.getIsScheduled())
                {
                    calculateAndStoreScopeList(productScope, definitions, true);

                    addScopeToList(productScopeList, productScope);
                }
            }
        }

        Map<EntityType, List<ProductScope>> result = new HashMap<EntityType, List<ProductScope>>();
        if (!_hasCategoryError)
        {
            result.put(EntityType.Product, productScopeList);
        }

        return result;
    }

    @Override
    public EntityElement find(EntityIdentity iEntityIdentity)
            throws Exception
    {
        // Always returns null.
        return null;
    }

    public List<Pair<Integer, Boolean>> findAvailability(List<ProductScopeLineElement> productsList,
                                                         int productScopeId)
            throws Exception
    {
        List<Pair<Integer, Boolean>> result = new ArrayList<Pair<Integer, Boolean>>();

        DocumentProductScopeRepository docProdScopeRepository = new DocumentProductScopeRepository();

        for (ProductScopeLineElement productLine : productsList)
        {
            // Lines with a null planned flag are treated as not planned. Planned lines are
            // skipped, so the result can be shorter than the input. It holds one pair per checked
            // line, in input order.
            if (productLine.getIsPlanned() == null || !productLine.getIsPlanned())
            {
                Integer productId = productLine.getProductId();
                Pair<Integer, Boolean> isAvailable =
                        docProdScopeRepository.findAvailability(productScopeId, productId);

                result.add(isAvailable);
            }
        }

        return result;
    }

    public Map<Integer, List<Integer>> findProductsInScopeDetereminingMultimediaVisibility(
            Integer customerPartyRoleId, Integer productTypeId)
            throws Exception
    {
        // Stays null when no scope type defines multimedia visibility for the product type.
        Map<Integer, List<Integer>> result = null;
        //wyszukuj produktów tylko dla wybranego typu produktu
        Integer scopeTypeId =
                _scopeTypeRepository.getScopeTypeDefinesMultimediaVisibilityForProductType(productTypeId);

        if (scopeTypeId != null)
        {
            result = getAllProductScopeObjectList(customerPartyRoleId, scopeTypeId);
        }

        return result;
    }

    public Map<Integer, List<Integer>> getAllProductScopeObjectList(Integer partyRoleId, Integer productScopeTypeId)
            throws Exception
    {
        // Definitions are evaluated against the current date.
        _dateForCalculations = new Date();

        List<ProductScopeDefinition> definitionList = this
                .getDefinitions(null, productScopeTypeId, partyRoleId, null, null, false, false);

        // The cache is cleared after the definitions are fetched and before products are resolved.
        _actionDefinitionAvailabilityAdresationCache.clear();
        return getProductsForExcludingMultimedia(definitionList, partyRoleId);
    }

    public List<ProductScopeLineElement> getCategoryProductScopeObjectList(Integer partyRoleId,
                                                                           Integer productScopeTypeId, Date date,
                                                                           Object object, Integer userId)
            throws Exception
    {
        List<ProductScopeLineElement> attrList = null;

        // The given date is set before the definitions are fetched, because the calculation reads
        // it from the field.
        _dateForCalculations = date;

        List<ProductScopeDefinition> definitionList = this
                .getDefinitions(null, productScopeTypeId, partyRoleId, object, userId, false, false);

        ProductScopeType productScopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        // The type's definition level element is passed on as the category id.
        Integer categoryId = productScopeType.getDefinitionLevelEntityElementId();

        attrList = getProductsForSurveyQuery(productScopeType, definitionList, false, partyRoleId, userId, categoryId);

        return attrList;
    }

    @NonNull
    public List<Object[]> getCurentProductScopesInfo(Integer clientPartyRoleId)
            throws Exception
    {
        // Rows come newest scope first. The left join leaves the threshold id and colour null when
        // no threshold of the product's set matches.
        DbExecuteSingleQuery subquery = new DbExecuteSingleQuery(" select distinct p.Name, psl.KPIValue, p.ProductId, cps.ProductScopeTypeId, psl.StandardValue, p.ThresholdSetId, psl.ThresholdId, tr.ColorRGB " +
                " from dbo_CurrentProductScope cps " +
                " inner join dbo_ProductScope ps" +
                " on ps.ProductScopeId = cps.ProductScopeId " +
                " inner join dbo_ProductScopeLine psl" + 
                " on psl.ProductScopeId = cps.ProductScopeId " +
                " inner join dbo_ProductScopeType pst" + 
                " on pst.ProductScopeTypeId = cps.ProductScopeTypeId " +
                " inner join dbo_ProductType pt" +
                " on pt.ProductTypeId = pst.ProductTypeId" + 
                " and pt.ProductStereotypeId = 3 " +
                " inner join dbo_Product p on p.ProductId = psl.ProductId " +
                " left join dbo_Threshold tr on tr.ThresholdId = psl.ThresholdId" +
                " and tr.ThresholdSetId = p.ThresholdSetId " + 
                " where cps.ClientPartyRoleId = @ClientPartyRoleId order by ps.CreateDate desc");
        
        // The client party role is bound as a parameter, not concatenated into the text.
        subquery.addSingleParameter("@ClientPartyRoleId",DbType.Integer,clientPartyRoleId);
        IDataReader reader = _connector.executeReader(subquery);
        
        int nameIndex = reader.getOrdinal("Name");
        int kpiValueIndex = reader.getOrdinal("KPIValue");
        int productIdIndex = reader.getOrdinal("ProductId");
        int productScopeTypeIdIndex = reader.getOrdinal("ProductScopeTypeId");
        int standardValueIndex = reader.getOrdinal("StandardValue");
        int thresholdSetIdIndex = reader.getOrdinal("ThresholdSetId");
        int thresholdIdIndex = reader.getOrdinal("ThresholdId");
        int colorRGBIndex = reader.getOrdinal("ColorRGB");
        
        List<Object[]> result = new ArrayList<Object[]>();
        // nextResult advances the reader one row at a time.
        while(reader.nextResult())
        {
            String name = reader.getNString(nameIndex);
            BigDecimal kpiValue = reader.getNReal(kpiValueIndex);
            Integer productId = reader.getNInt32(productIdIndex);
            Integer productScopeTypeId = reader.getNInt32(productScopeTypeIdIndex);
            BigDecimal standardValue = reader.getNReal(standardValueIndex);
            Integer thresholdSetId = reader.getNInt32(thresholdSetIdIndex);
            Integer thresholdId = reader.getNInt32(thresholdIdIndex);
            Integer colorRGB = reader.getNInt32(colorRGBIndex);
                
            // Callers read this array by position: name, KPI value, product id, scope type id,
            // standard value, threshold set id, threshold id, colour.
            Object[] currentProductScopesInfo = {name,kpiValue,productId,productScopeTypeId,standardValue,thresholdSetId,thresholdId,colorRGB};
            result.add(currentProductScopesInfo);
        }
        
        reader.close();
        
        return result;
    }
}
