/*
 * Provides the time-only range view: a vertical layout holding a TimePickerControl and the enable
 * checkbox that comes from RangeView. Times are stored as Calendars on the day of the calendar
 * passed to createView, with seconds and milliseconds at zero, so the picked value and the min/max
 * limits compare on hour and minute alone. createView must run before the other methods, because
 * they use the picker and that base day.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.timepicker.TimePickerControl;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeRangeView extends RangeView
{
    /**
     * Static, so it is resolved once, when the class is loaded.
     */
    private static final String Hint = Dictionary.getInstance().translate("98dc3526-04a7-4c84-aada-1cae2f070eeb",
            "Czas", ContextType.UserMessage);

    private Calendar _baseCalendar;
    private TimePickerControl _control;
    private Calendar _maxDate;
    private Calendar _minDate;

    /**
     * Any hour or minute change in the picker goes to RangeView's handleDateChanged.
     */
    private final TimePickerControl.OnTimeChangedListener _timeChangedListener = new TimePickerControl.OnTimeChangedListener()
    {
        @Override
        public void onTimeChanged(TimePickerControl view, int hourOfDay, int minute)
        {
            TimeRangeView.this.handleDateChanged();
        }
    };

    @Override
    public View createView(Context context, Calendar initialDate)
    {
        final LinearLayout result = createLayout(context);

        // Kept by reference, so later changes to the caller's calendar also change the day used by
        // getBaseCalendar.
        _baseCalendar = initialDate;
        _control = new TimePickerControl(context);
        _control.setIs24HourView(DateFormatter.getInstance().is24Hour());
        _control.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _control.setPadding(Padding, Padding, Padding, Padding);
        _control.setOnTimeChangedListener(_timeChangedListener);
        result.addView(_control);

        _enableCheckBox = createEnableCheckBox(context);
        result.addView(_enableCheckBox);

        // Copies only the hour and minute into the picker; the day stays in _baseCalendar.
        updateDate(initialDate);

        return result;
    }

    @Override
    public Calendar getCalendar()
    {
        // Clamps the picked time into the limits. For example, a picked 07:30 with a minimum of
        // 08:00 returns the minimum calendar, and with no limits the picked time is returned as
        // built.
        Calendar result = getBaseCalendar(_control.getCurrentHour(), _control.getCurrentMinute());

        if (_minDate != null && result.before(_minDate))
            result = _minDate;
        if (_maxDate != null && result.after(_maxDate))
            result = _maxDate;

        return result;
    }

    @Override
    public String getHint()
    {
        return Hint;
    }

    @Override
    public void setAllDay(boolean value){}

    @Override
    public void setDateEnabled(boolean enabled)
    {
        super.setDateEnabled(enabled);

        _control.setEnabled(enabled);
    }

    @Override
    public void setMaxDate(Date dateTimeMax)
    {
        // Only the limit's hours and minutes are kept and moved onto the base day; a null clears
        // the limit.
        if (dateTimeMax == null)
            _maxDate = null;
        else
        {
            _maxDate = getBaseCalendar(dateTimeMax.getHours(), dateTimeMax.getMinutes());
            zeroCalendar(_maxDate);
        }
    }

    @Override
    public void setMinDate(Date dateTimeMin)
    {
        if (dateTimeMin == null)
            _minDate = null;
        else
        {
            _minDate = getBaseCalendar(dateTimeMin.getHours(), dateTimeMin.getMinutes());
            zeroCalendar(_minDate);
        }
    }

    @Override
    public void updateDate(Calendar calendar)
    {
        // Reads the 24-hour field, so 3 PM sets hour 15 whatever the picker's display mode.
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        _control.setCurrentHour(hour);
        _control.setCurrentMinute(minute);
    }

    private LinearLayout createLayout(Context context)
    {
        final LinearLayout result = new LinearLayout(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.VERTICAL);
        result.setGravity(Gravity.CENTER);
        result.setPadding(LayoutPadding, 0, LayoutPadding, 0);

        return result;
    }

    private Calendar getBaseCalendar(int hour, int minute)
    {
        // Builds a new calendar on the base day at the given hour and minute with seconds and
        // milliseconds at zero; for example, hour 9 and minute 5 give 09:05:00.000 of that day.
        final Calendar result = new GregorianCalendar(_baseCalendar.get(Calendar.YEAR), _baseCalendar.get(Calendar.MONTH),
                _baseCalendar.get(Calendar.DATE), hour, minute);
        zeroCalendar(result);

        return result;
    }

    private void zeroCalendar(Calendar calendar)
    {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
