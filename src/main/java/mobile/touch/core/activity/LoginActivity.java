/*
 * Runs the login screen: it builds the login form, checks the typed credentials and then takes one
 * of two paths. With an empty local database it checks the password policy online, fetches the
 * server list and opens the replication window. Otherwise it authorizes against the local data and
 * opens the dashboard or replication. The failed-login count, the account-blocked flag and the
 * malformed-database flag are kept in default SharedPreferences, and with three or more failures
 * or a blocked account a connection is required. Network and dialog callbacks feed back into these
 * handlers, and all of them rely on onCreate having created the views and the preferences editor.
 */
package mobile.touch.core.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Connectivity;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.Debug;
import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.Logger;
import zallatia.common.OnOrientationChanged;
import zallatia.common.ValueEncoder;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.OnSoftKeyboardShown;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.controls.Application;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.ImageView;
import zallatia.controls.KeyboardType;
import zallatia.controls.OnWindowClosed;
import zallatia.controls.Panel;
import zallatia.controls.QuestionDialog;
import zallatia.controls.ScrollPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.TextBox;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.replication.ReplicationDataService;
import zallatia.sqlite3.SQLite3;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.DatabaseInitializer;
import mobile.touch.core.Initializer;
import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.UpdateManager;
import mobile.touch.core.UserLocationManager;
import mobile.touch.core.activity.dumpers.CrashReportDumper;
import mobile.touch.core.activity.dumpers.DatabaseDumper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.UserCredential;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.systemreminder.SystemReminderManager;
import mobile.touch.domain.user.ApplicationUserInitializer;
import mobile.touch.domain.user.ApplicationUserInitializerResult;
import mobile.touch.domain.user.DebugUser;
import mobile.touch.domain.user.OnApplicationUserInitialize;

import neon.core.Configuration;
import neon.core.ExternalServiceAddressProvider;
import neon.core.InitializeLevel;
import neon.core.StaticContainer;
import neon.core.component.ContainerWindowManager;
import neon.core.entity.DatabaseInfo;
import neon.core.password.PasswordView;
import neon.core.repository.SynchInfoRepository;
import neon.core.service.ExternalDataSourceManager;
import neon.core.service.UserPreferences;
import neon.core.staticcontainers.ReplicationView;
import neon.core.synchronize.DBTableManager;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.LanguageChange;
import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnLanguageSelected;
import neon.core.synchronize.OnSkipLanguageChange;
import neon.core.synchronize.OnWebServiceResponse;
import neon.core.synchronize.PublicationService;
import neon.core.synchronize.SynchronizationServerHost;
import neon.core.synchronize.SynchronizationServerInfo;
import neon.core.synchronize.translations.LanguageType;

public class LoginActivity extends BackgroundActivity
{

	/**
	 * Preference key for the malformed-database flag. getDatabaseCondition reads it, and the
	 * clear, revert and delete-confirmation handlers write false to it.
	 */
	final String isDatabaseMalformedKey = "isDatabaseMalformed";

	/**
	 * Asks the SQLite3 singleton first. If it reports a malformed database, the flag is persisted
	 * so the state survives a restart. Otherwise the persisted flag is returned, so a true value
	 * sticks until one of the wipe or revert handlers resets it. The result is also stored in
	 * _isDatabaseMalformed, which _noDeleteDatabase reads.
	 */
	public boolean getDatabaseCondition()
	{
			SQLite3 _sqlite3 = SQLite3.getInstance();

			_isDatabaseMalformed = _sqlite3.getDatabaseCondition();

			if(_isDatabaseMalformed)
			{
				_sharedPreferencesEdit.putBoolean(isDatabaseMalformedKey, true);
				// commit writes synchronously, so the flag is on disk before the dialog that
				// follows can finish the activity.
				_sharedPreferencesEdit.commit();
			}
			else
				_isDatabaseMalformed = _sharedPreferences.getBoolean(isDatabaseMalformedKey, false);

		return _isDatabaseMalformed;
	}

	/**
	 * Liczba kolejnych nieudanych logowań.
	 * Przy co najmniej 3 nieudanych logowaniach wymagane jest połączenie z internetem.
	 */
	public int getPasswordErrorCount()
	{
		return _passwordErrorCount;
	}

	public void setPasswordErrorCount(int passwordErrorCount)
	{
		// Persisted at once under "PasswordErrorCount"; onCreate reads it back, so the count
		// survives restarts.
		_passwordErrorCount = passwordErrorCount;
		_sharedPreferencesEdit.putInt("PasswordErrorCount", _passwordErrorCount);
		_sharedPreferencesEdit.commit();
	}

	/**
	 * Czy konto użytkownika zostało zablokowane.
	 * Zablokowane konto wymaga połączenia z internetem przy logowaniu.
	 */
	public boolean isAccountBlocked()
	{
		return _accountBlocked;
	}

	public void setAccountBlocked(boolean accountBlocked)
	{
		// Persisted under "AccountBlocked"; onCreate restores it with a default of false.
		_accountBlocked = accountBlocked;
		_sharedPreferencesEdit.putBoolean("AccountBlocked", _accountBlocked);
		_sharedPreferencesEdit.commit();
	}

	/**
	 * Metoda sprawdzająca, czy użytkownik o tej nazwie jest testowy.
	 * @param login - nazwa
	 * @return true - jeśli jest. Else false. 
	 */
	public boolean isTestUser(String login)
	{
		boolean result = false;
		
		// Both lists are rebuilt only when both are null or empty. initializeDebugUserList fills
		// just one of them, according to the build mode, and leaves the other empty but non-null.
		if(_debugUserList == null || _debugUserList.isEmpty())
			if (_releaseUserLoginList == null || _releaseUserLoginList.isEmpty())
			{
				initializeDebugUserList();
			}
		
		// A null or empty login returns false without scanning.
		if(login != null && !login.isEmpty())
		{
			if(_debugUserList != null || _releaseUserLoginList != null)
			{
				// A debug build matches against DebugUser logins and a release build against the
				// plain login list. Matching uses exact, case-sensitive equals, so "mttest"
				// matches and "MTTEST" does not.
				if(Debug.isDebug())
				{
					Iterator<DebugUser> _iterator = _debugUserList.iterator();
					
					// The loop stops at the first match because result becomes true.
					while(!result && _iterator.hasNext())
						if(_iterator.next().getLogin().equals(login))
							result = true;
				}
				else
				{
					Iterator<String> _iterator = _releaseUserLoginList.iterator();
					
					while(!result && _iterator.hasNext())
						if(_iterator.next().equals(login))
							result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Upper limits checked in handleLogin. A longer login or password shows a toast and no login
	 * attempt is made.
	 */
	private static final int MaxLoginLength = 250;
	private static final int MaxPasswordLength = 125;
	/**
	 * Every static translated string is resolved once, when the class is initialized, from an
	 * identifier plus a fallback text. A later language change therefore does not refresh these
	 * fields.
	 */
	public static final String PasswordDialogTitle = Dictionary.getInstance().translate("f355c364-29f5-461f-a2ba-9af9836e05a4", "Wygaśnięcie hasła", ContextType.UserMessage);
	public static final String PasswordExpired = Dictionary.getInstance().translate("fff710a2-1aa8-4d38-9ee4-3f8cc981e68e", "Twoje hasło wygasło i musi zostać zmienione", ContextType.UserMessage);
	public static final String errorDatabaseIsMalformedContent= Dictionary.getInstance().translate("2a45555d-e58f-4f20-8ee6-be5a6d741239", "Baza danych jest uszkodzona. Dalsza praca wyczyści wszystkie dane. Czy chcesz kontynuować?", ContextType.UserMessage);
	public static final String errorDatabaseIsMalformedTitle= Dictionary.getInstance().translate("0cbc9367-b906-4893-8156-cfd6b2083127", "Uszkodzenie bazy danych", ContextType.UserMessage);

	public static final String errorTestUserConnectionContent= Dictionary.getInstance().translate("92621e27-8542-4290-a7b2-ec5129b4543c", "Wersja bazy danych jest niekompatybilna z użytkownikiem testowym. Dalsza praca wyczyści wszystkie dane. Czy chcesz kontynuować?", ContextType.UserMessage);
	public static final String errorTestUserConnectionTitle= Dictionary.getInstance().translate("e6e155ca-deec-41ae-b84a-29421470c025", "Błąd dostępu do bazy danych dla użytkownika testowego", ContextType.UserMessage);


	private static final String ClearDatabaseText = Dictionary.getInstance().translate("a43f651e-70be-4442-9942-e64f40e86392", "Wyczyść bazę danych.", ContextType.UserMessage);
	private static final String ConnectionConfiguration = Dictionary.getInstance().translate("716e471a-33ba-44b7-af10-c02534988017", "Konfiguracja połączenia", ContextType.UserMessage);
	private static final String DayText = Dictionary.getInstance().translate("6815b680-6f14-11e4-9803-0800200c9a66", "dzień", ContextType.UserMessage);
	private static final String DaysText = Dictionary.getInstance().translate("84d8fe81-6f14-11e4-9803-0800200c9a66", "dni", ContextType.UserMessage);
	private static final String DumpCrashReportText = Dictionary.getInstance().translate("ea8c47f7-b326-439e-968e-7c39eeee6f99", "Zrzuć raport o błędach na kartę pamięci.", ContextType.UserMessage);
	private static final String DumpDatabaseText = Dictionary.getInstance().translate("2abf8d4e-9278-4a9b-9f16-c4f129423dd0", "Zrzuć bazę danych na kartę pamięci.", ContextType.UserMessage);	
	private static final String ExitApplicationAskText = Dictionary.getInstance().translate("68076d4a-c7c6-48a1-8055-4ec06f483c95", "Czy na pewno chcesz wyjść z aplikacji?", ContextType.UserMessage);
	private static final String ExitApplicationText = Dictionary.getInstance().translate("a435bd3a-5424-41a5-9a22-6efcf671bcc7", "Wyjście z aplikacji", ContextType.UserMessage);
	private static final String HostText = Dictionary.getInstance().translate("9d1f73bc-1bbc-4815-8400-8259e0d11ec2", "Adres", ContextType.UserMessage);
	private static final String Login = Dictionary.getInstance().translate("62a52c67-3409-48e7-ac1f-4a41b8a635cd", "Zaloguj", ContextType.UserMessage);	
	private static final String Password = Dictionary.getInstance().translate("6227aab7-e5f6-4da1-b35d-cb65e0bd46fc", "Hasło", ContextType.UserMessage);
	private static final String PasswordExpire = Dictionary.getInstance().translate("1b8b2390-6f14-11e4-9803-0800200c9a66", "Twoje hasło wygasa za", ContextType.UserMessage);
	private static final String PasswordExpireToday = Dictionary.getInstance().translate("51eefea8-039c-48ef-b202-5f6d3a5a5f2e", "Twoje hasło wygasa dziś", ContextType.UserMessage);
	private static final String PasswordWebService = Dictionary.getInstance().translate("b12bcac0-a16a-11e4-bcd8-0800200c9a66", "Password webservice", ContextType.UserMessage);
	private static final String PleaseWaitText = Dictionary.getInstance().translate("a3d53273-c583-4e00-850e-096306b058e5", "Proszę czekać", ContextType.UserMessage);
	private static final String PortText = Dictionary.getInstance().translate("f6a3973b-bcf3-4e6b-a6cf-ae1ea9d2a44e", "Port", ContextType.UserMessage);
	private static final String RevertDatabaseText = Dictionary.getInstance().translate("87ddc894-4f6e-45fe-a611-2cda44d93918", "Przywróć bazę danych z karty pamięci.", ContextType.UserMessage);	
	private static final String SaveButton = Dictionary.getInstance().translate("4890a0dc-991d-4923-b446-0fa43c70c7e1", "Zapisz", ContextType.UserMessage);
	private static final String User = Dictionary.getInstance().translate("dc09006b-46ef-440c-8f46-3846d1c01a70", "Użytkownik", ContextType.UserMessage);
	private static final String WantToChangeText = Dictionary.getInstance().translate("ed942980-756e-11e4-82f8-0800200c9a66", "Czy chcesz je teraz zmienić?", ContextType.UserMessage);
	/**
	 * Layout sizes are scaled through DisplayMeasure once, at class load, and are shared by all
	 * instances.
	 */
	private static final int InfoHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int InfoTextColor = CustomColor.LOGIN_ACTIVITY_INFO_TEXT_COLOR;
	private static final int InfoTextPadding = DisplayMeasure.getInstance().scalePixelLength(5);
	private static final int InfoTopPadding = DisplayMeasure.getInstance().scalePixelLength(10);	
	private static final int SpacerHeight = DisplayMeasure.getInstance().scalePixelLength(28);
	
	private static final int TitleHeight = DisplayMeasure.getInstance().scalePixelLength(24);
	private static final int _editFieldHeight = DisplayMeasure.getInstance().scalePixelLength(44);
	
	private static final int _editFieldWidth = DisplayMeasure.getInstance().scalePixelLength(274);
	private static final int _paddingLandscape = DisplayMeasure.getInstance().scalePixelLength(53);

	private static final int _paddingPortrait = DisplayMeasure.getInstance().scalePixelLength(20);

	private static final String errorVersionOfDatabaseContent = Dictionary.getInstance().translate("1e3cda02-5170-4c64-acb1-d3b3edc55d9c", "Wersja aplikacji jest niezgodna z wersją mobilnej bazy danych. Kontynuowanie pracy wyczyści wszystkie dane. Czy chcesz kontynuować?", ContextType.UserMessage);
	private static final String errorVersionOfDatabaseTitle = Dictionary.getInstance().translate("a96a0c73-fbbd-4b4b-9b3b-7cebb1d9054b", "Błąd wersji bazy danych", ContextType.UserMessage);

	/**
	 * Cached from Debug.isDebug in onCreate. It gates the long-click test-user list and the
	 * handling of a selection in it.
	 */
	private boolean _isDebug;

	/**
	 * Set to this activity in onCreate and used as the context for dialogs, the theme reload and
	 * the replication check.
	 */
	private Context _context;

	private SharedPreferences _sharedPreferences;
	/**
	 * Created once in onCreate and reused by every setter and handler that writes preferences, so
	 * none of them may run before onCreate.
	 */
	private SharedPreferences.Editor _sharedPreferencesEdit;

	private Panel _layout;
	private Panel _infoLayout;
	private ImageView _image;
	private TextView _infoMessage;
	private TextBox _loginEdit;
	private TextBox _passwordEdit;
		
	private MessageDialog _passwordDialog;
	private PublicationService _publicationService;
	private LanguageChange _languageChange;
	private NetworkTask _networkTask;
	private ProgressDialog _progressDialog;
	/**
	 * Last error code from a password-policy or local-password check. It is cleared on success and
	 * when the test-user list opens; handleLogin compares it with 1.
	 */
	private Integer _lastErrorCode;
	/**
	 * Holds the result of the last getDatabaseCondition call, which _noDeleteDatabase uses to
	 * re-persist the flag.
	 */
	private boolean _isDatabaseMalformed;
	private int _passwordErrorCount;
	private boolean _accountBlocked;

	/**
	 * Snapshots taken in handleLogin. _passwordText becomes the credential password in loginUser
	 * and is written back after a local password update, while loginUser reads the login from the
	 * edit box again.
	 */
	private String _loginText;
	private String _passwordText;
	
	//#region Listy Debug.
	ArrayList<DebugUser> _debugUserList;
	ArrayList<String> _releaseUserLoginList;
	//#endregion

	//#region Listy do obsługi AlertDialoga z listą.
	private View.OnClickListener _choiceClicked;
	
	/**
	 * The test-user list and its dialog are built once, lazily, by showList and then reused.
	 */
	ChoiceList _listView;
	Dialog _dialog;
	//#endregion

	private final OnClickListener _yesClick = new OnClickListener()
	{	
		@Override
		public boolean onClick(View view)
		{
			TouchApplication application = (TouchApplication) getApplication();
			application.setIsClosed(true);
			
			finish();
			
			return true;
		}
	};
	
	/**
	 * Copies the application's crash report file out through CrashReportDumper.
	 */
	private View.OnClickListener _dumpCrashReportClicked = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			IApplication application = Application.getInstance().getApplication();
			File crashReportFile = application.getCrashReportFile();
			
			CrashReportDumper.dumpCrashReport(getApplicationContext(), crashReportFile);
		}
	};
	
	/**
	 * Errors from the dump go to ExceptionHandler, so a failed dump never propagates out of the
	 * menu click.
	 */
	private View.OnClickListener _dumpDatabaseClicked = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			try
			{
				DatabaseDumper.dumpDatabase(getApplicationContext());
			}
			catch(Exception exception)
			{				
				ExceptionHandler.handleException(exception);
			}
		}
	};
	
	/**
	 * Landscape removes the logo and uses the larger top padding. Portrait puts the logo back at
	 * index 0 only when it has no parent, because adding a view that already has a parent throws
	 * IllegalStateException. The portrait padding is restored only in that case.
	 */
	private final OnOrientationChanged _onOrientationChanged = new OnOrientationChanged()
	{	
		@Override
		public void orientationChanged(int orientation)
		{
			if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
			{
				_layout.removeView(_image);
				_layout.setPadding(0, _paddingLandscape, 0, 0);
			}
			else
			{
				if(_image.getParent() == null)
				{
					_layout.addView(_image, 0);
					_layout.setPadding(0, _paddingPortrait, 0, 0);
				}	
			}
		}
	};
	
	/**
	 * Used when language selection is skipped: it loads the dashboard and schedules all reminders,
	 * the same steps as the normal authorized path.
	 */
	private OnSkipLanguageChange _onSkipLanguageChange = new OnSkipLanguageChange()
	{	
		@Override
		public void onSkip()
		{
			try
			{
				final ContainerWindowManager _containerWindowManager = ContainerWindowManager.getInstance();
				_containerWindowManager.loadDashboard();
				final SystemReminderManager systemReminderManager = SystemReminderManager.getInstance();
				systemReminderManager.addAllNotifications();
			}
			catch(Exception exception)
			{	
				ExceptionHandler.handleException(exception);
			}						
		}
	};
	
	/**
	 * Hides the logo while the soft keyboard is showing, leaving room for the fields, and shows it
	 * again when the keyboard closes.
	 */
	private OnSoftKeyboardShown _onSoftKeyboardShown = new OnSoftKeyboardShown()
	{	
		@Override
		public void onKeyboardShown(boolean isShowing)
		{
			int visibility;
			
			if(isShowing)
				visibility = View.GONE;
			else
				visibility = View.VISIBLE;
			
			_image.setVisibility(visibility);
		}
	};

	/**
	 * When the replication window opened by synchronize closes, the password field is emptied and
	 * focused.
	 */
	private final OnWindowClosed _synchronizeWindowClosed = new OnWindowClosed() 
	{	
		@Override
		public void onWindowClosed(IActivity activity, boolean state)
		{
			clearPassword();
		}
	};
	
	/**
	 * Cancelling the progress dialog also cancels the running network task. Setting the task to
	 * null lets executeDatabaseListTask start a new one, since it only runs when the task is null.
	 */
	private DialogInterface.OnCancelListener _progressCancel = new DialogInterface.OnCancelListener()
	{	
		@Override
		public void onCancel(DialogInterface dialog)
		{
			if((_networkTask != null) && (!_networkTask.isCancelled()))
				_networkTask.cancel(true);
			
			_networkTask = null;
			
			if(_progressDialog.isShowing())
				_progressDialog.dismiss();
		}
	};
	/**
	 * Only the language id is used; the language count is ignored.
	 */
	private OnLanguageSelected _onLanguageSelected = new OnLanguageSelected()
	{	
		@Override
		public void languageSelected(Integer languageId, int languageCount)
		{
			handleLanguageSelected(languageId);					
		}
	};


	private View.OnClickListener _reloadThemeClicked = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			try
			{
				ThemeManager.getInstance().reloadTheme(_context);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Acts only if PasswordView reports that the password was changed. With an empty database the
	 * first-time path goes on by fetching the server list; otherwise the user is authorized again
	 * with the credentials in ApplicationInfo. Closing without a change leaves the user on the
	 * login screen.
	 */
	private OnWindowClosed _passwordWindowClosed = new OnWindowClosed() {
		@Override
		public void onWindowClosed(IActivity activity, boolean success)
				throws Exception {
			DatabaseInfo databaseInfo = DatabaseInfo.find();
			boolean isEmptyDatabase = databaseInfo.isEmpty();

			if (PasswordView.isPasswordChanged())
			{
				if(isEmptyDatabase)
					executeDatabaseListTask();
				else
					authorize();
			}
		}
	};

	/**
	 * Action button of the expiry dialog: opens the password change window. It returns false.
	 */
	private OnClickListener _dialogActionButtonListener = new OnClickListener() {
		@Override
		public boolean onClick(View view) throws Exception {
			handleChangePasswordClicked();
		return false;
		}
	};

	/**
	 * Response to the password-policy task started by firstSynchronization.
	 */
	private OnWebServiceResponse _passwordTaskResponse = new OnWebServiceResponse()
	{
		@Override
		public void onError(String error, Integer errorCode) throws Exception
		{
			_lastErrorCode = errorCode;
			// Error code 5 marks the account as blocked, so later logins need a connection.
			if (errorCode != null && errorCode == 5)
			{
                setAccountBlocked(true);
			}
			// handlePasswordServiceResponse treats error code 2 like success and runs the expiry
			// check; any other error only shows its message.
			handlePasswordServiceResponse(error, errorCode);
			clearPassword();
		}

		@Override
		public void onOk() throws Exception
		{
			// Success resets the failure counter and the block, then runs the expiry check with no
			// message and code 0.
			_lastErrorCode = null;
            setPasswordErrorCount(0);
            setAccountBlocked(false);
			handlePasswordServiceResponse(null, 0);
		} 
	};

	/**
	 * Response to the server password check made when local authorization fails for the same login
	 * while online.
	 */
	private OnWebServiceResponse _onWebServiceResponseForLocalPasswordUpdate = new OnWebServiceResponse()
	{
		@Override
		public void onError(String error, Integer errorCode) throws Exception
		{
			// Cleared so a later task can be created.
			_networkTask = null;
			
			_lastErrorCode = errorCode;
			if (errorCode != null && errorCode == 5)
				setAccountBlocked(true);
			setInfoMessage(error);
			
			// No progress dialog is created on this path, so it may be null; the null check keeps
			// the dismiss from failing.
			if(_progressDialog != null && _progressDialog.isShowing())
				_progressDialog.dismiss();
		}
		
		@Override
		public void onOk() throws Exception
		{
			// Success resets the counters. For a non-super user the stored local password is
			// replaced with the one just checked, and loginUser then authorizes against the
			// updated local data.
			UserPreferences userPreferences = UserPreferences.getInstance();
			Boolean isSuperUser = userPreferences.getSynchronizationServerSuperUser();	
			_lastErrorCode = null;
			setPasswordErrorCount(0);
			setAccountBlocked(false);
			if (!isSuperUser)
				updateLocalPassword();
			
			loginUser();
		}
	};

	/**
	 * Response to the server-list task started by executeDatabaseListTask.
	 */
	private OnWebServiceResponse _onWebResponse = new OnWebServiceResponse()
	{
		@Override
		public void onError(String error, Integer errorCode) throws Exception
		{
			// On error the task is dropped so the user can retry, and the message is shown in the
			// info panel.
			_networkTask = null;
			
			if (errorCode != null && errorCode == 5)
				setAccountBlocked(true);
			setInfoMessage(error);
			
			if(_progressDialog.isShowing())
				_progressDialog.dismiss();
			
		}
		
		@Override
		public void onOk() throws Exception
		{
			// Hides any earlier error message before continuing.
			setInfoMessage(null);
			
			if(_progressDialog.isShowing())
				_progressDialog.dismiss();

			setAccountBlocked(false);

			// The server list is read from the task before the task is cleared at the end of this
			// method. The list is then saved in the synchronization manager and replication
			// starts.
			List<SynchronizationServerInfo> servers = _networkTask.getServersInfo();
			
			ISynchronizationManager manager = ContainerWindowManager.getInstance().getSynchManager();
			
			manager.setServers(servers);
			manager.save();
			
			synchronize();

			_networkTask = null;
		}
	};

	/**
	 * Cancel button of the expiry dialog. It continues the first-time path by fetching the server
	 * list; this button is hidden when the password has already expired.
	 */
	private OnClickListener _dialogCancelButtonListener = new OnClickListener() {
		@Override
		public boolean onClick(View view) throws Exception
		{
			executeDatabaseListTask();
			return false;
		}
	};

	/**
	 * The callback signature declares no checked exceptions, so any failure in
	 * handleAfterInitialize is routed to ExceptionHandler here.
	 */
	private OnApplicationUserInitialize _afterInitialize = new OnApplicationUserInitialize()
	{
		@Override
		public void afterInitialize(ApplicationUserInitializerResult result)
		{
			try
			{
				handleAfterInitialize(result);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Login button handler. Exceptions from handleLogin are reported through ExceptionHandler, not
	 * thrown.
	 */
	private final View.OnClickListener _loginClick = new OnSingleClickListener()
	{	
		@Override
		public void onSingleClick(View v)
		{
			try
			{	
				handleLogin();
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * User declined to wipe the database. The malformed flag is persisted again, so the next
	 * launch asks again, and the activity finishes.
	 */
	final OnClickListener _noDeleteDatabase = new OnClickListener()
	{	
		@Override
		public boolean onClick(View view) throws Exception
		{
			if (_isDatabaseMalformed)
			{
				_sharedPreferencesEdit.putBoolean(isDatabaseMalformedKey, true);
				_sharedPreferencesEdit.commit();
			}
			finish();
			return true;
		}
	};

	/**
	 * Wipes local data in order: location tracking is stopped, notifications are removed, the
	 * database connector is destroyed before the file is deleted, an empty database is created,
	 * the server list is cleared and the malformed flag is reset in SQLite3 and in preferences.
	 * The view argument is unused; the menu and _yesDeleteDatabase pass null.
	 */
	private View.OnClickListener _clearDatabaseClicked = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			try
			{
				UserLocationManager.getInstance().abortAll();
				final SystemReminderManager systemReminderManager = SystemReminderManager.getInstance();
				systemReminderManager.deleteAllNotifications();
				
				DatabaseInitializer databaseInitialize = new DatabaseInitializer(getApplicationContext());
				DataBaseManager.getInstance().getDbManager().destroyDbConnector();
				databaseInitialize.deleteDatabase();
				databaseInitialize.createDatabase();

				ISynchronizationManager serverManager = ContainerWindowManager.getInstance().getSynchManager();
				serverManager.clear();
				SQLite3.getInstance().setDatabaseIsMalformed(false);

				_sharedPreferencesEdit.putBoolean(isDatabaseMalformedKey, false);
				_sharedPreferencesEdit.commit();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * User agreed to wipe the database.
	 */
	final OnClickListener _yesDeleteDatabase = new OnClickListener()
	{
		@Override
		public boolean onClick(View view) throws Exception
		{
			// _clearDatabaseClicked handles its own exceptions, so this flag reset and the
			// loginUser retry run even if the wipe fails part way.
			_clearDatabaseClicked.onClick(null);
			_sharedPreferencesEdit.putBoolean(isDatabaseMalformedKey, false);
			_sharedPreferencesEdit.commit();
			loginUser();
			return true;
		}
	};
			
	/**
	 * Recreates an empty database and then restores it from the dump made by DatabaseDumper. Only
	 * the preference flag is cleared here; the SQLite3 flag and the server list are left as they
	 * are.
	 */
	private View.OnClickListener _revertDataBaseClicked = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			try
			{
				DatabaseInitializer databaseInitialize = new DatabaseInitializer(getApplicationContext());
				DataBaseManager.getInstance().getDbManager().destroyDbConnector();
				databaseInitialize.deleteDatabase();
				databaseInitialize.createDatabase();
				
				DatabaseDumper.revertDatabase(getApplicationContext());

				_sharedPreferencesEdit.putBoolean(isDatabaseMalformedKey, false);
				_sharedPreferencesEdit.commit();
			}
			catch(Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
	};
	
	/**
	 * Selections count only in debug mode. The id is the row id, which appendAdapter set to the
	 * DebugUser id.
	 */
	private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(_isDebug)
				try
				{
					handleSingleChoice((int) id);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
		}
	};
	
	/**
	 * Debug-only long click on the login field opens the test-user list. It returns false, so the
	 * long click is not marked as consumed.
	 */
	private final View.OnLongClickListener _longLoginClick = new View.OnLongClickListener()
	{		
		@Override
		public boolean onLongClick(View v)
		{
			try
			{
				showList();		
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			return false;
		}
	};
	

	@Override
	@SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState)
	{
    	// Back-button bar hidden: this screen has nothing to go back to.
    	super.onCreate(savedInstanceState);
    	setShowHomeBackActionBarButton(false);
    	_isDebug = Debug.isDebug();

		_context = this;
    	
    	_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_sharedPreferencesEdit = _sharedPreferences.edit();
		
		Drawable actionBarIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.mobile_touch);
		getActionBarCustomView().setIcoImage(actionBarIcon);
    	setTitle("");

    	try
    	{
			// Additional tables are generated only when they are missing and the database already
			// holds data; an empty database gets them later.
			DBTableManager tableManager = new DBTableManager();

			DatabaseInfo databaseInfo = DatabaseInfo.find();
			boolean isEmptyDatabase = databaseInfo.isEmpty();

			if (!tableManager.checkAdditionalTableExist() && !isEmptyDatabase)
				tableManager.generateAdditionalTables(_context);

    		_layout = new Panel(this);
    		_layout.setOrientation(LinearLayout.VERTICAL);
    		_layout.setGravity(Gravity.CENTER_HORIZONTAL);
    		// Starts with portrait padding; _onOrientationChanged switches it when the orientation
    		// changes.
    		_layout.setPadding(0, _paddingPortrait, 0, 0);
    		
    		_layout.setFocusable(true);
    		_layout.setFocusableInTouchMode(true);
    		_layout.setOnSoftKeyboardShown(_onSoftKeyboardShown);

			_image = new ImageView(this);
			Drawable drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.login_px);
			_image.setBackground(drawable);
			_image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	        LinearLayout internalLayout = new LinearLayout(this);
	    	internalLayout.setOrientation(LinearLayout.VERTICAL);
	    	internalLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	    	
	    	// One layout params object shared by the login and password fields gives them the same
	    	// fixed width.
	    	ViewGroup.LayoutParams _editFieldParams = new LayoutParams(_editFieldWidth, LayoutParams.WRAP_CONTENT);

    		_loginEdit = new TextBox(this);
    		_loginEdit.setLabelText(User);
    		_loginEdit.setLayoutParams(_editFieldParams);
    		_loginEdit.setSelectAllOnFocus(true);
    		_loginEdit.setControlIdentifier("LOGIN");
    		
    		_passwordEdit = new TextBox(this);
    		_passwordEdit.setLabelText(Password);
    		_passwordEdit.setKeyboardType(KeyboardType.Password);
    		_passwordEdit.setLayoutParams(_editFieldParams);
    		_passwordEdit.setSelectAllOnFocus(true);
    		_passwordEdit.setControlIdentifier("PASSWORD");
    		
    		if(_isDebug)
    			_loginEdit.setOnLongClickListener(_longLoginClick);

    		final Button button = new Button(this);
    		button.setButtonStyle(ButtonStyle.Blue);
    		button.setText(Login);
    		button.setOnClickListener(_loginClick);
    		// Keeps the button's vertical padding and drops its horizontal padding so the text
    		// fits the fixed width.
    		int paddingTop = button.getPaddingTop();
    		int paddingBottom = button.getPaddingBottom();
			button.setPadding(0, paddingTop, 0, paddingBottom);
    		ViewGroup.LayoutParams buttonParams = new LayoutParams(_editFieldWidth, _editFieldHeight);
    		button.setLayoutParams(buttonParams);
    		
    		// Fills the login field with the last saved login.
    		loadLogin();
    		
    		View loginEditView = ControlExtension.createExtendedView(this, _loginEdit, internalLayout.getOrientation());
			View passwordEditView = ControlExtension.createExtendedView(this, _passwordEdit, internalLayout.getOrientation());
			View buttonView = ControlExtension.createExtendedView(this, button, internalLayout.getOrientation());
    		
    		loginEditView.setPadding(0, 0, 0, 0);
    		passwordEditView.setPadding(0, 0, 0, 0);
    		
    		LinearLayout spacer = new LinearLayout(this);
    		spacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, SpacerHeight));

    		// Also assigns _infoLayout and _infoMessage, which setInfoMessage needs.
    		Panel infoLayout = createInfoLayout(this);
    		
    		internalLayout.addView(loginEditView);
    		internalLayout.addView(passwordEditView);
    		internalLayout.addView(spacer);
    		internalLayout.addView(buttonView);
    		internalLayout.addView(infoLayout);
    		
    		// The logo is added only when starting in portrait, matching what the orientation
    		// listener does.
    		int rotation = getOrientation();
    		
    		if (rotation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
    			_layout.addView(_image);
			
    		_layout.addView(internalLayout);

			IControlContainer result = _layout;

    		setOnOrientationChanged(_onOrientationChanged);
    		
    		setContentView((View) result);
			
    		storeTitleBarHeight();

    		TouchApplication application = (TouchApplication) getApplication();
    		// Marked initialized before any auto-login, which may start further work.
    		application.setInitialized(true);
    		
    		// The counters are restored before autoLogin, because handleLogin reads them.
    		_passwordErrorCount = _sharedPreferences.getInt("PasswordErrorCount", 0);
    		_accountBlocked = _sharedPreferences.getBoolean("AccountBlocked", false);

    		// Restart extras: index 0 holds the login and index 1 the password. An array with
    		// fewer than two entries does nothing.
    		autoLogin(getIntent().getStringArrayExtra(TouchApplication.DataOnRestartExtrasName));
    		
    		application.showErrorsOnStartup();
    	}
    	catch(Exception ex)
    	{
    		// Any setup failure is reported and the activity closes, since the screen would be
    		// incomplete.
    		ExceptionHandler.handleException(ex);
    		
    		finish();
    	}
    }
	
	/**
	 * Back closes an open popup and consumes the key. Otherwise it asks about leaving the app, and
	 * result stays false, so super.onKeyDown still runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if(_popupWindow != null && _popupWindow.isShowing())
				{
					_popupWindow.dismiss();
					
					result = true;
				}
				else
					askForClose();
			}

			if(!result)
				result = super.onKeyDown(keyCode, event);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		return result;
	}	
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		// Defers to the base class; false is returned if it throws.
		boolean result = false;
    	
    	try
    	{
			int menuIndex = item.getItemId();
			
			result = super.onOptionsItemSelected(item);    		
    	}
    	catch(Exception ex)
    	{
    		ExceptionHandler.handleException(ex);
    	}
		
		return result;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// The native menu and the custom item list are cleared each time, so items are not
    	// duplicated across calls.
    	menu.clear();
    	_elementsMenuItemList.clear();
    	
    	int containerId = getContainerId();
    	
		// Items are built only when this is the Login container; the method returns true either
		// way.
		if(containerId == ActivityType.Login.getValue())
		{
    		if(Debug.isDebug())
    		{
    			// Debug in test mode shows clearing the database as an always-visible action-bar
    			// item. Debug without test mode adds it to the custom list.
    			if(Application.TestMode)
        		{
    		    	MenuItem clearMenuItem = menu.add(0, 0, 0, ClearDatabaseText);		    	
    		    	clearMenuItem.setIcon(R.drawable.ico_menu_overflow);
    		    	
    		    	clearMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    		    	{	
    		    		@Override
    		    		public boolean onMenuItemClick(MenuItem item)
    		    		{
    		    			_clearDatabaseClicked.onClick(null);
    		    				
    		    			return true;
    		    		}
    		    	});
    		    	
    		    	clearMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		}
    			else
    			{
    				zallatia.controls.menu.MenuItem menuItem = new zallatia.controls.menu.MenuItem(this);

    				menuItem.setName(ClearDatabaseText);
    				menuItem.setOnClickListener(_clearDatabaseClicked);

    				_elementsMenuItemList.add(menuItem);
    			}
    			
    			zallatia.controls.menu.MenuItem menuItem = new zallatia.controls.menu.MenuItem(this);

    			menuItem.setName(RevertDatabaseText);
    			menuItem.setOnClickListener(_revertDataBaseClicked);

    			_elementsMenuItemList.add(menuItem);
    		}

    		// Dumping the database and the crash report are offered in every build.
    		zallatia.controls.menu.MenuItem menuItem = new zallatia.controls.menu.MenuItem(this);

    		menuItem.setName(DumpDatabaseText);
    		menuItem.setOnClickListener(_dumpDatabaseClicked);

    		_elementsMenuItemList.add(menuItem);
    		
			zallatia.controls.menu.MenuItem menuItem1 = new zallatia.controls.menu.MenuItem(this);

    		menuItem1.setName(DumpCrashReportText);
    		menuItem1.setOnClickListener(_dumpCrashReportClicked);

    		_elementsMenuItemList.add(menuItem1);
    		
    		if(Debug.isDebug())
    		{
    			zallatia.controls.menu.MenuItem menuItem2 = new zallatia.controls.menu.MenuItem(this);

    			menuItem2.setName("Przeładuj motyw");
    			menuItem2.setOnClickListener(_reloadThemeClicked);

    			_elementsMenuItemList.add(menuItem2);
    		}

    		// Builds the visible menu from _elementsMenuItemList.
    		createFakeMenu(menu);
    	}
    		
    	return true;
    }


	/**
	 * A null message hides the info panel. Any other value, including an empty string, shows it
	 * with the error icon.
	 */
	public void setInfoMessage(String message)
	{
		if(message == null)
			_infoLayout.setVisibility(View.GONE);
		else
		{
			_infoLayout.setVisibility(View.VISIBLE);
			_infoMessage.setText(message);
		}
	}

	public void setOnClickedListener(View.OnClickListener listener)
	{
		_choiceClicked = listener;
	}	
	
	public void setOnSoftKeyboardShown(OnSoftKeyboardShown onSoftKeyboardShown)
	{
		_onSoftKeyboardShown = onSoftKeyboardShown;
	}	
	

	/**
	 * Asks whether to wipe the database. Yes goes to _yesDeleteDatabase (wipe, then retry login);
	 * No goes to _noDeleteDatabase (keep the flag, then finish). Both the malformed-database and
	 * the version-mismatch cases use it.
	 */
	public void showIncompatibleDatabaseDialog(String Title, String Content)throws Exception
	{
		QuestionDialog closeQuestionDialog = new QuestionDialog();
		
		Context context = this;
		
		// onCreate sets _context to this activity, so here the else branch applies.
		if(_context instanceof TouchApplication)
			context = (Context) ((TouchApplication)_context).getCurrentActivity();
		else
			context = _context;

		Drawable titleIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.warning);
		String YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);
		String NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);

		closeQuestionDialog.showDialog(context, Title, Content, _yesDeleteDatabase, YesText, _noDeleteDatabase, NoText, titleIcon);
	}
	
	/**
	 * The first call builds the adapter and the dialog; createDialog already shows the dialog, and
	 * the show below runs for later calls too. Any registered _choiceClicked listener is called
	 * with a null view.
	 */
	public void showList()throws Exception
	{
		if(_dialog == null)
		{
			appendAdapter();
	    	createDialog(_context);
		}
		
		if(_choiceClicked != null)
			_choiceClicked.onClick(null);
	
		_lastErrorCode = null;
		_dialog.show();
	}

	/**
	 * Shows the exit question. Only confirming does anything, through _yesClick.
	 */
	protected void askForClose() throws Exception
	{
		QuestionDialog closeQuestionDialog = new QuestionDialog();
		
		closeQuestionDialog.showDialog(this, ExitApplicationText, ExitApplicationAskText, _yesClick, null);
	}
	
	/**
	 * Dispatches on the result of ApplicationUserInitializer.
	 */
	protected void handleAfterInitialize(ApplicationUserInitializerResult result) throws Exception
	{	
		ApplicationUserInitializerResult.ResultType resultType = result.getResultType();

		switch (resultType)
		{
			// Local authorization failed.
			case NotAuthorized:
				boolean isConnection = Connectivity.isConnected(this);
	            boolean isSameLogin = result.isSameLogin();

			    // Same login while online: the local password may be stale, so it is checked
			    // against the server. Success runs _onWebServiceResponseForLocalPasswordUpdate,
			    // which updates the local password and logs in again. The break here skips the
			    // failure count.
			    if (isSameLogin && isConnection)
			    {
			    	String login = _loginEdit.getText().toString();
			    	boolean isTestUser = isTestUser(login);

	               _networkTask = new NetworkTask(_onWebServiceResponseForLocalPasswordUpdate, isTestUser);
	               _networkTask.execute(NetworkTask.TaskType.PasswordPolicy);
	               break;
	            }
			    else if (isConnection || _passwordErrorCount < 3)
				{
			    	showToast(Dictionary.getInstance().translate("16a800be-7c61-4890-b74f-dc966474cb8a", "Błąd logowania. Login lub hasło jest nieprawidłowe.", ContextType.UserMessage));
				}
			    else
                {
					showToast(Dictionary.getInstance().translate("59c85aa5-d16f-4970-8432-75e560638c3c", "Brak aktywnego połączenia z internetem. Spróbuj ponownie przy aktywnym połączeniu internetowym.", ContextType.UserMessage));
                }

                // The counter grows and is persisted. For example, at count 2 and offline, the
                // wrong-credentials toast appears and the count becomes 3, so the next offline
                // attempt is stopped in handleLogin.
                _passwordErrorCount++;
                setPasswordErrorCount(_passwordErrorCount);
			break;
			
			case NotAuthorizedForApplication:
				showToast(Dictionary.getInstance().translate("7fea43c8-839e-4bf7-bf84-347987b488ed", "Użytkownik nie posiada autoryzacji dla tej aplikacji.", ContextType.UserMessage));
			break;

			// Hasło jest prawidłowe
			case Authorized:
			// Both authorized results save the login and clear the block. The failure counter is
			// not reset here; only the successful server responses reset it.
			case AuthorizedNewSuperUser:
				boolean isNewSuperUser = (resultType == ApplicationUserInitializerResult.ResultType.AuthorizedNewSuperUser);

				saveLogin(isNewSuperUser);
                setAccountBlocked(false);

				// A new super user picks a language first.
				if (isNewSuperUser)
					showLanguageChangeDialog();
				else
				{
					UserPreferences userPreferences = UserPreferences.getInstance();
					String passwordExpirationDate = userPreferences.getPasswordExpirationDate();
					Date date = DateFormatter.getInstance().parseDateTime(passwordExpirationDate);
					int passwordMaximumAge = userPreferences.getPasswordMaximumAge();
					boolean isConnected = Connectivity.isConnected(this);

					// An expired date, an active policy (maximum age above 0) and a connection
					// force the password change with the cancel button hidden.
					if (date.before(new Date()) && passwordMaximumAge > 0 && isConnected)
						showPasswordChangeDialog(-1);
					else
					{
						ReplicationDataService replicationDataService = new ReplicationDataService();

						// When checkSynchTriggers returns true the dashboard loads and reminders
						// are scheduled; when it returns false the replication container starts.
						if(replicationDataService.checkSynchTriggers(_context, true))
						{
							ContainerWindowManager _containerWindowManager = ContainerWindowManager.getInstance();
							_containerWindowManager.loadDashboard();
							final SystemReminderManager systemReminderManager = SystemReminderManager.getInstance();
							systemReminderManager.addAllNotifications();
						}
						else
						{
							TouchActivity activity = (TouchActivity)_context;
							TouchApplication application = (TouchApplication) activity.getApplication();
							
							application.startActivity(StaticContainer.Replication.getValue(), null, false);
						}
					}
				}
			break;
			default:
			break;
		}
	}

	protected void handleLogin() throws Exception
	{
        // Debug builds may fill in a known test password and log the selected server name.
        if (Debug.isDebug())
        {
            handleDebugLogin();
            showDatabaseName();
        }
		boolean hasOldBadApplication = UpdateManager.hasOldApplicationWithBadPackageName(_context);
		
		// An old install with the wrong package name is removed instead of logging in.
		if(hasOldBadApplication)
		{
			UpdateManager.removeOldApplicationIfNeeded(_context);
		}
		else 
		{
			boolean isConnection = Connectivity.isConnected(this);
			// Lengths come from the raw text, while the stored snapshots come from getTextValue.
			int loginLength = _loginEdit.getText().length();
			int passwordLength = _passwordEdit.getText().length();
			
			_loginText = _loginEdit.getTextValue();
			_passwordText = _passwordEdit.getTextValue();
			
			if (loginLength > 0 && passwordLength > 0)
			{
				if (loginLength > MaxLoginLength)
					showToast(Dictionary.getInstance().translate("7bbb5684-95d9-4f86-94c0-7884e565b640", "Login nie może być dłuższy niż 250 znaków.", ContextType.UserMessage));
				else if (passwordLength > MaxPasswordLength)
					showToast(Dictionary.getInstance().translate("7bc351ecb-0b3c-46d5-8153-fe9c547b15a1", "Hasło nie może być dłuższe niż 125 znaków.", ContextType.UserMessage));
				else
				{
					// Three or more failures or a blocked account need a connection: online goes
					// to loginUser, offline shows a toast and clears the password.
					if (_passwordErrorCount >= 3 || isAccountBlocked())
					{
						if (isConnection)
							loginUser();
						else
						{
							showToast(Dictionary.getInstance().translate("59c85aa5-d16f-4970-8432-75e560638c3c", "Brak aktywnego połączenia z internetem. Spróbuj ponownie przy aktywnym połączeniu internetowym.", ContextType.UserMessage));

							clearPassword();
						}
					}
					else
					{
						// When this block is reached, both branches call loginUser, whatever the
						// value of _lastErrorCode.
						if(_lastErrorCode != null && _lastErrorCode == 1)
						{
							if(_lastErrorCode == 1)
								loginUser();
							else
								clearPassword();
						}
						else
							loginUser();
					}
				}
			}
			else
				showToast(Dictionary.getInstance().translate("341de9d6-73de-417e-a958-7769838239e4", "Proszę podać nazwę użytkownika i hasło.", ContextType.UserMessage));
		}
	}

	
	@Override
	protected void onDestroy()
	{
		// Drops the logo reference held by this activity.
		_image = null;

		super.onDestroy();
	}
	
	
	/**
	 * Builds the test-user list for the debug dialog. Row ids are DebugUser ids, which skip 17 to
	 * 20, so a row's position can differ from its id; handleSingleChoice therefore matches by id.
	 * In a release build the debug list is empty and no rows appear.
	 */
	private void appendAdapter()
	{
		ArrayList<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();
		
		_listView = new ChoiceList(_context);
		_listView.setCacheColorHint(0);
		_listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// Rebuilds both lists, replacing any built earlier by isTestUser.
		initializeDebugUserList();

		for(DebugUser dUser : _debugUserList)
		{
			ChoiceListRow choiceListRow = new ChoiceListRow(dUser.getId(), dUser.getLogin());
			dataSource.add(choiceListRow);
		}

		ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(_context, dataSource, 1);
		adapter.setEnableSingleSelector(true);
		
		if( (_listView != null) && (adapter != null) )
			_listView.setAdapter(adapter);

		// A selector with a transparent drawable for every state hides the list's default
		// selection highlight.
		StateListDrawable selector = new StateListDrawable();

		selector.addState(new int[] {}, new ColorDrawable(0));
		_listView.setSelector(selector);
	}
	
	/**
	 * The password field is cleared first. Credentials come from ApplicationInfo, set in loginUser
	 * or after a password change, not from the edit boxes. The result arrives through
	 * _afterInitialize.
	 */
	private void authorize() throws Exception
	{
		clearPassword();  

		ApplicationUserInitializer initializer = new ApplicationUserInitializer();
		
		ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
		
		UserCredential credential = new UserCredential(info.getLogin(), info.getPassword());
		
		initializer.initialize(credential, this, _afterInitialize);
	}

	private void autoLogin(String[] stringExtra) throws Exception
	{
		// Entries after index 1 are ignored.
		if(stringExtra != null && stringExtra.length > 1)
		{
			_loginEdit.setText(stringExtra[0]);
			_passwordEdit.setText(stringExtra[1]);
			
			handleLogin();
		}			
	}

	private void clearPassword()
	{
		// Focus returns to the password field so the user can type again at once.
		_passwordEdit.setText("");
		_passwordEdit.requestFocus();
	}

	private void createDialog(Context context)throws Exception
	{
		Dialog.Builder builder = new Dialog.Builder(context);
		
		// This title is a literal, not passed through Dictionary, unlike the other texts.
		builder.setTitle("Wybierz użytkownika testowego:");
		
		Panel dialogPanel = new Panel(_context);
		dialogPanel.setOrientation(LinearLayout.VERTICAL);
		dialogPanel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ScrollPanel listPanel = new ScrollPanel(context);
		listPanel.setOrientation(LinearLayout.VERTICAL);
		listPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		listPanel.addView(_listView);
		
		dialogPanel.addView(listPanel);
		
    	builder.setContentView(dialogPanel);
		
		// The item listener is attached before the dialog is created and shown; it needs the
		// adapter set in appendAdapter.
		initializeSingleChoiceList();
		
		_dialog = builder.create();
		_dialog.show();
	}
	
	/**
	 * The info panel starts hidden; setInfoMessage shows it. It holds a two-line spacer above the
	 * message text.
	 */
	private Panel createInfoLayout(Context context)
	{
		_infoLayout = new Panel(context);
		_infoLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_infoLayout.setOrientation(LinearLayout.VERTICAL);
		_infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		_infoLayout.setPadding(InfoHorizontalPadding, InfoTopPadding, InfoHorizontalPadding, 0);
		_infoLayout.setVisibility(View.GONE);
		
		VerticalSpacer spacer = createSpacer(context);
		
		_infoLayout.addView(spacer);
		
		TextView image = createTextView(context);
		
		_infoLayout.addView(image);
		
		return _infoLayout;
	}

	private VerticalSpacer createSpacer(Context context)
	{
		VerticalSpacer result = new VerticalSpacer(context);
		
		result.setTopLineColor(Color.rgb(24, 32, 51));
		result.setBottomLineColor(Color.rgb(49, 62, 90));
		
		return result;
	}
	
	/**
	 * The message sits to the right of the error icon, separated by InfoTextPadding.
	 */
	private TextView createTextView(Context context)
	{
		_infoMessage = new TextView(context);
		_infoMessage.setTextColor(InfoTextColor);
		_infoMessage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_infoMessage.setPadding(0, InfoTopPadding, 0, 0);
		_infoMessage.setGravity(Gravity.CENTER_VERTICAL);
		
		_infoMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_icon, 0, 0, 0);
		_infoMessage.setCompoundDrawablePadding(InfoTextPadding);
		
		return _infoMessage;
	}

	/**
	 * Only one server-list task runs at a time: the call does nothing while _networkTask is set.
	 * The progress dialog is cancellable, and cancelling triggers _progressCancel. Results go to
	 * _onWebResponse.
	 */
	private void executeDatabaseListTask()
	{
		if(_networkTask == null)
		{
			String login = _loginEdit.getText().toString();
			boolean isTestUser = isTestUser(login);

			_networkTask = new NetworkTask(_onWebResponse, isTestUser);
			_progressDialog = ProgressDialog.show(this, null, PleaseWaitText, true, true, _progressCancel);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.show();
			_networkTask.execute(NetworkTask.TaskType.DatabaseList);
		}
	}
	
	/**
	 * Online, the password policy is checked first, with the result going to
	 * _passwordTaskResponse. Offline, the system settings screen opens and no task starts.
	 */
	private void firstSynchronization(String login)
	{
		boolean isConnection = Connectivity.isConnected(this);
		
		if (isConnection)
		{
			NetworkTask passwordTask = new NetworkTask(_passwordTaskResponse, isTestUser(login));
			passwordTask.execute(NetworkTask.TaskType.PasswordPolicy);
		}
		else
			startActivity(new Intent(Settings.ACTION_SETTINGS));
	}
	
	/**
	 * Closes the expiry dialog and opens the password container with CanExit set, so the user can
	 * leave it. Closing it triggers _passwordWindowClosed.
	 */
	private void handleChangePasswordClicked()
	{
		_passwordDialog.closeDialog();

		ContainerWindowManager manager = ContainerWindowManager.getInstance();
		
		int containerId = StaticContainer.Password.getValue();
		EntityData data = new EntityData();

		data.setValue(EntityType.ContainerProperties.getEntity(), "CanExit", true);
		
		int uniqueContainerId = getUniqueContainerId();
		
		manager.loadContainerWindow(containerId, containerId, data, _passwordWindowClosed, uniqueContainerId, -1, null);
	}

	private void handleDebugLogin()
	{
		// Acts only when the password field is empty. A login that matches none of the listed
		// names sets an empty password.
		if(_passwordEdit.getText().length() == 0)
		{
			String login = _loginEdit.getText().toString();
			String pass = "";

			
			if(Debug.isDebug())
			{
				if(login.equals("mttest"))
					pass = "<PASSWORD>";
				else if(login.equals("m1test"))
					pass = "<PASSWORD>";
				else if(login.equals("m2test"))
					pass = "<PASSWORD>";
				else if(login.equals("m3test"))
					pass = "<PASSWORD>";
				else if(login.equals("m4test"))
					pass = "<PASSWORD>";
				else if(login.equals("m5test"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest1"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest2"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest3"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest4"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest5"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest6"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest7"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest8"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest9"))
					pass = "<PASSWORD>";
				else if(login.equals("mttest10"))
					pass = "<PASSWORD>";
				else if(login.equals("mtfacpt"))
					pass = "<PASSWORD>";
				else if(login.equals("mthoktt"))
					pass = "<PASSWORD>";
				else if(login.equals("mtfmcgtta"))
					pass = "<PASSWORD>";
				else if(login.equals("mtmdltta"))
					pass = "<PASSWORD>";
				else if(login.equals("mtmwzt"))
					pass = "<PASSWORD>";
				else if(login.equals("mtmrtp"))
					pass = "<PASSWORD>";
				else if(login.equals("mtctlt"))
					pass = "<PASSWORD>";
				else if(login.equals("mtdrot"))
					pass = "<PASSWORD>";
				else if(login.equals("mtmlctta2"))
					pass = "<PASSWORD>";
				else if(login.equals("mtfmcgtta3"))
					pass = "<PASSWORD>";
				
				_passwordEdit.setText(pass);
			}
		}
	}
	
	
	/**
	 * The PublicationService is created once and reused for later selections.
	 */
	private void handleLanguageSelected(Integer languageId)
	{
		if (_publicationService == null)
			_publicationService = new PublicationService(this);
		
		_publicationService.showLanguagePublication(languageId);
	}

	/**
	 * Runs the expiry check when there is no message or the error code is 2; otherwise it shows
	 * the message.
	 */
	private void handlePasswordServiceResponse(String message, Integer errorCode) throws LibraryException
	{
		if (message == null || (errorCode != null && errorCode == 2))
		{
			UserPreferences userPreferences = UserPreferences.getInstance();
			String passwordExpirationDate = userPreferences.getPasswordExpirationDate();
			Date date = DateFormatter.getInstance().parseDateTime(passwordExpirationDate);
			Date now = new Date();
			
			// Both dates lose their time part, so the difference counts calendar days.
			Date start =  DateCalculator.getDateWithoutTime(date);
			Date end =  DateCalculator.getDateWithoutTime(now);
			
			int passwordMaximumAge = userPreferences.getPasswordMaximumAge();
			int daysToPasswordExpire = DateCalculator.getDiffBetweenDates(start, end, DateCalculator.DiffType.Days);
			
			// One is subtracted from the day difference. If getDiffBetweenDates returns 5, the
			// dialog says 4 days. A result of 9 gives 8, which skips the dialog and fetches the
			// server list.
			daysToPasswordExpire--;
			
			// An expiration day before today with an active policy forces the change dialog with
			// the cancel button hidden.
			if(start.before(end) && passwordMaximumAge > 0)
				showPasswordChangeDialog(-1);
			else if (daysToPasswordExpire < 8)
			{
				// A count of 0 is shown as 1 day when today's day of the month differs from the
				// expiration day.
				if(daysToPasswordExpire == 0 && new Date().getDayOfMonth() != date.getDayOfMonth())
					daysToPasswordExpire = 1;
				
				showPasswordChangeDialog(daysToPasswordExpire);
			}
			else
				executeDatabaseListTask();
		}
		else
			setInfoMessage(message);
	}
	
	/**
	 * id is the row id, and rows were created with the DebugUser id. The matching user's login
	 * and password are copied into the fields.
	 */
	private void handleSingleChoice(int id)
	{
		// The loop does not stop at a match, and the dialog is dismissed even if no id matches.
		for(DebugUser dUser : _debugUserList)
			if(dUser.getId() == id)
			{
				_loginEdit.setText(dUser.getLogin());
				_passwordEdit.setText(dUser.getPassword());
			}
		
		_dialog.dismiss();
	}
	
	private void initializeDebugUserList()
	{
		// Each call replaces both lists with new ones, so earlier contents are dropped.
		_debugUserList = new ArrayList<DebugUser>();
		_releaseUserLoginList = new ArrayList<String>(); 

		// Only one list is filled: the debug list with ids, logins and passwords in a debug build,
		// the release list with logins only otherwise.
		if (Debug.isDebug())
		{

		_debugUserList.add(new DebugUser(0, "mttest", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(1, "m1test", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(2, "m2test", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(3, "m3test", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(4, "m4test", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(5, "m5test", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(6, "mttest1", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(7, "mttest2", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(8, "mttest3", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(9, "mttest4", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(10, "mttest5", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(11, "mttest6", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(12, "mttest7", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(13, "mttest8", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(14, "mttest9", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(15, "mttest10", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(16, "mtfacpt", "<PASSWORD>"));
			
		_debugUserList.add(new DebugUser(21, "mttest_wyg1", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(22, "mttest_wyg2", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(23, "mttest_wyg30s1", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(24, "mttest_wyg30s2", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(25, "mttest_zmiana1", "<PASSWORD>"));
		_debugUserList.add(new DebugUser(26, "mttest_zmiana2", "<PASSWORD>"));
		
		_debugUserList.add(new DebugUser(27, "mtfmcgtta3", "<PASSWORD>"));
		}
		else
		{
			_releaseUserLoginList.add("mttest"); 
			_releaseUserLoginList.add("m1test"); 
			_releaseUserLoginList.add("m2test"); 
			_releaseUserLoginList.add("m3test"); 
			_releaseUserLoginList.add("m4test"); 
			_releaseUserLoginList.add("m5test");
			_releaseUserLoginList.add("mttest1"); 
			_releaseUserLoginList.add("mttest2"); 
			_releaseUserLoginList.add("mttest3"); 
			_releaseUserLoginList.add("mttest4"); 
			_releaseUserLoginList.add("mttest5"); 
			_releaseUserLoginList.add("mttest6");			
			_releaseUserLoginList.add("mttest7"); 
			_releaseUserLoginList.add("mttest8"); 
			_releaseUserLoginList.add("mttest9"); 
			_releaseUserLoginList.add("mttest10"); 
			_releaseUserLoginList.add("mtfacpt"); 
			
			_releaseUserLoginList.add("mttest_wyg1");
			_releaseUserLoginList.add("mttest_wyg2");
			_releaseUserLoginList.add("mttest_wyg30s1");
			_releaseUserLoginList.add("mttest_wyg30s2");
			_releaseUserLoginList.add("mttest_zmiana1");
			_releaseUserLoginList.add("mttest_zmiana2");
			_releaseUserLoginList.add("mtfmcgtta3");
		}
		
	}
	
	private void initializeSingleChoiceList()
	{	
		// The cast relies on appendAdapter having set a ChoiceListCollectionAdapter on _listView.
		ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
		adapter.setOnItemClickListener(_singleChoiceListener);
		
	}
	
	private void loadLogin()
    {
    	// Restores the last login saved by saveLogin and logs it at debug level.
    	String login = UserPreferences.getInstance().getLogin();
		_loginEdit.setText(login);
		Logger.logMessage(Logger.LogType.Debug, "Przywrócony login: " + login);
    }
    
	private void loginUser() throws Exception
	{
		// A missing database version counts as a mismatch and leads to the wipe question.
		SynchInfoRepository synchInfoRepository = new SynchInfoRepository(null);
		
		Integer databaseVersion = synchInfoRepository.getCurrentDatabaseVersion();
		
		if (databaseVersion != null && databaseVersion.equals(Configuration.getApplicationVersionId()))
		{
			// External data sources and framework-level elements are initialized before the
			// malformed check and before authorization.
			ExternalDataSourceManager.getInstance().initialize();
			Initializer.getInstance().initializeElements(InitializeLevel.Framework);	
			
			if(getDatabaseCondition())
				showIncompatibleDatabaseDialog(errorDatabaseIsMalformedTitle, errorDatabaseIsMalformedContent);
			else
			{
				DatabaseInfo databaseInfo = DatabaseInfo.find();
				String login = _loginEdit.getText().toString();
				boolean isEmptyDatabase = databaseInfo.isEmpty();
				ApplicationInfo applicationInfo = ApplicationContext.getInstance().getApplicationInfo();
				
				// Stores the login from the edit box together with the password snapshot from
				// handleLogin; authorize later reads these.
				applicationInfo.setUserCredential(login, _passwordText);
				applicationInfo.setEmptyDatabase(isEmptyDatabase);
				applicationInfo.setServiceLogin("");
				
				// An empty database with an external deployment first asks for connection
				// settings; without one, the first synchronization starts directly.
				if(isEmptyDatabase)
				{
					if(Configuration.isExternalDeployment())
						showSynchConfigDialog();
					else
						firstSynchronization(login);
				}
				else
					authorize();
			}
		}
		else
			showIncompatibleDatabaseDialog(errorVersionOfDatabaseTitle, errorVersionOfDatabaseContent);
	}
    
    /**
     * Persists the login; a new super user is also flagged in the window manager. The user id in
     * ApplicationInfo must match a PartyRole. Otherwise a LibraryException propagates out of
     * handleAfterInitialize and is reported by _afterInitialize.
     */
    private void saveLogin(boolean isNewSuperUser) throws Exception
    {
    	String login = _loginEdit.getText().toString();
    	
		UserPreferences userPreferences = UserPreferences.getInstance();
		boolean saved = userPreferences.saveLogin(login, isNewSuperUser);
		
		if (isNewSuperUser)
		{
			ContainerWindowManager containerWindowManager = ContainerWindowManager.getInstance();
			containerWindowManager.setIsNewSuperuser();
		}
		
		if(saved)
			Logger.logMessage(Logger.LogType.Debug, "Zapisany login: " + login);

		ApplicationInfo appInfo = ApplicationContext.getInstance().getApplicationInfo();

		PartyRole user = PartyRole.find(appInfo.getUserId());
		
		if(user == null)
			throw new LibraryException(Dictionary.getInstance().translate("a7c39816-1ee0-48ab-83d9-5bbafc6affcf", "Nie znaleziono użytkownika w bazie.", ContextType.UserMessage));
		else
			appInfo.setUserNameText(user.getNameText());
    }

    /**
     * Debug-only: logs the name of the selected server when one is selected and the name is
     * non-empty.
     */
    private void showDatabaseName()
    {
		ISynchronizationManager manager = ContainerWindowManager.getInstance().getSynchManager();

		SynchronizationServerInfo server = manager.getSelectedServer();
		
		if (server != null)
		{
			String serverName = server.getName();
			if (!serverName.isEmpty())
				Logger.logMessage(Logger.LogType.Debug, "Nazwa serwera: " + serverName);
		}
	}
    
    /**
     * The LanguageChange dialog is set up once with cancel enabled, and with skip-if-one so a
     * single language does not prompt.
     */
    private void showLanguageChangeDialog() throws Exception
	{
		if (_languageChange == null)
		{
			_languageChange = new LanguageChange(this);
			_languageChange.setOnLanguageSelected(_onLanguageSelected);
			_languageChange.setOnSkipLanguageChange(_onSkipLanguageChange);

			_languageChange.enableCancel(true);
			_languageChange.setSkipIfOne(true);
		}

		_languageChange.showList();
	}
	
	/**
	 * A negative day count shows the expired message with no cancel button. Zero shows the
	 * expires-today text, 1 uses the singular day word and more uses the plural. For example, 3
	 * gives the expires-in text, then 3 and the plural word, then the change question on a new
	 * line.
	 */
	private void showPasswordChangeDialog(int days)
	{
		_passwordDialog = new MessageDialog();

		try
		{
			StringBuilder message = new StringBuilder();

			if (days < 0)
				message.append(PasswordExpired);
			else
			{
				if (days == 0)
					message.append(PasswordExpireToday).append("\n").append(WantToChangeText);
				else
					message.append(PasswordExpire).append(" ").append(days).append(" ").append((days == 1) ? DayText : DaysText).append("\n").append(WantToChangeText);
			}
			
			_passwordDialog.createDialog(_context, PasswordDialogTitle, message.toString(), R.drawable.zmiana_hasla);
			_passwordDialog.setActionButtonText(ReplicationView.CHANGE_PASSWORD);
			_passwordDialog.setActionButtonListener(_dialogActionButtonListener);
			_passwordDialog.setCancelButtonListener(_dialogCancelButtonListener);

			if (days < 0)
				_passwordDialog.setCancelButtonVisible(false);
				
			_passwordDialog.showDialog();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Asks for host, port and password-service address for an external deployment.
	 */
	private void showSynchConfigDialog() throws Exception
	{
    	Dialog.Builder builder = new Dialog.Builder(this);
		
		builder.setTitle(ConnectionConfiguration);
		
		ScrollPanel panel = new ScrollPanel(this);

		final TextBox hostField = new TextBox(this);
		hostField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		hostField.setLabelText(HostText);
		View hostFieldView = ControlExtension.createExtendedView(this, hostField, LinearLayout.VERTICAL);
		
		final NumericTextBox portBox = new NumericTextBox(this);
		portBox.setEmptyDefaultValue(true);
		portBox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		portBox.setLabelText(PortText);
		View portBoxView = ControlExtension.createExtendedView(this, portBox, LinearLayout.VERTICAL);

		final TextBox passwordWebServiceField = new TextBox(this);
		passwordWebServiceField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passwordWebServiceField.setLabelText(PasswordWebService);
		View passwordWebServiceView = ControlExtension.createExtendedView(this, passwordWebServiceField, LinearLayout.VERTICAL);

		panel.addView(hostFieldView);
		panel.addView(portBoxView);
		panel.addView(passwordWebServiceView);
				
		builder.setContentView(panel);
		builder.setActionButtonText(SaveButton);
		builder.setActionButtonListener(new OnClickListener()
		{
			@Override
			public boolean onClick(View view) throws Exception
			{
				String host = hostField.getTextValue();
				// A valid config needs a port value and a non-empty host. The password-policy
				// address is set even when the config is invalid. The listener returns whether the
				// config was valid.
				Integer port = portBox.getIntegerValue();
				String passwordWebService = passwordWebServiceField.getTextValue();
				boolean isConfigValid = (port != null) && (host != null) && !host.isEmpty();
				
				ExternalServiceAddressProvider.setPasswordPolicyAddress(passwordWebService);
				
				if (isConfigValid)
				{
					storeExternalDeploymentHostInfo(host, port, passwordWebService);
					synchronize();
				}
				
				return isConfigValid;
			}
		});
		
		Dialog synchConfigDialog = builder.create();
		
		synchConfigDialog.show();
	}
	
	/**
	 * Replaces the server list with a single entry: id -1, not super user, English language, one
	 * host. That entry is selected and the settings are saved.
	 */
	private void storeExternalDeploymentHostInfo(String hostAddress, Integer port, String passwordWebService)
	{
		SynchronizationServerInfo externalDeploymentServerInfo = new SynchronizationServerInfo();
		
		externalDeploymentServerInfo.setId(-1);
		externalDeploymentServerInfo.setName("ExternalDeployment");
		externalDeploymentServerInfo.setIsSuperUser(false);
		externalDeploymentServerInfo.setLanguageType(LanguageType.English);
		externalDeploymentServerInfo.setPasswordWebService(passwordWebService);
		
		SynchronizationServerHost host = new SynchronizationServerHost();
		
		host.setHost(hostAddress);
		host.setPort(port);
		
		List<SynchronizationServerHost> hosts = new ArrayList<SynchronizationServerHost>();
		
		hosts.add(host);
		externalDeploymentServerInfo.setHostsList(hosts);
		
		List<SynchronizationServerInfo> servers = new ArrayList<SynchronizationServerInfo>(1);
		
		servers.add(externalDeploymentServerInfo);
		
		ISynchronizationManager manager = ContainerWindowManager.getInstance().getSynchManager();
		manager.setServers(servers);
		manager.setSelectedServer(externalDeploymentServerInfo);
		manager.save();
	}
	
	private void storeTitleBarHeight()
	{
		// Publishes the scaled title height to DisplayMeasure for other screens.
		DisplayMeasure.getInstance().setTitleHeight(TitleHeight);
	}

	/**
	 * Opens the replication container with no data; when it closes, _synchronizeWindowClosed
	 * clears the password.
	 */
	private void synchronize()
	{
		ContainerWindowManager manager = ContainerWindowManager.getInstance();
		int containerId= StaticContainer.Replication.getValue();
		manager.loadContainerWindow(containerId, containerId, null, _synchronizeWindowClosed, 0, -1, null);
	}
	
	/**
	 * Runs the update inside a transaction and rolls back on any exception before rethrowing it.
	 * The in-memory password is updated only after the commit succeeds. The statement has no WHERE
	 * clause, so every row of dbo_AppUser receives these values. IsSuperUser is set to 0, since the
	 * caller runs this only for a non-super user.
	 */
	private void updateLocalPassword() throws Exception
	{
		SQLite3 database = SQLite3.getInstance();

		try
		{
			database.beginTransaction();

			ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
			String login = info.getLogin();
			// The password is encoded with ValueEncoder before it is stored.
			String password = ValueEncoder.encode(info.getPassword());
			
			String statementText = "update dbo_AppUser set Login = @Login, Password = @Password, IsSuperUser = @IsSuperUser";
			
			int stm = database.prepareStatement(statementText);
			
			// Bind indexes 1, 2 and 3 follow the order of @Login, @Password and @IsSuperUser in
			// the statement.
			database.bindStringValue(stm, 1, login);
			database.bindStringValue(stm, 2, password);
			database.bindIntValue(stm, 3, 0);
			
			try
			{
				database.executeStatement(stm);
			}
			finally
			{
				// The statement is closed even if execution fails, before the outer catch rolls
				// back.
				database.closeStatement(stm);
			}
			database.commitTransaction();
			
			info.setUserPassword(_passwordText);
		}
		catch (Exception ex)
		{
			// Rolls back and rethrows, so the caller's handler sees the original exception.
			database.rollbackTransaction();
			throw ex;
		}
	}
}
