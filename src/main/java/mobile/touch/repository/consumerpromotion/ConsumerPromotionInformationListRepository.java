/*
 * Builds a name/value table describing one consumer promotion for display: the contractor's name
 * and address, the party assigned to each single promotion role, the promotion's attributes and
 * budget, and its start and end dates. getData takes the first ConsumerPromotion element from the
 * entity data and adds rows to a DataTable through createRow and createRowsByClassification,
 * inherited from BaseNameValueRepository. Each row carries a group id that advances from section
 * to section, and each group carries one of the translated headings. The translated labels are
 * resolved once, when the class is loaded.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleType;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

/** 
 * Repozytorium danych do wyświetlenia informacji kontraktowej karty promocji.
 */ 
public class ConsumerPromotionInformationListRepository extends BaseNameValueRepository
{	
	/**
	 * Label of the budget row; the only label in this class that is public.
	 */
	public static final String Budget = Dictionary.getInstance().translate("9a9705bc-3596-4dab-8116-afbeb85ea2e0" ,"Budże" +
        "t", ContextType.UserMessage);
	
	private static final String Attributes = Dictionary.getInstance().translate("f55f3583-e3c3-4bde-8640-5151a8fea905" ,"Cechy", ContextType.UserMessage);
	private static final String BeginDate = Dictionary.getInstance().translate("0697b6e8-45a4-4ab6-89e5-730326db9c0b" ,"Data" +
        " rozpoczęcia", ContextType.UserMessage);	
	private static final String Contractor = Dictionary.getInstance().translate("c4b8e28f-ec10-4e4d-bdab-2380934848a3" ,"Kont" +
        "rahent", ContextType.UserMessage);
	private static final String ContractorAddress = Dictionary.getInstance().translate("a243818b-dd70-453b-8f8e-62cf7e671219" ,"Adres", ContextType.UserMessage);
	private static final String ContractorName = Dictionary.getInstance().translate("a243818b-dd70-453b-8f8e-62cf7e671219" ,"Nazwa", ContextType.UserMessage);
	private static final String Duration = Dictionary.getInstance().translate("70ac67f9-7101-42e4-ab93-42e6257bb0f3" ,"Czas " +
        "trwania", ContextType.UserMessage);				
	private static final String EndDate = Dictionary.getInstance().translate("e1bbfbf2-ee82-4a27-a2a1-50ba8c03e73e" ,"Dat" +
        "a zakończenia", ContextType.UserMessage);
	/**
	 * Shown in place of the end date when the promotion has none.
	 */
	private static final String NoRestrictionMessage = Dictionary.getInstance().translate("8c45790e-d324-4b4c-a4a3-5a46ec562f85" ,"brak ograniczeń", ContextType.UserMessage);
	
	/**
	 * Konstruktor repozytorium danych informacji kontraktowej promocji.
	 * @param identity Identyfikator repozytorium.
	 */
	public ConsumerPromotionInformationListRepository(RepositoryIdentity identity)
	{
		super(identity);
	}

	/**
	 * Metoda pobiera dane repozytorium na podstawie przekazanych danych encji.
	 * @param clientInformation Informacje o żądaniu klienta.
	 * @param entityData Dane encji, na podstawie których stworzone są zapytania.
	 * @param orders Parametry sortowania.
	 * @param filterManager Parametry filtrowania.
	 * @return Dane repozytorium.
	 * @throws Exception
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		// Stays null, and is returned as null, when the entity data holds no ConsumerPromotion
		// element.
		IData result = null;
		
		Entity entity = EntityType.ConsumerPromotion.getEntity();
		ConsumerPromotion promotionRealization = (ConsumerPromotion) entityData.getFirstElement(entity);
		
		if (promotionRealization != null)
		{
			DataTable dataTable = new DataTable();
			createColumns(dataTable, true);
			
			// Gathers the simple, one-of-many and many-of-many attribute values so they reach
			// createRowsByClassification as a single list.
			List<AttributeValue> values = new ArrayList<AttributeValue>();
			
			// Group numbering runs as follows: 1 for the two contractor rows, 2 for the role rows
			// and the start of the attribute rows, then the number returned by
			// createRowsByClassification for the budget row, and one more than that for the two
			// date rows. For example, if createRowsByClassification returns 3, the budget row is
			// in group 3 and the date rows are in group 4.
			int groupId = 1;
			
			PartyRole contractorPartyRole = promotionRealization.getPartyRole();
			
			// The address is optional; without a default geographic address the address row is
			// still added, with a null value.
			Address contractorAddress = contractorPartyRole.getDefaultGeographicAddress();
			String displayAddress = null;
			if(contractorAddress != null)
			{
				displayAddress = contractorAddress.getDisplayAddress();
			}
				
			// Only the name row is tied to the party role and its NameText property; the address
			// row passes no entity or property.
			createRow(dataTable, contractorPartyRole, "NameText", ContractorName, contractorPartyRole.getNameText(), null, groupId, Contractor);
			createRow(dataTable, null, null, ContractorAddress, displayAddress, null, groupId, Contractor);
			
			groupId++;

			// Each entry pairs a role definition with the role filled in this promotion; a null or
			// empty map adds no role rows.
			Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> singleConsumerPromotionRoles = promotionRealization.getSingleConsumerPromotionRoles();
			
			if (singleConsumerPromotionRoles != null && !singleConsumerPromotionRoles.isEmpty())
			{
                for (Map.Entry<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> roleMapEntry :
                        singleConsumerPromotionRoles.entrySet())
                {
                    // partyRoleName stays null when no party is assigned to the role, and the row
                    // is then created with a null value.
                    Integer partyRoleId = roleMapEntry.getValue().getPartyRoleId();
                    PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);

                    String partyRoleName = null;
                    String consumerPromotionRoleName = null;

                    if (partyRoleId != null)
                    {
                        partyRoleName = partyRoleRepository.getPartyRoleName(partyRoleId);
                    }

                    // The role name comes from the definition's role type object when present.
                    // Otherwise the type is looked up by its id through
                    // ConsumerPromotionRoleTypeRepository, and a lookup that finds nothing, or
                    // returns another kind of element, leaves the name null.
                    ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = roleMapEntry.getKey();
                    ConsumerPromotionRoleType consumerPromotionRoleType = consumerPromotionRoleDefinition.getConsumerPromotionRoleType();

                    if (consumerPromotionRoleType != null)
                    {
                        consumerPromotionRoleName = consumerPromotionRoleType.getName();
                    }
                    else
                    {
                        Integer consumerPromotionRoleTypeId = consumerPromotionRoleDefinition.getConsumerPromotionRoleTypeId();

                        if (consumerPromotionRoleTypeId != null)
                        {
                            ConsumerPromotionRoleTypeRepository consumerPromotionRoleTypeRepository = new ConsumerPromotionRoleTypeRepository(null);
                            EntityIdentity entityIdentity = new EntityIdentity("Id", consumerPromotionRoleTypeId);

                            EntityElement entityElement = consumerPromotionRoleTypeRepository.find(entityIdentity);

                            if (entityElement instanceof ConsumerPromotionRoleType)
                            {
                                consumerPromotionRoleType = (ConsumerPromotionRoleType) entityElement;
                                consumerPromotionRoleName = consumerPromotionRoleType.getName();
                            }
                        }
                    }

                    // Roles whose type name is null or empty get no row, so the party assigned to
                    // them is not listed.
                    if (consumerPromotionRoleName != null && !consumerPromotionRoleName.isEmpty())
                    {
                        // The row is labelled with the role type name and tied to that type's Name
                        // property.
                        createRow(dataTable, consumerPromotionRoleType, "Name", consumerPromotionRoleName, partyRoleName, null, groupId, Attributes);
                    }
                }
			}

            promotionRealization.setDidLoadedAttributes(false);

            //proste
            Map<Integer,AttributeValue> simpleAttributes = promotionRealization.getSimpleAttributes();
			// Each attribute map must be non-null here; an empty map simply contributes no values.
			for (Map.Entry<Integer,AttributeValue> entry : simpleAttributes.entrySet())
            {
                values.add(entry.getValue());
            }

            //classyfikatory jednokrokowe
            Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = promotionRealization.getOneOfManyAttributes();
            for (Map.Entry<Integer,AttributeOneOfManyValue> entry : oneOfManyAttributes.entrySet())
            {
                values.add(entry.getValue());
            }

            //classyfikatory wielokrokowe
            Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = promotionRealization.getManyOfManyAttributes();
            for (Map.Entry<Integer,AttributeManyOfManyValue> entry : manyOfManyAttributes.entrySet())
            {
                values.add(entry.getValue());
            }

            // All gathered attributes become rows of the attribute section, starting at the
            // current group. The returned group number replaces groupId and is used for the budget
            // row.
            groupId = createRowsByClassification(dataTable, promotionRealization.getAttributeEntityId(), promotionRealization.getAttributeEntityElementId(), values, "Value", groupId, groupId, Attributes);

			// The budget row appears only when a budget use definition is selected, and it shows
			// that definition's name.
			if (promotionRealization.getSelectedBudgetUseDefinitionId() != null)
			{
				createRow(dataTable, promotionRealization, "Budget", Budget, promotionRealization.getSelectedBudgetUseDefinitionName(), null, groupId, Attributes);
			}
						
			// Start and end dates share a new group under the duration heading.
			groupId++;
			createRow(dataTable, promotionRealization, "DateStart", BeginDate, ValueFormatter.formatDateValue(promotionRealization.getDateStart(), "DS"), null, groupId, Duration);
			
			// A missing end date is shown as the no-restriction message instead of a formatted
			// date.
			String s = promotionRealization.getDateEnd() == null ? NoRestrictionMessage : ValueFormatter.formatDateValue(promotionRealization.getDateEnd(), "DS");
			createRow(dataTable, promotionRealization, "DateEnd", EndDate, s, null, groupId, Duration);
						
			result = new Data(dataTable);
		}
		return result;
	}
	
}
