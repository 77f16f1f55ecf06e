package mobile.touch.domain.entity.communication;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.rao.RAOIndicatorCommunication;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.reminder.ReminderMethod;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.TargetProfileRepository;
import mobile.touch.domain.entity.task.TaskPriority;
import mobile.touch.repository.carevent.CarEventTypeListRepository;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.service.SignatureService;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Communication entity that also supplies signature, address collection and calendar event data.
 * Repositories and derived values are created or loaded on first use and then reused by later
 * calls.
 */
public class Communication
	extends AttributeSupportBaseEntityElement
	implements
		ISignatureSupport,
		IAddressCollectionSupport,
		ICalendarEvent
{
	//<editor-fold desc="Fields">
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$reminder$ReminderMethod;
	private static final String CloseDayButtonText;
	private static final String CloseDayMessage;
	private static final String StartDayButtonText;
	private static final String StartDayMessage;
	private static final String UnrealizedTasks;
	private static final Entity _entity;
	private Map<Integer, RAOIndicatorCommunication> _RAOIndicators;
	private Boolean _canModifyGoalOutsideCommunicationExecution;
	private CarEventTypeListRepository _carEventTypeListRepository;
	private CommunicationDefinition _communicationDefinition;
	private CommunicationExecutionRepository _communicationExecutionRepository;
	private CommunicationRepository _communicationRepository;
	private Integer _lastCommunicationStatusId;
	private PartyRelationshipRepository _partyRelationshipRepository;
	private PartyRole _partyRole;
	private Date _previousDateInitiated;
	private Date _previousDatePlannedStart;
	private Integer _previousUnfinishedCommunicationActivityEntityId;
	private String _previousUnfinishedCommunicationActivityType;
	private Integer _previousUnfinishedCommunicationDefinitionId;
	private Integer _previousUnfinishedCommunicationId;
	private List<ProductScope> _productScopeList;
	private List<SignatureCollection> _signatureCollections;
	private SignatureService _signatureService;
	private String _statusName;
	private StatusRepository _statusRepository;
	private StatusWorkflowRepository _statusWorkflowRepository;
	private TargetProfileRepository _targetProfileRepository;
	private TargetRepository _targetRepository;
	private TargetTemplateRepository _targetTemplateRepository;
	private TaskPriority _taskPriority;
	private boolean fromAddressSetter;
	private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap;
	private boolean _wasReviewOnStart;
	
	private int _communicationId;
	private Integer _communicationDefinitionId;
	private Date _dateCreated;
	private Integer _ownerPartyRoleId;
	private Integer _customerPartyRoleId;
	private Integer _communicationStatusId;
	private Integer _taskPriorityId;
	private Date _datePlannedStart;
	private Date _datePlannedEnd;
	private Date _dateInitiated;
	private Date _dateCompleted;
	private Integer _direction;
	private Integer _toAddressId;
	private String _subject;
	private String _outcome;
	private Integer _totalTimeSpent;
	private Integer _auditedCommunicationId;
	private Integer _auditedUserId;
	private Integer _systemReminderTimeId;
	private Integer _isRAOBased;
	private ActivityLog _communicationLog;
	//</editor-fold>
	
	//<editor-fold desc="Getters & Setters">
	public boolean getIsAllManadatoryAttributesSet() throws Exception
	{
		boolean result = true;

		Map<Integer, AttributeValue> attributes = new HashMap<Integer, AttributeValue>();

		loadAttributes();
		loadBinaryAttributes();

		// On duplicate attribute ids a later putAll replaces an earlier one, so binary collection
		// attributes win over binary, then many-of-many, one-of-many and simple.
		attributes.putAll(this._simpleAttributes);
		attributes.putAll(this._oneOfManyAttributes);
		attributes.putAll(this._manyOfManyAttributes);
		attributes.putAll(this._binaryAttributes);
		attributes.putAll(this._binaryCollectionAttributes);

		if (!attributes.isEmpty())
		{
			// Several attributes can share one rule set, so each rule set is evaluated at most
			// once per call.
			Map<RuleSet, Boolean> ruleSetCheckCache = new HashMap<RuleSet, Boolean>();

			Collection<AttributeValue> collection = attributes.values();

			Iterator<AttributeValue> iterator = collection.iterator();

			// Stops at the first required attribute without a value, so a failure is never turned
			// back to true.
			while (result && iterator.hasNext())
			{
				AttributeValue attributeValue = iterator.next();

				Integer requiredRuleId = attributeValue.getRequiredRuleId();

				boolean isRequired = false;

				if (requiredRuleId != null && requiredRuleId != 0)
				{
					RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(requiredRuleId);

					if (logicRuleSet != null)
					{
						if (ruleSetCheckCache.containsKey(logicRuleSet))
						{
							isRequired = ruleSetCheckCache.get(logicRuleSet);
						}
						else
						{
							isRequired = logicRuleSet.evaluate(this);

							ruleSetCheckCache.put(logicRuleSet, isRequired);
						}
					}
				}

				if (isRequired)
				{
					if (attributeValue.getValue() != null)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	public Integer getIsRAOBased()
	{
		return _isRAOBased;
	}
	public void setIsRAOBased(Integer isRAOBased) throws Exception
	{
		this._isRAOBased = isRAOBased;
		this.onPropertyChange("IsRAOBased", _isRAOBased);
		modified();
	}

	/**
	 * 1 only when the communication was a review at start and is still a review now, otherwise 0.
	 */
	public int getIsReview() throws Exception
	{
		int result = 0;

		if (_wasReviewOnStart && this.isReview())
		{
			result = 1;
		}

		return result;
	}

	public List<StatusMarkerDefinition> getLastStatusMarker() throws Exception
	{
		// The map is loaded only while empty. If loading yields nothing, every call loads it
		// again.
		if (this._statusMarkerMap.isEmpty())
		{
			this.loadStatusMarkerMap();
		}

		List<StatusMarkerDefinition> statusMarkerDefinition = null;

		// A null last status gives null rather than a lookup.
		if (this._lastCommunicationStatusId != null)
		{
			statusMarkerDefinition = this._statusMarkerMap.get(this._lastCommunicationStatusId);
		}

		return statusMarkerDefinition;
	}

	@Override
	public Integer getObjectEntityElementId()
	{
		return this._communicationId;
	}

	@Override
	public Integer getObjectEntityId()
	{
		return Communication._entity.getId();
	}
	
	public String getOutcome()
	{
		return _outcome;
	}
	public void setOutcome(String outcome) throws Exception
	{
		this._outcome = outcome;
		this.onPropertyChange("Outcome", _outcome);
		modified();
	}

	public Integer getOwnerPartyRoleId()
	{
		return _ownerPartyRoleId;
	}
	public void setOwnerPartyRoleId(Integer ownerPartyRoleId) throws Exception
	{
		this._ownerPartyRoleId = ownerPartyRoleId;
		this.onPropertyChange("OwnerPartyRoleId", _ownerPartyRoleId);
		modified();
	}

	public PartyRelationshipRepository getPartyRelationshipRepository() throws Exception
	{
		if (this._partyRelationshipRepository == null)
		{
			this._partyRelationshipRepository = new PartyRelationshipRepository(null);
		}

		return this._partyRelationshipRepository;
	}

	public PartyRole getPartyRole()
	{
		return this._partyRole;
	}

	public String getPartyRoleName()
	{
		String partyRoleName = null;

		if (this._partyRole != null)
		{
			partyRoleName = this._partyRole.getNameText();
		}

		return partyRoleName;
	}
	
	public String getPartyRoleTypeName() throws Exception
	{
		String partyRoleTypeName = null;
		
		if (this._partyRole != null)
		{
			PartyRoleType roleType = this._partyRole.getPartyRoleType();

			if (roleType != null)
			{
				partyRoleTypeName = roleType.getName();
			}
		}

		return partyRoleTypeName;
	}

	/**
	 * Difference of the planned dates in milliseconds, for example 09:00 to 10:30 passes
	 * 5,400,000. Null if either date is missing.
	 */
	public String getPlannedTimeInterval()
	{
		String text = null;

		if (_datePlannedStart != null && _datePlannedEnd != null)
		{
			long start = _datePlannedStart.getTime();
			long end = _datePlannedEnd.getTime();

			text = DateCalculator.milisecondsToDisplayHour(end - start, false);
		}

		return text;
	}

	public boolean getPossibleContentDefinition() throws Exception
	{
		return this.isPossibleContentDefinition();
	}

	public Date getPreviousCommunicationDate()
	{
		// Falls back from the previous initiation date to the previous planned start, then to this
		// communication's creation date.
		return _previousDateInitiated != null ? _previousDateInitiated : (_previousDatePlannedStart != null ? _previousDatePlannedStart : _dateCreated);
	}

	public boolean getPreviousUnfinishedCommunication() throws Exception
	{
		return this.isPreviousUnfinishedCommunication();
	}

	public Integer getPreviousUnfinishedCommunicationActivityEntityId()
	{
		return _previousUnfinishedCommunicationActivityEntityId;
	}
	public void setPreviousUnfinishedCommunicationActivityEntityId(Integer previousUnfinishedCommunicationActivityEntityId)
	{
		this._previousUnfinishedCommunicationActivityEntityId = previousUnfinishedCommunicationActivityEntityId;
	}

	public String getPreviousUnfinishedCommunicationActivityType()
	{
		return _previousUnfinishedCommunicationActivityType;
	}
	public void setPreviousUnfinishedCommunicationActivityType(String previousUnfinishedCommunicationActivityType)
	{
		this._previousUnfinishedCommunicationActivityType = previousUnfinishedCommunicationActivityType;
	}
	
	public Integer getPreviousUnfinishedCommunicationDefinitionId()
	{
		return _previousUnfinishedCommunicationDefinitionId;
	}
	public void setPreviousUnfinishedCommunicationDefinitionId(Integer previousUnfinishedCommunicationDefinitionId)
	{
		this._previousUnfinishedCommunicationDefinitionId = previousUnfinishedCommunicationDefinitionId;
	}
	
	public Integer getPreviousUnfinishedCommunicationId()
	{
		return _previousUnfinishedCommunicationId;
	}
	public void setPreviousUnfinishedCommunicationId(Integer previousUnfinishedCommunicationId)
	{
		this._previousUnfinishedCommunicationId = previousUnfinishedCommunicationId;
	}

	public List<ProductScope> getProductScopeList()
	{
		return _productScopeList;
	}
	
	public Map<Integer, RAOIndicatorCommunication> getRAOIndicators()
	{
		return this._RAOIndicators;
	}
	public void setRAOIndicators(Map<Integer, RAOIndicatorCommunication> RAOIndicators)
	{
		this._RAOIndicators = RAOIndicators;
	}

	public String getRealizedTimeInterval()
	{
		String text = null;

		// Null unless both the initiation and the completion date are set. For example, 10:00 to
		// 10:45 passes 2,700,000 ms.
		if (_dateInitiated != null && _dateCompleted != null)
		{
			long start = _dateInitiated.getTime();
			long end = _dateCompleted.getTime();

			// The millisecond difference is narrowed to int before formatting.
			int interval = (int)(end - start);

			text = DateCalculator.milisecondsToDisplayHour(interval, false);
		}

		return text;
	}

	@Override
	public Integer getSignatureClientPartyRoleId()
	{
		return this._customerPartyRoleId;
	}

	/**
	 * The signature service and its collection list are built once and returned from then on.
	 */
	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		if (this._signatureService == null)
		{
			this._signatureService = new SignatureService(this);
		}
		
		if (this._signatureCollections == null)
		{
			this._signatureCollections = this._signatureService.getSignaturesCollections();
		}

		return this._signatureCollections;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
	{
		// The flag is not used, so related objects never change the result.
		return this.getSignatureCollections();
	}

	@Override
	public Integer getSignatureEntityElementId()
	{
		return this.getCommunicationPossibleContentDefinitionId();
	}

	@Override
	public Integer getSignatureEntityId()
	{
		return EntityType.CommunicationContentAssignment.getValue();
	}

	/**
	 * Direction 0 picks the incoming icon and 1 the regular icon. A null or other direction gives
	 * null. Throws when no definition is loaded.
	 */
	public Integer getSmallIconId() throws LibraryException
	{
		Integer result = null;

		if (this._communicationDefinition == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("b27bb963-d7b5-49e0-9047-d52eacdd13f6", "Brak definicji komunikacji.", ContextType.Error));
		}
		else if (this._direction != null && this._direction == 0)
		{
			result = this._communicationDefinition.getIncomingSmallIconId();
		}
		else if (this._direction != null && this._direction == 1)
		{
			result = this._communicationDefinition.getSmallIconId();
		}

		return result;
	}

	@Override
	public Date getStartDate()
	{
		// The initiation date is used only once the communication is also completed. Until then
		// the planned start is used, which may be null.
		return _dateInitiated != null && _dateCompleted != null ? _dateInitiated : _datePlannedStart;
	}

	public List<StatusMarkerDefinition> getStatusMarker() throws Exception
	{
		return this.getStatusMarker(this._communicationStatusId);
	}
	public List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
	{
		if (this._statusMarkerMap.isEmpty())
		{
			this.loadStatusMarkerMap();
		}

		List<StatusMarkerDefinition> statusMarkerDefinition = null;

		if (statusId != null)
		{
			statusMarkerDefinition = this._statusMarkerMap.get(statusId);
		}

		return statusMarkerDefinition;
	}

	public String getStatusName()
	{
		return this._statusName;
	}

	public StatusRepository getStatusRepository() throws Exception
	{
		if (this._statusRepository == null)
		{
			this._statusRepository = new StatusRepository();
		}

		return this._statusRepository;
	}

	public StatusWorkflowRepository getStatusWorkflowRepository() throws Exception
	{
		if (this._statusWorkflowRepository == null)
		{
			this._statusWorkflowRepository = new StatusWorkflowRepository();
		}

		return this._statusWorkflowRepository;
	}

	public String getSubject()
	{
		return _subject;
	}
	public void setSubject(String subject) throws Exception
	{
		this._subject = subject;
		this.onPropertyChange("Subject", _subject);
		modified();
	}

	public Integer getSystemReminderTimeId()
	{
		return _systemReminderTimeId;
	}
	public void setSystemReminderTimeId(Integer systemReminderTimeId)
	{
		this._systemReminderTimeId = systemReminderTimeId;
	}

	public TargetProfileRepository getTargetProfileRepository() throws Exception
	{
		if (this._targetProfileRepository == null)
		{
			this._targetProfileRepository = new TargetProfileRepository();
		}

		return this._targetProfileRepository;
	}

	public TargetRepository getTargetRepository() throws Exception
	{
		if (this._targetRepository == null)
		{
			this._targetRepository = new TargetRepository(null);
		}

		return this._targetRepository;
	}

	public TargetTemplateRepository getTargetTemplateRepository() throws Exception
	{
		if (this._targetTemplateRepository == null)
		{
			this._targetTemplateRepository = new TargetTemplateRepository(null);
		}

		return this._targetTemplateRepository;
	}

	public ActivityLog getTaskLog()
	{
		return this._communicationLog;
	}

	public TaskPriority getTaskPriority()
	{
		return this._taskPriority;
	}
	public Integer getTaskPriorityId()
	{
		return this._taskPriorityId;
	}
	/**
	 * Priority and attribute behaviors are refreshed before the change is announced, so listeners
	 * see the new priority.
	 */
	public void setTaskPriorityId(Integer taskPriorityId) throws Exception
	{
		this._taskPriorityId = taskPriorityId;

		this.loadTaskPriority();
		this.refreshAttributesBehaviors();

		this.onPropertyChange("TaskPriorityId", _taskPriorityId);

		modified();
	}

	public Integer getToAddressId()
	{
		return this._toAddressId;
	}
	public void setToAddressId(Integer toAddressId) throws Exception
	{
		// A null address set again while this setter is still running is ignored
		if (!(toAddressId == null && fromAddressSetter))
		{
			fromAddressSetter = true;

			this._toAddressId = toAddressId;

			this.loadCommunicationAddress();

			this.onPropertyChange("ToAddressId", _toAddressId);

			modified();
		}
		// Cleared on every path, including a skipped nested call, so a later top-level call with
		// null is applied again.
		fromAddressSetter = false;
	}

	public Integer getTotalTimeSpent()
	{
		return _totalTimeSpent;
	}

	@Override
	public int getTypeEntityId()
	{
		return Communication._entity.getId();
	}

	/**
	 * True when no audited communication is set. Otherwise the repository decides.
	 */
	public boolean getUIAuditedCommunicationAvailable() throws Exception
	{
		boolean result = true;

		if (this._auditedCommunicationId != null)
		{
			result = this._communicationRepository.isAuditedCommunicationAvailable(this._auditedCommunicationId);
		}

		return result;
	}

	/**
	 * The result is cached in a Boolean, where null means not yet read. A missing or empty
	 * parameter value gives true, a value of 1 gives true, and any other value gives false.
	 */
	public boolean getUICanModifyGoalOutsideCommunicationExecution() throws Exception
	{
		boolean result = true;

		if (this._canModifyGoalOutsideCommunicationExecution == null)
		{
			IAppParameterValue parameterValue =
					AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(270), this._communicationDefinitionId);

			if (parameterValue != null && parameterValue.hasValue())
			{
				if (parameterValue.getValueAsInt().intValue() == 1)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}

			this._canModifyGoalOutsideCommunicationExecution = result;
		}
		else
		{
			result = this._canModifyGoalOutsideCommunicationExecution;
		}

		return result;
	}

	public String getUICarEventButtonText() throws Exception
	{
		boolean previousEventClosed = this.isPreviousCarEventClosed();

		return previousEventClosed ? StartDayButtonText : CloseDayButtonText;
	}

	public String getUICarEventHeaderText() throws Exception
	{
		boolean previousEventClosed = this.isPreviousCarEventClosed();

		return previousEventClosed ? StartDayMessage : CloseDayMessage;
	}

	/**
	 * For example, a count of 3 gives the unrealized tasks text followed by ": 3".
	 */
	public String getUICommunicationExecutionLacksText() throws Exception
	{
		StringBuilder builder = new StringBuilder(UnrealizedTasks);

		int count = this.getCommunicationExecutionLacksCount();

		builder.append(": ");
		builder.append(count);

		String result = builder.toString();

		return result;
	}

	public boolean getUICommunicationInProgress()
	{
		return CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
	}

	public boolean getUICurrentUser()
	{
		// Compares the application's user id with the owner party role id.
		return ApplicationContext.getInstance().getApplicationInfo().getUserId() == this._ownerPartyRoleId.intValue();
	}

	/**
	 * A historical visit never asks to start the day. Otherwise the day-forcing setting and a
	 * geographic address are both required, and an in-progress communication is excluded. Both
	 * checks run before the historical test.
	 */
	public boolean getUIDayShouldBeStart() throws Exception
	{
		boolean result = false;

		boolean isForceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
		boolean isGeographicAddress = this.isGeographicAddress();

		if (this.isHistoricalVisit())
		{
			result = false;
		}
		else if (isForceBeginningAndEndOfTheDayEnabled && isGeographicAddress)
		{
			if (!this.isInProgress())
			{
				if (this._carEventTypeListRepository == null)
				{
					this._carEventTypeListRepository = new CarEventTypeListRepository(null);
				}

				if (this._carEventTypeListRepository.isDayStarted())
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * 1 only when the status allows execution, the day must be forced and has not started, a
	 * content definition exists, the address is geographic and the communication is not in
	 * progress. An unfinished previous communication blocks it only when simultaneous execution is
	 * enabled. All inputs are read up front.
	 */
	public int getUIDisplayCarEvent() throws Exception
	{
		boolean result;

		if (this._carEventTypeListRepository == null)
		{
			this._carEventTypeListRepository = new CarEventTypeListRepository(null);
		}

		boolean dayStarted = this._carEventTypeListRepository.isDayStarted();
		boolean possibleContentDefinition = this.isPossibleContentDefinition();
		boolean isGeographicAddress = this.isGeographicAddress();
		boolean forceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
		boolean validStatusForExecution = this.isValidStatusForExecution();
		boolean isSimultaneousCommunications = this.isSimultaneousCommunicationExecutionEnabled();

		if (validStatusForExecution && forceBeginningAndEndOfTheDayEnabled
				&& !dayStarted && possibleContentDefinition
				&& isGeographicAddress && !this.isInProgress()
				&& !(this.isPreviousUnfinishedCommunication() && isSimultaneousCommunications))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result ? 1 : 0;
	}

	/**
	 * The restriction shows only when the definition's flag is 1 and no Lock reminder is pending.
	 * This reminder check passes null instead of this entity.
	 */
	public Integer getUIDisplayCommunicationRestriction() throws Exception
	{
		boolean result = false;

		ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(null);

		if (reminderMethod != null && reminderMethod.equals(ReminderMethod.Lock))
		{
			result = true;
		}

		return (getDisplayCommunicationRestriction().intValue() == 1 && !result ? 1 : 0);
	}

	/**
	 * Defaults to 1. Only a stereotype 5 definition with an audited user but no audited
	 * communication is looked up, and it gives 0 when the repository returns no audit
	 * communication id.
	 */
	public int getUIHasAuditedCommunicationAvailable() throws Exception
	{
		int result = 1;

		if (this._communicationDefinition.getActivityStereotypeId() == 5)
		{
			if (this._auditedUserId != null && this._auditedCommunicationId == null)
			{
				if (this._communicationExecutionRepository == null)
				{
					this._communicationExecutionRepository = new CommunicationExecutionRepository(null);
				}

				Integer auditCommunicationId = this._communicationExecutionRepository.getAuditCommunicationId(this._communicationDefinitionId, this._auditedUserId, this._customerPartyRoleId);

				if (auditCommunicationId == null)
				{
					result = 0;
				}
				else
				{
					result = 1;
				}
			}
		}

		return result;
	}

	/**
	 * 1 only when there are execution lacks and the communication is a review.
	 */
	public Integer getUIHasCommunicationExecutionLacksInReview() throws Exception
	{
		int count = this.getCommunicationExecutionLacksCount();

		int isReview = this.getIsReview();

		Integer result = count > 0 && isReview == 1 ? 1 : 0;

		return result;
	}

	public boolean getUIMultipleExecution() throws Exception
	{
		return this.checkMultipleExecution();
	}

	public String getUIReplicationReminderHeaderText()
	{
		String result = null;

		ReminderManager reminderManager = ReminderManager.getInstance();

		ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

		if (reminderMethod != null)
		{
			// The lookup table turns the ordinal into the case number, so 2 and 3 are table values
			// rather than ordinals. Other methods give no header.
			switch ($SWITCH_TABLE$mobile$touch$domain$entity$reminder$ReminderMethod()[reminderMethod.ordinal()])
			{
				case 2:
					result = ReminderManager.ReplicationIsSuggested;
					break;
				case 3:
					result = ReminderManager.ReplicationIsRequired;
					break;
				default:
					break;
			}
		}

		return result;
	}

	public boolean getUIReview() throws Exception
	{
		return this.isReview();
	}

	/**
	 * Only a Lock reminder can hide it, and then only while the communication is not in progress.
	 */
	public boolean getUIShouldShowRemainder() throws Exception
	{
		boolean result;

		ReminderManager reminderManager = ReminderManager.getInstance();

		ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

		if (reminderMethod == null || reminderMethod != ReminderMethod.Lock)
		{
			result = true;
		}
		else
		{
			result = this.isInProgress();
		}

		return result;
	}

	@Override
	public Integer getUIShowAddressCollectionControl()
	{
		// Any failure while checking addresses is handled, and the control stays hidden (0).
		boolean show = false;

		try
		{
			show = this.hasAnyAddressesToShow();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		return show ? 1 : 0;
	}

	public Integer getUIShowAuditCommunicationControls()
	{
		return this.isAuditVisit() ? 1 : 0;
	}

	public Integer getUIShowAuditedCommunications()
	{
		Integer result = 0;

		return result;
	}
	//</editor-fold>
}
