/*
 * Lists the change states of an entity, each with a fixed integer code, and maps codes back to
 * states through a lookup table built once when the enum loads.
 */
package zallatia.common.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Entity current state.
 */
public enum EntityState {    
    Unchanged (0) , New(1) , Changed(2), Deleted(3);
    private static final Map<Integer, EntityState> _lookup = new HashMap<Integer, EntityState>();
    
    static {
        for (EntityState attr : EnumSet.allOf(EntityState.class))
             _lookup.put(attr.getValue(), attr);
    }
    private EntityState(int value){
        this._value = value;
    }
    
    public static EntityState getType(int value){
        // An unknown code returns null rather than a default, e.g. 3 gives Deleted but 7 gives
        // null.
        EntityState result = _lookup.get(value);
        return result;
    }
    
    public int getValue(){
        return _value;
    }
    
    private int _value;
}
