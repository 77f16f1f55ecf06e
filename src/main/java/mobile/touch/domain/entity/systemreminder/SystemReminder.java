/*
 * Holds one stored reminder: its notification id, due date, text, action, active flag and location
 * title. Every field except the location title, which is fixed at construction, can be read and
 * changed.
 */
package mobile.touch.domain.entity.systemreminder;

import zallatia.common.Date;

public class SystemReminder
{
	private String _notificationId;
	private Date _date;
	private String _text;
	private String _action;
	/**
	 * SystemReminderManager writes its own flag here: 1 when notifications are on, 0 when off.
	 */
	private Integer _isActive;
	private String _locationTitle;
	
	public SystemReminder(String notificationId, Date date, String text, String action, Integer isActive, String locationTitle)
	{
		this._notificationId = notificationId;
		this._date = date;
		this._text = text;
		this._action = action;
		this._isActive = isActive;
		this._locationTitle = locationTitle;
	}
	
	public String getAction()
	{
		return _action;
	}

	public void setAction(String action) 
	{
		this._action = action;
	}
	
	public Date getDate() 
	{
		return _date;
	}
	
	public void setDate(Date date) 
	{
		this._date = date;
	}
	
	public Integer getIsActive() 
	{
		return _isActive;
	}
	
	public void setIsActive(Integer isActive) 
	{
		this._isActive = isActive;
	}
	
	public String getLocationTitle() 
	{
		return _locationTitle;
	}

	public String getNotificationId() 
	{
		return _notificationId;
	}
		
	public void setNotificationId(String notificationId) 
	{
		this._notificationId = notificationId;
	}
	
	public String getText() 
	{
		return _text;
	}
	
	public void setText(String text) 
	{
		this._text = text;
	}
}
