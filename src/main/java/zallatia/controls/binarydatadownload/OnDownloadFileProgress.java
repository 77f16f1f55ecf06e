/*
 * Callbacks receiving a file's holder at start, on each progress step and at finish, where
 * onFinish returns a boolean to the caller.
 */
package zallatia.controls.binarydatadownload;

public interface OnDownloadFileProgress {
    void onStart(BinaryFileDownloadHolder binaryFileDownloadHolder) throws Exception;
    void progress(BinaryFileDownloadHolder binaryFileDownloadHolder);
    boolean onFinish(BinaryFileDownloadHolder binaryFileDownloadHolder) throws Exception;
}
