/*
 * Turns the first sales promotion definition in the entity data into a name/value table for a
 * details view: one row per displayed property, each tagged with a group id and a translated group
 * header. Dates use the DS format, and a missing end date shows the translated no-restriction
 * text. The set name appears only for set promotions, and the campaign row appears only when the
 * app parameter holds 1. Attribute rows are delegated to the base class's classification helper,
 * and the customer profile row always closes the table.
 */
package mobile.touch.repository.salespromotion;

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
import mobile.touch.domain.entity.promotion.PromotionalCampaign;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.BaseNameValueRepository;

public class SalesPromotionDetailsRepository extends BaseNameValueRepository
{
	/**
	 * Labels and group headers are resolved from the dictionary by key once, when the class loads,
	 * so they reflect the dictionary state at that moment.
	 */
	private static final String Name = 
		Dictionary.getInstance().translate("d4ccdcee-9c00-4d79-be9f-b5e30f39c9c9", "Nazwa", ContextType.UserMessage);	
	private static final String BeginDate = 
		Dictionary.getInstance().translate("0697b6e8-45a4-4ab6-89e5-730326db9c0b", "Data rozpoczęcia", ContextType.UserMessage);	
	private static final String EndDate = 
		Dictionary.getInstance().translate("e1bbfbf2-ee82-4a27-a2a1-50ba8c03e73e", "Data zakończenia", ContextType.UserMessage);
	private static final String SetName = 
		Dictionary.getInstance().translate("9f46e616-215c-4798-a167-a2792149e922", "Nazwa zestawu", ContextType.UserMessage);
	private static final String ProfileOfCustomers = 
		Dictionary.getInstance().translate("85652c59-cdf6-472f-a862-d275c56d4df0", "Profil odbiorców", ContextType.UserMessage);
	private static final String Attributes = 
		Dictionary.getInstance().translate("3e6ff5f3-dd8c-4201-8b15-b861b8e3230c", "Cechy", ContextType.UserMessage);
	private static final String Duration = 
		Dictionary.getInstance().translate("70ac67f9-7101-42e4-ab93-42e6257bb0f3", "Czas trwania", ContextType.UserMessage);
	private static final String NoRestrictionMessage = 
		Dictionary.getInstance().translate("8c45790e-d324-4b4c-a4a3-5a46ec562f85", "brak ograniczeń", ContextType.UserMessage);	 
	private static final String Set = 
		Dictionary.getInstance().translate("13db607c-2391-45f1-9b48-eba824d05c76", "Zestaw", ContextType.UserMessage);

	private static final String PromotionalCampaignName 
		= Dictionary.getInstance().translate("bb2b29a3-94f3-4439-823e-f6cc2fb68d7f", "Kampania", ContextType.UserMessage);

	public SalesPromotionDetailsRepository(RepositoryIdentity descriptor)
	{
		super(descriptor);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
			FilterManager filterManager) throws Exception
	{
		// Stays null when the entity data holds no sales promotion definition.
		IData result = null;

		Entity entity = EntityType.SalesPromotionDefinition.getEntity();

		SalesPromotionDefinition promotion =
				(SalesPromotionDefinition) entityData.getFirstElement(entity);

		if (promotion != null)
		{
			DataTable dataTable = new DataTable();
			// Columns come from the base name/value repository before any row is added.
			this.createColumns(dataTable, true);

			// Both date rows share group 1 because the end-date row uses a post-increment, which
			// leaves groupId at 2. A set promotion's set name then takes group 2 and moves groupId
			// to 3, and the campaign row reuses the current value without advancing it.
			int groupId = 1;

			createRow(dataTable, promotion, "StartDate", BeginDate,
					ValueFormatter.formatDateValue(promotion.getStartDate(), "DS"), null,
					groupId, Duration);

			// A null end date means the promotion is open-ended, shown as the translated
			// no-restriction text instead of a formatted date.
			String value = promotion.getEndDate() == null ? NoRestrictionMessage
					: ValueFormatter.formatDateValue(promotion.getEndDate(), "DS");

			createRow(dataTable, promotion, "EndDate", EndDate, value, null,
					groupId++, Duration);

			if (promotion.isSetPromotion())
			{
				createRow(dataTable, promotion, "SetName", SetName, promotion.getSetName(), null,
						groupId++, Set);
			}

			// application parameter 16 switches promotional campaign management on
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
					.getAppParameterValue(Integer.valueOf(16), entityData);

			// Without a stored parameter value, the campaign row is skipped entirely.
			if (appParameterValue.hasValue())
			{
				boolean promotionalCampaignManagementEnabled = (Integer
						.valueOf(appParameterValue.getValue()) == 1) ? true : false;

				if (promotionalCampaignManagementEnabled)
				{
					PromotionalCampaign promotionalCampaign = promotion.getPromotionalCampaign();
					
					// An empty name is shown when the promotion has no campaign; the row is still
					// added, with a null campaign as its source object.
					String campaignName = "";
					
					if (promotionalCampaign != null)
					{
						campaignName = promotionalCampaign.getName();
					}
					
					createRow(dataTable, promotionalCampaign, "Name", PromotionalCampaignName, campaignName, null,
							groupId, Attributes);
				}
			}

			Map<Integer, AttributeValue> attributes = promotion.getAttributes();

			if (!attributes.isEmpty())
			{
				// Attribute values are copied out of the map into a list, the form the base helper
				// takes.
				List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

				for (AttributeValue atrVal : attributes.values())
				{
					attributeValues.add(atrVal);
				}

				// The helper receives the current group id twice and returns the group id to
				// continue from, replacing the local counter.
				groupId = this.createRowsByClassification(dataTable, promotion.getAttributeEntityId(),
						promotion.getAttributeEntityElementId(), attributeValues, "Value", groupId,
						groupId, Attributes);
			}

			// The profile row always opens a new group through the pre-increment; for a non-set
			// promotion without attributes that is group 3. Its row label is the generic Name
			// text.
			this.createRow(dataTable, promotion, "ProfileOfCustomers", Name,
					promotion.getProfileOfCustomers(), null, ++groupId, ProfileOfCustomers);

			result = new Data(dataTable);
		}

		return result;
	}
}
