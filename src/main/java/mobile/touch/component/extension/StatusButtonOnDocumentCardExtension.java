/*
 * Extends RunWizardOnDocumentCardExtension by disabling the component's ControlMultiplicator on
 * every Click, before passing processing to the parent. Every other hook here is empty or returns
 * false, so those calls do nothing in this class.
 */
package mobile.touch.component.extension;

import android.support.annotation.NonNull;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multiplicator.ControlMultiplicator;

import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentControlMultiplicatorMediator;

public class StatusButtonOnDocumentCardExtension extends RunWizardOnDocumentCardExtension {

    /**
     * Looked up once in the constructor; the cast assumes the mediator holds a
     * ControlMultiplicator.
     */
    private ControlMultiplicator _controlMultiplicator;

    public StatusButtonOnDocumentCardExtension(@NonNull IComponent component)
    {
        super(component);
        // _component is already set by the super constructor, so the mediator can be read here; a
        // mediator of another type throws ClassCastException.
        ComponentControlMultiplicatorMediator componentControlMultiplicatorMediator =
                (ComponentControlMultiplicatorMediator) _component.getComponentObjectMediator();
        _controlMultiplicator = (ControlMultiplicator)componentControlMultiplicatorMediator.getObject();
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void beforeAction(final EntityData entityData, final Action action) throws Exception
    {

    }

    @Override
    public void afterAction(final EntityData entityData, final int actionTypeId) throws Exception
    {

    }

    @Override
    public void replacedDoAction(final EntityData entityData, final int actionTypeId)
    {

    }

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData entityData)
            throws Exception
    {
        // Zabezpieczenie na realizację wielokrotne przez wiele pozycji listy
        if(action.getActionTypeId() ==  ActionType.Click.getValue())
            _controlMultiplicator.setEnabled(false);

        // The multiplicator is disabled before the parent runs, so it stays disabled even if the
        // parent throws; nothing in this class enables it again.
        return super.afterProcessComponentData(action, entityData);
    }

    @Override
    public void beforeOnActionsDone(final List<Integer> actionsDone) throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(final int actionType)
    {
        return false;
    }

    @Override
    public void afterInitialization() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }
}
