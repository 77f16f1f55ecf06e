package mobile.touch.domain.entity.communication;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.communication.CommunicationRepository;
import neon.core.entity.EntityElementSelection;
import neon.core.entity.IDynamicField;
import neon.core.rules.RulesManager;

/**
 * Communication entity with dynamic attributes that also acts as a signature holder, an address
 * collection owner and a calendar event.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{	
	private static final String BeginExecution;
	private static final String Review;
	private boolean _calledFromCommunicationEditDialog;
	private CommunicationDefinition _communicationDefinition;
	private Boolean _communicationGoalIsMandatory;
	private CommunicationLack _communicationLack;
	private Integer _communicationPossibleContentDefinitionId;
	private CommunicationRepository _communicationRepository;
	private List<Communication> _communicationsToDelete;
	private TaskContext _contextProxy;
	private DateFormatter _dateFormatter;
	private boolean _dayApproved;
	private boolean _didChangeFulfillConditions;
	private String _directionName;
	private GpsSupport _gpsSupport;
	private Integer _lastCommunicationStatusId;
	private List<Behavior> _newAndUserCreatorBehavior;
	private Address _partyRoleAddress;
	private OnValueChange _partyRoleChangeObserver;
	private boolean _reloadDates;
	private boolean fromAddressSetter;
	private List<CommunicationGoal> _communicationGoal;
	private boolean _wasReviewOnStart;
	private int _communicationId;
	private Integer _communicationDefinitionId;
	private Integer _communicationContentDefinitionId;
	private Integer _creatorPartyRoleId;
	private Date _dateCreated;
	private Integer _customerPartyRoleId;
	private Integer _customerAgentPartyRoleId;
	private Integer _communicationStatusId;
	private Date _datePlannedStart;
	private Date _datePlannedEnd;
	private Date _dateInitiated;
	private Date _dateCompleted;
	private Integer _direction;
	private Integer _toAddressId;
	private Integer _fromAddressId;
	private String _content;
	private Date _dateSystemStart;
	private Date _dateSystemEnd;
	private boolean _isAdditionalActivity;
	private Date _datePlannedStartInitiated;
	private Date _datePlannedEndInitiated;
	private ActivityLog _communicationLog;

	public Integer getCalendarIconId()
	{
		// Null for a missing direction or any value other than 0 or 1. For 0 or 1 the definition
		// must already be loaded.
		Integer result = null;
		
		// Direction 0 is incoming, 1 is outgoing
		if((this._direction != null) && (this._direction.equals(0)))
		{
			result = this._communicationDefinition.getIncomingCalendarIconId();
		}
		else if((this._direction != null) && (this._direction.equals(1)))
		{
			result = this._communicationDefinition.getCalendarIconId();
		}
		
		return result;
	}

	public boolean getCalledFromCommunicationEditDialog()
	{
		return this._calledFromCommunicationEditDialog;
	}

	public void setCalledFromCommunicationEditDialog(boolean calledFromCommunicationEditDialog)
	{
		this._calledFromCommunicationEditDialog = calledFromCommunicationEditDialog;
	}

	public boolean getCanRealizeHistoricalVisit()
	{
		return true;
	}

	public Address getCommunicationAddress() throws Exception
	{
		if (this._partyRoleAddress == null)
		{
			this.loadCommunicationAddress();
		}
		
		return this._partyRoleAddress;
	}

	public Integer getCommunicationAddressId()
	{
		return this._partyRoleAddress == null ? null : this._partyRoleAddress.getId();
	}

	public Integer getCommunicationId()
	{
		return this._communicationId;
	}
	              
	/**
	 * The new id is pushed to the lack and the context selection so they refer to this
	 * communication. A null argument fails when unboxed into the int field.
	 */
	public void setCommunicationId(Integer communicationId) throws Exception
	{
		this._communicationId = communicationId;
		
		if (this._communicationLack != null)
			this._communicationLack.setCommunicationId(this._communicationId);
		
		if (this._contextProxy != null)
		{
			EntityElementSelection entityElementSelection = this._contextProxy.getEntityElementSelection();
			if (entityElementSelection != null)
				entityElementSelection.setEntityElementId(this._communicationId);
		}
		
		this.onPropertyChange("CommunicationId", this._communicationId);
		this.modified();
	}
	
	public CommunicationLack getCommunicationLack() throws Exception
	{
		if (this._communicationLack == null)
		{
			this.loadCommunicationLack();
		}
		
		return this._communicationLack;
	}
	
	public void setCommunicationLack(CommunicationLack communicationLack) throws Exception 
	{
		this._communicationLack = communicationLack;
		this.onPropertyChange("CommunicationLack", this._communicationLack);
		
		this.modified();
	}

	public Date getCommunicationDate()
	{
		// Fallback order: actual start, then planned start, then creation date.
		return this._dateInitiated != null ? this._dateInitiated : this._datePlannedStart != null ? this._datePlannedStart : this._dateCreated;
	}

	public CommunicationDefinition getCommunicationDefinition()
	{
		return this._communicationDefinition;
	}
	
	public Integer getCommunicationDefinitionId()
	{
		return this._communicationDefinitionId;
	}
	
	/**
	 * Setting the same id again does nothing, so none of the reloads below run twice for an
	 * unchanged value.
	 */
	public void setCommunicationDefinitionId(Integer communicationDefinitionId) throws Exception
	{
		if(!Binding.objectsEqual(this._communicationDefinitionId, communicationDefinitionId))
		{
			this._communicationDefinitionId = communicationDefinitionId;

			if(communicationDefinitionId != null)
			{
				String activityType = this.createActivityType();
				this.setActivityType(activityType);
			}
			
			// Attributes are reloaded only if they were already loaded; otherwise they load lazily
			// against the new definition later.
			if (this._didLoadedAttributes)
			{
				this.reloadAttributes();
			}
			
			if (this._didLoadedBinaryAttributes)
			{
				this.reloadBinaryAttributes();
			}
			
			this.loadCommunicationDefinition();
			
			// Default addresses are chosen only when no target address is set yet, so a user
			// choice survives a definition change.
			if (this._toAddressId == null)
			{
				this.setAddresses();
			}
			
			this.loadCommunicationAddress();
	
			this.loadDefaultCommunicationGoals();
			
			// Re-applies the planned dates through their setters so derived values use the new
			// definition; the flag is cleared so this happens once.
			if(this._reloadDates == true)
			{
				this.setDatePlannedStart(this._datePlannedStart);
				this.setDatePlannedEnd(this._datePlannedEnd);
				this._reloadDates = false;
			}
		}
	}

	public List<CommunicationGoal> getCommunicationGoalCollection()
	{
		return this._communicationGoal;
	}

	/**
	 * Returns a new list of non-deleted goals of the requested kind; the goal collection must
	 * already be loaded.
	 */
	public List<CommunicationGoal> getCommunicationGoalCollection(boolean isPlanned)
	{
		List<CommunicationGoal> result = new ArrayList<CommunicationGoal>();
		for (CommunicationGoal goal : this._communicationGoal)
		{
			boolean isState = (goal.getState() != EntityState.Deleted);
			boolean isKind = ((isPlanned == goal.isPlanned()));
			
			if (isKind && isState)
				result.add(goal);
		}
		
		return result;
	}
	
	/**
	 * Deleted goals are skipped, so the list can be shorter than its initial capacity.
	 */
	public List<Integer> getCommunicationGoalIdCollection()
	{
		List<Integer> result = new ArrayList<Integer>(this._communicationGoal.size());
		EntityState state;
		
		for (CommunicationGoal goal : this._communicationGoal)
		{
			state = goal.getState();
			if(state != EntityState.Deleted)
			{
				Integer goalId = goal.getCommunicationGoalId();
				result.add(goalId);
			}
		}
		
		return result;
	}
	
	/**
	 * The answer is cached in _communicationGoalIsMandatory after the first successful lookup. Any
	 * non-zero parameter value means mandatory; a parameter without a value means not mandatory.
	 */
	public boolean getCommunicationGoalIsMandatory()
	{
		if(this._communicationGoalIsMandatory == null)
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			
			try
			{
				IAppParameterValue isCommunicationGoalMandatoryParameter = appParameterValueManager.getAppParameterValue(Integer.valueOf(221), 
				                                                                                                         this._communicationDefinitionId);
				if(isCommunicationGoalMandatoryParameter.hasValue())
				{
					Integer value = isCommunicationGoalMandatoryParameter.getValueAsInt();
					this._communicationGoalIsMandatory = (value.equals(Integer.valueOf(0)) == false);
				}
				else
				{
					this._communicationGoalIsMandatory = false;
				}
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
		
		return this._communicationGoalIsMandatory;
	}
	
	public final Map<Integer, AttributeHTMLValue> getCommunicationHTMLAttributes() throws Exception 
	{
		return this.getHTMLAttributes();
	}
	
	public Integer getCommunicationContentDefinitionId() 
	{
		return this._communicationContentDefinitionId;
	}

	public void setCommunicationContentDefinitionId(Integer communicationContentDefinitionId)
	{
		this._communicationContentDefinitionId = communicationContentDefinitionId;
	}

	/**
	 * Looked up once and cached; if the lookup throws, the exception is handled and the field
	 * stays null, so the next call tries again.
	 */
	public Integer getCommunicationPossibleContentDefinitionId()
	{
		try
		{
			if (this._communicationPossibleContentDefinitionId == null)
			{
				this._communicationPossibleContentDefinitionId = this._communicationRepository.getCommunicationPossibleContentDefinitionId(this._communicationDefinitionId,
						this._communicationContentDefinitionId);
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		
		return this._communicationPossibleContentDefinitionId;
	}

	public CommunicationRepository getCommunicationRepository() throws Exception 
	{
		if (this._communicationRepository == null)
		{
			this._communicationRepository = new CommunicationRepository(null);
		}
		
		return this._communicationRepository;
	}

	public Integer getCommunicationStatusId()
	{
		return this._communicationStatusId;
	}

	/**
	 * The previous status is saved before the new one is stored, so _wasReviewOnStart reflects
	 * whether the status being left carried the Executed marker.
	 */
	public void setCommunicationStatusId(Integer communicationStatusId) throws Exception
	{
		this._lastCommunicationStatusId = this._communicationStatusId;
		this._communicationStatusId = communicationStatusId;
		
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker(this._lastCommunicationStatusId);
		this._wasReviewOnStart = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		this._communicationLog.setFinalTaskStatusId(communicationStatusId);
		
		this._didChangeFulfillConditions = true;
		
		this.loadStatusName();
		
		this.updateGoalsByStatus();
		
		// Geolocation runs only when the new status is in progress and a possible content
		// definition applies.
		if(isInProgress() && isPossibleContentDefinition())
		{
			executeGeolocalization();
		}
		
		PropertyBehavior behaviors = this.getBehaviors("DateInitiated");
		this.onPropertyBehaviorChange(behaviors);
		
		validateControlActivity();
		
		this.refreshAttributesBehaviors();
		this.setDates();
		this.clearControls();
		
		this.modified();
	}
	
	/**
	 * Created on first access, so callers never get null.
	 */
	public List<Communication> getCommunicationsToDelete() 
	{
		if (this._communicationsToDelete == null)
		{
			this._communicationsToDelete = new ArrayList<Communication>();
		}
		
		return this._communicationsToDelete;
	}

	@Override
	public Integer getConcernsPartyRoleId()
	{
		return null;
	}
	
	public String getContent()
	{
		return this._content;
	}
	
	public void setContent(String content) throws Exception 
	{
		this._content = content;
		this.onPropertyChange("Content", this._content);
		this.modified();
	}

	public List<Object> getContext()
	{
		List<Object> result = null;
		
		if (this._contextProxy != null) 
		{
			result = this._contextProxy.getPartyRoleContext();
		}
		
		return result;
	}
	
	/**
	 * Without a context proxy the value is dropped and no change is announced.
	 */
	public void setContext(ArrayList<Object> context) throws Exception 
	{
		if (this._contextProxy != null)
		{
			this._contextProxy.setPartyRoleContext(context);
			this.onPropertyChange("Context", context);
		}
	}
	
	public TaskContext getContextProxy()
	{
		return this._contextProxy;
	}
	
	/**
	 * The proxy must not be null; it receives the behavior list right after the change is
	 * announced.
	 */
	public void setContextProxy(TaskContext contextProxy) throws Exception 
	{
		this._contextProxy = contextProxy;
		this.onPropertyChange("ContextProxy", this._contextProxy);
		this.modified();
		
		this._contextProxy.setPartyRoleContextBehavior(this._newAndUserCreatorBehavior);
	}

	public Integer getCreatorPartyRoleId()
	{
		return this._creatorPartyRoleId;
	}
	
	public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
	{
		this._creatorPartyRoleId = creatorPartyRoleId;
		this.onPropertyChange("CreatorPartyRoleId", this._creatorPartyRoleId);
		
		this.modified();
	}

	public Integer getCustomerPartyRoleId()
	{
		return this._customerPartyRoleId;
	}

	/**
	 * Customer data, behaviors, end date, addresses and goals are refreshed before the change is
	 * announced; the observer is told last so it sees the finished state.
	 */
	public void setCustomerPartyRoleId(Integer customerPartyRoleId) throws Exception
	{
		this._customerPartyRoleId = customerPartyRoleId;
		
		this.loadCustomerInfo();
		this.refreshAttributesBehaviors();
		this.refreshDateEnd();
		this.setAddresses();
		this.loadDefaultCommunicationGoals();

		this.onPropertyChange("CustomerPartyRoleId", this._customerPartyRoleId);
		
		this.modified();
		
		if (this._partyRoleChangeObserver != null) 
		{
			this._partyRoleChangeObserver.changed();
		}
	}
	
	public Integer getCustomerAgentPartyRoleId()
	{
		return this._customerAgentPartyRoleId;
	}
	
	public void setCustomerAgentPartyRoleId(Integer customerAgentPartyRoleId) throws Exception
	{
		this._customerAgentPartyRoleId = customerAgentPartyRoleId;
		this.onPropertyChange("CustomerAgentPartyRoleId", this._customerAgentPartyRoleId);
		
		this.modified();
	}
	
	/**
	 * Builds "start date start time - end time", adding the end date only when dateEquals does not
	 * hold for start and end. Returns an empty string when both dates are null.
	 */
	public String getDateCommunication()
	{
		Date startDate = this.getDateCommunicationStart();
		Date endDate = this.getDateCommunicationEnd();
		StringBuilder result = new StringBuilder();
		
		if(startDate != null)
		{
			String date = this._dateFormatter.formatDate(startDate);
			String time = this._dateFormatter.formatTime(startDate);
			result.append(date);
			result.append(" ");
			result.append(time);
		}
		
		if(endDate != null)
		{
			String date = this._dateFormatter.formatDate(endDate);
			String time = this._dateFormatter.formatTime(endDate);
			
			if(startDate == null)
			{
				result.append(date);
				result.append(" ");
				result.append(time);
			}
			else
			{
				result.append(" - ");
				if(dateEquals(startDate, endDate) == false)
				{
					result.append(date);
					result.append(" ");
				}
				
				result.append(time);
			}
		}

		return result.toString();
	}

	/**
	 * Once the communication is initiated the completion date is used even if still null; there is
	 * no fallback to the planned end here.
	 */
	public Date getDateCommunicationEnd()
	{
		Date result = null;
		
		if (this._dateInitiated != null)
		{
			result = this._dateCompleted;
		}
		else
		{
			result = this._datePlannedEnd;
		}
		
		return result;
	}

	public Date getDateCommunicationStart()
	{
		Date result = null;
		
		if (this._dateInitiated != null)
		{
			result = this._dateInitiated;
		}
		else
		{
			result = this._datePlannedStart;
		}
		
		return result;
	}

	public Date getDateCompleted()
	{
		return this._dateCompleted;
	}

	public void setDateCompleted(Date dateComplited) throws Exception
	{
		this._dateCompleted = dateComplited;
		this._didChangeFulfillConditions = true;
		this.onPropertyChange("DateCompleted", this._dateCompleted);
		
		this.modified();
	}

	public Date getDateCreated()
	{
		return this._dateCreated;
	}

	public void setDateCreated(Date dateCreated) throws Exception
	{
		this._dateCreated = dateCreated;
		this.onPropertyChange("DateCreated", this._dateCreated);
		
		this.modified();
	}

	public Date getDateInitiated()
	{
		return this._dateInitiated;
	}

	public void setDateInitiated(Date dateInitiated) throws Exception 
	{
		this._dateInitiated = dateInitiated;
		this._didChangeFulfillConditions = true;
		this.onPropertyChange("DateInitiated", this._dateInitiated);
		
		this.modified();
	}

	public Date getDatePlannedEnd()
	{
		return this._datePlannedEnd;
	}

	public void setDatePlannedEnd(Date datePlannedEnd) throws Exception 
	{
		// Must see the previous end date, so it stays ahead of the assignment.
		this.clearRAOReferences(this._datePlannedEnd, datePlannedEnd);
		this._datePlannedEnd = datePlannedEnd;
		this.onPropertyChange("DatePlannedEnd", this._datePlannedEnd);
		
		this.setDates();
		this.modifyRealizationEndDate();
		this.setTruePlannedDateModified();
		
		if(this._datePlannedEnd != null && this._datePlannedStart != null)
		{
			this.evaluateAdditionalActivity();
			if(this.getState() == EntityState.New)
			{
				this.updateDayApproved();
			}
		}

		// Captures only the first planned end set on a non-new entity; later changes never
		// overwrite it.
		if(this.getState() != EntityState.New && this._datePlannedEndInitiated == null)
		{
			this._datePlannedEndInitiated = this._datePlannedEnd;
		}
		
		this.modified();
	}

	public Date getDatePlannedEndInitiated()
	{
		return this._datePlannedEndInitiated;
	}
	
	public Date getDatePlannedStart()
	{
		return this._datePlannedStart;
	}

	/**
	 * When both planned dates are still empty, the end is derived first as start plus
	 * calculateDatePlannedEnd() minutes, e.g. start 10:00 and 45 gives end 10:45. This runs before
	 * _datePlannedStart is assigned, so the nested setDatePlannedEnd still sees a null start and
	 * skips its additional-activity and day-approval step.
	 */
	public void setDatePlannedStart(Date datePlannedStart) throws Exception
	{
		if(this._datePlannedStart == null && this._datePlannedEnd == null)
		{
			Calendar end = new GregorianCalendar();
			end.setTime(datePlannedStart);
			end.add(Calendar.MINUTE, this.calculateDatePlannedEnd());
			this.setDatePlannedEnd(new Date(end.getTime()));
		}
		
		// The old and new values are passed before the field is overwritten, so this call must
		// stay ahead of the assignment.
		this.clearRAOReferences(this._datePlannedStart, datePlannedStart);
		this._datePlannedStart = datePlannedStart;
		this.onPropertyChange("DatePlannedStart", this._datePlannedStart);
		this._didChangeFulfillConditions = true;
		
		this.setDates();
		this.modifyRealizationStartDate();
		this.setTruePlannedDateModified();
		
		// Captures only the first planned start set on a non-new entity; later changes never
		// overwrite it.
		if (this.getState() != EntityState.New && this._datePlannedStartInitiated == null)
		{
			this._datePlannedStartInitiated = this._datePlannedStart;
		}
		
		// Unlike setDatePlannedEnd, this step also needs a loaded definition and approves the day
		// before evaluating the additional activity.
		if(this._datePlannedEnd != null && this._datePlannedStart != null && this._communicationDefinition != null)
		{
			if(this.getState() == EntityState.New)
			{
				this.updateDayApproved();
			}
			
			this.evaluateAdditionalActivity();
		}

		this.modified();
	}

	public Date getDatePlannedStartInitiated()
	{
		return this._datePlannedStartInitiated;
	}
	
	public Date getDateSystemEnd()
	{
		return this._dateSystemEnd;
	}

	public void setDateSystemEnd(Date dateSystemEnd) throws Exception 
	{
		this._dateSystemEnd = dateSystemEnd;
		this.onPropertyChange("DateSystemEnd", this._dateSystemEnd);
		
		this.modified();
	}

	public Date getDateSystemStart()
	{
		return this._dateSystemStart;
	}

	public void setDateSystemStart(Date dateSystemStart) throws Exception 
	{
		this._dateSystemStart = dateSystemStart;
		this.onPropertyChange("DateSystemStart", this._dateSystemStart);
		
		this.modified();
	}

	public boolean getDayApproved()
	{
		return this._dayApproved;
	}
	
	/**
	 * Requires the communication definition to be loaded.
	 */
	public Integer getDefaultSystemReminderTimeId()
	{
		return this._communicationDefinition.getDefaultSystemReminderTimeId();
	}
	
	public void setDefaultSystemReminderTimeId(Integer defaultSystemReminderTimeId)
	{
		this._communicationDefinition.setDefaultSystemReminderTimeId(defaultSystemReminderTimeId);
	}
	
	@Override
	public Integer getDefinitionId() 
	{
		return this._communicationDefinitionId;
	}
	
	/**
	 * Returns 1 only when the current user is the author and the current status carries the
	 * CanDelete marker.
	 */
	public Integer getDeleteEnabled() throws Exception
	{
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
		Boolean result = this.isUserAutor() && StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.CanDelete);
		return result == false ? 0 : 1;
	}
	
	public Integer getDirection()
	{
		return this._direction;
	}

	/**
	 * Both address ids are cleared before setAddresses so it picks defaults for the new direction.
	 */
	public void setDirection(Integer direction) throws Exception 
	{
		this._direction = direction;
		
		// Reset addresses
		this.setToAddressId(null);
		this.setFromAddressId(null);		
		this.setAddresses();

		this.loadDirectionName();
		this.loadCommunicationAddress();
		
		this.onPropertyChange("Direction", this._direction);
		
		this.validateControlActivity();
		this.modified();
	}

	public String getDirectionName()
	{
		return this._directionName;
	}
	
	public boolean getDisableRealization()
	{
		return this.isDisableRealization();
	}
	
	/**
	 * Maps are searched in a fixed order and the first one holding the id wins; returns null when
	 * no map has it. The getters are called so each map is loaded before it is read.
	 */
	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
	{
		IDynamicField value = null;
		
		if (getSimpleAttributes().containsKey(attributeId))
		{
			value = this._simpleAttributes.get(attributeId);
		}
		else if (getManyOfManyAttributes().containsKey(attributeId))	
		{
			value = this._manyOfManyAttributes.get(attributeId);
		}
		else if (getOneOfManyAttributes().containsKey(attributeId))
		{
			value = this._oneOfManyAttributes.get(attributeId);
		}
		else if (getBinaryAttributes().containsKey(attributeId))
		{
			value = this._binaryAttributes.get(attributeId);
		}
		else if (getBinaryCollectionAttributes().containsKey(attributeId))
		{
			value = this._binaryCollectionAttributes.get(attributeId);
		}
		
		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception 
	{
		AttributeValue value = (AttributeValue) this.getDynamicField(attributeId);
		Object result = null;
		
		if (value != null)
		{
			result = value.getValue();
		}
		
		return result;
	}
	
	/**
	 * Without a modification rule set editing is allowed; otherwise the rule decides, with true
	 * passed as its default.
	 */
	public Integer getEditEnabled() throws Exception
	{
		boolean result = true;
		Integer rule = this._communicationDefinition.getModificationRuleSetId();
		if(rule != null)
		{
		    RulesManager rulesManager = RulesManager.getInstance();
		    result = rulesManager.calculateFromRule(rule, true, this);
		    
		}
		
		return result == false ? 0 : 1;
	}
	
	@Override
	public Date getEndDate()
	{
		// Differs from getDateCommunicationEnd: falls back to the planned end while the completion
		// date is null.
		return this.getDateInitiated() != null && this.getDateCompleted() != null ? this.getDateCompleted() : this.getDatePlannedEnd();
	}
	
	public int getExecutionAvailable() throws Exception
	{
		return this.isExecutionAvailable() ? 1 : 0;
	}
	
	public boolean getExecutionAvailableForAppParameterValue() throws Exception 
	{
		return this.isExecutionAvailableForAppParameterValue();
	}
	
	/**
	 * Shows Review once the current status carries the Executed marker.
	 */
	public String getExecutionButtonText() throws Exception 
	{
		List<StatusMarkerDefinition> statusMarkers = this.getStatusMarker();
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
		
		return isExecuted ? Review : BeginExecution;
	}
	
	public Integer getFromAddressId() 
	{
		return this._fromAddressId;
	}
	
	/**
	 * A null id is applied only when fromAddressSetter is already true on entry; the flag is
	 * cleared on every exit, so a non-null id is always applied.
	 */
	public void setFromAddressId(Integer fromAddressId) throws Exception
	{
		if (fromAddressId != null || this.fromAddressSetter == true)
		{
			this.fromAddressSetter = true;
			this._fromAddressId = fromAddressId;
			this.loadCommunicationAddress();
			this.onPropertyChange("FromAddressId", this._fromAddressId);
			
			this.modified();
		}
		this.fromAddressSetter = false;
	}

	public GpsSupport getGpsSupport() 
	{
		return this._gpsSupport;
	}
	
	public void setGpsSupport(GpsSupport gpsSupport) 
	{
		this._gpsSupport = gpsSupport;
	}

	/**
	 * True only for a non-null, non-empty context.
	 */
	public boolean getHasContext()
	{
		List<Object> context = this.getContext();
		return (context != null) && (context.isEmpty() == false);
	}
	
	public boolean getIsAdditionalActivity()
	{
		return this._isAdditionalActivity;
	}

	public void setIsAdditionalActivity(boolean isAdditionalActivity)
	{
		this._isAdditionalActivity = isAdditionalActivity;
	}	
}
