/*
 * Acts as a button built on a LinearLayout that holds other controls, with the same style and
 * enable and visibility lock scheme as the image button. Each constructor first records the
 * padding the view was inflated with, then initialize centres the content, makes the panel
 * clickable, applies the default style and rebalances the vertical padding. From then on the
 * public setPadding adds any new padding on top of the recorded originals. When a weight is set,
 * layout params are rebuilt as weighted LinearLayout params after each setLayoutParams call.
 */
package zallatia.controls.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IButton;
import zallatia.controls.R;

import java.util.UUID;

public class PanelButton extends LinearLayout implements IControl,
                                                         IControlContainer,
                                                         IButton
{
    private static final ButtonStyle DefaultButtonStyle = ButtonStyle.Silver;
    private final UUID               _guid              = UUID.randomUUID();

    private ButtonStyle              _buttonStyle;
    private boolean                  _canBeEnabled      = true;
    /**
     * Captured just after the super constructor, so they hold the padding from the attributes.
     * They are captured before initialize changes anything.
     */
    private int                      _orginalBottomPadding;
    private int                      _orginalLeftPadding;
    private int                      _orginalRightPadding;
    private int                      _orginalTopPadding;
    private Unit                     _minHeight;
    private Unit                     _minWidth;
    private Object                   _value;
    private Boolean                  _hardEnabled;
    private Boolean                  _hardVisible;
    /**
     * Null means setupLayoutParams leaves the params alone.
     */
    private Float                    _weight;
    private boolean                  _enabled           = true;
    /**
     * Starts at 0, which is View.VISIBLE. So setViewGone(false) before any hiding call shows the
     * panel.
     */
    private int                      _visiblityState;
    private OnEnabledChanged         _enabledChanged;
    private OnVisibleChanged         _visibleChanged;

    public PanelButton(Context context) {
        super(context);
        getOrginalPadding();
        initialize();
    }

    public PanelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getOrginalPadding();
        initialize();
    }

    // <editor-fold defaultstate="collapsed"
    // desc="IControlContainer">
    @Override
    public void addControl(IControl control,
            ControlLayoutInfo controlLayoutInfo)
            throws LibraryException {
        // The control must be a View, or the cast throws ClassCastException. It is passed with
        // this layout's orientation to ControlExtension.createExtendedView, and whatever comes
        // back is added.
        View controlView = (View) control;
        controlView = ControlExtension.createExtendedView(getContext(),
                controlView,
                getOrientation());
        // The check is on the returned view. Receiving an EditText makes the whole panel
        // focusable, including in touch mode.
        if (controlView instanceof EditText) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        addView(controlView);
    }

    @Override
    public void clear() {
        removeAllViews();
    }

    @Override
    public void removeControl(IControl control) {
        removeView((View) control);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed"
    // desc="IButton">
    @Override
    public ButtonStyle getButtonStyle() {
        return _buttonStyle;
    }

    public void setButtonStyle(ButtonStyle style) {
        if (_buttonStyle == null
                || _buttonStyle.equals(style) == false) {
            _buttonStyle = style;
            updateButtonStyle();
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed"
    // desc="IControl">
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance()
                .scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent;
        IControl result;

        result = null;
        parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance()
                .scaleDipLength(getMeasuredWidth()));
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
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible;

        hardVisible = _hardVisible;
        try {
            if (hardVisible == null) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;

        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    /**
     * Unlike the image button, this changes no alpha or clickable flag. Clickability stays as
     * initialize set it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // Cleared before applying, so the guard lets the new value through, then stored.
        _hardEnabled = null;
        // The call goes to the setEnabled(boolean) override through unboxing.
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Applied before storing. While an earlier hard visibility exists, the new value is stored
        // but not shown.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The super call comes first, so that setupLayoutParams reads the new params through
        // getLayoutParams.
        super.setLayoutParams(params);
        setupLayoutParams();
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        setMinimumHeight(DisplayMeasure.getInstance()
                .scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinHeight(int height) {
        // Wraps the raw number in a Unit so that it takes the same DisplayMeasure scaling as the
        // Unit overload.
        setMinHeight(new Unit(height));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance()
                .scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        // brak
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Example: an inflated left padding of 8 and setPadding(4, 0, 0, 0) give a left padding of
        // 12. The private setPadding calls super directly, so the originals are not added there.
        super.setPadding(_orginalLeftPadding + left,
                _orginalTopPadding + top,
                _orginalRightPadding + right,
                _orginalBottomPadding + bottom);
    }

    /**
     * Does nothing while a hard visibility is set, and never calls the visibility listener. A
     * second hiding call records GONE, so the following restore leaves the panel hidden.
     */
    public void setViewGone(boolean gone) {
        if (_hardVisible == null) {
            if (gone) {
                _visiblityState = getVisibility();
                setVisibility(GONE);
            } else {
                setVisibility(_visiblityState);
            }
        }
    }

    /**
     * Applies at once when params exist. Otherwise it waits for the next setLayoutParams call.
     */
    public void setWeight(float weight) {
        _weight = weight;
        setupLayoutParams();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed"
    // desc="Metody prywatne">
    private void enable(boolean enabled) {
        // Exceptions thrown by the listener are handled, so a failing listener cannot interrupt
        // the state change.
        super.setEnabled(enabled);
        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void getOrginalPadding() {
        _orginalLeftPadding = getPaddingLeft();
        _orginalRightPadding = getPaddingRight();
        _orginalTopPadding = getPaddingTop();
        _orginalBottomPadding = getPaddingBottom();
    }

    /**
     * Style and padding run after the original padding has been recorded by the constructor.
     */
    private void initialize() {
        setGravity(Gravity.CENTER);
        setClickable(true);

        setButtonStyle(DefaultButtonStyle);
        setPadding();
    }

    private void setPadding() {
        int setLeft;
        int setTop;
        int setRight;
        int setBottom;

        setLeft = getPaddingLeft();
        setTop = getPaddingTop();
        setRight = getPaddingRight();
        setBottom = getPaddingBottom();

        // Keeps only the difference between top and bottom, on the side that was larger. Example:
        // top 10 and bottom 4 give top 6 and bottom 0. Top 4 and bottom 10 give top 0 and bottom
        // 6. Equal values zero both. Left and right are kept.
        int diff = setTop - setBottom;

        if (diff > 0) {
            setTop = Math.abs(diff);

            setBottom = 0;
        } else {
            setTop = 0;
            setBottom = Math.abs(diff);

        }

        super.setPadding(setLeft, setTop, setRight, setBottom);
    }

    private void setupLayoutParams() {
        ViewGroup.LayoutParams oryginalLayoutParams;

        oryginalLayoutParams = getLayoutParams();

        if (_weight != null && oryginalLayoutParams != null) {
            LinearLayout.LayoutParams linearLayoutParams;
            // Width, height and weight go into new LinearLayout params. The margins are copied
            // when the old params carry them, and super is used so this method is not re-entered.
            linearLayoutParams = new LinearLayout.LayoutParams(oryginalLayoutParams.width,
                    oryginalLayoutParams.height,
                    _weight);
            if (oryginalLayoutParams instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) oryginalLayoutParams;
                linearLayoutParams.setMargins(marginLayoutParams.leftMargin,
                        marginLayoutParams.topMargin,
                        marginLayoutParams.rightMargin,
                        marginLayoutParams.bottomMargin);
            }
            super.setLayoutParams(linearLayoutParams);
        }
    }

    private void updateButtonStyle() {
        ButtonStyleFactory.setupButtonForStyle(this);
    }
    // </editor-fold>
}
