/*
 * Loads SalesAggregateDefinition entities from dbo_SalesAggregateDefinition and refuses to write
 * them. find runs the select with the identity bound by bindParameters and resolves the eleven
 * column positions by name in createIndexTable. createEntity then passes the values to
 * SalesAggregateDefinition.build. modify accepts only Unchanged entities and returns them
 * untouched; New, Changed and Deleted raise a LibraryException, and the class has no insert,
 * update or delete statement.
 */
package mobile.touch.repository.salesaggregate;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.salesaggregate.SalesAggregateDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SalesAggregateDefinitionRepository 
    extends GenericBaseDbEntityRepository<EntityElement>
{
    //<editor-fold desc="Indexes">
    private static final int IDX_SALES_AGGREGATE_DEFINITION_ID = 0;
    /**
     * These constants are slots in the array built by createIndexTable, not database column
     * ordinals; createIndexTable fills each slot with the reader's ordinal for the named column,
     * and createEntity reads through the same slot.
     */
    private static final int IDX_SALES_TIME_AGGREGATE_MODE_ID = 1;
    private static final int IDX_TIME_PERIOD_TYPE_ID = 2;

    /**
     * The client, product, supplier and ext features each take two consecutive slots: the entity
     * id first, then the entity element id.
     */
    private static final int IDX_CLIENT_FEATURE_ENTITY_ID = 3;
    private static final int IDX_CLIENT_FEATURE_ENTITY_ELEMENT_ID = 4;

    private static final int IDX_PRODUCT_FEATURE_ENTITY_ID = 5;
    private static final int IDX_PRODUCT_FEATURE_ENTITY_ELEMENT_ID = 6;

    private static final int IDX_SUPPLIER_FEATURE_ENTITY_ID = 7;
    private static final int IDX_SUPPLIER_FEATURE_ENTITY_ELEMENT_ID = 8;

    private static final int IDX_EXT_FEATURE_ENTITY_ID = 9;
    private static final int IDX_EX_TFEATURE_ENTITY_ELEMENT_ID = 10;

    /**
     * Sizes the index table, so it must stay one more than the highest slot. A new column needs
     * its own constant, a larger count, the column in SELECT_QUERY, and matching lines in
     * createIndexTable and createEntity.
     */
    private static final int IDX_COUNT = 11;
    //</editor-fold>

    private final static String SELECT_QUERY = "select \n" +
            "SalesAggregateDefinitionId, SalesTimeAggregateModeId, TimePeriodTypeId, " +
            "ClientFeatureEntityId, ClientFeatureEntityElementId, " +
            "ProductFeatureEntityId, ProductFeatureEntityElementId, " +
            "SupplierFeatureEntityId, SupplierFeatureEntityElementId, " +
            "ExtFeatureEntityId, ExtFeatureEntityElementId\n" +
            "from \n" +
            "dbo_SalesAggregateDefinition\n";

    /**
     * Resolved once when the class is initialized, so the translated text stays fixed while the
     * class is loaded; the New, Changed and Deleted cases of modify all use it.
     */
    private static final String MODIFICATION_ERROR_MESSAGE = Dictionary.getInstance().translate("cb5af2af-b63c-47c3-ae2a-a25688a16567", "Encja definicji agregatu sprzedażowego nie może być zmodyfikowana", ContextType.Error);

    public SalesAggregateDefinitionRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        SalesAggregateDefinition entity = null;

        // Only the first row becomes an entity; when there is no row, the method returns null.
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            // Marking the entity Unchanged is what lets it pass through modify without an
            // exception.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // The repository is read-only: an Unchanged entity is returned as is, without touching the
        // database.
        switch (item.getState())
        {
            case Unchanged:
                return item;
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(MODIFICATION_ERROR_MESSAGE);
            default:
                // A state outside the four handled ones gets a generic translated error, separate
                // from the read-only message.
                throw new LibraryException(Dictionary.getInstance().translate("64F2C68D-F40A-4A08-93C0-55724BA4E165", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }

    private SalesAggregateDefinition createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        // The definition id and the time aggregate mode are read as plain int values with
        // getInt32, while the time period type and all eight feature ids use getNInt32 and may be
        // null.
        int salesAggregateDefinitionId = reader.getInt32(indexTable[IDX_SALES_AGGREGATE_DEFINITION_ID]);
        int salesTimeAggregateModeId = reader.getInt32(indexTable[IDX_SALES_TIME_AGGREGATE_MODE_ID]);
        Integer timePeriodTypeId = reader.getNInt32(indexTable[IDX_TIME_PERIOD_TYPE_ID]);

        Integer clientDimensionId = reader.getNInt32(indexTable[IDX_CLIENT_FEATURE_ENTITY_ID]);
        Integer clientElementId = reader.getNInt32(indexTable[IDX_CLIENT_FEATURE_ENTITY_ELEMENT_ID]);

        Integer productDimensionId = reader.getNInt32(indexTable[IDX_PRODUCT_FEATURE_ENTITY_ID]);
        Integer productElementId = reader.getNInt32(indexTable[IDX_PRODUCT_FEATURE_ENTITY_ELEMENT_ID]);

        Integer supplierDimensionId = reader.getNInt32(indexTable[IDX_SUPPLIER_FEATURE_ENTITY_ID]);
        Integer supplierElementId = reader.getNInt32(indexTable[IDX_SUPPLIER_FEATURE_ENTITY_ELEMENT_ID]);

        Integer extDimensionId = reader.getNInt32(indexTable[IDX_EXT_FEATURE_ENTITY_ID]);
        Integer extElementId = reader.getNInt32(indexTable[IDX_EX_TFEATURE_ENTITY_ELEMENT_ID]);

        // The arguments of build are positional, so their order must match its parameter list;
        // each of the client, product, supplier and ext pairs is passed as dimension id, then
        // element id.
        SalesAggregateDefinition result = SalesAggregateDefinition.build(
                salesAggregateDefinitionId, salesTimeAggregateModeId, timePeriodTypeId,
                clientDimensionId, clientElementId,
                productDimensionId, productElementId,
                supplierDimensionId, supplierElementId,
                extDimensionId, extElementId);

        return result;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[IDX_COUNT];

        result[IDX_SALES_AGGREGATE_DEFINITION_ID] = reader.getOrdinal("SalesAggregateDefinitionId");
        result[IDX_SALES_TIME_AGGREGATE_MODE_ID] = reader.getOrdinal("SalesTimeAggregateModeId");
        result[IDX_TIME_PERIOD_TYPE_ID] = reader.getOrdinal("TimePeriodTypeId");

        result[IDX_CLIENT_FEATURE_ENTITY_ID] = reader.getOrdinal("ClientFeatureEntityId");
        result[IDX_CLIENT_FEATURE_ENTITY_ELEMENT_ID] = reader.getOrdinal("ClientFeatureEntityElementId");

        result[IDX_PRODUCT_FEATURE_ENTITY_ID] = reader.getOrdinal("ProductFeatureEntityId");
        result[IDX_PRODUCT_FEATURE_ENTITY_ELEMENT_ID] = reader.getOrdinal("ProductFeatureEntityElementId");

        result[IDX_SUPPLIER_FEATURE_ENTITY_ID] = reader.getOrdinal("SupplierFeatureEntityId");
        result[IDX_SUPPLIER_FEATURE_ENTITY_ELEMENT_ID] = reader.getOrdinal("SupplierFeatureEntityElementId");

        result[IDX_EXT_FEATURE_ENTITY_ID] = reader.getOrdinal("ExtFeatureEntityId");
        result[IDX_EX_TFEATURE_ENTITY_ELEMENT_ID] = reader.getOrdinal("ExtFeatureEntityElementId");

        return result;
    }
}
