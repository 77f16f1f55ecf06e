/*
 * Callback receiving the modified display item; implementations may throw any exception.
 */
package zallatia.controls.calendar.listeners;

import zallatia.controls.calendar.items.DisplayItem;

public interface OnModifyItem
{	    
    public abstract void itemModified(DisplayItem displayItem) throws Exception;
}
