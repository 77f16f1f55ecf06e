/*
 * Holds one named, typed statement parameter with its bound value and an optional position index.
 */
package zallatia.data.sqlclient;

import zallatia.data.DbType;

public class SQLiteParameter {

    private String _name;
    private Object _value;
    private DbType _type;
    /**
     * Null until setParameterIndex is called; the constructor never sets it.
     */
    private Integer _parameterIndex;

    public SQLiteParameter(String name, DbType type) {
        _name = name;
        _value = null;
        _type = type;
    }

    /**
     * Equality and hash use only the name, so parameters with the same name but a different type
     * or value are equal; the name must be non-null.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof SQLiteParameter) {
            return _name.equals(((SQLiteParameter) obj)._name);
        } else {
            return false;
        }
    }

    public Integer getParameterIndex() {
        return _parameterIndex;
    }

    public void setParameterIndex(Integer parameterIndex) {
        _parameterIndex = parameterIndex;
    }

    @Override
    public final int hashCode() {
        return _name.hashCode();
    }

    final String getName() {
        return _name;
    }

    /**
     * Renaming changes hashCode, so a parameter must not be renamed while it sits in a hash-based
     * collection.
     */
    final void setName(String value) {
        _name = value;
    }

    final DbType getType() {
        return _type;
    }

    final void setType(DbType value) {
        _type = value;
    }

    final Object getValue() {
        return _value;
    }

    final void setValue(Object value) {
        _value = value;
    }
}
