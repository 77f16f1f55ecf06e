/*
 * Wraps one entry of a filter list: either a column filter built from an IColumnInfo, or a
 * business filter built from a control with an explicit ordinal. The constructor chosen fixes the
 * business flag, which the comparator and the adapter use to decide how the item is ordered, where
 * its value comes from and how it is rendered. The column stays settable after construction, while
 * the control and the ordinal are fixed.
 */
package zallatia.controls.multirowlist.filter;

import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.controls.CheckBox;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimeRange;

public class FilterDisplayItem
{
    /**
     * Cached id of the control, filled lazily by getControlId and left null when the control is
     * not one of the recognised types.
     */
    private Integer              _controlId;
    private final IControl       _control;
    private final Integer        _ordinal;
    private IColumnInfo          _column;
    private final boolean        _businessFilter;

    /**
     * Column filters take their ordinal from the column and have no control.
     */
    public FilterDisplayItem(IColumnInfo column)
    {
        this._control        = null;
        this._ordinal        = column.getFilterOrdinal();
        this._column         = column;
        this._businessFilter = false;
    }

    /**
     * Business filters start without a column, but the adapter dereferences the column of every
     * item it shows, so a column is expected to be set through setColumn before display.
     */
    public FilterDisplayItem(IControl control, Integer ordinal)
    {
        this._control        = control;
        this._ordinal        = ordinal;
        this._column         = null;
        this._businessFilter = true;
    }

    public IColumnInfo getColumn()
    {
        return _column;
    }

    public void setColumn(IColumnInfo column)
    {
        this._column = column;
    }

    public IControl getControl()
    {
        return this._control;
    }
    
    /**
     * Checks the control against five known types in order and caches the id of the first match. A
     * null or unrecognised control yields null, and because null is not cached, the checks run
     * again on every call.
     */
    public Integer getControlId() 
    {
    	if ( _controlId == null ) 
    	{
            if (_control instanceof ComboBox)
            {
	            ComboBox comboBox = (ComboBox)_control;
	            _controlId = comboBox.getId();
            }
            else if (_control instanceof DateTimeRange)
            {
            	DateTimeRange dateTimeRange = (DateTimeRange)_control;
            	_controlId = dateTimeRange.getId();
            }
            else if (_control instanceof CheckBox) 
            {
            	CheckBox checkBox = (CheckBox)_control;
            	_controlId = checkBox.getId();
            }
            else if (_control instanceof DatePickerView)
            {
            	DatePickerView datePicker = (DatePickerView)_control;
            	_controlId = datePicker.getId();
            }
            else if(_control instanceof ICustomFilter)
		    {
		    	ICustomFilter customFilter = (ICustomFilter)_control;
		    	_controlId = customFilter.getId();
		    }
    	}
    	return _controlId;
    }

    public Integer getOrdinal()
    {
        return this._ordinal;
    }

    public boolean isBusinessFilter()
    {
        return this._businessFilter;
    }

    /**
     * Only a ComboBox can turn clearing off, through its clear flag; any other control, and column
     * items with no control, report true.
     */
    public boolean isClearEnable() 
    {
        boolean result = true;
        if (this._control instanceof ComboBox) 
        {
            ComboBox comboBox = (ComboBox) this._control;
            result = comboBox.isEnableClearFlag();
        }
        return result;
    }

    /**
     * Items without a column never count as extra.
     */
    public boolean isExtraItem()
    {
        return this._column != null ? this._column.isExtraItem() : false;
    }
}
