/*
 * Abstract calendar surface that paints a cached background bitmap and hosts DisplayItem children,
 * with selection, edit mode, edge resizing, drag-and-drop, copy/paste and a context popup menu on
 * top of them. Touches on empty space go through onTouchEvent and a delayed long-press runnable
 * into the subclass's clicked. Touches on the selected item go through _eventTouchListener to the
 * resize or drag handlers, and drags go through dispatchDragEvent and _dragEventListener to the
 * drop handler. Shared fields such as _lastSelectedEvent, _fakeEvent, _draggedView, _editMode,
 * _resizing and _readyToDrag tie these paths together, and finishEditMode resets them. Subclasses
 * supply the date geometry (findDateOfDay, getOffset), item layout (processEvents,
 * relayoutAndSetupItem) and the background drawing.
 */
package zallatia.controls.calendar.views.displayviews;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.ICalendarEventsManager;
import zallatia.common.SqlDateFormatter;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.items.DisplayItemByLengthComparator;
import zallatia.controls.calendar.items.DisplayItemByStartComparator;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnEventDurationChange;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.menu.MenuListAdapter;
import zallatia.controls.menu.TouchMenuContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A LinearLayout whose measured height is raised to at least _viewHeight, so it can be taller than
 * its scroll container and be scrolled by a BaseScrollView ancestor.
 */
public abstract class BaseView extends LinearLayout {
    /**
     * Step in pixels, scaled from 10, used by scrollParentIfNeeded and by showPopupMenu when it
     * scrolls the parent.
     */
    protected final static int SmoothScrollDelta = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * Unscaled band in pixels near the top or bottom edge of the scroll view; a touch point inside
     * it makes scrollParentIfNeeded scroll.
     */
    protected final static int SmoothScrollTouchPointOffset = 60;
    /**
     * Radius around the top-centre and bottom-centre of an item; a touch-down inside it starts a
     * resize of that edge instead of a drag.
     */
    protected final static int TouchOffsetRadius = DisplayMeasure.getInstance().scalePixelLength(30);
    //############################################################################//
    private final static int CLICK_TIMEOUT = 500;
    /**
     * Menu and bubble labels are resolved once, at class load, through the Dictionary singleton
     * from a key and a fallback text.
     */
    private final static String CancelTranslate = Dictionary.getInstance().translate("ba56f639-1a88-4d6b-bccd-a8a301dce20a", "Anuluj", ContextType.UserMessage);
    private final static String CopyTranslate = Dictionary.getInstance().translate("bc4a9256-1926-4db2-b6ea-7acc998c5c4f", "Kopiuj", ContextType.UserMessage);
    /**
     * A background taller than this many rows is cut by splitSourceBitmap into strips of at most
     * this height, which onDraw then stacks.
     */
    private final static int MAX_BITMAP_HEIGHT = 2048;
    private final static String NewActivityTranslate = Dictionary.getInstance().translate("21da2024-765f-481e-a1f7-9267234f830b", "Nowa aktywność", ContextType.UserMessage);
    private final static String PasteActivityTranslate = Dictionary.getInstance().translate("6dba8d47-43b8-4b16-9c94-c59f3d59ac2e", "Wklej aktywność", ContextType.UserMessage);
    /**
     * Extra height added to the rows when showPopupMenu estimates whether the menu fits above the
     * item.
     */
    private final static int PopupMenuHeight = DisplayMeasure.getInstance().scalePixelLength(25);
    /**
     * Gap between an item's side and the menu when the menu is placed to the left or right of the
     * item.
     */
    private final static int PopupMenuPositionOffset = DisplayMeasure.getInstance().scalePixelLength(5);
    /**
     * Shown in the time bubble by showInvalidPlacePopupText.
     */
    protected final static String CanNotPlaceHere = Dictionary.getInstance().translate("62448461-64a2-4052-b1ab-a2a5abf37880", "Nie można przenieść tutaj", ContextType.UserMessage);
    /**
     * Label of the paste entry offered on a day (non-EventItem) target in createNewEvent.
     */
    protected final static String PasteTranslate = Dictionary.getInstance().translate("dff5caf5-fbbc-4366-955a-7d830bb759f7", "Wklej tutaj", ContextType.UserMessage);
    protected final static String RemoveDayTranslate = Dictionary.getInstance().translate("84484b15-7de1-4093-8870-e771214c179c", "Usuń", ContextType.UserMessage);

    /**
     * Backing list of the popup menu, handed to the TouchMenuContainer when the menu is first
     * built; each menu builder clears and refills it, and showPopupMenu then calls reloadAdapter
     * and shows the menu only if the list is not empty.
     */
    protected final List<MenuItem> _contextMenuItems = new ArrayList<>();
    //############################################################################//

    private final DisplayItemByLengthComparator _displayItemCollectionByLengthDescComparator = new DisplayItemByLengthComparator(false);
    /**
     * Built with true and used only by sortDisplayItemCollectionByStartDate.
     */
    private final DisplayItemByStartComparator _displayItemComparator = new DisplayItemByStartComparator(true);
    /**
     * Items this view lays out. onItemsDraw and relayoutEvents re-add children in list order, so
     * the sort order sets the stacking order before the selected item is brought to front.
     */
    private final List<DisplayItem> _itemList = new ArrayList<>();
    /**
     * Both callbacks do nothing; createNewEvent registers this listener on a new item, and
     * showPopupMenu unregisters it after the menu is shown.
     */
    private final OnAttachStateChangeListener _onAttachStateChangeListener = new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
    /**
     * Copy action. An EventItem puts its activity into CalendarData as the copied activity; any
     * other item, a day, puts its date into the date clipboard with the flag true. The menu is
     * closed in both cases.
     */
    private final OnClickListener _onCopyEvent = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pamiętaj aktywnosc
                if (_lastSelectedEvent instanceof EventItem) {
                    final ICalendarEvent activity = ((EventItem) _lastSelectedEvent).getActivity();

                    _calendarData.setCopiedActivity(activity);
                } else {
                    // Day items carry no activity, so the clipboard gets the day's date;
                    // handlePasteClick later reads isCopied to choose between copyDay and moveDay.
                    _calendarData.updateDateClipboard(_lastSelectedEvent.getItemDate(), true);
                }
                hidePopupMenu();
            }
        };
    /**
     * Set on every DisplayItem in onItemsDraw. It routes each drag action to its handler; ENTERED
     * is simply accepted, and EXITED accepts and hides the time bubble. Any exception is reported
     * and the method then returns false.
     */
    protected View.OnDragListener _dragEventListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean result = false;

                final int action = event.getAction();

                try {
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            // Returns true only when the drag's local state is an item. Per
                            // Android drag rules, a view that returns false here gets no further
                            // events for this drag.
                            result = handleDragEventActionDragStarted(v, event);
                            break;

                        case DragEvent.ACTION_DRAG_ENTERED:
                            result = true;
                            break;

                        case DragEvent.ACTION_DRAG_LOCATION:
                            result = handleDragEventActionDragLocation(v, event);
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:
                            result = true;

                            hidePopupWindow();
                            break;

                        case DragEvent.ACTION_DROP:
                            result = handleDragEventActionDrop(v, event);
                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            // Returns false after clearing the dragging flag and restoring the
                            // selected item's opacity.
                            result = handleDragEventActionDragEnded(v);
                            break;
                    }
                } catch (final Exception e) {
                    ExceptionHandler.handleException(e);
                }

                return result;
            }
        };
    /**
     * Handles touches only on an item whose resize/drag mode is on and that is not the drag
     * placeholder; for every other touch it returns false, so the event is not consumed here.
     */
    private final OnTouchListener _eventTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (v instanceof DisplayItem) {
                    final DisplayItem eventView = (DisplayItem) v;

                    // USTAWIENIA DRAGA I RESIZE -- ===>>
                    if (eventView.isResizeAndDragEnable() && (_fakeEvent == null || !eventView.equals(_fakeEvent))) {
                        // DOWN picks resize or drag, MOVE resizes or starts an armed drag, UP ends
                        // a resize and shows the menu; an exception is reported and leaves the
                        // result false.
                        try {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    result = handleTouchActionDown(event, eventView);
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    result = handleTouchActionMove(event, eventView);
                                    break;

                                case MotionEvent.ACTION_UP:
                                    result = handleTouchActionUp(event, eventView);
                                    break;
                            }
                        } catch (final Exception e) {
                            ExceptionHandler.handleException(e);
                        }
                    }
                }

                return result;
            }
        };
    /**
     * Cancel action; exceptions from restoring the item are reported and not rethrown.
     */
    private final OnClickListener _onCancelClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleContextMenuCancelClick();
                } catch (final Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };
    /**
     * New-activity action. The menu is hidden first, then the callback is asked to create the
     * activity, if one is registered.
     */
    private final OnClickListener _onNewActivityClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopupMenu();

                final OnNewEvent onNewEvent = _onNewEvent;

                try {
                    // When the selection is an EventItem with no activity, it is the temporary
                    // placeholder from createNewEvent: its dates are copied into CalendarData
                    // before finishEditMode discards it.
                    if (onNewEvent != null) {
                        // Usunięcie tymczasowego eventa z aktualnego widoku przed utworzeniem aktywności.
                        if ((_lastSelectedEvent != null) && (_lastSelectedEvent instanceof EventItem) && (((EventItem) _lastSelectedEvent).getActivity() == null)) {
                            final EventItem lastSelectedEvent = (EventItem) _lastSelectedEvent;
                            _calendarData.setSelectedDate(lastSelectedEvent.getStartDate());

                            // Both values are truncated to int. If the placeholder's height equals
                            // getOffset, no end date is stored (null); for example, with offset 48
                            // a height of 48 gives null and a height of 96 stores the end date.
                            final int eventWidth = (int) lastSelectedEvent.getEventHeight();
                            final int offset = (int) getOffset();

                            if (eventWidth != offset) {
                                _calendarData.setSelectedEndDate(lastSelectedEvent.getEndDate());
                            } else {
                                _calendarData.setSelectedEndDate(null);
                            }
                            // The placeholder is still a new item in edit mode, so finishEditMode
                            // removes it from the children and the list and reports that edit mode
                            // is off.
                            finishEditMode();
                        }
                        _onNewEvent.createEvent();
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };
    /**
     * Paste action, shared by the activity paste and the day paste entries; handlePasteClick
     * decides which paste applies.
     */
    protected final OnClickListener _onPasteClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePasteClick();
            }
        };
    // listenery
    protected final OnEventDurationChange _onEventDurationChange;

    protected IBinaryService _binaryProvider;
    protected CalendarData _calendarData;
    /**
     * Checked for null wherever a day is copied or moved; with none set, day paste entries are not
     * offered and drop checks for days pass.
     */
    protected @Nullable ICalendarEventsManager _calendarEventsManager;
    protected CalendarPaints _calendarPaints;
    /**
     * Placeholder built by createFakeEvent in startDrag. It is invisible during the drag and,
     * after a drop of an existing item, is shown at 0.6 opacity in the old place. removeFakeEvent
     * takes it out of the children and the list but keeps this reference; finishEditMode and a
     * successful day paste clear it.
     */
    @Nullable
    protected DisplayItem _fakeEvent;
    protected OnDeleteAllActivities _onDeleteActivitiesForDay;
    protected OnModifyItem _onModifyItem;
    protected OnNewEvent _onNewEvent;
    /**
     * System touch slop for this context, read in initialize; movement beyond it cancels taps and
     * starts armed drags.
     */
    protected int _touchSlop;

    // bitmapy i edit mode
    private List<Bitmap> _cacheBitmaps = new ArrayList<>();
    /**
     * Non-null while a day copy or move runs in the background; handlePasteClick starts no second
     * task until onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> _copyDayTask;
    /**
     * Item currently being dragged, set in startDrag and cleared on DRAG_ENDED or clearSelection;
     * dispatchDraw draws its shadow while mOnDrag is true.
     */
    private DisplayItem _draggedView;
    /**
     * True from startDrag until a drop, drag end or finishEditMode; while true, a touch-down on
     * the item does not start another drag.
     */
    private boolean _dragging;
    // Tap
    private boolean _hasPerformedLongPress;

    /**
     * Time of the last accepted touch-down, used by canClick to ignore downs that come too soon
     * after it; null until the first one.
     */
    private Long _lastExecution;
    /**
     * Last end date that canBeMoved accepted during the current resize, the fallback when a later
     * move is rejected; it is cleared on touch-down, touch-up and finishEditMode.
     */
    private Date _lastValidDateEnd;
    /**
     * Start-date counterpart of _lastValidDateEnd, with the same lifetime.
     */
    private Date _lastValidDateStart;
    /**
     * Touch-down point from onTouchEvent, compared against the touch slop there and in
     * dispatchTouchEvent; it is set only when canClick accepts the down and is reset to 0 on up.
     */
    private float _lastX;
    private float _lastY;
    /**
     * Content of the time bubble, created lazily by initializePopup; updatePopupText and
     * showInvalidPlacePopupText need it to exist.
     */
    protected Label _label;

    /**
     * Context menu window, built lazily by initializePopupMenu; while it shows, canScroll returns
     * false.
     */
    protected PopupWindow _popupMenu;

    /**
     * Time bubble window shown during a resize or drag, built lazily by initializePopup.
     */
    protected PopupWindow _popupWindow;

    /**
     * Single long-press runnable, reused for every touch-down so removeLongPressCallback can
     * cancel it.
     */
    private CheckForLongPress _pendingCheckForLongPress;

    /**
     * True from an accepted touch-down until up, cancel or a move beyond slop; the long-press
     * runnable fires only while it is set.
     */
    private boolean _prepressed;

    /**
     * Full-size background drawn by the subclass's drawBitmap, kept in RGB_565 and reused while
     * the size is unchanged.
     */
    private Bitmap _sourceBitmap;

    /**
     * Set to true only by createNewEvent and to false by finishEditMode; while it is true, the
     * Back key ends edit mode.
     */
    protected boolean _editMode;

    /**
     * Item currently selected for editing; most handlers read it, and finishEditMode clears it
     * once its changes are applied or discarded.
     */
    protected DisplayItem _lastSelectedEvent;

    /**
     * Chooses the edge a resize moves: true for the top edge (begin), false for the bottom edge
     * (end).
     */
    protected boolean _resizeTopBound;

    /**
     * True between a touch-down on an EventItem edge and the matching touch-up; while it is true,
     * dispatchTouchEvent does not start a drag.
     */
    protected boolean _resizing;

    /**
     * True from DRAG_STARTED to DRAG_ENDED as seen in dispatchDragEvent; dispatchDraw draws the
     * drag shadow only while it is set.
     */
    private boolean mOnDrag;
//############################################################################//

    private int _viewHeight;
    /**
     * Set by selectEventInEditMode for single-day items; the next move beyond slop
     * (dispatchTouchEvent) or the next move on the item (handleTouchActionMove) starts a drag and
     * clears it.
     */
    private boolean _readyToDrag;
    /**
     * Notified with the edit flag and the item when an item is selected, created or when edit mode
     * ends.
     */
    protected OnEditModeChanged _onEditModeChanged;
    //############################################################################//

    public BaseView(final Context context, final OnEventDurationChange onEventDurationChange) {
        // initialize reads the touch slop, so it must run before any touch reaches this view.
        super(context);

        _onEventDurationChange = onEventDurationChange;
        initialize(context);
    }

    /**
     * Dodaj element do listy elementów wyświetlanych.
     *
     * @param displayItem element do dodania
     * @throws LibraryException wyjątek
     */
    public void addDisplayItem(final DisplayItem displayItem) throws LibraryException {
        // Appends without checking for duplicates and does not add a child view; children are
        // rebuilt from the list by onItemsDraw or relayoutEvents.
        _itemList.add(displayItem);
    }

    /**
     * Scrolling is allowed unless the context menu is on screen.
     */
    public boolean canScroll() {
        return (_popupMenu == null) || !_popupMenu.isShowing();
    }

    /**
     * Recycles both the full background and its strips, then empties the item list, which also
     * hides the popups and removes the placeholder.
     */
    public void clearBitmaps() {
        clearSourceBitmap();
        clearBitmapsCacheOnly();

        removeAllDisplayItems();
    }

    /**
     * Drops the selection without applying or restoring its changes, removes the placeholder and
     * forgets the dragged item.
     */
    public void clearSelection() {
        _lastSelectedEvent = null;

        if (_fakeEvent != null) {
            removeFakeEvent();
        }

        if (_draggedView != null) {
            _draggedView = null;
            mOnDrag = false;
        }
    }

    /**
     * Tracks the drag point on the dragged item so dispatchDraw can draw the shadow. On
     * DRAG_STARTED the event point has this view's screen position subtracted; on other actions
     * the event point is stored as given. Every event invalidates the view, so the shadow follows
     * the finger before children get the event.
     */
    @Override
    public boolean dispatchDragEvent(final DragEvent event) {
        final int[] loc = new int[2];

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                getLocationOnScreen(loc);
                if (_draggedView != null) {
                    _draggedView.setDragX((event.getX() - loc[0]));
                    _draggedView.setDragY((event.getY() - loc[1]));
                }
                // Lets dispatchDraw start drawing the shadow.
                mOnDrag = true;
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                mOnDrag = false;
                _draggedView = null;
                break;
            default:
                if (_draggedView != null) {
                    _draggedView.setDragX(event.getX());
                    _draggedView.setDragY(event.getY());
                }
                break;
        }
        // Invalidate the view to force a redraw
        invalidate();
        // Children, including each item's drag listener, still receive every drag event.
        return super.dispatchDragEvent(event);
    }

    /**
     * In edit mode a Back key-down is consumed and ends edit mode, committing or discarding the
     * selected item; the matching key-up and all other keys pass on.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
        boolean result;

        if (_editMode && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            result = true;

            try {
                finishEditMode();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Intercepts moves while an editable item is selected and armed for dragging. A move beyond
     * slop on either axis starts the drag and returns false; a smaller move is consumed and
     * returns true. For example, with slop 16 and a down at (100, 200), a move to (110, 210) is
     * swallowed, while a move to (100, 220) starts the drag.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // przeciąganie po kliknięciu ekran
        boolean result;

        if (!_resizing && _readyToDrag && (ev.getAction() == MotionEvent.ACTION_MOVE) && (_lastSelectedEvent != null) && _lastSelectedEvent.isResizeAndDragEnable()) {
            final float x = ev.getX();
            final float y = ev.getY();

            if (Math.abs(_lastX - x) > _touchSlop || (Math.abs(_lastY - y) > _touchSlop)) {
                _readyToDrag = false;

                hidePopupWindow();
                hidePopupMenu();

                startDrag(_lastSelectedEvent);
                result = false;
            } else {
                result = true;
            }
        } else {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    /**
     * Clears all gesture flags and the edit flag. If the selected item is still in resize/drag
     * mode, an existing item applies its changes and redraws, while a new one is removed from the
     * children and the list. The placeholder reference is dropped.
     */
    public void finishEditMode() throws Exception {
        _readyToDrag = false;
        _dragging = false;
        _resizing = false;

        _editMode = false;

        _lastValidDateStart = null;
        _lastValidDateEnd = null;

        _fakeEvent = null;

        // An item whose resize/drag mode is already off stays in _lastSelectedEvent; only an item
        // still in edit mode is finalised and deselected.
        if (_lastSelectedEvent != null && _lastSelectedEvent.isResizeAndDragEnable()) {
            _lastSelectedEvent.setResizeAndDragEnable(false);

            if (!_lastSelectedEvent.isNewItem()) {
                _lastSelectedEvent.applyChanges();
                _lastSelectedEvent.invalidate();
            } else {
                if (indexOfChild(_lastSelectedEvent) != -1) {
                    removeView(_lastSelectedEvent);
                }

                removeDisplayItem(_lastSelectedEvent);
            }

            _lastSelectedEvent = null;
        }
        // Info onEditmode jest włączany dopiero po wybraniu obszaru do wstawiania.

        if (_onEditModeChanged != null) {
            // The listener is told with a null item every time, even when edit mode was already
            // off.
            _onEditModeChanged.editModeChanged(_editMode, null);
        }
    }

    /**
     * Live iterator over the item list; adding or removing items while it is in use breaks the
     * iteration.
     */
    public Iterator<DisplayItem> getDisplayItemIterator() {
        return _itemList.iterator();
    }

    public DisplayItem getLastSelectedEvent() {
        return _lastSelectedEvent;
    }

    /**
     * True commits the selection and returns the applyChanges result; false cancels the edit and
     * returns false.
     */
    public boolean invokeEditModeFinish(final boolean editModeResult) throws Exception {
        boolean result;

        result = false;

        if (editModeResult) {
            result = handleMoveHereClicked();
        } else {
            handleContextMenuCancelClick();
        }

        return result;
    }

    public boolean isReadyToDrag() {
        return _readyToDrag;
    }

    public boolean isResizing() {
        return _resizing;
    }

    /**
     * Detects taps and long presses on the empty surface and hands them to clicked. It always
     * returns true, so this view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // canClick ignores a down that comes within 500 ms of the last accepted one;
                // _prepressed then stays false, so the following up does nothing.
                if (canClick()) {
                    _prepressed = true;
                    _hasPerformedLongPress = false;

                    // The runnable is delayed by the long-press timeout minus the tap timeout,
                    // both from ViewConfiguration.
                    postCheckForLongClick(x, y, ViewConfiguration.getTapTimeout());

                    // Seed the state variables so the first move will drag
                    _lastX = x;
                    _lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:

                // Reacts only to an up that closes an accepted, still-pressed down.
                if (_prepressed) {
                    boolean focusTaken = false;

                    try {
                        // If this up gives focus to the view, no click is fired.
                        if ((isFocusable() && isFocusableInTouchMode()) && !isFocused()) {
                            focusTaken = requestFocus();
                        }

                        // After a long press has fired, the up does not add a short click.
                        if (_hasPerformedLongPress == false) {
                            removeLongPressCallback();

                            // Only perform take click actions if we were in the pressed state
                            if (!focusTaken) {
                                // secondaryAction false marks a short tap; the long-press runnable
                                // passes true.
                                clicked(x, y, false);
                            }

                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }

                    if (_prepressed == true) {
                        _prepressed = false;
                    }
                }
                // Reset, so a stale point is never compared in dispatchTouchEvent.
                _lastX = _lastY = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the view by more than slop, or moving more than slop from the down
                // point, cancels the tap and the pending long press. For example, with slop 16 and
                // width 300, x = 320 passes the right limit (316) and cancels.
                final int slop = _touchSlop;
                if ((x < 0 - slop) || (x >= getWidth() + slop) || (y < 0 - slop) || (y >= getHeight() + slop) || (Math.abs(_lastX - x) > _touchSlop)
                        || (Math.abs(_lastY - y) > _touchSlop)) {
                    if (_prepressed) {
                        removeLongPressCallback();
                        _prepressed = false;
                    }
                    break;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pressed state and the pending long press.
                _prepressed = false;
                removeLongPressCallback();
                break;
        }

        return true;
    }

    /**
     * Cleans every item, empties the list and hides both popups; the child views stay until
     * onItemsDraw or relayoutEvents rebuild them.
     */
    public void removeAllDisplayItems() {
        for (DisplayItem displayItem : _itemList) {
            displayItem.clean();
        }

        _itemList.clear();

        hidePopupWindow();
        hidePopupMenu();

        // usuń kontrolkę tymczasową przy zmianie listy elementów
        removeFakeEvent();
    }

    /**
     * Ta metoda szuka Eventu oraz ustawia go jako aktualnie edytowany.
     *
     * @param taskTypeEntityId Id typu elementu.
     * @param taskId           Id jednostki
     * @throws Exception wyjątek
     */
    public void selectLastEditedEvent(@NonNull final Integer taskTypeEntityId, @NonNull final Integer taskId) throws Exception {
        // First EventItem whose type and task ids both match; it is selected without a menu and
        // its row is stored in CalendarData. Nothing happens when none matches.
        EventItem eventItem = findEventItem(taskTypeEntityId, taskId);

        if (eventItem != null) {
            selectEventInEditMode(eventItem, false);
            _calendarData.setSelectedRow(eventItem.getEventRow());
        }
    }

    /**
     * No-op here; subclasses may override it.
     */
    public void selectLastSelectedDay(@NonNull final Date lastDate) throws Exception {
    }

    public void setCalendarEventsManager(final ICalendarEventsManager calendarEventsManager) {
        _calendarEventsManager = calendarEventsManager;
    }

    public void setOnDeleteActivitiesForDay(final OnDeleteAllActivities onDeleteActivities) {
        _onDeleteActivitiesForDay = onDeleteActivities;
    }

    public void setOnEditModeChanged(final OnEditModeChanged onEditModeChanged) {
        _onEditModeChanged = onEditModeChanged;
    }

    public void setOnModifyItem(final OnModifyItem onModifyItem) {
        _onModifyItem = onModifyItem;
    }

    public void setOnNewEvent(final OnNewEvent onNewEvent) {
        _onNewEvent = onNewEvent;
    }

    public void sortDisplayItemCollectionByLengthDesc() {
        // Reorders the list, which also changes the stacking order on the next rebuild of
        // children.
        Collections.sort(_itemList, _displayItemCollectionByLengthDescComparator);
    }

    public void sortDisplayItemCollectionByStartDate() {
        Collections.sort(_itemList, _displayItemComparator);
    }

    public boolean startDrag(final float x, final float y) {
        // Drags only when the point lies inside the selected item per hasPoint; it returns whether
        // the item was hit.
        boolean hasItem = _lastSelectedEvent != null && _lastSelectedEvent.hasPoint(x, y);
        if (hasItem) {
            _readyToDrag = false;
            hidePopupMenu();
            startDrag(_lastSelectedEvent);
        }
        return hasItem;
    }

    /**
     * Menu for an existing item after a move or resize: the list is refilled with a single cancel
     * entry.
     */
    protected void createContextMenuForExistingActivity(final DisplayItem displayItem) throws Exception {
        final Context context = getContext();

        _contextMenuItems.clear();

        final MenuItem cancel = new MenuItem(context);
        cancel.setName(CancelTranslate);

        final Drawable cancelImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_anuluj_c);
        cancel.setImage(cancelImage);
        cancel.setOnClickListener(_onCancelClickListener);
        _contextMenuItems.add(cancel);
    }

    /**
     * Menu for an existing item that was just selected or dropped back on its own day: a single
     * copy entry.
     */
    protected void createContextMenuForSelectedActivity() throws Exception {
        final Context context = getContext();

        _contextMenuItems.clear();

        final MenuItem copyHere = new MenuItem(context);
        copyHere.setName(CopyTranslate);
        final Drawable cancelImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_kopiujtutaj_c);
        copyHere.setImage(cancelImage);
        copyHere.setOnClickListener(_onCopyEvent);
        _contextMenuItems.add(copyHere);
    }

    /**
     * Ends any earlier edit, asks the subclass for a new item spanning from the given date to the
     * date one offset below the touch point, and builds its menu. It then selects and adds the
     * item, relays out, enters edit mode, notifies the listener and shows the menu in NewActivity
     * mode.
     */
    protected void createNewEvent(float x, float y, Date date) throws Exception {
        final Resources resources = getResources();
        final Context context = getContext();

        finishEditMode();

        initializePopupMenu(context);

        // For example, with y = 300 and an offset of 48, the end date is the one at y = 348.
        final Date endDate = findDateOfDay(x, y + getOffset());

        final DisplayItem newEvent = createNewEvent(resources, context, date, endDate);

        _contextMenuItems.clear();

        // An EventItem gets new-activity, an optional paste and cancel; any other item (a day)
        // gets only an optional paste.
        if (newEvent instanceof EventItem) {

            final MenuItem newActivity = new MenuItem(context);
            newActivity.setName(NewActivityTranslate);
            final Drawable icon = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_nowaaktywnosc_c);
            newActivity.setImage(icon);
            newActivity.setOnClickListener(_onNewActivityClickListener);
            _contextMenuItems.add(newActivity);

            final ICalendarEvent copiedActivity = _calendarData.getCopiedActivity();
            // Activity paste is offered only when an activity is in the clipboard and canBeCopied
            // accepts this date.
            if ((copiedActivity != null) && copiedActivity.canBeCopied(date, null)) {
                final MenuItem pasteActivity = new MenuItem(context);
                pasteActivity.setName(PasteActivityTranslate);
                final Drawable pasteIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_wklej_c);
                pasteActivity.setImage(pasteIcon);
                pasteActivity.setOnClickListener(_onPasteClickListener);
                _contextMenuItems.add(pasteActivity);
            }

            final MenuItem cancel = new MenuItem(context);
            cancel.setName(CancelTranslate);

            final Drawable cancelImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_anuluj_c);
            cancel.setImage(cancelImage);
            cancel.setOnClickListener(_onCancelClickListener);
            _contextMenuItems.add(cancel);
        } else {
            // Day paste is offered when a day is in the clipboard, a manager is set, and the
            // manager allows a copy (if isCopied) or a move (otherwise) to this date.
            if ((_calendarData.getCopiedDay() != null) && (_calendarEventsManager != null) && ((_calendarData.isCopied() && _calendarEventsManager.canCopyDay(_calendarData.getCopiedDay(), date)) || (!_calendarData.isCopied() && _calendarEventsManager.canMoveDay(_calendarData.getCopiedDay(), date)))) {
                final MenuItem pasteActivity = new MenuItem(context);
                pasteActivity.setName(PasteTranslate);

                final Drawable icon = BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_wklej_c);
                pasteActivity.setImage(icon);
                pasteActivity.setOnClickListener(_onPasteClickListener);
                _contextMenuItems.add(pasteActivity);
            }
        }
        newEvent.addOnAttachStateChangeListener(_onAttachStateChangeListener);

        // fakeView is true, but because the item is new, no selection menu is shown from inside
        // selectEventInEditMode.
        selectEventInEditMode(newEvent, true);

        // Added after selection; relayoutEvents rebuilds the children so the item appears and
        // comes to front.
        addDisplayItem(newEvent);
        relayoutEvents();

        // The only place edit mode is switched on.
        _editMode = true;
        if (_onEditModeChanged != null) {
            _onEditModeChanged.editModeChanged(true, newEvent);
        }

        // NewActivity has no case in showPopupMenu's switch, so the list filled above is shown as
        // is.
        showPopupMenu(newEvent, ContextMenuMode.NewActivity);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Children are drawn first, so the drag shadow and the current-time mark paint over them.
        super.dispatchDraw(canvas);

        if (mOnDrag && _draggedView != null) {
            // While dragging, the clip is grown by the dragged item's height above and below, so
            // the shadow is not cut near the edges.
            final Rect clipBounds = canvas.getClipBounds();
            clipBounds.inset(0, -_draggedView.getHeight());
            canvas.clipRect(clipBounds, Region.Op.REPLACE);
            // When the placeholder is an attached EventItem, it draws the shadow at the dragged
            // item's drag point; otherwise the dragged item draws its own.
            if (_fakeEvent instanceof EventItem && indexOfChild(_fakeEvent) != -1) {
                _fakeEvent.setDragX(_draggedView.getDragX());
                _fakeEvent.setDragY(_draggedView.getDragY());
                _fakeEvent.drawDragShadow(canvas);
            } else {
                _draggedView.drawDragShadow(canvas);
            }
        }

        final float width = getWidth();
        // The subclass draws the current-time mark last, above everything.
        drawNowTime(canvas, width);
    }

    /**
     * Reuses the background when the size is unchanged, so drawBitmap runs only after a size
     * change or a clear; the children are rebuilt by onItemsDraw in every case.
     */
    protected void drawItems(final int width, final int height) {
        boolean shouldCreateBitmap = true;

        if (_sourceBitmap != null) {
            final int bitmapWidth = _sourceBitmap.getWidth();
            final int bitmapHeight = _sourceBitmap.getHeight();

            if (bitmapWidth != width || bitmapHeight != height) {
                _sourceBitmap.recycle();
                _sourceBitmap = null;
            } else {
                shouldCreateBitmap = false;
            }
        }


        if (shouldCreateBitmap) {
            // RGB_565 holds no alpha channel.
            _sourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);


            final Canvas canvas = new Canvas(_sourceBitmap);
            drawBitmap(canvas);
            // After a fresh render, the background is cut into strips if it is taller than
            // MAX_BITMAP_HEIGHT.
            splitSourceBitmap(shouldCreateBitmap, width, height);
        }

        onItemsDraw();
    }

    /**
     * First item that is not an EventItem and whose date equals the given one, or null.
     */
    protected DisplayItem findDayItem(final @NonNull Date date) {
        DisplayItem result = null;

        for (final Iterator<DisplayItem> i = _itemList.iterator(); (result == null) && i.hasNext(); ) {
            final DisplayItem item = i.next();
            if (item instanceof EventItem) {
                continue;
            }

            final Date itemDate = item.getItemDate();
            if (date.equals(itemDate)) {
                result = item;
            }
        }

        return result;
    }

    /**
     * First EventItem whose ids both equal the arguments; equals is called on the arguments, so an
     * item with null ids never matches.
     */
    protected EventItem findEventItem(final @NonNull Integer taskTypeEntityId, final @NonNull Integer taskId) {
        EventItem result = null;

        for (final Iterator<DisplayItem> i = _itemList.iterator(); (result == null) && i.hasNext(); ) {
            final DisplayItem item = i.next();

            if (item instanceof EventItem) {
                final EventItem eventItem = (EventItem) item;
                final Integer eventItemTaskTypeEntityId = eventItem.getTaskTypeEntityId();
                final Integer eventItemTaskId = eventItem.getTaskId();

                if (taskTypeEntityId.equals(eventItemTaskTypeEntityId) && taskId.equals(eventItemTaskId)) {
                    result = eventItem;
                }
            }
        }

        return result;
    }

    /**
     * Height used as the minimum in onMeasure and as the bottom limit for drops and resizes.
     */
    protected int getViewHeight() {
        return _viewHeight;
    }

    protected void setViewHeight(final int viewHeight) {
        _viewHeight = viewHeight;
    }

    /**
     * Closes both popups and removes the placeholder. A new selected item is removed and the
     * listener is told edit mode is off; an existing one gets its stored bounds and original dates
     * back. Both are then relaid out, and finishEditMode ends the edit.
     */
    protected void handleContextMenuCancelClick() throws Exception {
        hidePopupMenu();
        hidePopupWindow();
        removeFakeEvent();

        if (_lastSelectedEvent != null) {
            // Undoes the 0.6 opacity set while dragging.
            _lastSelectedEvent.setAlpha(1);
            final boolean isNewItemSelected = _lastSelectedEvent.isNewItem();
            if (isNewItemSelected) {
                removeView(_lastSelectedEvent);
                removeDisplayItem(_lastSelectedEvent);

                _onEditModeChanged.editModeChanged(false, null);
            } else {
                _lastSelectedEvent.restoreBounds();
                // Dates are restored before finishEditMode calls applyChanges, so the item keeps
                // its pre-edit times.
                restoreOriginalEventDates(_lastSelectedEvent);
            }
            relayoutEvents();
            finishEditMode();
        }
    }

    /**
     * Handles a drop on this view or on any item. It finds the start and end dates under the drop
     * point, checks whether the target is allowed, then applies or reverts the move, relays out
     * and shows the menu that fits the result. It always returns true.
     */
    protected boolean handleDragEventActionDrop(final View v, final DragEvent event) throws LibraryException {
        hidePopupWindow();

        // startDrag passes the dragged item itself as local state.
        final DisplayItem eventView = (DisplayItem) event.getLocalState();
        _dragging = false;
        // Position of drop is calculated from x, y of drag event.
        float x, y;
        // Over another item the event point is relative to that item, so its begin X and begin Y
        // are added and the resize offset taken off. For EventItems, half the height is subtracted
        // in both cases, because the shadow is held at its centre. For example, an event 96 high
        // dropped at y = 500 on this view spans y 452 to 548.
        if (v instanceof DisplayItem) {
            final DisplayItem enteredEvent = (DisplayItem) v;
            x = enteredEvent.getBeginX();
            y = event.getY() + enteredEvent.getBeginY() - ((eventView instanceof EventItem) ? eventView.getEventHeight() / 2 : 0) - eventView.getResizeRectOffset();
        } else {
            x = event.getX();
            y = event.getY() - ((eventView instanceof EventItem) ? eventView.getEventHeight() / 2 : 0);
        }
        eventView.setAlpha(1);

        final Date startDate = findDateOfDay(x, y);
        final Date endDate = findDateOfDay(x, y + eventView.getEventHeight());

        // A placeholder for a new item is dropped; for an existing item it stays visible at 0.6
        // opacity in the old place, added back if it is not a child.
        if (_fakeEvent != null) {
            if (_fakeEvent.isNewItem()) {
                removeFakeEvent();
            } else {
                _fakeEvent.setVisibility(View.VISIBLE);
                _fakeEvent.setAlpha(0.6f);
                if (indexOfChild(_fakeEvent) == -1) {
                    addDisplayItem(_fakeEvent);
                    addView(_fakeEvent);
                }
            }
        }

        try {
            // Informacja o akceptacji -- jeśli false to przywracamy pozycję oryginalna.
            // czy przeciągamy w dostępnym obszarze
            final ICalendarEvent activity;

            if (eventView instanceof EventItem) {
                activity = ((EventItem) eventView).getActivity();
            } else {
                activity = null;
            }

            final float offset = getOffset();
            // A drop is in range only for y between offset and viewHeight minus offset; with
            // offset 48 and height 1200, y = 40 is rejected and 48 to 1152 are accepted.
            final boolean insideDayArea = (y >= offset) && (y <= getViewHeight() - offset);

            boolean canBePlacedHere;
            canBePlacedHere = insideDayArea;

            if (_fakeEvent != null) {
                // The placeholder shows the item's original dates.
                restoreOriginalEventDates(_fakeEvent);
            }

            if (canBePlacedHere) {
                // An EventItem needs no activity or an activity that canBeMoved to the new span; a
                // day needs no manager, or a manager that allows moving or copying from the
                // placeholder's date.
                canBePlacedHere = canBePlacedHere && ((eventView instanceof EventItem) ? (activity == null || activity.canBeMoved(startDate, endDate))
                        : (_calendarEventsManager == null || _calendarEventsManager.canMoveDay(_fakeEvent.getItemDate(), startDate) || _calendarEventsManager.canCopyDay(_fakeEvent.getItemDate(), startDate)));
            }

            // updateEventDates changes only EventItems; on rejection the item's bounds and dates
            // are restored and the placeholder and popups removed.
            if (canBePlacedHere) {
                updateEventDates(eventView, startDate, endDate);
            } else {
                eventView.restoreBounds();
                restoreOriginalEventDates(eventView);
                hidePopupMenu();
                hidePopupWindow();
                removeFakeEvent();
            }

            // Layout is recomputed and every item repositioned, so the result shows at once.
            processEvents(getLeft(), getTop(), getRight(), getBottom());

            for (final Iterator<DisplayItem> iterator = getDisplayItemIterator(); iterator.hasNext(); ) {
                final DisplayItem displayItem = iterator.next();
                relayoutAndSetupItem(displayItem);
            }

            if (_lastSelectedEvent != null) {
                _lastSelectedEvent.invalidate();
            }

            hidePopupMenu();

            // A new item gets the NewActivity menu; a day dropped back on its own date gets the
            // copy menu; anything else that was moved gets the cancel-only menu.
            if (canBePlacedHere) {
                ContextMenuMode contextMenuMode;
                if (eventView.isNewItem()) {
                    // Nowy event
                    contextMenuMode = ContextMenuMode.NewActivity;
                } else {
                    if (!(eventView instanceof EventItem) && startDate.equals(_fakeEvent.getItemDate())) {
                        contextMenuMode = ContextMenuMode.ExistingActivitySeleceted;
                    } else {
                        contextMenuMode = ContextMenuMode.ExistingAndModifiedActivity;
                    }
                }

                showPopupMenu(eventView, contextMenuMode);
            }

        } catch (final Exception e) {
            ExceptionHandler.handleException(e);
        }

        return true;
    }

    protected abstract boolean handleDragEventActionDragLocation(final View v, final DragEvent event) throws Exception;

    /**
     * Handles two independent pastes. An activity in the clipboard is copied onto the selected
     * EventItem's start date; a day in the clipboard is copied or moved to the selected item's
     * date in a background task. The placeholder is removed on every path.
     */
    protected void handlePasteClick() {
        hidePopupMenu();

        try {
            final ICalendarEvent copiedActivity = _calendarData.getCopiedActivity();

            if ((copiedActivity != null) && (_lastSelectedEvent instanceof EventItem)) {
                final EventItem lastSelectedEvent = (EventItem) _lastSelectedEvent;
                final Date startDate = lastSelectedEvent.getStartDate();

                // makeCopy may return null, in which case the item is left unchanged.
                final ICalendarEvent lastCopiedActivity = copiedActivity.makeCopy(startDate);

                if (lastCopiedActivity != null) {
                    // The item takes the copy's own dates, which may differ from the slot it was
                    // pasted into.
                    lastSelectedEvent.setActivity(lastCopiedActivity);
                    lastSelectedEvent.setStartDate(lastCopiedActivity.getStartDate());
                    lastSelectedEvent.setEndDate(lastCopiedActivity.getEndDate());

                    if (_onModifyItem != null) {
                        _onModifyItem.itemModified(lastSelectedEvent);
                    }
                }

                removeFakeEvent();
            }

            final Date copiedDay = _calendarData.getCopiedDay();

            // Only one day task may run at a time; a second paste while one runs only removes the
            // placeholder.
            if ((copiedDay != null) && (_calendarEventsManager != null) && (_copyDayTask == null)) {
                // The target date is read on the UI thread before the task starts.
                final Date targetDate = _lastSelectedEvent.getItemDate();

                final Context context = getContext();

                // The context must implement IActivity, since the progress display is shown and
                // dismissed through that cast.
                _copyDayTask = new AsyncTask<Void, Void, Boolean>() {
                    private Exception _catchedException;

                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        boolean result = false;

                        // Runs off the UI thread; any exception is kept and reported in
                        // onPostExecute on the UI thread, and the result is false.
                        try {
                            if (_calendarData.isCopied()) {
                                result = _calendarEventsManager.copyDay(copiedDay, targetDate);
                            } else {
                                result = _calendarEventsManager.moveDay(copiedDay, targetDate);
                            }
                        } catch (final Exception ex) {
                            _catchedException = ex;
                            result = false;
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(final Boolean result) {
                        // Cleared first, so a new paste can start even if the steps below fail.
                        _copyDayTask = null;
                        ((IActivity) context).dismissProgress();

                        if (_catchedException != null) {
                            ExceptionHandler.handleException(_catchedException);
                        } else {
                            if ((result != null) && result) {
                                // On success the clipboard is emptied, the placeholder is removed
                                // and forgotten, and the callback gets the selected item.
                                _calendarData.clearDateClipboard();

                                if (_onModifyItem != null) {
                                    try {
                                        removeFakeEvent();
                                        _fakeEvent = null;

                                        _onModifyItem.itemModified(_lastSelectedEvent);
                                    } catch (final Exception e) {
                                        ExceptionHandler.handleException(e);
                                    }
                                }
                            }
                        }
                        // Runs for success, failure and exception alike.
                        removeFakeEvent();
                    }

                    @Override
                    protected void onPreExecute() {
                        ((IActivity) context).showProgress();
                    }

                };
                _copyDayTask.execute();
            } else {
                removeFakeEvent();
            }
        } catch (final Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Decides on touch-down whether the item is being resized from an edge or dragged, and returns
     * canBeMovedOrResized. The touch is converted to parent coordinates by adding the item's left
     * and top.
     */
    protected boolean handleTouchActionDown(final MotionEvent event, final DisplayItem eventView) throws Exception {
        boolean result = eventView.canBeMovedOrResized();

        if (result) {
            // Example: an item spanning x 100 to 300 and y 400 to 500 has handles at (200, 500)
            // and (200, 400). A touch at item point (95, 90) becomes (195, 490), about 11 from the
            // bottom handle, so with a radius of 30 it resizes the bottom.
            final RectF lastSelectedRect = new RectF(eventView.getLeft(), eventView.getTop(), eventView.getRight(), eventView.getBottom());
            final float x = (lastSelectedRect.left + lastSelectedRect.right) / 2;
            final float y = lastSelectedRect.bottom;

            final float eventX = event.getX() + lastSelectedRect.left;
            final float eventY = event.getY() + lastSelectedRect.top;

            // Sprawdzamy czy trafienie w dolną powierzchnię elementu.
            double distance = Math.sqrt(Math.pow((x - eventX), 2) + Math.pow((y - eventY), 2));

            // The bottom edge is tested first, so when both handles are in reach (a very short
            // item), the bottom wins.
            _resizing = distance < TouchOffsetRadius;

            if (!_resizing) {
                _lastValidDateStart = null;
                _lastValidDateEnd = null;

                // Sprawdzamy czy trafienie w górną powierzchnię elementu.
                distance = Math.sqrt(Math.pow((x - eventX), 2) + Math.pow((lastSelectedRect.top - eventY), 2));

                _resizing = distance < TouchOffsetRadius;

                if (_resizing) {
                    // Flaga do informacji która krawędź ma być przesuwana
                    _resizeTopBound = true;
                }
            } else {
                _resizeTopBound = false;
            }
            // Only EventItems can be resized; for day items the flag is cleared.
            _resizing &= (eventView instanceof EventItem);
            if (_resizing) {
                final Context context = ((ViewGroup) eventView.getParent()).getContext();

                initializePopup(context);

                final Date startDate = ((EventItem) eventView).getStartDate();
                final Date endDate = ((EventItem) eventView).getEndDate();
                updatePopupText(startDate, endDate);

                // The label is measured once if it never was, so its width is known for centring
                // the bubble.
                if (_label.getMeasuredWidth() == 0) {
                    final int popUpWindowWidth = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
                    final int popUpWindowHeight = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);

                    _label.measure(popUpWindowWidth, popUpWindowHeight);
                }

                hidePopupMenu();

                final int[] loc = new int[2];
                eventView.getLocationOnScreen(loc);
                final int locX = _label.getMeasuredWidth();
                // The bubble is centred over the item (half its width plus the resize offset, less
                // half the label width) and sits one label height above the item's screen top.
                final int locXX = loc[0] + (int) ((eventView.getEndX() - eventView.getBeginX()) / 2) + eventView.getResizeRectOffset() - locX / 2;
                final int height = _label.getMeasuredHeight();
                final int locYY = loc[1] - height;
                _popupWindow.showAtLocation(eventView, Gravity.START | Gravity.TOP, locXX, locYY);
            } else if (!_dragging && !_readyToDrag && eventView.isResizeAndDragEnable() && !eventView.isMultiDayEvent()) {
                hidePopupWindow();
                hidePopupMenu();
                startDrag(eventView);
            }
        } else {
            // An item that cannot be moved or resized clears both gesture flags.
            _readyToDrag = false;
            _resizing = false;
        }
        return result;
    }

    /**
     * During a resize, moves the chosen edge to the finger, clamps it, converts it to a date and
     * keeps the last span the activity accepts. It then relays out, refreshes the bubble and
     * reports the duration. Without a resize, it starts an armed drag.
     */
    protected boolean handleTouchActionMove(final MotionEvent event, final DisplayItem displayItem) throws Exception {
        boolean result;

        if (_resizing && (displayItem instanceof EventItem)) {
            final EventItem eventView = (EventItem) displayItem;

            result = true;

            final float y = event.getY();
            final float offset = getOffset();

            final float x = eventView.getBeginX() + eventView.getEventWidth() / 2;
            Date startDate;
            Date endDate;
            if (_resizeTopBound) {
                // The top edge is clamped between offset minus one and endY minus offset plus one.
                // For example, with beginY 400, endY 500, offset 48, resize offset 10 and touch y
                // -30, the new top is 400 - 30 - 20 = 350, inside 47 to 453.
                eventView.setBeginY(Math.max(Math.min(eventView.getBeginY() + y - (eventView.getResizeRectOffset() * 2), eventView.getEndY() - offset + 1), offset - 1));
                startDate = findDateOfDay(x, eventView.getBeginY());
                endDate = eventView.getEndDate();
            } else {
                // The bottom edge is clamped between beginY plus offset minus one and the view
                // height. For example, with beginY 400, offset 48, resize offset 10 and touch y
                // 130, endY becomes 400 + 130 - 20 = 510.
                eventView.setEndY(Math.min(Math.max(eventView.getBeginY() + y - (eventView.getResizeRectOffset() * 2), eventView.getBeginY() + offset - 1), getViewHeight()));
                startDate = eventView.getStartDate();
                endDate = findDateOfDay(x, eventView.getEndY());
            }
            final ICalendarEvent calendarEvent = eventView.getActivity();

            // A span the activity rejects falls back to the last accepted span, or to the item's
            // original dates if none was accepted yet.
            if (calendarEvent != null && !calendarEvent.canBeMoved(startDate, endDate)) {
                startDate = (_lastValidDateStart == null ? eventView.getOriginalStartDate() : _lastValidDateStart);
                endDate = (_lastValidDateEnd == null ? eventView.getOriginalEndDate() : _lastValidDateEnd);
            } else {
                _lastValidDateStart = startDate;
                _lastValidDateEnd = endDate;
            }

            eventView.updateDates(startDate, endDate);

            updatePopupText(startDate, endDate);

            // Every item is relaid out on each move, so overlapping items update while the edge
            // moves.
            processEvents(getLeft(), getTop(), getRight(), getBottom());
            for (final Iterator<DisplayItem> iterator = getDisplayItemIterator(); iterator.hasNext(); ) {
                final DisplayItem displayItem1 = iterator.next();
                relayoutAndSetupItem(displayItem1);
            }

            if (_lastSelectedEvent != null) {
                _lastSelectedEvent.invalidate();
            }
            if (_onEventDurationChange != null) {
                // The duration change is reported only inside business hours and when the
                // selection is an EventItem, with the first ten characters of the SQL-formatted
                // start date.
                if (eventView.isInBusinessHours())
                {
                    if (_lastSelectedEvent instanceof EventItem) {
                        final EventItem lastSelectedEvent = (EventItem) _lastSelectedEvent;
                        _onEventDurationChange.eventDurationChanged(SqlDateFormatter.format(startDate).substring(0, 10), lastSelectedEvent.getEventDurationDelta());
                    }
                }
            }

            // The bubble follows only the top edge; moving the bottom edge leaves the item's
            // screen top, and so the bubble, unchanged.
            if (_resizeTopBound && (_popupWindow != null) && _popupWindow.isShowing()) {
                final int[] loc = new int[2];
                eventView.getLocationOnScreen(loc);
                float locX = _label.getMeasuredWidth();
                final int locXX = loc[0] + (int) (((eventView.getEndX() - eventView.getBeginX()) / 2) - (locX / 2) + eventView.getResizeRectOffset());
                final int locYY = loc[1] - _label.getMeasuredHeight();

                // -1 keeps the popup's current width and height.
                _popupWindow.update(locXX, locYY, -1, -1);
            }
        } else {
            // With no resize, an armed item starts its drag on the first move, with no slop check
            // here; the result is false either way.
            if (_readyToDrag && displayItem.isResizeAndDragEnable()) {
                _readyToDrag = false;

                hidePopupWindow();
                hidePopupMenu();

                startDrag(displayItem);
            }

            result = false;
        }

        return result;
    }

    /**
     * Ends a resize by swapping the time bubble for the menu and clearing the resize state;
     * otherwise it only disarms the drag. It returns true only when a resize ended.
     */
    protected boolean handleTouchActionUp(final MotionEvent event, final DisplayItem eventView) {
        boolean result = false;

        if (_resizing) {
            result = true;

            hidePopupWindow();

            try {
                // A new item gets the full new-activity menu; an existing one gets cancel only.
                showPopupMenu(eventView, (eventView.isNewItem()) ? ContextMenuMode.NewActivity : ContextMenuMode.ExistingAndModifiedActivity);
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }

            _resizing = false;

            _lastValidDateStart = null;
            _lastValidDateEnd = null;
        } else {
            _readyToDrag = false;
        }

        return result;
    }

    /**
     * Safe to call before the menu exists or when it is hidden.
     */
    protected void hidePopupMenu() {
        if ((_popupMenu != null) && _popupMenu.isShowing()) {
            _popupMenu.dismiss();
        }
    }

    protected void hidePopupWindow() {
        if ((_popupWindow != null) && _popupWindow.isShowing()) {
            _popupWindow.dismiss();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Strips are stacked from y = 0; a 5000-row background gives strips of 2048, 2048 and 904
        // rows drawn at 0, 2048 and 4096.
        if (!_cacheBitmaps.isEmpty()) {
            float top = 0;

            for (final Bitmap bitmap : _cacheBitmaps) {
                canvas.drawBitmap(bitmap, 0, top, null);
                top += bitmap.getHeight();
            }

        } else {
            // With no strips, the full background is drawn directly; with neither, nothing is
            // drawn.
            if (_sourceBitmap != null) {
                canvas.drawBitmap(_sourceBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Rebuilds all children from the list, wiring the touch and drag listeners, letting the
     * subclass set bounds, then positioning each item; the selection is brought to front.
     */
    protected void onItemsDraw() {
        removeAllViews();

        for (final Iterator<DisplayItem> iterator = getDisplayItemIterator(); iterator.hasNext(); ) {
            final DisplayItem displayItem = iterator.next();

            displayItem.setOnTouchListener(_eventTouchListener);
            displayItem.setOnDragListener(_dragEventListener);

            setupParentBounds(displayItem);
            addView(displayItem);

            relayoutAndSetupItem(displayItem);
        }

        if (_lastSelectedEvent != null) {
            bringChildToFront(_lastSelectedEvent);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The subclass positions the items after the normal LinearLayout pass.
        relayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        // For example, a measured height of 800 with _viewHeight 1440 gives 1440, so the surface
        // can be taller than its scroll container.
        final int height = Math.max(getMeasuredHeight(), _viewHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // When the window is no longer visible, any pending edit is committed or discarded and the
        // popups closed; errors are reported only.
        if (visibility != View.VISIBLE) {
            try {
                handleMoveHereClicked();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Like onItemsDraw but without wiring listeners or setupParentBounds, so it relies on items
     * already wired; it recomputes the layout first.
     */
    protected void relayoutEvents() {
        processEvents(getLeft(), getTop(), getRight(), getBottom());

        removeAllViews();

        for (final Iterator<DisplayItem> iterator = getDisplayItemIterator(); iterator.hasNext(); ) {
            final DisplayItem displayItem = iterator.next();

            addView(displayItem);

            relayoutAndSetupItem(displayItem);
        }

        if (_lastSelectedEvent != null) {
            bringChildToFront(_lastSelectedEvent);
        }
    }

    /**
     * Removes and cleans the item but leaves its child view; callers remove the view themselves.
     */
    protected void removeDisplayItem(final DisplayItem displayItem) {
        _itemList.remove(displayItem);

        displayItem.clean();
    }

    /**
     * Removes the placeholder from the children and the list but keeps the _fakeEvent reference.
     */
    protected void removeFakeEvent() {
        if (_fakeEvent != null) {
            if (indexOfChild(_fakeEvent) != -1) {
                removeView(_fakeEvent);
            }

            removeDisplayItem(_fakeEvent);
        }
    }

    /**
     * Converts the touch y into scroll view coordinates and scrolls one step when it is within 60
     * px of an edge. For example, with height 800, scroll 1000, touch 1750 and start 0, the point
     * is at 750; 800 - 750 = 50 < 60, so it scrolls down. A point at 40 gives 760 > 740 and
     * scrolls up.
     */
    protected void scrollParentIfNeeded(final float touchPointY, final float date0StartY) {
        final BaseScrollView baseScrollView = findBaseScrollView();

        if (baseScrollView != null) {
            final int scrollViewHeight = baseScrollView.getMeasuredHeight();
            final float eventYOnScrollView = touchPointY - baseScrollView.getScrollY() + date0StartY;

            if (((scrollViewHeight - eventYOnScrollView) < SmoothScrollTouchPointOffset)) {
                baseScrollView.smoothScrollBy(0, SmoothScrollDelta);
            } else if ((scrollViewHeight - eventYOnScrollView) > (scrollViewHeight - SmoothScrollTouchPointOffset)) {
                baseScrollView.smoothScrollBy(0, -SmoothScrollDelta);
            }
        }
    }

    /**
     * Puts an item into resize/drag mode as the selection. A different earlier selection still in
     * that mode applies its changes and regains full opacity first.
     */
    protected void selectEventInEditMode(final DisplayItem event, final boolean fakeView) throws Exception {
        if ((_lastSelectedEvent != null) && !_lastSelectedEvent.equals(event) && _lastSelectedEvent.isResizeAndDragEnable()) {
            _lastSelectedEvent.setResizeAndDragEnable(false);
            _lastSelectedEvent.applyChanges();
            // Przywróć normalny stan.
            _lastSelectedEvent.setAlpha(1);
        }

        // Computed before _lastSelectedEvent is replaced; re-selecting the same item keeps its
        // stored bounds, so cancel still restores the pre-edit position.
        final boolean isNotTheSame = ((_lastSelectedEvent == null) || !_lastSelectedEvent.equals(event));

        _lastSelectedEvent = event;

        if (event instanceof EventItem) {
            ((EventItem) event).findActivity();
        }

        // This flag is what _eventTouchListener and finishEditMode check.
        event.setResizeAndDragEnable(true);

        if (isNotTheSame) {
            event.storeBounds();
        }

        if (isNotTheSame) {
            event.bringToFront();
        }

        if (_onEditModeChanged != null) {
            _onEditModeChanged.editModeChanged(_editMode, event);
        }

        // Only an existing item selected this way shows the copy menu at once.
        if (fakeView && !event.isNewItem()) {
            showPopupMenu(event, ContextMenuMode.ExistingActivitySeleceted);
        }

        _dragging = false;
        // Wydarzeń wielodniowych nie można przeciągać.
        _readyToDrag = !event.isMultiDayEvent();
    }

    /**
     * Hook called for each item in onItemsDraw before it is added; empty here.
     */
    protected void setupParentBounds(final DisplayItem displayItem) {
        // OVERRIDE ME
    }

    /**
     * Needs _label to exist, so initializePopup must have run.
     */
    protected void showInvalidPlacePopupText() {
        _label.setText(CanNotPlaceHere);
    }

    /**
     * Refills the menu list for the given mode (NewActivity keeps the current list), then, if it
     * is not empty, picks a side for the menu and shows it next to the item.
     */
    protected void showPopupMenu(final DisplayItem newEvent, final ContextMenuMode contextMenuMode) throws Exception {
        hidePopupWindow();

        final Context context = getContext();

        initializePopupMenu(context);

        switch (contextMenuMode) {
            case ExistingAndModifiedActivity:
                createContextMenuForExistingActivity(newEvent);
                break;

            case ExistingActivitySeleceted:
                createContextMenuForSelectedActivity();
                break;
        }

        if (!_contextMenuItems.isEmpty()) {

            TouchMenuContainer menuContainer = (TouchMenuContainer) _popupMenu.getContentView();
            menuContainer.reloadAdapter();

            // Estimated height: one row per entry plus PopupMenuHeight.
            final int popUpWindowHeight = (MenuListAdapter.RowHeight * _contextMenuItems.size()) + PopupMenuHeight;

            menuContainer.measure(0, 0);

            final int[] loc = new int[2];
            newEvent.getLocationOnScreen(loc);

            int topY = loc[1];
            // Przewiń, jeśli menu nie mieści się nad elementem i zostałoby ucięte.
            if ((popUpWindowHeight > topY) && !newEvent.isMultiDayEvent() && smoothScrollParentBy(-popUpWindowHeight + topY - SmoothScrollDelta)) {
                // When the estimate exceeds the item's screen top, a single-day item is scrolled
                // down into view and topY adjusted. For example, with height 200, top 150 and a
                // step of 10, the scroll is by -60 and topY becomes 210.
                topY = topY + (popUpWindowHeight - topY) + SmoothScrollDelta;
            }

            newEvent.getLocationOnScreen(loc);

            final int measuredWidth = menuContainer.getMeasuredWidth();
            menuContainer.measure(measuredWidth, 0);
            // Height used for side placement: the measured container plus one row for each entry
            // beyond the first.
            final int measuredHeight = menuContainer.getMeasuredHeight() + (MenuListAdapter.RowHeight * (_contextMenuItems.size() - 1));

            // Default placement is centred horizontally above the item.
            int posXX = newEvent.getLeft() + (newEvent.getRight() - newEvent.getLeft()) / 2 - measuredWidth / 2;
            int posYY = topY - popUpWindowHeight;
            // At the left edge, or above the top while in the left part, the menu goes to the
            // item's right; it is vertically centred for single-day items and bottom-aligned for
            // multi-day ones.
            if ((posXX <= 0) || ((posYY < getTop()) && (posXX < getRight() / 2 - measuredHeight / 2))) {
                // Strzałka w lewo -- menu po prawej stronie elementu
                menuContainer.setBackgroundResource(R.drawable.popupcienlewy_c);
                // The left-arrow background means the menu sits to the right of the item.
                posXX = newEvent.getRight() + PopupMenuPositionOffset;

                if (newEvent.isMultiDayEvent()) {
                    final int deltaY = (newEvent.getBottom() - newEvent.getTop());
                    posYY = topY + deltaY - measuredHeight;
                } else {
                    final int deltaY = ((newEvent.getBottom() - newEvent.getTop()) / 2);
                    posYY = topY + deltaY - measuredHeight / 2;
                }
            } else if ((posXX + measuredWidth + PopupMenuPositionOffset < getRight()) && ((posYY >= getTop()) || (posXX < getRight() / 2 - measuredHeight / 2))) {
                // Strzałka w dół -- menu nad elementem
                menuContainer.setBackgroundResource(R.drawable.popupcien_c);
            } else {
                // Strzałka w prawo -- menu po lewej stronie elementu
                menuContainer.setBackgroundResource(R.drawable.popupcienprawy_c);
                // Otherwise the menu goes to the item's left, with the same vertical rule as the
                // right-side case.
                posXX = newEvent.getLeft() - PopupMenuPositionOffset - measuredWidth;

                if (newEvent.isMultiDayEvent()) {
                    final int deltaY = (newEvent.getBottom() - newEvent.getTop());
                    posYY = topY + deltaY - measuredHeight;
                } else {
                    final int deltaY = ((newEvent.getBottom() - newEvent.getTop()) / 2);
                    posYY = topY + deltaY - measuredHeight / 2;
                }
            }

            // Coordinates are window-relative (START | TOP), and the no-op attach listener is
            // detached once the menu is shown.
            _popupMenu.showAtLocation(newEvent, Gravity.START | Gravity.TOP, posXX, posYY);

            newEvent.removeOnAttachStateChangeListener(_onAttachStateChangeListener);
        }
    }

    /**
     * Returns whether a BaseScrollView ancestor was found and asked to scroll.
     */
    protected boolean smoothScrollParentBy(final int y) {
        final BaseScrollView baseScrollView = findBaseScrollView();
        final boolean result = baseScrollView != null;

        if (result) {
            baseScrollView.smoothScrollBy(0, y);
        }

        return result;
    }

    /**
     * Only EventItems carry dates here; other items are ignored unless a subclass overrides this.
     */
    protected void updateEventDates(final DisplayItem eventView, final Date startDate, final Date endDate) throws LibraryException {
        if (eventView instanceof EventItem) {
            ((EventItem) eventView).setStartDate(startDate);
            ((EventItem) eventView).setEndDate(endDate);
        }
    }

    /**
     * Keeps the time bubble centred horizontally on the drag point, one label height above it; it
     * is shown on the first call and moved on later ones. Over this view, y is shifted by the
     * header and the ancestors' scroll. For example, with header 100, scroll 300, event y 500 and
     * label height 40, yy = 500 - 200 - 40 = 260.
     */
    protected void updatePopupPosition(final View v, final DragEvent event, final boolean locationOnOtherEvent, final int headerHeight) {
        if (_popupWindow != null) {
            if ((v instanceof BaseView) || (v instanceof DisplayItem)) {
                final int scroll = getScrollYFromParents();
                float offsetX = 0, offsetY = 0;
                // Over another item the point is item-relative, so the item's screen x and begin Y
                // are also accounted for.
                if (locationOnOtherEvent && (v instanceof DisplayItem)) {
                    final DisplayItem enteredEvent = ((DisplayItem) v);

                    final int[] loc = new int[2];
                    enteredEvent.getLocationOnScreen(loc);
                    offsetX = -loc[0];
                    offsetY = -headerHeight - enteredEvent.getBeginY() + scroll;
                    if (!_popupWindow.isShowing()) {
                        int xx = (int) (event.getX() - offsetX - _label.getMeasuredWidth() / 2);
                        int yy = (int) ((event.getY() - offsetY) - _label.getMeasuredHeight());
                        _popupWindow.showAtLocation(v, (Gravity.START | Gravity.TOP), xx, yy);
                    } else {
                        int xx = (int) (event.getX() - offsetX - _label.getMeasuredWidth() / 2);
                        int yy = (int) ((event.getY() - offsetY) - _label.getMeasuredHeight());
                        _popupWindow.update(xx, yy, -1, -1);
                    }
                } else {
                    offsetX = 0;
                    offsetY = -headerHeight + scroll;
                    if (!_popupWindow.isShowing()) {
                        int xx = (int) (event.getX() - offsetX - _label.getMeasuredWidth() / 2);
                        int yy = (int) ((event.getY() - offsetY) - _label.getMeasuredHeight());
                        _popupWindow.showAtLocation(v, (Gravity.START | Gravity.TOP), xx, yy);
                    } else {
                        int xx = (int) (event.getX() - offsetX - _label.getMeasuredWidth() / 2);
                        int yy = (int) ((event.getY() - offsetY) - _label.getMeasuredHeight());
                        _popupWindow.update(xx, yy, -1, -1);
                    }
                }

            } else {
                // Any other view type hides the bubble.
                _popupWindow.dismiss();
            }
        }
    }

    protected void updatePopupText(final Date startDate, final Date endDate) {
        final String startValue = ValueFormatter.formatDateValue(startDate, "TS");
        final String endValue = ValueFormatter.formatDateValue(endDate, "TS");
        // Text is "start - end", each date formatted with the "TS" pattern; _label must exist.
        _label.setText(startValue + " - " + endValue);
    }

    protected abstract void updatePopupText(final DisplayItem eventView);

    /**
     * NewActivity keeps the menu list built by createNewEvent; the other two modes rebuild it in
     * showPopupMenu.
     */
    enum ContextMenuMode {
        NewActivity, ExistingAndModifiedActivity, ExistingActivitySeleceted
    }

    /**
     * Draws nothing, since dispatchDraw paints the real shadow. It reports the view's size with
     * the touch point at its centre, which is why the drop handler subtracts half the item height.
     */
    protected static class MyDragShadowBuilder extends View.DragShadowBuilder {
        private final DisplayItem _eventItem;

        public MyDragShadowBuilder(final View v, final DisplayItem displayItem) {
            super(v);
            _eventItem = displayItem;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            final int width = getView().getWidth();
            final int height = getView().getHeight();
            size.set(width, height);
            touch.set(getView().getWidth() / 2, getView().getHeight() / 2);
        }

    }

    //############################################################################//

    private class CheckForLongPress implements Runnable {
        /**
         * Down point passed to clicked when the long press fires; it is refreshed by
         * postCheckForLongClick on each down.
         */
        private float _x;

        private float _y;

        @Override
        public void run() {
            try {
                // Fires only if the press was not released, cancelled or moved beyond slop.
                if (_prepressed) {
                    clicked(_x, _y, true);
                    // Set so the later up does not also fire a short click.
                    _hasPerformedLongPress = true;
                }
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

        private void setPointCoords(final float x, final float y) {
            _x = x;
            _y = y;
        }
    }

    //############################################################################//

    protected abstract void clicked(final float x, final float y, boolean secondaryAction) throws Exception;

    protected abstract DisplayItem createFakeEvent(final DisplayItem eventView, final Resources resources, final Context context);

    protected abstract DisplayItem createNewEvent(final Resources resources, final Context context, final Date startDate, final Date endDate);

    protected abstract void drawBitmap(final Canvas canvas);

    protected abstract void drawNowTime(final Canvas canvas, final float width);

    /**
     * Subclass maps a point in this view to the date under it; move, resize and drop all rely on
     * it.
     */
    protected abstract Date findDateOfDay(final float x, final float y);

    public abstract Date getDateByScrollY(float scrollY);

    /**
     * Subclass value in pixels, used as the minimum item length, the top margin for drops and the
     * new event's default length.
     */
    protected abstract float getOffset();

    protected abstract void processEvents(final int left, final int top, final int right, final int bottom);

    protected abstract void relayout(final boolean changed, final int left, final int top, final int right, final int bottom);

    protected abstract void relayoutAndSetupItem(DisplayItem displayItem);

    protected abstract void restoreOriginalEventDates(DisplayItem displayItem) throws LibraryException;

    /**
     * Debounces touch-downs with a 500 ms window: the first down passes, and a clock that went
     * backwards counts as elapsed. For example, with the last accepted down at 10000 ms, a down at
     * 10300 is refused and the time kept, while one at 10600 passes and becomes the new time.
     */
    private boolean canClick() {
        long lastExecution = 0;

        if (_lastExecution != null) {
            final long currentMillis = System.currentTimeMillis();

            if (currentMillis < _lastExecution) {
                // zegar cofnięty -- traktuj jak upływ limitu
                lastExecution = CLICK_TIMEOUT + 1;
            } else {
                lastExecution = currentMillis - _lastExecution;
            }

        }

        final boolean result;
        result = (_lastExecution == null || lastExecution > CLICK_TIMEOUT);

        if (result) {
            _lastExecution = System.currentTimeMillis();
        }

        return result;
    }
//############################################################################//

    private void clearBitmapsCacheOnly() {
        // Recycles every strip before dropping them, so their pixel memory is freed at once.
        for (final Bitmap bitmap : _cacheBitmaps) {
            bitmap.recycle();
        }

        _cacheBitmaps.clear();
    }

    private void clearSourceBitmap() {
        if (_sourceBitmap != null) {
            _sourceBitmap.recycle();
            _sourceBitmap = null;
        }
    }

    @Nullable
    private BaseScrollView findBaseScrollView() {
        // Walks up the parents until a BaseScrollView is found or a CalendarView is reached; the
        // search stops at CalendarView without looking past it, and returns null if none was
        // found.
        View parent = ((View) getParent());
        BaseScrollView baseScrollView = null;

        while (parent != null && baseScrollView == null) {
            if (parent instanceof BaseScrollView) {
                baseScrollView = (BaseScrollView) parent;
            } else {
                if (parent instanceof CalendarView) {
                    parent = null;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        return baseScrollView;
    }

    private int getScrollYFromParents() {
        // Sums getScrollY of every ancestor up to and including the first CalendarView.
        int offset = 0;

        View parent = ((View) getParent());

        while (parent != null) {
            offset += parent.getScrollY();

            if (parent instanceof CalendarView) {
                parent = null;
            } else {
                parent = (View) parent.getParent();
            }
        }

        return offset;
    }

    private boolean handleDragEventActionDragEnded(final View v) {
        _dragging = false;
        if (_lastSelectedEvent != null) {
            _lastSelectedEvent.setAlpha(1);
        }
        return false;
    }

    /**
     * Builds the bubble if needed, fills it through the subclass, shows it centred above the
     * dragged item and makes the item translucent; it returns false when no item is carried.
     */
    private boolean handleDragEventActionDragStarted(final View v, final DragEvent event) {
        boolean result;

        final Context context = v.getContext();

        initializePopup(context);

        final DisplayItem eventView = (DisplayItem) event.getLocalState();
        if (eventView != null) {
            updatePopupText(eventView);

            final int[] loc = new int[2];
            eventView.getLocationOnScreen(loc);
            final int locXX = loc[0] + (int) ((eventView.getEndX() - eventView.getBeginX()) / 2) + eventView.getResizeRectOffset() - _label.getMeasuredWidth() / 2;

            eventView.setAlpha(0.6f);

            _popupWindow.showAtLocation(eventView, (Gravity.START | Gravity.TOP), locXX, loc[1] - _label.getMeasuredHeight());
        }

        result = eventView != null;

        return result;
    }

    // Wybieram button "Przenieś tutaj"

    private boolean handleMoveHereClicked() throws Exception {
        // Commits the selection. An existing EventItem in edit mode applies its changes (that
        // result is returned), a new one is removed, and the popups and placeholder are cleared
        // either way.
        boolean result = false;

        if ((_lastSelectedEvent instanceof EventItem) && _lastSelectedEvent.isResizeAndDragEnable()) {
            if (_lastSelectedEvent.isNewItem()) {
                if (indexOfChild(_lastSelectedEvent) != -1) {
                    removeView(_lastSelectedEvent);
                }

                removeDisplayItem(_lastSelectedEvent);
            } else {
                _lastSelectedEvent.setAlpha(1);
                result = _lastSelectedEvent.applyChanges();
            }
        }

        hidePopupMenu();
        hidePopupWindow();
        removeFakeEvent();

        return result;
    }

    private void initialize(final Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);

        // Scaled for the display density of this context.
        _touchSlop = configuration.getScaledTouchSlop();
    }

    private void initializePopup(final Context context) {
        // The label and bubble window are built once and reused for every resize and drag.
        if (_label == null) {
            // Chmurka
            _label = new Label(context);
            _label.setBackgroundResource(R.drawable.chmurka_cien);
            _label.setGravity(Gravity.CENTER);
            _label.setTypeface(Typeface.BOLD);
            _label.setDragEventDisabled(true);
        }
        if (_popupWindow == null) {
            _popupWindow = new PopupWindow(_label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clipping is disabled so the bubble may extend past the screen edges.
            _popupWindow.setClippingEnabled(false);
        }
    }

    private void initializePopupMenu(final Context context) {
        // Built once; later calls only reuse it, and the content is refreshed through the shared
        // menu list.
        if (_popupMenu == null) {
            final TouchMenuContainer menuContainer = new TouchMenuContainer(context);
            menuContainer.setMenuItemList(_contextMenuItems);
            menuContainer.setListPadding(0, 0, 0, 0);
            // Opaque dark grey background for the list.
            menuContainer.setListBackground(0xFF303131);
            menuContainer.setBackgroundResource(R.drawable.popupcien_c);
            menuContainer.setWrapContentWidth(true);
            _popupMenu = new PopupWindow(menuContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _popupMenu.setClippingEnabled(false);
        }
    }

    private void postCheckForLongClick(final float x, final float y, final int delayOffset) {
        // Reset so only a long press that fires after this down counts.
        _hasPerformedLongPress = false;

        if (_pendingCheckForLongPress == null) {
            _pendingCheckForLongPress = new BaseView.CheckForLongPress();
        }

        _pendingCheckForLongPress.setPointCoords(x, y);
        postDelayed(_pendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    private void removeLongPressCallback() {
        if (_pendingCheckForLongPress != null) {
            // Removing a runnable that is not queued has no effect.
            removeCallbacks(_pendingCheckForLongPress);
        }
    }

    // Dzieli bitmapę źródłową na fragmenty o wysokości nie większej niż MAX_BITMAP_HEIGHT.
    private void splitSourceBitmap(final boolean newBitmap, final int width, final int height) {

        // A background no taller than the limit keeps no strips, so onDraw draws it whole. A new,
        // taller background is cut into strips from the top; otherwise the existing strips are
        // refreshed row by row from it.
        if (height <= MAX_BITMAP_HEIGHT) {
            clearBitmapsCacheOnly();
        } else {

            if (newBitmap) {
                clearBitmapsCacheOnly();
                int bitmapTop = 0;
                int bitmapHeight = height;

                while (bitmapHeight > 0) {
                    final int actualBitmapHeight = Math.min(bitmapHeight, MAX_BITMAP_HEIGHT);

                    final Bitmap newCacheBitmap = Bitmap.createBitmap(_sourceBitmap, 0, bitmapTop, width, actualBitmapHeight);

                    _cacheBitmaps.add(newCacheBitmap);

                    bitmapTop += actualBitmapHeight;
                    bitmapHeight -= actualBitmapHeight;
                }
            } else {
                int bitmapTop = 0;
                final Iterator<Bitmap> iterator = _cacheBitmaps.iterator();
                // One-row pixel buffer; rows are copied one at a time, which keeps the buffer as
                // small as one row.
                final int[] bitmapData = new int[width];

                while (iterator.hasNext()) {
                    final Bitmap cacheBitmap = iterator.next();
                    final int bitmapHeight = cacheBitmap.getHeight();

                    for (int i = 0; i < bitmapHeight; i++) {
                        _sourceBitmap.getPixels(bitmapData, 0, width, 0, bitmapTop + i, width, 1);
                        cacheBitmap.setPixels(bitmapData, 0, width, 0, i, width, 1);
                    }

                    bitmapTop += bitmapHeight;
                }
            }
        }
    }

    /**
     * Replaces any old placeholder with a new invisible one from the subclass, marks the drag and
     * starts a platform drag. The plain-text clip data holds the item's header, and the item
     * itself is the local state that the drag handlers read back.
     */
    private void startDrag(final DisplayItem eventView) {
        final Resources resources = getResources();
        final Context context = getContext();

        removeFakeEvent();

        _fakeEvent = createFakeEvent(eventView, resources, context);

        if (_fakeEvent != null) {
            _fakeEvent.setVisibility(View.INVISIBLE);
        }

        _dragging = true;

        final View.DragShadowBuilder dragShadowBuilder = new MyDragShadowBuilder(eventView, _fakeEvent);
        final String header = eventView.getHeader();
        final ClipData.Item dragItem = new ClipData.Item(header);
        final String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        final ClipData dragData = new ClipData(header, clipDescription, dragItem);
        _draggedView = eventView;
        eventView.startDrag(dragData,// the data to be dragged
                dragShadowBuilder,// the drag shadow builder
                eventView,// the local state object
                0 // flags
        );
    }

}
