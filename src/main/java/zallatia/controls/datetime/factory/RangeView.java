/*
 * Holds state shared by the range views: padding sizes, the optional enable check box and the
 * change callback. It also builds that check box for subclasses to place in their layouts.
 * Subclasses assign _enableCheckBox in createView and call handleDateChanged from their picker
 * listeners, which passes getCalendar to the callback.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;

import java.util.Calendar;

public abstract class RangeView implements IRangeView {

	protected static final int LayoutPadding = DisplayMeasure.getInstance().scalePixelLength(19);
	protected static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);
	/**
	 * Decides the check box's visibility when it is created; changed later, it updates only the
	 * box's enabled state.
	 */
	protected boolean _dateCanBeEmpty;
	protected OnDateTimeChanged _dateTimeChanged;
	protected CheckBox _enableCheckBox;
	/**
	 * Applied only in createEnableCheckBox, so it must be set before createView.
	 */
	private CompoundButton.OnCheckedChangeListener _noDateChecked;

	@Override
	public void setDateCanBeEmpty(boolean dateCanBeEmpty) {
		_dateCanBeEmpty = dateCanBeEmpty;
		if(_enableCheckBox != null)
			_enableCheckBox.setEnabled(dateCanBeEmpty);
	}

	@Override
	public void setDateEnabled(boolean enabled) {
		// Checked state follows the enabled flag; the subclass overrides also enable or disable
		// their pickers.
		if(_enableCheckBox != null)
			_enableCheckBox.setChecked(enabled);
	}

	@Override
	public void setDateTimeChanged(OnDateTimeChanged dateTimeChanged) {
		_dateTimeChanged = dateTimeChanged;
	}

	@Override
	public void setNoDateChanged(CompoundButton.OnCheckedChangeListener changeListener) {
		_noDateChecked = changeListener;
	}

	@Override
	public void setNoDateText(String value) {
		// Throws if called before createView has assigned _enableCheckBox.
		_enableCheckBox.setText(value);
	}

	protected CheckBox createEnableCheckBox(Context context) {

		CheckBox result = new CheckBox(context);

		result.setStyle(CheckBoxStyle.Light);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

		result.setLayoutParams(layoutParams);
		result.setVisible(_dateCanBeEmpty);
		result.setOnCheckedChangeListener(_noDateChecked);

		return result;

	}

	protected void handleDateChanged() {

		if(_dateTimeChanged != null) {

			Calendar calendar = getCalendar();

			// A null result, as before the pickers exist, sends no callback.
			if(calendar != null)
				_dateTimeChanged.changed(calendar);

		}

	}

}
