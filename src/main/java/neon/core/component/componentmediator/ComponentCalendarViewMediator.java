/*
 * Connects a CalendarView control to its component. Each view callback becomes an observable
 * action passed to the component, and incoming actions are carried out on the view. The view's
 * visible date range and week mode are reported as entity data, and string attributes are applied
 * to the view or its activity. setObject must store a CalendarView before initialize or doAction
 * run, because getControl only casts the stored _control. The ShowDay and ShowPeriod actions read
 * a Period StartDate, move the view, then remove StartDate from the container component's static
 * data.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnPlanAuditEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.listeners.OnShowOnMap;
import zallatia.controls.calendar.listeners.OnSwitchEmployeeEvent;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.events.OnRefresh;
import zallatia.datasource.IDataSource;

import neon.core.DynamicColumnsManager;
import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;
import neon.core.entity.Period;

public class ComponentCalendarViewMediator extends ComponentControlContainerObjectMediator
{
	/**
	 * These ids, with ComponentColumnLayoutDefinitionId, feed setupDynamicColumns;
	 * ComponentColumnLayoutDefinitionId also selects the data source created in initialize.
	 */
	private static final int SourceId = 15;
	private static final int SourceElementId = 100030;
	private static final int ValueId = 55;
	private static final Integer ComponentColumnLayoutDefinitionId = 177;
	
	/**
	 * Supplied at construction and read in initialize for the week-number setting.
	 */
	private final IControlProperties _controlProperties;

	public ComponentCalendarViewMediator(IControlProperties controlProperties)
	{
		_controlProperties = controlProperties;
	}

	
	@Override
	public void doAction(Action action, EntityData entityData) throws Exception
	{
		CalendarView calendarView = getControl();

		// The base class handles common actions first; the switch runs only when doCommonAction
		// returns false, and any unlisted type throws a translated error.
		if (!doCommonAction(action, entityData))
			switch (ActionType.getType(action.getActionTypeId()))
			{
				case Refresh:
					calendarView.refresh(entityData);
					break;
				case ShowDay:
					showDay(entityData);
					break;
				case ShowPeriod:
					showPeriod(entityData);
					break;
				case ActionTypeSetAlgorithmDefaultValue:
					calculateDefaultValue();
					break;
				default:
					throw new Exception(
							Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
	}

	@Override
	public EntityData getComponentData() 
	{		
		// Each call builds new data from the view's current state: the Period StartDate and
		// EndDate, plus NearbyClients WeekModeOn.
		EntityData entityData = new EntityData();
		
		Entity periodEntity = EntityType.Period.getEntity();
		EntityField startDateField = new EntityField(periodEntity, "StartDate");
		EntityField endDateField = new EntityField(periodEntity, "EndDate");
		
		CalendarView calendarView = getControl();
		// Index 0 is taken as the start and index 1 as the end; an array shorter than two elements
		// throws.
		Date[] dates = calendarView.getCurrentViewDateRange();
		entityData.setValue(startDateField, dates[0]);
		entityData.setValue(endDateField, dates[1]);
		
		Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
		EntityField weekModeOnField = new EntityField(nearbyClientsEntity, "WeekModeOn");

		// WeekModeOn is true only for ViewMode.WeekView; day or other modes give false.
		entityData.setValue(weekModeOnField, calendarView.getViewMode().equals(ViewMode.WeekView));
			
		return entityData;
	}

	
	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void setObject(Object object) throws LibraryException
	{
		// The base class takes the object first; the cast then throws ClassCastException for
		// anything that is not a CalendarView, after super has already run.
		super.setObject(object);
		
		_control = (CalendarView)object;
	}

	@Override
	public void initialize(final IControlContainer containerControl, LayoutData layoutData) throws Exception
	{		
		final CalendarView calendarView = getControl();
		
		// The base initialization runs before any view listener is attached.
		initialize();
		
		// Only a change to visible triggers the reload check; becoming hidden does nothing.
		calendarView.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
		{
			@Override
			public void windowVisibilityChanged(boolean value) throws Exception
			{
				if(value)
				{
					checkRefreshManager();
				}
			}
		});	
		
		calendarView.setOnRefresh(new OnRefresh()
		{
			@Override
			public void refresh() throws Exception
			{
				passActionToComponent(ObservableActionType.Refresh);		
			}
		});
		
		// Before NewEvent is passed, the selected range is stored as the component's static data,
		// so the component can read it while handling the action.
		calendarView.setOnNewEvent(new OnNewEvent()
		{
			@Override
			public void createEvent() throws Exception
			{
				createPeriodEntity();
				
				passActionToComponent(ObservableActionType.NewEvent);
			}
		});
		
		calendarView.setOnSelectedEvent(new OnSelectedEvent()
		{
			@Override
			public void selectedEvent() throws Exception
			{
				passActionToComponent(ObservableActionType.Selected);
			}
		});

		calendarView.setOnCopyMoveEvent(new OnCopyMoveEvent()
		{
			@Override
			public void copyMoveEvent() throws Exception
			{
				passActionToComponent(ObservableActionType.CopyMove);
			}
		});

		calendarView.setOnSwitchEmployeeEvent(new OnSwitchEmployeeEvent()
		{
			@Override
			public void switchEmplyeeEvent() throws Exception
			{									
				passActionToComponent(ObservableActionType.SwitchEmployee);
			}
		});
		
		calendarView.setOnPlanAuditEvent(new OnPlanAuditEvent()
		{
			@Override
			public void planAudit() throws Exception
			{
				passActionToComponent(ObservableActionType.PlanAudit);
			}
		});		
		
		calendarView.setOnShowOnMapEvent(new OnShowOnMap()
		{
			@Override
			public void showOnMap() throws Exception
			{
				passActionToComponent(ObservableActionType.ShowOnMap);
			}
		});	
		
		calendarView.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());
		
		// Registers the back handler on the activity that owns the view's context.
		attachBackClickListener();

		// When no data source is created, the view keeps none and no dynamic columns are
		// registered, but the layout properties below are still applied.
		IDataSource calendarViewDataSource = createDataSource(ComponentColumnLayoutDefinitionId);		
		
		if(calendarViewDataSource != null)
		{
			calendarView.setDataSource(calendarViewDataSource);
			
			setupDynamicColumns();
		}
		
		setLayoutProperties(containerControl, layoutData);
	}

	@Override
	public void setObjectProperty(int parameterType, String value) throws Exception
	{
		Attribute attribute = Attribute.getType(parameterType);
		
		// The base handler gets the first chance; a true result means the attribute was already
		// applied.
		if (setControlProperty(attribute, value))
			return;
		
		CalendarView calendarView = getControl();
		
		switch (attribute)
		{
			case IconAdd:
				// Icon values are image ids given as decimal strings; a non-numeric value throws
				// NumberFormatException.
				Bitmap bitmapAdd = getBitmap(Integer.parseInt(value));
				calendarView.setIconAdd(bitmapAdd);				
				break;
				
			case IconGoto:
				Bitmap bitmapGoto = getBitmap(Integer.parseInt(value));
				calendarView.setIconGoto(bitmapGoto);
				break;
				
			case IconSearch:
				Bitmap bitmapSearch = getBitmap(Integer.parseInt(value));
				calendarView.setIconSearch(bitmapSearch);
				break;
				
			case IconCopyMove:
				Bitmap bitmapCopyMove = getBitmap(Integer.parseInt(value));
				calendarView.setIconCopyMove(bitmapCopyMove);
				break;
				
			case Title:
				((IActivity)_activity).setWindowTitle(value);
				break;
				
			case DisableMenu:
				boolean disableMenu = BooleanTools.getBooleanValue(value);
				calendarView.disableMenu(disableMenu);
				break;
				
			case IconInActionBar:
				ActionBar actionBar = getActivity().getActionBar();
				// The action bar's custom view must implement IActionBarCustomView, or this cast
				// throws.
				IActionBarCustomView customView = (IActionBarCustomView) actionBar.getCustomView();
				int imageId = Integer.parseInt(value);
				Drawable actionBarIco = getDrawable(imageId);
				customView.setIcoImage(actionBarIco);
				break;
				
			default:
				throw new LibraryException(Dictionary.getInstance().translate("57e2975a-b576-4c1b-a562-e7d7e55fce8e", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
		}
	}
	
	/**
	 * Builds a Period from the view's selected start and end dates and sets it as the component's
	 * static data, so the NewEvent handler sees the chosen range.
	 */
	protected void createPeriodEntity() throws Exception
	{		
		CalendarView calendarView = getControl();
		
		Date startDate = calendarView.getSelectedDate();
		Date endDate = calendarView.getSelectedEndDate();
		
		Period period = new Period(startDate, endDate);
		EntityData entityData = new EntityData();
		
		entityData.addEntityElement(period.getEntity(), period);
				
		getComponent().setStaticComponentData(entityData);				
	}
	
	private void attachBackClickListener()
	{
		CalendarView calendarView = getControl();
		Context context = calendarView.getContext();
		
		// The view's context must be an IActivity; any other context throws ClassCastException
		// here.
		IActivity activity = (IActivity) context;
		activity.setOnBackButtonPressed(new OnBackButtonPressed()
		{
			@Override
			public boolean pressed() throws Exception
			{
				// Returns true and passes BackClick only when the component has a command for that
				// action; otherwise it returns false without doing anything.
				boolean result = false;

				IComponent component = getComponent();
				
				result = component.isCommandForAction(ObservableActionType.BackClick.getValue());

				if (result)
					passActionToComponent(ObservableActionType.BackClick);
				
				return result;
			}
		});
	}
	
	/**
	 * Called when the window becomes visible; reloads with the old context data only if
	 * RefreshManager reports that this component needs a reload.
	 */
	private void checkRefreshManager() throws Exception
	{
		IComponent component = getComponent();

		
		if(RefreshManager.getInstance().componentNeedsReload(component))
		{
			CalendarView calendarView = getControl();
			calendarView.refreshWithOldContextData();
		}
	}
	
	private CalendarView getControl()
	{
		return (CalendarView) _control;
	}
	
	/**
	 * Registers the source, element and value ids under layout definition 177 with the shared
	 * DynamicColumnsManager; it is called only after a data source was set.
	 */
	private void setupDynamicColumns()
	{
		DynamicColumnProperties columnProperties = new DynamicColumnProperties(SourceId, SourceElementId, ValueId);
		DynamicColumnsManager.getInstance().addComponentDynamicColumnList(ComponentColumnLayoutDefinitionId, columnProperties);
	}
	
	private void showDay(EntityData entityData) throws Exception
	{
		// Null data or a missing StartDate leaves the view unchanged.
		if(entityData == null)
			return;
		
		Entity periodEntity = EntityType.Period.getEntity();
		EntityField startDateField = new EntityField(periodEntity, "StartDate");
		Date startDate = (Date) entityData.getValue(startDateField);
				
		if(startDate != null)
		{
			CalendarView calendarView = getControl();	
			calendarView.showDay(startDate);
			
			// The consumed StartDate is removed from the container component's static data, not
			// from the entityData argument.
			IContainer container = getComponent().getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData containerComponentData = containerComponent.getStaticComponentData();
			containerComponentData.removeFromDataCollection(periodEntity, "StartDate");
		}		
	}
	
	private void showPeriod(EntityData entityData) throws Exception
	{
		if(entityData == null)
			return;
		
		Entity periodEntity = EntityType.Period.getEntity();
		EntityField startDateField = new EntityField(periodEntity, "StartDate");
		Date startDate = (Date) entityData.getValue(startDateField);
		
		if(startDate != null)
		{
			Entity plannerManagerEntity = EntityType.PlannerManager.getEntity();
			EntityField calendarDefaultSelectedViewTypeField = new EntityField(plannerManagerEntity, "CalendarDefaultSelectedViewType");
			// The view mode id comes from PlannerManager's CalendarDefaultSelectedViewType in the
			// same data; if that field is absent, null is passed to showPeriod as is.
			Integer viewModeId = (Integer) entityData.getValue(calendarDefaultSelectedViewTypeField);
			CalendarView calendarView = getControl();
			calendarView.showPeriod(viewModeId, startDate);
			
			IContainer container = getComponent().getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData containerComponentData = containerComponent.getStaticComponentData();
			// As in showDay, only the StartDate field is removed from the container component's
			// data once the view has moved.
			containerComponentData.removeFromDataCollection(periodEntity, "StartDate");
		}
	}
}
