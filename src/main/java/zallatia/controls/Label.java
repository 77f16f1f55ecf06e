/*
 * A themed text label that keeps its raw text apart from what it shows: an optional prefix is put
 * in front for display, while getText and getTextValue return the text without it. Numeric values
 * are held in one BigDecimal behind the integer, double and BigDecimal accessors, and a date value
 * sits beside it. Each typed value setter goes through notifyPropertyChanged, which formats the
 * number or, failing that, the date, pushes the result into setTextValue and fires a property
 * change for each typed value. Enabled and visible state can be pinned by hard values that make
 * the ordinary setters do nothing, and the text color follows the enabled state and an optional
 * behavior color. Bindings and their validation info are kept in a list for the binding framework.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.OnControlValidation;
import zallatia.common.ValueFormatter;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBehaviorTextColor;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnValueChanged;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Label extends TextView implements IBindingSupport, IValidationInfoSupport, ITextView, IBehaviorTextColor {

    /**
     * Date shown only while _decimal is null; a set number takes precedence in
     * notifyPropertyChanged.
     */
    private Date _dateValue;
    /**
     * Text without the prefix; this is what getText and getTextValue return, not the displayed
     * text.
     */
    private CharSequence _textValue;
    /**
     * Single backing value for the integer, double and BigDecimal accessors.
     */
    private BigDecimal _decimal;
    /**
     * Plain value for getValue and setValue; setting it does not change the shown text.
     */
    private Object _value;
    /**
     * Created lazily by getFormat with the default locale; its fraction digits follow _precision.
     */
    private NumberFormat _format;
    private DateFormat _dateFormat;
    /**
     * Fraction digits used for number formatting; 0 until setDigitPrecision is called.
     */
    private int _precision;
    /**
     * When non-null, numbers and dates are formatted through ValueFormatter instead of the default
     * formats.
     */
    private String _valueFormat;
    /**
     * When non-null, onDraw paints a rounded background in this color behind the text.
     */
    private Integer _backgroundRoundColor;
    private Paint _backgroundPaint;
    private Paint _backgroundRoundPaint;
    /**
     * Layout weight applied by setupLayoutParams; null leaves the layout params alone.
     */
    private Float _weight;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;
    private OnValueChanged _valueChanged;
    /**
     * When false, numbers are formatted with no forced trailing zeros.
     */
    private boolean _canSetMinimumFractionDigits = true;
    /**
     * Overrides the themed text color when non-null, in both the enabled and the disabled state.
     */
    protected Integer _behaviorTextColor;
    /**
     * Reused by onDraw on every frame, so no Rect is allocated while drawing.
     */
    protected Rect _bounds = new Rect();
    protected RectF _boundsF = new RectF();
    private int _shadowColor;
    private float _shadowRadius;
    private float _shadowXOffset;
    private float _shadowYOffset;
    /**
     * False keeps the view disabled whatever setEnabled asks; _enabled still records the requested
     * state.
     */
    private boolean _canBeEnabled = true;
    /**
     * Last enabled state requested through setEnabled, restored when setCanBeEnabled(true) is
     * called.
     */
    private boolean _enabled = true;
    /**
     * Both colors come from the theme in initialize; _textColor can later be replaced with
     * setTextColor.
     */
    private int _disabledTextColor;
    private int _textColor;
    private boolean _isPrintMode;
    /**
     * When true, the view is hidden whenever it has no text.
     */
    private boolean _autoHide;
    /**
     * Shown in front of the text but never stored in _textValue.
     */
    private String _prefix;

    private static final int NoMinFractionDigits = 0;

    /**
     * Live list returned by getBindings; clearBindings calls clearBinding on each entry before
     * emptying it.
     */
    private final List<Binding> _bindings;
    /**
     * Random id made per instance and returned by getObjectId.
     */
    private final UUID _guid;
    private final PropertyChangeHandler _propertyChangeHandler;

    private Unit _minWidth;
    private Unit _minHeight;

    /**
     * When non-null, setEnabled is ignored; set through setHardEnabled.
     */
    private Boolean _hardEnabled;
    /**
     * When non-null, setVisible and setViewGone are ignored; set through setHardVisible.
     */
    private Boolean _hardVisible;
    /**
     * When true, onDragEvent reports every drag event as handled without passing it on.
     */
    private boolean _dragEventDisabled;

    /**
     * Style id looked up for ControlType.Label in the theme by initialize.
     */
    private static final int LABEL_STYLE_ID = 1;

    /**
     * All three constructors set the same state. The shadow defaults are black at alpha 192 of
     * 255, with offsets scaled through DisplayMeasure, and they only show once showShadow(true) is
     * called. initialize() runs last, after the base TextView is built.
     */
    public Label(Context context) {
        super(context);

        _bindings = new ArrayList<>();
        _guid = UUID.randomUUID();
        _propertyChangeHandler = new PropertyChangeHandler(this);

        _shadowColor = Color.argb(192, 0, 0, 0);
        _shadowRadius = 1.f;
        _shadowXOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);
        _shadowYOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);

        initialize();
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);

        _bindings = new ArrayList<>();
        _guid = UUID.randomUUID();
        _propertyChangeHandler = new PropertyChangeHandler(this);

        _shadowColor = Color.argb(192, 0, 0, 0);
        _shadowRadius = 1.f;
        _shadowXOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);
        _shadowYOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);

        initialize();
    }

    public Label(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _bindings = new ArrayList<>();
        _guid = UUID.randomUUID();
        _propertyChangeHandler = new PropertyChangeHandler(this);

        _shadowColor = Color.argb(192, 0, 0, 0);
        _shadowRadius = 1.f;
        _shadowXOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);
        _shadowYOffset = DisplayMeasure.getInstance().scalePixelLength(0.67f);

        initialize();
    }

    // <editor-fold defaultstate="collapsed" desc="Methods">
    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }

    @Override
    public void afterLostFocus() {
    }

    @Override
    public void clearBindings() {
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }

        _bindings.clear();
    }

    public BigDecimal getBigDecimalValue() {
        return _decimal;
    }

    /**
     * Updates the shown text and fires all value property changes, even when the value is
     * unchanged.
     */
    public void setBigDecimalValue(BigDecimal value) throws Exception {
        _decimal = value;
        notifyPropertyChanged();
    }

    @Override
    public List<Binding> getBindings() {
        // Returns the live list, so changes made by the caller affect this control.
        return _bindings;
    }

    @Override
    public Unit getControlHeight() {
        // Based on the measured height, which is 0 before the first measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The id is stored as a view tag under R.id.controlIdentifier; null comes back if none was
        // set.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        // Null when the parent view does not implement IControl, including when there is no
        // parent.
        IControl result = null;

        ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public Date getDateValue() {
        return _dateValue;
    }

    /**
     * The date is shown only while _decimal is null, because notifyPropertyChanged formats the
     * number first.
     */
    public void setDateValue(Date date) throws Exception {
        _dateValue = date;
        notifyPropertyChanged();
    }

    public Integer getDigitPrecision() {
        // Boxed from an int field, so this never returns null.
        return _precision;
    }

    public void setDigitPrecision(int value) {
        // Only the format changes; the current text is not reformatted until a value setter runs
        // again.
        _precision = value;
        updatePrecision();
    }

    /**
     * Same backing value as getBigDecimalValue.
     */
    public BigDecimal getDoubleValue() {
        return _decimal;
    }

    public void setDoubleValue(BigDecimal value) throws Exception {
        _decimal = value;
        notifyPropertyChanged();
    }

    public Integer getIntegerValue() {
        Integer result;

        if (_decimal == null) {
            result = null;
        } else {
            // intValue drops the fraction, so 3.9 gives 3, and values outside the int range lose
            // their high bits.
            result = _decimal.intValue();
        }

        return result;
    }

    public void setIntegerValue(Integer value) throws Exception {
        if (value == null) {
            _decimal = null;
        } else {
            _decimal = new BigDecimal(value);
        }

        notifyPropertyChanged();
    }

    @Override
    public boolean getIsPrintMode() {
        return _isPrintMode;
    }

    @Override
    public void setIsPrintMode(boolean isPrintMode) {
        _isPrintMode = isPrintMode;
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

    public String getPrefix() {
        return _prefix;
    }

    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    /**
     * Returns the text without the prefix, not the text TextView displays.
     */
    @Override
    public CharSequence getText() {
        return _textValue;
    }

    public Integer getTextColor() {
        return _textColor;
    }

    public void setTextColor(Integer color) {
        // A null color is ignored and the current text color stays.
        if (color != null) {
            setTextColor(color.intValue());
        }
    }

    public String getTextValue() {
        return _textValue != null ? _textValue.toString() : null;
    }

    @Override
    public void setTextValue(String text) throws Exception {
        setTextValue((CharSequence) text);
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        PropertyValidation propertyValidation;

        List<PropertyValidation> propertyValidationList = new ArrayList<>();

        if (_bindings != null) {
            for (Binding b : _bindings) {
                // Only bindings with a validated object and a non-null validation contribute; with
                // none, the list is empty.
                if (b.getValidatedObject() != null) {
                    propertyValidation = b.getValidation();

                    if (propertyValidation != null) {
                        propertyValidationList.add(propertyValidation);
                    }
                }
            }
        }

        return propertyValidationList;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        // Only stored; the shown text is not touched.
        _value = value;
    }

    public boolean isEllipsised() {
        boolean result = false;

        // getLayout() is null until the view has been laid out, and then the result is false.
        Layout layout = getLayout();

        if (layout != null) {
            int lines = layout.getLineCount();

            // Only the last line is checked for an ellipsis.
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // While a hard visibility is stored, the call is ignored and the listener is not told.
        Boolean b = _hardVisible;

        try {
            if (b == null) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                } else {
                    // Hidden means GONE, so the label also gives up its layout space.
                    setVisibility(View.GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            // Exceptions from the listener go to ExceptionHandler instead of reaching the caller.
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning true claims the event, so TextView's own drag handling is skipped while
        // disabled.
        return _dragEventDisabled ? true : super.onDragEvent(event);
    }

    @Override
    public void onError(Object additionalInfo) {
        // A reported error moves focus to this label.
        requestFocus();
    }

    @Override
    public void onPropertyChange(String property, Object value) {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    public void setBackgroundRoundColor(Integer backgroundRoundColor) {
        _backgroundRoundColor = backgroundRoundColor;
    }

    @Override
    public void setBehaviorTextColor(Integer colorRGB) {
        _behaviorTextColor = colorRGB;
        updateTextColor();
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        // The requested state is kept in _enabled, so turning this back on restores it.
        _canBeEnabled = value;

        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    public void setCanSetMinimumFractionDigits(boolean canSetMinimumFractionDigits) {
        _canSetMinimumFractionDigits = canSetMinimumFractionDigits;

        if (!_canSetMinimumFractionDigits) {
            // Turning this off takes effect right away; turning it on again only takes effect at
            // the next setDigitPrecision call.
            getFormat().setMinimumFractionDigits(NoMinFractionDigits);
        }
    }

    public void setDragEventDisabled(boolean dragEventDisabled) {
        _dragEventDisabled = dragEventDisabled;
    }

    public void setEnableAutoHide(boolean autoHide) {
        // Switching auto-hide off leaves the current visibility as it is.
        _autoHide = autoHide;

        if (autoHide) {
            setViewGone(!hasText());
        }
    }

    @Override
    public void setEnableValidation(boolean enable) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        Boolean b = _hardEnabled;

        // A stored hard value blocks the call, and the requested state is not remembered either.
        if (b == null) {
            _enabled = enabled;

            // When the control cannot be enabled, only _enabled is updated, for use later.
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The old lock is cleared and the value applied before the hard value is stored, because
        // setEnabled does nothing while _hardEnabled is non-null.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        setVisible(visible);
        _hardVisible = visible;
    }

    public void setLabelClickable(boolean clickable) {
        // The selector background is set whether clickable is true or false.
        setBackgroundResource(R.drawable.list_selector_background);
        super.setClickable(clickable);
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit is kept for getMinHeightAsUnit; its length is converted through DisplayMeasure
        // before TextView gets it.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    public void setOnValueChanged(OnValueChanged onValueChanged) {
        _valueChanged = onValueChanged;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setShadowColor(int color) {
        _shadowColor = color;
    }

    public void setShadowRadius(float radius) {
        _shadowRadius = radius;
    }

    public void setShadowXOffset(float offset) {
        _shadowXOffset = offset;
    }

    public void setShadowYOffset(float offset) {
        _shadowYOffset = offset;
    }

    @Override
    public void setStrikeThroughtText(boolean value) {
        int paintFlags;

        paintFlags = getPaintFlags();

        // For example, flags 0x01 become 0x11 with the strike flag (0x10) set, and clearing it
        // gives 0x01 again.
        if (value) {
            paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        }

        setPaintFlags(paintFlags);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The raw text is stored before the prefix is added, so getText never includes the prefix.
        _textValue = text;
        CharSequence tmpText = null;

        // With prefix "$ " and text "5" the view shows "$ 5"; with a prefix and null text it shows
        // "$ "; with no prefix the text is shown as given, null included.
        if (_prefix != null && _textValue != null) {
            tmpText = TextUtils.concat(_prefix, text);
        } else if (_prefix != null) {
            tmpText = _prefix;
        } else if (text != null) {
            tmpText = text;
        }

        super.setText(tmpText, type);

        // Visibility follows the raw text, so a prefix alone still counts as empty.
        if (_autoHide) {
            boolean hasText = hasText();
            setViewGone(hasText ? false : true);
        }
    }

    @Override
    public void setTextColor(int color) {
        // This becomes the enabled color; updateTextColor still prefers a behavior color when one
        // is set.
        _textColor = color;
        updateTextColor();
        onPropertyChange("TextColor", _textColor);
    }

    @Override
    public void setTextValue(CharSequence text) throws Exception {
        // super.setText still dispatches to the setText(CharSequence, BufferType) override above,
        // so the prefix and auto-hide apply here too.
        _textValue = text;
        super.setText(text);
        onPropertyChange("TextValue", text);

        // The listener runs on every call, including calls from notifyPropertyChanged, even when
        // the text is unchanged.
        if (_valueChanged != null){
            _valueChanged.valueChanged();
        }
    }

    @Override
    public void setTypeface(int style) {
        // The style picks the font from FontManager instead of deriving a style from the current
        // typeface.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The passed typeface is not used; only the style selects the font.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    public void setValueFormat(String valueFormat) {
        // Takes effect at the next value setter; the current text is not reformatted.
        _valueFormat = valueFormat;
    }

    public void setViewGone(boolean gone) {
        // Unlike setVisible, this does not call the visibility listener.
        Boolean b = _hardVisible;

        if (b == null) {
            if (gone) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    public void setWeight(Float weight) {
        _weight = weight;
        setupLayoutParams();
    }

    @Override
    public void showShadow(boolean shadow) {
        if (shadow) {
            // Uses the shadow settings current at this call; later setter calls need
            // showShadow(true) again to show.
            setShadowLayer(_shadowRadius, _shadowXOffset, _shadowYOffset, _shadowColor);
        } else {
            // A zero radius removes the shadow layer.
            setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a round color, only the ordinary TextView content is drawn.
        if (_backgroundRoundColor != null) {
            int roundValue;

            // The canvas clip bounds become the rectangle that is filled and outlined.
            canvas.getClipBounds(_bounds);

            _boundsF.set(_bounds);

            // Painted with the paint set up in initialize, whose alpha is 0.
            canvas.drawPaint(_backgroundPaint);

            _backgroundRoundPaint.setStyle(Paint.Style.FILL);
            // The result is stored back in the field, so each later draw starts from the already
            // adjusted color.
            _backgroundRoundColor = CustomColor.addAlpha(_backgroundRoundColor);
            _backgroundRoundPaint.setColor(_backgroundRoundColor);
            // The corner radius is a twelfth of the bottom edge, then scaled; for a bottom of 48
            // it starts from 4.
            roundValue = DisplayMeasure.getInstance().scalePixelLength((int) ((float) _bounds.bottom / 12));
            canvas.drawRoundRect(_boundsF, roundValue, roundValue, _backgroundRoundPaint);

            if (_backgroundRoundColor != 0 && _backgroundRoundColor != 16777216) {
                // The fill paint is switched to stroke for the outline; style and color are set
                // again at the top of the next draw.
                _backgroundRoundPaint.setStyle(Paint.Style.STROKE);
                _backgroundRoundPaint.setColor(0xFF000000);
                canvas.drawRoundRect(_boundsF, roundValue, roundValue, _backgroundRoundPaint);
            }
        }

        // Text is drawn after the rounded background, so it sits on top.
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // The text here is the full shown text, prefix included, unlike the value setTextValue
        // sends.
        onPropertyChange("TextValue", text);
    }

    // </editor-fold>

    private void enable(boolean enabled) {
        // The base state is changed first, so updateTextColor reads the new isEnabled().
        super.setEnabled(enabled);
        updateTextColor();

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

    }

    private DateFormat getDateFormat() {
        if (_dateFormat == null) {
            // Default-locale date format in the default style, made once and reused.
            _dateFormat = DateFormat.getDateInstance();
        }

        return _dateFormat;
    }

    private NumberFormat getFormat() {
        if (_format == null) {
            // updatePrecision calls getFormat again, which now returns this instance instead of
            // recursing.
            _format = NumberFormat.getInstance();
            updatePrecision();
        }

        return _format;
    }

    private boolean hasText() {
        String text;
        boolean hasText = false;

        text = getTextValue();

        // Null and empty text both count as no text; whitespace counts as text.
        if (text != null && !text.isEmpty()) {
            hasText = true;
        }

        return hasText;
    }

    private void initialize() {
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Label, LABEL_STYLE_ID);

        // The theme must give Integer values here; a missing text color fails when it is unboxed
        // into the int field.
        _disabledTextColor = (Integer) controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled);
        _textColor = (Integer) controlStyle.getProperty(PropertyType.TextColor);
        updateTextColor();

        Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor);

        setBackgroundColor(backgroundColor);

        _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _backgroundPaint.setStyle(Paint.Style.FILL);
        _backgroundRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _backgroundPaint.setColor(backgroundColor);
        // Alpha 0 makes this paint fully transparent, whatever backgroundColor is.
        _backgroundPaint.setAlpha(0);
    }

    private void notifyPropertyChanged() throws Exception {
        Integer intValue = null;
        CharSequence text = null;
        BigDecimal doubleValue;
        BigDecimal bigDecimalValue;
        Date dateValue = null;
        // One value feeds the integer, double and BigDecimal notifications.
        doubleValue = _decimal;
        bigDecimalValue = _decimal;

        // A number wins over a date; with neither set, the text becomes null and all four
        // properties are sent as null.
        if (_decimal != null) {
            intValue = _decimal.intValue();

            if (_valueFormat == null) {
                // For example, with precision 2 and minimum digits allowed, 3.5 shows as 3.50 in
                // an English locale, or 3.5 when minimum digits are off.
                text = getFormat().format(_decimal.doubleValue());
            } else {
                text = ValueFormatter.formatBigDecimalValue(_decimal, _valueFormat);
            }
        } else if (_dateValue != null) {
            dateValue = _dateValue;

            if (_valueFormat == null) {
                text = getDateFormat().format(_dateValue);
            } else {
                text = ValueFormatter.formatDateValue(_dateValue, _valueFormat);
            }
        }

        // setTextValue also fires TextValue and the value-changed listener before the four typed
        // notifications below.
        setTextValue(text);
        onPropertyChange("IntegerValue", intValue);
        onPropertyChange("DoubleValue", doubleValue);
        onPropertyChange("BigDecimalValue", bigDecimalValue);
        onPropertyChange("DateValue", dateValue);
    }

    private void setupLayoutParams() {
        ViewGroup.LayoutParams oryginalLayoutParams = getLayoutParams();

        // Without existing layout params, for example before the view is added to a parent, the
        // weight is only stored.
        if (_weight != null && oryginalLayoutParams != null) {
            // Only width and height are copied; margins and other fields of the old params are
            // dropped.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(oryginalLayoutParams.width, oryginalLayoutParams.height, _weight);

            super.setLayoutParams(linearLayoutParams);
        }
    }

    private void updatePrecision() {
        if (_canSetMinimumFractionDigits) {
            getFormat().setMinimumFractionDigits(_precision);
        } else {
            getFormat().setMinimumFractionDigits(NoMinFractionDigits);
        }

        // The maximum always equals _precision, so values are rounded to that many fraction
        // digits.
        getFormat().setMaximumFractionDigits(_precision);
    }

    private void updateTextColor() {
        // Enabled: the behavior color, else the theme color. Disabled: the theme disabled color,
        // or the behavior color with its top bit flipped, since subtracting Integer.MIN_VALUE
        // toggles bit 31; for example 0xFF336699 becomes 0x7F336699, lowering alpha from 255 to
        // 127.
        super.setTextColor(isEnabled() ? (_behaviorTextColor == null ? _textColor : _behaviorTextColor) : (_behaviorTextColor == null ? _disabledTextColor : (_behaviorTextColor - Integer.MIN_VALUE)));
    }
}
