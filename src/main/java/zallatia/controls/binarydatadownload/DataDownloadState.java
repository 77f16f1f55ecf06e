/*
 * Download states held by BinaryFileDownloadHolder, which starts at Waiting.
 */
package zallatia.controls.binarydatadownload;

public enum DataDownloadState {

    NotDownloaded,
    Waiting,
    Downloading,
    Error,
    Finished
}
