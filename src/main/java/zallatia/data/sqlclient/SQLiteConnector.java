/*
 * Runs SQL against a SQLite connection. Each execute method builds a command from the query's
 * template and id, registers the query's typed parameters and binds their values. It then fills a
 * DataTable, returns a reader or a scalar, or executes without results. All execution is
 * serialized on one lock object shared by every connector instance, and the latest command is kept
 * in _command so cancel, getTableInfo and the executeOneRow cleanup can reach it. Multi-queries
 * run one statement once per parameter value set. A statement cache keyed by query text is wired
 * into executeNonQuery and the transaction methods, but it applies only when CacheEnabled is true
 * and a transaction is active.
 */
package zallatia.data.sqlclient;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IDataReader;
import zallatia.data.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SQLiteConnector extends DbConnector {

    /**
     * Gates the statement cache; while this is false, couldCacheStatement returns false, so every
     * single-query command is created fresh and never cached.
     */
    private static final boolean CacheEnabled = Boolean.FALSE;
    /**
     * Static, so every connector instance locks on this same object and no two connectors run
     * statements at the same time.
     */
    private static final Object _sync = new SQLiteConnector();
    /**
     * Maps query template text to an open cached command, in insertion order. Only createCommand
     * fills it, when caching is allowed; it is emptied on commit or rollback once no transaction
     * remains active.
     */
    private Map<String, IDbCommand> _singleQueryCache = new LinkedHashMap<>();
    /**
     * Most recent command created by an execute method; each call overwrites it, and later calls
     * rely on it to cancel, close or read table info.
     */
    private IDbCommand _command;

    /**
     * Used only to create the _sync lock object, so _dbConnection stays unset on that instance.
     */
    private SQLiteConnector() {
    }

    /**
     * getConnectionString rejects null credentials before cryptoDatabase is read, so a null
     * argument yields a LibraryException instead of a NullPointerException.
     */
    SQLiteConnector(DbCredentials credentials) throws LibraryException {
        String connectionString = getConnectionString(credentials);
        boolean enableCrypto = credentials.cryptoDatabase();
        _dbConnection = new SQLiteConnection(connectionString, enableCrypto);
    }

    /**
     * Binds value set number i by name: with parameters a and b and i = 2, each takes the third
     * value recorded for its name. Throws when the command has no parameters, so prepareParameter
     * must run first.
     */
    private static void bindParameter(DbExecuteMultiQuery query, IDbCommand command, int i) throws LibraryException {
        SQLiteParameterCollection parameterCollection = command.getParameterCollection();
        if (parameterCollection.isEmpty()) {
            throw new LibraryException(Dictionary.getInstance().translate("dc5acedc-883a-4250-ba10-27b41cfb620d","Parameter collection cannot be null or empty.", ContextType.Error));
        }

        for (SQLiteParameter item : parameterCollection) {
            item.setValue(query.getValueByName(item.getName(), i));
        }
    }

    /**
     * Binds by position: parameter k takes the query's k-th value, so the iterator order used by
     * prepareParameter must match the query's value order.
     */
    private static void bindParameter(DbExecuteSingleQuery query, IDbCommand command) throws LibraryException {
        SQLiteParameterCollection parameterCollection = command.getParameterCollection();
        if (parameterCollection == null) {
            throw new LibraryException(Dictionary.getInstance().translate("dc5acedc-883a-4250-ba10-27b41cfb620d","Kolekcja parametrów nie może być nullem.", ContextType.Error));
        }

        int parameterCount = parameterCollection.size();
        for (int index = 0; index < parameterCount; index++) {
            SQLiteParameter parameter = parameterCollection.getParameter(index);
            Object value = query.getValueByIndex(index);
            parameter.setValue(value);
        }
    }

    /**
     * Adds one parameter per query parameter, with name and type only; values stay null until a
     * bindParameter call. Calling it twice on one command would register every parameter twice.
     */
    private static void prepareParameter(DbExecuteQuery query, IDbCommand command) {
        Iterator<DbParameter> parameters = query.getParametersIterator();
        while (parameters.hasNext()) {
            DbParameter item = parameters.next();
            SQLiteParameter parameter = new SQLiteParameter(item.getName(), item.getType());
            command.addParameter(parameter);
        }
    }

    @Override
    public void cancel() {
        if(_command != null) {
            _command.cancel();
        }
    }

    @Override
    public void commitTransaction() {
        // After the base commit, cached commands are closed and dropped only if the connection
        // reports no transaction still active.
        super.commitTransaction();
        if (!_dbConnection.isTransactionActive()) {
            closeAndClearSingleQueryCache();
        }
    }

    @Override
    public List<DataTable> executeDataTable(DbExecuteMultiQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        // One table per value set, in order; a query with zero value sets returns an empty list
        // without running the statement.
        List<DataTable> result = new ArrayList<>();
        synchronized (_sync) {
            _command = _dbConnection.createCommand();
            _command.setCommandText(query.getQueryTemplate());
            _command.setCommandId(query.getQueryId());

            prepareParameter(query, _command);
            int size = query.getParameterValueCount();
            // With 3 value sets the same command is rebound and run three times, giving three
            // tables.
            for (int i = 0; i < size; i++) {
                DataTable itemResult = new DataTable();
                bindParameter(query, _command, i);
                DataAdapter.fillTableFromCommand(_command, itemResult);
                result.add(itemResult);
            }
        }

        return result;
    }

    @NonNull
    @Override
    public DataTable executeDataTable(DbExecuteSingleQuery query) throws LibraryException {

        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        DataTable result = new DataTable();
        synchronized (_sync) {
            _command = _dbConnection.createCommand();
            _command.setCommandText(query.getQueryTemplate());
            _command.setCommandId(query.getQueryId());

            prepareParameter(query, _command);
            bindParameter(query, _command);
            DataAdapter.fillTableFromCommand(_command, result);
        }

        return result;
    }

    @Override
    public DataTable executeDataTable(String query) throws LibraryException {
        // Wraps raw SQL text as a single query so it takes the same path as a parameterized one.
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query, false);
        return executeDataTable(dbExecuteSingleQuery);
    }

    @Override
    public void executeNonQuery(DbExecuteMultiQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        synchronized (_sync) {
            try {
                _command = _dbConnection.createCommand();
                _command.setCommandText(query.getQueryTemplate());
                _command.setCommandId(query.getQueryId());
                // The statement is prepared once; each loop pass then resets it, binds that pass's
                // values and executes, in that order.
                _command.prepare();

                prepareParameter(query, _command);
                int size = query.getParameterValueCount();
                for (int i = 0; i < size; i++) {
                    bindParameter(query, _command, i);
                    _command.resetStatement();
                    _command.bindParameters();
                    _command.executeStatement();
                }
            } finally {
                // Closes the command whether the loop finished or a bind or execute failed.
                _command.closeCommand();
            }
        }
    }

    @Override
    public void executeNonQuery(DbExecuteSingleQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        synchronized (_sync) {
            IDbCommand command = null;
            try {
                // Returns either a cached command or a new one that already has its parameters
                // registered.
                command = getCommand(query);
                bindParameter(query, command);
                command.executeNonQuery();
            } finally {
                // Cached commands stay open for reuse until commitTransaction closes them; all
                // others are closed here.
                if (command != null && command.isCached() == false) {
                    command.closeCommand();
                }
            }
        }
    }

    @Override
    public void executeNonQuery(String query) throws LibraryException {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query, false);
        executeNonQuery(dbExecuteSingleQuery);
    }

    @Override
    public List<DataRow> executeOneRow(DbExecuteMultiQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        List<DataRow> result = new ArrayList<>();
        synchronized (_sync) {
            try {
                // The lock is reentrant, so this nested call works; it leaves _command set to the
                // command it created, which the finally block closes.
                List<DataTable> dataTableList = executeDataTable(query);
                if (dataTableList != null) {
                    for (DataTable dataTable : dataTableList) {
                        DataRowCollection rowList = dataTable.getRows();
                        if (rowList != null && !rowList.isEmpty()) {
                            // Only the first row of each table is kept; tables without rows add
                            // nothing, so the list can be shorter than the number of value sets.
                            result.add(rowList.get(0));
                        }
                    }
                }
            } finally {
                _command.closeCommand();
            }

            return result;
        }
    }

    @Override
    public DataRow executeOneRow(DbExecuteSingleQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        // Stays null when the query returns no rows.
        DataRow result = null;
        synchronized (_sync) {
            try {
                DataTable dataTable = executeDataTable(query);
                if (dataTable != null) {
                    DataRowCollection rowList = dataTable.getRows();
                    if (rowList != null && !rowList.isEmpty()) {
                        result = rowList.get(0);
                    }
                }
            } finally {
                _command.closeCommand();
            }

            return result;
        }
    }

    @Override
    public DataRow executeOneRow(String query) throws LibraryException {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query, false);
        return executeOneRow(dbExecuteSingleQuery);
    }

    @Override
    public IDataReader executeReader(DbExecuteSingleQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        // On success the command is left open because the returned reader reads through it, so the
        // caller must close the reader. Only a LibraryException closes the command here.
        synchronized (_sync) {
            try {
                _command = _dbConnection.createCommand();
                _command.setCommandText(query.getQueryTemplate());
                _command.setCommandId(query.getQueryId());
                prepareParameter(query, _command);
                bindParameter(query, _command);
                IDataReader result = _command.executeDataReader();
                return result;
            } catch (LibraryException e) {
                _command.closeCommand();
                throw e;
            }
        }
    }

    @Override
    public IDataReader executeReader(String query) throws LibraryException {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query, false);
        return executeReader(dbExecuteSingleQuery);
    }

    @Override
    public Object executeScalar(DbExecuteSingleQuery query) throws LibraryException {
        if (query == null) {
            throw new LibraryException(Dictionary.getInstance().translate("4820c124-5799-4df2-8d41-bbb37c66fe5e", "Zapytanie nie może być nullem.", ContextType.Error));
        }

        synchronized(_sync) {
            _command = _dbConnection.createCommand();
            _command.setCommandText(query.getQueryTemplate());
            _command.setCommandId(query.getQueryId());
            prepareParameter(query, _command);
            bindParameter(query, _command);
            Object result = _command.executeScalar();
            return result;
        }
    }

    @Override
    public Object executeScalar(String query) throws LibraryException {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query, false);
        return executeScalar(dbExecuteSingleQuery);
    }

    @Override
    public ProviderType getDatabaseProvider() {
        return ProviderType.SqlLite;
    }

    @Override
    public TableInfo getTableInfo(String name) throws LibraryException {
        // Reads through the latest command, so an execute method must have run on this connector
        // first; otherwise _command is null.
        return _command.getTableinfo(name);
    }

    @Override
    public void rollbackTransaction() {
        // After the base rollback, the cache is emptied once no transaction remains active.
        super.rollbackTransaction();
        if (!_dbConnection.isTransactionActive()) {
            clearSingleQueryCache();
        }
    }

    private void clearSingleQueryCache() {
        _singleQueryCache.clear();
    }

    private void closeAndClearSingleQueryCache() {
        for(IDbCommand command : _singleQueryCache.values()) {
            command.closeCommand();
        }
        clearSingleQueryCache();
    }

    /**
     * True only when caching is switched on and the connection has an active transaction.
     */
    private boolean couldCacheStatement() {
        return CacheEnabled && _dbConnection.isTransactionActive();
    }

    /**
     * A cacheable query's command is marked cached and stored under its template text; any other
     * command becomes _command. Exceptions are logged, not rethrown, so the returned command may
     * be null or only partly set up.
     */
    private IDbCommand createCommand(DbExecuteSingleQuery query) {
        IDbCommand command = null;
        try {
            command = _dbConnection.createCommand();
            String queryText = query.getQueryTemplate();
            command.setCommandText(queryText);
            command.setCommandId(query.getQueryId());

            if (couldCacheStatement() && query.canBeCached()) {
                command.setCached(Boolean.TRUE);
                _singleQueryCache.put(queryText, command);
            } else {
                _command = command;
            }
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }

        return command;
    }

    private IDbCommand getCommand(DbExecuteSingleQuery query) {
        IDbCommand result = null;

        // Looks in the cache only under the same condition in which createCommand stores commands
        // there.
        if (couldCacheStatement() && query.canBeCached()) {
            String queryText = query.getQueryTemplate();
            result = _singleQueryCache.get(queryText);
        }

        // A new command gets its parameters registered; a cache hit already has them from its
        // first creation, so it is only reset.
        if (result == null) {
            result = createCommand(query);
            prepareParameter(query, result);
        } else if(result.isCached()) {
            result.resetStatement();
        }

        return result;
    }

    private String getConnectionString(DbCredentials credentials) throws LibraryException {
        if (credentials == null) {
            throw new LibraryException(Dictionary.getInstance().translate("2d798796-611b-49fa-b45f-896cdf79cb83", "Parametry połączenia z bazą danych nie mogą być nullem.", ContextType.Error));
        }

        // The database name itself serves as the connection string.
        return credentials.getDatabaseName();
    }
}
