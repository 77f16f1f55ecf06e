/*
 * Progress snapshot objects drawn from a static pool of 16 instances that are handed out in
 * rotation. initialize must run before getNextNewReplicationInfo. free replaces every slot with a
 * fresh object and then drops the array, so after free the pool is unusable until initialize runs
 * again. Instances are not cleared when handed out again, so a reused object still holds whatever
 * the previous user set. The rest of the class is plain per-snapshot fields with getters and
 * setters.
 */
package zallatia.replication;

public class ReplicationProgressData {

	/**
	 * The static pool; null before initialize and after free.
	 */
	private static ReplicationProgressData[] _ReplicationProgressDatas;
	/**
	 * Next slot to hand out; it is static and is not reset by initialize or free, so rotation
	 * continues from where it stopped.
	 */
	private static int _currentNewReplicationInfoIndex;
	private final static int MAX_OBJECT_COUNT = 16;

	/**
	 * Assumes the pool exists: with a null array the first assignment throws NullPointerException.
	 */
	public static void free() {
		for (int i = 0; i < MAX_OBJECT_COUNT; i++) {
			_ReplicationProgressDatas[i] = new ReplicationProgressData();
		}

		_ReplicationProgressDatas = null;

	}

	/**
	 * Returns the object in the current slot and then advances the slot. The 17th call therefore
	 * returns the same object as the first, so a caller must finish with an object within 16 later
	 * calls.
	 */
	public static ReplicationProgressData getNextNewReplicationInfo() {
		final ReplicationProgressData replicationProgressData = _ReplicationProgressDatas[_currentNewReplicationInfoIndex];
		// The pre-increment changes the field before the modulo; from 15 it becomes 16 and 16 % 16
		// gives 0.
		_currentNewReplicationInfoIndex = (++_currentNewReplicationInfoIndex) % MAX_OBJECT_COUNT;
		return replicationProgressData;
	}

	/**
	 * Each call builds a new array of fresh objects, replacing any earlier pool.
	 */
	public static void initialize() {
		_ReplicationProgressDatas = new ReplicationProgressData[MAX_OBJECT_COUNT];

		for (int i = 0; i < MAX_OBJECT_COUNT; i++) {
			_ReplicationProgressDatas[i] = new ReplicationProgressData();
		}
	}

	private ReplicationStep _replicationStep;
	private ReplicationState _replicationState;
	private String _tableName;
	private int _progressMax;
	private int _progress;
	private int _downloadTableCount;
	private int _downloadTableIndex;
	private int _uploadTableCount;
	private int _uploadTableIndex;
	private long _transfer;
	private long _bytesSent;
	private long _bytesReceived;
	private long _totalBytesToReceive;
	private String _message;
	private String _errorMessage;
	private boolean _isAppUpdate;

	public final long getBytesReceived() {
		return _bytesReceived;
	}

	public final void setBytesReceived(final long length) {
		_bytesReceived = length;
	}

	public final long getBytesSent() {
		return _bytesSent;
	}

	public final void setBytesSent(long length) {
		_bytesSent = length;
	}

	/**
	 * The int field is auto-boxed to Integer, so this never returns null; the same holds for the
	 * other table count and index getters.
	 */
	public final Integer getDownloadTableCount() {
		return _downloadTableCount;
	}

	public final void setDownloadTableCount(final int tableCount) {
		_downloadTableCount = tableCount;
	}

	public final Integer getDownloadTableIndex() {
		return _downloadTableIndex;
	}

	public final void setDownloadTableIndex(final int downloadTableIndex) {
		_downloadTableIndex = downloadTableIndex;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this._errorMessage = errorMessage;
	}

	public final String getMessage() {
		return _message;
	}

	public final void setMessage(final String message) {
		_message = message;
	}

	public int getProgress() {
		return _progress;
	}

	public void setProgress(int value) {
		this._progress = value;
	}

	public int getProgressMax() {
		return _progressMax;
	}

	public void setProgressMax(final int value) {
		_progressMax = value;
	}

	public final ReplicationStep getReplicationStep() {
		return _replicationStep;
	}

	public final void setReplicationStep(final ReplicationStep replicationStep) {
		_replicationStep = replicationStep;
	}

	/**
	 * Returns null until setReplicationState is called on this object.
	 */
	public final ReplicationState getState() {
		return _replicationState;
	}

	public final String getTableName() {
		return _tableName;
	}

	public final void setTableName(final String tableName) {
		_tableName = tableName;
	}

	public long getTotalBytesToReceive() {
		return _totalBytesToReceive;
	}

	public void setTotalBytesToReceive(final long totalBytesToReceive) {
		this._totalBytesToReceive = totalBytesToReceive;
	}

	public long getTransfer() {
		return _transfer;
	}

	public void setTransfer(final long value) {
		this._transfer = value;
	}

	public final Integer getUploadTableCount() {
		return _uploadTableCount;
	}

	public final void setUploadTableCount(final int tableCount) {
		_uploadTableCount = tableCount;
	}

	public final Integer getUploadTableIndex() {
		return _uploadTableIndex;
	}

	public final void setUploadTableIndex(final int uploadTableIndex) {
		_uploadTableIndex = uploadTableIndex;
	}

	public boolean isAppUpdate() {
		return _isAppUpdate;
	}

	public void setAppUpdate(final boolean value) {
		this._isAppUpdate = value;
	}

	public final void setReplicationState(final ReplicationState state) {
		_replicationState = state;
	}

	/**
	 * Starts from Object's class-and-hash string and then appends the listed fields as name=value
	 * pairs separated by spaces.
	 */
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder(super.toString());
		stringBuilder.append(" _replicationStep=");
		stringBuilder.append(_replicationStep);
		stringBuilder.append(" _replicationState=");
		stringBuilder.append(_replicationState);
		stringBuilder.append(" _tableName=");
		stringBuilder.append(_tableName);
		stringBuilder.append(" _progressMax=");
		stringBuilder.append(_progressMax);
		stringBuilder.append(" _progress=");
		stringBuilder.append(_progress);
		stringBuilder.append(" _downloadTableCount=");
		stringBuilder.append(_downloadTableCount);
		stringBuilder.append(" _downloadTableIndex=");
		stringBuilder.append(_downloadTableIndex);
		stringBuilder.append(" _uploadTableCount=");
		stringBuilder.append(_uploadTableCount);
		stringBuilder.append(" _uploadTableIndex=");
		stringBuilder.append(_uploadTableIndex);
		stringBuilder.append(" _transfer=");
		stringBuilder.append(_transfer);
		stringBuilder.append(" _bytesSent=");
		stringBuilder.append(_bytesSent);
		stringBuilder.append(" _bytesReceived=");
		stringBuilder.append(_bytesReceived);
		stringBuilder.append(" _message=");
		stringBuilder.append(_message);
		stringBuilder.append(" _errorMessage=");
		stringBuilder.append(_errorMessage);

		return stringBuilder.toString();
	}
}
