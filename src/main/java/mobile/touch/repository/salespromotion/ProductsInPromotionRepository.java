/*
 * Resolves which products the object definitions of a sales promotion definition cover for a given
 * document. getProductsFromObjects fills the SelectConditionProductsQuery template in several
 * parts. DocumentAvailableProductDefinitionManager supplies the join and where fragments. The
 * product-set subquery is built from ids read with SelectProductSetIdsQuery, and
 * ProductScopeRepository supplies the product-scope subquery. The finished query runs with four
 * parameters through the inherited connector, and its rows become a map from product id to package
 * quantity and unit. An object definition id of -1 selects all object definitions of the promotion
 * definition; any other value selects only that one object definition.
 */
package mobile.touch.repository.salespromotion;

import android.util.Pair;

import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;

import neon.core.repository.GenericBaseDbEntityRepository;

public abstract class ProductsInPromotionRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Used to turn product set ids into the #ProductSetEntry# subquery; it is created with a null
     * identity.
     */
    private ProductScopeRepository _productScopeRepository;

    public ProductsInPromotionRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);

        this._productScopeRepository = new ProductScopeRepository(null);
    }

    /**
     * Get product ids from object definitions for specified sales promotion definition.
     *
     * @param basicDocument Master document.
     * @param entityId Entity id; -1 takes all object definitions of the sales promotion definition.
     * @param entityElementId Sales promotion object definition id, used when entityId is not -1.
     * @param sopId Sales promotion definition id
     * @return Map contains products with their additional attributes.
     *         Key: product id, Value: quantity in package and unit id (one product - one entry in map).
     * @throws Exception Query exception.
     */
    protected Map<Integer, Pair<Integer, Integer>> getProductsFromObjects(BasicDocument basicDocument, int entityId
            , Integer entityElementId, Integer sopId)
            throws Exception
    {
        // Keyed by product id, so a product returned by several rows keeps the value from the last
        // row read.
        Map<Integer, Pair<Integer, Integer>> result = new HashMap<>();

        DbExecuteSingleQuery singleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameters = new ArrayList<>();

        DbParameterSingleValue salesPromotionIdParam = this.createParameter("@SalesPromotionDefinitionId", DbType.Integer, sopId);
        dbParameters.add(salesPromotionIdParam);

        DbParameterSingleValue documentDefinitionId = this.createParameter("@documentDefinitionId", DbType.Integer, basicDocument.getDocumentDefinitionId());
        dbParameters.add(documentDefinitionId);

        DbParameterSingleValue productCatalogIdParam = this.createParameter("@ProductCatalogId", DbType.Integer, basicDocument.getProductCatalogId());
        dbParameters.add(productCatalogIdParam);

        //-1 or sales promotion object definition id
        Integer objectSetId = entityId == -1 ? -1 : entityElementId;

        // objectSetId is -1 whenever entityId is -1 and entityElementId otherwise. For example,
        // entityId 5 with entityElementId 12 passes 12 and matches only object definition 12,
        // while -1 matches every object definition of sopId.
        DbParameterSingleValue promotionObjectSetIdParam = this.createParameter("@SalesPromotionObjectDefinitionId", DbType.Integer, objectSetId);
        dbParameters.add(promotionObjectSetIdParam);

        DocumentAvailableProductDefinitionManager manager = DocumentAvailableProductDefinitionManager.getInstance();

        // The manager returns 'joins' and 'wheres' fragments keyed by those names. Both must be
        // non-null, because String.replace rejects a null replacement.
        Map<String, String> queryPartsMap = manager.prepareDocumentAvailableProductDefinition(
                basicDocument.getDocumentDefinitionId(), basicDocument.getProductCatalogId(), 1);

        String wheres = queryPartsMap.get("wheres");
        String joins = queryPartsMap.get("joins");

        // Placeholders are substituted as plain text, and String.replace replaces every occurrence
        // of each token.
        String query = SelectConditionProductsQuery;

        query = query.replace("#join#", joins);
        query = query.replace("#where#", wheres);

        // The same objectSetId used for the query parameter also limits which product sets feed
        // the subquery.
        String productSetQuery = this.prepareProductSetQuery(sopId, objectSetId);
        query = query.replace("#ProductSetEntry#", productSetQuery);

        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        // The product scope subquery is built for this single promotion definition id only.
        String productScopeQuery = productScopeRepository.preapreProductScopeEntryQuery(basicDocument, Collections.singletonList(sopId));
        query = query.replace("#ProductScopeEntry#", productScopeQuery);

        singleQuery.setQueryTemplate(query);
        singleQuery.setParameterList(dbParameters);

        IDataReader dataReader = _connector.executeReader(singleQuery);

        // Ordinals are looked up once by column alias and then reused for every row.
        int productIdOridinal = dataReader.getOrdinal("ProductId");
        int quantityInPackageOrdinal = dataReader.getOrdinal("QuantityInPackage");
        int unitIdOrdinal = dataReader.getOrdinal("UnitId");

        Integer productId;
        Integer quantityInPackage;
        Integer unitId;

        // nextResult advances the reader one row at a time here. ProductId is read as a non-null
        // int, while package quantity and unit may be null.
        while (dataReader.nextResult())
        {
            productId = dataReader.getInt32(productIdOridinal);
            quantityInPackage = dataReader.getNInt32(quantityInPackageOrdinal);
            unitId = dataReader.getNInt32(unitIdOrdinal);

            Pair<Integer, Integer> quntityAndUnitPair = null;
            // A product with neither a package quantity nor a unit maps to null rather than to a
            // pair of nulls, so callers must check the value.
            if (quantityInPackage != null || unitId != null)
            {
                quntityAndUnitPair = new Pair<>(quantityInPackage, unitId);
            }

            result.put(productId, quntityAndUnitPair);
        }

        dataReader.close();

        return result;
    }

    /**
     * Returns the distinct product set ids referenced by all object definitions of one promotion
     * definition, or by a single object definition when its id is not -1.
     */
    private List<Integer> getProductSetIdsForSalesPromotionDefinition(Integer sopId, Integer salesPromotionObjectDefinitionId)
            throws LibraryException
    {
        List<Integer> productSetIds = new ArrayList<>();

        DbExecuteSingleQuery singleQuery = new DbExecuteSingleQuery(SelectProductSetIdsQuery);

        singleQuery.addSingleParameter("@SalesPromotionDefinitionId", DbType.Integer, sopId);
        singleQuery.addSingleParameter("@SalesPromotionObjectDefinitionId", DbType.Integer, salesPromotionObjectDefinitionId);

        IDataReader dataReader = _connector.executeReader(singleQuery);
        while (dataReader.nextResult())
        {
            Integer productSetId = dataReader.getInt32(0);
            productSetIds.add(productSetId);
        }

        dataReader.close();
        return productSetIds;
    }

    private String prepareProductSetQuery(Integer sopId, Integer salesPromotionObjectDefinitionId)
            throws Exception
    {
        List<Integer> productSetIds = null;
        // With a null sopId no lookup is made, and a null list is passed on to build the product
        // set subquery.
        if (sopId != null)
        {
            productSetIds = getProductSetIdsForSalesPromotionDefinition(sopId, salesPromotionObjectDefinitionId);
        }

        return _productScopeRepository.prepareProductSetQueryForProductSets(productSetIds);
    }

    /**
     * Selects the element ids of object definitions that have the constant entity id shown. It
     * covers either all object definitions of one promotion definition, when the object id is -1,
     * or one specific object definition.
     */
    private static final String SelectProductSetIdsQuery =
            "select distinct " +
                    "\tspod.EntityElementId as ProductSetId " +
                    "from " +
                    "\tdbo_SalesPromotionObjectDefinition spod " +
                    "where " +
                    "\tspod.EntityId = 187" +
                    "\tand " +
                    "\t(" +
                    "\t\t(" +
                    "\t\t\tspod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId " +
                    "\t\t\tAND @SalesPromotionObjectDefinitionId = -1 " +
                    "\t\t)" +
                    "\t\tor" +
                    "\t\tspod.SalesPromotionObjectDefinitionId = @SalesPromotionObjectDefinitionId" +
                    "\t)";

    /**
     * A CASE on spod.EntityId resolves each object definition to a product id: through the product
     * set entry, through the product scope entry, or directly from its own element id. Rows where
     * no branch applies give NULL and drop out of the inner join with catalog entries, which are
     * also limited to the document's catalog.
     */
    private static final String SelectConditionProductsQuery =
            "select distinct " +
                    "prdce.ProductId as ProductId," +
                    "spod.QuantityInPackage as QuantityInPackage," +
                    "spod.UnitId as UnitId from " +
                "dbo_SalesPromotionObjectDefinition spod " +
                    "left outer join #ProductSetEntry# prdse ON spod.EntityId = " +
                        "187 AND spod.EntityElementId = prdse.ProductSetId left outer join #ProductScopeEntry# pse ON spod.EntityId = " +
                        "255 AND spod.EntityElementId = pse.ProductScopeTypeId " +
                    "join dbo_ProductCatalogEntry prdce ON CASE WHEN spod.EntityId = " +
                        "187 and prdse.EntityId = " +
                        "82 THEN prdse.EntityElementId WHEN spod.EntityId = " +
                        "255 and pse.EntityId = " +
                        "82 THEN pse.EntityElementId WHEN spod.EntityId = " +
                        "82 THEN spod.EntityElementId " +
                        " ELSE NULL END = prdce.ProductId " +
                    "join dbo_Product prd on prd.ProductId = prdce.ProductId \n" +
                    "#join# \n" +
                "where " +
                    "((spod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId AND @SalesPromotionObjectDefinitionId = -1) OR (spod.SalesPromotionObjectDefinitionId = @SalesPromotionObjectDefinitionId)) AND prdce.ProductCatalogId = @ProductCatalogId #where# \n";
}
