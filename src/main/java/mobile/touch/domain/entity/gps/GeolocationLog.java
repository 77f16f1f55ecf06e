/*
 * Persistent record of one geolocation attempt: when and where it happened (latitude, longitude,
 * address), distance, ratio, status, and the entity element, execution point, user and party role
 * it belongs to. Most setters store the value, report it through onPropertyChange under a property
 * name, then call modified(). setId, setPartyRoleId, setGeolocationStatus and setIsTmpLog only
 * store the value. A log counts as manual until an entity id is set, and a stored log can be
 * loaded by id with find.
 */
package mobile.touch.domain.entity.gps;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class GeolocationLog extends TouchPersistanceEntityElement
{
    private static final Entity _entity = EntityType.GeolocationLog.getEntity();

    private Integer _addressGeoId;
    private Date _date;
    private Integer _distance;
    private Integer _entityElementId;
    private Integer _entityId;
    private Integer _geolocationExecutionPointId;
    /**
     * Primitive int, so the id is 0 until setId is called, and getId boxes it on each call.
     */
    private int _geolocationLogId;
    private GeolocationStatus _geolocationStatus;
    private Integer _geolocationTypeId;
    private Double _latitude;
    private Double _longitude;
    private Integer _partyRoleId;
    private Integer _ratio;
    private Integer _userPartyRoleId;

    /**
     * True for a log not tied to an entity; the constructor starts it true and setEntityId
     * recomputes it.
     */
    private boolean _isManually;
    private boolean _isTmpLog;

    public GeolocationLog ()
    {
        // Passes the shared entity descriptor and null to the base class; all other fields start
        // null or false.
        super(_entity, null);
        _isManually = true;
    }


    /**
     * Builds an identity keyed on "Id" with the boxed log id and asks EntityElementFinder for it;
     * the result is cast, so the finder must return a GeolocationLog for this entity.
     */
    public static GeolocationLog find(int geolocationLogId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("Id", Integer.valueOf(geolocationLogId));
        return (GeolocationLog) EntityElementFinder.find(entityIdentity, _entity);
    }


    public Integer getAddressGeoId()
    {
        return _addressGeoId;
    }

    public Date getDate()
    {
        return _date;
    }

    /**
     * The field is assigned first so the notification carries the new value, and only then is the
     * element marked modified.
     */
    public void setDate(Date date) throws Exception
    {
        this._date = date;
        super.onPropertyChange("Date", this._date);
        super.modified();
    }

    public Integer getDistance()
    {
        return _distance;
    }

    public void setDistance(Integer distance) throws Exception
    {
        this._distance = distance;
        super.onPropertyChange("Distance", this._distance);
        super.modified();
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId) throws Exception
    {
        this._entityElementId = entityElementId;
        super.onPropertyChange("EntityElementId", this._entityElementId);
        super.modified();
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    /**
     * Also recomputes the manual flag: setting 7 makes isManually() false, and setting null makes
     * it true again.
     */
    public void setEntityId(Integer entityId) throws Exception
    {
        this._entityId = entityId;
        _isManually = _entityId == null;
        super.onPropertyChange("EntityId", this._entityId);
        super.modified();
    }

    public Integer getGeolocationExecutionPointId()
    {
        return _geolocationExecutionPointId;
    }

    public void setGeolocationExecutionPointId(Integer geolocationExecutionPointId) throws Exception
    {
        this._geolocationExecutionPointId = geolocationExecutionPointId;
        super.onPropertyChange("GeolocationExecutionPointId", this._geolocationExecutionPointId);
        super.modified();
    }

    public GeolocationStatus getGeolocationStatus()
    {
        return this._geolocationStatus;
    }

    public void setGeolocationStatus(GeolocationStatus geolocationStatus)
    {
        this._geolocationStatus = geolocationStatus;
    }

    public Integer getGeolocationTypeId()
    {
        return _geolocationTypeId;
    }

    public void setGeolocationTypeId(Integer geolocationTypeId) throws Exception
    {
        this._geolocationTypeId = geolocationTypeId;
        super.onPropertyChange("GeolocationTypeId", this._geolocationTypeId);
        super.modified();
    }

    public Integer getId()
    {
        return _geolocationLogId;
    }

    /**
     * The argument is unboxed into the int field, so a null id throws NullPointerException; no
     * notification is raised.
     */
    public void setId(Integer geolocationLogId)
    {
        this._geolocationLogId = geolocationLogId;
    }

    public Double getLatitude()
    {
        return _latitude;
    }

    public void setLatitude(Double latitude) throws Exception
    {
        this._latitude = latitude;
        super.onPropertyChange("Latitude", this._latitude);
        super.modified();
    }

    public Double getLongitude()
    {
        return _longitude;
    }

    public void setLongitude(Double longitude) throws Exception
    {
        this._longitude = longitude;
        super.onPropertyChange("Longitude", this._longitude);
        super.modified();
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public void setPartyRoleId(Integer partyRoleId)
    {
        this._partyRoleId = partyRoleId;
    }

    public Integer getRatio()
    {
        return _ratio;
    }

    public void setRatio(Integer ratio) throws Exception
    {
        this._ratio = ratio;
        super.onPropertyChange("Ratio", this._ratio);
        super.modified();
    }

    public Integer getUserPartyRoleId()
    {
        return _userPartyRoleId;
    }

    public void setUserPartyRoleId(Integer userPartyRoleId) throws Exception
    {
        this._userPartyRoleId = userPartyRoleId;
        super.onPropertyChange("UserPartyRoleId", this._userPartyRoleId);
        super.modified();
    }

    public boolean isManually()
    {
        return _isManually;
    }

    public boolean isTmpLog()
    {
        return _isTmpLog;
    }

    /**
     * Stores into the address geo field but reports the change under the property name
     * "AddressId".
     */
    public void setAddressId(Integer addressGeoId) throws Exception
    {
        this._addressGeoId = addressGeoId;
        super.onPropertyChange("AddressId", this._addressGeoId);
        super.modified();
    }

    /**
     * Only stores the flag; it is not reported as a property change.
     */
    public void setIsTmpLog(boolean isTmpLog)
    {
        _isTmpLog = isTmpLog;
    }
}
