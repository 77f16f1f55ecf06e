/*
 * Database field types with integer codes. At class load a static map is filled from code to
 * constant. getType(int) looks up a code and returns null for an unknown one, while
 * getType(String) maps a fixed set of type names and throws LibraryException for any other name.
 */
package zallatia.data;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum DbType {

    Real4(-2),
    Real2(-1),
    NULL(5),
    Integer(1),
    Real(2),
    Text(3),
    Blob(4),
    DateTime(6),
    Boolean(7);

    private int _value;
    /**
     * Filled in declaration order by the static block, which runs after all constants exist.
     */
    private static final Map<Integer, DbType> _lookup = new LinkedHashMap<Integer, DbType>();

    static{
        for (DbType a : EnumSet.allOf(DbType.class)){
            _lookup.put(a.getValue(), a);
        }
    }

    DbType(int value){
        _value = value;
    }

    public static DbType getType(int value){

        DbType result = _lookup.get(value);

        return result;
    }

    /**
     * Matching is exact and case-sensitive. FLOAT maps to Real, and Real4, Real2 and NULL have no
     * name here.
     */
    public static DbType getType(String name) throws LibraryException {

        DbType result;

        if(name.equals("BLOB")){
            result = Blob;
        }
        else if(name.equals("BOOL")){
            result = Boolean;
        }
        else if(name.equals("DATETIME")){
            result = DateTime;
        }
        else if(name.equals("INTEGER")){
            result = Integer;
        }
        else if(name.equals("FLOAT")){
            result = Real;
        }
        else if(name.equals("TEXT")){
            result = Text;
        }
        else{
            throw new LibraryException(Dictionary.getInstance().
                    translate("fa0f5950-148f-41ad-b59d-8807df0dd448", String.format("Nieznany typ pola bazy danych: %s.", name), ContextType.Error));
        }

        return result;
    }

    public int getValue() { return _value; }
}
