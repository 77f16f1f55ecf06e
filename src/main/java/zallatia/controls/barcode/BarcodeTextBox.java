/*
 * Combines a text box and a scan button into one form field that fills its value from a barcode
 * scan. Pressing the button launches the application's scanner; the activity result comes back
 * through a registered callback, and a QR code may be reduced to the serial number found by a
 * pattern. Hardware scan data is routed in through a handler the host activity holds. The host
 * context must implement IActivity, its application must implement IApplication, and text changes
 * are reported to the parent panel and then to any external listener.
 */
package zallatia.controls.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.FontManager;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnActivityResult;
import zallatia.common.OnControlValidation;
import zallatia.common.OnScanData;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationState;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.barcodescanner.util.QRCodeUtils;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.notification.NotificationType;
import zallatia.controls.notification.ToastMessage;
import zallatia.controls.textbox.TextBox;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

public class BarcodeTextBox extends Panel implements IControlExtensionSupport, IValidationInfoSupport {

    /**
     * Tag looked up inside a QR code to pull out the serial number when a scanner pattern is set.
     */
    private static final String SERIAL_NUMBER_TAG = "SerialNumber";
    private static final int ButtonDrawable = R.drawable.scanner_button;
    private static final int ButtonDrawableDisabled = R.drawable.scanner_button_disabled;
    /**
     * These user messages are translated once, when the class loads, through the shared
     * dictionary.
     */
    private static final String ControlPropertyValidationName = Dictionary.getInstance().translate("cec32887-c6ef-4ad6-8277-e6558ce0cdcf", "Kod kreskowy", ContextType.UserMessage);
    private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("e9670719-0872-4626-877c-540f9ab2e1cf", "Pole jest wymagane.", ContextType.UserMessage);
    /**
     * Gap between the text box and the scan button, scaled for the display once at class load.
     */
    private static final int ControlsPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final String InvalidCodeFormat = Dictionary.getInstance().translate("115b2f4b-fde7-4bc4-8f10-e737313076f4", "Niepoprawny format zeskanowanego kodu.", ContextType.UserMessage);
    private static final String QRCodePatternMissingErrorMessage = Dictionary.getInstance().translate("d0689481-f91c-4e29-aa33-f882e8fdc6a7", "Nie ustawiono wzoru dla kodów QR.", ContextType.UserMessage);

    /**
     * When null, scanned codes are stored as read; when set, only QR codes are accepted and
     * reduced to their serial number.
     */
    private String _barCodeScannerPattern;
    protected final ControlExtension _controlExtension;
    private TextBox _enterCodeTextBox;
    /**
     * Tri-state: null means no hard requirement, so setRequired passes through; any non-null
     * value, even false, locks the required flag and makes validation use the built-in empty
     * check.
     */
    private Boolean _hardRequired;
    protected OnControlValidation _onControlValidation;
    /**
     * Handler last given to the host activity for scan data, kept so it can be registered again
     * when the window becomes visible.
     */
    private OnScanData _onScanData;
    protected OnValueChanged _onValueChanged;
    private ImageView _scanButton;

    public TextBox getEnterCodeTextBox() {
        return _enterCodeTextBox;
    }

    public BarcodeTextBox(Context context) {
        super(context);
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }

    @Override
    public void afterLostFocus() {
    }

    public String getBarCodeScannerPattern() {
        return _barCodeScannerPattern;
    }

    public void setBarCodeScannerPattern(String barCodeScannerPattern) {
        this._barCodeScannerPattern = barCodeScannerPattern;
    }

    @Override
    public IControlExtension getControlExtension() {
        return _controlExtension;
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String text) {
        _controlExtension.setLabelText(text, 0, ControlType.TextBox);
    }

    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String notification) {
        _controlExtension.setNotificationInfo(notification);
    }

    public int getTextGravity() {
        return _enterCodeTextBox.getGravity();
    }

    public void setTextGravity(int gravity) {
        _enterCodeTextBox.setGravity(gravity);
    }

    public String getTextValue() {
        return _enterCodeTextBox.getTextValue();
    }

    /**
     * Writing the text box raises its value-changed event, which reaches notiftCodeChanged and the
     * external listener.
     */
    public void setTextValue(String code) throws Exception {
        _enterCodeTextBox.setTextValue(code);
    }


    @Override
    @NonNull
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> propertyValidationList = new ArrayList<>();
        if (_controlExtension.isValidationEnabled()) {
            boolean updateValidation = false;
            // A hard requirement takes precedence: the bindings are then skipped, and only the
            // empty-text check runs.
            if (_hardRequired != null && _hardRequired) {
                PropertyValidation propertyValidation = getControlValidationInfo();
                if (propertyValidation != null) {
                    propertyValidationList.add(propertyValidation);
                }
                updateValidation = true;
            } else if (_bindings != null && !_bindings.isEmpty()) {
                PropertyValidation propertyValidation;
                for (Binding binding : _bindings) {
                    if (binding.getValidatedObject() != null) {
                        propertyValidation = binding.getValidation();
                        if (propertyValidation != null) {
                            propertyValidationList.add(propertyValidation);
                        }
                    }
                }
                updateValidation = true;
            }

            // The custom callback check runs in every branch, so with no hard requirement and no
            // bindings it alone decides whether the text box look is updated.
            PropertyValidation controlPropertyValidation = getControlPropertyValidation();
            if (controlPropertyValidation != null) {
                propertyValidationList.add(controlPropertyValidation);
                updateValidation = true;
            }
            // The text box is marked valid unless the extension reports Invalid. For example, hard
            // required with empty text adds one error entry, and the box shows the state the
            // extension derives from it.
            if (updateValidation) {
                _controlExtension.setValidationInfoCollection(propertyValidationList);
                ValidationState validationState = _controlExtension.getValidationState();
                boolean z = !validationState.equals(ValidationState.Invalid);
                _enterCodeTextBox.setIsValid(z);
                _enterCodeTextBox.refreshDrawableState();
            }
        }
        return propertyValidationList;
    }
    @Override
    public IControl getValidationView() { return _controlExtension.getValidationView(); }

    @Override
    public void setValidationView(IControl view) { _controlExtension.setValidationView(view); }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean mode) {
        _controlExtension.setDialogMode(mode);
    }

    @Override
    public boolean isHideValidation() {
        return _controlExtension.isHideValidation();
    }

    @Override
    public void setHideValidation(boolean hide) {
        _controlExtension.setHideValidation(hide);
    }

    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    /**
     * Ignored while a hard requirement is set, so external code cannot override it.
     */
    @Override
    public void setRequired(boolean required) {
        if (_hardRequired == null) {
            _controlExtension.setRequired(required);
        }
    }

    @Override
    public void onError(Object additionalInfo) throws Exception {
        _enterCodeTextBox.onError(additionalInfo);
    }

    public void setEditable(boolean editable) {
        _enterCodeTextBox.setEnabled(editable);
    }

    /**
     * Only the image is disabled; the clickable wrapper still receives clicks, which is why the
     * click listener checks the image's enabled state.
     */
    public void setEnableScanButton(boolean enable) {
        _scanButton.setEnabled(enable);
    }

    @Override
    public void setEnableValidation(boolean enable){
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setHardRequired(Boolean required) {
        _hardRequired = null;
        setRequired(required);
        _hardRequired = required;
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        _onControlValidation = onControlValidation;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
    }

    public void setOnValueChanged(OnValueChanged change) {
        _onValueChanged = change;
    }

    public void setSelectAllTextOnFocus(boolean selectAllOnFocus) {
        _enterCodeTextBox.setSelectAllOnFocus(selectAllOnFocus);
    }

    public void setTextColor(int textColor) {
        _enterCodeTextBox.setTextColor(textColor);
    }

    public void setTextHint(String hint){
        _enterCodeTextBox.setHint(hint);
    }

    public void setTextLines(int lines) {
        _enterCodeTextBox.setLines(lines);
    }

    public void setTextMaxLength(int maxLength){
        _enterCodeTextBox.setMaxLength(maxLength);
    }

    public void setTextSize(float size) {
        _enterCodeTextBox.setTextSize(size);
    }

    public void setTextTypeface(int style) {
        Typeface tf = FontManager.getInstance().getFont(style);
        _enterCodeTextBox.setTypeface(tf);
    }

    public void setTextTypeface(Typeface tf) {
        _enterCodeTextBox.setTypeface(tf);
    }

    public void setTextTypeface(Typeface tf, int style) {
        Typeface tf2 = FontManager.getInstance().getFont(style);
        _enterCodeTextBox.setTypeface(tf2);
    }

    @Override
    public void setVisible(boolean visible){
        super.setVisible(visible);
        if (_controlExtension != null){
            _controlExtension.setVisible(visible);
        }
        _enterCodeTextBox.setVisible(visible);
        _scanButton.setVisible(visible);
        if (visible){
            handleEventOnScanData();
        }
    }

    /**
     * Asks the external callback to validate the "TextValue" property; returns null when there is
     * no callback or the text is null.
     */
    protected PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation propertyValidation = null;
        String propertyValue = getTextValue();
        if (_onControlValidation != null && propertyValue != null) {
            propertyValidation = _onControlValidation.validateControlProperty(this, "TextValue", propertyValue);
        }
        return propertyValidation;
    }

    protected void handleBarcodeScanned(String scannedCode, BarcodeFormat format) throws Exception{
        String code = null;
        boolean isQrFormat;
        // A null format counts as not QR.
        if (format != null && format.equals(BarcodeFormat.QR_CODE))
            isQrFormat = true;
        else
            isQrFormat = false;

        // With no pattern any format is taken as read. With a pattern, a non-QR code shows a
        // warning and leaves code null, so the text stays as it was.
        if (_barCodeScannerPattern == null)
            code = scannedCode;
        else if (isQrFormat)
            code = getSerialNumberFromQRCode(scannedCode);
        else {
            ToastMessage toast = new ToastMessage();
            toast.showNotificationInCenter(getContext(), InvalidCodeFormat, null, NotificationType.Warning, null);
        }
        //if code is invalid (correct Serial Number was not found) then value should not be changed
        if (code != null)
            _enterCodeTextBox.setTextValue(code);
    }

    /**
     * Only result code 1 is handled; any other result is ignored. On that result, the extras must
     * carry the code under "BarcodeId" and its format under "BarcodeFormat".
     */
    protected void handleBarcodeScannerClosed(int resultCode, Intent data) throws Exception{
        if (resultCode == 1) {
            Bundle bundle = data.getExtras();
            String scannedCode = bundle.getString("BarcodeId");
            BarcodeFormat format = (BarcodeFormat) bundle.getSerializable("BarcodeFormat");
            handleBarcodeScanned(scannedCode, format);
        }
    }

    /**
     * The result callback is registered on the activity before the scanner is launched, so its
     * result comes back to handleBarcodeScannerClosed. Throws ClassCastException if the context is
     * not an IActivity Activity or the application is not an IApplication.
     */
    protected void handleScanCodeClicked() {
        Context context = getContext();
        IActivity activity = (IActivity) context;
        activity.setOnActivityResult(_barcodeScannerClosed);
        IApplication application = (IApplication) context.getApplicationContext();
        application.showBarcodeScanner((Activity) context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (_onScanData != null && visibility == VISIBLE) {
            ((IActivity) getContext()).setOnScanData(_onScanData);
        }
    }


    /**
     * The weight of 1.0 lets the text box take the width that the wrap-content button leaves in a
     * linear layout. Its change event is forwarded through _barCodeValueChanged.
     */
    private void createEnterCodeTextBox(Context context) {
        _enterCodeTextBox = new TextBox(context);
        _enterCodeTextBox.setSupportValidation(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        _enterCodeTextBox.setLayoutParams(params);
        _enterCodeTextBox.setOnValueChanged(_barCodeValueChanged);
    }

    /**
     * The listener sits on the padded wrapper rather than the image, so the whole padded area
     * responds to taps.
     */
    private LinearLayout createScanButton(Context context) {
        LinearLayout result = new LinearLayout(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        result.setPadding(ControlsPadding, 0, 0, 0);
        result.setGravity(Gravity.CENTER);
        result.setClickable(true);
        result.setOnClickListener(_scanButtonClick);

        _scanButton = new ImageView(context);
        Drawable scanButtonImage = createScanButtonImage(context);
        _scanButton.setImageDrawable(scanButtonImage);
        result.addView(_scanButton);

        return result;
    }

    /**
     * Combines the enabled and disabled images into one drawable, so the button look follows its
     * enabled state.
     */
    private Drawable createScanButtonImage(Context context) {
        Resources res = context.getResources();
        Drawable enabledDrawable = res.getDrawable(ButtonDrawable);
        Drawable disabledDrawable = res.getDrawable(ButtonDrawableDisabled);
        Drawable resultDrawable = BackgroundFactory.createStateDrawable(enabledDrawable, disabledDrawable);
        return resultDrawable;
    }

    /**
     * Built-in check for hard-required mode: a null or empty text gives an error entry, anything
     * else a correct entry, both under the same property name.
     */
    private PropertyValidation getControlValidationInfo() {
        PropertyValidation result;
        String propertyValue = getTextValue();
        if (propertyValue == null || propertyValue.isEmpty()) {
            result = PropertyValidation.getErrorValidation(ControlPropertyValidationName, ControlRequirementErrorMessage);
        } else {
            result = PropertyValidation.getCorrectValidation(ControlPropertyValidationName);
        }
        return result;
    }

    /**
     * A blank pattern throws. A code that does not match the pattern gives null and shows a short
     * toast, which leaves the text box unchanged. Only a matching code yields the value stored
     * under SERIAL_NUMBER_TAG.
     */
    private String getSerialNumberFromQRCode( String qrCode) throws Exception{
        String result;
        if(_barCodeScannerPattern == null || _barCodeScannerPattern.isEmpty())
            throw new LibraryException(QRCodePatternMissingErrorMessage);
        boolean isCorrect = QRCodeUtils.isCodeCorrect(qrCode, _barCodeScannerPattern);
        if(isCorrect)
            result =  QRCodeUtils.getValueByTag(qrCode, _barCodeScannerPattern, SERIAL_NUMBER_TAG);
        else{
            result = null;
            IApplication application = (IApplication)getContext().getApplicationContext();
            application.showNotificationToast(InvalidCodeFormat,Toast.LENGTH_SHORT);
        }
        return result;
    }

    private void handleEventOnScanData() {
        _onScanData = new OnScanData() {
            @Override
            public void scanData(String scannedCode) throws Exception {
                // Hardware scan data bypasses the pattern and QR handling and is written as
                // received; a null scan is ignored.
                if (scannedCode != null)
                    _enterCodeTextBox.setTextValue(scannedCode);
            }
        };
        ((IActivity) getContext()).setOnScanData(_onScanData);
    }

    /**
     * Order matters: the text box must exist before it becomes the validation view, and it is
     * added before the button so it appears first. Dialog mode is on by default.
     */
    private void initialize(Context context) {
        setDialogMode(true);
        setGravity(Gravity.CENTER);

        createEnterCodeTextBox(context);
        LinearLayout buttonLayout = createScanButton(context);
        _controlExtension.setValidationView(_enterCodeTextBox);

        addView(_enterCodeTextBox);
        addView(buttonLayout);
    }

    /**
     * Reports the new text to the panel's property-change handling under the name "TextValue".
     */
    private void notiftCodeChanged() {
        onPropertyChange("TextValue", _enterCodeTextBox.getTextValue());
    }

    private View.OnClickListener _scanButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                // Clicks on the wrapper are dropped while the image is disabled; any exception
                // from launching the scanner goes to the shared handler, since a click listener
                // cannot throw.
                if (_scanButton.isEnabled())
                    handleScanCodeClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private OnValueChanged _barCodeValueChanged = new OnValueChanged() {
        @Override
        public void valueChanged() throws Exception {
            // Internal property-change notice goes first, then the optional external listener.
            notiftCodeChanged();
            if (_onValueChanged != null)
                _onValueChanged.valueChanged();
        }
    };

    private OnActivityResult _barcodeScannerClosed = new OnActivityResult() {
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception {
            // The request code is not checked; every activity result delivered here is treated as
            // coming from the scanner.
            handleBarcodeScannerClosed(resultCode, data);
        }

    };
}
