package mobile.touch.repository.productscope;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseIntArray;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for product scopes. The public entry points store the document, the calculation date
 * and the rule caches in instance fields before calling the helpers, so one instance carries that
 * state from one call into the next.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private ProductScopeTypeRepository _scopeTypeRepository = (ProductScopeTypeRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeType.getValue());

    private EntityElement _entityElement;
    private int _documentDefinitionId;
    /**
     * Cleared at the start of loadPreviousScopesList, so rule results computed for an earlier
     * document are not reused for a new one.
     */
    private final Map<Integer, Boolean> _rulesResultCache = new HashMap<>();
    private boolean _hasCategoryError;

    /**
     * Cleared by getProductScopeObjectList and getProductScopeProductList before they query. The
     * other entry points leave earlier entries in place.
     */
    private final HashMap<Pair<Integer, Boolean>, HashMap<Integer, Boolean>> _actionDefinitionAvailabilityAdresationCache = new HashMap<>();

    /**
     * Each entry point assigns this before getDefinitions or getProductsForSurveyQuery runs.
     * Moving the assignment below those calls would leave the previous call's date in place.
     */
    private Date _dateForCalculations;

    /**
     * Returns true when at least one DocumentProductScope row exists for the document.
     */
    public boolean hasDeterminedProductScopes(Integer documentId) throws LibraryException
    {        
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue documentIdentifier = new DbParameterSingleValue();
        documentIdentifier.setName("@DocumentId");
        documentIdentifier.setType(DbType.Integer);
        documentIdentifier.addValue(documentId);
        parameterList.add(documentIdentifier);
        
        query.setQueryTemplate("select count("
        		             + "DocumentProductScopeId)"
        		             + " from dbo_DocumentProductScope"
        		             + " where DocumentId = @DocumentId "
        		             );       
        query.setParameterList(parameterList);

        Integer count = 0;
        Object value = _connector.executeScalar(query);
        
        // A null scalar is treated as a count of zero.
        if (value != null)
            count = (Integer) value;
        
        if (count > 0)
            result = true;
        
        return result;
    }

    public Collection<Integer> getExcludedMultimediaIds(Collection<Integer> productScopeObjectIdCollection) throws LibraryException
    {
        Collection<Integer> result = new HashSet<>();

        // The inner query takes MAX(IsVisible) per binary value across all the given scope
        // objects. The outer query keeps only values whose maximum is 0, meaning hidden in every
        // one. For example, IsVisible 1 in one object and 0 in another gives a maximum of 1, so
        // the value is not excluded.
        String query =  "select AttributeValueBinaryId from \t" +
                        "( \n" +
                        "\t\tselect avb.AttributeValueBinaryId as AttributeValueBinaryId, MAX(psmv.IsVisible) as IsVisible \n" +
                        "\t\tfrom dbo_ProductScopeMultimediaVisibility psmv \n" +
                        "\t\tjoin dbo_AttributeValueBinary avb on avb.AttributeValueBinaryId = psmv.AttributeValueBinaryId \n" +
                        "\t\twhere psmv.ProductScopeObjectId in (@productScopeObjectIds) \n" +
                        "\t\tgroup by avb.AttributeValueBinaryId \n" +
                        "\t) where \tIsVisible = 0";

        // The placeholder is replaced as text, so it stands for the whole comma-separated id list
        // inside IN (...).
        query = query.replace("@productScopeObjectIds", CSVUtil.collectionToString(productScopeObjectIdCollection, true));

        IDataReader reader = this._connector.executeReader(query);

        int attributeValueIdOrdinal = reader.getOrdinal("AttributeValueBinaryId");

        while (reader.nextResult())
        {
            Integer attributeValueId = reader.getInt32(attributeValueIdOrdinal);
            result.add(attributeValueId);
        }

        reader.close();

        return result;

    }

    /**
     * Returns (inListing, obligatory). A planned element gives (2, 2). Otherwise inListing is 1
     * when the scope narrows and obligatory is 1 when the scope has an action. A product found in
     * no scope gives (0, 0).
     */
    public Pair<Integer, Integer> getIsProductInListingOrIsObligatory(Integer productId, List<ProductScope> scopeCollection)
    {
        int isInListing = 0;
        int isObligatory = 0;
        boolean set = false;
        
        // The loop stops at the first scope that contains the product, so later scopes never
        // change the result.
        for (Iterator<ProductScope> iterator = scopeCollection.iterator(); iterator.hasNext() && !set;)        
        {
            ProductScope item = iterator.next();
            ProductScopeLineElement element = item.getElementByProductId(productId);

            if (element != null)
            {
                // A null IsPlanned value is treated as not planned.
                if (element.getIsPlanned() != null && element.getIsPlanned())
                {
                    isInListing = 2;
                    isObligatory = 2;
                }
                else
                {
	                ProductScopeNarrowingMode productScopeNarrowingMode = item.getProductScopeNarrowingMode();
	                
	                if (!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.WithoutNarrowing))
	                        isInListing = 1;
	                
	                ProductScopeAction productScopeAction = item.getProductScopeAction();
	                
	                if (!productScopeAction.equals(ProductScopeAction.NoAction))
	                    isObligatory = 1;
                }
                
                set = true;
            }
        }
        
        return Pair.create(isInListing, isObligatory);        
    }
    
    /**
     * Collects definition ids of the communication's non-audit documents whose status carries
     * marker definition 5 or 6. Each document must have a mandatory, non-compliant scope with
     * products, created on the same calendar day as the communication date.
     */
    public List<Integer> getNotComplaintMandatoryScopeCollection(int communicationId, Date communicationDate)  throws LibraryException
    {
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue communicationIdParameter = new DbParameterSingleValue ("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParameter);
        DbParameterSingleValue communicationDateParameter = new DbParameterSingleValue ("@CommunicationDate", DbType.DateTime, communicationDate);
        parameterList.add(communicationDateParameter);

        query.setQueryTemplate( "select distinct " +
                                "\tdoc.DocumentDefinitionId as DocumentDefinitionId " +
                                "from " +
                                "\tdbo_ProductScope prods " +
                                "\tjoin dbo_DocumentProductScope docps ON prods.ProductScopeId = docps.ProductScopeId " +
                                "\tjoin dbo_Document doc ON doc.DocumentId = docps.DocumentId " +
                                "\tjoin dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId in (5,6) " +
                                "where " +
                                "\tdoc.CommunicationId = @CommunicationId " +
                                "\tand doc.AuditedDocumentId is null " +
                                "\tand date(prods.CreateDate) = date(@CommunicationDate) " +
                                "\tand prods.IsMandatory = 1 " +
                                "\tand prods.IsCompliant = 0 " +
                                "\tand prods.ProductsCount > 0");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        if (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            result.add(documentDefinitionId);
        }

        reader.close();

        return result;
    }
    
    public List<Integer> getProductScopeAttributeEntries(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        List<Integer> attributeEntryIdList = new ArrayList<>();

        _dateForCalculations = date;
        
        // Only the first definition returned is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ProductScopeDefinition psd = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false).get(0);
        int productScopeDefinitionId = psd.getProductScopeDefinitionId();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue psdId = new DbParameterSingleValue ("@ProductScopeDefinitionId", DbType.Integer, productScopeDefinitionId);
        parameterList.add(psdId);
        
        query.setQueryTemplate(" SELECT pso.EntityElementId as AttributeEntryId  "
                + "FROM dbo_ProductScopeObject pso "
                + "WHERE pso.ProductScopeDefinitionId = @ProductScopeDefinitionId "
                + "AND pso.EntityId = 17");
        
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);
        int attributeEntryIdOrdinal = reader.getOrdinal("AttributeEntryId");

        while (reader.nextResult())
        {
            Integer attributeEntryId = reader.getInt32(attributeEntryIdOrdinal);
            attributeEntryIdList.add(attributeEntryId);
        }
        reader.close();
        return attributeEntryIdList;
    }

    public List<ProductScopeLineElement> getProductScopeObjectElementList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context) throws Exception
    {
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, null, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, originalPartyId, null, null);

        return prodcutScopeLineElementList;
    }

    public Integer getProductScopeObjectId(Integer orginialPartyId, Integer productScopeTypeId, Date date, Object context, Integer productId) throws Exception
    {
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, orginialPartyId, context, null, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, orginialPartyId, null, null);

        Integer productScopeObjectId = null;

        Iterator<ProductScopeLineElement> iterator = prodcutScopeLineElementList.iterator();

        // The first element with a matching product wins. The result is null when the product is
        // not in the scope.
        while (productScopeObjectId == null && iterator.hasNext())
        {
            ProductScopeLineElement element =  iterator.next();

            if (element.getProductId().equals(productId))
                productScopeObjectId = element.getProductScopeObjectId();
        }

        return productScopeObjectId;
    }

    public List<Pair<Integer, Integer>> getProductScopeObjectIdsForPricing(Document document, ProductScope productScope, Integer productId) throws Exception
    {
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        _entityElement = document;
        Integer productScopeId = productScope.getProductScopeId();
        
        // The create date is cut to local midnight because the activity bounds below are passed
        // through date() and compare as whole days. For example, a document created at 14:35 falls
        // inside a window that starts at 00:00 on the same day.
        Calendar dateForCalculationsTmp = new GregorianCalendar();
	    dateForCalculationsTmp.setTime(document.getCreateDate());
	    dateForCalculationsTmp.set(Calendar.SECOND, 0);
		dateForCalculationsTmp.set(Calendar.MINUTE, 0);
		dateForCalculationsTmp.set(Calendar.HOUR_OF_DAY, 0);
		dateForCalculationsTmp.set(Calendar.MILLISECOND, 0);
        long dateForCalculations = dateForCalculationsTmp.getTimeInMillis();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue productScopeIdParameter = new DbParameterSingleValue ("@ProductScopeId", DbType.Integer, productScopeId);
        parameterList.add(productScopeIdParameter);
        
        DbParameterSingleValue productIdParameter = new DbParameterSingleValue ("@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParameter);

        Integer attributeId = productScope.getProductScopeType().getDefinitionLevelEntityElementId();
        
        if (attributeId != null)
        {
            DbParameterSingleValue attributeIdParameter = new DbParameterSingleValue ("@AttributeId", DbType.Integer, attributeId);
            parameterList.add(attributeIdParameter);
            // Missing ActivityStart or ActivityEnd values are replaced by very early and very late
            // bounds, so an open-ended window never filters a row out. In this branch the product
            // is matched through the attribute value entries of the type's definition-level
            // attribute.
            query.setQueryTemplate("SELECT pso.ProductScopeObjectId" + 
                    ", pso.ProductScopeDefinitionId as ProductScopeDefinitionId" + 
                    ", date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart" + 
                    ", date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd" + 
                    " FROM dbo_ProductScopeSource pss" +
                    " INNER JOIN dbo_ProductScopeObject pso" +
                    " ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId" + 
                    " INNER JOIN dbo_AttributeValue atrv ON atrv.AttributeId = @AttributeId and pso.EntityId = 17 and pso.EntityElementId = atrv.AttributeEntryId" +
                    " WHERE pss.ProductScopeId = @ProductScopeId" +
                    " AND atrv.EntityId = 82 AND atrv.EntityElementId = @ProductId");
        }
        else
        {
            // Without a definition-level attribute, the product is matched directly by its id on
            // the scope object.
            query.setQueryTemplate("SELECT pso.ProductScopeObjectId" + 
                    ", pso.ProductScopeDefinitionId as ProductScopeDefinitionId" + 
                    ", date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart" + 
                    ", date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd" + 
                    " FROM dbo_ProductScopeSource pss" +
                    " INNER JOIN dbo_ProductScopeObject pso" +
                    " ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId" + 
                    " WHERE pss.ProductScopeId = @ProductScopeId" +
                    " AND pso.EntityId = 82 AND pso.EntityElementId = @ProductId ");
        }
        
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);
        int productScopeIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int productScopeDefinitionIdOrdinal = reader.getOrdinal("ProductScopeDefinitionId");
        int activityStartOrdinal = reader.getOrdinal("ActivityStart");
        int activityEndOrdinal = reader.getOrdinal("ActivityEnd");

        while (reader.nextResult())
        {
            Integer productScopeObjectId = reader.getInt32(productScopeIdOrdinal);
            Integer productScopeDefinitionId = reader.getInt32(productScopeDefinitionIdOrdinal);
            Date startValue = reader.getDateTime(activityStartOrdinal);
            Date endValue =reader.getDateTime(activityEndOrdinal);

            long start = startValue.getTime();
	        long end = endValue.getTime();

            // Both bounds are inclusive, so a document created on the first or last day of the
            // window is included.
            boolean include = dateForCalculations <= end && dateForCalculations >= start;
            if (include)
            {
                list.add(Pair.create(productScopeObjectId, productScopeDefinitionId)); 
            }
        }
        reader.close();

        return list;
    }

    public List<ProductScopeLineElement> getProductScopeObjectList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        return getProductsForSurveyQuery(scopeType, list, false, originalPartyId, userId, null);
    }

    public SparseIntArray getProductScopeObjectMap(Integer orginialPartyId, Integer productScopeTypeId, Date date, Object context) throws Exception
    {
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, orginialPartyId, context, null, false, false);
        
        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, orginialPartyId, null, null);
        
        SparseIntArray result = new SparseIntArray();        
        
        for (ProductScopeLineElement element : prodcutScopeLineElementList)
        {
            // Planned elements are left out, so the map holds only products that are not planned.
            if (element.getIsPlanned())
                continue;
            
            Integer productId = element.getProductId();
            Integer productScopeObjectId = element.getProductScopeObjectId();            
            // SparseIntArray.append replaces the value of an existing key, so a product listed
            // twice keeps the last scope object id.
            result.append(productId, productScopeObjectId);            
        }
        
        return result;
    }

    public List<Integer> getProductScopeProductList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        List<Integer> productIdList = new ArrayList<>();

        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        List<ProductScopeLineElement> productScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, originalPartyId, userId, null);


        for (ProductScopeLineElement element : productScopeLineElementList)
        {
            productIdList.add(element.getProductId());
        }

        return productIdList;
    }

    public boolean hasCategoryError()
    {
        return _hasCategoryError;
    }

    public Map<EntityType, List<ProductScope>> loadPreviousScopesList(Document document) throws Exception
    {
        _rulesResultCache.clear();

        // The document is stored in the field first, ahead of the calls below, which take no
        // document argument.
        _entityElement = document;
        _documentDefinitionId = getDocumentDefinitionId();

        setupDateForCalculations();

        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository.findProductScopeType(document);

        List<ProductScope> scopesList = new ArrayList<>();
        List<ProductScope> scopeWithCategoryList = new ArrayList<>();

        for (ProductScopeType scopeType : productScopeTypeList)
        {
            ProductScope calculatedScope = loadCalculatedScope(scopeType, EntityType.Product, document);
            if (calculatedScope != null)
            {
                scopesList.add(calculatedScope);
            }

            // A category-level scope is loaded only for types that have a product group attribute.
            Integer productGroupAttributeId = scopeType.getProductGroupAttributeId();
            if (productGroupAttributeId != null)
            {
                ProductScope calculatedCategoryScope = loadCalculatedScope(scopeType, EntityType.Attribute, document);
                if (calculatedCategoryScope != null)
                {
                    scopeWithCategoryList.add(calculatedCategoryScope);
                }
            }
        }

        // Both keys are always present; a list may be empty.
        Map<EntityType, List<ProductScope>> result = new HashMap<>();
        result.put(EntityType.Product, scopesList);
        result.put(EntityType.Attribute, scopeWithCategoryList);

        return result;
    }

    /**
     * Saves one scope inside its own transaction. The New state writes nothing but still commits.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            EntityState state = item.getState();

            ProductScope productScope = (ProductScope)item;

            switch (state)
            {
                case New:
                    break;

                case Added:
                    item = insertEntity(productScope);
                    break;

                case Modified:
                    item = updateEntity(productScope);
                    break;

                case Deleted:
                    item = deleteEntity(productScope);
                    break;

                default:
                    throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
            }

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Builds a parenthesised subquery with the columns ProductScopeTypeId, EntityId and
     * EntityElementId. Every UNION branch must keep these same three columns in this order.
     */
    @NonNull
    public String preapreProductScopeEntryQuery(Document document, List<Integer> salesPromotionDefinitionIdCollection) throws Exception
    {
        List<ProductScope> productScopeCollection = document.getProductScopeList();
        SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        List<Integer> productScopeTypeIdsForSalesPromotionDefinition = salesPromotionRepository.getProductScopeTypeIdsForSalesPromotionDefinition(salesPromotionDefinitionIdCollection);

        if (!productScopeTypeIdsForSalesPromotionDefinition.isEmpty() && productScopeCollection!= null && !productScopeCollection.isEmpty())
        {
            StringBuilder queryBuilder = new StringBuilder("(");

            for (ProductScope ps : productScopeCollection)
            {
                // The builder starts as "(", so a length above 1 means a branch has already been
                // written. The separator goes before every branch after the first, including
                // placeholder rows.
                if(queryBuilder.length() > 1)
                {
                    queryBuilder.append("\nUNION\n");
                }

                Integer productScopeTypeId = ps.getProductScopeTypeId();
                // A scope contributes its products only when its type belongs to one of the
                // promotion definitions and it has at least one product.
                if(productScopeTypeIdsForSalesPromotionDefinition.contains(productScopeTypeId) && !ps.getProductsInScopeList().isEmpty())
                {
                    queryBuilder.append("SELECT ");
                    queryBuilder.append(productScopeTypeId);
                    queryBuilder.append(" as ProductScopeTypeId, 82 as EntityId, ProductId as EntityElementId \n");
                    queryBuilder.append("FROM dbo_Product \n");
                    queryBuilder.append("WHERE ProductId IN (");
                    queryBuilder.append(ps.getProductIdsAsString());
                    queryBuilder.append(")");
                }
                else
                {
                    // The placeholder row keeps the UNION well formed for scopes that contribute
                    // no products.
                    queryBuilder.append("SELECT 0 as ProductScopeTypeId, 82 as EntityId, 0 as EntityElementId");
                }
            }

            queryBuilder.append(")\n");

            return queryBuilder.toString();
        }
        else
        {
            // With no matching types or no scopes, a single placeholder row is returned, so the
            // caller always receives a valid subquery.
            return "( SELECT 0 as ProductScopeTypeId, 82 as EntityId, 0 as EntityElementId )";
        }
    }
}
