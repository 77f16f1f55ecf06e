/*
 * Holds one configuration element linking a configuration package and execution point to an entity
 * and entity element. GpsSupportManager gets lists of these from a repository and attaches them to
 * a GeolocationDefinition. The setters only store values and raise no change notifications.
 */
package mobile.touch.domain.entity.gps;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class GeolocationExecutionPointConfigurationElement extends TouchEntityElement
{

    private static final Entity _entity = EntityType.GeolocationExecutionPointConfigurationElement.getEntity();

    /**
     * Backs getId and setId. Field names here begin with a capital letter, and each field is
     * reached only through its getter and setter.
     */
    private Integer GeolocationConfigurationPackageElementId;
    private Integer EntityElementId;
    private Integer EntityId;
    private Integer GeolocationConfigurationPackageId;
    private Integer GeolocationExecutionPointId;


    public GeolocationExecutionPointConfigurationElement()
    {
        super(_entity);
    }


    public Integer getEntityElementId()
    {
        return EntityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        EntityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return EntityId;
    }

    public void setEntityId(Integer entityId)
    {
        EntityId = entityId;
    }

    public Integer getGeolocationConfigurationPackageId()
    {
        return GeolocationConfigurationPackageId;
    }

    public void setGeolocationConfigurationPackageId(Integer geolocationConfigurationPackageId)
    {
        GeolocationConfigurationPackageId = geolocationConfigurationPackageId;
    }

    public Integer getGeolocationExecutionPointId()
    {
        return GeolocationExecutionPointId;
    }

    public void setGeolocationExecutionPointId(Integer geolocationExecutionPointId)
    {
        GeolocationExecutionPointId = geolocationExecutionPointId;
    }

    /**
     * The element's identity is its package element id; there is no separate id field.
     */
    public Integer getId()
    {
        return GeolocationConfigurationPackageElementId;
    }

    public void setId(Integer geolocationConfigurationPackageElementId)
    {
        GeolocationConfigurationPackageElementId = geolocationConfigurationPackageElementId;
    }
}
