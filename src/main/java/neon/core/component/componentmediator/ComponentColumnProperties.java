/*
 * Holds column layouts keyed by container view id, with the key -1 serving as a shared fallback,
 * along with cacheable and multiselect flags.
 */
package neon.core.component.componentmediator;

import zallatia.common.ColumnsData;
import zallatia.common.component.ComponentObjectProperties;

import java.util.Map;

public class ComponentColumnProperties extends ComponentObjectProperties {

    private static final int DefualtContainerViewId = -1;
    private final Map<Integer, ColumnsData> _columnsData;
    private final boolean _isCacheable;
    private final boolean _isMultiselectable;

    public ComponentColumnProperties(Map<Integer, ColumnsData> columnsData, boolean isCacheable, boolean isMultiselectable) {
        _columnsData = columnsData;
        _isCacheable = isCacheable;
        _isMultiselectable = isMultiselectable;
    }

    /**
     * A missing id falls back to the -1 entry, so getColumnsData(5) with no entry for 5 returns
     * the -1 entry, or null if that is missing too. A null id throws once the first lookup misses,
     * because it is unboxed for the comparison.
     */
    public ColumnsData getColumnsData(Integer containerBaseViewId)
    {
        ColumnsData result = _columnsData.get(containerBaseViewId);
        if(result == null && containerBaseViewId != DefualtContainerViewId)
        {
            result = _columnsData.get(DefualtContainerViewId);
        }

        return result;
    }

    public boolean isCacheable() {
        return _isCacheable;
    }

    public boolean isMultiselectable() {
        return _isMultiselectable;
    }
}
