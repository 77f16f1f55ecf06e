/*
 * Holds the values loadDataSet derives for one row, which createPie reads back to build one pie:
 * the label, the percentage value, the slice color, the source row, the optional increment value,
 * increment color and threshold, and the Y column format. Values are set once in the constructor
 * and only read afterwards.
 */
package zallatia.controls.chart.incremantal;

import zallatia.data.DataRow;

import java.math.BigDecimal;

public class SeriesData
{
    /**
     * incrementValue, incrementValueColor and thresholdValue may be null, while loadDataSet always
     * passes a non-null name and value.
     */
    public SeriesData(String name, BigDecimal value, int color, DataRow dataRow, BigDecimal incrementValue, Integer incrementValueColor, BigDecimal thresholdValue, String axisYColumnFormat)
    {
	_name = name;
	_value = value;
	_color = color;
	_dataRow = dataRow;
	_incrementValue = incrementValue;
	_incrementValueColor = incrementValueColor;
	_thresholdValue = thresholdValue;
	_axisYColumnFormat = axisYColumnFormat;
    }

    public String getAxisYColumnFormat()
    {
	return _axisYColumnFormat;
    }

    public int getColor()
    {
	return _color;
    }

    public DataRow getDataRow()
    {
	return _dataRow;
    }

    public BigDecimal getIncrementValue()
    {
	return _incrementValue;
    }

    public Integer getIncrementValueColor()
    {
	return _incrementValueColor;
    }

    public String getName()
    {
	return _name;
    }

    public BigDecimal getThresholdValue()
    {
	return _thresholdValue;
    }

    public BigDecimal getValue()
    {
	return _value;
    }
    private String _name;
    private BigDecimal _value;
    private int _color;
    private DataRow _dataRow;
    private BigDecimal _incrementValue;
    private Integer _incrementValueColor;
    private BigDecimal _thresholdValue;
    private final String _axisYColumnFormat;
}
