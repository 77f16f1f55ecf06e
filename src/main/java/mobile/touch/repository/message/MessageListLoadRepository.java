/*
 * Loads the message list through the inherited generic query. When the context party role is not
 * the logged-in user, it then drops rows whose action definition availability is not addressed to
 * that role. Addressation checks go through TaskPartyList and are cached per availability id for
 * one call. Rows are removed in place from the returned data.
 */
package mobile.touch.repository.message;

import android.util.SparseBooleanArray;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;

import java.util.ListIterator;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;

/**
 * Repozytorium komunikatow.
 */
public class MessageListLoadRepository extends GenericDataDbRepository
{
    public MessageListLoadRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        IData data = super.getData(clientRequestInfo, entityData, sortManager, filterManager);

        DataRowCollection rows = data.getData().getRows();

        Entity communicationExecutionEntity = EntityType.CommunicationExecution.getEntity();

        CommunicationExecution communicationExecution = (CommunicationExecution) entityData.getFirstElement(communicationExecutionEntity);

        Integer auditedUserId = null;

        // An audited user id is passed to the addressation check only while the current
        // communication type is the audit type; otherwise it stays null.
        if (communicationExecution != null)
        {
            // Typ komunikacji 1 - audyt komunikacji
            if (communicationExecution.getUICommunicationCurrentTypeId() != null && communicationExecution.getUICommunicationCurrentTypeId().intValue() == 1)
            {
                auditedUserId = communicationExecution.getCommunication().getAuditedUserId();
            }
        }

        Integer partyRoleId = (Integer) entityData.getValue(EntityType.PartyRole.getEntity(), "Id");

        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        ListIterator<DataRow> dataRowListIterator = rows.fullListIterator();

        TaskPartyList addressationRepository = new TaskPartyList(null);

        // No context role, or the role of the logged-in user, means no filtering: the base data is
        // returned as loaded.
        if (partyRoleId == null || partyRoleId.equals(userId))
        {
            return data;
        }

        // Caches each availability id's verdict, so rows sharing an id cost one checkAddressation
        // call; for ids 5, 5, 7 only two checks run.
        SparseBooleanArray actionDefinitionAdresation = new SparseBooleanArray();

        int actionDefinitionAvailabilityIdColumnIndex = rows.getColumnIndex("ActionDefinitionAvailabilityId");

        while (dataRowListIterator.hasNext())
        {
            DataRow dataRow = dataRowListIterator.next();

            Integer actionDefinitionAvailabilityId = dataRow.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);

            // Rows without an availability id are never filtered out.
            if (actionDefinitionAvailabilityId == null)
            {
                continue;
            }

            boolean valid;

            if(actionDefinitionAdresation.indexOfKey(actionDefinitionAvailabilityId) > -1)
            {
                valid = actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
            }
            else
            {
                valid = addressationRepository.checkAddressation(actionDefinitionAvailabilityId, partyRoleId, auditedUserId);

                actionDefinitionAdresation.append(actionDefinitionAvailabilityId, valid);
            }

            if (!valid)
            {
                // Removing through the iterator deletes the row from the collection held by data,
                // which is what the caller receives.
                dataRowListIterator.remove();
            }
        }

        return data;
    }
}
