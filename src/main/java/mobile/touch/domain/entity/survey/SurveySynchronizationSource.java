/*
 * Identifies a synchronization source by entity id and element id, plus an optional details entity
 * id and details element id. equals and hashCode use all four fields, so instances can act as hash
 * keys. Entity id and element id must be non-null or both methods throw NullPointerException,
 * while either details field may be null and null matches only null. The setters change the hash,
 * so a stored key must not be mutated.
 */
package mobile.touch.domain.entity.survey;

public class SurveySynchronizationSource
{
    private Integer _detailsEntityElementId;
    private Integer _detailsEntityId;
    private Integer _entityElementId;
    private Integer _entityId;

    /**
     * Leaves both details fields null.
     */
    public SurveySynchronizationSource(Integer entityId, Integer entityElementId)
    {
        _entityId = entityId;
        _entityElementId = entityElementId;
    }

    public SurveySynchronizationSource(Integer entityId, Integer entityElementId, Integer detailsEntityId, Integer detailsEntityElementId)
    {
        _entityId = entityId;
        _entityElementId = entityElementId;
        _detailsEntityId = detailsEntityId;
        _detailsEntityElementId = detailsEntityElementId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Because getClass is compared, a subclass instance never equals a plain instance.
        if (o == null || getClass() != o.getClass())
            return false;

        SurveySynchronizationSource that = (SurveySynchronizationSource) o;

        return _entityId.equals(that._entityId) && _entityElementId.equals(that._entityElementId)
            && (_detailsEntityId != null ? _detailsEntityId.equals(that._detailsEntityId) : that._detailsEntityId == null)
            && (_detailsEntityElementId != null ? _detailsEntityElementId.equals(that._detailsEntityElementId) : that._detailsEntityElementId == null);
    }

    public Integer getDetailsEntityElementId()
    {
        return _detailsEntityElementId;
    }

    public void setDetailsEntityElementId(Integer detailsEntityElementId)
    {
        _detailsEntityElementId = detailsEntityElementId;
    }

    public Integer getDetailsEntityId()
    {
        return _detailsEntityId;
    }

    public void setDetailsEntityId(Integer detailsEntityId)
    {
        _detailsEntityId = detailsEntityId;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    @Override
    public int hashCode()
    {
        // Uses the 31-multiplier combination over the same fields and order as equals, with a null
        // details field contributing 0. Objects that are equal therefore share a hash.
        int result = _entityId.hashCode();
        result = 31 * result + _entityElementId.hashCode();
        result = 31 * result + (_detailsEntityId != null ? _detailsEntityId.hashCode() : 0);
        result = 31 * result + (_detailsEntityElementId != null ? _detailsEntityElementId.hashCode() : 0);
        return result;
    }
}
