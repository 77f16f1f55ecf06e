/*
 * Loads sales promotion price benefit definitions from the
 * dbo_SalesPromotionPriceBenefitDefinition table, either one row by its own id or every row under
 * one condition threshold id. Both paths bind a single @-prefixed parameter into a fixed query
 * template, run it through the inherited _connector, and close the reader in a finally block
 * whether mapping succeeds or throws. The single-row path resolves column ordinals inline and
 * reads the threshold id from the row. The list path resolves ordinals once through
 * createIndexTable and maps each row with fillEntityWithData, which takes the threshold id from
 * the caller and also attaches the document as formula context, sets the header-discount and
 * all-products flags and, for some entity ids, the promoted products.
 */
package mobile.touch.repository.salespromotion;

import android.util.Pair;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefitDefinition;

/**
 * Builds on ProductsInPromotionRepository, from which it uses createParameter, the _connector
 * field and getProductsFromObjects, none of which is declared here.
 */
public class SalesPromotionPriceBenefitDefinitionRepository extends ProductsInPromotionRepository
{
    public SalesPromotionPriceBenefitDefinitionRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        SalesPromotionPriceBenefitDefinition salesPromotionPriceBenefitDefinition = null;
        // The cast needs the value stored under this key to be an Integer or null; any other type
        // throws ClassCastException before a query is built.
        Integer salesPromotionPriceBenefitDefinitionId = (Integer)entityIdentity.getKeys().get("SalesPromotionPriceBenefitDefinitionId");

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The parameter name must match the @SalesPromotionPriceBenefitDefinitionId placeholder in
        // SelectQuery so the id is bound into its WHERE clause.
        DbParameterSingleValue salesPromotionPriceBenefitIdParam = createParameter("@SalesPromotionPriceBenefitDefinitionId", DbType.Integer, salesPromotionPriceBenefitDefinitionId);
        parameterList.add(salesPromotionPriceBenefitIdParam);

        dbExecuteSingleQuery.setQueryTemplate(SelectQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        // The reader is opened here and closed only in the finally block below, so nothing may run
        // between this call and the try that could throw and leave it open.
        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);

        Integer promotionPriceBenefitDefinitionId;
        Integer conditionThresholdDefinitionId;
        BigDecimal netPrice;
        BigDecimal grossPrice;
        Integer priceListId;
        BigDecimal discount;
        Integer netPriceValueModeId;
        String netPriceTransformedFormula;
        Integer netPriceSalesPromotionPartyRoleValuationDefinitionId;
        Integer grossPriceValueModeId;
        String grossPriceTransformedFormula;
        Integer grossPriceSalesPromotionPartyRoleValuationDefinitionId;
        Integer discountValueModeId;
        String discountTransformedFormula;
        Integer discountSalesPromotionPartyRoleValuationDefinitionId;

        try
        {
            // Only the first row is read; if the query returns no row the block is skipped and the
            // method returns null.
            if (reader.nextResult())
            {
                // Ordinals are looked up by column name. The three valuation definition ids are not
                // columns of dbo_SalesPromotionPriceBenefitDefinition, so their ordinal is -1 and
                // getNInt32 reads them as null.
                int promotionPriceBenefitDefinitionIdIdx = reader.getOrdinal("SalesPromotionPriceBenefitDefinitionId");
                int conditionThresholdDefinitionIdIdx = reader.getOrdinal("SalesPromotionConditionThresholdDefinitionId");
                int netPriceIdx = reader.getOrdinal("NetPrice");
                int grossPriceIdx = reader.getOrdinal("GrossPrice");
                int priceListIdIdx = reader.getOrdinal("PriceListId");
                int discountIdx = reader.getOrdinal("Discount");
                int netPriceValueModeIdIdx = reader.getOrdinal("NetPriceValueModeId");
                int netPriceTransformedFormulaIdx = reader.getOrdinal("NetPriceTransformedFormula");
                int netPriceSalesPromotionPartyRoleValuationDefinitionIdIdx = reader.getOrdinal("NetPriceSalesPromotionPartyRoleValuationDefinitionId");
                int grossPriceValueModeIdIdx = reader.getOrdinal("GrossPriceValueModeId");
                int grossPriceTransformedFormulaIdx = reader.getOrdinal("GrossPriceTransformedFormula");
                int grossPriceSalesPromotionPartyRoleValuationDefinitionIdIdx = reader.getOrdinal("GrossPriceSalesPromotionPartyRoleValuationDefinitionId");
                int discountValueModeIdIdx = reader.getOrdinal("DiscountValueModeId");
                int discountTransformedFormulaIdx = reader.getOrdinal("DiscountTransformedFormula");
                int discountSalesPromotionPartyRoleValuationDefinitionIdIdx = reader.getOrdinal("DiscountSalesPromotionPartyRoleValuationDefinitionId");

                // Threshold id and the three value-mode ids are read with getInt32 while prices,
                // price list id and formulas use the N-prefixed getters.
                promotionPriceBenefitDefinitionId = reader.getInt32(promotionPriceBenefitDefinitionIdIdx);
                conditionThresholdDefinitionId = reader.getInt32(conditionThresholdDefinitionIdIdx);
                netPrice = reader.getNReal(netPriceIdx);
                grossPrice = reader.getNReal(grossPriceIdx);
                priceListId = reader.getNInt32(priceListIdIdx);
                discount = reader.getNReal(discountIdx);
                netPriceValueModeId = reader.getInt32(netPriceValueModeIdIdx);
                netPriceTransformedFormula = reader.getNString(netPriceTransformedFormulaIdx);
                netPriceSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(netPriceSalesPromotionPartyRoleValuationDefinitionIdIdx);
                grossPriceValueModeId = reader.getInt32(grossPriceValueModeIdIdx);
                grossPriceTransformedFormula = reader.getNString(grossPriceTransformedFormulaIdx);
                grossPriceSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(grossPriceSalesPromotionPartyRoleValuationDefinitionIdIdx);
                discountValueModeId = reader.getInt32(discountValueModeIdIdx);
                discountTransformedFormula = reader.getNString(discountTransformedFormulaIdx);
                discountSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(discountSalesPromotionPartyRoleValuationDefinitionIdIdx);

                // Unlike fillEntityWithData, this path takes the condition threshold id from the
                // row itself, which is why SelectQuery selects that column.
                salesPromotionPriceBenefitDefinition = new SalesPromotionPriceBenefitDefinition(promotionPriceBenefitDefinitionId, conditionThresholdDefinitionId,
                                                                                                netPrice, grossPrice, priceListId, discount, netPriceValueModeId,
                                                                                                netPriceTransformedFormula, netPriceSalesPromotionPartyRoleValuationDefinitionId,
                                                                                                grossPriceValueModeId, grossPriceTransformedFormula,
                                                                                                grossPriceSalesPromotionPartyRoleValuationDefinitionId,
                                                                                                discountValueModeId, discountTransformedFormula,
                                                                                                discountSalesPromotionPartyRoleValuationDefinitionId);
                // Set after construction and only on the entity built from a row, so the returned
                // object is reported as matching what was just loaded.
                salesPromotionPriceBenefitDefinition.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            // Runs on every exit, including an exception from any getter or from the constructor
            // above.
            reader.close();
        }

        // Null when no row matched the id, so callers must check before using the result.
        return salesPromotionPriceBenefitDefinition;
    }

    /**
     * Returns an empty list, never null, when the threshold has no benefit definitions; document
     * and salesPromotionDefinitionId are not part of the query and are only handed on to
     * fillEntityWithData.
     */
    public List<SalesPromotionPriceBenefitDefinition> findAll(int salesPromotionConditionThresholdDefinitionId,
                                                                     BasicDocument document,
                                                                     Integer salesPromotionDefinitionId)
            throws Exception
    {
        List<SalesPromotionPriceBenefitDefinition> salesPromotionPriceBenefitDefinitionList = new ArrayList<SalesPromotionPriceBenefitDefinition>();

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Binds the threshold id to the @SalesPromotionConditionThresholdDefinitionId placeholder
        // in SelectAllQuery.
        DbParameterSingleValue salesPromotionDefinitionIdParam = createParameter("@SalesPromotionConditionThresholdDefinitionId", DbType.Integer, salesPromotionConditionThresholdDefinitionId);
        parameterList.add(salesPromotionDefinitionIdParam);

        dbExecuteSingleQuery.setQueryTemplate(SelectAllQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        try
        {
            // Ordinals are resolved once, before the loop, and the same array is reused for every
            // row.
            int[] idx = createIndexTable(reader);

            SalesPromotionPriceBenefitDefinition entity;
            // nextResult advances to the next row here, so each iteration maps exactly one row
            // into one entity.
            while (reader.nextResult())
            {
                // The int threshold id is boxed to Integer for the call; every row shares it
                // because the WHERE clause filtered on it.
                entity = fillEntityWithData(reader, idx, document, salesPromotionDefinitionId, salesPromotionConditionThresholdDefinitionId);
                salesPromotionPriceBenefitDefinitionList.add(entity);
            }
        }
        finally
        {
            reader.close();
        }

        return salesPromotionPriceBenefitDefinitionList;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    /**
     * Positions in the returned array are a contract with fillEntityWithData: index 0 is the
     * definition id, 1 EntityId, 2 EntityElementId, 3 to 6 the prices, price list and discount,
     * and 7 to 15 the mode, formula and valuation id triples for net price, gross price and
     * discount in that order; reordering one side without the other makes reads land on the wrong
     * columns.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[]
            {
                reader.getOrdinal("SalesPromotionPriceBenefitDefinitionId"),
                reader.getOrdinal("EntityId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("NetPrice"),
                reader.getOrdinal("GrossPrice"),
                reader.getOrdinal("PriceListId"),
                reader.getOrdinal("Discount"),
                reader.getOrdinal("NetPriceValueModeId"),
                reader.getOrdinal("NetPriceTransformedFormula"),
                reader.getOrdinal("NetPriceSalesPromotionPartyRoleValuationDefinitionId"),
                reader.getOrdinal("GrossPriceValueModeId"),
                reader.getOrdinal("GrossPriceTransformedFormula"),
                reader.getOrdinal("GrossPriceSalesPromotionPartyRoleValuationDefinitionId"),
                reader.getOrdinal("DiscountValueModeId"),
                reader.getOrdinal("DiscountTransformedFormula"),
                reader.getOrdinal("DiscountSalesPromotionPartyRoleValuationDefinitionId")
            };

        return result;
    }

    /**
     * Maps the reader's current row using the ordinals from createIndexTable, so the reader must
     * already be positioned on a row.
     */
    private SalesPromotionPriceBenefitDefinition fillEntityWithData(IDataReader reader,
                                                                    int[] idx,
                                                                    BasicDocument document,
                                                                    Integer salesPromotionDefinitionId,
                                                                    Integer salesPromotionConditionThresholdDefinitionId)
            throws Exception
    {
        Integer promotionPriceBenefitDefinitionId;
        int entityId;
        Integer entityElementId;
        BigDecimal netPrice;
        BigDecimal grossPrice;
        Integer priceListId;
        BigDecimal discount;
        Integer netPriceValueModeId;
        String netPriceTransformedFormula;
        Integer netPriceSalesPromotionPartyRoleValuationDefinitionId;
        Integer grossPriceValueModeId;
        String grossPriceTransformedFormula;
        Integer grossPriceSalesPromotionPartyRoleValuationDefinitionId;
        Integer discountValueModeId;
        String discountTransformedFormula;
        Integer discountSalesPromotionPartyRoleValuationDefinitionId;

        // Each idx slot is read with the getter for its column type; for example idx[1] is
        // EntityId read as a plain int because the special values -3, -2 and -1 are compared
        // against it below.
        promotionPriceBenefitDefinitionId = reader.getInt32(idx[0]);
        entityId = reader.getInt32(idx[1]);
        entityElementId = reader.getNInt32(idx[2]);
        netPrice = reader.getNReal(idx[3]);
        grossPrice = reader.getNReal(idx[4]);
        priceListId = reader.getNInt32(idx[5]);
        discount = reader.getNReal(idx[6]);
        netPriceValueModeId = reader.getInt32(idx[7]);
        netPriceTransformedFormula = reader.getNString(idx[8]);
        netPriceSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(idx[9]);
        grossPriceValueModeId = reader.getInt32(idx[10]);
        grossPriceTransformedFormula = reader.getNString(idx[11]);
        grossPriceSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(idx[12]);
        discountValueModeId = reader.getInt32(idx[13]);
        discountTransformedFormula = reader.getNString(idx[14]);
        discountSalesPromotionPartyRoleValuationDefinitionId = reader.getNInt32(idx[15]);

        // The threshold id comes from the caller, not the row, because SelectAllQuery does not
        // select that column.
        SalesPromotionPriceBenefitDefinition entity = new SalesPromotionPriceBenefitDefinition(promotionPriceBenefitDefinitionId,
                                                                                               salesPromotionConditionThresholdDefinitionId,
                                                                                               netPrice, grossPrice, priceListId, discount, netPriceValueModeId,
                                                                                               netPriceTransformedFormula, netPriceSalesPromotionPartyRoleValuationDefinitionId,
                                                                                               grossPriceValueModeId, grossPriceTransformedFormula,
                                                                                               grossPriceSalesPromotionPartyRoleValuationDefinitionId,
                                                                                               discountValueModeId, discountTransformedFormula,
                                                                                               discountSalesPromotionPartyRoleValuationDefinitionId);
        // The document becomes the formula context, presumably so the transformed formulas read
        // above can later be evaluated against it.
        entity.setFormulaContext(document);
        // Special entity ids: -3 marks a header discount, -2 a benefit for all products
        entity.setHeaderDiscount(entityId == -3);
        // Traced cases: entityId -3 gives headerDiscount true and all-products 0; entityId -2
        // gives headerDiscount false and all-products 1; any other id leaves both off.
        entity.setActionForAllProducts(entityId == -2 ? 1 : 0);

        // Only -1 or the SalesPromotionObjectDefiniton type value trigger a product lookup, so
        // header discounts (-3) and all-products benefits (-2) carry no explicit product set.
        if(entityId == -1 || entityId == EntityType.SalesPromotionObjectDefiniton.getValue())
        {
            // entityElementId may be null here since it was read with getNInt32; it is passed on
            // together with the document and promotion definition id for the inherited lookup.
            Map<Integer, Pair<Integer, Integer>> productIds = getProductsFromObjects(document, entityId, entityElementId,
                                                                                     salesPromotionDefinitionId);

            entity.addAllProduct(productIds);
        }

        return entity;
    }

    /**
     * Template for find; it selects the threshold id, EntityId and EntityElementId, though find
     * reads only the threshold id of those three.
     */
    private static final String SelectQuery = "SELECT SalesPromotionPriceBenefitDefinitionId, SalesPromotionConditionThresholdDefinitionId, " +
                                         "EntityId, EntityElementId, NetPrice, GrossPrice," +
                                         " PriceListId, Discount," +
                                         "NetPriceValueModeId, NetPriceTransformedFormula, " +
                                         "GrossPriceValueModeId, GrossPriceTransformedFormula, " +
                                         "DiscountValueModeId, DiscountTransformedFormula " +
                                         "FROM dbo_SalesPromotionPriceBenefitDefinition " +
                                         "WHERE SalesPromotionPriceBenefitDefinitionId = @SalesPromotionPriceBenefitDefinitionId";

    /**
     * Template for findAll; the threshold id is left out of the select list because the WHERE
     * clause already fixes it for every returned row.
     */
    private static final String SelectAllQuery = "SELECT SalesPromotionPriceBenefitDefinitionId, " +
                                                 "EntityId, EntityElementId, NetPrice, GrossPrice," +
                                                 " PriceListId, Discount," +
                                                 "NetPriceValueModeId, NetPriceTransformedFormula, " +
                                                 "GrossPriceValueModeId, GrossPriceTransformedFormula, " +
                                                 "DiscountValueModeId, DiscountTransformedFormula " +
                                                 "FROM dbo_SalesPromotionPriceBenefitDefinition " +
                                                 "WHERE SalesPromotionConditionThresholdDefinitionId = @SalesPromotionConditionThresholdDefinitionId";
}
