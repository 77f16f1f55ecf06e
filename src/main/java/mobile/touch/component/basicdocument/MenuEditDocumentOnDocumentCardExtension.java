/*
 * Document card extension built on the run-wizard extension, which overrides its lifecycle and
 * action hooks with empty bodies.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.component.extension.RunWizardOnDocumentCardExtension;

public class MenuEditDocumentOnDocumentCardExtension extends RunWizardOnDocumentCardExtension
{
    public MenuEditDocumentOnDocumentCardExtension(IComponent component)
    {
        super(component);
    }

    /**
     * Empty override, so the inherited body of this hook does not run.
     */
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
    public void beforeAction(EntityData data, Action action) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {

    }

    /**
     * Returns false for every action id, so this extension never reports that it replaces an
     * action.
     */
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
