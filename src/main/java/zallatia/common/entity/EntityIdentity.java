package zallatia.common.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Entity identity e.g. book entity has a primary key : id.
 */
public class EntityIdentity {

    public EntityIdentity(){}

    public EntityIdentity(String mapping, Object value){
        // Same as an empty identity followed by addValue.
        _keys.put(mapping, value);
    }

    public void addValue( String mapping, Object value){
        // A repeated mapping overwrites the previous value.
        _keys.put(mapping, value);
    }
    /**
     * Entity identity values with coherent to mapping name Example. User : Id - 123
     */
    public Map<String,Object> getKeys(){
        return _keys;
    }
    
    public boolean isEqual(EntityIdentity entityIdentity)
    {
        // Compares all key-value pairs regardless of insertion order.
        return this._keys.equals(entityIdentity._keys);
    }
    
    public boolean isSet(){
        return !_keys.isEmpty();
    }

    public void setIdentity(Map<String, Object> keys) {
        // Merges into existing keys rather than replacing them.
        _keys.putAll(keys);
    }
    
    public int size(){
        return _keys.size();
    }

    private final Map<String, Object> _keys = new HashMap<String, Object>();

}
