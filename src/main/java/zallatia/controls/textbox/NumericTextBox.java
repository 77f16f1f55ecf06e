/*
 * Numeric text box that keeps a BigDecimal value and its displayed text in step. Every text
 * change, typed or set by code, first passes _precisionFilter, which drops edits that break the
 * number pattern, the fraction precision, the min/max range or the digit limit; onTextChanged then
 * parses the new text back into _decimal. Code setters store a value, raise _setFromCode so
 * onTextChanged skips listener notifications, and write text produced by getControlText. A
 * Keyboard registered through setKeyboard drives the box through the KeyboardSupport callbacks,
 * which either send key events into the same filter path or compute a new value with
 * setValueIfValid.
 */
package zallatia.controls.textbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.keyboard.Key;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements KeyboardSupport so a Keyboard set with setKeyboard can target this box once
 * focusChanged registers it on focus gain.
 */
public class NumericTextBox extends BaseTextBox implements KeyboardSupport
{
    /**
     * Used by checkLength so only digits count toward the limit: "-12,34" counts as 4.
     */
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("\\D");

    /**
     * Removed before matching in parseStringValue and setValueIfValid.
     */
    private static final Pattern WHITE_CHARACTERS_PATTERN = Pattern.compile("\\s");
    /**
     * Shared matcher, reset before each use. It accepts an optional minus, then digits with an
     * optional '.' or ',' and optional fraction digits, or a separator followed by digits: "12",
     * "12.", "-1,5" and ".5" match; "-" and "1.2.3" do not.
     */
    private static final Matcher NUMERIC_MATCHER = Pattern.compile("(^(-?([0-9]+(\\.|\\,)?[0-9]*)|-?((\\.|\\,)?[0-9]+))$)").matcher("");
    /**
     * Matches partial entries that are not yet numbers, such as "-", ",", "0." or "-0,". The
     * filter lets them through while typing, and onFocusChanged clears them.
     */
    private static final Matcher SPECIAL_MATCHER = Pattern.compile("(^(-?0?(\\.|\\,)|-)$)").matcher("");

    /**
     * The source side of TextUtils.replace: each '.' becomes the entry of _destDecimalSeparator.
     */
    private static final String[] SOURCE_DECIMAL_SEPARATOR = {"."};
    /**
     * Maximum count of digits, sign and separator excluded, that checkLength accepts.
     */
    private static final int MAX_NUMERIC_LENGTH = 15;

    /**
     * Current value; null stands for an empty box. It is reparsed from the text on every change,
     * so it follows what is shown.
     */
    private BigDecimal _decimal;
    /**
     * Fraction digits in decimal mode; getPrecisionInternal reads null as 2 and ignores this field
     * in integer mode.
     */
    protected Integer _precision;
    private boolean _isDecimal;
    private boolean _hasPercentFormat;
    /**
     * When true, dispatchTouchEvent drops every touch without passing it on.
     */
    private boolean _blockTouchEvents;
    /**
     * Locale decimal separator, set once by initDecimalSeparator and unboxed by the decimal key
     * listeners.
     */
    private Character _decimalSeparator;
    /**
     * Separator followed by '-', the sequence the text watcher rewrites.
     */
    private String _commaMinus;
    private String[] _destDecimalSeparator;
    /**
     * Null bound means no upper limit in checkRange; likewise null _minValue means no lower limit.
     */
    private BigDecimal _maxValue;
    private BigDecimal _minValue;
    /**
     * Set by setHighlight and cleared by clearHighlight; hasSelection reports this flag, not the
     * editor's actual selection.
     */
    private boolean _isHighlighted;
    protected Keyboard _keyboard;
    /**
     * Decides whether a separator typed over a lone separator is dropped or turned into '-' in
     * _precisionFilter.
     */
    private boolean _usingCustomKeyboard;
    protected NumberKeyListener _decimalNumberFilter;
    protected NumberKeyListener _decimalOnlyNaturalNumberFilter;
    protected NumberKeyListener _numberFilter;
    protected NumberKeyListener _numberOnlyNaturalFilter;
    protected boolean _onlyNatural;
    /**
     * True while code writes the text, so onTextChanged skips notifications; onTextChanged resets
     * it after each change and focus gain resets it too.
     */
    protected boolean _setFromCode;
    private String _customFormat;
    /**
     * Applied only in getStringValue; the displayed text is not affected.
     */
    protected boolean _trimTrailingZeros;
    /**
     * When true, losing focus rewrites the text from _decimal in its formatted form.
     */
    protected boolean _updateControlTextOnFocusLoss = true;
    /**
     * setMaxValue and setMinValue clear these flags, so setIsDecimal replaces only bounds still on
     * their defaults.
     */
    protected boolean _useDefaultMaxValue = true;
    protected boolean _useDefaultMinValue = true;

    /**
     * Returning null accepts an edit unchanged, "" drops the inserted text, and any other text is
     * inserted in its place. The checks run on the whole text the edit would produce, not on the
     * inserted slice alone.
     */
    private final InputFilter _precisionFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            CharSequence result = null;

            try
            {
                // Only the characters being inserted; dest holds the text before the edit.
                CharSequence enteredText = source.subSequence(start, end);

                String controlText = dest.toString();

                boolean hasDot = controlText.contains(ValueFormatter.getDecimalSeparator());
                boolean enteredDot = enteredText.toString().contains(ValueFormatter.getDecimalSeparator());

                // In decimal mode, when the locale separator is not '.' and the box has no
                // separator yet, a typed '.' becomes the locale separator, so "1.5" is stored as
                // "1,5" in a comma locale. If the inserted text also holds the formatter's
                // separator, grouping separators are stripped first.
                if (_isDecimal && !hasDot && enteredText.toString().contains(".") && _decimalSeparator != '.')
                {
                    if (enteredDot)
                    {
                        enteredText = TextUtils.replace(ValueFormatter.stripGroupingSeparator(enteredText), SOURCE_DECIMAL_SEPARATOR, _destDecimalSeparator);
                    }
                    else
                    {
                        enteredText = TextUtils.replace(enteredText, SOURCE_DECIMAL_SEPARATOR, _destDecimalSeparator);
                    }
                }

                // A separator typed into a box holding only a separator is dropped with a custom
                // keyboard; otherwise '-' is inserted in its place.
                if (hasDot && enteredDot && !_onlyNatural && controlText.length() == 1)
                {
                    if (_usingCustomKeyboard)
                    {
                        result = "";
                    }
                    else
                    {
                        result = "-";
                    }
                }
                else
                {
                    // Builds the candidate text as if enteredText replaced dstart..dend.
                    StringBuilder newTextBuilder = new StringBuilder(controlText.substring(0, dstart));
                    newTextBuilder.append(enteredText);
                    newTextBuilder.append(controlText.substring(dend));
                    String newText = newTextBuilder.toString();

                    // The fraction-length check is skipped for edits at position 0, which includes
                    // whole-text writes made with setText. With precision 2 and text "1,23",
                    // typing "4" at the end gives three fraction digits and is dropped.
                    if ((hasDot || enteredDot) && dstart > 0)
                    {
                        int separatorIndex = newText.indexOf(ValueFormatter.getDecimalSeparator());
                        if (separatorIndex != -1)
                        {
                            String decimalString = newText.substring(separatorIndex + 1);
                            int decimalLength = decimalString.length();

                            if (decimalLength > getPrecisionInternal())
                            {
                                result = "";
                            }
                        }
                    }

                    if (result == null)
                    {
                        String textWithoutSpaces = ValueFormatter.getNumericString(newText).toString();
                        // A complete number must stay inside the range and the digit limit: with a
                        // max of 100, typing "1" after "10" gives 101 and is dropped.
                        boolean match = NUMERIC_MATCHER.reset(textWithoutSpaces).find();

                        if (match)
                        {
                            if (!checkRange(textWithoutSpaces))
                            {
                                result = "";
                            }

                            if (!checkLength(textWithoutSpaces))
                            {
                                result = "";
                            }
                        }
                        else
                        {
                            // Text that is not a complete number passes only as a partial entry
                            // such as "-"; anything else is dropped. A deletion has empty source
                            // text, so returning "" still deletes, and removing text is never
                            // blocked here.
                            boolean specialMatch = SPECIAL_MATCHER.reset(textWithoutSpaces).find();
                            if (!specialMatch)
                            {
                                result = "";
                            }
                        }
                    }

                    if (result == null)
                    {
                        // Accepted input is returned with grouping separators stripped and '.'
                        // mapped to the locale separator; the value the code formats for a read-only
                        // box keeps its grouping, as lists show it.
                        result = TextUtils.replace(_setFromCode && !isEnabled() ? enteredText : ValueFormatter.stripGroupingSeparator(enteredText),
                                SOURCE_DECIMAL_SEPARATOR, _destDecimalSeparator);
                    }
                }
            }
            catch (Exception ex)
            {
                // Result is still null here, so after an exception the edit is accepted as typed.
                ExceptionHandler.handleException(ex);
            }

            return result;
        }
    };

    private boolean _emptyDefaultValue;

    public NumericTextBox(Context context)
    {
        this(context, Style.Normal);
    }

    public NumericTextBox(Context context, @NonNull Style style)
    {
        this(context, style, false);
    }

    public NumericTextBox(Context context, boolean emptyDefaultValue)
    {
        this(context, Style.Normal, emptyDefaultValue);
    }

    /**
     * Every constructor ends here. _emptyDefaultValue must be set before initialize, which uses it
     * to start from null or from zero.
     */
    public NumericTextBox(Context context, @NonNull Style style, boolean emptyDefaultValue)
    {
        super(context, style);

        _emptyDefaultValue = emptyDefaultValue;

        initialize();
    }

    /**
     * Collapses the selection to the end of the text.
     */
    public void clearHighlight()
    {
        if (_isHighlighted)
        {
            int length = getText().length();

            Selection.setSelection(getText(), length, length);
            _isHighlighted = false;
        }
    }

    /**
     * Each ACTION_UP toggles the whole-text highlight, so one tap selects everything and the next
     * tap removes the selection. A blocked touch returns false and never reaches super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean handled;

        if (_blockTouchEvents)
        {
            handled = false;
        }
        else
        {
            handled = super.dispatchTouchEvent(event);

            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_UP:
                {
                    switchHighlightState();
                    break;
                }
            }
        }

        return handled;
    }

    public BigDecimal getBigDecimalValue()
    {
        return _decimal;
    }

    /**
     * The value is stored unscaled; getControlText rounds it for display, and onTextChanged then
     * reparses that text, so _decimal ends up holding the shown value. If the formatted text fails
     * the range or length checks, _precisionFilter turns it into empty text, which is read as zero
     * or null.
     */
    public void setBigDecimalValue(BigDecimal value) throws Exception
    {
        _decimal = value;
        _setFromCode = true;

        String controlText = getControlText();

        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Returns the raw field, which can be null even though 2 is used in that case.
     */
    public Integer getDigitPrecision()
    {
        return _precision;
    }

    public void setDigitPrecision(Integer value)
    {
        _precision = value;
    }

    /**
     * Same BigDecimal as getBigDecimalValue; no double conversion takes place.
     */
    public BigDecimal getDoubleValue()
    {
        return getBigDecimalValue();
    }

    public void setDoubleValue(BigDecimal value) throws Exception
    {
        setBigDecimalValue(value);
    }

    @Override
    public View getEditView()
    {
        return this;
    }

    /**
     * BigDecimal.intValue drops the fraction and keeps only the low 32 bits for values outside the
     * int range.
     */
    public Integer getIntegerValue()
    {
        return (_decimal != null) ? (_decimal.intValue()) : (null);
    }

    /**
     * Rescaled to the current precision before display, so 5 in decimal mode with precision 2
     * becomes 5.00.
     */
    public void setIntegerValue(Integer value) throws Exception
    {
        if (value == null)
        {
            _decimal = null;
        }
        else
        {
            _decimal = new BigDecimal(value);
            _decimal = setupDecimalScale(_decimal);
        }

        _setFromCode = true;

        String controlText = getControlText();

        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    public BigDecimal getMaxValue()
    {
        return _maxValue;
    }

    /**
     * An explicit bound survives later setIsDecimal calls; null removes the limit.
     */
    public void setMaxValue(BigDecimal maxValue)
    {
        _maxValue = maxValue;
        _useDefaultMaxValue = false;
    }

    public BigDecimal getMinValue()
    {
        return _minValue;
    }

    public void setMinValue(BigDecimal minValue)
    {
        _minValue = minValue;
        _useDefaultMinValue = false;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener)
    {

    }

    /**
     * Trailing zeros are trimmed only here and only when _trimTrailingZeros is set.
     */
    public String getStringValue()
    {
        String text = getTextValue();
        if (text != null && _trimTrailingZeros)
        {
            text = trimTrailingZeros(text);
        }

        return text;
    }

    /**
     * Non-numeric text parses to zero or null, and percent text is divided by 100. Only
     * "StringValue" is reported here, while the other setters report all five properties.
     */
    public void setStringValue(String value) throws Exception
    {
        _setFromCode = true;

        String text;

        if (value == null)
        {
            _decimal = null;
            text = "";
        }
        else
        {
            setupValue(value);
            text = getControlText();
        }

        setTextKeepState(text);

        onPropertyChange("StringValue", value);
    }

    @Override
    public boolean hasSelection()
    {
        return _isHighlighted;
    }

    public boolean isDecimal()
    {
        return _isDecimal;
    }

    public boolean isHasPercentFormat()
    {
        return _hasPercentFormat;
    }

    public void setHasPercentFormat(boolean hasPercentFormat)
    {
        _hasPercentFormat = hasPercentFormat;
    }

    public boolean isHighlighted()
    {
        return _isHighlighted;
    }

    /**
     * Adds one using 34-digit precision and applies the result only if it passes the range and
     * digit checks; an empty box is left alone.
     */
    @Override
    public void onAddOneKeyPressed(@NonNull Key key)
    {
        if (_decimal != null)
        {
            BigDecimal newValue = _decimal.add(BigDecimal.ONE, MathContext.DECIMAL128);
            setValueIfValid(newValue);
        }
    }

    /**
     * Backspace, separator and digit keys become key events, so they pass the key listener and
     * _precisionFilter like typed input.
     */
    @Override
    public void onBackspaceKeyPressed(@NonNull Key key)
    {
        sendKeyCodeEvent(key.getKeycode());
    }

    @Override
    public void onDecimalSeparatorKeyPressed(@NonNull Key key)
    {
        sendKeyCodeEvent(key.getKeycode());
    }

    @Override
    public void onDownKeyPressed(@NonNull Key key)
    {

    }

    @Override
    public void onNumericKeyPressed(@NonNull Key key)
    {
        sendKeyCodeEvent(key.getKeycode());
    }

    /**
     * Zero, an empty box and natural-only mode keep the sign unchanged.
     */
    @Override
    public void onSignChangeKeyPressed(@NonNull Key key)
    {
        if (_decimal != null && _decimal.signum() != 0 && !_onlyNatural)
        {
            BigDecimal newValue = _decimal.negate();
            setValueIfValid(newValue);
        }
    }

    /**
     * Without allowNegative it subtracts only from values of at least 1, so 0.5 stays 0.5 and the
     * result never drops below zero.
     */
    @Override
    public void onSubtractOneKeyPressed(@NonNull Key key, boolean allowNegative)
    {
        if (_decimal != null && (allowNegative || _decimal.compareTo(BigDecimal.ONE) >= 0))
        {
            BigDecimal newValue = _decimal.subtract(BigDecimal.ONE, MathContext.DECIMAL128);
            setValueIfValid(newValue);
        }
    }

    @Override
    public void onUpKeyPressed(@NonNull Key key)
    {

    }

    /**
     * Routed through setHighlight so the highlight flag stays in step with the selection.
     */
    @Override
    public void selectAll()
    {
        setHighlight();
    }

    public void setBlockTouchEvents(boolean blockTouchEvents)
    {
        _blockTouchEvents = blockTouchEvents;
    }

    /**
     * Writing getControlText right after storing the format shows the current value in that
     * format, without notifying listeners.
     */
    public void setCustomFormat(String customFormat)
    {
        _customFormat = customFormat;

        // The value already shown takes the new format.
        _setFromCode = true;
        setTextKeepState(getControlText());
    }

    /**
     * Acts only when the setting changes: turning it on empties a box showing zero, and turning it
     * off shows zero in an empty box.
     */
    public void setEmptyDefaultValue(boolean emptyDefaultValue)
    {
        boolean changed = _emptyDefaultValue != emptyDefaultValue;

        _emptyDefaultValue = emptyDefaultValue;

        if (changed)
        {
            if ((_emptyDefaultValue && _decimal != null && _decimal.compareTo(BigDecimal.ZERO) == 0) ||
                    (!_emptyDefaultValue && _decimal == null))
            {
                _decimal = _emptyDefaultValue ? null : BigDecimal.ZERO;

                try
                {
                    _setFromCode = true;

                    setTextKeepState(getControlText());
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Repeated calls with the same state do nothing. An existing SpannableString gets the span in
     * place; other text is copied first.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (getIsEnabled() != enabled)
        {
            super.setEnabled(enabled);

            // Disabled text is drawn in the style's disabled text color.
            if (!enabled)
            {
                CharSequence text = getText();
                if (text != null && text.length() > 0)
                {
                    SpannableString spannable;
                    if (text instanceof SpannableString)
                    {
                        spannable = (SpannableString) text;
                    }
                    else
                    {
                        spannable = new SpannableString(text);
                    }

                    ForegroundColorSpan foregroundColorSpan =
                            new ForegroundColorSpan((Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled));
                    spannable.setSpan(foregroundColorSpan, 0, text.length(), 0);

                    setTextKeepState(spannable);
                }
            }
        }
    }

    /**
     * Always passes the state to super, even when unchanged. Color changes happen only when
     * disabling and only when textColor is given.
     */
    public void setFakeEnabled(boolean enabled, Integer textColor)
    {
        super.setEnabled(enabled);

        if (!enabled && textColor != null)
        {
            CharSequence text = getText();
            if (text != null && text.length() > 0)
            {
                SpannableString spannable;
                if (text instanceof SpannableString)
                {
                    spannable = (SpannableString) text;
                }
                else
                {
                    spannable = new SpannableString(text);
                }

                // Alpha 120 of 255 draws the given color at about 47 percent opacity.
                int disableColor = Color.argb(120, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(disableColor);
                spannable.setSpan(foregroundColorSpan, 0, text.length(), 0);

                setTextKeepState(spannable);
            }
        }
    }

    /**
     * Lets a caller suppress notifications for the next text change; onTextChanged clears it
     * again.
     */
    public void setFromCode(boolean value)
    {
        _setFromCode = value;
    }

    public void setHighlight()
    {
        Selection.setSelection(getText(), 0, getText().length());
        _isHighlighted = true;
    }

    /**
     * Setting the input type installs the platform's own key listener, so the NumberKeyListener
     * for the current mode is set again afterward.
     */
    @Override
    public void setInputType(int type)
    {
        super.setInputType(type);

        setupKeyboard();
    }

    /**
     * Also swaps the default bounds: decimal and integer modes use different RoundUtils limits
     * unless the caller set explicit ones.
     */
    public void setIsDecimal(boolean isDecimal)
    {
        _isDecimal = isDecimal;

        int inputType;

        if (_isDecimal)
        {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        else
        {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        setInputType(inputType);
        _lastInputType = inputType;

        if (_useDefaultMaxValue)
        {
            _maxValue = isDecimal() ? RoundUtils.DefaultDecimalMaxValue : RoundUtils.DefaultMaxValue;
        }

        if (_useDefaultMinValue)
        {
            _minValue = isDecimal() ? RoundUtils.DefaultDecimalMinValue : RoundUtils.DefaultMinValue;
        }
    }

    /**
     * A non-null keyboard switches the box to custom-keyboard mode, which changes how
     * _precisionFilter treats a doubled separator.
     */
    public void setKeyboard(Keyboard keyboard)
    {
        _keyboard = keyboard;

        if (_keyboard != null)
        {
            _usingCustomKeyboard = true;

            int inputType = getInputType();

            inputType |= InputType.TYPE_NULL;

            setInputType(inputType);
        }

        setupFilters();
    }

    @Override
    public void setMaxLength(int maxLength)
    {
        super.setMaxLength(maxLength);

        setupFilters();
    }

    /**
     * Takes effect by choosing a key listener without the '-' character.
     */
    public void setOnlyNatural(boolean value)
    {
        _onlyNatural = value;

        setupKeyboard();
    }

    public void setTrimTrailingZeros(boolean trim)
    {
        _trimTrailingZeros = trim;
    }

    public void setUpdateControlTextOnFocusLoss(boolean updateControlTextOnFocusLoss)
    {
        _updateControlTextOnFocusLoss = updateControlTextOnFocusLoss;
    }

    public void setUsingCustomKeyboard(boolean usingCustomKeyboard)
    {
        _usingCustomKeyboard = usingCustomKeyboard;
    }

    /**
     * Does nothing while the box is disabled.
     */
    public void switchHighlightState()
    {
        if (isEnabled())
        {
            if (_isHighlighted)
            {
                clearHighlight();
            }
            else
            {
                setHighlight();
            }
        }
    }

    /**
     * With a custom keyboard, gaining focus makes this box the keyboard's target and hides the
     * system soft input.
     */
    @Override
    protected void focusChanged(boolean focused) throws Exception
    {
        if (_keyboard != null && focused)
        {
            _keyboard.setKeyboardSupport(this);
            _inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        super.focusChanged(focused);
    }

    /**
     * Runs only when a validation listener is set and the value is not null; decimal mode
     * validates the BigDecimal, integer mode the truncated int.
     */
    @Override
    protected PropertyValidation getControlPropertyValidation() throws Exception
    {
        PropertyValidation propertyValidation = null;

        if (_onControlValidation != null)
        {
            String propertyName;
            Number value;

            if (isDecimal())
            {
                propertyName = "BigDecimalValue";
                value = getBigDecimalValue();
            }
            else
            {
                propertyName = "IntegerValue";
                value = getIntegerValue();
            }

            if (value != null)
            {
                propertyValidation = _onControlValidation.validateControlProperty(this, propertyName, value);
            }
        }

        return propertyValidation;
    }

    /**
     * Digit limit for checkLength; subclasses can override it.
     */
    protected int getMaxNumericLength()
    {
        return MAX_NUMERIC_LENGTH;
    }

    /**
     * Gaining focus clears _setFromCode so user edits notify listeners, and the system keyboard is
     * forced only without a custom one.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if (focused)
        {
            _setFromCode = false;

            if (_keyboard == null)
            {
                _inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
            }
        }
        else if (_updateControlTextOnFocusLoss)
        {
            // Nonempty text on focus loss is rewritten from _decimal in formatted form, and
            // formatted text that is only a partial entry such as "-" becomes empty.
            if (getText().length() > 0)
            {
                try
                {
                    _setFromCode = true;

                    String text = getControlText();

                    if (SPECIAL_MATCHER.reset(text).find())
                    {
                        text = "";
                    }

                    setTextKeepState(text);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        // The highlight is dropped on every focus loss, whether or not the text was rewritten.
        if (!focused)
        {
            clearHighlight();
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        super.onTextChanged(text, start, before, after);

        // _decimal always follows the visible text, whatever set it, read without its grouping.
        setupValue(ValueFormatter.stripGroupingSeparator(text).toString());

        // Only user edits reach the listeners. The flag is cleared after every change, so one code
        // write suppresses exactly one change.
        if (!_setFromCode)
        {
            try
            {
                notifyPropertyChanged();

                if (_valueChanged != null)
                {
                    _valueChanged.valueChanged();
                }

                if (_controlExtension != null)
                {
                    _controlExtension.hideError();
                }

                if (_onTextChanged != null)
                {
                    _onTextChanged.changed(text.toString());
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        _setFromCode = false;
    }

    /**
     * Picks one of four listeners from decimal mode and natural-only mode; they differ only in
     * accepting '-' and the separator.
     */
    protected void setupKeyboard()
    {
        if (_isDecimal)
        {
            if (_onlyNatural)
            {
                setKeyListener(_decimalOnlyNaturalNumberFilter);
            }
            else
            {
                setKeyListener(_decimalNumberFilter);
            }
        }
        else
        {
            if (_onlyNatural)
            {
                setKeyListener(_numberOnlyNaturalFilter);
            }
            else
            {
                setKeyListener(_numberFilter);
            }
        }
    }

    /**
     * Null text passes. "-1234,56" has 6 digits against the limit of getMaxNumericLength.
     */
    private boolean checkLength(String text)
    {
        boolean result = true;

        if (text != null)
        {
            String checkString = NON_DIGIT_PATTERN.matcher(text).replaceAll("");

            int length = checkString.length();

            int max = getMaxNumericLength();

            if (length <= max)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Empty text passes. Percent text is divided by 100 before comparing, so the bounds apply to
     * the stored value: 50 in percent mode is checked as 0.5.
     */
    private boolean checkRange(String text)
    {
        boolean result = true;

        if (!text.isEmpty())
        {
            BigDecimal value = parseStringValue(text);

            if (value != null)
            {
                result = checkRange(value);
            }
        }

        return result;
    }

    /**
     * compareTo ignores scale, so 5.00 equals a bound of 5 and both ends are inclusive.
     */
    private boolean checkRange(@NonNull BigDecimal value)
    {
        boolean isLessOrEqualMaxValue = _maxValue == null || value.compareTo(_maxValue) != 1;
        boolean isGreaterOrEqualMinValue = _minValue == null || !(value.compareTo(_minValue) == -1);

        return isLessOrEqualMaxValue && isGreaterOrEqualMinValue;
    }

    /**
     * Percent values get neither the custom format nor trimming. Otherwise the custom format wins;
     * without one, trailing zeros are trimmed.
     */
    private String formatValue(@NonNull BigDecimal value)
    {
        String result;

        if (!_hasPercentFormat)
        {
            if (_customFormat != null)
            {
                result = ValueFormatter.formatBigDecimalValue(value, _customFormat);
            }
            else
            {
                result = trimTrailingZeros(value.toPlainString());
            }
        }
        else
        {
            result = value.toPlainString();
        }

        return result;
    }

    /**
     * Integer mode rounds to no fraction digits. Percent mode multiplies by 100 and rounds half
     * up, so 0.12345 at precision 2 shows 12.35. Otherwise the value is rounded to the precision,
     * but a code-set value that would lose digits keeps three when the precision is below 3, e.g.
     * 1.2345 at precision 2 shows three fraction digits.
     */
    private String getControlText()
    {
        String result;

        if (_decimal == null)
        {
            result = "";
        }
        else
        {
            BigDecimal decimal;

            if (!_isDecimal)
            {
                decimal = _decimal.setScale(0, RoundUtils.Round);
            }
            else
            {
                if (_hasPercentFormat)
                {
                    decimal = _decimal.multiply(BigDecimal.valueOf(100)).setScale(getPrecisionInternal(), RoundingMode.HALF_UP);
                }
                else
                {
                    decimal = _decimal.setScale(getPrecisionInternal(), RoundUtils.Round);

                    if (_setFromCode && decimal.compareTo(_decimal) != 0 && getPrecisionInternal() < 3)
                    {
                        decimal = _decimal.setScale(3, RoundUtils.Round);
                    }
                }
            }

            result = formatValue(decimal);
        }

        return result;
    }

    /**
     * Decimal mode defaults to 2 digits; integer mode always uses 0.
     */
    private int getPrecisionInternal()
    {
        int precision;

        if (_isDecimal)
        {
            precision = (_precision != null) ? _precision : 2;
        }
        else
        {
            precision = 0;
        }

        return precision;
    }

    /**
     * Read once from the default locale; later calls keep the first value.
     */
    private void initDecimalSeparator()
    {
        if (_decimalSeparator == null)
        {
            Locale currentLocale = Locale.getDefault();
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
            _decimalSeparator = symbols.getDecimalSeparator();
            _destDecimalSeparator = new String[]{String.valueOf(_decimalSeparator)};
            StringBuilder builder = new StringBuilder(2);
            builder.append(_decimalSeparator).append("-");

            _commaMinus = builder.toString();
        }
    }

    /**
     * The decimal listeners unbox _decimalSeparator on each call, so initDecimalSeparator must run
     * first; initialize keeps that order.
     */
    private void initFilterKeyboard()
    {
        _decimalNumberFilter = new NumberKeyListener()
        {
            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            }

            @NonNull
            @Override
            protected char[] getAcceptedChars()
            {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', _decimalSeparator};
            }
        };

        _decimalOnlyNaturalNumberFilter = new NumberKeyListener()
        {
            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            @NonNull
            @Override
            protected char[] getAcceptedChars()
            {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', _decimalSeparator};
            }
        };

        _numberFilter = new NumberKeyListener()
        {
            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            }

            @NonNull
            @Override
            protected char[] getAcceptedChars()
            {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'};
            }
        };

        _numberOnlyNaturalFilter = new NumberKeyListener()
        {
            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_NUMBER;
            }

            @NonNull
            @Override
            protected char[] getAcceptedChars()
            {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
            }
        };
    }

    /**
     * Order matters: setIsDecimal reinstalls a key listener, so the listeners must exist first.
     * setMaxValue and setMinValue clear the default flags, so those flags are raised again
     * afterward.
     */
    private void initialize()
    {
        setCursorVisible(false);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        initDecimalSeparator();
        initFilterKeyboard();

        setIsDecimal(false);
        setMaxValue(RoundUtils.DefaultMaxValue);
        setMinValue(RoundUtils.DefaultMinValue);
        setDigitPrecision(2);

        _useDefaultMaxValue = true;
        _useDefaultMinValue = true;

        if (_emptyDefaultValue)
        {
            _decimal = null;
        }
        else
        {
            _decimal = setupDecimalScale(BigDecimal.ZERO);
        }

        // Shows the starting value, empty or zero, through the normal filter and text-change path.
        setTextKeepState(getControlText());

        setSelectAllOnFocus(true);

        setupFilters();

        setupTextChangedListener();
    }

    /**
     * Reports all five value properties at once. toBigInteger and intValue drop the fraction
     * toward zero, so -2.7 reports -2.
     */
    private void notifyPropertyChanged() throws Exception
    {
        BigInteger bigIntValue;
        Integer intValue;
        String stringValue;

        if (_decimal == null)
        {
            bigIntValue = null;
            intValue = null;
            stringValue = null;
        }
        else
        {
            bigIntValue = _decimal.toBigInteger();
            intValue = _decimal.intValue();
            stringValue = getTextValue();
        }

        onPropertyChange("BigDecimalValue", _decimal);
        onPropertyChange("DoubleValue", _decimal);
        onPropertyChange("BigIntegerValue", bigIntValue);
        onPropertyChange("IntegerValue", intValue);
        onPropertyChange("StringValue", stringValue);
    }

    /**
     * Both ',' and '.' count as separator, so "-1,5" gives -1.5. Percent text is divided by 100,
     * "50" giving 0.5. Text that is not a full number, including "" and "-", gives null or zero.
     */
    private BigDecimal parseStringValue(String text)
    {
        BigDecimal result;

        boolean match;

        String textWithoutSpaces = WHITE_CHARACTERS_PATTERN.matcher(text).replaceAll("");
        match = NUMERIC_MATCHER.reset(textWithoutSpaces).find();

        if (match)
        {
            String formattedValue = textWithoutSpaces.replace(',', '.');

            if (_hasPercentFormat)
            {
                result = new BigDecimal(formattedValue).divide(BigDecimal.valueOf(100), RoundUtils.RoundMathContext);
            }
            else
            {
                result = new BigDecimal(formattedValue);
            }
        }
        else
        {
            result = (_emptyDefaultValue) ? null : BigDecimal.ZERO;
        }

        return result;
    }

    /**
     * Only a key-down is sent; it goes through dispatchKeyEvent like a key on the system keyboard.
     */
    private void sendKeyCodeEvent(int keyCode)
    {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        dispatchKeyEvent(event);
    }

    /**
     * Range and digit checks use the plain string, so exponent notation cannot slip past the
     * length limit. A value that fails is ignored silently. _setFromCode is not raised, so
     * listeners hear about the change.
     */
    private void setValueIfValid(@NonNull BigDecimal newValue)
    {
        String textWithoutSpaces = WHITE_CHARACTERS_PATTERN.matcher(newValue.toPlainString()).replaceAll("");

        if (checkRange(newValue) && checkLength(textWithoutSpaces))
        {
            _decimal = newValue;
            setTextKeepState(getControlText());
        }
    }

    /**
     * Rounds half up to the current precision; in integer mode 2.5 becomes 3.
     */
    private BigDecimal setupDecimalScale(BigDecimal value)
    {
        BigDecimal result;

        if (value != null)
        {
            int scale = getPrecisionInternal();

            result = value.setScale(scale, RoundingMode.HALF_UP);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * setFilters replaces the whole filter list, so afterward only _precisionFilter is installed.
     */
    private void setupFilters()
    {
        InputFilter[] filters = new InputFilter[]{_precisionFilter};

        setFilters(filters);
    }

    private void setupTextChangedListener()
    {
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            // Text holding the separator directly followed by '-' gets its first character
            // replaced by '-'.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.toString().contains(_commaMinus))
                {
                    s.replace(0, 1, "-");
                }
            }
        };

        addTextChangedListener(textWatcher);
    }

    private void setupValue(String text)
    {
        _decimal = parseStringValue(text);
    }

    /**
     * Trims only text that holds the formatter's separator, so "100" stays whole. With '.' as
     * separator, "3.500" becomes "3.5" and "3.000" becomes "3". The scan stops at index 0.
     */
    private String trimTrailingZeros(String text)
    {
        int length = text.length();
        int pos = length - 1;

        if (text.contains(ValueFormatter.getDecimalSeparator()))
        {
            while (pos > 0)
            {
                if (text.charAt(pos) == '0')
                {
                    pos--;
                }
                else
                {
                    break;
                }
            }

            if (text.charAt(pos) == ValueFormatter.getDecimalSeparatorChar())
            {
                pos--;
            }
        }

        String result = text.substring(0, pos + 1);

        return result;
    }
}
