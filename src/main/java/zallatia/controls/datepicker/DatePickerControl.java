/*
 * Wraps the platform DatePicker so that date-change callbacks are typed to this control and the
 * date can be set from a Calendar. The forwarding listener is installed only when init is called.
 */
package zallatia.controls.datepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker whose change listener receives this control.
 */
public class DatePickerControl extends DatePicker
{
    public interface OnDateChangedListener
    {
        /**
         * monthOfYear is zero-based, as in the platform picker.
         */
        void onDateChanged(DatePickerControl view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerControl(Context context)
    {
        // The picker stands on the light dialogs, so it takes the platform's light look.
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
    }

    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener listener)
    {
        // This adapter passes DatePickerControl.this instead of the platform's view argument, so
        // the callback receives this control. A null listener leaves changes unreported.
        super.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int changedYear, int changedMonth, int changedDay)
            {
                if (listener != null)
                    listener.onDateChanged(DatePickerControl.this, changedYear, changedMonth, changedDay);
            }
        });
    }

    public void updateDate(Calendar calendar)
    {
        // Calendar.MONTH is zero-based, as DatePicker expects, so January goes through as 0 with
        // no conversion.
        updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
