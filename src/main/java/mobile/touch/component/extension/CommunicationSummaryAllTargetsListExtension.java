/*
 * On click actions, this fills in a default list of excluded columns for the Target entity when
 * the clicked data's entity id is the Communication type. The data is changed in place, null is
 * always returned, and every other hook does nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class CommunicationSummaryAllTargetsListExtension extends BaseComponentCustomExtension
{
    /**
     * Field name read under the Entity entity to tell which kind of row was clicked.
     */
    private static final String EntityIdMapping = "EntityId";

    /**
     * Field name under the Target entity that holds the columns to exclude.
     */
    private static final String ExcludeColumnsMapping = "ExlcudedColumnMappings";

    /**
     * Semicolon-separated column names written as the default exclusion list.
     */
    private static final String ExcludedColumns = "DateStart;DateEnd;TimePercentage;AccomplishedPercentageInTime;TimePercentageRound2;AccomplishedPercentageInTimeRound2";

    public CommunicationSummaryAllTargetsListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception {}

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entity) throws Exception
    {
        // Actions of any other type leave the data untouched.
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            Entity sourceEntity = EntityType.Entity.getEntity();

            Integer entityId = (Integer)entity.getValue(sourceEntity, EntityIdMapping);

            // A null entity id, or any id other than the Communication type value, skips the
            // change.
            if (entityId != null && entityId == EntityType.Communication.getValue())
            {
                Entity targetEntity = EntityType.Target.getEntity();

                String excludedColumns = (String)entity.getValue(targetEntity, ExcludeColumnsMapping);

                // An exclusion value that is already present is kept, so the default only fills a
                // missing one.
                if (excludedColumns == null)
                {
                    entity.setValue(targetEntity, ExcludeColumnsMapping, ExcludedColumns);
                }
            }
        }

        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(List<Integer> allActionsId) throws Exception {}

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId) {}
}
