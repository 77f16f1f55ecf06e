/*
 * Builds a name/value table that describes the consumer promotion definition found in the
 * request's EntityData. The rows fall into three sections. The attribute section holds party role
 * names, an optional promotional campaign row and the definition's attribute values grouped by
 * classification. The duration section holds the start and end dates. The last section holds the
 * customer profile name. Group ids rise from section to section, and the method returns null when
 * the EntityData has no definition.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.promotion.PromotionalCampaign;
import mobile.touch.repository.BaseNameValueRepository;

public class ConsumerPromotionDetailsRepository extends BaseNameValueRepository
{
	/**
	 * Each label is translated once, when the class is initialized, from its dictionary key with
	 * the given fallback text. It is then shared by all instances.
	 */
	private static final String Attributes = Dictionary.getInstance().translate("f55f3583-e3c3-4bde-8640-5151a8fea905",
			"Cechy", ContextType.UserMessage);
	private static final String BeginDate = Dictionary.getInstance().translate(
			"0697b6e8-45a4-4ab6-89e5-730326db9c0b", "Data rozpoczęcia",
			ContextType.UserMessage);
	private static final String Duration = Dictionary.getInstance().translate("70ac67f9-7101-42e4-ab93-42e6257bb0f3",
			"Czas trwania", ContextType.UserMessage);
	private static final String EndDate = Dictionary.getInstance().translate(
			"e1bbfbf2-ee82-4a27-a2a1-50ba8c03e73e", "Data zakończenia",
			ContextType.UserMessage);
	private static final String Name = Dictionary.getInstance().translate("d4ccdcee-9c00-4d79-be9f-b5e30f39c9c9",
			"Nazwa", ContextType.UserMessage);
	private static final String NoRestrictionMessage = Dictionary.getInstance().translate(
			"8c45790e-d324-4b4c-a4a3-5a46ec562f85", "brak ograniczeń",
			ContextType.UserMessage);
	private static final String ProfileOfCustomers = Dictionary.getInstance().translate(
			"85652c59-cdf6-472f-a862-d275c56d4df0", "Profil odbiorców",
			ContextType.UserMessage);
	private static final String PromotionalCampaignName = Dictionary.getInstance().translate(
			"d771899b-16eb-4665-b2ae-029d6f7d13be", "Kampania",
			ContextType.UserMessage);

	/**
	 * Created on the first getData call and reused by later calls on this instance.
	 */
	private ConsumerPromotionRoleRepository _consumerPromotionRoleRepository;

	public ConsumerPromotionDetailsRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInfo, EntityData entityData, SortManager sortExpression,
			FilterManager filterExpression)
			throws Exception
	{
		IData data;
		Entity entity;
		ConsumerPromotionDefinition consumerPromotion;
		DataTable dataTable;

		data = null;

		entity = EntityType.ConsumerPromotionDefinition.getEntity();
		// Only the first ConsumerPromotionDefinition element is described, and having none makes
		// getData return null.
		consumerPromotion = (ConsumerPromotionDefinition) entityData.getFirstElement(entity);

		if (consumerPromotion != null)
		{
			dataTable = new DataTable();
			this.createColumns(dataTable, true);

			List<AttributeValue> values;

			values = new ArrayList<AttributeValue>();

			// The role rows, the optional campaign row and the first classification group all
			// start at group 1.
			int groupId = 1;

			if (_consumerPromotionRoleRepository == null)
				_consumerPromotionRoleRepository = new ConsumerPromotionRoleRepository(null);

			// The returned map supplies each row's label as the key and its value as the map
			// value. Its iteration order sets the order of the role rows.
			Map<String, String> singleRolesCache = _consumerPromotionRoleRepository.getPartyRoleNamesForSingleMultiplicity(
					entity.getId(), consumerPromotion.getConsumerPromotionDefinitionId(), consumerPromotion.getConsumerPromotionTypeId()
			);

			for (Map.Entry<String, String> entry : singleRolesCache.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				this.createRow(dataTable, null, null, key, value, null, groupId, Attributes);
			}


			// app parameter 16 switches the promotional campaign row on
			IAppParameterValue promotionalCampaignParam = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(16), entityData);
			if (promotionalCampaignParam.hasValue())
			{
				// Only a value equal to 1 adds the row, and a parameter with no value leaves the
				// campaign row out. When the definition has no campaign, the row is still added,
				// with an empty name and a null source object.
				boolean enabled = (Integer.valueOf(promotionalCampaignParam.getValue()) == 1);
				if (enabled)
				{
					PromotionalCampaign promotionalCampaign = consumerPromotion.getPromotionalCampaign();
					String pcName = (promotionalCampaign == null) ? "" : promotionalCampaign.getName();
					this.createRow(dataTable, promotionalCampaign, "Name", PromotionalCampaignName, pcName, null, groupId, Attributes);
				}
			}
	
			// Attribute values are collected in a fixed order: simple, then one-of-many, then
			// many-of-many. This is the order in which they reach createRowsByClassification.
			for (Map.Entry<Integer, AttributeValue> entry : consumerPromotion.getSimpleAttributes().entrySet())
				values.add(entry.getValue());
	
			for (Map.Entry entry : consumerPromotion.getOneOfManyAttributes().entrySet())
				values.add((AttributeValue) entry.getValue());
	
			for (Map.Entry entry : consumerPromotion.getManyOfManyAttributes().entrySet())
				values.add((AttributeValue) entry.getValue());
	
			// The duration section takes the group id returned here plus one. For example, a
			// return of 3 puts the date rows in group 4 and the profile row in group 5.
			groupId = this.createRowsByClassification(dataTable, consumerPromotion.getAttributeEntityId(),
					consumerPromotion.getAttributeEntityElementId(), values, "Value", groupId, groupId, Attributes) + 1;
	
			this.createRow(dataTable, consumerPromotion, "StartDate", BeginDate,
					ValueFormatter.formatDateValue(consumerPromotion.getStartDate(), "DS"), null, groupId, Duration);
	
			// A missing end date is shown as the no-restriction text instead of a formatted date.
			String value = (consumerPromotion.getEndDate() == null) ? NoRestrictionMessage : ValueFormatter.formatDateValue(
					consumerPromotion.getEndDate(), "DS");
			this.createRow(dataTable, consumerPromotion, "EndDate", EndDate, value, null, groupId, Duration);
			
			groupId++;

			// The value is the availability name that the definition repository read through its
			// left join, so it can be null.
			this.createRow(dataTable, consumerPromotion, "ProfileOfCustomers", Name, 
					consumerPromotion.getActionDefinitionAvailabilityName(), null, groupId, ProfileOfCustomers);
			
			data = new Data(dataTable);
		}

		return data;
	}
}
