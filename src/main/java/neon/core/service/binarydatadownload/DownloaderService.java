/*
 * Queues binary files for download and fetches them one at a time on a background AsyncTask,
 * writing each into its file directory and reporting progress to a listener kept per file.
 * downloadFile adds or reuses a holder in an insertion-ordered synchronized map and starts a task
 * when none is running. The task takes the oldest entry, posts an authenticated HTTP request,
 * streams the body to disk and then removes the entry. Progress reaches listeners on the UI thread
 * as clones of the holder. Files that failed while being saved are remembered and reported as
 * Error by getDownloadState until closeService clears them.
 */
package neon.core.service.binarydatadownload;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binarydatadownload.BinaryFileDownloadHolder;
import zallatia.controls.binarydatadownload.DataDownloadState;
import zallatia.controls.binarydatadownload.OnDownloadFileProgress;
import zallatia.controls.notification.DownloadStatusMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neon.core.Configuration;
import neon.core.ExternalServiceAddressProvider;
import neon.core.component.ContainerWindowManager;
import neon.core.service.HttpClientCreator;
import neon.core.service.WebserviceAddressProvider;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

/**
 * The only constructor takes a Context, so the platform cannot create this service itself; callers
 * build it directly, and the manifest lint check is suppressed.
 */
@SuppressLint("Registered")
public class DownloaderService extends Service {

    private static final int HTTP_STATUS_CODE_OK = 200;
    /**
     * Read buffer size in bytes (50 KiB); persistFile publishes one progress snapshot before each
     * read of up to this many bytes.
     */
    private static final int BufferSize = 51200;
    /**
     * Default base address, replaced in crateAddress when Configuration reports an external
     * deployment.
     */
    private static final String SERVER_URL = "https://binaryds.example/BinaryData.ashx";
    private static final String DEVICE_NUMBER = "deviceNumber";
    private static final String USER_ID = "userId";
    /**
     * Download queue keyed by file; LinkedHashMap insertion order decides which file goes next.
     * The synchronized wrapper makes single calls atomic, but iteration must hold the map's lock,
     * as unregisterListener and doInBackground do.
     */
    private final Map<IBinaryFile, BinaryFileDownloadHolder> _elementsList;
    private Context _context;
    /**
     * Null until the first download and after clearAnyPendingTasks; startNewTask replaces it when
     * the previous task is finished.
     */
    private DownloadBinaryDataTask _task;
    /**
     * Appended only by persistFile's failure path, read by getDownloadState and emptied only by
     * closeService.
     */
    private List<IBinaryFile> _errorFiles;

    public DownloaderService(Context context) {
        _elementsList = Collections.synchronizedMap(new LinkedHashMap<IBinaryFile, BinaryFileDownloadHolder>());
        _errorFiles = new ArrayList<IBinaryFile>();
        // Keeping the application context rather than the given one avoids holding a shorter-lived
        // context such as an activity; it is used only for user messages.
        _context = context.getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels the running task, empties the queue and deletes whatever file the current element's
     * path points to, so no partly handled entry survives.
     */
    public void clearAnyPendingTasks() {
        BinaryFileDownloadHolder currentElement = null;

        if (_task != null && !_task.isCancelled()) {
            // The current element has to be read before the task reference is dropped two lines
            // below.
            currentElement = _task.getCurrentElement();

            // cancel(true) also interrupts the worker; the read loop and the main loop both check
            // isCancelled, and doInBackground clears the queue again on exit.
            _task.cancel(true);
            _task = null;
        }

        _elementsList.clear();

        if (currentElement != null) {
            IBinaryFile binaryFile = currentElement.getFile();

            if (binaryFile != null) {
                String path = binaryFile.getPath();
                if (path != null) {
                    File file = new File(path);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Besides dropping queued work, forgets earlier failures, so those files report NotDownloaded
     * again.
     */
    public void closeService() {
        clearAnyPendingTasks();

        _errorFiles.clear();
    }

    /**
     * Queuing a file that is already queued only swaps its listener and keeps its place; a new
     * file goes to the end of the queue.
     */
    public void downloadFile(IBinaryFile file, OnDownloadFileProgress listener) {
        BinaryFileDownloadHolder holder = _elementsList.get(file);

        if (holder != null) {
            holder.setProgressListener(listener);
        } else {
            holder = new BinaryFileDownloadHolder(file, listener);
            _elementsList.put(file, holder);
        }

        // A running task picks up the new entry in its own loop, so a second task is started only
        // when none exists or the last one has finished.
        if (_task == null || _task.isFinished()) {
            startNewTask();
        }
    }

    @NonNull
    public DataDownloadState getDownloadState(@NonNull IBinaryFile file, @NonNull OnDownloadFileProgress listener) {
        // The failure list wins over the queue. A file that is neither queued nor failed,
        // including one that finished successfully and was removed, reports NotDownloaded.
        DataDownloadState result = DataDownloadState.NotDownloaded;

        if (_errorFiles.contains(file)) {
            result = DataDownloadState.Error;
        } else {
            BinaryFileDownloadHolder downloadHolder = _elementsList.get(file);
            if (downloadHolder != null) {

                // Re-attaching the listener lets a newly created view receive the progress of a
                // download already under way.
                downloadHolder.setProgressListener(listener);

                result = downloadHolder.getDownloadState();
            }
        }

        return result;
    }

    public boolean hasAnyPendingTask() {
        // Stays true during the last file's download, because entries are removed only after their
        // download ends.
        return !_elementsList.isEmpty();
    }

    /**
     * Detaches the given listener, compared with equals, from every queued holder so it gets no
     * further callbacks; the holders stay queued.
     */
    public void unregisterListener(OnDownloadFileProgress listener) {
        Set<Map.Entry<IBinaryFile, BinaryFileDownloadHolder>> entries = _elementsList.entrySet();
        Map.Entry<IBinaryFile, BinaryFileDownloadHolder> element;
        BinaryFileDownloadHolder holder;
        OnDownloadFileProgress progressListener;

        synchronized (_elementsList) {
            for (Iterator<Map.Entry<IBinaryFile, BinaryFileDownloadHolder>> iterator = entries.iterator(); iterator.hasNext(); ) {
                element = iterator.next();
                holder = element.getValue();
                progressListener = holder.getProgressListener();

                if (progressListener != null && progressListener.equals(listener)) {
                    holder.setProgressListener(null);
                }
            }
        }
    }

    /**
     * Adds user id, device number and an Authorization header to the request. The login is built
     * first because encodeText uses it to encode the password.
     */
    private static void appendHeaderData(HttpPost post) throws UnsupportedEncodingException, JSONException {
        String login;
        String pass;
        String encryptedJSON;
        ApplicationInfo info;

        info = ApplicationContext.getInstance().getApplicationInfo();

        post.addHeader(USER_ID, Integer.toString(info.getUserId()));
        post.addHeader(DEVICE_NUMBER, Configuration.getDeviceId());

        login = WebserviceAddressProvider.buildLogin(info.getLogin());
        pass = WebserviceAddressProvider.encodeText(info.getPassword(), login);
        encryptedJSON = WebserviceAddressProvider.createEncryptedJSON(login, pass, null);

        post.addHeader("Authorization", encryptedJSON);
    }

    /**
     * Combines the file's type id and binary file id and the selected synchronization server's id
     * with the base address chosen for this deployment.
     */
    private static String crateAddress(IBinaryFile file) {
        ISynchronizationManager serverManager;
        SynchronizationServerInfo selectedServer;
        String baseUrl;
        String address;

        serverManager = ContainerWindowManager.getInstance().getSynchManager();
        selectedServer = serverManager.getSelectedServer();
        baseUrl = SERVER_URL;

        if (Configuration.isExternalDeployment()) {
            ExternalServiceAddressProvider serviceAddressProvider = ExternalServiceAddressProvider.getInstance();
            baseUrl = serviceAddressProvider.get(ExternalServiceAddressProvider.AddressType.BinaryData);
        }

        address = WebserviceAddressProvider.createBinaryDataAddress(file.getTypeId(), file.getBinaryFileId(), selectedServer.getId(), baseUrl);

        return address;
    }

    /**
     * Local file name: the binary file id joined with the file type.
     */
    private static String getFileName(IBinaryFile file) {
        return SpannableTextUtils.joinAsText(file.getBinaryFileId(), file.getFileType());
    }

    /**
     * Name shown in the user message: the stored path joined with the file type.
     */
    private static String getFullName(IBinaryFile file) {
        return SpannableTextUtils.joinAsText(file.getPath(), file.getFileType());
    }

    private void notifyUser(String elementName, boolean wasCorrect) {
        // Without a context no message is shown and the call does nothing.
        if (_context != null) {
            DownloadStatusMessage.showMessage(_context, elementName, wasCorrect);
        }
    }

    private void startNewTask() {
        // Each call replaces the task reference; the previous task object is no longer reachable
        // from the service.
        _task = new DownloadBinaryDataTask();

        _task.execute();
    }

    private class DownloadBinaryDataTask extends AsyncTask<Void, BinaryFileDownloadHolder, Void> {

        /**
         * Holder being downloaded, kept so that clearAnyPendingTasks on another thread can find
         * and delete its file.
         */
        private BinaryFileDownloadHolder _currentElement;
        /**
         * Holders for which a message was already shown; contains uses equals, so each message is
         * shown at most once per equal holder within this task.
         */
        private List<BinaryFileDownloadHolder> _userNotifiedElements;


        public DownloadBinaryDataTask() {
            _userNotifiedElements = new ArrayList<BinaryFileDownloadHolder>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BinaryFileDownloadHolder currentElement;
            Set<Map.Entry<IBinaryFile, BinaryFileDownloadHolder>> elementsList;
            IBinaryFile key;
            Map.Entry<IBinaryFile, BinaryFileDownloadHolder> element;

            while (!isCancelled() && !_elementsList.isEmpty()) {
                synchronized (_elementsList) {
                    elementsList = _elementsList.entrySet();

                    // The queue may have been cleared since the check above.
                    if (elementsList.isEmpty()) {
                        break;
                    }

                    // Each pass takes the oldest queued entry and removes it when done
                    element = elementsList.iterator().next();
                    key = element.getKey();
                    currentElement = element.getValue();
                }
                _currentElement = currentElement;

                try {
                    beginDownloadFile(currentElement);
                } catch (Exception e) {
                    // The exception came from beginDownloadFile, whose own failures (bad status or
                    // empty response) only set Error here; only persistFile also adds the file to
                    // _errorFiles.
                    if (currentElement != null) {
                        currentElement.setDownloadState(DataDownloadState.Error);
                    }

                    ExceptionHandler.logException(e);
                }

                // This last snapshot carries Finished or Error, which makes updateElementProgress
                // call onFinish or show a message. A cancelled task sends none.
                if (!isCancelled()) {
                    try {
                        publishCurrentElementProgress(currentElement);
                    } catch (CloneNotSupportedException e) {
                        ExceptionHandler.logException(e);
                    }
                }

                // Removing by key only after the download ends keeps a repeated downloadFile for
                // this file from queuing it twice meanwhile.
                _elementsList.remove(key);
            }

            // Only a cancelled task drops the rest of the queue. A file queued after the loop
            // found the queue empty stays for onPostExecute.
            if (isCancelled()) {
                _elementsList.clear();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A file queued after the loop found the queue empty, while this task still counted
            // as running, is downloaded by a new task.
            if (!_elementsList.isEmpty()) {
                startNewTask();
            }
        }

        @Override
        protected void onProgressUpdate(BinaryFileDownloadHolder... values) {
            BinaryFileDownloadHolder element;

            if (values != null && values.length > 0) {
                try {
                    element = values[0];

                    updateElementProgress(element);

                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        /**
         * Marks the holder Downloading and publishes it before any network work, so the listener
         * sees the start even if the request fails.
         */
        public void beginDownloadFile(BinaryFileDownloadHolder element) throws Exception {
            IBinaryFile file;
            HttpClient client;
            HttpPost httpPost;
            HttpResponse httpResponse;
            String address;
            Pair<InputStream, Integer> response;

            file = element.getFile();

            element.setDownloadState(DataDownloadState.Downloading);

            publishCurrentElementProgress(element);

            address = crateAddress(file);
            client = HttpClientCreator.getNewHttpClient();
            httpPost = new HttpPost(address);

            appendHeaderData(httpPost);

            httpResponse = client.execute(httpPost);

            // Any status other than 200 aborts with a translated LibraryException, which
            // doInBackground logs before marking the holder Error.
            if (httpResponse.getStatusLine().getStatusCode() != HTTP_STATUS_CODE_OK) {
                throw new LibraryException(Dictionary.getInstance().translate("0265ad17-f253-4696-a0b3-c17b1b34a660",
                        "Błąd przy pobieraniu pliku z serwera.", ContextType.UserMessage));
            }

            response = getResponse(httpResponse);

            // Null means no entity, no content stream, or a length that is zero or unknown; a
            // response without Content-Length gives -1 and ends here.
            if (response == null) {
                throw new LibraryException(Dictionary.getInstance().translate("4a5cf639-f643-467a-b388-4a93818ce39e",
                        "Niepoprawna odpowiedź z serwera.", ContextType.UserMessage));
            }

            persistFile(response, element);
        }

        /**
         * Pairs the body stream with its declared length, narrowed to int for the holder's file
         * size.
         */
        private Pair<InputStream, Integer> getResponse(HttpResponse response) throws Exception {
            InputStream contentStream;
            Pair<InputStream, Integer> result;
            Long fileSize;
            HttpEntity httpEntity;


            httpEntity = response.getEntity();
            result = null;

            if (httpEntity != null) {
                contentStream = httpEntity.getContent();

                fileSize = httpEntity.getContentLength();
                if (contentStream != null && fileSize > 0) {
                    result = new Pair<InputStream, Integer>(contentStream, fileSize.intValue());
                }
            }

            return result;
        }

        /**
         * Streams the body into the file's directory, tracking transfer rate and position on the
         * holder, and settles the file's path.
         */
        private void persistFile(Pair<InputStream, Integer> response, BinaryFileDownloadHolder holder) throws Exception {
            File outFile;
            String fileName;
            String path;
            File directory;
            FileOutputStream stream;
            InputStream reader;
            IBinaryFile file;
            byte[] buf;
            boolean endOfStream;
            int read;
            long time;
            boolean downloadAll;
            boolean isCancelled;

            if (response != null) {
                outFile = null;
                file = holder.getFile();

                try {
                    directory = BinaryFileTools.getDirectory(file);
                    fileName = getFileName(file);
                    outFile = new File(directory, fileName);
                    path = outFile.getAbsolutePath();
                    stream = new FileOutputStream(outFile);
                    reader = response.first;

                    holder.setFileSize(response.second);

                    time = System.nanoTime();

                    // The first calculateTransfer call gives the timing baseline before any bytes
                    // arrive.
                    holder.calculateTransfer(time);
                    holder.setCurrentPosition(0);

                    buf = new byte[BufferSize];
                    endOfStream = false;
                    // downloadAll is read once, before the loop, so inside the loop only end of
                    // stream or cancellation stop it. A 120000-byte body with full reads takes
                    // 51200, 51200 and 17600 bytes, then a fourth read returns -1.
                    downloadAll = holder.didDownloadAllFile();
                    isCancelled = isCancelled();

                    while (!endOfStream && !downloadAll && !isCancelled) {
                        publishCurrentElementProgress(holder);

                        read = reader.read(buf, 0, BufferSize);

                        endOfStream = read == -1;

                        if (!endOfStream) {
                            stream.write(buf, 0, read);

                            time = System.nanoTime();
                            holder.calculateTransfer(time);
                            holder.incrementCurrentPosition(read);
                        }

                        isCancelled = isCancelled();
                    }

                    stream.close();
                    reader.close();

                    // A cancelled download skips the size check and is marked Finished without
                    // setCorrect(true). Its partial file is deleted and the path cleared.
                    if (!isCancelled()) {
                        // The size check compares bytes written with the declared length; a body
                        // shorter than Content-Length fails here and the catch below deletes the
                        // file.
                        if (!holder.didDownloadAllFile()) {
                            throw new LibraryException(Dictionary.getInstance().translate("c8f977f3-d350-4069-9fbf-926d75aca7a5",
                                    "Odczytano za mało danych.", ContextType.UserMessage));
                        } else {
                            holder.setCorrect(true);
                        }
                    } else {
                        outFile.delete();
                        path = null;
                    }

                    holder.setDownloadState(DataDownloadState.Finished);

                    // On success the file points at the absolute path just written; on cancel it
                    // gets null.
                    file.setPath(path);

                } catch (Exception ex) {
                    // Any failure, including the short-read exception above, marks Error, removes
                    // the partial file, clears the path and records the file for getDownloadState.
                    // Rethrowing lets doInBackground log it.
                    holder.setDownloadState(DataDownloadState.Error);
                    if (outFile != null && outFile.exists()) {
                        outFile.delete();
                    }
                    file.setPath(null);

                    _errorFiles.add(file);

                    throw ex;
                }
            }
        }

        /**
         * Publishes a clone rather than the live holder, which the background thread keeps
         * changing while the UI thread reads the update.
         */
        private void publishCurrentElementProgress(BinaryFileDownloadHolder currentElement) throws CloneNotSupportedException {
            BinaryFileDownloadHolder progressElement;

            progressElement = (BinaryFileDownloadHolder) currentElement.clone();

            publishProgress(progressElement);
        }

        /**
         * Error and Finished lead to onFinish, whose result says whether the listener dealt with
         * the outcome. Otherwise onStart is called when the holder reports it started, else
         * progress.
         */
        private void updateElementProgress(BinaryFileDownloadHolder element) throws Exception {
            OnDownloadFileProgress listener;
            boolean finishHandled;
            boolean showMessageToUser;
            boolean didStarted;
            boolean didFinished;
            DataDownloadState downloadState;
            IBinaryFile file;

            listener = element.getProgressListener();
            file = element.getFile();
            didStarted = element.didStarted();
            downloadState = element.getDownloadState();
            didFinished = false;

            switch (downloadState) {
                case Error:
                case Finished:
                    didFinished = true;
                    break;
                default:
                    break;

            }

            finishHandled = true;

            if (listener != null) {
                if (didFinished) {
                    finishHandled = listener.onFinish(element);
                } else if (didStarted) {
                    listener.onStart(element);
                } else {
                    listener.progress(element);
                }
            }

            // A message is shown when onFinish returns false, or when the file ends with no
            // listener attached. For example, no listener and Error shows a failure message using
            // isCorrect, which is false. An unfinished update without a listener leaves
            // finishHandled true and shows nothing.
            showMessageToUser = !finishHandled || (listener == null && didFinished);

            if (showMessageToUser && !_userNotifiedElements.contains(element)) {
                notifyUser(getFullName(file), element.isCorrect());

                if (!_userNotifiedElements.contains(element)) {
                    _userNotifiedElements.add(element);
                }
            }
        }

        /**
         * AsyncTask status turns FINISHED only after onPostExecute or onCancelled has run, so
         * until then downloadFile does not start a second task.
         */
        public boolean isFinished() {
            Status status;

            status = getStatus();

            return status != null && status.equals(Status.FINISHED);
        }

        /**
         * Read from the caller's thread by clearAnyPendingTasks while the worker reassigns it for
         * each file.
         */
        public BinaryFileDownloadHolder getCurrentElement() {
            return _currentElement;
        }
    }
}
