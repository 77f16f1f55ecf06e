/*
 * Stores the category, value, color and source row of each pie slice in four parallel
 * SparseArrays, all keyed by the order in which add was called. Readers fetch one slice by passing
 * the same index to any getter. clear empties every array and restarts the numbering.
 * getFormattedValue turns a stored value into display text, either with the optional format or as
 * a whole number.
 */
package zallatia.controls.chart.piechart;

import android.util.SparseArray;

import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;

import java.math.BigDecimal;

public class CategorySeries
{
	private final SparseArray<String>		_categories;
	private final SparseArray<Integer>		_colors;
	private final SparseArray<DataRow>		_rows;
	private final SparseArray<BigDecimal>	_values;

	private String							_format;

	private BigDecimal						_incrementValue;
	private Integer							_incrementValueColor;

	/**
	 * Serves both as the next key to use and as the number of stored slices, so keys run from 0 to
	 * _itemCount - 1 until clear sets it back to zero.
	 */
	private int								_itemCount;

	private BigDecimal						_tresholdValue;

	public CategorySeries()
	{
		_categories = new SparseArray<String>();
		_values = new SparseArray<BigDecimal>();
		_colors = new SparseArray<Integer>();
		_rows = new SparseArray<DataRow>();
	}

	/**
	 * Puts all four values under one key, so index i means the same row in every getter; null
	 * arguments are stored as given.
	 */
	public void add(String category, BigDecimal value, Integer color, DataRow row)
	{
		_categories.put(_itemCount, category);

		_values.put(_itemCount, value);

		_colors.put(_itemCount, color);

		_rows.put(_itemCount, row);

		_itemCount++;
	}

	public void clear()
	{
		_itemCount = 0;

		_categories.clear();
		_values.clear();
		_colors.clear();
		_rows.clear();
	}

	/**
	 * Returns null for an index that was never added or that was removed by clear.
	 */
	public String getCategory(int indexOfSeries)
	{
		return _categories.get(indexOfSeries);
	}

	public Integer getColor(int indexOfSeries)
	{
		return _colors.get(indexOfSeries);
	}

	public DataRow getDataRow(int indexOfSeries)
	{
		return _rows.get(indexOfSeries);
	}

	public String getFormat()
	{
		return _format;
	}

	public void setFormat(String format)
	{
		_format = format;
	}

	/**
	 * Returns an empty string when no value is stored or when the formatter throws. Without a
	 * format, the value is truncated toward zero, so 12.9 gives "12" and -3.7 gives "-3".
	 */
	public String getFormattedValue(int indexOfSeries)
	{
		BigDecimal value = _values.get(indexOfSeries);

		String result = "";

		if (value != null)
		{
			if (this._format != null)
			{
				try
				{
					result = ValueFormatter.getStringValue(value, this._format);
				} catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			} else
			{
				result = value.setScale(0, BigDecimal.ROUND_DOWN)
						.toPlainString();
			}
		}

		return result;
	}

	public BigDecimal getIncrementValue()
	{
		return _incrementValue;
	}

	public void setIncrementValue(BigDecimal incrementValue)
	{
		_incrementValue = incrementValue;
	}

	public Integer getIncrementValueColor()
	{
		return _incrementValueColor;
	}

	public void setIncrementValueColor(Integer incrementValueColor)
	{
		_incrementValueColor = incrementValueColor;
	}

	public int getItemCount()
	{
		return _itemCount;
	}

	public BigDecimal getTresholdValue()
	{
		return _tresholdValue;
	}

	public BigDecimal getValue(int indexOfSeries)
	{
		return _values.get(indexOfSeries);
	}

	/**
	 * setValueAt takes the array's internal position, not the key; because add inserts keys 0, 1,
	 * 2 in ascending order, the two are the same here.
	 */
	public void setColor(int indexOfSeries, int color)
	{
		_colors.setValueAt(indexOfSeries, color);
	}

	public void setThresholdValue(BigDecimal tresholdValue)
	{
		_tresholdValue = tresholdValue;
	}

	public void setValue(int indexOfSeries, BigDecimal value)
	{
		_values.setValueAt(indexOfSeries, value);
	}
}
