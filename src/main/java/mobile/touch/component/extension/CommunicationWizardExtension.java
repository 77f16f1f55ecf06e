/*
 * After the children are initialized, this takes the Wizard control from the component's mediator
 * and finds the Communication the wizard works on. It then sets that communication to split its
 * targets. The lookup first checks the wizard's collection of entities to persist, then falls back
 * to the container's static component data, and keeps the result in a field.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.controls.wizard.Wizard;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

public class CommunicationWizardExtension extends BaseComponentCustomExtension
{
    /**
     * Key used in both the wizard's persist collection and the container's static data.
     */
    private static final Entity CommunicationEntityId = EntityType.Communication.getEntity();

    /**
     * Once set, findCommunicationEntity does no more lookups.
     */
    private Communication _communication;

    private Wizard _control;

    public CommunicationWizardExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception {}

    @Override
    public void afterInitializeChildren() throws Exception
    {
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
        // The mediator's object must be a Wizard, and it must be assigned before
        // findCommunicationEntity, which reads it.
        this._control = (Wizard)componentObjectMediator.getObject();

        this.findCommunicationEntity();

        // Assumes that one of the two lookups found a Communication.
        _communication.setSplitCommunicationTargets(true);
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entity) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(List<Integer> allActionsId) throws Exception {}

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId) {}

    private void findCommunicationEntity() throws LibraryException
    {
        if (_communication == null)
        {
            // The wizard's persist collection is checked first, so a communication held there wins
            // over the container's static one.
            Map<Entity, List<IEntityElement>> entityCollection = _control.getEntitiesToPersistColletion();

            List<IEntityElement> communicationList = entityCollection.get(CommunicationEntityId);

            if (communicationList != null && !communicationList.isEmpty())
            {
                // When several communications are present, the first one is used.
                _communication = (Communication) communicationList.get(0);
            }

            if (_communication == null)
            {
                EntityData containerStaticComponentData
                        = _component.getContainer().getContainerComponent().getStaticComponentData();

                _communication = (Communication) containerStaticComponentData.getFirstElement(CommunicationEntityId);
            }
        }
    }

}
