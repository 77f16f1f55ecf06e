/*
 * Identifies a definition by four values: entity id, entity element id, master entity id and
 * master entity element id. Equality and hashing use all four, with null counted as a value of its
 * own, so instances can serve as keys in hash-based collections.
 */
package mobile.touch.domain.entity.communication;

public class CommunicationTaskDefinitionInfoIdentity
{
    private final Integer _entityId;
    
    private final Integer _entityElementId;
    
    private final Integer _masterEntityId;
    
    private final Integer _masterEntityElementId;
    
    
    public CommunicationTaskDefinitionInfoIdentity(Integer entityId,
            Integer entityElementId,
            Integer masterEntityId,
            Integer masterEntityElementId)
    {
        _entityId = entityId;
        _entityElementId = entityElementId;
        _masterEntityId = masterEntityId;
        _masterEntityElementId = masterEntityElementId;
    }
    
    
    /**
     * Two identities are equal only when they are of exactly the same class and each of the four
     * fields is either null in both or equal by Integer.equals. A subclass instance never equals a
     * base-class instance.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommunicationTaskDefinitionInfoIdentity other = (CommunicationTaskDefinitionInfoIdentity)obj;
        if (_entityElementId == null)
        {
            if (other._entityElementId != null)
                return false;
        }
        else if (!_entityElementId.equals(other._entityElementId))
            return false;
        if (_entityId == null)
        {
            if (other._entityId != null)
                return false;
        }
        else if (!_entityId.equals(other._entityId))
            return false;
        if (_masterEntityElementId == null)
        {
            if (other._masterEntityElementId != null)
                return false;
        }
        else if (!_masterEntityElementId.equals(other._masterEntityElementId))
            return false;
        if (_masterEntityId == null)
        {
            if (other._masterEntityId != null)
                return false;
        }
        else if (!_masterEntityId.equals(other._masterEntityId))
            return false;
        return true;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public Integer getMasterEntityElementId()
    {
        return _masterEntityElementId;
    }

    public Integer getMasterEntityId()
    {
        return _masterEntityId;
    }

    /**
     * Combines the four fields in the same order that equals checks them, with null contributing
     * 0, so equal identities always hash equally. With all four fields null, the result is 31^4 =
     * 923521.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_entityElementId == null) ? 0 : _entityElementId.hashCode());
        result = prime * result + ((_entityId == null) ? 0 : _entityId.hashCode());
        result = prime * result + ((_masterEntityElementId == null) ? 0 : _masterEntityElementId.hashCode());
        result = prime * result + ((_masterEntityId == null) ? 0 : _masterEntityId.hashCode());
        return result;
    }
}
