package zallatia.controls.timepicker;

import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker whose change listener receives this control. In 12-hour mode getCurrentHour gives
 * the hour within its half of the day (0-11) and isAm tells the half.
 */
public class TimePickerControl extends TimePicker
{
    public interface OnTimeChangedListener
    {
        void onTimeChanged(TimePickerControl view, int hourOfDay, int minute);
    }

    public TimePickerControl(Context context)
    {
        super(context);
    }

    @Override
    public Integer getCurrentHour()
    {
        int hour = getHour();

        if (!is24HourView())
            hour = hour % 12;

        return hour;
    }

    public boolean isAm()
    {
        return getHour() < 12;
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener)
    {
        super.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                if (listener != null)
                    listener.onTimeChanged(TimePickerControl.this, hourOfDay, minute);
            }
        });
    }
}
