package mobile.touch.domain.entity.communication;

import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.entity.PersistException;
import zallatia.common.exception.LibraryException;
import zallatia.controls.calendar.items.ICalendarEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.target.TargetCalculationRange;
import mobile.touch.domain.entity.target.TargetProfileRepository;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.domain.events.CommunicationEvent;
import mobile.touch.repository.communication.CommunicationGoalRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.repository.target.TargetTemplateRepository;

import org.greenrobot.eventbus.EventBus;

public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport,
																				IAddressCollectionSupport,
																				ICalendarEvent
{	
	private int _communicationId;
	
	private Integer _communicationDefinitionId;
	
	private CommunicationDefinition _communicationDefinition;
	
	private Integer _customerPartyRoleId;
		
	private Integer _communicationStatusId;
	
	private Date _datePlannedStart;
	
	private Date _dateInitiated;
	
	private Integer _totalTimeSpent;
	
	private Integer _databaseTotalTimeSpent;
	
	private Integer _daysBeforeRealisationVisit;
	
	private Integer _manualSetOfVisitRealisationHours;
	
	private boolean _plannedDateModified;
	
	private Boolean _possibleContentDefinition;
	
	private Integer _auditedCommunicationId;
	
	private CommunicationRepository _communicationRepository;
	
	/*Lista celów komunikacji*/
	private List<CommunicationGoal> _communicationGoal;
		
	/*Przechowuje poprzedni status komunikacji*/
	private Integer _lastCommunicationStatusId;
	
	private OnValueChange _onCommunicationGoalChanged;
	
	/*Lista powiązanych targetów*/
	private ArrayList<Target> _targets;
	
	private boolean _didLoadTargets;
	
	protected boolean _didCalculatedScopeList;
	
	/*definicja aktywności*/
	private Integer _activityDefinitionEntityId;
	
	private ActivityModification _activityModification;
	
	private boolean _splitCommunicationTargets;
	
	/**
	 * Lista z komunikacjami, które będą skasowane po operacji persist (zmiana komunikacji, która już istnieje).
	 */
	private List<Communication> _communicationsToDelete;
	
	/**
	 * Proxy komunikacji.
	 */
	private TaskContext _contextProxy;
	
	/**
	 * Informacja o braku towarów na komunikacji.
	 */
	private CommunicationLack _communicationLack;
	
	public boolean isPossibleContentDefinition() throws LibraryException
	{
		// The result is cached after the first lookup. Without a repository it stays null, false
		// is returned, and the lookup is retried later.
		if(_possibleContentDefinition == null)
		{
			if(_communicationRepository != null)
			{
				_possibleContentDefinition = _communicationRepository.isPossibleContentDefinition(_communicationDefinitionId);
				
				if(!_possibleContentDefinition)
				{
					// _communicationDefinition must be set whenever the repository reports no
					// content definition.
					if(_communicationDefinition.getActivityStereotypeId() == 5)
					{
						// With no audited communication, content counts as possible.
						_possibleContentDefinition = (_auditedCommunicationId == null || _communicationRepository.isAuditedCommunicationWithContentAvailable(_auditedCommunicationId));
					}
				}
			}
		}
		
		return ((_possibleContentDefinition != null) && _possibleContentDefinition);
	}
	
	public boolean isReview() throws Exception
	{
		boolean isReview = false;
		List<StatusMarkerDefinition> markers = this.getStatusMarker();
		boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Executed);
		
		// Only executed communications can be reviews.
		if(isExecuted)
			isReview = this.isPossibleContentDefinition();
		
		return isReview;
	}
	
	/**
	 * Sprawdza, czy restrykcja wyświetlania komunikacji ma wartość 1.
	 * @return {@link true} - jeśli określone warunki zostały spełnione {@link false} - jeśli warunki nie są spełnione.
	 * @throws Exception
	 */
	public boolean isPreviousUnfinishedCommunication() throws Exception
	{
		int value = getDisplayCommunicationRestriction();
		return value == 1;
	}
	
	/**
	 * Procedura sprawdza czy właściwość visitRealisticHour jest włączone.
	 * @return {@link true} - jeśli określone warunki zostały spełnione {@link false} - jeśli warunki nie są spełnione.
	 * @throws Exception
	 */
	public boolean isManualSetOfVisitRealisticHour() throws Exception
	{		
		// Cached after the first call. The value must be integer text or parseInt throws, and only
		// 1 enables the feature.
		if(_manualSetOfVisitRealisationHours == null)
		{
			IAppParameterValue appParameterValue = 
					AppParameterValueManager.getInstance().getAppParameterValue(
					198,
					_communicationDefinitionId,
					this);
			
			if(appParameterValue.getValue() != null)
			{
				String parameterValue = appParameterValue.getValue();
				_manualSetOfVisitRealisationHours = Integer.parseInt(parameterValue);
			}
			else
			{
				_manualSetOfVisitRealisationHours = 0;
			}
		}		
		
		return _manualSetOfVisitRealisationHours.intValue() == 1;
	}
	
	public boolean isHistoricalVisit() throws Exception
	{
		/*Obsługa komunikacji przeszłych w stosunku do bieżącej daty*/
		boolean isHistoricalVisit = false;
		
		if(_daysBeforeRealisationVisit == null)
		{
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					197, _communicationDefinitionId, this);
		
			if(appParameterValue != null)
			{
				String parameterValue = appParameterValue.getValue();
		
				// A parameter that is present with a null value leaves the field null. The check
				// is then skipped and the lookup repeats on the next call.
				if(parameterValue != null)
					_daysBeforeRealisationVisit = Integer.parseInt(parameterValue);
			}
			else
			{
				_daysBeforeRealisationVisit = 0;
			}
		}
		
		if (_daysBeforeRealisationVisit != null)
		{
			// _datePlannedStart must be non-null once a limit is known.
			long timeDiffrentBetweenCurrentDayAndDatePlannedStart = DateCalculator.getCurrentDate().getTime() 
					- _datePlannedStart.getTime();
						
			int daysFromDatePlannedStartToCurrnetDay = 0;
			if(timeDiffrentBetweenCurrentDayAndDatePlannedStart <= 0)
			{
				/*gdy data rozpoczęcia jest równa bieżącej dacie lub większa*/
				daysFromDatePlannedStartToCurrnetDay = 0;
				// -1 is stored in the cached field. Later calls on this object skip the parameter
				// lookup and compare against -1.
				_daysBeforeRealisationVisit = -1;
			}
			else
			{
				//Dzielenie całkowite wyznacza pełną liczbę dni.
				daysFromDatePlannedStartToCurrnetDay = (int) Math.round(timeDiffrentBetweenCurrentDayAndDatePlannedStart / (1000 * 60 * 60 * 24)) + 1;
			}
			
			/*
			 * daysFromDatePlannedStartToCurrnetDay > 0 - sprawdza te komunikacje, których dniem realizacji
			 * NIE jest bieżąca data, tylko wcześniejsza
			 * */
			if (_daysBeforeRealisationVisit >= daysFromDatePlannedStartToCurrnetDay && daysFromDatePlannedStartToCurrnetDay > 0)
			{
				isHistoricalVisit = true;
			}
			
		}
		
		return isHistoricalVisit;
	}
	
	public boolean isInProgress() throws Exception
	{
		List<StatusMarkerDefinition> marker = getStatusMarker();
		return (marker != null) && marker.contains(StatusMarkerDefinition.InProgress);
	}
	
	/**
	 * Metoda informuje, czy równoczesna realizacja komunikacji jest włączona.
	 * @return True - jeśli równoczesna realizacja komunikacji jest włączona, false - jeśli nie.
	 * @throws Exception Wyjątek metody
	 */
	public boolean isSimultaneousCommunicationExecutionEnabled() throws Exception
	{
		// Read on every call and not cached.
		AppParameterValueManager manager = AppParameterValueManager.getInstance();
		IAppParameterValue appParameterValue = manager.getAppParameterValue(129);
		return appParameterValue.hasValue() && appParameterValue.getValueAsInt().equals(1);
	}
	
	public boolean isPlannedDateModified()
	{
		return _plannedDateModified;
	}

	public boolean isGoalChanged()
	{
		boolean retValue = false;
		
		// An empty list yields false. _communicationGoal must be non-null.
		for(CommunicationGoal goal : _communicationGoal)
		{	
			if(goal.getState().equals(EntityState.Unchanged))
			{
				retValue = false;
			}
			else
			{
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}
	@Override
	public boolean isStartDateEnbled() throws Exception
	{
		boolean isStartDateEnabled = false;
		// DateInitiated takes precedence. With neither date, the start date is not editable.
		if(_dateInitiated != null)
			isStartDateEnabled = this.isPropertyEnabled("DateInitiated");
		else if(_datePlannedStart != null)
			isStartDateEnabled = this.isPropertyEnabled("DatePlannedStart");
		return isStartDateEnabled;
	}
	
	public boolean isSplitCommunicationTargets()
	{
		return _splitCommunicationTargets;
	}
	
	public void setSplitCommunicationTargets(boolean value)
	{
		_splitCommunicationTargets = value;
	}
	
	public void loadCommunicationGoal() throws Exception
	{
		// The existing goals are replaced, not merged.
		_communicationGoal.clear();
		
		CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
		List<CommunicationGoal> collection = repository.getCommunicationGoalCollection(this, _communicationId);
		_communicationGoal.addAll(collection);
	}
	
	public ArrayList<Target> loadTargets(boolean needRefresh) throws Exception
	{
		// The list is reused and cleared in place. Callers holding the returned list see a
		// refresh, and a repeat call without needRefresh returns it unchanged.
		if (!_didLoadTargets || needRefresh)
		{
			if (_targets == null)
				_targets = new ArrayList<Target>();
			else
				_targets.clear();
			
			TargetProfileRepository targetProfileRepository = this.getTargetProfileRepository();
			TargetTemplateRepository targetTemplateRepository = this.getTargetTemplateRepository();
			TargetRepository targetRepository = this.getTargetRepository();
			
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
			ArrayList<TargetTemplate> targetTemplates = targetTemplateRepository.findTemplatesForCommunication(this._communicationDefinitionId);
	
			Boolean isOwner = null;
			Map<Integer, Boolean> isOwnerForDefinition = new HashMap<Integer, Boolean>();
			
			for (TargetTemplate targetTemplate : targetTemplates)
			{
				boolean addTarget = false;
				
				IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(213, targetTemplate.getTargetKindId());
				
				if (appParamValue != null && appParamValue.hasValue())
				{
					String strValue = appParamValue.getValue();
					addTarget = BooleanTools.getBooleanValue(strValue);
				}
				
				if (addTarget)
				{
					if (targetTemplate.getCalculationRangeId() != null && targetTemplate.getCalculationRangeId().intValue() == TargetCalculationRange.PartyRoleOwner.getValue())
					{
						Integer partyRoleOwnerDefinitionId = targetTemplate.getPartyRoleOwnerDefinitionId();
						
						// A null owner definition is keyed as -1 so its result is cached too,
						// while the repository still receives null.
						Integer id = (partyRoleOwnerDefinitionId == null) ? -1 : partyRoleOwnerDefinitionId;
						
						Boolean temp = isOwnerForDefinition.get(id);
						
						if (temp == null)
						{
							PartyRoleOwnerRepository partyRoleOwnerRepository = this.getPartyRoleOwnerRepository();
							temp = partyRoleOwnerRepository.isOwner(userId, _customerPartyRoleId, null, partyRoleOwnerDefinitionId);
							
							isOwnerForDefinition.put(id, temp);
						}
						
						addTarget = temp;
					}
					else
					{
						// The relation check runs at most once per call and is shared by all
						// templates outside the party role owner range.
						if (isOwner == null)
						{
							PartyRelationshipRepository partyRelationshipRepository = this.getPartyRelationshipRepository();
							isOwner = partyRelationshipRepository.existsRelation(userId, _customerPartyRoleId, null);
						}
						
						addTarget = isOwner;
					}
				}
				
				if (addTarget)
				{
					Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetTemplate.getTargetGroupSetId(), true, null);
					
					/* Jeśli istnieje choć jeden targetProfile przypisany do szablonu oraz zawierający dany customerPartyRole. */
					if (targetProfileElements != null && targetProfileElements.contains(_customerPartyRoleId))
					{
						Target target = targetRepository.find(targetTemplate.getTargetTemplateId(), this.getObjectEntityId(), _communicationId);
						
						// When no stored target exists, an unsaved blank one is added in its
						// place.
						if (target == null)
						{
							target = this.createBlankTarget(targetTemplate);
						}
						
						_targets.add(target);
					}
				}
			}
			
			_didLoadTargets = true;
		}
		
		return _targets;
	}
	
	public void replaceLoadedTarget(Target target)
	{
		if (_didLoadTargets)
		{
			// Matching uses Target.equals. An unknown target, or a call before loading, is
			// ignored.
			int index = _targets.indexOf(target);
			
			if (index > -1)
			{
				_targets.set(index, target);
			}
		}
	}
	
	public void setActivityDefinitionEntityId(Integer activityDefinitionEntityId)
	{
		_activityDefinitionEntityId = activityDefinitionEntityId;
	}

	@Override
	public ICalendarEvent makeCopy(Date newPlannedStart) throws Exception
	{
		// The modification helper must be set up before the copy is delegated to it.
		this.setupActivityModificationRepository(newPlannedStart, null);
		
		_activityModification.setOperationId(1);
		
		return _activityModification.copySingleActivity();
	}
	
	@Override
	public void persist() throws Exception
	{
		try
		{
			List<StatusMarkerDefinition> markers = this.getStatusMarker();
			
			boolean statusInProgress = markers.contains(StatusMarkerDefinition.InProgress);
			boolean statusExecuted = markers.contains(StatusMarkerDefinition.Executed);
			boolean statusAccepted = markers.contains(StatusMarkerDefinition.Accepted);
			boolean statusNotRealized = markers.contains(StatusMarkerDefinition.NotRelized);
			boolean statusRejected = markers.contains(StatusMarkerDefinition.Rejected);
			
			// InProgress, Executed or Accepted set approval. Other statuses leave the flag as it
			// was.
			if(statusInProgress || statusExecuted)
			{
				this.setIsApproved(true);
			}
			else if(statusAccepted)
			{	
				this.setIsApproved(true);
			}
			
			// This runs before the deletion loop, so it sees the previous status as it was before
			// any takeover.
			this.updateIsAdditionalActivityFlag(_lastCommunicationStatusId, _communicationStatusId);
			
			// The goal listener fires before the save, so a failure afterwards still leaves it
			// notified.
			if (_onCommunicationGoalChanged != null)
			{
				if (this.isGoalChanged())
				{
					_onCommunicationGoalChanged.changed();
				}
			}
			
			if(_communicationsToDelete != null && !_communicationsToDelete.isEmpty())
			{
				boolean isNew = this.getState() == EntityState.New;
				boolean isModified = false;
				
				//Dla każdej komunikacji, która ma zostać usunięta.
				for(Communication communication : _communicationsToDelete)
				{
					// Only the first communication in the list is absorbed, and only while this
					// one is still new. This communication takes over its id and status and
					// becomes Changed, so the save is an update of the existing row. Its
					// attributes, context proxy, goals and lack records are deleted. Every other
					// entry is deleted outright.
					if(isNew && !isModified)
					{
						//jeśli aktualna komunikacja może zostac zmodyfikowana (czyli jest jeszcze nowa).						
						this._communicationId = communication._communicationId;
						// The replaced record's status becomes the previous status. The check
						// before target recalculation therefore compares against what was stored,
						// not against null.
						this._lastCommunicationStatusId = communication._communicationStatusId;
						this.setState(EntityState.Changed);
						
						_communicationRepository.deleteAllAttributes(communication);
						
						//Gdy usuwana komunikacja ma proxy kontekstu.
						if(communication._contextProxy != null)
						{
							//tu usunięcie obiektu _contextProxy
							communication._contextProxy.setState(EntityState.Deleted);
							communication._contextProxy.persist();
						}
						
						if((communication._communicationGoal != null) && !communication._communicationGoal.isEmpty())
						{
							//usuniecie celow:
							CommunicationGoalRepository cgRepository = new CommunicationGoalRepository(null);
							
							for(CommunicationGoal goal : communication._communicationGoal)
							{
								goal.setState(EntityState.Deleted);
								cgRepository.modify(goal);
							}
						}
						
						//Usunięcie informacji o braku towarów dla komunikacji.
						if(communication._communicationLack != null)
						{
							communication._communicationLack.setState(EntityState.Deleted);
							communication._communicationLack.persist();
						}
						
						isModified = true;
					}
					else
					{
						//Pozostałe komunikacje są usuwane.
						communication.setState(EntityState.Deleted);
						_communicationRepository.modify(communication);
					}
				}
			}
			
			// The base save must follow the id takeover and deletions, because it writes whatever
			// id and state this object holds at this point.
			super.persist();
			
			CommunicationEvent productEvent = new CommunicationEvent(this);
			// The event is posted only after the base save succeeded.
			EventBus.getDefault().post(productEvent);
			
			if (statusNotRealized)
			{
				TargetCalculationManager.getInstance().handleCommunicationRejected(this);
			}
			else
			{
				boolean changed = false;
				
				// Recalculation happens only on a real change into Executed, and only without a
				// content definition. It then forces the target list to reload below.
				if (statusExecuted && !this.isPossibleContentDefinition() && _lastCommunicationStatusId != null && !_lastCommunicationStatusId.equals(_communicationStatusId))
				{
					Integer entityId = this.getEntity().getId();
					Integer entityElementId = this.getCommunicationId();
					Integer relationUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
					Integer clientPartyRoleId = this.getCustomerPartyRoleId();
					
					TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, relationUserId, clientPartyRoleId, this);
					
					changed = true;
				}
				
				Communication communication = this;
				
				// Targets are refreshed from storage only after a recalculation. Otherwise the
				// cached list is updated.
				this.loadTargets(changed);
				
				if (_targets != null)
				{
					for (Target target : _targets)
					{
						// Targets built blank before the first save carry entity element id 0.
						// They get the id that the save assigned or took over.
						if (target.getEntityElementId().equals(0))
						{
							target.setEntityElementId(communication._communicationId);
						}
						
						BigDecimal timePercentage = BigDecimal.ZERO;
						BigDecimal accomplishedValue = target.getBaseAccomplishedValue();
						BigDecimal accomplishedValuePercentage = target.getBaseAccomplishedPercentage();
						BigDecimal accomplishedValuePercentageInTime = target.getAccomplishedPercentageInTime();
						
						// Executed or rejected means the time share is complete (1) and null
						// values become zero. In any other status the time share is 0 and the
						// values are written as read, possibly null.
						if (statusExecuted || statusRejected)
						{
							timePercentage = BigDecimal.ONE;
							
							if (accomplishedValue == null)
								accomplishedValue = BigDecimal.ZERO;
							
							if (accomplishedValuePercentageInTime == null)
								accomplishedValuePercentageInTime = BigDecimal.ZERO;
						}
						
						target.setTimePercentage(timePercentage);
						
						target.setAccomplishedValue(accomplishedValue);
						
						target.setAccomplishedPercentage(accomplishedValuePercentage);
						
						target.setAccomplishedPercentageInTime(accomplishedValuePercentageInTime);
						
						target.persist();
					}
				}
			}
			
			// After a save, the in-memory time spent is reset to the value read from the database.
			_totalTimeSpent = _databaseTotalTimeSpent;
		}
		catch (Exception ex)
		{
			// Every failure reaches callers as PersistException, which keeps the original as its
			// cause.
			throw new PersistException("Nie udało się zapisać encji komunikacji.", ex);
		}
	}
	
	public void recalculateProductScope(boolean forHeader) throws Exception
	{
		// Reviews keep their scope. Otherwise the flag is cleared first so the scope is determined
		// again.
		if(!isReview())
		{
			_didCalculatedScopeList = false;
			determineProductScope(forHeader);
		}
	}
	
	@Override
	public void remove() throws Exception
	{
		this.deleteUserCommunicationTimeLog();
		
		// The flag is set before the save so that the deleting persist runs with it enabled.
		this._splitCommunicationTargets = true;
		
		this.setState(EntityState.Deleted);
		this.persist();
	}
}
