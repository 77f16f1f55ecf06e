/*
 * Supplies the summary step with the data source of a product list that lives in another step's
 * opened container, so that a static-data refresh reuses that list's rows. On each call
 * afterProcessComponentData first tries to find and cache the list control, if none is cached yet.
 * It finds the step component and, when that step's mediator opens a container, looks up the list
 * in that container under one of two identifiers. Only a RefreshStaticData action copies the data
 * source into the incoming data. The other hooks are empty.
 */
package mobile.touch.component.availabilitydocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentContainerOpenerMediator;

public class AvailabilityCheckDocumentSummaryStepExtension extends BaseComponentCustomExtension
{
    private static final int DocumentSummaryProductListMultiplication = 28376;
    private static final int DocumentSummaryProductListWithoutMultiplication = 28757;
    private static final int DocumentProductListStep = 28746;

    /**
     * Cached list control. It stays null until the opened container holds one of the two lists, so
     * the lookup is retried on every call until it succeeds.
     */
    private MultiRowList _listControl;

    public AvailabilityCheckDocumentSummaryStepExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {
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
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        IContainer container = _component.getContainer();

        if (_listControl == null)
        {
            IComponent listComponent = null;

            IComponent listComponentStep = container.getOriginalComponent(DocumentProductListStep);

            ComponentObjectMediator componentMediator = listComponentStep.getComponentObjectMediator();

            // Only an opener mediator exposes an opened container; with any other mediator no list
            // is found on this call.
            if (componentMediator instanceof ComponentContainerOpenerMediator)
            {
                ComponentContainerOpenerMediator opener = (ComponentContainerOpenerMediator)componentMediator;

                IContainer editContainer = opener.getOpenedContainer();

                // The container is null until the step has been opened. In that case nothing is
                // cached and the lookup repeats on the next call.
                if (editContainer != null)
                {
                    // The list with multiplication is tried first and the one without is only a
                    // fallback, so if both exist the first one wins.
                    listComponent = editContainer.getOriginalComponent(DocumentSummaryProductListMultiplication);

                    if (listComponent == null)
                    {
                        listComponent = editContainer.getOriginalComponent(DocumentSummaryProductListWithoutMultiplication);
                    }
                }
            }

            if (listComponent != null)
            {
                ComponentObjectMediator listMediator = listComponent.getComponentObjectMediator();

                _listControl = (MultiRowList)listMediator.getObject();
            }
        }

        // The data source is written into componentData itself under ListProperties.DataSource.
        // The method returns null, so the change reaches the caller only through that passed
        // object.
        if (action.getActionTypeId() == ActionType.RefreshStaticData.getValue())
        {
            if (_listControl != null)
            {
                Entity entity = EntityType.ListProperties.getEntity();

                EntityField field = new EntityField(entity, "DataSource");

                componentData.setValue(field, _listControl.getDataSource());
            }
		}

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
    public void replacedDoAction(EntityData data, int actionId)
    {
    }
}
