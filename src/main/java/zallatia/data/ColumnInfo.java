/*
 * Immutable description of one database column, holding its name, DbType, a not-null flag and a
 * primary-key flag; all four are fixed by the constructor and only read back through getters.
 */
package zallatia.data;

public class ColumnInfo{

    private final String _name;
    private final DbType _type;
    private final boolean _notNull;
    private final boolean _primaryKey;

    public ColumnInfo(String name, DbType type, boolean notNull, boolean primaryKey){
        _name=name;
        _type=type;
        _notNull=notNull;
        _primaryKey=primaryKey;
    }

    public String getName(){
        return _name;
    }

    public DbType getType(){
        return _type;
    }

    public boolean isNotNull(){
        return _notNull;
    }

    public boolean isPrimaryKey(){
        return _primaryKey;
    }

}
