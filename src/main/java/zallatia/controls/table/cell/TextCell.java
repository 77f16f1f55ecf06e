/*
 * Shows a table column as text through the inherited label. Number columns also get a FakeTextBox,
 * which is visible only while the cell is selected, editable and visible. Clicks go to one
 * internal listener, which calls the external handler first and then, for selected non-numeric
 * cells, opens an EditTextDialog. Text edited in the text box or saved from the dialog is passed
 * to the OnTextChanged handler. The text box listener is detached while code sets the text itself,
 * so those updates raise no change events.
 */
package zallatia.controls.table.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.FieldType;
import zallatia.common.IColumnInfo;
import zallatia.common.SpannableTextUtils;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.textbox.BaseTextBox;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.textbox.Style;

import java.math.BigDecimal;

public class TextCell extends TableCell {

    // Fields
    protected Integer _behaviorTextColor;

    /**
     * Highlight is drawn only when this flag is set and the cell is selected.
     */
    private boolean _highlightText;

    /**
     * Created on first use; numeric cells never get one.
     */
    private EditTextDialog _editTextDialog;

    /**
     * External handler; setOnClickListener stores it here instead of registering it, and
     * handleClick calls it first.
     */
    private View.OnClickListener _onClick;

    private OnTextChanged _onTextChanged;

    /**
     * True only for Number columns, and then _textBox is always a FakeTextBox.
     */
    private boolean _isNumeric;

    private boolean _isDecimal;

    /**
     * False while the constructor runs, so text changes during setup do not remeasure a view that
     * is not yet laid out.
     */
    private boolean _isInitialized;

    // View

    private final BaseTextBox _textBox;

    // Events Handler

    /** Click listener */
    private final View.OnClickListener _onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Exceptions from the click path go to ExceptionHandler instead of leaving the
                // view callback.
                handleClick(v);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    // Event raised on text changed in TextBox view.
    private final OnTextChanged _textChanged = new OnTextChanged() {

        @Override public void changed(String newText) throws Exception {
            // The external handler runs first; highlight and size are then updated for the new
            // text.
            handleTextChange(newText);

            if (_highlightText) {
                // Highlight is applied again because a text change replaces the highlighted text.
                setupHightlight(isSelected());
            }

            // Set new size according to text change
            if(_isInitialized) {
                measureSelf();
            }
        }
    };

    private final zallatia.controls.dialog.OnClickListener _editTextDialogSaveClick = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View sender) throws Exception {
            // Sends the dialog's text as a change event; handleEditTextDialogSaveClick always
            // returns true.
            return handleEditTextDialogSaveClick();
        }
    };

    // Constructor

    // Creates new instance of the Text Cell. Numeric columns get a text box; other columns use the label only.
    public TextCell(Context context, IColumnInfo columnInfo, boolean isTableEditMode) {
        super(context, columnInfo, isTableEditMode);

        BaseTextBox textBox;
        FakeTextBox fakeTextBox;

        // Select proper type of text box
        switch (columnInfo.getColumnType()) {
            case Number:
                // The numeric text box is configured before it is stored in the final field.
                fakeTextBox = new FakeTextBox(context);
                initializeNumericTextBox(columnInfo, fakeTextBox);
                textBox = fakeTextBox;
                _isNumeric = true;
                break;
            default:
                // Other column types have no text box, so the methods below that touch it return
                // early or skip it.
                textBox = null;
                break;
        }

        _textBox = textBox;

        // Runs after _textBox is assigned, because initialize reads it.
        initialize();

        _isInitialized = true;
    }

    // Property

    public Integer getBehaviorTextColor() {
        return _behaviorTextColor;
    }

    /**
     * Sets the text color on the cell, then on the text box if it exists, then on the label.
     */
    public void setBehaviorTextColor(Integer colorRGB) {
        _behaviorTextColor = colorRGB;
        // pass color to child components
        if (_textBox != null) {
            _textBox.setBehaviorTextColor(_behaviorTextColor);
        }
        _label.setBehaviorTextColor(_behaviorTextColor);
    }

    public BaseTextBox getTextBox() {
        return _textBox;
    }

    public boolean isDecimal() {
        return _isDecimal;
    }

    public boolean isHighlightText() {
        return _highlightText;
    }

    public boolean isNumeric() {
        return _isNumeric;
    }

    // Control manually measure his size
    @SuppressLint("WrongCall")
    public void measureSelf()
    {
        // The current width and height are upper bounds; before the first layout both are 0.
        int wms = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int hms = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        // Calls onMeasure and onLayout directly instead of measure and layout, hence the WrongCall
        // suppression.
        onMeasure(wms, hms); // Call measure on self
        onLayout(false, 0, 0, 0, 0); // Call layout on self manually
    }

    @Override
    public void setDisplayValue(CharSequence value) throws Exception {

        // The base class updates the displayed value first; the text box is changed only if it
        // exists.
        super.setDisplayValue(value);

        if(_textBox == null) {
            return;
        }

        // The listener is detached so that setting the value here raises no text-changed event.
        _textBox.setOnTextChanged(null);

        if(_isNumeric) {
            FakeTextBox fakeTextBox = (FakeTextBox)_textBox;
            // A null value becomes null text.
            fakeTextBox.setText(value != null ? value.toString() : null);
        } else {
            _textBox.setTextValue(value);
        }

        _textBox.setOnTextChanged(_textChanged);
    }

    /**
     * Only stores the flag; the highlight changes on the next selection or text change.
     */
    public void setHightlightText(boolean value) {
        _highlightText = value;
    }

    // -------------------
    // ITableCell Implementation

    @Override
    public void setOnClickListener(View.OnClickListener value) {
        // The view's own listener, registered in initialize through super, stays in place.
        _onClick = value;
    }

    // Set the new handler Text change event
    public void setOnTextChanged(OnTextChanged value) {
        _onTextChanged = value;
    }

    @Override
    public void setSelected(boolean value) {

        final boolean readOnly = isReadOnly();

        if(_textBox != null) {

            // For a visible cell the text box shows only when it is editable and selected, and the
            // label shows otherwise. For example, a selected read-only cell shows the label and
            // hides the text box.
            _textBox.setVisibility(_isVisible && !readOnly && value ? VISIBLE: GONE);
            _label.setVisibility(_isVisible && (readOnly || !value) ? VISIBLE : GONE);

            // The numeric box cannot take real focus, so it gets fake focus instead.
            if(_textBox instanceof FakeTextBox) {
                ((FakeTextBox)_textBox).setFakeFocus(!readOnly && value);
            } else if(!readOnly && value && !isSelected()) {
                _textBox.requestFocus();
            }

            if(!readOnly) {
                setupHightlight(value);
            }
        }

        super.setSelected(value);
    }

    /**
     * Reads the dialog text and forwards it as a String, or null when there is none.
     */
    protected boolean handleEditTextDialogSaveClick() throws Exception {
        CharSequence value = getEditTextDialog().getTextValue();
        handleTextChange(value == null ? null : value.toString());
        return true;
    }

    private EditTextDialog getEditTextDialog() {
        // Numeric cells get null here, which stops handleClick from opening a dialog.
        if(_editTextDialog == null && !_isNumeric) {
            _editTextDialog = new EditTextDialog(getContext(),
                    getColumnInfo().getHeader(),
                    _editTextDialogSaveClick
            );
        }

        return _editTextDialog;
    }

    // Raise click event
    private void handleClick(View view) {

        // The external handler runs on every click, even when no dialog opens afterwards.
        if(_onClick != null) {
            _onClick.onClick(view);
        }

        // Show the edit dialog for a selected cell; read-only cells show it disabled, and only when they have a value.
        boolean visible = isVisible();
        boolean readOnly = isReadOnly();
        CharSequence displayValue = getDisplayValue();
        EditTextDialog editTextDialog = getEditTextDialog();

        if(!isSelected() || editTextDialog == null ) {
            return;
        }

        // A read-only cell opens the dialog only when it has a value to show.
        if(readOnly && displayValue.length() == 0) {
            return;
        }

        if(!visible) {
            return;
        }

        try {
            editTextDialog.setTextValue(displayValue);
            editTextDialog.showDialog();
            // Read-only cells show the dialog with editing disabled.
            editTextDialog.setEnabled(!readOnly);
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    // Raise text change event
    private void handleTextChange(String newText) throws Exception {
        // With no handler set, the new text is dropped.
        if(_onTextChanged != null) {
            _onTextChanged.changed(newText);
        }
    }

    // Initialize textbox
    private void initialize() {

        // Set the new instance to listen for the clicks on "View"
        super.setOnClickListener(_onClickListener);

        // Cells without a text box only get the internal click listener.
        if(_textBox == null) {
            return;
        }

        // Mini style and wrap-content size; the box stays hidden until setSelected shows it, and
        // it allows several lines.
        _textBox.setStyle(Style.Mini);
        _textBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Add textbox to control
        addView(_textBox);

        _textBox.setVisibility(GONE);
        _textBox.setSingleLine(false);

        // If a max value limit is set then use it
        IColumnInfo columnInfo = getColumnInfo();
        ColumnAttributes columnAttrCollection = columnInfo.getColumnAttributes();

        if(columnAttrCollection != null) {
            ColumnAttribute maxAttr = columnAttrCollection.getAttribute(ColumnAttributeType.MaxValue.getValue());

            if(maxAttr != null) {
                // new BigDecimal throws NumberFormatException on non-numeric text; the cast is
                // valid because only Number columns reach this point.
                String maxValue = maxAttr.getValue();
                // The attribute bounds the numeric value, as on a numeric text box; fractional
                // bounds such as "99.5" are kept.
                ((FakeTextBox) _textBox).setMaxValue(new BigDecimal(maxValue));
            }
        }

        // The change listener is attached last, after all setup is done.
        _textBox.setOnTextChanged(_textChanged);
    }

    // Initialize textbox
    private void initializeNumericTextBox(IColumnInfo columnInfo, FakeTextBox fakeTextBox) {
        // Pass informations to text box
        FieldType fieldType = columnInfo.getFieldType();
        // A null field type counts as not decimal.
        _isDecimal = fieldType != null && fieldType.equals(FieldType.Decimal);

        fakeTextBox.setIsDecimal(_isDecimal);
        fakeTextBox.setEmptyDefaultValue(true);
        fakeTextBox.setUpdateControlTextOnFocusLoss(false);
        // The box cannot take focus, which is why setSelected gives it fake focus instead of
        // calling requestFocus.
        fakeTextBox.setFocusable(false);
        fakeTextBox.setFocusableInTouchMode(false);
        fakeTextBox.setBlockTouchEvents(true);
    }

    // Setup hightlight for text box
    private void setupHightlight(boolean value) {

        // Highlight needs both the selection and the highlight flag.
        boolean selected = value && _highlightText;

        if(_isNumeric) {
            FakeTextBox fakeTextBox = (FakeTextBox)_textBox;

            if(selected) {
                fakeTextBox.setHighlight();
            } else {
                fakeTextBox.clearHighlight();
            }

            // Existing background spans are cleared first, so spans do not pile up on repeated
            // calls; empty text gets no span.
            Editable text = _textBox.getText();

            if(text != null && text.length() > 0) {
                SpannableTextUtils.clearBackgroundColorSpans(text);

                if (selected) {
                    BackgroundColorSpan bkgSpan = new BackgroundColorSpan(CustomColor.HIGHLIGH_COLOR);
                    // One span covers the whole text, from 0 to its length, with flags 0.
                    text.setSpan(bkgSpan, 0, text.length(), 0);
                }
            }
        } else {
            CharSequence text = _textBox.getText();
            SpannableString spannable = new SpannableString(text);
            BackgroundColorSpan bkgSpan = new BackgroundColorSpan(selected ? CustomColor.HIGHLIGH_COLOR : Color.TRANSPARENT);
            spannable.setSpan(bkgSpan, 0, text.length(), 0);
            _textBox.setOnTextChanged(null);
            _textBox.setText(spannable);
            _textBox.setOnTextChanged(_textChanged);
        }
    }
}
