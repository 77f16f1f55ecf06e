/*
 * A divider view that paints a DividerDrawable chosen by its DividerStyle and takes part in the
 * IControl tree. setLayoutParams keeps only width and height and forces a height of 2 pixels for
 * most styles. Once setStyle has changed the style, it ignores further calls. setEnabled and
 * setVisible do nothing while a hard value is stored by setHardEnabled or setHardVisible;
 * otherwise they notify the registered listener. The sizes reported by getControlWidth and
 * getControlHeight come from the last measure pass.
 */
package zallatia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;

import java.util.UUID;

public class VerticalSpacer
        extends View
        implements IControl {

    private final UUID _guid = UUID.randomUUID();
    private boolean _ignoreSetingLayoutParams;
    private Object _value;
    private Unit _minHeight;
    private Unit _minWidth;

    public VerticalSpacer(Context context) {
        this(context, DividerStyle.Standard, Gravity.NO_GRAVITY);
    }

    public VerticalSpacer(Context context, DividerStyle style) {
        this(context, style, Gravity.NO_GRAVITY);
    }

    public VerticalSpacer(Context context, DividerStyle style, int backgroundgravity) {
        super(context);
        _style = style;
        _background = new DividerDrawable(context, _style);

        // Only TOP or BOTTOM is passed to the drawable. Any other gravity, including the
        // NO_GRAVITY default, leaves the drawable's own setting.
        if (backgroundgravity == Gravity.BOTTOM || backgroundgravity == Gravity.TOP) {
            _background.setGravity(backgroundgravity);
        }

        // _style and _background must be set first, because initialize applies layout params that
        // switch on _style and use the drawable's height.
        initialize();
    }

    public VerticalSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);

        _style = DividerStyle.Standard;
        _background = new DividerDrawable(context, _style);
        initialize();
    }

    public VerticalSpacer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _style = DividerStyle.Standard;
        _background = new DividerDrawable(context, _style);
        initialize();
    }

    @Override
    public Unit getControlHeight() {
        // Reads the measured height, so this is 0 before the first measure pass. The value goes
        // through DisplayMeasure.scaleDipLength before it is wrapped.
        Unit result = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
        return result;
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value) {
        setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;

        ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        Unit result = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
        return result;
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
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object obj) {
        _value = obj;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Skipped entirely while a hard visibility is stored. false maps to GONE, so the spacer
        // also gives up its layout space. Exceptions from the change or from the listener go to
        // ExceptionHandler instead of the caller.
        if (_hardVisible == null) {
            try {
                if (visible == true) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {

    }

    @Override
    public void setEnabled(boolean value) {
        if (_hardEnabled == null) {
            // Only the listener call is guarded, so an exception from super.setEnabled reaches the
            // caller. The listener fires even when the value does not change.
            super.setEnabled(value);

            try {
                if (_enabledChanged != null) {
                    _enabledChanged.enabledChanged(value);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean value) {
        // The old lock is cleared and the value applied before _hardEnabled is stored, so this
        // call passes the gate. The Boolean is unboxed, so null is not accepted.
        _hardEnabled = null;
        setEnabled(value);
        _hardEnabled = value;
    }

    @Override
    public void setHardVisible(Boolean value) {
        // The stored lock is not cleared first, so once a hard visibility exists, later calls
        // replace it without changing the current visibility.
        setVisible(value);
        _hardVisible = value;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Set by setStyle after a style change. From then on every call returns here and the view
        // keeps its current params object.
        if (_ignoreSetingLayoutParams) {
            return;
        }

        if (params != null) {
            // The listed styles keep the requested height. Every other style, including Standard,
            // gets 2 pixels, and that height is written into the caller's params object.
            switch (_style) {
                case TurquoiseBlue:
                case ErrorBottomBar:
                case ActionBarBackground:
                case WhiteWizardProgress:
                case ErrorList:
                case WarningBottomBar:
                case YellowWizardInactiveStepIndicator:
                case DarkReplicationSeparatorLine:
                case LightGreyAboutProgramSeparatorLine:
                    break;
                default:
                    params.height = 2;
                    break;
            }
        }

        // Only width and height are copied into new LinearLayout params, so margins, weight and
        // gravity on the given params are dropped.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params.width, params.height);
        super.setLayoutParams(layoutParams);
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {
        _enabledChanged = value;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck value) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        _visibleChanged = value;
    }

    public void setStyle(DividerStyle style) {
        Boolean isChanged = !_style.equals(style);
        _style = style;

        if (isChanged) {
            _background = new DividerDrawable(getContext(), _style);
            setBackground(_background);

            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            // The height of 3 is then filtered by setLayoutParams: most styles end at 2 and the
            // listed ones keep 3. On a later style change the ignore flag is already set, so only
            // this in-place write of 3 reaches the view's params.
            layoutParams.height = 3;

            this.setLayoutParams(layoutParams);

            _ignoreSetingLayoutParams = true;
            invalidate();
        }
    }

    public void setBottomLineColor(int linecolor) {
        // Forwards to the current drawable. A style change builds a new drawable, so colors set
        // before it are not carried over.
        _background.setBottomLineColor(linecolor);
    }

    public void setTopLineColor(int linecolor) {
        _background.setTopLineColor(linecolor);
    }

    protected DividerStyle _style;
    protected DividerDrawable _background;
    /**
     * Null means no lock. Any stored Boolean makes the matching setter ignore calls.
     */
    private Boolean _hardEnabled;
    private IControl.OnEnabledChanged _enabledChanged;
    private Boolean _hardVisible;
    private IControl.OnVisibleChanged _visibleChanged;

    private void initialize() {
        // For the default styles, setLayoutParams overrides this height to 2, so the drawable's
        // own height is used only for the listed styles.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _background.getHeight()));
        setBackground(_background);
    }
}
