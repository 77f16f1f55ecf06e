/*
 * Wraps the platform seek bar in a relative layout. Min and max labels sit under the track, and a
 * value bubble follows the thumb above it. The inner bar always counts from zero, so every value
 * going in or out is shifted by _min, and its maximum is _max minus _min. Progress events from the
 * inner bar update the bubble text and position, then reach the client listener with the shifted
 * value. Labels are formatted when setMin and setMax run, so setValuesSuffix must come before them
 * for the suffix to appear.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import zallatia.common.bitmap.BitmapManager;

public class SeekBar extends RelativeLayout {
    /**
     * These ids let the RelativeLayout rules below refer to sibling views, so they only need to
     * differ within this layout.
     */
    private static final int SeekBarId = 1;
    private static final int MinLabelId = 2;
    private static final int MaxLabelId = 3;
    private static final int IndicatorLabelId = 4;

    private static final int BottomIndicatorMargin = DisplayMeasure.getInstance().scalePixelLength(6);
    private static final int HorizontalMargin = DisplayMeasure.getInstance().scalePixelLength(15);

    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(12);

    private final android.widget.SeekBar _seekBar;
    private final Label _minLabel;
    private final Label _maxLabel;
    private final Label _indicator;

    private int _min;
    private int _max;
    /**
     * Kept because refreshIndicatorLayout reads the thumb's bounds to place the bubble.
     */
    private Drawable _thumbDrawable;

    private android.widget.SeekBar.OnSeekBarChangeListener _onChangeListener;
    private String _valuesSuffix;

    public SeekBar(Context context) {
        super(context);

        _seekBar = new android.widget.SeekBar(context);
        _minLabel = new Label(context);
        _maxLabel = new Label(context);
        _indicator = new Label(context);

        initialize(context);
    }

    /**
     * Maps the inner bar's zero-based progress back to the client range: with min 5 and inner
     * progress 3 this returns 8.
     */
    public int getProgress() {
        return _seekBar.getProgress() + _min;
    }

    public void setProgress(int progress) {
        // Shifts by _min before storing, so with min 5, setProgress(8) stores 3. The platform bar
        // clamps values to 0 through its max, so a request outside the range lands on an end.
        _seekBar.setProgress(progress - _min);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        _seekBar.setEnabled(enabled);

        // Labels and bubble fade to half opacity while disabled and return to full opacity when
        // enabled again.
        _minLabel.setAlpha(enabled ? 1.0f : 0.5f);
        _maxLabel.setAlpha(enabled ? 1.0f : 0.5f);
        _indicator.setAlpha(enabled == false ? 0.5f : 1.0f);
    }

    public void setMax(int max) {
        _max = max;
        // Uses the current _min, so with min 5, setMax(20) gives the inner bar a maximum of 15.
        _seekBar.setMax(_max - _min);

        String labelText = createLabelText(_max);
        _maxLabel.setText(labelText);
    }

    public void setMin(int min) {
        _min = min;

        // While _max is 0 or negative the inner maximum is left untouched, so for such ranges
        // setMin must come before setMax. Otherwise the range is recomputed from the new min.
        if (_max > 0) {
            _seekBar.setMax(_max - _min);
        }

        String labelText = createLabelText(_min);
        _minLabel.setText(labelText);
    }

    public void setOnChangeListener(android.widget.SeekBar.OnSeekBarChangeListener changeListener) {
        _onChangeListener = changeListener;
    }

    public void setValuesSuffix(String valuesSuffix) {
        _valuesSuffix = valuesSuffix;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned first so that the thumb bounds read by refreshIndicatorLayout
        // are current.
        super.onLayout(changed, l, t, r, b);
        refreshIndicatorLayout();
    }

    /**
     * Formats a value with the optional suffix after a space: 20 with suffix "km" gives "20 km",
     * and with no suffix gives just "20".
     */
    private String createLabelText(int value) {
        StringBuilder builder = new StringBuilder();

        builder.append(value);

        if (_valuesSuffix != null) {
            builder.append(" ");
            builder.append(_valuesSuffix);
        }

        return builder.toString();
    }

    /**
     * Runs for every progress change, including ones made through setProgress. The client listener
     * receives the inner platform bar rather than this wrapper, along with the shifted value, and
     * fromUser is always true.
     */
    private void handleProgressChanged(int progress, android.widget.SeekBar seekBar) {
        String labelText = createLabelText(_min + progress);
        _indicator.setText(labelText);

        refreshIndicatorLayout();

        if (_onChangeListener != null) {
            _onChangeListener.onProgressChanged(seekBar, _min + progress, true);
        }
    }

    private void handleStartTracking(android.widget.SeekBar seekBar) {
        if (_onChangeListener != null) {
            _onChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this adapter already exists
     * when initialize registers it on the inner bar.
     */
    private final android.widget.SeekBar.OnSeekBarChangeListener _changeListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            if (_onChangeListener != null) {
                _onChangeListener.onStopTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            handleStartTracking(seekBar);
        }

        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            handleProgressChanged(progress, seekBar);
        }
    };

    private void initialize(Context context) {
        _indicator.setId(IndicatorLabelId);
        _indicator.setBackground(context.getResources().getDrawable(R.drawable.chmurka_slider));
        _indicator.setTextSize(14.7f);
        _indicator.setTextColor(Color.WHITE);
        _indicator.setGravity(Gravity.CENTER);
        _indicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The bubble starts GONE and is shown only once refreshIndicatorLayout sees the thumb at a
        // positive left edge.
        _indicator.setVisibility(View.GONE);

        LayoutParams indicatorLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorLayoutParams.addRule(ALIGN_RIGHT);
        indicatorLayoutParams.addRule(ALIGN_TOP);
        addView(_indicator, indicatorLayoutParams);

        _seekBar.setId(SeekBarId);
        _thumbDrawable = BackgroundFactory.createStateDrawable(
                BitmapManager.getInstance().getResourceDrawable(R.drawable.kropka_slider_pressed),
                context.getResources().getDrawable(R.drawable.kropka_slider), android.R.attr.state_pressed);

        _seekBar.setThumb(_thumbDrawable);

        Drawable progressDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.seekbar_progress);
        _seekBar.setProgressDrawable(progressDrawable);
        _seekBar.setOnSeekBarChangeListener(_changeListener);

        LayoutParams seekBarLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        seekBarLayoutParams.addRule(CENTER_HORIZONTAL);
        seekBarLayoutParams.addRule(BELOW, IndicatorLabelId);
        seekBarLayoutParams.leftMargin = HorizontalMargin;
        seekBarLayoutParams.rightMargin = HorizontalMargin;

        addView(_seekBar, seekBarLayoutParams);

        _minLabel.setId(MinLabelId);
        _minLabel.setTextColor(Color.DKGRAY);
        // Each label is inset on its outer side by the seek bar's right padding and gets double
        // padding below.
        _minLabel.setPadding(_seekBar.getPaddingRight(), VerticalPadding, 0, VerticalPadding * 2);
        LayoutParams minLabelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        minLabelLayoutParams.addRule(ALIGN_PARENT_LEFT);
        minLabelLayoutParams.addRule(ALIGN_BOTTOM);
        minLabelLayoutParams.addRule(BELOW, SeekBarId);
        minLabelLayoutParams.leftMargin = HorizontalMargin;
        addView(_minLabel, minLabelLayoutParams);

        _maxLabel.setId(MaxLabelId);
        _maxLabel.setTextColor(Color.DKGRAY);
        _maxLabel.setPadding(0, VerticalPadding, _seekBar.getPaddingRight(), VerticalPadding * 2);
        LayoutParams maxLabelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        maxLabelLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        maxLabelLayoutParams.addRule(ALIGN_BOTTOM);
        maxLabelLayoutParams.addRule(BELOW, SeekBarId);
        maxLabelLayoutParams.rightMargin = HorizontalMargin;
        addView(_maxLabel, maxLabelLayoutParams);
    }

    // Positions the value indicator horizontally centered above the thumb.
    private void refreshIndicatorLayout() {
        Rect bounds = _thumbDrawable.getBounds();

        // The bubble is hidden, keeping its space, while the thumb's left edge is negative, and
        // shown once that edge is positive. At exactly 0 the current visibility stays, so the
        // initial GONE state lasts until the thumb's left edge moves past 0.
        if (bounds.left < 0 && _indicator.getVisibility() == View.VISIBLE) {
            _indicator.setVisibility(View.INVISIBLE);
        } else if (bounds.left > 0 && _indicator.getVisibility() != View.VISIBLE) {
            _indicator.setVisibility(View.VISIBLE);
        }

        // Measuring with no size limit makes getMeasuredWidth return the bubble's natural width
        // for its current text.
        _indicator.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int indicatorWidth = _indicator.getMeasuredWidth();

        int seekbarLeft = _seekBar.getLeft();
        int leftPadding = _seekBar.getPaddingLeft();
        // These offsets reduce to placing the bubble's center at bounds.left plus the bar's left
        // edge and left padding. Example: thumb left 100, thumb width 40, bubble width 60, bar
        // left 45 and padding 20 give an offset of -10. Then left is 100 - 10 + 45 + (20 - 20) =
        // 135, which puts the center at 165.
        int leftOffset = (bounds.width() - indicatorWidth) / 2;
        int left = bounds.left + leftOffset + seekbarLeft + (leftPadding - (bounds.width() / 2));

        LayoutParams layoutParams = (LayoutParams) _indicator.getLayoutParams();
        layoutParams.setMargins(left, layoutParams.topMargin, layoutParams.rightMargin, BottomIndicatorMargin);
    }
}
