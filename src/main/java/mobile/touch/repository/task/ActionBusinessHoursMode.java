/*
 * Integer codes for how an action relates to business hours, including letting its creator decide.
 */
package mobile.touch.repository.task;

public class ActionBusinessHoursMode
{
    public static final int InBusinessHours = 1;
    public static final int OutsideBusinessHours = 2;
    public static final int CreatorDecides = 3;
    public static final int NotApplicableBusinessHours = 4;
}
