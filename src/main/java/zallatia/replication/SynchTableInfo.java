/*
 * Per-table synchronization settings. Identity, last synchronization date, multimedia column names
 * and transfer rates are fixed at construction. Three flags, recording whether rows are pending
 * upload as delete, insert or update, can be set later and default to false.
 * Response.setParametersValue reads containsMultimedia to decide whether to build file names from
 * key columns.
 */
package zallatia.replication;

public class SynchTableInfo {

    private final Integer _id;
    private final String _name;
    private final String _lastSynchDate;

    /**
     * When false, Response.setParametersValue skips key and extension collection and binds every Y
     * field as a blob.
     */
    private final boolean _containMultimedia;
    /**
     * Stored as names, whereas Response.setParametersValue takes the multimedia and extension
     * columns as indices.
     */
    private final String _multimediaColumn;
    private final String _multimediaExtensionColumn;
    private final Integer _downloadTimeRate;
    private final Integer _uploadTimeRate;
    /**
     * The upload flags are the only fields that change after construction; all start false.
     */
    private boolean _hasRowForUploadDelete;
    private boolean _hasRowForUploadInsert;
    private boolean _hasRowForUploadUpdate;

    public boolean containsMultimedia() {
        return this._containMultimedia;
    }

    public Integer getDownloadTimeRate() {
        return this._downloadTimeRate;
    }

    public Integer getId() {
        return this._id;
    }

    public String getLastSynchDate() {
        return this._lastSynchDate;
    }

    public String getMultimediaColumn() {
        return this._multimediaColumn;
    }

    public String getMultimediaExtensionColumn() {
        return this._multimediaExtensionColumn;
    }

    public String getName() {
        return this._name;
    }

    public Integer getUploadTimeRate() {
        return this._uploadTimeRate;
    }

    public SynchTableInfo(Integer id, String name, String lastSynchDate, boolean containMultimedia, String multimediaColumn, String multimediaExtensionColumn, Integer downloadTimeRate, Integer uploadTimeRate) {
        this._id = id;
        this._name = name;
        this._lastSynchDate = lastSynchDate;
        this._containMultimedia = containMultimedia;
        this._multimediaColumn = multimediaColumn;
        this._multimediaExtensionColumn = multimediaExtensionColumn;
        this._downloadTimeRate = downloadTimeRate;
        this._uploadTimeRate = uploadTimeRate;
    }

    public boolean hasRowForUploadDelete()
    {
        return this._hasRowForUploadDelete;
    }

    public boolean hasRowForUploadInsert()
    {
        return this._hasRowForUploadInsert;
    }

    public boolean hasRowForUploadUpdate()
    {
        return this._hasRowForUploadUpdate;
    }

    public void setHasRowForUploadDelete(boolean hasRowForDelete)
    {
        this._hasRowForUploadDelete = hasRowForDelete;
    }

    public void setHasRowForUploadInsert(boolean hasRowForInsert)
    {
        this._hasRowForUploadInsert = hasRowForInsert;
    }

    public void setHasRowForUploadUpdate(boolean hasRowForUpdate)
    {
        this._hasRowForUploadUpdate = hasRowForUpdate;
    }
}
