/*
 * No-argument callback for switching employee; implementations may throw any exception.
 */
package zallatia.controls.calendar.listeners;

public interface OnSwitchEmployeeEvent
{
	void switchEmplyeeEvent() throws Exception;
}
