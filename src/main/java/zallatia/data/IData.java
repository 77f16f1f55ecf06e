/*
 * Contract for a data source that exposes a DataTable, accepts a replacement table and a
 * row-change listener, and reports a total row count.
 */
package zallatia.data;

import zallatia.common.exception.LibraryException;

public interface IData {

    DataTable getData();

    public void setDataRowChanged(IDataRowChanged dataRowChanged);

    public void setDataTable(DataTable dataTable)throws LibraryException;

    public int totalRowCount();
}
