/*
 * Value object pairing an object id with an optional layout definition id. equals and hashCode
 * both use the two fields, and two null layout ids count as a match.
 */
package zallatia.common.repository;

public class RequestContext
{
    private Integer _componentColumnLayoutDefinitionId;
    private int _objectId;

    public RequestContext(int objectId, Integer id)
    {
        _objectId = objectId;
        _componentColumnLayoutDefinitionId = id;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (this == obj)
            result = true;
        else if (obj != null && getClass() == obj.getClass())
        {
            RequestContext other = (RequestContext) obj;
            // The ternary is true when the layout ids differ: one is null and the other is not, or
            // both are non-null and unequal. Negating it gives a match. Example: null against null
            // gives true, and null against 5 gives false.
            result = !(_componentColumnLayoutDefinitionId == null
                    ? other._componentColumnLayoutDefinitionId != null
                    : !_componentColumnLayoutDefinitionId.equals(other._componentColumnLayoutDefinitionId));

            if (result)
            {
                result = _objectId == other._objectId;
            }
        }
        return result;
    }

    public Integer getComponentColumnLayoutDefinitionId()
    {
        return _componentColumnLayoutDefinitionId;
    }

    /**
     * Because it takes a primitive int, this setter can never restore a null layout id; only the
     * constructor accepts null.
     */
    public void setComponentColumnLayoutDefinitionId(int componentColumnLayoutDefinitionId)
    {
        this._componentColumnLayoutDefinitionId = componentColumnLayoutDefinitionId;
    }

    public int getObjectId()
    {
        return _objectId;
    }

    public void setObjectId(int objectId)
    {
        this._objectId = objectId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null layout id contributes 0. Example: a null layout id with objectId 7 gives 31*1+0 =
        // 31, then 31*31+7 = 968.
        result = prime * result + ((_componentColumnLayoutDefinitionId == null) ? 0 : _componentColumnLayoutDefinitionId.hashCode());
        result = prime * result + _objectId;
        return result;
    }
}
