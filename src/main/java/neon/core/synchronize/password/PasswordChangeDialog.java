/*
 * Shows a dialog asking for a new password when a ShowPasswordChangeDialogEvent arrives on the
 * default EventBus. It checks the entered password with a DatabaseList network request, and on
 * success writes it to the local dbo_AppUser table and posts OnPasswordChangedEvent. The dialog
 * and its text box are built lazily once and then reused, and the anonymous listeners share the
 * _passwordUpdateDialog and _passwordEditText fields with it. An instance receives events from
 * construction until free() is called.
 */
package neon.core.synchronize.password;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Connectivity;
import zallatia.common.ValueEncoder;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.KeyboardType;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.textbox.TextBox;
import zallatia.sqlite3.SQLite3;

import neon.core.R;
import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PasswordChangeDialog
{
    /**
     * Translated user messages, resolved once when the class is loaded; INCORRECT_PASSWORD serves
     * both as the dialog title and as the error toast.
     */
    public static final String CHANGE_PASSWORD_TEXT_FIRST_LINE = Dictionary.getInstance().translate("0f2575c0-c867-4719-aa56-8b8fd9399651", "Twoje hasło zostało zmienione.", ContextType.UserMessage);
    public static final String CHANGE_PASSWORD_TEXT_SECOND_LINE = Dictionary.getInstance().translate("af842dfb-8c88-4baa-88c0-a3aadbeaa6e5", "Wprowadź poprawne hasło aby kontynuować replikację.", ContextType.UserMessage);

    public static final String CONFIRM_PASSWORD = Dictionary.getInstance().translate("4d06b333-e940-49df-a440-f18b2be54cfa", "Zatwierdź", ContextType.UserMessage);
    public static final String ENTER_PASSWORD = Dictionary.getInstance().translate("bf95d4be-b8bd-46cd-bf81-40b4880bf31b", "Podaj hasło", ContextType.UserMessage);
    public static final String INCORRECT_PASSWORD = Dictionary.getInstance().translate("735fe09f-b4fa-437c-815d-c9688441aa67", "Błędne hasło", ContextType.UserMessage);


    private TextBox _passwordEditText;
    /**
     * Built once by getPasswordUpdateDialog(); the listeners read this field directly, and they
     * are attached only after it has been set.
     */
    private MessageDialog _passwordUpdateDialog;
    private final Context _context;

    /**
     * Each instance must be matched by a free() call; until then the default EventBus keeps it as
     * a subscriber and it keeps reacting to events.
     */
    public PasswordChangeDialog(Context context)
    {
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void free()
    {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any exception from building or showing the dialog goes to ExceptionHandler instead of
     * leaving the subscriber method.
     */
    @Subscribe
    public void onEvent(ShowPasswordChangeDialogEvent showPasswordChangeDialogEvent)
    {
        try
        {
            show();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Cancel only closes the dialog; no password is checked or stored.
     */
    private OnClickListener _dialogCancelButtonListener = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            _passwordUpdateDialog.closeDialog();
            return false;
        }
    };

    private OnWebServiceResponse _onWebServiceResponseForPasswordCheck = new OnWebServiceResponse()
    {
        @Override
        public void onError(String resultMsg, Integer errorCode) throws Exception
        {
            // On error nothing closes the dialog, so the user can edit the password and confirm
            // again.
            Toast.makeText(_context, INCORRECT_PASSWORD, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOk() throws Exception
        {
            // The local record is written before the dialog closes; if that write throws, the
            // dialog stays open and no OnPasswordChangedEvent is posted.
            updateLocalPassword();
            MessageDialog passwordDialog = getPasswordUpdateDialog();
            passwordDialog.closeDialog();
            OnPasswordChangedEvent onPasswordChangedEvent = new OnPasswordChangedEvent();
            EventBus.getDefault().post(onPasswordChangedEvent);
        }
    };

    /**
     * Works in two steps: the first click reveals the hidden password box and relabels the button
     * with CONFIRM_PASSWORD, and later clicks submit the typed password.
     */
    private OnClickListener _dialogActionButtonListener = new OnClickListener()
    {
        @Override
        public boolean onClick(View v) throws Exception
        {
            if(_passwordEditText.getVisibility() == View.GONE)
            {
                _passwordUpdateDialog.setActionButtonText(CONFIRM_PASSWORD);
                _passwordEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                // An empty box shows the ENTER_PASSWORD toast and sends no request.
                if(_passwordEditText.length() > 0)
                {
                    String password = _passwordEditText.getTextValue();
                    authorizeWithNewPassword(password);
                }
                else
                {
                    Toast.makeText(_context, ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    };

    /**
     * Writes the login and the encoded getPassword() value from ApplicationInfo inside a
     * transaction, and copies getPassword() into the user password only after the commit succeeds.
     */
    public void updateLocalPassword() throws Exception
    {
        SQLite3 db = SQLite3.getInstance();
        try
        {
            db.beginTransaction();

            ApplicationInfo applicationInfo = ApplicationContext.getInstance().getApplicationInfo();
            String loginValue = applicationInfo.getLogin();
            String encodedPassword = ValueEncoder.encode(applicationInfo.getPassword());

            // The statement has no WHERE clause, so it sets the same login, password and
            // IsSuperUser = 1 on every row of dbo_AppUser; values are bound by position, 1 to 3,
            // in the order the parameters appear.
            int adminPass_stmt = db.prepareStatement("update dbo_AppUser set Login = @Login, Password = @Password, IsSuperUser = @IsSuperUser");
            db.bindStringValue(adminPass_stmt, 1, loginValue);
            db.bindStringValue(adminPass_stmt, 2, encodedPassword);
            db.bindIntValue(adminPass_stmt, 3, 1);
            db.executeStatement(adminPass_stmt);
            db.closeStatement(adminPass_stmt);

            db.commitTransaction();

            applicationInfo.setUserPassword(applicationInfo.getPassword());
        }
        catch (Exception ex)
        {
            // Any failure, including one from the commit, rolls back and rethrows, so
            // setUserPassword is not reached.
            db.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Stores the typed password as the user password in ApplicationInfo, then starts a
     * DatabaseList request whose result goes to _onWebServiceResponseForPasswordCheck. The stored
     * value is not reverted if the request fails. Without a connection this method does nothing
     * further.
     */
    private void authorizeWithNewPassword(String newPassword)
    {
        boolean isConnected = Connectivity.isConnected(_context, true);

        if (isConnected)
        {
            ApplicationContext applicationContext = ApplicationContext.getInstance();
            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
            applicationInfo.setUserPassword(newPassword);

            NetworkTask networkTask = new NetworkTask(_onWebServiceResponseForPasswordCheck, Boolean.FALSE);
            networkTask.execute(NetworkTask.TaskType.DatabaseList);
        }
    }

    /**
     * Builds the dialog on the first call and returns the same instance afterwards; because it is
     * reused, the text box keeps its visibility and text from an earlier showing.
     */
    private MessageDialog getPasswordUpdateDialog() throws Exception
    {
        if (_passwordUpdateDialog == null)
        {
            LinearLayout mainLayout = new LinearLayout(_context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mainLayout.setGravity(Gravity.CENTER);

            _passwordEditText = new TextBox(_context);
            _passwordEditText.setKeyboardType(KeyboardType.Password);
            LinearLayout.LayoutParams editFieldParams = new LinearLayout.LayoutParams(DisplayMeasure.getInstance().scalePixelLength(274), LinearLayout.LayoutParams.WRAP_CONTENT);
            _passwordEditText.setLayoutParams(editFieldParams);
            _passwordEditText.setDialogMode(true);
            // Starts hidden so that the action button's first click only reveals it.
            _passwordEditText.setVisibility(View.GONE);
            mainLayout.addView(_passwordEditText);

            _passwordUpdateDialog = new MessageDialog();
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(PasswordChangeDialog.CHANGE_PASSWORD_TEXT_FIRST_LINE);
            messageBuilder.append(PasswordChangeDialog.CHANGE_PASSWORD_TEXT_SECOND_LINE);
            // The two message lines are appended with no separator between them.
            _passwordUpdateDialog.createDialog(_context, PasswordChangeDialog.INCORRECT_PASSWORD, messageBuilder.toString(), mainLayout, R.drawable.zmiana_hasla_warn);
            _passwordUpdateDialog.setActionButtonText(PasswordChangeDialog.ENTER_PASSWORD);
            _passwordUpdateDialog.setCancelButtonListener(_dialogCancelButtonListener);
            _passwordUpdateDialog.setActionButtonListener(_dialogActionButtonListener);
        }
        return _passwordUpdateDialog;
    }

    private  void show() throws Exception
    {
        MessageDialog passwordUpdateDialog = getPasswordUpdateDialog();
        passwordUpdateDialog.showDialog();
    }
}
