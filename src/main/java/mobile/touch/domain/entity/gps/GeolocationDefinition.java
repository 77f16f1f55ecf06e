/*
 * Holds one geolocation definition: ids for its availability rule set, action availability,
 * creator, mode and configuration package, plus its type, name and the execution point
 * configuration elements attached to it later. GpsSupportManager filters these by rule and
 * addressation and sorts them by mode id. It then fills the element list through
 * putGeolocationExecutionPointConfigurationElementCollection. Two instances are compared only by
 * their definition id.
 */
package mobile.touch.domain.entity.gps;

import zallatia.common.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class GeolocationDefinition extends TouchEntityElement
{
    /**
     * Entity descriptor shared by every instance and passed to the base class by the constructor.
     */
    private static final Entity _entity = EntityType.GeolocationDefinition.getEntity();

    private Integer _actionDefinitionAvailabilityId;
    private Integer _availabilityRuleSetId;
    private Integer _creatorPartyRoleId;
    private Integer _geolocationModeId;
    private Integer _geolocationConfigurationPackageId;
    private GeolocationType _geolocationType;
    private String _name;
    private Integer _geolocationDefinitionId;

    /**
     * Starts empty and is only appended to; the getter returns this same list, so callers can
     * change it directly.
     */
    private List<GeolocationExecutionPointConfigurationElement> _geolocationExecutionPointConfigurationElementCollection
            = new ArrayList<GeolocationExecutionPointConfigurationElement>();


    public GeolocationDefinition()
    {
        super(_entity);
    }


    /**
     * Equal only when the other object is a GeolocationDefinition whose getId() compares equal to
     * this id; every other field is ignored. Both ids must be set, since compareTo is called on
     * this id with the other id as argument.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean  result = o instanceof GeolocationDefinition
                && _geolocationDefinitionId.compareTo(((GeolocationDefinition) o).getId()) ==0;
        return result;
    }

    public Integer getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
    {
        this._actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
    }

    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
    {
        this._availabilityRuleSetId = availabilityRuleSetId;
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer creatorPartyRoleId)
    {
        this._creatorPartyRoleId = creatorPartyRoleId;
    }

    public Integer getGeolocationConfigurationPackageId()
    {
        return _geolocationConfigurationPackageId;
    }

    public void setGeolocationConfigurationPackageId(Integer geolocationConfigurationPackageId)
    {
        this._geolocationConfigurationPackageId = geolocationConfigurationPackageId;
    }

    public List<GeolocationExecutionPointConfigurationElement> getGeolocationExecutionPointConfigurationElementCollection()
    {
        return _geolocationExecutionPointConfigurationElementCollection;
    }

    public Integer getGeolocationModeId()
    {
        return _geolocationModeId;
    }

    public void setGeolocationModeId(Integer geolocationModeId)
    {
        this._geolocationModeId = geolocationModeId;
    }

    public GeolocationType getGeolocationType()
    {
        return _geolocationType;
    }

    public void setGeolocationType(GeolocationType golocationType)
    {
        this._geolocationType = golocationType;
    }

    /**
     * The definition id is what equals uses and what GpsSupportManager passes to the repository to
     * fetch configuration elements.
     */
    public Integer getId()
    {
        return _geolocationDefinitionId;
    }

    public void setId(Integer geolocationDefinitionId)
    {
        this._geolocationDefinitionId = geolocationDefinitionId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * Appends to the existing list instead of replacing it, so two calls keep both batches: a list
     * of 2 plus a list of 3 gives 5. A null argument leaves the list unchanged.
     */
    public void putGeolocationExecutionPointConfigurationElementCollection(
            List<GeolocationExecutionPointConfigurationElement> geolocationExecutionPointConfigurationElementCollection)
    {
        if (geolocationExecutionPointConfigurationElementCollection != null)
        {
           _geolocationExecutionPointConfigurationElementCollection.addAll(geolocationExecutionPointConfigurationElementCollection);
        }
    }
}
