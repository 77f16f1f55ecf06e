/*
 * Callback that receives the changed row and the name of the changed column, and may throw.
 */
package zallatia.data;

public interface IDataRowChanged {

    void changed(DataRow dataRow, String columnName) throws Exception;
}
