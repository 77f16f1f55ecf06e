/*
 * Holds one geographic position (latitude, longitude, accuracy and fix time) that fills itself on
 * demand. When a latitude, longitude or ratio getter finds longitude or latitude unset, it asks
 * the shared UserLocationManager for a position and registers this object as its OnLocationChanged
 * listener. Position data comes back through locationChanged, which routes each value through a
 * setter so that property-change notifications fire. Setting the latitude also recomputes the
 * longitude degree length, which depends only on latitude.
 */
package mobile.touch.domain.entity;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;

import java.text.DateFormat;

import mobile.touch.core.OnLocationChanged;
import mobile.touch.core.UserLocationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Location extends TouchEntityElement implements OnLocationChanged
{
	private static final Entity _entity;
	/**
	 * Translated text returned by getLastPositionTimeDisplay when no fix time is stored.
	 */
	private static final String NoPossitionMessage;
	
    static
    {
		_entity = EntityType.Location.getEntity();
    	NoPossitionMessage = Dictionary.getInstance().translate("2083a4d8-9690-4f7a-a401-74313d0f4f25", "Brak", ContextType.UserMessage);
    }
	
	private Date _lastPositionTime;
	private Double _latitude;
	/**
	 * Fixed string that never changes, unlike the longitude degree length, which is recalculated
	 * from latitude.
	 */
	private final String _latitudeDegreeLength = "111196.672";
	private UserLocationManager _locationManager;
	private Double _longitude;
	/**
	 * Stays null until calculateDegrees runs with a non-null latitude.
	 */
	private String _longitudeDegreeLength;
	/**
	 * Accuracy of the last fix, truncated to an int in locationChanged.
	 */
	private Integer _ratio;
	private final DateFormat _timeFormater;
	
	public Location()
	{
		super(_entity);
		
		// Medium time style in the default locale, so the display shows only the time of day and
		// not the date.
		_timeFormater = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	}
	
	public Date getLastPositionTime()
	{
		return _lastPositionTime;
	}

	public void setLastPositionTime(Date lastPositionTime) throws Exception
    {
		_lastPositionTime = lastPositionTime;
		this.onPropertyChange("LastPositionTime", _lastPositionTime);
		// The display text is derived from the time, so it is announced as changed too.
		this.onPropertyChange("LastPositionTimeDisplay", this.getLastPositionTimeDisplay());
    }
	
	public String getLastPositionTimeDisplay()
	{
		String display;
		
		if (_lastPositionTime != null)
			display =  _timeFormater.format(_lastPositionTime);
		else
			display = Location.NoPossitionMessage;

		return display;

	}
	
	/**
	 * Returns the field as it stands after the position request, without waiting for it.
	 */
	public Double getLatitude()
			throws Exception
	{
		if (_latitude == null)
		{
			this.refreshPosition();
		}

		return _latitude;
	}

	public void setLatitude(Double latitude)
			throws Exception
	{
		_latitude = latitude;
		
		// Recalculated before the Latitude notification, so a listener that reads
		// getLongitudeDegreeLength already sees the new value.
		this.calculateDegrees();
		this.onPropertyChange("Latitude", latitude);
	}

	/**
	 * Same lazy lookup, but it passes the settings-window flag on and declares no checked
	 * exception.
	 */
	public Double getLatitude(boolean showSettingsWindow)
	{
		if (_latitude == null)
		{
			this.refreshPosition(showSettingsWindow);
		}

		return _latitude;
	}

	public String getLatitudeDegreeLength()
	{
		return _latitudeDegreeLength;
	}

	public Double getLongitude()
			throws Exception
	{
		if (_longitude == null)
		{
			this.refreshPosition();
		}

		return _longitude;
	}

	public void setLongitude(String longitude)
			throws Exception
	{
		// Double.parseDouble throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		this.setLongitude(Double.parseDouble(longitude));
	}

	public Double getLongitude(boolean showSettingsWindow)
	{
		if (_longitude == null)
		{
			this.refreshPosition(showSettingsWindow);
		}

		return _longitude;
	}

	public String getLongitudeDegreeLength()
	{
		return _longitudeDegreeLength;
	}
	
	public Integer getRatio()
			throws Exception
	{
		if (_longitude == null)
		{
			this.refreshPosition();
		}

		return _ratio;
	}

	public void setRatio(Integer ratio)
	{
		_ratio = ratio;
	}

	/**
	 * Latitude is set before longitude, so the degree length is already updated when the longitude
	 * notification fires. Accuracy is cast toward zero, so 12.7 becomes 12, and the fix time in
	 * epoch milliseconds becomes a Date.
	 */
	@Override
	public void locationChanged(android.location.Location location) throws Exception
	{
		Double latitude = location.getLatitude();
		this.setLatitude(latitude);
		Double longitude = location.getLongitude();
		this.setLongitude(longitude);
		Integer ratio = (int) location.getAccuracy();
		this.setRatio(ratio);
		Date lastPositionTime = new Date(location.getTime());
		this.setLastPositionTime(lastPositionTime);
	}

	/**
	 * Leaves every stored value unchanged when no position can be obtained.
	 */
	@TouchEntityElementConstraint
	@Override
	public void noLocationAvailable() throws Exception
	{

	}

	@TouchEntityElementConstraint
	public void refreshPosition()
			throws Exception
	{

		// The manager is fetched once and then reused by both refreshPosition overloads.
		if (_locationManager == null)
		{
			_locationManager = UserLocationManager.getInstance(null);
		}

		_locationManager.addOnLocationChanged(this);
		_locationManager.setMinimalAccuracyValue(0);
		_locationManager.getLocation();
	}

	/**
	 * Same steps as refreshPosition(), but it passes showSettingsWindow to getLocation and throws
	 * no checked exception.
	 */
	public void refreshPosition(boolean showSettingsWindow)
	{

		if (_locationManager == null)
		{
			_locationManager = UserLocationManager.getInstance(null);
		}

		_locationManager.addOnLocationChanged(this);
		_locationManager.setMinimalAccuracyValue(0);
		_locationManager.getLocation(showSettingsWindow);
	}
	
	public void setLatitude(String latitude)
			throws Exception
	{
		this.setLatitude(Double.parseDouble(latitude));
	}
	
    /**
     * Degree lengths are not recalculated here, since they depend only on latitude.
     */
    public void setLongitude(Double longitude)
    		throws Exception
    {
    	_longitude = longitude;
    	
    	this.onPropertyChange("Longitude", longitude);
    }
	
	/**
	 * Computes metres per degree of longitude as 111319 times cos(latitude), stored as text. For
	 * example, latitude 60 gives cos 0.5, so the result is "55659.5", and latitude 0 gives
	 * "111319.0". A null latitude keeps the previous value.
	 */
	private void calculateDegrees()
	{
		
		if(_latitude != null)
		{
			//111 319 - metry dla 1 stopnia szer wzgl. dług;
			Double length = 111319 * Math.cos(Math.toRadians(_latitude));
			
			_longitudeDegreeLength = length.toString();
		}
	}
	
	
}
