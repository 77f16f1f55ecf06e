/*
 * Integer codes for whether an action shows in the calendar, or creator decides.
 */
package mobile.touch.repository.task;

public class ActionCalendarVisibilityMode
{
    public static final int Visible = 1;
    public static final int InVisible = 2;
    public static final int CreatorDecides = 3;
}
