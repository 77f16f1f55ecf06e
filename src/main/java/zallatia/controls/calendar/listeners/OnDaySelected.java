/*
 * Callback receiving a selected Date; implementations may throw any exception.
 */
package zallatia.controls.calendar.listeners;

import zallatia.common.Date;

public interface OnDaySelected
{	    
    public abstract void selected(Date date) throws Exception;
    
}
