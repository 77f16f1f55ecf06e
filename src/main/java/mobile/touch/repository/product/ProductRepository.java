/*
 * Reads products and their related data from the local database and maps the rows onto domain
 * objects, while refusing any write. Each lookup builds a DbExecuteSingleQuery from one of the SQL
 * constants, binds its @-named parameters and runs it through the repository connector; the static
 * icon lookup uses the global DbManager connector instead. Reader-based methods resolve column
 * ordinals before reading rows and close the reader when done. find fills a Product through
 * fillEntityData, and loadAttributes and loadPhotoAttributes then fill its attribute maps through
 * AttributeValueRepository; the photo loader first removes multimedia that the product scope
 * excludes for the product's multimedia-visibility party role. getProductListData builds the
 * product list for a catalog or an offer presentation by putting a product id condition into a
 * UNION query.
 */
package mobile.touch.repository.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.product.ProductComponent;
import mobile.touch.domain.entity.product.ProductIdentifier;
import mobile.touch.domain.entity.product.ProductRelationship;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationProductListRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

import neon.core.DynamicColumnsManager;
import neon.core.QueryHook;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Read-only repository over EntityElement whose find always produces a Product; modify accepts
 * only entities in the Unchanged state and returns them as given.
 */
public class ProductRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Selects the core product columns and has no WHERE clause of its own; fillEntityData hands it
     * to bindParameters together with the entity identity, after taking the visibility party role
     * key out of the identity's key map.
     */
    private static final String SELECT_QUERY =
            "select ProductId, ProductTypeId, Name, ShortName, Description, BarCodeList, IsBOM, ExternalNumber, "
            + "ThresholdSetId from dbo_Product";

    /**
     * Reads one catalog entry joined to its product; ifnull makes the catalog entry's Name win
     * over the product's, and the two external numbers come back under separate aliases so
     * getProductInfo can store both.
     */
    private static final String SELECT_SHORT_QUERY =
            "select \tprd.ProductId, \tifnull(prdce.Name, prd.Name) as Name, \tprdce.Sequence, "
            + "\tprd.ThresholdSetId,  \tprd.ExternalNumber as ExternalNumber, "
            + "\tprdce.ExternalNumber as CatalogExternalNumber from \tdbo_ProductCatalogEntry prdce "
            + "\tinner join dbo_Product prd on prd.ProductId = prdce.ProductId where "
            + "\tprdce.ProductCatalogEntryId = @ProductCatalogEntryId";

    /**
     * Returns each matching product id once (distinct): products that appear in any catalog entry
     * and have an attribute value for the given attribute and attribute entry. Only one column is
     * selected, which getProductsWithAttributeValue reads by position.
     */
    private static final String SelectProductsWithAttributeQuery =
            "select distinct \tpce.ProductId from \tdbo_ProductCatalogEntry pce \tjoin dbo_AttributeValue av on"
                    + " av.EntityElementId = pce.ProductId where \tav.AttributeId = @AttributeId and av.EntityId = 82"
                    + " and av.AttributeEntryId = @AttributeEntryId";


    /**
     * Joins a product to its stored identifiers and their identifier types, giving one row per
     * identifier with the type id, the type name and the identifier text.
     */
    private static final String SELECT_IDENTIFIERS_QUERY =
            "SELECT\n"
                    + "pit.productidentifiertypeid as ProductIdentifierTypeId, \n"
                    + "pit.Name as Name, \n"
                    + "prdi.Identifier as Identifier\n"
                    + "FROM\n"
                    + "dbo_Product prd \n"
                    + "JOIN dbo_productidentifier prdi ON prd.productid = prdi.entityelementid AND prdi.entityid = 82"
                    + " \n"
                    + "JOIN dbo_productidentifiertype pit ON pit.productidentifiertypeid = "
                    + "prdi.ProductIdentifierTypeId\n"
                    + "WHERE\n"
                    + "prd.productid = @ProductId";

    /**
     * Unions the identifier types configured for the catalog itself with those configured for the
     * product type the catalog contains. Each branch tags its rows with constant ValueId and
     * SourceId columns, and getPossibleIdentifers uses ValueId to decide which entity the dynamic
     * column belongs to. UNION also drops rows that are identical in both branches.
     */
    private static final String SELECT_POSSIBLE_PRODUCT_IDENTIFIERS_QUERY =
            "select \n"
                    + "    84 as ValueId,\n"
                    + "    89 as SourceId,\n"
                    + "    pitu.ProductIdentifierTypeId as SourceElementId\n"
                    + "from dbo_ProductIdentifierTypeUse pitu\n"
                    + "where \n"
                    + "    pitu.EntityId = 80 and pitu.EntityElementId = @productCatalogId\n"
                    + "union\n"
                    + "select \n"
                    + "    82 as ValueId,\n"
                    + "    89 as SourceId,\n"
                    + "    pitu.ProductIdentifierTypeId as SourceElementId\n"
                    + "from dbo_ProductCatalog pc\n"
                    + "    inner join dbo_ProductIdentifierTypeUse pitu "
                    + "on pitu.EntityElementId = pc.ContainsProductTypeId and pitu.EntityId = 75\n"
                    + "where \n"
                    + "    pc.ProductCatalogId = @productCatalogId";

    /**
     * Lists the components of a bill-of-materials product. The stored quantity goes through the
     * database function mt_quantity_from_pseudo_quantity with the unit assignment's multiplier and
     * multiplication mode, each defaulting to 1 when null. The inner join to dbo_UnitAssignment
     * leaves out any component whose unit is not assigned to the component product.
     */
    private static final String SELECT_COMPONENTS_QUERY =
            "SELECT \n" +
                    "prdcmp.ComponentProductId as ComponentProductId,\n" +
                    "prd.Name as Name,\n" +
                    "u.Name as UnitName,\n" +
                    "mt_quantity_from_pseudo_quantity( prdcmp.Quantity, ifnull(ua.Multiplier,1), ifnull(ua"
                    + ".UnitMultiplicationModeId,1) ) as Quantity\n" +
                    "FROM dbo_ProductComponent prdcmp\n" +
                    "JOIN dbo_Product prd on prd.ProductId = prdcmp.ComponentProductId\n" +
                    "JOIN dbo_Unit u on u.UnitId = prdcmp.UnitId\n" +
                    "JOIN dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.UnitId = u.UnitId \n" +
                    "WHERE\n" +
                    "prdcmp.BOMProductId = @ProductId";

    /**
     * Returns every unit assigned to the product with its multiplier, barcode and display
     * multiplier; the multiplication mode comes from the dbo_Unit row, not from the assignment.
     */
    private static final String SELECT_UNITS_QUERY =
            "select u.Name as Name, ua.Multiplier as Multiplier, ua.BarCode as BarCode, u.UnitId as UnitId, "
                    + "ua.DisplayMultiplier as DisplayMultiplier, u.UnitMultiplicationModeId as "
                    + "UnitMultiplicationModeId from dbo_Product prd inner join dbo_UnitAssignment ua on "
                    + "ua.ProductId=prd.ProductId inner join dbo_Unit u on u.UnitId=ua.UnitId where prd.ProductId = "
                    + "@ProductId";

    private static final String SELECT_PRODUCTS_IN_CATALOG_AND_OFFER_PRESENTATION_QUERY = ""
            + "SELECT \n"
            + "    prdce.ProductCatalogEntryId AS ProductCatalogEntryId,\n"
            + "    prdce.ProductCatalogId AS ProductCatalogId,\n"
            + "    prdce.ProductId AS ProductId,\n"
            + "    prdce.Name AS Name,\n"
            + "    stp.TaxationRate / 100 AS TaxationRate,\n"
            + "    prd.BarCodeList AS BarCodeList,\n"
            + "    prd.ExternalNumber AS ExternalNumber,\n"
            + "    prdce.ExternalNumber AS CatalogExternalNumber,\n"
            + "    null AS ActionDefinitionAvailabilityId,\n"
            + "    prd.ProductTypeId AS ProductTypeId\n"
            + "    #columns# FROM dbo_ProductCatalog prdc\n"
            + "    INNER JOIN dbo_ProductCatalogEntry prdce ON prdce.ProductCatalogId = prdc.ProductCatalogId\n"
            + "    INNER JOIN dbo_Product prd ON prdce.ProductId = prd.ProductId\n"
            + "    LEFT OUTER JOIN dbo_SalesTaxPolicy stp ON stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId\n"
            + "    #joins# WHERE \n"
            + "    prdc.ProductCatalogId = @productCatalogId\n"
            + "    and @offerPresentationDefinitionId is null\n"
            + "UNION\n"
            + "SELECT DISTINCT\n"
            + "    prdce.ProductCatalogEntryId AS ProductCatalogEntryId,\n"
            + "    prdce.ProductCatalogId AS ProductCatalogId,\n"
            + "    prdce.ProductId AS ProductId,\n"
            + "    prdce.Name AS Name,\n"
            + "    stp.TaxationRate / 100 AS TaxationRate,\n"
            + "    prd.BarCodeList AS BarCodeList,\n"
            + "    prd.ExternalNumber AS ExternalNumber,\n"
            + "    prdce.ExternalNumber AS CatalogExternalNumber,\n"
            + "    ifnull"
            + "(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) AS "
            + "ActionDefinitionAvailabilityId,\n"
            + "    prd.ProductTypeId AS ProductTypeId\n"
            + "    #columns# FROM\n"
            + "    dbo_OfferPresentationDefinition opd\n"
            + "    INNER JOIN dbo_OfferPresentationType opt on opt.OfferPresentationTypeId = opd"
            + ".OfferPresentationTypeId \n"
            + "    INNER JOIN dbo_ProductCatalog prdc on prdc.ProductCatalogId = opt.ProductCatalogId\n"
            + "    INNER JOIN dbo_ProductCatalogEntry prdce on prdce.ProductCatalogId = prdc.ProductCatalogId\n"
            + "    INNER JOIN dbo_Product prd on prdce.ProductId = prd.ProductId\n"
            + "    LEFT OUTER JOIN dbo_SalesTaxPolicy stp on stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId \n"
            + "    LEFT OUTER JOIN ( \n"
            + "                    SELECT DISTINCT \n"
            + "                        prdce.ProductId as ProductId \n"
            + "                    FROM dbo_OfferPresentationContentDefinition opcd \n"
            + "                    LEFT OUTER JOIN dbo_ProductSetEntry prdse ON opcd.EntityId = 187 AND opcd"
            + ".EntityElementId = prdse.ProductSetId\n"
            + "                    JOIN dbo_ProductCatalogEntry prdce ON CASE \n"
            + "                        WHEN opcd.EntityId = 187 and prdse.EntityId = 82 THEN prdse.EntityElementId \n"
            + "                        WHEN opcd.EntityId = 82 THEN opcd.EntityElementId  \n"
            + "                        ELSE NULL \n"
            + "                    END = prdce.ProductId\n"
            + "                    where opcd.OfferPresentationDefinitionId = @offerPresentationDefinitionId\n"
            + "    ) vv ON prd.ProductId = vv.ProductId\n"
            + "    #joins# WHERE\n"
            + "    (opd.OfferPresentationDefinitionId = @offerPresentationDefinitionId)\n"
            + "    and \n"
            + "        (\n"
            + "            not exists\n"
            + "            (\n"
            + "                SELECT 1\n"
            + "                FROM dbo_OfferPresentationContentDefinition opcd2\n"
            + "                WHERE opcd2.OfferPresentationDefinitionId = @offerPresentationDefinitionId\n"
            + "            )\n"
            + "            OR vv.ProductId IS NOT NULL\n"
            + "    )\n"
            + "    and #productIdsCondition#";

    private static final String SELECT_SHORT_RELATED_PRODUCT_QUERY =
            "select \n"
                    + "    prd.ProductId as ProductId, \n"
                    + " \t IFNULL(prdce.Name, prd.Name) as Name, \n"
                    + "    IFNULL(prdce.ShortName, prd.ShortName) as ShortName,\n"
                    + "    IFNULL(prdce.Description, prd.Description) as Description, \n"
                    + "    prdt.Name as ProductTypeName, \n"
                    + "    ifnull(prdce.ProductCatalogEntryId, \n"
                    + "        (select prdce2.ProductCatalogEntryId \n"
                    + "        from dbo_ProductCatalogEntry prdce2 \n"
                    + "        left join dbo_ProductCatalog prdc on prdc.ProductCatalogId = prdce2.ProductCatalogId   "
                    + " \n"
                    + "        where prdce2.ProductId = prd.ProductId and prdc.ProductCatalogId is not null and prdc"
                    + ".IsAvailable = 1 limit 1) ) as ProductCatalogEntryId, \n"
                    + "    prd.ExternalNumber as ExternalNumber,\n"
                    + "    prdce.ExternalNumber as CatalogExternalNumber,\n"
                    + "    1 as Direction\n"
                    + "from \n"
                    + "    dbo_ProductRelationship prdr \n"
                    + "    inner join dbo_Product prd on  prd.ProductId = prdr.ClientProductId\n"
                    + "    inner join dbo_ProductType prdt on prdt.ProductTypeId = prd.ProductTypeId\n"
                    + "    left join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId and prdce"
                    + ".ProductCatalogId = @ProductCatalogId\n"
                    + "where \n"
                    + "    prdr.ProductRelationshipTypeId = @ProductRelationshipTypeId\n"
                    + "    and prdr.SupplierProductId = @ProductId\n"
                    + "group by\n"
                    + "    prd.ProductId\n"
                    + "\n"
                    + "union\n"
                    + "\n"
                    + "select\n"
                    + "    prd.ProductId as ProductId, \n"
                    + " \t IFNULL(prdce.Name, prd.Name) as Name, \n"
                    + "    IFNULL(prdce.ShortName, prd.ShortName) as ShortName,\n"
                    + "    IFNULL(prdce.Description, prd.Description) as Description, \n"
                    + "    prdt.Name as ProductTypeName, \n"
                    + "    ifnull(prdce.ProductCatalogEntryId, \n"
                    + "        (select prdce2.ProductCatalogEntryId \n"
                    + "        from dbo_ProductCatalogEntry prdce2 \n"
                    + "        left join dbo_ProductCatalog prdc on prdc.ProductCatalogId = prdce2"
                    + ".ProductCatalogId    \n"
                    + "        where prdce2.ProductId = prd.ProductId and prdc.ProductCatalogId is not null and prdc"
                    + ".IsAvailable = 1 limit 1) ) as ProductCatalogEntryId, \n"
                    + "    prd.ExternalNumber as ExternalNumber,\n"
                    + "    prdce.ExternalNumber as CatalogExternalNumber,\n"
                    + "    0 as Direction\n"
                    + "from \n"
                    + "    dbo_ProductRelationship prdr \n"
                    + "    inner join dbo_Product prd on prd.ProductId = prdr.SupplierProductId\n"
                    + "    inner join dbo_ProductType prdt on prdt.ProductTypeId = prd.ProductTypeId\n"
                    + "    left join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId and prdce"
                    + ".ProductCatalogId = @ProductCatalogId\n"
                    + "where \n"
                    + "    prdr.ProductRelationshipTypeId = @ProductRelationshipTypeId\n"
                    + "    and prdr.ClientProductId = @ProductId\n"
                    + "group by\n"
                    + "    prd.ProductId";

    /**
     * Scalar lookup of one product's threshold set id, used by getThresholdSetId.
     */
    private static final String SELECT_THRESHOLD_SET_ID_QUERY =
            "select \tprd.ThresholdSetId from \tdbo_Product prd where \tprd.ProductId = @ProductId";

    /**
     * Gets the 'SmallIconId' icon of the product's type; the left outer join still yields a row,
     * with a null IconId, when the type has no such icon.
     */
    private static final String SELECT_TYPE_ICON_QUERY = "select isd.BinaryDataId as IconId from dbo_Product prd "
            + "inner join dbo_ProductType prdt on prdt.ProductTypeId = prd.ProductTypeId "
            + "left outer join dbo_IconSetDetail isd on isd.EntityId=75 and isd.EntityElementId=prdt.ProductTypeId and"
            + " isd.Type='SmallIconId' where prd.ProductId = @ProductId";

    /**
     * Counts relationship rows per relationship type and supplier-side name where the product is
     * on either side. ProductRelationshipId is not grouped, so each result row carries the id of
     * just one relationship from its group.
     */
    private static final String SELECT_RELATIONSHIPS_QUERY =
            "select prdr.ProductRelationshipId, prdrt.ProductRelationshipTypeId, prdrt.Name as TypeName, "
                    + "prdrt.ClientSideName, prdrt.SupplierSideName, COUNT(*) as ProductCount from dbo_ProductRelationship prdr \n"
                    + "join dbo_ProductRelationshipType prdrt on prdrt.ProductRelationshipTypeId = prdr"
                    + ".ProductRelationshipTypeId \n"
                    + "where (prdr.ClientProductId = @ProductId or prdr.SupplierProductId = @ProductId) \n"
                    + "group by prdrt.ProductRelationshipTypeId, SupplierSideName";

    /**
     * LITERAL makes the '#' placeholder match as plain text. Only its pattern is shared; each use
     * makes a new matcher from it.
     */
    private static final Matcher PRODUCT_IDS_CONDITION_MATCHER =
            Pattern.compile("#productIdsCondition#", Pattern.LITERAL)
                    .matcher("");


    /**
     * Only passes the identity to the generic base repository, which provides the connector
     * (getConnector and _connector) that the instance query methods use.
     */
    public ProductRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Static, so it runs on the connector from the DataBaseManager singleton rather than on a
     * repository instance; a null product id returns null without querying.
     */
    public static Integer getProductTypeIcon(Integer aProductId)
            throws Exception
    {
        Integer result = null;
        if (aProductId != null)
        {
            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
            dbQuery.setQueryTemplate(SELECT_TYPE_ICON_QUERY);
            dbQuery.addSingleParameter("@ProductId", DbType.Integer, aProductId);

            DbManager manager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = manager.getDbConnector();

            // The scalar is the IconId column, which is null when the product's type has no small
            // icon.
            result = (Integer) dbConnector.executeScalar(dbQuery);
        }
        return result;
    }

    /**
     * Puts the additional element id under MultimediaVisibilityPartyRoleId next to ProductId;
     * fillEntityData removes it from the key map before binding and stores it on the Product.
     */
    @Override
    public EntityElement find(Integer aId, Integer aAdditionalElementId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ProductId", aId);
        entityIdentity.addValue("MultimediaVisibilityPartyRoleId", aAdditionalElementId);

        return this.find(entityIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        // A Product is returned even when no row matches; fillEntityData then leaves its fields
        // unfilled and does not mark it Unchanged.
        Product entity = new Product();
        this.fillEntityData(entityIdentity, entity);

        return entity;
    }

    /**
     * Turns each identifier type configured for the catalog, or for the product type it contains,
     * into a DynamicColumnProperties that describes one dynamic column. The list is empty, not
     * null, when the query returns no rows.
     */
    @NonNull
    public List<DynamicColumnProperties> getPossibleIdentifers(Integer aProductCatalogId) throws LibraryException
    {
        List<DynamicColumnProperties> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_POSSIBLE_PRODUCT_IDENTIFIERS_QUERY);
        query.addSingleParameter("@productCatalogId", DbType.Integer, aProductCatalogId);

        IDataReader reader = this.getConnector().executeReader(query);

        // Ordinals are resolved once, before the loop, and reused for every row.
        final int valueEntityIdIdx = reader.getOrdinal("ValueId");
        final int sourceEntityIdIdx = reader.getOrdinal("SourceId");
        final int sourceElementIdIdx = reader.getOrdinal("SourceElementId");

        // One builder serves both strings of each row; setLength(0) clears it before each string
        // is built, so nothing from the previous row leaks in.
        StringBuilder tmpBuilder = new StringBuilder();

        while (reader.nextResult())
        {
            Integer valueId = reader.getInt32(valueEntityIdIdx);
            Integer sourceId = reader.getInt32(sourceEntityIdIdx);
            Integer sourceElementId = reader.getInt32(sourceElementIdIdx);

            tmpBuilder.setLength(0);
            tmpBuilder.append("ids_");

            Integer entityId;
            // Rows tagged with the ProductCatalogEntry entity value came from the catalog's own
            // identifier types and are attributed to the ProductCatalog entity. Every other row
            // came from the product-type branch and is attributed to ProductType.
            if (valueId.equals(EntityType.ProductCatalogEntry.getValue()))
            {
                entityId = EntityType.ProductCatalog.getValue();
            }
            else
            {
                entityId = EntityType.ProductType.getValue();
            }

            // The column mapping is "ids_" followed by the mapping DynamicColumnsManager returns
            // for the chosen entity and identifier type, with its last argument set to true.
            tmpBuilder.append(DynamicColumnsManager.getDynamicColumnMapping(
                    entityId,
                    sourceElementId,
                    true));

            String customMapping = tmpBuilder.toString();

            // The source text is the entity value, an underscore, then the manager's text for the
            // identifier type; for entity value E and type text T it reads E_T.
            tmpBuilder.setLength(0);
            tmpBuilder.append(entityId);
            tmpBuilder.append('_');
            tmpBuilder.append(DynamicColumnsManager.getSourceElementIdText(sourceElementId));

            String customSourceElementIdText = tmpBuilder.toString();
            tmpBuilder.setLength(0);

            DynamicColumnProperties properties = new DynamicColumnProperties(
                    sourceId,
                    sourceElementId,
                    valueId,
                    customMapping,
                    customSourceElementIdText);

            result.add(properties);
        }

        reader.close();

        return result;
    }

    /**
     * Returns one ProductComponent per component row that survives the joins, or an empty list
     * when the product has none.
     */
    public List<ProductComponent> getProductComponents(int aID)
            throws Exception
    {
        List<ProductComponent> result = new ArrayList<>();
        DbExecuteSingleQuery query;
        query = new DbExecuteSingleQuery(SELECT_COMPONENTS_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aID);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        final int idIdx = reader.getOrdinal("ComponentProductId");
        final int nameIdx = reader.getOrdinal("Name");
        final int unitNameIdx = reader.getOrdinal("UnitName");
        final int quantiyIdx = reader.getOrdinal("Quantity");

        while (reader.nextResult())
        {
            Integer id = reader.getNInt32(idIdx);
            String name = reader.getNString(nameIdx);
            String unitName = reader.getNString(unitNameIdx);
            // Quantity is already converted by the SQL function, so no unit arithmetic happens
            // here.
            java.math.BigDecimal quantity = reader.getNReal(quantiyIdx);
            ProductComponent component = new ProductComponent(id, name, unitName, quantity);
            result.add(component);
        }

        reader.close();

        return result;
    }

    /**
     * Returns one ProductIdentifier per identifier stored for the product. Each one is built with
     * a null argument and then filled through setters with the type id, the type name and the
     * identifier text.
     */
    public List<ProductIdentifier> getProductIdentifiers(int aID)
            throws Exception
    {
        List<ProductIdentifier> result = new ArrayList<>();
        DbExecuteSingleQuery query;
        query = new DbExecuteSingleQuery(SELECT_IDENTIFIERS_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aID);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        final int idIdx = reader.getOrdinal("ProductIdentifierTypeId");
        final int nameIdx = reader.getOrdinal("Name");
        final int identifierIdx = reader.getOrdinal("Identifier");

        while (reader.nextResult())
        {
            Integer id = reader.getNInt32(idIdx);
            String name = reader.getNString(nameIdx);
            String value = reader.getNString(identifierIdx);
            ProductIdentifier identifier = new ProductIdentifier(null);

            identifier.setProductIdentifierTypeId(id);
            identifier.setName(name);
            identifier.setIdentifier(value);

            result.add(identifier);
        }

        reader.close();

        return result;
    }

    /**
     * Returns null when the catalog entry id matches no row; otherwise it reads only the first row
     * into a ProductInfo that also carries the catalog entry id passed in.
     */
    public ProductInfo getProductInfo(int aProductCatalogEntryId)
            throws Exception
    {
        ProductInfo result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_SHORT_QUERY);
        query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, aProductCatalogEntryId);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        if (reader.nextResult())
        {
            // Ordinals are resolved inside the if because at most one row is read.
            final int productIdIdx = reader.getOrdinal("ProductId");
            final int nameIdx = reader.getOrdinal("Name");
            final int sequenceIdx = reader.getOrdinal("Sequence");
            final int externalNumberIdx = reader.getOrdinal("ExternalNumber");
            final int thresholdSetIdIdx = reader.getOrdinal("ThresholdSetId");
            final int catalogExternalNumberIdx = reader.getOrdinal("CatalogExternalNumber");
            Integer productId = reader.getInt32(productIdIdx);
            String name = reader.getString(nameIdx);
            Integer sequence = reader.getInt32(sequenceIdx);
            // ThresholdSetId uses the nullable getter, while ProductId and Sequence use getInt32.
            Integer thresholdSetId = reader.getNInt32(thresholdSetIdIdx);
            String externalNumber = reader.getString(externalNumberIdx);
            String catalogExternalNumber = reader.getString(catalogExternalNumberIdx);

            result = new ProductInfo(productId, aProductCatalogEntryId, name, sequence, thresholdSetId,
                    externalNumber, catalogExternalNumber);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the product list for a catalog, or for an offer presentation when a definition is
     * given, as a Data wrapper over the full result table. A given QueryHook may act on the query
     * before it runs.
     */
    @NonNull
    public IData getProductListData(
            @Nullable Integer aProductCatalogId,
            final CommunicationExecution aCommunicationExecution,
            @Nullable Integer aPartyRoleId,
            @Nullable final OfferPresentationDefinition aOfferPresentationDefinition,
            @Nullable final QueryHook aQueryHook)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The default condition is always true, so the offer-presentation branch is not narrowed
        // unless the content type check below replaces it.
        String productIdsCondition = " 1 = 1";
        Integer offerPresentationDefinitionId = null;

        // Without a definition, offerPresentationDefinitionId stays null, which makes the query
        // use only its catalog branch.
        if (aOfferPresentationDefinition != null)
        {
            offerPresentationDefinitionId = aOfferPresentationDefinition.getOfferPresentationDefinitionId();
            OfferPresentationType offerPresentationType = aOfferPresentationDefinition.getOfferPresentationType();
            Integer offerPresentationContentTypeId = offerPresentationType
                    .getOfferPresentationContentTypeId();

            // Only content type id 2 narrows the list to the ids computed by
            // OfferPresentationProductListRepository; a null or any other content type keeps the
            // always-true condition.
            if (offerPresentationContentTypeId != null
                    && offerPresentationContentTypeId.equals(2))
            {

                OfferPresentationProductListRepository offerPresentationProductListRepository
                        = new OfferPresentationProductListRepository(null);

                Integer productScopeTypeId = aOfferPresentationDefinition.getOfferPresentationType()
                        .getProductScopeTypeId();

                OfferPresentationProductListRepository.ProductIdsInfo productIdsInfo
                        = offerPresentationProductListRepository.getProductsIdsList(
                        aCommunicationExecution,
                        null,
                        aPartyRoleId,
                        productScopeTypeId,
                        aOfferPresentationDefinition);

                // The ids are formatted into the SQL text, not bound as a parameter; if
                // allProductsIds renders as 12,15 the condition becomes prd.ProductId in (12,15).
                productIdsCondition = String.format(
                        "prd.ProductId in (%s)",
                        productIdsInfo.allProductsIds);
            }
        }

        // Only the pattern of the shared matcher is used, so a new matcher is built on the query
        // text each call. replaceAll puts the condition where #productIdsCondition# stands, which
        // appears once, at the end of the second branch.
        String queryText = PRODUCT_IDS_CONDITION_MATCHER.pattern().matcher(SELECT_PRODUCTS_IN_CATALOG_AND_OFFER_PRESENTATION_QUERY)
                .replaceAll(productIdsCondition);

        query.setQueryTemplate(queryText);
        // Both parameters are bound even when null, because both branches refer to
        // @offerPresentationDefinitionId and the first also refers to @productCatalogId.
        query.addSingleParameter("@productCatalogId", DbType.Integer, aProductCatalogId);
        query.addSingleParameter("@offerPresentationDefinitionId", DbType.Integer,
                offerPresentationDefinitionId);

        // The hook receives the query after both parameters are bound and before it is executed.
        if (aQueryHook != null)
        {
            aQueryHook.applyToQuery(query);
        }

        // The whole result is loaded into a DataTable and wrapped in Data, so no reader stays open
        // for the caller.
        DataTable dataTable = this.getConnector()
                .executeDataTable(query);
        return new Data(dataTable);
    }

    /**
     * Builds a ProductCatalogEntry for each product related to aId through relationship type
     * aType, in either direction, with the direction (1 or 0 from the SQL) stored on the entry and
     * the multimedia visibility role passed through.
     */
    public List<ProductCatalogEntry> getProductRelationship(
            int aId,
            int aProductCatalogId,
            int aType,
            Integer aMultimediaVisibilityPartyRoleId)
            throws Exception
    {
        List<ProductCatalogEntry> result = new ArrayList<>();
        DbExecuteSingleQuery query;
        query = new DbExecuteSingleQuery(SELECT_SHORT_RELATED_PRODUCT_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aId);
        query.addSingleParameter("@ProductCatalogId", DbType.Integer, aProductCatalogId);
        query.addSingleParameter("@ProductRelationshipTypeId", DbType.Integer, aType);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        final int idIdx = reader.getOrdinal("ProductId");
        final int nameIdx = reader.getOrdinal("Name");
        final int shortNameIdx = reader.getOrdinal("ShortName");
        final int descriptionIdx = reader.getOrdinal("Description");
        final int productTypeNameIdx = reader.getOrdinal("ProductTypeName");
        final int productCatalogEntryIdIdx = reader.getOrdinal("ProductCatalogEntryId");
        final int externalNumberIdx = reader.getOrdinal("ExternalNumber");
        final int catalogExternalNumberIdx = reader.getOrdinal("CatalogExternalNumber");
        final int directionIdx = reader.getOrdinal("Direction");

        while (reader.nextResult())
        {
            Integer id = reader.getInt32(idIdx);
            String name = reader.getNString(nameIdx);
            String shortName = reader.getNString(shortNameIdx);
            String description = reader.getNString(descriptionIdx);
            String typeName = reader.getNString(productTypeNameIdx);
            // The catalog entry id goes into a primitive int through getInt32, unlike the text
            // columns, which use the nullable getters.
            int productCatalogEntryId = reader.getInt32(productCatalogEntryIdIdx);
            String externalNumber = reader.getNString(externalNumberIdx);
            String catalogExternalNumber = reader.getNString(catalogExternalNumberIdx);
            Integer direction = reader.getInt32(directionIdx);

            // The catalog id comes from the argument, not from the row. The arguments follow the
            // constructor's order, which puts the catalog external number before the product's
            // external number.
            ProductCatalogEntry prd = new ProductCatalogEntry(productCatalogEntryId, aProductCatalogId, id, 0, name,
                    shortName, description, 0, catalogExternalNumber, externalNumber,
                    aMultimediaVisibilityPartyRoleId);
            prd.setProductTypeName(typeName);
            prd.setDirection(direction);
            result.add(prd);
        }

        reader.close();

        return result;
    }

    /**
     * Returns one summary per relationship type and supplier-side name in which the product
     * appears, with the number of relationship rows in ProductCount.
     */
    public List<ProductRelationship> getProductRelationshipList(
            int aId)
            throws Exception
    {
        List<ProductRelationship> result = new ArrayList<>();
        DbExecuteSingleQuery query;
        query = new DbExecuteSingleQuery(SELECT_RELATIONSHIPS_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aId);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        final int idIdx = reader.getOrdinal("ProductRelationshipId");
        final int productRelationshipTypeIdIdx = reader.getOrdinal("ProductRelationshipTypeId");
        final int typeNameIdx = reader.getOrdinal("TypeName");
        final int clientSideNameIdx = reader.getOrdinal("ClientSideName");
        final int supplierSideNameIdx = reader.getOrdinal("SupplierSideName");
        final int productCountIdx = reader.getOrdinal("ProductCount");

        while (reader.nextResult())
        {
            Integer id = reader.getNInt32(idIdx);
            Integer productRelationshipTypeId = reader.getNInt32(productRelationshipTypeIdIdx);
            String typeName = reader.getNString(typeNameIdx);
            String clientSideName = reader.getNString(clientSideNameIdx);
            String supplierSideName = reader.getNString(supplierSideNameIdx);
            Integer productCount = reader.getNInt32(productCountIdx);
            ProductRelationship prd = new ProductRelationship(id, productRelationshipTypeId, typeName
                    , clientSideName, supplierSideName, productCount);
            result.add(prd);
        }

        reader.close();

        return result;
    }

    /**
     * Returns every unit assigned to the product as a ProductUnit, or an empty list when there are
     * none.
     */
    public List<ProductUnit> getProductUnits(int aID)
            throws Exception
    {
        List<ProductUnit> result = new ArrayList<>();
        DbExecuteSingleQuery query;
        query = new DbExecuteSingleQuery(SELECT_UNITS_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aID);

        IDataReader reader = this.getConnector()
                .executeReader(query);

        final int nameIdx = reader.getOrdinal("Name");
        final int multiplierIdx = reader.getOrdinal("Multiplier");
        final int barcodeIdx = reader.getOrdinal("BarCode");
        final int unitIdIdx = reader.getOrdinal("UnitId");
        final int displayedMultiplierIdx = reader.getOrdinal("DisplayMultiplier");
        final int unitMultiplicationModeIdIdx = reader.getOrdinal("UnitMultiplicationModeId");

        while (reader.nextResult())
        {
            String name = reader.getNString(nameIdx);
            java.math.BigDecimal multiplier = reader.getNReal(multiplierIdx);
            String barcode = reader.getNString(barcodeIdx);
            Integer unitId = reader.getNInt32(unitIdIdx);
            // DisplayMultiplier is read with getReal, while Multiplier uses the nullable getNReal.
            java.math.BigDecimal displayedMultiplier = reader.getReal(
                    displayedMultiplierIdx);
            // The numeric mode id from dbo_Unit becomes a UnitMultiplicationMode through getType.
            UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode
                    .getType(reader.getInt32(unitMultiplicationModeIdIdx));

            // Units are created with both boolean flags false and a null last argument; the
            // barcode is set afterwards because the constructor takes none.
            ProductUnit unit = new ProductUnit(unitId, false, multiplier, name, false,
                    displayedMultiplier, unitMultiplicationMode, null);
            unit.setBarcode(barcode);
            result.add(unit);
        }

        reader.close();

        return result;
    }

    /**
     * Runs the scalar query through the repository connector and casts the result to Integer; this
     * is the same column getProductInfo reads through a catalog entry.
     */
    public Integer getThresholdSetId(Integer aProductId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SELECT_THRESHOLD_SET_ID_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, aProductId);

        Integer thresholdSetId = (Integer) this.getConnector()
                .executeScalar(query);

        return thresholdSetId;
    }

    /**
     * Loads the attribute values of aEntity and sorts them into the product's list, one-of-many
     * and simple maps, then marks the product as having its attributes loaded. aEntityId is passed
     * after the ProductType entity value and aEntityValueId after the Product entity value.
     */
    public void loadAttributes(int aEntityId, int aEntityValueId, Product aEntity)
            throws Exception
    {
        Map<Integer, AttributeValue> attributeValueList = findAttributes(
                aEntityId,
                aEntityValueId,
                aEntity);

        Map<Integer, AttributeManyOfManyValue> listValueMap = new HashMap<>();
        Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap = new HashMap<>();
        Map<Integer, AttributeValue> simpleValueMap = new HashMap<>();

        for (Map.Entry<Integer, AttributeValue> entry : attributeValueList.entrySet())
        {
            int attributeId = entry.getKey();
            AttributeValue attributeValue = entry.getValue();
            AttributeValueType type = attributeValue.getAttributeType();

            switch (type)
            {
                // Photo and binary kinds are skipped here; loadPhotoAttributes is the method that
                // stores them on the product.
                case Photo:
                case PhotoCollection:
                case Binary:
                case BinaryCollection:
                    break;

                case ManyOfMany:
                    listValueMap.put(attributeId, (AttributeManyOfManyValue) attributeValue);
                    break;

                case OneOfMany:
                    oneOfManyValueMap.put(attributeId, (AttributeOneOfManyValue) attributeValue);
                    break;

                // Any type not named above goes to the simple map.
                default:
                    simpleValueMap.put(attributeId, attributeValue);
                    break;
            }
        }

        // The maps are handed to the product first; each value in them is then pointed back at
        // aEntity as its owner.
        aEntity.putAllProductListAttributes(listValueMap);
        aEntity.putAllProductOneOfManyAttributes(oneOfManyValueMap);
        aEntity.putAllProductSimpleAttributes(simpleValueMap);
        aEntity.setDidLoadedProductAttributes(true);
        for (AttributeValue attributeValue : listValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : oneOfManyValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : simpleValueMap.values())
            attributeValue.setOwnerEntity(aEntity);
    }

    /**
     * Loads the multimedia attribute values for aEntity, drops media excluded for its
     * multimedia-visibility party role, and stores the rest in the binary, binary collection,
     * HTML, photo and photo collection maps before setting the loaded flag. Without a party role
     * nothing is excluded.
     */
    public void loadPhotoAttributes(int aEntityId, int aEntityValueId, Product aEntity)
            throws Exception
    {
        Map<Integer, AttributeValue> attributeValueList = findPhotoAttributes(
                aEntityId,
                aEntityValueId,
                aEntity);

        Collection<Integer> excludedMultimediaIds = null;

        // The role is set by fillEntityData from the find key; when it is null,
        // excludedMultimediaIds stays null and removeExcludedMultimedia keeps every value.
        Integer multimediaVisibilityPartyRoleId = aEntity.getMultimediaVisibilityPartyRoleId();
        if (multimediaVisibilityPartyRoleId != null)
        {
            ProductScopeRepository productScopeRepository
                    = (ProductScopeRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ProductScope.getValue());


            // The scope repository maps product ids to the scope objects that set multimedia
            // visibility for this role and product type; only the entry for this product is used.
            Map<Integer, List<Integer>> scopeObjects
                    = productScopeRepository.findProductsInScopeDetereminingMultimediaVisibility(
                    multimediaVisibilityPartyRoleId,
                    aEntity.getProductTypeId());

            // A null map, or no entry for this product, also leaves the exclusions null.
            if (scopeObjects != null)
            {
                List<Integer> productScopeObjectIdList = scopeObjects.get(aEntity.getProductId());
                if (productScopeObjectIdList != null)
                {
                    excludedMultimediaIds = productScopeRepository.getExcludedMultimediaIds(
                            productScopeObjectIdList);
                }
            }
        }

        Map<Integer, AttributeBinaryValue> binaryValueMap = new HashMap<>();
        Map<Integer, AttributeBinaryCollectionValue> binaryListValueMap = new HashMap<>();
        Map<Integer, AttributeHTMLValue> htmlValueMap = new HashMap<>();
        Map<Integer, AttributePhotoValue> photoValueMap = new HashMap<>();
        Map<Integer, AttributePhotoCollectionValue> photoListValueMap = new HashMap<>();

        for (Map.Entry<Integer, AttributeValue> entry : attributeValueList.entrySet())
        {
            int attributeId = entry.getKey();
            AttributeValue attributeValue = entry.getValue();

            // The filter runs before sorting and removes items from collection values, so a
            // collection that loses all its items is dropped entirely.
            boolean isValid = this.removeExcludedMultimedia(excludedMultimediaIds, attributeValue);

            if (isValid)
            {
                AttributeValueType type = attributeValue.getAttributeType();

                // Types outside the five cases are not stored, even when the filter keeps them.
                switch (type)
                {
                    case Binary:
                        binaryValueMap.put(attributeId, (AttributeBinaryValue) attributeValue);
                        break;

                    case BinaryCollection:
                        binaryListValueMap.put(attributeId, (AttributeBinaryCollectionValue) attributeValue);
                        break;

                    case Photo:
                        photoValueMap.put(attributeId, (AttributePhotoValue) attributeValue);
                        break;

                    case PhotoCollection:
                        photoListValueMap.put(attributeId, (AttributePhotoCollectionValue) attributeValue);
                        break;

                    case HTMLPresentation:
                        htmlValueMap.put(attributeId, (AttributeHTMLValue) attributeValue);
                        break;

                }
            }
        }

        aEntity.putAllProductBinaryAttributes(binaryValueMap);
        aEntity.putAllProductBinaryCollectionAttributes(binaryListValueMap);
        aEntity.putAllProductHTMLAttributes(htmlValueMap);
        aEntity.putAllProductPhotoAttributes(photoValueMap);
        aEntity.putAllProductPhotoCollectionAttributes(photoListValueMap);
        aEntity.setDidLoadedProductPhotoAttributes(true);
        for (AttributeValue attributeValue : photoValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : photoListValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : binaryValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : binaryListValueMap.values())
            attributeValue.setOwnerEntity(aEntity);

        for (AttributeValue attributeValue : htmlValueMap.values())
            attributeValue.setOwnerEntity(aEntity);
    }

    /**
     * Performs no writes: New, Changed and Deleted entities raise a LibraryException with a
     * dictionary-translated message, Unchanged ones are returned as given, and any other state
     * raises a second translated error.
     */
    @Override
    public EntityElement modify(EntityElement aItem)
            throws Exception
    {
        EntityElement result;
        switch (aItem.getState())
        {
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(
                        Dictionary.getInstance().translate(
                                "1619cffe-e7b1-40cf-a455-ce3b2d1eb6ab",
                                "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));
            case Unchanged:
                result = aItem;
                break;
            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate(
                                "a26f0878-d6e5-46b3-ab94-45c6831d91c3",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error));
        }

        return result;
    }

    /**
     * Reads one product row for the identity into aEntity and marks it Unchanged; when no row
     * matches, aEntity keeps its previous values and state.
     */
    void fillEntityData(EntityIdentity aEntityIdentity, Product aEntity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        // The visibility party role is removed from the map returned by getKeys before
        // bindParameters runs.
        Map<String, Object> keys = aEntityIdentity.getKeys();
        Integer multimediaVisibilityPartyRoleId = (Integer) keys
                .remove("MultimediaVisibilityPartyRoleId");

        if (multimediaVisibilityPartyRoleId == null)
        {
            // Fall back to the generic additional element key
            multimediaVisibilityPartyRoleId = (Integer) keys.remove("AdditionalElementId");
        }

        // A null role leaves the Product's role as it was, and loadPhotoAttributes then applies no
        // exclusions unless the role was already set.
        if (multimediaVisibilityPartyRoleId != null)
        {
            aEntity.setMultimediaVisibilityPartyRoleId(multimediaVisibilityPartyRoleId);
        }

        // bindParameters returns the query text built from SELECT_QUERY and the identity, and it
        // fills parameterList; both are then set on the query.
        String queryString = this.bindParameters(SELECT_QUERY, aEntityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        if (reader.nextResult())
        {
            final int idIdx = reader.getOrdinal("ProductId");
            final int productTypeIdIdx = reader
                    .getOrdinal("ProductTypeId");
            final int nameIdx = reader.getOrdinal("Name");
            final int shortNameIdx = reader.getOrdinal("ShortName");
            final int descriptionIdx = reader.getOrdinal("Description");
            final int barCodeListIdx = reader.getOrdinal("BarCodeList");
            final int isBOMIdx = reader.getOrdinal("IsBOM");
            final int externalNumberIdx = reader.getOrdinal("ExternalNumber");
            final int thresholdSetIdIdx = reader.getOrdinal("ThresholdSetId");

            int id = reader.getInt32(idIdx);
            int productTypeId = reader.getInt32(productTypeIdIdx);
            // Name, short name, description and bar code list are read only when not DB null, and
            // stay null otherwise.
            String name = null;
            if (!reader.isDBNull(nameIdx))
                name = reader.getString(nameIdx);

            String shortName = null;
            if (!reader.isDBNull(shortNameIdx))
                shortName = reader.getString(shortNameIdx);

            String description = null;
            if (!reader.isDBNull(descriptionIdx))
                description = reader.getString(descriptionIdx);

            String barCodeList = null;
            if (!reader.isDBNull(barCodeListIdx))
                barCodeList = reader.getString(barCodeListIdx);

            // IsBOM is read as an integer flag and stored as an Integer, not a boolean.
            Integer isBOM = reader.getInt32(isBOMIdx);
            String externalNumber = reader.getNString(externalNumberIdx);

            Integer thresholdSetId = reader.getNInt32(thresholdSetIdIdx);

            aEntity.setProductId(id);
            aEntity.setProductTypeId(productTypeId);
            aEntity.setProductName(name);
            aEntity.setProductShortName(shortName);
            aEntity.setProductDescription(description);
            aEntity.setBarCodeList(barCodeList);
            aEntity.setIsBOM(isBOM);
            aEntity.setExternalNumber(externalNumber);
            aEntity.setThresholdSetId(thresholdSetId);
            // Marking the product Unchanged is what lets modify accept it later.
            aEntity.setState(EntityState.Unchanged);
        }

        reader.close();
    }

    /**
     * Decides whether a multimedia attribute value survives the exclusions, removing excluded
     * items from the lists that collection values return. Null exclusions keep every value; with
     * exclusions set, a value of a kind not checked below returns false.
     */
    boolean removeExcludedMultimedia(Collection<Integer> excludedMultimediaIds,
                                     AttributeValue attributeValue)
    {
        boolean keep = false;
        if (excludedMultimediaIds == null)
        {
            keep = true;
        }
        else if (attributeValue instanceof AttributeBinaryValue)
        {
            // Single values, including photo values (an AttributePhotoValue is read as an
            // AttributeBinaryValue below), are kept only when their binary id is not excluded; id
            // 7 with exclusions {7} is dropped.
            Integer attributeValueBinaryId = ((AttributeBinaryValue) attributeValue).getAttributeValueBinaryId();
            if (!excludedMultimediaIds.contains(attributeValueBinaryId))
            {
                keep = true;
            }
        }
        else if (attributeValue instanceof AttributeHTMLValue)
        {
            // HTML values hold binary items; excluded ones are removed from the returned list, and
            // the value is kept only if any items remain.
            List<AttributeBinaryValue> binaryValues = ((AttributeHTMLValue) attributeValue).getValue();
            removeExcludedMultimedia(excludedMultimediaIds, binaryValues);
            if (!binaryValues.isEmpty())
                keep = true;
        }
        else if (attributeValue instanceof AttributeBinaryCollectionValue)
        {
            // Binary collections follow the same rule: excluded items are removed, and the value
            // is kept only when at least one item is left.
            List<AttributeBinaryValue> binaryValues = ((AttributeBinaryCollectionValue) attributeValue).getValue();

            removeExcludedMultimedia(excludedMultimediaIds, binaryValues);
            if (!binaryValues.isEmpty())
                keep = true;
        }
        else if (attributeValue instanceof AttributePhotoCollectionValue)
        {
            // Photo collections are filtered inline because their list holds AttributePhotoValue;
            // exclusions {7} on items [5, 7] leave [5] and keep the value, while [7] becomes empty
            // and the value is dropped.
            List<AttributePhotoValue> binaryValues = ((AttributePhotoCollectionValue) attributeValue).getValue();

            ListIterator<AttributePhotoValue> binaryValueListIterator = binaryValues.listIterator();
            while (binaryValueListIterator.hasNext())
            {
                AttributeBinaryValue binaryValue = binaryValueListIterator.next();

                if (excludedMultimediaIds.contains(binaryValue.getAttributeValueBinaryId()))
                {
                    binaryValueListIterator.remove();
                }
            }

            if (!binaryValues.isEmpty())
                keep = true;
            return keep;
        }
        return keep;
    }

    /**
     * Fetches the product's attribute values through the attribute repository; the call differs
     * from findPhotoAttributes only in its seventh argument, false here and true there. isNew
     * tells the repository whether the product is still New.
     */
    private Map<Integer, AttributeValue> findAttributes(int aEntityId, int aEntityValueId, Product aEntity)
            throws Exception
    {
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory
                .getInstance()
                .getEntityRepository(EntityType.AttributeValue.getValue());

        boolean isNew = aEntity.getState() == EntityState.New;

        Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(
                aEntity,
                EntityType.ProductType.getValue(),
                aEntityId,
                EntityType.Product.getValue(),
                aEntityValueId,
                false,
                false,
                isNew);
        return attributeValueList;
    }

    /**
     * Same lookup as findAttributes but with the seventh argument true; loadPhotoAttributes stores
     * only the binary, photo and HTML kinds from its result.
     */
    private Map<Integer, AttributeValue> findPhotoAttributes(int aEntityId, int aEntityValueId, Product aEntity)
            throws Exception
    {
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory
                .getInstance()
                .getEntityRepository(EntityType.AttributeValue.getValue());

        boolean isNew = aEntity.getState() == EntityState.New;

        Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(
                aEntity,
                EntityType.ProductType.getValue(),
                aEntityId,
                EntityType.Product.getValue(),
                aEntityValueId,
                false,
                true,
                isNew);
        return attributeValueList;
    }

    /**
     * Removes every item whose binary id is in the exclusions, using the iterator's remove so the
     * list can shrink during the walk; callers pass a non-null exclusion collection.
     */
    private void removeExcludedMultimedia(Collection<Integer> excludedMultimediaIds,
                                          List<AttributeBinaryValue> binaryValues)
    {
        ListIterator<AttributeBinaryValue> binaryValueListIterator = binaryValues.listIterator();
        while (binaryValueListIterator.hasNext())
        {
            AttributeBinaryValue binaryValue = binaryValueListIterator.next();

            if (excludedMultimediaIds.contains(binaryValue.getAttributeValueBinaryId()))
            {
                binaryValueListIterator.remove();
            }
        }
    }

    /**
     * Returns the ids of products in any catalog that carry the given attribute entry, or an empty
     * list when none do.
     */
    public List<Integer> getProductsWithAttributeValue(
            Integer aAttributeId,
            Integer aAttributeEntryId)
            throws Exception
    {
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectProductsWithAttributeQuery);
        query.addSingleParameter("@AttributeId", DbType.Integer, aAttributeId);
        query.addSingleParameter("@AttributeEntryId", DbType.Integer, aAttributeEntryId);
        IDataReader reader = this.getConnector().executeReader(query);

        while (reader.nextResult())
        {
            // Read by position 0, the only selected column.
            Integer id = reader.getNInt32(0);
            result.add(id);
        }

        reader.close();

        return result;
    }
}
