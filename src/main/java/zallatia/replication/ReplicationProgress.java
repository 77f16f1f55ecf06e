/*
 * Named stages of a replication run, each with an integer index and a display string equal to the
 * constant's name, which toString returns. The indexes 0 to 12 follow declaration order, but that
 * order does not follow a run's timeline: BeforeUpload (10) is declared after End (9).
 */
package zallatia.replication;

public enum ReplicationProgress {

		Connection(0, "Connection"),
		UploadInsert(1, "UploadInsert"),
		UploadUpdate(2, "UploadUpdate"),
		UploadDelete(3, "UploadDelete"),
		AfterUpload(4, "AfterUpload"),
		PrepareDownload(5, "PrepareDownload"),
		DownloadDelete(6, "DownloadDelete"),
		DownloadInsertUpdate(7, "DownloadInsertUpdate"),
		AfterSynchronization(8, "AfterSynchronization"),
		End(9, "End"),
		BeforeUpload(10, "BeforeUpload"),
		GetSynchronizationInfo(11, "GetSynchronizationInfo"),
		AfterDataUpload(12, "AfterDataUpload");
	
	private int _index;
	private String _value;

	ReplicationProgress(int index, String value) {
		this._index = index;
		this._value = value;
	}

	/**
	 * No reverse lookup from index to constant is defined in this enum.
	 */
	public int getIndex() {
		return this._index;
	}

	public String toString() {
		return this._value;
	}

}
