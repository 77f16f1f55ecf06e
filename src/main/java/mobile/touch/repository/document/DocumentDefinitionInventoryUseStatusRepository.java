/*
 * Reads which status ids are tied to which operation types, for a document's definition and an
 * inventory type. Both public methods run the same query and group rows the same way. They differ
 * only in the inventory type id they bind: the document's inventory type or its value inventory
 * type. Results map each status id to the operation types found for it, in reader order, and are
 * empty when no row matches. The connector is fetched once in the constructor and reused by every
 * query.
 */
package mobile.touch.repository.document;

import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.Document;

public class DocumentDefinitionInventoryUseStatusRepository
{
    /**
     * Column 0 is the status id and column 1 the operation type; the readers below rely on this
     * order. The two ids are bound as named parameters.
     */
    private static final String SelectExistsDocumentStatusAssignedToInventoryQuery =
            "select docdius.StatusId as StatusId, docdius.OperationType as OperationType "
          + "from dbo_DocumentDefinitionInventoryUseStatus docdius "
          + "where docdius.DocumentDefinitionId = @DocumentDefinitionId and docdius.InventoryTypeId = @InventoryTypeId ";

    /**
     * Taken from the DataBaseManager singleton at construction; every query in this class runs on
     * it.
     */
    private IDbConnector _connector;

    public DocumentDefinitionInventoryUseStatusRepository()
            throws Exception
    {
        final DataBaseManager dbManager = DataBaseManager.getInstance();
        _connector = dbManager.getDbManager().getDbConnector();
    }

    /**
     * Groups operation types by status id, e.g. rows (2,1), (2,3), (5,1) give {2=[1,3], 5=[1]};
     * duplicate rows add duplicate entries.
     */
    public Map<Integer, List<Integer>> getInventoryStatusListForDocument(Document document)
            throws LibraryException
    {
        Map<Integer, List<Integer>> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = createInventoryParams(document);
        query.setQueryTemplate(SelectExistsDocumentStatusAssignedToInventoryQuery);
        query.setParameterList(parameters);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            Integer statusId = reader.getInt32(0);
            Integer operationType = reader.getInt32(1);

            // A status id seen for the first time gets a new list, so later rows with the same
            // status append to it.
            List<Integer> operationTypeList = result.get(statusId);

            if (operationTypeList == null)
            {
                operationTypeList = new ArrayList<>();
                result.put(statusId, operationTypeList);
            }

            operationTypeList.add(operationType);
        }

        reader.close();

        return result;
    }

    public Map<Integer, List<Integer>> getValueInventoryStatusListForDocument(Document document)
            throws LibraryException
    {
        Map<Integer, List<Integer>> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = createValueInventoryParams(document);
        query.setQueryTemplate(SelectExistsDocumentStatusAssignedToInventoryQuery);
        query.setParameterList(parameters);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            Integer statusId = reader.getInt32(0);
            Integer operationType = reader.getInt32(1);

            List<Integer> operationTypeList = result.get(statusId);

            if (operationTypeList == null)
            {
                operationTypeList = new ArrayList<>();
                result.put(statusId, operationTypeList);
            }

            operationTypeList.add(operationType);
        }

        reader.close();

        return result;
    }

    /**
     * Binds the definition id and the document's inventory type id to the query's named
     * parameters.
     */
    private List<DbParameter> createInventoryParams(Document document)
    {
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId",
                DbType.Integer, document.getDocumentDefinitionId());
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId",
                DbType.Integer, document.getInventoryTypeId());
        parameterList.add(inventoryTypeIdParam);

        return parameterList;
    }

    /**
     * Differs from createInventoryParams only in taking the value inventory type id.
     */
    private List<DbParameter> createValueInventoryParams(Document document)
    {
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId",
                DbType.Integer, document.getDocumentDefinitionId());
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId",
                DbType.Integer, document.getValueInventoryTypeId());
        parameterList.add(inventoryTypeIdParam);

        return parameterList;
    }
}
