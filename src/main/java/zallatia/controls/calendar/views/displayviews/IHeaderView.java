package zallatia.controls.calendar.views.displayviews;

/**
 * Methods of a calendar header view.
 */
public interface IHeaderView {
    
    /**
     * Updates the total time value with the value of displayed period of time.
     * @param startEndText
     * @param totalTime
     */
    void updateTotalTime(String startEndText, long totalTime);
    
    /**
     * Refresh the date displayed in the widget.
     */
    void dateChanged();

}
