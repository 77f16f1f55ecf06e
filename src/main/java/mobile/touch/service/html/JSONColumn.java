/*
 * Immutable description of one column: its index in the source data, its DbType and its JSON
 * mapping string. Instances come only from create, because the constructor is private, and no
 * setters exist.
 */
package mobile.touch.service.html;

import zallatia.data.DbType;

public class JSONColumn
{
    private int _dataColumnIndex;

    private DbType _dataType;

    private String _JSONMapping;

    private JSONColumn(int dataColumnIndex, DbType dataType, String jSONMapping)
    {
        _dataColumnIndex = dataColumnIndex;
        _dataType = dataType;
        _JSONMapping = jSONMapping;
    }

    public static JSONColumn create(int dataColumnIndex, DbType dataType, String jSONMapping)
    {
        return new JSONColumn(dataColumnIndex, dataType, jSONMapping);
    }

    public int getDataColumnIndex()
    {
        return _dataColumnIndex;
    }

    public DbType getDataType()
    {
        return _dataType;
    }

    public String getJSONMapping()
    {
        return _JSONMapping;
    }
}
