package mobile.touch.domain.entity.communication;

import android.content.Context;
import zallatia.common.Date;
import zallatia.common.GpsJobComplete;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.calendar.items.ICalendarEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.domain.entity.task.TaskPriority;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

public class Communication extends AttributeSupportBaseEntityElement
    implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent 
{
    private final static String DateReqErrorMessageStart;

    private final static String DateReqErrorMessageEnd;
    
    private final static String DateFormatErrorMessage;

    private final static String DateEndMinError;

    private final static String DateEndMaxError;

    private final static String DateStartMinError;

    private final static String DateStartMaxError;

    private final static String StartDateRangeValueErrorMessage;

    private final static String EndDateRangeValueErrorMessage;
    
    private final static String WaringApprovedDayMessage;

    private TaskPriority _taskPriority;

    private CommunicationDefinition _communicationDefinition;

    private CommunicationLack _communicationLack;
    
    private ActivityModification _activityModification;
    
    private List<ProductScope> _productScopeList;
    
    private ProductScopeRepository _productScopeRepository;
    
    private CommunicationRepository _communicationRepository;

    private TaskContext _contextProxy;
    
    private boolean _dayApproved;
    private boolean _autoCompletePlannedEndDate;
    private int _communicationId;
    private Integer _taskPriorityId;
    private Date _datePlannedStart;
    private Date _datePlannedEnd;
    private Date _datePlannedStartInitiated;
    private Date _datePlannedEndInitiated;
    private Integer _direction;
    private boolean _isAdditionalActivity;
    private Integer _totalTimeSpent;
    private boolean _plannedDateModified;
    
    /**
     * Retrieve task priority.
     * @throws Exception Exception.
     */
    private void loadTaskPriority() 
    	throws Exception
    {
        // A null id clears the priority without a lookup.
        _taskPriority = _taskPriorityId == null
            ? null
            : TaskPriority.find(_taskPriorityId.intValue());
    }

    /**
     * Realization dates follow the planned dates only while in progress or now closed, and only
     * when the definition allows manual date changes.
     */
    private void modifyRealizationEndDate()
        throws Exception
    {
    	if (inProgressOrNowClosed() == true && realizationDatesVisible() == true)
    	{
    		setDateCompleted(_datePlannedEnd);
    	}
    }
    
    private void modifyRealizationStartDate()
    	throws Exception
    {
    	if (inProgressOrNowClosed() == true && realizationDatesVisible() == true)
    	{
    		setDateInitiated(_datePlannedStart);
    	}
    }
    
    /**
     * Starts the GPS check at most once until it is reset. Returns false, without starting
     * anything, when there is no GPS support or a run has already started. Otherwise returns
     * whether a blocking task exists.
     */
    private boolean processGpsSupportJob(Context context, final GpsJobComplete gpsJobComplete) throws Exception
    {
        boolean result = false;
        GpsSupport gpsSupport = this.getGpsSupport();
        
        if (gpsSupport == null || this.didGpsSupportStarted() == true)
        {
            return false; 
        }
        
        gpsSupport.setContext(context);
        
        // sprawdzenie czy istnieje zadanie blokujące
        result = gpsSupport.existsBlockingTask();
        // The flag is set before process() runs, so a second call made meanwhile returns false
        // early. It is cleared only by terminate() below, so without a blocking task it stays set.
        this.setDidGpsSupportStarted(true);
        
        GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);
        
        if (result == true)
        {
        	// The completion callback is installed only when a blocking task exists. Terminating
        	// clears the started flag so a later call can run the check again.
        	gpsProcessor.setGpsJobComplete(new GpsJobComplete()
            {
				@Override
				public void terminate() throws Exception
				{
					Communication.this.setDidGpsSupportStarted(false);
					if (gpsJobComplete != null)
					{
						gpsJobComplete.terminate();
					}
				}
				
				// Deliberately empty; the caller is not notified for background continuation.
				@Override
				public void continueInBackground() throws Exception
				{
				}
				
				@Override
				public void complete() throws Exception
				{
					if (gpsJobComplete != null)
					{
						gpsJobComplete.complete();
					}
				}
			});
        }
        gpsProcessor.process();
        
        // The processor is registered with the activity only when the context is a TouchActivity;
        // other contexts just run it.
        if (context instanceof TouchActivity)
        {
        	TouchActivity activity = (TouchActivity)context; 
        	activity.addGpsSupport(gpsProcessor);
        }
        
        return result;
    }
    
    /**
     * Only the value 1 counts as allowed.
     */
    private boolean realizationDatesVisible()
    {
    	return _communicationDefinition.getUICanManuallyModifyDates() == 1; 
    }

    private void refreshAttributesBehaviors()
    {
    }

    /**
     * Recomputed only when a start exists and auto-completion is on. The value from
     * calculateDatePlannedEnd is added as minutes, e.g. start 10:00 plus 90 gives 11:30.
     */
    private void refreshDateEnd()
    	throws Exception
    {
        if (_datePlannedStart != null && this._autoCompletePlannedEndDate)
        {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(_datePlannedStart);
            calendar.add(Calendar.MINUTE, calculateDatePlannedEnd());
            
            setDatePlannedEnd(new Date(calendar.getTime()));
        }
    }
    
    /**
     * Deletes the scopes of the current list whose ids are absent from the new list. Example:
     * current {1, 2, 3}, new {2, 3, 4} deletes {1}. An empty new list deletes every current scope.
     */
    private void removeUnnecesseryProductScope(List<ProductScope> contracts) 
			throws Exception 
	{
		// With no current scopes there is nothing to delete, and the repository is not created.
		if(this._productScopeList == null || this._productScopeList.isEmpty()) return;
		
		List<Integer> productScopeToDelete = new ArrayList<Integer>();
		List<Integer> productScopeList = new ArrayList<Integer>();
		for(ProductScope productScope : this._productScopeList)
		{
			productScopeList.add(productScope.getProductScopeId());
		}
		List<Integer> newProductScopeList = new ArrayList<Integer>();
		for(ProductScope contract : contracts)
		{
			newProductScopeList.add(contract.getProductScopeId());
		}
		
		for(Integer productScopeId : productScopeList)
		{
			if(!newProductScopeList.contains(productScopeId)) productScopeToDelete.add(productScopeId);
		}
		if(this._productScopeRepository == null) this._productScopeRepository = new ProductScopeRepository(null);
		_productScopeRepository.deleteScopes(productScopeToDelete);
	}
    
    private void setTruePlannedDateModified()
    {
    	if(_plannedDateModified == false)
			_plannedDateModified = true;
    }
    
    /**
     * Keeps a single modification object and retargets it instead of creating a new one per
     * change.
     */
    private void setupActivityModificationRepository(Date newStartDate, Date newEndDate)
    {
    	if(_activityModification == null)
    	{
    		_activityModification = new ActivityModification(this, newStartDate, newEndDate);
    	}
    	else
    	{
    		_activityModification.setTargetStartDate(newStartDate);
    		_activityModification.setTargetEndDate(newEndDate);
    	}
    }
    
	/**
	 * Approval is evaluated over the planned start to end range.
	 */
	private void updateDayApproved() 
			throws Exception{
		_dayApproved = _communicationRepository.isDayApproved(_datePlannedStart, _datePlannedEnd);
	}
	
	/**
	 * Can only set the additional-activity flag, never clear it. It applies only when the status
	 * actually changes, both planned dates exist, and now lies strictly between planned start and
	 * end.
	 */
	private void updateIsAdditionalActivityFlag( Integer sourceCommunicationStatusId, 
												 Integer targetCommunicationStatusId )
			throws Exception
	{
		if ( sourceCommunicationStatusId != null &&
				targetCommunicationStatusId != null &&
			 sourceCommunicationStatusId.compareTo( targetCommunicationStatusId ) != 0 &&
			 _datePlannedStart != null &&
			 _datePlannedEnd != null )
		{
			Date currentDate = new Date();
			
			if ( _datePlannedStart.compareTo( currentDate ) < 0 &&
				 _datePlannedEnd.compareTo( currentDate ) > 0 )
			{
				boolean isTargetStatusAccepted;
				boolean isTargetStatusInProgress;
				boolean isTargetStatusExecuted;
				boolean isCurrentDayApproved;
				boolean isCurrentStatusOnlyNew;
				
				List<StatusMarkerDefinition> currentStatusMarkers;				
				List<StatusMarkerDefinition> targetStatusMarkers;

				currentStatusMarkers = getStatusMarker( sourceCommunicationStatusId );
				targetStatusMarkers = getStatusMarker( targetCommunicationStatusId );

				List<StatusMarkerDefinition> validMarkers = new ArrayList<StatusMarkerDefinition>( 2 );

				validMarkers.add( StatusMarkerDefinition.New );
				validMarkers.add( StatusMarkerDefinition.CanDelete );

				// "Only new" means the source status has the New marker and no marker other than
				// New or CanDelete.
				isCurrentStatusOnlyNew =
					StatusMarkerDefinition.containsMarkerDefinition(currentStatusMarkers, StatusMarkerDefinition.New) &&
						!StatusMarkerDefinition.containsOtherMarkerDefinition(currentStatusMarkers, validMarkers);
				
				isTargetStatusAccepted = StatusMarkerDefinition.containsMarkerDefinition( 
					targetStatusMarkers,
					StatusMarkerDefinition.Accepted );

				isTargetStatusInProgress = StatusMarkerDefinition.containsMarkerDefinition( 
						targetStatusMarkers,
						StatusMarkerDefinition.InProgress );

				isTargetStatusExecuted = StatusMarkerDefinition.containsMarkerDefinition( 
						targetStatusMarkers,
						StatusMarkerDefinition.Executed );

			    // Approval is checked for today, not for the planned range used in
			    // updateDayApproved.
			    isCurrentDayApproved = _communicationRepository.isDayApproved(currentDate, currentDate);
			    
			    if (_isAdditionalActivity == false && 
			    	 isCurrentDayApproved == true && 
			    	 isCurrentStatusOnlyNew == true && 
			    	 (isTargetStatusAccepted == true || isTargetStatusInProgress == true || isTargetStatusExecuted == true))
			    {	
					_isAdditionalActivity = true;
			    }
			}
		}
	}
	
	/**
	 * A null total starts from zero. A null reading time is unboxed and throws
	 * NullPointerException.
	 */
	private void updateTotalTimeSpent(Integer communicationReadingTime) 
	{
		if  (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}
		_totalTimeSpent += communicationReadingTime;
	}

    /**
     * A saved communication (_communicationId > 0) gets per-field behaviors from its status
     * markers. An unsaved one only gets Outcome, Direction and the lack reason behavior.
     */
    private void validateControlActivity() throws Exception 
    {
    	List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
    	List<Behavior> communicationLackBehavior = getCommunicationLackBehavior(statusMarkerDefinitions);
    	
    	if(_communicationId > 0)
    	{
			PropertyBehavior contextBehavior = new PropertyBehavior("PartyRoleContext",
					getNewAndUserCreatorBehavior(statusMarkerDefinitions, false));  
			if (_contextProxy != null)
			{
				_contextProxy.setPartyRoleContextBehavior(contextBehavior);
			}
			
			this.onPropertyBehaviorChange(new PropertyBehavior("CustomerPartyRoleId",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, true)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Context",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			this.onPropertyBehaviorChange(new PropertyBehavior("TaskPriorityId",
																			getNewOrAcceptedAndUserCreatorBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Subject",
																			getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Content",
																			getNotClosedOrClosedAndChangedUserAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Outcome",
																			getExecutedOrNotExecutedBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("ToAddressId",
																			getNotClosedOrClosedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("DatePlannedStart",
																			getNewPosAcceptedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("DatePlannedEnd",
																			getNewPosAcceptedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
																			
			// Direction is editable only for bi-directional definitions; otherwise it is
			// read-only.
			if(getCommunicationDefinition().getIsBiDirectional() == 1)
			{
				this.onPropertyBehaviorChange(new PropertyBehavior("Direction", 
																				getNewAndUserCreatorBehavior(statusMarkerDefinitions, false)));
			}
			else
			{
				this.onPropertyBehaviorChange(new PropertyBehavior("Direction",
																				getReadOnlyBehavior()));
			}
			if(_communicationLack != null)
			{
				_communicationLack.setCommunicationLackReasonIdBehavior(communicationLackBehavior);
            }
        }
		else
		{  					
			this.onPropertyBehaviorChange(new PropertyBehavior("Outcome", 
																			getExecutedOrNotExecutedBehavior(statusMarkerDefinitions)));
			this.onPropertyBehaviorChange(new PropertyBehavior("Direction", getBiDirectionalBehavior()));
			if(_communicationLack != null)
			{
				_communicationLack.setCommunicationLackReasonIdBehavior(communicationLackBehavior);
            } 
		}
        // FromAddressId is editable only for incoming communications. A null or other direction
        // makes it read-only and not required.
        if (_direction != null && _direction.equals(CommunicationDirection.Incoming.getValue()))
		{
			this.onPropertyBehaviorChange(new PropertyBehavior("FromAddressId", 
					getNotClosedOrClosedAndChangedUserOwnerAuthor(statusMarkerDefinitions)));
		}
		else
		{
			this.onPropertyBehaviorChange(new PropertyBehavior("FromAddressId",
					getReadOnlyAndNotRequiredBehavior()));
		}
    }
    
    /**
     * The approved-day check runs only when the day is approved and the edit parameter equals
     * -3329. The date range check then runs only if that check passed or was skipped. When it was
     * skipped, an incorrect incoming result is returned unchanged.
     */
    private PropertyValidation validateDatePlannedEnd(Date datePlannedStart, Date datePlannedEnd,
			String propertyName, PropertyValidation result, Integer datePlannedEditParameterValue) 
			throws Exception {
    	
		if(_dayApproved && 
				(datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3329)))
		{
			result = EntityValidationHelper.validateDateDay(this, propertyName,
					WaringApprovedDayMessage, datePlannedEnd,
					_datePlannedEndInitiated, true);
		}
		
		if(result == null || result.isCorrect())
		{
			result = EntityValidationHelper.validateDate(this, propertyName, datePlannedEnd, 
					datePlannedStart, true, DateReqErrorMessageEnd, DateFormatErrorMessage, 
					true, DateEndMinError, DateEndMaxError, EndDateRangeValueErrorMessage);
		}
		
		return result;
    }
    
	/**
	 * Same order as validateDatePlannedEnd, with start and end swapped and false passed where the
	 * end validation passes true.
	 */
	private PropertyValidation validateDatePlannedStart(Date datePlannedStart, Date datePlannedEnd,
			String propertyName, PropertyValidation result, Integer datePlannedEditParameterValue)
			throws Exception {
    	
		if(_dayApproved && 
				(datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3329)))
		{
			result = EntityValidationHelper.validateDateDay(this, propertyName,
					WaringApprovedDayMessage, datePlannedStart,
					_datePlannedStartInitiated, true);
		}
    	
		if(result == null || result.isCorrect())
		{
			result = EntityValidationHelper.validateDate(this, propertyName, datePlannedStart, 
					datePlannedEnd, false, DateReqErrorMessageStart, DateFormatErrorMessage, 
					true, DateStartMinError, DateStartMaxError, StartDateRangeValueErrorMessage); 
		}
		
		return result;
    }
	
}
