/*
 * Holds one attribute value of a component: fixed attribute, component and presentation-type ids,
 * plus a value and an entry id. Because there are no setters, everything is read-only after
 * construction.
 */
package neon.core.component;

public class ComponentAttributeData {

    private final int _attributeId;
    private final int _componentId;
    private final int _componentPresentationTypeId;
    /**
     * Untyped, so callers cast it to what they expect.
     */
    private Object _value;
    /**
     * Boxed, so it can hold null.
     */
    private Integer _entryId;

    public ComponentAttributeData(final int attributeId,
                                  final int componentId,
                                  final int componentPresentationTypeId,
                                  final Object value,
                                  final Integer entryId) {
        _attributeId = attributeId;
        _componentId = componentId;
        _componentPresentationTypeId = componentPresentationTypeId;
        _value = value;
        _entryId = entryId;
    }

    public int getAttributeId() {
        return _attributeId;
    }

    public int getComponentId() {
        return _componentId;
    }

    public int getComponentPresentationTypeId() {
        return _componentPresentationTypeId;
    }

    public Integer getEntryId() {
        return _entryId;
    }

    public Object getValue() {
        return _value;
    }
}
