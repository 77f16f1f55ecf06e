/*
 * Reads rows and typed column values from one open SQLite statement, identified by the integer
 * handle _stm on a SQLite3 database object. read and nextResult step the statement forward, and
 * the typed getters read the current row by column index. The N-prefixed getters return null for
 * SQL NULL instead of converting the value. close releases the statement through the database and
 * stores the handle that call returns.
 */
package zallatia.data.sqlclient;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.IDataReader;
import zallatia.sqlite3.SQLite3;

import java.math.BigDecimal;

class SQLiteDataReader implements IDataReader {

    /**
     * Statement handle; close replaces it with the value returned by closeStatement.
     */
    private int _stm;
    private SQLite3 _database;

    /**
     * Only the database reference is checked; the statement handle is taken as given.
     */
    SQLiteDataReader(SQLite3 database, int stm) throws LibraryException {
        if (database == null) {
            throw new LibraryException(Dictionary.getInstance().translate("0981c87a-1652-459a-842c-31aa00ffc938", "Referencja do bazy danych nie może by nullem.", ContextType.Error));
        }

        _stm = stm;
        _database = database;
    }

    @Override
    public void close() {
        // Skips the release when the database or statement is already closed, so calling close
        // twice does nothing the second time.
        if (!isClosed()) {
            _stm = _database.closeStatement(_stm);
        }
    }

    @Override
    public int fieldCount() {
        return _database.getColumnCount(_stm);
    }

    @Override
    public boolean getBoolean(int i) {
        // Only 1 maps to true; 0, 2 or -1 all give false.
        int value = _database.getIntValue(_stm, i);
        return value == 1;
    }

    @Override
    public byte getByte(int column) {
        Integer value = _database.getIntValue(_stm, column);
        // byteValue keeps only the low 8 bits, so 300 becomes 44.
        return value.byteValue();
    }

    @Override
    public byte[] getBytes(int column) {
        return _database.getByteValue(_stm, column);
    }

    @Override
    public char getChar(int column) {
        // Narrowing cast of the stored int to a char code unit.
        return (char) _database.getIntValue(_stm, column);
    }

    /**
     * Appends one column per result column, named by its alias, and returns the count; columns
     * already in the collection are kept.
     */
    @Override
    public int getColumns(DataColumnCollection columns) {
        int result = _database.getColumnCount(_stm);
        for (int i = 0; i < result; i++) {
            DataColumn column = new DataColumn(_database.getAliasColumnName(_stm, i));
            columns.add(column);
        }

        return result;
    }

    @NonNull
    @Override
    public Date getDateTime(int column) throws Exception {
        String value = _database.getStringValue(_stm, column);
        // The column's text is parsed by SqlDateFormatter, and parse failures propagate as
        // Exception.
        return SqlDateFormatter.parse(value);
    }

    @Override
    public double getDouble(int i) {
        return _database.getDoubleValue(_stm, i);
    }

    @Override
    public Class<?> getFieldType(int column) {
        Object value = _database.getValue(_stm, column);
        return value.getClass();
    }

    @NonNull
    @Override
    public String getGuid(int column) {
        return _database.getStringValue(_stm, column);
    }

    @NonNull
    @Override
    public Integer getInt32(int column) {
        return _database.getIntValue(_stm, column);
    }

    @Nullable
    @Override
    public Boolean getNBoolean(int i) {
        // Each N getter checks isDBNull first and only then calls the plain getter, so SQL NULL
        // becomes null instead of a converted value.
        return isDBNull(i) ? null : getBoolean(i);
    }

    @Nullable
    @Override
    public Date getNDateTime(int i) throws Exception {
        return isDBNull(i) ? null : getDateTime(i);
    }

    @Override
    public Double getNDouble(int i) {
        return isDBNull(i) ? null : _database.getDoubleValue(_stm, i);
    }

    @Override
    @Nullable
    public String getNGuid(int i) {
        return isDBNull(i) ? null : getGuid(i);
    }

    @Override
    @Nullable
    public Integer getNInt32(int i) {
        return isDBNull(i) ? null : getInt32(i);
    }

    @Override
    @Nullable
    public BigDecimal getNReal(int i) {
        return isDBNull(i) ? null : getReal(i);
    }

    @Override
    @Nullable
    public String getNString(int i) {
        return isDBNull(i) ? null : getString(i);
    }

    @Nullable
    @Override
    public Object getNValue(int i) {
        return isDBNull(i) ? null : getValue(i);
    }

    @Override
    public String getName(int column) {
        return _database.getColumnName(_stm, column);
    }

    @Override
    public int getOrdinal(String name) {
        return _database.getColumnIndex(_stm, name);
    }

    @NonNull
    @Override
    public BigDecimal getReal(int column) {
        String stringValue = _database.getStringValue(_stm, column);
        // Parsed from text, not from a double, so decimal digits survive: "12.50" gives 12.50 with
        // scale 2. Non-numeric text throws NumberFormatException.
        return new BigDecimal(stringValue);
    }

    @NonNull
    @Override
    public String getString(int column) {
        return _database.getStringValue(_stm, column);
    }

    @Override
    public String getTableName() {
        String result = _database.getTableName(_stm);
        // Falls back to "Table" when the database reports no table name for the statement.
        if (result == null) {
            result = "Table";
        }

        return result;
    }

    @Override
    public Object getValue(int column) {
        return _database.getValue(_stm, column);
    }

    @Override
    public Object[] getValues(int count) {
        Object[] result = new Object[count];
        // Column types for the first count columns are fetched once, then each value is read with
        // its own type; count is supplied by the caller, for example from fieldCount.
        int[] columnTypes = _database.getColumnTypes(_stm, count);
        Object value;
        int type;
        for (int i = 0; i < count; i++) {
            type = columnTypes[i];
            value = _database.getValue(_stm, i, type);
            result[i] = value;
        }

        return result;
    }

    @Override
    public boolean isClosed() {
        // Closed when either the database is closed or the statement handle is no longer open.
        return !_database.isOpen() || !_database.hasOpenStatement(_stm);
    }

    @Override
    public boolean isDBNull(int column) {
        return _database.isNull(_stm, column);
    }

    @Override
    public boolean nextResult() {
        return _database.nextStep(_stm);
    }

    @Override
    public boolean read() {
        // Same single step as nextResult; both advance the one statement.
        return nextResult();
    }
}
