/*
 * Builds a date-only picker for one end of a range. createView lays out a DatePickerControl above
 * the enable check box from RangeView. Each date change in the picker goes through
 * handleDateChanged to getCalendar, which clamps the picked day between the optional bounds from
 * setMinDate and setMaxDate. createView must run before setDateEnabled or updateDate, since both
 * use the picker it creates.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.datepicker.DatePickerControl;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangeView extends RangeView {

	/**
	 * Resolved once when the class loads, so every instance shares the same hint text.
	 */
	private static final String Hint = Dictionary.getInstance().translate("630b44c6-3f61-4022-9ce7-b724e3e9f8b4", "Data", ContextType.UserMessage);

	private DatePickerControl _control;

	/**
	 * Bounds held at midnight of their day, or null for no bound.
	 */
	private Calendar _maxDate;
	private Calendar _minDate;

	/**
	 * Ignores the values passed in and rereads the picker through getCalendar, so listeners get
	 * the clamped date.
	 */
	private final DatePickerControl.OnDateChangedListener
	_dateChanged = new DatePickerControl.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePickerControl view, int year, int monthOfYear, int dayOfMonth) {
			handleDateChanged();
		}

	};

	@Override
	public View createView(Context context, Calendar initialDate) {

		LinearLayout result = createLayout(context);

		int year = initialDate.get(Calendar.YEAR);
		int month = initialDate.get(Calendar.MONTH);
		int day = initialDate.get(Calendar.DAY_OF_MONTH);

		_control = new DatePickerControl(context);

		_control.init(year, month, day, _dateChanged);
		_control.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_control.setPadding(Padding, Padding, Padding, Padding);

		result.addView(_control);

		// createEnableCheckBox reads _dateCanBeEmpty and the no-date listener only at this point,
		// so both must be set before createView.
		_enableCheckBox = createEnableCheckBox(context);

		result.addView(_enableCheckBox);

		return result;

	}

	@Override
	public Calendar getCalendar() {

		// Time fields stay at zero, so the result is midnight of the picked day and compares day
		// against day with the zeroed bounds. For example, with a minimum of 10 March and 9 March
		// picked, before() is true and the minimum itself is returned.
		Calendar result = new GregorianCalendar(_control.getYear(), _control.getMonth(), _control.getDayOfMonth());

		if(_minDate != null && result.before(_minDate))
			result = _minDate;

		if(_maxDate != null && result.after(_maxDate))
			result = _maxDate;

		return result;

	}

	@Override
	public String getHint() {
		return Hint;
	}

	@Override
	public void setAllDay(boolean value) {
		// nie ma w ogóle w date czegoś takiego jak ustawianie czasu.
	}

	@Override
	public void setDateEnabled(boolean enabled) {
		super.setDateEnabled(enabled);
		_control.setEnabled(enabled);
	}

	@Override
	public void setMaxDate(Date dateTimeMax) {

		if(dateTimeMax == null) {

			_maxDate = null;

		} else {

			// Cleared to midnight like the minimum, so the picked day, also at midnight, is
			// compared against the bound's day only.
			_maxDate = new GregorianCalendar();
			_maxDate.setTime(dateTimeMax);

			zeroCalendar(_maxDate);

		}

	}

	@Override
	public void setMinDate(Date dateTimeMin) {

		if(dateTimeMin == null) {

			_minDate = null;

		} else {

			// Without truncation, a minimum of 10 March 15:30 would put a pick of 10 March
			// (midnight) before it and snap the result to 15:30.
			_minDate = new GregorianCalendar();
			_minDate.setTime(dateTimeMin);

			zeroCalendar(_minDate);

		}

	}

	@Override
	public void updateDate(Calendar calendar) {
		// Needs _control, so createView must have run first.
		_control.updateDate(calendar);
	}

	private LinearLayout createLayout(Context context) {

		LinearLayout result = new LinearLayout(context);

		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.VERTICAL);
		result.setGravity(Gravity.CENTER);
		result.setPadding(LayoutPadding, 0, LayoutPadding, 0);

		return result;

	}

	private void zeroCalendar(Calendar calendar) {

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

	}

}
