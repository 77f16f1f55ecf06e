/*
 * A LinearLayout-based container control that wraps each added child through
 * ControlExtension.createExtendedView, using the box's own orientation, before adding it. Enabled
 * and visible state have two layers: ordinary setEnabled and setVisible requests are honoured only
 * while no hard value is stored. Enabling is also gated by the can-be-enabled flag, and the
 * private enable method applies the result and notifies the enabled listener. The margin, minimum
 * sizes and menu item list are kept in fields, and margin and minimum sizes are applied to the
 * Android view.
 */
package zallatia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContainerBox extends LinearLayout implements IControl, IControlContainer, IMenuSupport, IMargin {

    /**
     * Random identifier generated once per instance by either constructor and returned by
     * getObjectId.
     */
    private final UUID _guid;
    private Object _value;

    private final List<MenuItem> _menuItems;

    /**
     * Null means no lock; once a hard value is stored, the matching ordinary setter (setEnabled or
     * setVisible) does nothing.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;

    /**
     * The last requested enabled state is kept apart from the applied one, so clearing the
     * can-be-enabled gate can restore the request.
     */
    private boolean _canBeEnabled;
    private boolean _enabled;

    private OnEnabledChanged _enabledChanged;
    private OnVisibleChanged _visibleChanged;

    /**
     * Stored as given so they can be read back as units; the scaled pixel values go to the Android
     * minimum size.
     */
    private Unit _minWidth;
    private Unit _minHeight;

    /**
     * Applied only inside setLayoutParams, so setMargin has to be called before layout params are
     * assigned to take effect.
     */
    private OffsetValue _margin;

    /**
     * Konstruktor kontrolki
     *
     * @param context
     */
    public ContainerBox(Context context) {
        super(context);

        _guid = UUID.randomUUID();
        _menuItems = new ArrayList<MenuItem>();

        _canBeEnabled = true;
        _enabled = true;
    }

    /**
     * Konstruktor kontrolki
     *
     * @param context
     */
    public ContainerBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        _guid = UUID.randomUUID();
        _menuItems = new ArrayList<MenuItem>();

        _canBeEnabled = true;
        _enabled = true;
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException {
        // The cast requires every added control to be an Android View; controlLayoutInfo is not
        // consulted.
        View view = (View) control;

        // The child may come back wrapped in a labelled layout, so the view actually added can
        // differ from the control passed in.
        view = ControlExtension.createExtendedView(getContext(), view, getOrientation());

        addView(view);
    }

    @Override
    public void clear() {
        removeAllViews();
    }

    @Override
    public Unit getControlHeight() {
        // Measured height is zero until Android has measured the view, so this is meaningful only
        // after a layout pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The identifier is kept as a view tag under a resource key, not in a field.
        return (String) this.getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String controlIdentifier) {
        this.setTag(R.id.controlIdentifier, controlIdentifier);
    }

    @Override
    public IControl getControlParent() {
        IControl control = null;

        ViewParent view = this.getParent();
        // Returns null when the parent is a plain Android ViewGroup rather than a control.
        if (view instanceof IControl) {
            control = (IControl) view;
        }

        return control;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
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
    public boolean isVisible() {
        // INVISIBLE and GONE both count as not visible.
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean isVisible) {
        Boolean hardVisible = this._hardVisible;

        try {
            // Requests are ignored while a hard visibility is stored; the listener is not called
            // either.
            if (hardVisible == null) {
                if (isVisible) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    // Hiding uses GONE, so the box also gives up its space in the parent layout.
                    this.setVisibility(View.GONE);
                }

                if (this._visibleChanged != null) {
                    this._visibleChanged.visibleChanged(isVisible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void removeControl(IControl control) {
        this.removeView((View) control);
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;

        // Example: setEnabled(true) was requested, then setCanBeEnabled(false) disables the view
        // while _enabled stays true; setCanBeEnabled(true) then re-enables it.
        if (_canBeEnabled)
            this.enable(this._enabled);
        else
            this.enable(false);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // The request is remembered even when the gate is closed, so a later setCanBeEnabled(true)
        // applies it.
        if (_hardEnabled == null) {
            this._enabled = isEnabled;

            if (this._canBeEnabled) {
                this.enable(isEnabled);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean isEnabled) {
        this._hardEnabled = null;
        this.setEnabled(isEnabled);
        // setEnabled runs after the old lock is cleared and before the hard value is stored,
        // because it only applies while _hardEnabled is null. After that, ordinary setEnabled
        // calls are ignored.
        this._hardEnabled = isEnabled;
    }

    @Override
    public void setHardVisible(Boolean isVisible) {
        // setVisible only acts while _hardVisible is null, so the new value is applied only if no
        // hard value was stored before; afterwards ordinary setVisible calls are ignored.
        this.setVisible(isVisible);
        this._hardVisible = isVisible;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Only margin-capable params receive the stored margin; other params pass through
        // unchanged.
        if ((_margin != null) && (params instanceof MarginLayoutParams))
        {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
            marginLayoutParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }
        super.setLayoutParams(params);
    }

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    @Override
    public void setMinHeight(Unit value) {
        _minHeight = value;

        // value must be non-null, since its length is read immediately and scaled to pixels for
        // the view's minimum height.
        this.setMinimumHeight(
                DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit value) {
        _minWidth = value;

        this.setMinimumWidth(
                DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged eventHandler) {
        this._enabledChanged = eventHandler;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck eventHandler) {
        /* Nie zaimplementowane */
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged eventHandler) {
        this._visibleChanged = eventHandler;
    }

    private void enable(boolean isEnabled) {
        // Calls the LinearLayout implementation directly, bypassing this class's setEnabled
        // override and its hard and can-be-enabled checks.
        super.setEnabled(isEnabled);

        // Exceptions from the enabled listener are routed to ExceptionHandler rather than
        // propagating to the caller.
        try {
            if (this._enabledChanged != null) {
                this._enabledChanged.enabledChanged(isEnabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }
}
