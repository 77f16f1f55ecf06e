/*
 * Base view for calendar entries. It keeps drag offsets, parent bounds, the lane Column assigned
 * during layout and the list the item belongs to, and leaves painting and editing rules to
 * subclasses. The first construction decodes status icons into static bitmaps shared by every
 * instance, and a static initializer scales the shadow, stroke and background sizes once.
 * Android's onDraw forwards to the abstract draw, and overlapsWith supplies the vertical collision
 * test that Column uses.
 */
package zallatia.controls.calendar.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import zallatia.common.Date;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

import java.util.Iterator;
import java.util.List;

public abstract class DisplayItem extends Item
{
    /**
     * Priority levels, where a smaller number is a higher priority.
     */
    protected static final int HighPriority = 1;
    protected static final int NormalPriority = 2;
    protected static final int LowPriority = 3;

    /**
     * Background border width and corner radius in scaled pixels, assigned in the static block.
     */
    protected static final float BackgroundBorder;
    protected static final float BackgroundRound;

    /**
     * Icon caches filled by initializeIcons; they are static, so each bitmap is decoded once and
     * shared by all items.
     */
    protected static Bitmap UltraSmallIconDone;
    protected static Bitmap UltraSmallIconInProgress;
    protected static Bitmap UltraSmallIconRejected;
    protected static Bitmap SmallIconDone;
    protected static Bitmap SmallIconInProgress;
    protected static Bitmap SmallIconRejected;
    protected static Bitmap BigIconDone;
    protected static Bitmap BigIconInProgress;
    protected static Bitmap BigIconRejected;
    protected Rect _drawingBounds = new Rect();
    protected Rect _extDrawingBounds = new Rect();
    /**
     * Drag offsets, stored and returned unchanged by their getters and setters.
     */
    protected float _dragX;
    protected float _dragY;
    /**
     * Horizontal limits of the parent, set through setParentBounds.
     */
    protected float _parentLeft;
    protected float _parentRight;
    protected boolean _resizeAndDragEnable;
    public static final int ShadowRadius;
    public static final int StrokeWidth;

    private Column _column;
    private List<DisplayItem> _parentCollection;

    static
    {
        // Every size is scaled through DisplayMeasure when the class loads, so its singleton must
        // be usable before the first DisplayItem is touched.
        DisplayMeasure displayMetrics = DisplayMeasure.getInstance();
        ShadowRadius = displayMetrics.scalePixelLength(7);
        StrokeWidth = displayMetrics.scalePixelLength(2);
        BackgroundBorder = displayMetrics.scalePixelLength(3.0F);
        BackgroundRound = displayMetrics.scalePixelLength(3.0F);
    }

    public DisplayItem(Resources resources, Context ctx)
    {
        super(ctx);

        // Clears Android's will-not-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);
        initializeIcons(resources);
    }

    public Column getColumn()
    {
        return _column;
    }

    public void setColumn(Column column)
    {
        this._column = column;
    }

    public abstract String getHeader();

    protected abstract void drawItem(Canvas canvas);

    public void clean()
    {
        
    }

    public abstract boolean applyChanges() throws Exception;

    @Override
    @SuppressLint("MissingSuperCall")
    public abstract void draw(Canvas canvas);

    public abstract void drawDragShadow(Canvas canvas);

    public float getDragX()
    {
        return _dragX;
    }

    public void setDragX(float value)
    {
        _dragX = value;
    }

    public float getDragY()
    {
        return _dragY;
    }

    public void setDragY(float value)
    {
        _dragY = value;
    }

    public abstract String getSubTitle();

    public abstract String getTitle();

    /**
     * Requires setParentCollection to have been called first, because _parentCollection starts out
     * null.
     */
    public Iterator<DisplayItem> getParentCollectionIterator()
    {
        return _parentCollection.iterator();
    }

    /**
     * Defaults to false, so an item counts as a multi-day event only when a subclass overrides
     * this.
     */
    public boolean isMultiDayEvent()
    {
        return false;
    }

    public abstract Date getItemDate();

    public abstract boolean isNewItem();

    public boolean isResizeAndDragEnable()
    {
        return _resizeAndDragEnable;
    }

    public void setResizeAndDragEnable(boolean resizeAndDragEnable)
    {
        _resizeAndDragEnable = resizeAndDragEnable;
    }

    public abstract boolean canBeMovedOrResized();

    public abstract int getResizeRectOffset();

    /**
     * Touching edges do not count as overlap: items 0-10 and 10-20 give 10 > 10, which is false.
     */
    public boolean overlapsWith(DisplayItem event)
    {

        Float blockTop = getBeginY();
        Float blockBottom = getEndY();
        Float eventTop = event.getBeginY();
        Float eventBottom = event.getEndY();

        return blockTop < eventBottom && blockBottom > eventTop;
    }

    public void setParentBounds(float left, float right)
    {
        _parentLeft = left;
        _parentRight = right;
    }

    public void setParentCollection(List<DisplayItem> parentCollection)
    {
        _parentCollection = parentCollection;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Runs the base onDraw first, then the subclass's draw.
        super.onDraw(canvas);
        draw(canvas);
    }

    /**
     * Each cache is decoded only while it is null, so later constructions reuse the bitmaps. The
     * ultra-small, small and big sets are decoded from the same three drawables.
     */
    private void initializeIcons(Resources resources)
    {
        if (UltraSmallIconDone == null)
        {
            UltraSmallIconDone = BitmapFactory.decodeResource(resources, R.drawable.good_small);
        }
        if (UltraSmallIconRejected == null)
        {
            UltraSmallIconRejected = BitmapFactory.decodeResource(resources, R.drawable.bad_small);
        }
        if (UltraSmallIconInProgress == null)
        {
            UltraSmallIconInProgress = BitmapFactory.decodeResource(resources, R.drawable.in_progress_day_week);
        }

        if (SmallIconDone == null)
        {
            SmallIconDone = BitmapFactory.decodeResource(resources, R.drawable.good_small);
        }
        if (SmallIconRejected == null)
        {
            SmallIconRejected = BitmapFactory.decodeResource(resources, R.drawable.bad_small);
        }
        if (SmallIconInProgress == null)
        {
            SmallIconInProgress = BitmapFactory.decodeResource(resources, R.drawable.in_progress_day_week);
        }

        if (BigIconDone == null)
        {
            BigIconDone = BitmapFactory.decodeResource(resources, R.drawable.good_small);
        }
        if (BigIconRejected == null)
        {
            BigIconRejected = BitmapFactory.decodeResource(resources, R.drawable.bad_small);
        }
        if (BigIconInProgress == null)
        {
            BigIconInProgress = BitmapFactory.decodeResource(resources, R.drawable.in_progress_day_week);
        }
    }
}
