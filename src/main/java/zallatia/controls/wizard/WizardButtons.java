/*
 * Drives a wizard's two-button bottom bar (an action button and a cancel button) from a small set
 * of modes. setupButtons(mode) calls a per-mode routine. That routine sets visibility and colour
 * directly on the BottomButtons, stores the captions in fields, and then calls the no-argument
 * setupButtons(). The no-argument overload pushes those captions, or the shared icons, to the
 * concrete bar, depending on the style given at construction. The save text and the cancel-disable
 * flag persist across modes and are re-read whenever a mode that uses them is set up.
 */
package zallatia.controls.wizard;

import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.R;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.ImageBottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;

public class WizardButtons {

    /**
     * Captions are resolved once, when the class is initialized, through the Dictionary singleton,
     * so the stored strings stay fixed afterwards.
     */
    private static final String BackTitle         = Dictionary.getInstance().translate("b286ce57-7227-4a05-8973-e9839c76bc99", "Wstecz",  ContextType.UserMessage);
    private static final String CancelTitle       = Dictionary.getInstance().translate("f39ac0ce-6825-439b-86aa-9f226e9b5452", "Anuluj",  ContextType.UserMessage);
    private static final String EndTitle          = Dictionary.getInstance().translate("dd8d323c-e82f-41b5-8546-b2d125ed0467", "Zakończ", ContextType.UserMessage);
    private static final String NextTitle         = Dictionary.getInstance().translate("534c73b0-47ac-4fc1-a6b7-bd290924dfb3", "Dalej",   ContextType.UserMessage);
    private static final String SaveTitle         = Dictionary.getInstance().translate("0f44433f-8acf-4420-a284-fc2994bbd88d", "Zapisz",  ContextType.UserMessage);

    /**
     * Action caption for BackSave and SaveCancel; setSaveButtonText replaces null with SaveTitle,
     * so it is never null.
     */
    private String _saveButtonText = SaveTitle;

    //region Enums

    public enum ButtonsMode {
        /**
         * Roles per mode: BackNext shows cancel Back and action Next. BackSave shows cancel Back
         * and action save text. SaveCancel shows action save text and cancel Cancel. CancelNext
         * shows cancel Cancel and action Next. EndOnly shows only the action button.
         */
        BackNext,
        BackSave,
        SaveCancel,
        EndOnly,
        CancelNext;
    }

    //endregion


    //region Fields

    private BottomButtons            _bottomButtons;
    /**
     * Pending captions read by setStyleNormal. Both are still null when the constructor runs, so a
     * text bar starts without captions until a mode is set.
     */
    private String                   _actionButtonText;
    private String                   _cancelButtonText;
    /**
     * Null until the first setupButtons(mode), so the first non-null mode is always applied.
     */
    private ButtonsMode              _currentMode;
    private BottomButtonStyle        _style;
    private boolean                  _disableCancel;
    /**
     * Loaded lazily on first Image-style setup and reused for every mode.
     */
    private Drawable                 _cancelButtontIcon;
    private Drawable                 _actionButtonIcon;

    //endregion


    //region Constructors

    public WizardButtons(BottomButtons bottomButtons, BottomButtonStyle style) {
        // Style must be non-null, since switching on a null enum throws. Normal needs a
        // TextBottomButtons bar and Image needs an ImageBottomButtons bar, or the style routine's
        // cast throws.
        _bottomButtons = bottomButtons;
        _style         = style;
        setupButtons();
    }

    //endregion


    //region Methods

    public void hideBottomButtons()
    {
        // With additional content present, only the two buttons are hidden so that content stays
        // visible; otherwise the whole bar is set GONE.
        if(_bottomButtons.getAdditionalContent() != null)
        {
            _bottomButtons.setActionButtonVisibility(android.view.View.GONE);
            _bottomButtons.setCancelButtonVisibility(android.view.View.GONE);
        }
        else
        {
            _bottomButtons.setVisibility(android.view.View.GONE);
        }
    }

    public void setActionButtonEnabled(boolean actionButtonEnabled) {
        _bottomButtons.setActionButtonEnabled(actionButtonEnabled);
    }

    public void setActionButtonVisible(boolean actionButtonVisible) {
        _bottomButtons.setActionButtonVisible(actionButtonVisible);
    }

    public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
        _bottomButtons.setCancelButtonEnabled(cancelButtonEnabled);
    }

    public void setCancelButtonVisible(boolean cancelButtonVisibility) {
        _bottomButtons.setCancelButtonVisible(cancelButtonVisibility);
    }

    public void setControlIdentifier(String controlIdentifier)
    {
        _bottomButtons.setControlIdentifier(controlIdentifier);
    }

    public void setDisableCancel(boolean disableCancel) {
        this._disableCancel = disableCancel;

        // Visibility changes at once only in SaveCancel; in other modes the flag waits for the
        // next SaveCancel setup. The cancel caption is not updated here.
        if(_bottomButtons != null && _currentMode == ButtonsMode.SaveCancel) {
            _bottomButtons.setCancelButtonVisibility(_disableCancel ? View.GONE : View.VISIBLE);
        }
    }

    public void setOnActionButtonClicked(View.OnClickListener leftButtonListener) {
        _bottomButtons.setOnActionButtonClickListener(leftButtonListener);
    }

    public void setOnCancelButtonClicked(View.OnClickListener rightButtonListener) {
        _bottomButtons.setOnCancelButtonClickListener(rightButtonListener);
    }

    public void setSaveButtonText(String saveButtonText) {
        // In SaveCancel the bar updates immediately. In BackSave the new text appears only when
        // that mode is set up again, which needs a different mode in between because repeats are
        // ignored.
        this._saveButtonText = saveButtonText == null ? SaveTitle : saveButtonText;

        if(_bottomButtons != null && _currentMode == ButtonsMode.SaveCancel) {
            _bottomButtons.setActionButtonText(_saveButtonText);
        }
    }

    public void setupButtons(ButtonsMode mode) {
        // Null and a repeat of the current mode are ignored. For example, SaveCancel followed by
        // SaveCancel runs setupButtonsSaveCancel only once.
        if (mode != null && !mode.equals(this._currentMode))
        {
            this._currentMode = mode;

            switch (mode) {
                case BackNext:
                    setupButtonsBackNext();
                    break;
                case BackSave:
                    setupButtonsBackSave();
                    break;
                case SaveCancel:
                    setupButtonsSaveCancel();
                    break;
                case EndOnly:
                    setupButtonsEndOnly();
                    break;
                case CancelNext:
                    setupButtonsCancelNext();
                    break;
                default:
                    break;
            }
        }
    }

    private void initializeIcons()
    {
        if(_actionButtonIcon == null)
            _actionButtonIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.dalej);

        if(_cancelButtontIcon == null)
            _cancelButtontIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.wstecz);
    }

    private void setStyleImage()
    {
        // Image style ignores the caption fields entirely.
        ImageBottomButtons imageBottomButtons = (ImageBottomButtons) _bottomButtons;
        initializeIcons();

        imageBottomButtons.setActionButtonDrawable(_actionButtonIcon);
        imageBottomButtons.setCancelButtonDrawable(_cancelButtontIcon);
    }

    private void setStyleNormal()
    {
        TextBottomButtons textBottomButtons = (TextBottomButtons) _bottomButtons;

        textBottomButtons.setActionButtonText(_actionButtonText);
        textBottomButtons.setCancelButtonText(_cancelButtonText);
    }

    private void setupButtons()
    {
        // Styles other than Normal and Image fall through and change nothing.
        switch (_style)
        {
            case Normal:
                setStyleNormal();
                break;

            case Image:
                setStyleImage();
                break;
        }
    }

    private void setupButtonsBackNext() {
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText     = NextTitle;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText     = BackTitle;
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        // Captions are assigned before this call because setStyleNormal reads the fields;
        // reversing the order would show the previous mode's text.
        setupButtons();
    }

    private void setupButtonsBackSave() {
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = _saveButtonText;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = BackTitle;
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        setupButtons();
    }

    private void setupButtonsCancelNext()
    {
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = NextTitle;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = CancelTitle;
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        setupButtons();
    }

    private void setupButtonsEndOnly() {
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = EndTitle;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Grey);

        // _cancelButtonText is left as the previous mode set it, so a text bar keeps that caption
        // on the hidden button.
        _bottomButtons.setCancelButtonVisibility(View.GONE);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        setupButtons();
    }

    private void setupButtonsSaveCancel() {
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = _saveButtonText;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        // When cancel is disabled, the button is GONE and its caption null. For example,
        // setDisableCancel(true) before setupButtons(SaveCancel) leaves only the save button.
        _bottomButtons.setCancelButtonVisibility(_disableCancel ? View.GONE : View.VISIBLE);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);
        if (_disableCancel)
        {
            _cancelButtonText = null;
        } else
        {
            _cancelButtonText = CancelTitle;
        }

        setupButtons();
    }

    //endregion
}
