/*
 * Wraps one DataTable behind IData, forwarding the row-change listener to it and reporting its row
 * count; the table can be replaced later through setDataTable.
 */
package zallatia.data;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class Data implements IData{
    /**
     * The constructor always overwrites this initial table with its argument, so this default
     * instance is discarded.
     */
    private DataTable _dataTable =new DataTable();

    public Data(DataTable dataTable){
        _dataTable =dataTable;
    }

    @Override
    public final DataTable getData(){
        return _dataTable;
    }

    @Override
    public void setDataRowChanged(IDataRowChanged dataRowChanged){
        _dataTable.setDataRowChanged(dataRowChanged);
    }

    @Override
    public final void setDataTable(DataTable table) throws LibraryException{
        // This setter rejects null with a LibraryException whose message is translated through the
        // Dictionary, so it never stores a null table.
        if (table==null)
            throw new LibraryException(Dictionary.getInstance().translate("5cbfa164-757b-4c4d-bc58-fa1d8a6b2652","Tabela danych nie może być nullem.", ContextType.Error));
        _dataTable =table;
    }

    @Override
    public final int totalRowCount(){
        return _dataTable.getRows().fullSize();
    }
}
