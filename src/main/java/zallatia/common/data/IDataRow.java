/*
 * Read access to one row of tabular data: an item id plus column values addressed either by
 * numeric id or by name, with getColumnId and getColumnName mapping between the two. Typed getters
 * return reference types, so a value can be null; date conversion may throw.
 */
package zallatia.common.data;

import zallatia.common.Date;

import java.math.BigDecimal;

public interface IDataRow
{
    int getItemId();

    int getColumnId(String columnName);

    String getColumnName(int columnId);

    Boolean getValueAsBoolean(int columnId);

    Boolean getValueAsBoolean(String columnName);

    Integer getValueAsInt(int columnId);

    Integer getValueAsInt(String columnName);

    String getValueAsString(int columnId);

    String getValueAsString(String columnName);

    BigDecimal getValueAsReal(int columnId);

    BigDecimal getValueAsReal(String columnName);

    Date getValueAsDate(int columnId) throws Exception;

    Date getValueAsDate(String columnName) throws Exception;

    byte[] getValueAsBlob(int columnId);

    byte[] getValueAsBlob(String columnName);

    Object getValueAsObject(int columnId);

    Object getValueAsObject(String columnName);
}
