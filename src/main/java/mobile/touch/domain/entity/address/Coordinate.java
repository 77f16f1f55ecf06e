package mobile.touch.domain.entity.address;

import android.location.Location;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

/**
 * Geographic point with latitude, longitude and time. A value of 1000 (NullCoordinates) marks an
 * unknown coordinate.
 */
public class Coordinate extends TouchEntityElement
{
    // <editor-fold defaultstate="collapsed" desc=" Fields ">
    private static final Entity _entity;

    private Integer _coordinatesId;

    private double _latitude;

    private double _longitude;

    private long _time;

    private Integer _ratio;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Public Property ">
    public static final float NullCoordinates = 1000;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Static Constructor ">
    static
    {
        _entity = EntityType.Coordinate.getEntity();
    }

    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Constructors ">
    public Coordinate()
    {
        super(_entity);
    }

    //</editor-fold>

    /**
     * Checks if is within the radius
     * @param point1Latitude - point 1
     * @param point1Longitude - point 1
     * @param point2Latitude - point 2
     * @param point2Longitude - point 2
     */
    //<editor-fold defaultstate="collapsed" desc=" Static Methods ">
    public static int sameLocation(Double point1Latitude, Double point1Longitude, Double point2Latitude, Double point2Longitude)
            throws Exception
    {
        // Returns 1 when both points are known and lie within the configured limit. It returns 0
        // otherwise, including when no limit is set.
        int result = 0;

        // All four arguments are unboxed here, so none may be null. A coordinate equal to the 1000
        // marker skips the distance check.
        if (point1Latitude != 1000d && point1Longitude != 1000d
                && point2Latitude != 1000d && point2Longitude != 1000d)
        {
            float[] distanceResults = new float[1];
            // The distance in metres is written to distanceResults[0].
            Location.distanceBetween(point1Latitude,point1Longitude, point2Latitude, point2Longitude,distanceResults);
            // metres to kilometres
            final float distance = (float)(distanceResults[0] *0.001);

            AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
            // app parameter 24 holds the distance limit
            IAppParameterValue appParameterValue = parameterManager.getAppParameterValue(Integer.valueOf(24));
            Integer limit = appParameterValue.getValueAsInt();

            // The limit is compared in kilometres and the bound is inclusive. For example, 2500 m
            // becomes 2.5 km, which gives 1 with a limit of 3 and 0 with a limit of 2.
            if (limit != null && distance <= limit)
            {
                result = 1;
            }
        }

        return result;

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Auto generated Accessors ">
    public Integer getId()
    {
        return _coordinatesId;
    }

    public void setId(Integer id)
    {
        this._coordinatesId = id;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public void setLatitude(double latitude)
    {
        _latitude = latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public void setLongitude(double longitude)
    {
        _longitude = longitude;
    }

    public Integer getRatio() { return _ratio; }

    public void setRatio(Integer ratio){_ratio = ratio;}

    public long getTime()
    {
        return _time;
    }

    public void setTime(long time)
    {
        _time = time;
    }
    //</editor-fold>
}
