/*
 * Immutable pair of a nullable index and a layout position id for a control, set once in the
 * constructor and exposed through getters.
 */
package zallatia.common;

public class ControlLayoutInfo
{
    private final Integer _index;
    private final Integer _layoutPositionId;

    public ControlLayoutInfo(Integer index, Integer layoutPositionId)
    {
        _index = index;
        _layoutPositionId = layoutPositionId;
    }

    public Integer getIndex()
    {
        return _index;
    }

    public Integer getLayoutPositionId()
    {
        return _layoutPositionId;
    }
}
