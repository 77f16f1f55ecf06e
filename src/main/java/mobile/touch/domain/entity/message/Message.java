package mobile.touch.domain.entity.message;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.message.MessageRepository;
import mobile.touch.repository.message.UserMessageStatusRepository;

import neon.core.entity.IDynamicField;

/**
 * Message whose attribute set follows its message definition and whose attribute values belong to
 * the message itself. Setting the message id also records user activity and marks the message
 * read.
 */
public class Message extends AttributeSupportBaseEntityElement
{
	//#region Constants
	
	private static final Integer MessageEntityId = EntityType.Message.getValue();
	
	private static final Entity _entity = new Entity(MessageEntityId); 
	
	/**
	 * IsRead value written to the user status every time the message id is set.
	 */
	private static final Integer MessageRead = 1;

	//#endregion
	
	//#region Members
	
	private Integer _contextPartyRoleId;
	
	private Date _createDate;
	
	private Integer _creatorPartyRoleId;
	
	private MessageDefinition _messageDefinition;

	private Integer _messageDefinitionId;
	
	private Integer _messageId;
	
	private MessageRepository _messageRepository;
	
	private String _messageText;
	
	private Integer _onlyInSchedule;
	
	private String _subject;
	
	private Integer _taskPriorityId;
	
	private UserMessageStatus _userMessageStatus;
	
	private UserActivityTimeLog _userMessageTimeLog;
	
	//#endregion
	
	//#region Constructor
	
	public Message()
	{
		super(_entity, null);
	}
	
	//#endregion
	
	//#region Finder
	
	public static Message find(int messageId)
		throws Exception
	{
		EntityIdentity entityIdentity =
			new EntityIdentity("MessageId", messageId);
		
		Message result =
			(Message)EntityElementFinder.find(entityIdentity, _entity);
		
		return result;
	}
	
	//#endregion
	
	//#region Overrides
	
	/**
	 * @see
	 * mobile.touch.domain.entity.AttributeSupportBaseEntityElement#getAttributeEntityElementId()
	 */
	@Override
	public Integer getAttributeEntityElementId()
		throws Exception
	{
		// Attribute definitions follow the message definition, so messages with different
		// definitions carry different attributes.
		return _messageDefinitionId;
	}
	
	/**
	 * @see
	 * mobile.touch.domain.entity.AttributeSupportBaseEntityElement#getAttributeEntityId()
	 */
	@Override
	public Integer getAttributeEntityId()
		throws Exception
	{
		return EntityType.MessageDefinition.getValue();
	}
	
	/**
	 * @see mobile.touch.domain.entity.AttributeSupportBaseEntityElement#getAttributeValueEntityElementId()
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _messageId;
	}
	
	/**
	 * @see mobile.touch.domain.entity.AttributeSupportBaseEntityElement#getAttributeValueEntityId()
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		// Same id as _entity, which getMessageEntityId also returns.
		return this.getEntity().getId();
	}
	
	//#endregion
	
	//#region Getters & setters
	
	/**
	 * Gets PartyRoleId of roleTypeId assignated to this message
	 * 
	 * @return context PartyRoleId
	 */
	public Integer getContextPartyRoleId()
	{
		return _contextPartyRoleId;
	}
	
	/**
	 * Set context PartyRoleId
	 */
	public void setContextPartyRoleId(Integer partyRoleId)
	{
		this._contextPartyRoleId = partyRoleId;
	}
	
	
	
	/**
	 * Gets Create Date property of the Message
	 * 
	 * @return Date time
	 */
	public Date getCreateDate()
	{		
		return this._createDate;
	}
	
	/**
	 * Set Create date
	 */
	public void setCreateDate(Date createDate) throws Exception
	{				
		this._createDate = createDate;
		
		this.onPropertyChange("CreateDate", this._createDate);
		
		this.modified();
	}
	
	/**
	 * Gets PartyRoleId which created this message
	 * 
	 * @return PartyRoleId
	 */
	public Integer getCreatorPartyRoleId()
	{
		return _creatorPartyRoleId;
	}
	
	/**
	 * Set Creator PartyRoleId
	 */
	public void setCreatorPartyRoleId(Integer partyRoleId) throws Exception 
	{
		this._creatorPartyRoleId = partyRoleId;
		
		this.onPropertyChange("CreatorPartyRoleId", this._creatorPartyRoleId);
		
		this.modified();
	}
	
	/**
	 * Gets dynamic field without value.
	 * @param attributeId Id of attribute.
	 * @return DynamicField.
	 */
	@Override
	public IDynamicField getDynamicField(Integer attributeId)
		throws Exception
	{
		// Returns the attribute value object rather than its inner value; getDynamicFieldValue is
		// the method that unwraps it.
		return this.getAttributeValue(attributeId);
	}
	
	/**
	 * Gets dynamic field value.
	 * @param attributeId id of attribute.
	 * @return Value.
	 */
	@Override
	public Object getDynamicFieldValue(Integer attributeId)
		throws Exception
	{
		Object result = null;
		
		AttributeValue attributeValue = this.getAttributeValue(attributeId);
		
		// An attribute with no value yields null instead of an exception.
		if(attributeValue != null)
		{
			result = attributeValue.getValue();
		}
		
		return result;
	}
	
	/**
	 * Gets binary attributes of message. 
	 * @return Collection of binary attributes.
	 */
	public Map<Integer, AttributeBinaryValue> getMessageBinaryAttributes() 
		throws Exception 
	{
		Map<Integer, AttributeBinaryValue> result = this.getBinaryAttributes();

		return  result;
	}
	
	/**
	 * Gets binary collection attributes of message. 
	 * @return Collection of binary collection attributes.
	 */
	public Map<Integer, AttributeBinaryCollectionValue> getMessageBinaryCollectionAttributes() 
		throws Exception
	{
		return this.getBinaryCollectionAttributes();
	}
	
	/**
	 * Gets Id of MessageDefinition
	 * 
	 * @return MessageDefinitionId
	 */
	public Integer getMessageDefinitionId()
	{
		return _messageDefinitionId;
	}
	
	/**
	 * Set Id of MessageDefinition
	 */
	public void setMessageDefinitionId(Integer messageDefinitionId) throws Exception 
	{
		this._messageDefinitionId = messageDefinitionId;
		
		// The definition is loaded before the change is reported, so it is already current when
		// the change is announced.
		this.loadMessageDefinition(messageDefinitionId);
		
		this.onPropertyChange("MessageDefinitionId", this._messageDefinitionId);
		
		this.modified();
	}	

	/**
	 * Gets html formatted attributes of the message, both simple and enumeration attributes. 
	 * @return Collection of HTML formatted attributes.
	 */
	public final Map<Integer, AttributeHTMLValue> getMessageHTMLAttributes() 
		throws Exception 
	{
		return this.getHTMLAttributes();
	}

	/**
	 * Get message id
	 * 
	 * @return id of the message
	 */
	public Integer getMessageId()
	{
		return _messageId;
	}
	
	public void setMessageId(Integer messageId) throws Exception
	{
		
		// Must be assigned before the two calls below, because both of them use _messageId.
		this._messageId = messageId;
		
		// Builds and persists an activity log on every call. It reads _messageDefinition, so the
		// customer party role is recorded only if the definition was set before the message id.
		this.initializeUserMessageTimeLog();

		// Finds or creates this user's status and marks it read, so setting the id alone counts as
		// reading the message.
		this.findUserMessageStatus();
		
		this.onPropertyChange("MessageId", this._messageId);
		
		this.modified();
	}
		
	/**
	 * Gets manyOfMany attributes of the message.
	 * 
	 * @return Collection of ManyOfMany attributes
	 */
	public Map<Integer, AttributeManyOfManyValue> getMessageManyOfManyAttributes() 
		throws Exception
	{
		return this.getManyOfManyAttributes();
	}
	/**
	 * Gets oneOfMany attributes of the message. 
	 * @return Collection of OneOfMany attributes.
	 */
	public Map<Integer, AttributeOneOfManyValue> getMessageOneOfManyAttributes() 
		throws Exception
	{
		return this.getOneOfManyAttributes();
	}
	
	/**
	 * Gets photo attributes of the message. 
	 * @return Collection of photo attributes.
	 */
	public Map<Integer, AttributePhotoValue> getMessagePhotoAttributes() 
		throws Exception
	{
		return this.getPhotoAttributes();
	}
	
	/**
	 * Gets photo collection attributes of the message. 
	 * @return Collection of photo collection attributes.
	 */
	public Map<Integer, AttributePhotoCollectionValue> getMessagePhotoCollectionAttributes() 
		throws Exception
	{
		return this.getPhotoCollectionAttributes();
	}
	
	/**
	 * Get repository for this entity
	 * 
	 */
	public MessageRepository getMessageRepository() 
		throws Exception 
	{
		if (_messageRepository == null)
		{
			// Created on first use and cached for this message.
			_messageRepository = new MessageRepository(null);
		}
		
		return _messageRepository;
	}
	
	
	/**
	 * Gets simple attributes of the message, both simple and enumeration attributes. 
	 * @return Collection of simple attributes.
	 */
	public final Map<Integer, AttributeValue> getMessageSimpleAttributes() 
		throws Exception 
	{
		return this.getSimpleAttributes();
	}
	
	/**
	 * Get message text
	 * 
	 * @return text of the message
	 */
	public String getMessageText()
	{
		return _messageText;
	}
	
	public void setMessageText(String messageText) throws Exception
	{
		this._messageText = messageText;
 
		this.onPropertyChange("MessageText", this._messageText);
		
		this.modified();
	}
	
	/**
	 * Gets flag OnlyInSchedule 
	 * 
	 * @return Integer
	 */
	public Integer getOnlyInSchedule()
	{
		return _onlyInSchedule;
	}
	
	/**
	 * Set OnlyInSchedule
	 */ 
	public void setOnlyInSchedule(Integer onlyInScheduleService)
	{
		// Unlike the other setters, this one raises no property change and does not mark the
		// message modified.
		this._onlyInSchedule = onlyInScheduleService;
	}
	
	/**
	 * Gets subject of the message
	 * 
	 * @return String 
	 */
	public String getSubject()
	{
		return _subject;
	}
	
	/**
	 * Set subject
	 */
	public void setSubject(String subject) throws Exception
	{
		this._subject = subject;
		
		this.onPropertyChange("Subject", this._subject);
		
		this.modified();
	}
	
	/**
	 * Gets task priority of the message
	 * 
	 * @return TaskPriorityId
	 */
	public Integer getTaskPriorityId()
	{
		return _taskPriorityId;
	}
	
	/**
	 * Set task priority
	 */
	public void setTaskPriorityId(Integer taskPriorityId) throws Exception
	{
		this._taskPriorityId = taskPriorityId;
		
		this.onPropertyChange("TaskPriorityId", this._taskPriorityId);
		
		this.modified();
	}
	
	
	/*
	 * 	Return collection with name, and binary file(Thumbnail) of photo attributes.
	 */	
	public BinaryFileCollection getThumbnailCollection() throws Exception
	{		
			
		BinaryFileCollection binaryFileCollection = new BinaryFileCollection();
		
		// Flattens the photos of every photo collection attribute into one collection. The result
		// is empty when there are no such attributes.
		Collection<AttributePhotoCollectionValue> photoCollectionAttributeCollection = this.getPhotoCollectionAttributes().values();
		
		Iterator<AttributePhotoCollectionValue> iterator = photoCollectionAttributeCollection.iterator();
				
		while (iterator.hasNext())
		{
			AttributePhotoCollectionValue attributePhotoCollectionValue = iterator.next();
			
			Collection<AttributePhotoValue> photoCollection = attributePhotoCollectionValue.getValue();
			
			for (AttributePhotoValue attributePhotoValue : photoCollection)
			{											
				binaryFileCollection.add(attributePhotoValue);
			}
		}			
		
		return binaryFileCollection;
	}
	
	
	/**
	 * Gets value, if message can be marked as readed.
	 */
	public Integer getUICanMarkAsNotReaded()
	{
		// Returns the IsRead flag of the user status, which setMessageId sets to MessageRead.
		return _userMessageStatus.getIsRead();		
	}			
	
	/**
	 * Get CreateDate of message
	 * 
	 * @return createDate of the message
	 */
	public String getUICreateDateText()
	{
		// Formatted with the "DT" pattern of ValueFormatter.
		return ValueFormatter.formatDateValue(this._createDate, "DT");
	}
	
	/**
	 * Get user name, who has created the message
	 * 
	 * @return creator name of the message
	 */	
	public String getUICreatorName()
		throws Exception
	{
		MessageRepository messageRepository = this.getMessageRepository();
		
		return messageRepository.getCreatorName(this._creatorPartyRoleId);
	}
		
	/**
	 * Gets schedule of message as text
	 * 
	 * @return schedule text
	 */
	public String getUIScheduleText()	
		throws Exception
	{
		MessageRepository messageRepository = this.getMessageRepository();
		
		return messageRepository.getScheduleAsText(this._messageId);
	}

	/**
	 * Gets user message status
	 * 
	 * @return status of the message
	 */
	public UserMessageStatus getUserMessageStatus()
	{
		return this._userMessageStatus;
	}
	
	/**
	 * Gets in app activity of the message
	 * 
	 * @return in app activity
	 */
	public UserActivityTimeLog getUserMessageTimeLog()
	{
		return this._userMessageTimeLog;
	}
		
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
		throws Exception
	{
		//Get message repository.
		return this.getMessageRepository();
	}
	
	//#endregion
	
	//#region Private methods
	
	private void findUserMessageStatus() 
		throws Exception
	{
			
		Integer entityId = this.getMessageEntityId();
		
		UserMessageStatusRepository userMessageStatusRepository = new UserMessageStatusRepository(null);
		
		// Looked up by message id together with the message entity id.
		this._userMessageStatus = userMessageStatusRepository.findUserStatusForMessage(this, this._messageId, entityId);
		
		// When no status is stored yet, a new one is created for the user currently signed in.
		if (this._userMessageStatus == null)
		{									
			int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
						
			this._userMessageStatus = new UserMessageStatus(this, entityId, this._messageId, userId);	
		}
		
		// Applied to both found and new statuses, so after this call the message always counts as
		// read for this user.
		this._userMessageStatus.setIsRead(MessageRead);
	}
	
	/**
	 * Get message entity identifier
	 */
	private int getMessageEntityId()
	{
		return _entity.getId();
	}
	
	/**
	 * Initialize in application activity
	 */
	private void initializeUserMessageTimeLog() 
		throws Exception
	{
		int userId =  ApplicationContext.getInstance().getApplicationInfo().getUserId();
	
		// Stereotype 2 marks a message to the customer.
		boolean isMessageToCustomer = _messageDefinition == null ? false : _messageDefinition.getMessageStereotypeId().intValue() == 2;
		
		// The context party role is passed only for customer messages. For other messages, and
		// when no definition is loaded, null is passed instead.
		this._userMessageTimeLog = new UserActivityTimeLog(_entity.getId(), 
														 this._messageId, 
														 userId,
														 null,
														 null,
														 null,
														 isMessageToCustomer ? this._contextPartyRoleId : null);
		
		// Persisted as soon as the log is built.
		this._userMessageTimeLog.persist();
	}
	
	/**
	 * Load message definition.
	 * 
	 * @throws Exception
	 */
	private void loadMessageDefinition(Integer messageDefinitionId)
		throws Exception
	{
		boolean messageDefinitionSetted;		
		
		Integer messageIdValue;
		
		if(this._messageDefinition == null)
		{
			messageIdValue = null;
		}
		else
		{
			messageIdValue = this._messageDefinition.getMessageDefinitionId();
		}		

		// Is the requested message definition already loaded?
		messageDefinitionSetted = (this._messageDefinition != null) &&
										 (messageDefinitionId != null) &&
										 (messageDefinitionId.equals(messageIdValue));
		
		// Example: with definition 5 loaded, passing 5 skips the lookup, passing 7 calls find(7)
		// and replaces the definition, and passing null clears it.
		if (!messageDefinitionSetted)
		{
			if (messageDefinitionId != null)
			{
				this._messageDefinition = MessageDefinition.find(messageDefinitionId);
			}
			else
			{
				this._messageDefinition = null;
			}
		}	
	}
	
	//#endregion
}
