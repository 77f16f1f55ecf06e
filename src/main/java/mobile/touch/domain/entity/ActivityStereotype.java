/*
 * Activity stereotype ids as plain int constants from 1 to 5.
 */
package mobile.touch.domain.entity;

public class ActivityStereotype 
{
	public static final int Task = 1;
	public static final int Communication = 2;
	public static final int Absence = 3;
	public static final int Note = 4;
	public static final int AuditVisit = 5;
}
