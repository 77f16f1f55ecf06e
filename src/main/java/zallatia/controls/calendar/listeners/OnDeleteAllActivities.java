/*
 * No-argument callback for deleting a user's activities for a day; may throw.
 */
package zallatia.controls.calendar.listeners;

public interface OnDeleteAllActivities
{	    
    public abstract void deleteActivitiesForUserAndDay() throws Exception;
    
}
