/*
 * Provides a LinearLayout table cell bound to one column's info, holding a centred Label. In table
 * edit mode it also holds a second label that shows a red asterisk for required cells or a
 * comparison image. The read-only, invalid and after-choice flags become custom drawable states in
 * onCreateDrawableState. In edit mode, a StateListDrawable built once maps those states to
 * backgrounds; outside edit mode the background is plain white. onDraw adds two-pixel border lines
 * on the right and bottom edges, plus 3-pixel bars at top and bottom while the cell is in the
 * selected row.
 */
package zallatia.controls.table.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.Label;
import zallatia.controls.R;

public class TableCell extends LinearLayout {

    private final IColumnInfo _columnInfo;
    protected final Label _label;
    /**
     * Built on the first initializeBackground call in edit mode and reused by later calls.
     */
    private StateListDrawable _backgroundStateListDrawable;
    private CharSequence _displayValue;
    private boolean _inSelectedRow;
    private boolean _readOnly;
    private boolean _required;
    private boolean _isStateAfterChoice;
    private boolean _isValid = true;
    /**
     * Kept so setIsValid can tint the read-only background; being a mutate() copy, tinting it does
     * not change other users of the same resource.
     */
    private Drawable _readonlyStateDrawable;
    private Paint _verticalFirstPaint;
    private Paint _verticalSecondPaint;
    private Paint _horizontalFirstPaint;
    private Paint _horizontalSecondPaint;

    private final Paint _selectionPaint = new Paint();
    /**
     * Reused by each onDraw call to receive the clip bounds.
     */
    protected Rect _bounds = new Rect();
    protected boolean _drawBorderLines = true;
    protected boolean _isVisible = true;
    protected Label _requiredInfo;
    protected boolean _useSmallIcons;

    private boolean _isTableEditMode = true;

    /**
     * True when the column has a comparison icon mapping; it keeps the marker label visible for
     * non-required cells so the image can show.
     */
    private boolean _showBottomImage;

    private static final int VerticalFirstColor = CustomColor.TABLE_CELL_VERTICAL_FIRST_COLOR;
    private static final int VerticalSecondColor = CustomColor.TABLE_CELL_VERTICAL_SECOND_COLOR;
    private static final int HorizontalFirstColor = CustomColor.TABLE_CELL_HORIZONTAL_FIRST_COLOR;
    private static final int HorizontalSecondColor = CustomColor.TABLE_CELL_HORIZONTAL_SECOND_COLOR;
    private static final int InvalidBackgroundColor = CustomColor.TABLE_CELL_INVALID_BACKGROUND_COLOR;

    private static final int[] StateAfterChoice = new int[]{R.attr.state_after_choice};
    private static final int[] StateInvalid = new int[]{R.attr.cell_state_invalid};
    private static final int[] StateReadonly = new int[]{R.attr.state_read_only};

    public TableCell(Context context, IColumnInfo columnInfo, boolean isTableEditMode) {
        super(context);
        this._label = new Label(context);
        this._columnInfo = columnInfo;
        this._isTableEditMode = isTableEditMode;
        // Read-only starts from the column's editability; setReadOnly can change it later.
        this._readOnly = !columnInfo.isEditable();

        // Only edit mode creates the marker label and reads the comparison mapping; otherwise
        // _requiredInfo stays null.
        if (isTableEditMode) {
            this._requiredInfo = new Label(context);
            _showBottomImage = columnInfo.getCompareIconIdMapping() != null;
        }

        // Lets code holding only the view recover its column through getTag().
        setTag(columnInfo);

        initialize();
    }

    public IColumnInfo getColumnInfo() {
        return _columnInfo;
    }

    public CharSequence getDisplayValue() {
        return _displayValue;
    }

    public void setDisplayValue(CharSequence displayValue) throws Exception {
        this._displayValue = displayValue;
        this._label.setText(displayValue);

        this.invalidate();
    }

    public String getFormat() {
        return _columnInfo != null ? _columnInfo.getFormat() : null;
    }

    public void initializeBackground() {

        if (_isTableEditMode) {
            if (_backgroundStateListDrawable == null) {
                _backgroundStateListDrawable = createBackgroundStateDrawable();
            }

            this.setBackground(_backgroundStateListDrawable);
        } else {
            this.setBackgroundColor(Color.WHITE);
        }
    }

    public boolean isInSelectedRow() {
        return _inSelectedRow;
    }

    /**
     * Redraws only when the flag actually changes, since it affects only the selection bars drawn
     * in onDraw.
     */
    public void setInSelectedRow(boolean inSelectedRow) {
        boolean refresh = this._inSelectedRow != inSelectedRow;
        this._inSelectedRow = inSelectedRow;

        if (refresh)
            this.invalidate();
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // refreshDrawableState makes onCreateDrawableState run again, so the background switches
        // to or from the read-only pattern.
        this._readOnly = readOnly;

        this.refreshDrawableState();
        this.invalidate();
    }

    public boolean isRequired() {
        return _required;
    }

    public void setRequired(boolean required) {
        this._required = required;
        if (_isTableEditMode && this._requiredInfo != null) {
            // The marker shows when the cell is visible and is either required or carries a
            // comparison image; its text is refreshed only while the cell is visible.
            this._requiredInfo.setVisible(_isVisible && (this._required || _showBottomImage));

            if (_isVisible)
                setRequiredDot();
        }

        this.invalidate();
    }

    public boolean isStateAfterChoice() {
        return _isStateAfterChoice;
    }

    public void setStateAfterChoice(boolean isStateAfterChoice) {
        this._isStateAfterChoice = isStateAfterChoice;

        this.refreshDrawableState();
        this.invalidate();
    }

    public boolean isValid() {
        return _isValid;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public void setVisible(boolean visible) {
        this._isVisible = visible;

        this._label.setVisible(visible);

        if (_isTableEditMode && this._requiredInfo != null) {
            this._requiredInfo.setVisible(_isVisible && (this._required || _showBottomImage));
        }

        this.invalidate();
    }

    public void setCompareImageId(Integer imageId) {
        Drawable drawable = null;

        if (imageId != null) {
            drawable = BitmapManager.getInstance().getResourceDrawable(imageId);
        }

        this._requiredInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
        this.invalidate();
    }

    public void setIsValid(boolean isValid, Boolean isCellSelected) {
        this._isValid = isValid;
        Integer color;
        // Selection overrides validity for the text colour: an invalid but selected cell stays
        // black, and only an invalid, unselected cell turns red.
        if (isCellSelected || isValid)
            color = Color.BLACK;
        else
            color = Color.RED;

        this._label.setTextColor(color);

        // _readonlyStateDrawable exists only after the edit-mode background has been built; outside
        // edit mode there is no read-only background to tint.
        if (this._readOnly && this._readonlyStateDrawable != null) {
            if (this._isValid) {
                // Null removes any previous tint; an invalid cell multiplies the pattern by the
                // invalid colour.
                this._readonlyStateDrawable.setColorFilter(null);
            } else {
                this._readonlyStateDrawable.setColorFilter(InvalidBackgroundColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        this.refreshDrawableState();
        this.invalidate();
    }

    public void setUseSmallIcons(boolean useSmallIcons) {
        this._useSmallIcons = useSmallIcons;

        this.invalidate();
    }

    /**
     * Adds at most one custom state, by priority read-only, then invalid, then after-choice;
     * extraSpace + 1 reserves its slot. For example, a read-only invalid cell carries only
     * state_read_only, so the tinted read-only pattern is shown.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] states = null;
        if (this._readOnly) {
            states = super.onCreateDrawableState(extraSpace + 1);
            states = mergeDrawableStates(states, StateReadonly);
        } else if (!this._isValid) {
            states = super.onCreateDrawableState(extraSpace + 1);
            states = mergeDrawableStates(states, StateInvalid);
        } else if (this._isStateAfterChoice) {
            states = super.onCreateDrawableState(extraSpace + 1);
            states = mergeDrawableStates(states, StateAfterChoice);
        } else {
            states = super.onCreateDrawableState(extraSpace);
        }

        return states;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each edge gets two one-pixel lines just inside the clip bounds: with a clip right edge
        // of 100, the vertical lines fall at x = 98 and x = 99.
        if (_drawBorderLines) {
            canvas.getClipBounds(_bounds);
            canvas.drawLine(_bounds.left, _bounds.bottom - 2, _bounds.right, _bounds.bottom - 2, _horizontalFirstPaint);
            canvas.drawLine(_bounds.left, _bounds.bottom - 1, _bounds.right, _bounds.bottom - 1,
                    _horizontalSecondPaint);
            canvas.drawLine(_bounds.right - 2, _bounds.top, _bounds.right - 2, _bounds.bottom, _verticalFirstPaint);
            canvas.drawLine(_bounds.right - 1, _bounds.top, _bounds.right - 1, _bounds.bottom, _verticalSecondPaint);
        }

        if (_inSelectedRow) {
            int width = getWidth();
            int height = getHeight();
            canvas.drawRect(0, 0, width, 3, _selectionPaint);
            canvas.drawRect(0, height - 3, width, height, _selectionPaint);
        }
    }

    /**
     * StateListDrawable uses the first entry that matches, so order matters. The first three
     * entries exclude read-only, so read-only cells fall to the fourth entry. The invalid colour
     * applies only to unselected cells, and the empty set at the end matches anything left.
     */
    private StateListDrawable createBackgroundStateDrawable() {
        StateListDrawable resultDrawable = new StateListDrawable();

        int stateAfterChoice = R.attr.state_after_choice;
        int stateInvalid = R.attr.cell_state_invalid;
        int readOnly = R.attr.state_read_only;
        ColorDrawable invalidBackgroundDrawable = new ColorDrawable(InvalidBackgroundColor);
        this._readonlyStateDrawable = getResources().getDrawable(R.drawable.bg_pattern_block).mutate();

        resultDrawable.addState(
                new int[]{-readOnly, android.R.attr.state_selected, -stateAfterChoice},
                getResources().getDrawable(R.drawable.cell_pressed)
        );
        resultDrawable.addState(
                new int[]{-readOnly, android.R.attr.state_selected, +stateAfterChoice},
                getResources().getDrawable(R.drawable.cell_after)
        );
        resultDrawable.addState(
                new int[]{-readOnly, -android.R.attr.state_selected, +stateInvalid},
                invalidBackgroundDrawable
        );
        resultDrawable.addState(
                new int[]{+readOnly},
                this._readonlyStateDrawable
        );
        resultDrawable.addState(
                new int[]{},
                new ColorDrawable(Color.TRANSPARENT)
        );

        return resultDrawable;
    }

    /**
     * The label takes the spare width with weight 1 and the marker wraps after it; the background
     * and paints are set only after the children are added.
     */
    private void initialize() {
        this.setGravity(Gravity.CENTER);
        this._label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        this._label.setGravity(Gravity.CENTER);
        this.addView(this._label);

        if (_isTableEditMode && this._requiredInfo != null) {
            this._requiredInfo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            setRequiredDot();
            this.addView(this._requiredInfo);
            this._requiredInfo.setVisible(_isVisible && (this._required || _showBottomImage));
        }

        this.initializeBackground();
        this.initializePaints();
    }

    private void initializePaints() {

        this._verticalFirstPaint = new Paint();
        this._verticalFirstPaint.setColor(VerticalFirstColor);
        this._verticalSecondPaint = new Paint();
        this._verticalSecondPaint.setColor(VerticalSecondColor);
        this._horizontalFirstPaint = new Paint();
        this._horizontalFirstPaint.setColor(HorizontalFirstColor);
        this._horizontalSecondPaint = new Paint();
        this._horizontalSecondPaint.setColor(HorizontalSecondColor);
        this._selectionPaint.setColor(-14262113);
    }

    /**
     * Shows a red top-centred asterisk for required cells and clears the text otherwise; a
     * comparison drawable set through setCompareImageId is left in place.
     */
    private void setRequiredDot() {

        if (this._required) {
            _requiredInfo.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            _requiredInfo.setText("*");
            _requiredInfo.setTextColor(Color.RED);
        } else {
            _requiredInfo.setText("");
        }
    }
}
