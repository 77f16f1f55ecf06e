/*
 * Moves this component's control from one panel to another, but only when the document line in the
 * enclosing container's data asks for the serial number edit. The constructor looks up that line
 * once and keeps it. afterInitialization then reads the line, fetches both panels from the
 * container by their original identifiers, detaches the control from the first panel and adds it
 * to the second. The other hooks do nothing, and afterProcessComponentData returns null.
 */
package mobile.touch.component.availabilitydocument;

import android.view.View;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.Panel;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;

public class AvailabilityCheckDocumentLinePanelCheckBoxExtension extends BaseComponentCustomExtension
{
    /**
     * Set once by findDocumentEntity in the constructor and read in afterInitialization, which
     * needs it to be non-null.
     */
    private AvailabilityCheckDocumentLine _documentLine;

    /**
     * Original identifiers used with getOriginalComponent: the first finds the panel that holds
     * the control at start, the second the panel it is moved to.
     */
    private static final int CurrentParentPanelIdentifier = 4878;
    private static final int NewParentPanelIdentifier = 29644;

    private static final Entity AvailabilityDocumentEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();

    public AvailabilityCheckDocumentLinePanelCheckBoxExtension(IComponent component)
            throws Exception
    {
        super(component);
        findDocumentEntity();
    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
        // Only the value 1 triggers the move; any other value leaves the layout as built.
        if (_documentLine.getUIShowSerialNumberEdit() == 1)
        {
            IContainer container = _component.getContainer();

            IComponent panelComponent = container.getOriginalComponent(NewParentPanelIdentifier);
            ComponentObjectMediator panelMediator = panelComponent.getComponentObjectMediator();
            Panel newParent = (Panel)panelMediator.getObject();

            IComponent sourcePanelComponent = container.getOriginalComponent(CurrentParentPanelIdentifier);
            ComponentObjectMediator sourcePanelMediator = sourcePanelComponent.getComponentObjectMediator();
            Panel oldParent = (Panel) sourcePanelMediator.getObject();

            // Layout info handed to the new panel together with the control.
            ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(0, null);

            // The same mediator object serves as the IControl added to the new panel and, below,
            // as the View removed from the old one.
            IControl control = (IControl) _component.getComponentObjectMediator().getObject();

            // The view is removed from its old panel before it is added to the new one, because an
            // Android View can have only one parent. Each panel is checked on its own, so a
            // missing old panel still lets the add go ahead.
            if (oldParent != null)
            {
                View view = (View) control;
                oldParent.removeView(view);
            }
            if (newParent != null)
            {
                newParent.addControl(control, controlLayoutInfo);
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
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

    /**
     * Reads the first AvailabilityCheckDocumentLine from the static data of the container's own
     * component, which is not this component.
     */
    private void findDocumentEntity()
            throws Exception
    {
        IContainer parentContainer = _component.getContainer();
        IComponent parentComponent = parentContainer.getContainerComponent();

        EntityData componentData = parentComponent.getStaticComponentData();

        _documentLine = (AvailabilityCheckDocumentLine)componentData.getFirstElement(AvailabilityDocumentEntity);
    }
}
