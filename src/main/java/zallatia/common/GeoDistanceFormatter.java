/*
 * Turns a number into a short distance label by taking the square root of the value. It then
 * writes metres or kilometres, or feet or miles when the unit captured at construction is Mi. Both
 * format overloads pass the value to formatValue, which appends to the caller's buffer and leaves
 * the FieldPosition untouched.
 */
package zallatia.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class GeoDistanceFormatter extends NumberFormat {

	private static final long serialVersionUID = -6753685328247465239L;
	/**
	 * Two significant digits, rounded half-up, so large values lose precision: 123456 / 1000 =
	 * 123.456 becomes 1.2E+2 and prints as 120km.
	 */
	private static final MathContext MathContext = new MathContext(2, RoundingMode.HALF_UP);
    private static final NumberFormat _numberFormatter = NumberFormat.getNumberInstance();
    
    private UnitLengthType _unitLengthType;
    public static final BigDecimal Thousand = new BigDecimal(1000);
    
    public GeoDistanceFormatter(){
    	// The unit is read once here, so later changes to the setting do not reach this instance.
    	this._unitLengthType = UnitLengthMeasure.getInstance().getUnitLengthMeasure();
    }

    @Override
    public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
        formatValue(buffer, value);
        return buffer;
    }
    
    @Override
    public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
        formatValue(buffer, value);
        return buffer;
    }

    @Override
    public Number parse(String string, ParsePosition position) {
        return null;
    }
    
    private void formatValue(StringBuffer buffer, double value) {
        Double resultValue = Math.sqrt(value);       
    
        if(this._unitLengthType.equals(UnitLengthType.Mi)){
        	BigDecimal decimal = UnitLengthMeasure.convertMeterToFeet(new BigDecimal(resultValue));
        	if(decimal.floatValue() > 528.0f)
        	{
        		BigDecimal resultDistance = decimal.divide(UnitLengthMeasure.OneMile, MathContext);
        		String distanceText = _numberFormatter.format(resultDistance.doubleValue());
        		buffer.append(distanceText);
        		buffer.append("mi");
        	}
        	else {
        		// intValue truncates, so 527.9 feet prints as 527ft.
        		buffer.append(decimal.intValue());
        		buffer.append("ft");
			}
        }
        else{
        	// Exactly 1000 prints 1000m, while 1234 becomes 1.2 and prints 1.2km with the locale's
        	// separator. A negative input gives NaN, which fails this test and prints 0m.
        	if(resultValue > 1000)
        	{
        		BigDecimal decimal = new BigDecimal(resultValue);
        		BigDecimal resultDistance = decimal.divide(Thousand, MathContext);
        		String distanceText = _numberFormatter.format(resultDistance.doubleValue());
        		buffer.append(distanceText);
        		buffer.append("km");
        	}
        	else {
        		buffer.append(resultValue.intValue());
        		buffer.append("m");
        	}
        }
    }
}
