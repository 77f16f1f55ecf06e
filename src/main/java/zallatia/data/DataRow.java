package zallatia.data;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.data.IDataRow;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Klasa reprezentująca pojedynczy wiersz z danymi.
 */
public class DataRow implements IDataRow{

    /**
     * Row identity. equals and hashCode use only this id, never the cell values.
     */
    private final int _itemId;
    private final DataTable _table;
    private Object[] _content;
    /**
     * Cache of parsed values parallel to _content, used for dates. setValue clears the slot of the
     * cell it writes.
     */
    private Object[] _contentCache;
    private IDataRowChanged _dataRowChanged;

    /**
     * Indywidualna wysokość wiersza.
     */
    private Integer _individualHeight;

    /**
     * args is kept as given, not copied, and the cache gets the same length.
     */
    public DataRow(final DataTable dataTable, final Object[] args,final int itemId){
        _table= dataTable;
        _content=args;
        _contentCache=new Object[_content.length];
        _itemId=itemId;
    }



    /**
     * Appends count null cells and keeps existing values. Returns the new length, e.g. 5 cells
     * plus 2 gives 7.
     */
    public int addNewColumn(int count){
        int length = _content.length;
        int targetLength = length + count;
        Object[] result = new Object[targetLength];
        System.arraycopy(_content, 0, result, 0, length);
        _content = result;
        // The whole cache is replaced, so every cached date is parsed again on its next read.
        _contentCache = new Object[targetLength];
        return targetLength;
    }

    public boolean containsColumn(String columnName) {
        return getColumnId(columnName) != -1;
    }

    @Override
    public boolean equals(final Object obj){
        boolean result=false;
        if (obj!=null){
            if (this == obj){
                result=true;
            }else if (obj instanceof DataRow){
                result=(_itemId==((DataRow)obj)._itemId);
            }
        }
        return result;
    }

    /**
     * Metoda porównuje wiersze bazując na konkretnej kolumnie.
     * @param row Objekt wiersza danych do porównania.
     * @param columnName Nazwa kolumny po której wartości zostanie porównany wiersz.
     */
    public boolean equalsByColumn(final DataRow row,String columnName){
        boolean result=false;
        if (row!=null && columnName!=null){
            Object value=getValueAsObject(columnName);
            Object valueFromRow=row.getValueAsObject(columnName);
            // Two nulls count as equal. A column missing from a row reads as null there.
            result=(value == null ? valueFromRow == null : value.equals(valueFromRow));
        }
        return result;
    }

    /**
     * Metoda pobiera ilość kolumn dla danego wiersza.
     */
    public final int getColumnCount(){
        return _content.length;
    }

    /**
     * Metoda wyszukuje kolumnę na podstawie nazwy.
     * @param columnName
     * @return Zwraca wartość klasy int
     */
    @Override
    public int getColumnId(String columnName) {
        DataColumnCollection columns=_table.getColumns();
        int columnId = columns.getColumnIndex(columnName);
        return columnId;
    }

    /**
     * Metoda pobiera nazwę kolumny.
     * @param column
     * @return Zwraca wartość klasy String
     */
    @Override
    public final String getColumnName(int column) {
        // -1 maps to null. Any other index outside the column list throws.
        return (column == -1) ? null : _table.getColumns().get(column).getName();
    }

    /**
     * Metoda pobiera kopię całej zawartości wiersza danych.
     * @return Zwraca tablicę
     */
    public Object[] getContentCopy(){
        // Shallow copy: the array is new, but the cell objects are shared with the row.
        int length=_content.length;
        Object[] result=new Object[length];
        System.arraycopy(_content,0,result,0,length);
        return result;
    }

    public IDataRowChanged getDataRowChanged(){
        return _dataRowChanged;
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged){
        _dataRowChanged=dataRowChanged;
    }

    /**
     *
     * @return Zwraca indywidualną wysokość wiersza.
     */
    public Integer getIndividualHeight(){
        return _individualHeight;
    }

    public void setIndividualHeight(Integer individualHeight){
        _individualHeight=individualHeight;
    }

    @Override
    public int getItemId(){
        return _itemId;
    }

    /**
     * Metoda pobiera tabele danych.
     * @return Zwraca tabelę danych.
     */
    public final DataTable getTable(){
        return _table;
    }

    /**
     * Pobiera wartość z podanej kolumny jako typ dwójkowy (bajt).
     * @param index Indeks kolumny.
     * @return Zwraca wartość binarną.
     */
    @Override
    public final byte[] getValueAsBlob(int index) {
        // Reads the cell directly, so an index outside the row throws, and a value that is not
        // byte[] fails the cast.
        return (byte[]) _content[index];
    }

    /**
     * Pobiera wartość z podanej kolumny jako typ dwójkowy (bajt).
     * @param columnName Nazwa kolumny.
     * @return Zwraca wartość binarną.
     */
    @Override
    public final byte[] getValueAsBlob(String columnName) {
        return (byte[]) getValue(_table.getColumns().get(columnName));
    }

    @Override
    public Boolean getValueAsBoolean(int index) {
        // A missing column or null cell gives null. Numbers are true when nonzero, and Double and
        // Float are truncated first, so 0.5 is false.
        Boolean result = null;
        Object value = getValueAsObject(index);
        if (value != null) {
            if (value instanceof Boolean) {
                result = (Boolean) value;
            } else {
                if (value instanceof BigDecimal) {
                    BigDecimal decimalValue = ((BigDecimal) value);
                    int signum = decimalValue.signum();
                    result = (signum == 0) ? false : true;
                } else if (value instanceof Double) {
                    Double doubleValue = ((Double) value);
                    int intValue = doubleValue.intValue();
                    result = (intValue == 0) ? false : true;
                } else if (value instanceof Float) {
                    Float floatValue = (Float) value;
                    int intValue = floatValue.intValue();
                    result = (intValue == 0) ? false : true;
                } else if (value instanceof String) {
                    result = BooleanTools.getBooleanValue((String) value);
                } else {
                    // Any other type is cast to Integer and throws ClassCastException if it is not
                    // one.
                    Integer intValue = (Integer) value;
                    if (intValue != null) {
                        result = (intValue == 0) ? false : true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Boolean getValueAsBoolean(String columnName) {
        int columnIndex = getColumnId(columnName);
        Boolean result = getValueAsBoolean(columnIndex);
        return result;
    }

    @Override
    public final Date getValueAsDate(int index) throws Exception {
        Date result;
        // -1 means an unknown column and gives null without touching the arrays.
        if (index == -1) {
            result = null;
        } else {
            result = (Date) _contentCache[index];
            // Only a cache miss on a non-null cell parses. A null cell returns null and is never
            // cached.
            if ((result == null) && (_content[index] != null)) {
                String textValue = getValueAsString(index);
                if (textValue == null) {
                    result = null;
                } else {
                    // Parses the cell's toString form, so the cell must hold text in the format
                    // SqlDateFormatter reads.
                    result = SqlDateFormatter.parse(textValue);
                }
                _contentCache[index] = result;
            }
        }
        return result;
    }

    @Override
    public final Date getValueAsDate(String columnName) throws Exception {
        int columnIndex = getColumnId(columnName);
        Date result = getValueAsDate(columnIndex);
        return result;
    }

    @Override
    public final Integer getValueAsInt(int index) {
        // Strings must parse as integers or NumberFormatException is thrown. Float and BigDecimal
        // are truncated toward zero, e.g. 2.9 gives 2. Any type not listed is cast to BigDecimal.
        Integer result = null;
        Object value = getValueAsObject(index);
        if (value != null) {
            if (value instanceof Integer) {
                result = (Integer) value;
            } else if (value instanceof String) {
                result = Integer.valueOf((String) value);
            } else if (value instanceof Float) {
                Float floatValue = (Float) value;
                result = floatValue.intValue();
            } else {
                BigDecimal decimalValue = (BigDecimal) value;
                result = decimalValue.intValue();
            }
        }
        return result;
    }

    @Override
    public final Integer getValueAsInt(String columnName) {
        int columnId = getColumnId(columnName);
        Integer result = getValueAsInt(columnId);
        return result;
    }

    /**
     * Metoda pobiera wartość z podanej kolumny.
     * @param column Kolumna która ma być pobrana.
     * @return Zwraca wartość jako obiekt.
     */
    public final Object getValueAsObject(DataColumn column){
       return getValue(column);
    }

    /**
     * Pobiera wartość z podanego indeksu kolumny jako obiekt.
     * @param index Indeks kolumny.
     * @return Zwraca wartość jako obiekt.
     */
    @Override
    public final Object getValueAsObject(int index){
        return getValue(index);
    }

    /**
     * Pobiera wartość z podanej kolumny jako obiekt.
     * @param columnName Nazwa kolumny.
     * @return Zwraca wartość jako obiekt.
     */
    @Override
    public final Object getValueAsObject(String columnName){
        int columnId = getColumnId(columnName);
        Object result = getValue(columnId);
        return result;
    }

    @Override
    public final BigDecimal getValueAsReal(String columnName){
        int columnId = getColumnId(columnName);
        BigDecimal result = getValueAsReal(columnId);
        return result;
    }

    @Override
    public final BigDecimal getValueAsReal(int columnIndex){
        // Non-numeric values give null instead of throwing. Other Number types go through
        // toString, so a Double 0.1 becomes exactly 0.1, not its binary expansion.
        BigDecimal result;
        Object value = getValueAsObject(columnIndex);
        if (value == null) {
            result = null;
        } else if (value instanceof BigDecimal) {
            result = (BigDecimal) value;
        } else if (value instanceof Integer) {
            result = new BigDecimal(((Integer) value).intValue());
        } else if (value instanceof BigInteger) {
            BigInteger integerValue = (BigInteger) value;
            result = new BigDecimal(integerValue);
        } else if (value instanceof Number) {
            result = new BigDecimal(value.toString());
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Pobiera wartość z podanej kolumny jako tekst.
     * @param index Indeks kolumny.
     * @return Zwraca wartość tekstową.
     */
    @Override
    public final String getValueAsString(int index){
        String result = null;
        // -1 yields null. Other indexes outside the row throw, since _content is read directly.
        if (index != -1) {
            Object value = _content[index];
            if (value != null) {
                result = value.toString();
            }
        }
        return result;
    }

    /**
     * Pobiera wartość z podanej kolumny jako tekst.
     * @param columnName Nazwa kolumny.
     * @return Zwraca wartość tekstową.
     */
    @Override
    public final String getValueAsString(String columnName){
        int columnIndex = getColumnId(columnName);
        String result = getValueAsString(columnIndex);
        return result;
    }

    @Override
    public int hashCode(){
        return _itemId;
    }

    /**
     * Ustawia wartość we wskazanej na parametrze kolumnie.
     * @param column Kolumna która ma być zmieniona.
     * @param value Nowa wartość.
     * @throws Exception
     */
    public final void setValue(DataColumn column,Object value) throws Exception{
      setValue(column.getIndex(),value);
    }

    /**
     * Ustawia wartość we wskazanej na parametrze kolumnie.
     * @param index Indeks kolumny.
     * @param value Nowa wartość.
     * @throws Exception
     */
    public final void setValue(int index,Object value) throws Exception{
       // Negative indexes are ignored. An index past the row throws.
       if (index > -1) {
            _content[index] = value;
            // Clears the cached parse before notifying, so a listener reading a date sees one
            // parsed from the new value.
            _contentCache[index] = null;
            if (_dataRowChanged != null) {
                // The listener receives the column name, not the index.
                String name = getColumnName(index);
                _dataRowChanged.changed(this, name);
            }
        }
    }

    /**
     * Ustawia wartość we wskazanej na parametrze kolumnie.
     * @param columnName Nazwa kolumny.
     * @param value Nowa wartość.
     * @throws Exception
     */
    public final void setValue(String columnName,Object value) throws Exception{
        int columnId = getColumnId(columnName);
        // Unknown names are ignored without error.
        if (columnId > -1) {
            setValue(columnId, value);
        }
    }

    /**
     *
     * @return Zwraca zawartość wiersza w postaci tekstowej.
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        if (_content != null){
            DataColumnCollection columns =_table.getColumns();
            int size=_content.length;
            // Writes one "name: value" line per cell. Every cell index must also exist in the
            // table's columns, or get(i) throws.
            for (int i=0;i<size;i++){
                if (i>0)
                 builder.append('\n');
                    builder.append(columns.get(i).getName());
                    builder.append(": ");
                    builder.append(_content[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Pobiera wartość z sprecyzowanej kolumny.
     * @param column Wskazana kolumna.
     * @return Zwraca wartość klasy Object.
     */
    private Object getValue(DataColumn column){
        final int index = column.getIndex();
       return getValue(index);
    }

    /**
     * Pobiera wartość z sprecyzowanego indeksu kolumny.
     * @param index Indeks kolumny.
     * @return Zwraca wartość klasy Object.
     */
    private Object getValue(int index){
        int size = _content.length;
        // Indexes outside the row, including -1 for an unknown column, give null instead of
        // throwing. The name-based getters rely on this.
        return ((index < size) && (index >= 0)) ? _content[index]: null;
    }
}
