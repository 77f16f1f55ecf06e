/*
 * Named phases of a replication run, each with an index and a display string equal to the
 * constant's name. The indexes 0 to 18 follow declaration order. A static map built at class load
 * lets getType turn an index back into a constant.
 */
package zallatia.replication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReplicationStep {

    BeforeReplication(0, "BeforeReplication"),
    Started(1, "Started"),
    Connect(2, "Connect"),
    BeforeUpload(3, "BeforeUpload"),
    UploadStarted(4, "UploadStarted"),
    UploadingNew(5, "UploadingNew"),
    UploadingChanged(6, "UploadingChanged"),
    UploadingDeleted(7, "UploadingDeleted"),
    AfterUpload(8, "AfterUpload"),
    AfterUploadCommit(9, "AfterUploadCommit"),
    BeforeDownload(10, "BeforeDownload"),
    DownloadingNewOrChanged(11, "DownloadingNewOrChanged"),
    DownloadingDeleted(12, "DownloadingDeleted"),
    AfterDownload(13, "AfterDownload"),
    Disconnect(14, "Disconnect"),
    FinishedSuccessful(15, "FinishedSuccessful"),
    CanceledByUser(16, "CanceledByUser"),
    InterruptedDueToAnError(17, "InterruptedDueToAnError"),
    DownloadingApplication(18, "DownloadingApplication");

    private static final Map<Integer, ReplicationStep> _lookup = new HashMap<>();

    static {
        for (final ReplicationStep attr : EnumSet.allOf(ReplicationStep.class)) {
            _lookup.put(attr.getIndex(), attr);
        }
    }

    /**
     * Unlike ReplicationState.getState, an unknown index gives no fallback: getType(19) returns
     * null, so callers must check for null.
     */
    public static ReplicationStep getType(int index) {
        return _lookup.get(index);
    }

    private int _index;

    private String _value;

    ReplicationStep(int index, String value) {
        this._index = index;
        this._value = value;
    }

    public int getIndex() {
        return this._index;
    }

    /**
     * Returns the stored display string, which is the same as name() for every constant here.
     */
    public String toString() {
        return this._value;
    }

}
