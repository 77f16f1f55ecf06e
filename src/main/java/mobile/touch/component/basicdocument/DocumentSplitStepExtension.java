/*
 * On a refresh-static-data action, finds the position list inside the opened container of the
 * position step. Its data source is then stored in the component data under the ListProperties
 * entity. The list with id 27119 is tried first and 26713 second. If the step, its opened
 * container or both lists are missing, the component data is left unchanged. All other hooks are
 * empty.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.component.componentmediator.ComponentStepMediator;
import neon.core.entity.EntityType;

/**
 * Provides methods, which helps to handle document split step.
 */
public class DocumentSplitStepExtension
        extends BaseComponentCustomExtension
{
    //region Fields

    /**
     * Component id of document position list without multiplicity
     */
    private static final int PositionListComponentId = 27119;

    /**
     * Component id of document position list with multiplicity
     */
    private static final int PositionListComponentId2 = 26713;

    /**
     * Component id of document position list step
     */
    private static final int PositionStepComponentId = 27077;

    /**
     * Entity used as the key for storing the data source value.
     */
    private final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();

    //endregion

    //region Constructors

    /**
     * Constructor
     *
     * @param component Component object.
     */
    public DocumentSplitStepExtension(IComponent component)
    {
        super(component);
    }

    //endregion

    //region BaseComponentCustomExtension

    @Override
    public void afterAction(EntityData contextData, int actionTypeId) throws Exception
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
        // Any other action type leaves the component data untouched.
        if (action.getActionTypeId() == ActionType.RefreshStaticData.getValue())
        {
            IComponent stepComponent = this._component.getContainer().getOriginalComponent(PositionStepComponentId);
            if (stepComponent != null)
            {
                ComponentStepMediator stepComponentComponentObjectMediator = (ComponentStepMediator) stepComponent.getComponentObjectMediator();
                // The opened container is null when the step has not been opened. In that case
                // nothing is stored.
                IContainer openedContainer = stepComponentComponentObjectMediator.getOpenedContainer();
                if (openedContainer != null)
                {
                    IComponent positionListComponent = openedContainer.getOriginalComponent(PositionListComponentId);

                    if (positionListComponent == null)
                    {
                        // The list with multiplicity is used only when the list without
                        // multiplicity is absent.
                        positionListComponent = openedContainer.getOriginalComponent(PositionListComponentId2);
                    }

                    if (positionListComponent != null)
                    {
                        ComponentMultiRowListMediator positionListMediator = (ComponentMultiRowListMediator) positionListComponent.getComponentObjectMediator();
                        MultiRowList control = positionListMediator.getControl();
                        IDataSource dataSource = control.getDataSource();
                        // Pass the position list data source on in the component data.
                        componentData.setValue(this.ListPropertiesEntity, "DataSource", dataSource);
                    }
                }
            }
        }

        // Always returns null. The result travels only through the componentData that was changed
        // in place.
        return null;
    }

    @Override
    public void beforeAction(EntityData contextData, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> observation) throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData contextData, int actionTypeId)
    {

    }

    //endregion
}
