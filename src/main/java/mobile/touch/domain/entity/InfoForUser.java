/*
 * Entity element holding the text of a message for the user: a title, body text, and labels for an
 * action button and a cancel button. It can be built with all four values, built empty and filled
 * by setters, or overwritten from another instance with setInfoForUser.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class InfoForUser extends TouchEntityElement
{
	private static final Entity _entity = EntityType.InfoForUser.getEntity();
	
	private String _infoText;
	private String _infoTitle;
	private String _actionButtonText;
	private String _cancelButtonText;
	
	public InfoForUser(String infoText, String infoTitle, String actionButtonText, String cancelButtonText)
	{
		super(_entity);
		
		_infoText = infoText;
		_infoTitle = infoTitle;
		_actionButtonText = actionButtonText;
		_cancelButtonText = cancelButtonText;
	}
	
	/**
	 * All four texts stay null until set.
	 */
	public InfoForUser()
	{
		super(_entity);
	}
	
	public String getActionButtonText()
	{
		return _actionButtonText;
	}
	
	public void setActionButtonText(String actionButtonText)
	{
		_actionButtonText = actionButtonText;
	}
	
	public String getCancelButtonText()
	{
		return _cancelButtonText;
	}
	
	public void setCancelButtonText(String cancelButtonText)
	{
		_cancelButtonText = cancelButtonText;
	}
	
	public String getInfoText()
	{
		return _infoText;
	}
	
	public void setInfoText(String infotext)
	{
		_infoText = infotext;
	}

	public String getInfoTitle()
	{
		return _infoTitle;
	}

	public void setInfoTitle(String infotitle)
	{
		_infoTitle = infotitle;
	}
	
	/**
	 * Copies all four texts from the other instance, replacing every current value, nulls
	 * included. A null argument throws NullPointerException.
	 */
	public void setInfoForUser(InfoForUser infoForUser)
	{
		_infoText = infoForUser.getInfoText();
		_infoTitle = infoForUser.getInfoTitle();
		_actionButtonText = infoForUser.getActionButtonText();
		_cancelButtonText = infoForUser.getCancelButtonText();
	}
}
