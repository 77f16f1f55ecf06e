/*
 * Adds a label, a required marker, a validation error icon and an error popup to a control. The
 * static createExtendedView decides the wrapping. A CheckBox that is not three-state receives the
 * label as its own text inside a padded LinearLayout. In dialog mode the control sits in a
 * RelativeLayout to the right of or below a label; otherwise it is returned unchanged. Each
 * instance keeps the label and validation state: setValidationInfo builds a message, setError
 * updates the right-hand error icon, and showError or hideError show or dismiss the popup
 * according to focus. Changes to label text, required, enabled or visible state rebuild the label
 * through buildLabelText.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationState;
import zallatia.common.validation.ValidationType;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.signature.ISignatureEdit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlExtension implements IControlExtension {

    private static final float DefaultLabelSize = 12.0f;
    /**
     * Id given to the label in createMainLayout; the RIGHT_OF and BELOW rules there anchor the
     * control to the literal 1, so both must change together.
     */
    private static final int LabelId = 0x01;

    private static final int LeftLabelPadding = 0;
    /**
     * Pixel values are derived once, when the class loads, from DisplayMeasure scaling.
     */
    private static final int BottomLabelPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int DefaultLabelColor = CustomColor.DEFAULT_TEXT_COLOR;

    private static final int ErrorIconPadding = DisplayMeasure.getInstance().scalePixelLength(8);
    private static final int ErrorIconRightPadding = DisplayMeasure.getInstance().scalePixelLength(14);
    private static final int LeftCheckPadding = DisplayMeasure.getInstance().scalePixelLength(3);

    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int TopLabelPadding = DisplayMeasure.getInstance().scalePixelLength(10);


    private ControlType _controlType;

    private TextView _label;

    private View _mainLayout;

    private CharSequence _message;
    private ErrorPopup _popup;
    private IControl _validatedControl;


    private boolean _disableControlExtensionPadding;
    private boolean _dialogMode;
    private boolean _enabled = true;
    private boolean _focused;

    private List<String> _errorTextList = new ArrayList<String>();
    private Boolean _hideValidation = false;
    private boolean _isRequired;
    private String _labelText;

    /**
     * Marker appended after the label text for required controls; the long constructor replaces it
     * with its argument.
     */
    private String _notificationInfo = "*";
    private boolean _validationEnabled = true;
    private List<ValidationInfo> _validationInfo = new ArrayList<ValidationInfo>();
    /**
     * Stays NotValidated until setValidationInfo receives a non-null list, then becomes Valid or
     * Invalid.
     */
    private ValidationState _validationState = ValidationState.NotValidated;
    private boolean _visible = true;
    private int _styleId;
    private final Drawable _errorIconDrawable;


    /**
     * Constructor
     *
     * @param context          - kontekst
     * @param validatedControl
     */
    public ControlExtension(Context context, IControl validatedControl) {
        _errorIconDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.valid_ico);
        this._validatedControl = validatedControl;

        initialize(context);
    }

    /**
     * Constructor
     *
     * @param context          - kontekst
     * @param validatedControl
     * @param label            - etykieta kontrolki
     * @param notificationInfo
     * @param validationInfo   - informacje o walidacji
     * @param dialogMode
     */
    public ControlExtension(Context context, IControl validatedControl, String label, String notificationInfo,
                            List<ValidationInfo> validationInfo, boolean dialogMode) {
        this._labelText = label;
        this._notificationInfo = notificationInfo;
        this._validationInfo = validationInfo;
        this._dialogMode = dialogMode;
        this._validatedControl = validatedControl;
        _errorIconDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.valid_ico);

        initialize(context);
    }

    /**
     * Metoda która zwraca kontrolkę ujętą w kontrolkę z etykietą
     *
     * @param context - kontekst
     * @param control - kontrolka
     * @return kontrolka tekstowa z etykietą
     */
    public static View createExtendedView(Context context, View control) {
        // Passes -1 as orientation; when dialog mode builds a layout, createMainLayout maps this
        // to VERTICAL.
        return createExtendedView(context, control, -1);
    }

    /**
     * Metoda która zwraca kontrolkę ujętą w kontrolkę z etykietą
     *
     * @param context     - kontekst
     * @param control     - kontrolka
     * @param orientation - orientacja kontrolki etykiety i kontrolki
     * @return kontrolka tekstowa z etykietą
     */
    public static View createExtendedView(Context context, View control, int orientation) {
        View retView = control;
        if (control instanceof IControlExtensionSupport) {
            IControlExtensionSupport controlExtensionSupport = (IControlExtensionSupport) control;
            IControlExtension controlExtension = controlExtensionSupport.getControlExtension();
            boolean isThreeState = false;
            if (control instanceof CheckBox)
                isThreeState = ((CheckBox) control).isThreeState();

            // Only the two-state check box takes its label as inline text; three-state check boxes
            // fall through to the dialog-mode check.
            if ((control instanceof CheckBox) && (!isThreeState)) {
                CheckBox checkBox = (CheckBox) control;
                checkBox.setText(controlExtension.getLabelText());
                LinearLayout linearLayout = new LinearLayout(context);
                // The wrapper takes over the control's layout params object, so the outer layout
                // sizes the wrapper as it would have sized the control.
                ViewGroup.LayoutParams lParams = control.getLayoutParams();
                linearLayout.setLayoutParams(lParams);
                linearLayout.setOrientation(orientation);
                linearLayout.setPadding(15, 0, 0, 0);
                linearLayout.addView(control);

                return linearLayout;
            } else if (controlExtension.isDialogMode()) {
                // The RelativeLayout also becomes focusable, including in touch mode, so the
                // container itself can hold focus.
                retView = ControlExtension.createMainLayout(context, controlExtensionSupport, orientation);
                retView.setFocusable(true);
                retView.setFocusableInTouchMode(true);
            }
            return retView;
        }

        return retView;
    }

    /**
     * Metoda która zwraca etykietę kontrolki
     *
     * @param context           - kontekst
     * @param controlExtension  - obiekt zawierający opcje
     * @param layoutOrientation - orientacja kontrolki
     * @return etykieta kontrolki
     */
    private static TextView createLabelControl(Context context, IControlExtension controlExtension,
                                               int layoutOrientation) {
        final CharSequence labelText = controlExtension.buildLabelText();

        Label label = new Label(context);

        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setText(labelText);

        if (!controlExtension.getDisableControlExtensionPadding()) {
            // Top and bottom padding apply only when the label sits above the control; the right
            // padding separates the label from a control beside it in either orientation.
            label.setPadding(0, (layoutOrientation == LinearLayout.VERTICAL) ? TopLabelPadding : 0,
                    Padding, (layoutOrientation == LinearLayout.VERTICAL) ? BottomLabelPadding : 0);
        }

        label.setId(ControlExtension.LabelId);
        // Registering the label lets later calls such as setRequired or setLabelText rewrite its
        // text through updateLabelText.
        controlExtension.setLabel(label);

        return label;
    }

    /**
     * Metoda która zwraca label i kontrolkę w postaci paska
     *
     * @param context                - kontekst
     * @param controlExtensionSupport - rodzic pola
     * @param orientation            - orientacja kontrolki i etykiety (LinearLayout.VERTICAL : kontrolka pod
     *                               etykietą, LinearLayout.HORIZONTAL : kontrolka obok etykiety)
     * @return label + kontrolka
     */
    private static RelativeLayout createMainLayout(Context context,
                                                   IControlExtensionSupport controlExtensionSupport, int orientation) {

        IControlExtension controlExtension = controlExtensionSupport.getControlExtension();
        RelativeLayout mainLayout = new RelativeLayout(context);

        int layoutOrientation;
        // Any value other than HORIZONTAL or VERTICAL, such as the -1 passed by the two-argument
        // overload, falls back to VERTICAL.
        switch (orientation) {
            case LinearLayout.HORIZONTAL:
            case LinearLayout.VERTICAL:
                layoutOrientation = orientation;
                break;
            default:
                layoutOrientation = LinearLayout.VERTICAL;
                break;
        }

        mainLayout.setGravity(Gravity.CENTER);

        mainLayout.setPadding(Padding, 0, Padding, 0);

        TextView label = createLabelControl(context, controlExtension, layoutOrientation);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (layoutOrientation == LinearLayout.HORIZONTAL)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        else
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        label.setLayoutParams(layoutParams);

        mainLayout.addView(label);

        View control = (View) controlExtensionSupport;
        IControl iControl = (IControl) controlExtensionSupport;

        // The control must already have layout params; their width and height become the size of
        // both the control slot and, except for TriStateButton, the main layout.
        ViewGroup.LayoutParams controlLp = control.getLayoutParams();
        int labelWidth = controlLp.width;
        Unit minWidth = iControl.getMinWidthAsUnit();
        // A minimum width, when set, overrides the params width, scaled from the unit's length to
        // pixels.
        if (minWidth != null)
            labelWidth = DisplayMeasure.getInstance().scalePixelLength(minWidth.getLength());
        layoutParams = new RelativeLayout.LayoutParams(labelWidth, controlLp.height);

        // A TriStateButton gets a small left margin and start gravity, and its container spans the
        // parent's full width instead of copying the control's size.
        if (iControl instanceof TriStateButton) {
            layoutParams.setMargins(LeftCheckPadding, 0, 0, 0);
            mainLayout.setGravity(Gravity.START);
            mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else
            mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(controlLp.width, controlLp.height));

        // Anchors refer to the label by its id (LabelId is 1): beside it in horizontal mode, under
        // it in vertical mode, while also aligned to the right edge.
        if (layoutOrientation == LinearLayout.HORIZONTAL)
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
        else
            layoutParams.addRule(RelativeLayout.BELOW, 1);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        layoutParams.alignWithParent = false;

        control.setLayoutParams(layoutParams);

        mainLayout.addView(control);

        // The new layout starts with the extension's stored enabled and visible state, since these
        // may have been set before the layout existed.
        boolean isEnabled = controlExtension.isEnabled();
        boolean isVisible = controlExtension.isVisible();

        int visibility = (isVisible) ? View.VISIBLE : View.GONE;

        mainLayout.setEnabled(isEnabled);
        mainLayout.setVisibility(visibility);

        // After this call setEnabled and setVisible on the extension also update the layout.
        controlExtension.setMainLayout(mainLayout);

        return mainLayout;
    }


    /**
     * Metoda która zwraca etykietę informacyjną kontrolki
     *
     * @param context           - kontekst
     * @param controlExtension  - obiekt zawierający opcje
     * @param layoutOrientation - orientacja kontrolki
     * @return etykieta kontrolki
     */
    public static TextView createReqLabelControl(Context context,
                                                 IControlExtension controlExtension, int layoutOrientation) {

        TextView reqView = new TextView(context);

        reqView.setGravity(Gravity.CENTER_VERTICAL);
        reqView.setTextColor(Color.RED);
        // Unlike createLabelControl, padding here is applied regardless of the disable-padding
        // flag.
        reqView.setText(controlExtension.getNotificationInfo());
        reqView.setPadding(0, (layoutOrientation == LinearLayout.VERTICAL) ? TopLabelPadding : 0, Padding,
                (layoutOrientation == LinearLayout.VERTICAL) ? BottomLabelPadding : 0);

        return reqView;
    }

    @Override
    public CharSequence buildLabelText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int textColor = DefaultLabelColor;
        // Without a control type the default colour is used; setLabelText(text, styleId,
        // controlType) is what sets the type so the theme's header text colour applies.
        if (_controlType != null) {
            textColor = (Integer) ThemeManager.getInstance().getControlStyle(_controlType, _styleId)
                    .getProperty(PropertyType.HeaderTextColor, ControlState.Normal);
        }

        SpannableString labelText = SpannableTextUtils.createFormatedText(_labelText,
                textColor, DefaultLabelSize, null);
        if (labelText != null)
            builder.append(labelText);

        // Example: label "Name", required and visible gives "Name", a space and the red
        // superscript marker; when not visible or not required only "Name" is built.
        if (_visible) {
            // Dodanie notyfikatora, jeśli kontrolka jest wymagana
            if (_isRequired) {
                SpannableString requiredInfo = SpannableTextUtils.createFormatedText(_notificationInfo,
                        Color.RED, DefaultLabelSize, null);
                SpannableTextUtils.setupSuperscript(requiredInfo);
                builder.append(' ');
                builder.append(requiredInfo);
            }
        }

        return builder;
    }

    @Override
    public boolean getDisableControlExtensionPadding() {
        return this._disableControlExtensionPadding;
    }

    @Override
    public void setDisableControlExtensionPadding(boolean disableControlExtensionPadding) {
        this._disableControlExtensionPadding = disableControlExtensionPadding;
    }

    @Override
    public boolean getEnabled() {
        return this._enabled;
    }

    public List<String> getErrorTextList() {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes with the next call.
        _errorTextList.clear();
        // Only Error-type messages are collected, and only while the last validation result was
        // Invalid.
        if (_validationState == ValidationState.Invalid) {
            List<ValidationInfo> validationInfoList = this.getValidationInfo();

            for (ValidationInfo validationInfo : validationInfoList) {
                ValidationType validationType = validationInfo.getValidationType();

                if (validationType.equals(ValidationType.Error))
                    _errorTextList.add(validationInfo.getMessage());
            }
        }

        return _errorTextList;
    }

    @Override
    public String getLabelText() {
        return _labelText;
    }

    @Override
    public void setLabelText(String label) {
        this._labelText = label;
        updateLabelText();
    }

    @Override
    public String getNotificationInfo() {
        return this._notificationInfo;
    }

    @Override
    public void setNotificationInfo(String txtNotification) {
        this._notificationInfo = txtNotification;
    }

    public List<ValidationInfo> getValidationInfo() {
        return this._validationInfo;
    }

    @Override
    public void setValidationInfo(List<ValidationInfo> validationInfo) {
        this._validationInfo = validationInfo;

        boolean validationPassed = true;
        if (this._validationInfo != null) {
            String message;
            StringBuilder builder = new StringBuilder();
            boolean newLineNeeded = false;

            // Every type other than Ok and OkWithoutValue counts as a failure. Example: Ok, Error
            // "Too short", Error "Required" joins to "Too short\nRequired" and the state becomes
            // Invalid.
            for (ValidationInfo info : this._validationInfo) {
                ValidationType validationType = info.getValidationType();

                if (!validationType.equals(ValidationType.Ok)
                        && !validationType.equals(ValidationType.OkWithoutValue)) {
                    if (newLineNeeded)
                        builder.append("\n");
                    builder.append(info.getMessage());
                    newLineNeeded = true;
                    validationPassed = false;
                }
            }
            message = builder.toString();

            // An empty list leaves validationPassed true, so it clears the error and sets Valid; a
            // null list changes neither.
            if (!validationPassed) {
                this.setError(message);

                this._validationState = ValidationState.Invalid;
            } else { // jeśli podana wartość prawidłowa
                this.setError(null);

                this._validationState = ValidationState.Valid;
            }
        }
    }

    @Override
    public ValidationState getValidationState() {
        return this._validationState;
    }

    @Override
    public IControl getValidationView() {
        return this._validatedControl;
    }

    @Override
    public void setValidationView(IControl validationView) {
        this._validatedControl = validationView;
    }

    @Override
    public void hideError() {
        if (this._validatedControl != null) {
            // The icon stays while a message exists; only the popup is dismissed.
            boolean hasMessage = this._message != null;

            this.setErrorIcon(hasMessage);
            this.hideMessage();
        }
    }

    @Override
    public boolean isDialogMode() {
        return this._dialogMode;
    }

    @Override
    public void setDialogMode(boolean dialogMode) {
        this._dialogMode = dialogMode;
    }

    @Override
    public boolean isEnabled() {
        return this._enabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this._enabled = isEnabled;

        // When the main layout is the validated control itself, it is not touched here, so state
        // is not applied twice to the same view.
        boolean hasControlExtensionLayout = ((_mainLayout != null)
                && (_validatedControl != _mainLayout));
        if (hasControlExtensionLayout)
            _mainLayout.setEnabled(isEnabled);

        updateLabelText();
    }

    @Override
    public boolean isFocused() {
        return _focused;
    }

    @Override
    public void setFocused(boolean isFocused) {
        this._focused = isFocused;
    }

    @Override
    public boolean isHideValidation() {
        return this._hideValidation;
    }

    @Override
    public void setHideValidation(boolean hideValidation) {
        this._hideValidation = hideValidation;
    }

    @Override
    public boolean isRequired() {
        return this._isRequired;
    }

    @Override
    public void setRequired(boolean isRequired) {
        this._isRequired = isRequired;

        updateLabelText();
    }

    @Override
    public boolean isValidationEnabled() {
        return this._validationEnabled;
    }

    @Override
    public void setValidationEnabled(boolean validationEnabled) {
        this._validationEnabled = validationEnabled;
    }

    @Override
    public boolean isVisible() {
        return this._visible;
    }

    @Override
    public void setVisible(boolean isVisible) {
        this._visible = isVisible;

        boolean hasControlExtensionLayout = ((_mainLayout != null)
                && (_validatedControl != _mainLayout));
        if (hasControlExtensionLayout) {
            int valid = 0;
            if (!isVisible)
                valid = 8;
            // 0 and 8 are the values of View.VISIBLE and View.GONE.
            _mainLayout.setVisibility(valid);
        }

        // The label is rebuilt only when shown, because buildLabelText adds the required marker
        // only while visible.
        if (isVisible)
            updateLabelText();
    }

    @Override
    public void setLabel(TextView label) {
        this._label = label;
    }

    @Override
    public void setLabelText(String labelText, int styleId, ControlType controlType) {
        this._styleId = styleId;
        this._controlType = controlType;

        this.setLabelText(labelText);
    }

    @Override
    public void setMainLayout(View mainLayout) {
        this._mainLayout = mainLayout;
    }

    @Override
    public void setStateFocused(View control, boolean focused) {
        this._focused = focused;

        // Focusability is forced on just long enough for requestFocus to succeed on a normally
        // non-focusable control, then both flags are restored.
        if (_focused) {
            boolean isFocusable = control.isFocusable();
            boolean isFocusableInTouchMode = control.isFocusableInTouchMode();
            control.setFocusable(true);
            control.setFocusableInTouchMode(true);
            control.requestFocus();
            control.setFocusable(isFocusable);
            control.setFocusableInTouchMode(isFocusableInTouchMode);
        } else
            control.refreshDrawableState();
    }

    @Override
    public void setValidationInfoCollection(
            List<PropertyValidation> propertyCollection) {
        if (propertyCollection != null) {
            Iterator<PropertyValidation> iterator = propertyCollection
                    .iterator();

            List<ValidationInfo> validationInfoCollection = new ArrayList<ValidationInfo>();
            while (iterator.hasNext()) {
                PropertyValidation propertyValidation = iterator.next();
                // Null entries are skipped, and all remaining validation lists are flattened into
                // one before being applied.
                if (propertyValidation != null) {
                    List<ValidationInfo> collection = propertyValidation
                            .getValidationInfoCollection();
                    validationInfoCollection.addAll(collection);
                }
            }

            this.setValidationInfo(validationInfoCollection);
        }
    }

    @Override
    public void showError() {
        // Does nothing until setValidationInfo has produced a message.
        if ((this._validatedControl != null) && (this._message != null)) {
            this.setErrorIcon(true);

            // The cast requires the validated control to be a TextView; the popup is shown only
            // for the focused control.
            boolean hasFocus = ((TextView) this._validatedControl).hasFocus();
            if (hasFocus)
                this.showMessage();
            else
                this.hideMessage();
        }
    }

    /**
     * Metoda która zwraca pozycję X w jakiej ma być wyświetlone okno walidacji
     */
    private int getMessageX() {
        int x = 0;

        if (_validatedControl instanceof TextView) {
            TextView textBox = (TextView) this._validatedControl;
            Drawable[] currentDrawable = textBox.getCompoundDrawables();
            // The right compound drawable's intrinsic width is halved before subtraction. Example:
            // a 300-wide box, 120-wide popup, right padding 10 and 40-wide icon give 300 - 120 -
            // 10 - 20, plus ErrorIconRightPadding.
            x = textBox.getWidth() - _popup.getWidth() - textBox.getPaddingRight()
                    - (currentDrawable[2] != null ? currentDrawable[2].getIntrinsicWidth() : 0)
                    / 2 + ErrorIconRightPadding;
        }

        return x;
    }

    /**
     * Metoda która zwraca pozycję Y w jakiej ma być wyświetlone okno walidacji
     */
    private int getMessageY() {
        int y = 0;
        return y;
    }

    /**
     * Metoda która ukrywa okno komunikatów walidacji
     */
    private void hideMessage() {
        if (_popup != null && _popup.isShowing())
            _popup.dismiss();
    }

    /**
     * Metoda która inicjalizuje okno walidacji
     *
     * @param context
     */
    private void initialize(Context context) {
        Label err = new Label(context);
        err.setBackgroundResource(R.drawable.popup_inline_error);
        err.setTextColor(Color.BLACK);
        err.setTextSize(10.7f);

        // The initial 200 by 100 size is replaced by setErrorPopupSize before each showing.
        _popup = new ErrorPopup(err, 200, 100);
        // A non-focusable popup leaves keyboard focus on the control being edited.
        _popup.setFocusable(false);
        _popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Metoda która ustawia komunikat błędu
     *
     * @param value
     */
    private void setError(String value) {
        if (this._validatedControl != null) {
            // The message is stored only when there is a validated control; a null value clears
            // the icon, a non-null one shows it.
            this._message = value;

            boolean hasFocus = this._message != null;
            this.setErrorIcon(hasFocus);
        }
    }

    /**
     * Metoda która ustawia ikonę błędu
     *
     * @param hasMessage
     */
    private void setErrorIcon(boolean hasMessage) {
        // Only the right compound drawable (index 2) is replaced, so existing left, top and bottom
        // drawables are kept; ComboBox and ISignatureEdit never get the icon.
        if ((_validatedControl instanceof TextView)
                && (!(_validatedControl instanceof ComboBox))
                && (!(_validatedControl instanceof ISignatureEdit))) {
            TextView textBox = (TextView) this._validatedControl;
            Drawable[] currentDrawable = textBox.getCompoundDrawables();
            textBox.setCompoundDrawablesWithIntrinsicBounds(
                    currentDrawable[0],
                    currentDrawable[1],
                    hasMessage ? _errorIconDrawable
                            : null, currentDrawable[3]);
            textBox.setCompoundDrawablePadding(hasMessage ? ErrorIconPadding : 0);
        }
    }

    /**
     * Metoda która ustawia wysokość i szerokość popup'a
     *
     * @param value - tekst popupa do wyświetlenia
     */
    private void setErrorPopupSize(CharSequence value) {
        Label textView = _popup.getTextView();
        textView.setText(value);

        int paddingWidth = textView.getPaddingLeft() + textView.getPaddingRight();
        int paddingHeight = textView.getPaddingTop() + textView.getPaddingBottom();
        // Text wraps at the control's width minus the popup label's padding; a negative result
        // falls back to 200 pixels.
        int width = ((View) _validatedControl).getWidth() - paddingWidth;
        if (width < 0)
            width = 200;

        Layout sizeLayout = new StaticLayout(value, textView.getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        float maximumWidth = 0.0f;
        for (int line = 0; line < sizeLayout.getLineCount(); line++)
            maximumWidth = Math.max(maximumWidth, sizeLayout.getLineWidth(line));

        _popup.setWidth((int) Math.ceil(maximumWidth) + paddingWidth);
        _popup.setHeight(sizeLayout.getHeight() + paddingHeight);
    }

    /**
     * Metoda która pokazuje komunikat w oknie walidacji
     */
    private void showMessage() {
        if (this._message != null) {
            this.setErrorPopupSize(this._message);

            // The popup is attached only while the control is actually on screen.
            boolean hasFocus = ((View) this._validatedControl)
                    .isShown();
            if (hasFocus) {
                _popup.showAsDropDown((View) this._validatedControl,
                        this.getMessageX(), this.getMessageY());
                // The popup may be placed above the anchor when there is no room below, so its
                // direction is adjusted after showing.
                _popup.fixDirection(_popup.isAboveAnchor());
            }
        } else {
            hideMessage();
        }
    }

    /**
     * Metoda która zmienia tekst labela
     */
    private void updateLabelText() {
        // Before a label is created and registered, label changes are only stored and appear when
        // createLabelControl later builds the label.
        if ((this._label != null)) {
            CharSequence labelText = this.buildLabelText();
            this._label.setText(labelText);
        }
    }

}
