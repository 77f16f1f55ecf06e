/*
 * A vertical calendar control that shows one display view (day, week, month or list) above a
 * footer of mode buttons, and supplies menu items to the hosting activity. A mode switch goes
 * through setViewMode, which gets the view for the mode from ViewFactory and hands it to
 * updateViews to be wired with listeners, data source and title. Date moves come from swipes, the
 * goto dialogs, showPeriod and the listeners; each first rewrites the current and selected dates
 * in the shared CalendarData. Edit mode is entered through the OnEditModeChanged callback and
 * swaps the menu list, the action bar custom view and the footer for an event bottom bar. The
 * Context must be an Activity that also implements IActivity, because it is cast to both. A
 * repeating timer refreshes the shown view, and a short one-shot timer restores the scroll
 * position after view changes.
 */
package zallatia.controls.calendar.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.ICalendarEventsManager;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.controller.sweep.SweepController;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.CalendarMeasure;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnPlanAuditEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.listeners.OnShowOnMap;
import zallatia.controls.calendar.listeners.OnSwitchEmployeeEvent;
import zallatia.controls.calendar.listeners.OnViewModeChanged;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.CalendarEventActionBar;
import zallatia.controls.calendar.views.displayviews.CalendarEventBottomBar;
import zallatia.controls.calendar.views.displayviews.Footer;
import zallatia.controls.calendar.views.displayviews.IDisplayView;
import zallatia.controls.calendar.views.displayviews.list.ListView;
import zallatia.controls.calendar.views.factory.ViewFactory;
import zallatia.controls.choicelist.CustomWeekDaysDialog;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * CalendarData is created once in initialize and passed to the ViewFactory, so the views it builds
 * are handed the same date state that this class rewrites.
 */
public class CalendarView extends LinearLayout implements IControl, IMenuSupport, IControlContainer, IColumnsComponent, IDataSourceComponent
{
    /**
     * 15 * 60 * 1000 = 900000 ms. This is the period of the repeating refresh timer that onCreate
     * of _activityStateChanged starts.
     */
    private static final long TimerIntervalMs = 15 * 60 * 1000; // 15 [min]

    /**
     * Each label is looked up once, when the class is initialized, through Dictionary with a key,
     * a default text and the UserMessage context.
     */
    private static final String CopyMoveName = Dictionary.getInstance().translate("263fef50-90d8-4fcb-9780-06cfc8cb2af1", "Kopiuj/Przenieś", ContextType.UserMessage);
    private static final String FindName = Dictionary.getInstance().translate("3e757ca3-9872-4a80-9247-42c5013a2a57", "Wyszukaj", ContextType.UserMessage);
    private static final String GotoName = Dictionary.getInstance().translate("9525fe2b-fae1-43e9-9ae6-a98fdb1f6c92", "Przejdź do", ContextType.UserMessage);
    private static final String NewEventName = Dictionary.getInstance().translate("68f1bb56-aa23-4582-b750-2095207f292e", "Nowa aktywność", ContextType.UserMessage);
    private static final String PlanAuditName = Dictionary.getInstance().translate("58511d68-c104-4cf8-a890-e0ac21bccbf3", "Zaplanuj kontrolę", ContextType.UserMessage);
    private static final String RemoveAllActivitiesName = Dictionary.getInstance().translate("fd13c023-751f-4cce-88de-a885b88a71cc", "Usuń wszystko", ContextType.UserMessage);
    private static final String ReviewName = Dictionary.getInstance().translate("1d9c24d6-4fbc-4111-a557-6a44c2874a85", "Podgląd", ContextType.UserMessage);
    /**
     * The same scaled offset is used as both the x and y shift of the title label's shadow in
     * initializeTitleBar.
     */
    private static final float ShadowD = DisplayMeasure.getInstance().scalePixelLength(0.67f);
    private static final String ShowOnMapName = Dictionary.getInstance().translate("fb73ddcb-92eb-4ca8-9338-be3ea626cf69", "Pokaż na mapie", ContextType.UserMessage);
    private static final String SwitchEmployeeName = Dictionary.getInstance().translate("6dfc5aa7-2227-494b-85d1-2e9b7e717a6f", "Przełącz pracownika", ContextType.UserMessage);
    /**
     * Scaled left and right padding of the title label built in initializeTitleBar.
     */
    private static final float VerticalMonthNamePadding = DisplayMeasure.getInstance().scalePixelLength(5.0f);
    /**
     * A random id is generated per instance in the constructors, and getObjectId returns it.
     */
    private final UUID _guid;
    /**
     * The menu shown outside edit mode. initializeMenu fills it in a fixed order, which is the
     * order the items appear in.
     */
    private final List<MenuItem> _menuItems;
    /**
     * Turns horizontal swipes into onMovementLeft/onMovementRight calls on _horizontalMovement,
     * which step the date by +1 or -1 through changeDate.
     */
    private final SweepController _sweepController;
    /**
     * Opens or closes the list search panel. handleListSearch acts only when the shown view is a
     * ListView, so in other modes the click does nothing.
     */
    private final View.OnClickListener _findListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                handleListSearch();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Passes the click to the registered OnCopyMoveEvent. With none set, the click is ignored, and
     * exceptions go to ExceptionHandler instead of leaving the click callback.
     */
    private final View.OnClickListener _copyMoveListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
                if (_onCopyMoveEvent != null)
                {
                    _onCopyMoveEvent.copyMoveEvent();
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * No try block is needed here, because handleRemoveAllActivities catches and reports its own
     * exceptions.
     */
    private final View.OnClickListener _onRemoveAllActivitiesListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            handleRemoveAllActivities();
        }
    };
    /**
     * The same listener object is also placed in the month view's context menu by
     * setupContextMenu, through _newEvent.
     */
    private final View.OnClickListener _newEventListener = new OnClickListener()
    {

        @Override
        public void onClick(View arg0)
        {
            try
            {
                if (_onNewEvent != null)
                {
                    _onNewEvent.createEvent();
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Forwards to handlePlanAudit, which does nothing when no OnPlanAuditEvent is set.
     */
    private final View.OnClickListener _planAuditListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                handlePlanAudit();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Forwards to handleShowOnMap. The item that carries this listener is visible only in day and
     * week views.
     */
    private final View.OnClickListener _showOnMapListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            try
            {
                handleShowOnMap();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Forwards to handleSwitchEmployee. hideEmployeeChange can hide the item for good.
     */
    private final View.OnClickListener _switchEmployeeListener = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            try
            {
                handleSwitchEmployee();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Registered with the activity in initializeTimeTimer. It owns the refresh timer _timer, which
     * is created in onCreate and cancelled in onDestroy. onPause only stops the pending scroll
     * restore in handleOnPause; the refresh timer keeps running.
     */
    private final OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
    {

        // Refreshes the current view at once (delay 0) and then every TimerIntervalMs. The task
        // posts the refresh to the UI thread, because views may only be touched there.
        @Override
        public void onCreate(Bundle bundle)
        {
            _timer = new Timer(true);
            _timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    ((Activity) getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                _calendarViewGroup.refresh();
                            }
                            catch (Exception ex)
                            {
                                ExceptionHandler.handleException(ex);
                            }
                        }
                    });
                }
            }, 0, TimerIntervalMs);
        }

        @Override
        public void onDestroy()
        {
            // onDestroy may run when onCreate never started a timer, so a null _timer is skipped.
            // Clearing the field marks the timer as stopped.
            if (_timer != null)
            {
                _timer.cancel();
                _timer.purge();
                _timer = null;
            }
        }

        @Override
        public void onLowMemory()
        {

        }

        @Override
        public void onPause()
        {
            handleOnPause();
        }

        @Override
        public void onResume()
        {
            handleOnResume();
        }

        @Override
        public void onStart()
        {
        }

        @Override
        public void onStop()
        {
        }
    };
    /**
     * Called when a period is picked in the week-days dialog. The picked period id is passed
     * unchanged as the step count of changeDate. In week view, a step of 2 with 7 days per week
     * moves the current date 14 days forward.
     */
    private final OnSelectedChanged _saveChoiceSelectedValue = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            changeDate(_customWeekDaysDialog.getIdSelectedPeriod());
        }
    };
    /**
     * In week view, shows the week-days dialog, prepared around the selected date. In every other
     * mode, opens a DatePickerDialog whose result goes to _dateSetListener.
     */
    private final View.OnClickListener _gotoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (_viewMode == ViewMode.WeekView)
            {
                try
                {
                    // The dialog is created on the first click and reused afterwards. Each click
                    // prepares its data again from the current selected date.
                    if (_customWeekDaysDialog != null)
                    {
                        _customWeekDaysDialog.prepareData(_calendarData.getSelectedDate());
                        _customWeekDaysDialog.showList();
                    }
                    else
                    {
                        _customWeekDaysDialog = new CustomWeekDaysDialog(getContext(), _saveChoiceSelectedValue);
                        _customWeekDaysDialog.setDefaultProperties(3, 7);
                        _customWeekDaysDialog.prepareData(_calendarData.getSelectedDate());
                        _customWeekDaysDialog.showList();
                    }
                }
                catch (Exception e)
                {
                    // Unlike the other listeners, this one only prints exceptions to the stack
                    // trace and does not pass them to ExceptionHandler.
                    e.printStackTrace();
                }
            }
            else
            {
                // The picker opens on today's date, not on the calendar's current date. MONTH is
                // zero-based, as both Calendar and DatePickerDialog use it.
                GregorianCalendar c = new GregorianCalendar();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog d = new DatePickerDialog(getContext(), _dateSetListener, year, month, day);

                d.show();
            }
        }
    };
    /**
     * Called after an item was changed. A null item means nothing stays selected. The selection is
     * cleared before the reload so the reloaded view shows none, and edit mode is left only after
     * refreshWithOldContextData has run.
     */
    private final OnModifyItem _onModifyItem = new OnModifyItem()
    {
        @Override
        public void itemModified(DisplayItem displayItem) throws Exception
        {
            if (displayItem == null)
            {
                _calendarViewGroup.clearSelection();
            }

            refreshWithOldContextData();

            if (displayItem == null)
            {

                handleEditModeChanged(false, null);
            }
        }
    };
    /**
     * Display views and the event bottom bar report edit mode changes here. Both paths end in the
     * same handleEditModeChanged.
     */
    private final OnEditModeChanged _onEditModeChanged = new OnEditModeChanged()
    {

        @Override
        public void editModeChanged(boolean editMode, DisplayItem dispayItem) throws Exception
        {
            handleEditModeChanged(editMode, dispayItem);
        }
    };
    /**
     * The review item of the context menu. In month view it opens the day view of the edited
     * item's date. In other views it hands over to _onSelectedEvent.
     */
    private final View.OnClickListener _onEditEvent = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            boolean monthView = _viewMode.equals(ViewMode.MonthView);

            if (monthView)
            {
                if (_currentEditedEvent != null && _currentEditedEvent.getItemDate() != null)
                {
                    try
                    {
                        // The date is read before handleEditModeChanged(false, null), because that
                        // call sets _currentEditedEvent to null.
                        Date date = _currentEditedEvent.getItemDate();
                        handleEditModeChanged(false, null);
                        _onDaySelected.selected(date);
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
            else
            {
                if (_onSelectedEvent != null)
                {
                    try
                    {
                        _onSelectedEvent.selectedEvent();
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
        }
    };
    /**
     * Passed to every display view in updateViews. A picked day becomes the current date and the
     * calendar switches to day view. A null date is ignored.
     */
    private final OnDaySelected _onDaySelected = new OnDaySelected()
    {
        @Override
        public void selected(Date date) throws Exception
        {
            if (date != null)
            {
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(date);
                _calendarData.setCurrentDate(c);
                setViewMode(ViewMode.DayView);

                updateTitleBar();
            }
        }
    };
    /**
     * Receives the DatePickerDialog result. c starts at the present moment, so only year, month
     * and day change and the time of day stays the current time. Picking month index 2 and day 14
     * sets 14 March.
     */
    private final DatePickerDialog.OnDateSetListener _dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            try
            {
                GregorianCalendar c = new GregorianCalendar();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);
                _calendarData.setCurrentDate(c);
                // As in changeDate, the selection moves to the day shown ('Nowa aktywność' plans from it).
                _calendarData.setSelectedDate(new Date(c.getTime()));
                _calendarData.setSelectedEndDate(null);
                setViewMode(ViewMode.DayView);
                updateTitleBar();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * A left swipe steps forward (+1) and a right swipe steps back (-1). Each step is one day,
     * week or month, depending on the mode in changeDate.
     */
    private final OnHorizontalMovement _horizontalMovement = new OnHorizontalMovement()
    {

        @Override
        public void onMovementLeft() throws Exception
        {
            handleLeftMovement();
        }

        @Override
        public void onMovementRight() throws Exception
        {
            handleRightMovement();
        }
    };
    /**
     * Fed by the footer's mode buttons. Choosing the mode already shown does nothing.
     */
    private final OnViewModeChanged _onViewModeChanged = new OnViewModeChanged()
    {

        @Override
        public void viewModeChanged(ViewMode viewMode) throws Exception
        {
            if (_viewMode != viewMode)
            {
                boolean isDayView = viewMode.equals(ViewMode.DayView);
                boolean listView = viewMode.equals(ViewMode.ListView);
                boolean weekView = viewMode.equals(ViewMode.WeekView);

                // When leaving month view for the day or list view, the current date jumps to the
                // day selected in the month. With 14 March selected while March is shown, the day
                // view opens on 14 March.
                if (_viewMode.equals(ViewMode.MonthView) && (isDayView || listView))
                {
                    GregorianCalendar dateG = new GregorianCalendar();
                    dateG.setTimeInMillis(_calendarData.getSelectedDate().getMillis());
                    _calendarData.setCurrentDate(dateG);
                }
                // Week view opens on the week of the current date, so the day selected in the month
                // ('new' plans from it) moves to that date, as in changeDate.
                else if (_viewMode.equals(ViewMode.MonthView) && weekView)
                {
                    _calendarData.setSelectedDate(new Date(_calendarData.getCurrentDate().getTime()));
                    _calendarData.setSelectedEndDate(null);
                }
                setViewMode(viewMode);
                updateTitleBar();
                // Search is enabled only in list view. Show-on-map is visible only in day or week
                // view, and only when setShowOnMapItemVisibility allowed it.
                _findItem.setEnabled(listView);
                if (_showOnMapItem != null)
                {
                    _showOnMapItem.setVisible(_showOnMapItemVisibility && (isDayView || weekView));
                }
            }
        }
    };
    private ActionBarCustomView _actionBar;
    private CalendarData _calendarData;
    /**
     * Created the first time edit mode is entered for any item, then reused.
     */
    private CalendarEventBottomBar _calendarEventBottomBar;
    private ICalendarEventsManager _calendarEventManager;
    /**
     * The display view now shown. setViewMode replaces it and updateViews wires it.
     */
    private IDisplayView _calendarViewGroup;
    /**
     * Created on the first entry to edit mode. While in edit mode it is the action bar's custom
     * view instead of _actionBar.
     */
    private CalendarEventActionBar _contextActionBar;
    /**
     * setupContextMenu clears and rebuilds this list each time edit mode is entered. getMenuItems
     * returns it while _editMode is true.
     */
    private List<MenuItem> _contextMenuItems;
    private MenuItem _copyMoveItem;
    /**
     * The item being edited. It is null outside edit mode, because leaving edit mode clears it.
     */
    private DisplayItem _currentEditedEvent;
    private CustomWeekDaysDialog _customWeekDaysDialog;
    private IDataSource _dataSource;
    private boolean _editMode;
    private IControl.OnEnabledChanged _enabledChanged;
    private OnViewModeChanged _extensionOnViewModeChanged;
    private MenuItem _findItem;
    private Footer _footer;
    private MenuItem _gotoItem;
    /**
     * When non-null, setEnabled calls are ignored. Only setHardEnabled sets it.
     */
    private Boolean _hardEnabled;
    /**
     * When non-null, setVisible calls change nothing. setHardVisible sets it after applying its
     * own value.
     */
    private Boolean _hardVisible;
    private Unit _minHeight;
    private Unit _minWidth;
    private MenuItem _newEvent;
    private OnCopyMoveEvent _onCopyMoveEvent;
    private OnDeleteAllActivities _onDeleteAllActivities;
    private OnNewEvent _onNewEvent;
    private OnPlanAuditEvent _onPlanAuditEvent;
    private OnSelectedEvent _onSelectedEvent;
    private OnShowOnMap _onShowOnMapEvent;
    private OnSwitchEmployeeEvent _onSwitchEmployeeEvent;
    private MenuItem _planAuditItem;
    private OnRefresh _refresh;
    private MenuItem _removeAllActivitiesItem;
    /**
     * The one-shot timer of runScrollToDate. It is cancelled when a new scroll is scheduled and in
     * handleOnPause.
     */
    private Timer _scrollTimer;
    private MenuItem _showOnMapItem;
    private MenuItem _switchEmployeeItem;
    private Timer _timer;
    private Label _titleText;
    private Object _value;
    private ViewFactory _viewFactory;
    private LinearLayout _viewLayout;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    /**
     * The requested state _enabled is kept apart from _canBeEnabled, so that setCanBeEnabled(true)
     * can bring back the state asked for while the control was blocked.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;
    /**
     * Cleared on the first window visibility change, which is the one time
     * onWindowVisibilityChanged restores the scroll position.
     */
    private boolean _firstEntrance = true;
    private boolean _showOnMapItemVisibility = true;
    /**
     * The starting mode. initialize passes it to setViewMode to build the first display view.
     */
    private ViewMode _viewMode = ViewMode.ListView;
    /**
     * Registered with the activity in initializeHardwareButtons. It returns true only when the
     * press was handled as a list search.
     */
    private OnSearchButtonPressed _searchButtonPressed = new OnSearchButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            boolean result = handleSearchButtonPressed();

            return result;
        }
    };

    /**
     * The final fields are assigned before initialize because it uses them: the sweep controller
     * gets its listener there, and initializeMenu fills _menuItems. The context must be an
     * Activity that implements IActivity.
     */
    public CalendarView(Context context, AttributeSet attrs, IBinaryService binaryProvider, IBinaryService businessBinaryProvider)
            throws Exception
    {
        super(context, attrs);

        _guid = UUID.randomUUID();

        _menuItems = new ArrayList<MenuItem>();
        _sweepController = new SweepController();

        initialize(context, binaryProvider, businessBinaryProvider);
    }

    /**
     * Same as the constructor above, but without XML attributes.
     */
    public CalendarView(Context context, IBinaryService binaryProvider, IBinaryService businessBinaryProvider)
            throws Exception
    {
        super(context);

        _guid = UUID.randomUUID();

        _menuItems = new ArrayList<MenuItem>();
        _sweepController = new SweepController();

        initialize(context, binaryProvider, businessBinaryProvider);
    }

    /**
     * Does nothing. Child controls are not taken by this container.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException
    {
    }

    /**
     * In day view, moves by whole shown days through addDayToDate, which skips hidden weekend
     * days. In month view, moves by months. In week view, moves by daysChanger times the days per
     * week, so -1 with 5 days per week goes 5 days back. List view leaves the date alone, but the
     * selection reset below still runs.
     */
    public void changeDate(int daysChanger) throws Exception
    {
        GregorianCalendar currentDate = _calendarData.getCurrentDate();
        switch (_viewMode)
        {
            case DayView:
                addDayToDate(currentDate, daysChanger);
                break;
            case MonthView:
                currentDate.add(Calendar.MONTH, daysChanger);
                break;
            case WeekView:
                int daysInWeek = _calendarData.getDaysInWeek();
                currentDate.add(Calendar.DAY_OF_MONTH, daysChanger * daysInWeek);
                break;
        }
        // The selection follows the new current date, and any selected end date is cleared.
        _calendarData.setSelectedDate(new Date(currentDate.getTime()));
        _calendarData.setSelectedEndDate(null);

        handleEditModeChanged(false, null);
        // Passes the same flag as the apply button (true) and the cancel button (false): pending
        // edits are applied in every mode except month view. Data reloads only when the view
        // returns true and a data source is set.
        if (_calendarViewGroup.invokeEditModeFinish(_viewMode != ViewMode.MonthView) && _dataSource != null)
        {
            _dataSource.load();
        }

        _calendarViewGroup.refresh();

        updateTitleBar();
    }

    @Override
    public void clear()
    {

    }

    /**
     * Hides or shows the activity's home menu item. handleEditModeChanged does the same when the
     * edit mode flips.
     */
    public void disableMenu(boolean disable)
    {
        IActivity activity = (IActivity) getContext();
        activity.setHideHomeMenuItem(disable);
    }

    /**
     * The measured pixel height is converted to a dip length, so it reads zero before the first
     * measure pass. getControlWidth works the same way.
     */
    @Override
    public Unit getControlHeight()
    {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier()
    {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value)
    {
        setTag(R.id.controlIdentifier, value);
    }

    /**
     * Returns null when the Android parent does not implement IControl.
     */
    @Override
    public IControl getControlParent()
    {
        IControl result = null;

        ViewParent parent = getParent();
        if (parent instanceof IControl)
        {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth()
    {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public GregorianCalendar getCurrentDate()
    {
        return _calendarData.getCurrentDate();
    }

    public Date[] getCurrentViewDateRange()
    {
        return _calendarViewGroup.getCurrentViewDateRange();
    }

    @Override
    public IDataSource getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(IDataSource value) throws Exception
    {
        _dataSource = value;
        updateViews();
    }

    /**
     * Which list is returned depends on _editMode. handleEditModeChanged invalidates the options
     * menu when the mode flips, so this method is read again.
     */
    @Override
    public List<MenuItem> getMenuItems()
    {
        return _editMode ? _contextMenuItems : _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit()
    {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit()
    {
        return _minWidth;
    }

    @Override
    public UUID getObjectId()
    {
        return _guid;
    }

    /**
     * Always null. The lifecycle listener is registered directly with the activity in
     * initializeTimeTimer.
     */
    @Override
    public OnActivityStateChanged getOnActivityStateChanged()
    {
        return null;
    }

    public Date getSelectedDate()
    {
        Date result = _calendarData.getSelectedDate();

        return result;
    }

    public Date getSelectedEndDate()
    {
        Date result = _calendarData.getSelectedEndDate();

        return result;
    }

    /**
     * Holds at most one row, the selected row from CalendarData, and is empty when none is
     * selected.
     */
    @Override
    public List<DataRow> getSelectedItems()
    {
        List<DataRow> result = new ArrayList<DataRow>();

        DataRow item = getSelectedRow();

        if (item != null)
        {
            result.add(item);
        }

        return result;
    }

    public DataRow getSelectedRow()
    {
        DataRow result = _calendarData.getSelectedRow();

        return result;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public void setValue(Object value)
    {
        _value = value;
    }

    public ViewMode getViewMode()
    {
        return _viewMode;
    }

    /**
     * The old view's scrolled time is stored before the view is replaced, so that runScrollToDate
     * at the end can apply it to the new view. The scroll restore is scheduled even when the mode
     * did not change.
     */
    public void setViewMode(ViewMode viewMode) throws Exception
    {
        boolean isViewModeChanged = !_viewMode.equals(viewMode);

        // _calendarViewGroup is null only on the first call, which comes from initialize.
        if (_calendarViewGroup != null)
        {
            Date date = _calendarViewGroup.getScrolledTime();
            _calendarData.setScrolledDate(date);
            // The view left drops its selection, which its reload (MonthView.refresh) would show again in edit mode over the new view.
            if (isViewModeChanged)
            {
                _calendarViewGroup.clearSelection();
            }
        }

        _viewMode = viewMode;
        _calendarViewGroup = _viewFactory.getView(getContext(), _viewMode);

        updateViews();

        boolean isDayView = _viewMode.equals(ViewMode.DayView);
        boolean isWeekView = _viewMode.equals(ViewMode.WeekView);

        // _showOnMapItem is still null during the call from initialize, because initializeMenu
        // runs after it.
        if (_showOnMapItem != null)
        {
            _showOnMapItem.setVisible(_showOnMapItemVisibility && (isDayView || isWeekView));
        }

        // Only a real change leaves edit mode, notifies the extension listener and, for month
        // view, selects today. For example, switching to month view at 15:30 on 14 March selects
        // 14 March with a zeroed time.
        if (isViewModeChanged)
        {
            handleEditModeChanged(false, null);

            if (_extensionOnViewModeChanged != null)
            {
                _extensionOnViewModeChanged.viewModeChanged(viewMode);
            }

            boolean monthView = _viewMode.equals(ViewMode.MonthView);
            if (monthView)
            {
                Date date = new Date();
                CalendarMeasure.zeroTime(date);
                _calendarData.setSelectedDate(date);
            }
        }

        runScrollToDate();
    }

    /**
     * _switchEmployeeItem is created in initializeMenu, which has run by the time a constructor
     * returns.
     */
    public void hideEmployeeChange()
    {
        _switchEmployeeItem.setVisible(false);
    }

    @Override
    public boolean isVisible()
    {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Nothing happens while a hard visibility is set. false means GONE, so the control takes no
     * layout space, and the listener is told the requested value.
     */
    @Override
    public void setVisible(boolean visible)
    {
        Boolean displayed = _hardVisible;
        try
        {
            if (displayed == null)
            {
                if (visible)
                {
                    setVisibility(View.VISIBLE);
                }
                else
                {
                    setVisibility(View.GONE);
                }

                if (_visibleChanged != null)
                {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Touch interception is left to the sweep controller, which is also given the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean result = _sweepController.handleInterceptTouchEvent(ev, getParent());

        return result;
    }

    /**
     * If the sweep controller throws, the exception is reported and false is returned, so the
     * event counts as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean result = false;

        try
        {
            result = _sweepController.handleTouchEvent(ev);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return result;
    }

    /**
     * The context data is set before load so that the load uses it. Holidays are read only while
     * CalendarData has none, from the "HolidayDays" value for entity -200, and later calls keep
     * the first set.
     */
    public void refresh(EntityData contextData) throws Exception
    {
        if (_dataSource != null)
        {
            _dataSource.setContextData(contextData);
            _dataSource.load();
        }

        if (_calendarData.getHolidayDays() == null && contextData != null)
        {
            Entity holidayEntity = new Entity(-200);
            if (contextData.isEntityValueFromDataCollection("HolidayDays", holidayEntity))
            {
                // The stored value is cast unchecked to a SparseArray of GregorianCalendar. A
                // value of another type fails here.
                SparseArray<GregorianCalendar> holidayDays = (SparseArray<GregorianCalendar>) contextData.getValue(holidayEntity, "HolidayDays");
                _calendarData.setHolidayDays(holidayDays);
            }
        }

        // After the data is in place, updateViews rebuilds the shown view. The OnRefresh callback
        // then runs last.
        updateViews();

        if (_refresh != null)
        {
            _refresh.refresh();
        }
    }

    /**
     * Same as refresh, but the data source keeps its context data and holidays are not read again.
     */
    public void refreshWithOldContextData() throws Exception
    {
        if (_dataSource != null)
        {
            _dataSource.load();
        }

        updateViews();

        if (_refresh != null)
        {
            _refresh.refresh();
        }
    }

    @Override
    public void removeControl(IControl control)
    {
    }

    public void setCalendarEventManager(ICalendarEventsManager calendarEventManager)
    {
        _calendarEventManager = calendarEventManager;
    }

    /**
     * false forces the control disabled without losing _enabled, and true applies _enabled again.
     * For example, setEnabled(true), then setCanBeEnabled(false) disables it, and
     * setCanBeEnabled(true) enables it again.
     */
    @Override
    public void setCanBeEnabled(boolean canBeEnabled)
    {
        _canBeEnabled = canBeEnabled;
        if (_canBeEnabled)
        {
            enable(_enabled);
        }
        else
        {
            enable(false);
        }
    }

    public void setDisplayWeekNumbers(boolean displayWeekNumbers)
    {
        _calendarData.setDisplayWeekNumbers(displayWeekNumbers);
    }

    /**
     * While a hard value is set, the call is ignored entirely, including storing _enabled.
     * Otherwise the value is stored and applied only when _canBeEnabled allows it.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (_hardEnabled == null)
        {

            _enabled = enabled;

            if (_canBeEnabled)
            {
                enable(enabled);
            }
        }
    }

    public void setExtensionOnViewModeChanged(OnViewModeChanged viewModeChanged)
    {
        _extensionOnViewModeChanged = viewModeChanged;
    }

    /**
     * The lock is cleared first so that the inner setEnabled takes effect. It is then set to the
     * new value, which blocks later setEnabled calls.
     */
    @Override
    public void setHardEnabled(Boolean enabled)
    {
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    /**
     * setVisible runs while the previous _hardVisible is still in place. It therefore applies the
     * value only when no hard visibility was set before, and then the lock is stored.
     */
    @Override
    public void setHardVisible(Boolean visible)
    {
        setVisible(visible);
        _hardVisible = visible;
    }

    public void setIconAdd(Bitmap bitmapData)
    {
        _newEvent.setImage(bitmapData);
    }

    public void setIconCopyMove(Bitmap bitmapData)
    {
        _copyMoveItem.setImage(bitmapData);
    }

    public void setIconGoto(Bitmap bitmapData)
    {
        _gotoItem.setImage(bitmapData);
    }

    public void setIconSearch(Bitmap bitmapData)
    {
        _findItem.setImage(bitmapData);
    }

    /**
     * The Unit length is scaled to pixels by DisplayMeasure before being set as the view minimum.
     * setMinWidth does the same for width.
     */
    @Override
    public void setMinHeight(Unit value)
    {
        _minHeight = value;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit value)
    {
        _minWidth = value;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent)
    {
        _onCopyMoveEvent = onCopyMoveEvent;
    }

    public void setOnDeleteActivities(OnDeleteAllActivities onDeleteAllActivities)
    {
        _onDeleteAllActivities = onDeleteAllActivities;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
    {
        _enabledChanged = enabledChanged;
    }

    public void setOnNewEvent(OnNewEvent onNewEvent)
    {
        _onNewEvent = onNewEvent;
    }

    public void setOnPlanAuditEvent(OnPlanAuditEvent onPlanAuditEvent)
    {
        _onPlanAuditEvent = onPlanAuditEvent;
    }

    public void setOnRefresh(OnRefresh value)
    {
        _refresh = value;
    }

    public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent)
    {
        _onSelectedEvent = onSelectedEvent;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }

    public void setOnShowOnMapEvent(OnShowOnMap onShowOnMapEvent)
    {
        _onShowOnMapEvent = onShowOnMapEvent;
    }

    public void setOnSwitchEmployeeEvent(OnSwitchEmployeeEvent onSwitchEmployeeEvent)
    {
        _onSwitchEmployeeEvent = onSwitchEmployeeEvent;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged)
    {
        _visibleChanged = visibleChanged;
    }

    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged)
    {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    public void setPlanAuditButtonVisible(boolean visibility)
    {
        _planAuditItem.setVisible(visibility);
    }

    /**
     * Shown only when asked for and the mode is day view at the time of the call. setViewMode does
     * not check it again later.
     */
    public void setRemoveAllVisibility(boolean visible)
    {
        boolean showRemoveAll = visible && _viewMode.equals(ViewMode.DayView);

        _removeAllActivitiesItem.setVisible(showRemoveAll);
    }

    /**
     * Stores the allowed flag for later mode changes. Here day and week views are checked.
     */
    public void setShowOnMapItemVisibility(boolean showOnMapItemVisibility)
    {
        _showOnMapItemVisibility = showOnMapItemVisibility;
        if (_showOnMapItem != null)
        {
            boolean isDayView = _viewMode.equals(ViewMode.DayView);
            boolean isWeekView = _viewMode.equals(ViewMode.WeekView);
            _showOnMapItem.setVisible(_showOnMapItemVisibility && (isDayView || isWeekView));
        }
    }

    /**
     * Hiding the activity operations also takes the remove-all item out of view. The plan audit
     * item is moved into the action bar when the operations are hidden, and out of it when they
     * are shown.
     */
    public void setVisibledActivityOperations(boolean visible)
    {
        _newEvent.setVisible(visible);
        _copyMoveItem.setVisible(visible);
        _planAuditItem.setShowInAcionBar(!visible);

        setRemoveAllVisibility(visible);
    }

    public void setWorkdayEndHour(Integer value)
    {
        _calendarData.setWorkdayEndHour(value);
    }

    public void setWorkdayStartHour(Integer value)
    {
        _calendarData.setWorkdayStartHour(value);
    }

    /**
     * Same as showPeriod with the day view type.
     */
    public void showDay(Date day) throws Exception
    {
        showPeriod(ViewMode.DayView.getValue(), day);
    }

    /**
     * A null date does nothing. A null viewType opens the list view. Any other value is mapped
     * through ViewMode.getType.
     */
    public void showPeriod(Integer viewType, Date date) throws Exception
    {
        if (date != null)
        {
            GregorianCalendar gDate = new GregorianCalendar();
            gDate.setTime(date);
            _calendarData.setCurrentDate(gDate);
            // As in changeDate, the selection moves to the day shown ('Nowa aktywność' plans from it).
            _calendarData.setSelectedDate(new Date(gDate.getTime()));
            _calendarData.setSelectedEndDate(null);

            if (viewType == null)
            {
                setViewMode(ViewMode.ListView);
            }
            else
            {
                setViewMode(ViewMode.getType(viewType));
            }

            updateTitleBar();
        }
    }

    /**
     * Stops a pending scroll restore so it does not run while the activity is paused. The refresh
     * timer is not touched.
     */
    protected void handleOnPause()
    {
        if (_scrollTimer != null)
        {
            _scrollTimer.cancel();
            _scrollTimer.purge();
            _scrollTimer = null;
        }
    }

    protected void handleOnResume()
    {
    }

    /**
     * The press is taken only when the control is on screen and in list view. Otherwise false lets
     * the activity handle it.
     */
    protected boolean handleSearchButtonPressed() throws Exception
    {
        boolean result = false;

        if (isShown() && _viewMode.equals(ViewMode.ListView))
        {
            handleListSearch();
            result = true;
        }

        return result;
    }

    /**
     * Clears the view factory when the control leaves the window.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        _viewFactory.clear();
    }

    /**
     * The first window visibility change, whether shown or hidden, schedules one scroll restore.
     * After that, only the listener is notified.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        try
        {
            if (_windowVisibilityChanged != null)
            {
                boolean isShown = visibility == VISIBLE;
                _windowVisibilityChanged.windowVisibilityChanged(isShown);
            }

            if (_firstEntrance)
            {
                _firstEntrance = false;
                runScrollToDate();
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Steps by daysChanges and steps again while the day reached is a hidden Saturday or Sunday.
     * With both hidden, Friday +1 reaches Saturday, the step repeats to Sunday, then to Monday.
     * Monday -1 reaches Sunday, then Saturday, then Friday.
     */
    private void addDayToDate(GregorianCalendar currentDate, int daysChanges)
    {
        boolean showSaturday = _calendarData.showSaturdays();
        boolean showSunday = _calendarData.showSunday();

        currentDate.add(Calendar.DAY_OF_MONTH, daysChanges);

        int nextDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);

        if (!showSaturday && nextDayOfWeek == Calendar.SATURDAY)
        {
            addDayToDate(currentDate, daysChanges);
        }

        if (!showSunday && nextDayOfWeek == Calendar.SUNDAY)
        {
            addDayToDate(currentDate, daysChanges);
        }
    }

    /**
     * Builds an item with a label and click listener only. Callers add the icon, action bar
     * placement and visibility.
     */
    private MenuItem createMenuItem(String name, View.OnClickListener eventListener)
    {
        MenuItem result;

        result = new MenuItem(getContext());
        result.setName(name);
        result.setOnClickListener(eventListener);

        return result;
    }

    /**
     * Calls the base View.setEnabled, bypassing the override with its hard lock, and then tells
     * the enabled listener.
     */
    private void enable(boolean enabled)
    {
        super.setEnabled(enabled);

        try
        {
            if (_enabledChanged != null)
            {
                _enabledChanged.enabledChanged(enabled);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The normal action bar view is stored first, while it is still the custom view, so it can be
     * put back on leaving edit mode. setnewEnvenItems is true only when the mode really flips, and
     * only then is the menu rebuilt.
     */
    private void handleEditModeChanged(boolean editMode, final DisplayItem eventItem) throws Exception
    {
        stroreActionBar();
        boolean setnewEnvenItems = _editMode != editMode;
        _editMode = editMode;

        // Edit mode reads eventItem's title and subtitle, so callers entering edit mode must pass
        // an item. Callers leaving it pass null.
        if (_editMode)
        {
            setupContextMenu(eventItem);

            if (_contextActionBar == null)
            {
                _contextActionBar = new CalendarEventActionBar(getContext());

                // Apply ends the edit with true, turns off drag and resize on the edited item, and
                // leaves edit mode. The button listeners are set once, when the bar is created.
                _contextActionBar.setOnApplyClick(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        try
                        {
                            _calendarViewGroup.invokeEditModeFinish(true);

                            if (_currentEditedEvent != null)
                            {
                                _currentEditedEvent.setResizeAndDragEnable(false);
                            }

                            handleEditModeChanged(false, null);

                        }
                        catch (Exception e)
                        {
                            ExceptionHandler.handleException(e);
                        }
                    }
                });
                // Cancel ends the edit with false. In month view it also selects today again, as
                // setViewMode does on entering month view.
                _contextActionBar.setOnCancelClick(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        try
                        {
                            _calendarViewGroup.invokeEditModeFinish(false);

                            if (_currentEditedEvent != null)
                            {
                                _currentEditedEvent.setResizeAndDragEnable(false);
                            }

                            handleEditModeChanged(false, null);

                            boolean monthView = _viewMode.equals(ViewMode.MonthView);
                            if (monthView)
                            {
                                Date date = new Date();
                                CalendarMeasure.zeroTime(date);
                                _calendarData.setSelectedDate(date);
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionHandler.handleException(e);
                        }
                    }
                });
            }

            _currentEditedEvent = eventItem;

            if (_calendarEventBottomBar == null)
            {
                _calendarEventBottomBar = new CalendarEventBottomBar(getContext(), _onModifyItem, _onEditModeChanged);
            }

            // The bottom bar replaces the footer only for an EventItem. It is enabled only when
            // the item carries an activity whose canBeDeleted is true.
            boolean showEventBottomBar = eventItem instanceof EventItem;
            boolean bottomBarEnabled = false;
            boolean newActivity = true;

            ICalendarEvent activity = null;
            if (eventItem instanceof EventItem)
            {
                activity = ((EventItem) eventItem).getActivity();
            }

            if (activity != null)
            {
                bottomBarEnabled = activity.canBeDeleted();
                newActivity = false;
            }

            _calendarEventBottomBar.setEnabled(bottomBarEnabled);

            if (showEventBottomBar)
            {
                // Both bars are removed before one is added, so neither is added twice. addView of
                // a view that already has a parent throws.
                removeView(_footer);

                removeView(_calendarEventBottomBar);
                addView(_calendarEventBottomBar);
            }
            else
            {
                removeView(_footer);

                if (_calendarEventBottomBar != null)
                {
                    removeView(_calendarEventBottomBar);
                }

                addView(_footer);
            }

            String title = eventItem.getTitle();
            String subtitle = eventItem.getSubTitle();

            _contextActionBar.setTitle(title);
            _contextActionBar.setSubTitle(subtitle);
            // Apply is enabled only for an item with an activity, not for a new one.
            _contextActionBar.setApplyEnbled(!newActivity);
        }
        else
        {
            removeView(_footer);

            if (_calendarEventBottomBar != null)
            {
                removeView(_calendarEventBottomBar);
            }

            addView(_footer);

            _currentEditedEvent = null;
        }

        // The home item is hidden during edit mode, and invalidateOptionsMenu makes the activity
        // read getMenuItems again.
        if (setnewEnvenItems)
        {
            IActivity activity = (IActivity) getContext();
            activity.setHideHomeMenuItem(editMode);
            ((Activity) getContext()).invalidateOptionsMenu();
        }

        // The custom view is swapped only when an action bar is present and showing.
        android.app.ActionBar actionBar = ((Activity) getContext()).getActionBar();

        if (actionBar != null && actionBar.isShowing())
        {

            actionBar.setCustomView(editMode ? _contextActionBar : _actionBar);
        }
    }

    private void handleLeftMovement() throws Exception
    {
        changeDate(1);
    }

    /**
     * Only a ListView has a search panel. In other modes nothing happens.
     */
    private void handleListSearch() throws Exception
    {
        if (_calendarViewGroup instanceof ListView)
        {
            ListView list = (ListView) _calendarViewGroup;
            list.openOrCloseSearchPanel();
        }
    }

    private void handlePlanAudit() throws Exception
    {
        if (_onPlanAuditEvent != null)
        {
            _onPlanAuditEvent.planAudit();
        }
    }

    /**
     * Exceptions from the delete callback are reported here, so the click listener needs no try
     * block.
     */
    private void handleRemoveAllActivities()
    {
        if (_onDeleteAllActivities != null)
        {
            try
            {
                _onDeleteAllActivities.deleteActivitiesForUserAndDay();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }

    private void handleRightMovement() throws Exception
    {
        changeDate(-1);
    }

    private void handleShowOnMap() throws Exception
    {
        if (_onShowOnMapEvent != null)
        {
            _onShowOnMapEvent.showOnMap();
        }
    }

    private void handleSwitchEmployee() throws Exception
    {
        if (_onSwitchEmployeeEvent != null)
        {
            _onSwitchEmployeeEvent.switchEmplyeeEvent();
        }
    }

    /**
     * The order matters. CalendarData and the factory must exist before setViewMode builds a view.
     * The title label and footer must exist before updateViews writes to them. The view layout
     * must be added before the footer, so the footer sits below it.
     */
    private void initialize(Context context, IBinaryService binaryProvider, IBinaryService businessBinaryProvider) throws Exception
    {
        CalendarPaints paints = new CalendarPaints();

        _calendarData = new CalendarData();
        _viewFactory = new ViewFactory(binaryProvider, businessBinaryProvider, paints, _calendarData);

        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);

        initializeTitleBar();

        _footer = new Footer(context);
        _footer.setOnViewModeChanged(_onViewModeChanged);

        _sweepController.setOnHorizontalMovement(_horizontalMovement);

        _viewLayout = new LinearLayout(context);
        // With FILL_PARENT and weight 1, the view area takes the height left over after the
        // footer.
        _viewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

        addView(_viewLayout);
        addView(_footer);

        setViewMode(_viewMode);

        // The menu is built after the first setViewMode, so that call skips the show-on-map update
        // because the item is still null.
        initializeMenu();
        initializeTimeTimer();

        initializeHardwareButtons();
    }

    /**
     * Makes the hardware search button go through handleSearchButtonPressed.
     */
    private void initializeHardwareButtons()
    {
        IActivity activity = (IActivity) getContext();
        activity.setOnSearchButtonPressed(_searchButtonPressed);
    }

    /**
     * The adding order below is the menu order. Show-on-map and remove-all start hidden;
     * setViewMode and setShowOnMapItemVisibility, or setRemoveAllVisibility, can show them later.
     */
    private void initializeMenu()
    {
        // Kopiuj/przenieś
        _copyMoveItem = createMenuItem(CopyMoveName, _copyMoveListener);
        _copyMoveItem.setShowInAcionBar(true);
        _menuItems.add(_copyMoveItem);

        // Nowa aktywność
        _newEvent = createMenuItem(NewEventName, _newEventListener);
        _newEvent.setShowInAcionBar(true);
        _menuItems.add(_newEvent);

        // Przejdź do
        _gotoItem = createMenuItem(GotoName, _gotoListener);
        _menuItems.add(_gotoItem);


        // Wyszukaj
        _findItem = createMenuItem(FindName, _findListener);
        _menuItems.add(_findItem);

        // Przełącz pracownika
        _switchEmployeeItem = createMenuItem(SwitchEmployeeName, _switchEmployeeListener);
        _menuItems.add(_switchEmployeeItem);
        _switchEmployeeItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.hard_zmiana_kalendarza));

        // Zaplanuj kontrolę
        _planAuditItem = createMenuItem(PlanAuditName, _planAuditListener);
        _menuItems.add(_planAuditItem);
        _planAuditItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_plan_audit));

        //Pokaż na mapie.
        _showOnMapItem = createMenuItem(ShowOnMapName, _showOnMapListener);
        _showOnMapItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_na_mapie));
        _menuItems.add(_showOnMapItem);
        _showOnMapItem.setVisible(false);

        //usuń wszystko
        _removeAllActivitiesItem = createMenuItem(RemoveAllActivitiesName, _onRemoveAllActivitiesListener);
        _removeAllActivitiesItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_remove_all_activities));
        _menuItems.add(_removeAllActivitiesItem);
        _removeAllActivitiesItem.setVisible(false);
    }

    /**
     * The refresh timer starts only when the activity calls onCreate on the registered listener,
     * not here.
     */
    private void initializeTimeTimer()
    {
        IActivity activity = (IActivity) getContext();
        activity.addOnActivityStateChanged(_activityStateChanged);
    }

    /**
     * Builds the right-hand title label. When the window has the platform title view, that view
     * and the label are moved into a new horizontal row. If no title view is found, the label is
     * still updated but never attached.
     */
    private void initializeTitleBar()
    {
        _titleText = new Label(getContext());
        _titleText.setPadding((int) VerticalMonthNamePadding, 0, (int) VerticalMonthNamePadding, 0);
        _titleText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        _titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        _titleText.setTextSize(14.0f);
        _titleText.setTypeface(Typeface.BOLD);
        _titleText.setTextColor(Color.WHITE);
        _titleText.setShadowLayer(1, ShadowD, ShadowD, Color.argb(192, 0, 0, 0));
        _titleText.setSingleLine(true);

        final View view = ((Activity) getContext()).getWindow().findViewById(android.R.id.title);
        if (view != null)
        {
            TextView titleView = (TextView) view;
            // Weight 1 lets the platform title take the spare width and cut long text with an
            // ellipsis, so the label keeps its own wrap-content width.
            titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            // The title's parent is cast to FrameLayout. The title is removed from it and the new
            // row is added in its place.
            FrameLayout titleViewParent = (FrameLayout) view.getParent();
            if (titleViewParent != null)
            {
                titleViewParent.removeView(titleView);

                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
                layout.setGravity(Gravity.CENTER_VERTICAL);

                layout.addView(titleView);
                layout.addView(_titleText);

                titleViewParent.addView(layout);
            }
        }
    }

    /**
     * Any pending scroll restore is cancelled, and a new one is scheduled. It runs once after 100
     * ms on the UI thread and gives the current view the scrolled date stored in CalendarData.
     */
    private void runScrollToDate()
    {
        if (_scrollTimer != null)
        {
            _scrollTimer.cancel();
            _scrollTimer.purge();
        }

        _scrollTimer = new Timer(true);
        _scrollTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ((Activity) getContext()).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Date scrollDate = _calendarData.getScrolledDate();
                        _calendarViewGroup.setScrolledTime(scrollDate);
                        // Cancelling after the one run ends the timer's thread, because the task
                        // never repeats.
                        if (_scrollTimer != null)
                        {
                            _scrollTimer.cancel();
                            _scrollTimer.purge();
                        }
                    }
                });

            }
        }, 100);
    }

    /**
     * Month view lists the new event item and then review. Other views list review only. Review is
     * disabled only outside month view when the item has no activity. For example, an empty slot
     * selected in day view gives a disabled review item.
     */
    private void setupContextMenu(DisplayItem displayItem) throws Exception
    {
        boolean disabledDelete = true;
        if (_contextMenuItems == null)
        {
            _contextMenuItems = new ArrayList<MenuItem>(2);
        }
        else
        {
            _contextMenuItems.clear();
        }

        boolean monthView = _viewMode.equals(ViewMode.MonthView);
        if (monthView)
        {
            _contextMenuItems.add(_newEvent);
        }

        // A new review item is created on every entry to edit mode. The list is created with an
        // initial capacity of 2.
        MenuItem item = createMenuItem(ReviewName, _onEditEvent);
        item.setShowInAcionBar(true);

        item.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.podgladaktywnosci_a));

        ICalendarEvent activity = null;
        if (displayItem instanceof EventItem)
        {
            activity = ((EventItem) displayItem).getActivity();
        }
        if (activity == null && !monthView)
        {
            disabledDelete = false;
        }
        item.setEnabled(disabledDelete);

        _contextMenuItems.add(item);
    }

    /**
     * Takes the action bar's custom view only once, and only if it is an ActionBarCustomView, so
     * that later edit mode switches can restore it.
     */
    private void stroreActionBar()
    {
        if (_actionBar == null)
        {
            ActionBar actionBar = ((Activity) getContext()).getActionBar();
            if (actionBar != null && actionBar.isShowing())
            {
                View actionBarView = actionBar.getCustomView();
                if (actionBarView instanceof ActionBarCustomView)
                {
                    _actionBar = (ActionBarCustomView) actionBarView;
                }
            }
        }
    }

    /**
     * The shown view's title is written to the label and, when the action bar's custom view is an
     * ActionBarCustomView, to its subtitle as well.
     */
    private void updateTitleBar()
    {
        String text = _calendarViewGroup.getTitleName();
        _titleText.setText(text);

        android.app.ActionBar actionBar = ((Activity) getContext()).getActionBar();

        if (actionBar != null && actionBar.isShowing())
        {

            View actionBarView = actionBar.getCustomView();
            if (actionBarView instanceof ActionBarCustomView)
            {
                ((ActionBarCustomView) actionBarView).setSubTitle(text);
            }
        }
    }

    /**
     * The old view is hidden and detached before the new one is attached. The view is refreshed,
     * wired with the current listeners and event manager, shown, and titled. A data source is set
     * on it only once. It is refreshed again at the end so that it draws with the listeners and
     * data source in place.
     */
    private void updateViews() throws Exception
    {
        _footer.setSelectedView(_viewMode);
        View view = _viewLayout.getChildAt(0);
        if (view != null)
        {
            view.setVisibility(View.INVISIBLE);
        }

        _viewLayout.removeAllViews();

        _calendarViewGroup.refresh();
        _calendarViewGroup.setOnDaySelected(_onDaySelected);

        _calendarViewGroup.setOnNewEvent(_onNewEvent);
        _calendarViewGroup.setOnSelectedEvent(_onSelectedEvent);
        _calendarViewGroup.setOnCopyMoveEvent(_onCopyMoveEvent);
        _calendarViewGroup.setCalendarEventManager(_calendarEventManager);
        _calendarViewGroup.setOnModifyItem(_onModifyItem);
        _calendarViewGroup.setOnEditModeChanged(_onEditModeChanged);
        _calendarViewGroup.setOnDeleteActivitiesForDay(_onDeleteAllActivities);

        View currentView = (View) _calendarViewGroup;
        currentView.setVisibility(View.VISIBLE);

        _viewLayout.addView(currentView);

        updateTitleBar();

        // Only views that report no data source yet are given one, so a view that already has one
        // keeps it.
        if (!_calendarViewGroup.isDataSourceSet() && _dataSource != null)
        {
            _calendarViewGroup.setDataSource(_dataSource);
        }

        _calendarViewGroup.refresh();
    }
}
