package zallatia.controls.calendar.views.displayviews;

import zallatia.common.Date;
import zallatia.common.ICalendarEventsManager;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.datasource.IDataSource;

/**
 * Methods of a calendar display view.
 */
public interface IDisplayView {

    /**
     * Sets a custom {@link ICalendarEventsManager}.
     * 
     * @param calendarEventManager
     */
    void setCalendarEventManager(ICalendarEventsManager calendarEventManager);

    /**
     * Sets the current data source.
     * 
     * @param dataSource
     */
    void setDataSource(IDataSource dataSource) throws Exception;

    /**
     * Determines whether data source is set.
     * 
     * @return
     */
    boolean isDataSourceSet();

    /**
     * Clears all custom settings.
     */
    void clear();

    /**
     * Disables all selected items displayed in the view
     */
    void clearSelection();

    /**
     * Finishes edit mode and saves all changes.
     * 
     * @return
     * @throws Exception
     *             If could not update item.
     */
    boolean invokeEditModeFinish(boolean checkOnly) throws Exception;

    /**
     * Sets a on day selected listener.
     * 
     * @param daySelected
     */
    void setOnDaySelected(OnDaySelected daySelected);

    /**
     * Sets listener for onModitfyItem event.
     * 
     * @param listener
     */
    void setOnModifyItem(OnModifyItem listener);

    /**
     * Sets listener for on selected changed
     * 
     * @param listener
     */
    void setOnSelectedEvent(OnSelectedEvent listener);

    /**
     * Sets listener for onDeleteActivitiesForDay event.
     * 
     * @param listener
     */
    void setOnDeleteActivitiesForDay(OnDeleteAllActivities listener);

    /**
     * Sets listener for edit mode changed.
     * 
     * @param listener
     */
    void setOnEditModeChanged(OnEditModeChanged listener);

    /**
     * Sets listener for copy or move event.
     * 
     * @param listener
     */
    void setOnCopyMoveEvent(OnCopyMoveEvent listener);

    /**
     * Sets listener for on new event for the view
     * 
     * @param listener
     */
    void setOnNewEvent(OnNewEvent listener);

    /**
     * Refresh the data shown in the view.
     * 
     * @throws Exception
     */
    void refresh() throws Exception;

    /**
     * Returns the title name of the view.
     * 
     * @return
     */
    String getTitleName();

    /**
     * Returns the time scrolled to.
     * 
     * @return
     */
    Date getScrolledTime();

    /**
     * Scrolls to specified time.
     * 
     * @param date
     */
    void setScrolledTime(Date date);

    /**
     * Returns displayed time range.
     * 
     * @return
     */
    Date[] getCurrentViewDateRange();

}
