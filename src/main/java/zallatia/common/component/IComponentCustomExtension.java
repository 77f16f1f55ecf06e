/*
 * Hooks that custom code can attach to a component's lifecycle: before actions are done, after
 * properties, children and initialization are set up, around each action, and after component data
 * is processed. `isReplaceAction` is paired with `replacedDoAction`, so an action can be
 * substituted for a given validity id.
 */
package zallatia.common.component;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;

import java.util.List;

public interface IComponentCustomExtension
{
    void beforeOnActionsDone(List<Integer> actionTypes) throws Exception;

    void afterObjectPropertiesSet() throws Exception;

    void beforeAction(EntityData EntityData, Action action) throws Exception;

    void afterAction(EntityData entityData, int objectId) throws Exception;

    void afterInitializeChildren() throws Exception;

    boolean isReplaceAction(int componentValidityId);

    void replacedDoAction(EntityData componentEntityData, int componentValidityId);

    void afterInitialization() throws Exception;

    /**
     * Returns an `EntityData`, so an implementation can hand back altered or different context
     * data.
     */
    EntityData afterProcessComponentData(Action action, EntityData contextData) throws Exception;

    @NonNull IComponent getComponent();
}
