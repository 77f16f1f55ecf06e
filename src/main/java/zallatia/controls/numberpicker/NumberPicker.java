/*
 * Adapts the platform number picker to range, current-value, speed and change-listener calls, each
 * forwarding straight to the matching platform method; the listener wrapper passes callbacks on
 * with this subclass as the picker.
 */
package zallatia.controls.numberpicker;

import android.content.Context;

import java.util.Locale;

/**
 * Number spinner with the range/current/speed calls of the older picker API.
 */
public class NumberPicker extends android.widget.NumberPicker
{
    public interface OnChangedListener
    {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    /**
     * Zero-pads to at least two digits with US digits: 7 gives "07", 12 gives "12", and 123 stays
     * "123".
     */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter()
    {
        @Override
        public String format(int value)
        {
            return String.format(Locale.US, "%02d", value);
        }
    };

    public NumberPicker(Context context)
    {
        super(context);
    }

    public int getCurrent()
    {
        return getValue();
    }

    public void setCurrent(int current)
    {
        setValue(current);
    }

    public void setRange(int start, int end)
    {
        setMinValue(start);
        setMaxValue(end);
    }

    /**
     * Milliseconds between steps while an arrow is held down.
     */
    public void setSpeed(long speed)
    {
        setOnLongPressUpdateInterval(speed);
    }

    public void setOnChangeListener(final OnChangedListener listener)
    {
        setOnValueChangedListener(new OnValueChangeListener()
        {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal)
            {
                // A null listener is accepted; the wrapper is still installed and then drops every
                // change.
                if (listener != null)
                    listener.onChanged(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
