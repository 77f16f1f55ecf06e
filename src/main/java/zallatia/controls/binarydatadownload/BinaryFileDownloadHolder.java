/*
 * Tracks one binary file's download: its size, bytes received so far, a DataDownloadState that
 * starts at Waiting, a bytes-per-second rate and a progress listener. The caller sets size and
 * position, advances the position with incrementCurrentPosition as data arrives, and passes
 * nanosecond timestamps to calculateTransfer to refresh the rate. getPercentProgress and
 * getTransfer then read the derived values.
 */
package zallatia.controls.binarydatadownload;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Binding;

public class BinaryFileDownloadHolder implements Cloneable {

    public static final long BILLION = 1000000000L;

    /**
     * Null until set, so incrementCurrentPosition needs setCurrentPosition called first, since
     * adding to a null Integer throws.
     */
    private Integer _currentPosition;
    private Integer _fileSize;
    private boolean _isCorrect;
    private OnDownloadFileProgress _progressListener;

    /**
     * Position and timestamp of the last rate sample; both start at zero, so the first sample is
     * measured from time zero and position zero.
     */
    private int _lastPosition;
    private long _lastTime;
    private long _transfer;
    private DataDownloadState _downloadState;

    private IBinaryFile _file;

    public BinaryFileDownloadHolder(IBinaryFile file, OnDownloadFileProgress progressListener) {
        this._file = file;
        this._progressListener = progressListener;
        this._downloadState = DataDownloadState.Waiting;
    }

    public void calculateTransfer(long time) {
        try {
            long diff = time - this._lastTime;

            // Recalculates the transfer rate (bytes per second) at most once per second; time is in nanoseconds.
            if ((diff >= (BinaryFileDownloadHolder.BILLION)) && (this._currentPosition != null) && (this._fileSize > 0)) {

                long bytes = this._currentPosition - this._lastPosition;
                // Bytes over elapsed seconds: 500000 bytes over a diff of 2E09 ns gives 250000 per
                // second, cut to a whole number by the cast.
                double tr = bytes / (diff / 1E09);
                _transfer = (long) tr;

                this._lastTime = time;
                this._lastPosition = this._currentPosition;
            }
        }
        catch (Exception e) {
            // A null file size with a set position fails on unboxing in the check above and lands
            // here, so sampling restarts from position zero with a rate of zero.
            this._lastTime = time;
            this._transfer = 0;
            this._lastPosition = 0;

            ExceptionHandler.logException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the file and listener objects
        // with this holder.
        return super.clone();
    }

    public boolean didDownloadAllFile() {
        return Binding.objectsEqual(this._fileSize, this._currentPosition);
    }

    public boolean didStarted() {
        return (this._fileSize == null) && (this._currentPosition == null);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o)
            result = true;
        else if ((o == null) || (getClass() != o.getClass()))
            result = false;
        else {
            BinaryFileDownloadHolder that = (BinaryFileDownloadHolder) o;
            // Only the file decides equality; position, size, state and listener are ignored.
            result = Binding.objectsEqual(this._file, that._file);
        }
        return result;
    }

    public Integer getCurrentPosition() {
        return _currentPosition;
    }

    public void setCurrentPosition(Integer currentPosition) {
        this._currentPosition = currentPosition;
    }

    public DataDownloadState getDownloadState() {
        return _downloadState;
    }

    public void setDownloadState(DataDownloadState downloadState) {
        this._downloadState = downloadState;
    }

    public IBinaryFile getFile() {
        return this._file;
    }

    public void setFile(IBinaryFile file) {
        this._file = file;
    }

    public Integer getFileSize() {
        return this._fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this._fileSize = fileSize;
    }

    public Integer getPercentProgress() {
        // Stays 0 when either value is unset or the size is zero, which avoids dividing by zero.
        Integer progress = 0;

        if ((this._fileSize != null) && (this._currentPosition != null) && (this._fileSize > 0)) {
            // Truncated, not rounded: 999 of 1000 bytes gives 99.9, reported as 99.
            Float position = (this._currentPosition.floatValue() / this._fileSize.floatValue()) * 100;
            progress = position.intValue();
        }

        return progress;
    }

    public OnDownloadFileProgress getProgressListener() {
        return _progressListener;
    }

    public void setProgressListener(OnDownloadFileProgress progressListener) {
        this._progressListener = progressListener;
    }

    public long getTransfer() {
        return _transfer;
    }

    public void incrementCurrentPosition(int value) {
        this._currentPosition += value;
    }

    public boolean isCorrect() {
        return this._isCorrect;
    }

    public void setCorrect(boolean correct) {
        this._isCorrect = correct;
    }
}
