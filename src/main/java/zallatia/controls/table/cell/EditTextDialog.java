/*
 * Provides a modal dialog for editing a multi-line text value. The committed value lives in
 * _textValue. The Dialog, TextBox and clear button are built only on the first showDialog call.
 * Until then, setTextValue and setEnabled just store their values, and createTextBox,
 * createClearButton and createDialog apply them once the widgets exist. Saving copies the box's
 * text into _textValue before calling the caller's listener, and that listener's result is passed
 * back to the dialog. Each time the dialog is shown it registers a back-button handler on the
 * hosting context, which must implement IActivity; that handler dismisses the dialog while it is
 * showing.
 */
package zallatia.controls.table.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.textbox.TextBox;

public class EditTextDialog {

    /**
     * Number of lines the text box is sized to; setSingleLine(false) lets the text span them.
     */
    private static final int DefaultLineCount = 4;
    /**
     * Character cap applied to the text box through setMaxLength.
     */
    private static final int MaxTextLength = 500;
    /**
     * Save-button label, resolved once through the shared Dictionary when the class is loaded.
     */
    private static final String SaveText = Dictionary.getInstance().translate("1c43163b-9984-49da-8693-32820d027ecd", "Zapisz", ContextType.UserMessage);

    private final Context _context;
    private final String _titleText;
    private Dialog _dialog;
    private ImageButton _clearButton;
    /**
     * The committed value; it changes on save, on clear and through setTextValue, but not while
     * the user types.
     */
    private CharSequence _textValue;
    private TextBox _textBox;
    private final OnClickListener _onSaveClick;
    /**
     * Defaults to false, so until setEnabled(true) is called the box is disabled, the clear button
     * is hidden and the save button is gone.
     */
    private boolean _enabled;
    /**
     * Registered with the activity in showDialog; its result tells the activity whether the press
     * was consumed.
     */
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            boolean result = EditTextDialog.this.handleBackButtonPressed();
            return result;
        }
    };
    private final View.OnFocusChangeListener _FocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Runs on both gaining and losing focus, and forces the soft keyboard visible only
            // while the box is editable.
            if (_textBox.isEnabled()) {
                _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    };
    private final OnClickListener _saveClick = new OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            return EditTextDialog.this.handleClick(view);
        }
    };

    /**
     * View.OnClickListener cannot throw checked exceptions, so failures are routed to the shared
     * handler instead.
     */
    private final View.OnClickListener _clearTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleDeleteText();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    public EditTextDialog(Context context, String titleText, OnClickListener saveClick) {
        this._context = context;
        this._titleText = titleText;
        this._onSaveClick = saveClick;
    }

    public CharSequence getTextValue() {
        return _textValue;
    }

    /**
     * May be called before the dialog exists; the stored value is then copied into the box by
     * createTextBox.
     */
    public void setTextValue(CharSequence textValue) throws Exception {
        this._textValue = textValue;
        if (_textBox != null) {
            _textBox.setTextValue(textValue);
        }
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Updates only the widgets already created; widgets created later read _enabled themselves, so
     * a value set early still takes effect.
     */
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
        if(_textBox != null) {
            _textBox.setEnabled(enabled);
        }
        if (_clearButton != null) {
            _clearButton.setVisible(enabled);
        }

        if (_dialog != null) {
            TextBottomButtons dialogButtons = _dialog.getBottomButtons();
            dialogButtons.setActionButtonVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cast throws ClassCastException if the context does not implement IActivity; the back
     * handler is registered again on every show that finds the dialog hidden.
     */
    public void showDialog() throws Exception{
        if (_dialog == null) {
            createDialog();
        }
        if (!_dialog.isShowing()) {
            IActivity activity = (IActivity)_context;
            activity.setOnBackButtonPressed(_onBackButtonPressed, 0);

            _dialog.show();
        }
    }

    /**
     * Clears both the committed value and the box at once, without going through save; protected
     * so subclasses can change the clear action.
     */
    protected void handleDeleteText() throws Exception {
        _textValue = null;
        if(_textBox != null) {
            _textBox.setTextValue(null);
        }
    }

    private void createClearButton() {
        _clearButton = new ImageButton(this._context);
        _clearButton.setButtonStyle(ButtonStyle.RedSand);
        _clearButton.setLayoutParams(new LinearLayout.LayoutParams(BottomButtons.ClearButtonWidth, BottomButtons.ClearButtonHeight));
        Drawable imageDrawable = BackgroundFactory.createStateDrawable(R.drawable.clear_on, R.drawable.clear_off);
        _clearButton.setImageDrawable(imageDrawable);
        _clearButton.setOnClickListener(_clearTextClickListener);
        _clearButton.setVisible(_enabled);
    }

    /**
     * The text box and clear button must exist before create(), because the content view and the
     * bottom-bar content refer to them; the button visibility can only be set after create(), once
     * the bottom buttons exist.
     */
    private void createDialog() throws Exception {
        if (_dialog == null) {
            Dialog.Builder builder = new Dialog.Builder(this._context);
            builder.setTitle(_titleText);

            createTextBox();
            builder.setContentView(_textBox);
            createClearButton();

            builder.setActionButtonText(SaveText);
            builder.setActionButtonListener(_saveClick);
            _dialog = builder.create();

            TextBottomButtons dialogButtons = _dialog.getBottomButtons();
            dialogButtons.setAdditionalContent(_clearButton);
            dialogButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);
            dialogButtons.setActionButtonVisibility(_enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void createTextBox()  throws Exception {
        this._textBox = new TextBox(this._context);
        _textBox.setLines(DefaultLineCount);
        _textBox.setGravity(Gravity.CENTER_VERTICAL);
        _textBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _textBox.setMaxLength(MaxTextLength);
        _textBox.setSingleLine(false);
        _textBox.setTextValue(_textValue);
        _textBox.setEnabled(_enabled);
        this._textBox.setOnFocusChangeListener(_FocusChange);
    }

    /**
     * Reports the press as not handled when the dialog was never built or is not showing.
     */
    private boolean handleBackButtonPressed() {
        boolean result = _dialog != null && _dialog.isShowing();
        if (result) {
            _dialog.dismiss();
        }
        return result;
    }

    /**
     * Commits the box's text first, so the caller's listener already sees the new value through
     * getTextValue; with no listener the click counts as handled (true).
     */
    private boolean handleClick(View view) throws Exception {
        boolean result;
        this._textValue = _textBox.getTextValue();
        if(this._onSaveClick != null) {
            result = this._onSaveClick.onClick(view);
        }
        else
        {
            result = true;
        }
        return result;
    }
}
