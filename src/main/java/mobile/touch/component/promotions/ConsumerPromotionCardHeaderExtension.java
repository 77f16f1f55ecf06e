/*
 * Ties the consumer promotion found in the container component's static data to the container's
 * current communication execution, and keeps the promotion's edit-mode flag steady across
 * refreshes. The constructor fills the promotion's communication id, communication and current
 * step from the execution. afterAction reads the flag from the first Refresh that finds a
 * promotion, reloads the static data on every Refresh, and then writes the saved flag onto the
 * promotion read from the reloaded data. afterInitialization sets the refresh entity id to
 * ConsumerPromotion. The remaining hooks do nothing.
 */
package mobile.touch.component.promotions;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;

import neon.core.component.ActionType;

public class ConsumerPromotionCardHeaderExtension extends BaseComponentCustomExtension
{
    /**
     * Edit-mode flag taken from the first Refresh whose static data holds a promotion; it stays
     * null until then and is not read from the data again afterwards.
     */
    private Integer _isEditMode;

    /**
     * Entity descriptor used to find the promotion in this component's static data during Refresh.
     */
    private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();

    public ConsumerPromotionCardHeaderExtension(IComponent component)
            throws Exception
    {
        super(component);

        // Both lookups read the container component's static data, not this component's. A null
        // promotion, execution or step ends the constructor with nothing changed.
        ConsumerPromotion consumerPromotion = this.findConsumerPromotionEntity();
        if (consumerPromotion == null)
        {
            return;
        }

        CommunicationExecution communicationExecution = this.findCommunicationExecutionEntity();
        if (communicationExecution == null)
        {
            return;
        }

        CommunicationStep communicationStep = communicationExecution.getCurrentStep();
        if (communicationStep == null)
        {
            return;
        }

        // Only missing values are filled, so an id or communication already on the promotion is
        // kept.
        if(consumerPromotion.getCommunicationId() == null)
        {
            consumerPromotion.setCommunicationId(communicationExecution.getCommunicationId());
        }

        if(consumerPromotion.getCommunication() == null)
        {
            consumerPromotion.setCommunication(communicationExecution.getCommunication());
        }

        // The id can still be null here if the execution had none to copy; in that case no current
        // step is assigned.
        if (consumerPromotion.getCommunicationId() != null)
        {
            consumerPromotion.setCurrentCommunicationStep(communicationStep);
        }
    }

    @Override
    public void afterAction(EntityData data, int actionTypeId)
            throws Exception
    {
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            EntityData staticData = _component.getStaticComponentData();

            // The flag is captured before reloadStaticData. Example: on the first Refresh the
            // promotion reports 1, so _isEditMode becomes 1 and later Refreshes skip this block.
            if (this._isEditMode == null && staticData != null)
            {
                ConsumerPromotion consumerPromotion = (ConsumerPromotion) staticData
                        .getFirstElement(ConsumerPromotionEntity);

                if (consumerPromotion != null)
                {
                    this._isEditMode = consumerPromotion.getIsEditMode();
                }
            }

            // Reloaded on every Refresh, even when staticData is null.
            _component.reloadStaticData(staticData);

            if (this._isEditMode != null)
            {
                // The static data is fetched again after the reload, so the saved flag lands on
                // whatever promotion the reloaded data holds.
                staticData = _component.getStaticComponentData();

                if (staticData != null)
                {
                    ConsumerPromotion consumerPromotion = (ConsumerPromotion) staticData
                            .getFirstElement(ConsumerPromotionEntity);

                    if (consumerPromotion != null)
                    {
                        consumerPromotion.setIsEditMode(this._isEditMode);
                    }
                }
            }
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // Registers the ConsumerPromotion entity type id as this component's refresh entity id.
        this._component.setRefreshEntityId(EntityType.ConsumerPromotion.getValue());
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
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    {
        // Returns null rather than the componentData it was given.
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action)
            throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws Exception
    {
    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    private CommunicationExecution findCommunicationExecutionEntity()
            throws LibraryException
    {
        // Assumes the container component already has static data; getFirstElement's result is
        // cast without a type check.
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        return (CommunicationExecution) componentData.getFirstElement(EntityType.CommunicationExecution.getEntity());
    }

    private ConsumerPromotion findConsumerPromotionEntity()
            throws LibraryException
    {
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        // Same lookup path as findCommunicationExecutionEntity, but for the first
        // ConsumerPromotion element.
        return (ConsumerPromotion) componentData.getFirstElement(EntityType.ConsumerPromotion.getEntity());
    }
}
