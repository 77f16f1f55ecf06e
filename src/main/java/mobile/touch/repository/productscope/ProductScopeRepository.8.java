package mobile.touch.repository.productscope;

import android.annotation.SuppressLint;
import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Builds product scope lines for the entity in _entityElement; Document entities are limited to
 * their own product catalog.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement> {

    private EntityElement _entityElement;
    private Date _dateForCalculations;

    /**
     * Returns the catalog ids the scope definitions reach, or the document's own catalog for a
     * Document entity.
     */
    @SuppressLint("DefaultLocale")
    private List<Integer> getProductCatalog(List<ProductScopeDefinition> productScopeDefinitions, ProductScope productScope)
        throws Exception
    {
        List<Integer> productCatalogs = new ArrayList<Integer>();

        if (!(_entityElement instanceof Document))
        {
            StringBuilder stringQuery = new StringBuilder();
            stringQuery.append("select  \n");
            // Direct product entries win over product-set entries, which win over the -1/-1 "all
            // entries" join. That last join has no product condition, so it yields every catalog
            // entry.
            stringQuery.append("   distinct ifnull(prdce.ProductCatalogId, ifnull(prdceSet.ProductCatalogId, prdceAll.ProductCatalogId)) as ProductCatalogId \n");
            stringQuery.append("from dbo_ProductScopeObject pso \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdce on prdce.ProductId = pso.EntityElementId and pso.EntityId = 82 \n");
            stringQuery.append("   left outer join #ProductSetEntry# pse on pse.ProductSetId = pso.EntityElementId and pso.EntityId = 187 \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdceSet on prdceSet.ProductId = pse.EntityElementId and pse.EntityId = 82 \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdceAll on pso.EntityElementId = -1 and pso.EntityId = -1 \n");
            stringQuery.append("where \n");
            stringQuery.append("   pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n");

            String productsListQuery = this.getProductsListQuery(productScopeDefinitions, stringQuery.toString());
            
            if (productScope != null)
            {
                // When a scope is given, the catalogs are further limited to those allowed for its
                // document definition. The id is concatenated into the SQL text, not passed as a
                // parameter.
                productsListQuery = "select inr.ProductCatalogId as ProductCatalogId \n" +
                        "from (" + productsListQuery + ") inr \n" + 
                        "join dbo_DocumentAvailableCatalogDefinition dacd on dacd.ProductCatalogId = inr.ProductCatalogId \n" + 
                        "where dacd.DocumentDefinitionId = " + productScope.getDocumentDefinitionId();
            }

            IDataReader reader = this._connector.executeReader(productsListQuery);
            int productCatalogIdIx = reader.getOrdinal("ProductCatalogId");

            while (reader.nextResult())
            {
                Integer productCatalogId = reader.getInt32(productCatalogIdIx);
                productCatalogs.add(productCatalogId);
            }
            reader.close();
        }
        else
        {
            // Document entities skip the query and use only their own catalog. A null catalog
            // gives an empty list.
            Integer catalogId = ((Document)_entityElement).getProductCatalogId();
            if (catalogId != null)
            {
                productCatalogs.add(catalogId);
            }
        }

        return productCatalogs;
    }

    /**
     * Returns distinct product set ids that the given definitions reference.
     */
    private List<Integer> getProductSetIdsForProductScopeDefinitions(List<ProductScopeDefinition> productScopeDefinitionList)
            throws LibraryException {
        StringBuilder queryBuilder = new StringBuilder("");

        queryBuilder
                .append("select distinct ")
                .append("\tpso.EntityElementId as ProductSetId ")
                .append("from ")
                .append("\tdbo_ProductScopeObject pso ")
                .append("where ")
                .append("\tpso.EntityId = 187")
                .append("\tand pso.ProductScopeDefinitionId in ")
                .append("(");

        if (productScopeDefinitionList != null && !productScopeDefinitionList.isEmpty()) {
            String productScopeDefinitionIdsString = CSVUtil.arrayListToString(productScopeDefinitionList,
                    new CSVUtilElementCreator<ProductScopeDefinition, Integer>() {
                        @Override
                        public Integer getValue(ProductScopeDefinition productScopeDefinition) {
                            return productScopeDefinition.getProductScopeDefinitionId();
                        }
                    });
            queryBuilder.append(productScopeDefinitionIdsString);

        } else {
            // With no definitions the list becomes "in (0)", which keeps the SQL valid.
            queryBuilder.append(0);
        }

        queryBuilder
                .append(")");

        List<Integer> productSetIdList = new ArrayList<Integer>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryBuilder.toString());
        IDataReader reader = this._connector.executeReader(query);

        while (reader.nextResult()) {
            Integer productSetId = reader.getInt32(0);
            productSetIdList.add(productSetId);
        }

        reader.close();
        return productSetIdList;
    }

    /**
     * Builds one line per product in the scope. Overlapping periods are merged, rows failing
     * addressation are dropped, and each line is flagged new, pending removal or planned against
     * _dateForCalculations.
     */
    private List<ProductScopeLineElement> getProductsForDocumentQuery(ProductScope productScope,
            List<ProductScopeDefinition> productScopeDefinitions, boolean onlyPlanned, Integer partyId, boolean checkOnlyLeftSide)
        throws Exception
    {
        List<ProductScopeLineElement> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer documentDefinitionId = this.getDocumentDefinitionId();
        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@documentDefinitionId", DbType.Integer, 
            documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue dateForCalculationsParam = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime, 
            this._dateForCalculations);
        parameterList.add(dateForCalculationsParam);

        DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@productCatalogId", DbType.Integer, 
            this._entityElement instanceof Document ? ((Document)this._entityElement).getProductCatalogId() : null);
        parameterList.add(productCatalogIdParam);

        StringBuilder where = new StringBuilder();
        StringBuilder join = new StringBuilder();

        if (this._entityElement instanceof Document)
        {
            // Available product definition
            for (Integer productCatalogId : this.getProductCatalog(productScopeDefinitions, productScope))
            {
                if (where.length() > 0)
                {
                    where.append("or \n");
                }

                Map<String, String> stringsMap = DocumentAvailableProductDefinitionManager.getInstance()
                        .prepareDocumentAvailableProductDefinition(documentDefinitionId, productCatalogId, 1);

                // The manager returns a where fragment that may start with " and "; that first
                // "and" is removed so fragments can be joined with "or". Two catalogs give " and (
                // \n X or \n Y\n) " once wrapped below.
                String whereStr = stringsMap.get("wheres");
                if (whereStr.indexOf(" and ") == 0)
                {
                    whereStr = whereStr.replaceFirst("and", "");
                }

                where.append(whereStr);
                join.append(stringsMap.get("joins"));
            }
        }

        // The wrapper is added only when at least one fragment exists, so a non-document entity
        // leaves #where# empty.
        if (where.length() > 0)
        {
            where.insert(0, " and ( \n");
            where.append("\n) ");
        }

        StringBuilder productCatalogBuilder = new StringBuilder();
        if (this._entityElement instanceof Document)
        {
            productCatalogBuilder.append(" and prdce.ProductCatalogId = ").append(((Document)this._entityElement).getProductCatalogId());
        }
        else
        {
            productCatalogBuilder.append("");
        }

        // Four unions collect scope objects: products listed directly, products of listed product
        // sets, every product for a -1/-1 object, and products found through attribute values. The
        // ordering by ProductId and ActivityStart is what the merge loop below depends on. Missing
        // activity dates become fixed early and late bounds, so the loop never compares nulls.
        String productsListQuery = "select \n" +
            "prd.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +

            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "#where# \n" +
            
            /* Produkty z pozycji zakresu odwo&#322;uj&#261;ce si&#281; do zestawu produkt&#243;w */
            " union \n" +
            "select distinct \n" +
            "prd.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId \n" +
            "inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +
            
            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "#where# \n" +
            " union \n" +
            "select distinct \n" +
            "prdce.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            " ifnull(prd.CreationDate, ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_Product prd \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +
            
            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "and pso.EntityId = -1 \n" +
            "and pso.EntityElementId = -1 \n" +
            "#where# \n" +
            /* atrybuty */
            " union \n" +
            "select distinct \n" +
            "prdce.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_AttributeValue av on av.AttributeEntryId = pso.EntityElementId " +
            "inner join dbo_Product prd on av.EntityId = 82 and av.EntityElementId = prd.ProductId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +

            "#join# \n" +
            
            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "and pso.EntityId = 17 \n" +
            "#where# \n" +
            "order by ProductId, ActivityStart";

        // String.replace substitutes every occurrence, so all four unions get the same catalog
        // filter, joins and where clause.
        productsListQuery = productsListQuery.replace("#productCatalogId#", productCatalogBuilder.toString());
        productsListQuery = productsListQuery.replace("#join#", join);
        productsListQuery = productsListQuery.replace("#where#", where);

        // productScope must be non-null here, unlike in getProductCatalog.
        ProductScopeType scopeType = productScope.getProductScopeType();

        productsListQuery = this.getProductsListQuery(productScopeDefinitions, productsListQuery);
        query.setParameterList(parameterList);
        query.setQueryTemplate(productsListQuery);

        IDataReader reader = this._connector.executeReader(query);
        int productIdIx = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productObjectIdIdx = reader.getOrdinal("ProductScopeObjectId");
        int activityStartIdx = reader.getOrdinal("ActivityStart");
        int activityEndIdx = reader.getOrdinal("ActivityEnd");
        int standardValueIdx = reader.getOrdinal("StandardValue");

        // Per product: [0] scope object id, [1] activity start, [2] activity end, [3] standard value
        Map<Integer, Object[]> elementMap = new HashMap<Integer, Object[]>();

        // The calculation date truncated to midnight, so day comparisons ignore the time of day.
        Calendar dateForCalculationsTmp = new GregorianCalendar();
        dateForCalculationsTmp.setTime(this._dateForCalculations);

        dateForCalculationsTmp.set(java.util.Calendar.SECOND, 0);
        dateForCalculationsTmp.set(java.util.Calendar.MINUTE, 0);
        dateForCalculationsTmp.set(java.util.Calendar.HOUR_OF_DAY, 0);
        dateForCalculationsTmp.set(java.util.Calendar.MILLISECOND, 0);

        Integer productScopeKPIModeId = productScope.getProductScopeType().getProductScopeKPIModeId();
        // Standard values are carried into the lines only for KPI modes 2 and 3; otherwise lines
        // get null.
        boolean saveStandardValue = productScopeKPIModeId != null
                && (productScopeKPIModeId.intValue() == 3 || productScopeKPIModeId.intValue() == 2);

        while (reader.nextResult())
        {
            Integer productId = reader.getInt32(productIdIx);
            Integer productScopeObjectId = reader.getInt32(productObjectIdIdx);
            Date activityStart = reader.getDateTime(activityStartIdx);
            Date activityEnd = reader.getDateTime(activityEndIdx);

            Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdIdx);
            BigDecimal standardValue = reader.getNReal(standardValueIdx);

            // Rows without an availability id are always kept; the others only when the party
            // passes the addressation check.
            if (actionDefinitionAvailabilityId != null)
            {
                if (!this.checkAddressation(partyId, null, actionDefinitionAvailabilityId, checkOnlyLeftSide))
                {
                    continue;
                }
            }

            // The first row for a product seeds its period and values.
            Object[] productData = elementMap.get(productId);
            if (productData == null)
            {
                productData = new Object[4];
                productData[0] = productScopeObjectId;
                productData[1] = activityStart;
                productData[2] = activityEnd;
                productData[3] = standardValue;

                elementMap.put(productId, productData);
            }
            else
            {
                Integer currentObjectId = (Integer)productData[0];
                Date currentEndDate = (Date)productData[2];

                // Sprawdzmy czy r&oacute;&#380;nica mi&#281;dzy dat&#261; ko&#324;ca a pocz&#261;tka to dwa dni, je&#380;eli tak
                // nie bierzemy jej pod uwag&#281;
                int difference = DateCalculator.getDiffBetweenDates(currentEndDate, activityStart, DateCalculator.DiffType.Days);
                // Rows arrive ordered by ProductId then ActivityStart, so this compares each later
                // period with the one kept so far. A period that starts after the kept end, unless
                // exactly two days after it, or one that ends before the kept end, is treated as
                // separate. Anything else overlaps or continues the kept period and is merged into
                // it.
                if (((activityStart.compareTo(currentEndDate) == 1) &&  difference != 2) || activityEnd.compareTo(currentEndDate) == -1)
                {
                    // A separate period replaces the kept one only after the kept one ended before
                    // the calculation day; otherwise the earlier period stays.
                    if (currentEndDate.before(dateForCalculationsTmp.getTime()))
                    {
                        productData[1] = activityStart;
                        productData[2] = activityEnd;
                        productData[0] = productScopeObjectId;
                        productData[3] = standardValue;
                    }
                }
                else
                {
                    // The merge branch only runs when activityEnd is not before the kept end, so
                    // the end can only grow.
                    productData[2] = activityEnd;
                    // On merge the lower scope object id and its standard value win, whatever the
                    // row order.
                    if (currentObjectId.compareTo(productScopeObjectId) == 1)
                    {
                        productData[0] = productScopeObjectId;
                        productData[3] = standardValue;
                    }
                }
            }
        }
        reader.close();

        Integer newItemsDays = scopeType.getHighlightNewItemsDays();
        Integer pendingInclusionDays = scopeType.getHighlightPendingInclusionDays();
        Integer pendingRemovalDays = scopeType.getHighlightPendingRemovalDays();

        long newItems = 0L;
        long pendingInclusion = 0L;
        long pendinRemoval = 0L;

        // A missing highlight setting counts as 0 days.
        if (newItemsDays != null)
        {
            newItems = newItemsDays.longValue();
        }
        if (pendingInclusionDays != null)
        {
            pendingInclusion = pendingInclusionDays.longValue();
        }
        if (pendingRemovalDays != null)
        {
            pendinRemoval = pendingRemovalDays.longValue();
        }

        long dateForCalculations = dateForCalculationsTmp.getTimeInMillis();
        Calendar tmpCalendar = new GregorianCalendar();
        tmpCalendar.setTime(this._dateForCalculations);
        // This upper bound keeps the time of day of _dateForCalculations, while start is truncated
        // to midnight.
        tmpCalendar.add(java.util.Calendar.DAY_OF_MONTH, (int)pendingInclusion);

        long tmp = tmpCalendar.getTimeInMillis();

        boolean skipPlanned = false;
        // Scheduled scopes narrowed to scope products drop planned lines unless only planned lines
        // are requested.
        if (scopeType.getIsScheduled() != null && scopeType.getIsScheduled() && 
            scopeType.getProductScopeNarrowingMode().equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
        {
            skipPlanned = true;
        }

        // The result follows HashMap iteration order, not ProductId order.
        Iterator<Map.Entry<Integer, Object[]>> elementIterator = elementMap.entrySet().iterator();
        Calendar startCalendar = new GregorianCalendar();

        while (elementIterator.hasNext())
        {
            Map.Entry<Integer, Object[]> element = elementIterator.next();
            Integer productId = element.getKey();
            Object[] elementData = element.getValue();
            Integer productScopeObjectId = (Integer)elementData[0];
            Date startValue = (Date)elementData[1];
            Date endValue = (Date)elementData[2];

            startCalendar.setTime(startValue);

            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            long start = startCalendar.getTimeInMillis();
            long end = endValue.getTime();

            // A product is kept while the calculation day is not past its end, and its start is no
            // later than pendingInclusion days after the calculation date. So a product starting
            // soon is kept as well as an active one.
            boolean shouldBeAdded = dateForCalculations <= end && tmp >= start;
            if (shouldBeAdded)
            {
                long pendingInclusionTime = start - (86400000L * pendingInclusion);
                long dayBeforeStart = (start - 86400000L);

                // Planned means the date falls in the pendingInclusion days before start, up to
                // the day before start. With 3 days and a start on day 10, days 7 to 9 are
                // planned. With 0 days the window is empty, so nothing is planned.
                Boolean isPlanned = dateForCalculations >= pendingInclusionTime && dateForCalculations <= dayBeforeStart;
                // onlyPlanned returns just planned lines; otherwise every line is returned, except
                // planned ones when skipPlanned is set.
                if ((!onlyPlanned && (!skipPlanned || !isPlanned)) || (onlyPlanned && isPlanned))
                {
                    long newItemsTime = start + 86400000L * newItems;
                    // New means within newItems days from start: with 5 days and start on day 10,
                    // days 10 to 14. With 0 days nothing is new.
                    Boolean isNew = dateForCalculations >= start && dateForCalculations < newItemsTime;

                    long pendingRemovalTime = end - (86400000L * pendinRemoval);
                    // With 0 days a product is pending removal only on its end day.
                    Boolean isPendingRemoval = dateForCalculations >= pendingRemovalTime && dateForCalculations <= end;

                    BigDecimal decimal = saveStandardValue ? (BigDecimal)elementData[3]:null;

                    BigDecimal currentKPIValue = this.getCurrentProductScopeLineKPIValue(scopeType.getProductScopeTypeId(), productId, partyId);

                    ProductScopeLineElement lineElement = new ProductScopeLineElement(productId, productScopeObjectId,
                        isNew, isPendingRemoval, isPlanned, scopeType, true, false);
                    lineElement.setStandardValue(decimal);
                    lineElement.setCurrentKPIValue(currentKPIValue);
                    result.add(lineElement);
                }
            }
        }

        return result;
    }
}
