/*
 * Enumerates the points where a geolocation can be triggered, each with a fixed integer code.
 */
package mobile.touch.domain.entity.gps;

public enum GeolocationExecutionPoint
{
    StartOfCommunication(1),
    CreateSurvey(2),
    CreateDocument(3),
    CarEvent(4);

    private int _value;


    private GeolocationExecutionPoint(int value)
    {
        this._value = value;
    }


    /**
     * Scans the constants in declaration order until one matches. For example, getType(3) returns
     * CreateDocument and an unknown code such as 0 returns null.
     */
    public static GeolocationExecutionPoint getType(int value)
    {
        GeolocationExecutionPoint result = null;

        int arraySize = GeolocationExecutionPoint.values().length;

        for (int i = 0; i < arraySize && result == null; ++i)
        {
            GeolocationExecutionPoint tmp = GeolocationExecutionPoint.values()[i];

            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
