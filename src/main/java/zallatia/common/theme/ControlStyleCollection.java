/*
 * Groups the styles of one control type by numeric style id and falls back to a designated default
 * style when an id is not present. Setting the default also links it into every style already
 * stored.
 */
package zallatia.common.theme;

import android.support.annotation.NonNull;
import android.util.SparseArray;

class ControlStyleCollection {
    private ControlStyle _default;
    private SparseArray<ControlStyle> _styles = new SparseArray<>();

    /**
     * A lookup for an unknown id, for example 99 when only 0 and 1 were added, returns whatever
     * setDefault last stored.
     */
    @NonNull
    public ControlStyle getStyle(int styleId) {
        ControlStyle controlStyle = _styles.get(styleId);

        if (controlStyle == null) {
            controlStyle = _default;
        }

        return controlStyle;
    }

    public void setDefault(ControlStyle defaultStyle) {
        _default = defaultStyle;
        updateCollection();
    }

    void addStyle(int styleId, ControlStyle controlStyle) {
        // ControlStyle does not override equals, so this is an identity check. It keeps the
        // default style from being linked to itself when added.
        if (_default != null && !_default.equals(controlStyle)) {
            controlStyle.setDefault(_default);
        }

        // SparseArray.append is cheapest when ids arrive in increasing order. An id that is
        // already present is replaced rather than duplicated.
        _styles.append(styleId, controlStyle);
    }

    private void updateCollection() {
        for (int i = 0; i < _styles.size(); i++) {
            ControlStyle controlStyle = _styles.valueAt(i);
            controlStyle.setDefault(_default);
        }
    }
}
