package mobile.touch.domain.entity.message;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

/**
 *  General class of a message	
 */
public class MessageDefinition extends TouchPersistanceEntityElement
{
	//#region Constants
	
	private static final Entity _entity = EntityType.MessageDefinition.getEntity();
	
	//#endregion
	
	//#region Members
	
	private Integer _androidIconId;
	
	private String _description;
	
	private Integer _messageDefinitionId;
	
	private Integer _messageStereotypeId;
	
	private String _name;

	//#endregion
	
	//#region Constructor
	
	public MessageDefinition()
	{
		// All instances share the entity obtained from EntityType.MessageDefinition.
		super(_entity, null);		
	}
	
	//#endregion

	//#region Finder 
	
	public static MessageDefinition find(int messageDefinitionId)
		throws Exception
	{
		EntityIdentity entityIdentity =
			new EntityIdentity("MessageDefinitionId", messageDefinitionId);
		
		MessageDefinition result =
			(MessageDefinition)EntityElementFinder.find(entityIdentity, _entity);
		
		return result;
	}			

	//#endregion
	
	//#region getters & setters
	
	/**
	 * Gets Android IconId of MessageDefinion
	 * 
	 * @return androidIconId
	 */
	public Integer getAndroidIconId()
	{
		return this._androidIconId;
	}
	
	/**
	 * Set Android IconId of MessageDefinion
	 */
	public void setAndroidIconId(Integer androidIconId) throws Exception
	{
		this._androidIconId = androidIconId;
		
		// Reported under the name "IconId", not "AndroidIconId", so listeners must watch for that
		// name.
		this.onPropertyChange("IconId", this._androidIconId);
		
		this.modified();
	}
	
	/**
	 * Gets description of message
	 * 
	 * @return Description of the message
	 */
	public String getDescription()
	{
		return this._description;
	}
	
	/**
	 * Sets description of MessageDefinition
	 */
	public void setDescription(String description) throws Exception
	{
		this._description = description;
		
		this.onPropertyChange("Description", this._description);
		
		this.modified();
	}
	
	/**
	 * Gets MessageDefinitionId
	 * 
	 * @return messageDefinitionId
	 */
	public Integer getMessageDefinitionId()
	{
		return _messageDefinitionId;
	}
	
	/**
	 * Sets MessageDefinitionId of MessageDefinion
	 */
	public void setMessageDefinitionId(Integer messageDefinitionId) throws Exception
	{
		this._messageDefinitionId = messageDefinitionId;
		
		this.onPropertyChange("MessageDefinitionId", this._messageDefinitionId);
		
		this.modified();
	}
		
	/**
	 * Gets MessageStereotypeId
	 * 
	 * @return messageStereotypeId
	 */
	public Integer getMessageStereotypeId()
	{
		// Message treats stereotype 2 as a message to a customer and unboxes this value when the
		// definition is loaded.
		return this._messageStereotypeId;
	}
	
	/**
	 * Sets MessageStereotypeId of MessageDefinion
	 */
	public void setMessageStereotypeId(Integer messageStereotypeId)
	{
		// Unlike the other setters, this one raises no property change and does not mark the
		// definition modified.
		this._messageStereotypeId = messageStereotypeId;
	}
	
	/**
	 * Gets name of message
	 * 
	 * @return Name of the message
	 */
	public String getName()
	{
		return this._name;
	}
	
	/**
	 * Sets name of MessageDefinition
	 */
	public void setName(String name) throws Exception
	{
		this._name = name;
		
		this.onPropertyChange("Name", this._name);
		
		this.modified();
	}
	
	//#endregion	
}
