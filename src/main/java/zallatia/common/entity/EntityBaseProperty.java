/*
 * An immutable holder that ties an EntityField to an optional action type id (an Integer, so it
 * may be null), a required source type id and an alias, and exposes them as an
 * IComponentDataProperty.
 */
package zallatia.common.entity;

import zallatia.common.component.IComponentDataProperty;

public class EntityBaseProperty implements IComponentDataProperty
{
    private final EntityField _entityField;
    private final Integer _componentActionTypeId;
    private final int _dataProvidedSourceTypeId;
    private final String _alias;

    /**
     * No argument is validated, so a null entityField or alias is stored and later returned
     * exactly as given.
     */
    public EntityBaseProperty(EntityField entityField, Integer componentActionTypeId, int dataProvidedSourceTypeId, String alias)
    {
        _entityField = entityField;
        _componentActionTypeId = componentActionTypeId;
        _dataProvidedSourceTypeId = dataProvidedSourceTypeId;
        _alias = alias;
    }

    public String getAlias()
    {
        return _alias;
    }

    public Integer getComponentActionTypeId()
    {
        return _componentActionTypeId;
    }

    public int getDataProvidedSourceTypeId()
    {
        return _dataProvidedSourceTypeId;
    }

    public EntityField getEntityField()
    {
        return _entityField;
    }
}
