/*
 * A full-width bar stacks a thin divider strip above a horizontal content row, and callers fill
 * the row through addContentView. updateContentHeight sets the row to a scaled one-line or
 * two-line height. hasVisibleChildren searches the row recursively to decide whether anything in
 * it is showing.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.drawable.DividerStyle;

public class BottomBar extends LinearLayout {
    public BottomBar(Context context, DividerStyle dividerStyle) {
        super(context);

        _content = new LinearLayout(context);
        _topDivider = new VerticalSpacer(context, dividerStyle);

        initialize();
    }

    public void addContentView(View view) {
        _content.addView(view);
    }

    public int getContentViewChildCount() {
        return _content.getChildCount();
    }

    public int getStandardHeight() {
        return BOTTOM_BAR_HEIGHT;
    }

    public boolean hasVisibleChildren() {
        return hasVisibleChildren(_content);
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses GONE, so the bar takes no layout space, and isVisible is then false.
     */
    public void setVisible(boolean visible) {
        if (visible)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }

    private boolean hasVisibleChildren(ViewGroup group) {
        boolean result = false;

        int childCount = group.getChildCount();
        View innerView = null;

        // The loop stops as soon as one visible descendant is found.
        for (int i = 0; !result && i < childCount; i++) {
            innerView = group.getChildAt(i);

            // A child that is neither an IControl nor a ViewGroup never counts as visible. A
            // non-visible IControl that is also a ViewGroup is still searched by the next branch.
            if (innerView instanceof IControl && ((IControl) innerView).isVisible()) {
                result = true;
            } else if (innerView instanceof ViewGroup) {
                // Only GONE groups are skipped; INVISIBLE groups are still searched.
                if (innerView.getVisibility() != View.GONE) {
                    ViewGroup tmpViewGroup = (ViewGroup) innerView;
                    result = hasVisibleChildren(tmpViewGroup);
                }
            }
        }
        return result;
    }

    public void updateContentHeight(int linesCount) {
        int properHeight;

        // For example, 2 lines gives the scaled 60 height, while 1, 0 or a negative count gives
        // the scaled 45.
        if (linesCount > 1)
            properHeight = BOTTOM_BAR_TWO_LINES_CONTENT_HEIGHT;
        else
            properHeight = BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT;

        _content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, properHeight));
    }

    private void initialize() {
        super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        _content.setOrientation(LinearLayout.HORIZONTAL);
        _content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT));

        // The divider is 3 raw pixels, not scaled.
        _topDivider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));

        // The divider is added first so that it sits above the content row.
        super.addView(_topDivider);
        super.addView(_content);

        setBackgroundColor(CustomColor.FilterBottomBarBackground);
    }

    protected final LinearLayout _content;
    protected final VerticalSpacer _topDivider;
    protected static final int FIRST_LINE_HEIGHT = 1;
    protected static final int SECOND_LINE_HEIGHT = 2;
    protected static final int BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(45);
    protected static final int BOTTOM_BAR_TWO_LINES_CONTENT_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(30 * 2);
    /**
     * This totals the scaled 45 plus 1 plus 2, matching the divider's 3 unscaled pixels on top of
     * a one-line row.
     */
    public static final int BOTTOM_BAR_HEIGHT = BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT + FIRST_LINE_HEIGHT + SECOND_LINE_HEIGHT;
    protected static final int BUTTONS_WIDTH = DisplayMeasure.getInstance().scalePixelLength(43);
    public static final int ONE_LINE = 1;
}
