/*
 * Holds one record of a status change for a party role: the role id, the change date, the modifier
 * id, the status before and after, and a comment. It is a plain mutable holder. Its fields are set
 * through the constructor and setters, with no validation.
 */
package mobile.touch.domain.entity.partyrole;

import zallatia.common.Date;

import java.util.UUID;

public class PartyRoleStatusLog
{
    /**
     * Each new log gets a fresh random UUID when it is constructed; setLogId can replace it.
     */
    private UUID _logId = UUID.randomUUID();

    private Integer _partyRoleId;

    private Date _changeDate;

    private Integer _modifierId;

    private Integer _initialStatusId;

    private Integer _finalStatusId;

    private String _comment;

    /**
     * Takes every field except the log id, which keeps its random value. The Integer arguments are
     * stored as objects, so null is accepted for any of them.
     */
    public PartyRoleStatusLog(Integer partyRoleId, Date changeDate, Integer modifierId, Integer initialStatusId, Integer finalStatusId, String comment)
    {
        _partyRoleId = partyRoleId;

        _changeDate = changeDate;

        _modifierId = modifierId;

        _initialStatusId = initialStatusId;

        _finalStatusId = finalStatusId;

        _comment = comment;
    }

    public Date getChangeDate()
    {
        return _changeDate;
    }

    public void setChangeDate(Date changeDate)
    {
        _changeDate = changeDate;
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment)
    {
        _comment = comment;
    }

    public Integer getFinalStatusId()
    {
        return _finalStatusId;
    }

    public void setFinalStatusId(Integer finalStatusId)
    {
        _finalStatusId = finalStatusId;
    }

    public Integer getInitialStatusId()
    {
        return _initialStatusId;
    }

    public void setInitialStatusId(Integer initialStatusId)
    {
        _initialStatusId = initialStatusId;
    }

    public UUID getLogId()
    {
        return _logId;
    }

    public void setLogId(UUID logId)
    {
        _logId = logId;
    }

    public Integer getModifierId()
    {
        return _modifierId;
    }

    public void setModifierId(Integer modifierId)
    {
        _modifierId = modifierId;
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public void setPartyRoleId(Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;
    }
}
