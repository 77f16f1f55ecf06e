/*
 * Reads and writes product scope lines in dbo_ProductScopeLine and the staging table
 * dbo_ProductScopeLineTmp, using SQL templates bound through the inherited _connector.
 * saveScopeLines is the main write path: splitLines sorts the given lines, saveTmpLines inserts
 * the staging rows, and saveLines draws new ids from a TablePoolRepository, inserts each unsaved
 * line, then builds and saves its details with a ProductScopeObject cached per object id. The read
 * methods turn result rows into ProductScopeLineElement objects, and loadKPIValuesForLines fills
 * KPI fields onto lines a ProductScope already holds. The update methods recompute per-line flags,
 * and some of them read flags that others write, so their order of calls matters.
 */
package mobile.touch.repository.productscope;

import android.util.SparseArray;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeObject;
import mobile.touch.domain.entity.productscope.ProductScopeType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ProductScopeLineRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * Every value, the new line id included, is supplied by the caller; the id comes from the
     * table pool in saveLines, not from the database.
     */
    private static final String InsertScopeLineQuery =
        "insert into dbo_ProductScopeLine ( ProductScopeLineId, ProductScopeId, ProductId, " +
            "IsCompliant, ProductScopeObjectId,IsNew, IsPendingRemoval,ActiveOnDocument,StandardValue ) values" +
            "( @ProductScopeLineId, @ProductScopeId, @ProductId, @IsCompliant, @ProductScopeObjectId," +
            " @IsNew, @IsPendingRemoval,@ActiveOnDocument, @StandardValue )";

    /**
     * The staging row has no line id and no compliance or document columns, only what is needed to
     * describe a planned or unsaved line.
     */
    private static final String InsertTmpScopeLineQuery =
        "insert into dbo_ProductScopeLineTmp " +
            "(ProductScopeId,ProductId, ProductScopeObjectId,IsNew,IsPendingRemoval, IsPlanned) " +
            "values(@ProductScopeId,@ProductId, @ProductScopeObjectId, @IsNew, @IsPendingRemoval, @IsPlanned)";

    /**
     * CurrentValue is a correlated subquery: for each line it takes the KPIValue of a line with
     * the same ProductId in the scope that dbo_CurrentProductScope lists for the given scope type
     * and client. With limit 1, at most one value is taken, and it is null when no such scope or
     * product line exists.
     */
    private static final String SelectLinesForScopeQuery =
        "select psl2.ProductScopeLineId, psl2.ProductScopeId, psl2.ProductId, psl2.IsCompliant, psl2.ProductScopeObjectId," +
            "psl2.IsNew, psl2.IsPendingRemoval,psl2.ActiveOnDocument,psl2.StandardValue,psl2.KPIValueRemarks, " +
			"(" +
			"\tselect " +
			"\t\tpsl.KPIValue\n" +
			"\tFROM\n" +
			"\t\tdbo_ProductScopeLine psl \n" +
			"\twhere " +
			"\t\tpsl.ProductId = psl2.ProductId and psl.ProductScopeId = (select cps.ProductScopeId from dbo_CurrentProductScope cps where cps.ProductScopeTypeId = @ProductScopeTypeId and cps.ClientPartyRoleId = @ClientPartyRoleId) \n" +
			"\tlimit 1) as CurrentValue " +
			"from dbo_ProductScopeLine psl2 where psl2.ProductScopeId = @ProductScopeId";

    /**
     * The join to dbo_ProductScope supplies ProductScopeTypeId, which find uses to load the full
     * scope type for the element.
     */
    private static final String SelectLineQuery =
        "select psl.ProductScopeLineId, psl.ProductScopeId, psl.ProductId, psl.IsCompliant, psl.ProductScopeObjectId," +
            "psl.IsNew, psl.IsPendingRemoval,psl.ActiveOnDocument,psl.StandardValue, ps.ProductScopeTypeId, psl.KPIValueRemarks " +
            "from dbo_ProductScopeLine psl " +
            "inner join dbo_ProductScope ps on ps.ProductScopeId = psl.ProductScopeId " +
            "where psl.ProductScopeLineId = @ProductScopeLineId";

    /**
     * The fourth column falls back from the product's own KPI value type to its product type's
     * default when the product has none; it is read by position, so the column order must match
     * loadKPIValuesForLines.
     */
    private static final String SelectLinesKPIValueForScopeQuery =
        "select distinct psl.KPIValue, psl.StandardValue, psl.ProductId, ifnull(p.KPIValueTypeId,pt.DefaultKPIValueTypeId), psl.KPIValueRemarks from dbo_ProductScopeLine psl " +
            "join dbo_Product p on p.ProductId = psl.ProductId " +
            "join dbo_ProductType pt on pt.ProductTypeId = p.ProductTypeId " +
            "where psl.ProductScopeId = @ProductScopeId";

    /**
     * Removes every line of one scope; deleteScopeLines removes the line details before running
     * it.
     */
    private static final String DeleteScopeLinesQuery =
        "delete from dbo_ProductScopeLine where ProductScopeId = @ProductScopeId";

    /**
     * Without a where clause this clears the whole staging table; clearTempScopeLines may append a
     * ProductScopeId filter.
     */
    private static final String DeleteTempScopeLinesQuery = "delete from dbo_ProductScopeLineTmp";

    /**
     * Table name passed to the table pool so new line ids are unique for this table.
     */
    private static final String TableName = "dbo_ProductScopeLine";

    private static final String UpdateCompliantLinesQuery =
        "update dbo_ProductScopeLine set IsCompliant = 1 "
            + "where ProductId in (@Products) and ProductScopeId in (@ProductScopeId)";

	/**
	 * Changes only lines whose scope matches the type, client, communication and the fixed entity
	 * document definition id, and that is not yet marked ready (IsReady=0).
	 */
	public static final String ModifyKPIValueForProductQuery = "update dbo_ProductScopeLine set KPIValue = @Value, ThresholdId = @ThresholdId  " +
		"where ProductId = @ProductId and ProductScopeId in (select ProductScopeId from " +
		"dbo_ProductScope where ProductScopeTypeId = @ProductScopeTypeId and ClientPartyRoleId = @ClientPartyRoleId " +
		"and EntityDocumentDefinitionId = 142 and DocumentDefinitionId = @CommunicationId and IsReady=0)";
	/**
	 * Same match as ModifyKPIValueForProductQuery but also writes the remarks, and has no IsReady
	 * filter, so scopes already marked ready are changed too.
	 */
	public static final String ModifyKPIValueAnThresholdForProductQuery = "update dbo_ProductScopeLine set KPIValue = @Value, ThresholdId = @ThresholdId, KPIValueRemarks = @Remarks" +
		" where ProductId = @ProductId and ProductScopeId in " +
		"(select ProductScopeId from " +
		"dbo_ProductScope where ProductScopeTypeId = @ProductScopeTypeId and ClientPartyRoleId = @ClientPartyRoleId " +
		"and EntityDocumentDefinitionId = 142 and DocumentDefinitionId = @CommunicationId )";

    /**
     * Can only raise ActiveOnDocument to 1: rows where neither IsAvailableOrAdded nor IsCompliant
     * is 1 keep their current value. It reads IsAvailableOrAdded, so that column should be
     * recomputed first.
     */
    private static final String UpdateActiveOnDocumentQuery =
        "update dbo_ProductScopeLine set ActiveOnDocument = "
            + "case when (IsAvailableOrAdded = 1 or IsCompliant = 1) then 1 else ActiveOnDocument end "
            + "where ProductScopeId = @ProductScopeId ";

    /**
     * Recomputes IsAvailableOrAdded fully from IsAddedToDoc and Availability, so it can also drop
     * to 0; those two columns are set by the IsAddedToDoc and Availability updates.
     */
    private static final String UpdateAvailabilityOrIsAddedToDocQuery =
        "update dbo_ProductScopeLine set IsAvailableOrAdded = "
            + "case when (IsAddedToDoc = 1 or Availability = 1) then 1 else 0 end "
            + "where ProductScopeId = @ProductScopeId ";

    /**
     * Sets IsAddedToDoc to 1 when some line of a document tied to this scope, with positive
     * quantity, names the line's product and passes the fixed stereotype and status marker
     * filters; otherwise ifnull turns the empty subquery into 0. Only rows still at 0 or null are
     * touched, so a 1 is never reset.
     */
    private static final String UpdateIsAddedToDocQuery =
        "update dbo_ProductScopeLine "
            + "set IsAddedToDoc = ifnull("
            + "( "
            + "select 1 "
            + "from dbo_BasicDocumentLine bdl "
            + "join dbo_Document d ON bdl.DocumentId = d.DocumentId "
            + "join dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId "
            + "join dbo_DocumentProductScope ds ON ds.DocumentId = bdl.DocumentId "
            + "join dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId "
            + "join dbo_StatusMarker smr ON d.StatusId = smr.StatusId "
            + "AND smr.StatusMarkerDefinitionId = 5 "
            + "where ds.productScopeId = @ProductScopeId "
            + "and pce.ProductId = dbo_ProductScopeLine.ProductId "
            + "and dd.DocumentStereotypeId = 1 "
            + "and bdl.Quantity > 0 "
            + "limit 1 "
            + "),0) "
            + "where ProductScopeId = @ProductScopeId "
            + "and ifnull(IsAddedToDoc,0) = 0";
	
	/**
	 * Category form of UpdateIsAddedToDocQuery: the document line's product is matched through
	 * dbo_AttributeValue, whose AttributeEntryId must equal the scope line's ProductId. Any
	 * product carrying that attribute entry counts, so one document line can mark the line of its
	 * group.
	 */
	private static final String UpdateIsAddedToDocForScopeWithCategoryQuery =
		"update dbo_ProductScopeLine "
			+ "set IsAddedToDoc = ifnull("
			+ "( "
			+ "select 1"
			+ "\tfrom dbo_BasicDocumentLine bdl "
			+ "\tinner join dbo_Document d ON bdl.DocumentId = d.DocumentId "
			+ "\tinner join dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId and dd.DocumentStereotypeId = 1 "
			+ "\tinner join dbo_DocumentProductScope ds ON ds.DocumentId = bdl.DocumentId "
			+ "\tinner join dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId "
			+ "\tinner join dbo_StatusMarker smr ON d.StatusId = smr.StatusId AND smr.StatusMarkerDefinitionId = 5 "
			+ "\tinner join dbo_AttributeValue av on av.EntityId = @AttributeEntityId and av.AttributeId = @AttributeId "
			+ "\t\tand av.EntityElementId = pce.ProductId and av.AttributeEntryId = dbo_ProductScopeLine.ProductId where "
			+ "\tds.productScopeId = @ProductScopeId "
			+ "\tand bdl.Quantity > 0 "
			+ "limit 1 "
			+ " "
			+ "),0) "
			+ "where ProductScopeId = @ProductScopeId "
			+ "and ifnull(IsAddedToDoc,0) = 0";

    /**
     * Same pattern as UpdateIsAddedToDocQuery, but over availability check document lines with
     * positive Availability and a different stereotype id; rows already at 1 are left as they are.
     */
    private static final String UpdateAvailabilityQuery =
        "update dbo_ProductScopeLine "
            + "set Availability = ifnull("
            + "( "
            + "select 1 "
            + "from dbo_AvailabilityCheckDocumentLine bdl "
            + "join dbo_Document d ON bdl.DocumentId = d.DocumentId "
            + "join dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId "
            + "join dbo_DocumentProductScope ds ON ds.DocumentId = bdl.DocumentId "
            + "join dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId "
            + "join dbo_StatusMarker smr ON d.StatusId = smr.StatusId "
            + "and smr.StatusMarkerDefinitionId = 5 "
            + "where ds.productScopeId = @ProductScopeId "
            + "and pce.ProductId = dbo_ProductScopeLine.ProductId "
            + "and dd.DocumentStereotypeId = 3 "
            + "and bdl.Availability > 0 "
            + "limit 1 "
            + "), 0) "
            + "where ProductScopeId = @ProductScopeId "
            + "and ifnull(Availability,0) = 0 ";
	
	/**
	 * Category form of UpdateAvailabilityQuery, matching the scope line's ProductId against the
	 * attribute entry of the checked product, as in UpdateIsAddedToDocForScopeWithCategoryQuery.
	 */
	private static final String UpdateAvailabilityForScopeWithCategoryQuery =
		"update dbo_ProductScopeLine "
			+ "set Availability = ifnull("
			+ "( "
			+ "select 1 "
			+ "\tfrom dbo_AvailabilityCheckDocumentLine acdl "
			+ "\tinner join dbo_Document d ON acdl.DocumentId = d.DocumentId "
			+ "\tinner join dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId and dd.DocumentStereotypeId = 3 "
			+ "\tinner join dbo_DocumentProductScope ds ON ds.DocumentId = acdl.DocumentId "
			+ "\tinner join dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = acdl.ProductCatalogEntryId "
			+ "\tinner join dbo_StatusMarker smr ON d.StatusId = smr.StatusId and smr.StatusMarkerDefinitionId = 5 "
			+ "\tinner join dbo_AttributeValue av on av.EntityId = @AttributeEntityId and av.AttributeId = @AttributeId "
			+ "\t\tand av.EntityElementId = pce.ProductId and av.AttributeEntryId = dbo_ProductScopeLine.ProductId where "
			+ "ds.productScopeId = @ProductScopeId "
			+ "\tand acdl.Availability > 0 "
			+ "limit 1), 0) "
			+ "where ProductScopeId = @ProductScopeId "
			+ "and ifnull(Availability,0) = 0 ";

    /**
     * Hands out batches of unique ProductScopeLineId values for dbo_ProductScopeLine.
     */
    private TablePoolRepository _tablePoolRepository;
    /**
     * Keyed by ProductScopeObjectId; filled lazily in saveLineDetail and never cleared, so each
     * object is looked up once for the life of this repository.
     */
    private LinkedHashMap<Integer, ProductScopeObject> _productScopeObjectCache;
    /**
     * Created on first use in deleteScopeLineDetails.
     */
    private ProductScopeLineDetailRepository _productScopeLineDetailRepository = null;

    //region Constructors

    public ProductScopeLineRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);

        _productScopeObjectCache = new LinkedHashMap<Integer, ProductScopeObject>();
        _tablePoolRepository = new TablePoolRepository(null);
    }

    //endregion

    //region Methods

    public void clearTempScopeLines(String productScopeIdsString)
        throws Exception
    {
        // The delete runs in its own transaction; on any failure it is rolled back and the
        // exception is rethrown unchanged.
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery command = new DbExecuteSingleQuery();

            List<DbParameter> parameters = new ArrayList<DbParameter>();

            StringBuilder builder = new StringBuilder(DeleteTempScopeLinesQuery);

            // A null or empty string leaves the query unfiltered, which empties the staging table
            // for every scope.
            if (productScopeIdsString != null && !productScopeIdsString.isEmpty())
            {
                // The ids are pasted into the SQL as text, so the string must already be a
                // comma-separated list of numbers such as "4,7".
                builder.append("\nwhere\n ProductScopeId in ("+ productScopeIdsString +")");
            }
            command.setQueryTemplate(builder.toString());
            // The list stays empty: the query has no placeholders.
            command.setParameterList(parameters);

            _connector.executeNonQuery(command);

            _connector.commitTransaction();
        }
        catch (Exception exc)
        {
            _connector.rollbackTransaction();

            throw exc;
        }
    }

    public void deleteScopeLines(Integer productScopeId)
        throws Exception
    {
        // Details and lines are removed inside one begin/commit pair; a failure in either rolls
        // back and rethrows.
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery command = new DbExecuteSingleQuery();

            List<DbParameter> parameters = new ArrayList<DbParameter>();

            DbParameterSingleValue productScopeIdParameter =
                new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
                    productScopeId);

            parameters.add(productScopeIdParameter);

            command.setQueryTemplate(DeleteScopeLinesQuery);
            command.setParameterList(parameters);

            // Details are removed before their lines.
            this.deleteScopeLineDetails(productScopeId);
            _connector.executeNonQuery(command);

            _connector.commitTransaction();
        }
        catch (Exception exc)
        {
            _connector.rollbackTransaction();

            throw exc;
        }
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        // The identity must carry an Integer under the key "ProductScopeLineId"; any other type
        // fails the cast.
        Integer productScopeLineId = (Integer)entityIdentity.getKeys().get("ProductScopeLineId");

        DbExecuteSingleQuery command = new DbExecuteSingleQuery(SelectLineQuery);

        command.addSingleParameter("@ProductScopeLineId", DbType.Integer, productScopeLineId);

        IDataReader reader = _connector.executeReader(command);

        // Ordinals are resolved once before reading the row, by column name from SelectLineQuery.
        int productScopeLineIdOrdinal = reader.getOrdinal("ProductScopeLineId");
        int productIdOrdinal = reader.getOrdinal("ProductId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int isNewOrdinal = reader.getOrdinal("IsNew");
        int isPendingRemovalOrdinal = reader.getOrdinal("IsPendingRemoval");
        int activeOnDocumentOrdinal = reader.getOrdinal("ActiveOnDocument");
        int standardValueOrdinal = reader.getOrdinal("StandardValue");
        int productScopeTypeIdOrdinal = reader.getOrdinal("ProductScopeTypeId");
        int kPIValueRemarksOrdinal = reader.getOrdinal("KPIValueRemarks");

        ProductScopeLineElement productScopeLineElement = null;

        // The query is by primary key, so at most one row is read; with no row the method returns
        // null.
        if (reader.nextResult() == true)
        {
            productScopeLineId = reader.getInt32(productScopeLineIdOrdinal);
            Integer productId = reader.getInt32(productIdOrdinal);
            Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            Boolean isNew = reader.getBoolean(isNewOrdinal);
            Boolean isPendingRemoval = reader.getBoolean(isPendingRemovalOrdinal);
            boolean activeOnDocument = reader.getBoolean(activeOnDocumentOrdinal);
            BigDecimal standardValue = reader.getNReal(standardValueOrdinal);
            Integer productScopeTypeId = reader.getInt32(productScopeTypeIdOrdinal);
            String kPIValueRemarks = reader.getNString(kPIValueRemarksOrdinal);


            // The scope type is loaded through a new repository on every call, using the type id
            // from the joined scope.
            ProductScopeTypeRepository productScopeTypeRepository = new ProductScopeTypeRepository(null);
            ProductScopeType productScopeType = productScopeTypeRepository.findProductScopeTypeById(productScopeTypeId);
            // KPI values are not loaded here; loadKPIValuesForLines fills them later for lines
            // held by a scope.
            productScopeLineElement =
                new ProductScopeLineElement(productId, productScopeObjectId, isNew, isPendingRemoval, false, productScopeType,
                    activeOnDocument, true);

            productScopeLineElement.setStandardValue(standardValue);
            productScopeLineElement.setProductScopeLineId(productScopeLineId);
            productScopeLineElement.setKPIValueRemarks(kPIValueRemarks);
        }

        // The reader is closed on both the found and not-found paths, but not when a read throws.
        reader.close();

        return productScopeLineElement;
    }

    /**
     * Returns one element per line of the scope in database order, each with its KPI value from
     * the client's current scope of the same type; an empty list when the scope has no lines.
     */
    public List<ProductScopeLineElement> findLinesForScope(ProductScopeType scopeType, Integer productScopeId, Integer partyRoleId)
        throws Exception
    {
        List<ProductScopeLineElement> result = new ArrayList<ProductScopeLineElement>();

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();

        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue productScopeIdParameter =
            new DbParameterSingleValue("@ProductScopeId", DbType.Integer, productScopeId);

        parameters.add(productScopeIdParameter);

		DbParameterSingleValue productScopeTypeIdParameter =
			new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer,
								scopeType.getProductScopeTypeId());

		parameters.add(productScopeTypeIdParameter);

		DbParameterSingleValue clientPartyRoleIdParameter =
			new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer,
								partyRoleId);
		parameters.add(clientPartyRoleIdParameter);

		command.setParameterList(parameters);

		command.setQueryTemplate(SelectLinesForScopeQuery);

        IDataReader reader = _connector.executeReader(command);

        int productScopeLineIdOrdinal = reader.getOrdinal("ProductScopeLineId");
        int productIdOrdinal = reader.getOrdinal("ProductId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int isNewOrdinal = reader.getOrdinal("IsNew");
        int isPendingRemovalOrdinal = reader.getOrdinal("IsPendingRemoval");
        int activeOnDocumentOrdinal = reader.getOrdinal("ActiveOnDocument");
        int standardValueOrdinal = reader.getOrdinal("StandardValue");
        int kPIValueRemarksOrdinal = reader.getOrdinal("KPIValueRemarks");
		int currentValueOrdinal = reader.getOrdinal("CurrentValue");

		// Each element gets the caller's scopeType instead of one loaded per row as in find.
		while (reader.nextResult() == true)
        {
            Integer productScopeLineId = reader.getInt32(productScopeLineIdOrdinal);
            Integer productId = reader.getInt32(productIdOrdinal);
            Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            Boolean isNew = reader.getBoolean(isNewOrdinal);
            Boolean isPendingRemoval = reader.getBoolean(isPendingRemovalOrdinal);
            boolean activeOnDocument = reader.getBoolean(activeOnDocumentOrdinal);
            BigDecimal standardValue = reader.getNReal(standardValueOrdinal);
            String kPIValueRemarks = reader.getNString(kPIValueRemarksOrdinal);
			// Null when the client has no current scope of this type or that scope has no line for
			// the product.
			BigDecimal currentKPIValue = reader.getNReal(currentValueOrdinal);

            ProductScopeLineElement productScopeLineElement =
                new ProductScopeLineElement(productId, productScopeObjectId, isNew, isPendingRemoval, false, scopeType,
                    activeOnDocument, true);

            productScopeLineElement.setStandardValue(standardValue);
            productScopeLineElement.setProductScopeLineId(productScopeLineId);
            productScopeLineElement.setKPIValueRemarks(kPIValueRemarks);
			productScopeLineElement.setCurrentKPIValue(currentKPIValue);

			result.add(productScopeLineElement);
        }

        reader.close();

        return result;
    }

    /**
     * Reads KPI data for every product line of the scope in one query, then copies it onto the
     * lines the scope already holds, matched by ProductId.
     */
    public void loadKPIValuesForLines(ProductScope scope)
        throws Exception
    {

        // Keyed by ProductId; each value packs kpiValue, kpiValueTypeId, remarks and standardValue
        // in that order, which the loop below unpacks by index.
        SparseArray<Object[]> kpiValues = new SparseArray<Object[]>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectLinesKPIValueForScopeQuery);
        query.addSingleParameter("@ProductScopeId", DbType.Integer, scope.getProductScopeId());

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult() == true)
        {
            // Columns are read by position from SelectLinesKPIValueForScopeQuery: 0 KPIValue, 1
            // StandardValue, 2 ProductId, 3 the resolved KPI value type, 4 remarks.
            BigDecimal kpiValue = reader.getNReal(0);
            BigDecimal standardValue = reader.getNReal(1);
            Integer productId = reader.getInt32(2);
            Integer kpiValueTypeId = reader.getNInt32(3);
            String kPIValueRemarks = reader.getNString(4);
            Object[] data = new Object[]{kpiValue, kpiValueTypeId, kPIValueRemarks, standardValue};
            // SparseArray.append replaces the value when the key is already present, so if a
            // product appears in two rows the later row wins.
            kpiValues.append(productId, data);
        }

        reader.close();

        List<ProductScopeLineElement> lines = scope.getProductsInScopeList();

        for (ProductScopeLineElement line : lines)
        {
            Integer productId = line.getProductId();

            // Values start as null so that the setters below overwrite whatever the line held
            // before.
            BigDecimal kpiValue = null;
            BigDecimal kpiStandardValue = null;
            Integer kpiValueTypeId = null;
            String kPIValueRemarks = null;

            if (kpiValues.indexOfKey(productId) != -1)
            {
                Object[] data = kpiValues.get(productId);
                kpiValue = (BigDecimal)data[0];
                kpiValueTypeId = (Integer)data[1];
                kPIValueRemarks = (String)data[2];
                kpiStandardValue = (BigDecimal)data[3];
            }

            // The same value is stored as both the KPI value and the basic KPI value.
            line.setKPIValue(kpiValue);
            line.setStandardValue(kpiStandardValue);
            line.setBasicKPIValue(kpiValue);
            line.setKPIValueTypeId(kpiValueTypeId);
            line.setKPIValueRemarks(kPIValueRemarks);
        }
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        return null;
    }

    /**
     * kpiValue is bound as text. Only lines in scopes with IsReady=0 are changed; no transaction
     * is opened here.
     */
    public void modifyKPIValue(String kpiValue, Integer thresholdId, Integer productScopeTypeId, Integer clientPartyRoleId, Integer productId, Integer communicationId) throws LibraryException
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        dbQuery.setQueryTemplate(ModifyKPIValueForProductQuery);
        dbQuery.addSingleParameter("@Value", DbType.Text, kpiValue);
        dbQuery.addSingleParameter("@ThresholdId", DbType.Integer, thresholdId);
        dbQuery.addSingleParameter("@ProductId", DbType.Integer, productId);
        dbQuery.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
        dbQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        dbQuery.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);

        _connector.executeNonQuery(dbQuery);
    }

    /**
     * A null list does nothing; otherwise the staging and normal inserts share one transaction, so
     * a failure in either rolls back both and rethrows.
     */
    public void saveScopeLines(ProductScope scope, List<ProductScopeLineElement> productsList, boolean saveStatisticts)
        throws Exception
    {
        if (productsList != null)
        {
            Integer productScopeId = scope.getProductScopeId();
            ProductScopeLogMode logMode = scope.getProductScopeLogMode();
            // In NoSave mode every line goes to the staging table; see splitLines.
            boolean noSave = logMode.equals(ProductScopeLogMode.NoSave);

            try
            {
                _connector.beginTransaction();

                List<ProductScopeLineElement> tmpLines = new ArrayList<ProductScopeLineElement>();
                List<ProductScopeLineElement> normalLines = new ArrayList<ProductScopeLineElement>();

                this.splitLines(productsList, noSave, tmpLines, normalLines);

                // Staging rows are written before the normal lines and their details.
                this.saveTmpLines(productScopeId, tmpLines);
                this.saveLines(scope, productScopeId, normalLines, saveStatisticts);

                _connector.commitTransaction();
            }
            catch (Exception exc)
            {
                _connector.rollbackTransaction();

                throw exc;
            }
        }
    }

    /**
     * Metoda ustawia produktom IsCompliant = 1.
     *
     * @param productsList Ciąg oddzielonych przecinkami ID produktów
     * @param scopesList   Ciąg oddzielonych przecinkami ID zestawów.
     * @throws LibraryException
     */
    public void setCompilantLines(String productsList, String scopesList)
        throws LibraryException
    {
        // Nothing runs unless both lists are non-empty.
        boolean hasScopes = (scopesList != null && !scopesList.isEmpty());
        boolean hasProducts = (productsList != null && !productsList.isEmpty());

        if (hasScopes && hasProducts)
        {
            try
            {
                _connector.beginTransaction();

                DbExecuteSingleQuery query = new DbExecuteSingleQuery();

                // Text replacement: with productsList "3,5" and scopesList "9" the query ends
                // "ProductId in (3,5) and ProductScopeId in (9)".
                String queryText = UpdateCompliantLinesQuery.replace("@Products", productsList);
                queryText = queryText.replace("@ProductScopeId", scopesList);
                query.setQueryTemplate(queryText);

                _connector.executeNonQuery(query);

                _connector.commitTransaction();
            }
            catch (LibraryException exc)
            {
                _connector.rollbackTransaction();
                throw exc;
            }
        }
    }

    /**
     * Raises ActiveOnDocument to 1 where IsAvailableOrAdded or IsCompliant is 1, so
     * updateAvailabilityOrIsAddedToDoc should run before it for current values.
     */
    public void updateActiveOnDocument(Integer productScopeId)
        throws LibraryException
    {
        List<DbParameter> parameters = this.createParams(productScopeId);

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(UpdateActiveOnDocumentQuery);
        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }

    /**
     * Marks lines whose product has a positive availability on a matching document; lines already
     * at 1 stay at 1.
     */
    public void updateAvailability(Integer productScopeId)
        throws LibraryException
    {
        List<DbParameter> parameters = this.createParams(productScopeId);

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(UpdateAvailabilityQuery);
        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }
	
	/**
	 * Category form of updateAvailability; the attribute id comes from the scope type's product
	 * group attribute and the entity id from EntityType.Product.
	 */
	public void updateAvailabilityForScopeWithCategory(ProductScope productScope)
		throws LibraryException
	{
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		DbParameterSingleValue attributeEntityIdParameter =
				new DbParameterSingleValue("@AttributeEntityId", DbType.Integer,
						EntityType.Product.getValue());

		parameters.add(attributeEntityIdParameter);

		// The scope must have a scope type; its product group attribute id selects which attribute
		// links products to the line's ProductId.
		ProductScopeType productScopeType = productScope.getProductScopeType();
		DbParameterSingleValue attributeIdParameter =
				new DbParameterSingleValue("@AttributeId", DbType.Integer,
						productScopeType.getProductGroupAttributeId());

		parameters.add(attributeIdParameter);

		DbParameterSingleValue productScopeIdParameter =
				new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
						productScope.getProductScopeId());

		parameters.add(productScopeIdParameter);

		DbExecuteSingleQuery command = new DbExecuteSingleQuery();
		command.setQueryTemplate(UpdateAvailabilityForScopeWithCategoryQuery);
		command.setParameterList(parameters);

		_connector.executeNonQuery(command);
	}

    /**
     * Combines IsAddedToDoc and Availability into IsAvailableOrAdded, so updateIsAddedToDoc and
     * updateAvailability, or their category forms, should run before it.
     */
    public void updateAvailabilityOrIsAddedToDoc(Integer productScopeId)
        throws LibraryException
    {
        List<DbParameter> parameters = this.createParams(productScopeId);

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(UpdateAvailabilityOrIsAddedToDocQuery);
        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }

    /**
     * Marks lines whose product appears with positive quantity on a matching document; no
     * transaction is opened.
     */
    public void updateIsAddedToDoc(Integer productScopeId)
        throws LibraryException
    {
        List<DbParameter> parameters = this.createParams(productScopeId);

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(UpdateIsAddedToDocQuery);
        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }
	
	/**
	 * Category form of updateIsAddedToDoc, binding the same three parameters as
	 * updateAvailabilityForScopeWithCategory.
	 */
	public void updateIsAddedToDocForScopeWithCategory(ProductScope productScope)
		throws LibraryException
	{
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		DbParameterSingleValue attributeEntityIdParameter =
				new DbParameterSingleValue("@AttributeEntityId", DbType.Integer,
						EntityType.Product.getValue());

		parameters.add(attributeEntityIdParameter);

		ProductScopeType productScopeType = productScope.getProductScopeType();
		DbParameterSingleValue attributeIdParameter =
				new DbParameterSingleValue("@AttributeId", DbType.Integer,
						productScopeType.getProductGroupAttributeId());

		parameters.add(attributeIdParameter);

		DbParameterSingleValue productScopeIdParameter =
				new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
						productScope.getProductScopeId());

		parameters.add(productScopeIdParameter);

		DbExecuteSingleQuery command = new DbExecuteSingleQuery();
		command.setQueryTemplate(UpdateIsAddedToDocForScopeWithCategoryQuery);
		command.setParameterList(parameters);

		_connector.executeNonQuery(command);
	}

    /**
     * A null kpiValue skips the update entirely, so the threshold and remark are not written
     * either.
     */
    public void updateKPIValueAndThresholdForLine(Integer communicationId, ProductScope scope, Integer productId, Integer thresholdId, BigDecimal kpiValue, String kpiValueRemark)
        throws Exception
    {
        if (kpiValue != null)
        {
            // The scope type and client come from the scope, while the communication id selects
            // the document definition of the target scope.
            Integer productScopeTypeId = scope.getProductScopeTypeId();
            Integer clientPartyRoleId = scope.getClientPartyRoleId();

            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

            dbQuery.setQueryTemplate(ModifyKPIValueAnThresholdForProductQuery);
            // Unlike modifyKPIValue, the value is bound as a number rather than text, and remarks
            // are written too.
            dbQuery.addSingleParameter("@Value", DbType.Real2, kpiValue);
            dbQuery.addSingleParameter("@ThresholdId", DbType.Integer, thresholdId);
            dbQuery.addSingleParameter("@ProductId", DbType.Integer, productId);
            dbQuery.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
            dbQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
            dbQuery.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);
            dbQuery.addSingleParameter("@Remarks", DbType.Text, kpiValueRemark);

            _connector.executeNonQuery(dbQuery);
        }
    }

    //endregion

    //region Private Methods

    private List<DbParameter> createParams(Integer productScopeId)
    {
        // Builds the single @ProductScopeId parameter shared by the queries filtered only by
        // scope.
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue productScopeIdParameter =
            new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
                productScopeId);

        parameters.add(productScopeIdParameter);

        return parameters;
    }

    private void deleteScopeLineDetails(Integer productScopeId)
        throws Exception
    {
        // The detail repository is created once and reused for later deletes.
        if (_productScopeLineDetailRepository == null)
        {
            _productScopeLineDetailRepository = new ProductScopeLineDetailRepository(null);
        }

        _productScopeLineDetailRepository.deleteScopeLineDetails(productScopeId);
    }

    private void saveLine(Integer productScopeId, ProductScopeLineElement line, Boolean saveStatisticts, Integer productScopeLineId)
        throws Exception
    {
        // The id is set on the element before the insert, so the element holds it even if the
        // insert then fails.
        line.setProductScopeLineId(productScopeLineId);

        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(InsertScopeLineQuery);

        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue productScopeLineIdParameter =
            new DbParameterSingleValue("@ProductScopeLineId", DbType.Integer,
                productScopeLineId);

        parameters.add(productScopeLineIdParameter);

        DbParameterSingleValue productScopeIdParameter =
            new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
                productScopeId);

        parameters.add(productScopeIdParameter);

        DbParameterSingleValue productIdParameter =
            new DbParameterSingleValue("@ProductId", DbType.Integer,
                line.getProductId());

        parameters.add(productIdParameter);

        Boolean compliantValue;

        // With statistics the line starts as not compliant; without them IsCompliant is stored as
        // null.
        if (saveStatisticts == true)
        {
            compliantValue = false;
        }
        else
        {
            compliantValue = null;
        }

        DbParameterSingleValue compilantParameter =
            new DbParameterSingleValue("@IsCompliant", DbType.Integer,
                compliantValue);

        parameters.add(compilantParameter);

        DbParameterSingleValue productScopeObjectIdParameter =
            new DbParameterSingleValue("@ProductScopeObjectId", DbType.Integer,
                line.getProductScopeObjectId());

        parameters.add(productScopeObjectIdParameter);

        DbParameterSingleValue isNewParameter =
            new DbParameterSingleValue("@IsNew", DbType.Boolean,
                line.getIsNew());

        parameters.add(isNewParameter);

        DbParameterSingleValue isPendingRemoval =
            new DbParameterSingleValue("@IsPendingRemoval", DbType.Boolean,
                line.getIsPendingRemoval());

        parameters.add(isPendingRemoval);

        DbParameterSingleValue isActiveOnDocument =
            new DbParameterSingleValue("@ActiveOnDocument", DbType.Boolean,
                line.isActiveOnDocument());

        parameters.add(isActiveOnDocument);

        // The decimal standard value is bound with the text type.
        DbParameterSingleValue standardValue =
            new DbParameterSingleValue("@StandardValue", DbType.Text,
                line.getStandardValue());

        parameters.add(standardValue);

        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }

    private void saveLineDetail(ProductScope productScope, ProductScopeLineElement line)
        throws Exception
    {
        // Looks up the scope object only on a cache miss; a null result is cached as well, since
        // containsKey then reports the key.
        if (_productScopeObjectCache.containsKey(line.getProductScopeObjectId()) == false)
        {
            ProductScopeObject productScopeObject = ProductScopeObject.find(line.getProductScopeObjectId());

            _productScopeObjectCache.put(line.getProductScopeObjectId(), productScopeObject);
        }

        ProductScopeObject productScopeObject = _productScopeObjectCache.get(line.getProductScopeObjectId());

        // Details are built from the scope and its object, then saved by the line itself.
        line.createProductScopeLineDetailList(productScope, productScopeObject);
        line.saveDetails(productScope);
    }

    private void saveLines(ProductScope scope, Integer productScopeId, List<ProductScopeLineElement> productsList, boolean saveStatisticts)
        throws Exception
    {
        // count is the number of lines to insert; splitLines passes only unsaved lines, so every
        // one needs an id.
        int count = productsList.size();
        int remainingCount = count;

        if (productsList.size() > 0)
        {
            // The pool may grant fewer ids than asked: for 10 lines and 6 granted, remainingCount
            // becomes 4, and when the 6 are used up the loop asks for the other 4.
            TablePool tablePool =
                _tablePoolRepository.getNextUniqueIds(TableName, count);

            remainingCount -= tablePool.getAllocatedCount();

            for (ProductScopeLineElement line : productsList)
            {
                // Lines already saved are skipped and use no id.
                if (line.isSaved() == false)
                {
                    if (tablePool.hasNextTableUniqueId() == false)
                    {
                        tablePool =
                            _tablePoolRepository.getNextUniqueIds(TableName, remainingCount);

                        remainingCount -= tablePool.getAllocatedCount();
                    }

                    // Each id taken here is consumed, so the next line gets the next id in the
                    // pool.
                    Integer productScopeLineId = tablePool.getTableUniqueId();

                    // The line row is inserted before its details.
                    this.saveLine(productScopeId, line, saveStatisticts, productScopeLineId);
                    this.saveLineDetail(scope, line);
                }
            }
        }
    }

    /**
     * Inserts one staging row; the line's object, product and flag values are copied, and no id is
     * assigned.
     */
    private void saveTmpLine(Integer productScopeId, ProductScopeLineElement line)
        throws LibraryException
    {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        command.setQueryTemplate(InsertTmpScopeLineQuery);

        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue productScopeIdParameter =
            new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
                productScopeId);

        parameters.add(productScopeIdParameter);

        DbParameterSingleValue productScopeObjectIdParameter =
            new DbParameterSingleValue("@ProductScopeObjectId", DbType.Integer,
                line.getProductScopeObjectId());

        parameters.add(productScopeObjectIdParameter);

        DbParameterSingleValue productIdParameter =
            new DbParameterSingleValue("@ProductId", DbType.Integer,
                line.getProductId());

        parameters.add(productIdParameter);

        DbParameterSingleValue isNewParameter =
            new DbParameterSingleValue("@IsNew", DbType.Boolean,
                line.getIsNew());

        parameters.add(isNewParameter);

        DbParameterSingleValue isPendingRemoval =
            new DbParameterSingleValue("@IsPendingRemoval", DbType.Boolean,
                line.getIsPendingRemoval());

        parameters.add(isPendingRemoval);

        DbParameterSingleValue isPlannedParameter =
            new DbParameterSingleValue("@IsPlanned", DbType.Boolean,
                line.getIsPlanned());

        parameters.add(isPlannedParameter);

        command.setParameterList(parameters);

        _connector.executeNonQuery(command);
    }

    /**
     * Inserts lines one by one; an empty list inserts nothing.
     */
    private void saveTmpLines(Integer productScopeId, List<ProductScopeLineElement> productsList)
        throws Exception
    {
        for (ProductScopeLineElement line : productsList)
        {
            this.saveTmpLine(productScopeId, line);
        }
    }

    /**
     * Fills the two output lists from productsList; lines that are planned, or every line in
     * NoSave mode, go to tmpLines whether saved or not, and the rest go to normalLines only if not
     * yet saved.
     */
    private void splitLines(List<ProductScopeLineElement> productsList, boolean noSave, List<ProductScopeLineElement> tmpLines, List<ProductScopeLineElement> normalLines)
    {
        for (ProductScopeLineElement line : productsList)
        {
            // A null IsPlanned counts as not planned.
            boolean saveToTmp =
                ((line.getIsPlanned() != null && line.getIsPlanned() == true) || noSave == true);

            if (saveToTmp == true)
            {
                tmpLines.add(line);
            }
            else
            {
                // Saved lines that are not staged end up in neither list and are left untouched.
                if (line.isSaved() == false)
                {
                    normalLines.add(line);
                }
            }
        }
    }

    //endregion

}
