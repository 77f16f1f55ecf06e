/*
 * Shows a blocking warning when the system clock disagrees with the application's time, and
 * decides when the user may go on. onCreate builds the screen: the error text, the time the screen
 * was built, instructions, a button that opens the system date settings and a code-entry section
 * that is shown only when getClockChangedInfo returns -2956. The back key is swallowed, so there
 * are two ways out. One is onResume, which runs again after the user comes back from the settings:
 * it restarts the logged session and rechecks the clock, then finishes with RESULT_OK on success.
 * The other is a code that SystemClockGuardService accepts.
 */
package mobile.touch.core.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.Section;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.Button;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChangedWithValue;
import zallatia.controls.textbox.SerialTextBox;

import java.util.Calendar;
import java.util.Locale;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.service.systemclockguard.SystemClockGuardService;

public class SystemClockGuardActivity
	extends BackgroundActivity
{
	/**
	 * Layout sizes are base lengths passed through DisplayMeasure.scalePixelLength once, when the
	 * class loads.
	 */
	private static final int PanelPadding = DisplayMeasure.getInstance().scalePixelLength(20);
	private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int TopPadding = DisplayMeasure.getInstance().scalePixelLength(20);
	private static final int ButtondWith = DisplayMeasure.getInstance().scalePixelLength(288);
	private static final String DetailsText = Dictionary.getInstance().translate("4a316725-349e-4a03-b6ce-c3ebc3ad7dde", "W celu rozpoczęcia pracy w aplikacji Mobile Touch należy ustawić automatyczną synchronizację czasu w Ustawieniach systemowych.", ContextType.UserMessage);
	/**
	 * Shown instead of DetailsText only in the -2956 case, where the code section is visible.
	 */
	private final String DetailsWithCodeText = Dictionary.getInstance().translate("c948add5-4707-43c9-a376-9294351e52f9", "W celu rozpoczęcia pracy w aplikacji Mobile Touch należy ustawić automatyczną synchronizację czasu w Ustawieniach systemowych lub podać kod uwierzytelniający zmiany w zegarze." , ContextType.UserMessage);
	private static final String EnterCodeText = Dictionary.getInstance().translate("b68c07be-55b9-4862-97b5-51518f39d5a4", "Podaj kod uwierzytelniający" , ContextType.UserMessage);
	private static final String ButtonSystemSettingsText = Dictionary.getInstance().translate("b68c07be-55b9-4862-97b5-51518f39d5a4", "Przejdź do Ustawień systemowych" , ContextType.UserMessage);
	private static final String ButtonOkText = Dictionary.getInstance().translate("aa597058-0a45-46ac-b0d8-02c86a025e46", "Zatwierdź" , ContextType.UserMessage);
	private static final String ErrorText = Dictionary.getInstance().translate("30b81269-72f0-486b-a7b6-42231cb40730", "Czas systemowy jest niezgodny z czasem w aplikacji." , ContextType.UserMessage);
	private String Title =  Dictionary.getInstance().translate("7196c2e5-1a00-45d1-ad30-377b8d91d57b", "Ostrzeżenie" , ContextType.UserMessage);
	
	private TouchApplication _app;
	private MessageDialog _infoDialog;
	private static final String WrongCodeDialogTitle = Dictionary.getInstance().translate("13a7ee90-048b-439d-9a5f-6e7a1c6ba2bb", "Sprawdzanie kodu", ContextType.UserMessage);
	private static final String WrongCodeMessageText = Dictionary.getInstance().translate("daa62c2e-b787-499b-8644-472e2632d43e", "Podany kod jest niepoprawny.", ContextType.UserMessage);
	private static final String OkText = Dictionary.getInstance().translate("220bf149-3d86-4d9a-b58b-0e6b5d161a2f", "OK", ContextType.UserMessage);
	
	/**
	 * Used both to validate codes and to record whether the session was confirmed.
	 */
	private SystemClockGuardService _systemClockGuardService;
	private SerialTextBox _serialEdit;
	private Button _okButton;

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed when the screen opens, even though the code box could
		// take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		IActionBarCustomView actionBarCustomView = getActionBarCustomView();

		if (actionBarCustomView != null)
		{
			// The home/back arrow is hidden because this screen must not be left by navigating
			// back.
			actionBarCustomView.setHomeBackButtonHardVisible(false);
			actionBarCustomView.setIcoImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.toast_warning_ico));
		}

		this._app = (TouchApplication) this.getApplication();
		
		this._systemClockGuardService = new SystemClockGuardService();
		
		// Clears any code kept in the application; handleOkButtonClicked stores one again only
		// after isValidCode accepts it.
		this._app.setCurrentSystemTimeCheckCode(null);
		
		this.setTitle(Title);
		
		// Decides whether the code section further down is visible.
		boolean enableCode = false;
		
		// -2956: clock change that may be confirmed with an authentication code
		if(_app.getClockChangedInfo() == -2956)
			enableCode = true;
	
		ScrollPanel scrollPanel = new ScrollPanel(SystemClockGuardActivity.this);
		scrollPanel.setFillViewport(true);
		scrollPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollPanel.setBackgroundColor(CustomColor.DefaultDialogBackground);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		
		final Label errorTextLabel = new Label(this);
		errorTextLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		errorTextLabel.setPadding(PanelPadding, TopPadding, PanelPadding, 0);
		errorTextLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		errorTextLabel.setTextColor(Color.BLACK);
		errorTextLabel.setTypeface(android.graphics.Typeface.BOLD);
		errorTextLabel.setTextSize(18);
		errorTextLabel.setText(ErrorText);
		
		Locale current = getResources().getConfiguration().locale;	
		Calendar calendar =	Calendar.getInstance(current);
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, current);
		// Capitalises the first letter of the localised weekday and appends the DateFormat
		// pattern, so the text is weekday, day.month.year, hour:minute. 'kk' is the 1–24 hour, so
		// midnight shows as 24. The value is taken once here and is not refreshed while the screen
		// stays open.
		String timeString = day.substring(0, 1).toUpperCase() + day.substring(1) + DateFormat.format(", dd.MM.yyyy, kk:mm", calendar);
		
		final Label currentTimeLabel = new Label(this);
		currentTimeLabel.setText(timeString);
		currentTimeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		currentTimeLabel.setTextColor(Color.GRAY);
		currentTimeLabel.setTypeface(android.graphics.Typeface.BOLD);
		currentTimeLabel.setPadding(PanelPadding, 0, PanelPadding, 0);
		
		final Label detailsLabel = new Label(this);
		detailsLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		detailsLabel.setPadding(PanelPadding, TopPadding, PanelPadding, 0);
		detailsLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		detailsLabel.setTextColor(Color.BLACK);
		
		// Repeats the -2956 check so the wording matches whether the code section is shown.
		detailsLabel.setText(this._app.getClockChangedInfo() == -2956 ? DetailsWithCodeText : DetailsText);
		
		LinearLayout sysSettinsButtonLayout = new LinearLayout(this);
		sysSettinsButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The container has a fixed width and the button fills it, so this button is as wide as
		// the OK button.
		sysSettinsButtonLayout.setLayoutParams(new ViewGroup.LayoutParams(ButtondWith, ViewGroup.LayoutParams.WRAP_CONTENT));
		sysSettinsButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		sysSettinsButtonLayout.setPadding(0, TopPadding, 0, TopPadding);
		
		Button sysSettingsButton = new Button(this);
		sysSettingsButton.setButtonStyle(ButtonStyle.Grey);
		sysSettingsButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sysSettingsButton.setGravity(Gravity.CENTER);
		sysSettingsButton.setText(ButtonSystemSettingsText);
		sysSettingsButton.setOnClickListener(this._sysSettingsButtonOnClickListener);
		
		Section section = new Section(this);
		section.setHideIfEmpty(false);
		section.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		section.setHeaderStyle(BackgroundStyle.HeaderBright);
		section.setHeaderText(EnterCodeText);
		section.setGravity(Gravity.CENTER);
		section.setPadding(0, 0, 0, 0);
		// With enableCode false, the code box and OK button are built but never shown.
		section.setVisible(enableCode);
		
		Panel sectionLayout = new Panel(this);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		sectionLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sectionLayout.setPadding(0, TopPadding, 0, 0);
		sectionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		this._serialEdit = new SerialTextBox(this, 8);
		this._serialEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The box reports whether its value is complete, and that report toggles _okButton.
		this._serialEdit.setOnSerialValueChnaged(this._onSerialValueChanged);
		
		LinearLayout buttonOkLayout = new LinearLayout(this);
		buttonOkLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonOkLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonOkLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonOkLayout.setPadding(0, TopPadding, 0, BottomPadding);
		
		this._okButton = new Button(this);
		this._okButton.setButtonStyle(ButtonStyle.Grey);
		this._okButton.setLayoutParams(new ViewGroup.LayoutParams(ButtondWith, ViewGroup.LayoutParams.WRAP_CONTENT));
		this._okButton.setGravity(Gravity.CENTER);
		this._okButton.setText(ButtonOkText);
		this._okButton.setOnClickListener(this._okButtonOnClickListener);
		// Disabled until _onSerialValueChanged reports a complete code.
		this._okButton.setEnabled(false);
		
		setContentView(scrollPanel);
		
		scrollPanel.addView(mainLayout);
		
		mainLayout.addView(errorTextLabel);
		mainLayout.addView(currentTimeLabel);
		mainLayout.addView(detailsLabel);
		
		mainLayout.addView(sysSettinsButtonLayout);
		sysSettinsButtonLayout.addView(sysSettingsButton);
		
		mainLayout.addView(section);
		
		try
		{
			// addControl may throw; the exception is only handled, so the screen still shows
			// without the code controls.
			section.addControl(sectionLayout, new ControlLayoutInfo(0, null));
			sectionLayout.addView(this._serialEdit);
			sectionLayout.addView(buttonOkLayout);
			buttonOkLayout.addView(this._okButton);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed through handleBackKey, which returns true, so super.onKeyDown
		// never sees it. Every other key falls through to super.
		boolean result = false;

		try
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					result = this.handleBackKey();
					break;
			}
			if (!result)
			{
				result = super.onKeyDown(keyCode, event);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return result;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		TouchApplication app = ((TouchApplication)this.getApplication());
				
		// Ends and restarts the session on every resume. This includes the first resume after
		// onCreate and each return from the system settings.
		app.logEndSession();
		boolean beginResult = app.logBeginSession(true, false);
	
	    Boolean ok = app.checkSystemClockRight(this, true, false);
	    // A null result from checkSystemClockRight counts as success, just like true. Only false,
	    // or a failed logBeginSession, keeps the screen open.
	    boolean fullyCompleted = beginResult && (ok == null || ok == true);
	    
		if(!fullyCompleted)
			try
			{
				// Records the session as not confirmed; a failure here is handled and the screen
				// stays.
				this._systemClockGuardService.saveSession(false);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			
		// The result is set before finish so the caller receives it; on failure it stays
		// RESULT_CANCELED until the next resume or a valid code.
		this.setResult(fullyCompleted ? RESULT_OK : RESULT_CANCELED);
				
		if(fullyCompleted)
			this.finish();
		
	}

	private boolean handleBackKey()
	{
		// Always true, which makes the back key a no-op on this screen.
		return true;
	}
	
	private OnValueChangedWithValue _onSerialValueChanged = new OnValueChangedWithValue()
	{		
		@Override
		public void onValueChanged(Object complete)
		{
			// complete is expected to be a Boolean; a null or other type would fail at this cast.
			_okButton.setEnabled((Boolean) complete);
		}
	};
	
	private View.OnClickListener _sysSettingsButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SystemClockGuardActivity.this.handleSysSettingsButonClicked();
		}
	};
	
	private View.OnClickListener _okButtonOnClickListener = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			// Passes the current text of the serial box for validation.
			SystemClockGuardActivity.this.handleOkButtonClicked(_serialEdit.getSerial());
		}
	};
	
	private void handleOkButtonClicked(String currentCode)
	{
		try
		{
			// On a valid code, the code is stored in the application and the session is saved as
			// confirmed before the activity finishes with RESULT_OK. On an invalid code the
			// warning dialog opens and the screen stays. Exceptions from the service or the dialog
			// are handled, not propagated.
			if (this._systemClockGuardService.isValidCode(currentCode))
			{				
				TouchApplication app = (TouchApplication) this.getApplication();
				app.setCurrentSystemTimeCheckCode(currentCode);
				this._systemClockGuardService.saveSession(true);
				this.setResult(RESULT_OK);
				this.finish();
			}
			else
				showInfoDialog();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	private void handleSysSettingsButonClicked()
	{
		// Opens the system date and time settings; when the user comes back, onResume checks the
		// clock again.
		Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        startActivity(intent);
	}
	
	private void showInfoDialog() throws Exception
	{
		// The dialog is built once and reused for later wrong codes; passing null as the cancel
		// text leaves only the action button labelled OK.
		if (this._infoDialog == null)
		{
			this._infoDialog = new MessageDialog();
			this._infoDialog.createDialog(this, WrongCodeDialogTitle, WrongCodeMessageText);
			this._infoDialog.setActionButtonText(OkText);
			this._infoDialog.setCancelButtonText(null);			
		}
		
		_infoDialog.showDialog();
	}
}
