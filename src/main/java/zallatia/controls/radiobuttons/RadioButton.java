/*
 * Android radio button that fulfils the shared IControl contract: an identifier kept as a view
 * tag, an arbitrary value, a per-instance UUID, minimum sizes given as Unit, and listeners for
 * enabled and visible changes. Enabling has three layers: setEnabled records the wanted state,
 * setCanBeEnabled can force it off without losing that state, and a non-null hard value from
 * setHardEnabled blocks later setEnabled calls. Visibility has a similar hard lock. The radio
 * indicator is replaced at construction with a light-themed state drawable.
 */
package zallatia.controls.radiobuttons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.ViewStateFactory;

import java.util.UUID;

public class RadioButton extends android.widget.RadioButton implements IControl {

    /**
     * Created once per instance and returned by getObjectId, independent of the control identifier
     * tag.
     */
    private final UUID _guid = UUID.randomUUID();
    private OnEnabledChanged _enabledChanged;
    private OnVisibleChanged _visibleChanged;
    private Unit _minWidth;
    private Unit _minHeight;
    private Object _value;
    /**
     * Non-null values lock the state: setVisible does nothing while _hardVisible is set, and
     * setEnabled does nothing while _hardEnabled is set.
     */
    private Boolean _hardVisible;
    private Boolean _hardEnabled;
    /**
     * _canBeEnabled gates whether _enabled may reach the view; _enabled keeps the last value asked
     * for through setEnabled even while gated.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;

    public RadioButton(Context context) {
        super(context);
        initialize();
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    public String getControlIdentifier() {
        // Null if no identifier was set; the tag key R.id.controlIdentifier is shared with
        // setControlIdentifier.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        final ViewParent parent = getParent();

        // A parent that does not implement IControl yields null.
        if (parent instanceof IControl)
            result = (IControl) parent;

        return result;
    }

    public String getPropertyName(int attributeId) {
        return null;
    }

    public String getTextValue() {
        return super.getText().toString();
    }

    public void setTextValue(String text) {
        super.setText(text);
    }

    @Override
    public Object getValue() {
        return this._value;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    @Override
    public void setVisible(boolean visible) {
        final Boolean hardVisible = this._hardVisible;

        try {
            // Hiding uses GONE, so the button also gives up its layout space; the listener is
            // called only for calls made while no hard value is set.
            if (hardVisible == null) {
                if (visible)
                    setVisibility(View.VISIBLE);
                else
                    setVisibility(View.GONE);

                if (_visibleChanged != null)
                    _visibleChanged.visibleChanged(visible);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        // Reopening the gate restores the last requested state, e.g. setEnabled(true),
        // setCanBeEnabled(false) leaves the view disabled, then setCanBeEnabled(true) enables it
        // again.
        if (_canBeEnabled)
            enable(_enabled);
        else
            enable(false);
    }

    public void setEnabled(boolean enabled) {
        // While a hard value is set the call is dropped entirely, so _enabled is not updated
        // either.
        if (this._hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled)
                enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // Cleared first so setEnabled is not blocked by an earlier hard value, then stored to lock
        // out ordinary setEnabled calls.
        this._hardEnabled = null;
        setEnabled(enabled);
        this._hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Applied before being stored, since setVisible returns without change whenever
        // _hardVisible is already non-null.
        setVisible(visible);
        this._hardVisible = visible;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
        // The Unit is kept for getMinHeightAsUnit, while its length goes through
        // DisplayMeasure.scaleDipLength before becoming the view minimum.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    @Override
    public void setControlIdentifier(String identifier) {
        setTag(R.id.controlIdentifier, identifier);
    }

    @Override
    public Unit getControlWidth() {
        // Based on the last measured width, which is 0 before the first measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public UUID getObjectId() {
        return this._guid;
    }

    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The given Typeface is ignored; FontManager supplies the font for the style flags alone.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    public void setTypeface(int style) {
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    private void enable(boolean enabled) {
        // The one path that changes the real enabled state, so the listener hears each change that
        // setEnabled, setCanBeEnabled or setHardEnabled lets through.
        super.setEnabled(enabled);
        try {
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enabled);

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void initialize() {
        setupLightDrawables();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
    }

    /**
     * Builds a checked/unchecked by normal/pressed/focused state drawable from six light icons and
     * uses it as the radio indicator.
     */
    private void setupLightDrawables() {
        Drawable normalDrawableUnChecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_off_normal);
        Drawable pressedDrawableUnchecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_off_normal_pressed);
        Drawable focusedDrawableUnchecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_off_normal_focus);

        Drawable normalDrawableChecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_on_normal);
        Drawable pressedDrawableChecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_on_pressed);
        Drawable focusedDrawableChecked = BitmapManager.getInstance().getResourceDrawable(
                R.drawable.ico_radio_light_on_normal_focus);

        Drawable stateButton = ViewStateFactory.createRadioButtonStates(normalDrawableChecked,
                pressedDrawableChecked, focusedDrawableChecked, normalDrawableUnChecked,
                pressedDrawableUnchecked, focusedDrawableUnchecked);

        setButtonDrawable(stateButton);
    }
}
