/*
 * Adjusts the quantity and ToVisit columns of a multi-row party role list around each refresh.
 * First, beforeAction shows the ToVisit column only when an action schema exists for the current
 * party role type, then updates filters and columns. After the refresh, afterAction reads the
 * selected action schema values and uses the fourth as a presentation mode. Through updateColumns,
 * that mode decides which quantity columns stay visible, filterable and sortable. Both hooks rely
 * on _control, cast to MultiRowList in afterInitialization, so that hook must run first.
 */
package mobile.touch.component.actionschema;

import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.actionschema.ActionSchemaFilterListRepository;

import neon.core.component.ActionType;

public class PartyRoleListDefinitionExtension extends BaseComponentCustomExtension
{
    private static final String ExecutedQuantity = "ExecutedQuantity";

    private static final String PartyRoleTypeIdMapping = "Id";

    private static final String PlannedQuantity = "PlannedQuantity";

    private static final String RequiredQuantity = "RequiredQuantity";

    private static final String RequiredQuantityInTime = "RequiredQuantityInTime";

    /**
     * Mapping of the column whose visibility depends on whether the party role type has any action
     * schema.
     */
    private static final String ToVisitColumnMapping = "ToVisit";

    private static final Entity ActionSchemaEntity = EntityType.ActionSchema.getEntity();

    private static final Entity PartyRoleTypeEntity = EntityType.PartyRoleType.getEntity();

    /**
     * Set in afterInitialization and null until then.
     */
    private MultiRowList _control;

    public PartyRoleListDefinitionExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            // entityData must be non-null on refresh, because it is dereferenced here without a
            // check.
            Integer[] selectedValues = (Integer[])entityData.getEntityValueFromDataCollection(
                    "SelectedValues",
                    ActionSchemaEntity);

            // The iterator is used without a null check, so the list must return one.
            Iterator<IColumnInfo> iterator = this._control.getColumnIterator();

            if (selectedValues != null)
            {
                // Index 3 needs an array of at least four elements. Unboxing in the switch throws
                // NullPointerException on a null element.
                Integer presentationMode = selectedValues[3];

                // Mode 1 keeps Required and Executed visible, mode 2 keeps Required and Planned,
                // and mode 3 keeps Executed and RequiredInTime. Any other value changes no column
                // but still reaches the refresh below.
                switch (presentationMode)
                {
                    case 1:
                        this.updateColumns(iterator, false, true, false, true);
                        break;
                    case 2:
                        this.updateColumns(iterator, false, false, true, true);
                        break;
                    case 3:
                        this.updateColumns(iterator, true, true, false, false);
                        break;
                }
            }
            else
                this.updateColumns(iterator, true, true, true, true);

            // Called after the flags change so the list and its filters reflect the new column
            // states.
            this._control.refreshColumns();
            this._control.updateAvailableFilters();
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {
        this._control = (MultiRowList)this._component.getComponentObjectMediator().getObject();
    }

    @Override
    public void afterInitializeChildren()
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
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            Integer partyRoleTypeId = (Integer)entityData.getEntityValueFromDataCollection(
                    PartyRoleTypeIdMapping,
                    PartyRoleTypeEntity);

            boolean showFilter = ActionSchemaFilterListRepository.isAnyActionSchema(partyRoleTypeId);

            // Both trailing flags take showFilter, so the ToVisit column's state follows the
            // schema check as a whole.
            this._control.setColumnVisibility(
                    ToVisitColumnMapping,
                    true,
                    showFilter,
                    showFilter);

            // Filters are updated before columns are refreshed here, the reverse of the order used
            // in afterAction.
            this._control.updateAvailableFilters();
            this._control.refreshColumns();
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // Returns false for every action type, so the list's own actions always run.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {
    }

    /**
     * Consumes the iterator in one pass, so passing the same iterator again changes nothing. Each
     * matched column gets IsHidden from its flag, with CanUserFilter and CanUserSort set to the
     * opposite, so a hidden column can be neither filtered nor sorted. Example: flags (true, true,
     * false, false) hide RequiredQuantity and PlannedQuantity and leave ExecutedQuantity and
     * RequiredQuantityInTime visible, filterable and sortable.
     */
    private void updateColumns(Iterator<IColumnInfo> iterator, boolean requiredHidden, boolean plannedHidden,
            boolean executedHidden, boolean requiredInTimeHidden)
    {
        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();

            String fieldMapping = column.getFieldMapping();

            if (fieldMapping.equals(RequiredQuantity))
            {
                column.setIsHidden(requiredHidden);
                column.setCanUserFilter(!requiredHidden);
                column.setCanUserSort(!requiredHidden);
            }
            else if (fieldMapping.equals(PlannedQuantity))
            {
                column.setIsHidden(plannedHidden);
                column.setCanUserFilter(!plannedHidden);
                column.setCanUserSort(!plannedHidden);
            }
            else if (fieldMapping.equals(ExecutedQuantity))
            {
                column.setIsHidden(executedHidden);
                column.setCanUserFilter(!executedHidden);
                column.setCanUserSort(!executedHidden);
            }
            else if (fieldMapping.equals(RequiredQuantityInTime))
            {
                column.setIsHidden(requiredInTimeHidden);
                column.setCanUserFilter(!requiredInTimeHidden);
                column.setCanUserSort(!requiredInTimeHidden);
            }
        }
    }
}
