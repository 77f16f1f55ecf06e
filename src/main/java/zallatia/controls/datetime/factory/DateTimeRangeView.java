/*
 * Builds a date-and-time picker for one end of a range. createView stacks a DatePickerControl over
 * a horizontal panel holding a TimePickerControl and the enable check box, then loads the initial
 * value into both pickers. A change in either picker runs handleDateChanged, which reads
 * getCalendar, combining both pickers into an hour-of-day value clamped between the optional
 * bounds. setAllDay hides the time picker and lays the panel out again. The check box shows the
 * no-date text only while the time picker is hidden.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.datepicker.DatePickerControl;
import zallatia.controls.timepicker.TimePickerControl;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeRangeView extends RangeView {

	/**
	 * Left and right inset of the time panel while the time picker is shown; all-day mode swaps it
	 * for LayoutPadding.
	 */
	private static final int CheckBoxPadding = DisplayMeasure.getInstance().scalePixelLength(39);

	private static final String Hint = Dictionary.getInstance().translate("bf4f49a7-05db-412b-8e1f-2f69599e4699", "Data i czas", ContextType.UserMessage);

	/**
	 * Stored by setAllDay; the time picker's visibility, not this flag, decides the check box
	 * text.
	 */
	private boolean _allDay;

	private DatePickerControl _dateControl;

	private Calendar _maxDate;
	private Calendar _minDate;
	/**
	 * Kept so setAllDay can reapply it whenever the time picker is shown or hidden.
	 */
	private String _noDateText;

	private TimePickerControl _timeControl;
	private LinearLayout _timePanel;

	private final DatePickerControl.OnDateChangedListener
	_dateChanged = new DatePickerControl.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePickerControl view, int year, int monthOfYear, int dayOfMonth) {
			handleDateChanged();
		}

	};

	/**
	 * Both listeners discard the values passed in and reread the pickers through getCalendar.
	 */
	private final TimePickerControl.OnTimeChangedListener
	_timeChangedListener = new TimePickerControl.OnTimeChangedListener() {

		@Override
		public void onTimeChanged(TimePickerControl view, int hourOfDay, int minute) {
			handleDateChanged();
		}

	};

	@Override
	public View createView(Context context, Calendar initialDate) {

		LinearLayout result = createLayout(context);

		int year = initialDate.get(Calendar.YEAR);
		int month = initialDate.get(Calendar.MONTH);
		int day = initialDate.get(Calendar.DAY_OF_MONTH);

		_dateControl = createDateView(context, year, month, day);

		result.addView(_dateControl);

		_timePanel = createTimePanel(context);

		result.addView(_timePanel);

		// Added to the horizontal panel before the check box, so the check box sits to its right.
		_timeControl = createTime(context);

		_timePanel.addView(_timeControl);

		// createEnableCheckBox reads _dateCanBeEmpty and the no-date listener only now, so both
		// must be set before createView.
		_enableCheckBox = createEnableCheckBox(context);

		_timePanel.addView(_enableCheckBox);

		// init already set the date, so this call mainly moves the initial hour and minute into
		// the time picker.
		updateDate(initialDate);

		return result;

	}

	@Override
	public Calendar getCalendar() {

		Calendar result = null;

		// Null until createView has built both pickers; handleDateChanged then sends no callback.
		if(_dateControl != null && _timeControl != null) {

			Integer currentHour = _timeControl.getCurrentHour();

			// Turns a 12-hour reading into hour of day: a reported hour of 3 that is not AM
			// becomes 15.
			if(!_timeControl.is24HourView() && !_timeControl.isAm())
				currentHour += 12;

			// Seconds and milliseconds are zero here, matching the truncated bounds. With a
			// minimum of 10 March 15:30:45, stored as 15:30:00, a pick of 15:00 that day is before
			// it, so the minimum is returned.
			result = new GregorianCalendar(_dateControl.getYear(), _dateControl.getMonth(), _dateControl.getDayOfMonth(), currentHour, _timeControl.getCurrentMinute());

			if(_minDate != null && result.before(_minDate))
				result = _minDate;

			if(_maxDate != null && result.after(_maxDate))
				result = _maxDate;

		}

		return result;

	}

	@Override
	public String getHint() {
		return Hint;
	}

	@Override
	public void setAllDay(boolean value) {

		_allDay = value;

		int timeControlVisibility;
		int timePanelGravity;
		int timePanelPadding;

		// All-day mode hides the time picker and pulls the check box to the start of the panel
		// with the narrower padding.
		if(_allDay) {

			timeControlVisibility = View.GONE;
			timePanelGravity = Gravity.START;
			timePanelPadding = LayoutPadding;

		} else {

			timeControlVisibility = View.VISIBLE;
			timePanelGravity = Gravity.CENTER;
			timePanelPadding = CheckBoxPadding;

		}

		_timeControl.setVisibility(timeControlVisibility);
		_timePanel.setGravity(timePanelGravity);
		// When the date can be empty, the right padding is dropped, the same rule createTimePanel
		// applies.
		_timePanel.setPadding(timePanelPadding, 0, _dateCanBeEmpty ? 0 : timePanelPadding, 0);

		// Rerun because the time picker's visibility just changed.
		updateNoDateText();

	}

	@Override
	public void setDateEnabled(boolean enabled) {
		super.setDateEnabled(enabled);
		_dateControl.setEnabled(enabled);
		_timeControl.setEnabled(enabled);
	}

	@Override
	public void setMaxDate(Date dateTimeMax) {

		if(dateTimeMax == null) {

			_maxDate = null;

		} else {

			_maxDate = new GregorianCalendar();
			_maxDate.setTime(dateTimeMax);

			// Unlike DateRangeView, hours and minutes are kept, since the picked value carries a
			// time too.
			zeroCalendar(_maxDate);

		}

	}

	@Override
	public void setMinDate(Date dateTimeMin) {

		if(dateTimeMin == null) {

			_minDate = null;

		} else {

			_minDate = new GregorianCalendar();
			_minDate.setTime(dateTimeMin);

			zeroCalendar(_minDate);

		}

	}

	@Override
	public void setNoDateText(String noDateText) {
		// Overrides the base setter, so the text passes through the visibility rule instead of
		// always being shown.
		_noDateText = noDateText;
		updateNoDateText();
	}

	@Override
	public void updateDate(Calendar calendar) {

		_dateControl.updateDate(calendar);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Takes hour of day, 0 to 23, and minute; seconds in the calendar are not carried over.
		_timeControl.setCurrentHour(hour);
		_timeControl.setCurrentMinute(minute);

	}

	private DatePickerControl createDateView(Context context, int year, int month, int day) {

		DatePickerControl result = new DatePickerControl(context);

		result.init(year, month, day, _dateChanged);
		result.setPadding(Padding, Padding, Padding, Padding);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return result;

	}

	private LinearLayout createLayout(Context context) {

		LinearLayout result = new LinearLayout(context);

		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.VERTICAL);
		result.setGravity(Gravity.CENTER);

		return result;

	}

	private TimePickerControl createTime(Context context) {

		TimePickerControl result = new TimePickerControl(context);

		// The 12- or 24-hour mode follows DateFormatter, and getCalendar checks this mode when it
		// builds the hour.
		result.setIs24HourView(DateFormatter.getInstance().is24Hour());

		result.setPadding(Padding, Padding, Padding, Padding);
		result.setOnTimeChangedListener(_timeChangedListener);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return result;

	}

	private LinearLayout createTimePanel(Context context) {

		LinearLayout result = new LinearLayout(context);

		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setGravity(Gravity.CENTER);
		// Starts in the not-all-day layout; _dateCanBeEmpty is read only here and in setAllDay, so
		// later changes show only after setAllDay runs.
		result.setPadding(CheckBoxPadding, 0, _dateCanBeEmpty ? 0 : CheckBoxPadding, 0);

		return result;

	}

	private void updateNoDateText() {
		// Uses both _enableCheckBox and _timeControl, so it works only after createView.
		_enableCheckBox.setText(_timeControl.getVisibility() == View.VISIBLE ? null : _noDateText);
	}

	/**
	 * Drops only seconds and milliseconds, since the pickers give whole minutes.
	 */
	private void zeroCalendar(Calendar calendar) {

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

	}

}
