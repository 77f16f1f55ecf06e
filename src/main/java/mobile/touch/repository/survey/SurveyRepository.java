package mobile.touch.repository.survey;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

public class SurveyRepository
		extends ActivityExecutionBaseRepository
		implements IMultiplicitySupport
{
	/**
	 * Reads one survey by id, with the same columns the insert writes.
	 */
	private static final String SelectQuery = ""
			+ "select "
			+ "	SurveyId, "
			+ "	SurveyDefinitionId, "
			+ "	StatusId, "
			+ "	CreatorPartyRoleId, "
			+ "	ClientPartyRoleId, "
			+ "	Remarks, "
			+ "	CreateDate, "
			+ "	CommunicationId, "
			+ "	LinkedEntityId, "
			+ "	LinkedEntityElementId, "
			+ "	SystemCreateDate,"
			+ "	TotalTimeSpent,"
			+ "	ConcernsEntityId, "
			+ "	ConcernsEntityElementId, "
			+ "	AuditedSurveyId,   "
			+ "	IsEffective "
			+ "from "
			+ "	dbo_Survey "
			+ "where "
			+ "	SurveyId = @SurveyId";

	/**
	 * The column list and the values list must keep the same order and count of 16.
	 */
	private static final String InsertQuery = ""
			+ "insert into "
			+ "	dbo_Survey "
			+ "	("
			+ "		SurveyId, "
			+ "		SurveyDefinitionId, "
			+ "		StatusId, "
			+ "		CreatorPartyRoleId, "
			+ "		ClientPartyRoleId, "
			+ "		Remarks, "
			+ "		CreateDate, "
			+ "		CommunicationId, "
			+ "		LinkedEntityId, "
			+ "		LinkedEntityElementId, "
			+ "		SystemCreateDate, "
			+ "		TotalTimeSpent,"
			+ "		ConcernsEntityId, "
			+ "		ConcernsEntityElementId, "
			+ "		AuditedSurveyId,  "
			+ "		IsEffective "
			+ "	) values "
			+ "	("
			+ "		@SurveyId, "
			+ "		@SurveyDefinitionId, "
			+ "		@StatusId, "
			+ "		@CreatorPartyRoleId, "
			+ "		@ClientPartyRoleId, "
			+ "		@Remarks, "
			+ "		@CreateDate, "
			+ "		@CommunicationId, "
			+ "		@LinkedEntityId, "
			+ "		@LinkedEntityElementId, "
			+ "		@SystemCreateDate, "
			+ "		@TotalTimeSpent,"
			+ "		@ConcernsEntityId, "
			+ "		@ConcernsEntityElementId, "
			+ "		@AuditedSurveyId, "
			+ "		@IsEffective "
			+ "	)";

	private static final String IdentifierColumnMapping = "Identifier";
	private static final String RegisteredIdentifierTypeIdColumnMapping = "RegisteredIdentifierTypeId";
	private static final String ClientPartyRoleIdColumnMapping = "ClientPartyRoleId";
	private static final String PartyRoleIdColumnMapping = "PartyRoleId";
	private static final String ConsumerPromotionIdColumnMapping = "ConsumerPromotionId";
	private static final String ConsumerPromotionActivityIdColumnMapping = "ConsumerPromotionActivityId";
	private static final String ConsumerPromotionDefinitinIdColumnMapping = "ConsumerPromotionDefinitionId";
	private static final String ConsumerPromotionActivityDefinitionIdColumnMapping = "ConsumerPromotionActivityDefinitionId";

	/**
	 * These must equal the '1318' and '1319' aliases in SelectConsumerPromotionQuery.
	 */
	private static final int DateStartEntityFieldId = 1318;
	private static final int DateEndEntityFieldId = 1319;

	private static final String SelectAvailabilityQuery = ""
			+ "SELECT "
			+ "	case when (@IsTextValueType = 0) "
			+ "		then ac.Availability  "
			+ " "
			+ "		else "
			+ "			case when (ac.Availability = 1) "
			+ "				then @TrueTranslation "
			+ "				else @FalseTranslation "
			+ "			end "
			+ "	end as Availability "
			+ "FROM (" 
			+ "		SELECT " 
			+ "		DocumentId, " 
			+ "		DocumentDefinitionId, " 
			+ "		ClientPartySummaryId, " 
			+ "		CreateDate "
			+ "	FROM dbo_Document d "
			+ "		JOIN dbo_PartySummary ps ON d.ClientPartySummaryId = ps.PartySummaryId "
			+ "	WHERE "
			+ "		ps.PartyRoleId = @PartyRoleId "
			+ "		and date(d.CreateDate) = date(@CreateDate) "
			+ "		AND d.DocumentDefinitionId = @DocumentDefinitionId "
			+ "		AND "
			+ "		( "
			+ "			d.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))"
			+ "			OR EXISTS "
			+ "			( "
			+ "				SELECT 1 FROM dbo_Document WHERE RelatedAvailabilityDocumentId = d.DocumentId AND StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))) "
			+ "		) "
			+ "		and ifnull(d.ConcernsEntityId, 0) =  ifnull(@ConcernsEntityId,0) "
			+ "		and ifnull(d.ConcernsEntityElementId, 0) =  ifnull(@ConcernsEntityElementId,0) "
			+ "	ORDER BY CreateDate DESC "
			+ "	LIMIT 1 ) as d "
			+ "	JOIN dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId "
			+ "	JOIN dbo_AvailabilityCheckDocumentLine ac ON d.DocumentId = ac.DocumentId "
			+ "	LEFT OUTER JOIN dbo_ProductCatalogEntry pte ON pte.ProductCatalogEntryId = ac.ProductCatalogEntryId where "
			+ "	( "
			+ "		(pte.ProductCatalogEntryId = @EntityElementId and @EntityId = 84) "
			+ "		OR "
			+ "		(pte.ProductId = @EntityElementId and @EntityId = 82) "
			+ "	) "
			+ "	and dd.AllowProductMultiplication = 0  ";

	/**
	 * If the party has no organization name, the party role's own Name is used for '3098'.
	 */
	private static final String SelectPartyRoleQuery = ""
			+ "SELECT pr.PartyRoleId, ag.Street as '167', ag.HouseNumber as '168', ag.City as '169', ag.PostalCode as '170', ag.CountyId as '172', ag.SubprovinceId as '173', ag.ProvinceId as '174', ag.CountryId as '175', pr.StatusId as '372', c.Latitude as '1249', c.Longitude as '1250', pr.Address as '2130', IFNULL(ona.Name, pr.Name) as '3098', pr.ShortName as '3099', s.Name as '3100', pr.PrimaryAddressEmail as '3101', pr.PrimaryAddressTelecom as '3102', pr.PrimaryAddressWebPage as '3103' FROM dbo_PartyRole pr join dbo_Status s on pr.StatusId = s.StatusId join dbo_Party p on pr.PartyId = p.PartyId left outer join dbo_AddressGeo ag on p.PrimaryGeoAddressId = ag.AddressGeoId left outer join dbo_Coordinates c on ag.CoordinatesId = c.CoordinatesId left outer join dbo_OrganizationName ona on ona.OrganizationNameId = p.PrimaryNameId WHERE pr.PartyRoleId in (@PartyRoleIds)";

	private static final String SelectConsumerPromotionQuery = ""
			+ "SELECT ConsumerPromotionId, DateStart as '1318', DateEnd as '1319', StatusId as '1320', Name as '1321', Description as '1322', Comments as '1323', PlanedCost as '1324', Cost as '1325' FROM dbo_ConsumerPromotion WHERE ConsumerPromotionId in ( @ConsumerPromotionIds )";

	private static final String SelectConsumerPromotionObjectQuery = ""
			+ "SELECT ConsumerPromotionObjectId, Price as '1378' FROM dbo_ConsumerPromotionObject WHERE ConsumerPromotionObjectId IN (@ConsumerPromotionObjectIds)";

	private static final String SelectConsumerPromotionActivityQuery = ""
			+ "SELECT cpa.ConsumerPromotionActivityId, cpa.DateStart as '1357', cpa.DateEnd as '1358', cpa.Description as '1359', cpa.Comment as '1360', cpa.PlannedQuantity as '1361', cpa.Quantity as '1362', cpa.PlannedCost as '1363', cpa.Cost as '1364', cpat.Name as '1339' FROM dbo_ConsumerPromotionActivity cpa join dbo_ConsumerPromotionActivityType cpat on cpa.ConsumerPromotionActivityType = cpat.ConsumerPromotionActivityTypeId WHERE cpa.ConsumerPromotionActivityId in (@ConsumerPromotionActivityIds) AND (cpa.ConsumerPromotionActivityCategoryId = @CategoryId OR @CategoryId = -1) ";

	private static final String SelectConsumerPromotionDefinitionQuery = ""
			+ "SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' FROM dbo_ConsumerPromotionDefinition cpd JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = @ConsumerPromotionDefinitionId WHERE cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId AND ( (@DateStart is null AND @DateEnd is null AND ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') )OR (@DateStart >= ifnull(ads.DateStart,@DateStart) and @DateEnd <= ifnull(ads.DateEnd,@DateEnd)) ) union SELECT cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, ads.DateStart as '1406', ads.DateEnd as '1407', cpd.Name as '1296', cpd.Description as '1297', cpd.PlannedCost as '1299' FROM dbo_ConsumerPromotionDefinition cpd LEFT OUTER JOIN dbo_ActionDefinitionSchedule ads ON EntityId = 220 AND ActionDefinitionId = cpd.ConsumerPromotionDefinitionId WHERE cpd.ConsumerPromotionDefinitionId in ( @ConsumerPromotionDefinitionIds ) AND cpd.ConsumerPromotionDefinitionId <> @ConsumerPromotionDefinitionId ";

	private static final String SelectConsumerPromotionActivityDefinitionQuery = ""
			+ "SELECT cpad.ConsumerPromotionActivityDefinitionId, cpad.Description as '1347', cpad.PlannedQuantity as '1346', cpad.PlannedCost as '1351', cpat.Name as '1400' FROM dbo_ConsumerPromotionActivityDefinition cpad join dbo_ConsumerPromotionActivityType cpat on cpat.ConsumerPromotionActivityTypeId = cpad.ConsumerPromotionActivityTypeId WHERE cpad.ConsumerPromotionActivityDefinitionId in (@ConsumerPromotionActivityDefinitionIds)";

	private static final String SelectProductInstanceQuery = ""
			+ "SELECT pi.ProductInstanceId, pi.ProductId as '429' FROM dbo_ProductInstance pi WHERE pi.ProductInstanceId in (@ProductInstanceIds)";

	private static final String DeleteQuery = ""
			+ "delete from "
			+ "	dbo_Survey "
			+ "where "
			+ "	SurveyId = @SurveyId";

	private static final String DeleteCollectionQuery = ""
			+ "delete from "
			+ "dbo_Survey "
			+ "where "
			+ "SurveyId "
			+ "in "
			+ "(@SurveyIdCollection)";

	private static final String SelectLastSurveyEntriesQuery = ""
			+ "select " 
			+ " sp.SurveyPageDefinitionId, " 
			+ " ss.SurveySectionDefinitionId, " 
			+ " sse.SurveySectionEntryDefinitionId, "
			+ " ss.EntityId, "
			+ " ss.EntityElementId, "
			+ " ss.LineEntityId, "
			+ " ss.LineEntityElementId, "
			+ " sse.Value,"
			+ "sse.SurveySectionEntryId "
			+ "from " 
			+ " dbo_SurveySectionEntry sse "
			+ "join dbo_SurveySection ss on sse.SurveySectionId = ss.SurveySectionId "
			+ "join dbo_SurveyPage sp on ss.SurveyPageId = sp.SurveyPageId "
			+ "where " 
			+ " SurveyId = @SurveyId";

	private static final String SelectLastSurveyExecutionQuery = "SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 "
			+ "WHERE SurveyDefinitionId = @SurveyDefinitionId "
			+ "AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) "
			+ "AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) "
			+ "AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) "
			+ "AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) "
			+ "AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n"
			+ "AND sur.CreateDate<@Date\n"
			+ "ORDER BY CreateDate DESC LIMIT 2";

	private static final String SelectConsumerPromotionWithSurveyExecutionQuery = ""
			+ "SELECT LinkedEntityElementId FROM dbo_Survey "
			+ "WHERE SurveyDefinitionId = @SurveyDefinitionId "
			+ "AND CreatorPartyRoleId = @UserId "
			+ "AND ClientPartyRoleId = @ClientPartyRoleId "
			+ "AND IFNULL(LinkedEntityId, 0) = 222 "
			+ "AND datetime(CreateDate) BETWEEN datetime(IFNULL(@DateStart, CreateDate)) AND datetime(IFNULL(@DateEnd, CreateDate)) "
			+ "AND ( @IsEffective IS NULL OR (IFNULL(IsEffective, 0) = IFNULL(@IsEffective, 0) ) ) ";

	private static final String SelectLastSurveyExecutionWithinScheduleQuery = "SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 "
			+ "JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 166 and ads.ActionDefinitionId = SurveyDefinitionId "
			+ "AND datetime(@Date) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @Date)) "
			+ "WHERE SurveyDefinitionId = @SurveyDefinitionId "
			+ "AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) "
			+ "AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) "
			+ "AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) "
			+ "AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) "
			+ "AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n"
			+ "AND datetime(CreateDate) BETWEEN datetime(ads.DateStart) AND datetime(IFNULL(ads.DateEnd, @Date)) AND sur.CreateDate<@Date\n"
			+ "ORDER BY CreateDate DESC LIMIT 2";

	/**
	 * Counts surveys in the time period that contains today's local date, using the period type
	 * set on the survey definition. Both party ids use plain equality, so a null argument never
	 * counts anything.
	 */
	private static final String SelectCountOfSurveyExecutionWithinPeriodQuery = ""
			+ "select \n"
			+ "  count(1) \n"
			+ "from \n"
			+ "  dbo_Survey sur \n"
			+ "  join dbo_SurveyDefinition surd on surd.SurveyDefinitionId = sur.SurveyDefinitionId \n"
			+ "  join dbo_TimePeriod tp on tp.TimePeriodTypeId = surd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n"
			+ "where \n"
			+ "  surd.SurveyDefinitionId = @SurveyDefinitionId \n"
			+ "  and sur.CreatorPartyRoleId = @UserId "
			+ "  and sur.ClientPartyRoleId = @ClientPartyRoleId "
			+ "  and date(sur.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n";

	private static final String SelectCountOfSurveyExecutionQuery = ""
			+ "SELECT "
			+ "	COUNT(1) FROM "
			+ "	dbo_Survey sur WHERE "
			+ "	sur.SurveyDefinitionId = @SurveyDefinitionId "
			+ "	AND sur.CreatorPartyRoleId = @UserId "
			+ "	AND sur.ClientPartyRoleId = @ClientPartyRoleId "
			+ "	AND datetime(sur.CreateDate) BETWEEN datetime(IFNULL(@DateStart, sur.CreateDate)) AND datetime(IFNULL(@DateEnd, sur.CreateDate)) ";

	/**
	 * Returns a row only when at least one entry exists for this survey; the signature query below
	 * works the same way.
	 */
	private static final String SelectExistsAddressQuery = ""
			+ "SELECT 1 FROM dbo_AddressCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1";

	private static final String SelectExistsSignatureQuery = ""
			+ "SELECT 1 FROM dbo_SignatureCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1";

	/**
	 * The first half reports products as entity 82, and the second reports catalog entries as
	 * entity 84, reached through their product. Both are limited to the client's current product
	 * scope.
	 */
	private static final String SelectKPIValuesQuery = ""
			+ "SELECT \n"
			+ "	 ps.ProductScopeTypeId as ProductScopeTypeId,\n"
			+ "    82 as EntityId,\n"
			+ "    psl.ProductId as EntityElementId,\n"
			+ "    psl.KPIValue as Value,\n"
			+ "	 psl.ThresholdId as ThresholdId \n"
			+ "FROM \n"
			+ "    dbo_ProductScopeLine psl \n"
			+ "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n"
			+ "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n"
			+ "WHERE \n"
			+ "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n"
			+ "    AND psl.ProductId in (@ProductIds)\n"
			+ "    AND cps.ClientPartyRoleId = @ClientPartyRoleId\n"
			+ "UNION\n"
			+ "SELECT \n"
			+ "	 ps.ProductScopeTypeId as ProductScopeTypeId,\n"
			+ "    84 as EntityId,\n"
			+ "    prdce.ProductCatalogEntryId as EntityElementId,\n"
			+ "    psl.KPIValue as Value, \n"
			+ "	 psl.ThresholdId as ThresholdId \n"
			+ "FROM \n"
			+ "    dbo_ProductScopeLine psl \n"
			+ "    JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n"
			+ "    JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n"
			+ "    JOIN dbo_ProductCatalogEntry prdce ON psl.ProductId = prdce.ProductId\n"
			+ "WHERE \n"
			+ "    ps.ProductScopeTypeId in (@ProductScopeTypeIds) \n"
			+ "    AND prdce.ProductCatalogEntryId in (@ProductCatalogEntryIds)\n"
			+ "    AND cps.ClientPartyRoleId = @ClientPartyRoleId";

	/**
	 * Keeps only the given survey ids that this creator made for this client.
	 */
	private static final String SelectNarrowSurveyToClient = ""
			+ "select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and ClientPartyRoleId = @ClientPartyRoleId and SurveyId in (@SurveyIds)";

	/**
	 * Keeps only the given survey ids that this creator made.
	 */
	private static final String SelectNarrowSurveyToUser = ""
			+ "select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and SurveyId in (@SurveyIds)";

	/**
	 * The subquery finds the latest Date per product and fact definition for the client. Rows tied
	 * on that date all come back, newest first.
	 */
	private static final String SelectDistributionHistoryValueQuery = ""
			+ "select dhf.ProductId, dhf.Value, dhf.DistributionHistoryFactDefinitionId from dbo_DistributionHistoryFact dhf "
			+ "join (select productId, DistributionHistoryFactDefinitionId, max(date) as xdate from dbo_DistributionHistoryFact "
			+ "where DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) and PartyRoleId = @clientPartyRoleId group by DistributionHistoryFactDefinitionId, productId) as x on x.productId = dhf.productId and dhf.Date = x.xdate "
			+ "and dhf.DistributionHistoryFactDefinitionId = x.DistributionHistoryFactDefinitionId where dhf.DistributionHistoryFactDefinitionId in (@distributionHistoryFactDefinitionId) "
			+ "AND dhf.ProductId in (@productId) AND dhf.PartyRoleId = @clientPartyRoleId ORDER BY dhf.Date DESC ";

	private static final String SelectLastClosedSurveyExecutionForClientQuery = ""
			+ "SELECT "
			+ "sur.SurveyId, "
			+ "sur.SurveyDefinitionId, "
			+ "sur.StatusId, "
			+ "sur.CreatorPartyRoleId, "
			+ "sur.ClientPartyRoleId, "
			+ "sur.Remarks, "
			+ "sur.CreateDate, "
			+ "sur.CommunicationId, "
			+ "sur.LinkedEntityId, "
			+ "sur.LinkedEntityElementId, "
			+ "sur.SystemCreateDate,"
			+ "sur.TotalTimeSpent,"
			+ "sur.ConcernsEntityId, "
			+ "sur.ConcernsEntityElementId, "
			+ "sur.AuditedSurveyId, "
			+ " sur.IsEffective "
			+ "FROM dbo_Survey sur "
			+ "join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 "
			+ "WHERE sur.SurveyDefinitionId in (@SurveyDefinitionIds) "
			+ "and sur.ClientPartyRoleId = @ClientPartyRoleId "
			+ "and (sur.CommunicationId is null or sur.CommunicationId <> @CommunicationId) "
			+ "ORDER BY sur.CreateDate DESC LIMIT 1";
}
