/*
 * Builds an Android screen for changing the signed-in user's password. It has three password
 * fields (current, new, confirm), a hint label, and Accept and Cancel buttons placed in the action
 * bar. Accept checks that the current field is filled, that the new and confirm values match, and
 * that the new value holds only printable ASCII; any failure is shown in an error bar at the
 * bottom. A request that passes disables the window and runs a NetworkTask, and its response
 * either shows the server's error or saves the new password locally and finishes the activity
 * three seconds later. The context must be an Activity that also implements IActivity and has an
 * action bar, since the code casts it to both types.
 */
package neon.core.password;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.ValueEncoder;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.KeyboardType;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.ShadowPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.textbox.TextBox;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.controls.wizard.ErrorItem;
import zallatia.controls.wizard.OnErrorItemSelected;
import zallatia.sqlite3.SQLite3;

import neon.core.R;
import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;

public class PasswordView extends LinearLayout implements IControlContainer
{
    /**
     * All these texts are static finals, so each is looked up through the Dictionary once, when
     * the class is first loaded, and is reused by every instance after that.
     */
    private static final String AcceptText = Dictionary.getInstance().translate("4fcc2a30-6fed-11e4-9803-0800200c9a66", "Zmień", ContextType.UserMessage);
    private static final String CancelText = Dictionary.getInstance().translate("48836360-6fed-11e4-9803-0800200c9a66", "Anuluj", ContextType.UserMessage);
    private static final String CurrentPasswordText = Dictionary.getInstance().translate("daa3b942-ecdd-4858-9715-05a485302fb2", "Aktualne has\u0142o", ContextType.UserMessage);
    /**
     * The public messages are also used inside handleSaveClicked; MessagePasswordInvalid is chosen
     * over MessagePasswordsDiffrend whenever the new password fails the character check.
     */
    public static final String MessageEmptyPassword = Dictionary.getInstance().translate("a7edea13-8432-47e8-8859-a7b68a1f1f41", "Poprzednie has\u0142o jest wymagane", ContextType.UserMessage);
    public static final String MessagePasswordsDiffrend = Dictionary.getInstance().translate("812882de-6020-41f0-82d3-5e0decc17d92", "Nowe has\u0142a kt\u00f3re zosta\u0142y podane nie s\u0105 zgodne", ContextType.UserMessage);
    private static final String NewPasswordConfirm = Dictionary.getInstance().translate("4e66944d-a307-4f91-845c-177f9f2aaee9", "Potwierd\u017a nowe has\u0142o", ContextType.UserMessage);
    private static final String NewPasswordText = Dictionary.getInstance().translate("058e3eac-b96e-47a1-902d-32ae7a262dec", "Nowe has\u0142o", ContextType.UserMessage);
    private static final String PasswordNeeds = Dictionary.getInstance().translate("be699375-5946-4e9c-aef6-efbf9adbd456", "Has\u0142o powinno zawiera\u0107 minimum 8 znak\u00f3w oraz zawiera\u0107 kombinacj\u0119 cyfr, wielkich i ma\u0142ych liter oraz symboli (np. #%^&@).", ContextType.UserMessage);
    private static final String TitleText = Dictionary.getInstance().translate("1d64b8f0-6fed-11e4-9803-0800200c9a66", "Zmiana has\u0142a", ContextType.UserMessage);
    public static final String ERROR_BAR_TITLE = Dictionary.getInstance().translate("7e4ffa80-73d0-11e4-82f8-0800200c9a66", "Błąd przy zmianie hasła", ContextType.UserMessage);
    public static final String MessagePasswordInvalid = Dictionary.getInstance().translate("297e9dbd-0aae-45a4-97e4-cf7543820438", "Hasło może zawierać następujące znaki: a-z, A-Z, 0-9 oraz typowe znaki interpunkcyjne.", ContextType.UserMessage);
    private ActionBarCustomView _actionBarCustomView;
    private BottomButtons _bottomButtons;
    private TextBox _confirmTextBox;
    private Context _context;
    private TextBox _currentPasswordTextBox;
    private ErrorBottomBar _errorBottomBar;
    /**
     * Starts true and is changed only by setWindowEnabled, which clears it while a request runs.
     */
    private boolean _isWindowsActive = true;
    private TextBox _newPasswordTextBox;

    /**
     * Cancel finishes the activity and records that no change was made; because the flag is
     * static, isPasswordChanged still reports this after the activity is gone.
     */
    private View.OnClickListener _cancelClicked = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(final View sender)
        {
            Activity activity = (Activity) _context;
            activity.finish();
            _isPasswordChanged = false;
        }
    };
    /**
     * Both paddings are scaled by DisplayMeasure once at class load and are applied to this view
     * in initializeView.
     */
    public static final int Padding = DisplayMeasure.getInstance().scalePixelLength(7);
    public static final int PaddingTop = DisplayMeasure.getInstance().scalePixelLength(12);
    private OnErrorItemSelected _errorItemSelected = new OnErrorItemSelected()
    {
        @Override
        public void selected(final ErrorItem errorItem) throws Exception
        {

        }
    };

    /**
     * Reads the static flag, which keeps its value after the activity finishes and is shared by
     * all instances.
     */
    public static boolean isPasswordChanged()
    {
        return _isPasswordChanged;
    }

    /**
     * Everything is built inside the constructor, so the view is complete as soon as it exists.
     */
    public PasswordView(final Context context)
    {
        super(context);

        intialize(context);
    }

    private boolean _isExitPossible = true;

    /**
     * Needs _bottomButtons, which initializeActionBar creates during construction. The value also
     * controls back presses: when it is false, the back handler returns true and the window stays
     * open.
     */
    public void setIsExitPossible(boolean value)
    {
        _isExitPossible = value;
        if (value)
            _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        else
            _bottomButtons.setCancelButtonVisibility(View.GONE);
    }

    /**
     * Registered with the host activity in initializeView.
     */
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            // Returns true while exit is not allowed or while the window is disabled. The window
            // is disabled during a password request.
            boolean result = (!_isExitPossible) || !_isWindowsActive;
            // A back press that closes the window leaves it without a change, as Cancel does.
            if (!result)
                _isPasswordChanged = false;
            return result;
        }
    };

    /**
     * The bar is created on the first call and added as the last child of this view. Later calls
     * reuse it and make it visible again, because a successful validation hides it. Each call
     * appends one item, with the shared title, inside a begin/end pair.
     */
    public void setupErrorBottomBar(final View control, String message)
    {
        if (_errorBottomBar == null)
        {
            _errorBottomBar = new ErrorBottomBar(_context);
            _errorBottomBar.setOnErrorItemSelected(_errorItemSelected);
            _errorBottomBar.setGravity(Gravity.BOTTOM);
            _errorBottomBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            addView(_errorBottomBar);
        }
        _errorBottomBar.setVisibility(VISIBLE);
        _errorBottomBar.beginAppendToList();
        _errorBottomBar.appendToList(control, ERROR_BAR_TITLE, message);
        _errorBottomBar.endAppendToList();
    }
    /**
     * Each panel stacks its children vertically, fills the width, wraps its height, and uses the
     * Address background style.
     */
    private Panel createPanel()
    {
        Panel result = new Panel(_context);
        Drawable draw = BackgroundFactory.createBackgroundDrawable(_context, BackgroundStyle.Address, 0);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setBackground(draw);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    /**
     * Each box uses the password keyboard and starts as required. handleSaveClicked switches that
     * flag to mark which fields still need input.
     */
    private TextBox createTextBox(final String hint)
    {
        TextBox result = new TextBox(_context);
        result.setKeyboardType(KeyboardType.Password);
        result.getControlExtension().setLabelText(hint);
        result.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setRequired(true);
        return result;
    }

    /**
     * Receives the result of the NetworkTask started in handleSaveClicked. Both paths re-enable
     * the window that was disabled before the request.
     */
    private OnWebServiceResponse _onTaskResponse = new OnWebServiceResponse()
    {
        @Override
        public void onError(String text, Integer number) throws Exception
        {
            // A null error text only re-enables the window; no error item is shown and both
            // new-password boxes keep their current required state.
            if (text != null)
            {
                setupErrorBottomBar(_newPasswordTextBox, text);
                _newPasswordTextBox.setRequired(true);
                _confirmTextBox.setRequired(true);
            }
            PasswordView.this.setWindowEnabled(true);
        }

        // The new password is written to ApplicationInfo and then to the local database. If
        // updateLocalPassword throws, the exception leaves onOk before the delayed finish is
        // posted, but the flag has already been set to true.
        @Override
        public void onOk() throws Exception
        {
            setWindowEnabled(true);
            _isPasswordChanged = true;

            ApplicationInfo ai = ApplicationContext.getInstance().getApplicationInfo();
            ai.setUserPassword(_newPasswordTextBox.getTextValue());
            updateLocalPassword();

            Runnable run = new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   Activity activity = (Activity) _context;
                                   activity.finish();
                               }
                           };

            // The activity finishes 3000 ms after the success response, and the runnable is posted
            // on this view's own message queue.
            postDelayed(run, 3000);
        }
    };
    private View.OnClickListener _saveClicked = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(final View sender)
        {
            handleSaveClicked();
        }
    };
    /**
     * Static, so it is shared by every instance and survives the activity. It starts true; Cancel
     * and a back press that closes the window set it to false, a successful change sets it to true.
     */
    public static boolean _isPasswordChanged = true;

    /**
     * addControl, clear and removeControl take no action; the children are created directly in
     * initializeView.
     */
    @Override
    public void addControl(final IControl control, final ControlLayoutInfo layoutInfo)
    {

    }

    @Override
    public void clear()
    {
    }

    @Override
    public void removeControl(final IControl control)
    {
    }

    /**
     * Checks run in a fixed order. First the current password must be non-empty. Then the new and
     * confirm values must be equal and the new value must pass isPasswordValid. A null new value
     * counts as valid here, but isPasswordsSame returns false for null, so a null value still ends
     * in the error branch. Empty new and confirm values are equal and pass the character loop, so
     * they reach the request.
     */
    private void handleSaveClicked()
    {
        String oldPassword = _currentPasswordTextBox.getTextValue();
        if (oldPassword != null && !oldPassword.isEmpty())
        {
            _currentPasswordTextBox.setRequired(false);
            boolean passwordSame = isPasswordsSame();
            String newPass = _newPasswordTextBox.getTextValue();
            boolean passwordValid = newPass == null || isPasswordValid(newPass);
            if (passwordSame && passwordValid)
            {
                _newPasswordTextBox.setRequired(false);
                _confirmTextBox.setRequired(false);
                if (_errorBottomBar != null)
                    _errorBottomBar.setVisibility(GONE);
                Pair<String, String> pair = new Pair<String, String>(oldPassword, newPass);
                NetworkTask task = new NetworkTask(_onTaskResponse, true, pair);
                // The window is disabled before execute, so the fields and buttons are locked and
                // back presses return true until the response handler re-enables it.
                setWindowEnabled(false);
                task.execute(new NetworkTask.TaskType[]{NetworkTask.TaskType.PasswordChange});
            }
            else
            {
                // Only an empty or null new value marks the new-password box as required. The
                // confirm box is always marked, because either check may have failed.
                if (newPass == null || newPass.isEmpty())
                    _newPasswordTextBox.setRequired(true);
                else
                    _newPasswordTextBox.setRequired(false);
                _confirmTextBox.setRequired(true);
                // For example, new "abc" with confirm "abd" is valid but not equal, so
                // MessagePasswordsDiffrend is shown. A new value containing 'ż', entered in both
                // boxes, fails isPasswordValid, so MessagePasswordInvalid is shown.
                String msg = passwordValid ? MessagePasswordsDiffrend : MessagePasswordInvalid;
                setupErrorBottomBar(_confirmTextBox, msg);
            }
        }
        else
        {
            _currentPasswordTextBox.setRequired(true);
            setupErrorBottomBar(_currentPasswordTextBox, MessageEmptyPassword);
        }
    }

    /**
     * On the first call this builds the Accept/Cancel buttons, wires them to the save and cancel
     * listeners, and places them in a custom action bar view. A later call only clears the
     * subtitle. Either way the custom view is then set on the activity's action bar.
     */
    private void initializeActionBar()
    {
        if (_actionBarCustomView == null)
        {
            ShadowPanel panel = new ShadowPanel(_context);
            panel.setOrientation(LinearLayout.HORIZONTAL);
            panel.setGravity(Gravity.CENTER);
            panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _bottomButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, getContext(), false);
            _bottomButtons.setActionButtonText(AcceptText);
            _bottomButtons.setCancelButtonText(CancelText);
            _bottomButtons.setOnActionButtonClickListener(_saveClicked);
            _bottomButtons.setOnCancelButtonClickListener(_cancelClicked);
            panel.addView(_bottomButtons);
            _actionBarCustomView = new ActionBarCustomView(_context, null, true, false, true, TitleText, null, panel, 0.5f, 0.5f);
            _actionBarCustomView.setIcoImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.zmiana_hasla));
            _actionBarCustomView.setHomeBackButtonHardVisible(Boolean.FALSE);
        }
        else
        {
            _actionBarCustomView.setSubTitle(null);
        }
        _actionBarCustomView.setShowMenuOnLeftInRightPanel(true);

        Activity activity = (Activity) _context;
        activity.setTitle(TitleText);
        // getActionBar returns null when the activity has no action bar, and the next line would
        // then fail.
        ActionBar bar = activity.getActionBar();
        bar.setCustomView(_actionBarCustomView);
    }

    private void initializeView()
    {
        // LinearLayout.HORIZONTAL is 0 and VERTICAL is 1, so 0 | 1 gives 1 and the children stack
        // vertically.
        this.setOrientation(HORIZONTAL | VERTICAL);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setPadding(Padding, PaddingTop, Padding, Padding);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Panel oldPasswordPanel = createPanel();
        // The text boxes are created here before initializeActionBar runs, and setWindowEnabled
        // and the handlers depend on all three existing.
        _currentPasswordTextBox = createTextBox(CurrentPasswordText);
        View extended = ControlExtension.createExtendedView(_context, _currentPasswordTextBox, 1);
        oldPasswordPanel.addView(extended);

        Panel newPasswordPanel = createPanel();
        _newPasswordTextBox = createTextBox(NewPasswordText);
        _confirmTextBox = createTextBox(NewPasswordConfirm);
        extended = ControlExtension.createExtendedView(_context, _newPasswordTextBox, 1);
        newPasswordPanel.addView(extended);
        extended = ControlExtension.createExtendedView(_context, _confirmTextBox, 1);
        newPasswordPanel.addView(extended);

        // Children are added in this order: current-password panel, new-password panel, then the
        // hint label. The error bar, when created, is added after them.
        Label passwordNeedsLabel = new Label(_context);
        passwordNeedsLabel.setTextColor(Color.WHITE);
        passwordNeedsLabel.setTextSize(11);
        passwordNeedsLabel.setText(PasswordNeeds);
        passwordNeedsLabel.setGravity(Gravity.CENTER);
        this.addView(oldPasswordPanel);
        this.addView(newPasswordPanel);
        this.addView(passwordNeedsLabel);

        // Registering the back handler here lets the activity ask this view whether a back press
        // should be blocked.
        IActivity act = (IActivity) _context;
        act.setOnBackButtonPressed(_backButtonPressed);
        act.setHideHomeMenuItem(true);
    }

    /**
     * _context must be set first, because both initializers read it. The view is built before the
     * action bar.
     */
    private void intialize(final Context context)
    {
        _context = context;

        initializeView();
        initializeActionBar();
    }

    /**
     * Comparison is exact and case-sensitive; if either value is null the result is false.
     */
    private boolean isPasswordsSame()
    {
        String newPass = _newPasswordTextBox.getTextValue();
        String confirm = _confirmTextBox.getTextValue();
        boolean result = false;
        if (newPass != null && confirm != null)
            result = newPass.equals(confirm);
        return result;
    }

    /**
     * The flag and the enabled state of every input and button change together, so back handling
     * follows the same state as the controls.
     */
    private void setWindowEnabled(final boolean value)
    {
        _isWindowsActive = value;
        _currentPasswordTextBox.setEnabled(value);
        _confirmTextBox.setEnabled(value);
        _newPasswordTextBox.setEnabled(value);
        _bottomButtons.setEnabled(value);
    }

    private void updateLocalPassword() throws Exception
    {
        SQLite3 db = SQLite3.getInstance();
        try
        {
            db.beginTransaction();
            ApplicationInfo ai = ApplicationContext.getInstance().getApplicationInfo();
            String login = ai.getLogin();
            String password = ValueEncoder.encode(_newPasswordTextBox.getTextValue());
            String sqlUpdate = "update dbo_AppUser set Login = @Login, Password = @Password, IsSuperUser = @IsSuperUser";

            int handle = db.prepareStatement(sqlUpdate);
            db.bindStringValue(handle, 1, login);
            db.bindStringValue(handle, 2, password);
            db.bindIntValue(handle, 3, 1);
            db.executeStatement(handle);
            db.closeStatement(handle);
            db.commitTransaction();
            // The same value was already set in onOk before this method was called.
            ai.setUserPassword(_newPasswordTextBox.getTextValue());
        }
        catch (Exception ex)
        {
            db.rollbackTransaction();
            throw ex;
        }
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged()
    {
        return null;
    }
    /**
     * The accepted range is 32 (space) through 126 ('~'). A tab (9) or 'ż' (380) returns false.
     */
    public static boolean isAsciiPrintable(char ch) {
        return ch >= 32 && ch < 127;
    }
    /**
     * Returns false at the first character outside the printable range. An empty string returns
     * true because the loop never runs. A null argument would fail on length(), which is why
     * handleSaveClicked checks for null first.
     */
    public static boolean isPasswordValid(final String password) {
        int len = password.length();
        for (int i = 0; i < len; i++) {
            if (!isAsciiPrintable(password.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
