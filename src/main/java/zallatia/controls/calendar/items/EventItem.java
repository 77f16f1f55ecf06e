/*
 * Models one calendar event drawn by the calendar control. The event is backed either by a DataRow
 * of event data or, when the row is null, by a new, unsaved activity. Column positions are
 * resolved once in the constructor, and each getter then reads its value from the row on first use
 * and caches it, logging a failed read and leaving the cache null. Dragging and resizing change
 * the start and end dates in memory: storeBounds snapshots them as originals and restoreBounds
 * rolls back to that snapshot. applyChanges hands the dates to the linked ICalendarEvent, persists
 * it and writes them back into the row, while status and priority select the icons and colours
 * used for painting.
 */
package zallatia.controls.calendar.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.SqlDateFormatter;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityDataProcessor;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.data.DataRow;

public abstract class EventItem
        extends DisplayItem
{
    //#region Konstruktor

    public EventItem(Context context, Resources resources, DataRow eventRow, IBinaryService binaryProvider, CalendarPaints calendarPaints)
    {
        super(resources, context);

        _eventRow = eventRow;

        // Column indexes are looked up by name once and stay fixed. With no row every index is -1,
        // and any getter that reads the row then fails on the null row, and its catch logs the
        // failure.
        if (_eventRow != null)
        {
            _addressColumnIndex = _eventRow.getColumnId("Address");
            _idColumnIndex = _eventRow.getColumnId("Id");
            _typeColumnIndex = _eventRow.getColumnId("Type");
            _bigIconIdColumnIndex = _eventRow.getColumnId("BigIconId");
            _startDateColumnIndex = _eventRow.getColumnId("StartDate");
            _endDateColumnIndex = _eventRow.getColumnId("EndDate");
            _datePlannedStartColumnIndex = _eventRow.getColumnId("DatePlannedStart");
            _datePlannedEndColumnIndex = _eventRow.getColumnId("DatePlannedEnd");
            // The status index comes from the Completed column, which getStatusId reads as an int
            // and compares with StatusDone, StatusRejected and StatusInProgress.
            _statusColumnIndex = _eventRow.getColumnId("Completed");
            _descriptionColumnIndex = _eventRow.getColumnId("Description");
            _priorityColumnIndex = _eventRow.getColumnId("Priority");
            _smallIconIdColumnIndex = _eventRow.getColumnId("SmallIconId");
            _secondHeaderColumnIndex = _eventRow.getColumnId("SecondHeader");
            _headerColumnIndex = _eventRow.getColumnId("Header");
            // The Context column feeds getPartyName, which getTitle shows for items that have a
            // row.
            _contextColumnIndex = _eventRow.getColumnId("Context");
        }
        else
        {
            _addressColumnIndex = -1;
            _idColumnIndex = -1;
            _typeColumnIndex = -1;
            _bigIconIdColumnIndex = -1;
            _startDateColumnIndex = -1;
            _endDateColumnIndex = -1;
            _datePlannedStartColumnIndex = -1;
            _datePlannedEndColumnIndex = -1;
            _statusColumnIndex = -1;
            _descriptionColumnIndex = -1;
            _priorityColumnIndex = -1;
            _smallIconIdColumnIndex = -1;
            _secondHeaderColumnIndex = -1;
            _headerColumnIndex = -1;
            _contextColumnIndex = -1;
        }

        _binaryProvider = binaryProvider;
        _calendarPaints = calendarPaints;
    }

    //#endregion Konstruktor

    //#region Publiczne metody

    @Override
    public boolean applyChanges()
            throws Exception
    {
        // Any date still null is first reloaded from the row. When an activity is linked and both
        // dates exist, they are handed to it, and only if updateDates returns true is it
        // persisted, the dates stored as the new bounds and written back to the row, and true
        // returned.
        boolean result = false;

        if (_startDate == null)
        {
            try
            {
                String startDateString = _eventRow.getValueAsString(_startDateColumnIndex);

                // A parse failure is logged and leaves _startDate null, which skips the activity
                // update below.
                _startDate =  SqlDateFormatter.parse(startDateString);
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak daty pocz\u0105tkowej dla zdarzenia kalendarza.");
            }
        }

        if (_endDate == null)
        {
            try
            {
                String dateString = _eventRow.getValueAsString(_endDateColumnIndex);

                _endDate = SqlDateFormatter.parse(dateString);
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak daty ko\u0144cowej dla zdarzenia kalendarza.");
            }
        }

        if (_activity != null && _startDate != null && _endDate != null)
        {
            if (_activity.updateDates(_startDate, _endDate))
            {
                _activity.persist();

                // storeBounds runs after persist, so the saved dates become the originals that a
                // later restoreBounds returns to.
                storeBounds();

                // A new item has no row, so the activity alone carries its dates.
                if (_eventRow != null)
                {
                    _eventRow.setValue(_startDateColumnIndex, SqlDateFormatter.format(_startDate));
                    _eventRow.setValue(_endDateColumnIndex, SqlDateFormatter.format(_endDate));
                }

                result = true;
            }
        }
        else
        {
            // Without an activity or a date nothing is saved, yet the current position still
            // becomes the new baseline and false is returned.
            storeBounds();
        }

        return result;
    }

    @Override
    public boolean canBeMovedOrResized()
    {
        // An item with no linked activity can be moved. A linked activity must report both dates
        // as enabled, and an exception while asking it blocks the move.
        boolean result;

        if (_activity != null)
        {
            try
            {
                if (!_activity.isEndDateEnbled() || !_activity.isStartDateEnbled())
                {
                    result = false;
                }
                else
                {
                    result = true;
                }

            }
            catch (Exception exception)
            {
                ExceptionHandler.handleException(exception);

                result = false;
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    @Override
    public void drawDragShadow(Canvas canvas)
    {
        // Paints the item centred on the drag point. For example, with w = 200, h = 80, _dragX =
        // 500 and _dragY = 300 the outline moves to x = 400, y = 260. w / 2 is integer division,
        // so an odd width of 201 gives an offset of 100.
        int h = getHeight();
        int w = getWidth();

        float x = _dragX - w / 2;
        float y = _dragY - h / 2;

        RectF eventRect = getEventRect();

        // The event rectangle is copied before any offset, so its left edge still reflects its
        // position inside the item.
        _drawingBounds.set((int)eventRect.left, (int)eventRect.top, (int)eventRect.right, (int)eventRect.bottom);

        _extDrawingBounds.set(getLeft(), getTop(), getRight(), getBottom());
        _extDrawingBounds.offsetTo((int)x, (int)y);

        if (_resizeAndDragEnable)
        {
            int offset = DisplayMeasure.getInstance().scalePixelLength(30);
            // With resize handles shown, the inner rectangle keeps its horizontal position
            // relative to x, is shifted right by getResizeRectOffset, and is pulled back 30 scaled
            // pixels. Vertically it sits at the resize offset below y.
            _drawingBounds.offsetTo((int)(getResizeRectOffset() + x + _drawingBounds.left - offset),
                    (int)(getResizeRectOffset() + y));
        }
        else
        {
            _drawingBounds.offsetTo((int)x, (int)y);
        }

        // drawItem paints using the moved _drawingBounds, so the shadow appears at the drag point
        // instead of the item's own place.
        drawItem(canvas);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result;

        if (this == o)
        {
            result = true;
        }
        else if (o == null || getClass() != o.getClass())
        {
            result = false;
        }
        else
        {
            // Items are equal when they are the same class and have equal task ids and task type
            // entity ids, where null matches only null.
            EventItem eventItem = (EventItem) o;

            // getTaskTypeEntityId runs first because it can also fill _taskId from the row or the
            // activity.
            Integer taskTypeEntityId = getTaskTypeEntityId();
            Integer otherTaskId = eventItem.getTaskId();

            // getTaskId() loads _taskId before the field itself is compared.
            if (getTaskId() != null ? !_taskId.equals(otherTaskId) : otherTaskId != null)
            {
                result = false;
            }
            else
            {
                Integer otherTaskTypeEntityId = eventItem.getTaskTypeEntityId();

                if (taskTypeEntityId != null ? !taskTypeEntityId.equals(otherTaskTypeEntityId) : otherTaskTypeEntityId != null)
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
        }

        return result;
    }

    public void findActivity()
    {
        // The backing entity is loaded only once and only for rows. The row's Type value picks the
        // identity column: CommunicationEntityId keys on CommunicationId and TaskEntityId keys on
        // Id. Any other type leaves _activity null.
        if (_activity == null && _eventRow != null)
        {
            Integer taskTypeEntityId = getTaskTypeEntityId();
            Entity entity = new Entity(taskTypeEntityId);

            EntityIdentity entityIdentity = null;

            if (taskTypeEntityId == CommunicationEntityId)
            {
                entityIdentity = new EntityIdentity("CommunicationId", getTaskId());
            }
            else if (taskTypeEntityId == TaskEntityId)
            {
                entityIdentity = new EntityIdentity("Id", getTaskId());
            }

            if (entityIdentity != null)
            {
                try
                {
                    EntityElement entityElement = EntityDataProcessor.getInstance().getEntity(entity, entityIdentity);
                    // The entity gets purpose id 1 before being kept as the ICalendarEvent. A load
                    // failure is handled and leaves _activity null.
                    entityElement.setEntityPurposeId(1);
                    _activity = (ICalendarEvent)entityElement;
                }
                catch (Exception exc)
                {
                    ExceptionHandler.handleException(exc);
                }
            }
        }
    }

    public ICalendarEvent getActivity()
    {
        return _activity;
    }

    public void setActivity(ICalendarEvent activity)
    {
        // For an item without a row, getTaskTypeEntityId takes both ids from this activity.
        _activity = activity;
    }

    public String getAddress()
    {
        // The value is read from the row once and cached. A failed read is logged and returns
        // null, and a null cache is read again on the next call. The getters below for header,
        // description, party name, priority and second header follow the same pattern.
        if (_address == null)
        {
            try
            {
                _address = _eventRow.getValueAsString(_addressColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak adresu dla zdarzenia kalendarza.");
            }
        }

        return _address;
    }

    public Date getDatePlannedEnd()
    {
        if (_datePlannedEnd == null)
        {
            try
            {
                String datePlannedEndString = _eventRow.getValueAsString(_datePlannedEndColumnIndex);
                // A null column value skips parsing and leaves the planned date null.
                if (datePlannedEndString != null)
                {
                    _datePlannedEnd = SqlDateFormatter.parse(datePlannedEndString);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak planowanej daty ko\u0144cowej dla zdarzenia kalendarza.");
            }
        }

        return _datePlannedEnd;
    }

    public Date getDatePlannedStart()
    {
        if (_datePlannedStart == null)
        {
            try
            {
                String datePlannedStartString = _eventRow.getValueAsString(_datePlannedStartColumnIndex);

                if (datePlannedStartString != null)
                {
                    _datePlannedStart = SqlDateFormatter.parse(datePlannedStartString);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak planowanej daty pocz\u0105tkowej dla zdarzenia kalendarza.");
            }
        }

        return _datePlannedStart;
    }

    public String getDescription()
    {
        if (_description == null)
        {
            try
            {
                _description = _eventRow.getValueAsString(_descriptionColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak opisu dla zdarzenia kalendarza.");
            }
        }

        return _description;
    }

    public Date getEndDate()
    {
        // Once the date has been set by setEndDate, setupNewEvent or a drag, the row is no longer
        // consulted.
        if (_endDate == null)
        {
            try
            {
                String dateString = _eventRow.getValueAsString(_endDateColumnIndex);
                _endDate =  SqlDateFormatter.parse(dateString);
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak daty ko\u0144cowej dla zdarzenia kalendarza.");
            }
        }

        return _endDate;
    }

    public void setEndDate(Date endDate)
    {
        _endDate = endDate;
    }

    public Long getEventDurationDelta()
    {
        // Returns how much the duration changed since the previous call, in milliseconds. The
        // first call after storeBounds or restoreBounds, which clear _lastDuration, measures
        // against the stored originals. For example, originals of 10:00 to 11:00 (3,600,000 ms)
        // with a current range of 10:00 to 11:30 give 5,400,000 minus 3,600,000, or 1,800,000. A
        // second call with no change gives 0.
        long currentDuration = getEndDate().getMillis() - getStartDate().getMillis();

        if (_lastDuration == null)
        {
            _lastDuration = _originalEndDate.getMillis() - _originalStartDate.getMillis();
        }

        long duration = currentDuration - _lastDuration;
        _lastDuration = currentDuration;

        return duration;
    }

    public Long getEventPlannedTime()
    {
        Date dateStart = getDatePlannedStart();
        Date dateEnd = getDatePlannedEnd();

        // Planned length in milliseconds, or null when either planned date is missing.
        return (dateStart == null || dateEnd == null) ? null : (dateEnd.getTime() - dateStart.getTime());
    }

    public DataRow getEventRow()
    {
        return _eventRow;
    }

    @Override
    public String getHeader()
    {
        if (_header == null)
        {
            try
            {
                _header = _eventRow.getValueAsString(_headerColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak nag\u0142\u00f3wka dla zdarzenia kalendarza.");
            }
        }

        return _header;
    }

    @Override
    public Date getItemDate()
    {
        // Items are placed on the calendar by their start date.
        return getStartDate();
    }

    public Date getOriginalEndDate()
    {
        return _originalEndDate;
    }

    public Date getOriginalStartDate()
    {
        return _originalStartDate;
    }

    public String getPartyName()
    {
        if (_partyName == null)
        {
            try
            {
                // The party name comes from the Context column.
                _partyName = _eventRow.getValueAsString(_contextColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak nazwy podmiotu dla zdarzenia kalendarza.");
            }
        }

        return _partyName;
    }

    public Integer getPriority()
    {
        if (_priority == null)
        {
            try
            {
                _priority = _eventRow.getValueAsInt(_priorityColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak priorytetu dla zdarzenia kalendarza.");
            }
        }

        return _priority;
    }

    public String getSecondHeader()
    {
        if (_secondHeader == null)
        {
            try
            {
                _secondHeader = _eventRow.getValueAsString(_secondHeaderColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak opisu dla zdarzenia kalendarza.");
            }
        }

        return _secondHeader;
    }

    public Date getStartDate()
    {
        if (_startDate == null)
        {
            try
            {
                String dateString = _eventRow.getValueAsString(_startDateColumnIndex);

                _startDate = SqlDateFormatter.parse(dateString);
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex, "Brak daty pocz\u0105tkowej dla zdarzenia kalendarza.");
            }
        }

        return _startDate;
    }

    public void setStartDate(Date startDate)
    {
        _startDate = startDate;
    }

    @Override
    public String getSubTitle()
    {
        String subTitle;

        // A new item has no header, so its subtitle is its time range with both ends formatted by
        // the TS pattern and joined by " - ". An item with a row shows its header.
        if (_eventRow == null)
        {
            Date dateStart = getStartDate();
            Date dateEnd = getEndDate();

            subTitle = ValueFormatter.formatDateValue(dateStart, "TS")
                    + " - " + ValueFormatter.formatDateValue(dateEnd, "TS");
        }
        else
        {
            subTitle = getHeader();
        }

        return subTitle;
    }

    public Integer getTaskId()
    {
        if (_taskId == null)
        {
            // An item without a row gets the fixed id 1, unless _taskId was already filled, for
            // example by getTaskTypeEntityId from the activity.
            if (_eventRow == null)
            {
                _taskId = 1;
            }
            else
            {
                try
                {
                    _taskId = _eventRow.getValueAsInt(_idColumnIndex);
                }
                catch (Exception exception)
                {
                    ExceptionHandler.logException(exception, "Brak identyfikatora dla zdarzenia kalendarza.");
                }
            }
        }

        return _taskId;
    }

    public Integer getTaskTypeEntityId()
    {
        // For rows, Type is read and _taskId is filled too if still unknown, so both ids come from
        // the same row. For an item without a row but with an activity, both ids are copied from
        // the activity on every call, replacing earlier values.
        if (_taskTypeEntityId == null && _eventRow != null)
        {
            try
            {
                _taskTypeEntityId = _eventRow.getValueAsInt(_typeColumnIndex);
                if (_taskId == null)
                {
                    _taskId = _eventRow.getValueAsInt(_idColumnIndex);
                }
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak identyfikatora encji dla zdarzenia kalendarza.");
            }
        }
        else if (_eventRow == null && _activity != null)
        {
            _taskId = _activity.getActivityId();
            _taskTypeEntityId = _activity.getTypeEntityId();
        }

        return _taskTypeEntityId;
    }

    @Override
    public String getTitle()
    {
        // New items show the translated NewActivityTranslate text, and items with a row show the
        // party name.
        return _eventRow == null ? NewActivityTranslate : getPartyName();
    }

    @Override
    public int hashCode()
    {
        return getTaskId();
    }

    public boolean isInBusinessHours()
    {
        // Returns true for new items and for rows whose InBusinessHours value is null. Otherwise
        // it returns true only when the value equals the translated YesTranslate text.
        boolean inBusinessHours = true;

        if (_eventRow != null)
        {
            if (_inBusinessHoursColumnIndex == -1)
            {
                // This column index is not resolved in the constructor. It is looked up from the
                // row's table on first use and cached.
                _inBusinessHoursColumnIndex = _eventRow.getTable().getColumns().getColumnIndex("InBusinessHours");
            }

            String inBusinessHoursRow = _eventRow.getValueAsString(_inBusinessHoursColumnIndex);

            if (inBusinessHoursRow != null)
            {
                inBusinessHours = inBusinessHoursRow.equals(YesTranslate);
            }
        }

        return inBusinessHours;
    }

    @Override
    public boolean isMultiDayEvent()
    {
        // Reads the fields, not the getters: an item whose dates were never loaded or parsed
        // counts as multi-day, as does one whose start and end fall on different days.
        return !DateCalculator.isTheSameDay(_startDate, _endDate);
    }

    @Override
    public boolean isNewItem()
    {
        // A null row is what marks an item as new throughout this class.
        return _eventRow == null;
    }

    @Override
    public boolean overlapsWith(DisplayItem event)
    {
        // The base geometric test can only be turned from true to false here. When the other item
        // is an EventItem whose _taskId is the negation of this one, for example 42 and -42, the
        // pair is not counted as overlapping. Because the fields are read directly, a null _taskId
        // on this item skips the check. Two items with id 0 also match each other.
        boolean result = super.overlapsWith(event);

        if (result && _taskId != null && event instanceof EventItem)
        {
            // Zdarzenie o przeciwnym (ujemnym) _taskId nie jest traktowane jako nachodzące
            if (!Integer.valueOf(_taskId * -1).equals(((EventItem)event)._taskId))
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

    @Override
    public void restoreBounds()
    {
        // Only dates that are currently set are rolled back to the originals, so a date never
        // loaded stays null and is read from the row later. Clearing _lastDuration makes the next
        // duration delta measure from the originals again.
        super.restoreBounds();

        if (_startDate != null)
        {
            _startDate = _originalStartDate;
        }

        if (_endDate != null)
        {
            _endDate = _originalEndDate;
        }

        _lastDuration = null;
    }

    public void setupNewEvent(Date startDate, Date endDate)
    {
        // Sets the actual, planned and original dates of a new item to the same range, so
        // restoreBounds and getEventDurationDelta have a baseline before any storeBounds. Priority
        // 2 selects the normal colours in getBorderColor.
        _datePlannedStart = startDate;
        _originalStartDate = startDate;
        _startDate = startDate;

        _datePlannedEnd = endDate;
        _originalEndDate = endDate;
        _endDate = endDate;

        _priority = 2;
    }

    @Override
    public void storeBounds()
    {
        super.storeBounds();

        // Uses the getters, so dates not yet loaded are read from the row before becoming the
        // originals.
        _originalStartDate = getStartDate();
        _originalEndDate = getEndDate();
        _lastDuration = null;
    }

    public void updateDates(Date dateStart, Date dateEnd)
    {
        // Only dates that are already set are replaced. A date still null keeps its lazy load from
        // the row, and its argument is ignored.
        if (_startDate != null)
        {
            setStartDate(dateStart);
        }

        if (_endDate != null)
        {
            setEndDate(dateEnd);
        }
    }

    //#endregion Publiczne metody

    //#region Składowe

    public static final int CommunicationEntityId = 142;
    /**
     * This value and CommunicationEntityId above are the two entity types findActivity can load.
     */
    public static final int TaskEntityId = 55;

    /**
     * Translated once when the class loads, and used as the title of new items.
     */
    public static final String NewActivityTranslate = Dictionary.getInstance().translate("2cab9cdd-1808-496b-91d2-9e8db8dd2c9e", "Nowa aktywno\u015b\u0107", ContextType.UserMessage);

    /**
     * Scaled through DisplayMeasure once when the class loads.
     */
    public static final float ResizeCircleRadius = DisplayMeasure.getInstance().scalePixelLength(7f);

    // Wartość kolumny InBusinessHours oznaczająca zdarzenie w godzinach pracy
    private static final String YesTranslate = Dictionary.getInstance().translate("8bf7e4b4-206b-4dc2-a24b-28d220cbb248", "Tak", ContextType.UserMessage);

    /**
     * These are the Completed column values that getStatusId yields. Any other value, including 0,
     * selects the default icons.
     */
    private static final int StatusDone = 1;
    private static final int StatusRejected = 2;
    private static final int StatusInProgress = 3;

    private static final String StatusMapping = "Completed";

    private final IBinaryService _binaryProvider;
    protected final CalendarPaints _calendarPaints;

    /**
     * Null for a new, unsaved event, and many members branch on that.
     */
    private final DataRow _eventRow;

    // Event Columns indexes
    private final int _addressColumnIndex;
    private final int _idColumnIndex;
    private final int _typeColumnIndex;
    private final int _bigIconIdColumnIndex;
    private final int _startDateColumnIndex;
    private final int _endDateColumnIndex;
    private final int _datePlannedStartColumnIndex;
    private final int _datePlannedEndColumnIndex;
    private final int _statusColumnIndex;
    private final int _descriptionColumnIndex;
    private final int _priorityColumnIndex;
    private final int _smallIconIdColumnIndex;
    private final int _secondHeaderColumnIndex;
    private final int _headerColumnIndex;
    private final int _contextColumnIndex;

    private String _address;

    /**
     * Current dates, moved by drag and resize. They stay null until loaded from the row or set.
     */
    private Date _startDate;
    private Date _endDate;
    private Date _datePlannedStart;
    private Date _datePlannedEnd;

    /**
     * Snapshot taken by storeBounds or setupNewEvent, and the target of restoreBounds.
     */
    private Date _originalStartDate;

    private Date _originalEndDate;
    /**
     * Duration in milliseconds seen by the last getEventDurationDelta call. Null means the next
     * call measures from the originals.
     */
    private Long _lastDuration;

    /**
     * Resolved lazily by isInBusinessHours, where -1 means not looked up yet.
     */
    private int _inBusinessHoursColumnIndex = -1;
    /**
     * A value of 0 means not loaded, and getStatusId reads the row again while it is 0, so a
     * stored status of 0 is re-read on each call.
     */
    private int _statusId;

    /**
     * overlapsWith reads this field directly on other items. It is filled by getTaskId or
     * getTaskTypeEntityId.
     */
    protected Integer _taskId;
    private Integer _taskTypeEntityId;
    private Integer _priority;

    /**
     * Each icon is loaded or composed once and then cached for its status.
     */
    private Bitmap _bigIcon;
    private Bitmap _bigIconDone;
    private Bitmap _bigIconRejected;
    private Bitmap _bigIconInProgress;

    private Bitmap _smallIcon;
    private Bitmap _smallIconDone;
    private Bitmap _smallIconRejected;
    private Bitmap _smallIconInProgress;

    private String _header;
    private String _secondHeader;
    private String _description;
    private String _partyName;

    private ICalendarEvent _activity;

    //#endregion Składowe

    //#region Metody chronione

    protected int getBackgroundColor(int priority)
    {
        // New items are white whatever the priority. Rows map priority 1, 2 and 3 to high, normal
        // and low colours, and any other value leaves 0, which in Android colour ints is fully
        // transparent.
        int backgroundColor = 0;

        if (_eventRow == null)
        {
            backgroundColor = Color.WHITE;
        }
        else
        {
            switch (priority)
            {
                case 1:
                    backgroundColor = _calendarPaints.getEventPriorityHighBackgroundColor();
                    break;
                case 2:
                    backgroundColor = _calendarPaints.getEventPriorityNormalBackgroundColor();
                    break;
                case 3:
                    backgroundColor = _calendarPaints.getEventPriorityLowBackgroundColor();
                    break;
                default:
            }
        }

        return backgroundColor;
    }

    protected int getBorderColor(int priority)
    {
        // Unlike the background, this applies to new items too. A priority outside 1 to 3 gives 0.
        int borderColor = 0;

        switch (priority)
        {
            case 1:
                borderColor = _calendarPaints.getEventPriorityHighBorderColor();
                break;
            case 2:
                borderColor = _calendarPaints.getEventPriorityNormalBorderColor();
                break;
            case 3:
                borderColor = _calendarPaints.getEventPriorityLowBorderColor();
                break;
            default:
        }

        return borderColor;
    }

    protected Bitmap getEventBigIcon()
    {
        Bitmap result;

        // Done, in-progress and rejected statuses get the base icon with a status badge, and any
        // other status gets the plain icon.
        int status = getStatusId();

        switch (status)
        {
            case StatusDone:
                result = getBigIconDone();
                break;
            case StatusInProgress:
                result = getBigIconInProgress();
                break;
            case StatusRejected:
                result = getBigIconRejected();
                break;
            default:
                result = getBigIcon();
        }

        return result;
    }

    protected Bitmap getEventSmallIcon()
    {
        Bitmap result;

        int status = getStatusId();

        switch (status)
        {
            case StatusDone:
                result = getSmallIconDone();
                break;
            case StatusInProgress:
                result = getSmallIconInProgress();
                break;
            case StatusRejected:
                result = getSmallIconRejected();
                break;
            default:
                result = getSmallIcon();
        }

        return result;
    }

    protected Bitmap getEventUltraSmallIcon()
    {
        // Unlike the other icon getters, there is no plain fallback: only the three known statuses
        // return an ultra-small badge, and any other status returns null.
        Bitmap result = null;

        int status = getStatusId();

        switch (status)
        {
            case StatusDone:
                result = UltraSmallIconDone;
                break;
            case StatusInProgress:
                result = UltraSmallIconInProgress;
                break;
            case StatusRejected:
                result = UltraSmallIconRejected;
                break;
            default:
        }

        return result;
    }

    protected boolean isDone()
    {
        int statusId = getStatusId();
        return statusId == StatusDone;
    }

    protected boolean isRejected()
    {
        return getStatusId() == StatusRejected;
    }

    //#endregion Metody chronione

    //#region Metody prywatne

    private Bitmap getBigIcon()
    {
        if (_bigIcon == null)
        {
            try
            {
                // The BigIconId column holds an id passed to the binary service. A failure,
                // including a new item with no row, is logged and returns null, which also keeps
                // the status variants null.
                int binaryDataId = _eventRow.getValueAsInt(_bigIconIdColumnIndex);
                _bigIcon = _binaryProvider.getBitmap(binaryDataId);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak ikonki dla zdarzenia kalendarza: " + "bigIcon");
            }
        }

        return _bigIcon;
    }

    private Bitmap getBigIconDone()
    {
        if (_bigIconDone == null)
        {
            // Draws BigIconDone onto the bottom-right of the base icon once and caches the result.
            // Without a base icon nothing is composed, and the next call tries again.
            Bitmap backgroundIcon = getBigIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = BigIconDone;
                _bigIconDone = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _bigIconDone;
    }

    private Bitmap getBigIconInProgress()
    {
        if (_bigIconInProgress == null)
        {
            Bitmap backgroundIcon = getBigIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = BigIconInProgress;
                _bigIconInProgress = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _bigIconInProgress;
    }

    private Bitmap getBigIconRejected()
    {
        if (_bigIconRejected == null)
        {
            Bitmap backgroundIcon = getBigIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = BigIconRejected;
                _bigIconRejected = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _bigIconRejected;
    }

    private Bitmap getSmallIcon()
    {
        if (_smallIcon == null)
        {
            try
            {
                // Same lazy load as getBigIcon, but from the SmallIconId column.
                Integer binaryDataId = _eventRow.getValueAsInt(_smallIconIdColumnIndex);
                _smallIcon = _binaryProvider.getBitmap(binaryDataId);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak ikony dla zdarzenia kalendarza: " + "smallIcon");
            }
        }

        return _smallIcon;
    }

    private Bitmap getSmallIconDone()
    {
        if (_smallIconDone == null)
        {
            // Composes SmallIconDone onto the bottom-right of the small base icon and caches it,
            // and does nothing while the base icon is null.
            Bitmap backgroundIcon = getSmallIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = SmallIconDone;

                _smallIconDone = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _smallIconDone;
    }

    private Bitmap getSmallIconInProgress()
    {
        if (_smallIconInProgress == null)
        {
            Bitmap backgroundIcon = getSmallIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = SmallIconInProgress;
                _smallIconInProgress = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _smallIconInProgress;
    }

    private Bitmap getSmallIconRejected()
    {
        if (_smallIconRejected == null)
        {
            Bitmap backgroundIcon = getSmallIcon();

            if (backgroundIcon != null)
            {
                Bitmap contentIcon = SmallIconRejected;
                _smallIconRejected = BitmapMerge.merge(backgroundIcon, contentIcon, BitmapMerge.Align.BottomRight);
            }
        }

        return _smallIconRejected;
    }

    private int getStatusId()
    {
        // The Completed column is read as an int only while the cache is 0, and a failed read is
        // logged and keeps 0.
        if (_statusId == 0)
        {
            try
            {
                _statusId = _eventRow.getValueAsInt(_statusColumnIndex);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception, "Brak statusu dla zdarzenia kalendarza.");
            }
        }

        return _statusId;
    }

    //#endregion Metody prywatne
}
