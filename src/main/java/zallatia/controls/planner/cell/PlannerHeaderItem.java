/*
 * Builds a planner header cell as a vertical stack: a top label band, hidden unless months are
 * shown, above a bottom panel that holds the day-name label over the info label. Click and
 * long-click listeners set on the item are only stored, and the bottom panel's own listeners call
 * them with the item as the clicked view. Background calls go to the bottom panel, so selection
 * tints that panel's background, and dispatchDraw adds side bars below the top label. The
 * constructor's initialize call creates the labels, and the text and style setters rely on it
 * having run.
 */
package zallatia.controls.planner.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.planner.PlannerColumn;
import zallatia.controls.planner.PlannerViewSettings;
import zallatia.controls.table.cell.BaseTableHeaderItem;

public class PlannerHeaderItem extends BaseTableHeaderItem {

    /**
     * Text colours picked by setStyle: the day-name colours go to the top title and the
     * bottom-header colours to the info text. The holiday and Absece bottom colours give way to
     * BottomHeaderTextColor when the item is marked as today.
     */
    protected static final int AbseceBottomHeaderTextColor = 0xFF747474;
    private static final int AbseceDayNameTextColor = 0xFF7A7A7A;
    public static final int BottomHeaderTextColor = 0xFF141B2B;
    public static final int DefaultDayNameTextColor = 0xFF286CA0;
    public static final int HeaderTextShadowColor = 0xFFffffff;
    /**
     * HeaderTextSize is passed to Label.setTextSize for the day name, and InfoTextSize for the
     * info text.
     */
    public static final float HeaderTextSize = 8.7f;
    protected static final int HollidayBottomHeaderTextColor = 0xFFEE635E;
    protected static final int HollidayDayNameTextColor = 0xFFF6908D;
    public static final float InfoTextSize = 11f;

    protected LinearLayout _bottomPanel;
    protected Label _bottomTitleView;

    protected boolean _firstColumn;
    protected LinearLayout _labelsLayout;
    /**
     * Listeners given to setOnClickListener and setOnLongClickListener are kept here instead of
     * being attached to the item. The bottom panel's forwarding listeners call them.
     */
    protected View.OnClickListener _origClickListener;
    protected View.OnLongClickListener _origLongClickListener;

    protected PlannerColumn _plannerColumn;
    protected boolean _showMonths;

    protected final Paint _selectionPaint = new Paint();
    protected Label _topLabel;
    protected Label _topTitleView;

    private boolean _today;

    // Forwards clicks on the bottom panel as clicks on the whole header item.
    protected final View.OnClickListener _fakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when no click listener has been set.
            if (_origClickListener != null)
                _origClickListener.onClick(PlannerHeaderItem.this);
        }
    };

    /**
     * Long-press counterpart of _fakeClickListener. It returns false when no listener is set, so
     * the long press is reported as not handled.
     */
    protected final View.OnLongClickListener _fakeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;

            if (_origLongClickListener != null)
                result = _origLongClickListener.onLongClick(PlannerHeaderItem.this);

            return result;
        }
    };

    public PlannerHeaderItem(Context context) {
        super(context);

        this.initialize(context, false);
    }

    /**
     * Once the bottom panel exists, returns its drawable, so setSelected tints the panel rather
     * than the whole item. Before the panel is created, it falls back to the view's own
     * background.
     */
    @Override
    public Drawable getBackground() {
        if (_bottomPanel != null) {
            return _bottomPanel.getBackground();
        } else {
            return super.getBackground();
        }
    }

    public PlannerColumn getPlannerColumn() {
        return _plannerColumn;
    }

    public void setPlannerColumn(PlannerColumn plannerColumn) {
        _plannerColumn = plannerColumn;
    }

    /**
     * Colours only the bottom panel, creating it first if needed, so the top label keeps its
     * header drawable.
     */
    @Override
    public void setBackgroundColor(int color) {
        createBottomPanelIfNeeded();
        _bottomPanel.setBackgroundColor(color);
    }

    /**
     * Also ensures the top label exists, which gives it the header_normal drawable. The given
     * drawable is then set on the bottom panel only.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        createBottomPanelIfNeeded();
        createTopLabelIfNeeded();

        _bottomPanel.setBackground(d);
    }

    public void setBottomHeaderText(CharSequence infoText) {
        _bottomTitleView.setText(infoText);
    }

    @Override
    public void setHeaderTextSize(@NonNull Float headerTextSize) {
        _topTitleView.setTextSize(headerTextSize);
    }

    @Override
    public void setIsColumnExpanded(boolean value) {

    }

    @Override
    public void setIsFirstColumn(boolean value) {
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        _origClickListener = listener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        _origLongClickListener = listener;
    }

    /**
     * When selected, multiplies the panel background by PlannerViewSettings.SelectedRowBackground
     * unless the item is filtered. Deselecting or filtering clears the tint. The side bars are
     * drawn separately, in dispatchDraw.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        Drawable background = this.getBackground();

        if (selected && !isFiltered()) {
            background.setColorFilter(PlannerViewSettings.SelectedRowBackground, PorterDuff.Mode.MULTIPLY);
        } else {
            background.setColorFilter(null);
        }
    }

    /**
     * Hiding the top label also changes the layout: while it is GONE, the bottom panel takes the
     * whole height.
     */
    public void setShowMonths(boolean value) {
        _showMonths = value;
        _topLabel.setVisibility(_showMonths ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets both text sizes and the info-text alignment first, so switching away from style 4
     * does not keep its sizes. The branches then set colour, weight and alignment by style code.
     */
    public void setStyle(Integer style) {
        _topTitleView.setTextSize(HeaderTextSize);
        _bottomTitleView.setTextSize(InfoTextSize);
        _bottomTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        // Null selects the default look. The null check has to come first because the numeric
        // comparisons below unbox style.
        if (style == null) {
            _topTitleView.setTextColor(DefaultDayNameTextColor);
            _topTitleView.setTypeface(Typeface.NORMAL);
            _topTitleView.setGravity(Gravity.END);

            _bottomTitleView.setVisibility(View.VISIBLE);
            _bottomTitleView.setTextColor(BottomHeaderTextColor);
        } else if (style == 1) {
            _topTitleView.setTextColor(HollidayDayNameTextColor);
            _topTitleView.setTypeface(Typeface.NORMAL);
            _topTitleView.setGravity(Gravity.END);

            _bottomTitleView.setVisibility(View.VISIBLE);
            _bottomTitleView.setTextColor(_today ? BottomHeaderTextColor : HollidayBottomHeaderTextColor);
        } else if (style == 3){
            _topTitleView.setTextColor(DefaultDayNameTextColor);
            _topTitleView.setTypeface(Typeface.BOLD);
            _topTitleView.setGravity(Gravity.CENTER_HORIZONTAL);

            _bottomTitleView.setVisibility(View.GONE);
        } else if (style == 4){
            _bottomTitleView.setTextColor(DefaultDayNameTextColor);
            _bottomTitleView.setTypeface(Typeface.BOLD);
            _bottomTitleView.setGravity(Gravity.START);
            _bottomTitleView.setVisibility(View.VISIBLE);
            _bottomTitleView.setTextSize(HeaderTextSize);

            _topTitleView.setTextColor(DefaultDayNameTextColor);
            _topTitleView.setTypeface(Typeface.BOLD);
            _topTitleView.setGravity(Gravity.START);

            _topTitleView.setTextColor(AbseceDayNameTextColor);
        } else if (style == 5) {
            _topTitleView.setTextColor(DefaultDayNameTextColor);
            _topTitleView.setTypeface(Typeface.BOLD);
            _topTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            _bottomTitleView.setVisibility(View.GONE);

        }else {
            // Any other code, such as 2, uses the Absece colours. The info text switches to
            // BottomHeaderTextColor when the item is today.
            _topTitleView.setTextColor(AbseceDayNameTextColor);
            _topTitleView.setTypeface(Typeface.NORMAL);
            _topTitleView.setGravity(Gravity.END);

            _bottomTitleView.setVisibility(View.VISIBLE);
            _bottomTitleView.setTextColor(_today ? BottomHeaderTextColor : AbseceBottomHeaderTextColor);
        }
    }

    public void setToday(boolean value) {
        _today = value;
    }

    public void setTopHeaderText(String headerText) {
        _topTitleView.setText(headerText);
    }

    /**
     * Draws the 3-pixel selection bars after the children so they sit on top of them. The bars
     * start at the top label's height, which leaves the month band unmarked.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (this.isSelected()) {
            int width = this.getWidth();
            int height = this.getHeight();
            int labelHeight = _topLabel.getHeight();

            canvas.drawRect(0, labelHeight, 3, height, _selectionPaint);
            canvas.drawRect(width - 3, labelHeight, width, height, _selectionPaint);
        }
    }

    /**
     * Draws the right-hand border one pixel inside the clip bounds, starting below the top label,
     * so it covers only the bottom panel. _bounds and _borderPaint come from BaseTableHeaderItem.
     */
    @Override
    protected void drawSideLine(Canvas canvas) {
        canvas.getClipBounds(_bounds);

        int labelHeight = _topLabel.getHeight();
        canvas.drawLine(_bounds.right - 1, _bounds.top + labelHeight,
                _bounds.right - 1, _bounds.bottom - 1, _borderPaint);
    }

    /**
     * Builds the tree inside out: the two text labels go into _labelsLayout, that layout goes into
     * the bottom panel, then the top label and the panel go into this item.
     */
    protected void initialize(Context context, boolean firstColumn) {

        _firstColumn = firstColumn;

        // Keeps the item's own drawing enabled, which a LinearLayout otherwise skips.
        this.setWillNotDraw(false);

        // Colour of the selection bars drawn in dispatchDraw.
        _selectionPaint.setColor(0xFF26609F);

        // LabelParams
        LinearLayout.LayoutParams labelParams = null;

        _labelsLayout = new LinearLayout(context);
        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        _labelsLayout.setLayoutParams(labelParams);
        _labelsLayout.setOrientation(LinearLayout.VERTICAL);

        this.setupTitleView(context);

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _labelsLayout.addView(_topTitleView, labelParams);

        this.setupSubtitleView(context);

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _labelsLayout.addView(_bottomTitleView, labelParams);

        createTopLabelIfNeeded();

        _topLabel.setGravity(Gravity.CENTER_VERTICAL);
        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        _topLabel.setLayoutParams(labelParams);

        createBottomPanelIfNeeded();
        // The panel receives all clicks, while createTopLabelIfNeeded leaves the item itself
        // non-clickable.
        _bottomPanel.setClickable(true);
        _bottomPanel.setOnClickListener(_fakeClickListener);
        _bottomPanel.setOnLongClickListener(_fakeLongClickListener);
        _bottomPanel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        _bottomPanel.addView(_labelsLayout, labelParams);

        this.setOrientation(LinearLayout.VERTICAL);

        // Both children have MATCH_PARENT height with weights. In a fixed-height item,
        // LinearLayout shares the negative excess by weight: with height 90, the top label gets 90
        // - 2*90/3 = 30 and the panel 90 - 90/3 = 60. When the label is GONE, the panel fills the
        // item.
        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                2.0f);

        this.addView(_topLabel, labelParams);

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);

        this.addView(_bottomPanel, labelParams);

        // The constructor passes false, so this runs on construction. Because _showMonths is still
        // false at that point, the top label starts hidden.
        if (!firstColumn) {
            _labelsLayout.setVisibility(VISIBLE);
            _topLabel.setVisibility(_showMonths ? View.VISIBLE : View.GONE);

            initializeBackground(this.getContext());
        }
    }

    /**
     * Creating the panel on demand lets the background setters work even before initialize has
     * built the layout. initialize then reuses a panel created this way.
     */
    private void createBottomPanelIfNeeded() {
        if (_bottomPanel == null) {
            _bottomPanel = new LinearLayout(this.getContext());
        }
    }

    /**
     * Creating the label also marks the item non-clickable and gives the label the header_normal
     * drawable. Later calls leave an existing label untouched.
     */
    private void createTopLabelIfNeeded() {
        if (_topLabel == null) {
            _topLabel = new Label(this.getContext());
            this.setClickable(false);
            Drawable background = BitmapManager.getInstance().getResourceDrawable(R.drawable.header_normal);

            _topLabel.setBackground(background);
        }
    }

    /**
     * Info-text defaults: bold, with a HeaderTextShadowColor shadow, end-aligned and vertically
     * centred, with 6 by 1 padding. setStyle later overrides colour, size and alignment.
     */
    private void setupSubtitleView(Context context) {
        _bottomTitleView = new Label(context);

        _bottomTitleView.setTextColor(BottomHeaderTextColor);
        _bottomTitleView.setTextSize(InfoTextSize);
        _bottomTitleView.setTypeface(Typeface.BOLD);
        _bottomTitleView.setShadowColor(HeaderTextShadowColor);
        _bottomTitleView.showShadow(true);
        _bottomTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        _bottomTitleView.setPadding(6, 1, 6, 1);
    }

    /**
     * Day-name defaults matching setStyle's null style, except that the gravity here also centres
     * vertically.
     */
    private void setupTitleView(Context context) {
        _topTitleView = new Label(context);

        _topTitleView.setTextColor(DefaultDayNameTextColor);
        _topTitleView.setTypeface(Typeface.NORMAL);
        _topTitleView.setTextSize(HeaderTextSize);
        _topTitleView.setShadowColor(HeaderTextShadowColor);
        _topTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        _topTitleView.showShadow(true);
        _topTitleView.setPadding(6, 1, 6, 1);
    }
}
