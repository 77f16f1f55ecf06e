/*
 * Lists the batches (id and number) that can be picked for a product on a document line. getData
 * reads ProductId and UIBatchCondition from the entity data and asks shouldUseBatchId whether the
 * batch condition applies. It then passes these to loadBatches, which builds the SQL through
 * getQuery and reads two values per row. getData copies those pairs into a DataTable shaped by
 * createColumns. Of the two getData overloads, only the four-argument one returns data.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;

import neon.core.repository.GenericDataDbRepository;

public class BatchListForProductDetailsRepository extends GenericDataDbRepository {

    public BatchListForProductDetailsRepository(RepositoryIdentity identity) {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
                         SortManager orders, FilterManager filterManager) throws Exception {

        Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
        Entity availabilityCheckLineEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();

        // ProductId is read from the basic document line first; only when that gives null is the
        // availability-check line tried, so a request may carry either entity.
        Integer productId = (Integer)entityData.getEntityValueFromDataCollection(
                "ProductId", basicDocumentLineEntity);

        if (productId == null) {
            productId = (Integer)entityData.getEntityValueFromDataCollection(
                    "ProductId", availabilityCheckLineEntity);
        }

        // Same fallback order as ProductId; this text is later spliced into the SQL by getQuery
        // rather than bound as a parameter.
        String batchCondition = (String)entityData.getEntityValueFromDataCollection("UIBatchCondition", basicDocumentLineEntity);

        if (batchCondition == null) {
            batchCondition = (String)entityData.getEntityValueFromDataCollection("UIBatchCondition", availabilityCheckLineEntity);
        }

        boolean shouldUsebatchId =  shouldUseBatchId(entityData);

        List<Object[]> rows = loadBatches(productId, batchCondition, shouldUsebatchId);

        DataTable dataTable = new DataTable();
        DataColumnCollection columns =  createColumns();
        List<Object> listValues = new ArrayList<Object>();

        dataTable.loadColumns(columns);

        // Each array holds BatchId at index 0 and BatchNumber at index 1, matching the column
        // order from createColumns; the shared list is cleared first so every loaded row has
        // exactly two values.
        for (Object[] item : rows) {
            listValues.clear();

            listValues.add(item[0]);
            listValues.add(item[1]);

            dataTable.loadDataRow(listValues.toArray());
        }

        Data data = new Data(dataTable);

        return data;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception {
        // This overload returns no data at all; callers must use the four-argument form.
        return null;
    }

    private boolean checkAvailabilityCheckLine(AvailabilityCheckDocumentLineEx line ){
        return line.shouldValidateBatchId();
    }

    private boolean checkBasicDocumentLine(BasicDocumentLineEx line){
        return line.shouldValidateBatchId();
    }

    /**
     * Column order here must match the array positions filled in loadBatches, because rows are
     * loaded by position, not by name.
     */
    private DataColumnCollection createColumns(){
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn column = new DataColumn("BatchId");
        columns.add(column);

        column = new DataColumn("BatchNumber");
        columns.add(column);

        return columns;
    }

    private final static String SelectQuery =          "SELECT " +
                                                       "\tba.BatchId as BatchId, " +
                                                       "\tba.BatchNumber as BatchNumber " +
                                                       "FROM " +
                                                       "\tdbo_Batch ba " +
                                                       "JOIN " +
                                                       "\tdbo_ProductBatch pba ON pba.BatchId = ba.BatchId " +
                                                       "WHERE " +
                                                       "\tpba.ProductId = @ProductId AND ba.BatchId NOT IN (@ExcludedBatches) " +
                                                       " UNION " +
                                                       "SELECT " +
                                                       "\tba.BatchId as BatchId, " +
                                                       "\tba.BatchNumber as BatchNumber " +
                                                       "FROM " +
                                                       "\tdbo_Batch ba " +
                                                       "WHERE " +
                                                       "\tba.BatchId NOT IN (SELECT BatchId FROM dbo_ProductBatch) " +
                                                       "\tAND @ProductId NOT IN (SELECT ProductId FROM dbo_ProductBatch) " +
                                                       "\tAND ba.BatchId NOT IN (@ExcludedBatches)";

    private String getQuery(String batchCondition, boolean shouldUsebatchId) {
       // @ExcludedBatches is replaced by plain text substitution; the condition is used only when
       // it is non-null and shouldUsebatchId is true, otherwise the placeholder is replaced with
       // an empty string.
       String result = SelectQuery.replace("@ExcludedBatches", (batchCondition != null && shouldUsebatchId)? batchCondition : "");
       return result;
    }

    private List<Object[]> loadBatches(Integer productId, String batchCondition, boolean shouldUsebatchId) throws Exception {
        List<Object[]> result = new ArrayList<Object[]>();
        String queryTest = getQuery(batchCondition, shouldUsebatchId);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // ProductId is bound as an integer parameter; it stays null when neither line entity
        // supplied it.
        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer, productId);

        parameterList.add(productIdParam);

        query.setQueryTemplate(queryTest);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);
        // Each nextResult call advances one row; column 0 is read as an Int32 batch id and column
        // 1 as the batch number text.
        while (reader.nextResult()) {
            Object[] rowData = new Object[2];

            Integer batchId = reader.getInt32(0);
            String batchNo = reader.getString(1);

            rowData[0] = batchId;
            rowData[1] = batchNo;

            result.add(rowData);
        }
        reader.close();
        return result;
    }

    /**
     * The basic document line wins when both entity keys are present; only the first element of
     * the chosen entity is checked, and the result stays false when neither key exists.
     */
    private boolean shouldUseBatchId(EntityData entityData){
        boolean result = false;
        Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
        Entity availabilityCheckLineEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();
        if(entityData.entityCollectionContainKey(basicDocumentLineEntity)){
            BasicDocumentLineEx line = (BasicDocumentLineEx)entityData.getFirstElement(basicDocumentLineEntity);
            result = checkBasicDocumentLine(line);
        }
        else if(entityData.entityCollectionContainKey(availabilityCheckLineEntity)){
            AvailabilityCheckDocumentLineEx line = (AvailabilityCheckDocumentLineEx)entityData.getFirstElement(availabilityCheckLineEntity);
            result = checkAvailabilityCheckLine(line);
        }
        return result;
    }
}
