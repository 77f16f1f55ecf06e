/*
 * Shows a row of one-character text fields that together hold a serial value, and moves focus
 * between them as the user types. Each field carries its index as a tag, and the focus listener
 * copies that index into _currentFieldOrdinal, which setFieldFocus uses to pick the next or
 * previous field. A non-empty text change moves focus forward, and a delete key released on an
 * empty field moves it back. Every text change ends with checkComplete telling the registered
 * listener whether all fields are filled.
 */
package zallatia.controls.textbox;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.events.OnValueChangedWithValue;

public class SerialTextBox extends LinearLayout {

    //region Constructors

    public SerialTextBox(Context context, int fieldsCount) {
        super(context);

        this._fieldsCount = fieldsCount;
        // One slot per field; a count of zero creates no fields, and a negative count throws here.
        this._fields = new TextBox[this._fieldsCount];

        final LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setPadding(Padding, 0, Padding, 0);

        addView(mainLayout);

        // Create input fields
        for (int i = 0; i < this._fieldsCount; i++) {
            final TextBox field = createField(context, i);
            mainLayout.addView(field);
            this._fields[i] = field;
        }

        // The control starts out disabled.
        setEnabled(false);
    }

    //endregion

    //region Public methods

    public String getSerial() {
        // The shared builder is cleared before each use, so the result holds only the current
        // field texts joined in field order; empty fields add nothing.
        this._builder.setLength(0);
        for (int i = 0; i < this._fieldsCount; i++) {
            this._builder.append(this._fields[i].getText().toString());
        }

        return this._builder.toString();
    }

    //endregion

    //region Events

    public void setOnSerialValueChnaged(OnValueChangedWithValue value) {
        this._onSerialValueChanged = value;
    }

    //endregion

    //region Private methods

    private StringBuilder _builder = new StringBuilder();

    private void checkComplete() {
        String serial = this.getSerial();
        // Each field holds at most one character, so the length reaches the field count only when
        // every field is filled: with four fields holding A, B, empty and D the serial is "ABD",
        // length 3, and false is reported.
        boolean isComplete = (serial != null && serial.length() == this._fieldsCount);

        // The flag is sent on every text change, not only when it flips; nothing happens if no
        // listener is set.
        if (this._onSerialValueChanged != null) {
            this._onSerialValueChanged.onValueChanged(isComplete);
        }
    }

    private TextBox createField(Context context, int ordinal) {
        final TextBox textBox = new TextBox(context);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FieldWith, ControlsConstant.MinimumNormalControlHeight);
        layoutParams.leftMargin = SideMargin;
        layoutParams.rightMargin = SideMargin;

        textBox.setLayoutParams(layoutParams);
        // One character per field is what lets checkComplete judge completeness by length alone.
        textBox.setMaxLength(1);
        textBox.setTextSize(18f);
        textBox.setGravity(Gravity.CENTER);
        textBox.setCursorVisible(false);
        // With the whole text selected on focus and on click, a typed character replaces the
        // existing one instead of being refused by the one-character limit.
        textBox.setSelectAllOnFocus(true);
        // The focus listener reads this index back.
        textBox.setTag(ordinal);

        textBox.setOnKeyListener(this._onKeyListener);
        textBox.setOnTextChanged(this._onTextChanged);
        textBox.setOnFocusChangeListener(this._focusChangeListener);
        textBox.setOnClickListener(this._onClickListener);

        return textBox;
    }

    /**
     * Forward from the last field hides the soft keyboard instead of moving, and backward from the
     * first field does nothing; with three fields, forward from 1 focuses 2, and forward from 2
     * hides the keyboard.
     */
    private void setFieldFocus(boolean directionForward) {
        final int ordinal = this._currentFieldOrdinal;

        if (directionForward) {
            if (ordinal >= 0 && ordinal < this._fieldsCount - 1) {
                this._fields[ordinal + 1].requestFocus();
            } else {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this._fields[ordinal].getWindowToken(), 0);
            }
        } else {
            if (ordinal > 0 && ordinal < this._fieldsCount) {
                this._fields[ordinal - 1].requestFocus();
            }
        }
    }

    //endregion

    //region Attributes

    private static final int FieldWith = DisplayMeasure.getInstance().scalePixelLength(32);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int SideMargin = DisplayMeasure.getInstance().scalePixelLength(2);

    private final int _fieldsCount;
    private final TextBox[] _fields;
    /**
     * Index of the field that last gained focus; it stays 0 until a field is focused.
     */
    private int _currentFieldOrdinal;

    private OnValueChangedWithValue _onSerialValueChanged;

    //endregion

    //region Listeners

    private View.OnFocusChangeListener _focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                final Integer ordinal = (Integer) v.getTag();
                if (ordinal != null) {
                    _currentFieldOrdinal = ordinal;
                }
            }
        }
    };

    private View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((TextBox) v).selectAll();
        }
    };

    private View.OnKeyListener _onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the release of the delete key is checked; if the field is empty at that point,
            // focus steps back one field.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    final String text = ((TextBox) v).getText().toString();
                    if (text == null || text.isEmpty()) {
                        setFieldFocus(false);
                    }
                }
            }

            // Returning false leaves the key to the field's normal handling.
            return false;
        }
    };

    private OnTextChanged _onTextChanged = new OnTextChanged() {
        @Override
        public void changed(String newValue) throws Exception {
            // Clearing a field does not move focus back; that is left to the delete-key listener.
            boolean directionForward = newValue != null && !newValue.isEmpty();

            if (directionForward) {
                setFieldFocus(directionForward);
            }

            checkComplete();
        }
    };

    //endregion
}
