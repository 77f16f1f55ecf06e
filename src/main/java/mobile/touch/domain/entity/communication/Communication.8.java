package mobile.touch.domain.entity.communication;

import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.reminder.ReminderMethod;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.carevent.CarEventTypeListRepository;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.message.UserActivityTimeLogRepository;
import mobile.touch.service.ActivityRestrictionManager;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.rules.RuleApplier;

/**
* Communication
*/
public class Communication 
	extends AttributeSupportBaseEntityElement
	implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent
{
	private static final String AddressesAndSignaturesText;
	private static final String AddressesText;
	private static final String SignaturesText;
	
	private static final String CommunicationLackReasonIdRequiredErrorMessage;
	private static final String CustomerPartyRoleIdRequiredErrorMessage;
	private static final String OutcomeLengthErrorMessage;
	private static final String OutcomeRequiredErrorMessage;
	private static final String PriorityRequiredErrorMessage;
	private static final String StatusRequiredErrorMessage;
	private static final String SubjectLengthErrorMessage;
	private static final String SubjectRequiredErrorMessage;
	private static final String MultipleActivityErrorMessage;
	private static final String AuditedUserIdRequiredErrorMessage;
	private static final String CommunicationGoalErrorMessage;
	private static final String DirectionRequiredErrorMessage;
	private static final String DateFormatErrorMessage;
	private static final String DateReqErrorMessageStart;
	private static final String DateReqErrorMessageEnd;

	
	private final Date _originalDateInitiated;
	private int _communicationId;
	private Integer _ownerPartyRoleId;
	private Integer _customerPartyRoleId;
	private Integer _communicationStatusId;
	private Integer _taskPriorityId;
	private Date _datePlannedStart;
	private Date _datePlannedEnd;
	private Date _dateInitiated;
	private Date _dateCompleted;
	private Integer _direction;
	private String _subject;
	private String _outcome;
	private Boolean _isEffective;
	private Boolean _isApproved;
	private boolean _isAdditionalActivity;
	private Integer _auditedCommunicationId;
	private Integer _auditedUserId;
	private Integer _usedRAOIndicatorDefinitionId;
	private List<CommunicationGoal> _communicationGoal; 
	private List<Behavior> _closedBehavior;
	private List<Behavior> _closedAndChangedUserOwnerBehavior;
	private UserActivityTimeLog _userCommunicationTimeLog;

	private boolean _calledFromCommunicationExecution;
	private boolean _disableRealization;
	private boolean _calculateTargets;
	private boolean _targetWasCalculated;
	private boolean _createUserCommunicationLog;

	private ArrayList<Target> _targets;
	private Boolean _existTargetForCommunication;
	private static final Entity _entity;
	private Boolean _showTargetsForVisits;
	

	private CarEventTypeListRepository _carEventTypeListRepository;
	private CommunicationDefinitionRepository _communicationDefinitionRepository;
	private CommunicationRepository _communicationRepository;
	private CommunicationLack _communicationLack;
	private TaskContext _contextProxy;
	
	/**
	 * Zwraca obecnie uzywana definicje oceny komunikacji.
	 */
	public Integer getUsedRAOIndicatorDefinitionId() 
	{
		return _usedRAOIndicatorDefinitionId;
	}

	public void setUsedRAOIndicatorDefinitionId(Integer usedRAOIndicatorDefinitionId) throws Exception 
	{
		_usedRAOIndicatorDefinitionId = usedRAOIndicatorDefinitionId;
		// Listeners are notified before the entity is marked as modified.
		this.onPropertyChange("UsedRAOIndicatorDefinitionId", _usedRAOIndicatorDefinitionId);
		this.modified();
	}

    /**
     * Pokazuje, czy RAO/ocena merytoryczna wizyty jest dostepna dla aktualnego uzytkownika.
     *
     * @return 0 - false, 1 - true
     * @throws Exception Jezeli wystapi blad.
     */
    public Integer getUIShowPlanAuditButton() throws Exception
    {
        boolean result = false;

        int currrentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        // The data source is queried only for a communication owned by another user. With no
        // owner, or when the current user is the owner, the result is 0.
        if(_ownerPartyRoleId != null && _ownerPartyRoleId != currrentUserId)
        {
            RepositoryIdentity repositoryId = new RepositoryIdentity(Repository.TaskTypeRepository.getValue());
            IDataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
            EntityData contextData = new EntityData();

            Entity context = EntityType.Communication.getEntity();
            contextData.setValue(context, "CommunicationId", _communicationId);
            contextData.setValue(context, "UIShowAuditCommunications", true);

            dataSource.setContextData(contextData);
            dataSource.load();

            // Rules are applied after loading and before hasElements, so only rows that pass the
            // rules make the button visible.
            RuleApplier.ApplyRulesOnDataSource(dataSource, this);

            result = dataSource.hasElements();
        }

        int retVal = result ? 1 : 0;
        return retVal;
    }

    /**
     * Sprawdza czy przypomnienie o konieczności wykonania przywrócenia jest widoczne.
     * 
     * @return Wartość 0 - false, 1 - true.
     */
    public int getUIShowReplicationReminder()
    {
    	ReminderManager reminderManager = ReminderManager.getInstance();
    	ReminderMethod reminderMethod = reminderManager.shouldShowReminder(this);

    	// Any reminder method, not only Lock, makes the reminder visible.
    	int visible = reminderMethod == null ? 0 : 1;
    	
        return visible;
    }

    /**
     * Metoda pokazuje, czy kontrolka podpisu klienta jest widoczna.
     * 
     * @return 0 - false, 1 - true.
     */
	@Override
	public Integer getUIShowSignatureControl() 
	{
		boolean isVisible = false;
		// The outer catch handles a LibraryException from isPossibleContentDefinition, and the
		// inner catch handles failures of the two checks. In both cases the control stays hidden.
		try
		{
			if (this.isPossibleContentDefinition())
			{
				try 
				{
					isVisible = this.hasAnySignaturesToShow() || this.hasAnyAddressesToShow();
				} 
				catch (Exception e) 
				{
					ExceptionHandler.handleException(e);
				}
			}
		}
		catch (LibraryException e)
		{
			ExceptionHandler.handleException(e);	
		}
		
		return isVisible ? 1: 0;
	}
	
	
	/**
	 * Zwraca flage UIShowTimeChangeDialog
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getUIShowTimeChangeDialog() throws Exception
	{
		int showTimeDialog = 0;
		
		final boolean isHistoricalVisit        = this.isHistoricalVisit();
		final boolean isManualSetOfVisitTime   = this.isManualSetOfVisitRealisticHour(); 
		final boolean isReview                 = this.isReview();
		// _originalDateInitiated is final, so this reflects the state from construction. The
		// dialog is shown only for a historical visit with a manually set hour, outside a review,
		// when that date was null.
		final boolean isOryginalDateInitiatedNull =  (_originalDateInitiated == null);
		
		
		if (isHistoricalVisit && isManualSetOfVisitTime && (!isReview && isOryginalDateInitiatedNull))
		{
			
			showTimeDialog = 1;
		}
		
		return showTimeDialog;
	}

	/**
	 * UIShowVisitTargets
	 */
	public boolean getUIShowVisitTargets()
		throws Exception
	{ 
		boolean result = false;
		// The result is computed on the first call and stored. Later changes to _targets or
		// _targetWasCalculated have no effect while the stored value is set.
		if(_existTargetForCommunication == null)
            {
        	result = _targetWasCalculated;
        
        	if(!result && _targets != null && !_targets.isEmpty())
        	{
        		Iterator<Target> iterator = _targets.iterator();
      
        		while(!result && iterator.hasNext())
        		{
        			Target element = iterator.next();
        			// A target counts only if it belongs to the Communication entity type and its
        			// value is above zero. A value of 0 or null does not count.
        			result = element.getEntityId() == EntityType.Communication.getValue()&& element.getTargetValue() != null && (element.getTargetValue().compareTo(BigDecimal.ZERO)> 0);
        		}
        	}
            _existTargetForCommunication = result; 
            }
       
		return _existTargetForCommunication;
	}

	/**
	 * Zwraca tekst tytułu kontrolki podpisu klienta.
	 * @return Tytuł kontrolki podpisu klienta na "Podpisów/adresów".
	 */
	@Override
	public String getUISignatureControlTitle() 
	{
		String result = null;
		
		try
		{
			final boolean showAddresses = this.hasAnyAddressesToShow();
			final boolean showSignatures = this.hasAnySignaturesToShow();
			
			// When neither addresses nor signatures are shown, the signatures title is used. If an
			// exception occurs, the result is null.
			if (showAddresses && showSignatures)
			{
				result = AddressesAndSignaturesText;
			}
			else if (showAddresses)
			{
				result = AddressesText;
			}
			else
			{
				result = SignaturesText;
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		
		return result;
	}
	
	/**
	 * Zwraca wartosc mowiaca o tym czy status komunikacji jest poprawny pod wzgledem uruchomienia komunikacji.
	 * @return - zwraca true jesli status komunikacji pozwala na jej uruchomienie.
	 */
	public boolean getUIValidStatusForExecution() throws Exception
	{
		return this.isValidStatusForExecution();
	}

	/**
	 * Pobiera identyfikatory celow ktore nie zostaly usuniete.
	 */
	public List<Integer> getUndeletedCommunicationGoalIdCollection()
	{
	    // Goals in the Deleted state are left out. _communicationGoal must not be null.
	    int count = _communicationGoal.size();
	    List<Integer> collection = new ArrayList<Integer>(count);
	    
	    for (CommunicationGoal goal : _communicationGoal)
	    {
	        EntityState state = goal.getState();
	        
	        if (state != EntityState.Deleted)
	        {
	            Integer communicationGoalId = goal.getCommunicationGoalId();
	            collection.add(communicationGoalId);
	        }
	    }
	    
	    return collection;
	}
	
	public UserActivityTimeLog getUserCommunicationTimeLog()
    {
        return _userCommunicationTimeLog;
    }

    public void setUserCommunicationTimeLog(UserActivityTimeLog userCommunicationTimeLog)
    {
        this._userCommunicationTimeLog = userCommunicationTimeLog;
    }

	/**
	 * Zwraca informacje o danej właściwości.
	 * @param propertyName Nazwa właściwości.
	 */
	@Override
	public PropertyValidation getValidateInfo(String propertyName) 
		throws Exception
	{
		PropertyValidation validationInfo = null;

		// A property with no available connection gets no validation.
		if(!this.isConnectionAvailable(propertyName))
		{
			validationInfo = null;
		}
		else
		{
			boolean isCommunicationGoalRequired = false;
			boolean isReadOnly = false;
			
			// Both behavior lists are built from the status markers once and kept. They are
			// reloaded together if either one is missing.
			if(_closedAndChangedUserOwnerBehavior== null || _closedBehavior == null)
			{
				List<StatusMarkerDefinition> statusMarkerDefinition = this.getStatusMarker();
	 			this.getClosedBehavior(statusMarkerDefinition);
	 			this.getClosedAndChangedUserOwnerBehavior(statusMarkerDefinition);
			}
	 		
	 		// A saved communication (id > 0) uses the closed-and-changed-owner behavior, and a new
	 		// one uses the closed behavior. Only the first element is read, so each list must hold
	 		// at least one element.
	 		if(_communicationId >0)
	 		{
	 			isReadOnly = _closedAndChangedUserOwnerBehavior.get(0).isValue();
	 		}
	 		else
			{
	 			isReadOnly = _closedBehavior.get(0).isValue();
	 		}
			
			if(_communicationLack != null)
			{
				List<Behavior> communicationLackBehaviorList = _communicationLack.getCommunicationLackReasonIdBehavior();
				
				if(communicationLackBehaviorList != null)
					isCommunicationGoalRequired = Behavior.getBehaviorValue(BehaviorType.Required, communicationLackBehaviorList, false);
			}
			
			final Integer datePlannedEditPropertyValue = this.getDatePlannedEditParameterValue();
			
			if (propertyName.equals("CommunicationStatusId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _communicationStatusId, StatusRequiredErrorMessage, true);
			}
			else if (propertyName.equals("TaskPriorityId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _taskPriorityId, PriorityRequiredErrorMessage, true);
			}
			else if (propertyName.equals("Subject"))
			{
				// Subject is required and limited to 100 characters.
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _subject, SubjectRequiredErrorMessage, SubjectLengthErrorMessage, 100, true);
			}
			else if (propertyName.equals("DatePlannedStart"))
			{	
				validationInfo = this.validateDatePlannedStart(_datePlannedStart, _datePlannedEnd, propertyName, validationInfo, datePlannedEditPropertyValue);
			}
			else if (propertyName.equals("DatePlannedEnd"))
			{	
				validationInfo = this.validateDatePlannedEnd(_datePlannedStart, _datePlannedEnd, propertyName, validationInfo, datePlannedEditPropertyValue);
			}
			else if (propertyName.equals("Outcome"))
			{
				// Outcome may also become read-only through its own ReadOnly behavior, and the
				// first one found wins. A read-only outcome is not required, and its length limit
				// is 500 characters.
				if(!isReadOnly)
					{
        				List<Behavior> outcomeBehaviorList = this.getBehaviors("Outcome").getBehaviorsList();
            
        				if(outcomeBehaviorList != null)
        				{
        					for(Behavior myOutcomeBehavior : outcomeBehaviorList)
        					{
        						if(myOutcomeBehavior.getBehaviorType() == BehaviorType.ReadOnly)
        						{
        							isReadOnly = myOutcomeBehavior.isValue();
        							break;
        						}
        					}
        				}
					}
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _outcome, OutcomeRequiredErrorMessage, OutcomeLengthErrorMessage, 500, !isReadOnly);
			}
			else if (propertyName.equals("CustomerPartyRoleId"))
			{
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _customerPartyRoleId, CustomerPartyRoleIdRequiredErrorMessage, true);
			}
			else if (propertyName.equals("CommunicationLackReasonId")||propertyName.equals("LackReason"))
			{
				validationInfo = EntityValidationHelper.validateText(this, propertyName, _communicationLack.getDisplayValue(), CommunicationLackReasonIdRequiredErrorMessage, isCommunicationGoalRequired); 
			}
			else if ((propertyName.equals("Context")) && (_contextProxy != null))
			{
				validationInfo = _contextProxy.getValidateInfo(propertyName);
			}
			else if(propertyName.equals("Direction"))
			{
				validationInfo = EntityValidationHelper.validateInteger(this, propertyName, _direction, DirectionRequiredErrorMessage, true, null, null, null, null, null);
			}
			else if(propertyName.equals("DateInitiated"))
			{					
				// DateInitiated and DateCompleted are validated against each other. The boolean
				// argument marks which of the two is the end date.
				validationInfo = EntityValidationHelper.validateDate(this, propertyName, _dateInitiated, _dateCompleted, false, DateReqErrorMessageStart, DateFormatErrorMessage, this.isCommunicationNowClosed());	
			}
			else if(propertyName.equals("DateCompleted"))
			{					
				validationInfo = EntityValidationHelper.validateDate(this, propertyName, _dateCompleted, _dateInitiated, true, DateReqErrorMessageEnd, DateFormatErrorMessage, this.isCommunicationNowClosed());	
			}
			else if (propertyName.equals("AuditedUserId"))
			{
				// AuditedUserId is required only for an audit visit.
				validationInfo = EntityValidationHelper.validateId(this, propertyName, _auditedUserId, AuditedUserIdRequiredErrorMessage, this.isAuditVisit());
			}
			else if (propertyName.equals("CommunicationGoalList"))
			{
				
				// Goals are required only when getCommunicationGoalIsMandatory says so.
				validationInfo = EntityValidationHelper.validateCollection(this, propertyName, _communicationGoal, CommunicationGoalErrorMessage, 
	        			this.getCommunicationGoalIsMandatory());
			}
			else
			{
				validationInfo = super.getValidateInfo(propertyName);
			}
			
			// The activity restriction check runs only for DatePlannedStart, and only when the
			// field passed its own validation or returned none. Its error is appended to the
			// existing result, or to a new one created for the property.
			if(validationInfo == null || validationInfo.isCorrect())
			{
				if (propertyName.equals("DatePlannedStart"))
				{
					ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
					if(!arm.canCreateCommunication(this, true))
					{
						 if(validationInfo == null)
						   {
							   validationInfo = new PropertyValidation();
							   validationInfo.setPropertyName(propertyName);
						   }
						   List<ValidationInfo> validationInfoCollection = validationInfo.getValidationInfoCollection();
						   ValidationInfo validationInfoResult = new ValidationInfo();
						   validationInfoResult.setValidationType(ValidationType.Error);
						   validationInfoResult.setMessage(MultipleActivityErrorMessage);
			               validationInfoCollection.add(validationInfoResult);
					}
				}
			}
		}
		return validationInfo;		
	}

	/**
	 * Czy istnieje choć jeden cel komunikacji.
	 * 
	 * @return Wartość bool, True/False.
	 */
	public boolean hasAnyCommunicationGoal()
	{
		boolean hasAny = false;
		
		// Stops at the first goal that is not deleted, so an empty list gives false.
		for (CommunicationGoal communicationGoal : _communicationGoal)
		{
			EntityState entityState = communicationGoal.getState();
			
			if (!entityState.equals(EntityState.Deleted))
			{
				hasAny = true;
				break;
			}
		}
		
		return hasAny;
	}
	
	/**
	 * Czy dla komunikacji liczone są targety.
	 * 
	 * @return Wartość bool, True/False.
	 */
	public boolean hasCalculateTargets()
	{
	    return _calculateTargets;
	}
  
    /**
     * Metoda zwraca info czy parametr ShowTargetsForVisits aplikacji
     * jest ustawiony czy nie
     * @return Czy ustawione zeby pokazywać targety dla wizyt
     */
	public boolean ifShowTargetsForVisits() throws Exception 
    {
		
		// The parameter is read once and stored. A missing parameter or one without a value gives
		// false.
		if(_showTargetsForVisits == null)
		{
			final int showTargetForVisits = 213;
			IAppParameterValue appParameterValueShowTargetsForVisit = 
	    		AppParameterValueManager.getInstance().getAppParameterValue(showTargetForVisits);
		
			if(appParameterValueShowTargetsForVisit != null && appParameterValueShowTargetsForVisit.hasValue())
			{
				final String value = appParameterValueShowTargetsForVisit.getValue();
				
				_showTargetsForVisits = BooleanTools.getBooleanValue(value);
			}
			else
			{
				_showTargetsForVisits = false;
			}
		}
		
		return _showTargetsForVisits;
		
    }
    
    /**
     * Metoda sprawdza, czy status komunikacji oznacza, ze została ona rozpoczęta lub zakończona.
     * 
     * @return Wartość bool, metoda zwraca true jęśli rozpoczęta lub zakończona false w p.p.
     */
    public boolean inProgressOrNowClosed() throws Exception 
	{
		// True when the status carries the InProgress marker or the communication is being closed
		// now.
		boolean isInProgress = StatusMarkerDefinition.containsMarkerDefinition(this.getStatusMarker(), StatusMarkerDefinition.InProgress);
		boolean nowExecuted = this.isCommunicationNowClosed(); 
		return isInProgress || nowExecuted;
	}

	public void initCommunicationDefinitionRepository() throws Exception
	{
		// The repository is created only once, on the first call.
		if (_communicationDefinitionRepository == null)
		{
			_communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
		}
	}

	/**
	 * Tworzy nowy log czasu komunikacji albo wczytuje ostatni zapisany.
	 */
	public void initializeUserCommunicationTimeLog() throws Exception
	{
		// After the last saved log has been loaded once, the flag is set, so every later call
		// creates a new log instead.
		if (_createUserCommunicationLog)
		{
			Integer loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			_userCommunicationTimeLog = new UserActivityTimeLog(_entity.getId(), _communicationId, loggedUserId, _communicationId);
		}
		else
		{
			UserActivityTimeLogRepository userActivityTimeLogRepository = new UserActivityTimeLogRepository(null);
			Integer userActivityTimeLogId = userActivityTimeLogRepository.getLastLogId(_entity.getId(), _communicationId);
			_userCommunicationTimeLog = UserActivityTimeLog.find(userActivityTimeLogId);
			_createUserCommunicationLog = true;
		}
	}

	public boolean isAdditionalActivity()
	{
		return _isAdditionalActivity;
	}

	/**
	 * Czy istnieje choć jeden cel, który nie był zaplanowany.
	 */
	public boolean isAnyAddtionalGoal()
	{
		boolean result = false;
		// Stops at the first goal that is not planned. isPlanned is unboxed, so every goal must
		// return a non-null value.
		Iterator<CommunicationGoal> iterator = _communicationGoal.iterator();
		
		while (iterator.hasNext() && !result)
		{
			CommunicationGoal goal = iterator.next();
			Boolean isPlanned = goal.isPlanned();
			
			if (!isPlanned)
			{
				result = true;
			}
		}
		
		return result;
	}

	public Boolean isApproved()
	{
		return _isApproved;
	}

	public boolean isCalledFromCommunicationExecution()
	{
		return _calledFromCommunicationExecution;
	}

	public void setCalledFromCommunicationExecution(boolean calledFromCommunicationExecution)
	{
		_calledFromCommunicationExecution = calledFromCommunicationExecution;
	}

	public boolean isDisableRealization()
	{
		return _disableRealization;
	}

	public void setDisableRealization(boolean disableRealization)
	{
		_disableRealization = disableRealization;
	}

	public Boolean isEffective()
	{
		return _isEffective;
	}

	@Override
	public boolean isEndDateEnbled() throws Exception
	{
		boolean result = false;
		
		// DateCompleted takes precedence over DatePlannedEnd. With neither date set, the result is
		// false.
		if (_dateCompleted != null)
		{
			result = this.isPropertyEnabled("DateCompleted");
		}
		else if (_datePlannedEnd != null)
		{
			result = this.isPropertyEnabled("DatePlannedEnd");
		}
		
		return result;
	}

	/**
	 * Sprawdza, czy komunikacje mozna uruchomic. Przeglad pomija pozostale warunki.
	 */
	public boolean isExecutionAvailable() throws Exception
	{
		// When this is a review, owner, status, parameter, start-of-day, audit and reminder checks
		// are all skipped. Only the global in-progress check at the end still applies.
		boolean result = this.isReview();
		
		if (!result)
		{
			result = !_disableRealization
					&& ApplicationContext.getInstance().getApplicationInfo().getUserId() == _ownerPartyRoleId.intValue()
					&& this.isValidStatusForExecution()
					&& this.isExecutionAvailableForAppParameterValue()
					&& this.isPossibleContentDefinition()
					&& !this.isPreviousUnfinishedCommunication();
			
			if (result)
			{
				final boolean isForceBeginningAndEndOfTheDayEnabled = this.isForceBeginningAndEndOfTheDayEnabled();
				final boolean isGeographicAddress = this.isGeographicAddress();
				
				// A started day is required only when forced beginning and end of the day is on,
				// the address is geographic and the communication is not already in progress. The
				// car event repository is created on first need and kept.
				if (isForceBeginningAndEndOfTheDayEnabled && isGeographicAddress && !this.isInProgress())
				{
					if (_carEventTypeListRepository == null)
					{
						_carEventTypeListRepository = new CarEventTypeListRepository(null);
					}
					result = _carEventTypeListRepository.isDayStarted();
				}
				
				if (result)
				{
					result = this.checkMultipleExecution();
					
					// The audited communication is checked only when an audited id is set.
					if (result && _auditedCommunicationId != null)
					{
						result = _communicationRepository.isAuditedCommunicationAvailable(_auditedCommunicationId);
					}
					
					if (result)
					{
						ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(this);
						// A Lock reminder blocks only a communication that is not in progress yet,
						// so one already running can still be continued.
						result = !(reminderMethod == ReminderMethod.Lock && !this.isInProgress());
					}
				}
			}
		}
		
		boolean isAnyCommInProgress = CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
		// Reviews skip every other condition above, but this check still applies to them: a
		// communication in progress anywhere in the application blocks execution of this one.
		return result && !isAnyCommInProgress;
	}

}
