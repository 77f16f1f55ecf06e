/*
 * Adjusts a promotion list component around its Refresh action. On initialization it keeps the
 * first communication execution from the container's static data and applies the DisableMenu flag
 * to the activity's home menu item. Before a refresh it copies the PartyRole Id restriction into
 * the Document ClientPartySummaryId restriction. When refresh data is processed, it fills a
 * missing Communication DateInitiated and sets SalesPromotionDefinition IsCurrent to 1. After a
 * refresh it removes list rows that are not addressed to the party role or whose rule set
 * evaluates to false for the communication. The list control is taken from the component's
 * mediator in the constructor.
 */
package mobile.touch.component.promotions;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.component.ActionType;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Rozszerzenie dla listy promocji.
 */
public class PromotionListExtension
        extends BaseComponentCustomExtension
{
    /**
     * Column names read from each list row in setupRowCollection.
     */
    private static final String ActionDefinitionAvailabilityIdMapping = "ActionDefinitionAvailabilityId";
    private static final String DefinitionAvailabilityRuleSetIdMapping = "DefinitionAvailabilityRuleSetId";
    private static final String PartyRoleIdMapping = "Id";
    private static final String PartyRoleIdInDocumentMapping = "ClientPartySummaryId";
    private static final String DateInitiatedEntityFieldMapping = "DateInitiated";
    private static final String DisableMenuMapping = "DisableMenu";

    private final static Entity CommunicationEntity = EntityType.Communication.getEntity();
    private final static Entity DisableMenuEntity = neon.core.entity.EntityType.MenuProperties.getEntity();
    private final static Entity DocumentEntity = EntityType.Document.getEntity();
    private final static Entity PartyRoleEntity = EntityType.PartyRole.getEntity();

    /**
     * Used only to test, row by row, whether an availability entry addresses the current party
     * role.
     */
    private final TaskPartyList _taskPartyList = new TaskPartyList(null);

    private CommunicationExecution _communicationExecution;
    private MultiRowList _listControl;

    /**
     * Konstuktor.
     */
    public PromotionListExtension(IComponent component)
            throws Exception
    {
        super(component);

        // Found once at construction. Its context gives the activity, and its data source gives
        // the rows that are filtered.
        this._listControl = this.findControl(component);
    }


    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        EntityData staticEntityData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        if (staticEntityData != null)
        {
            this.findCommunicationExecutionEntity(staticEntityData);
            // Example: a value of 1 hides the home menu item, 0 shows it, and null leaves it
            // untouched.
            Integer disableMenu = (Integer) staticEntityData.getEntityValueFromDataCollection(DisableMenuMapping, DisableMenuEntity);

            if(disableMenu != null)
            {
                // Assumes the list control's context implements IActivity.
                IActivity activity = (IActivity) this._listControl.getContext();

                activity.setHideHomeMenuItem(disableMenu == 1);
            }
        }
    }

    @Override
    public void beforeAction(EntityData restrictions, Action action)
            throws LibraryException
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            //Setup parameter party role id to documents.

            Integer partyRoleId = (Integer)restrictions.getValue(PartyRoleEntity, PartyRoleIdMapping);

            if (partyRoleId != null)
            {
                restrictions.setValue(DocumentEntity, PartyRoleIdInDocumentMapping, partyRoleId);
            }
        }
    }

    @Override
    public void afterAction(EntityData entityData, int actionId)
            throws Exception
    {
        if (actionId == ActionType.Refresh.getValue())
        {
            Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection(PartyRoleIdMapping,PartyRoleEntity);
            Communication communication = (Communication)entityData.getFirstElement(CommunicationEntity);

            // Without a party role id, no rows are filtered. A null communication still filters by
            // addressing, but every rule set then counts as passed.
            if(partyRoleId != null)
            {
                setupRowCollection(partyRoleId, communication);
            }
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> componentActionsList)
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        // Nothing is changed when initialization found no communication execution in the static
        // data.
        if (this._communicationExecution != null)
        {
            if(action.getActionTypeId() == ActionType.Refresh.getValue())
            {
                Communication communication = this._communicationExecution.getCommunication();
                Entity entity = EntityType.Communication.getEntity();

                EntityField entityField = new EntityField(entity, DateInitiatedEntityFieldMapping);
                Date initiatedDate = (Date) componentData.getEntityValueFromDataCollection(DateInitiatedEntityFieldMapping, entity);

                // A DateInitiated already present in the data is kept. Only a missing value is
                // filled from the communication, and a null date there leaves the field unset.
                if (initiatedDate == null)
                {
                    initiatedDate = communication.getDateInitiated();

                    if (initiatedDate != null)
                    {
                        componentData.setValue(entityField, initiatedDate);
                    }
                }

                Entity promotionDefinitionEntity = EntityType.SalesPromotionDefinition.getEntity();
                String isCurrentMapping = "IsCurrent";

                // Set to 1 on every refresh that has a communication execution, whatever the data
                // held before.
                componentData.setValue(promotionDefinitionEntity, isCurrentMapping, 1);
            }
        }

        return null;
    }

    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    private void findCommunicationExecutionEntity(EntityData staticEntityData)
    {
        this._communicationExecution = (CommunicationExecution)staticEntityData.getFirstElement(EntityType.CommunicationExecution.getEntity());
    }

    private MultiRowList findControl(IComponent component)
    {
        ComponentObjectMediator mediator = component.getComponentObjectMediator();
        MultiRowList listControl = (MultiRowList)mediator.getObject();

        return listControl;
    }

    /**
     * Filters the list's current rows in place, after the refresh has loaded them. Nothing happens
     * when the data source has no row collection.
     */
    private void setupRowCollection(Integer partyRoleId, Communication communication)
            throws Exception
    {
        IDataSource dataSource = this._listControl.getDataSource();

        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
        Map<Integer, Boolean> result = new HashMap<Integer, Boolean>();
        Collection<DataRow> rowsToDelete = new ArrayList<DataRow>();

        if (dataRowCollection != null)
        {
            int actionDefinitionAvailabilityIdColumnIndex = dataRowCollection.getColumnIndex(ActionDefinitionAvailabilityIdMapping);
            int definitionAvailabilityRuleSetIdColumnIndex = dataRowCollection.getColumnIndex(DefinitionAvailabilityRuleSetIdMapping);

            for (DataRow dataRow : dataRowCollection)
            {
                int actionDefinitionAvailabilityId = dataRow.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);
                boolean partyRoleAddressed = this._taskPartyList.checkAddressation(actionDefinitionAvailabilityId, partyRoleId);

                int definitionAvailabilityRuleSetId = dataRow.getValueAsInt(definitionAvailabilityRuleSetIdColumnIndex);
                // A row passes the rule check by default, which is what happens when no rule set
                // exists for the id or no communication is given.
                Boolean ruleSetValue = true;

                // Results are cached per rule set id for this call. Example: rows with rule sets
                // 5, 5 and 7 evaluate set 5 once and set 7 once.
                if(result.containsKey(definitionAvailabilityRuleSetId))
                {
                    ruleSetValue = result.get(definitionAvailabilityRuleSetId);
                }
                else
                {
                    RuleSet ruleSet = RulesManager.getInstance().getRuleSet(definitionAvailabilityRuleSetId);

                    if(ruleSet != null && communication != null)
                    {
                        ruleSetValue = ruleSet.evaluate(communication);
                    }

                    result.put(definitionAvailabilityRuleSetId, ruleSetValue);
                }

                // A row is removed when either check fails: the party role is not addressed, or
                // the rule set is false.
                if(!partyRoleAddressed || !ruleSetValue)
                {
                    rowsToDelete.add(dataRow);
                }
            }

            // Rows are collected during the loop and removed afterwards, so the collection is not
            // changed while it is being iterated.
            dataRowCollection.removeAll(rowsToDelete);
        }
    }

}
