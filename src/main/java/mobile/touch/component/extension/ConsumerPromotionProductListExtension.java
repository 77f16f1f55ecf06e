/*
 * Extends the promoted product list in two ways. After the properties are set, an optional
 * UpdateWindowTitle flag is read from the ListProperties static data and passed to the list
 * control. When an action-button click is among the pending actions, a fresh action of that type
 * is prepared through the inherited prepareData.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class ConsumerPromotionProductListExtension extends PromotedProductListExtension
{
    /** Konstruktor. */
    public ConsumerPromotionProductListExtension(IComponent componentProxy)
    {
        super(componentProxy);
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        super.afterObjectPropertiesSet();

        ComponentMultiRowListMediator componentObjectMediator =
                ((ComponentMultiRowListMediator)_component.getComponentObjectMediator());

        EntityData entityData = _component.getStaticComponentData();

        if (entityData != null)
        {
            // Optional flag; when it is absent, the control's title setting is left as it is.
            Boolean setWindowHeader =
                    (Boolean)entityData.getValue(EntityType.ListProperties.getEntity(), "UpdateWindowTitle");

            if (setWindowHeader != null)
            {
                MultiRowList multiRowList = componentObjectMediator.getControl();
                multiRowList.setUpdateWindowTitle(setWindowHeader);
            }
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypesIds) throws Exception
    {
        // Only an action-button click among the pending actions leads to a new action of that type
        // being built and prepared.
        if (actionTypesIds.contains(ObservableActionType.ActionButtonClick.getValue()) == true)
        {
            Action action = new Action(ObservableActionType.ActionButtonClick.getValue());

            prepareData(action);
        }
    }
}
