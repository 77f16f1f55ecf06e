/*
 * Wraps one prepared SQLite statement handle on a SQLite3 database, together with its query text
 * and a collection of named parameters. executeDataReader is the main path: it prepares the
 * statement unless a cached handle is already open, binds every parameter by name and declared
 * type, and wraps the handle in a SQLiteDataReader. executeNonQuery and executeScalar build on
 * that path, and executeScalar closes the handle when it finishes. The cached flag lets a command
 * reuse the open handle, the placeholder count and the indexes resolved for each parameter.
 * toString renders the query with its values substituted, and that text goes into the technical
 * part of database errors.
 */
package zallatia.data.sqlclient;

import android.database.SQLException;

import zallatia.common.Date;
import zallatia.common.Debug;
import zallatia.common.Logger;
import zallatia.common.Logger.LogType;
import zallatia.common.RoundUtils;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.data.IDataReader;
import zallatia.data.TableInfo;
import zallatia.sqlite3.DataTableInfo;
import zallatia.sqlite3.SQLite3;

import java.math.BigDecimal;
import java.util.Iterator;

@SuppressWarnings("nls")
class SQLiteCommand implements IDbCommand {

    private final SQLiteParameterCollection _parameterCollection;
    private String _query;
    private SQLite3 _database;
    /**
     * Native statement handle returned by prepareStatement; 0 means no statement is open, and
     * prepare, resetStatement and executeStatement check for 0 before using it.
     */
    private int _stm;
    /**
     * Number of placeholders in the current statement; -1 means it has not been read yet and makes
     * bindParameters ask the database. Each fresh prepare in executeDataReader sets it back to -1.
     */
    private int _parameterCount;
    /**
     * When true, executeDataReader keeps an open handle and bindParameters reuses stored parameter
     * indexes instead of looking each name up again.
     */
    private boolean _isCached;
    /**
     * Optional id that toString writes as a leading SQL comment.
     */
    private Integer _queryId;

    /**
     * Rejects a null or closed database with a LibraryException, so a command only ever holds a
     * database that was open when the command was created.
     */
    public SQLiteCommand(SQLite3 database) throws LibraryException {
        this._parameterCollection = new SQLiteParameterCollection();
        this._parameterCount = -1;
        if (database == null)
            throw new LibraryException(Dictionary
                    .getInstance()
                    .translate(
                            "0981c87a-1652-459a-842c-31aa00ffc938",
                            "Referencja do bazy danych nie może by nullem.",
                            ContextType.Error));
        if (!database.isOpen())
            throw new LibraryException(Dictionary
                    .getInstance()
                    .translate(
                            "0d64a21d-89d6-4128-a902-8934787ff27f",
                            "Połączenie do bazy danych jest zamknięte.",
                            ContextType.Error));
        this._database = database;
    }

    @Override
    public void addParameter(SQLiteParameter param) {
        this._parameterCollection.add(param);
    }

    @Override
    public void bindParameters() throws LibraryException {

        int idxParam = 0;
        int collectionOfParameters = _parameterCollection.size();
        String parameterName;
        int parameterIndex;
        Object parameterValue;
        SQLiteParameter parameter;
        // The count is read again unless caching is on and a count is already known from an
        // earlier binding.
        if (!_isCached || _parameterCount == -1) {
            _parameterCount = _database.getParameterCount(_stm);
        }
        for (int i = 0; i < _parameterCount; i++) {
            parameter = _parameterCollection.getParameter(idxParam++);
            parameterName = parameter.getName();
            // A stored nonzero index from an earlier binding skips the lookup by name. The
            // database reports 0 for a name that is not in the statement.
            if (_isCached && parameter.getParameterIndex() != null
                    && !parameter.getParameterIndex().equals(0))
                parameterIndex = parameter.getParameterIndex();
            else {
                parameterIndex = _database.getParameterIndex(_stm,
                        parameterName);
                // Stores the resolved index so a later cached execution can use it without a
                // lookup.
                if (parameterIndex > 0)
                    parameter.setParameterIndex(parameterIndex);
                // skip collection entries that do not occur in the statement
                while (parameterIndex == 0 && idxParam < collectionOfParameters) {
                    parameter = _parameterCollection.getParameter(idxParam++);
                    parameterName = parameter.getName();
                    parameterIndex = _database.getParameterIndex(_stm,
                            parameterName);
                    if (parameterIndex > 0)
                        parameter.setParameterIndex(parameterIndex);
                }
            }
            // Reached when neither this entry nor any entry after it appears in the statement.
            if (parameterIndex == 0)
                throw new LibraryException(Dictionary
                        .getInstance()
                        .translate(
                                "c20819fb-2168-43d4-b8f8-0c3c3536d3fd",
                                String.format(
                                        "Nie znaleziono parametru %s.",
                                        parameterName),
                                ContextType.Error));

            parameterValue = parameter.getValue();
            // A null value binds SQL NULL whatever type the parameter declares.
            if (parameterValue == null) {
                _database.bindNullValue(_stm, parameterIndex);
            } else {
                switch (parameter.getType()) {
                // The value is cast to byte[], so any other type throws ClassCastException; the
                // whole array is bound from offset 0.
                case Blob: {
                    byte[] parameterByteValue = (byte[]) parameter
                            .getValue();
                    this._database.bindBlobValue(this._stm, parameterIndex,
                            parameterByteValue, 0, parameterByteValue.length);
                    break;
                }
                case NULL: {
                    this._database.bindNullValue(this._stm, parameterIndex);
                    break;
                }
                // Real values bind as decimal text, not as floating point. toPlainString avoids
                // exponent notation, so a BigDecimal of 1E+3 binds as "1000". An unsupported type
                // throws in debug builds; otherwise it is logged and a null string is passed on.
                case Real: {
                    BigDecimal parameterRealValue = null;
                    if (parameterValue instanceof BigDecimal) {
                        parameterRealValue = (BigDecimal) parameterValue;
                    } else if (parameterValue instanceof String) {
                        parameterValue = ((String) parameterValue);
                        parameterRealValue = new BigDecimal(
                                (String) parameterValue);
                    } else if (parameterValue instanceof Integer) {
                        parameterRealValue = new BigDecimal(
                                (Integer) parameterValue);
                    } else if (parameterValue instanceof Double) {
                        // BigDecimal.valueOf uses the double's decimal string form, so 0.1 binds
                        // as "0.1". Floats go through toString, so 0.1f binds as "0.1".
                        parameterRealValue = BigDecimal.valueOf((Double) parameterValue);
                    } else if (parameterValue instanceof Float) {
                        parameterRealValue = new BigDecimal(parameterValue.toString());
                    } else {
                        if (Debug.isDebug())
                            throw new LibraryException(
                                    Dictionary
                                            .getInstance()
                                            .translate(
                                                    "d7a93623-7c18-4bb6-9058-89f72a2656d1",
                                                    "Nieobsługiwany typ wartości dla parametru typu Real!.",
                                                    ContextType.Error));
                        Logger.logMessage(
                                (LogType.Error),
                                "Nieobsługiwany typ wartości dla parametru typu Real!.");
                    }
                    String parameterStr = null;
                    // parameterRealValue is null only when the value type was unsupported.
                    if (parameterRealValue != null)
                        parameterStr = parameterRealValue.toPlainString();
                    this._database.bindStringValue(this._stm, parameterIndex,
                            parameterStr);
                    break;
                }
                // Accepts only BigDecimal and binds the text returned by
                // RoundUtils.roundValueToText. Any other type throws in debug builds; otherwise it
                // is logged and null is passed on.
                case Real2: {
                    String parameterRealValue = null;
                    if (parameterValue instanceof BigDecimal) {
                        parameterRealValue = RoundUtils
                                .roundValueToText((BigDecimal) parameterValue);
                    } else {
                        if (Debug.isDebug())
                            throw new LibraryException(
                                    Dictionary
                                            .getInstance()
                                            .translate(
                                                    "d7a93623-7c18-4bb6-9058-89f72a2656d1",
                                                    "Nieobsługiwany typ wartości dla parametru typu Real!.",
                                                    ContextType.Error));
                        Logger.logMessage(
                                (LogType.Error),
                                "Nieobsługiwany typ wartości dla parametru typu Real!.");
                    }
                    this._database.bindStringValue(this._stm, parameterIndex,
                            parameterRealValue);
                    break;
                }
                // Same handling as Real2, but the value is rounded with
                // RoundUtils.roundQuantityToText.
                case Real4: {
                    String parameterRealValue = null;
                    if (parameterValue instanceof BigDecimal) {
                        parameterRealValue = RoundUtils
                                .roundQuantityToText((BigDecimal) parameterValue);
                    } else {
                        if (Debug.isDebug())
                            throw new LibraryException(
                                    Dictionary
                                            .getInstance()
                                            .translate(
                                                    "2573122d-3ae9-4a26-960e-b0afcc31c917",
                                                    "Nieobsługiwany typ wartości dla parametru typu Real4!.",
                                                    ContextType.Error));
                        Logger.logMessage(
                                (LogType.Error),
                                "Nieobsługiwany typ wartości dla parametru typu Real4!.");
                    }
                    this._database.bindStringValue(this._stm, parameterIndex,
                            parameterRealValue);
                    break;
                }
                // Booleans bind as 1 or 0. A String must parse as an int, or Integer.valueOf
                // throws NumberFormatException. A Long binds its int value. Any other type is
                // only logged, and null is passed on.
                case Integer:
                case Boolean: {
                    Integer parameterIntValue = null;
                    if (parameterValue instanceof Integer) {
                        parameterIntValue = (Integer) parameterValue;
                    } else if (parameterValue instanceof Boolean) {
                        parameterIntValue = (Boolean) parameterValue ? 1 : 0;
                    } else if (parameterValue instanceof String) {
                        parameterIntValue = Integer
                                .valueOf((String) parameterValue);
                    } else if (parameterValue instanceof Long) {
                        parameterIntValue = ((Long) parameterValue).intValue();
                    }else {
                        Logger.logMessage(
                                (LogType.Error),
                                "Nieobsługiwany typ wartości dla parametru typu Integer/Boolean!.");
                    }
                    this._database.bindIntValue(this._stm, parameterIndex,
                            parameterIntValue);
                    break;
                }
                // Any value binds through toString, so an Integer 5 binds as the text "5".
                case Text: {
                    this._database.bindStringValue(this._stm, parameterIndex,
                            parameterValue.toString());
                    break;
                }
                // Accepts a Date, or a String that SqlDateFormatter can parse. Any other type
                // fails the String cast inside the try, and the error is rethrown as a
                // LibraryException carrying the localized message.
                case DateTime: {
                    Date parameterDateValue;
                    if (parameterValue instanceof Date)
                        parameterDateValue = (Date) parameterValue;
                    else {
                        try {
                            parameterDateValue = SqlDateFormatter
                                    .parse((String) parameterValue);
                        } catch (Exception e) {
                            throw new LibraryException(e.getLocalizedMessage());
                        }
                    }
                    this._database.bindDateTimeValue(this._stm, parameterIndex,
                            parameterDateValue);
                    break;
                }
                // Declared types not handled above bind nothing in this method.
                default: {
                    break;
                }
                }
            }
        }
    }

    @Override
    public void cancel() {

        this._database.cancelQuery();
    }

    @Override
    public void closeCommand() {

        // Stores the handle value that closeStatement returns, so later checks of _stm against 0
        // follow the state that call leaves.
        this._stm = this._database.closeStatement(this._stm);
    }

    @Override
    public IDataReader executeDataReader() throws LibraryException {

        SQLiteDataReader reader = null;
        if (this._query == null)
            throw new LibraryException(
                    Dictionary
                            .getInstance()
                            .translate(
                                    "4820c124-5799-4df2-8d41-bbb37c66fe5e",
                                    "Zapytanie nie może być nullem.",
                                    ContextType.Error));

        try {
            // A new handle is prepared when caching is off or no handle is open; a new handle
            // forces the placeholder count to be read again during binding.
            if (!this.isCached() || this._stm == 0) {
                this._stm = this._database.prepareStatement(this._query);
                _parameterCount = -1;
            }
            this.bindParameters();
            // The reader receives the same handle that the command keeps in _stm.
            reader = new SQLiteDataReader(this._database, this._stm);
        } catch (SQLException ex) {
            handleSqlException(ex);
        }
        return reader;
    }

    @Override
    public void executeNonQuery() throws LibraryException {

        // Runs the statement by advancing the reader one step; any rows it returns are ignored.
        IDataReader reader = this.executeDataReader();
        reader.read();
    }

    @Override
    public Object executeScalar() throws LibraryException {

        Object returnVal = null;
        try {
            IDataReader reader = this.executeDataReader();
            if (reader.read()) {
                returnVal = reader.getValue(0);
                if (returnVal != null && returnVal instanceof Double) {
                    // Same decimal conversion as for Real parameters.
                    returnVal = BigDecimal.valueOf((Double) returnVal);
                }
            }
        } catch (SQLException ex) {
            handleSqlException(ex);
        } finally {
            this._stm = this._database.closeStatement(this._stm);
        }
        return returnVal;
    }

    @Override
    public void executeStatement() {

        // Steps the open handle once and does nothing when no statement is prepared.
        if (this._stm != 0)
            this._database.nextStep(this._stm);
    }

    @Override
    public SQLiteParameterCollection getParameterCollection() {

        return this._parameterCollection;
    }

    @Override
    public TableInfo getTableinfo(String tableName) throws LibraryException {

        // Builds a new DataTableInfo on the same database for each call.
        DataTableInfo dti = new DataTableInfo(this._database);
        return dti.getTableInfo(tableName);
    }

    @Override
    public boolean isCached() {

        return this._isCached;
    }

    @Override
    public void setCached(boolean value) {

        this._isCached = value;
    }

    @Override
    public void prepare() throws LibraryException {

        if (this._stm != 0)
            throw new LibraryException(
                    Dictionary
                            .getInstance()
                            .translate(
                                    "a414f013-584b-4030-a471-30c354ad3098",
                                    "Istnieje już otwarte zapytanie.",
                                    ContextType.Error));
        this._stm = this._database.prepareStatement(this._query);
    }

    @Override
    public void resetStatement() {
        // Rewinds the open statement so it can run again; does nothing when no handle is open.
        if (this._stm != 0)
            this._database.resetStatement(this._stm);
    }

    @Override
    public void setCommandId(Integer value) {
        _queryId = value;
    }

    @Override
    public void setCommandText(String text) {

        this._query = text;
        this._database.rememberQueryIfInTransaction(text);
    }

    @Override
    public String toString() {
        if (this._query == null)
            return null;
        StringBuilder sb = new StringBuilder();
        if (this._queryId != null) {
            sb.append("/* ");
            sb.append("QueryId: ");
            sb.append(this._queryId);
            sb.append(" */\n");
        }
        String queryStr = this._query;
        if (!this._parameterCollection.isEmpty()) {
            Iterator<SQLiteParameter> parameterList = this._parameterCollection
                    .iterator();
            StringBuilder parameterSb = new StringBuilder();
            while (parameterList.hasNext()) {
                SQLiteParameter p = parameterList.next();
                // One builder is reused for all parameters and is cleared at the start of each
                // iteration.
                parameterSb.setLength(0);
                String parameterName = p.getName();
                Object value = p.getValue();
                if (value == null) {
                    queryStr = queryStr.replace(parameterName, "null");
                } else {
                    switch (p.getType()) {
                    case Boolean: {
                        Integer valueInt = null;
                        try {
                            valueInt = (Integer) Binding.convertValue(value,
                                    Integer.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If conversion through Binding fails, the stack trace is printed and the
                        // parameter name stays in the text.
                        if (valueInt != null) {
                            queryStr = queryStr.replace(parameterName,
                                    valueInt.toString());
                        }
                        break;
                    }
                    case Real2:
                    case Real4:
                    case Real:
                    case Blob:
                    case Integer: {
                        queryStr = queryStr.replace(parameterName,
                                value.toString());
                        break;
                    }
                    case NULL: {
                        queryStr = queryStr.replace(parameterName, "null");
                        break;
                    }
                    case Text: {

                        parameterSb.append("'").append(value).append("'");
                        queryStr = queryStr.replace(parameterName,
                                parameterSb);
                        break;
                    }
                    case DateTime: {
                        // Date values are written with SqlDateFormatter; any other value is quoted
                        // as it is.
                        if (value instanceof Date)
                            parameterSb
                                    .append("'")
                                    .append(SqlDateFormatter
                                            .format(((Date) value))).append("'");
                        else {
                            parameterSb.append("'").append(value).append("'");
                        }
                        queryStr = queryStr.replace(parameterName,
                                parameterSb);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
        sb.append(queryStr);
        return sb.toString();
    }

    /**
     * Always throws. The exception carries a translated message for the user and a technical text
     * with the driver message and the toString rendering of the query, and keeps the original
     * exception as its cause.
     */
    private void handleSqlException(SQLException ex) throws LibraryException {
        String errorText = "Nie można wykonać zapytania typu DataReader: \n"
                + "Powód: " + ex.getMessage() + "\n" + this.toString();
        String userErrorText = Dictionary
                .getInstance()
                .translate("d83ed312-559d-4c32-85b8-7a46615dc73c",
                        "Błąd związany z bazą danych.", ContextType.Error);
        throw new LibraryException(userErrorText, errorText, ex);
    }

}
