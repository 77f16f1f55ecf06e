/*
 * Shows binary files as a vertical list whose rows are built by ListViewAdapter. Two callbacks
 * pass through to the adapter: onReviewClicked fires on a row tap and onSelectedBinaryFile on the
 * row's action button. The background colour comes from the theme's List style.
 */
package zallatia.controls.binaryfile.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import zallatia.common.files.IBinaryFile;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.binaryfile.views.IDisplayView;

import java.util.List;

public class ListView extends android.widget.ListView implements IDisplayView {
    private ListViewAdapter _adapter;
    /**
     * Passed to each adapter; fired by the row's action button.
     */
    private OnSelectedBinaryFile _onSelectedBinaryFile;
    /**
     * Passed to each adapter; fired by a tap on the row itself.
     */
    private OnSelectedBinaryFile _onReviewClicked;

    public ListView(Context context, OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {
        super(context);
        initialize(onSelectedBinaryFile, onReviewClicked);
    }

    public ListView(Context context, AttributeSet attrs, OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {
        super(context, attrs);
        initialize(onSelectedBinaryFile, onReviewClicked);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle, OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {
        super(context, attrs, defStyle);
        initialize(onSelectedBinaryFile, onReviewClicked);
    }

    /**
     * Requires setDataSource first; before that, _adapter is null.
     */
    public void refresh() {
        _adapter.refreshAdapter();
    }

    @Override
    public void setDataSource(List<IBinaryFile> files) {
        Context context = getContext();
        // The adapter copies files, so later changes to that list appear only after another
        // setDataSource.
        _adapter = new ListViewAdapter(context, files, _onSelectedBinaryFile, _onReviewClicked);
        this.setAdapter(_adapter);
    }

    private void initialize(OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {
        _onSelectedBinaryFile = onSelectedBinaryFile;
        _onReviewClicked = onReviewClicked;

        ControlStyle style = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
        // If the theme has no such property, unboxing null at setBackgroundColor throws
        // NullPointerException.
        Integer backgroundColor = (Integer) style.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
        this.setBackgroundColor(backgroundColor);
        // Matching the cache colour hint to the opaque background keeps scrolling from drawing a
        // mismatched fade.
        this.setCacheColorHint(backgroundColor);
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
