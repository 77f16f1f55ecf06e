package mobile.touch.repository.survey;

import android.util.SparseArray;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import java.util.HashMap;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;

public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
	private static final String TableName = "dbo_Survey";
	private static final String TargetTemplateIdColumnMapping = "TargetTemplateId";
	/**
	 * Resolved once when the class loads, so a later dictionary change does not reach this value.
	 */
	private static final String TrueTranslation = Dictionary.getInstance().translate("d4a5a57d-d556-47fb-b726-02f118131d09", "Tak", ContextType.UserMessage);
	/**
	 * Both branches read standard values of scope lines for one client and communication. The
	 * first keys rows by product id, the second by catalog entry id through its product. The
	 * literal EntityId on each row tells the caller which kind of id EntityElementId holds. UNION
	 * drops identical rows.
	 */
	private static final String SelectStandardValuesQuery =
			"SELECT \n" +
			"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n" +
			"    82 as EntityId,\n" +
			"    psl.ProductId as EntityElementId,\n" +
			"    psl.StandardValue as Value\n" +
			"FROM \n" +
			"    dbo_ProductScopeLine psl \n" +
			"    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
			"WHERE \n" +
			"    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
			"    AND psl.ProductId in (@ProductIds)\n" +
			"    AND ps.ClientPartyRoleId = @ClientPartyRoleId\n" +
			"    AND ps.EntityDocumentDefinitionId = 142 " +
			"    AND ps.DocumentDefinitionId = @CommunicationId" +
			" UNION\n" +
			"SELECT \n" +
			"\t ps.ProductScopeTypeId as ProductScopeTypeId,\n" +
			"    84 as EntityId,\n" +
			"    prdce.ProductCatalogEntryId as EntityElementId,\n" +
			"    psl.StandardValue as Value\n" +
			"FROM \n" +
			"    dbo_ProductScopeLine psl \n" +
			"    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
			"    JOIN dbo_ProductCatalogEntry prdce ON psl.ProductId = prdce.ProductId\n" +
			"WHERE \n" +
			"    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n" +
			"    AND prdce.ProductCatalogEntryId in (@ProductCatalogEntryIds)\n" +
			"    AND ps.ClientPartyRoleId = @ClientPartyRoleId " +
			"    AND ps.EntityDocumentDefinitionId = 142 " +
			"    AND ps.DocumentDefinitionId = @CommunicationId ";

	/**
	 * Identifiers attached directly to the party role come from the first branch. Identifiers
	 * attached to the role's party come from the second branch, minus any RegisteredIdentifierId
	 * the first branch already returned. Both branches skip null identifiers.
	 */
	private static final String SelectRegisteredIdentifiersQuery =
			"select pr.PartyRoleId as 'PartyRoleId', ri1.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri1.Identifier as 'Identifier' " +
					"from dbo_PartyRole pr " +

					"join dbo_RegisteredIdentifier ri1 " +
					"on pr.PartyRoleId = ri1.PartyRoleId " +
					"and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +

					"where ri1.Identifier is not null and " +
					"pr.PartyRoleId in (@PartyRoleIds) " +

					"union " +

					"select pr.PartyRoleId as 'PartyRoleId', ri2.RegisteredIdentifierTypeId as 'RegisteredIdentifierTypeId', ri2.Identifier as 'Identifier' " +
					"from dbo_PartyRole pr " +

					"join dbo_RegisteredIdentifier ri2 " +
					"on pr.PartyId = ri2.PartyId " +
					"and ri2.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +

					"where ri2.Identifier is not null and " +
					"pr.PartyRoleId in (@PartyRoleIds)" +
					"and ri2.RegisteredIdentifierId not in ( " +
					"select RegisteredIdentifierId " +
					"from dbo_PartyRole pr " +
					"join dbo_RegisteredIdentifier ri1 " +
					"on pr.PartyRoleId = ri1.PartyRoleId " +
					"and ri1.RegisteredIdentifierTypeId in (@RegisteredIdentifierTypeIds) " +
					"where ri1.Identifier is not null and " +
					"pr.PartyRoleId in (@PartyRoleIds) )";

	/**
	 * The outer join keeps definitions that have no schedule, with null start and end dates.
	 */
	private static final String SelectSimpleConsumerPromotionDefinitionQuery = "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' " +
			"FROM dbo_ConsumerPromotionDefinition cpd " +
			"LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId " +
			"WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) ";

    private static final String SelectUserIdAndCreateDateQuery =
            "select CreatorPartyRoleId, CreateDate " +
                    "from " + TableName + " " +
                    "where SurveyId = @SurveyId";

	private static final String SelectTargetObjectQuery =
			"select \n" +
			"\ttr.TargetTemplateId, \n" +
			"\tcase when tr.EntityId = 33 then tr.EntityElementId else null end as ClientPartyRoleId,\n" +
			"\ttr.TargetValue as '976', \n" +
			"\ttr.AccomplishedValue as '977', \n" +
			"\ttr.AccomplishedPercentage as '978', \n" +
			"\ttr.TimePercentage as '979', \n" +
			"\ttr.AccomplishedPercentageInTime as '980' \n" +
			"from \n" +
			"  dbo_Target tr \n" +
			"where \n" +
			"\t(date(@date) between date(tr.DateStart) and date(tr.DateEnd)) \n" +
			"\tand ((tr.TargetTemplateId in (@targetTemplateIds) \n" +
			"\tand tr.EntityId = 2 \n" +
			"\tand tr.EntityElementId = @userId )\n" +
			"\tOR \n" +
			"\t(tr.TargetTemplateId in (@customerTargetTemplateIds) \n" +
			"\tand tr.EntityId = 33 \n" +
			"\tand tr.EntityElementId = @clientPartyRoleId" +
			"\tand (tr.ParentEntityId is null or tr.ParentEntityElementId = @userId)))\n" +
			"order by \n" +
			"  tr.DateEnd asc, tr.ParentEntityId desc, tr.TargetId asc \n";

	/**
	 * Writes every column, so callers must supply all parameters. A null parameter clears that
	 * column.
	 */
	private static final String UpdateQuery =
			"update " +
					"\t" + TableName + " " +
					"set " +
					"\tSurveyDefinitionId = @SurveyDefinitionId, " +
					"\tStatusId = @StatusId, " +
					"\tCreatorPartyRoleId = @CreatorPartyRoleId, " +
					"\tClientPartyRoleId = @ClientPartyRoleId, " +
					"\tRemarks = @Remarks, " +
					"\tCreateDate = @CreateDate, " +
					"\tCommunicationId = @CommunicationId, " +
					"\tLinkedEntityId = @LinkedEntityId, " +
					"\tLinkedEntityElementId  = @LinkedEntityElementId, " +
					"\tSystemCreateDate = @SystemCreateDate, " +
					"\tTotalTimeSpent = @TotalTimeSpent, " +
					"\tConcernsEntityId = @ConcernsEntityId, " +
					"\tConcernsEntityElementId = @ConcernsEntityElementId, " +
					"\tAuditedSurveyId = @AuditedSurveyId, " +
					"\tIsEffective = @IsEffective " +
					"where " +
					"\tSurveyId = @SurveyId";

	private final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
	private ProductInstanceRepository _productInstanceRepository;

	private SparseArray<ProductInfo> _productInfoCollection;

	private final HashMap<Integer, Integer> _consumerPromotionActivityIdAndType = new HashMap<>();

	private final HashMap<Integer, Object> _consumerPromotionIdAndConsumerPromotion = new HashMap<>();

	private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);

	private final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

    private static final String FilenamePattern = Dictionary.getInstance().translate("636ae682-2689-4d39-a52b-f2a520a17b62", "Zdjęcie", ContextType.Bussiness);

	private static final String FalseTranslation = Dictionary.getInstance().translate("f13e9b8f-f818-465f-b113-e13a37dd4438", "Nie", ContextType.UserMessage);

	/**
	 * Changes only TotalTimeSpent and leaves the other columns as they are.
	 */
	private static final String UpdateTimeSpentQuery =
			"update " + TableName + " set TotalTimeSpent = @TotalTimeSpent where SurveyId = @SurveyId";

}
