/*
 * After initialization, this keeps a reference to the component's RAOFilterView control. If the
 * container component's static data holds a Communication with a planned start date, that date is
 * passed to the control as its initial suggestion date. All other hooks are empty or return null
 * or false.
 */
package mobile.touch.component.extension;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.controls.rao.RAOFilterView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

public class RAOFilterViewExtension extends BaseComponentCustomExtension
{
    /**
     * The Communication entity is resolved once, when the class loads, and used as the lookup key
     * for the first Communication element.
     */
    private static final Entity CommunicationEntity = EntityType.Communication.getEntity();

    /**
     * This field is package-private. It is assigned in afterInitialization, is null before that,
     * and is used only there.
     */
    RAOFilterView _control;

    public RAOFilterViewExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
        // The cast expects the mediator's object to be a RAOFilterView.
        this._control = (RAOFilterView) this._component.getComponentObjectMediator()
                .getObject();

        EntityData entityData = this._component.getContainer()
                .getContainerComponent().getStaticComponentData();
        // Each check below stops quietly when the data, the communication or its start date is
        // missing. In that case this code does not set the control's suggestion date.
        if (entityData != null)
        {
            Communication communication = (Communication) entityData
                    .getFirstElement(CommunicationEntity);

            if (communication != null)
            {
                Date startDate = communication.getDatePlannedStart();

                if (startDate != null)
                {
                    this._control.setInitialSuggestionDate(startDate);
                }
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {
    }
}
