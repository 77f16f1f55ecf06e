/*
 * Provides a duration editor made of an hours picker (0–23) and a two-digit minutes picker (0–59),
 * shown side by side in a centred horizontal row. Each picker's change callback copies the new
 * value into _hours or _minutes and then reports both values to the registered
 * OnTimeChangedListener. setHours and setMinutes move a picker and notify the same listener. The
 * constructor starts both pickers at the device's current hour and minute, and it installs a
 * do-nothing listener first because the display-update methods call the listener directly.
 */
package zallatia.controls.timelength;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.numberpicker.NumberPicker;

import java.util.Calendar;

public class TimeLengthControl extends FrameLayout {

    /**
     * Both sizes go through DisplayMeasure.scalePixelLength once, when the class loads. LeftMargin
     * separates the minute picker from the hour picker, and Width is the width of each picker.
     */
    private static final int LeftMargin = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int Width = DisplayMeasure.getInstance().scalePixelLength(70);

    private final NumberPicker _hourPicker;
    private final NumberPicker _minutePicker;

    private int _hours;
    private int _minutes;

    private OnTimeChangedListener _onTimeChangedListener;

    /**
     * Reports the hour picker's baseline, so a parent that aligns by baseline lines up with the
     * hour picker.
     */
    @Override
    public int getBaseline() {
        return _hourPicker.getBaseline();
    }

    // No-op listener used as the default until another one is set.
    private static final OnTimeChangedListener _timeChangedListener = new OnTimeChangedListener() {
        public void onTimeChanged(TimeLengthControl view, int hourOfDay, int minute) {
        }
    };

    public TimeLengthControl(Context context) {
        this(context, null);
    }

    public TimeLengthControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLengthControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        _hourPicker = new NumberPicker(context);
        // Stores the user's value in _hours before notifying; the value sent, however, comes from
        // getHours, which reads the picker itself.
        _hourPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker spinner, int oldVal, int newVal) {
                _hours = newVal;
                onTimeChanged();
            }
        });

        _hourPicker.setRange(0, 23);
        _hourPicker.setLayoutParams(new FrameLayout.LayoutParams(Width, FrameLayout.LayoutParams.WRAP_CONTENT));
        _hourPicker.setFocusable(true);
        _hourPicker.setFocusableInTouchMode(true);

        _minutePicker = new NumberPicker(context);
        _minutePicker.setRange(0, 59);
        _minutePicker.setSpeed(100);
        _minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        _minutePicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker spinner, int oldVal, int newVal) {
                _minutes = newVal;
                onTimeChanged();
            }
        });
        FrameLayout.LayoutParams minuteLayoutParams = new FrameLayout.LayoutParams(Width, FrameLayout.LayoutParams.WRAP_CONTENT);
        minuteLayoutParams.leftMargin = LeftMargin;
        _minutePicker.setLayoutParams(minuteLayoutParams);
        _minutePicker.setFocusable(true);
        _minutePicker.setFocusableInTouchMode(true);

        final Calendar cal = Calendar.getInstance();

        // Must run before setHours and setMinutes, because updateHourDisplay and
        // updateMinuteDisplay call _onTimeChangedListener without a null check.
        setOnTimeChangedListener(_timeChangedListener);

        // Starts from the current time of day, e.g. 14:07 gives 14 hours and 7 minutes;
        // TimeLengthView.createTimeLengthPicker overwrites both right after construction.
        setHours(cal.get(Calendar.HOUR_OF_DAY));
        setMinutes(cal.get(Calendar.MINUTE));

        // If the frame is already disabled after super construction, the override below passes
        // that state to both pickers.
        if (!isEnabled()) {
            setEnabled(false);
        }

        addView(layout);

        layout.addView(_hourPicker);
        layout.addView(_minutePicker);
    }

    /**
     * Reads the picker rather than _hours, so the result is whatever the picker currently shows.
     */
    public Integer getHours() {
        return _hourPicker.getCurrent();
    }

    public void setHours(Integer currentHour) {
        _hours = currentHour;
        updateHourDisplay();
    }

    public Integer getMinutes() {
        return _minutePicker.getCurrent();
    }

    public void setMinutes(Integer currentMinute) {
        _minutes = currentMinute;
        updateMinuteDisplay();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _minutePicker.setEnabled(enabled);
        _hourPicker.setEnabled(enabled);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        _onTimeChangedListener = onTimeChangedListener;
    }

    /**
     * Used only by the picker callbacks; unlike the update methods, it skips notification when the
     * listener is null.
     */
    private void onTimeChanged() {
        if (_onTimeChangedListener != null)
            _onTimeChangedListener.onTimeChanged(this, getHours(), getMinutes());
    }

    private void updateHourDisplay() {
        _hourPicker.setCurrent(_hours);
        _onTimeChangedListener.onTimeChanged(this, getHours(), getMinutes());
    }

    private void updateMinuteDisplay() {
        _minutePicker.setCurrent(_minutes);
        _onTimeChangedListener.onTimeChanged(this, getHours(), getMinutes());
    }

    /**
     * Called on every picker change and on every setHours or setMinutes call, with the current
     * hour and minute.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(TimeLengthControl view, int hourOfDay, int minute);
    }
}
