/*
 * Extends a task type selection list. At initialization it caches the logged user's party role id
 * from global data and whether ListProperties ItemId is 2, which is treated as multi choose. If an
 * ItemId is preset, it locks the TaskTypeSelectView. On Refresh it may force CanAddManyActivities
 * to 0. On Click it adjusts the task, the communication, the many-activity party list and the
 * stack element held in the component data. Before click actions finish, it fills in or retimes
 * the period StartDate. afterInitialization must run before the other handlers, because they read
 * _loggedUserId and _isMultiChoose, which are set there.
 */
package mobile.touch.component.extension;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mobile.touch.controls.communicationgoal.TaskTypeSelectView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.manyactivity.ManyActivityDefinition;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.component.ActionType;
import neon.core.entity.StackElement;

/**
 * Activty type choose list extension.
 */
public class ActivityTypeChooseListExtension
    extends BaseComponentCustomExtension
{
    /**
     * Party role entity.
     */
    private static final Entity PartyRoleEntity;

    /**
     * Property mapping.
     */
    private static final String PartyRoleIdMapping;

    /**
     * Can add many property.
     */
    private static final String CanAddManyActivitiesEntityFieldMapping;

    /**
     * Logged user id. 
     */
    private Integer _loggedUserId;
    
    /**
     * Flag indicating that choose list allow for check many items.
     */
    private boolean _isMultiChoose;

    //
    // Constructors.
    //

    /**
     * Static constructor.
     */
    static
    {
        // The mapping and entity are shared by every instance and are used both for the global
        // data lookup and for the per-action component data lookups.
        PartyRoleIdMapping = "Id";
        CanAddManyActivitiesEntityFieldMapping = "CanAddManyActivities";
        PartyRoleEntity = new Entity(EntityType.PartyRole.getValue());
    }

    /**
     * Constructor.
     * @param component Component.
     */
    public ActivityTypeChooseListExtension(IComponent component)
    {
        super(component);
    }

    //
    // Ovveride methods.
    //

    @Override
    public void afterInitialization()
        throws Exception
    {
        // Always true here, so clickability depends only on whether an ItemId is preset.
        boolean isClickable = true;
        EntityData globalEntityData = this._component.getGlobalComponentData();
        // The logged user is taken as the PartyRole Id in the global component data and is
        // compared later with the party role in each action's data.
        this._loggedUserId = (Integer)globalEntityData.getEntityValueFromDataCollection(PartyRoleIdMapping, ActivityTypeChooseListExtension.PartyRoleEntity);
        Entity listPropertiesEntity = EntityType.ListProperties.getEntity();
        Integer itemId = (Integer)this._component.getStaticComponentData().getValue(listPropertiesEntity,
            "ItemId");
        // Example: ItemId 2 gives multi choose; 1, 3 or null does not.
        this._isMultiChoose = itemId != null && itemId.equals(2); 

        ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
        // A missing mediator or control skips locking; the cached fields are already set at this
        // point.
        if (mediator != null)
        {
            TaskTypeSelectView control = (TaskTypeSelectView)mediator.getObject();
            if (control != null)
            {
                if(itemId != null)
                {
                    control.setItemId(itemId);
                }
                
                // enabled and clickable only when no item id is preset
                control.setEnabled(itemId == null);
                // Example: ItemId null leaves the control enabled and clickable; ItemId 3 makes it
                // disabled and not clickable.
                control.setClickable(itemId != null ? false : isClickable );
            }           
        }
    }
    
    /**
     * Every branch returns null; the method works only by changing componentData and the objects
     * inside it.
     */
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
        throws Exception
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            Integer partyRoleId = (Integer)componentData.getEntityValueFromDataCollection(
                ActivityTypeChooseListExtension.PartyRoleIdMapping, ActivityTypeChooseListExtension.PartyRoleEntity);
            Entity containerPropertiesEntity = EntityType.ContainerProperties.getEntity();
            Entity listPropertiesEntity = EntityType.ListProperties.getEntity();

            // Object with entity data.
            Object value = componentData.getValue(containerPropertiesEntity, "IsWithContext");
            Integer itemId = (Integer)componentData.getValue(listPropertiesEntity, "ItemId");

            // Applies only outside a context (IsWithContext not Boolean.TRUE) and only for a known
            // party role other than the logged user.
            if ((value == null || !value.equals(Boolean.TRUE)) &&
                partyRoleId != null && !partyRoleId.equals(this._loggedUserId))
            {
                
                Entity activityTypeChoiceListEntity = new Entity(EntityType.ActivityTypeChoiceList.getValue());
                Integer canAddManyActivities = (Integer)componentData.getEntityValueFromDataCollection(
                    ActivityTypeChooseListExtension.CanAddManyActivitiesEntityFieldMapping,
                    activityTypeChoiceListEntity);

                // Adding many activities is turned off unless it is already set and multi choose is used.
                if (canAddManyActivities == null || (canAddManyActivities == 1 && (itemId == null || itemId != 2)))
                {
                    // Example: null becomes 0; 1 with ItemId 2 stays 1; 1 with ItemId 5 or null
                    // becomes 0; 0 is left as it is.
                    componentData.setValue(activityTypeChoiceListEntity, CanAddManyActivitiesEntityFieldMapping, 0);
                }
            }
        }
        else if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            Integer partyRoleId = (Integer)componentData.getEntityValueFromDataCollection(
                ActivityTypeChooseListExtension.PartyRoleIdMapping, ActivityTypeChooseListExtension.PartyRoleEntity);

            // The first Task in the data, if any, is the one whose customer may be reset.
            Task task = (Task)componentData.getFirstElement(new Entity(EntityType.Task.getValue()));

            // Resets the customer only when both the component's party role and the task's
            // customer equal the logged user.
            if (partyRoleId != null && partyRoleId.equals(this._loggedUserId) &&
                task != null && task.getCustomerPartyRoleId() != null && task.getCustomerPartyRoleId().equals(this._loggedUserId))
            {
                // Clear customer party role when it points to the logged user.
                task.setCustomerPartyRoleId(null);
            }

            Communication communication = (Communication)componentData.getFirstElement(new Entity(EntityType.Communication.getValue()));
            if(communication != null)
            {
                Object endDate = componentData.getValue(EntityType.Period.getEntity(), "EndDate");
                // Auto-completion of the planned end date is on exactly when the period has no
                // EndDate.
                communication.setAutoCompletePlannedEndDate(endDate == null);
            }
            
            // prepare party roles for activity
            ManyActivityDefinition manyActivityDefinition = (ManyActivityDefinition)componentData.getFirstElement(
                EntityType.ManyActivityDefinition.getEntity());
            if (manyActivityDefinition != null)
            {          
                List<Integer> partyRoleIds = manyActivityDefinition.getPartyRoleIds();
                Integer actionDefinitionAvailabilityId = manyActivityDefinition.getActionDefinitionAvailabilityId();
                if (partyRoleIds != null && actionDefinitionAvailabilityId != null)
                {
                    // Keeps, in their original order, only the party roles that checkAddressation
                    // accepts for the availability id; for example [5, 7, 9] where only 7 passes
                    // becomes [7].
                    List<Integer> result = new ArrayList<Integer>(partyRoleIds.size());
                    TaskPartyList partyListRepository = new TaskPartyList(null);
                    for (Integer partyRoleIdentifier : partyRoleIds)
                    {
                        if (partyListRepository.checkAddressation(actionDefinitionAvailabilityId, partyRoleIdentifier))
                        {
                            result.add(partyRoleIdentifier);
                        }
                    }
                    
                    // The filtered list replaces the original, so it is empty when no party role
                    // passes the check.
                    manyActivityDefinition.setPartyRoleIds(result);
                }
            }

            // Add party role to stack collection.    
            Entity entity = EntityType.StackElement.getEntity();
            // The stack element is changed only in multi choose mode.
            StackElement stackElement = (StackElement)componentData.getFirstElement(entity);

            // for multi choose, assign selected parties to stack
            if (stackElement != null && _isMultiChoose)
            {
                List<Integer> partyRoleIds = (List<Integer>)componentData.getValue(EntityType.ManyActivityDefinition.getEntity(), "PartyRoleIds");
                // A null or empty PartyRoleIds list leaves the stack element unchanged and nothing
                // is added to the stack.
                if (partyRoleIds != null && !partyRoleIds.isEmpty())
                {
                    stackElement.setPartyRoleIdList(partyRoleIds);

                    stackElement.addToStack();
                }
            }
        }

        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions)
        throws Exception
    {
        // Runs only when a Click is among the actions about to be completed.
        if (actions.contains(ActionType.Click.getValue()))
        {
            EntityData entityData = this._component.getStaticComponentData();
            Entity periodEntity = EntityType.Period.getEntity();
            Object value = entityData.getEntityValueFromDataCollection("StartDate", periodEntity);
            // With no StartDate, the field is set to the current date and time.
            if (value == null)
            {
                EntityField entityField = new EntityField(periodEntity, "StartDate");
                entityData.setValue(entityField, new Date());
            }
            else
            {
                Entity communicationEntity = new Entity(EntityType.Communication.getValue());
                Integer currentPlannedDate = (Integer)entityData.getEntityValueFromDataCollection("CurrentPlannedDate", communicationEntity);
                // A CurrentPlannedDate of 0 keeps StartDate untouched; null or any other value
                // retimes it.
                if (currentPlannedDate == null || currentPlannedDate != 0)
                {
                    Date startDate = (Date)value;
                    Calendar calendar = new GregorianCalendar();

                    // Get current hour and minute.
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);

                    // Get date with current hour and minute.
                    calendar.setTime(startDate);
                    // Keeps StartDate's day but takes the current hour and minute, zeroing seconds
                    // and milliseconds; for example, a start at midnight becomes 14:37:00.000 on
                    // the same day when the clock shows 14:37.
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    Date startDateWithTime = new Date(calendar.getTime());
                    entityData.setValue(periodEntity, "StartDate", startDateWithTime);
                }
            }
        }
    }

    /**
     * Nothing is done after an action; all the work happens in afterProcessComponentData and
     * beforeOnActionsDone.
     */
    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
        throws Exception
    {

    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {

    }

    /**
     * Empty, so the control state set in afterInitialization is not revisited later.
     */
    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // Returns false for every action id, so no action is replaced and replacedDoAction has
        // nothing to do.
        return false;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
        throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
