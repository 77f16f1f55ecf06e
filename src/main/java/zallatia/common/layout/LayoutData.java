/*
 * Holds the immutable layout settings of one component: its size and minimum size as Unit values,
 * parent id, padding, margin and control layout info. All fields are set once in the constructor
 * and only read through getters, so an instance can be shared without copying.
 */
package zallatia.common.layout;

import zallatia.common.ControlLayoutInfo;

public class LayoutData {

    private final int _componentId;
    private final Unit _width;
    private final Unit _height;
    private final Unit _minWidth;
    private final Unit _minHeight;
    private final Integer _parentId;
    private final ControlLayoutInfo _controlLayoutInfo;
    private final OffsetValue _padding;
    private final OffsetValue _margin;

    /**
     * Every argument is stored as given, with no null checks; parentId may be null because it is
     * boxed.
     */
    public LayoutData(int componentId,  Unit width,   Unit height, Unit minWidth, Unit minHeight, Integer parentId, ControlLayoutInfo controlLayoutInfo, OffsetValue padding, OffsetValue margin) {
        _componentId = componentId;
        _width = width;
        _height = height;
        _minWidth = minWidth;
        _minHeight = minHeight;
        _parentId = parentId;
        _controlLayoutInfo = controlLayoutInfo;
        _padding = padding;
        _margin = margin;
    }

    public int getComponentId() {
        return _componentId;
    }

    public ControlLayoutInfo getControlLayoutInfo() {
        return _controlLayoutInfo;
    }

    public Unit getHeight() {
        return _height;
    }

    public OffsetValue getMargin() {
        return _margin;
    }

    public Unit getMinHeight() {
        return _minHeight;
    }

    public Unit getMinWidth() {
        return _minWidth;
    }

    public OffsetValue getPadding() {
        return _padding;
    }

    public Integer getParentId() {
        return _parentId;
    }

    /**
     * Reads the index from the stored ControlLayoutInfo, so a null controlLayoutInfo makes this
     * throw NullPointerException.
     */
    public Integer getPosition() {
        return _controlLayoutInfo.getIndex();
    }

    public Unit getWidth() {
        return _width;
    }
}
