/*
 * Records which consumer promotion type was clicked on the communication execution in the
 * component's static data. afterInitialization takes the MultiRowList control. beforeOnActionsDone
 * reacts when the pending actions include Click, and it sends the first selected row's
 * ConsumerPromotionTypeId to the execution. It then copies the execution's current communication
 * task id into the static data.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;

import neon.core.component.ObservableActionType;

public class LocalConsumerPromotionTypeListExtension extends BaseComponentCustomExtension
{
    private MultiRowList _control;

    public LocalConsumerPromotionTypeListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    { }

    @Override
    public void afterInitialization()
            throws Exception
    {
        ComponentObjectMediator mediator = _component.getComponentObjectMediator();
        _control = (MultiRowList) mediator.getObject();
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {}

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {}

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    { return null; }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {
        // Reacts only when the pending action list includes Click; other action sets leave the
        // execution unchanged.
        if (actionTypeIds.contains(ObservableActionType.Click.getValue()))
        {
            // Reads the component's own static data, not the container component's.
            EntityData staticComponentData = _component.getStaticComponentData();

            Entity entity = EntityType.CommunicationExecution.getEntity();
            CommunicationExecution execution = (CommunicationExecution)staticComponentData.getFirstElement(entity);

            if (execution != null)
            {
                List<DataRow> selectedItems = _control.getSelectedItems();

                // With nothing selected, neither the execution nor the static data is changed.
                if (!selectedItems.isEmpty())
                {
                    // Only the first selected row is used when several are selected.
                    DataRow dataRow = selectedItems.get(0);

                    Integer currentConsumerPromotionTypeId = dataRow.getValueAsInt("ConsumerPromotionTypeId");

                    execution.setCurrentConsumerPromotionTypeId(currentConsumerPromotionTypeId);

                    // The task id is read after the new type id is set on the execution, then
                    // stored under CurrentConsumerPromotionTypeCommunicationTaskId on the
                    // CommunicationExecution entity.
                    Integer currentConsumerPromotionTypeCommunicationTaskId = execution.getCurrentConsumerPromotionTypeCommunicationTaskId();

                    staticComponentData.setValue(entity, "CurrentConsumerPromotionTypeCommunicationTaskId",  currentConsumerPromotionTypeCommunicationTaskId);
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    { return false; }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {}
}
