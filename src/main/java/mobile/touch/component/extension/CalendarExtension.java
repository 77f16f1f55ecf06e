/*
 * Adapts a calendar view to whose activities it shows: the logged-in user's own or another party
 * role's. afterInitialization stores the view and the logged user's party role Id and attaches
 * listeners. Each refresh then decides whether activity operations, the employee switcher and the
 * plan-audit button show, sets the window title and loads workday hours. The data hooks mark the
 * container as having a context when another user is shown, attach holiday days and drop new-event
 * actions for other users. Deleting a day's activities goes through a confirmation dialog and then
 * a background task, and the container's static component data is the state most hooks read and
 * write.
 */
package mobile.touch.component.extension;

import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.SqlDateFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnViewModeChanged;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.activity.ActivityModificationRepository;
import mobile.touch.repository.holiday.HolidayRepository;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.CalendarEventsManager;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.entity.ContainerProperties;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class CalendarExtension extends BaseComponentCustomExtension
{
	/**
	 * Key used both as the field name on the PartyRole entity and as the mapping when reading the
	 * party role Id from data collections.
	 */
	private static final String PartyRoleIdMapping = "Id";
	
	/**
	 * User-facing texts are resolved once, when the class loads; the first argument is the
	 * dictionary lookup key and the second the fallback text.
	 */
	private static final String CalendarTranslate = Dictionary.getInstance()
			.translate("3f71507c-6d8d-4481-a7a8-6ce213d73029", "Kalendarz", ContextType.UserMessage);
	
	private static final String CloseText = Dictionary.getInstance()
			.translate("c50942a3-4eb8-4566-bb7c-6b7f29084705", "Zamknij", ContextType.UserMessage);
	
	private static final String DeleteText = Dictionary.getInstance()
			.translate("766b8c5a-d87c-4ff1-8def-7d57f91ac15c", "Usuń", ContextType.UserMessage);
	
	private static final String NoAllActivitiesRemovedMessage = Dictionary.getInstance()
			.translate("3e6ba796-a914-47e4-a9bf-7f6e928de923", "Nie wszystkie aktywności zostały usunięte.", ContextType.UserMessage);
	
	private static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();
	
	private static final String RemoveAllActivitiesMessage = Dictionary.getInstance()
			.translate("28eb0e6f-0a56-47c4-be24-077a2deca9f2", "Czy chcesz usunąć aktywności z wybranego dnia?", ContextType.UserMessage);
	
	private static final String RemoveAllActivitiesTitle = Dictionary.getInstance()
			.translate("8a30ec12-b3e7-4358-b48e-700d2e858bda", "Usuwanie aktywności", ContextType.UserMessage);
	
	/**
	 * Calendar view taken from the component's object mediator in afterInitialization; every other
	 * method assumes it is already set.
	 */
	private CalendarView _control;
	
	/**
	 * Repositories are created on first use in afterRefresh and kept for later refreshes.
	 */
	private PartyRelationshipRepository _partyRelationshipRepository;

	private PartyRoleRepository _partyRoleRepository;

	/**
	 * Party role Id of the logged user, read from global component data in afterInitialization;
	 * the visibility checks call equals on it, so they need it non-null.
	 */
	private Integer _loggedUserId;

	private TaskPartyList _taskPartyListRepository;
	
	/**
	 * Confirmation dialog built on the first delete request and reused afterwards.
	 */
	private MessageDialog _removeAllActivitiesDialog;

	/**
	 * Cached maps parameter value; null means it has not been read yet.
	 */
	private Integer _mobileAppMaps;
	
	/**
	 * Registered with the view in afterInitialization so that each view mode change re-evaluates
	 * the remove-all button.
	 */
	private OnViewModeChanged _onViewModeChanged = new OnViewModeChanged()
	{

		@Override
		public void viewModeChanged(ViewMode viewMode) throws Exception
		{
			CalendarExtension.this.afterViewModeChanged();
		}
	};

	/**
	 * Action button handler of the confirmation dialog; it starts the deletion for the selected
	 * day.
	 */
	private OnClickListener _onYesClickListener = new OnClickListener()
	{

		@Override
		public boolean onClick(View view) throws Exception
		{
			CalendarExtension.this.removeActivititesForDay();

			return true;
		}
	};

	/**
	 * Runs after each Refresh action and finds the shown party role, then derives visibility from
	 * it. With logged user 5 and shown role 7, operations are hidden, the title becomes role 7's
	 * name and the plan-audit search runs. With no role, the dictionary calendar title is used and
	 * the plan-audit button stays hidden.
	 */
	private void afterRefresh() throws Exception
	{
		boolean visible;
		
		EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();
		
		Entity containerProperties = EntityType.ContainerProperties.getEntity();
		ContainerProperties contextData = (ContainerProperties) componentData.getFirstElement(containerProperties);

		Integer partyRoleId;
		String partyRoleName;

		// A ContainerProperties element exists after an employee switch (see beforeOnActionsDone)
		// and carries the chosen role directly.
		if (contextData != null)
		{
			partyRoleId = contextData.getPartyRoleId();
			partyRoleName = contextData.getPartyRoleName();
		}
		else
		{
			// Without that element, the IsWithContext flag written in afterProcessComponentData
			// tells whether a specific party role is in context.
			Object partyRoleIdMappingValue = componentData.getValue(containerProperties, "IsWithContext");

			if (partyRoleIdMappingValue != null && partyRoleIdMappingValue.equals(true))
			{
				if (this._partyRoleRepository == null)
				{
					this._partyRoleRepository = new PartyRoleRepository(null);
				}

				// The role Id comes from the PartyRole data collection; a null Id leaves the name
				// null and counts as the logged user below.
				partyRoleId = (Integer) componentData.getEntityValueFromDataCollection(PartyRoleIdMapping, PartyRoleEntity);

				if (partyRoleId == null)
				{
					partyRoleName = null;
				}
				else
				{
					partyRoleName = this._partyRoleRepository.getPartyRoleName(partyRoleId);
				}

				// With a fixed role in context, the employee cannot be changed.
				this._control.hideEmployeeChange();
			}
			else
			{
				partyRoleId = null;
				partyRoleName = null;

				if (this._partyRelationshipRepository == null)
				{
					this._partyRelationshipRepository = new PartyRelationshipRepository(null);
				}

				// The switcher is hidden unless the relationship repository reports that the
				// logged user supports any users.
				if (this._partyRelationshipRepository.supportsAnyUsers(this._loggedUserId) == false)
				{
					this._control.hideEmployeeChange();
				}
			}
		}

		// A null role means the user's own calendar, so operations stay enabled.
		visible = partyRoleId == null || this._loggedUserId.equals(partyRoleId);

		this._control.setVisibledActivityOperations(visible);

	    String title;
	    
		if (visible)
		{
			title = CalendarTranslate;
		}
		else
		{
			title = partyRoleName;
		}
		
		IContainerWindow containerWindow = this.getComponent().getContainer().getContainerWindow();
        
        containerWindow.setWindowTitle(title);
		
        // Stays false for the user's own calendar; for another role it becomes true at the first
        // possible audit communication that passes both checks below.
        boolean planAuditButtonVisible = false;

		if (visible == false)
		{
			if (this._taskPartyListRepository == null)
			{
				this._taskPartyListRepository = new TaskPartyList(null);
			}

			ActivityModificationRepository activityModicationsRepository = new ActivityModificationRepository(null);
			
			List<HashMap<String, Object>> possibleAuditCommunications = activityModicationsRepository.findPossibleAuditCommunications();
			
			if (possibleAuditCommunications != null)
			{
				Iterator<HashMap<String, Object>> iterator = possibleAuditCommunications.iterator();

				// The loop stops at the first entry that passes, so later entries are not
				// evaluated.
				while (iterator.hasNext() && !planAuditButtonVisible)
				{
					HashMap<String, Object> mapElement = iterator.next();
					
					// An entry without an availability Id counts as addressed to the user.
					boolean addressation = true;
					
					Integer actionDefinitionAvailabilityId = (Integer)mapElement.get("ActionDefinitionAvailabilityId");
					
					if (actionDefinitionAvailabilityId != null)
					{
						addressation = this._taskPartyListRepository.checkAddressation(actionDefinitionAvailabilityId, this._loggedUserId);
					}

					// A missing rule set Id or an unknown rule set counts as passing, and the rule
					// is evaluated only for addressed entries.
					boolean rule = true;
					
					if (addressation)
					{
						Integer availableRuleSetId = (Integer)mapElement.get("AvailabilityRuleSetId");
						
						if (availableRuleSetId != null)
						{
							RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availableRuleSetId);
							
							if (ruleSet != null)
							{
								rule = ruleSet.evaluate(null);
							}
						}
					}
					
					if (addressation && rule)
					{
						planAuditButtonVisible = true;
					}
					else 
					{
						planAuditButtonVisible = false;
					}
				}
			}
		}
		
		this._control.setPlanAuditButtonVisible(planAuditButtonVisible);
		
		// Workday hours are re-read from app parameters on every refresh.
		setupWorkdayHours();
	}

	/**
	 * Applies the same visibility rule as afterRefresh, but reads the role only from
	 * ContainerProperties and ignores the IsWithContext path; it drives the remove-all button
	 * after a view mode change.
	 */
	private void afterViewModeChanged() throws Exception
	{
		EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

		Entity containerProperties = EntityType.ContainerProperties.getEntity();
		ContainerProperties contextData = (ContainerProperties) componentData.getFirstElement(containerProperties);

		Integer partyRoleId = contextData != null ? contextData.getPartyRoleId() : null;

		boolean visible = partyRoleId == null || this._loggedUserId.equals(partyRoleId);

		this._control.setRemoveAllVisibility(visible);
	}

	/**
	 * Makes a new repository on each call; afterProcessComponentData calls it on every Refresh.
	 */
	private SparseArray<GregorianCalendar> getHolidayDay() throws Exception
	{
		HolidayRepository holidayRepository = new HolidayRepository();
		return holidayRepository.getHolidayDay();
	}

	/**
	 * Deletes the logged user's activities for the view's selected date off the UI thread. A
	 * progress indicator is shown first and dismissed in onPostExecute. The view is then refreshed
	 * with its old context data, and an information dialog appears when the repository reports
	 * that not everything was removed.
	 */
	private void removeActivititesForDay() throws Exception
	{
		final ActivityModificationRepository amr = new ActivityModificationRepository(null);
		
		final IActivity activity = (IActivity) this._control.getContext();
		
		activity.showProgress();
		
		AsyncTask<Void, Void, Boolean> deleteActivitiesTask = new AsyncTask<Void, Void, Boolean>() 
        {
	    	// Holds an exception from either phase so that it is reported once, on the UI thread,
	    	// through ExceptionHandler.
	    	Exception _exception;
	    	
	        @Override
	        protected Boolean doInBackground(Void... params) 
	        {
	        	// Stays false if the delete throws; the exception path then skips the refresh and
	        	// the dialog.
	        	Boolean result = false;
	        	
	        	try
	        	{
	        		// The selected date is read inside the background task and wrapped in the
	        		// library Date by its millisecond time.
	        		result = amr.deleteUserActivitiesForDay(_loggedUserId, new Date(_control.getSelectedDate().getTime()));
	        	}
	        	catch (Exception e)
	        	{
	            	_exception = e;
				}
	        	
	        	return result;
	        }

	        @Override
	        protected void onPostExecute(Boolean removedAll)
	        {
	            super.onPostExecute(removedAll);
	            
	            activity.dismissProgress();

	            if (_exception == null)
	            {
	            	try
					{
						// The refresh runs whether or not everything was removed, so a partly
						// cleared day is shown up to date.
						_control.refreshWithOldContextData();

						if (!removedAll)
						{
							MessageDialog messageDialog = new MessageDialog();
							
							messageDialog.createDialog(_control.getContext(), RemoveAllActivitiesTitle, NoAllActivitiesRemovedMessage);
							messageDialog.setCancelButtonText(CloseText);
							messageDialog.showDialog();
						}
	            	}
					catch (Exception e)
					{
						_exception = e;
					}
	            }

	            if (_exception != null)
	            {
	            	ExceptionHandler.handleException(_exception);
	            }
	        }
	    };

	    deleteActivitiesTask.execute();
	}

	/**
	 * Defaults are 8 to 16, and each bound is replaced by the hour of its app parameter when that
	 * parameter has a value. If the end is not after the start, the end moves 8 hours later and is
	 * capped at 24: start 10 with end 10 gives 18, and start 18 with end 17 gives 24.
	 */
	private void setupWorkdayHours()
			throws Exception
	{
		int workdayStart = 8;
		int workdayEnd = 16;
		
		// Parameter 185 is read as the day start and 186 as the day end; each value is parsed as
		// an SQL date and only its hour is used.
		IAppParameterValue calendarDayStartParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(185));
		
		if (calendarDayStartParameterValue.hasValue()) 
		{
			workdayStart = SqlDateFormatter.parse(calendarDayStartParameterValue.getValue()).getHours();
		}
		
		// The start is applied before the end is read and adjusted.
		this._control.setWorkdayStartHour(workdayStart);
		
		IAppParameterValue calendarDayEndParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(186));
		
		if (calendarDayEndParameterValue.hasValue()) 
		{
			workdayEnd = SqlDateFormatter.parse(calendarDayEndParameterValue.getValue()).getHours();
		}
		
		if (workdayEnd <= workdayStart)
		{
			workdayEnd += 8;
			
			if (workdayEnd > 24)
			{
				workdayEnd = 24;
			}
		}
		
		this._control.setWorkdayEndHour(workdayEnd);
	}

	public CalendarExtension(IComponent component)
		{
			super(component);
		}

	/**
	 * Only Refresh triggers work here; other actions are ignored.
	 */
	@Override
	public void afterAction(EntityData actionData, int action) throws Exception
	{
		if (action == ActionType.Refresh.getValue())
		{
			this.afterRefresh();
		}
	}

	/**
	 * Must run before the other hooks, because it stores the view and the logged user's Id that
	 * they use. Visibility compares the container's PartyRole Id with the user's. The view mode
	 * and delete listeners and a calendar events manager are attached to the view, and the
	 * show-on-map item follows the maps parameter.
	 */
	@Override
	public void afterInitialization() throws Exception
	{
		ComponentObjectMediator objectMediator = this._component.getComponentObjectMediator();
		this._control = (CalendarView) objectMediator.getObject();
		
		EntityData componentData = this._component.getContainer()
			.getContainerComponent().getStaticComponentData();
		
		Integer partyRoleId = (Integer) componentData.getEntityValueFromDataCollection(PartyRoleIdMapping, PartyRoleEntity);
		
		EntityData globalEntityData = this._component.getGlobalComponentData();
		this._loggedUserId = (Integer) globalEntityData.getEntityValueFromDataCollection(PartyRoleIdMapping, PartyRoleEntity);
		
		boolean visible = partyRoleId == null || this._loggedUserId.equals(partyRoleId);

		this._control.setExtensionOnViewModeChanged(this._onViewModeChanged);
		this._control.setVisibledActivityOperations(visible);
		this._control.setOnDeleteActivities(this._onDeleteActivities);
		
		boolean mobileAppMaps = this.mobileAppMapsParameterValue();
		
		this._control.setShowOnMapItemVisibility(mobileAppMaps);
		
		this._control.setCalendarEventManager(new CalendarEventsManager());
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	/**
	 * Returns null in every branch; changes go straight into the passed entityData and, for
	 * Refresh, also into the container's static data.
	 */
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData entityData)
			throws Exception
	{
		if (action.getActionTypeId() == ObservableActionType.Refresh.getValue())
		{
			EntityData containerComponentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

			Entity containerProperties = EntityType.ContainerProperties.getEntity();
			Object partyRoleIdMappingValue = containerComponentData.getValue(containerProperties, "IsWithContext");

			// An existing true flag is copied into the processed data so that the refreshed data
			// keeps the context.
			if (partyRoleIdMappingValue != null && partyRoleIdMappingValue.equals(true))
			{
				entityData.setValue(containerProperties, "IsWithContext", partyRoleIdMappingValue);
			}
			else if (partyRoleIdMappingValue == null)
			{
				Entity appUser = EntityType.AppUserDef.getEntity();
				Integer partyRoleId = (Integer) containerComponentData.getEntityValueFromDataCollection(PartyRoleIdMapping, appUser);

				boolean visible = partyRoleId == null || this._loggedUserId.equals(partyRoleId);

				if (visible == false)
				{
					entityData.setValue(containerProperties, "IsWithContext", true);
					containerComponentData.setValue(containerProperties, "IsWithContext", true);
					entityData.setValue(PartyRoleEntity, PartyRoleIdMapping, partyRoleId);
					containerComponentData.setValue(PartyRoleEntity, PartyRoleIdMapping, partyRoleId);
				}
			}

			// Holiday days are loaded and attached on each refresh.
			SparseArray<GregorianCalendar> holidayDays = this.getHolidayDay();
			entityData.setValue(containerProperties, "HolidayDays", holidayDays);
		}
		else if (action.getActionTypeId() == ObservableActionType.NewEvent.getValue())
		{
			// For a new event, the PartyRole Id is set to null when it equals the logged user's
			// Id; other Ids are left as they are.
			Integer processPartyRoleId = (Integer) entityData.getEntityValueFromDataCollection(PartyRoleIdMapping, PartyRoleEntity);

			if (processPartyRoleId != null && processPartyRoleId.equals(this._loggedUserId))
			{
				entityData.setValue(PartyRoleEntity, PartyRoleIdMapping, (Integer)null);
			}
		}
		else if (action.getActionTypeId() == ObservableActionType.ShowOnMap.getValue())
		{
			// Showing on map sets both hide flags of the nearby-clients entity to 1.
			Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
			
			entityData.setValue(nearbyClientsEntity, "UIHideNearbyClientsLayer", 1);
			entityData.setValue(nearbyClientsEntity, "UIHideSuggestedClientsLayer", 1);
		}

		return null;
	}

	@Override
	public void beforeAction(EntityData contextData, Action clickedAction) throws Exception
	{
	}

	/**
	 * Runs before the collected actions execute and may change the list. SwitchEmployee is checked
	 * first, and if it is present, NewEvent is not examined.
	 */
	@Override
	public void beforeOnActionsDone(List<Integer> actions) throws Exception
	{
		if (actions.contains(ObservableActionType.SwitchEmployee.getValue())) 
		{
			EntityData staticComponentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

			Entity containerProperties = EntityType.ContainerProperties.getEntity();
			ContainerProperties contextData = (ContainerProperties) staticComponentData.getFirstElement(containerProperties);
			
			// Ensures that a ContainerProperties element with a null role exists, so afterRefresh
			// reads the role from it instead of taking the IsWithContext path.
			if (contextData == null)
			{
				contextData = new ContainerProperties();
				contextData.setPartyRoleId(null);
				
				staticComponentData.addEntityElement(containerProperties, contextData);
			}
		}    
		else if (actions.contains(ObservableActionType.NewEvent.getValue()))
		{
			EntityData staticComponentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

			Entity containerProperties = EntityType.ContainerProperties.getEntity();
			ContainerProperties contextData = (ContainerProperties) staticComponentData.getFirstElement(containerProperties);
			
			Integer partyRoleId = contextData != null ? contextData.getPartyRoleId() : null;
			
			// Without ContainerProperties, the role comes from the PartyRole data only when
			// IsWithContext is true.
			if (contextData == null) 
			{
				Object partyRoleIdMappingValue = staticComponentData.getValue(containerProperties, "IsWithContext");

				if (partyRoleIdMappingValue != null && partyRoleIdMappingValue.equals(true))
				{
					partyRoleId = (Integer) staticComponentData.getEntityValueFromDataCollection(PartyRoleIdMapping, PartyRoleEntity);
				}
			}
			
			boolean isCurrentUser = partyRoleId == null || this._loggedUserId.equals(partyRoleId);
			
			if (isCurrentUser == false)
			{
				// indexOf finds the position and remove(int) deletes by position, not by value, so
				// only the first NewEvent entry is removed.
				int indexOfNewEvent = actions.indexOf(ObservableActionType.NewEvent.getValue());
				
				if (indexOfNewEvent >= 0)
				{
					actions.remove(indexOfNewEvent);
				}
			}
		}
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData actionData, int actionId)
	{
	}
	
    /**
     * Reads parameter 202 once and caches it in _mobileAppMaps, with a null value defaulting to 1.
     * Returns true only when the number is 1, so a value of 2 hides the show-on-map item. A
     * non-numeric value makes parseInt throw NumberFormatException and leaves the cache null.
     */
    public boolean mobileAppMapsParameterValue() throws Exception
    {
    	if (this._mobileAppMaps == null)
    	{
	    	IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(202));

			if (value.getValue() != null)
			{
				String valueString = value.getValue();

				this._mobileAppMaps = Integer.parseInt(valueString);
			}
			else
			{
				this._mobileAppMaps = 1;
			}
    	}
        
        boolean visible = this._mobileAppMaps == 1;
        
        return visible;
    }
    
    /**
     * Called by the view when deletion of all activities is requested. The dialog is built on
     * first use with the view's context and then reused, and deletion happens only through its
     * action button.
     */
    private OnDeleteAllActivities _onDeleteActivities = new OnDeleteAllActivities() 
	{	
		@Override
		public void deleteActivitiesForUserAndDay() throws Exception 
		{
			if (_removeAllActivitiesDialog == null) 
			{
				_removeAllActivitiesDialog = new MessageDialog();
				
				_removeAllActivitiesDialog.createDialog(_control.getContext(), RemoveAllActivitiesTitle, RemoveAllActivitiesMessage);
				_removeAllActivitiesDialog.setActionButtonText(DeleteText);
				_removeAllActivitiesDialog.setActionButtonListener(_onYesClickListener);
			}
			
			_removeAllActivitiesDialog.showDialog();
		}
	};
}
