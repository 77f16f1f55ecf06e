/*
 * Base class for table column header views. It draws a background with five states, chosen from
 * the custom filtered and read-only flags together with the platform pressed and enabled states,
 * and paints a separator line at the right edge after the child views. setFiltered and setReadOnly
 * store their flag and call refreshDrawableState. That call makes the framework run
 * onCreateDrawableState, which adds the custom attributes so the StateListDrawable built in the
 * constructor can pick its entry. Subclasses provide first-column, expanded and text-size
 * handling.
 */
package zallatia.controls.table.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.controls.R;

@SuppressLint("ViewConstructor")
public abstract class BaseTableHeaderItem extends LinearLayout {
    /**
     * Indices into the drawables array read by createBackgroundDrawable. Each one names a single
     * background, and DrawablesCount is the array length that holds all of them.
     */
    private static final int Filtered = 0;
    private static final int Pressed = 1;
    private static final int Normal = 2;
    private static final int FilteredPressed = 3;
    private static final int Disabled = 4;
    private static final int DrawablesCount = 5;
    /**
     * Single-attribute arrays merged into the drawable state while the matching flag is set.
     */
    private static final int[] StateFiltered = new int[]{R.attr.state_filtered};
    private static final int[] StateReadOnly = new int[]{R.attr.state_read_only};
    private boolean _filtered;
    private boolean _readOnly;
    /**
     * Pędzel służący do rysowania linii między kolumnami
     */
    protected Paint _borderPaint = new Paint();
    /**
     * Instancja służy do uniknięcia niepotrzebnego alokowania obiektu podczas
     * rysowania kontrolki
     */
    protected Rect _bounds = new Rect();

    public BaseTableHeaderItem(Context context) {
        super(context);
        _borderPaint.setColor(CustomColor.TableViewCellSeparatorColor);
        initializeBackground(context);
    }

    /**
     * Tworzy StateListDrawable z odpowiednich drawable'i
     */
    public static Drawable createBackgroundDrawable(Drawable[] drawables) {
        StateListDrawable resultDrawable = new StateListDrawable();
        int stateReadOnly = R.attr.state_read_only;
        int stateFiltered = R.attr.state_filtered;

        // StateListDrawable uses the first entry whose states all hold, so the order of these
        // calls sets priority. For example, an enabled, unpressed, unfiltered header fails the
        // first three entries (filtered, pressed, pressed) and gets drawables[Normal].
        resultDrawable.addState(new int[]{stateFiltered, android.R.attr.state_enabled}, drawables[Filtered]);
        resultDrawable.addState(new int[]{android.R.attr.state_pressed, stateFiltered}, drawables[FilteredPressed]);
        resultDrawable.addState(new int[]{android.R.attr.state_pressed}, drawables[Pressed]);
        resultDrawable.addState(new int[]{android.R.attr.state_enabled}, drawables[Normal]);
        resultDrawable.addState(new int[]{stateReadOnly}, drawables[Disabled]);

        return resultDrawable;
    }

    /**
     * Ustawia, czy nagłówek należy do pierwszej kolumny tabeli.
     */
    public abstract void setIsFirstColumn(boolean isFirstColumn);

    /**
     * Ustawia, czy kolumna jest obecnie "rozwinięta".
     */
    public abstract void setIsColumnExpanded(boolean isExpanded);

    /**
     * Zwraca true jeśli na nagłówku ustawiono filtr
     */
    public boolean isFiltered() {
        return _filtered;
    }

    /**
     * Ustawia status filtrowania nagłówka
     */
    public void setFiltered(boolean filtered) {
        _filtered = filtered;
        // Makes onCreateDrawableState run again so the background switches entry at once.
        refreshDrawableState();
    }

    public void setReadOnly(boolean readOnly) {
        _readOnly = readOnly;
        refreshDrawableState();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The separator is drawn after the children so it sits on top of them.
        super.dispatchDraw(canvas);
        drawSideLine(canvas);
    }

    public abstract void setHeaderTextSize(@NonNull Float dimension);

    protected void drawSideLine(Canvas canvas) {
        canvas.getClipBounds(_bounds);
        // The clip rectangle's right and bottom edges are exclusive, so minus one keeps the line
        // inside it; with a clip 100 pixels wide starting at 0, the line runs at x = 99.
        canvas.drawLine(_bounds.right - 1, _bounds.top, _bounds.right - 1, _bounds.bottom - 1, _borderPaint);
    }

    /**
     * Ładuje niezbędne zasoby i ustawia je jako tło kontrolki.
     */
    protected void initializeBackground(Context context) {
        Resources resources = context.getResources();
        // Filled slot by slot with the index constants; createBackgroundDrawable reads all five
        // slots.
        Drawable[] drawables = new Drawable[DrawablesCount];
        drawables[Normal] = resources.getDrawable(R.drawable.header_normal);
        drawables[Pressed] = resources.getDrawable(R.drawable.header_normal_pressed);
        drawables[Filtered] = resources.getDrawable(R.drawable.header_filter);
        drawables[Disabled] = resources.getDrawable(R.drawable.header_block);
        drawables[FilteredPressed] = resources.getDrawable(R.drawable.header_filter_pressed);
        Drawable background = BaseTableHeaderItem.createBackgroundDrawable(drawables);

        setBackground(background);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Each custom state adds one slot, because mergeDrawableStates writes into the free space
        // that super leaves; with both flags set the request is extraSpace + 2.
        int finalSpace = extraSpace;

        if (_filtered) {
            ++finalSpace;
        }

        if (_readOnly) {
            ++finalSpace;
        }

        int[] state = super.onCreateDrawableState(finalSpace);

        if (_filtered) {
            state = mergeDrawableStates(state, StateFiltered);
        }

        if (_readOnly) {
            state = mergeDrawableStates(state, StateReadOnly);
        }

        return state;
    }
}
