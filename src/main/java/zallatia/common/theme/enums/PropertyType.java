/*
 * Lists the theme properties a control can carry, each with a numeric code, the key used in JSON
 * and the kind of value it holds. A static map keyed by the JSON key is filled once when the class
 * loads. getType resolves a key read from a theme to its constant, and getValueType then tells the
 * caller whether to read the value as an integer, a color or a color array.
 */
package zallatia.common.theme.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PropertyType
{
	TextColor(1, "textColor", PropertyValueType.Color),
	BackgroundColor(2, "backgroundColor", PropertyValueType.Color),
	BorderColor(3, "borderColor", PropertyValueType.Color),
	BorderWidth(4, "borderWidth", PropertyValueType.Integer),
	CornerRadius(5, "cornerRadius", PropertyValueType.Integer),
	HeaderTextColor(6, "headerTextColor", PropertyValueType.Color),
	AmountColor(7, "amountColor", PropertyValueType.Color),
	SubtitleTextColor(8, "subtitleTextColor", PropertyValueType.Color),
	BottomLineColor(9, "bottomLineColor", PropertyValueType.Color),
	LeftPadding(10, "leftPadding", PropertyValueType.Integer),
	RightPadding(11, "rightPadding", PropertyValueType.Integer),
	IndicatorColor(12, "indicatorColor", PropertyValueType.Color),
	HeaderBackgroundColor(13, "headerBackgroundColor", PropertyValueType.Color),
	ErrorPanelBackgroundColor(14, "errorPanelBackgroundColor", PropertyValueType.Color),
	EmptyMessageTextColor(15, "emptyMessageTextColor", PropertyValueType.Color),
	SeparatorColor(16, "separatorColor", PropertyValueType.Color),
	SectionIndexColor(17, "sectionIndexColor", PropertyValueType.Color),
	SectionIndexTrackingColor(18, "sectionIndexTrackingColor", PropertyValueType.Color),
	SectionIndexBackgroundColor(19, "sectionIndexBackgroundColor", PropertyValueType.Color),
	SectionIndexTrackingBackgroundColor(20, "sectionIndexTrackingBackgroundColor", PropertyValueType.Color),
	RowSeparatorTopLineColor(21, "rowSeparatorTopLineColor", PropertyValueType.Color),
	RowSeparatorBottomLineColor(22, "rowSeparatorBottomLineColor", PropertyValueType.Color),
	OverSectionBackgroundColor(23, "overSectionBackgroundColor", PropertyValueType.Color),
	LevelBackgroundColor(24, "levelBackgroundColor", PropertyValueType.Color),
	IndexColumnTextColor(25, "indexColumnTextColor", PropertyValueType.Color),
	FirstLevelTextColor(26, "firstLevelTextColor", PropertyValueType.Color),
	OtherLevelTextColor(27, "otherLevelTextColor", PropertyValueType.Color),
	AxisColor(28, "axisColor", PropertyValueType.Color),
	AxisValueLineColor(29, "axisValueLineColor", PropertyValueType.Color),
	AxisStandardLineColor(30, "axisStandardLineColor", PropertyValueType.Color),
	AxisValueTextColor(31, "axisValueTextColor", PropertyValueType.Color),
	SeriesValueTextColor(32, "seriesValueTextColor", PropertyValueType.Color),
	/**
	 * This is the only property whose value is a list of colors rather than a single color; no
	 * constant here uses PropertyValueType.String.
	 */
	Colors(33, "colors", PropertyValueType.ColorArray),
	TextShadowColor(34, "textShadowColor", PropertyValueType.Color),
	PageViewBackgroundColor(35, "pageViewBackgroundColor", PropertyValueType.Color);
	
	/**
	 * The map is keyed by JSON key, and all keys below are distinct, so no constant overwrites
	 * another while the static block fills it.
	 */
	private static final Map<String, PropertyType> _lookup = new HashMap<String, PropertyType>();
	static
	{
		for(PropertyType attr : EnumSet.allOf(PropertyType.class))
		{
			_lookup.put(attr.getJsonMapping(), attr);
		}
	}
	
	/**
	 * The numeric codes run from 1 to 35 without gaps in declaration order, but this enum offers
	 * no lookup by code.
	 */
	private final int _value;
	private final String _jsonMapping;
	private final PropertyValueType _valueType;
	
	PropertyType(int value, String jsonMapping, PropertyValueType valueType)
	{
		_value = value;
		_jsonMapping = jsonMapping;
		_valueType = valueType;
	}
	
	/**
	 * Matching is an exact, case-sensitive HashMap lookup: "textColor" resolves to TextColor,
	 * while "TextColor" or an absent key returns null, so callers must check the result.
	 */
	public static PropertyType getType(String mapping)
	{
		PropertyType result = null;
		
		result = _lookup.get(mapping);
		
		return result;
	}

	public String getJsonMapping() { return _jsonMapping; }
	
	public int getValue() { return _value; }
	
	public PropertyValueType getValueType() { return _valueType; }
}
