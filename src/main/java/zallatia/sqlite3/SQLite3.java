/*
 * Wraps a native SQLite library behind a process-wide singleton whose statements are plain int
 * handles. Callers prepare a statement, whose SQL text is cached by handle, bind parameters, then
 * either run it once with executeStatement or walk rows with nextStep and the typed getters, and
 * finally release it with closeStatement. Column names are resolved lazily into a per-handle index
 * map. Transaction state is tracked on the Java side so close can log and commit a transaction
 * left open, and statements still cached at close or rollback are logged and finalized. Failed
 * binds, prepares, steps, opens and commits are raised as an android SQLException carrying the
 * native error message.
 */
package zallatia.sqlite3;

import android.database.SQLException;
import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLite3
{

    /**
     * Step result codes for a row being available, the statement having finished, and a malformed
     * database file; nextStep treats the last one as end of data rather than an error.
     */
    private static final int _sqliteRow = 100;
    private static final int _sqliteDone = 101;
    private static final int _databaseMalformed = 11;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SQLite3 _instance;

    private static final String EMPTY_TEXT = "";

    /**
     * Column type codes as returned by the native column type call, numbered as SQLite numbers its
     * fundamental datatypes; getValue switches on them.
     */
    public static final int INTEGER = 1;
    public static final int REAL = 2;
    public static final int TEXT = 3;
    public static final int BLOB = 4;
    public static final int NULL = 5;

    /**
     * Maps each prepared statement handle to its SQL text, used in error messages and to find
     * statements still open at close or rollback.
     */
    private final SparseArray<String> _statementCache = new SparseArray<String>();
    /**
     * Per-handle cache of column name to zero-based index, filled on the first getColumnIndex call
     * for that handle.
     */
    private final Map<Integer, Map<String, Integer>> _statementColumnMap = new HashMap<Integer, Map<String, Integer>>();
    /**
     * Non-zero means a connection is open; isOpen reads it and open uses it to decide whether
     * extension functions still need registering.
     */
    private int _nativeHandle = 0;
    private boolean _isDatabaseDiskMalformed;
    /**
     * Set only after BEGIN succeeds and cleared by a successful commit or rollback; while set,
     * rememberQueryIfInTransaction records the first and last query text for the log written by
     * close.
     */
    private boolean _inTransaction;
    private String _firstQueryInTransaction;
    private String _lastQueryInTransaction;

    static
    {
        // Loads the native library when the class is loaded, before any native method here can be
        // called.
        System.loadLibrary("sqlitenative");
    }

    private SQLite3()
    {
    }

    public static SQLite3 getInstance()
    {
        // The unsynchronized test skips locking once the instance exists; the second test inside
        // the lock stops two threads that both saw null from creating two objects.
        if (_instance == null)
        {
            synchronized (SQLite3.class)
            {
                if (_instance == null)
                {
                    _instance = new SQLite3();
                }
            }
        }
        return _instance;
    }

    public final void beginTransaction()
    {
        try
        {
            // DEFERRED takes no lock until the first read or write inside the transaction, and
            // _inTransaction is set only if BEGIN did not throw.
            this.execSql("BEGIN DEFERRED;");
            _inTransaction = true;
        }
        catch (SQLException e)
        {
            this.throwException(Dictionary.getInstance().translate("1b280a98-19e1-4a4e-93ba-539108200802",
                    "Rozpoczęcie transakcji nie powiodło się.", ContextType.Error));
        }
    }

    /**
     * Binds the byte range selected by offset and length through the native string-blob call, or
     * NULL when value is null; a false result throws with the bytes printed and the column number.
     */
    public void bindBlobStringValue(int stm, int column, byte[] value, int offset, int length)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            result = this.sqlite3BindBlobString(stm, column, value, offset, length);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("f7edc326-23f4-4278-ad25-88c10370c596",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value != null ? Arrays.toString(value) : null, column));
        }
    }

    public void bindBlobValue(int stm, int column, byte[] value, int offset, int length)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            result = this.sqlite3BindBlob(stm, column, value, offset, length);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value != null ? Arrays.toString(value) : null, column));
        }
    }

    /**
     * The date is bound as text produced by SqlDateFormatter, so it is stored in that formatter's
     * textual form.
     */
    public void bindDateTimeValue(int stm, int column, Date value)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            final String dateString = SqlDateFormatter.format(value);
            result = this.sqlite3BindString(stm, column, dateString);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value != null ? value.toString() : null, column));
        }
    }

    public void bindFloatValue(int stm, int column, Float value)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            // The Float is unboxed and widened to double for the native call, so 1.1f is bound as
            // the double nearest to that float, about 1.100000023841858.
            result = this.sqlite3BindDouble(stm, column, value);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value != null ? value.toString() : null, column));
        }
    }

    public void bindIntValue(int stm, int column, Integer value)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            // The Integer is unboxed to an int for the native call, so only 32-bit values can be
            // bound here.
            result = this.sqlite3BindInt(stm, column, value);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value != null ? value.toString() : null, column));
        }
    }

    public void bindNullValue(int stm, int column)
    {
        final boolean result = this.sqlite3BindNull(stm, column);
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie kolumny: %d.", ContextType.Error), column));
        }
    }

    public void bindStringValue(int stm, int column, String value)
    {
        boolean result;
        if (value == null)
        {
            result = this.sqlite3BindNull(stm, column);
        }
        else
        {
            result = this.sqlite3BindString(stm, column, value);
        }
        if (!result)
        {
            this.throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad",
                    "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), value, column));
        }
    }

    public final void cancelQuery()
    {
        // Asks the native layer to interrupt the running statement; no statement handle is needed.
        this.sqlite3Interrupt();
    }

    public void close() throws Exception
    {
        // Statements still cached are logged and finalized before the transaction is touched, then
        // a COMMIT is tried, then the native connection is closed.
        this.closeStatementsFromCache();
        try
        {
            StringBuilder msg = new StringBuilder();

            if (_firstQueryInTransaction != null || _lastQueryInTransaction != null)
            {

                msg.append("Pierwsze zapytanie w transakcji: ");
                msg.append(_firstQueryInTransaction);
                msg.append("\nOstatnie zapytanie w transakcji: ");
                msg.append(_lastQueryInTransaction);

                ExceptionHandler.logExceptionInFileOnly(new SQLException(msg.toString()));
            }
            // commitTransaction throws when the COMMIT fails, as it does with no transaction open,
            // so the log on the next line is written only after an open transaction has actually
            // been committed.
            this.commitTransaction();
            ExceptionHandler.logExceptionInFileOnly(new SQLException("Zatwierdzono niezakończoną transakcję."));
        }
        catch (SQLException exception)
        {
            final String errMsg = exception.getMessage();
            // The failure caused by there being no active transaction is the normal case and is
            // not logged; the native message reaches the exception text through throwException.
            // Any other commit failure is logged and closing still goes on.
            if (errMsg == null || !errMsg.contains("no transaction is active"))
            {
                ExceptionHandler.logExceptionInFileOnly(exception);
            }
        }
        if (!this.sqlite3Close())
        {
            this.throwException(Dictionary.getInstance().translate("39468f85-d68f-4060-828f-255602afb28f",
                    "Błąd podczas zamykania połączenia z bazą danych.", ContextType.Error));
        }
    }

    /**
     * Finalizes the statement and drops its cached SQL and column map. Returns 0 so callers can
     * write stm = closeStatement(stm) and be left with a handle that hasOpenStatement rejects; a 0
     * handle is ignored, so repeating the call does nothing.
     */
    public final int closeStatement(int stm)
    {
        if (stm != 0)
        {

            this.clearColumnMap(stm);
            this.sqlite3Finalize(stm);
            this._statementCache.remove(stm);
        }
        return 0;
    }

    public final void commitTransaction()
    {
        try
        {
            this.execSql("COMMIT;");
            _inTransaction = false;
            _firstQueryInTransaction = null;
            _lastQueryInTransaction = null;
        }
        catch (SQLException e)
        {
            this.throwException(Dictionary.getInstance().translate("c21da183-ab69-40ed-95bd-ab8174c131b2",
                    "Zatwierdzanie transakcji nie powiodło się.", ContextType.Error));
        }
    }

    /**
     * Returns File.delete's result, false when nothing was deleted; only an exception thrown by
     * the file access is turned into an SQLException.
     */
    public final boolean deleteDatabase(String databaseName)
    {

        try
        {
            File f = new File(databaseName);
            return f.delete();
        }
        catch (Exception e)
        {
            throw new SQLException(String.format(Dictionary.getInstance().translate("72691051-f0f5-4cba-82db-2a449b8c2cd8",
                    "Cannot delete database file. %s", ContextType.Error), e.getLocalizedMessage()));
        }
    }

    public final String errorMessage()
    {
        return this.sqlite3Errmsg();
    }

    /**
     * Prepares, runs once and finalizes a statement in one call. If prepareStatement throws, stm
     * is still 0 and closeStatement in finally does nothing.
     */
    public final void execSql(String query)
    {
        int stm = 0;
        try
        {
            stm = this.prepareStatement(query);
            this.executeStatement(stm);
        }
        finally
        {
            this.closeStatement(stm);
        }
    }

    /**
     * Steps the statement once; on a row or completion it resets the statement so it can be
     * stepped again from the start. Any other code throws, so a returned value is always true.
     */
    public final boolean executeStatement(int stm)
    {
        final int result = this.sqlite3Step(stm);
        boolean isOk = (result == _sqliteDone || result == _sqliteRow);
        if (isOk)
        {
            this.resetStatement(stm);
        }
        else
        {
            final String query = this._statementCache.get(stm);
            // The message ends with a reason label; throwException appends the native error text
            // after it.
            this.throwException(Dictionary.getInstance().translate("60137b36-a59f-44f3-96be-b092baa88cba",
                    "Nie udało się wykonanie zapytania: " + query + "\nPowód: ", ContextType.Error));
        }
        return isOk;
    }

    /**
     * Throws for a zero handle instead of returning a default, as getColumnName and getTableName
     * do.
     */
    public final String getAliasColumnName(int stm, int column)
    {
        if (!this.hasOpenStatement(stm))
        {
            throw new SQLException(Dictionary.getInstance().translate("cdd334d5-3c83-4eec-a84c-8d6436534d6a",
                    "Nie udało się pobranie nazwy kolumny.", ContextType.Error));
        }
        else
        {
            return this.sqlite3AliasColumnName(stm, column);
        }
    }

    public final byte[] getByteValue(int stm, int column)
    {
        final byte[] result = this.sqlite3GetBlob(stm, column);
        return result;
    }

    public final int getColumnCount(int stm)
    {
        int result = -1;
        if (this.hasOpenStatement(stm))
        {
            result = this.sqlite3ColumnCount(stm);
        }
        return result;
    }

    /**
     * Returns the zero-based index of a result column by name, or -1 when the handle is 0 or the
     * name is absent. The first call for a handle reads every column name into a map and later
     * calls only look it up. With duplicate names the last one wins in both paths: for columns id,
     * name, id a lookup of id gives 2.
     */
    public final int getColumnIndex(int stm, String name)
    {
        int result = -1;
        if (this.hasOpenStatement(stm))
        {
            if (_statementColumnMap.containsKey(stm))
            {
                final Map<String, Integer> columnMap = _statementColumnMap.get(stm);
                if (columnMap.containsKey(name))
                {
                    result = columnMap.get(name);
                }
            }
            else
            {
                Map<String, Integer> columnMap = new HashMap<String, Integer>();
                _statementColumnMap.put(stm, columnMap);
                Integer count = this.getColumnCount(stm);
                for (Integer i = 0; i < count; i++)
                {
                    final String columnName = this.getColumnName(stm, i);
                    columnMap.put(columnName, i);
                    if (columnName.equals(name))
                    {
                        result = i;
                    }
                }
            }
        }
        return result;
    }

    public final String getColumnName(int stm, int i)
    {
        if (!this.hasOpenStatement(stm))
        {
            throw new SQLException(Dictionary.getInstance().translate("cdd334d5-3c83-4eec-a84c-8d6436534d6a",
                    "Nie udało się pobranie nazwy kolumny.", ContextType.Error));
        }
        else
        {
            return this.sqlite3ColumnName(stm, i);
        }
    }

    public final int getColumnType(int stm, int column)
    {
        return this.sqlite3ColumnType(stm, column);
    }

    /**
     * Reads the type code of each of the first columnCount columns of the current row; the count
     * is supplied by the caller.
     */
    public final int[] getColumnTypes(int stm, int columnCount)
    {
        final int[] result = new int[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            result[i] = this.sqlite3ColumnType(stm, i);
        }
        return result;
    }

    public boolean getDatabaseCondition()
    {
        // True once nextStep has seen the malformed-database code or a caller set it; only
        // setDatabaseIsMalformed changes it again.
        return this._isDatabaseDiskMalformed;
    }

    public final double getDoubleValue(int stm, int column)
    {
        return this.sqlite3GetDouble(stm, column);
    }

    public final int getIntValue(int stm, int column)
    {
        return this.sqlite3GetInt(stm, column);
    }

    public final int getParameterCount(int stm)
    {
        int result = -1;
        if (this.hasOpenStatement(stm))
        {
            result = this.sqlite3ParameterCount(stm);
        }
        return result;
    }

    public final int getParameterIndex(int stm, String name)
    {
        // 0 is returned for a zero handle, the value SQLite also uses when no parameter has the
        // name.
        int result = 0;
        if (this.hasOpenStatement(stm))
        {
            result = this.sqlite3ParameterIndex(stm, name);
        }
        return result;
    }

    public final String getParameterName(int stm, int index)
    {
        String result = SQLite3.EMPTY_TEXT;
        if (this.hasOpenStatement(stm))
        {
            // Callers pass a zero-based index while SQLite numbers parameters from one, so index 0
            // names parameter 1. A zero handle yields the empty string.
            result = this.sqlite3ParameterName(stm, index + 1);
        }
        return result;
    }

    public final String getStringValue(int stm, int column)
    {
        return this.sqlite3GetString(stm, column);
    }

    public final String getTableName(int stm)
    {
        if (!this.hasOpenStatement(stm))
        {
            throw new SQLException(Dictionary.getInstance().translate("145ec6f9-49d8-456a-abb6-71579496c0a5",
                    "Nie udało się pobieranie nazwy o tabeli.", ContextType.Error));
        }
        else
        {
            return this.sqlite3TableName(stm);
        }
    }

    /**
     * Picks the reader from the type of the column in the current row.
     */
    public final Object getValue(int stm, int column)
    {
        final int type = this.sqlite3ColumnType(stm, column);
        return this.getValue(stm, column, type);
    }

    public final Object getValue(int stm, int column, int type)
    {
        Object o = null;
        switch (type)
        {
        case INTEGER:
            // Read through the text form so 64-bit values are not truncated. Values that fit in
            // 32 bits are still returned as Integer.
            final long longValue = Long.parseLong(this.getStringValue(stm, column));
            // A long that survives the round trip through int fits in 32 bits: 42 stays 42 and
            // becomes an Integer, while 5000000000 narrows to 705032704, differs, and is returned
            // as a Long.
            if (longValue == (int) longValue)
            {
                o = (int) longValue;
            }
            else
            {
                o = longValue;
            }
            break;
        case REAL:
            // REAL is read as text and parsed into a BigDecimal, so the result carries exactly the
            // digits of that text rather than a double.
            final String tmp = this.getStringValue(stm, column);
            o = new BigDecimal(tmp);
            break;
        case TEXT:
            o = this.getStringValue(stm, column);
            break;
        case BLOB:
            o = this.getByteValue(stm, column);
            break;
        case NULL:
            o = null;
            break;
        default:
            // An unrecognised type code throws, so the break after it is never reached.
            this.throwException(Dictionary.getInstance().translate("7be43384-02ab-4df9-bc8f-728d25030875",
                    "Unknown column type.", ContextType.Error));
            break;
        }
        return o;
    }

    /**
     * Any non-zero handle counts as open; the cache of prepared statements is not consulted.
     */
    public boolean hasOpenStatement(int stm)
    {
        return (stm != 0);
    }

    public boolean isNull(int stm, int column)
    {
        return this.sqlite3ColumnType(stm, column) == SQLite3.NULL;
    }

    public final boolean isOpen()
    {
        return (this._nativeHandle != 0);
    }

    /**
     * Advances to the next row and returns true only when one is available. Completion returns
     * false; the malformed-database code also returns false after raising the flag read by
     * getDatabaseCondition, so a row loop ends without an exception; any other code throws with
     * the statement's SQL.
     */
    public final boolean nextStep(int stm)
    {
        final int result = this.sqlite3Step(stm);
        boolean hasData = true;
        if (result == _sqliteDone || result == _sqliteRow)
        {
        }
        else if (result == _databaseMalformed)
        {
            this.setDatabaseIsMalformed(true);
        }
        else
        {
            final String query = this._statementCache.get(stm);
            this.throwException(Dictionary.getInstance().translate("fe7b847a-fab7-46c1-8a2b-bad44b59212a",
                    "Nie udało się wykonanie kroku zapytania:\n" + query, ContextType.Error));
        }
        hasData = (result == _sqliteRow);
        return hasData;
    }

    public final void open(String databaseName, boolean cryptoDatabase)
    {
        // Drops the cached statement text, so close and rollback will only see statements prepared
        // after this point.
        _statementCache.clear();
        // Read before sqlite3Open: extension functions are registered only when no handle existed
        // before the call, so opening while the handle is already non-zero does not register them
        // again.
        final boolean isNewHandle = (this._nativeHandle == 0);
        final boolean success = this.sqlite3Open(databaseName, cryptoDatabase);
        if (!success)
        {
            // The native message is logged on its own and is also appended to the exception by
            // throwException.
            Logger.logMessage(Logger.LogType.Error, sqlite3Errmsg());
            this.throwException(Dictionary.getInstance().translate("a2975542-4364-40d8-86de-48bc2aa5abdf",
                    "Nie można otworzyć bazy danych.", ContextType.Error));
        }
        if (isNewHandle)
        {
            this.addExtensionFunctions();
        }
    }

    /**
     * A 0 handle means the SQL did not compile and throws. The column map is cleared because a new
     * statement may get the handle number of one finalized earlier, whose column names must not be
     * reused; the SQL is cached for error messages and leak logging.
     */
    public final int prepareStatement(String query)
    {
        final int statement = this.sqlite3Prepare(query);
        if (statement == 0)
        {
            this.throwException("Nie udało się przygotowanie zapytania: " + query);
        }
        this.clearColumnMap(statement);
        this._statementCache.put(statement, query);
        return statement;
    }

    /**
     * Does nothing outside a transaction. The first query is kept and the last is overwritten on
     * each call, so after queries A, B and C the pair logged by close is A and C.
     */
    public void rememberQueryIfInTransaction(String query)
    {
        if (_inTransaction)
        {
            if (_firstQueryInTransaction == null)
            {
                _firstQueryInTransaction = query;
            }
            _lastQueryInTransaction = query;
        }
    }

    public final void resetStatement(int stm)
    {
        this.sqlite3Reset(stm);
    }

    /**
     * All cached statements are logged and finalized before ROLLBACK so none is left pending on
     * the transaction. A failed ROLLBACK propagates from execSql, and the flag and recorded
     * queries are then left unchanged.
     */
    public final void rollbackTransaction()
    {
        this.closeStatementsFromCache();
        this.execSql("ROLLBACK;");
        _inTransaction = false;
        _firstQueryInTransaction = null;
        _lastQueryInTransaction = null;
    }

    public void setDatabaseIsMalformed(boolean isMalformed)
    {
        this._isDatabaseDiskMalformed = isMalformed;
    }

    /**
     * Registers SQL functions backed by Java methods named by class and method, each with its SQL
     * argument count and result type; one SQL name is registered with two and with three arguments
     * so both arities reach the same Java method name. A collation is registered last.
     */
    private void addExtensionFunctions()
    {
        final String className1 = "neon.core.repository.TablePoolRepository";
        sqlite3CreateFunction("MobileTouch_TablePool_GetNextId", 1, className1, "getNextTablePoolIdStatic",
                "int");
        final String className2 = "mobile.touch.repository.activity.ActivityLogRepository";
        sqlite3CreateFunction("MobileTouch_UUIDUtil_GetStringUUID", 0, className2, "getStringUUID",
                "text");
        final String className3 = "mobile.touch.service.ColorManager";
        sqlite3CreateFunction("MobileTouch_Color_IsBrightnees", 1, className3, "isBrightnees", "int");
        final String className4 = "mobile.touch.domain.entity.address.Coordinate";
        sqlite3CreateFunction("MobileTouch_Coordinates_SameLocation", 4, className4, "sameLocation",
                "int");
        final String className5 = "zallatia.common.ValueFormatter";
        sqlite3CreateFunction("MobileTouch_Utils_StripDiacritics", 1, className5, "stripDiacritics",
                "text");
        final String className6 = "mobile.touch.domain.entity.appparameter.AppParameterValueManager";
        sqlite3CreateFunction("MobileTouch_AppPVM_GetAppParameterSimpleValue", 2, className6,
                "getAppParameterSimpleValue", "int");
        sqlite3CreateFunction("MobileTouch_AppPVM_GetAppParameterSimpleValue", 3, className6,
                "getAppParameterSimpleValue", "int");
        final String className7 = "mobile.touch.repository.attribute.AttributeBinaryValueRepository";
        sqlite3CreateFunction("MobileTouch_Binary_GetValuePath", 1, className7, "getBinaryValuePath",
                "text");
        final String className8 = "zallatia.common.files.BinaryFileTools";
        sqlite3CreateFunction("MobileTouch_Binary_GetAsBase64", 2, className8, "byteToBase64String",
                "text");
        final String className9 = "zallatia.common.SpannableTextUtils";
        sqlite3CreateFunction("MobileTouch_EvaluateRegEx", 2, className9, "checkRegexp", "int");
        final String className10 = "mobile.touch.service.UnitCalculator";
        sqlite3CreateFunction("mt_quantity_from_pseudo_quantity", 3, className10,
                "quantityFromPseudoQuantityStatic", "real");
        this.sqlite3CreateCollation();
    }

    private void clearColumnMap(int stm)
    {
        // Removes the handle's entry as well as emptying it, so the next getColumnIndex for that
        // handle rebuilds the map.
        final Map<String, Integer> map = this._statementColumnMap.remove(stm);
        if (map != null)
        {
            map.clear();
        }
    }

    /**
     * Empties every cached map but leaves the handle keys in place; prepareStatement removes the
     * entry for any handle it hands out again.
     */
    private void clearStatementColumnMap()
    {
        Collection<Map<String, Integer>> collection = this._statementColumnMap.values();
        Iterator<Map<String, Integer>> iterator = collection.iterator();
        while (iterator.hasNext())
        {
            Map<String, Integer> map = iterator.next();
            if (map != null)
            {
                map.clear();
            }
        }
    }

    /**
     * Finalizes without touching _statementCache, so closeStatementsFromCache can walk the cache
     * by index while it closes each statement.
     */
    private void closeStatementWithoutRemove(int stm)
    {
        if (stm != 0)
        {

            this.clearColumnMap(stm);
            this.sqlite3Finalize(stm);
        }
    }

    /**
     * Logs each statement still in the cache as not released, with its handle and SQL, and
     * finalizes it; the cache is cleared in one step after the loop, since removing entries inside
     * it would shift the indexes being read.
     */
    private void closeStatementsFromCache()
    {
        final int size = this._statementCache.size();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size; i++)
        {
            final int statement = this._statementCache.keyAt(i);
            final String query = this._statementCache.valueAt(i);
            stringBuilder.setLength(0);
            stringBuilder.append("Nie zwolnione zapytanie: (");
            stringBuilder.append(statement);
            stringBuilder.append(") ");
            stringBuilder.append(query);
            final String message = stringBuilder.toString();

            ExceptionHandler.logExceptionInFileOnly(new SQLException(message));

            this.closeStatementWithoutRemove(statement);
        }
        this._statementCache.clear();
        this.clearStatementColumnMap();
    }

    private void throwException(String string)
    {
        // Always throws: the given text is followed by the current native error message, so code
        // after a call to this method is never reached.
        final String message = this.errorMessage();
        throw new SQLException(String.format("%s %s", string, message));
    }

    private native String sqlite3AliasColumnName(int stm, int i);

    private native boolean sqlite3BindBlob(int stm, int column, byte[] value, int offset, int length);

    private native boolean sqlite3BindBlobString(int stm, int column, byte[] value, int offset, int length);

    private native boolean sqlite3BindDouble(int stm, int column, double value);

    private native boolean sqlite3BindInt(int stm, int column, int value);

    private native boolean sqlite3BindNull(int stm, int column);

    private native boolean sqlite3BindString(int stm, int column, String value);

    private native boolean sqlite3Close();

    private native int sqlite3ColumnCount(int stm);

    private native String sqlite3ColumnName(int stm, int i);

    private native int sqlite3ColumnType(int stm, int column);

    private native void sqlite3CreateCollation();

    /**
     * nArg is the SQL argument count and returnType is one of the strings passed by
     * addExtensionFunctions: int, text or real.
     */
    private native void sqlite3CreateFunction(String name, int nArg, String className, String methodName,
            String returnType);

    private native String sqlite3Errmsg();

    private native void sqlite3Finalize(int stm);

    private native byte[] sqlite3GetBlob(int stm, int column);

    private native double sqlite3GetDouble(int stm, int column);

    private native int sqlite3GetInt(int stm, int column);

    private native String sqlite3GetString(int stm, int column);

    private native void sqlite3Interrupt();

    /**
     * Returns false on failure, after which open logs the native message and throws.
     */
    private native boolean sqlite3Open(String databaseName, boolean cryptoDatabase);

    private native int sqlite3ParameterCount(int stm);

    private native int sqlite3ParameterIndex(int stm, String name);

    private native String sqlite3ParameterName(int stm, int index);

    /**
     * Returns a statement handle, with 0 meaning failure as prepareStatement checks.
     */
    private native int sqlite3Prepare(String query);

    private native void sqlite3Reset(int stm);

    /**
     * Returns a step result code that is compared with _sqliteRow, _sqliteDone and
     * _databaseMalformed.
     */
    private native int sqlite3Step(int stm);

    private native String sqlite3TableName(int stm);

}
