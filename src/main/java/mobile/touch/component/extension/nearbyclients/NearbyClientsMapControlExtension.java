/*
 * Links a nearby-clients map component to the container's stack element and to the data of button
 * clicks. After initialization it keeps the map view and registers a filter callback that records
 * the map's filter state on the stack element. On each Refresh, beforeAction copies route and
 * layer settings, and afterAction either writes RAO filter results into the stack element or
 * restores the values remembered on first load. A button click runs prepareData, which sets
 * availability, communication, user, selection and date fields on the click data, and the
 * OptimalizeRoute action is handed to the map view.
 */
package mobile.touch.component.extension.nearbyclients;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.maps.ITouchMapView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.manyactivity.ManyActivityDefinition;
import mobile.touch.domain.entity.rao.RAORouteOptimalization;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.repository.task.TaskTypeRepository;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMapMediator;
import neon.core.entity.StackElement;
import neon.core.entity.StackElementAdditionalOptions;

public class NearbyClientsMapControlExtension extends BaseComponentCustomExtension
{
  private static final int CommunicationDefinitionId = 1;
  private static final int CommunicationEntityId = 140;

  /**
   * Set in afterInitialization only when the mediator object is an ITouchMapView; the filter
   * callback, the replaced action and prepareData all use it.
   */
  private ITouchMapView _mapControl;
  /**
   * Becomes true the first time a Refresh sees a RAOIndicatorDefinition stack element, so the
   * remembered values below are captured once.
   */
  private boolean _firstLoad;
  private Integer _rememberRaoDefiniotnId;
  private List _rememberPartyRoleList;
  private Integer _rememberPartyRoleId;
  private boolean _isStackElementEntityWasCreateInMapActivity;
  /**
   * Created on the first button click and reused; each click overwrites its party role ids and map
   * mediator before it is added to the click data.
   */
  private ManyActivityDefinition _manyActivityDefinition;
  /**
   * Maps a communication availability id to the result of TaskPartyList.checkAddressation for the
   * clicked party role; it is cleared before each lookup loop.
   */
  private final HashMap<Integer, Boolean> _actionDefinitionAdresationCache = new HashMap<Integer, Boolean>();

  //region Constructor

  public NearbyClientsMapControlExtension(IComponent component)
  {
    super(component);
  }

  //endregion

  //region Base

  //region ComponentExtension

  @Override
  public void afterAction(EntityData newData, int actionId)
      throws Exception
  {
    // Only Refresh is handled; raoFilterWasApply needs a RAORouteOptimalization in the new data
    // whose filter flag equals 1.
    if(actionId == ActionType.Refresh.getValue())
    {
      RAORouteOptimalization raoRouteOptimalization = (RAORouteOptimalization)newData.getFirstElement(EntityType.RAORouteOptimalization.getEntity());
      boolean raoFilterWasApply = raoRouteOptimalization != null && raoRouteOptimalization.getFilterWasApply() == 1;

      Entity stackEntity = EntityType.StackElement.getEntity();
      EntityData entityData = this._component.getContainer().getContainerComponentStaticData();
      StackElement stackElement = (StackElement)entityData.getFirstElement(stackEntity);

      // Remember the original stack element values on first load
      if(!this._firstLoad && stackElement != null && stackElement.getEntityId().equals(EntityType.RAOIndicatorDefinition.getValue()))
      {
        // The stack element's RAO ids, party role list and party role id are kept so they can be
        // restored when a later refresh has no RAO filter.
        this._firstLoad = true;
        this._rememberRaoDefiniotnId = stackElement.getEntityElementId();
        this._rememberPartyRoleList = stackElement.getPartyRoleIdList();
        this._rememberPartyRoleId = stackElement.getPartyRoleId();
      }

      if(raoFilterWasApply)
      {
        // With no stack element yet, one is made for RAOIndicatorDefinition, tied to this
        // container's unique id and flagged as created in the map activity, a flag the filter
        // callback passes on.
        if(stackElement == null)
        {
          stackElement = new StackElement();
          stackElement.setEntityId(EntityType.RAOIndicatorDefinition.getValue());
          int id = this._component.getContainer().getUniqueContainerId();
          stackElement.setUniqueContainerId(id);
          entityData.addEntityElement(stackEntity, stackElement);
          this._isStackElementEntityWasCreateInMapActivity = true;
        }
        if(stackElement.getEntityId().equals(EntityType.RAOIndicatorDefinition.getValue()))
        {
          // The stack element now carries the RAO indicator ids from the refresh data and the ids
          // of the rows the map shows after filtering; its filter options are cleared.
          stackElement.setEntityElementId((ArrayList)raoRouteOptimalization.getRAOIndicatorDefinitionId());
          stackElement.setPartyRoleIdList(getFilteredClientList());
          stackElement.setAdditionalOptions(null);
        }
      }
      else if(stackElement != null && stackElement.getEntityId().equals(EntityType.RAOIndicatorDefinition.getValue()))
      {
        // Without an applied RAO filter, the values saved on first load are put back; before any
        // first load they are null.
        stackElement.setEntityElementId(this._rememberRaoDefiniotnId);
        stackElement.setPartyRoleIdList(this._rememberPartyRoleList);
        stackElement.setPartyRoleId(this._rememberPartyRoleId);
      }
    }
  }

  @Override
  public void afterInitialization()
      throws Exception
  {
    ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
    if(mediator != null && mediator.getObject() instanceof ITouchMapView)
    {
      this._mapControl = (ITouchMapView) mediator.getObject();
      // The callback runs when the map applies a filter and snapshots the map's filter flags, the
      // context client list and the suggested client list onto the stack element.
      this._mapControl.setOnFiltered(new OnFiltered()
      {
        @Override
        public void filtered()
          throws Exception
        {
          Entity stackEntity = EntityType.StackElement.getEntity();
          EntityData entityData = _component.getContainer().getContainerComponentStaticData();
          StackElement stackElement = (StackElement)entityData.getFirstElement(stackEntity);
          // A stack element is created here only when the suggested-customer filter is on;
          // otherwise options are stored only if a RAOIndicatorDefinition element already exists.
          if (_mapControl.isSuggestedCustomerFilter() && stackElement == null)
          {
            stackElement = new StackElement();
            stackElement.setEntityId(EntityType.RAOIndicatorDefinition.getValue());
            int id = _component.getContainer().getUniqueContainerId();
            stackElement.setUniqueContainerId(id);
            entityData.addEntityElement(stackEntity, stackElement);
            _isStackElementEntityWasCreateInMapActivity = true;
          }
          if (stackElement != null && stackElement.getEntityId().equals(EntityType.RAOIndicatorDefinition.getValue()))
          {
            StackElementAdditionalOptions stackElementAdditionalOptions = new StackElementAdditionalOptions();
            stackElementAdditionalOptions.setClientListFromContext(_mapControl.getAdapter().getContextClientPartyRoleList());
            stackElementAdditionalOptions.setSuggestedClientList(getSuggestedClientList());
            stackElementAdditionalOptions.setIsOnlyNearbyClientsFilter(_mapControl.isOnlyNearbyClientsFilter());
            stackElementAdditionalOptions.setIsOnlyClientContexFilter(_mapControl.isOnlyClientContexFilter());
            stackElementAdditionalOptions.setIsOnlySuggestedCustomerFilter(_mapControl.isOnlySuggestedCustomerFilter());
            stackElementAdditionalOptions.setIsEntityCreateInMapActivity(_isStackElementEntityWasCreateInMapActivity);
            stackElementAdditionalOptions.setIsClientContextFilter(_mapControl.isClientContextFilter());
            stackElementAdditionalOptions.setIsSuggestedCustomerFilter(_mapControl.isSuggestedCustomerFilter());
            stackElement.setAdditionalOptions(stackElementAdditionalOptions);
          }
        }
      });
    }
  }

  @Override
  public void afterInitializeChildren()
      throws Exception
  {

  }

  @Override
  public void afterObjectPropertiesSet()
      throws Exception
  {

  }

  @Override
  public EntityData afterProcessComponentData(Action action, EntityData actionEntityData)
      throws Exception
  {
    // Only action-button clicks that carry data are processed; the method always returns null.
    if(action.getActionTypeId() == ObservableActionType.ActionButtonClick.getValue() && actionEntityData != null)
    {
      prepareData(actionEntityData);
    }
    return null;
  }

  @Override
  public void beforeAction(EntityData staticEntityData, Action action)
      throws Exception
  {
    // On Refresh with both data sets present, IsRouteVisible is copied from the container
    // component's data even when null, while UIHideNearbyClientsLayer is copied only when the
    // action data lacks it, so a value already present wins.
    if(action.getActionTypeId() == ActionType.Refresh.getValue())
    {
      EntityData sourceData = this._component.getContainer().getContainerComponent().getStaticComponentData();
      if(sourceData != null && staticEntityData != null)
      {
        Entity nearbyClients = EntityType.NearbyClients.getEntity();
        Boolean isRouteVisible = (Boolean)sourceData.getValue(nearbyClients, "IsRouteVisible");
        staticEntityData.setValue(nearbyClients, "IsRouteVisible", isRouteVisible);

        Integer hideNearbyClientsLayer = (Integer)staticEntityData.getEntityValueFromDataCollection("UIHideNearbyClientsLayer", nearbyClients);
        if(hideNearbyClientsLayer == null)
        {
          Integer sourceHideNearbyClientsLayer = (Integer)sourceData.getEntityValueFromDataCollection("UIHideNearbyClientsLayer", nearbyClients);
          if(sourceHideNearbyClientsLayer != null)
          {
            staticEntityData.setValue(nearbyClients, "UIHideNearbyClientsLayer", sourceHideNearbyClientsLayer);
          }
        }
      }
    }
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionsIdList)
      throws Exception
  {

  }

  @Override
  public boolean isReplaceAction(int actionId)
  {
    boolean result = false;

    // OptimalizeRoute is the only action taken over; replacedDoAction calls the map's
    // optimalizeRoute whatever action type id it receives.
    if(actionId == ActionType.OptimalizeRoute.getValue())
    {
      result = true;
    }

    return result;
  }

  @Override
  public void replacedDoAction(EntityData actionEntityData, int actionTypeId)
  {
    this._mapControl.optimalizeRoute();
  }

  //endregion

  //region Utils

  private List getFilteredClientList()
  {
    // Returns null rather than an empty list when there is no data source or no rows.
    List result = null;
    DataSource dataSource = (DataSource)this._mapControl.getDataSource();
    if (dataSource != null)
    {
      DataRowCollection dataRows = dataSource.getDataRowCollection();
      if (!dataRows.isEmpty())
      {
        final int idIndex = dataRows.getColumnIndex("Id");

        // Unlike getSuggestedClientList, this walks only the rows left after the map's filter,
        // collecting each row's Id.
        List<DataRow> rows = dataRows.getFilteredCollection();

        for (DataRow row : rows)
        {
          final Integer partyRoleId = row.getValueAsInt(idIndex);

          if(result == null)
          {
            result = new ArrayList();
          }

          result.add(partyRoleId);
        }
      }
    }
    return result;
  }

  private List getSuggestedClientList()
  {
    List result = null;
    DataSource dataSource = (DataSource)this._mapControl.getDataSource();
    if (dataSource != null)
    {
      DataRowCollection dataRows = dataSource.getDataRowCollection();
      if (!dataRows.isEmpty())
      {
        // All rows are checked, filtered out or not; a row counts when its IsSuggestedRAO value
        // reads true.
        Iterator<DataRow> iterator = dataRows.iterator();
        final int suggestedIndex = dataRows.getColumnIndex("IsSuggestedRAO");
        final int idIndex = dataRows.getColumnIndex("Id");

        DataRow row;
        while(iterator.hasNext())
        {
          row = iterator.next();
          final boolean isSuggested = row.getValueAsBoolean(suggestedIndex);
          final Integer partyRoleId = row.getValueAsInt(idIndex);
          if(isSuggested)
          {
            if(result == null)
            {
              result = new ArrayList();
            }
            result.add(partyRoleId);
          }
        }
      }
    }
    return result;
  }

  private void prepareData(EntityData entityData)
      throws Exception
  {
    // The definition is reused across clicks and added to the click data each time with the
    // current party role ids and map mediator.
    if(this._manyActivityDefinition == null)
    {
      this._manyActivityDefinition = new ManyActivityDefinition();
    }

    ComponentMapMediator componentMapMediator = (ComponentMapMediator)this._component.getComponentObjectMediator();
    Entity manyActivity = EntityType.ManyActivityDefinition.getEntity();
    List<Integer> partyRoleIds = (List<Integer>)entityData.getValue(manyActivity, "PartyRoleIds");
    this._manyActivityDefinition.setPartyRoleIds(partyRoleIds);
    this._manyActivityDefinition.setMapMediator(componentMapMediator);
    entityData.addEntityElement(this._manyActivityDefinition);

    Entity partyRole = EntityType.PartyRole.getEntity();
    Integer partyRoleId = (Integer)entityData.getValue(partyRole, "Id");

    TaskTypeRepository taskTypeRepository = new TaskTypeRepository(null);
    // Task types for the clicked party role are looked up with CommunicationDefinitionId; the
    // remaining arguments are fixed.
    List<Object[]> taskTypeList = taskTypeRepository.findTaskTypeList(partyRoleId, CommunicationDefinitionId, null, 0, 1, false, 1, null, null);

    boolean uiCanAdd = true;
    if(taskTypeList != null && !taskTypeList.isEmpty())
    {
      Iterator<Object[]> iterator = taskTypeList.iterator();
      Integer communicationAvailabilityId = null;

      this._actionDefinitionAdresationCache.clear();

      // Stops at the first item whose entity id (column 5) is CommunicationEntityId and whose
      // definition id (column 0) is CommunicationDefinitionId, taking its availability id from
      // column 2.
      while(communicationAvailabilityId == null && iterator.hasNext())
      {
        Object[] item = iterator.next();
        final Integer entityId = (Integer)item[5];
        final Integer definitionId = (Integer)item[0];
        final Integer availabilityId = (Integer)item[2];

        if(entityId != null && definitionId != null)
        {
          if(entityId.equals(CommunicationEntityId) && definitionId.equals(CommunicationDefinitionId))
          {
            communicationAvailabilityId = availabilityId;
          }
        }
      }

      // If no item matches, uiCanAdd stays true; otherwise the addressation check for this
      // availability and party role decides it, and a false result sets the party role's UICanAdd
      // to 0.
      if(communicationAvailabilityId != null)
      {
        if(!this._actionDefinitionAdresationCache.containsKey(communicationAvailabilityId))
        {
          TaskPartyList taskPartyRepository = new TaskPartyList(null);
          boolean result = taskPartyRepository.checkAddressation(communicationAvailabilityId, partyRoleId);
          this._actionDefinitionAdresationCache.put(communicationAvailabilityId, result);

          uiCanAdd = result;
        }
        else
        {
          boolean value = this._actionDefinitionAdresationCache.get(communicationAvailabilityId);
          uiCanAdd = value;
        }
      }

      if(!uiCanAdd)
      {
        entityData.setValue(partyRole, "UICanAdd", 0);
      }
    }

    Entity communication = EntityType.Communication.getEntity();
    Object communicationId = entityData.getValue(communication, "CommunicationId");
    Integer uiHasCommunication = (Integer)entityData.getValue(communication, "UIHasCommunication");

    // When the data has no CommunicationId and UIHasCommunication is missing or 1,
    // NearbyClients.UIHasCommunication is set to 0; any other value leaves it unchanged.
    if(communicationId == null)
    {
      if(uiHasCommunication != null && uiHasCommunication == 1 || uiHasCommunication == null)
      {
        entityData.setValue(EntityType.NearbyClients.getEntity(), "UIHasCommunication", 0);
      }
    }

    // A user-context map disables the visit button (0); any other map enables it (1).
    final boolean visitBtnClick = this._mapControl.isUserContextMap();
    entityData.setValue(EntityType.NearbyClients.getEntity(), "UIIsVisitButtonEnabled", visitBtnClick ? 0 : 1);

    Entity period = EntityType.Period.getEntity();

    Date startDate = this._mapControl.getStartDate();
    Date endDate = this._mapControl.getEndDate();

    Integer contextUserId = this._mapControl.getUserContextPartyRoleId();
    entityData.setValue(EntityType.AppUserDef.getEntity(), "Id", contextUserId);

    // In multi-choice mode a plain click drops the single party role from the data, while a long
    // click keeps it; the long-click flag is reset after every click.
    if(this._mapControl.isMultiChoice() && !this._mapControl.isLongClick())
    {
      entityData.removeFromDataCollection(partyRole, "Id");
      entityData.removeFromEntityCollection(partyRole);
    }

    this._mapControl.setLongClick(false);
    Date currentDate = new Date();
    // CurrentDate defaults to the period start. Example in week mode: a past period, or one with
    // start before now and end after now, gets the current date, while a period starting later
    // keeps its start date.
    entityData.setValue(period, "CurrentDate", startDate);

    if (this._mapControl.getWeekModeOn())
    {
      if (endDate.before(currentDate) || (startDate.before(currentDate) && endDate.after(currentDate)))
      {
        entityData.setValue(period, "CurrentDate", currentDate);
      }
      else
      {
        entityData.setValue(period, "CurrentDate", startDate);
      }
    }
  }

  //endregion

  //endregion
}
