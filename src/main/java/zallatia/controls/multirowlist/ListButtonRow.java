/*
 * A button-like list entry that holds text, a bitmap, a text colour, a value, a mapping and a
 * click listener, and implements IControl without being a View. The layout members return zero
 * units or a null context, and several setters do nothing. isEnabled and isVisible always report
 * true. setEnabled and setVisible only pass the new value to a registered listener, and only while
 * no hard value is stored.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;

import java.util.UUID;

/**
 * Klasa opisująca element, który posiada tekst, obrazek oraz przypisaną akcję kliknięcia.
 * Obiekt tej klasy umieszczamy w kolumnie grupy MRL, w efekcie czego zachowuje się jak przycisk i umożliwa wykonanie przypisanego mu zdarzenia kliknięcia.
 */
public class ListButtonRow implements IControl {
    /**
     * Generated randomly once per instance and returned by getObjectId, so two rows are never
     * equal by id.
     */
    private final UUID _guid;
    private String _controlId;
    private Object _value;
    private String _mapping;
    private Bitmap _image;
    private String _name;
    private View.OnClickListener _onClickListener;
    private int _textColor;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * Null means no hard lock. Once set, setEnabled and setVisible stop notifying their listeners.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private Integer _mappingValue;

    public ListButtonRow() {
        _guid = UUID.randomUUID();
        // Rows start with black text until setTextColor is called.
        _textColor = Color.BLACK;
    }

    public Bitmap getBitmap() {
        return _image;
    }

    public void setBitmap(Bitmap image) {
        this._image = image;
    }

    @Override
    public Context getContext() {
        // Not attached to a view, so no context is available.
        return null;
    }

    @Override
    public Unit getControlHeight() {
        // Sizes are always zero units because the row has no layout of its own.
        return new Unit(0);
    }

    @Override
    public String getControlIdentifier() {
        return _controlId;
    }

    @Override
    public void setControlIdentifier(String value) {
        this._controlId = value;
    }

    @Override
    public IControl getControlParent() {
        return null;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(0);
    }

    public String getMapping() {
        return _mapping;
    }

    public void setMapping(String mapping) {
        this._mapping = mapping;
    }

    public Integer getMappingValue() {
        return _mappingValue;
    }

    public void setMappingValue(Integer mappingValue) {
        this._mappingValue = mappingValue;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return new Unit(0);
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return new Unit(0);
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    public View.OnClickListener getOnClickListener() {
        return _onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this._onClickListener = onClickListener;
    }

    /**
     * Zwraca tekst w obiekcie.
     *
     * @return tekst przypisany do obiektu
     */
    public String getText() {
        return _name;
    }

    /**
     * Metoda określa tekst, który zostanie wyświetlony obok obrazka.
     *
     * @param text Tekst, który zostanie wyświetlony razem z obrazkiem.
     */
    public void setText(String text) {
        this._name = text;
    }

    public int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor) {
        this._textColor = textColor;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled whatever value was passed to setEnabled or setHardEnabled; the value
        // only reaches the listener.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The listener is told only while no hard enabled value is stored.
        if (_hardEnabled == null) {
            try {
                if (_enabledChanged != null) {
                    _enabledChanged.enabledChanged(enabled);
                }
            } catch (Exception e) {
                // Listener failures go to ExceptionHandler instead of propagating to the caller.
                ExceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Reports visible whatever value was passed to setVisible or setHardVisible.
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible == null) {
            try {
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    public void performClick() {
        // Listeners receive null instead of a View, so they must not use their argument.
        if (_onClickListener != null)
            _onClickListener.onClick(null);
    }

    @Override
    public void setBackgroundColor(int color) {
        //empty method implementation
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        //empty method implementation
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The old lock is cleared and the listener notified before _hardEnabled is stored. Storing
        // it first would suppress this very notification.
        _hardEnabled = null;
        // A null argument unboxes to boolean here and throws NullPointerException before
        // _hardEnabled is stored.
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Notification goes through setVisible with the previous _hardVisible still stored, so the
        // listener hears it only if no hard value was set before. A null argument throws
        // NullPointerException on unboxing.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setMinHeight(Unit value) {
        //empty method implementation
    }

    @Override
    public void setMinWidth(Unit value) {
        //empty method implementation
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
        // Holds a single listener, so each call replaces the previous one.
        this._enabledChanged = onEnabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
        //empty method implementation
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
        // Holds a single listener, so each call replaces the previous one.
        this._visibleChanged = onVisibleChanged;
    }
}
