package mobile.touch.domain.entity.communication;

import android.content.Context;
import zallatia.common.Date;
import zallatia.common.GpsJobComplete;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.message.UserActivityTimeLogRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.SignatureService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Communication entity that also serves as an address collection owner, a signature holder and a
 * calendar event. Its attributes hang on the communication definition, and attribute values hang
 * on the communication itself.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport,
		IAddressCollectionSupport, ICalendarEvent
{
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;

	/* Flaga oznaczająca zmianę pól wymaganych do odwzorowania komunikacji na sugestie kalendarza. */
	private boolean _didChangeFulfillConditions;

	/** Id komunikacji. */
	private int _communicationId;

	/* Id definicji komunikacji. */
	private Integer _communicationDefinitionId;

	/* Id partnera klienta. */
	private Integer _customerPartyRoleId;

	/** Id statusu komunikacji. */
	private Integer _communicationStatusId;

	/** Kontekst akcji. */
	private ActionContext _actionContext;

	/** Data planowanego rozpoczęcia. */
	private Date _datePlannedStart;

	/** Kierunek komunikacji. */
	private Integer _direction;

	/** Opis wyniku komunikacji. */
	private String _outcome;

	/* Kolekcja celów komunikacji. */
	private List<CommunicationGoal> _communicationGoal;

	/* Identyfikator typu aktywności. */
	private String _activityType;

	/* Konfigurator komunikacji. */
	private CommunicationDefinition _communicationDefinition;

	/* Repozytorium zakresów produktowych. */
	private ProductScopeRepository _productScopeRepository;

	/* Lista zakresów produktowych. */
	private List<ProductScope> _productScopeList;

	/* Flaga oznaczająca wyliczenie zakresu produktowego. */
	protected boolean _didCalculatedScopeList;

	/* Kolekcja kolekcji adresów. */
	private List<AddressCollection> _addressCollections;

	/* Serwis kolekcji adresów. */
	private AddressCollectionService _addressService;

	private IAppParameterValue _additionalActivityAfterModificationParameterValue;

	/* Identyfikator audytowanej komunikacji. */
	private Integer _auditedCommunicationId;

	/* Identyfikator audytowanego użytkownika. */
	private Integer _auditedUserId;

	/* Kolekcja podpisów należących do niniejszej komunikacji. */
	private List<SignatureCollection> _signatureCollections;

	/* Serwis podpisów. */
	private SignatureService _signatureService;

	/* Sformatowana data rozpoczęcia audytowanej komunikacji. */
	private String _auditedVisitInitatedDate;

	/* Nazwa audytowanego użytkownika. */
	private String _auditedUser;

	/* powod "nie zrealizowania" komunikacji. */
	private CommunicationLack _communicationLack;

	/* Flaga oznaczająca czy data zamknięcia komunikacji została zmieniona. */
	private boolean _closedDateChanged;

	/* Flaga oznaczająca czy data in progress została zmieniona. */
	private boolean _inProgressDateChanged;

	/* klasa serwisu GPS. */
	private GpsSupport _gpsSupport;

	/* Flaga oznaczająca start obsługi GPS. */
	private boolean _gpsSupportStarted;

	/* Log czasu wykonywania aktywności. */
	private UserActivityTimeLog _userCommunicationTimeLog;

	private static final Entity _entity;

	/* Identyfikator encji definicji aktywności. */
	private Integer _activityDefinitionEntityId;

	private Boolean _allDay;


	/* Wywołanie opakowane przez aspekt TouchEntityElementAspect. */
	public void clearCommunicationGoal() throws Exception
	{
		// Before-advice runs first, then the body. The after-advice sits in finally so it runs
		// even when the body throws.
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
			clearCommunicationGoal_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_2);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
		}
	}	

	public void clearControls() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
			clearControls_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
		}
	}

	/**
	 * The scope is computed once per instance. Without a customer nothing is computed and the flag
	 * stays false, so a later call after the customer is set still computes it. If the map has no
	 * Product entry, the list ends up null.
	 */
	public void determineProductScope(boolean isNew) throws Exception
	{
		if(!_didCalculatedScopeList && _customerPartyRoleId != null)
		{
			if(_productScopeRepository == null)
			{
				_productScopeRepository = new ProductScopeRepository(null);
			}

			Map<EntityType, List<ProductScope>> scopesMap = _productScopeRepository.determineProductScope(this, isNew);
			removeUnnecesseryProductScope(scopesMap.get(EntityType.Product));

			_productScopeList = scopesMap.get(EntityType.Product);
			// The flag is set only after a successful lookup, so an exception leaves it false and
			// the next call retries.
			_didCalculatedScopeList = true;
		}
	}	

	@Override
	public void clearSignatures() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
			clearSignatures_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
		}
	}

	/**
	 * Usuwa log czasu wykonywania aktywności.
	 */
	public void deleteUserCommunicationTimeLog() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
			deleteUserCommunicationTimeLog_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null,
					point, ajc$tjp_5);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
		}
	}	


	/** Zwraca listę zrealizowanych celów komunikacji. */
	public List<Integer> getAccomplishedCommunicationGoalIdCollection()
	{
		// Requires the goal list to be loaded. Goals marked Deleted are left out even when
		// accomplished.
		List<Integer> result = new ArrayList<>( _communicationGoal.size());

		for(CommunicationGoal communicationGoal : _communicationGoal)
		{
			EntityState entityState = communicationGoal.getState();
			if(communicationGoal.isAccomplished() && entityState != EntityState.Deleted)
			{
				Integer id = communicationGoal.getCommunicationGoalId();
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Id komunikacji.
	 */
	@Override
	public Integer getActivityId()
	{
		return _communicationId;
	}

	/** Kontekst akcji. */
	public ActionContext getActionContext()
	{
		return _actionContext;
	}

	/** Ustawia kontekst akcji. */
	public void setActionContext(ActionContext actionContext)
	{
		_actionContext = actionContext;
	}

	/**
	 * Only year, month and day are copied, so the time of day is dropped. Without a planned start,
	 * today's date is used.
	 */
	public Date getActivityDate()
	{
		if(_datePlannedStart != null)
		{
			return new Date(_datePlannedStart.getYear(), _datePlannedStart.getMonth(), _datePlannedStart.getDate());
		}
		Date now = new Date();
		return new Date(now.getYear(), now.getMonth(), now.getDate());
	}

	public Integer getActivityDefinitionEntityId()
	{
		return _activityDefinitionEntityId;
	}
	
	public void setActivityDefinitionEntityId(Long activityDefinitionEntityId)
	{
		// A null argument throws NullPointerException when unboxed, and values outside int range
		// are narrowed by intValue.
		setActivityDefinitionEntityId(activityDefinitionEntityId.intValue());
	}
	
	public boolean didGpsSupportStarted()
	{
		return _gpsSupportStarted;
	}

	public String getActivityTypeId()
	{
		String activityTypeId = getActivityType();
		if(activityTypeId == null)
		{
			// The created type is returned but not stored in _activityType.
			activityTypeId = createActivityType();
		}
		return activityTypeId;
	}

	public String getActivityType()
	{
		return _activityType;
	}

	public void setActivityType(String value) throws Exception
	{
		_activityType = value;

		onPropertyChange("ActivityType", _activityType);
		modified();
	}

	public IAppParameterValue getAdditionalActivityAfterModificationParameterValue() throws Exception
	{
		if(_additionalActivityAfterModificationParameterValue == null)
		{
			// Loaded by id 254 on first use and cached. A null result is not cached, so the lookup
			// repeats on each call.
			_additionalActivityAfterModificationParameterValue = AppParameterValueManager.getInstance()
					.getAppParameterValue(Integer.valueOf(254));
		}
		return _additionalActivityAfterModificationParameterValue;
	}

	@Override
	public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId) throws Exception
	{
		AddressCollection result = null;
		List<AddressCollection> addressCollections = getAddressCollections();
		Iterator<AddressCollection> iterator = addressCollections.iterator();

		// The first collection whose definition id matches wins. Returns null when none match.
		// Each collection's definition id must be non-null.
		while(iterator.hasNext() && result == null)
		{
			AddressCollection addressCollection = iterator.next();
			if(addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
			{
				result = addressCollection;
			}
		}

		return result;
	}

	@Override
	public Integer getAddressCollectionClientPartyRoleId()
	{
		return _customerPartyRoleId;
	}

	@Override
	public Integer getAddressCollectionConcernsPartyRoleId()
	{
		return null;
	}

	@Override
	public Integer getAddressCollectionEntityElementId()
	{
		// The element id of this address collection owner is the possible content definition id,
		// paired with the CommunicationContentAssignment entity.
		Integer entityElementId = getCommunicationPossibleContentDefinitionId();
		return entityElementId;
	}

	@Override
	public Integer getAddressCollectionEntityId()
	{
		return EntityType.CommunicationContentAssignment.getValue();
	}

	@Override
	public Integer getAddressCollectionObjectEntityElementId()
	{
		return _communicationId;
	}

	@Override
	public Integer getAddressCollectionObjectEntityId()
	{
		return EntityType.Communication.getValue();
	}

	/** Zwraca kolekcję kolekcji adresów. */
	@Override
	public List<AddressCollection> getAddressCollections() throws Exception
	{
		if(_addressService == null)
		{
			// The service and the loaded list are cached on first call, so later calls return the
			// same list without reloading.
			_addressService = new AddressCollectionService(this);
		}

		if(_addressCollections == null)
		{
			_addressCollections = _addressService.getAddressCollections();
		}
		return _addressCollections;
	}

	/**
	 * Zwraca kolekcję kolekcji adresów.
	 * 
	 * @param isIncludeRelatedObject	parametr nie jest uwzględniany
	 */
	@Override
	public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
	{
		return getAddressCollections();
	}

	/**
	 * Flaga oznaczająca aktywność przez cały dzień
	 */
	public Boolean getAllDay()
	{
		return _allDay;
	}

	public void setAllDay(Boolean allDay)
	{
		_allDay = allDay;
	}
	
	public Boolean getAllowSystemReminders()
	{
		// Requires the communication definition to be set. The setter below writes into that
		// definition, not into this communication.
		return _communicationDefinition.getAllowSystemReminders();
	}
	
	public void setAllowSystemReminders(Boolean allowSystemReminders)
	{
		_communicationDefinition.setAllowSystemReminders(allowSystemReminders);
	}

	/**
	 * Zwraca identyfikator elementu definicji komunikacji do którego podpięty jest atrybut.
	 */
	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		return _communicationDefinitionId;
	}

	/**
	 * Zwraca identyfikator encji definicji komunikacji.
	 */
	@Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.CommunicationDefinition.getValue();
	}	

	/**
	 * Zwraca identyfikator elementu komunikacji do którego podpinane są wartości parametrów.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _communicationId;
	}

	/**
	 * Zwraca identyfikator encji komunikacji.
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		return getEntity().getId();
	}

	/** Zwraca id audytowanej komunikacji. */
	public Integer getAuditedCommunicationId()
	{
		return _auditedCommunicationId;
	}

	/** Ustawia id audytowanej komunikacji. */
	public void setAuditedCommunicationId(Integer auditedCommunicationId) throws Exception
	{
		_auditedCommunicationId = auditedCommunicationId;

		onPropertyChange("AuditedCommunicationId", _auditedCommunicationId);
		modified();
	}

	/**
	 * Zwraca sformatowaną datę rozpoczęcia audytowanej komunikacji.
	 */
	public String getAuditedInitiatedDate() throws Exception
	{
		// The formatted date is computed once while an audited id is set, then reused.
		if(_auditedCommunicationId != null && _auditedVisitInitatedDate == null)
		{
			_auditedVisitInitatedDate = ValueFormatter.getStringValue(find(_auditedCommunicationId.intValue())
					.getDateInitiated(), "DS");
		}
		return _auditedVisitInitatedDate;
	}

	/** Zwraca nazwę audytowanego użytkownika. */
	public String getAuditedUser() throws Exception
	{
		if(_auditedUserId != null && _auditedUser == null)
		{
			// The name is read once and cached. A null name is not cached, so the lookup repeats.
			PartyRoleRepository repository = new PartyRoleRepository(null);
			_auditedUser = repository.getPartyRoleName(_auditedUserId);
		}
		return _auditedUser;
	}

	/** Zwraca id audytowanego użytkownika. */
	public Integer getAuditedUserId()
	{
		return _auditedUserId;
	}

	/** Ustawia id audytowanego użytkownika. */
	public void setAuditedUserId(Integer auditedUserId) throws Exception
	{
		_auditedUserId = auditedUserId;

		onPropertyChange("AuditedUserId", _auditedUserId);
		modified();
	}

	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		List<Behavior> behavior = null;
		List<StatusMarkerDefinition> markers = null;

		// Without a status the markers stay null, and every behavior helper below receives null.
		if(_communicationStatusId != null)
		{
			markers = getStatusMarker();
		}

		if(propertyName.equals("CustomerPartyRoleId"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, true);
		}
		else if(propertyName.equals("TaskPriorityId"))
		{
			behavior = getNewOrAcceptedAndUserCreatorBehavior(markers);
		}
		else if(propertyName.equals("Subject"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, false);
		}
		else if(propertyName.equals("Content"))
		{
			behavior = getNotClosedOrClosedAndChangedUserAuthor(markers);
		}
		else if(propertyName.equals("Outcome"))
		{
			behavior = getExecutedOrNotExecutedBehavior(markers);
		}
		else if(propertyName.equals("Direction"))
		{
			// The direction is editable only when the definition flag equals exactly 1; any other
			// value makes it read-only.
			if (getCommunicationDefinition().getIsBiDirectional().intValue() == 1) {
				behavior = getNewAndUserCreatorBehavior(markers, false);
			} else {
				behavior = getReadOnlyBehavior();
			}
		}
		else if(propertyName.equals("ToAddressId"))
		{
			behavior = getNotClosedOrClosedAndChangedUserOwnerAuthor(markers);
		}
		else if(propertyName.equals("FromAddressId"))
		{
			// Requires the direction to be set; a null direction throws NullPointerException here.
			if(_direction.intValue() == CommunicationDirection.Incoming.getValue())
				behavior = getNotClosedOrClosedAndChangedUserOwnerAuthor(markers);
			else
				behavior = getReadOnlyAndNotRequiredBehavior();
		}
		else if(propertyName.equals("DatePlannedStart"))
		{
			behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
			// Required is added on top of the status-based rules, so the helper's list must accept
			// additions.
			behavior.addAll(getRequiredBehavior());
		}
		else if(propertyName.equals("DatePlannedEnd"))
		{
			behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
			behavior.addAll(getRequiredBehavior());
		}
		else if(propertyName.equals("Context"))
		{
			behavior = getNewAndUserCreatorBehavior(markers, false);
		}
		else if(propertyName.equals("CommunicationStatusId"))
		{
			behavior = getStatusReadOnlyBehavior();
		}
		else if(propertyName.equals("DateInitiated"))
		{
			behavior = getRealizationDatesBehaviour();
		}
		else if(propertyName.equals("DateCompleted"))
		{
			behavior = getRealizationDatesBehaviour();
		}
		else if(propertyName.equals("AuditedUserId"))
		{
			behavior = getAuditedUserIdBehaviour(markers);
		}
		else if(propertyName.equals("AuditedCommunicationId"))
		{
			behavior = getAuditedCommunicationIdBehaviour(markers);
		}

		// Property names not listed above fall back to the base class rules.
		PropertyBehavior propertyBehavior = behavior == null ? super.getBehaviors(propertyName) : new PropertyBehavior(propertyName, behavior);
		return propertyBehavior;
	}

	public Integer getBigIconId() throws LibraryException
	{
		Integer result = null;

		if(_communicationDefinition == null)
		{
			Dictionary dictionary = Dictionary.getInstance();
			String message = dictionary.translate("b27bb963-d7b5-49e0-9047-d52eacdd13f6", "Brak definicji komunikacji.",
					ContextType.Error);
			throw new LibraryException(message);
		}
		
		// A direction of 0 picks the incoming icon and 1 the calendar icon. A null or any other
		// value gives null.
		if(_direction != null && _direction.equals(0))
		{
			result = _communicationDefinition.getIncomingCalendarIconId();
		}
		else if(_direction != null && _direction.equals(1))
		{
			result = _communicationDefinition.getCalendarIconId();
		}

		return result;
	}
	
	public boolean didLoadedBinaryAttributes()
	{
		return _didLoadedBinaryAttributes;
	}
	
	public boolean didLoadedAttributes() 
 	{
 		return _didLoadedAttributes;
 	}
	
	public boolean canChangePlannedDates() throws Exception
	{
		boolean result = true;
		List<StatusMarkerDefinition> markers = getStatusMarker();
		List<Behavior> behavior = getNewPosAcceptedAndChangedUserOwnerAuthor(markers);
		if(behavior != null)
		{
			Iterator<Behavior> iterator = behavior.iterator();

			// The first ReadOnly rule whose value is true ends the loop with false. No rules, or
			// only ReadOnly rules set to false, leave the result true.
			while(iterator.hasNext() && result)
			{
				Behavior item = iterator.next();

				if(item.getBehaviorType().equals(BehaviorType.ReadOnly))
				{
					if(item.isValue())
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
		}

		return result;
	}
	
	public boolean canFulFillSugestion(EntityState entityState, Boolean isGoalChanged) throws Exception
	{
		boolean result = false;
		Integer addressTypeEntityId = _communicationDefinition.getAddressTypeEntityId();

		// Suggestions apply only to communications whose address type is a geographic address;
		// anything else returns false.
		if( (addressTypeEntityId!=null) &&  (addressTypeEntityId.equals(EntityType.GeographicAddress.getValue())) )
		{
			if(entityState.equals(EntityState.New))
			{
				// A new communication qualifies only with a planned start and without the
				// NotRelized marker.
				if(_datePlannedStart != null)
				{
					List<StatusMarkerDefinition> markers = getStatusMarker();
					boolean isNotRelized = markers.contains(StatusMarkerDefinition.NotRelized);

					if(!isNotRelized)
					{
						result = true;	
					}					
				}
			}
			else if(entityState.equals(EntityState.Deleted))
			{
				result = true;
			}
			else if(entityState.equals(EntityState.Changed))
			{
				// When the caller passes null, the goal change is computed here instead.
				Boolean isChanged = (isGoalChanged == null) ? isGoalChanged() : isGoalChanged;

				// A changed communication qualifies when fulfilment fields changed or goals
				// changed. States other than New, Changed and Deleted give false.
				if(_didChangeFulfillConditions || isChanged)
				{
					result = true;
				}			
			}
		}
		return result;
	}

	public boolean executeGeolocalize(Context context, GpsJobComplete gpsJobComplete) throws Exception
	{
		boolean gpsEndTask = false;
		
		// Geolocalization always starts first. The GPS job is processed only when a blocking task
		// exists; otherwise the result is false.
		executeGeolocalization();
		
		if (_gpsSupport != null
				&& _gpsSupport.existsBlockingTask())
		{
			gpsEndTask = processGpsSupportJob(context, gpsJobComplete);
		}
		
		return gpsEndTask;
	}

	private static final void clearCommunicationGoal_aroundBody4(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		ajc$this._communicationGoal.clear();
	}

	private static final void clearControls_aroundBody6(Communication ajc$this, JoinPoint ajc$thisJoinPoint) {
		try {
			// The order matters: the Executed checks read the dates before the InProgress block
			// may clear them. Each block runs only while its change flag is set, and it resets the
			// flag, so a status change clears dates at most once.
			boolean canManuallyModifyExecutionDates = ajc$this._communicationDefinition.manualExecuteEnabled();
			// czyszczenie dat systemowych przy zmianie ze statusu Executed
			if (!StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._closedDateChanged) {
				// The system start is cleared together with the end only when both hold the same
				// instant, so an earlier start recorded for InProgress is kept.
				if (ajc$this.getDateSystemStart().equals(ajc$this.getDateSystemEnd())) {
					ajc$this.setDateSystemStart(null);
				}
				// The initiated date is dropped only when it equals the completed date and manual
				// execution dates are off. With manual entry on, user-entered dates survive.
				if (ajc$this.getDateInitiated().equals(ajc$this.getDateCompleted()) && !canManuallyModifyExecutionDates) {
					ajc$this.setDateInitiated(null);
				}
				ajc$this.setDateSystemEnd(null);
				if (!canManuallyModifyExecutionDates) {
					ajc$this.setDateCompleted(null);
				}
				ajc$this._closedDateChanged = false;
			}
			// czyszcze date Start przy zmianie ze statusu InProgress
			if (!StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.InProgress) && !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._inProgressDateChanged) {
				ajc$this.setDateSystemStart(null);
				if (!canManuallyModifyExecutionDates) {
					ajc$this.setDateInitiated(null);
				}
				ajc$this._inProgressDateChanged = false;
			}
			/* Czyszcze powod "nie zrealizowania" komunikacji przy przejsciu ze status marker NotRealized na inny */
			if (ajc$this._communicationLack != null
					&& StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getLastStatusMarker(), StatusMarkerDefinition.NotRelized)
					&& !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.NotRelized)) {
				if (ajc$this._communicationLack.getCommunicationLackReasonId() != null) {
					ajc$this._communicationLack.setCommunicationLackReasonId(null);
				}
				if (ajc$this._communicationLack.getLackReason() != null) {
					ajc$this._communicationLack.setLackReason(null);
				}
			}
			// czyszczenie wyniku przy wyjściu ze statusu Executed
			if (StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getLastStatusMarker(), StatusMarkerDefinition.Executed) && !StatusMarkerDefinition.containsMarkerDefinition(ajc$this.getStatusMarker(), StatusMarkerDefinition.Executed) && ajc$this._outcome != null) {
				ajc$this.setOutcome(null);
			}
		} catch (Throwable throwable) {
			// Any Throwable goes through rethrow$, because this static body declares no checked
			// exceptions.
			throw rethrow$(throwable);
		}
	}

	private static final void clearSignatures_aroundBody8(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		// Nothing happens when no signature collections are loaded. After clearing, the list is
		// dropped so the same collections are not cleared twice.
		if (ajc$this._signatureCollections != null) {
			if (ajc$this._signatureService == null) {
				ajc$this._signatureService = new SignatureService(ajc$this);
			}
			ajc$this._signatureService.clearSignatures(ajc$this._signatureCollections);
			ajc$this._signatureCollections = null;
		}
	}

	private static final void deleteUserCommunicationTimeLog_aroundBody10(Communication ajc$this, JoinPoint thisJoinPointStaticPart) {
		try {
			// When no log is held yet, the latest log for this entity and communication id is
			// looked up. If none exists, nothing is deleted.
			if (ajc$this._userCommunicationTimeLog == null) {
				UserActivityTimeLogRepository repository = new UserActivityTimeLogRepository(null);
				Integer userLogId = repository.getLastLogId(_entity.getId(), ajc$this._communicationId);
				if (userLogId != null) {
					ajc$this._userCommunicationTimeLog = UserActivityTimeLog.find(userLogId);
				}
			}
			if (ajc$this._userCommunicationTimeLog != null) {
				ajc$this._userCommunicationTimeLog.delete();
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

}
