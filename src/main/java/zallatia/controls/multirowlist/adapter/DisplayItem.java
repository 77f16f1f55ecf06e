/*
 * Represents one entry in a list adapter's flat display sequence, tagged with an int kind from
 * DisplayItemType. Depending on the kind it carries a data row, a section's display value, a
 * button row, or a name and value pair for column presentation. The kind and the
 * column-presentation value are fixed by the constructor; the row, button, column info, grouping
 * level and divider and shadow flags are set afterwards through setters.
 */
package zallatia.controls.multirowlist.adapter;

import zallatia.common.IColumnInfo;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.data.DataRow;

public class DisplayItem
{
    private final int _displayItemType;
    private String _displayValue;
    private DataRow _dataRow;
    private Integer _groupingLevel;
    private ListButtonRow _button;

    private IColumnInfo _columnInfo;
    private String _nameInColumnPresentation;
    private final Object _valueInColumnPresentation;

    private boolean _showShadow;
    private boolean _hideDivider;

    public DisplayItem(int diplayItemType, Integer groupingLevel)
    {
        // The String cast is needed because a bare null would fit both three-argument
        // constructors, (int, String, Object) and (int, Integer, String), and the call would be
        // ambiguous; the cast picks the name and value overload, which leaves the grouping level
        // null before it is set below.
        this(diplayItemType, (String) null, null);
        _groupingLevel = groupingLevel;
    }

    public DisplayItem(int diplayItemType, String nameInColumnPresentation, Object valueInColumnPresentation)
    {
        _displayItemType = diplayItemType;
        _nameInColumnPresentation = nameInColumnPresentation;
        _valueInColumnPresentation = valueInColumnPresentation;

        _groupingLevel = null;
    }

    public DisplayItem(int diplayItemType, Integer groupingLevel, String displayValue)
    {
        this(diplayItemType, groupingLevel);
        _displayValue = displayValue;
    }

    public DisplayItem(int diplayItemType, String nameInColumnPresentation, Object valueInColumnPresentation, Integer groupingLevel)
    {
        _displayItemType = diplayItemType;
        _nameInColumnPresentation = nameInColumnPresentation;
        _valueInColumnPresentation = valueInColumnPresentation;

        _groupingLevel = groupingLevel;
    }

    public ListButtonRow getButton()
    {
        return _button;
    }

    public void setButton(ListButtonRow button)
    {
        this._button = button;
    }

    public IColumnInfo getColumnInfo()
    {
        return _columnInfo;
    }

    public void setColumnInfo(IColumnInfo columnInfo)
    {
        _columnInfo = columnInfo;
        // Overwrites any name given to the constructor with the column header, and dereferences
        // the argument, so passing null throws NullPointerException.
        _nameInColumnPresentation = _columnInfo.getHeader();
    }

    public DataRow getDataRow()
    {
        return _dataRow;
    }

    public void setDataRow(DataRow dataRow)
    {
        this._dataRow = dataRow;
    }

    public int getDisplayItemType()
    {
        return _displayItemType;
    }

    public String getDisplayValue()
    {
        return _displayValue;
    }

    public Integer getGroupingLevel()
    {
        return _groupingLevel;
    }

    public void setGroupingLevel(Integer value)
    {
        _groupingLevel = value;
    }

    public int getItemId()
    {
        // The -1 default covers both items with no data row and Section items; for example, a
        // Section item that does carry a row still returns -1, while a Data item returns its row's
        // own id.
        int result = -1;

        if (_dataRow != null && _displayItemType != DisplayItemType.Section)
            result = _dataRow.getItemId();

        return result;
    }

    public String getNameInColumnPresentation()
    {
        return _nameInColumnPresentation;
    }

    public Object getValueInColumnPresentation()
    {
        return _valueInColumnPresentation;
    }

    public boolean isHideDivider()
    {
        return _hideDivider;
    }

    public void setHideDivider(boolean value)
    {
        _hideDivider = value;
    }

    public boolean isShowShadow()
    {
        return _showShadow;
    }

    public void setShowShadow(boolean showShadow)
    {
        _showShadow = showShadow;
    }

    @Override
    public String toString()
    {
        // Delegates to the row's text when a row is attached; otherwise falls back to Object's
        // class name and hash code.
        return _dataRow != null ? _dataRow.toString() : super.toString();
    }
}
