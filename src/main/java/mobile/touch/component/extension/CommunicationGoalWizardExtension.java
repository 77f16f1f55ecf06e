/*
 * Chooses the mode a wizard opens in from the status markers of the communication held in the
 * surrounding container's static data. The constructor looks up the communication once.
 * afterInitialization then reads its markers and sets the wizard to Review when none of
 * InProgress, Accepted or New is present, and to New otherwise. Every other hook is empty, and
 * isReplaceAction always returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.wizard.Wizard;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;

public class CommunicationGoalWizardExtension extends BaseComponentCustomExtension
{
    private static final Entity Entity = EntityType.Communication.getEntity();

    /**
     * Null when the container's static data holds no communication, and then afterInitialization
     * leaves the wizard unchanged.
     */
    private Communication _entity;

    public CommunicationGoalWizardExtension(IComponent component) throws LibraryException
    {
        super(component);
        this.findDocumentEntity();
    }

    @Override
    public void beforeAction(EntityData componentDynamicData, Action action) { }

    @Override
    public void afterAction(EntityData componentDynamicData, int actionTypeId) { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentDynamicData)
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception { }

    @Override
    public void afterInitializeChildren() { }

    @Override
    public void afterInitialization() throws Exception
    {
        if (_component != null && _entity != null)
        {
            List<StatusMarkerDefinition> _statusMarkerList = _entity.getStatusMarker();

            boolean isInProgress = _statusMarkerList.contains(StatusMarkerDefinition.InProgress);
            boolean isPlanned = _statusMarkerList.contains(StatusMarkerDefinition.Accepted);
            boolean isNew = _statusMarkerList.contains(StatusMarkerDefinition.New);

            Wizard.DialogState _dialogState;

            // For example, markers holding only Accepted give New, while a list with none of the
            // three markers, such as an empty one, gives Review.
            if (!isInProgress && !isPlanned && !isNew)
            {
                _dialogState = Wizard.DialogState.Review;
            }
            else
            {
                _dialogState = Wizard.DialogState.New;
            }

            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
            // The mediator's object is cast to Wizard, so the extension only fits a wizard
            // component.
            Wizard _control = (Wizard) componentObjectMediator.getObject();

            _control.setDialogState(_dialogState);
        }

    }



    @Override
    public void beforeOnActionsDone(List<Integer> actionList) { }

    @Override
    public boolean isReplaceAction(int actionType) {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentDynamicData, int actionTypeId) { }

    /**
     * Runs from the constructor, so the container and its container component must already exist
     * when the extension is built.
     */
    private void findDocumentEntity()
            throws LibraryException
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        _entity = (Communication) staticComponentData.getFirstElement(Entity);
    }
}
