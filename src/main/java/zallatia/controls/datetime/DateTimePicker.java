/*
 * A form control that shows a date, time or date-and-time as a button and lets the user pick it in
 * a dialog. Tapping the button builds a Dialog around the RangeViewFactory's view. Confirming
 * copies the factory's calendar into _dateTime, fires a "Date" property change, re-runs validation
 * and refreshes the button text. The chosen TimeDateFormat decides which calendar fields are
 * zeroed, the button width in ems, the hint and the placeholder text. Enabled, required and
 * visible states go through ControlExtension, and the "hard" setters lock each state against later
 * plain setter calls.
 */
package zallatia.controls.datetime;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnControlValidation;
import zallatia.common.TimeDateFormat;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.datetime.factory.OnDateTimeChanged;
import zallatia.controls.datetime.factory.RangeViewFactory;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Kept as a horizontal LinearLayout holding the select button (weight 1) followed by the clear
 * button, both built in initialize.
 */
public class DateTimePicker extends LinearLayout implements IBindingSupport,
		IValidationInfoSupport, IControlExtensionSupport {

	// dataBinding

	private final List<Binding> _bindings = new ArrayList<Binding>();

	public void addBinding(Binding binding) {
		this._bindings.add(binding);
	}

	public void afterLostFocus() {
	}

	/**
	 * Each binding is told to release itself before the list is emptied, so no binding keeps a
	 * link to this control.
	 */
	public void clearBindings() {
		for (Binding binding : this._bindings) {
			binding.clearBinding();
		}
		this._bindings.clear();
	}

	public List<Binding> getBindings() {
		return this._bindings;
	}

	// ------------------

	// controlExtension
	private final ControlExtension _controlExtension;

	@Override
	public ControlExtension getControlExtension() {
		return this._controlExtension;
	}

	// -----------------------

	// controlIdentifier
	public Unit getControlHeight() {
		// Uses getMeasuredHeight, so the result is zero until the view has been through a measure
		// pass; the pixel value is converted by DisplayMeasure.scaleDipLength.
		return new Unit(
				DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	public String getControlIdentifier() {
		return (String) getTag(R.id.controlIdentifier);
	}

	public void setControlIdentifier(String controlIdentifier) {
		setTag(R.id.controlIdentifier, controlIdentifier);
	}

	/**
	 * Returns null when the parent view is not an IControl, for example a plain layout.
	 */
	public IControl getControlParent() {
		IControl iControl = null;
		ViewParent viewParent = this.getParent();
		if (viewParent instanceof IControl)
			iControl = (IControl) viewParent;
		return iControl;
	}

	public Unit getControlWidth() {
		return new Unit(
				DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	// ------------------------------

	// format

	private TimeDateFormat _format;
	/**
	 * Set by setFormat: Date format clears hours and minutes, Time format collapses the date part,
	 * TimeDate keeps both.
	 */
	private boolean _shouldZeroTime; // should zero hours and minutes
	private boolean _shouldZeroDate;

	// minHeight

	private Unit _minHeight;

	// minWidth

	private Unit _minWidth;

	// hardEnabled

	private Boolean _hardEnabled;

	// hardRequired

	private Boolean _hardRequired;

	// hardVisible

	private Boolean _hardVisible;

	// events

	private IControl.OnEnabledChanged _enabledChanged;
	/**
	 * Called by handleDateSelected after the user confirms a value in the dialog.
	 */
	private OnSelectedChanged _selectedChanged;
	private IControl.OnVisibleChanged _visibleChanged;

	// value

	private Object _value;

	// factory

	private final RangeViewFactory _factory;

	// constants
	private final static int Ems = 6;
	/**
	 * TimeDate text is longer, so getEms picks 8 ems instead of 6 for that format.
	 */
	private final static int LongEms = 8;

	// private members

	static {
		// Each text is looked up once per class load by its key, with the given string as the
		// default text passed to the dictionary.
		Dictionary dictionary = Dictionary.getInstance();
		SelectDateTitle = dictionary.translate(
				"de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw dat\u0119",
				ContextType.UserMessage);
		CancelButtonText = dictionary.translate(
				"4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj",
				ContextType.UserMessage);
		ControlRequirementErrorMessage = dictionary
				.translate(
						"6969f9d2-c848-4876-b56d-9486dd8aaf14",
						"Brak wymaganej warto\u015bci dla daty.",
						ContextType.UserMessage);
		ControlValidationName = dictionary.translate(
				"e1b0dc94-c719-4526-8e3f-59681e1a0169", "Warto\u015b\u0107",
				ContextType.UserMessage);
		SetButtonText = dictionary.translate(
				"27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw",
				ContextType.UserMessage);

		DateAndTimeText = dictionary.translate(
				"75774818-248b-4afa-9ee1-e4a92c28b3b7", "Data i czas",
				ContextType.UserMessage);
		DateText = dictionary.translate(
				"eb35e76f-8702-44af-876f-3d9c651f3c5d", "Data",
				ContextType.UserMessage);
		TimeText = dictionary.translate(
				"e9329251-13a2-4126-9b1c-031dc4ffadb7", "Czas",
				ContextType.UserMessage);

		// Extra horizontal padding added on both sides of the select button in createButton.
		LeftPadding = DisplayMeasure.getInstance().scalePixelLength(8);
	}

	private final static String ControlValidationName;
	private final static String ControlRequirementErrorMessage;
	private final static String DateAndTimeText;
	private final static String DateText;
	private final static String TimeText;
	private final static String CancelButtonText;
	private final static String SetButtonText;
	private final static int LeftPadding;
	private final static String SelectDateTitle;

	// propertyChange
	private final UUID _guid = UUID.randomUUID();

	/**
	 * Fires the "Date", "DateTimeMin" and "DateTimeMax" changes that bindings listen to.
	 */
	private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(
			this);

	private boolean _canBeEnabled = true;

	/**
	 * Enabled only while the control is enabled and holds a date; see updateClearButtons.
	 */
	private ImageButton _clearButton;
	private Button _dateSelect;
	private Calendar _dateTime;
	private Date _dateTimeMax;
	private Date _dateTimeMin;
	private Dialog _dialog;
	private boolean _displayWeekNumbers;
	/**
	 * Guards handleDateSelect against showing the dialog again while it is already open; cleared
	 * on set, cancel and back.
	 */
	private boolean _shownDialog;

	/**
	 * Passed to the factory so each change inside the picker refreshes the dialog title;
	 * exceptions are routed to ExceptionHandler instead of escaping into the factory.
	 */
	private final OnDateTimeChanged _dateTimeChanged = new OnDateTimeChanged() {

		public void changed(Calendar calendar) {
			try {
				handleDateTimeChanged(calendar);
			} catch (Exception ex) {

				ExceptionHandler.handleException(ex);
			}
		}

	};

	private OnClickListener _clearButtonClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			handleClearButtonClicked();

		}
	};

	private final zallatia.controls.dialog.OnClickListener _dateSetListener = new zallatia.controls.dialog.OnClickListener() {

		public boolean onClick(final View view) {
			handleDateSelected();
			return true;
		}
	};

	private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener() {

		public boolean onClick(View view) {
			_shownDialog = false;
			_dialog.dismiss();
			return true;
		}
	};

	/**
	 * Returns true only while the dialog is visible, so a back press with no open dialog is left
	 * to other handlers.
	 */
	private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {

		public boolean pressed() throws Exception {
			boolean handled = false;
			if(_dialog.isShowing()){
				_shownDialog = false;
				_dialog.dismiss(); //on back anuluj
				handled = true;
			}
			
			
			return handled;
		}

	};

	/**
	 * Taps on a disabled control are ignored even if the button still delivers the click.
	 */
	private final View.OnClickListener _dateSelectClicked = new View.OnClickListener() {

		public void onClick(final View view) {
			if (isEnabled())
				handleDateSelect(true);
		}

	};

	// constructor

	public DateTimePicker(final Context context) throws LibraryException {
		// The extension and factory must exist before initialize, because initialize calls
		// setFormat, which configures the factory.
		super(context);
		this._controlExtension = new ControlExtension(context, this);
		this._factory = new RangeViewFactory(context, _dateTimeChanged, null);
		initialize(context);
	}

	public Date getDate() {
		return getDateTime();
	}

	public void setDate(Date date) {
		setDateTime(date);
	}

	/**
	 * Returns a new Date built from the calendar time, or null when no value is set.
	 */
	public Date getDateTime() {
		Date result;

		if (this._dateTime == null) {
			result = null;
		} else {
			result = new Date(this._dateTime.getTime());
		}

		return result;
	}

	/**
	 * A non-null value reuses the existing calendar if there is one, then zeroCalendar clears
	 * fields by format; for Date format, 14:35:20 on a day becomes 00:00:00 of that day.
	 */
	public void setDateTime(Date dateTimeBegin) {

		if (dateTimeBegin != null) {

			if (_dateTime == null)
				_dateTime = new GregorianCalendar();

			_dateTime.setTime(dateTimeBegin);

			zeroCalendar(_dateTime);

			updateClearButtons();

		} else {
			// Clearing does not call updateClearButtons, so handleClearButtonClicked disables the
			// clear button itself.
			_dateTime = null;
		}

		// Fired for both setting and clearing, with the zeroed value or null.
		onPropertyChange("Date", getDateTime());

		updateButtonText();
	}

	public TimeDateFormat getFormat() {
		return _format;
	}

	/**
	 * Any format other than Time and Date, that is TimeDate, keeps every field.
	 */
	public void setFormat(TimeDateFormat format) throws LibraryException {
		this._format = format;

		switch (_format) {
		case Time:
			this._shouldZeroTime = false;
			this._shouldZeroDate = true;
			break;
		case Date:
			this._shouldZeroTime = true;
			this._shouldZeroDate = false;
			break;
		default:
			this._shouldZeroTime = false;
			this._shouldZeroDate = false;
		}

		this._factory.setChoiceType(format);
		updateEms();
		// The dialog is built around the factory's view for one choice type, so it is dropped and
		// rebuilt on the next tap with the new format.
		destroyDialog();
		updateHints();
	}

	@Override
	public String getLabelText() {
		return this._controlExtension.getLabelText();
	}

	@Override
	public void setLabelText(String value) {
		this._controlExtension.setLabelText(value);
	}

	@Override
	public Unit getMinHeightAsUnit() {
		return this._minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit() {
		return this._minWidth;
	}

	@Override
	public String getNotificationInfo() {
		return this._controlExtension.getNotificationInfo();
	}

	@Override
	public void setNotificationInfo(String notification) {
		this._controlExtension.setNotificationInfo(notification);
	}

	// ---------------------
	// dataBinding

	public UUID getObjectId() {
		return this._guid;
	}

	public PropertyChangeHandler getPropertyHandler() {
		return this._propChangeHandler;
	}

	/**
	 * A hard required flag takes precedence: only the control's own "value present" check is used
	 * and bindings are skipped. Otherwise each binding with a validated object contributes its
	 * validation. With neither, the extension's collection is left unchanged and an empty list is
	 * returned.
	 */
	@NonNull
	public List<PropertyValidation> getValidationInfo() throws Exception {

		List<PropertyValidation> propertyValidationList = new ArrayList<>();

		boolean updateValidation = false;

		if (this._hardRequired != null && this._hardRequired == true) {

			List<PropertyValidation> propertyValidationCollection = getControlValidationInfo();
			if (propertyValidationCollection != null)
				propertyValidationList.addAll(propertyValidationCollection);

			updateValidation = true;

		} else if (this._bindings != null && !this._bindings.isEmpty()) {

			for (Binding binding : _bindings) {

				Object validatedObject = binding.getValidatedObject();

				if (validatedObject != null) {

					PropertyValidation propertyValidation = binding
							.getValidation();
					String controlPropertyName = binding
							.getTargetPropertyName();

					if (propertyValidation != null) {
						propertyValidationList.add(propertyValidation);
						// Links a "Date" binding's validation to the select button so error
						// display and onError target it.
						updateValidationControl(controlPropertyName,
								propertyValidation);
					}

				}

			}

			updateValidation = true;

		}

		if (updateValidation)
			this._controlExtension
					.setValidationInfoCollection(propertyValidationList);

		return propertyValidationList;
	}

	public IControl getValidationView() {
		return this._controlExtension.getValidationView();
	}

	public void setValidationView(IControl validationView) {
		this._controlExtension.setValidationView(validationView);
	}

	// ControlExtensionSupport

	public Object getValue() {
		return this._value;
	}

	public void setValue(Object value) {
		this._value = value;
	}

	// ------------------------------------------------

	public boolean isDialogMode() {
		return this._controlExtension.isDialogMode();
	}

	public void setDialogMode(boolean dialogMode) {
		this._controlExtension.setDialogMode(dialogMode);
	}

	// ---------------------------
	// Validation control
	public boolean isHideValidation() {
		return this._controlExtension.isHideValidation();
	}

	public void setHideValidation(boolean hideValidation) {
		this._controlExtension.setHideValidation(hideValidation);
	}

	// -----------------------------

	public boolean isRequired() {

		return this._controlExtension.isRequired();
	}

	// controller

	public void setRequired(boolean required) {
		// Ignored while a hard required value is stored, so setHardRequired's choice cannot be
		// overridden.
		if (this._hardRequired == null)
			this._controlExtension.setRequired(required);
	}

	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE ? true : false;
	}

	// --------------------------------------------------

	public void setVisible(boolean visible) {
		// setVisible runs only while no hard value is stored; setHardVisible calls it before
		// storing, so once a hard value exists later calls only replace the stored value.
		if (this._hardVisible == null) {
			try {
				// Hidden uses GONE, so the control gives up its layout space.
				if (visible)
					this.setVisibility(View.VISIBLE);
				else
					this.setVisibility(View.GONE);

				if (this._controlExtension != null)
					this._controlExtension.setVisible(visible);

				if (this._visibleChanged != null)
					this._visibleChanged.visibleChanged(visible);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}

	}

	// IControl

	public void onError(Object parameters) {
		requestFocus();
		if (isEnabled() && _dateSelect != null)
			_dateSelect.performClick();

	}

	public void onPropertyChange(String propertyName, Object newPropertyValue) {
		if (this._propChangeHandler != null)
			this._propChangeHandler.firePropertyChange(propertyName,
					newPropertyValue);
	}

	/**
	 * On true, the enabled state remembered by the extension is restored, so a setEnabled call
	 * made while blocked takes effect now.
	 */
	public void setCanBeEnabled(boolean canBeEnabled) {
		this._canBeEnabled = canBeEnabled;
		if (this._canBeEnabled) {
			enable(this._controlExtension.getEnabled());
		} else {
			enable(false);
		}
	}

	public void setDisplayWeekNumbers(boolean displayWeekNumbers) {
		this._displayWeekNumbers = displayWeekNumbers;
	}

	public void setEnableValidation(boolean enableValidation) {
		this._controlExtension.setValidationEnabled(enableValidation);

	}

	public void setEnabled(boolean enabled) {

		if (this._hardEnabled == null) {
			// The requested state is stored in the extension even when _canBeEnabled is false, so
			// setCanBeEnabled(true) can apply it later.
			this._controlExtension.setEnabled(enabled);

			if (this._canBeEnabled)
				enable(enabled);
		}
	}

	public void setForceDisplay24Hour(boolean forceDisplay24Hour) {
		// Not implemented.

	}

	/**
	 * The lock is cleared first so setEnabled is not blocked by a previous hard value, then the
	 * new value is stored to block later setEnabled calls.
	 */
	public void setHardEnabled(Boolean hardEnabled) {
		this._hardEnabled = null;

		setEnabled(hardEnabled);

		this._hardEnabled = hardEnabled;

	}

	/**
	 * Same clear, apply, lock order as setHardEnabled, applied to the required state.
	 */
	public void setHardRequired(Boolean hardRequired) {

		this._hardRequired = null;

		setRequired(hardRequired);

		this._hardRequired = hardRequired;

	}

	public void setHardVisible(Boolean hardVisible) {
		setVisible(hardVisible);
		this._hardVisible = hardVisible;
	}

	/**
	 * The unit is kept for getMinHeightAsUnit and its length, scaled through DisplayMeasure,
	 * becomes the view's minimum height.
	 */
	public void setMinHeight(Unit minHeight) {
		this._minHeight = minHeight;

		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(
				this._minHeight.getLength()));
	}

	public void setMinWidth(Unit minWidth) {
		this._minWidth = minWidth;

		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(
				this._minWidth.getLength()));

	}

	public void setOnControlValidation(OnControlValidation value) {
	}

	public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
		this._enabledChanged = onEnabledChanged;
	}

	public void setOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
		this._selectedChanged = onSelectedChanged;
	}

	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {

	}

	public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
		this._visibleChanged = onVisibleChanged;
	}

	/**
	 * Returns the live calendar, not a copy; handleDateSelect passes it straight to the factory.
	 */
	protected Calendar getCalendar() {
		final Calendar result;

		result = this._dateTime;

		return result;
	}

	/**
	 * Adopts the calendar object by reference and zeroes its fields for the current format.
	 */
	private void setCalendar(Calendar calendar) {
		this._dateTime = calendar;
		zeroCalendar(calendar);
	}

	/**
	 * setDateTime(null) fires the "Date" change with null and shows the placeholder text, since it
	 * does not touch the clear button.
	 */
	protected void handleClearButtonClicked() {
		setDateTime(null);
		this._clearButton.setEnabled(false);
		updateButtonText();
	}

	/**
	 * The back handler is registered on the hosting activity, which must implement IActivity or
	 * the cast fails.
	 */
	protected void handleDateSelect(boolean selected) {
		IActivity activity = (IActivity) getContext();
		activity.setOnBackButtonPressed(this._onBackButtonPressed, 0);

		try {
			if (!_shownDialog) {
				Calendar calendar = getCalendar();
				if (calendar == null) {
					// With no value yet, the picker opens at the current time with seconds and
					// milliseconds cleared.
					calendar = new GregorianCalendar();

					// default calendar should be set to the nearest minute
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
				}

				if (_dialog == null) {
					_dialog = createDialog(calendar);
					// The title is set after createDialog returns, because handleDateTimeChanged
					// skips while _dialog is still null during creation.
					handleDateTimeChanged(calendar);
				} else {
					_factory.updateDate(calendar);
				}

				{
					// update the allowed range

					_factory.setMinDate(getDateTimeMin());
					_factory.setMaxDate(getDateTimeMax());
				}

				{
					List<String> errorTextList = this._controlExtension
							.getErrorTextList();
					_dialog.setErrorTextList(errorTextList);

				}

				_dialog.show();
				_shownDialog = true;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	protected void handleDateTimeChanged(final Calendar calendar)
			throws Exception {

		// Skipped while no dialog exists yet, for example when the factory reports a change during
		// its own creation.
		if (this._dialog != null) {
			String title = getDialogTitleText(calendar);

			this._dialog.setWindowTitle(title);
		}
	}

	/**
	 * Switches the factory's date part on or off and rebuilds the title from the factory's current
	 * calendar.
	 */
	protected void handleNoDateChecked(boolean value) throws Exception {
		this._factory.updateDateEnabled(value);
		updateTitle();
	}

	// -----------------------

	private Button createButton(final Context context) {
		Button button = new Button(context);

		button.setButtonStyle(ButtonStyle.Silver);

		button.setOnClickListener(this._dateSelectClicked);

		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		button.setLineSpacing(0, 1.2f);

		// Adds LeftPadding to the existing left and right padding rather than replacing it.
		button.setPadding(button.getPaddingLeft() + LeftPadding,
				button.getPaddingTop(), button.getPaddingRight() + LeftPadding,
				button.getPaddingBottom());

		// Weight 1 makes the button fill the width left over by the clear button.
		button.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		return button;
	}

	private ImageButton createClearButton(final Context context) {
		ImageButton result = ControlsConstant.createDateTimeClearButton(context);
		// Starts disabled because a new control has no date to clear.
		result.setEnabled(false);
		result.setOnClickListener(this._clearButtonClicked);
		return result;
	}

	/**
	 * The factory view sits in a vertical layout inside a ScrollView so it can scroll when the
	 * dialog is shorter than the picker.
	 */
	private ScrollView createContentLayout(final Context context,
			final Calendar initialDate) {

		ScrollView result = new ScrollView(context);

		final LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(CustomColor.DefaultDialogBackground);

		result.addView(layout);

		{
			View factoryView = this._factory.create(initialDate);
			layout.addView(factoryView);
		}

		return result;
	}

	private Dialog createDialog(final Calendar initialDate) throws Exception {

		Context context = this.getContext();
		Dialog.Builder builder = new Dialog.Builder(context);

		{
			ScrollView linearLayout = createContentLayout(context, initialDate);
			builder.setContentView(linearLayout);
		}

		builder.setActionButtonText(SetButtonText);
		builder.setActionButtonStyle(ButtonStyle.Blue);
		builder.setActionButtonListener(this._dateSetListener);
		builder.setCancelButtonText(CancelButtonText);
		builder.setCancelButtonStyle(ButtonStyle.Grey);
		builder.setCancelButtonListener(this._cancelListener);
		builder.setTitle(SelectDateTitle);

		builder.setTitleIcon(R.drawable.ico_dial_datepicker);

		Dialog result = builder.create();

		result.setOnBackButtonPressed(this._onBackButtonPressed);

		result.getContentLayout().setGravity(Gravity.CENTER);

		return result;
	}

	/**
	 * The owner activity is unset before the reference is dropped; handleDateSelect builds a new
	 * dialog on the next tap.
	 */
	private void destroyDialog() {
		if (this._dialog != null)
			this._dialog.setOwnerActivity(null);

		this._dialog = null;
	}

	/**
	 * super.setEnabled runs first because updateClearButtons reads isEnabled.
	 */
	private void enable(boolean enable) {
		super.setEnabled(enable);
		try {

			this._dateSelect.setEnabled(enable);
			updateClearButtons();
			if (_enabledChanged != null)
				_enabledChanged.enabledChanged(enable);
		} catch (Exception ex) {

			ExceptionHandler.handleException(ex);

		}
	}

	/**
	 * Always returns one entry: an error tied to the select button when no date is set, or a
	 * correct result otherwise.
	 */
	private List<PropertyValidation> getControlValidationInfo() {

		List<PropertyValidation> result = new ArrayList<PropertyValidation>();

		PropertyValidation propertyValidation;

		Date propertyValue = getDate();

		if (propertyValue == null) {
			propertyValidation = PropertyValidation.getErrorValidation(
					ControlValidationName, ControlRequirementErrorMessage);
			propertyValidation.setControl(this._dateSelect);
		} else {
			propertyValidation = PropertyValidation
					.getCorrectValidation(ControlValidationName);
		}

		result.add(propertyValidation);

		return result;
	}

	/**
	 * Returns null when the calendar is null or the format is not one of the three handled values.
	 */
	private CharSequence getDateText(final Calendar calendar) {
		CharSequence result = null;
		if (calendar != null) {
			Date date = new Date(calendar.getTime());
			switch (this._format) {
			case Time:
				result = DateFormatter.getInstance().formatTime(date);
				break;
			case Date:
				result = DateFormatter.getInstance().formatDate(date);
				break;
			case TimeDate:
				result = DateFormatter.getInstance().formatDateTime(date);
				break;
			default:
				result = null;
			}
		}

		return result;
	}

	private Date getDateTimeMax() {

		final Date result;

		result = this._dateTimeMax;

		return result;
	}

	/**
	 * When a format has been set, zeroTime clears the seconds on the same Date object the caller
	 * passed in.
	 */
	public void setDateTimeMax(Date dateTimeBeginMax) {
		this._dateTimeMax = dateTimeBeginMax;

		if (this._format != null)
			zeroTime(this._dateTimeMax);

		onPropertyChange("DateTimeMax", this._dateTimeMax);
	}

	private Date getDateTimeMin() {
		final Date result;

		result = this._dateTimeMin;

		return result;
	}

	public void setDateTimeMin(final Date dateTimeBeginMin) {
		this._dateTimeMin = dateTimeBeginMin;

		if (this._format != null)
			zeroTime(this._dateTimeMin);

		onPropertyChange("DateTimeMin", this._dateTimeMin);
	}

	/**
	 * Appends the long weekday name in brackets after the formatted text, for example a date text
	 * followed by " (Monday)".
	 */
	private String getDateWithDayText(final Calendar calendar) {
		String result = null;

		if (calendar != null) {
			StringBuilder sb = new StringBuilder();

			String dateText = getDateText(calendar).toString();

			if (dateText == null)
				result = null;
			else {
				String dayName = DateUtils.getDayOfWeekString(
						calendar.get(Calendar.DAY_OF_WEEK),
						DateUtils.LENGTH_LONG);

				sb.append(dateText).append(" (").append(dayName).append(')');

				result = sb.toString();
			}
		}

		return result;

	}

	private CharSequence getDefaultText() {
		CharSequence context;

		switch (this._format) {
		case Time:
			context = TimeText;
			break;
		case Date:
			context = DateText;
			break;
		case TimeDate:
			context = DateAndTimeText;
			break;
		default:
			context = "";
		}

		return context;
	}

	/**
	 * A null date text becomes an empty title, and the week number is added only when week numbers
	 * are enabled and there was text.
	 */
	private String getDialogTitleText(final Calendar calendar) {

		StringBuilder sb = new StringBuilder();
		String text = getDateWithDayText(calendar);

		final boolean textNull = text == null;
		if (textNull)
			text = "";

		sb.append(text);

		if (this._displayWeekNumbers && !textNull)
			zallatia.common.DateUtils.addWeekNumber(sb, calendar);

		return sb.toString();
	}

	private int getEms() {
		int result;

		if (this._format == TimeDateFormat.TimeDate) {
			result = LongEms;
		} else {
			result = Ems;
		}

		return result;
	}

	/**
	 * With no value, the placeholder for the current format is shown, for example DateText for
	 * Date format.
	 */
	private CharSequence getText() {

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		if (this._dateTime == null) {
			CharSequence context;

			context = getDefaultText();

			ssb.append(context);

		} else {
			CharSequence dateText = getDateText(this._dateTime);
			ssb.append(dateText);
		}

		return ssb;
	}

	/**
	 * The factory's calendar becomes _dateTime by reference and is zeroed for the format before
	 * "Date" is fired.
	 */
	private void handleDateSelected() {

		try {

			this._shownDialog = false;

			final Calendar calendar = this._factory.getCalendar();
			setCalendar(calendar);

			onPropertyChange("Date", getDateTime());

			updateClearButtons();

			// Re-runs validation so the extension shows or clears the required-value error for the
			// new value.
			getValidationInfo();

			if (this._selectedChanged != null)
				this._selectedChanged.selectedChanged();

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		// Runs outside the try, so the button text is refreshed even when an earlier step threw.
		updateButtonText();

	}

	private void initialize(final Context context) throws LibraryException {
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		setGravity(Gravity.CENTER_VERTICAL);

		this._dateSelect = createButton(context);
		addView(this._dateSelect);

		this._clearButton = createClearButton(context);

		addView(this._clearButton);

		// TimeDate is the default; this call also sets the ems, hint and zeroing flags, so it
		// needs _dateSelect to exist already.
		setFormat(TimeDateFormat.TimeDate); // default value

		this._controlExtension.setDialogMode(true);
		this._controlExtension.setValidationView(this._dateSelect);

	}

	private void updateButtonText() {

		CharSequence text = getText();
		this._dateSelect.setText(text);

	}

	/**
	 * The clear button is enabled only when the control is enabled and a date is set: enabled with
	 * no date gives false, disabled with a date gives false.
	 */
	private void updateClearButtons() {
		boolean beginEnabled = isEnabled();
		if (beginEnabled) {
			Date beginDate = getDateTime();

			if (beginDate != null)
				beginEnabled = true;
			else
				beginEnabled = false;

		}
		this._clearButton.setEnabled(beginEnabled);

	}

	private void updateEms() {
		int ems = getEms();
		this._dateSelect.setEms(ems);

	}

	private void updateHints() {
		String text = this._factory.getHint();
		this._dateSelect.setHint(text);

	}

	private void updateTitle() throws Exception {
		final Calendar calendar = this._factory.getCalendar();
		handleDateTimeChanged(calendar);

	}

	private void updateValidationControl(String controlPropertyName,
			PropertyValidation propertyValidation) {
		if (controlPropertyName != null && propertyValidation != null
				&& this._format != null)
			if (controlPropertyName.equalsIgnoreCase("Date")) {
				propertyValidation.setControl(this._dateSelect);
			}

	}

	/**
	 * Mutates and returns the same calendar. For Time format, every value moves to the same date
	 * (year 0, first month, day 1) so only the time of day differs; seconds and milliseconds are
	 * cleared for every format.
	 */
	private Calendar zeroCalendar(final Calendar calendar) {
		if (this._shouldZeroTime) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
		}

		if (this._shouldZeroDate) {
			calendar.set(Calendar.YEAR, 0);
			calendar.set(Calendar.MONTH, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		// always reset milli and seconds
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	private void zeroTime(final Date date) {
		if (date != null) {
			date.setSeconds(0);
		}
	}

}
