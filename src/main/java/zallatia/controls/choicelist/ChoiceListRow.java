/*
 * Holds one entry of a choice list: a fixed id, display text and optional value, plus a selected
 * flag that is its only mutable state.
 */
package zallatia.controls.choicelist;

public class ChoiceListRow {
    private final int _id;
    private final String _displayValue;
    private final Object _value;
    private boolean _selected;

    /**
     * Leaves the value null, so filtering by value alone never matches this row.
     */
    public ChoiceListRow(int id, String displayValue) {
        this._id = id;
        this._displayValue = displayValue;
        this._value = null;
    }


    public ChoiceListRow(int _id, String displayValue, Object value) {
        this._id = _id;
        this._displayValue = displayValue;
        this._value = value;
    }

    public String getDisplayValue() {
        return _displayValue;
    }

    public int getId() {
        return _id;
    }


    public Object getValue() {
        return _value;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean selected) {
        this._selected = selected;
    }

}
