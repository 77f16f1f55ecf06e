/*
 * Reads the Name of one dbo_Inventory record, looked up by its id, with a parameterized scalar
 * query. The constructor takes a connector from the DataBaseManager singleton once. Each
 * getInstanceName call builds a new query with a single integer parameter and returns the scalar
 * as a String, or null when no value comes back.
 */
package mobile.touch.repository.document.inventory;

import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class InventoryInstanceRepository {

    private static final String SelectNameQuery =
            "select " +
            "	Name " +
            "from  " +
            "	dbo_Inventory " +
            "where  " +
            "	InventoryId = @InventoryId";

    private IDbConnector _connector = null;

    public InventoryInstanceRepository()
            throws Exception
    {
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    public String getInstanceName(Integer inventoryInstanceId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryIdentifier = new DbParameterSingleValue();

        inventoryIdentifier.setName("@InventoryId");
        inventoryIdentifier.setType(DbType.Integer);
        inventoryIdentifier.addValue(inventoryInstanceId);
        parameterList.add(inventoryIdentifier);

        query.setQueryTemplate(SelectNameQuery);
        query.setParameterList(parameterList);

        String result = null;
        Object value = this._connector.executeScalar(query);

        // A null scalar stays null; any other value is cast to String, assuming Name is a text
        // column.
        if(value != null)
            result = (String)value;

        return result;
    }
}
