/*
 * Runs only in afterObjectPropertiesSet, when the component's mediator object is already available
 * to disable; every other hook is empty and afterProcessComponentData returns null. The check
 * reads the Communication from the container component's static data, not the component's own
 * data, and it only ever disables the control and never enables it.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.datetime.DateTimeRange;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

/**
 * Extender blokujący edycję planowanej daty komunikacji.
 * Jeżeli dzień komunikacji jest zatwierdzony, a wartość parametru edycji daty planowanej
 * jest równa -3328, kontrolka daty zostaje wyłączona.
 */
public class CommunicationDatePlannedExtension extends BaseComponentCustomExtension
{
    public CommunicationDatePlannedExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization() throws Exception
    {
        
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        // Requires the container and its container component to exist; if no Communication element
        // is present, the control keeps its current state.
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        Communication communication = (Communication)staticComponentData.getFirstElement(EntityType.Communication.getEntity());

        if(communication != null)
        {
            // A null parameter value skips disabling, as does an unapproved day; the cast below
            // requires the mediator's object to be a DateTimeRange.
            Integer datePlannedEditParameterValue = Communication.getDatePlannedEditParameterValue();

            if(communication.getDayApproved() && datePlannedEditParameterValue != null && datePlannedEditParameterValue.equals(-3328))
            {
                ((DateTimeRange)_component.getComponentObjectMediator().getObject()).setEnabled(false);
            }
        }
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {
        
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {
        
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {
        
    }
}
