/*
 * Represents an all-day entry as a display item that paints itself but cannot be edited. It holds
 * a header and an inclusive integer begin/end range. Its draw passes the header, the item's
 * current horizontal span and its top edge to EventDrawer. Every title, date, drag, resize and
 * apply-changes hook inherited from DisplayItem answers with an empty, null, false or zero value,
 * so callers see the event as fixed.
 */
package zallatia.controls.calendar.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;

import zallatia.common.Date;
import zallatia.controls.calendar.drawer.EventDrawer;
import zallatia.controls.calendar.paints.CalendarPaints;

public class AllDayEvent extends DisplayItem
{
    private final CalendarPaints _calendarPaints;
    private final String _header;
    private final int _begin;
    private final int _end;

    public AllDayEvent(Context ctx, Resources resources,
                       CalendarPaints calendarPaints, String header,
                       int begin, int end)
    {
        super(resources, ctx);

        _calendarPaints = calendarPaints;
        _header = header;
        _begin = begin;
        _end = end;
    }

    @Override
    protected void drawItem(Canvas canvas)
    {
    }

    @Override
    public boolean applyChanges() throws Exception
    {
        return false;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas)
    {
        // Drawing is skipped while the item's top coordinate is zero or below.
        if (getBeginY() > 0)
        {
            // Only the top edge is passed, with no bottom, so the drawer gets the horizontal
            // extent plus a single vertical position.
            EventDrawer.drawBoubleAllDayEvent(canvas, _calendarPaints, _header, getBeginX(), getEndX(), getBeginY());
        }
    }

    @Override
    public void drawDragShadow(Canvas canvas)
    {

    }

    @Override
    public String getHeader()
    {
        return _header;
    }

    @Override
    public Date getItemDate()
    {
        return null;
    }

    @Override
    public boolean canBeMovedOrResized()
    {
        return false;
    }

    @Override
    public boolean isNewItem()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public String getSubTitle()
    {
        return "";
    }

    @Override
    public int getResizeRectOffset()
    {
        return 0;
    }

    /**
     * begin and end bound an inclusive range, so AllDayEventComparator takes end - begin + 1 as
     * the length.
     */
    public int getBegin()
    {
        return _begin;
    }

    public int getEnd()
    {
        return _end;
    }
}
