/*
 * NumberFormat that writes a distance in the default locale's number style, followed by a space
 * and a unit chosen from the unit setting.
 */
package zallatia.common;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class DistanceFormatter extends NumberFormat {
	private static final long serialVersionUID = 8415940381775973451L;

	private static final NumberFormat _numberFormatter = NumberFormat.getNumberInstance();
	/**
	 * Read once in the constructor, so a later change of the unit setting needs a new formatter.
	 */
	private UnitLengthType _unitLengthType;

	public DistanceFormatter() {
		_unitLengthType = UnitLengthMeasure.getInstance().getUnitLengthMeasure();
	}

	@Override
	public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
		String distanceText = _numberFormatter.format(value);

		buffer.append(distanceText);
		buffer.append(' ');
		// Only Km gives km; any other unit type prints mi.
		boolean isKilometer = _unitLengthType.equals(UnitLengthType.Km);
		buffer.append(isKilometer ? "km" : "mi");

		return buffer;
	}

	/**
	 * Long values are appended as plain digits, without grouping or a unit.
	 */
	@Override
	public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
		buffer.append(value);
		return buffer;
	}

	/**
	 * Parsing is not supported and always returns null.
	 */
	@Override
	public Number parse(String string, ParsePosition position) {
		return null;
	}

}
