/*
 * Returns the generic query's data reduced to rows the current party role may use. After the base
 * getData runs, each row's ActionDefinitionAvailabilityId is checked with
 * TaskPartyList.checkAddressation against the party role id taken from the request's entity data.
 * Rows that fail are dropped, while rows with no availability id are kept unchecked.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;

public class ConsumerPromotionContextPartyRepository extends GenericDataDbRepository
{
	public ConsumerPromotionContextPartyRepository(RepositoryIdentity identity)
	{
		super(identity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
			throws Exception
	{
		IData result = super.getData(clientInformation, entityData, orders, filterManager);

		// The checker shares this repository's identity.
		TaskPartyList partyListRepository = new TaskPartyList(this.getIdentity());

		DataRowCollection rows = result.getData().getRows();

		DataRowCollection rowsToRemove = new DataRowCollection();

		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		// The party role id is read from the "Id" value of the PartyRole entity in the entity
		// data, and it may be null.
		Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);
		
		// The column index is resolved once, outside the row loop.
		int actionDefinitionAvailabilityIdColumnIndex = rows.getColumnIndex("ActionDefinitionAvailabilityId");
		
		for (DataRow dataRow : rows)
		{
			Integer actionDefinitionAvailabilityId = dataRow.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex);

			if (actionDefinitionAvailabilityId != null)
			{
				boolean isValid = partyListRepository.checkAddressation(actionDefinitionAvailabilityId.intValue(), partyRoleId);

				if (isValid == false)
				{
					// Failing rows are collected and removed after the loop, so the collection is
					// not changed while being iterated.
					rowsToRemove.add(dataRow);
				}
			}
		}

		// Removal only runs when at least one row failed.
		if (rowsToRemove.isEmpty() == false)
		{
			result.getData().getRows().removeAll(rowsToRemove);
		}

		return result;
	}
}
