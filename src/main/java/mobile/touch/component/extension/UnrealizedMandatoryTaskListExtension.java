/*
 * Lets the user attach a lack reason to each unrealized mandatory communication task shown in a
 * multi-row list. initializeExtension takes the list control and the CommunicationExecution from
 * the container's static data, then builds a combo box of lack reasons backed by the
 * CommunicationLack repository. A click on a list row outside review mode reloads the combo for
 * that row's definition entity, preselects the reason already stored on the matching task's
 * CommunicationLack and opens the combo. Picking a value fires the selection listener, which
 * creates, updates or removes CommunicationLack objects on the tasks of the row's step/task group
 * and then refreshes the list with the same row still selected. On Refresh, review mode decides
 * whether the selector is disabled and which marker columns are visible.
 */
package mobile.touch.component.extension;

import android.content.Context;
import android.util.Pair;

import zallatia.common.IControlProperties;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationLack;
import mobile.touch.domain.entity.communication.CommunicationTask;

import neon.core.component.ActionType;
import neon.core.component.DataSourceProvider;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.repository.Repository;

public class UnrealizedMandatoryTaskListExtension extends BaseComponentCustomExtension
{
    
    /**
     * Entity descriptors used as keys when writing to or reading from EntityData; EntityEntity
     * carries the EntityId/EntityElementId filter for the reason combo.
     */
    private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
    private static final Entity EntityEntity = EntityType.Entity.getEntity();
    
    /**
     * Label of the lack-reason combo, resolved once from the dictionary when the class loads.
     */
    private static final String ReasonSelectTitle = Dictionary.getInstance().translate(
                    "656d868a-6616-4db5-8e71-91cd4a4ffb03", "Wybierz powód", ContextType.UserMessage);

    /**
     * Taken from the component mediator in afterObjectPropertiesSet or initializeExtension,
     * whichever runs first; both keep a value that is already set.
     */
    private MultiRowList _list;
    /**
     * Execution whose unrealized mandatory tasks are listed; set in initializeExtension and read
     * by the handlers afterwards.
     */
    private CommunicationExecution _communicationExecution = null;
    /**
     * True when the communication is a review or the execution asks to show the lack control;
     * recomputed on each Refresh, and while true a row click does not open the combo.
     */
    private boolean _isReview = false;
    
    /**
     * Built in initializeExtension; until then beforeOnActionsDone does nothing because of its
     * null check.
     */
    private ComboBox _lackReasonsCombo = null;
    
    /**
     * Reacts to a reason being picked or cleared in the combo and writes it to the tasks of the
     * row currently selected in the list.
     */
    private final OnSelectedChanged _lackReasonsComboSelectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged()
                throws Exception
        {

            if (_list != null)
            {
                
                // Free text and selected reason id; when both are null the choice was cleared,
                // which makes setLacksForTasks remove existing lacks.
                String lackReason = _lackReasonsCombo.getContextText();
                Integer lackReasonId = (Integer)_lackReasonsCombo.getSelectedValue();
                                
                List<DataRow> selectedRows = _list.getSelectedItems();
                
                if (selectedRows.isEmpty() == false)
                {
                    
                    // Only the first selected row is used.
                    DataRow dataRow = selectedRows.get(0);
                    
                    // StepElementEntityId and TaskElementEntityId identify the row's group of
                    // tasks; CommunicationTaskId, when set, narrows it to one task in that group.
                    Integer stepElementEntityId = dataRow.getValueAsInt("StepElementEntityId");
                    Integer taskElementEntityId = dataRow.getValueAsInt("TaskElementEntityId");
                    Integer lackTypeId = dataRow.getValueAsInt("CommunicationLackTypeId");
                    Integer communicationTaskId = dataRow.getValueAsInt("CommunicationTaskId");
       
                    // The grouping is recomputed on each change, with the same arguments as in
                    // beforeOnActionsDone so both find the same groups; the second argument is
                    // true only when the UI is on the last step.
                    Map<Pair<Integer, Integer>, List<CommunicationTask>>
                                    unrealizedTask =
                                            _communicationExecution.getMandatoryUnrealizedTask(false,
                                                            _communicationExecution.getUIIsLastStep() == 1);
                    
                    // Pair compares by value, so a freshly built key finds the map entry for the
                    // same step and task element ids.
                    Pair<Integer, Integer> key = new Pair<Integer, Integer>(stepElementEntityId, taskElementEntityId);
                    List<CommunicationTask> tasks = unrealizedTask.get(key);
                    
                    // A row whose group is not in the map leaves everything unchanged.
                    if (tasks != null)
                    {
                        
                        setLacksForTasks(lackReason, lackReasonId, lackTypeId, tasks, communicationTaskId);
                        
                        EntityData data = new EntityData();
                        data.addEntityElement(CommunicationExecutionEntity, _communicationExecution);
    
                        // The item id is read before the refresh rebuilds the rows; afterwards it
                        // is used to find the same row again, reselect it and scroll to it.
                        int selectedValue = dataRow.getItemId();
                        
                        // Refreshing with the execution as data makes the list show the changed
                        // lacks.
                        _list.refresh(data);
                        
                        IDataSource dataSource = _list.getDataSource();
                        
                        DataRow row = dataSource.getRow(selectedValue);
                        
                        // Clearing first leaves only the edited row selected after the rebuild.
                        dataSource.clearSelectedItems();
                        dataSource.addSelectedItem(row);
                        
                        _list.scrollToItemId(selectedValue);
                        
                    }    
                    
                }
                
            }
            
        }
        
        // Applies one reason to a group of tasks: every task when communicationTaskId is null,
        // otherwise only the task with that id. For example, with communicationTaskId 7 and tasks
        // 5 and 7, only task 7 is changed.
        private void setLacksForTasks(String lackReason,
                                      Integer lackReasonId,
                                      Integer lackTypeId,
                                      List<CommunicationTask> tasks,
                                      Integer communicationTaskId)
                throws Exception
        {

            for (CommunicationTask task : tasks)
            {
                
                if (communicationTaskId != null && communicationTaskId.equals(task.getCommunicationTaskId()) == false)
                {
                    continue;
                }
                
                CommunicationLack lack = task.getCommunicationLack();
                
                // Clearing case: tasks without a lack are skipped; an existing lack gets its
                // reason fields nulled and is removed unless it is already marked Deleted, so
                // remove is not called twice.
                if ((lackReason == null) && (lackReasonId == null))
                {
                    
                    if (lack != null)
                    {

                        ComboBoxManager manager = _lackReasonsCombo.getManager();
                        // Keeps the combo's custom text in step with the value written to the
                        // lack.
                        manager.setCustomValue(lackReason);
                        
                        lack.setLackReason(lackReason);
                        lack.setCommunicationLackReasonId(lackReasonId);
                        
                        if (lack.getState() != EntityState.Deleted)
                        {
                            lack.remove();
                        }
                        
                    }

                    continue;
                    
                }
                    
                // No lack yet: a new one is created with id 0, linked to the communication and to
                // this task as a CommunicationTask element, and attached to the task.
                if (lack == null)
                {
                    
                    lack = new CommunicationLack(0,
                                                    _communicationExecution.getCommunicationId(),
                                                    EntityType.CommunicationTask.getValue(),
                                                    task.getCommunicationTaskId(),
                                                    lackReason,
                                                    lackReasonId,
                                                    lackTypeId);
                    
                    task.setCommunicationLack(lack);
                    
                }
                
                else
                {
                    
                    // An existing lack is first returned to its previous state, then given the new
                    // reason and reason id.
                    lack.restorePrevState();
                    
                    ComboBoxManager manager = _lackReasonsCombo.getManager();
                    manager.setCustomValue(lackReason);
                    
                    lack.setLackReason(lackReason);
                    lack.setCommunicationLackReasonId(lackReasonId);
                    
                }
                
            }
            
        }
        
    };

    public UnrealizedMandatoryTaskListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data,
                            int actionTypeId)
            throws Exception
    {

        // Only Refresh is handled; the review flag is read from the execution that
        // initializeExtension set.
        if (actionTypeId == ActionType.Refresh.getValue())
        {

            if (_communicationExecution != null)
            {

                _isReview = _communicationExecution.getCommunication().isReview() ||
                                _communicationExecution.getUIShowLackControl();
                
                // In review mode the row selector is disabled and the icon and required-mark
                // columns are shown; outside it they are hidden.
                _list.disableSelector(_isReview);
                _list.setColumnVisibility("ListIconId", _isReview);
                _list.setColumnVisibility("RequiredMark", _isReview);
                
                // Applies the column visibility changes made above.
                _list.refreshColumns();
            
            }
            
        }
        
    }

    @Override
    public void afterInitialization() 
            throws Exception
    {
        
        // All setup happens here because it needs the container's static data and the mediator's
        // activity.
        initializeExtension();                
        
    }

    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

        // The cast expects the component's mediator to be a multi-row list mediator; the control
        // is only taken if _list is still unset.
        ComponentMultiRowListMediator componentObjectMediator =
                (ComponentMultiRowListMediator)_component.getComponentObjectMediator();
        
        if (componentObjectMediator != null)
        {
            
            if (_list == null)
            {
                _list = componentObjectMediator.getControl();
            }

        }

        // Relies on _list having been set here or earlier.
        _list.showHeader(false);
        
    }

    @Override
    public EntityData afterProcessComponentData(Action action,
                                                EntityData entityData)
    {

        // Returns null because this extension adds no component data.
        return null;
        
    }

    @Override
    public void beforeAction(EntityData data,
                             Action action)
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) 
            throws Exception
    {
        
        // Opens the reason combo only for a click, once the combo exists, and outside review mode.
        if (actionTypeIds.contains(ActionType.Click.getValue()) && _lackReasonsCombo != null && _isReview == false)
        {
            
            ComboBoxManager comboBoxManager = _lackReasonsCombo.getManager();
            // The previous selection is dropped so the combo starts from the reason stored on the
            // clicked row's task, or from nothing.
            comboBoxManager.removeSelection();

            String lackReason = null;
            Integer lackReasonId = null;
            
            List<DataRow> selectedRows = _list.getSelectedItems();
                    
            if (selectedRows.isEmpty() == false)
            {
                
                DataRow dataRow = selectedRows.get(0);
                
                // The definition ids are used below to filter the reason list to the clicked row's
                // definition entity.
                Integer stepElementEntityId = dataRow.getValueAsInt("StepElementEntityId");
                Integer taskElementEntityId = dataRow.getValueAsInt("TaskElementEntityId");
                Integer communicationTaskId = dataRow.getValueAsInt("CommunicationTaskId");
                Integer definitionEntityId = dataRow.getValueAsInt("DefinitionEntityId");
                Integer definitionEntityElementId = dataRow.getValueAsInt("DefinitionEntityElementId");
                
                Map<Pair<Integer, Integer>, List<CommunicationTask>>
                                unrealizedTask =
                                        _communicationExecution.getMandatoryUnrealizedTask(false,
                                                        _communicationExecution.getUIIsLastStep() == 1);
                
                Pair<Integer, Integer> key = new Pair<Integer, Integer>(stepElementEntityId, taskElementEntityId);
                
                List<CommunicationTask> tasks = unrealizedTask.get(key);

                if (tasks != null)
                {
                               
                    CommunicationTask task = null;
                    
                    // For consumer promotion steps the task is looked up by the row's
                    // CommunicationTaskId; for any other step the first task of the group is used.
                    if (stepElementEntityId == EntityType.ConsumerPromotionType.getValue())
                    {
                        task = getCommunicationTask(communicationTaskId, tasks);
                    }
                    else
                    {
                        task = tasks.get(0);
                    }
                    
                    CommunicationLack lack = task.getCommunicationLack();
                    
                    if (lack != null)
                    {
                        
                        lackReason = lack.getLackReason();
                        lackReasonId = lack.getCommunicationLackReasonId();
                        
                    }
                    
                }
                
                // The reason data source is re-queried with the row's definition entity and
                // element, replacing the -1 values set at initialization.
                EntityData contextData = comboBoxManager.getDataSource().getContextData();
                
                Entity entity = EntityType.Entity.getEntity();
                
                contextData.setValue(entity, "EntityId", definitionEntityId);
                contextData.setValue(entity, "EntityElementId", definitionEntityElementId);
                
                comboBoxManager.refresh(contextData);
                
                // When both values are null the combo has nothing to show, so its selection is
                // cleared explicitly.
                _lackReasonsCombo.setContextText(lackReason);
                _lackReasonsCombo.setSelectedValue(lackReasonId);
                
                if ((lackReason == null) && (lackReasonId == null))
                {
                    comboBoxManager.clearSelection();
                }

                // Reloads the items and opens the combo; picking an item then triggers
                // _lackReasonsComboSelectedChanged.
                comboBoxManager.reloadContentList();
                _lackReasonsCombo.click();
                
            }

        }
        
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // This extension never replaces the component's own action handling.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData,
                                 int actionTypeId)
    {
    }

    /**
     * Zwraca zadanie o podanym identyfikatorze lub null, gdy go nie ma na liście
     */

    private CommunicationTask getCommunicationTask(Integer communicationTaskId,
                                                   List<CommunicationTask> tasks)
    {
        
        // The loop stops at the first match, so with duplicate ids the earliest task is returned.
        CommunicationTask result = null;

        Iterator<CommunicationTask> iterator = tasks.iterator();

        while (iterator.hasNext() && result == null)
        {
            
            CommunicationTask task = iterator.next();

            // equals is called on each task's own id, so every task in the list needs a non-null
            // id.
            if (task.getCommunicationTaskId().equals(communicationTaskId))
            {
                result = task;
            }

        }

        return result;
        
    }

    /**
     * Builds the state the handlers share: the list control, the execution and the reason combo
     * with its data source.
     */
    private void initializeExtension()
        throws Exception
    {

        ComponentMultiRowListMediator componentObjectMediator =
                (ComponentMultiRowListMediator)_component.getComponentObjectMediator();
        
        if (componentObjectMediator != null)
        {
            
            if (_list == null)
            {
                _list = componentObjectMediator.getControl();
            }

        }        
        
        // The execution comes from the container component's static data, found by the
        // CommunicationExecution entity.
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        
        _communicationExecution = (CommunicationExecution)componentData.getFirstElement(CommunicationExecutionEntity);
        
        Context context = componentObjectMediator.getActivity();
        
        // The combo is created in code with the activity as its context and is opened
        // programmatically on row clicks.
        _lackReasonsCombo = new ComboBox(context);
        
        RepositoryIdentity identity = new RepositoryIdentity(Repository.CommunicationLack.getValue());
        // Data source over the CommunicationLack repository, read through the shared
        // DataSourceProvider.
        IDataSource dataSource = new DataSource(identity, 0, DataSourceProvider.getInstance());
        
        ComboBoxManager manager = _lackReasonsCombo.getManager();
        
        // Items show the Name column and yield CommunicationLackReasonId as value, which the
        // selection listener casts to Integer.
        manager.setColumnMapping("Name");
        manager.setValueMapping("CommunicationLackReasonId");
        
        _lackReasonsCombo.setLabelText(ReasonSelectTitle);
        _lackReasonsCombo.addOnSelectedChanged(_lackReasonsComboSelectedChanged);
        
        manager.setAddContextText(true);
        
        manager.setDataSource(dataSource);
        
        IControlProperties controlProperties = new ControlPropertiesProvider();        
        // The item-count threshold for showing quick search in the combo comes from the control
        // properties.
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
        
        // The first query gets the communication plus EntityId and EntityElementId of -1;
        // beforeOnActionsDone replaces both with the clicked row's definition ids before each
        // opening.
        EntityData entityData = new EntityData();
        entityData.addEntityElement(CommunicationEntity, _communicationExecution.getCommunication());
        entityData.setValue(EntityEntity, "EntityId", -1);
        entityData.setValue(EntityEntity, "EntityElementId", -1);
        
        manager.refresh(entityData);
        
        ((TouchActivity)context).setHideHomeMenuItem(true);
        
    }

}
