/*
 * Contract for one end of a date range view. The caller builds the view with createView, sets its
 * bounds, enabled state and no-date check box, and reads the chosen value through getCalendar or
 * the OnDateTimeChanged callback.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import zallatia.common.Date;

import java.util.Calendar;

public interface IRangeView {

	public View createView(Context context, Calendar initialDate);

	public Calendar getCalendar();

	public String getHint();

	public void setAllDay(boolean value);

	public void setDateCanBeEmpty(boolean dateCanBeEmpty);

	public void setDateEnabled(boolean enabled);

	public void setDateTimeChanged(OnDateTimeChanged dateTimeChanged);

	public void setMaxDate(Date timeMax);

	public void setMinDate(Date timeMin);

	public void setNoDateChanged(CompoundButton.OnCheckedChangeListener changeListener);

	public void setNoDateText(String value);

	public void updateDate(Calendar calendar);

}
