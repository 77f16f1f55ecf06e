/*
 * Holds one stored crash report: the message text plus the release version, version id, creation
 * date and user remarks. Each value is set and read through plain accessors, and
 * ErrorLogRepository maps them to table columns.
 */
package neon.core.exception;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.entity.EntityType;

public class ErrorLog extends EntityElement
{
    /**
     * One entity descriptor shared by every instance.
     */
    private static final Entity _entity = EntityType.ErrorLog.getEntity();
    private String _message;
    private String _relaseVersion;
    private String _userRemarks;
    private Date _createDate;
    private Integer _versionId;

    /**
     * A new instance starts in the New state; ErrorLogRepository.insertEntity sets it to Unchanged
     * after the insert runs.
     */
    public ErrorLog()
    {
        super(EntityState.New, _entity);
    }
    
    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this._createDate = createDate;
    }

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        this._message = message;
    }

    public String getRelaseVersion()
    {
        return _relaseVersion;
    }

    public void setRelaseVersion(String relaseVersion)
    {
        this._relaseVersion = relaseVersion;
    }
    
    public String getUserRemarks()
    {
        return _userRemarks;
    }

    public void setUserRemarks(String userRemarks)
    {
        this._userRemarks = userRemarks;
    }
    
    public Integer getVersionId()
    {
        return _versionId;
    }

    public void setVersionId(Integer versionId)
    {
        this._versionId = versionId;
    }
}
