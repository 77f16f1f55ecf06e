/*
 * A vertical panel with a clickable header row (label plus arrow) above a content area that
 * collapses to zero height or expands to its natural height. Children added or removed through
 * this panel's view methods go to the content area, while the header and content themselves are
 * attached once through the superclass. Each header click toggles the expanded state and swaps the
 * arrow; during measurement the header is hidden when the content's natural height is below the
 * collapsed height.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.events.OnSingleClickListener;

public class ExpandablePanel extends Panel {

    // region Consts

    private static final int HeaderBottomPadding = DisplayMeasure.getInstance().scalePixelLength(15);

    private static final int HeaderLabelTextColor = CustomColor.DEFAULT_TEXT_COLOR;

    private static final int HeaderTopPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    private static final int LeftHeaderPadding = DisplayMeasure.getInstance().scalePixelLength(15);

    private static final int RightHeaderPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    // endregion

    // region Events

    private final View.OnClickListener _headerClicked = new OnSingleClickListener() {

        public void onSingleClick(View view) {
            handleHeaderClicked();
        }
    };

    // endregion

    // region Fields

    private int _collapsedHeight;

    /**
     * Holds every child added through this panel; its layout height is 0 while collapsed and
     * WRAP_CONTENT while expanded.
     */
    private LinearLayout _content;

    /**
     * Starts false, matching the zero-height content and down arrow set at creation.
     */
    private boolean _expanded;

    /**
     * Natural content height from the last measure pass.
     */
    private int _expandedHeight;

    private LinearLayout _header;

    private ImageView _headerImage;

    private Label _headerLabel;

    // endregion

    // region Constructor's

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Runs after field initializers, so _headerClicked already exists when the header
        // registers it.
        initialize(context);
    }

    // endregion

    // region Members

    public void addView(View view) {
        // Sends children to the content area so they never land beside the header.
        _content.addView(view);
    }

    public void removeAllViews() {
        _content.removeAllViews();
    }

    public void removeAllViewsInLayout() {
        _content.removeAllViewsInLayout();
    }

    public void removeView(View view) {
        _content.removeView(view);
    }

    public void removeViewAt(int index) {
        _content.removeViewAt(index);
    }

    public void removeViewInLayout(View view) {
        _content.removeViewInLayout(view);
    }

    public void removeViews(int start, int count) {
        _content.removeViews(start, count);
    }

    public void removeViewsInLayout(int start, int count) {
        _content.removeViewsInLayout(start, count);
    }

    /**
     * Compared with the content's natural height in onMeasure; the default 0 keeps the header
     * visible.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        _collapsedHeight = collapsedHeight;
    }

    /**
     * New layout params set the content height to WRAP_CONTENT or 0 and request a new layout. A
     * null argument throws NullPointerException when unboxed.
     */
    public void setExpanded(Boolean expanded) {
        if (expanded) {
            _content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            _headerImage.setImageResource(R.drawable.arrow_up);
        } else {
            _content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            _headerImage.setImageResource(R.drawable.arrow_down);
        }
        _expanded = expanded;
    }

    /**
     * A null drawable also clears the header padding; any other drawable restores the default
     * paddings, replacing values from setHeaderPadding.
     */
    public void setHeaderDrawable(Drawable drawable) {
        _header.setBackground(drawable);
        if (drawable == null) {
            _header.setPadding(0, 0, 0, 0);
        } else {
            _header.setPadding(LeftHeaderPadding, HeaderTopPadding,
                    RightHeaderPadding, HeaderBottomPadding);

        }
    }

    public void setHeaderPadding(int left, int top, int right, int bottom) {
        _header.setPadding(left, top, right, bottom);
    }

    public void setHeaderText(String text) {
        _headerLabel.setText(text);
    }

    public void setHeaderTextColor(int textColor) {
        _headerLabel.setTextColor(textColor);
    }

    public void setHeaderTextSize(int textSize) {
        _headerLabel.setTextSize(textSize);
    }

    public void setHeaderTextTypeface(Typeface typeface) {
        _headerLabel.setTypeface(typeface);
    }

    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
    }

    // endregion

    // region Factory Methods

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with no size, so the content reports its full natural height
        // even while its layout height is 0. Example: with collapsed height 100, content measuring
        // 80 hides the header and 120 shows it.
        _content.measure(widthMeasureSpec, 0);
        _expandedHeight = _content.getMeasuredHeight();

        if (_expandedHeight < _collapsedHeight) {
            _header.setVisibility(GONE);
        } else {
            _header.setVisibility(VISIBLE);
        }

        // Visibility is set before the superclass measures, so a hidden header takes no space in
        // this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private LinearLayout createContent(Context context) {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(VERTICAL);
        // Starts at zero height, so a new panel is collapsed.
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

        return result;
    }

    private LinearLayout createHeader(Context context) {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setClickable(true);
        result.setOnClickListener(_headerClicked);

        // Default background and paddings; setHeaderDrawable and setHeaderPadding replace them
        // later.
        result.setBackgroundResource(R.drawable.dock);

        result.setPadding(LeftHeaderPadding, HeaderTopPadding,
                RightHeaderPadding, HeaderBottomPadding);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);

        _headerLabel = createHeaderLabel(context);
        result.addView(_headerLabel);

        _headerImage = createHeaderImage(context);
        result.addView(_headerImage);

        return result;
    }

    private ImageView createHeaderImage(Context context) {
        ImageView result = new ImageView(context);
        result.setImageResource(R.drawable.arrow_down);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        return result;
    }

    private Label createHeaderLabel(Context context) {
        Label result = new Label(context);
        result.setTextColor(HeaderLabelTextColor);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        result.setLayoutParams(layoutParams);

        return result;
    }

    private void handleHeaderClicked() {
        setExpanded(!_expanded);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        _header = createHeader(context);
        // Uses super.addView because this class's addView forwards to _content, which is still
        // null while the header is added.
        super.addView(_header);

        _content = createContent(context);
        super.addView(_content);
    }

    // endregion
}
