/*
 * Runs one two-way synchronization between the local database and a replication server on a
 * background thread, and reports progress to a listener on the UI thread. doInBackground calls a
 * fixed sequence of steps. initialize loads the config and the table lists. connect opens the
 * channel, and getSynchronizationInfo exchanges log ids. upload streams local inserts, updates and
 * deletes table by table. download applies server deletes and inserts/updates inside one
 * transaction, and endReplication records the session. Step, state, counters and table index live
 * in fields that these methods update and prepareReplicationInfo snapshots. Every failure goes to
 * parseException, which keeps the first error and cancels the task.
 */
package zallatia.replication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import zallatia.common.Date;
import zallatia.common.Debug;
import zallatia.common.IUserPreferences;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.replication.message.ConnectionMessage;
import zallatia.replication.message.EndCommandMessage;
import zallatia.replication.message.EndConnectionMessage;
import zallatia.replication.message.EndPrepareDownloadMessage;
import zallatia.replication.message.EndUploadMessage;
import zallatia.replication.message.ErrorStateMessage;
import zallatia.replication.message.PrepareDownloadMessage;
import zallatia.replication.message.ProtocolMessage;
import zallatia.replication.message.StartUploadDeleteMessage;
import zallatia.replication.message.StartUploadInsertMessage;
import zallatia.replication.message.StartUploadUpdateMessage;
import zallatia.replication.message.SynchronizationInfoMessage;
import zallatia.replication.message.UploadMessage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Wątek replikacji
 */
public class ReplicationTask extends AsyncTask<Void, ReplicationProgressData, Void> {

    /**
     * Time rate dla wysłania wszystkich tabel
     */
    private static final int PrepareDownloadTimeRate = 290;
    /**
     * Czas (ms), po którym postęp jest ponownie zgłaszany do UI.
     */
    private static final long ELAPSED_TIME_FOR_UPDATE_PROGRESS = 1000;
    /**
     * A database file larger than this is not vacuumed after a download; canExecuteVacuum compares
     * it with the file length in bytes.
     */
    private static final long MAX_VACUUM_DATABASE_SIZE = 100 * 1024 * 1024; // 100MB
    /**
     * Dividing System.nanoTime() by this gives milliseconds, the unit of
     * ELAPSED_TIME_FOR_UPDATE_PROGRESS.
     */
    private static final long NANO_TO_MILI_DIVIDER = 1000000;
    /**
     * initialize writes this name into the config, so canExecuteVacuum and the data service look
     * at this file.
     */
    private static final String DATABASE_NAME = "database.db";
    /**
     * One buffer is handed to every outgoing message, to the CommunicationService and to the
     * Response reader, so all protocol traffic goes through it.
     */
    private final ByteArrayBuffer _buffer;//bufor danych
    private final ExternalFileManager _fileManager;
    /**
     * Read once in the constructor; when true, table names are logged while uploading and
     * downloading.
     */
    private final boolean _isDebug;
    private final Context _context;
    /**
     * True when the config has a publication id; endReplication then writes only the language
     * instead of the user data.
     */
    private boolean _isPublication;
    /**
     * Must be set before execute: initialize calls setUploadState on it, and any failure there
     * ends up in parseException, which also reads it.
     */
    private IUserPreferences _userPreferences;
    private Date _beginDate;
    private OnReplicationProgress _onReplicationProgress;
    /**
     * Czas ostatniej aktualizacji informacji o replikacji
     */
    private long _startTimeForResponse;
    /**
     * Log id returned by the server in getSynchronizationInfo; upload stores it in the preferences
     * before the upload is committed.
     */
    private Integer _currentSynchronizationLogId;
    private UUID _currentSessionLogId;
    private UUID _lastProperSessionLogId;
    /**
     * Log id from the config, sent to the server as the last known synchronization and passed to
     * beforeUpload.
     */
    private Integer _lastSynchronizationLogId;
    private CommunicationService _comunicationService;
    private ReplicationDataService _dataService;
    private Response _serverResponse;
    private Integer _publicationId;
    /**
     * Both lists are filled in initialize. Upload walks the first; the download steps,
     * findSynchTableInfo and prepareDownload use the second.
     */
    private List<SynchTableInfo> _uploadTables;
    private List<SynchTableInfo> _downloadTables;
    /**
     * Zawiera mapę przechowującą czasy pobierania
     */
    private final LinkedHashMap<String, Integer> _downloadTimeRateMap = new LinkedHashMap<>();
    /**
     * Current step; setReplicationStep keeps the previous value in _lastReplicationStep, so
     * showProgress can see that a step changed.
     */
    private ReplicationStep _replicationStep;
    private int _progressMax;
    /**
     * Value of _progress before the last increaseProgress; showProgress publishes whenever the two
     * differ.
     */
    private int _lastProgress;
    private int _progress;
    private ReplicationState _replicationState;
    private int _downloadTableCount;
    private int _uploadTableCount;
    private String _tableName;
    /**
     * Both indexes count tables from 1 as beginProcessingTable is called; download sections reset
     * their index to 0 at the first delete and the first insert/update section.
     */
    private int _downloadTableIndex;
    private int _uploadTableIndex;
    /**
     * Last byte count reported by the Traffic callback, copied into each progress snapshot.
     */
    private long _transfer;
    /**
     * Stays null unless parseException records the message of a ReplicationException.
     */
    private String _message;
    private Traffic _traffic;
    /**
     * Volatile because abort sets it from another thread while checkUserBreakFlag reads it on the
     * worker thread.
     */
    private volatile boolean _userCanBreak;
    private ReplicationStep _lastReplicationStep;
    private ReplicationConfig _replicationConfig;

    public ReplicationTask(Context context, ReplicationConfig replicationConfig) {
        // 6 MiB buffer allocated once per task and shared by every message built during the run.
        _buffer = new ByteArrayBuffer(6 * 1048576);
        _context = context;
        _replicationConfig = replicationConfig;
        _fileManager = ExternalFileManager.getInstance();
        _isDebug = Debug.isDebug();

        // A non-null publication id switches the task to publication mode for the whole run.
        _publicationId = replicationConfig.getSynchPublicationId();
        _isPublication = _publicationId != null;

        // Paired with free in onPostExecute and onCancelled, so each run starts and ends the
        // shared progress-data pool.
        ReplicationProgressData.initialize();
    }

    /**
     * Przerywanie replikacji
     */
    public final void abort() {
        // Only raises the flag; the run stops at the next checkUserBreakFlag checkpoint, between
        // tables or rows, not at once.
        _userCanBreak = true;
    }

    /**
     * Callbacks arrive on the UI thread through onProgressUpdate and once more in onCancelled; the
     * reference is cleared when the task ends.
     */
    public final void setOnReplicationProgress(OnReplicationProgress onReplicationProgress) {
        _onReplicationProgress = onReplicationProgress;
    }

    public void setUserPreferences(@NonNull IUserPreferences preferences) {
        _userPreferences = preferences;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Steps run strictly in order; each later step relies on the connection, ids and table
        // lists set by the earlier ones. A user break is checked between steps, but not between
        // download and endReplication.
        try {
            initialize();
            checkUserBreakFlag();

            // Synch triggers must be present before anything is sent; missing triggers abort with
            // RestoreTriggersError before a connection is opened.
            if (!_dataService.checkSynchTriggers(_context, false)) {
                throw new ReplicationException(Dictionary.getInstance().translate("6cb4ff8d-79b5-41a6-9d19-9f0bc9635d1a", "Triggers not exists before replication.", ContextType.Error), ReplicationState.RestoreTriggersError);
            }
            connect();
            checkUserBreakFlag();

            getSynchronizationInfo();
            checkUserBreakFlag();

            upload();
            checkUserBreakFlag();

            download();
            endReplication();
        } catch (Exception ex) {
            // Any exception, including a user break, is turned into step and state fields here,
            // and the task is cancelled.
            parseException(ex);
        } finally {
            // Cleanup runs on success and on failure; errors raised here also go to
            // parseException, which keeps the state of the first failure.
            try {
                // Runs first, so an upload that was sent but never confirmed is marked before the
                // connection is closed.
                updateUploadedSynchState();
                try {
                    // A close failure is only logged to file, so the trigger check and final step
                    // still run.
                    _comunicationService.close();
                } catch (Exception e) {
                    ExceptionHandler.logExceptionInFileOnly(e);
                }
                // Checked again after the run, because download releases the triggers and restores
                // them only on commit.
                if (!_dataService.checkSynchTriggers(_context, false)) {
                    throw new ReplicationException(Dictionary.getInstance().translate("9bfcff9b-81e6-43e5-84f5-382eb5d85b56", "Triggers not exists after replication.", ContextType.Error), ReplicationState.RestoreTriggersError);
                }
                // Reaches FinishedSuccessful only if no exception moved the step away from
                // Disconnect.
                onEndSynchronization();
            } catch (Exception ex) {
                parseException(ex);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls this instead of onPostExecute once parseException has called cancel, so
        // the final snapshot with the error state is sent from here.
        super.onCancelled(aVoid);

        ReplicationProgressData replicationInfo = prepareReplicationInfo();
        if (_onReplicationProgress != null) {
            _onReplicationProgress.onProgress(replicationInfo);
        }

        // Dropping the listener and freeing the pool means no progress can be delivered after this
        // point.
        _onReplicationProgress = null;
        ReplicationProgressData.free();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        _onReplicationProgress = null;
        ReplicationProgressData.free();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The step starts as BeforeReplication, which showProgress does not count, so the first
        // publish from initialize carries progress 0.
        setReplicationStep(ReplicationStep.BeforeReplication);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(ReplicationProgressData... values) {
        super.onProgressUpdate(values);

        // Only the first value is forwarded; publishProgress is always called with a single
        // snapshot here.
        if (_onReplicationProgress != null) {
            _onReplicationProgress.onProgress(values[0]);
        }
    }

    /**
     * Inkrementacja progressu oraz zgłoszenie do UI
     */
    void showProgress() {
        // Adds 1 when the current step counts toward progress, and publishes under the throttling
        // rules.
        showProgress(false, true);
    }

    /**
     * Inkrementacja progressu oraz zgłoszenie do UI
     *
     * @param alwaysShowProgress wymuszenie wyświetlenia progressu
     */
    void showProgress(boolean alwaysShowProgress, boolean incrementProgress, int progressIncrementValue) {
        // Only the connect, upload and download steps move the bar. Connect restarts it at 1 and
        // always publishes, while steps such as UploadStarted, Disconnect or FinishedSuccessful
        // leave _progress unchanged.
        if (incrementProgress) {
            switch (_replicationStep) {
                case Connect:
                    resetProgress();
                    alwaysShowProgress = true;
                    break;
                case BeforeUpload:
                case UploadingNew:
                case UploadingChanged:
                case UploadingDeleted:
                case AfterUpload:
                case AfterUploadCommit:
                    increaseProgress(progressIncrementValue);
                    break;
                case BeforeDownload:
                case DownloadingNewOrChanged:
                case DownloadingDeleted:
                case AfterDownload:
                    increaseProgress(progressIncrementValue);
                    break;
                default:
                    break;
            }
        }
        // Throttling in milliseconds. The first call after a publish only records the time. The
        // next call publishes if more than 1000 ms have passed, the progress or step changed, or
        // the state is not Ok. Example: start 5000, a call at 5600 with no change is skipped, and
        // one at 6100 publishes.
        if (!alwaysShowProgress) {
            long elapsedTime = System.nanoTime() / NANO_TO_MILI_DIVIDER;

            if (_startTimeForResponse == 0) {
                alwaysShowProgress = true;
                _startTimeForResponse = elapsedTime;
            } else {
                if ((elapsedTime > (_startTimeForResponse + ELAPSED_TIME_FOR_UPDATE_PROGRESS)) ||
                        _lastProgress != _progress ||
                        _lastReplicationStep != _replicationStep || _replicationState != ReplicationState.Ok) {
                    // Resetting to 0 makes the next call start a new timing window instead of
                    // comparing with the old one.
                    _startTimeForResponse = 0;
                    alwaysShowProgress = true;
                }
            }
        }
        if (alwaysShowProgress) {
            // The snapshot is built on the worker thread and delivered to onProgressUpdate on the
            // UI thread.
            ReplicationProgressData replicationInfo = prepareReplicationInfo();

            publishProgress(replicationInfo);
        }
    }

    /**
     * Sets the name shown in progress and advances the upload or download index; download callers
     * reset the index first for their first section.
     */
    private void beginProcessingTable(String tableName, boolean isUpload) {
        _tableName = tableName;
        if (isUpload) {
            _uploadTableIndex++;
        } else {
            _downloadTableIndex++;
        }
    }

    /**
     * Sums every download table's time rate for the progress maximum, and stores each rate by name
     * for getDownloadTimeRate to spend. With a duplicate name the sum counts both, while the map
     * keeps the later one.
     */
    private int calculateDownloadRate(List<SynchTableInfo> downloadTables) {
        int result = 0;

        for (SynchTableInfo item : downloadTables) {
            result += item.getDownloadTimeRate();
            _downloadTimeRateMap.put(item.getName(), item.getDownloadTimeRate());
        }
        return result;
    }

    /**
     * Vacuum runs only if the config does not mark the database as empty, the name and context are
     * set, and the file is at most 100 MB; any missing piece gives false.
     */
    private boolean canExecuteVacuum() {
        boolean result = false;

        if (_replicationConfig.isEmptyDatabase()) {
            return false;
        }

        String databaseName = _replicationConfig.getDatabaseName();

        if (databaseName != null && !databaseName.isEmpty() && _context != null) {
            File file = _context.getDatabasePath(databaseName);

            if (file != null) {
                result = file.length() <= MAX_VACUUM_DATABASE_SIZE;
            }
        }
        return result;
    }

    private void checkUserBreakFlag() throws ReplicationException {
        if (_userCanBreak) {
            // Assigned directly instead of through setReplicationStep, and parseException keeps
            // CanceledByUser instead of InterruptedDueToAnError.
            _replicationStep = ReplicationStep.CanceledByUser;
            throw new ReplicationException(Dictionary.getInstance().translate("a47266e0-f010-48c2-812c-859f49dadec2", "Replikacja przerwana przez użytkownika.", ContextType.Error), ReplicationState.UserBreakError);
        }
    }

    private void commitBinaryFiles() {
        // A value of 1 clears the external files before the downloaded files are committed; any
        // other value keeps them.
        int resetBinaryFilesFromExternalMemory = _replicationConfig.getIsUserContextChanged();

        if (resetBinaryFilesFromExternalMemory == 1) {
            _fileManager.clearExternalFiles();
        }
        // Called only after the database commit in download, so files are committed only together
        // with the rows.
        _fileManager.commitFiles();
        _fileManager.commitDeleteFiles();
    }

    private void connect() throws IOException, ReplicationException {
        ProtocolSettings.ResponseType responseType;

        //Connect
        setReplicationStep(ReplicationStep.Connect);
        // Setting the step to Connect makes showProgress reset progress to 1 and always publish.
        showProgress();
        _comunicationService.open(_replicationConfig, _context);
        // The response reader must be bound to the connection's input stream before any
        // readResponseType call.
        _serverResponse.setInputStream(_comunicationService.getInputStream());
        ProtocolMessage protocolMessage = new ProtocolMessage(_buffer, _replicationConfig);
        _comunicationService.sendLine(protocolMessage, false);
        ConnectionMessage connectionMessage = new ConnectionMessage(_buffer, _replicationConfig);
        _comunicationService.sendLine(connectionMessage);
        _comunicationService.flush();
        // The protocol and connection lines are flushed together, then one reply is read.
        responseType = _comunicationService.readResponseType(_serverResponse);

        //ErrorState
        if (responseType != ProtocolSettings.ResponseType.ErrorState) {
            throw new ReplicationException(Dictionary.getInstance().translate("373d6561-869b-40cb-90ab-04fad616a343", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
        }
    }

    private void download() throws Exception {
        int endDownload;
        int endDownloadDelete;
        int endinsertUpdate;
        Date date;
        String dateValue;

        // -1 means no section of that kind has been seen yet. endDownload becomes 0 after a
        // Download header and 1 at EndDownload, and the do-while loop runs only while it is 0.
        endDownload = -1;
        endDownloadDelete = -1;
        endinsertUpdate = -1;

        setReplicationStep(ReplicationStep.BeforeDownload);
        showProgress();
        // The server must know the table list and dates before it can stream the download that the
        // loop below reads.
        prepareDownload();

        boolean commitTransaction = false;
        boolean isTriggerError = false;
        try {
            // All downloaded changes go into one transaction, so a failure part way through leaves
            // the database as it was before download.
            _dataService.beginTransaction();
            _dataService.releaseSynchTriggers();

            // If any synch trigger is still present after release, the downloaded rows could fire
            // it, so the run is aborted and the app is shut down in the finally block.
            if (_dataService.getTriggerCount() > 0) {
                isTriggerError = true;
                throw new Exception();
            }

            // Starts with an empty delete list, so deleteRow entries come only from this download.
            _fileManager.clearFilesToDelete();
            date = new Date();
            // Falls back to the current time; a Download header replaces it with the server's
            // command value, which afterDownload then receives.
            dateValue = SqlDateFormatter.format(date);
            do {
                ProtocolSettings.ResponseType responseType = _comunicationService.readResponseType(_serverResponse);

                switch (responseType) {
                    case Delete:
                        // Each handler consumes a whole table section up to its End line and
                        // returns 1. The -1 on the first call tells it to restart the table index.
                        endDownloadDelete = handleDownloadDelete(endDownload, endDownloadDelete);
                        break;
                    case InsertUpdate:
                        endinsertUpdate = handleDownloadInsertUpdate(endDownload, endinsertUpdate);
                        break;
                    case EndDownload:
                        endDownload = 1;
                        break;
                    case Download:
                        dateValue = _serverResponse.getCommandValue();
                        endDownload = 0;
                        break;
                    // ErrorState lines are skipped in the loop; they do not end the download.
                    case ErrorState:
                        break;
                    default:
                        throw new ReplicationException(Dictionary.getInstance().translate("8ee1853a-9b74-4541-bb92-5b67f2ec6cde", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
                }
            }
            while (endDownload == 0);

            // Runs only after EndDownload; it is the last step before the transaction is allowed
            // to commit.
            Integer connectionQuality = _replicationConfig.getConnectionQuality();
            _dataService.afterDownload(dateValue, connectionQuality, _publicationId);

            commitTransaction = true;
        } finally {
            try {
                // Commands are disposed before commit or rollback in both cases.
                _dataService.disposeCommands();

                if (commitTransaction) {
                    // Triggers are restored before commit, so they are part of the same
                    // transaction as the downloaded rows.
                    _dataService.restoreSynchTriggers();
                    _dataService.commitTransaction();
                    // Vacuum runs only after commit and only for a database of at most 100 MB.
                    if (canExecuteVacuum()) {
                        _dataService.executeVacuum();
                    }
                    commitBinaryFiles();
                } else {
                    _dataService.rollbackTransaction();
                    if (isTriggerError) {
                        // Runs only for the trigger-release failure, after the rollback;
                        // restarApplication exits the process.
                        restarApplication();
                    }
                }
            } catch (Exception ex) {
                // A failure while committing or rolling back is raised as DatabaseError, replacing
                // any exception from the try block.
                throw new ReplicationException(ex.getMessage(), ex, ReplicationState.DatabaseError);
            }
        }
    }

    private void endReplication() throws Exception {
        setReplicationStep(ReplicationStep.Disconnect);
        // Forces a publish without counting, since Disconnect is not a counted step.
        showProgress(true, false);
        EndConnectionMessage endConnectionMessage = new EndConnectionMessage(_buffer);
        _comunicationService.sendLine(endConnectionMessage);
        _comunicationService.flush();
        Date endDate = new Date();
        // Records start and end times plus total bytes sent and read by the connection for this
        // run.
        _dataService.saveReplicationInfo(_beginDate, endDate, _comunicationService.getBytesSent(), _comunicationService.getBytesRead());

        if (!_isPublication) {
            _dataService.writeUser(_replicationConfig.isSuperUser(), _replicationConfig.getLanguageId());
        } else {
            _dataService.writeLanguage(_replicationConfig.getLanguageId());
        }
    }

    /**
     * Searches only the download tables and returns the first table whose name matches, or null
     * when none does.
     */
    private SynchTableInfo findSynchTableInfo(String tableToFind) {
        SynchTableInfo result = null;
        String tableName;

        for (SynchTableInfo item : _downloadTables) {
            if (result != null) {
                break;
            }
            tableName = item.getName();
            if (tableToFind.equals(tableName)) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Deleting a table costs 1 of its rate and insert/update gets the rest. With rate 5, delete
     * returns 1 and leaves 4 in the map, and a later insert/update returns 4, so the table adds 5
     * in all. With rate 1 or 0, delete returns 0 and leaves the map unchanged.
     */
    private int getDownloadTimeRate(String tableName, boolean isInsertUpdate) {
        // TimeRate per tabele podczas delete = 1
        int timeRate = _downloadTimeRateMap.get(tableName);

        if (!isInsertUpdate) {
            int newTimeRate = timeRate > 1 ? 1 : 0;
            // Ustawiamy w tablicy TimeRate - 1
            _downloadTimeRateMap.put(tableName, timeRate - newTimeRate);
            timeRate = newTimeRate;
        }
        return timeRate;
    }

    private void getSynchronizationInfo() throws Exception {
        setReplicationStep(ReplicationStep.BeforeUpload);
        showProgress();

        // Sends the last known log id and expects exactly two values back: a new id and the result
        // of the previous upload.
        SynchronizationInfoMessage synchronizationInfoMessage = new SynchronizationInfoMessage(_buffer, _lastSynchronizationLogId);

        _comunicationService.sendLine(synchronizationInfoMessage);
        _comunicationService.flush();

        ProtocolSettings.ResponseType responseType = _comunicationService.readResponseType(_serverResponse);
        List<String> args = _serverResponse.getCommandValues();

        if (responseType != ProtocolSettings.ResponseType.SynchronizationInfo || args.size() != 2) {
            throw new ReplicationException(Dictionary.getInstance().translate("7fe59dfc-41bc-4ed6-baf7-ee548fe7f9fe", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
        } else {
            String synchronizationIdArg = args.get(0);
            // The id is required; a value that isn't a number throws NumberFormatException, which
            // parseException records as UnknownError.
            if (synchronizationIdArg == null || synchronizationIdArg.isEmpty()) {
                throw new ReplicationException(Dictionary.getInstance().translate("42dd59d0-c0fb-44ca-8336-d026183a9120", "Missing synchronization id.", ContextType.Error), ReplicationState.BadResponseError);
            }

            _currentSynchronizationLogId = Integer.parseInt(synchronizationIdArg);
            boolean lastUploadCommited = false;

            String synchronizationResultArg = args.get(1);
            // An empty or missing second value means the last upload is taken as not committed;
            // only the number 1 counts as committed.
            if (synchronizationResultArg != null && !synchronizationResultArg.isEmpty()) {
                Integer synchronizationResultId = Integer.parseInt(synchronizationResultArg);
                lastUploadCommited = synchronizationResultId.equals(1);
            }

            // The data service gets the previous log id and whether the server committed that
            // upload before this upload starts.
            _dataService.beforeUpload(_uploadTables, _lastSynchronizationLogId, lastUploadCommited);
        }
    }

    private int handleDownloadDelete(int endDownload, int endDeleted) throws Exception {
        setReplicationStep(ReplicationStep.DownloadingDeleted);
        // A delete section is valid only after a Download header and before EndDownload.
        if (endDownload != 0) {
            throw new ReplicationException(Dictionary.getInstance().translate("8a15521a-8fb3-4859-9b04-07aecdc62e3f", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
        }
        checkUserBreakFlag();
        // The first delete section restarts the download table index, so the UI counts delete
        // tables from 1.
        if (endDeleted == -1) {
            _downloadTableIndex = 0;
        }
        // The section header's command value is the table name; the table must appear in the
        // download list sent in prepareDownload.
        beginProcessingTable(_serverResponse.getCommandValue(), false);
        SynchTableInfo synchTableInfo = findSynchTableInfo(_tableName);
        _dataService.beginDownloadDelete(synchTableInfo);
        File directory = null;
        // Multimedia tables pass their file directory to deleteRow, so rows and their files are
        // removed together.
        if (synchTableInfo.containsMultimedia()) {
            directory = _fileManager.getDirectory(_tableName);
        }

        endDeleted = 0;
        // Reads Data rows until End; a user break is checked before each row.
        do {
            ProtocolSettings.ResponseType responseType = _comunicationService.readResponseType(_serverResponse);

            switch (responseType) {
                case Data:
                    checkUserBreakFlag();
                    _dataService.deleteRow(_serverResponse, synchTableInfo, _fileManager, directory);
                    break;
                case End:
                    _dataService.endDownloadDelete();
                    endDeleted = 1;
                    break;
                case ErrorState:
                    break;
                default:
                    throw new ReplicationException(Dictionary.getInstance().translate("3849cd42-3680-4ad2-b8a4-d368665d566c", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
            }

        } while (endDeleted == 0);

        // Delete sections advance progress by at most 1 per table; see getDownloadTimeRate.
        int timeRate = getDownloadTimeRate(_tableName, false);

        showProgress(timeRate);
        return endDeleted;
    }

    private int handleDownloadInsertUpdate(int endDownload, int endInsertUpdate) throws Exception {
        setReplicationStep(ReplicationStep.DownloadingNewOrChanged);
        // As for deletes, insert/update sections must follow a Download header.
        if (endDownload != 0) {
            throw new ReplicationException(Dictionary.getInstance().translate("5bfa1081-07fc-4d3f-a226-283ca6066885", "Bad answer error.", ContextType.Error));
        }

        checkUserBreakFlag();
        // The first insert/update section also restarts the table index shared with deletes.
        if (endInsertUpdate == -1) {
            _downloadTableIndex = 0;
        }
        beginProcessingTable(_serverResponse.getCommandValue(), false);
        SynchTableInfo result = findSynchTableInfo(_tableName);

        if (_isDebug) {
            Log.i("DOWNLOAD_INSERT_UPDATE", _tableName);
        }

        _dataService.beginDownloadInsertUpdate(result);
        File tempDirectory = null;
        // Multimedia tables receive their files in a temp directory, which is passed to
        // insertOrUpdateRow.
        if (result.containsMultimedia()) {
            tempDirectory = _fileManager.getTempDirectory(_tableName);
        }
        endInsertUpdate = 0;
        do {
            ProtocolSettings.ResponseType responseType = _comunicationService.readResponseType(_serverResponse);

            switch (responseType) {
                case Data:
                    checkUserBreakFlag();
                    _dataService.insertOrUpdateRow(_serverResponse, result, _fileManager, tempDirectory);
                    break;
                case End:
                    _dataService.endDownloadInsertUpdate();
                    endInsertUpdate = 1;
                    break;
                case ErrorState:
                    break;
                default:
                    throw new ReplicationException(Dictionary.getInstance().translate("91089704-0ae8-4a7a-9ab5-71e34fea99be", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
            }
        } while (endInsertUpdate == 0);

        // Adds whatever rate is left in the map for this table after any delete section.
        int timeRate = getDownloadTimeRate(_tableName, true);

        showProgress(timeRate);
        return endInsertUpdate;
    }

    private void handleSentReceivedBytes(long bytesSentOrReceived) {
        // Called from the Traffic callback during transfers; each call publishes a snapshot at
        // once, bypassing the throttling.
        _transfer = bytesSentOrReceived;
        updateTransfer();
    }

    private void handleUploadDelete(SynchTableInfo item) throws LibraryException, ReplicationException {
        Integer statementForKeyValues;

        // Nothing is sent for a table without deleted rows, not even start and end lines.
        if (item.hasRowForUploadDelete()) {
            setReplicationStep(ReplicationStep.UploadingDeleted);
            int tableId = item.getId();

            // Uses the _tableName set by beginProcessingTable in upload, which is the name of this
            // item.
            List<ProtocolSettings.ReplicationTypes> columnTypes = _dataService.prepareUploadDelete(_tableName);
            StartUploadDeleteMessage startUploadDeleteMessage = new StartUploadDeleteMessage(_buffer, _tableName, columnTypes);
            _comunicationService.sendLine(startUploadDeleteMessage);
            Message rowMessage = new Message(_buffer);
            // A null statement still sends the start and end lines, giving an empty delete
            // section.
            statementForKeyValues = _dataService.prepareStatementForKeyValues(tableId);
            if (statementForKeyValues != null) {
                do {
                    // Sends one row line per key value until getKeyValue returns null.
                    String rowValues = _dataService.getKeyValue(statementForKeyValues);

                    if (rowValues == null) {
                        break;
                    }
                    checkUserBreakFlag();
                    rowMessage.buildRowMessage(columnTypes, rowValues);
                    _comunicationService.sendLine(rowMessage);

                } while (true);
            }
            EndCommandMessage endCommandMessage = new EndCommandMessage(_buffer);
            _comunicationService.sendLine(endCommandMessage);
        }
    }

    private void handleUploadInsert(SynchTableInfo item) throws Exception {
        File directory;
        List<ProtocolSettings.ReplicationTypes> columnTypes;
        String tableName = item.getName();

        // Nothing is sent when the table has no new rows.
        if (item.hasRowForUploadInsert()) {
            setReplicationStep(ReplicationStep.UploadingNew);

            if (_isDebug) {
                Log.i("UPLOAD_INSERT", tableName);
            }

            columnTypes = _dataService.prepareUploadInsert(item);
            StartUploadInsertMessage startUploadInsertMessage = new StartUploadInsertMessage(_buffer, tableName, columnTypes);
            _comunicationService.sendLine(startUploadInsertMessage);
            directory = null;
            if (item.containsMultimedia()) {
                directory = _fileManager.getDirectory(tableName);
            }
            Message rowMessage = new Message(_buffer);
            // Row lines are written by the data service straight to the connection's output stream
            // through this message.
            rowMessage.setOutputStream(_comunicationService.getOutputStream());
            _dataService.uploadNewRows(item, rowMessage, _fileManager, directory);
            EndCommandMessage endCommandMessage = new EndCommandMessage(_buffer);
            _comunicationService.sendLine(endCommandMessage);
        }
    }

    private void handleUploadUpdate(SynchTableInfo item) throws Exception {
        File directory;
        List<ProtocolSettings.ReplicationTypes> columnTypes;
        String tableName = item.getName();

        // Nothing is sent when the table has no changed rows.
        if (item.hasRowForUploadUpdate()) {
            setReplicationStep(ReplicationStep.UploadingChanged);

            if (_isDebug) {
                Log.i("UPLOAD_UPDATE", tableName);
            }

            columnTypes = _dataService.prepareUploadUpdate(item);
            StartUploadUpdateMessage startUploadUpdateMessage = new StartUploadUpdateMessage(_buffer, tableName, columnTypes);
            _comunicationService.sendLine(startUploadUpdateMessage);
            directory = null;

            if (item.containsMultimedia()) {
                directory = _fileManager.getDirectory(tableName);
            }

            Message rowMessage = new Message(_buffer);
            rowMessage.setOutputStream(_comunicationService.getOutputStream());
            _dataService.uploadNewRows(item, rowMessage, _fileManager, directory);
            EndCommandMessage endCommandMessage = new EndCommandMessage(_buffer);
            _comunicationService.sendLine(endCommandMessage);
        }
    }

    private void increaseProgress(int value) {
        // Storing the old value makes _lastProgress differ from _progress after any non-zero
        // increment, and showProgress then publishes.
        _lastProgress = _progress;
        _progress += value;
    }

    private void initialize() throws LibraryException, ReplicationException {
        // Resets per-run state, so the same Traffic instance can be reused while every counter
        // starts again.
        _beginDate = new Date();
        _message = null;
        _replicationConfig.setDatabaseName(DATABASE_NAME);
        _currentSessionLogId = _replicationConfig.getCurrentSessionLogId();
        _lastProperSessionLogId = _replicationConfig.getLastProperSessionLogId();
        _replicationState = ReplicationState.Ok;

        // 0 means no upload has been sent yet in this run; upload raises it step by step.
        _userPreferences.setUploadState(0);
        _lastProgress = 0;
        _progress = 0;
        _userCanBreak = false;
        String dataTransferProtocolVersion = _replicationConfig.getDataTransferProtocolVersion();
        String communicationProtocolVersion = _replicationConfig.getCommunicationProtocolVersion();
        // The Traffic callback is created once and reused across later initialize calls.
        if (_traffic == null) {
            _traffic = new Traffic() {
                @Override
                public void onSentReceivedBytes(long bytesSentOrReceived) {
                    handleSentReceivedBytes(bytesSentOrReceived);
                }
            };
        }
        // The services exist before the version checks can throw, so the cleanup in
        // doInBackground's finally block can still use them.
        _comunicationService = new CommunicationService(_buffer, _traffic);
        _dataService = new ReplicationDataService();
        _serverResponse = new Response(_buffer);
        // Each protocol version must be exactly two characters; anything else aborts with its own
        // error state.
        if (dataTransferProtocolVersion == null || dataTransferProtocolVersion.isEmpty() || dataTransferProtocolVersion.length() != 2) {
            throw new ReplicationException(Dictionary.getInstance().translate("1ffdaadc-a602-48b5-8c7b-f97134f09fa7", "Data transfer protocol version error.", ContextType.Error), ReplicationState.DataTransferProtocolVersionError);
        }
        if (communicationProtocolVersion == null || communicationProtocolVersion.isEmpty() || communicationProtocolVersion.length() != 2) {
            throw new ReplicationException(Dictionary.getInstance().translate("7ae256d8-c238-4e21-ac8b-9050fc176f82", "Communication protocol version error.", ContextType.Error), ReplicationState.CommunicationProtocolVersionError);
        }

        Integer synchPublicationId = _replicationConfig.getSynchPublicationId();
        Integer connectionQuality = _replicationConfig.getConnectionQuality();

        _uploadTables = _dataService.getUploadTables(synchPublicationId);
        _downloadTables = _dataService.getDownloadTables(synchPublicationId, connectionQuality);
        // The upload tables' rate total comes from prepareUploadTables; download rates are summed
        // below.
        int uploadProgressMax = _dataService.prepareUploadTables(_uploadTables);
        _uploadTableCount = _uploadTables.size();
        _downloadTableCount = _downloadTables.size();
        int downloadProgressMax = calculateDownloadRate(_downloadTables);
        // The empty-database flag set here later blocks vacuum in canExecuteVacuum.
        _replicationConfig.setEmptyDatabase(_dataService.isDatabaseEmpty());
        int postProgress;
        postProgress = 4;
        int afterDownloadProgress = 6;
        // Progress maximum is upload rates plus download rates plus 4, 290 and 6. Example: upload
        // 30 and download 70 give 30 + 70 + 4 + 290 + 6 = 400.
        _progressMax = uploadProgressMax + downloadProgressMax + postProgress + PrepareDownloadTimeRate + afterDownloadProgress;
        _lastSynchronizationLogId = _replicationConfig.getLastSynchronizationLogId();

        // Publishes the first snapshot; no increment happens because the step is still
        // BeforeReplication.
        showProgress(true, true);
    }

    private void onEndSynchronization() {
        // The step is still Disconnect only when endReplication finished and no later error
        // replaced it.
        if (_replicationStep.equals(ReplicationStep.Disconnect)) {
            setReplicationStep(ReplicationStep.FinishedSuccessful);
            showProgress();
        }
    }

    private void parseException(Exception exception) {
        boolean sendExceptionToServer = false;
        // A user break keeps CanceledByUser; any other error, or a failure before the first step,
        // becomes InterruptedDueToAnError.
        if (_replicationStep == null || !_replicationStep.equals(ReplicationStep.CanceledByUser)) {
            _replicationStep = ReplicationStep.InterruptedDueToAnError;
        }
        // Only the first error sets state and message and may be reported to the server; later
        // errors, such as cleanup failures, are only logged.
        if (_replicationState == ReplicationState.Ok) {
            sendExceptionToServer = true;
            if (exception instanceof ReplicationException) {
                ReplicationException replicationException = (ReplicationException) exception;

                _replicationState = replicationException.getState();
                _message = replicationException.getMessage();
                // Connection and certificate errors are not sent back, since the connection itself
                // may be unusable.
                sendExceptionToServer = shouldSendErrorInformationToServer(_replicationState);
            } else {
                _replicationState = ReplicationState.UnknownError;
            }

            // A null output stream means the connection was never opened, so nothing can be sent.
            if (sendExceptionToServer && _comunicationService.getOutputStream() != null) {
                try {
                    ErrorStateMessage errorStateMessage = new ErrorStateMessage(_buffer, _replicationState.getValue());

                    _comunicationService.sendLine(errorStateMessage);
                    _comunicationService.flush();
                } catch (Exception exc) {
                    ExceptionHandler.logException(exc, "Błąd przy przesyłaniu danych o wyjątku do serwera replikacyjnego.");
                }
            }
        }
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which sends the
        // error snapshot to the listener.
        cancel(true);
        ExceptionHandler.logException(exception, "Błąd w replikacji. UploadState=" + _userPreferences.getUploadState());
    }

    private void prepareDownload() throws Exception {
        int totalStep;
        int counter;
        int currentStep;

        PrepareDownloadMessage prepareDownloadMessage = new PrepareDownloadMessage(_buffer);
        _comunicationService.sendLine(prepareDownloadMessage);

        Message downloadTableMessage = new Message(_buffer);
        currentStep = 0;
        counter = 0;
        // One progress report of 14 is made for every totalStep + 1 tables. With 45 tables,
        // totalStep is 2, so reports come after tables 3, 6, up to 45, which is 15 reports. Under
        // 20 tables, totalStep is 0 and each table reports.
        totalStep = _downloadTableCount / 20;
        for (SynchTableInfo item : _downloadTables) {
            checkUserBreakFlag();
            _tableName = item.getName();
            downloadTableMessage.appendColumnSeparator();
            downloadTableMessage.append(_tableName);
            downloadTableMessage.appendColumnSeparator();
            downloadTableMessage.append(item.getLastSynchDate(), false);
            // Each line carries the table name and its last synchronization date.
            _comunicationService.sendLine(downloadTableMessage);

            if (currentStep == totalStep) {
                showProgress(14);
                currentStep = 0;
                counter++;
            } else {
                currentStep++;
            }
        }
        // With fewer than 20 reports made, one more report of 14 is added; in the 45-table example
        // that gives 16.
        if (counter < 20) {
            showProgress(14);
        }

        EndPrepareDownloadMessage endPrepareDownloadMessage = new EndPrepareDownloadMessage(_buffer);
        _comunicationService.sendLine(endPrepareDownloadMessage);
        // The table list is flushed in one go before download starts reading the server's
        // response.
        _comunicationService.flush();
    }

    private ReplicationProgressData prepareReplicationInfo() {
        // Takes a fresh instance from the pool set up in the constructor, so each published
        // snapshot is a separate object.
        ReplicationProgressData replicationInfo = ReplicationProgressData.getNextNewReplicationInfo();

        replicationInfo.setAppUpdate(false);
        replicationInfo.setReplicationStep(_replicationStep);
        replicationInfo.setProgressMax(_progressMax);
        replicationInfo.setProgress(_progress);
        replicationInfo.setReplicationState(_replicationState);
        replicationInfo.setDownloadTableCount(_downloadTableCount);
        replicationInfo.setUploadTableCount(_uploadTableCount);
        replicationInfo.setTableName(_tableName);
        replicationInfo.setDownloadTableIndex(_downloadTableIndex);
        replicationInfo.setUploadTableIndex(_uploadTableIndex);
        // The total to receive is always 0, and the error message is always null; the error text
        // travels in the message field.
        replicationInfo.setTotalBytesToReceive(0L);
        replicationInfo.setBytesReceived(_comunicationService.getBytesRead());
        replicationInfo.setBytesSent(_comunicationService.getBytesSent());
        replicationInfo.setTransfer(_transfer);
        replicationInfo.setMessage(_message);
        replicationInfo.setErrorMessage(null);

        return replicationInfo;
    }

    private void resetProgress() {
        // Connect starts the bar at 1, and _lastProgress 0 marks it as changed.
        _lastProgress = 0;
        _progress = 1;
    }

    private void restarApplication() throws InterruptedException {
        // The toast must be shown on the main thread, so it is posted to the main looper from this
        // worker thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String message = Dictionary.getInstance().translate("ca451b4e-d6fd-40bf-80a1-7f7a5db2f76e", "Nie udało się usunąć triggerów.\nAplikacja musiała zostać zamknięta.", ContextType.Error);

                Toast.makeText(_context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }, 0L);
        // The 4 s pause gives the toast time to show before the process exits with code 10.
        Thread.sleep(4000L);
        Runtime.getRuntime().exit(10);
    }

    private void setReplicationStep(ReplicationStep value) {
        // Saving the old step lets showProgress detect a step change and publish.
        _lastReplicationStep = _replicationStep;
        _replicationStep = value;
    }

    /**
     * Returns false only for ConnectionError and CertificateError; every other state is reported.
     */
    private boolean shouldSendErrorInformationToServer(ReplicationState replicationState) {
        boolean result = true;

        switch (replicationState) {
            case ConnectionError:
            case CertificateError:
                result = false;
                break;
            default:
                break;
        }

        return result;
    }

    private void showProgress(int progressIncrementValue) {
        showProgress(false, true, progressIncrementValue);
    }

    private void showProgress(boolean alwaysShowProgress, boolean incrementProgress) {
        showProgress(alwaysShowProgress, incrementProgress, 1);
    }

    private void updateTransfer() {
        // Once the run has finished successfully, byte-count callbacks no longer publish.
        if (_replicationStep != ReplicationStep.FinishedSuccessful) {
            showProgress(true, false);
        }
    }

    /**
     * State 1 or 2 means EndUpload was prepared or sent but the server's reply never came. The
     * uploaded records are marked as possibly committed and the state becomes 3. State 4, a
     * confirmed upload, or 0 leaves the records as they are.
     */
    private void updateUploadedSynchState() throws Exception {
        int uploadState = _userPreferences.getUploadState();

        if (uploadState == 1 || uploadState == 2) {
            _dataService.markRecordsAsPossiblyCommited(_uploadTables);
            _userPreferences.setUploadState(3);
        }
    }

    private void upload() throws Exception {
        // UploadStarted is not a counted step, so this showProgress does not add to the bar.
        setReplicationStep(ReplicationStep.UploadStarted);
        showProgress();

        UploadMessage uploadMessage = new UploadMessage(_buffer);

        _comunicationService.sendLine(uploadMessage);

        // For each table, new rows go first, then changed rows, then deleted rows. The table's
        // upload rate is then added; it counts only if the last section's step is a counted one.
        for (SynchTableInfo item : _uploadTables) {
            checkUserBreakFlag();
            beginProcessingTable(item.getName(), true);

            handleUploadInsert(item);
            handleUploadUpdate(item);
            handleUploadDelete(item);

            showProgress(item.getUploadTimeRate());
        }

        // The new log id is saved before the server is told the upload has ended, so an
        // interrupted commit can be traced on the next run.
        _userPreferences.setLastSynchronizationLogId(_currentSynchronizationLogId);
        _userPreferences.setUploadState(1);
        setReplicationStep(ReplicationStep.AfterUpload);
        showProgress();

        EndUploadMessage endUploadMessage = new EndUploadMessage(_buffer);

        _comunicationService.sendLine(endUploadMessage);
        _comunicationService.flush();
        // State 1 is set before sending and state 2 after flushing; updateUploadedSynchState
        // treats both as an unconfirmed commit.
        _userPreferences.setUploadState(2);

        ProtocolSettings.ResponseType afterUploadResponse = _comunicationService.readResponseType(_serverResponse);

        //ErrorState
        if (afterUploadResponse != ProtocolSettings.ResponseType.ErrorState) {
            throw new ReplicationException(Dictionary.getInstance().translate("7fe59dfc-41bc-4ed6-baf7-ee548fe7f9fe", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
        }

        // 4 marks the upload as confirmed, so updateUploadedSynchState will not touch these
        // records.
        _userPreferences.setUploadState(4);
        setReplicationStep(ReplicationStep.AfterUploadCommit);

        //AfterUploadCommit
        showProgress();
        _dataService.afterUpload(_uploadTables, _currentSessionLogId, _lastProperSessionLogId, _publicationId);
        // The stored log id is cleared only after afterUpload has processed the confirmed upload.
        _userPreferences.clearLastSynchronizationLogId();
    }
}
