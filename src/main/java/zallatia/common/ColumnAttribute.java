/*
 * Immutable pair of a column attribute id and its string value, as stored in ColumnAttributes and
 * searched by id.
 */
package zallatia.common;

public class ColumnAttribute {
    private final int _attributeId;
    private final String _value;

    public ColumnAttribute(int attribute, String value) {
        this._attributeId = attribute;
        this._value = value;
    }

    public int getAttribute() {
        return _attributeId;
    }

    public String getValue() {
        return _value;
    }
}
