/*
 * Prepares and applies the local SQLite side of a replication run, built around a SynchState
 * column on each synchronised table and a SynchDeleteLog of deleted keys. Triggers created for the
 * upload tables mark rows as inserted, updated or deleted. The mark and after methods move those
 * states through a possibly-committed phase and back to 0, dropping the triggers around each bulk
 * change and recreating them from scripts kept in SynchTrigger. Download runs as a begin call,
 * then one deleteRow or insertOrUpdateRow per received row, then the matching end call; upload
 * runs as a prepareUpload call, then uploadNewRows. Statement handles, column lists and builders
 * live in fields reused by every such call, so each begin or prepare step must finish its row
 * calls before the next one starts.
 */
package zallatia.replication;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.Toast;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Date;
import zallatia.common.ValueEncoder;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.data.ColumnInfo;
import zallatia.data.DbType;
import zallatia.data.TableInfo;
import zallatia.replication.ProtocolSettings.ReplicationTypes;
import zallatia.sqlite3.DataTableInfo;
import zallatia.sqlite3.SQLite3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mixes stateless query helpers with scratch fields that carry statement handles, column types and
 * index lists from a begin or prepare call to the row calls that follow it.
 */
public class ReplicationDataService
        {

            /**
             * Ends inside an open parenthesis: callers append the publication id and a closing
             * ")", so id 5 yields "SynchTableId in (select ... and spl.SynchPublicationId = 5)",
             * limiting a statement to tables whose publication line allows download.
             */
            private static final String PUBLICATION_WHERE_PART = "SynchTableId in (select spl.SynchTableId from SynchPublicationLine spl where spl.IsDownloadEnable = 1 and spl.SynchPublicationId = ";

            //REMOVE/RESTORE TRIGGERS STRING
            private static final String DROP_TRIGGER_QUERY = "select 'drop trigger if exists ' || Name from SynchTrigger";
            /**
             * With DROP_TRIGGER_QUERY, which turns each stored name into a "drop trigger if
             * exists" statement, this forms a pair run through executeStatements: the first drops
             * the stored triggers and this one recreates them from their saved CREATE text.
             */
            private static final String SELECT_TRIGGER_SCRIPT_QUERY = "select Script from SynchTrigger";
            /**
             * Copies the name and SQL of every live trigger matching T%_Synch% into SynchTrigger;
             * the TI_Synch_, TU_Synch_ and TD_Synch_ names built below all match the pattern.
             * SynchTrigger then becomes the definition list that the restore and count methods
             * use.
             */
            private static final String INSERT_TRIGGERS_QUERY = "INSERT INTO SynchTrigger (Name, Script) SELECT name, sql FROM sqlite_master WHERE type = 'trigger' AND name LIKE 'T%_Synch%'";

            /**
             * Counts live synchronisation triggers; checkSynchTriggers compares it with the number
             * of stored definitions to detect missing ones.
             */
            private static final String TRIGGER_COUNT_QUERY = "select count(*) from sqlite_master where type = 'trigger' and name like 'T%_Synch%';";
            private static final String TRIGGER_COUNT_FROM_DEFINITION_QUERY = "select count(*) from SynchTrigger;";

            /**
             * Upload-enabled tables that createSynchTriggers equips with triggers; column 0 is the
             * id written into the delete trigger, column 1 the table name.
             */
            private static final String SELECT_UPLOAD_TABLES = "select SynchTableId, Name from SynchTable where IsUploadEnable = 1";
            /**
             * Tables emptied by afterUpload once their rows are sent; dbo_SessionLog is skipped
             * there even when flagged.
             */
            private static final String SELECT_TABLES_WHERE_CLEAR_AFTER_UPLOAD_QUERY = "select Name from SynchTable where ClearAfterUpload = 1";
            private static final String DELETE_FROM_SYNCHDELETELOG_QUERY = "delete from SynchDeleteLog";

            //GET DOWNLOAD/UPLOAD TABLES STRING

            private static final String GET_DOWNLOAD_TABLES_QUERY = "select SynchTableId, Name, LastSynchDate, ContainMultimedia, MultimediaColumn, MultimediaExtensionColumn, DownloadTimeRate, UploadTimeRate from SynchTable where IsDownloadEnable = 1 order by DownloadSequence, SynchTableId ";
            /**
             * Same column list as the query above except that column 2 is
             * LastSynchDateWithoutMultimedia. getSynchTableInfo reads all five table queries by
             * position, so each must keep this order: id, name, date, multimedia flag, multimedia
             * column, extension column, download rate, upload rate.
             */
            private static final String GET_DOWNLOAD_TABLES_WITHOUT_MULTIMEDIA_QUERY = "select SynchTableId, Name, LastSynchDateWithoutMultimedia, ContainMultimedia, MultimediaColumn, MultimediaExtensionColumn, DownloadTimeRate, UploadTimeRate from SynchTable where IsDownloadEnable = 1 order by DownloadSequence, SynchTableId ";
            private static final String GET_UPLOAD_TABLES_QUERY = "select SynchTableId, Name, LastSynchDate, ContainMultimedia, MultimediaColumn, MultimediaExtensionColumn, DownloadTimeRate, UploadTimeRate from SynchTable where IsUploadEnable = 1 order by UploadSequence, SynchTableId ";

            private static final String SYNCH_PUBLICATION_DOWNLOAD_TABLES_QUERY = "select st.SynchTableId, st.Name, datetime('1970-01-01 00:00:00.000') as LastSynchDate, st.ContainMultimedia, st.MultimediaColumn, st.MultimediaExtensionColumn, ifnull(spl.DownloadTimeRate, st.DownloadTimeRate) as DownloadTimeRate, ifnull(spl.UploadTimeRate, st.UploadTimeRate) as UploadTimeRate from SynchTable st inner join SynchPublicationLine spl on st.SynchTableId = spl.SynchTableId where spl.SynchPublicationId = @SynchPublicationId and spl.IsDownloadEnable = 1 order by st.DownloadSequence, st.SynchTableId ";
            /**
             * Same as the download variant but filtered on IsUploadEnable and ordered by
             * UploadSequence.
             */
            private static final String SYNCH_PUBLICATION_UPLOAD_TABLES_QUERY = "select st.SynchTableId, st.Name, datetime('1970-01-01 00:00:00.000') as LastSynchDate, st.ContainMultimedia, st.MultimediaColumn, st.MultimediaExtensionColumn, ifnull(spl.DownloadTimeRate, st.DownloadTimeRate) as DownloadTimeRate, ifnull(spl.UploadTimeRate, st.UploadTimeRate) as UploadTimeRate from SynchTable st inner join SynchPublicationLine spl on st.SynchTableId = spl.SynchTableId where spl.SynchPublicationId = @SynchPublicationId and spl.IsUploadEnable = 1 order by st.UploadSequence, st.SynchTableId ";

            private static final String SELECT_UPLOAD_TABLE = "Select exists(select 1 from @TableName where SynchState in (2, 20, 21)) as hasInsertRows, exists(select 1 from @TableName where SynchState in (1, 10, 21)) as hasUploadRows, exists(select 1 from SynchDeleteLog where SynchTableId = @SynchTableId) as hasDeletedRows ";
            /**
             * The table id is appended as an integer literal by prepareStatementForKeyValues.
             */
            private static final String SELECT_KEY_VALUES_QUERY = "select KeyValues from SynchDeleteLog where SynchTableId = ";
            private static final String UPDATE_SERVICE_LOGIN_INFO_QUERY = "update ServiceLoginInfo set ServiceLogin = @ServiceLogin";
            /**
             * Updates every row of dbo_AppUser, since there is no WHERE clause. Parameters are
             * bound by position in order of appearance (1 Login, 2 Password, 3 IsSuperUser, 4
             * DictionaryId); ifnull keeps the stored DictionaryId when the bound language is null.
             */
            private static final String UPDATE_USER_INFO_QUERY = "update dbo_AppUser set Login = @Login, Password = @Password, IsSuperUser = @IsSuperUser, DictionaryId = ifnull(@DictionaryId, DictionaryId)";
            private static final String UPDATE_USER_LANGUAGE_QUERY = "update dbo_AppUser set DictionaryId = ifnull(@DictionaryId, DictionaryId)";
            private static final String CHECK_IF_DATABASE_IS_NOT_EMPTY_QUERY = "select PartyRoleId from dbo_AppUser limit 1";
            /**
             * Writes into the single SynchInfo row with id 1; saveReplicationInfo binds begin as
             * 1, end as 2, upload bytes as 3 and download bytes as 4.
             */
            private static final String INSERT_REPLICATION_INFO_STRING = "update SynchInfo set LastSynchDateBegin = @LastSynchDateBegin, LastSynchDateEnd = @LastSynchDateEnd, LastUploadBytes = @LastUploadBytes, LastDownloadBytes = @LastDownloadBytes, SynchResult = 1 where SynchInfoId = 1";

            /**
             * Scratch builder for the download delete, insert/update and upload select texts; each
             * user resets its length before writing.
             */
            private final StringBuilder _builder = new StringBuilder();
            /**
             * Positions of key columns recorded by the last begin or prepare call and passed on to
             * Response or Message; prepareUploadUpdate stores select-list positions, the other
             * callers table column indexes.
             */
            private final List<Integer> _columnPrimaryKeyIndex = new ArrayList<>();
            /**
             * Replication types of the columns in the last prepared statement, in parameter or
             * select order. The prepareUpload methods return this same list, so a later prepare
             * call rewrites what an earlier caller holds.
             */
            private final List<ReplicationTypes> _columns = new ArrayList<>();
            private final StringBuilder _fieldsSb = new StringBuilder();
            private final StringBuilder _paramsSb = new StringBuilder();
            /**
             * Schemas by table name, filled on first use by getTableInfo and never cleared, so a
             * schema change after the first lookup is not seen by this instance.
             */
            private final Map<String, TableInfo> _tableInfoMap = new HashMap<>();
            /**
             * Key-column types gathered by prepareUploadUpdate before they are appended after the
             * other columns.
             */
            private final List<ReplicationTypes> _tempColumn = new ArrayList<>();
            protected final SQLite3 _database = SQLite3.getInstance();
            /**
             * Created lazily by initializeTriggerBuilder and shared by getPrimaryKey and the three
             * trigger builders; each resets it and takes toString before the next one writes.
             */
            private StringBuilder _triggerBuilder;
            private DataTableInfo _dataTableInfo = new DataTableInfo(_database);
            /**
             * Download statement handles; 0 means no statement is open, which disposeCommands
             * checks before closing.
             */
            private int _downloadDeleteStm;
            private int _downloadInsertUpdateStm;
            /**
             * Column indexes of the multimedia content and of its extension for the current table;
             * null when the table has none or the current statement does not carry them.
             */
            private Integer _multimediaColumnIndex;
            private Integer _multimediaExtensionColumnIndex;
            /**
             * Select statement built by prepareUploadInsert or prepareUploadUpdate, run and closed
             * by uploadNewRows.
             */
            private int _uploadStm;

            /**
             * The field initialisers do the setup: they fetch the SQLite3 singleton and a
             * DataTableInfo bound to it.
             */
            public ReplicationDataService() throws LibraryException {}

            /**
             * Maps a column's storage type to the letter code used in replication messages; a NULL
             * type is sent like Text, and any type outside the listed cases fails with a
             * translated ReplicationException.
             */
            protected static ReplicationTypes typeToReplType(DbType type) throws LibraryException, ReplicationException {
                ReplicationTypes ret;
                switch (type) {
                    case Text:
                        ret = ReplicationTypes.C;
                        break;
                    case Boolean:
                        ret = ReplicationTypes.B;
                        break;
                    case Integer:
                        ret = ReplicationTypes.I;
                        break;
                    case Real:
                        ret = ReplicationTypes.F;
                        break;
                    case DateTime:
                        ret = ReplicationTypes.D;
                        break;
                    case Blob:
                        ret = ReplicationTypes.Y;
                        break;
                    case NULL:
                        ret = ReplicationTypes.C;
                        break;
                    default:
                        throw new ReplicationException(Dictionary.getInstance().translate("cacf9d66-ac5f-4b55-9114-e19a6fb0c152", "Unknown type.", ContextType.Error));
                }

                return ret;
            }

            /**
             * Runs after a download has been applied: clears the delete log, then stamps the
             * download date. connectionQuality 1 takes the multimedia path and any other value the
             * lite path. Every failure, including a NullPointerException from a null
             * connectionQuality, is rethrown as ReplicationException with AfterDownloadError.
             */
            public void afterDownload(String lastSynchDate, Integer connectionQuality, Integer publicationId) throws ReplicationException {
                try {

                    StringBuilder queryBuilder = new StringBuilder(DELETE_FROM_SYNCHDELETELOG_QUERY);

                    // Without a publication the whole delete log is cleared; with one, only
                    // entries of that publication's download tables.
                    if (publicationId != null) {
                        queryBuilder.append(" where ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                    }

                    _database.execSql(queryBuilder.toString());

                    if (connectionQuality.equals(1)) {
                        afterMultimediaDownload(lastSynchDate, publicationId);
                    } else {
                        afterLiteDownload(lastSynchDate, publicationId);
                    }
                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().translate("b7910167-f68c-43f6-b040-e7e849ad4194", "After download error.", ContextType.Error), ex, ReplicationState.AfterDownloadError);
                }
            }

            /**
             * Settles local state after a successful upload in one transaction: every uploaded
             * table returns to SynchState 0, old session logs are pruned, the delete log is
             * cleared and ClearAfterUpload tables are emptied. Any failure rolls back and throws
             * ReplicationException with AfterUploadError and the original exception as cause.
             */
            public void afterUpload(Collection<SynchTableInfo> tables, UUID currentSessionLogId, UUID lastProperSessionLogId, Integer publicationId) throws ReplicationException {
                try {
                    _database.beginTransaction();

                    // Triggers are dropped first because the update trigger fires when SynchState
                    // is left unchanged and is a multiple of 10: resetting a row already at 0 to 0
                    // would turn it into 1, and the deletes of ClearAfterUpload tables below would
                    // fill SynchDeleteLog again.
                    releaseSynchTriggers();

                    StringBuilder queryBuilder = new StringBuilder(1024);

                    String tableName;

                    for (SynchTableInfo row : tables) {
                        tableName = row.getName();

                        queryBuilder.setLength(0);
                        queryBuilder.append("update ").append(tableName).append(" set SynchState = ").append(0);

                        // Keeps the current session log and, when known, the last properly closed
                        // one; for last id A and current id B this gives "delete from
                        // dbo_SessionLog where SessionLogId not in ('A','B')", while without a
                        // last id only B survives.
                        if (currentSessionLogId != null && tableName.compareTo("dbo_SessionLog") == 0) {
                            StringBuilder deleteBuilder = new StringBuilder("delete from dbo_SessionLog where SessionLogId");

                            if (lastProperSessionLogId != null) {
                                deleteBuilder.append(" not in ('")
                                        .append(lastProperSessionLogId)
                                        .append("','")
                                        .append(currentSessionLogId)
                                        .append("')");
                            } else {
                                deleteBuilder.append(" <> '")
                                        .append(currentSessionLogId)
                                        .append('\'');
                            }

                            String query = deleteBuilder.toString();
                            _database.execSql(query);
                        }
                        // Runs for every table, dbo_SessionLog included, after its pruning.
                        _database.execSql(queryBuilder.toString());
                    }

                    queryBuilder.setLength(0);
                    queryBuilder.append(DELETE_FROM_SYNCHDELETELOG_QUERY);
                    if (publicationId != null) {
                        queryBuilder.append(" where ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                    }
                    _database.execSql(queryBuilder.toString());

                    // This query already has a WHERE clause, so the publication filter is joined
                    // with " and " instead of " where ".
                    queryBuilder.setLength(0);
                    queryBuilder.append(SELECT_TABLES_WHERE_CLEAR_AFTER_UPLOAD_QUERY);
                    if (publicationId != null) {
                        queryBuilder.append(" and ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                    }
                    int stm = _database.prepareStatement(queryBuilder.toString());
                    try {
                        if (_database.executeStatement(stm)) {
                            while (_database.nextStep(stm)) {
                                tableName = _database.getStringValue(stm, 0);

                                // dbo_SessionLog is never emptied here, so the entries kept above
                                // survive.
                                if (tableName.compareTo("dbo_SessionLog") != 0) {
                                    queryBuilder.setLength(0);
                                    queryBuilder.append("delete from ").append(tableName);
                                    _database.execSql(queryBuilder.toString());
                                }
                            }
                        }
                    } finally {
                        _database.closeStatement(stm);
                    }

                    // Triggers are recreated inside the same transaction, so a rollback also
                    // undoes the earlier drop.
                    restoreSynchTriggers();

                    _database.commitTransaction();
                } catch (Exception ex) {
                    // If the rollback itself fails, the same upload exception is thrown from the
                    // inner catch, so the caller sees the upload error, not the rollback error.
                    try {
                        _database.rollbackTransaction();
                    } catch (Throwable e) {
                        throw new ReplicationException(Dictionary.getInstance().translate("5aa986cd-a775-48cc-bd4f-7c0b2bd39d93", "After upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                    }
                    throw new ReplicationException(Dictionary.getInstance().translate("5aa986cd-a775-48cc-bd4f-7c0b2bd39d93", "After upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                }

            }

            /**
             * Reconciles the states left by a previous upload only when a previous synchronisation
             * log id is given; with null nothing changes. lastUploadCommited says whether the rows
             * sent last time were accepted.
             */
            public void beforeUpload(Collection<SynchTableInfo> uploadTables, Integer lastSynchronizationLogId, boolean lastUploadCommited)
                    throws ReplicationException {
                if (lastSynchronizationLogId != null) {
                    markRecordsBeforeUpload(uploadTables, lastUploadCommited);
                }
            }

            public void beginDownloadDelete(SynchTableInfo table) throws LibraryException, ReplicationException {
                String tableName = table.getName();

                _builder.setLength(0);
                _builder.append("delete from ");
                _builder.append(tableName);
                _builder.append(" where ");

                TableInfo tbl = getTableInfo(tableName);

                int columnCount = tbl.size();

                // Delete parameters carry no multimedia, so both indexes are cleared before
                // Response sees them.
                _multimediaColumnIndex = null;
                _multimediaExtensionColumnIndex = null;
                _columnPrimaryKeyIndex.clear();
                _columns.clear();

                for (int i = 0; i < columnCount; i++) {
                    ColumnInfo info = tbl.getColumnInfo(i);

                    if (info.isPrimaryKey()) {
                        String columnName = info.getName();

                        if (!columnName.equals("SynchState")) {
                            // _columns grows by one entry per written term, so an empty list means
                            // the first term and no leading " and ".
                            if (!_columns.isEmpty()) {
                                _builder.append(" and ");
                            }

                            _builder.append(columnName);
                            _builder.append(" = @");
                            _builder.append(columnName);

                            if (info.isPrimaryKey()) {
                                _columnPrimaryKeyIndex.add(i);
                            }

                            ReplicationTypes replType = typeToReplType(info.getType());
                            _columns.add(replType);
                        }
                    }
                }

                String query = _builder.toString();
                // The handle stays open until endDownloadDelete or disposeCommands closes it.
                _downloadDeleteStm = _database.prepareStatement(query);
            }

            public void beginDownloadInsertUpdate(SynchTableInfo table) throws LibraryException, ReplicationException {
                String tableName = table.getName();
                TableInfo tableInfo = getTableInfo(tableName);
                int columnCount = tableInfo.size();
                boolean containMultimedia = table.containsMultimedia();
                String multimediaMapping = table.getMultimediaColumn();
                String multimediaExtensionMapping = table.getMultimediaExtensionColumn();

                _fieldsSb.setLength(0);
                _paramsSb.setLength(0);
                _multimediaColumnIndex = null;
                _multimediaExtensionColumnIndex = null;
                _columnPrimaryKeyIndex.clear();
                _columns.clear();

                for (Integer i = 0; i < columnCount; i++) {
                    ColumnInfo info = tableInfo.getColumnInfo(i);
                    String columnName = info.getName();

                    if (!columnName.equals("SynchState")) {
                        if (!_columns.isEmpty()) {
                            _fieldsSb.append(", ");
                            _paramsSb.append(", ");
                        }

                        _fieldsSb.append(columnName);
                        _paramsSb.append("@");
                        _paramsSb.append(columnName);

                        // Indexes stored here are table column positions i, counted with
                        // SynchState included.
                        if (containMultimedia) {
                            if (columnName.equals(multimediaMapping)) {
                                _multimediaColumnIndex = i;
                            } else if (columnName.equals(multimediaExtensionMapping)) {
                                _multimediaExtensionColumnIndex = i;
                            }

                            if (info.isPrimaryKey()) {
                                _columnPrimaryKeyIndex.add(i);
                            }
                        }

                        ReplicationTypes replType = typeToReplType(info.getType());
                        _columns.add(replType);
                    }
                }

                _builder.setLength(0);
                _builder.append("insert or replace into ");
                _builder.append(tableName);
                _builder.append(" (");
                _builder.append(_fieldsSb.toString());
                _builder.append(") values (");
                _builder.append(_paramsSb.toString());
                _builder.append(")");

                String query = _builder.toString();
                _downloadInsertUpdateStm = _database.prepareStatement(query);
            }

            /**
             * Pass-through to the shared database connection, letting callers group many row calls
             * in one transaction.
             */
            public void beginTransaction() throws Exception {
                _database.beginTransaction();
            }

            /**
             * Reports whether the synchronisation triggers are in place, repairing them when
             * possible. With no stored definitions it returns false without any message. When
             * fewer live triggers exist than definitions, all stored triggers are dropped,
             * recreated and counted again; e.g. 9 definitions and 6 live triggers become 9 and the
             * result is true. A toast appears only when requested, a context is given and the
             * repair did not restore them.
             */
            public boolean checkSynchTriggers(Context context, boolean showErrorMessage) throws Exception {
                boolean result = false;

                int triggerDefinitionCount = getTriggerDefinitionQuery();

                result = triggerDefinitionCount > 0;

                if (result) {
                    int triggerCount = getTriggerCount();

                    if (triggerCount == 0 || triggerCount < triggerDefinitionCount) {
                        result = false;

                        if (triggerDefinitionCount > 0) {
                            restoreSynchTriggersIfNotExist();

                            triggerCount = getTriggerCount();

                            result = triggerCount != 0 && triggerCount >= triggerDefinitionCount;
                        }

                        if (showErrorMessage && context != null && !result) {
                            String message = Dictionary.getInstance().translate("eb3866df-caa7-4881-8ab5-8e88f4b49522", "Błąd bazy danych. Skontaktuj się z Administratorem", ContextType.Error);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return result;
            }

            public void commitTransaction() throws Exception {
                _database.commitTransaction();
            }

            /**
             * Creates insert, update and delete triggers for each upload-enabled table, keyed on
             * its first primary key column. Each script uses "if not exists", so a rerun only adds
             * missing triggers. saveSynchTriggers must copy them into SynchTrigger afterwards for
             * release, restore and counting to know them.
             */
            public void createSynchTriggers() throws Exception {
                initializeTriggerBuilder();

                // Starts at 0 so the finally block has a value even when prepareStatement throws.
                int stm = 0;
                try {
                    stm = _database.prepareStatement(SELECT_UPLOAD_TABLES);

                    if (_database.executeStatement(stm)) {
                        while (_database.nextStep(stm)) {
                            int synchTableId = _database.getIntValue(stm, 0);
                            String tableName = _database.getStringValue(stm, 1);

                            // Null when the table has no primary key; string appending then writes
                            // "null" as the key column name into the trigger text.
                            String primaryKey = getPrimaryKey(tableName);

                            String insertTrigger = buildInsertTriggerQuery(tableName, primaryKey);
                            String updateTrigger = buildUpdateTriggerQuery(tableName, primaryKey);
                            String deleteTrigger = buildDeleteTriggerQuery(tableName, primaryKey, synchTableId);

                            _database.execSql(insertTrigger);
                            _database.execSql(updateTrigger);
                            _database.execSql(deleteTrigger);
                        }
                    }
                } finally {
                    _database.closeStatement(stm);
                }
            }

            /**
             * Binds one received row to the delete statement from beginDownloadDelete and runs it;
             * Response reads the values using the shared key types and indexes.
             */
            public void deleteRow(Response response, SynchTableInfo table, ExternalFileManager fileManager,
                                  File directory) throws Exception {
                response.setParametersValue(_downloadDeleteStm, _columns, table, _multimediaColumnIndex,
                        _multimediaExtensionColumnIndex,
                        _columnPrimaryKeyIndex, directory, fileManager);

                _database.executeStatement(_downloadDeleteStm);
            }

            /**
             * Closes whichever download statements are still open and zeroes their handles, so a
             * repeated call does nothing; usable after an error where an end call was not reached.
             */
            public void disposeCommands() {
                if (_downloadDeleteStm != 0) {
                    _database.closeStatement(_downloadDeleteStm);
                    _downloadDeleteStm = 0;
                }
                if (_downloadInsertUpdateStm != 0) {
                    _database.closeStatement(_downloadInsertUpdateStm);
                    _downloadInsertUpdateStm = 0;
                }
            }

            /**
             * Must follow beginDownloadDelete. Clearing _columns leaves key and multimedia indexes
             * as they were; the next begin call resets them.
             */
            public void endDownloadDelete() {
                _database.closeStatement(_downloadDeleteStm);
                _downloadDeleteStm = 0;
                _columns.clear();
            }

            /**
             * Must follow beginDownloadInsertUpdate; the handle is closed and zeroed so
             * disposeCommands will not close it twice.
             */
            public void endDownloadInsertUpdate() {
                _database.closeStatement(_downloadInsertUpdateStm);
                _downloadInsertUpdateStm = 0;
                _columns.clear();
            }

            /**
             * SQLite does not run VACUUM inside an open transaction, so call this outside one.
             */
            public void executeVacuum() throws Exception {
                _database.execSql("VACUUM;");
            }

            /**
             * Without a publication, connection quality picks the date column returned as each
             * table's last synchronisation date: 1 gives LastSynchDate, anything else
             * LastSynchDateWithoutMultimedia. With a publication the quality is ignored and every
             * table starts from 1970.
             */
            public List<SynchTableInfo> getDownloadTables(Integer synchPublicationId, Integer connectionQuality) {
                String query;

                if (synchPublicationId == null) {
                    if (connectionQuality.equals(1)) {
                        query = GET_DOWNLOAD_TABLES_QUERY;
                    } else {
                        query = GET_DOWNLOAD_TABLES_WITHOUT_MULTIMEDIA_QUERY;
                    }
                } else {
                    // String.replace substitutes every occurrence of the marker literally, with no
                    // regex involved.
                    String publicationIdText = String.valueOf(synchPublicationId);
                    query = SYNCH_PUBLICATION_DOWNLOAD_TABLES_QUERY.replace("@SynchPublicationId", publicationIdText);
                }
                return getSynchTableInfo(query);
            }

            /**
             * Reads the next KeyValues string from a statement opened by
             * prepareStatementForKeyValues. When rows run out it closes the statement and returns
             * null, so callers loop until null and must not close the handle again.
             */
            @Nullable
            public String getKeyValue(int stm) {
                String stringValue;
                if (_database.nextStep(stm)) {
                    stringValue = _database.getStringValue(stm, 0);
                } else {
                    _database.closeStatement(stm);
                    stringValue = null;
                }
                return stringValue;
            }

            /**
             * Runs one of the table-list queries and turns each row into a SynchTableInfo by
             * column position; an empty list results when the query yields no rows.
             */
            public List<SynchTableInfo> getSynchTableInfo(String query) {
                List<SynchTableInfo> result = new ArrayList<>();
                int stm = _database.prepareStatement(query);

                if (_database.executeStatement(stm)) {
                    while (_database.nextStep(stm)) {
                        Integer id = _database.getIntValue(stm, 0);
                        String name = _database.getStringValue(stm, 1);
                        String lastSynchDate = _database.getStringValue(stm, 2);
                        // Only exactly 1 counts as containing multimedia.
                        boolean containMultimedia = _database.getIntValue(stm, 3) == 1;
                        String multimediaColumn = _database.getStringValue(stm, 4);
                        String multimediaExtensionColumn = _database.getStringValue(stm, 5);
                        Integer downloadTimeRate = _database.getIntValue(stm, 6);
                        Integer uploadTimeRate = _database.getIntValue(stm, 7);

                        SynchTableInfo info = new SynchTableInfo(id, name, lastSynchDate, containMultimedia, multimediaColumn, multimediaExtensionColumn, downloadTimeRate, uploadTimeRate);

                        result.add(info);
                    }
                }
                _database.closeStatement(stm);

                return result;
            }
            /**
             * Counts live triggers named like T%_Synch%, returning 0 when the count query gives no
             * row. Failures become ReplicationException with RestoreTriggersError.
             */
            public int getTriggerCount() throws Exception {
                Integer result = 0;

                try {
                    int stm = _database.prepareStatement(TRIGGER_COUNT_QUERY);
                    if (_database.executeStatement(stm)) {
                        if (_database.nextStep(stm)) {
                            result = _database.getIntValue(stm, 0);
                        }
                    }
                    _database.closeStatement(stm);
                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().
                            translate("61853e06-d956-4cb1-a62a-d41fddd9b62f", "Restore triggers error.", ContextType.Error), ex, ReplicationState.RestoreTriggersError);
                }
                return result;
            }

            /**
             * Like getDownloadTables but with no quality choice: column 2 is always LastSynchDate,
             * or 1970 for a publication.
             */
            public List<SynchTableInfo> getUploadTables(Integer synchPublicationId) {
                String query;

                if (synchPublicationId == null) {
                    query = GET_UPLOAD_TABLES_QUERY;
                } else {
                    String publicationIdText = String.valueOf(synchPublicationId);
                    query = SYNCH_PUBLICATION_UPLOAD_TABLES_QUERY.replace("@SynchPublicationId", publicationIdText);
                }
                return getSynchTableInfo(query);
            }

            /**
             * Binds one received row to the insert-or-replace statement from
             * beginDownloadInsertUpdate and runs it, passing the multimedia and key indexes from
             * that call along with directory and fileManager.
             */
            public void insertOrUpdateRow(Response response, SynchTableInfo table, ExternalFileManager fileManager,
                                          File directory) throws Exception {
                response.setParametersValue(_downloadInsertUpdateStm, _columns, table, _multimediaColumnIndex,
                        _multimediaExtensionColumnIndex,
                        _columnPrimaryKeyIndex, directory, fileManager);

                _database.executeStatement(_downloadInsertUpdateStm);
            }

            /**
             * Counts the database as empty when dbo_AppUser has no row at all; the PartyRoleId
             * value itself is not checked.
             */
            public boolean isDatabaseEmpty() {
                boolean result = true;
                int stm = _database.prepareStatement(CHECK_IF_DATABASE_IS_NOT_EMPTY_QUERY);
                if (_database.executeStatement(stm)) {
                    if (_database.nextStep(stm)) {
                        result = false;
                    }
                }
                _database.closeStatement(stm);
                return result;
            }

            /**
             * Marks across all upload-enabled tables, with no publication filter.
             */
            public void markRecordsAsPossiblyCommited() throws ReplicationException {
                List<SynchTableInfo> uploadTables = getUploadTables(null);
                markRecordsAsPossiblyCommited(uploadTables);
            }

            /**
             * Marks rows as sent but unconfirmed, just before an upload: 1 becomes 10, 2 becomes
             * 20 and delete log entries at 0 become 30. The triggers are live again afterwards, so
             * editing a 10 or 20 row during the upload turns it into 1 or 21 and the change is
             * kept. markRecordsBeforeUpload later resolves these marks.
             */
            public void markRecordsAsPossiblyCommited(Collection<SynchTableInfo> uploadTables) throws ReplicationException {
                try {
                    _database.beginTransaction();

                    releaseSynchTriggers();

                    updateRecordsSynchState(uploadTables, 1, 10);
                    updateRecordsSynchState(uploadTables, 2, 20);
                    updateDeletedRecordsSynchState(30);

                    restoreSynchTriggers();

                    _database.commitTransaction();
                } catch (Exception ex) {
                    _database.rollbackTransaction();
                    throw new ReplicationException(Dictionary.getInstance().translate("69d633cd-dfa8-403e-84fe-5532151b1a72", "After upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                }
            }

            /**
             * Resolves the marks set by markRecordsAsPossiblyCommited. Committed: 10 and 20 rows
             * are done (0), 21 rows were inserted on the server and edited afterwards so they
             * become updates (1), and delete entries at 30 are removed. Not committed: 10 goes
             * back to 1, 20 and 21 back to insert state 2, and delete entries at 30 back to 0 to
             * be sent again.
             */
            public void markRecordsBeforeUpload(Collection<SynchTableInfo> uploadTables, boolean lastUploadCommited) throws ReplicationException {
                try {
                    _database.beginTransaction();

                    releaseSynchTriggers();

                    // No target state in either branch is the source of a later step, so each row
                    // moves at most once.
                    if (lastUploadCommited) {
                        updateRecordsSynchState(uploadTables, 10, 0);
                        updateRecordsSynchState(uploadTables, 20, 0);
                        updateRecordsSynchState(uploadTables, 21, 1);
                        updateDeletedRecordsSynchState(-1);
                    } else {
                        // Example: a row inserted locally (2), marked 20 before a failed upload,
                        // then edited to 21, is reset to 2 and sent again as an insert.
                        updateRecordsSynchState(uploadTables, 10, 1);
                        updateRecordsSynchState(uploadTables, 20, 2);
                        updateRecordsSynchState(uploadTables, 21, 2);
                        updateDeletedRecordsSynchState(0);
                    }

                    restoreSynchTriggers();

                    _database.commitTransaction();
                } catch (Exception ex) {
                    _database.rollbackTransaction();
                    throw new ReplicationException(Dictionary.getInstance().translate("69d633cd-dfa8-403e-84fe-5532151b1a72", "Before upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                }
            }

            /**
             * Opens a query over one table's delete log keys and hands the live handle to the
             * caller, to be read with getKeyValue. When execution fails it closes the statement
             * and returns null.
             */
            @Nullable
            public Integer prepareStatementForKeyValues(int tableId) {
                Integer result = null;
                int stm = _database.prepareStatement(SELECT_KEY_VALUES_QUERY + tableId);
                if (_database.executeStatement(stm)) {
                    result = stm;
                } else {
                    _database.closeStatement(stm);
                }
                return result;
            }

            /**
             * Returns the types of the key columns except SynchState, in table order, for encoding
             * delete log keys; the list is the shared _columns field.
             */
            public List<ReplicationTypes> prepareUploadDelete(String tableName) throws LibraryException,
                    ReplicationException {
                TableInfo tbl = getTableInfo(tableName);

                int columnCount = tbl.size();

                _columns.clear();

                for (int i = 0; i < columnCount; i++) {
                    ColumnInfo info = tbl.getColumnInfo(i);

                    if (info.isPrimaryKey()) {
                        if (!info.getName().equals("SynchState")) {
                            _columns.add(typeToReplType(info.getType()));
                        }
                    }
                }
                return _columns;
            }

            /**
             * Builds "select a, b, ... from T where SynchState = 2" over all columns except
             * SynchState, i.e. rows not yet uploaded; rows at 20 or 21 are picked up only after
             * markRecordsBeforeUpload sets them back to 2. The statement waits in _uploadStm for
             * uploadNewRows.
             */
            public List<ReplicationTypes> prepareUploadInsert(SynchTableInfo table) throws LibraryException,
                    ReplicationException {
                _builder.setLength(0);
                _builder.append("select ");

                String tableName = table.getName();
                TableInfo tableInfo = getTableInfo(tableName);
                int columnCount = tableInfo.size();
                boolean containMultimedia = table.containsMultimedia();
                String multimediaMapping = table.getMultimediaColumn();

                _multimediaColumnIndex = null;
                _columnPrimaryKeyIndex.clear();
                _columns.clear();

                for (int i = 0; i < columnCount; i++) {
                    ColumnInfo info = tableInfo.getColumnInfo(i);
                    String columnName = info.getName();

                    if (!columnName.equals("SynchState")) {
                        if (!_columns.isEmpty()) {
                            _builder.append(", ");
                        }

                        _builder.append(columnName);

                        if (containMultimedia) {
                            if (columnName.equals(multimediaMapping)) {
                                _multimediaColumnIndex = i;
                            }

                            if (info.isPrimaryKey()) {
                                _columnPrimaryKeyIndex.add(i);
                            }
                        }

                        ReplicationTypes replType = typeToReplType(info.getType());
                        _columns.add(replType);
                    }
                }

                _builder.append(" from ");
                _builder.append(tableName);
                _builder.append(" where SynchState = ");
                _builder.append(2);

                _uploadStm = _database.prepareStatement(_builder.toString());

                return _columns;
            }

            /**
             * Narrows the list in place to tables with something to send and returns the sum of
             * their upload time rates; e.g. tables with rates 5 and 3, where only the first has
             * changed rows, leave one entry and return 5. A table whose check yields no row is
             * kept but adds nothing.
             */
            public int prepareUploadTables(List<SynchTableInfo> uploadTables) {
                int uploadTableSize = 0;

                Iterator<SynchTableInfo> iterator = uploadTables.iterator();

                while (iterator.hasNext()) {
                    SynchTableInfo table = iterator.next();
                    String name = table.getName();
                    Integer id = table.getId();

                    String query = SELECT_UPLOAD_TABLE.replaceAll("@TableName", name).replaceAll("@SynchTableId", id.toString());

                    int stm = _database.prepareStatement(query);

                    if (_database.executeStatement(stm)) {
                        if (_database.nextStep(stm)) {
                            int insertValue = _database.getIntValue(stm, 0);
                            int uploadValue = _database.getIntValue(stm, 1);
                            int deleteValue = _database.getIntValue(stm, 2);

                            boolean hasInsert = insertValue != 0;
                            boolean hasUpload = uploadValue != 0;
                            boolean hasDeleted = deleteValue != 0;

                            // Removal goes through the iterator so the loop can continue over the
                            // shrinking list.
                            if (!hasInsert && !hasUpload && !hasDeleted) {
                                iterator.remove();
                            } else {
                                // Only kept tables add their rate and get the three flags for the
                                // upload steps.
                                uploadTableSize += table.getUploadTimeRate();

                                table.setHasRowForUploadInsert(hasInsert);
                                table.setHasRowForUploadUpdate(hasUpload);
                                table.setHasRowForUploadDelete(hasDeleted);
                            }
                        }
                    }
                    _database.closeStatement(stm);
                }
                return uploadTableSize;
            }

            /**
             * Builds "select <non-key columns>, <key columns> from T where SynchState = 1", the
             * rows updated since their last upload. E.g. columns Id (key), Name, Photo and
             * SynchState give "select Name, Photo, Id", with _columns typed in that order.
             */
            public final List<ReplicationTypes> prepareUploadUpdate(SynchTableInfo table)
                    throws LibraryException, ReplicationException {
                _builder.setLength(0);
                _builder.append("select ");

                String tableName = table.getName();

                TableInfo tbl = getTableInfo(tableName);
                int columnCount = tbl.size();

                boolean containMultimedia = table.containsMultimedia();
                String multimediaMapping = table.getMultimediaColumn();

                _multimediaColumnIndex = null;
                _columnPrimaryKeyIndex.clear();

                _columns.clear();
                _tempColumn.clear();
                _fieldsSb.setLength(0);

                int i;

                for (i = 0; i < columnCount; i++) {
                    ColumnInfo info = tbl.getColumnInfo(i);
                    String columnName = info.getName();

                    if (!columnName.equals("SynchState")) {
                        // Key columns are held back in _fieldsSb and _tempColumn so they can be
                        // appended after all the others.
                        if (info.isPrimaryKey()) {
                            if (!_tempColumn.isEmpty()) {
                                _fieldsSb.append(", ");
                            }
                            _fieldsSb.append(columnName);
                            _tempColumn.add(typeToReplType(info.getType()));
                        } else {
                            if (!_columns.isEmpty()) {
                                _builder.append(", ");
                            }

                            _builder.append(columnName);

                            if (containMultimedia) {
                                if (columnName.equals(multimediaMapping)) {
                                    _multimediaColumnIndex = i;
                                }
                            }

                            ReplicationTypes replType = typeToReplType(info.getType());
                            _columns.add(replType);
                        }
                    }
                }

                int columnSize = _columns.size();
                int tempColumnSize = _tempColumn.size();

                // Primary key columns are selected after all other columns
                if (tempColumnSize > 0) {
                    if (columnSize > 0) {
                        _builder.append(", ");
                    }
                    _builder.append(_fieldsSb);

                    // Key positions count in the select list: with 2 other columns and 1 key, the
                    // key sits at position 2.
                    for (i = 0; i < tempColumnSize; i++) {
                        _columnPrimaryKeyIndex.add(columnSize + i);
                    }

                    _columns.addAll(_tempColumn);

                    // The multimedia index was taken as a table column index and is moved down by
                    // the number of key columns; e.g. Photo at table index 2 behind one key column
                    // Id becomes select position 1.
                    if (_multimediaColumnIndex != null) {
                        _multimediaColumnIndex = _multimediaColumnIndex - tempColumnSize;
                    }
                }

                _builder.append(" from ");
                _builder.append(tableName);
                _builder.append(" where SynchState = ");
                _builder.append(1);

                _uploadStm = _database.prepareStatement(_builder.toString());

                return _columns;
            }

            /**
             * Drops each trigger listed by name in SynchTrigger; live triggers without a stored
             * row stay in place.
             */
            public void releaseSynchTriggers() throws ReplicationException {
                try {
                    executeStatements(DROP_TRIGGER_QUERY);
                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().translate("001b8536-a47b-4df8-80b7-881db9b9a531", "Remove triggers error.", ContextType.Error), ex, ReplicationState.RemoveTriggersError);
                }
            }

            /**
             * Re-runs each stored script; every caller in this class runs it after
             * releaseSynchTriggers inside the same transaction.
             */
            public void restoreSynchTriggers() throws ReplicationException {
                try {
                    executeStatements(SELECT_TRIGGER_SCRIPT_QUERY);
                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().translate("22fdcbfb-3972-4982-91f4-6c1bd87b01bc", "Restore triggers error.", ContextType.Error), ex, ReplicationState.RestoreTriggersError);
                }
            }

            public void rollbackTransaction() throws Exception {
                _database.rollbackTransaction();
            }

            /**
             * Records begin and end time and byte counts of the finished run in SynchInfo and sets
             * SynchResult to 1.
             */
            public void saveReplicationInfo(Date beginDate, Date endDate, long uploadBytes, long downloadBytes) throws Exception {
                int stm = 0;
                try {
                    stm = _database.prepareStatement(INSERT_REPLICATION_INFO_STRING);

                    _database.bindDateTimeValue(stm, 1, beginDate);
                    _database.bindDateTimeValue(stm, 2, endDate);
                    // The cast keeps only the low 32 bits, so byte counts above Integer.MAX_VALUE
                    // are stored wrapped.
                    _database.bindIntValue(stm, 3, (int) uploadBytes);
                    _database.bindIntValue(stm, 4, (int) downloadBytes);

                    _database.executeStatement(stm);
                } finally {
                    _database.closeStatement(stm);
                }
            }

            /**
             * Appends the current synchronisation triggers to SynchTrigger without removing
             * earlier rows; run it after createSynchTriggers so release, restore and counting have
             * definitions.
             */
            public void saveSynchTriggers() throws Exception {
                _database.execSql(INSERT_TRIGGERS_QUERY);
            }

            /**
             * Executes the select prepared by prepareUploadInsert or prepareUploadUpdate and hands
             * each row to message with the column types and indexes set by that call. The finally
             * block clears the message and closes the statement even on failure, so each table
             * needs a fresh prepare call.
             */
            public void uploadNewRows(SynchTableInfo table, Message message, ExternalFileManager fileManager, File directory) throws Exception {
                try {
                    if (_database.executeStatement(_uploadStm)) {
                        while (_database.nextStep(_uploadStm)) {
                            message.sendRowMessage(table, _columns, _uploadStm,
                                    _multimediaColumnIndex, _columnPrimaryKeyIndex,
                                    fileManager, directory);
                        }
                    }
                } finally {
                    message.clear();
                    _database.closeStatement(_uploadStm);
                }
            }

            /**
             * Sets the language on every dbo_AppUser row in its own transaction; any failure rolls
             * back and rethrows the original exception.
             */
            public void writeLanguage(int _languageId) throws Exception {
                SQLite3 database = SQLite3.getInstance();
                try {
                    database.beginTransaction();

                    int stm = database.prepareStatement(UPDATE_USER_LANGUAGE_QUERY);
                    database.bindIntValue(stm, 1, _languageId);
                    database.executeStatement(stm);
                    database.closeStatement(stm);

                    database.commitTransaction();
                } catch (Exception ex) {
                    database.rollbackTransaction();
                    throw ex;
                }
            }

            /**
             * Stores the signed-in login and encoded password on every dbo_AppUser row.
             * IsSuperUser is written as 1 when a non-empty service login exists and 0 otherwise;
             * the isSuperUser argument only decides whether ServiceLoginInfo is updated as well.
             * Failures roll back and rethrow.
             */
            public void writeUser(boolean isSuperUser, Integer langugeId) throws Exception {
                SQLite3 database = SQLite3.getInstance();

                try {
                    database.beginTransaction();

                    ApplicationInfo applicationInfo = ApplicationContext.getInstance().getApplicationInfo();

                    String login = applicationInfo.getLogin();
                    String password = applicationInfo.getPassword();
                    String passwordEncr = ValueEncoder.encode(password);
                    String serviceLogin = applicationInfo.getServiceLogin();

                    Integer wasSuperUser = serviceLogin != null && !serviceLogin.isEmpty() ? 1 : 0;

                    int stm = database.prepareStatement(UPDATE_USER_INFO_QUERY);

                    database.bindStringValue(stm, 1, login);
                    database.bindStringValue(stm, 2, passwordEncr);
                    database.bindIntValue(stm, 3, wasSuperUser);
                    database.bindIntValue(stm, 4, langugeId);

                    database.executeStatement(stm);
                    database.closeStatement(stm);

                    // Both conditions must hold; e.g. a null or empty service login gives 0 and
                    // skips this update whatever isSuperUser says.
                    if (isSuperUser && wasSuperUser == 1) {
                        stm = database.prepareStatement(UPDATE_SERVICE_LOGIN_INFO_QUERY);

                        database.bindStringValue(stm, 1, serviceLogin);
                        database.executeStatement(stm);
                        database.closeStatement(stm);
                    }
                    database.commitTransaction();
                } catch (Exception ex) {
                    database.rollbackTransaction();
                    throw ex;
                }
            }

            /**
             * Returns the cached schema for the table, loading it through DataTableInfo on first
             * request.
             */
            protected TableInfo getTableInfo(String tableName) throws LibraryException {
                TableInfo result;
                if (_tableInfoMap.containsKey(tableName)) {
                    result = _tableInfoMap.get(tableName);
                } else {
                    result = _dataTableInfo.getTableInfo(tableName);
                    _tableInfoMap.put(tableName, result);
                }
                return result;
            }

            /**
             * Lite download, without multimedia: multimedia tables get only
             * LastSynchDateWithoutMultimedia, so their LastSynchDate still marks the last full
             * download, while tables without multimedia get both dates. The first statement has
             * one parameter, the second two.
             */
            private void afterLiteDownload(String lastSynchDate, Integer publicationId) {
                StringBuilder builder = new StringBuilder("update SynchTable set LastSynchDateWithoutMultimedia = @LastSynchDateWithoutMultimedia");
                builder.append(" where IsDownloadEnable = 1 and ContainMultimedia = 1");

                if (publicationId != null) {
                    builder.append(" and ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                }
                String query = builder.toString();
                executeSynchDateUpdate(query, lastSynchDate, 1);

                builder.setLength(0);

                builder.append("update SynchTable set LastSynchDate = @LastSynchDate, LastSynchDateWithoutMultimedia = @LastSynchDateWithoutMultimedia where IsDownloadEnable = 1 and ContainMultimedia = 0");

                if (publicationId != null) {
                    builder.append(" and ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                }
                query = builder.toString();
                executeSynchDateUpdate(query, lastSynchDate, 2);
            }

            /**
             * Full download: every download-enabled table, within the publication when one is
             * given, gets both dates set to lastSynchDate.
             */
            private void afterMultimediaDownload(String lastSynchDate, Integer publicationId) {
                StringBuilder builder = new StringBuilder("update SynchTable set LastSynchDate = @LastSynchDate");
                builder.append(", LastSynchDateWithoutMultimedia = @LastSynchDateWithoutMultimedia where IsDownloadEnable = 1");

                if (publicationId != null) {
                    builder.append(" and ").append(PUBLICATION_WHERE_PART).append(publicationId).append(")");
                }
                String query = builder.toString();

                executeSynchDateUpdate(query, lastSynchDate, 2);
            }

            /**
             * Binds lastSynchDate to parameters 1 through parameterCount, so the count must match
             * the distinct parameters in the query, e.g. 2 for the LastSynchDate and
             * LastSynchDateWithoutMultimedia pair. Checked exceptions are wrapped in
             * RuntimeException, which afterDownload's catch turns into ReplicationException; the
             * statement is closed in every case.
             */
            private void executeSynchDateUpdate(String query, String lastSynchDate, int parameterCount) {
                int stm = _database.prepareStatement(query);
                try {
                    for (int i = 1; i <= parameterCount; i++) {
                        _database.bindStringValue(stm, i, lastSynchDate);
                    }
                    _database.executeStatement(stm);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    _database.closeStatement(stm);
                }
            }

            /**
             * Logs the deleted row's key into SynchDeleteLog with the table id unless the row was
             * still at 2, meaning it was never uploaded and there is nothing to delete remotely.
             * Rows at 20 or 21 are still logged.
             */
            private String buildDeleteTriggerQuery(String tableName, String primaryKey, int synchTableId) {
                _triggerBuilder.setLength(0);
                _triggerBuilder.append("create trigger if not exists TD_Synch_").append(tableName).
                        append("\n  after delete on ").append(tableName).
                        append("\n  for each row when old.SynchState <> ").append(2).
                        append("\nbegin").
                        append("\n    insert into SynchDeleteLog(SynchTableId, KeyValues)").
                        append("\n    select ").append(synchTableId).append(" as synchTableId, old.").append(primaryKey).append(";").
                        append("\nend;");

                return _triggerBuilder.toString();
            }

            /**
             * After an insert, sets the new row to 2 by updating it through its key column.
             */
            private String buildInsertTriggerQuery(String tableName, String primaryKey) {
                _triggerBuilder.setLength(0);
                _triggerBuilder.append("create trigger if not exists TI_Synch_").append(tableName).
                        append("\n  after insert on ").append(tableName).
                        append("\n  for each row").
                        append("\nbegin").
                        append("\n    update ").append(tableName).
                        append("\n    set SynchState = ").append(2).
                        append("\n    where ").append(primaryKey).append(" = new.").append(primaryKey).append(";").
                        append("\nend;");

                return _triggerBuilder.toString();
            }

            /**
             * Fires only when an update leaves SynchState unchanged and it is a multiple of 10, so
             * updates that change SynchState are ignored. Example: a row at 0 becomes 1, at 10
             * becomes 1, at 20 becomes 21; rows at 1, 2 or 21 are untouched. The trigger's own
             * update changes SynchState, so it does not fire itself again.
             */
            private String buildUpdateTriggerQuery(String tableName, String primaryKey) {
                _triggerBuilder.setLength(0);
                _triggerBuilder.append("create trigger if not exists TU_Synch_").append(tableName).
                        append("\n  after update on ").append(tableName).
                        append("\n  for each row when (new.SynchState = old.SynchState and (old.SynchState % 10 = 0))").
                        append("\nbegin").
                        append("\n    update ").append(tableName).
                        append("\n    set SynchState = (case when old.SynchState = ").append(20).append(" then ").append(21).append(" else ").append(1).append(" end)").
                        append("\n    where ").append(primaryKey).append(" = new.").append(primaryKey).append(";").
                        append("\nend;");

                return _triggerBuilder.toString();
            }

            /**
             * Runs a query whose first column holds SQL text, then executes each returned
             * statement. All rows are read and the reading statement closed before any script
             * runs, so the schema changes never happen while that read is open.
             */
            private void executeStatements(String queryText) throws Exception {

                List<String> queryList = new ArrayList<>();

                int triggerStm = _database.prepareStatement(queryText);

                if (_database.executeStatement(triggerStm)) {
                    while (_database.nextStep(triggerStm)) {
                        String script = _database.getStringValue(triggerStm, 0);
                        queryList.add(script);
                    }
                }
                _database.closeStatement(triggerStm);

                for (String query : queryList) {
                    _database.execSql(query);
                }
            }

            private String getPrimaryKey(String tableName) throws Exception {
                String result = null;

                _triggerBuilder.setLength(0);
                _triggerBuilder.append("pragma table_info(").append(tableName).append(")");

                int stm = 0;
                try {
                    stm = _database.prepareStatement(_triggerBuilder.toString());

                    if (_database.executeStatement(stm)) {
                        int pkIndex = _database.getColumnIndex(stm, "pk");
                        int nameIndex = _database.getColumnIndex(stm, "name");

                        // Stops at the first match instead of reading the remaining columns.
                        while (result == null && _database.nextStep(stm)) {
                            if (_database.getIntValue(stm, pkIndex) == 1) {
                                result = _database.getStringValue(stm, nameIndex);
                            }
                        }
                    }
                } finally {
                    _database.closeStatement(stm);
                }
                return result;
            }

            /**
             * Counts the trigger definitions stored in SynchTrigger, 0 when the query gives no
             * row; errors become ReplicationException with RestoreTriggersError.
             */
            private int getTriggerDefinitionQuery() throws Exception {
                Integer result = 0;
                try {
                    int stm = _database.prepareStatement(TRIGGER_COUNT_FROM_DEFINITION_QUERY);

                    if (_database.executeStatement(stm)) {
                        if (_database.nextStep(stm)) {
                            result = _database.getIntValue(stm, 0);
                        }
                    }
                    _database.closeStatement(stm);
                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().translate("eb3866df-caa7-4881-8ab5-8e88f4b49522", "Restore triggers error.", ContextType.Error), ex, ReplicationState.RestoreTriggersError);
                }
                return result;
            }

            private void initializeTriggerBuilder() {
                if (_triggerBuilder == null) {
                    _triggerBuilder = new StringBuilder(1024);
                }
            }

            /**
             * Reads every stored name and script first, then drops each stored trigger and
             * recreates it from its script, so present and missing triggers alike are rebuilt. Any
             * failure becomes ReplicationException with RestoreTriggersError.
             */
            private void restoreSynchTriggersIfNotExist() throws ReplicationException {
                try {

                    List<String> queryDeleteList = new ArrayList<>();
                    List<String> queryCreateList = new ArrayList<>();

                    int triggerStm = _database.prepareStatement("select Name, Script from SynchTrigger");

                    if (_database.executeStatement(triggerStm)) {
                        StringBuilder queryBuilder = new StringBuilder();

                        while (_database.nextStep(triggerStm)) {
                            queryBuilder.setLength(0);
                            String name = _database.getStringValue(triggerStm, 0);

                            queryBuilder.append("drop trigger if exists ");
                            queryBuilder.append(name);

                            queryDeleteList.add(queryBuilder.toString());

                            queryBuilder.setLength(0);

                            String script = _database.getStringValue(triggerStm, 1);

                            queryBuilder.append(script);

                            queryCreateList.add(queryBuilder.toString());
                        }
                    }

                    _database.closeStatement(triggerStm);

                    // All drops run before any create, so no script meets an existing trigger of
                    // the same name.
                    for (String query : queryDeleteList) {
                        _database.execSql(query);
                    }

                    for (String query : queryCreateList) {
                        _database.execSql(query);
                    }

                } catch (Exception ex) {
                    throw new ReplicationException(Dictionary.getInstance().translate("61853e06-d956-4cb1-a62a-d41fddd9b62f", "Restore triggers error.", ContextType.Error), ex, ReplicationState.RestoreTriggersError);
                }
            }

            /**
             * A targetState other than 0, 30 or -1 leaves the builder empty and nothing runs.
             */
            private void updateDeletedRecordsSynchState(int targetState) throws ReplicationException {
                StringBuilder queryBuilder = new StringBuilder();

                // 0 and 30 are switched into each other; -1 removes the entries marked with 30
                switch (targetState) {
                    // E.g. target 30 gives "update SynchDeleteLog set SynchState = 30 where
                    // SynchState = 0", target 0 gives "... set SynchState = 0 where SynchState =
                    // 30".
                    case 0:
                    case 30: {
                        queryBuilder.append("update SynchDeleteLog set SynchState = ").
                                append(targetState).
                                append(" where SynchState = ").
                                append(30 - targetState);
                    }
                    break;
                    case -1: {
                        queryBuilder.append("delete from SynchDeleteLog where SynchState = ").
                                append(30);
                    }
                    break;
                }

                if (queryBuilder.length() > 0) {
                    _database.execSql(queryBuilder.toString());
                }
            }

            /**
             * Moves every row of each given table from sourceState to targetState, one UPDATE per
             * table, logging start and outcome to the file log. On failure it logs FAILED and
             * rolls back the transaction opened by its caller before throwing.
             */
            private void updateRecordsSynchState(Collection<SynchTableInfo> uploadTables, Integer sourceState, Integer targetState)
                    throws ReplicationException {
                StringBuilder logMessageBuilder = new StringBuilder("UpdateSynchState source=");
                logMessageBuilder.append(sourceState);
                logMessageBuilder.append(" target=");
                logMessageBuilder.append(targetState);

                // The LibraryException only carries the message text into the file log; it is
                // never thrown.
                ExceptionHandler.logExceptionInFileOnly(new LibraryException("", logMessageBuilder.toString()));

                try {
                    StringBuilder queryBuilder = new StringBuilder(1024);
                    String tableName;

                    for (SynchTableInfo row : uploadTables) {
                        tableName = row.getName();

                        queryBuilder.setLength(0);
                        queryBuilder.append("update ");
                        queryBuilder.append(tableName);
                        queryBuilder.append(" set SynchState = ");
                        queryBuilder.append(targetState);
                        queryBuilder.append(" where SynchState = ");
                        queryBuilder.append(sourceState);
                        _database.execSql(queryBuilder.toString());
                    }

                    logMessageBuilder.append(" SUCCESS");

                    ExceptionHandler.logExceptionInFileOnly(new LibraryException("", logMessageBuilder.toString()));
                } catch (Exception ex) {
                    try {
                        logMessageBuilder.append(" FAILED");
                        ExceptionHandler.logExceptionInFileOnly(new LibraryException("", logMessageBuilder.toString()));
                        // If this rollback fails, the same ReplicationException is thrown from the
                        // inner catch, keeping the update error as cause.
                        _database.rollbackTransaction();
                    } catch (Throwable e) {
                        throw new ReplicationException(Dictionary.getInstance().translate("69d633cd-dfa8-403e-84fe-5532151b1a72", "Before upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                    }
                    throw new ReplicationException(Dictionary.getInstance().translate("69d633cd-dfa8-403e-84fe-5532151b1a72", "Before upload error.", ContextType.Error), ex, ReplicationState.AfterUploadError);
                }
            }
        }
