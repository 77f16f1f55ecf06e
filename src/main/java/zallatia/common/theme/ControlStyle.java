/*
 * Holds the property values of one control style: a base map for the Normal state and optional
 * per-state maps that override it. The theme loader fills both maps through the package-private
 * addPropertyValue overloads. Readers query them through getProperty, which falls back to the base
 * value when a state gives none.
 */
package zallatia.common.theme;

import android.support.annotation.NonNull;

import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.PropertyType;

import java.util.HashMap;
import java.util.Map;

public class ControlStyle {
    /**
     * Default properties values.
     */
    private ControlStyle _default;

    /**
     * Stored only for identification; toString prints it.
     */
    private int _styleId;

    /**
     * Control properties value.
     */
    private Map<PropertyType, Object> _properties = new HashMap<>();

    /**
     * Control properties values in certain states.
     */
    private Map<ControlState, Map<PropertyType, Object>> _stateProperties = new HashMap<>();

    public Object getProperty(@NonNull PropertyType propertyType) {
        return getProperty(propertyType, ControlState.Normal);
    }

    /**
     * For Normal, it reads the base map directly. For any other state, the state's own map wins.
     * It falls back to the base map when the state has no map, has no entry for the property, or
     * holds a null for it. For example, if Pressed overrides only a color, asking for that color
     * in Pressed gives the override, and every other property comes from the Normal map.
     */
    public Object getProperty(PropertyType propertyType, ControlState state) {
        Object result;

        if (state == ControlState.Normal) {
            result = _properties.get(propertyType);
        } else {
            Map<PropertyType, Object> propertyTypeObjectMap = _stateProperties.get(state);

            if (propertyTypeObjectMap == null) {
                result = _properties.get(propertyType);
            } else {
                result = propertyTypeObjectMap.get(propertyType);

                if (result == null) {
                    result = _properties.get(propertyType);
                }
            }
        }

        return result;
    }

    /**
     * True as soon as any property was added for the state, even one whose parsed value was null.
     * It tells nothing about which properties the state overrides.
     */
    public boolean isStateAvailable(ControlState state) {
        Map<PropertyType, Object> propertyTypeObjectMap = _stateProperties.get(state);

        return propertyTypeObjectMap != null;
    }

    public void setDefault(ControlStyle defaultStyle) {
        _default = defaultStyle;
    }

    public void setStyleId(int styleId) {
        _styleId = styleId;
    }

    /**
     * Prints only the base Normal properties; per-state overrides are left out.
     */
    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder("ControlStyle{");
        toStringBuilder.append("\n_styleId=");
        toStringBuilder.append(_styleId);
        toStringBuilder.append("\n_properties= {\n");

        for (Map.Entry<PropertyType, Object> propertyTypeObjectEntry : _properties.entrySet()) {
            toStringBuilder.append(propertyTypeObjectEntry.getKey().toString());
            toStringBuilder.append(" = ");
            toStringBuilder.append(String.valueOf(propertyTypeObjectEntry.getValue()));
            toStringBuilder.append("\n");
        }

        toStringBuilder.append("}\n}");
        
        return toStringBuilder.toString();
    }

    void addPropertyValue(PropertyType property, Object value) {
        _properties.put(property, value);
    }

    /**
     * The map for a state is created lazily on its first property. A repeated property for the
     * same state replaces the earlier value.
     */
    void addPropertyValue(ControlState state, PropertyType property, Object value) {
        Map<PropertyType, Object> propertyForState = _stateProperties.get(state);

        if (propertyForState == null) {
            propertyForState = new HashMap<>();
            _stateProperties.put(state, propertyForState);
        }

        propertyForState.put(property, value);
    }
}
