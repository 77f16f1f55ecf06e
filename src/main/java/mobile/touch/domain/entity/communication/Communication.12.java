package mobile.touch.domain.entity.communication;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.carevent.CarEventStereotype;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.carevent.CarEventTypeListRepository;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.communication.CommunicationGoalRepository;
import mobile.touch.repository.communication.CommunicationLackRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.ActionContextRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.repository.task.TaskContextRepository;
import mobile.touch.service.SignatureService;

/**
 * The behaviour lists built by the getters are cached in fields and mutated in place, so a caller
 * holding a list sees the values set by later calls.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
	//#region Fields
	
	private CommunicationDefinition _communicationDefinition;
	
	private TaskContext _contextProxy;
	
	private ActivityLog _communicationLog;
	
	private ActionContext _actionContext;
	
	private CommunicationLack _communicationLack;
	
	private CarEventTypeListRepository _carEventTypeListRepository;
	
	
	private DateFormatter _dateFormatter;
	
	private String _statusName;
	
	private PartyRole _userPartyRole;
	
	private PartyRole _partyRole;
	
	private PartyRoleOwnerRepository _partyRoleOwnerRepository;
	
	private String _directionName;
	
	private CommunicationGoalDefaultMode _goalDefaultMode;
	
	/**
	 * A non-null value means the status changed since load, and it holds the previous status id;
	 * the "changed" and "now closed" checks rely on this.
	 */
	private Integer _lastCommunicationStatusId;
	
	private List<Behavior> _requiredBehavior;
	private List<Behavior> _readOnlyBehavior;

	private List<Behavior> _newAndUserCreatorBehavior;
	
	private List<Behavior> _notClosedOrClosedAndChangedUserAuthor;
	private List<Behavior> _notClosedOrClosedAndChangedUserOwnerAuthor;
	
	private List<CommunicationGoal> _defaultCommunicationGoal;	
	
	private boolean _isCopyMode;
	private Date _beforeCopyDateInitiated;
	private Date _beforeCopyDateCompleted;
	private boolean datesCopied;
	
	private Address _partyRoleAddress;
	
	private CommunicationRepository _communicationRepository;
	
	private List<SignatureCollection> _signatureCollections;
	
	private CommunicationDefinitionRepository _communicationDefinitionRepository;
	
	private Integer _daysBeforeRealisationVisit;
	
	private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap;
	
	private AddressCollectionService _addressService;
	private SignatureService _signatureService;
	
	private List<CommunicationGoal> _communicationGoal;
	
	private int _communicationId;
	private Integer _communicationDefinitionId;
	private Integer _creatorPartyRoleId;
	private Integer _ownerPartyRoleId;
	private Integer _customerPartyRoleId;
	private Integer _communicationStatusId;
	private Integer _taskPriorityId;
	private Date _datePlannedStart;
	private Date _dateInitiated;
	private Integer _direction;
	private Integer _toAddressId;
	private Integer _fromAddressId;
	
	private static final String DirectionIncomingMessage;
	private static final String DirectionOutcomingMessage;
	private static final Entity _entity;
	
	//#endregion
	
	private boolean isExecutionAvailableForAppParameterValue() throws Exception
	{
		boolean isExecutionAvailable = true;
		
		// Only when the visit has no day limit (null or -1) does app parameter 23 decide.
		// Otherwise the historical-visit check decides.
		if (_daysBeforeRealisationVisit == null || _daysBeforeRealisationVisit == -1)
		{
			AppParameterValueManager instance = AppParameterValueManager.getInstance();
			
			IAppParameterValue paramValue = instance.getAppParameterValue(23, _communicationDefinitionId);
			
			if (paramValue != null && paramValue.hasValue())
			{
				String strValue = paramValue.getValue();
				
				if (strValue != null)
				{
					// Integer.valueOf throws NumberFormatException for a non-numeric parameter
					// value.
					Integer value = Integer.valueOf(strValue);
					
					// Only -2915 restricts execution: it is blocked when the planned start is not
					// today and the visit has not been initiated. Any other value allows it.
					if (value == -2915)
					{
						boolean isPlannedStartDateCurrent = DateCalculator.isCurrentDate(_datePlannedStart);
						if(!isPlannedStartDateCurrent && _dateInitiated == null)
						{
							isExecutionAvailable = false;
						}
						else
						{
							isExecutionAvailable = true;
						}
					}
				}
			}
		}
		else
		{
			isExecutionAvailable = isHistoricalVisit();
		}
		
		return isExecutionAvailable;
	}
	
	private boolean isPreviousCarEventClosed() throws Exception 
	{
		boolean result = true;

		if (_carEventTypeListRepository == null)
		{
			_carEventTypeListRepository = new CarEventTypeListRepository(null);
		}

		List<List<Object>> availableCarEventType = _carEventTypeListRepository.getPossibleEvents();

		if (!availableCarEventType.isEmpty())
		{
			final int DayBeginIndex = 4;
			// Column 4 of the first possible event holds its stereotype id. The result is true
			// when that is DayBegin, or when no event is returned at all.
			Integer carEventStereotypeId = (Integer)availableCarEventType.get(0).get(DayBeginIndex);
			result = carEventStereotypeId.equals(CarEventStereotype.DayBegin.getValue());
		}

		return result;
	}
		
	private Boolean isUserAutor()
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		Boolean isAutor = false;
		
		// The null check must come first, because comparing an Integer with an int unboxes it.
		// Unboxing also makes the comparison numeric, so large ids compare correctly.
		if (_creatorPartyRoleId != null && _creatorPartyRoleId == userId)
		{
			isAutor = true;
		}
		
		return isAutor;
	}
	
	private Boolean isUserOwner()
	{
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();		
		Boolean isOwner = false;
		
		if (_ownerPartyRoleId != null && _ownerPartyRoleId == userId)
		{
			isOwner = true;
		}
		
		return isOwner;
	}
	
	private boolean isAuditVisit()
	{
		boolean result = false;
		
		// False while no definition is loaded.
		if (_communicationDefinition != null)
		{
			if (_communicationDefinition.getActivityStereotypeId() == 5)
			{ 
				result = true;
			}
			else
			{ 
				result = false;
			}
		}
		
		return result;
	}
	
	private boolean isValidStatusForExecution() throws Exception
	{
		List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Executed);
		boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.InProgress);
		boolean isNotRelized = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.NotRelized);
		boolean result = false;
		boolean statsuWorkfloHasNextStatusToInitiated = false;
		
		if (isInProgress && !isNotRelized && !isExecuted)
		{
			result = true;
		}
		
		// With no InProgress, NotRelized or Executed marker, execution is still allowed if the
		// workflow offers a next status carrying the InProgress marker.
		if(!result && !isInProgress() && !isNotRelized && !isExecuted)
		{
			StatusWorkflowRepository repository = getStatusWorkflowRepository();
			
			Integer nextStatusId = repository.getNextStatusId(this, _communicationStatusId, StatusMarkerDefinition.InProgress.getValue(), true);
			
			if(nextStatusId != null)
			{
				statsuWorkfloHasNextStatusToInitiated = true;
			}
		}
		
		if(statsuWorkfloHasNextStatusToInitiated)
		{
			result = true;
		}
		return result;
	}

	private boolean isCommunicationNowClosed() throws Exception
	{
		List<StatusMarkerDefinition> lastStatusMarker = null;
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean lastContainCloseMarker = false;
		
		if(statusChanged)
		{
			// Filled lazily. If no definition is loaded, the map stays empty and the load is
			// retried on every call.
			if (_statusMarkerMap.isEmpty())
			{
				loadStatusMarkerMap();
			}
			
			lastStatusMarker = _statusMarkerMap.get(_lastCommunicationStatusId);
			lastContainCloseMarker = StatusMarkerDefinition.containsMarkerDefinition(lastStatusMarker, StatusMarkerDefinition.Executed);
		}
		
		List<StatusMarkerDefinition> actualStatusMarker = getStatusMarker();
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(actualStatusMarker, StatusMarkerDefinition.Executed);
		
		boolean result = true;
		
		// True only on a transition in this session: the status changed, the previous status
		// lacked the Executed marker, and the current one has it. A communication loaded already
		// closed gives false.
		if (!statusChanged || lastContainCloseMarker || !isClosed)
		{
			result = false;
		}
		else if (statusChanged && isClosed)
		{
			result = true;
		}

		return result;
	}
	
	private boolean isGeographicAddress() 
	{
		boolean isGeographicAddress;
		// Requires _communicationDefinition to be loaded, otherwise this throws
		// NullPointerException.
		isGeographicAddress = _communicationDefinition.getAddressTypeEntityId().equals(EntityType.GeographicAddress.getValue());
		return isGeographicAddress;
	}
	
	private boolean isForceBeginningAndEndOfTheDayEnabled() throws Exception
	{
		boolean result = false;
		
		if (!isHistoricalVisit())
		{
			// Historical visits are never forced. Parameter 34 is read for the customer party
			// role, and only -2941 enables the rule.
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(34, _partyRole);
		
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				result = (appParameterValue.getValueAsInt() == -2941);
			}
		}
		
		return result;
	}
	
	//#region Methods
	
	private void initialize() throws Exception
	{	
		_dateFormatter = DateFormatter.getInstance();
		
		getCommunicationRepository();
		initCommunicationDefinitionRepository();
		
		setActivityDefinitionEntityId(EntityType.Communication.getValue());
		
		_goalDefaultMode = CommunicationGoalDefaultMode.CommunicationGoalDefaultModeUndefined;
		
	}
	
	private void initializeNew() throws Exception
	{
		int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		
		// A new communication starts owned and created by the current user, outgoing, with
		// priority id 2.
		this.setOwnerPartyRoleId(currrentUserId);
		this.setCreatorPartyRoleId(currrentUserId);
		this.setDateCreated(new Date());

		_direction = CommunicationDirection.Outgoing.getValue();

		_taskPriorityId = 2;
		
		createNewCommunicationContext();
		
		// The log records the status id as it stands at this point.
		_communicationLog = new ActivityLog(
				currrentUserId, 
				_communicationStatusId, 
				null, 
				currrentUserId, 
				_entity.getId());
		
	}
	
	private void initializeNewStatusMarker() throws Exception
	{
		StatusWorkflowRepository repository = getStatusWorkflowRepository();
		
		int statusWorkflowDefinitionId = _communicationDefinition.getStatusWorkflowDefinitionId();
		int statusMarkerDefinitionId = StatusMarkerDefinition.New.getValue();
		int parameterId = StatusMarkerDefinition.Default.getValue();
		
		Integer statusId = repository.getFirstStatusId(this, statusWorkflowDefinitionId, statusMarkerDefinitionId, parameterId);
		
		if(statusId != null)
		{
			setCommunicationStatusId(statusId);
		}
	}

	private boolean hasAnyAddressesToShow() throws Exception
	{
		if (_addressService == null)
		{
			_addressService = new AddressCollectionService(this);
		}

		return _addressService.hasAnyAddressesToCollect();
	}

	private PartyRoleOwnerRepository getPartyRoleOwnerRepository() throws Exception
	{
		if (_partyRoleOwnerRepository == null)
		{
			_partyRoleOwnerRepository = new PartyRoleOwnerRepository(null);
		}

		return _partyRoleOwnerRepository;
	}
	
	private List<Behavior> getNotClosedOrClosedAndChangedUserAuthor(List<StatusMarkerDefinition> statusMarkerDefinitions)
	{
		Behavior behavior;
		
		if (_notClosedOrClosedAndChangedUserAuthor == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_notClosedOrClosedAndChangedUserAuthor = new ArrayList<Behavior>();
			_notClosedOrClosedAndChangedUserAuthor.add(behavior);
		}
		else
		{
			behavior = _notClosedOrClosedAndChangedUserAuthor.get(0);
		}
		
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions,
																		   StatusMarkerDefinition.Executed);
		boolean isUserCreator = _creatorPartyRoleId != null && _creatorPartyRoleId == userId;
		// Because && binds tighter than || and the ternary binds loosest, value is false when the
		// communication is closed with no status change in this session, or when the current user
		// is not the creator; the behaviour is then read-only.
		boolean value = isClosed && !statusChanged || !isUserCreator ? false : true;
		
		behavior.setValue(!value);
		
		return _notClosedOrClosedAndChangedUserAuthor;
	}
	
	private List<Behavior> getNotClosedOrClosedAndChangedUserOwnerAuthor(List<StatusMarkerDefinition> statusMarkerDefinitions)
	{
		Behavior behavior;
		
		if (_notClosedOrClosedAndChangedUserOwnerAuthor == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_notClosedOrClosedAndChangedUserOwnerAuthor = new ArrayList<Behavior>();
			_notClosedOrClosedAndChangedUserOwnerAuthor.add(behavior);
		}
		else
		{
			behavior = _notClosedOrClosedAndChangedUserOwnerAuthor.get(0);
		}
		
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		boolean statusChanged = _lastCommunicationStatusId != null;
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions,
																		   StatusMarkerDefinition.Executed);
		boolean isUserOwner = _ownerPartyRoleId != null && _ownerPartyRoleId == userId;
		boolean isUserCreator = _creatorPartyRoleId != null && _creatorPartyRoleId == userId;
		// The owner variant of the rule above: the field stays editable for the owner or the
		// creator, unless the communication is closed and its status is unchanged.
		boolean value = isClosed && !statusChanged || !isUserOwner && !isUserCreator ? false : true;
		
		behavior.setValue(!value);
		
		return _notClosedOrClosedAndChangedUserOwnerAuthor;
	}
	
	/**
	 * Returns the shared read-only entry set to true, followed by a Required entry set to false.
	 * _requiredBehavior is replaced on every call, so a later getRequiredBehavior reuses and
	 * re-enables that new object.
	 */
	private List<Behavior> getReadOnlyAndNotRequiredBehavior()
	{
		Behavior behavior;
		Behavior requiredBehavior = new Behavior();
		requiredBehavior.setBehaviorType(BehaviorType.Required);
		
		_requiredBehavior = new ArrayList<Behavior>();
		_requiredBehavior.add(requiredBehavior);
		
		if (_readOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_readOnlyBehavior = new ArrayList<Behavior>();
			_readOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = _readOnlyBehavior.get(0);
			requiredBehavior = _requiredBehavior.get(0);
		}
		
		behavior.setValue(true); // ReadOnly = true
		requiredBehavior.setValue(false); // Required = false
		
		_readOnlyBehavior.addAll(_requiredBehavior);
		
		return _readOnlyBehavior;
	}
	
	private List<Behavior> getRequiredBehavior()
	{
		Behavior behavior;

		if (_requiredBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Required);
			_requiredBehavior = new ArrayList<Behavior>();
			_requiredBehavior.add(behavior);
		}
		else
		{
			behavior = _requiredBehavior.get(0);
		}

		// The required flag is re-enabled on every call, even if another getter cleared it.
		behavior.setValue(true);
		
		return _requiredBehavior;
	}
	
	private List<Behavior> getReadOnlyBehavior()
	{
		Behavior behavior;
		
		if (_readOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			_readOnlyBehavior = new ArrayList<Behavior>();
			_readOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = _readOnlyBehavior.get(0);
		}
		
		behavior.setValue(true);
		
		return _readOnlyBehavior;
	}
	
	/**
	 * Getting behaviour for the realization date fields, which depends on the status.
	 * The first behaviour is read-only unless the communication is in progress or now closed,
	 * the second one makes the fields required when the communication is now closed.
	 * Also copies planned dates to realization dates and restores them when no longer needed.
	 * @return list of read-only and required behaviours
	 * @throws Exception
	 */
	private List<Behavior> getRealizationDatesBehaviour() throws Exception
	{
		List<Behavior> result = new ArrayList<Behavior>();

		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.ReadOnly);
		
		boolean readOnly = !inProgressOrNowClosed();
		behavior.setValue(readOnly);
		result.add(behavior);
				
		// Copy planned dates to realization dates when the communication is in progress or now closed.
		if(!readOnly && inProgressOrNowClosed() && realizationDatesVisible())
		{
			copyPlannedDatesToRealization();
			datesCopied = true;
		}
									
		boolean isClosed = StatusMarkerDefinition.containsMarkerDefinition(getStatusMarker(), 
																		   StatusMarkerDefinition.Executed);
		// Restores the pre-copy realization dates only when a copy was made, the fields are
		// read-only again, and the status is not closed.
		if(datesCopied && readOnly && !isClosed)
		{
			setDateInitiated(_beforeCopyDateInitiated);
			setDateCompleted(_beforeCopyDateCompleted);
			
			_beforeCopyDateInitiated = null;
			_beforeCopyDateCompleted = null;
			
			datesCopied = false;
		}
		
		Behavior reqBehavior = new Behavior();
		reqBehavior.setBehaviorType(BehaviorType.Required);
		// Realization dates become required only in the session where the status moves into
		// Executed.
		reqBehavior.setValue(isCommunicationNowClosed());
		result.add(reqBehavior);
								
		return result;
	}
	
	private List<Behavior> getStatusReadOnlyBehavior()
	{
		List<Behavior> result = new ArrayList<Behavior>();
		
		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.ReadOnly);
		// The status is read-only when the communication was opened from its execution.
		boolean readOnly = isCalledFromCommunicationExecution();
		behavior.setValue(readOnly); 
		result.add(behavior);

		return result;
	}
	
	private void loadStatusName() throws Exception
	{
		_statusName = getStatusRepository().getStatusName(_communicationStatusId);
	}
	
	private void loadCommunicationDefinition() throws Exception
	{
		_communicationDefinition = _communicationDefinitionRepository.getCommunicationDefinition(_communicationDefinitionId);
		
		if(this.getState() == EntityState.New)
			{
			String name = _communicationDefinition.getName();
			
			// For a new entity the subject is prefilled with the definition name plus a trailing
			// space, e.g. "Visit" becomes "Visit ". An empty name leaves the subject empty.
			if (!name.isEmpty())
			{
				name = name + " ";
			}
			
			this.setSubject(name);
			
			// The first status with the New marker is taken from this definition's workflow. If
			// there is none, the current status id is left unchanged.
			initializeNewStatusMarker();
		}
	}
	
	private void loadDirectionName()
	{
		// Direction 0 is incoming and 1 is outgoing. Any other value leaves the previous name in
		// place.
		if(_direction != null && _direction.equals(0))
		{
			_directionName = DirectionIncomingMessage;
		}
		else if(_direction != null && _direction.equals(1))
		{
			_directionName = DirectionOutcomingMessage;
		}
	}
	
	private void loadStatusMarkerMap() throws Exception
	{
		if (_communicationDefinition != null)
		{
			StatusMarkerRepository repository = new StatusMarkerRepository();
	
			// Match status marker definition with appropriate status.
			Integer statusWorkflowDefinitionId = _communicationDefinition.getStatusWorkflowDefinitionId();
			Map<Integer, List<StatusMarkerDefinition>> map = repository.load(statusWorkflowDefinitionId);
			_statusMarkerMap.putAll(map);
		}
	}
	
	private void loadDefaultCommunicationGoals() throws Exception
	{
		// Default goals are loaded only for new communications that are not being copied, so a
		// copy keeps the goals of its source.
		if (this.getState() == EntityState.New && !_isCopyMode )
		{
			CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
			
			// Defaults added for an earlier definition are removed before the new defaults are
			// added, so changing the definition does not accumulate goals. Goals entered by the
			// user stay.
			if (_defaultCommunicationGoal != null)
			{
				_communicationGoal.removeAll(_defaultCommunicationGoal);
			}
			
			_defaultCommunicationGoal = repository.getDefaultCommunicationGoalCollection(this, _communicationDefinitionId);
			
			_communicationGoal.addAll(_defaultCommunicationGoal);
		}
	}

	private void loadCommunicationContext() throws Exception
	{
		TaskContextRepository repository = new TaskContextRepository(null);
		
		_contextProxy = repository.findList(EntityType.Communication.getValue(), _communicationId);
		
		// A communication with no stored context gets a new one, so _contextProxy is non-null
		// below.
		if(_contextProxy == null)
		{
			createNewCommunicationContext();
		}
		_contextProxy.setPartyRoleContextBehavior(_newAndUserCreatorBehavior);

	}
	
	private void loadActionContext() throws Exception
	{
		ActionContextRepository repository = new ActionContextRepository(null);
		
		List<ActionContext> list = 
				repository.findList(EntityType.Communication.getValue(), _communicationId, EntityType.PartyRole.getValue());
		
		// With an empty result, any earlier _actionContext is kept. A new one is created only when
		// none exists.
		if(!list.isEmpty())
		{
			_actionContext = list.get(0);
		}
		
		if (_actionContext == null)
		{
			createNewActionContext();
		}
		
		if (_actionContext != null)
		{
			onPropertyChange("Context", getContext());
		}
	}
	
	private void loadCommunicationLack() throws Exception
	{
		CommunicationLackRepository repository = new CommunicationLackRepository(null);
		List<CommunicationLack> list;
		
		// Only persisted communications (id above 0) are queried. Otherwise a default lack with id
		// 0 is created.
		if (_communicationId > 0)
		{
			list = repository.findList(_communicationId);
		
			if (!list.isEmpty())
			{
				_communicationLack = list.get(0);
			}
		}
		
		if (_communicationLack == null)
		{
			_communicationLack = new CommunicationLack(0, _communicationId, null, null, null, null, 1);
		}

		// The lack reason behaviour is recomputed from the current status markers on every load.
		List<Behavior> behaviour = getCommunicationLackBehavior(this.getStatusMarker());
		_communicationLack.setCommunicationLackReasonIdBehavior(behaviour);
	}

	private void loadCommunicationAddress() throws Exception
	{
		Integer addressId = null;

		// Incoming messages use the sender address, outgoing ones the recipient address. If no
		// address is found, the previous _partyRoleAddress is kept.
		if (_direction != null && _direction.equals(0))
		{
			addressId = _fromAddressId;
		}
		else if (_direction != null && _direction.equals(1))
		{
			addressId = _toAddressId;
		}

		if (_communicationDefinition != null && addressId != null) 
		{
			int addressTypeEntityId = _communicationDefinition.getAddressTypeEntityId();

			Address address = _communicationRepository.loadCommunicationAddress(addressTypeEntityId, addressId);

			if (address != null)
			{
				_partyRoleAddress = address;
			}
		}
	}

	private void loadCustomerInfo() throws Exception
	{
		if (_customerPartyRoleId != null)
		{
			_partyRole = PartyRole.find_2(_customerPartyRoleId);
			
			int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			// The current user's party role is loaded only when a customer is set. Clearing the
			// customer leaves _userPartyRole at its previous value.
			_userPartyRole = PartyRole.find_2(currrentUserId);	
		}
		else
		{
			_partyRole = null;
		}
	}
	
	private boolean isPropertyEnabled(String propertyName) throws Exception
	{
		PropertyBehavior behaviors = getBehaviors(propertyName);
		Behavior behavior = behaviors.getBehavior(BehaviorType.ReadOnly);

		// A property counts as enabled unless a ReadOnly behaviour exists and is set.
		return behavior == null || !behavior.isValue();
	}
	
	private boolean hasAnySignaturesToShow() throws Exception
	{
		if (_signatureService == null)
		{
			_signatureService = new SignatureService(this);
		}
		// Signature collections are loaded once and cached, so signatures added later are not seen
		// here.
		if (_signatureCollections == null)
		{
			_signatureCollections = _signatureService.getSignaturesCollections();
		}
		boolean result = _signatureService.hasAnySignatures(_signatureCollections);
		
		return result;
	}
	//#endregion
}
