/*
 * Fixed list of level types, each tied to an int code, with a static map that turns a code back
 * into its constant.
 */
package mobile.touch.domain.entity.appparameter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ParameterDefinitionLevelType {

	Company(0), UserAttribute(1), UserChannel(2), OrganizationalStructure(3), User(4), PartyRoleAttribute(5), PartyRole(6);
    private static final Map<Integer, ParameterDefinitionLevelType> _lookup = new HashMap<Integer, ParameterDefinitionLevelType>();

    static {
        for (ParameterDefinitionLevelType attr : EnumSet.allOf(ParameterDefinitionLevelType.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Codes 0 to 6 map to their constants, so 4 gives User; any other code returns null from the
     * map.
     */
    public static ParameterDefinitionLevelType getType(int value) {
        return _lookup.get(value);
    }

    private int _value;

    ParameterDefinitionLevelType(int value) {
        this._value = value;
    }

    public String getName() {
        return this.toString();
    }

    public int getValue() {
        return _value;
    }
}
