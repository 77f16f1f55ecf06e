/*
 * Persisted record tying an app user to an entity and entity element, with an active flag.
 * Instances are created with no parent element or fetched by id through find. Each setter stores
 * its value and then calls modified() from the persistence base class, so every field change is
 * reported to it.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class AspectDefinitionUserConfiguration extends TouchPersistanceEntityElement
{
    //region Constructors

    public AspectDefinitionUserConfiguration()
    {
        // No parent element; _entity is static and so already set when this runs.
        super(_entity, null);
    }

    //endregion

    //region Fields

    private static final Entity _entity = EntityType.AspectDefinitionUserConfiguration.getEntity();

    private Integer _appUserId;
    private Integer _aspectDefinitionUserConfigurationId;
    private Integer _entityElementId;
    private Integer _entityId;
    /**
     * An Integer flag rather than a boolean; it stays null until set.
     */
    private Integer _isActive;

    //endregion

    //region Public methods

    public static AspectDefinitionUserConfiguration find(int id) throws Exception
    {
        // Looks the record up by its AspectDefinitionUserConfigurationId identity within this
        // class's entity; the finder's result is cast to this type.
        EntityIdentity entityIdentity = new EntityIdentity("AspectDefinitionUserConfigurationId", id);

        AspectDefinitionUserConfiguration result = (AspectDefinitionUserConfiguration)EntityElementFinder
                .find(entityIdentity, _entity);

        return result;
    }

    //endregion

    //region Getters / Setters

    public Integer getAppUserId()
    {
        return _appUserId;
    }

    public void setAppUserId(Integer appUserId) throws Exception
    {
        _appUserId = appUserId;

        // Called after the assignment, so the base class is told of the change once the field
        // already holds the new value.
        modified();
    }

    public Integer getAspectDefinitionUserConfigurationId()
    {
        return _aspectDefinitionUserConfigurationId;
    }

    public void setAspectDefinitionUserConfigurationId(Integer aspectDefinitionUserConfigurationId) throws Exception
    {
        _aspectDefinitionUserConfigurationId = aspectDefinitionUserConfigurationId;

        modified();
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId) throws Exception
    {
        _entityElementId = entityElementId;

        modified();
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId) throws Exception
    {
        _entityId = entityId;

        modified();
    }

    public Integer getIsActive()
    {
        return _isActive;
    }

    public void setIsActive(Integer isActive) throws Exception
    {
        _isActive = isActive;

        modified();
    }

    //endregion
}
