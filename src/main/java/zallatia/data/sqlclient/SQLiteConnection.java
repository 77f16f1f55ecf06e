/*
 * Represents a database connection on the object returned by SQLite3.getInstance(). It keeps the
 * connection string and encryption flag used when opening, and creates commands on that same
 * database object. Transactions nest by counting: only the outermost begin and the last matching
 * commit reach the database. A rollback at any depth rolls back at the database and clears the
 * count. The reported state depends only on whether the database is open.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.sqlite3.SQLite3;

class SQLiteConnection implements IDbConnection {

    private final SQLite3 _database;
    private String _name;
    private String _connectionString;
    private boolean _cryptoDatabase;
    /**
     * Nesting depth of beginTransaction calls; 0 means no transaction is active.
     */
    private int _transactionCount;

    SQLiteConnection(String connectionString, boolean cryptoDatabase) {
        this._connectionString = connectionString;
        this._cryptoDatabase = cryptoDatabase;
        this._database = SQLite3.getInstance();
    }

    @Override
    public synchronized void beginTransaction() {

        // For begin, begin, commit, commit, the database begins on the first call and commits only
        // on the second commit, when the count is 1.
        if (this._transactionCount == 0)
            this._database.beginTransaction();
        this._transactionCount++;
    }

    @Override
    public void close() throws Exception {

        this._database.close();
    }

    @Override
    public synchronized void commitTransaction() {

        if (this._transactionCount == 1)
            this._database.commitTransaction();
        // A commit without an open transaction leaves the count at 0.
        if (this._transactionCount > 0)
            this._transactionCount--;
    }

    @Override
    public void create(String name) throws LibraryException {

        // Records the name as the unique id, then opens the database.
        this.setUniqueId(name);
        this.open();
    }

    @Override
    public IDbCommand createCommand() throws LibraryException {

        return new SQLiteCommand(this._database);
    }

    @Override
    public String getConnectionString() {

        return this._connectionString;
    }

    @Override
    public void setConnectionString(String value) {

        this._connectionString = value;
    }

    @Override
    public ConnectionState getState() {

        ConnectionState result = ConnectionState.Closed;
        if (this._database.isOpen())
            result = ConnectionState.Open;
        return result;
    }

    @Override
    public String getUniqueId() {

        return this._name;
    }

    @Override
    public void setUniqueId(String value) {

        this._name = value;
    }

    @Override
    public boolean isTransactionActive() {

        return this._transactionCount > 0;
    }

    @Override
    public void open() throws LibraryException {

        // Opens only a closed database, and throws if it is still not open after the attempt.
        if (!this._database.isOpen()) {
            this._database.open(
                    this._connectionString,
                    this._cryptoDatabase);
            if (!this._database.isOpen()) {
                throw new LibraryException(
                        Dictionary
                                .getInstance()
                                .translate(
                                        "9f64c196-111c-40fc-994a-173c1072f592",
                                        "Nie można otworzyć połączenia z bazą danych.",
                                        ContextType.Error));
            }

        }
    }

    @Override
    public synchronized void rollbackTransaction() {

        // Rolls back at any depth and resets the count to 0, so later commits from outer levels do
        // nothing at the database.
        if (this._transactionCount > 0) {
            this._database.rollbackTransaction();
            this._transactionCount = 0;
        }
    }

    SQLite3 getDatabase() {

        return this._database;
    }
}
