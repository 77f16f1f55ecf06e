/*
 * Extends a component so that, once it is initialised, the list column bound to the "Value" field
 * grows in height to fit its content. Only afterInitialization has any effect; every other
 * extension hook is left empty or returns a fixed value.
 */
package mobile.touch.component.extension;

import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import neon.core.component.componentmediator.ComponentMultiRowSimpleListMediator;

public class ConsumerPromotionRealizationAttrListControlExtension extends BaseComponentCustomExtension
{
    public ConsumerPromotionRealizationAttrListControlExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        //Make attribute values wrap to next line.
        if (_component.getComponentObjectMediator() instanceof ComponentMultiRowSimpleListMediator)
        {
            ComponentMultiRowSimpleListMediator componentObjectMediator = (ComponentMultiRowSimpleListMediator)_component.getComponentObjectMediator();
            MultiRowList multiRowList = componentObjectMediator.getControl();

            List<IColumnInfo> columnInfoList = multiRowList.getColumns();

            for (IColumnInfo columnInfo : columnInfoList)
            {
                // Only the first column whose field mapping equals "Value" exactly
                // (case-sensitive) is changed; break skips any later duplicates.
                if (columnInfo.getFieldMapping().equals("Value"))
                {
                    columnInfo.setIsWrapContentHeight(true);
                    break;
                }
            }
        }
    }

    //<editor-fold desc="BaseComponentCustomExtension members">
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    {
        // Gives back null whatever the action or input data.
        return null;
    }

    @Override
    public void afterAction(EntityData data, int actionId)
            throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        // False for every action id, so this extension does not ask to replace any action.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {
    }

    @Override
    public void beforeAction(EntityData data, Action action)
            throws Exception
    {
    }
    //</editor-fold>
}
