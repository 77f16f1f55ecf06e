/*
 * Reads the units a product can be counted in, with their multipliers, barcodes and marker
 * definition ids, from the local database and turns each row into a ProductUnit. Each public
 * lookup builds a DbExecuteSingleQuery from one of the SQL templates and binds its named
 * parameters. It then hands the query to a connector taken from DataBaseManager, and a private
 * builder walks the reader, resolving column positions once through an index table and filling a
 * map keyed by unit id. Marker ids come from one of three places: a group_concat column for
 * catalog-wide batches, a per-unit query for single products, or a product-scope query that takes
 * precedence when it returns rows.
 */
package mobile.touch.repository.document;

import android.support.annotation.NonNull;

import zallatia.common.CSVUtil;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;

/**
 * Instances hold no fields, only constant SQL text and patterns, so every call depends solely on
 * its arguments and the database contents.
 */
public class ProductUnitRepository
{
    /**
     * These are positions in the array built by createIndexTable, not database ordinals; each must
     * match the order in which that array lists the column names. For example, IDX_NAME 3 picks
     * the fourth entry, which holds the reader ordinal of Name.
     */
    private static final int IDX_UNIT_ID = 0;
    private static final int IDX_IS_BASE_UNIT = 1;
    private static final int IDX_MULTIPLIER = 2;
    private static final int IDX_NAME = 3;
    private static final int IDX_IS_DEFAULT_UNIT = 4;
    private static final int IDX_BARCODE = 5;
    private static final int IDX_DISPLAYED_MULTIPLIER = 6;
    private static final int IDX_UNIT_MULTIPLICATION_MODE_ID = 7;
    private static final int IDX_PRODUCT_CATALOG_ENTRY_ID = 8;
    private static final int IDX_UNIT_MARKER_DEFINITION_IDS = 9;

    /**
     * Units assigned directly to a product. The rows carry neither a catalog entry id nor a marker
     * list, so createResult fetches the markers per row.
     */
    private final static String SELECT_BY_PRODUCT_ID_QUERY =
            "select " +
                    "ua.UnitId as UnitId, " +
                    "ua.IsBaseUnit as IsBaseUnit, " +
                    "ua.Multiplier as Multiplier, " +
                    "u.Name as Name, " +
                    "ua.IsDefaultUnit as IsDefaultUnit, " +
                    "ua.BarCode as BarCode, " +
                    "ua.DisplayMultiplier as DisplayMultiplier," +
                    "u.UnitMultiplicationModeId as UnitMultiplicationModeId " +
            "from dbo_UnitAssignment ua " +
                "inner join dbo_Unit u on u.UnitId = ua.UnitId " +
            "where ua.ProductId = @ProductId";

    /**
     * Same unit columns plus ProductCatalogEntryId, reaching the product through its catalog
     * entry. The order by groups units by multiplication mode and then by ascending multiplier, an
     * order the caller keeps through a LinkedHashMap.
     */
    private final static String SELECT_BY_PRODUCT_CATALOG_ENTRY_ID_QUERY =
            "select " +
                    "prdce.ProductCatalogEntryId as ProductCatalogEntryId, " +
                    "ua.UnitId as UnitId, " +
                    "ua.IsBaseUnit as IsBaseUnit, " +
                    "ua.Multiplier as Multiplier, " +
                    "u.Name as Name, " +
                    "ua.IsDefaultUnit as IsDefaultUnit, " +
                    "ua.BarCode as BarCode, " +
                    "ua.DisplayMultiplier as DisplayMultiplier," +
                    "u.UnitMultiplicationModeId as UnitMultiplicationModeId " +
                    "from dbo_UnitAssignment ua " +
                    "inner join dbo_Unit u on u.UnitId = ua.UnitId " +
                    "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = ua.ProductId " +
                    "where prdce.ProductCatalogEntryId = @ProductCatalogEntryId " +
                    "order by u.UnitMultiplicationModeId, ua.Multiplier";

    private final static String SELECT_BY_PRODUCT_CATALOG_ID_QUERY =
            "select " +
                    "prdce.ProductCatalogEntryId as ProductCatalogEntryId, " +
                    "ua.UnitId as UnitId, " +
                    "ua.IsBaseUnit as IsBaseUnit, " +
                    "ua.Multiplier as Multiplier, " +
                    "u.Name as Name, " +
                    "ua.IsDefaultUnit as IsDefaultUnit, " +
                    "ua.BarCode as BarCode, " +
                    "ua.DisplayMultiplier as DisplayMultiplier," +
                    "u.UnitMultiplicationModeId as UnitMultiplicationModeId, " +
                    "group_concat(uam.UnitMarkerDefinitionId, ',') as UnitMarkerDefinitionIds " +
            "from dbo_ProductCatalogEntry prdce " +
                "inner join dbo_UnitAssignment ua on prdce.ProductId = ua.ProductId " +
                "inner join dbo_Unit u on u.UnitId = ua.UnitId " +
                "left outer join dbo_UnitAssignmentMarker uam on uam.UnitAssignmentId = ua.UnitAssignmentId " +
            "where prdce.ProductCatalogId = @ProductCatalogId " +
                "and prdce.ProductCatalogEntryId in (@ProductCatalogEntryIdCollection) " +
            "group by prdce.ProductCatalogEntryId,ua.UnitId ";

    /**
     * One row per marker definition on the assignment of one unit to one product.
     */
    private final static String SELECT_UNIT_MARKER_DEFINITIONS_QUERY =
            "select " +
                    "\tuam.UnitMarkerDefinitionId " +
            "from " +
                    "\tdbo_UnitAssignment ua " +
                    "\tinner join dbo_UnitAssignmentMarker uam on uam.UnitAssignmentId = ua.UnitAssignmentId " +
            "where " +
                    "\tua.UnitId = @UnitId " +
                    "\tand ua.ProductId = @ProductId";

    /**
     * Same as the previous query, but the product is reached through a catalog entry id.
     */
    private final static String SELECT_MARKER_DEFINITIONS_FOR_UNIT_QUERY =
            "select " +
                    "\tuam.UnitMarkerDefinitionId " +
            "from " +
                    "\tdbo_UnitAssignment ua " +
                    "\tinner join dbo_UnitAssignmentMarker uam on uam.UnitAssignmentId = ua.UnitAssignmentId " +
                    "\tinner join dbo_ProductCatalogEntry pce on pce.ProductId = ua.ProductId " +
            "where " +
                    "\tua.UnitId = @UnitId " +
                    "\tand pce.ProductCatalogEntryId = @ProductCatalogEntryId";

    /**
     * Markers that product scopes attach to unit assignments of the entry's product. Both
     * #ProductScopeIds# placeholders receive the caller's id text. A marker counts when its scope
     * object appears in either the stored or the temporary scope line table for one of those
     * scopes.
     */
    private final static String SELECT_PRODUCT_SCOPE_MARKER_DEFINITIONS_FOR_UNIT_QUERY =
            "select \n" +
                "    ua.UnitId, " +
                "psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId \n" +
            "from \n" +
                "    dbo_ProductScopeObjectUnitMarker psoum \n" +
                    "    inner join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId \n" +
                    "    inner join dbo_UnitAssignment ua on psouma.UnitAssignmentId = ua.UnitAssignmentId \n" +
                    "    inner join dbo_ProductCatalogEntry pce on pce.ProductId = ua.ProductId \n" +
                    "    left outer join dbo_ProductScopeLine psl on psoum.ProductScopeObjectId = psl.ProductScopeObjectId and psl.ProductScopeId in (#ProductScopeIds#) \n" +
                    "    left outer join dbo_ProductScopeLineTmp pslt on psoum.ProductScopeObjectId = pslt.ProductScopeObjectId and pslt.ProductScopeId in (#ProductScopeIds#) \n" +
            "where \n" +
                    "\tpce.ProductCatalogEntryId = @ProductCatalogEntryId \n" +
                    "\tand (psl.ProductScopeObjectId is not null or pslt.ProductScopeObjectId is not null)";


    /**
     * Catalog entry and unit pairs whose assignment carries a given marker definition, limited to
     * one catalog; distinct keeps each pair once.
     */
    private final static String SELECT_UNITS_FOR_MARKER_DEFINITIONS_QUERY =
            "select distinct " +
                    "\tpce.ProductCatalogEntryId, " +
                    "\tua.UnitId " +
            "from " +
                    "\tdbo_UnitAssignment ua " +
                    "\tinner join dbo_UnitAssignmentMarker uam on ua.UnitAssignmentId = uam.UnitAssignmentId " +
                    "\tinner join dbo_ProductCatalogEntry pce on pce.ProductId = ua.ProductId " +
                    "   inner join dbo_Unit u on u.UnitId = ua.UnitId " +
            "where " +
                    "\tuam.UnitMarkerDefinitionId = @UnitMarkerDefinitionId " +
                    "\tand (@ProductCatalogId is null or pce.ProductCatalogId = @ProductCatalogId) " +
            "";

    private final static String SELECT_UNIT_NAME_QUERY =
            "select " +
            "Name " +
            "from " +
            "dbo_Unit " +
            "where " +
            "UnitId = @UnitId";

    /**
     * LITERAL makes every character of the placeholder, including the @, match as plain text.
     */
    private final static Pattern PRODUCT_CATALOG_COLLECTION_PATTERN = Pattern.compile("@ProductCatalogEntryIdCollection", Pattern.LITERAL);

    /**
     * The scope query holds this placeholder twice, and replaceAll swaps both occurrences.
     */
    private final static Pattern PRODUCT_SCOPE_IDS_PATTERN = Pattern.compile("#ProductScopeIds#");

    /**
     * Returns the units of the product behind one catalog entry, keyed by unit id in the query's
     * order. When productScopeIds is non-null and the scope query returns rows, markers come from
     * product scopes; otherwise each unit's markers are read from its own assignment.
     */
    public Map<Integer, ProductUnit> getProductUnitCollection(int productCatalogEntryId, String productScopeIds) throws Exception
    {
        // The insertion order of a LinkedHashMap preserves the mode-then-multiplier order of the
        // query rows.
        LinkedHashMap<Integer, ProductUnit> result = new LinkedHashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_BY_PRODUCT_CATALOG_ENTRY_ID_QUERY);
        query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);

        return this.createResultForProductInCatalog(result, query, productCatalogEntryId, productScopeIds);
    }

    /**
     * Returns the units assigned to a product, keyed by unit id, each with the markers of its
     * assignment. This runs one extra query per unit row.
     */
    public Map<Integer, ProductUnit> getProductUnitCollectionByProductId(int productId) throws Exception
    {
        // A plain HashMap, so iteration order does not follow the query rows.
        Map<Integer, ProductUnit> result = new HashMap<Integer, ProductUnit>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_BY_PRODUCT_ID_QUERY);
        query.addSingleParameter("@ProductId", DbType.Integer, productId);

        return this.createResult(result, query, productId);
    }

    /**
     * Returns units for many catalog entries at once, as entry id to a map of unit id to
     * ProductUnit. Entries with no unit rows do not appear as keys. Markers come from the grouped
     * column, so no per-unit query runs.
     */
    public Map<Integer, Map<Integer, ProductUnit>> getProductsFromCatalogUnitCollection(
            int productCatalogId,
            List<Integer> productCatalogEntryIdCollection)
            throws Exception
    {
        Map<Integer, Map<Integer, ProductUnit>> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        String productCatalogEntryIdCollectionText = CSVUtil.arrayListToString(productCatalogEntryIdCollection);
        // Matcher.quoteReplacement keeps a $ or backslash in the id text from being read by
        // replaceAll as a group reference.
        String queryStr = PRODUCT_CATALOG_COLLECTION_PATTERN.matcher(SELECT_BY_PRODUCT_CATALOG_ID_QUERY).replaceAll(Matcher.quoteReplacement(productCatalogEntryIdCollectionText));
        query.setQueryTemplate(queryStr);

        // Only the catalog id is bound here, because the entry list is already part of the SQL
        // text.
        query.addSingleParameter("@ProductCatalogId", DbType.Integer, productCatalogId);

        return this.createResultForCollection(result, query);
    }

    /**
     * Reads the Name column through executeScalar and casts the returned object directly to
     * String.
     */
    public String getUnitName(Integer unitId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_UNIT_NAME_QUERY);

        query.addSingleParameter("@UnitId", DbType.Integer, unitId);

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        Object value = connector.executeScalar(query);

        return (String)value;
    }

    /**
     * Maps each catalog entry id to the ids of its units that carry the marker definition, in the
     * order the rows are read. If nothing matches, the map is empty rather than null.
     */
    @NonNull
    public Map<Integer, List<Integer>> getUnitsByMarkerDefinition(int markerDefinitionId, int productCatalogId) throws Exception
    {
        Map<Integer,List<Integer>> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_UNITS_FOR_MARKER_DEFINITIONS_QUERY);
        query.addSingleParameter("@UnitMarkerDefinitionId", DbType.Integer, markerDefinitionId);
        query.addSingleParameter("@ProductCatalogId", DbType.Integer, productCatalogId);

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        // Ordinals are resolved once before the loop instead of once per row.
        int unitIdIdx = reader.getOrdinal("UnitId");
        int productCatalogEntryIdIdx = reader.getOrdinal("ProductCatalogEntryId");

        while (reader.nextResult())
        {
            Integer unitId = reader.getInt32(unitIdIdx);
            Integer productCatalogEntryId = reader.getInt32(productCatalogEntryIdIdx);

            // The list is created on the first unit seen for an entry. For example, rows (entry 5,
            // unit 1) and (entry 5, unit 2) give {5: [1, 2]}.
            List<Integer> units = result.get(productCatalogEntryId);
            if (units == null)
            {
                units = new ArrayList<>();
                result.put(productCatalogEntryId, units);
            }
            units.add(unitId);
        }

        reader.close();

        return result;
    }

    /**
     * Delegates unchanged to getUnitsByMarkerDefinition, so both return the same map for the same
     * arguments.
     */
    @NonNull
    public Map<Integer, List<Integer>> getDivisibleUnitsByMarkerDefinition(int markerDefinitionId, int productCatalogId) throws Exception
    {
        return getUnitsByMarkerDefinition(markerDefinitionId, productCatalogId);
    }

    /**
     * Resolves each column name to its reader ordinal once per result set, in the order the IDX_
     * constants expect. All ten names are requested whatever the query selects. Only
     * createResultForCollection, whose query selects both, reads the ProductCatalogEntryId and
     * UnitMarkerDefinitionIds slots.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = {
                reader.getOrdinal("UnitId"),
                reader.getOrdinal("IsBaseUnit"),
                reader.getOrdinal("Multiplier"),
                reader.getOrdinal("Name"),
                reader.getOrdinal("IsDefaultUnit"),
                reader.getOrdinal("BarCode"),
                reader.getOrdinal("DisplayMultiplier"),
                reader.getOrdinal("UnitMultiplicationModeId"),
                reader.getOrdinal("ProductCatalogEntryId"),
                reader.getOrdinal("UnitMarkerDefinitionIds")
        };

        return result;
    }

    /**
     * Reads the current row through the index table and builds a ProductUnit with the given marker
     * list. The reader must already be positioned on a row by nextResult. Marker ids are passed in
     * because each caller obtains them differently.
     */
    private ProductUnit createProductUnit(IDataReader reader, int[] indexTable, List<Integer> unitMarkers) throws Exception
    {
        int unitId = reader.getInt32(indexTable[IDX_UNIT_ID]);
        boolean isBaseUnit = reader.getBoolean(indexTable[IDX_IS_BASE_UNIT]);
        BigDecimal multiplier = reader.getReal(indexTable[IDX_MULTIPLIER]);
        String name = reader.getString(indexTable[IDX_NAME]);
        boolean isDefaultUnit = reader.getBoolean(indexTable[IDX_IS_DEFAULT_UNIT]);
        String barcode = reader.getNString(indexTable[IDX_BARCODE]);
        BigDecimal displayedMultiplier = reader.getReal(indexTable[IDX_DISPLAYED_MULTIPLIER]);

        int unitMultiplicationModeId = reader.getInt32(indexTable[IDX_UNIT_MULTIPLICATION_MODE_ID]);
        // The stored numeric mode id is converted to the enum through
        // UnitMultiplicationMode.getType.
        UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode.getType(unitMultiplicationModeId);

        ProductUnit productUnit = new ProductUnit(
                unitId,
                isBaseUnit,
                multiplier,
                name,
                isDefaultUnit,
                displayedMultiplier,
                unitMultiplicationMode,
                unitMarkers);

        // The barcode is not a constructor argument, so it is set on the built unit afterwards.
        productUnit.setBarcode(barcode);

        return productUnit;
    }

    /**
     * For each unit row, this first runs getUnitMarkerDefinitions and then builds the unit, so N
     * unit rows cost N+1 queries. If a unit id appears twice, put keeps the later row.
     */
    private Map<Integer, ProductUnit> createResult(Map<Integer, ProductUnit> result, DbExecuteSingleQuery query, int productId) throws Exception
    {
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
            int unitId = reader.getInt32(indexTable[IDX_UNIT_ID]);

            // This marker query runs while the outer reader is still open on the current row.
            List<Integer> unitMarkers = getUnitMarkerDefinitions(unitId, productId);

            ProductUnit productUnit = createProductUnit(reader, indexTable, unitMarkers);

            result.put(unitId, productUnit);
        }

        reader.close();

        return result;
    }

    /**
     * Fills a two-level map from the batch query, with each row's markers parsed from its grouped
     * text column.
     */
    private Map<Integer, Map<Integer, ProductUnit>> createResultForCollection(
            Map<Integer, Map<Integer, ProductUnit>> result,
            DbExecuteSingleQuery query)
            throws Exception
    {
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
            int productCatalogEntryId = reader.getInt32(indexTable[IDX_PRODUCT_CATALOG_ENTRY_ID]);
            int unitId = reader.getInt32(indexTable[IDX_UNIT_ID]);
            String unitMarkerDefinitionIdCollection = reader.getNString(indexTable[IDX_UNIT_MARKER_DEFINITION_IDS]);

            // The inner map for an entry is created the first time one of its rows appears.
            Map<Integer, ProductUnit> unitCollection = result.get(productCatalogEntryId);
            if (unitCollection == null)
            {
                unitCollection = new HashMap<>();
                result.put(productCatalogEntryId, unitCollection);
            }

            List<Integer> unitMarkers = new ArrayList<>();

            // Null means the left join found no marker for this unit, which leaves the list empty.
            if (unitMarkerDefinitionIdCollection != null)
            {
                // For example, "3,7" splits into "3" and "7" and becomes [3, 7]; Integer.valueOf
                // throws NumberFormatException on a non-numeric piece.
                String[] split = unitMarkerDefinitionIdCollection.split(",");

                for (String item : split)
                {
                    unitMarkers.add(Integer.valueOf(item));
                }
            }

            ProductUnit productUnit = createProductUnit(reader, indexTable, unitMarkers);

            unitCollection.put(unitId, productUnit);
        }

        reader.close();

        return result;
    }

    /**
     * Scope markers are fetched once before the loop and looked up per unit row, avoiding a query
     * per unit whenever scopes supply markers.
     */
    private LinkedHashMap<Integer, ProductUnit> createResultForProductInCatalog(
            LinkedHashMap<Integer, ProductUnit> result,
            DbExecuteSingleQuery query,
            int productCatalogEntryId,
            String productScopeIds)
            throws Exception
    {
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        HashMap<Integer, List<Integer>> unitMarkersMap = getProductScopeUnitMarkerDefinitionsForProductInCatalog(productCatalogEntryId, productScopeIds);

        while (reader.nextResult())
        {
            int unitId = reader.getInt32(indexTable[IDX_UNIT_ID]);

            List<Integer> unitMarkers;

            // A non-empty scope map overrides assignment markers for every unit of the entry, and
            // units missing from it get an empty list rather than a fallback. For example, a map
            // {2: [9]} with units 1 and 2 gives unit 1 [] and unit 2 [9]. Only an empty map, from
            // a null productScopeIds or no matching rows, triggers the per-unit query.
            if (!unitMarkersMap.isEmpty())
            {
                unitMarkers = unitMarkersMap.get(unitId);

                if (unitMarkers == null)
                {
                    unitMarkers = new ArrayList<>();
                }
            }
            else
            {
                unitMarkers = getUnitMarkerDefinitionsForProductInCatalog(unitId, productCatalogEntryId);
            }

            ProductUnit productUnit = createProductUnit(reader, indexTable, unitMarkers);

            result.put(unitId, productUnit);
        }

        reader.close();

        return result;
    }

    /**
     * Groups scope marker ids by unit id. When productScopeIds is null, it returns an empty map
     * without touching the database.
     */
    private HashMap<Integer, List<Integer>> getProductScopeUnitMarkerDefinitionsForProductInCatalog(Integer productCatalogEntryId, String productScopeIds) throws Exception
    {
        HashMap<Integer, List<Integer>> result = new HashMap<>();

        if (productScopeIds != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            // The id text goes verbatim into both in (...) lists, so it must already be valid SQL
            // list content.
            String queryText = PRODUCT_SCOPE_IDS_PATTERN.matcher(SELECT_PRODUCT_SCOPE_MARKER_DEFINITIONS_FOR_UNIT_QUERY).replaceAll(productScopeIds);
            query.setQueryTemplate(queryText);

            query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);

            IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

            IDataReader reader = connector.executeReader(query);

            int unitIdIdx = reader.getOrdinal("UnitId");
            int unitMarkerDefinitionIdIdx = reader.getOrdinal("UnitMarkerDefinitionId");

            while (reader.nextResult())
            {
                Integer unitId = reader.getInt32(unitIdIdx);
                Integer unitMarkerDefinitionId = reader.getInt32(unitMarkerDefinitionIdIdx);

                // The list is created on the first marker for a unit, so a unit with two scope
                // markers ends up as one key holding both ids.
                List<Integer> list = result.get(unitId);

                if (list == null)
                {
                    list = new ArrayList<>();
                    result.put(unitId, list);
                }

                list.add(unitMarkerDefinitionId);
            }

            reader.close();

            return result;
        }

        return result;
    }

    /**
     * Returns one marker id per row for the unit's assignment to the product. The list is empty
     * when the assignment has no markers or does not exist.
     */
    private List<Integer> getUnitMarkerDefinitions(int unitId, Integer productId) throws Exception
    {
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_UNIT_MARKER_DEFINITIONS_QUERY);
        query.addSingleParameter("@UnitId", DbType.Integer, unitId);
        query.addSingleParameter("@ProductId", DbType.Integer, productId);

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int unitMarkerDefinitionIdIdx = reader.getOrdinal("UnitMarkerDefinitionId");

        while (reader.nextResult())
        {
            Integer unitMarkerDefinitionId = reader.getInt32(unitMarkerDefinitionIdIdx);

            result.add(unitMarkerDefinitionId);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the same list as getUnitMarkerDefinitions, but the product is found through the
     * catalog entry, which is the fallback createResultForProductInCatalog uses when no scope
     * markers exist.
     */
    private List<Integer> getUnitMarkerDefinitionsForProductInCatalog(int unitId, Integer productCatalogEntryId) throws Exception
    {
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_MARKER_DEFINITIONS_FOR_UNIT_QUERY);
        query.addSingleParameter("@UnitId", DbType.Integer, unitId);
        query.addSingleParameter("@ProductCatalogEntryId", DbType.Integer, productCatalogEntryId);

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int unitMarkerDefinitionIdIdx = reader.getOrdinal("UnitMarkerDefinitionId");

        while (reader.nextResult())
        {
            Integer unitMarkerDefinitionId = reader.getInt32(unitMarkerDefinitionIdIdx);

            result.add(unitMarkerDefinitionId);
        }

        reader.close();

        return result;
    }
}
