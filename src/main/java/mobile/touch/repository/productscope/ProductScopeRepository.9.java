package mobile.touch.repository.productscope;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.rules.RulesManager;

/**
 * Loads product-scope lines and stores product scopes. Both product queries share one SQL
 * template; its placeholders are filled in before the query runs.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement> {
    /**
     * Both patterns are LITERAL, so the '#' markers are matched as plain text rather than as regex
     * syntax.
     */
    private static final Pattern ATTRIBUTE_ENTRY_ID_PATTERN = Pattern.compile("#AttributeEntryId#", Pattern.LITERAL);
    private static final Pattern ATTRIBUTE_ENTRY_ID_JOIN_PATTERN = Pattern.compile("#AttributeEntryIdJoin#", Pattern.LITERAL);

    private Date _dateForCalculations;
    private TablePoolRepository _tablePoolRepository;
    /**
     * Rule results keyed by rule id only. A cached result is reused whatever context later calls
     * pass, for as long as this repository instance lives.
     */
    private final Map<Integer, Boolean> _rulesResultCache = new HashMap<Integer, Boolean>();

    /**
     * Returns one line per product that has a current scope object. Overlapping or adjoining
     * activity periods of the same product are merged into one line.
     */
    private List<ProductScopeLineElement> getProductsForSurveyQuery(ProductScopeType scopeType,
                                                                    List<ProductScopeDefinition> productScopeDefinitions, boolean onlyPlanned, Integer partyRoleId, Integer userId, Integer aaId)
            throws Exception {

        List<ProductScopeLineElement> products = new ArrayList<ProductScopeLineElement>();

        DbExecuteSingleQuery dbGetProductsForSurveyQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        // Each of the four union branches is limited to scope objects whose end, with an open end
        // treated as a far date, is not before the calculation date. The third branch matches
        // every product of the scope type's product type for objects with EntityId and
        // EntityElementId both -1. The ORDER BY on ProductId and ActivityStart is what the merge
        // loop below relies on.
        String getProductsForSurveyQueryText = this.getProductsListQuery(productScopeDefinitions,
                "select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductCatalogEntry prdce inner join dbo_Product prd on prd.ProductId = prdce.ProductId inner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = pso.ProductScopeDefinitionId inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = psd.ProductScopeTypeId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = -1 and pso.EntityElementId = -1 and pst.ProductTypeId = prd.ProductTypeId and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))  union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, av.AttributeEntryId as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductScopeDefinition psd on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId \ninner join dbo_ProductScopeType pst on psd.ProductScopeTypeId = pst.ProductScopeTypeId INNER JOIN dbo_AttributeValue av ON av.AttributeEntryId = pso.EntityElementId INNER JOIN dbo_Product prd ON av.EntityId = 82 AND av.EntityElementId = prd.ProductId and prd.ProductTypeId = pst.ProductTypeId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = 17 and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) order by ProductId, ActivityStart");


        // Both placeholders must be replaced in every branch or the text is not valid SQL. With
        // aaId, each product is left-joined to its value of that attribute, so AttributeEntryId
        // may still be null. Without it, the column is a literal null and the join is removed. The
        // fourth branch has its own av join and no placeholders.
        if (aaId != null) {
            Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForSurveyQueryText);
            // quoteReplacement stops '$' or '\' in the replacement from being read as group
            // references.
            getProductsForSurveyQueryText = m.replaceAll(Matcher.quoteReplacement("av.AttributeEntryId"));

            Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m2.replaceAll(Matcher.quoteReplacement("LEFT OUTER JOIN dbo_AttributeValue av ON av.AttributeId = @AttributeId and av.EntityId = 82 AND av.EntityElementId = prd.ProductId\n"));

            parameters.add(new DbParameterSingleValue("@AttributeId", DbType.Integer, aaId));
        } else {
            Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m.replaceAll(Matcher.quoteReplacement("null"));

            Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m2.replaceAll(Matcher.quoteReplacement(""));
        }


        DbParameterSingleValue dateForCalculations = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime,
                this._dateForCalculations);
        parameters.add(dateForCalculations);

        dbGetProductsForSurveyQuery.setParameterList(parameters);
        dbGetProductsForSurveyQuery.setQueryTemplate(getProductsForSurveyQueryText);
        IDataReader reader = this._connector.executeReader(dbGetProductsForSurveyQuery);

        int productIdOrdinal = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int startDateOrdinal = reader.getOrdinal("ActivityStart");
        int endDateOrdinal = reader.getOrdinal("ActivityEnd");
        int attributeEntryIdOrdinal = reader.getOrdinal("AttributeEntryId");


        // Keyed by ProductId. Slot 0 holds the smallest ProductScopeObjectId among merged rows, 1
        // the start of the first kept row, 2 the latest merged end, and 3 the AttributeEntryId of
        // the first kept row.
        Map<Integer, Object[]> products2 = new HashMap<Integer, Object[]>();

        while (reader.nextResult()) {
            final Integer productId = reader.getInt32(productIdOrdinal);
            final Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            final Date startDate = reader.getDateTime(startDateOrdinal);
            final Date endDate = reader.getDateTime(endDateOrdinal);
            final Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);
            final Integer attributeEntryId = reader.getNInt32(attributeEntryIdOrdinal);

            // Rows whose availability fails addressation are dropped before merging, so they
            // neither create nor extend a product entry. Rows with no availability id are always
            // kept.
            if (actionDefinitionAvailabilityId != null
                    && !this.checkAddressation(partyRoleId, userId, actionDefinitionAvailabilityId, false)) {
                continue;
            }

            Object[] row = products2.get(productId);
            if (row == null) {
                row = new Object[4];
                row[0] = productScopeObjectId;
                row[1] = startDate;
                row[2] = endDate;
                row[3] = attributeEntryId;
                products2.put(productId, row);
            } else {
                Integer rowProductScopeObjectId = (Integer) row[0];
                Date rowEndDate = (Date) row[2];

                // Because rows arrive ordered by start, a later row is merged only if it starts no
                // later than the stored end, or the reported day difference is exactly 2. It must
                // also not end before the stored end. Otherwise it is ignored, and the stored
                // start never changes.
                int endDateDiff = DateCalculator.getDiffBetweenDates(rowEndDate, startDate,
                        DateCalculator.DiffType.Days);
                if ((startDate.compareTo(rowEndDate) == 1 && endDateDiff != 2)
                        || endDate.compareTo(rowEndDate) == -1)
                    continue;
                row[2] = endDate;
                // Keeps the lowest scope object id, so the chosen id does not depend on which
                // overlapping row came first.
                if (rowProductScopeObjectId.compareTo(productScopeObjectId) == 1)
                    row[0] = productScopeObjectId;
            }
        }

        // Truncated to local midnight because ActivityStart is date-only. A scope starting today
        // is therefore not planned; only one starting on a later day is.
        Calendar rightNowCalendar = new GregorianCalendar();
        rightNowCalendar.setTime(this._dateForCalculations);
        rightNowCalendar.set(Calendar.SECOND, 0);
        rightNowCalendar.set(Calendar.MINUTE, 0);
        rightNowCalendar.set(Calendar.HOUR_OF_DAY, 0);
        rightNowCalendar.set(Calendar.MILLISECOND, 0);

        long rightNow = rightNowCalendar.getTimeInMillis();

        // HashMap iteration order decides the order of the returned list, so it is not ordered by
        // ProductId.
        for (Iterator<Map.Entry<Integer, Object[]>> it = products2.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Object[]> e = it.next();
            final Integer productId = e.getKey();
            Object[] d = e.getValue();

            final Integer productScopeObjectId = (Integer) d[0];
            final Date startDateObject = (Date) d[1];
            final Integer attributeEntryId = (Integer) d[3];

            long startDate = startDateObject.getTime();
            Boolean isPlanned = rightNow < startDate;

            if (onlyPlanned && !isPlanned) {
                continue;
            }

            ProductScopeLineElement newProductScopeLineElement;
            // Each product gets exactly one line, whatever number of scope objects were merged
            // into it.
            newProductScopeLineElement = new ProductScopeLineElement(productId, productScopeObjectId, false, false,
                    isPlanned, scopeType, true, true, attributeEntryId);

            products.add(newProductScopeLineElement);
        }
        reader.close();

        return products;

    }

    /**
     * Maps each product to the ids of all its current scope objects, one entry per returned row,
     * without date merging. Addressation is checked by party role only, with no user.
     */
    private Map<Integer, List<Integer>> getProductsForExcludingMultimedia(
            List<ProductScopeDefinition> productScopeDefinitions, Integer partyRoleId) throws Exception {

        Map<Integer, List<Integer>> products = new HashMap<Integer, List<Integer>>();

        DbExecuteSingleQuery dbGetProductsForSurveyQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        String getProductsForExcludingMultimediaQuery = this.getProductsListQuery(productScopeDefinitions,
                "select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductCatalogEntry prdce inner join dbo_Product prd on prd.ProductId = prdce.ProductId inner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = pso.ProductScopeDefinitionId inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = psd.ProductScopeTypeId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = -1 and pso.EntityElementId = -1 and pst.ProductTypeId = prd.ProductTypeId and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))  union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, av.AttributeEntryId as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductScopeDefinition psd on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId \ninner join dbo_ProductScopeType pst on psd.ProductScopeTypeId = pst.ProductScopeTypeId INNER JOIN dbo_AttributeValue av ON av.AttributeEntryId = pso.EntityElementId INNER JOIN dbo_Product prd ON av.EntityId = 82 AND av.EntityElementId = prd.ProductId and prd.ProductTypeId = pst.ProductTypeId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = 17 and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) order by ProductId, ActivityStart");


        // The attribute placeholders are always cleared here, so only the fourth union branch
        // produces attribute data, and it is not read.
        Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForExcludingMultimediaQuery);
        getProductsForExcludingMultimediaQuery = m.replaceAll(Matcher.quoteReplacement("null"));

        Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForExcludingMultimediaQuery);
        getProductsForExcludingMultimediaQuery = m2.replaceAll(Matcher.quoteReplacement(""));


        DbParameterSingleValue dateForCalculations = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime,
                this._dateForCalculations);
        parameters.add(dateForCalculations);

        dbGetProductsForSurveyQuery.setParameterList(parameters);
        dbGetProductsForSurveyQuery.setQueryTemplate(getProductsForExcludingMultimediaQuery);
        IDataReader reader = this._connector.executeReader(dbGetProductsForSurveyQuery);

        int productIdOrdinal = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        while (reader.nextResult()) {
            final Integer productId = reader.getInt32(productIdOrdinal);
            final Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            final Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);

            if (actionDefinitionAvailabilityId != null) {
                boolean isValid = this.checkAddressation(partyRoleId, null, actionDefinitionAvailabilityId, false);

                if (!isValid) {
                    continue;
                }
            }
            List<Integer> productData = products.get(productId);

            // Ids are appended in query order, which is by ActivityStart within a product.
            if (productData == null) {
                productData = new ArrayList<Integer>();
                productData.add(productScopeObjectId);
                products.put(productId, productData);

            } else {
                productData.add(productScopeObjectId);
            }
        }
        reader.close();
        return products;
    }

    /**
     * Fills the definition ids and the product-set source into the shared template. String.replace
     * swaps every occurrence, so all union branches get the same values.
     */
    private String getProductsListQuery(List<ProductScopeDefinition> productScopeDefinitions,
                                        String getProductsForSurveyQueryText) throws Exception {
        StringBuilder productScopeDefinitionsBuilder = new StringBuilder();
        boolean addComa = false;

        // The ids are concatenated into the SQL text rather than bound. A null or empty list
        // leaves the IN list empty.
        if (productScopeDefinitions != null) {
            for (ProductScopeDefinition productScopeDefinition : productScopeDefinitions) {
                if (addComa) {
                    productScopeDefinitionsBuilder.append(",");
                }
                Integer productScopeDefinitionId = productScopeDefinition.getProductScopeDefinitionId();
                productScopeDefinitionsBuilder.append(productScopeDefinitionId);
                addComa = true;
            }
        }
        String productScopeDefinitionsQuery = productScopeDefinitionsBuilder.toString();

        getProductsForSurveyQueryText = getProductsForSurveyQueryText.replace("@ProductScopeDefinitionId",
                productScopeDefinitionsQuery);

        // Whatever prepareProductSetQuery returns is pasted in verbatim in place of
        // #ProductSetEntry#.
        String prepareProductSetQuery = this.prepareProductSetQuery(productScopeDefinitions);
        getProductsForSurveyQueryText = getProductsForSurveyQueryText.replace("#ProductSetEntry#",
                prepareProductSetQuery);
        return getProductsForSurveyQueryText;
    }

    /**
     * Evaluates a rule at most once per rule id for this instance; later calls return the cached
     * result.
     */
    private boolean getRuleResult(int ruleId, Object context) throws Exception {
        if (!this._rulesResultCache.containsKey(ruleId)) {
            boolean ruleResult = RulesManager.getInstance().calculateFromRule(ruleId, true, context);
            this._rulesResultCache.put(ruleId, ruleResult);
        }

        boolean result = this._rulesResultCache.get(ruleId);
        return result;
    }

    /**
     * Created lazily on first use and then reused.
     */
    private TablePoolRepository getTablePoolRepository() throws Exception {
        if (this._tablePoolRepository == null) {
            this._tablePoolRepository = new TablePoolRepository(null);
        }

        return this._tablePoolRepository;
    }

    /**
     * Inserts one product scope row in its own transaction. An id of 0 is treated as new and takes
     * the next id. On any failure the transaction is rolled back and the exception rethrown.
     */
    private ProductScope insertEntity(ProductScope item) throws Exception {
        try {
            this._connector.beginTransaction();
            int scopeId = item.getProductScopeId();
            if (scopeId == 0)
                scopeId = getNextProductScopeId();
            DbExecuteSingleQuery dbInsertProductScopeQuery = new DbExecuteSingleQuery();
            dbInsertProductScopeQuery.setQueryTemplate("insert into dbo_ProductScope ("
                    + "ProductScopeId, CreateDate, CreatorPartyRoleId, ClientPartyRoleId, ProductScopeTypeId, DocumentDefinitionId, ProductsCount, "
                    + "CompliantProductsCount, CompliantProductsPercentage, " + "IsCompliant, IsMandatory, "
                    + "ProductScopeNarrowingModeId, ProductScopeLogModeId, ProductScopeActionId, ProductScopePresentationModeId, "
                    + "LineEntityId, LineEntityElementId, AuditedUserId,EntityDocumentDefinitionId,IsReady " + ") values ("
                    + "@ProductScopeId, @CreateDate, @CreatorPartyRoleId, @ClientPartyRoleId, @ProductScopeTypeId, @DocumentDefinitionId, @ProductsCount, "
                    + "@CompliantProductsCount, @CompliantProductsPercentage, "
                    + "@IsCompliant, @IsMandatory, @ProductScopeNarrowingModeId,@ProductScopeLogModeId, "
                    + "@ProductScopeActionId, @ProductScopePresentationModeId, "
                    + "@LineEntityId, @LineEntityElementId, @AuditedUserId, @EntityDocumentDefinitionId, @IsReady)");

            List<DbParameter> parameters = createParams(item, scopeId);

            // Supervisors
            int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            DbParameterSingleValue supervisorPartyRoleId = this.createParameter("@SupervisorPartyRoleId", DbType.Integer,
                    Integer.valueOf(userId));
            parameters.add(supervisorPartyRoleId);

            dbInsertProductScopeQuery.setParameterList(parameters);
            this._connector.executeNonQuery(dbInsertProductScopeQuery);

            // The id and Unchanged state are written back only after the insert has run, so a
            // failed insert leaves the item as it was.
            item.setProductScopeId(scopeId);
            item.setState(EntityState.Unchanged);
            this._connector.commitTransaction();
        } catch (Exception er) {
            this._connector.rollbackTransaction();
            throw er;
        }
        return item;
    }
}
