package mobile.touch.service.html;

import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;

import org.json.JSONObject;

/**
 * Row-to-JSON converter. rowToJSON fills the passed JSONObject in place, and its return value only
 * reports whether any data was written.
 */
public interface IDataRowToJSON
{
    /**
    * Initializes the implementing object.
    * @param dataColumnCollection Indicates the data column collection.
    */
    void initialize(DataColumnCollection dataColumnCollection);

    /**
     * Resets the implementing object.
     */
    void reset();

    /**
     * Converts <i>DataRow</i> to <i>JSONObject</i> object.
     * @param dataColumnCollection Indicates the data columns collection.
     * @param dataRow Indicates the data row to convert to JSON.
     * @param jsonData Indicates the JSON data object which will be transformed to HTML.
     * @return Returns true if JSON object has data, false otherwise.
    */
    boolean rowToJSON(DataColumnCollection dataColumnCollection, DataRow dataRow, JSONObject jsonData);
}
