/*
 * Drives a list of today's activities: before each refresh it rebuilds a route temp table through
 * RAOManager, using a search distance taken from the coordinates of customers with communications
 * planned for today, and after each refresh it adds a car event row (day begin or end) and a
 * replication reminder row to the list's data. On click it rewrites the component's collecting
 * data relations so the next container loads an existing entity or creates a new one for the
 * clicked row. afterInitialization must run first, because it captures the MultiRowList and wraps
 * its visibility listener, and column indexes are resolved lazily, once, by createIndexes. While
 * the window is visible, a daemon timer checks every five minutes, on the UI thread, whether to
 * run a Refresh action. That happens when the reminder state has changed, when more than an hour
 * has passed since _startDate, or when the replication screen was opened from the reminder row.
 */
package mobile.touch.component.extension;

import android.app.Activity;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentDataRelationship;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.Location;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.domain.entity.carevent.CarEventStereotype;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.reminder.ReminderMethod;
import mobile.touch.domain.entity.task.TaskPriority;
import mobile.touch.repository.carevent.CarEventRepository;
import mobile.touch.repository.carevent.CarEventTypeListRepository;

import neon.core.StaticContainer;
import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

/**
 * Custom extension of a list component that adds synthetic rows to the list's data and redirects
 * row clicks to the matching entity; all state lives in the instance fields below and is shared
 * between action callbacks and the timer's UI-thread task.
 */
public class ActivityListForTodayExtension
    extends BaseComponentCustomExtension
{
    /**
     * ColumnLevel values written into the injected rows: 4 marks the replication reminder row and
     * 3 marks the car event row.
     */
    private static final int ColumnLevelForSynchronizationReminder = 4;
    private static final int ColumnLevelForCarEventLayout = 3;
    /**
     * Field mappings used by createIndexes to find column positions in the data rows, and by the
     * header and icon lookups over the control's columns.
     */
    private static final String ColumnLevelColumnMapping = "ColumnLevel";
    private static final String IconIdColumnMapping = "IconId";
    private static final String PriorityIconIdColumnMapping = "PriorityIconId";
    private static final String EntityIdColumnMapping = "EntityId";
    private static final String ActivityIdColumnMapping = "ActivityId";
    private static final String CarEventOdometerColumnMapping = "CarEventOdometer";
    private static final String CarEventTimeColumnMapping = "CarEventTime";
    private static final String ActivityDefinitionIdColumnMapping = "ActivityDefinitionId";
    private static final String SectionTitleColumnMapping = "SectionTitle";
    private static final String TitleColumnMapping = "Title";
    private static final String LinkedEntityIdMapping = "LinkedEntityId";
    private static final String LinkedEntityElementIdMapping = "LinkedEntityElementId";
    private static final String LastReplicationTimeMapping = "LastReplicationTime";

    /**
     * Field names on the CarEvent and CarEventType entities, used both when copying the clicked
     * type id and when building data relations in prepareData.
     */
    private static final String CarEventTypeIdFieldMapping = "CarEventTypeId";
    private static final String CarEventIdFieldMapping = "CarEventId";

    /**
     * Icon ids written into the reminder row and onto the title column; used as given.
     */
    private static final int ReplicationReminderIconId = 2008;
    private static final int WarningIconId = 1458;
    /**
     * 5 * 60000 = 300000 ms, so the reminder check repeats every five minutes.
     */
    private static final long TimerIntervalMs = 5 * 60000;
    /**
     * Header and title texts, each resolved once through Dictionary when the class loads, from a
     * key and a text, in the user-message context.
     */
    private static final String ActualOdometerState = Dictionary.getInstance().translate("f3143217-1283-4caf-b972-b3c3b2fa02c7", "Aktualny stan licznika", ContextType.UserMessage);
    private static final String PreviousOdometerState = Dictionary.getInstance().translate("91107ae7-351b-407d-8af3-895a69592d3a", "Poprzedni stan licznika", ContextType.UserMessage);
    private static final String BeginOfDay = Dictionary.getInstance().translate("82f8c1e7-92c1-4d7f-8320-26ff50e384b0", "Początek dnia", ContextType.UserMessage);
    private static final String EndOfDay = Dictionary.getInstance().translate("e16d5be7-1ede-464d-b821-0dac466d7d34", "Koniec dnia", ContextType.UserMessage);
    private static final String EndOfPreviousDay = Dictionary.getInstance().translate("659c3763-76ae-47fb-8b8d-cf5a6f00abdc", "Koniec poprzedniego dnia", ContextType.UserMessage);

    /**
     * Entity type ids cached as ints; they are compared with the EntityId column values and with
     * newEntityToLoadId.
     */
    private static final int CarEventEntity = EntityType.CarEvent.getValue();
    private static final int CarEventTypeEntity = EntityType.CarEventType.getValue();

    /**
     * Column positions in the SelectPartyGeoAddressList result: position 0 is PartyRoleId, which
     * findMaximumDistance does not read.
     */
    public static final int LatitudeIndex = 1;
    public static final int LongitudeIndex = 2;

    /**
     * dzisiejsi klienci ustalani na podstawie tabeli dbo_Communication
     * z przypisanymi im współrzędnymi.
     */
    public static final String SelectPartyGeoAddressList =
        "select distinct com.CustomerPartyRoleId as PartyRoleId, coor.Latitude as Latitude, coor.Longitude as Longitude from dbo_Communication com"
        + "   inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38"
        + "   left outer join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId and sm.StatusMarkerDefinitionId = 8"
        + "  inner join dbo_PartyRole pr on pr.PartyRoleId = com.CustomerPartyRoleId "
        + "  inner join dbo_Party p on pr.PartyId = p.PartyId "
        + " inner join dbo_AddressGeo addg on addg.AddressGeoId = p.PrimaryGeoAddressId "
        + " inner join dbo_Coordinates coor on coor.CoordinatesId = addg.CoordinatesId "
        + " where "
        + "\t\tdate(com.DatePlannedStart) = date('now') "
        + "\t\tand sm.StatusMarkerId is null "
        + "\t\tand com.OwnerPartyRoleId = @OwnerPartyRoleId "
        ;

    /**
     * Distance in km that findMaximumDistance returns when no pair of points can be formed: no
     * customer at all, or a single customer when the home location lacks a coordinate.
     */
    public static final int DefaultMaximumDistance = 5;

    /**
     * Created lazily in setupCarEventRow; afterProcessComponentData sets the closing flag only
     * once it exists.
     */
    private CarEventTypeListRepository _repository;
    private CarEventRepository _eventRepository;
    /**
     * Cached TaskPriority.find(0); its icon fills the priority column of both injected rows.
     */
    private TaskPriority _unknownPriority;
    /**
     * Set in afterInitialization; most methods dereference it without a null check, so they rely
     * on initialization having run.
     */
    private MultiRowList _control;
    /**
     * Captured from the first click's creation info before prepareData clears that map; the
     * PartyRole branch puts it back.
     */
    private ComponentEntityCreationInfo _stackElementComponentEntityCreationInfo;
    /**
     * Snapshot of the data relations taken the first time prepareData redirects a click, before
     * the map is cleared; the PartyRole branch reads the StackElement entry from it.
     */
    private Map<Integer, List<IComponentDataRelationship>> _originalDataRelation;
    /**
     * Period StartDate taken from the container's static data; it fills a missing StartDate before
     * refresh and is the reference point for checkReminder's hour test, which moves it forward.
     */
    private Date _startDate;
    /**
     * Value of TaskActivity.UIShowCustomers from the last refresh input; null and 1 both mean
     * customers are shown, and it starts at 0.
     */
    private Integer _showCustomers = 0;
    
    /**
     * Column positions valid only after createIndexes has set _isIndexesCreated; they are resolved
     * once per instance and never recomputed.
     */
    private int _sectionTitleColumnIndex;
    private int _entityIdColumnIndex;
    private int _lastReplicationTimeColumnIndex;

    private int _priorityIconIdColumnIndex;
    private int _titleColumnIndex;
    private int _iconIdColumnIndex;
    private int _shortDateStartColumnIndex;
    private int _columnLevelColumnIndex;
    private int _activityDefinitionIdColumnIndex;
    private int _carEventOdometerColumnIndex;
    private int _activityIdColumnIndex;
    private int _carEventTimeColumnIndex;
    private boolean _isIndexesCreated;
    /**
     * Set when the reminder row opens the replication screen; the next checkReminder consumes it
     * to force a refresh.
     */
    private boolean _didOpenedReminderReplication;

    /**
     * Reminder state seen by the last afterRefresh; checkReminder compares the current state
     * against it to detect a change.
     */
    private ReminderMethod _lastReminderMethod;

    /**
     * Non-null only between a visible and a hidden window notification, so no check runs while the
     * list is hidden.
     */
    private Timer _timer;
    /**
     * Listener the control had before this extension replaced it; the wrapper below still calls
     * it.
     */
    private IControl.OnWindowVisibilityChanged _originalOnWindowVisibilityChanged;
    /**
     * Replacement listener: it forwards every change to the original listener first, then starts
     * the timer when the window becomes visible and stops it when it is hidden.
     */
    private IControl.OnWindowVisibilityChanged _onWindowVisibilityChanged = new IControl.OnWindowVisibilityChanged()
    {
        @Override
        public void windowVisibilityChanged(boolean isVisible)
            throws Exception
        {
            if (_originalOnWindowVisibilityChanged != null)
            {
                _originalOnWindowVisibilityChanged.windowVisibilityChanged(isVisible);
            }
            if (isVisible)
            {
                handleActivityResume();
            }
            else
            {
                handleActivityOnPause();
            }
        }
    };

    public ActivityListForTodayExtension(IComponent component)
    {
        super(component);
    }

    /**
     * Returns false for every action id, so this extension never asks to take over an action;
     * replacedDoAction is accordingly empty.
     */
    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId)
    {
        //
    }

    /**
     * Once a Refresh action has finished, the freshly loaded rows are post-processed by
     * afterRefresh with the action's data.
     */
    @Override
    public void afterAction(EntityData componentData, int actionId)
        throws Exception
    {
        if (actionId == ActionType.Refresh.getValue())
        {
            afterRefresh(componentData);
        }
    }

    /**
     * Runs before a Refresh loads data: it rebuilds the RAO temp table and makes sure the Period
     * StartDate is set.
     */
    @Override
    public void beforeAction(EntityData componentData, Action action)
        throws Exception
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            refreshRAOManager(componentData);
            Date startDate = (Date) componentData.getValue(EntityType.Period.getEntity(), "StartDate");
            // Fills StartDate only when the input has none, so a date already present in the input
            // is kept.
            if (_startDate != null && startDate == null)
            {
                componentData.setValue(EntityType.Period.getEntity(), "StartDate", _startDate);
            }
        }
    }

    /**
     * Truncates the distance temp table, then refills it only when RAO is enabled for the user and
     * customers are shown; a null inputData keeps the previous _showCustomers.
     */
    public void refreshRAOManager(EntityData inputData)
            throws Exception
    {
        RAOManager raoManager = RAOManager.getInstance();
        boolean raoEnabled = raoManager.isRAOEnabledForUser();
        // Truncation happens on every call, even when RAO is disabled, so stale distances never
        // survive a refresh.
        raoManager.truncatePartyDistanceFromRouteTmp();

        if (inputData != null)
        {
            Entity entity = EntityType.TaskActivity.getEntity();
            _showCustomers = (Integer) inputData.getValue(entity, "UIShowCustomers");
        }

        // A missing UIShowCustomers value is treated like 1, meaning customers are shown.
        if (raoEnabled && (_showCustomers == null || _showCustomers == 1))
        {
            Integer importanceThreshold = raoManager.getRAOImportanceThreshold();
            Integer relativeDistance = raoManager.getRAORelativeDistance();
            // findMaximumDistance gives km; for example 12 km with a relative distance of 50 gives
            // 12 / 100 * 50 = 6.
            float maximumDistance = (findMaximumDistance() / 100) * relativeDistance;
            List<Object> availableActivities = new ArrayList<Object>(1);
            availableActivities.add(-1);

            raoManager.reloadDBTempTable(new Date(), null, null, maximumDistance, null, availableActivities, null, importanceThreshold);
            raoManager.setCanRefreshData(true);
            DataTableAdapter adapter = _control.getCustomAdapter();
            if (adapter != null)
            {
                adapter.setIsSortDataSourceOnGrouping(false);
            }
        }
        else if (raoEnabled)
        {
            raoManager.setCanRefreshData(false);
        }
    }

    /**
     * Największa odległość (w km) pomiędzy dzisiejszymi klientami.
     */
    private float findMaximumDistance()
        throws Exception
    {
        // Largest great-circle distance in km between any two points among today's customers,
        // taken from the query below; a single customer is measured against the user's home
        // location, and no usable pair yields DefaultMaximumDistance.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        // The logged user id is bound as @OwnerPartyRoleId, so only communications owned by that
        // id are read.
        DbParameterSingleValue ownerPartyRoleIdParameter = new DbParameterSingleValue("@OwnerPartyRoleId", DbType.Integer, Integer.valueOf(userId));
        parameterList.add(ownerPartyRoleIdParameter);
        query.setParameterList(parameterList);
        query.setQueryTemplate(SelectPartyGeoAddressList);
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader reader = connector.executeReader(query);
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        // Each result row becomes one Coordinate built from the latitude and longitude columns.
        while (reader.nextResult())
        {
            double latitude = reader.getDouble(LatitudeIndex);
            double longitude = reader.getDouble(LongitudeIndex);
            Coordinate coordinate = new Coordinate();
            coordinate.setLatitude(latitude);
            coordinate.setLongitude(longitude);
            coordinates.add(coordinate);
        }
        reader.close();

        float maximum = 0.0F;
        // With exactly one customer there is no pair, so the home location is added as the second
        // point when it has both coordinates.
        if (coordinates.size() == 1)
        {
            // dla jednego klienta liczymy odległość od lokalizacji domowej użytkownika
            Location location = LoggedUser.find(userId).getHomeLocation();
            if (location.getLongitude() != null && location.getLatitude() != null)
            {
                Double longitude = location.getLongitude();
                Double latitude = location.getLatitude();
                Coordinate userCoordinate = new Coordinate();
                userCoordinate.setLongitude(longitude);
                userCoordinate.setLatitude(latitude);
                coordinates.add(userCoordinate);
            }
            else
            {
                maximum = DefaultMaximumDistance;
            }
        }
        else if (coordinates.isEmpty())
        {
            // No customers planned today, so the default distance is used and the pair loop below
            // does nothing.
            maximum = DefaultMaximumDistance;
        }

        // Visits each unordered pair once: 4 points give 3 + 2 + 1 = 6 distance calls.
        for (int i = 0; i < coordinates.size(); i++)
        {
            for (int j = i + 1; j < coordinates.size(); j++)
            {
                if (i != j)
                {
                    Coordinate first = coordinates.get(i);
                    Coordinate second = coordinates.get(j);
                    float[] results = new float[5];
                    double firstLatitude = first.getLatitude();
                    double firstLongitude = first.getLongitude();
                    double secondLatitude = second.getLatitude();
                    double secondLongitude = second.getLongitude();
                    // Android's distanceBetween writes the distance in metres into results[0].
                    android.location.Location.distanceBetween(firstLatitude, firstLongitude, secondLatitude, secondLongitude, results);
                    // Metres to km: 2500 m becomes 2.5.
                    float distance = results[0] / 1000.0F;
                    if (results.length > 0 && distance > maximum)
                    {
                        maximum = distance;
                    }
                }
            }
        }
        // Stays 0 when two or more points all coincide, since no distance exceeds the starting
        // value.
        return maximum;
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData actionOutputData)
        throws Exception
    {
        // On a click whose output holds a CarEvent, the event's type id is copied into the
        // CarEventType entity, and a new event is marked as closing the previous one when that
        // previous event is not yet closed.
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            IEntityElement carEventData = actionOutputData.getFirstElement(EntityType.CarEvent.getEntity());
            if (carEventData != null)
            {
                CarEvent newCarEvent = (CarEvent) carEventData;
                Integer clickedCarEventTypeId = newCarEvent.getCarEventTypeId();
                actionOutputData.setValue(EntityType.CarEventType.getEntity(), CarEventTypeIdFieldMapping, clickedCarEventTypeId);
                if (newCarEvent.getState().equals(EntityState.New) && _repository != null)
                {
                    newCarEvent.setIsClosingPrevEvent(!_repository.isPreviousEventClosed());
                }
            }
        }
        // Returns null in every case.
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> affectedActionIds)
        throws Exception
    {
        // The branches are exclusive: a Click is handled ahead of LongClick, which comes ahead of
        // RefreshManagerRefresh when several are present.
        if (affectedActionIds.contains(ActionType.Click.getValue()))
        {
            boolean prepareData = prepareData(ActionType.Click.getValue());
            if (!prepareData)
            {//usuwamy akcję - gdyż prepareData nie byłą w stanie przygotować danych).
                // When prepareData cannot redirect the click, the click id is removed from the
                // caller's affectedActionIds list.
                int indexToRemove = affectedActionIds.indexOf(ActionType.Click.getValue());
                if (indexToRemove >= 0)
                {
                    affectedActionIds.remove(indexToRemove);
                }
            }
            // Checked whatever prepareData returned, so clicking the reminder row always opens
            // replication.
            if (isSynchronizationReminderRowSelected())
            {
                synchronizationReminderRowClick();
            }
        }
            else  if (affectedActionIds.contains(ActionType.LongClick.getValue()))
            {
                prepareData(ActionType.LongClick.getValue());
            }
            else if (affectedActionIds.contains(ActionType.RefreshManagerRefresh.getValue()))
            {
                // With null input, the stored _showCustomers is kept and afterRefresh skips the
                // week-mode relabelling; the control refreshes with its old context data in
                // between.
                refreshRAOManager(null);
                _control.refreshWithOldContextData();
                afterRefresh(null);
            }
    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {
        //
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {
        //
    }

    @Override
    public void afterInitialization()
        throws Exception
    {
        // Requires the component's mediator to be a ComponentMultiRowListMediator; the cast fails
        // otherwise.
        ComponentMultiRowListMediator componentMediator = (ComponentMultiRowListMediator) _component
            .getComponentObjectMediator();
        componentMediator.setNotifyExtensionaAfterCheckingRefreshManager(true);
        _control = (MultiRowList) componentMediator.getObject();

        // The old listener is saved before the wrapper replaces it, so the wrapper can still call
        // it.
        _originalOnWindowVisibilityChanged = _control.getOnWindowVisibilityChanged();
        _control.setOnWindowVisibilityChanged(_onWindowVisibilityChanged);
        // Initial StartDate comes from the container's static data, when it has any.
        EntityData data = getComponent().getContainer().getContainerComponent().getStaticComponentData();
        if (data != null)
        {
            _startDate = (Date) data.getValue(EntityType.Period.getEntity(), "StartDate");
        }
    }

    private void afterRefresh(EntityData inputData)
        throws Exception
    {
        // Steps in order: read the reminder state, resolve column indexes, add the car event row
        // unless replication is locked, add the reminder row once, apply week-mode titles, then
        // redraw.
        _lastReminderMethod = ReminderManager.getInstance().shouldShowReminder(null);
        createIndexes();
        // Under Lock the car event row is not set up, so only the reminder row is added.
        if (_lastReminderMethod == null ||
            !_lastReminderMethod.equals(ReminderMethod.Lock))
        {
            setupCarEventRow(inputData);
        }
        // Only one reminder row is added even when refreshes keep existing rows, since any row
        // with a LastReplicationTime value counts as the reminder row.
        if (_lastReminderMethod != null &&
            !isReplicationReminderRowAdded())
        {
            setupReplicationReminderRow(_lastReminderMethod);
        }
        if (inputData != null)
        {
            // In week mode each row's section title is overwritten with its DateStartShort value.
            Boolean weekModeOn = (Boolean) inputData.getValue(EntityType.NearbyClients.getEntity(), "WeekModeOn");
            if (weekModeOn != null && weekModeOn)
            {
                DataRowCollection dataRows = getDataRowCollection();
                for (DataRow row : dataRows)
                {
                    row.setValue(_sectionTitleColumnIndex, row.getValueAsObject(_shortDateStartColumnIndex));
                }
            }
        }
        _control.invalidate();
        _control.refreshAdapter();
    }

    private void setupCarEventRow(EntityData inputData)
        throws Exception
    {
        // The car event row is forced only when app parameter 34 has a value equal to -2941.
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
            34);

        boolean forceBeginningAndEndOfTheDay;

        if (parameterValue != null &&
            parameterValue.hasValue() &&
            parameterValue.getValueAsInt() == -2941)
        {
            forceBeginningAndEndOfTheDay = true;
        }
        else
        {
            forceBeginningAndEndOfTheDay = false;
        }

        Integer showCarEvents = null;
        if (inputData != null)
        {
            Entity entity = EntityType.TaskActivity.getEntity();
            showCarEvents = (Integer)inputData.getValue(entity, "ShowCarEvents");
        }
        // A missing ShowCarEvents value is treated like 1.
        if (forceBeginningAndEndOfTheDay && (showCarEvents == null || showCarEvents == 1))
        {
            if (_repository == null)
            {
                _repository = new CarEventTypeListRepository(null);
            }
            // Only the first possible event is used; from its list, position 0 is read as the type
            // id, 3 as the icon id and 4 as the stereotype id.
            List<List<Object>> availableCarEventType = _repository.getPossibleEvents();
            if (!availableCarEventType.isEmpty())
            {
                List<Object> dataList = availableCarEventType.get(0);
                Integer carEventStereotypeId = (Integer) dataList.get(4);
                Integer iconId = (Integer) dataList.get(3);
                Integer carEventTypeId = (Integer) dataList.get(0);
                if (_eventRepository == null)
                {
                    _eventRepository = new CarEventRepository(null);
                }
                boolean carEventClosed = _repository.isPreviousEventClosed();
                IDataSource dataSource = _control.getDataSource();
                DataRow firstRow = null;
                // firstRow is captured before any row is inserted, so it is the row that was first
                // before the car event row was added.
                if (dataSource != null && !dataSource.getDataRowCollection().isEmpty())
                {
                    firstRow = dataSource.getRow(0);
                }
                boolean addItemToTheTop;
                // Placement: a DayBegin row always goes to the top, a DayEnd row goes to the top
                // while the previous event is still open, and any other row goes before the first
                // row with a section title.
                if (carEventStereotypeId == CarEventStereotype.DayBegin.getValue()
                    || (carEventStereotypeId == CarEventStereotype.DayEnd.getValue() && !carEventClosed))
                {
                    addItemToTheTop = true;
                }
                else
                {
                    addItemToTheTop = false;
                }
                Integer newOdometerValue = null;
                Date newDateTimeValue = null;
                Integer previousOdometerId = null;
                Integer eventId = null;
                String title = null;
                boolean useActualOdometer = false;

                // By default the row shows the previous odometer; only a DayEnd with a closed
                // previous event and an event recorded today replaces it.
                previousOdometerId = _eventRepository.getPreviousOdometer(null);
                newOdometerValue = previousOdometerId;

                if (carEventStereotypeId == CarEventStereotype.DayBegin.getValue())
                {
                    title = BeginOfDay;
                }
                else if (carEventStereotypeId == CarEventStereotype.DayEnd.getValue())
                {
                    if (carEventClosed)
                    {
                        title = EndOfDay;
                    }
                    else
                    {
                        title = EndOfPreviousDay;
                    }
                    // The assignment inside the condition stores carEventClosed in
                    // useActualOdometer and runs the lookup only when it is true.
                    if (useActualOdometer = carEventClosed)
                    {
                        eventId = _repository.getTodayLastCarEventId(carEventTypeId);
                    }
                    // A found event supplies both the time and the odometer shown in the row.
                    if (eventId != null)
                    {
                        CarEvent carEvent = CarEvent.find(eventId);
                        newDateTimeValue = carEvent.getCreateDate();
                        newOdometerValue = carEvent.getOdometer();
                    }
                }

                // wyszukanie istniejącego wiersza zdarzenia samochodowego
                DataRow rowToInsert = null;
                // An existing row whose EntityId is the CarEventType entity is reused, so repeated
                // refreshes update one row instead of adding more.
                if (dataSource != null)
                {
                    DataRowCollection allRows = dataSource.getDataRowCollection();
                    if (!allRows.isEmpty())
                    {
                        for (DataRow row : allRows)
                        {
                            Integer entityId = row.getValueAsInt(_entityIdColumnIndex);
                            if (entityId != null && entityId.equals(CarEventTypeEntity))
                            {
                                rowToInsert = row;
                                break;
                            }
                        }
                    }
                }
                // createEmptyRow returns null when the control has no data source or items, and
                // then no values are written.
                if (rowToInsert == null)
                {
                    rowToInsert = createEmptyRow(addItemToTheTop);
                }
                if (rowToInsert != null)
                {
                    if (_unknownPriority == null)
                    {
                        _unknownPriority = TaskPriority.find(0);
                    }
                    // Every field is written on each refresh, and null event id or time values
                    // clear whatever the reused row held before.
                    rowToInsert.setValue(_priorityIconIdColumnIndex, _unknownPriority.getIconId());
                    rowToInsert.setValue(_iconIdColumnIndex, iconId);
                    rowToInsert.setValue(_titleColumnIndex, title);
                    rowToInsert.setValue(_columnLevelColumnIndex, ColumnLevelForCarEventLayout);
                    rowToInsert.setValue(_entityIdColumnIndex, CarEventTypeEntity);
                    rowToInsert.setValue(_activityDefinitionIdColumnIndex, carEventTypeId);
                    rowToInsert.setValue(_carEventOdometerColumnIndex, newOdometerValue);
                    rowToInsert.setValue(_activityIdColumnIndex, eventId);
                    rowToInsert.setValue(_carEventTimeColumnIndex, newDateTimeValue);
                }

                IColumnInfo odometerColumn = null;
                IColumnInfo titleColumn = null;
                for (IColumnInfo columnInfo : _control.getColumns())
                {
                    // The search stops at the start of the iteration after both columns have been
                    // found.
                    if (odometerColumn != null && titleColumn != null)
                    {
                        break;
                    }
                    String field = columnInfo.getFieldMapping();
                    if (field.equals(CarEventOdometerColumnMapping))
                    {
                        odometerColumn = columnInfo;
                    }
                    else if (field.equals(TitleColumnMapping))
                    {
                        titleColumn = columnInfo;
                    }
                }
                if (odometerColumn != null)
                {
                    // The header reads actual only when the odometer came from today's closed
                    // event; every other case shows the previous odometer.
                    if (useActualOdometer && eventId != null)
                    {
                        odometerColumn.setHeader(ActualOdometerState);
                    }
                    else
                    {
                        odometerColumn.setHeader(PreviousOdometerState);
                    }
                }
                if (titleColumn != null)
                {
                    // The title column gets the warning icon only for a DayEnd whose previous
                    // event is still open.
                    if (carEventClosed || carEventStereotypeId == CarEventStereotype.DayBegin.getValue())
                    {
                        titleColumn.setIconId(null);
                    }
                    else
                    {
                        titleColumn.setIconId(WarningIconId);
                    }
                }
                // Any non-null LastReplicationTime marks a row as the reminder row in
                // isReplicationReminderRowAdded and isSynchronizationReminderRowSelected, so the
                // car event row has that value cleared.
                if (firstRow != null && 
                    firstRow.getValueAsObject(_lastReplicationTimeColumnIndex) != null &&
                    rowToInsert != null)
                {
                    rowToInsert.setValue(_lastReplicationTimeColumnIndex, null);
                }

                _control.refreshAdapter();
                _control.showList();
            }
        }
    }

    private synchronized void setupReplicationReminderRow(ReminderMethod reminderType)
    throws Exception
    {
        // The reminder row always goes to the very top of the list.
        DataRow rowToInsert = createEmptyRow(true);
        if (rowToInsert != null)
        {
            if (_unknownPriority == null)
            {
                _unknownPriority = TaskPriority.find(0);
            }
            rowToInsert.setValue(_priorityIconIdColumnIndex, _unknownPriority.getIconId());
            rowToInsert.setValue(_iconIdColumnIndex, ReplicationReminderIconId);
            rowToInsert.setValue(_columnLevelColumnIndex, ColumnLevelForSynchronizationReminder);
            Object lastReplicationDate = ReminderManager.getInstance().getLastReplicationDate();
            // An empty string replaces a missing date, so the reminder row always carries a
            // non-null LastReplicationTime, which is how the reminder checks recognise it.
            rowToInsert.setValue(_lastReplicationTimeColumnIndex, lastReplicationDate == null ? "" : lastReplicationDate);
            // Only Reminder and Lock set a title; any other value leaves the title unset.
            switch (reminderType)
            {
                case Reminder:
                    rowToInsert.setValue(_titleColumnIndex, ReminderManager.ReplicationIsSuggested);
                    break;
                case Lock:
                    rowToInsert.setValue(_titleColumnIndex, ReminderManager.ReplicationIsRequired);
                    break;
            }
        }

        // The header is updated even when no row could be created.
        for (IColumnInfo columnInfo : _control.getColumns())
        {
            if (columnInfo.getFieldMapping().equals(LastReplicationTimeMapping))
            {
                columnInfo.setHeader(ReminderManager.LastReplication);
            }
        }
        _control.refreshAdapter();
        _control.showList();
    }

    /**
     * Tworzy pusty wiersz na początku listy albo przed pierwszym wierszem z tytułem sekcji.
     * @param addItemToTheTop The flag that indicates that need to add at the top
     * @return Wiersz.
     */
    private DataRow createEmptyRow(boolean addItemToTheTop)
    {
        DataRow dataRowToInsert = null;
        IDataSource dataSource = _control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                DataColumnCollection columns = dataTable.getColumns();
                int newRowIndex;
                // The new row starts with one null per data column.
                Object[] rowToInsert = new Object[columns.size()];

                //Nie wstawiamy na samą górę, więc wiersz trafia przed pierwszy wiersz z tytułem sekcji
                if (!addItemToTheTop)
                {
                    DataRowCollection rows = dataTable.getRows();
                    // Defaults to after the last row, which is used when no row has a section
                    // title.
                    newRowIndex = rows.size();
                    // For example, when rows 0 to 2 have no section title and row 3 has one, the
                    // new row goes to index 3.
                    for (int current = 0; current < rows.size(); current++)
                    {
                        DataRow existingRow = rows.get(current);
                        Object activity = existingRow.getValueAsObject(_sectionTitleColumnIndex);
                        if (activity != null)
                        {
                            newRowIndex = current;
                            break;
                        }
                    }
                    dataRowToInsert = dataTable.loadDataRow(rowToInsert, newRowIndex);
                }
                else
                {
                    newRowIndex = 0;
                    dataRowToInsert = dataTable.loadDataRow(rowToInsert, newRowIndex);
                }
            }
        }
        return dataRowToInsert;
    }

    private boolean isReplicationReminderRowAdded()
    {
        // True as soon as any row has a non-null LastReplicationTime, the marker written only by
        // setupReplicationReminderRow.
        boolean result = false;
        IDataSource dataSource = _control.getDataSource();
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                for(DataRow row : dataTable.getRows())
                {
                    if (row.getValueAsObject(_lastReplicationTimeColumnIndex) != null)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean isSynchronizationReminderRowSelected()
    {
        boolean result = false;
        List<DataRow> selectedRows = _control.getSelectedItems();
        if (selectedRows != null && !selectedRows.isEmpty())
        {
            // Indexes are resolved here as well, in case a click comes before the first refresh;
            // only the first selected row is examined.
            createIndexes();
            DataRow row = selectedRows.get(0);
            if (row.getValueAsObject(_lastReplicationTimeColumnIndex) != null)
            {
                result = true;
            }
        }
        return result;
    }

    private void createIndexes()
    {
        // Does nothing until the control has a data source; after that the indexes are resolved
        // once and kept.
        if (!_isIndexesCreated)
        {
            if (getDataRowCollection() != null)
            {
                DataRowCollection dataRows = getDataRowCollection();
                _sectionTitleColumnIndex = dataRows.getColumnIndex(SectionTitleColumnMapping);
                _entityIdColumnIndex = dataRows.getColumnIndex(EntityIdColumnMapping);
                _lastReplicationTimeColumnIndex = dataRows.getColumnIndex(LastReplicationTimeMapping);
                _priorityIconIdColumnIndex = dataRows.getColumnIndex(PriorityIconIdColumnMapping);
                _iconIdColumnIndex = dataRows.getColumnIndex(IconIdColumnMapping);
                _titleColumnIndex = dataRows.getColumnIndex(TitleColumnMapping);
                _columnLevelColumnIndex = dataRows.getColumnIndex(ColumnLevelColumnMapping);
                _activityDefinitionIdColumnIndex = dataRows.getColumnIndex(ActivityDefinitionIdColumnMapping);
                _carEventOdometerColumnIndex = dataRows.getColumnIndex(CarEventOdometerColumnMapping);
                _activityIdColumnIndex = dataRows.getColumnIndex(ActivityIdColumnMapping);
                _carEventTimeColumnIndex = dataRows.getColumnIndex(CarEventTimeColumnMapping);
                // DateStartShort is looked up by its literal name rather than through a mapping
                // constant.
                _shortDateStartColumnIndex = dataRows.getColumnIndex("DateStartShort");
                _isIndexesCreated = true;
            }
        }
    }

    private DataRowCollection getDataRowCollection()
    {
        // Returns null when the control is not yet set or has no data source.
        DataRowCollection dataRows = null;
        if (_control != null)
        {
            IDataSource dataSource = _control.getDataSource();
            if (dataSource != null)
            {
                dataRows = dataSource.getDataRowCollection();
            }
        }
        return dataRows;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleActivityOnPause()
    {
        // Cancelling stops further ticks and purge drops the cancelled tasks; clearing the field
        // makes the next resume start fresh.
        if (_timer != null)
        {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleActivityResume()
    {
        try
        {
            // Any earlier timer is cancelled before a new one is created, so at most one timer
            // runs.
            if (_timer != null)
            {
                _timer.cancel();
                _timer.purge();
            }
            // A context that is not an Activity makes the cast throw, and the catch below passes
            // the exception to ExceptionHandler.
            final Activity activity = (Activity) _control.getContext();
            // A daemon timer, so its thread does not keep the process alive on its own.
            _timer = new Timer(true);
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The check is posted to the UI thread, so it and any refresh it starts do not
                    // run on the timer thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkReminder();
                        }
                    });
                }
            };
            // The first check runs at once when the window becomes visible, then every five
            // minutes.
            _timer.schedule(task, 0L, TimerIntervalMs);
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }
    }

    private void checkReminder()
    {
        try
        {
            // A refresh is due when the reminder state differs from the last refresh, when more
            // than one hour has passed, or when the replication screen was opened.
            ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(null);
            boolean refresh = !Binding.objectsEqual(_lastReminderMethod, reminderMethod);
            Date now = new Date();
            // For example, a start at 9:00 checked at 11:00 gives 2 hours, which is more than 1,
            // so the list refreshes and the start moves to 11:00; exactly 1 hour does not trigger
            // a refresh.
            int diffBetweenDates = DateCalculator.getDiffBetweenDates(_startDate, now, DateCalculator.DiffType.Hours);
            if (diffBetweenDates > 1)
            {
                refresh = true;
                _startDate = now;
            }
            if (_didOpenedReminderReplication)
            {
                // The flag is cleared as it is read, so it forces exactly one refresh.
                _didOpenedReminderReplication = false;
                refresh = true;
            }
            if (refresh)
            {
                 _component.executeAction(ActionType.Refresh.getValue());
            }
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }
    }

    private void synchronizationReminderRowClick()
    {
        // Set before launching, so when the window becomes visible again the timer's immediate
        // first tick refreshes the list.
        _didOpenedReminderReplication = true;
        TouchActivity activity = (TouchActivity) getComponent().getActivity();
        TouchApplication touchApplication = (TouchApplication) activity.getApplication();
        touchApplication.startActivity(StaticContainer.Replication.getValue(), null, false);
    }

    /**
     * Przygotowanie danych do wejścia do nowego kontenera
     */
    private boolean prepareData(int actionTypeId)
        throws Exception
    {
        EntityData getEntityData;
        Action action;
        Entity entityFieldMapingConstantId;

        // Returns true only when the action has a data request and the clicked row has an
        // ActivityDefinitionEntityId; it then rewrites the component's shared relation and
        // creation maps in place for the target entity.
        boolean result = false;
        action = new Action(actionTypeId);

        Map<Integer, CollectingDataRelation> actionsDataRequest = _component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionsDataRequest.get(actionTypeId);
        // When this action has no data request, the method returns false without changing
        // anything.
        if (collectingDataRelation != null)
        {
            getEntityData = _component.getContainer().getData(collectingDataRelation, action);
            Map<Integer, ComponentEntityCreationInfo> entityDataCreation = new HashMap<Integer, ComponentEntityCreationInfo>();
            Integer newEntityToLoadId = null;

            EntityField entityField;

            entityFieldMapingConstantId = EntityType.TaskActivity.getEntity();
            entityField = new EntityField(entityFieldMapingConstantId, "ActivityDefinitionEntityId");
            Integer activityTypeId = (Integer) getEntityData.getValue(entityField);

            //parameters for MultiRowList.collectingDataRelation
            Map<Integer, ComponentEntityCreationInfo> collectingDataConstructionInfo;
            collectingDataConstructionInfo = collectingDataRelation.getDataCreation();

            // Captured only on the first call, because the clear below empties the map on every
            // call.
            if (_stackElementComponentEntityCreationInfo == null)
            {
                _stackElementComponentEntityCreationInfo = collectingDataConstructionInfo.get(EntityType.StackElement.getValue());
            }

            //Clear default data for stackElement and other
            collectingDataConstructionInfo.clear();

            //Without the activity definition entity there is nothing to prepare
            if (activityTypeId != null)
            {
                // The creation info map is already cleared at this point, so even a false result
                // leaves it empty.
                result = true;
            }
            else
            {
                result = false;
            }

            //jeżeli wiemy o którą zakładkę chodzi i mamy id to sprawdzamy czy obiekt do którego ma być tworzone przejście istnieje
            if (result)
            {
                EntityType entityType = EntityType.getType(activityTypeId);

                // A new entity is created unless the row already carries an existing ActivityId;
                // Task and Communication always load an existing entity.
                boolean createEntity = true;

                // Types other than the five cases leave newEntityToLoadId null, so the relations
                // are left as they were.
                switch (entityType)
                {
                    case TaskDefinition:
                        //Existing task is loaded
                        newEntityToLoadId = EntityType.Task.getValue();
                        createEntity = false;
                        break;
                    case CommunicationDefinition:
                        //Existing communication is loaded
                        newEntityToLoadId = EntityType.Communication.getValue();
                        createEntity = false;
                        break;
                    // A PartyRole row loads an existing entity when ActivityId is set and
                    // otherwise creates one, like the survey and car event cases below.
                    case PartyRole:
                        newEntityToLoadId = EntityType.PartyRole.getValue();

                        //Take ActivityId to declare, if the existed ActivityId
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                        if (getEntityData.getValue(entityField) != null)
                        {
                            createEntity = false;
                        }
                        break;
                    case SurveyDefinition:
                        //Check whether the existed Surveyes

                        //Take ActivityId to declare, if the existed ActivityId
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                        if (getEntityData.getValue(entityField) != null)
                        {
                            createEntity = false;
                        }

                        newEntityToLoadId = EntityType.Survey.getValue();
                        break;
                    case CarEventType:
                        //Take ActivityId to declare, if the existed ActivityId
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                        if (getEntityData.getValue(entityField) != null)
                        {
                            createEntity = false;
                        }

                        newEntityToLoadId = CarEventEntity;
                        break;
                }

                if (newEntityToLoadId != null)
                {
                    Map<Integer, List<IComponentDataRelationship>> dataRelations = collectingDataRelation.getDataRelation();

                    // The snapshot is taken only once, before the first clear, so later clicks can
                    // still read the original StackElement relation.
                    if (_originalDataRelation == null)
                    {
                        _originalDataRelation = new HashMap<Integer, List<IComponentDataRelationship>>();
                        _originalDataRelation.putAll(dataRelations);
                    }

                    // Every relation is dropped, and only those for the target entity are added
                    // back below.
                    dataRelations.clear();
                    ComponentEntityCreationInfo entityCreationInfo = new ComponentEntityCreationInfo(createEntity);
                    entityDataCreation.put(newEntityToLoadId, entityCreationInfo);

                    Entity newEntity = new Entity(newEntityToLoadId);

                    // A new survey gets its full set of relations from the helper; an existing one
                    // is matched by ActivityId and by the linked entity ids.
                    if (newEntityToLoadId == EntityType.Survey.getValue())
                    {
                        EntityField newEntityField;
                        if (createEntity)
                        {
                            createCollectingDataRelationForCreationSurveyEntity(
                                collectingDataRelation,
                                entityFieldMapingConstantId,
                                newEntity);
                        }
                        else
                        {
                            newEntityField = new EntityField(newEntity, "Id");
                            entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                            EntityDataRelationship entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
                            collectingDataRelation.setDataRelation(newEntityToLoadId, entityDataRelationship);
                            newEntityField = new EntityField(newEntity, "LinkedEntityElementId");
                            entityField = new EntityField(entityFieldMapingConstantId, "LinkedEntityElementId");
                            entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
                            collectingDataRelation.setDataRelation(newEntityToLoadId, entityDataRelationship);
                            newEntityField = new EntityField(newEntity, "LinkedEntityId");
                            entityField = new EntityField(entityFieldMapingConstantId, "LinkedEntityId");
                            entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
                            collectingDataRelation.setDataRelation(newEntityToLoadId, entityDataRelationship);
                        }
                    }
                    else if (newEntityToLoadId == CarEventEntity)
                    {
                        // A new car event takes CarEventTypeId from the row's
                        // ActivityDefinitionId, while an existing one takes CarEventId from
                        // ActivityId.
                        if (createEntity)
                        {
                            EntityField newEntityField = new EntityField(newEntity, CarEventTypeIdFieldMapping);

                            entityField = new EntityField(entityFieldMapingConstantId, "ActivityDefinitionId");
                            EntityDataRelationship entityDataRelationship =
                                new EntityDataRelationship(newEntityField, true, entityField);
                            collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                        }
                        else
                        {
                            EntityField newEntityField = new EntityField(newEntity, CarEventIdFieldMapping);
                            entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                            EntityDataRelationship entityDataRelationship =
                                new EntityDataRelationship(newEntityField,  true, entityField);
                            collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                        }
                    }
                    else if (newEntityToLoadId == EntityType.PartyRole.getValue())
                    {
                        // The PartyRole Id comes from ActivityDefinitionId when an entity is
                        // created, and from ActivityId otherwise.
                        if (createEntity)
                        {
                            EntityField newEntityField = new EntityField(newEntity, "Id");
                            entityField = new EntityField(entityFieldMapingConstantId, "ActivityDefinitionId");
                            EntityDataRelationship entityDataRelationship =
                                new EntityDataRelationship(newEntityField, true, entityField);
                            collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                        }
                        else
                        {
                            EntityField newEntityField = new EntityField(newEntity, "Id");
                            entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                            EntityDataRelationship entityDataRelationship =
                                new EntityDataRelationship(newEntityField, true, entityField);
                            collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                        }

                        //put StackElement
                        dataRelations.put(EntityType.StackElement.getValue(),
                            _originalDataRelation.get(EntityType.StackElement.getValue()));
                        // The PartyRole branch is the only one that restores the StackElement
                        // relation and creation info saved from the first click.
                        collectingDataConstructionInfo.put(EntityType.StackElement.getValue(), _stackElementComponentEntityCreationInfo);
                    }
                    else if (newEntityToLoadId == EntityType.Communication.getValue() && !createEntity )
                    {
                        // An existing communication is found by its CommunicationId, which is read
                        // from the row's ActivityId.
                        EntityField newEntityField = new EntityField(newEntity, "CommunicationId");
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                        EntityDataRelationship entityDataRelationship =
                            new EntityDataRelationship(newEntityField,  true, entityField);
                        collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                    }
                    else if (newEntityToLoadId == EntityType.Task.getValue() && !createEntity)
                    {
                        // An existing task is matched on both Id, from ActivityId, and
                        // ActivityDefinitionEntityId.
                        EntityField newEntityField = new EntityField(newEntity, "Id");
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityId");
                        EntityDataRelationship entityDataRelationship =
                            new EntityDataRelationship(newEntityField, true, entityField);
                        collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);

                        newEntityField = new EntityField(newEntity, "ActivityDefinitionEntityId");
                        entityField = new EntityField(entityFieldMapingConstantId, "ActivityDefinitionEntityId");
                        entityDataRelationship =
                            new EntityDataRelationship(newEntityField, true, entityField);
                        collectingDataRelation.setDataRelation(newEntity.getId(), entityDataRelationship);
                    }
                    else
                    {
                        //Przywracajemy poprzedni stan
                        dataRelations.putAll(_originalDataRelation);
                    }

                    // After the clear above, the creation map holds only the target entry, plus
                    // StackElement in the PartyRole case.
                    collectingDataConstructionInfo.putAll(entityDataCreation);
                }
            }
        }

        return result;
    }

    /**
     * Uzupełnienie listy danych do pobrania i zależności dla encji Survey
     */
    private void createCollectingDataRelationForCreationSurveyEntity(
        CollectingDataRelation collectingDataRelation,
        Entity sourceEntity,
        Entity destEntity)
    {
        // Relations for a new survey take its Id from the Survey entity, the linked ids from
        // TaskActivity and again from CommunicationTask, ClientPartyRoleId from the PartyRole Id,
        // DefinitionId from the source's ActivityDefinitionId, and the communication ids from
        // CommunicationExecution and CommunicationTask.
        EntityField newEntityField;
        EntityField entityField;
        newEntityField = new EntityField(destEntity, "Id");
        entityField = new EntityField(EntityType.Survey.getEntity(), "Id");
        EntityDataRelationship entityDataRelationship =
            new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "LinkedEntityId");
        entityField = new EntityField(EntityType.TaskActivity.getEntity(), "LinkedEntityId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "LinkedEntityElementId");
        entityField = new EntityField(EntityType.TaskActivity.getEntity(), "LinkedEntityElementId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "ClientPartyRoleId");
        entityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "DefinitionId");
        entityField = new EntityField(sourceEntity, "ActivityDefinitionId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "CommunicationId");
        entityField = new EntityField(EntityType.CommunicationExecution.getEntity(), "CommunicationId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "CommunicationTaskId");
        entityField = new EntityField(EntityType.CommunicationTask.getEntity(), "CommunicationTaskId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        // LinkedEntityId and LinkedEntityElementId each receive a second relation here, from
        // CommunicationTask, after the TaskActivity ones added above.
        newEntityField = new EntityField(destEntity, "LinkedEntityId");
        entityField = new EntityField(EntityType.CommunicationTask.getEntity(), "LinkedEntityId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);

        newEntityField = new EntityField(destEntity, "LinkedEntityElementId");
        entityField = new EntityField(EntityType.CommunicationTask.getEntity(), "LinkedEntityElementId");
        entityDataRelationship = new EntityDataRelationship(newEntityField, false, entityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), entityDataRelationship);
    }
}
