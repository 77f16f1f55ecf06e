/*
 * On each data processing pass, reads the document definition id from the component data and asks
 * ContainerRepository whether a business-definition command exists for it. The answer is stored in
 * a field that isReplaceAction reads later. When no command exists, the scroll panel of a fixed
 * original component in the same container is hidden. Refresh actions are then claimed as
 * replaced, and because replacedDoAction is empty those refreshes do nothing. The field starts
 * true, so Refresh runs normally before the first data pass.
 */
package mobile.touch.component.summarizingdialogindocument;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.controls.ScrollPanel;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;
import neon.core.repository.ContainerRepository;

public class DocumentProductScopeDetailsExtension extends BaseComponentCustomExtension
{
    /**
     * Used both as the column name for the field lookup and as a name argument to the repository
     * query.
     */
    private static final String DocumentDefinitionColumnName = "DocumentDefinitionId";
    /**
     * Starts true so that no Refresh is swallowed before afterProcessComponentData has set it.
     */
    private boolean _hasBusinessDefinition = true;

    public DocumentProductScopeDetailsExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(final EntityData data, final int actionTypeId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception {}

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData componentData) throws Exception
    {
        final Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
        final EntityField entityField = new EntityField(documentDefinitionEntity, DocumentDefinitionColumnName);
        // The cast needs the stored value to be an Integer or null, and the result is passed to
        // the repository as is.
        final Integer documentDefinitionId = (Integer)componentData.getValue(entityField);
        
        // A new repository is built with a null argument on every data pass.
        final ContainerRepository containerRepository = new ContainerRepository(null);
        _hasBusinessDefinition = containerRepository.findCommandForContainerBussinessDefinition(125, -103, 109, DocumentDefinitionColumnName, documentDefinitionId, 918);
        
        if (!_hasBusinessDefinition)
        {
            // The component is looked up by its original id within this component's container, and
            // its object must be a ScrollPanel for the cast below.
            final IComponent scrollViewComponent = _component.getContainer().getOriginalComponent(113051);
            final ComponentObjectMediator scrollMediator = scrollViewComponent.getComponentObjectMediator();
            final ScrollPanel scrollPanel = (ScrollPanel)scrollMediator.getObject();
            scrollPanel.setVisibility(View.GONE);
            
        }

        // Returns the same data instance it received.
        return componentData;
    }

    @Override
    public void beforeAction(final EntityData data, final Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(final List<Integer> actionTypeIds) throws Exception {}

    @Override
    public boolean isReplaceAction(final int actionTypeId)
    {
        boolean result = false;
        
        // Example: with no business definition, Refresh returns true, so replacedDoAction runs in
        // its place and does nothing. Any other action, or any action when a definition exists,
        // returns false.
        if ((actionTypeId == ObservableActionType.Refresh.getValue()) && !_hasBusinessDefinition)
        {
            result = true;
        }
        
        return result;
    }

    @Override
    public void replacedDoAction(final EntityData data, final int actionTypeId) {}
}
