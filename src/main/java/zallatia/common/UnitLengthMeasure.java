/*
 * Singleton keeping the chosen length unit in a static field, plus static conversion helpers. Each
 * construction resets the unit to Km, and the setter writes the same static field, so the choice
 * is shared by every instance.
 */
package zallatia.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class UnitLengthMeasure
{
    private static volatile UnitLengthMeasure _instance;

    private static UnitLengthType _unitLengthMeasure;

    public static final float MeterToFeet = 3.2808f;
    public static final float KmToMiles = 1.609f;
    public static final BigDecimal OneMile = new BigDecimal(5280);
    private static final MathContext MathContext = new MathContext(2, RoundingMode.HALF_UP);

    public UnitLengthMeasure()
    {
        this.initialize();
    }

    public static UnitLengthMeasure getInstance()
    {
        if (_instance == null)
        {
            synchronized (UnitLengthMeasure.class)
            {
                if (_instance == null)
                    _instance = new UnitLengthMeasure();
            }
        }

        return _instance;
    }

    public static float convertKmToMiles(float km)
    {
        // Divides by the miles factor, so 10 km gives about 6.215 miles.
        return km / KmToMiles;
    }

    public static BigDecimal convertMeterToFeet(BigDecimal metric)
    {
        // The result is rounded to two significant digits, HALF_UP, so 2 m gives 6.6 ft and 100 m
        // gives 3.3E+2.
        return metric.multiply(BigDecimal.valueOf(MeterToFeet), MathContext);
    }

    public UnitLengthType getUnitLengthMeasure()
    {
        return _unitLengthMeasure;
    }

    public void setUnitLengthMeasure(UnitLengthType unitLengthMeasure)
    {
        this._unitLengthMeasure = unitLengthMeasure;
    }

    private void initialize()
    {
        _unitLengthMeasure = UnitLengthType.Km;
    }
}
