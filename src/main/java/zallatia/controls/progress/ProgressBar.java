/*
 * Horizontal progress bar that stacks three children: a track image, a clipped fill image and an
 * optional percent label. The ClipDrawable level sets how much of the fill shows. setProgress
 * clamps the value to [0, max]. It then recomputes the floored percent and the label text, picks a
 * fill drawable by range, and sets the clip level. Enabled and visible state can be locked with
 * the "hard" setters. Enabling also depends on _canBeEnabled, and listeners are notified through
 * ExceptionHandler-guarded calls.
 */
package zallatia.controls.progress;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IProgressControl;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.wizard.ProgressVisualizationType;

import java.util.UUID;

public class ProgressBar extends RelativeLayout implements IControl, IProgressControl {

    private Drawable[] _drawables;
    private double[] _drawablesRange;
    private boolean _enabled;
    private IControl.OnEnabledChanged _enabledChanged;
    private final UUID _guid;
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private double _max;
    private Unit _minHeight;
    private Unit _minWidth;
    private Label _percentLabel;
    private int _percentProgress;
    private double _progress;
    private ClipDrawable _progressDrawable;
    private ImageView _progressImageView;
    private static final int ProgressImageViewId = 1;
    private Double _progressValueToCalculateColor;
    private String _progressValueToCalculateColorColumnMapping;
    private boolean _showPercentValue;
    private ImageView _trackImageView;
    private Object _value;
    private IControl.OnVisibleChanged _visibleChanged;
    private boolean _canBeEnabled;
    private final double Epsilon = 0.0001f;

    public ProgressBar(Context context) {
        super(context);
        this._guid = UUID.randomUUID();
        this._canBeEnabled = true;
        // Defaults: thresholds 33, 66 and 100 against a max of 100. _drawables starts null, so the
        // default fill set in initialize stays until drawables are supplied.
        this._drawablesRange = new double[] { 33.0D, 66.0D, 100.0D };
        this._enabled = true;
        this._max = 100.0D;
        initialize(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._guid = UUID.randomUUID();
        this._canBeEnabled = true;
        this._drawablesRange = new double[] { 33.0D, 66.0D, 100.0D };
        this._enabled = true;
        this._max = 100.0D;
        initialize(context);
    }

    public String getBackgroundColorValueMapping() {
        return null;
    }

    public Unit getControlHeight() {
        // Measured height is zero before the first measure pass; the pixel value is passed through
        // DisplayMeasure scaling.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    public String getControlIdentifier() {
        return (String)getTag(R.id.controlIdentifier);
    }

    public void setControlIdentifier(String value) {
        setTag(R.id.controlIdentifier, value);
    }

    public IControl getControlParent() {
        IControl result = null;
        ViewParent parentView = getParent();
        // Returns the parent only when it is itself an IControl; any other parent, or none, gives
        // null.
        if ((parentView instanceof IControl))
            result = (IControl)parentView;
        return result;
    }

    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public Drawable[] getDrawables() {
        return this._drawables;
    }

    public void setDrawables(Drawable[] value) {
        this._drawables = value;
    }

    public String getMappingColumnWithColorChartIncrement() {
        return null;
    }

    public String getMappingColumnWithThresholdInChart() {
        return null;
    }

    public String getMappingOfIncrementColumnsInChart() {
        return null;
    }

    public double getMax() {
        return this._max;
    }

    public void setMax(double value) {
        // Non-positive values are ignored, so updatePercentValue never divides by zero or a
        // negative max. Progress above the new max by more than 0.0001 is lowered to it. The
        // percent and fill are not recomputed until the next setProgress.
        if (value > 0.0D) {
            this._max = value;
            if (this._progress - this._max > 1.0E-4F)
                this._progress = this._max;
        }
    }

    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    public UUID getObjectId() {
        return this._guid;
    }

    public String getProgressValueToCalculateColorColumnMapping() {
        return this._progressValueToCalculateColorColumnMapping;
    }

    public ProgressVisualizationType getProgressVisualizationType() {
        return ProgressVisualizationType.Bar;
    }

    public Object getValue() {
        return this._value;
    }

    public void setValue(Object value) {
        this._value = value;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean value) {
        // Once a hard visibility is set, later calls are ignored.
        if (this._hardVisible == null) {
            try {
                if (value)
                    setVisibility(View.VISIBLE);
                else
                    setVisibility(View.GONE);
                if (this._visibleChanged != null)
                    this._visibleChanged.visibleChanged(value);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    public void setBackgroundDrawable(Drawable drawable) {
        this._trackImageView.setBackground(drawable);
    }

    public void setBackgroundHeight(int height) {
        // Both images get the same height so the fill lines up over the track. The label follows
        // the fill through its ALIGN_TOP and ALIGN_BOTTOM rules.
        this._trackImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));

        this._progressImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
    }

    public void setCanBeEnabled(boolean value) {
        // False forces the view disabled but keeps _enabled, so switching back to true restores
        // the last requested state.
        this._canBeEnabled = value;
        if (this._canBeEnabled) this.enable(this._enabled); else
            this.enable(false);
    }

    public void setColumnInfo(IColumnInfo value) {
        loadAttributes(value);
    }

    public void setDrawables(Drawable[] drawables, double[] ranges) {
        this._drawables = drawables;
        this._drawablesRange = ranges;
    }

    public void setEnabled(boolean value) {
        // While locked by setHardEnabled, calls are ignored. While _canBeEnabled is false, the
        // value is recorded but not applied.
        if (this._hardEnabled == null) {
            this._enabled = value;
            if (this._canBeEnabled)
                enable(this._enabled);
        }
    }

    public void setHardEnabled(Boolean value) {
        // Clear the old lock, apply, then lock. Setting the field before the call would make
        // setEnabled ignore it. A null argument fails on unboxing.
        this._hardEnabled = null;
        setEnabled(value.booleanValue());
        this._hardEnabled = value;
    }

    public void setHardVisible(Boolean value) {
        // The first call applies the visibility while _hardVisible is still null. After that
        // setVisible returns early, so later calls only overwrite the stored value. A null
        // argument fails on unboxing.
        setVisible(value.booleanValue());
        this._hardVisible = value;
    }

    public void setIncrementValue(double value) {
    }

    public void setIncrementValueColor(Integer value) {
    }

    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
        // The Unit length is converted with DisplayMeasure before being used as the view's minimum
        // height; the same applies to the width below.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    public void setOnEnabledChanged(IControl.OnEnabledChanged event) {
        this._enabledChanged = event;
    }

    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
    }

    public void setOnVisibleChanged(IControl.OnVisibleChanged event) {
        this._visibleChanged = event;
    }

    public void setPercentLabelColor(int color) {
        this._percentLabel.setTextColor(color);
    }

    public void setPercentLabelShadowColor(int color) {
        this._percentLabel.setShadowColor(color);
    }

    public void setProgress(double progress) {
        double innerProgress = progress;
        // Only values above max by more than 0.0001 are clamped, and negatives become 0. Example:
        // max 100 and input 150 give 100; input -5 gives 0.
        if (innerProgress - this._max > 1.0E-4F) {
            innerProgress = this._max;
        } else if (innerProgress < 0.0D) {
            innerProgress = 0.0D;
        }

        this._progress = innerProgress;
        // Order matters. setupProgressGraphic may install a new ClipDrawable, and
        // updateProgressDrawable must then set the level on that new one, or the fill would not
        // show the current progress.
        updatePercentValue();
        setupProgressGraphic();
        updateProgressDrawable();
    }

    public void setProgressDrawable(Drawable drawable) {
        // The fill grows from the start edge in proportion to the level.
        this._progressDrawable = new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL);

        this._progressImageView.setBackground(this._progressDrawable);
    }

    public void setProgressResource(int resourceId) {
        Drawable drawable = BitmapManager.getInstance().getResourceDrawable(resourceId);
        this._progressDrawable = new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL);

        this._progressImageView.setBackground(this._progressDrawable);
    }

    public void setProgressValueToCalculateColor(double value) {
        this._progressValueToCalculateColor = Double.valueOf(value);
    }

    public void setRanges(double[] value) {
        this._drawablesRange = value;
    }

    public void setShowPercentValue(boolean showPercentValue) {
        this._showPercentValue = showPercentValue;

        // Rebuilds the children so the label is added or removed, then writes the text from the
        // percent already computed.
        setupViews();
        updatePercentLabel();
    }

    public void setThresholdValue(double value) {
    }

    private void enable(boolean value) {
        // Calls the superclass directly so the hard-lock and _canBeEnabled checks in the override
        // are bypassed. Listener exceptions go to ExceptionHandler.
        super.setEnabled(value);
        try {
            if (this._enabledChanged != null)
                this._enabledChanged.enabledChanged(value);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void initialize(Context context) {
        this._trackImageView = new ImageView(context);
        this._trackImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        this._progressImageView = new ImageView(context);
        this._progressImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this._progressImageView.setId(ProgressImageViewId);

        this._percentLabel = new Label(context);
        RelativeLayout.LayoutParams percentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label spans the progress image's height.
        percentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        percentLayoutParams.addRule(RelativeLayout.ALIGN_TOP, ProgressImageViewId);
        percentLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ProgressImageViewId);
        this._percentLabel.setLayoutParams(percentLayoutParams);
        this._percentLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this._percentLabel.setTextColor(CustomColor.PROGRESS_BAR_PERCENT_VALUE_TEXT_COLOR);
        this._percentLabel.setTypeface(Typeface.BOLD);
        this._percentLabel.setShadowColor(Color.WHITE);
        this._percentLabel.setShadowRadius(1.0f);
        this._percentLabel.setShadowXOffset(1.0f);
        this._percentLabel.setShadowYOffset(1.0f);
        this._percentLabel.showShadow(true);

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Adds the children before setupDefaultGraphics assigns the track background and the
        // default fill.
        setupViews();

        setupDefaultGraphics(context);
    }

    private void loadAttributes(IColumnInfo columnInfo) {
        if (columnInfo != null) {
            ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
            if (columnAttributes != null) {
                ColumnAttribute attribute = columnAttributes.getAttribute(
                        ColumnAttributeType.ProgressValueToCalculateColorColumnMapping.getValue());

                // Only a present attribute sets the mapping; otherwise any earlier mapping stays
                // as it was.
                if (attribute != null) {
                    _progressValueToCalculateColorColumnMapping = attribute.getValue();
                }
            }
        }
    }

    private void setupDefaultGraphics(Context context) {
        Resources res = context.getResources();
        Drawable progressDrawable = res.getDrawable(R.drawable.targ_prog_full_yellow_bg);
        Drawable trackDrawable = res.getDrawable(R.drawable.targ_prog_full_bg);

        this._trackImageView.setBackground(trackDrawable);
        setProgressDrawable(progressDrawable);
    }

    private void setupProgressGraphic() {
        // Runs only when drawables and ranges are both set and have the same length, one drawable
        // per range; otherwise the current fill is kept.
        if ((this._drawables != null) && (this._drawablesRange != null) &&
                (this._drawablesRange.length == this._drawables.length)) {

            double progressValue;
            // With a color-column mapping, the separately supplied color value chooses the
            // drawable instead of the progress.
            if(_progressValueToCalculateColorColumnMapping != null) {
                progressValue = _progressValueToCalculateColor;
            } else {
                progressValue = this._progress;
            }

            int index = 0;
            int length = this._drawablesRange.length - 1;

            // Moves past each range the value has reached, within 0.0001, and stops at the last
            // index. Example with ranges 33, 66, 100 and value 50: 33-50 is below the tolerance,
            // so index 1; 66-50 is not, so drawable 1 is used. A value of exactly 33 also moves to
            // index 1. A value of 120 stops at index 2.
            while ((index < length) &&
                    (this._drawablesRange[index] - progressValue < 1.0E-4F)) {
                index++;
            }
            Drawable newDrawable = this._drawables[index];

            // A null entry leaves the current fill drawable unchanged.
            if (newDrawable != null)
                setProgressDrawable(newDrawable);
        }
    }

    private void setupViews() {
        // Clearing first keeps repeated calls from re-adding a view that already has a parent. The
        // add order sets stacking: track at the back, then fill, then label on top.
        removeAllViews();
        addView(this._trackImageView);
        addView(this._progressImageView);
        if (this._showPercentValue)
            addView(this._percentLabel);
    }

    private void updatePercentLabel() {
        if (this._showPercentValue) {
            StringBuilder sb = new StringBuilder();
            sb.append(this._percentProgress);
            sb.append(" %");

            this._percentLabel.setText(sb);
        }
    }

    private void updatePercentValue() {
        // Floors rather than rounds. Example: progress 37.5 with max 150 gives 0.25, so 25;
        // progress 99.99 with max 100 gives 99.
        double value = this._progress / this._max;
        this._percentProgress = ((int)Math.floor(100.0D * value));
        updatePercentLabel();
    }

    private void updateProgressDrawable() {
        // ClipDrawable levels run from 0 to 10000, so percent times 100 maps 25% to 2500 and 100%
        // to a fully shown fill.
        int level = 100 * this._percentProgress;
        this._progressDrawable.setLevel(level);
    }

}
